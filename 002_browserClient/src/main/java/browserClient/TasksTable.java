/*
 * Holds the client's tasks in insertion order, creates them from task tags read off the shared XML
 * parser, and writes them back to XML in that same order.
 */
package browserClient;

import java.util.Vector;

public class TasksTable implements ConstInterface {
	private Vector tasks;
	private ClientManager clientManager;
	private XMLparser xmlParser;
	
	/**
	 * Linear search: the first task whose current or original id equals taskId wins, and null
	 * means no match.
	 */
	protected Task getTask(String taskId ) {
		int size = tasks.size();
		for (int i = 0; i < size; i++) {
			Task task = (Task)tasks.elementAt(i);
			if (task.getTaskId().equals(taskId) || task.getOriginalTaskId().equals(taskId)) {
				return task;
			}
		}
		return null;
	}
	
	/**
	 * An out-of-range index gives null rather than throwing.
	 */
	protected Task getTask(int i ) {
		if (i >= 0 && i < tasks.size()) {
			return (Task)tasks.elementAt(i);
		}
		return null;
	}

    protected void removeTask(Task task) {
        tasks.removeElement(task);
    }

	protected TasksTable(ClientManager clMgr) {
		clientManager = clMgr;
        xmlParser = clientManager.getXMLParser();
		tasks = new Vector();
	}
	
	protected void addTask(Task task) {
		tasks.addElement(task);
	}

	/**
	 * Reads tags until one is not task or the parser returns null; each task tag adds a task,
	 * counts it as not yet started, and lets it read its own data from the parser.
	 */
	protected void fillData( MGData mgData, boolean creatingTask, Task anchor) {
		while (initInnerObjects(xmlParser.getNextTag(), mgData, creatingTask, anchor));
    }
	
	protected int getSize() {
		return tasks.size();
	}

    private boolean initInnerObjects(String name, MGData mgData, boolean creatingTask, Task anchor) {
        if (name == null) {
            return false;
        }
        Task task;
        if (name.equals("task")) {
            task = new Task(clientManager);
            clientManager.addTaskNotStartCount(1);
            // The task is already in the table while its own fillData runs.
            tasks.addElement(task);
            task.fillData(mgData, creatingTask, anchor);
        } else {
            return false;
        }
        return true;
    }

	protected void buildXML(StringBuffer buffer) {
		for (int i = 0; i < getSize(); i++) {
			getTask(i).buildXML(buffer);
		}
	}
}
