package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import emulator.Phone;

/** Rules of the file layer (F, S, K), the converter C and the waiter D. */
public class FileLayerTest {

    @BeforeClass
    public static void folder() throws Exception {
        new java.io.File(Phone.folder(), "books").mkdir();
    }

    @Test
    public void storeRoundTripSeekAndLength() {
        F store = S.B("books\\t.dat");
        assertEquals(0, store.I);
        store.I((byte) -7);
        store.I(true);
        store.Z(-123456789);
        store.Z(new byte[] {1, 2, 3}, 0, 3);
        assertEquals(9, store.I);
        store.I(1);
        store.I(false); // overwrites in place, the length stays
        store.I(0);
        assertEquals(-7, store.E());
        assertFalse(store.A());
        assertEquals(-123456789, store.J());
        byte[] rest = new byte[3];
        store.I(rest, 0, 3);
        assertEquals(3, rest[2]);
        assertEquals(9, store.I);
        try {
            store.E();
            fail("read past the end");
        } catch (RuntimeException expected) {
        }
        store.C();
        store.C();
        // Opened again it is neither truncated nor moved: a book open reads the same bytes.
        assertEquals(9, S.B("books\\t.dat").I);
        F book = F.I("a:\\books\\t.dat");
        assertEquals(9, book.I);
        assertEquals(-7, book.E());
        assertEquals(-1, book.D());
        assertFalse(book.I());
        book.C();
    }

    @Test
    public void storesAndPaths() {
        assertFalse(S.D("none.txt"));
        try {
            F.I("none.txt");
            fail("a missing book opens");
        } catch (RuntimeException expected) {
        }
        assertFalse(S.D("none.txt"));
        S.B("x.txt").C();
        S.B(F.Z("x.txt")).C();
        assertTrue(S.D("x.txt") && S.D("books") && S.D(F.Z("x.txt")));
        S.I("\\books", true);
        S.I("none.txt", true);
        S.I("x.txt", true);
        assertTrue(S.D("books"));
        assertFalse(S.D("x.txt") || S.D(F.Z("x.txt")));
        assertEquals(F.Z("x.txt"), F.Z("x.txt"));
        assertNotEquals(F.Z("x.txt"), F.Z("y.txt"));
        assertEquals("a:\\books\\", S.J("a:\\books\\t.txt"));
        assertEquals(".", S.J("t.txt"));
        assertTrue(S.L() >= 5000);
        assertTrue(K.Z("resource:res/rmhelp.txt"));
        assertFalse(K.Z("res\\rmhelp.txt"));
        F font = F.I("resource:res/small.fnt");
        byte[] text = new byte[font.I];
        font.I(text, 0, text.length);
        assertEquals("SYSTEM PLAIN SMALL", new String(text).trim());
    }

    @Test
    public void converterKeepsEveryByteAndLength() {
        C c = new C();
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) all[i] = (byte) i;
        String unicode = c.I(0, false, (byte) 0, all, 0, 256, false);
        assertEquals('\u0410', unicode.charAt(0xC0));
        assertEquals('\u0451', unicode.charAt(0xB8));
        String back = c.Z(unicode);
        for (int i = 0; i < 256; i++) assertEquals(i, back.charAt(i));
        assertEquals("\u00cf\u00f0?", c.Z("\u041f\u0440\u4e00"));
        assertEquals("%CF%F0+a-b.c%26%2F", C.C("\u041f\u0440 a-b.c&/"));
    }

    @Test
    public void waiterRemembersASignal() {
        D waiter = new D();
        waiter.I();
        long start = System.currentTimeMillis();
        waiter.I(5000);
        assertTrue(System.currentTimeMillis() - start < 1000);
        waiter.I(200);
        assertTrue(System.currentTimeMillis() - start >= 200);
    }
}
