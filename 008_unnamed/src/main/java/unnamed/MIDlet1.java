package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The reader MIDlet: sets up Toolkit before the canvas ReaderCanvas is created, resumes and pauses it, and exits
 * through ReaderCanvas's shutdown.
 */
public class MIDlet1 extends MIDlet
{

	public static MIDlet1 instance;
	public static ReaderCanvas canvas;
	public static CharsetConverter converter;
	private static boolean closed;

	protected void startApp()
	{
		if (instance != this)
		{
			// ReaderCanvas's constructor makes itself current and reads Toolkit at once, so Toolkit is ready first.
			instance = this;
			closed = false;
			canvas = null;
			Toolkit.colorDisplay = Display.getDisplay(this).isColor();
			Toolkit.currentFolder = ".";
			canvas = new ReaderCanvas();
		}
		else
		{
			Display.getDisplay(this).setCurrent(canvas);
			canvas.wake();
		}
	}

	protected void pauseApp()
	{
		if (canvas != null)
			canvas.stopSlideshow();
	}

	protected void destroyApp(boolean unconditional)
	{
		close();
	}

	private static void close()
	{
		if (!closed && canvas != null)
		{
			closed = true;
			canvas.shutdown();
		}
	}

	public static void exit()
	{
		if (closed)
			return;
		close();
		instance.notifyDestroyed();
	}
}
