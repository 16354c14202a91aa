/*
 * Checks that Filesystem.readdir, given a drive path to the address book folder, returns only the
 * two backup log names out of the five empty files created there once before the tests.
 */
package jnx;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class FilesystemTest {

    @BeforeClass
    public static void fillAddressBookFolder() throws Exception {
        File book = new File(emulator.Phone.folder(), "Address book");
        book.mkdirs();
        String[] names = {"5f02.adr", "7f02.adr", "5f02_backup1.log", "7f02_backup1.log", "notes.txt"};
        for (int i = 0; i < names.length; i++) new File(book, names[i]).createNewFile();
    }

    /**
     * Sorts in place and returns the same array, so the assertion does not depend on the order in
     * which readdir lists names.
     */
    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    @Test
    public void readdirFindsTheLogFilesThroughTheGateway() {
        assertArrayEquals(new String[] {"5f02_backup1.log", "7f02_backup1.log"},
                sorted(Filesystem.readdir("a:\\Address book\\")));
    }
}
