import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

import emulator.Phone;

public class AbkRepairTest {

    @Test
    public void startsToTheBackupsListAndExits() throws Exception {
        java.io.File book = new java.io.File(Phone.folder(), "Address book");
        book.mkdirs();
        new java.io.File(book, "5f02_backup1.log").createNewFile();
        Phone.start("AbkRepair");
        List list = (List) Phone.waitFor(List.class, 5000);
        assertEquals("Backups", list.getTitle());
        assertEquals("the hidden filter drops what the gateway finds", 0, list.size());
        Phone.command("Exit");
        assertTrue(Phone.destroyed());
    }
}
