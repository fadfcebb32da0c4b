package browserClient;

/**
 * One event of the page, handed from the page's thread to an MG_THREAD through the
 * jsEventsQueue. It only holds the values given; ctrl, mgd and activeControl may be null.
 *
 * The parameters of an "external" event come in its value: they are separated by ','
 * and a '\' takes the next char literally (so "\," is a comma inside a parameter and
 * "\\" is a backslash). A lone '\' at the end is dropped. "a,b\,c" gives the two
 * parameters "a" and "b,c"; an empty or null value gives no parameters (values is null).
 * For every other type values is null.
 */
public class JSeventDetails {
	public final String type;
	public final String ctrlName;
	public final Control ctrl;
	public final String value;
	public final String ctrlIdx;
	public final String taskId;
	public final int winNum;
	public final MGData mgd;
	public final String modifierKey;
	public final String keyCode;
	public final boolean parkable;
	public final Control activeControl;
	public final String activeCtrlName;
	public final boolean activeParkable;
	/* the parameters of an "external" event */
	public final String[] values;

	private static final char PARAM_DELIMITER = ',';
	private static final char PARAM_ESCAPE = '\\';

	public JSeventDetails(String type, String ctrlName, Control ctrl, String value,
			String ctrlIdx, String taskId, int winNum, MGData mgd, String modifierKey,
			String keyCode, boolean parkable, Control activeControl, String activeCtrlName,
			boolean activeParkable) {
		this.type = type;
		this.ctrlName = ctrlName;
		this.ctrl = ctrl;
		this.value = value;
		this.ctrlIdx = ctrlIdx;
		this.taskId = taskId;
		this.winNum = winNum;
		this.mgd = mgd;
		this.modifierKey = modifierKey;
		this.keyCode = keyCode;
		this.parkable = parkable;
		this.activeControl = activeControl;
		this.activeCtrlName = activeCtrlName;
		this.activeParkable = activeParkable;
		if (ClientManager.EXTERNAL.equals(type))
			values = splitParams(value);
		else
			values = null;
	}

	/**
	 * Splits the value of an external event into its parameters (see the class comment).
	 */
	private static String[] splitParams(String value) {
		if (value == null || value.length() == 0)
			return null;
		java.util.Vector params = new java.util.Vector();
		StringBuffer curr = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == PARAM_ESCAPE) {
				if (++i < value.length())
					curr.append(value.charAt(i));
			} else if (c == PARAM_DELIMITER) {
				params.addElement(curr.toString());
				curr.setLength(0);
			} else
				curr.append(c);
		}
		params.addElement(curr.toString());
		String[] result = new String[params.size()];
		params.copyInto(result);
		return result;
	}
}
