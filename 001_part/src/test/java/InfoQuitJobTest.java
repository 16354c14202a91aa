/*
 * Checks the Storage info and Info screens, then adds the measure "Money" with the unit "euro" and
 * quits. It then starts the MIDlet again in the same emulator and checks that the measure, its
 * unit and the default Weight units are read back.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.TreeSet;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import emulator.Phone;

public class InfoQuitJobTest {

    @Test
    public void showsInfosAndQuitKeepsAreasAndUnitsForTheNextStart() throws Exception {
        Phone.folder();
        Phone.start("ConvertThis2");
        Screens.await(null, "Select measure");
        // The regex checks only that some digits follow "uses " and precede " bytes".
        assertTrue(Screens.text(Screens.command("Storage info", "Storage Info")).matches(".*uses \\d+ bytes.*"));
        Screens.command("Ok", "Select measure");
        assertTrue(Screens.text(Screens.command("Info", "Info")).contains("linear conversions"));
        Screens.command("Ok", "Select measure");

        Screens.command("Add", "Give a name");
        Screens.type("Money");
        Screens.command("Save", "New measure added!");
        Screens.pick("Money", "Choose start unit");
        Screens.command("Add", "Add new unit");
        Screens.type("euro");
        Screens.command("Save", "Ok");
        // The list is kept so its entries can be compared with the list shown after the restart.
        List areas = (List) Screens.command("Back", "Select measure");
        Phone.command("Quit");
        // Quit has to destroy the MIDlet before initMIDlet starts it again.
        assertTrue(Phone.destroyed());

        // the same emulator starts the MIDlet again, on the record store it saved
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        List again = (List) Screens.await(null, "Select measure");
        // The comparison uses sets, so a different order after reloading passes, and 11 is the ten
        // defaults plus "Money".
        assertEquals(new TreeSet<String>(Screens.entries(areas)), new TreeSet<String>(Screens.entries(again)));
        assertEquals(11, again.size());
        assertEquals(Arrays.asList("euro"), Screens.entries((List) Screens.pick("Money", "Choose start unit")));
        Screens.command("Back", "Select measure");
        Screens.pick("Weight", "Choose start unit");
        // Integrity numbers the units from 1, in stored order, and ends each line with ".\n";
        // kilogram is listed with multiplier 1 and tonne with 0.001.
        assertTrue(Screens.text(Screens.command("Integrity", "Integrity check"))
                .contains("1: kilogram with multiplier 1.\n2: tonne with multiplier 0.001.\n"));
    }
}
