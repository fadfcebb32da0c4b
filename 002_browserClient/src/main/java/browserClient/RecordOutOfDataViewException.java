package browserClient;

/**
 * Thrown when a record asked for lies outside the records the data view holds.
 * The reason is 'T' (past the top chunk), 'B' (past the bottom chunk) or 'S' (the screen
 * must be fetched again from its beginning); the message carries it.
 */
public class RecordOutOfDataViewException extends Exception {

	public RecordOutOfDataViewException(char reason) {
		super("record out of data view, reason: " + reason);
	}
}
