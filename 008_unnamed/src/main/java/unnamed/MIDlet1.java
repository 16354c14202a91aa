package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The reader MIDlet: sets up I_2 before the canvas Z is created, resumes and pauses it, and exits
 * through Z's shutdown.
 */
public class MIDlet1 extends MIDlet
{

	public static MIDlet1 Z;
	public static Z C;
	public static C B;
	private static boolean closed;

	protected void startApp()
	{
		if (Z != this)
		{
			// Z's constructor makes itself current and reads I_2 at once, so I_2 is ready first.
			Z = this;
			closed = false;
			C = null;
			I_2.O = Display.getDisplay(this).isColor();
			I_2.P = ".";
			C = new Z();
		}
		else
		{
			Display.getDisplay(this).setCurrent(C);
			C.C();
		}
	}

	protected void pauseApp()
	{
		if (C != null)
			C.B();
	}

	protected void destroyApp(boolean unconditional)
	{
		close();
	}

	private static void close()
	{
		if (!closed && C != null)
		{
			closed = true;
			C.Z();
		}
	}

	public static void I()
	{
		if (closed)
			return;
		close();
		Z.notifyDestroyed();
	}
}
