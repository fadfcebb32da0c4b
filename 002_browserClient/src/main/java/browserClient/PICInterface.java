package browserClient;

/**
 *
 * This Interface is to keep all different Field's types in the
 * Picture Display Module under a same roof, to give them values, and to be able to
 * use them globally when needed.
 *
 * Also PIC defs.
 *	
 */

public interface PICInterface {
	
	int PIC_X = 1;
	int PIC_U = 2;
	int PIC_L = 3;
	int PIC_N = 4;
	int PIC_YY = 5;
	int PIC_YYYY = 6;
	int PIC_MMD = 7;
	int PIC_MMM = 8;
	int PIC_DD = 9;
	int PIC_DDD = 10;
	int PIC_DDDD = 11;
	int PIC_W = 12;   // 'day of week'
	int PIC_WWW = 13;
	int PIC_HH = 14;
	int PIC_MMT = 15;
	int PIC_SS = 16;
	int PIC_PM = 17;
	int PIC_HYYYYY = 18;
	int PIC_HL = 19;
	int PIC_HDD = 20;
	int PIC_MS = 21;
	/**
	 * PIC_LOCAL and PIC_JY1 share the value 23, and 22 is not assigned.
	 */
	int PIC_LOCAL = 23;  // = PIC_JY1
	int PIC_JY1 = 23;
	int PIC_JY2 = 24;
	int PIC_JY4 = 25;
	int PIC_YJ = 26;
	int PIC_BB = 27;
	int PIC_J = 28;
	int PIC_T = 29;
	int PIC_G = 30;
	int PIC_S = 31;
	
	/**
	 * Must stay equal to the highest PIC code, so a code added after PIC_S needs this updated too.
	 */
	int PIC_MAX_OP = PIC_S;
	
	int NULL_CHAR = -1;
	int DB_STR_MAX = 255;
		
	int DAYSINFOURCENT = 146097; // = ((365*4+1)*25-1)*4+1 
	int DAYSINCENTURY = 36524; //  = (365*4+1)*25-1
	int DAYSINFOURYEAR = 1461;    // = (365*4+1)
	int DAYSINYEAR = 365;
	int DAYSINMONTH = 31;
	
	/**
	 * Example: in a non-leap year, 1 March is day tab[2] + 1 = 60 of the year.
	 */
	static int[] initDateDayTab() {  // cumulative days at the end of each month in a non-leap year; index 0 is unused
		int[] tab = new int[13];
		tab[1] = 31;
		tab[2] = 59;
		tab[3] = 90;
		tab[4] = 120;
		tab[5] = 151;
		tab[6] = 181;
		tab[7] = 212;
		tab[8] = 243;
		tab[9] = 273;
		tab[10] = 304;
		tab[11] = 334;
		tab[12] = 365;
		
		return tab;
	}
	
	/**
	 * Interface fields are implicitly static and final, so this array is shared by every
	 * implementer. Its elements can still be changed, and a change is seen everywhere.
	 */
	int[] date_day_tab = initDateDayTab();
	
	String[] date_month_str = {// month names padded to 10 characters, index 0 is blank
		"          ",
		"January   ",
		"February  ",
		"March     ",
		"April     ",
		"May       ",
		"June      ",
		"July      ",
		"August    ",
		"September ",
		"October   ",
		"November  ",
		"December  "
	}; 
	
	// Gregorian to Buddhist Calendar: yyyy + DATE_BUDDHIST_GAP
	int DATE_BUDDHIST_GAP = 543;
	
	/**
	 * Index 1 is Sunday and 7 is Saturday, with index 0 blank. Each name is padded to 10
	 * characters.
	 */
	String[] date_dow_str = {
		"          ",
		"Sunday    ",
		"Monday    ",
		"Tuesday   ",
		"Wednesday ",
		"Thursday  ",
		"Friday    ",
		"Saturday  "  
	}; 
	
	String DEFAULT_DATE = "693961";  // 1Jan1900
	String DEFAULT_TIME = "0";

}
