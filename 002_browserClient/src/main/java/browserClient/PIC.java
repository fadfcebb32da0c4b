/*
 * Turns a picture string into a mask: an array with one fill code per field position, plus flags,
 * sizes and sign strings for the field. The attribute character picks the parser: D for date, N
 * for numeric, A for alpha, T for time, B or L for boolean. Attributes O and V skip parsing. The
 * constructor parses twice. First getMaskLen runs with needLength set, so pik_drv_fill only adds
 * to maskLength; then every flag is reset. Then prs_all allocates msk_ at that length and writes
 * it. All parsers share the formatIdx_ cursor and the helpers pik_count, pik_dup, pik_mask and
 * pik_drv_fill.
 */
package browserClient;

/** <p>Title: PIC </p>
  <p>Description: JavaClient PIC functions </p>
*/

public class PIC implements PICInterface, ExpressionInterface, ConstInterface {
   private boolean hebrew_ = false;
   private boolean mixed_ = false;
   private boolean embeded_ = false;
   private boolean negative_ = false;
   private boolean coma_ = false;
   private boolean left_ = false;
   private boolean Pfill_ = false;
   /**
    * Padding character taken from the character after 'P' in a numeric picture; num_prs sets it to
    * ' ' first.
    */
   private char pad_ = 0;
   private boolean Zfill_ = false;
   /**
    * Character after 'Z' in a picture; the numeric, date and time parsers first set it to ' '.
    */
   private char zero_ = 0;
   private boolean trim_ = false;
   private boolean Askip_ = false;
   private boolean decimal_ = false;
   private boolean term_flag_ = false;
   /**
    * Number of literal slots that pik_mask added, counted with their repeat counts.
    */
   private int mask_chars_ = 0;
   /**
    * Digit slots before the decimal point; dec_ counts those after it.
    */
   private int whole_ = 0;
   private int dec_ = 0;
   private int size_ = 0;
   /**
    * Slots requested so far, not slots written. pik_drv_fill grows it by the full count even when
    * it clips the write, so it can exceed msk_len_.
    */
   private int mask_size_ = 0;
   /**
    * Widths reserved for the sign prefix and suffix: the wider of the positive and negative
    * strings when negative_ is set.
    */
   private int pref_len_ = 0;
   private int suff_len_ = 0;
   private boolean dec_pnt_is_first_ = false;
   /**
    * Sign strings built by pik_sign; negPref_ holds "-" until a '-' section replaces it.
    */
   private StringBuffer posPref_ = new StringBuffer();
   private StringBuffer posSuff_ = new StringBuffer();
   private StringBuffer negPref_ = new StringBuffer();
   private StringBuffer negSuff_ = new StringBuffer();
   /**
    * Allocated by prs_all with msk_len_ chars only in the real pass, so it is null during the
    * first counting pass.
    */
   private char[] msk_;
   /**
    * Mask length found by the counting pass; pik_drv_fill clips every write to it.
    */
   private int msk_len_ = 0;
   /**
    * Picture characters; date_prs and time_prs replace an empty picture, or one starting with char
    * 0, with a default.
    */
   private char[] format_;
   /**
    * Cursor shared by all parse helpers. Each helper advances it past what it consumed, and the
    * parse loops rely on this to make progress.
    */
   private int formatIdx_;
   private char picAttr_;
   /**
    * True during the counting pass. pik_drv_fill then only adds to maskLength and touches neither
    * msk_ nor mask_size_.
    */
   private boolean needLength = false;
   private int maskLength = 0;


   /**
    * Year-first "####/##/##" for modes 'J' and 'S', "##/##/####" for every other mode. Used for an
    * empty date picture and by buildPicture.
    */
   protected static String getDefaultDateMask(char mode)
   {
      switch(mode)
      {
         case 'J':
         case 'S':
            return  "####/##/##";

         default:
            return  "##/##/####";
      }
   }//protected static String getDefaultDateMask(char mode)


   protected boolean isTrimed() {return trim_;}

   protected boolean isHebrew() {return hebrew_;}

   /**
    * Reflects any default picture that replaced an empty one during parsing.
    */
   protected String getFormat() {return new String(format_);}

   /**
    * A default time picture is cut to msk_len_ characters in the real pass. The counting pass,
    * where msk_len_ is still 0, keeps it whole.
    */
   private void time_prs()
   {
      zero_ = ' ';

      // A picture that is empty, or starts with char 0, counts as default.
      if(0 == format_.length || 0 == format_[0])//if it default
      {
         String pic = "HH:MM:SS";
         if(!needLength && msk_len_ < pic.length())
         {
            pic = pic.substring(0, msk_len_);
         }

         format_ = pic.toCharArray();
      }

      while(formatIdx_ < format_.length)
      {
         char c = format_[formatIdx_];

         // A millisecond code 'm' takes three letters; H, M and S take two.
         int incFI = (c == 'm') ? 3 : 2;

         switch(c)
         {

            case 'H':
            case 'M':
            case 'S':
            case 'm':
                     // A letter becomes a code only when it is repeated: "HH" gives PIC_HH in two
                     // slots, and 'm' needs "mmm". A lone letter, or a run too near the end, falls
                     // through to pik_mask as a literal.
                     if( (formatIdx_+incFI <= format_.length) &&
                         ( (c == 'm') && (format_[formatIdx_]==format_[formatIdx_+1]) &&
                                       (format_[formatIdx_+1]==format_[formatIdx_+2])
                         || (c != 'm') && (format_[formatIdx_]==format_[formatIdx_+1]) ) )
                     {
                        int fill = -1;

                        switch(c)
                        {
                           case 'H': fill =  PIC_HH;break;
                           case 'M': fill =  PIC_MMT;break;
                           case 'S': fill =  PIC_SS;break;
                           case 'm': fill =  PIC_MS;break;
                        }

                        // The cursor moves past the run before the fill, so continue resumes at
                        // the next unread character.
                        formatIdx_ += incFI;

                        pik_drv_fill(fill, incFI);
                        continue;
                     }
                     break;

            case 'P':
                     // "PM" gives PIC_PM in two slots. A 'P' not followed by 'M' is written as a
                     // literal.
                     if( (formatIdx_+1 < format_.length) && (format_[formatIdx_+1] == 'M'))
                     {
                        formatIdx_ += 2;
                        pik_drv_fill(PIC_PM, 2);
                        continue;
                     }
                     break;


            // 'Z' turns on zero fill and takes the next character as the zero character. At the
            // end of the picture zero_ stays ' '.
            case 'Z':
                     formatIdx_++;
                     Zfill_ = true;

                     if(formatIdx_ < format_.length)
                     {
                        zero_ = format_[formatIdx_++];
                     }
                     continue ;

            // 'A' sets auto-skip and takes no slot; the same holds in every parser.
            case 'A':
                     formatIdx_++;
                     Askip_ = true;
                     continue ;

            case ':':
                     formatIdx_++;
                     // A ':' separator takes one slot filled with the environment's time value,
                     // not with ':' itself.
                     pik_drv_fill(environment.getTime(), 1);
                     continue ;
         }//switch(c)

         // Any other character is copied as a literal slot, with an optional repeat count.
         pik_mask();
      }

   }//end of private void time_prs()


   private void  bool_prs()
   {
      while(formatIdx_ < format_.length)
      {
         char c = format_[formatIdx_];

         {
             switch(c)
             {

               // 'H' is consumed with no effect here.
               case 'H':
                        formatIdx_++;
                        continue ;

               case 'A':
                        formatIdx_++;
                        Askip_ = true;
                        continue ;

               case 'X':
                        formatIdx_++;
                        // "X5" gives five PIC_X slots; a bare "X" gives one.
                        pik_drv_fill(PIC_X, pik_count());
                        continue ;
             }//switch(c)

             // A digit with no letter before it is read by pik_count as a count of PIC_X slots, so
             // "5" gives five slots.
             if(utilStrByteMode.isDigit(c))
             {
                pik_drv_fill(PIC_X, pik_count());
                continue ;
             }
         }

         pik_mask();
      }//while(formatIdx_ < format_.length)

      // A picture that produced no mask slots fills the whole mask with PIC_X.
      if(0 == mask_size_)
      {
         pik_drv_fill(PIC_X, msk_len_);
      }
   }//end of  private void  bool_prs()


   /**
    * The single writer of mask slots for every parser except the '.' and prefix and suffix
    * handling in num_prs.
    */
   private void pik_drv_fill(int  fill, int  count)
   {
      if(needLength)
      {
         // Counting pass: only the total grows.
         maskLength += count;
         return;
      }

      // mask_size_ grows by the full count before clipping. For example with msk_len_ 5,
      // mask_size_ 4 and count 3, one slot is written at index 4 and mask_size_ becomes 7.
      int start = mask_size_;
      mask_size_ += count;

      if( (start+count) > msk_len_)
      {
         count = msk_len_-start;
      }

      // Nothing is written once the mask is full, because the clipped count is then zero or
      // negative.
      if(count > 0)
      {
         for(int k = 0; k < count; k++) {msk_[start+k] = (char)fill;}

         return;
      }
   }//end of private void pik_drv_fill(int  fill, int  count)


   protected String getPosSuff_(){    return posSuff_.toString(); }

   protected char getPad(){   return pad_;  }

   protected String getNegPref_(){    return negPref_.toString(); }

   protected int getMaskLength(){   return maskLength;  }


   private void alpha_prs()
   {
      while(formatIdx_ < format_.length)
      {
         char c = format_[formatIdx_];

            {
               // X, U, L and # each map to their own fill code, repeated by the count that
               // follows.
               switch(c)
               {
                  case 'A':
                           Askip_ = true;
                           formatIdx_++;
                           continue;
                  case 'X':
                  case 'U':
                  case 'L':
                  case '#':
                           int fill = 0;

                           switch(c)
                           {
                              case 'X':fill = PIC_X;break;
                              case 'U':fill = PIC_U;break;
                              case 'L':fill = PIC_L;break;
                              case '#':fill = PIC_N;break;
                           }

                           formatIdx_++;
                           pik_drv_fill(fill, pik_count());
                        continue;
                  // 'H' marks the field as Hebrew and takes no slot.
                  case 'H':formatIdx_++;hebrew_ = true;continue ;
               }

               // S, J, T and G are codes only when utilStrByteMode reports a DBCS default
               // language; otherwise they fall through to literals.
               if(
                  (utilStrByteMode.isLocaleDefLangDBCS()) &&
                  (
                     (c == 'S')  ||
                     (c == 'J')  ||
                     (c == 'T')  ||
                     (c == 'G')
                   )
                 )
               {
                  int fill = 0;
                  if(c == 'J') fill = PIC_J;
                  else if(c == 'T') fill = PIC_T;
                  else if(c == 'G') fill = PIC_G;
                  else if(c == 'S') fill = PIC_S;

                  formatIdx_++;

                  pik_drv_fill(fill, pik_count());
                  continue ;
               }

               // A bare digit is a count of PIC_X slots, as in bool_prs.
               if(utilStrByteMode.isDigit(c))
               {
                  pik_drv_fill(PIC_X, pik_count());
                  continue ;
               }
            }

         pik_mask();
      }

      // With no slots the mask is all PIC_X. In the counting pass msk_len_ is still 0, so this
      // adds nothing to maskLength.
      if(0 == mask_size_)
      {
         pik_drv_fill(PIC_X, msk_len_);
      }

      // size_ leaves out literal slots unless embeded_ is set.
      size_ = mask_size_;
      if(!embeded_) {size_ -= mask_chars_;}
   }//end of private void alpha_prs()


   /**
    * Reads the decimal digits at the cursor as a repeat count and moves past them. "12" gives 12;
    * no digits, or a value of 0, gives 1.
    */
   private int pik_count()
   {
      int count = 0;
      while( (formatIdx_ < format_.length) &&
             (utilStrByteMode.isDigit(format_[formatIdx_]))
           )

      {
         count = count*10+(format_[formatIdx_]-'0');
         formatIdx_++;
      }

      return (count > 0) ? count : 1;
   }//end of private int pik_count()


   protected boolean isNegative() {return negative_;}

   protected boolean withComa() {return coma_;}

   protected boolean padFill() {return Pfill_;}

   protected boolean zeroFill() {return Zfill_;}

   protected int getWholes() {return whole_;}

   protected boolean isLeft() {return left_;}

   protected int getSize() {return size_;}

   /**
    * Parses a sign section that starts at '+' or '-'. Characters before ',' go to the prefix and
    * those after it go to the suffix. A backslash takes the next character literally, and ';' ends
    * the section and is consumed. For example "-(,);" sets negPref_ to "(" and negSuff_ to ")".
    * Without ';' the section runs to the end of the picture.
    */
   private void pik_sign()
   {
      boolean positive = (format_[formatIdx_] == '+');

      StringBuffer tmp;
      // A positive section appends to posPref_ without clearing it; a negative one first clears
      // the default "-" from num_prs.
      if( positive ) {tmp = posPref_;}
      else
      {
         negPref_.setLength(0);
         tmp = negPref_;
      }
      formatIdx_++;

      for(; formatIdx_ < format_.length; formatIdx_++)
      {
         char c = format_[formatIdx_];

         switch(c)
         {
            case '\\':
                      if((++formatIdx_) < format_.length) {c = format_[formatIdx_];}
                      else {return;}
                              break;

            case ';': formatIdx_++;return ;
            // The comma switches the target to the matching suffix buffer and is itself dropped.
            case ',': tmp = ( positive ) ? (posSuff_) : (negSuff_);
                          continue;
         }//switch

         tmp.append(c);
      }//for(; formatIdx_ < format_.length; formatIdx_++)

   }//end of private void pik_sign()


   /**
    * Counting pass: runs the parser with needLength set and returns the slot total. It then resets
    * every parse field, so the real pass starts from defaults. format_ and picAttr_ keep their
    * values.
    */
   private int getMaskLen(int idx)
   {
      needLength = true;
      maskLength = 0;
      formatIdx_ = 0;
      prs_all(idx);

      // num_prs adds prefix and suffix widths to mask_size_ only when msk_ exists, and it does not
      // exist in the first counting pass, so those widths are added here.
      if((picAttr_ == 'N') && ( (pref_len_ > 0) || (suff_len_ > 0) ) )
      {
         maskLength += pref_len_ + suff_len_;
      }


      needLength = false;
      suff_len_ = 0;
      pref_len_ = 0;
      mask_size_ = 0;
      size_ = 0;
      dec_ = 0;
      whole_ = 0;
      mask_chars_ = 0;
      formatIdx_ = 0;
      zero_ = (char)0;
      pad_ = (char)0;
      dec_pnt_is_first_ = false;
      term_flag_ = false;
      decimal_ = false;
      Askip_ = false;
      trim_ = false;
      Zfill_ = false;
      Pfill_ = false;
      left_ = false;
      coma_ = false;
      negative_ = false;
      embeded_ = false;

      mixed_ = false;
      hebrew_ = false;

      posPref_.setLength(0);
      posSuff_.setLength(0);
      negPref_.setLength(0);
      negSuff_.setLength(0);

      return maskLength;
   }//end of private int getMaskLen(int idx)

   private void prs_all(int idx)
   {
      // The real pass gets a fresh, zero-filled mask of the counted length; the counting pass
      // allocates nothing.
      if(!needLength) {msk_ = new char[msk_len_];}

      switch(picAttr_)
      {
         case 'D': date_prs(idx);return ;
         case 'N': num_prs();return ;
         case 'A': alpha_prs(); return ;
         case 'T': time_prs(); return ;
         case 'B':
         case 'L': bool_prs();return ;
         // Any other attribute leaves the mask allocated but every slot still char 0.
         default: return ;
      }//switch(picAttr_)

   }//end of private void prs_all(...)


   protected boolean isMixed() {return mixed_;}

   protected char getZeroPad() {return zero_;}


   /**
    * Writes the character at the cursor as a literal code, repeated by any count after it. A
    * leading backslash lets a code letter be literal: "\Z3" gives three 'Z' slots.
    */
   private  void pik_mask()
   {
      if(format_[formatIdx_] == '\\') formatIdx_++;

      char msk = format_[formatIdx_++];
      int cnt = pik_count();
      pik_drv_fill(msk, cnt);
      // Literal slots are counted so that alpha_prs can leave them out of size_.
      mask_chars_ += cnt;
   }//private  void pik_mask()



   protected PIC( String picture, char picAttr, ClientManager clnMgr, int idx)
   {
      clientManager = clnMgr;
      // environment and utilStrByteMode must be set before parsing, because the parsers query
      // them.
      environment = clientManager.getEnvironment();
      utilStrByteMode = clientManager.getUtilStrByteMode();

      this.picAttr_ = picAttr;

      if(!( (picAttr == 'O') || (picAttr == 'V')))
      {
         format_=picture.toCharArray();
         formatIdx_ = 0;

         // The counting pass must come first: it sets msk_len_, which prs_all uses to size msk_
         // and pik_drv_fill uses to clip.
         msk_len_ = getMaskLen(idx);
         prs_all(idx);

         return;
      }

      // O and V fields are not parsed. A non-blank picture for them is only logged and then
      // ignored.
      if(picture.trim().length() != 0)
      {
         clientManager.writeQcToLog(
                                      "PIC.PIC the picture of BLOB must be empty string"
                                   );
      }

   }//protected PIC(String picture, char picAttr, ClientManager clnMgr, int idx)

   /**
    * Builds a default picture for category ctg and returns a new PIC for it. It logs and returns
    * null for any category other than D, T or N. init is read only for N.
    */
   protected static PIC buildPicture(char ctg, String init, int idx, ClientManager clnMgr)
   {
      StringBuffer sbPic = new StringBuffer(10);

      Environment localEnv = clnMgr.getEnvironment();
      switch(ctg)
      {
         default:
                  clnMgr.writeQcToLog("Event.buildPicture() there is no PICTURE building for type :"+ctg+" and value :"+init);
                  return null;

         case 'D':
                     // The default date mask follows the environment date mode for idx.
                     sbPic.append(getDefaultDateMask(localEnv.getDateMode(idx)));
                  break ;

         case 'T':
                     // The separators come from localEnv.getTime(), giving a picture that time_prs
                     // reads as HH, MM and SS codes.
                     sbPic.append("HH"+localEnv.getTime()+"MM"+localEnv.getTime()+"SS");
                  break ;

         // Builds "<whole>.<fraction>" from the sample value, plus N for a sign and C for
         // a thousands separator. For example "-1,234.56", with decimal '.' and thousands ',',
         // gives "4.2NC".
         case 'N':
                  char decimal = localEnv.getDecimal();
                  char thousands = localEnv.getThousands();
                  int intCntr = 0;
                  int fractCntr = 0;
                  boolean fract = false;
                  boolean sgn  = false;
                  boolean cma = false;

                  // With no sample value the picture is "1.1".
                  if( (null == init) || (0 == init.length()) )
                  {
                     intCntr = 1;
                     fractCntr = 1;
                  }
                  else
                  {
                  for(int k = 0, len = init.length(), c = 0; k < len; k++)
                  {
                     switch((c = init.charAt(k)))
                     {
                        case '+':
                        case '-':
                                 // A '+' or '-' anywhere in the sample marks the picture as
                                 // signed.
                                 sgn = true;
                                 break;
                        default:
                           if(c == decimal) {fract = true;}
                           else if(c == thousands) {cma = true;}
                           else if(fract) {fractCntr++;}
                           else {intCntr++;}
                        break;
                     }//switch(init.charAt(k))
                  }//for(int k = 0, len = init.length(); k < len; k++)
                  }

                  sbPic.append(intCntr);
                  sbPic.append('.');
                  sbPic.append(fractCntr);

                  if(sgn){sbPic.append('N');}
                  if(cma){sbPic.append('C');}
         break;
      }//switch(ctg)

      // The built picture goes through the same two-pass constructor as a supplied one.
      return new PIC(sbPic.toString(), ctg, clnMgr, idx);
   }//protected static PIC buildPicture(char ctg, String init, int idx, ClientManager clnMgr)

   protected int getMaskSize() {return mask_size_;}

   protected String getNegSuff_(){ return negSuff_.toString(); }

   protected int getDec() {return dec_;}

   protected int getMaskChars() {return mask_chars_;}

   protected boolean decInFirstPos() {return dec_pnt_is_first_;}

   protected char getAttr(){return picAttr_;}

   protected boolean withTerm() {return term_flag_;}

   protected String getPosPref_() {return posPref_.toString(); }


   /**
    * Returns the length of the run of identical characters starting at the cursor, at least 1,
    * without moving the cursor. At "MMM/" it returns 3.
    */
   private int pik_dup()
   {
      int count = 1;
      int k = formatIdx_;
      int c = format_[k++];


      for(; k < format_.length; k++ ,count++)
      {
         if(c != format_[k]) return count;
      }

      return count;
   }//end of private int pik_dup()


   protected boolean autoSkip() {return Askip_;}

   protected boolean embededChars() {return embeded_;}

   /**
    * Slots that were never written hold char 0.
    */
   protected  String getMask()
   {
      return new String(msk_);
   }

  private void  num_prs()
  {
     boolean goodFirst = true;
     int dupCnt = 0;

     // Spaces are the default pad and zero characters; 'P' and 'Z' override them.
     zero_ = pad_ = ' ';
     // The default negative prefix is "-", so with 'N' set the prefix width is at least 1.
     negPref_.append('-');

     // Pre-scan for 'C' before the sign section, so that digit groups written before 'C' also get
     // separator slots. The character after '\' or 'P' is skipped so an escaped or pad 'C' does
     // not count.
     for(int k = 0; k < format_.length; k++)
     {
        if( (format_[k] == '+') || (format_[k] == '-') ) break;

        if( (format_[k] == '\\') || (format_[k] == 'P') )
        {
           k++;
        }
        else
        {
           if(format_[k] == 'C') coma_ = true;
        }
     }//for(int k = 0; k < format_.length; k++)


     while(formatIdx_ < format_.length)
     {
        char c = format_[formatIdx_];

        switch(c)
        {
           case 'C'://COMMA
                    coma_ = true;formatIdx_++;continue ;

           case 'N'://NEGATIVE
                    negative_ = true;formatIdx_++;continue ;

           case 'A'://AUTO_SKIP
                    Askip_ = true;formatIdx_++;continue ;

           case 'P'://PAD_FILL
                    Pfill_ = true;
                    if((++formatIdx_) < format_.length) pad_ = format_[formatIdx_++];
                 continue ;

           case '.'://DECIMAL_POINT
                    formatIdx_++;
                    if(needLength) maskLength++;
                    decimal_ = true;
                    // The decimal point takes a slot written directly, only if there is room,
                    // while mask_size_ always grows. The counting pass counts it through
                    // maskLength.
                    if(mask_size_ < msk_len_) msk_[mask_size_] = (char)PIC_N;
                    // A '.' before any slot marks the decimal point as first.
                    if(mask_size_ == 0) dec_pnt_is_first_ = true;
                    mask_size_++;
                 continue ;

           case '+':
           case '-':
                    pik_sign();
                 continue;

           case 'L'://LEFT
                    formatIdx_++;
                    left_ = true;
                 continue ;

           case 'Z': //ZERO_PAD
                    formatIdx_++;
                    Zfill_ = true;

                    if(formatIdx_ < format_.length)
                    {
                      zero_ = format_[formatIdx_++];
                    }
                  continue        ;
        }//switch

        if(utilStrByteMode.isDigit(c) || (c == '#'))
        {
           int start = formatIdx_;

           if(c == '#') {formatIdx_++;}

           int count = pik_count();
           pik_drv_fill(PIC_N, count);

           // For '#', the first group decides the separator slots. A single '#' measures its run
           // with pik_dup, so "####" with 'C' adds (4-1)/3 = 1 extra slot at the first '#'. The
           // later '#' characters add one slot each, 5 slots in all.
           if(format_[start] == '#')
           {
              if( count == 1 )
              {
                 int tmpIdx = formatIdx_;
                 formatIdx_ = start;
                 dupCnt = pik_dup();
                 formatIdx_ = tmpIdx;
              }
              if( (goodFirst) && (dupCnt > 0 || count > 1) )
              {
                 if(count > 1) {dupCnt = count;}

                 if( (coma_) && (!decimal_) )
                 {
                    pik_drv_fill(PIC_N, ( (dupCnt-1)/3));
                 }

                 goodFirst = false;
              }
           }//if(format_[start] == '#')
           else
           {
              // A digit count with 'C' before the decimal point adds one separator slot per full
              // group of three after the first: "6" gives 6 + 5/3 = 7 slots.
              if( (coma_) && (!decimal_) )
              {
                 pik_drv_fill(PIC_N, ( (count-1)/3));
              }
           }

           // Counts after the decimal point go to dec_, others to whole_.
           if(decimal_) {dec_ += count;}
           else {whole_ += count;}
           continue ;
        }//if(isDigit(c) || (c == '#'))

        pik_mask();
     }//while(formatIdx_ < format_.length)


     // Reserved widths come from the positive strings, widened to the negative strings when
     // negative_ is set.
     pref_len_ = posPref_.length();
     suff_len_ = posSuff_.length();

     if(negative_)
     {
       if(negPref_.length() > pref_len_)  {pref_len_ = negPref_.length();}
       if(negSuff_.length() > suff_len_) {suff_len_ = negSuff_.length();}
     }

     // A picture with no digits fills the width left after the prefix and suffix. With 'C', one
     // slot in four is held back for separators. For msk_len_ 10 and no sign, whole_ becomes 10 -
     // 10/4 = 8. This never runs in the counting pass, where msk_len_ is 0.
     if( (whole_ == 0) && (dec_ == 0) )
     {
        int max_whole = ( msk_len_ - pref_len_- suff_len_);
        if( mask_size_ < max_whole)
        {
           whole_ = max_whole - mask_size_;
           if(coma_) whole_ -= whole_ / 4;
           pik_drv_fill(PIC_N, whole_);
        }
     }

     if(coma_)
     {
       // Writes (whole_-1)/3 slots past the current end, then takes them back out of mask_size_.
       // For whole_ 8 that is 2 slots; for whole_ 0, Java truncation gives 0.
       int commas = (whole_ - 1)/3 ;
       pik_drv_fill(PIC_N, commas);
       mask_size_ -= commas;
     }

      //SHIFT RIGHT FOR BOUND
     if(pref_len_ > 0)
     {
        // msk_ is null in the counting pass, so both widths are left for getMaskLen to add.
        if(msk_ != null)
        {
           // The digits move right by the prefix width, and the freed front slots get PIC_N.
           // This happens only when the result fits in msk_len_, but mask_size_ grows by the
           // prefix width either way.
           if((mask_size_ + pref_len_) <= msk_len_)
           {
           for(int k = mask_size_-1; k >=0; k--)
           {
              msk_[k+pref_len_] = msk_[k];
           }

           //FILL BOUNDS
           for(int k = 0; k < pref_len_; k++)
           {
              if(msk_ != null && k < msk_.length)
              {
                 msk_[k] = (char)PIC_N;
              }
           }//for(int k = 0; k < pref_len_; k++)
           }

           mask_size_ += pref_len_;
        }
     }//if(pref_len_ > 0)

     if(suff_len_ > 0)
     {
        if(msk_ != null)
        {
           // The suffix slots go after all current slots, and only if they fit; mask_size_ grows
           // by the suffix width either way.
           int start = mask_size_;

           //FILL BOUNDS
           if((mask_size_ + suff_len_) <= msk_len_)
           for(int k = 0; k < suff_len_; k++)
           {
              msk_[start+k] = (char)PIC_N;
           }

           mask_size_ += suff_len_;
        }
     }//if(suff_len_ > 0)

   }//private void  num_prs()


   private void date_prs(int idx)
   {
      boolean written = false;//japanese date parts written
      zero_  = ' ';
      int counter = 0;//count of '#' groups
      hebrew_ = false;

      // An empty picture, or one starting with char 0, becomes the default mask for the date mode
      // of idx.
      if((0 == format_.length) || (0 == format_[0]))
      {
          format_ = getDefaultDateMask(environment.getDateMode(idx)).toCharArray();
      }

          while(formatIdx_ < format_.length)
          {
             char c = format_[formatIdx_];

             switch(c)
             {
                case 'Z':
                         formatIdx_++;
                         Zfill_ = true;
                         if(formatIdx_ < format_.length)
                         {
                            zero_ = format_[formatIdx_++];
                         }
                         continue ;

                // 'T' marks the date for trimming; isTrimed reports it.
                case 'T':
                         formatIdx_++;
                         trim_ = true;
                         continue ;

                case 'A':
                         formatIdx_++;
                         Askip_ = true;
                         continue ;

                // 'H' is consumed with no effect here; hebrew_ stays as reset above.
                case 'H':
                         formatIdx_++;
                         continue ;

                case '/':
                         formatIdx_++;
                         // A '/' takes one slot filled with the environment's date value, not with
                         // '/' itself.
                         pik_drv_fill(environment.getDate(), 1);
                         continue ;

                case 'L':
                        // Outside Hebrew mode 'L' is an ordinary literal.
                        if(!hebrew_)
                        {
                           pik_mask();
                           continue ;
                        }

                        formatIdx_++;
                        pik_drv_fill(PIC_HL, 1);
                        continue;

                // Outside Hebrew mode, a single W gives PIC_W and a run of 3 to 10 gives
                // PIC_WWW. Any other run is consumed with nothing written.
                case 'W':
                        int wCount = pik_dup();

                        int wLen = wCount;

                        int fill = 0;

                        if(wCount == 1) {fill = PIC_W;}
                        else if(hebrew_)
                        {
                           if(wCount == 5) {fill = PIC_WWW;}
                           else {wCount = 0;}
                        }
                        else if((wCount > 2) && (wCount <= 10) ) {fill = PIC_WWW;}
                        else {wCount = 0;}

                        // The whole W run is consumed even when nothing is written.
                        formatIdx_ += wLen;
                        pik_drv_fill(fill, wCount);
                        continue;


                case 'M':
                        int mLen = pik_dup();
                        int mFill = 0;

                        // "MM" gives PIC_MMD, and a run of 3 to 10 gives PIC_MMM. Any other length
                        // falls to pik_mask, which consumes a single 'M' as a literal. So a run of
                        // 11 writes one literal 'M' and then PIC_MMM for the remaining 10.
                        if(mLen == 2) {mFill = PIC_MMD;}
                        else if(mLen > 2)
                        {
                           mFill = PIC_MMM;

                           if(mLen > 10)
                           {
                              mFill = 0;
                           }
                        }

                        if(mFill != 0)
                        {
                           formatIdx_ += mLen;
                           pik_drv_fill(mFill, mLen);
                           continue;
                        }
                        break;

                 case 'Y':

                        int yLen = pik_dup();
                        int yFill = 0;

                        // 2 gives PIC_YY and 4 gives PIC_YYYY outside Hebrew mode. In Hebrew mode
                        // 4, 5 or 6 gives PIC_HYYYYY. Other runs fall to literals one 'Y' at a
                        // time.
                        switch(yLen)
                        {
                           case 2: if(!hebrew_) {yFill = PIC_YY;}break;

                           case 5:
                           case 6: if(hebrew_) {yFill = PIC_HYYYYY;}break;

                           case 4: if(!hebrew_) {yFill = PIC_YYYY;}
                                   else {yFill = PIC_HYYYYY;}break;

                           default:
                                    break;
                        }//end of switch(yLen)


                        if(yFill != 0)
                        {
                           formatIdx_ += yLen;
                           pik_drv_fill(yFill, yLen);
                           continue ;
                        }
                        break;

                case 'D':
                             int dLen = pik_dup();
                             int dFill = 0;

                             switch(dLen)
                             {
                                 // In Hebrew mode a run of 2 falls through to the case for 3 and
                                 // gives PIC_HDD.
                                 case 2:
                                        if(!hebrew_) {dFill = PIC_DD; break ;}
                                 case 3:

                                        if(!hebrew_) {dFill = PIC_DDD;}
                                        else {dFill = PIC_HDD;}
                                        break ;

                                 case 4:
                                        if(!hebrew_) {dFill = PIC_DDDD; break ;}
                                        // A run of 4 in Hebrew mode, like any unlisted length, is
                                        // treated as literals one 'D' at a time.
                                        pik_mask();continue ;

                                 default:
                                   pik_mask();continue ;
                             }

                        if(dFill != 0)
                        {
                           pik_drv_fill(dFill, dLen);
                           formatIdx_ += dLen;
                        }
                        continue;

                 case 'J':
                        // J codes apply only when the default language is Japanese; otherwise 'J'
                        // is a literal.
                        if(!utilStrByteMode.isLocaleDefLangJPN()) {pik_mask();continue;}

                        int jLen = pik_dup();

                        int jCount = jLen;
                        int jFill = 0;
                        written = true;

                        // Runs of 1, 2 or 4 give PIC_JY1, PIC_JY2 or PIC_JY4. Any other run is
                        // consumed with nothing written and clears written, so written follows the
                        // last J run.
                        switch(jLen)
                        {
                           case 1: jFill = PIC_JY1;
                                   break;

                           case 2: jFill = PIC_JY2;
                                   break;

                           case 4: jFill = PIC_JY4;
                                   break;

                           default:
                                    jCount = 0;
                                    written = false;
                                    break;
                        }//end of switch(jLen)

                        formatIdx_ += jLen;
                        pik_drv_fill(jFill, jCount);
                        continue;

                 case 'S'://JPN SOURCE DATE
                          if(!utilStrByteMode.isLocaleDefLangJPN()) {pik_mask();continue;}
                        // Only runs of 2, 4 or 6 write PIC_BB. Any other run is consumed with
                        // nothing written.
                        int sLen = pik_dup();
                        int  sCount = sLen;

                        switch(sLen)
                        {
                           case 2:
                           case 4:
                           case 6:
                                   break;

                           default:
                                   sCount = 0;
                         }//switch(sLen)

                         formatIdx_ += sLen;
                         pik_drv_fill(PIC_BB, sCount);
                         continue;


				// Each 2- or 4-character '#' group advances counter, and the fill code depends on
				// the group's position and the environment date mode. For example in mode 'J' or
				// 'S', "####/##/##" gives PIC_YYYY, PIC_MMD, PIC_DD. Groups of any other length, and
				// unmatched positions, are consumed with nothing written.
				case '#':
                        int groupLen = pik_dup();
                        int groupFill = 0;

                        if(groupLen == 2)
                        {
	                           groupFill = 0;
                           // counter counts 2- and 4-character groups together, so "##/##/####" in
                           // mode 'A' gives PIC_MMD, PIC_DD and then PIC_YYYY as the third group.
                           counter++;

	                           if(!hebrew_)
	                           {
	                              switch(environment.getDateMode(idx))
	                              {
                                    case 'A':
                                    {
		                                 switch(counter)
		                                 {
		                                    case 1: groupFill = PIC_MMD; break;
		                                    case 2: groupFill = PIC_DD; break ;
		                                    case 3: groupFill = PIC_YY; break;
			                             }
                                    }
		                           break ;

	                                 case 'B':
                                    case 'E':
		                                 {
		                                    switch(counter)
		                                    {
		                                       case 1: groupFill = PIC_DD; break;
		                                       case 2: groupFill = PIC_MMD; break ;
		                                       case 3: groupFill = PIC_YY;  break;
		                                    }
		                                 }
		                           break ;

	                                 case 'J':
                                    case 'S':
                                 {
		                                 switch(counter)
		                                 {
		                                    case 1: groupFill = PIC_YY;  break;
		                                    case 2: groupFill = PIC_MMD; break ;
		                                    case 3: groupFill = PIC_DD; break ;
			                              }
                                 }

	                              // Modes 'J' and 'S' fall through into default, which only
	                              // breaks.
	                              default: break;

	                           }//switch(environment.getDateMode(idx))

	                                 if(groupFill != 0) {pik_drv_fill(groupFill, 2);}
	                           }//if(!hebrew_)
                        }
                        else if(groupLen == 4)
                        {
	                           groupFill = 0;
                           counter++;
	                           if(!hebrew_)
	                           {
	                              switch(environment.getDateMode(idx))
	                              {
                                    case 'A':
                                    case 'B':
                                    case 'E':
	                                 {
		                                 if(counter == 3) {groupFill = PIC_YYYY;}
		                              }
	                              break;

	                                 case 'J':
	                                 case 'S':
	                                 {
		                                 if(counter == 1) {groupFill = PIC_YYYY;}
		                              }
	                              break;

	                                 default: break;

	                           }//switch(environment.getDateMode(idx))

	                                   if(groupFill != 0) {pik_drv_fill(groupFill, 4);}
	                           }//if(!hebrew_)
                        }

                        // The group is always consumed, whether or not a code was written.
                        formatIdx_ += groupLen;
                        continue;
             }//switch(c)

             // Unhandled characters, and M and Y runs that match no code, end up here as literals.
             pik_mask();
          }//while(formatIdx_ < format_.length)

        // When a Japanese field was written, PIC_YY and PIC_YYYY already in the mask are remapped
        // afterwards, to PIC_YJ and 'Y'.
        if((!needLength) && written)
        {
          // The whole mask is scanned, including slots that were never written.
          for(int k = 0; k < msk_.length;k++)
          {
             if( msk_[k] == (char)PIC_YY)
             {
                msk_[k] = (char)PIC_YJ;
             }
             else if( msk_[k] == (char)PIC_YYYY)
             {
                msk_[k] = 'Y';
             }
          }
        }

    }//end of private void date_prs(int idx)


    protected boolean withDecimal(){ return decimal_;}


    /**
     * Only sets the flag. Parsing already ran in the constructor and resets hebrew_ in the date
     * parser, so the mask does not change.
     */
    protected void setHebrew() {hebrew_ = true;}



 /**
  * Set by the constructor from the client manager before any parsing.
  */
 private UtilStrByteMode utilStrByteMode;
 private ClientManager clientManager;
 private Environment environment;




}//end of public class PIC
