package browserClient;

import java.util.Vector;

/**
 * This class holds the user events of a task. A user event is referred to by its index, its
 * position in the table: 0 for the first <event/> (an event's user="taskId,index").
 * XML form (a child of <task>):
 *   <userevents>
 *     <event eventtype="T" seconds="5" desc="Refresh" public_name="refresh"/>
 *     ...
 *   </userevents>
 * Each <event/> is read by Event.fillData.
 */
public class UserEventsTable implements ConstInterface
{
	private Vector userEvents;
	private Task task;
	/* manager references */
	private final ClientManager clientManager;
	private final XMLparser xmlParser;

	protected UserEventsTable(ClientManager clientManager)
	{
		this.clientManager = clientManager;
		xmlParser = this.clientManager.getXMLParser();
		userEvents = new Vector();
	}

	/**
	 * Reads the whole <userevents> element, through its closing tag.
	 */
	protected void fillData(Task task)
	{
		this.task = task;

		while (initInnerObjects(xmlParser.getNextTag()))
		{
			/* do nothing */
		}
	}

	private boolean initInnerObjects(String tagName)
	{
		Event evt;

		if (tagName == null)
			return false;

		if (tagName.equals(MG_TAG_USER_EVENTS))
			xmlParser.setCurrIndex(xmlParser.getXMLdata().indexOf(">", xmlParser.getCurrIndex()) + 1);
		else if (tagName.equals(MG_TAG_EVENT))
		{
			evt = new Event(clientManager);
			evt.fillData(task);
			userEvents.addElement(evt);
		}
		else if (tagName.equals("/" + MG_TAG_USER_EVENTS))
		{
			xmlParser.setCurrIndex2EndOfTag();
			return false;
		}
		else
		{
			// The rest of the table is skipped, so the caller goes on after it.
			clientManager.writeErrorToLog("There is no such tag in UserEventsTable.initInnerObjects: " + tagName);
			xmlParser.setCurrIndex(xmlParser.getXMLdata().indexOf("/" + MG_TAG_USER_EVENTS, xmlParser.getCurrIndex()));
			xmlParser.setCurrIndex2EndOfTag();
			return false;
		}
		return true;
	}

	/**
	 * @return the user event at the index, or null for an unknown index
	 */
	protected Event getEvent(int idx)
	{
		if (idx < 0 || idx >= userEvents.size())
			return null;

		return (Event) userEvents.elementAt(idx);
	}
}
