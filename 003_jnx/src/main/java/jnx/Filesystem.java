/*
 * Lists files matching a pattern by passing the pattern to a Gateway.exec command and parsing the
 * names it returns; readdir adds a log-file pattern to a directory path.
 */
package jnx;

import java.util.Vector;

public class Filesystem {
    private static final byte[] command = 
        "".getBytes();

    Filesystem() {
    }
    
    public static String[] findFiles(String searchPattern) {
	String ret[];
	byte[] buf;
	Vector foundNames;
	int i, j, n;
	
	System.gc();
	
	buf = new byte[4250];		// reserve bytes
		System.arraycopy(searchPattern.getBytes(), 0, buf, 432, searchPattern.length());
	
	n = Gateway.exec(command, 0, buf, buf.length);

	// result holds zero-terminated names starting at offset 432
	foundNames = new Vector();
	// Names are zero-terminated and packed from offset 432, and the n returned by Gateway.exec
	// bounds the scan.
	for (j = 432; j < n; j = i + 1) {
	    for (i = j; buf[i] != 0; i++);
	    foundNames.addElement(new String(buf, j, i - j));
	}

	ret = new String[foundNames.size()];
	foundNames.copyInto(ret);
	return ret;
    }

    public static String[] readdir(String path) {
	return findFiles(path + "\\*.log");
    }
}
