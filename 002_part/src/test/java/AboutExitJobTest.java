/*
 * Starts with smscount.dat holding "7" and checks the count shown by About, which Reset writes
 * back to the file as "0". Two presses of Illumination turn Light.on off and then on again. With
 * unsaved text, Exit shows a form titled "Exit", and "No" there keeps the app running. After menu
 * item 0 saves the text, Exit ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.siemens.mp.game.Light;

import emulator.Phone;

/** Job 7: About shows the sent count, Reset zeroes it; Illumination toggles; Exit asks only for unsaved text. */
public class AboutExitJobTest {

    @Test
    public void aboutLightExit() throws Exception {
        TextBox t = Sms.start("smscount.dat", "7");
        Phone.command("About");
        Form about = (Form) Phone.waitFor(Form.class, 2000);
        assertTrue(((StringItem) about.get(0)).getText().contains("Sent: 7"));
        Phone.command("Reset");
        assertEquals("0", Sms.read("smscount.dat"));
        Phone.command("OK");
        Phone.waitFor(TextBox.class, 2000);
        Phone.command("Illumination");
        // The first press switches the light off, so it is on after start.
        assertFalse(Light.on);
        Phone.command("Illumination");
        assertTrue(Light.on);

        t.setString("x");
        Phone.command("Exit");
        assertEquals("Exit", Phone.waitFor(Form.class, 2000).getTitle());
        Phone.command("No");
        Sms.menu(0);
        Phone.command("Exit");
        // Destruction is polled for, since it does not happen at once.
        Sms.await(Phone::destroyed);
    }
}
