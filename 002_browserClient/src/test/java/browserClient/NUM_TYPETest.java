/*
 * Checks numeric conversion under display pictures and NUM_TYPE's stored form and arithmetic. Each
 * test builds a client whose environment sets the thousands and decimal separators. Text typed
 * under a picture goes through disp2mg into a 40-character stored string and back through mg2disp.
 * Stored strings are also built directly and fed to NUM_TYPE's constructor, compare, add, sub and
 * round.
 */
package browserClient;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * NUM_TYPE through DisplayConvertor (disp2mg/mg2disp as FieldValidator calls them), with the
 * environment read from an env element by Environment.fillData.
 */
public class NUM_TYPETest {

	/**
	 * Pad for stored; it holds 39 zeros, so stored only accepts strings of 1 to 40 characters.
	 */
	private static final String ZEROS = "000000000000000000000000000000000000000";

	/**
	 * The env element must be set in the XML parser before Environment.fillData reads it; the
	 * date, time and century settings stay fixed across tests.
	 */
	private static ClientManager client(String thousands, String decimal) {
		ClientManager cm = new ClientManager();
		cm.getXMLParser().setXMLdata("<env encoding=\"UTF-8\" thousands=\"" + thousands + "\" decimal=\""
				+ decimal + "\" date=\"/\" time=\":\" datemode=\"E\" century=\"1920\"/>");
		cm.getEnvironment().fillData();
		return cm;
	}

	/** The number typed under the picture, stored and shown again, as checkNumericField does. */
	private static String typed(ClientManager cm, String picture, String text) {
		// Each call asserts that the shown text fills the picture's mask exactly and that reading
		// it back shows the same text.
		DisplayConvertor dc = cm.getDisplayConvertor();
		PIC pic = new PIC(picture, 'N', cm, 0);
		String disp = dc.mg2disp(dc.disp2mg(text, "", pic, 0), "", pic, 0);
		assertEquals(pic.getMaskSize(), disp.length());
		// what is shown reads back as the same value
		assertEquals(disp, dc.mg2disp(dc.disp2mg(disp, "", pic, 0), "", pic, 0));
		return disp;
	}

	private static String stored(String s) {
		return s + ZEROS.substring(0, 40 - s.length());
	}

	@Test
	public void typedNumbersAreStoredAndShownUnderTheirPictures() {
		ClientManager cm = client(",", ".");
		assertEquals(" -1234.50", typed(cm, "N5.2", "-1234.5"));
		assertEquals(" 1234.50", typed(cm, "5.2", "-1234.5"));	// no N: no sign
		assertEquals("1,234,567", typed(cm, "7C", "1234567"));
		// With the -(,) picture a negative value is shown in parentheses, and a positive one keeps
		// a blank where the closing parenthesis would go.
		assertEquals("   (12.50)", typed(cm, "N5.2-(,)", "(12.5)"));
		assertEquals("    12.50 ", typed(cm, "N5.2-(,)", "12.5"));
		// The extra typed digit is cut off, not rounded: -12.759 shows as -12.75, padded with the
		// P* fill character.
		assertEquals("***-12.75", typed(cm, "N5.2P*", "-12.759"));	// typed digits are cut
		assertEquals("   12.50%", typed(cm, "5.2%", "12.5"));
		assertEquals(".250", typed(cm, ".3", ".25"));
		assertEquals("*****", typed(cm, "5Z*", "0"));
		assertEquals("1023", typed(cm, "#\\0##", "123"));	// a digit literal
		assertEquals(" 12  ", typed(cm, "N4L", "12"));

		// a stored value is rounded half away from zero when shown
		DisplayConvertor dc = cm.getDisplayConvertor();
		PIC two = new PIC("N5.2", 'N', cm, 0);
		// The stored strings here start with 00 for a negative value and FF for a positive one;
		// 12.345 shows as 12.35 under two decimals.
		assertEquals("   -12.35", dc.mg2disp(stored("0082123450"), "", two, 0));
		assertEquals("    12.35", dc.mg2disp(stored("FF82123450"), "", two, 0));
		// A tiny negative value rounds to 0.00 and shows no minus sign; 12345 stored under a
		// 5-digit picture shows as all stars under a 3-digit one.
		assertEquals("     0.00", dc.mg2disp(stored("0082000001"), "", two, 0));
		assertEquals("***", dc.mg2disp(dc.disp2mg("12345", "", new PIC("5", 'N', cm, 0), 0), "", new PIC("3", 'N', cm, 0), 0));
	}

	@Test
	public void environmentSeparatorsAreUsed() {
		ClientManager cm = client(".", ",");
		assertEquals(" -1.234,50", typed(cm, "N5.2C", "-1.234,5"));
		// Typed text uses the environment's comma as the decimal point; the stored result is
		// padded to 40 characters.
		assertEquals(stored("0082125"), cm.getDisplayConvertor().disp2mg("-12,5", "", new PIC("N5.2", 'N', cm, 0), 0));
	}

	@Test
	public void storedFormIsReadAndWritten() {
		ClientManager cm = client(",", ".");
		DisplayConvertor dc = cm.getDisplayConvertor();
		PIC pic = new PIC("N12.5", 'N', cm, 0);
		assertEquals(stored("008130"), dc.disp2mg("-3", "", pic, 0));
		assertEquals(stored("FF7F5"), dc.disp2mg("0.05", "", pic, 0));
		// Negative zero is stored as plain positive zero.
		assertEquals(stored("FF"), dc.disp2mg("-0", "", pic, 0));

		// the empty value, shortened values, lower case and trailing blanks
		assertEquals("0", new NUM_TYPE(Field.getMagicDefaultValue('N'), cm).to_a(new PIC("1", 'A', cm, 0)));
		// Short, lower-case or blank-padded stored text is read and written back as the full
		// 40-character upper-case form.
		assertEquals(stored("FF"), new NUM_TYPE("FF000000", cm).toXMLrecord());
		assertEquals(stored("FF82125"), new NUM_TYPE("ff82125000  ", cm).toXMLrecord());

		// Every bad text must throw. The catch blocks tie odd-length or empty text to
		// StringIndexOutOfBoundsException, and even-length text to NumberFormatException.
		String[] bad = { "FG82125000", "1282125000", "FF821A5000", "FF8", "" };
		for (int i = 0; i < bad.length; i++) {
			try {
				new NUM_TYPE(bad[i], cm);
				fail(bad[i]);
			} catch (StringIndexOutOfBoundsException e) {
				assertTrue(bad[i], bad[i].length() % 2 != 0 || bad[i].length() == 0);
			} catch (NumberFormatException e) {
				assertTrue(bad[i], bad[i].length() % 2 == 0);
			}
		}
	}

	@Test
	public void arithmeticAndComparisonIgnoreStoredLength() {
		ClientManager cm = client(",", ".");
		NUM_TYPE shortForm = new NUM_TYPE("FF82125000", cm);	// 12.5 in 10 bytes
		NUM_TYPE longForm = new NUM_TYPE(stored("FF82125"), cm);
		NUM_TYPE minus3 = new NUM_TYPE("0081300000000000000000", cm);
		assertEquals(0, NUM_TYPE.num_cmp(shortForm, longForm));
		assertTrue(NUM_TYPE.num_cmp(minus3, new NUM_TYPE("FF7F5000", cm)) < 0);
		assertTrue(NUM_TYPE.num_cmp(new NUM_TYPE("FF831000", cm), new NUM_TYPE("FF82995000", cm)) > 0);
		assertTrue(NUM_TYPE.num_cmp(minus3, NUM_TYPE.sub(minus3, shortForm)) > 0);
		// A zero that starts with 00 compares equal to a zero that starts with FF.
		assertEquals(0, NUM_TYPE.num_cmp(new NUM_TYPE("0000", cm), new NUM_TYPE("FF", cm)));

		// 12.5 + -3 gives 9.5, 12.5 - -3 gives 15.5, and -3 - 12.5 gives -15.5; equal operands
		// subtract to FF zero, and a null operand gives null.
		assertEquals(stored("FF8195"), NUM_TYPE.add(shortForm, minus3).toXMLrecord());
		assertEquals(stored("FF82155"), NUM_TYPE.sub(longForm, minus3).toXMLrecord());
		assertEquals(stored("0082155"), NUM_TYPE.sub(minus3, shortForm).toXMLrecord());
		assertEquals(stored("FF"), NUM_TYPE.sub(shortForm, longForm).toXMLrecord());
		assertNull(NUM_TYPE.add(null, minus3));
		assertNull(NUM_TYPE.sub(shortForm, null));

		// Argument's "is it whole" test and its plain text
		NUM_TYPE rounded = new NUM_TYPE(stored("FF82125"), cm);
		// Rounding 12.5 to no decimals gives 13, away from zero, so it no longer equals 12.5.
		rounded.round(0);
		assertTrue(NUM_TYPE.num_cmp(rounded, shortForm) != 0);
		assertEquals("13", rounded.to_a(new PIC("20", 'A', cm, 0)).trim());
		assertEquals("-3", minus3.to_a(new PIC("20", 'A', cm, 0)).trim());
		assertEquals(12.5, shortForm.to_double(), 0);
	}
}
