package browserClient;

import java.util.Vector;

/**
 * This class holds information about all of the magic controls on a form.
 */
public class ControlTable implements ConstInterface, PropInterface
{
/**
 * These are all of the control comprising this control table.
 */
	private Vector controls;
	private Task task;
	/* manager references */
	private final ClientManager clientManager;
	private final GUIManager guiManager;
	private final XMLparser xmlParser;

/**
 * Returns a specific control from the control table
 * @param index int index of control to return
 * @return Control, or null if the index is beyond the table size
 */	
	protected Control getCtrl(int index)
	{
		// Only indices past the end give null; a negative index makes elementAt throw
		// ArrayIndexOutOfBoundsException.
		if (index >= getSize())
			return null;
		
		return (Control) controls.elementAt(index);
	}
/**
 * Returns a control from the control table whose name or control name
 * equals the given name. This performs a linear search.
 * @param name to search for
 * @return the control or null if not found
 */	
	protected Control getCtrl(String name)
	{
		Control tmp = null;
		
		if (name == null || name.length() <= 0)
			return null;
		
		// Name is checked before control name on each control, so the first control in table order
		// that matches either one wins.
		for (int i = 0;i < controls.size();i++)
		{
			tmp = (Control) controls.elementAt(i);
			
			// a slot left by deleteControlAt or setControlAt holds null
			if (tmp == null)
				continue;
			
			if (name.equals(tmp.getName()))
				return tmp;
			
			if (name.equals(tmp.getControlName()))
				return tmp;
		}
			
		return null;
	}
/**
 * Get the index of the control; subforms are counted only if includeSubforms is set
 * @return int index of control, or -1 if not found
 */
protected int getControlIdx(Control ctrl, boolean includeSubforms)
{
	int retIdx = 0;
	
	for (int i = 0;i < controls.size();i++)
	{
		Control cmpCtrl = getCtrl(i);
		
		// Identity comparison: an equal but distinct control is not found.
		if (ctrl == cmpCtrl)
			return retIdx; 
		
		// A subform that is the target still gets an index, namely the count of qualifying
		// controls before it. A null slot counts, as it keeps the later controls' places.
		if (includeSubforms == true || cmpCtrl == null || cmpCtrl.isSubform() == false)
		{
			retIdx++; 
		}
	}
		
	return -1;
		
}
	
/**
 * Creates an empty control table and keeps references to the managers.
 */
protected ControlTable(ClientManager clientManager)
{
	this.clientManager = clientManager;
	guiManager = this.clientManager.getGUIManager();
	xmlParser = this.clientManager.getXMLParser();
	controls = new Vector();
}
/**
 * Verify if the control passed is in the Control table
 * @param control
 * @return boolean
 */
protected boolean contains(Control control)
{
	Control tmpCtrl;
	boolean foundIt;
	
	foundIt = false;
	
	if (control != null)
	{
		// Compares by identity, not equals().
		for (int i = 0;foundIt == false && i < controls.size();i++)
		{
			tmpCtrl = getCtrl(i);
			
			if (control == tmpCtrl)
				foundIt = true;
		}
	}
	return foundIt;
}

/**
 * Removes specified control from the control table
 * @param removeControl
 */
protected boolean removeControl(Control removeControl)
{
	// Later controls shift down one place, so their table indices change. Only the first equal
	// element is removed.
	return  controls.removeElement(removeControl);
}

/**
 * Leaves a null slot so later controls keep their indices. An index past the end grows the table
 * first.
 */
protected void deleteControlAt(int index)
{
	setControlAt(null,index);
}

/**
 * Adds new control to the control table
 * @param addControl
 */
protected void addControl(Control addControl)
{
	controls.addElement(addControl);
}

/**
 * Fills this control table with data read from the xml.
 * Controls are read one after the other until initInnerObjects()
 * returns false, e.g. on the "/control" tag.
 * @param task
 */
protected void fillData(Task task)
{
	// The task must be set before reading, because each control's fillData() and addCtrlToMGdata()
	// use it.
	this.task = task;

	while (initInnerObjects(xmlParser.getNextTag()) == true)
	{
		/* do nothing */
	}
		
	// Runs only after every control is read, so a container table may come later in the list than
	// its repeatable controls.
	setMagicControlledTables();
}

/**
 * Adds a non-subform control to the MGData and registers its number
 * with the GUI manager, in order to be able to get a ctrl from its num.
 */
private void addCtrlToMGdata(Control ctrl)
{
	int mgNo, formsIdx;
	MGData mgData;
	
	mgData = task.getMGData();
	
	if (ctrl.isSubform() == false)
	{
		/* add to MGData, and get Magic number. */
		mgNo = mgData.addControl(ctrl);	
			
		if (mgNo < 0)
			clientManager.writeErrorToLog("in ControlTable.addControlToMGdata(): " +
			"illegal number in MGData: " + mgNo);	
			
		// The negative number is only logged; the control is still registered below.
		formsIdx = task.getForm().getControlIdx(ctrl);
			
		guiManager.setNumToCtrl(ctrl, mgNo, formsIdx, task.getTaskId());

	}
}

/**
 * Returns the number of controls in the control table
 * return int size
 */
protected int getSize()
{
	return controls.size();
}
private boolean initInnerObjects(String tokenName)
{
	Control ctrl;
	String control_ = "control";
	
	if (tokenName == null)
		return false;
		
	if (tokenName.equals(control_))
	{
		ctrl = new Control(clientManager);
		// The control gets the index it is about to occupy, which is the current size.
		ctrl.fillData(task, controls.size());
		controls.addElement(ctrl);
		addCtrlToMGdata(ctrl);
		return true;
	}

	// char + String concatenates, so this compares against "/control".
	if (tokenName.equals('/' + control_))
	{
		xmlParser.setCurrIndex2EndOfTag();
		return false;
	}

	// Any other tag also ends the loop, but leaves the parser index where it is.
	return false;
}

/**
 * This method goes over all the repeatable controls in the ctrlTbl
 * and sets their containing magic table as their parent table.
 */
private void setMagicControlledTables()
{
	Control ctrl;
	
	if (controls.isEmpty())
		return;

	for (int i = 0;i < getSize();i++)
	{
		ctrl = getCtrl(i);
		
		if (ctrl.isRepeatable())
		{
			ctrl.setParentMagicTable(getCtrl(ctrl.getProp(PROP_TYPE_REPEATABLE).getContainerTable()));
		}
	}	
}

protected void setControlAt(Control ctrl, int ctrlTblIdx)
{
	// setSize pads with nulls. With size 3 and index 5 the size becomes 6, and slots 3 and 4 stay
	// null.
	if (controls.size() <= ctrlTblIdx)
		controls.setSize(ctrlTblIdx + 1);	
	
	controls.setElementAt(ctrl,ctrlTblIdx);
}

/**
 * Returns the first repeatable control whose parent table is the given control.
 */
protected Control getControlFromTable(Control parent)
{
	Control child = null, currCtrl = null;
	Control currParent;
	
	// Only controls of type 'A' can be a parent table. The search stops at the first child,
	// compared by identity.
	if (parent != null && parent.getType() == 'A')
	{
		for (int i = 0;i < getSize() && child == null;i++)
		{
			currCtrl = getCtrl(i);
			
			currParent = null;
			
			if (currCtrl != null && currCtrl.isRepeatable())
				currParent = currCtrl.getParentTable();
			
			if (currParent != null && currParent == parent)
			{
				child = currCtrl;
			}
		}	
	}

	return child;
}
}
