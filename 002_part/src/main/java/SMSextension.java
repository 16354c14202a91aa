/*
 * Runs a text-entry program for composing SMS on the device: a timed text box is the main screen,
 * and its commands open menus for drafts, contacts, emoticons, info and exit. commandAction
 * handles every command from every screen by testing the command first and then the screen that
 * sent it. Drafts live in a Vector that is mirrored to drafts.txt, and that file is rewritten in
 * full on each save. actDraftsId ties the edited text to one slot of that Vector, and
 * _copyButOnExitTxt holds the last saved text so exit can skip its prompt. A counter shown as
 * "Sent" is kept as decimal text in smscount.dat.
 */
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Light;
import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class SMSextension
extends MIDlet
implements CommandListener
{
	/**
	 * Runs once when the class loads, before the constructor. It draws the label near the bottom
	 * of a blank 104x80 image, centred on x 50, and copies the image straight to the screen's
	 * top-left corner as a splash.
	 */
	static
	{
		Image splash = Image.createImage (104, 80);
		ExtendedImage extSplash = new ExtendedImage (splash);
		Graphics g = splash.getGraphics ();
		g.setFont (Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.drawString ("SMS-Ext v0.69 ©'05", 50, 66, Graphics.TOP | Graphics.HCENTER);
		extSplash.blitToScreen (0, 0);
	}
    
    private Command _cmd_contactList;
    private Command _cmd_messageMenu;
    private Command _cmd_newline;
    private Command _cmd_emoticonMenu;
    private Command _cmd_helpMenu;
    private Command _cmd_setupMenu;
    private Command _cmd_exit;
    private Command _cmd_light;
	private Command _cmd_ok;
	private Command _cmd_delete;
	private Command _cmd_reset;
	private Command _cmd_back;
	private Command _cmd_yes;
	private Command _cmd_no;
	private Command _cmd_yes2;
	Display _display;
	TimedTextBox _txt;
	/**
	 * Text as of the last draft save, or empty; while the box still holds exactly this, exit quits
	 * without asking.
	 */
	String _copyButOnExitTxt;
	private Form _about;
	private Form _delete;
	private Form _exit;
	private Form _getNbr;
	private Form _exportFrm;
	private StringItem _txtItm;
	private Alert _alert;
	List _menu;
	ContactList contactList;
	private List _setupMenu;
	private MessageList _draftList;
	private final String DRAFTSFILE = "drafts.txt";
	private Vector _drafts;
	private boolean dl;
	/**
	 * Index in _drafts of the draft the box was saved to, or -1 when the text is not yet stored;
	 * saving overwrites that slot instead of appending.
	 */
	int actDraftsId;
	private String _language;
	private boolean _lightAn;
	/**
	 * Loaded from smscount.dat at start, shown on the info screen and zeroed by Reset.
	 */
	int sentCount;
	private EmoticonList _emoticonList;
	
	static SMSextension instance;

	public SMSextension ()
	{
		// Must be set before any TimedTextBox is built, because its TextBoxTimer reads this field in
		// its own constructor.
		instance = this;
		_display = Display.getDisplay (this);
	}

	/*-* MIDLet Lifecycle Methods *-*/

	public void startApp ()
	{
		//init variables:
		actDraftsId = -1;
		dl = false;
		_lightAn = true;
		Light.setLightOn();
		//----------
    	loadLanguage ("built-in");
		// The title is only a placeholder; the timer started inside TimedTextBox replaces it.
		_txt = new TimedTextBox ("--:--  SMS (1) 000", "", 1024, TextField.ANY);

		//menu commands:
		_txt.addCommand(_cmd_contactList);
		_txt.addCommand(_cmd_messageMenu);
		_txt.addCommand(_cmd_newline);
		_txt.addCommand(_cmd_emoticonMenu);
		_txt.addCommand(_cmd_helpMenu);
		_txt.addCommand(_cmd_light);
		_txt.addCommand(_cmd_exit);
		//----------

		_txt.setCommandListener (this);
		_display.setCurrent (_txt);
		_copyButOnExitTxt = "";

		contactList = new ContactList ();
		// Fills the title at once rather than waiting for the timer thread's first tick.
		_txt.titleRun ();
		loadMessages ();
		sentCount = getMessagesCount ();
	
		_emoticonList = new EmoticonList ();
	}

	public void pauseApp ()
	{
	}

	public void destroyApp (boolean unconditional)
	{
		_display.setCurrent (null);
		// Stops the once-a-second title timer so its thread no longer updates the box.
		_txt.cancel ();
		notifyDestroyed ();
	}

	public void commandAction (Command c, Displayable s)
	{		
		// Each branch below is a separate if, not an else chain, so every command is checked
		// against every case. The screen checks further down separate commands shared by several
		// forms, such as No and the second Yes.
		if (c == _cmd_newline)
		{
			_txt.insert ("\n", _txt.getCaretPosition ());
		}

		if (c == _cmd_messageMenu)
		{
			// The menu is rebuilt on each open, and the order of its entries fixes the indices 0
			// to 4 that the _menu branch below handles.
			_menu = new List ("Messages", Choice.IMPLICIT);
			_menu.addCommand (_cmd_back);
			_menu.setCommandListener (this);
			_menu.append ("Save draft", null);
			_menu.append ("Load draft...", null);
			_menu.append ("Export drafts", null);
			_menu.append ("Compress", null);
			_menu.append ("New message", null);
			_display.setCurrent (_menu);
		}

		if (c == _cmd_contactList)
		{
			_display.setCurrent (contactList);
		}

		if (c == _cmd_emoticonMenu)
		{
			_display.setCurrent (_emoticonList);
		}

		if (c == _cmd_setupMenu)
		{
			_display.setCurrent (_setupMenu);
		}

		if (c == _cmd_light)
		{
			if (_lightAn)
			{
				Light.setLightOff ();
			}
			else
			{
				Light.setLightOn ();
			}
			_lightAn = ! _lightAn;
		}

		if (c == _cmd_helpMenu)
		{
			_about = new Form ("Info & About");
			_txtItm = new StringItem ("", "SMS Extension\nVersion 0.69\n© 2005 by\njdoe\nSent: " + Integer.toString (sentCount) + "\n\nRead 'readme.txt' for help.");
			_about.append (_txtItm);
			_about.addCommand (_cmd_ok);
			_about.addCommand (_cmd_reset);
			_about.setCommandListener (this);
			_display.setCurrent (_about);
		}

		if (c == _cmd_exit)
		{
			String actTxt = _txt.getString ();

			// Quits at once when nothing would be lost: the box is empty or unchanged since the
			// last draft save.
			if (actTxt.equals (_copyButOnExitTxt) || actTxt.equals (""))
			{
				destroyApp (true);
			}
			else
			{
				_exit = new Form ("Exit");
				_txtItm = new StringItem ("", "Do you really want to exit?");
				_exit.addCommand (_cmd_yes2);
				_exit.addCommand (_cmd_no);
				_exit.append (_txtItm);
				_exit.setCommandListener (this);
				_display.setCurrent (_exit);
			}
		}

		if (s == _exit)
		{
			if (c == _cmd_yes2)
			{
				destroyApp (true);
			}
			if (c == _cmd_no)
			{
				_display.setCurrent (_txt);
			}
		}

		if (s == _about)
		{
			// Reset zeros the counter and rewrites smscount.dat but leaves the info screen open;
			// the title shows progress only while the write runs. Any other command returns to the
			// editor.
			if (c == _cmd_reset)
			{
				sentCount = 0;
				_about.setTitle ("Resetting...");
				setMessagesCount ();
				_about.setTitle ("Info & About");
			}
			else
			{
				_display.setCurrent (_txt);
			}
		}
		
		if (s == _menu)
		{
			int i = _menu.getSelectedIndex ();

			if (c == List.SELECT_COMMAND)
			{
				if (i == 0)
				{
					_menu.setTitle ("Saving SMS...");
					saveSingleMessage (_txt.getString ());
					// Remembering the saved text lets exit skip its prompt until the box is edited
					// again.
					_copyButOnExitTxt = _txt.getString ();
					_display.setCurrent (_txt);
					_txt.titleRun ();
				}

				if (i == 1)
				{
					_draftList = new MessageList (_drafts, "Drafts", true);
					_display.setCurrent (_draftList);
				}

				if (i == 2)
				{
					_exportFrm = new Form ("Export");
					_txtItm = new StringItem ("", "Export all messages?");
					_exportFrm.append (_txtItm);
					_exportFrm.addCommand (_cmd_yes2);
					_exportFrm.addCommand (_cmd_no);
					_exportFrm.setCommandListener (this);
					_display.setCurrent (_exportFrm);
				}

				if (i == 3)
				{
					compress ();
					_display.setCurrent (_txt);
				}

				if (i == 4)
				{ 
					_delete = new Form ("Create new message");
					_txtItm = new StringItem ("", "Save old message?");
					_delete.addCommand (_cmd_yes);
					_delete.addCommand (_cmd_no);
					_delete.append (_txtItm);
					_delete.setCommandListener (this);
					_display.setCurrent (_delete);
				}
			}
			if (c == _cmd_back)
			{
				_display.setCurrent (_txt);
			}
		}

		if (s == _delete)
		{
			// Every command on this form starts a new message: Yes saves the old text first, and
			// No discards it. Clearing actDraftsId makes the next save append a new draft rather
			// than overwrite the old one.
			if (c == _cmd_yes)
			{
				_delete.setTitle ("Saving old SMS...");
				saveSingleMessage (_txt.getString ());
			}
			_txt.setString ("");
			actDraftsId = -1;
			_copyButOnExitTxt = "";
			_display.setCurrent (_txt);
		}

		if (s == _exportFrm)
		{
			if (c == _cmd_yes2)
			{
				exportDrafts ();
				_display.setCurrent (_txt);
			}
			else
			{
				// Declining the export returns to the message menu, not to the editor.
				_display.setCurrent (_menu);
			}
		}
	}

	/*-* My own Methods *-*/

	private void loadMessages ()
	{
		_drafts = new Vector ();
		byte[] msg;

		try
		{
			File f = new File ();
			int drvHndl = f.open (DRAFTSFILE);
			int fLen = f.length (drvHndl);
			int start = 0;
			msg = new byte[fLen];
			f.read (drvHndl, msg, 0, fLen);
			f.close (drvHndl);
			// drafts are stored one after another, each terminated by '|'
			for (int i = 0; i < fLen; i ++)
			{
				// Example: the bytes "ab|c|de" give the drafts "ab" and "c". The trailing "de" has
				// no terminator and is dropped, and "||" would yield an empty draft.
				if (msg[i] == '|')
				{
					byte[] draft = new byte[i - start];
					System.arraycopy (msg, start, draft, 0, i - start);
					_drafts.addElement (new String (draft));
					start = i + 1;
				}
			}
		}
		catch (IOException ioe)
		{
			System.out.println ("Exception caught:" + ioe.getMessage ());
			// Any read error ends the program.
			destroyApp (true);
		}
	}

	void saveMessages ()
	{
		byte[] msg;
		
		try
		{
			File f = new File ();
			// Deleting first stops the tail of a longer old file from surviving behind the
			// rewritten list.
			if (File.exists (DRAFTSFILE) >= 0)
			{
				File.delete (DRAFTSFILE);
			}
			int drvHndl = f.open (DRAFTSFILE);
			for (int i = 0; i < _drafts.size (); i ++)
			{
				// Each draft is written with its '|' terminator, the format that loadMessages
				// splits on.
				String text = _drafts.elementAt (i).toString () + "|";
				msg = text.getBytes ();
				f.write (drvHndl, msg, 0, text.length ());
			}
			f.close (drvHndl);
		}
		catch (IOException ioe)
		{
			System.out.println ("Exception caught:" + ioe.getMessage ());
			destroyApp (true);
		}
	}

	void saveSingleMessage (String msg)
	{
		// Each save prepends a fresh date line, so an overwritten draft carries the time of its
		// latest save.
		String toSave = getDateAsString () + msg;

		// With no current draft the text is appended and becomes current. For example, with 3
		// drafts it lands at index 3 and actDraftsId becomes 3, so later saves overwrite that
		// slot.
		if (actDraftsId == -1)
		{
			_drafts.addElement (toSave);
			actDraftsId = _drafts.size () - 1;
		}
		else
		{
			_drafts.setElementAt (toSave, actDraftsId);
		}
		saveMessages ();
	}

	/**
	 * Removes draft nr and returns the index to show next: the one before it, or the last one when
	 * nr was 0. It returns -1 when the list is now empty or nr was out of range. Example: with 5
	 * drafts, deleting 0 leaves 4 and returns 3, and deleting 2 returns 1.
	 */
	int deleteSingleMessage (int nr)
	{
		
		if (nr >= 0 && nr < _drafts.size ())
		{
			_drafts.removeElementAt (nr);
			// Deleting the draft being edited unlinks the box and clears the saved copy, so the
			// next save appends and exit asks first.
			if (nr == actDraftsId)
			{
				actDraftsId = -1;
				_copyButOnExitTxt = "";
			}
			// Drafts above the removed one shift down by one, and the current index follows them;
			// for example, actDraftsId 3 with nr 1 becomes 2.
			if (nr < actDraftsId)
			{
				actDraftsId --;
			}
			if (_drafts.size () == 0)
			{
				return -1;
			}
			else
			{
				if (nr == 0)
				{
					return _drafts.size () - 1;
				}
				else
				{
					return nr - 1;
				}
			}			
		}
		return -1;
	}

	/**
	 * Builds "yyyy-MM-dd, HH:mm" plus a newline. With a four-digit year the date fills positions 0
	 * to 9, the hour 12 and 13 and the minute 15 and 16, which exportDrafts cuts out.
	 */
	static String getDateAsString ()
	{
		Calendar cal = Calendar.getInstance ();
		int hh, mi, dd, mo, yy;

		hh = cal.get (Calendar.HOUR_OF_DAY);
		mi = cal.get (Calendar.MINUTE);
		dd = cal.get (Calendar.DATE);
		// Calendar months count from 0, hence the +1.
		mo = cal.get (Calendar.MONTH) + 1;
		yy = cal.get (Calendar.YEAR);
		return Integer.toString (yy) + "-"
			   + number2DateString (mo) + "-"
			   + number2DateString (dd) + ", "
			   + number2DateString (hh) + ":"
			   + number2DateString (mi) + "\n";
	}

	/**
	 * Removes every space and upper-cases each character that begins a word, so "see you  soon"
	 * becomes "SeeYouSoon". Only ' ' counts as a separator, so line feeds stay, and empty text is
	 * left as is.
	 */
	private void compress ()
	{
		String str = "";
	
		char[] chars = _txt.getString ().toCharArray ();
		if (chars.length == 0)
		{
			return;
		}
		// A leading space is dropped here, and the loop then capitalizes the next character
		// because it follows a space.
		if (chars[0] != ' ')
		{
			str += Character.toUpperCase (chars[0]);
		}

		// drop spaces and capitalize the first letter of each word
		for (int i = 1; i < chars.length; i ++)
		{
			if (chars[i] == ' ')
			{
				;
			}
			else
			{
				if (chars[i - 1] == ' ')
				{
					str += Character.toUpperCase (chars[i]);
				}
				else
				{
					str += chars[i];
				}
			}
		}
		_txt.setString (str);	
	}

	private void exportDrafts ()
	{
		String newDrvName;
		String datestr = getDateAsString ();

		// Builds the archive name from fixed positions of the date string: "sms", the date, "_",
		// the hour, "-", the minute and ".txt".
		newDrvName = "sms" + datestr.substring (0, 10) + "_"
					 + datestr.substring (12, 14) + "-"
					 + datestr.substring (15, 17) + ".txt";

		try
		{
			// The list is reset only after the rename succeeds. If it throws, the drafts stay in
			// memory and in drafts.txt and nothing is reported; after a successful rename the next
			// save starts a new drafts.txt.
			File.rename (DRAFTSFILE, newDrvName);
			_drafts = new Vector ();
			actDraftsId = -1;
		}
		catch (IOException ioe)
		{
		}
	}

	/**
	 * Pads to two digits for the date string: 7 gives "07" and 12 gives "12".
	 */
	private static String number2DateString (int i)
	{
		if (i < 10)
		{
			return "0" + Integer.toString (i);
		}
		else
		{
			return Integer.toString (i);
		}
	}

	/**
	 * The argument is not read, and every Command gets a fixed English label. The third argument
	 * is the priority that orders the commands in the device menu, lower first.
	 */
	private void loadLanguage (String filename)
	{
		_cmd_contactList = new Command ("Contacts...", Command.SCREEN, 0);
		_cmd_messageMenu = new Command ("Messages...", Command.SCREEN, 1);
		_cmd_newline = new Command ("Line feed", Command.SCREEN, 2);
		_cmd_emoticonMenu = new Command ("Insert Emoticon", Command.SCREEN, 3);
		_cmd_helpMenu = new Command ("About", Command.SCREEN, 4);
		_cmd_setupMenu = new Command ("Setup", Command.SCREEN, 5);
		_cmd_exit = new Command ("Exit", Command.BACK, 10);
		_cmd_light = new Command ("Illumination", Command.SCREEN, 5);
		_cmd_ok = new Command ("OK", Command.OK, 0);
		_cmd_delete = new Command ("Delete", Command.SCREEN, 4);
		_cmd_reset = new Command ("Reset", Command.SCREEN, 2);
		_cmd_back = new Command ("Back", Command.BACK, 1);
		_cmd_yes = new Command ("Yes", Command.SCREEN, 1);
		_cmd_no = new Command ("No", Command.BACK, 1);
		_cmd_yes2 = new Command ("Yes", Command.SCREEN, 2);
	}

	/**
	 * Reads smscount.dat as decimal text; an empty file or a read error gives 0.
	 */
	private int getMessagesCount ()
	{
		try
		{
			File f = new File ();
			int drvHndl = f.open ("smscount.dat");
			int fLen = f.length (drvHndl);
			if (fLen == 0)
			{
				f.close (drvHndl);
				return 0;
			}
			byte[] b = new byte[fLen];
			f.read (drvHndl, b, 0, fLen);
			f.close (drvHndl);
			return Integer.parseInt (new String (b));
		}
		catch (IOException ioe)
		{
			System.out.println ("Exception caught:" + ioe.getMessage ());
		}
		return 0;
	}

	/**
	 * Writes sentCount as decimal text into a freshly replaced smscount.dat. A failed delete is
	 * ignored and a failed write is only logged, so the counter in memory keeps its new value
	 * either way.
	 */
	void setMessagesCount ()
	{
		File f = new File ();
		byte[] b;
		try
		{
			if (File.exists ("smscount.dat") >= 0)
			{
				File.delete ("smscount.dat");
			}
		}
		catch (IOException e)
		{
		}
		try
		{

			int drvHndl = f.open ("smscount.dat");
			b = Integer.toString (sentCount).getBytes ();
			f.write (drvHndl, b, 0, b.length);
			f.close (drvHndl);
		}
		catch (IOException ioe)
		{
			System.out.println ("Exception caught:" + ioe.getMessage ());
		}
	}
}
