/*
 * Stand-in for the browser and the page script around the client applet. It does the
 * host's part and no more: it loads ClientManager and the MsgText applet of the language asked for by
 * class name, each in its own class loader as <applet code=... archive=...> does (or takes classes already
 * loaded), gives them their stub and context (AppletHost; document base on the AppServer stand-in at the
 * loopback address), registers the page window (PageWindow) for JSObject.getWindow, calls init(), sends
 * "load", and then, as the page script does through LiveConnect, calls the client's public methods by
 * reflection: after each accepted event ("K") executeGuiCommands until peekEndOfWork(), then
 * resetInJsLoop(); while a window opens it keeps pumping with the open-window timer (value "9876") until
 * that timer answers "E".
 *
 * Usage:
 *   java --limit-modules java.se,jdk.httpserver -cp <stubs classes> host.Browser --client <002 classes or jar>
 *        --msgtext <003 (English) or 004 (Japanese) classes or jar> --app <application xml>
 *        [--replies <folder>] [--log QC|PM|DEV|PERF|GUI] [events file]
 * The browser itself sends the first "load" (the page's onload); the user's events come from the file,
 * else from standard input. An application file named *.zip.xml is given
 * to the client zipped (a scrambled session; see AppServer.zip).
 *
 * Event lines: the fields of processEvent in its order, separated by '|':
 *   type|ctrlId|value|ctrlIndex|taskId|winNum|modifierKey|keyCode|parkable|activeControl|activeControlIndex|activeTaskId|activeParkable
 * Fields are taken as written (not trimmed). Missing trailing fields: value, ctrlIndex, taskId, keyCode ""; winNum
 * "0"; modifierKey " " (also when empty); parkable and activeParkable false ("true" or "1" = true); the
 * active* strings null (also when empty). Blank lines and lines starting with '#' are ignored.
 * Examples:  load        click|ok||4|2|0| ||true        change|amount|12.50|1|2
 * A "change" also puts its value into the page's element first, as the user's typing does.
 * Two lines are the page's own and never reach processEvent:
 *   coords|ctrlName|propName|activeCtrlName|activePropName|xMin|xMax|yMin|yMax  calls saveClickCoordinates
 *     with these eight values, as the page does before it sends a click;
 *   confirm|answer  gives the answer of the next showConfirm ("true" or "1" = OK, else No; OK after it).
 */
package host;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netscape.javascript.JSObject;

@SuppressWarnings({ "deprecation", "removal" })
public class Browser {
	static final String CLIENT_CLASS = "browserClient.ClientManager";
	static final String MSGTEXT_CLASS = "browserClient.MsgText";
	/** How long a pump waits for the client's work to end before it gives up. */
	static final long PUMP_TIMEOUT_MS = 30000;

	public final PageWindow page;
	public final AppServer server;
	public final Applet client;
	public final Applet msgText;

	/**
	 * Creates the page, the server and the two applets from classes already loaded.
	 * @param appXml the application's initial XML, which getXML answers
	 * @param zipApp give it zipped, which makes the session scrambled
	 * @param replies the folder of reply files (may be null)
	 */
	public Browser(Class<?> clientClass, Class<?> msgTextClass, String appXml, boolean zipApp, File replies)
			throws Exception {
		String charset = envAttr(appXml, "encoding", "UTF-8");
		page = new PageWindow(zipApp ? AppServer.zip(appXml, charset, false) : appXml, charset);
		server = new AppServer(replies, charset, Integer.parseInt(envAttr(appXml, "debug", "0")) > 1, page::note);
		AppletHost host = new AppletHost(server.documentBase());
		client = (Applet) clientClass.getDeclaredConstructor().newInstance();
		msgText = (Applet) msgTextClass.getDeclaredConstructor().newInstance();
		host.add("ClientManager", client);
		host.add("MsgText", msgText);
		client.setStub(host);
		msgText.setStub(host);
		JSObject.setWindow(client, page);
	}

	/** As above, loading each applet from its own class path (a classes folder or a jar). */
	public static Browser open(File clientPath, File msgTextPath, String appXml, boolean zipApp, File replies)
			throws Exception {
		return new Browser(load(clientPath, CLIENT_CLASS), load(msgTextPath, MSGTEXT_CLASS), appXml, zipApp,
				replies);
	}

	private static Class<?> load(File path, String className) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { path.toURI().toURL() }, Browser.class.getClassLoader());
		return loader.loadClass(className);
	}

	/** An attribute of the application's <env> tag, or def. */
	private static String envAttr(String xml, String attr, String def) {
		Matcher m = Pattern.compile("<env\\s[^>]*\\b" + attr + "=\"([^\"]*)\"").matcher(xml);
		return m.find() ? m.group(1) : def;
	}

	/** Starts the applets (init) and sends the first "load" event; returns its answer. */
	public String load() throws Exception {
		msgText.init();
		client.init();
		return event("load");
	}

	/** Sends one event line (see the class comment), pumps if it was accepted, returns the answer. */
	public String event(String line) throws Exception {
		return event(line.split("\\|", -1));
	}

	/** Sends an event given as processEvent's fields (missing trailing ones take the defaults). */
	public String event(String... f) throws Exception {
		String[] a = new String[13];
		for (int i = 0; i < 13; i++)
			a[i] = i < f.length ? f[i] : "";
		if (a[0].equals("coords") || a[0].equals("confirm")) {
			page.note("event: " + String.join("|", f));
			Class<?> s = String.class;
			if (a[0].equals("confirm"))
				page.confirmAnswer = flag(a[1]);
			else
				invoke("saveClickCoordinates", new Class<?>[] { s, s, s, s, s, s, s, s }, a[1], a[2], a[3], a[4],
						a[5], a[6], a[7], a[8]);
			return "";
		}
		int win = a[5].isEmpty() ? 0 : Integer.parseInt(a[5]);
		if (a[0].equals("change"))
			synchronized (page.values) {
				page.values.put(PageWindow.prefix(win) + a[1], a[2]);
			}
		String answer = processEvent(a[0], a[1], a[2], a[3], a[4], a[5].isEmpty() ? "0" : a[5],
				a[6].isEmpty() ? " " : a[6], a[7], flag(a[8]), nullIfEmpty(a[9]), nullIfEmpty(a[10]),
				nullIfEmpty(a[11]), flag(a[12]));
		page.note("event: " + String.join("|", f) + " -> " + answer);
		if (answer.equals("K"))
			pump(win);
		return answer;
	}

	/**
	 * Runs the client's queued page calls until its work ends, then re-opens its event intake; while a
	 * window opens, goes on with the open-window timer until it answers "E".
	 */
	void pump(int win) throws Exception {
		drain(win);
		while (page.isWindowOpening()) {
			String answer = processEvent("timer", "", "9876", "", "", String.valueOf(win), " ", "", false, null,
					null, null, false);
			if (!answer.equals("K")) {
				page.windowOpened();
				break;
			}
			drain(win);
		}
	}

	private void drain(int win) throws Exception {
		long deadline = System.currentTimeMillis() + PUMP_TIMEOUT_MS;
		do {
			invoke("executeGuiCommands", new Class<?>[] { int.class }, win);
			if (System.currentTimeMillis() > deadline) {
				page.note("browser: the client's work did not end within " + PUMP_TIMEOUT_MS + " ms");
				break;
			}
		} while (!((Boolean) invoke("peekEndOfWork", new Class<?>[0])).booleanValue());
		invoke("resetInJsLoop", new Class<?>[0]);
	}

	private String processEvent(String type, String ctrlId, String value, String ctrlIndex, String taskId,
			String winNum, String modifierKey, String keyCode, boolean parkable, String activeControl,
			String activeControlIndex, String activeTaskId, boolean activeParkable) throws Exception {
		Class<?> s = String.class, b = boolean.class;
		return (String) invoke("processEvent", new Class<?>[] { s, s, s, s, s, s, s, s, b, s, s, s, b }, type,
				ctrlId, value, ctrlIndex, taskId, winNum, modifierKey, keyCode, parkable, activeControl,
				activeControlIndex, activeTaskId, activeParkable);
	}

	/** Calls a public method of the client, as the page's script does through LiveConnect. */
	public Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = client.getClass().getMethod(name, types);
		try {
			return m.invoke(client, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception)
				throw (Exception) e.getCause();
			throw (Error) e.getCause();
		}
	}

	/** Stops the server stand-in. */
	public void close() {
		server.stop();
	}

	private static boolean flag(String s) {
		return s.equals("true") || s.equals("1");
	}

	private static String nullIfEmpty(String s) {
		return s.isEmpty() ? null : s;
	}

	public static void main(String[] args) throws Exception {
		File clientPath = null, msgTextPath = null, app = null, replies = null, events = null;
		String log = "";
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--client"))
				clientPath = new File(args[++i]);
			else if (args[i].equals("--msgtext"))
				msgTextPath = new File(args[++i]);
			else if (args[i].equals("--app"))
				app = new File(args[++i]);
			else if (args[i].equals("--replies"))
				replies = new File(args[++i]);
			else if (args[i].equals("--log"))
				log = args[++i];
			else
				events = new File(args[i]);
		}
		if (clientPath == null || msgTextPath == null || app == null) {
			System.err.println("usage: host.Browser --client <002 classes|jar> --msgtext <003|004 classes|jar>"
					+ " --app <xml> [--replies <folder>] [--log LEVEL] [events file]");
			System.exit(2);
		}
		String appXml = new String(Files.readAllBytes(app.toPath()), "UTF-8");
		Browser browser = open(clientPath, msgTextPath, appXml, app.getName().endsWith(".zip.xml"), replies);
		browser.page.members.put("MG_LOG_LEVEL", log);
		int rc = 0;
		try (Reader r = events != null ? new InputStreamReader(new FileInputStream(events), "UTF-8")
				: new InputStreamReader(System.in)) {
			BufferedReader in = new BufferedReader(r);
			browser.load();
			for (String line; (line = in.readLine()) != null;) {
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				browser.event(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
			rc = 1;
		} finally {
			browser.close();
		}
		// the client's MG threads wait for events forever
		System.exit(rc);
	}
}
