package unnamed;

/**
 * Wait and notify with a remembered signal.
 */
public class D
{

	public void I()
	{
	}

	public void I(long millis)
	{
	}
}
