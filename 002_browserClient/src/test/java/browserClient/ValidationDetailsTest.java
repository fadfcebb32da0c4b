/*
 * Builds one task from XML with one text control and one field per CTRLS row, then types values
 * through the events manager and checks the control's stored value and the page's last status
 * text. setUp runs before each test, so every test starts on a fresh client and an empty record.
 * status flushes the client's queued page calls before it reads the record.
 */
package browserClient;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import host.Browser;

/**
 * Typed values validated as EventsManager.validCtrlValue does it: Control.buildPicture, then
 * ValidationDetails.evaluate through FieldValidator, then Control.setValue. The task comes from XML
 * through the real MGData.fillData; the English MsgText gives the status messages.
 */
public class ValidationDetailsTest {
	/**
	 * Row i becomes field i and control c<i>; a null range means the control gets no range
	 * property. The tests show that for row 0, -3 and 20 are accepted and 7 is refused.
	 */
	private static final String[][] CTRLS = {
		// data type, picture, range
		{"N", "N3", "\\-5-5,20"}, {"A", "5", "A-M, X"}, {"D", "DD/MM/YYYYZ*", null}};
	private Browser b;
	private ClientManager cm;
	private Task task;

	@Before
	public void setUp() throws Exception {
		StringBuffer flds = new StringBuffer(), ctrls = new StringBuffer(), flags = new StringBuffer();
		for (int i = 0; i < CTRLS.length; i++) {
			String[] c = CTRLS[i];
			// Alpha fields are 5 long and the others 20.
			flds.append("<fldh type=\"" + c[0] + "\" size=\"" + (c[0].equals("A") ? "5" : "20")
					+ "\" picture=\"" + c[1] + "\"/>");
			// Each control carries c<i>, the row's type letter, its picture and the pair "0,i".
			// The range property is added only when the row has a range.
			ctrls.append("<control type=\"T\"><prop id=\"46\" val=\"c" + i + "\"/><prop id=\"83\" val=\""
					+ c[0] + "\"/><prop id=\"82\" val=\"" + c[1] + "\"/><prop id=\"43\" val=\"0," + i + "\"/>"
					+ (c[2] == null ? "" : "<prop id=\"98\" val=\"" + c[2] + "\"/>") + "</control>");
			// One flag per field, so the record's flags string is as long as the field list.
			flags.append('W');
		}
		// Task 2 is nested in main task 1, and rmpos gives the field count. The record has an
		// empty val.
		b = BrowserHarness.client(" datemode=\"E\" century=\"1920\"",
				"<task taskid=\"1\" ctl_idx=\"0,0\" mainprg=\"1\"><task taskid=\"2\" ctl_idx=\"0,0\">"
				+ "<prop id=\"197\" val=\"M\"/><dvheader rmpos=\"" + CTRLS.length + ",0\" compute_by=\"C\""
				+ " has_main_tbl=\"1\">" + flds + "</dvheader><form>" + ctrls + "</form>"
				+ "<eventhandlers></eventhandlers></task><eventhandlers></eventhandlers></task>"
				+ "<dataview taskid=\"2\" include_first=\"1\" include_last=\"1\" taskmode=\"M\">"
				+ "<rec id=\"1\" curr_rec=\"1\" flags=\"" + flags + "\" val=\"\"/></dataview>");
		cm = (ClientManager) b.client;
		// Task 2 is the one that owns the form with the three controls.
		task = cm.getMgDataTab().getMGData(0).getTask("2");
	}

	/** Types val into control idx; returns whether it was accepted. */
	private boolean type(int idx, String val) {
		return cm.getEventsManager().validCtrlValue(val, task.getForm().getCtrl(idx), true);
	}

	private String value(int idx) {
		return task.getForm().getCtrl(idx).getValue().trim();
	}

	/** The last status message the page was given. */
	private String status() {
		// Without this flush, a status still queued on the client would not be in the record yet.
		cm.getGUIManager().execJSqueue();
		String all = BrowserHarness.record(b);
		// 14 is the length of "writeStatus ('", so i points at the first character of the message.
		int i = all.lastIndexOf("writeStatus ('") + 14;
		return all.substring(i, all.indexOf("', ", i));
	}

	@Test
	public void valueOutsideTheRangeIsRejected() throws Exception {
		assertTrue(type(0, "-3"));
		assertTrue(type(0, "20"));
		// A refused value leaves the control at the last accepted one, 20.
		assertFalse(type(0, "7"));
		assertEquals("20", value(0));
		assertFalse(type(1, "Z"));
		assertEquals("Valid control input range is: A-M, X", status());
		assertTrue(type(1, "C"));
		assertEquals("C", value(1));
		// A lowercase x passes the range and is stored as X.
		assertTrue(type(1, "x"));
		assertEquals("X", value(1));
	}

	@Test
	public void anAllZeroDateIsTheEmptyDateDrawnWithTheZeroFillChar() {
		assertTrue(type(2, "0"));
		assertEquals("**********", value(2));
	}
}
