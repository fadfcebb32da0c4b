/*
 * Keeps an ordered array of arguments. fillList fills it from a '$'-separated token string, and
 * buildXML writes it back in the same form. toURL joins each argument's token with commas.
 */
package browserClient;

import java.util.StringTokenizer;

public class ArgumentsList implements ConstInterface {

	private Argument[] list;
	private final ClientManager clientManager; 
	
	// c'tor
	protected ArgumentsList(ClientManager aClientManager) {
		clientManager = aClientManager;
	}

	// c'tor
	protected ArgumentsList(ArgumentsList src, ClientManager aClientManager) {
		this(aClientManager);
		if (src == null) {
			list = null;
		}
		else {
			//	call copy c'tor for each Argument in src
			list = new  Argument[src.getSize()];
			for (int i = 0; i < list.length; i++) {
				list[i] = new Argument(src.getArg(i), clientManager);
			}
		}
	}

	protected Argument getArg(int idx) {
		if (idx >=0 && idx < list.length) {
			return list[idx];
		}
		else {
			return null;
		}
	}

	protected String toURL(boolean replaceQuoteChar) {
		StringBuffer outbuf = new StringBuffer();
		for (int i=0; i <getSize(); i++) {
			if (i > 0) {
				outbuf.append(",");
			}
			list[i].toURL(outbuf, replaceQuoteChar);
		}
		return outbuf.toString();
	}

	protected void fillList(String argList, Task task) {
		// StringTokenizer skips empty tokens, so 'F:1,2$$E:4' yields two arguments.
		StringTokenizer tok = new StringTokenizer(argList,"$");
		int size = tok.countTokens();
		Argument arg;
		list = new Argument[size]; 
		for (int i=0; i<size; i++) {
			arg = new Argument(clientManager);
			arg.fillData(tok.nextToken(), task);
			list[i] = arg;
		}
	}


	protected int getSize() {
		if (list == null) {
			return 0;
		}
		return list.length;
	}

	/**
	 * Returns null for an index out of range, otherwise the argument's value for that type and
	 * size.
	 */
	protected String getArgValue(int idx, char type, int size){
		Argument arg = getArg(idx);
		if (arg == null) {return null;}
		return arg.getValue(type, size);
	}

	protected void buildXML (StringBuffer strBuff) {
		for (int i=0; i<list.length; i++) {
			if(i>0) {
				strBuff.append('$');
			}
			list[i].buildXML(strBuff);
		}
	}


}
