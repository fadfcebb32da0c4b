/*
 * Checked exception for a zero divisor whose message is its fixed toString text.
 */
package Calculator;

public class ZeroDivException extends Exception {
    ZeroDivException() {}

    public String getMessage() {
      return toString();
    }

    public String toString() {
      return "An attempt was made to divide by zero!";
    }
  }
