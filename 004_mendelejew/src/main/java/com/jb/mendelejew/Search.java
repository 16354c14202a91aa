/*
 * Form that searches the table canvas by number, symbol or name, then shows the canvas again. Only
 * the first non-empty field is used, checked in that order, so a filled number field overrides the
 * other two. Back returns to the canvas without changing the current element.
 */
package com.jb.mendelejew;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

class Search extends Form implements CommandListener {
	private Command backCommand;

	private Command searchCommand;
	
	private Display display;
	private GPeriodicTable gPeriodicTable;
	
	TextField tnumer, tsymbol, tnazwa;
	
	
	public Search(String title, Display display, GPeriodicTable gp, String language, int pSize) {
		super(title);
		this.setCommandListener(this);
		this.display = display;
		gPeriodicTable = gp;
		String[] cm;
		if (language.equals("pl")) {
			cm = new String[] {
	        		"Powrót",
	        		"Szukaj",
	        		"Numer",
	        		"Symbol",
	        		"Nazwa"
			};
		} else {
			cm = new String[] {
	        		"Back",
	        		"Go",
	        		"Number",
	        		"Symbol",
	        		"Name"
			};
		}
		backCommand = new Command(cm[0], Command.BACK, 3);
		searchCommand = new Command(cm[1], Command.OK, 1);
		// Field limits allow at most three digits, two symbol characters and fifteen name
		// characters.
		tnumer = new TextField(cm[2],"", 3, TextField.NUMERIC);
		tsymbol = new TextField(cm[3],"", 2, TextField.ANY);
		tnazwa = new TextField(cm[4],"", 15, TextField.ANY);
		this.append(tnumer);
		this.append(tsymbol);
		this.append(tnazwa);
		addCommand(backCommand);
        addCommand(searchCommand);
        setCommandListener(this);
	}

	public void commandAction(Command c, Displayable s) {
		if (c == backCommand) {
			display.setCurrent(gPeriodicTable);
		}
		
		if (c == searchCommand) {
			String numer = tnumer.getString();
			// An empty field falls through to the next one; if all three are empty, the canvas is
			// shown unchanged.
			if (!numer.equals("")) {
				gPeriodicTable.szukajNumer(numer);
			} else {
				String symbol = tsymbol.getString();
				if (!symbol.equals("")) {
					gPeriodicTable.szukajSymbol(symbol);
				} else {
					String nazwa = tnazwa.getString();
					if (!nazwa.equals("")) {
						gPeriodicTable.szukajNazwa(nazwa);
					}
				}
			}
			
			display.setCurrent(gPeriodicTable);
		}

	}
}
