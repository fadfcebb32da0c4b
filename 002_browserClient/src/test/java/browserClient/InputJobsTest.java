package browserClient;

import static browserClient.BrowserHarness.*;
import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import host.Browser;

/**
 * Typing into fields from the start command: stubs/jobs/input (English: code U5, qty 3 in 1-100,
 * price 5.2, due DD/MM/YYYY, at HH:MM:SS, paid logical Yes,No, disc nullable, boxes with a default,
 * day with day and month names, button save) and stubs/jobs/input-ja (Japanese, run under
 * Locale.JAPAN: kanji J10, kana S10, either T10, wareki JJJJYY/MM/DD, era JYY/MM/DD, seireki
 * YYYY/MM/DD (SSSSSS), names MMM DD YYYY (WWW), button save, eraKanji JJYY.MM.DD). One client each;
 * every test types into fields of its own and compares with what the field showed before.
 */
public class InputJobsTest {
	private static Browser en, ja;
	private static Locale locale;

	@BeforeClass
	public static void start() throws Exception {
		en = BrowserHarness.start("jobs/input", "en");
		locale = Locale.getDefault();
		Locale.setDefault(Locale.JAPAN);
		try {
			ja = BrowserHarness.start("jobs/input-ja", "ja");
		} finally {
			Locale.setDefault(locale);
		}
	}

	@AfterClass
	public static void close() {
		en.close();
		ja.close();
	}

	private static String type(Browser b, String ctrl, int idx, String value) throws Exception {
		return send(b, "change|" + ctrl + "|" + value + "|" + idx + "|2|0| ||true");
	}

	private static void accepted(Browser b, String ctrl, int idx, String value, String shows) throws Exception {
		String did = type(b, ctrl, idx, value);
		assertTrue(did, did.contains("writeToControl(\"" + ctrl + "\", \"" + shows + "\""));
		assertFalse(did, did.matches("(?s).*writeStatus \\('[^'].*"));
	}

	private static void rejected(Browser b, String ctrl, int idx, String value, String msg) throws Exception {
		String old = shown(b, ctrl);
		String did = type(b, ctrl, idx, value);
		assertTrue(did, did.contains("writeToControl(\"" + ctrl + "\", \"" + old + "\""));
		assertTrue(did, did.contains("writeStatus ('" + msg + "', 0)"));
	}

	/** Clicks save (its operation goes to the server); returns {val, flags} of the record sent. */
	private static String[] save(Browser b, int idx) throws Exception {
		String did = send(b, "click|save||" + idx + "|2|0| ||true");
		String rec = did.substring(did.indexOf("<rec "));
		return new String[] { attr(rec, "val"), attr(rec, "flags") };
	}

	private static String attr(String tag, String name) {
		int i = tag.indexOf(name + "=\"") + name.length() + 2;
		return tag.substring(i, tag.indexOf('"', i));
	}

	/** The stored form of a number, a date (day number) or a time (seconds): FF, exponent, digits. */
	private static String num(String expAndDigits) {
		return ("FF" + expAndDigits + "0000000000000000000000000000000000000000").substring(0, 40);
	}

	@Test
	public void typedValueIsValidatedStoredAndShownFormatted() throws Exception {
		rejected(en, "qty", 1, "150", "Valid control input range is: 1-100");
		accepted(en, "qty", 1, "42", " 42");
		accepted(en, "code", 0, "xy9", "XY9");
		accepted(en, "due", 3, "1/4/2024", "01/04/2024");
		accepted(en, "at", 4, "9:5", "09:05:00");
		accepted(en, "paid", 5, "no", "No");
		String val = save(en, 9)[0];
		assertTrue(val, val.startsWith("0003XY9" + num("8242")));
		assertTrue(val, val.contains(num("86738977") + num("85327") + "0"));
	}

	@Test
	public void badValueShowsItsMessageAndKeepsTheOldOne() throws Exception {
		rejected(en, "price", 2, "abc", "Invalid number");
		rejected(en, "price", 2, "123456", "Numeric format is limited to 5.2 digits");
		rejected(en, "due", 3, "31/02/2024", "Bad date");
		rejected(en, "at", 4, "10:75", "Bad time");
		rejected(en, "paid", 5, "maybe", "Valid control input range is: Yes,No");
		// the control's validation details are reused: a failure must not stick to them
		accepted(en, "price", 2, "7.5", "    7.50");
	}

	@Test
	public void timePictureTakesTheDefaultAndLettersAtItsEnd() throws Exception {
		// at's picture expression gives a blank picture (the default HH:MM:SS); at2 and at3 end in a
		// letter without its pair, which is literal text
		Browser b = open(job("input/app.xml")
				.replace("<dvheader", "<exptable><exp id=\"1\" compute_by=\"C\" val=\"01000120\"/></exptable>\n<dvheader")
				.replace("val=\"HH:MM:SS\"/>", "val=\"HH:MM:SS\" exp=\"1\"/>")
				.replace("</form>", timeCtrl("at2", "HH:MM:SS.mm") + timeCtrl("at3", "HH:MM P") + "</form>"));
		try {
			assertEquals("10:30:00", shown(b, "at"));
			assertEquals("10:30:00.mm", shown(b, "at2"));
			assertEquals("10:30 P", shown(b, "at3"));
		} finally {
			b.close();
		}
	}

	private static String timeCtrl(String name, String picture) {
		return "<control type=\"T\"><prop id=\"46\" val=\"" + name + "\"/><prop id=\"83\" val=\"T\"/><prop id=\"82\" val=\""
				+ picture + "\"/><prop id=\"43\" val=\"0,4\"/></control>";
	}

	@Test
	public void emptyValueFollowsTheNullAndDefaultRules() throws Exception {
		accepted(en, "disc", 6, "", "n/a");
		accepted(en, "boxes", 7, "", " 50");
		String[] rec = save(en, 9);
		assertTrue(rec[0], rec[0].contains(num("8250")));
		assertEquals(1, flag(rec[1].charAt(6)) & Record.FLAG_NULL);
		assertEquals(0, flag(rec[1].charAt(7)) & Record.FLAG_NULL);
	}

	/** A field's flags from their character (Record.buildXML). */
	private static int flag(char c) {
		return c < 'A' ? c - '.' : c < 'a' ? c - 'A' + 11 : c - 'a' + 38;
	}

	@Test
	public void messagesAndNamesComeFromEachMsgText() throws Exception {
		accepted(en, "day", 8, "Friday   , 01 April     2024", "Monday   , 01 April     2024");
		accepted(en, "day", 8, "Monday   , 02 dec       2024", "Monday   , 02 December  2024");
		accepted(ja, "names", 6, "dec 24 2024 (Fri)", "Dec 24 2024 (Tue)");
	}

	@Test
	public void japanesePicturesTakeDoubleOrSingleByteChars() throws Exception {
		Locale.setDefault(Locale.JAPAN);
		try {
			rejected(ja, "kanji", 0, "yamada", "全角文字で入力してください.");
			accepted(ja, "kanji", 0, "ＡＢＣＤＥＦ", "ＡＢＣＤＥ");
			rejected(ja, "kana", 1, "田中", "半角文字で入力してください.");
			accepted(ja, "kana", 1, "ﾀﾅｶ", "ﾀﾅｶ");
			rejected(ja, "either", 2, "田中abc", "すべて全角か、すべて半角で入力してください.");
			accepted(ja, "either", 2, "田中", "田中");
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void japaneseDatesReadAndWriteEraNames() throws Exception {
		Locale.setDefault(Locale.JAPAN);
		try {
			rejected(ja, "wareki", 3, "平成07/02/30", "日付が不正です.");
			rejected(ja, "era", 4, "X01/01/01", "日付が不正です.");
			rejected(ja, "wareki", 3, "明治01/09/07", "日付が不正です.");
			accepted(ja, "eraKanji", 8, "昭64.01.08", "平01.01.08");
			accepted(ja, "wareki", 3, "昭和63/02/29", "昭和63/02/29");
			accepted(ja, "era", 4, "H01/01/07", "S64/01/07");
			accepted(ja, "seireki", 5, "2000/02/29 (月曜日)", "2000/02/29 (火曜日)");
			String val = save(ja, 7)[0];
			assertTrue(val, val.contains(num("86725796") + num("86726109") + num("86730179")));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void millisecondsTakeThreeDigits() throws Exception {
		Browser b = open(job("input/app.xml").replace("HH:MM:SS", "HH:MM:SS.mmm"));
		try {
			accepted(b, "at", 4, "10:20:30.125", "10:20:30.125");
			accepted(b, "at", 4, "11:20:30", "11:20:30.000");
		} finally {
			b.close();
		}
	}

	/**
	 * The input job's header with three date fields: ranges written with a trailing blank and with
	 * one-digit fields (the last one at the text's end), and a day with its ordinal suffix beside
	 * a weekday that the client rewrites.
	 */
	@Test
	public void dateRangesAndDaySuffixesAreReadThroughThePicture() throws Exception {
		String d = num("86738977");
		Browser b = open(job("input/app.xml").replaceFirst("(?s)<task .*</dataview>", "<task taskid=\"1\" ctl_idx=\"0,0\""
				+ " mainprg=\"1\"><task taskid=\"2\" ctl_idx=\"0,0\"><dvheader rmpos=\"0,0\" compute_by=\"C\" has_main_tbl=\"1\">"
				+ "<fldh type=\"D\" picture=\"DD/MM/YYYY\"/><fldh type=\"D\" picture=\"YYYY/MM/DD\"/>"
				+ "<fldh type=\"D\" picture=\"DDDD MMM YYYY (WWW)\"/></dvheader><form><prop id=\"46\" val=\"Dates\"/>"
				+ "<control type=\"T\"><prop id=\"46\" val=\"from\"/><prop id=\"83\" val=\"D\"/><prop id=\"82\" val=\"DD/MM/YYYY\"/>"
				+ "<prop id=\"98\" val=\"01/01/2024 - 1/7/2024\"/><prop id=\"43\" val=\"0,0\"/></control>"
				+ "<control type=\"T\"><prop id=\"46\" val=\"since\"/><prop id=\"83\" val=\"D\"/><prop id=\"82\" val=\"YYYY/MM/DD\"/>"
				+ "<prop id=\"98\" val=\"2024/1/1-2024/12/31\"/><prop id=\"43\" val=\"0,1\"/></control>"
				+ "<control type=\"T\"><prop id=\"46\" val=\"on\"/><prop id=\"83\" val=\"D\"/>"
				+ "<prop id=\"82\" val=\"DDDD MMM YYYY (WWW)\"/><prop id=\"43\" val=\"0,2\"/></control></form>"
				+ "<eventhandlers></eventhandlers></task><eventhandlers></eventhandlers></task>"
				+ "<dataview taskid=\"2\" include_first=\"1\" include_last=\"1\" taskmode=\"M\"><rec id=\"1\" curr_rec=\"1\""
				+ " flags=\"...\" val=\"" + d + d + d + "\"/></dataview>"));
		try {
			accepted(b, "from", 0, "02/01/2024", "02/01/2024");
			rejected(b, "from", 0, "02/07/2024", "Valid control input range is: 01/01/2024 - 1/7/2024");
			accepted(b, "since", 1, "2024/01/02", "2024/01/02");
			accepted(b, "on", 2, "22nd Apr 2024 (Fri)", "22nd Apr 2024 (Mon)");
		} finally {
			b.close();
		}
	}

	@Test
	public void logicalValueIsFittedToItsPicture() throws Exception {
		Browser b = open(job("input/app.xml"));
		try {
			rejected(b, "paid", 5, "No thanks", "Valid control input range is: Yes,No");
		} finally {
			b.close();
		}
		b = open(job("input/app.xml").replace("picture=\"5\"", "picture=\"5.\"")
				.replace("val=\"5\"/><prop id=\"98\" val=\"Yes,No\"/>", "val=\"5.\"/>"));
		try {
			accepted(b, "paid", 5, "True", "True .");
		} finally {
			b.close();
		}
	}

	@Test
	public void dayOfYearIsCheckedAgainstTheMonthOnlyWhenThereIsOne() throws Exception {
		Browser b = open(job("input/app.xml").replace("DD/MM/YYYY", "YYYY/DDD"));
		try {
			accepted(b, "due", 3, "2024/060", "2024/060");
		} finally {
			b.close();
		}
		Locale.setDefault(Locale.JAPAN);
		try {
			b = open(job("input-ja/app.xml").replace("YYYY/MM/DD (SSSSSS)", "(SSSSSS) YYYY/MM/DDD"));
			try {
				accepted(b, "seireki", 5, "(月曜日) 2000/02/032", "(火曜日) 2000/02/032");
				rejected(b, "seireki", 5, "(月曜日) 2000/01/033", "Bad date");
			} finally {
				b.close();
			}
		} finally {
			Locale.setDefault(locale);
		}
	}
}
