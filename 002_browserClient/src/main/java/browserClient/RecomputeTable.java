package browserClient;

/**
 * This class reads the <recompute> element of a task. Nothing is kept here: each Recompute
 * registers itself on its owner field.
 */
public class RecomputeTable implements ConstInterface
{
	/* manager references */
	protected final ClientManager clientManager;
	protected final XMLparser xmlParser;

	protected RecomputeTable(ClientManager clientManager)
	{
		this.clientManager = clientManager;
		xmlParser = this.clientManager.getXMLParser();
	}

	/**
	 * Reads <recompute ...>, one Recompute per <fld ...>..</fld> child, and </recompute>.
	 */
	protected void fillData(DataView dataView, Task task)
	{
		// skip the opening tag
		xmlParser.setCurrIndex(xmlParser.getXMLdata().indexOf(">", xmlParser.getCurrIndex()) + 1);

		while (initInnerObjects(xmlParser.getNextTag(), dataView, task))
		{
			/* do nothing */
		}
	}

	private boolean initInnerObjects(String tagName, DataView dataView, Task task)
	{
		if (tagName == null)
			return false;

		// The Recompute reads the owner <fld ...> itself, so it is handed over unread.
		if (tagName.equals("fld"))
		{
			Recompute recompute = new Recompute(clientManager);
			recompute.fillData(dataView, task);
			return true;
		}

		if (tagName.equals("/recompute"))
		{
			xmlParser.setCurrIndex2EndOfTag();
			return false;
		}

		clientManager.writeErrorToLog("There is no such tag in RecomputeTable.initInnerObjects() " + tagName);
		return false;
	}
}
