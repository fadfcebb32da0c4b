/*
 * Reads one environment tag from the XML parser's current position and stores its settings. The
 * formatting characters, owner, numeric size, debug level, charset and system go into fields
 * shared by all components. Date mode, century, idle time and the two mode permissions go into an
 * EnvironmentDetails entry keyed by component index. The public fillData expects the parser to sit
 * before the tag and leaves it just after the tag's "/>". The per-component getters then look
 * entries up by that index.
 */
package browserClient;

import java.util.Hashtable;
import java.util.Vector;

/**
 * There is information common for all the tasks and their apps
 * such as thousands separator, date and time representations, ownerId and so on.
 */
public class Environment implements ConstInterface
{
	/**
	 * Each parsed tag overwrites only the attributes it carries, so the last tag read decides
	 * these values.
	 */
	private char mThousands, mDecimal, mDate, mTime;
	private String mOwner;
	private int mSignificantNumSize;
	private int mDebugMode;
	private String mCharset;
	private String mSystem;
	/* environment details per component index */
	private Hashtable environments;
	/* manager references */
	private final ClientManager clientManager;
	private final XMLparser xmlParser;

/**
 * Returns the Owner id.
 */
protected String getOwner()
{
	return mOwner;
}

protected Environment(ClientManager clientManager)
{
	environments = new Hashtable();
	this.clientManager = clientManager;
	xmlParser = this.clientManager.getXMLParser();
}

protected char getDate()
{
	return mDate;
}

/**
 * Returns the character set read from the encoding attribute.
 * @return String
 */
protected String getCharset()
{
	return mCharset;
}
/**
 * Returns the system attribute value read from the xml.
 */
protected String getSystem()
{
	return mSystem;
}
protected char getTime()
{
	return mTime;
}
protected char getThousands()
{
	return mThousands;
}
protected char getDecimal()
{
	return mDecimal;
}
/**
 * Returns the debug level.
 */
protected int getDebugLevel()
{
	return mDebugMode;
}

protected char getDateMode(int compId)
{
	return getEnvDet(compId).getDateMode();
}

protected int getCentury(int compId)
{
	return getEnvDet(compId).getCentury();
}

protected boolean allowUpdateInQueryMode(int compId)
{
	return getEnvDet(compId).allowUpdateInQueryMode();
}

protected boolean allowCreateInModifyMode(int compId)
{
	return getEnvDet(compId).allowCreateInModifyMode();
}

protected int getIdleTime(int compId)
{
	return getEnvDet(compId).getIdleTime();
}

protected void fillData()
{
	String envToken = null;
	Vector tagTokens;
	int closeTagIndex = 0;

	// The tag must end with "/>" somewhere after the parser's current index, or nothing is read
	// and the index is not moved.
	closeTagIndex = xmlParser.getXMLdata().indexOf("/>",xmlParser.getCurrIndex());

	if (closeTagIndex == -1 || closeTagIndex >= xmlParser.getXMLdata().length())
	{
		clientManager.writeErrorToLog("in Environment.FillData() out of string bounds");
		return ;
	}

	envToken = xmlParser.getXMLsubstring(closeTagIndex);
	
	// Skips past the element name "env", so the second substring starts at the first attribute
	// rather than at the tag name.
	xmlParser.add2CurrIndex(envToken.indexOf("env") + "env".length());
	envToken = xmlParser.getXMLsubstring(closeTagIndex);
	// Splitting at the quotes gives alternating name and value pieces, which the private fillData
	// reads two at a time.
	tagTokens = XMLparser.getTokens(envToken,"\"");
	
	fillData(tagTokens);		

	// Moves the parser just past "/>" so the next tag can be read from there.
	xmlParser.setCurrIndex(closeTagIndex + "/>".length());
}

private void fillData(Vector tagTokens)
{
	String tagName, attrValue;
	// Each tag gets its own details object, and compIdx stays 0 unless a component attribute is
	// present.
	EnvironmentDetails envDet = new EnvironmentDetails(clientManager);

	for (int i = 0;i < tagTokens.size();i += 2)
	{

		tagName = (String)tagTokens.elementAt(i);
		attrValue = (String)tagTokens.elementAt(i+1);

		attrValue = xmlParser.ChangeSpecial(attrValue);

		if (tagName.equals("thousands"))
		{
			mThousands = attrValue.charAt(0);
		}
		else if (tagName.equals("decimal"))
		{
			mDecimal = attrValue.charAt(0);
		}
		else if (tagName.equals("date"))
		{
			mDate = attrValue.charAt(0);
		}
		else if (tagName.equals("time"))
		{
			mTime = attrValue.charAt(0);
		}
		else if (tagName.equals("owner"))
		{
			mOwner = attrValue;
		}
		else if (tagName.equals("significant_num_size"))
		{
			mSignificantNumSize = XMLparser.getInt(attrValue);
		}
		else if (tagName.equals("debug"))
		{
			mDebugMode = XMLparser.getInt(attrValue);
			
			// Also sent to the GUI as a script command; DcValues.parseValues treats a level above
			// 1 as visual mode and reads values as plain text.
			clientManager.getGUIManager().addJSCommand("setDebugMode(" + mDebugMode + ")");
		}
		else if (tagName.equals("encoding"))
		{
			// A single-space encoding keeps the charset already held rather than storing the
			// space.
			if (attrValue.equals(" "))
				continue;

			mCharset = attrValue;
		}
		else if (tagName.equals("system"))
		{
			mSystem = attrValue;
		}
		else if (tagName.equals("component"))
		{
			envDet.compIdx = XMLparser.getInt(attrValue);
		}
		else if (tagName.equals("datemode"))
		{
			envDet.dateMode = attrValue.charAt(0);
		}
		else if (tagName.equals("century"))
		{
			envDet.century = XMLparser.getInt(attrValue);
		}
		else if (tagName.equals("idletime"))
		{
			envDet.idleTime = XMLparser.getInt(attrValue);
			
			// A zero idle time is stored as 1, so "0" yields 1 while any other value is kept.
			if (envDet.idleTime == 0)
				envDet.idleTime = 1;
		}
		else if (tagName.equals("updateInQuery"))
		{
			envDet.updateInQueryMode = XMLparser.getBoolean(attrValue);
		}
		else if (tagName.equals("createInModify"))
		{
			envDet.createInModifyMode = XMLparser.getBoolean(attrValue);
		}
		else
		{
			clientManager.writeErrorToLog("in Environment.fillData(): unknown attribute: " + tagName);		
		}
	}
	
	// A later tag with the same component index replaces the earlier entry.
	environments.put(new Integer(envDet.compIdx), envDet);
}

protected int getSignificantNumSize()
{
	return mSignificantNumSize;
}

private EnvironmentDetails getEnvDet(int compId)
{
	EnvironmentDetails envDet = null; 
	
	envDet = (EnvironmentDetails)environments.get(new Integer(compId));
	
	// An unknown component is logged and null is returned to the caller.
	if (envDet == null)
	{
		clientManager.writeErrorToLog("in Environment.getEnvDet() there is no env");		
	}
	return envDet;	
}

/**
 * Holds the settings of one component; its fields are set directly by the outer fillData while the
 * attributes are parsed.
 */
private class EnvironmentDetails implements ConstInterface
{
	int compIdx;
	char dateMode;
	int century;
	int idleTime;
	boolean updateInQueryMode;
	boolean createInModifyMode;
	private final ClientManager clientManager;
	private final XMLparser xmlParser;
	
	private int getCompIdx()
	{
		return compIdx;
	}
	
	EnvironmentDetails(ClientManager clientManager)
	{
		compIdx = 0;
		this.clientManager = clientManager;
		xmlParser = this.clientManager.getXMLParser();
	}
	
	char getDateMode()
	{
		return dateMode;
	}

	int getCentury()
	{
		return century;
	}
	
	boolean allowUpdateInQueryMode()
	{
		return updateInQueryMode;
	}
	
	boolean allowCreateInModifyMode()
	{
		return createInModifyMode;
	}
	
	int getIdleTime()
	{
		return idleTime;
	}
}

}
