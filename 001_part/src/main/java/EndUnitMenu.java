/*
 * Handles the screen where target units are picked for a conversion. The owner of the target-unit
 * ChoiceGroup passes it in through setCG. A command other than Quit, Back or Ok collects the
 * checked unit names and passes them to calculate. calculate shows a result form with one
 * converted value per unit. That form's Ok rebuilds the main list through the midlet, and its Quit
 * ends the application.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public class EndUnitMenu implements CommandListener{

	private static String QUIT = "Quit";
	private static String BACK = "Back";
	private static String OK = "Ok";

	private MainMenu mainMenu;
	private RecordStoreHandler myStore;
	private Display display;
	private String sel;
	private List list;
	private StartUnitMenu startUnitMenu;
	private ConvertThis2 midlet;
	private ChoiceGroup cg;
	private String unit;
	private String amount;
	private String area;

	public EndUnitMenu(ConvertThis2 midlet, MainMenu mainMenu, StartUnitMenu parentMenu, RecordStoreHandler myStore, Display display, 
								String area, String unit, String amount) {
		this.midlet = midlet;
		this.mainMenu = mainMenu;
		startUnitMenu= parentMenu;
		this.myStore = myStore;
		this.display = display;
		this.area = area;
		this.unit = unit;
		this.amount= amount;
	}

	public void commandAction(Command c, Displayable s) {

		if(c.getLabel()== QUIT){
			midlet.destroyApp(false);
		}
		else if(c.getLabel()== BACK){
			// Back hands control to the main menu's goForward with a null argument.
			mainMenu.goForward(null);			
		}
		else if(c.getLabel()== OK){
			midlet.start(null);			
		}
		else{
			// collect the names of all selected target units
			boolean[] selectedFlags = new boolean[cg.size()];
			int nbselected=0;

			cg.getSelectedFlags(selectedFlags); 

			for(int i=0; i< cg.size();i++){
				    if(selectedFlags[i])
				      nbselected++;
				}


			// The second pass fills an array sized to the count from the first pass, so
			// selectedTab keeps the ChoiceGroup order and has no empty slots.
			String[]selectedTab=new String[nbselected];
			int j=0;
				for(int i=0; i< cg.size(); i++){
				    if(cg.isSelected(i)){
						selectedTab[j]=cg.getString(i);
						j++;
					}
				}
			calculate(selectedTab);
			System.gc();
		}	
	}
	
	/**
	 * This must be called before the target-unit screen can send its compute command, because
	 * commandAction's final branch reads cg.
	 */
	public void setCG(ChoiceGroup cg) {
		this.cg = cg;
	}


	
	/**
	 * For amount "2", unit "m" and selected {"cm", "mm"}, the text is "2 m(s) equals: " followed
	 * by each converted value with "(s)", the parts joined by " and ", then a final period; an
	 * empty selection gives "No units selected!" instead.
	 */
	public void calculate(String[] selected){
		String result= new String();
		
		Form form= new Form("Result");
		int i;
		if(selected.length!=0){
			result=amount+ " " +unit+ "(s)"+" equals: ";
			for(i=0;i<selected.length;i++){
				if(i>0){
					result= result.concat(" and ");
				}
				result= result.concat(getResult(selected[i]) +" "+selected[i]+ "(s)");
			}
			result= result.concat(".");
		}
		else{
			result= "No units selected!";
		}	
		
		form.append(result);
		// Only Ok and Quit are added, so the Back branch in commandAction is never reached from
		// this form.
		form.addCommand(new Command(OK, Command.SCREEN, 0));
		form.addCommand(new Command(QUIT, Command.SCREEN, 0));
		form.setCommandListener(this);
		display.setCurrent(form);
		System.gc();
	}
	
	// converts amount via the ratio of the two units' multipliers
	private String getResult(String endUnit){
		Float value= Parser.parse(amount);
		Float startMultiplier= Parser.parse(myStore.getUnitMultiplier(area, unit));
		Float endMultiplier= Parser.parse(myStore.getUnitMultiplier(area, endUnit));
		// The amount is multiplied by the target unit's multiplier and divided by the source
		// unit's multiplier. For amount 2, a source multiplier of 1 and a target multiplier of
		// 100, this gives 2 × 100 / 1 = 200.
		value= value.Mul(endMultiplier).Div(startMultiplier);
		return value.toString();
	}


	
	private Command[] getOptions(){
		Command[] options= new Command[3];
		options[1] = new Command (OK, Command.SCREEN, 0);
		options[2] = new Command (BACK, Command.SCREEN, 0);
		options[3] = new Command(QUIT, Command.SCREEN, 0);
		return options;
	}

}
