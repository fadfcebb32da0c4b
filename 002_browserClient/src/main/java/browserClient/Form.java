package browserClient;

/**
 * A task's form: its properties, its controls, the table of repeated rows
 * with its current row, the order of parkable controls and the refresh of
 * what the page shows.
 * Row r of the table shows record (top record index + r) of the task's data view.
 * A form without a table size (prop 3) is in screen mode: one record per screen.
 */
public class Form
{
	private Task task = null;
	private PropTable propTab = null;
	private final ControlTable ctrlTab;

	// Integer.MIN_VALUE: no table (screen mode)
	private int tableSize = Integer.MIN_VALUE;
	// Integer.MIN_VALUE: no current row
	private int currRow = Integer.MIN_VALUE;

	// the part of the control chain that belongs to this form (its subforms included)
	private Control firstCtrl = null;
	private Control lastCtrl = null;

	// which rows of the table the page was last told to show, null before the first time
	private boolean[] rowsDisplayed = null;

	private boolean inRefreshDisplay = false;
	private boolean formRefreshed = false;
	private boolean suffixDone = false;
	private boolean inRestore = false;

	/* manager references */
	private final ClientManager clientManager;
	private final GUIManager guiManager;
	private final EventsManager eventsManager;
	private final XMLparser xmlParser;

	protected Form(ClientManager clientManager)
	{
		this.clientManager = clientManager;
		guiManager = this.clientManager.getGUIManager();
		eventsManager = this.clientManager.getEventsManager();
		xmlParser = this.clientManager.getXMLParser();
		ctrlTab = new ControlTable(clientManager);
	}

/**
 * Reads the form from <form> through </form>: its properties, then its controls.
 * The task is kept first, since the properties ask it for its component as soon as their id is read.
 */
	protected void fillData(Task task)
	{
		this.task = task;

		while (initInnerObjects(xmlParser.getNextTag()))
		{
			/* do nothing */
		}
	}

	private boolean initInnerObjects(String tagName)
	{
		if (tagName == null)
			return false;

		if (tagName.equals("form"))
		{
			// <form> has no attributes
			xmlParser.setCurrIndex(xmlParser.getXMLdata().indexOf(">", xmlParser.getCurrIndex()) + 1);
		}
		else if (tagName.equals("prop"))
		{
			if (propTab == null)
				propTab = new PropTable(clientManager);
			propTab.fillData(this, 'F', task);
		}
		else if (tagName.equals("control"))
		{
			ctrlTab.fillData(task);
		}
		else if (tagName.equals("/form"))
		{
			xmlParser.setCurrIndex2EndOfTag();
			return false;
		}
		else
		{
			clientManager.writeErrorToLog("There is no such tag in Form. Insert else if to Form.initInnerObjects for " + tagName);
			return false;
		}

		return true;
	}

	protected Task getTask()
	{
		return task;
	}

	protected Property getProp(int id)
	{
		if (propTab == null)
			return null;

		return propTab.getPropById(id);
	}

	protected String getHelpUrl()
	{
		Property helpProp = getProp(PropInterface.PROP_TYPE_HELP_SCR);

		if (helpProp == null)
			return null;

		return helpProp.getValue();
	}

/**
 * The index is the control's position in the form, which is also the number the page sends back.
 */
	protected Control getCtrl(int idx)
	{
		return ctrlTab.getCtrl(idx);
	}

	protected int getControlIdx(Control ctrl)
	{
		return ctrlTab.getControlIdx(ctrl, true);
	}

	protected Control getControlFromTable(Control parent)
	{
		return ctrlTab.getControlFromTable(parent);
	}

	protected Control getSubFormControl(String taskId)
	{
		for (int i = 0; i < ctrlTab.getSize(); i++)
		{
			Control ctrl = ctrlTab.getCtrl(i);

			if (ctrl.isSubform() && taskId.equals(ctrl.getSubformTaskId()))
				return ctrl;
		}
		return null;
	}

/**
 * Runs once, at the task's first start: finds the subform tasks, places the table on the
 * current record and chains the controls.
 */
	protected void init()
	{
		for (int i = 0; i < ctrlTab.getSize(); i++)
			ctrlTab.getCtrl(i).initSubformTask();

		syncCurrRow();
		combineTabbingOrder(null);
	}

	protected void removeRefsToCtrls()
	{
		for (int i = 0; i < ctrlTab.getSize(); i++)
			ctrlTab.getCtrl(i).removeRefFromField();
	}

	protected void refreshOnExpressions()
	{
		for (int i = 0; i < ctrlTab.getSize(); i++)
			ctrlTab.getCtrl(i).refreshOnExpression();
	}

/**
 * The visibility of a table changed: its cells show it again, row by row
 * (a cell of a hidden table stays hidden).
 */
	protected void changeTableVisibility(boolean visible, Control tableCtrl)
	{
		for (int i = 0; i < ctrlTab.getSize(); i++)
		{
			Control ctrl = ctrlTab.getCtrl(i);

			if (ctrl.getParentTable() == tableCtrl && ctrl.getProp(PropInterface.PROP_TYPE_VISIBLE) != null)
				ctrl.getProp(PropInterface.PROP_TYPE_VISIBLE).refreshColumn(true);
		}
	}

	protected int getTableSize()
	{
		return tableSize;
	}

	protected void setTableSize(int tableSize)
	{
		this.tableSize = tableSize;
	}

	protected int getCurrRow()
	{
		return currRow;
	}

/**
 * Makes the record shown in the given row the current one. A move the events refuse throws,
 * and the caller restores the row.
 */
	protected void setCurrRow(int row, boolean checkEvents, boolean noCurrent)
		throws RecordOutOfDataViewException
	{
		DataView dataView = task.getDataView();

		try
		{
			dataView.setCurrRecByIdx(dataView.getTopRecIdx() + row, checkEvents, noCurrent, true);
		}
		finally
		{
			syncCurrRow();
		}
	}

/**
 * Moves back to the given row without events; field computes know it by inRestore().
 */
	protected void restoreOldCurrRow(int row)
	{
		DataView dataView = task.getDataView();

		inRestore = true;
		try
		{
			dataView.setCurrRecByIdx(dataView.getTopRecIdx() + row, false, true, true);
		}
		catch (RecordOutOfDataViewException e)
		{
			clientManager.writeErrorToLog("in Form.restoreOldCurrRow(): " + e.getMessage());
		}
		finally
		{
			inRestore = false;
			syncCurrRow();
		}
	}

/**
 * @return the last row of the table that shows a record, or -1 if none does.
 * In screen mode the only row is 0.
 */
	protected int getLastValidRow()
	{
		DataView dataView = task.getDataView();

		if (isScreenMode())
			return (dataView.getCurrRec() == null ? -1 : 0);

		int row = tableSize - 1;
		while (row >= 0 && !dataView.recExists(dataView.getTopRecIdx() + row))
			row--;

		return row;
	}

	protected boolean isScreenMode()
	{
		return tableSize == Integer.MIN_VALUE;
	}

/**
 * Keeps currRow == current record index - top record index, scrolling the table as little
 * as needed to show the current record.
 */
	private void syncCurrRow()
	{
		DataView dataView = task.getDataView();

		if (dataView.getCurrRec() == null)
		{
			currRow = Integer.MIN_VALUE;
			return;
		}

		int curr = dataView.getCurrRecIdx();

		if (isScreenMode())
		{
			if (dataView.getTopRecIdx() != curr)
				dataView.setTopRecIdx(curr);
			currRow = 0;
			return;
		}

		int top = dataView.getTopRecIdx();
		int newTop = top;

		if (top == Integer.MIN_VALUE)
			newTop = Math.max(0, curr - tableSize + 1);
		else if (curr < top)
			newTop = curr;
		else if (curr >= top + tableSize)
			newTop = curr - tableSize + 1;

		if (newTop != top)
			dataView.setTopRecIdx(newTop);

		currRow = curr - newTop;
	}

	/*---------------------------------------------------------------------------------------
	 * parkable controls
	 *-------------------------------------------------------------------------------------*/

/**
 * Chains the controls of the form in their order, and those of each subform right after its
 * subform control.
 * @param prevCtrl the control before the first one, null for none
 * @return the last control of the chain so far
 */
	protected Control combineTabbingOrder(Control prevCtrl)
	{
		firstCtrl = null;

		for (int i = 0; i < ctrlTab.getSize(); i++)
		{
			Control ctrl = ctrlTab.getCtrl(i);

			ctrl.setPrevCtrl(prevCtrl);
			ctrl.setNextCtrl(null);
			if (prevCtrl != null)
				prevCtrl.setNextCtrl(ctrl);
			if (firstCtrl == null)
				firstCtrl = ctrl;
			prevCtrl = ctrl;

			if (ctrl.isSubform() && ctrl.getSubformTask() != null && ctrl.getSubformTask().getForm() != null)
				prevCtrl = ctrl.getSubformTask().getForm().combineTabbingOrder(prevCtrl);
		}

		lastCtrl = (firstCtrl == null ? null : prevCtrl);

		return prevCtrl;
	}

/**
 * The control after (dir 'N') or before (dir 'P') the given one in the chain, which goes on into
 * subforms and back to the form that holds them.
 */
	private static Control step(Control ctrl, char dir)
	{
		return (dir == 'N' ? ctrl.getNextCtrl() : ctrl.getPrevCtrl());
	}

/**
 * The same, but null past this form's part of the chain.
 */
	private Control stepInForm(Control ctrl, char dir)
	{
		if (ctrl == (dir == 'N' ? lastCtrl : firstCtrl))
			return null;

		return step(ctrl, dir);
	}

	private static Control getParkableCtrl(Control ctrl, char dir)
	{
		while (ctrl != null && !ctrl.isParkable())
			ctrl = step(ctrl, dir);

		return ctrl;
	}

	protected Control getFirstParkableCtrl()
	{
		Control ctrl = firstCtrl;

		while (ctrl != null && !ctrl.isParkable())
			ctrl = stepInForm(ctrl, 'N');

		return ctrl;
	}

	protected Control getNextParkableCtrl(Control ctrl)
	{
		return getParkableCtrl(step(ctrl, 'N'), 'N');
	}

	protected Control getPrevParkableCtrl(Control ctrl)
	{
		return getParkableCtrl(step(ctrl, 'P'), 'P');
	}

/**
 * Parks on the first parkable control.
 * @param firstStart true at the task's first start: the task gets the control as its parked
 * control even if the control prefix was stopped, so it always has one.
 */
	protected void moveToFirstCtrl(boolean firstStart)
	{
		Control ctrl = getFirstParkableCtrl();

		if (ctrl == null)
			return;

		ctrl.invoke();

		if (firstStart && task.getLastParkedCtrl() == null)
			task.setLastParkedCtrl(ctrl);
	}

/**
 * Moves the cursor within the row: 'B' first and 'E' last control of the form, 'N' next and 'P'
 * previous control in the chain, from the parked or focused control, going round at its ends.
 * @return true if a control took the cursor
 */
	protected boolean moveInRow(char dir)
	{
		Control start = task.getLastParkedCtrl();

		if (start == null)
			start = clientManager.getLastFocusedControl();

		if (dir == 'B' || dir == 'E' || start == null)
		{
			char walk = (dir == 'B' || dir == 'N' ? 'N' : 'P');

			for (Control ctrl = (walk == 'N' ? firstCtrl : lastCtrl); ctrl != null; ctrl = stepInForm(ctrl, walk))
			{
				if (ctrl.invoke())
					return true;
			}
			return false;
		}

		boolean wrapped = false;
		Control ctrl = step(start, dir);

		while (true)
		{
			if (ctrl == null)
			{
				if (wrapped)
					return false;
				wrapped = true;
				// the other end of the chain
				char back = (dir == 'N' ? 'P' : 'N');
				for (ctrl = start; step(ctrl, back) != null; ctrl = step(ctrl, back))
				{
					/* do nothing */
				}
			}

			if (ctrl.invoke())
				return true;

			if (ctrl == start)
				return false;

			ctrl = step(ctrl, dir);
		}
	}

/**
 * Moves to another record and re-enters the same column.
 * @param unit 'R' row, 'P' page (screen), 'T' table
 * @param dir 'P' previous, 'N' next, 'B' begin, 'E' end
 */
	protected void moveInView(char unit, char dir)
	{
		DataView dataView = task.getDataView();

		if (dataView.getCurrRec() == null)
			return;

		Control ctrl = task.getLastParkedCtrl();
		int curr = dataView.getCurrRecIdx();
		int rows = (isScreenMode() ? 1 : tableSize);
		int oldRow = (isScreenMode() ? 0 : currRow);
		int idx;

		switch (unit)
		{
			case 'R':
				idx = (dir == 'P' ? curr - 1 : curr + 1);
				break;
			case 'P':
				if (dir == 'P')
				{
					// the row stays; near the first page the table shows the first records
					idx = curr - rows;
					if (idx - oldRow < 0 && dataView.includesFirst())
						idx = oldRow;
				}
				else if (dir == 'N')
				{
					idx = curr + rows;
					if (idx >= dataView.getSize() && dataView.includesLast())
						idx = dataView.getSize() - 1;
				}
				else if (dir == 'B')
					idx = curr - oldRow;
				else
					idx = curr - oldRow + getLastValidRow();
				break;
			default: // 'T'
				idx = (dir == 'B' ? Integer.MIN_VALUE : Integer.MAX_VALUE);
				break;
		}

		if (idx == curr)
			return;

		int oldSize = dataView.getSize();
		int oldTop = dataView.getTopRecIdx();

		suffixDone = false;
		try
		{
			try
			{
				dataView.setCurrRecByIdx(idx, true, false, true);
			}
			catch (RecordOutOfDataViewException e)
			{
				// past the end goes to the last record also when the fetch brought it (its suffix ran)
				if (unit != 'P' || dir != 'N' || idx < dataView.getSize() || !dataView.includesLast())
					throw e;
				dataView.setCurrRecByIdx(dataView.getSize() - 1, false, false, true);
			}
		}
		catch (RecordOutOfDataViewException e)
		{
			// a stopped suffix keeps the cursor where it is, silently
			if (!eventsManager.stopExecution())
				guiManager.beep();
			syncCurrRow();
			return;
		}

		int newIdx = dataView.getCurrRecIdx();
		boolean refreshTable = false;

		if (!isScreenMode())
		{
			int newTop = oldTop;

			if (unit == 'P' && (dir == 'P' || dir == 'N'))
				newTop = Math.max(0, newIdx - oldRow);
			else if (unit == 'T')
				newTop = (dir == 'B' ? 0 : Math.max(0, newIdx - rows + 1));

			// a chunk fetched from the server (its suffix already ran) may have changed the records
			refreshTable = (newTop != oldTop || suffixDone || dataView.getSize() != oldSize);
			if (newTop != oldTop)
				dataView.setTopRecIdx(newTop);
		}
		syncCurrRow();
		refreshTable = refreshTable || dataView.getTopRecIdx() != oldTop;

		refreshDisplay(refreshTable ? 'T' : 'C');

		// re-enter the same column; the control prefix runs the record prefix first
		if (ctrl == null || !ctrl.invoke())
		{
			if (!moveInRow('B'))
				eventsManager.handleInternalEvent(task, 1003);
		}
	}

	protected void moveInField(char dir)
	{
		Control ctrl = task.getLastParkedCtrl();

		if (ctrl != null)
			guiManager.moveInField(ctrl, dir);
	}

	/*---------------------------------------------------------------------------------------
	 * records
	 *-------------------------------------------------------------------------------------*/

/**
 * Adds a record after the current one, in create mode.
 * @param checkEvents false when the record suffix already ran
 */
	protected void addRec(boolean checkEvents)
	{
		DataView dataView = task.getDataView();

		if (dataView.addRecord(checkEvents, false) < 0)
			return;

		dataView.getCurrRec().setNewRec();
		task.setProp(PropInterface.PROP_TYPE_TASK_MODE, 'C');

		syncCurrRow();
		refreshDisplay('T');
	}

	protected void delCurrRec()
	{
		task.getDataView().removeCurrRec();

		syncCurrRow();
		refreshDisplay('T');
	}

	protected void cancelEdit()
	{
		// a new record may be dropped
		task.getDataView().cancelEdit();

		syncCurrRow();
		refreshDisplay('T');
	}

/**
 * Copies into the parked control's field its value in the previous record.
 */
	protected void ditto()
	{
		Control ctrl = task.getLastParkedCtrl();

		if (ctrl == null || ctrl.getField() == null)
			return;

		Field field = ctrl.getField();
		String[] dittoValues = task.getDataView().getDitto(field);

		if (dittoValues == null)
			return;

		field.setValueAndStartRcmp(dittoValues[1], dittoValues[0].equals("1"), true, true);
		field.updateDisplay();
	}

	/*---------------------------------------------------------------------------------------
	 * display
	 *-------------------------------------------------------------------------------------*/

/**
 * Refreshes what the page shows.
 * @param refreshType 'C' the current row (and the controls outside the table),
 * 'T' every row of the table, 'F' every row, sending even unchanged values
 */
	protected void refreshDisplay(char refreshType)
	{
		DataView dataView = task.getDataView();
		boolean wasInRefresh = inRefreshDisplay;
		boolean force = (refreshType == 'F');
		int bufIdx = guiManager.beforeGUICommands(task);

		inRefreshDisplay = true;
		try
		{
			if (refreshType != 'C')
				formRefreshed = true;

			if (propTab != null)
				propTab.refreshDisplay(force, false);

			syncCurrRow();

			if (dataView.getCurrRec() != null)
			{
				if (refreshType != 'C' && !isScreenMode())
					refreshOtherRows(force);

				for (int i = 0; i < ctrlTab.getSize(); i++)
					refreshCtrl(ctrlTab.getCtrl(i), force);
			}

			if (!isScreenMode())
				displayRows(force);
		}
		finally
		{
			inRefreshDisplay = wasInRefresh;
			guiManager.afterGUICommands(bufIdx);
		}
	}

	private void refreshCtrl(Control ctrl, boolean force)
	{
		if (force)
			ctrl.resetPrevVal();
		ctrl.refreshDisplay();
	}

/**
 * Refreshes the repeated controls of each row but the current one, making each row's record
 * current in turn, then goes back to the current record. No events and no computes run: the
 * fields take the values the records carry.
 */
	private void refreshOtherRows(boolean force)
	{
		DataView dataView = task.getDataView();
		int top = dataView.getTopRecIdx();
		int origIdx = dataView.getCurrRecIdx();
		int origRow = currRow;
		int lastRow = getLastValidRow();
		boolean moved = false;

		try
		{
			for (int row = 0; row <= lastRow; row++)
			{
				if (row == origRow)
					continue;

				dataView.setCurrRecByIdx(top + row, false, false, false);
				dataView.takeFldValsFromCurrRec();
				moved = true;
				currRow = row;

				for (int i = 0; i < ctrlTab.getSize(); i++)
				{
					Control ctrl = ctrlTab.getCtrl(i);

					if (ctrl.isRepeatable())
						refreshCtrl(ctrl, force);
				}
			}
		}
		catch (RecordOutOfDataViewException e)
		{
			clientManager.writeErrorToLog("in Form.refreshOtherRows(): " + e.getMessage());
		}
		finally
		{
			currRow = origRow;
			if (moved)
			{
				try
				{
					dataView.setCurrRecByIdx(origIdx, false, false, false);
					dataView.takeFldValsFromCurrRec();
				}
				catch (RecordOutOfDataViewException e)
				{
					clientManager.writeErrorToLog("in Form.refreshOtherRows(): " + e.getMessage());
				}
			}
		}
	}

/**
 * Shows the rows that hold a record and hides the others, telling the page only of the rows
 * that change (of all of them when forced).
 */
	private void displayRows(boolean force)
	{
		Control rowCtrl = null;

		for (int i = 0; rowCtrl == null && i < ctrlTab.getSize(); i++)
		{
			if (ctrlTab.getCtrl(i).isRepeatable())
				rowCtrl = ctrlTab.getCtrl(i);
		}

		if (rowCtrl == null)
			return;

		int lastRow = (task.getDataView().getCurrRec() == null ? -1 : getLastValidRow());
		int origRow = currRow;

		if (rowsDisplayed == null)
		{
			rowsDisplayed = new boolean[tableSize];
			force = true;
		}

		try
		{
			for (int row = 0; row < tableSize; row++)
			{
				boolean display = (row <= lastRow);

				if (force || rowsDisplayed[row] != display)
				{
					currRow = row;
					guiManager.displayRow(rowCtrl, display);
					rowsDisplayed[row] = display;
				}
			}
		}
		finally
		{
			currRow = origRow;
		}
	}

/**
 * Gives the controls their first style: every row of a repeated control at once, read only
 * where the control cannot be modified.
 */
	protected void setStyle2D()
	{
		boolean query = (task.getMode() == 'E');

		for (int i = 0; i < ctrlTab.getSize(); i++)
		{
			Control ctrl = ctrlTab.getCtrl(i);

			if (ctrl.getType() == 'T')
				guiManager.setControlStyle(ctrl, query || !ctrl.isModifiable(), true);
		}
	}

	protected boolean inRefreshDisplay()
	{
		return inRefreshDisplay;
	}

/**
 * @return true once the page had the form's full refresh; until then some output is deferred
 */
	protected boolean formRefreshed()
	{
		return formRefreshed;
	}

	protected void setFormRefreshed()
	{
		formRefreshed = true;
	}

/**
 * The record suffix already ran, when a chunk was fetched from the server during a move.
 */
	protected void setSuffixDone()
	{
		suffixDone = true;
	}

	protected boolean inRestore()
	{
		return inRestore;
	}
}
