/*
 * Builds task 2 from generated XML through BrowserHarness.client, with client-computed expressions
 * in its exptable written as hex bytes, and checks what they compute over the current record.
 * Conditions go through YesNoExp and values through Expression.evaluate with a result type. Null
 * operands and malformed bytes must come back as a typed null. Each test calls load first, which
 * replaces cm and task, so no state carries over between tests.
 */
package browserClient;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Expressions read from a task's exptable through MGData.fillData (debug 2: hex bytes) and computed
 * over the fields of its current record.
 */
public class ExpressionEvaluatorTest {
	/**
	 * The client built by the last load; num needs it for NUM_TYPE and the tests read its display
	 * convertor and random seed.
	 */
	private ClientManager cm;
	/**
	 * Task 2, the inner task that owns the exptable, the fields and the dataview.
	 */
	private Task task;

	/**
	 * The stored number that the record value gives amount; load's doc names it 0.
	 */
	private static final String ZERO = "FF00000000000000000000000000000000000000";

	/** Task 2 with fields name A, amount N (0), since D (null), vip B (1), vec V of A cells (null); exps are "id=hex;..." */
	private void load(String exps) throws Exception {
		// Each "id=hex" entry becomes one exp element. Spaces are dropped so the tests can write
		// byte groups apart. An entry with no '=' makes indexOf give -1, and substring then
		// throws.
		StringBuffer table = new StringBuffer("<exptable>\n");
		for (String e : exps.split(";"))
			table.append(" <exp id=\"").append(e.substring(0, e.indexOf('='))).append("\" val=\"")
				.append(e.substring(e.indexOf('=') + 1).replace(" ", "")).append("\" compute_by=\"C\"/>\n");
		table.append("</exptable>\n");
		// The record value writes name as a four-digit length and then the text ("0005Alice"),
		// then ZERO for amount, then "1" for vip; the doc above gives since and vec as null.
		cm = (ClientManager) BrowserHarness.client("", "<task taskid=\"1\" ctl_idx=\"0,0\" mainprg=\"1\">\n <task taskid=\"2\" ctl_idx=\"0,0\" nullArithmetic=\"N\">\n" + table
			+ "  <dvheader rmpos=\"5,0\" compute_by=\"C\" has_main_tbl=\"1\">\n"
			+ "   <fldh type=\"A\" size=\"8\" picture=\"8\" var_name=\"name\"/>\n"
			+ "   <fldh type=\"N\" picture=\"6.2\" var_name=\"amount\"/>\n"
			+ "   <fldh type=\"D\" picture=\"DD/MM/YYYY\" nullallowed=\"1\" var_name=\"since\"/>\n"
			+ "   <fldh type=\"B\" picture=\"5\" var_name=\"vip\"/>\n"
			+ "   <fldh type=\"V\" vec_cells_attr=\"A\" vecCellsSize=\"3\" size=\"3\" nullallowed=\"1\" var_name=\"vec\"/>\n"
			+ "  </dvheader>\n  <eventhandlers></eventhandlers>\n </task>\n <eventhandlers></eventhandlers>\n</task>\n"
			+ "<dataview taskid=\"2\" include_first=\"1\" include_last=\"1\" taskmode=\"M\">\n"
			+ " <rec id=\"1\" curr_rec=\"1\" flags=\"..W.W\" val=\"0005Alice" + ZERO + "1\"/>\n</dataview>").client;
		// Looked up by id, so it finds task 2 even though it is nested in main program 1.
		task = cm.getMgDataTab().getTaskByID("2");
	}

	private String eval(int id, char resType) {
		return task.getExpById(id).evaluate(resType, 0);
	}

	/**
	 * The expected number in the same record form that evaluate returns for 'N', so the strings
	 * can be compared exactly.
	 */
	private String num(int n) {
		NUM_TYPE v = new NUM_TYPE(cm);
		v.NUM_4_LONG(n);
		return v.toXMLrecord();
	}

	/**
	 * The default is false, so an id with no expression reads as false, as the last check of the
	 * first test needs.
	 */
	private boolean yesNo(String attr) {
		YesNoExp c = new YesNoExp(false);
		c.setVal(task, attr);
		return c.getVal();
	}

	@Test
	public void conditionsAndValuesOverTheTasksFields() throws Exception {
		load("1=20 05 0000 0000 01 0005 416C696365;"            // name = 'Alice'
			+ "2=10 05 0000 0001 02 4E 0000000A;"                // amount + 10
			+ "3=30 05 0000 0003 32 22 05 0000 0001 02 4E FFFFFFFF;" // vip and not (amount < -1)
			+ "4=12 05 0000 0000 01 0001 21;"                     // name & '!'
			+ "5=11 02 44 000A9716 02 44 000A9710");              // date 694038 - date 694032
		assertTrue(yesNo("1"));
		assertTrue(yesNo("3"));
		assertEquals(num(10), eval(2, 'N'));
		assertEquals("Alice   !", eval(4, 'A'));
		assertEquals(num(6), eval(5, 'N'));
		assertEquals(num(6), task.getExpById(5).evaluate(0).mgVal);
		assertEquals('N', task.getExpById(5).evaluate(0).type);
		assertTrue(yesNo("Y"));
		assertFalse(yesNo("99"));   // unknown id keeps the fixed value
	}

	@Test
	public void nullOperandsAndBadBytesGiveATypedNull() throws Exception {
		load("1=10 05 0000 0002 02 4E 00000001;"   // since + 1, since is null
			+ "2=20 05 0000 0002 05 0000 0002;"     // since = since
			+ "3=10 01 0001 41 02 4E 00000001;"     // 'A' + 1
			+ "4=10 05 0000 0001;"                  // truncated
			+ "5=03 01 03;"                          // trailing byte
			+ "6=05 0000 0009");                    // no such field
		Expression.ReturnValue r = task.getExpById(1).evaluate(0);
		assertNull(r.mgVal);
		assertEquals('D', r.type);
		assertFalse(yesNo("2"));
		// Ids 3 to 6 fail in four different ways: a wrong operand type, missing bytes, a byte left
		// over and a field that does not exist. Each must give null, not throw.
		for (int id = 3; id <= 6; id++)
			assertNull(eval(id, 'N'));
		assertEquals('B', ExpressionEvaluator.eval(new byte[] { 0x10 }, 'L', task).Attr_);
	}

	@Test
	public void eachFunctionThroughItsHelper() throws Exception {
		load("1=40;2=41;3=42;4=43 02 4E 00000001;5=43 02 4E 00000000;"
			+ "6=45 0000 0004 02 4E 00000002 01 0002 6869;7=44 0000 0004 02 4E 00000002;"
			+ "8=46 02 4E 00000000;9=47;10=48 01 0003 766970;11=49 48 01 0004 6E616D65");
		DisplayConvertor dc = cm.getDisplayConvertor();
		assertEquals(num(dc.date_magic()), eval(1, 'D'));
		// The clock moves between the evaluation and the check, so time is allowed a one-second
		// gap and milliseconds a gap under 1000.
		int secs = new NUM_TYPE(eval(2, 'T'), cm).NUM_2_ULONG();
		assertTrue(Math.abs(secs - dc.time_magic()) <= 1);
		int ms = new NUM_TYPE(eval(3, 'N'), cm).NUM_2_ULONG();
		assertTrue(Math.abs(ms - dc.mtime_magic()) < 1000);
		assertEquals(num(16807), eval(4, 'N'));       // seed 1
		assertEquals(num(282475249), eval(5, 'N'));   // continues the sequence
		assertEquals(282475249, cm.getRand_seed().NUM_2_ULONG());
		assertEquals("1", eval(6, 'B'));               // vec[2] = 'hi'
		assertEquals("hi ", eval(7, 'A'));
		assertEquals("", eval(8, 'A'));                // nothing parked yet
		assertEquals(num(-1), eval(9, 'N'));
		assertEquals(num(4), eval(10, 'N'));           // fieldindex('vip'), from 1
		assertEquals("Alice   ", eval(11, 'A'));       // fieldval(fieldindex('name'))
	}
}
