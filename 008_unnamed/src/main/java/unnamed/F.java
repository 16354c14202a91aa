package unnamed;

public class F
{

	public int I;

	public static F I(String path)
	{
		return null;
	}

	public static String Z(String path)
	{
		return null;
	}

	public boolean I()
	{
		return false;
	}

	public int D()
	{
		return -1;
	}

	public void C()
	{
	}

	public byte E()
	{
		return 0;
	}

	public int J()
	{
		return 0;
	}

	public boolean A()
	{
		return false;
	}

	public void I(byte[] b, int off, int len)
	{
	}

	public void I(byte v)
	{
	}

	public void I(boolean v)
	{
	}

	public void Z(int v)
	{
	}

	public void Z(byte[] b, int off, int len)
	{
	}

	public void I(int offset)
	{
	}
}
