/*
 * Returns a fixed confirmation prompt by index, from the English or the Japanese column chosen by
 * the locale check. An index outside the table gives null.
 */
package browserClient;

public class ConfirmMsg implements ErrorMsgInferface {
	private final UtilStrByteMode utilStrByteMode;
	private static final String[][] message_tbl = {
			{ "Confirm Cancel Operation?", "\u4E2D\u65AD\u3057\u307E\u3059\u304B\uFF1F" },
			{ "Confirm Delete Operation?", "\u524A\u9664\u3057\u307E\u3059\u304B\uFF1F" },
			{ "Confirm Update?", "\u66F4\u65B0\u3057\u307E\u3059\u304B\uFF1F" },
	};


	protected ConfirmMsg(UtilStrByteMode aUtilStrByteMode) {
		utilStrByteMode = aUtilStrByteMode;
	}

	protected String getMessageString(int i) {
		int column = MSG_IN_ENG;

		if (utilStrByteMode.isLocaleDefLangJPN())
			column = MSG_IN_JPN;

		try {
			return message_tbl[i][column];
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}
}
