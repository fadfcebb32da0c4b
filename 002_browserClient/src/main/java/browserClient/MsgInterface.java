/*
 * Declares twenty-one consecutive int constants, 0 through 20, that name message kinds. These
 * include numeric, date, time and picture errors, month and day texts, record-not-found and range
 * texts, and delete, cancel and update confirmations.
 */
package browserClient;

public interface MsgInterface
{
  final static int STR_ERR_NUM         = 0 ;
  final static int STR_ERR_DATE        = 1 ;
  final static int STR_ERR_TIME        = 2 ;
  final static int MONTHS_PTR          = 3 ;
  final static int DAYS_PTR            = 4 ;
  final static int STR_ERR_NEGETIVE    = 5 ;
  final static int STR_RNG_TXT         = 6 ;
  final static int EDT_ERR_STR_1       = 7 ;
  final static int RT_STR_REC_NOTFOUND = 8 ;
  final static int RT_STR_NO_RECS_IN_RNG = 9 ;
  final static int RT_STR_FLD_MUST_UPDATED = 10;
  final static int RT_STR_CRSR_CANT_PARK   = 11;
  final static int RT_STR_UPDATE_IN_QUERY  = 12;
  final static int CONFIRM_STR_DELETE      = 13;
  final static int CONFIRM_STR_CANCEL      = 14;
  final static int CRF_STR_CONF_UPD        = 15;
  final static int DATEHEB_MONTH_STR       = 16;
  final static int DATEHEB_DOW_STR         = 17;
  final static int STR_ERR_PIC_J = 18;
  final static int STR_ERR_PIC_S = 19;
  final static int STR_ERR_PIC_T = 20;

}
