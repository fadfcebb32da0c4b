/*
 * Holds one running int per instance and changes it in place with add, subtract, multiply or
 * divide, printing each step and the new value and returning that value. A static counter counts
 * all instances built.
 */
package Calculator;

//utility calculator class
public class SimpleCalc {
  public static int calculatorsCounter = 0;

  private int value;

  SimpleCalc(int start) {
    System.out.println("JAVA: Constructor:" + start);
    value = start;
    ++calculatorsCounter; //bookkeeping
  }

  SimpleCalc() {
    this(0); //use Constructor(int) above
  }

  public int mulNum(int x) {
    System.out.println("JAVA: Multiplying by: " + x);
    value *= x;
    show();
    return value;
  }

  public int addNum(int x) {
    System.out.println("JAVA: Adding :" + x);
    value += x;
    show();
    return value;
  }

  public int divNum(int x) throws ZeroDivException {
    System.out.println("JAVA: Dividing by: " + x);
    // Checked before dividing, so value stays unchanged when the divisor is zero.
    if(0 == x ) {
      throw new ZeroDivException();
    }
    // Integer division truncates toward zero, so value 7 divided by 2 leaves 3.
    value /= x;
    show();
    return value;
  }

  public void show() {
    System.out.println("JAVA: Show() " + this + ", " + value);
  }

  public int subNum(int x) {
    System.out.println("JAVA: Subtracting: " + x);
    value -= x;
    show();
    return value;
  }
}
