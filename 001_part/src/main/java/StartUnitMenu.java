/*
 * Drives the screens for one unit category. commandAction dispatches on the label of the pressed
 * command, then either builds the next form or writes through RecordStoreHandler. Form builders
 * keep the TextFields they create in inputField and multiplierField, and commandAction later reads
 * those same fields when the form's save command arrives, so each save branch depends on its
 * builder having run first. selectedUnit carries the list choice on to the update, amount and
 * target screens. A valid amount hands control to an EndUnitMenu showing a multiple-choice list of
 * the category's units.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class StartUnitMenu implements CommandListener {
    private ConvertThis2 app;
    private MainMenu mainMenu;
    private RecordStoreHandler myStore;
    private Display display;
    private Parser parser;
    
    private String area;                     // Current category

    private List list;                       // Used in listing stuff

    private static String QUIT = "Quit";
    private static String UPDATE = "Update";
    private static String REMOVE = "Remove";
    private static String ADD = "Add";
    /**
     * OK and OK_AMOUNT differ only by a trailing space, as do SAVE_UNIT and SAVE_UPDATE. That
     * keeps the labels distinct for the identity comparisons in commandAction while they look
     * alike on screen.
     */
    private static String OK = "Ok";
    private static String OK_AMOUNT = "Ok ";
    private static String SAVE_BASE_UNIT = "Save";
    private static String SAVE_UNIT = "Done";
    private static String SAVE_UPDATE = "Done ";
    private static String BACK = "Back";
    private static String INTEGRITY = "Integrity";

    private TextField inputField, multiplierField; // For the two TextFields
    /**
     * Set by the UPDATE, REMOVE and final else branches. Read later by SAVE_UPDATE, OK_AMOUNT and
     * goForward.
     */
    private String selectedUnit;

    public StartUnitMenu(MainMenu mainMenu, ConvertThis2 app, RecordStoreHandler myStore, Display display, String area) {
        this.app = app;
        this.mainMenu = mainMenu;
        this.myStore = myStore;
        this.area = area;
        this.display = display;
        // The parser gets the same three values from getAP, getNP and getMP that the add and
        // update forms list as characters not to use.
        parser = new Parser(this.myStore.getAP(),
                            this.myStore.getNP(),
                            this.myStore.getMP());
    }

    /**
     * Must be called before a command that reads list can arrive: UPDATE, REMOVE or the final else
     * branch all call list.getSelectedIndex().
     */
    public void setList(List list) {
        this.list = list;
    }

    // This is where the real action is
    public void commandAction(Command c, Displayable d) {
        // Labels are compared with ==, which tests String identity, so a branch matches only when
        // the Command was built from the same constant. Any other label, including equal text held
        // in a different String object, falls through to the final else branch.
        if (c.getLabel() == QUIT) {
            app.destroyApp(false);
        } else if (c.getLabel() == BACK) {
            app.start(null);
        } else if (c.getLabel() == OK) {
            mainMenu.goForward(null);

        // integrity stuff
        } else if (c.getLabel() == INTEGRITY) {
            getIntegrity("Integrity check");

        // add new unit stuff
        } else if (c.getLabel() == ADD) {
            addUnitPair("Add new unit");
        } else if (c.getLabel() == SAVE_BASE_UNIT) {
            // A name fails if parser.isValidName rejects it or it is empty; either case rebuilds
            // the form with the title "Try again".
            if (!parser.isValidName(inputField.getString())
                    || inputField.getString().length() <= 0)
                addUnitPair("Try again");
            else {
                // The first unit of a category is stored with multiplier "1", which makes it the
                // base unit that later units are measured against.
                myStore.addUnitPair(area, inputField.getString(), "1");
                saveAndGoForward("Ok");
            }
        } else if (c.getLabel() == SAVE_UNIT) {
            // Unlike the base-unit save, this check also requires a non-empty multiplier that
            // parser.isValidNumber accepts.
            if (!parser.isValidName(inputField.getString())
                    || inputField.getString().length() <= 0
                    || multiplierField.getString().length() <= 0
                    || !parser.isValidNumber(multiplierField.getString()))
                addUnitPair("Try again"); 
            else {
                myStore.addUnitPair(area, inputField.getString(), multiplierField.getString());
                saveAndGoForward("Ok");
            }

        // update unit stuff
        } else if (c.getLabel() == UPDATE) {
            // selectedUnit keeps the selected unit's original name. SAVE_UPDATE uses it to rename, including
            // after a "Try again".
            selectedUnit = list.getString(list.getSelectedIndex());
            // The update form is pre-filled with the stored name and its multiplier as returned by
            // getUnitMultiplier.
            updateUnitPair("Update", selectedUnit, myStore.getUnitMultiplier(area,selectedUnit));
        } else if (c.getLabel() == SAVE_UPDATE) {
            if (!parser.isValidName(inputField.getString())
                    || inputField.getString().length() <= 0
                    || multiplierField.getString().length() <= 0
                    || !parser.isValidNumber(multiplierField.getString()))
                updateUnitPair("Try again", selectedUnit,
                               myStore.getUnitMultiplier(area,selectedUnit));
            else {
                boolean renamed = myStore.renameUnitPair(area, selectedUnit, inputField.getString(),
                                                         multiplierField.getString());
                // The store is written even when renameUnitPair returns false; only the message
                // shown on the unit list changes.
                saveAndGoForward(renamed ? "Ok" : "Unit not updated!");
            }

        // remove unit
        } else if (c.getLabel() == REMOVE) {
            selectedUnit = list.getString(list.getSelectedIndex());
            myStore.removeUnitPair(area, selectedUnit);
            mainMenu.goForward("Ok");

        // amount for main unit
        } else if (c.getLabel() == OK_AMOUNT) {
            // On invalid input the amount form is shown again for the same selectedUnit. On valid
            // input the entered text stays in inputField for goForward to read.
            if (inputField.getString().length() <= 0
                    || !parser.isValidNumber(inputField.getString()))
                getAmount("Try again", selectedUnit);
            else 
                goForward("Choose target unit");

        // get the unit for which amount
        } else {
            // Reached when the pressed command matches none of the labels above, and takes the
            // highlighted list entry as the source unit.
            selectedUnit = list.getString(list.getSelectedIndex());
            getAmount("Give value", selectedUnit);
        }
    }

    // Shows the target unit selection for the entered amount
    private void goForward(String str) {
        // EndUnitMenu receives the amount as the raw text from inputField, together with the
        // category and the source unit.
        EndUnitMenu endUnitMenu = new EndUnitMenu(app, mainMenu, this, myStore, display,
                                        area, selectedUnit, inputField.getString());
        if (str == null) str = "Choose target unit";
        String[] units = myStore.listUnits(area);
        // Choice.MULTIPLE lets the user tick several target units at once. The group lists every
        // unit in the category, including the source unit.
        ChoiceGroup cg = new ChoiceGroup(null, Choice.MULTIPLE, units, null);
        Command[] commands = getOptions();
        Form f = new Form(str);
        f.append(cg);
        for (int i = 0; i < commands.length; i++)
            f.addCommand(commands[i]);
        // The target form's commands go to endUnitMenu, not to this listener. setCG hands it the
        // group so it can read which units were ticked.
        f.setCommandListener(endUnitMenu);
        endUnitMenu.setCG(cg);
        display.setCurrent(f);

        f = null;
        str = null;
        units = null;
        cg = null;
        endUnitMenu = null;
        System.gc();
    }

    private void getAmount(String str, String unit) {
        if (str == null) str = "Give value";
        Form f = new Form(str);
        // Replaces inputField so the OK_AMOUNT branch reads this quantity. Input is limited to 15 characters.
        inputField = new TextField("Quantity for " + unit + ":", null, 15,
                            TextField.ANY);
        f.append(inputField);
        f.append("Use max 15 numbers. Use period to separate decimals.");

        f.addCommand(new Command(OK_AMOUNT, Command.SCREEN, 0));
        f.setCommandListener(this);
        display.setCurrent(f);

        unit = null;
        str = null;
        f = null;
        System.gc();
    }

    private void getIntegrity(String str) {
        if (str == null) str = "Integrity check";
        Form f = new Form(str);

        // listUnits returning null stands for an empty category. Otherwise each entry is numbered
        // from 1, so entries {"a", "b"} give "1: a\n2: b\n" before the closing hint.
        if (myStore.listUnits(area) != null) {
            String s = new String("Compare units and multipliers:\n");
            String entries[] = myStore.getUnitIntegrityList(area);
            for (int i = 0; i < entries.length; i++) {
                s = s + (i+1) + ": " + entries[i];
                s = s + "\n";
            }
            s = s + "Make corrections by update if nessecary.";
            f.append(s);

            entries = null;
            s = null;
        } else {
            f.append("No units currently.");
        }

        // OK returns through commandAction to mainMenu.goForward(null).
        f.addCommand(new Command(OK, Command.SCREEN, 0));
        f.setCommandListener(this);
        display.setCurrent(f);

        f = null;
        str = null;
        System.gc();
    }

    private void addUnitPair(String str) {
        if (str == null) str = "Add new unit";
        Form f = new Form(str);

        // An empty category only asks for a name; the first unit becomes the base. multiplierField is cleared
        // because the SAVE_BASE_UNIT path never reads it.
        if (myStore.listUnits(area) == null) {
            inputField = new TextField("Name:", null, 15, TextField.ANY);
            f.append(inputField);
            multiplierField = null;

            f.addCommand(new Command(SAVE_BASE_UNIT, Command.SCREEN, 0));
            f.setCommandListener(this);
        } else {
            inputField = new TextField("Name:", null, 15, TextField.ANY);
            f.append(inputField);
            // The base unit's name goes into the question, so the multiplier the user enters is
            // read relative to one base unit.
            String baseUnit = myStore.getBaseUnit(area);
            f.append("Fill the answer for the following question.");
            f.append("How much is the multiplier if you have one "
                     + baseUnit + " of this new unit?");


            // The multiplier field allows 16 characters, one more than the name field.
            multiplierField = new TextField("Answer:", null, 16, TextField.ANY);
            f.append(multiplierField);
            f.append("For example if we have one hour then the multiplier for minutes is 60.");
            f.append("Or if we have one hour then the multiplier for a day is 0.0417 which is 1/24");

            f.addCommand(new Command(SAVE_UNIT, Command.SCREEN, 0));
            f.setCommandListener(this);
        }
        // Shown on both variants of the add form, after the branch-specific fields.
        f.append("Do not use following characters:"
                + myStore.getAP() + ", " + myStore.getNP() + " or " +
                myStore.getMP());
        f.append("Use max 15 chars or numbers. Use period to separate decimals.");
        display.setCurrent(f);

        f = null;
        str = null;
        System.gc();
    }

    private void updateUnitPair(String str, String name, String multiplier) {
        // Unlike the other builders, there is no default title here; every caller passes one.
        Form f = new Form(str);

        inputField = new TextField("Name: ", name, 15, TextField.ANY);
        f.append(inputField);
        multiplierField = new TextField("Multiplier: ", multiplier, 16, TextField.ANY);
        f.append(multiplierField);

        f.append("Do not use following characters:"
                + myStore.getAP() + ", " + myStore.getNP() + " or " +
                myStore.getMP());
        f.append("Use max 15 chars or numbers");

        f.addCommand(new Command(SAVE_UPDATE, Command.SCREEN, 0));
        f.setCommandListener(this);
        display.setCurrent(f);

        f = null;
        str = null;
        name = null;
        multiplier = null;
        f = null;
        System.gc();
    }

 
    /**
     * Builds the commands for the target-unit form. Because that form's listener is EndUnitMenu,
     * Calculate is never handled by this class.
     */
    private Command[] getOptions() {
        Command[] c = new Command[3];
        c[0] = new Command("Calculate", Command.SCREEN, 0);
        c[1] = new Command(BACK, Command.SCREEN, 0);
        c[2] = new Command(QUIT, Command.SCREEN, 0);

        return c;
    }

    // Writes the store, then shows the unit list with message, or "Not saved!" when the write fails.
    private void saveAndGoForward(String message) {
        try {
            myStore.save();
            // goForward sits inside the try, so an exception from it also ends in "Not saved!".
            mainMenu.goForward(message);
        } catch (Exception e) {
            mainMenu.goForward("Not saved!");
        }
    }
}
