/*
 * Runs the reading screen of a text reader as two threads that share static and instance state.
 * The UI thread turns key presses into `pendingAction` and scroll counters, turns dialog results
 * into new `workerState` values, and wakes the worker through `waiter`. The worker loop in `run`
 * is a state machine over `workerState` and `workerStep`. It turns pages through `Pager`, draws
 * menus and the status bar into the shared `screenImage`, and opens, downloads, searches and
 * deletes files. Startup has a fixed order: `init` draws the splash and starts the worker in state
 * 4, which loads the fonts, the options from options.dat and the `Pager`, then falls into state 6
 * to open the book. Per-book positions and bookmarks are kept in a separate position store beside
 * the book.
 */
package unnamed;

import com.siemens.mp.game.ExtendedImage;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class ReaderCanvas extends Canvas implements CommandListener, Runnable
{

	/**
	 * Index of the Back item in the display menu: 7 on colour displays and 5 otherwise.
	 * `showDisplayMenu` sets it, and menu step 6 reads it to tell Back from the colour items.
	 */
	private byte displayBackIndex;
	public static final byte[] UP_ARROW = {-122};
	public static final byte[] DOWN_ARROW = {-121};
	private static final byte[] CUT_MARK = {-120};
	private static final byte[] MARK_89 = {-119};
	/**
	 * Time the splash was drawn. While it is nonzero, state 6 skips its loading message and keeps
	 * the splash for at least two seconds. It is then set to 0, so later opens show the message.
	 */
	private long splashTime;
	public static TextStyle uiFont;
	/**
	 * Book that is open now. It is null after `openFile`, state 7 or state 15 closes it and before
	 * state 6 opens the next one. `drawStatusBar` reads `book.size`.
	 */
	public static OpenFile book = null;
	/**
	 * Per-book store of the reading position, the furthest position, the alignment and five
	 * bookmarks. It is also used as the lock for its own reads and writes.
	 */
	private OpenFile positionStore = null;
	public static String bookPath = "";
	/**
	 * Offsets into the book of the shown page's start and end. Page numbers shown to the user are
	 * offset / 128 + 1, so offset 300 is page 3.
	 */
	public static int pageStart;
	public static int pageEnd;
	/**
	 * Largest `pageStart` reached so far. `savePosition` raises it, and the position menu can jump
	 * back to it.
	 */
	private int furthestPosition;
	/**
	 * Five bookmark offsets. A value of 0 is listed without the star that marks a set bookmark.
	 */
	private int[] bookmarks = new int[5];
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Off-screen copy of the display. Its width is rounded up to a multiple of 8, and the object
	 * also serves as the lock for all drawing on `screenGraphics`.
	 */
	public static Image screenImage;
	public static Graphics screenGraphics;
	public static ExtendedImage screenExtImage;
	/**
	 * Page buffer used as the menu background, taken from the pager by `selectPageBuffer`.
	 * `applySettings` clears these three references.
	 */
	private Image pageImage;
	private Graphics pageGraphics;
	private ExtendedImage pageExtImage;
	/**
	 * One-row-high strip for the status bar. It is drawn by `drawStatusBar` and copied either to
	 * the screen or onto the page image.
	 */
	private Image statusImage;
	private Graphics statusGraphics;
	private ExtendedImage statusExtImage;
	/**
	 * Created in startup state 4, so the methods that use it must not run before then. `shutdown`
	 * releases it and sets it to null.
	 */
	private Pager pager = null;
	/**
	 * Last key action, written by `keyPressed` and read by the worker: 1 up, 2 down, 3 select, 4
	 * cancel, 5 statistics, 7 goto and 8 the special action. The worker resets it to 0 once the
	 * action is handled.
	 */
	private byte pendingAction = 0;
	/**
	 * Acceleration counter for repeated scrolling. `registerScroll` raises it while presses come
	 * within 500 ms of each other, and the page turn turns it into an extra jump.
	 */
	private int scrollSpeed = 0;
	private long scrollDeadline = System.currentTimeMillis();
	/**
	 * Set by each up or down press, so a render in progress can be dropped and restarted in the
	 * new direction.
	 */
	private boolean scrollRequested;
	/**
	 * Whether the next page turn may show the `Toolkit.texts[57]` message. Fast scrolling clears
	 * it after showing a page number instead.
	 */
	private boolean showPageNumber = true;
	private boolean stopRequested = false;
	/**
	 * Lock for the `workerState` changes that can race between the UI thread and the worker, such
	 * as starting or cancelling a search or a download. Not every write of `workerState` takes it.
	 */
	private Integer stateLock = new Integer(0);
	public static int workerState;
	public static int workerStep;
	/**
	 * Selected row within the visible menu window, and index of the first item shown in that
	 * window.
	 */
	public static int menuRow;
	public static int menuTop;
	/**
	 * Last progress value shown. It is set to 255 when a job starts so the first poll that sees a
	 * different value redraws the progress.
	 */
	private int lastProgress;
	/**
	 * Texts of the menu on screen. `setMenuItem` writes into this array directly.
	 */
	public static String[] menuTexts;
	/**
	 * Number of menu rows that fit on screen, computed in state 4 from the UI font height.
	 */
	public static int menuRows;
	/**
	 * Marks that a menu option needing a relayout was changed. `applySettings` then relayouts the
	 * book and saves the positions.
	 */
	private boolean settingsChanged;
	private int fontBackIndex;
	/**
	 * True when the position menu was opened from the main menu, so cancelling returns there
	 * instead of to the page.
	 */
	private boolean positionMenuFromMain;
	private boolean cancelLeavesMenu;
	/**
	 * Download address and the second dialog field, joined with "!", then passed to
	 * `pager.startDownload`.
	 */
	private String downloadRequest;
	/**
	 * Target file for a download. `downloadStripHtml` and `removeSearchFile` come from the two
	 * choices of the save dialog.
	 */
	private String downloadFileName;
	private boolean downloadStripHtml;
	private boolean removeSearchFile;
	/**
	 * Text of the last search, and the offset of its last hit. An offset of 0 means the next
	 * search starts from the beginning.
	 */
	private String searchText;
	private int searchPosition;
	/**
	 * Time of the last key press or work step. It is reset by keys, dialogs, downloads, searches
	 * and page turns.
	 */
	public static long lastActivity = System.currentTimeMillis();
	/**
	 * Start time of the page turn in progress. The time a turn takes is added to
	 * `slideshowDeadline` so rendering does not shorten the reading delay.
	 */
	private long pageTurnStart;
	public static long reminderTime = System.currentTimeMillis();
	/**
	 * Time when a temporary message should go away, or 0 when none is pending. State 0 redisplays
	 * the page when it passes, and states 18 to 20 wait for it.
	 */
	private long messageDeadline = 0L;
	/**
	 * Time of the next automatic page turn, or 0 when none is scheduled.
	 */
	private long slideshowDeadline = 0L;
	/**
	 * Earliest time for the next status bar redraw. `drawStatusBar` sets it 950 ms ahead.
	 */
	private long statusRefreshTime = System.currentTimeMillis();
	/**
	 * Slideshow off (0) or on in modes 1 to 3. Mode m uses `slideshowDelays[m-1]`.
	 */
	public static int slideshowMode = 0;
	public static byte idleMinutes;
	public static byte breakMinutes;
	static byte lineSpacing;
	static boolean tabsOfFour;
	private static byte fontFlag;
	private static byte alignMode;
	private static int fontId;
	public static byte lightTime;
	static boolean wordWrap;
	static boolean indentParagraphs;
	static boolean keepBlankLines;
	static boolean keepLeadingSpaces;
	static boolean margins;
	static byte statusBarMode;
	static boolean inverted;
	static boolean showCutMark;
	static boolean showMoreArrow;
	static boolean hideControlChars;
	static boolean italic;
	/**
	 * Delay in milliseconds per text line for each slideshow mode. It is multiplied by
	 * `Pager.linesPerPage`, and the menu edits it between 100 and 2000 in steps of 100.
	 */
	private static int[] slideshowDelays = new int[3];
	public static byte backgroundColorIndex;
	public static byte textColorIndex;
	/**
	 * Fields of the dialog opened by `Toolkit.openDialog`. `dialogClosed` reads them and clears
	 * them, and `dialogId` chooses how the result is handled.
	 */
	public static TextField dialogField;
	public static TextField dialogSecondField;
	public static byte dialogId;
	public static ChoiceGroup dialogChoices;
	public static int nameScroll = 0;
	public static long q = 0L;
	/**
	 * Folder or entry name to select again when the file menu is redrawn, for example the folder
	 * just left after going up.
	 */
	private String selectedEntry = "";
	private Thread worker = null;
	/**
	 * Set by `requestExit`. The next `paint` call on the canvas exits the MIDlet.
	 */
	private static boolean exitRequested = false;
	/**
	 * Set once the fatal error alert is shown. When the canvas becomes visible again, `showNotify`
	 * exits.
	 */
	private boolean errorShown = false;
	/**
	 * True once a book has finished loading. `shutdown` saves the options only in that case.
	 */
	private boolean fileLoaded = false;
	private boolean largeScreen;
	/**
	 * Width of the menu box, and width of the right-hand column holding the side labels. Both are
	 * set in state 4 from the screen size.
	 */
	public static int menuWidth;
	public static int sideWidth;
	public static int statusHeight;
	/**
	 * Wakes the worker early from its timed wait. Nearly every change of `workerState` is followed
	 * by `waiter.signal()`.
	 */
	private Signal waiter = new Signal();

	/**
	 * Builds the screen and makes it current. Any exception during setup goes to `fatalError`,
	 * which adds the startup phase reached.
	 */
	public ReaderCanvas()
	{
		try
		{
			init();
			Display.getDisplay(MIDlet1.instance).setCurrent(this);
		}
		catch (Exception ex)
		{
			fatalError(ex.toString() + ex.getMessage());
		}
	}

	/**
	 * Copies an image onto the shared screen image at the given offset, then flushes only that
	 * rectangle to the display.
	 */
	private void blit(int xOffset, int yOffset, Image image)
	{
		// Both the UI thread and the worker draw into screenImage, so every use of screenGraphics holds this lock.
		synchronized (screenImage)
		{
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			screenGraphics.drawImage(image, xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
		}
		// The flush is done after the lock is released, so the other thread can draw while the
		// display is updated.
		Toolkit.flush(xOffset, yOffset, image.getWidth(), image.getHeight());
	}

	/**
	 * Runs on the UI thread. Each `Toolkit.startupPhase` value marks a step that `fatalError`
	 * reports if something throws.
	 */
	private void init()
	{
		Toolkit.startupPhase = 1;

		Toolkit.collectGarbage();
		screenWidth = getWidth();
		screenHeight = getHeight();
		largeScreen = screenWidth >= 128;
		// The width is rounded up to a multiple of 8, so each pixel row is a whole number of
		// bytes, as the byte-row code in `drawMenuFrame` and `drawStatusBar` assumes.
		screenImage = Image.createImage(Toolkit.roundUpTo8(screenWidth), screenHeight);

		Toolkit.startupPhase = 20;
		screenExtImage = new ExtendedImage(screenImage);
		screenGraphics = screenImage.getGraphics();

		Toolkit.startupPhase = 21;

		int logoOffsetX, logoOffsetY, titleOffsetY, versionOffsetX, versionOffsetY;
		// Screens shorter than 80 pixels get slightly different splash offsets. The title is
		// always centred at 39 pixels left of the middle.
		if (screenHeight >= 80)
		{
			logoOffsetX = -34;
			logoOffsetY = -22;
			titleOffsetY = -34;
			versionOffsetX = 21;
			versionOffsetY = -22;
		}
		else
		{
			logoOffsetX = -33;
			logoOffsetY = -24;
			titleOffsetY = -31;
			versionOffsetX = 22;
			versionOffsetY = -21;
		}

		Image logo = Toolkit.loadImage("resource:res/middle.png");
		screenGraphics.drawImage(logo, screenWidth / 2 + logoOffsetX, screenHeight / 2 + logoOffsetY, Graphics.TOP | Graphics.LEFT);
		Image title = Toolkit.loadImage("resource:res/readmaniac.png");
		screenGraphics.drawImage(title, screenWidth / 2 - 39, screenHeight / 2 + titleOffsetY, Graphics.TOP | Graphics.LEFT);
		Image version = Toolkit.loadImage("resource:res/version.png");
		screenGraphics.drawImage(version, screenWidth / 2 + versionOffsetX, screenHeight / 2 + versionOffsetY, Graphics.TOP | Graphics.LEFT);

		Toolkit.startupPhase = 22;
		Toolkit.startupPhase = 2;

		// Asks for an immediate repaint so the splash is handled before the slower setup steps
		// run.
		repaint();
		serviceRepaints();
		splashTime = System.currentTimeMillis();
		Toolkit.collectGarbage();
		Toolkit.startupPhase = 3;

		MIDlet1.converter = new CharsetConverter();

		Toolkit.startupPhase = 4;

		// Screens at least 128 pixels wide get a larger message box and a taller status bar.
		if (largeScreen)
		{
			Toolkit.messageWidth = 96;
			Toolkit.messageHeight = 12;
			statusHeight = 8;
		}
		else
		{
			Toolkit.messageWidth = 80;
			Toolkit.messageHeight = 11;
			statusHeight = 7;
		}

		Toolkit.messageImage = Image.createImage(Toolkit.messageWidth, Toolkit.messageHeight);
		Toolkit.messageExtImage = new ExtendedImage(Toolkit.messageImage);
		Toolkit.messageGraphics = Toolkit.messageImage.getGraphics();

		// The status strip starts cleared. `drawStatusBar` redraws it and inverts its bytes as
		// needed.
		statusImage = Image.createImage(Toolkit.roundUpTo8(screenWidth), statusHeight);
		statusExtImage = new ExtendedImage(statusImage);
		statusGraphics = statusImage.getGraphics();
		statusGraphics.setGrayScale(0);

		// State 4 is set before the worker starts, so its first pass runs the startup case in
		// `run`.
		workerState = 4;
		waiter.signal();

		// The UI thread is raised to the highest priority and the worker is lowered to normal, so
		// key handling goes ahead of rendering.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		worker = new Thread(this);
		worker.start();
		worker.setPriority(Thread.NORM_PRIORITY);

		Toolkit.startupPhase = 5;
	}

	/**
	 * Чтение настроечных параметров.
	 * Так же при первом старте программы генерируются их значения по умолчанию.
	 */

	private boolean loadOptions()
	{
		idleMinutes = 10;
		breakMinutes = 30;
		tabsOfFour = true;
		fontId = Toolkit.defaultFontId;
		backgroundColorIndex = 0;
		textColorIndex = 1;
		lineSpacing = 1;
		alignMode = 0;
		fontFlag = 0;
		lightTime = 5;
		wordWrap = true;
		indentParagraphs = true;
		keepBlankLines = true;
		keepLeadingSpaces = true;
		margins = true;
		statusBarMode = 2;
		inverted = false;
		italic = false;
		showCutMark = true;
		showMoreArrow = false;
		hideControlChars = true;
		slideshowDelays[0] = 1200;
		slideshowDelays[1] = 900;
		slideshowDelays[2] = 600;
		bookPath = "resource:res/rmhelp.txt";
		boolean loadInterrupted = false;
		OpenFile store = null;
		try
		{
			store = PhoneFiles.open("options.dat");
			// The first byte must be the marker 58 that `saveOptions` writes. Otherwise the store
			// is closed and every value keeps its default.
			if (store.readByte() != 58)
			{
				store.close();
				throw new Exception();
			}

			idleMinutes = store.readByte();
			// Out-of-range values fall back to a default, not to the nearest limit. For example,
			// an `idleMinutes` of 25 becomes 10.
			if (idleMinutes < 0 || idleMinutes > 20)
				idleMinutes = 10;

			breakMinutes = store.readByte();
			if (breakMinutes < 0 || breakMinutes > 60)
				breakMinutes = 30;

			lineSpacing = store.readByte();
			if (lineSpacing < -2 || lineSpacing > 3)
				lineSpacing = 0;

			alignMode = store.readByte();
			if (alignMode < 0 || alignMode > 3)
				alignMode = 0;

			fontFlag = store.readByte();
			if (fontFlag < 0 || fontFlag > 1)
				fontFlag = 0;

			fontId = store.readInt();
			// An unknown font id is replaced by the default font. Inversion is then turned off,
			// both here and again at the later read.
			boolean fontKnown = Toolkit.fontIndex(fontId) != -1;
			if (!fontKnown)
			{
				fontId = Toolkit.defaultFontId;
				inverted = false;
			}

			backgroundColorIndex = store.readByte();
			textColorIndex = store.readByte();
			lightTime = store.readByte();
			wordWrap = store.readBoolean();
			indentParagraphs = store.readBoolean();
			keepBlankLines = store.readBoolean();
			keepLeadingSpaces = store.readBoolean();
			margins = store.readBoolean();
			statusBarMode = store.readByte();

			// The path is stored as a length followed by bytes, and the converter decodes them
			// back. A length of 0 keeps the help file path.
			int length = store.readInt();
			if (length > 0)
			{
				byte[] name = new byte[length];
				store.read(name, 0, length);
				bookPath = MIDlet1.converter.decode(0, false, (byte) 0, name, 0, length, false);
			}

			// Inversion is kept only when the stored font is known.
			inverted = store.readBoolean() && fontKnown;
			italic = store.readBoolean();
			showCutMark = store.readBoolean();
			showMoreArrow = store.readBoolean();
			tabsOfFour = store.readBoolean();
			hideControlChars = store.readBoolean();

			for (int index = 0; index < 3; ++index)
			{
				// Slideshow delays below 100 ms are raised to 100.
				slideshowDelays[index] = store.readInt();
				if (slideshowDelays[index] < 100)
					slideshowDelays[index] = 100;
			}

			loadInterrupted = store.readBoolean();

			store.close();
		}
		catch (Exception ex)
		{
			if (store != null)
				store.close();
		}

		// Reading positions are reset here. `readPositions` fills them in per book when the file
		// opens.
		pageStart = 0;
		furthestPosition = 0;
		Toolkit.setLight(lightTime > 0);
		return loadInterrupted;
	}

	/**
	 * Dispatches the soft commands: EXIT quits, OK and CANCEL finish the open dialog through
	 * `dialogClosed`, and ITEM commands go to `Toolkit` by label.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		if (command.getCommandType() == Command.EXIT)
			MIDlet1.exit();
		else if (command.getCommandType() == Command.OK)
			dialogClosed(true);
		else if (command.getCommandType() == Command.CANCEL)
			dialogClosed(false);
		else if (command.getCommandType() == Command.ITEM)
			Toolkit.itemCommand(command.getLabel());
	}

	/**
	 * A held key is treated as repeated presses, so its presses come quickly and `registerScroll`
	 * accelerates.
	 */
	protected final void keyRepeated(int key)
	{
		keyPressed(key);
	}

	/**
	 * Учитываем повторные нажатия: чем чаще листаем, тем больше шаг.
	 */
	private void registerScroll()
	{
		// A press more than 500 ms after the previous one resets the speed to 0. Quicker presses
		// raise it by 1 + speed/5, giving 0, 1, 2, 3, 4, 5, 7, 9, 11, 14 and so on.
		scrollRequested = true;

		long time = System.currentTimeMillis();
		if (time > scrollDeadline)
			scrollSpeed = 0;
		else
			scrollSpeed += 1 + scrollSpeed / 5;

		scrollDeadline = time + 500L;
	}

	/**
	 * Pressing the key of the running mode stops the slideshow. Any other mode starts at once,
	 * because a deadline of now lets the next idle pass turn the page.
	 */
	private final void toggleSlideshow(int mode)
	{
		if (slideshowMode == mode)
		{
			slideshowMode = 0;
			slideshowDeadline = 0L;
			// With statusBarMode == 0 there is no status bar, so a message is shown for 1 s instead.
			if (statusBarMode == 0)
			{
				Toolkit.showMessage(Toolkit.texts[28]);
				messageDeadline = System.currentTimeMillis() + 1000L;
			}
		}
		else
		{
			slideshowMode = mode;
			// With no status bar, the first automatic turn is delayed by a second so the mode
			// message can be read.
			slideshowDeadline = System.currentTimeMillis();
			if (statusBarMode == 0)
			{
				Toolkit.showMessage(Toolkit.texts[29] + mode);
				slideshowDeadline += 1000L;
			}
		}
	}

	/**
	 * Runs on the UI thread. It only records what was pressed and wakes the worker, which does the
	 * actual work. The third argument to `isKey` tells it whether a menu is open.
	 */
	protected final void keyPressed(int keyCode)
	{
		lastActivity = System.currentTimeMillis();
		Toolkit.setLight(lightTime > 0);
		// The special action key counts only while a menu is open.
		boolean inMenu = workerState == 3;
		if (Toolkit.isKey("UP", keyCode, inMenu))
		{
			pendingAction = 1;
			registerScroll();
		}
		else if (Toolkit.isKey("DOWN", keyCode, inMenu))
		{
			pendingAction = 2;
			registerScroll();
		}
		else if (Toolkit.isKey("CANCEL", keyCode, inMenu))
			pendingAction = 4;
		else if (Toolkit.isKey("SELECT", keyCode, inMenu))
			pendingAction = 3;
		else if (Toolkit.isKey("STATISTICS", keyCode, false))
			pendingAction = 5;
		else if (Toolkit.isKey("GOTO", keyCode, false))
			pendingAction = 7;
		else if (Toolkit.isKey("SPECIALACTION", keyCode, false) && workerState == 3)
			pendingAction = 8;
		else if (Toolkit.isKey("SLIDESHOW1", keyCode, false))
			toggleSlideshow(1);
		else if (Toolkit.isKey("SLIDESHOW2", keyCode, false))
			toggleSlideshow(2);
		else if (Toolkit.isKey("SLIDESHOW3", keyCode, false))
			toggleSlideshow(3);
		else if (Toolkit.isKey("SEARCH", keyCode, false))
		{
			// Pressing search during an active search cancels it and clears the text. The same
			// press then falls through to the idle branch and opens the search dialog.
			synchronized (stateLock)
			{
				if (workerState == 13 && workerStep == 1)
				{
					pager.cancelJob();
					workerState = 0;
					searchText = "";
				}
			}
			if (workerState == 0)
			{
				// With no previous search text, the position menu is drawn as a background and the
				// search dialog opens. Otherwise the press repeats the last search from just after
				// the previous hit.
				if (searchText.equals(""))
				{
					settingsChanged = false;
					showPositionMenu(true);
					pendingAction = 0;
					Toolkit.openDialog(Toolkit.texts[56], 4, searchText, (byte) 4);
				}
				else
				{
					// Moving one character past the last hit stops the search from finding the
					// same match again. 0 means the search starts from the beginning.
					if (searchPosition > 0)
						searchPosition++;
					// The search starts before the state says so, so the worker cannot take the
					// previous hit as its result.
					pager.startSearch(searchText, searchPosition);
					workerState = 13;
					workerStep = 0;
					waiter.signal();
				}
			}
		}
		else if (Toolkit.isKey("DELAYPAGE", keyCode, false))
			slideshowDeadline += 3000L;
		// The worker is woken for every key, even one that matched nothing.
		waiter.signal();
	}

	/**
	 * Asks the pager which of its page buffers can hold the menu for the current position, and
	 * draws the menu there.
	 */
	private void selectPageBuffer()
	{
		int index = pager.menuBuffer(pageStart);
		pageImage = pager.pageImages[index];
		pageExtImage = pager.pageExtImages[index];
		pageGraphics = pager.pageGraphics[index];
	}

	/**
	 * Рисуем рамку меню поверх затенённой страницы.
	 */
	private void drawMenuFrame()
	{
		// Opening a menu cancels any pending message timeout.
		messageDeadline = 0L;
		selectPageBuffer();
		pageGraphics.setClip(0, 0, screenWidth, screenHeight);
		pageGraphics.setClip(0, 0, screenWidth, screenHeight);
		pageExtImage.clear((byte) 0);

		// Шахматный узор для затенения фона
		int rowBytes = pageImage.getWidth() / 8;
		// Two byte rows of opposite bit patterns. Each `setPixels` call writes both, which shades
		// the whole page in alternating dots.
		byte[] pattern = new byte[rowBytes * 2];
		for (int x = 0; x < rowBytes; x++)
		{
			pattern[x] = -86;
			pattern[x + rowBytes] = 85;
		}
		for (int y = 0; y < screenHeight; y += 2)
			pageExtImage.setPixels(pattern, 0, y, rowBytes * 8, 2);

		// The menu box is filled white and then outlined in black. The label boxes sit at the same
		// heights that `drawMenuTitles` uses for its two labels.
		pageGraphics.setGrayScale(255);
		pageGraphics.fillRect(2, 4, menuWidth - 2, screenHeight - 6);
		pageGraphics.fillRect(2, 2, menuWidth - 3, 2);
		pageGraphics.setGrayScale(0);
		pageGraphics.drawLine(2, 2, menuWidth - 2, 2);
		pageGraphics.drawLine(2, 2, 2, screenHeight - 3);
		pageGraphics.drawLine(2, screenHeight - 3, menuWidth - 5, screenHeight - 3);
		pageGraphics.drawLine(menuWidth - 2, 2, menuWidth - 2, screenHeight - 6);
		pageGraphics.drawLine(3, screenHeight - 2, menuWidth - 2, screenHeight - 2);
		pageGraphics.drawLine(menuWidth - 6, screenHeight - 2, menuWidth - 2, screenHeight - 6);
		pageGraphics.drawLine(menuWidth - 7, screenHeight - 2, menuWidth - 3, screenHeight - 6);
		pageGraphics.drawLine(menuWidth - 1, 4, menuWidth + 1, 4);
		pageGraphics.drawLine(menuWidth - 1, 5, menuWidth + 1, 5);
		pageGraphics.drawLine(menuWidth, 4, menuWidth, screenHeight - 5);
		pageGraphics.drawLine(menuWidth + 1, 4, menuWidth + 1, screenHeight - 5);
		pageGraphics.drawLine(menuWidth - 2, screenHeight - 2, menuWidth + 1, screenHeight - 5);
		pageGraphics.drawLine(menuWidth - 3, screenHeight - 2, menuWidth, screenHeight - 5);
		pageGraphics.drawLine(menuWidth - 4, screenHeight - 2, menuWidth - 1, screenHeight - 5);
		Toolkit.drawLabelBox(pageGraphics, screenHeight - 15 - uiFont.height * 2);
		Toolkit.drawLabelBox(pageGraphics, screenHeight - 9 - uiFont.height);
	}

	/**
	 * Copies the prepared frame to the screen, then centres the two labels in the right-hand
	 * column and draws the title over an inverted bar.
	 */
	private void drawMenuTitles(String title, String leftLabel, String rightLabel)
	{
		synchronized (screenImage)
		{
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			screenGraphics.drawImage(pageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			int firstY = screenHeight - 15 - uiFont.height * 2;
			int secondY = screenHeight - 9 - uiFont.height;
			// Centring in the column: with screenWidth 101, sideWidth 32 and a label 20 pixels
			// wide, x = 101 - 2 - 16 - 10 = 73.
			uiFont.drawString(screenGraphics, screenWidth - 2 - sideWidth / 2 - uiFont.stringWidth(leftLabel) / 2, firstY + 2, leftLabel);
			uiFont.drawString(screenGraphics, screenWidth - 2 - sideWidth / 2 - uiFont.stringWidth(rightLabel) / 2, secondY + 2, rightLabel);
			uiFont.drawString(screenGraphics, 4, 4, title);
			Toolkit.invert(3, 3, menuWidth - 5, uiFont.height + 2, screenExtImage);
		}
	}

	/**
	 * Clears the list area and draws up to `menuRows` items starting at `menuTop`. Arrows show
	 * when more items lie above or below. The selected row is then inverted and the whole screen
	 * flushed.
	 */
	private void drawMenuItems()
	{
		synchronized (screenImage)
		{
			int row = 0;
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			screenGraphics.setGrayScale(255);
			screenGraphics.fillRect(4, 12, menuWidth - 7, screenHeight - 18 + 1);
			screenGraphics.fillRect(4, screenHeight - 5, menuWidth - 8, 1);
			screenGraphics.fillRect(4, screenHeight - 4, menuWidth - 9, 1);
			for (; row < menuRows && row + menuTop < menuTexts.length; row++)
				uiFont.drawString(screenGraphics, 6, 8 + uiFont.height + row * (uiFont.height + 1), menuTexts[row + menuTop]);
			if (menuTop > 0)
				uiFont.drawBytes(screenGraphics, menuWidth - 10, 8 + uiFont.height, UP_ARROW, 0, 1, false);
			if (menuTop + menuRows < menuTexts.length)
				uiFont.drawBytes(screenGraphics, menuWidth - 10, 8 + uiFont.height + (uiFont.height + 1) * (menuRows - 1), DOWN_ARROW, 0, 1, false);
		}
		Toolkit.invertMenuRow();
		Toolkit.flushAll();
	}

	/**
	 * The two inversions first restore the old row and then highlight the new one. The flush
	 * covers the three rows around the new row, which include the old row because the selection
	 * moves by one row here.
	 */
	private void moveSelection(int item)
	{
		Toolkit.invertMenuRow();
		menuRow = item;
		Toolkit.invertMenuRow();
		Toolkit.flush(4, 7 + uiFont.height + (uiFont.height + 1) * (menuRow - 1), menuWidth - 7, (uiFont.height + 1) * 3);
	}

	/**
	 * Cancelling the pager job keeps rendering from competing with the menu. `workerStep` holds
	 * the menu id that the worker's menu case switches on.
	 */
	private void openMenu(int menu, String[] items, int selected)
	{
		pager.cancelJob();
		workerState = 3;
		workerStep = menu;
		menuTexts = items;
		menuRow = selected;
		menuTop = 0;
		// Scroll so the selection falls inside the menuRows visible rows. For example, with menuRows = 5 and
		// selected = 7 this gives menuTop = 3 and menuRow = 4. menuTop+menuRow is always the absolute item index.
		while (menuRow >= menuRows)
		{
			menuRow--;
			menuTop++;
		}
	}

	/**
	 * Moves the worker into menu state and shows the six main items. `selected` highlights the
	 * item that opened the submenu being left, for example 1 when coming back from settings.
	 */
	private void showMainMenu(int selected)
	{
		pager.cancelJob();
		workerState = 3;
		waiter.signal();
		Toolkit.resetOverlay();
		String menuItems[] = new String[6];

		int count = 0;
		menuItems[count++] = Toolkit.texts[0];
		menuItems[count++] = Toolkit.texts[1];
		menuItems[count++] = Toolkit.texts[2];
		menuItems[count++] = Toolkit.texts[3];
		menuItems[count++] = Toolkit.texts[4];
		menuItems[count++] = Toolkit.texts[5];

		openMenu(0, menuItems, selected);
		drawMenuFrame();
		drawMenuTitles(Toolkit.texts[6], Toolkit.texts[7], Toolkit.texts[8]);
		drawMenuItems();
	}

	/**
	 * Lists `Toolkit.currentFolder` and builds four fixed items (three commands and a separator)
	 * followed by the folder entries. It highlights the remembered entry or the open book.
	 */
	private void showFileMenu()
	{
		Toolkit.resetOverlay();
		nameScroll = 0;
		Toolkit.listFolder();
		String menuItems[] = new String[Toolkit.fileListCount + 4];
		int folderLength = Toolkit.currentFolder.length();
		int currentLength = bookPath.length();
		boolean inFolder = bookPath.startsWith(Toolkit.currentFolder);
		int current = 0;
		// The search runs from the last entry backwards and stops at the first match. With no
		// match, the first entry is selected.
		for (int index = Toolkit.fileListCount - 1; index >= 0; index--)
		{
			// An entry matches when it is the remembered name, when `bookPath` is exactly the
			// folder plus the entry, or when the folder string has length 1 and the entry equals
			// the whole path.
			if (Toolkit.fileList[index].equals(selectedEntry)
					|| inFolder && folderLength + Toolkit.fileList[index].length() == currentLength && bookPath.endsWith(Toolkit.fileList[index])
					|| folderLength == 1 && Toolkit.fileList[index].equals(bookPath))
			{
				current = index;
				break;
			}
		}

		menuItems[0] = Toolkit.texts[31];
		menuItems[1] = Toolkit.texts[32];
		menuItems[2] = Toolkit.texts[104];
		menuItems[3] = "-----------";

		// Слишком длинные имена обрезаются и помечаются символом 0x88
		int maxWidth = menuWidth - 10;
		int cutWidth = maxWidth - uiFont.charWidth(CUT_MARK[0]);
		for (int index = 0; index < Toolkit.fileListCount; index++)
		{
			String name = MIDlet1.converter.encode(Toolkit.fileList[index]);
			int cut = name.length();
			if (uiFont.stringWidth(name) > maxWidth)
			{
				// The cut shrinks one character at a time until the shortened name plus the mark
				// fits `cutWidth`.
				for (; uiFont.stringWidth(name.substring(0, cut)) > cutWidth; cut--)
				{
				}
				name = name.substring(0, cut) + '\u0088';
				cut++;
			}
			menuItems[4 + index] = name;
		}

		// An empty folder selects the first command. Otherwise the selection is offset by the four
		// fixed items.
		if (Toolkit.fileListCount == 0)
			openMenu(1, menuItems, 0);
		else
			openMenu(1, menuItems, current + 4);
		drawMenuTitles(Toolkit.texts[33], Toolkit.texts[7], Toolkit.texts[8]);

		// The label box is placed three label heights above the bottom, but never higher than y =
		// 23.
		int boxY = screenHeight - 21 - uiFont.height * 3 - 5;
		if (boxY < 23)
			boxY = 23;
		synchronized (screenImage)
		{
			Toolkit.drawLabelBox(screenGraphics, boxY);
			uiFont.drawString(screenGraphics, screenWidth - 2 - sideWidth / 2 - uiFont.stringWidth(Toolkit.texts[34]) / 2, boxY + 2, Toolkit.texts[34]);

			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			// A filled rectangle one pixel down and right, covered by a white box with a black
			// outline, frames the free space figure.
			screenGraphics.fillRect(screenWidth - 1 - sideWidth, 5, sideWidth - 1, 4 + uiFont.height * 2);
			screenGraphics.setGrayScale(255);
			screenGraphics.fillRect(screenWidth - 2 - sideWidth, 4, sideWidth - 2, 3 + uiFont.height * 2);
			screenGraphics.setGrayScale(0);
			screenGraphics.drawRect(screenWidth - 2 - sideWidth, 4, sideWidth - 2, 3 + uiFont.height * 2);
			uiFont.drawString(screenGraphics, screenWidth - 2 - sideWidth / 2 - uiFont.stringWidth(Toolkit.texts[35]) / 2, 6, Toolkit.texts[35]);

			// Free space above 9999 KB is shown in MB. For example, 20000 KB shows "19Mb" and 5000
			// KB shows "5000Kb".
			int freeKb = PhoneFiles.freeSpace() / 1024;
			String free;
			if (freeKb > 9999)
				free = (freeKb / 1024) + "Mb";
			else
				free = freeKb + "Kb";
			uiFont.drawString(screenGraphics, screenWidth - 2 - sideWidth / 2 - uiFont.stringWidth(free) / 2, 6 + uiFont.height + 1, free);
		}

		drawMenuItems();
	}

	/**
	 * `selected` is the submenu item to highlight on return: 1 for text, 2 for display, 3 for
	 * alignment and 4 for slideshow.
	 */
	private void showSettingsMenu(int selected)
	{
		Toolkit.resetOverlay();
		String menuItems[] = new String[9];

		menuItems[0] = Toolkit.texts[12];
		menuItems[1] = Toolkit.texts[13];
		menuItems[2] = Toolkit.texts[15];
		menuItems[3] = Toolkit.texts[14];
		menuItems[4] = Toolkit.texts[83];
		// A value of 0 is shown with the `Toolkit.texts[89]` text instead of the number.
		if (lightTime != 0)
			menuItems[5] = Toolkit.texts[16] + lightTime;
		else
			menuItems[5] = Toolkit.texts[16] + Toolkit.texts[89];
		if (idleMinutes != 0)
			menuItems[6] = Toolkit.texts[17] + idleMinutes;
		else
			menuItems[6] = Toolkit.texts[17] + Toolkit.texts[89];
		if (breakMinutes != 0)
			menuItems[7] = Toolkit.texts[18] + breakMinutes;
		else
			menuItems[7] = Toolkit.texts[18] + Toolkit.texts[89];
		menuItems[8] = Toolkit.texts[4];

		openMenu(2, menuItems, selected);
		drawMenuTitles(Toolkit.texts[26], Toolkit.texts[7], Toolkit.texts[8]);

		drawMenuItems();
	}

	/**
	 * Each item shows the mode number and its per-line delay in milliseconds. The last item is
	 * Back.
	 */
	private void showSlideshowMenu(int selected)
	{
		Toolkit.resetOverlay();
		String menuItems[] = new String[4];

		for (int mode = 0; mode < 3; mode++)
			menuItems[mode] = Toolkit.texts[80] + (mode + 1) + Toolkit.texts[81] + slideshowDelays[mode];
		menuItems[3] = Toolkit.texts[4];

		openMenu(8, menuItems, selected);
		drawMenuTitles(Toolkit.texts[82], Toolkit.texts[7], Toolkit.texts[8]);

		drawMenuItems();
	}

	/**
	 * Adds the startup phase and the worker state to the text and shows an alert that stays until
	 * dismissed. State 14 has no case in `run`, so the worker stops working but keeps looping.
	 */
	private void fatalError(String description)
	{
		try
		{
			description = description + ",phase:" + Toolkit.startupPhase;
			description = description + ",task:" + workerState + '/' + workerStep;
			// `errorShown` makes `showNotify` exit once the alert is dismissed and the canvas
			// returns.
			Alert alert = new Alert("Fatal error", description, null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			Display.getDisplay(MIDlet1.instance).setCurrent(alert, this);
			errorShown = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		workerState = 14;
		waiter.signal();
	}

	/**
	 * With `redraw` true the menu is opened from the page, so pager work stops and a frame is
	 * drawn. With false it replaces the main menu in the frame already shown. The flag also
	 * decides where cancelling goes.
	 */
	private void showPositionMenu(boolean redraw)
	{
		if (redraw)
		{
			pager.cancelJob();
			workerState = 3;
			waiter.signal();
			drawMenuFrame();
		}
		Toolkit.resetOverlay();
		positionMenuFromMain = !redraw;
		String menuItems[] = new String[9];

		menuItems[0] = Toolkit.texts[19];
		menuItems[1] = Toolkit.texts[20];

		for (int index = 0; index < 5; ++index)
		{
			int number = index + 1;
			// A nonzero bookmark is marked with a star.
			if (bookmarks[index] != 0)
				menuItems[index + 2] = Toolkit.texts[21] + number + "*";
			else
				menuItems[index + 2] = Toolkit.texts[21] + number;
		}

		menuItems[7] = Toolkit.texts[22];
		menuItems[8] = Toolkit.texts[4];

		openMenu(3, menuItems, 0);
		drawMenuTitles(Toolkit.texts[23], Toolkit.texts[24], Toolkit.texts[25]);

		drawMenuItems();
	}

	/**
	 * Each label is built by `optionState` with its own index into the inversion string, and the
	 * line spacing is shown as a number.
	 */
	private void showTextMenu()
	{
		Toolkit.resetOverlay();
		String menuItems[] = new String[8];

		menuItems[0] = Toolkit.onOff(Toolkit.texts[36], optionState(wordWrap, 2));
		menuItems[1] = Toolkit.onOff(Toolkit.texts[37], optionState(indentParagraphs, 3));
		menuItems[2] = Toolkit.onOff(Toolkit.texts[38], optionState(keepBlankLines, 4));
		menuItems[3] = Toolkit.onOff(Toolkit.texts[39], optionState(keepLeadingSpaces, 5));
		menuItems[4] = Toolkit.onOff(Toolkit.texts[40], optionState(tabsOfFour, 6));
		menuItems[5] = Toolkit.texts[41] + lineSpacing;
		menuItems[6] = Toolkit.onOff(Toolkit.texts[42], optionState(hideControlChars, 7));
		menuItems[7] = Toolkit.texts[4];

		openMenu(5, menuItems, 0);
		drawMenuTitles(Toolkit.texts[43], Toolkit.texts[7], Toolkit.texts[8]);

		drawMenuItems();
	}

	/**
	 * Colour displays get two more items, for the background and text colours, before Back.
	 */
	private void showDisplayMenu(int selected)
	{
		Toolkit.resetOverlay();
		int count;
		if (Toolkit.colorDisplay)
		{
			displayBackIndex = 7;
			count = displayBackIndex + 1;
		}
		else
		{
			displayBackIndex = 5;
			count = displayBackIndex + 1;
		}
		String menuItems[] = new String[count];

		menuItems[0] = Toolkit.onOff(Toolkit.texts[44], optionState(margins, 8));
		menuItems[1] = Toolkit.statusBarLabel();
		menuItems[2] = Toolkit.onOff(Toolkit.texts[46] + Toolkit.bytesToString(CUT_MARK, 0, 1), showCutMark);
		menuItems[3] = Toolkit.onOff(Toolkit.texts[46] + Toolkit.bytesToString(DOWN_ARROW, 0, 1), showMoreArrow);
		menuItems[4] = Toolkit.onOff(Toolkit.texts[47], optionState(inverted, 9));
		if (Toolkit.colorDisplay)
		{
			menuItems[5] = Toolkit.texts[121];
			menuItems[6] = Toolkit.texts[122];
		}
		menuItems[displayBackIndex] = Toolkit.texts[4];

		openMenu(6, menuItems, selected);
		drawMenuTitles(Toolkit.texts[48], Toolkit.texts[7], Toolkit.texts[8]);

		drawMenuItems();
	}

	/**
	 * Items 0 and 1 are toggles and item 2 is a separator. Font names start at index 3, and Back
	 * comes last. The current font is selected, or item 0 when no id matches.
	 */
	private void showFontMenu()
	{
		Toolkit.resetOverlay();
		String menuItems[] = new String[Toolkit.fontCount + 1 + 3];

		menuItems[0] = Toolkit.onOff(Toolkit.texts[99], optionState(fontFlag != 0, 0));
		menuItems[1] = Toolkit.onOff(Toolkit.texts[108], optionState(!italic, 1));
		menuItems[2] = "-----------";

		int current = 0;
		for (int index = 0; index < Toolkit.fontCount; index++)
		{
			// Имя файла шрифта без пути и расширения
			int dot = Toolkit.fontFiles[index].indexOf(".", 0);
			// The name runs from after the last backslash to the first dot. For example,
			// "fonts\big.fnt" gives "big".
			if (dot < 0)
				dot = Toolkit.fontFiles[index].length();
			int slash = Toolkit.fontFiles[index].lastIndexOf('\\');
			if (slash < 0)
				slash = 0;
			else
				slash++;
			menuItems[index + 3] = Toolkit.fontFiles[index].substring(slash, dot);
			if (Toolkit.fontIds[index] == fontId)
				current = index + 3;
		}
		menuItems[Toolkit.fontCount + 3] = Toolkit.texts[4];
		fontBackIndex = Toolkit.fontCount + 3;

		openMenu(4, menuItems, current);
		drawMenuTitles(Toolkit.texts[49], Toolkit.texts[7], Toolkit.texts[8]);

		drawMenuItems();
	}

	private void showAlignMenu()
	{
		Toolkit.resetOverlay();
		String menuItems[] = new String[5];

		menuItems[0] = Toolkit.texts[94];
		menuItems[1] = Toolkit.texts[95];
		menuItems[2] = Toolkit.texts[96];
		menuItems[3] = Toolkit.texts[97];
		menuItems[4] = Toolkit.texts[4];

		openMenu(7, menuItems, alignMode);
		drawMenuTitles(Toolkit.texts[27], Toolkit.texts[7], Toolkit.texts[8]);

		drawMenuItems();
	}

	/**
	 * Replaces one item's text and redraws the whole list. The menu stays in the same place.
	 */
	private void setMenuItem(int index, String text)
	{
		Toolkit.invertMenuRow();
		menuTexts[index] = text;
		drawMenuItems();
	}

	/**
	 * Применяем изменённые настройки отображения; при необходимости страница перестраивается.
	 */
	private boolean applySettings()
	{
		Toolkit.resetOverlay();
		TextStyle font = null;
		pageImage = null;
		pageExtImage = null;
		pageGraphics = null;
		int textColor;
		int backColor;
		// With inversion on, the background and text palette entries swap roles.
		if (inverted)
		{
			textColor = Toolkit.palette[backgroundColorIndex];
			backColor = Toolkit.palette[textColorIndex];
		}
		else
		{
			backColor = Toolkit.palette[backgroundColorIndex];
			textColor = Toolkit.palette[textColorIndex];
		}
		// The break skips the relayout only when font, alignment, font flag, inverted and italic all match the
		// pager's settings, and either fixedColors there is nonzero or both colours match as well.
		unchanged:
		{
			if (fontId == pager.style.fontId && pager.style.alignment == alignMode
					&& pager.style.bold == fontFlag && pager.style.inverse == inverted
					&& pager.style.italic == italic)
			{
				if (pager.style.fixedColors != 0 || pager.style.background == backColor && pager.style.foreground == textColor)
					break unchanged;
			}
			Toolkit.showMessage(Toolkit.texts[50]);
			pager.dropPages();
			font = Toolkit.pageStyle(Toolkit.fontIndex(fontId), fontFlag, alignMode);
			settingsChanged = true;
		}
		if (settingsChanged)
		{
			try
			{
				// A failed relayout is ignored. `font` is still null when only `settingsChanged`
				// was set by a menu toggle.
				pager.relayout(font);
			}
			catch (Exception ex)
			{
			}
			writePositions();
		}
		saveOptions(false);
		if (book == null)
		{
			openFile("");
			return false;
		}
		return true;
	}

	/**
	 * Maps the selected menu row to a file name by skipping the four fixed items. Outside the
	 * program folder, the current folder is put in front.
	 */
	private String selectedFilePath()
	{
		if (!Toolkit.inProgramFolder())
			return Toolkit.currentFolder + Toolkit.fileList[menuTop + menuRow - 4];
		return Toolkit.fileList[menuTop + menuRow - 4];
	}

	/**
	 * Select, cancel and statistics keys all count as a request to stop a running job.
	 */
	private boolean cancelRequested()
	{
		return pendingAction == 3 || pendingAction == 4 || pendingAction == 5;
	}

	/**
	 * Called while a render is still running. A new scroll press drops it and restarts the turn in
	 * the direction of the last key, and the speed is raised by one more.
	 */
	private void handleScrollWhileLoading()
	{
		if (scrollRequested)
		{
			pager.abortRender();
			workerStep = 0;
			scrollRequested = false;
			if (pendingAction == 2)
				workerState = 1;
			if (pendingAction == 1)
				workerState = 10;
			scrollSpeed++;
		}
		// A cancel-type key stops the render and redisplays from the start of the book.
		if (cancelRequested())
		{
			Toolkit.showMessage(Toolkit.texts[115]);
			pendingAction = 0;
			pager.abortRender();
			workerStep = 0;
			workerState = 11;
			scrollSpeed = 0;
			scrollDeadline = System.currentTimeMillis();
			// Cancelling during a page turn keeps pageEnd as the furthest position and restarts at 0
			// through state 11.
			furthestPosition = pageEnd;
			pageStart = 0;
			pageEnd = 0;
		}
	}

	/**
	 * Only font ids 5 to 8 accept colour changes. For any other font a message is shown for two
	 * seconds, and state 20 then reopens the display menu at item 5.
	 */
	private boolean fontAllowsColors()
	{
		if (fontId >= 5 && fontId <= 8)
			return true;
		Toolkit.showMessage(Toolkit.texts[123]);
		messageDeadline = System.currentTimeMillis() + 2000L;
		workerState = 20;
		return false;
	}

	/**
	 * Состояние флага с учётом инверсии, заданной строкой ресурсов.
	 */
	private boolean optionState(boolean value, int index)
	{
		// The == test binds tighter than ^, so the value is flipped exactly when the character at
		// index in Toolkit.texts[118] is 'n'. Indices 0 to 9 are used, so that string needs at least ten
		// characters.
		return value ^ Toolkit.texts[118].charAt(index) == 'n';
	}

	/**
	 * Updates only the reading position at offset 1 and, when it grows, the furthest position
	 * right after it. These are the same offsets that `writePositions` uses.
	 */
	private void savePosition()
	{
		if (positionStore == null)
			return;

		synchronized (positionStore)
		{
			try
			{
				positionStore.seek(1);
				positionStore.writeInt(pageStart);
				if (pageStart > furthestPosition)
				{
					furthestPosition = pageStart;
					positionStore.writeInt(furthestPosition);
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Runs on the UI thread when a dialog's OK or Cancel is chosen. It takes the trimmed text,
	 * shows the canvas again, reads the choices only on OK, and handles the result by `dialogId`.
	 */
	private void dialogClosed(boolean save)
	{
		String entered;
		if (dialogField != null)
		{
			entered = dialogField.getString();
			entered = entered.trim();
		}
		else
			entered = null;
		Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.canvas);
		dialogField = null;

		boolean firstChoice = false;
		boolean secondChoice = false;
		if (save && dialogChoices != null)
		{
			firstChoice = dialogChoices.isSelected(0);

			if (dialogChoices.size() > 1)
				secondChoice = dialogChoices.isSelected(1);
		}
		dialogChoices = null;

		lastActivity = System.currentTimeMillis();
		setCommandListener(this);
		switch (dialogId)
		{
			case 0:
				if (save)
				{
					try
					{
						// Page number to offset: entering 3 gives (3 - 1) * 128 = 256. A number
						// below 1 becomes 0, and text that is not a number cancels the dialog.
						// State 16 applies the settings and then shows that position.
						pageStart = (Integer.valueOf(entered).intValue() - 1) * 128;
						if (pageStart < 0)
							pageStart = 0;
						workerState = 16;
						waiter.signal();
					}
					catch (Exception ex)
					{
						cancelDialog();
					}
				}
				else
					cancelDialog();
			break;
			case 1:
				// Open by name: an empty or cancelled name returns to the menu. Otherwise the
				// positions of the old book are saved first.
				if (!save || entered.equals(""))
				{
					workerState = 3;
					repaint();
				}
				else
				{
					writePositions();

					// A name that doesn't exist and has no dot is tried with each extension in
					// Toolkit.bookExtensions in turn. The first one that exists is used; otherwise the name is kept
					// as typed.
					if (!PhoneFiles.exists(entered) && entered.indexOf('.') < 0)
						for (int index = 0; index < Toolkit.bookExtensions.length; ++index)
						{
							String fn = entered + Toolkit.bookExtensions[index];
							if (PhoneFiles.exists(fn))
							{
								entered = fn;
								break;
							}
						}

					Toolkit.openedByName = true;
					applySettings();
					openFile(entered);
				}
			break;
			case 2:
				if (!save || entered.equals(""))
				{
					workerState = 3;
					repaint();
				}
				else
				{
					writePositions();

					// Download: the address and the second field are joined with "!". A suggested
					// save name is built, and the chain moves to the save dialog with id 3.
					downloadRequest = entered + "!" + dialogSecondField.getString();

					// The file name is the last URL segment. If Toolkit.hasBookExtension rejects it, its extension is
					// replaced with .txt: "dir/book.fb2" gives "book.txt". A name starting with a
					// dot keeps its form.
					int slash = entered.lastIndexOf('/');
					if (slash < 0)
						slash = -1;
					String name = entered.substring(slash + 1, entered.length());
					if (!Toolkit.hasBookExtension(name))
					{
						int dot = name.indexOf('.');
						if (dot > 0)
							name = name.substring(0, dot) + ".txt";
					}
					// When `Toolkit.hasDriveA` is set, the suggested name goes into the a:\Misc\
					// folder.
					if (Toolkit.hasDriveA)
						name = "a:\\Misc\\" + name;

					Toolkit.openDialog(Toolkit.texts[61], 4, name, (byte) 3);
				}
			break;
			case 3:
				if (!save || entered.equals(""))
				{
					workerState = 3;
					repaint();
				}
				else
				{
					// The first choice turns on HTML stripping, and the second removes search.txt
					// before the download.
					downloadStripHtml = firstChoice;
					removeSearchFile = secondChoice;

					// A new name without a dot gets ".txt".
					if (!PhoneFiles.exists(entered) && entered.indexOf('.') < 0)
						entered += ".txt";
					downloadFileName = entered;

					Toolkit.openedByName = true;
					// State 7 step 0 closes the current book and starts the download. The lock
					// keeps this change from racing with the worker's own state changes.
					synchronized (stateLock)
					{
						workerState = 7;
						workerStep = 0;
						waiter.signal();
					}
				}
			break;
			case 4:
				entered = entered.trim();
				if (!save || entered.equals(""))
				{
					cancelDialog();
				}
				else
				{
					// A new text starts from the beginning. Repeating the same text continues
					// after the previous hit.
					if (!searchText.equals(entered))
						searchPosition = 0;
					else
						if (searchPosition > 0)
							searchPosition++;

					searchText = entered;

					synchronized (stateLock)
					{
						// `leavePositionMenu` runs first, and the state is then set to 17, so the
						// settings are applied before the search starts.
						leavePositionMenu();
						workerState = 17;
						waiter.signal();
					}
				}
			break;
			case 5:
				if (!save || entered.equals(""))
				{
					workerState = 3;
					waiter.signal();
				}
				else
				{
					writePositions();

					// Web search: the entered text is URL-encoded into a request for a fixed
					// search address, using the charset from `Toolkit.texts[107]`. The result is
					// saved as search.txt without HTML stripping.
					downloadRequest = "http://search.example/cgi-bin/hax/search.cgi/rawsearch?charset=" + Toolkit.texts[107] +
						"&string=" + CharsetConverter.urlEncode(entered) + "!0";
					downloadFileName = "search.txt";
					downloadStripHtml = false;

					Toolkit.openedByName = true;
					synchronized (stateLock)
					{
						workerState = 7;
						workerStep = 0;
						waiter.signal();
					}
					Toolkit.flushAll();
				}
			break;
			// Delete confirmation: OK moves to state 15, which deletes the entry selected in the
			// file menu.
			case 7:
				if (!save)
				{
					workerState = 3;
					repaint();
				}
				else
				{
					workerState = 15;
					waiter.signal();
					Toolkit.flushAll();
				}
			break;
			default:
			break;
		}
	}

	/**
	 * Worker loop. It waits for a signal or a timeout, reads the state under the lock and handles
	 * one step of that state. Cases either continue the loop or break into the page-turn code at
	 * the end. Any exception goes to `fatalError`.
	 */
	public final void run()
	{
		while (!stopRequested)
		{
			// The wait is 100 ms in the statistics state and the file menu, and 500 ms otherwise.
			if (workerState != 12 && (workerState != 3 || workerStep != 1))
				waiter.await(500L);
			else
				waiter.await(100L);
			try
			{
				int state;
				synchronized (stateLock)
				{
					state = workerState;
				}

				// Any state other than idle, turning or redisplaying stops the slideshow.
				if (state != 0 && state != 1 && state != 11 && state != 10)
					slideshowMode = 0;

				// workerState is the worker's state and workerStep is the step inside it. 0 means idle on a page;
				// 1, 10 and 11 turn forward, turn back and redisplay at pageStart; 3 is a menu with workerStep as
				// its id; 4 is startup; 6 opens a file; 7 downloads; 12 shows statistics; 13
				// searches; 15 deletes; 16 and 17 apply settings before going to a page or
				// starting a search; 18 to 20 wait for a message to time out. States with no case,
				// such as 14 after a fatal error, just loop.
				switch (state)
				{
					case 0:
						// When a message times out, the page is redisplayed through state 11 so
						// the message disappears.
						if (messageDeadline != 0L && messageDeadline < System.currentTimeMillis())
						{
							workerState = 11;
							workerStep = 0;
							waiter.signal();
							messageDeadline = 0L;
							continue;
						}
						// A slideshow turn is a forward turn without acceleration, and the timer
						// restarts for the next page.
						if (slideshowMode != 0 && slideshowDeadline != 0L && slideshowDeadline < System.currentTimeMillis())
						{
							scrollSpeed = 0;
							workerState = 1;
							workerStep = 0;
							waiter.signal();
							restartSlideshowTimer();
							continue;
						}
						// The status bar is redrawn about once a second, at the top for mode 1 and
						// at the bottom for mode 2.
						if (statusRefreshTime < System.currentTimeMillis() && statusBarMode != 0)
						{
							drawStatusBar();
							if (statusBarMode == 1)
								blit(0, 0, statusImage);
							else
								blit(0, screenHeight - statusHeight, statusImage);
						}

						switch (pendingAction)
						{
							case 1:
								restartSlideshowTimer();
								// Up at the start of the book does nothing except clear the key.
								if (pageStart > 0)
								{
									workerState = 10;
									workerStep = 0;
									waiter.signal();
								}
								pendingAction = 0;
							break;
							case 2:
								restartSlideshowTimer();
								workerState = 1;
								workerStep = 0;
								waiter.signal();
								pendingAction = 0;
							break;
							case 3:
								// `settingsChanged` is cleared on entering the menus, so leaving
								// them relayouts only if an option was changed meanwhile.
								settingsChanged = false;
								showMainMenu(0);
								pendingAction = 0;
							break;
							case 4:
								settingsChanged = false;
								showPositionMenu(true);
								pendingAction = 0;
							break;
							case 5:
								workerState = 12;
								waiter.signal();
								pendingAction = 0;
							break;
							case 7:
								showPositionMenu(true);
								pendingAction = 0;
								// The goto dialog is prefilled with the current 1-based page. For
								// example, pageStart = 300 shows 300/128+1 = 3.
								Toolkit.openDialog(Toolkit.texts[55], 2, String.valueOf(pageStart / 128 + 1), (byte) 0);
							break;
							default:
							break;
						}

						Toolkit.tick();
						continue;
					// Forward and back turns go straight to the page-turn code after the switch.
					case 1:
					case 10:
					break;
					case 3:
					{
						Toolkit.tick();
						switch (pendingAction)
						{
							case 1:
								// In the file menu, moving the selection restarts long-name
								// scrolling from the beginning.
								if (workerStep == 1)
								{
									nameScroll = 0;
									Toolkit.pauseNameScroll(true);
								}

								// At the top of the window with more items above, the list pages
								// back by a full window: menuRows 5, menuTop 5, menuRow 0 gives
								// menuTop 0 and menuRow 4, so item 4 is selected.
								if (menuRow > 0)
									moveSelection(menuRow - 1);
								else
									if (menuTop > 0)
									{
										menuTop--;
										for (int step = 0; step < menuRows - 1 && menuTop > 0; ++step)
										{
											menuTop--;
											menuRow++;
										}
										drawMenuItems();
									}
									else
									{
										// From the first item the selection wraps to the last
										// item. For example, 9 items and 5 rows give menuTop 4 and
										// menuRow 4. With fewer items than rows, menuTop is 0 and
										// the row is clamped.
										menuTop = menuTexts.length - menuRows;
										if (menuTop < 0)
											menuTop = 0;
										menuRow = menuRows - 1;
										if (menuRow > menuTexts.length - 1)
											menuRow = menuTexts.length - 1;
										drawMenuItems();
									}

								pendingAction = 0;
							break;
							case 2:
								if (workerStep == 1)
								{
									nameScroll = 0;
									Toolkit.pauseNameScroll(true);
								}

								// Within the window the selection moves down one row, and the last
								// item wraps to the first.
								if (menuRow < menuRows - 1)
								{
									if (menuRow + menuTop < menuTexts.length - 1)
										moveSelection(menuRow + 1);
									else
									{
										menuTop = 0;
										menuRow = 0;
										drawMenuItems();
									}
								}
								else
								{
									// At the bottom of the window the list pages forward: 9 items,
									// 5 rows, menuTop 0 and menuRow 4 give menuTop 4 and menuRow
									// 1, so item 5 is selected.
									if (menuTop + menuRow < menuTexts.length - 1)
									{
										menuTop++;
										for (int step = 0; step < menuRows - 1 && menuTop < menuTexts.length - menuRows; ++step)
										{
											menuTop++;
											menuRow--;
										}
										drawMenuItems();
									}
									else
									{
										menuTop = 0;
										menuRow = 0;
										drawMenuItems();
									}
								}

								pendingAction = 0;
							break;
							// In menus, the statistics key acts like select.
							case 3:
							case 5:
							{
								switch (workerStep)
								{
									case 0:
									{
										switch (menuTop + menuRow)
										{
											case 0:
												showFileMenu();
											break;
											case 1:
												showSettingsMenu(0);
											break;
											case 2:
												showPositionMenu(false);
											break;
											case 3:
												// Main item 3 opens the built-in help text, and item
												// 4 returns to the page.
												applySettings();
												openFile("resource:res/rmhelp.txt");
											break;
											case 4:
												if (applySettings())
												{
													workerState = 11;
													workerStep = 0;
													waiter.signal();
												}
											break;
											case 5:
												requestExit();
											break;
											default:
											break;
										}
									}
									break;

									case 1:
									{
										// The first three file items open the open-by-name,
										// download and web-search dialogs. Item 3 is the separator
										// and does nothing.
										if (menuTop + menuRow == 0)
											Toolkit.openDialog(Toolkit.texts[53], 4, "", (byte) 1);
										else if (menuTop + menuRow == 1)
											Toolkit.openDialog(Toolkit.texts[54], 4, "", (byte) 2);
										else if (menuTop + menuRow == 2)
											Toolkit.openDialog(Toolkit.texts[105], 4, "", (byte) 5);
										else if (menuTop + menuRow == 3)
										{
										}
										else
										{
											int entry = menuTop + menuRow - 4;
											selectedEntry = "";
											// `Toolkit.phoneEntry` and `Toolkit.cardEntry` switch
											// to the phone or card root.
											if (Toolkit.fileList[entry].equals(Toolkit.phoneEntry))
											{
												Toolkit.currentFolder = ".";
												showFileMenu();
											}
											else if (Toolkit.fileList[entry].equals(Toolkit.cardEntry))
											{
												Toolkit.currentFolder = "4:\\";
												showFileMenu();
											}
											else if (Toolkit.fileList[entry].startsWith("\\"))
											{
												if (Toolkit.fileList[entry].equals("\\.."))
												{
													// Going up from the program folder or from the card
													// root lists "a:\", with the entry that leads back
													// selected.
													if (Toolkit.inProgramFolder())
													{
														selectedEntry = Toolkit.phoneEntry;
														Toolkit.currentFolder = "a:\\";
													}
													else if (Toolkit.currentFolder.equals("4:\\"))
													{
														selectedEntry = Toolkit.cardEntry;
														Toolkit.currentFolder = "a:\\";
													}
													else
													{
														// This goes to the parent folder and remembers the
														// folder just left so it is selected again.
														// "a:\books\sci\" gives selectedEntry "\sci" and currentFolder
														// "a:\books\". The search starts at length-2 to skip
														// the trailing backslash.
														int pos = Toolkit.currentFolder.lastIndexOf('\\', Toolkit.currentFolder.length() - 2);
														if (pos == -1)
														{
															selectedEntry = "\\" + Toolkit.currentFolder.substring(0, Toolkit.currentFolder.length() - 1);
															Toolkit.currentFolder = ".";
														}
														else
														{
															selectedEntry = Toolkit.currentFolder.substring(pos, Toolkit.currentFolder.length() - 1);
															Toolkit.currentFolder = Toolkit.currentFolder.substring(0, pos + 1);
														}
													}
												}
												else
												{
													// Entries starting with a backslash are folders. The
													// backslash is dropped and one is appended, so currentFolder
													// always ends in a backslash.
													if (Toolkit.inProgramFolder())
														Toolkit.currentFolder = Toolkit.fileList[entry].substring(1) + "\\";
													else
														Toolkit.currentFolder = Toolkit.currentFolder + Toolkit.fileList[entry].substring(1) + "\\";
												}
												showFileMenu();
											}
											else
											{
												// A plain file entry applies pending settings and
												// then opens the file.
												applySettings();
												openFile(selectedFilePath());
											}
										}
									}
									break;

									case 2:
									{
										switch (menuTop + menuRow)
										{
											case 0:
												showFontMenu();
											break;
											case 1:
												showTextMenu();
											break;
											case 2:
												showDisplayMenu(0);
											break;
											case 3:
												showAlignMenu();
											break;
											case 4:
												showSlideshowMenu(0);
											break;
											case 5:
												// These cycles match the ranges accepted in
												// loadOptions. lightTime runs 0 to 5, idleMinutes 0 to 20 in steps of
												// 5, breakMinutes 0 to 60 in steps of 10, and 0 shows the
												// Toolkit.texts[89] text.
												lightTime++;
												if (lightTime > 5)
													lightTime = 0;
												if (lightTime != 0)
													setMenuItem(5, Toolkit.texts[16] + lightTime);
												else
													setMenuItem(5, Toolkit.texts[16] + Toolkit.texts[89]);
											break;
											case 6:
												idleMinutes += 5;
												if (idleMinutes > 20)
													idleMinutes = 0;
												if (idleMinutes != 0)
													setMenuItem(6, Toolkit.texts[17] + idleMinutes);
												else
													setMenuItem(6, Toolkit.texts[17] + Toolkit.texts[89]);
											break;
											case 7:
												// Changing the break interval also restarts the
												// reminder timing.
												reminderTime = System.currentTimeMillis();
												breakMinutes += 10;
												if (breakMinutes > 60)
													breakMinutes = 0;
												if (breakMinutes != 0)
													setMenuItem(7, Toolkit.texts[18] + breakMinutes);
												else
													setMenuItem(7, Toolkit.texts[18] + Toolkit.texts[89]);
											break;
											case 8:
												showMainMenu(1);
											break;
											default:
											break;
										}
									}
									break;

									case 3:
									{
										switch (menuTop + menuRow)
										{
											case 0:
												Toolkit.openDialog(Toolkit.texts[55], 2, String.valueOf(pageStart / 128 + 1), (byte) 0);
											break;
											case 1:
												Toolkit.openDialog(Toolkit.texts[56], 4, searchText, (byte) 4);
											break;
											case 2:
											case 3:
											case 4:
											case 5:
											case 6:
												// Selecting a bookmark row stores the current
												// position in it and returns to the page. Cancelling
												// on the same row jumps to it instead.
												storeBookmark(menuTop + menuRow - 2);
												if (applySettings())
												{
													workerState = 11;
													workerStep = 0;
													waiter.signal();
												}
											break;
											case 7:
												gotoFurthest();
											break;
											case 8:
												showMainMenu(2);
											break;
											default:
											break;
										}
									}
									break;
									case 4:
									{
										switch (menuTop + menuRow)
										{
											case 0:
												// Each font toggle only marks `settingsChanged`. The
												// relayout happens when the menus are left through
												// `applySettings`.
												if (fontFlag != 0)
													fontFlag = 0;
												else
													fontFlag = 1;
												setMenuItem(0, Toolkit.onOff(Toolkit.texts[99], optionState(fontFlag != 0, 0)));
												settingsChanged = true;
											break;
											case 1:
												italic = !italic;
												setMenuItem(1, Toolkit.onOff(Toolkit.texts[108], optionState(!italic, 1)));
												settingsChanged = true;
											break;
											case 2:
											break;
											default:
												// The remaining rows are Back or a font. Fonts are
												// offset by the three items above them, and both
												// lead back to the settings menu.
												if (menuTop + menuRow == fontBackIndex)
												{
													showSettingsMenu(0);
												}
												else
												{
													fontId = Toolkit.fontIds[menuTop + menuRow - 3];
													// Choosing a font whose Toolkit.fontAllowsInversion entry is false also
													// turns inverted off.
													inverted &= Toolkit.fontAllowsInversion[menuTop + menuRow - 3];
													showSettingsMenu(0);
												}
											break;
										}
									}
									break;
									case 5:
									{
										switch (menuTop + menuRow)
										{
											case 0:
												wordWrap = !wordWrap;
												setMenuItem(0, Toolkit.onOff(Toolkit.texts[36], optionState(wordWrap, 2)));
												settingsChanged = true;
											break;
											case 1:
												indentParagraphs = !indentParagraphs;
												setMenuItem(1, Toolkit.onOff(Toolkit.texts[37], optionState(indentParagraphs, 3)));
												settingsChanged = true;
											break;
											case 2:
												keepBlankLines = !keepBlankLines;
												setMenuItem(2, Toolkit.onOff(Toolkit.texts[38], optionState(keepBlankLines, 4)));
												settingsChanged = true;
											break;
											case 3:
												keepLeadingSpaces = !keepLeadingSpaces;
												setMenuItem(3, Toolkit.onOff(Toolkit.texts[39], optionState(keepLeadingSpaces, 5)));
												settingsChanged = true;
											break;
											case 4:
												tabsOfFour = !tabsOfFour;
												setMenuItem(4, Toolkit.onOff(Toolkit.texts[40], optionState(tabsOfFour, 6)));
												settingsChanged = true;
											break;
											case 5:
												// lineSpacing cycles from -2 to 3, the range loadOptions
												// accepts.
												lineSpacing++;
												if (lineSpacing > 3)
													lineSpacing = -2;
												setMenuItem(5, Toolkit.texts[41] + lineSpacing);
												settingsChanged = true;
											break;
											case 6:
												hideControlChars = !hideControlChars;
												setMenuItem(6, Toolkit.onOff(Toolkit.texts[42], optionState(hideControlChars, 7)));
												settingsChanged = true;
											break;
											case 7:
												showSettingsMenu(1);
											break;
											default:
											break;
										}
									}
									break;
									case 6:
									{
										switch (menuTop + menuRow)
										{
											case 0:
												margins = !margins;
												setMenuItem(0, Toolkit.onOff(Toolkit.texts[44], optionState(margins, 8)));
												settingsChanged = true;
											break;
											case 1:
												statusBarMode++;
												if (statusBarMode > 2)
													statusBarMode = 0;
												setMenuItem(1, Toolkit.statusBarLabel());
												settingsChanged = true;
											break;
											case 2:
												showCutMark = !showCutMark;
												setMenuItem(2, Toolkit.onOff(Toolkit.texts[46] + Toolkit.bytesToString(CUT_MARK, 0, 1), showCutMark));
												settingsChanged = true;
											break;
											case 3:
												showMoreArrow = !showMoreArrow;
												setMenuItem(3, Toolkit.onOff(Toolkit.texts[46] + Toolkit.bytesToString(DOWN_ARROW, 0, 1), showMoreArrow));
												settingsChanged = true;
											break;
											case 4:
												// When `uiFont.inversionAllowed` is false, a message
												// shows for two seconds, and state 18 then reopens
												// the display menu at item 4.
												if (!uiFont.inversionAllowed)
												{
													Toolkit.showMessage(Toolkit.texts[120]);
													messageDeadline = System.currentTimeMillis() + 2000L;
													workerState = 18;
												}
												else
												{
													inverted = !inverted;
													setMenuItem(4, Toolkit.onOff(Toolkit.texts[47], optionState(inverted, 9)));
													settingsChanged = true;
												}
											break;
											case 5:
												// On monochrome displays `displayBackIndex` is 5, so
												// item 5 is Back. The colour code is skipped and the
												// Back check below handles it.
												if (5 == displayBackIndex || !fontAllowsColors())
													break;
												// Both colour indexes cycle from 0 to 15, and 15
												// wraps to 0.
												backgroundColorIndex++;
												if (backgroundColorIndex >= 16)
													backgroundColorIndex = 0;
												drawMenuItems();
											break;
											case 6:
												if (fontAllowsColors())
												{
													textColorIndex++;
													if (textColorIndex >= 16)
														textColorIndex = 0;
													drawMenuItems();
												}
											break;
											default:
											break;
										}
										// The Back check is made after the switch, so it works for
										// both the colour and the monochrome layout.
										if (menuTop + menuRow == displayBackIndex)
											showSettingsMenu(2);
									}
									break;
									case 7:
										// Rows 0 to 3 set the alignment directly. Every choice,
										// including Back, returns to the settings menu with the
										// alignment item selected.
										if (menuTop + menuRow < 4)
										{
											alignMode = (byte)(menuTop + menuRow);
											settingsChanged = true;
										}
										showSettingsMenu(3);
									break;
									case 8:
									{
										int index = menuTop + menuRow;
										if (index < 3)
										{
											// Each press adds 100 ms, and 2000 wraps to 100.
											slideshowDelays[index] += 100;
											if (slideshowDelays[index] > 2000)
												slideshowDelays[index] = 100;
											setMenuItem(index, Toolkit.texts[80] + (index + 1) + Toolkit.texts[81] + slideshowDelays[index]);
										}
										else
											showSettingsMenu(4);
									}
									break;
									default:
									break;
								}
							}
							break;
							// Cancel in a menu returns to the parent menu at the item that opened
							// it. In the main menu it applies the settings and returns to the
							// page.
							case 4:
							{
								switch (workerStep)
								{
									case 0:
										if (applySettings())
										{
											workerState = 11;
											workerStep = 0;
											waiter.signal();
										}
									break;
									case 1:
										showMainMenu(0);
									break;
									case 2:
										showMainMenu(1);
									break;
									case 3:
										// Cancel in the position menu follows the highlighted row:
										// rows 2 to 6 jump to that bookmark and row 7 to the
										// furthest position. Any other row leaves the menu.
										if (cancelLeavesMenu)
											leavePositionMenu();
										else if (menuTop + menuRow >= 2 && menuTop + menuRow <= 6)
										{
											if (applySettings())
												gotoBookmark(menuTop + menuRow - 2);
										}
										else if (menuTop + menuRow == 7)
										{
											if (applySettings())
												gotoFurthest();
										}
										else
											leavePositionMenu();
									break;
									case 4:
										showSettingsMenu(0);
									break;
									case 5:
										showSettingsMenu(1);
									break;
									case 6:
										showSettingsMenu(2);
									break;
									case 7:
										showSettingsMenu(3);
									break;
									case 8:
										showSettingsMenu(4);
									break;
									default:
									break;
								}
							}
							break;
							case 8:
							{
								// The special action in the file menu asks to confirm deleting the
								// highlighted entry, but only for folder entries, not the fixed
								// items.
								int entry = menuTop + menuRow - 4;
								if (workerStep == 1 && entry >= 0)
									Toolkit.openDialog(Toolkit.texts[112], 4, Toolkit.texts[113] + Toolkit.fileList[entry] + Toolkit.texts[114], (byte) 7);
								pendingAction = 0;
							}
							break;
							default:
							break;
						}
						// The key is cleared after every menu pass, whether or not it was handled.
						pendingAction = 0;
						if (workerStep == 1)
							Toolkit.pauseNameScroll(false);
						Thread.currentThread();
						Thread.yield();
						continue;
					}
					case 4:
						Toolkit.startupPhase = 6;
						// The UI font and menu geometry depend on screen width. The right-hand
						// column is 39 pixels on large screens and 32 on small ones.
						if (largeScreen)
						{
							uiFont = new ResourceFont("resource:res/" + Toolkit.texts[86] + ".fnt", (byte) 0, false, (byte) 0, false);
							menuWidth = screenWidth - 38 - 7;
							sideWidth = 39;
						}
						else
						{
							uiFont = new ResourceFont("resource:res/" + Toolkit.texts[84] + ".fnt", (byte) 0, false, (byte) 0, false);
							menuWidth = screenWidth - 38;
							sideWidth = 32;
						}
						Toolkit.startupPhase = 7;
						// This is the number of menu rows that fit. For example, screenHeight = 80 and a font
						// height of 8 give (80-11-8)/9 = 6.
						menuRows = (screenHeight - 11 - uiFont.height) / (uiFont.height + 1);
						Toolkit.collectGarbage();
						Toolkit.setUiFont(uiFont);
						Toolkit.startupPhase = 8;
						// If the options say the last open never finished, the help file is opened
						// instead of that book.
						if (loadOptions())
							bookPath = "resource:res/rmhelp.txt";
						Toolkit.collectGarbage();
						Toolkit.startupPhase = 9;
						pager = new Pager(screenWidth, screenHeight);
						Toolkit.startupPhase = 10;
						workerState = 6;
						workerStep = 0;
						waiter.signal();
						setCommandListener(this);
						// Инициализация закончена, сразу переходим к открытию файла
					case 6:
					{
						// Step 0 opens the book, its position store and its layout in one pass.
						// Step 1 then polls until the pager is idle.
						switch (workerStep)
						{
							case 0:
								if (splashTime == 0L)
									Toolkit.showMessage(Toolkit.texts[51]);
								Toolkit.collectGarbage();

								searchText = "";

								if (splashTime != 0L)
								{
									// Only on the first open: if the path contains "STORAGE\" and
									// the rest of the path names an existing file, that shorter
									// path is used.
									int storage = bookPath.indexOf("STORAGE\\");
									if (storage >= 0)
									{
										String localName = bookPath.substring(storage + 8);
										if (PhoneFiles.exists(localName))
											bookPath = localName;
									}
								}

								// A path that is neither a resource nor an existing file is
								// replaced by the built-in not-found text.
								if (!Resources.isResource(bookPath) && !PhoneFiles.exists(bookPath))
									bookPath = "resource:res/nofile.txt";

								if (Toolkit.openedByName)
									Toolkit.fileOpened(bookPath);

								// The open is marked as in progress, and `saveOptions(false)`
								// clears the mark once loading ends. A crash in between makes the
								// next start open help.
								saveOptions(true);

								book = null;
								positionStore = null;
								Toolkit.collectGarbage();
								Toolkit.startupPhase = 11;
								try
								{
									// If opening throws, the not-found text is opened instead.
									book = OpenFile.open(bookPath);
								}
								catch (Exception ex)
								{
									bookPath = "resource:res/nofile.txt";
									book = OpenFile.open(bookPath);
								}
								Toolkit.startupPhase = 12;
								positionStore = PhoneFiles.open(OpenFile.positionStoreName(bookPath));
								Toolkit.startupPhase = 13;
								// A book from a file makes its folder the current one, so the file
								// menu opens there.
								if (!Resources.isResource(bookPath))
									Toolkit.currentFolder = PhoneFiles.folderOf(bookPath);
								Toolkit.startupPhase = 14;
								readPositions();
								Toolkit.startupPhase = 15;
								Toolkit.collectGarbage();
								pager.relayout(Toolkit.pageStyle(Toolkit.fontIndex(fontId), fontFlag, alignMode));
								Toolkit.startupPhase = 16;

								if (book.needsPreparation())
									pager.prepare();

								workerStep = 1;
							break;
							case 1:
							break;
							default:
								continue;
						}

						// Once loading ends, state 11 displays the page at the position read from
						// the store.
						if (pager.isIdle())
						{
							saveOptions(false);

							fileLoaded = true;
							workerState = 11;
							workerStep = 0;
							waiter.signal();

							// Заставка показывается не меньше двух секунд
							if (splashTime != 0L)
							{
								while (System.currentTimeMillis() - splashTime < 2000L)
								{
								}
								splashTime = 0L;
							}

							continue;
						}

						Toolkit.showMessage(Toolkit.texts[116]);

						int loaded = book.loadProgress();
						if (loaded >= 0)
							Toolkit.showProgress(loaded, -1, 0);

						// Cancelling a load closes the book and opens an empty path through state
						// 6.
						if (cancelRequested())
						{
							Toolkit.showMessage(Toolkit.texts[115]);
							pager.cancelJob();
							openFile("");
							pendingAction = 0;
						}
						continue;
					}
					case 7:
						lastActivity = System.currentTimeMillis();
						switch (workerStep)
						{
							// The current book and its store are closed before the target file is
							// deleted. A download starts only with at least 5000 bytes free.
							case 0:
								Toolkit.showMessage(Toolkit.texts[102]);
								pager.cancelJob();
								if (book != null)
								{
									book.close();
									book = null;
								}
								if (positionStore != null)
								{
									positionStore.close();
									positionStore = null;
								}
								PhoneFiles.delete(downloadFileName, true);
								if (removeSearchFile)
									PhoneFiles.delete("search.txt", true);
								if (PhoneFiles.freeSpace() < 5000)
								{
									applySettings();
									openFile("resource:res/nospace.txt");
									continue;
								}
								try
								{
									pager.startDownload(downloadRequest, PhoneFiles.open(downloadFileName), downloadStripHtml);
									workerStep = 1;
									lastProgress = 255;
									continue;
								}
								catch (Exception ex)
								{
									applySettings();
									openFile("resource:res/cantsave.txt");
									continue;
								}
							case 1:
								// When the job ends, `DownloadResult.code` chooses which file is
								// opened next.
								if (pager.isIdle())
								{
									// DownloadResult.code selects the outcome: 0 opens the downloaded file, 1
									// shows the no-space text, 2 shows the error text.
									switch (DownloadResult.code)
									{
										case 0:
											applySettings();
											openFile(downloadFileName);
											continue;
										case 1:
											applySettings();
											openFile("resource:res/nospace.txt");
											continue;
										case 2:
											applySettings();
											openFile("resource:res/bderror.txt");
											continue;
										default:
											continue;
									}
								}
								if (lastProgress != Pager.progress)
								{
									// The message shows the connecting text at progress 0, the
									// HTML-stripping text while stripping, and the loading text
									// otherwise.
									int message;
									if (Pager.progress == 0)
										message = 102;
									else if (Pager.strippingHtml)
										message = 103;
									else
										message = 58;
									Toolkit.showMessage(Toolkit.texts[message]);
									Toolkit.showProgress(Pager.progress, Pager.downloadLength, Pager.progressExtra);
									lastProgress = Pager.progress;
								}
								// Cancel stops the pager job, and polling goes on until the pager
								// reports idle.
								if (cancelRequested())
								{
									Toolkit.showMessage(Toolkit.texts[115]);
									pager.cancelJob();
									pendingAction = 0;
								}
								continue;
							default:
								continue;
						}
					case 11:
						// A due break reminder shows for two seconds through state 19 before the
						// page is redisplayed.
						if (Toolkit.reminderDue)
						{
							Toolkit.reminderDue = false;
							Toolkit.showMessage(Toolkit.texts[119]);
							messageDeadline = System.currentTimeMillis() + 2000L;
							workerState = 19;
							continue;
						}
					break;
					case 12:
						// Any key leaves the statistics and redisplays the page. Until then they
						// are redrawn on each pass.
						if (pendingAction != 0)
						{
							pendingAction = 0;
							workerState = 11;
							workerStep = 0;
							waiter.signal();
							continue;
						}
						Toolkit.drawStatistics();
						Toolkit.tick();
						continue;
					case 13:
						lastActivity = System.currentTimeMillis();
						switch (workerStep)
						{
							// Step 0 shows the searching message, and step 1 polls the pager.
							case 0:
								Toolkit.showMessage(Toolkit.texts[59]);
								workerStep = 1;
								lastProgress = 255;
								continue;
							case 1:
								if (pager.isIdle())
								{
									workerStep = 2;
									// No hit resets the search to the beginning and shows a
									// message for a second. A hit becomes the new page start and
									// the next search origin.
									if (pager.foundAt < 0)
									{
										searchPosition = 0;
										Toolkit.showMessage(Toolkit.texts[60]);
										Toolkit.pause(1000);
										workerState = 11;
										workerStep = 0;
										waiter.signal();
										continue;
									}
									searchPosition = pager.foundAt;
									pageStart = pager.foundAt;
									workerState = 11;
									workerStep = 0;
									waiter.signal();
									continue;
								}
								if (lastProgress != Pager.progress)
								{
									Toolkit.showProgress(Pager.progress, -1, 0);
									lastProgress = Pager.progress;
								}
								Toolkit.pause(500);
								// The cancel check takes the lock because `keyPressed` can change
								// the search state at the same time.
								synchronized (stateLock)
								{
									if (workerState == 13 && cancelRequested())
									{
										pager.cancelJob();
										workerState = 11;
										workerStep = 0;
										waiter.signal();
										pendingAction = 0;
									}
									continue;
								}
							default:
								continue;
						}
					case 15:
					{
						// The entry comes from the file menu selection. If it names the open book,
						// compared without case, the book is closed before the file is deleted.
						int entry = menuTop + menuRow - 4;
						Toolkit.flushAll();
						Toolkit.pause(100);
						Toolkit.showMessage(Toolkit.texts[52]);
						if (bookPath.toUpperCase().endsWith(Toolkit.fileList[entry].toUpperCase()))
						{
							pager.cancelJob();
							if (book != null)
							{
								book.close();
								positionStore.close();
								book = null;
								positionStore = null;
							}
							Toolkit.collectGarbage();
						}
						PhoneFiles.delete(selectedFilePath(), true);
						Toolkit.listFolder();
						workerState = 3;
						showFileMenu();
						continue;
					}
					// States 16 and 17 apply the settings first. 16 then shows the page at
					// `pageStart`, and 17 starts the search from `searchPosition`.
					case 16:
						if (applySettings())
						{
							workerState = 11;
							workerStep = 0;
							waiter.signal();
						}
						continue;
					case 17:
						if (applySettings())
						{
							workerState = 13;
							workerStep = 0;
							waiter.signal();
							pager.startSearch(searchText, searchPosition);
						}
						continue;
					case 18:
						// States 18 and 20 reopen the display menu at the item that caused the
						// message, and state 19 goes back to redisplaying the page.
						if (messageDeadline <= System.currentTimeMillis())
						{
							showDisplayMenu(4);
							pendingAction = 0;
						}
						continue;
					case 19:
						if (messageDeadline <= System.currentTimeMillis())
							workerState = 11;
						continue;
					case 20:
						if (messageDeadline <= System.currentTimeMillis())
						{
							showDisplayMenu(5);
							pendingAction = 0;
						}
						continue;
					default:
						continue;
				}

				// Листание страниц: состояния 1, 10 и 11
				messageDeadline = 0L;
				lastActivity = System.currentTimeMillis();
				switch (workerStep)
				{
					// Step 0 moves both offsets by the extra jump and then falls through to start
					// rendering in the same pass.
					case 0:
					{
						scrollRequested = false;
						pageTurnStart = System.currentTimeMillis();
						// The step skips extra text beyond the normal page turn. It is 0 for
						// scrollSpeed 0 or 1, 128 for 2 to 4, and 256 for 5 to 7. For example,
						// speed 5 gives (5+1)/3*128 = 256.
						int step = (scrollSpeed + 1) / 3 * 128;
						switch (workerState)
						{
							case 1:
								pageStart += step;
								pageEnd += step;
								// pageStart and pageEnd are kept within 0 and book.size.
								if (pageEnd > book.size)
									pageEnd = book.size;
								if (pageStart > book.size)
									pageStart = book.size;
								// While scrolling fast, the target page number is shown instead of
								// the normal message.
								if (scrollSpeed != 0)
								{
									Toolkit.showMessage(Toolkit.texts[57] + (pageStart / 128 + 1));
									showPageNumber = false;
								}
							break;
							case 10:
								pageStart -= step;
								pageEnd -= step;
								if (pageStart < 0)
									pageStart = 0;
								if (pageEnd < 0)
									pageEnd = 0;
								if (scrollSpeed != 0)
								{
									Toolkit.showMessage(Toolkit.texts[57] + (pageEnd / 128 + 1));
									showPageNumber = false;
								}
							break;
							default:
							break;
						}
						// A render still running is dropped so the new turn can start.
						workerStep = 1;
						if (!pager.isIdle())
							pager.abortRender();
					}
					break;
					case 1:
					break;
					case 2:
					{
						// Step 2 finishes a turn. It takes the rendered page's bounds, stamps the
						// status bar onto it, shows it and saves the position. It then starts the
						// pager on the next page in the reading direction and returns to idle.
						if (pager.isIdle())
						{
							pageStart = pager.pageStarts[pager.shownBuffer];
							pageEnd = pager.pageEnds[pager.shownBuffer];
							if (statusBarMode != 0)
							{
								pager.pageGraphics[pager.shownBuffer].setClip(0, 0, screenWidth, screenHeight);
								if (statusBarMode == 1)
									pager.pageGraphics[pager.shownBuffer].drawImage(statusImage, 0, 0, Graphics.TOP | Graphics.LEFT);
								else
									pager.pageGraphics[pager.shownBuffer].drawImage(statusImage, 0, screenHeight - statusHeight, Graphics.TOP | Graphics.LEFT);
							}
							blit(0, 0, pager.pageImages[pager.shownBuffer]);
							savePosition();
							switch (workerState)
							{
								case 1:
								case 11:
									pager.pageFrom(pageEnd);
								break;
								case 10:
									pager.pageTo(pageStart);
								break;
								default:
								break;
							}
							workerState = 0;
							pendingAction = 0;
							waiter.signal();
							showPageNumber = true;
							// The time the turn took is added to the slideshow deadline.
							slideshowDeadline += System.currentTimeMillis() - pageTurnStart;
							continue;
						}
						// While the render runs, load progress is shown, and new scroll or cancel
						// keys are handled.
						int loaded = book.loadProgress();
						if (loaded >= 0)
							Toolkit.showProgress(loaded, -1, 0);
						handleScrollWhileLoading();
						continue;
					}
					default:
						continue;
				}

				boolean announce = showPageNumber;
				// The render starts only when the pager is idle. Otherwise the step waits and
				// checks the keys.
				if (pager.isIdle())
				{
					workerStep = 2;
					waiter.signal();
					boolean moved = false;
					switch (workerState)
					{
						case 1:
							moved = pager.pageFrom(pageEnd);
						break;
						case 10:
							moved = pager.pageTo(pageStart);
						break;
						case 11:
							// A redisplay renders from `pageStart`, with `pageEnd` reset to it
							// first.
							pageEnd = pageStart;
							moved = pager.pageFrom(pageStart);
						break;
						default:
						break;
					}
					// When the pager reports no move, the page message is not shown.
					if (!moved)
						announce = false;
				}
				else
					handleScrollWhileLoading();

				if (announce)
					Toolkit.showMessage(Toolkit.texts[57]);
				showPageNumber = false;
			}
			catch (Exception ex)
			{
				fatalError(ex.toString() + "\n" + ex.getMessage());
			}
		}
	}

	/**
	 * Record layout: marker byte 50, `pageStart`, the furthest position, the alignment byte, then
	 * five int bookmarks. `savePosition` relies on `pageStart` at offset 1 and the furthest
	 * position at offset 5.
	 */
	private void writePositions()
	{
		if (positionStore == null)
			return;

		synchronized (positionStore)
		{
			try
			{
				positionStore.seek(0);
				positionStore.writeByte((byte) 50);
				positionStore.writeInt(pageStart);
				positionStore.writeInt(furthestPosition);
				positionStore.writeByte(alignMode);
				positionStore.writeInt(bookmarks[0]);
				positionStore.writeInt(bookmarks[1]);
				positionStore.writeInt(bookmarks[2]);
				positionStore.writeInt(bookmarks[3]);
				positionStore.writeInt(bookmarks[4]);
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Resets every field first, so a missing store or a bad marker starts at the beginning. On a
	 * short store, the values read before the failure are kept. Resources always use alignment 0.
	 * The full record is then written back.
	 */
	private void readPositions()
	{
		bookmarks[0] = 0;
		bookmarks[1] = 0;
		bookmarks[2] = 0;
		bookmarks[3] = 0;
		bookmarks[4] = 0;
		pageStart = 0;
		furthestPosition = 0;

		if (Resources.isResource(bookPath))
			alignMode = 0;

		if (positionStore == null)
			return;

		synchronized (positionStore)
		{
			try
			{
				positionStore.seek(0);
				if (positionStore.readByte() != 50)
					throw new Exception();

				pageStart = positionStore.readInt();
				if (pageStart < 0)
					pageStart = 0;

				furthestPosition = positionStore.readInt();

				alignMode = positionStore.readByte();
				if (alignMode < 0 || alignMode > 3)
					alignMode = 0;

				bookmarks[0] = positionStore.readInt();
				bookmarks[1] = positionStore.readInt();
				bookmarks[2] = positionStore.readInt();
				bookmarks[3] = positionStore.readInt();
				bookmarks[4] = positionStore.readInt();
			}
			catch (Exception ex)
			{
			}
		}
		writePositions();
	}

	/**
	 * Сохраняем настройки программы.
	 */
	private void saveOptions(boolean loading)
	{
		OpenFile store = null;
		try
		{
			store = PhoneFiles.open("options.dat");
			store.writeByte((byte) 58);
			store.writeByte(idleMinutes);
			store.writeByte(breakMinutes);
			store.writeByte(lineSpacing);
			store.writeByte(alignMode);
			store.writeByte(fontFlag);
			store.writeInt(fontId);
			store.writeByte(backgroundColorIndex);
			store.writeByte(textColorIndex);
			store.writeByte(lightTime);
			store.writeBoolean(wordWrap);
			store.writeBoolean(indentParagraphs);
			store.writeBoolean(keepBlankLines);
			store.writeBoolean(keepLeadingSpaces);
			store.writeBoolean(margins);
			store.writeByte(statusBarMode);

			// The path is written as a length followed by the converter-encoded bytes, the form
			// `loadOptions` decodes.
			int length = bookPath.length();
			store.writeInt(length);
			store.write(Toolkit.stringToBytes(MIDlet1.converter.encode(bookPath)), 0, length);

			store.writeBoolean(inverted);
			store.writeBoolean(italic);
			store.writeBoolean(showCutMark);
			store.writeBoolean(showMoreArrow);
			store.writeBoolean(tabsOfFour);
			store.writeBoolean(hideControlChars);

			for (int index = 0; index < 3; ++index)
				store.writeInt(slideshowDelays[index]);

			store.writeBoolean(loading);

			store.close();
			return;
		}
		catch (Exception ex)
		{
			if (store != null)
				store.close();
		}
	}

	/**
	 * Closes the current book and its store, then hands the open to state 6 step 0 under the lock.
	 * An empty path makes state 6 fall back to the not-found text unless it exists.
	 */
	private void openFile(String path)
	{
		Toolkit.resetOverlay();
		if (book != null)
		{
			pager.cancelJob();
			book.close();
			positionStore.close();
			book = null;
			positionStore = null;
		}
		bookPath = path;
		synchronized (stateLock)
		{
			workerState = 6;
			workerStep = 0;
			waiter.signal();
		}
	}

	/**
	 * Index 0 to 4. An out-of-range index is ignored by the catch, but the positions are still
	 * written.
	 */
	private void storeBookmark(int index)
	{
		try
		{
			bookmarks[index] = pageStart;
		}
		catch (Exception ex)
		{
		}
		writePositions();
	}

	/**
	 * Jumps to a stored bookmark through state 11, which renders from `pageStart`.
	 */
	private void gotoBookmark(int index)
	{
		pageStart = bookmarks[index];
		workerState = 11;
		workerStep = 0;
		waiter.signal();
	}

	private void gotoFurthest()
	{
		try
		{
			pageStart = furthestPosition;
			workerState = 11;
			workerStep = 0;
			waiter.signal();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Returns to the main menu at item 2 when the position menu came from there. Otherwise it
	 * applies the settings and redisplays the page.
	 */
	private void leavePositionMenu()
	{
		if (positionMenuFromMain)
			showMainMenu(2);
		else if (applySettings())
		{
			workerState = 11;
			workerStep = 0;
			waiter.signal();
		}
	}

	/**
	 * Like `leavePositionMenu`, except that coming from the main menu it only restores the menu
	 * state and repaints.
	 */
	private final void cancelDialog()
	{
		if (positionMenuFromMain)
		{
			workerState = 3;
			repaint();
		}
		else if (applySettings())
		{
			workerState = 11;
			workerStep = 0;
			waiter.signal();
		}
	}

	/**
	 * Exit is deferred to the next `paint`, so it runs on the UI thread.
	 */
	public static final void requestExit()
	{
		exitRequested = true;
		MIDlet1.canvas.repaint();
	}

	/**
	 * Saves the options and then stops the worker and waits for it to end. Only after that are the
	 * pager and the files released, so the worker no longer uses them.
	 */
	public final void shutdown()
	{
		setCommandListener(null);

		if (fileLoaded)
			saveOptions(false);

		if (worker != null)
		{
			stopRequested = true;

			try
			{
				waiter.signal();
				worker.join();
			}
			catch (Exception ex) {}
		}

		if (pager != null)
		{
			pager.cancelJob();
			pager.release();
			pager = null;
		}

		if (book != null)
			book.close();

		if (positionStore != null)
			positionStore.close();
	}

	protected final void paint(Graphics graphics)
	{
		// In idle reading state nothing is drawn here. In every other state the screen image is
		// copied.
		if (workerState != 0)
			graphics.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		if (exitRequested)
		{
			exitRequested = false;
			MIDlet1.exit();
		}
	}

	protected final void showNotify()
	{
		if (errorShown)
		{
			errorShown = false;
			MIDlet1.exit();
		}
	}

	/**
	 * Строка состояния: номер страницы, индикатор слайд-шоу и время.
	 */
	private void drawStatusBar()
	{
		int top = 0;
		statusExtImage.clear((byte) 0);
		int digitWidth;
		int lineY;
		if (largeScreen)
		{
			digitWidth = 5;
			lineY = 4;
		}
		else
		{
			digitWidth = 4;
			lineY = 3;
		}
		statusGraphics.setClip(0, 0, screenWidth, statusHeight);
		if (slideshowMode > 0)
		{
			// Bar length is 29 pixels times the remaining time over the full delay: a delay of 600
			// ms * 10 lines with 3000 ms left gives 14 pixels.
			int barStart = digitWidth * 10 + 2;
			int delay = slideshowDelays[slideshowMode - 1] * Pager.linesPerPage;
			int barEnd = (int) (barStart + 29L * (slideshowDeadline - System.currentTimeMillis()) / delay);
			if (barEnd > barStart + 29)
				barEnd = barStart + 29;
			statusGraphics.drawLine(barEnd, lineY + top, barStart, lineY + top);
			uiFont.drawString(statusGraphics, digitWidth * 9 + 2, 1 + top, Integer.toString(slideshowMode));
		}
		// Counter example: `pageStart` 300 in a book of size 1000 shows "3/8".
		uiFont.drawString(statusGraphics, 1, 1 + top, (pageStart / 128 + 1) + "/" + (book.size / 128 + 1));
		uiFont.drawString(statusGraphics, screenWidth - digitWidth * 6 - 4, 1 + top, Toolkit.clockText());
		statusRefreshTime = System.currentTimeMillis() + 950L;

		// Size is bytes per row times statusHeight rows. For example, a row width of 104 gives 13 bytes, and
		// 13*8 = 104 bytes for statusHeight = 8.
		int size = Toolkit.roundUpTo8(screenWidth) / 8 * statusHeight;
		byte[] pixels = new byte[size];
		statusExtImage.getPixelBytes(pixels, 0, 0, Toolkit.roundUpTo8(screenWidth), statusHeight);
		// The bar is drawn black on a cleared image, so every byte is inverted unless inverted is set, to
		// match the page colours.
		if (!inverted)
		{
			for (int index = 0; index < size; index++)
				pixels[index] ^= 0xffffffff;
		}
		statusExtImage.setPixels(pixels, 0, 0, Toolkit.roundUpTo8(screenWidth), statusHeight);
	}

	public final void wake()
	{
		waiter.signal();
	}

	/**
	 * The next automatic turn comes one full page delay from now: 900 ms per line times 12 lines
	 * is 10.8 s.
	 */
	private void restartSlideshowTimer()
	{
		if (slideshowMode != 0)
			slideshowDeadline = System.currentTimeMillis() + slideshowDelays[slideshowMode - 1] * Pager.linesPerPage;
	}

	/**
	 * Turns the slideshow off and clears its deadline, the same state `toggleSlideshow` leaves
	 * when stopping a mode.
	 */
	public final void stopSlideshow()
	{
		slideshowMode = 0;
		slideshowDeadline = 0L;
	}
}
