/*
 * Tests that operations chain on the running value, that each constructor call raises the shared
 * counter by one, and that dividing by zero throws yet leaves the value unchanged.
 */
package Calculator;

import static org.junit.Assert.*;

import org.junit.Test;

public class SimpleCalcTest {
  @Test
  public void operationsWorkOnTheRunningValue() throws ZeroDivException {
    SimpleCalc calc = new SimpleCalc(10);
    assertEquals(15, calc.addNum(5));
    assertEquals(12, calc.subNum(3));
    assertEquals(-24, calc.mulNum(-2));
    // -24 / 5 gives -4, so division truncates toward zero.
    assertEquals(-4, calc.divNum(5));
  }

  @Test
  public void eachCalculatorCountsOnce() {
    // The counter is static and other tests also create calculators, so only the rise is checked.
    int before = SimpleCalc.calculatorsCounter;
    new SimpleCalc();
    new SimpleCalc(3);
    assertEquals(before + 2, SimpleCalc.calculatorsCounter);
  }

  @Test
  public void divisionByZeroRaisesAndKeepsTheValue() {
    SimpleCalc calc = new SimpleCalc(7);
    try {
      calc.divNum(0);
      fail("no ZeroDivException");
    } catch (ZeroDivException e) {
      assertEquals("An attempt was made to divide by zero!", e.getMessage());
    }
    assertEquals(8, calc.addNum(1));
  }
}
