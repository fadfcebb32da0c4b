/*
 * Models one input element of a task form, such as a text box, option list, checkbox or HTML area.
 * It is read from its XML tag and property table, and keeps the browser's copy of its value in
 * step with the bound field, a value expression or its option choices. fillData must run first: it
 * reads the tags, builds the picture and sizes every per-line array, with one entry per table row
 * when the control is repeatable and one otherwise. refreshDisplay recomputes properties and the
 * value, and refreshDispValue turns changes into script commands queued on the GUI manager,
 * skipping lines whose last value is unchanged. In the other direction,
 * setValue(ValidationDetails) and getMgValue convert user input back to internal values and push
 * them to the field. Option lists map between display indexes and link values through per-line
 * caches built by computeChoice, and parkability is cached per line against a GUI change
 * timestamp.
 */
package browserClient;

import java.util.StringTokenizer;
import java.util.Vector;

/*****************************************************************************
 * represents a MG internal screen control. 
 * Controls are HTML input elements e.g. <input type=text></input> 
 * or <select></select> with associated properties and can be on main screen and in tables 
 ****************************************************************************/
public class Control implements ConstInterface, PropInterface, InternalInterface, ExpressionInterface
{

	// associated magic objects

	private String _name = null;
	
	/**
	 * One HTML element id per line, filled by setHtmlId; the array is allocated in fillData, so
	 * setHtmlId must be called after it.
	 */
	private String htmlIds []= null;

	/**
	 * Single-letter control kind from the type attribute; the code treats 'S' as an option list
	 * and 'F' as a subform, and several other letters return early or are never parkable.
	 */
	private char type = '\0';

	private boolean isTextArea = false;

	private char dataType = '\0';

	/**
	 * Set from the data_ctrl attribute. For option lists it makes the choices reload whenever the
	 * record's data-control id differs from the one stored for the line, and with a picture
	 * containing 'H' it makes fillData call setHebrew.
	 */
	private boolean dataCtrl = false;

	private boolean repeatable = false;

	private String picStr = null;

	/**
	 * When true, buildPicture drops the cached validation details on every call, since the picture
	 * may have changed.
	 */
	private boolean picExpExists = false;

	/**
	 * Last picture-expression result used by computePIC; a new PIC is built only when the next
	 * result string differs.
	 */
	private String prevPicExpResult = null;

	private PIC pic = null;

	/**
	 * Range text passed to the display converter and to the validation details; setRange clears vd
	 * so the details are rebuilt with the new range.
	 */
	private String range = null;

	/**
	 * Index passed to getDcId on the current record to find this control's data-control values.
	 */
	private int ditidx;

	private PropTable propTab = null;

	private Field field = null;

	private Expression valExp = null;

	private Task task = null;

	private String value = null;
	
	/**
	 * Last value handed to refreshDispValue per line, used to skip redrawing an unchanged value;
	 * setValue(ValidationDetails) also writes it, so the user's own input is not sent back to the
	 * browser.
	 */
	private String[] prevValues = null;
	

	private String [] prevSelectString = null;

	private Form form = null;

	// parent table of the control
	private Control parentTable = null;

	private RunTimeEvent rtEvt = null;

	// ValidationDetails used for controls which display a picture, 
	// e.g. PIC='999.99' (number) or PIC=YYYYMMDD (date) etc.
	private ValidationDetails vd = null;

	// holds the dc table ref for each table line (one entry if not in table)
	private int[] dcTableRefs = null;

	private boolean hasVerHandler = false;

	private Control prevCtrl = null;

	private Control nextCtrl = null;

	/**
	 * Cleared by setDoNotFocus to suppress one focus in invoke, which then sets it back to true.
	 */
	private boolean doFocus = true;
	
	// subform controls
	private String subformTaskId=null;
	private Task subformTask =null;

	
	/**
	 * Guards fillCSSProps so class and style properties are examined only once per control.
	 */
	private boolean CSSpropsChecked = false;
	private boolean hasPropStyle=false;
	private boolean hasPropClass=false;
	private String [] emptyVec = new String []{""};
	
	/**
	 * Makes option ranges and HTML or text values resend on the next refresh even when the form is
	 * not marked refreshed; refreshDispValue clears it once the form reports a refresh.
	 */
	private boolean forceRefresh = false;
	/**
	 * When on, setValue(ValidationDetails) pushes to the field even if the display text is
	 * unchanged.
	 */
	private boolean keyStrokeOn = false;

	// true only when setValue is called by the client and not during refresh 
	private boolean modifiedByUser = false;


	// memorize for each line if control is parkable, 
	// each with its time stamp for when it was last updated
	private boolean [] JSparkable = null;
	/**
	 * Time up to which the JSparkable entry for a line is trusted; -1 means there is no cached
	 * result.
	 */
	private long [] JSparkableTimestamp = null;
	
	/**
	 * CSS style last sent per line, compared in refreshPropCSS so an unchanged style is not
	 * resent.
	 */
	private String [] currCssStyle= null;	
	/**
	 * Read-only state last sent per line; refreshDisplay calls the GUI only when the newly
	 * computed state differs.
	 */
	private boolean[] currReadOnly = null; 

	/**
	 * Set by refreshDispRange after the options are resent, so the next refreshDispValue of an
	 * option list redraws the selection even when the value is equal.
	 */
	private boolean rangeChanged = false;
	// choice options per line of select boxes
	private  String[][] choiceDisps =null;

	/**
	 * Internal link values per line, parallel to choiceDisps; a null entry makes computeChoice
	 * build both arrays for that line.
	 */
	private  String[][] choiceLinks = null;
	
	/**
	 * Numeric forms of the link values, filled only for data types 'N', 'D' and 'T'.
	 */
	private  NUM_TYPE[][] choiceNums = null;

	private final ClientManager clientManager;

	private final DisplayConvertor displayConvertor;

	private final GUIManager guiManager;

	private final XMLparser xmlParser;

	private final EventsManager eventsManager;

	/**
	 * Data type 'M' is stored as 'A', so later checks only ever see 'A'.
	 */
	protected void setDataType(char dataType) {

	if (dataType == 'M')
			dataType = 'A';

		this.dataType = dataType;
	}

	/**
	 * Returns null when no property table was parsed or the id is absent; callers such as
	 * checkProp treat null as "use the default".
	 */
	protected Property getProp(int id) {

		Property ret = null;

		if (propTab != null)
			ret = propTab.getPropById(id);

		return ret;
	}

	protected String getControlName() {
		return _name;
	}

	/**
	 * Reads the attributes of the opening control tag. It finds the tag's closing '>' from the
	 * parser's current index and steps the index past the word "control". The remaining attribute
	 * text is split on quote marks, so tokens alternate name and value and are read in pairs.
	 * Unknown names are logged, not rejected.
	 */
	private void parseAttributes() 	{

		String  tagNvals,attr = null;

		int idx = xmlParser.getXMLdata().indexOf(">",xmlParser.getCurrIndex());

		if ((idx != -1) && (idx < xmlParser.getXMLdata().length())) {
			tagNvals = xmlParser.getXMLsubstring(idx);

			xmlParser.add2CurrIndex(tagNvals.indexOf("control")+"control".length());

			Vector names = XMLparser.getTokens(xmlParser.getXMLsubstring(idx),"\"");
			for (int i=0;i<names.size();i+=2){
				attr = (String)names.elementAt(i);
				String val = (String)names.elementAt(i+1);

				if (attr.equals("subform_task")) 
					this.subformTaskId=val;
				else if (attr.equals("type")) {
					type = val.charAt(0);
				}else if (attr.equals("data_ctrl")) {
					dataCtrl = XMLparser.getBoolean(val);
				}  else if (attr.equals("text_area")) {
					isTextArea = XMLparser.getBoolean(val);
				}
				else {
					clientManager.writeErrorToLog("There is no such attr. to <control ...> tag, insert case to Control.FillName for "+attr);
				}
			}

			// The pre-increment puts the index one past '>', so the next getNextTag call in
			// fillData sees the following tag.
			xmlParser.setCurrIndex(++idx);
		}else{
			clientManager.writeErrorToLog("in Control.FillName() out of string bounds");
		}
	}

	protected void setRange(String range) {
		this.range = range;
		vd = null;
	}

	protected void setControlName(String name) {
		_name = name;
	}

	protected void setDoNotFocus() {
		doFocus = false;
	}
	
	/**
	 * The prompt property's value is parsed as an integer help item index for the task; a
	 * non-numeric value throws NumberFormatException.
	 */
	protected void refreshPrompt() 	{

		Property helpProp = getProp(PROP_TYPE_PROMPT);
		if (helpProp !=null){
			int helpProp_int = Integer.parseInt(helpProp.getValue());

			guiManager.writeToStatus(task.getHelpItem(helpProp_int));
	}
	}

	/**
	 * Row used for per-line arrays: the form's current row for repeatable controls, 0 otherwise.
	 */
	protected int getLine() {

		int line = 0;	
		if (repeatable) {
			line = form.getCurrRow();		
		}
	
		return line;
	}

	/**
	 * Recomputes the choices for the line first, so the returned array matches the current
	 * properties.
	 */
	private String[] getDispVals(int line) {
		computeChoice(line);
		return choiceDisps[line];
	}

	protected void setValExp(Expression valExp){
		this.valExp = valExp;
	}
	
	protected void setStyle(boolean parkable, boolean readOnly) {

	}
		
	// set current CSS style for the given row
	protected void setCurrCssStyle(String currCssStyle, int line) {

		this.currCssStyle[line] = currCssStyle;
	}
	

	protected boolean isRtEvtNull()	{

		if(rtEvt != null)
			return false;
		else
			return true;
	}

	/**
	 * Builds the script that replaces an option list's options, using the line's cached display
	 * strings and the data-control display values. It returns "" for other types, or when the form
	 * was not refreshed and forceRefresh is not set. Negative current rows are clamped to 0.
	 */
	public String refreshDispRange() {

		String jScommand="";
		if (isOptListCtrl()) 	{
			DataView dataView = task.getDataView();
			int idx = dataView.getCurrRec().getDcId(ditidx);

			String[] dispVals = null;
			int line = 0;

			if (repeatable)
				line = form.getCurrRow();

			if (line < 0)
				line = 0;

			if(form.formRefreshed() || forceRefresh) {

				DcValues vals = dataView.getDcValues(idx);
				dispVals = getDispVals(line);
				jScommand= guiManager.setOptionsToSelectCtrl(this, dispVals,vals.getDispVals());
				// Makes the next refreshDispValue redraw the selection against the new options.
				rangeChanged = true;
				}
			}
	
		return jScommand;
	}

	protected boolean isTextArea() {

		return isTextArea;
	}

	// return currRow or 0 if there is no repeater table
	private int getDcLineNum() {

		int currRow = 0;
		if (repeatable)
			currRow = form.getCurrRow();

		return currRow;
	}

	// return null if no DcValues are available
	// return clientManager.getEmptyChoice() if control should display but not change value        
	private DcValues getDcVals() {

		DataView	dataView = task.getDataView();
		int			dcId = dataView.getCurrRec().getDcId(ditidx);
		DcValues	vals = null;

		if (dcId == DcValues.EMPTY_DCREF){ 
			vals = clientManager.getEmptyChoice();		
		} else {
			// Negative ids other than EMPTY_DCREF yield null.
			if(dcId>-1) 
				vals = dataView.getDcValues(dcId);
		}

		return vals;
	}

	// does current Dc array exists for this control (note that null and len=0 are same)
	public boolean hasDispVals(int line) {

		// A display-list property is required even when cached choices exist for the line.
		if((getProp(PROP_TYPE_DISPLAY_LIST) == null) || 
			(choiceDisps[line] == null) || 
			(choiceDisps[line].length <= 0)) 
			return false;		

		return true;
	}

	protected void setRepeatable(boolean repeatable) {
		this.repeatable = repeatable;
	}

	protected Field getField(){
		return field;
	}

	/**
	 * Expects "file,field"; for example "2,7" looks up file 2, field 7 in the task. A missing
	 * comma, a leading comma (index 0) or an unknown field throws Error. The field keeps a
	 * back-reference to this control, which removeRefFromField removes.
	 */
	protected void setField(String fieldId) {

		int idx = fieldId.indexOf(",");
		if (idx > 0) 	{
			int fileNo = Integer.parseInt(fieldId.substring(0, idx));
			int fieldNo = Integer.parseInt(fieldId.substring(idx + 1));

			field = task.getField(fileNo, fieldNo, true);

			if (field == null)
				throw new Error("in Control.setField(): field not found: " + fieldId);

			field.setControl(this);
		}	else 	{
			throw new Error("in Control.setField(): illegal field identifier: " + fieldId);
		}
	}

	protected boolean hasVerifyHandler() {
		return hasVerHandler;
	}

	/**
	 * True when the modifiable property (default true) holds, the task is not in mode 'E', and
	 * either the field is DB-modifiable or the mode is 'C'; a control without a field counts as
	 * DB-modifiable. Example: property true, mode 'C' and a field that is not DB-modifiable gives
	 * true.
	 */
	protected boolean isModifiable(){

		boolean curModifiable=checkProp(PROP_TYPE_MODIFIABLE, true) &&
			getTask().getMode()!= 'E';
		boolean dbModifiable=true;
		if (field != null) 	
			dbModifiable =field.getDbModifiable();
		if (curModifiable && (dbModifiable || task.getMode()=='C') ) 
			return true;
		else
			return false;
	}

	// sets the html ids, one for each table line
	protected void setHtmlId(StringTokenizer stringzer) {

		// Consumes one token per table row for repeatable controls and one otherwise; too few
		// tokens make nextToken throw NoSuchElementException.
		int n;
		if(isRepeatable())
			n = form.getTableSize();
		else 
			n=1;
		
		for (int i=0;i<n;i++) 
			htmlIds[i] =stringzer.nextToken(); 
	}

	protected String getHtmlId(int line) {

		if(isRepeatable())
			return htmlIds [line];
		else 
			return htmlIds [0];
	}

	/**
	 * Repeatable controls use the form's current row.
	 */
	protected String getHtmlId()	{
		if(isRepeatable())
			return getHtmlId(form.getCurrRow());
		else 
			return getHtmlId(0);
	}

	/**
	 * Handles one tag and returns whether fillData's loop should read another. "prop" tags fill
	 * the property table, creating it on first use, and the opening control tag parses attributes.
	 * The closing control tag, a null tag or any unknown tag ends the loop.
	 */
	private boolean initInnerObjects(String next) {

		if (next ==null)
			return false;
		if (next.equals("prop")) {
			if (propTab == null) {
				propTab = new PropTable(clientManager);
			}
			propTab.fillData(this, 'C', task);
		}	else if (next.equals("control")) {
			parseAttributes();
		}	else if (next.equals("/"+"control")) {
			xmlParser.setCurrIndex2EndOfTag();

			return false;
		} else {
			clientManager.writeErrorToLog("There is no such tag in Control. Insert else if to Control.initInnerObjects for "+next);

			return false;
		}

		return true;
	}

	private void initReferences( Task task){

		this.task = task;
		form = this.task.getForm();		

	}

	/**
	 * Forgets the current line's last value (negative rows clamped to 0), so the next
	 * refreshDispValue redraws even an identical value.
	 */
	protected void resetPrevVal() {		
		int dcLine = 0;

		if (repeatable)
			dcLine = form.getCurrRow();		

		if(dcLine<0)
			dcLine=0;
		
		prevValues[dcLine] = null;
	}

	/**
	 * dcTableRefs is allocated in fillData only for option lists.
	 */
	private int getDcRef(){

		return dcTableRefs[getDcLineNum()];
	}

	/**
	 * Links the position, size, visibility and color properties that exist to each existing style
	 * property, all sharing one vector. It does nothing unless fillCSSProps has set hasPropStyle.
	 */
	private void addNavPropsToStyleProps(Property defaultStyle,
					     	Property mouseOverStyle, 
					     	Property mouseDownStyle) {

		// The position, size, visibility and colour properties are linked to each style property
		// that exists.
		if (hasPropStyle) { 
			Property leftProp = getProp(PROP_TYPE_LEFT);
			Property topProp = getProp(PROP_TYPE_TOP);
			Property widthProp = getProp(PROP_TYPE_WIDTH);
			Property heightProp = getProp(PROP_TYPE_HEIGHT);
			Property visibleProp = getProp(PROP_TYPE_VISIBLE);
			Property colorProp =getProp(PROP_TYPE_COLOR);

			if (leftProp!=null || topProp!=null || widthProp!=null || heightProp!=null || 
				visibleProp!=null || colorProp !=null	) {
				Vector nav = new Vector(6);
				if (leftProp!=null) nav.addElement(leftProp);
				if (topProp!=null) nav.addElement(topProp);
				if (widthProp!=null) nav.addElement(widthProp);
				if (heightProp!=null) nav.addElement(heightProp);
				if (visibleProp!=null) nav.addElement(visibleProp);
				if (colorProp!=null) nav.addElement(colorProp);

				if (defaultStyle!=null) 
					defaultStyle.setConnectedVector(nav);
				if (mouseOverStyle!=null) 
					mouseOverStyle.setConnectedVector(nav);
				if (mouseDownStyle!=null) 
					mouseDownStyle.setConnectedVector(nav);
			}
		}
	}

	private void setDcRef(int dcRef) {

		dcTableRefs[getDcLineNum()] = dcRef;
	}

	protected void removeRefFromField() {

		if (field != null)
			field.removeControl(this);
	}

	/**
	 * Only records the picture text and whether an expression exists; the PIC itself is built in
	 * fillData or computePIC.
	 */
	protected void setPicStr(String explicitPicture, Expression explicitPictureExp) {

		this.picStr = explicitPicture;
		if (explicitPictureExp != null)	{
			picExpExists = true;
		}
	}

	/**
	 * Resends CSS for a line only when the property's previous value for that line differs from
	 * the style last sent, then records the value sent.
	 */
	protected void refreshPropCSS(Property cssProp, int line) {

		if (cssProp !=null) {
			if (!cssProp.getPrevValue(line).equals(currCssStyle[line])){ 
				cssProp.refreshDisplayCSS(line);
				currCssStyle[line] = cssProp.getPrevValue(line);
			}
		}
	}

	protected void setPrevCtrl(Control control)	{

		prevCtrl = control;
	}

	protected Control getPrevCtrl()	{

		return prevCtrl;
	}

	/**
	 * Tries to enter the control. When it is parkable, this raises internal event 1005 and focuses
	 * the control unless that event stopped execution or setDoNotFocus suppressed it. Returns
	 * whether the control was entered.
	 */
	protected boolean invoke() {

		boolean modifiable = false;

		if (isParkable()) {
			eventsManager.handleInternalEvent(this, 1005);

			if (!eventsManager.stopExecution() && doFocus)
				guiManager.setFocus(this);
			// Resetting here makes a suppression last for exactly one invoke.
			if(!doFocus)
				doFocus = true;

			modifiable = true;
		}

		return modifiable;
	}

	protected void setModifiedByUser(boolean mod) {
		modifiedByUser = mod;
	}

	// create choice options:
	// 1. display values come from the display list property and are separated by comma
	// 2. link values are part of the "range" property
	private void computeChoice(int lineIdx) {

		// The three two-character escapes (double backslash, backslash-minus, backslash-comma) are
		// masked with "XX" of the same length. Positions in the masked link string therefore still
		// line up with the original range string, and escaped commas do not split values.
		String[] replaceSeq1 = new String[]{"\\\\", "\\-", "\\,"};
		String[] replaceSeq2 = new String[]{"XX", "XX", "XX"};		

		String displayStr = null, rangeStr = "";
		DataView dataView = task.getDataView();
		int ctrlDataIdx = dataView.getCurrRec().getDcId(ditidx);
		DcValues dcVals = dataView.getDcValues(ctrlDataIdx);
		int ctrlDcRef = getDcRef();
		int dispCount = 0, linkCount = 0;

		try 	{
			// Choices are rebuilt only when this line has none cached, or for data controls whose
			// record data-control id differs from the one stored for the line; otherwise the
			// cached arrays are kept.
			if ((choiceLinks[lineIdx] == null) || (isDataCtrl() && (ctrlDcRef != ctrlDataIdx) )) 	{
				// force refresh for data_ctrl's
				String[] dispVals = dcVals.getDispVals();
				Property dispProp = getProp(PROP_TYPE_DISPLAY_LIST);
				Property rangeProp = getProp(45);

				if (dispProp != null) 
					displayStr = dispProp.getValue(); // for dispVals 
				if (rangeProp != null) 
					rangeStr = rangeProp.getValue();

				if ((rangeStr != null) && (XMLparser.rtrim(rangeStr).length() == 0))
					rangeStr = "";

				if ((displayStr != null) && (XMLparser.rtrim(displayStr).length() == 0))
					displayStr = "";

				// With an empty display list, a data control that has data-control display values
				// gets empty strings for both lists; any other control shows its range values as
				// display text.
				if(displayStr == null || XMLparser.rtrim(displayStr).length()==0)
					if(isDataCtrl() && dispVals != null) {
						if(dispVals != null) {
							displayStr = "";
							rangeStr = "";
						}
					}
					else
						displayStr = rangeStr;
					
				// for numeric ranges unescape the minus signs
				if (dataType == 'N') 
					rangeStr = XMLparser.searchAndReplace(rangeStr, "\\-", "-");
					
				// The display text is tokenized on commas after makePrintableTokens with separator
				// '\002'; the token count sets the size of every per-line choice array.
				String auxStr = guiManager.makePrintableTokens(displayStr, '\002');

				StringTokenizer stringzer = new StringTokenizer(auxStr, ",");

				dispCount = stringzer.countTokens();
				choiceDisps[lineIdx] = new String[dispCount];
				choiceLinks[lineIdx] = new String[dispCount];

				if (dataType == 'N' || dataType == 'D' 
								|| dataType == 'T') 
					choiceNums[lineIdx] = new NUM_TYPE[dispCount];

				for (int dispCounter = 0; dispCounter < dispCount; dispCounter++) 	{
					String next = stringzer.nextToken();

					// if the last char is escape, add space
					boolean addBlank = (next.length() > 0 && next.charAt(next.length() - 1) == '\\');
					
					// All backslashes are removed from a display token; a trailing one first marks
					// that a blank is appended, so "A\" becomes "A ".
					next = XMLparser.searchAndReplace(next,"\\","");

					if (addBlank)	
						next = next + " ";

					choiceDisps[lineIdx][dispCounter] = next;
				}
				// escaped sequences masked so that commas split the link values correctly
				String linksStr = xmlParser.searchAndReplace(rangeStr, replaceSeq1, replaceSeq2);				

				// Without a field, numeric, date and time controls do not use the control's
				// picture for link values; one is built below from the first link value instead.
				PIC linkPic = pic;
				if (field == null && (dataType == 'N' || 
						dataType == 'D' || 
						dataType == 'T')) 
					linkPic = null;

				// Link values are cut from the range string at commas found in the masked copy,
				// one per display item. Example: display "Yes,No" with range "Y,N" cuts at index 1
				// giving "Y", then takes the last value "N" with endIdx -1. With range "Y,N,M" the
				// loop stops after two values with endIdx 3, so the check after the loop empties
				// both arrays and logs.
				int endIdx = 0, startIdx = 0;
				for (linkCount = 0; linkCount < dispCount; linkCount++) 	{
					endIdx = linksStr.indexOf(',', startIdx);
					String slice1;
					String slice2;
					if (endIdx == startIdx) 	{
						// no link value, so put blank instead
						slice1 = slice2 = "";
					}	else if (endIdx == -1) 	{
						// last link value
						if (linkCount != dispCount - 1) 	{
							choiceDisps[lineIdx] = choiceLinks[lineIdx] = new String[0];
							throw new Error("in Control.computeChoice : " +
								"Number of value options does not match number of display items for control " + getName());
						}	
						slice1 = rangeStr.substring(startIdx);
						slice2 = linksStr.substring(startIdx);
					}	else 	{
						slice1 = rangeStr.substring(startIdx, endIdx);
						slice2 = linksStr.substring(startIdx, endIdx);
					}
					startIdx = endIdx + 1;

					switch (dataType) 	{
					case 'B':
						// Boolean links count down from 1: the first option links to "1", the
						// second to "0".
						choiceLinks[lineIdx][linkCount] = Integer.toString(1 - linkCount);
						break;
					case 'A':
					case 'M':
						// if the link value has escaped chars we need to remove the escape 
						if (slice2.indexOf('\\') >= 0) 	{
							StringBuffer unescaped = new StringBuffer();
							for (int k = 0; k < slice2.length(); k++) 		{
								if (slice2.charAt(k) != '\\') {
									unescaped.append(slice1.charAt(k));
								}	else if (k == slice2.length() - 1) 		{
									// add blank when slash ends the link
									unescaped.append(' ');
								}
							}
							slice1 = unescaped.toString();
						}
						choiceLinks[lineIdx][linkCount] = guiManager.makeValueOptions(slice1);
						break;
					case 'N':
					case 'D':
					case 'T':
						// When no picture applies, numeric links use picture "N12.5" and date or
						// time links build one from this link value; that picture is then reused
						// for the rest of the loop.
						if (linkPic == null) 	{
							if (dataType == 'N')
								linkPic = new PIC("N12.5", 'N', clientManager,task.getCompIdx());
							else
								linkPic = PIC.buildPicture(dataType, slice1, task.getCompIdx(), clientManager);
						}
						choiceLinks[lineIdx][linkCount] = displayConvertor.disp2mg(slice1.trim(), 
								rangeStr, linkPic, task.getCompIdx());
						choiceNums[lineIdx][linkCount] = new NUM_TYPE(choiceLinks[lineIdx][linkCount],clientManager);
						break;
					}
				}

				// An endIdx other than -1 after the loop means the range holds more values than
				// the display list.
				if(endIdx != -1 && dispCount != 0) 	{
					choiceDisps[lineIdx] = choiceLinks[lineIdx] = new String[0];
					throw new Exception("in Control.computeChoice : " +
							"Number of value options does not match number of display items for control " + getName());
				}
			}
		}	catch (Exception e) 	{
			choiceDisps[lineIdx] = choiceLinks[lineIdx] = new String[0];
			clientManager.writeErrorToLog(e + "");
		}
	}

	/**
	 * Converts an internal value to the display value and then redraws. Null gives "" and, when
	 * there is no field, the data-type default. Option lists store the index of the matching
	 * choice as text. Type 'C', and null fields with a null display value, keep the raw value; all
	 * other types go through mg2disp, and on failure display "" and redraw with the data-type
	 * default.
	 */
	protected void setValue(String mgValue) {

		boolean convert = true;
		if (mgValue == null) 	{
			value = "";

			if (field == null)
				mgValue = Field.getMagicDefaultValue(dataType);
		}
		else if (isOptListCtrl()) 	{
			int line = 0; 
			if (isRepeatable()) 
				line = form.getCurrRow();

			if (line < 0)
				line = 0;

			int idx = getIndexOfChoice(mgValue,line, (field != null ? field.isNull() : false));
			value = String.valueOf(idx);
			convert = false;
		}

		if (convert) 	{
			if ((type == 'C') || (field != null && field.isNull() && field.hasNullDisplayValue())) 	{
				// Example: mask length 5 and value "ABCDEFG" gives "ABCDE".
				if (field != null && field.isNull() && mgValue.length() > pic.getMaskLength()) 
					mgValue = mgValue.substring(0, pic.getMaskLength());

				value = mgValue;
			}	else 	{
				try	{
					value = displayConvertor.mg2disp(mgValue, range, pic, type == 'S',task.getCompIdx());
					value = XMLparser.rtrim(value);	
				}	catch (Exception e) 	{
					clientManager.writeErrorToLog("in Control.setValue() of control '" + _name + "': mgval: " + mgValue);
					value = "";
					mgValue = Field.getMagicDefaultValue(dataType);
				}
			}
		}

		// refreshDispValue receives the internal value, so prevValues holds internal values across
		// refreshes.
		refreshDispValue(mgValue);
	}

	// fill new value for control and the match field
	// now there might be null values
	protected void setValue(ValidationDetails vd)	{

		boolean dispValueIsNull = vd.getIsNull();
		String dispValue = vd.getDispValue();

		// for controls with NULL display value use the field's default value
		String mgValue=null;
		// A null input takes the field's default, or its cell default for field type 'V', instead
		// of converting the display text.
		if(dispValueIsNull && field.hasNullDisplayValue()){
			if(field.getType()=='V') 
				mgValue=field.getCellDefaultValue();
			else
				mgValue=field.getDefaultValue();
		}
		else
			mgValue = getMgValue(dispValue,task.getCompIdx());
	
		
		if(mgValue!=null) { 	
			int line=0;
			if(repeatable) 
				line = form.getCurrRow();
			
			// Recorded before the field is updated, so a later refreshDispValue with the same
			// value for this line sees no change.
			prevValues [line] = mgValue;
					
			// The field is updated only when the text differs from the current display value or
			// keystroke mode is on. A null result from getMgValue skips all of this and leaves
			// value as it was.
			if (field != null && 
					(!dispValue.equals(value) || 
							keyStrokeOn() )) 	{
				field.setValueAndStartRcmp(mgValue, dispValueIsNull,true,true); 
			}

			this.value = dispValue;
		}	
	}

	protected String getValue() {
		return value;
	}

	protected boolean isSubform(){

		if(type!='F')
			return false;
		else
			return true;
	}

	protected int getDitIdx(){
		return ditidx;
	}
	
	/**
	 * Rebuilds the picture only when the expression result changes; for example, two calls with
	 * "N5.2" return the same PIC. The new PIC replaces the one used by setValue and getMgValue.
	 */
	protected PIC computePIC(String evalExpResult)	{

		if ((prevPicExpResult == null) || (!prevPicExpResult.equals(evalExpResult))) 	{
			pic = new PIC(evalExpResult, dataType, clientManager,task.getCompIdx());
			prevPicExpResult = evalExpResult;
		}

		return pic;
	}

	protected boolean hasCSSPropStyle() {
		return hasPropStyle;
	}

	protected String getHelpUrl() {
		if (propTab == null)
			return null;
		
		Property helpProp = propTab.getPropById(PROP_TYPE_HELP_SCR);
		
		if (helpProp == null)
			return null;
		
		return helpProp.getValue();
	}

	protected boolean isChoiceNull(int currRow) {

		// A negative row returns false without looking up data-control values.
		return (currRow >= 0 ? getDcVals().isNull(currRow) : false);
	}

	// refresh the display when a relevant property is computed by an expression
	protected void refreshOnExpression() {

		// Scans properties until a relevant one appears: a non-expression data property bound to
		// another task's field, or an expression-valued data, position, size, color, visibility,
		// enablement, format or range property. refreshDisplay then runs once and the loop
		// condition ends the scan.
		int propTabSize = propTab == null ? 0 : propTab.getSize();
		boolean refreshNeeded = false;

		for(int i=0; i < propTabSize && !refreshNeeded; i++) {
			Property tmpProperty = propTab.getProp(i);
			//refresh only if the property is relevant
			switch(tmpProperty.getID()){
						
				case PROP_TYPE_DATA: {
					if(!tmpProperty.isExpression() && field!=null && field.getTask()!=task) {
						refreshNeeded=true;
						break;
					}
				} /* falls into */
					
				case PROP_TYPE_LEFT:
				case PROP_TYPE_TOP:
				case PROP_TYPE_WIDTH:
				case PROP_TYPE_HEIGHT:
				case PROP_TYPE_COLOR:
				case PROP_TYPE_VISIBLE:
				case PROP_TYPE_ENABLED:
				case PROP_TYPE_FORMAT:
				case PROP_TYPE_RANGE:
				if (tmpProperty.isExpression()){
					refreshNeeded=true;
				}
	
				
				break;
			
			}

			if (refreshNeeded){
				refreshDisplay();
		}
	}

	}

	protected boolean keyStrokeOn() {
		return keyStrokeOn;
	}

	// find the task of the subform by its subform_task id
	protected void initSubformTask() {
			
		// Only subform controls ('F') resolve their task, using the id read by parseAttributes.
		if(isSubform()) {
			subformTask = clientManager.getMgDataTab().getTaskByID(subformTaskId);
		}
	}

	/**
	 * Runs once per control. It asks the property table to prepare class properties when any of
	 * the three exists, then does the same for style properties, and finally links the navigation
	 * properties to the style properties.
	 */
	private void fillCSSProps() {
		if(!CSSpropsChecked) {
			Property defaultClass = getProp(PROP_TYPE_DEFAULT_CLASS);
			Property mouseOverClass = getProp(PROP_TYPE_MOUSEOVER_CLASS);
			Property mouseDownClass = getProp(PROP_TYPE_MOUSEDOWN_CLASS);

			Property defaultStyle =getProp(PROP_TYPE_DEFAULT_STYLE);
			Property mouseOverStyle = getProp(PROP_TYPE_MOUSEOVER_STYLE);
			Property mouseDownStyle =getProp(PROP_TYPE_MOUSEDOWN_STYLE);

			// CLASS PROPS START
			if(defaultClass==null && mouseOverClass==null && mouseDownClass==null) {
				hasPropClass =false;
			} else {
				propTab.fillCSSClass(this);
				hasPropClass=true;
			}

			// STYLE PROPS START
			if(defaultStyle==null && mouseOverStyle==null && mouseDownStyle==null) {
				hasPropStyle = false;
			} else {
				propTab.fillCSSStyle(this);
				// fillCSSStyle may create the default style property, so it is looked up again.
				if(defaultStyle==null)
					defaultStyle = getProp(PROP_TYPE_DEFAULT_STYLE);
				hasPropStyle=true;
			}

			addNavPropsToStyleProps(defaultStyle, mouseOverStyle,mouseDownStyle);

		CSSpropsChecked=true;
	}
	}

	protected boolean isRepeatable() {
		return repeatable;
	}

	protected Task getTask()  {
		return task;
	}

	protected Task getSubformTask()  {
		return subformTask;
	}

	protected boolean hasCSSPropClass() {
		return hasPropClass;
	}

	/**
	 * Returns true only when a non-null event is stored and no earlier event existed; later events
	 * overwrite it and return false, and null is ignored.
	 */
	protected boolean setRtEvt(RunTimeEvent rtEvt){

		if (rtEvt == null)
			return false;

		if ((this.rtEvt == null)) 		{			
			this.rtEvt = rtEvt;
			// new event associated with control activated first time
			return true;
		}
		this.rtEvt = rtEvt;
		return false;
	}

	protected RunTimeEvent getRtEvt() {
		return this.rtEvt;
	}

	protected boolean checkProp(int id, boolean defVal) {

		boolean ret = defVal;

		Property prop = getProp(id);

		if (prop != null)
			ret = prop.getValueBoolean();

		return ret;
	}

	/**
	 * For a repeatable control on a row other than the current one, the property's previous value
	 * for that row is used, since the live value reflects the current row.
	 */
	protected boolean checkProp(int id, boolean defVal, int line) {

		boolean ret = defVal;
		if (repeatable && form.getCurrRow() != line) 	{
			Property prop = getProp(id);
			if (prop != null) {
				ret = DisplayConvertor.toBoolean(prop.getPrevValue(line));	
			}
		}	else 	{
			ret = checkProp(id, defVal);
		}

		return ret;
	}

	//return html control String html names for ajax
	protected String getHtmlNames(){

		// Produces semicolon-terminated names, e.g. "amt" in a two-row table gives "amt_0;amt_1;",
		// each escaped by makePrintableCOM.
		int i;
		int size=form.getTableSize();
		StringBuffer names=new StringBuffer();
		if (isRepeatable()){
			for (i=0;i<size;i++){
				names.append(guiManager.makePrintableCOM(getName(i)));
				names.append(";");
			}
		}else{
			names.append(guiManager.makePrintableCOM(getName()));
			names.append(";");
		}
		return names.toString();

	}

	/**
	 * Subforms are skipped. GUI commands are bracketed by beforeGUICommands and afterGUICommands
	 * in finally, so the buffer is closed even when an exception is thrown. Property refresh
	 * errors are logged and the value refresh still runs.
	 */
	protected void refreshDisplay()	{
	  
		int bufIdx = -1; 
		if (type == 'F')
			return;

		boolean queryMode = (task.getMode() == 'E');

		try 	{
			bufIdx = guiManager.beforeGUICommands(task);
			boolean readOnly = false;

			
			if (propTab != null){
				// css coloring support
				fillCSSProps();
				try{
					propTab.refreshDisplay(false, false);
				}catch (Exception e){
					clientManager.writeErrorToLog("in Control.refreshDisplay(): control name: "+getName());
}
			}

			// The value comes from the expression first, then the field; types 'M', 'A' and 'O'
			// keep their value, and any other type redraws its current value.
			if (valExp != null) {
				setValue(valExp.evaluate(dataType, pic.getSize()));
			} else if (field != null) {//else if instead of if to prevent overriding return by expression
				setValue(field.getDispValue());
			} else if (type == 'M' || type == 'A' || type == 'O') {
				// these types keep their value
			} else {
				refreshDispValue(value);
			}

			// Read-only in mode 'E', when not parkable (ignoring browser-side checks), or when not
			// modifiable.
			readOnly = queryMode || !isParkable(false) || !isModifiable();
			// currReadOnly starts false, so a control first computed as editable sends nothing.
			if(getCurrReadOnly() != readOnly) { // avoid double work for same readOnly
				setCurrReadOnly(readOnly);
				guiManager.setReadOnlyControl(this,readOnly);
			}

		}	finally 	{
			guiManager.afterGUICommands(bufIdx);
		}
	}

	/**
	 * Computes the line's choices, then lets the data-control values find mgValue among the link
	 * strings and their numeric forms.
	 */
	private int getIndexOfChoice(String mgValue, int line, boolean isNull) {

		DcValues vals = getDcVals();
		computeChoice(line);
		return vals.getIndexOf(mgValue, isNull, choiceLinks[line],choiceNums[line]);
	}

	/**
	 * Queues script to show the current line's value. A value equal to the line's previous one
	 * (both null, or equal strings) normally produces no output, except for option lists after a
	 * range change or reload. Types 'B', 'T' and 'S' break out of the switch to the shared value
	 * command. The returns inside try still run afterGUICommands in finally.
	 */
	private void refreshDispValue(String dispVal){
	
		boolean changeDisplay = true;
		int idx = 0,bufIdx= -1;
		boolean ajaxCom=false;

		if (repeatable) 
			idx = form.getCurrRow();

		if (idx < 0)
			idx = 0; // in subform selection time, control indexes relate to parent row 
		
		String prefix = guiManager.getFullName(getName())+".";

		String jscommand="";

		// Once the form reports a refresh, forceRefresh is cleared; the checks below test
		// formRefreshed directly.
		if(form.formRefreshed())
			forceRefresh = false;
		
		try  {
			bufIdx = guiManager.beforeGUICommands(task);
			if (dispVal == prevValues[idx] || (dispVal != null && dispVal.equals(prevValues[idx]))) 	{
				changeDisplay = false;
			}

			// update for next refresh			
			prevValues[idx] = dispVal;
			
			try {
				switch (type) 	{
				case 'B':
				case 'T':
					break;
				case 'R':
					if (changeDisplay)
						guiManager.setRadioChecked(this, value);
					return;
				case 'A':
				case 'M':
				case 'O':
					return;
				case 'S':

					if (isOptListCtrl()) {
						// we need to pass chosen value correctly to fld always, even at Freeze
						int dcControlIdx = task.getDataView().getCurrRec().getDcId(ditidx);
						int dcTableRef = getDcRef();
						if (rangeChanged) {
							changeDisplay = true;
						}
						rangeChanged = false;
							
						// For data controls whose record data-control id differs from the stored
						// one, the cached choices are cleared and the options rebuilt on a form or
						// forced refresh. The new id is then stored, so the reload happens once
						// per change.
						if (isDataCtrl() && (dcTableRef != dcControlIdx)) 	{
							if (form.formRefreshed()|| forceRefresh) {
								clearRange(idx);
								changeDisplay = true;
								prevSelectString[idx] = null;
								jscommand =refreshDispRange();
							}
							setDcRef(dcControlIdx);
						}
					}
					break;
				case 'I':
					if (changeDisplay && value != null && value.length() >= 0) 
						guiManager.setImage(this, value);
					return;
				case 'H':
					// HTML content is resent only on a form or forced refresh, either as a
					// numbered COM command or as an innerHTML assignment.
					if (changeDisplay) {
						if (form.formRefreshed() || forceRefresh) {
							if(ClientManager.useCOM){
								ajaxCom = true;
								jscommand="8;"+getHtmlId()+";"+guiManager.makePrintableCOM(value)+";";
							} else{
								jscommand = prefix + "innerHTML='" + guiManager.makePrintable(value) + "'";
							}
							guiManager.addJSCommand(jscommand,ajaxCom);
						}
					}
					return;
				case 'C':
					// Checkbox state follows toBoolean of dispVal, sent as "1" or "0" in COM mode,
					// otherwise as checked=true or checked=false.
					if (changeDisplay) {
						if(ClientManager.useCOM) {
							ajaxCom = true;
							String tmpJs = "14;"+getHtmlId()+";";
							if (DisplayConvertor.toBoolean(dispVal)) {
								jscommand =  tmpJs+"1;";
							} else {
								jscommand = tmpJs+"0;";
							}
						}else	{
							if (DisplayConvertor.toBoolean(dispVal)) {
								jscommand = prefix + "checked=" + "true";
							} else {
								jscommand = prefix + "checked=" + "false";
							}
						}
						guiManager.addJSCommand(jscommand,ajaxCom);
					}
					return;
				default:
					clientManager.writeErrorToLog("in Control.refreshDispValue() unknown type: " + type);
					return;
				}
				
				if(changeDisplay == false) {
					return;
				}

				String val=null;
				// With COM on and no pending range script, numbered commands carry the COM-escaped
				// value; otherwise script assignments carry a quoted, escaped value and are
				// appended after any range script.
				if(ClientManager.useCOM && jscommand.length()==0) {
					ajaxCom=true;
					prefix = "";
					val = guiManager.makePrintableCOM(value);
				} else {
					val = "\"" + guiManager.makePrintable(value) + "\"";
				}
				
				// Option lists also record the value as oldValue.
				if (type == 'S'){
					if (ClientManager.useCOM && jscommand.length()==0)
						prefix = prefix + "13"+";"+getHtmlId()+";"+val+";";
					else
						jscommand += prefix+ "oldValue="+val+";";
				}
		
				// Option lists always send their value; other types reaching here send it only on
				// a form or forced refresh, or for an expression computed by the client only.
				if (type == 'S' || form.formRefreshed() || forceRefresh || 
						(valExp!=null && valExp.computedByClientOnly()) ){
					if(ClientManager.useCOM && jscommand.length()==0) {
						jscommand =prefix+"12"+";"+getHtmlId()+";"+val+";";
					} else  {
						jscommand =jscommand+prefix+ "value="+val;
					}
					guiManager.addJSCommand(jscommand,ajaxCom);
				}
			} catch (Exception ex)  {
			
				clientManager.writeErrorToLog("in Control.refreshDispValue() for control: "+_name);
			}
		} finally {
			guiManager.afterGUICommands(bufIdx);
		}
	} 

	/**
	 * Converts display text to the internal value. Type 'C' passes it through unchanged. Option
	 * lists parse it as a choice index (e.g. "2") and map it with getLinkValue; if parsing or
	 * lookup throws, they fall back to the field's value or the expression result. Other types use
	 * disp2mg with the range and picture.
	 */
	protected String getMgValue(String cValue,int compIdx) {

		String mgValue = null;
		if(getType() == 'C') {
			mgValue = cValue;
		} else if (isOptListCtrl()) {
			int line = 0;
			try {
				if (isRepeatable()) 
					line = form.getCurrRow();

				if (line < 0)
					line = 0;
				mgValue = getLinkValue(Integer.parseInt(cValue), line);
			} catch (Exception e) {
				if (field != null) {
					mgValue = field.getValue(true);
				} else if (valExp != null) {
					mgValue = valExp.evaluate(dataType, pic.getSize());
				}
			}
		} else 	{
			mgValue = displayConvertor.disp2mg(cValue, range, pic,task.getCompIdx());
		}
		return mgValue;
	}

	// resets the control to its last known display value 
	protected void restoreOldValue() {

		if (field != null) {
			field.updateDisplay(); // this sets his control's value as well
		} else {
			// Clearing the line's previous value makes the redraw in setValue go through even
			// though the value is unchanged.
			resetPrevVal();
			setValue(getValue());
		}
	}

	protected boolean getCurrReadOnly() {
		// Uses getLine, so non-repeatable controls always read row 0.
		return currReadOnly [getLine()];

        }

	// forces re-evaluation
	protected void resetJSParkTimestamp() 	{
		// For 'H' controls the GUI manager's change timestamp is set instead of this line's entry.
		if (type == 'H') 
			guiManager.setChangeJSTimestamp();
		else
			JSparkableTimestamp [getLine()] = -1; // force control re-evaluation
	}

	// update the timestamp for JS for the given line
	protected void setJSParkTimestamp(boolean isParkableJS, int line) 	{
		
		if(!repeatable)
			line = 0;
		
		JSparkableTimestamp[line] = System.currentTimeMillis() + 1;
		JSparkable[line] = isParkableJS;
	}

	protected PIC getPIC() {
		return pic;
	}

	protected Form getForm() {
		return form;
	}

	protected String getName() 	{
		if (repeatable)	{
			return getName(form.getCurrRow());
		}
		return _name;
	}

	protected String getName(int line) {
		if (repeatable) {
			if (line > Integer.MIN_VALUE) {
				return _name + "_" + line;
			} else {
				return _name + "_0";
			}
		}
		return _name;
	}

	protected char getType() {
		return type;
	}

	public void clearRange(int idx) {

		// Null entries make the next computeChoice rebuild this line.
		choiceDisps[idx] = null;
		choiceLinks[idx] = null;
	}

	/**
	 * Checks in order and stops at the first false: excluded types 'A', 'I', 'F', 'M' and 'O'; the
	 * enabled and parkable properties; a field belonging to this task; visibility and the parent
	 * table's state; a hyperlink property for 'H'; then the browser-side check. Visibility and the
	 * browser-side check apply only when wantToCheckJS is set.
	 */
	private boolean isParkable(boolean wantToCheckJS)	{
		boolean parkable = true;

		if  ((type == 'A')||
			(type == 'I')||
			(type == 'F') ||
			(type == 'M')    || 
			(type == 'O')) { 
			parkable = false;
		}

		if (parkable){
			// if enable/allowed==false then no parking on this control  //
			parkable = checkProp(PROP_TYPE_ENABLED, true) && checkProp(PROP_TYPE_PARKABLE, true);
			if (parkable) {
				parkable = field != null && field.getTask() == task ;
	
				// if check on control is JS level it will be checked on this level as well
				if (parkable && wantToCheckJS)
					parkable = checkProp(PROP_TYPE_VISIBLE, true);

				if(parkable && parentTable!=null) 	{
					parkable = parentTable.checkProp(PROP_TYPE_ENABLED, true) 
					&& (!wantToCheckJS ||  parentTable.checkProp(PROP_TYPE_VISIBLE, true));
		}

				// html controls are parkable only if they have property 14
				if (parkable && type == 'H') 	{
					parkable= (getProp(PROP_TYPE_HYPERLINK) != null);
				}
									
				if(parkable && wantToCheckJS) {
					int line = getLine();
					// The browser-side result is cached per line: it is reused while the GUI
					// change timestamp is older than the stored one, otherwise it is asked from
					// guiManager and stamped with the current time.
					if(guiManager.getChangeJSTimestamp() < JSparkableTimestamp[line]) {
						parkable = JSparkable[line]; // last computed result
					}
					else {
						parkable = guiManager.isParkable(this);
						JSparkableTimestamp[line] = System.currentTimeMillis();
						JSparkable[line] = parkable; 
	}
				}
			}
		}

		return parkable;
	}

	protected boolean isParkable() {
		return isParkable(true);
		}

	protected Control getControlFromTable() {

		return form.getControlFromTable(this);
		}

	protected void setKeyStrokeOn(boolean keyStrokeOn)
		{
		this.keyStrokeOn= keyStrokeOn;
		}

	protected void setTextArea()
		{
		this.isTextArea= true;
		}

	protected boolean isModifiableCtrlDB()
		{
		// Unlike isModifiable, a field that is not DB-modifiable gives false here even in mode
		// 'C'.
		boolean dbModifiable= true;
		if (field !=null)
			dbModifiable= field.getDbModifiable();
		if (dbModifiable && isModifiable()) 
			return true;
		return false;
		
		}
/**
 * Only caches the client manager's collaborators; the control stays empty until fillData.
 */
protected Control(ClientManager clientManager) {

		this.clientManager = clientManager;
		this.displayConvertor = this.clientManager.getDisplayConvertor();
		this.guiManager = this.clientManager.getGUIManager();
		this.xmlParser = this.clientManager.getXMLParser();
		this.eventsManager=this.clientManager.getEventsManager();
	}

	/**
	 * Returns null for 'A', 'M' and 'O'. Otherwise it reuses one ValidationDetails, updating its
	 * new text and old value, unless a picture expression exists or setRange has cleared it.
	 */
	protected ValidationDetails buildPicture(String mgValue, String textFromTxtCtrl) 	{

		if (type == 'A' || type == 'M' || type == 'O')
			return null;

		// a picture expression may change the picture, so rebuild the details
		if (picExpExists) 
			vd = null;

		if (vd == null) {
			vd = new ValidationDetails(mgValue, textFromTxtCtrl, range, pic, this, clientManager);
		} else {

			vd.setValue(textFromTxtCtrl);
			vd.setOldValue(mgValue);
		}

		return vd;
	}

	/**
	 * Same null rule as buildPicture, but returns a fresh copy so the shared vd is left untouched.
	 */
	protected ValidationDetails buildCopyPicture(String mgValue, String textFromTxtCtrl) {

		if (type == 'A' || type == 'M' || type == 'O')
			return null;

		ValidationDetails vd = getCopyOfVD();

		vd.setValue(textFromTxtCtrl);
		vd.setOldValue(mgValue);

		return vd;
	}

	protected void setParentMagicTable(Control ctrl) {

		parentTable = ctrl;
	}

	protected Control getParentTable() {

		return parentTable;
	}

	protected void setVerifyHandler(boolean hasHandler) {
		hasVerHandler = hasHandler;

}

	protected void forceRefresh() {
		forceRefresh = true;
	}

	/**
	 * Without cached details, the current display value serves as both the old and the new value.
	 */
	private ValidationDetails getCopyOfVD()
		{
		if (vd == null) {
			// control may not be a control with validation (ALPHANUM or MEMO)
			return new ValidationDetails(value, value, range, pic, this, clientManager);
			} else {
			return new ValidationDetails(vd, clientManager);
			}
		}

	protected void setCurrReadOnly(boolean currReadOnly) 	{
		this.currReadOnly[getLine()] = currReadOnly;

	}

	protected boolean isDataCtrl() {

		return dataCtrl;
	}

	protected boolean isOptListCtrl() 	{
		if (type != 'S')
			return false;
		return true;
	}

	// fill the attributes of CONTROL, repeatable is set from outside
	protected void fillData(Task task, int parentDitIdx) {

		// Task and form references are set only the first time, so a later fill keeps the original
		// task.
		if (this.task == null) 
			initReferences( task);

		// After ditidx is set, tags are read until initInnerObjects returns false.
		this.ditidx = parentDitIdx;

		while (initInnerObjects(xmlParser.getNextTag()));

		// A PIC is built only when both a picture and a data type are known. Image controls
		// default to 'A' and HTML controls are forced to 'A'; any other type lacking them is
		// logged, except 'A', 'F', 'M' and 'O'.
		if ((picStr != null) && (dataType != '\0')) 	{
			pic = new PIC(picStr, dataType, clientManager,this.task.getCompIdx());

			if (dataCtrl && (picStr.indexOf('H') > -1))
				pic.setHebrew();
		}	else if (type == 'I') {
			if (dataType == '\0')
				dataType = 'A';
		}	else if (type == 'H') {
			dataType = 'A';
		}	else if (type != 'A' && type != 'F' 
				&& type != 'M' && type != 'O') 	{ //if we get here we have error
			clientManager.writeErrorToLog("in Control.fillData(): missing datatype or picture string for control: " + _name);
		}

		if (isOptListCtrl()) 	{
			int n = 0;
			if (repeatable) 
				n = form.getTableSize();
			else
				n = 1;

			// Every line starts at -2.
			dcTableRefs = new int[n];
			for (int i = 0; i < n; i++) 
				dcTableRefs[i] = -2;	// for tables all links have 'unchecked' signs initially
		}

		// repeatable must already be set, since it sizes every per-line array: table size when
		// repeatable, 1 otherwise. Timestamps start at -1, so the first isParkable call asks the
		// browser.
		if (this.repeatable) 	{
			int n = form.getTableSize();
			if (n ==  Integer.MIN_VALUE) {
				throw new Error("in Control.FillData(): Illegal HTML file format for task '" + 
						this.task.getProp(PROP_TYPE_NAME).getValue() + 
						"'. Pleas re-check table's '" + 
						"Detail line #' definitions");
			} else 	{
				prevValues = new String[n];
				prevSelectString = new String[n];
				
				// to hold the current style if it is changed
				currCssStyle = new String[n];
				currReadOnly = new boolean[n];
				htmlIds = new String [n];

				// when getting jsparkable first time the timestamp is set to current time. 
				//We need it to be -1 to not hold same value
				JSparkable = new boolean [n];
				JSparkableTimestamp  = new long [n];	
				choiceDisps= new String[n][];
				choiceLinks = new String[n][];
				choiceNums = new NUM_TYPE[n][];
				for(int i=0; i<n; i++) 
					JSparkableTimestamp[i] = -1;				
			}
		}
		else {
			prevValues = new String[1];
			prevSelectString = new String[1];		
			// to hold the current style if it is changed
			currCssStyle = new String[1];
			currReadOnly = new boolean[1];
			htmlIds = new String [1];

		// when getting jsparkable first time the timestamp is set to current time. 
		//We need it to be -1 to not hold same value
			JSparkable = new boolean [1];
			JSparkableTimestamp = new long [] {-1} ;	
			choiceDisps= new String[1][];
			choiceLinks = new String[1][];
			choiceNums = new NUM_TYPE[1][];			
		}
	}

	protected boolean modifiedByUser() 	{
		return modifiedByUser;
	}

	protected String getSubformTaskId() {
		return subformTaskId;
	}

	/**
	 * Non-negative indexes come from the data-control values; negative ones address the computed
	 * range choices as -1 - idx, so -1 maps to 0 and -3 to 2.
	 */
	private String getLinkValue(int choiceIdx, int line) {

		if (choiceIdx >= 0) {
			return getDcVals().getLinkValue(choiceIdx);		
			}
		else{
			computeChoice(line);	
		return choiceLinks[line][-1 - choiceIdx];
		}
		}

	protected Control getNextCtrl() {
		return nextCtrl;
	}

	protected void setNextCtrl(Control next) {
		nextCtrl = next;
	}

	protected char getDataType() {
		return dataType;
	}

	}
