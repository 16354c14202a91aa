/*
 * Converts 5 kilograms on the Weight measure twice. The first time no target unit is ticked, and
 * the result screen says so. The second time two targets are ticked, and the result text lists
 * both values. The value form's command is pressed with its label "Ok " written with a trailing
 * space.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import emulator.Phone;

public class ConvertJobTest {

    @Test
    public void convertsKilogramsToTickedUnits() throws Exception {
        Phone.folder();
        Phone.start("ConvertThis2");
        Screens.await(null, "Select measure");
        Screens.pick("Weight", "Choose start unit");
        Screens.pick("kilogram", "Give value");
        Screens.type("5,5");
        // "5,5" uses a comma, which is not accepted as a decimal mark, so "Try again" asks for the
        // value again.
        Screens.command("Ok ", "Try again");
        Screens.type("5");
        Screens.command("Ok ", "Choose target unit");
        assertEquals("No units selected!", Screens.text(Screens.command("Calculate", "Result")));
        Screens.command("Ok", "Select measure");

        Screens.pick("Weight", "Choose start unit");
        Screens.pick("kilogram", "Give value");
        Screens.type("5");
        Screens.command("Ok ", "Choose target unit");
        // Back leads from the targets to the start unit, so the unit and the value have to be
        // given again.
        Screens.command("Back", "Choose start unit");
        Screens.pick("kilogram", "Give value");
        Screens.type("5");
        ChoiceGroup targets = (ChoiceGroup) ((Form) Screens.command("Ok ", "Choose target unit")).get(0);
        // Entries 4 and 5 are expected to be pound and ounce: 5 × 2.205 gives 11.025 and 5 × 35.27
        // gives 176.35.
        targets.setSelectedIndex(4, true);
        targets.setSelectedIndex(5, true);
        assertEquals("5 kilogram(s) equals: 11.025 pound (lb)(s) and 176.35 ounce(s).",
                Screens.text(Screens.command("Calculate", "Result")));
        Screens.command("Ok", "Select measure");
    }
}
