package browserClient;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * NUM_TYPE holds a numeric value of the client: a number, a date (a day number, 1 is 01/01/0001)
 * or a time (seconds since midnight). The value is kept exact as a BigDecimal.
 *
 * Stored form (the hex text of records, field defaults, null values and the server's XML). This
 * layout is the project's own; the server and every client part read and write it:
 * - 20 bytes, two upper-case hex digits per byte, 40 characters in all.
 * - Byte 0 is the sign: FF for zero or a positive value, 00 for a negative value.
 * - Byte 1 is 0x80 + e, where the value is 0.d1d2...d36 x 10^e.
 * - Bytes 2-19 hold 36 decimal digits d1..d36, two to a byte (packed BCD), most significant
 *   first, with d1 != 0. Digits past the 36th are rounded half away from zero.
 * - Zero has one form: FF followed by 19 zero bytes.
 * Examples: 12.5 is FF82125 followed by 33 '0', -3 is 008130 followed by 34 '0', 0.05 is
 * FF7F5 followed by 35 '0', and the day number 693961 is FF86693961 followed by 30 '0'.
 * Reading accepts lower case, trailing blanks and any even length of at least 2: missing bytes
 * read as 00, so a value cut to 2 x significant_num_size hex digits keeps its value, only
 * losing digits past the kept ones (16 digits when the size is 10). A non-hex digit, a sign byte
 * other than FF or 00, or a digit nibble above 9 throws NumberFormatException; empty text or an
 * odd length throws StringIndexOutOfBoundsException.
 */
public class NUM_TYPE
{
	private static final int DIGITS = 36;
	private static final int EXP_BIAS = 0x80;
	private static final String ZERO_RECORD = "FF00000000000000000000000000000000000000";

	private BigDecimal value = BigDecimal.ZERO;
	private final ClientManager clientManager;

	protected NUM_TYPE(ClientManager clnMgr)
	{
		clientManager = clnMgr;
	}

	/**
	 * Reads the stored form described above.
	 */
	protected NUM_TYPE(String mgValue, ClientManager clnMgr)
	{
		this(clnMgr);
		value = decode(mgValue);
	}

	/**
	 * Reads a display text under a numeric picture. The value is negative only for a negative
	 * picture whose text starts with '-' or the negative prefix, or ends with the negative suffix.
	 * The first environment decimal character starts the fraction, which is cut (not rounded) to
	 * the picture's decimals. Every other non-digit is skipped, and a literal of the mask standing
	 * at its own position is skipped even when it is a digit. Text with no digits reads as 0.
	 * The whole part is not checked against the picture; FieldValidator does that.
	 */
	protected NUM_TYPE(String display, PIC pic, ClientManager clnMgr, int level)
	{
		this(clnMgr);
		String mask = pic.getMask();
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < display.length(); i++)
		{
			char c = display.charAt(i);
			if (i < pic.getMaskSize() && i < mask.length() &&
				mask.charAt(i) != PICInterface.PIC_N && mask.charAt(i) == c)
				continue;
			sb.append(c);
		}

		// Leading blanks and pad characters stand before a floating sign.
		int start = 0;
		while (start < sb.length() &&
			   (sb.charAt(start) <= ' ' || (pic.padFill() && sb.charAt(start) == pic.getPad())))
			start++;
		String text = sb.toString().substring(start).trim();

		String negPref = pic.getNegPref_();
		String negSuff = pic.getNegSuff_();
		boolean negative = false;
		if (pic.isNegative())
		{
			negative = text.startsWith("-") ||
					   (negPref.length() > 0 && text.startsWith(negPref)) ||
					   (negSuff.length() > 0 && text.endsWith(negSuff));
		}

		// The sign texts may hold the decimal character, so they go before the digits are read.
		String pref = negative ? negPref : pic.getPosPref_();
		String suff = negative ? negSuff : pic.getPosSuff_();
		if (pref.length() > 0 && text.startsWith(pref))
			text = text.substring(pref.length());
		else if (negative && text.startsWith("-"))
			text = text.substring(1);
		if (suff.length() > 0 && text.endsWith(suff))
			text = text.substring(0, text.length() - suff.length());

		char decimal = clientManager.getEnvironment().getDecimal();
		UtilStrByteMode utilStrByteMode = clientManager.getUtilStrByteMode();
		StringBuffer whole = new StringBuffer();
		StringBuffer fract = new StringBuffer();
		boolean inFract = false;

		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (!inFract && c == decimal)
				inFract = true;
			else if (utilStrByteMode.isDigit(c))
				(inFract ? fract : whole).append(c);
		}

		if (!pic.withDecimal())
			fract.setLength(0);
		else if (fract.length() > pic.getDec())
			fract.setLength(pic.getDec());

		if (whole.length() + fract.length() > 0)
		{
			value = new BigDecimal(new BigInteger(whole.toString() + fract.toString()), fract.length());
			if (negative)
				value = value.negate();
		}
	}

	/**
	 * Sets the value to a whole number: a day number or seconds.
	 */
	protected void NUM_4_LONG(int num)
	{
		value = BigDecimal.valueOf(num);
	}

	/**
	 * Returns the whole part as a day number or seconds: 0 for a negative value, and
	 * Integer.MAX_VALUE for a value beyond it.
	 */
	protected int NUM_2_ULONG()
	{
		if (value.signum() <= 0)
			return 0;

		BigInteger whole = value.toBigInteger();
		if (whole.bitLength() > 31)
			return Integer.MAX_VALUE;

		return whole.intValue();
	}

	/**
	 * Reads a whole number like C's atol, whatever this instance holds: leading blanks, an
	 * optional sign, then digits up to the first non-digit. No digits gives 0.
	 * For example " 7" and "7 " give 7, and "  " gives 0.
	 */
	protected int a_2_long(String str)
	{
		UtilStrByteMode utilStrByteMode = clientManager.getUtilStrByteMode();
		int i = 0;
		int len = str.length();
		int result = 0;
		boolean negative = false;

		while (i < len && str.charAt(i) == ' ')
			i++;

		if (i < len && (str.charAt(i) == '-' || str.charAt(i) == '+'))
			negative = (str.charAt(i++) == '-');

		while (i < len && utilStrByteMode.isDigit(str.charAt(i)))
			result = result * 10 + (str.charAt(i++) - '0');

		return negative ? -result : result;
	}

	/**
	 * Returns the stored form: always 40 characters, the same text for the same number.
	 */
	protected String toXMLrecord()
	{
		return encode(value);
	}

	/**
	 * Formats the value under a numeric picture, in exactly getMaskSize() characters. Zero under a
	 * zero-fill picture is all zero-fill characters. Otherwise the value is rounded half away from
	 * zero to the picture's decimals, and more whole digits than the picture holds give all '*'.
	 * The text (sign prefix, whole digits with the environment's thousands character, the
	 * environment's decimal character and fraction, sign suffix) goes into the digit slots of the
	 * mask, right-aligned (left with 'L') with the sign next to the digits. The free slots get the
	 * pad character, or blanks; literals stay in place. A negative value under a picture without
	 * 'N' shows its absolute value.
	 */
	protected String toDisplayValue(PIC pic)
	{
		Environment environment = clientManager.getEnvironment();
		int size = pic.getMaskSize();
		String mask = pic.getMask();
		char[] out = new char[size];
		BigDecimal num = value.setScale(pic.getDec(), RoundingMode.HALF_UP);

		if (num.signum() == 0 && pic.zeroFill())
		{
			for (int i = 0; i < size; i++)
				out[i] = pic.getZeroPad();
			return new String(out);
		}

		String plain = num.abs().toPlainString();
		int point = plain.indexOf('.');
		String digits = (point < 0) ? plain : plain.substring(0, point);
		if (digits.equals("0") && pic.getWholes() == 0)
			digits = "";

		boolean negative = (num.signum() < 0 && pic.isNegative());
		String pref = negative ? pic.getNegPref_() : pic.getPosPref_();
		String suff = negative ? pic.getNegSuff_() : pic.getPosSuff_();
		// The widest sign text is reserved, so digits line up whatever the sign.
		int prefWidth = pic.getPosPref_().length();
		int suffWidth = pic.getPosSuff_().length();
		if (pic.isNegative())
		{
			prefWidth = Math.max(prefWidth, pic.getNegPref_().length());
			suffWidth = Math.max(suffWidth, pic.getNegSuff_().length());
		}

		StringBuffer text = new StringBuffer();
		if (pic.isLeft())
			for (int i = pref.length(); i < prefWidth; i++)
				text.append(' ');
		text.append(pref);
		for (int i = 0; i < digits.length(); i++)
		{
			if (pic.withComa() && i > 0 && (digits.length() - i) % 3 == 0)
				text.append(environment.getThousands());
			text.append(digits.charAt(i));
		}
		if (pic.withDecimal())
		{
			text.append(environment.getDecimal());
			if (point >= 0)
				text.append(plain.substring(point + 1));
		}
		text.append(suff);
		if (!pic.isLeft())
			for (int i = suff.length(); i < suffWidth; i++)
				text.append(' ');

		int slots = 0;
		for (int i = 0; i < size; i++)
			if (i >= mask.length() || mask.charAt(i) == PICInterface.PIC_N)
				slots++;

		if (digits.length() > pic.getWholes() || text.length() > slots)
		{
			for (int i = 0; i < size; i++)
				out[i] = '*';
			return new String(out);
		}

		char fill = pic.padFill() ? pic.getPad() : ' ';
		int textStart = pic.isLeft() ? 0 : slots - text.length();
		for (int i = 0, slot = 0; i < size; i++)
		{
			if (i < mask.length() && mask.charAt(i) != PICInterface.PIC_N)
			{
				out[i] = mask.charAt(i);
				continue;
			}
			int k = slot++ - textStart;
			out[i] = (k >= 0 && k < text.length()) ? text.charAt(k) : fill;
		}

		return new String(out);
	}

	/**
	 * Under a numeric picture, the same as toDisplayValue. Under any other picture, the plain
	 * form: an optional '-', the digits and, for a fraction, '.' and its digits without trailing
	 * zeros, right-aligned in getMaskSize() characters. For example -12.5 under "8" gives
	 * "   -12.5".
	 */
	protected String to_a(PIC pic)
	{
		if (pic.getAttr() == 'N')
			return toDisplayValue(pic);

		String plain = (value.signum() == 0) ? "0" : value.stripTrailingZeros().toPlainString();
		StringBuffer sb = new StringBuffer();
		for (int i = plain.length(); i < pic.getMaskSize(); i++)
			sb.append(' ');

		return sb.append(plain).toString();
	}

	protected double to_double()
	{
		return value.doubleValue();
	}

	/**
	 * Rounds the value to the given number of decimals, half away from zero.
	 */
	protected void round(int decimals)
	{
		value = value.setScale(decimals, RoundingMode.HALF_UP);
	}

	/**
	 * Compares by value, whatever the lengths of the stored forms: <0, 0 or >0.
	 */
	protected static int num_cmp(NUM_TYPE num1, NUM_TYPE num2)
	{
		return num1.value.compareTo(num2.value);
	}

	/**
	 * Returns num1 + num2, or null when either is null.
	 */
	protected static NUM_TYPE add(NUM_TYPE num1, NUM_TYPE num2)
	{
		if (num1 == null || num2 == null)
			return null;

		NUM_TYPE result = new NUM_TYPE(num1.clientManager);
		result.value = num1.value.add(num2.value);
		return result;
	}

	/**
	 * Returns num1 - num2, or null when either is null.
	 */
	protected static NUM_TYPE sub(NUM_TYPE num1, NUM_TYPE num2)
	{
		if (num1 == null || num2 == null)
			return null;

		NUM_TYPE result = new NUM_TYPE(num1.clientManager);
		result.value = num1.value.subtract(num2.value);
		return result;
	}

	/**
	 * Hashes a data view descriptor. The server computes the same hash for dvPosValue:
	 * h = 31 * h + b over the bytes b (0-255) in 32-bit arithmetic, starting from 0, returned as
	 * the unsigned 32-bit number. An empty descriptor gives 0, and "a" gives 97.
	 */
	protected static long hash_str_new(byte[] str, ClientManager clnMgr)
	{
		int hash = 0;
		for (int i = 0; i < str.length; i++)
			hash = 31 * hash + (str[i] & 0xFF);

		return hash & 0xFFFFFFFFL;
	}

	/**
	 * Returns the low byte as a signed byte: 255 gives -1.
	 */
	protected static byte toSByte(int num)
	{
		return (byte)num;
	}

	private static String encode(BigDecimal num)
	{
		if (num.signum() == 0)
			return ZERO_RECORD;

		BigDecimal abs = num.abs().round(new MathContext(DIGITS, RoundingMode.HALF_UP)).stripTrailingZeros();
		String digits = abs.unscaledValue().toString();
		int exp = digits.length() - abs.scale();
		if (exp + EXP_BIAS < 0 || exp + EXP_BIAS > 0xFF)
			throw new ArithmeticException("NUM_TYPE: exponent out of range: " + exp);

		StringBuffer sb = new StringBuffer(ZERO_RECORD.length());
		sb.append(num.signum() > 0 ? "FF" : "00");
		String expHex = Integer.toHexString(exp + EXP_BIAS).toUpperCase();
		if (expHex.length() < 2)
			sb.append('0');
		sb.append(expHex);
		sb.append(digits);
		while (sb.length() < ZERO_RECORD.length())
			sb.append('0');

		return sb.toString();
	}

	private static BigDecimal decode(String mgValue)
	{
		String s = XMLparser.rtrim(mgValue);
		if (s.length() == 0 || s.length() % 2 != 0)
			throw new StringIndexOutOfBoundsException("NUM_TYPE: bad length of '" + mgValue + "'");

		int sign = hexDigit(s.charAt(0)) * 16 + hexDigit(s.charAt(1));
		if (sign != 0xFF && sign != 0)
			throw new NumberFormatException("NUM_TYPE: bad sign byte in '" + mgValue + "'");

		int exp = 0;
		if (s.length() >= 4)
			exp = hexDigit(s.charAt(2)) * 16 + hexDigit(s.charAt(3)) - EXP_BIAS;

		StringBuffer digits = new StringBuffer();
		for (int i = 4; i < s.length(); i++)
		{
			int d = hexDigit(s.charAt(i));
			if (d > 9)
				throw new NumberFormatException("NUM_TYPE: bad digit in '" + mgValue + "'");
			digits.append((char)('0' + d));
		}

		if (digits.length() == 0)
			return BigDecimal.ZERO;

		BigDecimal num = new BigDecimal(new BigInteger(digits.toString()), digits.length() - exp);
		if (num.signum() == 0)
			return BigDecimal.ZERO;

		return (sign == 0) ? num.negate() : num;
	}

	private static int hexDigit(char c)
	{
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;

		throw new NumberFormatException("NUM_TYPE: not a hex digit: '" + c + "'");
	}
}
