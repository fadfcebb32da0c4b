/*
 * An applet that takes browser events from JavaScript through the public processEvent method,
 * checks them against the window's MGData and either queues them or answers with a busy, retry or
 * exit code. Threads named "MG_THREAD_<window>" run run(), which takes the queued events and sends
 * them through the private processEvent to the process* handlers. Those handlers build
 * RunTimeEvent objects, add them to the EventsManager queue and then call handleEvents. State
 * shared across calls includes the last focused control per window, the mouse-over and mouse-out
 * controls, and the mousedown/mouseup/click state. It also includes the modal window stack and the
 * inJsLoop and endOfWork flags that mark the client as busy. init must run before initData,
 * because initData hands the applet reference set by init to each new MGData as its Runnable.
 */
package browserClient;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 *
 * Clients Manager.
 *
 * Data members:
 * utilStrByteMode -	Handle byte mode functions for strings (e.g., substr in B mode)
 * lastOverCtrl	-	Holds reference to the last control we mouse-over-ed
 * lastOverCtrlName -	The name of the control : for a repeatable control
 * 			we need the name and index to know which repeatable (field in row)
 * 			was mouse-over-ed
 * lastOutCtrl - Holds reference to the last control we mouse-out-ed
 * lastOutCtrlName - The name of the control that was mouse-out-ed : can be name and
 * 			index to the same control if the cursor was moved in one repeatable row
 * currCtrl  - The last control for which event handling was called.
 *
 * Event handling is as follows:
 * a) Get parameter values passed by event handler.
 * b) Create "runTime" event.
 * c) Add created event to events queue.
 * d) handle events.
 */

public class ClientManager extends Applet 
		implements InternalInterface, PropInterface, ConstInterface, 
		Runnable, MsgInterface, PICInterface 
{
	public static boolean useCOM = true;

	/**
	 * Log levels are cumulative: each write*ToLog method checks logLevel with >=, so a higher
	 * level also prints every lower category. Errors and QC messages share LL_QC.
	 */
	private static final int LL_NONE = 0; // no logging
	private static final int LL_PM = 1;   // + program flows
	private static final int LL_QC = 2;   // + errors
	private static final int LL_PERF = 3; // + performance
	private static final int LL_GUI = 4;  // + gui events
	private static final int LL_DEV = 5;  // + internal info
	private static final int LL_FULL = 9; // reserved

	/**
	 * writeToLog prefixes this to the elapsed milliseconds and keeps the last seven characters, so
	 * 42 ms prints as "0000042".
	 */
	private static final String LOG_TIME_LEADING_ZEROS = "0000000";

	/**
	 * Action selectors for processCancelExit, chosen by clicks on MG_CANCEL, MG_EXIT and MG_QUIT.
	 */
	private static final int FF_CANCEL = 3;
	private static final int FF_EXIT = 4;
	private static final int FF_QUIT = 5;

	/**
	 * Templates that processKeyDown compares against the pressed key, so that up and down arrows
	 * on 'S' and 'R' controls are dropped before any runtime event is built.
	 */
	private final KeyboardItem KBI_DOWN = new KeyboardItem(KEY_DOWN, ' ', this);
	private final KeyboardItem KBI_UP = new KeyboardItem(KEY_UP, ' ', this);

	/**
	 * These are compared with the type string passed to the public processEvent, so they must
	 * match exactly what the page sends.
	 */
	private static final String MOUSEMOVE = "mousemove";
	private static final String MOUSEOVER = "mouseover";
	private static final String MOUSEOUT = "mouseout";
	private static final String MOUSEDOWN = "mousedown";
	private static final String MOUSEUP = "mouseup";
	private static final String BLUR = "blur";
	private static final String KEYDOWN = "keydown";
	private static final String FOCUS = "focus";
	private static final String LOAD = "load";
	private static final String UNLOAD = "unload";
	private static final String CLICK = "click";
	private static final String DBLCLICK = "dblclick";
	private static final String CHANGE = "change";
	private static final String HELP = "help";
	private static final String MOUSEWHEEL = "mousewheel";
	private static final String TIMER = "timer";
	private static final String RESIZE = "resize";
	private static final String MOVE = "move";

	/**
	 * Reserved control ids. A CLICK with one of the first five ids passes the control check in
	 * processEvent with no form control and is routed to navigation, edit, cancel, exit or quit.
	 * MG_BROWSER_WINDOW marks an event on the window itself, so the source or active control stays
	 * null.
	 */
	private static final String MG_VCR = "MG_VCR";
	private static final String MG_EDIT = "MG_EDIT";
	private static final String MG_CANCEL = "MG_CANCEL";
	private static final String MG_EXIT = "MG_EXIT";
	private static final String MG_QUIT = "MG_QUIT";
	private static final String MG_BROWSER_WINDOW = "MG_BROWSER_WINDOW";

	/**
	 * Codes returned by the public processEvent. "R" is returned only for an unload that arrives
	 * while the client is busy. "B" is returned only for a standalone event while busy.
	 */
	private static final String PROCESS_EVENT_OK = "K";
	private static final String PROCESS_EVENT_EXIT = "E";
	private static final String PROCESS_EVENT_RETRY = "R";
	private static final String PROCESS_EVENT_BUSY_EXIT = "B";

	/**
	 * Event types with no control passed in; processEvent takes the last focused control of the
	 * current window as their source.
	 */
	protected static final String EXTERNAL = "external";
	protected static final String STANDALONE = "standalone";

	/**
	 * Width of each name slot in the concatenated month and day message strings that
	 * getLocalMonths and getLocalDays split.
	 */
	protected static final int DATE_MONTH_LEN = 10;
	protected static final int DATE_DOW_LEN = 10;

	protected static final int DATE_MONTH_HEB_LEN = 5;
	protected static final int DATE_DOW_HEB_LEN = 5;
	
	/**
	 * Static, so it is shared by every instance in the JVM and keyed by context id. It is set
	 * after the first window 0 start, so a later run of window 0 in the same context counts as a
	 * reopening and sets mainWinRefreshed.
	 */
	private static Hashtable inited = new Hashtable();

	// ** DEFINE PRIMARY COMPONENTS OF THE CLIENT

	private XMLparser xmlParser = new XMLparser(this);
	/**
	 * The main parts are built with this reference at construction time, before init has run.
	 */
	private GUIManager guiManager = new GUIManager(this);
	private Environment environment = new Environment(this);

	private UtilStrByteMode utilStrByteMode = new UtilStrByteMode();
	private UtilDateJpn utilDateJpn = new UtilDateJpn(this); // for date fixes in Japanese version

	/**
	 * Filled lazily. Index 0 comes from the built-in name arrays, and indexes 1..12 (months) and
	 * 1..7 (days) come from the message strings.
	 */
	private String localMonths[] = new String[13];
	private String localDays[] = new String[8];

	// reference to the displayConvertor object
	private DisplayConvertor displayConvertor = new DisplayConvertor(this);

	// server related
	private Server server = new Server(this);

	// events related
	private EventsManager eventsManager = new EventsManager(this);

	// color related
	private ColorTable colorTable = new ColorTable(this);

	// holds commands that are not framed
	private Vector unframedCmds = new Vector();

	/**
	 * Only ever incremented, through add1toCmdFrame, and read through getCmdFrame.
	 */
	private int cmdFrame = 0; // command frame counter

	/**
	 * Random generator state kept for other classes through the accessors below; the initialized
	 * flag only goes from false to true.
	 */
	private boolean rand_initialized = false;

	private NUM_TYPE rand_mod = null;
	private NUM_TYPE rand_mul = null;
	private NUM_TYPE rand_seed = null;

	/**
	 * Stays LL_FULL until init reads MG_LOG_LEVEL, so anything logged before or during a failed
	 * init prints at full level.
	 */
	private int logLevel = LL_FULL;

	private boolean serverAccessFlag;
	/**
	 * Set in init; writeToLog prints the time elapsed since this moment.
	 */
	private long startTime;

	private MGDataTable mgDataTab = new MGDataTable(this);
	
	/**
	 * Set to this only at the end of init. initData casts it to Runnable for each new MGData, and
	 * startServer passes it to the server.
	 */
	private Applet mApplet = null;

	/**
	 * Never changed here; startServer passes it to server.init.
	 */
	private boolean isIE = true;

	/**
	 * Holds one last focused control per window number; clean deletes the entry at a given MGData
	 * id.
	 */
	private ControlTable lastFocusedControls = new ControlTable(this);
	private String ctrlOldValue = null; // old value of the control
	/**
	 * Set by the public processEvent when it resolves the source control, and cleared at the end
	 * of every processEvent(jsed).
	 */
	private Control currCtrl = null; 
	/**
	 * Holds x-min, x-max, y-min and y-max of the last click, read through getClickProp indexes
	 * 0..3. CtrlHitId is index 4 and CtrlHitIdWnd is index 5.
	 */
	private int[] LastCoord = new int[4]; // Click coordinates properties
	private int CtrlHitId = 0; // Click hit properties
	private int CtrlHitIdWnd = 0; // Click hit properties

	/**
	 * Updated only by processKeyDown.
	 */
	private long lastActionTime = System.currentTimeMillis();

	/**
	 * Reused by every buildXML call. Both buffers are emptied first, so each returned String holds
	 * only the current request.
	 */
	private StringBuffer xmlBuf = new StringBuffer();
	private StringBuffer xmlBufTmp = new StringBuffer();

	private boolean serverStarted = false;

	private boolean logwrite = true;

	/**
	 * Set from outside through setReturnToCtrl. processFocus records a control as focused only
	 * when this still points to it, and processKeyDown and processClick re-park it after handling
	 * stops.
	 */
	private Control returnToCtrl = null;

	/**
	 * Set when a mouseup has already run the click logic, so the following CLICK event does not
	 * run processClick a second time.
	 */
	private boolean clickProcessed = false;

	/**
	 * Read from the GUI manager in init. When true, mouseup never runs the click logic.
	 */
	private boolean astraRecord = false;

	/**
	 * True only while processKeyDown runs handleEvents; the flag is reset in a finally block.
	 */
	private boolean isSystemEvent = false;

	private boolean idleTimerStarted = false;

	private Vector threadNames = new Vector();

	/**
	 * Stack of Integer window numbers. Window 0 is pushed when its thread starts, and each modal
	 * thread pops once its loop ends.
	 */
	private Stack modalWinsStack = new Stack();

	/**
	 * Once set it is never cleared, and every later buildXML scrambles the request body.
	 */
	private boolean scrambled = false;

	/**
	 * Set when the focus step of a CHANGE event stops execution, so the CLICK that follows is not
	 * processed. Any event other than CLICK clears it, and so does the click itself.
	 */
	private boolean changeEventFailed = false;

	/**
	 * processFocus stores its target here before any check, so it holds the control even when
	 * focusing fails.
	 */
	private Control nextParkedCtrl = null;

	/**
	 * A new String object used only as the monitor for the public processEvent; because it is
	 * built with new, it is never the interned "" literal.
	 */
	private String processEventLock = new String("");

	/**
	 * Set when the public processEvent accepts an event. While it is true, further calls get busy
	 * answers, until resetInJsLoop clears it.
	 */
	private boolean inJsLoop = false;

	/**
	 * True while window 0's thread runs startup again for a context already in inited. It is
	 * cleared after startProg or by resetInited.
	 */
	private boolean mainWinRefreshed = false;

	// process entry on MOUSEDOWN
	private JSeventDetails mouseDownJsed = null;

	// lastCtrl that was MOUSED-OVER
	private Control lastOverCtrl;
	/**
	 * lastOverCtrl and lastOverCtrlName together identify one row instance of a repeatable
	 * control; processMouseMove compares both to detect a move to another control.
	 */
	private String lastOverCtrlName;
	private Control lastOutCtrl;
	private String lastOutCtrlName;
	
	/**
	 * Cleared at the start of every processEvent(jsed) and set only by processKeyDown, so it is
	 * non-null only from a keydown until the next event.
	 */
	private KeyboardItem currKbdItem = null;
	
	/**
	 * Loaded once from the parameter info of the "MsgText" applet on the first successful
	 * getMessageString call.
	 */
	private String tableString[][] = null;

	// JS commands to be executed when returning to the JS loop
	private StringBuffer lateJsCmd = new StringBuffer();

	// hold the number of tasks that were not yet started
	private int taskNotStartCount = 0;
	
	/**
	 * A single shared instance, returned as is by getEmptyChoice.
	 */
	private DcValues emptyChoice = new DcValues(this, true); 
	
	
	// End member definition ***************************************************************

	/**
	 * used to process CSS properties
	 */

	private void processCssStyle(Control ctrl, String ctrlName, char state) {
		// Stays 0 for a non-repeatable control; a repeatable one takes its row from the name
		// suffix.
		int ctrlLine = 0; //0 for non repeatable control
		boolean isRepeatable = false;

		if (ctrl == null || ctrlName == null || ctrlName.length() == 0) { //sanity check
			return;
		}

		isRepeatable = ctrl.isRepeatable(); //check if ctrl is repeatable
		if (isRepeatable) {
			// For example, "amount_3" gives row 3.
			ctrlLine = getCtrlLine(ctrlName.toString()); //get row num
		}

		
		boolean hasClass = ctrl.hasCSSPropClass();
		boolean hasStyle = ctrl.hasCSSPropStyle();
		
		//there is neither style nor ClassName property
		if (!hasClass && !hasStyle)
			return;

		// The class property is applied before the style property; when both exist, both are
		// refreshed on the same row.
		if (hasClass)
			ctrl.refreshPropCSS(getCSSProp(ctrl, state, true), ctrlLine);

		if (hasStyle) {
			ctrl.refreshPropCSS(getCSSProp(ctrl, state, false), ctrlLine);
		}
			
		// For a repeatable control the row is selected again after the CSS refresh.
		if ((hasClass || hasStyle) && isRepeatable)		
			guiManager.selectRow(ctrl);

	} //processCssStyle

	/**
	 * State STYLE_CSS_MOUSE_OVER selects the hover property and STYLE_CSS_MOUSE_DOWN the
	 * active-control property; any other state selects the normal one. A missing state property
	 * falls back to the normal property.
	 */
	private Property getCSSProp(Control ctrl, char state, boolean isClass) {
		Property retProp = null;
		int retPropNum = 0;
		
		switch (state) {
			case STYLE_CSS_MOUSE_OVER: // hover
				retPropNum = isClass? PROP_TYPE_MOUSEOVER_CLASS : PROP_TYPE_MOUSEOVER_STYLE;
				break;

			case STYLE_CSS_MOUSE_DOWN: // activeCtrl
				retPropNum = isClass? PROP_TYPE_MOUSEDOWN_CLASS : PROP_TYPE_MOUSEDOWN_STYLE;
				break;

			default: // none
				retPropNum = isClass? PROP_TYPE_DEFAULT_CLASS : PROP_TYPE_DEFAULT_STYLE; 
				break;
		}
		
		retProp = ctrl.getProp(retPropNum); 
		if (retProp == null) { // this property might be null: return normal (none)
			retProp = ctrl.getProp(isClass? PROP_TYPE_DEFAULT_CLASS : PROP_TYPE_DEFAULT_STYLE); 
		}
		
		return retProp;
	} // getCSSProp


	
	/**
	 * The caller must pass complete script statements, since nothing is inserted between appended
	 * commands.
	 */
	protected void addLateJsCmd(String cmd) {
		lateJsCmd.append(cmd);
	}

	/**
	 * Used after navigation. If the current window has no focused control, focus is left as it is.
	 */
	private void returnFocus() {
		Control lastCtrl = getLastFocusedControl();
		if (lastCtrl != null) {
			guiManager.setFocus(lastCtrl);
		}
	} // returnFocus

	public DcValues getEmptyChoice() {
		return emptyChoice;
	}

	/**
	 * Parses the text after the last underscore as the row number. "fld_12" gives 12. With no
	 * underscore, lastIndexOf gives -1, the +1 makes it 0, and the whole name is parsed: "fld"
	 * fails and gives 0. A suffix that is not a number also gives 0.
	 */
	private int getCtrlLine(String ctrlName) {
		int ctrlLine = 0;
		int nctrlLine = ctrlName.lastIndexOf("_");// get row num

		nctrlLine++; //start at first digit in ctrl name
		String ctrlExt = ctrlName.substring(nctrlLine);

		try {
			ctrlLine = Integer.parseInt(ctrlExt);
		}
		catch (NumberFormatException nfe) {
			ctrlLine = 0;
		}

		return ctrlLine;
	}

	protected boolean getRand_initialized() {
		return this.rand_initialized;
	}

	protected void setRand_initialized() {
		this.rand_initialized = true;
	}

	protected NUM_TYPE getRand_mul() {
		return this.rand_mul;
	}

	protected NUM_TYPE setRand_mul(NUM_TYPE rand_mul) {
		this.rand_mul = rand_mul;
		return this.rand_mul;
	}

	/**
	 * Gated only by logwrite, which starts true, and not by logLevel. It prints with the events
	 * manager's context id.
	 */
	public void logit(String text) {
		if (this.logwrite) {
			System.out.println(this.eventsManager.getContextId() + ": " + text);
		}
	}

	/*
	 * All interface and b/g classes should delegate assert function to this (for client side
	 * assert).
	 */
	protected static void MGassert(boolean condition, String errorMessage) {
		// Throws Error rather than Exception, so run() and the public processEvent route it to
		// processAbortError. The catch (Exception) in processEvent(jsed) does not stop it.
		if (!condition) {
			throw new Error(errorMessage);
		}
	}


	/**
	 * Drops the per-window focus entry at mgDataId. It also forgets the mouse-over and mouse-out
	 * controls whose task belongs to that MGData, so later mouse events do not refer to its
	 * controls.
	 */
	protected void clean(int mgDataId) {

		if (this.lastFocusedControls != null) {
			this.lastFocusedControls.deleteControlAt(mgDataId);
		}

		if ((this.lastOutCtrl != null) && 
				(this.lastOutCtrl.getTask().getMGData().getId() == mgDataId))
			this.lastOutCtrl = null;
		
		if ((this.lastOverCtrl != null) && 
				(this.lastOverCtrl.getTask().getMGData().getId() == mgDataId))
			this.lastOverCtrl = null;
	}

	protected void appendHeaderXML(StringBuffer buf) {
		mgDataTab.appendHeaderXML(buf);
	}

	/**
	 * Moves focus to the typed-in control if needed, queues the key as a system event and handles
	 * it. After that it runs the expression handlers of every window unless the current MGData is
	 * aborting.
	 */
	private void processKeyDown(Control ctrl, String ctrlName, String value,
			char modifierKey, int keyCode) {

		// The only place the last action time is refreshed.
		this.lastActionTime = System.currentTimeMillis();
		
		// Focus moves first, so the key is handled on the control the user typed in.
		if (ctrl != getLastFocusedControl()) {
			processFocus(value, ctrl, ctrlName);
		}

		ctrl.refreshPrompt();

		this.currKbdItem = new KeyboardItem(keyCode, modifierKey, this);
		
		//ignore up/down arrow keys on 'S' and 'R' controls
		if ((this.currKbdItem.equals(this.KBI_DOWN) ||
				this.currKbdItem.equals(this.KBI_UP)) &&
				(ctrl.getType() == 'S' || ctrl.getType() == 'R'))
			return;
		
		// Built only after the arrow-key filter, so ignored keys leave the event queue untouched.
		RunTimeEvent rtEvent = new RunTimeEvent(ctrl, this);		
					
		rtEvent.setSystem(this.currKbdItem);
		this.eventsManager.addToTail(rtEvent);

		try {
			// Raised only around this handleEvents call; the finally block lowers it even when an
			// Error escapes.
			this.isSystemEvent = true;
			this.eventsManager.handleEvents();
		}
		finally {
			this.isSystemEvent = false;
			// When handling stopped, the control in returnToCtrl becomes its task's last parked
			// control.
			if (this.eventsManager.stopExecution()) {
				this.returnToCtrl.getTask().setLastParkedCtrl(this.returnToCtrl); 
			}
		}

		MGData currMGData = getCurrMGData(); 
		// Expression handlers run after every key that reaches this point, and across all windows,
		// as long as the current MGData is not aborting.
		if ((currMGData != null) && (currMGData.isAborting() == false))	{		
			processExpressionHandlers();
		}
			
		writePmToLog("End handling KEYDOWN event. Key code: " + keyCode);		

	} // processKeyDown

	/**
	 * Maps goTo values 1..6 to fixed internal event codes, built on the last focused control. Any
	 * other value is logged and ignored. After handling, focus is set back to the last focused
	 * control.
	 */
	private void processNavigation(int goTo) {
		Control ctrl = getLastFocusedControl();
		RunTimeEvent rtEvent = new RunTimeEvent(ctrl, this);

		switch (goTo) {
			case 1: {
				rtEvent.setInternal(72);
				break;
			}
			case 2: {
				rtEvent.setInternal(66);
				break;
			}
			case 3: {
				rtEvent.setInternal(64);
				break;
			}
			case 4: {
				rtEvent.setInternal(65);
				break;
			}
			case 5: {
				rtEvent.setInternal(67);
				break;
			}
			case 6: {
				rtEvent.setInternal(73);
				break;
			}
			default: {
				writeErrorToLog("in ClientManager.processNavigation()" +
						" undefined action: " + goTo);
				return;
			}
		}
		this.eventsManager.addToTail(rtEvent);
		this.eventsManager.handleEvents();
		returnFocus();
	}

	protected void setCurrWindow(int winNum) {
		guiManager.setCurrWnd(winNum);
	}

	/**
	 * The other write*ToLog methods follow the same pattern, each with its own level threshold and
	 * prefix.
	 */
	protected void writeDevToLog(String text) {
		if (this.logLevel >= LL_DEV) {
			writeToLog("DEV: " + text);
		}
	}

	protected void writePerfToLog(String text) {
		if (this.logLevel >= LL_PERF) {
			writeToLog("Performance: " + text);
		}
	}

	protected boolean serverStarted() {
		return this.serverStarted;
	}

	/**
	 * Builds the abort page from the Error. A null message becomes the class name. A message
	 * starting with "<HTML" in any case is used as the page as it is. Any other message is wrapped
	 * in a heading and a paragraph and also shown in the message box. Then it beeps and aborts.
	 */
	private void processAbortError(Error e) {

		String errMsg = e.getMessage();
		String abortHtml = null;

		// Switches to window 0 before the abort page is shown.
		this.setCurrWindow(0);

		try {
			e.printStackTrace();

		}
		catch (Exception ex) {}

		if (errMsg == null) {
			errMsg = e.getClass().getName();
		}

		// The length check avoids a substring exception on messages shorter than five characters;
		// for example, "<html><body>x</body></html>" is used unchanged.
		if ((errMsg.length() >= 5) && 
				errMsg.substring(0, 5).equalsIgnoreCase("<HTML")) {
			abortHtml = errMsg;

		}
		else {
			String htmlMsg = "<HTML>" + "<H1>Acme's Browser Client Internal Error:</H1>";
			
			htmlMsg = htmlMsg + "<P>" + errMsg + "</P>";

			abortHtml = htmlMsg + "</HTML>";

			this.guiManager.writeToMessageBox(errMsg);
		}
		
		this.guiManager.beep();
		this.guiManager.abort(abortHtml, false, false, null);
	}

	/**
	 * Marks this context as started once; the static table lets a later run of window 0 detect a
	 * reopening.
	 */
	private void setInited() {
		String cntxtId = this.eventsManager.getContextId();
		inited.put(cntxtId, cntxtId);
	}

	/**
	 * Also clears mainWinRefreshed, so the next window 0 start is treated as a first start.
	 */
	protected void resetInited() {
		String cntxtId = this.eventsManager.getContextId();
		inited.remove(cntxtId);
		this.mainWinRefreshed = false;
	}

	// return the number of tasks that were not yet started
	protected int tasksNotStarted() {
		return this.taskNotStartCount;
	}

	/**
	 * Only queues the internal event; the handleEvents call at the end of processEvent(jsed) runs
	 * it.
	 */
	private void processMouseOver(Control ctrl) {
		RunTimeEvent rtEvent = new RunTimeEvent(ctrl, this);
		rtEvent.setInternal(304);
		this.eventsManager.addToTail(rtEvent);
	}

	protected Vector getUnframedCmds() {
		return this.unframedCmds;
	}

	protected void resetClick() {
		this.mouseDownJsed = null;
	}

	protected UtilStrByteMode getUtilStrByteMode() {
		return this.utilStrByteMode;
	}

	/**
	 * Returns -1 when the stack is empty.
	 */
	protected int modalWinsStackPeek() {
		Object obj = null;
		int winNum = -1;
		if (!modalWinsStack.empty()) {
			obj = modalWinsStack.peek();
		}
		if (obj != null) {
			winNum = ((Integer) obj).intValue();
		}
		return winNum;
	}

	protected GUIManager getGUIManager() {
		return this.guiManager;
	}

	protected EventsManager getEventsManager() {
		return this.eventsManager;
	}

	protected XMLparser getXMLParser() {
		return this.xmlParser;
	}

	public boolean peekEndOfWork() {
		return eventsManager.getEndOfWork(); 
	}

	protected NUM_TYPE getRand_mod() {
		return this.rand_mod;
	}

	protected NUM_TYPE setRand_mod(NUM_TYPE rand_mod) {
		this.rand_mod = rand_mod;
		return this.rand_mod;
	}

	/**
	 * Both values are stored together so that a later comparison checks the same control and the
	 * same row name.
	 */
	private void setLastOverCtrl(Control ctrl, String name) {
		this.lastOverCtrl = ctrl;
		this.lastOverCtrlName = name;
	}

	private void setLastMouseOutCtrl(Control ctrl, String name) {
		this.lastOutCtrl = ctrl;
		this.lastOutCtrlName = name;
	}

	protected void setNextParkedCtrl(Control ctrl) {
		this.nextParkedCtrl = ctrl;
	}

	protected Control getNextParkedCtrl() {
		return this.nextParkedCtrl;
	}

	// Drops the uncommitted changes of the current record of the first task:
	// if the transaction failed at the 'O' stage, a modified new record is set to
	// delete mode and an updated record is restored (keeping its cursor data);
	// otherwise a new record is cancelled.
	private void deleteUncommitedChanges(MGData mgData) { 

		Task firstTask = mgData.getFirstTask();		
		DataView dataView = firstTask.getDataView();
		Record currRec = dataView.getCurrRec(); 
		
		// Both failed-transaction branches need a current record. Without an 'O' failure, only the
		// cancel of a new record can apply.
		if ((currRec != null) && firstTask.transactionFailed('O')) {
			if ((currRec.getMode() == 'i') && currRec.isNewRec() && 
					firstTask.transactionFailed('P') &&
					currRec.modified()) {
				// the erroneous record is new: set mode = delete
				currRec.clearMode();
				currRec.setMode('d');
				dataView.addCurrToModified();
			} else if ((currRec.getMode() == 'u') && !currRec.isNewRec()){
				
				//make a copy of the record save cursor data
				Record tmp = currRec.replicate();

				//restore the record
				dataView.cancelEdit();

				//restore cursor data
				currRec.copyCrsrModifiedFlags(tmp);
				
				// Each changed record in the failed-transaction branches is added to the data
				// view's modified records. The flags are copied back into the same currRec object
				// after cancelEdit, from the replica taken before it.
				dataView.addCurrToModified();
			}
			
		} else {
			// Here a new inserted record is simply cancelled, whether it was changed or not.
			if ((currRec != null) && (currRec.getMode() == 'i') && currRec.isNewRec()) {
				dataView.cancelEdit();
			}
		}
	}

	// splits the concatenated week days message into fixed length names
	protected String[] getLocalDays() {
		// A non-null slot 0 marks the array as already built, so the split is done once per
		// instance.
		if (this.localDays[0] == null) {
			getMessageString(DATEHEB_DOW_STR);
			String concatDays = getMessageString(DAYS_PTR);

			int dayLen = DATE_DOW_LEN; // length of each day name

			if (concatDays != null) {
				this.localDays[0] = date_dow_str[0];
				for (int i = 1; i < this.localDays.length; i++) {

					// With DATE_DOW_LEN 10 and a 65-character message, days 1..6 take [0,10)
					// through [50,60). Day 7 has 70 >= 65, so it takes substring(60), which is 5
					// characters, padded with spaces to 10.
					if (i * dayLen >= concatDays.length()) {
						this.localDays[i] = 
							concatDays.substring((i - 1) * dayLen);
						while (dayLen - this.localDays[i].length() > 0) {
							this.localDays[i] = 
								this.localDays[i].concat(" "); // always have 10 chars 
						}
					}
					else {
						this.localDays[i] = 
							concatDays.substring(
									(i - 1) * dayLen, i * dayLen);
					}
				}
			}
			else
				for (int i = 0; i < this.localMonths.length; i++) {
					this.localMonths[i] = date_dow_str[i];
				}

		}
		return this.localDays;
	}

	/**
	 * Without a pending F1 and with a source control, this queues the internal help event. With F1
	 * pressed, it only marks the help as served.
	 */
	private void processHelp(Control ctrl, MGData mgData) {
		if (ctrl != null && !mgData.F1pressed()) {
			eventsManager.handleInternalEvent(ctrl, 156);
		}
		if (mgData.F1pressed()) {
			guiManager.setHelpServed();
		}
	}

	protected boolean logGuiMsgs() {
		if (this.logLevel < LL_GUI) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Any coordinate that fails to parse zeroes all four, including ones already parsed; for
	 * example, "10","x" leaves LastCoord[0] at 0. With no propName, both hit ids become 0. A null
	 * activePropName makes parseInt throw NumberFormatException, which zeroes both ids.
	 */
	public void saveClickCoordinates(String ctrlName, String propName,
			String activeCtrlName, String activePropName, String ctrlXMinS,
			String ctrlXMaxS, String ctrlYMinS, String ctrlYMaxS) {
		try {
			LastCoord[0] = Integer.parseInt(ctrlXMinS);
			LastCoord[1] = Integer.parseInt(ctrlXMaxS);
			LastCoord[2] = Integer.parseInt(ctrlYMinS);
			LastCoord[3] = Integer.parseInt(ctrlYMaxS);
		}
		catch (NumberFormatException ne) {
			LastCoord[3] = LastCoord[2] = LastCoord[1] = LastCoord[0] = 0;
		}

		if (propName != null && propName.length() > 0) {
			try {
				CtrlHitId = Integer.parseInt(propName);
				CtrlHitIdWnd = Integer.parseInt(activePropName);
			}
			catch (NumberFormatException ne) {
				writeErrorToLog("in ClientManager.saveClickCoordinates()" +
						" bad coordinates");
				CtrlHitIdWnd = CtrlHitId = 0;
			}
			return;
		}

		CtrlHitIdWnd = CtrlHitId = 0;
	}

	protected void add1toCmdFrame() {
		this.cmdFrame++;
	}

	protected void addUnframedCmd(Command cmd) {
		this.unframedCmds.addElement(cmd);
	}

	/**
	 * Loads server XML into an MGData. For a top-level window it creates and registers a new
	 * MGData and GUI window and later starts its thread. For a child it fills the current MGData.
	 * The parser state is saved with push and restored with pop, so a nested call does not disturb
	 * an outer parse. Pending recovery is processed at the end.
	 */
	protected void initData(String xml, int winNum, boolean child,
			boolean refresh, Task modalTask, 
			Expression sleepTimeExp) 
	{
		// Captured first because the command execution decision depends on whether the caller is
		// itself an MG thread.
		String threadName = Thread.currentThread().getName();
		boolean success = false;
		writeDevToLog("<-- Init data started -->");
		writePerfToLog("<-- Init data started -->");
		long beginTime = System.currentTimeMillis();
		// An empty or blank XML returns here, after the start messages but before any window state
		// changes.
		if (xml == null || xml.trim().length() == 0) {
			return;
		}

		this.setCurrWindow(winNum);
		if (!child) {
			MGData mgData = new MGData((Runnable) this.mApplet, winNum, modalTask, refresh);
			mgData.copyUnframedCmds();
			mgDataTab.addMGData(mgData, winNum);
			guiManager.addWnd(winNum);
		}
		
		xmlParser.push();
		xmlParser.setXMLdata(xml);
		xmlParser.setCurrIndex(0);
		// For a top-level call this is whatever the table now reports as current; for a child it
		// is the already current MGData.
		MGData currMGData = this.mgDataTab.getCurrMGData(); 
		currMGData.fillData(child, modalTask);
		writeDevToLog("<-- Init data finished -->");
		writePerfToLog("<-- Init data finished --> (" + 
				(System.currentTimeMillis() - beginTime) + ")");

		// The XML is dropped and the index reset before pop, so the restored parser state does not
		// point into this XML.
		xmlParser.setXMLdata(null);
		xmlParser.setCurrIndex(0);
		xmlParser.pop();

		if (!child) {
			success = currMGData.startThread();
		}

		// success is set only for top-level calls, so for a child this test is always true and
		// client commands run on the calling thread. For a top-level call they run here only when
		// startThread returned false.
		if ( (child && (threadName.startsWith("MG_THREAD_") || 
						(! this.mgDataTab.getMGData(0).isAlive()))
						)
						|| (success == false)
						) {
			currMGData.getClientCmdsTab().executeCommands(sleepTimeExp);
		}

		this.mgDataTab.processRecovery(); 
		
	} // initData


	public boolean get_isMS_JVM() { // for MS JVMs
		return this.server.get_isMS_JVM();
	}

	/**
	 * While validation runs, the change event is pushed as the current runtime event and popped in
	 * finally. A non-modifiable control validates its own current value and redraws its field,
	 * which drops the browser edit. A modifiable control validates the new value.
	 */
	private void processChange(String value, Control ctrl) {
		RunTimeEvent rtEvent = new RunTimeEvent(ctrl, this);
		rtEvent.setInternal(1111);
		try {
			this.eventsManager.pushRtEvent(rtEvent);
			if (!ctrl.isModifiable()) {
				this.eventsManager.validCtrlValue(ctrl.getValue(), ctrl, true);
				ctrl.getField().updateDisplay();
			}
			else {
				this.eventsManager.validCtrlValue(value, ctrl, true);
			}
		}
		finally {
			this.eventsManager.popRtEvent();
		}
	} //processChange

	protected KeyboardItem getCurrKbdItm() {
		return this.currKbdItem;
	}
	
	protected int modalWinsStackPop() {
		Object obj = null;
		int winNum = -1;
		if (!modalWinsStack.empty()) {
			obj = modalWinsStack.pop();
		}
		if (obj != null) {
			winNum = ((Integer) obj).intValue();
		}
		return winNum;
	}

	/**
	 * Uses the GUI manager's current window, so the answer changes whenever setCurrWindow is
	 * called.
	 */
	protected Control getLastFocusedControl() {
		int winNum = this.guiManager.getCurrWnd();
		return getLastFocusedControl(winNum);
	}

	/**
	 * For example, 1234 ms becomes "00000001234", and its last seven characters give "0001234".
	 * Values over seven digits lose their leading digits: 12345678 prints as "2345678".
	 */
	private void writeToLog(String text) {
		if (this.logLevel != LL_NONE) {
			long l = System.currentTimeMillis() - this.startTime;
			String l_text = LOG_TIME_LEADING_ZEROS + l;
			l_text = l_text.substring(l_text.length() -
				LOG_TIME_LEADING_ZEROS.length());
			System.out.println(l_text + ": " + text);
		}
	}

	protected void writeGuiToLog(String text) {
		if (this.logLevel >= LL_GUI) {
			writeToLog("GUI: " + text);
		}
	}


	/**
	 * The thread name must have the form "MG_THREAD_<window>". The thread starts its window's
	 * programs and then loops over events queued by the public processEvent until the MGData
	 * unloads or aborts. A modal window then pops the modal stack, notifies its parent and deletes
	 * its MGData tree.
	 */
	public void run() {

		int winNum = 0;
		MGData mgd;

		boolean modal = false;
		boolean abortFlag;
		String threadName = "";
		
		try {
			threadName = Thread.currentThread().getName();
			// A duplicate name is only logged and is still added; removeElement in finally removes
			// one occurrence.
			for (int i=0;  i < this.threadNames.size(); i++) { //sanity check
				if (threadName.equals((String)this.threadNames.elementAt(i))) {
					writeErrorToLog("in ClientManager.run()" +
							" duplicate thread: " + threadName);
				}
			}
			this.threadNames.addElement(threadName);
			// "MG_THREAD_3" gives window 3. A name without a numeric suffix throws
			// NumberFormatException, which is not caught by catch (Error).
			winNum = Integer.parseInt(
					threadName.substring("MG_THREAD_".length()));
			
			mgd = this.mgDataTab.getMGData(winNum);

			MGData parent = mgd.getParentMGData();
			modal = mgd.isModal(); //check if modal

			// Window 0 always goes at the bottom of the modal stack.
			if (winNum == 0) {
				 this.modalWinsStackPush(0);
				 if (this.inited()) { // reopening main window
					this.mainWinRefreshed = true;
				 }					 
			}

			// A modal window waits for its parent's start signal before running any command.
			if (modal) {
				parent.waitForStart();
			}

			// Pending client commands run before the programs start; if they abort the MGData,
			// startProg and the event loop are skipped.
			mgd.getClientCmdsTab().executeCommands(null);

			abortFlag = mgd.isAborting();

			if (!abortFlag) {
				startProg();
			}
			
			if (winNum == 0) {
				if (this.inited()) { // reopening main windows
					this.mainWinRefreshed = false;
				}	
				else {	
					this.setInited();
				}					
			}
			
			// Setting endOfWork marks the client idle, so the public processEvent stops answering
			// with busy codes.
			this.guiManager.setCloseOption(true, winNum, false);
			this.eventsManager.setEndOfWork(true);

			// main loop - waiting for events
			
			while (abortFlag == false) {

				// These are the events that the public processEvent stored with putJsEvent.
				JSeventDetails jsed = mgd.getJsEvent(); // Ask for an event
				
				int saveWinNum = this.guiManager.getCurrWnd();
				if (!jsed.mgd.isAborting()) {
					// An event from an aborting MGData is processed without changing the current
					// window.
					this.setCurrWindow(jsed.winNum);
				}
				processEvent(jsed); 

				// after a timer event, if the window was changed and the previous window
				// is modal - sync the windows again
				if (jsed.type != null && jsed.type.equals(TIMER)) { 
					int newWinNum = this.guiManager.getCurrWnd();
					MGData currMgd = this.getMgDataTab().getMGData(saveWinNum);
					if (newWinNum != saveWinNum && 
							currMgd != null && currMgd.isModal())	{
						this.setCurrWindow(saveWinNum); 
						guiManager.obtainFocus(newWinNum);
					}
				}

				// stop when the MGData was unloaded, or when its own event aborted it
				// or unloaded it
				if (mgd.unloadState() == UNLOAD_STATE_INPROCESS || 
						(mgd == jsed.mgd && 
								(mgd.isAborting() || 
										jsed.type.equals(UNLOAD)))
							) { 
					abortFlag = true;
				}
				else {
					// After each event the client is marked idle again, so the browser can deliver
					// the next one.
					this.eventsManager.setEndOfWork(true); 
				}
			}

			if (parent != null && modal) { 
				this.modalWinsStackPop();
				parent.sonFinished(); 
				this.mgDataTab.deleteMGDataTree(winNum, true);
			}

			if (winNum == 0) { 
				this.eventsManager.setEndOfWork(true);
			}
		}
		catch (Error e) { 
			processAbortError(e);
			this.eventsManager.setEndOfWork(true);
		}
		finally {
			this.threadNames.removeElement(threadName);
		}
	}

	/**
	 * Reads the page variables MG_LOG_LEVEL and MG_SERVER_ACCESS through JavaScript. A JSException
	 * is logged at the level set so far, and init still finishes by storing the applet reference.
	 */
	public void init() { //overrides the method in class Applet
		String logLevelStr; // log levels
		String serverAccessStr;
		this.startTime = System.currentTimeMillis(); 
		this.eventsManager.init();
		try {
			JSObject jsobj = JSObject.getWindow(this);
			this.guiManager.init(this, jsobj);
			this.astraRecord = this.guiManager.getAstraRecord();
			String configLogLevel = "MG_LOG_LEVEL";

			logLevelStr = (String) this.guiManager.getVarValue(configLogLevel);
			if (logLevelStr == null || logLevelStr.length() == 0 || 
					logLevelStr.equalsIgnoreCase("undefined")) {
				this.logLevel = LL_NONE;
			}
			else { // Show log messages according to the user
				// Unrecognized names, "FULL" among them, select LL_NONE, so LL_FULL is in effect
				// only before init.
				if (logLevelStr.equalsIgnoreCase("QC")) 
					this.logLevel = LL_QC;
				else if (logLevelStr.equalsIgnoreCase("PM"))
					this.logLevel = LL_PM;
				else if (logLevelStr.equalsIgnoreCase("DEV"))
					this.logLevel = LL_DEV;
				else if (logLevelStr.equalsIgnoreCase("PERF"))
					this.logLevel = LL_PERF;
				else if (logLevelStr.equalsIgnoreCase("GUI"))
					this.logLevel = LL_GUI;
				else
					this.logLevel = LL_NONE;
			}

			String monParam = "MG_SERVER_ACCESS";
			serverAccessStr = (String) this.guiManager.getVarValue(monParam);
			if (serverAccessStr == null || 
					serverAccessStr.length() == 0 || 
					serverAccessStr.equalsIgnoreCase("undefined")
					) 
			{
				this.serverAccessFlag = false;
			}
			else { 
				// Any defined value turns server access on and writes the session count to the
				// page.
				this.serverAccessFlag = true;				
				this.guiManager.writeServerAccess(
						this.eventsManager.getSessionCount());
			}

		}
		catch (JSException je) {
			writeDevToLog("ClientManager.init(): " + je.getMessage());
		}
		this.mApplet = this;
	} // init

	/**
	 * keyCode holds the wheel delta; each step of 120 queues one internal event, 64 for positive
	 * and 65 for negative. A delta of 240 gives two events. A delta of 60 gives one, since 60 > 0
	 * and then -60 stops the loop. A delta of 0 gives none. The delta is parsed before the control
	 * check.
	 */
	private void processMouseWheel(Control ctrl, String keyCode) {
		int scrls;
		int direction;
		scrls = Integer.parseInt(keyCode);

		if (scrls > 0) {
			direction = 1;
		}
		else {
			direction = -1;
		}

		// Only repeatable controls or 'A' controls scroll, and 'S' controls never do.
		if (ctrl == null
				|| (!ctrl.isRepeatable() && ctrl.getType() != 'A')
				|| ctrl.getType() == 'S') {
			return;
		}

		while (scrls * direction > 0) {
			if (direction > 0) {
				this.eventsManager.handleInternalEvent(ctrl, 64);
			}
			else {
				this.eventsManager.handleInternalEvent(ctrl, 65);
			}
			scrls -= direction * 120; // wheel delta of one step
		}
		this.guiManager.setMagicEvent(null);
		return;
	} //processMouseWheel

	protected Control getLastFocusedControl(int winNum) {
		return this.lastFocusedControls.getCtrl(winNum);
	}

	protected MGDataTable getMgDataTab() {
		return mgDataTab;
	}

	protected void addTaskNotStartCount(int num) {
		this.taskNotStartCount += num;
	}

	protected ColorTable getColorTable() {
		return this.colorTable;
	}

	//for Japanese Version
	protected UtilDateJpn getUtilDateJpn() {
		return this.utilDateJpn;
	}
	

	public void printConsole(String text) {
		System.out.println(text);
	}

	protected Server getServer() {
		return this.server;
	}

	/**
	 * Initializes the server once per instance; later calls do nothing.
	 */
	protected void startServer() {
		if (!this.serverStarted) {
			this.serverStarted = true;
			this.server.init(this.isIE, this.mApplet);
		}
	}

	/**
	 * A timer with this fixed marker value is not queued; the public processEvent uses it only to
	 * advance the open-window state.
	 */
	private boolean isOpenWinTimer(JSeventDetails jsed) {
		if (jsed.type != null && jsed.value != null && jsed.type.equals(TIMER)
				&& jsed.value.equals("9876"))
		{
			return true;
		}
		return false;
	}

	/**
	 * The control is recorded as last clicked even when the enabled property then rejects the click.
	 */
	private void processClick(String value, Control ctrl, String propName) {
		if (ctrl == null) {
			return;
		}

		ctrl.getTask().setLastClickedControl(ctrl);

		// The enabled check uses the row taken from the name suffix.
		if (!ctrl.checkProp(PROP_TYPE_ENABLED, true, getCtrlLine(propName))) {
			return;
		}

		processFocus(value, ctrl, propName);

		// If focus handling stopped on a different control, focus goes back to returnToCtrl in its
		// own window, and that control is re-parked.
		if (this.eventsManager.stopExecution() && this.returnToCtrl != ctrl) {
			setCurrWindow(this.returnToCtrl.getTask().getWinNum());
			guiManager.setFocus(this.returnToCtrl);
			this.returnToCtrl.getTask().setLastParkedCtrl(this.returnToCtrl); 
		}

		if (this.eventsManager.stopExecution()) {
			return;
		}

		// The click event is queued for the handleEvents call at the end of processEvent(jsed).
		RunTimeEvent rtEvent = new RunTimeEvent(ctrl, this);
		rtEvent.setInternal(302);
		this.eventsManager.addToTail(rtEvent);

		switch (ctrl.getType()) {

			// Checkbox values are normalized: "false" in any case, or "0", gives "0". Anything
			// else, "" included, gives "1".
			case 'C' : 
				if (value.equalsIgnoreCase("false") || value.equals("0")) {
					value = "0";
				}
				else {
					value = "1";
				}
				break;
			case 'R' : 
			case 'S' : 
				break;
			// Other control types return after queueing the click, with no value handling.
			default : //click on non field control
				return;
		}

		if (ctrl.isModifiable()) { 
			this.eventsManager.validCtrlValue(value, ctrl, true);
		}
		else {
			// A non-modifiable control gets its old value back instead of the browser's.
			ctrl.restoreOldValue(); 
		}
	} // processClick

	protected Environment getEnvironment() {
		return this.environment;
	}

	/*
	 * This method will return one of the following strings: 1)"K" - executed ok 2)"E" -
	 * aborted 3)"R" - retry later 4)"B" - "runtime closed" in standalone mode
	 */
	public String processEvent(
			String type, 
			String ctrlId, 
			String value,
			String ctrlIndex, 
			String taskId, 
			String winNum_, 
			String modifierKey,
			String keyCode, 
			boolean parkable, 
			String activeControl,
			String activeControlIndex, 
			String activeTaskId, 
			boolean activeParkable)
	{
		// The whole body runs under one lock, so events coming in on different browser threads are
		// checked and answered one at a time.
		synchronized (this.processEventLock) { // synchronize this code to prevent overlap
			// of events
			Control activeCtrl = null;
			String ctrlIdx = ctrlIndex;

			// An empty window number means window 0. A non-numeric one throws
			// NumberFormatException to the caller.
			int winNum = (winNum_ == null || winNum_.length() <= 0)
								? 0 : Integer.parseInt(winNum_);

			
			MGData mgData = mgDataTab.getMGData(winNum);			
			//find the source ctrl 
			Control ctrl=null; // null for external event	
			
			/* Sanity checks  on the received data */
			if (value == null) {
				// null value and ctrlId become "", so the string checks below do not fail.
				value = "";
			}
			if (ctrlId == null) {
				ctrlId = "";
			}
			
			//set the active ctrl if the parameters are valid 
			if ((mgData != null) && 
				(activeControlIndex != null) &&
				(activeTaskId != null) && 
				(activeControl != null) && 
				!activeControl.equals(MG_BROWSER_WINDOW)) 
			{
				// The active control is resolved only when the index, task id and name are all
				// given and the name is not the browser window.
				Task task = mgData.getTask(activeTaskId);
				if (task != null) {
					activeCtrl = task.getForm().getCtrl(
							Integer.parseInt(activeControlIndex)); 
				}
			}
			
			//set current ctrl if the parameters are valid
			if ((!type.equals(LOAD) && !type.equals(UNLOAD) && !type.equals(TIMER)) ||
				 (type.equals(LOAD) && ctrlId.length() > 0)) 
			{				
				if (!ctrlId.equals(MG_BROWSER_WINDOW)){
					// Needs both an index and a task id, and is used only for event types that
					// carry their own control.
					if (ctrlIndex != null && ctrlIndex.length() > 0 && 
							taskId != null && taskId.length() > 0 && 
							!(type.equals(EXTERNAL) || 
									type.equals(STANDALONE))) 
					{
						//find the task for the control
						Task task = mgData.getTask(taskId);
						if (task != null) {
							ctrl = task.getForm().getCtrl(
									Integer.parseInt(ctrlIndex)); 
						}
						
						if (ctrl == null) {
							return PROCESS_EVENT_EXIT;
						}
						
						// From here the control index comes from the MGData rather than from the
						// browser. The event is dropped unless the passed task id equals the
						// control task's original id.
						String origTaskId = ctrl.getTask().getOriginalTaskId();
						ctrlIdx = String.valueOf(mgData.getControlIdx(ctrl, false));
						
						// if the passed taskId is not the original ID do not handle the event
						if (!origTaskId.equals(taskId)) {
							return PROCESS_EVENT_EXIT;
						}
						this.currCtrl = ctrl;
					}
					else if (type.equals(EXTERNAL) || 
							type.equals(STANDALONE)) 
					{
						// External and standalone events take the current window's last focused
						// control, and its name and task id replace the passed ones.
						ctrl = getLastFocusedControl();
						if (ctrl != null) {
							ctrlId = ctrl.getName();
							taskId = ctrl.getTask().getTaskId();
							this.currCtrl = ctrl; 
						}
					}

					// Without a control, only the reserved MG_ ids, CLICK and MOUSEUP go on.
					if (ctrl == null && !ctrlId.equals(MG_VCR) &&
							!ctrlId.equals(MG_EDIT) &&
							!ctrlId.equals(MG_CANCEL) &&
							!ctrlId.equals(MG_EXIT) &&
							!ctrlId.equals(MG_QUIT) && 
							(!type.equals(CLICK) && !type.equals(MOUSEUP))) {
						
						return PROCESS_EVENT_EXIT;
					}

				}
				else {
					ctrl = null;
				}
			}			
			
			JSeventDetails jsed =
				new JSeventDetails(
					type,
					ctrlId,
					ctrl,
					value,
					ctrlIdx,
					taskId,
					winNum,
					mgData,
					modifierKey,
					keyCode,
					parkable,
					activeCtrl,
					activeControl,
					activeParkable);
				
			try {
				
				// A normal timer is one that is neither the idle timer nor the open-window marker.
				boolean timer = jsed.type.equals(TIMER) && 
									!ctrlId.equals("idle") && 
									!isOpenWinTimer(jsed);
				char openWinTimer = this.guiManager.getOpenWinState(); 
				if (isOpenWinTimer(jsed) && openWinTimer == 'N') 
				{ // timer not set but still we got this event
					return PROCESS_EVENT_EXIT;
				}
				// The marker returns OK without queueing. State 'O' is reset to 'N' here, and
				// inJsLoop is set.
				if (isOpenWinTimer(jsed) && openWinTimer != 'N') 
				{
					if (openWinTimer == 'O') {
						this.guiManager.setOpenWinState('N'); 
					}
					this.inJsLoop = true; 
					return PROCESS_EVENT_OK;
				}
				// While the open-window state is not 'N', only UNLOAD and normal timers go on.
				if ((openWinTimer != 'N') && 
						 !(jsed.type.equals(UNLOAD) || timer)) 
				{
					return PROCESS_EVENT_EXIT;
				}
				if ((mgData != null) && (mgData.isAlive() == true)) {
					// Busy means events are still being processed, a window is opening, or an
					// accepted event has not yet been followed by resetInJsLoop.
					if (!this.eventsManager.getEndOfWork() || //not yet processed events
						(openWinTimer != 'N') ||
						this.inJsLoop) 
					{ // busy return immediately
						// A busy UNLOAD marks the MGData as pending the first time. Later attempts
						// exit if the parent is unloading too. While events are still running, a
						// pending unload interrupts GUI commands for this MGData. The caller gets
						// "R" so it can send again.
						if (jsed.type.equals(UNLOAD)) {
							if (mgData.unloadState() == UNLOAD_STATE_NONE) {
								mgData.setUnloadState(UNLOAD_STATE_PENDING);
							}
							else {
								MGData parent = mgData.getParentMGData();
								if (parent != null && parent.unloadState() != UNLOAD_STATE_NONE) {
									return PROCESS_EVENT_EXIT;
								}
							}
							if (!this.eventsManager.getEndOfWork() && mgData.unloadState() == UNLOAD_STATE_PENDING) {
								this.guiManager.interruptGuiCmd(mgData.getId());
							}
							return PROCESS_EVENT_RETRY; // retry later
						}
						// A busy HELP only sets the help variable and marks help served, and only
						// when the variable is still empty.
						if (jsed.type.equals(HELP)) {
							if (((String) this.guiManager.getVarValue("displayMagicHelp")).equals("")) {
								this.guiManager.setDisplayMagicHelp("MAGIC_HELP");
								this.guiManager.setHelpServed();
							}
							return PROCESS_EVENT_EXIT;
						}
						// A busy click is stored in the GUI manager for later, and clickProcessed
						// is reset.
						if (jsed.type.equals(CLICK)) {
							if (!ctrlId.equals("")) {
								this.clickProcessed = false;
								this.guiManager.saveControlToClick(ctrlId, ctrlIndex, 
										taskId, winNum);
							}
							return PROCESS_EVENT_EXIT;
						}
						// A busy normal timer is stored with the false flag, unlike accepted
						// events, which are stored with true.
						if (timer) // store timer event
						{
							mgData.putJsEvent(jsed, false); 
							return PROCESS_EVENT_EXIT;
						}
						if (jsed.type.equals(STANDALONE)) {
							return PROCESS_EVENT_BUSY_EXIT;
						}
						return PROCESS_EVENT_EXIT;
					}

					//treat special events based on event type
					if (jsed.type.equals(KEYDOWN)) 
						writePmToLog("Begin handling KEYDOWN event." +
								" Key code: " + jsed.keyCode);
					else if (jsed.type.equals(UNLOAD)) {
						if (mgData.unloadState() != UNLOAD_STATE_NONE) { 
							if (mgData.unloadState() != UNLOAD_STATE_PENDING) {
								return PROCESS_EVENT_EXIT;
							}
							MGData parent = mgData.getParentMGData();
							if (parent != null && 
								parent.unloadState() != UNLOAD_STATE_NONE)
								return PROCESS_EVENT_EXIT;
						}
					}
					else if (mgData.unloadState() != UNLOAD_STATE_NONE)
						return PROCESS_EVENT_EXIT;
					
					// The MG thread's loop in run() picks this up.
					mgData.putJsEvent(jsed, true);
				}
				else {
					// With no live MGData, only LOAD runs, synchronously on this thread. An UNLOAD
					// of a window other than 0 is unloaded directly.
					if (!jsed.type.equals(LOAD)) {
						if (jsed.type.equals(UNLOAD) && mgData != null && 
								mgData.getId() != 0) {
							processUnload(winNum);
						}
						return PROCESS_EVENT_EXIT;
					}
					processLoad(jsed.ctrl);
				}
			}
			catch (Error e) { 
				processAbortError(e);
				return PROCESS_EVENT_EXIT;
			}
			
			// From here until resetInJsLoop, further events get busy answers.
			this.inJsLoop = true;
			return PROCESS_EVENT_OK;
		}
	}

	private void processEvent(JSeventDetails jsed) {
		long stamp = 0;
		String eventType = jsed.type;
		char ctrlType = ' ';
		// Timer events are neither timed nor logged.
		stamp = System.currentTimeMillis();	 
		if (eventType.equals(TIMER)) {
			stamp = 0;
		}
	
		if (stamp > 0) {
			writeGuiToLog("started processing event -------> " + 
						  (eventType == null ? "null" : eventType)); 
		}

		this.guiManager.setChangeJSTimestamp();
		if (jsed.ctrl != null) {
			ctrlType = jsed.ctrl.getType(); 
		}					
		
		this.guiManager.setChangeJSTimestamp(); 
		// A failed change survives only into an immediately following CLICK.
		if (this.changeEventFailed && !eventType.equals(CLICK)) {
			this.changeEventFailed = false;
		}
		
		this.currKbdItem = null;
		try {
			// Park timestamps for the source control (except external and standalone) and for the
			// active control, each on the row from its name.
			if (jsed.ctrl != null &&
					!jsed.type.equals(EXTERNAL) &&
					!jsed.type.equals(STANDALONE))
				jsed.ctrl.setJSParkTimestamp(
						jsed.parkable, 
						getCtrlLine(jsed.ctrlName)); 
			
			if (jsed.activeControl != null) {
				jsed.activeControl.setJSParkTimestamp(
						jsed.activeParkable, 
						getCtrlLine(jsed.activeCtrlName)); 
			}

			// 'M' and 'O' controls only get CSS updates, and only when enabled. The return skips
			// handleEvents, but the finally block still runs.
			if (ctrlType == 'M' || ctrlType == 'O') 
			{
				if (jsed.ctrl.checkProp(PROP_TYPE_ENABLED, 
							true, 
							getCtrlLine(jsed.ctrlName))) 
				{ //CSS
					processSpecialControls(jsed);
				}
				return; // no events to handle
			}
			else if (eventType.equals(FOCUS)) { 
				processFocus(jsed.value, jsed.ctrl, jsed.ctrlName);
			}
			else if (eventType.equals(CHANGE)) {
				// The focus step runs first. If it stops execution, the browser value is reverted
				// and the click that follows is suppressed.
				processFocus(jsed.value, jsed.ctrl, jsed.ctrlName);				
				if (!this.eventsManager.stopExecution()) { //focus handler did not fail
					processChange(jsed.value, jsed.ctrl); 
				}
				else {
					jsed.ctrl.restoreOldValue();
					this.changeEventFailed = true;
				}
			}
			else if (eventType.equals(MOUSEMOVE))
			{
				// Mouse moves only restyle controls and queue no runtime events.
				processMouseMove(jsed); 
				return; // no events to handle
			}
			else if (eventType.equals(MOUSEOVER)) {
				setLastOverCtrl(jsed.ctrl, jsed.ctrlName);
				processCssStyle(jsed.ctrl, jsed.ctrlName, STYLE_CSS_MOUSE_OVER); //CSS
				processMouseOver(jsed.ctrl);
			}
			else if (eventType.equals(MOUSEOUT)) {
				setLastMouseOutCtrl(jsed.ctrl, jsed.ctrlName);
				processCssStyle(jsed.ctrl, jsed.ctrlName, STYLE_CSS_DEFAULT); //CSS
				processMouseOut(jsed.ctrl);
			}
			else if (eventType.equals(CLICK)) {
				// For MG_VCR and MG_EDIT the value is parsed as the action number. A normal click
				// runs only if mouseup has not handled it and no change failed.
				if (jsed.ctrlName.equals(MG_VCR)) {
					processNavigation(Integer.parseInt(jsed.value));
				}
				else if (jsed.ctrlName.equals(MG_EDIT)) {
					processEdit(Integer.parseInt(jsed.value));
				}
				else if (jsed.ctrlName.equals(MG_CANCEL)) {
					processCancelExit(FF_CANCEL);
				}
				else if (jsed.ctrlName.equals(MG_EXIT)) {
					processCancelExit(FF_EXIT);
				}
				else if (jsed.ctrlName.equals(MG_QUIT)) {
					processCancelExit(FF_QUIT);
				}
				else if (!this.clickProcessed && !this.changeEventFailed)
					// and if change was not failed
					processClick(jsed.value, jsed.ctrl, jsed.ctrlName); 

				// Every CLICK ends the mousedown, mouseup and click cycle.
				this.changeEventFailed = false;
				this.mouseDownJsed = null;
				this.clickProcessed = false;
			}
			else if (eventType.equals(MOUSEDOWN)) {
				processCssStyle(jsed.ctrl, jsed.ctrlName, STYLE_CSS_MOUSE_DOWN); //CSS
				this.mouseDownJsed = jsed;
				this.clickProcessed = false; 
			}
			else if (eventType.equals(MOUSEUP)) {
				// The hover style is restored only when the mouse goes up over the same row
				// instance it last entered.
				if (jsed.ctrl == this.lastOverCtrl && 
						jsed.ctrlName.equals(this.lastOverCtrlName)) 
				{//CSS
					processCssStyle(jsed.ctrl, jsed.ctrlName, STYLE_CSS_MOUSE_OVER); 
				}

				//for these control types the click is not processed on mouse up
				if (this.mouseDownJsed != null) { 
					// For any control type other than C, S, R and B, and only when not recording,
					// the click runs on mouseup with the mousedown details. The following CLICK is
					// then skipped.
					if (!(ctrlType == 'C' ||
							ctrlType == 'S' ||
							ctrlType == 'R' ||
							ctrlType == 'B' ||
							this.astraRecord))
					{
						processClick(this.mouseDownJsed.value, 
								this.mouseDownJsed.ctrl,
								this.mouseDownJsed.ctrlName);
						this.clickProcessed = true;
					}
				}
			}
			else if (eventType.equals(DBLCLICK)) {
				processDblClick(jsed.value, jsed.ctrl, jsed.ctrlName);
			}
			else if (eventType.equals(KEYDOWN)) {
				// Only the first character of the modifier string is used. A key code that is not
				// a number throws and ends up in the catch below.
				processKeyDown(jsed.ctrl, jsed.ctrlName, jsed.value,
						jsed.modifierKey.charAt(0),
						Integer.parseInt(jsed.keyCode));
			}
			else if (eventType.equals(TIMER)) {
				processTimer(jsed.value, jsed.winNum, jsed.ctrlName); 
			}
			else if (eventType.equals(LOAD)) { //also called when client opens a new window	
				processLoad(jsed.ctrl);
			}
			else if (eventType.equals(UNLOAD)) {
				processUnload(jsed.winNum);				
			}			
			else if (eventType.equals(HELP)) {
				processHelp(jsed.ctrl, jsed.mgd);
			}
			else if (eventType.equals(MOUSEWHEEL)) {
				processMouseWheel(jsed.ctrl, jsed.keyCode);
			}
			else if (eventType.equals(EXTERNAL)) {
				processExternal(jsed.ctrl, jsed.values);
			}
			else if (eventType.equals(STANDALONE)) {
				processStandAlone(jsed.ctrl, jsed.value);
			}
			else if (eventType.equals(RESIZE) || eventType.equals(MOVE)){
				processResize(jsed.ctrl);
			}
			
			// Runs the runtime events queued by the handler above.
			this.eventsManager.handleEvents();
		}
		catch (Exception e) {
			System.out.print(e); 
			try {
				e.printStackTrace();
			}
			catch (Exception ex) {}
			
			this.guiManager.beep(); 
		}
		finally {
			if (this.clickProcessed) {
				this.resetClick(); 
			}
			// The F1 flag is cleared by any event that is not a keydown whose code equals
			// KeyEvent.VK_F1.
			if (jsed.mgd.F1pressed() && 
					(jsed.keyCode == null || 
							!jsed.keyCode.equals("" + KeyEvent.VK_F1))) 
				jsed.mgd.setF1pressed(false);
			
			this.currCtrl = null;
			this.server.sendMonitorOnly(); 
			if (stamp > 0) {
				long elapsed = 0;
				elapsed = System.currentTimeMillis() - stamp;
				writeGuiToLog("end processing event -------> " +
						(eventType == null ? "null" : eventType) + 
						"(" + elapsed + ")"); 
			}
			// If the focused control cannot be parked, the next control in the row is tried, then
			// the previous one, then the next one again at level 'R'. When nothing can be parked,
			// the message RT_STR_CRSR_CANT_PARK is thrown as an Error.
			Control focusedCtrl = getLastFocusedControl();
			if (focusedCtrl != null && !focusedCtrl.isParkable()) {
				if (focusedCtrl.getForm().moveInRow('N') == true) // try next
				{ // if succeeded no further action is needed
				}
				else { // try prev
					if (!this.eventsManager.stopExecution()) {
						throw new Error(getMessageString(RT_STR_CRSR_CANT_PARK));
					}
					// Before the second try, the stop flag is cleared and the task level is set to
					// 'R'.
					this.eventsManager.setStopExecution(false);
					focusedCtrl.getTask().setLevel('R');
					if (focusedCtrl.getForm().moveInRow('P') == true ||  
							(focusedCtrl.getForm().moveInRow('N') == true)) 
					{
					} 
					else {
						throw new Error(getMessageString(RT_STR_CRSR_CANT_PARK));
					}
				}
			}			

			this.guiManager.setChangeJSTimestamp();
		}
	} // processEvent

	/**
	 * Looks for "PRG=" first and then "PRGNAME=", ignoring case. The name runs from the following
	 * '=' to the next '&' or the end and keeps its case. "a=1&prgname=Orders&b=2" gives "Orders".
	 * A value without either key does nothing. The command goes into window 0's server command
	 * table, and a window opens for component 0's main task.
	 */
	private void processStandAlone(Control ctrl, String value) {
		Task mainIsnTask = this.getMgDataTab().getMainProgByCtlIdx(
				this.getEventsManager().getCompMainPrgTab().getCtlIdx(0));
		CommandsTable serverCmds = this.mgDataTab.getMGData(0).getServerCmdsTab();
		
		String upper = value.toUpperCase();
		int idx = upper.indexOf("PRG=");
		if (idx < 0) 
			idx = upper.indexOf("PRGNAME=");
		if (idx < 0)
			return;
		
		idx = upper.indexOf('=', idx); 
		int endIdx = upper.indexOf('&', idx);
		if (endIdx < 0) // the program name is the last parameter
			endIdx = upper.length();
		String prog = value.substring(idx + 1, endIdx);
		Command cmd = Command.createStandAloneCmd(mainIsnTask.getTaskId(), 
				prog , this);
		serverCmds.addCmd(cmd);
		this.guiManager.openWin(mainIsnTask, null, null, null, true);
	}
	
	protected void modalWinsStackPush(int winNum) {
		this.modalWinsStack.push(new Integer(winNum));
	}

	/**
	 * Ignored while the task is in mode 'E'. Values 1..3 choose fixed internal events, and any
	 * other value is logged and ignored.
	 */
	private void processEdit(int actNum) {
		Control ctrl = getLastFocusedControl();
		RunTimeEvent rtEvent = new RunTimeEvent(ctrl, this);

		if (rtEvent.getTask().getMode() == 'E') { 
			return;
		}

		switch (actNum) {
			case 1 : {
				rtEvent.setInternal(37);
				break;
			}
			case 2 : {
				rtEvent.setInternal(36);
				break;
			}
			case 3 : {
				rtEvent.setInternal(33);
				break;
			}
			default : {
				writeErrorToLog("in ClientManager.processEdit()" +
						" undefined action: " + actNum);
				return;
			}
		}
		this.eventsManager.addToTail(rtEvent);
		this.eventsManager.handleEvents();
	} //processEdit

	/**
	 * Marks the MGData's unload as in process. When neither it nor the GUI is aborting, closing
	 * window 0 drops uncommitted changes in every live MGData and sends an unload command to the
	 * server. Closing any other window drops its own changes and raises a non-reversible event on
	 * its first task. The MGData tree is always deleted at the end.
	 */
	private void processUnload(int winNum) { //Closed a sub or the main window
		MGData mgd = this.mgDataTab.getMGData(winNum);				
		if (mgd != null) { 
			mgd.setUnloadState(UNLOAD_STATE_INPROCESS);
			if (!mgd.isAborting() && !this.guiManager.isAborting()) { 										
				if (winNum == 0) { // Top window: Tell server no window left!
					// Walks from the highest index down to 0, skipping empty or aborting entries.
					for (int i = this.mgDataTab.getSize() - 1; i >= 0; i--) {						
						if (this.mgDataTab.getMGData(i) != null && 
								! this.mgDataTab.getMGData(i).isAborting()) 
						{
							deleteUncommitedChanges(this.mgDataTab.getMGData(i));							
						}
					}
					this.guiManager.setAborting();
					Command cmd = Command.createUnloadCommand(this);					
					mgd.getServerCmdsTab().addCmd(cmd);
					this.server.callAppServer(false);					
				}
				else	//delete the uncommited changes
				{	
					deleteUncommitedChanges(mgd);		
					this.eventsManager.handleNonReversibleEvent(
							mgd.getFirstTask(), 14);					
				}
			}			
		}
		this.mgDataTab.deleteMGDataTree(winNum, false);
	}
	
	
	/*
	 * Get a message string from the parameter info of the "MsgText" applet
	 */
	public String getMessageString(int index) {
		String str = "";
		Applet applet;
		try {
			if (this.tableString == null) {
				AppletContext ac = null;
				ac = getAppletContext();
				applet = (ac != null) ? ac.getApplet("MsgText") : null;
				this.tableString = applet.getParameterInfo();
			}
			str = this.tableString[index][0];
		} catch(Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception e2) {}
			return "";
		}
		return str;
	}

	protected void setReturnToCtrl(Control ctrl) {
		this.returnToCtrl = ctrl;
	}

	/**
	 * Does nothing when the MGData or its task table is missing. The idle timer runs the
	 * expression handlers; any other timer runs the window's timer handlers with an event carrying
	 * the parsed interval.
	 */
	private void processTimer(String value, int winNum, String ctrlName) {
		int lastInterval = 0;

		if (this.mgDataTab == null) {
			return;
		}

		MGData mgData = this.mgDataTab.getMGData(winNum);
		if (mgData == null || mgData.getTaskTab() == null) {
			return;
		}

		lastInterval = Integer.parseInt(value);

		Control ctrl = getLastFocusedControl();
		RunTimeEvent rtEvent = new RunTimeEvent(ctrl, this);
		rtEvent.setTimer(lastInterval, winNum);
		rtEvent.setMainPrgCreator(rtEvent.getTask()); 

		if (ctrlName != null && ctrlName.equals("idle")) {
			processExpressionHandlers();			
		}
		else {
			this.eventsManager.handleEvents(mgData.getTimerHandlers(), rtEvent);
		}
	} //processTimer

	/**
	 * Indexes 0..3 give the click box, 4 and 5 give the hit ids, and any other index throws an
	 * Error.
	 */
	protected int getClickProp(int propIdx) {
		if (propIdx >= 0 && propIdx < 4) 
			return this.LastCoord[propIdx]; 
		else if (propIdx == 4)
			return this.CtrlHitId; 
		else if (propIdx == 5)
			return this.CtrlHitIdWnd; 
		else
			throw new Error("in ClientManager.getClickProp()" +
					" illegal index: " + propIdx);
	}
	
	/**
	 * The values the page passed become the event's parameters.
	 */
	private void processExternal(Control ctrl, String[] paramVals) {
		RunTimeEvent rtEvent = new RunTimeEvent(ctrl, this);
		rtEvent.setInternal(377);		
		rtEvent.setParamVals(paramVals);		
		this.eventsManager.addToTail(rtEvent);		
	}

	/**
	 * The queued JavaScript runs in finally, even if a CSS update throws.
	 */
	private void processSpecialControls(JSeventDetails jsed) { //CSS
				
		try {
			String eventType = jsed.type;
			
			if (eventType.equals(MOUSEOVER)) {//CSS						
				setLastOverCtrl(jsed.ctrl,jsed.ctrlName);
				processCssStyle(jsed.ctrl,jsed.ctrlName ,STYLE_CSS_MOUSE_OVER); 				
			}
			else if (eventType.equals(MOUSEOUT)) {//CSS
				setLastMouseOutCtrl(jsed.ctrl,jsed.ctrlName);
				processCssStyle(jsed.ctrl,jsed.ctrlName, STYLE_CSS_DEFAULT); 
			}
			else if (eventType.equals(MOUSEDOWN))  {//CSS
				processCssStyle(jsed.ctrl,jsed.ctrlName, STYLE_CSS_MOUSE_DOWN); 						
			}				
			else if (eventType.equals(MOUSEUP)) { 
				
				if (jsed.ctrl == this.lastOverCtrl && 
						jsed.ctrlName.equals(this.lastOverCtrlName)) 
				{					
					//CSS
					processCssStyle(jsed.ctrl, jsed.ctrlName, STYLE_CSS_MOUSE_OVER); 
					
				}								
				
			}
			
		}		
		finally {
			// run waiting javascript
			this.guiManager.execJSqueue();
		}
		
	} //processSpecial Controls

	protected DisplayConvertor getDisplayConvertor() {
		return this.displayConvertor;
	}

	protected long getLastActionTime() {
		return this.lastActionTime;
	}

	/*
	 * Starts the idle timer and the main programs, then handles the events
	 */
	protected void startProg() {
		// The incoming stop flag is kept, so a stop that was already set survives program start.
		boolean stopExec = this.eventsManager.stopExecution();
		
		try {
			Task mainIsnTask;
			writeDevToLog("Start \"startProg\"");

			// The idle timer starts only once per instance, even when window 0 starts again.
			if (!this.idleTimerStarted) { // start the IDLE timer only once
				this.guiManager.startTimer(this.environment.getIdleTime(0), true); 
				this.idleTimerStarted = true;
			}

			this.eventsManager.setStopExecution(false);

			this.guiManager.addProcessingToNonMagicCtrls();

			// Starts the main programs in order 0, 1, 2 and so on, until the table returns null.
			int i = 0;
			mainIsnTask = this.getMgDataTab().getMainProgByCtlIdx(i);
			while (mainIsnTask != null) {										
				mainIsnTask.start();
				i++;
				mainIsnTask = this.getMgDataTab().getMainProgByCtlIdx(i);
			}
			this.eventsManager.handleEvents();
			writeDevToLog("End \"startProg\"");
		}
		catch (Exception ex) {
			writeErrorToLog("While starting the program...");
			try {
				ex.printStackTrace();
			}
			catch (Exception e) {}
		}
		finally {
			// The flag is restored only if it was set before and is now clear. If it started
			// clear, any stop raised during start is kept.
			if (stopExec && !this.eventsManager.stopExecution()) { // restore the stop execution flag
				this.eventsManager.setStopExecution(stopExec);
			}
		}
	} // startprog

	public void executeGuiCommands(int winNum) {
		// An unknown window falls back to window 0's MGData; the later sleep ignores interruption.
		MGData mgd = this.mgDataTab.getMGData(winNum);
		if (mgd == null) {
			mgd = this.mgDataTab.getMGData(0);
		}
		this.guiManager.executeGuiCommands(mgd, winNum);
		// pause a bit after executing the gui commands
		try {
			Thread.sleep(5);
		}
		catch (InterruptedException ie) {}
	} // executeGuiCommands
	
	protected JSeventDetails getMouseDownJsed() {
		return mouseDownJsed;
	}
	
	protected boolean mainWinRefreshed() {
		return this.mainWinRefreshed;
	}
	
	/**	 
	 * Build the request xml string.
	 */
	protected String buildXML(StringBuffer monitorSB) {
		// The request always starts with MG_TAG_OPEN and ends with "</xml>". With no current
		// MGData, only these tags are returned.
		this.xmlBuf.setLength(0);
		this.xmlBuf.append(MG_TAG_OPEN);
		
		if (this.mgDataTab.getCurrMGData() != null)  { 
			this.xmlBufTmp.setLength(0);
			this.mgDataTab.buildXML(this.xmlBufTmp, monitorSB);
			if (isScrambled()) {
				this.xmlBuf.append(XMLparser.scramble(this.xmlBufTmp.toString()));
			}
			else {
				this.xmlBuf.append(this.xmlBufTmp);
			}
				
		}
		
		this.xmlBuf.append("</" + "xml" + ">"); 
		return this.xmlBuf.toString();
	} //buildXML
	
	// splits the concatenated month names message into fixed length names
	protected String[] getLocalMonths() {
		// Same split as the day names: a 115-character message gives months 1..11 of 10 characters
		// each, and month 12 is substring(110), 5 characters padded to 10.
		if (this.localMonths[0] == null) {
			getMessageString(DATEHEB_MONTH_STR);
			String concatMonths = getMessageString(MONTHS_PTR);

			int monthLen = DATE_MONTH_LEN; // length of each month

			if (concatMonths != null) {
				this.localMonths[0] = date_month_str[0];
				for (int i = 1; i < this.localMonths.length; i++) {
					if (i * monthLen >= concatMonths.length()) {
						this.localMonths[i] = concatMonths.substring((i - 1) * monthLen);
						while (monthLen - this.localMonths[i].length() > 0) {// always
																			 // have 10
																			 // chars
							this.localMonths[i] = this.localMonths[i].concat(" ");
						}
					}
					else {
						this.localMonths[i] 
						           = concatMonths.substring((i - 1) * monthLen, i
								* monthLen);
					}
				}
			}
			else // Use Java month names
			{
				for (int i = 0; i < this.localMonths.length; i++) {
					this.localMonths[i] = date_month_str[i];
				}
			}
		}
		return this.localMonths;
	}

	/**
	 * Clears the busy flag and runs the collected late commands as one script with argument 0,
	 * then empties the buffer.
	 */
	public void resetInJsLoop() {
		this.inJsLoop = false;
		String s = this.lateJsCmd.toString();
		if (s.length() > 0) {
			this.guiManager.execJS(s, 0); 
		}
		this.lateJsCmd.setLength(0);
	}
	
	/**
	 * Moves logical focus to ctrl. Leaving another task raises an event on the old control first.
	 * A move event is queued when the row or task changes, then the second internal event runs.
	 * The control is recorded as focused only if nothing stopped and returnToCtrl is still this
	 * control.
	 */
	private void processFocus(String oldValue, Control ctrl, String ctrlName) {
		Control currFocusedCtrl = getLastFocusedControl();
		setNextParkedCtrl(ctrl); // Save the jsevent control in case we fail as
								 // this may be a parked control

		if (ctrl == null || ctrl.getType() == 'A') {
			return;
		}

		Task currFocusedTask = 
			(currFocusedCtrl != null) ? currFocusedCtrl.getTask() : null;
		Task ctrlTask = ctrl.getTask(); 
		int ctrlRow = ctrlTask.getForm().getCurrRow();
		int ctrlLine = Integer.MIN_VALUE;

		this.ctrlOldValue = oldValue;

		// Leaving a different task raises an internal event on the old control, and a stop there
		// ends the focus change.
		if (currFocusedTask != null && currFocusedTask != ctrlTask) {
			this.eventsManager.handleInternalEvent(currFocusedCtrl, 1006);
			if (this.eventsManager.stopExecution()) {
				return;
			}
		}

		if (ctrl.isRepeatable()) {
			//get control line num
			ctrlLine = getCtrlLine(ctrlName.toString());
		}

		// A repeatable control queues the move when its row differs from the form's current row or
		// the focused task is not its descendant. A non-repeatable one queues it only when a
		// focused task exists and is not a descendant.
		if (ctrl.isRepeatable() == true) {
			if (ctrlLine != ctrlRow || 
					currFocusedTask == null || 
					!currFocusedTask.isDescendentOf(ctrlTask)) 
			{				
				RunTimeEvent rtEvent = new RunTimeEvent(ctrl, ctrlLine, this);
				rtEvent.setInternal(1003);
				this.eventsManager.addToTail(rtEvent);
			}
		}
		else {
			if (currFocusedTask != null && 
					!currFocusedTask.isDescendentOf(ctrlTask)) 
			{ // We'll want to goto this field eventually, so queue it
				RunTimeEvent rtEvent = new RunTimeEvent(ctrl, this);
				rtEvent.setInternal(1003);
				this.eventsManager.addToTail(rtEvent);
			}
		}

		this.eventsManager.handleEvents();
		if (this.eventsManager.stopExecution()) {
			return;
		}

		RunTimeEvent rtEvent = new RunTimeEvent(ctrl, this);
		rtEvent.setInternal(1005);
		this.eventsManager.addToTail(rtEvent);
		this.eventsManager.handleEvents();

		// If handling ended on another control, or stopped, the per-window focus record is left
		// unchanged.
		if (this.eventsManager.stopExecution() || this.returnToCtrl != ctrl) 
		{
			return;
		}

		setLastFocusedCtrl(ctrl);
	} //processFocus

	/**
	 * Errors also beep, and only when the level is at least LL_QC.
	 */
	protected void writeErrorToLog(String text) {
		if (this.logLevel >= LL_QC) {
			writeToLog("ERROR: " + text);
			this.guiManager.beep();
		}
	}

	protected void writePmToLog(String text) {
		if (this.logLevel >= LL_PM) {
			writeToLog("PM: " + text);
		}
	}

	protected void writeQcToLog(String text) {
		if (this.logLevel >= LL_QC) {
			writeToLog("QC: " + text);
		}
	}

	protected boolean getIsSystemEvent() {
		return this.isSystemEvent;
	}

	protected NUM_TYPE getRand_seed() {
		return this.rand_seed;
	}

	protected NUM_TYPE setRand_seed(NUM_TYPE rand_seed) {
		this.rand_seed = rand_seed;
		return this.rand_seed;
	}

	private boolean inited() {
		String cntxtId = this.eventsManager.getContextId();
		return inited.containsKey(cntxtId);
	}

	protected void setScramble() {
		this.scrambled = true;
	}

	/**
	 * resize a table that contains  control
	 * 
	 */

	private void processResize(Control ctrl) {
		if (ctrl != null && ctrl.getType() == 'A') {
			if (ctrl.checkProp(PROP_TYPE_HIGHLIGHTING, true)) {
				Control ctrlInTable = ctrl.getControlFromTable();
				if (ctrlInTable!= null) {
					this.guiManager.selectRow(ctrlInTable);			
				}
					
			}
		}
	}
	
	/**
	 * The enabled check uses the row from the name; the double-click event is then only queued.
	 */
	private void processDblClick(String value, Control ctrl, String propName) {
		if (!ctrl.checkProp(PROP_TYPE_ENABLED, true, getCtrlLine(propName))) {
			return;
		}

		RunTimeEvent rtEvent = new RunTimeEvent(ctrl, this);
		rtEvent.setInternal(301);
		this.eventsManager.addToTail(rtEvent);
	} // processDblClick

	private void processMouseOut(Control ctrl) {
		RunTimeEvent rtEvent = new RunTimeEvent(ctrl, this);
		rtEvent.setInternal(303);
		this.eventsManager.addToTail(rtEvent);
	} //processMouseOut
	
	/**
	 * One shared event, built on the last focused control, goes to the expression handlers of
	 * every non-aborting MGData in index order.
	 */
	private void processExpressionHandlers() {   
		RunTimeEvent rtEvent = new RunTimeEvent(getLastFocusedControl(), this); 
		rtEvent.setExpression(null); 
		rtEvent.setMainPrgCreator(rtEvent.getTask()); 
	
		for (int i=0; i < this.mgDataTab.getSize(); i++) {		
			MGData mgd = this.mgDataTab.getMGData(i);
			if ((mgd != null) && (!mgd.isAborting())) { // no one to send to if aborted
				this.eventsManager.handleEvents(mgd.getExpHandlers(), rtEvent);	
			}			
		}		
	}
	
	protected boolean isServerAccess() {		
		return this.serverAccessFlag;  
	}
   
	private void processMouseMove(JSeventDetails jsed) {
		// update the CSS style only when the mouse moved to another control
		if (jsed.ctrl == null) 
			return;		
				
		// Also catches a move between rows of one repeatable control: going from "fld_2" to
		// "fld_3" resets row 2 to the default style and sets hover on row 3.
		if (this.lastOverCtrl != jsed.ctrl || !this.lastOverCtrlName.equals(jsed.ctrlName)) 
		{						
			if ((this.lastOverCtrl != null) && (this.lastOverCtrlName != null)) {								
				setLastMouseOutCtrl(this.lastOverCtrl, this.lastOverCtrlName);
				processCssStyle(this.lastOverCtrl, this.lastOverCtrlName, STYLE_CSS_DEFAULT);
			}
			setLastOverCtrl(jsed.ctrl, jsed.ctrlName);
			processCssStyle(jsed.ctrl, jsed.ctrlName, STYLE_CSS_MOUSE_OVER); //CSS
			
		}
	}
	
	protected boolean validReturnToCtrl() {
		// True when there is no returnToCtrl or its task is not aborting.
		if (this.returnToCtrl != null && this.returnToCtrl.getTask().isAborting()) {
			return false;
		}	
		return true;
	}

	protected void returnToCtrl(Control ctrl) {
		this.guiManager.setFocus(ctrl);
		this.guiManager.beep();
	}
	
	protected Control getCurrCtrl() {	
		return this.currCtrl;
	}
	
	protected MGData getCurrMGData() {
		return this.mgDataTab.getCurrMGData(); 
	}
	
			
	/**
	 * The action comes from the FF_ constants and selects a fixed internal event on the last
	 * focused control. Unknown actions are logged and ignored.
	 */
	private void processCancelExit(int actionNum) {
		Control ctrl = getLastFocusedControl(); 
		RunTimeEvent rtEvent = new RunTimeEvent(ctrl, this);
		rtEvent.getTask(); 

		switch (actionNum) {
			case FF_CANCEL : {
				rtEvent.setInternal(33);
				break;
			}
			case FF_EXIT : {
				rtEvent.setInternal(14);
				break;
			}
			case FF_QUIT : {
				rtEvent.setInternal(393);
				break;
			}
			default : {
				writeErrorToLog("in ClientManager.processCancelExit()" +
						" undefined action: " + actionNum);
				return;
			}
		}
		this.eventsManager.addToTail(rtEvent);
		this.eventsManager.handleEvents();
	}

	// ** PROCEDURE processLoad [LOAD]
	private void processLoad(Control ctrl) {
		// A LOAD with no control is the page load of window 0: the XML is fetched from the page
		// and loaded as a top-level window, and then the window is freed. Repeatable 'I' controls
		// only refresh their form display.
		int winNum = 0;

		if (ctrl == null) {
			setCurrWindow(winNum);
			String xml = this.guiManager.getXML();					
			this.guiManager.writeToStatus(" ");
			initData(xml, winNum, false,false, null, null);
			this.guiManager.freeWindow(winNum);			
		}
		else if (ctrl.isRepeatable() == true && 
				ctrl.getType() == 'I') 
		{
			Form form = ctrl.getForm();
			if (form != null) {
				form.refreshDisplay('C');
			}
		}
	}
	
	protected boolean isScrambled() {
		return this.scrambled;
	}
	
	protected void setLastFocusedCtrl(Control ctrl) {
		// Stored under the window of the control's task, not the GUI manager's current window.
		int winNum = ctrl.getTask().getWinNum();
		this.lastFocusedControls.setControlAt(ctrl, winNum);
	}
	
	protected int getCmdFrame() {
		return this.cmdFrame;
	}	

} //ClientManager
