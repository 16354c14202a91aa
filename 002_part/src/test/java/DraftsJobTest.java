/*
 * Drives the Messages menu by item index: 0 saves, 1 opens the draft list, 2 exports, 3 compresses
 * and 4 starts a new message. drafts.txt stores each draft as a time stamp line followed by the
 * text and a closing '|'. The draft list is browsed with keys, and STAR followed by RIGHT_SOFT
 * deletes the draft shown. Export writes the drafts to a dated file and removes drafts.txt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import emulator.Phone;

/** Job 2: the Messages menu: save, new message, compress, load (browse, delete, edit), export. */
public class DraftsJobTest {

    /**
     * A "yyyy-mm-dd, hh:mm" line; only the digit counts and separators are checked.
     */
    static final String STAMP = "\\d{4}-\\d\\d-\\d\\d, \\d\\d:\\d\\d\n";

    @Test
    public void messagesMenu() throws Exception {
        TextBox t = Sms.start();
        t.setString("First");
        Sms.menu(0);
        Phone.waitFor(TextBox.class, 2000);
        assertTrue(Sms.read("drafts.txt"), Sms.read("drafts.txt").matches(STAMP + "First\\|"));

        Sms.menu(4);
        Phone.waitFor(Form.class, 2000);
        Phone.command("No");
        Phone.waitFor(TextBox.class, 2000);
        t.setString("Second TomabcdeXYZqqqqqqqqqq");
        Sms.menu(4);
        Phone.waitFor(Form.class, 2000);
        // "Yes" saves the current text as a second draft and empties the editor.
        Phone.command("Yes");
        Phone.waitFor(TextBox.class, 2000);
        assertEquals("", t.getString());
        assertTrue(Sms.read("drafts.txt").matches(STAMP + "First\\|" + STAMP + "Second TomabcdeXYZqqqqqqqqqq\\|"));

        t.setString(" hello  big world");
        Sms.menu(3);
        // Compress drops the spaces and capitalises each word, so " hello  big world" becomes
        // "HelloBigWorld".
        assertEquals("HelloBigWorld", t.getString());

        Sms.menu(1);
        MessageList list = (MessageList) Phone.waitFor(MessageList.class, 2000);
        // The title shows the draft shown and the draft count as "shown/count - Drafts".
        assertEquals("1/2 - Drafts", list.getTitle());
        int line = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        assertTrue("title shows", Sms.draws(list::paint, 0x000000, 0, 0, 101, line));
        Sms.key(Phone.RIGHT);
        assertEquals("2/2 - Drafts", list.getTitle());
        assertTrue("long last word shows", Sms.draws(list::paint, 0x000000, 0, 1 + 4 * line, 101, line));
        Sms.key(Phone.STAR);
        assertTrue("prompt shows", Sms.draws(list::paint, 0xFFFFFF, 10, 12, 80, 56));
        Sms.key(Phone.RIGHT_SOFT);
        // After STAR and RIGHT_SOFT the second draft is deleted, which leaves "1/1".
        assertEquals("1/1 - Drafts", list.getTitle());
        Sms.key(Phone.GREEN);
        Phone.waitFor(TextBox.class, 2000);
        assertEquals("First", t.getString());
        // Loading "First" into the editor keeps it in drafts.txt.
        assertTrue(Sms.read("drafts.txt").matches(STAMP + "First\\|"));

        Sms.menu(2);
        Phone.waitFor(Form.class, 2000);
        Phone.command("Yes");
        Phone.waitFor(TextBox.class, 2000);
        assertFalse(new File(Sms.dir, "drafts.txt").exists());
        // The export file is named "sms" plus the date and time, with '_' and '-' as separators.
        String[] exported = Sms.dir.list((d, n) -> n.matches("sms\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d\\.txt"));
        assertEquals(1, exported.length);
        assertTrue(Sms.read(exported[0]).endsWith("First|"));
        Sms.menu(1);
        // With no drafts left, the title shows no count.
        assertEquals("Drafts", ((MessageList) Phone.waitFor(MessageList.class, 2000)).getTitle());
    }
}
