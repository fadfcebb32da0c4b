/*
 * Starts the handlers application of stubs/jobs once for the class and drives it with page events.
 * Change and click lines name a control and give its index in CTRLS. Each test then reads what the
 * page shows, or what was recorded since the event. Tests that need a changed application edit its
 * XML text and open a browser of their own, which they close in finally. The flow monitor test
 * starts the monitor folder in the same way, and VECTORS, with its vector helper, builds an
 * application of vector fields inline.
 */
package browserClient;

import static browserClient.BrowserHarness.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import host.Browser;

/**
 * The handlers jobs from the start command: stubs/jobs/handlers (task 2: name qty total count ticks note,
 * buttons calc loop raise hello call where global; a 2-second timer handler, an idle expression handler, an
 * external event handler; a global handler in the main program) and
 * stubs/jobs/handlers/monitor (flow monitor on). Each test sets the values it reads, so the order is free.
 */
public class HandlersJobsTest {
	/**
	 * The order must match the control order of the application's form, because idx sends the
	 * position as the control's index: calc is 6. A name not listed gives -1.
	 */
	private static final String[] CTRLS = { "name", "qty", "total", "count", "ticks", "note", "calc", "loop",
			"raise", "hello", "call", "where", "global" };
	/**
	 * Shared by every test and closed once in stop, so a test sets each value it reads before it
	 * reads it.
	 */
	private static Browser browser;

	@BeforeClass
	public static void start() throws Exception {
		browser = BrowserHarness.start("jobs/handlers", "en");
	}

	@AfterClass
	public static void stop() {
		browser.close();
	}

	private static int idx(String ctrl) {
		return java.util.Arrays.asList(CTRLS).indexOf(ctrl);
	}

	private static void change(String ctrl, String value) throws Exception {
		// Goes through send, so the client must answer "K"; the fields after the index are the
		// same for every change and click.
		send(browser, "change|" + ctrl + "|" + value + "|" + idx(ctrl) + "|2|0| ||true");
	}

	private static void click(String ctrl) throws Exception {
		send(browser, "click|" + ctrl + "||" + idx(ctrl) + "|2|0| ||true");
	}

	/**
	 * Trimmed because the page pads numbers: the loop's record shows count as "  1".
	 */
	private static String shown(Browser b, String ctrl) {
		return BrowserHarness.shown(b, ctrl).trim();
	}

	/**
	 * The exact page call the client records for a message box, so tests can look for it in the
	 * record.
	 */
	private static String message(String text) {
		return "page: writeToMessageBox(\"" + text + "\", 0)";
	}

	@Test
	public void clickRunsTheHandlersOperations() throws Exception {
		change("name", "Alice");
		change("qty", "5");
		click("calc");
		assertEquals("15", shown(browser, "total"));
	}

	@Test
	public void blockRunsItsElseWhenTheConditionIsFalse() throws Exception {
		change("name", "Alice");
		change("qty", "0");
		click("calc");
		assertEquals("0", shown(browser, "total"));
	}

	@Test
	public void verifyInErrorModeStopsTheHandler() throws Exception {
		change("name", "Alice");
		change("qty", "0");
		// The first click, with qty 0, leaves total at 0. The second click, with an empty name and
		// qty 7, must show the message and still leave 0, which shows the handler stopped before
		// it set total.
		click("calc");
		change("name", "");
		change("qty", "7");
		int from = browser.page.record.size();
		click("calc");
		assertTrue(since(browser, from).contains(message("Name is missing")));
		assertEquals("0", shown(browser, "total"));
	}

	@Test
	public void loopRepeatsWhileItsConditionHolds() throws Exception {
		change("count", "0");
		int from = browser.page.record.size();
		click("loop");
		// One page update of count per pass, padded, three in all. A second click that starts from
		// 3 leaves count at 3.
		assertTrue(since(browser, from).contains("12;count;  1;12;count;  2;12;count;  3;\""));
		click("loop");
		assertEquals("3", shown(browser, "count"));
	}

	@Test
	public void raisedUserEventRunsItsHandler() throws Exception {
		change("note", "");
		click("raise");
		assertEquals("Raised", shown(browser, "note"));
	}

	@Test
	public void evaluateStoresItsValueForTheNextOperation() throws Exception {
		change("name", "Bob");
		int from = browser.page.record.size();
		click("hello");
		assertTrue(since(browser, from).contains(message("Hello Bob")));
	}

	@Test
	public void callStaysInTheWindowAndRunsOnTheServer() throws Exception {
		int from = browser.page.record.size();
		click("call");
		String out = since(browser, from);
		// The call operation goes to the server as an execoper request. The reply's message is
		// shown, but no openWin appears, so no new window opens.
		assertTrue(out, out.contains("<command type=\"execoper\" taskid=\"2\" handlerid=\"6\" operidx=\"1\""));
		assertTrue(out.contains(message("Order task called")));
		assertFalse(out.contains("openWin"));
		assertFalse("no monitor unless switched on", out.contains("flwmtr_msg"));
	}

	@Test
	public void clickFunctionsGiveTheSavedClickAndTheLastClickedControl() throws Exception {
		// Sent straight through event, without send's check for "K"; the click that follows reads
		// the saved coordinates back.
		browser.event("coords|where|3|name|4|10|90|5|25");
		click("where");
		assertEquals("90", shown(browser, "total"));
		assertEquals("where", shown(browser, "note"));
		// one bad coordinate clears all four
		browser.event("coords|where|3|name|4|x|90|5|25");
		click("where");
		assertEquals("0", shown(browser, "total"));
	}

	@Test
	public void mainProgramsGlobalHandlerTakesAUserEventRaisedInAChildTask() throws Exception {
		int from = browser.page.record.size();
		click("global");
		assertTrue(since(browser, from).contains(message("Main program handled it")));
	}

	@Test
	public void externalEventGivesItsParametersToItsHandler() throws Exception {
		// The backslash escapes the comma, so "Smith, J" stays one parameter and 7 becomes the
		// second.
		send(browser, "external||Smith\\, J,7|||0");
		assertEquals("Smith, J", shown(browser, "note"));
		assertEquals("7", shown(browser, "count"));
	}

	@Test
	public void externalParameterTakesTheDecimalCommaOfTheEnvironment() throws Exception {
		// count with one decimal, under decimal "," and thousands "."
		Browser b = open(job("handlers/app.xml").replace("thousands=\",\" decimal=\".\"", "thousands=\".\" decimal=\",\"")
				.replace("<fldh type=\"N\" picture=\"3\"/>", "<fldh type=\"N\" picture=\"3.1\"/>")
				.replace("val=\"3\"/><prop id=\"43\" val=\"0,3\"", "val=\"3.1\"/><prop id=\"43\" val=\"0,3\""));
		try {
			// The escaped comma stays inside the second parameter and is read as the decimal
			// comma, so count shows 7,5.
			send(b, "external||Smith\\, J,7\\,5|||0");
			assertEquals("7,5", shown(b, "count"));
		} finally {
			b.close();
		}
	}

	@Test
	public void timerRunsTheHandlersOfItsInterval() throws Exception {
		// The timer is registered at load with 2000 ms; an event for interval 2 adds one tick,
		// while one for interval 3 adds none.
		assertTrue(record(browser).contains("runMagicTimer(2000, false, 0)"));
		int ticks = Integer.parseInt(shown(browser, "ticks"));
		assertEquals("K", browser.event("timer||2|||0"));
		assertEquals(ticks + 1, Integer.parseInt(shown(browser, "ticks")));
		assertEquals("K", browser.event("timer||3|||0"));
		assertEquals(ticks + 1, Integer.parseInt(shown(browser, "ticks")));
	}

	@Test
	public void idleTimerRunsTheExpressionHandlersWhoseExpressionHolds() throws Exception {
		// The idle timer is registered at load with 5000 ms and true. With qty 5 no message
		// appears; with qty 500 the handler's expression holds and its message shows.
		assertTrue(record(browser).contains("runMagicTimer(5000, true, 0)"));
		change("qty", "5");
		int from = browser.page.record.size();
		assertEquals("K", browser.event("timer|idle|5|||0"));
		assertFalse(since(browser, from).contains("writeToMessageBox"));
		change("qty", "500");
		from = browser.page.record.size();
		assertEquals("K", browser.event("timer|idle|5|||0"));
		assertTrue(since(browser, from).contains(message("Quantity over 100")));
	}

	@Test
	public void buttonsPublicEventRunsTheHandlerOfItsExpression() throws Exception {
		// the button pub raises the public event of expression 9, which handler 12 is declared for
		Browser b = open(job("handlers/app.xml")
				.replace("  </form>", "   <control type=\"B\"><prop id=\"46\" val=\"pub\"/><prop id=\"83\" val=\"A\"/>"
						+ "<prop id=\"82\" val=\"10\"/><prop id=\"234\" val=\"\\levent eventtype\\e\\qP\\q exp\\e\\q9\\q/\\g\"/>"
						+ "</control>\n  </form>")
				.replace("  </eventhandlers>\n </task>", "   <handler id=\"12\" handledby=\"C\" scope=\"T\">"
						+ "<event eventtype=\"P\" exp=\"9\"/><oper type=\"2\" display=\"B\" mode=\"W\" text=\"Public\"></oper>"
						+ "</handler>\n  </eventhandlers>\n </task>"));
		try {
			// The new button is index 13, right after the 13 entries of CTRLS, as its place at the
			// end of the form gives it.
			String out = send(b, "click|pub||13|2|0| ||true");
			assertTrue(out, out.contains(message("Public")));
		} finally {
			b.close();
		}
	}

	@Test
	public void flowMonitorSendsEachStepOnce() throws Exception {
		// A second application with the monitor on, so that callStaysInTheWindowAndRunsOnTheServer
		// can check that the shared browser sends no monitor messages.
		Browser monitor = BrowserHarness.start("jobs/handlers/monitor", "en");
		try {
			assertEquals("K", monitor.event("click|add||1|2|0| ||true"));
			assertEquals("1", shown(monitor, "qty"));
			String out = record(monitor);
			// The handler's acts, in order, as sent after the click, closed by the end of
			// flwmtr_msg.
			String handler = "<act type=\"taskflw\" taskid=\"2\" start=\"Handler Internal Click\"/>\n"
					+ "   <act type=\"flwop\" taskid=\"2\" info=\"Update\"/>\n"
					+ "   <act type=\"flwop\" taskid=\"2\" start=\"Update\"/>\n"
					+ "   <act type=\"flwop\" taskid=\"2\" end=\"Update\"/>\n"
					+ "   <act type=\"flwop\" taskid=\"2\" info=\"Block If\"/>\n"
					+ "   <act type=\"flwop\" taskid=\"2\" info=\"Verify\"/>\n"
					+ "   <act type=\"flwop\" taskid=\"2\" info=\"Verify Added\"/>\n"
					+ "   <act type=\"flwop\" taskid=\"2\" info=\"Block End\"/>\n"
					+ "   <act type=\"taskflw\" taskid=\"2\" end=\"Handler Internal Click\"/>\n   </flwmtr_msg>";
			// The first request, counter 1, carries the Record Prefix acts from startup ahead of
			// the handler's acts.
			assertTrue(out, out.contains("server request: <xml id=\"MGDATA\">\n   <context id=\"HANDLERSFM\" counter=\"1\"/>\n"
					+ "   <flwmtr_msg>\n   <act type=\"taskflw\" start=\"Record Prefix\"/>\n"
					+ "   <act type=\"taskflw\" end=\"Record Prefix\"/>\n   " + handler));
			int from = monitor.page.record.size();
			assertEquals("K", monitor.event("click|add||1|2|0| ||true"));
			out = since(monitor, from);
			// The next request, counter 2, holds only the new click's acts, with nothing from the
			// first request sent again.
			assertTrue(out, out.contains("counter=\"2\"/>\n   <flwmtr_msg>\n   " + handler));
		} finally {
			monitor.close();
		}
	}

	/**
	 * Task 2 with note A, ok B, num N, nums (N cells, default 50), flags (logical cells, null default) and,
	 * outside the record range, vec (A cells, default 'def'); buttons get (note = vec[1]), pad (ok =
	 * nums[3] := 7, num = nums[2], ok = flags[2] := true) and set (ok = vec[1] := 'xyz'). Record 1 holds
	 * vec ['abc'], record 2 none.
	 */
	private static final String VECTORS = "<xml id=\"MGDATA\">\n<context id=\"VECTORS\" counter=\"1\"/>\n"
			+ "<env system=\"VEC\" encoding=\"UTF-8\" debug=\"2\" significant_num_size=\"20\" thousands=\",\" decimal=\".\" date=\"/\" time=\":\" createInModify=\"1\"/>\n"
			+ "<task taskid=\"1\" ctl_idx=\"0,0\" mainprg=\"1\">\n <task taskid=\"2\" ctl_idx=\"0,0\">\n  <prop id=\"197\" val=\"M\"/>\n"
			+ "  <exptable>\n   <exp id=\"1\" compute_by=\"C\" val=\"4400000005024E00000001\"/>\n"
			+ "   <exp id=\"2\" compute_by=\"C\" val=\"4500000003024E00000003024E00000007\"/>\n"
			+ "   <exp id=\"3\" compute_by=\"C\" val=\"4400000003024E00000002\"/>\n"
			+ "   <exp id=\"4\" compute_by=\"C\" val=\"4500000004024E000000020301\"/>\n"
			+ "   <exp id=\"5\" compute_by=\"C\" val=\"4500000005024E0000000101000378797A\"/>\n  </exptable>\n"
			+ "  <dvheader rmpos=\"5,0\" compute_by=\"C\" has_main_tbl=\"1\">\n   <fldh type=\"A\" size=\"10\" picture=\"10\"/>\n"
			+ "   <fldh type=\"B\" picture=\"5\"/>\n   <fldh type=\"N\" picture=\"3\"/>\n"
			+ "   <fldh type=\"V\" vec_cells_attr=\"N\" defaultvalue=\"FF82500000000000000000000000000000000000\"/>\n"
			+ "   <fldh type=\"V\" vec_cells_attr=\"L\" nulldefault=\"1\" nullallowed=\"1\"/>\n"
			+ "   <fldh type=\"V\" vec_cells_attr=\"A\" vecCellsSize=\"3\" size=\"3\" nullallowed=\"1\" defaultvalue=\"def\"/>\n  </dvheader>\n"
			+ "  <form>\n   <prop id=\"46\" val=\"Vectors\"/>\n"
			+ "   <control type=\"T\"><prop id=\"46\" val=\"note\"/><prop id=\"83\" val=\"A\"/><prop id=\"82\" val=\"10\"/><prop id=\"43\" val=\"0,0\"/></control>\n"
			+ "   <control type=\"T\"><prop id=\"46\" val=\"ok\"/><prop id=\"83\" val=\"B\"/><prop id=\"82\" val=\"5\"/><prop id=\"43\" val=\"0,1\"/></control>\n"
			+ "   <control type=\"T\"><prop id=\"46\" val=\"num\"/><prop id=\"83\" val=\"N\"/><prop id=\"82\" val=\"3\"/><prop id=\"43\" val=\"0,2\"/></control>\n"
			+ "   <control type=\"B\"><prop id=\"46\" val=\"get\"/><prop id=\"83\" val=\"A\"/><prop id=\"82\" val=\"10\"/></control>\n"
			+ "   <control type=\"B\"><prop id=\"46\" val=\"pad\"/><prop id=\"83\" val=\"A\"/><prop id=\"82\" val=\"10\"/></control>\n"
			+ "   <control type=\"B\"><prop id=\"46\" val=\"set\"/><prop id=\"83\" val=\"A\"/><prop id=\"82\" val=\"10\"/></control>\n"
			+ "  </form>\n  <eventhandlers>\n"
			+ "   <handler id=\"1\" handledby=\"C\" object=\"get\" scope=\"T\">\n    <event eventtype=\"I\" internalevent=\"302\"/>\n"
			+ "    <oper type=\"9\" fld=\"0,0\" exp=\"1\"></oper>\n   </handler>\n"
			+ "   <handler id=\"2\" handledby=\"C\" object=\"pad\" scope=\"T\">\n    <event eventtype=\"I\" internalevent=\"302\"/>\n"
			+ "    <oper type=\"9\" fld=\"0,1\" exp=\"2\"></oper>\n    <oper type=\"9\" fld=\"0,2\" exp=\"3\"></oper>\n"
			+ "    <oper type=\"9\" fld=\"0,1\" exp=\"4\"></oper>\n   </handler>\n"
			+ "   <handler id=\"3\" handledby=\"C\" object=\"set\" scope=\"T\">\n    <event eventtype=\"I\" internalevent=\"302\"/>\n"
			+ "    <oper type=\"9\" fld=\"0,1\" exp=\"5\"></oper>\n   </handler>\n"
			+ "  </eventhandlers>\n </task>\n <eventhandlers></eventhandlers>\n</task>\n"
			+ "<dataview taskid=\"2\" include_first=\"1\" include_last=\"1\" taskmode=\"M\">\n"
			+ " <rec id=\"1\" curr_rec=\"1\" flags=\".WWWW.\" val=\"0000" + vector("abc") + "\"/>\n"
			+ " <rec id=\"2\" flags=\".WWWW\" val=\"0000\"/>\n</dataview>\n</xml>";

	/** The record data (hex at debug 2) of a vector of one A cell of size 3. */
	private static String vector(String cell) {
		// The record form of a vector with one A cell of size 3. For "abc" the string is 50 chars
		// long.
		String flat = "0,0,\0,A;MGBTMGVEC,1,1,A,3,\0\0\0,0,1,3,1,0," + cell + ",\0,MGBT";
		// A four-digit hex length comes first, so 50 gives "0032". Each char then adds two hex
		// digits, so 'a' gives "61".
		StringBuilder hex = new StringBuilder(String.format("%04X", flat.length()));
		for (char c : flat.toCharArray())
			hex.append(String.format("%02X", (int) c));
		return hex.toString();
	}

	@Test
	public void vectorCellsAddedPastTheEndTakeTheCellDefault() throws Exception {
		// open gives the context an id of its own, since a context loaded earlier stays in the
		// client's static table.
		Browser b = BrowserHarness.open(VECTORS);
		try {
			// pad is index 4 among the form's controls. Its first operation sets nums[3] past the
			// end, so cell 2 takes the default 50 that num then shows.
			send(b, "click|pad||4|2|0| ||true");
			assertEquals("50", shown(b, "num"));
			// the logical cell before cell 2 is a null default
			assertEquals("True", shown(b, "ok"));
		} finally {
			b.close();
		}
	}

	@Test
	public void vectorCellsAreThoseOfTheCurrentRecord() throws Exception {
		Browser b = BrowserHarness.open(VECTORS);
		try {
			// record 2 has no vector: a cell set there starts it from the cell defaults
			send(b, "click|MG_VCR|4");
			// set stores 'xyz' in vec[1] of this record, and get reads the same cell back.
			send(b, "click|set||5|2|0| ||true");
			assertEquals("True", shown(b, "ok"));
			send(b, "click|get||3|2|0| ||true");
			assertEquals("xyz", shown(b, "note"));
			send(b, "click|MG_VCR|3");
			send(b, "click|get||3|2|0| ||true");
			// Back on record 1, get reads that record's own vector, 'abc', not the cell set on
			// record 2.
			assertEquals("abc", shown(b, "note"));
			// nor has a created line, whose cells read as the default
			send(b, "click|MG_EDIT|1");
			send(b, "click|get||3|2|0| ||true");
			assertEquals("def", shown(b, "note"));
		} finally {
			b.close();
		}
	}
}
