import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import emulator.Phone;

/** Job 6: insert an emoticon from emoticons.txt, then a Siemens picture, at the caret; pickers with few or no entries. */
public class EmoticonJobTest {

    @Test
    public void insertEmoticonAndPicture() throws Exception {
        TextBox t = Sms.start();
        t.setString("Hi ");
        Phone.command("Insert Emoticon");
        EmoticonList e = (EmoticonList) Phone.waitFor(EmoticonList.class, 2000);
        Sms.await(() -> e.size() == 6);
        Sms.key(Phone.DOWN, Phone.RIGHT_SOFT);
        Phone.waitFor(TextBox.class, 2000);
        assertEquals("Hi ;-)", t.getString());
        Phone.command("Insert Emoticon");
        Phone.waitFor(EmoticonList.class, 2000);
        Sms.key(Phone.POUND, '4', Phone.RIGHT_SOFT);
        Phone.waitFor(TextBox.class, 2000);
        assertEquals("Hi ;-)\"%Gift\"", t.getString());

        Sms.write("emoticons.txt", "");   // nothing to read: Right keeps the empty list, '#' still switches
        EmoticonList none = new EmoticonList();
        SMSextension.instance._display.setCurrent(none);
        Phone.waitFor(EmoticonList.class, 2000);
        Sms.key(Phone.RIGHT_SOFT, Phone.POUND);
        assertEquals("Siemens Pictures", none.getTitle());

        QuadList q = new QuadList("Pictures", "", "Insert");   // the second picture picker
        q.insert(0, "Cake");   // into the empty list
        assertEquals(0, q.getSelectedIndex());
        q.append("Dinner");
        q.setFontType(false);
        q.keyPressed(Phone.UP);     // up from the first wraps to the last
        assertEquals(0, q.getSelectedIndex() - q.getArrowPosition());   // the first row shown
        q.setFontType(true);
        q.append("Gift");
        q.keyPressed(Phone.DOWN);   // the last of three, on row 2
        q.delete(0);
        assertEquals(0, q.getSelectedIndex() - q.getArrowPosition());
    }
}
