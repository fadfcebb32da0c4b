/*
 * Holds one operation of an event handler, built from XML and run by execute. fillData reads tags
 * until the closing oper tag; the attribute pairs set the fields, and a server id prebuilds an
 * exec-operation command. execute decides from the side and the condition expression whether to
 * skip, logs the choice to the flow monitor, then dispatches on type. Verify shows a message, call
 * overlays a frame or goes to the server, evaluate and update set a field, raise event handles or
 * queues a copy of an event, and server sends the prebuilt command.
 */
package browserClient;

import java.util.Vector;

public
class Operation implements 
	ConstInterface, 
	InternalInterface, 
	FlowMonitorInterface 
{
	/**
	 * A block type is rewritten to else or loop when its subtype is 'E' or 'L'.
	 */
	private int  	 type;
	private char 	 subtype;
	private Field    field;
	private String   text;
	private char     display;
	private char     mode;
	private boolean  incremental;
	private boolean  undo;
	private int  	 serverId;
	private Expression exp;
	private YesNoExp condExp;
	private OperationTable  	operationTab;
	private ArgumentsList       argList;
	private YesNoExp   			waitExp; // Wait_attr
	private RunTimeEvent       	rtEvt;
	private Task                task;
	private EventHandler        evtHandler;
	private CommandsTable		cmds;
	private Command				cmd;
	private String 				frame; // Frame_attr
	private Expression 			frameExp; // FrameExpr_attr
	/**
	 * blockClose and blockEnd come straight from the XML; blockLoopIdx is only set through
	 * setBlockLoopIdx and starts at -1.
	 */
	private int 				blockClose; // XML_ATTR_CLOSE
	private int 				blockEnd; // XML_ATTR_END
	private int 				blockLoopIdx;
	
	private final static char   FORCE_EXIT_NONE     = 'N';
	private final static char   FORCE_EXIT_CONTROL  = 'C';
	private final static char   FORCE_EXIT_RECORD   = 'R';
	
	private final ClientManager clientManager;
	private final EventsManager eventsManager;
	private final GUIManager    guiManager;
	private final XMLparser		xmlParser;
	private final FlowMonitorQueue flowMonitor;
	
	protected int getServerId() { return serverId; }

	/**
	 * Elements alternate key then value; an odd count throws ArrayIndexOutOfBoundsException on the
	 * last key. The block-to-else/loop rewrite only happens if "type" was read before "subtype".
	 * "fld" and "arglist" use this.task, so fillData must have set it first.
	 */
	private 
	void initElements(Vector elements, Task task)
	{
	  String key, value;

	  for (int i = 0;  i < elements.size();  i += 2)
	  {
	  	key   = (String) elements.elementAt(i);
	  	value = (String) elements.elementAt(i + 1);
	  	if ( key.equals("type") )
	  		type  = XMLparser.getInt(value);
	  	else if ( key.equals("fld") )
	  		initField(value);
	  	else if ( key.equals("exp") )
	  		exp = task.getExpById(XMLparser.getInt(value));
	  	else if ( key.equals("frameexp") )
	  		frameExp = task.getExpById(XMLparser.getInt(value));
	  	else if ( key.equals("text") )
	  		text = xmlParser.ChangeSpecial(value);
	  	else if ( key.equals("frame") )
	  		frame = xmlParser.ChangeSpecial(value);
	  	else if ( key.equals("mode") )
	  		mode  = value.charAt(0);
	  	else if ( key.equals("subtype") )
	  	{
	  		subtype  = value.charAt(0);
	  		// a block operation may actually be an else or a loop block
	  		if ( type == MG_OPER_BLOCK )
	  		{
		  		if (subtype == 'E')    type = MG_OPER_ELSE;
		  		else if (subtype == 'L')  type = MG_OPER_LOOP;
	  		}
	  	}
	  	else if ( key.equals("close"))
	  		blockClose = XMLparser.getInt(value);
	  	else if ( key.equals("end"))
	  		blockEnd = XMLparser.getInt(value);
	  	else if ( key.equals("how") )
	  		incremental = value.equals("I");
	  	else if ( key.equals("undo") )
	  		if (value.charAt(0) == 'N')
	  			undo = false;
	  		else if (value.charAt(0) == 'Y')
	  			undo = true;
	  		else
	  			 clientManager.writeErrorToLog("in Operation.initElements(): No such value to the MG_ATTR_UNDO for " + value );
	  	else if ( key.equals("display") )
	  		display = value.charAt(0);
	  	else if ( key.equals("wait") )
	  		waitExp.setVal(task, value);
	  	else if ( key.equals("cnd") )
	  		condExp.setVal(task, value);
	  	else if ( key.equals("arglist") )
	  	{
	  		argList = new ArgumentsList(clientManager);
	  		argList.fillList(value, this.task);
	  	}
	  	else if ( key.equals("serverid") )
	  		serverId = XMLparser.getInt(value);
	  	else
	  		clientManager.writeErrorToLog("There is no such tag in Operation class. Insert case to Operation.initElements for " + key );
	  } // for i
	  // A serverId above the default -1 prebuilds the command, which needs evtHandler to be set.
	  // Its last argument is true for a call whose frame is not "_top".
	  if( serverId > -1 )
	  {   
		  cmds = this.task.getMGData().getServerCmdsTab(); 
		  cmd = Command.createExecOperCommand(this.task.getTaskId(), "" + evtHandler.getId(), serverId, 
				  							  Integer.MIN_VALUE, null, clientManager, this.task.getTaskId(), 
				  							  (type == MG_OPER_CALL) && (frame == null || !frame.equals("_top"))) ;
	  }  
	} // initElements
	
	/**
	 * Returns false when skipped. On the client side, the condition is tested for block, else and
	 * loop operations and for client-side conditions. On the other side it is tested for
	 * everything except a server operation with a server-side condition. Example: client side, an
	 * evaluate operation with a non-client condition is run without testing the condition. Loop
	 * never logs a selection, and end-block logs only a skip.
	 */
	protected 
	boolean execute(Control pcontrol, boolean clientSide) 
	{
	  RunTimeEvent currentEvent = eventsManager.getLastRtEvent();
	  Task mainProgram = null;
	  
	  if ( currentEvent != null )
		  mainProgram = currentEvent.getMainPrgCreator();
	  // skip this operation if it belongs to this side (block/else/loop or a client expression on the
	  // client side, anything but a server expression on the other side) and its condition is false
	  if (( (clientSide && (type == MG_OPER_BLOCK || 
			  				 type == MG_OPER_ELSE || 
			  				 type == MG_OPER_LOOP || 
			  				 condExp.isClientExp())
	    	 ) ||
		     (!clientSide && (type != MG_OPER_SERVER || !condExp.isServerExp()))) &&
	     !getCondVal())
	  {
		  if ( type != MG_OPER_LOOP )
			  flowMonitor.addFlowOperationSelect(type, 
				  			this.task.getFlowMode(), 
				  			this.task.getDirection(), 
				  			field == null ? "" : field.getVarName(), 
				  			false,
				  			rtEvt);
		  return false;
	  }
	  else if ( type != MG_OPER_LOOP && type != MG_OPER_ENDBLOCK )
		  flowMonitor.addFlowOperationSelect(type, 
				  			this.task.getFlowMode(), 
				  			this.task.getDirection(), 
				  			field == null ? "" : field.getVarName(), 
				  			true,
				  			rtEvt);
		
	  // Verify returns its own result, and block, loop and else return true. The remaining types
	  // return true after acting, including an unknown type, which is only logged.
	  switch(type)
	  {
		case MG_OPER_VERIFY:
		  return (operVerify(pcontrol));

		case MG_OPER_CALL:
		  operCall(mainProgram);
		  break;

		case MG_OPER_EVALUATE:
		  operEvaluate();
		  break;

		case MG_OPER_UPDATE:
		  operUpdate();
		  break;

		case MG_OPER_RAISE_EVENT:
		  operRaiseEvent(mainProgram);
		  break;

		case MG_OPER_SERVER:
		  operServer(mainProgram, false);
		  break;
		  
		case MG_OPER_BLOCK:
		case MG_OPER_LOOP:
		  return (operBlock());

		case MG_OPER_ELSE:
		  return(operElse());

		default:
		  clientManager.writeErrorToLog("There is no such type of operation " + type);
	  } // switch

	  return true;
	} // Execute

	protected 
	boolean execute(int nActiveWin, Control pcontrol, boolean clientSide)
	{
	  // make sure that MSG will popup on the right window
	  if (type == MG_OPER_VERIFY) 
		  clientManager.setCurrWindow(nActiveWin);
	  
	  return (execute( pcontrol, clientSide) );
	} // Execute

	/**
	 * The expression result is evaluated with type 'B' and length 0. A null result sets the
	 * field's null flag. The last argument is true when the field belongs to another task or undo
	 * is off.
	 */
	private 
	void operEvaluate()
	{
		String value = exp.evaluate('B', 0);
		if (field != null) {
			boolean sameTask = (field.getTask() == this.task);
			field.setValueAndStartRcmp(
                             value , (value == null), 
                             true, (!sameTask || !undo)); 
		}
	} // operEvaluate()

	/**
	 * Works on a copy of the template event, and the wait expression picks the path. An immediate
	 * event gets the last parked control and the shared argument list, and a main-program creator
	 * only when its task is a main program. A queued event gets a cloned list and no task.
	 */
	private 
	void operRaiseEvent(Task mainProg)
	{
	  RunTimeEvent rte = rtEvt.replicate();
	  rte.setPublicName();
	  boolean immediateEvt = waitExp.getVal();

	  rte.setImmediate(immediateEvt);
	  rte.setMainPrgCreator(null);
	  if (immediateEvt)
	  {
		  rte.setCtrl(this.task.getLastParkedCtrl());     // --- for -next in when ---

		  // assign argument list. Be aware: it's just recieve (rte's ArgumentsList)
		  // pointer to (Action's's ArgumentsList) so careful for changes & destruction
		  rte.setArgList(argList); 	
		  if (rte.getTask().isMainProg())
			  rte.setMainPrgCreator(mainProg);
		  eventsManager.handleEvent(rte);
	  }
	  else
	  {
		  // --- clone the argument list for the queued event ---
		  ArgumentsList cloneArgList =
				  new ArgumentsList(argList, clientManager); 
		  rte.setArgList(cloneArgList); 

		  // --- don't know who will take this event ---
		  rte.setTask(null);

		  eventsManager.addToTail(rte);
	  }
	  return; 
	} // operRaiseEvent()

	/**
	 * The condition defaults to true, so an operation without a "cnd" attribute always runs. The
	 * wait expression defaults to false, so raised events are queued. A serverId of -1 means no
	 * command.
	 */
	protected 
	Operation(ClientManager clientManager) 
	{	
	    field       = null;
	    display     = 'S';
	    incremental = false;
	    undo        = true;
	    serverId    = -1;
	    condExp     = new YesNoExp(true);
	    operationTab= null;
	    waitExp     = new YesNoExp(false);
	    rtEvt       = null;
	    task        = null;
	    evtHandler  = null;
	    cmds        = null;
	    cmd         = null;
	    frame       = null;
	    frameExp    = null;
	    blockClose  = 0;
	    blockEnd    = 0;
	    blockLoopIdx= -1;
	    
	    this.clientManager   = clientManager;
		this.eventsManager   = this.clientManager.getEventsManager();
		this.xmlParser       = this.clientManager.getXMLParser();
	    this.guiManager      = this.clientManager.getGUIManager();      
		this.flowMonitor     = this.eventsManager.getFlowMonitorQueue();
	} // operation

	/**
	 * Returns true only for mode 'E'. The text comes from the expression if there is one, else
	 * from the fixed text, and is right-trimmed. Display 'S' writes to the status line and always
	 * beeps. Other display values use a message box and may clear the pending magic event, as
	 * below.
	 */
	private 
	boolean operVerify(Control pcontrol) 
	{
		boolean ret;
		String srcOperExprVal;
		String srcDestString;

		ret = (mode == 'E') ? true : false;

		if(exp == null)
			srcOperExprVal = text;
		else
			srcOperExprVal = exp.evaluate('A', 255);

		if( srcOperExprVal == null )
			srcDestString = "";
		else
			srcDestString = XMLparser.rtrim(srcOperExprVal);

		if (display == 'S')
		{
			if ( exp != null  ||  !srcDestString.equals("") )
			{
				flowMonitor.addFlowVerifyInfo( srcDestString );
				guiManager.writeToStatus( guiManager.makePrintable( srcDestString ) );
			}
			guiManager.beep();
		}

		else 
		{
			if ( exp != null  ||  !srcDestString.equals("") )
				guiManager.writeToMessageBox(srcDestString);

			//check the cursor. In message box the cursor will be at 0 pos. when call another event.
			Control ctl = clientManager.getNextParkedCtrl();
			
			// The magic event is kept when the given or next parked control is of type 'R' or 'C'.
			// It is also kept for an 'S' event, after unwrapping a 'U' event, whose key code lies
			// in KEY_F1..KEY_F12.
			if ( (pcontrol != null  &&  (pcontrol.getType() == 'R'  ||
                                      pcontrol.getType() == 'C'))  ||
                (ctl != null  &&  (ctl.getType() == 'R'  ||
                                    ctl.getType() == 'C')) )
			{
				;
			}
			else
			{
				Event event = eventsManager.getLastRtEvent();
				if (event.getType() == 'U' ) 
					event = event.getUserEvent();

				if (event.getType() == 'S')
				{
					int kc = event.getKbdItm().getKeyCode();
					// keep the event for the function keys
					if (kc >= KEY_F1 && kc <= KEY_F12)
                    	;
					else 
					{
						guiManager.setMagicEvent(null);
					}
				}
				else
				{
					guiManager.setMagicEvent(null);
				}
			}
		}

		return ret;
	}
 
	/**
	 * Expects two numeric tokens split on comma or space; "1,3" gives task.getField(1, 3, true).
	 * Any other token count is logged and leaves field unchanged. Non-numeric tokens throw
	 * NumberFormatException.
	 */
	private 
	void initField(String fldAttr)
	{
	  Vector fieldAttrs;

	  fieldAttrs = XMLparser.getTokens(fldAttr, ", ");
	  if (fieldAttrs.size() != 2)
	  {
		  clientManager.writeErrorToLog("in Operation.initField(): unknown field: " + fldAttr);
		  return;
	  }

	  int nTaskIdx = Integer.parseInt((String) fieldAttrs.elementAt(0));
	  int nArrIdx = Integer.parseInt((String) fieldAttrs.elementAt(1));

	  field = task.getField(nTaskIdx, nArrIdx, true);
	} // initField()

	/**
	 * A frame expression is evaluated on every call, and the command is rebuilt with its result. A
	 * null, "__new" or "_top" frame skips the lookup. Otherwise the frame name is tried first,
	 * then the window name. For a found entry that is not aborting, its descendants are aborted
	 * and its first task is ended with this command. An Error is thrown if the calling task
	 * descends from that first task.
	 */
	private 
	void operCall(Task mainProg) 
	{
		int i;

		if (frameExp != null)
		{
			frame = frameExp.evaluate('A', 255).trim();
			cmd = Command.createExecOperCommand(this.task.getTaskId(), "" + evtHandler.getId(), serverId, Integer.MIN_VALUE, 
					null, clientManager, this.task.getTaskId(), (type == MG_OPER_CALL) && !frame.equals("_top")) ;
		}

		if (frame == null || frame.equals("__new") || frame.equals("_top"))
			i = -1;
		else
		{
			i = clientManager.getMgDataTab().locateFrame(frame);
			if ( i == -1 )
				i = clientManager.getMgDataTab().locateWindow(frame);
		}

		if (i > -1)
		{
			MGData mgData = clientManager.getMgDataTab().getMGData(i);

			// A false result means the abort was canceled, so nothing is sent.
			if (!eventsManager.abortDescendentMgds(mgData, null)) 
			{
				// aborting the descendants was canceled
				return;
			}

			if (!mgData.isAborting())
			{
				if (this.task.isDescendentOf(mgData.getFirstTask()))
				{
					throw new Error("in Operation.execute() a child task cannot overlay its parent (frame name = '" + frame +"')");
				}
				if (this.task.isMainProg())
					cmd.setMainPrgCreator(mainProg);
				else
					cmd.setMainPrgCreator(null);

				mgData.getFirstTask().endTask(true, false, this.task, cmd, frame);
				return;
			}
		}
		// Reached when no live target was found. The window is opened unless the frame is "_top",
		// in which case the app server is called directly.
		operServer(mainProg, frame == null || !frame.equals("_top"));
		return ;
	} // operCall()

	protected void setBlockLoopIdx( int blockLoopIdx ) { this.blockLoopIdx = blockLoopIdx; }
	protected int getBlockLoopIdx() { return blockLoopIdx; }
	/**
	 * Returns null when the cell types differ. Otherwise it returns the value resized to fit the
	 * field. A field that is not of type 'V' throws Error.
	 */
	protected static 
	String operUpdateVectors(Field vecField, String callerVal, String charset)
	{
		String dstValue = null;

		if (vecField.getType() == 'V')
		{
			if( ExpressionEvaluator.isTheSameType(vecField.getCellsType(), VectorType.getCellsAttr(callerVal) ))
			{
				VectorType newVal = new VectorType(callerVal, charset);
				newVal.adjustToFit(vecField);
				dstValue = newVal.toString();
			}
		}
		else
			throw new Error("in operUpdateVectors "+vecField.getName() + " is not of type vector");
		return (dstValue);
	} // operUpdateVectors()

	/**
	 * Needs cmds and cmd, which exist only when a server id was given. The main-program creator is
	 * set only when the task is a main program.
	 */
	private 
	void operServer(Task mainProg, boolean bCalled) 
	{
		//  Insert the command to command table.
		if (this.task.isMainProg())
			cmd.setMainPrgCreator(mainProg);
		else
			cmd.setMainPrgCreator(null);
		cmds.addCmd(cmd);
		if (bCalled)
			guiManager.openWin(this.task, frame, null, null, false);
		else
			clientManager.getServer().callAppServer(false);
	} // operServer()

	/**
	 * Reads up to the next '>'. The index is advanced past "oper" first, so the second substring
	 * excludes the tag name. After parsing, the index is moved past '>'.
	 */
	private 
	void fillAttributes(OperationTable operationTab,  Task task) 
	{
	  int closeIdx = xmlParser.getXMLdata().indexOf(">", xmlParser.getCurrIndex() );

	  if (closeIdx == -1  ||  closeIdx >= xmlParser.getXMLdata().length())
	  {
		clientManager.writeErrorToLog("in Command.FillData() out of string bounds");
		return;
	  }

	  String xmlLine = xmlParser.getXMLsubstring(closeIdx); 
	  
	  xmlParser.add2CurrIndex( xmlLine.indexOf("oper") + "oper".length() );//skip oper tag
	  Vector elements = XMLparser.getTokens(xmlParser.getXMLsubstring(closeIdx), "\"" );
	  initElements(elements, task);

	  xmlParser.setCurrIndex(closeIdx + ">".length());  //skip > 
	} // fillAttributes()

	protected int getType() {
		return (type);
	} // getType()

	/**
	 * Task and handler are stored before parsing because attribute handling reads them.
	 */
	protected
	void fillData(OperationTable operationTab, Task task, EventHandler evtHandler) {
		String tag;

		this.task       = task;
		this.evtHandler = evtHandler;

		do {
			tag = xmlParser.getNextTag();
		} while (initInnerObjects(tag, operationTab,  task) == true) ;
	} // fillData()

	private 
	boolean operBlock()
	{
	  return(true);
	} // operBlock()

	private 
	boolean operElse()  
	{
	  return(true);
	} // operElse()

	/**
	 * Returns true only after an "event" or "oper" tag, so the caller keeps reading. The closing
	 * tag, an unknown tag (logged) or null ends the loop.
	 */
	private
	boolean initInnerObjects(String tag, OperationTable operationTab,  Task task)
	{
	  if (tag == null)
		return (false);

	  if (tag.equals("event")) 
	  {
	    rtEvt = new RunTimeEvent(task);
	    rtEvt.fillData(task);
	  }

	  else if (tag.equals("oper"))
	  {
		  fillAttributes(operationTab, task);
	  } 
	  else if (tag.equals ("/" + "oper")) 
	  {
	    xmlParser.setCurrIndex2EndOfTag() ;
	    return(false);
	  }

	  else {
		  clientManager.writeErrorToLog("There is no such tag in Operation. Insert else if to Operation.initInnerObjects for " + tag);
		  return (false);
	  }

	  return (true);
	} // initInnerObjects()

	/**
	 * Non-incremental updates store the expression value. Incremental updates work in numbers.
	 * Unless the task mode is 'C', the old expression value is subtracted, or the default value
	 * when the field is null. Unless the mode is 'D', the new value is added. Example: field 10,
	 * old 3, new 5 gives 12; mode 'C' gives 15; mode 'D' gives 7. A null new value yields the
	 * field's default.
	 */
	private 
	void operUpdate() 
	{
		String newValue;
		
		flowMonitor.addFlowOperationUpdate( 0 );
		char exprType = field.getType();
		if (incremental) 
		{
			NUM_TYPE newNumeric;
			String value;

			value = field.getValue(true);
			if (value == null)
				newNumeric = null;
			else
				newNumeric = new NUM_TYPE(value, clientManager);

			if ( task.getMode() != 'C' )
			{
				String oldVal;
				// The old-values flag is on only while the old value is evaluated.
				task.setEvalOldValues(true);

				if ( ! field.isNull() )
					oldVal = exp.evaluate(exprType, field.getSize());
				else
					oldVal = field.getMagicDefaultValue() ;
				task.setEvalOldValues(false);

				newNumeric = NUM_TYPE.sub( newNumeric, 
                                           new NUM_TYPE(oldVal, clientManager) );
			}
			if ( task.getMode() != 'D' )
			{
				String srcField = exp.evaluate(exprType, field.getSize() );
				if ( srcField != null ) 
					newNumeric = NUM_TYPE.add( newNumeric, 
                                               new NUM_TYPE(srcField, clientManager) );
				else
				{
					newNumeric = null;
					value = null;
				}
			}
			newValue = (newNumeric != null) ? newNumeric.toXMLrecord() : 
                                              field.getMagicDefaultValue();
		}
		else
			newValue = exp.evaluate(exprType, field.getSize() );

		// Mismatched vector cell types make newValue null, which stores null in the field.
		if (exprType == 'V' && newValue != null )
			newValue = operUpdateVectors(field, newValue, guiManager.getCharset() );

		boolean sameTask = (field.getTask() == this.task);
		
		field.setValueAndStartRcmp(
                               newValue , (newValue == null),
                               true , (!sameTask || !undo )
                          ); 

		// With undo off, the field is also marked updated.
		if( !undo )
			field.setUpdated(); 

		Control ctrl = field.getCtrl();
		Control evtctrl = evtHandler.getCtrl();
		Event event = evtHandler.getEvent();
		int nCode = 0;
		if (event.getType() == 'I')
			nCode = event.getInternalCode();
		else
			nCode = Integer.MIN_VALUE;

		// The display is refreshed unless the handler's control is the field's own control of type
		// 'T'. Internal event codes 1005 and 1006 always refresh.
		if (evtctrl == null || evtctrl != ctrl ||
			(evtctrl == ctrl && ctrl.getType() != 'T' ) ||
			nCode == 1005 || nCode == 1006 ) 
		{
			field.updateDisplay();
		}
		// The flow monitor receives 0 before the update and 1 after it.
		flowMonitor.addFlowOperationUpdate( 1 );
		return;
	} // end of operUpdate

	protected int getBlockEnd() {
		return (blockEnd);
	} // getBlockEnd()
	
	private boolean getCondVal() { return condExp.getVal(); }
} // Operation
