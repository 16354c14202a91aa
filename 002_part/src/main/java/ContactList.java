/*
 * Shows the phonebook and VIP contact lists on the inherited two-list canvas and routes every key
 * by display_state. That value is 0 or 1 while a list is shown, kept equal to actualListIndex; 2
 * while the numbers of one contact are cycled; and 3 while a delete prompt is open. Choosing a
 * contact loads its numbers from the matching Phonebook and either opens the number chooser or
 * goes straight to a MessageInfo screen. Numbers not in a book come from a form handled by
 * commandAction. Returning to the text screen, or adding a contact, starts a SavePhonebooks thread
 * that writes each changed book.
 */
import com.siemens.mp.NotAllowedException;
import com.siemens.mp.gsm.Call;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Display the CanvasListPhonebook list and interact with user about sms sending.
 */

class ContactList extends CanvasList implements CommandListener {
    SMSextension extension = SMSextension.instance;

    /**
     * Writes back each Phonebook whose isChanged reports a change, on its own thread, so the key
     * handler can switch screens at once.
     */
    static class SavePhonebooks extends Thread {

        private final ContactList contactList;

        public SavePhonebooks(ContactList list) {
            contactList = list;
        }

        public void run() {
            if (contactList.phonebook.isChanged())
                contactList.phonebook.saveBook();
            if (contactList.vipbook.isChanged())
                contactList.vipbook.saveBook();
        }
    }

    /**
     * Numbers of the contact picked by chooseNumber or the call key; contactNumbersIndex is the
     * one shown in state 2 and is kept inside 0..size-1 by wrapping in keyRepeated.
     */
    private Vector contactNumbers;
    private Vector contactMessages;
    private int contactNumbersIndex;

    /**
     * Instance initializers run after the CanvasList constructor, so both lists already exist when
     * each Phonebook receives this. phonebook serves list 0 and vipbook list 1, as insert and
     * delete pick them by actualListIndex.
     */
    Phonebook phonebook = new Phonebook("phonebook.csv", 0, this);
    Phonebook vipbook = new Phonebook("vipbook.csv", 1, this);

    MessageInfo messageInfo;

    /**
     * One title per list passed to CanvasList, so list 0 holds contacts and list 1 VIP contacts.
     */
    final static String titles[] = {"Contacts", "Contacts VIP"};

    private int display_state = 0; // 0: contacts, 1: VIP contacts, 2: numbers of a contact, 3: delete prompt


    /**
     * Draws the inherited list, then overlays what the state needs; in state 0 the letter being
     * cycled is shown top right, e.g. selected_char 3 gives 0x41+3, 'D'.
     */
    protected void paint(Graphics g) {
        int x;
        super.paint(g);

        if (display_state == 0) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            if (selected_key > -1) {
                x = selected_char + 0x41;
                g.drawString(String.valueOf((char) x), 100, 0, Graphics.TOP | Graphics.RIGHT);
            }
        }
        if (display_state == 1) {
            // The 1-based position is shown only for the first ten entries, the ones digit keys
            // 1..9 and 0 reach in keyRepeated.
            if (getSelectedIndex() < 10) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                if (size() != 0) {
                    g.drawString((Integer.toString(getSelectedIndex() + 1)), 100, 0, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }

        // State 2 grows the highlighted box to two rows and overwrites the row below the selected
        // name with the current number.
        if (display_state == 2) {


            g.setColor(0xFFFFFF);
            g.fillRect(0, 46, 98, 14);
            g.setColor(0x000000);

            g.drawRoundRect(0, 29, 98, 31, 3, 3); // inner
            g.drawLine(2, 60, 97, 60);
            g.drawLine(98, 31, 98, 59);
            g.drawLine(97, 59, 97, 59);


            // stringitem

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString((String) contactNumbers.elementAt(contactNumbersIndex), 2, 48, Graphics.TOP | Graphics.LEFT);


            // Up and down arrow marks tell that -60 and -59 cycle through further numbers.
            if (contactNumbers.size() > 1) {
                g.setColor(0xFFFFFF);
                g.fillRect(91, 48, 5, 10);
                g.setColor(0x000000);
                g.drawLine(93, 49, 93, 49);
                g.drawLine(92, 50, 94, 50);
                g.drawLine(91, 51, 95, 51);

                g.drawLine(93, 56, 93, 56);
                g.drawLine(92, 55, 94, 55);
                g.drawLine(91, 54, 95, 54);
            }
        }
        // Delete prompt drawn over the list; the answer is read in the state 3 branch of
        // keyPressed.
        if (display_state == 3) {
            g.setColor(0x000000);
            g.fillRoundRect(7, 8, 87, 64, 8, 7);
            g.drawRoundRect(7, 8, 87, 64, 8, 7);
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString("Delete this", 50, 12, Graphics.TOP | Graphics.HCENTER);
            g.drawString("contact?", 50, 12 + g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
            g.drawString("No", 13, 69, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("Yes", 87, 69, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Pressed keys first run their state's own actions and then go through keyRepeated, so one
     * press moves the selection the same way a held key does.
     */
    protected void keyPressed(int keyCode) {
        if (display_state < 2) {        // if main ContactList state
            super.keyPressed(keyCode);   // common super function for both contactlists
            switch (keyCode) {

                case -4:
                case -62:
                    selected_key = -1;
                    chooseNumber();
                    break;

                case -1:
                case -61:
                case -12:
                    new SavePhonebooks(this).start();
                    Display.getDisplay(extension).setCurrent(extension._txt);
                    break;

                case KEY_POUND:  // '#'
                    // Kept in step with the list switch: keyRepeated at the end of this branch
                    // lets CanvasList advance actualListIndex on '#' and then copies it back into
                    // display_state.
                    display_state = 1 - display_state;
                    break;

                case -6:
                    selected_key = -1;
                    setNewContactForm();
                    break;
                case -11:
                    selected_key = -1;
                    if (getSelectedIndex() < 0)
                        break;
                    if (display_state == 1) {
                        // In the VIP list the call key dials the contact's first number at once
                        // instead of opening the chooser.
                        contactNumbers = vipbook.getNumbers(getSelectedIndex());
                        // A refused call, or an entry without numbers, is ignored and the list stays
                        // shown.
                        try {
                            if (contactNumbers.size() > 0)
                                com.siemens.mp.gsm.Call.start((String) contactNumbers.elementAt(0));

                        } catch (NotAllowedException nae) {
                        }
                    } else {
                        chooseNumber();
                    }
                    break;

                case KEY_STAR:  // '*'
                    selected_key = -1;
                    if (getSelectedIndex() < 0)
                        break;

                    // The selection is kept while the prompt is shown, so state 3 deletes this
                    // same entry.
                    display_state = 3;
                    repaint();
                    break;
                default:
                    break;

            }
            keyRepeated(keyCode);

        } else if (display_state == 2) {    // if displaying numbers of a contact
            switch (keyCode) {
                case -4:
                case -62:
                    display_state = actualListIndex;
                    repaint();
                    // display_state returns to the list first so the list is in its normal state
                    // when shown again; the chosen number then opens a new message screen.
                    messageInfo = new MessageInfo((String) contactNumbers.elementAt(contactNumbersIndex));
                    extension._display.setCurrent(messageInfo);
                    return;

                case -1:
                case -61:
                    display_state = actualListIndex;
                    repaint();
                    return;

                case -12:
                    display_state = actualListIndex;
                    // Leaving for the text screen saves changed books, as in the list states.
                    new SavePhonebooks(this).start();
                    extension._display.setCurrent(extension._txt);
                    break;

                case -11:
                    try {
                        com.siemens.mp.gsm.Call.start((String) contactNumbers.elementAt(contactNumbersIndex));
                    } catch (NotAllowedException nae) {
                    }
                    return;
                default:
                    break;
            }
            // Other keys reach keyRepeated, where -60 and -59 cycle through the numbers.
            keyRepeated(keyCode);

        } else if (display_state == 3) // delete entry or not
        {

            switch (keyCode) {

                case -1:
                case -61:
                case -12:
                case KEY_STAR:  // '*'
                    display_state = actualListIndex;
                    repaint();
                    break;
                case -4:
                    // The book entry is removed before the list entry, while getSelectedIndex
                    // still names it; delete then clamps the selection, e.g. removing the last of
                    // 5 entries moves it from 4 to 3.
                    if (actualListIndex == 0)
                        phonebook.delete(getSelectedIndex());
                    else
                        vipbook.delete(getSelectedIndex());
                    delete(getSelectedIndex());
                    display_state = actualListIndex;
                    repaint();
                    break;
                default:
                    break;
            }
        }
    }

    protected void keyRepeated(int keyCode) {
        int i;

        if (display_state == 0) // if main ContactList state
        {
            super.keyRepeated(keyCode);
            display_state = actualListIndex; // a held '#' switches the list without keyPressed
            switch (keyCode) {
                case KEY_NUM2:  // '2'
                case KEY_NUM3:
                case KEY_NUM4:
                case KEY_NUM5:
                case KEY_NUM6:
                case KEY_NUM7:
                case KEY_NUM8:
                case KEY_NUM9:
                    // Jumps to the first contact whose name starts with the letter CanvasList just
                    // picked, e.g. pressing '3' twice gives selected_char 4, 'E'. With no such
                    // contact the selection stays, but the letter is still redrawn.
                    if (charPos[0][selected_char] != -1)
                        setSelectedIndex(charPos[0][selected_char]);
                    repaint();
                    break;
                default:
                    break;
            }

        } else if (display_state == 1) // special 1-9,0 state
        {
            super.keyRepeated(keyCode);
            display_state = actualListIndex; // a held '#' switches the list without keyPressed

            // Digit keys address the first ten entries: '1' gives 0, '5' gives 4, and '0'
            // (KEY_NUM0 - KEY_NUM1 = -1) gives 9. Pressing the digit of the entry already selected
            // opens it. Non-digit keys give values below -1, which setSelectedIndex ignores.
            i = keyCode - KEY_NUM1;

            if (i == -1) // 0 key => is -1
                i = 9;

            if (i == getSelectedIndex()) {
                chooseNumber();
            } else if (i < size()) {
                setSelectedIndex(i);
                repaint();
            }
        } else if (display_state == 2) {    // if displaying numbers of a contact
            switch (keyCode) {
                // Numbers wrap at both ends, e.g. with 3 numbers the next after index 2 is 0, and
                // the previous before 0 is 2.
                case -60:
                    contactNumbersIndex++;
                    if (contactNumbersIndex == contactNumbers.size())
                        contactNumbersIndex = 0;
                    repaint();
                    break;

                case -59:
                    contactNumbersIndex--;
                    if (contactNumbersIndex < 0)
                        contactNumbersIndex = contactNumbers.size() - 1;
                    repaint();
                default:
                    break;
            }
        } else if (display_state == 3) // delete entry or not
        {

        }
    }

    public ContactList() {
        super(titles);
    }

    private Form newContactForm;
    private TextField newNumber;
    private TextField newName;
    private StringItem stringItem;
    private List options;

    /**
     * Builds a fresh form on each call; commandAction only answers the form built last, as it
     * compares against newContactForm.
     */
    private void setNewContactForm() {
        newContactForm = new Form("Send to new no.");
        newNumber = new TextField("Number", "", 20, TextField.PHONENUMBER);
        newName = new TextField("Name (optional)", "", 40, 0);
        newContactForm.append(newNumber);
        newContactForm.append(newName);
        newContactForm.addCommand(new Command("OK", Command.OK, 0));
        newContactForm.addCommand(new Command("Back", Command.BACK, 1));
        newContactForm.setCommandListener(this);
        Display.getDisplay(extension).setCurrent(newContactForm);
    }

    /**
     * Does nothing without a selection. In the contact list the chooser opens only when the
     * contact has at least one number, starting at its first.
     */
    private void chooseNumber() {
        if (getSelectedIndex() == -1) return;
        if (display_state == 0) {
            contactNumbers = phonebook.getNumbers(getSelectedIndex());
            contactNumbersIndex = 0;
            if (contactNumbers.size() > 0) {
                display_state = 2;
                repaint();
            }
        }
        else {
            contactNumbers = vipbook.getNumbers(getSelectedIndex());
            // The VIP list skips the chooser and goes straight to the message screen; an entry
            // without numbers keeps the list shown.
            if (contactNumbers.size() == 0) return;
            messageInfo = new MessageInfo((String) contactNumbers.elementAt(0));
            extension._display.setCurrent(messageInfo);
        }
    }

    /**
     * Commands are told apart by label, so the labels set in setNewContactForm must match. An
     * empty or invalid number leaves the form shown. A number with a name is also added to the
     * shown list, stored in its book and saved; one without a name is only used for the message.
     */
    public void commandAction(Command c, Displayable s) {
        if (s == newContactForm) {
            String name, number;
            if (c.getLabel().equals("OK")) {
                name = newName.getString();
                number = newNumber.getString();
                if (number.length() == 0) return; // if user not give a number
                if (!Phonebook.validNumber(number)) return; //  if user not give a valid number
                else if (name.length() > 0) {
                    append(name, actualListIndex);
                    if (actualListIndex == 0) phonebook.insert(number);
                    else vipbook.insert(number);
                    new SavePhonebooks(this).start();
                }
                messageInfo = new MessageInfo(number);
                extension._display.setCurrent(messageInfo);
            } else if (c.getLabel().equals("Back")) {
                extension._display.setCurrent(this);
            }
        }
    }
}
