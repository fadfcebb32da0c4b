package browserClient;

import java.util.Vector;

public class EventHandler implements ConstInterface, InternalInterface, FlowMonitorInterface
{
	/**
	 * Result of a handler run: whether the event should go on to other handlers, and whether this
	 * handler was enabled.
	 */
	public class RetVals
	{
		public final boolean propagate;
		public final boolean enabled;

		public RetVals(boolean propagate, boolean enabled)
		{
			this.propagate = propagate;
			this.enabled = enabled;
		}
	}

	private boolean			hasParameters;
	private int				dvLen, dvPos; //length in the dataView, position in the dataView
	private boolean			handledByClient;
	private char			level, scope;
	private Control			ctrl = null;
	private YesNoExp		enabledExp = new YesNoExp(true);
	private int				id;
	private YesNoExp		propagateExp = new YesNoExp(true);
	private OperationTable	operationTab = null;
	private Event			event = null;
	private Task			task = null;
	private int				taskWinNum = -1;
	private CommandsTable	cmds = null;
	private boolean			dataEvtPrevVal = false;
	private Vector			depthExecFlags = new Vector();
	private final ClientManager clientManager;
	private final EventsManager eventsManager;
	private final GUIManager guiManager;
	private final XMLparser xmlParser;
	private final FlowMonitorQueue flowMonitor;
	private static final Boolean EXECUTED = true;
	private static final Boolean NOTEXECUTED = false;
	private static final char SCOPE_TASK = 'T';
	private static final char SCOPE_SUBTASK = 'S';
	private static final char SCOPE_GLOBAL = 'G';

	protected int getId()
	{
		return id;
	}

	protected Control getCtrl()
	{
		return ctrl;
	}

	private void initElements(Vector xmlTokens, Task task)
	{
		// Tokens come in name/value pairs, so an odd trailing name would throw on i+1.
		for(int i = 0; i < xmlTokens.size(); i += 2)
		{
			String token = (String)xmlTokens.elementAt(i);
			String tokenVal = (String)xmlTokens.elementAt(i+1);
			if(token.equals("handledby"))
			{
				handledByClient = tokenVal.equalsIgnoreCase("C");
	  		}
		    else if(token.equals("id"))
				id = XMLparser.getInt(tokenVal);
			else if(token.equals("level"))
				level = tokenVal.charAt(0);
			else if(token.equals("object"))
				ctrl = task.getMGData().getControl(tokenVal);
			else if(token.equals("scope"))
				scope = tokenVal.charAt(0);
			else if(token.equals("propagate"))
				propagateExp.setVal(task, tokenVal);
			else if(token.equals("enabled"))
				enabledExp.setVal(task, tokenVal);
			else if(token.equals("dvpos"))
			{
				// The value is "length,position", e.g. "3,10" gives dvLen 3 and dvPos 10, fields
				// 10 to 12; without a comma both keep their values.
				int dvStrPos = tokenVal.indexOf(",");
				if(dvStrPos > -1)
				{
					dvLen = XMLparser.getInt(tokenVal.substring(0, dvStrPos));
					dvPos = XMLparser.getInt(tokenVal.substring(dvStrPos+1));
				}
			}
			else
				clientManager.writeErrorToLog("There is no such tag in EventHandler class. " +
					"Insert case to EventHandler.initElements for " + token);
		}
	}

	protected boolean isNonSpecificHandlerOf(RunTimeEvent clientEvent)
	{
		//the handler is not global
		if(ctrl != null)
			return false;

		//unrelated task event (timer events are always considered to be ours)
		if(scope == SCOPE_TASK &&
			this.task != clientEvent.getTask() &&
			clientEvent.getType() != 'T')
			return false;

		// Global-scope handlers match here only for events of their own task.
		if(scope == SCOPE_GLOBAL && this.task != clientEvent.getTask())
			return false;

		return this.event.equals(clientEvent);
	}

	protected boolean isGlobalHandlerOf(RunTimeEvent clientEvent)
	{
		if (scope != SCOPE_GLOBAL)
			return false;

		return this.event.equals(clientEvent);
	}

	protected Task getTask()
	{
		return task;
	}

	protected RetVals execute(RunTimeEvent clientEvent)
	{
		Control 					currCtrl = null;
		Operation					operation = null;
		RetVals						retVal = null;
		boolean						propagate, windowSwitched = false,
		                    		jumped = false;
		int							operNum, depth = 0, loopCntr = 0,
									origLoopCntr = 0,
									suppressEndCond = 0;
		MGData						mgData = task.getMGData();
		ArgumentsList				args = null;
		int							action;
		int 						currWnd;
		// Saved before setBrkLevel below so the outer finally can restore it.
		final String 				origBrkLevel = task.getBrkLevel();
		final int 					origBrkLevelIndex = task.getBrkLevelIndex();
		int 						nextOperNum = -1;

		//set level in task according to EventHandler level.
		if(clientEvent == null ||
			event.getType() == 'E' ||
			(event.getType() == 'U' &&
			(event.getUserEvent().getType() == 'E' ||
			event.getUserEvent().getType() == 'T')))
		{
			task.setBrkLevel(event.getBrkLevel(), id);
			if(event.getType() == 'U' && event.getUserEvent().getType() == 'T')
				args = clientEvent.getArgList();
		}
		else
		{
			task.setBrkLevel(clientEvent.getBrkLevel(), id);
			args = clientEvent.getArgList();
		}

		try
		{
			//if the handler isn't enabled
			if(!isEnabled())
			{
				// A disabled handler lets the event propagate and reports itself as not enabled.
				retVal = new RetVals(true, false);
				return retVal;
			}

			//event is for different task
			Task lastFocused = null;
			if(scope == SCOPE_TASK)
			{
				// Timer and expression events on a task-scope handler run only when its task owns
				// the last focused control; otherwise the event goes on.
				if(clientEvent.getType() == 'T' || clientEvent.getType() == 'E')
				{
					lastFocused = clientManager.getLastFocusedControl().getTask();
					if(this.task != lastFocused)
					{
						retVal = new RetVals(true, true);
						return retVal;
					}
				}
			}

			//handled by server
			if(!handledByClient)
			{
				// A handler not marked for the client stops propagation here without running any
				// operation.
				retVal = new RetVals(false, true);
				return retVal;
			}

			//data event and not true
			if(clientEvent.getType() != 'U' && !event.dataEventIsTrue())
			{
				retVal = new RetVals(false, true);
				return retVal;
			}

			if(clientEvent.getType() == 'I' && clientEvent.getInternalCode() == 1002) {
				// Internal event 1002 runs its operations without evaluating the task end
				// condition.
				suppressEndCond = 1;//suppress task end condition evaluation for this event
			}

			//if task flow monitor is recording the task execution
			if(!(clientEvent.getType() == 'I' && clientEvent.getInternalCode() == 1003)){
			        if(clientEvent.getType() == 'I'){
			        	switch (clientEvent.getInternalCode()) {
                                                case 1002:
                                                    flowMonitor.addTaskFlowRec(1002, 0);
                                                    break;
                                                case 1004:
                                                    flowMonitor.addTaskFlowRec(1004, 0);
                                                    break;
                                                case 1005:
                                                    flowMonitor.addTaskFlowCtrl(1005, clientEvent.getCtrl().getControlName(), 0);
                                                    break;
                                                case 1006:
                                                    flowMonitor.addTaskFlowCtrl(1006, clientEvent.getCtrl().getControlName(), 0);
                                                    break;
                                                case 1007:
                                                    flowMonitor.addTaskFlowCtrl(1007, clientEvent.getCtrl().getControlName(), 0);
                                                    break;
                                                default:
                                                	flowMonitor.addTaskFlowHandler(event.getBrkLevel(true), 0);
                                                    break;
                                        }
			        }
			        else
			        	flowMonitor.addTaskFlowHandler(event.getBrkLevel(true), 0);
			}
			try
			{
				//get the control the event occurred on
				if(clientEvent != null)
				{
					currCtrl = clientEvent.getCtrl();
					if (currCtrl != null)
						currCtrl.getName();
				}
				//check if F1 was pressed on the control while propagate is true and there is no help URL
				if (clientEvent != null && clientEvent.getType() == 'S'
						&& clientEvent.getKbdItm().getKeyCode() == KEY_F1 && propagateExp.getVal()
						&& eventsManager.getHelpUrl(currCtrl) == null) {
					guiManager.setDisplayMagicHelp("EXPLORER_HELP");
				}

				currWnd = guiManager.getCurrWnd();
				if (event.getType() == 'T' && currWnd != clientEvent.getWindow()){
						guiManager.setCurrWnd(clientEvent.getWindow());
						windowSwitched = true;
				}
				//reset local variables, parameters get the event's values or the arguments
				depthExecFlags.removeAllElements();
				if(clientEvent.getParamNum() > 0)
					resetLocalVariables(clientEvent);
				else
					resetLocalVariables(args);
				//remember the number of the loop stack size:
				origLoopCntr = task.getLoopStackSize();
				for (operNum = 0; operNum < operationTab.getSize(); operNum++) {
					//check if execution was stopped or the task is aborting
					if (eventsManager.stopExecution() || mgData.isAborting()) {
						break;
					}
					operation = operationTab.getOperation(operNum);
					// After a jump, operations whose server id is below the target are passed over
					// until the target is reached.
					if (!jumped || operation.getServerId() >= nextOperNum) {
						action = operation.getType();
						//evaluate task end-condition
						if (suppressEndCond == 0)	{
							task.evalEndCond("I");
						}
						if(taskWinNum!=currWnd)	windowSwitched = true;

						//set the client's task window as current
						clientManager.setCurrWindow(taskWinNum);

						switch (action)	{
							case MG_OPER_VERIFY:
								// A successful verify operation stops event execution and ends
								// the handler without propagation.
								if (operation.execute(currWnd, currCtrl, jumped)) {
									eventsManager.setStopExecution(true);
									//operation was successful - break the execution of this handler
									if (task.getInRecordSuffix()) {
										//called from the task record suffix - set the task level to 'R'
										task.setLevel('R');
									}
									retVal = new RetVals(false, true);
									return retVal;
								}
								break;
							// A loop header has no break and falls through to the block case, so it also
							// opens a block and evaluates its condition.
							case MG_OPER_LOOP:
								loopCntr++;
								//enter the loop only if it is not on the loop stack yet
								if (task.getLoopStackSize() < origLoopCntr + loopCntr) {
									task.enterLoop();
									flowMonitor.addFlowOperationSelect(action, 0, 0, "", true, null);
								}
								task.increaseLoopCounter();
							case MG_OPER_BLOCK:
								depth++;
								// Each depth holds whether a branch of that block already ran;
								// setSize drops flags left by deeper blocks that have closed.
								depthExecFlags.setSize(depth+1);
								depthExecFlags.setElementAt(NOTEXECUTED, depth);
								// The loop stack is used only inside a block.
								task.setUseLoopStack(depth > 0) ;
								if (operation.execute(null, false)) {
									depthExecFlags.setElementAt(EXECUTED, depth);
								} else {
									//condition is false - skip to the next branch or the end of the block
									operNum = skipOperations(operNum, false) - 1;
									if (action == MG_OPER_LOOP) {
											//compensate the loop counter increment
											loopCntr--;
									}
								}
								break;
							case MG_OPER_ENDBLOCK:
								depth--;
								if (operation.getBlockLoopIdx() > -1) {
									// A matching size means the loop condition last held; jumping
									// to getBlockLoopIdx() - 1 runs the loop header again, which
									// increments loopCntr again.
									if (task.getLoopStackSize() == origLoopCntr + loopCntr) {
										//jump back to the start of the loop block
										operNum = operation.getBlockLoopIdx() - 1;
										loopCntr--;
									} else {
										//otherwise we must remove the loop from stack.
										flowMonitor.addFlowOperationSelect(action, 0, 0, "", true, null);
										task.leaveLoop();
									}
								} else {
									flowMonitor.addFlowOperationSelect(action, 0, 0, "", true, null);
								}
								break;
							case MG_OPER_ELSE:
								// With a branch already taken, skipping with inverse set goes to
								// the block's end past any later else operations.
								if (depthExecFlags.elementAt(depth) == EXECUTED) {
									//a branch was already executed - skip to the end of the block
									operNum = skipOperations(operNum, true) - 1;
									flowMonitor.addFlowOperationSelect(action, 0, 0, "", false, null);
								} else {
									task.setUseLoopStack(depth > 0) ;
									if (operation.execute(null, false))	{
										depthExecFlags.setElementAt(EXECUTED, depth);
									} else	{
										//condition is false - skip to the next branch or the end of the block
										operNum = skipOperations(operNum, false) - 1;
									}
								}
								break;
							default:
								task.setUseLoopStack(depth > 0) ;
								operation.execute(null, jumped);
								break;
						}
						//a jump to another operation was requested
						nextOperNum = task.getNextOperIdx();
						if(nextOperNum > -1)
						{
							task.setNextOperIdx(-1);
							jumped = true;
						}
						else
						{
							jumped = false;
						}
					}
				}
				if (suppressEndCond == 0) {
					// evaluate task end-condition on task completition
					task.evalEndCond("I");
				}
				if (windowSwitched) {
					final MGData mgData2 = clientManager.getMgDataTab().getMGData(currWnd);
					// Goes back to the window current at entry only if its data still exists and
					// is not aborting.
					if (mgData2 != null && !mgData2.isAborting()) {
						guiManager.setCurrWnd(currWnd);
					}
				}
			}
			catch(Exception e)
			{
				clientManager.writeErrorToLog("in EventHandler.execute(): " + e.getMessage());
				e.printStackTrace();
				// A failed run logs and does not propagate; the finally blocks still run.
				retVal = new RetVals(false, true);
				return retVal;
			} finally {
				//reset the next operation index
				task.setNextOperIdx(-1);
				propagate = propagateExp.getVal();
				if(!propagate && clientEvent!=null && clientEvent.getType()=='S')
				{
					guiManager.setMagicEvent(null);
					if(clientEvent.getKbdItm().getKeyCode() == KEY_F1)	//F1 pressed on magic -> disable the standard help
						task.getMGData().setF1pressed(true);

				}
				//restore original loop stack size
				for (int popPosition = task.getLoopStackSize(); popPosition > origLoopCntr; popPosition--) {
					task.popLoopCounter();
				}
			}

			// Arguments used as parameters get the final field values copied back.
			if(args != null) {
				getArgValsFromFlds(args);
			}
		        if (!(clientEvent.getType() == 'I' && clientEvent.getInternalCode() == 1003)){
		                if(clientEvent.getType() == 'I'){
		                	switch (clientEvent.getInternalCode()) {
	                                        case 1002:
	                                            flowMonitor.addTaskFlowRec(1002, 1);
	                                            break;
	                                        case 1004:
	                                            flowMonitor.addTaskFlowRec(1004, 1);
	                                            break;
	                                        case 1005:
	                                            flowMonitor.addTaskFlowCtrl(1005, currCtrl.getControlName(), 1);
	                                            break;
	                                        case 1006:
	                                            flowMonitor.addTaskFlowCtrl(1006, currCtrl.getControlName(), 1);
	                                            break;
	                                        case 1007:
	                                            flowMonitor.addTaskFlowCtrl(1007, currCtrl.getControlName(), 1);
	                                            break;
	                                        default:
	                                        	flowMonitor.addTaskFlowHandler(event.getBrkLevel(true), 1);
	                                            break;
	                                }
		                }
		                else
		                	flowMonitor.addTaskFlowHandler(event.getBrkLevel(true), 1);
		        }
		        return new RetVals(propagate, true);
		} finally {
			// Restores the break level set at the top, whatever path execute leaves by.
			task.setBrkLevel(origBrkLevel, origBrkLevelIndex);
		}
	}

	private boolean isEnabled()
	{
		return enabledExp.getVal();
	}

	protected EventHandler(ClientManager clientManager)
	{
		this.clientManager = clientManager;
		this.eventsManager = this.clientManager.getEventsManager();
		this.guiManager = this.clientManager.getGUIManager();
		this.xmlParser = this.clientManager.getXMLParser();
		this.operationTab = new OperationTable(this.clientManager);
		this.flowMonitor = this.eventsManager.getFlowMonitorQueue();
	}

	private void initInnerElements(Task task)
	{
		int xmlDataIdx = xmlParser.getXMLdata().indexOf(">", xmlParser.getCurrIndex());
		if(xmlDataIdx != -1 && xmlDataIdx < xmlParser.getXMLdata().length())
		{
			final String xmlHdrString = xmlParser.getXMLsubstring(xmlDataIdx);
			// Moves past the tag name so getTokens reads only the attributes.
			xmlParser.add2CurrIndex(xmlHdrString.indexOf("handler")+"handler".length());
			//Collect the required values;
			Vector tokens = XMLparser.getTokens(xmlParser.getXMLsubstring(xmlDataIdx), "\"");
			initElements(tokens, task);

			xmlParser.setCurrIndex(++xmlDataIdx);
		}
		else {
		  	clientManager.writeErrorToLog("in Handler.FillData() out of string bounds");
		}
	}

	/*
	 * Skips forward from operNum, keeping track of nested blocks, and returns
	 * the index of the operation that ends the current block, or of the next
	 * branch operation on the same level unless inverse is set.
	 */
	private int skipOperations(int operNum, boolean inverse)
	{
		// nesting level
		int nesting = 0;
		int operNumType;

		do {
			operNumType = operationTab.getOperation(operNum).getType();
			switch (operNumType) {
				case MG_OPER_BLOCK:
				case MG_OPER_LOOP:
					nesting++;
					break;
				case MG_OPER_ENDBLOCK:
					nesting--;
					break;
				case MG_OPER_ELSE:
					if (nesting == 1) {
						nesting = 0;
					} else {
						if (nesting == 0) {
							nesting = 1;
						}
					}
					break;
				default:
					break;
			}
			++operNum;
		} while ((operNumType != MG_OPER_ELSE || inverse) && operNumType != MG_OPER_ENDBLOCK || nesting > 0);

		// Returns the index of the operation that stopped the scan, not the one after it.
		return operNum - 1;
	}

	// reset local variables when invoked; parameters get the argument values
	private void resetLocalVariables(ArgumentsList args)
	{
		Argument arg;

		DataView dv = task.getDataView();

		// Arguments go to fields in order; when the range has parameters only parameter fields
		// take one, and all other fields are recomputed.
		for(int i = 0, j = dvPos; j < dvPos+dvLen; j++)
		{
			Field field = dv.getField(j);
			if(args != null && i < args.getSize() &&
				(!hasParameters || field.isParam()))
			{
				arg = args.getArg(i++);
				//just perform assignment
				arg.setValueToField(field);
			}
			else
			{
				//invalidate the field and compute its value again
				field.invalidate(true, true);
				field.compute(false);
			}
		}
	}

	private void resetLocalVariables(RunTimeEvent event)
	{
		DataView dv = task.getDataView();

		for(int i = 0, j = dvPos; j < dvPos+dvLen; j++)
		{
			Field field = dv.getField(j);
			if(i < event.getParamNum() &&
					(!hasParameters || field.isParam()))
			{
				// A parameter whose type or nullability does not match is not consumed, so it is
				// tried on the next field.
				if (event.getInternalCode() != 377) {
					//use the parameter only if its type matches the field
					if (field.getType() == event.getParamAttr(i)
							&& (!event.getParamNull(i) || field.nullAllowed())) {
						//Set value and start recompute of dependant fields
						field.setValueAndStartRcmp(
								event.getParamVal(i), event.getParamNull(i),
								true, false);
						i++;
					}
				} else {
					// For internal event 377 the parameter index advances even when setParamType
					// fails.
					if (event.setParamType(i, field)) {
						field.setValueAndStartRcmp(
								event.getParamVal(i), event.getParamNull(i),
								true, false);
					}
					i++;
				}
			}
			else
			{
				//invalidate the field and compute its value again
				field.invalidate(true, true);
				field.compute(false);
			}
		}
	}

	private void getArgValsFromFlds(ArgumentsList args)
	{
		DataView dv = task.getDataView();
		// Walks fields and arguments in the same order as resetLocalVariables so each argument
		// gets back the field it filled.
		for(int i = 0, j = dvPos; j < dvPos+dvLen && i < args.getSize(); j++)
		{
			Field field = dv.getField(j);
			if(hasParameters && !field.isParam())
				continue;

			Argument arg = args.getArg(i++);
			// Only field arguments ('F') are written back.
			if(arg.getType() == 'F')
			{
				//copy the value back to the argument field
				Field argFld = arg.getField();
				argFld.setValueAndStartRcmp(field.getValue(false),
					field.isNull(), true, field.isModified());
				argFld.updateDisplay();
			}
		}
	}

	/**
	 * Reads the handler data for the given task.
	 */
	protected void fillData(Task task)
	{
		// The task and its window are bound once; a second call only reads more tags.
		if(this.task == null)
		{
			this.task = task;
			taskWinNum = this.task.getWinNum();
			cmds = this.task.getMGData().getServerCmdsTab();
		}

		while(initInnerObjects(xmlParser.getNextTag()));

		// Computed after parsing, since dvpos is read while parsing.
		hasParameters = this.task.getDataView().parametersExist(dvPos, dvLen);
	}

	protected boolean isSpecificHandlerOf(RunTimeEvent clientEvent)
	{
		//if the handler is global
		if(ctrl == null)
			return false;

		//check for the same event on the same control
		if(this.event.equals(clientEvent) && ctrl == clientEvent.getCtrl())
			return true;
		else
			return false;
	}

	/**
	 * Returns false to end the tag loop in fillData, on null, closing or unknown tags.
	 */
	private boolean initInnerObjects(String token)
	{
		if(token == null)
			return false;
		if(token.equals("handler"))
			initInnerElements(task);
		else if(token.equals("oper"))
			operationTab.fillData(task, this);
		else if(token.equals("event") && event == null)
		{
			event = new Event(clientManager);
			event.fillData(task);
			//set as timer handler if needed
			if(event.getType() == 'T' ||
				(event.getType() == 'U' && event.getUserEventType() == 'T'))
				task.getMGData().addTimerHandler(this);
		}
		else if(token.equals("/handler"))
		{
			xmlParser.setCurrIndex2EndOfTag();
			return false;
		}
		else
		{
			clientManager.writeErrorToLog("there is no such tag in EventHandler.initInnerObjects() " + token);
			return false;
		}
		return true;
	}

	protected Event getEvent()
	{
		return event;
	}

	protected char getLevel()
	{
		return level;
	}
}
