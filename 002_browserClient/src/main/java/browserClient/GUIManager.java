/*
 * Drives an HTML page from Java through a LiveConnect JSObject: short script fragments are queued
 * per window index in jsCommands and sent in one eval per window by execJSqueue, while queries go
 * straight to page functions through callJsCmd. When callJsCmd runs on a thread whose name starts
 * with "MG_THREAD_", it does not touch the page itself; it places a command array in that slot's
 * MGData and blocks on guiResultReady until executeGuiCommands, running on another thread,
 * executes it, stores guiResultObj and signals. The current window number and the script prefix
 * derived from it are shared by most calls, so window-specific operations are bracketed by
 * beforeGUICommands and afterGUICommands to switch and then restore. openWin sends the request XML
 * to the page, polls until loading finishes, and then loads the reply into the client data and
 * starts the new window's program.
 */
package browserClient;

import java.applet.Applet;
import java.awt.Toolkit;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import netscape.javascript.JSObject;

public class GUIManager implements ConstInterface, PropInterface {

   /**
    * Set by init; every direct page call and eval goes through this object, so init must run
    * before any browser command.
    */
   private JSObject browserWindow;
   private Toolkit toolkit;

   /**
    * One StringBuffer of pending script per window index; jsLastCommandType is kept the same
    * length by addWnd and records, per index, whether the last fragment was a COM fragment, which
    * decides the separator or closing text added next.
    */
   private java.util.Vector jsCommands = new java.util.Vector();
   private java.util.Vector jsLastCommandType = new java.util.Vector();
   /**
    * Starts as "window." and is replaced by setCurrWnd with the path of the current window's entry
    * in windowsArray; getPrefix hands it to commands that address controls.
    */
   private String jsCmdPrefix = "window.";
   /**
    * While true, callJsCmd returns null at once for every call; setAborting sets it and init
    * clears it.
    */
   private boolean aborting = false;

   private java.lang.StringBuffer dest = new java.lang.StringBuffer();

   /**
    * Hand-off slot between threads: executeGuiCommands writes the page result here before
    * signalling guiResultReady, and the waiting callJsCmd reads it after the wait returns.
    */
   private Object guiResultObj = null;
   private WaitEvent guiResultReady = new WaitEvent();

   /**
    * Starts at -1 so the first setCurrWnd call with any real window number always reaches the
    * page.
    */
   private int currWinNum = -1;

   /**
    * Page charset read in init, or "8859_1" when that call fails; used by getCharset only when the
    * environment has none.
    */
   private String HTMLcharset = null;

   /**
    * Set by writeToStatus; tells displayImmediate to flush the queue and displayLastStatusMsg to
    * rewrite the stored status; cleared by both execJSqueue and displayLastStatusMsg.
    */
   private boolean displayJSQueue = false;

   private long changeJSTimestamp = 0;

   /**
    * 'N' until the first openWin, 'I' while openWin waits for the page to load, 'O' once loading
    * has finished.
    */
   private char openWinState = 'N';

   /**
    * Holds the last status text written while window 0 was current, so displayLastStatusMsg can
    * write it again to window 0.
    */
   private String statusMsg = "";

   /**
    * Slot id whose blocked GUI command interruptGuiCmd may wake; -1 means none, and isParkable
    * sets it only around its own page call.
    */
   private int idInterruptedGuiCmd = -1;

   /**
    * Maps a window number (as a Long key) to the body direction string read by setBodyDirection
    * after each openWin load.
    */
   private Hashtable directions;

   /**
    * Window id used for non-eval calls; because it is not 0, main-thread calls with it take the
    * branch that calls the page function directly and logs failures as child-window errors.
    */
   private static final int CURR_WND_NOT_USED = Integer.MIN_VALUE;
   /**
    * Stands in for a null page result, so callers can call toString on results and compare with
    * this text instead of checking for null.
    */
   private static final String UNDEFINED = "undefined";

   private final ClientManager clientManager;
   private final XMLparser xmlParser;

   /**
    * Polls the page every 20 ms until all data islands report loaded; divMsgParms is shared with
    * openWin, whose slot 1 carries the prompt flag and slot 3 the prompt text.
    */
   private void loadDataIslands(Object[] divMsgParms) {
      String loadIslandsResult;
      // Flags if abort() should be called without asking user
      divMsgParms[1] = new Boolean(false);
      long startTime = System.currentTimeMillis();
      do {

         // Wait a bit before checking for load complete
         try {
            Thread.sleep(20L);
         } catch (InterruptedException e) {
         }

         // After 20,000 ms without a prompt, the flag is sent as true for one call; e.g. a load
         // taking 45 s sends it on roughly the 20 s and 40 s polls.
         if (System.currentTimeMillis() - startTime > 20000L) {
            divMsgParms[1] = new Boolean(true);
         }

         loadIslandsResult = (String) callJsCmd(false,
               "allIslandsLoadComplete", divMsgParms);

         // Once a call has carried the flag, the timer restarts and the flag is cleared, so the
         // next prompt can come only after another 20 s.
         if (((Boolean) (divMsgParms[1])).booleanValue()) {
            startTime = System.currentTimeMillis();
            divMsgParms[1] = new Boolean(false);
         }

      } while (loadIslandsResult.equals("0")); // @@@ - this has to be somehow
                                                // limited !!!

      if (loadIslandsResult.startsWith("-2")) {
         throw new Error(
               "Client cannot continue processing after aborting the content loading!");
      }
   }

   /** Switches to the task's window and returns the previous current window. */
   protected int beforeGUICommands(Task task) {

      int currWnd = getCurrWnd();

      // A null task leaves the current window unchanged; the returned number must be handed to
      // afterGUICommands, usually in a finally block, to undo the switch.
      if (task != null) {
         int winNum = task.getWinNum();
         if (winNum != currWnd)
            setCurrWnd(winNum);
      }

      return currWnd;
   }

   protected void writeToMessageBox(String msg) {
      // Flushes queued commands first when a status write is pending, so that queued output
      // reaches the page before the message box call.
      displayImmediate();
      final Object[] parms = { msg, new Integer(getCurrWnd()) };
      callJsCmd(false, "writeToMessageBox", parms);
   }

   /**
    * Sends both window number and property letter as strings; the reply is cut at its decimal
    * point by str2Int, e.g. "120.5" gives 120.
    */
   protected int win_prop_get(int winNum, char propName) {

      String STR_winNum = winNum + "";
      String STR_propName = propName + "";

      final Object[] parms = { STR_winNum, STR_propName };
      Object obj = callJsCmd(false, "getWinProp", parms);
      String result = obj.toString();
      return str2Int(result);
   }

   protected void setCurrWnd(int currWinNum) {

      // Only a real change calls the page; the field is updated before the call, and the prefix
      // becomes e.g. "window.mainWnd.windowsArray[3]." for window 3.
      if (this.currWinNum != currWinNum) {
         final Object[] parms = { new Integer(currWinNum) };

         this.currWinNum = currWinNum;

         callJsCmd(false, "setCurrWnd", parms);

         jsCmdPrefix = "window.mainWnd.windowsArray[" + this.currWinNum + "].";
      }
   }

   protected int getCurrWnd() {
      return currWinNum;
   }

   /**
    * Makes sure both vectors have an entry at index windowSize, filling every lower index first by
    * recursion; e.g. with 0 entries, addWnd(2) inserts at 0, then 1, then 2, while an index
    * already present returns at once.
    */
   protected void addWnd(int windowSize) {

      if (jsCommands.size() > windowSize)
         return;

      while (jsCommands.size() < windowSize)
         addWnd(jsCommands.size());

      jsCommands.insertElementAt(new StringBuffer(), windowSize);
      jsLastCommandType.insertElementAt(new Boolean(false), windowSize);
   }

   protected String getXML() {

      // When the client is not yet scrambled and the page text does not start with "<" after
      // trimming, scrambling is switched on for the client, and from then on every later getXML
      // reply is unscrambled.
      String content = (String) callJsCmd(false, "getXML", null);

      if (!clientManager.isScrambled() && (!content.trim().startsWith("<")))
         clientManager.setScramble();

      if (clientManager.isScrambled())
         content = clientManager.getXMLParser().unScramble(content);

      return content;
   }

   protected String getCharset() {

      // return context language mime charset
      String charset = clientManager.getEnvironment().getCharset();
      // The environment's charset takes precedence; the page charset captured by init is only a
      // fallback.
      if (charset == null)
         charset = HTMLcharset;

      return charset;
   }

   /**
    * Asks the page for the control's CSS class or inline style in the current window prefix; a
    * null result, which executeJs_call maps to UNDEFINED, becomes an empty string.
    */
   private String getCss(Control control, boolean getClass) {
      Object css;
      final Object prms[] = { control.getName(), getPrefix() };
      if (getClass)
         css = callJsCmd(false, "getCtrlCssClass", prms);
      else
         css = callJsCmd(false, "getCtrlCssStyle", prms);
      String cssStr = css.toString();
      if (cssStr == null || cssStr.equals(UNDEFINED))
         cssStr = "";
      return cssStr;
   }

   protected boolean evalUserObj(String jvmAlias, String method, Task task) {
      int saveWnd = this.beforeGUICommands(task);
      boolean returnValue = true;
      try {
         StringBuffer cmd = new StringBuffer();
         // Produces e.g. "window.document.all[\"x\"].setAttribute(m);" with the method text
         // inserted verbatim as the argument list; it is only queued, on the task's window because
         // the switch happens before queueing.
         cmd.append(getPrefix()).append(getFullName(jvmAlias)).append(
               ".setAttribute(").append(method).append(");");
         addJSCommand(cmd.toString());
      } finally {
         afterGUICommands(saveWnd);
      }
      return returnValue;
   }

   /**
    * Runs the text as a JavaScript expression through evalUserFunc; any exception is turned into a
    * false return.
    */
   protected boolean evalUserObj(String method, Task task) {
      boolean result = true;
      try {
         this.evalUserFunc(method, task);
      } catch (Exception e) {
         result = false;
      }
      return result;
   }

   /**
    * E.g. window 2, control "c" and prefix "window." give "selectRow(2, 'c', 'window.', true)"; a
    * null name gives "selectRow(null)".
    */
   private String getCommandForSelectRow(String controlName,
         boolean calledFromJava) {
      String parms;
      if (controlName != null) {
         parms = getCurrWnd() + ", '" + controlName + "', '" + getPrefix()
               + "', " + calledFromJava;
      } else {
         parms = "null";
      }

      return "selectRow(" + parms + ")";
   }

   protected void clearJSqueue(int indexInVector) {
      // Discards the window's pending script without running it; an index with no buffer yet is
      // ignored.
      if (indexInVector < jsCommands.size())
         ((StringBuffer) jsCommands.elementAt(indexInVector)).setLength(0);
   }

   protected void displayRow(Control control, boolean display) {
      final String option = "displayRow(\"" + control.getName() + "\", "
            + display + ")";
      addJSCommand(option);
   }

   /**
    * Each s1 entry is replaced by the s2 entry at the same index, turning escaped separators and
    * the numeric entity forms into plain characters or JavaScript string escapes; e.g. "&#044;"
    * becomes "," and a newline becomes backslash-n.
    */
   private String makePrintableOptions(String option) {
      final String[] s1 = { "\\\\", "\\", "\\-", "\\,", "\n", "\r", "'", "\"",
            "\000", "&#044;", "&#092;", "&#045;" };
      final String[] s2 = { "\\\\", "\\\\", "-", ",", "\\n", "\\r", "\\'",
            "\\\"", "\\0", ",", "\\\\", "-" };
      return xmlParser.searchAndReplace(option, s1, s2);
   }

   protected String getCtrlIds(String controls) {
      String result = "";
      // An empty list returns "" without calling the page; otherwise the ids are resolved in the
      // window of the first task of the current MGData.
      if (controls.length() == 0)
         return result;
      MGData currMgd = clientManager.getMgDataTab().getCurrMGData();
      Task firstTask = currMgd.getFirstTask();

      Object recievedObj = null;

      Object[] prms = { controls, new Integer(firstTask.getWinNum()) };
      recievedObj = callJsCmd(false, "getCtrlIds", prms);
      result = recievedObj.toString();
      return result;
   }

   protected void setCtrlVal(Control control, String newValue) {
      // Writes through a direct page call, not the queue, so it can reach the page before commands
      // still waiting in the queue.
      int saveWnd = this.beforeGUICommands(control.getTask());
      try {
         final Object[] params = { control.getName(), newValue, getPrefix() };
         callJsCmd(false, "writeToControl", params);
      } finally {
         afterGUICommands(saveWnd);
      }
   }

   protected String getCtrlVal(Control control) {
      // The queue is flushed first so pending writes to the control are applied before its value
      // is read.
      this.execJSqueue();
      String result = "";
      int saveWnd = this.beforeGUICommands(control.getTask());
      try {
         final Object[] params = { getPrefix(), control.getName() };
         result = callJsCmd(false, "getControlValue", params).toString();
      } finally {
         afterGUICommands(saveWnd);
      }
      return result;
   }

   protected boolean isAborting() {
      return aborting;
   }

   protected void addProcessingToNonMagicCtrls() {

      addJSCommand("addProcessingToNonMagicCtrls(\"" + currWinNum + "\")");
   }

   protected void setDisplayMagicHelp(String value) {

      setAttr("window", "displayMagicHelp", value);
   }

   protected void showHelp(String helpUrl) {

      final Object[] params = { new Integer(currWinNum), helpUrl };

      // A null or empty URL returns without any page call; after the help page is shown,
      // helpServed is set on the page by setHelpServed.
      if ((helpUrl == null) || (helpUrl.length() == 0))
         return;

      callJsCmd(false, "displayUrlHelp", params);

      setHelpServed();
   }

   private void print2Console(String str) {
      // Splits the text on ";" and writes each piece to the QC log as a separate line.
      Vector err = XMLparser.getTokens(str, ";");
      for (int i = 0; i < err.size(); i++)
         clientManager.writeQcToLog(err.elementAt(i).toString());
   }

   protected boolean getAstraRecord() {
      // check if current record is in select mode (astra)
      Object result = getVarValue("ASTRA");
      if (result instanceof Boolean && ((Boolean) result).booleanValue())
         return true;
      return false;
   }

   /** For opened url. */
   protected void openNewBrowserWindowURLctrl(Control control) {
      String control_name = control.getName();
      String option = "openNewBrowserWindowURLctrl('" + control_name + "', "
            + getCurrWnd() + ")";
      // Queued as a plain script fragment on the current window.
      addJSCommand(option, false);
   }

   protected long getChangeJSTimestamp() {
      return changeJSTimestamp;
   }

   protected boolean magicWindowExists(int winNum) {

      String result;

      Object[] parms = { new Integer(winNum) };

      result = (String) callJsCmd(false, "magicWindowExists", parms);

      // Only the exact string "1" counts as existing; null or any other reply gives false.
      if ((result != null) && (result.equals("1")))
         return true;

      return false;
   }

   protected void setChangeJSTimestamp() {
      changeJSTimestamp = System.currentTimeMillis();
   }

   protected void displayImmediate() {
      // Acts only after writeToStatus has set the flag; execJSqueue clears it again.
      if (displayJSQueue)
         execJSqueue();
   }

   protected void setHelpServed() {
      setAttr("window", "helpServed", "true");
   }

   private Object callJsCmd(boolean iseval, String jsCmd, Object[] parms) {

      // Non-eval calls carry the CURR_WND_NOT_USED id; eval calls run in the current window.
      if (!iseval) {
         return callJsCmd(iseval, jsCmd, parms, CURR_WND_NOT_USED);
      } else {
         return callJsCmd(iseval, jsCmd, parms, getCurrWnd());

      }
   }

   private Object callJsCmd(boolean iseval, String jsCmd, Object[] parms,
         int wndId) {

      String thread = Thread.currentThread().getName();
      Object result = null;
      Object[] guiCmd;
      MGData mgData;

      // While aborting, nothing reaches the page and every caller receives null.
      if (aborting)
         return null;

      long beginTime = System.currentTimeMillis();

      clientManager.writePerfToLog(">>>>Started GUI command");

      // A name like "MG_THREAD_5" selects slot 5: the command is queued in that slot's MGData and
      // this thread waits, since it does not call the page itself; a missing MGData gives null.
      if ((thread.length() >= "MG_THREAD_".length())
            && (thread.substring(0, "MG_THREAD_".length()).equals("MG_THREAD_"))) {
         int slotId = Integer.parseInt(thread.substring("MG_THREAD_".length()));
         mgData = clientManager.getMgDataTab().getMGData(slotId);
         if (mgData == null)
            return null;
         // Array layout read by executeGuiCommands: [0] eval flag, [1] command text, [2]
         // parameters, and for eval only [3] the window id.
         if (iseval) {
            guiCmd = new Object[4];
            guiCmd[3] = new Integer(wndId);
         } else
            guiCmd = new Object[3];

         guiCmd[0] = new Boolean(iseval);
         guiCmd[1] = jsCmd;
         guiCmd[2] = parms;

         mgData.putGuiCmd(guiCmd);

         // Blocks until executeGuiCommands signals after storing the result, or until
         // interruptGuiCmd wakes the wait; either way the result is read from the shared slot.
         guiResultReady.startWait(-1);

         result = guiResultObj;

      } else {

         // On the main thread, window 0 evals directly on browserWindow; other windows eval
         // through the page's execInWnd function, while non-eval calls always call the named page
         // function.
         if (wndId == 0) {

            try {

               if (iseval) {
                  result = executeJs_eval(jsCmd);
               } else
                  result = executeJs_call(jsCmd, parms);
            } catch (Exception jsException) {
               // A page exception is only logged; result stays null and is returned as such.
               clientManager
                     .writeQcToLog("in guiManager.callJsCmd() main window not evaluated");
            }
         } else
            try {

               if (iseval) {
                  Object[] arr = { new Integer(wndId), jsCmd };
                  result = executeJs_call("execInWnd", arr);
               } else
                  result = executeJs_call(jsCmd, parms);

            } catch (Exception jsException) {

               clientManager
                     .writeQcToLog("in guiManager.callJsCmd() child window not evaluated from the main");
            }
      }

      clientManager.writePerfToLog("<<<<Finished GUI command ("
            + (System.currentTimeMillis() - beginTime) + ")");

      return result;
   }

   protected void interruptGuiCmd(int slotId) {

      // Only the slot marked by isParkable can be woken; after waking it, one entry is taken from
      // the JS events queue with get(true).
      if (idInterruptedGuiCmd == slotId) {
         guiResultReady.interrupt();
         clientManager.getEventsManager().getJSEventsQueue().get(true);
      }
   }

   protected int win_ctrl_get_focused_data(Task task, int prop_id,
         String ctrlName) {

      int winNum = task.getWinNum();

      Object[] parms = new Object[3];

      // Without a name, the task's last parked control is used; if there is none, 0 is returned
      // with no page call.
      if ((ctrlName == null) || (ctrlName.length() == 0)) {

         Control control = null;

         control = task.getLastParkedCtrl();

         if (control == null)
            return 0;

         ctrlName = control.getName();
      }

      // winNum
      parms[0] = winNum + "";

      // ctrlName
      parms[1] = ctrlName;

      // prop name
      switch (prop_id) {
      // Property codes map to DOM names: 249 clientHeight, 248 clientWidth, 244 offsetLeft, 245
      // offsetTop; any other code returns 0 without a page call.
      case 249:
         parms[2] = "clientHeight";
         break;
      case 248:
         parms[2] = "clientWidth";
         break;
      case 244:
         parms[2] = "offsetLeft";
         break;
      case 245:
         parms[2] = "offsetTop";
         break;
      default:
         return 0;
      }

      Object retVal = callJsCmd(false, "getControlProp", parms);

      // Fractional pixel values are cut by str2Int, e.g. "33.75" gives 33.
      return str2Int(retVal.toString());
   }

   /**
    * Returns the full name of the control in javascript.
    * 
    * @return java.lang.String
    * @param name
    *           java.lang.String
    */
   protected String getFullName(String name) {
      // E.g. "fld" gives document.all["fld"]; the name is inserted without escaping.
      String s = new StringBuffer().append("document.all[\"").append(name)
            .append("\"]").toString();
      return s;
   }

   private void setInterruptGuiCmd(int slotId) {
      idInterruptedGuiCmd = slotId;
   }

   protected void afterGUICommands(int saveWnd) {
      // Restores the window saved by beforeGUICommands; when it equals the current one, no page
      // call is made.
      if (saveWnd != getCurrWnd())
         setCurrWnd(saveWnd);
   }

   protected void gui_win_mouse_set(String curorType) {
      // Queued; the cursor name is placed inside single quotes unescaped.
      addJSCommand("setCursor('" + curorType + "')");
   }

   protected void setRadioChecked(Control control, String newValue) {
      // In COM mode a "19;" fragment carries the HTML id and value, with makePrintableCOM escaping
      // ";" so the value cannot split the fields; otherwise a setRadioChecked call with a
      // JavaScript-escaped value is queued.
      if (ClientManager.useCOM) {
         String format = "19;";
         format += control.getHtmlId() + ";" + makePrintableCOM(newValue)
               + ";";
         addJSCommand(format, true);
      } else {
         String name = control.getName();
         String format = "setRadioChecked(\"" + name + "\", \""
               + makePrintable(newValue) + "\")";
         addJSCommand(format);
      }
   }

   protected void setControlStyle(Control control, boolean readOnly,
         boolean onlyRows) {

      // For a repeatable control, onlyRows targets the name with a "_" suffix plus the table size,
      // so the page styles every row; in all other cases the single named control is styled with
      // row count "0".
      if (onlyRows) {
         if (control.isRepeatable()) {
            String command = "setControlsStyle (\"" + getCurrWnd() + "\", \""
                  + control.getControlName() + "_" + "\", \""
                  + control.getForm().getTableSize() + "\", \""
                  + ((readOnly) ? "true" : "false") + "\")";

            addJSCommand(command);
            return;
         }
      }

      String command = "setControlsStyle (\"" + getCurrWnd() + "\", \""
            + control.getName() + "\", " + "\"" + "0" + "\", "
            + "\"" + ((readOnly) ? "true" : "false") + "\")";

      addJSCommand(command);

   }

   protected void setAttr(String src, String attr, String value) {

      // Evaluated at once in the current window, e.g. "window.helpServed=true"; the value is
      // inserted raw, so a string value must already carry its own quotes.
      final String prop = src + "." + attr + "=" + value;
      callJsCmd(true, prop, null, getCurrWnd());
   }

   private Object executeJs_call(String jsCmd, Object[] parms) throws Exception {

      Object result = browserWindow.call(jsCmd, parms);
      // A null return is mapped to UNDEFINED; exceptions propagate to callJsCmd, which logs them.
      if (result == null)
         result = UNDEFINED;
      return result;
   }

   /** @param control: Control to be focused. */
   protected void setFocus(Control control) {
      boolean isParkable;
      String name = control.getName();
      // Nothing is queued for a task that is aborting or a control that cannot be parked.
      if (control.getTask().isAborting()) {
         return;
      }
      isParkable = control.isParkable();
      if (!isParkable) {
         return;
      }
      int saveWnd = this.beforeGUICommands(control.getTask());
      try {
         // Non-radio controls get a queued .focus() call; radios go through setRadioFocus with the
         // control's escaped value, so the page focuses the matching button.
         if (control.getType() != 'R') {
            // old focus
            addJSCommand(getFullName(name) + ".focus()");
         } else { // new radio focus
            // set focus to ctl and focusable radio field
            String value = makePrintable(control.getValue());
            String format = "setRadioFocus(\"" + name + "\", \"" + value
                  + "\")";
            addJSCommand(format);
         }
         // The control is recorded as last focused as soon as the focus command is queued, before
         // the page has actually run it.
         clientManager.setLastFocusedCtrl(control);
      } finally {
         afterGUICommands(saveWnd);
      }

   }

   /** @param control: The row, where the cursor should go. */
   protected void selectRow(Control control) {
      if (ClientManager.useCOM) {
         // COM mode queues a "20;" fragment with the HTML id; otherwise a selectRow call marked as
         // called from Java.
         addJSCommand("20;" + control.getHtmlId() + ";" + "0;", true);
      } else {
         String name = control.getName();
         String command = getCommandForSelectRow(name, true);
         addJSCommand(command);
      }
   }

   protected void openNewStandaloneWindow(String url, String winName) {
      // A null window name is sent as "".
      Object[] parms = { url, winName == null ? "" : winName };
      callJsCmd(false, "openNewBrowserWindow", parms);
   }

   protected void init(Applet applet, JSObject browserWindow) {

      // Must run before any other method: it stores the toolkit and browser window and clears the
      // aborting flag.
      toolkit = applet.getToolkit();

      this.browserWindow = browserWindow;

      aborting = false;
      try {
         HTMLcharset = (String) this.executeJs_call("getCharset", null);
      } catch (Exception e) {
         clientManager
               .writeQcToLog("in GUIManager.getCharset(): the charset wasn't found");
         // When the page cannot report its charset, the failure is logged and "8859_1" is used
         // instead.
         HTMLcharset = "8859_1";
      }
   }

   protected String openWin(int context_wnd_id, int winId, String frameName,
         String winName, boolean modal, boolean isParentDefined) {

      EventsManager eventsManager = clientManager.getEventsManager();

      // Slot 0 window id, slot 1 the prompt flag toggled by the polling loops, slot 2 the context
      // window, slot 3 the text the page can show when loading is slow.
      final Object[] divMsgParms = { new Integer(winId), new Boolean(false),
            new Integer(context_wnd_id),
            "The loading of the page is still in progress. Press OK to wait for its completion or Cancel to abort." };

      // The request is URL-encoded and every "%" then becomes "@", e.g. "a<b" becomes "a@3Cb";
      // URLEncoder.encode(String) uses the platform default encoding.
      String xmlOut = clientManager.buildXML(null);

      String xmlOutEnc = URLEncoder.encode(xmlOut);

      String serverParam = clientManager.getServer().getServerURL();

      xmlOutEnc = this.xmlParser.searchAndReplace(xmlOutEnc, new String[] { "%" },
                  new String[] { "@" });

      // Order expected by the page's openWin function: context window, target window, frame name,
      // window name, server URL, system, context id, session count, parent flag and encoded
      // request.
      Object[] parms = { new Integer(context_wnd_id),
            new Integer(winId), frameName,
            winName, serverParam,
            clientManager.getEnvironment().getSystem(), eventsManager.getContextId(),
            new Long(eventsManager.getSessionCount()), new Boolean(isParentDefined),
            xmlOutEnc, };

      clientManager
            .writeQcToLog("\nMESSAGE TO SERVER: (size = " + xmlOutEnc.length()
                  + ")\n" + xmlOut);

      String result = "";

      // State 'I' marks the load in progress until the polling ends and 'O' is set.
      setOpenWinState('I');

      callJsCmd(false, "openWin", parms);

      // Wait for load to complete

      long startTime = System.currentTimeMillis();

      // End-of-work is set on the events manager only for the duration of the polling, and cleared
      // once loading and data islands are done.
      eventsManager.setEndOfWork(true);

      // Same polling scheme as loadDataIslands: a 20 ms sleep per call to isLoadComplete, the
      // prompt flag sent once per 20 s, repeating while the page answers "0".
      do {

         // Wait a bit before checking for load complete
         try {
            Thread.sleep(20L);
         } catch (InterruptedException e) {
         }

         if (System.currentTimeMillis() - startTime > 20000L) {
            divMsgParms[1] = new Boolean(true);
         }

         result = (String) callJsCmd(false, "isLoadComplete", divMsgParms);

         if (((Boolean) (divMsgParms[1])).booleanValue()) {
            startTime = System.currentTimeMillis();
            divMsgParms[1] = new Boolean(false);
         }

      } while (result.equals("0")); // @@@ - this has to be somehow limited !!!

      // A "1" prefix means the page loaded, so the loop also waits for its data islands.
      if (result.startsWith("1")) {
         // Wait for xml data islands load complete
         loadDataIslands(divMsgParms);
      }

      eventsManager.setEndOfWork(false);

      setOpenWinState('O');

      // Body direction is read and cached only after loading is complete.
      setBodyDirection(winId);

      // Outcomes: "-2" throws; exactly "-1" returns ""; "-1" followed by data drops the first
      // three characters, loads the rest into the current window and refreshes every task; any
      // other reply initializes the new window and returns its reply.
      if (result.startsWith("-2")) {
         throw new Error(
               "Client cannot continue processing after aborting the content loading!");
      } else if (result.startsWith("-1")) {
         if (result.equals("-1")) {
            return "";
         } else {
            int currWnd;

            result = result.substring(3);

            if (clientManager.isScrambled())
               result = clientManager.getXMLParser().unScramble(result);

            clientManager.initData(result, getCurrWnd(), true,
                  true,
                  null,
                  null);

            currWnd = getCurrWnd();
            try {
               MGDataTable mgdTab = clientManager.getMgDataTab();

               Task task;

               mgdTab.startTasksIteration();

               while ((task = mgdTab.getNextTask()) != null)
                  task.refreshDisplay(false);

            } finally {
               // The current window is restored even if a task refresh throws.
               setCurrWnd(currWnd);
            }
            return "";
         }
      } else {
         result = (String) callJsCmd(
               false,
               "initNewWindow",
               new Object[] { new Boolean(modal), new Boolean(false),
                     new Integer(winId), new Integer(context_wnd_id) });
      }

      if (result != null)
         clientManager.writeQcToLog("\nREPLY FROM SERVER: (size = "
               + result.length() + ")\n" + result);

      return result;
   }

   protected void setMagicEvent(Task task) {
      int cw;
      // The window sent is the context task's window, or the current one for a null task; the page
      // is called only when the current window's MGData has unload state UNLOAD_STATE_NONE.
      if (task == null)
         cw = getCurrWnd();
      else
         cw = task.getContextTask().getWinNum();
      Object[] params = { new Boolean(true), new Integer(cw) };
      boolean isUnload = (clientManager.getMgDataTab().getMGData(getCurrWnd())
            .unloadState() == UNLOAD_STATE_NONE);
      if (isUnload) {
         callJsCmd(false, "setMagicEvent", params);
      }
      return;
   }

   private Object executeJs_eval(String jsCmd) throws Exception {

      // Evaluates in the top browser window; a null result becomes UNDEFINED.
      Object result = browserWindow.eval(jsCmd);
      if (result == null)
         result = UNDEFINED;
      return result;
   }

   protected void openWin(Task task, String origFrameName, String openUrl,
         Command currCmd, boolean modal) {
      MGData mgd = null;
      EventsManager eventsManager = clientManager.getEventsManager();

      MGDataTable mgdTab = clientManager.getMgDataTab();

      String frameName = null;

      boolean frameFound = false;

      boolean frameReplaced = false;

      if (clientManager.getIsSystemEvent())
         setMagicEvent(task);

      int context_wnd_id = task.getWinNum();

      // A window already found by name (id above 0) is turned into a frame target; otherwise a
      // name other than "__new" is checked as an existing frame, and an unknown name is kept as
      // the new window's name.
      int winId = mgdTab.locateWindow(origFrameName);
      if (winId > 0) {
         // open in a popup window to become a main frame
         final Object[] params2 = { new Integer(winId) };
         frameFound = true;
         callJsCmd(false, "setWinAsFrame", params2);
         frameName = origFrameName;
      } else {
         if (origFrameName != null && !origFrameName.equals("__new")) {
            if (frameExists(origFrameName))
               frameFound = true;
            else
               frameName = origFrameName;
         }
      }

      // Without a frame target, the next free index becomes the window id and the frame name is
      // emptied, which later marks the result as a new window.
      if (!frameFound) {
         winId = mgdTab.getSize();
         origFrameName = "";
      } else if (origFrameName != null) {
         // An unresolved id comes from the frame name: "_top" is window 0, any other name is
         // looked up, and a negative result falls back to a new window index.
         if (winId == -1) {
            if (origFrameName.equals("_top"))
               winId = 0;
            else
               winId = mgdTab.locateFrame(origFrameName);
         }

         if (winId < 0) // frame not found - open new window
            winId = mgdTab.getSize();

         else {// winId >= 0
            Command cmd;
            boolean descendent;
            frameReplaced = true;
            mgd = mgdTab.getMGData(winId);
            // Unknown aborts are ignored while the replaced frame is torn down; the flag is
            // cleared after initData.
            eventsManager.setIgnoreUnknownAbort(true);

            // open in a frame that will be replaced by the new content
            if (!mgd.isAborting()) {
               // A task may not replace a frame that holds one of its ancestors; that case throws
               // an Error.
               descendent = task.isDescendentOf(mgd.getFirstTask());
               if (descendent)
                  throw new Error(
                        "in GUIManager.openWin() a child task cannot overlay its ancestor (frame name = '"
                              + origFrameName + "')");

               // Replacing window 0 ends the main task and hands the URL either to
               // failTaskOverlay, when execution is stopped, or to an unload command; both return
               // without the server call below.
               if (winId == 0) // open main
               {
                  Task mainTask = mgd.getFirstTask();
                  mainTask.endTask(true, true);

                  if (eventsManager.stopExecution()) {
                     eventsManager.failTaskOverlay(openUrl, mgd);
                     return;
                  } else {
                     cmd = Command.createUnloadCommand(clientManager);
                     cmd.execTopWindowOverlay(openUrl);
                     return;
                  }
               }

               // The frame's own MGData and then its descendants are aborted; a false from either
               // stops the open.
               if (!eventsManager.abortMgd(mgd, openUrl))
                  return;
            }
            if (!eventsManager.abortDescendentMgds(mgd, openUrl))
               return;
         }
      }

      // The pending command is added to the context window's server command table before the
      // request XML is built.
      if (currCmd != null)
         mgdTab.getMGData(context_wnd_id).getServerCmdsTab().addCmd(currCmd);
      // Queued script is flushed before the long blocking call, so the page reflects the current
      // state while loading.
      execJSqueue();

      // here call to server
      String serverResult = openWin(task.getWinNum(), winId, origFrameName,
            frameName, task.getContextTask().getMGData().isModal(),
            modal);

      // Empty, null or "undefined" replies skip all window setup.
      if ((serverResult != null) && (!serverResult.equals("undefined"))
            && (serverResult.length() > 0)) {
         boolean modalFlag = false;
         if (clientManager.isScrambled())
            serverResult = clientManager.getXMLParser().unScramble(
                  serverResult);
         String winData = "";
         // For a new window, modality comes from the context MGData or from a "<modal>1</modal>"
         // element in the page's window data.
         if (origFrameName.length() == 0) {
            winData = getWinDataXml(winId);
            modalFlag = task.getContextTask().getMGData().isModal();
            if (winData.indexOf("<modal>1</modal>") > -1)
               modalFlag = true;
         }

         // The displaying of the frame will be done after the initData

         int currWnd = getCurrWnd();

         try {
            // A garbage collection is requested when the heap's total size exceeds 30,000,000
            // bytes before the reply is loaded.
            if (java.lang.Runtime.getRuntime().totalMemory() > 30000000)
               java.lang.System.gc();

            clientManager.initData(serverResult, winId, false,
                  modalFlag, task, null);
         } finally {
            eventsManager.setIgnoreUnknownAbort(false);
         }

         MGData newMgd = mgdTab.getMGData(winId);

         newMgd.setFrameName(origFrameName);
         newMgd.setWinName(frameName);
         // Once the new MGData has its names, the page-side window slot is released with freeWnd.
         freeWindow(winId);

         // For a replaced frame, every ancestor of the old first task is redrawn, starting with
         // its parent and ending at the root.
         if (frameReplaced) {
            Task frameTask = mgd.getFirstTask();
            Task refreshTask = frameTask;

            while ((refreshTask = refreshTask.getParent()) != null) {
               refreshTask.refreshDisplay(false);
            }
         }

         // A modal window pushes itself on the modal stack and this thread waits for it to finish;
         // the current window and focus are then restored, focusing the first control when none
         // was recorded. A non-modal window just starts its program.
         if (magicWindowExists(winId)) {
            // open a popup window - start sub program
            if (modalFlag) {
               MGData parentMGD = task.getMGData();
               clientManager.modalWinsStackPush(winId);

               clientManager.resetClick();

               parentMGD.startSon();

               // wait for son
               parentMGD.waitForSon();

               // now restore parentWindowId to one of it sons or to her own
               clientManager.modalWinsStackPeek();
               clientManager.setCurrWindow(currWnd);

               Control lastFocusedControl = clientManager
                     .getLastFocusedControl();
               if (lastFocusedControl == null)
                  parentMGD.getFirstTask().moveToFirstCtrl();
               else
                  setFocus(lastFocusedControl);

            } else {
               clientManager.startProg();
            }
         }
      }
   }

   protected void setSelect(Control control) {
      // Only type 'T' controls are selected, and the command is queued on the task's window.
      if (control.getType() == 'T') {
         int saveWnd = this.beforeGUICommands(control.getTask());
         try {
            addJSCommand(getFullName(control.getName()) + ".select()");
         } finally {
            afterGUICommands(saveWnd);
         }
      }
   }

   protected void setUnselect(Control control) {
      if (control.getType() == 'T') {
         int saveWnd = this.beforeGUICommands(control.getTask());
         try {
            addJSCommand("unselect('" + getFullName(control.getName()) + "')");
         } finally {
            afterGUICommands(saveWnd);
         }
      }
   }

   protected void startTimer(int milliseconds, boolean isSingleShot) {

      // Zero or negative intervals are ignored; e.g. 500 ms, single shot, window 2 queues
      // "runMagicTimer(500, true, 2)".
      if (milliseconds <= 0)
         return;

      int currWnd = getCurrWnd();

      String cmd = "runMagicTimer(" + milliseconds + ", " + isSingleShot
            + ", " + currWnd + ")";
      addJSCommand(cmd);
   }

   protected void writeToStatus(int messageId) {
      String msg = clientManager.getMessageString(messageId);
      writeToStatus(msg);
   }

   protected void writeToStatus(String msg) {

      int currWndId = getCurrWnd();

      // Only window 0's text is stored for displayLastStatusMsg; the write is queued and the flag
      // makes the next displayImmediate flush it.
      if (currWndId == 0)
         statusMsg = msg;

      String cmd = "writeStatus " + "('" + makePrintable(msg) + "', "
            + currWndId + ")";
      addJSCommand(cmd);

      displayJSQueue = true;
   }

   protected void updateBordersVisibility(Control control, String rowLessForm) {

      // Only controls whose highlighting property is true get a border update; a null name sends
      // the argument list "null".
      if (control.checkProp(PROP_TYPE_HIGHLIGHTING, true)) {
         String name = "null";
         if (control.getName() != null)
            name = getCurrWnd() + ", '" + control.getName() + "', '"
                  + getPrefix() + "', '" + rowLessForm + "'";

         String command = "updateBordersVisibility(" + name + ")";
         addJSCommand(command);
      }
   }

   protected void saveControlToClick(String ctrl_name, String mode,
         String pos, int clickId) {

      Object parms[] = new Object[4];

      parms[0] = ctrl_name;
      parms[1] = mode;
      parms[2] = pos;
      parms[3] = new Integer(clickId);
      // Sent directly, not queued; the click id goes as an Integer.
      callJsCmd(false, "pushControlToClick", parms);
   }

   protected void addJSCommand(String js, int indexInVector, boolean isCOM) {

      MGData mgd = clientManager.getMgDataTab().getMGData(indexInVector);

      // Commands for a window with no MGData, one that is unloading or one that is aborting are
      // dropped without logging.
      if ((mgd == null) || mgd.unloadState() != UNLOAD_STATE_NONE || mgd.isAborting())
         return;

      if (js == null || js.length() == 0) {
         clientManager
               .writeErrorToLog("in guiManager.addJSCommand(): null or empty command");
         return;
      }

      // Grows both vectors so that the window index has a buffer.
      if (jsCommands.size() <= indexInVector)
         addWnd(indexInVector);

      StringBuffer currJsCommand = (StringBuffer) jsCommands
            .elementAt(indexInVector);

      // Joins fragments: plain fragments are separated by ";", switching to COM opens a
      // MGcom.ExecuteCmds string and switching back closes it; e.g. "a()", COM "19;x;y;", then
      // "b()" produce a();document.all.MGcom.ExecuteCmds("19;x;y;");b().
      if (currJsCommand.length() > 0) {
         // test if its the same type of command
         boolean lastCommandType = ((Boolean) jsLastCommandType
               .elementAt(indexInVector)).booleanValue();
         if (lastCommandType != isCOM) {
            if (isCOM) // last command is not COM - start a COM call
               currJsCommand.append(";document.all.MGcom.ExecuteCmds(\"");
            else // last command is COM - finish it
               currJsCommand.append("\");");
         } else if (!lastCommandType) // this is not COM command
            currJsCommand.append(";");
      } else {
         if (isCOM) // no previous COM command
            currJsCommand.append("document.all.MGcom.ExecuteCmds(\"");
      }

      // Records the type so the next call, or execJSqueue, knows whether a COM string is still
      // open.
      jsLastCommandType.setElementAt(new Boolean(isCOM), indexInVector);

      currJsCommand.append(js);
   }

   protected void addJSCommand(String js, boolean isCOM) {
      // Queued on the current window's buffer.
      addJSCommand(js, getCurrWnd(), isCOM);
   }

   protected void addJSCommand(String js) {
      addJSCommand(js, getCurrWnd(), false);
   }

   protected void addJSCommand(String js, int indexInVector) {
      addJSCommand(js, indexInVector, false);
   }

   /**
    * Return options string in browserSelect format
    * 
    * @param control
    * @param odd
    * @param even
    * @return String
    */
   protected String setOptionsToSelectCtrl(Control control, String[] odd,
         String[] even) {
      StringBuffer res = new StringBuffer();

      final String NameOfOption = "<OPTION value=";

      int oddLen = 0, evenLen = 0;
      if (odd != null)
         oddLen = odd.length;
      if (even != null)
         evenLen = even.length;
      int loops = oddLen + evenLen;
      int notInserted = 10;
      // More than 100 entries go to the page's setOptionsToSelectCtrl as one string of OPTION tags
      // instead of one Option.create statement per entry.
      if ((loops) > 100) {
         res.append("setOptionsToSelectCtrl(" + "'"
               + getFullName(control.getName()) + "'" + ", " + "'");
         for (int i = 0; i < loops; i++) {
            String index, value;
            if (i < oddLen) {
               index = "" + (-1 * (i + 1));
               value = makePrintableOptions(odd[i]);
            } else {
               index = "" + (i - oddLen);
               value = makePrintableOptions(even[i - oddLen]);
            }
            res.append(NameOfOption + "\"" + index + "\"" + ">");
            res.append(value);

            // we can't wait for magic to change and in list of values we can
            // get
            // the buffer too big
            if (i == notInserted && loops > i + 1)
               res.ensureCapacity(((res.length()) / (i + 1)) * loops);

         }
         res.append("'); ");

      } else {// the list is little - use the javascript option object

         String NameOfObject = getFullName(control.getName()) + ".options";
         res.append(NameOfObject + ".length=0; ");
         for (int i = 0; i < loops; i++) {
            String index, value;
            if (i < oddLen) {
               index = "" + (-1 * (i + 1));
               value = makePrintableOptions(odd[i]);
            } else {
               index = "" + (i - oddLen);
               value = makePrintableOptions(even[i - oddLen]);
            }
            res.append(NameOfObject + "[" + i
                  + "]=Option.create(" + "\"" + value + "\", " + "\"");
            res.append(index);
            res.append("\"); ");

            if (i == notInserted && loops > i + 1)
               res.ensureCapacity(((res.length()) / (i + 1)) * loops);

         }
      }

      // Repeatable controls in a highlighted table also get a selectRow call marked as not from
      // Java, deferred with setTimeout 0 so it runs after the options are filled.
      if (control.isRepeatable())
         if (control.getParentTable().checkProp(PROP_TYPE_HIGHLIGHTING,
               true))
            res.append("setTimeout(" + "\""
                  + getCommandForSelectRow(control.getName(), false) + "\""
                  + ",0);");

      return res.toString();
   }

   protected void openNewBrowserWindowURL(String url, String name,
         int context_wnd_id) {

      // URL and name are inserted raw, so callers must pass them already quoted as JavaScript
      // literals.
      String format = "openNewBrowserWindowURL(" + url + ", " + name + ","
            + context_wnd_id + ")";

      addJSCommand(format);

   }

   protected Object getVarValue(String varName) {

      String thread = Thread.currentThread().getName();

      // Only the main thread may read page variables; worker threads get an Error.
      if ((thread.length() >= "MG_THREAD_".length())
            && (thread.substring(0, "MG_THREAD_".length())
                  .equals("MG_THREAD_"))) {
         throw new Error(
               "in guiManager.getVarValue(): method should be called by the main thread only!");
      }

      Object result = null;

      try {
         // A failing lookup yields UNDEFINED instead of an exception.
         result = browserWindow.getMember(varName);
      } catch (Exception e) {
         result = UNDEFINED;
      }

      return result;
   }

   /**
    * Parses the part before the first "."; e.g. "42.9" gives 42, "-3.2" gives -3, and "" or ".5"
    * give 0 with no parse; non-numeric text throws NumberFormatException.
    */
   private int str2Int(String str) {
      int pointPos;
      int result = 0;
      pointPos = str.indexOf(".");
      if (pointPos == -1)
         pointPos = str.length();
      if (pointPos > 0)
         result = java.lang.Integer.parseInt(str.substring(0, pointPos));
      return result;
   }

   private String getPrefix() {
      return jsCmdPrefix;
   }

   protected String getFrameName(int winId) {

      Object[] parms = { new Integer(winId) };

      return (String) callJsCmd(false, "getFrameName", parms);
   }

   protected void setImage(Control control, String imageName) {
      if (imageName == null)
         imageName = "";
      // A null image name becomes "", and the name is escaped for the single-quoted literal.
      String format = "document.all." + control.getName() + ".src=" + "'"
            + makePrintable(imageName) + "'";
      addJSCommand(format);
   }

   protected void setCursorNow(boolean busyState, int winId) {

      String cursor = null;

      // Only COM mode sends a cursor; busy gives "wait" and idle "default".
      if (ClientManager.useCOM) {

         if (busyState)
            cursor = "wait";
         else
            cursor = "default";

         Object[] params = new Object[2];

         params[0] = new Integer(winId);
         params[1] = cursor;

         callJsCmd(false, "setCursorNow", params);
      }
   }

   protected String evalUserFunc(String functionName, String params,
         Task xtask) {
      String returnVal = "";
      int saveWnd = this.beforeGUICommands(xtask);
      // Built after the window switch, so the window number is the task's own.
      Object[] prms = { new Integer(getCurrWnd()), functionName.trim() };
      try {
         functionName = functionName.trim();
         if (functionName.length() != 0) {
            if (params == null)
               params = "";
            // The function is called only if the page reports it defined; "name(params);" is then
            // evaluated in the current window, with params inserted raw and "undefined" mapped to
            // "".
            String result = callJsCmd(false, "isDefinedFunction", prms)
                  .toString();
            if (!result.equals("0")) {
               StringBuffer str = new StringBuffer();
               str.append(functionName).append('(').append(params).append(");");
               result = callJsCmd(true, str.toString(), null, getCurrWnd())
                     .toString();
               if (result.equalsIgnoreCase(UNDEFINED))
                  result = "";
               returnVal = result;
            }
         }
      } finally {
         afterGUICommands(saveWnd);
      }
      return returnVal;
   }

   protected String evalUserFunc(String functionName, Task xtask) {
      String returnVal = "";
      int saveWnd = this.beforeGUICommands(xtask);
      try {
         // The text is evaluated as an expression in the task's window, and an "undefined" result
         // becomes "".
         String result = callJsCmd(true, functionName, null).toString();
         if (result.equalsIgnoreCase(UNDEFINED))
            result = "";
         returnVal = result;
      } finally {
         afterGUICommands(saveWnd);
      }
      return returnVal;
   }

   protected void executeGuiCommands(MGData xmgData, int context_wnd_id) {

      Object[] guiCmd = null;
      MGData mgData;

      if (xmgData != null)
         mgData = xmgData;
      else
         return;

      // Drains every command queued in the slot's MGData, running each on this thread and
      // signalling the waiting worker once per command.
      guiCmd = (Object[]) (mgData.getGuiCmd());
      try {
         while (guiCmd != null) {
            boolean isEvalCmd = ((Boolean) guiCmd[0]).booleanValue();

            if (clientManager.logGuiMsgs()) {
               clientManager.logit((isEvalCmd ? "eval command" : "")
                     + " on window " + mgData.getId() + ": " + (String) (guiCmd[1]));
               for (int i = 0; ((Object[]) (guiCmd[2]) != null)
                     && (i < ((Object[]) (guiCmd[2])).length); i++)
                  System.out.print(", " + ((Object[]) (guiCmd[2]))[i]);
               System.out.println();
            }

            // Eval commands go through execInWnd with the stored window id; others call the named
            // page function with the stored parameters.
            if (isEvalCmd)
               guiResultObj = executeJs_call("execInWnd", new Object[] {
                     guiCmd[3],
                     (String) (guiCmd[1]) });
            else
               guiResultObj = executeJs_call((String) (guiCmd[1]),
                     (Object[]) (guiCmd[2]));

            guiResultReady.signal();

            guiCmd = (Object[]) (mgData.getGuiCmd());
         }
      } catch (Exception e) {
         clientManager
               .writeErrorToLog("in GUIManager.executeGuiCommands(): " + e);
         guiResultObj = null;
         guiResultReady.signal();
      }

   }

   /**
    * Converts the special characters of a token according to the given mode.
    * 
    * @param entry
    *           java.lang.String
    */
   protected String makePrintableTokens(String entry, char makePrintable) {
      String result = "";
      final String[] s1 = { "\\", "-", "," };
      final String[] s2 = { "\\\\", "\\-", "\\," };
      final String[] s3 = { "&#092;", "&#045;", "&#044;" };
      // Modes: '\001' raw to entities, '\002' escaped to entities, '\003' entities to raw, '\004'
      // entities to escaped; e.g. mode 1 turns "a,b" into "a&#044;b", and other modes return the
      // input unchanged.
      switch (makePrintable) {
      case '\001':
         result = xmlParser.searchAndReplace(entry, s1, s3);
         break;
      case '\002':
         result = xmlParser.searchAndReplace(entry, s2, s3);
         break;
      case '\003':
         result = xmlParser.searchAndReplace(entry, s3, s1);
         break;
      case '\004':
         result = xmlParser.searchAndReplace(entry, s3, s2);
         break;
      default:
         result = entry;
         break;
      }

      return result;
   }

   protected void execJS(String jsCmd, int wndId) {

      // Window 0 is evaluated directly on browserWindow; any other id goes through execInWnd.
      callJsCmd(true, jsCmd, null, wndId);
   }

   protected void makePrintableTokens(Vector v, char makePrintable) {
      int size;
      // Replaces each element in place; a null vector is ignored, and every element must be a
      // String.
      if (v != null) {
         size = v.size();
         for (int i = 0; i < size; i++)
            v.setElementAt(makePrintableTokens((String) (v.elementAt(i)),
                  makePrintable), i);
      }
   }

   protected String getCurrStyle(Control control) {
      return getCss(control, false);
   }

   /** Escapes characters that are special in a javascript string literal. */
   protected String makePrintable(String entry) {
      String result = "";
      final String[] s1 = { "\n", "\r", "'", "\\", "\"", "\000" };
      final String[] s2 = { "\\n", "\\r", "\\'", "\\\\", "\\\"", "\\0" };
      result = xmlParser.searchAndReplace(entry, s1, s2);
      return result;
   }

   protected String makeURLPrintable(String entry) {
      String result = "";
      // Escapes for text that is unescaped twice: a newline becomes two backslashes and n, a
      // backslash becomes eight backslashes, and a comma gets two backslashes in front.
      final String[] s1 = { "\n", "\r", "'", "\\", "\"", "\000", "," };
      final String[] s2 = { "\\\\n", "\\\\r", "\\'", "\\\\\\\\\\\\\\\\",
            "\\\"", "\\\\0", "\\\\," };
      result = xmlParser.searchAndReplace(entry, s1, s2);
      return result;
   }

   /**
    * Checks if a control can accept a focus.
    */
   protected boolean isParkable(Control control) {
      Object result = null;
      int saveWnd = this.beforeGUICommands(control.getTask());
      try {
         MGData mgd = control.getTask().getMGData();
         // A window that is unloading counts every control as parkable, with no page call.
         if (mgd.unloadState() != UNLOAD_STATE_NONE)
            return true;
         Object[] params = {
               control.getName(), new Integer(getCurrWnd()) };
         // When the task does not start a process, its slot is marked so interruptGuiCmd can wake
         // this call; the mark is cleared right after.
         if (!(control.getTask().startProcess()))
            setInterruptGuiCmd(control.getTask().getMGData().getId());
         result = callJsCmd(false, "isParkable", params);
         setInterruptGuiCmd(-1);
         // A non-Boolean reply, including null from an aborted or interrupted call, counts as
         // parkable.
         if (result instanceof Boolean)
            return ((Boolean) result).booleanValue();
      } finally {
         afterGUICommands(saveWnd);
      }
      return true;
   }

   protected void obtainFocus(int newCurrWinId) {
      Object[] parms = { new Integer(newCurrWinId), new Boolean(true) };
      // The page returns the window that actually got focus as a Double; it is stored without
      // setCurrWnd, so the script prefix stays as it was.
      Double currWnd = (Double) callJsCmd(false, "obtainFocus", parms);
      this.currWinNum = (int) (currWnd.doubleValue());

      return;
   }

   protected void setCloseOption(boolean on, int winNum, boolean withSleep) {
      String format;
      if (on)
         format = "21;1;";
      else {
         format = "21;0;";
      }
      // Only COM mode sends the option: withSleep calls setCOption on that window at once,
      // otherwise the call is queued on that window's buffer.
      if (ClientManager.useCOM) {
         if (withSleep)
            callJsCmd(false, "setCOption", new Object[] {
                  new Integer(winNum), format
                  }, winNum);
         else
            addJSCommand("setCOption(" + "\"" + winNum + "\"" + "," + "\""
                  + format + "\"" + ")", winNum);

      }
   }

   /**
    * @param winNum
    * @return String
    */
   protected String getBodyDirection(int winNum) {
      // Returns null for a window whose direction has not been read by openWin.
      String result = (String) directions.get(new Long(winNum));
      return result;
   }

   /**
    * Reads the body direction of the window from the browser and stores it.
    */
   private void setBodyDirection(int winNum) {
      Object retVal = null;
      Object[] params = { new Integer(winNum) };
      Long ll = new Long(winNum);
      // The old entry is removed before the page is asked, and the new value is then stored under
      // the same key.
      directions.remove(ll);
      retVal = callJsCmd(false, "getBodyDirection", params);
      directions.put(ll, (String) retVal);
   }

   protected void freeWindow(int winId) {
      Object[] params = { new Integer(winId) };
      callJsCmd(false, "freeWnd", params);
   }

   protected void displayLastStatusMsg() {
      Object[] msg = null;
      // Writes the stored window-0 status directly to window 0, only when a status write is
      // pending, and clears the flag.
      if (displayJSQueue) {
         msg = new Object[] { statusMsg, new Integer(0) };
         callJsCmd(false, "writeStatus", msg);
         displayJSQueue = false;
      }
   }

   /** For radio only. */
   protected boolean isRadioGroupChecked(Control control) {
      boolean result = true;
      Object rcvdObj = null;
      final Object[] prms = { control.getName(), getPrefix() };
      // Non-radio controls return false without asking the page.
      if (control.getType() != 'R')
         result = false;
      else {
         rcvdObj = callJsCmd(false, "isRadioGroupChecked", prms);
         result = ((Boolean) rcvdObj).booleanValue();
      }
      return result;
   }

   /** For radio only. */
   protected String getRadioFocused(Control control) {
      final Object[] prms = { control.getName(), getPrefix() };
      String result = callJsCmd(false, "getRadioFocused", prms).toString();
      // A null reply stays "null"; numbers are normalized, e.g. "2.0" becomes "2".
      if (result == null || result.equalsIgnoreCase("null"))
         result = "null";
      else {
         int inte = str2Int(result);
         result = "" + inte;
      }
      return result;
   }

   protected GUIManager(ClientManager clientManager) {
      super();
      this.clientManager = clientManager;
      // The parser comes from the client manager, which must already provide one; the directions
      // table starts with capacity 10.
      this.xmlParser = this.clientManager.getXMLParser();
      directions = new Hashtable(10);
   }

   protected boolean confirm(int messageId) {
      String message = clientManager.getMessageString(messageId);
      // The message is escaped because it is placed inside a double-quoted literal in the eval
      // text.
      message = makePrintable(message);

      Boolean retVal = (Boolean) callJsCmd(true, "showConfirm(null, \""
            + message + "\")", null);

      return retVal.booleanValue();

   }

   protected boolean moveInField(Control control, char keyCode) {
      boolean result = true;
      char type = control.getType();

      Task contextTask = control.getTask();
      // Type 'S' controls and unloading windows return true without asking the page.
      if ((type == 'S') || (contextTask.getMGData().unloadState() != UNLOAD_STATE_NONE))
         return result;

      Object retVal = null;
      int saveWnd = this.beforeGUICommands(contextTask);
      try {
         // Non-radio controls send the key as a one-character string; radios use a separate page
         // function; a non-Boolean reply keeps true.
         if (type != 'R') {
            final Object[] param = { control.getName(),
                  new StringBuffer().append(keyCode + "").toString(),
                  getPrefix() };
            retVal = callJsCmd(false, "setCursorInField", param);
         } else {
            final Object[] va = { control.getName(), getPrefix() };
            retVal = callJsCmd(false, "setCursorInRadioField", va);
         }
         if (retVal instanceof Boolean) {
            result = ((Boolean) retVal).booleanValue();
         }

      } finally {
         afterGUICommands(saveWnd);
      }
      return result;
   }

   protected void setReadOnlyControl(Control control, boolean readOnly) {
      // Only type 'T' controls change; COM mode queues a "9;" fragment ending in "1;" or "0;",
      // otherwise a setReadOnlyControl call.
      if (control.getType() == 'T') {
         String format;
         if (ClientManager.useCOM) {
            format = "9;";
            format += control.getHtmlId()
                  + ((readOnly) ? ";" + "1" + ";" : ";" + "0" + ";");
            addJSCommand(format, true);
         } else {
            format = "setReadOnlyControl(\"" + control.getName() + "\", "
                  + readOnly + ")";
            addJSCommand(format);
         }
      }
   }

   protected String getWinDataXml(int winId) {

      Object retVal = callJsCmd(false, "getWinDataXml",
            new Object[] { new Integer(winId) });
      // Any non-String reply, such as UNDEFINED's replacement or null, gives "".
      if (retVal instanceof String)
         return (String) retVal;

      return "";
   }

   protected String makePrintableCOM(String s) {
      String result = "";
      // Like makePrintable but also escapes ";", which separates fields in COM fragments, and
      // doubles the escaping of backslashes and NUL.
      final String[] s1 = { "\n", "\r", "'", "\\", "\"", "\000", ";" };
      final String[] s2 = { "\\n", "\\r", "\\'", "\\\\\\\\", "\\\"",
            "\\\\0", "\\\\;" };
      result = xmlParser.searchAndReplace(s, s1, s2);
      return result;
   }

   protected void execJSqueue() {
      // Runs each window's pending text as one eval, including for indices with no MGData, but
      // skips aborting or unloading windows; every non-empty buffer is cleared either way, so
      // skipped text is discarded.
      displayJSQueue = false;

      for (int i = 0; i < jsCommands.size(); i++) {
         MGData mgd = clientManager.getMgDataTab().getMGData(i);
         StringBuffer int_command = (StringBuffer) jsCommands.elementAt(i);
         int len = int_command.length();
         if (len != 0) { // sending to browser
            if ((mgd == null)
                  || (!mgd.isAborting() && (mgd.unloadState() == UNLOAD_STATE_NONE))) {
                  // An open MGcom.ExecuteCmds string is closed before evaluation; the stale type
                  // flag is only consulted again once the buffer is non-empty.
                  if (((Boolean) (jsLastCommandType.elementAt(i)))
                        .booleanValue()) { // last command not finished
                     int_command.append("\")");
                  }
                  execJS(int_command.toString(), i);
            }
            int_command.setLength(0);
         }
      }
   }

   protected String makeURLPrintableCOM(String entry) {
      String result = "";
      // Escapes for text passing through more unescaping layers than makeURLPrintable: backslashes
      // become sixteen, newlines, returns and NULs get four backslashes, and ";" and "," are
      // escaped too.
      final String[] s1 = { "\n", "\r", "'", "\\", "\"", "\000", ";", "," };
      final String[] s2 = { "\\\\\\\\n", "\\\\\\\\r", "\\'",
            "\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\", "\\\"",
            "\\\\\\\\0", "\\\\;", "\\\\\\\\," };
      result = xmlParser.searchAndReplace(entry, s1, s2);
      return result;
   }

   protected void beep() {
      // Uses the toolkit stored by init.
      toolkit.beep();
   }

   protected void setAborting() {
      aborting = true;
   }

   protected String getCurrClass(Control control) {
      return getCss(control, true);
   }

   protected void abort(String win_xml, boolean isFromServer,
         boolean withLoop, String url) {
      JSeventDetails jsed = this.clientManager.getMouseDownJsed();
      // The popup check is true only when a mouse-down event exists and its control is of type
      // 'H'.
      Boolean checkPopup = new Boolean(((jsed == null) || (jsed.ctrl.getType() != 'H'))?false:true);
      // Server-side aborts go to abortURL with the loop flag, the URL and the popup check; others
      // go to abortHTML with the URL.
      if (isFromServer) {
         Object[] params = { win_xml, new Integer(getCurrWnd()),
               new Boolean(withLoop), url, checkPopup };
         callJsCmd(false, "abortURL", params);
      } else {
         Object[] params = { win_xml, new Integer(getCurrWnd()), url };
         callJsCmd(false, "abortHTML", params);
      }
   }

   protected boolean abort() {
      Object result;

      Object[] params = { new Integer(getCurrWnd()) };

      result = callJsCmd(false, "abortClose", params);

      // The page's answer is cast to Boolean, and its value is returned.
      return ((Boolean) result).booleanValue();
   }

   protected String getTableIDs(Vector ids, String type) {
      // Wraps each id in "#+%" markers with the window prefix and document.all path, e.g.
      // "#+%window.document.all[\"t1\"]#+%"; an empty list sends "#+%#+%".
      String prefix = "#+%";
      String postfix = prefix;
      int sz = ids.size();
      StringBuffer ret = new StringBuffer();
      if (sz != 0) {
         for (int i = 0; i < sz; i++)
            ret.append(prefix + getPrefix()
                  + getFullName((String) (ids.elementAt(i))));
         ret.append(postfix);
      } else
         ret.append(prefix + postfix);

      Object result = callJsCmd(false, "getMagicTableIDs", new Object[] {
            ret.toString(), type });
      if (result == null)
         return null;
      return ((String) result);
   }

   /**
    * Sets how the new window will be opened.
    */
   protected boolean main_set_mdi_size(int size) {
      // The size goes as a string, and the method returns true whatever the page does.
      callJsCmd(false, "setMinMaxWin", new Object[] { size + "" });
      return true;

   }

   /**
    * Makes a value valid as an option for source code line
    */
   protected String makeValueOptions(String entry) {
      String result = "";
      // Undoes escaped separators, e.g. "a\,b" becomes "a,b" and a doubled backslash becomes one.
      final String[] s1 = { "\\\\", "\\-", "\\," };
      final String[] s2 = { "\\", "-", "," };
      result = xmlParser.searchAndReplace(entry, s1, s2);
      return result;
   }

   /** Returns the client width or height of the page body. */
   protected String getFormSize(int what) {
      String prExpr = getPrefix();
      StringBuffer word = new StringBuffer().append(prExpr)
            .append("document.body.");
      // Evaluates e.g. "window.document.body.clientWidth" in the current window; an unknown
      // property code is logged and gives "0".
      switch (what) {
      case PROP_TYPE_WIDTH:
         prExpr = word.append("clientWidth").toString();
         break;
      case PROP_TYPE_HEIGHT:
         prExpr = word.append("clientHeight").toString();
         break;
      default:
         clientManager.writeQcToLog(new StringBuffer().append(
               "GUIManager.getFormSize() there is no Form property for ")
               .append(what).toString());
         return "0";
      }
      Object retVal = callJsCmd(true, prExpr, null, getCurrWnd());
      return retVal.toString();
   }

   /** Returns array of data island.0 - format 1 - data */
   protected String[] getXMLIslandData(int currentWnd, int contextWndId,
         String src) {

      // Same polling scheme as openWin, but here the prompt flag sits in slot 2 because slot 0
      // holds the island source.
      final Object[] divMsgParms = {
            src,
            new Integer(currentWnd),
            new Boolean(false),
            new Integer(contextWndId),
            "The loading of the xml data island is still in progress. Press OK to wait for its completion or Cancel to abort." };
      String retVal = null;
      String[] res = null;
      Enumeration objRef;

      res = new String[2];

      long startTime = System.currentTimeMillis();
      do {
         // Wait a bit before checking for load complete
         try {
            Thread.sleep(20L);
         } catch (InterruptedException e) {
         }

         if (System.currentTimeMillis() - startTime > 20000L)
            divMsgParms[2] = new Boolean(true);

         retVal = (String) (callJsCmd(false, "isIslandLoadComplete",
               divMsgParms));

         if (((Boolean) (divMsgParms[2])).booleanValue()) {
            startTime = System.currentTimeMillis();
            divMsgParms[2] = new Boolean(false);
         }

      } while (retVal.equals("0"));

      if (retVal.startsWith("-2"))
         throw new Error(
               "Client cannot continue processing after aborting the content loading!");

      // After the "-2" check, the second comma-separated token is taken as the format and
      // everything from "<empty>" onward as the data.
      objRef = xmlParser.getReflist(retVal, ',', false, 2);

      objRef.nextElement();

      res[0] = (String) objRef.nextElement();
      res[1] = retVal.substring(retVal.indexOf("<empty>"));

      return res;
   }

   protected boolean frameExists(String frameName) {
      Object[] params = { frameName };
      // "_top" always exists, with no page call.
      if ((frameName != null) && (frameName.equals("_top")))
         return true;
      Boolean retVal = (Boolean) callJsCmd(false, "frameExists", params);
      return retVal.booleanValue();
   }

   protected void setOpenWinState(char openWinState) {
      this.openWinState = openWinState;
   }

   protected char getOpenWinState() {
      return this.openWinState;
   }

   /** Sends a numeric value to the control in the browser. */
   protected void setNumToCtrl(Control control, int intSize, int intScale,
         String numString) {
      String name = control.getControlName();
      int nmbrOfRows;
      final Integer id = new Integer(getCurrWnd());
      boolean found = true;
      // Repeatable 'M' and 'O' controls address every row with the name plus "_" and the table
      // size; non-repeatable ones use row count 0, and type 'A' is included only when
      // highlighting, adding a trailing true argument.
      if (control.isRepeatable()) {
         nmbrOfRows = control.getForm().getTableSize();
         if ((control.getType() == 'M') || (control.getType() == 'O'))
            addJSCommand("setNumberToControl(\"" + name + "_\", \"" + intSize
                  + "\", \"" + intScale + "\", \"" + numString + "\", \""
                  + nmbrOfRows + "\", " + "\"" + id + "\", " + "\""
                  + control.getType() + "\"" + ")");
      } else {
         nmbrOfRows = 0; // for js compatibility: NOT_REPEATABLE
         if ((control.getType() == 'M') || (control.getType() == 'O')
               || ((control.getType() == 'A') && control.checkProp(
                     PROP_TYPE_HIGHLIGHTING, true))) {
            String command = "setNumberToControl(\"" + name + "\", \""
                  + intSize + "\", \"" + intScale + "\", \"" + numString
                  + "\", \"" + nmbrOfRows + "\", " + "\"" + id + "\", "
                  + "\"" + control.getType() + "\"";
            if ((control.getType() == 'A')
                  && control.checkProp(PROP_TYPE_HIGHLIGHTING, true))
               command = command + ",true";
            command = command + ")";
            addJSCommand(command);
         }
      }
      if (!found)
         throw new Error(
               "in guiManager.setNumToCtrl(): Control not found on page.\nControl name:"
                     + name + " control number: " + intSize);
   }

   protected void writeServerAccess(long xmillis) {
      // writes the server access time
      if (clientManager.isServerAccess())
         execJS("document.all[\""
                     + "MG_SERVER_ACCESS" + "\"].value ="
                     + xmillis, 0);
   }

   protected String getPathToFrame(String frameName) {
      Object[] params = { frameName };
      // "_top" needs no path and returns "" with no page call.
      if ((frameName != null) && (frameName.equals("_top")))
         return "";
      String retVal = (String) callJsCmd(false, "getPathToFrame", params);
      return retVal;
   }
}
