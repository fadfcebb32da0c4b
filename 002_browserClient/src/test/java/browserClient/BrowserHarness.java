package browserClient;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import host.Browser;
import host.PageWindow;

/**
 * Starts the client in the browser stand-in: on an application folder of stubs/, as stubs/start does, or
 * on an application XML given as text; or only reads an application XML into a client on the stand-in
 * page. Reads back what the page recorded and shows.
 */
class BrowserHarness {
	private static int runs = 0;

	/**
	 * The application of a folder of stubs/: app.xml (or app.zip.xml, given zipped) and replies/, with the
	 * page variables members (name, value, ...) set. English takes the MsgText of the test class path
	 * (003); Japanese loads 004's MsgText in a class loader of its own, as a page carrying it would.
	 */
	static Browser start(String appFolder, String lang, String... members) throws Exception {
		File dir = new File("../stubs/" + appFolder);
		File app = new File(dir, "app.xml");
		boolean zipped = !app.exists();
		if (zipped)
			app = new File(dir, "app.zip.xml");
		Class<?> msgText = MsgText.class;
		if (lang.equals("ja"))
			msgText = new URLClassLoader(new URL[] { new File("../004_browserClient/target/classes").toURI().toURL() },
					ClassLoader.getPlatformClassLoader()).loadClass("browserClient.MsgText");
		Browser browser = new Browser(ClientManager.class, msgText, Files.readString(app.toPath()), zipped,
				new File(dir, "replies"));
		browser.page.setQuiet(true);
		for (int i = 0; i < members.length; i += 2)
			browser.page.members.put(members[i], members[i + 1]);
		browser.load();
		return browser;
	}

	/** A file of stubs/jobs, e.g. "records/app.xml". */
	static String job(String path) throws Exception {
		return Files.readString(new File("../stubs/jobs/" + path).toPath());
	}

	/**
	 * A browser, not loaded yet, on the application xml (given zipped if zipped); the server gives the
	 * replies in order (zipped in a zipped session).
	 */
	static Browser browser(String xml, boolean zipped, String... replies) throws Exception {
		Browser b = new Browser(ClientManager.class, MsgText.class, xml, zipped, null);
		for (String r : replies)
			b.server.addReply(zipped ? "reply.zip.xml" : "reply", r);
		b.page.setQuiet(true);
		return b;
	}

	/**
	 * The browser loaded on the application xml under a context id of its own (the client keeps the
	 * contexts it has loaded in a static table).
	 */
	static Browser open(String xml, String... replies) throws Exception {
		Browser b = browser(xml.replaceFirst("context id=\"", "context id=\"T" + ++runs), false, replies);
		b.load();
		return b;
	}

	/**
	 * A client on the stand-in page whose window 0 is read, as ClientManager.initData reads it but without
	 * starting the window's thread, from an application XML: context UNIT, an env of debug 2 (numbers and
	 * expressions in hex) with the attributes env added, then body.
	 */
	static Browser client(String env, String body, String... replies) throws Exception {
		String xml = "<xml id=\"MGDATA\">\n<context id=\"UNIT\" counter=\"1\"/>\n<env system=\"UNIT\" encoding=\"UTF-8\""
				+ " debug=\"2\" significant_num_size=\"20\" thousands=\",\" decimal=\".\" date=\"/\" time=\":\"" + env
				+ "/>\n" + body + "\n</xml>";
		Browser b = browser(xml, false, replies);
		ClientManager cm = (ClientManager) b.client;
		cm.init();
		MGData mg = new MGData(cm, 0, null, false);
		cm.getMgDataTab().addMGData(mg, 0);
		cm.getGUIManager().addWnd(0);
		cm.setCurrWindow(0);
		read(cm, xml);
		mg.fillData(false, null);
		return b;
	}

	/** Puts xml into the client's parser, to be read from its start. */
	static void read(ClientManager cm, String xml) {
		cm.getXMLParser().setXMLdata(xml);
		cm.getXMLParser().setCurrIndex(0);
	}

	/** The page calls, evaluated scripts, server requests and replies recorded since the start. */
	static String record(Browser browser) {
		return since(browser, 0);
	}

	/** The same from record line from on. */
	static String since(Browser b, int from) {
		synchronized (b.page.record) {
			return String.join("\n", b.page.record.subList(from, b.page.record.size()));
		}
	}

	/** What control ctrl of window 0 shows. */
	static String shown(Browser b, String ctrl) {
		synchronized (b.page.values) {
			return b.page.values.get(PageWindow.prefix(0) + ctrl);
		}
	}

	/** Sends the event, which must be accepted; returns what the client did for it. */
	static String send(Browser b, String line) throws Exception {
		int from = b.page.record.size();
		assertEquals("K", b.event(line));
		return since(b, from);
	}
}
