package browserClient;

import static browserClient.BrowserHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import host.Browser;
import host.PageWindow;

/**
 * The sample application of stubs/sample, run as stubs/start runs it, with the page settings
 * MG_LOG_LEVEL and MG_SERVER_ACCESS set. One Browser serves the class (the client keeps its
 * contexts in a static table).
 */
public class SampleTest {
	private static final String P = PageWindow.prefix(0);
	private static final PrintStream stdout = System.out;
	private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private static Browser browser;
	private static String loadRecord;
	private static Map<String, String> loadValues;

	@BeforeClass
	public static void start() throws Exception {
		System.setOut(new PrintStream(log, true, "UTF-8")); // the client's log
		browser = BrowserHarness.start("sample", "en", "MG_LOG_LEVEL", "DEV", "MG_SERVER_ACCESS", "1");
		loadRecord = record(browser);
		synchronized (browser.page.values) {
			loadValues = new HashMap<String, String>(browser.page.values);
		}
	}

	@AfterClass
	public static void stop() {
		System.setOut(stdout);
		browser.close();
	}

	/**
	 * Start: init reads MG_LOG_LEVEL and MG_SERVER_ACCESS; load builds the task with its form, fields
	 * and records, starts the main program and shows the current record through the pictures.
	 */
	@Test
	public void loadShowsTheFirstTaskFormatted() throws Exception {
		String rec = loadRecord;
		assertTrue(log.toString("UTF-8").contains("DEV: <-- Init data finished -->"));
		assertTrue(rec.contains("eval[0]: document.all[\"MG_SERVER_ACCESS\"].value =0"));
		assertTrue(rec.contains("page: getCtrlIds(\"name;amount;since;at;vip;country;ok;fetch;\", 0)"));
		assertTrue(rec.contains("document.title=\"Customers\""));
		assertTrue(rec.contains("runMagicTimer(5000, false, 0)"));
		assertTrue(rec.contains("22;name;#000080;#FFFFC0;"));
		assertEquals("Alice", loadValues.get(P + "name"));
		assertEquals("   250.00", loadValues.get(P + "amount"));
		assertTrue(rec.contains("12;name;Alice;1;amount;9;12;amount;")); // the numeric's maxLength is an MGcom command
		assertEquals("14/05/2019", loadValues.get(P + "since"));
		assertEquals("09:30:00", loadValues.get(P + "at"));
		assertTrue(rec.contains("14;vip;1;"));
		assertTrue(rec.contains("options[1]=Option.create(\"Japan\", \"-2\")"));
		assertTrue(rec.contains("12;country;-1;")); // UK, the first link value
		assertTrue(rec.contains("page: setCursorInField(\"name\""));
	}
}
