package browserClient;

import static org.junit.Assert.*;

import java.util.Locale;
import org.junit.Test;

public class UtilStrByteModeTest {
	private final UtilStrByteMode u = new UtilStrByteMode();
	// "a" 1 byte, full-width katakana "ア" 2, half-width katakana "ｱ" 1, "b" 1, kanji "日" 2: 7 bytes
	private static final String MIXED = "a\u30A2\uFF71b\u65E5";

	@Test
	public void byteLengthCountsFullWidthAsTwo() {
		assertEquals(7, u.lenB(MIXED));
		assertEquals(3, u.lenB("abc"));
		assertEquals(4, u.lenB("\u65E5\u672C"));
		assertTrue(u.isHalfWidth('\u001A'));	// picture mask codes are single bytes
		assertFalse(u.isHalfWidth('\uFF10'));	// full-width digit
	}

	@Test
	public void leftBDropsAStraddlingDoubleByteChar() {
		assertEquals("a", u.leftB(MIXED, 2));	// "ア" would need bytes 2-3
		assertEquals("a\u30A2", u.leftB(MIXED, 3));
		assertEquals("a\u30A2\uFF71b", u.leftB(MIXED, 6));
		assertEquals(MIXED, u.leftB(MIXED, 20));
		assertEquals("", u.leftB("\u65E5", 1));
	}

	@Test
	public void repBUsesBytePositionsAndRepCCharPositions() {
		// bytes 2-4 are "アｱ"; the replacement is inserted whole
		assertEquals("aXYb\u65E5", u.repB(MIXED, "XY", 2, 3));
		// byte 5 is "b": replacing 1 byte there
		assertEquals("a\u30A2\uFF71\u5E74\u65E5", u.repB(MIXED, "\u5E74", 5, 1));
		// char positions: the 2nd char (ア) and the 3rd (ｱ)
		assertEquals("aXYb\u65E5", u.repC(MIXED, "XY", 2, 2));
		// clamped at the end
		assertEquals("a\u30A2\uFF71bZ", u.repC(MIXED, "Z", 5, 3));
	}

	@Test
	public void digitsAndLocaleChecks() {
		assertTrue(u.isDigit('7'));
		assertFalse(u.isDigit('\uFF17'));	// a full-width 7 is no ASCII digit...
		assertTrue(u.asNumeric('\uFF17'));	// ...but is accepted as numeric
		assertFalse(u.asNumeric('x'));
		Locale saved = Locale.getDefault();
		try {
			Locale.setDefault(Locale.JAPAN);
			assertTrue(u.isLocaleDefLangDBCS());
			assertTrue(u.isLocaleDefLangJPN());
			Locale.setDefault(Locale.KOREA);	// read again at each call
			assertTrue(u.isLocaleDefLangDBCS());
			assertFalse(u.isLocaleDefLangJPN());
			Locale.setDefault(Locale.US);
			assertFalse(u.isLocaleDefLangDBCS());
			assertEquals(4, u.lenB("\u65E5\u672C"));	// the byte model ignores the locale
		} finally {
			Locale.setDefault(saved);
		}
	}
}
