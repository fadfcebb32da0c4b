package browserClient;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class holds the help texts of a task, by help id. The prompt (57) and tooltip (56)
 * properties of a control and the help URL of the help event hold such an id.
 * XML form (a child of <task>):
 *   <helptable>
 *     <helpitem idx="1" val="Name of the customer"/>
 *     ...
 *   </helptable>
 * val takes the escapes of XMLparser.ChangeSpecial.
 */
public class HelpTable implements ConstInterface
{
	/**
	 * idx (Integer) -> help text
	 */
	private Hashtable helpItems;
	/* manager references */
	private final ClientManager clientManager;
	private final XMLparser xmlParser;

	protected HelpTable(ClientManager clientManager)
	{
		this.clientManager = clientManager;
		xmlParser = this.clientManager.getXMLParser();
		helpItems = new Hashtable();
	}

	/**
	 * Reads the whole <helptable> element, through its closing tag.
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

		if (tagName.equals(MG_TAG_HELPTABLE))
			xmlParser.setCurrIndex(xmlParser.getXMLdata().indexOf(">", xmlParser.getCurrIndex()) + 1);
		else if (tagName.equals(MG_TAG_HELPITEM))
			fillHelpItem();
		else if (tagName.equals("/" + MG_TAG_HELPTABLE))
		{
			xmlParser.setCurrIndex2EndOfTag();
			return false;
		}
		else
		{
			// The rest of the table is skipped, so the caller goes on after it.
			clientManager.writeErrorToLog("There is no such tag in HelpTable.initInnerObjects: " + tagName);
			xmlParser.setCurrIndex(xmlParser.getXMLdata().indexOf("/" + MG_TAG_HELPTABLE, xmlParser.getCurrIndex()));
			xmlParser.setCurrIndex2EndOfTag();
			return false;
		}
		return true;
	}

	/**
	 * Reads one <helpitem .../> element.
	 */
	private void fillHelpItem()
	{
		String tagNvals, attr, val;
		Vector atrVals;
		int idx = 0;
		String text = "";
		int end = xmlParser.getXMLdata().indexOf("/>", xmlParser.getCurrIndex());

		tagNvals = xmlParser.getXMLsubstring(end);
		xmlParser.add2CurrIndex(tagNvals.indexOf(MG_TAG_HELPITEM) + MG_TAG_HELPITEM.length());
		atrVals = XMLparser.getTokens(xmlParser.getXMLsubstring(end), "\"");

		for (int i = 0; i < atrVals.size(); i += 2)
		{
			attr = (String) atrVals.elementAt(i);
			val = (String) atrVals.elementAt(i + 1);

			if (attr.equals(MG_ATTR_IDX))
				idx = XMLparser.getInt(val);
			else if (attr.equals(MG_ATTR_VALUE))
				text = (val.equals(" ") ? "" : xmlParser.ChangeSpecial(val)); // XMLparser gives " " for an empty value
			else
				clientManager.writeErrorToLog("There is no such attribute in HelpTable.fillHelpItem: " + attr);
		}
		helpItems.put(new Integer(idx), text);
		xmlParser.setCurrIndex(end + "/>".length());
	}

	/**
	 * @return the help text of the id, "" for an unknown id
	 */
	protected String getHelp(int idx)
	{
		String text = (String) helpItems.get(new Integer(idx));
		return (text == null) ? "" : text;
	}
}
