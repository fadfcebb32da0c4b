package browserClient;

/**
 * Holds the error messages produced by the client itself,
 * in English and in Japanese.
 */
public class ErrorMsg implements ErrorMsgInferface
{
	private final UtilStrByteMode utilStrByteMode;
	/**
	 * The message table; each row holds the English message
	 * followed by the Japanese one. The row is the index of
	 * ErrorMsgInferface, rows 3 and 4 holding the month and day
	 * names in 10-character slots.
	 */
	private static final String message_tbl[][] = {
		{"Valid control input range is: ",
		 "\u5165\u529b\u7bc4\u56f2: "},
		{"Bad number",
		 "\u6570\u5b57\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044."},
		{"Bad date",
		 "\u65e5\u4ed8\u304c\u4e0d\u6b63\u3067\u3059."},
		{"January   February  March     April     May       June      July      August    September October   November  December  ",
		 "January   February  March     April     May       June      July      August    September October   November  December  "},
		{"Sunday    Monday    Tuesday   Wednesday Thursday  Friday    Saturday  ",
		 "Sunday    Monday    Tuesday   Wednesday Thursday  Friday    Saturday  "},
		{"Bad time",
		 "\u6642\u9593\u304c\u4e0d\u6b63\u3067\u3059."},
		{"Bad logical",
		 "\u8ad6\u7406\u578b\u304c\u4e0d\u6b63\u3067\u3059."},
		{"Control must be updated",
		 "\u30c7\u30fc\u30bf\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044."},
		{"Invalid number",
		 "\u6570\u5b57\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044."},
		{"Warning - modify operation canceled due to task Query mode",
		 "\u8b66\u544a\uff1a\u7167\u4f1a\u30e2\u30fc\u30c9\u306e\u305f\u3081\u30ec\u30b3\u30fc\u30c9\u306f\u4fee\u6b63\u3067\u304d\u307e\u305b\u3093."},
		{"Row not found in table: ",
		 "\u30ec\u30b3\u30fc\u30c9\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093: "},
		{"Cursor cannot park on any control",
		 "\u30ab\u30fc\u30bd\u30eb\u304c\u30d1\u30fc\u30af\u3067\u304d\u308b\u9805\u76ee\u304c\u3042\u308a\u307e\u305b\u3093."}};
	
/**
 * reference constructor.
 */
protected ErrorMsg(UtilStrByteMode utilStrByteMode)
{
	this.utilStrByteMode = utilStrByteMode;
}

/**
 * Returns the message in Japanese if the default locale language is
 * Japanese, otherwise in English.
 * @param errNum -- index of the message
 * @return string in the chosen language, or null if there is no such message
 */
protected String getMessageString(int errNum)
{
	int clientLang;
	
	// The language is chosen again on every call from the default locale.
	clientLang = utilStrByteMode.isLocaleDefLangJPN() ?
					ErrorMsgInferface.MSG_IN_JPN :
					ErrorMsgInferface.MSG_IN_ENG; 
	try
	{
		// errNum is the row index. A negative or too large value gives null instead of throwing.
		return message_tbl[errNum][clientLang];
	}
	catch (IndexOutOfBoundsException e)
	{
		return null;
	}
}
}
