package browserClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class XMLparser implements ConstInterface {
	private int currIndex = 0;
	private String XMLdata = "";
	private int SARindex; 
	private Vector History = new Vector();
	private Compressor zipper = new Compressor();
	private ClientManager clientManager;
	private String charset = null; 
	private char paddingSpaces[] = null;
	
	private static final int XML_MIN_RANDOM = -48;
	private static final int XML_MAX_RANDOM = 47;
	/* key value that would be encoded as '<' */
	private static final int XML_ILLEGAL_RANDOM = -20; 

	private static final char XML_ZIP_FLAG = ',';

	protected String unScramble(String src, int fromIndex, int toIndex) {
		/* exclude the trailing end marker */
		toIndex--;
		/* locate the start of the 'scrambled' string */
		int strIndex = locateScramble(src, fromIndex);  
		/* check for zip flag */
		char zipPresent = src.charAt(strIndex - 1); 

		if (zipPresent == XML_ZIP_FLAG) {
			byte[] bData = null;
			char[] unzippedData = null, inputData = null;
			/* output string */
			String Outstr = null;
			int inputDataLen;

			if (charset == null)
				charset = clientManager.getGUIManager().getCharset();

			if (clientManager.getEnvironment().getDebugLevel() > 1) {
				/* if debugging, zipped data is in hex format */
				inputData = new char[(toIndex - strIndex + 1) / 2];
				int j = 0;
				for (int i=strIndex; i<=toIndex; i+=2) {
					// In debug mode, every two hex digits form one char.
					inputData[j++] = (char) (Character.digit(src.charAt(i), 16) * 16 + Character.digit(src.charAt(i + 1), 16));
				}
				inputDataLen = j;
			} else { 
				inputData = (Base64.decode(src.substring(strIndex, toIndex + 1))).toCharArray();
				inputDataLen = inputData.length; 
			}
			/* unzip the input data */
			unzippedData = zipper.deCompress(inputData, 0, inputDataLen - 1);
			// The cast keeps only the low 8 bits of each char.
			bData = new byte[unzippedData.length] ;
			
			/* convert from char[] to byte[] */
			for (int i=0; i<unzippedData.length; i++)
				bData[i] = (byte) unzippedData[i];

			try {
				/* convert to the specified character set */
				try {
					Outstr = new String(bData, charset);
				} catch (UnsupportedEncodingException e) {
					// The fallback charset stays set for later calls.
					charset = "8859_1";  
					Outstr = new String(bData, charset);
				}
			} catch (IOException ioe) {
				 // The retry can throw UnsupportedEncodingException, which is an IOException, and
				 // then ends in this Error.
				 if (Outstr == null) 
					throw new java.lang.Error("Unable to parse server message");
			} 
			return Outstr;
		}

		int len = toIndex - strIndex + 1;
		// The key char holds the random offset plus 80. Adding the integer square root of the
		// payload length rebuilds the column count scramble() used, because scrambling does not
		// change the length.
		int key = getScrambleKey(zipPresent) + (int) Math.sqrt(len);

		char[] result = new char[len];
		int resultIndex = 0, srcIndex = 0, sqrLen, rem;

		sqrLen = len / key;
		rem = len % key;

		/* read the scrambled data back column by column */
		while (resultIndex < len) {
			// Inverts scramble(). Each source column holds sqrLen chars, or one more for the first
			// rem columns, so moving to the same row of the next column skips sqrLen chars, plus
			// one while j <= rem. Example: "abcdefg" with key 2 arrives as "acegbdf"; sqrLen is 3
			// and rem is 1, so the passes read a,b then c,d then e,f then g.
			for (int i = srcIndex, j = 1; i < len && resultIndex < len; j++) {
				result[resultIndex++] = src.charAt(i + strIndex);
				i += sqrLen;
				if (j <= rem) i++;
			}
			srcIndex++;
		}

		return new String(result);
	}

	protected String unScramble(String src) { return unScramble(src, 0, src.length() - 1); }


	protected String getNextTag() {
		String tag;
		int len = XMLdata.length() - 1;

		// Fewer than two chars left from currIndex means there is no tag.
		if ((len - currIndex) <=0 ) return null;

		int endTagOffset = XMLdata.indexOf(">",currIndex);

		if ( endTagOffset == -1) return null;

		tag = XMLdata.substring(currIndex, endTagOffset);

		int startTagOffset;
		// Skips the first char and anything before the first letter or '/', so a closing tag keeps
		// its '/'. Example: "< /td a=1>" gives "/td". currIndex is not moved.
		for (startTagOffset=1; startTagOffset < tag.length(); startTagOffset++) {
			char tagChar = tag.charAt(startTagOffset);
			if (Character.isLetter(tagChar) || tagChar =='/') 
				break;
		}
		if (startTagOffset >= tag.length()) return null;

		int spaceIndex = tag.indexOf(" ",startTagOffset);

		int startTagIndex = startTagOffset;

		if (spaceIndex == -1) 
			return tag.substring(startTagIndex);
		else
			return tag.substring(startTagIndex, spaceIndex);
	}

	protected void add2CurrIndex(int add) { currIndex += add; }

	protected String getXMLsubstring(int end) { return XMLdata.substring(currIndex,end); }

	/**
	 * Locates the index within str of the first occurrence of any of the strings
	 * in the array.
	 * This method starts at fromOffset; strings that are no longer found are set to null.
	 * @param str string to search within
	 * @param strArr array of strings to search for
	 * @return the int index of the nearest occurrence of any of the strings
	 */
	private int indexOf(String str, String[] strArr, int fromOffset) {
		int rc = -1;

		for (int i=0; i<strArr.length; i++) {
			if (strArr[i] != null) {
				int found = str.indexOf(strArr[i], fromOffset);

				if (found == -1)
					strArr[i] = null;
				else if ((found < rc) || (rc == -1)) {
					rc = found;
					// SARindex is instance state. searchAndReplace reads it back, and push() and
					// pop() save and restore it.
					SARindex = i;
				}
			}
		}
		if (rc>-1) return rc; else {SARindex = -1; return -1;}
	}

	protected static String reverse(String str) {
		if (str == null) return null;
			int len = str.length();
			char[] result = new char[len];
			for (int i=len-1, j=0; i>=0; i--,j++) {
				result[j] = str.charAt(i);
			}
			return new String(result);
	}

	protected static String getEmptyValue(boolean addSep) {
		char nullChar = (char) 0x0; 
		
		String ev = new StringBuffer().
						append("0,0,").
						append(nullChar).append(',').
						append(nullChar).append(';').
            			toString();

		if (addSep) return ev;
		else return "";
	}

	private static int randomScramble(int len) {
		int rc;
		int low_r = XML_MIN_RANDOM;
		int high_r = XML_MAX_RANDOM;
		double root = Math.sqrt(len);

		// Clamping to half the square root keeps sqrLen = sqrt(len) + rc at least half the root.
		if ( low_r < (int) (-1.0 * root / 2.0) ) 
			low_r = (int) (-1.0 * root / 2.0);
		if ( high_r > (int) (root / 2.0) )  
			high_r = (int) (root / 2.0);
		
		// Math.random() is below 1, so rc runs from low_r to high_r - 1. For len 0 to 3 both
		// bounds are 0, so rc is 0.
		rc = (int) (Math.random() * (high_r - low_r)) + low_r;
		
		if (rc == XML_ILLEGAL_RANDOM)
			rc++;
		return rc;
	}

	/**
	 * Break up a string into items using a delimiter, starting after the first character.
	 * NOTE: assumes one character long DELIMITING format.
	 *
	 * @param str the source string.
	 * @param delim the delimiting character.
	 * @param useExtraStripping if 'true' strip extra info, if 'false' don't.
	 * @param maxItems the maximum amount of items to get.
	 * @return an enumeration of the items that were delimited by the delim character.
	 */
	protected Enumeration getReflist(String str, char delim, boolean useExtraStripping, int maxItems) {

		StringBuffer ref = new StringBuffer();
		Vector tmp = new Vector();
		int refCount = 0;

		// Index 0 is skipped. Example: ";1;2" gives "1" and "2".
		for (int i=1; i<str.length(); i++) {
			char ch= str.charAt(i);
			if (ch=='\\' || ch==delim) {
				if (ch==delim) {
					tmp.addElement(ref.toString());
					ref = new StringBuffer();
					// A negative maxItems never matches, so every item is read. When the limit is
					// reached, an empty item is still added after the loop.
					if (++refCount == maxItems) break;
				} else if (ch=='\\') {
					// Without extra stripping, the backslash is kept unless it escapes the
					// delimiter. The char after a backslash is always appended and is never
					// treated as a delimiter. A trailing backslash throws
					// StringIndexOutOfBoundsException.
					if (!useExtraStripping && (str.charAt(i+1)!=delim))
						ref.append(str.charAt(i));
						ref.append(str.charAt(++i));
				}
			} else ref.append(ch);
		}

		tmp.addElement(ref.toString());

		return tmp.elements();
	}

	/**
	 * Replaces the taskURL reference of the current tag with the evaluated
	 * XML island data of the task and moves currIndex back to the replacement point.
	 */
	protected void evaluatedTaskURL(int i, Task T, GUIManager GM) {

		String taskKey = null;
        String taskHREF=null;
        int tmpKeyIndex = -1;

        String cdata = "";
        Enumeration Rkeys = null;
        String[] Ldelimiters = { "\\\\", "\\n", "\\r" };
        String[] Rdelimiters = { "\\", "\n", "\r" };
        String[] delimiters2 = { "\\\\", "\\-" };
        String[] Rdelimiters2 = { "\\", "-" };
        int winNum = T==null? 0 : T.getWinNum();

		int ind = getXMLdata().indexOf(">", getCurrIndex());
		if (ind != -1 && ind < getXMLdata().length()) {
			int stInd = 0;
			// Moves currIndex just past "taskURL". The first quoted value after it becomes the
			// task key.
			stInd = getXMLsubstring(ind).indexOf("taskURL") + ("taskURL").length();
			add2CurrIndex(stInd);

			Vector v = getTokens(getXMLsubstring(ind), "\"");
            taskKey = (String) v.elementAt(1);
		}

    	String[] evalStrings = GM.getXMLIslandData(i, winNum, taskKey);

        String evalString = searchAndReplace(
        	evalStrings[1].substring(("<empty><!--").length(), evalStrings[1].length() - ("--></empty>").length()), delimiters2, Rdelimiters2);

		if (clientManager.isScrambled() && evalString.length()>0)
			evalString = unScramble(searchAndReplace(evalString, Ldelimiters, Rdelimiters));

		// Each "[:" is replaced by the next ';'-separated ref, and the search starts again from
		// the beginning each time. A ref that contains "[:" is replaced in turn, and more markers
		// than refs throws NoSuchElementException.
		for (Rkeys = getReflist(evalStrings[0],';',true,-1), tmpKeyIndex = evalString.indexOf("[:");
			(tmpKeyIndex != -1); tmpKeyIndex = evalString.indexOf("[:")) {
				evalString =	evalString.substring(0, tmpKeyIndex)
                        			.concat((String) Rkeys.nextElement())
                        			.concat(evalString.substring(tmpKeyIndex + 2));
        }

		clientManager.writeQcToLog("the "+taskKey+" data is:------->");
		clientManager.writeQcToLog(evalString);

		// Text from the char before "taskURL" through the next '>' after the tag's own '>' is
		// replaced by evalString.
		String final_cdata = getXMLdata().substring(0, getCurrIndex()-("taskURL").length()-1);

        int end = getXMLdata().indexOf(">", ind + 1);
        final_cdata = final_cdata.concat(evalString).concat(getXMLdata().substring(end + 1));

		setXMLdata(final_cdata);

		// Puts currIndex at the splice point so parsing continues inside the inserted data.
		setCurrIndex(getCurrIndex()-(("taskURL").length()+1));
        return;
    }

	protected static String DeleteStringsFromEnds(String str, String delimiter) {
		if (str.startsWith(delimiter)) str = str.substring(delimiter.length());
		if (str.endsWith(delimiter)) str = str.substring(0, str.length() - delimiter.length());
		if (str.length() == 0) return null;
		return str;
	}

	public static int blobPrefixLength(String bpref) {
		try {
			StringTokenizer st = new StringTokenizer(bpref, ",;");
			int i = 0, len = 0;
			// Adds up the first four fields plus one delimiter each. For "0,0,\0,\0;" this gives
			// 8, the full length. StringTokenizer merges adjacent delimiters, so an empty field
			// shifts the count. Fewer than four fields end in an Error.
			do { len += st.nextToken().length() + 1; } while (++i < 4);
			return len;
		} catch (Exception e) {
			throw new Error(" in XMLparser.blobPrefixLength invalid format");
		}
	}

	protected int getCurrIndex(){ return currIndex; }


	protected void setCurrIndex(int index) { currIndex = index; }


	/**
	 * History is a stack of triples (currIndex, XMLdata, SARindex) pushed in that order, so they
	 * are read back in reverse. Fewer than three entries throws ArrayIndexOutOfBoundsException.
	 */
	protected void pop() {
		int vSize = History.size();
		Integer SI = (Integer) History.elementAt(vSize-1);
		SARindex = SI.intValue();
		XMLdata = (String) History.elementAt(vSize-2);
		Integer I;
		I = (Integer) History.elementAt(vSize-3);
		currIndex = I.intValue();
		History.setSize(vSize-3);
	}

	protected String padStr(String ins, int padSize) {
		StringBuffer appendTo = null;
		int padLength = padSize - ins.length();

		if (padLength > 0) {
			// The space buffer is replaced only when it is too short, and only its first padLength
			// chars are used. Strings at or above padSize come back unchanged.
			if (paddingSpaces == null || paddingSpaces.length < padLength) {
				paddingSpaces = new char[padLength];
				for (int i=0; i<padLength; i++)
					paddingSpaces[i] = ' ';
			}
			appendTo = new StringBuffer(ins);
			appendTo.append(paddingSpaces, 0, padLength);
			ins = appendTo.toString();
		}
		return ins;
	}

	/**
	 * Replace every occurrence of a string in the target string object with a new string.
	 * @param str The source string
	 * @param out string to replace
	 * @param in string to replace 'out' with
	 * @return a string object with the replaced substring.
	 */
	protected static String searchAndReplace(String str, String out, String in) {

		int curr = 0, j = 0;
		int i = str.indexOf(out);
		if (i == -1) return str;

		StringBuffer strbuff = new StringBuffer(str.length());
		for(;i != -1; i = str.indexOf(out, curr)) {
			strbuff.append(str.substring(curr, i).concat(in));
			curr = i + out.length();
		}

		strbuff.append(str.substring(curr));
		return strbuff.toString();
	}

	/**
	 * A Vector equivalent of searchAndReplace(String, String, String).
	 * @param source the source vector of strings
	 * @param out a single string to replace
	 * @param in a single string to replace the out string with
	 */
	protected static void searchAndReplace(Vector source, String out, String in)
	{
		String tmp = null;
		if (source!=null)
		{
			int size=source.size();
			for (int i=0; i<size; i++) {
				tmp = (String) source.elementAt(i);
				if (tmp != null && tmp.indexOf(out)!=-1)
					source.setElementAt(searchAndReplace(tmp, out, in), i);
			}
		}
	}

	/**
	 * Replace every occurrence of a string in the target string object with a new string.
	 * @param str The source string
	 * @param outArr array of strings to replace
	 * @param inArr array of strings to replace the outArr strings with. The arrays
	 * are indexed so there is a one to one correlation.
	 * @return a string object with the replaced substring.
	 */
	protected String searchAndReplace(String str, String[] outArr, String[] inArr) {

		try {
			int curr = 0, j = 0;
			SARindex=0;
			// indexOf() sets patterns that no longer occur to null so later calls skip them.
			// Working on a clone keeps the caller's array intact.
			String [] arr = outArr.clone();
			int i = indexOf(str, arr, curr);
			if (i == -1) return str;

			StringBuffer strbuff = new StringBuffer(str.length());
			// Scanning resumes after each replacement, so inserted text is never scanned again.
			// For example, ChangeSpecial turns the three chars \\n into the two chars \n, not into
			// a newline.
			for(;i != -1; i = indexOf(str, arr, curr)) {
				strbuff.append(str.substring(curr, i).concat(inArr[SARindex]));
				curr = i + arr[SARindex].length();
			}

			strbuff.append(str.substring(curr));
			return strbuff.toString();
		} finally {
		}
	}

	/**
	 * Replace every occurrence of a string in the target string object with a new string.
	 */
	protected String ChangeSpecial(final String str) {
		return  searchAndReplace(str, 
			new String[] { "\\\\","\\q", "\\o", "\\l", "\\g", "\\e", "\\r", "\\n" },
			new String[] { "\\", "\"", "'", "<", ">", "=", "\r", "\n" });
	}

	protected String ChangeToSpecial(final String str) {
		return searchAndReplace(str,
			new String[] { "\\", "\"", "<", ">", "=", "\r", "\n" },
			new String[] { "\\\\","\\q", "\\l", "\\g", "\\e", "\\r", "\\n" });
	}

	protected XMLparser(ClientManager clientManager) {
		this.clientManager = clientManager;
	}

	/**
	 * Wrapper for Integer.parseInt() that strips out the beginning and end character
	 * if it is a quote string.
	 */
	protected static int getInt(String str) {
		// A value that is only quotes becomes null, so this throws NullPointerException.
		return Integer.parseInt(DeleteStringsFromEnds(str,"\"").trim());
	}

	/**
	 * Strips the blob prefix, up to and including the first ';'.
	 */
	protected static String removeBlobPrefix(String content) {

		if (content != null) {
			int indx = content.indexOf(';');
			if (indx < 0)
				System.out.println("Error: invalid blob prefix");
	
			// If there is no ';', indx is -1 and the whole content is returned.
			return content.substring(indx + 1);
		}
		return null;
	}

	protected static Vector getTokens(String s, String delim, boolean autoTrim) {
		Vector v = new Vector();
		StringTokenizer st = null;
		int i = 0;

		// StringTokenizer drops empty tokens, so an empty "" value would vanish and break the
		// name/value parity. Converting it to " " first prevents this: a="" b="2" yields a, " ",
		// b, 2.
		if (autoTrim) s = convertEmptyAttrs(s.trim());

		st = new StringTokenizer(s, delim, false);

		while (st.hasMoreTokens()) {
			String tmp = st.nextToken();

			// Even tokens are attribute names, trimmed and stripped of their '='. Odd tokens are
			// values and stay as they are.
			if (i % 2 == 0 && autoTrim) {
				tmp = tmp.trim();
				if (tmp.endsWith("=")) {
					tmp = tmp.substring(0, tmp.length() - 1);
         		}
			}

			if (tmp == null)
				throw new java.lang.Error("in xmlParser.getTokens() null token value");
		
			v.addElement(tmp);
   		++i;
		}
		return v;
	}

	protected static Vector getTokens(String s, String delim) {
		return getTokens(s, delim, true);
	}

	private static int getScrambleKey(char c) { return (int) c - 80; }

	protected void push() {
		History.addElement(new Integer(currIndex));
		History.addElement(XMLdata);
		History.addElement(new Integer(SARindex));
	}

	protected static boolean getBoolean(String str) {

		// An empty string throws StringIndexOutOfBoundsException.
		if (str.charAt(0) != '1') return false;
		else return true;
	}

	protected static String rtrim(String s) {
		if (s == null || s.length() == 0) return s;

		int i=0;

		// Only ' ' is trimmed. An all-space string yields "".
		for (i=s.length()-1; (i >= 0 && s.charAt(i) == ' '); i--); i++;

		return (i < s.length()) ? s.substring(0,i) : s;
	}

	protected static String addDefaultBlobPrefix(String content) {
		if (content != null)
			return ( getEmptyValue(true) + content );
		else
			return content;
	}

	public static String getEmptyBlobPrefix(char size) {
		char nullChar = (char) 0x0; 
		
		return new StringBuffer().
						append("0,0,").
						append(nullChar).append(",").
						append(size).toString();
	}

	static String replaceStringTokens(String in, String delim, int num, String out) {
		int newStart = 0, prevStart = 0, delimLength = delim.length();
		String tmp = in;

		if (out != null) {
			// Replaces the num-th occurrence of delim, counting from 1, with out. Example: "a,b,c"
			// with ",", 2 and ";" gives "a,b;c". If there are fewer occurrences, or out is null,
			// the input comes back unchanged.
			for (int i=0; i < num && newStart != -1; ++i) {
				if (i == 0) newStart = prevStart; else newStart += delimLength;
				newStart = in.indexOf(delim, newStart);
			}
			if (newStart != -1) 
				tmp = new StringBuffer().append(in.substring(0, newStart)).
								append(out).
                                                                append(in.substring(newStart + delimLength, in.length())).
										toString();
		}	
		return tmp;
	}

	protected String getXMLdata(){ return XMLdata; }

	protected void setXMLdata(String data){ 
		
		// The stored data is trimmed, so offsets taken on untrimmed input may shift.
		if (data != null) XMLdata = data.trim(); else XMLdata = null;
	}

	private static String convertEmptyAttrs(String s) {
		/** convert empty attibutes <BR><I>(i.e., &lt;TD ALIGN="" VALIGN=""&gt;) to &lt;TD ALIGN=" " VALIGN=" "&gt;</I>
		 *  <BR>this makes it easier to tokenize the attribute list of the tag <P>
		 *  <B>PLEASE UNDERSTAND THE IMPLICATIONS BEFORE EDITING!</B>
		 */

		String pattern = "\"\"";
    	for (int i=0; (i = s.indexOf(pattern, i)) != -1; ) {
         	s = s.substring(0, i+1) + " " + s.substring(i+1);
		}
		return s;
    }

	protected void setCurrIndex2EndOfTag() {

		// If no '>' follows, currIndex goes back to 0.
		currIndex = XMLdata.indexOf(">",currIndex) + 1;
	}

	protected static String copyAndCheckBlobPrefix(String cvalue, boolean valuePrefixBoolean, boolean paddingBoolean) {	

		String tv = cvalue;

		// The prefix is added or removed only when the flags differ.
		if (valuePrefixBoolean && !paddingBoolean) 
			tv = removeBlobPrefix(cvalue);
		else if (!valuePrefixBoolean && paddingBoolean) 
			tv = addDefaultBlobPrefix(cvalue);

		return tv;
	}

	/**
	 * Scrambles a string by writing it out column by column; the first
	 * character encodes the random key and '_' terminates the result.
	 * @param str the String object to edit.
	 * @return the editted string object.
	 */
	protected static String scramble(String str) {

		int i, j;
		int len = str.length();
		int scramble = randomScramble(len);
		int sqrLen = (int) Math.sqrt(len) + scramble;

		StringBuffer result = new StringBuffer(len + 1);

		// The offset is stored plus 80, and getScrambleKey subtracts it again.
		result.append((char) (scramble + 80));

		for (i = 0; i < sqrLen; i++)
			for (j = i; j < len; j += sqrLen)
				result.append(str.charAt(j));

		result.append('_');

		return result.toString();
	}

	private static int locateScramble(String src, int pos) {
		while( pos < src.length() && Character.isWhitespace(src.charAt(pos)))
			++pos;
		return ++pos;
	}
}
