package browserClient;

import static org.junit.Assert.*;

import org.junit.Test;

public class QueueTest {

	@Test
	public void keepsOrderAndNoWaitGetGivesNullWhenEmpty() {
		Queue q = new Queue(0);
		assertNull(q.get(true));
		q.put("a");
		q.put(new Object[] { Boolean.TRUE });
		q.put("c");
		assertFalse(q.isEmpty());
		assertEquals("a", q.get(true));
		assertTrue(q.get(false) instanceof Object[]);
		q.clear();
		assertTrue(q.isEmpty());
		assertNull(q.get(true));
	}

	@Test(timeout = 5000)
	public void waitingGetReturnsWhatAnotherThreadPuts() throws Exception {
		final Queue q = new Queue(0);
		final Object[] got = new Object[1];
		Thread mgThread = new Thread() {
			public void run() {
				got[0] = q.get(false);
			}
		};
		mgThread.start();
		Thread.sleep(200);
		assertTrue(mgThread.isAlive());	// blocked on the empty queue
		q.put("event");
		mgThread.join();
		assertEquals("event", got[0]);
		assertTrue(q.isEmpty());
	}
}
