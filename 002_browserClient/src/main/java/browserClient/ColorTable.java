package browserClient;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class holds the colors of the application, by color index. The color property (51) of a
 * control or form holds such an index.
 * XML form (one table per client, a later table adds to it):
 *   <colortable>
 *     <color idx="3" fg="#000000" bg="#FFFFC0"/>
 *     ...
 *   </colortable>
 * fg and bg are CSS colors, written as they go into the page's script (any CSS form: "#RRGGBB",
 * "red", "rgb(1,2,3)"); a missing one stays "", the browser's default.
 */
public class ColorTable implements ConstInterface
{
	/**
	 * idx (Integer) -> String[] {fg, bg}
	 */
	private Hashtable colors;
	/* manager references */
	private final ClientManager clientManager;
	private final XMLparser xmlParser;

	protected ColorTable(ClientManager clientManager)
	{
		this.clientManager = clientManager;
		xmlParser = this.clientManager.getXMLParser();
		colors = new Hashtable();
	}

	/**
	 * Reads the whole <colortable> element, through its closing tag.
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

		if (tagName.equals(MG_TAG_COLORTABLE))
			xmlParser.setCurrIndex(xmlParser.getXMLdata().indexOf(">", xmlParser.getCurrIndex()) + 1);
		else if (tagName.equals("color"))
			fillColor();
		else if (tagName.equals("/" + MG_TAG_COLORTABLE))
		{
			xmlParser.setCurrIndex2EndOfTag();
			return false;
		}
		else
		{
			// The rest of the table is skipped, so the caller goes on after it.
			clientManager.writeErrorToLog("There is no such tag in ColorTable.initInnerObjects: " + tagName);
			xmlParser.setCurrIndex(xmlParser.getXMLdata().indexOf("/" + MG_TAG_COLORTABLE, xmlParser.getCurrIndex()));
			xmlParser.setCurrIndex2EndOfTag();
			return false;
		}
		return true;
	}

	/**
	 * Reads one <color .../> element.
	 */
	private void fillColor()
	{
		String tagNvals, attr, val;
		Vector atrVals;
		int idx = 0;
		String[] fgBg = new String[] { "", "" };
		int end = xmlParser.getXMLdata().indexOf("/>", xmlParser.getCurrIndex());

		tagNvals = xmlParser.getXMLsubstring(end);
		xmlParser.add2CurrIndex(tagNvals.indexOf("color") + "color".length());
		atrVals = XMLparser.getTokens(xmlParser.getXMLsubstring(end), "\"");

		for (int i = 0; i < atrVals.size(); i += 2)
		{
			attr = (String) atrVals.elementAt(i);
			val = (String) atrVals.elementAt(i + 1);

			if (attr.equals(MG_ATTR_IDX))
				idx = XMLparser.getInt(val);
			else if (attr.equals("fg"))
				fgBg[0] = xmlParser.ChangeSpecial(val).trim();
			else if (attr.equals("bg"))
				fgBg[1] = xmlParser.ChangeSpecial(val).trim();
			else
				clientManager.writeErrorToLog("There is no such attribute in ColorTable.fillColor: " + attr);
		}
		colors.put(new Integer(idx), fgBg);
		xmlParser.setCurrIndex(end + "/>".length());
	}

	/**
	 * @return the foreground CSS color of the index, "" for an unknown index
	 */
	protected String getFG(int idx)
	{
		String[] fgBg = (String[]) colors.get(new Integer(idx));
		return (fgBg == null) ? "" : fgBg[0];
	}

	/**
	 * @return the background CSS color of the index, "" for an unknown index
	 */
	protected String getBG(int idx)
	{
		String[] fgBg = (String[]) colors.get(new Integer(idx));
		return (fgBg == null) ? "" : fgBg[1];
	}
}
