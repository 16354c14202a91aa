/*
 * Static helpers shared by the reader canvas. The class initializer reads the string table and the
 * key bindings once, and isKey queries those bindings later. Helpers that draw into
 * ReaderCanvas.screenImage's graphics hold that image's lock, then call flush, which blits the
 * whole image unless another displayable covers the canvas. showMessage remembers its text so
 * showProgress can redraw it with a count appended; resetOverlay clears it, and setUiFont must
 * have run or no box is drawn. tick compares the clock with ReaderCanvas timestamps to switch the
 * backlight off, request exit, flag a break reminder and step the scrolling of a long selected
 * file name.
 */
package unnamed;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Light;
import com.siemens.mp.io.File;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Static support of the reader canvas (ReaderCanvas): string table, key map, screen flush, message and progress
 * box, dialogs, menu highlight, file list, font catalogue, clock, periodic tick and statistics.
 */
public class Toolkit
{

	public static int startupPhase;
	/**
	 * Size of the message box: drawMessage fills and frames this area of messageGraphics, then
	 * copies messageImage centred onto the screen image.
	 */
	public static int messageWidth;
	public static int messageHeight;
	public static Image messageImage;
	public static ExtendedImage messageExtImage;
	public static Graphics messageGraphics;
	/**
	 * String table from res/lang.txt, one entry per line, read by fixed index; it is empty if the
	 * resource cannot be read, because read then returns no bytes.
	 */
	public static String[] texts;
	public static int defaultFontId = 5;
	/**
	 * Number of valid entries in fileList; listFolder sets both together.
	 */
	public static int fileListCount = 0;
	public static String[] fileList = new String[0];
	/**
	 * Folder that listFolder lists. "." is the program folder (see inProgramFolder). At "a:\\",
	 * phoneEntry and cardEntry take the place of the parent entry.
	 */
	public static String currentFolder = ".";
	public static String phoneEntry = "[Phone]";
	public static String cardEntry = "[Card]";
	/**
	 * Endings that hasBookExtension compares against a lower-cased name, so they must be lower
	 * case themselves.
	 */
	public static String[] bookExtensions = {".txt"};
	public static boolean openedByName;
	public static boolean hasDriveA = false;
	public static boolean colorDisplay;
	/**
	 * Set by tick once the break interval has passed; nothing in this class clears it.
	 */
	public static boolean reminderDue;
	// Font catalogue: resource names under res/, their ids (5 to 8 may change colours) and
	// whether inversion is allowed.
	public static int fontCount = 3;
	public static String[] fontFiles = {"small.fnt", "medium.fnt", "large.fnt"};
	public static int[] fontIds = {5, 6, 7};
	/**
	 * pageStyle copies the entry into the static TextStyle.inversionAllowed, so the last style
	 * built decides it for every style.
	 */
	public static boolean[] fontAllowsInversion = {true, true, true};
	/**
	 * Colours as 0xRRGGBB; pageStyle indexes them with ReaderCanvas.textColorIndex and
	 * backgroundColorIndex.
	 */
	public static int[] palette = {0xffffff, 0x000000, 0x808080, 0xc0c0c0, 0xff0000, 0x800000, 0xffff00, 0x808000,
		0x00ff00, 0x008000, 0x00ffff, 0x008080, 0x0000ff, 0x000080, 0xff00ff, 0x800080};

	// Key map: action name, or "MENU." + name for the four menu keys, to its key codes.
	private static Hashtable keys = new Hashtable();
	/**
	 * Message box font, set by setUiFont; while it is null, drawMessage draws nothing.
	 */
	private static TextStyle font;
	/**
	 * Text of the open message box; showProgress draws only while it is non-null.
	 */
	private static String message;
	/**
	 * Tracks whether setLight switched the backlight on, so that switching it off reaches the
	 * platform once only.
	 */
	private static boolean lightOn;
	/**
	 * Time from which tick may take the next name-scroll step.
	 */
	private static long scrollTime;
	private static boolean scrollPaused = true;

	/**
	 * Each keys.txt line "name=code,code" becomes a Vector of Integer codes stored under the
	 * trimmed name, and lines without '=' are skipped. A comma is appended so the last code is
	 * also followed by one, and an item is dropped only when its comma comes first. For example,
	 * "FIRE=53,,-5" stores [53, -5]. A blank or non-numeric item makes parseInt throw inside this
	 * initializer.
	 */
	static
	{
		texts = lines(read("res/lang.txt"));
		String[] bindings = lines(read("res/keys.txt"));
		for (int index = 0; index < bindings.length; index++)
		{
			int equals = bindings[index].indexOf('=');
			if (equals < 0)
				continue;
			Vector codes = new Vector();
			String list = bindings[index].substring(equals + 1) + ",";
			for (int comma = list.indexOf(','); comma >= 0; comma = list.indexOf(','))
			{
				if (comma > 0)
					codes.addElement(new Integer(Integer.parseInt(list.substring(0, comma).trim())));
				list = list.substring(comma + 1);
			}
			keys.put(bindings[index].substring(0, equals).trim(), codes);
		}
	}

	/**
	 * Reads a whole resource file by its name under "resource:". Any exception gives an empty
	 * array, so a missing table yields no entries rather than an error.
	 */
	private static byte[] read(String name)
	{
		try
		{
			OpenFile file = OpenFile.open("resource:" + name);
			byte[] data = new byte[file.size];
			file.read(data, 0, data.length);
			file.close();
			return data;
		}
		catch (Exception ex)
		{
			return new byte[0];
		}
	}

	// One entry a line; the line ends (LF or CR LF) are not part of the entry.
	private static String[] lines(byte[] data)
	{
		Vector result = new Vector();
		int start = 0;
		for (int index = 0; index <= data.length; index++)
			if (index == data.length || data[index] == '\n')
			{
				int end = index;
				// Example: "a\r\nb" gives ["a", "b"], and "a\n" gives ["a"]. A piece after the
				// last line end is kept only if it is not empty, while an empty line in the middle
				// is kept.
				if (end > start && data[end - 1] == '\r')
					end--;
				if (index < data.length || end > start)
					result.addElement(bytesToString(data, start, end - start));
				start = index + 1;
			}
		String[] array = new String[result.size()];
		result.copyInto(array);
		return array;
	}

	public static void flush(int x, int y, int w, int h)
	{
		// blitToScreen draws whatever is current, so nothing is drawn while a dialog or an alert
		// covers the canvas.
		if (MIDlet1.canvas != null && !MIDlet1.canvas.isShown())
			return;
		// The helpers here that draw into the screen image take this same lock, so the blit never
		// runs halfway through one of their drawing steps.
		synchronized (ReaderCanvas.screenImage)
		{
			ReaderCanvas.screenExtImage.blitToScreen(0, 0);
		}
	}

	public static void flushAll()
	{
		flush(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
	}

	public static void invert(int x, int y, int w, int h, ExtendedImage image)
	{
		if (w <= 0 || h <= 0)
			return;
		// The pixel bytes cover whole bytes, so the edge bytes are inverted bit by bit.
		int left = x & ~7;
		// Example: x=5, w=6 gives left=0 and width=roundUpTo8(11)=16, so rowBytes=2. Columns 5..10
		// flip bits 0x04, 0x02 and 0x01 of byte 0 and bits 0x80, 0x40 and 0x20 of byte 1, because
		// column 0 of a byte is its top bit.
		int width = roundUpTo8(x + w) - left;
		int rowBytes = width / 8;
		byte[] pixels = new byte[rowBytes * h];
		image.getPixelBytes(pixels, left, y, width, h);
		for (int row = 0; row < h; row++)
			for (int column = x - left; column < x - left + w; column++)
				pixels[row * rowBytes + column / 8] ^= 0x80 >> (column & 7);
		image.setPixels(pixels, left, y, width, h);
	}

	/**
	 * Rows sit height+1 pixels apart below a first row at 7+height; for example, height 10 and
	 * menuRow 2 give y=39. The inversion is an XOR, so a second call restores the row.
	 */
	public static void invertMenuRow()
	{
		int height = ReaderCanvas.uiFont.height;
		synchronized (ReaderCanvas.screenImage)
		{
			invert(4, 7 + height + ReaderCanvas.menuRow * (height + 1), ReaderCanvas.menuWidth - 7, height + 1, ReaderCanvas.screenExtImage);
		}
	}

	public static void collectGarbage()
	{
		System.gc();
	}

	/**
	 * Examples: 11 becomes 16, 16 stays 16, and 0 stays 0.
	 */
	public static int roundUpTo8(int width)
	{
		return (width + 7) & ~7;
	}

	/**
	 * Drops everything up to the first colon, or nothing if there is none, and loads the rest as
	 * an absolute resource path. On any failure it returns a 1×1 image instead of throwing.
	 */
	public static Image loadImage(String path)
	{
		try
		{
			return Image.createImage("/" + path.substring(path.indexOf(':') + 1));
		}
		catch (Exception ex)
		{
			return Image.createImage(1, 1);
		}
	}

	/**
	 * Position of fontId among the first fontCount catalogue entries, or -1 if it is absent.
	 */
	public static int fontIndex(int fontId)
	{
		for (int index = 0; index < fontCount; index++)
			if (fontIds[index] == fontId)
				return index;
		return -1;
	}

	/**
	 * Builds a page style from catalogue entry index, which must be below fontCount; each call
	 * reads the .fnt resource again. With ReaderCanvas.inverted, the text and background palette
	 * colours swap. The fields the ResourceFont constructor already set from the same values are
	 * set again here, together with the font id.
	 */
	public static TextStyle pageStyle(int index, byte fontFlag, byte alignMode)
	{
		TextStyle style = new ResourceFont("resource:res/" + fontFiles[index], fontFlag, ReaderCanvas.inverted, alignMode, ReaderCanvas.italic);
		style.fontId = fontIds[index];
		style.alignment = alignMode;
		style.bold = fontFlag;
		style.inverse = ReaderCanvas.inverted;
		style.italic = ReaderCanvas.italic;
		if (ReaderCanvas.inverted)
		{
			style.background = palette[ReaderCanvas.textColorIndex];
			style.foreground = palette[ReaderCanvas.backgroundColorIndex];
		}
		else
		{
			style.background = palette[ReaderCanvas.backgroundColorIndex];
			style.foreground = palette[ReaderCanvas.textColorIndex];
		}
		// Only ids 5 to 8 get 0: id 5 gives 0, and id 9 gives 1.
		style.fixedColors = (byte) (style.fontId >= 5 && style.fontId <= 8 ? 0 : 1);
		style.inversionAllowed = fontAllowsInversion[index];
		return style;
	}

	/**
	 * Switching on reaches the platform on every call. Switching off happens only after this class
	 * switched the light on, so repeated off calls do nothing.
	 */
	public static void setLight(boolean on)
	{
		if (on)
		{
			Light.setLightOn();
			lightOn = true;
		}
		else if (lightOn)
		{
			Light.setLightOff();
			lightOn = false;
		}
	}

	public static void itemCommand(String label)
	{
	}

	/**
	 * Inside a menu, the lookup uses "MENU." + action, so menu keys are bound apart. An action
	 * without a keys.txt line matches no key.
	 */
	public static boolean isKey(String action, int keyCode, boolean inMenu)
	{
		Vector codes = (Vector) keys.get(inMenu ? "MENU." + action : action);
		return codes != null && codes.contains(new Integer(keyCode));
	}

	/**
	 * Stores the text for later showProgress calls, then draws it at once.
	 */
	public static void showMessage(String text)
	{
		message = text;
		drawMessage(text);
	}

	/**
	 * Draws the box into its own image first: white fill, black frame, and text centred both ways
	 * but at least 2 pixels from the left. For example, width 100 and text width 120 give x=-10,
	 * which becomes 2. It then resets the screen clip so the copy to the screen centre is not cut.
	 */
	private static void drawMessage(String text)
	{
		if (font == null || messageGraphics == null)
			return;
		synchronized (ReaderCanvas.screenImage)
		{
			messageGraphics.setClip(0, 0, messageWidth, messageHeight);
			messageGraphics.setGrayScale(255);
			messageGraphics.fillRect(0, 0, messageWidth, messageHeight);
			messageGraphics.setGrayScale(0);
			messageGraphics.drawRect(0, 0, messageWidth - 1, messageHeight - 1);
			int x = (messageWidth - font.stringWidth(text)) / 2;
			font.drawString(messageGraphics, x < 2 ? 2 : x, (messageHeight - font.height) / 2, text);
			ReaderCanvas.screenGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
			ReaderCanvas.screenGraphics.drawImage(messageImage, (ReaderCanvas.screenWidth - messageWidth) / 2, (ReaderCanvas.screenHeight - messageHeight) / 2, Graphics.TOP | Graphics.LEFT);
		}
		flushAll();
	}

	/**
	 * In worker state 7, value and max are shown in whole kilobytes, rounded down: 2048 of 10240
	 * shows "2/10K". In any other state, 45 shows "45%", and a non-zero extra 3 makes it "45% 3".
	 */
	public static void showProgress(int value, int max, int extra)
	{
		if (message == null)
			return;
		// Downloads count bytes; every other progress is a percentage.
		String progress;
		if (ReaderCanvas.workerState != 7)
			progress = value + "%";
		else if (max > 0)
			progress = value / 1024 + "/" + max / 1024 + "K";
		else
			progress = value / 1024 + "K";
		if (extra != 0)
			progress = progress + " " + extra;
		drawMessage(message + " " + progress);
	}

	/**
	 * Makes a form current whose OK and Cancel commands go to the canvas, and dialogId tells the
	 * listener which dialog answered. Id 7 shows text only. Every other id gets an edit field,
	 * numeric when inputMode is 2, holding at least 200 characters or the text's length if longer.
	 * Id 2 adds a six-digit numeric field starting at "0". Id 3 adds a multiple-choice group whose
	 * second option appears only when search.txt exists. The second field and choices are reset
	 * first so that no earlier dialog's fields remain.
	 */
	public static void openDialog(String title, int inputMode, String text, byte id)
	{
		ReaderCanvas.dialogId = id;
		ReaderCanvas.dialogSecondField = null;
		ReaderCanvas.dialogChoices = null;
		Form form = new Form(unicode(title));
		if (id == 7)
		{
			ReaderCanvas.dialogField = null;
			form.append(unicode(text));
		}
		else
		{
			ReaderCanvas.dialogField = new TextField(null, text, text.length() > 200 ? text.length() : 200,
				inputMode == 2 ? TextField.NUMERIC : TextField.ANY);
			form.append(ReaderCanvas.dialogField);
		}
		if (id == 2)
		{
			ReaderCanvas.dialogSecondField = new TextField(unicode(texts[106]), "0", 6, TextField.NUMERIC);
			form.append(ReaderCanvas.dialogSecondField);
		}
		if (id == 3)
		{
			ReaderCanvas.dialogChoices = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
			ReaderCanvas.dialogChoices.append(unicode(texts[109]), null);
			if (PhoneFiles.exists("search.txt"))
				ReaderCanvas.dialogChoices.append(unicode(texts[110]), null);
			form.append(ReaderCanvas.dialogChoices);
		}
		form.addCommand(new Command(unicode(texts[7]), Command.OK, 1));
		form.addCommand(new Command(unicode(texts[8]), Command.CANCEL, 1));
		form.setCommandListener(MIDlet1.canvas);
		Display.getDisplay(MIDlet1.instance).setCurrent(form);
	}

	// 8-bit font-encoded text to Unicode for LCDUI; characters above 0xff are already Unicode.
	private static String unicode(String text)
	{
		StringBuffer result = new StringBuffer();
		for (int index = 0; index < text.length(); index++)
		{
			char ch = text.charAt(index);
			// Characters below 0x80 and above 0xff pass unchanged, and each one from 0x80 to 0xff
			// is decoded alone through the converter.
			if (ch >= 0x80 && ch < 0x100)
				ch = MIDlet1.converter.decode(0, false, (byte) 0, new byte[] {(byte) ch}, 0, 1, false).charAt(0);
			result.append(ch);
		}
		return result.toString();
	}

	/**
	 * Draws a label box at the right edge, sideWidth wide and tall enough for one uiFont line. A
	 * black shadow is offset one pixel right and down under a white box framed in black.
	 */
	public static void drawLabelBox(Graphics g, int y)
	{
		int height = ReaderCanvas.uiFont.height;
		g.setGrayScale(0);
		g.fillRect(ReaderCanvas.screenWidth - 1 - ReaderCanvas.sideWidth, y + 1, ReaderCanvas.sideWidth - 1, height + 3);
		g.setGrayScale(255);
		g.fillRect(ReaderCanvas.screenWidth - 2 - ReaderCanvas.sideWidth, y, ReaderCanvas.sideWidth - 2, height + 2);
		g.setGrayScale(0);
		g.drawRect(ReaderCanvas.screenWidth - 2 - ReaderCanvas.sideWidth, y, ReaderCanvas.sideWidth - 2, height + 2);
	}

	/**
	 * Closes the message so showProgress stops drawing, and pauses name scrolling; nothing is
	 * redrawn.
	 */
	public static void resetOverlay()
	{
		message = null;
		scrollPaused = true;
	}

	/**
	 * Fixed entries come first, then folders, then files with a book extension, each group sorted
	 * by insert. Folders are the listed names ending in a backslash, shown with the backslash
	 * moved to the front, so "Zeta\\" becomes "\\Zeta". Other files are left out, and a null
	 * listing leaves only the fixed entries.
	 */
	public static void listFolder()
	{
		Vector folders = new Vector();
		Vector files = new Vector();
		if (currentFolder.equals("a:\\"))
		{
			folders.addElement(phoneEntry);
			folders.addElement(cardEntry);
		}
		else
			folders.addElement("\\..");
		String[] names = File.list(currentFolder);
		for (int index = 0; names != null && index < names.length; index++)
		{
			String name = names[index];
			if (name.endsWith("\\"))
				insert(folders, "\\" + name.substring(0, name.length() - 1));
			else if (hasBookExtension(name))
				insert(files, name);
		}
		fileListCount = folders.size() + files.size();
		fileList = new String[fileListCount];
		folders.copyInto(fileList);
		for (int index = 0; index < files.size(); index++)
			fileList[folders.size() + index] = (String) files.elementAt(index);
	}

	// Sorted insert, ignoring case; the fixed first entries stay in front.
	private static void insert(Vector list, String name)
	{
		int index = list.size();
		// Walks back while the previous entry sorts after name, stopping at a fixed entry.
		// Inserting "\\b" into ["\\..", "\\a", "\\c"] gives ["\\..", "\\a", "\\b", "\\c"]. An
		// equal name goes after the existing one.
		while (index > 0 && !((String) list.elementAt(index - 1)).equals("\\..")
				&& !list.elementAt(index - 1).equals(phoneEntry) && !list.elementAt(index - 1).equals(cardEntry)
				&& ((String) list.elementAt(index - 1)).toLowerCase().compareTo(name.toLowerCase()) > 0)
			index--;
		list.insertElementAt(name, index);
	}

	public static boolean inProgramFolder()
	{
		return currentFolder.equals(".");
	}

	public static String statusBarLabel()
	{
		// The mode labels are consecutive in the string table, starting at entry 91.
		return texts[45] + texts[91 + ReaderCanvas.statusBarMode];
	}

	/**
	 * Each byte becomes the char of its unsigned value 0..255, without charset decoding.
	 * stringToBytes keeps the low 8 bits of each char, so the two round-trip for chars up to 0xff.
	 */
	public static String bytesToString(byte[] data, int offset, int length)
	{
		char[] chars = new char[length];
		for (int index = 0; index < length; index++)
			chars[index] = (char) (data[offset + index] & 0xff);
		return new String(chars);
	}

	public static String onOff(String label, boolean on)
	{
		return label + (on ? texts[88] : texts[90]);
	}

	/**
	 * Only the name is lower-cased, so "BOOK.Txt" matches ".txt".
	 */
	public static boolean hasBookExtension(String name)
	{
		for (int index = 0; index < bookExtensions.length; index++)
			if (name.toLowerCase().endsWith(bookExtensions[index]))
				return true;
		return false;
	}

	public static void tick()
	{
		long now = System.currentTimeMillis();
		// lightTime is the backlight time in tens of seconds after a key, idleMinutes the idle minutes before the
		// program closes, breakMinutes the minutes between reminders to take a break.
		if (lightOn && now - ReaderCanvas.lastActivity > ReaderCanvas.lightTime * 10000L)
			setLight(false);
		// Example: lightTime 3 switches the light off 30 s after lastActivity, and idleMinutes 0
		// turns the exit off.
		if (ReaderCanvas.idleMinutes > 0 && now - ReaderCanvas.lastActivity > ReaderCanvas.idleMinutes * 60000L)
			ReaderCanvas.requestExit();
		if (ReaderCanvas.breakMinutes > 0 && now - ReaderCanvas.reminderTime > ReaderCanvas.breakMinutes * 60000L)
		{
			reminderDue = true;
			ReaderCanvas.reminderTime = now;
		}
		// Scrolling runs only in worker state 3, step 1, while not paused and once scrollTime has
		// passed. nameScroll -1 means resting at the start: offset 0 is drawn and the next step
		// waits 1.5 s. Each further step, 0.3 s apart, cuts one more character until scrollName
		// reports nothing left. It then rests 1.5 s at the tail and returns to -1.
		if (ReaderCanvas.workerState == 3 && ReaderCanvas.workerStep == 1 && !scrollPaused && now > scrollTime)
		{
			// The selected name scrolls one character a step, rests at its end and starts again.
			if (ReaderCanvas.nameScroll < 0)
			{
				ReaderCanvas.nameScroll = 0;
				scrollName(0);
				scrollTime = now + 1500L;
			}
			else if (scrollName(++ReaderCanvas.nameScroll))
				scrollTime = now + 300L;
			else
			{
				ReaderCanvas.nameScroll = -1;
				scrollTime = now + 1500L;
			}
		}
	}

	// Draws the selected file-menu row from character offset on (0: its menu text); false when
	// nothing is left to scroll.
	private static boolean scrollName(int offset)
	{
		// Menu text index menuTop + menuRow maps to fileList entry four lower; rows below that are
		// not files and return false.
		int entry = ReaderCanvas.menuTop + ReaderCanvas.menuRow - 4;
		if (entry < 0 || entry >= fileListCount)
			return false;
		String name = MIDlet1.converter.encode(fileList[entry]);
		if (ReaderCanvas.uiFont.stringWidth(name) <= ReaderCanvas.menuWidth - 10 || offset >= name.length())
			return false;
		name = offset == 0 ? ReaderCanvas.menuTexts[ReaderCanvas.menuTop + ReaderCanvas.menuRow] : name.substring(offset);
		int height = ReaderCanvas.uiFont.height;
		// y - 1 equals the top that invertMenuRow uses, so the cleared strip is exactly the
		// highlighted one, which is inverted again after the redraw.
		int y = 8 + height + ReaderCanvas.menuRow * (height + 1);
		synchronized (ReaderCanvas.screenImage)
		{
			ReaderCanvas.screenGraphics.setClip(4, y - 1, ReaderCanvas.menuWidth - 7, height + 1);
			ReaderCanvas.screenGraphics.setGrayScale(255);
			ReaderCanvas.screenGraphics.fillRect(4, y - 1, ReaderCanvas.menuWidth - 7, height + 1);
			ReaderCanvas.uiFont.drawString(ReaderCanvas.screenGraphics, 6, y, name);
			ReaderCanvas.screenGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
			invertMenuRow();
		}
		flush(4, y - 1, ReaderCanvas.menuWidth - 7, height + 1);
		// Stays true while the remaining text is still wider than the space, so the last step
		// shows the tail that fits.
		return ReaderCanvas.uiFont.stringWidth(name) > ReaderCanvas.menuWidth - 10;
	}

	// ReaderCanvas pauses the scrolling before the selection moves and resumes it on every pass of the file
	// menu; a resumed name starts to scroll after a rest.
	public static void pauseNameScroll(boolean pause)
	{
		// Pausing redraws offset 0 so a half-scrolled name is not left behind. Resuming a scroll
		// already running returns without touching scrollTime, so repeated resumes do not keep
		// delaying it.
		if (pause)
			scrollName(0);
		else if (!scrollPaused)
			return;
		scrollPaused = pause;
		scrollTime = System.currentTimeMillis() + 1500L;
	}

	public static void setUiFont(TextStyle uiFont)
	{
		// Until this has run, showMessage only stores its text.
		font = uiFont;
	}

	public static void fileOpened(String path)
	{
		openedByName = false;
	}

	public static void drawStatistics()
	{
		Runtime runtime = Runtime.getRuntime();
		String[] lines = new String[7];
		// Keeps the part after the last backslash, then after the last slash.
		String name = ReaderCanvas.bookPath.substring(ReaderCanvas.bookPath.lastIndexOf('\\') + 1);
		lines[0] = MIDlet1.converter.encode(name.substring(name.lastIndexOf('/') + 1));
		// Size, position and percentage appear only for a non-empty open book; null lines are
		// skipped without leaving a gap.
		if (ReaderCanvas.book != null && ReaderCanvas.book.size > 0)
		{
			lines[1] = texts[62] + ReaderCanvas.book.size / 1024 + "K";
			// Counts 128-byte blocks from 1: pageStart 300 in a 1000-byte book shows "3/8".
			lines[2] = texts[63] + (ReaderCanvas.pageStart / 128 + 1) + "/" + (ReaderCanvas.book.size / 128 + 1);
			// The multiplication is done in long so pageEnd*100 cannot overflow an int; pageEnd
			// 250 of 1000 shows 25%.
			lines[3] = texts[64] + (int) ((long) ReaderCanvas.pageEnd * 100 / ReaderCanvas.book.size) + "%";
		}
		lines[4] = texts[65] + runtime.freeMemory() / 1024 + "K";
		lines[5] = texts[66] + PhoneFiles.freeSpace() / 1024 + "K";
		lines[6] = texts[67] + clockText();
		synchronized (ReaderCanvas.screenImage)
		{
			ReaderCanvas.screenGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
			ReaderCanvas.screenGraphics.setGrayScale(255);
			ReaderCanvas.screenGraphics.fillRect(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
			for (int index = 0, y = 1; index < lines.length; index++)
				if (lines[index] != null)
				{
					ReaderCanvas.uiFont.drawString(ReaderCanvas.screenGraphics, 2, y, lines[index]);
					y += ReaderCanvas.uiFont.height + 1;
				}
		}
		flushAll();
	}

	public static void pause(int millis)
	{
		try
		{
			// Returns early, without error, if interrupted.
			Thread.sleep(millis);
		}
		catch (InterruptedException ex)
		{
		}
	}

	public static String clockText()
	{
		Calendar calendar = Calendar.getInstance();
		int minute = calendar.get(Calendar.MINUTE);
		// 24-hour time with the minute padded and the hour not, such as 9:05 or 14:30.
		return calendar.get(Calendar.HOUR_OF_DAY) + (minute < 10 ? ":0" : ":") + minute;
	}

	public static byte[] stringToBytes(String text)
	{
		byte[] data = new byte[text.length()];
		for (int index = 0; index < data.length; index++)
			data[index] = (byte) text.charAt(index);
		return data;
	}
}
