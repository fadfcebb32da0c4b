package browserClient;

import java.util.Vector;

/**
 * The expressions of a task, read from its <exptable> of <exp .../> elements.
 */
public class ExpTable {
	private Vector exps = new Vector();

	private final ClientManager clientManager;
	private final XMLparser xmlParser;

	protected ExpTable(ClientManager clientManager) {
		this.clientManager = clientManager;
		xmlParser = clientManager.getXMLParser();
	}

	/**
	 * Reads from <exptable> to </exptable>. A later table adds to the expressions already read.
	 */
	protected void fillData(Task task) {
		while (initInnerObjects(xmlParser.getNextTag(), task));
	}

	/**
	 * Any other tag ends the loop and leaves the parser index where it is.
	 */
	private boolean initInnerObjects(String foundTagName, Task task) {
		if (foundTagName == null)
			return false;
		if (foundTagName.equals("exptable"))
			xmlParser.setCurrIndex2EndOfTag();
		else if (foundTagName.equals("exp")) {
			Expression exp = new Expression(clientManager);
			exp.fillData(task);
			exps.addElement(exp);
		} else if (foundTagName.equals("/exptable")) {
			xmlParser.setCurrIndex2EndOfTag();
			return false;
		} else {
			clientManager.writeDevToLog("There is no such tag in ExpTable.initInnerObjects . Enter case for " + foundTagName);
			return false;
		}
		return true;
	}

	/**
	 * Returns null when no expression has the id. Of two with the same id, the later one is found.
	 */
	protected Expression getExpById(int id) {
		for (int i = exps.size() - 1; i >= 0; i--) {
			Expression exp = (Expression)exps.elementAt(i);
			if (exp.getId() == id)
				return exp;
		}
		return null;
	}
}
