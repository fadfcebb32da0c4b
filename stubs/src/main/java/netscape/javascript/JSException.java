/*
 * Stand-in for the browser's LiveConnect JSException: a JavaScript error seen from Java.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
	public JSException() {
	}

	public JSException(String s) {
		super(s);
	}
}
