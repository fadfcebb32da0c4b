/*
 * Holds one expression read from an XML exp tag and evaluates it, either locally by running
 * ExpressionEvaluator on its byte code or by queuing an evaluate command for the application
 * server. fillData must run first: it binds the task and, through initElements, sets the bytes, id
 * and compute mode, plus the server command table when the server computes it. On the server path,
 * evaluate reads resultValue and type after callAppServer returns; setResultValue is what fills
 * them. evaluate(int) wraps either path into a ReturnValue carrying the attribute.
 */
package browserClient;

import java.util.Vector;

/**
 * Represent a single expression object that is evaluated by the client or by the server and returns the evaluated mg expression as a String.
 */
public class Expression implements ConstInterface{
	private byte[] expBytes=null;
	private Task task=null;
	private int id=-1;
	
	private char computeBy;
	
	private CommandsTable cmds=null;
	private Command cmd=null;
	private char prevResType='\0';
	private String resultValue=null;
	private char type=' ';
	
	private final ClientManager clientManager;

	private void initElements(Vector tokens){
		String tok,value;
		// Tokens come as name/value pairs, so the loop steps by two and reads the value at i+1.
		for (int i=0;i<tokens.size();i+=2){
			tok=(String)tokens.elementAt(i); value=(String)tokens.elementAt(i+1);
			// Above debug level 1 the value is hex text that buildByteArray decodes; otherwise it
			// is Base64.
			if (tok.equals("val"))
				if (clientManager.getEnvironment().getDebugLevel()>1)
					buildByteArray(value);
				else
					expBytes=Base64.decodeToByte(value);
			else if (tok.equals("id"))
				id=XMLparser.getInt(value);
			else if (tok.equals("compute_by"))
				computeBy=value.charAt(0);
			else
				clientManager.writeErrorToLog("There is no such tag in Expression.initElements class. Insert case to Expression.initElements for "+tok);
		}
		// Only expressions the server computes get a command table. When compute_by is absent,
		// computeBy stays '\0' and the expression counts as client-computed.
		if (!computedByClient())
			cmds=task.getMGData().getServerCmdsTab();
	}
	protected int getId(){
		return id;
	}
	protected Task getTask(){
		return task;
	}
	protected void setResultValue(String value,char type){
		resultValue=value;
		this.type=type;
	}
	//-------------------------public methods-------------------------------------------------------
	protected Expression(ClientManager clientManager){
		this.clientManager=clientManager;
	}
	//----------------------------------------------------------------------------------------------
	protected String evaluate(char resType,int runnerNo){// return null if the expression is evaluated to null
		String resStr;
		ExpressionEvaluator.ExpVal retVal;
		
		if (computedByClient()){
			retVal=ExpressionEvaluator.eval(expBytes,resType,task);
			// A null result gives null. A blob result wanted as 'V' is kept only if validateBlob
			// accepts it. A 'V' attribute asked for as any type other than 'V' or 'O' also yields
			// null.
			if (retVal.isNull_)
				resStr=null;
			else if (resType=='V' && retVal.Attr_=='O'){
				if (VectorType.validateBlob(retVal.toMgVal()))
					resStr=retVal.toMgVal();
				else
					resStr=null;
			}else if (retVal.Attr_=='V'&&resType!='V'&&resType!='O') 
				resStr=null;
			else
				resStr=retVal.toMgVal();
			resStr=XMLparser.copyAndCheckBlobPrefix(resStr,retVal.includeBlobPrefix, resType=='O' || resType=='V');
			prevResType=resType;
			return resStr;
		}
		// else - evaluation by the application server					
		RunTimeEvent lastRtEvt=clientManager.getEventsManager().getLastRtEvent();
		// The main program creator of the last run-time event goes into the command; it stays null
		// when there is no such event.
		Task mpm=null;
		if (lastRtEvt!=null)
			mpm=lastRtEvt.getMainPrgCreator();
		// The evaluate command is built for each call, with this call's length, main program
		// creator and context task.
		cmd=Command.createEvaluateCommand(task.getTaskId(),resType,id,runnerNo,clientManager,mpm,task.getContextTask().getTaskId());
		cmds.addCmd(cmd);
		clientManager.getServer().callAppServer(false, this);

		if (resType=='O' || resType=='V'){
			// For blob types, a single-space reply becomes an empty string, and other replies are
			// converted from the byte stream.
			if (resultValue!=null && resultValue.equals(" "))// if in database byte array field had " " value
				resStr="";
			else
				resStr=Record.byteStreamToString(resultValue);
		}else
			resStr=resultValue;
		prevResType=resType;
		return resStr;
	}
	protected ReturnValue evaluate(int runnerNo){// returns the value together with its attribute
		char resType;
		String strValue;
		char attr;
			
		// A blank result type leaves the value in its own type. On the server path, the attribute
		// is whatever setResultValue stored, or ' ' if it never ran.
		resType=' ';
		if (computedByClient()){
			ExpressionEvaluator.ExpVal retVal=ExpressionEvaluator.eval(expBytes,resType,task);
			if (retVal.isNull_)
				strValue=null;
			else
				strValue=retVal.toMgVal();
			attr=retVal.Attr_;
		}else{
			strValue=evaluate(resType,runnerNo);
			attr=type;
		}
		return new ReturnValue(strValue,attr);
	}
	protected boolean computedByClientOnly(){
		if (computeBy=='C')	return true;
		return false;
	}
	protected boolean computedByServerOnly(){
		if (computeBy=='S')	return true;
		return false;
	}
	
	//--------------------------------------------------------------------------------------------
	protected void fillData(Task task){
		XMLparser xmlParser=clientManager.getXMLParser();
		
		String token="\"";
		String str=xmlParser.getXMLdata();
		int endIdx=str.indexOf("/>",xmlParser.getCurrIndex());// exp tag
		// Only the first fillData call binds the task.
		if (this.task==null)
			this.task=task;// the task under which the command was sent
		if (endIdx==-1 || endIdx>=str.length()){
			clientManager.writeErrorToLog("in Command.FillData() out of string bounds");
			return;
		}
		Vector tokens;
		str=xmlParser.getXMLsubstring(endIdx);
		xmlParser.add2CurrIndex(str.indexOf("exp")+"exp".length());
		tokens=XMLparser.getTokens(xmlParser.getXMLsubstring(endIdx), token);
		initElements(tokens);
		xmlParser.setCurrIndex(endIdx+2);// skip "/>"
	}
	//--------------------------------------------------------------------------------------------
	private void buildByteArray(String expStr){
		// Input must be non-empty and of even length. Each pair is parsed base-16, so "0A1F" gives
		// two bytes from 10 and 31.
		if (expStr==null || expStr.length()==0 || expStr.length()%2!=0){
			clientManager.writeErrorToLog("in Expression.buildByteArray() expStr cannot be changed "+expStr);
			return;
		}
		expBytes=new byte[expStr.length()/2];
		String hexPair;
		for (int i=0;i<expStr.length();i+=2){
			hexPair=expStr.substring(i,i+2);
			expBytes[i/2]=NUM_TYPE.toSByte(Integer.valueOf(hexPair,16));
		}
	}
	/**
	 * Any value but 'S' counts as client computation, unlike computedByClientOnly, which needs
	 * 'C'.
	 */
	private boolean computedByClient(){
		if (computeBy=='S')	return false;
		return true;
	}
	
	
	//---- helper class ----
	protected class ReturnValue{
		protected final String mgVal;
		protected final char type;
		
		protected ReturnValue(String val,char type){
			mgVal=val;
			this.type=type;
		}
	}
}
