/*
 * Holds one field's definition, parsed from an XML "fldh" element, and a cached copy of the
 * field's value in its data view's current record. fillData finds the element and initElements
 * reads its attribute pairs, then setLengths works out the storage lengths. Reads are lazy:
 * invalidate marks the cache stale, and getValue, isNull and loadVec reload it through
 * takeValFromRec. Writes go through setValue, which pads or truncates the value, compares it with
 * the stored one, updates record flags, stores it and may run the attached Recompute; compute
 * evaluates the init expression before writing. Controls registered through setControl are
 * refreshed from getDispValue.
 */
package browserClient;

import java.util.Vector;

/**
 * The cached value and isNull describe whichever record was current when takeValFromRec last ran;
 * invalidate makes the next read load them again.
 */
public class Field implements ConstInterface, PICInterface, ExpressionInterface, MsgInterface{
    /**
     * Key into the Record's per-field values and flags; every record access in this class passes
     * it.
     */
    private int id;

    protected int getId() {
        return id;
    }
    /**
     * Single-character type code; the code here handles 'A', 'N', 'D', 'T', 'V', 'O' and 'B', and
     * 'M' is turned into 'A' while parsing, with isMemo set.
     */
    private char type;
    /**
     * For 'V' fields, the type code and length of each cell; getCellsType and getVecCellsSize fall
     * back to the field's own type and size otherwise.
     */
    private char vecCellsType;
    private int vecCellsSize;
    private boolean virtual;
    /**
     * Checked against virtual at the moment the "param" attribute is read, so the check only sees
     * virtual when the "virtual" attribute came earlier in the element.
     */
    private boolean param = false;
    private boolean virAsReal = false;
    private boolean lnkCreate = false;
    private String virtVal = null;
    /**
     * For 'N', 'D' and 'T' fields this holds the Base64-decoded hex form unless the debug level is
     * above 1; getValue may also fill it lazily with the magic default.
     */
    private String nullValue = null;
    private String nullDisplay = null;
    private boolean nullDefault = false;
    private boolean nullAllowed = false;
    /**
     * Resolved from the "init" attribute; when present, compute evaluates it and invalidate always
     * marks the cached value stale.
     */
    private Expression initExp = null;
    /**
     * Created in the constructor so that a "link_exp" attribute can set its value during parsing.
     */
    private YesNoExp linkExp = null;
    private String picture = null;
    /**
     * Maximum value length; setValue pads or truncates to it, and setLengths replaces it for every
     * type except 'A'.
     */
    private int size = 0;
    private String defaultValue = null;
        // set value to field and refresh dependencies
    protected void setValueAndStartRcmp(String value, boolean isNull, boolean modified, boolean updated){
       setValue(value, isNull, modified, updated, !virtual);
       if ( modified && task != null && form != null)
            form.refreshOnExpressions();
    }
    /**
     * The vector alternates attribute name and value, so it must have an even length. Order
     * matters: "nullvalue" and "defaultvalue" branch on type, 'A' padding uses size, and the 'V'
     * default branch uses vecCellsType, so those attributes must come first.
     */
    private void initElements(Vector vector){
        for ( int i = 0; i < vector.size(); i+=2){
            String attrName = (String) vector.elementAt(i);
            String attrVal  = (String)vector.elementAt(i+1);
            if (attrName.equals("type")){
                // Only the first character is used, so an empty value would throw.
                type = attrVal.charAt(0);
                // memo fields are handled as alphanumeric fields
                if(type == 'M'){
                  type = 'A';
                  isMemo = true;
                }
            } else if (attrName.equals("virtual")){
                virtual = XMLparser.getInt(attrVal) != 0;
            } else if (attrName.equals("param")){
                param = XMLparser.getInt(attrVal) != 0;
                if (!virtual && param)
                    throw new java.lang.Error("in Field.initElements(): non virtual field is defined as a parameter");
            } else if (attrName.equals("vir_as_real")){
                virAsReal = XMLparser.getBoolean(attrVal);
            } else if (attrName.equals("link_create")){
                lnkCreate = XMLparser.getBoolean(attrVal);
            } else if (attrName.equals("size")){
                size = XMLparser.getInt(attrVal);
                // A bad size is only logged; parsing goes on and setLengths may still override it.
                if (size <= 0)
                    clientManager.writeErrorToLog("in Field.initElements(): size must be greater than zero");
            } else if (attrName.equals("nullvalue")){
                // The first else belongs to the debug-level test, the second to the type test:
                // 'N', 'D' and 'T' values are Base64-decoded to hex unless debugging, and other
                // types are kept as given.
                if (type == 'N' || type == 'D' || type == 'T')
                    if (environment.getDebugLevel() > 1)
                        nullValue = xmlParser.ChangeSpecial(attrVal);
                    else
                        nullValue = xmlParser.ChangeSpecial(Base64.decodeToHex(attrVal));
                else
                    nullValue = xmlParser.ChangeSpecial(attrVal);
            } else if (attrName.equals("nulldisplay")){
                nullDisplay = xmlParser.ChangeSpecial(attrVal);
            } else if (attrName.equals("nulldefault")){
                nullDefault = DisplayConvertor.toBoolean(attrVal);
            } else if (attrName.equals("defaultvalue")){
                defaultValue = xmlParser.ChangeSpecial(attrVal);
                // Alphanumeric defaults are passed through padStr with the field size, so "size"
                // has to be parsed first.
                if (type == 'A')
                    defaultValue = xmlParser.padStr(defaultValue, size);
                else if (type == 'O' || type == 'B') {
                        if (defaultValue.length() == 0 && type != 'O' && type != 'V')
                            defaultValue = null;
                        else if ( type == 'O' )
                               defaultValue = XMLparser.addDefaultBlobPrefix(defaultValue);
                } else if (type == 'N' || type == 'D' || type == 'T' || (type == 'V' && (vecCellsType == 'N' || vecCellsType == 'D' || vecCellsType == 'T')))
                        if (environment.getDebugLevel() > 1)
                            defaultValue = xmlParser.ChangeSpecial(attrVal);
                        else
                            defaultValue = xmlParser.ChangeSpecial(Base64.decodeToHex(attrVal));
            } else if (attrName.equals("link_exp")){
                linkExp.setVal(task, attrVal);
            } else if (attrName.equals("nullallowed")){
                nullAllowed = DisplayConvertor.toBoolean(attrVal);
            } else if (attrName.equals("db_modifiable")){
                dbModifiable = DisplayConvertor.toBoolean(attrVal);
            } else if (attrName.equals("table_name")){
                tableName = xmlParser.ChangeSpecial(attrVal);
            } else if (attrName.equals("var_name")){
                varName = xmlParser.ChangeSpecial(attrVal);
            } else if (attrName.equals("init")){
                // The expression id is looked up in the task at parse time.
                int expId = XMLparser.getInt(attrVal);
                initExp = task.getExpById(expId);
            } else if (attrName.equals("name")){
                // the name attribute is ignored
            } else if (attrName.equals("picture")){
                picture = xmlParser.ChangeSpecial(attrVal);
            } else if (attrName.equals("vec_cells_attr")){
                vecCellsType = attrVal.charAt(0);
            } else if (attrName.equals("vecCellsSize")){
                vecCellsSize = Integer.parseInt(attrVal);
            }else {
                // Unknown attributes are logged and skipped rather than stopping the parse.
                clientManager.writeErrorToLog("There is no such tag in Field class. Insert case to Field.initElements for " + attrName);
            }
        }
        // Runs after every attribute is read so that type, size and vecCellsType are all known;
        // for example an 'N' field ends up with size equal to twice the significant number size,
        // whatever "size" said.
        setLengths(type, false);
        // Drops any parsed vector cache so the next vector access parses it again.
        vec = null;
        // A nullable field with a null default and no null display shows an empty string instead
        // of the magic default in getDispValue.
        if (nullAllowed && nullDefault && nullDisplay == null){
            nullDisplay = "";
        }
    }
    /**
     * The control table is created on first use, and a control already in it is not added twice.
     */
    protected void setControl(Control ctrl){
        if (ctrlTab == null)
            ctrlTab = new ControlTable(clientManager);
        if (!ctrlTab.contains(ctrl))
            ctrlTab.addControl(ctrl);
    }
    private String tableName = null;
    private String varName = null;
    /**
     * Set through setRecompute; setValue runs it after a modifying or computed write.
     */
    private Recompute recomp = null;
    private ControlTable ctrlTab = null;
    private DataView dv = null;
    /**
     * Cached value for the current record; getValue may overwrite it with the null or magic
     * default substitute.
     */
    private String value = null;
    private boolean isNull = false;
    /**
     * Captured when a stale value is reloaded (or set by compute), so getPrevValue reports the
     * value from before the current edit.
     */
    private String prevValue = null;
    private boolean recomputed;
    /**
     * Starts true so the first read loads from the record; setValue and takeValFromRec clear it.
     */
    private boolean invalidValue = true;
    /**
     * True only while compute is evaluating initExp; the finally block resets it even when
     * evaluation throws.
     */
    private boolean inEvalProcess = false;

    protected boolean isInEvalProcess() {
        return inEvalProcess;
    }
    private boolean dbModifiable = true;
    private Task task = null;
    protected Task getTask(){
        return task;
    }
    private Form form = null;
    /**
     * Space buffer used by setValue to pad 'A' values; its length is set by setLengths.
     */
    private char[] spaces = null;
    private VectorType vec = null;
    /**
     * Kept false by setCellVecValue while it writes the vector back, so setValue keeps the already
     * updated cell cache.
     */
    private boolean clearVecObj = true;
    private boolean isMemo = false;
    private final ClientManager clientManager;
    private final XMLparser xmlParser;

    /**
     * Takes the task, client manager, parser and environment from the data view, so the view must
     * already have its task.
     */
    protected Field(DataView inputDataView, int id){
        dv = inputDataView;
        this.id = id;
        task = dv.getTask();
        clientManager = task.getClientManager();
        xmlParser = clientManager.getXMLParser();
        environment = clientManager.getEnvironment();
        // default_date is static, so it holds the value worked out by the most recently built
        // Field; getMagicDefaultValue('D') returns it.
        default_date = clientManager.getDisplayConvertor().disp2mg("693961", null, new PIC("6", 'N', clientManager, task.getCompIdx()), task.getCompIdx());
        utilStrByteMode = clientManager.getUtilStrByteMode();
        linkExp = new YesNoExp(false);
    }

    // the raw value of the "nullvalue" attribute, null when absent
    protected String getNullValue(){
        return nullValue;
    }
    protected String getMagicDefaultValue(){
        return getMagicDefaultValue(type);
    }

    private static String default_date;

    private final UtilStrByteMode utilStrByteMode;
    private final Environment environment;

    /**
     * Built-in empty value for a type code; 'V' and 'O' share the blob empty value, and any
     * unlisted code, 'M' included, gives null.
     */
    protected static String getMagicDefaultValue(char fieldType){
        final String value;

        switch (fieldType) {
            case 'A':
                value = "";
                break;
            case 'N':
            case 'T':
                value = "FF00000000000000000000000000000000000000";
                break;
            case 'D':
                value = default_date;
                break;
            case 'V':
            case 'O':
                value = XMLparser.getEmptyValue(true);
                break;
            case 'B':
                value = "0";
                break;
            default:
                value = null;
                break;
        }

        return value;
    }

    /**
     * Named values for invalidate's clearFlags argument.
     */
    protected static final boolean CLEAR_FLAGS = true;
    protected static final boolean LEAVE_FLAGS = false;

    /**
     * Real fields, virtuals computed as real and fields with an init expression are always marked
     * stale. A plain virtual keeps its cached value unless uninit is set. FLAG_UPDATED and
     * FLAG_MODIFIED are the ones setUpdated and setModified set.
     */
    protected void invalidate(boolean uninit, boolean clearFlags){
        Record currRec = dv.getCurrRec();
        if (!virtual || virAsReal || initExp != null || uninit)
            invalidValue = true;
        // Without a current record only the stale mark is set and no flags are touched.
        if (clearFlags && currRec != null){
            currRec.clearFlag(id, Record.FLAG_UPDATED);
            currRec.clearFlag(id, Record.FLAG_MODIFIED);
        }
    }

    /**
     * Needs a current record; the field flag and the record's own updated state are both set.
     */
    protected void setUpdated(){
        Record currRec = dv.getCurrRec();
        currRec.setFlag(id, Record.FLAG_UPDATED);
        currRec.setUpdated();
    }

    /**
     * Truncates or pads the value, compares it with what the record holds, and writes it to the
     * record only for modifying writes, computed changes or new records. When none of these holds,
     * only this.value changes, so the next reload brings back the stored value.
     */
    private void setValue(String value, boolean isNull, boolean setModified, boolean setUpdated, boolean fillRecDataDependents){
        int srcLen;
        boolean equal = false;
        // Holds the room left, this.size minus the value's length. For example, with size 5, "ab"
        // leaves 3 and is padded to "ab   ", while "abcdefg" leaves -2 and is cut to "abcde"; 'O'
        // and 'V' are never cut.
        int size = 0;
        boolean compute = false;
        if (form == null)
            form = task.getForm();

        Record currRec = dv.getCurrRec();
        if (currRec == null)
            throw new java.lang.Error(clientManager.getMessageString(RT_STR_NO_RECS_IN_RNG));
        // Writes to real fields are dropped in mode 'E' unless the environment allows updates in
        // query mode, and while the record is both force-updating and computing, the state this
        // method sets around its own computed recompute.
        if (!isVirtual() && ((task.getMode() == 'E' && !environment.allowUpdateInQueryMode(task.getCompIdx())) ||
                (currRec.inForceUpdate() && currRec.inCompute())))
            return;

        // In a DBCS locale lengths are counted in bytes through lenB, and cutting uses leftB.
        if (utilStrByteMode.isLocaleDefLangDBCS()){
                size = this.size - utilStrByteMode.lenB(value);
                if (type == 'O' || type == 'V' || size >= 0)
                    this.value = value;
                else
                    this.value = utilStrByteMode.leftB(value, this.size);

                if (type == 'A' && size > 0)
                       this.value = value + new String(spaces, 0, size);
        } else {
            if (value != null){
                srcLen= value.length();
                size = this.size - srcLen;
            }

            // A null value skips the length check and is stored as null.
            if (value == null || type == 'O' || type == 'V' || size >= 0){
                this.value = value;
            } else {
                this.value = value.substring(0, this.size);
            }
            if (type == 'A' && size > 0){
                this.value =  value + new String(spaces, 0, size);
            }

        }

        // If the comparison throws a parse error, the value is replaced by the magic default and
        // equal stays false, so the write counts as a change.
        String oldValue = currRec.getFieldValue(id);
        try {
            equal = ExpressionEvaluator.mgValsEqual(this.value, isNull, type, oldValue, currRec.isNull(id), type, clientManager);
        } catch (NumberFormatException e){
            this.value = getMagicDefaultValue();
        } catch (StringIndexOutOfBoundsException e2) {
            this.value = getMagicDefaultValue();
        }
        // Dropping the vector cache makes the next cell access parse the new value.
        if (clearVecObj)
            vec = null;
        // The first write after invalidation clears any updated and modified flags left from
        // before.
        if (invalidValue){
            invalidValue = false;
            currRec.clearFlag(id, Record.FLAG_UPDATED);
            currRec.clearFlag(id, Record.FLAG_MODIFIED);
        }
        // Link-create only applies during record computation for writes that do not mark the field
        // modified, and not while the form is restoring or execution is stopped.
        boolean linkCreate = lnkCreate && currRec.inCompute() && !setModified && (form == null || !form.inRestore())  && !clientManager.getEventsManager().stopExecution();
        // A changed value in an existing record counts as computed for virtual or link-create
        // fields, which makes it stored and recomputed below.
        if ((virtual || linkCreate) && !currRec.isNewRec() && !equal)
            compute = true;
        // Controls of tasks that have not started yet are refreshed at once.
        if (clientManager.tasksNotStarted() > 0)
            forceRefFieldCtrls();
        // Controls of a virtual field with an init expression are forced to refresh when its value
        // changes before the form has been refreshed.
        if (virtual && hasInitExp() && !equal && ctrlTab != null && form != null && !form.formRefreshed()){
            for ( int i =0; i < ctrlTab.getSize(); ++i ){
                Control c = ctrlTab.getCtrl(i);
                c.forceRefresh();
            }
        }
        // The null flag, the cached isNull and the cursor-modified flag are updated together with
        // the stored value.
        if (setModified || compute || currRec.isNewRec()){
            if (isNull)
                currRec.setFlag(id, Record.FLAG_NULL);
            else
                currRec.clearFlag(id, Record.FLAG_NULL);
            this.isNull = isNull;
            if (setUpdated)
                currRec.setFlag(id, Record.FLAG_CRSR_MODIFIED);
            currRec.setFieldValue(id, this.value, fillRecDataDependents);
            if (recomp != null && (setModified || compute)){
                // For computed writes the record is held in force-update mode during the
                // recompute, and finally turns it off again even if the recompute throws.
                try {
                    if (compute)
                        currRec.setInForceUpdate(true);
                    recomp.execute(currRec);
                } finally {
                    if (compute)
                        currRec.setInForceUpdate(false);
                }
            }
        }
        // Marked only after the value is stored and any recompute has run.
        if (setModified)
            this.setModified();
    }

    protected void setRecomputed(){
        recomputed = true;
    }

    /**
     * Falls back from the captured value to the parsed default and then to an empty value, using
     * the blob form for 'O' and 'V'.
     */
    protected String getPrevValue(){
        if (prevValue != null)
            return prevValue;
        else if (defaultValue != null)
            return defaultValue;
        else
            return XMLparser.getEmptyValue(type == 'O' || type == 'V');
    }

    protected char getCellsType(){
        if (type == 'V')
            return vecCellsType;
        else
            return type;
    }

    protected boolean isUpdated(){
        Record currRec = dv.getCurrRec();
        return currRec.isFldUpdated(id);
    }


    protected boolean nullAllowed(){
        return nullAllowed;
    }

    protected boolean getDbModifiable() {
        return dbModifiable;
    }

    /**
     * True only when a Recompute is attached and reports itself as server-side.
     */
    protected boolean isServerRcmp(){
        if (recomp != null && recomp.isServerRcmp())
            return true;
        else
            return false;
    }

    protected boolean virAsReal(){
        return virAsReal;
    }

    /**
     * Writes the result to vecCellsSize when cell is true and to size otherwise. len starts at
     * size, so for a type not listed the current size is kept, or copied into vecCellsSize for a
     * cell.
     */
    protected void setLengths(char fType, boolean cell){
        int len = size;

        switch (fType){
            case 'A':
            case 'M':
                if (cell){
                    len = vecCellsSize;
                    spaces = new char[vecCellsSize];
                } else {
                    spaces = new char[size];
                }
                for (int i = 0; i < spaces.length; i++) {
                    spaces[i] = ' ';
                }
                break;
            case 'V':
                // A vector field is unbounded; for its cells the method calls itself with the cell
                // type, so a vector of 'A' cells with vecCellsSize 10 gets a 10-space buffer and
                // keeps 10.
                len = Integer.MAX_VALUE;
                if (cell==false){
                    setLengths(vecCellsType, true);
                }else{
                    len = 24;
                }
                break;
            case 'O':
                if (cell){
                    len = 24;
                } else {
                    len = Integer.MAX_VALUE;
                }
                break;
            case 'N':
            case 'D':
            case 'T':
                len = environment.getSignificantNumSize() * 2;
                break;
            case 'B':
                if (cell)
                    len = 4;
                else
                    len = 1;
                break;
            default:
                break;
        }
        if (cell)
            vecCellsSize = len;
        else
            size = len;
    }

    protected boolean isTypeMemo(){
        return isMemo;
    }

    protected String getTableName(){
        if (tableName == null)
            return "";
        else
            return tableName;
    }

    protected String getVarName(){
        if (varName == null)
            return "";
        else
            return varName;
    }

    protected String getNullDisplay(){
        return nullDisplay;
    }

    /**
     * Reloads the value and parses the cells if needed, then reads one cell; throws for non-vector
     * fields.
     */
    protected String getVecCellValue(int idx){
        if (type == 'V'){
            loadVec();
            return vec.getVecCell(idx);
        } else
            throw new java.lang.Error("in Field.getVecCellValue field is not a vector");
    }

    /**
     * Reloads an invalidated value from the current record and parses the cell cache if there is
     * none. A null or empty vector starts from the cell defaults, not from the stored value.
     */
    private void loadVec(){
        if (invalidValue)
            takeValFromRec();
        if (vec == null){
            if (isNull() || !VectorType.validateBlob(value))
                vec = new VectorType(vecCellsType, defaultValue, isNullDefault(), nullAllowed(), vecCellsSize, clientManager.getGUIManager().getCharset());
            else
                vec = new VectorType(value, clientManager.getGUIManager().getCharset());
        }
    }

    protected void setRecompute(Recompute rcmp){
        recomp = rcmp;
    }

    /**
     * Changes one cell in the parsed vector and, only if the cell changed, writes the whole vector
     * back as a modifying write, which can trigger recompute and form refresh.
     */
    protected boolean setCellVecValue(int cellIdx, String value, boolean setModified){
        if (type == 'V'){
            loadVec();
            boolean updated = vec.setVecCell(cellIdx, value, setModified);
            if (updated){
                clearVecObj = false;
                setValueAndStartRcmp(vec.toString(), false, true, false);
                clearVecObj = true;
            }
            return updated;
        } else
            throw new java.lang.Error("in Field.setVecCell the field is not a vector");
    }


    protected boolean isNullDefault(){
        return nullDefault;
    }

    protected void setModified(){
        Record currRec = dv.getCurrRec();
        currRec.setFlag(id, Record.FLAG_MODIFIED);
    }

    protected boolean hasInitExp(){
        if (initExp == null)
            return false;
        else
            return true;
    }

    protected boolean hasNullDisplayValue(){
        if (nullDisplay == null)
            return false;
        else
            return true;
    }

    /**
     * With old-value evaluation on, the original record is read and nothing is cached. Otherwise a
     * null value is replaced: with nulls allowed it is null when showNullValue is set and null
     * arithmetic is 'N', else nullValue; without nulls it is the magic default.
     */
    protected String getValue(boolean showNullValue){
        if (task.getEvalOldValues())
            return getOriginalValue();
        if (invalidValue)
            takeValFromRec();
        if (isNull){
            if (nullAllowed){
                if (showNullValue && task.getNullArithmetic() == 'N')
                    value = null;
                else {
                    // The magic default is kept in nullValue, so later calls reuse it.
                    if (this.nullValue == null)
                        this.nullValue = getMagicDefaultValue();
                    value = nullValue;
                }
            } else
                value = getMagicDefaultValue();
        }
        return value;
    }

    private String getOriginalValue(){
        Record originalRec = dv.getOriginalRec();
        if (originalRec.isNull(id))
            return getMagicDefaultValue();
        else
            return originalRec.getFieldValue(id);
    }

    protected void updateDisplay(){
        if (ctrlTab != null){
            for (int controlIndex = 0; controlIndex < ctrlTab.getSize(); ++controlIndex) {
                Control control = ctrlTab.getCtrl(controlIndex);
                if (!control.getForm().inRefreshDisplay()) {
                    control.resetPrevVal();
                    control.setValue(getDispValue());
                }
            }
        }
    }

    protected String getDispValue(){
        if (isNull()){
            if (nullDisplay != null)
                return nullDisplay;
            else
                return getMagicDefaultValue();
        } else
            return getValue(false);
    }

    /**
     * A plain virtual field keeps its cached value on a new record; with defExpEval the caller
     * gets null and must evaluate the default itself.
     */
    protected String getNewRecValue(boolean defExpEval){
        if (virtual && initExp == null)
            return value;
        if (defExpEval)
            return null;
        else
            return getDefaultValue();
    }

    /**
     * Order: the null value when nulls are the default and one is defined, then the parsed
     * default, then the magic default; vector fields always use the magic default.
     */
    protected String getDefaultValue(){
        String value = null;
        if (type != 'V'){
            if (nullDefault && nullValue != null)
                value = nullValue;
            else if (defaultValue != null)
                value = defaultValue;
            else
                value = getMagicDefaultValue();
        } else {
            value = getMagicDefaultValue();
        }
        return value;
    }

    /**
     * The same order as getDefaultValue, but for a vector the final fallback is the cell type's
     * magic default.
     */
    protected String getCellDefaultValue(){
        String value = null;
        if (type == 'V'){
            if (nullDefault && nullValue != null)
                value = nullValue;
            else if (defaultValue != null)
                value = defaultValue;
            else
                value = getMagicDefaultValue(vecCellsType);
        } else {
            value = getDefaultValue();
        }
        return value;
    }

    protected char getType(){
        return type;
    }

    protected int getSize(){
        return size;
    }

    /**
     * With varName "x", a parameter gives "Parameter.x", a virtual field gives "Virtual.x", and a
     * real field in table "T" gives "T.x".
     */
    protected String getName(){
        if (param)
            return "Parameter." + getVarName();
        if (virtual)
            return "Virtual." + getVarName();
        return getTableName() + "." + getVarName();
    }

    protected int getVecCellsSize(){
        if (type == 'V')
            return vecCellsSize;
        else
            return size;
    }

    /**
     * Returns the first registered control that belongs to this field's own task, or null.
     */
    protected Control getCtrl(){
        if (ctrlTab != null){
            for (int i = 0; i < ctrlTab.getSize(); ++i){
                Control ctrl = ctrlTab.getCtrl(i);
                if (ctrl.getTask() == task)
                    return ctrl;
            }
            return null;
        }
        return null;
    }

    protected boolean isParam(){
        return param;
    }

    /**
     * Refreshes only controls of other tasks that have not started.
     */
    protected void forceRefFieldCtrls(){
        if (ctrlTab != null){
            for (int i = 0; i < ctrlTab.getSize(); ++i){
                Control ctrl = ctrlTab.getCtrl(i);
                if (ctrl.getTask() != task && !ctrl.getTask().isStarted())
                    ctrl.forceRefresh();
            }
        }
    }

    protected boolean isModified(){
        Record currRec = dv.getCurrRec();
        return currRec.isFldModified(id);
    }

    /**
     * Expects setControl to have run at least once, because ctrlTab is created there.
     */
    protected void removeControl(Control ctrl){
        ctrlTab.removeControl(ctrl);
    }

    protected boolean isVirtual(){
        return virtual;
    }

    /**
     * True only when the link expression's value is set and the record marks this field's link as
     * invalid.
     */
    protected boolean isLinkInvalid(){
        Record currRec = dv.getCurrRec();
        if (linkExp.getVal() && currRec.isLinkInvalid(id))
            return true;
        return false;
    }

    protected boolean isOriginalValueNull(){
        Record originalRec = dv.getOriginalRec();
        return originalRec.isNull(id);
    }

    /**
     * Reloads a stale value first, so the result matches the current record.
     */
    protected boolean isNull(){
        if (task.getEvalOldValues())
            return isOriginalValueNull();
        if (invalidValue)
            takeValFromRec();
        return(isNull);
    }

    protected String getPicture(){
        return picture;
    }

    /**
     * Looks for the element's closing "/>" from the parser's current position, moves past the
     * "fldh" tag name, parses the attributes, then moves the position past "/>".
     */
    protected void fillData(){
        int ind = xmlParser.getXMLdata().indexOf("/>", xmlParser.getCurrIndex());

        if  ((ind != -1) && (ind < xmlParser.getXMLdata().length()) )
        {
            String sub = xmlParser.getXMLsubstring(ind);
            int start  = sub.indexOf("fldh")+4;
            xmlParser.add2CurrIndex(start);
            initElements(XMLparser.getTokens(xmlParser.getXMLsubstring(ind), "\""));
            xmlParser.setCurrIndex(ind+2);
        }
        else
            clientManager.writeErrorToLog("in Command.FillData() out of string bounds");
    }

    /**
     * prevValue is captured only on a reload of a stale value, so repeated reloads do not
     * overwrite it.
     */
    protected void takeValFromRec(){
        Record currRec = dv.getCurrRec();
        value = currRec.getFieldValue(id);
        isNull = currRec.isNull(id);
        if (invalidValue){
            prevValue = value;
            invalidValue = false;
        }
        vec = null;
    }

    /**
     * Starts from the current value and evaluates the init expression or link-create default only
     * when the conditions below hold, then writes the result; expMustExist makes it a modifying
     * write.
     */
    protected void compute(final boolean expMustExist){
        String newValue = getValue(false);
        boolean newValIsNull = this.isNull;
        Record currRec = dv.getCurrRec();
        boolean linkCreate = lnkCreate && currRec.inCompute() && !expMustExist;
        if (form == null)
            form = task.getForm();
        if ((form != null && form.inRestore()) || clientManager.getEventsManager().stopExecution())
            linkCreate = false;
        // Needs a form that is not restoring, a field that is not virtual-as-real, a reason to
        // compute, and either client-side computing or a record state that permits it.
        if (!virAsReal &&
            (form != null && !form.inRestore()) &&
            (virtual || expMustExist || linkCreate || (currRec.isNewRec() && !currRec.isComputed())) &&
            (dv.computeByClient() || !currRec.inCompute() || linkCreate || currRec.lateCompute())) {
                if (initExp != null){
                    try {
                        inEvalProcess = true;
                        newValue = initExp.evaluate(type, size);
                    } finally {
                        inEvalProcess = false;
                    }

                    // A null result keeps the current value, and keeps the null flag only if the
                    // field allows nulls.
                    newValIsNull = newValue == null;
                    if (newValIsNull){
                        newValue = getValue(false);
                        if (!nullAllowed)
                            newValIsNull = false;
                    }
                } else if (linkCreate)
                    newValue = getDefaultValue();
        }
        // Reached with invalidValue set when getValue took the original-record path, which skips
        // the reload.
        if (invalidValue)
            prevValue = newValue;
        // Record dependents are filled only for real fields whose expression had to be evaluated.
        setValue(newValue, newValIsNull, expMustExist, false, expMustExist && !virtual);
    }
}
