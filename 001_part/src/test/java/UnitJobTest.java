/*
 * Adds the measure "Money" and fills it with units. The first unit's form takes only a name, and
 * later units take a name and a multiplier. The test then updates a unit, has an update refused,
 * and removes a unit, checking the unit list and the Integrity text along the way.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;

import emulator.Phone;

public class UnitJobTest {

    @Test
    public void addsUpdatesAndRemovesUnits() throws Exception {
        Phone.folder();
        Phone.start("ConvertThis2");
        Screens.await(null, "Select measure");
        Screens.command("Add", "Give a name");
        Screens.type("Money");
        Screens.command("Save", "New measure added!");
        // A new measure starts with no units.
        assertEquals(0, ((List) Screens.pick("Money", "Choose start unit")).size());
        // For an empty measure, the Integrity text is exactly this sentence.
        assertEquals("No units currently.", Screens.text(Screens.command("Integrity", "Integrity check")));
        Screens.command("Ok", "Choose start unit");

        Screens.command("Add", "Add new unit");
        Screens.type("euro");
        Screens.command("Save", "Ok");
        Screens.command("Add", "Add new unit");
        // The second field takes the multiplier, and "1.1.0" has two dots, so "Try again" follows.
        Screens.type("dollar", "1.1.0");
        Screens.command("Done", "Try again");
        Screens.type("dollar", "1.1");
        List units = (List) Screens.command("Done", "Ok");
        assertEquals(Arrays.asList("euro", "dollar"), Screens.entries(units));

        units.setSelectedIndex(1, true);
        Screens.command("Update", "Update");
        Screens.type("usd", "1.2");
        // The update form's command is pressed as "Done " with a trailing space, unlike the "Done"
        // of the add form.
        units = (List) Screens.command("Done ", "Ok");
        assertEquals(Arrays.asList("euro", "usd"), Screens.entries(units));
        units.setSelectedIndex(1, true);
        Screens.command("Update", "Update");
        Screens.type("usd", "1");
        // Multiplier 1 already belongs to euro, so the update is refused and "usd" keeps 1.2, as
        // the Integrity text then shows.
        units = (List) Screens.command("Done ", "Unit not updated!");
        assertEquals(Arrays.asList("euro", "usd"), Screens.entries(units));
        assertTrue(Screens.text(Screens.command("Integrity", "Integrity check"))
                .contains("1: euro with multiplier 1.\n2: usd with multiplier 1.2.\n"));
        units = (List) Screens.command("Ok", "Choose start unit");

        units.setSelectedIndex(1, true);
        // Remove acts on the selected entry at index 1.
        units = (List) Screens.command("Remove", "Ok");
        assertEquals(Arrays.asList("euro"), Screens.entries(units));
        Screens.command("Back", "Select measure");
    }
}
