/*
 * Checks that an action's event matches a keystroke through the keyboard map read from the
 * document. The map is filled from the kbdmap element when the client is built from DOC. The
 * comparison uses the event of the first handler in task 2.
 */
package browserClient;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * KeyboardMappingTable, read from its XML through MGData.fillData, as an action's handler consults it.
 */
public class LookupTablesTest {
	/**
	 * Two kbditm entries map action 14, first to Ctrl+Esc in state 1 and then to Enter; the
	 * handler in task 2 listens for internal event 14.
	 */
	private static final String DOC =
		"<kbdmap>\n <kbditm actionid=\"14\" keycode=\"27\" modifier=\"C\" states=\"1\"/>\n <kbditm actionid=\"14\" keycode=\"13\"/>\n</kbdmap>\n"
		+ "<task taskid=\"1\" ctl_idx=\"0,0\" mainprg=\"1\">\n"
		+ " <task taskid=\"2\" ctl_idx=\"0,0\">\n"
		+ "  <dvheader rmpos=\"1,0\" compute_by=\"C\"><fldh type=\"A\" size=\"5\" picture=\"5\"/></dvheader>\n"
		+ "  <eventhandlers>\n"
		+ "   <handler id=\"1\" handledby=\"C\" scope=\"T\"><event eventtype=\"I\" internalevent=\"14\"/></handler>\n"
		+ "  </eventhandlers>\n"
		+ " </task>\n"
		+ " <eventhandlers></eventhandlers>\n"
		+ "</task>";

	@Test
	public void aHandlerOfAnActionMatchesTheFirstKeyMappedToIt() throws Exception {
		ClientManager cm = (ClientManager) BrowserHarness.client("", DOC).client;
		Event action = cm.getMgDataTab().getTaskByID("2").getHandlersTab().getHandler(0).getEvent();
		Event ctrlEsc = new Event(cm), enter = new Event(cm);
		// Both event elements are loaded at once, and each fillData call consumes the next one in
		// order: ctrlEsc gets Ctrl+Esc and enter gets Enter.
		BrowserHarness.read(cm, "<event eventtype=\"S\" keycode=\"27\" modifier=\"C\"/><event eventtype=\"S\" keycode=\"13\"/>");
		ctrlEsc.fillData(null);
		enter.fillData(null);

		// Only the first key mapped to the action matches it; action 15 has no mapping at all.
		assertTrue(action.equals(ctrlEsc));
		assertFalse(action.equals(enter));
		assertNull(cm.getMgDataTab().getMGData(0).getKbdMap().getKbdItm(15));
	}
}
