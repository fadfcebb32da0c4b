/*
 * Builds task 2 with a form of the given controls and a subform control that hosts task 3, starts
 * the program, and checks where focus parks after each internal event. A change of focus only
 * queues page scripts, so each step runs the GUI manager's queue before the test asserts. The
 * chain checks at the end show that the subform's one control sits between the subform control and
 * the next field, walking in either direction.
 */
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
	private static final String SUBFORM = "<task taskid=\"3\" ctl_idx=\"0,0\"><dvheader rmpos=\"1,0\" compute_by=\"C\" has_main_tbl=\"1\">"
			+ "<fldh type=\"A\" size=\"5\" picture=\"5\"/></dvheader><form><control type=\"T\"><prop id=\"46\" val=\"s\"/>"
			+ "<prop id=\"83\" val=\"A\"/><prop id=\"82\" val=\"5\"/><prop id=\"43\" val=\"0,0\"/></control>"
			+ "</form><eventhandlers></eventhandlers></task>";
	private Browser b;
	private ClientManager cm;
	private Task task;
	private Form form;

	/** Starts task 2, whose form is given, on records of one alpha field each. */
	private void start(String form, String... vals) throws Exception {
		// One rec per value, and only the first is marked current. The value is "000" plus the
		// length plus the text, so "x" gives "0001x"; the length must be a single digit for this
		// form to hold.
		StringBuffer recs = new StringBuffer();
		for (int i = 0; i < vals.length; i++)
			recs.append("<rec id=\"" + (i + 1) + "\"" + (i == 0 ? " curr_rec=\"1\"" : "") + " flags=\".\" val=\"000"
					+ vals[i].length() + vals[i] + "\"/>");
		b = BrowserHarness.client(" datemode=\"E\" century=\"1920\" createInModify=\"1\"",
				"<task taskid=\"1\" ctl_idx=\"0,0\" mainprg=\"1\"><task taskid=\"2\" ctl_idx=\"0,0\">"
				+ "<prop id=\"197\" val=\"M\"/><dvheader rmpos=\"1,0\" compute_by=\"C\" has_main_tbl=\"1\">"
				+ "<fldh type=\"A\" size=\"5\" picture=\"5\"/></dvheader><form>" + form + "</form>"
				+ "<eventhandlers></eventhandlers>" + SUBFORM + "</task><eventhandlers></eventhandlers></task>"
				+ "<dataview taskid=\"2\" include_first=\"1\" include_last=\"1\" taskmode=\"M\">" + recs
				+ "</dataview><dataview taskid=\"3\" include_first=\"1\""
				+ " include_last=\"1\" taskmode=\"M\"><rec id=\"1\" curr_rec=\"1\" flags=\".\" val=\"0001s\"/></dataview>");
		cm = (ClientManager) b.client;
		task = cm.getMgDataTab().getMGData(0).getTask("2");
		this.form = task.getForm();
		// Flushing after startProg applies the first parking, on control a, before the test reads
		// it.
		cm.startProg();
		flush();
	}

	private static String ctrl(String type, String name, String props) {
		return "<control type=\"" + type + "\"><prop id=\"46\" val=\"" + name + "\"/>" + props + "</control>";
	}

	private static final String FIELD = "<prop id=\"83\" val=\"A\"/><prop id=\"82\" val=\"5\"/><prop id=\"43\" val=\"0,0\"/>";

	/**
	 * Raises only on task 2; a step inside the subform is raised on its own task, as the test
	 * does.
	 */
	private void raise(int code) {
		cm.getEventsManager().handleInternalEvent(task, code);
		flush();
	}

	private void flush() {
		cm.getGUIManager().execJSqueue();
	}

	@Test
	public void tabbingSkipsWhatCannotBeParkedAndGoesRoundTheFormThroughItsSubform() throws Exception {
		start("<prop id=\"46\" val=\"Customers\"/>" + ctrl("T", "a", FIELD) + ctrl("B", "b", "")
				+ "<control type=\"F\" subform_task=\"3\"><prop id=\"46\" val=\"sub\"/></control>" + ctrl("T", "c", FIELD)
				+ ctrl("T", "d", FIELD + "<prop id=\"62\" val=\"0\"/>"), "x", "y");
		// Indexes follow form order: 0 is a, 1 is button b, 2 is the subform control, 3 is c and 4
		// is d.
		Control a = form.getCtrl(0), sub = form.getCtrl(2), c = form.getCtrl(3);
		Task subTask = sub.getSubformTask();
		assertSame(sub, form.getSubFormControl("3"));
		assertSame(a, task.getLastParkedCtrl());
		// From a, focus skips button b and enters the subform's control, and the client records it
		// as the last focused control too.
		raise(63);
		assertSame(subTask.getForm().getCtrl(0), subTask.getLastParkedCtrl());
		assertSame(subTask.getForm().getCtrl(0), cm.getLastFocusedControl());
		cm.getEventsManager().handleInternalEvent(subTask, 63);
		assertSame(c, cm.getLastFocusedControl());
		assertSame(c, task.getLastParkedCtrl());
		// From c, focus wraps to a, because d, whose prop 62 is 0, is skipped just as button b is.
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
		// Null here although raise(63) wrapped from c to a, so the wrap comes from event handling
		// and not from getNextParkableCtrl.
		assertNull(form.getNextParkableCtrl(c));
		assertSame(s, form.getPrevParkableCtrl(c));
		assertSame(a, form.getPrevParkableCtrl(s));
		assertSame(s, form.getNextParkableCtrl(form.getCtrl(1)));
	}
}
