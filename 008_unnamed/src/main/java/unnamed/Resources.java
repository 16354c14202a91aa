package unnamed;

public class Resources
{

	public static boolean Z(String path)
	{
		return path.startsWith("resource:");
	}
}
