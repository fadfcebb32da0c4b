package browserClient;

import java.util.Vector;

/**
 * Holds the state of one validation: a control's typed value checked against the control's
 * picture and range. FieldValidator does the checking, reading and writing through this object;
 * the range is parsed once, when the details are built; the picture attributes are the picture's.
 */
public class ValidationDetails implements PICInterface
{
	private String oldValue;
	private String value;
	private String range;
	private PIC pic;
	private Control control;
	private boolean isNull = false;
	private boolean validationFailed = false;
	// A range item with '-' gives a lo,hi pair here; the others go to discreteRangeValues.
	// Each is null when the range has no item of its kind.
	private Vector continuousRangeValues = null;
	private Vector discreteRangeValues = null;
	private String pictureReal = null;
	private String pictureEnable = null;
	/* manager references */
	private final ClientManager clientManager;

	/**
	 * The picture must not be null: its type is read here, and EventsManager.validCtrlValue
	 * expects a control without a picture to fail at this point.
	 */
	protected ValidationDetails(String oldValue, String value, String range, PIC pic, Control ctrl, ClientManager cm)
	{
		clientManager = cm;
		this.oldValue = oldValue;
		this.value = value;
		this.range = range;
		this.pic = pic;
		control = ctrl;

		if (pic.getAttr() == 'N')
			buildNumericPicture();

		parseRange();
	}

	/**
	 * A private copy: value, old value and the flags are its own. The picture, the control and the
	 * range vectors are shared, since FieldValidator only reads them.
	 */
	protected ValidationDetails(ValidationDetails src, ClientManager cm)
	{
		clientManager = cm;
		oldValue = src.oldValue;
		value = src.value;
		range = src.range;
		pic = src.pic;
		control = src.control;
		continuousRangeValues = src.continuousRangeValues;
		discreteRangeValues = src.discreteRangeValues;
		pictureReal = src.pictureReal;
		pictureEnable = src.pictureEnable;
	}

	/**
	 * Range only, for DisplayConvertor: there is no picture and no control, so only the range
	 * vectors may be read, and evaluate() cannot be used.
	 */
	protected ValidationDetails(String range, ClientManager cm)
	{
		clientManager = cm;
		this.range = range;
		parseRange();
	}

	/**
	 * Validates the value. FieldValidator keeps per-call state in its fields, so each evaluation
	 * gets its own.
	 */
	protected void evaluate()
	{
		new FieldValidator(clientManager).checkVal(this);
	}

	/**
	 * Splits the range into items at ','; a '-' inside an item makes it a lo-hi pair. '\' escapes
	 * ',', '-' and '\', and blanks after a delimiter are skipped. The escapes are hidden by
	 * makePrintableTokens while splitting and restored in the values.
	 */
	private void parseRange()
	{
		if (range == null || range.length() == 0)
			return;

		GUIManager guiManager = clientManager.getGUIManager();
		String rng = guiManager.makePrintableTokens(range, '\002');
		int startIdx = 0;

		while (startIdx <= rng.length()) {
			int endIdx = rng.indexOf(',', startIdx);
			if (endIdx == -1)
				endIdx = rng.length();
			String item = rng.substring(startIdx, endIdx);
			int dashIdx = item.indexOf('-');

			if (dashIdx == -1) {
				if (discreteRangeValues == null)
					discreteRangeValues = new Vector();
				discreteRangeValues.addElement(item);
			} else {
				if (continuousRangeValues == null)
					continuousRangeValues = new Vector();
				continuousRangeValues.addElement(item.substring(0, dashIdx));
				continuousRangeValues.addElement(skipBlanks(item.substring(dashIdx + 1)));
			}

			// blanks after the ',' are skipped
			startIdx = endIdx + 1;
			while (startIdx < rng.length() && rng.charAt(startIdx) == ' ')
				startIdx++;
		}

		guiManager.makePrintableTokens(continuousRangeValues, '\003');
		guiManager.makePrintableTokens(discreteRangeValues, '\003');
	}

	private static String skipBlanks(String s)
	{
		int i = 0;
		while (i < s.length() && s.charAt(i) == ' ')
			i++;
		return s.substring(i);
	}

	/**
	 * Builds pictureReal and pictureEnable from the numeric mask, one char for each of its first
	 * getMaskSize() positions:
	 * - a literal of the mask is copied to pictureReal, with '1' in pictureEnable;
	 * - the decimal point is '.' in pictureReal, with '1' (FieldValidator localises it);
	 * - every other code 4 slot (digit, comma, sign prefix or suffix) is a digit slot: '#' in
	 *   pictureReal, '0' in pictureEnable.
	 * The mask does not tell the point apart from the digits. Counted from the right, it is the
	 * code 4 slot that follows the sign suffix slots and the getDec() decimal digits.
	 * Example: "N5C.2" gives "#######.##" / "0000000100".
	 */
	private void buildNumericPicture()
	{
		String mask = pic.getMask().substring(0, pic.getMaskSize());
		StringBuffer real = new StringBuffer(mask.length());
		StringBuffer enable = new StringBuffer(mask.length());

		for (int i = 0; i < mask.length(); i++) {
			char c = mask.charAt(i);
			if (c == PIC_N) {
				real.append('#');
				enable.append('0');
			} else {
				real.append(c);
				enable.append('1');
			}
		}

		if (pic.withDecimal()) {
			int suffLen = pic.getPosSuff_().length();
			if (pic.isNegative() && pic.getNegSuff_().length() > suffLen)
				suffLen = pic.getNegSuff_().length();
			int slotsAfter = suffLen + pic.getDec();

			for (int i = mask.length() - 1; i >= 0; i--) {
				if (mask.charAt(i) != PIC_N)
					continue;
				if (slotsAfter == 0) {
					real.setCharAt(i, '.');
					enable.setCharAt(i, '1');
					break;
				}
				slotsAfter--;
			}
		}

		pictureReal = real.toString();
		pictureEnable = enable.toString();
	}

	protected String getDispValue() {return value;}

	protected void setValue(String value) {this.value = value;}

	protected String getOldValue() {return oldValue;}

	protected void setOldValue(String oldValue) {this.oldValue = oldValue;}

	protected boolean getIsNull() {return isNull;}

	protected void setNull(boolean isNull) {this.isNull = isNull;}

	protected boolean validationFailed() {return validationFailed;}

	protected void setValidationFailed(boolean failed) {validationFailed = failed;}

	protected Control getControl() {return control;}

	protected PIC getPIC() {return pic;}

	protected String getRange() {return range;}

	protected char getType() {return pic.getAttr();}

	protected Vector getContinuousRangeValues() {return continuousRangeValues;}

	protected Vector getDiscreteRangeValues() {return discreteRangeValues;}

	protected boolean getIsPadFill() {return pic.padFill();}

	protected char getPadFillChar() {return pic.getPad();}

	protected boolean getIsZeroFill() {return pic.zeroFill();}

	protected char getZeroFillChar() {return pic.getZeroPad();}

	protected boolean getIsNegative() {return pic.isNegative();}

	protected String getNegativeSignPref() {return pic.getNegPref_();}

	protected String getPictureReal() {return pictureReal;}

	protected String getPictureEnable() {return pictureEnable;}
}
