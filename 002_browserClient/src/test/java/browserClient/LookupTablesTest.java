package browserClient;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * ColorTable, HelpTable, KeyboardMappingTable, UserEventsTable, CompMainPrgTable and
 * FlowMonitorQueue, each read from its XML through MGData.fillData / Task.fillData.
 */
public class LookupTablesTest {
	private ClientManager cm;
	private MGData mg;

	/** Reads xml into window 0 of a new client (without starting its thread). */
	private void load(String xml) throws Exception {
		cm = (ClientManager) BrowserHarness.client("", xml).client;
		mg = cm.getMgDataTab().getMGData(0);
	}

	// each table stands before a tag the caller must still read, so a table that reads too little
	// or too much loses what follows it
	private static final String DOC =
		"<kbdmap>\n <kbditm actionid=\"14\" keycode=\"27\" modifier=\"C\" states=\"1\"/>\n <kbditm actionid=\"14\" keycode=\"13\"/>\n</kbdmap>\n"
		+ "<colortable>\n <color idx=\"3\" fg=\"#000000\" bg=\"rgb(255,255,192)\"/>\n</colortable>\n"
		+ "<compmainprg idx=\"5,0\"/>\n"
		+ "<task taskid=\"1\" ctl_idx=\"0,0\" mainprg=\"1\">\n"
		+ " <task taskid=\"2\" ctl_idx=\"0,0\">\n"
		+ "  <userevents>\n   <event eventtype=\"T\" seconds=\"5\" desc=\"Tick\"/>\n   <event eventtype=\"T\" seconds=\"10\" desc=\"Tock\"/>\n  </userevents>\n"
		+ "  <helptable>\n   <helpitem idx=\"1\" val=\"Name of the \\qcustomer\\q\"/>\n  </helptable>\n"
		+ "  <dvheader rmpos=\"1,0\" compute_by=\"C\"><fldh type=\"A\" size=\"5\" picture=\"5\"/></dvheader>\n"
		+ "  <eventhandlers>\n"
		+ "   <handler id=\"1\" handledby=\"C\" scope=\"T\"><event eventtype=\"I\" internalevent=\"14\"/></handler>\n"
		+ "  </eventhandlers>\n"
		+ " </task>\n"
		+ " <eventhandlers></eventhandlers>\n"
		+ "</task>";

	@Test
	public void tablesAreReadWholeAndAnswerTheirLookups() throws Exception {
		load(DOC);
		Task task = cm.getMgDataTab().getTaskByID("2");

		// colours go to the page as CSS; an unknown index gives the browser default
		assertEquals("#000000", mg.getColorTable().getFG(3));
		assertEquals("rgb(255,255,192)", mg.getColorTable().getBG(3));
		assertEquals("", mg.getColorTable().getBG(4));

		assertEquals("Name of the \"customer\"", task.getHelpItem(1));
		assertEquals("", task.getHelpItem(2));

		// user events by position; an unknown one is null
		assertEquals(10, task.getUserEvent(1).getSeconds());
		assertNull(task.getUserEvent(2));

		// main programs in search order: 5 then 0; after 0 the walk ends
		assertEquals(0, cm.getEventsManager().getCompMainPrgTab().getCtlIdx(1));
		assertEquals(-1, cm.getEventsManager().getCompMainPrgTab().getCtlIdx(2));
		assertSame(cm.getMgDataTab().getTaskByID("1"), mg.getNextMainProg(5));
		assertNull(mg.getNextMainProg(0));
	}

	@Test
	public void aHandlerOfAnActionMatchesTheFirstKeyMappedToIt() throws Exception {
		load(DOC);
		Event action = cm.getMgDataTab().getTaskByID("2").getHandlersTab().getHandler(0).getEvent();
		Event ctrlEsc = new Event(cm), enter = new Event(cm);
		BrowserHarness.read(cm, "<event eventtype=\"S\" keycode=\"27\" modifier=\"C\"/><event eventtype=\"S\" keycode=\"13\"/>");
		ctrlEsc.fillData(null);
		enter.fillData(null);

		assertTrue(action.equals(ctrlEsc));
		assertFalse(action.equals(enter));
		assertNull(mg.getKbdMap().getKbdItm(15));
	}

	@Test
	public void theFlowMonitorRecordsOnlyWhatItWasSwitchedOnForAndSendsItOnce() throws Exception {
		load(DOC);
		FlowMonitorQueue fm = cm.getEventsManager().getFlowMonitorQueue();
		fm.addTaskFlowRec(1003, 0);
		assertTrue(fm.isEmpty());

		// one more document into window 0
		BrowserHarness.read(cm, "<xml id=\"MGDATA\">\n<context id=\"UNIT\"/>\n<flwmtr_config taskflw=\"1\" flwop=\"1\"/>\n</xml>");
		mg.fillData(false, null);
		cm.getMgDataTab().getTaskByID("2").setProp(197, 'C');
		fm.addTaskFlowCtrl(1005, "a<b", 0);
		fm.addFlowOperationSelect(9, 1, -1, "total", false, null);
		fm.addRecompute("total");
		assertFalse(fm.isEmpty());

		StringBuffer request = new StringBuffer();
		cm.getMgDataTab().buildXML(request, null);
		String sent = request.substring(request.indexOf("<flwmtr_msg>"));
		assertEquals("<flwmtr_msg>"
				+ "\n   <act type=\"taskflw\" info=\"Task Mode Create\"/>"
				+ "\n   <act type=\"taskflw\" start=\"Control Prefix a\\lb\"/>"
				+ "\n   <act type=\"flwop\" info=\"Update total (skipped), step, backward\"/>"
				+ "\n   </flwmtr_msg>", sent);
		assertTrue(fm.isEmpty());
		StringBuffer next = new StringBuffer();
		cm.getMgDataTab().buildXML(next, null);
		assertEquals(-1, next.indexOf("flwmtr"));

		fm.disable();
		fm.addTaskFlowRec(1003, 0);
		assertTrue(fm.isEmpty());
	}
}
