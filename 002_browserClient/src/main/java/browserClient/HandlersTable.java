package browserClient;

import java.util.Vector;

/**
 * This class holds event handlers: those of a task, in the order of its XML, or the timer and
 * expression handlers of a window.
 */
public class HandlersTable implements ConstInterface
{
	protected Vector handlers;
	/* manager references */
	protected final ClientManager clientManager;
	protected final XMLparser xmlParser;

	protected HandlersTable(ClientManager clientManager)
	{
		this.clientManager = clientManager;
		xmlParser = this.clientManager.getXMLParser();
		handlers = new Vector();
	}

	/**
	 * Reads <eventhandlers>, one EventHandler per <handler>..</handler> child, and
	 * </eventhandlers>. The handlers keep the XML order.
	 */
	protected void fillData(Task task)
	{
		// skip the opening tag
		xmlParser.setCurrIndex(xmlParser.getXMLdata().indexOf(">", xmlParser.getCurrIndex()) + 1);

		while (initInnerObjects(xmlParser.getNextTag(), task))
		{
			/* do nothing */
		}
	}

	private boolean initInnerObjects(String tagName, Task task)
	{
		if (tagName == null)
			return false;

		if (tagName.equals("handler"))
		{
			EventHandler eh = new EventHandler(clientManager);
			eh.fillData(task);
			handlers.addElement(eh);
			return true;
		}

		if (tagName.equals("/eventhandlers"))
		{
			xmlParser.setCurrIndex2EndOfTag();
			return false;
		}

		clientManager.writeErrorToLog("There is no such tag in HandlersTable.initInnerObjects() " + tagName);
		return false;
	}

	protected void add(EventHandler handler)
	{
		handlers.addElement(handler);
	}

	/**
	 * Puts the handler at position idx, or at the end when the table is shorter, so the
	 * handlers at positions 0..idx-1 stay before it.
	 */
	protected void insertAfter(EventHandler handler, int idx)
	{
		handlers.insertElementAt(handler, Math.min(idx, handlers.size()));
	}

	protected EventHandler getHandler(int idx)
	{
		return (EventHandler) handlers.elementAt(idx);
	}

	protected int getSize()
	{
		return handlers.size();
	}

	/**
	 * Starts one repeating page timer per distinct interval of the timer handlers: each tick
	 * runs every handler of that interval.
	 * The page's runMagicTimer gets the interval in milliseconds (seconds * 1000) and must report
	 * each tick as a "timer" event whose value is that interval in seconds, the value the
	 * handlers' events are matched by.
	 */
	protected void startTimers()
	{
		Vector started = new Vector();

		for (int i = 0; i < handlers.size(); i++)
		{
			Event evt = getHandler(i).getEvent();
			Integer seconds = new Integer(evt.getType() == 'T' ? evt.getSeconds() : evt.getSecondsOfUserEvent());

			if (!started.contains(seconds))
			{
				started.addElement(seconds);
				clientManager.getGUIManager().startTimer(seconds.intValue() * 1000, false);
			}
		}
	}
}
