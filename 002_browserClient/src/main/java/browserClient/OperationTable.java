package browserClient;

import java.util.Vector;

/**
 * This class used as a table of operations.
 *
 */

public class OperationTable implements ConstInterface {

	private Vector operations = null;	

	private ClientManager clientManager;
	private XMLparser xmlParser;

	/**
	 * Stays at Integer.MAX_VALUE until the first "loop" operation is read, so the pairing loop in
	 * fillData runs no iterations when there is no loop.
	 */
	private int firstLoopOperIdx = Integer.MAX_VALUE;
	
	protected Operation getOperation(int index) {
		
		// An index out of range throws an Error rather than returning null.
		if (index >= 0 && index < operations.size())
			return (Operation)operations.elementAt(index);
		else
			throw new Error( "in OperationTable.getOperation() index out of bounds: " + index );
	}

	protected OperationTable(ClientManager clientManager) {

		operations = new Vector();
		this.clientManager = clientManager; 
		this.xmlParser = clientManager.getXMLParser();
	}

	/**
	 * Fill current <oper ... /> XML objects' data.
 	 */
	protected void fillData(Task task, EventHandler evntHndlr) {

		while (initInnerObjects(xmlParser.getNextTag(), task, evntHndlr));

		// connect between "loop" & "endLoop"
		
		Operation oper;
		
		// Operations before the first loop cannot be loops. Each loop is paired with the first
		// later endLoop whose server id equals its block end, and that endLoop records the loop's
		// index. A loop with no match leaves nothing set.
		for (int i=firstLoopOperIdx; i < operations.size(); i++) {
			
			oper = (Operation) operations.elementAt(i);
			if (oper.getType() != MG_OPER_LOOP)
				continue;
			
			for (int j=i+1; j < operations.size(); j++) {
				Operation oper1 = (Operation) operations.elementAt(j);
				if (oper1.getType() == MG_OPER_ENDBLOCK && oper1.getServerId() == oper.getBlockEnd()) {
					oper1.setBlockLoopIdx(i);
					break;				
				}
			}
		}
	
	}
	
	protected int getSize() { return operations.size(); }
	
	/**
	 * Creates suitable operations objects.
	 * @return true if another IN should be invoked out of the present IN code, false otherwise.
	 */
	private boolean initInnerObjects(String nextTag, Task task, 
										EventHandler evntHndlr) {

		if (nextTag != null && nextTag.equals("oper")) {
			Operation op = new Operation(clientManager);
			op.fillData(this, task, evntHndlr);
			operations.addElement(op);
			if (firstLoopOperIdx == Integer.MAX_VALUE 
					&& op.getType() == MG_OPER_LOOP)
				firstLoopOperIdx = operations.size() - 1;
			return true;
		}
		else 
			return false;		
	}
}
