package browserClient;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Property Class represents all kind of properties. It all starts from the Component 
 * receives its properties through the XML and builds its properties. 
 * Their are several types of properties.
 * 
 * Each property has a self refreshing feature in order to achieve that there is an expression 
 * attached to the property.
 * The association of the component being refreshed and the task which the component is in is attached through the Task. 
 * If there is a connection between the property and the expression the property will be refreshed  
 * when the expression chain finishes the computation.
 * 
 * To decide whether to change the display an additional parameter is being used - the previous value, 
 * if the previous value is not equal to the new value and there is an exp. to the property the property will be refreshed.
 */
public class Property implements ConstInterface, PropInterface {
	 
	/**
	 * 	@serial			
	 *		each property has an id which is its type.
	 */
	private int id;
	
	/** a hashtable key of the property, used to return the property when asked for it */
	private Integer hashKey;
	
	/** 
	 * @serial	
	 *		dataType of the property 'N' for numeric,'A' for Char,'B' for Boolean.
	 */
	private char dataType;
	
	/** value of the property */
	private String value;
	/**
	 * Placed before the style entries when the style string is built.
	 */
	private String externalStyle;
	
    /** 
     * extra info of the property (hyper link info, style info or the container table name).
     */
	private Object extraInfo;
	
    /** Picture object of the property, exists only if dataType=='N' */
	private PIC pic;
	
    /** expression attached to a property */
	private Expression exp;
	
    /** Parent component of any kind (Form, Task or a Control). */
	private Object parentObj;
    
    /** the type of the parent component. */
	private char parentType;
    
    /** the previous values of the property (one per table row). */
	private String[] prevValues;
	
	/**
	 * Properties refreshed at the same row after this property's CSS is emitted.
	 */
	private Vector connectedProps;
	
	
	/**
	 * to avoid ClientManager argument every time.
	 */
	final ClientManager clientManager;
	private final GUIManager guiManager;
	final XMLparser xmlParser;
	
	
	// parent types
	
	
	/**
   	 * The parent of this property is a Task.
	 */
	protected static final char PARENT_TYPE_TASK    = 'T';
	/**
   	 * The parent of this property is a Form.
	 */
	protected static final char PARENT_TYPE_FORM    = 'F';
	/**
   	 * The parent of this property is a Control.
	 */
	protected static final char PARENT_TYPE_CONTROL = 'C';

	//===========================================================================

	/**
	 * set the id of the property and the id hashtable key.
	 */
	private void setId(int id){
		this.id=id;
		// The boxed key is created once per id change and returned as the same object.
		this.hashKey=new Integer(id);
	}
	
	/**
	 * Can only ask if exp is attached to the property.
	 */
	protected boolean isExpression(){
		if (exp==null)
			return false;
		return true;
	}
	
	/**
	 * setDataType()- set the property data type. 
	 *						if the type is 'N' then creates a new picture.
	 */
	private void setDataType(){
		int compIdx=0;

		// get the compute index from any parent
		switch (parentType){
			case PARENT_TYPE_TASK:
				compIdx=((Task)parentObj).getCompIdx();
				break;
			case PARENT_TYPE_FORM:
				compIdx=((Form)parentObj).getTask().getCompIdx();
				break;
			case PARENT_TYPE_CONTROL:
				compIdx=((Control)parentObj).getTask().getCompIdx();
			default:
				// no parent
		}
		pic=null;
		
		// chose the data type according to the property id.
		if (id==Integer.MIN_VALUE){
			clientManager.writeErrorToLog("To fill dataType member in Property.FillDataType must id!="+Integer.MIN_VALUE);
		}
		else switch (id){	
			case PROP_TYPE_LINES_IN_TABLE:		
			case PROP_TYPE_LEFT:			
			case PROP_TYPE_TOP:
			case PROP_TYPE_WIDTH:		
			case PROP_TYPE_HEIGHT:		
			case PROP_TYPE_COLOR:		
			case PROP_TYPE_HELP_SCR:			
			case PROP_TYPE_TOOLTIP: 		
			case PROP_TYPE_PROMPT:	
			case PROP_TYPE_SELECT_PROGRAM:	
			case PROP_TYPE_SELECTION_ROWS:		
				// a tooltip computed by an expression is a string
				if (id==PROP_TYPE_TOOLTIP && exp!=null){
					dataType='A';
					break;
				}
				dataType='N';
				pic=new PIC("N6",'N',clientManager,compIdx);
				break;
			case PROP_TYPE_HYPERLINK:		
			case PROP_TYPE_TEXT:		
			case PROP_TYPE_WALLPAPER:			
			case 45:	
			case PROP_TYPE_NAME:	
			case PROP_TYPE_SELECT_MODE:		
			case PROP_TYPE_HORIZONTAL_ALIGNMENT:			
			case PROP_TYPE_FORMAT:			
			case PROP_TYPE_ATTRIBUTE:			
			case PROP_TYPE_RANGE:			
			case PROP_TYPE_TASK_MODE:		
			case PROP_TYPE_EVAL_END_CONDITION:			
			case PROP_TYPE_TRANSACTION_BEGIN:	
			case PROP_TYPE_TRIGGER:	
			case PROP_TYPE_DEFAULT_CLASS:
			case PROP_TYPE_MOUSEOVER_CLASS:
			case PROP_TYPE_MOUSEDOWN_CLASS:
			case PROP_TYPE_DEFAULT_STYLE:
			case PROP_TYPE_MOUSEOVER_STYLE:
			case PROP_TYPE_MOUSEDOWN_STYLE:
			case PROP_TYPE_DISPLAY_LIST:
				dataType='A';
				break;
			case PROP_TYPE_DATA:
				// Id 43 requires a Control parent, and the cast fails otherwise.
				dataType=((Control)parentObj).getDataType();
				break;	
			case PROP_TYPE_MUST_INPUT:	
			case PROP_TYPE_MODIFIABLE:	
			case PROP_TYPE_VISIBLE:	
			case PROP_TYPE_ENABLED:	
			case PROP_TYPE_MULTILINE:		
			case PROP_TYPE_PASSWORD:		
			case PROP_TYPE_PARKABLE:		
			case PROP_TYPE_END_CONDITION:		
			case PROP_TYPE_SELECTION:	
			case PROP_TYPE_ALLOW_MODIFY:			
			case PROP_TYPE_ALLOW_CREATE:		
			case PROP_TYPE_ALLOW_DELETE:		
			case PROP_TYPE_CONFIRM_UPDATE:			
			case PROP_TYPE_CONFIRM_CANCEL:	
			case PROP_TYPE_FORCE_SUFFIX:		
			case PROP_TYPE_REPEATABLE:		
			case PROP_TYPE_HIGHLIGHTING:	
			case PROP_TYPE_CYCLE_RECORD_MAIN:	
			case PROP_TYPE_FORCE_DELETE:	
			case PROP_TYPE_TAB_IN:	
			case PROP_TYPE_IS_CACHED:	
				dataType='B';
				break;
			case PROP_TYPE_RETURN_ACTION:		
				dataType=' ';
				break;
			default:
				clientManager.writeErrorToLog("in Property.setDataType() no case for: "+id);
			}
		}
	
	/**
	 * initPrevValues()- Initialize the values of the previous values of the property.
   	 */
	private void initPrevValues(){
		int tableSize;
		int i=0;
		switch (parentType){
			case PARENT_TYPE_CONTROL:
				// A repeatable control keeps one previous value per table row, and other controls
				// keep one. Task parents leave the array null.
				Control parentObj=(Control)this.parentObj;
				
				if (parentObj.isRepeatable()) {
					tableSize=parentObj.getForm().getTableSize();
				}
				else{
					tableSize=1;
				}
				prevValues=new String[tableSize];
				for(i=0;i<tableSize;i++){
					prevValues[i]=null; 
				}
				break;
			case PARENT_TYPE_FORM:
				prevValues=new String[1];
				break;
			case PARENT_TYPE_TASK:
				break;
		
		}
	}
	
	/**
	 * initElements()- Initialize the attributes of the property according to the xml attributes of it.
	 * 					 Each ID is parsed individually and fill the corresponding attributes: 
	 *	 					* Get the task expression object in case there is an expression attached to the property.
 	 *						* Fill the extra info (hyper link info, style arguments or container table).
 	 * @param elements the string array vector from the xml.
 	 * @param task link to the expression resources.
   	 */
	
   	private void initElements(Vector elements,Task task) 
	{
	   	int i;
		String tagName,tagValue;
		// Elements are name/value pairs, so an odd count makes elementAt(i+1) throw.
		for(i=0;i<elements.size();i+=2){
			tagName=(String)elements.elementAt(i);
			tagValue=(String)elements.elementAt(i+1);
	   		if(tagName.equals("id")){
	   			setId(XMLparser.getInt(tagValue));
	   			setDataType();
	   		}
	   		else if(tagName.equals("val")){
		   		int val=0;
	   			value=xmlParser.ChangeSpecial(tagValue);
	   			// For id 3 the value must parse as an int, and task must be non-null. Zero leaves
	   			// the form's table size as it is.
	   			if (id==PROP_TYPE_LINES_IN_TABLE){
	   				if ((val=Integer.parseInt(value))!=0){
						task.getForm().setTableSize(val);
	   				}
	   			}else{
	   				// Style properties 264-266 keep "$"-separated style names in StyleExtraInfo.
	   				// "val" and "extra" may come in either order, so each creates the holder if it
	   				// is missing.
	   				if (isStyleCssProp()){
		   				if (extraInfo==null)
		   					extraInfo=new StyleExtraInfo();
	   					((StyleExtraInfo)extraInfo).setStyles(value);
	   				}
	   			}
			}
	   		else if(tagName.equals("exp")){
	   			int expIndex=XMLparser.getInt(tagValue);
		   		if (task!=null){
		   			exp=task.getExpById(expIndex);
	   			}
	   			// Re-derive the data type now that an expression is attached. The first call saw
	   			// exp as null and chose 'N' with a picture.
	   			if (exp != null && id == PROP_TYPE_TOOLTIP)
	   				setDataType();
	   		}
	   		else if(tagName.equals("extra")){
	   			if (id==PROP_TYPE_HYPERLINK){
		   			if (extraInfo==null)
		   				extraInfo=new HyperExtraInfo();
	   				((HyperExtraInfo)extraInfo).fillHyperExtraInfo(tagValue,task);
	   			}
	   			else if (isStyleCssProp()){
	   				if (extraInfo==null)
	   					extraInfo=new StyleExtraInfo();
	   				((StyleExtraInfo)extraInfo).fillArgs(tagValue,task);
	   			}
	   			else if (id==PROP_TYPE_REPEATABLE){
	   				// For 208 only the first extra tag is kept, as the container table name.
	   				if (extraInfo==null)
	   					extraInfo=new String(tagValue);
	   			}
	   			
	   		} 	
	   		else if(tagName.equals("name")){
	   			// the name tag is ignored
   			}
	   		else
				clientManager.writeErrorToLog("There is no such tag in Property class. Insert case to Property.initElements for " + tagName);
	   	}
	}
	
	/**
	 * getID()- returns the id of the property.
	 */	
	protected int getID(){
		return id;
	}
	
	private boolean isClassCssProp() {
		return id == PROP_TYPE_DEFAULT_CLASS || id == PROP_TYPE_MOUSEOVER_CLASS || id == PROP_TYPE_MOUSEDOWN_CLASS;
	}
	
	
	protected boolean isStyleOrClassCssProp(){
		
		if (isStyleCssProp() || isClassCssProp())
			return true;
		return false;
	}
	
	protected void setExternalStyle(String newStyle){
		externalStyle=newStyle;
	}
	
	private boolean isStyleCssProp() {
		return id == PROP_TYPE_DEFAULT_STYLE || id == PROP_TYPE_MOUSEOVER_STYLE || id == PROP_TYPE_MOUSEDOWN_STYLE;
	}
	
	protected 
	void refreshDisplay(boolean refreshAnyway) {
		// Integer.MIN_VALUE as the row means the current form row for a repeatable control, and
		// row 0 otherwise.
		refreshDisplay(refreshAnyway,Integer.MIN_VALUE);
	}

	/**
	 * refreshDisplay() - checks whether the value of the property has been changed.
	 *						if so depends on the parent type there is a different function to call .
 	 */
   	protected void refreshDisplay(boolean refreshAnyway,int tableRow){
		StringBuffer buffer = new StringBuffer();
		String htmlString=null; 
		Task task = null;
		boolean com = false; // Use COM for current command  
		
		
		if (value==null && exp==null){
			clientManager.writeErrorToLog("in Property.refreshDisplay() null value and expression");
			return; 
		}
		
		// properties that have nothing to display for this kind of parent
		switch(parentType){
			case PARENT_TYPE_TASK:
				switch (id){
				case PROP_TYPE_TASK_MODE:
				case PROP_TYPE_END_CONDITION:
				case PROP_TYPE_EVAL_END_CONDITION:
				case PROP_TYPE_SELECTION:
				case PROP_TYPE_ALLOW_MODIFY:
				case PROP_TYPE_ALLOW_CREATE:
				case PROP_TYPE_ALLOW_DELETE:
				case PROP_TYPE_CONFIRM_UPDATE:
				case PROP_TYPE_CONFIRM_CANCEL:
				case PROP_TYPE_FORCE_SUFFIX:
				case PROP_TYPE_TRANSACTION_BEGIN:
				case PROP_TYPE_CYCLE_RECORD_MAIN:
				case PROP_TYPE_FORCE_DELETE:
						return;
					default:
						break;
				}
				break;
			case PARENT_TYPE_FORM:
				switch (id){
				case PROP_TYPE_LINES_IN_TABLE:
				case PROP_TYPE_HELP_SCR:
				case PROP_TYPE_DEFAULT_STYLE:
					return;
				default:
					break;
				}
				break;
			case PARENT_TYPE_CONTROL:
				switch (id){
				case PROP_TYPE_TEXT:
				case PROP_TYPE_DATA:
				case PROP_TYPE_NAME:
				case PROP_TYPE_MUST_INPUT:
				case PROP_TYPE_HELP_SCR:
				case PROP_TYPE_PROMPT:
				case PROP_TYPE_SELECT_PROGRAM:
				case PROP_TYPE_SELECT_MODE:
				case PROP_TYPE_MULTILINE:
				case PROP_TYPE_ATTRIBUTE:
				case PROP_TYPE_PASSWORD:
				case PROP_TYPE_RETURN_ACTION:
				case PROP_TYPE_RANGE:
				case PROP_TYPE_REPEATABLE:
				case PROP_TYPE_HIGHLIGHTING:
				case PROP_TYPE_TRIGGER:
					return;
				default:
					break;
			}
				break;
			default:
				break;
		}
		
		// A property made by the empty constructor and filled from XML has no previous-value array
		// until its first refresh.
		if (prevValues==null)
			initPrevValues();
		
		/* _______ if the property has expression then compute it _______*/
		computeValue();
		
		switch(parentType){
			case PARENT_TYPE_TASK:
				clientManager.writeErrorToLog("property not handled in Property.refreshDisplay() task property: "+id);
				return;
			
			case PARENT_TYPE_CONTROL:
			{
				Control parentObj=(Control)this.parentObj;
				Form form=parentObj.getForm();
				task=parentObj.getTask();
				
				if (id==PROP_TYPE_FORMAT && exp!=null){
					parentObj.computePIC(value);
				}
				
				int row;
				if (tableRow==Integer.MIN_VALUE){
					if (parentObj.isRepeatable())
						row=form.getCurrRow();
					else
						row=0;
				} else
					row = tableRow;
				
				// Skip the output when this row's value is unchanged. The reference test lets two
				// nulls count as equal. Ids 53, 147, 61, 264 and 261 always go on, because their
				// output also depends on other state: the paired read-only property, the parent
				// table's visibility, or connected CSS properties.
				if (!refreshAnyway && (value==prevValues[row] 
				     || (value!=null && value.equals(prevValues[row]))) 
					 && id != PROP_TYPE_MODIFIABLE
					 && id != PROP_TYPE_PARKABLE
					 && id != PROP_TYPE_VISIBLE
					 && id != PROP_TYPE_DEFAULT_STYLE 
					 && id != PROP_TYPE_DEFAULT_CLASS)
						return;
				
				// The value is recorded before any output is built, so an early return below still
				// leaves it as the row's previous value.
				prevValues[row] = value;
				
				/* check according to id what operation is to be performed */
				switch (id){
					case PROP_TYPE_HORIZONTAL_ALIGNMENT: // alignment
						buffer.append(guiManager.getFullName(parentObj.getName())+".align=\"");
						if (value.equalsIgnoreCase("C")) 
							buffer.append("center\"");
						else if (value.equalsIgnoreCase("L"))
							buffer.append("left\"");
						else if (value.equalsIgnoreCase("R"))
							buffer.append("right\"");
						else{
							clientManager.writeErrorToLog("Property.refreshDisplay() not possible aligment:"+value);
							return;
						}
						break;
					case PROP_TYPE_HYPERLINK: // hyper link
					
						if (parentObj.getType()=='H'){
							String hrefURL=null;
							String args="";
							String frame=null;
							// When the check on property 62 passes, a real URL is built. Otherwise
							// the link becomes the inert "javascript:void(0)" with an empty
							// target.
							if (parentObj.checkProp(PROP_TYPE_ENABLED,true)){
								if (extraInfo!=null){
								hrefURL = ((HyperExtraInfo)extraInfo).buildUrl(value);
								}
								else{
									hrefURL=value;
								}
								/* build URL with arguments */
								if (extraInfo!=null && ((HyperExtraInfo)extraInfo).args!=null){
									args = ((HyperExtraInfo)extraInfo).args.toURL(((HyperExtraInfo)extraInfo).isMagicURL()); 
									// The marker is added before the printable conversion, and the
									// argument string after it. So only the base URL and the
									// marker pass through makePrintable.
									hrefURL = hrefURL + "&ARGUMENTS=";
									}
								
								/* getting target frame */

								if (extraInfo!=null){
									frame = ((HyperExtraInfo)extraInfo).getFrame();
									}
								
								// A link with no configured or computed frame opens in "_blank".
								if (extraInfo==null || frame==null)
									frame = "_blank";
								}
							else{
									hrefURL="javascript:void(0)";
									frame="";
								}
							
							if (ClientManager.useCOM){
								/* make hrefURL and args printable for COM client */
								hrefURL = guiManager.makePrintableCOM(hrefURL);
								hrefURL = hrefURL + args;
								// Under COM an inert link targets "_self". In the HTML branch
								// below it gets an empty target.
								if (hrefURL!=null && hrefURL.trim().equalsIgnoreCase("javascript:void(0)"))
									frame="_self";
								frame = guiManager.makePrintableCOM(frame);
								com = true;
								// COM commands are ";"-separated: a numeric code, the control's
								// HTML id, then the values.
								buffer.append("24;");
								buffer.append(parentObj.getHtmlId());
								buffer.append(";"+hrefURL+";"+frame+";");
							}
							else {
								/* make hrefURL and args printable appropriate for the client */
								htmlString = guiManager.makePrintable(hrefURL); 
								hrefURL = htmlString + args; 
								htmlString = guiManager.makePrintable(frame);
								
								buffer.append(guiManager.getFullName(parentObj.getName(row)) +
											 ".href='"+hrefURL+"'; ");
								if (hrefURL!=null && hrefURL.trim().equalsIgnoreCase("javascript:void(0)"))
									htmlString="";
									
								buffer.append(guiManager.getFullName(parentObj.getName(row)) +
											 ".target='"+htmlString+"'");
							}

						}
						else
							return;

						break;
					case PROP_TYPE_LEFT:
						if (ClientManager.useCOM)
							com = true;
						    // Ids 21-24 share one handler, which picks the attribute by id.
						    setPositionAttribute(buffer, parentObj, row); 
						    break;
					case PROP_TYPE_TOP:
						if (ClientManager.useCOM)
							com = true;
						    setPositionAttribute(buffer, parentObj, row); 
						    break;
					case PROP_TYPE_WIDTH: 
						if (ClientManager.useCOM)
							com = true;
						    setPositionAttribute(buffer, parentObj, row); 
						    break;
					case PROP_TYPE_HEIGHT: 
						if (ClientManager.useCOM)
							com = true;
						    setPositionAttribute(buffer, parentObj, row); 
						    break;
					case PROP_TYPE_COLOR: // color
						if (ClientManager.useCOM)
							com = true;
						changeCtrlColor(buffer, parentObj);
						break;
					case PROP_TYPE_ENABLED: // enable
					{
						parentObj.resetJSParkTimestamp();
						// the hyper link depends on the enable state
						Property hrefProp = parentObj.getProp(PROP_TYPE_HYPERLINK);
						// An 'H' control's href is built from the check on property 62, so the
						// link is re-emitted whenever this changes.
						if (parentObj.getType()=='H' && hrefProp != null)
							hrefProp.refreshDisplay(true);
						
						if (ClientManager.useCOM) {
							com = true;
							buffer.append("23;"+parentObj.getHtmlId()+getLogicalCTRLattribute(";0;", ";1;"));
						}
						else 
							buffer.append("setDisableControl(\"" + parentObj.getName() + "\"," + getLogicalCTRLattribute("false", "true") + ")");						
						break;
					}
					case PROP_TYPE_PARKABLE:
						parentObj.resetJSParkTimestamp();
						// fall through
					case PROP_TYPE_MODIFIABLE:
						// the read only state depends on both properties 53 and 147
						if (parentObj.getType()=='T'){
							Property otherProp;
							if (id==PROP_TYPE_PARKABLE)
								otherProp = parentObj.getProp(PROP_TYPE_MODIFIABLE);
							else
								otherProp = parentObj.getProp(PROP_TYPE_PARKABLE);
							// Value false makes the control read-only. When this property allows
							// editing, the other property's boolean decides.
							boolean readOnly = !DisplayConvertor.toBoolean(value);
							if (!readOnly && otherProp != null)
								readOnly = !otherProp.getValueBoolean();
							// Nothing is emitted when the control becomes editable in task mode
							// 'E', when the state is unchanged, or while the form is in its own
							// refresh.
							if (!((!readOnly && task.getMode()=='E') 
									|| parentObj.getCurrReadOnly()==readOnly 
									|| parentObj.getForm().inRefreshDisplay())){
								parentObj.setCurrReadOnly(readOnly);
								if (ClientManager.useCOM) {
									com = true;
									buffer.append("9;"+parentObj.getHtmlId()+(readOnly ? ";1;" : ";0;"));
								}
								else
									buffer.append("setReadOnlyControl(\"" + parentObj.getName() + "\"," + readOnly + ")");
							}
						}
						break;
					case PROP_TYPE_VISIBLE: // visibility
					{
						parentObj.resetJSParkTimestamp();
						if (parentObj.isRepeatable()){
							Control parentTable = parentObj.getParentTable();
							if (parentTable != null) {
								Property p = parentTable.getProp(PROP_TYPE_VISIBLE);
								/* a cell of a hidden table stays hidden */
								if (p != null && !p.getValueBoolean() && DisplayConvertor.toBoolean(value)) {
									value = "0";
									prevValues[row] = value;
								}
							}
						}
						if (parentObj.getType()!='R'){
							if (ClientManager.useCOM) {
								com = true;
								buffer.append("7;"+parentObj.getHtmlId()+getLogicalCTRLattribute(";1;", ";0;"));
								}
							else{
								buffer.append(guiManager.getFullName(parentObj.getName())+".style.visibility=");
								buffer.append(getLogicalCTRLattribute("\"visible\"", "\"hidden\""));
								}
							if (parentObj.getType() == 'A') {								
								guiManager.updateBordersVisibility(parentObj, getLogicalCTRLattribute("visible", "hidden"));
								form.changeTableVisibility(DisplayConvertor.toBoolean(value), parentObj);
								}
						 }else /* R */
						 {
							buffer.append("setRadioVisibility(" +guiManager.getFullName(parentObj.getName())+ "," + DisplayConvertor.toBoolean(value)+ ")");
						 }
					break;	
					}
					case PROP_TYPE_SELECTION_ROWS: // size
						buffer.append(guiManager.getFullName(parentObj.getName()) +".size="+ value);
					break;
					case 45:
							
							if (parentObj.isOptListCtrl())
								if (!parentObj.isDataCtrl()||parentObj.hasDispVals(row) || 
									(parentObj.getProp(PROP_TYPE_DISPLAY_LIST)!=null && task.getDataView().getCurrRec()!=null && task.getDataView().getCurrRec().inRecompute())){	
									parentObj.setRange(value);
										
									if (form.formRefreshed()){
										if (!parentObj.hasDispVals(row)){
											
											parentObj.clearRange(row);
											
											htmlString=parentObj.refreshDispRange();
											buffer.append(htmlString);
										}
									}
									else{
										// Before the form is refreshed this returns with no
										// output. The row's value is already recorded above, so
										// only a forced refresh will emit it later.
										return;
									}
								}
							break;
					case PROP_TYPE_DISPLAY_LIST:
							if (parentObj.isOptListCtrl())
								if (!parentObj.isDataCtrl()||parentObj.hasDispVals(row) || 
									(task.getDataView().getCurrRec()!=null && task.getDataView().getCurrRec().inRecompute())){	
									if (!form.formRefreshed())
										return;
									parentObj.clearRange(row);
									buffer.append(parentObj.refreshDispRange());
								}
							break;
					case PROP_TYPE_TOOLTIP: // tooltip
					{
						String descr;
						if (exp==null){
							// Without an expression the value is a help item index and must parse
							// as an int.
							descr = parentObj.getTask().getHelpItem(Integer.parseInt(value));
						}
						else{
							descr = value;			
						}

						descr = printable(descr);

						if (parentObj.getType()=='R'){ 					

							buffer.append("setRadioTooltip('"+parentObj.getName()+"', '"+descr+"');");							

						}
						else if (parentObj.getType()=='M'){
							// The frame may not exist yet, so the script swallows the error.
							buffer.append("try{ ");
							buffer.append("document.frames['");
							buffer.append(parentObj.getName(row));
							buffer.append("'].frameElement.title='"+descr+"'");
							buffer.append(" }catch(e){}");
						}
            			else{
					        buffer.append(guiManager.getFullName(parentObj.getName())+".title='"+descr+"'");
				        }
						break;
					}
					case PROP_TYPE_FORMAT: // picture
					{
						PIC pic=parentObj.getPIC();
						switch(parentObj.getType()){
								case 'T':
									// maxLength is skipped for picture attributes 'O' and 'V'.
									switch(pic.getAttr()){
										case 'O':
										case 'V':
									  	    break;
										default:
											if (ClientManager.useCOM) {
												com = true;
												buffer.append("1;"+parentObj.getHtmlId()+";"+pic.getMaskLength()+";");
												
											}
											else{
												buffer.append(guiManager.getFullName(parentObj.getName()) +
															".maxLength="			+pic.getMaskLength()+"; ");
												}
									
									}
									
									// Text direction is not set for picture attribute 'N'.
									switch(pic.getAttr()){
										case 'N':
											break;
										default:
											if (ClientManager.useCOM) {
												com = true;
												buffer.append("2;"+parentObj.getHtmlId()+";"+(pic.isHebrew() ? "1" : "0")+";");
											}
											else{
												buffer.append(guiManager.getFullName(parentObj.getName()) +
															".dir=");
												if (pic.isHebrew()){
													buffer.append("'rtl'");
												}
												else{
													buffer.append("'ltr'");
												}
											}
												
									}
									break;
							case 'S':
								String direction = guiManager.getBodyDirection(guiManager.getCurrWnd());
								// A select control gets output only when the page body is
								// right-to-left.
								if (direction != null && direction.equals("rtl"))
								{
									buffer.append("setSelectDirection(\"" + parentObj.getName() + "\", \"" + direction +
									"\");");
								}
								break;
							default:
								break;
							}
						break;
					}
					case PROP_TYPE_DEFAULT_CLASS:
					case PROP_TYPE_DEFAULT_STYLE:
				        parentObj.resetJSParkTimestamp();
						// Emit the CSS first, then record it as the control's current style for
						// this row.
						refreshDisplayCSS(row);
						parentObj.setCurrCssStyle(value,row);
						break;
						
					// These ids emit nothing of their own here.
					case PROP_TYPE_MOUSEOVER_CLASS:
					case PROP_TYPE_MOUSEDOWN_CLASS:
					case PROP_TYPE_MOUSEOVER_STYLE:
					case PROP_TYPE_MOUSEDOWN_STYLE:
				        parentObj.resetJSParkTimestamp();
						break;
					default:
						clientManager.writeErrorToLog("property not handled in Property.refreshDisplay() control property: "+id);
						return;
				}
				break;
			}
			case PARENT_TYPE_FORM:
			{
				// Form properties use a single slot, index 0.
				if (!refreshAnyway && (value==prevValues[0] || (value!=null && value.equals(prevValues[0])))) 
	 				return; 
				prevValues[0]=value;
				Form parentObj=(Form)this.parentObj;
				task=parentObj.getTask();
				
				switch (id){
					case PROP_TYPE_COLOR:
						changeFormColor(buffer, parentObj);
						break;
					case PROP_TYPE_LEFT:
					   {
						    // moveTo needs both coordinates. The missing one comes from form
						    // property 22, or "0" when it is absent or empty.
						    String top = getFormPropVal(parentObj, PROP_TYPE_TOP, "0");
							buffer.append("moveTo(" + value + ", " + top + ")");
							
							break;
					   }
					case PROP_TYPE_TOP:
					   {
						    String left = getFormPropVal(parentObj, PROP_TYPE_LEFT, "0");
							buffer.append("moveTo(" + left + ", " + value  + ")");
							break;
					   }
					case PROP_TYPE_WIDTH:
					   {
						    // resizeTo needs both sizes. A missing height comes from the GUI
						    // manager's form size for PROP_TYPE_HEIGHT.
						    String height = getFormPropVal(parentObj, PROP_TYPE_HEIGHT, null);
						    if (height == null) height = guiManager.getFormSize(PROP_TYPE_HEIGHT);
						    if (parentObj.formRefreshed()) 
						    {
								buffer.append("resizeTo(" + value + ", " + height  + ")");
						    }
						    else
						    {
							    // Before the form is refreshed the resize is deferred and run
							    // later in that window, which is identified by the MGData id.
							    clientManager.addLateJsCmd("execInWnd(" + task.getMGData().getId() +","+ "\"resizeTo(" + value + ", " + height  + ")\");");
						    }
							break;
					   }
					case PROP_TYPE_HEIGHT:
					   {
						    String width = getFormPropVal(parentObj, PROP_TYPE_WIDTH, null);
						    if (width == null) width = guiManager.getFormSize(PROP_TYPE_WIDTH);
						    if (parentObj.formRefreshed()) 
						    {
								// The arguments are always (width, height). Here the height
								// value is the second one.
								buffer.append("resizeTo(" + width + ", " + value  + ")");
						    }
						    else
						    {
							    clientManager.addLateJsCmd("execInWnd(" + task.getMGData().getId() +","+ "\"resizeTo(" + width + ", " + value  + ")\");");
						    }
						    
							break;
					   }
					case PROP_TYPE_WALLPAPER:
							// body background
							buffer.append("document.body.background='" + printable(value) + "'");
							break;
					case PROP_TYPE_NAME:
						// the title is set only if it is not inherited from the parent task
						if (!task.inheritPropertyFromParent(PROP_TYPE_NAME))
							buffer.append("document.title=\"" + guiManager.makePrintable(value) + "\"");
						break;
					case PROP_TYPE_DEFAULT_CLASS:
						buffer.append("document.body.className =\"" + printable(value)+ "\"");
						break;
					default:
						clientManager.writeErrorToLog("property not handled in Property.refreshDisplay() form property: "+id);
						return;
				}
				break;
			}
			default:
				clientManager.writeErrorToLog("property not handled in Property.refreshDisplay(), id="+id);
				return;
			}
		addJSCommands(buffer.toString(), task, com);
		    
	}
	
	protected Integer getHashKey(){
		return hashKey;
	}
	
	protected String getContainerTable(){
		
		if (id==PROP_TYPE_REPEATABLE && extraInfo!=null)
			return (String)extraInfo;
		return null;
			
	}

	/**
	 * refreshDisplayCSS() - sets the css class or the css style of the control at the given row
	 *							and refreshes the connected properties.
   	 */
	protected void refreshDisplayCSS(int row){
		Control parentObj=(Control)this.parentObj;
		Form form=parentObj.getForm();
		char ctrlType = parentObj.getType();
		StringBuffer buffer = new StringBuffer();
		StyleExtraInfo extraInfo= (StyleExtraInfo)this.extraInfo;
		if (prevValues == null)
			initPrevValues();
		
		// The expression is computed only for the current row, or when the form has no current row
		// (MIN_VALUE). Other rows reuse the value stored for them.
		if (row==form.getCurrRow() || form.getCurrRow()== Integer.MIN_VALUE){
			/* _______ if the property has expression then compute it _______*/
			computeValue();
			prevValues[row] = value;
		}
		
		switch(id)
		{	
			case PROP_TYPE_DEFAULT_CLASS:
			case PROP_TYPE_MOUSEOVER_CLASS:
			case PROP_TYPE_MOUSEDOWN_CLASS:
				if (ctrlType!='R'){
					buffer.append(guiManager.getFullName(parentObj.getName(row)) +".className =\""); 
					// Use the stored row value, and fall back to the current value while that slot
					// is still null.
					buffer.append(printable(prevValues[row] !=null?prevValues[row]:value) +"\"");
				}
				else{
					buffer.append("setRadioClass(");
					buffer.append(guiManager.getFullName(parentObj.getName(row))+",\"");
					buffer.append(printable(prevValues[row] !=null?prevValues[row]:value) +"\")");
				} 
				break;
			case PROP_TYPE_MOUSEOVER_STYLE:
			case PROP_TYPE_MOUSEDOWN_STYLE:
			case PROP_TYPE_DEFAULT_STYLE:
				if (ctrlType!='R'){
					if (ctrlType == 'M') {
					    buffer.append("try{ ");
						buffer.append("document.frames['");
						buffer.append(parentObj.getName(row));
					    buffer.append("'].frameElement");
					}
					else{
						if (ctrlType == 'S' && extraInfo != null){
							String directionVal = extraInfo.getDirectionStyle();
							if (!directionVal.equals(""))
							{
								buffer.append(guiManager.getFullName(parentObj.getName(row)));
								buffer.append(directionVal);
							}
						}
						buffer.append(guiManager.getFullName(parentObj.getName(row)));
					}
					
					buffer.append(".style.cssText='");
				}
				else{
					buffer.append("setRadioStyle('" + guiManager.getFullName(parentObj.getName(row)) + "','");
				}
				
				if (row==form.getCurrRow() || form.getCurrRow()== Integer.MIN_VALUE){
					buffer.append(printable(value));
				}	
				else{
					buffer.append(printable(prevValues[row]));
				}
					
				if (ctrlType!='R')
				 	if (ctrlType == 'M'){
					 	buffer.append("' }catch(e){}"); // frame.
						buffer.append(";");
					}	
					else
						buffer.append("';"); // normal control.
				else
					buffer.append("');");
				break;	
		}
		// CSS output goes without the COM flag.
		addJSCommands(buffer.toString(), parentObj.getTask());
		// Connected properties are forced to refresh at the same row. A connection that leads back
		// to this property would recurse without end.
		if (connectedProps != null) {
			for(int ind=0;ind<connectedProps.size();ind++) {
				Property p = ((Property)connectedProps.elementAt(ind));
				if (p != null)
				p.refreshDisplay(true,row);
			}
		}
	}
	
	protected Object getParentObj(){
		return parentObj;
	}
	
	/**
	 * setValue()- sets the value to the correct representation according to its data type.
	 *				the code of the FF is being converted to the appropriate char.
	 *				if type=='A' no need to represent.
 	 * @param newValue the long code string of FF's.
   	 */
   	protected void setValue(String newValue){
		int compIdx=0;
		// get the compute index from any parent
		switch (parentType){
			case PARENT_TYPE_TASK:
				compIdx=((Task)parentObj).getCompIdx();
				break;
			case PARENT_TYPE_FORM:
				compIdx=((Form)parentObj).getTask().getCompIdx();
				break;
			case PARENT_TYPE_CONTROL:
				compIdx=((Control)parentObj).getTask().getCompIdx();
			default:
				// no parent
		}

		// Values for id 43 are never stored here. The value parsed from XML stays as it is.
		if (id==PROP_TYPE_DATA)
			return;
	   	// Properties built with the empty constructor and filled from XML have no data type until
	   	// this point.
	   	if(dataType==(char)0){ // lazy initialization of dataType.
	   		setDataType();
	   	}
	   	
	   	switch(dataType){
	   		case 'A':
			case 'B':
			case 'O':
			case 'V':
	   			this.value=newValue;
	   			break;
	   		case 'N':
	   			if (newValue==null){ // Allow null to be equivalent to compare as a zero value.
					newValue="FF00000000000000000000000000000000000000";
				}
	   			this.value=clientManager.getDisplayConvertor().mg2disp(newValue,"",pic,compIdx);
	   			break;
	   		default:
	   			// Any other data type throws, including ' ' (set for id 97) and the unset (char)0.
	   			throw new Error("in Property.setValue() illegal data type: "+dataType);
	   	}
	}
	
	/** 
	 * getValue()- returns the property value.
	 */
   	protected String getValue(){
   		// Every call re-evaluates the expression and overwrites value.
   		computeValue();
   		return value;
   	}
   	
   	/**
	 * getPrevValue() - returns the previous value of the property at the given row.
 	 */
	protected String getPrevValue(int row){
		// A missing array or an out-of-range row gives null, not an exception.
		if ((prevValues==null) || (row<0 || row>=prevValues.length)){
			return null;
		}
		return prevValues[row];
	}

   	/**
	 * Property()- Empty constructor. Only sets to all attributes the relevant "clear" value.
   	 */
   	protected Property(ClientManager clientManager){
		// Integer.MIN_VALUE marks an unset id, and (char)0 marks a data type not yet chosen.
		this.id=Integer.MIN_VALUE;
		this.value=null;
		this.pic=null;
		this.exp=null;
		this.parentObj=null;
		this.dataType=(char)0;
	   	this.extraInfo=null;
	   	externalStyle  = "";
		this.clientManager = clientManager;
		guiManager = this.clientManager.getGUIManager();
		xmlParser = this.clientManager.getXMLParser();
	}
	
	/**
   	 * Property()- init the basic attributes and the parent( id & type also)  .
 	 * @param parentObj parent component.
 	 * @param parentType parent type according to the PARENT_TYPE_ constants
   	 */
   	protected Property(int id,Object parentObj,char parentType,ClientManager clientManager){
	   	// The order matters. setDataType reads the id and the parent to get the compute index, and
	   	// id 43 casts the parent to Control. initPrevValues needs the parent type.
	   	this(clientManager);
	   	setId(id);
	   	this.parentObj=parentObj;
	   	this.parentType=parentType;
	   	setDataType();
	   	initPrevValues();
   	}
   	
   	/**
   	 * Property()- constructor flowing setting of property, parent and value.
 	 * @param id				the type of the property.
 	 * @param parentObj parent component.
 	 * @param parentType parent type according to the PARENT_TYPE_ constants
 	 * @param value the value of the property.
 	 *
 	 **/
	protected Property(int id,Object parentObj,char parentType,String value,ClientManager clientManager){
		this(id,parentObj,parentType,clientManager);
		// The value is set after the data type and picture exist, so a numeric value is converted
		// with the right picture.
		setValue(value);
	}
	
	/**
	 * Property()- constructor flowing setting of property, parent and extra info.
	 * @param id				the type of the property.
 	 * @param parentObj parent component.
 	 * @param parentType parent type according to the PARENT_TYPE_ constants
 	 * @param extraInfo the extra info. 
   	 */
  	protected Property(int id,Object parentObj,char parentType,Object extraInfo,ClientManager clientManager){
	  	this(id,parentObj,parentType,clientManager);
	  	this.extraInfo=extraInfo;
  	}
  	
  	/**
   	 * changeCtrlColor()- sets the fore ground and back ground color of the control according to the color index value.
   	 */
	private void changeCtrlColor(StringBuffer buffer, Control parentObj) {
		String bgColor,fgColor;
		int colorIndex = Integer.parseInt(value);
		ColorTable colors = parentObj.getTask().getMGData().getColorTable();
		bgColor = colors.getBG(colorIndex);
		fgColor = colors.getFG(colorIndex);
			
		if (ClientManager.useCOM) {
			buffer.append("22;"+parentObj.getHtmlId()+";"+fgColor+";"+bgColor+";");
		}
		else{
			if(parentObj.getType()!='R'){
				buffer.append(guiManager.getFullName(parentObj.getName()) +
							 ".style.backgroundColor=\""+bgColor+"\"; ");
                buffer.append(guiManager.getFullName(parentObj.getName()) +
							 ".style.color=\""+fgColor+"\"");
			}
			else {
				 buffer.append("setRadioColor(\""+ parentObj.getName()+"\",\""+bgColor+"\",\""+fgColor+"\");");
			}
		}
	}
	
	/**
   	 * setPositionAttribute() - sets the position and dimension properties 
   	 * (left, top, width, height).
   	 */
	private void setPositionAttribute(StringBuffer buffer, Control parentObj, int row) {
		String ctrlPosition = null;
		
		String ctrlName=guiManager.getFullName(parentObj.getName(row));

						
		// Left and top only take effect with absolute positioning, so that is emitted first.
		if (id == PROP_TYPE_LEFT || id == PROP_TYPE_TOP){
			if (ClientManager.useCOM){
				buffer.append("11;"+parentObj.getHtmlId(row)+";1;");			
			}
			else{
				buffer.append(ctrlName+".style.position=\"absolute\"; ");
			}
		}
					
		switch(id){
			case PROP_TYPE_LEFT:
				if (ClientManager.useCOM)
					ctrlPosition = "3;";
				else
					ctrlPosition = "pixelLeft";
				break;
			case PROP_TYPE_TOP:
				if (ClientManager.useCOM)
					ctrlPosition = "4;";
				else
					ctrlPosition = "pixelTop";
				break;
			case PROP_TYPE_WIDTH:
				if (ClientManager.useCOM)
					ctrlPosition = "5;";
				else
					ctrlPosition = "pixelWidth";
				break;
			case PROP_TYPE_HEIGHT:
				if (ClientManager.useCOM)
					ctrlPosition = "6;";
				else
					ctrlPosition = "pixelHeight";
				break;		   
			default:
				throw new Error("in Property.setPositionAttribute(): Invalid prop id: "+id);
		}
		if (ClientManager.useCOM){
			buffer.append(ctrlPosition+parentObj.getHtmlId(row)+";" + value+";");
		}
		else{
			buffer.append(ctrlName+".style."+ctrlPosition+"=\"");
			buffer.append(value+"\" ");	
		}
	}

 	/**
   	 * refreshColumn() - refresh each cell's property in the column 
   	 * 						(only if parent is control and repeatable).
   	 * @param refreshAnyway the force refresh flag of the property.
 	 */
	protected void refreshColumn(boolean refreshAnyway){
		if (parentType==Property.PARENT_TYPE_CONTROL){
			if (((Control)parentObj).isRepeatable()){
				int lastValidRow=((Control)parentObj).getForm().getLastValidRow();
				// Rows 0 through lastValidRow, inclusive.
				for (int i=0;i<=lastValidRow;i++){
					refreshDisplay(refreshAnyway,i);
				}
			}
			else
				refreshDisplay(refreshAnyway);
		}
	}
	
	
	
	private void addJSCommands(String commands,Task task){
		addJSCommands(commands, task, false); 
	}

	/**
	 * printable() - returns the text made printable inside a generated script string.
	 */
	private String printable(String text){
		return text == null ? null : guiManager.makePrintable(text);
	}

	/**
	 * afterGUICommands runs in finally, so the token from beforeGUICommands is released even if
	 * adding the command throws. An empty command string emits nothing.
	 */
	private void addJSCommands(String commands,Task task, boolean com){
		int token = -1;
		
		if((commands != null) && (commands.length() > 0)) {
			try{
				token = guiManager.beforeGUICommands(task);
				guiManager.addJSCommand(commands.toString(), com);
			}
			finally{
			    guiManager.afterGUICommands(token);
			}
		} 
	}
	
	/**
	 * getValueBoolean() - returns true <-> false according to the value of the property. (only BOOL property).
	 */
	protected boolean getValueBoolean(){
		if (dataType=='B'){
			getValue();
			return DisplayConvertor.toBoolean(value);
				
		}
		else
			clientManager.writeErrorToLog("Property.getValueBoolean() was called for non boolean type property: "+id);
		return false;
	}
	
	/**
	 * getFormPropVal()	return the property's value according to id of a form's prop
	 */
	private String getFormPropVal(Form parentObj, int propType, String defaultVal)
	{
		String retVal = null;
		Property p = parentObj.getProp(propType);
		if (p != null) retVal = p.getValue();
		// An empty value counts as missing and yields the default.
		if (retVal == null || retVal.length() == 0)
			retVal = defaultVal;
		return retVal;
	}

	
	protected void setConnectedVector(Vector connectedProps){
		
		this.connectedProps = connectedProps;
		
	}
	private String buildStylesString()
	{
		int i = 0,maxStringLen = 1000;
		StyleExtraInfo styleInfo = (StyleExtraInfo)extraInfo;
		int styleInfoNum = 0, averageStyleLength = 20,maxNumIterStyles =styleInfoNum;
		char separator = ' ';
		boolean separatorEnabled = false;
		int valStringLen = maxStringLen;
		int valLen = averageStyleLength;
		StringBuffer buffer = null;
		
		if (styleInfo == null){
			// externalStyle starts as "" in the constructor, so length() is safe unless null is
			// set.
			buffer = new StringBuffer(externalStyle.length());
		}
		else{
			maxNumIterStyles =styleInfoNum = styleInfo.getSize();
			buffer = new StringBuffer(externalStyle.length()+styleInfoNum*averageStyleLength);
		}
		
		if (externalStyle.length() >0){
			buffer.append(externalStyle);
			// "; " is placed only between entries. For example, external "color: red" plus style
			// "width" with argument "10" gives "color: red; width: 10".
			separatorEnabled = true;
		}
		if (styleInfo != null){
			for (i = 0; i<maxNumIterStyles; ++i)
			{
				if (separatorEnabled)
					buffer.append("; ");
				else
					separatorEnabled = true;
					
				buffer.append(styleInfo.getStyle(i));
				buffer.append(": ");
				String argVal = styleInfo.getArgVal(i, separator, valStringLen);
				// An argument of exactly 20 characters starting with "FF" is tried as a number and
				// replaced by its double. If parsing fails, the raw text is kept.
				if (argVal != null && argVal.length() == valLen && argVal.startsWith("FF"))
				{
					try 
					{
						NUM_TYPE num = new NUM_TYPE(argVal, clientManager);
						argVal = "" + num.to_double();
					}
					catch (Exception e)
					{
						// not a number - the value is used as is
					}
				}
				buffer.append(argVal);
			}
		}
		
		return buffer.toString();
	}
		

	

	/**
	 * setControlAttributes() - passes the property value to the attributes of the parent control.
	 */
	private void setControlAttributes(){
		
		if(parentObj==null||parentType!=Property.PARENT_TYPE_CONTROL){
			clientManager.writeErrorToLog("in Property.setControlAttributes() there is no parent or the parent is not a control");
			return;
		}
			
		Control parentObj=(Control)this.parentObj;
	  	switch(id){
	  		case PROP_TYPE_TEXT:
	  			parentObj.setValue(value);
	  			break;
	  		case PROP_TYPE_FORMAT:
	  			parentObj.setPicStr(value,exp);
	  			break;
	  		case PROP_TYPE_DATA:
	  			if(exp!=null){
	  				parentObj.setValExp(exp);
	  			}
	  			else if(value!=null){ 
					// Without an expression, getValue leaves the parsed value as it is, since
					// computeValue changes nothing for this id.
					parentObj.setField(getValue());
				}
	  			break;
	  		case PROP_TYPE_ATTRIBUTE:
	  			// The value must be non-empty, because charAt(0) throws on "".
	  			parentObj.setDataType(value.charAt(0));
	  			break;
	  		case PROP_TYPE_NAME:
	  			parentObj.setControlName(value);
  			 	break;
	  		case PROP_TYPE_RANGE:
		  		parentObj.setRange(getValue());
  			 	break;
  			case PROP_TYPE_REPEATABLE:
  				// Any first character other than '0' makes the control repeatable.
  				parentObj.setRepeatable(value.charAt(0)!='0');
  			 	break;
	  		default:
	  			break;
	  	}	
	}

	

   	/**
	 * FillData()- parse the XML formatted next data string into property attributes.
	 *				first check if the property string includes a closing tag,if so takes the inner string
	 *				and parse it. The parent passed as a parameter is used only if the property has no parent yet.
	 *
 	 * @param parentObj parent component.
 	 * @param parentType parent type according to the PARENT_TYPE_ constants.
	 */
	protected void fillData(Object parentObj,char parentType,Task task){
		// Search for the close tag from the parser's current position. The whole "<prop ... />"
		// element must lie before it.
		int closeTagIndex=xmlParser.getXMLdata().indexOf("/>",xmlParser.getCurrIndex());
		// The parent is taken only if none is set yet, so a parent given in the constructor is
		// kept.
		if(this.parentObj==null && parentObj!=null){ 
			this.parentObj=parentObj;
			this.parentType=parentType;
		}
		
		if (closeTagIndex!=-1 && closeTagIndex<xmlParser.getXMLdata().length()){	// Avoid exception when the closeTagindex=-1.
			String xmlSubstring=xmlParser.getXMLsubstring(closeTagIndex);
			// Skip past the "prop" word so the tokens start at the attributes.
			xmlParser.add2CurrIndex(xmlSubstring.indexOf("prop")+"prop".length());
	   		Vector tokens=XMLparser.getTokens(xmlParser.getXMLsubstring(closeTagIndex),"\"");
	   		clientManager.writeDevToLog("in Prop.FillData(): "+tokens.toString());
	   		initElements(tokens,task);
	   		// Move past "/>" only after the tags are parsed, so the parser is positioned at the
	   		// next element.
	   		xmlParser.setCurrIndex(closeTagIndex+"/>".length());

			// pass the value to the parent control
			
			if (this.parentType==PARENT_TYPE_CONTROL){
				// This runs after all tags are read, so the id, value and expression are final
				// when passed to the control.
				setControlAttributes();
			}
		}
	 	else
	 		clientManager.writeErrorToLog("in Property.FillData() out of string bounds");
	}
	
	/*
	* returns str1 if the property value is true, otherwise str2.
	*/
	private String getLogicalCTRLattribute(String str1, String str2) {
		if (DisplayConvertor.toBoolean(value)) {
			return str1;
			    }
		else {
				return str2;
				}
	}

	private void computeValue(){
		int maxDisplayLen=255;
	  	if (exp!=null){
	   		// A picture expression may be up to 65535 characters and is right-trimmed. Others are
	   		// capped at 255.
	   		if (id==PROP_TYPE_FORMAT)
	   			maxDisplayLen=65535;
	   			String newValue; 
	   			if (id==PROP_TYPE_FORMAT) {
				newValue=exp.evaluate(dataType,maxDisplayLen);
				newValue=XMLparser.rtrim(newValue);
		   	} else
		   		newValue=exp.evaluate(dataType,maxDisplayLen);
				setValue(newValue);
		   	
		   	
		 }
		else {
			// A style property without an expression is rebuilt from the external style and its
			// arguments on every compute.
			switch(id){
		 		case PROP_TYPE_MOUSEDOWN_STYLE:
		 		case PROP_TYPE_DEFAULT_STYLE:
		 		case PROP_TYPE_MOUSEOVER_STYLE:
			 		setValue(buildStylesString());
				    break;
				default:
					return;
			}
		}   	
		
		
	}
	
	/**
   	 * changeFormColor()- sets the back ground color for the HTML page.
   	 */
	private void changeFormColor(StringBuffer buffer, Form parentObj) {
		String bgColor;
		int colorIndex = Integer.parseInt(value);
		ColorTable colors = parentObj.getTask().getMGData().getColorTable();
		bgColor = colors.getBG(colorIndex);
		buffer.append("document.body.bgColor='" + bgColor + "'"); 
	}

    protected char getParentType(){
        return parentType;
    }
    
    /**
     * Reuses the hyperlink holder's argument list: styles[i] pairs with argument i.
     */
    private class StyleExtraInfo extends HyperExtraInfo{
		private String [] styles = null;
		
		void setStyles(String styleValues){
			// For example, "color$width" gives two entries. StringTokenizer skips empty tokens
			// between consecutive "$".
			StringTokenizer tknrCSS = new StringTokenizer(styleValues,"$");
			int sepNum =tknrCSS.countTokens();
			styles = new String [sepNum];
			int sepCounter = 0;
			while (tknrCSS.hasMoreTokens()){
				styles[sepCounter] = tknrCSS.nextToken();
				++sepCounter;
			}
		}
		
		StyleExtraInfo() {
			styles = null;
		}

		String	getDirectionStyle(){
			
			int i = 0, styleNum;
			int maxStringLen = 1000;
			String stlStr;
			char separator = ' ';
			StringBuffer buffer  = new StringBuffer(maxStringLen +20);
			
			if (styles == null)
				return "";
			styleNum = styles.length;
			
			while (i<styleNum){
				stlStr = styles[i];
				// Only the first "direction" entry is used, matched case-insensitively.
				if (stlStr.equalsIgnoreCase("direction")){
					String s= getArgVal(i,separator,maxStringLen);
					buffer.append(".style.direction");
					buffer.append("='");
					buffer.append(printable(s));
					buffer.append("';");
					return buffer.toString();
				}
				++i;
			}
			return "";
		}
		
		String getStyle(int i){
			if (styles!=null && i>=0 && i<styles.length)
				return styles[i];
			return null;
		} 
		
		int getSize(){
			// setStyles must have run first, or styles is null and this throws.
			return styles.length;
		}
    }
	
	private class HyperExtraInfo{
		ArgumentsList args;
		private String frame;
		private Expression frmExp;
		private String appname;
		private Expression appExp;
		private String prgname;
		private Expression prgExp;

		
		/** init the arguments and the attributes appname, prgname and frame(to start a srv or run task
		*			and the target frame for the HRef).
		*/
		HyperExtraInfo(){
			args=null;
			frame=null;
			frmExp=null;
			appname = null;
			appExp = null;
			prgname = null;
			prgExp = null;
			
		}
		
		/**
		 * The format is comma-separated fields for frame, application name and program name, then
		 * arguments. In each field the first character is 'S' for literal text, or anything else
		 * for an expression index, and the next character is skipped. For example,
		 * "S:main,S:app,S:prg,rest" gives frame "main", names "app" and "prg", and arguments
		 * "rest".
		 */
		void fillHyperExtraInfo(String s,Task task){
			int prev,pos;
			String name;

			pos = s.indexOf(',');
			prev = 0; 
			
			// A leading comma or no comma at all leaves the frame unset.
			if (pos > 0){
				if (s.charAt(prev)=='S'){
					frame = s.substring(2,pos);
				}
				else{
					frmExp = task.getExpById(Integer.parseInt(s.substring(2,pos))); // get exp. index from string.
				}	
			}
			/* appname */
			prev = pos;
			pos  = s.indexOf(',',prev+1);
			if (pos<0) 
				return;
			// An empty field between two commas leaves that name unset.
			if (pos>prev+1) // If there is a name
				if (s.charAt(prev+1)=='S'){
					name = s.substring(prev+3,pos);
					appname = xmlParser.ChangeSpecial(name);
				}
				else 
					appExp = task.getExpById(Integer.parseInt(s.substring(prev+3,pos))); 

			/* prgname */
			prev = pos;
			pos  = s.indexOf(',',prev+1);
			if (pos<0) 
				return;
			if (pos>prev+1) // If there is a name
				if (s.charAt(prev+1)=='S'){
					name = s.substring(prev+3,pos);
					prgname = xmlParser.ChangeSpecial(name);
				}
				else 
					prgExp = task.getExpById(Integer.parseInt(s.substring(prev+3,pos))); 
			/* Arguments */
			if (pos<s.length()-1){
				fillArgs(s.substring(pos+1), task);
			}
		}
		public String getFrame(){

				if (frmExp!=null){

					// A frame expression is evaluated on each call, up to 255 characters.
					return frmExp.evaluate('A',255);
				}
				return frame;
		
		}
		
		public String getArgVal(int i,char separator, int maxStringLen){
			// fillArgs must have run first, so that args is set.
			return args.getArgValue(i,separator, maxStringLen);
		}
		
		public void fillArgs(String s,Task task){
			
			args = new ArgumentsList(clientManager);
			args.fillList(s,task);
			
		}
		
		public String buildUrl(String baseUrl){
			/* 
			the URL is split by '$': the application name is inserted after the first part
			and the program name after the second part.
			*/
	    	StringTokenizer tokens=new StringTokenizer(baseUrl,"$");
	    	StringBuffer tempUrl=null;
			int count=tokens.countTokens();
			// Fewer than two "$" parts returns the URL unchanged. For "a$b$c" the result is "a" +
			// application + "b" + program, and "c" is dropped.
			if (count == 1 || count==0)
				return baseUrl;
			else {
				tempUrl=new StringBuffer(tokens.nextToken());
				if (appname!=null)
					tempUrl.append(appname);
				else 
					tempUrl.append(appExp.evaluate('A',255));
				tempUrl.append(tokens.nextToken());
				if (prgname!=null)
					tempUrl.append(prgname);
				else 
					tempUrl.append(prgExp.evaluate('A',255));
				
				return tempUrl.toString();
			}
		}
		public boolean isMagicURL(){
			// A URL counts as magic when any name or name expression is set.
			if (appname==null && appExp==null && prgname == null && prgExp == null)
				return false;
			return true;
		} 


	}
}
