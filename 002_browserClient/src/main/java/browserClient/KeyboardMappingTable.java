package browserClient;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class holds the keyboard mapping of an MGData: the key mapped to each internal action.
 * A handler of an internal event below 1000 takes the key mapped to its action (Event.initElements).
 * XML form (top level):
 *   <kbdmap>
 *     <kbditm actionid="14" keycode="27" modifier="C" states="..."/>
 *     ...
 *   </kbdmap>
 * modifier is ' ' (none, the default), 'S', 'C' or 'A' as in KeyboardItem. states, the states in
 * which the mapping applies, is read but not used by the client. The first item of an action wins.
 */
public class KeyboardMappingTable implements ConstInterface
{
	/**
	 * action id (Integer) -> KeyboardItem
	 */
	private Hashtable kbdItems;
	/* manager references */
	private final ClientManager clientManager;
	private final XMLparser xmlParser;

	protected KeyboardMappingTable(ClientManager clientManager)
	{
		this.clientManager = clientManager;
		xmlParser = this.clientManager.getXMLParser();
		kbdItems = new Hashtable();
	}

	/**
	 * Reads the whole <kbdmap> element, through its closing tag.
	 */
	protected void fillData()
	{
		while (initInnerObjects(xmlParser.getNextTag()))
		{
			/* do nothing */
		}
	}

	private boolean initInnerObjects(String tagName)
	{
		if (tagName == null)
			return false;

		if (tagName.equals(MG_TAG_KBDMAP))
			xmlParser.setCurrIndex(xmlParser.getXMLdata().indexOf(">", xmlParser.getCurrIndex()) + 1);
		else if (tagName.equals(MG_TAG_KBDITM))
			fillKbdItm();
		else if (tagName.equals("/" + MG_TAG_KBDMAP))
		{
			xmlParser.setCurrIndex2EndOfTag();
			return false;
		}
		else
		{
			// The rest of the table is skipped, so the caller goes on after it.
			clientManager.writeErrorToLog("There is no such tag in KeyboardMappingTable.initInnerObjects: " + tagName);
			xmlParser.setCurrIndex(xmlParser.getXMLdata().indexOf("/" + MG_TAG_KBDMAP, xmlParser.getCurrIndex()));
			xmlParser.setCurrIndex2EndOfTag();
			return false;
		}
		return true;
	}

	/**
	 * Reads one <kbditm .../> element.
	 */
	private void fillKbdItm()
	{
		String tagNvals, attr, val;
		Vector atrVals;
		int actionId = 0, keyCode = -1;
		char modifier = ' ';
		int end = xmlParser.getXMLdata().indexOf("/>", xmlParser.getCurrIndex());

		tagNvals = xmlParser.getXMLsubstring(end);
		xmlParser.add2CurrIndex(tagNvals.indexOf(MG_TAG_KBDITM) + MG_TAG_KBDITM.length());
		atrVals = XMLparser.getTokens(xmlParser.getXMLsubstring(end), "\"");

		for (int i = 0; i < atrVals.size(); i += 2)
		{
			attr = (String) atrVals.elementAt(i);
			val = (String) atrVals.elementAt(i + 1);

			if (attr.equals(MG_ATTR_ACTIONID))
				actionId = XMLparser.getInt(val);
			else if (attr.equals(MG_ATTR_KEYCODE))
				keyCode = XMLparser.getInt(val);
			else if (attr.equals(MG_ATTR_MODIFIER))
				modifier = val.charAt(0);
			else if (attr.equals(MG_ATTR_STATES))
			{
				/* not used by the client */
			}
			else
				clientManager.writeErrorToLog("There is no such attribute in KeyboardMappingTable.fillKbdItm: " + attr);
		}
		Integer key = new Integer(actionId);
		if (kbdItems.get(key) == null)
			kbdItems.put(key, new KeyboardItem(keyCode, modifier, clientManager));
		xmlParser.setCurrIndex(end + "/>".length());
	}

	/**
	 * @return the key mapped to the internal action, or null if none is
	 */
	protected KeyboardItem getKbdItm(int actionId)
	{
		return (KeyboardItem) kbdItems.get(new Integer(actionId));
	}
}
