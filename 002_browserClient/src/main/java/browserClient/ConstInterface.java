/*
 * Defines the string, character and integer constants shared by the browser client. They cover the
 * pieces and names used to build XML by hand, one-letter codes for modes, types and states,
 * breakpoint level labels, keyboard codes and a few sizes. The fields are implicitly public static
 * final, so any class can read them as ConstInterface.NAME, or unqualified if it implements the
 * interface. Almost all are compile-time constants that the compiler copies into each caller.
 * MG_TAG_OPEN is the exception: it is built when the interface is initialised.
 */
package browserClient;

/**
 * Writing "final static" on an interface field adds nothing, because such fields are always
 * public, static and final. Since the literal values are inlined into callers, a changed value
 * reaches only the classes that are recompiled.
 */
public interface ConstInterface {
    /**
     * Pieces for building XML text by hand. TAG_OPEN plus a name starts a tag, TAG_CLOSE ends an
     * opening or closing tag, and TAG_TERM ends a self-closing element, as in "<fld" followed
     * later by "/>". XML_ATTR_DELIM is the double quote placed around attribute values.
     */
    final static String TAG_TERM = "/>";
    final static String TAG_OPEN = "<";
    final static String TAG_CLOSE = ">";
    final static String XML_ATTR_DELIM = "\"";

    /**
     * The "+" in this separator is a regular-expression quantifier. The sequence therefore matches
     * literally only through plain searches such as indexOf, or through a quoted pattern, not as a
     * raw regex.
     */
    final static String NAMES_SEPARATOR = "#+%";

    /**
     * HTML numeric character references in decimal: 92 is the backslash, 44 the comma and 45 the
     * hyphen. Writing the reference lets the character reach HTML output without appearing
     * literally.
     */
    final static String HTML_BACKSLASH = "&#092;";
    final static String HTML_COMMA = "&#044;";
    final static String HTML_HYPHEN = "&#045;";

    /**
     * Four distinct non-printable characters, 0x01 to 0x04. None of them can be mistaken for an
     * ordinary text character.
     */
    final static char STR_2_HTML = 0x01;
    final static char SEQ_2_HTML = 0x02;
    final static char HTML_2_STR = 0x03;
    final static char HTML_2_SEQ = 0x04;



    // constants
    final static String MG_TAG_XML = "xml";
    /**
     * XML names are case-sensitive, so the mixed case in "taskURL" and "cacheDelList" is part of
     * the name and must be matched exactly.
     */
    final static String MG_TAG_CONTEXT = "context";
    final static String MG_TAG_HTTPREQ = "httpreq";
    final static String MG_TAG_PROTOCOL = "protocol";
    final static String MG_TAG_ENV = "env";
    final static String MG_TAG_COMMAND = "command";
    final static String MG_TAG_COLORTABLE = "colortable";
    final static String MG_TAG_HELPTABLE = "helptable";
    final static String MG_TAG_COMPMAINPRG = "compmainprg";
    final static String MG_TAG_TASK = "task";
    final static String MG_TAG_TASKURL = "taskURL";
    final static String MG_TAG_PROP = "prop";
    final static String MG_TAG_EXPTABLE = "exptable";
    final static String MG_TAG_EXP = "exp";
    final static String MG_TAG_DVHEADER = "dvheader";
    final static String MG_TAG_FLDH= "fldh";
    final static String MG_TAG_DATAVIEW = "dataview";
    final static String MG_TAG_REC = "rec";
    final static String MG_TAG_FLD = "fld";
    final static String MG_TAG_RECOMPUTE = "recompute";
    final static String MG_TAG_CONTROL = "control";
    final static String MG_TAG_HANDLER = "handler";
    final static String MG_TAG_FORM = "form";
    final static String MG_TAG_EVENTHANDLERS = "eventhandlers";
    final static String MG_TAG_EVENT = "event";
    final static String MG_TAG_OPER = "oper";
    final static String MG_TAG_HELPITEM = "helpitem";
    final static String MG_TAG_KBDMAP = "kbdmap";
    final static String MG_TAG_KBDITM = "kbditm";
    final static String MG_TAG_USER_EVENTS = "userevents";
    final static String MG_TAG_EVENTS_QUEUE = "eventsqueue";
    final static String MG_TAG_DC_VALS = "dc_vals";
    final static String MG_TAG_FLWMTR_CONFIG = "flwmtr_config";
    final static String MG_TAG_FLWMTR_MSG = "flwmtr_msg";
    final static String MG_TAG_FLWMTR_ACT = "act";
    final static String MG_TAG_DEL_LIST = "cacheDelList";

    /**
     * MG_ATTR_ names are attribute names, while MG_TAG_ names are element names. Several strings
     * appear in both groups: "fld", "exp", "task", "oper", "handler", "dataview" and "recompute".
     * The same text is a tag in one place and an attribute in another, so the element context
     * decides which is meant.
     */
    final static String MG_ATTR_ID = "id";
    final static String MG_ATTR_COUNTER = "counter";
    final static String MG_ATTR_VALUE = "val";
    final static String MG_ATTR_TYPE = "type";
    final static String MG_ATTR_TASKID = "taskid";
    final static String MG_ATTR_HANDLER = "handler";
    final static String MG_ATTR_OBJECT = "object";
    final static String MG_ATTR_RECOMPUTE = "recompute";
    final static String MG_ATTR_MESSAGE = "message";
    final static String MG_ATTR_HTML = "html";
    final static String MG_ATTR_ARGLIST = "arglist";
    final static String MG_ATTR_EXP = "exp";
    final static String MG_ATTR_EXTRA = "extra";
    final static String MG_ATTR_FIRSTPOS = "firstpos";
    final static String MG_ATTR_LASTPOS = "lastpos";
    final static String MG_ATTR_VIRTUAL = "virtual";
    final static String MG_ATTR_PARAM = "param";
    final static String MG_ATTR_PARAMS = "params";
    final static String MG_ATTR_PAR_ATTRS = "attr";
    final static String MG_ATTR_VIR_AS_REAL = "vir_as_real";
    final static String MG_ATTR_LNK_CREATE = "link_create";
    final static String MG_ATTR_LENGTH = "length";
    final static String MG_ATTR_RANGE = "range";
    final static String MG_ATTR_NULLVALUE = "nullvalue";
    final static String MG_ATTR_NULLDISPLAY = "nulldisplay";
    final static String MG_ATTR_NULLDEFAULT = "nulldefault";
    final static String MG_ATTR_NULLALLOWED = "nullallowed";
    final static String MG_ATTR_DB_MODIFIABLE = "db_modifiable";
    final static String MG_ATTR_DEFAULTVALUE = "defaultvalue";
    final static String MG_ATTR_INIT = "init";
    final static String MG_ATTR_CURRPOS = "currpos";
    final static String MG_ATTR_POS = "pos";
    final static String MG_ATTR_OLDPOS = "oldpos";
    final static String MG_ATTR_MODE = "mode";
    final static String MG_ATTR_RECOMPUTEBY = "recompute_by";
    final static String MG_ATTR_DITIDX = "ditidx";
    final static String MG_ATTR_NAME = "name";
    final static String MG_ATTR_HANDLEDBY = "handledby";
    final static String MG_ATTR_LEVEL = "level";
    final static String MG_ATTR_SECONDS = "seconds";
    final static String MG_ATTR_SCOPE = "scope";
    final static String MG_ATTR_RETURN = "return";
    final static String MG_ATTR_PROPAGATE = "propagate";
    final static String MG_ATTR_ENABLED = "enabled";
    final static String MG_ATTR_FLD = "fld";
    final static String MG_ATTR_FIELDID = "fieldid";
    final static String MG_ATTR_MAGICEVENT = "magicevent";
    final static String MG_ATTR_FOCUSLIST = "focuslist";
    final static String MG_ATTR_TEXT = "text";
    final static String MG_ATTR_EVENTVALUE = "eventvalue";
    final static String MG_ATTR_EVENTTYPE = "eventtype";
    final static String MG_ATTR_HOW = "how";
    final static String MG_ATTR_UNDO = "undo";
    final static String MG_ATTR_CND = "cnd";
    final static String MG_ATTR_ACTIONID = "actionid";
    final static String MG_ATTR_KEYCODE = "keycode";
    final static String MG_ATTR_MODIFIER = "modifier";
    final static String MG_ATTR_STATES = "states";
    final static String MG_ATTR_CURR_REC = "curr_rec";
    final static String MG_ATTR_SIZE = "size";
    final static String MG_ATTR_VEC_CELLS_SIZE = "vecCellsSize";
    final static String MG_ATTR_PICTURE = "picture";
    final static String MG_ATTR_REPEATABLE = "repeatable";
    final static String MG_ATTR_FIELD = "field";
    final static String MG_ATTR_IDX = "idx";
    final static String MG_ATTR_URL = "url";
    final static String MG_ATTR_DATEMODE = "datemode";
    final static String MG_ATTR_THOUSANDS = "thousands";
    final static String MG_ATTR_DECIMAL = "decimal";
    final static String MG_ATTR_DATE = "date";
    final static String MG_ATTR_TIME = "time";
    final static String MG_ATTR_MODAL = "modal";
    final static String MG_ATTR_TASK = "task";
    final static String MG_ATTR_INTERNALEVENT = "internalevent";
    final static String MG_ATTR_VARIABLE = "variable";
    final static String MG_ATTR_HANDLERID = "handlerid";
    final static String MG_ATTR_CENTURY = "century";
    final static String MG_ATTR_DATATYPE = "datatype";
    final static String MG_ATTR_INCLUDE_FIRST = "include_first";
    final static String MG_ATTR_INCLUDE_LAST  = "include_last";
    final static String MG_ATTR_INSERT_AT  = "insert_at";
    final static String MG_ATTR_FRAME = "frame";
    final static String MG_ATTR_FRAME_EXP = "frameexp";
    final static String MG_ATTR_PICLEN = "piclen";
    final static String MG_ATTR_SRCTASK = "srctask";
    final static String MG_ATTR_INVALIDATE = "invalidate";
    final static String MG_ATTR_RMPOS = "rmpos";
    final static String MG_ATTR_DISPLAY = "display";
    final static String MG_ATTR_SUBTYPE = "subtype";
    final static String MG_ATTR_ADD_AFTER = "add_after";
    final static String MG_ATTR_TOP_REC_ID = "top_rec_id";
    final static String MG_ATTR_LOW_ID = "low_id";
    final static String MG_ATTR_OWNER = "owner";
    final static String MG_ATTR_UPD_IN_QUERY = "updateInQuery";
    final static String MG_ATTR_CRE_IN_MODIFY = "createInModify";
    final static String MG_ATTR_IDLETIME = "idletime";
    final static String MG_ATTR_VER = "ver";
    final static String MG_ATTR_SUBVER = "subver";
    final static String MG_ATTR_WAIT = "wait";
    final static String MG_ATTR_CTL_IDX = "ctl_idx";
    final static String MG_ATTR_COMPONENT = "component";
    final static String MG_ATTR_MAINPRG = "mainprg";
    final static String MG_ATTR_USER = "user";
    final static String MG_ATTR_FORCE_EXIT = "force_exit";
    final static String MG_ATTR_PUBLIC = "public_name";
    final static String MG_ATTR_VAR_NAME = "var_name";
    final static String MG_ATTR_TABLE_NAME = "table_name";
    final static String MG_ATTR_CALLINGTASK = "callingtask";
    final static String MG_ATTR_FLAGS = "flags";
    final static String MG_ATTR_LNKEXP = "link_exp";
    final static String MG_ATTR_MODIFIED = "modi";
    final static String MG_ATTR_OPER = "oper";
    final static String MG_ATTR_REFRESHON = "refreshon";
    final static String MG_ATTR_TASKMODE = "taskmode";
    final static String MG_ATTR_TASKLEVEL = "tasklevel";
    final static String MG_ATTR_TRANS_CLEARED = "trans_cleared";
    final static String MG_ATTR_TRANS_STAT = "trans_stat";
    final static String MG_ATTR_ACK = "ack";
    final static String MG_ATTR_COMPUTE_BY = "compute_by";
    final static String MG_ATTR_CHUNK_SIZE = "chunk_size";
    final static String MG_ATTR_HAS_MAIN_TBL = "has_main_tbl";
    final static String MG_ATTR_SERVER_ID = "serverid";
    final static String MG_ATTR_OPER_IDX = "operidx";
    final static String MG_ATTR_EXP_IDX = "expidx";
    final static String MG_ATTR_EXP_TYPE = "exptype";
    final static String MG_ATTR_NULL = "null";
    final static String MG_ATTR_NULLS = "nulls";
    final static String MG_ATTR_DATA_CTRL = "data_ctrl";
    final static String MG_ATTR_TEXTAREA = "text_area";
    final static String MG_ATTR_DC_REFS = "dc_refs";
    final static String MG_ATTR_LINKED= "linked";
    final static String MG_ATTR_DISP= "disp";
    final static String MG_ATTR_REMOVE= "remove";
    final static String MG_ATTR_DVPOS = "dvpos";
    final static String MG_ATTR_SIGNIFICANT_NUM_SIZE = "significant_num_size";
    final static String MG_ATTR_DEBUG_MODE = "debug";
    final static String MG_ATTR_ENCODING = "encoding";
    final static String MG_ATTR_SYSTEM = "system";
    final static String MG_ATTR_RECOVERY = "recovery";
    final static String MG_ATTR_REVERSIBLE = "reversible";
    final static String MG_ATTR_OLDID = "oldid";
    final static String MG_ATTR_NEWID = "newid";
    final static String MG_ATTR_NULL_ARITHMETIC = "nullArithmetic";
    final static String MG_ATTR_MPRG_SOURCE = "mprg_source";
    final static String MG_ATTR_INVOKER_ID = "invokerid";
    /**
     * This has the same text "level" as MG_ATTR_LEVEL. Within one element the two cannot be told
     * apart by name.
     */
    final static String MG_ATTR_TRANS_LEVEL = "level";
    final static String MG_ATTR_TOP = "top";
    final static String MG_ATTR_LEFT = "left";
    final static String MG_ATTR_HEIGHT = "height";
    final static String MG_ATTR_WIDTH = "width";
    final static String MG_ATTR_LEN = "len";
    final static String MG_ATTR_SCAN = "scan";
    final static String MG_ATTR_ENCRYPT = "encrypt";
    final static String MG_ATTR_STANDALONE = "standalone";
    final static String MG_ATTR_DESC = "desc";
    final static String MG_ATTR_OVERLAY = "overlayid";
    final static String MG_ATTR_TASKFLW = "taskflw";
    final static String MG_ATTR_DATAVIEW = "dataview";
    final static String MG_ATTR_RECOMP = "recomp";
    final static String MG_ATTR_FLWOP = "flwop";
    final static String MG_ATTR_START = "start";
    final static String MG_ATTR_END= "end";
    final static String MG_ATTR_INFO= "info";
    final static String MG_ATTR_SUBFORM_TASK= "subform_task";
    final static String MG_ATTR_TO_HTML= "to_html";
    final static String MG_ATTR_KEY= "key";
    final static String MG_ATTR_NULL_FLAGS= "nullFlags";
    final static String MG_ATTR_NEXTOPERIDX= "nextOperIdx";
    final static String MG_ATTR_DVPOS_VALUE= "dvPosValue";
    final static String MG_ATTR_DVPOS_DEC= "DvPosDec";
    final static String MG_ATTR_TRANS_ID= "transId";
    /**
     * Unlike the other MG_ATTR_ entries, this holds a whole attribute: the name, the equals sign
     * and the quoted value "1". It is not a bare name awaiting a value.
     */
    final static String MG_ATTR_REALREFRESH = "realRefresh=\"1\"";
    final static String MG_ATTR_SUB_FORM_RCMP = "sub_form_recomp";
    final static String MG_ATTR_LOCATE_FIRST_ID = "locateFirstRec";
    final static String MG_ATTR_HAS_LOCATE = "hasLocate";
    final static String MG_ATTR_VEC_CELLS_ATTR = "vec_cells_attr";
    final static String MG_ATTR_TRANS_OWNER = "newTransOwner";
    final static String MG_ATTR_CLOSE = "close";
    final static String MG_ATTR_LOOP_COUNTER = "loop_counter";

    /**
     * Traced through the appends: "<" + "xml" + " " + "id" + "=" + "\"" + "MGDATA" + "\"" + ">"
     * gives <xml id="MGDATA">. Because it is built with a StringBuffer at run time, it is not a
     * compile-time constant. It is set when the interface is initialised, and callers read the
     * field rather than an inlined copy.
     */
    final static String MG_TAG_OPEN = new StringBuffer().append(TAG_OPEN).append(MG_TAG_XML)
        .append(" ").append(MG_ATTR_ID).append("=").append(XML_ATTR_DELIM).append("MGDATA").append(XML_ATTR_DELIM)
        .append(TAG_CLOSE).toString();
    /**
     * A newline, three spaces and "<", which puts a new tag on its own indented line. Joining a
     * literal with a constant keeps this a compile-time constant.
     */
    final static String START_TAG = "\n   "+ConstInterface.TAG_OPEN;

    /**
     * Text placed between these two is inside an XML comment within an <empty> element, so an XML
     * parser reads it as comment content, not markup. XML forbids "--" inside a comment, so
     * wrapped text must not contain two hyphens in a row.
     */
    final static String XML_ISLAND_ENCRY_OPEN = "<empty><!--";
    final static String XML_ISLAND_ENCRY_CLOSE = "--></empty>";

    /**
     * The operation codes are not contiguous (2, 5 to 9, 14 and 97 to 99). They work as labels to
     * compare against, not as a dense index range.
     */
    final static int MG_OPER_VERIFY = 2;
    final static int MG_OPER_BLOCK = 5;
    final static int MG_OPER_LOOP = 97;
    final static int MG_OPER_ELSE = 98;
    final static int MG_OPER_ENDBLOCK = 6;
    final static int MG_OPER_CALL = 7;
    final static int MG_OPER_EVALUATE = 8;
    final static int MG_OPER_UPDATE = 9;
    final static int MG_OPER_RAISE_EVENT = 14;
    final static int MG_OPER_SERVER = 99;

    /**
     * Sentinels at the two ends of the int range, -2147483648 and 2147483647. Every int compares
     * greater than or equal to the first and less than or equal to the second, so neither can fall
     * between two ordinary positions.
     */
    final static int MG_DATAVIEW_FIRST_RECORD = Integer.MIN_VALUE;
    final static int MG_DATAVIEW_LAST_RECORD = Integer.MAX_VALUE;

    /**
     * The "none" value is a space here and in TASK_MODE_, MODIFIER_ and TASK_LEVEL_. The
     * EVENT_TYPE_, TASK_REFRESH_, OPENWIN_STATE_ and UNLOAD_STATE_ groups use 'N' instead, and
     * TRANS_NONE uses 'O'. A check for "none" must use the constant of the right group.
     */
    final static char OP_UPDATE = 'u';
    final static char OP_INSERT = 'i';
    final static char OP_DELETE = 'd';
    final static char OP_NONE = ' ';

    /**
     * Query mode is 'E', not 'Q', so go by the constant rather than the initial of its name.
     */
    final static char TASK_MODE_QUERY = 'E';
    final static char TASK_MODE_MODIFY = 'M';
    final static char TASK_MODE_CREATE = 'C';
    final static char TASK_MODE_DELETE = 'D';
    final static char TASK_MODE_NONE = ' ';

    /**
     * Letters repeat across groups: 'C' is TRANS_COMMIT, TASK_MODE_CREATE, CTRL_TYPE_CHECKBOX,
     * MODIFIER_CTRL, TASK_LEVEL_CONTROL and TASK_REFRESH_CURR_REC. A char's meaning comes from
     * which field it was read from. Within each group the values are distinct, so a switch over
     * one group compiles.
     */
    final static char TRANS_BEGIN = 'B';
    final static char TRANS_COMMIT = 'C';

    /**
     * Eleven distinct codes. Some do not match their name's initial: TABLE is 'A', SUBFORM is 'F'
     * and IFRAME is 'M'.
     */
    final static char CTRL_TYPE_BUTTON = 'B';
    final static char CTRL_TYPE_CHECKBOX = 'C';
    final static char CTRL_TYPE_RADIO = 'R';
    final static char CTRL_TYPE_SELECT = 'S';
    final static char CTRL_TYPE_TEXT = 'T';
    final static char CTRL_TYPE_TABLE = 'A';
    final static char CTRL_TYPE_IMAGE = 'I';
    final static char CTRL_TYPE_HYPERTEXT = 'H';
    final static char CTRL_TYPE_SUBFORM = 'F';
    final static char CTRL_TYPE_IFRAME = 'M';
    final static char CTRL_TYPE_OPAQUE = 'O';

    /**
     * Eight distinct codes. LOGICAL is 'B' and BLOB is 'O', and 'A', 'M' and 'O' are also
     * control-type letters.
     */
    final static char DATA_TYPE_ALPHA = 'A';
    final static char DATA_TYPE_NUMERIC = 'N';
    final static char DATA_TYPE_DATE = 'D';
    final static char DATA_TYPE_TIME = 'T';
    final static char DATA_TYPE_LOGICAL = 'B';
    final static char DATA_TYPE_MEMO = 'M';
    final static char DATA_TYPE_BLOB = 'O';
    final static char DATA_TYPE_BLOB_VECTOR = 'V';

    /**
     * Seven distinct event-type codes, with 'N' for no type.
     */
    final static char EVENT_TYPE_SYSTEM = 'S';
    final static char EVENT_TYPE_INTERNAL = 'I';
    final static char EVENT_TYPE_TIMER = 'T';
    final static char EVENT_TYPE_EXPRESSION = 'E';
    final static char EVENT_TYPE_USER = 'U';
    final static char EVENT_TYPE_PUBLIC = 'P';
    final static char EVENT_TYPE_NONE = 'N';

    /**
     * Twelve distinct command codes. Several differ from their name's initial: EVALUATE is 'L',
     * RESULT is 'S' and OPENURL is 'P'.
     */
    final static char CMD_TYPE_EVENT = 'E';
    final static char CMD_TYPE_TRANSACTION = 'T';
    final static char CMD_TYPE_UNLOAD = 'U';
    final static char CMD_TYPE_RECOMPUTE = 'R';
    final static char CMD_TYPE_EXECOPER = 'X';
    final static char CMD_TYPE_EVALUATE = 'L';
    final static char CMD_TYPE_I_AM_ALIVE = 'I';
    final static char CMD_TYPE_VERIFY = 'V';
    final static char CMD_TYPE_OPEN_WINDOW = 'O';
    final static char CMD_TYPE_ABORT = 'A';
    final static char CMD_TYPE_RESULT = 'S';
    final static char CMD_TYPE_OPENURL = 'P';

    /**
     * Each modifier is a single letter, so only one can be held in one char. MODIFIER_NONE is a
     * space.
     */
    final static char MODIFIER_ALT = 'A';
    final static char MODIFIER_CTRL = 'C';
    final static char MODIFIER_SHIFT = 'S';
    final static char MODIFIER_NONE = ' ';

    /**
     * Task, record and control levels use 'T', 'R' and 'C', with a space for none.
     */
    final static char TASK_LEVEL_NONE = ' ';
    final static char TASK_LEVEL_TASK = 'T';
    final static char TASK_LEVEL_RECORD = 'R';
    final static char TASK_LEVEL_CONTROL = 'C';

    /**
     * Two-letter breakpoint codes. The first letter gives the scope (T task, R record, C control,
     * H handler) and the second the kind.
     */
    final static String BRK_LEVEL_TASK_PREFIX = "TP";
    final static String BRK_LEVEL_TASK_SUFFIX = "TS";
    final static String BRK_LEVEL_REC_PREFIX = "RP";
    final static String BRK_LEVEL_REC_MAIN = "RM";
    final static String BRK_LEVEL_REC_SUFFIX = "RS";
    final static String BRK_LEVEL_CTRL_PREFIX = "CP";
    final static String BRK_LEVEL_CTRL_SUFFIX = "CS";
    final static String BRK_LEVEL_CTRL_VERIFICATION = "CV";
    final static String BRK_LEVEL_HANDLER_INTERNAL = "HI";
    final static String BRK_LEVEL_HANDLER_SYSTEM = "HS";
    final static String BRK_LEVEL_HANDLER_TIMER = "HT";
    final static String BRK_LEVEL_HANDLER_EXPRESSION = "HE";
    final static String BRK_LEVEL_HANDLER_ERROR = "HR";
    final static String BRK_LEVEL_HANDLER_USER = "HU";

    /**
     * Readable labels for the codes above. Each ends in a space, so text appended directly after
     * one stays separated from it.
     */
    final static String BRK_LEVEL_TASK_PREFIX_FM = "Task Prefix ";
    final static String BRK_LEVEL_TASK_SUFFIX_FM = "Task Suffix ";
    final static String BRK_LEVEL_REC_PREFIX_FM = "Record Prefix ";
    final static String BRK_LEVEL_REC_SUFFIX_FM = "Record Suffix ";
    final static String BRK_LEVEL_CTRL_PREFIX_FM = "Control Prefix ";
    final static String BRK_LEVEL_CTRL_SUFFIX_FM = "Control Suffix ";
    final static String BRK_LEVEL_CTRL_VERIFICATION_FM = "Control Verification ";
    final static String BRK_LEVEL_HANDLER_INTERNAL_FM = "Handler Internal ";
    final static String BRK_LEVEL_HANDLER_SYSTEM_FM = "Handler System ";
    final static String BRK_LEVEL_HANDLER_TIMER_FM = "Handler Timer ";
    final static String BRK_LEVEL_HANDLER_EXPRESSION_FM = "Handler Expression ";
    final static String BRK_LEVEL_HANDLER_ERROR_FM = "Handler Error ";
    final static String BRK_LEVEL_HANDLER_USER_FM = "Handler User ";

    /**
     * Refresh scopes: form, table, current record, or 'N' for none.
     */
    final static char TASK_REFRESH_FORM = 'F';
    final static char TASK_REFRESH_TABLE = 'T';
    final static char TASK_REFRESH_CURR_REC = 'C';
    final static char TASK_REFRESH_NONE = 'N';

    /**
     * TRANS_NONE is 'O', while TRANS_TASK_PREFIX reuses 'T', the same letter as several other
     * groups.
     */
    final static char TRANS_NONE = 'O';
    final static char TRANS_RECORD_PREFIX = 'P';
    final static char TRANS_TASK_PREFIX = 'T';
    final static char TRANS_IGNORE = 'I';

    /**
     * 'P' means page here but previous in MOVE_DIRECTION_, so a unit and a direction must not be
     * compared against each other's constants.
     */
    final static char MOVE_UNIT_TABLE = 'T';
    final static char MOVE_UNIT_PAGE = 'P';
    final static char MOVE_UNIT_ROW = 'R';

    final static char MOVE_DIRECTION_BEGIN = 'B';
    final static char MOVE_DIRECTION_PREV = 'P';
    final static char MOVE_DIRECTION_NEXT = 'N';
    final static char MOVE_DIRECTION_END = 'E';

    /**
     * These are one-character Strings, not chars, so comparisons need equals. Using == would
     * compare references.
     */
    final static String END_COND_EVAL_BEFORE = "B";
    final static String END_COND_EVAL_AFTER = "A";
    final static String END_COND_EVAL_IMMIDIATE = "I";

    /**
     * Three states for opening a window: none, in process and over.
     */
    final static char OPENWIN_STATE_NONE = 'N';
    final static char OPENWIN_STATE_INPROCESS = 'I';
    final static char OPENWIN_STATE_OVER = 'O';

    /**
     * Ends in an underscore, so a suffix appended to it stays separated from the prefix.
     */
    final static String MG_THREAD = "MG_THREAD_";

    /**
     * Argument kinds: field, expression or literal value, each a distinct letter.
     */
    final static char ARG_TYPE_FIELD = 'F';
    final static char ARG_TYPE_EXP = 'E';
    final static char ARG_TYPE_VALUE = 'V';

    /**
     * Plain int literals, so code that uses them holds inlined copies until recompiled.
     */
    final static int CLIENT_VER = 9;
    final static int CLIENT_SUB_VER = 17;

    /**
     * Two modes for null arithmetic, 'N' for nullify and 'U' for use default.
     */
    final static char NULL_ARITH_NULLIFY = 'N';
    final static char NULL_ARITH_USE_DEF = 'U';

    /**
     * Four consecutive values from 1 to 4, one per side: top, bottom, left, right.
     */
    final static int STYLE_PROP_TOP = 1;
    final static int STYLE_PROP_BOTTOM = 2;
    final static int STYLE_PROP_LEFT = 3;
    final static int STYLE_PROP_RIGHT = 4;

    /**
     * Three style states: default 'D', mouse over 'O' and mouse down 'W'.
     */
    final static char STYLE_CSS_DEFAULT = 'D';
    final static char STYLE_CSS_MOUSE_OVER = 'O';
    final static char STYLE_CSS_MOUSE_DOWN = 'W';

    /**
     * These match the common browser keyCode values. Arrows run 37 to 40 (left, up, right, down),
     * and 33 to 36 cover page up, page down, end and home.
     */
    final static int KEY_DOWN = 40;
    final static int KEY_RIGHT = 39;
    final static int KEY_UP = 38;
    final static int KEY_LEFT = 37;
    final static int KEY_HOME = 36;
	final static int KEY_END = 35;
	final static int KEY_PG_DOWN = 34;
	final static int KEY_PG_UP = 33;
	/**
	 * KEY_BACKSPACE and KEY_BACK below are both 8. Two case labels in one switch cannot use both.
	 */
	final static int KEY_BACKSPACE = 8;
    final static int KEY_F12 = 123;
    /**
     * F1 to F12 span 112 to 123, twelve consecutive codes, so a test such as code >= KEY_F1 &&
     * code <= KEY_F12 covers every function key.
     */
    final static int KEY_F1 = 112;
	/**
	 * Digit and letter codes equal the ASCII codes of '0'-'9' and 'A'-'Z'. For example, the range
	 * KEY_A to KEY_Z spans 90 - 65 + 1 = 26 letters.
	 */
	final static int KEY_9 = 57;
	final static int KEY_0 = 48;
	final static int KEY_Z = 90;
	final static int KEY_A = 65;
    final static int KEY_DELETE = 46;
    final static int KEY_INSERT = 45;
	final static int KEY_BACK = 8;
	final static int KEY_TAB = 9;
	final static int KEY_RETURN = 13;
	final static int KEY_ESC = 27;
	final static int KEY_CAPS_LOCK = 20;

    /**
     * Three unload states: none 'N', pending 'P' and in process 'I'.
     */
    final static char UNLOAD_STATE_NONE = 'N';
    final static char UNLOAD_STATE_PENDING = 'P';
    final static char UNLOAD_STATE_INPROCESS = 'I';

    /**
     * TOP_LEVEL_CONTAINER is 0. BLOB_HEADER_LEN is 10 and BLOB_PREFIX_ELEMENTS_COUNT is 4.
     */
    final static int TOP_LEVEL_CONTAINER = 0;
    final static int BLOB_HEADER_LEN = 10;
    final static int BLOB_PREFIX_ELEMENTS_COUNT = 4;

    /**
     * The name string "MG_HYPER_ARGS", written in upper case with underscores.
     */
    final static String MG_HYPER_ARGS = "MG_HYPER_ARGS";
}
