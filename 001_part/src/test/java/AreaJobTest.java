/*
 * Drives the converter MIDlet through the emulator the way a user would, checking each step by the
 * title of the screen the app answers with. It adds measures to the "Select measure" list, then
 * renames one and removes one. A name holding '$' or '@' brings a "Try again" screen where the
 * name is typed again. A name that differs from an existing one only in case is refused on add and
 * on rename.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;

import emulator.Phone;

public class AreaJobTest {

    /**
     * The ten measures expected on a fresh start, in this order, because the first assertion
     * compares whole lists.
     */
    static final java.util.List<String> DEFAULTS = Arrays.asList("Weight", "Distance", "Area", "Capacity", "Speed",
            "Time", "Pressure", "Energy", "Power", "Circular");

    @Test
    public void addsRenamesAndRemovesAnArea() throws Exception {
        Phone.folder();
        Phone.start("ConvertThis2");
        assertEquals(DEFAULTS, Screens.entries((List) Screens.await(null, "Select measure")));
        Screens.command("Add", "Give a name");
        Screens.type("Mo$ney");
        // "Mo$ney" holds '$', so the app answers with "Try again", and the corrected name goes
        // into that form.
        Screens.command("Save", "Try again");
        Screens.type("Money");
        List areas = (List) Screens.command("Save", "New measure added!");
        // The ten defaults plus "Money" make 11.
        assertEquals(11, areas.size());
        assertTrue(Screens.entries(areas).containsAll(DEFAULTS));
        Screens.command("Add", "Give a name");
        Screens.type("Gold");
        Screens.command("Save", "New measure added!");
        Screens.command("Add", "Give a name");
        Screens.type("MONEY");
        // "MONEY" matches "Money" apart from case and is refused, so the count stays at 12: ten
        // defaults, "Money" and "Gold".
        areas = (List) Screens.command("Save", "Measure not added!");
        assertEquals(12, areas.size());

        areas.setSelectedIndex(Screens.entries(areas).indexOf("Money"), true);
        // The rename screen is expected to have no title, which Screens.await matches when it is
        // given null.
        Screens.command("Rename", null);
        Screens.type("Ca@sh");
        Screens.command("Done", "Try again");
        Screens.type("Cash");
        areas = (List) Screens.command("Done", "Select measure");
        assertTrue(Screens.entries(areas).contains("Cash"));
        assertFalse(Screens.entries(areas).contains("Money"));
        areas.setSelectedIndex(Screens.entries(areas).indexOf("Cash"), true);
        Screens.command("Rename", null);
        Screens.type("gold");
        // "gold" collides with "Gold" apart from case, so the rename is refused and both "Cash"
        // and "Gold" stay.
        areas = (List) Screens.command("Done", "Measure not renamed!");
        assertTrue(Screens.entries(areas).containsAll(Arrays.asList("Cash", "Gold")));

        areas.setSelectedIndex(Screens.entries(areas).indexOf("Cash"), true);
        // Remove acts on the selected entry, so 12 minus "Cash" leaves 11.
        areas = (List) Screens.command("Remove", "Select measure");
        assertEquals(11, areas.size());
        assertFalse(Screens.entries(areas).contains("Cash"));
        assertTrue(Screens.entries(areas).contains("Gold"));
    }
}
