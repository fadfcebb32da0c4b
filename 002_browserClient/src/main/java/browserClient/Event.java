/*
 * Models one handler event whose type character decides which fields matter: timer 'T', internal
 * 'I', expression 'E', system keyboard 'S', user 'U' or public 'P'. fillData reads one event
 * element from the shared XML parser at its current index and passes the attribute name/value
 * pairs to initElements. initElements sets the fields, decodes parameter values through
 * parseParamVal and links a user event to the event it refers to. When that event's task is not
 * known yet, findUserEvent must be called later. equals, getBrkLevel and getFlwDescr all read the
 * same type-dependent fields, and setParamType converts alpha parameters in place to a field's
 * type.
 */
package browserClient;

import java.util.Vector;

//////////////////////////////////////////////////////////////////////////
// Role:  class handles all event types
//   - An instance of this class is created for every event.
//		In case the event is user event there is also a reference to the
//		user event from which it should get additional data.
//////////////////////////////////////////////////////////////////////////
public class Event implements ConstInterface, InternalInterface {

	/**
	 * Stays 0 until a setter or the "eventtype" attribute sets it; equals, getBrkLevel,
	 * getFlwDescr and dataEventIsTrue all branch on it.
	 */
	protected char type = 0;
	protected KeyboardItem kbdItm = null;
	/**
	 * Integer.MIN_VALUE marks "not set"; getInternalCode also returns it for any event that is not
	 * internal, so callers test a single sentinel.
	 */
	protected int internalEvent = Integer.MIN_VALUE;
	protected int seconds = Integer.MIN_VALUE; // if timer
	protected Expression exp = null; // if type E
	protected char forceExit = 0;
	/**
	 * For 'U' this can still be null after parsing when the owning task was not found;
	 * userEvtTaskId and userEvtIdx then hold what findUserEvent needs to resolve it.
	 */
	protected Event userEvt = null; // if type U
	protected String userEvtTaskId = null;
	protected int userEvtIdx = Integer.MIN_VALUE;
	protected String publicName = null; // if type P

	private String userEvtDesc = ""; // if type U
	/**
	 * params, paramAttrs, paramVals and paramNulls are parallel: each holds one entry or character
	 * per parameter, indexed 0 to params-1.
	 */
	private int params  =  0;
	private String paramAttrs;
	private String[] paramVals;
	private String paramNulls;
	protected ClientManager clientManager;
	protected XMLparser xmlParser;

	/**
	 * The parser is fetched once here, so fillData always reads from whatever document the client
	 * manager's parser holds at that time.
	 */
	protected Event(ClientManager clientManager) {
		this.clientManager = clientManager;
		xmlParser = this.clientManager.getXMLParser();
	}

	/**
	 * The object fields (kbdItm, exp, userEvt, clientManager, xmlParser) are shared with other as
	 * references, not cloned.
	 */
	protected Event(Event other) {
		type = other.type;
		kbdItm = other.kbdItm;
		internalEvent = other.internalEvent;
		seconds = other.seconds;
		exp = other.exp;
		forceExit = other.forceExit;
		userEvt = other.userEvt;
		userEvtTaskId = other.userEvtTaskId;
		userEvtIdx = other.userEvtIdx;
		clientManager = other.clientManager;
		xmlParser = other.xmlParser;
	}

	// for a public event the name is taken from its expression
	protected void setPublicName() {
		// Only a public event with an expression gets a name; the evaluated value goes through
		// XMLparser.rtrim before being stored, and equals compares stored names with
		// String.equals.
		if (type == 'P' && exp != null) {
			publicName = exp.evaluate(255).mgVal;
			if (publicName != null) {
				publicName = XMLparser.rtrim(publicName);
			}
		}
	}

	/**
	 * Each typed setter changes the type together with its matching field and leaves the other
	 * fields as they were; getKbdItm and getInternalCode guard by type for that reason.
	 */
	protected final void setExpression(Expression exp) {
		type = 'E';
		this.exp = exp;
	}

	protected final void setSystem(KeyboardItem kbdItm) {
		type = 'S';
		this.kbdItm = kbdItm;
	}

	protected final void setInternal(int internalEvent) {
		type = 'I';
		this.internalEvent = internalEvent;
	}

	protected final void setTimer(int seconds) {
		type = 'T';
		this.seconds = seconds;
	}

	protected final char getType() {
		return type;
	}

	protected final void setType(char type) {
		this.type = type;
	}

	// converts an alpha parameter to the type of the given field, returns true if the types now match
	protected boolean setParamType(int index, Field field) {
		char fieldType = field.getType();
		PIC pic = null;
		boolean converted = false;
		// Returns false without changes when there are no values or index is not below the
		// parameter count.
		if (paramVals != null && getParamNum() > index) {
			char paramAttr = paramAttrs.charAt(index);
			// A parameter already of the field's type counts as converted and is left untouched.
			converted = paramAttr == fieldType;
			if (!converted) {
				String val = paramVals[index];
				switch (fieldType) {
					case 'B':
						if (paramAttr == 'A') {
							String trimmed = val.trim();
							// The trimmed text "True" or "1" becomes "1"; anything else, such as
							// "yes" or an empty string, becomes "0".
							if (!trimmed.equalsIgnoreCase("true") && !trimmed.equals("1")) {
								paramVals[index] = "0";
							} else {
								paramVals[index] = "1";
							}
							converted = true;
						}
						break;
					case 'D':
					case 'N':
					case 'T':
						if (paramAttr == 'A') {
							try {
								// The picture is built from the value itself, then disp2mg turns
								// the display text into the internal form; any exception leaves
								// the value unchanged, logs it and returns false.
								pic = PIC.buildPicture(fieldType, val, field.getTask().getCompIdx(), clientManager);
								paramVals[index] = clientManager.getDisplayConvertor()
										.disp2mg(val, "", pic, field.getTask().getCompIdx());
								converted = true;
							} catch (Exception e) {
								converted = false;
								clientManager.writeQcToLog("Event.setParamType() cannot transfer " + val
										+ " to Numeric with picture " + (pic != null ? pic.getFormat() : "null"));
							}
						}
						break;
					// Other field types, for example an alpha field, are never converted here, so
					// a mismatch with them returns false.
					default:
						break;
				}
				// The attribute is rewritten only after a successful conversion, so getParamAttr
				// then reports the field's type for this index.
				if (converted) {
					char[] attrs = paramAttrs.toCharArray();
					attrs[index] = fieldType;
					paramAttrs = new String(attrs);
				}
			}
		}
		return converted;
	}

	/**
	 * This overloads rather than overrides Object.equals, so collections and any Object-typed call
	 * still compare by identity.
	 */
	protected final boolean equals(Event other) throws NullPointerException {
	    if (other == null) {
	        throw new NullPointerException("Trying to compare an event with a null event");
	    }
	    boolean ans = false;
	    if (this == other) {
	        ans = true;
	    }
	    else if (type == other.type) {
	        // Expression, user and public events match only when they reference the same object;
	        // keyboard events match through KeyboardItem.equals.
	        switch (type) {
	            case 'T':
	                ans = seconds == other.seconds;
	                break;
	            case 'I':
	                ans = internalEvent == other.internalEvent;
	                break;
	            case 'E':
	                ans = exp == other.exp;
	                break;
	            case 'S':
	                ans = (kbdItm.equals(other.kbdItm));
	                break;
	            case 'U':
	                ans = userEvt == other.userEvt;
	                break;
	            case 'P':
	                ans =exp == other.exp; // public name should be covered also in the exp
	                break;
	            default:
	                ans = false;
	        }
	    }
	    // if either one of the events is a public event, compare the public names; two public
	    // events keep the comparison of their expressions
	    if (type == 'P' || other.type == 'P') {
	           String publicName1 = null;
	           String publicName2 = null;
	           if (type == 'P') {
	                if (other.type =='U') {
	                    publicName1 = getPublicName();
	                    publicName2 = other.getUserEvent().getPublicName();
	                }
	            } else if (other.type =='P') {
	                if (type == 'U') {
	                    publicName1 = other.getPublicName();
	                    publicName2 = getUserEvent().getPublicName();
	                }
	            }
	          if (publicName1 != null && publicName2 != null) { // if the user event is not public, don't check for name
	            ans = publicName1.equals(publicName2);
	          } else if (type != other.type) {
	              ans = false;
	          }
	    }
	    // if user event,evaluate the equality by the attached events
	    else if (type == 'U' && other.type != 'U') {
	        // The referenced event must already be resolved. Only this side is unwrapped, so the
	        // result can depend on which event is the receiver.
	        ans = userEvt.equals(other);
	    }
	    // if this is internal event and other is keyboard event
	    else if (type == 'I' && other.type == 'S' && kbdItm != null) {
	        // An internal event that got a keyboard item from the keyboard mapping in initElements
	        // matches a system event bound to the same item.
	        ans = kbdItm.equals(other.kbdItm);
	    }
	    return ans;
	}

	/**
	 * Every value starts as a non-null alpha: three values give paramAttrs "AAA" and paramNulls
	 * "000"; a null array gives zero parameters and empty strings.
	 */
	protected void setParamVals(String[] paramVals) {
		this.paramVals = paramVals;
		this.paramNulls = "";
		this.paramAttrs = "";
		params = 0;
		if (this.paramVals != null) {
			params = this.paramVals.length;
			// every parameter is an alpha which is not null
			for (int i = 0; i < params; i++) {
				this.paramAttrs = this.paramAttrs + 'A';
				this.paramNulls = this.paramNulls + "0";
			}
		}
	}

	protected int getParamNum() {
		return params;
	}

	protected Expression getExpression() {
		return exp;
	}

	protected Event getUserEvent() {
		return userEvt;
	}

	protected int getSecondsOfUserEvent() {
		// Needs userEvt to be set, so user events parsed before their task existed must go through
		// findUserEvent first.
		return userEvt.getSeconds();
	}

	/**
	 * Does nothing for non-user events or when already resolved; a missing task or an index with
	 * no event throws Error rather than an exception.
	 */
	protected void findUserEvent() {
	    if (type == 'U' && userEvt == null) {
	        Task taskByID = clientManager.getMgDataTab().getTaskByID(userEvtTaskId);
	        if (taskByID != null) {
	            userEvt = taskByID.getUserEvent(userEvtIdx);
	        }
	        if (userEvt == null) {
	            throw new Error("in Event.findUserEvent(): user event not found. task id = " + userEvtTaskId + " doesn't exist");
	        }
	    }
	}

	protected final KeyboardItem getKbdItm() {
		// Internal events may also hold a keyboard item, but this accessor hides it, so
		// descriptions built from it show nothing for them.
		return (type == 'S' ) ? kbdItm : null;
	}

	protected final int getInternalCode() {
		return (type == 'I') ? internalEvent : Integer.MIN_VALUE;
	}

	protected final int getSeconds() {
		return seconds;
	}

	protected final char forceExit() {
		return forceExit;
	}

	protected char getForceExit() {
		return forceExit;
	}

	protected final String getPublicName() {
		return publicName;
	}

	private boolean XOR(boolean l, boolean r) {
		boolean ret_val = false;
		// True exactly when one of the two arguments is true and the other false.
		if ((l==true && r==false) || (l==false && r==true)) {
			ret_val=true;
		}
		return ret_val;
	}

	protected char getUserEventType() {    
	    return userEvt.getType();
	}

	// an expression event (or a user event based on one) is true only if its expression is true
	protected final boolean dataEventIsTrue() {
		// Every event that is neither an expression event nor a user event whose target is one
		// counts as true.
		if (type != 'E' && (type != 'U' || getUserEventType() != 'E')) {
			return true;
		}
		if (type != 'U') {
			return DisplayConvertor.toBoolean(exp.evaluate('L', 0));
		}
		// The referenced expression is evaluated as a logical value; userEvt must already be
		// resolved.
		return DisplayConvertor.toBoolean(userEvt.getExpression().evaluate('L', 0));
	}

	protected String getBrkLevel() {
		return getBrkLevel(false);
	}

	// fullDesc selects the long description instead of the short break level code
	protected String getBrkLevel(boolean fullDesc) {
		String ans = "";
		switch (type) {
			case 'E':
				ans = (fullDesc ? "Handler Expression " : "HE" + '_') + exp.getId();
				break;
			case 'I': {
				String prefix;
				// Codes 1001 to 1007 have no text in getInternalEvtDescription, so e.g. 1001
				// yields just "TP" or "Task Prefix ".
				switch (internalEvent) {
					case 1001:
						prefix = fullDesc ? "Task Prefix " : "TP";
						break;
					case 1002:
						prefix = fullDesc ? "Task Suffix " : "TS";
						break;
					case 1003:
						prefix = fullDesc ? "Record Prefix " : "RP";
						break;
					case 1004:
						prefix = fullDesc ? "Record Suffix " : "RS";
						break;
					case 1005:
						// The '_' binds only to the short code, so CP, CS, CV and HI get a
						// separator while TP, TS, RP and RS do not.
						prefix = fullDesc ? "Control Prefix " : "CP" + '_';
						break;
					case 1006:
						prefix = fullDesc ? "Control Suffix " : "CS" + '_';
						break;
					case 1007:
						prefix = fullDesc ? "Control Verification " : "CV" + '_';
						break;
					default:
						prefix = fullDesc ? "Handler Internal " : "HI" + '_';
						break;
				}
				ans = prefix + getInternalEvtDescription();
				break;
			}
			case 'S': {
				String prefix = fullDesc ? "Handler System " : "HS" + '_';
				ans = prefix + getKeyboardItemString();
				break;
			}
			case 'T':
				// For 3725 seconds the short form is "HT_01:02:05" and the long form is "Handler
				// Timer  01:02:05" with two spaces.
				ans = fullDesc ? "Handler Timer " + ' ' + seconds2String() : "HT" + '_' + seconds2String();
				break;
			case 'U':
				// A resolved user event supplies its own description; otherwise the description
				// parsed into this event is used.
				ans = (fullDesc ? "Handler User " + ':' : "HU" + '_')
						+ (userEvt != null ? userEvt.userEvtDesc : userEvtDesc);
				break;
			default:
				break;
		}
		return ans;
	}

	// formats the timer seconds as hh:mm:ss
	private String seconds2String() {
		int[] parts = new int[3];
		String ans = "";
		parts[0] = seconds / 3600;
		parts[1] = (seconds - parts[0] * 3600) / 60;
		parts[2] = seconds % 60;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] == 0) {
				ans = ans + "00";
			} else if (parts[i] < 10) {
				ans = ans + "0" + parts[i];
			} else {
				ans = ans + parts[i];
			}
			if (i < parts.length - 1) {
				ans = ans + ":";
			}
		}
		return ans;
	}

	/**
	 * Unlisted codes, and several listed ones, return an empty string, so descriptions built from
	 * them can end with just the prefix.
	 */
	private String getInternalEvtDescription() {
		String ans;
		switch (internalEvent) {
			case 3: ans = "OLE2"; break;
			case 4: ans = "Mark Previous Char"; break;
			case 5: ans = "Mark Next Char"; break;
			case 6: ans = "Mark To Beginning"; break;
			case 7: ans = "Mark To End"; break;
			case 8: ans = "Menu Bar"; break;
			case 9: ans = "Begin Field"; break;
			case 10: ans = "End Field"; break;
			case 11: ans = "Cut"; break;
			case 13: ans = "Close"; break;
			case 14: ans = "Exit"; break;
			case 15: ans = "Display Refresh"; break;
			case 16: ans = "Restore Defaults"; break;
			case 18: ans = "Button Press"; break;
			case 19: ans = "Jump to Row"; break;
			case 22: ans = "Communications"; break;
			case 23: ans = "Open Application"; break;
			case 24: ans = "Close Application"; break;
			case 25: ans = "Toolkit/Runtime"; break;
			case 26: ans = "Keyboard Mapping"; break;
			case 27: ans = "Shell to OS"; break;
			case 28: ans = "Exit System"; break;
			case 30: ans = "Modify Records"; break;
			case 31: ans = "Create Records"; break;
			case 32: ans = "Query Records"; break;
			case 33: ans = "Cancel"; break;
			case 34: ans = "Zoom"; break;
			case 35: ans = "Wide"; break;
			case 36: ans = "Delete Line"; break;
			case 37: ans = "Create Line"; break;
			case 39: ans = "Repeat Entry"; break;
			case 40: ans = "Move Entry"; break;
			case 41: ans = "Overwrite Entry"; break;
			case 42: ans = "Select"; break;
			case 43: ans = "Previous Char"; break;
			case 44: ans = "Next Char"; break;
			case 45: ans = "Previous Tab"; break;
			case 46: ans = "Next Tab"; break;
			case 47: ans = "Previous Word"; break;
			case 48: ans = "Next Word"; break;
			case 49: ans = "Previous Line"; break;
			case 50: ans = "Next Line"; break;
			case 51: ans = "Previous Page"; break;
			case 52: ans = "Next Page"; break;
			case 53: ans = "Begin Line"; break;
			case 54: ans = "End Line"; break;
			case 55: ans = "Begin Page"; break;
			case 56: ans = "End Page"; break;
			case 57: ans = "Begin Form"; break;
			case 58: ans = "End Form"; break;
			case 59: ans = "Current Char"; break;
			case 60: ans = "Previous Char"; break;
			case 61: ans = "Begin Next Line"; break;
			case 62: ans = "Previous Field"; break;
			case 63: ans = "Next Field"; break;
			case 64: ans = "Previous Row"; break;
			case 65: ans = "Next Row"; break;
			case 66: ans = "Previous Screen"; break;
			case 67: ans = "Next Screen"; break;
			case 68: ans = "Begin Row"; break;
			case 69: ans = "End Row"; break;
			case 70: ans = "Begin Screen"; break;
			case 71: ans = "End Screen"; break;
			case 72: ans = "Begin table"; break;
			case 73: ans = "End Table"; break;
			case 77: ans = "Ditto"; break;
			case 78: ans = "Environment"; break;
			case 79: ans = "Colors"; break;
			case 80: ans = ""; break;
			case 81: ans = "Databases"; break;
			case 82: ans = ""; break;
			case 83: ans = "Printers"; break;
			case 85: ans = ""; break;
			case 86: ans = ""; break;
			case 87: ans = ""; break;
			case 88: ans = ""; break;
			case 89: ans = "Programs"; break;
			case 90: ans = "Help Screens"; break;
			case 91: ans = "User IDs"; break;
			case 93: ans = "Export/Import"; break;
			case 95: ans = ""; break;
			case 96: ans = "Repeat Subtree"; break;
			case 97: ans = "Move Subtree"; break;
			case 98: ans = "Overwrite Subtree"; break;
			case 99: ans = "Create Parent"; break;
			case 100: ans = "Create Subtask"; break;
			case 101: ans = "Delete Subtree"; break;
			case 103: ans = "Expand Tree"; break;
			case 104: ans = ""; break;
			case 105: ans = "Authorize"; break;
			case 106: ans = "Properties"; break;
			case 107: ans = "Variables"; break;
			case 108: ans = "Expression rules"; break;
			case 109: ans = "Forms"; break;
			case 110: ans = ""; break;
			case 111: ans = "Tables"; break;
			case 112: ans = "Sort"; break;
			case 113: ans = "Mark Previous Line MLE"; break;
			case 114: ans = ""; break;
			case 115: ans = "Check Syntax"; break;
			case 116: ans = "Execute Program"; break;
			case 117: ans = "Cross Reference"; break;
			case 118: ans = "Generate Program"; break;
			case 119: ans = "Generate Form"; break;
			case 120: ans = "Edit Main Form"; break;
			case 121: ans = "Mark Next Line MLE"; break;
			case 122: ans = "Locate a Record"; break;
			case 123: ans = "Range of Records"; break;
			case 124: ans = "View by Key"; break;
			case 125: ans = "Sort Records"; break;
			case 126: ans = "Redirect Files"; break;
			case 127: ans = ""; break;
			case 128: ans = "Clear Template"; break;
			case 129: ans = "Clear Value"; break;
			case 130: ans = "Define Expression"; break;
			case 131: ans = "From Value"; break;
			case 132: ans = "To Value"; break;
			case 134: ans = ""; break;
			case 135: ans = "Default Layout"; break;
			case 136: ans = "Copy Layout"; break;
			case 137: ans = ""; break;
			case 139: ans = "Right"; break;
			case 140: ans = "Top"; break;
			case 141: ans = "Bottom"; break;
			case 142: ans = ""; break;
			case 143: ans = "Center of Form"; break;
			case 144: ans = "Horiz. Center"; break;
			case 145: ans = "Vertical Center"; break;
			case 146: ans = "Attach to Table"; break;
			case 147: ans = "Maximum Width"; break;
			case 148: ans = "External Editor"; break;
			case 153: ans = "Maximum Height"; break;
			case 154: ans = "Minimum Width"; break;
			case 155: ans = "Help Topics"; break;
			case 156: ans = "Help"; break;
			case 157: ans = "About Magic"; break;
			case 161: ans = ""; break;
			case 162: ans = "Printer Setup"; break;
			case 165: ans = "Locate Next"; break;
			case 166: ans = "Show Expression"; break;
			case 167: ans = "Action List"; break;
			case 168: ans = "Keyboard List"; break;
			case 173: ans = "Applications"; break;
			case 174: ans = ""; break;
			case 176: ans = "Minimum Height"; break;
			case 180: ans = "Undo Editing"; break;
			case 181: ans = ""; break;
			case 182: ans = "Go to Top"; break;
			case 183: ans = "Function List"; break;
			case 185: ans = "Logon"; break;
			case 188: ans = "Execute Report"; break;
			case 189: ans = "OK"; break;
			case 191: ans = "Applications List"; break;
			case 192: ans = "Secret Names"; break;
			case 193: ans = "Rights List"; break;
			case 194: ans = "Check to End"; break;
			case 195: ans = "SQL Command"; break;
			case 196: ans = ""; break;
			case 197: ans = "Table Locate"; break;
			case 198: ans = "Table Locate Next"; break;
			case 199: ans = "DBMS"; break;
			case 201: ans = "SQL Keywords"; break;
			case 202: ans = "SQL Operators"; break;
			case 203: ans = "SQL Tables"; break;
			case 204: ans = "SQL Columns"; break;
			case 205: ans = "SQL Flip Desc."; break;
			case 206: ans = "SQL Assist"; break;
			case 207: ans = "PPD"; break;
			case 208: ans = "NULL Settings"; break;
			case 209: ans = "Set to NULL"; break;
			case 211: ans = "Print Attributes"; break;
			case 212: ans = "Normal"; break;
			case 213: ans = "Change Font"; break;
			case 214: ans = ""; break;
			case 215: ans = "Indent"; break;
			case 216: ans = "Bullet"; break;
			case 219:
			case 220:
			case 221:
			case 222:
			case 223:
			case 224:
			case 225:
			case 226:
			case 227:
			case 228:
			case 229:
			case 230:
			case 231:
			case 232:
			case 233:
			case 234:
			case 235:
			case 236:
			case 237:
			case 238:
				// Codes 219 to 238 are numbered from one: 219 gives "User Action 1" and 238 gives
				// "User Action 20".
				ans = "User Action " + (internalEvent - 219 + 1);
				break;
			case 239: ans = "Copy"; break;
			case 240: ans = "Paste"; break;
			case 241: ans = ""; break;
			case 242: ans = "Control Hit"; break;
			case 243: ans = "Page Header"; break;
			case 244: ans = "Page Footer"; break;
			case 245: ans = "Window Hit"; break;
			case 246: ans = "Insert Object"; break;
			case 247: ans = "Paste Link"; break;
			case 248: ans = "Control Name List"; break;
			case 249: ans = "Window Resize"; break;
			case 250: ans = "Window Reposition"; break;
			case 251: ans = "languages"; break;
			case 252: ans = "DDF Make"; break;
			case 253: ans = ""; break;
			case 254: ans = "HTML Styles"; break;
			case 255: ans = "Unindent"; break;
			case 256: ans = "Left"; break;
			case 257: ans = "Right"; break;
			case 258: ans = "Center"; break;
			case 259: ans = ""; break;
			case 260: ans = "Delete Hyperlink"; break;
			case 265: ans = "Check Object List"; break;
			case 269: ans = "Users List"; break;
			case 270: ans = ""; break;
			case 271: ans = "Copy Subtree"; break;
			case 272: ans = "Paste Subtree"; break;
			case 273: ans = "Visual Connection"; break;
			case 274: ans = ""; break;
			case 276: ans = "Locking Abort"; break;
			case 277: ans = "Locking Retry"; break;
			case 278: ans = "Locking Details"; break;
			case 286: ans = "Select All"; break;
			case 287: ans = "Monitor/Debugger"; break;
			case 293: ans = "Record Flush"; break;
			case 294: ans = "Screen Refresh"; break;
			case 295: ans = "View Refresh"; break;
			case 297: ans = "Components"; break;
			case 299: ans = "Models"; break;
			case 301: ans = "DblClick"; break;
			case 302: ans = "Click"; break;
			case 303: ans = "Mouse Out"; break;
			case 304: ans = "Mouse Over"; break;
			case 340: ans = "Esc"; break;
			case 377: ans = "External Event"; break;
			case 387: ans = "Rollback"; break;
			case 393: ans = "Quit"; break;
			default: ans = ""; break;
		}
		return ans;
	}

	private String getKeyboardItemString() {
	  // Goes through getKbdItm, so only system events produce text here.
	  KeyboardItem kbdItm = getKbdItm();
	  if (kbdItm ==null) {
	    return "";
	  } else {
	    return kbdItm.toString();
	  }
	}

	protected boolean getParamNull(int index) {
	    // Any character other than '0' marks the parameter as null; an index past the string
	    // throws StringIndexOutOfBoundsException.
	    return ('0' != paramNulls.charAt(index));
	}

	protected char getParamAttr(int index) {
		return paramAttrs.charAt(index);
	}

	protected String getParamVal(int index) {
		return paramVals[index];
	}

	/**
	 * Reads all parameters one after another from str, each consuming a slice sized by its
	 * attribute, and stores them in paramVals. Returns the offset after the last one, or 0 with no
	 * parameters. paramAttrs and a paramVals array of length params must be set first.
	 */
	private int parseParamVal(String str) {
		int pos = 0, end = 0, len, dataPos;
		String val = null;
    
		for (int i=0; i<params; i++) {
			switch (paramAttrs.charAt(i)) {
				case 'A': 
				case 'M':
				case 'O': 
				case 'V': {
						// the length is written as 4 hex digits
						dataPos = pos + 4; 
						len = Integer.parseInt(str.substring(pos, dataPos), 16);
    				// At debug level 1 or below, 'O' and 'V' values are Base64 text: the 4-digit
    				// length counts bytes, so a length of 10 takes (10+2)/3*4 = 16 characters.
    				if (clientManager.getEnvironment().getDebugLevel() <= 1 &&
    				    paramAttrs.charAt(i) != 'A' && paramAttrs.charAt(i) != 'M') {
      				// The 0x8000 bit marks a spanned field whose byte count is in the low 15 bits;
      				// Record.getSpannedField fills s and returns how many characters it consumed.
      				if ((len & 0x8000)>0) { // spanned field
	    					int spanLen = ((len & 0x7FFF) + 2) / 3 * 4;
	        						StringBuffer s = new StringBuffer();
	        			end = dataPos + Record.getSpannedField(str, spanLen, dataPos, paramAttrs.charAt(i), s, false);
	        			val = s.toString();
	        			break;
    					}
	        	end = dataPos + (len + 2) / 3 * 4; 
	     				val  = Base64.decode(str.substring(dataPos, end)); 
	     				break;
    				}
    				// Otherwise the value is plain text; a spanned one passes twice its length,
    				// and "0005hello" yields "hello" with end five characters past the length
    				// digits.
    				if ((len & 0x8000)>0) { // spanned field
	    					int spanLen = 2 * (len & 0x7FFF); 
	        						StringBuffer s = new StringBuffer();
	        			end = dataPos + Record.getSpannedField(str, spanLen, dataPos, paramAttrs.charAt(i), s, true);
	        			val = s.toString();
	        			break;
    				}
    			   end = dataPos + len;
      			val  = str.substring(dataPos, end);
				break;
				}
	
				case 'B':
	    			// A boolean always takes exactly one character.
	    			end = pos + 1;
	      		val  = str.substring(pos, end);
				break;

				case 'D':
				case 'N':			
				case 'T': 	
					// At debug level above 1 a number is hex text, two characters per significant
					// byte, e.g. size 12 takes 24 characters.
					if (clientManager.getEnvironment().getDebugLevel() > 1) {
				    end = pos + clientManager.getEnvironment().getSignificantNumSize() * 2;
				    val  = str.substring(pos, end);
				    break;
				  }
	    			// A significant size of 12 takes (12+2)/3*4 = 16 Base64 characters, decoded
	    			// back to hex text.
	    			end = pos + (clientManager.getEnvironment().getSignificantNumSize() + 2) / 3 * 4; //4 bytes in base64 for 3 significant bytes
	      		val  = Base64.decodeToHex(str.substring(pos, end)); 
				break;

				default:
				break;
			}
			paramVals[i] = val;
			pos = end;
    }
    return end;
	}

	/**
	 * atrVals alternates attribute name and value. "params" and "attr" must come before "val",
	 * because the value array is sized from params and parseParamVal reads paramAttrs.
	 */
	private void initElements(Vector atrVals, Task task) {
		String tag, val;
		char modif  = ' ';
		int keyCode = -1;

		for (int i = 0; i< atrVals.size(); i += 2) {
			tag = (String) atrVals.elementAt(i);
			val = (String) atrVals.elementAt(i + 1);

			if (tag.equals("eventtype")) {
				type = val.charAt(0);
			}
			else if (tag.equals("modifier")) {
				modif = val.charAt(0);
			}
			else if (tag.equals("internalevent")) {
				internalEvent = xmlParser.getInt(val);
			}
			else if (tag.equals("keycode")) {
				keyCode = xmlParser.getInt(val);
			}
			else if (tag.equals("seconds")) {
				seconds = xmlParser.getInt(val);
			}
			else if (tag.equals("exp")) {
				// The expression id is looked up in the task passed to fillData.
				exp = task.getExpById(xmlParser.getInt(val));
			}
		     else if (tag.equals("force_exit")) {
				forceExit = val.charAt(0);
			}
		     else if (tag.equals("desc")) {
				userEvtDesc = xmlParser.ChangeSpecial(val);
		     }
		     else if (tag.equals("public_name")) {
				publicName = xmlParser.ChangeSpecial(val);
		     }
		     else if (tag.equals("params")) {
				params = xmlParser.getInt(val);
		     }
		     else if (tag.equals("attr")) {
				paramAttrs = val;
		     }
		     else if (tag.equals("val")) {
	       		// Special characters are converted first so parseParamVal's length prefixes line
	       		// up with the decoded text.
	       		val = xmlParser.ChangeSpecial(val);
	   				paramVals = new String[params];
	   				parseParamVal(val);
		     }
	  		else if (tag.equals("nulls")) {
					paramNulls = val;
		     }
		     else if (tag.equals("user")) {		// task id and user event index, separated by a comma
				int j = val.indexOf(",");
				if (j > -1) {
		    			MGDataTable mgDataTab = clientManager.getMgDataTab();
		    			String evtTaskId = val.substring(0, j);
		    			Task tsk = mgDataTab.getTaskByID(evtTaskId);
		    			int evtIdx = xmlParser.getInt(val.substring(j+1));
	    				// When the task is known, an index with no event is fatal; when it is not,
	    				// only the ids are kept.
	    				if (tsk != null) {
			    			userEvt = tsk.getUserEvent(evtIdx);
			    			if (userEvt == null) {
				  				throw new Error("in Event.fillData(): user event not found. task id = " + evtTaskId + ", user event index = " + evtIdx);
				  			}
				   	  	userEvtTaskId = evtTaskId;
		    			userEvtIdx = evtIdx;
		    			}
		    			else {
			    			userEvtTaskId = evtTaskId;
			    			userEvtIdx = evtIdx; // the user event is resolved later by findUserEvent()
	    			  	userEvt = null;
		    			}
				}
			}
		else {
			// Unknown attributes are logged and skipped, so parsing continues with the next pair.
			clientManager.writeErrorToLog("There is no such tag in Event class. Insert case to Event.initElements for "+tag);
		}         
	}
	// Built after the loop so keycode and modifier may arrive in any order; when either is absent,
	// the defaults -1 and ' ' are used.
	if (type == 'S')
	  {
		kbdItm = new KeyboardItem(keyCode, modif, clientManager);
	  }
	if (type == 'I')
	  {
		  KeyboardMappingTable kbdMap = clientManager.getCurrMGData().getKbdMap();
		  // Only codes below 1000 are looked up in the current keyboard map; the 1001 to 1007
		  // codes named in getBrkLevel never get an item.
		  if (internalEvent < 1000 && kbdMap != null){
	 		kbdItm = kbdMap.getKbdItm(internalEvent);
	 	}  
	  }
  }
    
	protected void fillData(Task task) {
		int j;
		String xmlData,tagNvals;
		xmlData = xmlParser.getXMLdata();
		// The element ends at the first "/>" after the parser's current index; when none exists,
		// the error is logged and the index is left where it was.
		j = xmlData.indexOf("/>", xmlParser.getCurrIndex());
		if (j == -1 || j >= xmlData.length()) {
			clientManager.writeErrorToLog("in Event.FillData() out of string bounds");
			return;
		}
		tagNvals = xmlParser.getXMLsubstring(j);
		// Moving past the word "event" makes the next substring start at the attributes, so it is
		// fetched again after the index moved.
		xmlParser.add2CurrIndex(tagNvals.indexOf("event") + "event".length());
		tagNvals = xmlParser.getXMLsubstring(j);
		Vector atrVals = xmlParser.getTokens(tagNvals,"\"");
		//parse xml atributes
		initElements(atrVals, task);
		// Leaves the parser just past "/>", so the next element is read from there.
		xmlParser.setCurrIndex(j + "/>".length());
   }

/**
 * Gives the description without any break-level prefix; expression, timer and public events yield
 * an empty string.
 */
protected String getFlwDescr() {
	String ans = "";
	switch (type)
		{
			case 'I':
	    ans = getInternalEvtDescription();
	    break;
	
			case 'S':
				ans = getKeyboardItemString();	
				break;
		  
			case 'U':
				ans = getUsrEvntDesc();
				break;    
			  
			default:
				break;
		}
			return (ans);
		}

private String getUsrEvntDesc() {
	    // Prefers the description of the resolved target event over the one parsed into this
	    // event.
	    return userEvt != null ? userEvt.userEvtDesc : userEvtDesc;
	  }

}
