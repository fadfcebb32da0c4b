package browserClient;

import static browserClient.BrowserHarness.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import host.Browser;

/**
 * The server jobs from the start command: stubs/jobs/server (task 2: price qty total note, buttons calc
 * (update total with the server expression 1) and check (server operation 1, then the status text Check
 * done); a change of qty is recomputed by the server) and stubs/jobs/zipped (a scrambled session: the
 * application and the replies come zipped). Each test starts its own client under a context id of its own.
 */
public class ServerJobsTest {
	private static final String[] CTRLS = { "price", "qty", "total", "note", "calc", "check" };
	private Browser b;

	private static String reply(String inner) {
		return "<xml id=\"MGDATA\">" + inner + "</xml>";
	}

	private static String result(String val) {
		return reply("<command type=\"result\" val=\"" + val + "\" attr=\"N\" null=\"0\"/>");
	}

	private String send(String line) throws Exception {
		return BrowserHarness.send(b, line);
	}

	private String click(String ctrl) throws Exception {
		return send("click|" + ctrl + "||" + java.util.Arrays.asList(CTRLS).indexOf(ctrl) + "|2|0| ||true");
	}

	@After
	public void close() {
		if (b != null)
			b.close();
	}

	@Test
	public void serverExpressionPostsEvaluateAndTheResultIsStored() throws Exception {
		b = open(job("server/app.xml"), result("FF84360000000000000000000000000000000000"));
		String out = click("calc");
		assertTrue(out, out.contains("<command type=\"evaluate\" taskid=\"2\" expidx=\"1\" exptype=\"N40\""));
		assertEquals("   3600", shown(b, "total"));
		// a null result stores the field's null: its default, 0
		b.server.addReply("null", reply("<command type=\"result\" null=\"1\"/>"));
		click("calc");
		assertEquals("      0", shown(b, "total"));
	}

	@Test
	public void serverOperationPostsExecoperAndItsReplyIsApplied() throws Exception {
		b = open(job("server/app.xml"), reply("<command type=\"verify\" taskid=\"2\" text=\"Price checked\" display=\"B\""
				+ " mode=\"W\" ack=\"0\"/>"));
		String out = click("check");
		assertTrue(out, out.contains("<command type=\"execoper\" taskid=\"2\" handlerid=\"2\" operidx=\"1\""));
		assertTrue(out, out.contains("page: writeToMessageBox(\"Price checked\", 0)") && out.contains("'Check done'"));
		// a verify in error mode stops the handler
		b.server.addReply("error", reply("<command type=\"verify\" taskid=\"2\" text=\"Price refused\" display=\"B\""
				+ " mode=\"E\" ack=\"0\"/>"));
		out = click("check");
		assertTrue(out, out.contains("page: writeToMessageBox(\"Price refused\", 0)") && !out.contains("'Check done'"));
	}

	@Test
	public void fieldChangePostsRecomputeAndTheReplysRecordIsShown() throws Exception {
		b = open(job("server/app.xml"), reply("<dataview taskid=\"2\"><rec id=\"1\" curr_rec=\"1\" flags=\"....\" val=\""
				+ "FF83120000000000000000000000000000000000FF81400000000000000000000000000000000000"
				+ "FF83480000000000000000000000000000000000000ABulk order\"/></dataview>"));
		String out = send("change|qty|4|1|2|0| ||true");
		assertTrue(out, out.contains("<command type=\"recompute\" taskid=\"2\" fieldid=\"1\""));
		assertTrue(out, out.contains("<rec id=\"1\" mode=\"u\" val=\"FF8140"));
		assertEquals("    480", shown(b, "total"));
		assertEquals("Bulk order", shown(b, "note"));
	}

	@Test
	public void aClientRecomputeStaysOnTheClient() throws Exception {
		// total is initialised with price + qty, recomputed by the client when qty changes
		b = open(job("server/app.xml").replace("recompute_by=\"S\"><fld id=\"3\"", "recompute_by=\"C\"><fld id=\"2\"")
				.replace("picture=\"7\"/>", "picture=\"7\" init=\"2\"/>")
				.replace("</exptable>", "<exp id=\"2\" compute_by=\"C\" val=\"1005000000000500000001\"/></exptable>"));
		String out = send("change|qty|4|1|2|0| ||true");
		assertEquals("    124", shown(b, "total"));
		assertFalse(out, out.contains("server request"));
	}

	/**
	 * The server job with its recompute after the form (so that it may name controls) and done by the
	 * client: a change of qty recomputes what fld holds.
	 */
	private static String clientRecompute(String fld) throws Exception {
		String x = job("server/app.xml");
		int r0 = x.indexOf("  <recompute>"), r1 = x.indexOf("  <form>");
		return (x.substring(0, r0) + x.substring(r1).replace("  </form>\n", "  </form>\n" + x.substring(r0, r1)))
				.replace("recompute_by=\"S\"><fld id=\"3\"/>", "recompute_by=\"C\">" + fld);
	}

	@Test(timeout = 30000)
	public void aClientRecomputeReadsItsFieldAfterAControlWithNoProperties() throws Exception {
		// total is initialised with price + qty
		b = open(clientRecompute("<control ditidx=\"2\"/><fld id=\"2\"/>").replace("picture=\"7\"/>", "picture=\"7\" init=\"2\"/>")
				.replace("</exptable>", "<exp id=\"2\" compute_by=\"C\" val=\"1005000000000500000001\"/></exptable>"));
		send("change|qty|4|1|2|0| ||true");
		assertEquals("    124", shown(b, "total"));
	}

	@Test
	public void aClientRecomputeMakesAControlReadOnlyOnlyWhileItsModifiableExpressionIsFalse() throws Exception {
		// total is parkable and modifiable while qty < 100; the recompute of qty refreshes that property
		b = open(clientRecompute("<control ditidx=\"2\"><prop id=\"53\"/></control>")
				.replace("val=\"total\"/>", "val=\"total\"/><prop id=\"53\" exp=\"2\"/><prop id=\"147\" val=\"1\"/>")
				.replace("</exptable>", "<exp id=\"2\" compute_by=\"C\" val=\"220500000001024E00000064\"/></exptable>"));
		String out = send("change|qty|4|1|2|0| ||true");
		assertFalse(out, out.contains("9;total;"));
		out = send("change|qty|200|1|2|0| ||true");
		assertTrue(out, out.contains("9;total;1;"));
		out = send("change|qty|5|1|2|0| ||true");
		assertTrue(out, out.contains("9;total;0;"));
	}

	@Test
	public void eachServerEvaluationPostsItsOwnLength() throws Exception {
		// check writes the server expression into note (20 characters), then shows it in a verify (255)
		b = open(job("server/app.xml").replace("<oper type=\"99\" serverid=\"1\"></oper>",
				"<oper type=\"9\" fld=\"0,3\" exp=\"1\"></oper><oper type=\"2\" display=\"B\" mode=\"W\" exp=\"1\"></oper>"),
				reply("<command type=\"result\" val=\"Fine\" attr=\"A\" null=\"0\"/>"),
				reply("<command type=\"result\" val=\"Fine\" attr=\"A\" null=\"0\"/>"));
		String out = click("check");
		assertTrue(out, out.contains("expidx=\"1\" exptype=\"A20\""));
		assertTrue(out, out.contains("expidx=\"1\" exptype=\"A255\""));
		assertEquals("Fine", shown(b, "note").trim());
	}

	@Test
	public void zippedApplicationAndReplyAreReadAsPlainXml() throws Exception {
		b = start("jobs/zipped", "en");
		assertEquals("Hello", shown(b, "word"));
		String out = send("click|ask||1|2|0| ||true");
		// the request goes scrambled
		String request = out.substring(out.indexOf("server request: "), out.indexOf("server reply: "));
		assertTrue(request, request.startsWith("server request: <xml id=\"MGDATA\">") && !request.contains("<command"));
		assertEquals("Shalom", shown(b, "word"));
		assertTrue(out, out.contains("page: writeToMessageBox(\"Hello from the server\", 0)"));
	}

	@Test
	public void zippedReplyIsReadFromHexAtDebug2() throws Exception {
		String xml = job("zipped/app.zip.xml").replace("debug=\"0\"", "debug=\"2\"");
		b = browser(xml.replace("ZIPPED", "HEX"), true, reply("<dataview taskid=\"2\"><rec id=\"1\" curr_rec=\"1\""
				+ " flags=\".\" val=\"0004Ciao\"/></dataview>"));
		b.load();
		send("click|ask||1|2|0| ||true");
		assertTrue(record(b).contains("server reply: [reply.zip.xml]"));
		assertEquals("Ciao", shown(b, "word"));
	}

	@Test
	public void scrambledPageTextAndReplyAreReadAsPlainXml() throws Exception {
		String xml = job("zipped/app.zip.xml").replace("ZIPPED", "SCRAMBLED");
		String inner = "<dataview taskid=\"2\"><rec id=\"1\" curr_rec=\"1\" flags=\".\" val=\"0003Hej\"/></dataview>";
		b = browser(XMLparser.scramble(xml), false, reply(XMLparser.scramble(inner)));
		b.load();
		assertEquals("Hello", shown(b, "word"));
		send("click|ask||1|2|0| ||true");
		assertEquals("Hej", shown(b, "word"));
	}
}
