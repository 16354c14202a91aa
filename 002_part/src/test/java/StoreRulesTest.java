import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.Test;

/** The stored data the jobs rest on: phone book lines read and written back, draft indices after a deletion. */
public class StoreRulesTest {

    @Test
    public void phonebookLinesAndDrafts() throws Exception {
        Sms.start("phonebook.csv", "Anna;0111;+49 12;0112\r\nno separator\nBob;0222\nCarl;0333");
        ContactList c = SMSextension.instance.contactList;
        Sms.await(() -> !c.phonebook.isAlive());
        assertEquals(2, c.size());
        Vector numbers = new Vector();
        numbers.addElement("0111");
        numbers.addElement("0112");
        assertEquals(numbers, c.phonebook.getNumbers(0));
        c.append("Zed", 0);
        c.phonebook.insert("0999");
        c.phonebook.delete(1);
        c.delete(1);
        c.phonebook.saveBook();
        assertFalse(c.phonebook.isChanged());
        assertEquals("Anna;0111;+49 12;0112\r\nZed;0999\n", Sms.read("phonebook.csv"));

        SMSextension s = SMSextension.instance;
        for (int i = 0; i < 5; i++) {
            s.actDraftsId = -1;
            s.saveSingleMessage("d" + i);
        }
        s.actDraftsId = 3;
        assertEquals(0, s.deleteSingleMessage(1));   // d0 d2 d3 d4, editing d3
        assertEquals(2, s.actDraftsId);
        assertEquals(2, s.deleteSingleMessage(0));   // d2 d3 d4: the last one is shown
        assertEquals(1, s.actDraftsId);
        s._copyButOnExitTxt = "d3";
        assertEquals(0, s.deleteSingleMessage(1));   // d2 d4: the edited draft is gone
        assertEquals(-1, s.actDraftsId);
        assertEquals("", s._copyButOnExitTxt);
        assertEquals(-1, s.deleteSingleMessage(2));
        s.deleteSingleMessage(0);
        assertEquals(-1, s.deleteSingleMessage(0));
        s.saveMessages();
        assertEquals("", Sms.read("drafts.txt"));
    }
}
