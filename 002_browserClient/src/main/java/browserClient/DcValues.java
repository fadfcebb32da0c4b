package browserClient;

import java.util.Vector;

/**
 * Each control of type LIST or COMBO has a list of potential values,
 * and link valuse. The link value is what the control really holds,
 * and the display value is what appears with the control.
 * A reference count is kept for this object.
 */

public class DcValues implements ConstInterface
{
	/**
	 * These lists constitute the individual values of the list.
	 */
	private int id;
	private String[] dispVals;
	private String[] linkVals;
	private NUM_TYPE[] numVals;
	private boolean[] nullFlags;
	private int refCount;
	private char type;
	private boolean isNumericType;
	private Integer hashKey;
	private boolean valsExist = true;
	/* manager references */
	private final ClientManager clientManager;
	private final GUIManager guiManager;
	private final XMLparser xmlParser;

	public final static int EMPTY_DCREF = -2;

	/**
	 * Returns the id of this values list.
	 * @return int
	 */
	protected int getId()
	{
		return id;
	}
/**
 * Initializes the values lists from the attribute name/value pairs of the xml tag.
 */
protected void initElements(Vector vect)
{
	String tag, val;
	
	// The vector holds name/value pairs, so its size must be even.
	for (int i = 0;i < vect.size();i += 2)
	{
		tag = (String) vect.elementAt(i);
		val = (String) vect.elementAt(i + 1);

		if (tag.equals("id"))
		{
			id = XMLparser.getInt(val);
			hashKey = computeHashKey(id);
		}
		else if (tag.equals("type"))
		{
			// "type" must come before "linked", because the link values are parsed with it.
			type = val.charAt(0);
			
			// 'M' is treated as 'A', so its values are read with a 4 char length prefix.
			if (type == 'M')
				type = 'A';
			
			if (type == 'N' || type == 'D' ||
					type == 'T')
				isNumericType = true;
		}
		else if (tag.equals("disp"))
		{
			dispVals = parseValues(xmlParser.ChangeSpecial(val),'A');
			// Without a "linked" attribute the link values are the display values themselves. A
			// later "linked" replaces them, but a "disp" coming after "linked" overwrites them.
			linkVals = dispVals;
		}
		else if (tag.equals("linked"))
		{
			linkVals = parseValues(xmlParser.ChangeSpecial(val),type);
		}
		else if (tag.equals("nullFlags"))
		{
			nullFlags = new boolean[val.length()];
			
			for (int y = 0;y < val.length();y++)
			{
				// Any character other than '0' marks a null value.
				nullFlags[y] = ((val.charAt(y) == '0') ? false: true);
			}
		}
		else
		{
			clientManager.writeErrorToLog("in DcValues.initElements() unknown attribute: " + tag);
		}
	}

	// linkVals is never null when dispVals is set, so numVals always has one entry per link value.
	if (dispVals != null || linkVals != null)
	{
		/* list realy exists */
		if (isNumericType == true)
		{
			numVals = new NUM_TYPE[linkVals.length];
			
			for (int i = 0;i < linkVals.length;i++)
			{
				numVals[i] = new NUM_TYPE(linkVals[i], clientManager);
			}
		}
	}
	else
		valsExist = false;
}

/**
 * Splits the values string into its values. Alpha, blob and varbin values
 * are prefixed by 4 hex chars of length; a length of 0x8000 and above marks
 * a value spanned by Record.getSpannedField().
 */
private String[] parseValues(String valsStr, char forceControlType)
{
	String tmpStr,value = null;
	Vector vect = new Vector();
	int valStrPos, len = 0;
	boolean visual;
	int strStartSignal = 0x8000;
	
	// Debug level above 1 keeps numeric values in readable form instead of base64.
	if (clientManager.getEnvironment().getDebugLevel() > 1 ||
		forceControlType == 'A' || forceControlType == 'B')
		visual = true;
	else
		visual = false;
	
	switch (forceControlType)
	{
		case 'B':
			len = 1;
			break;
		
		case 'N':
		case 'D':
		case 'T':
			// Visual form uses 2 hex chars per significant byte. Base64 uses 4 chars per 3 bytes;
			// with size 10 that is 20 visual or 16 encoded chars.
			if (visual)
				len = clientManager.getEnvironment().getSignificantNumSize() * 2;
			else
				len = ((clientManager.getEnvironment().getSignificantNumSize() + 2) / 3) * 4;
			break;
		
	}
	
	valStrPos = 0;
	
	for (;valStrPos < valsStr.length();)
	{
		// For example, "0003abc" yields "abc". Fixed-size types keep the same len for every value.
		if (forceControlType == 'A' ||
			forceControlType == 'O' ||
			forceControlType == 'V')
		{
			/* take 4 chars that indicate the length of the VARCHAR */
			tmpStr = valsStr.substring(valStrPos,valStrPos + 4);
			valStrPos += 4;
			len = Integer.parseInt(tmpStr,16);
		}
			
		if (len >= strStartSignal) 
		{
			StringBuffer strBuf = new StringBuffer();
			// For example, 0x8005 gives a length of 5. getSpannedField returns how many chars it
			// consumed.
			len -= strStartSignal;
			int read = Record.getSpannedField(valsStr, len, valStrPos, forceControlType, strBuf, visual);
			value = strBuf.toString();
			valStrPos += read;
		}
		else
		{
			if (visual)
			{
				value = valsStr.substring(valStrPos,valStrPos + len);
			}
			else
			{
				tmpStr = valsStr.substring(valStrPos,valStrPos + len);
				value = Base64.decodeToHex(tmpStr);
			}
			valStrPos += len;
		}
		
		vect.addElement(value);
	}
	
	// An empty string gives an empty array.
	String result[] = new String[vect.size()];
	vect.copyInto(result);
	
	return result;
}
/**
 * Returns the dispVals property.
 * @return String
 */
protected String[] getDispVals()
{
	return dispVals;
}
/**
 * Creates the values object. An empty object gets the EMPTY_DCREF id
 * and no values.
 */
protected DcValues(ClientManager clientManager, boolean isEmpty)
{
	// A non-empty object keeps id 0 and a null hashKey until initElements() reads an "id".
	refCount = 0;
	isNumericType = false;
	this.clientManager = clientManager;
	guiManager = this.clientManager.getGUIManager();
	xmlParser = this.clientManager.getXMLParser();
	
	if (isEmpty)
	{
		id = EMPTY_DCREF;
		valsExist = false;
		nullFlags = new boolean[0];
	}
}

private boolean valsExist()
{
	return valsExist;
}

/**
 * Static so a cache key can be built from an id without an instance.
 */
protected static Integer computeHashKey(int inId)
{
	return new Integer(inId);		
}
/**
 * Increase the number of references that this dcVal object has.
 */
protected void incRefCount()
{
	refCount++;
}
/**
 * Returns if the value at this position is null
 * @param pos index of the value
 * @return boolean true if the value at this position is null
 */
protected boolean isNull(int pos)
{
	// nullFlags must have been read and pos must be within it, otherwise this throws.
	return nullFlags[pos];
}

/**
 * Returns identification for this object in the cache.
 * @return Integer hashKey
 */
protected Integer getHashKey()
{
	return hashKey;
}

/**
 * Returns the index of the value. A match in the passed display values
 * is returned as (-index - 1), a match in the link values as the index,
 * and -999999 if the value was not found.
 */
protected int getIndexOf(String value, boolean isNull, String[] tmpDispVals, NUM_TYPE[] keyTypes)
{
	NUM_TYPE tempNum = null;
	NUM_TYPE[] usedNumVals;
	String value_right_trim = null;
	String[] usedDispVals;
	int foundAt;
	// Distinct from every display result (-1 .. -n) and every link index.
	final int NOT_FOUND = -999999;

	foundAt = NOT_FOUND;
	
	/* for null value, just check the null flags array */
	if (isNull)
	{
		for (int i = 0;i < nullFlags.length;i++)
		{
			if (nullFlags[i] == true)
				return i;
		}
		return NOT_FOUND;
	}

	if (isNumericType == false && keyTypes == null)
	{
		tempNum = null;
		value_right_trim = XMLparser.rtrim(value);
	}
	else
	{
		try
		{
			tempNum = new NUM_TYPE(value, clientManager);
			// Numeric values are compared untrimmed.
			value_right_trim = value;
		}
		catch (IndexOutOfBoundsException e)
		{
			// An unparsable number counts as not found.
			return NOT_FOUND;
		}
	}
	
	// Pass 0 searches the given display values, pass 1 the link values. Pass 1 runs only if pass 0
	// found nothing.
	for (int y = 0;y < 2 && foundAt == NOT_FOUND;y++)
	{
		if (y == 0)
		{
			usedDispVals = tmpDispVals;
			usedNumVals = keyTypes;
		}
		else
		{
			usedDispVals = linkVals;
			usedNumVals = numVals;
		}
		
		if (usedDispVals != null)
		{
			for (int i = 0;i < usedDispVals.length;i++)
			{
				// compare string value
				if (isNumericType == false && usedNumVals == null)
				{
					// An empty value never matches a string entry.
					if (value.length() > 0)
					{
						if (usedDispVals[i].equals(value) ||
							(value_right_trim.length() > 0 &&
							 usedDispVals[i].equals(value_right_trim)))
						{
							// An exact or right-trimmed exact match ends the search at once.
							foundAt = i;
							break;
						}
						else if (y == 0 &&
								 value_right_trim.length() == 0 &&
								 XMLparser.rtrim(usedDispVals[i]).length() == 0)
						{
							foundAt = i;
							break;
						}
						else if (foundAt == NOT_FOUND &&
								 value_right_trim.length() > 0 &&
								 usedDispVals[i].startsWith(value_right_trim))
						{
							foundAt = i;
						}
					}
				}
				// compare numeric value
				else if (NUM_TYPE.num_cmp(tempNum, usedNumVals[i]) == 0 ||
						value == usedDispVals[i] ||
						value.equals(usedDispVals[i]))
				{
					foundAt = i;
					break;
				}
			}
		}
		// Display index i becomes -i-1: 0 becomes -1, and 2 becomes -3.
		if (foundAt != NOT_FOUND && y == 0)
			foundAt = (-1) * (foundAt) - 1;
	}
		
	return foundAt;
}

/**
 * Decrease the number of references that this dcVal object has.
 */
protected void decRefCount()
{
	refCount--;

	// The count has already been decremented when this throws.
	if (refCount < 0)
		throw new Error("in dcVals.decrease() references count is less than zero");
}
protected String getLinkValue(int i)
{
	return linkVals[i];
}

protected NUM_TYPE[] getNumVals()
{
	return numVals;
}
/**
 * Returns true if its reference count is zero.
 * @return boolean
 */
protected boolean isRefCountZero()
{
	if (refCount != 0)
		return false;
		
	return true;
}

}
