package browserClient;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class stores the properties of a control or form.
 *
 */
public class PropTable implements ConstInterface, PropInterface {
    
  /**
   * Keeps insertion order for index access and display refresh. Properties added unhashed live
   * only here.
   */
  private Vector props; 
  /**
   * Maps a property key to the same Property object that is held in props.
   */
  private Hashtable hashTab; 
  private final ClientManager clientManager;
  private final XMLparser xmlParser;
  private final GUIManager guiManager;  
  private Control ctrlRef = null;
  private Form formRef = null;
    
  /**
   * Returns the property stored in the index'th place of the 
   * Vector for direct access! 
   */    
  protected Property getProp(int index) {
    // An index out of range returns null, so callers must check the result.
    if (index >= 0 && index < props.size())
      return (Property)props.elementAt(index); 
    else
      return null;
  }
    
  protected Property getPropById(int idx) {
    return (Property) hashTab.get(new Integer(idx));
  }
    
  /**
   * Sets a specific property under this Table with a given id, 
   * so we can retrieve the datum by it afterwards. 
   */
    protected void setProp(int propId, String val, Object ownerRef, char controlType) {

    // An existing property with this id is reused, and a new one is created only when none exists.
    // The value is set in both cases.
    Property p = getPropById(propId);
    if (p == null) {
      p = new Property(propId, ownerRef, controlType, clientManager);
      addProp(p, true);
    }
    p.setValue(val);
  }
    
  /**
   * When hashed and the key is already present, p is not stored. Only its value is copied into the
   * existing property.
   */
  protected void addProp(Property p, boolean hashed) {
    if (hashed) {
      Integer key = p.getHashKey();
      Property existing = (Property) hashTab.get(key);
      if (existing == null) {
	props.addElement(p); 
	hashTab.put(key, p);
      } 
      else 
	existing.setValue(p.getValue()); 
    }
    else
      props.addElement(p);
  }
  
   /**
    * Used generically for new internal CSS props!
    */
   private Property addCSSProp(int propType, Object owner, char ctrlType, String value) {
       
       Property p = new Property(propType, owner, ctrlType, value, clientManager); 
       addProp(p, true);
    
       return p;
   }
    
   private Property addCSSProp(int propType, Object owner, char ctrlType, Object value) { 
                                           	
    Property p = new Property(propType, owner, ctrlType, value, clientManager); 
    addProp(p, true);

    return p;  
 }

   
   // Adds the default CSS class property if it is missing
   protected void fillCSSClass(Control ctrl) {
       
    Property prop = getPropById(PROP_TYPE_DEFAULT_CLASS);

    if (prop != null)
	return;
     else 
	 addCSSProp(PROP_TYPE_DEFAULT_CLASS, ctrl, 'C', guiManager.getCurrClass(ctrl));
   }

    
   // Adds the default CSS style property, or passes the current style to the existing style properties
   
    protected void fillCSSStyle(Control ctrl) { 
       
	String style;
       
	// The current style is read before branching because both branches use it.
	Property prop = getPropById(PROP_TYPE_DEFAULT_STYLE);
       
	style = guiManager.getCurrStyle(ctrl);
	
	// With no default style yet, a new one holds the style, and the mouse-over and mouse-down
	// styles are not touched.
	if (prop == null) { 
	    addCSSProp(PROP_TYPE_DEFAULT_STYLE, ctrl, 'C', style); 
	    return;
	} 
	else {
	    Property mouseOverProp = getPropById(PROP_TYPE_MOUSEOVER_STYLE);
	    Property mouseDownProp = getPropById(PROP_TYPE_MOUSEDOWN_STYLE); 
	 
	    prop.setExternalStyle(style); 
	 
	    if (mouseOverProp != null) 
		mouseOverProp.setExternalStyle(style);
	 
	    if (mouseDownProp != null)  
		mouseDownProp.setExternalStyle(style);
	}
  }
  
  protected void refreshDisplay(boolean refreshData, boolean headerDisplay) {
      
      Property p;

      for (int i=0; i < getSize(); i++) {
	  p = getProp(i);
	  
	  // headerDisplay selects a column refresh instead of the normal display refresh for every
	  // property.
	  if (headerDisplay)
	      p.refreshColumn(refreshData);
	  else
	      p.refreshDisplay(refreshData);
      }
  }
    
  /**
   * Only hashed properties can be removed by id. Unhashed ones stay in props.
   */
  protected void delPropById(int idx) {
    Integer key = new Integer(idx);
     
    if (props == null)
      return;
    
	Property prop = (Property) hashTab.get(key);
	if (prop != null) {
	  props.removeElement(prop); 
	  hashTab.remove(key);
	}
  }
    
	/** 
	 * Fill current <prop ... /> XML object's data, 
	 * Or setting local references if we are in the recursion process (with one of the
	 * <control .. >, <form ... >, etc. tags).
	 */
	protected void fillDataByExists(Task task) {

		// scanning the nextTags and setting local references:
		while (fillExistInnerObjects(xmlParser.getNextTag(), task));
	}

	protected void fillData(Object ownerRef, char objType, Task task) {

		while (initInnerObjects(xmlParser.getNextTag(), ownerRef, objType, task));
	}
    
  protected int getSize() { return props.size(); }  

	/**
	 * Setting the ref if needed.
	 * @param nextTag
	 */
	private boolean fillExistInnerObjects(String nextTag, Task task) {

		// Attribute tokens alternate key and value. After <control ...> the index moves past '>'
		// so nested tags are read next. After <prop ... /> it moves past "/>".
		int pos = -1, tsize;
		Vector tokens;

		if (nextTag == null)
			return false;
		
		if (nextTag.equals("control")) { 		// <control ...> 
			pos = xmlParser.getXMLdata().indexOf(">", xmlParser.getCurrIndex());
		}
		
		else if (nextTag.equals("prop")) { 	// <prop ... /> 
			pos = xmlParser.getXMLdata().indexOf("/>", xmlParser.getCurrIndex());
		}
		else  // </control>, </form>: end of recursion
			if (nextTag.equals("/" + "control") || nextTag.equals("/" + "form")) {
				xmlParser.setCurrIndex2EndOfTag();		
				return false;
			}

		if (pos != -1 && pos < xmlParser.getXMLdata().length()) {

			// Skips past the tag name so tokenizing starts at the attributes.
			xmlParser.add2CurrIndex(xmlParser.getXMLsubstring(pos).indexOf(nextTag) + nextTag.length());

			tokens = XMLparser.getTokens(xmlParser.getXMLsubstring(pos), "\"");

			if (nextTag.equals("control")) {
				int ctrlId;
				ctrlId = Integer.parseInt(fillName(tokens));
				// Later <prop> tags resolve against this control until another <control> replaces
				// it.
				ctrlRef = task.getCtrl(ctrlId);
				
				pos++;
				xmlParser.setCurrIndex(pos);		

				return true;  // indicates control tag inside of control tag - nesting
			}
			else if (nextTag.equals("prop")) {
				if (ctrlRef != null) {
					String propKey = fillName(tokens);

					// The control's existing Property object is added unhashed, so both tables
					// share one object.
					Property prop = ctrlRef.getProp(Integer.parseInt(propKey));
					if (prop == null)
						clientManager.writeErrorToLog("in PropTable.fillExistInnerObjects()"
									+ " no property with id=" + propKey);
					else
						addProp(prop, false);
						
					tsize = 2;  // == "/>".length()
					xmlParser.setCurrIndex(pos + tsize);

					return true;
				}
				else // missing control!
					clientManager.writeErrorToLog("in PropTable.fillExistInnerObjects()"
					+ " missing control");
			}
			else {
				clientManager.writeErrorToLog("in PropTable.fillExistInnerObjects() illegal tag name: " + nextTag);
				pos++;
				xmlParser.setCurrIndex(pos);

				return true;
			}
		}
		if (nextTag.equals("control")) {
			pos++;
			xmlParser.setCurrIndex(pos);		

			return true;
		}
		else if (nextTag.equals("form")) {	// <form ...

			// Created on the first <form> tag and reused for any later ones.
			if (formRef == null)
				formRef = new Form(clientManager);
			
			formRef.fillData(task);
	
			return true;

		}
		else if (nextTag.equals("/" + "fld"))  // </fld>
			return false;
		else {
			// Only a <prop ... /> of a missing control has its end here; any other tag, such as a
			// recomputed <fld ... />, goes back unread to the caller.
			if (pos == -1)
				return false;
			tsize = 2;  // == "/>".length()
			xmlParser.setCurrIndex(pos + tsize);
				
			return true;
		}		
	}


	protected PropTable(ClientManager cManager) {

		clientManager = cManager;
		xmlParser = clientManager.getXMLParser(); 
		guiManager = clientManager.getGUIManager();
    props = new Vector();
    // Starts with room for 20 entries. Hashtable grows past that as needed.
    hashTab = new Hashtable(20);
     
  }
    
	/** 
	 * @return true if another IN should be invoked out of the present IN code, false otherwise.
	 */
	private boolean initInnerObjects(String nextTag, Object ownerRef, char objType, Task task) {

		if (nextTag != null && nextTag.equals("prop")) {			
			Property p = new Property(clientManager);
			p.fillData(ownerRef, objType, task);
			addProp(p, true);

			// Hyperlink properties are also handed to the task, in addition to being stored here.
			if (p.getID() == PROP_TYPE_HYPERLINK)
				task.addHyperLinkProp(p);
			
			return true; 
		}
		else { 
			return false;
		}		

  }
    
  private String fillName(Vector tokens) {

		String key = null;
		String value = null;

		// The first "ditidx" or "id" attribute wins. If neither is present, null is returned and
		// the last key scanned is logged.
		for (int i=0; i < tokens.size(); i+=2) {
  		key = (String)tokens.elementAt(i);
			value = (String)tokens.elementAt(i+1);
			
			if (key.equals("ditidx") || key.equals("id"))
				break;
  		else {
  			value = null;
  			continue;
  		}
    }
    
    if (value == null)
			clientManager.writeErrorToLog("There is no such attr. to <control ...> tag, "
						+ "insert case to PropTable.FillName() for " + key);

    return value;
  }
  
}
