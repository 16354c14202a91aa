/*
 * Reads the element lines from a bundled resource, parses them into parallel arrays indexed by
 * atomic number, and hands them to the table canvas, which is shown first. The search and info
 * forms are built from the same language setting. One listener switches among table, search and
 * info, and also exits. startApp builds everything once and returns at once on any later call, so
 * resuming after a pause keeps the current screens.
 */
package com.jb.mendelejew;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: reads the elements from /elements.txt (line n is element n:
 * symbol;name;group;period;mass;electrons per shell K..Q joined by dots) and shows the table.
 * Language ("pl" or else English), Vibration ("true" or else off) and MIDlet-Version come from the
 * application properties (the JAD).
 */
public class Mendelejew extends MIDlet implements CommandListener {

	private Display display;
	private GPeriodicTable table;
	private Search search;
	private Info info;
	private Command searchCommand, infoCommand, exitCommand, backCommand;

	protected void startApp() {
		if (table != null) {
			return;
		}
		display = Display.getDisplay(this);
		String language = property("Language", "en");
		// Any Language other than "pl" gives the English labels; the order search, info, exit,
		// back matches the indices used for the commands below.
		String[] cm = language.equals("pl")
				? new String[] {"Szukaj", "Info", "Koniec", "Powrót"}
				: new String[] {"Search", "Info", "Exit", "Back"};

		String[] lines = split(readElements(), '\n');
		int count = lines.length;
		// Each array has two slots more than there are lines. Slot 0 stays empty so that element n
		// sits at index n, and the final slot also stays empty; e.g. 118 lines fill indices 1 to
		// 118 of 120.
		String[] symbols = new String[count + 2], names = new String[count + 2], masses = new String[count + 2];
		byte[][] groups = new byte[count + 2][2], electrons = new byte[count + 2][7];
		for (int i = 0; i < count; i++) {
			// A line with fewer than six fields throws ArrayIndexOutOfBoundsException. A value
			// that is not a number, or that lies outside -128..127, throws NumberFormatException.
			// A line with more than seven shells also fails, and any of these stops startApp.
			String[] fields = split(lines[i], ';');
			symbols[i + 1] = fields[0];
			names[i + 1] = fields[1];
			groups[i + 1][0] = Byte.parseByte(fields[2]);
			groups[i + 1][1] = Byte.parseByte(fields[3]);
			masses[i + 1] = fields[4];
			String[] shells = split(fields[5], '.');
			for (int j = 0; j < shells.length; j++) {
				electrons[i + 1][j] = Byte.parseByte(shells[j]);
			}
		}

		table = new GPeriodicTable();
		table.init(symbols, names, groups, masses, electrons, property("Vibration", "false"));
		search = new Search(cm[0], display, table, language, count);
		info = new Info(language, property("MIDlet-Version", ""));
		searchCommand = new Command(cm[0], Command.SCREEN, 1);
		infoCommand = new Command(cm[1], Command.SCREEN, 2);
		exitCommand = new Command(cm[2], Command.EXIT, 3);
		backCommand = new Command(cm[3], Command.BACK, 1);
		table.addCommand(searchCommand);
		table.addCommand(infoCommand);
		table.addCommand(exitCommand);
		table.setCommandListener(this);
		info.addCommand(backCommand);
		info.setCommandListener(this);
		display.setCurrent(table);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Commands are compared by identity, so only the four instances made in startApp are acted on;
	 * Back always returns to the table.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == searchCommand) {
			display.setCurrent(search);
		} else if (c == infoCommand) {
			display.setCurrent(info);
		} else if (c == backCommand) {
			display.setCurrent(table);
		} else if (c == exitCommand) {
			destroyApp(true);
			notifyDestroyed();
		}
	}

	/**
	 * A missing property gives the default as given, and a present value is trimmed, so "pl "
	 * still selects Polish.
	 */
	private String property(String name, String otherwise) {
		String value = getAppProperty(name);
		return value == null ? otherwise : value.trim();
	}

	private String readElements() {
		try {
			InputStream in = getClass().getResourceAsStream("/elements.txt");
			StringBuffer text = new StringBuffer();
			// Each byte becomes one char, so the resource is read as single-byte text. Carriage
			// returns are dropped, so CRLF and LF files split the same way.
			for (int b; (b = in.read()) != -1;) {
				if (b != '\r') text.append((char) b);
			}
			in.close();
			return text.toString().trim();
		} catch (Exception e) {
			throw new RuntimeException("cannot read /elements.txt: " + e);
		}
	}

	/**
	 * Unlike String.split, empty parts are kept, so n separators always give n + 1 parts; e.g.
	 * "a;;b" split on ';' gives "a", "" and "b".
	 */
	private static String[] split(String s, char separator) {
		int n = 1;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == separator) n++;
		}
		String[] parts = new String[n];
		for (int i = 0, start = 0; i < n; i++) {
			int end = s.indexOf(separator, start);
			if (end < 0) end = s.length();
			parts[i] = s.substring(start, end);
			start = end + 1;
		}
		return parts;
	}
}
