/*
 * Holds the numeric type IDs of properties as named int constants, which are implicitly public,
 * static and final because they sit in an interface. Classes such as PropTable implement it to use
 * the names unqualified. The IDs are sparse rather than contiguous, so they are not array indexes;
 * PropTable finds a property by passing its ID to getPropById, which looks it up in a Hashtable.
 */
package browserClient;

/**
 * This Interface keeps the type IDs of the properties under one roof,
 * so they can be referred to by name.
 *  
 */
public interface PropInterface {
  //
  // Types for Properties
  //

  int PROP_TYPE_LINES_IN_TABLE = 3;
  /**
   * PropTable.initInnerObjects passes each parsed property with this ID to task.addHyperLinkProp,
   * in addition to storing it.
   */
  int PROP_TYPE_HYPERLINK = 14;
  int PROP_TYPE_TEXT = 19;
  int PROP_TYPE_LEFT = 21;
  int PROP_TYPE_TOP = 22;
  int PROP_TYPE_WIDTH = 23;
  int PROP_TYPE_HEIGHT = 24;
  int PROP_TYPE_TITLE_BAR = 26;
  int PROP_TYPE_WALLPAPER = 42;
  int PROP_TYPE_DATA = 43;
  int PROP_TYPE_LABEL = 45;
  int PROP_TYPE_NAME = 46;
  int PROP_TYPE_COLOR = 51;
  int PROP_TYPE_MUST_INPUT = 52;
  int PROP_TYPE_MODIFIABLE = 53;
  int PROP_TYPE_HELP_SCR = 54;
  int PROP_TYPE_TOOLTIP = 56;
  int PROP_TYPE_PROMPT = 57;
  int PROP_TYPE_SELECT_PROGRAM = 58;
  int PROP_TYPE_SELECT_MODE = 59;
  int PROP_TYPE_VISIBLE = 61;
  int PROP_TYPE_ENABLED = 62;
  int PROP_TYPE_HORIZONTAL_ALIGNMENT = 65;
  int PROP_TYPE_MULTILINE = 71;
  int PROP_TYPE_FORMAT = 82;
  int PROP_TYPE_ATTRIBUTE = 83;
  int PROP_TYPE_PASSWORD = 85;
  int PROP_TYPE_RETURN_ACTION = 97;
  int PROP_TYPE_RANGE = 98;
  int PROP_TYPE_PARKABLE = 147;
  int PROP_TYPE_TASK_MODE = 197;
  int PROP_TYPE_END_CONDITION = 198;
  int PROP_TYPE_EVAL_END_CONDITION = 199;
  int PROP_TYPE_SELECTION = 200;
  int PROP_TYPE_ALLOW_MODIFY = 201;
  int PROP_TYPE_ALLOW_CREATE = 202;
  int PROP_TYPE_ALLOW_DELETE = 203;
  int PROP_TYPE_CONFIRM_UPDATE = 204;
  int PROP_TYPE_CONFIRM_CANCEL = 205;
  int PROP_TYPE_FORCE_SUFFIX = 206;
  int PROP_TYPE_TRANSACTION_BEGIN = 207;
  int PROP_TYPE_REPEATABLE = 208;
  int PROP_TYPE_HIGHLIGHTING = 216;
  int PROP_TYPE_SELECTION_ROWS = 217;
  int PROP_TYPE_CYCLE_RECORD_MAIN = 226;
  int PROP_TYPE_FORCE_DELETE = 233;
  int PROP_TYPE_TRIGGER = 234;
  int PROP_TYPE_ROOT_VALUE = 245;
  
  /**
   * The class IDs and style IDs from here to 264 are used by PropTable.fillCSSClass and
   * fillCSSStyle. If a default style property already exists, fillCSSStyle passes the current
   * style to it and to any mouse-over or mouse-down style property.
   */
  int PROP_TYPE_DEFAULT_CLASS = 261;
  int PROP_TYPE_MOUSEOVER_CLASS = 262;
  int PROP_TYPE_MOUSEDOWN_CLASS = 263;
  int PROP_TYPE_DEFAULT_STYLE = 264;
  int PROP_TYPE_MOUSEOVER_STYLE = 265;
  int PROP_TYPE_MOUSEDOWN_STYLE = 266;
  
  int PROP_TYPE_TAB_IN = 269;
  int PROP_TYPE_IS_CACHED = 286;
  int PROP_TYPE_DISPLAY_LIST = 297;

}
