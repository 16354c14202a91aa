/*
 * Reports whether a path starts with the "resource:" prefix used for files packed with the
 * program.
 */
package unnamed;

public class Resources
{

	public static boolean isResource(String path)
	{
		return path.startsWith("resource:");
	}
}
