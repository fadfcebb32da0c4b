/*
 * Stand-in for the browser's applet stub and applet context: the document base of the page (on the
 * application-server stand-in) and the applets of the page by name. The client uses only
 * getDocumentBase and getAppletContext().getApplet("MsgText"); the rest answer plainly.
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings({ "deprecation", "removal" })
public class AppletHost implements AppletStub, AppletContext {
	private final URL documentBase;
	private final Map<String, Applet> applets = new HashMap<String, Applet>();

	public AppletHost(URL documentBase) {
		this.documentBase = documentBase;
	}

	/** Puts the applet on the page under its name. */
	public void add(String name, Applet applet) {
		applets.put(name, applet);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return documentBase;
	}

	public URL getCodeBase() {
		return documentBase;
	}

	public String getParameter(String name) {
		return null;
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return applets.get(name);
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(applets.values());
	}

	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void showStatus(String status) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String>emptyIterator();
	}
}
