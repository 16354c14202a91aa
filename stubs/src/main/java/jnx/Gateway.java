/*
 * Stand-in for the Siemens phone: its native gateway. exec does the one job jnx.Filesystem asks of it, a file
 * search: the zero-terminated pattern at offset 432 of buf (folder with '\', last part with '*' and '?') is
 * matched in the phone folder of com.siemens.mp.io.File; the matching names come back zero-terminated from
 * offset 432, and exec returns the offset after the last one (432 when none match).
 */
package jnx;

public class Gateway {

    public static boolean open(boolean on) {
        return on;
    }

    public static int exec(byte[] command, int arg, byte[] buf, int len) {
        int end = 432;
        while (buf[end] != 0) end++;
        String pattern = new String(buf, 432, end - 432);
        int cut = pattern.lastIndexOf('\\');
        String[] names = com.siemens.mp.io.File.toFile(pattern.substring(0, cut + 1)).list();
        int pos = 432;
        for (int i = 0; names != null && i < names.length; i++) {
            byte[] name = names[i].getBytes();
            if (matches(pattern.substring(cut + 1), names[i]) && pos + name.length < len) {
                System.arraycopy(name, 0, buf, pos, name.length);
                pos += name.length;
                buf[pos++] = 0;
            }
        }
        return pos;
    }

    private static boolean matches(String pattern, String name) {
        if (pattern.length() == 0) return name.length() == 0;
        char c = pattern.charAt(0);
        if (c == '*') {
            for (int i = 0; i <= name.length(); i++) {
                if (matches(pattern.substring(1), name.substring(i))) return true;
            }
            return false;
        }
        return name.length() > 0 && (c == '?' || Character.toLowerCase(c) == Character.toLowerCase(name.charAt(0)))
                && matches(pattern.substring(1), name.substring(1));
    }
}
