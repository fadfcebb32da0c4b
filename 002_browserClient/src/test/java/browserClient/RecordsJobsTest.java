/*
 * Tests record navigation, editing and commits on the records job, where a table shows three rows
 * of five records. Each test opens a client in b and sends toolbar clicks (MG_VCR, MG_EDIT,
 * MG_CANCEL), keys and wheel events. The checks read back what the rows show, where the cursor was
 * put and what the client sent. To see only the output of later steps, a test saves the page
 * record's size and passes it to since. The jobs opened with open take the server's replies in the
 * order they are given; CLOSED ends the transaction.
 */
package browserClient;

import static browserClient.BrowserHarness.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import host.Browser;

/**
 * The records job from the start command: stubs/jobs/records (task 2 in transaction 1 at record level,
 * table tbl of 3 rows with the repeatable controls name and qty over Apple 1 .. Elder 5). Each test starts
 * its own client under a context id of its own.
 */
public class RecordsJobsTest {
	/** The server's answer to a commit: the transaction is closed. */
	static final String CLOSED = "<xml id=\"MGDATA\"><dataview taskid=\"2\" trans_stat=\"C\"></dataview></xml>";
	/**
	 * The client of the running test; close skips it when no client was opened.
	 */
	private Browser b;

	/** The control the cursor was last put in. */
	private String cursor() {
		// Takes the last setCursorInField call in the whole output; 18 is the length of its name
		// plus the opening parenthesis and quote. There must be at least one such call in the
		// output.
		String all = record(b);
		int i = all.lastIndexOf("setCursorInField(\"") + 18;
		return all.substring(i, all.indexOf('"', i));
	}

	/**
	 * The three rows joined with commas; an empty row gives an empty part, as in "Apple,Banana,".
	 */
	private String rows() {
		return shown(b, "name_0") + "," + shown(b, "name_1") + "," + shown(b, "name_2");
	}

	private void send(String line) throws Exception {
		BrowserHarness.send(b, line);
	}

	@After
	public void close() {
		if (b != null)
			b.close();
	}

	@Test
	public void toolbarKeysAndWheelMoveThroughTheRecords() throws Exception {
		b = start("jobs/records", "en");
		// Button 6 shows the last three records and puts the cursor on the bottom row; button 1
		// goes back to the first row.
		send("click|MG_VCR|6");
		assertEquals("Cherry,Date,Elder", rows());
		assertEquals("name_2", cursor());
		send("click|MG_VCR|1");
		assertEquals("Apple,Banana,Cherry", rows());
		assertEquals("name_0", cursor());
		// Button 5 from the first page shows Date and Elder only, and the third row is hidden.
		send("click|MG_VCR|5");
		assertEquals("Date,Elder", shown(b, "name_0") + "," + shown(b, "name_1"));
		assertTrue(record(b).contains("displayRow(\"name_2\", false)"));
		// PageUp (33) returns to the first page; Ctrl+End (35) goes to the last row and Ctrl+Home
		// (36) to the first.
		send("keydown|name_0||1|2|0| |33|true");
		assertEquals("Apple,Banana,Cherry", rows());
		send("keydown|name_0||1|2|0|C|35|true");
		assertEquals("Cherry,Date,Elder", rows());
		assertEquals("name_2", cursor());
		send("keydown|name_2||1|2|0|C|36|true");
		assertEquals("Apple,Banana,Cherry", rows());
		assertEquals("name_0", cursor());
		// one step for each 120 of the wheel, and one for a remainder
		send("mousewheel|tbl||0|2|0| |-150");
		assertEquals("name_2", cursor());
		send("mousewheel|name_2||1|2|0| |120");
		assertEquals("name_1", cursor());
		send("click|MG_VCR|3");
		assertEquals("name_0", cursor());
		// The client holds all five records, so none of these moves made a server request.
		assertFalse(record(b).contains("server request"));
	}

	@Test
	public void nextPagePastTheFetchedRecordsLandsOnTheLast() throws Exception {
		// the client holds Apple .. Cherry; the fetch brings Date and Elder, the last records
		b = start("jobs/records/fetch", "en");
		// Two single steps reach Cherry, the last record held; the next page then asks the server
		// (magicevent 1016) and lands on Elder in the bottom row.
		send("click|MG_VCR|4");
		send("click|MG_VCR|4");
		send("click|MG_VCR|5");
		assertTrue(record(b).contains("magicevent=\"1016\""));
		assertEquals("Cherry,Date,Elder", rows());
		assertEquals("name_2", cursor());
	}

	@Test
	public void aChangedRecordIsCommittedUntilTheServerClosesTheTransaction() throws Exception {
		// The first reply leaves the transaction open, and the second is CLOSED.
		b = open(job("records/app.xml"), "<xml id=\"MGDATA\"></xml>", CLOSED);
		send("click|MG_VCR|4");
		send("change|name_1|Blueberry|1|2|0| ||true");
		// Saves the output size so that since returns only what leaving the changed record
		// produces.
		int from = b.page.record.size();
		send("click|MG_VCR|3");
		String out = since(b, from);
		assertTrue(out, out.contains("<command type=\"trans\" taskid=\"2\" oper=\"C\" level=\"P\""));
		assertTrue(out, out.contains("<rec id=\"2\" mode=\"u\" val=\"0009BlueberryFF812"));
		// still open: leaving an unchanged record commits again, until a reply closes it
		send("click|MG_VCR|4");
		// With the first reply not closing the transaction, leaving an unchanged record sends a
		// commit with no rec element.
		assertTrue(since(b, from).contains("<command type=\"trans\" taskid=\"2\" oper=\"C\" level=\"P\" focuslist=\"2,1\"/>\n"
				+ "   <dataview taskid=\"1\""));
		from = b.page.record.size();
		send("click|MG_VCR|3");
		send("click|MG_VCR|4");
		// The CLOSED reply ended the transaction, so later moves send nothing.
		assertFalse(since(b, from).contains("server request"));
	}

	@Test
	public void createLineOpensAnEmptyRowThatIsSentAsAnInsert() throws Exception {
		b = open(job("records/app.xml"), CLOSED);
		send("click|MG_VCR|4");
		// Create line opens a blank row below Banana and puts the cursor there; Fig is then sent
		// as an insert with id -1, added after record 2.
		send("click|MG_EDIT|1");
		assertEquals("Apple,Banana,", rows());
		assertEquals("name_2", cursor());
		send("change|name_2|Fig|1|2|0| ||true");
		int from = b.page.record.size();
		send("click|MG_VCR|3");
		assertTrue(since(b, from).contains("<rec id=\"-1\" mode=\"i\" add_after=\"2\" val=\"0003FigFF00"));
	}

	@Test
	public void dittoKeyCopiesThePreviousLinesValueIntoACreatedLine() throws Exception {
		b = open(job("records/app.xml"));
		send("click|MG_VCR|4");
		send("click|MG_EDIT|1");
		// F3 (114) in the created line copies Banana from the line above.
		send("keydown|name_2||1|2|0| |114|true");
		assertEquals("Apple,Banana,Banana", rows());
	}

	@Test
	public void createLineIsRefusedInModifyModeWithoutCreateInModify() throws Exception {
		b = open(job("records/app.xml").replace("createInModify=\"1\"", "createInModify=\"0\""));
		send("click|MG_VCR|4");
		// With createInModify set to 0, create line does nothing and the cursor stays on Banana.
		send("click|MG_EDIT|1");
		assertEquals("Apple,Banana,Cherry", rows());
		assertEquals("name_1", cursor());
	}

	@Test
	public void deleteRemovesTheRecordOnlyWhenConfirmed() throws Exception {
		b = open(job("records/app.xml"), CLOSED);
		send("click|MG_VCR|4");
		// The page answers the next confirm with false, so the first delete only shows the
		// confirm, and nothing changes or goes to the server.
		b.event("confirm|false");
		send("click|MG_EDIT|2");
		assertTrue(record(b).contains("eval[0]: showConfirm(null, \"Confirm Delete operation\")"));
		assertEquals("Apple,Banana,Cherry", rows());
		assertFalse(record(b).contains("server request"));
		// The second delete goes through: Banana is sent in mode d, and Date moves up into the
		// third row.
		send("click|MG_EDIT|2");
		assertTrue(record(b).contains("<rec id=\"2\" mode=\"d\" val=\"0006BananaFF812"));
		assertEquals("Apple,Cherry,Date", rows());
	}

	@Test
	public void cancelRestoresTheRecordAndDropsANewLine() throws Exception {
		b = open(job("records/app.xml"));
		send("change|name_0|Lime|1|2|0| ||true");
		// Edit 3 restores Apple over the typed Lime; cancel then drops the created line and puts
		// the cursor back on Banana.
		send("click|MG_EDIT|3");
		assertEquals("Apple", shown(b, "name_0"));
		send("click|MG_VCR|4");
		send("click|MG_EDIT|1");
		send("click|MG_CANCEL|");
		assertEquals("Apple,Banana,Cherry", rows());
		assertEquals("name_1", cursor());
		assertFalse(record(b).contains("server request"));
	}

	@Test
	public void aStoppedRecordPrefixRunsItsHandlerOnce() throws Exception {
		// the record prefix adds 1 to qty and stops while qty is below 3
		b = open(job("records/app.xml")
				.replace("<prop id=\"204\" val=\"0\"/>", "<prop id=\"204\" val=\"0\"/><exptable>"
						+ "<exp id=\"1\" compute_by=\"C\" val=\"100500000001024E00000001\"/>"
						+ "<exp id=\"2\" compute_by=\"C\" val=\"220500000001024E00000003\"/></exptable>")
				.replace("  </eventhandlers>\n </task>", "   <handler id=\"2\" handledby=\"C\" scope=\"T\">"
						+ "<event eventtype=\"I\" internalevent=\"1003\"/><oper type=\"9\" fld=\"0,1\" exp=\"1\"></oper>"
						+ "<oper type=\"2\" cnd=\"2\" display=\"B\" mode=\"E\" text=\"Low stock\"></oper>"
						+ "</handler>\n  </eventhandlers>\n </task>"));
		// Apple's qty of 1 becomes 2 and the prefix stops; showing 2, not 3, shows its handler ran
		// only once.
		assertEquals("  2", shown(b, "qty_0"));
	}

	@Test
	public void aBlobOfWholeChunksGoesOutWithAnEmptyLastChunk() throws Exception {
		// 32767 x in a blob field: one whole chunk ("FFFF", the chunk, no zeros), then an empty last chunk
		String blob = "FFFF" + "78".repeat(32767) + "0000" + "0000";
		// Apple's record text, to which the blob is appended; the replaceAll adds 0000 as the blob
		// of records 2 to 5.
		String apple = "0005AppleFF81100000000000000000000000000000000000";
		b = open(job("records/app.xml").replace("rmpos=\"2,0\"", "rmpos=\"3,0\"")
				.replace("<fldh type=\"N\" picture=\"3\"/>", "<fldh type=\"N\" picture=\"3\"/><fldh type=\"O\"/>")
				.replace("flags=\"..\"", "flags=\"...\"").replace(apple, apple + blob)
				.replaceAll("(rec id=\"[2-5]\".*)\"/>", "$10000\"/>"), CLOSED);
		send("change|name_0|Apricot|1|2|0| ||true");
		int from = b.page.record.size();
		send("click|MG_VCR|4");
		// The sent record ends with the chunk's data followed by the two 0000 parts.
		assertTrue(since(b, from).contains("787878" + "0000" + "0000\" flags="));
	}

	@Test
	public void aViewWithoutAMainTableFillsTheRowsWithItsRecord() throws Exception {
		// Without a main table, and with records 2 to 5 removed, all three rows show Apple, the
		// only record.
		b = open(job("records/app.xml").replace("has_main_tbl=\"1\"", "has_main_tbl=\"0\" chunk_size=\"3\"")
				.replaceAll(" <rec id=\"[2-5]\".*\n", ""));
		assertEquals("Apple,Apple,Apple", rows());
	}
}
