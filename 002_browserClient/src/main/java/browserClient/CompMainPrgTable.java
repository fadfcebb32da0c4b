package browserClient;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class holds the ctl indexes of the main programs of the components, in the order in which
 * they are searched for handlers: position 0 is the first main program.
 * XML form (top level, one self-closing element; a later one replaces the list):
 *   <compmainprg idx="0,2,1"/>
 * idx lists the ctl indexes (the first number of a task's ctl_idx) separated by commas.
 */
public class CompMainPrgTable implements ConstInterface
{
	/**
	 * ctl indexes (Integer) in search order
	 */
	private Vector ctlIdxs;
	/* manager references */
	private final ClientManager clientManager;
	private final XMLparser xmlParser;

	protected CompMainPrgTable(ClientManager clientManager)
	{
		this.clientManager = clientManager;
		xmlParser = this.clientManager.getXMLParser();
		ctlIdxs = new Vector();
	}

	/**
	 * Reads one <compmainprg .../> element.
	 */
	protected void fillData()
	{
		String tagNvals, attr, val;
		Vector atrVals;
		int end = xmlParser.getXMLdata().indexOf("/>", xmlParser.getCurrIndex());

		tagNvals = xmlParser.getXMLsubstring(end);
		xmlParser.add2CurrIndex(tagNvals.indexOf(MG_TAG_COMPMAINPRG) + MG_TAG_COMPMAINPRG.length());
		atrVals = XMLparser.getTokens(xmlParser.getXMLsubstring(end), "\"");

		for (int i = 0; i < atrVals.size(); i += 2)
		{
			attr = (String) atrVals.elementAt(i);
			val = (String) atrVals.elementAt(i + 1);

			if (attr.equals(MG_ATTR_IDX))
			{
				ctlIdxs = new Vector();
				StringTokenizer st = new StringTokenizer(val, ",");
				while (st.hasMoreTokens())
				{
					String ctlIdx = st.nextToken().trim();
					if (ctlIdx.length() > 0)
						ctlIdxs.addElement(new Integer(XMLparser.getInt(ctlIdx)));
				}
			}
			else
				clientManager.writeErrorToLog("There is no such attribute in CompMainPrgTable.fillData: " + attr);
		}
		xmlParser.setCurrIndex(end + "/>".length());
	}

	/**
	 * @param order position in the search order
	 * @return the ctl index of the main program at that position, -1 past the end
	 */
	protected int getCtlIdx(int order)
	{
		if (order < 0 || order >= ctlIdxs.size())
			return -1;

		return ((Integer) ctlIdxs.elementAt(order)).intValue();
	}

	/**
	 * @return the position of the ctl index in the search order, -1 if it is not in the table
	 */
	protected int getIndexOf(int ctlIdx)
	{
		return ctlIdxs.indexOf(new Integer(ctlIdx));
	}
}
