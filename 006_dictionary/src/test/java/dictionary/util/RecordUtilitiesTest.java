/*
 * Tests RecordUtilities lookups against the shipped data files in the phone folder and against
 * small synthetic index files that zzIndex writes. The folder is prepared once before any test.
 * The getList tests that write their own index call Phone.folder() again right after the lookup,
 * before asserting, so a failing assert cannot leave the synthetic files for later tests. The
 * other tests check getInfo, getMyProperties, getStringFromFile and divideString on literal input.
 */
package dictionary.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import dictionary.RecordInfo;
import emulator.Phone;

/** The lookup rules over the shipped data files, getInfo, getMyProperties, and divideString. */
public class RecordUtilitiesTest {

    private final RecordUtilities utility = new RecordUtilities();

    @BeforeClass
    public static void data() throws Exception {
        Phone.folder();
    }

    private static String names(Vector list) {
        StringBuffer s = new StringBuffer();
        // Joins the names with spaces and trims, so an empty vector gives "".
        for (int i = 0; i < list.size(); i++) s.append(((RecordInfo) list.elementAt(i)).getName()).append(' ');
        return s.toString().trim();
    }

    /** A fresh phone folder whose index1.idx has the one prefix "zz" (at offset 0), with these index2.idx lines. */
    private static void zzIndex(String lines) throws Exception {
        File folder = Phone.folder();
        FileOutputStream index1 = new FileOutputStream(new File(folder, "index1.idx"));
        index1.write("\r\nzz\0\0\0\0\r\n".getBytes("ISO-8859-1"));
        index1.close();
        FileOutputStream index2 = new FileOutputStream(new File(folder, "index2.idx"));
        // The leading CRLF is written before the entries, as in index1.idx.
        index2.write(("\r\n" + lines).getBytes("ISO-8859-1"));
        index2.close();
    }

    @Test
    public void getListFindsTheWordsStartingWithTheKey() throws Exception {
        assertEquals("apple apply april", names(utility.getList("index2.idx", "ap", 0)));
        assertEquals("go good", names(utility.getList("index2.idx", "go", 0)));
        assertEquals("zoo", names(utility.getList("index2.idx", "zoo", 0)));
        Vector apple = utility.getList("index2.idx", "apple", 0);
        assertEquals("apple", names(apple));
        // The ID is an offset into en2vn.dat, and the text runs up to the "^" separator.
        assertEquals("(danh tu) qua tao\r\napple tree - cay tao\r\n",
                utility.getStringFromFile("en2vn.dat", ((RecordInfo) apple.elementAt(0)).getID(), "^"));
    }

    @Test
    public void getListGivesEmptyOnAMissAndNullForAPrefixNotInIndex1() throws Exception {
        assertEquals(0, utility.getList("index2.idx", "apx", 0).size());
        // A miss inside a known prefix gives an empty vector, but an unknown prefix gives null.
        assertNull(utility.getList("index2.idx", "xy", 0));
    }

    @Test
    public void getListStopsAt50Words() throws Exception {
        StringBuffer lines = new StringBuffer();
        // Sixty entries zz10 to zz69, all with the same ID bytes; the cap keeps the first 50, so
        // the last is zz59.
        for (int i = 10; i < 70; i++) lines.append("zz" + i + "\0\0\0\u0020\r\n");
        zzIndex(lines.toString());
        Vector list = utility.getList("index2.idx", "zz", 0);
        Phone.folder();
        assertEquals(50, list.size());
        assertEquals("zz59", ((RecordInfo) list.elementAt(49)).getName());
        assertEquals(32, ((RecordInfo) list.elementAt(49)).getID());
    }

    @Test
    public void getListKeepsTheWordThatEndsAChunk() throws Exception {
        StringBuffer lines = new StringBuffer();
        // 165 zza filler lines push the ten zzb entries further into the file, and a blank line
        // follows them; all ten must come back, the last included.
        for (int i = 100; i < 265; i++) lines.append("zza" + i + "\0\0\0\0\r\n");
        for (int i = 100; i < 110; i++) lines.append("zzb" + i + "\0\0\0\0\r\n");
        zzIndex(lines + "\r\n");
        Vector list = utility.getList("index2.idx", "zzb", 0);
        Phone.folder();
        assertEquals("zzb100 zzb101 zzb102 zzb103 zzb104 zzb105 zzb106 zzb107 zzb108 zzb109", names(list));
    }

    @Test
    public void getInfoReadsAnEntryOverTheChunkBoundary() throws Exception {
        StringBuffer text = new StringBuffer("*f;");
        while (text.length() < 2043) text.append('x');
        FileOutputStream info = new FileOutputStream(new File(Phone.folder(), "info.txt"));
        info.write((text + "*key;value*").getBytes("ISO-8859-1"));
        info.close();
        assertEquals("key;value", utility.getInfo("info.txt", "key"));
    }

    @Test
    public void getMyPropertiesGivesAnEmptyValueForAKeyWithNone() throws Exception {
        FileOutputStream properties = new FileOutputStream(new File(Phone.folder(), "properties.txt"));
        // b has an empty value and c has no "=", and both must read as "".
        properties.write("a=1;b=;c".getBytes());
        properties.close();
        assertEquals("", new StringUtilities().getMyProperties("b"));
        assertEquals("", new StringUtilities().getMyProperties("c"));
    }

    @Test
    public void getStringFromFileCutsAtTheSeparator() throws Exception {
        assertEquals("(tinh tu) co the, co kha nang\r\nable to do - co the lam\r\n",
                utility.getStringFromFile("en2vn.dat", 0, "^"));
        // A different separator cuts elsewhere but keeps the same first line.
        assertTrue(utility.getStringFromFile("en2vn.dat", 0, "#").startsWith("(tinh tu) co the, co kha nang\r\n"));
    }

    @Test
    public void divideStringKeepsEmptyPiecesButNoTrailingOne() {
        // Inner and leading empty pieces are kept, a trailing one is dropped, empty input gives no
        // pieces, and the separator may be longer than one character.
        assertArrayEquals(new String[] {"a", "", "b"}, utility.divideString("a..b", "."));
        assertArrayEquals(new String[] {"a", "b"}, utility.divideString("a.b.", "."));
        assertArrayEquals(new String[] {"", "a"}, utility.divideString(".a", "."));
        assertArrayEquals(new String[] {"abc"}, utility.divideString("abc", "."));
        assertArrayEquals(new String[0], utility.divideString("", "."));
        assertArrayEquals(new String[] {"k", "v"}, utility.divideString("k=>v", "=>"));
    }
}
