import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import emulator.Phone;

/** Test helper for 001: drives the converter's screens, which the emulator shows a moment after each command. */
class Screens {

    /** Waits until a screen other than old, with that title, is on. */
    static Displayable await(Displayable old, String title) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Displayable d = Phone.current();
            if (d != null && d != old && (title == null ? d.getTitle() == null : title.equals(d.getTitle()))) return d;
            Thread.sleep(20);
        }
        throw new AssertionError("expected a screen \"" + title + "\" but it is " + Phone.current());
    }

    /** Presses the command with that label and waits for the screen with that title. */
    static Displayable command(String label, String title) throws Exception {
        Displayable old = Phone.current();
        Phone.command(label);
        return await(old, title);
    }

    /** Selects the entry of the list on screen and waits for the screen with that title. */
    static Displayable pick(String entry, String title) throws Exception {
        List list = (List) Phone.current();
        list.setSelectedIndex(entries(list).indexOf(entry), true);
        Phone.command(List.SELECT_COMMAND);
        return await(list, title);
    }

    static java.util.List<String> entries(List list) {
        java.util.List<String> l = new java.util.ArrayList<String>();
        for (int i = 0; i < list.size(); i++) l.add(list.getString(i));
        return l;
    }

    /** Types the texts into the text fields of the form on screen, in order. */
    static void type(String... texts) {
        Form f = (Form) Phone.current();
        for (int i = 0, t = 0; i < f.size() && t < texts.length; i++) {
            if (f.get(i) instanceof TextField) ((TextField) f.get(i)).setString(texts[t++]);
        }
    }

    /** The texts of the form on screen, one after another. */
    static String text(Displayable d) {
        Form f = (Form) d;
        String s = "";
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            if (item instanceof StringItem) s += ((StringItem) item).getText();
        }
        return s;
    }
}
