package browserClient;

/**
 * Marks the classes that deal with internal events and operations. No constant of it is read.
 */
public interface InternalInterface {
}
