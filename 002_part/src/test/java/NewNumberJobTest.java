/*
 * From the contact list, a key opens a form for a new number. OK there is refused while the number
 * is empty or holds characters other than digits and '+'. The number "+4917" with the name "Zed"
 * goes on to the part screen, and "Zed;+4917" is added as a line to phonebook.csv.
 */
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import emulator.Phone;

/** Job 4: send to a new number: the number is required and digits and '+' only; a name adds the contact. */
public class NewNumberJobTest {

    @Test
    public void newNumberWithName() throws Exception {
        Sms.start("phonebook.csv", "Anna;0111\n").setString("Hi");
        Phone.command("Contacts...");
        ContactList c = (ContactList) Phone.waitFor(ContactList.class, 2000);
        Sms.await(() -> c.size() == 1);
        // The key code -6 is the one that opens the new-number form from this list.
        Sms.key(-6);
        Form f = (Form) Phone.waitFor(Form.class, 2000);
        Phone.command("OK");
        // The form is still the current screen, because the empty number was refused.
        assertSame(f, Phone.current());
        ((TextField) f.get(0)).setString("*100#");
        Phone.command("OK");
        assertSame(f, Phone.current());
        ((TextField) f.get(0)).setString("+4917");
        ((TextField) f.get(1)).setString("Zed");
        Phone.command("OK");
        Phone.waitFor(MessageInfo.class, 2000);
        // The contact is written to the file in the background, so the test polls for it.
        Sms.await(() -> Sms.read("phonebook.csv").equals("Anna;0111\nZed;+4917\n"));
    }
}
