package browserClient;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Unzips the zipped data sent by the server. The format is zlib (RFC 1950), as written by
 * java.util.zip.Deflater: each char of the input holds one byte (0-255), and each char of the
 * output holds one byte of the unzipped data.
 */
public class Compressor {

	/**
	 * @param in the zipped bytes, one per char
	 * @param from index of the first char
	 * @param to index of the last char (inclusive)
	 * @return the unzipped bytes, one per char
	 */
	protected char[] deCompress(char[] in, int from, int to) {
		byte[] input = new byte[to - from + 1];
		for (int i = from; i <= to; i++)
			input[i - from] = (byte) in[i];

		Inflater inflater = new Inflater();
		inflater.setInput(input);
		byte[] buf = new byte[Math.max(1024, input.length * 4)];
		int len = 0;
		try {
			while (!inflater.finished()) {
				if (len == buf.length) {
					byte[] bigger = new byte[buf.length * 2];
					System.arraycopy(buf, 0, bigger, 0, len);
					buf = bigger;
				}
				int n = inflater.inflate(buf, len, buf.length - len);
				if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary()))
					throw new Error("in Compressor.deCompress(): truncated zipped data");
				len += n;
			}
		} catch (DataFormatException e) {
			throw new Error("in Compressor.deCompress(): " + e.getMessage());
		} finally {
			inflater.end();
		}

		char[] out = new char[len];
		for (int i = 0; i < len; i++)
			out[i] = (char) (buf[i] & 0xFF);
		return out;
	}
}
