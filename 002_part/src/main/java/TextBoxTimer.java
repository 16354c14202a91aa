import java.util.Calendar;
import java.util.TimerTask;

import javax.microedition.lcdui.TextBox;

public class TextBoxTimer
extends TimerTask
{
	private TextBox xbox;
	private SMSextension app;
	private int timeCounter;
	private int hour;
	private int min;
	
	public TextBoxTimer (TextBox inBox)
	{
		app = SMSextension.instance;
		xbox = inBox;
		// Starting at 4 makes the first tick read the clock.
		timeCounter = 4;
		hour = 0;
		min = 0;
	}

	public void run ()
	{
       	//Title section:
		int retval = SMSHandling.getRTL (xbox.getString ());
       	int msgcount = SMSHandling.getCount (retval);

       	String retvalStr = "";
        // Builds at least three digits, so 57 becomes "057" and 7 becomes "007".
        retvalStr = String.valueOf (retval / 100);
        retval -= retval / 100 * 100;
        retvalStr += String.valueOf (retval / 10);
        retval -= retval / 10 * 10;
        retvalStr += String.valueOf (retval);
        
        String timeStr = "";	
		
		// the clock is only re-read every fifth tick
		if (++ timeCounter == 5)
        {
        	Calendar cal = Calendar.getInstance ();
        	hour = cal.get (Calendar.HOUR_OF_DAY);
        	min = cal.get (Calendar.MINUTE);
        	timeCounter = 0;
        }
        
        timeStr += ((hour < 10) ? "0" : "");
        timeStr += hour;
        timeStr += ":";
        timeStr += ((min < 10) ? "0" : "");
        timeStr += min;
        
        xbox.setTitle (timeStr + "  SMS (" + Integer.toString (msgcount) + ") " + retvalStr);
	}
}
