/*
 * Stand-in for the Siemens phone: its flash file system, here a folder of this machine.
 * The folder is the system property "phone.folder" (default: the working directory). Names are phone paths
 * with '\' separators, relative to that folder; each character counts by its low byte, as on the phone, and
 * a leading drive "a:" names the folder itself.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class File {

    private static Hashtable handles = new Hashtable();
    private static int nextHandle = 0;

    public File() {
    }

    /** The file of this machine that a phone path names. */
    public static java.io.File toFile(String name) {
        StringBuffer path = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = (char) (name.charAt(i) & 0xff);
            path.append(c == '\\' ? java.io.File.separatorChar : c);
        }
        String p = path.toString();
        if (p.length() >= 2 && p.charAt(1) == ':') {
            p = p.substring(2);
        }
        while (p.startsWith(java.io.File.separator)) {
            p = p.substring(1);
        }
        java.io.File root = new java.io.File(System.getProperty("phone.folder", "."));
        return p.length() == 0 ? root : new java.io.File(root, p);
    }

    private static RandomAccessFile handle(int fd) throws IOException {
        RandomAccessFile f = (RandomAccessFile) handles.get(new Integer(fd));
        if (f == null) throw new IOException("bad handle " + fd);
        return f;
    }

    /** Opens the file for reading and writing at offset 0, creating it when missing. */
    public int open(String name) throws IOException {
        java.io.File f = toFile(name);
        if (f.isDirectory()) throw new IOException("is a folder: " + name);
        synchronized (handles) {
            int fd = nextHandle++;
            handles.put(new Integer(fd), new RandomAccessFile(f, "rw"));
            return fd;
        }
    }

    public int length(int fd) throws IOException {
        return (int) handle(fd).length();
    }

    /** Returns the number of bytes read, 0 at the end of the file. */
    public int read(int fd, byte[] buf, int off, int len) throws IOException {
        int n = handle(fd).read(buf, off, len);
        return n < 0 ? 0 : n;
    }

    public int write(int fd, byte[] buf, int off, int len) throws IOException {
        handle(fd).write(buf, off, len);
        return len;
    }

    public int seek(int fd, int pos) throws IOException {
        handle(fd).seek(pos);
        return pos;
    }

    public int close(int fd) throws IOException {
        RandomAccessFile f = (RandomAccessFile) handles.remove(new Integer(fd));
        if (f == null) throw new IOException("bad handle " + fd);
        f.close();
        return 0;
    }

    /** 0 or more when the file or folder exists, -1 when not. */
    public static int exists(String name) throws IOException {
        return toFile(name).exists() ? 0 : -1;
    }

    public static int delete(String name) throws IOException {
        if (!toFile(name).delete()) throw new IOException("cannot delete " + name);
        return 0;
    }

    public static int rename(String from, String to) throws IOException {
        java.io.File target = toFile(to);
        if (to.indexOf('\\') < 0 && to.indexOf('/') < 0) {
            target = new java.io.File(toFile(from).getParentFile(), to);
        }
        if (!toFile(from).renameTo(target)) throw new IOException("cannot rename " + from);
        return 0;
    }

    /** Names in a folder, sub-folders with a trailing '\\'; null when the folder does not exist. */
    public static String[] list(String folder) {
        java.io.File[] entries = toFile(folder).listFiles();
        if (entries == null) return null;
        String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            names[i] = entries[i].getName() + (entries[i].isDirectory() ? "\\" : "");
        }
        return names;
    }

    /** Free bytes in the phone folder. */
    public static int spaceAvailable() {
        return (int) Math.min(Integer.MAX_VALUE, toFile("").getUsableSpace());
    }
}
