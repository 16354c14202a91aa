/*
 * Form titled with the record's name whose only content is the record's ID as text. Its Back
 * command returns to the screen passed to the constructor.
 */
package dictionary;

import dictionary.util.StringUtilities;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ResultForm extends Form implements CommandListener{
	Display display;
	Displayable displayable;
	String fileName ;
	String word;
	String explain;
	StringUtilities utility;
	Command cancel;
	RecordInfo info;
	public ResultForm(Display aDisplay,Displayable aDisplayable,RecordInfo anInfo){
		super(anInfo.getName());
		display = aDisplay;
		displayable = aDisplayable;
		info = anInfo;
		// Concatenating with an empty string turns the int ID into the string item that is
		// appended.
		append(info.getID() + "");
		cancel = new Command("Back",Command.BACK,0);
		addCommand(cancel);
		setCommandListener(this);	
	}//end constructor
	
	public void commandAction(Command c,Displayable d){
		if(c == cancel){
			display.setCurrent(displayable);
		}
	}//end commandAction
	
}
