import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

import emulator.Phone;

public class AbkRepairTest {

    @Test
    public void startsToTheBackupsListAndExits() throws Exception {
        Phone.folder();
        Phone.start("AbkRepair");
        List list = (List) Phone.waitFor(List.class, 5000);
        assertEquals("Backups", list.getTitle());
        Phone.command("Exit");
        assertTrue(Phone.destroyed());
    }
}
