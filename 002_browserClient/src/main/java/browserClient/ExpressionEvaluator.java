package browserClient;

import java.nio.charset.StandardCharsets;

/**
 * Computes the expressions of a task on the client, and compares mg values.
 *
 * Byte format of a compiled expression:
 * one node, which must end at the last byte. A node is an opcode byte followed by its operands in prefix
 * order, so every opcode has a fixed arity. Integers are big-endian; "ref" is u16 level, u16 index as
 * Task.getField(level, index, true) takes them (0 this task, n the n-th parent, 32768 the main program).
 *   01 u16 n, n bytes UTF-8   alpha literal                              A
 *   02 u8 t, i32 v            whole number v of type t (N, D day number, T seconds), through NUM_4_LONG
 *   03 u8 b                   logical literal, 0 or 1                    B
 *   04 u8 t                   null of type t (A N D T B O V)
 *   05 ref                    value of the field (getValue(true))        the field's type
 *   10 x y  add               N+N N, D+N N+D D, T+N N+T T
 *   11 x y  subtract          N-N N, D-N D, D-D N, T-N T, T-T N
 *   12 x y  concatenate       A&A A
 *   20..25 x y  = <> < <= > >=   B; same types only. =, <> as mgValsEqual; order: A right-trimmed,
 *                             N D T numerically, B false before true; O and V have none
 *   30 x y  and, 31 x y  or, 32 x  not   on B
 *   40  date()                today                                      D  (date_magic)
 *   41  time()                now, seconds since midnight                T  (time_magic)
 *   42  mtime()               milliseconds since midnight                N  (mtime_magic)
 *   43 x  rand(seed)          next of the client's sequence, 1..2^31-2   N; seed 0 continues it
 *   44 ref x  vecget          cell x (from 1) of the vector field        the cells' type
 *   45 ref x y  vecset        stores y in cell x of the vector field     B, true if the cell changed
 *   46 x  lastpark(level)     name of the last parked control of that ancestor task   A
 *   47  currfield()           id of the current field, -1 if none        N
 *   48 x  fieldindex(name)    flat index (from 1, counted from the root task) of the named field, 0 if none   N
 *   49 x  fieldval(index)     value of the field of that flat index      the field's type
 *   4A x  clickprop(x)        property x of the last saved click         N; x 0..3 x-min, x-max, y-min,
 *                             y-max, 4 the hit id, 5 the hit id of the window
 *   4B  lastclicked()         name of this task's last clicked control, null if none   A
 * A null operand makes the result null, of the operator's type. Unreadable bytes, mismatched types or an
 * unknown field (or click property) are logged and give a null of resType.
 * Examples: field 1 + 10 is 10 05 0000 0001 02 4E 0000000A;
 *           field 0 = 'Alice' is 20 05 0000 0000 01 0005 416C696365.
 */
public class ExpressionEvaluator {
	private static final int LIT_A = 0x01, LIT_NUM = 0x02, LIT_B = 0x03, LIT_NULL = 0x04, FLD = 0x05;
	private static final int ADD = 0x10, SUB = 0x11, CONCAT = 0x12;
	private static final int EQ = 0x20, NE = 0x21, LT = 0x22, LE = 0x23, GT = 0x24, GE = 0x25;
	private static final int AND = 0x30, OR = 0x31, NOT = 0x32;
	private static final int DATE = 0x40, TIME = 0x41, MTIME = 0x42, RAND = 0x43, VECGET = 0x44, VECSET = 0x45;
	private static final int LASTPARK = 0x46, CURRFIELD = 0x47, FIELDINDEX = 0x48, FIELDVAL = 0x49;
	private static final int CLICKPROP = 0x4A, LASTCLICKED = 0x4B;

	// Park-Miller sequence: seed = seed * RAND_MUL mod RAND_MOD
	private static final int RAND_MOD = 2147483647, RAND_MUL = 16807;

	private final byte[] bytes;
	private int pos = 0;
	private final char resType;
	private final Task task;
	private final ClientManager clientManager;

	private ExpressionEvaluator(byte[] bytes, char resType, Task task) {
		this.bytes = bytes;
		this.resType = resType;
		this.task = task;
		clientManager = task.getClientManager();
	}

	/**
	 * Returns the value in its own type; resType types only a null that has no type of its own.
	 */
	protected static ExpVal eval(byte[] expBytes, char resType, Task task) {
		ExpressionEvaluator evaluator = new ExpressionEvaluator(expBytes, resType, task);
		try {
			if (expBytes == null || expBytes.length == 0)
				throw evaluator.fail("no expression");
			ExpVal val = evaluator.node();
			if (evaluator.pos != expBytes.length)
				throw evaluator.fail("bytes after the expression");
			return val;
		} catch (RuntimeException e) {
			task.getClientManager().writeErrorToLog("in ExpressionEvaluator.eval(): " + e.getMessage());
			return new ExpVal(valueType(resType), null);
		}
	}

	private ExpVal node() {
		int op = u8();
		ExpVal x, y;
		Field fld;
		char type;
		switch (op) {
			case LIT_A:
				int len = u16();
				need(len);
				pos += len;
				return new ExpVal('A', new String(bytes, pos - len, len, StandardCharsets.UTF_8));
			case LIT_NUM:
				type = (char)u8();
				if (type != 'N' && type != 'D' && type != 'T')
					throw fail("no numeric type " + type);
				return whole(type, i32());
			case LIT_B:
				return new ExpVal('B', u8() != 0 ? "1" : "0");
			case LIT_NULL:
				type = valueType((char)u8());
				if ("ANDTBOV".indexOf(type) < 0)
					throw fail("no type " + type);
				return new ExpVal(type, null);
			case FLD:
				fld = fieldRef();
				return new ExpVal(valueType(fld.getType()), fld.getValue(true));
			case ADD:
			case SUB:
				x = node();
				y = node();
				type = arithType(op, x.Attr_, y.Attr_);
				if (x.isNull_ || y.isNull_)
					return new ExpVal(type, null);
				NUM_TYPE res = (op == ADD) ? NUM_TYPE.add(num(x), num(y)) : NUM_TYPE.sub(num(x), num(y));
				return new ExpVal(type, res.toXMLrecord());
			case CONCAT:
				x = typed(node(), 'A');
				y = typed(node(), 'A');
				if (x.isNull_ || y.isNull_)
					return new ExpVal('A', null);
				return new ExpVal('A', x.toMgVal() + y.toMgVal());
			case EQ: case NE: case LT: case LE: case GT: case GE:
				x = node();
				y = node();
				if (!isTheSameType(x.Attr_, y.Attr_) || (op >= LT && (x.Attr_ == 'O' || x.Attr_ == 'V')))
					throw fail("cannot compare " + x.Attr_ + " with " + y.Attr_);
				if (x.isNull_ || y.isNull_)
					return new ExpVal('B', null);
				if (op == EQ || op == NE)
					return bool((op == EQ) == mgValsEqual(x.toMgVal(), false, x.Attr_, y.toMgVal(), false, y.Attr_, clientManager));
				int cmp = compare(x, y);
				return bool(op == LT ? cmp < 0 : op == LE ? cmp <= 0 : op == GT ? cmp > 0 : cmp >= 0);
			case AND:
			case OR:
				x = typed(node(), 'B');
				y = typed(node(), 'B');
				if (x.isNull_ || y.isNull_)
					return new ExpVal('B', null);
				boolean bx = DisplayConvertor.toBoolean(x.toMgVal()), by = DisplayConvertor.toBoolean(y.toMgVal());
				return bool(op == AND ? bx && by : bx || by);
			case NOT:
				x = typed(node(), 'B');
				if (x.isNull_)
					return x;
				return bool(!DisplayConvertor.toBoolean(x.toMgVal()));
			case DATE:
				return whole('D', clientManager.getDisplayConvertor().date_magic());
			case TIME:
				return whole('T', clientManager.getDisplayConvertor().time_magic());
			case MTIME:
				return whole('N', clientManager.getDisplayConvertor().mtime_magic());
			case RAND:
				x = typed(node(), 'N');
				if (x.isNull_)
					return x;
				return whole('N', rand(num(x).NUM_2_ULONG()));
			case VECGET:
				fld = vectorRef();
				x = typed(node(), 'N');
				type = valueType(fld.getCellsType());
				if (x.isNull_)
					return new ExpVal(type, null);
				return new ExpVal(type, fld.getVecCellValue(num(x).NUM_2_ULONG()));
			case VECSET:
				fld = vectorRef();
				x = typed(node(), 'N');
				y = node();
				if (!isTheSameType(fld.getCellsType(), y.Attr_))
					throw fail("cells of " + fld.getCellsType() + " cannot take " + y.Attr_);
				if (x.isNull_ || y.isNull_)
					return new ExpVal('B', null);
				return bool(fld.setCellVecValue(num(x).NUM_2_ULONG(), y.toMgVal(), false));
			case LASTPARK:
				x = typed(node(), 'N');
				if (x.isNull_)
					return new ExpVal('A', null);
				return new ExpVal('A', task.getLastParkedCtrlName(num(x).NUM_2_ULONG()));
			case CURRFIELD:
				return whole('N', task.getCurrFieldIdx());
			case FIELDINDEX:
				x = typed(node(), 'A');
				if (x.isNull_)
					return new ExpVal('N', null);
				return whole('N', task.getIndexOfFieldByName(XMLparser.rtrim(x.toMgVal())));
			case FIELDVAL:
				x = typed(node(), 'N');
				if (x.isNull_)
					return new ExpVal(valueType(resType), null);
				int idx = num(x).NUM_2_ULONG();
				fld = (idx > 0) ? task.ctl_itm_2_parent_vee(idx - 1) : null;
				if (fld == null)
					throw fail("no field of flat index " + idx);
				return new ExpVal(valueType(fld.getType()), fld.getValue(true));
			case CLICKPROP:
				x = typed(node(), 'N');
				if (x.isNull_)
					return x;
				idx = num(x).NUM_2_ULONG();
				if (idx < 0 || idx > 5)
					throw fail("no click property " + idx);
				return whole('N', clientManager.getClickProp(idx));
			case LASTCLICKED:
				Control ctrl = task.getLastClickedControl();
				return new ExpVal('A', ctrl != null ? ctrl.getControlName() : null);
			default:
				throw fail("unknown opcode " + op + " at " + (pos - 1));
		}
	}

	private char arithType(int op, char a, char b) {
		if (a == 'N' && b == 'N')
			return 'N';
		if ((a == 'D' || a == 'T') && b == 'N')
			return a;
		if (op == ADD && a == 'N' && (b == 'D' || b == 'T'))
			return b;
		if (op == SUB && (a == 'D' || a == 'T') && a == b)
			return 'N';
		throw fail("cannot compute " + a + (op == ADD ? " + " : " - ") + b);
	}

	private int compare(ExpVal x, ExpVal y) {
		switch (x.Attr_) {
			case 'A':
				return XMLparser.rtrim(x.toMgVal()).compareTo(XMLparser.rtrim(y.toMgVal()));
			case 'B':
				return (DisplayConvertor.toBoolean(x.toMgVal()) ? 1 : 0) - (DisplayConvertor.toBoolean(y.toMgVal()) ? 1 : 0);
			default:
				return NUM_TYPE.num_cmp(num(x), num(y));
		}
	}

	private int rand(int seed) {
		if (!clientManager.getRand_initialized()) {
			NUM_TYPE mod = new NUM_TYPE(clientManager), mul = new NUM_TYPE(clientManager), start = new NUM_TYPE(clientManager);
			mod.NUM_4_LONG(RAND_MOD);
			mul.NUM_4_LONG(RAND_MUL);
			start.NUM_4_LONG(clientManager.getDisplayConvertor().mtime_magic());
			clientManager.setRand_mod(mod);
			clientManager.setRand_mul(mul);
			clientManager.setRand_seed(start);
			clientManager.setRand_initialized();
		}
		int mod = clientManager.getRand_mod().NUM_2_ULONG();
		long next = (seed != 0 ? seed : clientManager.getRand_seed().NUM_2_ULONG()) % mod;
		if (next == 0)
			next = 1;
		next = next * clientManager.getRand_mul().NUM_2_ULONG() % mod;
		NUM_TYPE state = new NUM_TYPE(clientManager);
		state.NUM_4_LONG((int)next);
		clientManager.setRand_seed(state);
		return (int)next;
	}

	private Field fieldRef() {
		int level = u16(), idx = u16();
		Field fld = task.getField(level, idx, true);
		if (fld == null)
			throw fail("no field " + level + "," + idx);
		return fld;
	}

	private Field vectorRef() {
		Field fld = fieldRef();
		if (fld.getType() != 'V')
			throw fail(fld.getName() + " is not a vector");
		return fld;
	}

	private ExpVal typed(ExpVal val, char type) {
		if (!isTheSameType(val.Attr_, type))
			throw fail(type + " expected, not " + val.Attr_);
		return val;
	}

	private ExpVal whole(char type, int val) {
		NUM_TYPE num = new NUM_TYPE(clientManager);
		num.NUM_4_LONG(val);
		return new ExpVal(type, num.toXMLrecord());
	}

	private NUM_TYPE num(ExpVal val) {
		return new NUM_TYPE(val.toMgVal(), clientManager);
	}

	private static ExpVal bool(boolean val) {
		return new ExpVal('B', val ? "1" : "0");
	}

	// the letter a value of this type carries: L is B, M is A
	private static char valueType(char type) {
		return type == 'L' ? 'B' : type == 'M' ? 'A' : type;
	}

	private void need(int count) {
		if (pos + count > bytes.length)
			throw fail("expression ends too early");
	}

	private int u8() {
		need(1);
		return bytes[pos++] & 0xFF;
	}

	private int u16() {
		return u8() << 8 | u8();
	}

	private int i32() {
		return u16() << 16 | u16();
	}

	private RuntimeException fail(String msg) {
		return new IllegalArgumentException(msg);
	}

	/**
	 * A and M, and B and L, are the same type.
	 */
	protected static boolean isTheSameType(char a, char b) {
		return valueType(a) == valueType(b);
	}

	/**
	 * Sets count characters from offset to c; characters past the end are appended.
	 */
	protected static String memset(String buf, int offset, char c, int count) {
		if (count <= 0)
			return buf;
		StringBuffer sb = new StringBuffer(buf);
		if (sb.length() < offset + count)
			sb.setLength(offset + count);
		for (int i = offset; i < offset + count; i++)
			sb.setCharAt(i, c);
		return sb.toString();
	}

	/**
	 * Numbers, dates and times are compared by value (malformed ones throw from NUM_TYPE), alpha
	 * values without trailing blanks, logicals as true or false, blobs and vectors exactly.
	 */
	protected static boolean mgValsEqual(String v1, boolean null1, char type1, String v2, boolean null2, char type2, ClientManager cm) {
		null1 = null1 || v1 == null;
		null2 = null2 || v2 == null;
		if (null1 || null2)
			return null1 && null2;
		if (!isTheSameType(type1, type2))
			return false;
		switch (valueType(type1)) {
			case 'A':
				return XMLparser.rtrim(v1).equals(XMLparser.rtrim(v2));
			case 'N':
			case 'D':
			case 'T':
				return NUM_TYPE.num_cmp(new NUM_TYPE(v1, cm), new NUM_TYPE(v2, cm)) == 0;
			case 'B':
				return DisplayConvertor.toBoolean(v1) == DisplayConvertor.toBoolean(v2);
			default:
				return v1.equals(v2);
		}
	}

	/**
	 * A computed value: its mg value and type letter (B for logical).
	 */
	protected static class ExpVal {
		protected boolean isNull_;
		protected char Attr_;
		protected boolean includeBlobPrefix;
		private final String mgVal;

		protected ExpVal(char attr, String mgVal) {
			Attr_ = attr;
			this.mgVal = mgVal;
			isNull_ = mgVal == null;
			includeBlobPrefix = !isNull_ && (attr == 'O' || attr == 'V');
		}

		protected String toMgVal() {
			return mgVal;
		}
	}
}
