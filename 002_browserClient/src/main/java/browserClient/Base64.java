/*
 * Encodes and decodes standard Base64 over byte arrays. The String wrappers map each character to
 * one byte through ISO-8859-1 in both directions and handle null and empty input before calling
 * the byte versions. The decoding table is filled once from the encoding table in the static
 * block.
 */
package browserClient;

import java.io.UnsupportedEncodingException;

public class Base64{
	static private byte[] Base64EncMap = {
		(byte)'A',(byte)'B',(byte)'C',(byte)'D',(byte)'E',(byte)'F',(byte)'G',(byte)'H',(byte)'I',(byte)'J',(byte)'K',(byte)'L',(byte)'M',(byte)'N',(byte)'O',(byte)'P',
			(byte)'Q',(byte)'R',(byte)'S',(byte)'T',(byte)'U',(byte)'V',(byte)'W',(byte)'X',(byte)'Y',(byte)'Z',(byte)'a',(byte)'b',(byte)'c',(byte)'d',(byte)'e',(byte)'f',
			(byte)'g',(byte)'h',(byte)'i',(byte)'j',(byte)'k',(byte)'l',(byte)'m',(byte)'n',(byte)'o',(byte)'p',(byte)'q',(byte)'r',(byte)'s',(byte)'t',(byte)'u',(byte)'v',
			(byte)'w',(byte)'x',(byte)'y',(byte)'z',(byte)'0',(byte)'1',(byte)'2',(byte)'3',(byte)'4',(byte)'5',(byte)'6',(byte)'7',(byte)'8',(byte)'9',(byte)'+',(byte)'/'
	};
	/**
	 * Indexed by character code. Characters outside the alphabet map to 0, while 'A' maps to 0 and
	 * '/' to 63.
	 */
	static private byte[] Base64DecMap = new byte[128];

	static {
		for (int i = 0; i < Base64EncMap.length; i++) {
			Base64DecMap[Base64EncMap[i]] = (byte)i;
		}
	}

	public final static byte[] decodeToByte(String inStr){
		byte[] inbytes,outbytes;
		if (inStr == null){
			outbytes = null;
		}else
		if (inStr.equals("") ||
				inStr.equals(" ")){
			outbytes = new byte[]{};
		}else{
			try {
				inbytes = inStr.getBytes("8859_1");
			} catch (UnsupportedEncodingException e) {
				/*
				 * This should never happen, since Java guarantees that the "ISO8859_1" encoding is 
				 * available.
				 */
				throw new Error(e.toString());
			}
			outbytes = decode(inbytes);
		}
		return outbytes;
	}

	public final static String encode(String inStr){
		byte[] inbytes;
		String outStr = null;
		if (inStr == null){
			outStr = null;
		}else
		if (inStr.equals("")){
			outStr = inStr;
		}else{
			try {
				inbytes = inStr.getBytes("8859_1");
				byte[] outbytes = encode(inbytes);
				outStr = new String(outbytes,"8859_1");
			} catch (UnsupportedEncodingException e) {
				/*
				 * This should never happen, since Java guarantees that the "ISO8859_1" encoding is 
				 * available.
				 */
				throw new Error(e.toString());
			}
		}
		return outStr;
	}


	public final static byte[] encode(byte[] input) {
		if (input == null) return null;
		// Four characters per started group of three bytes. For example, 5 bytes give (5+2)/3*4 =
		// 8.
		byte[] output = new byte[(input.length + 2) / 3 * 4];
		int inp = 0, outp = 0;

		// Each full triple splits into four 6-bit indexes. The masks drop the sign bits that byte
		// promotion adds before shifting.
		for ( ; inp < input.length - 2; inp += 3) {
			output[outp++] = Base64EncMap[(input[inp  ] >>> 2) & 0x3F];
			output[outp++] = Base64EncMap[(input[inp  ] << 4 & 0x3F) | ((input[inp+1] >>> 4) & 0x0F)];
			output[outp++] = Base64EncMap[(input[inp+1] << 2 & 0x3F) | ((input[inp+2] >>> 6) & 0x03)];
			output[outp++] = Base64EncMap[(input[inp+2]) & 0x3F];
		}

		// One leftover byte gives two characters and two give three; '=' pads the rest. For
		// example, 5 bytes give 4 + 3 characters plus one '='.
		if (inp < input.length) {
			output[outp++] = Base64EncMap[(input[inp] >>> 2) & 0x3F];
			if (inp < input.length - 1) {
				output[outp++] = Base64EncMap[(input[inp+1] >>> 4 & 0x0F)| ((input[inp] << 4) & 0x3F)];
				output[outp++] = Base64EncMap[(input[inp+1] << 2) & 0x3F];
			}
			else {
				output[outp++] = Base64EncMap[(input[inp] << 4) & 0x3F];
			}
		}

		for ( ; outp < output.length; outp++){
			output[ outp ] = '=';
		}
		return output;
	}

	public final static String decodeToHex(String inStr){
		String outStr = null;
		if (inStr == null){
			outStr = null;
		}else
			if (inStr.equals("")){
				outStr = inStr;
			}else{
				outStr = Record.stringToByteStream(decode(inStr));
			}
		return outStr;
	}

	public final static String decode(String inStr){
		byte[] outbytes = null;
		byte[] inbytes;
		String outStr = null;
		if (inStr == null){
			outStr = null;
		}else
		if (inStr.equals("")){
			outStr = inStr;
		}else{
			try {
				inbytes = inStr.getBytes("8859_1");
				outbytes = decode(inbytes);
				outStr = new String(outbytes,"8859_1");
			} catch (UnsupportedEncodingException e) {
				/*
				 * This should never happen, since Java guarantees that the "ISO8859_1" encoding is 
				 * available.
				 */
				throw new Error(e.toString());
			}
		}
		return outStr;
	}

	public final static byte[] decode(byte[] input) {
		if (input == null) return null;
		int input_len = input.length;
		while (input[input_len - 1] == '=') input_len--;
		byte[] output = new byte[input_len - input.length / 4];

		// Overwrites the caller's array in place with the 6-bit values.
		for (int i = 0; i < input.length; i++)
			input[i] = Base64DecMap[input[i]];

		int out, in = 0;
		for (out = 0; out < output.length - 2; out += 3, in += 4) {
			output[out  ] = (byte)(input[in] << 2 & 0xFF | input[in+1] >>> 4 & 0x03);
			output[out+1] = (byte)(input[in+1] << 4 & 0xFF | input[in+2] >>> 2 & 0x0F);
			output[out+2] = (byte)(input[in+2] << 6 & 0xFF | input[in+3] & 0x3F);
		}

		// Leftover bytes are rebuilt one by one. For 5 bytes the loop fills bytes 0–2 and these
		// steps fill bytes 3 and 4.
		if (out < output.length)
			output[out] = (byte)(input[in] << 2 & 0xFF | input[in+1] >>> 4 & 0x03);

		if (++out < output.length)
			output[out] = (byte)(input[in+1] << 4 & 0xFF | input[in+2] >>> 2 & 0x0F);
		return output;
	}
}
