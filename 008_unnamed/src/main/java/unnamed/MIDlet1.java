package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The reader MIDlet: sets up Toolkit before the canvas ReaderCanvas is created, resumes and pauses it, and exits
 * through ReaderCanvas's shutdown.
 */
public class MIDlet1 extends MIDlet
{

	public static MIDlet1 Z;
	public static ReaderCanvas C;
	public static CharsetConverter B;
	private static boolean closed;

	protected void startApp()
	{
		if (Z != this)
		{
			// ReaderCanvas's constructor makes itself current and reads Toolkit at once, so Toolkit is ready first.
			Z = this;
			closed = false;
			C = null;
			Toolkit.colorDisplay = Display.getDisplay(this).isColor();
			Toolkit.currentFolder = ".";
			C = new ReaderCanvas();
		}
		else
		{
			Display.getDisplay(this).setCurrent(C);
			C.wake();
		}
	}

	protected void pauseApp()
	{
		if (C != null)
			C.stopSlideshow();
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
			C.shutdown();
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
