package browserClient;

/**
 * Marks the classes that report to the flow monitor (FlowMonitorQueue).
 */
public interface FlowMonitorInterface {
}
