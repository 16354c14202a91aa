package unnamed;

public class K
{

	public static boolean Z(String path)
	{
		return path.startsWith("resource:");
	}
}
