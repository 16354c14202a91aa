/*
 * Text box that starts its own title timer: the first update runs at once, then one runs every
 * second until cancel.
 */
import java.util.Timer;

import javax.microedition.lcdui.TextBox;

public class TimedTextBox
extends TextBox
{
	private Timer timer;
	private TextBoxTimer timerTask;

	public TimedTextBox (String title, String text, int maxSize, int constraints)
	{
		super (title, text, maxSize, constraints);
		timerTask = new TextBoxTimer (this);
		timer = new Timer ();
		timer.schedule (timerTask, 0, 1000);
	}

	public void cancel ()
	{
		timer.cancel ();
	}

	public void titleRun ()
	{
		timerTask.run ();
	}
}
