import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * This class is used to handle dataflow between the user interface and stored data.
 * Dataflow between the StartUnitMenu and the user interface is also managed here.
 *
 */
public class MainMenu implements CommandListener {
    
    private ConvertThis2 hook;
    private RecordStoreHandler myStore;
    private Display display;
    
    private Parser parser;
    
    private List list;
    
    private static String QUIT = "Quit";
    private static String RENAME = "Rename";
    private static String UPDATE = "Update";
    private static String REMOVE = "Remove";
    private static String ADD = "Add";
    private static String STORAGE = "Storage info";
    private static String OK = "Ok";
    private static String SAVE_AREA = "Save";
    private static String SAVE_RENAME = "Done";
    private static String INFO = "Info";
    private static String BACK = "Back";
    private static String INTEGRITY = "Integrity";
    
    /**
     * nameField is replaced by each add or rename form and read back when Save or Done is pressed, so
     * only the text of the form shown last is used.
     */
    private TextField nameField;
    
    /**
     * selectedArea carries the selected area name from one command to the next: the old name for Done, and
     * the area handed to StartUnitMenu in goForward.
     */
    private String selectedArea;
    
    /**
     * Creates a new instance of MainMenu.
     * A parser using the separator characters of the store is created.
     *
     * @param hook Main MIDlet class.
     * @param myStore RecordStoreHandler
     * @param display The display for the MIDlet.
     * @param list The userinterface for the selection of dimension area.
     */
    public MainMenu(ConvertThis2 hook, RecordStoreHandler myStore, Display display, List list) {
        this.hook = hook;
        this.display = display;
        this.myStore = myStore;
        // The parser gets the same separator characters the store writes, so a name it accepts
        // cannot split the stored area string.
        this.parser = new Parser(this.myStore.getAP(), this.myStore.getNP(), this.myStore.getMP());
        this.list = list;
    }
    
    /**
     * This method calls different methods depending on the click by the user.
     *
     * @param command Object belonging to the interface which raised the action.
     * @param d Visible displayable
     */
    public void commandAction(Command command, Displayable d) {
        // Labels are compared by reference, not with equals. This matches only because each
        // Command here is built from these constant literals; a label with the same text built at
        // run time would fall through to the last branch.
        if (command.getLabel() == MainMenu.QUIT) {
            hook.destroyApp(false);
        } else if (command.getLabel() == MainMenu.STORAGE) {
            storageInfo();
        } else if (command.getLabel() == MainMenu.OK) {
            hook.start(null);
        } else if (command.getLabel() == MainMenu.INFO) {
            generalInfo();
        } else if (command.getLabel() == MainMenu.ADD) {
            addMeasure("Give a name");
        } else if (command.getLabel() == MainMenu.SAVE_AREA) {
            // A name must be non-empty and free of all three separators, because isValidName alone
            // accepts an empty string.
            if (parser.isValidName(nameField.getString()) && nameField.getString().length() > 0) {
                // addRecord returns false when an area of the same name, ignoring case, already
                // exists.
                if (this.myStore.addRecord(nameField.getString())) {
                    saveAndStart("New measure added!");
                } else {
                    hook.start("Measure not added!");
                }
            } else {
                addMeasure("Try again");
            }
        } else if (command.getLabel() == MainMenu.REMOVE) {
            this.myStore.deleteRecord(list.getString(list.getSelectedIndex()));
            saveAndStart(null);
        } else if (command.getLabel() == MainMenu.RENAME) {
            // The old name is kept because the rename form replaces this screen, and Done needs it
            // to find the area.
            selectedArea = list.getString(list.getSelectedIndex());
            renameMeasure(null, selectedArea);
        } else if (command.getLabel() == MainMenu.SAVE_RENAME) {
            if (parser.isValidName(nameField.getString()) && nameField.getString().length() > 0) {
                // renameRecord does nothing when no area matches selectedArea.
                if (this.myStore.renameRecord(selectedArea, nameField.getString())) {
                    saveAndStart(null);
                } else {
                    hook.start("Measure not renamed!");
                }
            } else {
                renameMeasure("Try again", selectedArea);
            }
        } else {
            // any other command, e.g. selecting a measure area from the list
            selectedArea = list.getString(list.getSelectedIndex());
            goForward("Choose start unit");
        }
    }
    
    /**
     * Moves to StartUnitMenu and creates a list for the user interface.
     * MainMenu is used as the parameter because it is needed in creating the StartUnitMenu object.
     *
     * @param title The title of the list to be shown.
     */
    public void goForward(String title) {
        // The listener is created before the list exists; setList below gives it the list once it
        // is built.
        StartUnitMenu startUnitMenu = new StartUnitMenu(this, hook, myStore, display, selectedArea);
        if (title == null) {
            title = "Choose start unit";
        }
        // Null means an unknown area or one that never had units, and that case gets the shorter
        // command set. An area whose units were all removed yields an empty array and still gets
        // Update and Remove.
        String[] units = this.myStore.listUnits(selectedArea);
        Command[] cmdList;
        if (units != null) {
            list = new List(title, List.IMPLICIT, units, null);
            cmdList = getOptionsWithUnits();
        } else {
            list = new List(title, List.IMPLICIT);
            cmdList = getOptionsWithoutUnits();
        }
        for (int i=0; i<cmdList.length; i++) {
            list.addCommand(cmdList[i]);
        }
        
        // Every command on the unit list, Add and Quit included, goes to StartUnitMenu and not to
        // commandAction here.
        list.setCommandListener(startUnitMenu);
        startUnitMenu.setList(list);
        display.setCurrent(list);
        
        // freeing memory
        units = null;
        cmdList = null;
        // System.gc is only a hint to the VM; the locals are nulled first so this frame does not
        // hold them.
        System.gc();
    }
    
    /**
     * Creates the base for the user interface for adding a new dimension area into this database.
     *
     * @param name the name of the form created
     */
    private void addMeasure(String name) {
        Form f = new Form(name);
        // The maximum size of 15 matches the limit stated on the form, so the field itself refuses
        // longer input.
        nameField = new TextField(null, null, 15, TextField.ANY);
        f.append(nameField);
        // These are the characters isValidName rejects, so the hint stays in step with the check.
        f.append("Do not use following characters:" + myStore.getAP() + ", " + myStore.getNP() + " or " + myStore.getMP());
        f.append("Use max 15 chars.");
        f.addCommand(new Command(MainMenu.SAVE_AREA, Command.SCREEN, 0));
        f.setCommandListener(this);
        
        display.setCurrent(f);
        
        // freeing memory
        f = null;
        System.gc();
    }
    
    /**
     * Creates the base for the user interface for renaming the measure area.
     *
     * @param name the title of the form created
     * @param oldName the name of the measure area to be renamed
     */
    private void renameMeasure(String name, String oldName) {
        // name is null when called from commandAction, so the rename form has no title.
        Form f = new Form(name);
        // The field starts with the current name, so it can be edited rather than retyped.
        nameField = new TextField(null, oldName, 15, TextField.ANY);
        f.append(nameField);
        f.append("Do not use following characters:" + myStore.getAP() + ", " + myStore.getNP() + " or " + myStore.getMP());
        f.append("Use max 15 chars.");
        f.addCommand(new Command(MainMenu.SAVE_RENAME, Command.SCREEN, 0));
        f.setCommandListener(this);
        
        display.setCurrent(f);
        
        // freeing memory
        f = null;
        System.gc();
    }
    
    /**
     * Creates the base for the user interface for displaying a message of the available storage space.
     */
    private void storageInfo(){
        Form form = new Form("Storage Info");
        try {
            form.append(myStore.getStorageInfo());
        } catch (Exception e) {
            // A storage error is shown as text, so the form still opens with an Ok command.
            form.append("Error occured while retrieving storage info.");
        }
        form.addCommand(new Command(MainMenu.OK, Command.SCREEN, 0));
        form.setCommandListener(this);
        
        display.setCurrent(form);
        
        // freeing memory
        form = null;
        System.gc();
    }
    
    /**
     * Displays to the user some necessary information about the usage of the software.
     */
    private void generalInfo() {
        Form form = new Form("Info");
        form.append("ConvertThis 2.0 is used to calculate linear conversions."); 
        form.append("Choose the measure area then the object and the target units.");
        form.append("You can add new areas and units or change the old ones.");
        form.append("For more info, see http://users.example/convert/Java");
        form.append("Please send me email to report bugs: bugs@mail.example");
        form.append("Attention! This software is absolutely free.");
        form.append("Written in Turku, Finland 15th of March by Alex Sample.");
        form.addCommand(new Command(MainMenu.OK, Command.SCREEN, 0));
        form.setCommandListener(this);
        
        display.setCurrent(form);
        
        // freeing memory
        form = null;
        System.gc();
    }
    
    /**
     * Special list of commands for the user interface for measure area selection.
     *
     * @return The array of commands.
     */
    private Command[] getOptionsWithoutUnits() {
        // Used when the area has no unit list: with no entries there is nothing to update or
        // remove.
        Command[] cmdList = new Command[4];
        cmdList[0] = new Command(MainMenu.ADD, Command.SCREEN, 0);
        cmdList[1] = new Command(MainMenu.INTEGRITY, Command.SCREEN, 0);
        cmdList[2] = new Command(MainMenu.BACK, Command.SCREEN, 0);
        cmdList[3] = new Command(MainMenu.QUIT, Command.SCREEN, 0);
        return cmdList;
    }
    
    /**
     * Special list of commands for the user interface for measure area selection
     * when the selection has been done.
     *
     * @return returns the array of commands.
     */
    private Command[] getOptionsWithUnits() {
        // Used when the area has units; Update and Remove act on a selected entry.
        Command[] cmdList = new Command[6];
        cmdList[0] = new Command(MainMenu.ADD, Command.SCREEN, 0);
        cmdList[1] = new Command(MainMenu.UPDATE, Command.SCREEN, 0);
        cmdList[2] = new Command(MainMenu.REMOVE, Command.SCREEN, 0);
        cmdList[3] = new Command(MainMenu.INTEGRITY, Command.SCREEN, 0);
        cmdList[4] = new Command(MainMenu.BACK, Command.SCREEN, 0);
        cmdList[5] = new Command(MainMenu.QUIT, Command.SCREEN, 0);
        return cmdList;
    }

    // Writes the store, then shows the area list with message, or "Not saved!" when the write fails.
    private void saveAndStart(String message) {
        try {
            this.myStore.save();
            hook.start(message);
        } catch (Exception e) {
            hook.start("Not saved!");
        }
    }
}
