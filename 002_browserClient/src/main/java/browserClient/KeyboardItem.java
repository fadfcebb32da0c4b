package browserClient;

/**
 * A key of the keyboard together with its modifier: ' ' none, 'S' Shift, 'C' Ctrl, 'A' Alt.
 * Two items are equal when both the key code and the modifier are equal.
 */
public class KeyboardItem {
	private int keyCode;
	private char modifier;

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
			default: prefix = ""; break;
		}
		String key;
		if (keyCode >= 112 && keyCode <= 123)
			key = "F" + (keyCode - 111);
		else {
			switch (keyCode) {
				case 8: key = "Backspace"; break;
				case 9: key = "Tab"; break;
				case 13: key = "Enter"; break;
				case 20: key = "CapsLock"; break;
				case 27: key = "Esc"; break;
				case 33: key = "PgUp"; break;
				case 34: key = "PgDn"; break;
				case 35: key = "End"; break;
				case 36: key = "Home"; break;
				case 37: key = "Left"; break;
				case 38: key = "Up"; break;
				case 39: key = "Right"; break;
				case 40: key = "Down"; break;
				case 45: key = "Insert"; break;
				case 46: key = "Delete"; break;
				default: key = "Key " + keyCode; break;
			}
		}
		return prefix + key;
	}
}
