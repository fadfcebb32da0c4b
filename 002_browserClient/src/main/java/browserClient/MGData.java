/*
 * MGData keeps the state of one client window: its controls, its task and main-program tables, the
 * command tables bound for the server and the GUI, and its timer and exported handlers. fillData
 * runs a loop over the shared XML parser. initInnerObjects sends each tag to the object that reads
 * it, and every reader moves the parser's one current index forward. When both the httpreq and
 * context tags have been read, the server connection is started. Modal and main windows own a
 * worker thread and wait events, while modeless windows share their parent's. Unload state passes
 * from a window to its children through the client manager's MGData table.
 */
package browserClient;

import java.util.StringTokenizer;
import java.util.Vector;

public class MGData implements ConstInterface {

	private final ClientManager clientManager;
	private final GUIManager guiManager;
	private final XMLparser xmlParser;
	private final EventsManager eventsManager;
	private KeyboardMappingTable keybMapTab = null;
	private CommandsTable cmdsToServer = null; // command table to send to server
	private CommandsTable cmdsToClient = null; // command table to send to gui manager
	static private Vector unframedCmds = new Vector();

	/**
	 * This table and taskTab are created lazily on the first task tag, so addTask, getTask(int),
	 * getFirstTask and getMainProg need that tag to have been parsed first.
	 */
	private TasksTable progTab = null; 		//reusable main program table for this MGData
	private TasksTable taskTab = null; 		//tasks table
	private ControlTable controls = null; 	//Keeps all Controls (properties) for this MGData

	private HandlersTable timerHandlers = null; // handlers for timers
	private HandlersTable expHandlers = null; //exported handlers
	private WaitEvent waitForSon = null; // lets the parent thread wait for son's end
	private WaitEvent sonCanStart = null;//lets the son thread wait for parent thread.
	/**
	 * waitForSon raises this on entry and lowers it on exit, so each nested waiter can tell
	 * whether a signal was meant for it.
	 */
	private int waitForSonId = 0; // number of the latest parent waiting for a son

	/**
	 * For a modeless window this is the parent's thread object, so isAlive and startThread report
	 * on the parent's thread.
	 */
	private Thread workerThread;
	private MGData parentMGData = null;
	private boolean isModal;
	private boolean aborting = false;
	private String framesPath[] = null; //frames path, split at the "$%$" separators
	private String winName = null;
	private int id; // unique window id

	private Queue jsEventsQueue;
	private Queue guiCmdsQueue;

	private boolean httpReqInited = false;
	private boolean contextInited = false;
	private boolean timersStarted = false;
	private boolean F1pressed = false;

	/**
	 * setUnloadState changes this and copies it to child windows; getValidAncestor skips any
	 * window whose value is not UNLOAD_STATE_NONE.
	 */
	private char unloadState = UNLOAD_STATE_NONE;
	private boolean winIsPhysicallyClosed = false;

 	protected boolean isAlive(){
		return workerThread.isAlive();
	}

	/**
	 * Returns -1 when no control table exists; otherwise the table decides, and bRecurse is passed
	 * on unchanged.
	 */
	protected int getControlIdx(Control ctrl, boolean bRecurse){
		if (controls != null)
			return controls.getControlIdx(ctrl, bRecurse);
		return -1;
	}

	protected int getId(){
		return id;
	}

	/**
	 * An out-of-range index is logged and gives null instead of reaching the table.
	 */
	protected Control getControl(int idx){
		if (controls == null || idx >= controls.getSize() || idx < 0){
			clientManager.writeErrorToLog("in MGData.GetControl(): no control with index: " + idx);
			return null;
		}
		return controls.getCtrl(idx);
	}

	protected Control getControl(String ctrlId){
		if (controls == null){
			clientManager.writeErrorToLog("in MGData.findControl() no control with name: " + ctrlId);
			return null;
		}
		return controls.getCtrl(ctrlId);
	}

	protected Task getTask(String taskId){
		if (taskTab != null)
			return taskTab.getTask(taskId);

		return null;
	}

	/**
	 * Unlike getTask(String), this does no null check on taskTab.
	 */
	protected Task getTask(int ctlIdx){
		return taskTab.getTask(ctlIdx);
	}

	protected TasksTable getTaskTab(){
		return taskTab;
	}

	/**
	 * Gives the control's position in the comp main program table that all windows share through
	 * the events manager.
	 */
	protected int getSearchOrderOfCtl(int ctrlIndex){
		return eventsManager.getCompMainPrgTab().getIndexOf(ctrlIndex);
	}

	protected boolean isModal(){
		return isModal;
	}

// start a new worker thread for this task
	protected boolean startThread(){
		// A modeless window shares its parent's thread, so once the parent is running this returns
		// false and starts nothing.
		if (!isAlive()){
			workerThread.start();
			return true;
		}
		else
			return false;
	}

	protected void setF1pressed(boolean f1_pressed){
		F1pressed = f1_pressed;
	}

	protected boolean winIsPhysicallyClosed(){
		return winIsPhysicallyClosed;
	}

	protected void addTask(Task task){
		taskTab.addTask(task);
	}

	private void fillEventsQueue(){
		while (initEvents(xmlParser.getNextTag()));
	}

	protected void putJsEvent(JSeventDetails eventDetails, boolean AddToTop){
		// Either way the event is appended with put; AddToTop only also clears the events
		// manager's end-of-work flag first.
		if (AddToTop){
			eventsManager.setEndOfWork(false);
			jsEventsQueue.put(eventDetails);
		}
		else
			jsEventsQueue.put(eventDetails);
	}

	protected CommandsTable getClientCmdsTab(){
		return cmdsToClient;
	}

	protected CommandsTable getServerCmdsTab(){
		return cmdsToServer;
	}

	protected JSeventDetails getJsEvent(){
		return (JSeventDetails)jsEventsQueue.get(false);
	}

	protected MGData getParentMGData(){
		return parentMGData;
	}

	protected char unloadState(){
		return unloadState;
	}

	protected void waitForStart(){
		// Blocks until the parent calls startSon, which signals the same sonCanStart event.
		sonCanStart.startWait(-1L); //wait for parent
	}

	protected void addTimerHandler(EventHandler handler){
		timerHandlers.add(handler);
	}

	protected int addControl(Control ctrl){
		controls.addControl(ctrl);
		return (controls.getSize() - 1); // the index of the added control
	}

	protected void addExpHandler(EventHandler handler, int ctrlIdx){
		expHandlers.insertAfter(handler, ctrlIdx);
	}

	protected void setFrameName(String frameName){
		String path = guiManager.getPathToFrame(frameName);
		// StringTokenizer treats '$' and '%' each as a single-character delimiter and drops empty
		// tokens, so "top$%$a$%$b" gives top, a, b.
		StringTokenizer st = new StringTokenizer(path, "$%$");
		int count = st.countTokens();

 		// If the path yields no tokens, framesPath keeps its earlier value, which is null until a
 		// path has been set.
 		if (count > 0) {
			framesPath = new String[count];
			for (int i = 0; i < framesPath.length; ++i)
				framesPath[i] = st.nextToken();
		}
	}

	protected int getControlTabSize(){
		if (controls == null)
			return  0;
		else
			return controls.getSize();
	}

	protected void putGuiCmd(Object[] cmd){
		guiCmdsQueue.put(cmd);
	}

	private void fillHttpreq_Protocol(){
		int index = xmlParser.getXMLdata().indexOf("/>", xmlParser.getCurrIndex());
		// Returns without moving the parser when the self-closing "/>" is not found after the
		// current index.
		if (index == -1 || index >= xmlParser.getXMLdata().length()){
			clientManager.writeErrorToLog("in Command.FillHttpreq out of string bounds");
			return;
		}
//		Read Header:
		String xmlSubstring = xmlParser.getXMLsubstring(index);
		// Moves the current index past the tag name, so the substring read below starts at the
		// attributes.
		if ( xmlSubstring.indexOf("httpreq") != -1 )
			xmlParser.add2CurrIndex(xmlSubstring.indexOf("httpreq") + "httpreq".length());
		else if ( xmlSubstring.indexOf("protocol") != -1 )
			xmlParser.add2CurrIndex(xmlSubstring.indexOf("protocol") + "protocol".length());
		else
			clientManager.writeErrorToLog("UnKnown tag in MGData.fillHttpreq_Protocol()");

		Vector v = xmlParser.getTokens(xmlParser.getXMLsubstring(index), "\"");
		// Tokens are read as name and value pairs, with names at even positions.
		for (int i = 0; i < v.size(); i+=2){
			String atribname = (String)(v.elementAt(i));
			String value = (String)(v.elementAt(i+1));

			if (atribname.equals("val"))
				eventsManager.setHttpReq(value);
			else if ( atribname.equals("ver") ){
				eventsManager.setVer(xmlParser.getInt(value));
				// Error is not an Exception, so fillData's catch lets a version mismatch propagate
				// unchanged.
				if (eventsManager.getVer() != CLIENT_VER)
					throw new Error("in MGData.fillContext() versions mismatch. Client version (" + CLIENT_VER + ") differs from server subversion (" + eventsManager.getVer() +")");
			}
			else if ( atribname.equals("subver") ){
				int subVer = xmlParser.getInt(value);
				eventsManager.setSubVer(subVer);
				if (subVer != CLIENT_SUB_VER)
					throw new Error("in MGData.fillContext() subversions mismatch. Client sub version (" + CLIENT_SUB_VER + ") differs from server subversion (" + eventsManager.getSubVer() +")");
			}
			else
				clientManager.writeErrorToLog("There is no such attr. to <httpreq>/<protocol> tag, insert case to MGData."
					+ "FillContext for " + atribname);
		}
		// Leaves the parser just past "/>" so the next getNextTag finds the following tag.
		xmlParser.setCurrIndex(index + "/>".length());
	}

	/**
	 * Returns true to keep fillData's loop going; a null tag, "/xml" or an unknown tag returns
	 * false and ends parsing.
	 */
	private boolean initInnerObjects(String tagName, boolean isLoadData, Task task, long deltaCounter){
		if (tagName == null)
			return false;
		if (tagName.equals("xml")){
			// The xml declaration is skipped by moving just past its closing '>'.
			xmlParser.setCurrIndex(xmlParser.getXMLdata().indexOf(">", xmlParser.getCurrIndex()) + 1);
		}else if ( tagName.equals("dataview") ){
			// When the dataview's task cannot be found, the parser jumps past the closing dataview
			// tag so its records are skipped.
			if (!insertDataView(isLoadData, deltaCounter)){
				int currIndex = xmlParser.getXMLdata().indexOf("/dataview", xmlParser.getCurrIndex());
				xmlParser.setCurrIndex((currIndex));
				xmlParser.setCurrIndex2EndOfTag();
			}
		}
		else if (tagName.equals("context")){ 
			fillContext(isLoadData);
			contextInited = true;
		}
		else if (tagName.equals("httpreq") || tagName.equals("protocol")){
			fillHttpreq_Protocol();
			if (tagName.equals("httpreq"))
				httpReqInited = true;
		}
		else if (tagName.equals("command")){
			clientManager.writeDevToLog("goes to command");
			cmdsToClient.fillData();
		}else if (tagName.equals("kbdmap")){
			if (keybMapTab == null)
				keybMapTab = new KeyboardMappingTable(clientManager);
			clientManager.writeDevToLog("goes to keyBoard");
			keybMapTab.fillData();
		}else if (tagName.equals("colortable")){
			clientManager.writeDevToLog("goes to color");
			clientManager.getColorTable().fillData();
		}else if (tagName.equals("compmainprg")){
			clientManager.writeDevToLog("goes to compmainprg");
			eventsManager.getCompMainPrgTab().fillData();
		}else if (tagName.equals("eventsqueue")){
			clientManager.writeDevToLog("goes to eventsqueue");
			fillEventsQueue();
		}else if (tagName.equals("taskURL")){
			xmlParser.evaluatedTaskURL(id, task, guiManager);
		}else if (tagName.equals("task")){
			// Both task tables are created here on first use; progTab is then filled with this
			// window and the caller's task.
			if (progTab == null)
				progTab = new TasksTable(clientManager);
			if (taskTab == null)
				taskTab = new TasksTable(clientManager);
			clientManager.writeDevToLog("goes to task");
			progTab.fillData(this, isLoadData, task);
			// Controls receive their HTML ids only after the task data has added them to the
			// control table.
			if (ClientManager.useCOM)
				enumerateCtrls();
		}else if (tagName.equals("env")){
			clientManager.writeDevToLog("goes to environment");
			clientManager.getEnvironment().fillData();
		}else if (tagName.equals("flwmtr_config")){
			eventsManager.getFlowMonitorQueue().fillData();
		}else if (tagName.equals("/xml")){
			xmlParser.setCurrIndex2EndOfTag();
			return false;
		}else{
			clientManager.writeErrorToLog("There is no such tag name in MGData, add case to MGData.initInnerObjects and case to while of MGData.FillData  " + tagName);
			return false;
		}
		// Checked after every handled tag, so whichever of httpreq and context comes second starts
		// the server, and serverStarted keeps it from starting twice.
		if (!clientManager.serverStarted() && httpReqInited && contextInited)
			clientManager.startServer(); // starts communicating with server once httpReq and context are known
		return true;
	}

	/**
	 * Reads the tags inside an eventsqueue block, and returns false at the closing tag or an
	 * unknown tag.
	 */
	private boolean initEvents(String tagName){
		if (tagName == null)
			return false;
		if (tagName.equals("event")){
			// Each event from the server is built with no task, flagged as from the server, and
			// appended to the tail of the events manager's queue.
			RunTimeEvent elem = new RunTimeEvent(null, clientManager);
			elem.fillData(null);
			elem.setTask(null);
			elem.setFromServer();
			clientManager.getEventsManager().addToTail(elem);
		}
		else if (tagName.equals("eventsqueue"))
			xmlParser.setCurrIndex(xmlParser.getXMLdata().indexOf(">", xmlParser.getCurrIndex()) + 1);
		else if (tagName.equals("/eventsqueue")){
			xmlParser.setCurrIndex2EndOfTag();
			return false;
		}else{
			clientManager.writeErrorToLog("There is no such tag in EventsQueue: " + tagName);
			return false;
		}
		return true;
	}

	protected Object getGuiCmd(){
		return guiCmdsQueue.get(true);
	}

	protected void sonFinished(){
		waitForSon.signal();
	}
	/**
	 * Gives null when no path is set, "" when the path has one element, and otherwise the last
	 * element; "top$%$a$%$b" gives "b".
	 */
	protected String getFrameName(){
		if (framesPath == null)
			return null;
		else{
			if (framesPath.length > 1)
				return framesPath[framesPath.length-1];
			return "";
		}
	}

	protected void copyUnframedCmds(){
		// Commands are moved into this window's client table, and the vector is emptied with
		// setSize(0) so a later call does not copy them again.
		Vector v = clientManager.getUnframedCmds();
		for (int i=0; i < v.size(); ++i)
			cmdsToClient.addCmd((Command)v.elementAt(i));
		v.setSize(0);
	}

	protected HandlersTable getTimerHandlers(){
		return timerHandlers;
	}

	protected HandlersTable getExpHandlers(){
		return expHandlers;
	}

	/**
	 * Timers are started at most once for each window, after every call to fillData.
	 */
	protected void startTimers(){
		if (timerHandlers != null && !timersStarted){
			timerHandlers.startTimers();
			timersStarted = true;
		}
	}

	protected boolean isAborting(){
		return aborting;
	}

	/**
	 * Joins the HTML names of all controls, asks the GUI for their ids in one call, and gives the
	 * same ';' tokenizer to each control in table order, so each control takes its own ids in
	 * turn.
	 */
	private void enumerateCtrls(){
		int size = controls.getSize();
		StringBuffer controlNames = new StringBuffer();
		String ctrlIdsStr = null;
		StringTokenizer ctrlIdsSt = null;

		for (int i = 0; i < size; ++i)
			controlNames.append(controls.getCtrl(i).getHtmlNames());
		ctrlIdsStr = guiManager.getCtrlIds(controlNames.toString());
		ctrlIdsSt = new StringTokenizer(ctrlIdsStr, ";");
		for (int i = 0; i < size; ++i)
			controls.getCtrl(i).setHtmlId(ctrlIdsSt);
	}

	/**
	 * Server commands are written before task data.
	 */
	protected void buildXML(StringBuffer buf){ // builds buffer for server
		if (cmdsToServer != null)
			cmdsToServer.buildXML(buf);
		if (taskTab != null)
			taskTab.buildXML(buf);
	}

	protected void setWinIsPhysicallyClosed(){
		winIsPhysicallyClosed = true;
	}

	/**
	 * On a first load the id attribute sets the context id; when isLoadData is true the id must
	 * match the stored one or an Error is thrown.
	 */
	private void fillContext(boolean isLoadData){
		int index = xmlParser.getXMLdata().indexOf("/>", xmlParser.getCurrIndex());
		if (index == -1 || index >= xmlParser.getXMLdata().length()){
			clientManager.writeErrorToLog("in Command.FillContext out of string bounds");
			return;
		}
//		Read Header:
		String xmlSubstring = xmlParser.getXMLsubstring(index);
		xmlParser.add2CurrIndex(xmlSubstring.indexOf("context") + "context".length());

		Vector v = xmlParser.getTokens(xmlParser.getXMLsubstring(index), "\"");

		for (int i = 0; i < v.size(); i+=2){
			String atribname = (String)(v.elementAt(i));
			String value = (String)(v.elementAt(i+1));

			if (atribname.equals("id")){
				if (!isLoadData)
					eventsManager.setContextId(value);
				else{
					if (!eventsManager.getContextId().equals(value))
						throw new Error("in MGData.fillContext() invalid context id: " + value);
				}
			}
			else if (atribname.equals("counter"))
				eventsManager.setSessionCount(Long.parseLong(value));
			else
				clientManager.writeErrorToLog("There is no such attr. to <context> tag, insert case to MGData."
					+ "FillContext for " + atribname);
		}
		xmlParser.setCurrIndex(index + "/>".length());
	}

	protected KeyboardMappingTable getKbdMap(){
		return keybMapTab;
	}

	/**
	 * For example, if control 4 sits at position 2 of the comp table, the control at position 3 is
	 * looked up; -1 there gives null.
	 */
	protected Task getNextMainProg(int ctrlIdx){
		CompMainPrgTable compTab = eventsManager.getCompMainPrgTab();
		int currMainPrgIdx = compTab.getIndexOf(ctrlIdx);
		int nextCtrlIdx = compTab.getCtlIdx(currMainPrgIdx + 1);
		if (nextCtrlIdx != -1)
			return getMainProg(nextCtrlIdx);
		else
			return null;
	}

	/**
	 * For the path top, A, B, self, only A and B are compared.
	 */
	protected boolean isDescendentFrameOf(String frameName){ //first and last frames of the path are not counted
		if (framesPath != null){
			for (int i=1; i< framesPath.length - 1; ++i)
				if (framesPath[i].equals(frameName))
					return true;
		}
		else
			return false;
		return false;
	}

	protected boolean F1pressed(){
		return F1pressed;
	}

	/**
	 * Scans in table order and returns the first task whose isMainProg is false; if every task is
	 * a main program, it logs and returns null.
	 */
	protected Task getFirstTask(){ // returns the first task in the tasks table which is not a main program
		Task task;
		for (int i=0; i < taskTab.getSize(); ++i){
			task = taskTab.getTask(i);
			if (!task.isMainProg())
				return task;
		}
		clientManager.writeErrorToLog("in MGData.getFirstTask() missing runnable task");
		return null;
	}

	/**
	 * The client manager arrives as a Runnable so it can be the new thread's target, and it is
	 * cast to ClientManager for every other use.
	 */
	protected MGData(Runnable clientManager, int progId, Task task, boolean isModal){
		this.clientManager = (ClientManager)clientManager;
		this.xmlParser = ((ClientManager)clientManager).getXMLParser();
		this.eventsManager = ((ClientManager)clientManager).getEventsManager();
		guiManager = ((ClientManager)clientManager).getGUIManager();
		controls = new ControlTable((ClientManager)clientManager);
		cmdsToServer = new CommandsTable((ClientManager)clientManager);
		cmdsToClient = new CommandsTable((ClientManager)clientManager);
		timerHandlers = new HandlersTable((ClientManager)clientManager);
		expHandlers = new HandlersTable((ClientManager)clientManager);

		id = progId; //window id
		jsEventsQueue = eventsManager.getJSEventsQueue();
		guiCmdsQueue = eventsManager.getGuiCmdsQueue();

		// Only the first window builds the comp main program table, and later windows reuse it.
		if (eventsManager.getCompMainPrgTab() == null){
			CompMainPrgTable compMainPrgTab = new CompMainPrgTable((ClientManager)clientManager);
			eventsManager.setCompMainPrgTab(compMainPrgTab);
		}
		this.isModal = isModal;
		// With no task, parentMGData stays null and the window counts as the main window.
		if (task != null)
			parentMGData = task.getMGData();
		if (isModal || isMainWindow()){
			workerThread = new Thread(clientManager, new StringBuffer().append(MG_THREAD).append(progId).toString());
			waitForSon = new WaitEvent();
			sonCanStart = new WaitEvent();
		}else{
			// isMainWindow is false here, so parentMGData is non-null.
			workerThread = parentMGData.workerThread;	// New modeless windows do not have their own thread,
			waitForSon = parentMGData.waitForSon;		// they share the parent's thread
			sonCanStart = parentMGData.sonCanStart;
		}
	}

	protected String getHttpReq(){
		return eventsManager.getHttpReq();
	}

	/**
	 * A new state is taken only when none is set yet or when the new state is
	 * UNLOAD_STATE_INPROCESS; each window that takes it clears its JS queue and passes it to every
	 * window whose parent is this one.
	 */
	protected void setUnloadState(char state){
		MGDataTable mgDataTab = clientManager.getMgDataTab();
		if (unloadState == UNLOAD_STATE_NONE || state == UNLOAD_STATE_INPROCESS){
			unloadState = state;
			guiManager.clearJSqueue(getId());
			for (int i=0; i < mgDataTab.getSize(); ++i){
				MGData mgData = mgDataTab.getMGData(i);
				if (mgData != null && mgData.parentMGData == this)
					mgData.setUnloadState(state);
			}
		}
	}

	protected void startSon(){
		sonCanStart.signal();
	}

	protected void setWinName(String name){
		winName = name;
	}

	protected String getWinName(){
		return winName;
	}

	/**
	 * Returns the main program bound to ctrlIdx, or null when none is.
	 */
	protected Task getMainProg(int ctrlIdx){
		for (int i=0; i < progTab.getSize(); ++i){
			Task task = progTab.getTask(i);
			if (task.getCtlIdx() == ctrlIdx &&  task.isMainProg())
				return task;
		}
		return null;
	}

	/**
	 * Reads the dataview tag's attributes up to its first '>'. The task is found by id in this
	 * window first, then across all windows.
	 */
	private boolean insertDataView(boolean isloadData, long deltaCounter){
		int currIndex = xmlParser.getXMLdata().indexOf(">", xmlParser.getCurrIndex());
		int index = xmlParser.getXMLdata().indexOf("dataview", xmlParser.getCurrIndex())
			+ "dataview".length();
		Vector v = xmlParser.getTokens(xmlParser.getXMLdata().substring(index, currIndex), "\"");

		Task task = null;
		boolean invalidate = false;

		for (int i=0; i < v.size(); i+=2){
			String atribname = (String)(v.elementAt(i));
			if ( atribname.equals("taskid") ){
				String value = (String)(v.elementAt(i+1));
				task = getTask(value);
				if (task == null)
					task = (clientManager.getMgDataTab()).getTaskByID(value);
			}
			if ( atribname.equals("invalidate") ){
				String value = (String)(v.elementAt(i+1));
				invalidate = xmlParser.getBoolean(value);
				// The scan stops at invalidate, so a taskid that comes after it is never read.
				break;
			}
		}
		if (task != null){
			task.insertRecordTable(isloadData, deltaCounter, invalidate);
			return true;
		}else
			return false;
	}

	/**
	 * Sets aborting first; when the window is in a named frame, selection goes back to the last
	 * focused control of the nearest ancestor that is not unloading.
	 */
	protected void abort(){
		String frameName = getFrameName();
		aborting = true;
		if (frameName != null &&  frameName.length() > 0){//keep selection on original ctrl
			MGData ancestor = getValidAncestor();

			if (ancestor != null){
				Control selectCtrl = clientManager.getLastFocusedControl(ancestor.getId());
				if (selectCtrl != null)
					guiManager.setSelect(selectCtrl);
			}
		}
	}

	protected void fillData(boolean isLoadData, Task task) {
		// The session count is taken before parsing, because a context counter read during the
		// loop can change it.
		long deltaCounter = eventsManager.getSessionCount();
		try {
			while (initInnerObjects(xmlParser.getNextTag(), isLoadData, task, deltaCounter))
				;
		}
		catch (Exception ex){
			ex.printStackTrace(); //for developers
			throw new Error("in the parsing process");
		}
		clientManager.writeDevToLog("MGData.FillData(): THE END of the parsing " + xmlParser.getCurrIndex() + " characters");
		startTimers();
	}

	protected boolean isMainWindow(){
		if (parentMGData != null)
			return false;
		else
			return true;
	}

	protected void setSessionCount(long newCounterVal){
		eventsManager.setSessionCount(newCounterVal);
	}

	/**
	 * Climbs the parent chain and returns the nearest window whose unloadState is
	 * UNLOAD_STATE_NONE, or null.
	 */
	protected MGData getValidAncestor(){ // nearest ancestor that is not being unloaded
		MGData parent = parentMGData;
		if (parent != null){
			if (parent.unloadState() == UNLOAD_STATE_NONE)
				return parent;
			else
				return parent.getValidAncestor();
		}else
			return null;
	}

	protected ColorTable getColorTable(){ // enables access to the color table
		return clientManager.getColorTable();
	}

	/**
	 * Example: A waits with id 1, then B waits with id 2. If A takes the signal, 1 does not equal
	 * 2, so A signals again and sleeps 5 ms so B can take it. B exits and lowers the counter to 1,
	 * and A's next signal then matches.
	 */
	protected void waitForSon(){
		++waitForSonId;
		int curId = waitForSonId;
		while (true){ // a signal meant for a later waiter is passed on until it reaches it
			waitForSon.startWait(-1L);
			if (curId == waitForSonId)
				break;
			else{
				waitForSon.signal();
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
			}
		}
		--waitForSonId;
	}
}
