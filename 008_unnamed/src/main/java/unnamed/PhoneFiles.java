package unnamed;

import com.siemens.mp.io.File;

/**
 * Files of the phone by name (com.siemens.mp.io.File): open or create, exists, delete, folder of
 * a path, free space.
 */
public class PhoneFiles
{

	/**
	 * Opens a file for reading and writing at offset 0, creating it when missing; its old bytes
	 * stay. Throws when it cannot be opened.
	 */
	public static OpenFile open(String name)
	{
		return new OpenFile(name);
	}

	public static boolean exists(String name)
	{
		try
		{
			return File.exists(name) >= 0;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Deletes a file if it exists, with flag also the store of its reading position. A folder
	 * entry of the file list ("\\name" after the folder) is no file and stays.
	 */
	public static void delete(String name, boolean flag)
	{
		if (name.startsWith("\\") || name.indexOf("\\\\") >= 0)
			return;
		try
		{
			if (exists(name))
				File.delete(name);
			if (flag && exists(OpenFile.positionStoreName(name)))
				File.delete(OpenFile.positionStoreName(name));
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * The folder part of path with its trailing backslash, or "." for a name without one.
	 */
	public static String folderOf(String path)
	{
		int end = path.lastIndexOf('\\');
		return end < 0 ? "." : path.substring(0, end + 1);
	}

	/**
	 * Free space of the phone in bytes.
	 */
	public static int freeSpace()
	{
		return File.spaceAvailable();
	}
}
