/*
 * Keeps the client's table of MGData entries, addressed by position, and answers lookups over them
 * by task id, window id, frame name, window name or main-program control index. Removed entries
 * leave a null slot rather than shifting the vector, so every scan skips nulls. A single shared
 * cursor drives task iteration: startTasksIteration resets it and getNextTask walks it. buildXML
 * writes a context header, then the XML of each live entry or a supplied partial document, then
 * the flow monitor data.
 */
package browserClient;

import java.util.Vector;

/* 
 *******************************************************************************
 * Class MGDataTable - represents a list of all the current MGData objects
 *******************************************************************************
 */
class MGDataTable implements ConstInterface {
	/**
	 * Slots are set to null instead of removed, so the index of every other entry stays valid for
	 * callers that hold it.
	 */
	private Vector mgDataTab; // vector of MGData objects
	private final EventsManager eventsManager;
	private final GUIManager guiManager;
	private final FlowMonitorQueue flowMonitor;
	private final ClientManager clientManager;

	/**
	 * Cursor shared by startTasksIteration and getNextTask, so only one task iteration can run at
	 * a time; getTriggeredTasks resets it.
	 */
	private int iteratorMgdIdx, iteratorTaskIdx;

	protected MGDataTable(ClientManager clientManager) {
		mgDataTab = new Vector();

		this.clientManager   = clientManager;
		this.eventsManager   = this.clientManager.getEventsManager();
		this.guiManager      = this.clientManager.getGUIManager();
		this.flowMonitor     = this.eventsManager.getFlowMonitorQueue();
	} // constructor

	/**
	 * Throws Error for an out-of-range index and does nothing for a null slot. Unless forced, it
	 * also does nothing for an entry whose unload state is not in process. Index 0 is never
	 * nulled. A named frame is kept unless its parent is being unloaded.
	 */
	protected void deleteMGDataTree(int idx, boolean force) {
		if (idx < 0 || idx >= getSize())
			throw new Error("in deleteMGData() illegal index: " + idx);

		MGData mgData = getMGData(idx);
		int i;

		if (mgData == null  ||  (!force  &&  mgData.unloadState() != UNLOAD_STATE_INPROCESS))
			return;

		// remove the entry itself unless it's the first one or a named frame whose parent isn't unloaded
		if (idx > 0  &&  (mgData.getFrameName() == null || mgData.getFrameName().length() == 0  ||
			(mgData.getParentMGData() != null  &&  mgData.getParentMGData().unloadState() == UNLOAD_STATE_INPROCESS)))
		{
			mgDataTab.setElementAt(null, idx);
			clientManager.clean(idx);
		} // if

		// Recursion uses the same force flag. Children are matched against the local mgData
		// reference, so they are still found after their parent's slot has been nulled.
		for (i = 0;  i < getSize();  i++) 
		{
			MGData pMgData = getMGData(i);

			if (pMgData != null  &&  pMgData.getParentMGData() == mgData)
				deleteMGDataTree(i, force);
		} // for i
	} // deleteMGDataTree()
	/**
	 * Only the first task of each live entry gets processRecovery on its data view.
	 */
	protected void processRecovery() {
		int i;

		for (i = 0;  i < getSize();  i++) {
			MGData mgData = getMGData(i);
			if (mgData != null) {
				Task task;
				if ((task = mgData.getFirstTask()) != null)
					task.getDataView().processRecovery();
			}
		} // for i
	}
	/**
	 * With context id "abc" and session count 5, this appends a newline followed by <context
	 * id="abc" counter="5"/> and stores 6. Every call advances the counter, even if the buffer is
	 * discarded.
	 */
	protected void appendHeaderXML(StringBuffer buffer) {
		String     contextId   = eventsManager.getContextId();
		long     sessionCount  = eventsManager.getSessionCount();
		buffer.append("\n"  +   "   <"    + "context");

		if ( contextId != null )
			buffer.append(" "   + "id"  + "="  + "\"" + contextId + "\"");
		buffer.append(" "   + "counter" + "="  + "\"" + sessionCount + "\"");
		buffer.append("/>");

		eventsManager.setSessionCount(++sessionCount);
	} // appendHeaderXML()
	/**
	 * Resets the shared task cursor, which ends any iteration already in progress. It collects
	 * every task whose create-context task id equals this task's id, and task must not be null.
	 */
	protected Vector getTriggeredTasks(Task task) {
		Task iterator;
		Vector triggered = new Vector();
		String creatorId = task.getTaskId();

		startTasksIteration();
		while ((iterator = getNextTask()) != null) {
			if (creatorId.equals(iterator.getCreateContextTaskId()))
				triggered.addElement(iterator);
		} // while

		return triggered;
	} // getTriggeredTasks()
	protected int getMgDataIdx(MGData mgData) {
		return mgDataTab.indexOf(mgData);
	} // getMgDataIdx()
	/**
	 * Returns the first index whose entry holds a task with this id. If none does, it logs an
	 * error and returns Integer.MIN_VALUE instead of -1.
	 */
	protected int getMgDataIdx(String winId) {
		int i;

		for (i = 0;  i < getSize();  i++) {
			MGData mgData = getMGData(i);
			if (mgData != null  && mgData.getTask(winId) != null)
				return i;
		} // for i

		clientManager.writeErrorToLog("MGDataTable.getMgDataIdx not found/or closed task with id=" + winId);
		return (Integer.MIN_VALUE);
	} // getMgDataIdx()
	/**
	 * An out-of-range index returns null instead of throwing, which the scanning loops and
	 * getNextTask rely on.
	 */
	protected MGData getMGData(int idx) {
		Object obj = null;
		if (idx >= 0 && idx < getSize())
			obj = mgDataTab.elementAt(idx);
		if (obj != null)
			return (MGData) obj;
		else
			return null;
	} // getMGData()
	/**
	 * Matches window names, not frame names, and ignores windows that are physically closed. A
	 * null, blank or "__new" name returns -1 immediately.
	 */
	protected int locateWindow(String frameName) {
		int i;

		if (frameName == null || frameName.equals("__new") || frameName.trim().length() <= 0)
			return -1;
		for (i = 0;  i < getSize();  i++) {
			MGData mgData = getMGData(i);
			if (mgData == null  ||  mgData.winIsPhysicallyClosed())
				continue;
			String pMgDataFrameName = mgData.getWinName();
			if (pMgDataFrameName != null  &&  pMgDataFrameName.equals(frameName))
				return i;
		} // for i

		return -1;
	} // locateWindow()
	/**
	 * Unlike locateWindow, closed windows are not skipped, and a null frameName never matches
	 * because equals(null) is false.
	 */
	protected int locateFrame(String frameName) {
		int i;

		for (i = 0;  i < getSize();  i++) {
			MGData mgData = getMGData(i);
			if (mgData == null)
				continue;
			String pMgDataFrameName = mgData.getFrameName();
			if (pMgDataFrameName != null  &&  pMgDataFrameName.equals(frameName))
				return i;
		} // for i

		return -1;
	} // locateFrame()
	/**
	 * Returns the first match in index order, or null.
	 */
	protected Task getMainProgByCtlIdx(int nCtlIdx) {
		int i;

		for (i = 0;  i < getSize();  i++) {
			MGData mgData = getMGData(i);
			if (mgData == null) 
				continue;

			Task mainProg = mgData.getMainProg(nCtlIdx);
			if (mainProg != null)
				return (mainProg);
		} // for i

		return null;
	} // getMainProgByCtlIdx()
	protected void startTasksIteration() {
		iteratorMgdIdx  = 0;
		iteratorTaskIdx = 0;
	} // startTasksIteration()
	/**
	 * An idx equal to the size appends. A smaller idx replaces the slot, first stopping the first
	 * task of the current entry and aborting it unless it is already aborting. Any other idx
	 * throws Error.
	 */
	protected void addMGData(MGData mgData, int idx) {
		if (idx < 0 || idx > getSize())
			throw new Error("Illegal MGData requested");
		if (idx == getSize()) {
			mgDataTab.addElement(mgData);
		} else {
			MGData currMGData = getMGData(idx);
			if (currMGData != null  &&  !currMGData.isAborting()) {
				currMGData.getFirstTask().stop();
				currMGData.abort();
			} // if

			mgDataTab.setElementAt(mgData, idx);
		} // if-else
	} // addMGData()
	protected void clear() {
		mgDataTab.removeAllElements();
	} // clear()
	protected MGData getCurrMGData() {
		return (getMGData(guiManager.getCurrWnd()));
	} // getCurrMGData()
	protected int getSize() {
		return mgDataTab.size();
	} // getSize()
	protected Task getTaskByID(String taskId) {
		Task task;
		int i;

		for (i = 0;  i < getSize();  i++) {
			MGData pMgData = getMGData(i);
			if (pMgData != null) {
				task = pMgData.getTask(taskId);
				if (task != null)
					return task;
			}
		} // for i

		return null;
	} // getTaskByID()
	/**
	 * Recursive. When the current entry has no task at the cursor, it skips to the next non-null
	 * slot and restarts at task 0. Example: entries A with 2 tasks, null, B with 1 task yield A0,
	 * A1, B0, then null once the cursor reaches index 3. Iteration also ends when the cursor lands
	 * on a null slot, such as index 0.
	 */
	protected Task getNextTask() {
		MGData mgData = getMGData(iteratorMgdIdx);
		if (mgData == null)
			return null;

		Task task = mgData.getTask(iteratorTaskIdx);

		if (task == null) {
			do {
				iteratorMgdIdx++;
			} while (iteratorMgdIdx < getSize()  &&  getMGData(iteratorMgdIdx) == null);
			iteratorTaskIdx = 0;

			return getNextTask();
		} else {
			iteratorTaskIdx++;
			return task;
		} // if-else
	} // getNextTask()
	/**
	 * The entry at nMgdIdx must not be null, because its frame name is read before the scan.
	 */
	protected MGData[] getDescendentMgds(int nMgdIdx) {
		MGData mgData = getMGData(nMgdIdx);
		String frameName = mgData.getFrameName ();
		Vector descndnts = new Vector(getSize());
		int i;

		for (i = 0;  i < getSize();  i++) {
			MGData child = getMGData(i);
			if (child != null  &&  child.isDescendentFrameOf(frameName))
                                descndnts.addElement(child);
                } // for i

		MGData[] vDescendentMgds = new MGData[descndnts.size()];
		descndnts.copyInto(vDescendentMgds);

		return vDescendentMgds;
	} // getDescendentMgds()
	/**
	 * The header is always written, so the session counter advances on each call. A non-null
	 * partialAppDoc is appended in place of the per-entry XML, and aborting entries are left out.
	 */
	protected void buildXML(StringBuffer xmlData, StringBuffer partialAppDoc) {
		int i;

		appendHeaderXML(xmlData);

		if (partialAppDoc == null) {
			for (i = 0;  i < getSize();  i++) {
				MGData mgData = getMGData(i);
				if (mgData == null  ||  mgData.isAborting())
					continue;
				else
					mgData.buildXML(xmlData);
			} // for i
		} else {
			xmlData.append(partialAppDoc);
		}
		flowMonitor.buildXML(xmlData);
		return;
	} // buildXML()
} // MGDataTable
