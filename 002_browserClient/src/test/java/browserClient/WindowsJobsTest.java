package browserClient;

import static browserClient.BrowserHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import host.Browser;
import host.PageWindow;

/**
 * Ending a task (exit, quit, closing the browser window) and child windows, on the applications of
 * stubs/jobs/windows: exit/ (one task, a server that closes it) and child/ (a task that calls the
 * orders in a modeless window and the history in a modal one). Every test has a browser of its own.
 */
public class WindowsJobsTest {

	@Test
	public void exitEndsTheTaskTellsTheServerAndClosesTheWindow() throws Exception {
		Browser b = start("jobs/windows/exit", "en");
		b.event("change|customer|Acme Ltd|0|2|0| ||true");
		// "K" means the event was accepted, and the browser then pumps the client's work before
		// this returns.
		assertEquals("K", b.event("click|MG_EXIT|||||"));
		String r = record(b);
		assertTrue(r.contains("writeStatus ('Orders closed', 0)")); // the task suffix ran
		// (?s) lets .* cross lines. The request must carry the exit event for task 2 with the
		// changed customer value, and abortClose(0) must come after it.
		assertTrue(r.matches("(?s).*server request: [^\n]*\n[^\n]*\n   <command type=\"event\" taskid=\"2\" magicevent=\"340\""
				+ ".*0008Acme Ltd.*page: abortClose\\(0\\).*"));
		b.close();
	}

	@Test
	public void quitDropsTheChangeBeforeTheTaskEnds() throws Exception {
		// The exit reply is given here explicitly, so the quit's request gets that reply.
		Browser b = open(job("windows/exit/app.xml"), job("windows/exit/replies/1-exit.xml"));
		b.event("change|customer|Acme Ltd|0|2|0| ||true");
		b.event("click|MG_QUIT|||||");
		String request = lastRequest(b);
		assertTrue(request.contains("magicevent=\"340\""));
		assertFalse(request.contains("Acme Ltd"));
		// The field falls back to its value from before the change.
		assertEquals("Acme", shown(b, "customer"));
		assertTrue(record(b).contains("page: abortClose(0)"));
		b.close();
	}

	@Test
	public void anAbortsHtmlGoesToThePageWithItsInnerXmlScrambled() throws Exception {
		String inner = "<dataview taskid=\"2\"/>";
		String html = "<HTML><xml id=\"MGDATA\">" + inner + "</xmlxml></HTML>";
		// The abort command's len is the HTML's length, and the HTML follows the command as a tag
		// of its own.
		Browser b = open(job("windows/exit/app.xml"), "<xml id=\"MGDATA\"><command type=\"abort\" taskid=\"2\" len=\""
				+ html.length() + "\" encrypt=\"1\" scan=\"1\"/><" + html + " /></xml>");
		b.event("click|MG_EXIT|||||");
		String r = record(b);
		// In the record the page call's quotes appear as \", so the head is matched in that form.
		String head = "page: abortHTML(\"<HTML><xml id=\\\"MGDATA\\\">";
		int at = r.indexOf(head) + head.length();
		// The record escapes the quotes inside the scrambled text, so they are turned back before
		// the length check.
		String scrambled = r.substring(at, r.indexOf("</xml></HTML>\"", at)).replace("\\\"", "\"");
		assertEquals(inner.length() + 2, scrambled.length()); // the key, the text, the end marker
		assertEquals(inner, ((ClientManager) b.client).getXMLParser().unScramble(scrambled));
		b.close();
	}

	@Test
	public void closingTheMainWindowTellsTheServerAndEndsTheSession() throws Exception {
		Browser b = open(job("windows/exit/app.xml"));
		b.event("change|customer|Acme Ltd|0|2|0| ||true");
		// After the window's unload, events are answered "E" instead of "K", and no abortClose is
		// written.
		assertEquals("K", b.event("unload|||||0"));
		assertTrue(lastRequest(b).contains("<command type=\"unload\""));
		assertEquals("E", b.event("change|customer|Acme|0|2|0| ||true"));
		assertFalse(record(b).contains("abortClose"));
		b.close();
	}

	@Test
	public void callOpensAModelessWindowOnTheParentsThreadAndExitClosesIt() throws Exception {
		Browser b = start("jobs/windows/child", "en");
		// A modeless window must not add a thread named MG_THREAD_1, so the set is compared before
		// and after the call.
		Set<Thread> before = threads("MG_THREAD_1");
		b.event("click|orders||1|2|0| ||true");
		String r = record(b);
		assertTrue(lastRequest(b).contains("<command type=\"execoper\" taskid=\"2\" handlerid=\"1\""));
		assertTrue(r.contains("page: openWin(0, 1, "));
		assertTrue(r.contains("eval[1]: addProcessingToNonMagicCtrls(\"1\")"));
		// PageWindow.prefix(1) keys the values of window 1.
		assertEquals("Bolts", b.page.values.get(PageWindow.prefix(1) + "item"));
		assertEquals(before, threads("MG_THREAD_1"));

		// The sixth field, winNum, is 1, so the exit goes to the child window.
		b.event("click|MG_EXIT||||1|");
		assertTrue(lastRequest(b).contains("<command type=\"event\" taskid=\"3\" magicevent=\"340\""));
		assertTrue(record(b).contains("page: abortClose(1) -> true"));
		b.event("change|customer|Acme Ltd|0|2|0| ||true"); // the main window has control again
		assertTrue(record(b)
				.endsWith("page: writeToControl(\"customer\", \"Acme Ltd\", \"" + PageWindow.prefix(0) + "\")"));
		b.close();
	}

	@Test
	public void modalWindowRunsOnItsOwnThreadAndHandsControlBackWhenClosed() throws Exception {
		Browser b = open(job("windows/child/app.xml"), job("windows/child/replies/3-open-modal.xml"),
				job("windows/child/replies/4-abort.xml"));
		Set<Thread> before = threads("MG_THREAD_1");
		b.event("click|history||2|2|0| ||true");
		assertTrue(record(b).contains("page: getWinDataXml(1) -> \"<xml id=\\\"WINDATA\\\"><modal>1</modal>"));
		// Removing the threads that existed before leaves the one started for the modal window.
		Set<Thread> son = threads("MG_THREAD_1");
		son.removeAll(before);
		assertEquals(1, son.size());
		assertEquals("Paid", b.page.values.get(PageWindow.prefix(1) + "item"));

		// a changed record's suffix refuses Exit, so the server is not told
		int mark = b.page.record.size();
		b.event("change|item|Unpaid|0|4|1| ||true");
		b.event("click|MG_EXIT||||1|");
		// Only the entries recorded after mark are read, so the earlier request of the call does
		// not count.
		String r = since(b, mark);
		assertTrue(r.contains("page: writeToMessageBox(\"Pay the balance first\", 1)"));
		assertFalse(r.contains("server request"));

		// closing its browser window ends the task for good; the parent takes the focus back
		b.event("unload|||||1");
		assertTrue(lastRequest(b).contains("<command type=\"event\" taskid=\"4\" magicevent=\"14\" reversible=\"0\""));
		r = record(b);
		// abortClose(1) must be followed by focus going back to customer in window 0.
		assertTrue(r.matches("(?s).*page: abortClose\\(1\\) -> true\n.*eval\\[0\\]: document.all\\[\"customer\"\\].focus\\(\\).*"));
		Thread t = son.iterator().next();
		// The modal thread ends once its task ends; it is given 5 seconds.
		t.join(5000);
		assertFalse(t.isAlive());
		b.close();
	}

	@Test
	public void aWindowThatFailsToLoadEndsTheClientWithTheErrorPage() throws Exception {
		Browser b = open(job("windows/child/app.xml"));
		// With the server stopped, the child window's request cannot be answered.
		b.server.stop();
		b.event("click|orders||1|2|0| ||true");
		String r = record(b);
		assertTrue(r.contains("page: openWin failed"));
		assertTrue(r.matches("(?s).*page: abortHTML\\(\"<HTML>.*Client cannot continue processing after aborting the content loading!.*"));
		assertFalse(r.contains("initNewWindow"));
	}

	/**
	 * Returns the text from the last "server request: " up to the next "server reply: ", or ""
	 * when there is no request.
	 */
	private static String lastRequest(Browser b) {
		String r = record(b);
		int at = r.lastIndexOf("server request: ");
		return at < 0 ? "" : r.substring(at, r.indexOf("server reply: ", at));
	}

	/**
	 * Set equality on these threads shows whether a thread was started or ended between two calls.
	 */
	private static Set<Thread> threads(String name) {
		Set<Thread> found = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(name) && t.isAlive())
				found.add(t);
		return found;
	}
}
