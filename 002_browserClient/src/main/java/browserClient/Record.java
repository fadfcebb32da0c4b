package browserClient;

import java.util.StringTokenizer;
import java.util.Vector;

public class Record implements ConstInterface, Cloneable {

	//////////////////////////////////////////////////////////////////////////////////////////////////// members
	//////////////////////////////////////////// record id //////////////////////////////////////////////////
	private int id             = Integer.MIN_VALUE;
	/**
	 * Boxed id, kept in step with id by setId.
	 */
	private Integer hashKey;
	//////////////////////////////////////////// record mode ////////////////////////////////////////////////
	private char mode          = ' ';
	private int addAfter;
	//////////////////////////////////////////// record data ////////////////////////////////////////////////
	private String [] fieldsData;
	//////////////////////////////////////////// record flags ////////////////////////////////////////////////-
	private byte [] flags        = null;
	private byte [] flagsHistory = null;
	//////////////////////////////////////////// corresponding field table //////////// ////////////////////////
	private FieldsTable fldTab   = null;
	//////////////////////////////////////////// modification flag //////////////////////////////////////////
	private boolean modified   = false;
	//////////////////////////////////////////// update from server flag ////////////////////////////////////
	private boolean updated    = false;
	//////////////////////////////////////////// data-view this rec. belong to //////////////////////////////
	private DataView dv  = null;
	//////////////////////////////////////////// new record flag ////////////////////////////////////////////
	private boolean newRec     = false;
	//////////////////////////////////////////// in compute flag ////////////////////////////////////////////
	private boolean inCompute     = false;
	private boolean inRecompute     = false;
	private boolean inForceUpdate     = false;
	//////////////////////////////////////////// computed flag //////////////////////////////////////////////
	private boolean computed      = false;
	//////////////////////////////////////////// late compute flag //////////////////////////////////////////
	private boolean lateCompute   = false;
	//////////////////////////////////////////// dynamic comp. refrences ////////////////////////////////////
	private Vector dcRefs  = null;
	//////////////////////////////////////////// list pointers //////////////////////////////////////////////
	private Record next  = null;
	private Record prev  = null;
	//////////////////////////////////////////// significant number size ////////////////////////////////////
	private int significantNumSize;
	//////////////////////////////////////////// send this rec. to server flag /////////////////////////////
	private boolean sendToServer         = true;
	//////////////////////////////////////////// general members ///////////////////////////////////////////
	private final ClientManager clientManager;
	private final XMLparser xmlParser;
	private final UtilStrByteMode utilStrByteMode;
	//////////////////////////////////////////// field flags ///////////////////////////////////////////////
	protected final static byte FLAG_NULL             = 1;
	protected final static byte FLAG_INVALID          = 2;
	protected final static byte FLAG_MODIFIED         = 4;
	protected final static byte FLAG_UPDATED          = 8;
	protected final static byte FLAG_CRSR_MODIFIED    = 16;
	protected final static byte FLAG_VALUE_NOT_PASSED = 32;
	//////////////////////////////////////////// for changeDcRefCount() (static) //////////////////////////////////
	protected final static boolean INCREASE = true;
	protected final static boolean DECREASE = false;

	private void setId(int id)
	{
		this.id = id;
		hashKey = new Integer(this.id);
	}

	protected int getId()
	{
		return id;
	}

	private boolean initElements(Vector attributes)
	{
		// init all xml record's element
		String val      = null;
		String flagsStr = null;

		// peek for the containing DataView being the current one first,
		// fillFieldsData() depends on it
		boolean peekIsCurrRec = peekIsCurrRec(attributes);

		// Attributes come as name/value pairs, so the list must have an even length.
		for (int attrIdx = 0; attrIdx < attributes.size();)
		{
			String currName = (String)attributes.elementAt(attrIdx++);
			String currValue= (String)attributes.elementAt(attrIdx++);
			if (currName.equals("mode"))
				mode = currValue.charAt(0);
			else if (currName.equals("id"))
				setId(XMLparser.getInt(currValue));
			else if (currName.equals("val"))
				val = xmlParser.ChangeSpecial(currValue);
			else if (currName.equals("curr_rec"))
				; // already peeked
			else if (currName.equals("add_after"))
				addAfter = XMLparser.getInt(currValue);
			else if (currName.equals("flags"))
				flagsStr = currValue;
			else if (currName.equals("modi"))
				modified = true;
			else if (currName.equals("dc_refs"))  // sets also dcRefs at DataView!
				fillDCRef(currValue);
			else
				clientManager.writeErrorToLog("in Record.initElements() unknown attribute: "+currName);
		}
		// Fields are filled only after the loop because "val" and "flags" may come in any order.
		fillFieldsData(val, flagsStr, peekIsCurrRec);

		// Returns the value of the curr_rec attribute.
		return peekIsCurrRec;
	}

	protected void setInForceUpdate(boolean v)
	{
		inForceUpdate = v;
	}

	protected Vector getDcRefs()
	{
		return dcRefs;
	}

	private void checkFlags(int index)
	{
		// Throws Error, not Exception; isSameRecData catches it and reports the records as
		// unequal.
		if	(flags == null || index >= fldTab.getSize() || index < 0)
			throw new Error("Cannot find flags");
	}

	protected void setDcRefs(Vector dcRefs)
	{
		this.dcRefs = dcRefs;
	}

	private boolean peekIsCurrRec(Vector attributes)
	{
		// peek the value of the "curr_rec" attribute of this Record and return it
		for (int attrIdx = 0; attrIdx < attributes.size();)
		{
			String currName = (String)attributes.elementAt(attrIdx++);
			String currValue= (String)attributes.elementAt(attrIdx++);

			if (currName.equals("curr_rec")) {
				return XMLparser.getBoolean(currValue);
			}
		}
		return false;
	}

	protected void setNewRec()
	{
		newRec = true;
	}

	protected void setModified()
	{
		// explicitly set record's modification flag
		modified = true;
	}

	protected void resetModified()
	{
		// reset record's modification flag
		modified = false;
	}

	private void setInitialFldVals(boolean forNewRec)
	{
		// set initial value of all fields:
		// immediately apply "new record value" function of field if exists,
		// otherwise use the field's default value
		int sizeFld = getSizeFld(true);

		for (int fldIdx = 0; fldIdx < sizeFld; ++fldIdx)
		{
			// Only empty slots are filled, so values already read from XML stay.
			if (fieldsData[fldIdx] == null)
			{
				Field fld = fldTab.getField(fldIdx);
				fieldsData[fldIdx] = fld.getNewRecValue(forNewRec);
				// if still null, then we have a default value of some type
				if (fieldsData[fldIdx] == null)
					fieldsData[fldIdx] = fld.getDefaultValue();
			}
		}
	}

	/**
	 * Each char becomes at least two upper-case hex digits, e.g. "A\n" gives "410A". Chars above
	 * 0xFF give more digits and do not come back through byteStreamToString, which reads pairs.
	 */
	protected static String stringToByteStream(String str)
	{
		String tmp = null;
		int i = 0;
		StringBuffer retVal = new StringBuffer(str.length()*2);
		for (;i<str.length();i++)
		{
			tmp = Integer.toHexString(str.charAt(i));
			while (tmp.length()<2)
				tmp = '0'+tmp;
			retVal.append(tmp);
		}
		return retVal.toString().toUpperCase();
	}

	protected boolean isFldModified(int index)
	{
		// return true if field is modified and false otherwise
		checkFlags(index);

		if ( (flags[index] & FLAG_MODIFIED) != FLAG_MODIFIED )
			return false;
		return true;
	}

	protected void setComputed(boolean computed)
	{
		this.computed = computed;
	}

	private int getSizeFld(boolean mainFields)
	{
		if (mainFields)
			return fldTab.getSize();
		return fldTab.getRMSize();
	}

	protected void setSendToServer(boolean sendToServer)
	{
		this.sendToServer = sendToServer;
	}

	private void fillDCRef(String value)
	{
		// The value holds "ditIdx,dcId" items separated by "$", e.g. "3,7$5,9". Each item adds one
		// count in the data view.
		StringTokenizer tokenizer = new StringTokenizer(value, "$");
		int numOfTokens = tokenizer.countTokens();

		// first init dcRefs:
		dcRefs = new Vector<DcItem>();
		dcRefs.setSize(numOfTokens);

		// second for each token (to seperate dit index and dc id):
		for (int i=0; i< numOfTokens ; i++)
		{
			String token = tokenizer.nextToken();
			DcItem dcItem = new DcItem(token);
			// add to dcRefs:
			dcRefs.setElementAt(dcItem, i);
			// increase ref counter in dv(!):
			dv.incDcRefCount(dcItem.dcId);
		}
	}

	/**
	 * Clear flags history.
	 */
	protected void clearFlagsHistory()
	{
		for (int i=0; i<flags.length; i++)
			flagsHistory[i] = 0;
	}

	protected boolean inCompute()
	{
		return inCompute;
	}

	protected void setInRecompute(boolean inRecompute)
	{
		this.inRecompute = inRecompute;
	}

	/**
	 * Reads two hex digits per char, since Java evaluates the two charAt(i++) calls left to right.
	 * An odd-length input throws.
	 */
	private static String byteStreamToString(StringBuffer byteStream)
	{
		StringBuffer strBfr = new StringBuffer(byteStream.length()/2);
		int i = 0;
		while (i<byteStream.length())
		{
			strBfr.append((char)Integer.parseInt(""+byteStream.charAt(i++)+byteStream.charAt(i++),16));
		}
		return strBfr.toString();
	}

	protected static String byteStreamToString(String byteStream)
	{
		return byteStreamToString(new StringBuffer(byteStream));
	}

	protected void clearFlag(int index, byte flagType)
	{
		checkFlags(index);

		// use bit logic to reset flag
		flags[index] = (byte)(flags[index] & ~flagType);
	}

	protected void setInCompute(boolean inCompute)
	{
		// Leaving compute marks the record computed.
		if (!inCompute)
			setComputed(true);

		this.inCompute = inCompute;
	}

	/**
	 * @return the record's XML description
	 */
	public String toString()
	{
		StringBuffer strBfr = new StringBuffer();
		buildXML(strBfr, dv.getCurrRec() != null && dv.getCurrRec().getId() == id);
		return strBfr.toString();
	}

	// ****************************** flag functions *********************************************
	protected void setFlag(int index, byte flagType)
	{
		checkFlags(index);

		// use bit logic to set flag
		flags[index] = (byte)(flags[index] | flagType);
		// Only the cursor-modified bit is mirrored into flagsHistory. clearFlag never removes it
		// there; only clearFlagsHistory does.
		if (flagType == FLAG_CRSR_MODIFIED)
			flagsHistory[index] = (byte)(flagsHistory[index] | flagType);
	}

	private int getFromFldIdx(boolean mainFields)
	{
		if (mainFields)
			return 0;
		return fldTab.getRMIdx();
	}

	private void buildFieldsData(StringBuffer strBfr, boolean mainFields)
	{

		String searchStrList [] = {"\\", "\"", "<", ">", "="};
		String replaceStrList[] = {"\\\\","\\q","\\l","\\g","\\e"};
		StringBuffer fieldsDataBfr = new StringBuffer();

		int fromFldIdx = getFromFldIdx(mainFields);
		int sizeFld = getSizeFld(mainFields);
		int fldIdx = fromFldIdx;
		for( ; fldIdx<fromFldIdx+sizeFld; ++fldIdx) {
			if ( FLAG_VALUE_NOT_PASSED == (flags[fldIdx] & FLAG_VALUE_NOT_PASSED) )
				continue;
			String Value = getFieldValue(fldIdx);
			if(Value == null)
				throw new Error("in Record.buildFieldsData() null field value!\nField id: " + fldIdx);
			switch(fldTab.getType(fldIdx)) {
				case 'A':
					Value = XMLparser.rtrim(Value);
					int fromIndex = 0;
					int srcLength = Value.length();
					String toInsert;
					while (true) {
						// Each run of zero characters gets its own block: a header of 0x8000 plus
						// the length of the text before it, that text, a 4-digit count of zeros,
						// then two hex digits per zero. E.g. "ab\0\0c" is sent as "8002ab" "0002"
						// "0000" and then "0001c".
						int currZeroIndex = Value.indexOf(0, fromIndex);
						if (currZeroIndex == -1) {
							toInsert = Integer.toHexString(srcLength-fromIndex).toUpperCase();
							int toInsertLen = toInsert.length();
							for (int i=0; i<4-toInsertLen; i++)
								fieldsDataBfr.append('0');
							fieldsDataBfr.append(toInsert);
							if (fromIndex>0)
								Value = Value.substring(fromIndex, srcLength);
							fromIndex = srcLength;
							break;
						}
						toInsert = Integer.toHexString(currZeroIndex-fromIndex+32768).toUpperCase();
						fieldsDataBfr.append(toInsert);
						fieldsDataBfr.append(Value.substring(fromIndex, currZeroIndex));
						int totalChrCnt = 1;
						while (totalChrCnt<srcLength-currZeroIndex && Value.charAt(currZeroIndex+totalChrCnt)==0)
							totalChrCnt++;
						toInsert = "0000"+Integer.toHexString(totalChrCnt).toUpperCase();
						fieldsDataBfr.append(toInsert.substring(toInsert.length()-4));
						fromIndex = currZeroIndex;
						while(totalChrCnt>0) {
							toInsert = "0"+Integer.toHexString(Value.charAt(currZeroIndex)).toString();
							fieldsDataBfr.append(toInsert.substring(toInsert.length()-2));
							totalChrCnt --;
							fromIndex++;
						}
						// A value that ends in zeros closes with an empty "0000" block and clears
						// Value, so nothing more is appended after the switch.
						if (fromIndex >= srcLength) {
							fieldsDataBfr.append("0000");
							Value = "";
							break;
						}
					}
					break;
				case 'N':
				case 'D':
				case 'T':
					// Only the first significantNumSize hex digits of a number are sent: as hex
					// text at debug level above 1, otherwise as the raw bytes in Base64.
					if (clientManager.getEnvironment().getDebugLevel() > 1) {
						Value = Value.substring(0, significantNumSize);
					} else {
						Value = Base64.encode(byteStreamToString(Value.substring(0, significantNumSize)));
					}
					break;
				case 'V':
				case 'O':
					int fromIdx = 0;
					int totalSrcLen = Value.length();
					String toIns;
					while (true) {
						// Values are cut into chunks of 32767 characters. Each full chunk gets
						// header "FFFF" (0x8000 plus 0x7FFF) and an empty "0000" zero count, and
						// the last chunk gets a plain 4-digit length. E.g. 70000 characters give
						// two "FFFF" chunks, then header "1172" (4466).
						if (totalSrcLen < (fromIdx + 32767)) {
							toIns = Integer.toHexString(totalSrcLen-fromIdx).toUpperCase();
							int toInsLen = toIns.length();
							for (int i=0; i<4-toInsLen; i++)
								fieldsDataBfr.append('0');
							fieldsDataBfr.append(toIns);
							if (fromIdx>0)
								Value = Value.substring(fromIdx, totalSrcLen);
							if (clientManager.getEnvironment().getDebugLevel() > 1) {
								Value = stringToByteStream(Value);
							} else {
								Value = Base64.encode(Value);
							}
							fromIdx = totalSrcLen;
							break;
						} else {
							fieldsDataBfr.append("FFFF");
							if (clientManager.getEnvironment().getDebugLevel() > 1) {
								fieldsDataBfr.append(stringToByteStream(Value.substring(fromIdx, fromIdx+32767)));
							} else {
								fieldsDataBfr.append(Base64.encode(Value.substring(fromIdx, fromIdx+32767)));
							}
							fieldsDataBfr.append("0000");
							fromIdx += 32767;
						}
						// A value of whole chunks closes with an empty "0000" chunk and clears
						// Value, so nothing more is appended after the switch.
						if (fromIdx >= totalSrcLen) {
							fieldsDataBfr.append("0000");
							Value = "";
							break;
						}
					}
					break;
				default:
					break;
			}
			fieldsDataBfr.append(Value);
		}
		String fieldsData = fieldsDataBfr.toString();

		// An empty result is sent as one space, so the val attribute is never empty.
		if(fieldsData.length()==0)
			fieldsData = " ";

		// escape the value for being inserted into XML attribute
		strBfr.append(xmlParser.searchAndReplace(fieldsData, searchStrList, replaceStrList));	
	}

	protected boolean isNull(int index)
	{
		// return true if field is null and false otherwise
		checkFlags(index);

		if ( (flags[index] & FLAG_NULL) != FLAG_NULL )
			return false;
		return true;
	}

	protected boolean isNewRec()
	{
		return newRec;
	}

	protected boolean isComputed()
	{
		return computed;
	}

	protected void copyCrsrModifiedFlags(Record e)
	{
		for (int i=0, size=fldTab.getSize(); i<size ; i++)
		{
			// All other flag bits of this record are cleared; only e's cursor-modified bit
			// survives.
			flags[i] = e.flags[i];
			flags[i] &= FLAG_CRSR_MODIFIED;
		}
	}

	// get next spanned string value from the given data string, starting at recursDataSt;
	// return the length of the consumed part of the data string
	//
	// data: the data string to pick the value from
	// recsize: the size of the first chunk
	// recursDataSt: the starting position within <data> (from where to read)
	// valueType: field type; 'O' and 'V' chunks hold byte strings, others numeric encodings
	// dest: the destination where the extracted and decoded information is to be appended
	// notBase64: true if the chunks are hex byte streams, false if they are base64 encoded
	protected static int getSpannedField(String data, int recsize, int recursDataSt, char valueType, StringBuffer dest, boolean notBase64)
	{
		int index = recursDataSt + recsize;
		int startPos = recursDataSt;
		if(index > data.length())
			throw new Error("in Record.getSpannedField() data string too short:\n" + data);
		dest.setLength(0);
		String tmp = data.substring(recursDataSt, recursDataSt + recsize);
		tmp = getString(tmp, valueType, notBase64);
		dest.append(tmp);
		recursDataSt += recsize;
		// After a chunk comes a 4-digit count of characters sent as two hex digits each, the zero
		// run that buildFieldsData writes.
		int newblocklen = Integer.parseInt(data.substring(recursDataSt, recursDataSt + 4), 16);
		recursDataSt += 4;
		if(notBase64)
			recsize = newblocklen * 2;
		else
			recsize = (newblocklen + 2)/3*4;
		index = recursDataSt + recsize;
		if(index > data.length())
			throw new Error("in Record.getSpannedField() data string too short:\n" + data);
		for(; recursDataSt < index; recursDataSt += 2)
			dest.append((char)Integer.parseInt(data.substring(recursDataSt, recursDataSt + 2), 16));

		// The next 4-digit header: if its high bit is set, another spanned block follows and is
		// read recursively; otherwise it is the length of the final chunk.
		int lastblocklen = Integer.parseInt(data.substring(recursDataSt, recursDataSt + 4), 16);
		// This is always 4, the width of the header.
		recsize = recursDataSt + 4 - recursDataSt;
		if((lastblocklen & 0x8000) > 0)
		{
			StringBuffer tmpBfr = new StringBuffer();
			lastblocklen &= 0x7fff;
			if(valueType == 'O' || valueType == 'V') // calculate sizes of unconverted LONGBYTE or LONGVARCHAR strings
				if(notBase64)
					lastblocklen *= 2;
				else
					lastblocklen = (lastblocklen + 2)/3*4;
			int newReclen = getSpannedField(data, lastblocklen, recursDataSt + recsize, valueType, tmpBfr, notBase64);
			dest.append(tmpBfr.toString());
			recursDataSt += recsize + newReclen;
		} else
		{
			recursDataSt += recsize;
			recsize = lastblocklen;
			if(valueType == 'O' || valueType == 'V') // calculate sizes of unconverted LONGBYTE or LONGVARCHAR strings
				if(notBase64)
					recsize *= 2;
				else
					recsize = (recsize + 2)/3*4;
			index = recursDataSt + recsize;
			if (index > data.length()) {
				throw new Error("in Record.fillFieldsData() data string too short:\n" + data);
			}
			tmp = data.substring(recursDataSt, recursDataSt + recsize);
			tmp = getString(tmp, valueType, notBase64);
			dest.append(tmp);
			recursDataSt += recsize;
		}
		// Returns the number of characters consumed from the start position, so the caller can
		// step past the whole value.
		return recursDataSt - startPos;
	}

	protected boolean sendToServer()
	{
		return sendToServer;
	}

	protected void setNextRec(Record e)
	{
		next = e;
	}

	protected Record getNextRec()
	{
		return next;
	}

	protected void setUpdated()
	{
		updated = true;
	}

	protected void resetUpdated()
	{
		updated = false;
	}

	protected boolean isFldUpdated(int index)
	{
		checkFlags(index);

		if ( (flags[index] & FLAG_UPDATED) != FLAG_UPDATED )
			return false;
		return true;
	}

	/**
	 * Only non-virtual fields count.
	 */
	protected boolean realModified()
	{
		boolean real = false;
		int size = fldTab.getSize();
		for (int i=0; i<size; i++)
		{
			if ( (flags[i] & FLAG_MODIFIED) == FLAG_MODIFIED )
				if (!fldTab.getField(i).isVirtual())
				{
					real = true;
					break;
				}
		}
		return real;
	}

	protected void clearMode()
	{
		mode = ' ';
	}

	/**
	 * With hex input, 'O' and 'V' become characters and other types stay hex digits. With Base64,
	 * 'O' and 'V' decode to text and other types decode to hex digits, so numbers are always held
	 * as hex.
	 */
	private static String getString(String str, char valueType, boolean notBase64)
	{
		String result;
		if(notBase64)
		{
			if(valueType == 'O' || valueType == 'V')
				result = byteStreamToString(str);
			else
				result = str;
		} else if(valueType == 'O' || valueType == 'V')
			result = Base64.decode(str);
		else
			result = Base64.decodeToHex(str);
		return result;
	}

	private String toBaseNString(byte source, int base)
	{
		StringBuffer dest = new StringBuffer();
		if(base <= 0)
			base = 10;
		do
		{
			int t = source % base;
			char tc;
			if(t < 10)
				tc = (char)(48 + t);
			else
				tc = (char)(65 + (t - 10));
			dest.insert(0, tc);
		} while((source /= base) > 0);
		return dest.toString();
	}

	protected int getDcId(int ditIdx)
	{
		// -2 is returned when there are no refs or none matches ditIdx.
		int returnVal =-2;  // default
		if(dcRefs != null)
		{
			int dcRefCount= dcRefs.size();
			for(int i=0; i<dcRefCount; i++)
			{
				DcItem dcItem = (DcItem)dcRefs.elementAt(i);
				if(ditIdx == dcItem.ditIdx)
				{
					returnVal = dcItem.dcId;
					break;
				}
			}
		}
		return returnVal;
	}

	protected void removeRecFromDc()
	{
		if(dcRefs != null)
		{
			int dcRefCount= dcRefs.size();
			for(int i=0; i<dcRefCount; i++)
			{
				DcItem dcItem = (DcItem)dcRefs.elementAt(i);
				// decrease recCount in DC:
				dv.decDcRefCount(dcItem.dcId);
			}
			dcRefs = null;
		}
	}

	protected void setFieldValue(int index, String value, boolean setModified)
	{
		if(value == getFieldValue(index)) // no need to do anything for equal values
			return;
		Field field = fldTab.getField(index);

		// for a null value use the field's null value,
		// or its magic default value if there is none
		if(value == null)
		{
			value = field.getNullValue();
			if(value == null)
				value = field.getMagicDefaultValue();
		}

			// truncate value if too long
			int fldSz = field.getSize();
			// Under a DBCS locale the limit is in bytes (lenB/leftB), otherwise in characters.
			if (utilStrByteMode.isLocaleDefLangDBCS())
			{
				if (utilStrByteMode.lenB(value) > fldSz)
					value = utilStrByteMode.leftB(value, fldSz);
			}
			else if ((value != null) && (value.length() > fldSz))
				value = value.substring (0, fldSz);

		if(index < 0 || index >= fldTab.getSize() ) {
			clientManager.writeErrorToLog("in Record.setFieldValue() illegal field index: " + index);
		} else {
			fieldsData[index] = value;
			// Marks the data view changed and asks for mode 'u'. An 'i' or 'd' record keeps its
			// mode.
			if (setModified)
			{
				modified = true;
				dv.setChanged(true);
				setMode('u');
			}
		}
	}

	// return value of a field if not null; else return null
	protected String getFieldValue(int index)
	{
		// An index outside the array returns null.
		String returnValue = null;
		if((index >= 0) && (index < fieldsData.length))
			returnValue = fieldsData[index];

		return returnValue;
	}

	protected Record replicate()
	{
		Record copy = null;

		try
		{
			// clone is shallow. The arrays are copied below, while the dcRefs list and next/prev
			// stay shared.
			copy = (Record)clone();
			// make a new copy of the field data array (not just the array reference)
			copy.fieldsData    = fieldsData.clone();
			copy.flags         = flags.clone();
			copy.flagsHistory  = flagsHistory.clone();
			// The copy holds the same DC references, so the counts are raised to balance its later
			// removeRecFromDc.
			copy.changeDcRefCount(Record.INCREASE);
		}
		catch (CloneNotSupportedException e)
		{
			clientManager.writeErrorToLog("in Record.copy(): " + e.getMessage());
		}
		return copy;
	}

	// on shrunk tasks, compare only current or non-current part (selectable by "CurrentPart" flag);
	// otherwise, whole record is compared
	protected boolean isSameRecData(Record otherRec, boolean isCurrentPart)
	{
		boolean sameRecord = false;

		// special case: both references are the same:
		if (this == otherRec)
			return true;
		
		int sizeFld = getSizeFld(isCurrentPart); // get lengths of interesting part
		int fromFldIdx = getFromFldIdx(isCurrentPart); // get index of start of this part

		try {
			// special cases for general object inequality:
			// 1. if other record has a different part length than this, objects can't be equal
			if (otherRec.getSizeFld(isCurrentPart) != sizeFld)
				return false;
			// 2. if other record's part starts at a different index, objects can't be equal
			if (otherRec.getFromFldIdx(isCurrentPart) != fromFldIdx)
				return false;

			// go through both records to compare values
			for (int fieldIdx=fromFldIdx; fieldIdx<(fromFldIdx+sizeFld); fieldIdx++) {
				if (!fldValsEqual(otherRec, fieldIdx))
					return false;
			}
			sameRecord = true;
		} catch (Error e) {
			sameRecord = false;
		}
		return sameRecord;
	}

	protected boolean fldValsEqual(Record otherRec, int fieldIdx)
	{
		char fldtype = fldTab.getField(fieldIdx).getType();
		return ExpressionEvaluator.mgValsEqual(
			getFieldValue(fieldIdx), isNull(fieldIdx), fldtype,
			otherRec.getFieldValue(fieldIdx), otherRec.isNull(fieldIdx), fldtype,
			clientManager);
	}

	protected void restart(char newMode)
	{
		Task task = dv.getTask();
		// A blank request picks the mode. In task mode 'C' it is 'u' only for the current record
		// while committing and not after a retry, else 'i'. In other task modes it is 'u'.
		if (newMode == ' ')
		{
			Record currRec = dv.getCurrRec();
			boolean isCurrRec = currRec != null && currRec.getId() == id;
			if (dv.getTask().getMode() == 'C')
			{
				if (isCurrRec && !task.getAfterRetry() && task.isTryingToCommit())
					newMode = 'u';
				else
					newMode = 'i';
			}
			else
				newMode = 'u';
		}
		// This takes effect only if the record's mode is still ' '.
		setMode(newMode);
		if (newMode == 'i')
			setNewRec();
	}

	protected Integer getHashKey()
	{
		return hashKey;
	}

	protected void buildXML(StringBuffer strBfr, boolean isCurrRec)
	{
		// only records to be sent or the current record are written
		if (mode != 'i' && mode != 'u' && mode != 'd' && !isCurrRec)
			return;

		strBfr.append("\n      <" + "rec");
		// Integer.MIN_VALUE means no id was assigned, so the id attribute is left out.
		if (id > Integer.MIN_VALUE)
			strBfr.append(" " + "id" + "=\"" + id + "\"");
		strBfr.append(" " + "mode" + "=\"" + mode + "\"");
		// An insert is placed after the previous record, named by its id.
		if (mode == 'i' && prev != null)
			strBfr.append(" " + "add_after" + "=\"" + prev.getId() + "\"");
		// A non-current record's mode is reset once written, so setMode can later set a new one.
		// The current record keeps its mode.
		if (!isCurrRec)
			clearMode();

		strBfr.append(" " + "val" + "=\"");
		// This must run before buildFieldsData, which skips every field marked
		// FLAG_VALUE_NOT_PASSED while the flags string still carries the mark.
		if (isCurrRec)
			setShrinkFlags();
		buildFieldsData(strBfr, isCurrRec);
		strBfr.append("\"");

		// encode each field's flags as a single printable character
		StringBuffer flagsBfr = new StringBuffer();
		int fromFldIdx = getFromFldIdx(isCurrRec);
		int sizeFld = getSizeFld(isCurrRec);
		for (int fldIdx = fromFldIdx; fldIdx < fromFldIdx + sizeFld; fldIdx++)
		{
			// The cursor-modified bit kept in flagsHistory is merged in, so it is still reported
			// after clearFlag removed it from flags.
			byte flag = (byte)((byte)(flagsHistory[fldIdx] & FLAG_CRSR_MODIFIED) | flags[fldIdx]);
			byte flagChar;
			// Flag values 0..63 map to one printable character: 0-10 to '.'..'8', from 11 to 'A'
			// on, from 38 to 'a' on. E.g. NULL|MODIFIED|UPDATED = 13 is sent as 'C'.
			// fillFieldsData reverses this mapping.
			if (flag < 11)
				flagChar = (byte)('.' + flag);
			else if (flag < 38)
				flagChar = (byte)('A' + (flag - 11));
			else
				flagChar = (byte)('a' + (flag - 38));
			flagsBfr.append((char)flagChar);
			// Once the current record is written, the not-passed marks are dropped so the next
			// build works them out again.
			if (isCurrRec)
				flags[fldIdx] = (byte)(flags[fldIdx] & ~FLAG_VALUE_NOT_PASSED);
		}
		strBfr.append(" " + "flags" + "=\"" + flagsBfr + "\"");

		if (isCurrRec)
		{
			strBfr.append(" " + "curr_rec" + "=\"1\"");
			if (modified())
				strBfr.append(" " + "modi" + "=\"1\"");
		}
		strBfr.append("/>");
	}

	private void setShrinkFlags()
	{
		// mark fields whose value need not be passed to the server
		int sizeFld = getSizeFld(true);
		Record serverCurrRec = dv.getServerCurrRec();
		// Without a server copy of the current record nothing is marked, and all values are sent.
		if (serverCurrRec == null)
			return;

		for (int fldIdx = 0; fldIdx < sizeFld; fldIdx++)
		{
			// Null fields are skipped too, since the reader restores them from the default value.
			if (fldValsEqual(serverCurrRec, fldIdx) || FLAG_NULL == (flags[fldIdx] & FLAG_NULL))
				flags[fldIdx] |= FLAG_VALUE_NOT_PASSED;
		}
	}

	protected void setSameAs(Record rec, boolean realOnly, int newId)
	{
		setSameAs(rec, realOnly);
		// The id is set after copying so that hashKey matches newId.
		setId(newId);
	}

	protected void setSameAs(Record rec, boolean realOnly)
	{
		id = rec.id;
		hashKey = rec.hashKey;
		// The mode is copied unless the 'P' transaction failed, and setMode's transition rules
		// still apply.
		if (!dv.getTask().transactionFailed('P'))
			setMode(rec.mode);
		addAfter = rec.addAfter;
		if (realOnly)
		{
			// copy only the values of non-virtual fields
			for (int i = 0; i < fldTab.getSize(); i++)
			{
				if (!rec.fldTab.getField(i).isVirtual())
				{
					fieldsData[i] = rec.fieldsData[i];
					flags[i] = rec.flags[i];
					flagsHistory[i] = rec.flagsHistory[i];
				}
			}
		}
		else
		{
			// Without realOnly the arrays are shared, so later changes to one record's values or
			// flags show in the other.
			fieldsData = rec.fieldsData;
			flags = rec.flags;
			flagsHistory = rec.flagsHistory;
		}
		fldTab = rec.fldTab;
		modified = rec.modified;
		dv = rec.dv;
		computed = rec.computed;
		// This record's DC counts are released before rec's list is adopted and counted again, so
		// each holder of the list counts once.
		changeDcRefCount(Record.DECREASE);
		dcRefs = rec.dcRefs;
		changeDcRefCount(Record.INCREASE);
		// Links are not copied when they would point at this record itself.
		if (rec.next != this)
			next = rec.next;
		if (rec.prev != this)
			prev = rec.prev;
	}

	protected void setOldRec()
	{
		newRec = false;
	}

	protected void setPrevRec(Record e)
	{
		prev = e;
	}

	protected class DcItem {
		protected final int ditIdx;
		protected final int dcId;

		protected DcItem(String token)
		{
			// A token without a comma makes substring throw.
			int commaIndex = token.indexOf(",");
			ditIdx = Integer.parseInt(token.substring(0, commaIndex));
			dcId = Integer.parseInt(token.substring(commaIndex+1));
		} // end of DcItem()
	}; // end of local class "DcItem"

	protected Record(DataView dataView)
	{
		this.dv = dataView;
		clientManager = this.dv.getTask().getClientManager();
		// Numbers are held as hex digits, two per byte, hence the doubling; e.g. 8 bytes give 16
		// digits.
		significantNumSize = clientManager.getEnvironment().getSignificantNumSize() * 2;
		xmlParser = clientManager.getXMLParser();
		utilStrByteMode = clientManager.getUtilStrByteMode();

		fldTab = this.dv.getFieldsTab();
		fieldsData = new String[fldTab.getSize()];
		flags = new byte[fldTab.getSize()];
		flagsHistory = new byte[fldTab.getSize()];

		// set flags and copy them to flagsHistory
		for(int i=0; i<flags.length; i++) {
			// set flags according to NullDefault-definition of the field:
			flags[i] = fldTab.getField(i).isNullDefault() ? FLAG_NULL : 0;
			flagsHistory[i] = flags[i];
		}
		newRec = true;
	}

	// set record id (server style)
	//  set initial values for all fields
	//  do not touch fields that are explicitly initialized from XML
	protected Record(int id,DataView dv, boolean forNewRecFn)
	{
		this(dv);
		setId(id);
		setInitialFldVals(forNewRecFn);
	}

	/**
	 * Modes other than ' ', 'd', 'i' and 'u' are only logged. Because of the rule below, a record
	 * in 'i' stays 'i' when asked for 'u'.
	 */
	protected void setMode(char mode)
	{
		switch (mode) {
			case ' ':
			case 'd':
			case 'i':
			case 'u':
				// the mode may only change from ' ' ("new & noSend"), or from 'u' to 'd'
				if ((this.mode == ' ') || (this.mode == 'u' && mode == 'd'))
					this.mode = mode;
				break;
			default:
				clientManager.writeErrorToLog("in Record.setMode(): illegal mode: " + mode);
				break;
		}
	}

	protected char getMode()
	{
		return mode;
	}

	protected boolean modified()
	{
		return modified;
	}

	protected boolean updated()
	{
		return updated;
	}

	protected void changeDcRefCount(boolean direction) // INCREASE or DECREASE
	{
		if(dcRefs != null)
		{
			int dcRefCount= dcRefs.size();
			for(int i=0; i<dcRefCount; i++)
			{
				DcItem dcItem = (DcItem)dcRefs.elementAt(i);
				if (direction == Record.INCREASE)
				{
					// increase refCount in DC:
					dv.incDcRefCount(dcItem.dcId);
				}
				else // if (direction == Record.DECREASE)
				{
					// decrease refCount in DC:
					dv.decDcRefCount(dcItem.dcId);
				}
			}
		}
	}

	protected Record getPrevRec()
	{
		return prev;
	}

	protected void finalize() throws Throwable
	{	
		// DC counts are released when the record is collected.
		removeRecFromDc();
		super.finalize();
	}

	protected boolean fillData()
	{
		boolean hasModiFlag = false;
		// Parses one rec element from the parser's position up to the next "/>", then moves past
		// it.
		int tagEnd = xmlParser.getXMLdata().indexOf("/>", xmlParser.getCurrIndex() );
		if(tagEnd != -1 && tagEnd < xmlParser.getXMLdata().length())
		{
			String XMLstr = xmlParser.getXMLsubstring(tagEnd);
			xmlParser.add2CurrIndex(XMLstr.indexOf("rec") + "rec".length());

			Vector tokens = XMLparser.getTokens(xmlParser.getXMLsubstring(tagEnd), "\"");
			hasModiFlag = initElements(tokens);

			xmlParser.setCurrIndex( tagEnd + "/>".length());
		}
		else
			clientManager.writeErrorToLog("in Record.FillInnerData() out of bounds");

		return hasModiFlag;
	}

	private void fillFieldsData(String data, String flagsStr, boolean peekIsCurrRec)
	{
        // in peekIsCurrRec: tells wether the new data belongs to a record of the current DataView
		int recursDataSt = 0;
		String newStrVal = null;
		int fromFldIdx = getFromFldIdx(peekIsCurrRec);
		int sizeFld  = getSizeFld(peekIsCurrRec);
		int fldIdx = fromFldIdx;

		for( int cntr=0; cntr<sizeFld; fldIdx++, cntr++) {
			char fldType = fldTab.getType(fldIdx);
			boolean notBase64 = false;
			// Hex or raw text is read at debug level above 1 and for 'A' and 'B' fields. Every
			// other field arrives Base64 encoded.
			if (clientManager.getEnvironment().getDebugLevel() > 1 || fldType=='A' || fldType=='B')
				notBase64 = true;
			// flagsStr must hold at least sizeFld characters, one per field of the part read, in
			// the encoding buildXML writes.
			flags[fldIdx] = (byte)flagsStr.charAt(cntr);
			if (flags[fldIdx] <=  '9')
				flags[fldIdx] = (byte)(flags[fldIdx]- '.');
			else if (flags[fldIdx] <=  'Z')
				flags[fldIdx] = (byte)(flags[fldIdx]- 'A' + 11);
			else
				flags[fldIdx] = (byte)(flags[fldIdx]- 'a' + 38);
			// The not-passed bit only tells the reader to fill the value locally. It is not kept
			// in flags.
			boolean valueNotPassed = FLAG_VALUE_NOT_PASSED == (flags[fldIdx] & FLAG_VALUE_NOT_PASSED);
			flags[fldIdx] = (byte)(flags[fldIdx] & ~FLAG_VALUE_NOT_PASSED);

			flagsHistory[fldIdx] = flags[fldIdx];
			if (FLAG_UPDATED == (flags[fldIdx] & FLAG_UPDATED))
				updated = true;
			if (valueNotPassed) { // need to manually set the field's value
				Field fld = fldTab.getField(fldIdx);
				// A null field takes its default value. Otherwise the value is copied from the
				// data view's current record, which must exist.
				if (FLAG_NULL == (flags[fldIdx] & FLAG_NULL))
					newStrVal = fld.getDefaultValue();
				else
					newStrVal = dv.getCurrRec().getFieldValue(fldIdx);
			} else {
				int recsize = 0;
				int index = 0;
				// 'A', 'O' and 'V' values start with a 4-hex-digit length. Other types have a
				// fixed width; without hex that is the Base64 length of significantNumSize bytes,
				// e.g. 8 bytes give (8+2)/3*4 = 12 characters.
				if(fldType == 'A' || fldType == 'O' || fldType == 'V') {
					index = recursDataSt + 4;
					recsize = Integer.parseInt(data.substring(recursDataSt, index), 16);
					recursDataSt = index;
				} else {
					recsize = fldTab.getSizeOfField(fldIdx);
					if (!notBase64)
						recsize = (clientManager.getEnvironment().getSignificantNumSize()+2) / 3 * 4;
				}
				// A set 0x8000 bit marks a value spread over several blocks, which getSpannedField
				// reads.
				if ((recsize & 0x8000) > 0) {
					StringBuffer dest = new StringBuffer();
					// The length counts characters. For 'O' and 'V' it is turned into the encoded
					// length: twice as many hex digits, or (n+2)/3*4 Base64 characters; e.g. 10
					// gives 20 or 16.
					int slen = recsize & 0x7fff;
					if(fldType == 'O' || fldType == 'V') // calculate sizes of unconverted LONGBYTE or LONGVARCHAR strings
						if(notBase64)
							slen *= 2;
						else
							slen = (slen + 2)/3*4;
					int newReclen = getSpannedField(data, slen, recursDataSt, fldType, dest, notBase64);
					newStrVal = dest.toString();
					recursDataSt += newReclen;
				} else {
					if(fldType == 'O' || fldType == 'V') // calculate sizes of unconverted LONGBYTE or LONGVARCHAR strings
						if(notBase64)
							recsize *= 2;
						else
							recsize = (recsize + 2)/3*4;
					index = recursDataSt + recsize;
					if(index > data.length())
						throw new Error("in Record.fillFieldsData() data string too short:\n" + data);
					newStrVal = data.substring(recursDataSt, index);
					newStrVal = getString(newStrVal, fldType, notBase64);
					recursDataSt = index;
				}
				// 'A' values are padded back to the field size, undoing the rtrim applied when
				// sending.
				if(fldType == 'A')
					newStrVal = xmlParser.padStr(newStrVal, fldTab.getSizeOfField(fldIdx));
			}
			fieldsData[fldIdx] = newStrVal;
		}
		// Any field still null gets its new-record value or its default.
		setInitialFldVals(false);
	}

	protected int getRecSize()
	{
		int size =0;
		for(int i=0; i<fldTab.getSize(); i++)
			size += fldTab.getField(i).getSize();
		return size;
	}

	protected void setLateCompute(boolean lateCompute)
	{
		this.lateCompute = lateCompute;
	}

	///////////////////////////// getter Functions ///////////////////////////////////

	protected boolean isLinkInvalid(int index)
	{
		checkFlags(index);
		if((flags[index] & FLAG_INVALID) != FLAG_INVALID)
			return false;
		return true;
	}

	protected boolean lateCompute()
	{
		return lateCompute;
	}

	protected boolean inRecompute()
	{
		return inRecompute;
	}

	protected boolean inForceUpdate()
	{
		return inForceUpdate;
	}
} // end of class "Record"
