package browserClient;

import static org.junit.Assert.*;

import org.junit.Test;

import host.Browser;

/**
 * A form read from an application's XML through MGData.fillData, started by ClientManager.startProg,
 * and moved through with the internal events the keys map to.
 */
public class FormTest {
	/** task 3, nested in task 2 */
	private String subform = "";
	private Browser b;
	private ClientManager cm;
	private Task task;
	private Form form;

	/** Starts task 2, whose form is given, on records of one alpha field each. */
	private void start(String form, String... vals) throws Exception {
		StringBuffer recs = new StringBuffer();
		for (int i = 0; i < vals.length; i++)
			recs.append("<rec id=\"" + (i + 1) + "\"" + (i == 0 ? " curr_rec=\"1\"" : "") + " flags=\".\" val=\"000"
					+ vals[i].length() + vals[i] + "\"/>");
		b = BrowserHarness.client(" datemode=\"E\" century=\"1920\" createInModify=\"1\"",
				"<task taskid=\"1\" ctl_idx=\"0,0\" mainprg=\"1\"><task taskid=\"2\" ctl_idx=\"0,0\">"
				+ "<prop id=\"197\" val=\"M\"/><dvheader rmpos=\"1,0\" compute_by=\"C\" has_main_tbl=\"1\">"
				+ "<fldh type=\"A\" size=\"5\" picture=\"5\"/></dvheader><form>" + form + "</form>"
				+ "<eventhandlers></eventhandlers>" + subform + "</task><eventhandlers></eventhandlers></task>"
				+ "<dataview taskid=\"2\" include_first=\"1\" include_last=\"1\" taskmode=\"M\">" + recs
				+ "</dataview>" + (subform.length() == 0 ? "" : "<dataview taskid=\"3\" include_first=\"1\""
				+ " include_last=\"1\" taskmode=\"M\"><rec id=\"1\" curr_rec=\"1\" flags=\".\" val=\"0001s\"/></dataview>"));
		cm = (ClientManager) b.client;
		task = cm.getMgDataTab().getMGData(0).getTask("2");
		this.form = task.getForm();
		cm.startProg();
		flush();
	}

	private static String ctrl(String type, String name, String props) {
		return "<control type=\"" + type + "\"><prop id=\"46\" val=\"" + name + "\"/>" + props + "</control>";
	}

	private static final String FIELD = "<prop id=\"83\" val=\"A\"/><prop id=\"82\" val=\"5\"/><prop id=\"43\" val=\"0,0\"/>";
	/** a table of 3 rows, and the edit control x repeated in it */
	private static final String TABLE = ctrl("A", "tbl", "<prop id=\"3\" val=\"3\"/>")
			+ ctrl("T", "x", FIELD + "<prop id=\"208\" val=\"1\" extra=\"tbl\"/>");

	private void raise(int code) {
		cm.getEventsManager().handleInternalEvent(task, code);
		flush();
	}

	private void flush() {
		cm.getGUIManager().execJSqueue();
	}

	/** parked control, form row, top record index, and what the page shows in the rows */
	private String state() {
		StringBuffer s = new StringBuffer(task.getLastParkedCtrl().getName() + " row " + form.getCurrRow()
				+ " top " + task.getDataView().getTopRecIdx() + ":");
		for (int r = 0; r < 3; r++)
			s.append(" " + BrowserHarness.shown(b, "x_" + r) + ("false".equals(display("x_" + r)) ? "(hidden)" : ""));
		return s.toString();
	}

	/** how the page was last told to display the row of control ctrl */
	private String display(String ctrl) {
		String r = BrowserHarness.record(b);
		int i = r.lastIndexOf("displayRow(\"" + ctrl + "\", ");
		return i < 0 ? null : r.substring(i + ctrl.length() + 15, r.indexOf(')', i));
	}

	@Test
	public void tabbingSkipsWhatCannotBeParkedAndGoesRoundTheFormThroughItsSubform() throws Exception {
		subform = "<task taskid=\"3\" ctl_idx=\"0,0\"><dvheader rmpos=\"1,0\" compute_by=\"C\" has_main_tbl=\"1\">"
				+ "<fldh type=\"A\" size=\"5\" picture=\"5\"/></dvheader><form>" + ctrl("T", "s", FIELD)
				+ "</form><eventhandlers></eventhandlers></task>";
		start("<prop id=\"46\" val=\"Customers\"/>" + ctrl("T", "a", FIELD) + ctrl("B", "b", "")
				+ "<control type=\"F\" subform_task=\"3\"><prop id=\"46\" val=\"sub\"/></control>" + ctrl("T", "c", FIELD)
				+ ctrl("T", "d", FIELD + "<prop id=\"62\" val=\"0\"/>"), "x", "y");
		Control a = form.getCtrl(0), sub = form.getCtrl(2), c = form.getCtrl(3);
		Task subTask = sub.getSubformTask();
		assertSame(sub, form.getSubFormControl("3"));
		assertSame(a, task.getLastParkedCtrl());
		raise(63);
		assertSame(subTask.getForm().getCtrl(0), subTask.getLastParkedCtrl());
		assertSame(subTask.getForm().getCtrl(0), cm.getLastFocusedControl());
		cm.getEventsManager().handleInternalEvent(subTask, 63);
		assertSame(c, cm.getLastFocusedControl());
		assertSame(c, task.getLastParkedCtrl());
		raise(63);
		assertSame(a, task.getLastParkedCtrl());
		raise(62);
		assertSame(c, task.getLastParkedCtrl());
		raise(68);
		assertSame(a, task.getLastParkedCtrl());
		raise(69);
		assertSame(c, task.getLastParkedCtrl());
		// the chain goes through the subform's controls
		Control s = subTask.getForm().getCtrl(0);
		assertNull(form.getNextParkableCtrl(c));
		assertSame(s, form.getPrevParkableCtrl(c));
		assertSame(a, form.getPrevParkableCtrl(s));
		assertSame(s, form.getNextParkableCtrl(form.getCtrl(1)));
	}

	@Test
	public void inScreenModeARowIsARecordAndTheColumnIsKept() throws Exception {
		start(ctrl("T", "a", FIELD) + ctrl("T", "c", FIELD), "x", "y");
		raise(63);
		assertEquals("x", BrowserHarness.shown(b, "c"));
		raise(65);
		assertEquals(1, task.getDataView().getCurrRecIdx());
		assertEquals("y", BrowserHarness.shown(b, "a"));
		assertEquals("y", BrowserHarness.shown(b, "c"));
		assertSame(form.getCtrl(1), task.getLastParkedCtrl());
		raise(64);
		raise(64);
		assertEquals(0, task.getDataView().getCurrRecIdx());
		assertEquals("x", BrowserHarness.shown(b, "c"));
	}

	@Test
	public void theTableRowsFollowTheCurrentRecordAndScroll() throws Exception {
		start(TABLE, "r1", "r2", "r3", "r4", "r5");
		assertEquals("x_0 row 0 top 0: r1 r2 r3", state());
		raise(65);
		raise(65);
		assertEquals("x_2 row 2 top 0: r1 r2 r3", state());
		raise(65);
		assertEquals("x_2 row 2 top 1: r2 r3 r4", state());
		assertEquals(3, task.getDataView().getCurrRecIdx());
		raise(73);
		assertEquals("x_2 row 2 top 2: r3 r4 r5", state());
		raise(64);
		assertEquals("x_1 row 1 top 2: r3 r4 r5", state());
		raise(66);
		assertEquals("x_1 row 1 top 0: r1 r2 r3", state());
		raise(67);
		assertEquals("x_1 row 1 top 3: r4 r5 r3(hidden)", state());
		raise(72);
		assertEquals("x_0 row 0 top 0: r1 r2 r3", state());
		raise(64);
		assertEquals("x_0 row 0 top 0: r1 r2 r3", state());

		// a click on the last row makes its record current
		RunTimeEvent click = new RunTimeEvent(form.getCtrl(1), 2, cm);
		click.setInternal(1003);
		cm.getEventsManager().addToTail(click);
		cm.getEventsManager().handleEvents();
		assertEquals(2, form.getCurrRow());
		assertEquals(2, task.getDataView().getCurrRecIdx());
	}

	@Test
	public void createLineShowsTheNewRowAndRowsWithoutRecordsAreHidden() throws Exception {
		start(TABLE, "r1", "r2");
		assertEquals("x_0 row 0 top 0: r1 r2 null(hidden)", state());
		raise(65);
		raise(37);
		assertEquals('C', task.getMode());
		assertEquals("x_2 row 2 top 0: r1 r2 ", state());
		assertEquals("true", display("x_2"));
		raise(33);
		assertEquals('M', task.getMode());
		assertEquals("x_1 row 1 top 0: r1 r2 (hidden)", state());
	}
}
