/*
 * Holds a vector of cells of one type that is read from, and written back to, a comma-separated
 * flat string whose header comes after a blob prefix. A vector built from a string stays unparsed
 * until a cell is read or written. Until then, the static parsers read the type, size and cell
 * size straight from the string, and init builds the cells, dataBuf and nullBuf on first use.
 * setVecCell keeps the cell list, the fixed-width dataBuf and the one-char-per-cell nullBuf in
 * step, and toString rebuilds the flat string from them. adjustToFit recasts a parsed vector to a
 * target vector field's cell type, size and defaults.
 */
package browserClient;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The type letter in cellsAttr picks each branch below: 'O' and 'V' cells keep a blob prefix
 * beside variable-length data, 'N', 'D' and 'T' go through Record's byte-stream conversions, 'A'
 * cells are space-padded, 'A' and 'M' text is decoded with charSet when parsed, and 'B' and 'L'
 * hold a one-char flag.
 */
public class VectorType implements ConstInterface, ExpressionInterface {

    /**
     * Written as one joined token right after the blob prefix; validateBlob compares it
     * case-insensitively, and the _LEN constants must equal the string lengths for that compare
     * and for the offsets in init.
     */
    public final static String BLOB_TABLE_STR = "MGBT";
    public final static long BLOB_TABLE_STR_LEN = 4;
    public final static String VECTOR_STR = "MGVEC";
    public final static long VECTOR_STR_LEN = 5;
    /**
     * buildHeadersString writes this twice into the header; init only skips both copies.
     */
    public final static int VERSION = 1;
	// global blob size
	public final static int EMPTY_BLOB_PREFIX_LEN = 7;
	/**
	 * Number of '\0' chars setVecCell appends to dataBuf for each blob cell it adds when growing;
	 * blob data itself lives in the cells.
	 */
	public final static int BLOB_TYPE_STRUCT_SIZE = 24;

    // BLOB serialization (according to XML)
    protected class CellElement{
        // cell data
        protected String data;
        /**
         * getVecCell checks this flag, while isCellNull reads the matching char in nullBuf
         * instead.
         */
        protected boolean isNull;
        // <blobPrefix> 7 places separated by "," 
        String blobFieldPrefix;
        /**
         * Used for non-blob cells, whose blobFieldPrefix stays null.
         */
        protected CellElement(String data, boolean isNull){
            this.data = data;
            this.isNull = isNull;
        }
        /**
         * Used for 'O' and 'V' cells; the prefix is kept apart so getVecCell can rejoin it with
         * ';' and getBlobsBuf can write it as its own fields.
         */
        protected CellElement(String data, boolean isNull, String blobFieldPrefix){
            this.data = data;
            this.isNull = isNull;
            this.blobFieldPrefix = blobFieldPrefix;
        }

    }

    // vector header
    private char       cellsAttr;     
    /**
     * Before init the type letter is read from the flat string, so asking for the type does not
     * trigger a full parse.
     */
    public char getCellsAttr(){
        if (!initialized)
            return getCellsAttr(originalflatData);
        else 
            return cellsAttr;
    }
    /**
     * Throws Error when the identifier check fails; getCellSize gets the same failure through its
     * first call.
     */
    public static char getCellsAttr(String flatData){
        if (validateBlob(flatData)){

            // After the prefix the tokens are the joined identifier, the two versions, then the
            // type letter, so three are skipped and the fourth token's first char is the type.
            StringTokenizer st = new StringTokenizer(flatData.substring(XMLparser.blobPrefixLength(flatData) ),",");

            st.nextToken();
            st.nextToken();
            st.nextToken();
            return st.nextToken().charAt(0);
        }
        else{
            //the compressed blob is not of a legal form
            throw new Error("in static getCellsAttr the blob is in the wrong format");
        }
        
    }
    // handles blob formating
    public String toString(){
        // Initialized output is the fixed prefix 0,0,'\0',type; followed by the header, dataBuf,
        // the null flags, the blob entries for 'O' and 'V', and the table identifier as a trailer.
        // For two 'A' cells of size 3 holding "ab " and a null cell, the data part is "ab " plus
        // three '\0' chars and the null part is '\0' then '\1'.
        String stub = "";
        if (initialized) {
            stub += 0;//stubLength
            stub += ",";
            stub += 0;//stubNumber
            stub += ",";
            stub += '\0';
            stub += ",";
            stub += cellsAttr;
            stub += ";";
            stub += buildHeadersString();
            
            stub +=  dataBuf.toString();
            stub += ",";
            stub += nullBuf.toString();
            stub += ",";
            // Only blob types write per-cell entries, since their data is not held in the
            // fixed-width dataBuf.
            if (cellsAttr=='O' || cellsAttr=='V')
                stub += getBlobsBuf();
            stub += BLOB_TABLE_STR;
        }
        else // in case Vector wasn't initialized return the original data
            stub = originalflatData;
        
        return stub;
    }
    
    // stub construct
    public VectorType(char cellsAttr, String cellsDefaultVal, boolean cellsIsNullDefault, boolean allowNull, long cellSize, 
                          String charSet){
        // Creates an empty vector that is already initialized, so no flat string is ever parsed
        // for it.
        this.cellsAttr = cellsAttr;
        this.cellsDefaultVal = cellsDefaultVal;
        this.cellsIsNullDefault = cellsIsNullDefault;
        this.cellSize = cellSize;
        initialized = true;
        this.allowNull = allowNull;
        nullBuf = new StringBuffer();
        dataBuf = new StringBuffer();
        // The cells field is created by its initializer before this body runs, so toString can
        // read its size here; the stored string is a header for zero cells.
        originalflatData =  toString(); 
        this.charSet = charSet;

    }

    /**
     * Keeps the flat string unparsed; init parses it on the first cell access, and until then
     * toString returns it unchanged and each getter falls back to its static parser.
     */
    public VectorType(String stub, String charSet){
        this.initialized = false;
        originalflatData = stub;
        this.charSet = charSet;
    }
    

    /**
     * One CellElement per vector position; position i is held at index i-1.
     */
    private Vector     cells = new Vector();
    /**
     * Held in internal form; for 'N', 'D' and 'T' that is the byte-stream form, which
     * buildHeadersString converts back when writing.
     */
    private String     cellsDefaultVal;
    private boolean    cellsIsNullDefault;
    /**
     * When false, setVecCell turns a null request into writing cellsDefaultVal.
     */
    private boolean    allowNull;
    /**
     * False only between the string constructor and a completed init; while false, only
     * originalflatData holds the vector.
     */
    private boolean    initialized;
    /**
     * setVecCell does not update this string, so toString is the way to get the current flat form.
     */
    private String     originalflatData;
    /**
     * Width in chars of each cell's slot in dataBuf.
     */
    private long cellSize;
    /**
     * Encoding name used by init to decode 'A' and 'M' text.
     */
    private String charSet;

    // cells
    // returns null if the cell is null; out of bounds returns the default value unless the default is null
    public String getVecCell(int i){
        // Positions are 1-based; zero or a negative index yields null without parsing.
        String val = null;
        if (i > 0){
            init(); 

            if (i <= getVecSize()){
                 val = ((CellElement)cells.elementAt(i-1)).data;
                
                 // Blob values come back as prefix;data, the form setVecCell splits, so a value
                 // read here can be written back.
                 if (cellsAttr=='O' || cellsAttr=='V')
                     val = ((CellElement)cells.elementAt(i-1)).blobFieldPrefix + ";" + val;

                 // Booleans read as "0" when the stored char is '\0' and "1" for any other char,
                 // so both the char 1 placeholder and the "1" string written by setVecCell read as
                 // "1".
                 if ((cellsAttr=='B' || cellsAttr=='L') && val != null)
                     val = (val.charAt(0)=='\0' ? "0" : "1");
                
                // The null flag is checked last, so a null cell yields null whatever its stored
                // data or prefix.
                if (( (CellElement) cells.elementAt(i-1)).isNull)
                    val =  null;
            }
            else {
                // Positions past the end read as the default without growing the vector, or as
                // null when the default is null.
                if (!cellsIsNullDefault){
                    val = cellsDefaultVal;
                }
            }
        }
        return val;
    }
    
    /**
     * sets cell data to byte stream string
     * for a cell of a type other than blob the data is written into cell size bytes,
     * a longer value is cut to cell size.
     *
     * @param i index to set
     * @param newVal the new cell value
     * @param setNull this parameter bypass newVal if set to true
     * @return false if the cell could not be set
     */
    public boolean setVecCell( int i, String newVal, boolean setNull){
        // An Error from init or a helper is caught below and reported as false; other exceptions
        // are not caught.
        boolean ok = false;
        try{

            // A non-positive index changes nothing and returns false.
            if (i > 0){
                init();
                // A null request on a vector that disallows nulls writes the default instead and
                // leaves the cell non-null.
                if (setNull && !allowNull){
                    setNull = false;
                    newVal = cellsDefaultVal;
                }
                
                
                // in case index out of bounds, add as default value elements
                if (i>cells.size()){
                    // Grows the vector one placeholder cell at a time up to position i, keeping
                    // cells, dataBuf and nullBuf the same length in cells. For example, with 2
                    // cells and i = 5, three placeholders are added and the call repeats with 5
                    // cells.
                    int firstCell = 1;
                    String placeHolder = null;
                    // A blob placeholder is an empty blob prefix of EMPTY_BLOB_PREFIX_LEN chars,
                    // with the default appended unless the default is null; it is split back into
                    // prefix and data below.
                    if (cellsAttr=='O' || cellsAttr=='V'){
                        if (cellsAttr=='V')
                            placeHolder = XMLparser.getEmptyBlobPrefix('\1');
                        else
                            placeHolder =XMLparser.getEmptyBlobPrefix('\0');
                        if (!cellsIsNullDefault)
                            placeHolder += cellsDefaultVal;
                    }
                    else {
                        if (cellsIsNullDefault)
                            placeHolder = null;
                        else 
                            placeHolder = cellsDefaultVal;
                    }
                    // if BOOL or LOGICAL convert 
                    if (placeHolder != null && (cellsAttr=='B' || cellsAttr=='L')){
                        // Default booleans are stored as char 1 or char 0.
                        placeHolder = (DisplayConvertor.toBoolean(placeHolder) ? 
                                       ""+(char)1 : "" + (char)0); 
                                 
                    }
                    String copied = placeHolder;
                    while (cells.size() < i){
                        if (cellsAttr=='O' || cellsAttr=='V')
                            // placeHolder already contains the data
                            cells.addElement(new CellElement(placeHolder.substring(EMPTY_BLOB_PREFIX_LEN),cellsIsNullDefault,placeHolder.substring(0,EMPTY_BLOB_PREFIX_LEN)));
                        else
                            cells.addElement(new CellElement(placeHolder, cellsIsNullDefault));
                    
                        // add information to dataBuf and nullBuf
                        if (cellsAttr!='O' && cellsAttr!='V'){
                            if (placeHolder != null){
                                // a numeric placeholder is converted once, the following cells reuse the converted value
                                if ( (firstCell == 1) && (placeHolder != null) && (cellsAttr=='N' || cellsAttr == 'D' || cellsAttr == 'T')){
                                    // Only the first numeric placeholder is converted; firstCell
                                    // drops to 0 and later iterations reuse copied.
                                    firstCell = 0;
                                    copied = Record.byteStreamToString(placeHolder);
                                    dataBuf.append(copied);
                                }
                                else
                                    dataBuf.append(copied);
                                
                                
                                // Pads up to cellSize, with spaces for 'A' and '\0' otherwise; a
                                // placeholder already at least cellSize long gets no padding.
                                int k = copied.length();
                                while (k<cellSize){
                                    dataBuf.append(cellsAttr=='A' ? ' ' : (char)0);
                                    
                                    k++;
                                }
                            }else 
                                dataBuf.append(getEmptyString(cellSize));

                        }
                        else {
                            dataBuf.append(getEmptyString(BLOB_TYPE_STRUCT_SIZE));
                        }
                        // The cell was just added, so cells.size()-1 is its index and the insert
                        // appends its flag at the end of nullBuf.
                        nullBuf.insert(cells.size()-1, (cellsIsNullDefault ? '\1' : '\0'));
                        
                    }
                    // cells now holds at least i elements, so this call takes the in-range path
                    // and does not recurse again.
                    return setVecCell(i, newVal,setNull);
                }
                // case i inside range
                CellElement  cl = ((CellElement)cells.elementAt(i-1)); 
                // Nulling clears the data, resets the blob prefix to an empty one, and zeroes the
                // cellSize chars in dataBuf that start at cellSize*(i-1).
                if (setNull){
                    cl.data = null;
                    if (cellsAttr=='V')
                        cl.blobFieldPrefix = XMLparser.getEmptyBlobPrefix('\1');
                    else
                        cl.blobFieldPrefix = XMLparser.getEmptyBlobPrefix('\0');
                    cl.isNull = true;
                    nullBuf.setCharAt(i-1, '\1');
                    // empty previous data
                    for (int k = 0; k<cellSize; k++)
                        dataBuf.setCharAt((int)(cellSize*(i-1))+k, (char)0);

                    //set isNull
                    nullBuf.setCharAt(i-1, (char)1);
                }
                else {
                    if (cellsAttr=='O' || cellsAttr=='V'){
                        // The prefix is the first pos-1 chars and the data is everything from pos,
                        // so the char at pos-1 (where getVecCell puts ';') belongs to neither
                        // part. dataBuf is not touched for blobs.
                        int pos = XMLparser.blobPrefixLength(newVal);
                        cl.blobFieldPrefix = newVal.substring(0,pos-1);
                        if (newVal.length()>pos)
                            cl.data = newVal.substring(pos);
                        else
                            cl.data = "";
                    }
                    else {
                        if (cellsAttr=='B' || cellsAttr=='L'){
                            // True stores the string "1" and false stores char 0; getVecCell maps
                            // these back to "1" and "0".
                            cl.data = DisplayConvertor.toBoolean(newVal)
                                    ? "" + 1 
                                    : "" + (char)0;
                            // newVal is replaced so that the stored flag, not the caller's text,
                            // is copied into dataBuf below.
                            newVal = cl.data;

                        }
                        else
                            cl.data = newVal;
                        // Numeric types go into dataBuf in converted form, while cl.data keeps the
                        // value as given.
                        String copied = newVal;
                        if (cellsAttr=='N' || cellsAttr == 'D' || cellsAttr == 'T')
                            copied = Record.byteStreamToString(newVal);
                        
                        // Copies at most cellSize chars into the slot at cellSize*(i-1), then
                        // pads. With cellSize 5 and i = 2 the slot is chars 5 to 9, and "ab" as
                        // 'A' fills it with "ab" plus three spaces.
                        for (int k =0;(k<copied.length()) && (k < cellSize);k++)
                            dataBuf.setCharAt((int)(cellSize*(i-1))+k, copied.charAt(k));
                        
                        // pad the rest of the cell
                        for(int k = copied.length(); k < cellSize;k++)
                            dataBuf.setCharAt((int)(cellSize*(i-1))+k, cellsAttr=='A' ? ' ' : (char)0);
                        
                        // For 'A' and 'M', the cell's data becomes its slot in dataBuf, so a
                        // longer value is cut and a shorter one padded; the "ab" example reads
                        // back as "ab   ".
                        if (cellsAttr=='A' || cellsAttr == 'M')
                            // take the cell trimmed to cell size
                            cl.data =  dataBuf.toString().substring((int)(cellSize*(i-1)), (int)(cellSize*(i-1) + cellSize));
                        
                    }
                    // unset isNull
                    nullBuf.setCharAt(i-1, '\0');
                    cl.isNull = false;
                }
                ok = true;
            }            
        }catch (Error e){
            ok = false;
        }
        return ok;
    }
    
    /**
     * Reads the nullBuf flag, not the cell's isNull field; any position outside 1..size counts as
     * null.
     */
    protected boolean isCellNull(int i){
        init();
        if (i>0 && i<=getVecSize()){
            if (nullBuf.charAt(i-1) != '\0')
                return true;

            return false;
        }
            
        return true;            

    }
    /**
     * Before init, the size is parsed from the string without building cells.
     */
    public long getVecSize(){
        if (!initialized)
            return getVecSize(originalflatData);
        else
            return cells.size();
    }
    /**
     * Walks the header: skips the identifier, the two versions and the type letter, then reads the
     * cell size. It skips the default by counting cellSize chars plus a comma, because the default
     * may contain commas or '\0'. The size is the fourth token after the default, following the
     * null-default flag, the allow-null flag and the repeated cell size.
     */
    public static long getVecSize(String blob){
        int counter = 0;
        String token;
        String flatData = blob;
        long vecSize = -1;
        int blobPrefixLength = 0;

        if (validateBlob(flatData)){
            blobPrefixLength = XMLparser.blobPrefixLength(flatData);            
            counter = blobPrefixLength;
            // counter adds each token's length plus one comma, which matches the string only while
            // no field is empty, since StringTokenizer drops empty tokens.
            StringTokenizer st = new StringTokenizer(flatData.substring(blobPrefixLength), ",");

            // advance ...
            // skip stubLength
            counter += (st.nextToken().length()+1);
            // skip stubNumber
            counter += (st.nextToken().length()+1);
            // skip stubType
            counter += (st.nextToken().length()+1);
            // skip cellsAttr
            counter += (st.nextToken().length()+1);
            // skip length
            token = st.nextToken();
            int cellsLength = Integer.parseInt(token);
            counter += (token.length()+1);
            // skip value
            counter += cellsLength + 1;

            st = new StringTokenizer(flatData.substring(counter),",");
            st.nextToken();
            st.nextToken();
            st.nextToken();
            token = st.nextToken();
            vecSize = Long.parseLong(token);
        }
        else{
            //the compressed blob is not of a legal form
            throw new Error("in static getVecSize the blob is in the wrong format");
        }
        
        return vecSize;
        
    }
    public long getCellSize(){
        if (!initialized)
            return getCellSize(originalflatData);
        else
            return cellSize;
    }
    /**
     * Blob types return Integer.MAX_VALUE without reading a size; other types take the fifth token
     * after the prefix. getCellsAttr runs first and throws Error for a string that fails
     * validateBlob.
     */
    public static long getCellSize(String blob){
        char attr = getCellsAttr(blob);
        String token;
        String flatData = blob;
        long cellSize = -1;
        int blobPrefixLength = 0;

        if (attr != 'O' && attr != 'V'){
            blobPrefixLength = XMLparser.blobPrefixLength(flatData);
            StringTokenizer st = new StringTokenizer(flatData.substring(blobPrefixLength), ",");

            // advance ...
            // skip stubLength
            st.nextToken();
            // skip stubNumber
            st.nextToken();
            // skip stubType
            st.nextToken();
            // skip cellsAttr
            st.nextToken();
            // length
            token = st.nextToken();
            cellSize = Integer.parseInt(token);
        }else
            // set it MAX_INT
            cellSize = Integer.MAX_VALUE;
        
        return cellSize;
        
    }
    
    /**
     * Checks that the joined identifiers start right after the blob prefix, ignoring case; every
     * parser here checks this, directly or through getCellsAttr, before reading fields.
     */
    public static boolean validateBlob(String flatData){
        return flatData.regionMatches(true, XMLparser.blobPrefixLength(flatData), BLOB_TABLE_STR+VECTOR_STR, 0, (int) (BLOB_TABLE_STR_LEN + VECTOR_STR_LEN));
    }

    /**
     * Parses originalflatData into the header fields, dataBuf, nullBuf and cells, and does nothing
     * once initialized is true. The default, the data block, the null flags and each blob's data
     * are cut out by width rather than tokenized, since they may contain commas; counter carries
     * the absolute offset between them.
     */
    private void init(){
        String val = null;
        int counter = 0;
        long vecSize = 0;
        String token;
        long blobLength = 0;
        String flatData = originalflatData;
	int blobPrefixLength = XMLparser.blobPrefixLength(flatData);
        int i;
        StringTokenizer st = new StringTokenizer(flatData.substring(blobPrefixLength), ",");

        if (!initialized){
            if (validateBlob(flatData)){
                

                // skip the table and vector identifiers and the "," after them
                counter += (blobPrefixLength + BLOB_TABLE_STR_LEN + VECTOR_STR_LEN + 1);
                // Consumes the identifier token that counter has already moved past.
                st.nextToken();
                
                // skip first version
                counter += (st.nextToken().length()+1);

                // skip second version
                counter += (st.nextToken().length()+1);

                // skip cellAttr
                cellsAttr = st.nextToken().charAt(0);
                // The type letter is one char, so it and its comma advance counter by 2.
                counter += (2);// take also "," in account

                // skip cellSize
                token = st.nextToken();
                cellSize = Integer.parseInt(token);
                counter += (token.length()+1);

                // cellDefaultVal (the default value is always padded to cell size)
                if (cellsAttr == 'N' || cellsAttr == 'D' || cellsAttr == 'T')
                    cellsDefaultVal = Record.stringToByteStream(flatData.substring(counter, (int)(counter+cellSize)));
                else
                    if (cellsAttr=='A' || cellsAttr=='M'){
                        try{
                            // The chars are taken as ISO-8859-1 bytes and decoded with charSet; an
                            // unsupported charSet keeps the raw chars.
                            cellsDefaultVal = new String(flatData.substring(counter, (int)(counter+cellSize)).getBytes("8859_1"), charSet);
                        }catch(UnsupportedEncodingException e){
                            cellsDefaultVal = flatData.substring(counter, (int)(counter+cellSize));
                        }
                    }
                    else
                        cellsDefaultVal = flatData.substring(counter, (int)(counter+cellSize));

		// Skips the default's fixed width plus its comma; tokenizing then restarts from the new
		// offset.
		counter += (cellSize + 1);

                st = new StringTokenizer(flatData.substring(counter),",");

                // cellsIsNullDefault
                token = st.nextToken();
                cellsIsNullDefault = DisplayConvertor.toBoolean(token);
                counter += (token.length()+1);

                // allowNull
                token = st.nextToken();
                allowNull = DisplayConvertor.toBoolean(token);
                counter += (token.length()+1);

                //stubsUsage
                //Skipped
                counter += (st.nextToken().length()+1);

                // size
                token = st.nextToken();
                // The field skipped just before this one is the second copy of the cell size
                // written by buildHeadersString.
                vecSize = Integer.parseInt(token);
                counter += (token.length()+1);

                // isBlob
                // Skipped
                counter += (st.nextToken().length()+1);
                // Blob headers carry one extra field, which buildHeadersString writes as "0".
                if (cellsAttr =='O' || cellsAttr=='V')
                    // isBlobPrefixComplete
                    // Skipped
                    counter += (st.nextToken().length()+1);

                // The data block is vecSize*cellSize chars; for 3 cells of size 4 it spans 12
                // chars and a comma, followed by 3 null-flag chars.
                val =  flatData.substring(counter, (int)(counter+vecSize*cellSize));

                counter += (vecSize*cellSize + 1);
                
                // save data
                dataBuf = new StringBuffer(val);

                //nullBits
                val = flatData.substring(counter, (int)(counter+vecSize));
                counter += (vecSize + 1);

                // save null data
                nullBuf = new StringBuffer(val);

                
                // build cells
                if (!(cellsAttr=='O' || cellsAttr=='V')){

                    for (int j = 0; j<vecSize;j++){
                        // A cell is null when its flag char is anything other than '\0'.
                        boolean isNull = val.charAt(j) != '\0';
                        if (cellsAttr == 'N' || cellsAttr == 'D' || cellsAttr == 'T')
                            cells.addElement(new CellElement(Record.stringToByteStream(dataBuf.toString().substring((int)(j*cellSize), (int)(j*cellSize+cellSize))), isNull));
                        else
                            if(cellsAttr=='A' || cellsAttr == 'M'){
                                // Each text cell is its cellSize-wide slice of dataBuf, decoded
                                // with charSet, or kept as is when the charSet is unsupported.
                                String stub = dataBuf.toString().substring((int)(j*cellSize), (int)(j*cellSize+cellSize));
                                try{
                                    stub = new String(stub.getBytes("8859_1"), charSet);
                                }catch(UnsupportedEncodingException e){

                                }
                                cells.addElement(new CellElement(stub, isNull));
                                    
                            }
                            else
                                cells.addElement(new CellElement(dataBuf.toString().substring((int)(j*cellSize), (int)(j*cellSize+cellSize)), isNull));
                    }
                }
                else{                  
                    // Blob entries follow the null flags, each as a length, four prefix fields,
                    // exactly length data chars and one separator; a new tokenizer is made per
                    // entry because data is cut by length.
                    for (int j = 0; j<vecSize;j++){
                      
                        StringTokenizer str = new StringTokenizer(flatData.substring(counter), ",");

                        // blobLength
                        token = str.nextToken();
                        blobLength = Integer.parseInt(token);
                        String blobPrefix = "";
                        counter += (token.length()+1);
                        
                        // The four prefix fields are rejoined with commas, matching how
                        // getBlobsBuf writes blobFieldPrefix back out.
                        for (i = 0;i<4;i++){
                            
                            token = str.nextToken();
                            blobPrefix += token;
                            counter += (token.length()+1);
                            if (i != 3)
                                blobPrefix += ",";
                        }                    
                        // save to blobs
                        boolean isNull = val.charAt(j) != '\0';
                        cells.addElement(new CellElement(flatData.substring(counter, (int)(counter+blobLength)), isNull, blobPrefix));
                        counter += (blobLength+1);
                    }
                    
                }
                initialized = true;
            }
            else{
                // A string that fails validateBlob becomes an Error, which setVecCell reports as
                // false.
                throw new Error("in VectorType.init wrong vector format");
            }
        }
    }
        // assigns this vector to target vector. the target vector blob is written 
    // in this format and might contain new types, which should be initialized 
    protected void adjustToFit(Field target){
        // serves assign function from vector V1 to vector V2 in the case V2 defined segments and is not qualifed by the standard parameters
        // types and sizes internally of the same type of this vector structure. When calling this function target has the type V and this vector 
        // is regular vector data
        if (target.getType() == 'V'){
            // Only a vector-type target with a matching cell type is accepted; anything else
            // throws Error.
            if (ExpressionEvaluator.isTheSameType(target.getCellsType(), getCellsAttr())){
                init();
                // Only 'A' and 'M' data is reshaped in dataBuf; other types keep their data and
                // just take the new cellSize value.
                int desiredSize = target.getVecCellsSize();
                // adjust flat property if needed
                if ( (cellsAttr == 'A' || cellsAttr=='M')  && (cellSize != desiredSize) ){
                    // we need to trim or pad dataBuf
                    StringBuffer databuf = new StringBuffer();
                    CellElement cl; 
                    for (int u = 0; u<getVecSize(); u++){
                        cl = (CellElement) cells.elementAt(u);
                        // A null cell becomes desiredSize '\0' chars.
                        if (cl.data==null){
                            int m = 0;
                            while (m<desiredSize){
                                databuf.append('\0');
                                m++;
                            }
                        }
                        else {
                            // either copy or trim ...
                            if (cellSize<=desiredSize){
                                //fill
                                databuf.append(cl.data);
                                // Growing pads with spaces and rereads the cell from the new
                                // buffer, so size 3 to 5 turns "ab " into "ab   "; shrinking cuts
                                // instead, so size 5 to 3 turns "abcde" into "abc".
                                int k = cl.data.length();
                                while (k<desiredSize){
                                    databuf.append(' ');
                                    k++;
                                }
                                cl.data = databuf.toString().substring(u*desiredSize, u*desiredSize+desiredSize);
                            }
                            else{
                                // trim
                                cl.data = cl.data.substring(0, desiredSize);
                                databuf.append(cl.data);
                            }
                        }

                    }
                    // nullBuf is kept as is, since the cell count does not change.
                    dataBuf = databuf;
                }

                // assign new properties
                cellsAttr = target.getCellsType();
                cellSize = desiredSize;
                cellsDefaultVal = target.getCellDefaultValue();
                cellsIsNullDefault = target.isNullDefault();
                allowNull = target.nullAllowed();
                originalflatData =  toString(); 
            }   
            else{
                throw new Error("in VectorType.adjustToFit vector basic types does not agree");
            }
        }
        else{
            throw new Error("in  VectorType.adjustToFit "+target.getName()+ " is not of type vector");
        }
    }
    /**
     * For non-blob types, cell i's fixed-width text sits at chars cellSize*(i-1) up to cellSize*i;
     * toString writes the buffer as it stands.
     */
    StringBuffer dataBuf;
    /**
     * One flag char per cell, where '\0' means not null.
     */
    StringBuffer nullBuf;
    
    /**
     * Writes each blob cell as its data length, prefix and data, ending with ';'; a null cell
     * writes length 0 and no data, and the whole list ends with a comma.
     */
    private String getBlobsBuf(){
        int cnt;
        CellElement cl;
        String data;
        StringBuffer blobsBuf = new StringBuffer();
        
        int i;
        for (i = 0;i<cells.size();i++){
            cl = (CellElement) cells.elementAt(i);
            data = "";
            cnt = 0;
            if (cl.data != null){
                data = cl.data;
                cnt = data.length();
            }
            blobsBuf.append(cnt);
            blobsBuf.append(","+cl.blobFieldPrefix+","+data+";");            
        }
        return (blobsBuf.toString() + ",");
        
        
    }
    /**
     * Builds the header that init and the static parsers read back. The default is padded with
     * '\0' to cellSize so it can be skipped by width; a longer default gets no padding, because
     * getEmptyString returns "" for a non-positive count.
     */
    private String buildHeadersString(){
        String stub="";
        stub += BLOB_TABLE_STR + VECTOR_STR + ",";
        stub += VERSION;
        stub += ",";
        stub += VERSION;
        stub += ",";
        stub += cellsAttr;
        stub += ",";
        stub += cellSize;
        stub += ",";
        String defaultVal = "";
        if (cellsDefaultVal != null)
            defaultVal = (cellsAttr == 'N' || cellsAttr == 'D' || cellsAttr == 'T')
                ? Record.byteStreamToString(cellsDefaultVal)
                : cellsDefaultVal;
        
        stub += defaultVal + getEmptyString(cellSize - defaultVal.length());
        stub += ",";
        stub += (cellsIsNullDefault ? "1" : "0");
        stub += ",";
        stub += (allowNull ? "1" : "0");
        stub += ",";
        // Second copy of the cell size, which init skips over.
        stub += cellSize;
        stub += ",";
        stub += cells.size();
        stub += ",";
        // isBlob flag, followed for blob types by the extra field that init skips.
        stub += ((cellsAttr=='O' || cellsAttr=='V') ? "1" : "0");
        stub += ",";
        if (cellsAttr=='O' || cellsAttr=='V'){
            stub += "0";
            stub += ",";
        }

        return stub;
                
        
    }
    
    /**
     * Returns num '\0' chars, or an empty string when num is zero or negative.
     */
    private String getEmptyString(long num){

        StringBuffer empty = new StringBuffer();
        
        long i = 0;
        while (i<num){
            empty.append('\0');
            i++;
        }
        return empty.toString();
    }
}
