/*
 * Checks listFolder against the emulator's phone folder, which holds two folders and files of
 * several extensions. The expected order is the parent entry, or the two root entries at "a:\\",
 * then folders sorted ignoring case, then .txt books in any letter case. Other extensions are left
 * out.
 */
package unnamed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

import emulator.Phone;

/** The file menu's list conventions: parent entry, folders with a backslash first, then books, special roots. */
public class FileListTest {

    /**
     * Only the first fileListCount entries count as the listing.
     */
    static List<String> list(String folder) {
        Toolkit.currentFolder = folder;
        Toolkit.listFolder();
        return asList(Toolkit.fileList).subList(0, Toolkit.fileListCount);
    }

    @Test
    public void foldersFirstThenBooksSortedAndSpecialRootsInDriveA() throws Exception {
        File phone = Phone.folder();
        new File(phone, "Zeta").mkdir();
        new File(phone, "alpha").mkdir();
        assertTrue(new File(phone, "alpha/inner.TXT").createNewFile());
        for (String name : new String[] {"b.txt", "A.TXT", "options.dat", "p1f2.pos", "c.htm"})
            assertTrue(new File(phone, name).createNewFile());
        assertEquals(asList("\\..", "\\alpha", "\\Zeta", "A.TXT", "b.txt"), list("."));
        assertEquals(asList(Toolkit.phoneEntry, Toolkit.cardEntry, "\\alpha", "\\Zeta", "A.TXT", "b.txt"), list("a:\\"));
        assertEquals(asList("\\..", "inner.TXT"), list("alpha\\"));
        // A folder that does not exist still lists its parent entry.
        assertEquals(asList("\\.."), list("alpha\\missing\\"));
        assertTrue(Toolkit.hasBookExtension("BOOK.Txt") && !Toolkit.hasBookExtension("book.htm"));
    }
}
