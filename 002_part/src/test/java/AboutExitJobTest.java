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
        Sms.command("About");
        Form about = (Form) Phone.waitFor(Form.class, 2000);
        assertTrue(((StringItem) about.get(0)).getText().contains("Sent: 7"));
        Sms.command("Reset");
        assertEquals("0", Sms.read("smscount.dat"));
        Sms.command("OK");
        Phone.waitFor(TextBox.class, 2000);
        Sms.command("Illumination");
        assertFalse(Light.on);
        Sms.command("Illumination");
        assertTrue(Light.on);

        t.setString("x");
        Sms.command("Exit");
        assertEquals("Exit", Phone.waitFor(Form.class, 2000).getTitle());
        Sms.command("No");
        Sms.menu(0);
        Phone.command("Exit");
        Sms.await(Phone::destroyed);
    }
}
