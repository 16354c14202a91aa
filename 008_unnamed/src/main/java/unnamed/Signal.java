package unnamed;

/**
 * Wait and notify with a remembered signal: a signal given while nobody waits makes the next
 * wait return at once.
 */
public class Signal
{

	private boolean signalled;

	public synchronized void signal()
	{
		signalled = true;
		notifyAll();
	}

	public synchronized void await(long millis)
	{
		if (!signalled)
		{
			try
			{
				wait(millis);
			}
			catch (InterruptedException ex)
			{
			}
		}
		signalled = false;
	}
}
