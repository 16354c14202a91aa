/*
 * Runs the unit-converter application: startApp puts a ScreenCanvas on screen, opens and
 * initializes the shared RecordStoreHandler, then calls start to show the main list of stored
 * areas. A MainMenu instance is the listener for each main list built by start, while the midlet's
 * own commandAction just rebuilds that list. The static display and store are passed to the menus
 * that start creates. destroyApp saves and closes the store before calling notifyDestroyed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class ConvertThis2
	extends MIDlet
	implements CommandListener{

	private static String QUIT= "Quit";
	private static String RENAME = "Rename";
	private static String REMOVE = "Remove";
	private static String ADD = "Add";
	private static String UPDATE = "Update";
	private static String BACK1 = "Go back";
	private static String BACK2 = "Go back";
	private static String STORAGE = "Storage info";
	private static String INFO = "Info";
	
	private static Display display= null;
	private static Command exitCommand;
	private Parser parser;
	private static RecordStoreHandler myStore;

	public ConvertThis2()
	{
	}

	protected void pauseApp()
	{
	}

	protected void startApp()
	{
		// The canvas is shown before the store is opened, so something is on screen while opening
		// and initializing run.
		display = Display.getDisplay(this);
		display.setCurrent(new ScreenCanvas());
		
		try{
			myStore = new RecordStoreHandler();
			myStore.openStore();
			myStore.initialize();						
		}
		catch(Exception e){
			destroyApp(false);
			return;
		}
		
		// A null title makes start fall back to its default heading.
		start(null);
	}

	protected void destroyApp(boolean unconditional)
	{
		// The wait form stays up while save and close run.
		Form readWriteForm = new Form("Saving data");
		readWriteForm.append("Please wait");
		display.setCurrent(readWriteForm);

		try
		{
			myStore.save();
			myStore.closeStore();
		}
		catch (Exception e) {}
		display.setCurrent(null);
		notifyDestroyed();
	}

	/**
	 * Every command on a screen that uses the midlet as its listener leads back to a freshly built
	 * main list, whatever the command was.
	 */
	public void commandAction(Command c, Displayable s) {
		start(null);
	}
	
	public void start(String title) {
		if (title==null){
			title= new String("Select measure");
		}
		
		List areaList;
		Command[] allOptions;
		String[] areas= getAreas();
		// Rename/Remove are only offered when there are areas to act on
		if(areas!= null){
			areaList= new List(title, List.IMPLICIT, areas, null);
			allOptions= getOptionsWithAreas();
		}
		else{
			areaList= new List(title, List.IMPLICIT);
			allOptions= getOptionsWithoutAreas();
		}

		for (int i = 0; i < allOptions.length; i++) {
		    areaList.addCommand(allOptions[i]);
		}
		// MainMenu receives the list it will handle, together with the store and display, so it
		// can act on the selected area and on each command added above.
		areaList.setCommandListener(new MainMenu(this, myStore, display, areaList));
		display.setCurrent(areaList);

		System.gc();
	}
	
	private String[] getAreas(){
		return myStore.listAreas();
	}
	
	private String[] getUnits(String area){
		return myStore.listUnits(area);
	}
	
	/**
	 * With no areas stored, Rename and Remove are left out, which gives four commands instead of
	 * six.
	 */
	private Command[] getOptionsWithoutAreas(){
		Command[] options= new Command[4];
		options[0] = new Command (ADD, Command.SCREEN, 0);		
		options[1] = new Command (STORAGE, Command.SCREEN, 0);
		options[2] = new Command (INFO, Command.SCREEN, 0);
		options[3] = new Command(QUIT, Command.SCREEN, 0);
		return options;
	}
	
	/**
	 * Commands are added to the list in this array's order.
	 */
	private Command[] getOptionsWithAreas(){
		Command[] options= new Command[6];
		options[0] = new Command (ADD, Command.SCREEN, 0);
		options[1] = new Command (RENAME, Command.SCREEN, 0);
		options[2] = new Command (REMOVE, Command.SCREEN, 0);
		options[3] = new Command (STORAGE, Command.SCREEN, 0);
		options[4] = new Command (INFO, Command.SCREEN, 0);
		options[5] = new Command(QUIT, Command.SCREEN, 0);
		return options;
	}
}
