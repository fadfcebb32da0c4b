package browserClient;

import static org.junit.Assert.*;

import java.util.zip.Deflater;
import org.junit.Test;

public class CompressorTest {

	/** Zips text with Deflater and writes it as the server does: ',' + Base64 + an end marker. */
	private static String zipAndScramble(String xml, String charset) throws Exception {
		byte[] in = xml.getBytes(charset);
		Deflater deflater = new Deflater();
		deflater.setInput(in);
		deflater.finish();
		byte[] buf = new byte[in.length + 64];
		int len = deflater.deflate(buf);
		deflater.end();
		return " ," + Base64.encode(new String(buf, 0, len, "8859_1")) + "~";
	}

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

		assertEquals(xml.toString(), parser.unScramble(zipAndScramble(xml.toString(), "UTF-8")));
	}
}
