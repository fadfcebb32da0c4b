package browserClient;

import java.util.Vector;

/**
 * A first-in first-out queue shared by the page thread and the MG threads. All methods are
 * synchronized; put wakes the threads waiting in get(false).
 */
public class Queue {
	private Vector items = new Vector();

	/**
	 * @param size not used: the queue has no bound
	 */
	protected Queue(int size) {
	}

	/**
	 * Appends an item at the tail.
	 */
	protected synchronized void put(Object item) {
		items.addElement(item);
		notifyAll();
	}

	/**
	 * Removes the item at the head.
	 * @param noWait true: return null at once when the queue is empty;
	 *        false: wait until an item is put
	 */
	protected synchronized Object get(boolean noWait) {
		while (items.isEmpty()) {
			if (noWait)
				return null;
			try {
				wait();
			} catch (InterruptedException e) {
				// keep waiting: the caller expects an item
			}
		}
		Object item = items.elementAt(0);
		items.removeElementAt(0);
		return item;
	}

	protected synchronized boolean isEmpty() {
		return items.isEmpty();
	}

	protected synchronized void clear() {
		items.removeAllElements();
	}
}
