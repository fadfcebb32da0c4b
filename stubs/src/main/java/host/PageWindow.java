/*
 * Stand-in for the page that holds the client applet: its JavaScript window as LiveConnect shows it to
 * Java. It answers each page function the client calls plainly, prints every call and every
 * evaluated script, and keeps them as lines in record, so a reader sees what the client drew.
 * It runs no JavaScript: of the evaluated text only the few results the client reads are answered
 * (showConfirm -> Boolean, document.body.clientWidth/clientHeight -> a number, and the assignment
 * window.displayMagicHelp=... is kept); every other eval answers null.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class PageWindow extends JSObject {
	/** Every printed line, in order: "page: ...", "eval[w]: ...", "member: ...", "server ...", "event: ...". */
	public final List<String> record = Collections.synchronizedList(new ArrayList<String>());
	/** The page variables read with getMember (MG_LOG_LEVEL, MG_SERVER_ACCESS, displayMagicHelp, ASTRA). */
	public final Map<String, Object> members = new HashMap<String, Object>();
	/** The control values, by prefix + name, as writeToControl set them or the user typed them. */
	public final Map<String, String> values = new HashMap<String, String>();
	/** The answer of the next showConfirm (OK = true); it is OK again after that one. */
	public boolean confirmAnswer = true;
	public int clientWidth = 800, clientHeight = 600;

	private final String xml;
	private final String charset;
	private final Map<Integer, String> newWindows = new HashMap<Integer, String>();
	private final Map<Integer, String> winData = new HashMap<Integer, String>();
	private volatile boolean windowOpening = false;
	private int currWnd = 0;
	private boolean quiet = false;

	/**
	 * @param xml what getXML answers: the application's initial XML, or its zipped text
	 * @param charset what getCharset answers
	 */
	public PageWindow(String xml, String charset) {
		this.xml = xml;
		this.charset = charset;
		members.put("MG_LOG_LEVEL", "");
		members.put("MG_SERVER_ACCESS", "");
		members.put("displayMagicHelp", "");
		members.put("ASTRA", Boolean.FALSE);
	}

	/** Prints a line and adds it to the record. */
	public void note(String line) {
		record.add(line);
		if (!quiet)
			System.out.println(line);
	}

	/** Stops printing (the record is still kept). */
	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	}

	/** The element prefix of window win, as GUIManager builds it. */
	public static String prefix(int win) {
		return "window.mainWnd.windowsArray[" + win + "].";
	}

	/** True from openWin until the browser learns the client has taken the new window (Browser.pump). */
	public boolean isWindowOpening() {
		return windowOpening;
	}

	public void windowOpened() {
		windowOpening = false;
	}

	public Object call(String fn, Object[] args) throws JSException {
		if (args == null)
			args = new Object[0];
		Object answer;
		if (fn.equals("execInWnd")) {
			answer = evalInWnd(((Number) args[0]).intValue(), (String) args[1]);
			return answer;
		}
		answer = answer(fn, args);
		StringBuilder line = new StringBuilder("page: ").append(fn).append('(');
		for (int i = 0; i < args.length; i++)
			line.append(i > 0 ? ", " : "").append(show(args[i], false));
		line.append(')');
		if (answer != null)
			line.append(" -> ").append(show(answer, true));
		note(line.toString());
		return answer;
	}

	public Object eval(String script) throws JSException {
		return evalInWnd(0, script);
	}

	public Object getMember(String name) throws JSException {
		Object value;
		synchronized (members) {
			value = members.get(name);
		}
		note("member: " + name + " -> " + show(value, true));
		return value;
	}

	private Object evalInWnd(int win, String script) {
		note("eval[" + win + "]: " + script);
		keepComValues(win, script);
		String s = script.trim();
		if (s.startsWith("showConfirm(")) {
			Boolean answer = Boolean.valueOf(confirmAnswer);
			confirmAnswer = true;
			return answer;
		}
		if (s.endsWith("document.body.clientWidth"))
			return Integer.valueOf(clientWidth);
		if (s.endsWith("document.body.clientHeight"))
			return Integer.valueOf(clientHeight);
		if (s.startsWith("window.displayMagicHelp=")) {
			synchronized (members) {
				members.put("displayMagicHelp", s.substring("window.displayMagicHelp=".length()));
			}
		}
		return null;
	}

	/**
	 * Keeps the values the client shows with the MGcom commands 12 ("12;htmlId;value;"), 14
	 * (a checkbox's checked state, 1/0) and 19 (a radio group's value) in
	 * document.all.MGcom.ExecuteCmds("..."), so that getControlValue answers what the page would show.
	 * The other commands are only stepped over: 21 has one value and no id, 22 and 24 two values, the
	 * rest one. Escapes: the JavaScript string's, then MGcom's (backslash before ';', '\\' or '0').
	 */
	private void keepComValues(int win, String script) {
		final String open = "document.all.MGcom.ExecuteCmds(\"";
		for (int i = script.indexOf(open); i >= 0; i = script.indexOf(open, i)) {
			StringBuilder cmds = new StringBuilder();
			for (i += open.length(); i < script.length() && script.charAt(i) != '"'; i++) {
				char c = script.charAt(i);
				if (c == '\\' && i + 1 < script.length()) {
					c = script.charAt(++i);
					c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == '0' ? '\0' : c;
				}
				cmds.append(c);
			}
			List<String> t = new ArrayList<String>();
			StringBuilder token = new StringBuilder();
			for (int j = 0; j < cmds.length(); j++) {
				char c = cmds.charAt(j);
				if (c == '\\' && j + 1 < cmds.length()) {
					c = cmds.charAt(++j);
					token.append(c == '0' ? '\0' : c);
				} else if (c == ';') {
					t.add(token.toString());
					token.setLength(0);
				} else
					token.append(c);
			}
			for (int k = 0; k < t.size(); k += t.get(k).equals("21") ? 2 : t.get(k).matches("22|24") ? 4 : 3)
				if (t.get(k).matches("12|14|19") && k + 2 < t.size())
					synchronized (values) {
						values.put(prefix(win) + t.get(k + 1), t.get(k + 2));
					}
		}
	}

	private Object answer(String fn, Object[] args) {
		if (fn.equals("getCharset"))
			return charset;
		if (fn.equals("getXML"))
			return xml;
		if (fn.equals("getCtrlIds"))
			return args[0]; // the HTML ids are the names themselves
		if (fn.equals("setCurrWnd")) {
			currWnd = ((Number) args[0]).intValue();
			return null;
		}
		if (fn.equals("obtainFocus")) {
			currWnd = ((Number) args[0]).intValue();
			return Double.valueOf(currWnd);
		}
		if (fn.equals("getControlValue")) {
			synchronized (values) {
				String v = values.get((String) args[0] + args[1]);
				return v == null ? "" : v;
			}
		}
		if (fn.equals("writeToControl")) {
			synchronized (values) {
				values.put((String) args[2] + args[0], String.valueOf(args[1]));
			}
			return null;
		}
		if (fn.equals("isParkable") || fn.equals("setCursorInField") || fn.equals("setCursorInRadioField")
				|| fn.equals("abortClose"))
			return Boolean.TRUE;
		if (fn.equals("frameExists"))
			return Boolean.FALSE;
		if (fn.equals("getBodyDirection"))
			return "ltr";
		if (fn.equals("getFrameName") || fn.equals("getPathToFrame"))
			return "";
		if (fn.equals("getWinDataXml"))
			synchronized (newWindows) {
				return winData.containsKey(args[0]) ? winData.get(args[0]) : "";
			}
		if (fn.equals("magicWindowExists"))
			return "1";
		if (fn.equals("isDefinedFunction"))
			return "0";
		if (fn.equals("openWin"))
			return openWin(args);
		if (fn.equals("isLoadComplete"))
			synchronized (newWindows) {
				return newWindows.containsKey(args[0]) ? "1" : "-2";
			}
		if (fn.equals("allIslandsLoadComplete"))
			return "1";
		if (fn.equals("initNewWindow"))
			synchronized (newWindows) {
				return newWindows.remove(args[2]);
			}
		return null;
	}

	/**
	 * Opens window args[1]: posts the client's XML (URL-encoded, '%' sent as '@') to the server URL, as the
	 * new window's page does, and keeps the reply for initNewWindow. The reply is the new window's page:
	 * what stands before its <xml id="MGDATA"> is the window's data island (e.g.
	 * <xml id="WINDATA"><modal>1</modal></xml>), which getWinDataXml answers. Of a zipped reply (a
	 * scrambled session) initNewWindow answers the zipped text alone, as getXML does.
	 */
	private Object openWin(Object[] args) {
		windowOpening = true;
		String body = "APPNAME=" + URLEncoder.encode((String) args[5], Charset.defaultCharset()) + "&CTX="
				+ args[6] + "&SESSION=" + args[7] + "&DATA=" + ((String) args[9]).replace('@', '%');
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL((String) args[4]).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("ISO-8859-1"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			in.transferTo(reply);
			in.close();
			synchronized (newWindows) {
				String page = reply.toString(charset);
				int xmlAt = Math.max(page.indexOf(AppServer.MG_TAG_OPEN), 0);
				String island = page.substring(xmlAt + AppServer.MG_TAG_OPEN.length(), page.lastIndexOf('<')).trim();
				winData.put((Integer) args[1], page.substring(0, xmlAt));
				newWindows.put((Integer) args[1], island.startsWith("<") ? page.substring(xmlAt) : island);
			}
		} catch (Exception e) {
			note("page: openWin failed: " + e);
		}
		return null;
	}

	/** A value as the page lines show it: strings quoted (long answers shortened), the rest as is. */
	private static String show(Object o, boolean isAnswer) {
		if (!(o instanceof String))
			return String.valueOf(o);
		String s = (String) o;
		if (isAnswer && s.length() > 80)
			return "(" + s.length() + " chars)";
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + '"';
	}
}
