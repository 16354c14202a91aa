import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** AddressBook reads the phone's address book files from the folder "Address book" above the MIDlet's folder. */
public class AddressBookTest {

    /** A field of 16-bit characters with a 2-byte end mark. */
    static byte[] unicode(String s) {
        byte[] b = new byte[s.length() * 2 + 2];
        for (int i = 0; i < s.length(); i++) b[i * 2] = (byte) s.charAt(i);
        return b;
    }

    /** A 512-byte record of 5f02.adr: 19 field lengths (2 bytes each), then the fields. */
    static byte[] entry(String nick, String real, int... number) throws Exception {
        byte[][] f = new byte[19][];
        f[0] = unicode(nick);
        f[1] = unicode(real);
        f[2] = f[3] = f[4] = f[5] = unicode("");
        f[6] = new byte[] {'1'};
        f[7] = "a@b.c\0".getBytes();
        f[8] = f[9] = new byte[1];
        f[10] = new byte[number.length];
        for (int i = 0; i < number.length; i++) f[10][i] = (byte) number[i];
        f[11] = f[12] = f[13] = new byte[] {(byte) 0xff};
        f[14] = new byte[] {(byte) 0x91};
        f[15] = f[16] = f[17] = new byte[] {(byte) 0x81};
        f[18] = new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 19; i++) out.write(new byte[] {(byte) f[i].length, 0});
        for (int i = 0; i < 19; i++) out.write(f[i]);
        byte[] e = new byte[512];
        System.arraycopy(out.toByteArray(), 0, e, 0, out.size());
        return e;
    }

    @Test
    public void readsEntriesInBothSortOrders() throws Exception {
        File top = new File("target/ab");
        File book = new File(top, "Address book");
        File midlet = new File(top, "a/b/c");
        midlet.mkdirs();
        book.mkdirs();
        System.setProperty("phone.folder", midlet.getPath());
        ByteArrayOutputStream adr5 = new ByteArrayOutputStream();
        adr5.write(entry("Anna", "Anna Smith", 0x94, 0x21, 0x43, 0xf5));
        adr5.write(entry("Bob", "", 0x10, 0x32));
        Files.write(new File(book, "5f02.adr").toPath(), adr5.toByteArray());
        Files.write(new File(book, "7f02.adr").toPath(), new byte[] {0, 0, 0, 0, 0, 2, 0, 0});
        byte[] adr9 = new byte[27 + 2 * 12];
        adr9[27 + 2] = 1;   // sort order 0: Anna, Bob
        adr9[27 + 4] = 1;   // sort order 1: Bob, Anna
        Files.write(new File(book, "9f02.adr").toPath(), adr9);

        new AddressBook();
        assertEquals(2, AddressBook.size());
        assertArrayEquals(new String[] {"Anna", "Anna Smith"}, AddressBook.getEntryNames(0, 0));
        assertArrayEquals(new String[] {"Bob", ""}, AddressBook.getEntryNames(0, 1));
        String[] anna = AddressBook.getEntryAll(1, 1);
        assertEquals("Anna", anna[0]);
        assertEquals("+4912345", anna[10]);
        assertEquals("", anna[11]);
        assertEquals("VIP", anna[6]);
        assertEquals("a@b.c", anna[7]);
        assertEquals("+0123", AddressBook.getEntryAll(1, 0)[10]);
    }
}
