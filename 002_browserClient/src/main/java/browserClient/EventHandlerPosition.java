package browserClient;

/**
 * Walks the chain of event handlers that may handle a run time event. <br>
 * The handlers are taken from the task of the event, its parents and the main programs, in order of their
 * firing priority.
 */

public class EventHandlerPosition implements ConstInterface,InternalInterface{
	private Task task,prevTask;
	private char level;
	private int handlerIdx;
	private RunTimeEvent rtEvt;
	private int phase; // the phases have order. it can be PHASE_CONTROL_SPECIFIC, PHASE_CONTROL_NON_SPECIFIC or
	// PHASE_GLOBAL 
	private HandlersTable handlersTab;

	private static final int PHASE_CONTROL_SPECIFIC = 1; 
	private static final int PHASE_CONTROL_NON_SPECIFIC = 2; 
	private static final int PHASE_GLOBAL = 3;
	
	private ClientManager clientManager;
	
	protected EventHandlerPosition(ClientManager clientManager){
		this.clientManager=clientManager;
	}
	/**
	 * Moves task to its parent. If the parent has a different ctl index, the walk goes instead to
	 * the main program of the child's ctl index, and the child is recorded as main program
	 * creator. Without a parent, task becomes null.
	 */
	private void getParentOrCompMainPrg(){
		int tempCtlIdx=task.getCtlIdx();
		prevTask=task;
		if ((task=task.getParent())==null)
			return;
		if (tempCtlIdx!=task.getCtlIdx()){// is main program
			rtEvt.setMainPrgCreator(prevTask);
			task=clientManager.getMgDataTab().getMainProgByCtlIdx(tempCtlIdx);
		}else
			rtEvt.setMainPrgCreator(null);
	}
	//-------------------------public methods------------------------------------------------------
	protected EventHandler getNext(RunTimeEvent rtEvt){
		this.rtEvt=rtEvt;
		return getNext();
	}
	//---------------------------------------------------------------------------------------------
	protected EventHandler getNext(){// returns next event handler according to the event and the position
		// if the last event Handler executed was the last then it returns null
		EventHandler evtHand;
		if (handlersTab==null)
			return null;
		if (rtEvt.getType()=='I'){
			switch(rtEvt.getInternalCode()){
				case 1001:		
				case 1002:		
				case 1003:			
				case 1004:
				case 1005:	
				case 1006:			
				case 1007:			
					// -1 means the search has not started. The current table is scanned once, from
					// last to first. After a match, handlerIdx stays on it, so the next call
					// returns null.
					if (handlerIdx==-1){
						handlerIdx=handlersTab.getSize()-1;
						for(;handlerIdx>=0;handlerIdx--){
							evtHand=handlersTab.getHandler(handlerIdx);
							if (evtHand.isNonSpecificHandlerOf(rtEvt) || evtHand.isSpecificHandlerOf(rtEvt))	
								return evtHand;
						}
					}
					return null;
			}
		}
		// When a table is exhausted, goUpTaskChain advances the phase in order: control specific,
		// then non-specific, then global.
		while (setNextHandlerIdx()){
			evtHand=handlersTab.getHandler(handlerIdx);
			switch (phase){
				case PHASE_CONTROL_SPECIFIC:
					if (evtHand.isSpecificHandlerOf(rtEvt))	
						return evtHand;
					break;
				case PHASE_CONTROL_NON_SPECIFIC:
					if (evtHand.isNonSpecificHandlerOf(rtEvt))
						return evtHand;
					break;
				case PHASE_GLOBAL:
					if (evtHand.isGlobalHandlerOf(rtEvt))
						return evtHand;
					break;
				default:
					clientManager.writeErrorToLog("in EventHandlerPosition.getNext() invalid phase: "+phase);
			}
		}
		return null;
	}
	//---------------------------------------------------------------------------------------------
	private boolean setNextHandlerIdx(){// return true as long as there are handlers left to be activated
		if (handlerIdx<0)
			handlerIdx=handlersTab.getSize()-1;
		else
			handlerIdx--;

		if (handlerIdx<0){ 
			// goUpTaskChain resets handlerIdx to -1, so the recursive call starts from the last
			// entry of the new table.
			if (goUpTaskChain())
				return setNextHandlerIdx(); 
			else
				return false;// if there are no more handlers to handle
		}else
			return true;
	}
	//---------------------------------------------------------------------------------------------
	protected void init(RunTimeEvent rtEvt){
		this.rtEvt=rtEvt;
		task=this.rtEvt.getTask();
		// A main program has no control-specific phase. A creator that is itself a main program is
		// not kept as prevTask.
		if (task.isMainProg()){
			phase=PHASE_CONTROL_NON_SPECIFIC;
			prevTask=this.rtEvt.getMainPrgCreator();
			if (prevTask!=null && prevTask.isMainProg())
				prevTask=null; 
		}else{
			phase=PHASE_CONTROL_SPECIFIC;
		}
		handlersTab=task.getHandlersTab();
		// If no later task has a table, handlersTab stays null and getNext returns null.
		if (handlersTab==null)
			goUpTaskChain();
		handlerIdx=-1; //before any handler was handled yet
		level='C';
	}
	//---------------------------------------------------------------------------------------------
	private boolean goUpTaskChain(){ // return false if there is no further task with handlers
		MGData mgData=task.getMGData();
		int tempCtlIdx=task.getCtlIdx();
		switch(phase){
			case PHASE_CONTROL_SPECIFIC: // the same program and the same control
				// Stays on the same task and walks its table again for non-specific handlers.
				phase=PHASE_CONTROL_NON_SPECIFIC;
				break;
			case PHASE_CONTROL_NON_SPECIFIC: // the same program main program or a component parent-component main program
				if (!task.isMainProg()){
					getParentOrCompMainPrg();
					break;
				} //it's a main program
				// For these events in a main program with a nonzero ctl index, the walk goes to
				// the next main program, or to the component's parent once prevTask is set, before
				// the global phase.
				if (rtEvt.getType()=='P' && tempCtlIdx!=0){
					if (prevTask==null){
						task=mgData.getNextMainProg(tempCtlIdx);
						if (task==null && tempCtlIdx!=0) 
							task=clientManager.getMgDataTab().getMainProgByCtlIdx(clientManager.getEventsManager().getCompMainPrgTab().getCtlIdx(0));
					}else{//now the component's parent
						task=prevTask.getParent();
						prevTask=null;
					}
					rtEvt.setMainPrgCreator(null);
					break;
				}
				// move on to the global phase
				phase=PHASE_GLOBAL;
				task=clientManager.getMgDataTab().getMainProgByCtlIdx(clientManager.getEventsManager().getCompMainPrgTab().getCtlIdx(0));
				rtEvt.setMainPrgCreator(task);
				if (task==null)
					return false;
				break;
			case PHASE_GLOBAL:
				// The global phase follows getNextMainProg until it yields null.
				task=mgData.getNextMainProg(tempCtlIdx);
				if (task==null)
					return false;
				break;
			default:
				clientManager.writeErrorToLog("in EventHandlerPosition.goUpTaskChain() invalid phase: "+phase);
		}
		if (task==null) 
			return false;

		handlersTab=task.getHandlersTab();		
		// The recursion skips every task that has no table.
		if (handlersTab==null) // the task is empty - has no handlers
			return goUpTaskChain();
		handlerIdx=-1;//before any handler was used in the new tasks handlers table
		return true;
	}	
}
