/*
 * Refreshes a text box title with the clock time, the message count and a three-digit length, each
 * time a Timer or TimedTextBox.titleRun calls run.
 */
import java.util.Calendar;
import java.util.TimerTask;

import javax.microedition.lcdui.TextBox;

public class TextBoxTimer
extends TimerTask
{
	private TextBox textBox;
	private SMSextension app;
	private int timeCounter;
	private int hour;
	private int min;
	
	public TextBoxTimer (TextBox inBox)
	{
		app = SMSextension.instance;
		textBox = inBox;
		// Starting at 4 makes the first run read the clock at once.
		timeCounter = 4;
		hour = 0;
		min = 0;
	}

	public void run ()
	{
       	//Title section:
		int length = SMSHandling.getRTL (textBox.getString ());
       	int msgcount = SMSHandling.getCount (length);

       	String lengthStr = "";
        // Zero-pads to three digits, so 57 gives "0", "5", "7", that is "057". From 1000 up the
        // hundreds part simply grows, so 1234 gives "1234".
        lengthStr = String.valueOf (length / 100);
        length -= length / 100 * 100;
        lengthStr += String.valueOf (length / 10);
        length -= length / 10 * 10;
        lengthStr += String.valueOf (length);
        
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
        
        textBox.setTitle (timeStr + "  SMS (" + Integer.toString (msgcount) + ") " + lengthStr);
	}
}
