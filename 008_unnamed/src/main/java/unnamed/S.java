package unnamed;

public class S
{

	public static F B(String name)
	{
		return null;
	}

	public static boolean D(String name)
	{
		return false;
	}

	public static void I(String name, boolean flag)
	{
	}

	public static String J(String path)
	{
		return ".";
	}

	public static int L()
	{
		return 0;
	}
}
