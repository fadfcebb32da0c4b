/*
 * Chains the operations on one calculator, each acting on the value the last one left, then prints
 * the divide-by-zero message and the shared count of calculators created.
 */
package Calculator;

// example of use: creates two calculators and runs each operation on them
public class Example {
  public static void main(String[] args) {
    SimpleCalc calc = new SimpleCalc(10);
    System.out.println("10 + 5 = " + calc.addNum(5));
    System.out.println("15 - 3 = " + calc.subNum(3));
    System.out.println("12 * 4 = " + calc.mulNum(4));
    try {
      System.out.println("48 / 5 = " + calc.divNum(5));
      // This throws, so the value stays 9 and the catch prints the exception's message.
      calc.divNum(0);
    } catch (ZeroDivException e) {
      System.out.println("9 / 0: " + e.getMessage());
    }
    SimpleCalc other = new SimpleCalc();
    System.out.println("0 + 7 = " + other.addNum(7));
    System.out.println("calculators created: " + SimpleCalc.calculatorsCounter);
  }
}
