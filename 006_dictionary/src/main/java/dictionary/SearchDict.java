/*
 * MIDlet entry point: startApp gets the Display and shows a new SearchForm, and destroyApp clears
 * the screen and ends the MIDlet.
 */
package dictionary;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SearchDict extends MIDlet{
	Display display;
	
	protected void destroyApp(boolean arg0) {
		display.setCurrent(null);
		notifyDestroyed();		
	}//end destroyApp

	protected void pauseApp() {}

	protected void startApp() {
		display = Display.getDisplay(this);
		display.setCurrent(new SearchForm(display,this));	
	}//end startApp

}//end SearchDict
