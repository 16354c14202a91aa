package unnamed;

/**
 * Result of the last download: 0 done, 1 out of storage space, 2 any other error.
 */
public class DownloadResult
{

	public static int code;
}
