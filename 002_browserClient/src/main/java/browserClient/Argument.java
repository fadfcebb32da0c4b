/*
 * Holds one argument that is a task field reference ('F'), an expression ('E') or a value captured
 * from either ('V'). fillData parses an 'F:taskId,fieldId' or 'E:expId' token, and buildXML writes
 * the same form back. The copy constructor snapshots the source's current value and its null and
 * blob flags into a 'V' argument. getValue, toURL and setValueToField read the live field or
 * evaluate the expression at call time; a 'V' argument uses its snapshot instead.
 */
package browserClient;

public class Argument implements ConstInterface, ExpressionInterface {

	/**
	 * Is 0 until fillData runs, and fillData stores even an unrecognised letter here.
	 */
	private char type;
	private Field fld;
	private Expression exp;
	/**
	 * value, valueIsNull and valueisBlob form the 'V' snapshot; getValue also overwrites value as
	 * a cache.
	 */
	private String value;
	private boolean valueIsNull;
	private boolean valueisBlob;
	private final ClientManager clientManager; 

	
	/************************************************************************************/
 	protected String getValue(char type, int size){
 		// Switches on the field; the parameter type only tells the expression what type and size
 		// to evaluate to. An unfilled argument returns null.
 		switch (this.type){
 		case 'F':
 			value = fld.getValue(true);
 			break;
 		case 'E':
 			value = exp.evaluate(type, size);
 			if (value==null){
 				// A null expression result becomes the empty value, blob-shaped when the requested
 				// type is 'O' or 'V'.
 				value = XMLparser.getEmptyValue(type == 'O' || type == 'V');
 			}
 			break;
 		case 'V':
 			break;
 		default:
 			return null;
 		}
 		return value;
 	}

 	/************************************************************************************/
	
	// c'tor
	protected Argument(ClientManager aClientManager) {
		clientManager = aClientManager;
		type = 0;
		fld = null;
		exp = null;
	}
	
	// c'tor
	protected Argument(Argument src, ClientManager aClientManager) {
		clientManager = aClientManager;
		type = 'V';
		// Only 'F' and 'E' sources can be copied; a 'V' or unfilled source throws an Error.
		switch (src.type){
		case 'E':
			Expression.ReturnValue retVal;
			retVal = src.exp.evaluate(255);
			value = retVal.mgVal;
			if (retVal.type == 'O' || retVal.type == 'V'){
				valueisBlob = true;
			}
			else {
				valueisBlob = false;
			}
			// The null flag is taken before the placeholder replaces the value, so later calls
			// still see null.
			valueIsNull = (value == null);
			if (valueIsNull){
				value = XMLparser.getEmptyValue(retVal.type == 'O' || retVal.type == 'V');
			}
			break;
		case 'F':
			value = src.fld.getValue(true);
			valueIsNull = src.fld.isNull();
			if (src.fld.getType() == 'O' || src.fld.getType() == 'V'){
				valueisBlob = true;
			}
			else{
				valueisBlob = false;
			}
			break;
		default:
			throw new Error("in Argument.Argument(): illegal source Argument type!");
		}
	}
	// Expression
	protected Expression getExp() {
		if (type == 'E') {
			return exp;
		}
		else {
			return null;
		}
	}




	/**
	 * Appends one type-tagged token: '-U' for null, '-N' or '-D' plus a number, or '-A'/'-L' plus
	 * display text. The local type shadows the field and holds the value's data type.
	 */
	protected void toURL (StringBuffer outbuf , boolean replaceQuoteChar) {
		String value = null;
		String mgcode = null;
		char type = ' ';
		boolean isNull = false;
		PIC pic = null;
		int rowIdx=0;
		Expression.ReturnValue retValExp;

		switch (this.type) {
		case 'F': {
			if (fld.isNull()) {
				isNull = true;
			}
			else {
				value = fld.getValue(false);
				type = fld.getType();
			}
			rowIdx = fld.getTask().getCompIdx();
			break;
		}
		case 'E': {
			retValExp = exp.evaluate(2000);
			value = retValExp.mgVal;
			if (value == null) {
				isNull = true;
			}
			else {
				type  = retValExp.type;
			}
			rowIdx = exp.getTask().getCompIdx();
			break;
		}
		case 'V':
			isNull = valueIsNull;
			value = this.value;
			// Snapshots are always sent as alpha text, whatever their original data type.
			type = 'A';
			break;
		default:
			break;
		} //switch (this.type)

		if (isNull) {
			outbuf.append("-U");
			return;
		}

		switch (type) {
		case 'A':
			pic = new PIC(clientManager.getUtilStrByteMode().lenB(value) + "", 'A', clientManager, rowIdx);	
			mgcode = "";
			outbuf.append("-A");
			break;
		case 'B':
			pic = new PIC("5",'L',clientManager, rowIdx);
			mgcode = "TRUE,FALSE";
			outbuf.append("-L");
			break;
		case 'D':
			pic = new PIC("DDMMYYYY",'D',clientManager, rowIdx);	
			mgcode = "";
			outbuf.append("-A");
			break;
		case 'T':
			pic = new PIC("HHMMSS",'T',clientManager, rowIdx);	
			mgcode = "";
			outbuf.append("-A");
			break;
		case 'N': {
			NUM_TYPE num = new NUM_TYPE(value, clientManager);
			NUM_TYPE rounded = new NUM_TYPE(value, clientManager);
			rounded.round(0);
			// If rounding to zero decimals leaves the number unchanged, it is whole and is sent as
			// '-N'. Otherwise it is sent as '-D' with its double form.
			if (NUM_TYPE.num_cmp(rounded, num) == 0) {
				pic = new PIC(clientManager.getUtilStrByteMode().lenB(value)+"", 'A', clientManager, rowIdx);
				outbuf.append("-N" + num.to_a(pic).trim());
			}
			else {
				outbuf.append("-D" + num.to_double());
			}
			break;
		}
		case 'O':
			pic = new PIC("", 'O', clientManager, rowIdx);	
			mgcode = "";
			outbuf.append("-A");
			// Blob content loses its blob prefix and is wrapped in MG_HYPER_ARGS markers on both
			// sides.
			value = "MG_HYPER_ARGS" + XMLparser.removeBlobPrefix(value) + "MG_HYPER_ARGS";
			break;
		case 'V':
			pic = new PIC("", 'V', clientManager, rowIdx);	
			mgcode = "";
			outbuf.append("-A");
			value = "MG_HYPER_ARGS" + XMLparser.removeBlobPrefix(value) + "MG_HYPER_ARGS";
			break;

		}
		// Numbers are already complete. Other types are formatted through their picture,
		// right-trimmed and, if replaceQuoteChar is set, made URL printable.
		if (type != 'N') {
			if (replaceQuoteChar) {
				if (ClientManager.useCOM) {
					outbuf.append(clientManager.getGUIManager().makeURLPrintableCOM(
							XMLparser.rtrim(
									clientManager.getDisplayConvertor().mg2disp(value,mgcode,pic, rowIdx))));		
				} else {
					outbuf.append(clientManager.getGUIManager().makeURLPrintable(
							XMLparser.rtrim(
									clientManager.getDisplayConvertor().mg2disp(value,mgcode,pic, rowIdx))));		
				}
			}
			else {
				outbuf.append(XMLparser.rtrim(clientManager.getDisplayConvertor().mg2disp(value,mgcode,pic, rowIdx)));	
			}
		}

	}


	protected Field getField() {
		if (type == 'F') {
			return fld;
		}
		else {
			return null;
		}
	}

	/**
	 * Copies the current value into f and starts its recompute, adjusting the blob prefix to
	 * whether source and target are blobs. An unfilled argument leaves f untouched.
	 */
	protected void setValueToField(Field f)  {
		String val = null;
		boolean isNull = false;

		switch (type) {
		case 'F':
			val = XMLparser.copyAndCheckBlobPrefix(fld.getValue(true), fld.getType() == 'O', f.getType() == 'O' || f.getType() == 'V');
			isNull = fld.isNull();		
			break;
		case 'E':
			val = exp.evaluate(f.getType(),f.getSize());
			if (val == null) {
				val = XMLparser.getEmptyValue(f.getType() == 'O' || f.getType() == 'V');
				// A null expression result is stored as an empty value that is flagged as null.
				isNull = true;
			}
			break;
		case 'V':
			val = XMLparser.copyAndCheckBlobPrefix(value,valueisBlob,f.getType() == 'O' || f.getType() == 'V');
			isNull = valueIsNull;
			break;			
		default:
			return;
		}
		f.setValueAndStartRcmp(val, isNull, true, false);
	}

	protected char getType () {
		return this.type;
	}


	// fill data of argument from xml if argument is field or expression only
	protected void fillData (String buf , Task task) {
		type = buf.charAt(0);
		// Skips the type letter and its separator.
		String data = buf.substring(2);
		switch (type) {
		case 'F':
			// The task id is looked up across all tasks, not only in the given one. A non-numeric
			// field id throws NumberFormatException.
			int comma = data.indexOf(',');
			String taskId = data.substring(0, comma);
			int fieldId = Integer.parseInt(data.substring(comma + 1));
			fld = clientManager.getMgDataTab().getTaskByID(taskId).getField(fieldId);
			break;
		case 'E':
			exp = task.getExpById((Integer.parseInt(data)));
			break;
		default:
			clientManager.writeErrorToLog("in Argument.FillData() illegal type: "+buf);
		}
	}

	// build xml string for argument , if argument is field or expression only
	protected void buildXML (StringBuffer strBuff) {
		switch (type) {
		case 'F':
			// Writes the layout fillData reads. For example, field 3 of task '5' gives 'F:5,3'.
			strBuff.append("F:"+fld.getTask().getTaskId()+","+fld.getId());
			break;
		case 'E':
			strBuff.append("E:"+exp.getId());
			break;
		default:
			clientManager.writeErrorToLog("in Argument.buildXML() illegal type: "+type);
		}
	}
}
