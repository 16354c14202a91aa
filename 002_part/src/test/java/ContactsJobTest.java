/*
 * Writes a contacts book and a VIP book, one "name;number;..." entry per line, and browses the
 * contact list with key presses. The 400-character text becomes three headed parts, and the test
 * sends parts 2 and 3 to Anna's second number. It then saves a draft from the part screen. With an
 * empty contacts book, the VIP switch has to work on a list with no selection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import emulator.Phone;

/** Job 3: browse the phone books, choose a number, see the parts, send from a chosen part; save from there, edit. */
public class ContactsJobTest {

    @Test
    public void chooseContactAndSend() throws Exception {
        TextBox t = Sms.start("phonebook.csv", "Anna;0111;0112\nBob;0222\nCarl;0333\nDora;0444\nEmil;0555\nFred;0666\n",
                "vipbook.csv", "Mum;0999\nDad;0888\nKid;none\n");
        // 80 × 5 gives 400 characters, more than the 312 that two parts hold, so the parts are
        // headed "1/3" to "3/3".
        String text = RulesTest.repeat("word ", 80);
        t.setString(text);
        Phone.command("Contacts...");
        ContactList c = (ContactList) Phone.waitFor(ContactList.class, 2000);
        // The books are read in background threads, so the test waits until all six entries are
        // listed.
        Sms.await(() -> c.size() == 6);
        // These two keys are expected to move the selection to the last of the six entries, index
        // 5.
        Sms.key(Phone.DOWN, -14);
        assertEquals(5, c.getSelectedIndex());
        // Key '3' lands on Dora at index 3, and a second press moves on to Emil at index 4.
        Sms.key('3');
        assertEquals(3, c.getSelectedIndex());
        Sms.key('3');
        assertEquals(4, c.getSelectedIndex());
        Sms.key(Phone.POUND, '2');
        assertEquals("Contacts VIP", c.getTitle());
        assertEquals(1, c.getSelectedIndex());
        Sms.key('3', '3', Phone.GREEN, '2');   // an entry without numbers keeps the list
        assertEquals(1, c.getSelectedIndex());
        Sms.key(Phone.POUND);
        assertEquals("Contacts", c.getTitle());

        // These keys pick Anna and then her second number, 0112, which the printed "SMS to 0112"
        // lines confirm.
        Sms.key(Phone.RIGHT_SOFT, Phone.DOWN, Phone.RIGHT_SOFT);
        MessageInfo info = (MessageInfo) Phone.waitFor(MessageInfo.class, 2000);
        assertTrue(info.getText().startsWith("1/3 word"));
        // '2' makes part 2 the first one to send, as the title "(No 2-3)" shows.
        Sms.key('2');
        assertEquals("To send: (No 2-3)", info.getTitle());
        assertTrue(info.getText().startsWith("2/3 word"));
        Sms.key(Phone.RIGHT_SOFT);
        MessageSend send = (MessageSend) Phone.waitFor(MessageSend.class, 2000);
        // The count file rises by one for each part sent, two here.
        Sms.await(() -> Sms.read("smscount.dat").equals("2"));
        Sms.await(() -> Sms.draws(send::paint, 0x000000, 70, 66, 31, 14));
        String sent = Sms.out.toString();
        assertTrue(sent.contains("SMS to 0112: 2/3 word") && sent.contains("SMS to 0112: 3/3 word"));
        // Part 1 was skipped and never printed.
        assertFalse(sent.contains("1/3"));
        Sms.key(Phone.RIGHT_SOFT);
        Phone.waitFor(TextBox.class, 2000);

        Phone.command("Contacts...");
        Sms.key(Phone.POUND, '2', '2');
        Phone.waitFor(MessageInfo.class, 2000);
        Sms.key(Phone.LEFT_SOFT);
        // A saved draft is written as a newline, the text and a closing '|'.
        assertTrue(Sms.read("drafts.txt").endsWith("\n" + text + "|"));
        Sms.key(Phone.RED);
        Phone.waitFor(TextBox.class, 2000);

        Sms.write("phonebook.csv", "");   // only a VIP book: the empty contacts list has no selection
        ContactList vipOnly = new ContactList();
        // A new ContactList reads each book on its own thread, so the test waits until both
        // threads have ended before showing the list.
        Sms.await(() -> !vipOnly.phonebook.isAlive() && !vipOnly.vipbook.isAlive());
        SMSextension.instance._display.setCurrent(vipOnly);
        Phone.waitFor(ContactList.class, 2000);
        // RIGHT_SOFT on the empty list is pressed before '#', which is still expected to switch to
        // the VIP book.
        Sms.key(Phone.RIGHT_SOFT, Phone.POUND);
        assertEquals("Contacts VIP", vipOnly.getTitle());
    }
}
