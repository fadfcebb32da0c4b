/*
 * Tracks one transaction of a task: its id, the owning task, an open flag, a begin level and a
 * flag for a failed operation after retry. Callers change the state through open, close and the
 * setters; nothing here checks the order of those calls.
 */
package browserClient;

public class Transaction implements ConstInterface , PropInterface{
	private boolean opened = false;
	private Task ownerTask;

	
	private int  transId= 0;	//transaction number;
	private char transBegin = 0;
	private boolean afterTransRetry = false;	//has failed operation  (need to close the transaction with temp error result)	

	protected void close() {
		opened = false;
	}
	
	protected void setOwnerTask(Task task) {
		ownerTask = task;
	}
	
	protected void open() {
		opened = true;
	}
	
	protected void setTransBegin(char value) {
		transBegin = value ;
	}
	
	protected Transaction (Task task, int transId) {
		ownerTask = task;
		this.transId = transId;
		// A new transaction starts at the task-level prefix until setTransBegin changes it.
		transBegin = TRANS_TASK_PREFIX;
	}
	
	protected int getTransId () {
		return transId;
	}
	
	/**
	 * Ownership is by reference identity, not by task id.
	 */
	protected boolean isOwner(Task task) {
		if (task == ownerTask) {
			return true;
		}
		return false;
	}
	
	protected boolean isOpened() {
		return opened;
	}
	
	protected void setAfterRetry ( boolean value) {
		afterTransRetry = value;
	}
	
	protected boolean getAfterRetry ( ) {
		return afterTransRetry;
	}
	
	protected char getLevel() {
		return transBegin;
	}
}
