/*
 * Represents one program task loaded from the server's XML: fillData reads the task tag's
 * attributes and nested tags, builds the property, expression, handler, help and user-event
 * tables, the form and the data view, and recursively creates child tasks for nested task tags.
 * Tasks form a tree through parentTask and subTasks, and the triggeringTask and contextTask links
 * decide which ancestor chain is used when fields are resolved by level, by global index or by
 * name. A task is filled first, then start initialises its form and starts its subtasks, and
 * endTask raises the closing events, commits the owned transaction and sends the exit command to
 * the server. Tasks with the same transaction id share one Transaction object, and cached subforms
 * keep earlier data views in dvCache, keyed by a hash of the descriptor fields.
 */
package browserClient;

import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements the constant interfaces so their constants, such as property ids, task modes and
 * transaction levels, can be used unqualified.
 */
public class Task implements ConstInterface, PropInterface, InternalInterface
							,  MsgInterface, ExpressionInterface
{
	/**
	 * Collaborators are all taken from the client manager in the constructor and stay fixed for
	 * the task's lifetime.
	 */
	private final ClientManager clientManager;
	private final EventsManager eventsManager;
	private final Server server;
	private final XMLparser xmlParser;
	private final GUIManager guiManager;
	private final FlowMonitorQueue flowMonitor;
	
	private String taskId = null;
	private String originalTaskId = null;
	/**
	 * Field indexes parsed from the "refreshon" attribute; shouldBeRefreshed compares their
	 * current and previous values in the parent's data view, and refreshesOn searches them.
	 */
	private int[] refreshOnVars = null;
	private PropTable propTab = null;
	private ExpTable expTab = null;
	private HandlersTable handlersTab = null;
	private HelpTable helpTab = null;
	private UserEventsTable userEvtTab = null;
	private Form form = null;
	private DataView dataView = null;
	/**
	 * parentTask follows the XML nesting; triggeringTask is preferred over it when ancestors are
	 * walked unless the caller asks to ignore triggering; contextTask is the task that
	 * getContextTask normally returns.
	 */
	private Task parentTask = null;
	private Task triggeringTask = null;
	private Task contextTask = null;
	/**
	 * Id of the task that was the context when this task was created; handleEventOnSlaveTasks
	 * treats the task as orphaned once no task with this id is left in the table.
	 */
	private String createContextTaskId = null;
	private TasksTable subTasks = null;
	private MGData mgData = null;
	private Control lastParkedCtrl = null;
	private Control currParkedCtrl = null;
	private Control lastModifiedCtrl = null;
	private Control lastClickedCtrl = null;
	private Field currParkedFld = null;
	/**
	 * Both come from the "ctl_idx" attribute written as "ctl,comp"; ctlIdx selects the main
	 * program in getField_, and compIdx is passed to date and time display conversion.
	 */
	private int ctlIdx = 0;
	private int compIdx = 0;
	private boolean mainPrg = false;
	private char nullArithmetic = NULL_ARITH_USE_DEF;
	private String brkLevel = null;
	/**
	 * Current task level; setLevel also records the first entry to record level in
	 * enteredRecLevel.
	 */
	private char level = '\0';
	private int brkLevelIndex = -1;
	/**
	 * Pending refresh kind that refreshDisplay applies and then resets to TASK_REFRESH_NONE;
	 * setRefreshType only raises it to a wider kind.
	 */
	private char refreshType = TASK_REFRESH_TABLE;
	private boolean aborting = false; // Task for this prg has been stopped
	private Transaction transaction = null;
	private boolean transactionFailed = false;
	/**
	 * Latched by evalEndCond when the end condition holds, and stays true until resetExecEndTask
	 * is called.
	 */
	private boolean bExecEndTask = false;
	private boolean tryingToStop = false;
	private Control currVerifyCtrl = null;
	private boolean bRecordSpinning = false;
	private boolean bInRecordSuffix = false;
	private boolean tryingToCommit = false;
	private boolean bEvalOldValues = false;
	private boolean inEndTask = false;
	/**
	 * Flow mode and direction each accept a new non-NONE value only while they are FLOW_NONE;
	 * checkFlowMode tests them against flow codes.
	 */
	private int iFlowMode = FLOW_NONE;
	private int iDirection = FLOW_NONE;
	private boolean inSelect = false;
	private PropTable hyperLinkPropTab = null;
	private boolean isStarted = false;
	private boolean inStartProcess = false ;// this task starts a program meanwhile
	private boolean inCreateLine = false; // Stop reposition is case of In create line
	/**
	 * Only ever set to true, in setLevel; checkRefreshSubTasks asks no subtask anything until it
	 * is set.
	 */
	private boolean enteredRecLevel = false;
	// The mode of the Task when data was loaded from the server.
	private char originalTaskMode = TASK_MODE_NONE;
	// The next task operation index that will be executed in alter flow
	private int nextOperIdx = -1;
	private boolean preventRecordSuffix = false;
	/**
	 * Cleared by resetKnownToServer; while false, buildXML writes nothing for this task.
	 */
	private boolean knownToServer = true;
	private DvCache dvCache = null;  // DataView cache
	private Vector dvPosDescriptor; // Vector of string arrays {TaskId,FldId}
    private boolean hasLocate = false;
	
	/**
	 * One Integer counter per nested loop, pushed by enterLoop and popped by leaveLoop;
	 * getLoopCounter reads the top only while useLoopStack is set.
	 */
	private Stack loopStack = null; // stack for loops in event handlers
	private boolean useLoopStack = false;
	/**
	 * Snapshot of the transaction's after-retry flag, taken each time buildXML runs.
	 */
	private boolean afterRetryBeforeBuildXML = false;
	
	/**
	 * Level value that getField_ routes to the main program selected by ctlIdx instead of walking
	 * ancestors.
	 */
	private static final int MAIN_PRG_PARENT_ID = 32768;
		
	// Flow mode enumeration
	protected static final int FLOW_FAST = 2;
	protected static final int FLOW_STEP = 1;
	protected static final int FLOW_NONE = 0;
	
	// Flow direction enumeration
	protected static final int FLOW_FORE = 1;
	protected static final int FLOW_BACK = -1; 
	
	/**
	 * Builds the shared collaborators first, then the property table and a data view bound to this
	 * task; the task is its own context until setContextTask changes it.
	 */
	protected Task(ClientManager clientManager) {
		this.clientManager = clientManager;
		eventsManager = this.clientManager.getEventsManager();
		server = this.clientManager.getServer();
		xmlParser = this.clientManager.getXMLParser();
		guiManager = this.clientManager.getGUIManager();
		flowMonitor = eventsManager.getFlowMonitorQueue();
		
		propTab = new PropTable(this.clientManager);
	
		dataView = new DataView(this);
		
		contextTask = this;
		dvCache = new DvCache(this);
	}
	
	/**
	 * Used for tasks nested in the XML: the parent is fixed here, and fillData later picks the
	 * triggering task.
	 */
	private Task(Task parentTask) {
		this(parentTask.getClientManager());
		this.parentTask = parentTask;
		triggeringTask = null;
	}
	
	protected ClientManager getClientManager() {
		return clientManager;
	}
	
	/**
	 * True when the task has no parent, or when it has refresh variables whose current and
	 * previous values differ in the parent's data view; checkRefreshSubTasks calls it on each
	 * subtask.
	 */
	private boolean shouldBeRefreshed() {
		DataView dataView = parentTask.getDataView();

		boolean bShouldBeRefreshed = false;

		if (parentTask == null || 
			(refreshOnVars != null && !dataView.currEqualsPrev(refreshOnVars))) {
			bShouldBeRefreshed = true;
		}
		return bShouldBeRefreshed;
	}
	
	/**
	 * Turns a field index that is local to the ancestor at levelDiff into a global index by adding
	 * the field counts of every ancestor above it, walking parent links only. Example: with a
	 * chain of this, parent and root, where the root has 5 fields, levelDiff 1 and fieldIdx 2 add
	 * only the root's 5 and give 7. A fieldIdx of 0 comes back unchanged.
	 */
	protected int ctl_itm_4_parent_vee(int levelDiff,int fieldIdx) {
		int iRes = fieldIdx;
		int iTaskDepth = getTaskDepth(true);
	
		if(iTaskDepth <= levelDiff)
			return iRes; // this should be a syntax error
		
		Task taskAncestors[] = new Task[iTaskDepth];
		
		if (fieldIdx != 0) {
			// Index 0 of the array holds this task and the last index holds the root, so the loop
			// below runs from the root down to just above levelDiff.
			pathToRoot(taskAncestors, true);
			
			for (int idx = taskAncestors.length - 1;idx > levelDiff; idx--) {
				iRes += taskAncestors[idx].getDataView().getFieldsTab().getSize();
			}
		}
		return iRes;
	}
	
	// Obtain the ancestor of the task in the given level in the task stack
	protected Task getTaskAncestor(int levelDiff) {
		// Ancestors are counted from the context task, so the same level can reach a different
		// task while a triggering task is active.
		return getContextTask().getTaskAncestor_(levelDiff);
	}
	
	// Returns the name of the last parked control of the ancestor task in the given level
	protected String getLastParkedCtrlName(int levelDiff) {
		Task ancestorTask = getTaskAncestor(levelDiff);
		if (ancestorTask != null && ancestorTask.lastParkedCtrl != null)
			return ancestorTask.lastParkedCtrl.getControlName();
		return "";
	}
	
	// level -  0 - return this task 
	//			1 - parent task
	//          n - n'th parent task in the task stack
	private Task getTaskAncestor_(int ilevel) {
		// Each step goes to the triggering task when there is one and otherwise to the parent,
		// returning null if the chain ends before the level reaches 0.
		if (ilevel == 0) return this;

		Task targetTask = getTriggeringTask();
		if (targetTask != null) {
			ilevel--;
			return targetTask.getTaskAncestor_(ilevel);
		} else if (parentTask != null) {
			ilevel--;
			return parentTask.getTaskAncestor_(ilevel);
		} else return null;
	}
	
	/**
	 * Inverse of ctl_itm_4_parent_vee: maps a zero-based global field index to its Field by
	 * walking from the root down and accumulating field counts. Example: root 5 fields, parent 3,
	 * context task 4; index 6 fails against 5, then falls under 8 and yields the parent's field 6
	 * - 5 = 1. An index past all fields returns null.
	 */
	protected Field ctl_itm_2_parent_vee(int iFldIdx)  {
		Field resFld = null;
		int t_fields = 0;
		int prev_t_fields = 0;

		int iTaskDepth = getTaskDepth(false);
		
		Task taskAncestors[] = new Task[iTaskDepth];
		pathToRoot(taskAncestors, false);
		for(int idx = taskAncestors.length - 1;idx >= 0 ;idx--) {
			Task currAncTask = taskAncestors[idx];
			t_fields += 
				currAncTask.getDataView().getFieldsTab().getSize();
			
			// If the specified field index is in the current task - bring the field
			if (iFldIdx < t_fields) {
				resFld = 
					currAncTask.getDataView().getField(iFldIdx-prev_t_fields);
				break;
			} else prev_t_fields = t_fields;
		}
		return resFld;
	}
	
	// Searches for a field instance at a given level
	protected Field getField_(int ilevel, int fieldIdx, boolean bIgnoreTriggering) {
		// Level 0 is this task, MAIN_PRG_PARENT_ID is the main program, and any other level steps
		// one task up and recurses; null once no task is left.
		switch(ilevel) {
			case MAIN_PRG_PARENT_ID:
				return clientManager.getMgDataTab().getMainProgByCtlIdx(ctlIdx).getField(fieldIdx);
			
			case 0:
				return getField(fieldIdx);
			
			// Don't ever put a break here
			default:
				--ilevel;
				Task targetTask = getTriggeringTask();
				if(!bIgnoreTriggering && targetTask != null) 
					return targetTask.getField_(ilevel, fieldIdx, bIgnoreTriggering);
				else if (parentTask != null) 
					return parentTask.getField_(ilevel, fieldIdx, bIgnoreTriggering);
		}
		return null;
	}
	
	/**
	 * Hashes the current values of the descriptor fields into the key that identifies a cached
	 * data view; testAndSet compares it with the data view's position value and uses it for cache
	 * lookup. Values are joined with ';', null fields count as empty, dates and times go through
	 * their picture, and numbers are formatted with NUM_TYPE. Without a descriptor the empty
	 * string is hashed.
	 */
	protected long evaluateDescriptor() {
		String strDescriptor = "";
		String taskName;
		int fldIdx;
		Task tsk;
		Field fld;
		String val;
		PIC pic;
		DisplayConvertor dc;
		NUM_TYPE num;
		boolean bFirst=true;

		if (dvPosDescriptor == null) {
			return NUM_TYPE.hash_str_new(strDescriptor.getBytes(), clientManager);
		}
		String[] str;
		for(int idx=0;idx<dvPosDescriptor.size();idx++) {
			// The separator goes before every entry except the first, including entries whose type
			// adds no text.
			if (!bFirst) {
				strDescriptor += ";";
			}
			str = (String[]) dvPosDescriptor.elementAt(idx);
			taskName = str[0];
			fldIdx = Integer.parseInt(str[1]);
			
			// Each descriptor entry is a task id and a field index as parsed by setDescriptor.
			tsk = clientManager.getMgDataTab().getTaskByID(taskName);
			fld = tsk.getDataView().getField(fldIdx);
			val = fld.getDispValue();

			// unknown NULL or ForynField value vs. expression value
			if (fld.isNull()) {
				val = "";
			}
			switch (fld.getType()) {
			case 'D':
			case 'T':
                     if (!val.equals("")) {
				pic = new PIC(fld.getPicture(),fld.getType(),clientManager,0 /* no fmt */);
				dc = new DisplayConvertor(clientManager);
				val = dc.mg2disp(val,"",pic,getCompIdx());
                    }
				strDescriptor += val;
				break;
		    case 'A':
		    case 'B':
		    case 'L':
		    	strDescriptor +=  val;
		    	break;
			case 'N':
                // An empty numeric value adds nothing, since NUM_TYPE is only built from a
                // non-empty string.
                if (!val.equals("")) {
				num = new NUM_TYPE(val, clientManager);
				pic = new PIC(fld.getPicture(),fld.getType(),clientManager,0 /* no fmt */);
		    	strDescriptor +=  num.to_a(pic);
                }
				break;
			} // switch
			bFirst = false;
		} // for
		return NUM_TYPE.hash_str_new(strDescriptor.getBytes(), clientManager);
	}
	
	/**
	 * Reads the attributes of the current task tag up to the next '>' and leaves the parser index
	 * one character past it. If no '>' is found, the failure is logged and nothing is parsed.
	 */
	private void fillAttributes() {
		int nextRightPrtnIdx = 
			xmlParser.getXMLdata().indexOf(">",xmlParser.getCurrIndex());
		String tmpString;
		Vector attribs;
		int idx;

		if (nextRightPrtnIdx == -1 || 
			nextRightPrtnIdx >= xmlParser.getXMLdata().length()) {
			clientManager.writeErrorToLog("in Task.fillAttributes()"+
								" out of string bounds");
			return;
		}
		tmpString = xmlParser.getXMLsubstring(nextRightPrtnIdx);
		// move currIndex so it points to task> (the last char)
		xmlParser.
			add2CurrIndex(tmpString.indexOf("task")+"task".length());
		tmpString = xmlParser.getXMLsubstring(nextRightPrtnIdx);
		attribs = xmlParser.getTokens(tmpString,"\"");
		String attrName;
		String attrVal;

		for (int attrIdx = 0; attrIdx < attribs.size(); attrIdx+=2) {
			attrName = (String)attribs.elementAt(attrIdx);
			attrVal = (String)attribs.elementAt(attrIdx+1);
	
			if (attrName.equals("taskid")) {
				// originalTaskId keeps the value parsed here, while setId may later change taskId.
				taskId = attrVal;
				originalTaskId = taskId;
				clientManager.writeDevToLog("TASK: "+taskId);
			} else if (attrName.equals("ctl_idx")) {
				// For example "3,1" gives ctlIdx 3 and compIdx 1; a value with no comma leaves
				// both unchanged.
				idx = attrVal.indexOf(",");
				if(idx > -1)
				{
					ctlIdx = Integer.parseInt(attrVal.substring(0,idx));
					compIdx = Integer.parseInt(attrVal.substring(idx+1));
				}
			} else if (attrName.equals("mainprg")) {
				mainPrg = xmlParser.getBoolean(attrVal);
			} else if (attrName.equals("refreshon")) {
				if (!attrVal.trim().equals(""))
					getRefreshOn(attrVal);
			} else if (attrName.equals("nullArithmetic")) {
				nullArithmetic = attrVal.charAt(0); 
			} else if (attrName.equals("name")) {
				// ignored
			} else if (attrName.equals("DvPosDec")) {
				 if (!attrVal.trim().equals(""))
					setDescriptor(attrVal);
			} else if (attrName.equals("hasLocate")) {
				 // The attribute's presence alone turns locate handling on; its value is not read.
				 hasLocate = true;
			} else if(attrName.equals("transId")){
				setTransaction(Integer.parseInt(attrVal));
			} else {
				// An unknown attribute is only logged, and parsing goes on with the next pair.
				clientManager.writeErrorToLog("There is no such attr. to <task>" 
					+ " tag , insert case to Task.fillAttributes for "+attrName);
			}
		}
		++nextRightPrtnIdx;
		xmlParser.setCurrIndex(nextRightPrtnIdx);
	}
	
	// Creates a descriptor
	protected void setDescriptor(String strDescriptor) {
		StringTokenizer st;
		StringTokenizer st2;
		String posToken;
		
		if (!strDescriptor.trim().equals("")) {	
			st = new StringTokenizer(strDescriptor,";");    
			dvPosDescriptor = new Vector();
		  while(st.hasMoreTokens()) {
			// it will consume a string array
			String str[] = new String[2];
		
			posToken = st.nextToken();
			st2 = new StringTokenizer(posToken,",");        
			str[0] = st2.nextToken();
			str[1] = st2.nextToken();
			dvPosDescriptor.addElement(str);
		  }
		}
	}
	
	// Creates a transaction 	
	private void setTransaction(int transId){
		MGDataTable mgDataTab = clientManager.getMgDataTab();
		
		boolean bExist = false;
		Task task = null;
		mgDataTab.startTasksIteration();
		while((task = mgDataTab.getNextTask()) != null) {
			if(task.transaction != null && task.transaction.getTransId() == transId){
				bExist = true;
				break;
			}
		}
		if(bExist)
			transaction = task.transaction;
		else {
			transaction = new Transaction(this, transId);
		}
	}
	
	/**
	 * Registers each expression handler with the MGData, either a direct expression event or a
	 * user event of expression type, since && binds tighter than ||. The table is walked from last
	 * to first, so the last expression handler gets index 0.
	 */
	private void addExpHandlersToMGData() {
	    EventHandler eh;
	    Event e;
	    int idx;
	    int ctrlIdx = 0;
	    
		for (idx = handlersTab.getSize()-1;idx >= 0;idx--) {
			eh = handlersTab.getHandler(idx);
			e = eh.getEvent();
			if (e.getType() == EVENT_TYPE_EXPRESSION || 
				e.getType() == EVENT_TYPE_USER && e.getUserEventType() == EVENT_TYPE_EXPRESSION) {
				
				mgData.addExpHandler(eh, ctrlIdx);
				ctrlIdx++;
			}
		}
	}
	
	/**
	 * The evaluation-condition property must be "I" or match strCond, ignoring case, before the
	 * end-condition property is read as a boolean; without either property the result is false.
	 * The inEndTask check runs first, so a latched result is not reported while endTask is
	 * running.
	 */
	protected boolean evalEndCond(String strCond) {
		Property endCondProp = getProp(PROP_TYPE_EVAL_END_CONDITION);
		if (inEndTask) return false; // Avoid recursive call 
		if (bExecEndTask) return true; // Return immediately if is true
		if ((endCondProp != null) &&
			(endCondProp.getValue().equalsIgnoreCase("I") ||
			 endCondProp.getValue().equalsIgnoreCase(strCond))) {
			endCondProp = getProp(PROP_TYPE_END_CONDITION);
			if (endCondProp == null) return false;
			if (DisplayConvertor.toBoolean(endCondProp.getValue())) {
				bExecEndTask = true;
				return true;
			} else return false;
		} else return false;
	}
	
	protected int getWinNum() {
		return mgData.getId();
	}
	
	/**
	 * A subform shares its parent's window id, and a task directly under the main program is never
	 * a subform.
	 */
	protected boolean isSubForm() {
		if (parentTask != null) 
			return (getWinNum() == parentTask.getWinNum()) &&
					!parentTask.isMainProg();
		else return false; 
	}
	
	private void clearTrans() {
		transaction = null;
	}
	
	protected boolean startProcess() {
		return inStartProcess;
	}
	
	protected void setCurrVerifyCtrl(Control ctrl) {
		// Don't set verified ctrl for non-field controls
		if (ctrl == null || ctrl.getField() != null)  
			currVerifyCtrl = ctrl;
	}
	
	protected Control getCurrVerifyCtrl() {
		return currVerifyCtrl;
	}
	
	protected Field getFieldByName(String fldName) {
	    return getContextTask().getFieldByName_(fldName);
	}
	
	protected boolean hasLocate() {
	    return hasLocate;
	}
	
	
	protected char getLevel() {
		return level;
	}
	
	/**
	 * Entering record level also enables subtask refresh checks in checkRefreshSubTasks.
	 */
	protected void setLevel(char level) {
		this.level = level;
		if (this.level == TASK_LEVEL_RECORD)
			enteredRecLevel = true;
	}
	
	/* return the field index among the task's fields.
	 */
	protected int getIndexOfFieldByName(String fldName) {
		int taskDepth = getTaskDepth(false);
		int fldIdx = 0;
		Field searchedFld = getFieldByName(fldName);
		if (searchedFld == null)  {
			return 0;
		}
		Task taskAncestors[] = new Task[taskDepth];
		pathToRoot(taskAncestors, false);
		int idx;
		for(int t_idx = taskAncestors.length-1;t_idx >= 0;t_idx--) {
			Task currAncTask = taskAncestors[t_idx];
			if (currAncTask == searchedFld.getTask()) { 
				idx = searchedFld.getId();
				return (fldIdx + ++idx);
			} else {
				fldIdx += currAncTask.
						  getDataView().getFieldsTab().getSize(); 
			}
		}
		return fldIdx;
	}
	
	
	protected int getCtlIdx() {
		return ctlIdx;
	}
	
	protected int getCompIdx() {
		return compIdx;
	}
	
	/**
	 * Counts the tasks from this one up to the root, following the triggering task unless
	 * bIgnoreTriggering, else the parent; a root counts as 1.
	 */
	private int getTaskDepth_(boolean bIgnoreTriggering) {
		Task targetTask = getTriggeringTask();
		if (targetTask != null && !bIgnoreTriggering) 
			return 1+targetTask.getTaskDepth_(bIgnoreTriggering);
		else if (parentTask != null) 
				return 1+parentTask.getTaskDepth_(bIgnoreTriggering);
		else return 1;
	}
	
	/**
	 * Depth sizes the arrays filled by pathToRoot; a main program with a nonzero ctlIdx gets one
	 * extra slot because pathToRoot appends it after the root.
	 */
	protected int getTaskDepth(boolean bIgnoreTriggering) {
		if(bIgnoreTriggering)
			return getTaskDepth_(bIgnoreTriggering);
		int depth = getContextTask().getTaskDepth_(bIgnoreTriggering);
		
		if(isMainProg() && getCtlIdx() != 0)
			depth++;
			
		return depth;
	}
	
	/**
	 * Follows parent links only, never triggering links, and counts a task as its own descendant.
	 */
	protected boolean isDescendentOf(Task task) {
		if(task == this)
			return true;
		if(task == null)
			return false;
		else if(parentTask != null)
			return parentTask.isDescendentOf(task);
		else return false;
	}

	//set value in 'loopCounter' stack to be as high as possible
	protected void increaseLoopCounter() {
		int currValue = popLoopCounter();
		currValue++;
		loopStack.push(new Integer(currValue));
	}

	/**
	 * Returns 0 and changes nothing when the stack is missing or empty.
	 */
	protected int popLoopCounter() {
		int res = 0;

		if (loopStack != null && !loopStack.empty()) {
			res = ((Integer)loopStack.pop()).intValue();
		}

		return res;
	}

	/**
	 * Peeks without removing, and gives 0 unless setUseLoopStack(true) was called and a counter
	 * exists.
	 */
	protected int getLoopCounter() {
		int res = 0;

		if (useLoopStack &&
			loopStack != null && 
			!loopStack.empty()) {
			res = ((Integer)loopStack.peek()).intValue();
		}
		return res;
	}

	protected void setUseLoopStack(boolean bUseLoopStack) {
		useLoopStack = bUseLoopStack;
	}
	
	protected int getLoopStackSize() {
		if(loopStack != null)
			return loopStack.size();
		return 0;
	}

	protected void closeTransaction() {
		if(transaction != null)
			transaction.close();
	}
	
	protected void openTransaction() {
		if(transaction != null)
			transaction.open();
	}
	
	protected int getCurrFieldIdx() {
		if (currParkedFld != null)
			return currParkedFld.getId();
		else return -1;
	}
	
	/**
	 * Setting FLOW_NONE always succeeds; another direction is accepted only while none is set.
	 * Example: after FLOW_FORE, asking for FLOW_BACK returns false and leaves FLOW_FORE.
	 */
	protected boolean setDirection(int dir) {
		if (dir != FLOW_NONE &&
			iDirection != FLOW_NONE)
			return false;
		else iDirection = dir;
		return true;
	}
	
	protected int getDirection() {
		return iDirection;
	}

	/**
	 * Stops subtasks first, then marks this task aborting unless it is a main program. A task in a
	 * different window from its parent is removed from the parent's subtasks, while a subform in
	 * the same window stays listed. The transaction reference and form control references are
	 * dropped last.
	 */
	protected void stop() {
		if (aborting) return;
		
		if(hasSubTasks()) {
			for (int idx = 0;idx< subTasks.getSize();idx++) {
				subTasks.getTask(idx).stop();
			}
		}
		if (!mainPrg) {
			aborting = true;	
		}
		if (parentTask != null && (mgData != parentTask.mgData))
			parentTask.removeSubTask(this);
			
		clearTrans();
		if (form != null) form.removeRefsToCtrls();
	}
	
	protected boolean isAborting() {
		return aborting;
	}
	
	protected boolean isInEndTask() {
	    return inEndTask;
	}
	
	protected void setPreventRecordSuffix(boolean status){
	    preventRecordSuffix = status;
	}
	
	protected boolean getPreventRecordSuffix(){
	    return preventRecordSuffix;
	}
	
	protected String getBrkLevel() {
		return brkLevel;
	}
	
	protected void setBrkLevel(String level,int index) {
		brkLevel = level;
		brkLevelIndex = index;
	}
	
	/**
	 * The control must not be null, since its field becomes the current parked field and it is
	 * also reported as the client's last focused control.
	 */
	protected void setLastParkedCtrl(Control comp) {
		lastParkedCtrl = comp;
		currParkedFld = lastParkedCtrl.getField();
		clientManager.setLastFocusedCtrl(lastParkedCtrl);
	}
	
	protected Control getLastParkedCtrl() {
		return lastParkedCtrl;
	}
	
	/**
	 * Does nothing without a form, while aborting, or before start. The GUI command batch opened
	 * by beforeGUICommands is closed in the finally block even if a refresh throws.
	 */
	protected void refreshDisplay(boolean restyle) {
		
		if (form == null || aborting || !isStarted) {
			return;
		}
		clientManager.writeDevToLog("Start task.refreshDisplay()");
		int guiActionIdx = guiManager.beforeGUICommands(this);
		try {
			if(restyle)
				form.setStyle2D();
			// An empty data view raises an internal event chosen by the task mode and, in query
			// mode, by whether record creation is allowed.
			if (dataView.isEmpty()) {
				if (getMode()!=TASK_MODE_QUERY) {
					eventsManager.handleInternalEvent(this, 37);
				} else {
					if (checkProp(PROP_TYPE_ALLOW_CREATE,true)) // creating records is allowed
						eventsManager.handleInternalEvent(this, 31);
					else eventsManager.handleInternalEvent(this, 14);
				}
			} else {
				// A restyle always redraws the whole table; otherwise only the pending refresh
				// kind is applied, if any.
				if (!restyle) {
					if(refreshType != TASK_REFRESH_NONE)
						form.refreshDisplay(refreshType);
				} else form.refreshDisplay(TASK_REFRESH_TABLE);
			}
			refreshType = TASK_REFRESH_NONE;
			guiManager.execJSqueue();
		}
		finally{
		  guiManager.afterGUICommands(guiActionIdx);
		}
		clientManager.writeDevToLog("End task.refreshDisplay()");
	}
	
	protected boolean isTryingToCommit() {
		return tryingToCommit;
	}
	
	/**
	 * Own initialisation runs once, guarded by isStarted, but subtasks are started and tabbing
	 * order recombined on every call. inStartProcess is true for the whole call, so getContextTask
	 * returns this task meanwhile. The decrement of the not-started count matches the increment
	 * made when initInnerObjects created the task.
	 */
	protected void start() {
		boolean wasStarted = isStarted;
		
		if(!isStarted) {
			setBrkLevel(BRK_LEVEL_REC_MAIN,-1);
			isStarted = true;
			clientManager.addTaskNotStartCount(-1);
			
			inStartProcess = true;
			
			if(!mainPrg) {
				form.init();
				refreshDisplay(true);
				
				// If the main window has already been refreshed, the task goes straight to record
				// level and redraws its current record; otherwise an internal event is raised
				// instead.
				if(clientManager.mainWinRefreshed()) {
					setLevel(TASK_LEVEL_RECORD);
					form.refreshDisplay(TASK_REFRESH_CURR_REC);
				}
				else {
					eventsManager.handleInternalEvent(this, 1003);
				}
			}
		}
		
		if (hasSubTasks()) {
			for (int idx = 0;idx < subTasks.getSize();idx++) {
				subTasks.getTask(idx).start();
			}
		}
		if(!mainPrg && !isSubForm())
			form.combineTabbingOrder(null);

		// Focus moves to the first control only on the first start, for a non-main task with no
		// modal descendant that is not a subform, or is a subform of the main program.
		if(!wasStarted && !mainPrg
			&& !hasModalDescendent()
			&& (!isSubForm() || parentTask.isMainProg()))
			form.moveToFirstCtrl(true);
			
		inStartProcess = false;
	}
	
	protected boolean refreshesOn(int idx) {
		boolean is = false;
		for(int i = 0;!is && refreshOnVars != null && i < refreshOnVars.length;i++) {
			is = refreshOnVars[i] == idx;
		}
		return is;
	}
	
	
	protected TasksTable getSubTasks() {
		return subTasks;
	}
	
	protected Property getProp(int propId) {
		return propTab.getPropById(propId);
	}
	
	protected boolean isMainProg() {
		return mainPrg;
	}
	
	/**
	 * When the task mode changes into or out of query mode while hyperlink properties exist and
	 * the data view has records, those hyperlink properties are redisplayed; the old mode is read
	 * before the property table is updated.
	 */
	protected void setProp(int propId,String strVal) {
		char origMode = '\0';
		boolean hyper = 
		  (propId == PROP_TYPE_TASK_MODE) && 
		  (hyperLinkPropTab != null) && !dataView.isEmpty();
		if(hyper)
			origMode = getMode();
		propTab.setProp(propId,strVal,this,'T');
		if (hyper) {
			char currMode = strVal.charAt(0);
			if(currMode != origMode && 
			  (currMode == TASK_MODE_QUERY || origMode == TASK_MODE_QUERY)) {
				hyperLinkPropTab.refreshDisplay(true,true);
			}
		}
	}
	
	/**
	 * The mode change is recorded in the flow monitor before the property is set, since getMode
	 * still returns the old mode here.
	 */
	protected void setProp(int propId,char ch) {
		if(propId == PROP_TYPE_TASK_MODE && 
			getMode() != ch) {
			flowMonitor.addTaskCngMode(ch);
		}
		setProp(propId, ch+"");
	}
	
	/**
	 * Without a task-mode property the task counts as modify mode; otherwise the first character
	 * of the value is the mode.
	 */
	protected char getMode() {
		char mode = TASK_MODE_MODIFY;
		Property prop = getProp(PROP_TYPE_TASK_MODE);
		if(prop != null) {
			mode = prop.getValue().charAt(0);
		}
		return mode;
	}

	/**
	 * For example "3,7" yields {3, 7}; a non-numeric token makes the Integer constructor throw
	 * NumberFormatException.
	 */
	private void getRefreshOn(String strVars) {
		StringTokenizer st = 
			new StringTokenizer(strVars,",");
		Vector tmp = new Vector();
		while(st.hasMoreElements()) {
			String strVal = st.nextToken();
			Integer var = new Integer(strVal);
			tmp.addElement(var);
		}
		refreshOnVars = new int[tmp.size()];
		for(int idx=0;idx<tmp.size();idx++) {
			Integer val = (Integer) tmp.elementAt(idx);
			refreshOnVars[idx] = val.intValue();
		}
	}
	
	protected void moveToFirstCtrl() {
		form.moveToFirstCtrl(false);
	}
	
	/**
	 * Stops at the first subtask that reports it should be refreshed.
	 */
	protected boolean checkRefreshSubTasks() {
		boolean refAny = false;
		
		if(enteredRecLevel && hasSubTasks()) {
			for(int idx=0;!refAny && idx<subTasks.getSize();idx++) {
				refAny = subTasks.getTask(idx).shouldBeRefreshed(); 
			}
		}
		return refAny;
	}

	/**
	 * For a cached subform, when applyToSubForms is false, recomputes the descriptor hash; if it
	 * differs from the data view's position value, the matching cached data view is swapped in, or
	 * false is returned when none is cached. Subtasks are then checked with false, and the first
	 * failure is returned at once.
	 */
	protected boolean testAndSet(boolean applyToSubForms) {
		long currDescriptor = -1;
		
		// Important - isCached() will return false if this task is a non cached subform
		if(!applyToSubForms && isCached()) {
			currDescriptor = evaluateDescriptor();
			if (currDescriptor != getDataView().getDvPosValue()) {
				DataView cachedDv = dvCache.getCachedDataView(currDescriptor);
				if (cachedDv != null) {
					changeDv(cachedDv);
				} else return false;                
			}
		} 
		if(hasSubTasks()) {
			for(int idx=0;idx<subTasks.getSize();idx++) {
				if(!subTasks.getTask(idx).testAndSet(false))
					return false;
			}
			return true;
		}
		return true;
	}
	
	// Removes changed cached data views; returns false if any task in the tree can't use its cache
	protected boolean prepareCache(boolean ignoreCurrent) {
		boolean bSuccess = true;
		
		if(!ignoreCurrent) {
			if(isCached()) {
				if(dataView.getChanged()) {
					dvCache.removeDvFromCache(dataView.getDvPosValue(), true);
					bSuccess = false;
				}
			} else if(isSubForm() && !isCached()) {
				bSuccess = false;
			}
		}
		if(hasSubTasks()) {
			for(int idx=0;idx<subTasks.getSize();idx++) {
				if(!subTasks.getTask(idx).prepareCache(false))
					bSuccess = false;
			}
		}
		return bSuccess;
	}
    
	/**
	 * Only subforms can be cached; the flag is read from the parent form's subform control for
	 * this task id, defaulting to false.
	 */
	protected boolean isCached() {
		if(!isSubForm())
			return false;
		return parentTask.getForm().getSubFormControl(taskId).checkProp(PROP_TYPE_IS_CACHED,false);					
	}
	
	protected DvCache getTaskCache() {
		return dvCache;
	}
	
	/**
	 * Before copying the cached data view in, the current one is cached if it is unchanged and
	 * includes the first record, or handled by locatePutInCache for locate tasks. Field values are
	 * then reloaded from the current record, the form is redrawn, and the current mode becomes the
	 * original mode.
	 */
	private void changeDv(DataView cachedDv) {
		if(!hasLocate) {
		    // if this is not a locate task - change to a cached dv
			if(!dataView.getChanged() && dataView.includesFirst()) {
				dvCache.putInCache(dataView.replicate());
			}
		} else {
		    locatePutInCache();
		}
		dataView.setSameAs(cachedDv);
		dataView.takeFldValsFromCurrRec();
		form.refreshDisplay(TASK_REFRESH_FORM);
		
		setOriginalTaskMode(getMode());
	}
	
	/**
	 * The stack is created lazily on the first loop.
	 */
	protected void enterLoop() {
		if (loopStack == null) {
			loopStack = new Stack();
		}
		// push an initial value of 0 on top of previous counters
		loopStack.push(new Integer(0));
	}

	protected void leaveLoop() {
		popLoopCounter(); // remove the loop counter from stack
	}

	/**
	 * The data view is written only while the task is known to the server; the retry flag is
	 * captured either way.
	 */
	protected void buildXML(StringBuffer buf) {
		// remember whether the task was in a retry state when its XML was built
		if(getAfterRetry() == true){
			afterRetryBeforeBuildXML = true;
		}else{
			afterRetryBeforeBuildXML = false;
		}
		
		if(knownToServer()) {
			dataView.buildXML(buf);
		}
	}
		
	protected boolean isStarted() {
		return isStarted;
	}
	
	protected void setContextTask(Task ctxTask) {
		contextTask = ctxTask;
	}
	
	/**
	 * Requires a transaction to be set, as the calls on it are not null-guarded.
	 */
	protected void setTransOwnerTask() {
		transaction.setOwnerTask(this);
		transaction.setTransBegin(TRANS_TASK_PREFIX);
	}
	
	/**
	 * When this task owns an open transaction at the given level and is not aborting, a commit
	 * command is queued and the server called, with tryingToCommit held only during that call;
	 * this returns true. At record level without such a transaction, modified records are flushed
	 * and sent to the server directly, and the result stays false.
	 */
	protected boolean checkAndCommit(boolean isFinal, char transLevel) {
		if (transaction != null 
			&& !aborting 
			&& transaction.isOpened() 
			&& transaction.isOwner(this) 
			&& transaction.getLevel() == transLevel) {
			
			 CommandsTable cmdTab = mgData.getServerCmdsTab();
			  		Command cmd = 
				Command.createTransactionCommand(TRANS_COMMIT,this,isFinal,transLevel, clientManager);
	  		try {
	  			tryingToCommit = true;
	  			cmdTab.addCmd(cmd);
				  server.callAppServer(false); // Commit the changes (if any)
			} finally {
				tryingToCommit = false;
			}
			return true;
  		} else if (transLevel == TRANS_RECORD_PREFIX && dataView.modifiedRecordsNumber() > 0) {
  			if(dataView.flushUpdates()) {
	  			try {
	  				tryingToCommit = true;
					  server.callAppServer(false); // Save changes out of transaction
				} finally {
					tryingToCommit = false;
				}
  			}
		} 
		return false;
	}
	
	protected boolean getExecEndTask() {
		return bExecEndTask;
	}
	
	protected void resetExecEndTask() {
		bExecEndTask = false;
	}
	
	protected boolean hasSubTasks() {
		if (subTasks != null && subTasks.getSize() > 0) return true;
		else return false;
	}
	
	protected Task getParent() {
		return parentTask;
	}
	
	protected DataView getDataView() {
		return dataView;
	}
	
	/**
	 * Only the name property is inherited; the parent must exist for that case.
	 */
	protected boolean inheritPropertyFromParent(int propId) {
		boolean isInherited = false;
		switch (propId) {
			case PROP_TYPE_NAME:
				isInherited = parentTask.inheritedName(getWinNum());
			break;
		}
		return isInherited;
	}
	
	/**
	 * Walks up through tasks in the same window that are not main programs and answers true at the
	 * first whose form has a name property.
	 */
	private boolean inheritedName(int iCtlIdx) {
		if (isMainProg() || iCtlIdx != getWinNum()) return false;
		if (form.getProp(PROP_TYPE_NAME) != null) return true;
		else {
		    return parentTask.inheritedName(iCtlIdx);
		}
	}
	
	protected Field getCurrField() {
		return currParkedFld;
	}
	
	/**
	 * Applies the flag to the whole subtree before this task.
	 */
	protected void setTryingToStop(boolean tryingToStop) {
		if(hasSubTasks()) {
			for(int idx=0;idx<subTasks.getSize();idx++) {
				subTasks.getTask(idx).setTryingToStop(tryingToStop);
			}
		}
		this.tryingToStop = tryingToStop;
	}
	
	
	protected void setInSelect(boolean bInSelect) {
		inSelect = bInSelect;
	}
	
	protected HandlersTable getHandlersTab() {
		return handlersTab;
	}
	
	/**
	 * Each character of strVal is a flow code checked against the current direction and mode, and
	 * the first match returns true. Example: "NP" with FLOW_BACK and FLOW_STEP fails on 'N' and
	 * matches on 'P'. 'C', 'S' and unknown characters never match.
	 */
	protected boolean checkFlowMode(String strVal) {
		boolean bRes = false;
		for (int idx=0;idx < strVal.length() && !bRes;idx++) {
			switch (strVal.charAt(idx)) {
				case 'N' : // Normal and parked foreward
					if (iDirection == FLOW_FORE && 
						iFlowMode == FLOW_STEP)  bRes = true;
					else bRes = false;
				break;
				case 'P' : // Parked backward
					if (iDirection == FLOW_BACK &&
						iFlowMode == FLOW_STEP)  bRes = true;
					else bRes = false;
				break;
				case 'F' : // Forward and fast 
					if (iDirection == FLOW_FORE && 
						iFlowMode == FLOW_FAST)  bRes = true;
					else bRes = false;
				break;
				case 'R' : // Backward and fast 	
					if (iDirection == FLOW_BACK && 
						iFlowMode == FLOW_FAST)  bRes = true;
					else bRes = false;
				break;
				case 'C' : // Conditional fast mode
				break;
				case 'S' : // Conditional step mode
				break;
			}
		}
		return bRes;
	}
	
	protected boolean setFlowMode(int mode) {
		if (mode != FLOW_NONE &&
			iFlowMode != FLOW_NONE)
			return false;
		else iFlowMode = mode;
		return true;
	}
	
	protected int getFlowMode() {
		return iFlowMode;
	}
	
	// Sets the task original mode from a mode
	protected void setOriginalTaskMode(String newMode) {
		originalTaskMode = newMode.charAt(0);
	}
	
	// Sets the task original mode from a char
	protected void setOriginalTaskMode(char newMode) {
		originalTaskMode = newMode;
	}
	
	// Returns the task original mode - the mode was in the client when the data was retrieved 
	// from server 
	protected char getOriginalTaskMode() {
		return originalTaskMode;
	}
	
	protected boolean isTryingToStop() {
		return tryingToStop;
	}
	
	protected boolean getRecordSpinning() {
		return bRecordSpinning;
	}
	
	/**
	 * Returns true only when the value actually changed; setInRecordSuffix and setEvalOldValues
	 * follow the same rule.
	 */
	protected boolean setRecordSpinning(boolean bRecSpin) {
		if(bRecSpin != bRecordSpinning) {
			bRecordSpinning = bRecSpin;
			return true;
		} else return false;
	}
	
	protected boolean getInRecordSuffix() {
		return bInRecordSuffix;
	}
	
	protected boolean setInRecordSuffix(boolean val) {
		if(val != bInRecordSuffix) {
			bInRecordSuffix = val;
			return true;
		} else return false;
	}
	
	protected int getBrkLevelIndex() {
		return brkLevelIndex;
	}
	
	protected boolean getEvalOldValues() {
		return bEvalOldValues;
	}
	
	protected boolean setEvalOldValues(boolean bVal) {
		if(bVal != bEvalOldValues) {
			bEvalOldValues = bVal;
			return true;
		} else return false;
	}
	
	/**
	 * Kinds rank FORM over TABLE over CURR_REC over NONE, and a new kind replaces the pending one
	 * only if it is wider. Example: pending TABLE with a new CURR_REC keeps TABLE. Any other
	 * value, including NONE, is ignored, so only refreshDisplay clears the pending kind.
	 */
	protected void setRefreshType(char newRefreshType) {
		boolean replace = false;
		// the cases fall through on purpose
		switch(newRefreshType) {
			case TASK_REFRESH_FORM:
				replace = true;
			case TASK_REFRESH_TABLE:
				if(refreshType == TASK_REFRESH_CURR_REC)
					replace = true;
			case TASK_REFRESH_CURR_REC:
				if(refreshType == TASK_REFRESH_NONE)
					replace = true;
			break;
		}
		if(replace)
			refreshType = newRefreshType;
	}
	
	/**
	 * A missing property yields the given default instead of false.
	 */
	protected boolean checkProp(int propId, boolean bDefaultProp) {
		boolean bRes = false;
		Property prop = getProp(propId);
		if (prop != null) {
			bRes = prop.getValueBoolean();
		} else bRes = bDefaultProp;
		return bRes;
	}
	
	/**
	 * Without an expression table the miss is logged and null returned.
	 */
	protected Expression getExpById(int iExpId) {
		if (expTab != null) {
			return expTab.getExpById(iExpId);
		}
		clientManager.writeErrorToLog("in Task.GetExpById(): no expression table");
		return null;		
	}

	protected Field getField(int fieldIdx) {
		return dataView.getField(fieldIdx);
	}
	
	private Field getField(String fieldName) {
		return dataView.getField(fieldName);
	}
	
	/**
	 * With triggering ignored the search starts from this task; otherwise from the context task.
	 */
	protected Field getField(int ilevel, int fieldIdx, boolean bIgnoreTriggering) {
		if(bIgnoreTriggering)
			return getField_(ilevel, fieldIdx, bIgnoreTriggering);
		
		return getContextTask().getField_(ilevel, fieldIdx, bIgnoreTriggering);
	}
	
	protected void addSubTask(Task subTask) {
		if (subTasks == null) {
			subTasks = new TasksTable(clientManager);
		}
		subTasks.addTask(subTask);
	}
	
	protected void removeSubTask(Task subTask) {
		if (subTasks != null)
			subTasks.removeTask(subTask);
	}
	
	/**
	 * For a cached subform that is not on its first data view and is about to be refilled with
	 * deleteChanged, the current data view is saved in or evicted from the cache first. For
	 * non-locate tasks only views that include the first record are kept: unchanged ones are
	 * cached and changed ones evicted. The changed flag is cleared after filling only when
	 * deleteChanged is true.
	 */
	protected void insertRecordTable(boolean fillFirst, long dvPosValue, boolean deleteChanged) {

		if(isCached() && !dataView.getFirstDv() && deleteChanged) {
		    if (!hasLocate) {
		    	
		        // if this is not a locate task - change to a cached dv
		        if(dataView.includesFirst()) {
		        	if(!dataView.getChanged()) {
		        		dvCache.putInCache(dataView.replicate());
		        	} else {
		        		dvCache.removeDvFromCache(dataView.getDvPosValue(), true);
		        	}
		        }
		    } else {
		       locatePutInCache();
		    }	       
		}
		dataView.fillData(fillFirst, dvPosValue);
		if (deleteChanged) dataView.setChanged(false);
	}
	
	/* this method puts a locate dv in cache if it agrees with the cached one and is unchanged */
	private void locatePutInCache() {
        // With an entry cached under the same key, the current view replaces it only if unchanged
        // and its first record agrees with the entry's locate first record, which is then copied
        // over; otherwise the entry is evicted. With no entry, an unchanged view is cached.
        DataView matchingDv = dvCache.getCachedDataView(dataView.getDvPosValue());
        if (matchingDv != null) {
            if (dataView.checkFirst(matchingDv.getLocateFirstRec()) &&
            		!dataView.getChanged()) {
            	dataView.setLocateFirstRec(matchingDv.getLocateFirstRec());
            	dvCache.putInCache(dataView.replicate());
            } else {
            	dvCache.removeDvFromCache(dataView.getDvPosValue(), true);
            }
        } else {
        	if(!dataView.getChanged()) {
        		dvCache.putInCache(dataView.replicate());
        	}
        }
	}

	// Searches for a field instance with a given name
	private Field getFieldByName_(String fldName) {
		// Looks in this task's own data view first, then recurses through the triggering task, or
		// the parent when there is none.
		if (fldName == null) return null;
		Field fld = getField(fldName);
		if (fld == null) {
		    Task targetTask = getTriggeringTask();
		    
			if (targetTask != null) 
			    fld = targetTask.getFieldByName_(fldName);
			else if (parentTask != null) 
			    fld = parentTask.getFieldByName_(fldName);
		} 
		return fld;
	} 
	
	protected void setTransactionFailed(boolean bFailed) {
		transactionFailed = bFailed;
	}
	
	protected boolean transactionFailed(char transLevel) {
		// Level 'O' returns the flag without looking at the transaction; any other level must
		// match the transaction's level.
		if (transLevel == 'O' || 
			(transaction != null && transaction.getLevel() == transLevel)) {
			return transactionFailed;
		} else return false;
	}
	
	protected MGData getMGData() {
		return mgData;
	}
	
	protected boolean inSelect() {
		return inSelect;
	}
	
	protected void addHyperLinkProp(Property prop) {
		if (hyperLinkPropTab == null) {
			hyperLinkPropTab = new PropTable(clientManager);
		}
		hyperLinkPropTab.addProp(prop,false /* bCheckUnique flag */);
	}
	
	protected void setLastClickedControl(Control ctrl) {
		lastClickedCtrl = ctrl;
	}
	
	protected Control getLastClickedControl() {
	    return lastClickedCtrl;
	}
	
	protected void resetKnownToServer() {
	    knownToServer = false;
	}
	
	protected boolean knownToServer() {
	    return knownToServer;
	}
	
	protected Control getCtrl(int ctrlIdx) {
		return form.getCtrl(ctrlIdx);
	}
	
	/**
	 * Fills resTasks from index 0 with the starting task, this one or the context task, then each
	 * next task through triggering links unless ignored, else parent links, until the root. The
	 * array length comes from getTaskDepth, which counts the same chain.
	 */
	private void pathToRoot(Task[] resTasks, boolean bIgnoreTriggering) {
		Task currTask = null;
		Task nextTask = null;
		int idx = 0;
		if(bIgnoreTriggering)
			currTask = this;
		else currTask = getContextTask();

		for(idx=0;idx<resTasks.length;idx++) {
			resTasks[idx] = currTask;
			
			
			if (bIgnoreTriggering) nextTask = null;
			else nextTask = currTask.getTriggeringTask();
			
			if(nextTask != null) {
				currTask = nextTask;
				continue;
			}
			currTask = currTask.getParent();
			
			if(currTask == null) {
				// For a main program with nonzero ctlIdx, this task fills the extra slot that
				// getTaskDepth counted past the root.
				if(!bIgnoreTriggering && isMainProg() && getCtlIdx() != 0)
					resTasks[idx+1] = this;
				break;
			}
		}
	}
	
	// Returns the path of the task names from the root down to the context task
	protected StringBuffer queryTaskPath() {
		// Names are joined with ';' from the root down, for example "A;B"; main programs and tasks
		// with no or empty name are skipped.
		int insertedNames = 0;
		StringBuffer path = new StringBuffer(7936);
		Task taskAncestors[] = new Task[getTaskDepth(false)];
		pathToRoot(taskAncestors, false);
		for(int idx = taskAncestors.length - 1;idx >= 0;idx--) {
			Task currTask = taskAncestors[idx];
			if (!currTask.isMainProg()) {
				Property nameProp = currTask.getProp(PROP_TYPE_NAME);
				if (nameProp != null) {
					String taskName = nameProp.getValue();
					if (taskName != null && taskName.length() > 0) {
						if (insertedNames++ != 0)
							path.append(';');
						path.append(taskName);
					}
				}
			}
		}
		return path;
	}
	
	protected boolean getInCreateLine() {
		return inCreateLine;
	}
	
	protected void setInCreateLine(boolean inCreate) {
		inCreateLine = inCreate;
	}
	
	// Gets saved item for help.
	protected String getHelpItem(int helpId) {
		if (helpTab != null) return helpTab.getHelp(helpId);
		else return null;
	}
	
	// should we allow ctrl+d and ctrl+I in this task mode?
	protected boolean mustConfirmInDeleteMode() {
		// Requires the confirm-update property to exist; an expression-valued property gives
		// false.
		Property prop = getProp(PROP_TYPE_CONFIRM_UPDATE);
		if (prop.isExpression()) return false;
		else return true;
	}

	/**
	 * Once the triggering task's window is aborting, the link is overwritten with the parent for
	 * good.
	 */
	protected Task getTriggeringTask() {
		if(triggeringTask != null && triggeringTask.getMGData().isAborting()) {
		    triggeringTask = parentTask;
		}
		return triggeringTask;
	}
	
	protected String getOriginalTaskId() {
		return originalTaskId;
	}
	
	protected String getTaskId() {
		return taskId;
	}
	
	protected String getCreateContextTaskId() {
		return createContextTaskId;
	}
	
	/**
	 * A null id throws Error; originalTaskId keeps the parsed id.
	 */
	protected void setId(String id) {
		if (id == null) {
			throw new Error("in Task.setId(): illegal null task id");
		}
		taskId = id;
	}
	
	protected void setNextOperIdx(int operIdx) {
		nextOperIdx = operIdx;
	}
	
	protected int getNextOperIdx() {
		return nextOperIdx;
	}
	
	protected char getNullArithmetic() {
		return nullArithmetic;
	}

	/**
	 * During start, while the current record computes or recomputes, or while the form refreshes,
	 * this task is used instead of the stored context task.
	 */
	protected Task getContextTask() {
		Record currRec = getDataView().getCurrRec();
		Form form = getForm();
		if(!startProcess() && 
			!(currRec != null && (currRec.inCompute() || currRec.inRecompute())) && 
			!(form != null && form.inRefreshDisplay())) {
			return contextTask;
		}
		return this;
	}
	
	protected Form getForm() {
		return form;
	}
	// returns true if there's a modal window task (both MGData and subtasks) below
	private boolean hasModalDescendent() {
		boolean bModalFound = false;
		if(hasSubTasks()) {
			for(int t_idx = 0;!bModalFound && t_idx < subTasks.getSize();t_idx++) {
				Task subTask = subTasks.getTask(t_idx);
				// it can be the first task of a real modal mgdata, or subform task 
				if((subTask.getMGData().isModal() && !subTask.isSubForm()) ||
					subTask.hasModalDescendent())
					bModalFound = true;
			}
		}
		
		return bModalFound;
	}
	
	protected void setLastModifiedCtrl(Control currLastModifiedCtrl) {
		lastModifiedCtrl = currLastModifiedCtrl;
	}

	protected Control getLastModifiedCtrl() {
		return lastModifiedCtrl;
	}
	
	// Handles the internal event on the subforms of this task and on the tasks sharing its transaction
	protected Task handleEventOnSlaveTasks(int internalEvtCode) {
		// The task whose event handling left execution stopped is returned, otherwise null.
		Task task = null;
		Task failingTask = null;
		MGDataTable mgDataTab = clientManager.getMgDataTab();
		Vector triggeredTasks = mgDataTab.getTriggeredTasks(this);
		Vector orphanTasks = null;
		boolean bHandled = false;
		boolean bTransOwner = transaction != null && transaction.isOwner(this);
		
		// Only the transaction owner widens the event scope to the transaction and collects
		// orphans: other tasks with the same transaction id whose creating context task is no
		// longer in the table. The scope is cleared at the end only if it was set here.
		if(bTransOwner) {
			eventsManager.setEventScopeTrans();
			orphanTasks = new Vector();
			// collect tasks of the same transaction whose creating context task no longer exists
			mgDataTab.startTasksIteration();
			while((task = mgDataTab.getNextTask()) != null) {
				boolean bSameTrans = task.transaction != null && 
					transaction.getTransId() == task.transaction.getTransId();
				if(task != this && bSameTrans && task.getCreateContextTaskId() != null &&
					mgDataTab.getTaskByID(task.getCreateContextTaskId()) == null)
					orphanTasks.addElement(task);
			}
		}
		boolean bScopeTrans = eventsManager.isEventScopeTrans();
		for(int idx=0;idx<triggeredTasks.size() && !eventsManager.stopExecution();idx++) {
			task = (Task) triggeredTasks.elementAt(idx);
			boolean bSameTrans = transaction != null && task.transaction != null &&
				transaction.getTransId() == task.transaction.getTransId();
			// A triggered task is handled if it is a subform of this task, or shares the
			// transaction while the event scope covers the transaction.
			if((task.isSubForm() && task.parentTask == this) || (bScopeTrans && bSameTrans)) {
				// For event 1003 on a task still at task level, the current record is computed
				// before the event is handled.
				if(internalEvtCode == 1003 && task.getLevel() == TASK_LEVEL_TASK)
					task.getDataView().currRecCompute(false);
				eventsManager.handleInternalEvent(task, internalEvtCode);
				bHandled = true;
			}
		}
		for(int idx=0;bTransOwner && idx<orphanTasks.size() && !eventsManager.stopExecution();idx++) {
			task = (Task) orphanTasks.elementAt(idx);
			if(internalEvtCode == 1003 && task.getLevel() == TASK_LEVEL_TASK)
				task.getDataView().currRecCompute(false);
			eventsManager.handleInternalEvent(task, internalEvtCode);
			bHandled = true;
		}
		if(bHandled && eventsManager.stopExecution())
			failingTask = task;
		if(bTransOwner)
			eventsManager.clearEventScope();
		return failingTask;
	}
	
	/**
	 * Marks the control of every handler whose internal code is 1007 as having a verify handler.
	 */
	protected void initCtrlVerifyHandlerBits() {
		for(int idx=0;idx<handlersTab.getSize();idx++) {
			EventHandler handler = handlersTab.getHandler(idx);
			if(1007 == handler.getEvent().getInternalCode())
				handler.getCtrl().setVerifyHandler(true);
		}
	}
	
	/**
	 * A parent is attached here only for a non-main task that has none yet; tasks nested in the
	 * XML come with their parent and get null. The task is registered with the MGData after its
	 * attributes are read, so its id and transaction are already set, and nested tags are then
	 * read until initInnerObjects returns false.
	 */
	protected void fillData(MGData mgd, boolean bFillFlag, Task parent) {
		if(parentTask == null && !isMainProg() && parent != null) {
			parentTask = parent;
			parent.addSubTask(this);
		}
		mgData = mgd;
		fillAttributes();
		mgData.addTask(this);
		while(initInnerObjects(xmlParser.getNextTag(), bFillFlag)) {
		}
		initCtrlVerifyHandlerBits();
		
		// A modal task opened in another window from a started parent whose context has moved is
		// triggered by that context task; otherwise the parent triggers it.
		if(parentTask != null && parentTask.getContextTask() != parentTask && mgData.isModal() &&
			mgData != parentTask.getMGData() && parentTask.isStarted())
			triggeringTask = parentTask.getContextTask();
		else if(parentTask != null)
			triggeringTask = parentTask;
		
		// In another window the creating context is the parent's context task; in the same window
		// it is the parent itself.
		if(parentTask != null && parentTask.getContextTask() != null && 
			mgData != parentTask.getMGData())
			createContextTaskId = parentTask.getContextTask().getTaskId();
		else if(parentTask != null)
			createContextTaskId = parentTask.getTaskId();
	}
	
	/**
	 * Dispatches on the next tag name and returns true to continue the parsing loop; the closing
	 * task tag, an unknown tag or null ends it. A nested "task" tag creates a child that reads its
	 * own XML in place before this task continues.
	 */
	private boolean initInnerObjects(String foundTagName, boolean bFillFlag) {
		if(foundTagName == null)
			return false;
		
		if(foundTagName.equals("task")) {
			if(subTasks == null)
				subTasks = new TasksTable(clientManager);
			Task subTask = new Task(this);
			clientManager.addTaskNotStartCount(1);
			subTasks.addTask(subTask);
			subTask.fillData(mgData, bFillFlag, null);
		} else if(foundTagName.equals("taskURL")) {
			xmlParser.evaluatedTaskURL(mgData.getId(), this, guiManager);
		} else if(foundTagName.equals("prop")) {
			propTab.fillData(this, 'T', this);
			Property transBeginProp = getProp(PROP_TYPE_TRANSACTION_BEGIN);
			// A transaction-begin property marked TRANS_IGNORE is removed; any other value is
			// passed to the transaction set from the transId attribute.
			if(transBeginProp != null) {
				if(transBeginProp.getValue().charAt(0) == TRANS_IGNORE)
					propTab.delPropById(PROP_TYPE_TRANSACTION_BEGIN);
				else
					transaction.setTransBegin(transBeginProp.getValue().charAt(0));
			}
		} else if(foundTagName.equals("exptable")) {
			if(expTab == null)
				expTab = new ExpTable(clientManager);
			clientManager.writeDevToLog("goes to exp");
			expTab.fillData(this);
		} else if(foundTagName.equals("userevents")) {
			if(userEvtTab == null)
				userEvtTab = new UserEventsTable(clientManager);
			clientManager.writeDevToLog("goes to usr event tab");
			userEvtTab.fillData(this);
		} else if(foundTagName.equals("helptable")) {
			if(helpTab == null)
				helpTab = new HelpTable(clientManager);
			clientManager.writeDevToLog("goes to help");
			helpTab.fillData();
		} else if(foundTagName.equals("dvheader")) {
			clientManager.writeDevToLog("goes to dataview");
			dataView.fillHeaderData();
		} else if(foundTagName.equals("recompute")) {
			clientManager.writeDevToLog("goes to recompute");
			new RecomputeTable(clientManager).fillData(dataView, this);
		} else if(foundTagName.equals("form")) {
			if(form == null)
				form = new Form(clientManager);
			clientManager.writeDevToLog("goes to form");
			form.fillData(this);
			// A main program's form is parsed to consume the XML and then dropped, so main
			// programs have no form.
			if(mainPrg)
				form = null;
		} else if(foundTagName.equals("eventhandlers")) {
			clientManager.writeDevToLog("goes to eventhandlers");
			if(handlersTab == null)
				handlersTab = new HandlersTable(clientManager);
			handlersTab.fillData(this);
			addExpHandlersToMGData();
		} else if(foundTagName.equals("/task")) {
			xmlParser.setCurrIndex2EndOfTag();
			return false;
		} else {
			clientManager.writeDevToLog("There is no such tag in Task.initInnerObjects . Enter case for " 
				+ foundTagName);
			return false;
		}
		return true;
	}
	
	/**
	 * Ends the task with no active task, open-URL command or target.
	 */
	protected boolean endTask(boolean normal, boolean bTaskBeforeWasStopped) {
		return endTask(normal, bTaskBeforeWasStopped, null, null, null);
	}
	
	/**
	 * A subform ends through its parent unless the parent is already ending. Otherwise the body
	 * runs once: not while aborting and not re-entrantly, guarded by inEndTask, which the finally
	 * block resets. Returns true only if the whole end sequence finished without execution being
	 * stopped.
	 */
	protected boolean endTask(boolean normal, boolean bTaskBeforeWasStopped,
					        Task activeTask,Command openUrlCmd,String target) {
		boolean bEndTaskOK = true; // returns true if task has been ended normally
		
		boolean bSubFormFound = false;

		MGDataTable mgDataTab = clientManager.getMgDataTab();
		
		if(isSubForm() && !parentTask.inEndTask){
			bEndTaskOK = parentTask.endTask(normal, bTaskBeforeWasStopped);
		} else {
			if (!isAborting() && !inEndTask) {
				try {
					inEndTask    = true;
					// This local only decides whether the subtree is marked as trying to stop; the
					// bTaskBeforeWasStopped parameter governs the later steps.
					boolean taskBeforeWasStopped = isTryingToStop();
					if(!taskBeforeWasStopped){
						setTryingToStop(true);
					}
					
					if(normal) {
						if(hasSubTasks()) {
							for (int idx = 0 ;idx < subTasks.getSize() && bEndTaskOK;idx++) {
								Task subTask = subTasks.getTask(idx);
								bSubFormFound = bSubFormFound || subTask.isSubForm();
								eventsManager.handleInternalEvent(subTask,14);
								bEndTaskOK = !eventsManager.stopExecution();
							}
						}
						// When this is the first task of window 0, the first task of each other
						// window is closed too, from the last window down.
						if(this == mgDataTab.getMGData(0).getFirstTask()) {
							for(int idx=mgDataTab.getSize()-1;idx>0 && bEndTaskOK;idx--) {
								if(mgDataTab.getMGData(idx) != null) {
									eventsManager.handleInternalEvent(mgDataTab.
										getMGData(idx).getFirstTask(),14);
									bEndTaskOK = !eventsManager.stopExecution();
								}
							}
						}
					}
					
					if (bEndTaskOK) {
						if(normal){
							eventsManager.handleInternalEvent(this,1004);
						}
						bEndTaskOK = !eventsManager.stopExecution();
						// A record-level transaction owned by this task is dropped once the task's
						// event succeeded, unless the task was already stopped.
						if(bEndTaskOK && transaction != null && transaction.isOwner(this) && 
							transaction.getLevel() == TRANS_RECORD_PREFIX && !bTaskBeforeWasStopped){
							clearTrans();
							dataView.setTransCleared(); 
						}
					
						// bExit keeps the result before later events; when it is true,
						// stopExecution is reset below so the commit and exit steps still run.
						boolean bExit = bEndTaskOK;
						
						if(bEndTaskOK && !bTaskBeforeWasStopped && normal){ 
							eventsManager.handleInternalEvent(this, 1002);
						}
						if(normal && hasSubTasks()){
							for(int idx=0;idx<subTasks.getSize();idx++){
								Task subTask = subTasks.getTask(idx);
								if(!subTask.isSubForm())
									eventsManager.handleNonReversibleEvent(subTask,14);
							}
						}
						 
						if(normal)//stop EndTask from executing other events
							bEndTaskOK = !eventsManager.stopExecution();
						
						if (bExit) eventsManager.setStopExecution(false);
                        
						setAfterRetry(false);
						
						if(!isAborting()) {
							if (bEndTaskOK && !isSubForm() && !bTaskBeforeWasStopped) {
								if(normal){
									// reset the transaction failure flag
									setTransactionFailed(false);
									checkAndCommit(false,TRANS_TASK_PREFIX); 
									bEndTaskOK =!eventsManager.stopExecution() && !isAborting() && !transactionFailed(TRANS_TASK_PREFIX);
								}
								setAfterRetry(false);
								if(bEndTaskOK){
									// For the first task of the main window, pending events are
									// handled first, and the method returns if that made the task
									// abort.
									if (normal && 
										clientManager.getMgDataTab().getMGData(0).getFirstTask().getTaskId().equals(getTaskId()))
                                    {
										eventsManager.handleEvents(); // handle pending events
											if(isAborting())
												return bEndTaskOK;
						 			}
		
									CommandsTable cmdTab = mgData.getServerCmdsTab();
									Command cmd;
									// A normal end queues an event command and a forced end a
									// non-reversible exit command.
									if (normal) {
										cmd = Command.createEventCommand(this.getTaskId(),null,"1",
											340,clientManager);
									} else {
										cmd = Command.
										  createNonReversibleExitCommand(this.getTaskId(), clientManager);
									}

	
									cmdTab.addCmd(cmd);
									if (openUrlCmd != null) {
										// Open new window should be the last command sent to server !
										cmdTab.addCmd(openUrlCmd);
										
										// When an open-URL command is given, it is queued after
										// the exit command and the window is opened instead of
										// calling the server directly.
										guiManager.openWin(activeTask,target,null,null,false);
									} else server.callAppServer(false); // exit
									 
									if (parentTask != null &&
										parentTask.isMainProg()) {
										// this is a floating window's task and therefor its parent is main prog
										
										MGData clientMGData = clientManager.getMgDataTab().getMGData(0);
										Task mainProg = clientMGData.getMainProg(0);
										Task clientFirstTask = clientMGData.getFirstTask();
										
										// When the main program's end condition is set and this is
										// not the client's first task, an internal event is queued
										// for that first task.
										boolean bMainAfterLastRecord = mainProg.checkProp(PROP_TYPE_END_CONDITION, false);
										
										if (this != clientFirstTask && bMainAfterLastRecord) {
											RunTimeEvent rEvt = new RunTimeEvent(clientFirstTask);
											rEvt.setInternal(13);
											rEvt.setCtrl(null);
											rEvt.setArgList(null);
											eventsManager.addToTail(rEvt);
										}
									}
								}
							}
						}
					}
				} finally {
					inEndTask    = false;
					// A failed normal end undoes the trying-to-stop mark for the subtree.
					if (!bEndTaskOK && normal) {
						if (isTryingToStop()) {
						setTryingToStop(false);
						}
					}
				} 
			}
		}
		return bEndTaskOK;
	}
	
	protected boolean isAfterRetryBeforeBuildXML() {
		return afterRetryBeforeBuildXML;
	}
	
	/**
	 * The flag lives in the transaction, so every task sharing it sees the change; without a
	 * transaction the call does nothing.
	 */
	protected void setAfterRetry(boolean bAfterRetry){
		if(transaction != null){
			transaction.setAfterRetry(bAfterRetry);
		}
	}
	
	protected boolean getAfterRetry(){
		if(transaction != null){
			return transaction.getAfterRetry();
		}else{
			return false;
			}
		}
	
	/**
	 * Requires that a user-events table was read from the XML.
	 */
	protected Event getUserEvent(int intEvtId) {
		return userEvtTab.getEvent(intEvtId);
	}
	
}
