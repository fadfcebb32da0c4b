package browserClient;

/**
 * Marks the classes that take part in evaluating expressions. No constant of it is read.
 */
public interface ExpressionInterface {
}
