package browserClient;

import java.util.Vector;

/**
 * This class holds the fields of a data view (or the fields a Recompute computes). A field of
 * a data view has its position in the table as its id.
 */
public class FieldsTable implements ConstInterface
{
	protected Vector fields;
	/**
	 * The fields carried by every record ("rmpos" of the dvheader) are the positions
	 * rmIdx .. rmIdx+rmSize-1.
	 */
	protected int rmIdx = 0;
	protected int rmSize = 0;
	/**
	 * Set while a recompute is done by the server.
	 */
	protected boolean serverRcmp = false;
	/* manager references */
	protected final ClientManager clientManager;
	protected final XMLparser xmlParser;

	protected FieldsTable(ClientManager clientManager)
	{
		this.clientManager = clientManager;
		xmlParser = this.clientManager.getXMLParser();
		fields = new Vector();
	}

	/**
	 * Reads the run of <fldh .../> elements at the current parser position. The first other tag
	 * ends the run and is left to the caller.
	 */
	protected void fillData(DataView dataView)
	{
		while (initInnerObjects(xmlParser.getNextTag(), dataView))
		{
			/* do nothing */
		}
	}

	private boolean initInnerObjects(String tagName, DataView dataView)
	{
		if (tagName != null && tagName.equals("fldh"))
		{
			// the id of the field is its position
			Field fld = new Field(dataView, fields.size());
			fld.fillData();
			fields.addElement(fld);
			return true;
		}

		return false;
	}

	/**
	 * Adds an existing field, keeping its id.
	 */
	protected void addField(Field fld)
	{
		fields.addElement(fld);
	}

	/**
	 * @return the field at position idx, or null if idx is outside the table
	 */
	protected Field getField(int idx)
	{
		if (idx >= 0 && idx < fields.size())
			return (Field) fields.elementAt(idx);
		return null;
	}

	/**
	 * Returns the first field whose variable name or full name equals the given name.
	 * @return the field or null if not found
	 */
	protected Field getField(String name)
	{
		Field fld;

		for (int i = 0; i < fields.size(); i++)
		{
			fld = getField(i);

			if (name.equals(fld.getVarName()) || name.equals(fld.getName()))
				return fld;
		}

		return null;
	}

	protected int getSize()
	{
		return fields.size();
	}

	protected char getType(int idx)
	{
		return getField(idx).getType();
	}

	protected int getSizeOfField(int idx)
	{
		return getField(idx).getSize();
	}

	protected void setRMPos(int rmSize, int rmIdx)
	{
		this.rmSize = rmSize;
		this.rmIdx = rmIdx;
	}

	protected int getRMIdx()
	{
		return rmIdx;
	}

	protected int getRMSize()
	{
		return rmSize;
	}

	protected void invalidate(boolean uninit, boolean clearFlags)
	{
		for (int i = 0; i < fields.size(); i++)
			getField(i).invalidate(uninit, clearFlags);
	}

	protected void takeValsFromRec()
	{
		for (int i = 0; i < fields.size(); i++)
			getField(i).takeValFromRec();
	}

	protected void setServerRcmp(boolean serverRcmp)
	{
		this.serverRcmp = serverRcmp;
	}

	protected boolean serverRcmpDone()
	{
		return serverRcmp;
	}
}
