/*
 * Checks and normalizes the text a user typed into a field, using the field's picture mask and its
 * optional continuous or discrete ranges, and stores the result in a ValidationDetails. checkVal
 * is the entry point. It clears the per-call state, loads the old value, new value and mask
 * through init, and returns early for some control kinds and for blank values. Otherwise it sends
 * the value to the alpha, numeric, date, logical or time checker. Those checkers share and rewrite
 * the newvalue, oldvalue, picture, pictureReal and pictureEnable fields, so one instance handles
 * one check at a time, and no helper works before init has run. A rejected value arrives as a
 * WrongFormatException, which checkVal turns into the old value, a status message and a failed
 * flag.
 */
package browserClient;

import java.util.Vector;

public class FieldValidator
	implements PICInterface, ExpressionInterface, ConstInterface,
		   PropInterface, MsgInterface
{
	private final ClientManager clientManager;
	private final DisplayConvertor displayConvertor;
	private final Environment environment;
	private final GUIManager guiManager;
	private final UtilStrByteMode utilStrByteMode;
	private final UtilDateJpn utilDateJpn;
	/**
	 * Working copy of the user's text. Helpers read it and rewrite it in place, for example with
	 * case changes, cutting and zero appending, so each later step sees the earlier changes.
	 */
	private String newvalue = null;
	/**
	 * Text handed back whenever a check rejects the input. init turns null into an empty string.
	 */
	private String oldvalue = null;
	/**
	 * Mask cut to getMaskSize by init. Every positional loop in this class indexes it. It is not
	 * refreshed for 'O' or 'V' pictures, because init returns before this is set.
	 */
	private String picture;
	/**
	 * Numeric-only masks, loaded in checkVal just before checkNumericPicture. A '1' in
	 * pictureEnable marks a position where pictureReal holds a literal that is copied to the
	 * result. Any other position is a digit slot filled from the input.
	 */
	private String pictureReal = null;
	private String pictureEnable = null;
	/**
	 * Read once from the environment in the constructor. checkNumericField uses it to split the
	 * input and the mask into whole and decimal parts.
	 */
	private String decimalSeparator;	
	private ValidationDetails valDet = null;
	/**
	 * Set by add2Time when a 12-hour mask converts an hour of 12 or more. addPM2Time reads it when
	 * the input has no am/pm text. init resets it.
	 */
	private boolean isPM = false;

	private String checkAlphaField()
		throws WrongFormatException
	{
		// Empty input with no range is accepted unchanged. With a range, even an empty value has
		// to go through the range fill.
		if((newvalue.length()==0) && (valDet.getContinuousRangeValues()==null) && (valDet.getDiscreteRangeValues()==null))
		{
			setValidationFailed( false);	
			return newvalue;
		}
		// In a double-byte locale the input is cut by byte length (lenB/leftB), so a wide char
		// counts as two mask positions. Otherwise it is cut by char count.
		if( utilStrByteMode.isLocaleDefLangDBCS())
		{
			int pictureByteLength = utilStrByteMode.lenB(picture);
			if( utilStrByteMode.lenB(newvalue) > pictureByteLength)
				newvalue = utilStrByteMode.leftB( newvalue, pictureByteLength);
		}
		else
		{
			if( newvalue.length() > picture.length())
				newvalue = newvalue.substring( 0, picture.length());
		}

		StringBuffer checkedValue = new StringBuffer();
		boolean isPowerOfAlpha = false;
		int j = 0, count = 0;
		// count walks the mask and j walks the input. The loop stops when either runs out, so
		// extra input is dropped and trailing mask positions are not appended here.
		while ((j < newvalue.length()) && (count < picture.length()))
		{
			// isPowerOfAlpha records that a PIC_T position was reached. The width check after the
			// loop depends on it.
			if ( isPowerOfAlpha == false && picture.charAt(count) == PIC_T)
			{
				isPowerOfAlpha = true;
			}
			// A literal that the user typed is consumed from both sides. Example: a mask of two
			// PIC_X, a literal '-', then two PIC_X, with input "ab12", gives "ab-12". The '-' is
			// inserted by the next branch because '1' differs from it.
			if ( !isAlphaPositionalDirective(picture.charAt(count)) && newvalue.charAt(j) == picture.charAt(count) )
			{
				checkedValue.append(picture.charAt(count));
				j++;
				count++;
			}
			else if (( !isAlphaPositionalDirective(picture.charAt(count)) && newvalue.charAt(j) != picture.charAt(count)))
			{
				checkedValue.append(picture.charAt(count));
				count++;
			}
			else if ( isAlphaPositionalDirective(picture.charAt(count)) && isPossibleAlphaLetter(j, count) )
			{
				if( utilStrByteMode.isLocaleDefLangDBCS())
				{
					String letter = newvalue.substring(j,j+1);
					// A two-byte char needs this position and the next one to be directives that
					// accept it. If they don't, a space fills this position and the same char is
					// tried at the next one.
					if( utilStrByteMode.lenB(letter) == 2)
					{
						//double-byte char is not permitted at this directive
						if ( picture.charAt(count) == PIC_S)
						{
							 throw new WrongFormatException( STR_ERR_PIC_S );
						}
						if( count + 1 < picture.length())
						{
							if(isAlphaPositionalDirective(picture.charAt(count+1)) && 
								isPossibleAlphaLetter(j,count+1))
							{
								checkedValue.append(newvalue.charAt(j));
								j++;
								count+=2;
							}
							else
							{
								checkedValue.append(' ');
								count++;
							}
						}
						else
						{//Kanji char does not FIT
							checkedValue.append(' ');
							count++;
						}
					}
					else
					{
					// single-byte char is not permitted at these directives
                                                if (picture.charAt(count) == PIC_J || picture.charAt(count) == PIC_G)
                                                {
                                                         throw new WrongFormatException( STR_ERR_PIC_J );
                                                }
						checkedValue.append(newvalue.charAt(j));
						j++;
						count++;
					}
					letter = null;
				}
				else
				{
				checkedValue.append(newvalue.charAt(j));
				j++;
				count++;
				}
			}
			else // Bad string....so fill with spaces
			{
				checkedValue.append(' ');
				count++;
				Control control = valDet.getControl();
				if ((valDet.getControl() != null) && (control.getType() != 'B'))
				{
					printMessage(STR_ERR_NUM,false);
				}
			}
		}
		newvalue = checkedValue.toString();

		// Handling power-of-alpha positional directive
		if( isPowerOfAlpha)
		{
			int len_value = newvalue.length();
			int len_bytes_value = utilStrByteMode.lenB(newvalue);

			if(len_value == len_bytes_value)
			{
			}
			else if(len_value*2 == len_bytes_value)
			{
			}
			else
			{
				throw new WrongFormatException( STR_ERR_PIC_T );
			}
		}
		
		// The range step replaces the formatted value with a range-matched or completed one, or
		// with oldvalue on failure.
		if((valDet.getContinuousRangeValues()!=null) || (valDet.getDiscreteRangeValues()!=null))
		{
			newvalue = fillAlphaByRange(valDet.getContinuousRangeValues(), valDet.getDiscreteRangeValues());
		}
		return newvalue;
	}

	protected static boolean isAlphaPositionalDirective(char checkedChar)
	{
		if (checkedChar != PIC_X && checkedChar != PIC_U && checkedChar != PIC_L && checkedChar != PIC_N && checkedChar != PIC_J && checkedChar != PIC_G && checkedChar != PIC_S && checkedChar != PIC_T)
		{
			return false;
		}
		return true;
	}

	/**
	 * Strips the mask from the value, then looks for the number in the discrete list first and in
	 * the continuous lo/hi pairs second. It returns newvalue unchanged on a match. Bounds that
	 * don't parse are skipped, and no match throws.
	 */
	private String fillNumericByRange()
		throws WrongFormatException
	{
		Vector continuousRange = valDet.getContinuousRangeValues();
		Vector discreteRange = valDet.getDiscreteRangeValues();

		setValidationFailed( false);
		String plainValue = setNumericValueWithoutPicture(newvalue);
		// Nothing numeric left: the range message is shown, the value is marked failed and the old
		// text is kept.
		if (plainValue.length() == 0)
		{
			printMessage(STR_RNG_TXT,true);
                 	return (oldvalue);
		}
                 // Check to see if the value on screen is within range.

		double val = Double.valueOf(plainValue).doubleValue();
		if (discreteRange != null)
		{
			for (int i = 0; i < discreteRange.size(); i++)
			{
				String rangeVal = (String)discreteRange.elementAt(i);
				try
				{
					// getDoubleVal reads only the numeric prefix of the range entry, and the
					// comparison is exact double equality.
					if (val == getDoubleVal(rangeVal))
					{
						return (newvalue);
					}
				}
				catch( NumberFormatException nme)
				{
				}
			}
		}
		if (continuousRange != null)
		{
			for (int i = 0; i < continuousRange.size(); i++)
			{
				// Continuous entries come in pairs (low at an even index, high at the next one),
				// so i moves twice per pass.
				String rangeValLo = (String)continuousRange.elementAt(i++);	
				String rangeValHi = (String)continuousRange.elementAt(i);
				try
				{
					Double loVal = Double.valueOf( rangeValLo );
					Double hiVal = Double.valueOf( rangeValHi );
					if (val >= loVal.doubleValue() && val<= hiVal.doubleValue())
					{
					return (newvalue);
					}
				}
				catch( NumberFormatException nme)
				{
				}
			}
		}
		throw new WrongFormatException();
	}

	/**
	 * Converts the built time and each range entry with a_2_time under the same PIC, then tests
	 * the lo/hi pairs and then the discrete values. On a match it returns the time text unchanged.
	 * The size()-1 bound ignores a trailing unpaired entry.
	 */
	private StringBuffer fillTimeByRange(Vector continuousRange,Vector discreteRange, String time)
		throws WrongFormatException
	{
		PIC pic = valDet.getPIC();
		int timeval = displayConvertor.a_2_time(time,pic,false);
		setValidationFailed( false);
		if (continuousRange != null)
		{
			for (int i = 0; i < continuousRange.size() - 1; i++)
			{
				int tmplo = displayConvertor.a_2_time((String)
						continuousRange.elementAt(i),
						pic, false);
				i++;
				int tmphi = displayConvertor.a_2_time((String)continuousRange.elementAt(i),pic,false);
				if (timeval >= tmplo && timeval <= tmphi)
				{
					return new StringBuffer(time);
				}
			}
		}
		if (discreteRange != null)
		{
			for (int j = 0; j < discreteRange.size(); j++)
			{
				int discreteval = displayConvertor.a_2_time((String)discreteRange.elementAt(j),pic,false);
				if (timeval == discreteval)
				{
					return new StringBuffer(time);
				}
			}
		}
		throw new WrongFormatException();
	}

	/**
	 * Builds the message text for msgId and shows it on the status line. For EDT_ERR_STR_1, the
	 * "%d" tokens are replaced in two calls, first with the whole-digit count and then with the
	 * decimal count. For the range message, the printable range tokens are appended.
	 */
	private void printMessage(int msgId, boolean isFailed)
	{
		StringBuffer message = new StringBuffer("");
		if(msgId == EDT_ERR_STR_1)
		{
			PIC pic = valDet.getPIC();
			String patternFirst = "%d";
			message.append(clientManager.getMessageString(msgId));
			message = new StringBuffer (clientManager.getXMLParser().replaceStringTokens( message.toString(), patternFirst, 1, String.valueOf( pic.getWholes())));
			message = new StringBuffer (clientManager.getXMLParser().replaceStringTokens( message.toString(), patternFirst, 1, String.valueOf( pic.getDec())));
		}
		else
		{
			message.append(clientManager.getMessageString(msgId));
			if ((msgId == STR_RNG_TXT) && (valDet.getRange() != null))
			{
                        message.append(guiManager.makePrintableTokens(valDet.getRange(), '\003'));
			}
		}
		// Nothing is written for controls of type B, C, R or S, or when there is no control. The
		// failed flag is still applied below.
		if(valDet.getControl() != null)
		{
			char ctrlType = valDet.getControl().getType();
			if (((ctrlType != 'B') && (ctrlType != 'C') && (ctrlType != 'R') && (ctrlType != 'S'))) {
				guiManager.writeToStatus(guiManager.makePrintable(message.toString())); //"writeToStatus" for user
			}
		}
		// With isFailed false the flag stays as it is, so messages can be shown without failing
		// the value.
		if (isFailed == true)
		{
			setValidationFailed( true);
		}
		return;
	}

	/**
	 * Rewrites the weekday part of a date string so it shows day. The string index j and the mask
	 * index j+k are kept apart because in a double-byte locale one wide char can cover two mask
	 * positions. Only the first weekday directive found is replaced.
	 */
	private String changeDow(String dataFromUser,int day)
	{
		boolean isEnd = false;
		String new_dow = "" + day;
		int k = 0;
		for (int j = 0; ((j + k) < picture.length()) && (!isEnd); j++)
		{
			if (isDatePositionalDirective(picture.charAt(j + k)))
			{
				switch (picture.charAt(j + k))
				{
					// A single-position weekday takes the day number as one char, replacing the
					// char at j.
					case PIC_W:
						String new_val_char = dataFromUser.substring(0, j);
						new_val_char = new_val_char + new_dow;
						new_val_char = new_val_char + dataFromUser.substring(j + 1);
						dataFromUser = new_val_char;
						isEnd = true;
						break;
					// For a PIC_WWW block, the local day name is cut or space padded to the block
					// size. Example: block 3 with "Monday" gives "Mon".
					case PIC_WWW:
						int size = getSizeOfBlock(j + k, PIC_WWW);
						new_val_char = dataFromUser.substring(0, j);
						new_val_char = new_val_char + dataFromUser.substring(j + size);
						new_dow = clientManager.getLocalDays()[day];
						if (new_dow.length() > size)
						{
							new_dow = new_dow.substring(0, size);
						}
						else if (new_dow.length() < size)
						{
							int cnt = new_dow.length();
							while (cnt < size)
							{
								new_dow += " ";
								cnt++;
							}
						}
						dataFromUser = new_val_char.substring(0, j) + new_dow + new_val_char.substring(j);
						isEnd = true;
						break;
					// A PIC_BB block is counted in picture positions, and the value holds half as
					// many chars. The name is fitted to sizeFull by lenB and replaces sizeHalf
					// chars.
					case PIC_BB:
						int sizeFull = getSizeOfBlock(j + k, PIC_BB);
						int sizeHalf = sizeFull/2;
						new_val_char = dataFromUser.substring(0, j);
						new_val_char = new_val_char + dataFromUser.substring(j + sizeHalf);
						new_dow = utilDateJpn.getStrDow(day);
						if(utilStrByteMode.lenB(new_dow) >sizeFull)
						{
							 new_dow = utilStrByteMode.leftB(new_dow, sizeFull);
						}
						else if(utilStrByteMode.lenB(new_dow) < sizeFull)
						{
							while(utilStrByteMode.lenB(new_dow) < sizeFull)
							{
								new_dow += " ";
							}
						}
						dataFromUser = new_val_char.substring(0, j) + new_dow + new_val_char.substring(j);
						isEnd = true;
						break;
					// A wide input char over a half-width mask char takes up two mask positions. k
					// grows by one so that later mask lookups stay in line with the string.
					default:
						if( utilStrByteMode.isLocaleDefLangDBCS())
						{
							if( j < dataFromUser.length())
							{
								boolean isRealHalfWidth = utilStrByteMode.isHalfWidth( dataFromUser.charAt(j));
								boolean isMaskHalfWidth = utilStrByteMode.isHalfWidth( picture.charAt(j+k));
								if( (isRealHalfWidth==false) && (isMaskHalfWidth==true))
								{
									k++;
								}
							}
						}
						break;
				}
			}
		}
		return dataFromUser;
	}

	/**
	 * Appends the text for one name field to newVal and returns the next input index. dtypes
	 * PIC_MMM/PIC_MMD use month names, PIC_WWW/PIC_W day names and PIC_BB the Japanese weekday
	 * array. dtypes PIC_JY1 to PIC_JY4 copy amount input chars as typed, and any other dtype just
	 * skips amount chars.
	 */
	private int addM2Date(int valueIndex, int amount, StringBuffer newVal, int dtype)
	{
		String comparator[] = null;
		if ((dtype == PIC_MMM) || (dtype == PIC_MMD))
		{
			comparator = clientManager.getLocalMonths();
		}
		else if ((dtype == PIC_WWW) || (dtype == PIC_W))
		{
			comparator = clientManager.getLocalDays();
		}
		else if(dtype == PIC_BB)
		{
			comparator = utilDateJpn.getArrayDow();
		}
		else if((dtype == PIC_JY1) || (dtype == PIC_JY2) || (dtype == PIC_JY4))
		{
			String new_Char = newvalue.substring(valueIndex, valueIndex+amount);
			newVal.append(new_Char);
			valueIndex += new_Char.length();
			return valueIndex;
		}
		else
		{
			return valueIndex + amount;
		}
		// Clamps the start so that substring below gets an empty string rather than an
		// out-of-range index.
		if (newvalue.length() < valueIndex)
		{
			valueIndex = newvalue.length();
		}
		// getMonthOrWeek returns an index into comparator that starts at 1, matching the name
		// arrays that are searched from index 1.
		int arrIndex = getMonthOrWeek(newvalue.substring(valueIndex), amount,dtype);
		// A name shorter than amount is trimmed and padded with spaces. A longer one is cut, so
		// for amount 3, "March" gives "Mar".
		if ((comparator[arrIndex]).trim().length() < amount)
		{
			newVal.append(comparator[arrIndex].trim());
			for (int i = amount-comparator[arrIndex].trim().length(); i > 0; i--)
			{
				newVal.append(' ');
			}
		}
		else
		{
			newVal.append(comparator[arrIndex].trim().substring(0, amount));
		}
		// The input index always moves forward by amount, however many chars of it matched a name.
		return valueIndex += amount;
	}

	/**
	 * True when the picture holds a PIC_YY, PIC_YYYY or PIC_HYYYYY directive.
	 */
	private boolean isYearPartOfDate()
	{
		int i = picture.length() - 1;
		for (i = picture.length() - 1; i >= 0; i--)
		{
			char checkedChar = picture.charAt(i);
			if ((checkedChar == PIC_YY) || (checkedChar == PIC_YYYY) || (checkedChar == PIC_HYYYYY))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Parses the built date, breaks it into year and day of year, and looks up the era names and
	 * the year within the era. It then writes these over the era positions of data. distOfFullName
	 * counts the mask positions that have no matching data char, so mask index i+distOfFullName
	 * stays in line with data index i.
	 */
	private StringBuffer checkJpnEraYear(String data)
		throws WrongFormatException
	{
		int year;
		int doy;
		int datevalue;
		int yearEraOffset;
		String fullName;
		String abbrName;
		StringBuffer retval = new StringBuffer();
		int distOfFullName=0;
		DisplayConvertor.DateBreakParams  dbp = displayConvertor.getNewDateBreakParams();
		
		datevalue = displayConvertor.a_2_date(data, picture,
			valDet.getControl().getTask().getCompIdx());
		displayConvertor.date_break_datemode(dbp, datevalue, true, valDet.getControl().getTask().getCompIdx());
		year = dbp.year;
		doy = dbp.doy;
		fullName = utilDateJpn.date_jpn_yr_2_a(year, doy, false);
		abbrName = utilDateJpn.date_jpn_yr_2_a(year, doy, true);
		
		yearEraOffset = utilDateJpn.date_jpn_year_ofs(year,doy);
		// An offset of zero or less means the date lies before the start of the first era. Offsets
		// 1 to 9 get a leading zero, so 5 becomes "05".
		if( yearEraOffset <=0)
		{//offset before first date of first era
			throw new WrongFormatException( STR_ERR_DATE );
		}
		else if (yearEraOffset<=9)
		{
			retval.append("0");
		}
		retval.append( String.valueOf(yearEraOffset));

		for (int i = 0; i+distOfFullName < picture.length(); i++)
		{
			int j = i;
			switch (picture.charAt(j+distOfFullName))
			{
				case PIC_JY1:
					data = 
				utilStrByteMode.repC(data, fullName, j+1, 1);
				break;
				case PIC_JY2:
					data = 
				utilStrByteMode.repC(data, abbrName, j+1, 1);
					// The abbreviated name fills one data char, but this directive takes up one
					// more mask position than that char.
					distOfFullName++;
					break;
				case PIC_JY4:
					data = 
				utilStrByteMode.repC(data, abbrName, j+1, 2);
					// Four mask positions cover two data chars. i skips the second char and dist
					// covers the two extra mask positions.
					distOfFullName+=2;
					i++;
					break;
				case PIC_YJ:
					// The two-digit era year replaces two data chars, and i skips past the second
					// one.
					data = 
				utilStrByteMode.repC(data, retval.toString(), j+1, 2);
					i++;
					break;
                                default:
                                     // The same wide-char-over-half-width-mask shift as in
                                     // changeDow, kept here so the era directives are found at the
                                     // right data index.
                                     if( i<data.length())
                                     {
					boolean isRealHalfWidth = 
				utilStrByteMode.isHalfWidth(data.charAt(i));
					boolean isMaskHalfWidth = 
				utilStrByteMode.isHalfWidth(picture.charAt(i+distOfFullName));
					if( (isRealHalfWidth==false)
				&& (isMaskHalfWidth==true))
					{
					 distOfFullName++;
					}
				      }
                                      break;
			}
		}

		return new StringBuffer(data);
	}

	/**
	 * Tries, in order, an exact fill from the discrete values, a fill from the continuous ranges,
	 * and a completion against the discrete values. A non-null result from displayConvertor is
	 * taken as the accepted value. When all of them fail, the value is marked failed and the old
	 * text is returned.
	 */
	private String fillAlphaByRange(Vector continuousRange, Vector discreteRange)
	{
		String ret = null;
		ret = displayConvertor.fillAlphaByDiscreteRangeValues( discreteRange, newvalue);
		if ( ret!=null)
			return ret;

		ret = displayConvertor.fillAlphaByContinuousRangeValues( continuousRange, newvalue);
		if ( ret!=null)
			return ret;

		// Completion needs the discrete list, so a continuous-only range that didn't match goes
		// straight to the failure message.
		if (discreteRange != null)
			return (CompleteAlphaByRange(discreteRange));

		printMessage(STR_RNG_TXT,true);
		return oldvalue;
	}

	/******************

          Completes the value from the discrete range.

          RETURNS
               the completed value, or the old value when it is not within range.

     *******************/

     private String CompleteAlphaByRange(Vector discreteRange)
	{
		String ret = null;
		ret = displayConvertor.completeAlphaByRange( discreteRange, newvalue);
		if ( ret!=null)
			return ret;
		printMessage(STR_RNG_TXT,true);
		return oldvalue;
	}

	/**
	 * Finds the month index for a day of the year. It is the first i whose date_day_tab entry
	 * reaches _day, with entries from index 3 on counted one higher in a leap year. The Gregorian
	 * rule is used: divisible by 4, except centuries not divisible by 400. When no entry reaches
	 * _day, the table length is returned.
	 */
	private int getMonthByDay(int _year, int _day)
	{
		boolean isLeapYear = ( (_year % 4 == 0) && ((_year % 100 != 0) || (_year % 400 == 0)));
		int i;
		for (i = 0; i < date_day_tab.length; i++)
		{
			if (isLeapYear == false)
			{
				if (date_day_tab[i] >= _day)
				{
					return i;
				}
			}
			else
			{
				if (i < 3)
				{
					if (date_day_tab[i] >= _day)
					{
						return i;
					}
				}
				else
				{
					if ((date_day_tab[i] + 1) >= _day)
					{
						return i;
					}
				}
			}
		}
		return i;
	}	

	/**
	 * Length of the run of type chars starting at count, always at least 1. Example: three PIC_MMM
	 * chars in a row from count give 3.
	 */
	private int getSizeOfBlock(int count, int type)
	{
		int i = count;
		i++;
		while ((i < picture.length()) && (picture.charAt(i) == type))
		{
			i++;
		}
		return (i - count);
	}

	/**
	 * True when newvalue holds no digit other than '0'. Non-digits are ignored, so an empty string
	 * or "00/00" both count as all zero.
	 */
	private boolean isAllNumbers0()
	{
		for (int i = 0; i < newvalue.length(); i++)
		{
			char checkedChar = newvalue.charAt(i);
			if ((utilStrByteMode.isDigit(checkedChar)) && (checkedChar != '0'))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads one numeric date part of count digits from newvalue, starting at the first digit at or
	 * after valueIndex. It checks the bounds, zero pads to count and appends to newVal. It returns
	 * the input index after the digits read. Types not listed below leave count at 0.
	 */
	private int add2Date(int valueIndex, StringBuffer newVal, int dtype)
		throws WrongFormatException
	{
		int j = valueIndex;
		StringBuffer value = new StringBuffer( newvalue.length());
		int count = 0;
		switch (dtype)
		{
			case PIC_YY: // 2 symbols of year
			case PIC_DD: // 2 symbols of day
			case PIC_MMD: // 2 symbols of month
			case PIC_DDDD: // 2 symbols of day with suffix
			count = 2;
			break;
			case PIC_YYYY: //4 symbols of year
			count = 4;
			break;
			case PIC_DDD: //3 symbols of day
			count = 3;
			break;
			case PIC_W: // 1 symbol of week
			count = 1;
			break;
			case PIC_YJ: //2 symbols of JPN era year
			count = 2;
			// PIC_YJ keeps its two-digit length but from here on is checked like an ordinary
			// two-digit year, so zero is allowed.
			dtype=PIC_YY; //will treat this as ordinary year
			break;
		}
		for (; (j < newvalue.length()) && !(utilStrByteMode.isDigit(newvalue.charAt(j))); j++)
		{
		}
		// This tests the whole input, not only what is left. Empty or "0" input gives count zeros
		// and leaves the index where it was.
		if (j == newvalue.length() && (newvalue.length() == 0 || newvalue.equals("0")))
		{
			for (int i = 0; i < count; i++) //Fill with zeroes
			{
				newVal.append('0');
			}
			return valueIndex;
		}
		else if (j == newvalue.length())
		{
			newvalue += '0';
		}
		int i;
		for (i = j; (i < j + count) && (i < newvalue.length()) && (utilStrByteMode.isDigit(newvalue.charAt(i))); i++)
		{
			value.append(newvalue.charAt(i));
		}
		if (value.length() == 0)
		{
			value.append('0');
		}

		int iVal = Integer.parseInt(value.toString());
		// Zero is allowed only for years. The upper limits are 31 for days, 365 for day of year,
		// 12 for months and 7 for weekdays.
		if (((iVal < 1) && (dtype != PIC_YYYY) && (dtype != PIC_YY)) || ((iVal > 31) && ((dtype == PIC_DD) || (dtype == PIC_DDDD))) ||
			((iVal > 365) && (dtype == PIC_DDD)) || ((iVal > 12) && (dtype == PIC_MMD)) || ((iVal > 7) && (dtype == PIC_W)))
		{
			throw new WrongFormatException( STR_ERR_DATE );
		}
		// A four-digit year typed with one or two digits is widened by checkCentury when the
		// century setting has four digits. For example, "30" can become "2030".
		if ((dtype == PIC_YYYY) && (environment.getCentury(valDet.getControl().getTask().getCompIdx()) > 999) && (value.length() < 3))
		{
			value = checkCentury(iVal);
		}
		// Left zero padding, so a day typed as "7" is written as "07".
		for (int k = 0; k < count - value.length(); k++)
		{
			newVal.append('0');
		}
		newVal.append(value.toString());
		return i;
	}
	/**
	 * For numeric masks with decimals, finds the first literal position that holds a '.' before
	 * the last '.' of pictureReal, and replaces it with decimalSeparator. With ',' as separator,
	 * the mask's drawn '.' becomes ',', so the split in checkNumericField can find it. It stops at
	 * the first replacement.
	 */
	private void checkNumericPicture()
	{
		final String dot = ".";
		PIC pic = valDet.getPIC();
		if (pictureReal != null && pictureEnable != null && pic.getAttr() == 'N')
		{ //only for Numerics with possible float point
			if (pic.withDecimal())
			{
				int floatPos = pictureReal.lastIndexOf(dot);
				int maxLen = pictureEnable.length();
				int from = 0;
				int to = 0;
				while (from < floatPos)
				{
					to = pictureEnable.indexOf("1", from);
					if (to == -1) //exit
					{
						return;
					}
					if (to == pictureReal.indexOf(dot, from)) //find out drawn float point
					{
						String str1 = "";
						String str2 = "";
						if (to == 0)
						{
							if (to + 1 < maxLen)
							{
								str2 = pictureReal.substring(to+1);
							}
						}
						else
						{
							if (to == maxLen)
							{
								str1 = pictureReal.substring(0,to);
							}
							else
							{
								str1 = pictureReal.substring(0, to);
								str2 = pictureReal.substring(to + 1);
							}
						}
						pictureReal = str1 + decimalSeparator + str2;
						break;
					}
					from = to + 1;
				}
			}
		}
	}

	private String checkLogicalField()
		throws WrongFormatException
	{
		// For logical fields an empty entry with no range is a range error rather than an empty
		// value.
		if ((newvalue.length() == 0) && (valDet.getContinuousRangeValues() == null) && (valDet.getDiscreteRangeValues() == null))
		{
			throw new WrongFormatException( STR_RNG_TXT );
		}
		setValidationFailed( false);
        int j = 0;
		for (j = 0; j < newvalue.length(); j++)
		{
			// init has already cut newvalue to the mask length for 'L' and 'B', so
			// picture.charAt(j) stays in range. A literal position has to match the typed char
			// exactly.
			if (isLogicPositionalDirective(picture.charAt(j)) == false)
			{
				if (newvalue.charAt(j) != picture.charAt(j))
				{
					printMessage(STR_RNG_TXT,true);
					return oldvalue;
				}
			}
			else
			{
				if (isLogicPositionalDirective(picture.charAt(j)) == false)
				{
					printMessage(STR_RNG_TXT,true);
					return oldvalue;
				}
			}
		}
		// When the input stops before a literal still left in the mask, fillAllAlpha extends it,
		// writing spaces over directives and copying the literals.
		if ((j < picture.length()) && (indexOfPositionalNonDirective(picture.substring(j)) != -1))
		{
			newvalue = fillAllAlpha();
		}
		if ((valDet.getContinuousRangeValues() != null) || (valDet.getDiscreteRangeValues() != null))
		{
			newvalue = fillAlphaByRange(valDet.getContinuousRangeValues(), valDet.getDiscreteRangeValues());
		}
		// A range fill can return longer text, so the result is cut back to the mask length.
		if( newvalue.length() > picture.length())
			newvalue = newvalue.substring( 0, picture.length());
		return newvalue;
	}

	/**
	 * Builds the whole-number part from right to left, moving k back through the mask from the
	 * separator and i back through the input. Digit slots take the next digit to the left and skip
	 * any non-digit. Literal slots search left for the same char and consume up to it if it is
	 * found. The literal is always written. The buffer is reversed at the end because it is filled
	 * backwards.
	 */
	private String checkNumericLeft(int posRealPict, int posNewVal)
	{
		StringBuffer result = new StringBuffer();
		int i = posNewVal-1;
		int k;
		for (k = posRealPict - 1; (k >= 0) && (i >= 0); k--)
		{
			if (pictureEnable.charAt(k) == '1') // rarefied pict
			{
				int copy = i;
				boolean isDone = false;
				while (i >= 0)
				{
					if (pictureReal.charAt(k) == newvalue.charAt(i))
					{
						isDone = true;
						i--;
						break;
					}
					i--;
				}
				if (!isDone)
				{
					i = copy;
				}
				result.append(pictureReal.charAt(k));
			}
			else // chars of new val
			{
                           while (i >= 0)
				{
				if (utilStrByteMode.isDigit(newvalue.charAt(i)))
					{
					result.append(newvalue.charAt(i--));
					break;
					}
                                i--;
				}
			}
		}
		// Example: a mask with three digit slots before the separator, and input "12". "2" and "1"
		// are read, then the third slot gets the pad-fill char only if pad fill is on; otherwise
		// it is left out.
		if (i < 0 && k >= 0) // value exhausted, fill the rest from the picture
		{
                     while (k >= 0)
                     {
				if (pictureEnable.charAt(k) == '1')
				{
					result.append(pictureReal.charAt(k));
				}
				else if (valDet.getIsPadFill())
				{
					result.append(valDet.getPadFillChar());
				}
				k--;
                       }
		}
		return result.reverse().toString();
	}

	/**
	 * Mirror of checkNumericLeft for the part after posRealPict, read left to right from
	 * posNewVal+1. Called with -1 and -1, it builds a whole value that has no separator. Unlike
	 * the left side, digit slots left after the input runs out get no padding.
	 */
	private String checkNumericRight(int posRealPict, int posNewVal)
	{
		StringBuffer result = new StringBuffer();
		int i = posNewVal + 1;
		int k;
		for (k = posRealPict + 1; (k < pictureEnable.length()) && (i < newvalue.length()); k++)
		{
			if (pictureEnable.charAt(k) == '1')
			{
				int copy = i;
				boolean isOK = false;
				while (i < newvalue.length())
				{
					if (pictureReal.charAt(k) == newvalue.charAt(i))
					{
						isOK = true;
						i++;
						break;
					}
					i++;
				}
				if (!isOK)
				{
					i = copy;
				}
				result.append(pictureReal.charAt(k));
			}
			else
			{
				while (i < newvalue.length())
                                {
				if (utilStrByteMode.isDigit(newvalue.charAt(i)))
					{
				result.append(newvalue.charAt(i++));
				break;
					}
                                i++;
				}
			}
		}
		if (i >= newvalue.length() && k < pictureReal.length())
		{ //value exhausted, append the remaining picture literals
			while (k < pictureReal.length())
			{
				if (pictureEnable.charAt(k) == '1')
				{
					result.append(pictureReal.charAt(k));
				}
				k++;
			}
		}
		return result.toString();
	}

	/**
	 * Whether input char index may sit on directive picture[j]. PIC_U uppercases the char in
	 * newvalue and falls through to accept it, and PIC_L lowercases it. PIC_N takes digits,
	 * spaces, whitespace or chars that asNumeric accepts. Unknown directives are logged and
	 * rejected.
	 */
	private boolean isPossibleAlphaLetter(int index, int j)
	{
		char directive = picture.charAt(j);
		switch (directive)
		{
			case PIC_U:
				char tmpchar = Character.toUpperCase(newvalue.charAt(index));
				if (tmpchar != newvalue.charAt(index))
				{
					changeStringInside(""+tmpchar,index);
				}
			case PIC_X:
			case PIC_T:
			case PIC_G:
			case PIC_J:
			case PIC_S:
			  return true;
			case PIC_L:
				tmpchar = Character.toLowerCase(newvalue.charAt(index));
				if (tmpchar != newvalue.charAt(index))
				{
					changeStringInside("" + tmpchar,index);
				}
				return true;
			case PIC_N:
				tmpchar = newvalue.charAt(index);
				if (utilStrByteMode.isDigit(tmpchar) || Character.isSpaceChar(tmpchar) || Character.isWhitespace(tmpchar) || utilStrByteMode.asNumeric(tmpchar))
				{
					return true;
				}
				clientManager.writeErrorToLog("Bad Alpha value. Should be number only on place Num. "+index);
				return false;
			default:
				clientManager.writeErrorToLog("FieldValidator.isPossibleAlphaLetter: illegal Char Directive: "+(int)directive+" for " + newvalue.charAt(index));
				return false;
		}
	}

	/**
	 * Returns the index of the first digit at or after posnew, or the input length when there is
	 * none. Day parts use it to start at a digit.
	 */
	private int getEndOfNumericBlock(int posnew)
	{
		for ( ; posnew < newvalue.length() ; posnew++)
		{
			if (utilStrByteMode.isDigit(newvalue.charAt(posnew)))
			{
				return posnew;
			}
		}
		return posnew;
	}

	/**
	 * Widens a short year using the century setting. Example with a setting of 1950: factor 19,
	 * cutoff 50. 30 gives 2030, 75 gives 1975, and 0 gives 2000, because zero always goes to the
	 * next century.
	 */
	private StringBuffer checkCentury(int year)
	{
		int century = environment.getCentury(valDet.getControl().getTask().getCompIdx());
		int factor = century / 100;
		Integer fullYear;
		if ((year < (century % 100)) || (year == 0))
		{
			fullYear = new Integer((++factor) * 100 + year);
		}
		else
		{
			fullYear = new Integer(factor * 100 + year);
		}
		return new StringBuffer(fullYear.toString());
	}

	private boolean isNumericPositionalDirective(char checkedChar)
	{
		if (checkedChar != PIC_N)
		{
			return false;
		}
		return true;
	}

	private String checkNumericField()
		throws WrongFormatException
	{
		// Empty input is read as zero, so an empty numeric field still goes through formatting.
		if (newvalue.length() == 0)
		{
			newvalue = "0";
		}
		
		int posNewVal = newvalue.indexOf(decimalSeparator);
		int posRealPict = pictureReal.indexOf(decimalSeparator); // if == -1 there is no decimal
		String leftVal = "";
		String rightVal = "";
		String result = "";
		setValidationFailed( false);
		// The four cases depend on whether the mask and the input each contain the separator. Both
		// sides are always built from the mask so that literals stay in place.
		if ((posRealPict != -1) && (posNewVal != -1))
		{
			leftVal = checkNumericLeft(posRealPict, posNewVal);
			rightVal = checkNumericRight(posRealPict, posNewVal);
			result = leftVal + "" + decimalSeparator + rightVal;
		}
		else if ((posRealPict != -1) && (posNewVal == -1))
		{
			// The input has no separator, so chars past the mask's whole width become decimals.
			// Example: three whole slots and two decimal slots with input "12345" give "123", the
			// separator, then "45".
			leftVal = checkNumericLeft(posRealPict, Math.min(posRealPict, newvalue.length()));
			rightVal = checkNumericRight(posRealPict, posRealPict-1);
			result = leftVal + "" + decimalSeparator + rightVal;
		}
		else if ((posRealPict == -1) && (posNewVal == -1))
		{
			result = checkNumericRight(-1, -1);
			leftVal = result;
		}
		else // (posRealPict == -1) && (posNewVal != -1)
		{ //cut at the decimal separator
			// The mask has no decimals, so the typed decimals are dropped. Input that starts with
			// the separator becomes "0".
			newvalue = (posNewVal > 0) ? newvalue.substring(0, posNewVal) : "0";
			result = checkNumericRight(-1, -1);
			leftVal = result;
		}
		// Nothing could be built from the input, so it is treated as a number error.
		if (((rightVal.length() == 0) && (leftVal.length() == 0))||((result.length() == 0)&&(newvalue.length()>0)))
		{
			throw new WrongFormatException( STR_ERR_NUM );
		}
		
		// Counts the typed digits before the separator. Too many gives the message that shows the
		// mask's whole and decimal counts.
		if (digitsBeforeDelimeter(newvalue, 0, decimalSeparator) > valDet.getPIC().getWholes() )
		{
			throw new WrongFormatException( EDT_ERR_STR_1 );
		}

		// The sign is put back only for masks that allow negatives. It is recognized as '-' or as
		// the configured negative prefix at the start of the trimmed input.
		if ( valDet.getIsNegative() == true)
		{
			if( newvalue.trim().startsWith( "-") || 
				(
					(valDet.getNegativeSignPref().length() != 0) && 
					( newvalue.trim().startsWith(valDet.getNegativeSignPref()) )
				) 
		)
			{
				result = "-" + result;
			}
		}

		if( ( valDet.getContinuousRangeValues() != null) || ( valDet.getDiscreteRangeValues() != null))
		{
			// fillNumericByRange reads newvalue, so it is set to the built text first.
			newvalue = result;
			result = fillNumericByRange();
		}
		// The round trip through the internal form and back makes the display text match the mask
		// exactly, for example in padding and decimals.
		result = displayConvertor.disp2mg( result, "", valDet.getPIC(), valDet.getControl().getTask().getCompIdx());
		result = displayConvertor.mg2disp( result, "", valDet.getPIC(), valDet.getControl().getTask().getCompIdx());
		return result;
	}

	/**
	 * Builds the time from the picture. Each time directive spans two picture positions, hence the
	 * j++ after it; milliseconds span three and take one more. Literals are copied from the
	 * picture, and the input index moves past the literal's next occurrence.
	 */
	private String checkTimeField()
		throws WrongFormatException
	{
		int hours = 0;
		int minutes = 0;
		int seconds = 0;
		StringBuffer result = new StringBuffer();
		int i = 0;
		for (int j = 0; j < picture.length(); j++)
		{
			if (isTimePositionalDirective(picture.charAt(j)))
			{
				switch (picture.charAt(j))
				{
					case PIC_HH: //symbol of Hour
						i = add2Time(i, result, PIC_HH);
						// add2Time has just appended two chars, so the last two of result are the
						// hour it wrote.
						hours = Integer.parseInt(result.toString().substring(result.length()-2));
						break;
						case PIC_MMT:
							i = add2Time(i, result, PIC_MMT);
							minutes = Integer.parseInt(result.toString().substring(result.length()-2));
						break;
						case PIC_SS:
							i = add2Time(i, result, PIC_SS);
							seconds = Integer.parseInt(result.toString().substring(result.length()-2));
						break;
						case PIC_MS:
							i = add2Time(i, result, PIC_MS);
							Integer.parseInt(result.toString().substring(result.length()-3));
							j++;
						break;
						case PIC_PM:
							i = addPM2Time(i, result);
							if(result.toString().substring(result.length()-2).equalsIgnoreCase("pm"))
							{
								hours+=12;
							}
						break;
				}
				j++;
			}
			else
			{
				result.append(picture.charAt(j));
                                // A literal is copied from the mask. The input index then jumps
                                // past the literal's next occurrence in the input, or stays where
                                // it is if the literal wasn't typed.
                                if( newvalue.indexOf(""+ picture.charAt(j), i) != -1)
                                      i = newvalue.indexOf(""+ picture.charAt(j), i) + 1;
			}
		}
        if((valDet.getContinuousRangeValues()!=null) || (valDet.getDiscreteRangeValues()!=null))
        {
          result = fillTimeByRange(valDet.getContinuousRangeValues(), valDet.getDiscreteRangeValues(), result.toString());
        }
		return result.toString();
	}

	private boolean isLogicPositionalDirective(char checkedChar)
	{
		if (checkedChar != PIC_X)
		{
			return false;
		}
		return true;
	}

	private boolean isTimePositionalDirective(char checkedChar)
	{
		switch (checkedChar)
		{
			case PIC_SS:
			case PIC_MMT:
			case PIC_HH:
			case PIC_MS:
			case PIC_PM:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns the index of the first char that is not a directive of any kind (alpha, date,
	 * numeric, logical or time), or -1 when every char is a directive.
	 */
	private int indexOfPositionalNonDirective(String aString)
	{
		for (int j = 0; j < aString.length(); j++)
		{
			char checkedChar = aString.charAt(j);
			if ((isAlphaPositionalDirective(checkedChar)) ||
				(isDatePositionalDirective(checkedChar)) ||
				(isNumericPositionalDirective(checkedChar)) ||
				(isLogicPositionalDirective(checkedChar)) ||
				(isTimePositionalDirective(checkedChar)))
			{
			}
			else
			{
				return j;
			}
		}
		return -1;
	}


	/**
	 * Failure only sticks: once set, later calls with false are ignored until checkVal resets the
	 * flag directly. Range fillers call this with false, and that does not undo an earlier
	 * add2Time failure.
	 */
	private void setValidationFailed( boolean failed)
	{
		if( valDet.validationFailed())
			return;
		valDet.setValidationFailed( failed);
	}


         protected ValidationDetails checkVal( ValidationDetails valDet)
         {
		String tmpval = null;
		// Per-call fields are cleared so that nothing from the previous check leaks into this one.
		pictureEnable = null;
		pictureReal = null;
                 oldvalue = null;
                 newvalue = null;

                init(valDet);
                // The flag is reset here directly, because setValidationFailed cannot clear a
                // failure set by an earlier check.
                valDet.setValidationFailed( false );
		Control control = valDet.getControl();
		// Controls in mode 'E', controls that are not parkable and type 'H' controls keep the old
		// value, with no check.
		if ( (control.getTask().getMode() == 'E') || (!control.isParkable()) || (control.getType() == 'H') )
		{
         		valDet.setValue(oldvalue);	
			return valDet;
		}
		char type = control.getType();
		// Type R, C and S controls keep the typed value. An option list whose numeric value
		// selects a null choice also marks the value null. Parse errors from a non-numeric value
		// are ignored.
		if (type == 'R' || type == 'C' || type == 'S')
		{
			try
			{
				if ( (newvalue != null) && (control.isOptListCtrl() && control.isChoiceNull(Integer.parseInt(newvalue))))
				{
					valDet.setNull(true);
				}
			}
			catch( Exception ex)
			{
			}
			valDet.setValue(newvalue);
  			return valDet;
		}
		// Blank input for types other than 'A' and 'O' is replaced by the field default in display
		// form. A null default uses the null display text when one is set.
		if( (newvalue.trim().length() == 0) &&
			(control.getDataType() != 'A') && (control.getDataType() != 'O'))
		{
			Field field = control.getField();
			tmpval = field.getDefaultValue();
			String display_val = null;
			if(field.isNullDefault())
			{
				valDet.setNull(true);
				display_val = field.getNullDisplay();
			}
			if(display_val==null)
			{
				display_val = displayConvertor.mg2disp(tmpval, valDet.getRange(), valDet.getPIC(), 
					field.getTask().getCompIdx());
			}
			valDet.setValue(display_val);
			return valDet;
		}
		
		// Checking runs only when the value changed, ignoring trailing spaces, or when the user
		// modified it. Otherwise the details are returned without a value being set.
		if(!(XMLparser.rtrim(newvalue).equals(XMLparser.rtrim(oldvalue))) 
				|| control.modifiedByUser() )
		{
                try
                {
                    switch(valDet.getType())
                    {
                    case 'A': //Alpha
                        tmpval = checkAlphaField();
                        valDet.setValue( tmpval);
                        break;
                    case 'N': //Numeric
			pictureReal = valDet.getPictureReal();
			pictureEnable = valDet.getPictureEnable();
			checkNumericPicture();
                        tmpval = checkNumericField();
                        valDet.setValue( tmpval);
                        break;
                    case 'D': //Date
                        tmpval = checkDateField();
                        valDet.setValue( tmpval);
                        break;
                    case 'O':
                    case 'V':
                        valDet.setValue( newvalue );
                        break;
                    case 'B':
                    case 'L': // Logical
                        tmpval = checkLogicalField();
                        valDet.setValue(tmpval);
                        break;
                    case 'T':
                        tmpval = checkTimeField();
                        valDet.setValue( tmpval );
                        break;
                    default:
                        clientManager.writeErrorToLog("FieldValidator.checkVal: Type of the field "+valDet.getType()
);
                    }
                } //end try
 		catch (WrongFormatException e)
		{
                    valDet.setValue(oldvalue);
                    setValidationFailed( true);
                    if (e.getType() != STR_RNG_TXT)
                    {
 				printMessage(e.getType(),false);
                                setValidationFailed( true);
                    }
                    else
                    {
                        printMessage(STR_RNG_TXT,true);
                    }
                   }
				
		}	
		
		return valDet;
      }


	/**
	 * Days in a month, 1 to 12, by the Gregorian leap rule. February gives 29 for 2000 and 28 for
	 * 1900.
	 */
	private int getMaxDayInMonth(int date_month, int date_year)
	{
		int monthDaysCount[] = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		boolean isLeapYear = ( (date_year % 4 == 0) && ((date_year % 100 != 0) || (date_year % 400 == 0)));
		int resDay = 0;
		if ( ( isLeapYear == true) && ( date_month == 2))
		{
			resDay = monthDaysCount[date_month]+1;
		}
		else
		{
			resDay = monthDaysCount[date_month];
		}
		return resDay;
	}


         /**
          * Collaborators are fetched once from the client manager, and the decimal separator is
          * read once here.
          */
         protected FieldValidator(ClientManager clientManager)
         {
                this.clientManager = clientManager;
                 displayConvertor = this.clientManager.getDisplayConvertor();
                 environment = this.clientManager.getEnvironment();
                 guiManager = this.clientManager.getGUIManager();
                 decimalSeparator = environment.getDecimal()+"";
                 utilStrByteMode = this.clientManager.getUtilStrByteMode();
                utilDateJpn = this.clientManager.getUtilDateJpn();
	}

//To check the date, simply extract parts out of data value.
				
	private int getDateElement( String date, boolean year_to_extract,boolean month_to_extract, 
			boolean day_to_extract, boolean dow_to_extract)
	{
			// Returned when the requested part is not in the mask.
			final int ERROR = 1;
			String retdate = null;
			int returnValue = 0;
			int j;
			int k = 0;
			int size = 0;
			boolean found_it = false;
			int dow_flag = PIC_WWW;
			// j is the index into date and j+k the index into the mask. k grows where mask
			// positions have no matching date char (PIC_JY2, PIC_JY4, PIC_BB), and each directive
			// moves j past its own width.
			for( j = 0; ((j + k) < picture.length()) && ( found_it == false); j++)
			{
					if ( isDatePositionalDirective(picture.charAt(j + k)) == true)
					{
							switch (picture.charAt(j+k))
							{
									case PIC_YY:
											if ( year_to_extract == true)
											{
													retdate = date.substring( j, j + 2);
													found_it = true;
											}
											j++;
											break;
									case PIC_YYYY:
											if ( year_to_extract == true)
											{
													retdate = date.substring( j, j + 4);
													found_it = true;
											}
											j = j+3;
											break;
									case PIC_MMD:
											if ( month_to_extract == true)
											{
													retdate = date.substring( j, j + 2);
													found_it = true;
											}
											j++;
											break;
									case PIC_MMM:
											size = getSizeOfBlock( j + k, PIC_MMM);
											if ( month_to_extract == true)
											{
													retdate = date.substring( j, j + size);
													found_it = true;
											}
											else
											{
													j += (size - 1);
													size = 0;
											}
											break;
									case PIC_DD:
											if ( day_to_extract == true)
											{
													retdate = date.substring( j, j + 2);
													found_it = true;
											}
											j++;
											break;
									case PIC_DDD:
											if ( day_to_extract == true)
											{
													retdate = date.substring( j, j + 3);
													found_it = true;
											}
											j = j+2;
											break;
									// Two day digits followed by a two-char suffix, so four
									// positions are skipped.
									case PIC_DDDD:
											if ( day_to_extract == true)
											{
													retdate = date.substring( j, j + 2);
													found_it = true;
											}
											j = j+3;
											break;
									case PIC_W:
											if ( dow_to_extract == true)
											{
													retdate = date.substring( j, j + 1);
													found_it = true;
											}
											break;
									case PIC_WWW:
											size = getSizeOfBlock( j + k, PIC_WWW);
											if ( dow_to_extract == true)
											{
													retdate = date.substring( j, j + size);
													found_it = true;
											}
											else
											{
													j += (size - 1);
													size = 0;
											}
											break;
									case PIC_YJ:
											if ( year_to_extract == true)
											{
													retdate = date.substring( j, j + 2);
													found_it = true;
											}
											j++;
											break;
									case PIC_BB:
											size = getSizeOfBlock( j + k, PIC_BB);
											if( (j+size/2) < date.length())
											{
												retdate = date.substring( j, j + size/2);
												// The date holds size/2 chars for this block, so k
												// takes up the mask positions that have no char.
												k += (size - retdate.length());	// alter k because we skip symbols in date
											}
											if( dow_to_extract == true)
											{
												found_it = true;
												dow_flag = PIC_BB;		// fullsize
											}
											else
											{
												// The date holds half as many chars as the block,
												// and size is reset as for PIC_WWW.
												retdate = null;
												j += (size/2 - 1);
												size = 0;
											}
											break;
									case PIC_JY2:
											k++;
											break;
									case PIC_JY4:
											k+=2; // alter k because we skip symbols in date
											j++;
									break;
							}
					}
			}
			if ( retdate == null)
			{
					return ERROR;
			}
			retdate = retdate.trim();
			// size stays above zero only for a name block that was extracted (month or weekday).
			// Its text is resolved by getMonthOrWeek. Numeric parts lose leading zeros and spaces,
			// so "07" gives 7 and "00" gives 0.
			if ( size <= 0)
			{
					while( retdate.startsWith( "0") || retdate.startsWith( " ") )
					{
							retdate = retdate.substring( 1);
					}
					if (retdate.length() == 0)
					{
							returnValue = 0;
					}
					else
					{
                        returnValue = Integer.parseInt( retdate);
					}
			}
			else
			{
					if ( month_to_extract == true)
					{
							returnValue = getMonthOrWeek( retdate, size, PIC_MMM);
					}
					else if ( dow_to_extract == true)
					{
							returnValue = getMonthOrWeek( retdate, size, dow_flag);
					}
					else
					{
							returnValue = size;
					}
			}
			return returnValue;
	}

	/**
	 * English ordinal suffix. 11, 12 and 13 fall through to "th", so 22 gives "nd" and 12 gives
	 * "th".
	 */
	private String addDateSuffix(String day) {
		int dayint = Integer.parseInt(day);
		if ((dayint == 1) || (dayint == 21) || (dayint == 31)) {
			return "st";
		}
		else if ((dayint == 2) || (dayint == 22)) {
			return "nd";
		}	
		else if ((dayint == 3) || (dayint == 23)) {
			return "rd";
		}	
		else {
			return "th";
		}
	}
           
	private boolean isDatePositionalDirective(char checkedChar)
	{
		switch (checkedChar)
		{
			case PIC_YY:
			case PIC_YYYY:
			case PIC_MMD:
			case PIC_MMM:
			case PIC_DD:
			case PIC_DDD:
			case PIC_DDDD:
			case PIC_W:
			case PIC_WWW:
			case PIC_HYYYYY:
			case PIC_HL:
			case PIC_HDD:
			case PIC_YJ:
				case PIC_JY1:
					case PIC_JY2:
					case PIC_JY4:
					case PIC_BB:
				return true;
			default:
			{
				return false;
			}
		}
	}
	
	
	/**
	 * Checks a date against the picture and returns the formatted text. After the fields are
	 * built, these steps run in order: range, era year, day against month (not for an era date,
	 * whose day the full parse checks against the month of the real year), weekday. A full parse
	 * follows, where 1000000000 counts as failure (error 1).
	 */
	private String checkDateField()
		throws WrongFormatException
	{
		
		StringBuffer result = new StringBuffer(picture.length());
		int i = 0;
		int j;
		boolean checkDay = false;
		boolean checkWeek = false;
		boolean checkHowToUseDayOfYear=false;
		boolean checkJpnEra = false;
		setValidationFailed( false );
		// j stops at the first digit of the input, or at its length when there is none.
		for (j = 0; (j < newvalue.length()) && (!utilStrByteMode.isDigit(newvalue.charAt(j))); j++)
		{
		}
            // Blank input with zero fill uses the field default instead. With no default, or with
            // no digits at all, the date is rejected.
            if ( (newvalue.trim().length() == 0) && valDet.getIsZeroFill())
		{
			newvalue = valDet.getControl().getField().getDefaultValue();
			if (newvalue == null)
			{
				throw new WrongFormatException( STR_ERR_DATE );
			}
		}
		else if (j == newvalue.length()) 
		{
            throw new WrongFormatException( STR_ERR_DATE );
		}
		
		// An all-zero date with a year part is accepted as the empty date when there is no range
		// or when date 0 is in range. isDateLegal4Range throws rather than returning false, so an
		// out-of-range zero date is rejected. The empty date is the mask length filled with the
		// zero-fill char, or with '0'.
		if (isAllNumbers0() && isYearPartOfDate() && (
			( (valDet.getContinuousRangeValues() != null) || (valDet.getDiscreteRangeValues() != null))
			&& isDateLegal4Range(valDet.getContinuousRangeValues(), valDet.getDiscreteRangeValues(), 0) 
			|| (valDet.getContinuousRangeValues() == null) && (valDet.getDiscreteRangeValues() == null) ) 
			&& (valDet.getIsZeroFill() || isAllNumbers0()))
		{	
			char fillwith = '0';
			if (valDet.getIsZeroFill())
			{
				fillwith = valDet.getZeroFillChar();
			}
			result.setLength(0);
			for (int k = 0 ; k < picture.length(); k++)
			{
				result.append(fillwith);

			}
			return result.toString();
		}
		for (j = 0; j < picture.length(); j++)
		{
			if (isDatePositionalDirective(picture.charAt(j)) == true)
			{
				switch (picture.charAt(j))
				{
					case PIC_YY:
						i = add2Date(i, result, PIC_YY);
						j++;
						break;
					case PIC_YYYY:
						i = add2Date(i, result, PIC_YYYY);
						j = j+3;
						break;
					case PIC_MMD:
						i = add2Date(i, result, PIC_MMD);
						j++;
						break;
					case PIC_MMM:
						int size = getSizeOfBlock(j, PIC_MMM);
						i = addM2Date(i, size, result, PIC_MMM);
						j += (size - 1);
						break;
					case PIC_DD:
						// Day parts start at the next digit, which skips any separator still
						// before them.
						i = add2Date(getEndOfNumericBlock(i), result, PIC_DD);
						checkDay = true;
						j++;
						break;
					case PIC_DDD:
						i = add2Date(getEndOfNumericBlock(i), result, PIC_DDD);
						checkDay = true;
						checkHowToUseDayOfYear=true;
						j = j+2;
						break;
					case PIC_DDDD:
						StringBuffer date_with_suffix = new StringBuffer();
						// The day is built apart from the result so the suffix can follow it.
						// add2Date pads to two digits, so 7 gives "07th".
						i = add2Date(getEndOfNumericBlock(i), date_with_suffix, PIC_DDDD);
						date_with_suffix.append(addDateSuffix(date_with_suffix.toString()));
						int dateSuffixLength = 4;
						int diff = dateSuffixLength - date_with_suffix.length();
						while (--diff > 0)
						{
							result.append(' ');
						}
						result.append(date_with_suffix.toString());
						checkDay = true;
						j = j+3;
						break;
					case PIC_W:
						i = add2Date(i, result, PIC_W);
						checkWeek = true;
						break;
					case PIC_WWW:
						size = getSizeOfBlock(j, PIC_WWW);
						i = addM2Date(i, size, result, PIC_WWW);
						checkWeek = true;
						j += (size - 1);
						break;
					case PIC_JY1:
						checkJpnEra = true;
						i = addM2Date(i, 1, result, PIC_JY1);
						break;
					case PIC_JY2:
						checkJpnEra = true;
						i = addM2Date(i, 1, result, PIC_JY2);
						j++;
						break;
					case PIC_JY4:
						checkJpnEra = true;
						i = addM2Date(i, 2, result, PIC_JY4);
						j += 3;
						break;
					case PIC_YJ:
						checkJpnEra = true;
						i = add2Date(i,result,PIC_YJ);
						j++;
						break;
					case PIC_BB:
						size = getSizeOfBlock(j, PIC_BB);
						// picture.charAt(j) is PIC_BB, which is the dtype. The value holds half as
						// many chars as the block has picture positions.
						i = addM2Date(i, size/2, result, picture.charAt(j));
						checkWeek = true;
						j += (size - 1);
						break;
				}
			}
			else
			{
				// A literal is copied, and the input index jumps past where the user typed that
				// literal, if they typed it.
				result.append(picture.charAt(j));
				if( newvalue.indexOf(""+ picture.charAt(j), i) != -1)
				{
				i = newvalue.indexOf(""+ picture.charAt(j), i) + 1;
				}
			}
		}
        // The range check parses the formatted text with the same mask as the range entries.
        if ((valDet.getContinuousRangeValues() != null) || (valDet.getDiscreteRangeValues() != null))
			{
				result=fillDateByRange(valDet.getContinuousRangeValues(), valDet.getDiscreteRangeValues(), result.toString());
			}
			if(checkJpnEra)
			{
				result = checkJpnEraYear(result.toString());
			}
			// checkDay would take an era year for the year (Showa 63 is the leap year 1988);
			// a_2_date_pic_datemode below checks the day against the month of the real year
			if (checkDay && !checkJpnEra)
			{
				result = checkDay(result.toString(),checkHowToUseDayOfYear);
			}
			if (checkWeek)
			{
				result = checkWeek(result.toString());
			}

			
			String strTmp = result.toString();
			PIC pic = valDet.getPIC();
		
			// The full parse under the field's date mode catches dates the earlier steps don't
			// check, such as an invalid day in an era date.
			int dateJul = displayConvertor.a_2_date_pic_datemode( strTmp.toCharArray(), strTmp.length(), pic, pic.getMask().toCharArray(), false, valDet.getControl().getTask().getCompIdx());

			if ( dateJul==1000000000)
			{
					throw new WrongFormatException( STR_ERR_DATE );
			} //else value is OK

			return strTmp;
	}

	/**
	 * Reads a two-digit time part (three for milliseconds) into newVal and returns the next input
	 * index. Skipped non-digits show message 2 and mark failure without stopping. With no digits
	 * left the part is "00" ("000") and the index is unchanged. Fewer digits are zero padded, so
	 * "7:" gives "07". Minutes and seconds over 59 give error 2.
	 */
	private int add2Time(int valueIndex, StringBuffer newVal, int type)
		throws WrongFormatException
	{
		int j = valueIndex;
		// The filler sets the width: three digits for milliseconds, two for the other parts.
		String filler = (type == PIC_MS) ? "000" : "00";
		StringBuffer value = new StringBuffer();
		while ((j < newvalue.length()) && (!utilStrByteMode.isDigit(newvalue.charAt(j))))
		{
			j++;
			guiManager.writeToStatus(clientManager.getMessageString(STR_ERR_TIME));
			setValidationFailed( true );
		}
		if (j == newvalue.length()) 
		{
			newVal.append(filler);
			return valueIndex;
		}
		int i;
		// Reading stops at a non-digit. The digits read so far then get one leading zero, so "7:"
		// gives "07".
		for (i = j; (i < j + filler.length()) && (i < newvalue.length()); i++)
		{	
				if (!utilStrByteMode.isDigit(newvalue.charAt(i)))
					{
							value.insert(0,'0');
							break;
					}
				value.append(newvalue.charAt(i));
						}
			// One digit at the end of the input is zero padded, so a final "5" gives "05".
			if (i == newvalue.length() && i == j + 1)
			{
					value.insert(0,'0');
			}
			else if (i == newvalue.length() && i == j)
			{
					value.append(filler);
			}
			while (value.length() < filler.length())
			{
					value.insert(0,'0');
			}
			int iVal = Integer.parseInt(value.toString());
			if ((iVal < 0) ||((iVal > 59)&& (type == PIC_MMT))||((iVal>59)&& (type==PIC_SS)))
			{
					throw new WrongFormatException( STR_ERR_TIME );
			}
      String ampm = null;
      // With an am/pm part in the mask, hours of 0 or 12 and more are put on a 12-hour clock and
      // isPM is set. 15 gives "03" pm, 12 gives "12" pm, and 0 gives "12" am.
      if(type == PIC_HH) // hr conversion
      {
        boolean hasPM = pictureHasPM();
        if( ((iVal<12)&&(iVal!=0)) || !hasPM)
        {
          if(iVal>99 && !hasPM)
          {
        ampm = "99";
          }
        }
        else
        {
          iVal = iVal % 24;
          isPM = ((iVal>=12)&&(iVal<24))?true:false;
          if(iVal > 12)
          {
            iVal = iVal - 12;
          }
          else if(iVal == 0)
          {
            iVal = 12;
          }
          String prefix = (iVal>9)?"":"0";
          ampm = prefix+iVal;
        }
        if(ampm != null)
        {
          value.setLength(0);
          value.append(ampm);
        }
      }
          newVal.append(value.toString());
		return i;
	}

  /**
   * True when the picture has the am/pm directive PIC_PM.
   */
  private boolean pictureHasPM()
  {
    for(int ipm=0;ipm<picture.length();ipm++)
    {
      if(picture.charAt(ipm) == PIC_PM)
      {
        return true;
      }
    }
    return false;
  }
	
	/**
	 * Tests a date number against range entries parsed with the field's mask. It returns true on a
	 * match and throws otherwise, so it never returns false.
	 */
	private boolean isDateLegal4Range(Vector continuousRange, Vector discreteRange, int date)
		throws WrongFormatException
	{
                PIC pic = valDet.getPIC();
		if (continuousRange != null)
		{
			for (int i = 0; i < continuousRange.size() - 1; i++)
			{
				int tmplo =
						displayConvertor.a_2_date_pic((String)continuousRange.elementAt(i),pic, pic.getMask(), 
							valDet.getControl().getTask().getCompIdx());
				i++;
				int tmphi =
			displayConvertor.a_2_date_pic((String)continuousRange.elementAt(i),pic, pic.getMask(), 
				valDet.getControl().getTask().getCompIdx());
				if (date >= tmplo && date <= tmphi)
				{
					return true;
				}
			}
		}
		if (discreteRange != null)
		{
			for (int j = 0; j < discreteRange.size(); j++)
			{
				int discreteval =
				displayConvertor.a_2_date_pic((String)discreteRange.elementAt(j),pic, pic.getMask(), 
					valDet.getControl().getTask().getCompIdx());
				if (date == discreteval)
				{
					return true;
				}
			}
		}
		throw new WrongFormatException();
	}

	/**
	 * Parses the formatted date and returns it unchanged when it falls in a lo/hi pair or equals a
	 * discrete value. Otherwise it throws. As in the other range checks, pairs sit at even and odd
	 * indexes.
	 */
	private StringBuffer fillDateByRange(Vector continuousRange, Vector discreteRange, String date)
		throws WrongFormatException
	{
            PIC pic = valDet.getPIC();
			int dateval = 
				displayConvertor.a_2_date_pic(date,pic, pic.getMask(), 
					valDet.getControl().getTask().getCompIdx());
			setValidationFailed( false );
		if (continuousRange != null)
		{
			for (int i = 0; i < continuousRange.size() - 1; i++)
			{
				int tmplo =
				displayConvertor.a_2_date_pic((String)continuousRange.elementAt(i),pic, pic.getMask(), 
					valDet.getControl().getTask().getCompIdx());
				i++;
				int tmphi =
				displayConvertor.a_2_date_pic((String)continuousRange.elementAt(i),pic, pic.getMask(), 
					valDet.getControl().getTask().getCompIdx());
				
				if (dateval >= tmplo && dateval <= tmphi)
				{
					return new StringBuffer(date);
				}
			}
		}
		if (discreteRange != null)
		{
			for (int j = 0; j < discreteRange.size(); j++)
			{
				int discreteval =
				displayConvertor.a_2_date_pic((String)discreteRange.elementAt(j),pic, pic.getMask(), 
					valDet.getControl().getTask().getCompIdx());
				if (dateval == discreteval)
				{
					return new StringBuffer(date);
				}
			}
		}
		throw new WrongFormatException();
	}
	
	/**
	 * Index of the first largest entry. On a tie the earlier index wins, and all zeros give 0.
	 */
	private int findMax(int result[])
	{
		int idx = 0;
		int curMax = result[idx];
		for (int i =1;i<result.length;i++)
		{
			if (result[i] > curMax)
			{
				curMax = result[i];
				idx = i;
			}
		}
		return idx;
	}

	/**
	 * Extends newvalue to the full mask: directive positions after the typed text become spaces
	 * and literals are copied. Example: "ab" with a mask of two directives, '-' and one directive
	 * gives "ab- ". In a double-byte locale, the mask positions already covered are counted from
	 * the value's byte length.
	 */
	private String fillAllAlpha()
	{
		StringBuffer result = new StringBuffer(picture.length());
		result.append(newvalue);
		if( utilStrByteMode.isLocaleDefLangDBCS())
		{
			int valueByteLength = utilStrByteMode.lenB(newvalue);
			String picSubStr = utilStrByteMode.leftB(picture, valueByteLength);
			int i = picSubStr.length();
			for ( ;i < picture.length(); i++)
			{
				if (isAlphaPositionalDirective(picture.charAt(i)))
				{
					result.append(' ');
				}
				else
				{
					result.append(picture.charAt(i));
				}
			}
		}
		else
		{
			for (int i = newvalue.length(); (i < picture.length())&& (i >= 0); i++)
			{
				if (isAlphaPositionalDirective(picture.charAt(i)))
				{
					result.append(' ');
				}
				else
				{
					result.append(picture.charAt(i));
				}
			}
		}
		return result.toString();
	}

	/**
	 * Counts the digits from start up to the first delimiter, or up to the end when there is none.
	 * "-1,234.5" with "." gives 4. Character.isDigit accepts any Unicode digit.
	 */
	private int digitsBeforeDelimeter( String inString, int start, String delimeter )
	{
		int count=0;
		int end=inString.indexOf( delimeter, start );
		
		if (end<0)
		{
		  end=inString.length();
		}

		for( int i=start; i<end; i++ )
		{
		   if ( Character.isDigit( inString.charAt(i)))
		   {
		   	count++;
		   }
		}

		return( count );
	}

	/**
	 * Only days over 28, or any day-of-year value, need checking. For day-of-year, the month
	 * derived from the day must match the month field, when the picture has one.
	 */
	private StringBuffer checkDay(String fullDate, boolean checkDayAgainstMonth)
		throws WrongFormatException
	{
		int day = getDateElement( fullDate, false, false, true, false);
		if ( !( day > 28 || checkDayAgainstMonth == true)) 
		{
			return new StringBuffer( fullDate);
		}
		// The year is needed only for the February and leap-day checks.
		int date_year = getDateElement( fullDate, true, false, false, false);
		int date_month = getDateElement(fullDate, false, true, false, false);
		if ( checkDayAgainstMonth == false) 
		{
			if ( day > getMaxDayInMonth( date_month, date_year))
			{
				throw new WrongFormatException( STR_ERR_DATE );
			}
		}
		else
		{
			// For day of year, the month derived from the day has to equal the typed month. The
			// test applies only when the mask has a month directive.
			int test_month = getMonthByDay( date_year, day);
			if ( test_month != date_month && (picture.indexOf(PIC_MMD) != -1 || picture.indexOf(PIC_MMM) != -1))
			{
				throw new WrongFormatException( STR_ERR_DATE );
			}
		}		
		return new StringBuffer( fullDate);
	}
	
	private void init(ValidationDetails valDet)
	{
		// The details object is kept for the whole check. Every helper reads the ranges, PIC and
		// control from it.
		this.valDet = valDet;
		valDet.setNull(false);
		isPM = false;
		PIC pic = valDet.getPIC();
		oldvalue = valDet.getOldValue();
		newvalue = valDet.getDispValue();
		if (newvalue == null)
		{
			newvalue = "";
		}
		if (oldvalue == null)
		{
			oldvalue = "";
		}
		if(pic == null || pic.getAttr() == 'O' || pic.getAttr() == 'V')
		{
			return;
		}
		picture = pic.getMask(); // get some string of mask of pic
		picture = picture.substring(0,pic.getMaskSize()); // adjust to real size of mask

		// Logical values are cut to the mask length here, before checkLogicalField indexes the
		// mask by input position.
		if ((valDet.getType()=='L' || valDet.getType()=='B') && newvalue.length()>picture.length())
		{
			newvalue=newvalue.substring(0,picture.length());
		}
	}

	/**
	 * Index for a month field (flags PIC_MMM/PIC_MMD, 1 to 12) or a weekday field (flags
	 * PIC_WWW/PIC_W/PIC_BB, 1 to 7).
	 * Leading digits are read as a number and clamped, so "15" gives 12 for a month. With no
	 * leading digits, parseInt throws and matching falls through to names. Other flags return 1.
	 */
	private int getMonthOrWeek( String value, int patternSize, int pattern_flag)
	{
		String comparator[] = null;
		if ((pattern_flag==PIC_MMM) || ( pattern_flag == PIC_MMD))
		{
			comparator = clientManager.getLocalMonths();
		}
		else if ((pattern_flag==PIC_WWW) || ( pattern_flag==PIC_W)  )
		{
			comparator = clientManager.getLocalDays();
		}
		else if(pattern_flag == PIC_BB)
	{
	 	comparator = utilDateJpn.getArrayDow();
		}
		else
		{
			return 1;
		}
		if ( patternSize > value.length())
		{
			patternSize = value.length();
		}

		try // to parse string as number
		{
			String numberPart = value.substring( 0, patternSize).trim();
			StringBuffer retval = new StringBuffer( numberPart.length());

			for( int i = 0; i < numberPart.length(); i++)
			{
				if ( utilStrByteMode.isDigit(numberPart.charAt( i)) == false)
				{
					break;
				}
				retval.append(numberPart.charAt( i));
			}
			if ( retval.length() <= 0)
			{	
				new NumberFormatException();
			}
			int iVal = Integer.parseInt( retval.toString());
			if( iVal<1)
			{
				iVal=1;
			}
			if (pattern_flag==PIC_MMM || pattern_flag==PIC_MMD)
			{

				if ( iVal > 12)
				{
					iVal = 12;
				}
			}
			else if(pattern_flag == PIC_WWW || pattern_flag == PIC_W || pattern_flag ==PIC_BB)
			{
				if(iVal > 7)
				{
					iVal =7;
				}
			}
			return iVal;
		}
		catch ( NumberFormatException nfe)
		{
		}

			int bestC[] = new int[ comparator.length ];
			int bestIdx = -1;

			// Name matching starts at index 1 and counts, case-insensitively, the leading chars
			// that agree. The first name matching patternSize chars, or its own full length, wins.
			// Otherwise findMax picks the name with the most matches. Example: input "ma" clamps
			// patternSize to 2, so the first name that starts with "ma" is chosen.
			for ( int i = 1; i < comparator.length; i++)
			{
					bestC[i] = 0;
					for( int j = 0, k = 0; (j < comparator[i].length())&&(k < value.length()) &&(j<patternSize) ; j++, k++)
					{
							if( comparator[i].toLowerCase().charAt( j) == value.toLowerCase().charAt( k))
							{
									bestC[i]++;
							}
							else
							{
									break;
							}
					}
					if ( ( bestC[i] == patternSize) || ( bestC[i] == comparator[i].length()) )
					{
							bestIdx = i;
							break;
					}
			}
			if ( bestIdx == -1)
			{
				bestIdx = findMax( bestC);
			}

			return bestIdx;
}

	/**
	 * Works out the real weekday of the date and compares it with the weekday typed in the string.
	 * A wrong weekday is rewritten through changeDow rather than rejected.
	 */
	private StringBuffer checkWeek(String date)
	{
		int week;
		int currentdow;
		DisplayConvertor.DateBreakParams  dbp = displayConvertor.getNewDateBreakParams();
		int datevalue = 
			displayConvertor.a_2_date(date, picture,	
				valDet.getControl().getTask().getCompIdx());

		displayConvertor.date_break_datemode(dbp, datevalue, true, 
			valDet.getControl().getTask().getCompIdx());
		week = getDateElement(date, false,false,false,true);
        currentdow = dbp.dow;

		if (currentdow!= week)
		{
			date = changeDow(date,currentdow);
		}
		return new StringBuffer(date);
	}

	/**
	 * Overwrites chars at index with replacement; the length of newvalue does not change.
	 */
	private void changeStringInside(String replacement, int index)
	{
		newvalue = newvalue.substring(0,index) + replacement + newvalue.substring(index + replacement.length());
	}

	/**
	 * Parses the longest leading text that looks like a number: spaces before it, one '-' before
	 * any digit or dot, digits and one '.'. It stops at the first char that breaks that form.
	 * "12.5abc" gives 12.5 and "1-" gives 1. Text with no such prefix gives NEGATIVE_INFINITY. A
	 * lone "-" makes Double.valueOf throw, which the range loop catches.
	 */
	private double getDoubleVal(String _s)
	{
		boolean f_dot = false;
		boolean f_minus = false;
		boolean f_digit = false;
		boolean f_stop = false;
		int j = 0;
		while ((j < _s.length()) && (f_stop == false))
		{
			char checkedChar = _s.charAt(j);
			if( checkedChar >= '0' && checkedChar <= '9' )
			{
				f_digit = true;
			}
			else
			{
			switch (checkedChar)
			{
				case '-':
					if( f_digit || f_dot || f_minus)
					{
						f_stop = true;
					}
					f_minus = true;
					break;
				case '.':
					if( f_dot )
					{
						f_stop = true;
					}

					if( f_minus && !f_digit )
					{
						f_stop = true;
					}
					f_dot = true;
					break;
				case ' ':
					if( f_digit || f_dot || f_minus)
					{
						f_stop = true;
					}
					break;
				default:
					f_stop = true;
					break;
			}
			}
		j++;
		}
		if( f_stop )
		{
			// The loop has already stepped past the char that stopped it, so j steps back to leave
			// that char out.
			j--;
		}
		if( j > 0 )
		{
			return ( Double.valueOf(_s.substring(0, j)) ).doubleValue();
		}

		return Double.NEGATIVE_INFINITY;
	}

		/**
		 * Keeps digits, the first environment decimal char (rewritten as '.') and '-' when
		 * negatives are allowed. Only as many chars as pictureReal has are read. With ',' as the
		 * decimal, "1.234,5" gives "1234.5". A result with no chars marks failure.
		 */
		private String setNumericValueWithoutPicture(String val)
		{
				StringBuffer returnString = new StringBuffer(val.length());
				boolean isPointYet = false;      //for use only one decimal delimeter
				for(int k = 0;k<pictureReal.length() && k<val.length();k++)
				{
					char checkedChar = val.charAt(k);
					if( utilStrByteMode.isDigit(checkedChar))
					{
						returnString.append(checkedChar);
					}
					else if( (checkedChar == environment.getDecimal()) && (!isPointYet))
					{
						returnString.append('.');
						isPointYet = true;
					}
					else if ( (checkedChar == '-') && (valDet.getIsNegative()))
					{//for negative floating point digits
						returnString.append('-');
					}
				}
				if(returnString.toString().length() == 0)
				{
					printMessage(STR_ERR_NUM,false);
					setValidationFailed( true);
				}
				return returnString.toString();
		}

	/**
	 * Looks for "AM" and then "PM" from valueIndex, ignoring case, appends the marker in lowercase
	 * and returns the index after it. With no marker typed, the hour conversion decides through
	 * isPM. "15:30" with a 12-hour mask gives "03" and "pm", and the index stays where it was.
	 */
	private int addPM2Time(int valueIndex, StringBuffer newVal)
	{
		int i = -1;
		if( (i = newvalue.toUpperCase().indexOf("AM", valueIndex))!=-1 )
		{
			newVal.append("am");
			return i+2;
		}
		else if( (i = newvalue.toUpperCase().indexOf("PM", valueIndex))!=-1)
		{
			newVal.append("pm");
			return i+2;
		}
		else
	{
      if(isPM)
      {
        newVal.append("pm");
        return valueIndex;
      }
      else
      {
        newVal.append("am");
        return valueIndex;
      }
	}
	}
}
