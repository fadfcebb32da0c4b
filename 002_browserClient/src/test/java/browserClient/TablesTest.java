package browserClient;

import static org.junit.Assert.*;

import java.util.stream.Collectors;

import org.junit.Test;

import host.Browser;

/**
 * CommandsTable, read from its XML through MGData.fillData on a client on the page stand-in.
 */
public class TablesTest {
	private Browser b;
	private ClientManager cm;

	/** A client whose window 0 is read from xml (without starting its thread); the server gives the replies. */
	private MGData load(String xml, String... replies) throws Exception {
		b = BrowserHarness.client("", xml, replies);
		cm = (ClientManager) b.client;
		return cm.getMgDataTab().getMGData(0);
	}

	private static String box(String text, int ack) {
		return "<command type=\"verify\" display=\"B\" mode=\"W\" ack=\"" + ack + "\" text=\"" + text + "\"/>";
	}

	@Test(timeout = 20000)
	public void commandsRunInOrderAndAServerReplyDuringOneRunsTheRestOnce() throws Exception {
		// the acknowledge of "one" is answered with "three", which reaches the table while it runs; a
		// request too many would get "three" again
		String reply = "<xml id=\"MGDATA\"><context id=\"UNIT\"/>" + box("three", 0) + "</xml>";
		MGData mg = load("<httpreq val=\"requester\" ver=\"9\" subver=\"17\"/>\n" + box("one", 1) + "\n" + box("two", 0) + "\n" + TASKS, reply, reply);
		mg.getClientCmdsTab().executeCommands(null);

		assertEquals("[page: writeToMessageBox(\"one\", 0), page: writeToMessageBox(\"two\", 0), page: writeToMessageBox(\"three\", 0)]",
				b.page.record.stream().filter(l -> l.startsWith("page: writeToMessageBox")).collect(Collectors.toList()).toString());
		assertTrue(mg.getClientCmdsTab().cmds.isEmpty());
	}

	@Test
	public void commandsToTheServerAreWrittenOnceInOrder() throws Exception {
		MGData mg = load("");
		mg.getServerCmdsTab().addCmd(Command.createEventCommand("7", 301, cm));
		mg.getServerCmdsTab().addCmd(Command.createEventCommand("7", 302, cm));

		StringBuffer first = new StringBuffer();
		mg.buildXML(first);
		assertTrue(first.toString(), first.indexOf("301") > 0 && first.indexOf("301") < first.indexOf("302"));
		StringBuffer second = new StringBuffer();
		mg.buildXML(second);
		assertEquals("", second.toString());
	}

	private static final String TASKS = "<task taskid=\"1\" ctl_idx=\"0,0\" mainprg=\"1\"><eventhandlers></eventhandlers></task>";
}
