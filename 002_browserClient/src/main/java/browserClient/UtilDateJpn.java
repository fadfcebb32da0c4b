/*
 * Converts between years with a day of year and the era-based date parts used by Japanese date
 * pictures. Era selection compares a year and day of year against StartDayOfGengo, scanning back
 * from the last real era, and returns the year within the era or the era's letter or kanji name;
 * date_jpn_yr_4_a goes the other way, from an era name to its start year. The picture helpers
 * locate the era field in a picture and cut the matching era text, allowing for full-width text
 * characters.
 */
package browserClient;

public class UtilDateJpn implements PICInterface {
    //
    // optimized clients, only used classes
    private ClientManager clientManager;
    private UtilStrByteMode utilStrByteMode;
    //****************************************
    // day of week
    //****************************************
    private static final String [] JweekStr = {
        "   ","\u65e5\u66dc\u65e5","\u6708\u66dc\u65e5","\u706b\u66dc\u65e5",
        "\u6c34\u66dc\u65e5","\u6728\u66dc\u65e5","\u91d1\u66dc\u65e5","\u571f\u66dc\u65e5"};
    //****************************************
    // name of month
    //****************************************
    private static final String[] JmonthStr = {
        "", " 1\u6708", " 2\u6708", " 3\u6708", " 4\u6708", " 5\u6708",
        " 6\u6708", " 7\u6708", " 8\u6708", " 9\u6708", "10\u6708", "11\u6708","12\u6708"};
    // Ge'ng[o-caron]
    // M'[i-macron]nj[i-macron]
    // T[a-macron]ish[o-macron]
    // Sh[o-macron]wa
    //****************************************
    // name of Gengo
    //****************************************
    private static final int MAX_GENGO = 5;
    private static final int IDX_UPPERCASE_ALPHA = 0;
    private static final int IDX_LOWERCASE_ALPHA = 1;
    private static final int IDX_KANJI           = 2;
    /**
     * Rows are era numbers: 0 and 5 are placeholders and rows 1 to 4 are the real eras; columns
     * are the uppercase letter, the lowercase letter and the kanji name, selected by the IDX_
     * constants.
     */
    private static final String[][] GengoStr = {
	{"?","?","????"},		// "0000"
        {"M","m","\u660e\u6cbb"},	// "1868"
        {"T","t","\u5927\u6b63"},	// "1912"
        {"S","s","\u662d\u548c"},	// "1926"
        {"H","h","\u5e73\u6210"},	// "1989"
        {"?","?","????"}		// "????"
    };
    //****************************************
    // start day of Gengo
    //****************************************
    private static final int IDX_YEAR = 0;
    private static final int IDX_MONTH = 1;
    private static final int IDX_DAY = 2;
    private static final int IDX_DOY = 3;		// Day of Year
    /**
     * Each row holds the start year, month, day and day of year of the era in the same row of
     * GengoStr. Example: 1868 is a leap year, so September 8 is day 31+29+31+30+31+30+31+31+8 =
     * 252.
     */
    private static final int[][] StartDayOfGengo = {
	{1, 1, 1, 1},		//  "0000"
	{1868, 9, 8, 252},	//  "1868"
	{1912, 6, 30, 212},	//  "1912"
	{1926, 12, 25, 359},	//  "1926"
	{1989, 1, 8, 8},	//  "1989"
	{ 0, 0, 0, 0}		//  "????"
    };
	
	//****************************************
	// get string of day of week 
	//****************************************
	protected String getStrDow(int day) {
		// Accepts 0 to 7; anything else maps to entry 0, the blank placeholder, while 1 to 7 are
		// the day names.
		if (day < 0 || 7 < day) {
			day = 0;
		}
		return JweekStr[day];
	}
	/**
	 * Maps an era name to its era's start year. With length 1 it compares against the letters in
	 * either case; a longer length compares the first length bytes of both the name and the kanji
	 * name. The scan runs from era 4 down and stops at the first match. Example: "s" with length 1
	 * matches era 3 and gives 1926; a length of 0 or less skips the scan and gives 1989.
	 */
	protected int date_jpn_yr_4_a(String yearStr, int length) {
		int i = 4;
		if (length > 0) {
			if (length > 1) {
				yearStr = utilStrByteMode.leftB(yearStr, length);
			}
			while ((i > 0) &&
				((length==1 && !( yearStr.equals(GengoStr[i][IDX_UPPERCASE_ALPHA])	|| yearStr.equals(GengoStr[i][IDX_LOWERCASE_ALPHA])))
				|| (length>1 && !(yearStr.equals(utilStrByteMode.leftB(GengoStr[i][IDX_KANJI], length))))))
				{ i--; }
		}
		if (i > 0) return StartDayOfGengo[i][IDX_YEAR];
		// No era matched: a leading space or ? gives 1, anything else gives 0.
		String yearStr1 = yearStr.substring(0,1);
		if (yearStr1.equals(" ") || yearStr1.equals("?")) return 1;
		return 0;
	} // end date_jpn_yr_4_a()

	/**
	 * Unmatched names give the empty entry. The local month table is indexed from 1, so entry i
	 * + 1 matches JmonthStr[i + 1].
	 */
	protected String convertStrMonth(String mth) {
		String jpnMonth = JmonthStr[0];
		int i = 0;
		mth = mth.trim();
		for (i = 0; i < 12; i++) {
			// Both sides are trimmed, so padding in either the input or the local names does not
			// stop a match.
			if (mth.equals(clientManager.getLocalMonths()[i + 1].trim())) {
				jpnMonth = JmonthStr[i + 1];
				return jpnMonth;
			}
		}
		return jpnMonth;
	} // end convertStrMonth;
	protected UtilDateJpn(ClientManager clMgr) {
		clientManager = clMgr;  
		utilStrByteMode = clientManager.getUtilStrByteMode();
	}
	/**
	 * Returns the shared static array itself, so a caller that writes into it changes the names
	 * for every instance.
	 */
	protected String[] getArrayDow() {
		return JweekStr;
	}
	
	// *------------------------------------------------------------------*
	// *------------------------------------------------------------------*
	// * object name  : UtilDateJpn.java                                  *
	// * module name  : getEraNameStrInDate                               *
	// * function     : find era name in the date according to the picture*
	// *------------------------------------------------------------------*
	protected  String getEraNameStrInDate(String text, String pic, int position) {
		String eraName = null;
		int textIdx, bytSize;
		// Walks the picture from position while textIdx tracks the text; bytSize holds the extra
		// picture positions taken by full-width text characters until an era code is found, then
		// becomes the era text length: 1 for PIC_JY1 or PIC_JY2, 2 for PIC_JY4. Example: a
		// full-width text character facing a half-width picture character at position 0 shifts the
		// picture one place, so a PIC_JY4 at picture index 2 cuts text[1..3).
		for(textIdx = position, bytSize = 0; textIdx+bytSize < pic.length(); ) {
			if (pic.charAt(textIdx+bytSize)==PIC_JY1) bytSize = 1;
			else if (pic.charAt(textIdx+bytSize)==PIC_JY2) bytSize = 1;
			else if (pic.charAt(textIdx+bytSize)==PIC_JY4) bytSize = 2;
			else {
				if ((textIdx<text.length()) && ! utilStrByteMode.isHalfWidth(text.charAt(textIdx)))
					if (utilStrByteMode.isHalfWidth(pic.charAt(textIdx+bytSize)))
						bytSize += 1;
				textIdx += 1;
				continue;
			} // endif 
			eraName = text.substring(textIdx, textIdx+bytSize);
			break;
		} // end for 
		// null when no era code is found before the picture ends.
		return eraName;
	} // end getEraNameStrInDate()



	// *------------------------------------------------------------------*
	// *------------------------------------------------------------------*
	// * object name  : UtilDateJpn.java                           *
	// * module name  : date_jpn_year_ofs                          *
	// * function     : year offset of each Gengo                         *
	// *------------------------------------------------------------------*
	protected int date_jpn_year_ofs(int year, int doy) {
		// Finds the last era starting in or before year, steps back one era when year is that
		// era's start year but doy falls before its start day, and returns the 1-based year within
		// the era. Example: year 1989 with doy 7 falls before day 8, so era 3 (start 1926) gives
		// 64; year 1990 gives 2. Years before 1868 fall to row 0 and return the year itself; a
		// year or doy below 1 gives 0.
		if (year >= 1 && doy >= 1) {
			int gengo = 4;
			while (year < StartDayOfGengo[gengo][IDX_YEAR])
				{gengo--;}
			if (year == StartDayOfGengo[gengo][IDX_YEAR])
				if (doy < StartDayOfGengo[gengo][IDX_DOY])
					{gengo--;}
			return ( (year- StartDayOfGengo[gengo][IDX_YEAR]) + 1);
		} else {
			return 0;
		}
	} // end date_jpn_year_ofs()

	// *------------------------------------------------------------------*
	// *------------------------------------------------------------------*
	// * object name  : UtilDateJpn.java                           *
	// * module name  : date_jpn_yr_2_a                            *
	// * function     : Gengo ('M','T','S','H') of changed to string      *
	// *------------------------------------------------------------------*
	protected String date_jpn_yr_2_a(int year, int doy, boolean flg_kanji) {
		// Same era selection as date_jpn_year_ofs; an invalid year or doy keeps era 0, so its
		// placeholder name is returned. Example: 1926 with doy 358 is before day 359 and gives T,
		// while doy 359 gives S.
		int gengo = 0;
		String retStr;
		if (year >= 1 && doy >= 1) {
			gengo = 4;
			while (year < StartDayOfGengo[gengo][IDX_YEAR])
				{ gengo--; }
			if (year == StartDayOfGengo[gengo][IDX_YEAR]) {
				if (doy < StartDayOfGengo[gengo][IDX_DOY])
					{ gengo--; }
			}
		}
		if (flg_kanji) {
			retStr = GengoStr[gengo][IDX_KANJI];
		}
		else				
			retStr = GengoStr[gengo][IDX_UPPERCASE_ALPHA];
		return retStr;
	} // end date_jpn_yr_2_a()
	/**
	 * Returns the picture length of the first era code at or after posInPic: 1, 2 or 4 for
	 * PIC_JY1, PIC_JY2 and PIC_JY4, or 0 if there is none.
	 */
	protected int getEraNameLenInPicture(String picture, int posInPic) {
		int len =0;
		for(int iPic = posInPic; iPic < picture.length(); iPic++) {
			if (picture.charAt(iPic)==PIC_JY1) len=1;
			else if (picture.charAt(iPic)==PIC_JY2) len=2;
			else if (picture.charAt(iPic)==PIC_JY4) len=4;
			if (len > 0) {
				break;
			}
		}
		return len;
	} 
} // end UtilDateJpn();
