/*
 * Represents one command exchanged between the browser client and the application server.
 * Server-sent commands are parsed by fillData, which calls initElements and getType, and are then
 * run locally by execute for the kinds it handles (O, A, S, V, P). Client-side commands come from
 * the static factories and are written out as an XML element by buildXML. Most fields start at a
 * sentinel (null, 0, Integer.MIN_VALUE or -1), and buildXML omits any attribute whose field still
 * holds its sentinel. The constructor pulls the GUI manager, XML parser and flow monitor from the
 * ClientManager, so that manager must already have them when a Command is created.
 */
package browserClient;

import java.awt.Rectangle;
import java.util.Vector;


public class Command implements ConstInterface, InternalInterface
{

/**
 * Holds a one-character kind code: getType maps server names to it, and the factories assign it
 * directly.
 */
private char 		type;

/**
 * When set, execute resolves this id to the calling task; otherwise that task stays null.
 */
private String		callingTaskId = null;
private String 		taskId = null;
/**
 * A non-null value marks the command as a replace-window command for isReplaceWindowCmd and
 * isBlocking.
 */
private String		oldId = null;
private String		newId = null;
private String		overlayTaskId = null;
private String 		handlerId = null;
private String		handlerTaskId = null;
private String 		obj = null;
private String 		fldId = null;
private String 		msg = null;
private String 		html = null;
private boolean		isModal = true;
private boolean 	isNull = false;
private String 		frame = null;
private String 		url = null;
private String 		srcTask = null;
private String 		value = null;
private ArgumentsList	varList = null;
private int 		magicEvent = 0;
/**
 * Integer.MIN_VALUE means "unset" here and in the next two fields; buildXML emits operidx, ditidx
 * and expidx only when the value is above it.
 */
private int 		operIdx = Integer.MIN_VALUE;
private int 		ditIdx = Integer.MIN_VALUE;
private int	 		expIdx = Integer.MIN_VALUE;
private char 		expType = 0;
/**
 * Appended after expType in the exptype attribute, but only when it is positive.
 */
private int			lengthExpVal = Integer.MIN_VALUE;
private char		oper = 0;
private String		text = null;
private char		display = 0;
private char		mode = 0;
private boolean		sendAck = true;
private boolean		reversibleExit = true;
/**
 * setFrame writes this only while it is still Integer.MIN_VALUE, so the first frame set wins.
 */
private int			cmdFrame = Integer.MIN_VALUE;
private Task		mprgCreator = null;
/**
 * Window bounds read from the top, left, width and height attributes; any bound the server did not
 * send stays -1 in getWindowSize.
 */
private int			top = -1;
private int			left = -1;
private int			height = -1;
private int			width = -1;
/**
 * When positive, fillData reads exactly this many characters of HTML body that follow the command
 * element.
 */
private int			htmlLen = -1;
private boolean		htmlScan = false;
private boolean		encryptXML = false;
private String		invokerId = null;
private boolean		standalone = false;
private char		attr = ' ';
private char		toHtml = 0;
private char 		level = 0;
private String		key = null;
/**
 * buildXML checks only whether this is non-null and always writes realRefresh="1".
 */
private String		realRefresh = null;
private String      transOwner = null; 

private final ClientManager clientManager;
private final GUIManager guiManager;
private final XMLparser xmlParser;
private final FlowMonitorQueue flowMonitor;

private static final char STATUS_LINE = 'S';
private static final char MESSAGE_BOX = 'B';
private static final char ERROR_MODE   = 'E';
private static final char WARNING_MODE = 'W';

private static final String MG_ATTR_VAL_OPENWND	= "openwindow";
private static final String MG_ATTR_VAL_ABORT	= "abort";
private static final String MG_ATTR_VAL_VERIFY	= "verify";
private static final String MG_ATTR_VAL_RESULT	= "result";
private static final String MG_ATTR_VAL_OPENURL	= "openurl";
private static final String MG_ATTR_VAL_EVENT 	= "event";
private static final String MG_ATTR_VAL_TRANS 	= "trans";
private static final String MG_ATTR_VAL_UNLOAD 	= "unload";	
private static final String MG_ATTR_VAL_RECOMP 	= "recompute";
private static final String MG_ATTR_VAL_EXEC_OPER = "execoper";
private static final String MG_ATTR_VAL_EVAL  	= "evaluate";
private static final String MG_ATTR_VAL_I_AM_ALIVE	= "i-am-alive";


/**
 * createStandAloneCmd uses this single value as the operation index, dit index and handler id.
 */
private static final int BY_BATCH_IDX = 99999;

/**
 * True exactly when the server sent an oldid attribute.
 */
protected boolean isReplaceWindowCmd()
{
	if( oldId == null )
		return(false);
	return(true);
}

/**
 * Reads a name/value list in which each name sits at an even index and its value at the next
 * index. Unknown names are logged and skipped, so the loop never stops early. Because arglist
 * looks up taskId as it stands at that moment, it resolves against a taskid only when that
 * attribute appears earlier in the list.
 */
private void initElements(Vector elements)
{
	for(int i=0;i<elements.size();i+=2) 
	{
		String name = (String)elements.elementAt(i);
		String val = (String)elements.elementAt(i+1);

		if (name.equals("type"))
		{
			type = getType(val.toLowerCase());
			continue;
		}
		
		if (name.equals("taskid"))
		{
			taskId = val;
			continue;
		}
		
		if (name.equals("handlerid")) 
		{
			// A comma splits the value into task and handler, so "12,5" gives handlerTaskId "12"
			// and handlerId "5"; without a comma the whole value becomes handlerId.
			int idx = val.indexOf(",");
			if (idx > -1){
				handlerTaskId = val.substring(0, idx);
				handlerId = val.substring(idx + 1);
			}	
			else
					handlerId = val;
			continue;
		}	
		
		if (name.equals("object"))
		{
			obj = val;
			continue;
		}	
		
		if (name.equals("message"))
		{
			msg = xmlParser.ChangeSpecial(val);
			continue;
		}	
				
		if (name.equals("html"))
		{
			html = xmlParser.ChangeSpecial(val); 
			continue;
		}
		if (name.equals("modal")) 
		{
			// Only a leading '1' makes the window modal; any other first character clears isModal.
			isModal = val.charAt(0) == '1';
			continue;
		}	

		if (name.equals("frame"))
		{
			frame = val;
			continue;
		}
		
		if (name.equals("url")) 
		{
			url = xmlParser.ChangeSpecial(val);
			continue;
		}	
		
		if (name.equals("srctask")) 
		{
			srcTask = val;
			continue;
		}	
		
		if (name.equals("val")) 
		{
			value = xmlParser.ChangeSpecial(val);
			continue;
		}

		if (name.equals("callingtask")) 
		{
			callingTaskId = val;
			continue;
		}

		if (name.equals("arglist")) 
		{
			varList = new ArgumentsList(clientManager);
			MGDataTable mgd = clientManager.getMgDataTab();
			Task tsk = mgd.getTaskByID(taskId);
			varList.fillList(val, tsk);
			continue;
		}

		if (name.equals("text"))
		{
			text = xmlParser.ChangeSpecial(val);
			continue ;
		}

		if (name.equals("display"))
		{
			display = val.charAt(0);
			continue ;
		}

		if (name.equals("mode")) {
			mode = val.charAt(0);
			continue;
		}

		if (name.equals("ack"))
		{
			// Any nonzero number requests an acknowledgement, while the null, encrypt, scan and
			// standalone flags below need exactly 1.
			sendAck = XMLparser.getInt(val) != 0;
			continue ;
		}
		
		if (name.equals("null"))
		{
			isNull = XMLparser.getInt(val) == 1;
			continue ;
		}
		
		if (name.equals("attr"))
		{
			attr = val.charAt(0);
			continue ;
		}

		if (name.equals("oldid"))
		{
			oldId = XMLparser.rtrim(val);
			continue ;
		}
		
		if (name.equals("newid"))
		{
			newId = XMLparser.rtrim(val);
			continue;
		}
		
		if (name.equals("top"))
		{
			top = XMLparser.getInt(val);
			continue;
		}
		
		if (name.equals("left"))
		{
			left = XMLparser.getInt(val);
			continue ;
		}
		
		if (name.equals("width"))
		{
			width = XMLparser.getInt(val);
			continue;
		}
		
		if (name.equals("height"))
		{
			height = XMLparser.getInt(val);
			continue ;
		}

		if (name.equals("len"))
		{
			htmlLen = XMLparser.getInt(val);
			continue ;
		}

		if (name.equals("encrypt"))
		{
			encryptXML = XMLparser.getInt(val) == 1;
			continue ;
		}

		if (name.equals("scan"))
		{
			htmlScan = XMLparser.getInt(val) == 1;
			continue;
		}

		if (name.equals("standalone"))
		{
			standalone = XMLparser.getInt(val) == 1;
			continue;
		}

		if (name.equals("key"))
		{
			key = val;
			continue;
		}
		
		if(name.equals("newTransOwner"))
		{
		    transOwner = val; 
		    continue;
		}
			
		// An unrecognised attribute is only logged, so a new server attribute is silently ignored
		// until a branch is added here.
		clientManager.writeErrorToLog("There is no such tag in Command class. Insert case to Command.initElements for " + name);
	}
}

/**
 * The Rectangle takes x from left and y from top.
 */
protected Rectangle getWindowSize()
{
	return(new Rectangle(left, top, width, height));
}

/**
 * Runs a server-sent command by its kind code. The expression argument is read only by case 'S'.
 */
protected void execute(Expression exp)
{
	Task tsk = null;
	EventsManager eventsManager = clientManager.getEventsManager();
	MGDataTable mgdt = clientManager.getMgDataTab();

	if (callingTaskId != null)
		tsk = mgdt.getTaskByID(callingTaskId);
	
	switch(type)
	{
		case 'O':
		{
			if (!standalone)
				clientManager.writeErrorToLog("in Command.execute(): non-standalone window for an OPEN_WINDOW command!");

			if( clientManager.getIsSystemEvent())
				guiManager.setMagicEvent(tsk);

			
			// The steps below choose which MGData slot the new window occupies.
			int mgdIdx;
			// A standalone window with no calling task goes into slot 0.
			if (standalone && callingTaskId == null)
				mgdIdx = 0;
			else
				mgdIdx = mgdt.getMgDataIdx(callingTaskId);

			// Integer.MIN_VALUE from getMgDataIdx means the caller has no slot, so this falls back
			// to slot 0.
			if (mgdIdx == Integer.MIN_VALUE)
				mgdIdx = 0;

			if (frame != null){
				if (frame.equals("_top")){
					mgdIdx = 0;
				} else
					mgdIdx = mgdt.locateFrame (frame);
				
				// A negative result means no frame has that name, so the window gets a new slot
				// equal to the current table size, just past the existing entries.
				if (mgdIdx < 0)
					mgdIdx = mgdt.getSize();
				else {
					MGData mgd = mgdt.getMGData(mgdIdx);
					// The abort steps under this check run only when the frame's MGData is not
					// already aborting; its descendants are aborted in either case.
					if (!mgd.isAborting())
					{
						// Rejects any attempt by the calling task to replace a window whose first
						// task is its own ancestor.
						if (!standalone && tsk.isDescendentOf(mgd.getFirstTask()))
							throw new Error(
								"in Command.execute() a child task cannot overlay its parent (frame name = '"
									+ frame
									+ "')");

						// A standalone window in slot 0 takes over the top frame's existing name
						// when that name is non-empty.
						if (mgdIdx == 0 && standalone)
						{
							String topName = guiManager.getFrameName(0);
							if (topName.length()>0)
								frame = topName;
						}
					
						// When abortMgd returns false, the old window is kept and no new window is
						// opened.
						if (!eventsManager.abortMgd(mgd, newId))
						{
							break;
						}
					}
	
					if (!eventsManager.abortDescendentMgds(mgd, newId))
						break;
				}
			}

			// Only standalone windows are opened here; a non-standalone request is just logged
			// above.
			if (standalone)
			{
				guiManager.openNewStandaloneWindow(html, frame);
			}
			break;
	 	}
		
		case 'A':
		{
			// The current window is saved so it can be restored once the aborted window is gone.
			int initialWinId = guiManager.getCurrWnd();
			Task abtTask = mgdt.getTaskByID(taskId);
			if(transOwner!=null)
			{
				Task newTransOwner = mgdt.getTaskByID(transOwner);
				if(newTransOwner!=null){
					newTransOwner.setTransOwnerTask();
				}
			}

			// An unknown task is ignored only when the events manager allows it; otherwise abtTask
			// is used as-is.
			if (abtTask == null && eventsManager.ignoreUnknownAbort())
				return;

			MGData mgData = abtTask.getMGData();

			
			// The last status message is shown before the main window with id 0 is torn down.
			if (mgData.isMainWindow() && mgData.getId()==0)
				guiManager.displayLastStatusMsg();
							
			abtTask.stop();
			mgData.abort();
			
			guiManager.clearJSqueue (mgData.getId());
			
			// The aborted window is made current so that the GUI abort below acts on it.
			clientManager.setCurrWindow(mgData.getId());
			
			// A non-empty url is preferred over html. When neither is set, the window is marked
			// physically closed only if the plain GUI abort returns true.
			if (url != null && url.length()>0)
				guiManager.abort(url, true, eventsManager.inNonReversibleExit(), frame);
			else
				if (html != null)
					guiManager.abort(html, false, eventsManager.inNonReversibleExit(), frame); 
				else
					if (guiManager.abort())
						mgData.setWinIsPhysicallyClosed();
			
			// If the aborted window was the current one and has a parent, focus moves to the
			// parent; otherwise the window saved at the start is restored.
			if ((mgData.getId() == initialWinId) && (mgData.getParentMGData() != null)){
				clientManager.setCurrWindow(mgData.getParentMGData().getId());
			}
			else
				clientManager.setCurrWindow(initialWinId);

			// Without a valid return-to control, the last focused control becomes the return
			// target.
			if( !clientManager.validReturnToCtrl() )
			{				
				Control returnTo = clientManager.getLastFocusedControl();
				clientManager.setReturnToCtrl( returnTo );
				return;
			}
			
			break;
		}

		case 'S':
		{
			// A null result is stored with attribute ' '; otherwise a missing value is passed on
			// as an empty string together with the server-sent attr.
			if (isNull)
				exp.setResultValue(null,' ');
			else 
				{
				if (value == null)
					value = "";
				exp.setResultValue(value, attr);
				}
			break;
		}		
		
		case 'V':
		{
			Task verifyTask = mgdt.getTaskByID(taskId);
			// The transaction level taken here is restored in finally, even if the server call throws.
			int tranLevelBefGUICmd = guiManager.beforeGUICommands(verifyTask);

			try
			{
				// A display code other than the message-box or status-line codes shows nothing.
				if (display == MESSAGE_BOX)
				{
					guiManager.writeToMessageBox (text);
					guiManager.setMagicEvent(null);
				}
				else if (display == STATUS_LINE)
				{
					guiManager.writeToStatus (guiManager.makePrintable(text));
					guiManager.beep();
				}
				
				// Error mode stops further event execution, while warning mode only shows the
				// text.
				if (mode == ERROR_MODE)
					clientManager.getEventsManager().setStopExecution(true);
	
				if (sendAck)
				{
					clientManager.getServer().callAppServer(true);
				}
			} finally {
				guiManager.afterGUICommands(tranLevelBefGUICmd);
			}
			break;
		}		
		
		case 'P':
		{
				// The key is moved into obj and then cleared. This command is handed to openWin
				// only when the frame is not "_top", and if it is later written out, the value
				// goes out as object instead of key.
				Task taskByID = mgdt.getTaskByID(callingTaskId);
				taskByID.getWinNum();
				obj = key;
				key = null;
				Command cmd = null;
				if (frame == null || !frame.equals("_top"))
					cmd = this;
				guiManager.openWin(taskByID, frame , newId, cmd, false);
			break;
		}		

		default:
			clientManager.writeErrorToLog(
				"in Command.execute() unknown type: " + type);

	}
}

/**
 * Builds an event command carrying the realRefresh marker.
 */
protected static Command createRealRefreshCommand(
	String taskId, 
	int magicEvent, 
	ClientManager clientManager)
{
	Command cmd = Command.createEventCommand(taskId, null, null, magicEvent, clientManager);
	cmd.realRefresh = "realRefresh=\"1\"";
	return (cmd);
}

/**
 * Uses event number 14, the same one createOverlayExitCommand uses by default; clearing
 * reversibleExit makes buildXML add reversible="0".
 */
protected static Command createNonReversibleExitCommand(
	String taskId,
	ClientManager clientManager)
{
	Command cmd = Command.createEventCommand(taskId, null, null, 14, clientManager);	
	cmd.reversibleExit = false;
	return (cmd);
}

protected static Command createUnloadCommand(ClientManager clientManager)
{
	Command cmd = new Command(clientManager);
	cmd.type = 'U';
	return (cmd);
}


/**
 * Carries only the task id that case 'A' of execute looks up.
 */
protected static Command createAbortCommand(ClientManager clientManager, Task tsk)
{
	Command cmd = new Command(clientManager);
	cmd.type = 'A';
	cmd.taskId = tsk.getTaskId();
	return (cmd);
}

/**
 * Looks up the managers once. The events manager must already exist, because the flow monitor
 * comes from it.
 */
protected Command(ClientManager clientManager)
{
	this.clientManager = clientManager;
	guiManager = this.clientManager.getGUIManager();
	xmlParser = this.clientManager.getXMLParser();
	flowMonitor = this.clientManager.getEventsManager().getFlowMonitorQueue();
}

/**
 * The field id is written as the fieldid attribute.
 */
protected static Command createRecomputeCommand
(
	String 			tskId, 
	String 			fieldId,
	ClientManager	clientManager

)
{
	Command cmd = new Command(clientManager);
	cmd.type = 'R';
	cmd.taskId = tskId;
	cmd.fldId = fieldId;
	return (cmd);
}

protected static Command createIAmAliveCommand(ClientManager clientManager)
{
	Command cmd = new Command(clientManager);
	cmd.type = 'I';
	return (cmd);
}

/**
 * Builds an evaluate command. With expType 'A' and lengthExpVal 30, buildXML writes exptype="A30";
 * a length of zero or less leaves the sentinel in place, so only the type letter is sent.
 */
protected static Command createEvaluateCommand
(
	String 		taskId,
	char 		expType,
	int 		expIdx,
	int 		lengthExpVal,
	ClientManager	cm,
	Task		mprgCreator,
	String		invokerId
)
{
	Command cmd = new Command(cm);
	cmd.type = 'L';
	cmd.taskId = taskId;
	cmd.expIdx = expIdx;
	// An expression type of 'L' is sent to the server as 'B'.
	cmd.expType = (expType == 'L') ? 'B' : expType;
	cmd.invokerId	= invokerId;
	cmd.setMainPrgCreator(mprgCreator);
	
	if (lengthExpVal > 0)
		cmd.lengthExpVal = lengthExpVal;
	return (cmd);
}


protected void setMainPrgCreator (Task tsk)
{
	mprgCreator = tsk;
}

/**
 * Only open-window and open-url commands can block, and only when modal, not a replace, and with
 * no frame or the frame "__new". For example, a modal 'O' with frame "main" does not block.
 */
protected boolean isBlocking()
{
	if ( !(type=='O' || type=='P'))
		return false;

	if ( !isModal || isReplaceWindowCmd() || 
		(frame != null && frame.equals("__new") == false)) 
		return false;
	return true;
}


/**
 * Only the url is taken from the other command; every other field is left unchanged.
 */
protected void combine(Command cmd)
{
	url = cmd.url;

}

protected void setFrame(int frame)
{
	if (cmdFrame == Integer.MIN_VALUE)
	{
		cmdFrame = frame;
	}
}

protected int getFrame()
{
	return (cmdFrame);
}

/**
 * Replaces the top window. It builds an abort of the first task in slot 0 whose url is a server
 * request carrying an overlay exit event plus the flow-monitor data. The flow monitor is
 * serialized before it is disabled, so its pending entries are included once. The abort then runs
 * locally, and case 'A' passes the url to the GUI abort.
 */
protected void execTopWindowOverlay(String overlayTaskId)
{
	StringBuffer bf =  new StringBuffer();
	Command abortCmd = new Command(clientManager);
	clientManager.resetInited();
	abortCmd.type = 'A';

	abortCmd.taskId = clientManager.getMgDataTab().getMGData(0).getFirstTask().getTaskId();
	Command exitCommand = createOverlayExitCommand(abortCmd.taskId, overlayTaskId, clientManager);
	
	exitCommand.buildXML(bf);
	flowMonitor.buildXML(bf);
	flowMonitor.disable();
	abortCmd.url = clientManager.buildXML(bf);
	abortCmd.url = clientManager.getServer().buildUrl(abortCmd.url);
	
	abortCmd.execute(null);
}

protected static Command createEventCommand(String taskId ,int magicEvent,ClientManager clientManager)
{
	return(createEventCommand(taskId, null, null, magicEvent,clientManager));
}

/**
 * The last parked control index travels as the object, so 7 becomes object="7".
 */
protected static Command createScreenRefreshCommand(
	String		taskID,
	int			magicEvent,
	int 		lastParkedCtrlIdx,
	ClientManager		clientManager)
{
	Command cmd = createEventCommand(
		taskID,
		null,
		"" + lastParkedCtrlIdx, 
		magicEvent,
		clientManager);
	cmd.realRefresh = "realRefresh=\"1\"";
	return (cmd);
}

/**
 * The base factory that the other event factories build on.
 */
protected static Command createEventCommand(String taskId ,String handlerId ,String obj ,int magicEvent,ClientManager clientManager)
{
	Command cmd = new Command(clientManager);
	cmd.type        	= 'E';
	cmd.taskId      	= taskId;
	cmd.handlerId   	= handlerId;
	cmd.obj			= obj;
	cmd.magicEvent  	= magicEvent;
	return (cmd);
}

/**
 * oper, reversibleExit and level map to the oper, reversible and level attributes.
 */
protected static Command createTransactionCommand(char oper, Task tsk, boolean reversibleExit, char level, ClientManager clientManager)
{
	Command cmd = new Command(clientManager);
	cmd.type   = 'T';
	cmd.taskId = tsk.getTaskId();
	cmd.oper = oper;
	cmd.reversibleExit = reversibleExit;
	cmd.level = level;
	return (cmd);
}

protected char	getOper()
{
	return (oper);
}

protected char	getType()
{
	return (type);
}

/**
 * Builds an exec-oper command with every index set to BY_BATCH_IDX, the task as its own invoker,
 * and to_html="1".
 */
protected static Command createStandAloneCmd
(
	String 		taskId, 
	String 		val,
	ClientManager	clientManager

)
{
	Command cmd = new Command(clientManager);
	cmd.type = 'X';
	cmd.operIdx = BY_BATCH_IDX;
	cmd.taskId = taskId;
	cmd.handlerId = Integer.toString(BY_BATCH_IDX);
	cmd.ditIdx = BY_BATCH_IDX;
	cmd.invokerId = taskId;
	cmd.toHtml	= '1';
	cmd.value = val;
	return (cmd);
}


/**
 * Parses the current command element from the parser's XML, advancing the parser past the element
 * and, when present, past its embedded HTML body.
 */
protected void fillData ()
{
	String xmlLine;

	// These search-and-replace tokens are used only when the scan flag is set.
	final String MG_HTML_END = "</" + "xml" + "xml" + ">";
	final String	jpegClosingHtmlTag = "</" + "xml" + ">";
	String replaceTokens[] = { MG_HTML_END };
	String withTokens[] = { jpegClosingHtmlTag };
			
	int endIdx = xmlParser.getXMLdata().indexOf("/>", xmlParser.getCurrIndex());
	
	// Without a closing "/>" the parser is left where it was and nothing is parsed.
	if (endIdx == -1 || endIdx >= xmlParser.getXMLdata().length()){
		clientManager.writeDevToLog("in Command.FillData() out of string bounds");
		return;
	}
	
	xmlLine = xmlParser.getXMLsubstring(endIdx);
	
	// The substring after the element name is split on double quotes and handed to initElements as
	// name/value pairs.
	xmlParser.add2CurrIndex(xmlLine.indexOf("command") + "command".length());
	Vector vector = XMLparser.getTokens(xmlParser.getXMLsubstring(endIdx), "\"");

	initElements(vector);

	xmlParser.setCurrIndex(endIdx + "/>".length());
	
	// An aborted task is marked as no longer known to the server, so buildXML then skips commands
	// that name it.
	if (type == 'A')
	{
		Task abtTask = clientManager.getMgDataTab().getTaskByID(taskId);
		if (abtTask != null)
			abtTask.resetKnownToServer();
	}
		
	if (htmlLen > 0){
		int htmlEnd;
		int htmlStart;
		// The body starts just after the next '<' and runs for htmlLen characters; the parser then
		// skips one character and moves past the next "/>".
		htmlStart = xmlParser.getXMLdata().indexOf("<", xmlParser.getCurrIndex()) + "<".length();
		htmlEnd = htmlStart + htmlLen;
		xmlParser.setCurrIndex(htmlStart);
		html = xmlParser.getXMLsubstring(htmlEnd);
		xmlParser.setCurrIndex(htmlEnd + 1);
		endIdx = xmlParser.getXMLdata().indexOf("/>", xmlParser.getCurrIndex());
		xmlParser.setCurrIndex(endIdx + "/>".length());
		
		if (htmlScan)
			html = xmlParser.searchAndReplace(html, replaceTokens, withTokens);

		// scramble the inner XML embedded in the html
		if (encryptXML)
		{
			// Only inner XML whose first non-blank character opens a tag is scrambled, up to the
			// character before the first closing xml tag. For html of length 100 with a
			// 40-character inner part scrambled to 60, the buffer is sized to 120.
			int startTag = html.indexOf(MG_TAG_OPEN);
			int startInnerXml = html.indexOf(">", startTag) + 1;
			int firstData;
			for (firstData = startInnerXml;Character.isWhitespace(html.charAt(firstData));firstData++); 

			if (html.charAt(firstData) == MG_TAG_OPEN.charAt(0))
			{
				StringBuffer newHtml;
				int endInnerXml = html.indexOf("</" + "xml" + ">") - 1;
				String scrambled = XMLparser.scramble(html.substring(startInnerXml, endInnerXml + 1));
				int oldEncryptedLen = (endInnerXml - startInnerXml) + 1;
				int newEncryptedLen = scrambled.length();
				newHtml = new StringBuffer(html.length() + newEncryptedLen - oldEncryptedLen);
				newHtml.append(html.substring(0, startInnerXml));
				newHtml.append(scrambled);
				newHtml.append(html.substring(endInnerXml + 1));
				html = newHtml.toString();
			}
		}
	}
}

/**
 * Maps the five server command names to their codes. Any other name is logged and its first
 * character is returned; initElements lowercases the value first, so "event" yields 'e', which
 * execute then reports as unknown.
 */
private char getType(String val)
{
	if (val.equals(MG_ATTR_VAL_OPENWND))
		return ('O');
	if (val.equals(MG_ATTR_VAL_ABORT))
		return ('A');
	if (val.equals(MG_ATTR_VAL_VERIFY))
		return ('V');
	if (val.equals(MG_ATTR_VAL_RESULT))
		return ('S');
	if (val.equals(MG_ATTR_VAL_OPENURL))
		return ('P');

		clientManager.writeErrorToLog(
				"Command.getType there is no such SERVER to CLIENT command : "
					+ val);
	return (val.charAt(0));
}

public String getTaskId(){
	return taskId;
}

/**
 * Uses event 14 with no object unless the task is already in its end-task stage, in which case it
 * uses event 340 with object "1". The overlay task id goes out as overlayid.
 */
private static Command createOverlayExitCommand
(
	String		taskId, 
	String		overlayTaskId,
	ClientManager 		clientManager

)
{
	int event = 14;
	String eventobj = null;
	Task t =clientManager.getMgDataTab().getTaskByID(taskId);
	if (t.isInEndTask())
	{
		event = 340;
		eventobj = "1";
	}
	Command cmd = createEventCommand(taskId, null, eventobj, event,clientManager);
	cmd.overlayTaskId = overlayTaskId;
	return (cmd);
}

protected static Command createExecOperCommand
(
	String 		taskId, 
	String 		handlerId, 
	int 		operIdx, 
	int 		ditIdx, 
	String 		val,
	ClientManager 		clientManager,
	String 		invokerId,
	boolean 	toHtml
)
{
	Command cmd = new Command(clientManager);
	cmd.type = 'X';
	cmd.operIdx = operIdx;
	cmd.taskId = taskId;
	cmd.handlerId = handlerId;
	cmd.ditIdx = ditIdx;
	cmd.invokerId = invokerId;
	cmd.toHtml	= toHtml ? '1' : 0;
	// An empty value is sent as a single space, while a null value leaves the val attribute out.
	if (val != null && val.length()==0)
		cmd.value = " ";
	else
		cmd.value = val;
	return (cmd);
}
	
/**
 * Writes a command element into the buffer. Nothing is written when the task exists locally but is
 * not known to the server, while an id with no local task is still sent as given.
 */
protected void buildXML(StringBuffer bf)
{

	
	if (taskId!=null && 
			clientManager.getMgDataTab().getTaskByID(taskId)!=null  &&
			clientManager.getMgDataTab().getTaskByID(taskId).knownToServer() != true)
	{
		return;
	}
		
	bf.append("\n   <" + "command");
	bf.append(" " + "type" + "=\"");
	switch(type)
	{
        case 'P' :
			bf.append(MG_ATTR_VAL_OPENURL);

		break;
        case 'E' :
			bf.append(MG_ATTR_VAL_EVENT);

		break;
		case 'T':
			bf.append(MG_ATTR_VAL_TRANS);

		break;
		case 'U':
			bf.append(MG_ATTR_VAL_UNLOAD);

		break;
		case 'R':
			bf.append(MG_ATTR_VAL_RECOMP);
		break;
		case 'L':
			bf.append(MG_ATTR_VAL_EVAL);
		break;
		case 'I':
			bf.append(MG_ATTR_VAL_I_AM_ALIVE);
		break;
		case 'X':
			bf.append(MG_ATTR_VAL_EXEC_OPER);
		break;

		default:
			clientManager.writeErrorToLog("in Command.buildXML() no such type: " + type);
	}
	
	bf.append("\"");

	if(taskId != null)
	{
		// When the task exists locally, its own id object supplies the value sent.
		Task tsk2 = clientManager.getMgDataTab().getTaskByID(taskId);
		String taskIdForServer = taskId;
		if(tsk2 != null)
		{
			taskIdForServer = tsk2.getTaskId(); 
		}
		bf.append(" " + "taskid" + "=\"" + taskIdForServer + "\"");
	}

	if( oper != 0)
		bf.append(" " + "oper" + "=\"" + oper + "\"");
		
	if( fldId != null)
		bf.append(" " + "fieldid" + "=\"" + fldId + "\"");
		
	if( handlerId != null)
		bf.append(" " + "handlerid" + "=\"" + handlerId + "\"");
		
	if( magicEvent != 0 )
		bf.append(" " + "magicevent" + "=\"" + magicEvent + "\"");
		
	if  (operIdx > Integer.MIN_VALUE)
		bf.append(" " + "operidx" + "=\"" + operIdx + "\"");
		
	if ( ditIdx > Integer.MIN_VALUE)
		bf.append(" " + "ditidx" + "=\"" + ditIdx + "\"");
		
	if ( value != null)
		bf.append(" " + "val" + "=\"" + xmlParser.ChangeToSpecial(value) + "\"");
		
	if(expIdx > Integer.MIN_VALUE)
		bf.append(" " + "expidx" + "=\"" + expIdx + "\"");
		
	if(expType != 0)
	{
		String temp = "";
		if (lengthExpVal > 0)
			temp = temp + lengthExpVal;
		bf.append(" " + "exptype" + "=\"" + expType + temp + "\"");
	}		
		
	if ( !reversibleExit)
		bf.append(" " + "reversible" + "=\"0\"");
		
	if( overlayTaskId != null)
		bf.append(" " + "overlayid" + "=\"" + overlayTaskId + "\"");
		
	if (varList != null)
	{
		bf.append(" " + "arglist" + "=\"");
		varList.buildXML(bf);
		bf.append("\"");
	}
		
	if ( obj != null)
		bf.append(" " + "object" + "=\"" + obj + "\"");
		
	if (mprgCreator != null)
		bf.append(" " + "mprg_source" + "=\"" + mprgCreator.getTaskId() + "\"");
		
	if( invokerId != null)
		bf.append(" " + "invokerid" + "=" + "\"" + invokerId + "\"");		
		
	if( toHtml != 0)
		bf.append(" " + "to_html" + "=" + "\"" + toHtml + "\"");		
	
	if (level != 0)
		bf.append(" " + "level" + "=\"" + level + "\"");
	
	if (key != null)
		bf.append(" " + "key" + "=\"" + key + "\"");
	
	if (realRefresh != null)
		bf.append(" " + "realRefresh" + "=\"1\"");
	
	// Lists every task of the current MGData that has a parked control and is known to the server,
	// as "taskId,ditIdx" joined by '$'. For example, tasks 3 and 5 with controls 2 and 4 give
	// focuslist="3,2$5,4". An exception here is caught and ignored, and the element is still
	// closed.
	try {
	TasksTable taskTab = clientManager.getCurrMGData().getTaskTab();
	int size = taskTab.getSize();
	boolean listOpend = false;
	for( int i=0; i< size; i++)
	{
		if( taskTab.getTask(i).getLastParkedCtrl() != null && taskTab.getTask(i).knownToServer())
		{
		 	if( listOpend == false )
		 	{		
				bf.append(" " + "focuslist" + "=\"");
				listOpend = true;
		 	}
		 	else
		 	{
		 		bf.append('$');
		 	}
		 	bf.append(taskTab.getTask(i).getTaskId() + ",");
		 	bf.append(taskTab.getTask(i).getLastParkedCtrl().getDitIdx());
		}
	}
	if( listOpend == true )
	{
		bf.append("\"");
	}
	} catch (Exception exc) {}
		
	bf.append("/>");
}

}
