/*
 * Bob has two numbers. A call is seen as a "Call to <number>" line on standard output. STAR asks
 * before deleting a contact: LEFT_SOFT declines and RIGHT_SOFT deletes. The contacts file is then
 * rewritten without the deleted contact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import emulator.Phone;

/** Job 5: call a contact's number with the green key; delete a contact after confirming. */
public class DeleteCallJobTest {

    @Test
    public void callAndDelete() throws Exception {
        Sms.start("phonebook.csv", "Anna;0111\nBob;0222;0223\nCarl;0333\n", "vipbook.csv", "Mum;0999\n");
        Phone.command("Contacts...");
        ContactList c = (ContactList) Phone.waitFor(ContactList.class, 2000);
        Sms.await(() -> c.size() == 3);
        // This key sequence is expected to end in a call to Bob's second number, 0223.
        Sms.key(Phone.DOWN, Phone.GREEN, Phone.DOWN, Phone.GREEN, Phone.LEFT_SOFT);
        assertTrue(Sms.out.toString().contains("Call to 0223"));
        // STAR followed by LEFT_SOFT declines the deletion, so all three contacts stay.
        Sms.key(Phone.STAR, Phone.LEFT_SOFT);
        assertEquals(3, c.size());
        Sms.key(Phone.STAR);
        // While the prompt is up, the list paints white inside this rectangle.
        assertTrue("prompt shows", Sms.draws(c::paint, 0xFFFFFF, 10, 12, 80, 56));
        Sms.key(Phone.RIGHT_SOFT);
        // RIGHT_SOFT confirms the deletion, which leaves two contacts with the selection on Carl.
        assertEquals(2, c.size());
        assertEquals("Carl", c.getString(c.getSelectedIndex(), 0));
        Sms.key(Phone.POUND, Phone.GREEN);
        assertTrue(Sms.out.toString().contains("Call to 0999"));
        Sms.key(Phone.POUND);
        // The output is emptied, so the next check sees only the call made after the held key.
        Sms.out.reset();
        Phone.display().keyRepeated(Phone.POUND);   // a held '#' switches to the VIP list too
        Sms.key(Phone.GREEN);
        assertTrue(Sms.out.toString().contains("Call to 0999"));
        Sms.key(Phone.LEFT_SOFT);
        Phone.waitFor(TextBox.class, 2000);
        // The file is rewritten without Bob, and the test polls for it.
        Sms.await(() -> Sms.read("phonebook.csv").equals("Anna;0111\nCarl;0333\n"));
    }
}
