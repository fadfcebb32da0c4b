package browserClient;

import static org.junit.Assert.*;

import java.util.stream.Collectors;

import org.junit.Test;

import host.Browser;

/**
 * CommandsTable, HandlersTable, FieldsTable and RecomputeTable, each read from its XML through
 * MGData.fillData on a client on the page stand-in.
 */
public class TablesTest {
	private Browser b;
	private ClientManager cm;

	/** A client whose window 0 is read from xml (without starting its thread); the server gives the replies. */
	private MGData load(String xml, String... replies) throws Exception {
		b = BrowserHarness.client("", xml, replies);
		cm = (ClientManager) b.client;
		return cm.getMgDataTab().getMGData(0);
	}

	private static String box(String text, int ack) {
		return "<command type=\"verify\" display=\"B\" mode=\"W\" ack=\"" + ack + "\" text=\"" + text + "\"/>";
	}

	@Test(timeout = 20000)
	public void commandsRunInOrderAndAServerReplyDuringOneRunsTheRestOnce() throws Exception {
		// the acknowledge of "one" is answered with "three", which reaches the table while it runs; a
		// request too many would get "three" again
		String reply = "<xml id=\"MGDATA\"><context id=\"UNIT\"/>" + box("three", 0) + "</xml>";
		MGData mg = load("<httpreq val=\"requester\" ver=\"9\" subver=\"17\"/>\n" + box("one", 1) + "\n" + box("two", 0) + "\n" + TASKS, reply, reply);
		mg.getClientCmdsTab().executeCommands(null);

		assertEquals("[page: writeToMessageBox(\"one\", 0), page: writeToMessageBox(\"two\", 0), page: writeToMessageBox(\"three\", 0)]",
				b.page.record.stream().filter(l -> l.startsWith("page: writeToMessageBox")).collect(Collectors.toList()).toString());
		assertTrue(mg.getClientCmdsTab().cmds.isEmpty());
	}

	@Test
	public void commandsToTheServerAreWrittenOnceInOrder() throws Exception {
		MGData mg = load("");
		mg.getServerCmdsTab().addCmd(Command.createEventCommand("7", 301, cm));
		mg.getServerCmdsTab().addCmd(Command.createEventCommand("7", 302, cm));

		StringBuffer first = new StringBuffer();
		mg.buildXML(first);
		assertTrue(first.toString(), first.indexOf("301") > 0 && first.indexOf("301") < first.indexOf("302"));
		StringBuffer second = new StringBuffer();
		mg.buildXML(second);
		assertEquals("", second.toString());
	}

	private static final String TASKS =
		"<task taskid=\"1\" ctl_idx=\"0,0\" mainprg=\"1\">\n"
		+ " <task taskid=\"2\" ctl_idx=\"0,0\">\n"
		+ "  <dvheader rmpos=\"2,1\" compute_by=\"C\" has_main_tbl=\"1\">\n"
		+ "   <fldh type=\"A\" size=\"20\" picture=\"20\" var_name=\"name\"/>\n"
		+ "   <fldh type=\"N\" picture=\"6.2\" var_name=\"amount\"/>\n"
		+ "   <fldh type=\"A\" size=\"5\" picture=\"5\" var_name=\"code\"/>\n"
		+ "   <fldh type=\"B\" picture=\"5\" var_name=\"vip\"/>\n"
		+ "  </dvheader>\n"
		+ "  <recompute><fld id=\"1\" recompute_by=\"S\"><fld id=\"2\"/></fld></recompute>\n"
		+ "  <eventhandlers>\n"
		+ "   <handler id=\"1\" handledby=\"C\" scope=\"T\"><event eventtype=\"T\" seconds=\"5\"/></handler>\n"
		+ "   <handler id=\"2\" handledby=\"C\" scope=\"T\"><event eventtype=\"E\"/></handler>\n"
		+ "   <handler id=\"3\" handledby=\"C\" scope=\"T\"><event eventtype=\"T\" seconds=\"10\"/></handler>\n"
		+ "   <handler id=\"4\" handledby=\"C\" scope=\"T\"><event eventtype=\"E\"/></handler>\n"
		+ "   <handler id=\"5\" handledby=\"C\" scope=\"T\"><event eventtype=\"T\" seconds=\"5\"/></handler>\n"
		+ "  </eventhandlers>\n"
		+ " </task>\n"
		+ " <eventhandlers><handler id=\"6\" handledby=\"C\" scope=\"T\"><event eventtype=\"E\"/></handler></eventhandlers>\n"
		+ "</task>";

	@Test
	public void handlersKeepTheXmlOrderAndEachTimerIntervalStartsOnce() throws Exception {
		MGData mg = load(TASKS);
		HandlersTable tab = cm.getMgDataTab().getTaskByID("2").getHandlersTab();

		assertEquals(5, tab.getSize());
		for (int i = 0; i < 5; i++)
			assertEquals(i + 1, tab.getHandler(i).getId());
		// each task walks its handlers last to first and inserts its expression handlers at 0, 1, ...:
		// the main program's (read after task 2) come first
		HandlersTable exp = mg.getExpHandlers();
		assertEquals(3, exp.getSize());
		assertSame(cm.getMgDataTab().getTaskByID("1").getHandlersTab().getHandler(0), exp.getHandler(0));
		assertSame(tab.getHandler(3), exp.getHandler(1));
		assertSame(tab.getHandler(1), exp.getHandler(2));

		cm.getGUIManager().execJSqueue();
		String js = BrowserHarness.record(b);
		assertEquals(js, 1, js.split("runMagicTimer\\(5000, false").length - 1);
		assertEquals(js, 1, js.split("runMagicTimer\\(10000, false").length - 1);
	}

	@Test
	public void fieldsByPositionAndNameWithTheRecordMainRangeAndTheirRecompute() throws Exception {
		load(TASKS);
		FieldsTable flds = cm.getMgDataTab().getTaskByID("2").getDataView().getFieldsTab();

		assertEquals(4, flds.getSize());
		assertEquals(2, flds.getField(2).getId());
		assertSame(flds.getField(2), flds.getField("code"));
		assertNull(flds.getField("nosuch"));
		assertNull(flds.getField(-1));
		assertNull(flds.getField(4));
		assertEquals('A', flds.getType(2));
		assertEquals(5, flds.getSizeOfField(2));
		assertEquals(1, flds.getRMIdx());
		assertEquals(2, flds.getRMSize());
		// <recompute> gave field 1 a server recompute and was consumed up to </recompute>
		assertTrue(flds.getField(1).isServerRcmp());
		assertFalse(flds.getField(2).isServerRcmp());
	}
}
