package browserClient;

import java.util.Locale;

/**
 * String helpers for double-byte ("B") mode.
 * Byte model: a char is one byte if isHalfWidth (U+0000-U+007F and the half-width katakana
 * U+FF61-U+FF9F), else two bytes. The byte functions do not depend on the locale; only
 * isLocaleDefLangDBCS and isLocaleDefLangJPN read it, at every call.
 */
public class UtilStrByteMode {

	public UtilStrByteMode() {
	}

	/**
	 * @return true if the char takes one byte
	 */
	protected boolean isHalfWidth(char c) {
		return c <= '\u007F' || (c >= '\uFF61' && c <= '\uFF9F');
	}

	/**
	 * @return the length of the string in bytes
	 */
	protected int lenB(String s) {
		int len = 0;
		for (int i = 0; i < s.length(); i++)
			len += isHalfWidth(s.charAt(i)) ? 1 : 2;
		return len;
	}

	/**
	 * @return the longest prefix of s whose length in bytes is at most len. A double-byte
	 * char that would cross len is dropped.
	 */
	protected String leftB(String s, int len) {
		int bytes = 0;
		for (int i = 0; i < s.length(); i++) {
			bytes += isHalfWidth(s.charAt(i)) ? 1 : 2;
			if (bytes > len)
				return s.substring(0, i);
		}
		return s;
	}

	/**
	 * Replaces len bytes of s, from the 1-based byte position pos, by r (inserted whole).
	 * The head is the chars that end before byte pos, the tail the chars that start at byte
	 * pos+len or later.
	 */
	protected String repB(String s, String r, int pos, int len) {
		String head = leftB(s, pos - 1);
		int i = 0, bytes = 0;
		while (i < s.length() && bytes < pos - 1 + len) {
			bytes += isHalfWidth(s.charAt(i)) ? 1 : 2;
			i++;
		}
		return head + r + s.substring(i);
	}

	/**
	 * Replaces len chars of s, from the 1-based char position pos, by the first len chars of r.
	 */
	protected String repC(String s, String r, int pos, int len) {
		int from = Math.min(pos - 1, s.length());
		int to = Math.min(pos - 1 + len, s.length());
		return s.substring(0, from) + r.substring(0, Math.min(len, r.length())) + s.substring(to);
	}

	/**
	 * @return true only for the ASCII digits '0'-'9'
	 */
	protected boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/**
	 * @return true for the full-width digits U+FF10-U+FF19, which a numeric-only alpha
	 * position accepts besides the ASCII digits
	 */
	protected boolean asNumeric(char c) {
		return c >= '\uFF10' && c <= '\uFF19';
	}

	/**
	 * @return true if the default locale's language uses double-byte chars (Japanese,
	 * Chinese or Korean)
	 */
	protected boolean isLocaleDefLangDBCS() {
		String lang = Locale.getDefault().getLanguage();
		return lang.equals("ja") || lang.equals("zh") || lang.equals("ko");
	}

	/**
	 * @return true if the default locale's language is Japanese
	 */
	protected boolean isLocaleDefLangJPN() {
		return Locale.getDefault().getLanguage().equals("ja");
	}
}
