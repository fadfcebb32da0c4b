/*
 * Runs the client's runtime events: a queue of pending events is drained by handleEvents, and each
 * event goes through handleEvent. handleEvent runs commonHandlerBefore as a gate, then walks the
 * matching user handlers found by EventHandlerPosition, then runs the default action in
 * commonHandler if propagation is still on, and finally runs commonHandlerAfter for cleanup.
 * Internal codes of 1000 and above always pass through this full chain, while lower codes sent
 * through handleInternalEvent go straight to commonHandler. The shared stopExecution flag is
 * checked after nearly every nested call. Setting it to true also empties or filters the pending
 * queue, so a failure anywhere cancels queued work. A stack of in-progress events records which
 * event is innermost at any moment.
 */
package browserClient;

import java.util.Stack;
import java.util.Vector;

public class EventsManager implements InternalInterface, PropInterface,
		ConstInterface, MsgInterface, FlowMonitorInterface {
	/**
	 * Values compared with a user event's forceExit(); handleForceExitBefore treats 'N' and 0 the
	 * same, as no forced exit.
	 */
	private static final char FORCE_EXIT_NONE = 'N';
	private static final char FORCE_EXIT_CONTROL = 'C';
	private static final char FORCE_EXIT_RECORD = 'R';

	/**
	 * Compared with the first character of the control's select mode property. 'P' starts the
	 * select program when the control is parked, and 'A' also moves to the next control after the
	 * program is scheduled.
	 */
	private static final char SELECT_MODE_AFTER = 'A';
	private static final char SELECT_MODE_PROMPT = 'P';

	private static final boolean REAL_ONLY = true;

	/**
	 * Value stored in eventScope by setEventScopeTrans; clearEventScope puts back 0, and
	 * isEventScopeTrans tests for exactly this value.
	 */
	private static final char EVENT_SCOPE_TRANS = 'T';

	private long sessionCount = 0;
	private int ver = 0;
	private int subver = 0;

	private String contextId = null;

	private String httpReq = null;
	private CompMainPrgTable compMainPrgTab = null;

	private Queue jsEventsQueue = null;

	private Queue guiCmdsQueue = null;

	private boolean endOfWork = false;

	private boolean initedMGData = false;

	/**
	 * True only while handleNonReversibleEvent is handling code 13 or 14; its finally block resets
	 * it, so inNonReversibleExit reports true only for nested work inside that call.
	 */
	private boolean isNonReversibleExit = false;

	/**
	 * Pending events. addToTail appends, handleEvents and buildXML drain from the head, and
	 * setStopExecution(true) clears or filters what is left.
	 */
	private Queue eventsQueue = new Queue(0);

	/**
	 * Shared abort flag. Many handlers clear it briefly to re-park a control and then set it
	 * again, so the caller still sees the failure.
	 */
	private boolean stopExecution;

	/**
	 * Set by handleForceExitBefore so that user handlers nested inside a forced exit do not start
	 * another one. handleEvent resets it after handleForceExitAfter, and init resets it as well.
	 */
	private boolean bHandlingForceExit = false;

	/**
	 * Refreshed at the start of every handleEvent from the task's last parked control. getCurrTask
	 * and internal code 209 read it.
	 */
	private Field currField = null;

	private Control currCtrl = null;

	private boolean initialized = false;

	/**
	 * Events currently being handled, innermost on top. Each pusher pops in a finally block, so
	 * getLastRtEvent sees the innermost event even after an exception.
	 */
	private Stack rtEvents = new Stack();

	/**
	 * Set only for the duration of failTaskOverlay's server call.
	 */
	private boolean ignoreUnknownAbort = false;

	private char eventScope = 0;

	private final Server server;
	private final ClientManager clientManager;
	private final GUIManager guiManager;
	private final FlowMonitorQueue flowMonitor;

	protected Field getCurrField() {
		return currField;
	}

	protected void setStopExecution(boolean b) {
		// The one-argument form always discards the whole pending queue when stopping.
		setStopExecution(b, true);
	}

	protected boolean getEndOfWork() {
		return endOfWork;
	}

	/**
	 * Before each event, moves up from any aborting MGData to its nearest non-aborting parent and
	 * makes that parent the current window. The loop ends when no such parent remains, when the
	 * queue empties, or when a handler sets stop.
	 */
	protected void handleEvents() {
		MGData currMGData = clientManager.getCurrMGData();

		setStopExecution(false);
		RunTimeEvent event;

		while (!eventsQueue.isEmpty() && !stopExecution) {

			while (currMGData != null && currMGData.isAborting()) {
				currMGData = currMGData.getParentMGData();
				if (currMGData != null) {
					clientManager.setCurrWindow(clientManager.getMgDataTab().getMgDataIdx(currMGData));
				}
			}

			if (currMGData == null) {
				break;
			}

			// The event is removed from the queue here, so the continue below drops an unbound
			// event for good.
			event = getEvent();

			// An event queued without a task is bound to the first non-aborting task above the
			// last focused control, starting with that control's own task. Its control becomes
			// that task's last parked control.
			if (event.getTask() == null) {
				Control ctrl = clientManager.getLastFocusedControl();
				if (ctrl == null) {
					continue;
				}
				Task task = ctrl.getTask();
				while (task != null && task.isAborting()) {
					task = task.getParent();
				}
				if (task != null) {
					event.setCtrl(task.getLastParkedCtrl());
					event.setTask(task);
				}
			}
			handleEvent(event);
			// Read again so that the aborting check on the next pass sees the MGData that is
			// current after the handler ran.
			currMGData = clientManager.getCurrMGData();
		}

		guiManager.execJSqueue();
	}

	/**
	 * Runs every handler in the table that matches evt, and an event of type 'E' runs all of them
	 * without matching. Unlike handleEvent, there is no propagate check here, so one handler
	 * cannot stop the later ones.
	 */
	protected void handleEvents(HandlersTable htab, RunTimeEvent evt) {
		try {

			pushRtEvent(evt);
			EventHandler eh = null;

			for (int i = 0; i < htab.getSize(); i++) {
				eh = htab.getHandler(i);

				if (evt.getType() == 'E' || eh.isSpecificHandlerOf(evt)
						|| eh.isNonSpecificHandlerOf(evt)
						|| eh.isGlobalHandlerOf(evt)) {
					eh.execute(evt);
				}
			}
		} finally {
			popRtEvent();
		}
	}

	/**
	 * The event is always marked non-reversible and always goes through handleEvent. Only codes 13
	 * and 14 also raise isNonReversibleExit while it is handled.
	 */
	protected void handleNonReversibleEvent(Task task, int internalCode) {
		boolean nonReversible = internalCode == 14 || internalCode == 13;
		RunTimeEvent evt = new RunTimeEvent(task);
		evt.setInternal(internalCode);
		if (nonReversible)
			isNonReversibleExit = true;
		try {
			evt.setNonReversibleExit();
			evt.setCtrl(task.getLastParkedCtrl());
			evt.setArgList(null);
			handleEvent(evt);
		} finally {
			if (nonReversible)
				isNonReversibleExit = false;
		}
	}

	protected void addToTail(RunTimeEvent evt) {
		eventsQueue.put(evt);
	}

	/**
	 * Handles a 36 event flagged as a forced delete. In commonHandler's case 36, that flag
	 * bypasses the allow-delete property and the confirmation, and delCurrRec then skips the
	 * re-park.
	 */
	private void handleRecSuffixWithForceDel(Control ctrl) {

		RunTimeEvent evt = new RunTimeEvent(ctrl, clientManager);
		evt.setInternal(36);
		evt.setInForceDel();
		evt.setArgList(null);
		handleEvent(evt);
	}

	/**
	 * Walks the fields table by id, stepping from currCtrl's field toward lastCtrl's field, and
	 * runs the 1007 event on every control that has a verify handler, except lastCtrl itself. With
	 * 5 fields, current id 3 and last id 1, the walk goes backward through 2 and 1. With no
	 * lastCtrl, the target is the last id, so the walk runs to the end of the table. With no
	 * currCtrl, the walk starts from -1, that is, from field 0. Returns false if both controls are
	 * null or if a verify failed.
	 */
	private boolean executeVerifyHandlers(Task task, Control currCtrl,
			Control lastCtrl) {
		boolean isValid = true;
		int direction = 1;
		Field currField = null;
		Control prevExecVerifyCtrl = null;
		Control currCtrlToExec = null;
		Control lastParkedCtrl = null;

		int currFieldId = -1;
		int lastFieldId = 0;

		DataView dataView = task.getDataView();
		FieldsTable fTab = dataView.getFieldsTab();

		Form form = task.getForm();

		if (currCtrl == null && lastCtrl == null) {
			return false;
		}

		currCtrlToExec = currCtrl;
		lastParkedCtrl = lastCtrl;

		if (currCtrlToExec != null) {
			currFieldId = currCtrlToExec.getField().getId();
		}
		if (lastParkedCtrl != null) {
			lastFieldId = lastParkedCtrl.getField().getId();
		} else {
			lastFieldId = fTab.getSize() - 1;
		}

		if (currCtrlToExec != null && lastParkedCtrl != null
				&& currFieldId > lastFieldId) {
			direction = -1;
		}

		// Record spinning always forces a forward walk, even when the current id is past the last
		// id.
		if (task.getRecordSpinning() == true) {
			direction = 1;
		}
		task.setDirection(direction);

		while (isValid && currFieldId != lastFieldId) {
			currFieldId = currFieldId + direction;

			currField = fTab.getField(currFieldId);
			if (currField == null) {
				// wrap around the fields table
				if (direction == 1) {
					// Stepping off either end restarts from -1 or from size, so the next step
					// lands on field 0 or on the last field, and the walk wraps around.
					currFieldId = -1;
				} else {
					currFieldId = fTab.getSize();
				}
				continue;
			}
			if (currCtrlToExec != null) {
				prevExecVerifyCtrl = currCtrlToExec;
			}
			currCtrlToExec = currField.getCtrl();

			if (currField == null) {
				throw new Error("Field not found. Id: " + currFieldId);
			}
			// On an invalid link, focus goes back to the control verified just before. If that
			// control cannot be parked on, the nearest parkable control in the opposite direction
			// is used. The focus control is parked on with stop cleared. Then stop is set again, a
			// not-found status with the table name is written, and the loop ends because isValid
			// is false.
			if (currField.isLinkInvalid()) {
				setStopExecution(false);
				currCtrlToExec = prevExecVerifyCtrl;

				if (currCtrlToExec != null && !currCtrlToExec.isParkable()) {
					if (direction == 1) {
						currCtrlToExec = form.getPrevParkableCtrl(currCtrlToExec);
					} else {
						currCtrlToExec = form.getNextParkableCtrl(currCtrlToExec);
					}
				}

				if (currCtrlToExec == null) {
					throw new Error(clientManager.getMessageString(RT_STR_CRSR_CANT_PARK));
				}

				task.setCurrVerifyCtrl(currCtrlToExec);
				guiManager.setFocus(currCtrlToExec);

				handleInternalEvent(currCtrlToExec, 1005);
				if (stopExecution())
					throw new Error(clientManager.getMessageString(RT_STR_CRSR_CANT_PARK));

				setStopExecution(true);
				String statusMsg = clientManager.getMessageString(RT_STR_REC_NOTFOUND)
						+ currField.getTableName();

				guiManager.writeToStatus(statusMsg);

				guiManager.beep();
				isValid = false;
				continue;
			}

			// When a verify handler sets stop, the flag is cleared so the failing control can be
			// focused and parked on. Stop is then set again, so the caller sees the failure.
			if (currCtrlToExec != null && currCtrlToExec != lastParkedCtrl
					&& isValid && currCtrlToExec.hasVerifyHandler()) {

				handleInternalEvent(currCtrlToExec, 1007);
				if (stopExecution()) {
					setStopExecution(false);

					task.setCurrVerifyCtrl(currCtrlToExec);
					guiManager.setFocus(currCtrlToExec);

					handleInternalEvent(currCtrlToExec, 1005);
					setStopExecution(true);
					isValid = false;
				}
			}
		}

		// Resets the direction only on a normal return. The Error paths above leave the direction
		// set.
		task.setDirection(Task.FLOW_NONE);
		return isValid;
	}

	protected void setIgnoreUnknownAbort(boolean b) {
		ignoreUnknownAbort = b;
	}

	protected boolean stopExecution() {
		return stopExecution;
	}

	/**
	 * The task of the field that belonged to the last parked control when the most recent
	 * handleEvent began, or null if there was none.
	 */
	protected Task getCurrTask() {
		if (currField == null) {
			return null;
		} else {
			return currField.getTask();
		}
	}

	/**
	 * Passes the event to the control overload whenever the task has a parked control, so the
	 * event carries that control. Code 393 becomes a 33 event marked as quit, followed by 14.
	 * Codes of 1000 and above take the full handleEvent chain. Lower codes go straight to
	 * commonHandler, with no user handlers, no before step and no after step.
	 */
	protected void handleInternalEvent(Task task, int internalCode) {
		Control lastParkedCtrl = task.getLastParkedCtrl();
		if (lastParkedCtrl != null) {
			handleInternalEvent(lastParkedCtrl, internalCode);
			return;
		}

		RunTimeEvent evt = new RunTimeEvent(task);
		evt.setCtrl(null);
		evt.setArgList(null);
		evt.setInternal(internalCode);

		if (internalCode == 393) {
			evt.setInternal(33);
			evt.setQuit(true);
			handleEvent(evt);
			handleInternalEvent(task, 14);
		} else if (internalCode >= 1000) {

			handleEvent(evt);
		} else {
			commonHandler(evt);
		}
	}

	protected void handleInternalEvent(Control ctrl, int internalCode) {

		RunTimeEvent evt = new RunTimeEvent(ctrl, clientManager);
		evt.setArgList(null);
		if (internalCode == 393) {
			evt.setInternal(33);
			evt.setQuit(true);
			handleEvent(evt);
			handleInternalEvent(ctrl, 14);
		} else {

			evt.setInternal(internalCode);
			// Only this control overload marks a 295 event as not a real refresh.
			if (internalCode == 295) {
				evt.setIsRealRefresh(false);
			}

			if (internalCode >= 1000) {

				handleEvent(evt);
			} else {
				commonHandler(evt);
			}
		}
	}

	/**
	 * Returns false for a null control. An unchanged value is compared after right trimming, so
	 * "abc  " equals "abc". A changed value is run through the control's picture. The display
	 * value is written back to the GUI even when validation fails. On success, the control is
	 * recorded as the task's last modified control, and its value is stored only when updateValue
	 * is set.
	 */
	protected boolean validCtrlValue(String val, Control ctrl,
			boolean updateValue) {
		if (ctrl == null)
			return false;

		String currVal = ctrl.getValue();

		// An unchanged value, with no keystroke pending, is rejected only when must input is true
		// and modifiable is true. The defaults for those two checks are false and true.
		if (XMLparser.rtrim(val).equals(XMLparser.rtrim(currVal))
				&& !ctrl.keyStrokeOn()) {
			if (ctrl.checkProp(PROP_TYPE_MUST_INPUT, false)
					&& ctrl.checkProp(PROP_TYPE_MODIFIABLE, true) == true) {
				guiManager.setMagicEvent(null);
				guiManager.writeToStatus(clientManager.getMessageString(RT_STR_FLD_MUST_UPDATED));
				return false;
			}
		} else {
			ValidationDetails details;
			try {
				details = ctrl.buildPicture(currVal, val);
			} catch (NullPointerException e) {
				if (ctrl.getPIC() != null) {
					throw (e);
				}
				return true;
			}

			details.evaluate();

			guiManager.setCtrlVal(ctrl, details.getDispValue());

			if (details.validationFailed()) {
				ctrl.setModifiedByUser(false);
				return false;
			} else {
				ctrl.getTask().setLastModifiedCtrl(ctrl);

				if (updateValue) {
					ctrl.setValue(details);
				}
			}
		}
		return true;
	}

	protected boolean inNonReversibleExit() {
		return isNonReversibleExit;
	}

	protected FlowMonitorQueue getFlowMonitorQueue() {
		return flowMonitor;
	}

	protected void clearEventScope() {
		eventScope = 0;
	}

	protected void setSubVer(int subver) {
		this.subver = subver;
	}

	protected int getSubVer() {
		return subver;
	}

	/**
	 * Acts only when the select program property has a value and the control can be parked on. In
	 * the prompt phase, only 'P' mode does anything: it sends 34, which comes back here through
	 * commonHandler with promptPhase false. The non-prompt phase validates the GUI value without
	 * storing it, then queues an exec-oper command on the task's MGData with the context task's id
	 * and opens a window. Returns true once a program is scheduled.
	 */
	protected boolean selectProg(Control invokingCtrl, boolean promptPhase) {
		char selectMode = 0;
		boolean isActive = false;
		Task task = invokingCtrl.getTask();

		Property prog = invokingCtrl.getProp(PROP_TYPE_SELECT_PROGRAM);
		if (prog != null && prog.getValue() != null
				&& invokingCtrl.isParkable()) {
			Property promptProp = invokingCtrl.getProp(PROP_TYPE_SELECT_MODE);
			String progmode = promptProp.getValue();
			if (progmode != null) {
				selectMode = progmode.charAt(0);
			}
			if (promptPhase == true) {
				if (selectMode == SELECT_MODE_PROMPT) {
					handleInternalEvent(invokingCtrl, 34);
					isActive = true;
					guiManager.setSelect(invokingCtrl);
				}
				return isActive;
			} else {

				final String cntrlValue = guiManager.getCtrlVal(invokingCtrl);
				// An invalid value sets stop, which discards the pending queue, and returns false
				// so that nothing is scheduled.
				if (!validCtrlValue(cntrlValue, invokingCtrl, false)) {
					setStopExecution(true);
					return isActive;
				}

				String calledModeStr = invokingCtrl.getMgValue(cntrlValue, task
						.getCompIdx());

				Command cmd = Command.createExecOperCommand(task.getTaskId(),
						null, Integer.MIN_VALUE, invokingCtrl.getDitIdx(),
						calledModeStr, clientManager, task.getContextTask()
								.getTaskId(), true);

				task.getMGData().getServerCmdsTab().addCmd(cmd);

				guiManager.openWin(task, "", null, null, false);

				if (invokingCtrl.getTask().hasSubTasks()) {
					invokingCtrl.setDoNotFocus();
				}

				if (selectMode == SELECT_MODE_AFTER) {
					handleInternalEvent(invokingCtrl, 63);
				}
				isActive = true;
			}
		}
		return isActive;

	}

	/**
	 * Drains the queue completely: every pending event is removed and serialized between
	 * eventsqueue tags. Nothing is appended when the queue is empty.
	 */
	protected void buildXML(StringBuffer ret) {
		if (eventsQueue.isEmpty())
			return;
		ret.append("\n<eventsqueue>");
		while (!eventsQueue.isEmpty()) {
			RunTimeEvent evt = getEvent();
			evt.buildXML(ret);
		}
		ret.append("\n</eventsqueue>");
	}

	protected boolean ignoreUnknownAbort() {
		return ignoreUnknownAbort;
	}

	protected Queue getGuiCmdsQueue() {
		return guiCmdsQueue;
	}

	/**
	 * Sets task mode 'M' before the form deletes the record. If a current record remains and it is
	 * not marked 'd', and this is not a forced delete, runs a record prefix and then re-parks the
	 * control that was last parked. A failed prefix there throws. If no record remains and no line
	 * is being created, the task ends through a non-reversible 14.
	 */
	private void delCurrRec(Task task, boolean inForceDel) {
		DataView dataView = task.getDataView();
		task.setProp(PROP_TYPE_TASK_MODE, 'M');
		task.getForm().delCurrRec();
		if (dataView.getCurrRecIdx() >= 0) {
			if (dataView.getCurrRec().getMode() != 'd' && !inForceDel) {
				Control currCtrl = task.getLastParkedCtrl();
				handleInternalEvent(task, 1003);
				if (!stopExecution()) {
					handleInternalEvent(currCtrl, 1005);
				} else {
					throw new Error("Cannot park on control: "
							+ currCtrl.getControlName());
				}
			}
		} else {
			if (!task.getInCreateLine()) {
				handleNonReversibleEvent(task, 14);
			}
		}
	}

	/**
	 * The flow monitor is created here and registered with the server, so the server and
	 * getFlowMonitorQueue share one instance.
	 */
	protected EventsManager(ClientManager client) {

		this.clientManager = client;
		this.server = client.getServer();
		this.guiManager = client.getGUIManager();

		jsEventsQueue = new Queue(0);
		guiCmdsQueue = new Queue(0);
		flowMonitor = new FlowMonitorQueue(clientManager);

		server.setFlowMonitor(flowMonitor);
	}

	/**
	 * Returns false for a null task. Without the confirm update property, the answer is always
	 * 'Y'. A declined confirmation sets stop, which empties the pending queue, and moves focus
	 * back to the last parked control.
	 */
	private boolean updateConfirmed(Task task) {
		if (task == null) {
			return false;
		}

		int ret;
		boolean confirmProp = task.checkProp(PROP_TYPE_CONFIRM_UPDATE, false);
		if (confirmProp) {
			ret = guiManager.confirm(CRF_STR_CONF_UPD) ? 'Y' : 'C';
		} else {
			ret = 'Y';
		}

		switch (ret) {
		case 'Y':
			return true;

		case 'C':
			setStopExecution(true);

			guiManager.setFocus(task.getLastParkedCtrl());

			return false;
		default:
			clientManager
					.writeErrorToLog("in clientManager.updateConfirmed() "
							+ "illegal confirmation code: " + confirmProp);
		}

		return true;
	}

	protected void setHttpReq(String req) {
		httpReq = req;
	}

	protected void setCompMainPrgTab(CompMainPrgTable tab) {
		compMainPrgTab = tab;
	}

	protected CompMainPrgTable getCompMainPrgTab() {
		return compMainPrgTab;
	}

	protected String getHttpReq() {
		return httpReq;
	}

	/**
	 * Does nothing and returns false when the user event has no forced exit or evt is immediate.
	 * Otherwise it leaves the current control at level 'C' with 1006. For a record exit at level
	 * 'R', it runs the record suffix. A true result makes handleEvent call handleForceExitAfter
	 * once the handlers are done.
	 */
	private boolean handleForceExitBefore(Event userEvt, RunTimeEvent evt) {

		char forceExit = userEvt.forceExit();
		boolean wasNewRec = false;
		int newRecId = 0;

		if (forceExit == FORCE_EXIT_NONE || forceExit == 0 || evt.isImmediate()) {
			return false;
		}

		bHandlingForceExit = true;

		Task t = evt.getTask();
		Record currRec = t.getDataView().getCurrRec();
		if (currRec != null && currRec.getMode() == 'i' && currRec.isNewRec()) {
			wasNewRec = true;
			newRecId = currRec.getId();
		}

		if (forceExit != FORCE_EXIT_NONE && t.getLevel() == 'C') {
			handleInternalEvent(t.getLastParkedCtrl(), 1006);
		}

		// A record exit that starts at level 'C' can also reach this branch, because the after
		// step of 1006 can move the level to 'R'.
		if (forceExit == FORCE_EXIT_RECORD && t.getLevel() == 'R') {
			handleInternalEvent(t, 1004);
			if (t.getMode() == 'C' && !stopExecution) {
				t.setProp(PROP_TYPE_TASK_MODE, 'M');
			}

			Record recAfterSuffix = t.getDataView().getCurrRec();
			// If the suffix failed on the same new record while the task is still in create mode,
			// the record is restarted as an inserted one, so it stays new.
			if (recAfterSuffix != null && stopExecution && wasNewRec && newRecId == recAfterSuffix.getId()
					&& t.getMode() == 'C') {
				recAfterSuffix.clearMode();
				recAfterSuffix.restart('i');
			}
		}
		return true;
	}

	/**
	 * Gate that decides whether user handlers and commonHandler run for evt. Returns false when
	 * stop is set or the task is aborting. Non-internal events always pass. Internal events do
	 * their preparation per code, and some codes also change the task level, 'T', 'R' or 'C', as a
	 * side effect.
	 */
	private boolean commonHandlerBefore(RunTimeEvent evt) {

		Task task = evt.getTask();

		int savedRow = Integer.MIN_VALUE;
		int guiStyleDelta = Integer.MIN_VALUE;

		if (stopExecution || task.isAborting()) {
			return false;
		}

		if (evt.getType() != 'I') {
			return true;
		}

		MGData mgData = task.getMGData();
		Form form = task.getForm();
		int lineInTable = evt.getLineInTable();
		Control ctrl = evt.getCtrl();
		mgData.getServerCmdsTab();

		DataView dataView = task.getDataView();
		Record currRec = dataView.getCurrRec();

		int actionCode = evt.getInternalCode();

		Control nextFocusedCtrl;

		// afterGUICommands runs in finally with whatever delta was obtained, including
		// Integer.MIN_VALUE if beforeGUICommands threw.
		try {
			guiStyleDelta = guiManager.beforeGUICommands(task);
			nextFocusedCtrl = clientManager.getLastFocusedControl();
		} finally {
			guiManager.afterGUICommands(guiStyleDelta);
		}

		switch (actionCode) {

		case 18:
		case 242:
			break;

		case 33:
			guiManager.writeToStatus("");
			return true;

		case 301:
			// When a select program was scheduled, the user handlers are skipped.
			if (selectProg(ctrl, false)) {
				return false;
			}
			return true;

		case 302:
			if (ctrl.getType() == 'H' && ctrl.getProp(PROP_TYPE_HYPERLINK) != null) {
				ctrl.getProp(PROP_TYPE_HYPERLINK).refreshDisplay(true, Integer.MIN_VALUE);
				guiManager.openNewBrowserWindowURLctrl(ctrl);
				guiManager.setMagicEvent(null);
			}
			break;

		case 1001:
			task.setLevel('T');
			return false;

		case 1002:
			task.setLevel('T');
			return true;

		// Record prefix. It returns false for a task that has not started, and it does its full
		// work only at level 'T'. At any other level it returns false, so the handlers do not run
		// twice.
		case 1003:

			task.setAfterRetry(false);
			if (!task.isStarted())
				return false;

			if (form.getTableSize() > Integer.MIN_VALUE
					&& lineInTable > Integer.MIN_VALUE) {

				while (!dataView.recExists(dataView.getTopRecIdx() + lineInTable)
						&& lineInTable > 0) {
					lineInTable--;
				}
				if (lineInTable < 0) {

					throw new Error(
							"in EventsManager.commonHandlerBefore(): "
									+ "invalid line number: "
									+ lineInTable);
				}

				Record oldRec = dataView.getCurrRec();
				char oldTaskMode = task.getMode();
				int oldRecID = (oldRec != null) ? oldRec.getId() : Integer.MIN_VALUE;

				try {

					savedRow = form.getCurrRow();
					form.setCurrRow(lineInTable, true, false);

					if ((oldRec != null)
							&& (!dataView.recExistsById(oldRec.getId()))) {
						form.refreshDisplay('T');
						form.refreshDisplay('C');
					}

					currRec = dataView.getCurrRec();

				} catch (RecordOutOfDataViewException e) {
					// If moving to the row failed with stop set, the old row is restored. In
					// create mode, when the old record is gone, the row one above is used. The
					// last parked control is invoked again with stop cleared, and then stop is set
					// again. Without stop, the code only beeps and continues.
					if (stopExecution) {

						if (oldTaskMode == 'C'
								&& savedRow > 0
								&& !dataView.recExistsById(oldRecID)) {
							form.restoreOldCurrRow(savedRow - 1);
						} else {
							form.restoreOldCurrRow(savedRow);
						}

						form.refreshDisplay('F');
						setStopExecution(false);
						task.getLastParkedCtrl().invoke();
						setStopExecution(true);

						return false;
					}
					guiManager.beep();
				}
			}

			if (currRec == null) {
				throw new Error(
						"in EventsManager.commonHandlerBefore(): "
								+ "no current record available !");
			}

			// The "B" end condition can end the task before the record is entered.
			if (task.evalEndCond("B")) {
				task.endTask(true, false);
				return false;
			}

			form.refreshDisplay('C');

			if (task.getLevel() == 'T') {

				clientManager.writeDevToLog("RECORD PREFIX: "
						+ task.queryTaskPath());
				dataView.saveOriginal();

				if (task.checkRefreshSubTasks()) {
					dataView.computeSubForms();
				}

				task.setLevel('R');

				flowMonitor.addTaskFlowRec(1003, 0);
				return true;

			} else {
				return false;
			}

		// Record suffix. A record that is deleted and modified in 'D' mode passes straight
		// through. At level 'T', no suffix runs unless this is a forced delete. At level 'C', the
		// control is first left with 1006, in forward direction, with the in-record-suffix flag
		// set.
		case 1004: {
			if (currRec == null)
				return false;

			if (currRec.modified() && currRec.getMode() == 'd'
					&& task.getMode() == 'D') {
				return true;
			}

			if (task.getLevel() == 'T' && !evt.inForceDel()) {
				return false;
			}

			if (task.getLevel() == 'C') {
				task.setInRecordSuffix(true);
				task.setDirection(Task.FLOW_FORE);
				handleInternalEvent(task.getLastParkedCtrl(), 1006);
				task.setDirection(Task.FLOW_NONE);
				task.setInRecordSuffix(false);
				if (stopExecution)
					return false;
			}
			// With force delete set, the record suffix is replaced by a forced delete of the
			// current record. The suffix handlers are then skipped.
			if (task.checkProp(PROP_TYPE_FORCE_DELETE, false)
					&& currRec.getMode() != 'd'
					&& task.getMode() != 'C') {
				if (ctrl == null) {
					handleRecSuffixWithForceDel(task.getForm().getCtrl(0));
				} else {
					handleRecSuffixWithForceDel(ctrl);
				}

				evt.setInForceDel();

				return false;
			}

			task.handleEventOnSlaveTasks(1004);
			if (stopExecution)
				return false;

			clientManager.writeDevToLog("RECORD SUFFIX: "
					+ task.queryTaskPath());

			// Verify handlers run from ctrl to the end of the fields only when the record was
			// modified. A failure stops the suffix.
			if (currRec.modified()) {
				executeVerifyHandlers(task, ctrl, null);
				if (stopExecution)
					return false;
			}

			task.setCurrVerifyCtrl(null);

			task.setLevel('T');

			boolean isForcedWrite = task.checkProp(PROP_TYPE_FORCE_SUFFIX, false);
			boolean magicSubmit = task.checkProp(PROP_TYPE_SELECTION, false);
			// In 'E' mode, an untouched record with no forced suffix and no selection property
			// skips the suffix handlers.
			boolean skipSuffix = task.getMode() == 'E'
					&& !isForcedWrite && !currRec.modified() && !magicSubmit;
			if (skipSuffix) {
				return false;
			}

			boolean doSelect = currRec.modified() || isForcedWrite
					|| (magicSubmit && task.inSelect());
			// With nothing to write, a record marked 'd' still returns true, so the after step can
			// process the delete.
			if (!doSelect) {
				if (currRec.getMode() == 'd') {
					return true;
				}
				return false;
			}

			if (task.getMode() != 'D' && currRec.modified()) {
				if (!updateConfirmed(task)) {
					return false;
				}
			}

			return true;
		}
		// Parking on a control. The record is entered first if the level is 'T'. If another
		// control in a task at level 'C' has focus, that control is left with 1006. If ctrl
		// already has focus, the call returns false because it is already parked. If leaving
		// fails, radio and checkbox type controls revert to their previous value.
		case 1005: {
			if (task.getLevel() == 'T') {
				handleInternalEvent(task, 1003);
				if (stopExecution) {
					return false;
				}
			}

			if (nextFocusedCtrl != null
					&& nextFocusedCtrl.getTask().getLevel() == 'C') {
				if (ctrl == nextFocusedCtrl) {
					return false;
				}

				handleInternalEvent(nextFocusedCtrl, 1006);

				if (stopExecution) {
					if (ctrl.getType() == 'R' || ctrl.getType() == 'C') {
						ctrl.resetPrevVal();
						ctrl.refreshDisplay();
					}
					return false;
				}
			}

			// A control that cannot be parked on sends focus elsewhere: to the first control when
			// nothing has focus, otherwise back to the focused control or on to the next one in
			// the row. If neither works, an Error is thrown.
			if (!ctrl.isParkable()) {

				if (nextFocusedCtrl == null) {
					task.moveToFirstCtrl();
				} else if (nextFocusedCtrl.invoke() == false
						&& form.moveInRow('N') == false) {
					throw new Error(clientManager.getMessageString(RT_STR_CRSR_CANT_PARK));
				}
				return false;
			}

			Task ctrlTask = ctrl.getTask();
			Control currVerifyCtrl = ctrlTask.getCurrVerifyCtrl();
			// Verify handlers between the current verify control and ctrl run only when ctrl is
			// not already the current verify control.
			if (currVerifyCtrl != ctrl) {
				executeVerifyHandlers(ctrl.getTask(), currVerifyCtrl, ctrl);

				task.setRecordSpinning(false);

				if (stopExecution) {
					return false;
				}
			}

			task.setLevel('C');
			ctrl.setStyle(false, false);
			ctrl.setKeyStrokeOn(false);
			ctrl.setModifiedByUser(false);

			task.setLastParkedCtrl(ctrl);

			return true;

		}

		// Leaving a control. The call needs a control and level 'C'. The GUI value is validated
		// and stored, and a failure sets stop. The verify handler is skipped in a record suffix or
		// during line creation when the record is unmodified. Otherwise the direction is set
		// before 1007 runs.
		case 1006: {

			int flowMode = task.getFlowMode();

			if (ctrl == null)
				return false;

			if (task.getLevel() != 'C')
				return false;

			String val = guiManager.getCtrlVal(ctrl);

			task.setFlowMode(Task.FLOW_FAST);

			if (validCtrlValue(val, ctrl, true) == false) {
				setStopExecution(true);

				return false;
			}

			guiManager.writeToStatus("");

			if (ctrl.hasVerifyHandler()) {

				if (!((task.getInRecordSuffix() || task.getInCreateLine()) && !currRec
						.modified())) {
					int fldId = ctrl.getField().getId();

					Control prevExecVerifyCtrl = null;

					Control nextCtrlToExec = clientManager
							.getNextParkedCtrl();
					if (nextCtrlToExec != null) {
						// Within one task, the direction comes from field ids: leaving field 4 for
						// field 2 is FLOW_BACK. Across tasks, ctrl's previous chain is searched
						// for the next parked control, then its next chain. If the control is in
						// neither chain, no direction is set.
						if (nextCtrlToExec.getTask() == ctrl.getTask()) {
							Field nextExec = nextCtrlToExec.getField();
							if (nextExec != null) {
								if (fldId > nextExec.getId()) {
									task.setDirection(Task.FLOW_BACK);
								} else {
									task.setDirection(Task.FLOW_FORE);
								}
							}
						} else {

							prevExecVerifyCtrl = ctrl.getPrevCtrl();
							while (prevExecVerifyCtrl != nextCtrlToExec
									&& prevExecVerifyCtrl != null) {
								prevExecVerifyCtrl = prevExecVerifyCtrl
										.getPrevCtrl();
							}
							if (prevExecVerifyCtrl == nextCtrlToExec) {
								task.setDirection(Task.FLOW_BACK);
							} else {
								prevExecVerifyCtrl = ctrl.getNextCtrl();
								while (prevExecVerifyCtrl != nextCtrlToExec
										&& prevExecVerifyCtrl != null) {
									prevExecVerifyCtrl = prevExecVerifyCtrl
											.getNextCtrl();
								}
								if (prevExecVerifyCtrl == nextCtrlToExec) {
									task.setDirection(Task.FLOW_FORE);
								}

							}
						}
					}

					handleInternalEvent(ctrl, 1007);

					task.setDirection(Task.FLOW_NONE);

					// The saved flow mode is restored only on this verify path. Other paths
					// through 1006 leave FLOW_FAST set.
					task.setFlowMode(flowMode);
					if (stopExecution()) {
						return false;
					}

				}
			}

			task.setCurrVerifyCtrl(ctrl);
			ctrl.setStyle(true, false);
			return true;
		}

		default:
			return true;
		}

		// Only cases that break out of the switch get here. Button controls build their runtime
		// event once, from the XML in their trigger property, and cache it. Type 'N' marks a button with no
		// event. The event is queued at the tail rather than handled now.
		if (ctrl.getType() == 'B') {
			if (ctrl.isRtEvtNull()) {

				RunTimeEvent btnEvt = new RunTimeEvent(task);
				btnEvt.setCtrl(ctrl);

				Property triggerProp = ctrl.getProp(PROP_TYPE_TRIGGER);

				if (triggerProp != null) {

					// The client's parser is loaded with the trigger XML around fillData and
					// emptied afterwards.
					XMLparser parser = clientManager.getXMLParser();
					parser.setXMLdata(triggerProp.getValue());
					parser.setCurrIndex(0);
					btnEvt.fillData(task);

					parser.setXMLdata(null);
					parser.setCurrIndex(0);

				} else {
					btnEvt.setType('N');
				}

				ctrl.setRtEvt(btnEvt);

			}

			RunTimeEvent btnEvt = ctrl.getRtEvt();

			if ('N' != btnEvt.getType()) {
				btnEvt.setArgList(null);
				btnEvt.setPublicName();
				addToTail(btnEvt);
			}
		}
		return true;
	}

	/**
	 * Default action for an event. Does nothing when stop is set. A 'U' event is replaced by a
	 * runtime event built from its user event. For a non-internal or immediate event, only
	 * keyboard 'S' events act: their key and modifier map to an internal code, which is handled
	 * through handleEvent. Internal codes carry out the task, record and cursor actions below.
	 */
	private void commonHandler(RunTimeEvent evt) {
		Task task = evt.getTask();
		Form form = task.getForm();
		Control ctrl = evt.getCtrl();
		boolean addRecFlag = true;

		if (stopExecution) {
			return;
		}
		if (evt.getType() == 'U') {
			evt = new RunTimeEvent(evt.getUserEvent(), evt);
		}

		try {
			pushRtEvent(evt);

			if (evt.getType() != 'I' || evt.isImmediate()) {

				if (evt.getType() == 'S') {

					ctrl.isRepeatable();

					boolean multiPage = ctrl.checkProp(PROP_TYPE_MULTILINE, false);

					// A value of true here means the form is not in screen mode. For example, Down
					// with no modifier on a non-multiline, non-text-area control maps to 65 in
					// that case and to 63 otherwise.
					boolean inScreen = !form.isScreenMode();

					KeyboardItem kbdItm = evt.getKbdItm();
					int keyCode = kbdItm.getKeyCode();
					char modifier = kbdItm.getModifier();

					RunTimeEvent sysEvt = new RunTimeEvent(evt, evt);

					switch (keyCode) {
					case KEY_TAB:
						if (modifier == 'S')
							sysEvt.setInternal(62);
						else
							sysEvt.setInternal(63);
						break;
					case KEY_RETURN:
						// Enter becomes 42 only when selection is set. Otherwise it does
						// nothing here.
						if (task.checkProp(PROP_TYPE_SELECTION, false))
							sysEvt.setInternal(42);
						else
							sysEvt = null;
						break;
					case KEY_PG_UP:
						if (modifier == ' ' && !ctrl.isTextArea()) {
							if (inScreen)
								sysEvt.setInternal(66);
							else
								sysEvt.setInternal(64);
						} else {
							sysEvt = null;
						}
						break;
					case KEY_PG_DOWN:
						if (modifier == ' ' && !ctrl.isTextArea()) {
							if (inScreen)
								sysEvt.setInternal(67);
							else
								sysEvt.setInternal(65);
						} else {
							sysEvt = null;
						}
						break;
					case KEY_END:
						if (modifier == 'C' && !ctrl.isTextArea())
							sysEvt.setInternal(73);
						else
							sysEvt = null;
						break;
					case KEY_HOME:
						if (modifier == 'C' && !ctrl.isTextArea())
							sysEvt.setInternal(72);
						else
							sysEvt = null;
						break;
					case KEY_LEFT:
						if (modifier == 'A')
							sysEvt.setInternal(68);
						else
							sysEvt = null;
						break;
					case KEY_UP:
						if (modifier == ' ' && !multiPage && !ctrl.isTextArea()) {
							if (inScreen)
								sysEvt.setInternal(64);
							else
								sysEvt.setInternal(62);
						} else {
							sysEvt = null;
						}
						break;
					case KEY_RIGHT:
						if (modifier == 'A')
							sysEvt.setInternal(69);
						else
							sysEvt = null;
						break;
					case KEY_DOWN:
						if (modifier == ' ' && !multiPage && !ctrl.isTextArea()) {
							if (inScreen)
								sysEvt.setInternal(65);
							else
								sysEvt.setInternal(63);
						} else {
							sysEvt = null;
						}
						break;
					default:
						// function keys, Delete, Insert, Backspace, Escape and Caps Lock are no keystrokes
						if ((keyCode < KEY_F1 || keyCode > KEY_F12)
								&& keyCode != KEY_DELETE && keyCode != KEY_INSERT
								&& keyCode != KEY_BACKSPACE && keyCode != KEY_ESC
								&& keyCode != KEY_CAPS_LOCK && modifier == ' ') {
							// Only printable, unmodified keys set the keystroke flag. Every key in
							// this branch marks the control as modified by the user.
							ctrl.setKeyStrokeOn(true);
						}
						ctrl.setModifiedByUser(true);
						sysEvt = null;
						break;
					}

					if (sysEvt != null) {
						guiManager.setMagicEvent(null);
						sysEvt.setArgList(null);
						handleEvent(sysEvt);
					}
				}
				return;
			}

			CommandsTable serverCmds = task.getMGData().getServerCmdsTab();
			DataView dataView = task.getDataView();
			Record currRec = dataView.getCurrRec();

			int actionCode = evt.getInternalCode();

			switch (actionCode) {
			case 9:
				if (form != null) {
					form.moveInField('B');
				}
				break;

			case 10:
				if (form != null) {
					form.moveInField('E');
				}
				break;

			case 13:
			case 14:
				task.endTask(evt.reversibleExit(), false);
				break;

			// Sends event 340 to the first task of MGData 0 and calls the server right away.
			case 24:
				serverCmds.addCmd(Command.createEventCommand(clientManager.getMgDataTab().getMGData(0)
						.getFirstTask().getTaskId(), 340, clientManager));
				server.callAppServer(false);
				break;

			// Switching to 'M' mode runs the record suffix first, and a failure cancels the
			// switch. When the original mode was not create, the record is recomputed, entered
			// again and the control invoked again. Otherwise a 295 refresh runs, and the task ends
			// up in 'M' unless the view is empty or the current record is still inserted.
			case 30:
				if (task.checkProp(PROP_TYPE_ALLOW_MODIFY, true)) {
					char oldTaskMode = task.getOriginalTaskMode();
					handleInternalEvent(task, 1004);
					if (stopExecution()) break;

					task.setProp(PROP_TYPE_TASK_MODE, 'M');

					if (oldTaskMode != 'C') {
						dataView.currRecCompute(true);
						handleInternalEvent(task, 1003);

						ctrl.invoke();

					} else {
						handleInternalEvent(task, 295);

						if (!dataView.isEmpty() && dataView.getCurrRec().getMode() != 'i') {
							task.setProp(PROP_TYPE_TASK_MODE, 'M');
						} else {
							task.setProp(PROP_TYPE_TASK_MODE, 'C');
						}
						form.refreshDisplay('C');
					}

					task.setOriginalTaskMode('M');
				}
				break;

			// Asks the server to create, with event 31, only after a successful suffix, and then
			// moves to the first control.
			case 31:
				if (task.checkProp(PROP_TYPE_ALLOW_CREATE, true)) {
					handleInternalEvent(task, 1004);
					if (!stopExecution()) {
						serverCmds.addCmd(Command.createEventCommand(task
								.getTaskId(), 31, clientManager));
						server.callAppServer(false);
						task.moveToFirstCtrl();
					}
				}
				break;

			// Same flow as the 30 case above, but the target mode is 'E'.
			case 32: {

				char originalTaskMode = task.getOriginalTaskMode();

				handleInternalEvent(task, 1004);
				if (!stopExecution()) {
					task.setProp(PROP_TYPE_TASK_MODE, 'E');
					if (originalTaskMode != 'C') {
						dataView.currRecCompute(true);
						handleInternalEvent(task, 1003);
						ctrl.invoke();
						form.refreshDisplay('C');
					} else {

						handleInternalEvent(task, 295);
						if (!dataView.isEmpty() && dataView.getCurrRec().getMode() != 'i') {
							task.setProp(PROP_TYPE_TASK_MODE, 'E');
						} else {
							task.setProp(PROP_TYPE_TASK_MODE, 'C');
						}
						form.refreshDisplay('C');
					}

					task.setOriginalTaskMode('E');
				}
				break;
			}

			// Cancel acts only outside 'E' mode on a record not yet updated. A declined
			// confirmation ends it. In create mode the previous record becomes current again;
			// otherwise a copy of the current record is kept as the previous one. A quit cancel,
			// from 393, does not enter the record again, so the 14 that follows can end the task.
			case 33: {

				char mode = task.getMode();

				if (mode != 'E' && !currRec.updated()) {
					if (task.checkProp(PROP_TYPE_CONFIRM_CANCEL, false)) {

						if (guiManager.confirm(CONFIRM_STR_CANCEL)) {
							guiManager.setMagicEvent(null);
						} else {
							guiManager.setMagicEvent(null);
							break;
						}
					}

					if (task.transactionFailed('P')) {
						handleInternalEvent(ctrl, 387);
					}

					ctrl.setStyle(true, false);

					if (form != null) {
						if (mode == 'C') {
							dataView.setPrevCurrRec();
						} else {
							dataView.setPrevCurrRec(dataView.getCurrRec().replicate());
						}

						task.getLastParkedCtrl().resetPrevVal();

						form.cancelEdit();
						task.setLevel('T');
					}

					if (!evt.isQuit()) {
						handleInternalEvent(task, 1003);
						task.setCurrVerifyCtrl(null);

						task.moveToFirstCtrl();
					}
				}
				break;
			}

			case 34:
				selectProg(ctrl, false);
				break;

			// Delete acts only in 'M' mode with a main table. It leaves the control first, then
			// asks for confirmation unless forced. A modified record is first written by a suffix
			// in 'M' mode, and then a suffix in 'D' mode performs the delete. If either suffix
			// fails, the record gets its old mode back, goes back into the modified set and is
			// entered again with stop cleared, after which stop is set again.
			case 36:
				if ((task.getMode() == 'M') && dataView.hasMainTable()) {
					boolean forceDel = evt.inForceDel();
					if (task.checkProp(PROP_TYPE_ALLOW_DELETE, true) || forceDel) {
						Control lastCtrl = task.getLastParkedCtrl();
						handleInternalEvent(lastCtrl, 1006);
						if (!stopExecution()) {
							boolean useConfirmation = true;
							if (!forceDel && (task.mustConfirmInDeleteMode() || task.checkProp(PROP_TYPE_CONFIRM_UPDATE, false))) {
								useConfirmation = guiManager.confirm(CONFIRM_STR_DELETE);
								guiManager.setMagicEvent(null);
							}
							if (!useConfirmation) {
								handleInternalEvent(lastCtrl, 1005);
								break;
							}
							char oldMode = currRec.getMode();
							currRec.clearMode();
							currRec.setMode('d');

							// A record that was only inserted is not sent to the server for
							// deletion.
							if (oldMode == 'i') {
								currRec.setSendToServer(false);
							}

							if (currRec.modified()) {
								task.setProp(PROP_TYPE_TASK_MODE, 'M');
								handleInternalEvent(task, 1004);
								if (stopExecution) {
									if (!currRec.sendToServer()) {
										dataView.addCurrToModified();
										currRec.setSendToServer(true);
									}
									currRec.clearMode();
									currRec.setMode(oldMode);
									setStopExecution(false);
									handleInternalEvent(task, 1003);
									setStopExecution(true);
									break;
								}
							}
							task.setProp(PROP_TYPE_TASK_MODE, 'D');
							handleInternalEvent(task, 1004);

							if (stopExecution) {
								if (!currRec.sendToServer()) {
									dataView.addCurrToModified();
									currRec.setSendToServer(true);
								}
								currRec.clearMode();
								currRec.setMode(oldMode);
								setStopExecution(false);
								task.setProp(PROP_TYPE_TASK_MODE, 'M');
								handleInternalEvent(task, 1003);
								setStopExecution(true);
								break;
							} else {
								if (oldMode == 'i') {
									currRec.clearMode();
									currRec.setMode(oldMode);
								}
							}

							// The suffix may have changed the current record. The deleted record
							// is made current just for delCurrRec, and finally restores the other
							// one. If only one record remains, the task switches to create mode.
							Record oldCurrRec = dataView.getCurrRec();
							try {
								if (currRec != oldCurrRec) {
									dataView.setCurrRec(currRec.getId(), false);
								}
								delCurrRec(task, forceDel);
							} finally {
								if (currRec != oldCurrRec) {
									dataView.setCurrRec(oldCurrRec.getId(), false);
									if (dataView.getSize() == 1)
										task.setProp(PROP_TYPE_TASK_MODE, 'C');
								}
							}
							if (form != null) {
								form.moveInField('B');
							}
						}
					}
				}
				break;

			// inCreateLine blocks re-entry and is reset in finally, even on the break paths.
			// Creation needs a mode other than 'E', the allow create property, and either an
			// original mode other than 'M' or the environment's permission.
			case 37:
				if (!task.isAborting() && dataView.hasMainTable() && !task.getInCreateLine()) {
					task.setInCreateLine(true);
					try {
						if (task.getMode() != 'E'
								&& task.checkProp(PROP_TYPE_ALLOW_CREATE, true)
								&& (task.getOriginalTaskMode() != 'M' || clientManager
										.getEnvironment()
										.allowCreateInModifyMode(task.getCompIdx()))) {
							if (task.getLevel() == 'C') {
								handleInternalEvent(task.getLastParkedCtrl(), 1006);
								if (stopExecution())
									break;
							}
							// In create mode with an untouched record, no new line is added unless
							// a forced suffix is set. Without it, the control is re-parked at
							// level 'R'. With it, the suffix runs and addRec gets false.
							if (task.getMode() == 'C'
									&& currRec != null
									&& !currRec.modified()) {
								if (!task.checkProp(PROP_TYPE_FORCE_SUFFIX, false)) {
									if (task.getLevel() == 'R') {
										handleInternalEvent(task.getLastParkedCtrl(), 1005);
									}
									break;
								}

								addRecFlag = false;

								handleInternalEvent(task, 1004);
								if (stopExecution())
									break;
							}
							if (task.getLevel() == 'R') {
								addRecFlag = false;
								handleInternalEvent(task, 1004);
								if (stopExecution())
									break;
							}
							if (form != null) {
								form.addRec(addRecFlag);
							}

							if (!stopExecution()) {
								handleInternalEvent(task, 1003);
								if (!stopExecution() && form != null) {
									form.moveInRow('B');
								}
							}
						}
					} finally {
						task.setInCreateLine(false);
					}
				}
				break;

			// inSelect is set only while the suffix runs, so the selection branch of the suffix's
			// doSelect can apply. A successful suffix ends the task with 14.
			case 42: {
				if (!task.checkProp(PROP_TYPE_SELECTION, false))
					break;
				try {
					task.setInSelect(true);
					handleInternalEvent(task, 1004);
				} finally {
					task.setInSelect(false);
				}
				if (!stopExecution) {
					handleInternalEvent(task, 14);
				}
				break;
			}

			// Flow mode and direction are set only around the row move and reset afterwards.
			case 62:
				if (form != null) {
					task.setFlowMode(Task.FLOW_STEP);
					task.setDirection(Task.FLOW_BACK);
					form.moveInRow('P');
					task.setFlowMode(Task.FLOW_NONE);
					task.setDirection(Task.FLOW_NONE);
				}
				break;

			case 63:
				if (form != null) {
					task.setFlowMode(Task.FLOW_STEP);
					task.setDirection(Task.FLOW_FORE);
					form.moveInRow('N');
					task.setFlowMode(Task.FLOW_NONE);
					task.setDirection(Task.FLOW_NONE);
				}
				break;

			case 64:
				if (form != null) {
					form.moveInView('R', 'P');
				}
				break;

			case 65:
				if (form != null) {
					form.moveInView('R', 'N');
				}
				break;

			case 66:
				if (form != null) {
					form.moveInView('P', 'P');
				}
				break;

			case 67:
				if (form != null) {
					form.moveInView('P', 'N');
				}
				break;

			case 68:
				if (form != null) {
					form.moveInRow('B');
				}
				break;

			case 69:
				if (form != null) {
					form.moveInRow('E');
				}
				break;

			case 70:
				if (form != null) {
					form.moveInView('P', 'B');
				}
				break;

			case 71:
				if (form != null) {
					form.moveInView('P', 'E');
				}
				break;

			case 72:
				if (form != null) {
					form.moveInView('T', 'B');
				}
				break;

			case 73:
				if (form != null) {
					form.moveInView('T', 'E');
				}
				break;

			// Only in create mode: the form's ditto, then a move to the next control.
			case 77:
				if (task.getMode() == 'C') {
					if (form != null) {
						form.ditto();
					}
					handleInternalEvent(task, 63);
				}
				break;

			// The help URL comes from the control, or else from its form, and it is parsed as an
			// integer index into the task's help items. A non-numeric value throws
			// NumberFormatException.
			case 156: {
				String helpURL = getHelpUrl(ctrl);
				if (helpURL != null) {
					int hi = Integer.parseInt(helpURL);
					String helpString = task.getHelpItem(hi);
					guiManager.showHelp(helpString);
				}
				break;
			}

			case 180:
				if (ctrl != null) {
					Field field = ctrl.getField();
					if (field != null) {
						field.updateDisplay();
					}
				}
				break;

			// Uses the field captured at handleEvent entry, not the event's control. A field that
			// allows null is reset to its default value, and the cursor then moves on.
			case 209:
				if (currField != null && currField.nullAllowed()) {
					currField.setValueAndStartRcmp(
							currField.getMagicDefaultValue(), true, true, true);
					handleInternalEvent(task, 63);
				}
				break;

			case 293:
			case 294:
			case 295: {

				// A 295 in create mode without allow modify ends the task instead of refreshing.
				if (actionCode == 295
						&& task.getMode() == 'C'
						&& !task.checkProp(PROP_TYPE_ALLOW_MODIFY, true)) {
					handleInternalEvent(task, 14);
					break;
				}

				// All three refresh codes write the current record through a suffix first, and a
				// failure stops the refresh.
				handleInternalEvent(task, 1004);
				if (stopExecution())
					break;

				Command cmd;
				if (actionCode != 294) {
					if (evt.getRefreshType() == false) {
						cmd = Command.createEventCommand(task.getTaskId(),
								actionCode, clientManager);
					} else {
						cmd = Command.createRealRefreshCommand(task
								.getTaskId(), actionCode, clientManager);
					}
				} else {
					// A 294 screen refresh starts from the current record id in screen mode, or
					// from the top record's id otherwise. Without a form it starts from 0.
					int fromRecId = 0;
					if (task.getForm() == null) {
						fromRecId = 0;
					} else {
						if (task.getForm().isScreenMode()) {
							fromRecId = task.getDataView().getCurrRec()
									.getId();
						} else {
							fromRecId = task.getDataView().getRecByIdx(
									task.getDataView().getTopRecIdx())
									.getId();
						}
					}
					cmd = Command.createScreenRefreshCommand(
							task.getTaskId(), actionCode, fromRecId,
							clientManager);
				}
				serverCmds.addCmd(cmd);
				if (actionCode != 294) {
					task.getTaskCache().clearCache();
				}
				server.callAppServer(false);
				// After the server answers, a 295 outside screen mode scrolls back to the first
				// row. A 293 outside 'E' mode, except after a retry, turns create mode into 'M'
				// and recomputes the record.
				if (actionCode == 295
						&& !form.isScreenMode()) {
					dataView.setTopRecIdx(0);
					form.restoreOldCurrRow(0);
				}
				if (actionCode == 293
						&& task.getMode() != 'E'
						&& !task.getAfterRetry()) {
					if (task.getMode() == 'C') {
						task.setProp(PROP_TYPE_TASK_MODE, 'M');
						task.getDataView().getCurrRec().setOldRec();
					}
					dataView.currRecCompute(true);
				}

				// Every refresh ends by entering the record again and, if that succeeds, moving to
				// the beginning of the row with 68.
				handleInternalEvent(task, 1003);
				if (!stopExecution())
					handleInternalEvent(task, 68);
				break;
			}

			case 387:
				serverCmds.addCmd(Command.createEventCommand(task.getTaskId(),
						387, clientManager));
				server.callAppServer(false);
				break;

			// Goes back through handleInternalEvent, which turns 393 into a quit cancel followed
			// by 14.
			case 393:
				handleInternalEvent(task, 393);
				break;

			case 420:
				serverCmds.addCmd(Command.createEventCommand(task.getTaskId(),
						actionCode, clientManager));
				server.callAppServer(false);
				break;

			default:
				break;
			}

		} finally {
			popRtEvent();
		}
	}

	protected void setContextId(String str) {
		contextId = str;
	}

	protected String getContextId() {
		return contextId;
	}

	protected void pushRtEvent(RunTimeEvent evt) {
		rtEvents.push(evt);
	}

	/**
	 * Returns null on an empty stack, so an extra pop is tolerated.
	 */
	protected RunTimeEvent popRtEvent() {
		if (rtEvents.empty())
			return null;
		return (RunTimeEvent) rtEvents.pop();
	}

	protected RunTimeEvent getLastRtEvent() {
		if (rtEvents.empty())
			return null;
		return (RunTimeEvent) rtEvents.peek();
	}

	/**
	 * Ends mgd's first task with stop cleared. If that sets stop, the server is told about the
	 * failure with failureMsg, stop stays set and false is returned. Otherwise the caller's stop
	 * value is restored.
	 */
	protected boolean abortMgd(MGData mgd, String failureMsg) {
		boolean isExecuting;
		isExecuting = stopExecution();

		setStopExecution(false);

		mgd.getFirstTask().endTask(true, false);

		if (stopExecution()) {
			failTaskOverlay(failureMsg, mgd);
			return false;
		}

		setStopExecution(isExecuting);
		return true;
	}

	protected void setEventScopeTrans() {
		eventScope = EVENT_SCOPE_TRANS;
	}

	protected Queue getJSEventsQueue() { return jsEventsQueue; }

	/**
	 * After a forced exit, the record is entered again if the level fell to 'T', and the event's
	 * control is parked on again.
	 */
	private void handleForceExitAfter(RunTimeEvent evt) {
		Task t = evt.getTask();
		if (t.getLevel() == 'T') {
			handleInternalEvent(t, 1003);
		}
		Control ctrl = evt.getCtrl();
		if (ctrl != null) {
			handleInternalEvent(ctrl, 1005);
		}
	}

	/**
	 * Cleanup after the handlers. handlersFound receives commonHandlerBefore's result, not whether
	 * any handlers ran. When stop is set, cleanup is skipped except for 1004 and 1006, which must
	 * undo state.
	 */
	private void commonHandlerAfter(RunTimeEvent evt, boolean handlersFound) {
		Task task = evt.getTask();
		boolean restorePrevCurrRec = true;

		if (stopExecution
				&& evt.getInternalCode() != 1004 && evt.getInternalCode() != 1006)
			return;

		if (evt.getType() == 'I') {
			DataView dataView = task.getDataView();
			Record currRec = dataView.getCurrRec();
			Control ctrl = evt.getCtrl();

			switch (evt.getInternalCode()) {

			case 1002:
				task.setLevel(' ');
				return;

			case 1003:
				if (handlersFound) {
					flowMonitor.addTaskFlowRec(1003, 1);
					task.handleEventOnSlaveTasks(1003);
					return;
				}
				break;

			case 1004:
				// The prevent flag suppresses exactly one suffix and clears itself.
				if (task.getPreventRecordSuffix()) {
					task.setPreventRecordSuffix(false);
					return;
				}

				if (!handlersFound && evt.inForceDel()) {
					break;
				}

				// A failed record suffix removes the delete mark. The last parked control, if any, is
				// re-parked with the stop flag cleared, and then the stop is restored.
				if (stopExecution) {
					if (currRec.getMode() == 'd') {
						currRec.clearMode();
					}
					setStopExecution(false);
					Control lastParkedCtrl = task.getLastParkedCtrl();
					if (lastParkedCtrl != null) {
						handleInternalEvent(lastParkedCtrl, 1005);
					}
					setStopExecution(true);
					return;
				}

				if (currRec != null) {
					boolean modified = currRec.modified();
					boolean deleted = currRec.getMode() == 'd';
					boolean newRec = currRec.isNewRec();
					boolean isForcedWrite = task.checkProp(PROP_TYPE_FORCE_SUFFIX, false);
					task.checkProp(PROP_TYPE_FORCE_DELETE, false);
					boolean magicSubmit = task.checkProp(PROP_TYPE_SELECTION, false);

					// A deleted record in 'D' mode, or a live record that is modified or has a
					// forced suffix, is marked 'u' and queued as modified. In 'E' mode, a real
					// change is then cancelled unless the environment allows updates in query
					// mode.
					if (deleted && task.getMode() == 'D'
							|| !deleted && (modified || isForcedWrite)) {
						currRec.setMode('u');
						dataView.addCurrToModified();
						if (modified && task.getMode() == 'E' && currRec.realModified()
								&& !clientManager.getEnvironment().allowUpdateInQueryMode(task.getCompIdx())) {
							dataView.cancelEdit(true, false);
							guiManager.writeToStatus(clientManager.getMessageString(RT_STR_UPDATE_IN_QUERY));
							guiManager.beep();
							ctrl.getForm().refreshDisplay('C');
						}
					}

					if (!deleted || task.getMode() == 'D') {
						if (!dataView.recInModifiedTab(currRec.getId())) {
							currRec.clearFlagsHistory();
						}
						task.checkAndCommit(evt.reversibleExit(), 'P');
						// A failed transaction enters the slave tasks' records again with stop
						// cleared, and finally leaves stop set.
						if (task.transactionFailed('P')) {
							try {
								setStopExecution(false);
								task.handleEventOnSlaveTasks(1003);
							} finally {
								setStopExecution(true);
							}
						} else if (task.isAborting()) {
							setStopExecution(true);
						} else {
							if (modified) {
								currRec.setLateCompute(true);
							}
							if (!stopExecution) {
								task.setLevel('T');
							}
							currRec.resetUpdated();
							currRec.resetModified();
							// When nothing was written, a new record becomes the previous current
							// record again but stays new, and the shared restore at the end is
							// skipped. Any other record has its edit cancelled. A written record
							// saves its values as the new original.
							if (!modified && !isForcedWrite && (!magicSubmit || !task.inSelect())) {
								if (newRec) {
									dataView.setPrevCurrRec();
									restorePrevCurrRec = false;
									currRec.setNewRec();
									task.getForm().cancelEdit();
								} else {
									dataView.cancelEdit(true, true);
								}
							} else {
								dataView.saveOriginal();
							}
						}
					}

					if (!task.transactionFailed('P') && !task.isAborting() && task.evalEndCond("A")) {
						task.endTask(true, false);
					}

					if (restorePrevCurrRec) {
						dataView.setPrevCurrRec();
						return;
					}
				}
				break;

			// After a successful park: the prompt is refreshed, the cursor goes to the end of the
			// field, the text is selected, and the select program's prompt phase runs.
			case 1005:
				if (handlersFound) {
					ctrl.refreshPrompt();
					ctrl.getForm().moveInField('E');
					guiManager.setSelect(ctrl);

					clientManager.setReturnToCtrl(ctrl);

					task.setFlowMode(Task.FLOW_NONE);
					selectProg(ctrl, true);
					return;
				}
				break;

			// After a successful leave: the next parked control is cleared, the field display and
			// selection are updated, the level becomes 'R', and the "I" end condition can end the
			// task.
			case 1006:
				if (handlersFound) {
					if (stopExecution()) {
						return;
					}

					clientManager.setNextParkedCtrl(null);
					Field field = ctrl.getField();
					if (field != null) {
						field.updateDisplay();
					}
					guiManager.setUnselect(ctrl);

					task.setLevel('R');

					if (task.evalEndCond("I")) {
						task.endTask(true, false);
						return;
					}
				}
				break;

			default:
				break;
			}
		}
	}

	protected Control getCurrCtrl() { return currCtrl; }

	protected void setVer(int ver) { this.ver = ver; }

	protected int getVer() { return ver; }

	/**
	 * False when no event is in progress or when the innermost one is an internal event from 1002
	 * to 1006. True otherwise.
	 */
	private boolean currHandlerHasTrigger() {
		Event evt = getLastRtEvent();
		if (evt == null)
			return false;

		if (evt.getType() == 'I') {
			switch (evt.getInternalCode()) {
			case 1002:
			case 1003:
			case 1004:
			case 1005:
			case 1006:
				return false;
			}
		}

		return true;
	}

	protected String getHelpUrl(Control ctrl) {
		String hURL = null;

		if (ctrl != null)
			hURL = ctrl.getHelpUrl();

		if (hURL == null && ctrl != null) {
			Form form = ctrl.getForm();

			if (form != null)
				hURL = form.getHelpUrl();
		}

		return hURL;

	}

	protected boolean isEventScopeTrans() {
		if (eventScope != EVENT_SCOPE_TRANS)
			return false;
		return true;
	}

	/**
	 * Aborts nothing for mgd id 0. Otherwise, each descendant that is not already aborting, and
	 * whose first task does not descend from mgd's first task, is aborted in order. The first
	 * failure stops the loop and returns false.
	 */
	protected boolean abortDescendentMgds(MGData mgd, String failureMsg) {
		int prgIdx = mgd.getId();
		MGData[] descMgds = clientManager.getMgDataTab().getDescendentMgds(
				prgIdx);

		if (prgIdx > 0) {
			for (int m = 0; m < descMgds.length; m++) {
				if (!descMgds[m].isAborting()) {
					if (!descMgds[m].getFirstTask().isDescendentOf(
							mgd.getFirstTask())) {
						if (!abortMgd(descMgds[m], failureMsg)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * The first call only marks the manager initialized. Later calls reset the force-exit state
	 * and the current field, and set endOfWork.
	 */
	protected void init() {

		if (initialized) {
			bHandlingForceExit = false;

			currField = null;

			setEndOfWork(true);
		}
		initialized = true;
	}

	private RunTimeEvent getEvent() {
		return (RunTimeEvent) eventsQueue.get(true);
	}

	protected void handleEvent(RunTimeEvent evt) {

		// The position object walks the user handlers that match evt, from init onward.
		EventHandlerPosition position = new EventHandlerPosition(clientManager);
		Task task = evt.getTask();
		Task contextTask = null;

		boolean isForceExit = false;
		boolean taskEnded = false;
		Control ctrl = task.getLastParkedCtrl();

		boolean hasMore;

		EventHandler eh = null;

		RunTimeEvent saveEvt = null;

		// currField and currCtrl always come from the task's last parked control, not from the
		// event's control.
		if (ctrl != null) {
			currField = (ctrl.getField());
		} else {
			currField = null;
		}

		currCtrl = ctrl;

		// internal events of 1000 and above do not propagate to the common handler by default
		if (evt.getType() == 'I' && evt.getInternalCode() >= 1000) {
			hasMore = false;
		} else {
			hasMore = true;
		}

		try {
			pushRtEvent(evt);

			boolean before = commonHandlerBefore(evt);

			if (before) {

				EventHandler.RetVals retVals = null;

				position.init(evt);

				eh = position.getNext();
				while (eh != null) {
					boolean pushed;
					try {

						// Internal codes of 1000 and above run each handler in its own task's
						// context, and other events run in the event's task. finally restores the
						// previous context even if the handler throws.
						contextTask = eh.getTask().getContextTask();
						if (evt.getType() == 'I' && evt.getInternalCode() >= 1000) {
							eh.getTask().setContextTask(eh.getTask());
						} else {
							eh.getTask().setContextTask(evt.getTask());
						}

						if (!bHandlingForceExit
								&& 'U' == eh.getEvent().getType()
								&& handleForceExitBefore(eh.getEvent(), evt)) {
							isForceExit = true;
						}

						// When the handler's event differs from evt, evt is replaced by a runtime
						// event built from the handler's event and put in place of the old one on
						// the stack. The original is saved so a disabled handler can undo the
						// swap.
						if (evt.equals(eh.getEvent())) {
							pushed = false;
						} else {
							if (evt.getType() == 'S') {

								KeyboardItem kbdItm = clientManager
										.getCurrKbdItm();
								if (kbdItm != null && kbdItm.equals(evt.getKbdItm())) {

									guiManager.setMagicEvent(null);
								}
							}
							saveEvt = evt;
							evt = new RunTimeEvent(eh.getEvent(), evt);
							pushed = true;
							popRtEvent();
							pushRtEvent(evt);
						}

						if (evt.getType() == 'I'
								&& evt.getInternalCode() == 1004) {
							evt.getTask().setInRecordSuffix(true);
						}

						retVals = eh.execute(evt);

						if (evt.getType() == 'I'
								&& evt.getInternalCode() == 1004) {
							evt.getTask().setInRecordSuffix(false);
						}

						hasMore = retVals.propagate;

						if (retVals.enabled == false && pushed == true) {
							evt = saveEvt;
							saveEvt = null;
							pushed = false;
							popRtEvent();
							pushRtEvent(evt);
						}
						// A task flagged to end is ended here. If it really ended, no more
						// handlers run, and neither does commonHandler or commonHandlerAfter.
						if (task.getExecEndTask()) {
							taskEnded = task.endTask(true, false);
							if (taskEnded) {
								break;
							}
						}

						// A failed record prefix clears the stop flag and ends the handler search,
						// skipping both the propagate check and the fetch of the next handler.
						if (evt.getType() == 'I'
								&& evt.getInternalCode() == 1003
								&& stopExecution()) {

							setStopExecution(false);
							break;
						}

					} finally {
						eh.getTask().setContextTask(contextTask);
					}

					if (!hasMore) {
						break;
					}

					// After a swap, the search for the next handler uses the substituted event.
					if (pushed) {
						eh = position.getNext(evt);
					} else {
						eh = position.getNext();
					}

					if (eh != null) {
						flowMonitor.addTaskEvent(evt.getBrkLevel(true), 2);
					}
				}

				// When no handler ran, hasMore keeps its initial value. Internal codes of 1000 and
				// above therefore never reach commonHandler unless a handler propagated.
				if (hasMore && !taskEnded) {
					commonHandler(evt);
				}
			}

			// Runs even when commonHandlerBefore returned false, so prefix and suffix cleanup
			// happens either way.
			if (!taskEnded)
				commonHandlerAfter(evt, before);

			if (isForceExit == true && bHandlingForceExit == true) {
				handleForceExitAfter(evt);
				bHandlingForceExit = false;
			}
		} finally {
			popRtEvent();
		}
		// The JS queue is flushed after every event, including nested ones.
		guiManager.execJSqueue();
	}

	protected void setSessionCount(long count) {
		sessionCount = count;
	}

	protected long getSessionCount() { return sessionCount; }

	/**
	 * Does nothing without a message. ignoreUnknownAbort is set only for this server call, and
	 * finally resets it.
	 */
	protected void failTaskOverlay(String failureMsg, MGData currMGD) {
		if (failureMsg == null) {
			return;
		}
		setIgnoreUnknownAbort(true);
		Command cmd = null;
		try {
			cmd = Command.createNonReversibleExitCommand(failureMsg,
					clientManager);
			currMGD.getServerCmdsTab().addCmd(cmd);
			clientManager.getServer().callAppServer(false);
		} finally {
			setIgnoreUnknownAbort(false);
		}
	}

	protected void setEndOfWork(boolean value) { endOfWork = value; }

	/**
	 * Setting false never touches the queue. Stopping with clearTail false keeps only server
	 * events, in order, and clears their server mark, so the next stop drops them. For example, a
	 * queue of user A, server B and user C becomes just B. With clearTail true, the whole queue is
	 * emptied.
	 */
	protected void setStopExecution(boolean b, boolean clearTail) {
		if (b == true) {
			if (clearTail == false) {
				// keep only the events that came from the server
				RunTimeEvent rtEvt;
				Vector<RunTimeEvent> evtVector = new Vector<RunTimeEvent>();
				while (!eventsQueue.isEmpty()) {
					rtEvt = (RunTimeEvent) eventsQueue.get(true);
					if (rtEvt.isFromServer() == true) {
						rtEvt.resetFromServer();
						evtVector.addElement(rtEvt);
					}
				}

				for (int i = 0; i < evtVector.size(); i++) {
					eventsQueue.put(evtVector.elementAt(i));
				}
			} else {
				eventsQueue.clear();
			}
		}
		stopExecution = b;
	}

}
