package browserClient;

import static org.junit.Assert.*;

import org.junit.Test;

public class KeyboardItemTest {

	@Test
	public void equalByKeyAndModifierAndNullSafe() {
		KeyboardItem down = new KeyboardItem(40, ' ', null);
		assertEquals(down, new KeyboardItem(40, ' ', null));
		assertEquals(down.hashCode(), new KeyboardItem(40, ' ', null).hashCode());
		assertFalse(down.equals(new KeyboardItem(40, 'S', null)));
		assertFalse(down.equals(new KeyboardItem(38, ' ', null)));
		assertFalse(down.equals(null));
		assertEquals("Ctrl+F1", new KeyboardItem(112, 'C', null).toString());
	}
}
