package browserClient;

import java.util.Vector;

/**
 * This class records the flow of the application as the add* calls report it: the task flow
 * (task, record and control steps, handlers, events and mode changes), the operations and the
 * recomputes. The entries go to the server with the next request, or alone (Server.sendMonitorOnly).
 * Nothing is recorded until <flwmtr_config> switches recording on.
 * XML form of the switch (top level, one self-closing element):
 *   <flwmtr_config taskflw="1" recomp="1" flwop="1"/>
 * Each attribute starting with '1' switches one kind of entry on, any other value or a missing
 * attribute switches it off: taskflw the addTask* entries, recomp addRecompute, flwop
 * addFlowOperationSelect/addFlowOperationUpdate/addFlowVerifyInfo.
 * Output of buildXML, only when there are entries:
 *   <flwmtr_msg>
 *   <act type="taskflw" taskid="2" start="Record Prefix"/>
 *   <act type="flwop" taskid="2" info="Update total"/>
 *   </flwmtr_msg>
 * type is the kind of the entry. taskid is the task of the current field, left out when there is
 * none. The description sits in start when a step begins, in end when it ends, and in info for a
 * single step; it is escaped with XMLparser.ChangeToSpecial.
 */
public class FlowMonitorQueue implements ConstInterface
{
	/**
	 * the <act .../> elements not sent yet
	 */
	private Vector acts;
	private boolean taskFlw = false;
	private boolean recomp = false;
	private boolean flwOp = false;
	/* manager references */
	private final ClientManager clientManager;
	private final XMLparser xmlParser;

	/**
	 * The events manager is not yet set when this is created (EventsManager's constructor
	 * creates it), so it is fetched on each use.
	 */
	protected FlowMonitorQueue(ClientManager clientManager)
	{
		this.clientManager = clientManager;
		xmlParser = this.clientManager.getXMLParser();
		acts = new Vector();
	}

	/**
	 * Reads one <flwmtr_config .../> element.
	 */
	protected synchronized void fillData()
	{
		String tagNvals, attr, val;
		Vector atrVals;
		int end = xmlParser.getXMLdata().indexOf("/>", xmlParser.getCurrIndex());

		tagNvals = xmlParser.getXMLsubstring(end);
		xmlParser.add2CurrIndex(tagNvals.indexOf(MG_TAG_FLWMTR_CONFIG) + MG_TAG_FLWMTR_CONFIG.length());
		atrVals = XMLparser.getTokens(xmlParser.getXMLsubstring(end), "\"");
		taskFlw = recomp = flwOp = false;

		for (int i = 0; i < atrVals.size(); i += 2)
		{
			attr = (String) atrVals.elementAt(i);
			val = (String) atrVals.elementAt(i + 1);

			if (attr.equals(MG_ATTR_TASKFLW))
				taskFlw = XMLparser.getBoolean(val);
			else if (attr.equals(MG_ATTR_RECOMP))
				recomp = XMLparser.getBoolean(val);
			else if (attr.equals(MG_ATTR_FLWOP))
				flwOp = XMLparser.getBoolean(val);
			else
				clientManager.writeErrorToLog("There is no such attribute in FlowMonitorQueue.fillData: " + attr);
		}
		xmlParser.setCurrIndex(end + "/>".length());
	}

	protected synchronized boolean isEmpty()
	{
		return acts.isEmpty();
	}

	/**
	 * Writes the entries and empties the queue, so each entry is sent once.
	 */
	protected synchronized void buildXML(StringBuffer buf)
	{
		if (acts.isEmpty())
			return;

		buf.append("\n   <" + MG_TAG_FLWMTR_MSG + ">");
		for (int i = 0; i < acts.size(); i++)
			buf.append((String) acts.elementAt(i));
		buf.append("\n   </" + MG_TAG_FLWMTR_MSG + ">");
		acts.removeAllElements();
	}

	/**
	 * Stops the recording (before the top window is replaced).
	 */
	protected synchronized void disable()
	{
		taskFlw = recomp = flwOp = false;
	}

	protected void addTaskCngMode(char mode)
	{
		String modeName;

		if (!taskFlw)
			return;
		switch (mode)
		{
			case TASK_MODE_QUERY: modeName = "Query"; break;
			case TASK_MODE_MODIFY: modeName = "Modify"; break;
			case TASK_MODE_CREATE: modeName = "Create"; break;
			case TASK_MODE_DELETE: modeName = "Delete"; break;
			default: modeName = "" + mode; break;
		}
		addAct(MG_ATTR_TASKFLW, 2, "Task Mode " + modeName);
	}

	/**
	 * @param code internal event of a task or record step (1001-1004)
	 * @param state 0 start, 1 end
	 */
	protected void addTaskFlowRec(int code, int state)
	{
		if (taskFlw)
			addAct(MG_ATTR_TASKFLW, state, getStepName(code));
	}

	/**
	 * @param code internal event of a control step (1005-1007)
	 */
	protected void addTaskFlowCtrl(int code, String ctrlName, int state)
	{
		if (taskFlw)
			addAct(MG_ATTR_TASKFLW, state, getStepName(code) + " " + ctrlName);
	}

	/**
	 * @param brkDesc the handler's event, as Event.getBrkLevel(true) describes it
	 */
	protected void addTaskFlowHandler(String brkDesc, int state)
	{
		if (taskFlw)
			addAct(MG_ATTR_TASKFLW, state, brkDesc.trim());
	}

	/**
	 * @param brkDesc the event that found a handler, as Event.getBrkLevel(true) describes it
	 */
	protected void addTaskEvent(String brkDesc, int state)
	{
		if (taskFlw)
			addAct(MG_ATTR_TASKFLW, state, "Event " + brkDesc.trim());
	}

	/**
	 * Records an operation that was run or skipped.
	 * @param operType MG_OPER_*
	 * @param flowMode Task.FLOW_NONE/FLOW_STEP/FLOW_FAST
	 * @param direction Task.FLOW_FORE/FLOW_BACK, or 0 when unknown
	 * @param evt the event the operation raises, or null
	 */
	protected void addFlowOperationSelect(int operType, int flowMode, int direction, String fldVarName,
	                                      boolean executed, RunTimeEvent evt)
	{
		String descr;

		if (!flwOp)
			return;
		descr = getOperName(operType);
		if (fldVarName != null && fldVarName.length() > 0)
			descr += " " + fldVarName;
		if (evt != null)
			descr += " " + evt.getFlwDescr();
		if (!executed)
			descr += " (skipped)";
		if (flowMode == Task.FLOW_STEP)
			descr += ", step";
		else if (flowMode == Task.FLOW_FAST)
			descr += ", fast";
		if (direction == Task.FLOW_BACK)
			descr += ", backward";
		addAct(MG_ATTR_FLWOP, 2, descr);
	}

	/**
	 * @param state 0 before the update, 1 after it
	 */
	protected void addFlowOperationUpdate(int state)
	{
		if (flwOp)
			addAct(MG_ATTR_FLWOP, state, "Update");
	}

	/**
	 * @param text the text of a verify operation shown in the status line
	 */
	protected void addFlowVerifyInfo(String text)
	{
		if (flwOp)
			addAct(MG_ATTR_FLWOP, 2, "Verify " + text);
	}

	/**
	 * @param fldVarName the field recomputed by the client
	 */
	protected void addRecompute(String fldVarName)
	{
		if (recomp)
			addAct(MG_ATTR_RECOMP, 2, "Recompute " + fldVarName);
	}

	/**
	 * Queues one <act .../> element.
	 * @param state 0 start, 1 end, 2 info
	 */
	private synchronized void addAct(String type, int state, String descr)
	{
		Task task = clientManager.getEventsManager().getCurrTask();
		String stateAttr;
		StringBuffer act = new StringBuffer();

		switch (state)
		{
			case 0: stateAttr = MG_ATTR_START; break;
			case 1: stateAttr = MG_ATTR_END; break;
			default: stateAttr = MG_ATTR_INFO; break;
		}
		act.append("\n   <" + MG_TAG_FLWMTR_ACT + " " + MG_ATTR_TYPE + "=\"" + type + "\"");
		if (task != null)
			act.append(" " + MG_ATTR_TASKID + "=\"" + task.getTaskId() + "\"");
		act.append(" " + stateAttr + "=\"" + xmlParser.ChangeToSpecial(descr) + "\"/>");
		acts.addElement(act.toString());
	}

	/**
	 * The step's name as Event.getBrkLevel(true) gives it.
	 */
	private String getStepName(int code)
	{
		Event step = new Event(clientManager);

		step.setInternal(code);
		return step.getBrkLevel(true).trim();
	}

	private static String getOperName(int operType)
	{
		switch (operType)
		{
			case MG_OPER_VERIFY: return "Verify";
			case MG_OPER_BLOCK: return "Block If";
			case MG_OPER_LOOP: return "Block Loop";
			case MG_OPER_ELSE: return "Block Else";
			case MG_OPER_ENDBLOCK: return "Block End";
			case MG_OPER_CALL: return "Call";
			case MG_OPER_EVALUATE: return "Evaluate";
			case MG_OPER_UPDATE: return "Update";
			case MG_OPER_RAISE_EVENT: return "Raise Event";
			case MG_OPER_SERVER: return "Server";
			default: return "Operation " + operType;
		}
	}
}
