package browserClient;

/**
 * An attribute that is either a fixed yes/no ("Y" or "N") or the id of an expression of the task.
 */
public class YesNoExp {
	private boolean val;
	private Expression exp = null;

	protected YesNoExp(boolean defaultVal) {
		val = defaultVal;
	}

	/**
	 * Digits are an expression id, never a boolean. An unknown id keeps the fixed value.
	 */
	protected void setVal(Task task, String attrVal) {
		if (attrVal.equals("Y"))
			val = true;
		else if (attrVal.equals("N"))
			val = false;
		else {
			int id = XMLparser.getInt(attrVal);
			exp = task.getExpById(id);
			if (exp == null)
				task.getClientManager().writeErrorToLog("in YesNoExp.setVal(): no expression " + id);
		}
	}

	/**
	 * An expression that computes null is false.
	 */
	protected boolean getVal() {
		if (exp == null)
			return val;
		String res = exp.evaluate('L', 0);
		return res != null && DisplayConvertor.toBoolean(res);
	}

	protected boolean isClientExp() {
		return exp != null && exp.computedByClientOnly();
	}

	protected boolean isServerExp() {
		return exp != null && exp.computedByServerOnly();
	}
}
