/*
 * Canvas that shows one element at a time, indexed by atomic number, and lets the arrow keys move
 * between elements. The arrays given to init are stored statically, and a null name marks the end
 * of the table. The cursor pos starts at 1; paint reads it, while the search methods and key
 * handlers move it and then call repaint. init must run before the first paint because it captures
 * the canvas size. When vibration is on, a move that cannot happen vibrates.
 */
package com.jb.mendelejew;

import com.siemens.mp.game.Vibrator;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GPeriodicTable extends Canvas {

	private int w;
	private int h;
	private int w1;
	private int h1;
	/**
	 * Atomic number of the element on screen, used as the index into every data array.
	 */
	private int pos = 1;
	private int pSize;
	private int currentFace = Font.FACE_SYSTEM;
	private static String[] pSymbol, pNazwa;
	/**
	 * Column 0 drives UP/DOWN navigation and is drawn first in the "Gr a / b" line; column 1 is
	 * drawn after the slash.
	 */
	private static byte[][] pGrupa;
	private static int[] pNazwaSize;
	private static String[] pMasa;
	private static byte[][] pElectron;
	/**
	 * Duration passed to the vibrator each time a move is blocked.
	 */
	private static int vTime = 200;
	private boolean vibra;

	public GPeriodicTable() {
		super();
	}

	
	/**
	 * Vibration is on only when vibraString is exactly "true". Width and height are read here, not
	 * in paint, so a later size change is not picked up.
	 */
	public void init(String[] pSym, String[] pNaz, byte[][] pGru, String[] pMas, byte[][] pEle, String vibraString) {
		pSymbol = pSym;
		pNazwa = pNaz;
		pGrupa = pGru;
		pMasa = pMas;
		pElectron = pEle;

		if (vibraString.equals("true")) {
			this.vibra = true;
		} else {
			this.vibra = false;
		}
		
		h = getHeight();
		w = getWidth();
		repaint();
	}

	protected void paint(Graphics g) {

		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		g.setColor(0, 0, 0);

		int grupa = 0;
		int okres = 0;
		String nazwa = null;
		String symbol = null;
		String liczba = null;
		String masa = null;
		String elektrony = null;

		grupa = pGrupa[pos][0];
		okres = pGrupa[pos][1];

		nazwa = pNazwa[pos];
		symbol = pSymbol[pos];
		// The atomic number is the array index itself, not a stored value.
		liczba = new Integer(pos).toString();
		masa = pMasa[pos];
		Font savedFont = g.getFont();

		Font font = Font.getFont(currentFace, Font.STYLE_BOLD | Font.STYLE_ITALIC,
				Font.SIZE_MEDIUM);
		g.setFont(font);
		int my = 0;
		g.drawString(liczba, 5, 5, Graphics.TOP | Graphics.LEFT);

		font = Font.getFont(currentFace, Font.STYLE_BOLD, Font.SIZE_LARGE);
		g.setFont(font);

		// symbol
		g.drawString(symbol, (w / 2), 5, Graphics.TOP | Graphics.RIGHT);
		my += font.getHeight();

		// nazwa
		font = Font.getFont(currentFace, Font.STYLE_BOLD, Font.SIZE_LARGE);
		g.setFont(font);
		g.drawString(nazwa, 10, my + 3, Graphics.TOP | Graphics.LEFT);
		my += font.getHeight() + 1;

		// masa
		font = Font.getFont(currentFace, Font.STYLE_BOLD, Font.SIZE_SMALL);
		g.setFont(font);
		g.drawString(masa, 10, my + 3, Graphics.TOP | Graphics.LEFT);
		my += font.getHeight() + 2;

		// Gr
		font = Font.getFont(currentFace, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		g.setFont(font);
		g.drawString("Gr " + grupa + " / " + okres, 1, h - 6, Graphics.BOTTOM
				| Graphics.LEFT);
		my += font.getHeight() + 8;

		// electrony
		font = Font.getFont(currentFace, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		// my is reset here to the small font's line height, which becomes the row spacing for
		// shells: with a height of 12, shell 0 sits at y 0 and shell 2 at y 24.
		my = font.getHeight();
		byte electronsInShell = 0;
		for (int i = 0; i < 7; i++) {
			electronsInShell = pElectron[pos][i];
			// Empty shells are skipped, so their rows stay blank.
			if (electronsInShell > 0) {
				elektrony = new Integer(electronsInShell).toString();
				g.drawString(elektrony, (w - 5), (i * (my + 0)), Graphics.TOP
						| Graphics.RIGHT);
			}
		}

		g.setFont(savedFont);
	}

	public void szukajNumer(String numer) {
		int n;

		try {
			n = Integer.valueOf(numer).intValue();
			pos = n;
			if (n < 1) pos = 1;
			// Out-of-range input is clamped to 1 or length-1; for "500", pos becomes the last
			// index, and the loop below then walks back past null entries.
			if (n > pNazwa.length - 1) pos = pNazwa.length - 1;
			// step back to the last existing element
			while (pos > 1 && pNazwa[pos] == null) pos--;
		} catch (NumberFormatException e) {
			
		}

		
		repaint();
	}

	public void szukajSymbol(String symbol) {

		// On several matches, the last matching index wins; no match leaves pos unchanged.
		for (int i = 1; i < pSymbol.length - 1; i++) {
			if (symbol.toUpperCase().equals(pSymbol[i].toUpperCase())) {
				pos = i;
			}
		}

		repaint();
	}

	public void szukajNazwa(String nazwa) {

		for (int i = 1; i < pNazwa.length - 1; i++) {
			if (nazwa.toUpperCase().equals(pNazwa[i].toUpperCase())) {
				pos = i;
			}
		}

		repaint();
	}

	protected void keyPressed(int keyCode) {
		int gameAction;
		gameAction = getGameAction(keyCode);
		int grupa = 0;
		switch (gameAction) {
		case UP:
			grupa = pGrupa[pos][0];
			int tmpPos = pos;
			// Scans upward from 1, so the last hit is the nearest earlier element in the same
			// group.
			for (int i = 1; i < tmpPos; i++) {
				if (pGrupa[i][0] == grupa) pos = i;
			}
			
			if (pos == tmpPos && vibra) Vibrator.triggerVibrator(vTime);
			break;

		case DOWN:
			grupa = pGrupa[pos][0];
			tmpPos = pos;
			// find the last element; the table ends with a null entry
			int max = pos;
			while (pNazwa[max] != null) {
				max++;
			}
			max--;

			// Scans downward, so the last hit is the nearest later element in the same group.
			for (int i = max; i > tmpPos; i--) {
				if (pGrupa[i][0] == grupa) pos = i;
			}
			if (pos == tmpPos && vibra) Vibrator.triggerVibrator(vTime);
			break;

		case LEFT:
			// The neighbouring name being non-null is the only bound on horizontal moves.
			if (pNazwa[pos-1] != null ) {
				pos--;
			} else {
				if (vibra) Vibrator.triggerVibrator(vTime);
			}
			break;

		case RIGHT:
			if (pNazwa[pos+1] != null ) {
				pos++;
			} else {
				if (vibra) Vibrator.triggerVibrator(vTime);
			}
			break;

		default:
			return;
		}

		repaint();
	}

	protected void keyReleased(int keyCode) {
	}

	/**
	 * Holding an arrow key repeats the move; other repeated keys are ignored.
	 */
	protected void keyRepeated(int keyCode) {
		int gameAction = getGameAction(keyCode);
		switch (gameAction) {
		case UP:
		case DOWN:
		case LEFT:
		case RIGHT:
			keyPressed(keyCode);
			break;
		}

	}

	protected void pointerDragged(int x, int y) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

}
