/*
 * Builds a field recompute from XML, then runs it. fillData reads the first <fld ...> as the owner
 * field and each later <fld .../> as a field to recompute. Nested <control> and <form> tags
 * collect existing properties into tables to refresh. execute either refreshes those properties
 * and fields locally, or first lets refreshing subforms react and then queues a recompute command
 * for the server. fillData must run before execute, because it sets task and ownerFld.
 */
package browserClient;

import java.util.Vector;

/**
 * This class is the basis for a vocabulary of Recompute objects. Recompute is a
 * field calculation.
 * 
 */
public class Recompute 
    implements ConstInterface, InternalInterface {

    /**
     * Taken from the first character of the "recompute_by" attribute. Any value other than 'C'
     * takes the server path in execute and isServerRcmp, including the default char when the
     * attribute is absent.
     */
    private char rcmpMode;

    private Field ownerFld = null;
    private FieldsTable fields = null;
    private PropTable formProps = null;

    private PropTable ctrlProps = null;

    /**
     * Stays true until the first <fld> is read, then flips so that later <fld> tags add dependent
     * fields instead.
     */
    private boolean isOwnerFld = true;
    private Task task = null;
    private Command cmd = null;
    private CommandsTable cmds = null;

    /**
     * Built lazily on the first server recompute and reused afterwards.
     */
    private Vector subForms = null;
    private boolean subFormsOnlyRecomp = false;

    private final ClientManager clientManager;
    private final EventsManager eventsManager;
    private final XMLparser xmlParser;
    private final FlowMonitorQueue flowMonitor;

    private static final char RCMP_BY_CLIENT = 'C';
    private static final char RCMP_BY_SERVER = 'S';
    private static final char RCMP_BY_SERVER_ON_CHANGE = 'O';
    
    /**
     * Tokens alternate key and value, so the loop steps by 2. An "id" either becomes the owner,
     * which is linked back to this object, or is marked recomputed and appended to fields. A
     * "name" key is ignored, and unknown keys are logged.
     */
    private void initElements(Vector tokens, DataView form){
	Field fld = null;
	String key, value;

	for (int i = 0; i < tokens.size(); i += 2) {
	    key = (String) tokens.elementAt(i);
	    value = (String) tokens.elementAt(i + 1);

	    if (key.equals("id")) {
		fld = form.getField(XMLparser.getInt(value));
		if (isOwnerFld) {
		    ownerFld = fld;
		    ownerFld.setRecompute(this);

		} else { // regular fld
		    if (fields == null)
			fields = new FieldsTable(clientManager);

		    fld.setRecomputed();
		    fields.addField(fld);
		}

	    } else if (key.equals("recompute_by"))
		rcmpMode = value.charAt(0);

	    else if (key.equals("sub_form_recomp"))
		subFormsOnlyRecomp = true;

	    else if (!key.equals("name"))
		clientManager
		    .writeErrorToLog("There is no such tag in Recompute class. "
				     + "Insert case to Recompute.initElements for " + key);
	}
    }

    protected void execute(Record rec) {
	Field fld;
	boolean autoCache = false;
	try {
	    // The finally block clears this flag on every exit, including the early returns below.
	    rec.setInRecompute(true);

	    if (rcmpMode != RCMP_BY_CLIENT) { // RCMP_BY_SERVER or RCMP_BY_SERVER_ON_CHANGE
		// With sub_form_recomp set, a successful prepareCache followed by testAndSet returning
		// true ends the call without contacting the server.
		if (subFormsOnlyRecomp) {
		    if ((autoCache = task.prepareCache(true)))
			autoCache = task.testAndSet(true);
		}

		if (autoCache || !recSuffixSubForms())
		    return;

		// Be ready for the server return
		task.getDataView().getFieldsTab().setServerRcmp(true); 

		// The command is created once and reused on later calls.
		if (cmd == null) { 
		    String currFldName = Integer.toString(ownerFld.getId()); 
		    
		    cmd = Command.createRecomputeCommand(task.getTaskId(), currFldName, clientManager);
		    cmds = task.getMGData().getServerCmdsTab(); 
		}

		if (cmds != null) {
		    cmds.addCmd(cmd);
		    clientManager.getServer().callAppServer(false);	
		}
		else
		    clientManager.writeErrorToLog("in Recompute.execute() commands table not found. Recompute wasn't sent to the server!"); 
	    }
	    else { // RCMP_BY_CLIENT
		try {
		    // refreshing form and control properties:
		    if (formProps != null)
			formProps.refreshDisplay(false, false);
				
		    if (ctrlProps != null)
			ctrlProps.refreshDisplay(false, false);
					
		    if (fields != null) {
			for (int i=0; i < fields.getSize(); i++) {
			    fld = fields.getField(i);
							
			    // When the task mode is 'E', non-virtual fields are skipped unless the environment
			    // allows updates in query mode for this component.
			    if (!fld.isVirtual() && task.getMode() == 'E' &&
				!clientManager.getEnvironment().allowUpdateInQueryMode(task.getCompIdx()))
				continue;
							 
			    // A field that is already being evaluated is skipped, which avoids re-entering its
			    // compute.
			    if (!fld.isInEvalProcess()) {

				fld.compute(true); 
				fld.updateDisplay();
			    }
			}
		    } // if fields != null end
					
		    flowMonitor.addRecompute(ownerFld.getVarName());
		}
		catch (Exception e) {
		    clientManager.writeErrorToLog("in Recompute.execute(): " + e.getMessage());
		}
	    }

	} finally {
	    rec.setInRecompute(false);
	}
    }

    protected Recompute(ClientManager clManager) {

	clientManager = clManager; 
	xmlParser = clientManager.getXMLParser();
	eventsManager = clientManager.getEventsManager();
	flowMonitor = eventsManager.getFlowMonitorQueue();
    }
    
    protected boolean isServerRcmp() {
	if (rcmpMode == RCMP_BY_CLIENT)
	    return false;
	else
	    return true;
    }

    protected boolean notifyServerOnChange() {
	
	if (rcmpMode == RCMP_BY_SERVER_ON_CHANGE)
	    return true;
	else
	    return false;
    }
    
    /**
     * The owner <fld ...> has children, so its tag ends at ">". A dependent field is self-closing
     * and ends at "/>". The parser index is moved just past that end.
     */
    private void fillFldField(DataView form) {
	String str;
	int pos;

	if (isOwnerFld)
	    pos = xmlParser.getXMLdata().indexOf(">",
						 xmlParser.getCurrIndex()); // <fld ...>
	else
	    pos = xmlParser.getXMLdata().indexOf("/>",
						 xmlParser.getCurrIndex()); // <fld ... />

	if (pos != -1 && pos < xmlParser.getXMLdata().length()) {

	    str = xmlParser.getXMLsubstring(pos);

	    // Skips past the tag name before the attributes are tokenized.
	    xmlParser.add2CurrIndex(str.indexOf("fld") + "fld".length());

	    initElements(XMLparser.getTokens(xmlParser.getXMLsubstring(pos),
					     "\""), form); // set ownerFld

	    if (isOwnerFld) {
		pos++;
		xmlParser.setCurrIndex(pos);
	    } else {
		pos += "/>".length();
		xmlParser.setCurrIndex(pos);
	    }
	} else
	    clientManager.writeErrorToLog("in Command.FillData() out of bounds");
    }

    protected void fillData(DataView form, Task task) {

	this.task = task;
	// Reset so that the first <fld> of this block is always taken as the owner.
	isOwnerFld = true;

	while (initInnerObjects(xmlParser.getNextTag(), form));
    }

    /**
     * @param nextTag
     * @return true if another IN should be invoked out of the present IN code,
     *         false otherwise.
     */
    private boolean initInnerObjects(String nextTag, DataView form) {

	if (nextTag.equals("fld")) { // attached field
	    if (isOwnerFld) {
		fillFldField(form);  // sets ownerFld !!!
		isOwnerFld = false;
	    }
	    else
		fillFldField(form);  // adds a recomputed field
	}

	else if (nextTag.equals("control")) {
	    if (ctrlProps == null)
		ctrlProps = new PropTable(clientManager);

	    ctrlProps.fillDataByExists(task);
	}

	else if (nextTag.equals("form")) {
	    if (formProps == null)
		formProps = new PropTable(clientManager);
	    
	    formProps.fillDataByExists(task);	
	}

	else if (nextTag.equals("/" + "fld")) { // </fld>
	    xmlParser.setCurrIndex2EndOfTag();
	    return false;
	}
	else {
	    clientManager.writeErrorToLog("There is no such tag in Recompute. "
				   + "Insert else if to Recompute.initInnerObjects for " + nextTag);
	    return false;
	}

	return true;
    }

    /**
     * Collects, once, the subtasks that refresh on the owner field's id. It sends internal event
     * 1004 to each in turn until stopExecution is set. If one stops, the flag is cleared, event
     * 1003 is sent to the subforms before the one that stopped, and the flag is set again.
     * Example: with three subforms where the second stops, i is 2 and only the first receives
     * 1003.
     */
    private boolean recSuffixSubForms() { 
 	boolean goToServer = true;
	Task subForm;

	if (subForms == null) {  // only once 
	  subForms = new Vector();
	  
	  TasksTable tasks = task.getSubTasks();
	  
	  if (tasks != null)
	      for (int i=0; i < tasks.getSize(); i++) {
		  subForm = tasks.getTask(i);
		  
		  if (subForm.refreshesOn(ownerFld.getId())) 
		      subForms.addElement(subForm);
	      }
	  
	}
	
	int i = 0;
	while (goToServer && i < subForms.size()) {
	    
	    subForm = (Task) subForms.elementAt(i);
	    
	    eventsManager.handleInternalEvent(subForm, 1004);
	    
	    goToServer = !eventsManager.stopExecution();
	    
	    i++;
	}
	
	// rollback if canceled
	if (!goToServer) {
	    try {
		eventsManager.setStopExecution(false);

		for (int j=0; j < i - 1; j++) {
		    subForm = (Task) subForms.elementAt(j);
		    
		    eventsManager.handleInternalEvent(subForm, 1003);
		}
	    }
	    finally {
		eventsManager.setStopExecution(true);
	    }
	}   

	return goToServer;
    }
}
