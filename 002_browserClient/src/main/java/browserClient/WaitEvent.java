package browserClient;

/**
 * One signal releases one waiter, or the next startWait, then resets. Signals do not accumulate.
 */
final class WaitEvent{
	private boolean free_ = false;
	private int waitCount = 0;

	/**
	 * Returns true when signalled, false on timeout or interrupt. A negative timeout waits without
	 * limit, and so does 0 under Object.wait.
	 */
	public synchronized boolean startWait(long timeout){
		boolean signalled = true;

		waitCount++;
		if (!free_){
			try{
				if (timeout < 0){
					wait();
				}
				else
					wait(timeout);
				signalled = free_;
				free_ = false;
			}
			catch(InterruptedException e){
				signalled = false;
			}
			finally{
				waitCount--; //we want to make sure that whatever the case the counter gets 
							 //decreased!
			}	
		}
		else{
			free_ = false;
			waitCount--;
		}
		return signalled;	
	}

	public synchronized void clear(){
		free_ = false;
	}

	public synchronized void signal(){
		if (!free_){
			free_ = true;
			notify();
		}
	}

	public synchronized void interrupt(){
		//if a thread started a wait, interrupt it 
		//by notifying the event
		if (waitCount > 0)
			signal();
	}
}
