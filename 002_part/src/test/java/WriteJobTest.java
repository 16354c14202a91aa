import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import emulator.Phone;

/** Job 1: write a text; the title counts parts and length; Line feed inserts a newline at the caret. */
public class WriteJobTest {

    @Test
    public void writeAndLineFeed() throws Exception {
        TextBox t = Sms.start();
        StringBuffer text = new StringBuffer();
        while (text.length() < 170) text.append("word ");
        t.setString(text.toString());
        Sms.await(() -> t.getTitle().endsWith("SMS (2) 170"));
        assertTrue(t.getTitle(), t.getTitle().matches("\\d\\d:\\d\\d  SMS \\(2\\) 170"));
        t.setString("Hi");
        Phone.command("Line feed");
        assertEquals("Hi\n", t.getString());
    }
}
