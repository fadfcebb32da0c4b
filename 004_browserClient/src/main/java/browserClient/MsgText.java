/*
 * Applet that holds a fixed table of user-facing messages looked up by message number;
 * getMessageString returns the single string in a row, and getParameterInfo hands back the same
 * table.
 */
package browserClient;

import java.applet.Applet;

public class MsgText extends Applet {

    public String[][] getParameterInfo() {
	return message_tbl;
    }

    /**
     * Any id below zero or past the last row is caught and yields null rather than an exception,
     * so callers must handle null.
     */
    public String getMessageString(int id) {
	try {
	    return message_tbl[id][0];
	} 
	catch (IndexOutOfBoundsException e) {
	    return null;
	}
    }

    // Message strings, looked up by message number
    private static final String[][] message_tbl = {
	{"数字を入力してください."},
	{"日付が不正です."},
	{"時間が不正です."},
	{"January   February  March     April     May       June      July      August    September October   November  December  "},
	{"Sunday    Monday    Tuesday   Wednesday Thursday  Friday    Saturday  "},
	{"負数の入力はできません."},
	{"入力範囲:"},
	{"数値は、%d.%d 桁までの制限があります."},
	{"レコードが見つかりません: "},
	{"範囲内のレコードがありません"},
	{"データを入力してください."},
	{"カーソルがパークできる項目がありません."},
	{"警告：照会モードのためレコードは修正できません."},
	{"削除しますか？"},
	{"中断しますか？"},
	{"更新確認"},
	{""},
	{""},
	{"全角文字で入力してください."},
	{"半角文字で入力してください."},
	{"すべて全角か、すべて半角で入力してください."},
    };
}
