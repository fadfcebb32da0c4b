package browserClient;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import netscape.javascript.JSObject;

/**
 * CommandsTable, HandlersTable, FieldsTable and RecomputeTable, each read from its XML through
 * MGData.fillData on a client whose page is a recording stand-in.
 */
public class TablesTest {

	/** The page: records every call and eval, answers getCharset and getCtrlIds. */
	static class Page extends JSObject {
		final List<String> log = new ArrayList<String>();

		public Object call(String fn, Object[] args) {
			StringBuffer s = new StringBuffer(fn);
			for (int i = 0; args != null && i < args.length; i++)
				s.append(i == 0 ? " " : ",").append(args[i]);
			log.add(s.toString());
			if (fn.equals("getCharset"))
				return "UTF-8";
			if (fn.equals("getCtrlIds"))
				return "";
			return null;
		}

		public Object eval(String s) {
			log.add("eval " + s);
			return null;
		}

		public Object getMember(String name) {
			return null;
		}

		List<String> matching(String prefix) {
			List<String> r = new ArrayList<String>();
			for (String s : log)
				if (s.startsWith(prefix))
					r.add(s);
			return r;
		}
	}

	private static int contexts = 0;
	private final Page page = new Page();
	private ServerSocket http;
	private ClientManager cm;

	@After
	public void stopServer() throws Exception {
		if (http != null)
			http.close();
	}

	/** A client on the recording page whose window 0 is read from xml (without starting its thread). */
	private MGData load(String xml, final URL documentBase) {
		cm = new ClientManager();
		cm.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return documentBase; }
			public URL getCodeBase() { return documentBase; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		JSObject.setWindow(cm, page);
		cm.init();
		cm.setCurrWindow(0);
		MGData mg = new MGData(cm, 0, null, false);
		cm.getMgDataTab().addMGData(mg, 0);
		cm.getXMLParser().setXMLdata("<xml id=\"MGDATA\">\n<context id=\"TABLES" + (++contexts) + "\" counter=\"1\"/>\n"
				+ "<env system=\"DEMO\" encoding=\"UTF-8\" debug=\"2\" significant_num_size=\"20\" thousands=\",\" decimal=\".\" date=\"/\" time=\":\"/>\n"
				+ xml + "\n</xml>");
		cm.getXMLParser().setCurrIndex(0);
		mg.fillData(false, null);
		return mg;
	}

	private static String box(String text, int ack) {
		return "<command type=\"verify\" display=\"B\" mode=\"W\" ack=\"" + ack + "\" text=\"" + text + "\"/>";
	}

	@Test(timeout = 20000)
	public void commandsRunInOrderAndAServerReplyDuringOneRunsTheRestOnce() throws Exception {
		// the acknowledge of "one" is answered with "three", which reaches the table while it runs
		final String reply = "<xml id=\"MGDATA\"><context id=\"TABLES" + (contexts + 1) + "\"/>" + box("three", 0) + "</xml>";
		http = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					while (true) {
						Socket s = http.accept();
						DataInputStream in = new DataInputStream(s.getInputStream());
						int len = 0;
						for (String h; (h = in.readLine()).length() > 0; )
							if (h.toLowerCase().startsWith("content-length:"))
								len = Integer.parseInt(h.substring(15).trim());
						in.readFully(new byte[len]);
						byte[] b = reply.getBytes("UTF-8");
						OutputStream out = s.getOutputStream();
						out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes("UTF-8"));
						out.write(b);
						s.close();
					}
				} catch (Exception e) { /* closed */ }
			}
		}.start();
		URL base = new URL("http://127.0.0.1:" + http.getLocalPort() + "/page.html");

		MGData mg = load("<httpreq val=\"requester\" ver=\"9\" subver=\"17\"/>\n" + box("one", 1) + "\n" + box("two", 0) + "\n" + TASKS, base);
		mg.getClientCmdsTab().executeCommands(null);

		assertEquals("[writeToMessageBox one,0, writeToMessageBox two,0, writeToMessageBox three,0]",
				page.matching("writeToMessageBox").toString());
		assertTrue(mg.getClientCmdsTab().cmds.isEmpty());
	}

	@Test
	public void commandsToTheServerAreWrittenOnceInOrder() {
		MGData mg = load("", null);
		mg.getServerCmdsTab().addCmd(Command.createEventCommand("7", 301, cm));
		mg.getServerCmdsTab().addCmd(Command.createEventCommand("7", 302, cm));

		StringBuffer first = new StringBuffer();
		mg.buildXML(first);
		assertTrue(first.toString(), first.indexOf("301") > 0 && first.indexOf("301") < first.indexOf("302"));
		StringBuffer second = new StringBuffer();
		mg.buildXML(second);
		assertEquals("", second.toString());
	}

	private static final String TASKS =
		"<task taskid=\"1\" ctl_idx=\"0,0\" mainprg=\"1\">\n"
		+ " <task taskid=\"2\" ctl_idx=\"0,0\">\n"
		+ "  <dvheader rmpos=\"2,1\" compute_by=\"C\" has_main_tbl=\"1\">\n"
		+ "   <fldh type=\"A\" size=\"20\" picture=\"20\" var_name=\"name\"/>\n"
		+ "   <fldh type=\"N\" picture=\"6.2\" var_name=\"amount\"/>\n"
		+ "   <fldh type=\"A\" size=\"5\" picture=\"5\" var_name=\"code\"/>\n"
		+ "   <fldh type=\"B\" picture=\"5\" var_name=\"vip\"/>\n"
		+ "  </dvheader>\n"
		+ "  <recompute><fld id=\"1\" recompute_by=\"S\"><fld id=\"2\"/></fld></recompute>\n"
		+ "  <eventhandlers>\n"
		+ "   <handler id=\"1\" handledby=\"C\" scope=\"T\"><event eventtype=\"T\" seconds=\"5\"/></handler>\n"
		+ "   <handler id=\"2\" handledby=\"C\" scope=\"T\"><event eventtype=\"E\"/></handler>\n"
		+ "   <handler id=\"3\" handledby=\"C\" scope=\"T\"><event eventtype=\"T\" seconds=\"10\"/></handler>\n"
		+ "   <handler id=\"4\" handledby=\"C\" scope=\"T\"><event eventtype=\"E\"/></handler>\n"
		+ "   <handler id=\"5\" handledby=\"C\" scope=\"T\"><event eventtype=\"T\" seconds=\"5\"/></handler>\n"
		+ "  </eventhandlers>\n"
		+ " </task>\n"
		+ " <eventhandlers><handler id=\"6\" handledby=\"C\" scope=\"T\"><event eventtype=\"E\"/></handler></eventhandlers>\n"
		+ "</task>";

	@Test
	public void handlersKeepTheXmlOrderAndEachTimerIntervalStartsOnce() {
		MGData mg = load(TASKS, null);
		HandlersTable tab = cm.getMgDataTab().getTaskByID("2").getHandlersTab();

		assertEquals(5, tab.getSize());
		for (int i = 0; i < 5; i++)
			assertEquals(i + 1, tab.getHandler(i).getId());
		// each task walks its handlers last to first and inserts its expression handlers at 0, 1, ...:
		// the main program's (read after task 2) come first
		HandlersTable exp = mg.getExpHandlers();
		assertEquals(3, exp.getSize());
		assertSame(cm.getMgDataTab().getTaskByID("1").getHandlersTab().getHandler(0), exp.getHandler(0));
		assertSame(tab.getHandler(3), exp.getHandler(1));
		assertSame(tab.getHandler(1), exp.getHandler(2));

		cm.getGUIManager().execJSqueue();
		String js = page.log.toString();
		assertEquals(js, 1, js.split("runMagicTimer\\(5000, false").length - 1);
		assertEquals(js, 1, js.split("runMagicTimer\\(10000, false").length - 1);
	}

	@Test
	public void fieldsByPositionAndNameWithTheRecordMainRangeAndTheirRecompute() {
		load(TASKS, null);
		FieldsTable flds = cm.getMgDataTab().getTaskByID("2").getDataView().getFieldsTab();

		assertEquals(4, flds.getSize());
		assertEquals(2, flds.getField(2).getId());
		assertSame(flds.getField(2), flds.getField("code"));
		assertNull(flds.getField("nosuch"));
		assertNull(flds.getField(-1));
		assertNull(flds.getField(4));
		assertEquals('A', flds.getType(2));
		assertEquals(5, flds.getSizeOfField(2));
		assertEquals(1, flds.getRMIdx());
		assertEquals(2, flds.getRMSize());
		// <recompute> gave field 1 a server recompute and was consumed up to </recompute>
		assertTrue(flds.getField(1).isServerRcmp());
		assertFalse(flds.getField(2).isServerRcmp());
	}
}
