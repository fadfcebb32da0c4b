/*
 * Pairs a key code with a modifier char as a value that is fixed after construction, compares and
 * hashes by both fields, and renders them as readable text such as "Ctrl+F1".
 */
package browserClient;

/**
 * A key of the keyboard together with its modifier: ' ' none, 'S' Shift, 'C' Ctrl, 'A' Alt.
 * Two items are equal when both the key code and the modifier are equal.
 */
public class KeyboardItem {
	private int keyCode;
	private char modifier;

	/**
	 * The client manager argument is not stored, so it plays no part in equality, hashing or text.
	 */
	protected KeyboardItem(int keyCode, char modifier, ClientManager clientManager) {
		this.keyCode = keyCode;
		this.modifier = modifier;
	}

	protected int getKeyCode() {
		return keyCode;
	}

	protected char getModifier() {
		return modifier;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof KeyboardItem))
			return false;
		KeyboardItem other = (KeyboardItem) obj;
		return keyCode == other.keyCode && modifier == other.modifier;
	}

	public int hashCode() {
		// Both fields that equals compares feed the hash, so equal items hash alike; for example,
		// code 27 with 'C' gives 27*31+67 = 904.
		return keyCode * 31 + modifier;
	}

	/**
	 * e.g. "Ctrl+F1", "Shift+Tab", "Key 65"
	 */
	public String toString() {
		String prefix;
		switch (modifier) {
			case 'S': prefix = "Shift+"; break;
			case 'C': prefix = "Ctrl+"; break;
			case 'A': prefix = "Alt+"; break;
			// Any modifier other than 'S', 'C' or 'A', including ' ', adds no prefix.
			default: prefix = ""; break;
		}
		String key;
		// Within the F-key range the label number is the code minus 111, so code 115 gives "F4".
		if (keyCode >= ConstInterface.KEY_F1 && keyCode <= ConstInterface.KEY_F12)
			key = "F" + (keyCode - 111);
		else {
			switch (keyCode) {
				case ConstInterface.KEY_BACKSPACE: key = "Backspace"; break;
				case ConstInterface.KEY_TAB: key = "Tab"; break;
				case ConstInterface.KEY_RETURN: key = "Enter"; break;
				case ConstInterface.KEY_CAPS_LOCK: key = "CapsLock"; break;
				case ConstInterface.KEY_ESC: key = "Esc"; break;
				case ConstInterface.KEY_PG_UP: key = "PgUp"; break;
				case ConstInterface.KEY_PG_DOWN: key = "PgDn"; break;
				case ConstInterface.KEY_END: key = "End"; break;
				case ConstInterface.KEY_HOME: key = "Home"; break;
				case ConstInterface.KEY_LEFT: key = "Left"; break;
				case ConstInterface.KEY_UP: key = "Up"; break;
				case ConstInterface.KEY_RIGHT: key = "Right"; break;
				case ConstInterface.KEY_DOWN: key = "Down"; break;
				case ConstInterface.KEY_INSERT: key = "Insert"; break;
				case ConstInterface.KEY_DELETE: key = "Delete"; break;
				// Codes without a name fall back to their number, so the text is never empty.
				default: key = "Key " + keyCode; break;
			}
		}
		return prefix + key;
	}
}
