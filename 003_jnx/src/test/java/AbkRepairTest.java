/*
 * Drives the AbkRepair MIDlet through the emulator in two starts. With a backup log in the address
 * book folder it must open on an empty Backups list. With the phone folder renamed away during the
 * second start it must show an error form, and Exit on that form must destroy the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import emulator.Phone;

public class AbkRepairTest {

    @Test
    public void startsToTheBackupsListAndExits() throws Exception {
        java.io.File folder = Phone.folder();
        java.io.File book = new java.io.File(folder, "Address book");
        book.mkdirs();
        new java.io.File(book, "5f02_backup1.log").createNewFile();
        Phone.start("AbkRepair");
        List list = (List) Phone.waitFor(List.class, 5000);
        assertEquals("Backups", list.getTitle());
        assertEquals("the hidden filter drops what the gateway finds", 0, list.size());

        java.io.File out = new java.io.File(folder.getPath() + "-out");
        assertTrue(folder.renameTo(out)); // the card is out: no drive on any of the five tries
        // startApp is called directly while the folder is gone, and the folder is renamed back as
        // soon as it returns; the error form is then awaited for up to five seconds.
        AbkRepair.instance.startApp();
        assertTrue(out.renameTo(folder));
        Form error = (Form) Phone.waitFor(Form.class, 5000);
        assertEquals("Error", error.getTitle());
        assertEquals("Cannot access addressbook", ((StringItem) error.get(0)).getText());
        Phone.command("Exit");
        assertTrue(Phone.destroyed());
    }
}
