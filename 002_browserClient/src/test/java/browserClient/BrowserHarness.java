package browserClient;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import host.Browser;

/**
 * Starts the client on an application folder of stubs/ in the browser stand-in, as stubs/start does:
 * app.xml (or app.zip.xml, given zipped) and replies/. English takes the MsgText of the test class path
 * (003); Japanese loads 004's MsgText in a class loader of its own, as a page carrying it would.
 */
class BrowserHarness {
	static Browser start(String appFolder, String lang) throws Exception {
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
		browser.load();
		return browser;
	}

	/** The page calls, evaluated scripts, server requests and replies recorded since the start. */
	static String record(Browser browser) {
		synchronized (browser.page.record) {
			return String.join("\n", browser.page.record);
		}
	}
}
