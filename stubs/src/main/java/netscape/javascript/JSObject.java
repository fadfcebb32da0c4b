/*
 * Stand-in for the browser's LiveConnect JSObject (the Java side of a page's JavaScript objects).
 * No browser runs here: the browser stand-in registers, for each applet it hosts, the object that plays
 * the page's window, and getWindow hands that object to the applet. Only the members the client calls.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class JSObject {
	private static final Map<Applet, JSObject> windows = new WeakHashMap<Applet, JSObject>();

	/** Calls the JavaScript function methodName of this object with the given arguments. */
	public abstract Object call(String methodName, Object[] args) throws JSException;

	/** Evaluates a JavaScript text in the context of this object. */
	public abstract Object eval(String s) throws JSException;

	/** Returns the named member (a page variable) of this object. */
	public abstract Object getMember(String name) throws JSException;

	/** The browser side: the page window of the page that holds the applet. */
	public static void setWindow(Applet applet, JSObject window) {
		synchronized (windows) {
			windows.put(applet, window);
		}
	}

	/** Returns the window of the page that holds the applet, as LiveConnect does. */
	public static JSObject getWindow(Applet applet) throws JSException {
		synchronized (windows) {
			JSObject window = windows.get(applet);
			if (window == null)
				throw new JSException("no page window for the applet");
			return window;
		}
	}
}
