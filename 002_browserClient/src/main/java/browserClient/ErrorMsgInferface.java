package browserClient;

/**
 * Indices of the client messages and of their languages.
 */
public interface ErrorMsgInferface
{
	/* Optional languages - 0=English, 1=Japanese */
	int MSG_IN_ENG = 0;
	/**
	 * Column indices into a message row.
	 */
	int MSG_IN_JPN = 1;
	/* Indices for all kinds of messages */
	int WRONG_FORMAT_RANGE = 0;
	int WRONG_FORMAT_NUMBER = 1;
	int WRONG_FORMAT_DATE = 2;
	int MONTHS_PTR = 3;
	int DAYS_PTR = 4;
	int WRONG_FORMAT_TIME = 5;
	int WRONG_FORMAT_LOGICAL = 6;
	int CONTROL_MUST_BE_UPDATED = 7;
	int INVALID_NUMBER = 8;
	int MODIFY_CANCELED_QUERY_MODE = 9;
	int ROW_NOT_FOUND_IN_TABLE = 10;
	int CURSOR_CANNOT_PARK_ON_ANY_CONTROL = 11;
	int DATEHEB_MONTH_STR = 16;
	int DATEHEB_DOW_STR = 17;
	/* confirmation messages */
	int MSG_CONFIRM_CANCEL = 0;
	int MSG_CONFIRM_DELETE = 1;
	int MSG_CONFIRM_UPDATE = 2;
}
