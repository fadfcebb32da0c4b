/*
 * Drives the keys job through BrowserHarness and checks the script the client writes back. Each
 * test opens its own client, either through the start command (start) or straight from the job's
 * app.xml (open), and stores it in b. It then sends pipe-separated event lines in which the
 * seventh part is a modifier (blank, S, A or C) and the eighth is a browser key code. The @After
 * method closes b, so every test must assign b before it sends anything.
 */
package browserClient;

import static browserClient.BrowserHarness.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import host.Browser;

/**
 * Keys, the mouse, help and choice controls from the start command: stubs/jobs/keys (task 2 in screen
 * mode over Alice and Bob: name city vip(C) size(R, 45/297) country(S, dc_vals 1) pay(S, 45/297) ok(B with
 * CSS 261-266); F5 mapped to action 72; help items 1 to 3). Each test starts its own client.
 */
public class KeysJobsTest {
	/**
	 * The client of the running test; each test sets it before the first send, and close releases
	 * it afterwards.
	 */
	private Browser b;

	@After
	public void close() {
		b.close();
	}

	/**
	 * Sends one event line to the current client and returns the output that event produced.
	 */
	private String send(String line) throws Exception {
		return BrowserHarness.send(b, line);
	}

	@Test
	public void keysMoveTheCursorRunPrefixSuffixAndMappedActions() throws Exception {
		b = start("jobs/keys", "en");
		// Tab (9) with no modifier leaves name for city and shows city's prompt; Shift+Tab (S, 9)
		// below shows city's suffix message and goes back to name.
		String tab = send("keydown|name|Alice|0|2|0| |9|true");
		assertTrue(tab, tab.contains("setCursorInField(\"city\"") && tab.contains("writeStatus ('Enter the city', 0)"));
		String back = send("keydown|city|Paris|1|2|0|S|9|true");
		assertTrue(back, back.contains("writeStatus ('City done', 0)") && back.contains("setCursorInField(\"name\""));
		// PageDown (34) moves to the next record, so the redraw carries Bob and Rome.
		assertTrue(send("keydown|name|Alice|0|2|0| |34|true").contains("12;name;Bob;12;city;Rome;"));
		// F5 (116) runs the action it is mapped to, which writes its message and returns to
		// Alice's record.
		String f5 = send("keydown|name|Bob|0|2|0| |116|true");
		assertTrue(f5, f5.contains("writeStatus ('To the first record', 0)") && f5.contains("12;name;Alice;"));
	}

	@Test
	public void altArrowsMoveInTheRowButArrowsOnAListAndHomeWithoutCtrlDoNot() throws Exception {
		b = open(job("keys/app.xml"));
		// leaving the ticked vip keeps it ticked (the page answers its checked state)
		assertFalse(send("keydown|vip|1|2|2|0|A|37|true").contains("14;vip;0;"));
		// Alt+Right moves within the row and sets focus on pay; a plain Down arrow on pay, a list,
		// must not move focus.
		assertTrue(send("keydown|name|Alice|0|2|0|A|39|true").contains("document.all[\"pay\"].focus()"));
		String down = send("keydown|pay|-2|5|2|0| |40|true");
		assertFalse(down, down.contains("focus()"));
		// End without Ctrl leaves the record alone; Ctrl+End moves to the last record, Bob.
		assertFalse(send("keydown|pay|-2|5|2|0| |35|true").contains("12;name;Bob;"));
		assertTrue(send("keydown|pay|-2|5|2|0|C|35|true").contains("12;name;Bob;"));
	}

	@Test
	public void mouseChangesCssStates() throws Exception {
		b = open(job("keys/app.xml"));
		// Over, down, up and out each set a class name, and three of them also set the inline CSS;
		// mouseup returns the button to its over class.
		String over = send("mouseover|ok||6|2|0| ||false");
		assertTrue(over, over.contains("className =\"btnOver\";document.all[\"ok\"].style.cssText='color: blue'")
				&& over.contains("writeStatus ('Over ok', 0)"));
		assertTrue(send("mousedown|ok||6|2|0| ||false").contains("className =\"btnDown\";document.all[\"ok\"].style.cssText='color: red'"));
		assertTrue(send("mouseup|ok||6|2|0| ||false").contains("className =\"btnOver\""));
		assertTrue(send("mouseout|ok||6|2|0| ||false").contains("className =\"btn\";document.all[\"ok\"].style.cssText='color: black'"));
	}

	@Test
	public void helpShowsTheControlsItemElseTheFormsUnlessAHandlerTookF1() throws Exception {
		b = open(job("keys/app.xml"));
		// city has a help item of its own; name has none, so the form's URL is used; size gets no
		// URL at all.
		assertTrue(send("help|city||1|2|0| |112|true").contains("page: displayUrlHelp(0, \"http://help.example/city.html\")"));
		assertTrue(send("help|name||0|2|0| |112|true").contains("page: displayUrlHelp(0, \"http://help.example/form.html\")"));
		String empty = send("help|size||3|2|0| |112|true");
		assertFalse(empty, empty.contains("displayUrlHelp"));
		// Here a handler takes F1 on vip and writes its message, so the help event after it only
		// answers helpServed and shows no URL.
		assertTrue(send("keydown|vip|1|2|2|0| |112|true").contains("writeStatus ('Tick it for a VIP', 0)"));
		String help = send("help|vip||2|2|0| |112|true");
		assertTrue(help, help.contains("window.helpServed=true") && !help.contains("displayUrlHelp"));
	}

	@Test
	public void choicesStoreTheLinkedValueAndShowTheDisplayOne() throws Exception {
		b = open(job("keys/app.xml"));
		assertTrue(send("click|vip|false|2|2|0| ||true").contains("writeToControl(\"vip\", \"0\""));
		send("click|size|L|3|2|0| ||true");
		send("click|country|1|4|2|0| ||true");
		send("click|pay|-1|5|2|0| ||true");
		// PageDown to Bob, then PageUp back to Alice, shows that the choices made for Alice were
		// kept.
		String bob = send("keydown|pay|-1|5|2|0| |34|true");
		// Bob's pay is null: no choice matches it, and the rest of the form is drawn
		assertTrue(bob, bob.contains("12;name;Bob;12;city;Rome;19;size;S;13;pay;-999999;12;pay;-999999;\");document.all[\"ok\"]"));
		String alice = send("keydown|pay|-1|5|2|0| |33|true");
		assertTrue(alice, alice.contains("12;name;Alice;12;city;Paris;19;size;L;"));
		// Enter sends Alice's record as an update; it holds IT and C, the stored values linked to
		// the country and pay choices, not the clicked values.
		String enter = send("keydown|name|Alice|0|2|0| |13|true");
		assertTrue(enter, enter.contains("<rec id=\"1\" mode=\"u\" val=\"0005Alice0005Paris00001L0002IT0001C\""));
	}
}
