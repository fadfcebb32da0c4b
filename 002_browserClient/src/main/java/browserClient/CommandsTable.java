package browserClient;

import java.util.Vector;

/**
 * This class holds the commands of one window, either those read from the server's XML
 * (executed by executeCommands) or those waiting to be sent to the server (sent by buildXML).
 */
public class CommandsTable implements ConstInterface
{
	/**
	 * The commands in the order they were read or added, which is also the order they are
	 * executed or sent in.
	 */
	protected Vector cmds;
	/* manager references */
	protected final ClientManager clientManager;
	protected final XMLparser xmlParser;

	protected CommandsTable(ClientManager clientManager)
	{
		this.clientManager = clientManager;
		xmlParser = this.clientManager.getXMLParser();
		cmds = new Vector();
	}

	/**
	 * Reads the run of <command .../> elements at the current parser position. The first
	 * other tag ends the run and is left to the caller.
	 */
	protected void fillData()
	{
		while (initInnerObjects(xmlParser.getNextTag()))
		{
			/* do nothing */
		}
	}

	private boolean initInnerObjects(String tagName)
	{
		if (tagName != null && tagName.equals("command"))
		{
			Command cmd = new Command(clientManager);
			cmd.fillData();
			cmds.addElement(cmd);
			return true;
		}

		return false;
	}

	/**
	 * Adds a command at the end of the table.
	 */
	protected void addCmd(Command cmd)
	{
		cmds.addElement(cmd);
	}

	/**
	 * Executes the commands in table order and empties the table. A command may call the server,
	 * whose reply re-enters this method and adds more commands to this table, so each command
	 * is removed before it runs and the loop goes on until the table is empty.
	 * @param exp the expression waiting for a server result, or null
	 */
	protected void executeCommands(Expression exp)
	{
		while (!cmds.isEmpty())
		{
			Command cmd = (Command) cmds.elementAt(0);
			cmds.removeElementAt(0);
			cmd.execute(exp);
		}
	}

	/**
	 * Writes the commands for the server in table order. A command is sent once: the table is
	 * empty afterwards.
	 */
	protected void buildXML(StringBuffer buf)
	{
		while (!cmds.isEmpty())
		{
			Command cmd = (Command) cmds.elementAt(0);
			cmds.removeElementAt(0);
			cmd.buildXML(buf);
		}
	}
}
