package browserClient;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * Typed values validated as EventsManager.validCtrlValue does it: Control.buildPicture, then
 * ValidationDetails.evaluate through FieldValidator, then Control.setValue. The task comes from XML
 * through the real MGData.fillData; the English MsgText gives the status messages.
 */
public class ValidationDetailsTest {
	private static final String[][] CTRLS = {
		// data type, picture, range
		{"A", "U5", null}, {"N", "N6.2", null}, {"D", "DD/MM/YYYY", null}, {"T", "HH:MM:SS", null},
		{"B", "5", "Yes,No"}, {"N", "N3", "\\-5-5,20"}, {"A", "5", "A-M, X"}, {"N", "N6.2", null},
		{"D", "DD/MM/YYYYZ*", null}};
	private ClientManager cm;
	private Task task;

	@Before
	public void setUp() throws Exception {
		StringBuffer flds = new StringBuffer(), ctrls = new StringBuffer(), flags = new StringBuffer();
		for (int i = 0; i < CTRLS.length; i++) {
			String[] c = CTRLS[i];
			flds.append("<fldh type=\"" + c[0] + "\" size=\"" + (c[0].equals("A") ? "5" : "20")
					+ "\" picture=\"" + c[1] + "\""
					+ (i == 7 ? " nullallowed=\"1\" nulldefault=\"1\" nulldisplay=\"none\"" : "") + "/>");
			ctrls.append("<control type=\"T\"><prop id=\"46\" val=\"c" + i + "\"/><prop id=\"83\" val=\""
					+ c[0] + "\"/><prop id=\"82\" val=\"" + c[1] + "\"/><prop id=\"43\" val=\"0," + i + "\"/>"
					+ (c[2] == null ? "" : "<prop id=\"98\" val=\"" + c[2] + "\"/>") + "</control>");
			flags.append('W');
		}
		cm = (ClientManager) BrowserHarness.client(" datemode=\"E\" century=\"1920\"",
				"<task taskid=\"1\" ctl_idx=\"0,0\" mainprg=\"1\"><task taskid=\"2\" ctl_idx=\"0,0\">"
				+ "<prop id=\"197\" val=\"M\"/><dvheader rmpos=\"" + CTRLS.length + ",0\" compute_by=\"C\""
				+ " has_main_tbl=\"1\">" + flds + "</dvheader><form>" + ctrls + "</form>"
				+ "<eventhandlers></eventhandlers></task><eventhandlers></eventhandlers></task>"
				+ "<dataview taskid=\"2\" include_first=\"1\" include_last=\"1\" taskmode=\"M\">"
				+ "<rec id=\"1\" curr_rec=\"1\" flags=\"" + flags + "\" val=\"\"/></dataview>").client;
		task = cm.getMgDataTab().getMGData(0).getTask("2");
	}

	/** Types val into control idx; returns whether it was accepted. */
	private boolean type(int idx, String val) {
		return cm.getEventsManager().validCtrlValue(val, task.getForm().getCtrl(idx), true);
	}

	private String value(int idx) {
		return task.getForm().getCtrl(idx).getValue().trim();
	}

	private String status() throws Exception {
		Field f = GUIManager.class.getDeclaredField("statusMsg");
		f.setAccessible(true);
		return (String) f.get(cm.getGUIManager());
	}

	@Test
	public void eachTypeIsFormattedByItsPicture() {
		assertTrue(type(0, "ab c"));
		assertEquals("AB C", value(0));
		assertTrue(type(1, "-12.5"));
		assertEquals("-12.50", value(1));
		assertTrue(type(2, "3/4/2021"));
		assertEquals("03/04/2021", value(2));
		assertTrue(type(3, "7:5"));
		assertEquals("07:05:00", value(3));
		assertTrue(type(4, "n"));
		assertEquals("No", value(4));
	}

	@Test
	public void badValueKeepsOldValueWithMessageAndTheNextGoodOnePasses() throws Exception {
		assertTrue(type(1, "12"));
		assertFalse(type(1, "1234567"));
		assertEquals("Numeric format is limited to 6.2 digits", status());
		assertEquals("12.00", value(1));
		assertFalse(type(2, "31/02/2021"));
		assertEquals("Bad date", status());
		assertFalse(type(3, "10:75"));
		assertEquals("Bad time", status());
		// the cached details are reused: their failed flag must not stick
		assertTrue(type(1, "3.456"));
		assertEquals("3.45", value(1));
	}

	@Test
	public void valueOutsideTheRangeIsRejected() throws Exception {
		assertTrue(type(5, "-3"));
		assertTrue(type(5, "20"));
		assertFalse(type(5, "7"));
		assertEquals("20", value(5));
		assertFalse(type(6, "Z"));
		assertEquals("Valid control input range is: A-M, X", status());
		assertTrue(type(6, "C"));
		assertEquals("C", value(6));
		assertTrue(type(6, "x"));
		assertEquals("X", value(6));
	}

	@Test
	public void emptyValueTakesTheFieldDefault() {
		assertTrue(type(1, "5"));
		assertTrue(type(1, " "));
		assertEquals("0.00", value(1));
		assertTrue(type(7, "5"));
		assertTrue(type(7, ""));
		assertEquals("none", value(7));
		assertTrue(task.getForm().getCtrl(7).getField().isNull());
		// an all-zero date is the empty date, drawn with the zero-fill char
		assertTrue(type(8, "0"));
		assertEquals("**********", value(8));
		assertTrue(type(0, "x"));
		assertTrue(type(0, ""));
		assertEquals("", value(0));
	}
}
