package browserClient;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

public class DisplayConvertor implements PICInterface, ExpressionInterface, ConstInterface {

	private Environment environment;
	private ClientManager clientManager;
	private GUIManager guiManager;
	private int DATECHAR; // date seperator in date mask;
	private UtilStrByteMode utilStrByteMode;
	private UtilDateJpn utilDateJpn;

	private String toTime(String source, PIC pic, String validation) {
		NUM_TYPE numSource = new NUM_TYPE(clientManager);
		numSource.NUM_4_LONG(a_2_time(source.trim(), pic, false));
		return numSource.toXMLrecord();
	}

	protected int time_magic() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.HOUR_OF_DAY) * 3600
			+ cal.get(Calendar.MINUTE) * 60
			+ cal.get(Calendar.SECOND);
	}
	
	protected DateBreakParams date_sys() {
		DateBreakParams b = new DateBreakParams();
		Calendar cal = new GregorianCalendar();
		
		b.year = cal.get(Calendar.YEAR);
		b.month = cal.get(Calendar.MONTH);
		b.day = cal.get(Calendar.DAY_OF_MONTH);
		
		return b;
	}
	
	private String toDate(String source, PIC pic, String validation, int level) {
		String s1;
		String s2;
		NUM_TYPE numSource = new NUM_TYPE(clientManager);
		
		s1 = source.trim();
		s2 = s1.concat("       ");
		s1 = pic.getMask();
		numSource.NUM_4_LONG(a_2_date_pic_datemode(
				s2.toCharArray(), 
				source.trim().length(), 
				pic, 
				s1.toCharArray(),
				false,
				level));
		return numSource.toXMLrecord();
	}

	private int mem_trim(char[] s, int sp, int siz) {
		char c;
		while (siz > 0 && 
			   siz < s.length &&
				((c = s[sp + siz - 1]) == ' ' || c == 0)) {
			--siz;
		}
		return siz;
	}

	protected void date_break_datemode(DateBreakParams b, int dt, boolean ACUgo, int level) {
		int yr = b.year;
		int mon = b.month;
		int day = b.day;
		int yr_day = b.doy;
		int wk_day = b.dow;

		int dte;
		int yr400;
		int yr100;
		int yr4;
		int yr1;
		int jpn_yr;
		int mon_start;
		boolean isLeap;

		if (dt <= 0) {
			b.day = 0;
			b.doy = 0;
			b.dow = 0;
			b.year = 0;
			b.month = 0;
			return;
		}
		wk_day = (dt % 7) + 1;
		dt -= 1;
		yr400 = dt / (400 * 365 + 97);
		dte = dt - (400 * 365 + 97) * yr400;
		yr100 = dte / (100 * 365 + 24);
		if (yr100 > 3)
			yr100 = 3;
		dte -= (100 * 365 + 24) * yr100;
		yr4 = dte / (4 * 365 + 1);
		dte -= (4 * 365 + 1) * yr4;
		yr1 = dte / 365;
		if (yr1 > 3)
			yr1 = 3;
		dte -= 365 * yr1;

		jpn_yr = 400 * yr400 + 100 * yr100 + 4 * yr4 + yr1 + 1;
		isLeap = (jpn_yr % 4 == 0) && ((jpn_yr % 100 != 0) || (jpn_yr % 400 == 0));

		// Buddhist calendar years are offset by 543
		if (environment.getDateMode(level) == 'B' && !ACUgo)
			jpn_yr = jpn_yr + 543;

		mon = dte / 31 + 1;

		mon_start = date_day_tab[mon];
		if (isLeap && mon > 1) {
			mon_start += 1;
		}
		if (dte >= mon_start) {
			mon += 1;
		}
		else {
			mon_start = date_day_tab[mon - 1];
			if (isLeap && mon > 2) {
				mon_start += 1;
			}
		}
		day = dte - mon_start + 1;
		yr_day = dte + 1;
		b.year = jpn_yr;
		b.month = mon;
		b.day = day;
		b.doy = yr_day;
		b.dow = wk_day;
		return;
	}

	/*
	* Replaces the mask run at p.outIdx with the given name,
	* measured in bytes, and returns the resulting string.
	*/
	private String date_i_2_nm_bytemode(String dummy, DateNameParams p, String s, int s_len) {
		int len;
		String out_str;
		int out_len;
		String result;

		len = date_msk_cnt(p.out, p.outIdx, p.len);
		out_str = new String(p.out);
		out_str = out_str.substring(0, p.outIdx);
		out_len = utilStrByteMode.lenB(out_str);

		s = utilStrByteMode.leftB(s, len);
		result = utilStrByteMode.repB(new String(p.out), s, out_len+1, len);
		p.outIdx += s.length();
		p.len -= len;
		s_len -= len;
		return result;
	}

	/*************************************************
	* Conversion routine to convert a string to a
	* long integer include long number and double
	* byte value
	**************************************************/
	private int date_a_2_i(char out[], int len, int offset) {
		char[] work = new char[len];
		int i;
		for (i = 0; i < len ; i++)
			work[i] = out[offset + i];
		String number = String.valueOf(work);
		NUM_TYPE num = new NUM_TYPE(clientManager);
		return num.a_2_long(number);
	}
	protected static boolean toBoolean(String s) {
		boolean condition = false;
		if (s.equals("1"))
			condition = true;
		return condition;
	}
	protected static boolean toBoolean(char c) {
		if (c != '1')
			return false;
		return true;
	}
	private int a_2_date_datemode(String source, String pictureString, boolean acu_less, int level) {
		PIC pic;
		String s;
		
		pic = new PIC(pictureString, 'D', clientManager, level);
		s = pic.getMask();
		return a_2_date_pic_datemode(source, pic, s, acu_less, level);
	}

	/*****************************************************
	 * Copies the range characters into the placeholder
	 * positions of the mask
	 ****************************************************/
	private String win_data_cpy(char[] inbuf, int in_size, char[] rng) {
		int i, j, curlen;
		char[] out;
		String sout = null;
		
		i = j = 0;
		out = new char[in_size];
		if (utilStrByteMode.isLocaleDefLangDBCS()) {
			for (curlen = 0; i < in_size && curlen < in_size; i++) {
				if (inbuf[i] <= 31) {
					if (j < rng.length ) {
						String s = new String(rng, j, 1);
						if (utilStrByteMode.lenB(s) == 2) {
							if (i+1 < in_size) {
								if (inbuf[i+1] <= 31) {
									out[curlen++] = rng[j++];
									i++;
								}
								else
									out[curlen++] = ' ';
							}
							else
								out[curlen++] = ' ';
						}
						else
							out[curlen++] = rng[j++];
					}
					else
						out[curlen++] = ' ';
				}
				else
					out[curlen++] = inbuf[i];
			}
			sout = new String(out);
			sout = sout.substring(0, curlen);
		}
		else {
			for (; i < in_size; i++) {
				if (inbuf[i] <= 31) {
					if (j < rng.length ) {
						out[i] = rng[j];
						j++;
					}
					else
						out[i] = ' ';
				}
				else
					out[i] = inbuf[i];
			}
			sout = String.valueOf(out);
		}
		return sout;
	}
	/* normal memory copy */
	private void char_memcpy(char[] dst, int d, char[] src, int s, int len) {
		int i;
		if (len <= 0)
			return;
		for (i = 0; i < len; i++) {
			dst[d + i] = src[s + i];
		}
	}
	private String to_a_datemode(String source, int size, int longin, String pictureString, boolean acu_less, int level) {
		PIC pic;
		
		pic = new PIC(pictureString, 'D', clientManager, level);
		if (source == null)
			source = pic.getMask();
		return to_a_pic_datemode(source, size, longin, pic, false, acu_less, level);
	}

	/************************************************
	* Converts len digits at offset to an integer.
	*************************************************/
	private int date_a_2_i(String inpstr, int len, int offset) {
		String number;
		try {
			number = inpstr.substring(offset, offset + len);
		}
		catch (StringIndexOutOfBoundsException e) {
			if (offset < inpstr.length())
				number = inpstr.substring(offset);
			else
				number = "0";
		}
		NUM_TYPE num = new NUM_TYPE(clientManager);
		return num.a_2_long(number);
	}

	public String disp2mg(String ValueIn, String validation, PIC pic, int level) {
		String msg = "";
		switch (pic.getAttr()) {
		case 'A':
			msg = toAlpha( ValueIn, pic, validation);
			break;
		case 'N':
			msg = toNum(ValueIn, pic, validation, level);
			break;
		case 'D':
			msg = toDate( ValueIn, pic, validation, level);
			break;
		case 'B' :
		case 'L':
			msg = toLogical( ValueIn, pic, validation);
			break;
		case 'T':
			msg = toTime( ValueIn, pic, validation);
			break;
		}
		return(msg);
	}
	
	private String fillAlphaByRange(Vector Continuous, Vector Discrete, String strIn) {
		String fillValue;
		
		fillValue=fillAlphaByDiscreteRangeValues(Discrete,strIn);
		if(fillValue!=null)
			return fillValue;
		
		fillValue=fillAlphaByContinuousRangeValues(Continuous,strIn);
		if(fillValue!=null)
			return fillValue;

		if(Discrete!=null){
			fillValue=completeAlphaByRange(Discrete,strIn);
			if(fillValue!=null)
				return fillValue;	
		}
		
		return strIn;
	}

	protected int date_magic() {
		Calendar cal = Calendar.getInstance();
		int date_ret = date_4_calender(cal.get(Calendar.YEAR), 
			(cal.get(Calendar.MONTH) + 1),
			cal.get(Calendar.DAY_OF_MONTH),
			1, false);
		return date_ret;
	}

	protected int mtime_magic() {
		Calendar cal = Calendar.getInstance();
		long current_time = cal.getTime().getTime();
		
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long today_time = cal.getTime().getTime();
		return (int)(current_time - today_time);
	}

	private int int_2_a(char[] b, int offset, int width, int longVal, char make_all) {
		int i, neg;
		neg = longVal < 0 ? 1 : 0;
		if (width <= 0)
			return 0;
		longVal = Math.abs(longVal);
		i = width;
			do {
				--i;
				b[offset+i] = (char)(longVal % 10 + (long)'0');
				longVal /= 10;
			}
			while (i > 0 && longVal != 0);
			if (neg!=0 && i > 0) {
				--i;
				b[offset+i] = '-';
			}
		return lib_a_fill(b, offset, width, i, make_all);
	}
	private void move_date(char inbuf[], int dst, int src, int len) {
			char_memmove(inbuf, dst + src, inbuf, dst, len - dst);
			char_memset(inbuf, dst, '0', src);
	}

	private void win_rng_bool_sub(char[] bptr, int blen, boolean is_true, String range, boolean is_hebrew) {
		char[] s, p;
		int spt, i, len;

		s = new char[257];
		p = new char[257];
		win_rng_crk(s, p, win_rng_bool(range, is_hebrew), false);
		if (!is_true) {
			for (i = 0 ; (s[i] != 0) ; i++) ;
			spt = i + 1;
		}
		else
			spt = 0;
		for (i = spt; s[i] != 0; i++) ;
		len = i - spt; /* len is the size of the string */
		char_memcpy(bptr, 0, s, spt, Math.min(len, blen));
		if (len < blen)
			char_memset(bptr, len, ' ', blen-len);
	}

	protected int a_2_date(String source, String picString, int level) {
		return a_2_date_datemode(source, picString, false, level);
	}

	private String move_date(String inbuf, int dst, int src, int len) {
		inbuf = memmove(inbuf, dst + src, inbuf, dst, len - dst);
		return ExpressionEvaluator.memset(inbuf, dst, '0', src);
	}

	public String mg2disp(String ValueIn, String validation, PIC pic, int level) {
		return mg2disp(ValueIn, validation, pic, false, level);
	}

	public String mg2disp(String ValueIn, String validation, PIC pic, boolean fillRange, int level) {
		String msg = "";
		String val = (validation == null) ? "" : validation;
		switch (pic.getAttr()) {
		case 'A':
			msg = fromAlpha(ValueIn, pic, val, fillRange);
			break;
		case 'N':
			msg = fromNum(ValueIn, val, pic);
			break;
		case 'D':
			msg = fromDate(ValueIn, pic, val, level);
			break;
		case 'B' :
		case 'L':
			msg = fromLogical(ValueIn, pic, val);
			break;
		case 'T':
			msg = fromTime(ValueIn, pic, val);
			break;
		case 'V':
		case 'O':
			msg = ValueIn;
            break;
		}
		return(msg);
	}

	private String fromTime(String input,PIC pic,String validation) {
		return time_2_a_pic(
				pic.getMask(),
				pic.getMaskSize(), 
				new NUM_TYPE(input, clientManager).NUM_2_ULONG(), 
				pic, false, false);
	}

	/************************************
	* Select the string after filling looking at the values given in the Discrete vector
	* Returns selection depending on the string (hopefullyif any match)
	*/
	protected String fillAlphaByDiscreteRangeValues(Vector Discrete, String strIn) {
		if(Discrete!=null){
			String strSearch;
			int searchSize=Discrete.size();

			for(int i=0; i<searchSize; i++){
				strSearch=(String)Discrete.elementAt(i);
				if(strIn.equalsIgnoreCase(strSearch.substring(0, Math.min(strIn.length(),strSearch.length() ) ) ) )
					return strSearch;
			}
			
			return null;
		}else
			return null;
	}
	
	/*
	* Picks up a value given a certain alphanumeric strIn depending on the range specified in the Range vector
	* Returns the string strIn only if it lies between the continuous ranges specified in the validation else Null
	*/
	protected String fillAlphaByContinuousRangeValues(Vector Range, String strIn) {
		String input=XMLparser.rtrim(strIn);
		if(Range!=null){
			for(int i=0;i<Range.size();i++){
				String strIni=(String)Range.elementAt(i);i++;
				String strFin=(String)Range.elementAt(i);
				
				if(input.compareTo(strIni)>=0 && 
				      input.compareTo(strFin)<=0)
					return input; 
			}
			
			return null;
		}else
			return null;
	}
	
	/* default range for logical values */
	private String win_rng_bool(String rng, boolean is_hebrew) {
		if (rng == null || rng.length() == 0) {
			rng = "True, False";
		}
		return rng;
	}

	private String toLogical(String source, PIC pic, String validation) {
		String msg = "";

		String sou = source.trim();
		if ((sou == null) || (sou.length() == 0)) {
			sou = "False";
		}
		msg = disp_2_logical(sou, pic.getMask(), validation, pic.isHebrew());
		return msg;
	}
	private String disp_2_logical(String s, String mask, String rng, boolean is_hebrew) {
		int i;
		String t;
		StringBuffer r = new StringBuffer(s.length());

		/* set when the input matches the true token */
		boolean isTrue = false;
		String disp_temp;

		rng = win_rng_bool(rng, is_hebrew);
		disp_temp= guiManager.makePrintableTokens(rng,'\u0002');
		disp_temp=disp_temp.substring(0, disp_temp.indexOf(','));
		disp_temp= guiManager.makePrintableTokens(disp_temp,'\u0003');

		for (i = 0; i < s.length() && i < mask.length(); i++) {
			if (mask.charAt(i) == PIC_X) {
				r.append(s.charAt(i));
			}
		}
		t = r.toString();
		if (disp_temp.length() < t.length())
			t = t.substring(0, disp_temp.length());
		else if (t.length() < disp_temp.length())
			disp_temp = disp_temp.substring(0, t.length());

		//equal
		if(t.equalsIgnoreCase(disp_temp))
			isTrue = true;

		if (isTrue)
			return String.valueOf('1');
		else
			return String.valueOf('0');
	}

	private int date_MMM_2_m(char[] source, char[] mm, IntRef i, int len) {
		int ret = 0;
		int msk_len = date_msk_cnt(mm, i.val, len - i.val);
		int s_i = i.val;
		int toklen;
		String tok1;
		i.val += msk_len;
		toklen = mem_trim(source, s_i, msk_len);
		if (toklen == 0) { /*empty month*/
			return 0;
		}
		tok1 = new String(source, s_i, toklen);
		for (ret = 1; ret < clientManager.getLocalMonths().length; ret++)
			if (clientManager.getLocalMonths()[ret].substring(0, toklen).equalsIgnoreCase(tok1))
				return ret;
		return 0;
	}

	protected TimeBreakParams getNewTimeBreakParams() {
		return new TimeBreakParams();
	}
	
	private static void char_memmove(char[] dst, int d, char[] src, int s, int len) {
		int i;
		if (len <= 0)
			return;
		char ttt[] = new char[len];
		for (i = 0; i < len; i++) {
			ttt[i] = src[s + i];
		}
		for (i = 0; i < len; i++)
			dst[d + i] = ttt[i];
	}

	private int lib_a_fill(char[] p, int offset, int len, int lead_len, int make_all) {
		if (make_all == 0) {
			len -= lead_len;
			if (len > 0 && lead_len > 0) {
				char_memcpy(p, offset, p, lead_len, len);
				char_memset(p, offset + len, ' ', lead_len);
			}
		}
		else if (lead_len > 0)
			char_memset(p, offset, (char)make_all, lead_len);
		return len;
	}

	private String time_2_a_pic(String source, int size, int longin, PIC pic, boolean short_form, boolean isMTime) {
		char[] dst;
		TimeBreakParams n;
		int k;
		int x, i, hrs, mins, secs, msecs, total_secs;
		boolean ampm;
		hrs = mins = secs = msecs = x = 0;
		dst = source.toCharArray();
		n = new TimeBreakParams(hrs, mins, secs);

		if (isMTime) {
			total_secs = longin / 1000;
			msecs = longin - total_secs * 1000;
		}
		else
			total_secs = longin;
		time_break(n, total_secs);

		hrs = n.hour;
		mins = n.minute;
		secs = n.second; 
		if (pic.getMaskSize() > size) {
			char_memset(dst, 0, '*', size);
			return String.valueOf(dst);
		}
		if (pic.zeroFill() && total_secs == 0 && (!isMTime || msecs == 0)) {
			if (short_form) {
				for (i = 0; i < pic.getMaskSize(); i++)
					if (dst[i] <= 31)
						dst[i] =  pic.getZeroPad();
				return String.valueOf(dst);
			}
			else {
				char_memset(dst, 0, pic.getZeroPad(), pic.getMaskSize());
				return String.valueOf(dst);
			}
		}

		k = pic.getMaskSize();
		x = -1;
		ampm = false;
		for (i = 0; i < k; i++) {
			switch (dst[i]) {
			case PIC_HH: /* hour, written after the scan */
				x = i;
				i += 1;
				break;
			case PIC_MMT: /* minute */
				int_2_a(dst, i, 2, mins, '0');
				i += 1;
				break;
			case PIC_SS: /* second */
				int_2_a(dst, i, 2, secs, '0');
				i += 1;
				break;
			case PIC_MS: /* milliseconds */
				int_2_a(dst, i, 3, msecs, '0');
				i += 2;
				break;
			case PIC_PM: /* am/pm */
				ampm = true;
				hrs = hrs % 24;
				if (hrs >= 12 && hrs != 0) {
					char_memcpy(dst, i, String.valueOf("pm").toCharArray(), 0, 2);
				}
				else {
					char_memcpy(dst, i, String.valueOf("am").toCharArray(), 0, 2);
				}
				i += 1;
				break;
			}
		}
		if (x >= 0) {
			if (ampm) {
				if ((hrs % 24) == 0)
					hrs = 12;
				else {
					hrs = (hrs % 24) % 12;
					if (hrs == 0)
						hrs = 12;
				}
			}
			int_2_a(dst, x, 2, hrs, (ampm && hrs < 10) ? ' ' : '0');
		}
		return String.valueOf(dst);
	}

	private void char_memset(char[] s, int ofst, char t, int siz) {
		int i;
		if (siz <= 0)
			return;
		for (i = 0; i < siz; i++)
			s[ofst+i] = t;
	}

	protected String time_2_a(String source, int size, int longin,String pictureString, int level, boolean isMTime) {
		PIC pic;
		if (XMLparser.rtrim(pictureString).length() == 0) {
			pictureString = "HH:MM:SS";
		}
		pic = new PIC(pictureString, 'T', clientManager, level);
		if (source == null)
			source = pic.getMask();
		return time_2_a_pic(source, size, longin, pic, false, isMTime);
	}

	private long date_i_2_nm( DateNameParams p, char[] name, boolean destTrimed) {
		int ret = 0;
		int msk_len = date_msk_cnt(p.out, p.outIdx, p.len);
		int len = msk_len;
		if (destTrimed)
			len = name.length;
		char_memcpy(p.out, p.outIdx, name, 0, len);
		p.outIdx += len;
		p.len -= msk_len;
		ret = msk_len - len;
		if (ret != 0)
			char_memcpy(p.out, p.outIdx, p.out, p.outIdx + ret, p.len);
		return ret;
	}

	protected DisplayConvertor(ClientManager clientManager) {
		this.clientManager = clientManager;
		this.environment = this.clientManager.getEnvironment();
		this.guiManager = this.clientManager.getGUIManager();
		DATECHAR = environment.getDate();
		utilStrByteMode = this.clientManager.getUtilStrByteMode();
		utilDateJpn = this.clientManager.getUtilDateJpn();
	}

	private String toAlpha(String source, PIC pic, String validation) {
		String s;
		
		s = pic.getMask();
		StringBuffer r = new StringBuffer(pic.getMaskSize());
		for (int i = 0, j = 0;
			i < source.length() && j < s.length();
			i++, j++) {
			if (FieldValidator.isAlphaPositionalDirective( s.charAt(j) )) {
				r.append(source.charAt(i));
				if( utilStrByteMode.isLocaleDefLangDBCS()){
					int k=utilStrByteMode.lenB(source.substring(i, i+1));
					if( k == 2 )
						j++;
				}
			}
		}
		return r.toString();
	}

	protected int a_2_time(String source, PIC pic, boolean isMTime) {
		return a_2_time(source.toCharArray(), 
			source.length(),
			pic.getMask().toCharArray(),
			pic,
			isMTime);
	}

	protected int a_2_time(char[] source, int lens, char mask[], PIC pic, boolean isMTime) {
		int ret = 0;
		int g, i, hr, min, sec, ap, mtime;
		char c1;
		NUM_TYPE n = new NUM_TYPE(clientManager);
		hr = 0;
		min = 0;
		sec = 0;
		mtime = 0;
		i = 0;
		g = mask.length;
		if (g > lens)
			g = lens;
		ap = 0;
		while (i < g) {
			switch (mask[i]) {
			case PIC_HH: /* hour */
				hr = n.a_2_long(new String(source, i, 2));
				i += 2;
				break;
			case PIC_MMT: /* minute */
				min = n.a_2_long(new String(source, i, 2));
				i += 2;
				break;
			case PIC_SS: /* second */
				sec = n.a_2_long(new String(source, i, 2));
				i += 2;
				break;
			case PIC_PM: /* am/pm */
				ap = 0;
				c1 = Character.toUpperCase(source[i++]);
				if (Character.toUpperCase(source[i++]) == 'M') {
					if (c1 == 'A')
						ap = -1;
					if (c1 == 'P')
						ap = 1;
				}
				break;
			case PIC_MS: /* milliseconds */
				mtime = n.a_2_long(new String(source, i, 3));
				i+=3;
				break;
			default:
				i++;
			}
		}
		if (sec > 59 || min > 59)
			return 0;
		if (ap != 0) {
			if (ap == -1) {
				if (hr == 12)
					hr = 24;
				else if (hr == 0)
					hr = 12;
			}
			else
				if (hr < 12)
					hr += 12;
		}
		if (isMTime)
			ret = ((hr * 3600) + (min * 60) + sec) * 1000 + mtime;
		else
			ret = hr * 3600 + min * 60 + sec;
		return ret;
	}

	protected int a_2_date_pic(String source, PIC pic, String picString, int level) {
		return a_2_date_pic_datemode(source, pic, picString, false, level);
	}

	protected String completeAlphaByRange(Vector range, String inputString){
		String strTem, strSearch;

		boolean mismatch;
		int inputCount;
		int maxInputCount[]=new int[2];
		String matchInputCase[]=new String[2];
	
		int asIs=0;
		int lower=1;

		maxInputCount[lower]=inputCount=0;

		for(int pass=asIs;pass==asIs||pass==lower;pass++){
			if(pass==asIs)
				strTem = inputString;
			else
				strTem = inputString.toLowerCase();
			strTem=XMLparser.rtrim(strTem);

			for(int i=0; i<range.size(); i++){
				inputCount=0;
				int k;
				mismatch=false;
				if(pass==asIs) {
					strSearch=(String)range.elementAt(i);
				} else {
					strSearch=((String)range.elementAt(i)).toLowerCase();
				}

				if(strTem.length()<strSearch.length()) {
					for(k=0; k<strTem.length(); k++)
						if(strTem.charAt(k)==strSearch.charAt(k)) {
							inputCount++;
						} else{
							mismatch=true;
							break;
						}
				} else {
					mismatch=true;
				}

				if(inputCount>maxInputCount[pass] && (!mismatch)){ 
					matchInputCase[pass]=(String)range.elementAt(i); 
					maxInputCount[pass]=inputCount; 
				}
			}
		}//end of for(int pass=asIs;pass==asIs||pass==lower;pass++)
	
		if(matchInputCase[asIs]!=null)
			return matchInputCase[asIs];
		else if(matchInputCase[lower]!=null)
			return matchInputCase[lower];

		return null;
	}

	private int date_msk_cnt(char[] ptr, int idx, long len) {
		int cnt;
		char c;
		c = ptr[idx++];
		for (cnt = 1; cnt < len; cnt++)
			if (ptr[idx++] != c)
				break;
		return cnt;
	}

	protected String to_a(String source, int size, int longin, String pictureString, int level) {
		return to_a_datemode(source, size, longin, pictureString, false, level);
	}

	private String fromLogical(String source, PIC pic, String validation) {
		char[] s, t;

		s = pic.getMask().toCharArray();
		if (pic.getMaskSize() > s.length) {
			char_memset(s, 0, '*', s.length);
			return String.valueOf(s);
		}

		t = new char[50];
		win_rng_bool_sub(t, t.length, 
			(source.charAt(0) == '1') ? true : false, 
			validation, 
			pic.isHebrew());
		return win_data_cpy(s, pic.getMaskSize(), t);
	}

	private String fromNum(String source, String validation, PIC pic) {
		return new NUM_TYPE(source, clientManager).toDisplayValue(pic);
	}

	protected DateBreakParams getNewDateBreakParams() {
		return new DateBreakParams();
	}
	
	protected String to_a_pic_datemode(String source, int size, int longin, PIC pic, boolean neg, boolean acu_less, int level) {
		String us;
		char[] dst, name;
		DateBreakParams n;
		DateNameParams p;
		int i, x, j, lcl_dt_len;

		int yr, mon, day, yr_day, wk_day;
		yr = mon = day = yr_day = wk_day = 0;
		dst = source.toCharArray();
		i = 0;
		if (pic.getMaskSize() > size) {
			for (i = 0; i < size; i++)
				dst[i] = '*';
			return String.valueOf(dst);
		}
		lcl_dt_len = i = pic.getMaskSize();
		if (pic.zeroFill() && longin == 0 && !neg) {
			for (j = 0; j < i; j++)
				dst[j] = pic.getZeroPad();
			return String.valueOf(dst);
		}
		if (pic.isHebrew() && (longin == 0 || longin == 1000000000)) {
			for (j = 0; j < i; j++)
				dst[j] = ' ';
			return String.valueOf(dst);
		}

		n = new DateBreakParams(yr, mon, day, yr_day, wk_day);
		date_break_datemode(n, longin, acu_less, level);
		yr = n.year;
		mon = n.month;
		day = n.day;
		yr_day = n.doy;
		wk_day = n.dow;

		j = 0;
		while (i > 0) {
			switch (dst[j]) {
			case PIC_YYYY: /* 4-digit year */
				if (pic.zeroFill() && longin == 0 && neg)
					char_memset(dst, 0, pic.getZeroPad(), 4);
				else
					int_2_a(dst, j, 4, yr, '0');
				j += 4;
				i -= 4;
				break;
			case PIC_YY: /* 2-digit year */
				if (pic.zeroFill() && longin == 0 && neg)
					char_memset(dst, 0, pic.getZeroPad(), 2);
				else
					int_2_a(dst, j, 2, yr, '0');
				j += 2;
				i -= 2;
				break;
			case PIC_MMD: /* month */
				if (pic.zeroFill() && longin == 0 && neg)
					char_memset(dst, j, pic.getZeroPad(), 2);
				else
					int_2_a(dst, j, 2, mon, '0');
				j += 2;
				i -= 2;
				break;
			case PIC_MMM: /* month name */
				name = clientManager.getLocalMonths()[mon].toCharArray();
				p = new DateNameParams(dst, j, i);
				lcl_dt_len -= (int)date_i_2_nm(p, name, pic.isTrimed());
				j = p.outIdx;
				i = p.len;
				break;
			case PIC_DD: /* day */
				if (pic.zeroFill() && longin == 0 && neg)
					char_memset(dst, j, pic.getZeroPad(), 2);
				else
					int_2_a(dst, j, 2, day, '0');
				j += 2;
				i -= 2;
				break;
			case PIC_DDD: /* day of year */
				if (pic.zeroFill() && longin == 0 && neg)
					char_memset(dst, j, pic.getZeroPad(), 3);
				else
					int_2_a(dst, j, 3, yr_day, '0');
				i -= 3;
				j += 3;
				break;
			case PIC_DDDD: /* day with ordinal suffix */
				x = date_2_DDDD(day, dst, j, i, pic.isTrimed());
				j += x;
				lcl_dt_len += x - 4;
				i -= 4;
				break;
			case PIC_W: /* day of week */
				if (pic.zeroFill() && longin == 0 && neg)
					char_memset(dst, j, pic.getZeroPad(), 1);
				else
					int_2_a(dst, j, 1, wk_day, '0');
				i--;
				j++;
				break;
			case PIC_WWW: /* day name */
				name = clientManager.getLocalDays()[wk_day].toCharArray();
				p = new DateNameParams(dst, j, i);
				lcl_dt_len -= (int)date_i_2_nm(p, name, pic.isTrimed());
				j = p.outIdx;
				i = p.len;
				break;
			case PIC_JY1:
			case PIC_JY2:
			case PIC_JY4: /* Japanese era year */
				if (dst[j] == PIC_JY1)
					name = utilDateJpn.date_jpn_yr_2_a(yr, yr_day, false).toCharArray();
				else
					name = utilDateJpn.date_jpn_yr_2_a(yr, yr_day, true).toCharArray();
				p = new DateNameParams(dst, j, i);
				us = date_i_2_nm_bytemode(null, p, new String(name), lcl_dt_len);
				dst = new char[us.length()];
				us.getChars(0, us.length(), dst, 0);
				j = p.outIdx;
				i = p.len;
				break;
			case PIC_YJ: /* year within the Japanese era */
				if (pic.zeroFill() && longin == 0 && neg)
					char_memset(dst, 0, pic.getZeroPad(), 2);
				else
					int_2_a(dst, j, 2, utilDateJpn.date_jpn_year_ofs(yr, yr_day), '0');
				j += 2;
				i -= 2;
				break;
			case PIC_BB: /* Japanese day of week */
				name = utilDateJpn.getStrDow(wk_day).toCharArray();
				p = new DateNameParams(dst, j, i);
				us = date_i_2_nm_bytemode(null, p, new String(name), lcl_dt_len);
				dst = new char[us.length()];
				us.getChars(0, us.length(), dst, 0);
				j = p.outIdx;
				i = p.len;
				break;
			default:
				i--;
				j++;
			}
		}
		return String.valueOf(dst);

	}
	private int date_2_DDDD(int day, char[] dst, int j, int i, boolean isTrimed) {
		int k;
		k = 4;
		if (day > 9) {
			int_2_a(dst, j, 2, day, (char)0);
			j += 2;
		}
		else {
			if (isTrimed) {
				char_memcpy(dst, j, dst, j + 1, (i - 1));
				k -= 1;
			}
			else
				dst[j++] = ' ';
			int_2_a(dst, j, 1, day, (char)0);
			j += 1;
		}
		char[] suffix;
		switch (day) {
		case 1:
		case 21:
		case 31:
			suffix = "st".toCharArray();
			break;
		case 2:
		case 22:
			suffix = "nd".toCharArray();
			break;
		case 3:
		case 23:
			suffix = "rd".toCharArray();
			break;
		default:
			suffix = "th".toCharArray();
			break;
		}
		dst[j++] = suffix[0];
		dst[j] = suffix[1];
		return k;
	}
	protected int a_2_date_pic_datemode(char[] dat, int lens, PIC pic, char[] mskptr, boolean acu_less, int level) {
		int year, month, day, yr_day, pos_diff, century, k, digits;
		boolean day_passed, year_given, zero_year, num_type;
		int len, i = 0;
		day_passed = year_given = zero_year = num_type = false;
		pos_diff = 0;
		IntRef n = new IntRef(0);
		DATECHAR = environment.getDate();

		len = Math.min(lens, pic.getMaskSize());
		year = 0;
		month = day = yr_day = 1;
		for (i = 0; i < lens; i++)
			if (dat[i] != '0' && dat[i] != ' ')
				break;
		if (i == lens)
			return 0;
		i = 0;
		while (true) {
			// len counts the text's chars; a double-byte char over a single-byte mask char
			// takes two mask positions (pos_diff), so the mask is bounded by its own size
			if (i >= len || i + pos_diff >= pic.getMaskSize())
				break;
			switch (mskptr[i + pos_diff]) {
			case PIC_YYYY: /* find the 4-digit year */
				year_given = true;
				day_passed = true;
				for (k = 0; i + k < len && dat[i + k] != DATECHAR && k < 4; k++)
					;
				for (digits = 0; i + digits < len && utilStrByteMode.isDigit(dat[i + digits]) && digits < 4; digits++)
					;
				if (k < 4) {
					/* extend length for the filler */
					move_date(dat, i, 4 - k, len);
					len += 4 - k;
				}
				year = date_a_2_i(dat, 4, i);
				i += 4;
				if (year == 0)
					zero_year = true;
				if (digits <= 2) {
					century = environment.getCentury(level) % 100;
					if (year < century)
						year += 100;
					year += environment.getCentury(level) - century;
				}
				if (environment.getDateMode(level) == 'B')
					year -= 543;
				break;
			case PIC_YY: /* find the 2-digit year */
				year_given = true;
				day_passed = true;
				year = date_a_2_i(dat, 2, i);
				i += 2;
				if (year == 0)
					zero_year = true;
				/* place the year within the current century window */
				century = environment.getCentury(level) % 100;
				if (year < century)
					year += 100;
				year += environment.getCentury(level) - century;
				if (environment.getDateMode(level) == 'B')
					year -= 543;
				break;
			case PIC_MMM: /* month name */
				day_passed = true;
				n.val = i;
				month = date_MMM_2_m(dat, mskptr, n, len);
				i = n.val;
				break;
			case PIC_MMD:
				day_passed = true;
				/* find the month */
				if (dat[i + 1] == DATECHAR) {
					if (len < mskptr.length) {
						/* extend length for the filler */
						move_date(dat, i, 1, len);
						len++;
					}
				}
				month = date_a_2_i(dat, 2, i);
				i += 2;
				break;
			case PIC_DD: /* find the day */
				day_passed = true;
				if (dat[i + 1] == DATECHAR) {
					if (len < mskptr.length) {
						/* extend length for the filler */
						move_date(dat, i, 1, len);
						len++;
					}
				}
				day = date_a_2_i(dat, 2, i);
				i += 2;
				break;
			case PIC_DDDD: /* day with ordinal suffix */
				day_passed = true;
				day = date_a_2_i(dat, 2, i);
				i += 4;
				break;
			case PIC_DDD: /* find the year day */
				day_passed = true;
				num_type = true;
				yr_day = date_a_2_i(dat, 3, i);
				i += 3;
				break;
			case PIC_HYYYYY:
			case PIC_HL:
			case PIC_HDD:
				i++;
				break;
			case PIC_YJ: /* year within the Japanese era */
				year_given = true;
				day_passed = true;
				year = date_a_2_i(dat, 2, i);
				i += 2;
				String in_str = utilDateJpn.getEraNameStrInDate(new String(dat), pic.getMask(), 0 );
				if( in_str == null )
					return 0;
				int in_len = utilDateJpn.getEraNameLenInPicture( pic.getMask(), 0 );
				if( in_len == 0 )
					return 0;
				int base_year = utilDateJpn.date_jpn_yr_4_a( in_str, in_len);
				if (base_year == 0)
					return 0;
				year += base_year - 1;
				if ( year == 0 )
					zero_year = true;
				break;
			default:
				if (utilStrByteMode.isLocaleDefLangDBCS() && 
					!utilStrByteMode.isHalfWidth(dat[i]) &&
					utilStrByteMode.isHalfWidth( mskptr[i + pos_diff]) )
					pos_diff += 1;
				i++;
			} /* END SWITCH */
		}
		if (day == 0 && month == 0 && zero_year)
			return 0;
		if (!day_passed)
			return 0;
		if (year == 0 && !year_given)
			year = date_sys().year;
		return date_4_calender(year, month, day, yr_day, num_type);
	}
	private int a_2_date_pic_datemode(String dat, PIC pic, String mskptr,boolean acu_less,int level) {
		int year, month, day, yr_day, pos_diff, century, k, digits;
		year = 0;
		month = day = yr_day = 1;
		boolean day_passed, year_given, zero_year, num_type;
		day_passed = year_given = zero_year = num_type = false;
		pos_diff = 0;
		int len,i = 0;
		if (dat == null)
			dat = "";
		DATECHAR = environment.getDate();
		len = Math.min(dat.length(), pic.getMaskSize());
		for (i=0; i<dat.length();i++ ) {
			if (dat.charAt(i)!='0' && dat.charAt(i)!= ' ')
				break;
		}
		if (i == dat.length())
			return 0;
		i=0;
		while (true) {
			if (i >= len || i + pos_diff >= pic.getMaskSize()) {
				break;
			}
			switch (mskptr.charAt(i + pos_diff)) {
			case PIC_YYYY: /* find the 4-digit year */
				year_given = true;
				day_passed = true;
				for (k = 0; i + k < len && k < 4 && dat.charAt(i + k) != DATECHAR; k++)
					;
				for (digits = 0; digits < 4 && i + digits < len && utilStrByteMode.isDigit(dat.charAt(i + digits)); digits++)
					;
				if (k < 4 && len < mskptr.length()) {
					/* extend length for the filler */
					dat = move_date(dat, i, 4 - k, len);
					len = len + 4 - k;
				}
				year = date_a_2_i(dat, 4, i);
				i += 4;
				if (year == 0)
					zero_year = true;
				if (digits <= 2) {
					century = environment.getCentury(level) % 100;
					if (year < century)
						year += 100;
					year += environment.getCentury(level) - century;
				}
				if (environment.getDateMode(level) == 'B')
					year -= 543;
				break;
			case PIC_YY: /* find the 2-digit year */
				year_given = true;
				day_passed = true;
				year = date_a_2_i(dat, 2, i);
				i += 2;
				if (year == 0)
					zero_year = true;
				/* place the year within the current century window */
				century = environment.getCentury(level) % 100;
				if (year < century)
					year += 100;
				year += environment.getCentury(level) - century;
				if (environment.getDateMode(level) == 'B')
					year -= 543;
				break;
			case PIC_MMM: /* month name */
				day_passed = true;
				if(!pic.isHebrew()) {
					IntRef n = new IntRef(i);
					month = date_MMM_2_m(dat.toCharArray(), mskptr.toCharArray(), n, len);
					i = n.val;
				}
				break;
			case PIC_MMD:
				/* find the month */
				day_passed = true;
				if (i + 1 < len && dat.charAt(i + 1) == DATECHAR) {
					if (len < mskptr.length()) {
						/* extend length for the filler */
						dat = move_date(dat, i, 1, len);
						len++;
					}
				}
				month = date_a_2_i(dat, 2, i);
				i += 2;
				break;
			case PIC_DD: /* find the day */
				day_passed = true;
				if (i + 1 < len && dat.charAt(i + 1) == DATECHAR) {
					if (len < mskptr.length()) {
						/* extend length for the filler */
						dat = move_date(dat, i, 1, len);
						len++;
					}
				}
				day = date_a_2_i(dat, 2, i);
				i += 2;
				break;
			case PIC_DDDD: /* day with ordinal suffix */
				day_passed = true;
				day = date_a_2_i(dat, 2, i);
				i += 4;
				break;
			case PIC_DDD: /* find the year day */
				day_passed = true;
				num_type = true;
				yr_day = date_a_2_i(dat, 3, i);
				i += 3;
				break;
			case PIC_HYYYYY:
			case PIC_HL:
			case PIC_HDD:
				i++;
				break;
			case PIC_YJ: /* Japanese era year */
				year_given = true;
				day_passed = true;
				year = date_a_2_i(dat, 2, i);
				i += 2;
				String in_str = utilDateJpn.getEraNameStrInDate(dat, mskptr, 0 );
				if( in_str == null )
					return 0;
				int in_len = utilDateJpn.getEraNameLenInPicture( mskptr, 0 );
				if( in_len == 0 )
					return 0;
				int base_year = utilDateJpn.date_jpn_yr_4_a( in_str, in_len);
				if (base_year == 0)
					return 0;
				year += base_year - 1;
				if ( year == 0 )
					zero_year = true;
				break;
			default:
				if (utilStrByteMode.isLocaleDefLangDBCS() && 
					i < dat.length() &&
					!utilStrByteMode.isHalfWidth( dat.charAt(i) ) &&
					utilStrByteMode.isHalfWidth( mskptr.charAt(i + pos_diff)) ) {
					pos_diff += 1;
				}
				i++;
			} /* END SWITCH */
		}
		if (day == 0 && month == 0 && zero_year)
			return 0;
		if (!day_passed)
			return 0;
		if (year == 0 && !year_given) {
			DateBreakParams n = date_sys();
			year = n.year;
		}

		return date_4_calender(year, month, day, yr_day, num_type);
	}
	private String memmove(String dst,int d,String src,int s,int len) {
		StringBuffer w = new StringBuffer(dst.length() + len);
		// push the non-move part first
		w.append(dst.substring(0, d));
		// push the move part
		w.append(src.substring(s, s + len));
		// append the left part
		try {
			w.append(dst.substring(w.length()));
		} catch (StringIndexOutOfBoundsException e) {
		}
		return w.toString();
	}
	protected int date_4_calender(int year, int mon, int day, int doy, boolean got_doy) {
		int ret, mon2,day2;
		ret=day2=0;
		int yr400, yr400r, yr100, yr100r, yr4, yr4r;
		boolean isLeap;

		isLeap = ((year % 4) == 0) &&
			(((year % 100) != 0) || ((year % 400) == 0));
		if (got_doy) {
			if (doy == 0)
				return 0;
			if (doy > 366 || (!isLeap && doy > 365)) {
				return 1000000000;
			}
		}
		else {
			if (day==0 && mon==0 && year==0)
				return 0;
			if (day == 0 || mon == 0 || year == 0 || mon > 12)
				return 1000000000;
		}
		year -= 1;
		yr400 = year / 400;
		yr400r = year - 400 * yr400;
		yr100 = yr400r / 100;
		yr100r = yr400r - 100 * yr100;
		yr4 = yr100r / 4;
		yr4r = yr100r - 4 * yr4;

		if (!got_doy) {
			mon2 = date_day_tab[mon-1];
			day2 = date_day_tab[mon];
			if (isLeap) {
				if (mon > 1) {
					day2 += 1;
					if (mon > 2) {
						mon2+=1;
					}
				}
			}
			if (day > day2-mon2)
				return 1000000000;
			doy = mon2 + day;
		}
		ret = yr400 * (400 * 365 + 97) +
			yr100 * (100 * 365 + 24) +
			yr4 * (4 * 365 + 1) +
			yr4r * 365 +
			doy;
		return ret;
	}

	private String fromDate(String source, PIC pic, String validation, int level) {
		return to_a_pic_datemode(pic.getMask(), 
			pic.getMaskSize(),
			new NUM_TYPE(source, clientManager).NUM_2_ULONG(), 
			pic, false, false, level);
	}

	private String toNum(String source, PIC pic, String validation, int level) {
		return new NUM_TYPE(source, pic, clientManager, level).toXMLrecord();
	}

	protected static void time_break(TimeBreakParams n, int secs_passed) {
		int secs;

		secs = secs_passed;
		if (secs <= 0) {
			n.second = 0;
			n.minute = 0;
			n.hour = 0;
			return;
		}
		n.hour = secs / 3600;
		n.minute = (secs = (secs - n.hour * 3600)) / 60;
		n.second = secs - n.minute * 60;
		return;
	}

	/*****************************************************
	 * Splits a range definition into tokens and delimiters
	 ****************************************************/
	private void win_rng_crk(char[] ObjPtr, char[] delim_ptr, String rng, boolean is_acn ) {
		int d, len, i, t;
		char[] r;

		len = rng.length();
		r = rng.toCharArray();
		t = i = 0;
		for (d = 0; d < len; ) {
			if ( r[d] == ',' || r[d] == '-' ) {
				delim_ptr[i++] = r[d++];
				ObjPtr[t++] = 0;
				// If a Space immediately follows a delimiter, skip it
				while ( r[d] == ' ' )
					d++;
			} else {
				if ( r[d] == '\\' )
					d++;
				ObjPtr[t++] = r[d++];
			}
		}
		delim_ptr[i] = 0;
		ObjPtr[t++] = (char)0;
		ObjPtr[t] = (char)0;
	}

	private String fromAlpha(String source, PIC pic, String validation, boolean fillRange) {
		String r;
		int i, j, l;

		r = "";
		i = pic.getMaskSize();
		l = i;
		if (pic.getMaskChars() > 0) {
			r = win_data_cpy(pic.getMask().toCharArray(), i, source.toCharArray());
		}
		else {
			if (utilStrByteMode.isLocaleDefLangDBCS()) {
				j = utilStrByteMode.lenB(source);
				if (l > j)
					l = j;
				r = utilStrByteMode.leftB(source, l);
			}
			else  {
				if (l > source.length())
					l = source.length();
				r = source.substring(0, l);
			}
		}

		//if Range or FillAlpha exists , Alpha Field BLOCK
		if(fillRange || ((validation!=null) && (validation.length()>0) && (r.length()<i) )) {
			ValidationDetails dets = new ValidationDetails(validation, clientManager);
			Vector Continuous = dets.getContinuousRangeValues();
			Vector Discrete   = dets.getDiscreteRangeValues();
			if(Continuous!=null || Discrete!=null)
				r = fillAlphaByRange(Continuous, Discrete, r);
		}
		return r;
	}
	public static class DateBreakParams {
		public int year, month, day, doy, dow;
		public DateBreakParams() {
			year=0;	month=0; day=0; doy=0; dow=0;
		}
		public DateBreakParams(int y, int m, int d, int dy, int dw) {
			year=y;	month=m; day=d; doy=dy; dow=dw;
		}
	}
	private static class DateNameParams {
		public char[] out;	public int outIdx, len;
		public DateNameParams(char[] o, int i, int l) {
			out = o; outIdx = i; len = l;
		}
	}
	public static class IntRef {
		public int val;
		public IntRef(int i) {
			val = i;
		}
	}
	public static class TimeBreakParams {
		public int hour, minute, second;
		public TimeBreakParams() {
		}
		public TimeBreakParams(int h, int m, int s) {
			hour=h; minute=m; second=s;
		}
	}
}
