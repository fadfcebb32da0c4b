package browserClient;

import static org.junit.Assert.*;

import org.junit.Test;

public class JSeventDetailsTest {

	private static String[] values(String type, String value) {
		return new JSeventDetails(type, "", null, value, "", "", 0, null, " ", "0",
				false, null, "", false).values;
	}

	@Test
	public void externalValueSplitsOnCommasWithBackslashEscapes() {
		assertArrayEquals(new String[] { "a", "b,c", "d\\", "" }, values("external", "a,b\\,c,d\\\\,"));
		assertArrayEquals(new String[] { "one" }, values("external", "one"));
		assertNull(values("external", ""));
		assertNull(values("change", "a,b"));
	}
}
