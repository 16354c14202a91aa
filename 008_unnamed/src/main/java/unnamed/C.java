package unnamed;

public class C
{

	public String I(int cp, boolean f1, byte f2, byte[] d, int off, int len, boolean f3)
	{
		return null;
	}

	public String Z(String unicode)
	{
		return unicode;
	}

	public static String C(String s)
	{
		return s;
	}
}
