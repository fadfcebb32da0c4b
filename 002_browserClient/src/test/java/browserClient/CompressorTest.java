package browserClient;

import static org.junit.Assert.*;

import org.junit.Test;

import host.AppServer;

public class CompressorTest {

	@Test
	public void zippedXmlIsReadBackInTheEnvEncoding() throws Exception {
		ClientManager cm = new ClientManager();
		XMLparser parser = cm.getXMLParser();
		parser.setXMLdata("<env encoding=\"UTF-8\"/>");
		cm.getEnvironment().fillData();

		StringBuffer xml = new StringBuffer("<mgdata>");
		for (int i = 0; i < 300; i++)	// long enough to need more than one inflate round
			xml.append("<field id=\"" + i + "\" name=\"\u65E5\u672C" + i + "\"/>");
		xml.append("</mgdata>");

		assertEquals(xml.toString(), parser.unScramble(AppServer.zip(xml.toString(), "UTF-8", false)));
		// an empty reply of a scrambled session
		assertEquals("", parser.unScramble(AppServer.zip("", "UTF-8", false)));
	}
}
