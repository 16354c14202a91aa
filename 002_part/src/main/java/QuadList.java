/*
 * Draws a selectable text list on a fixed 101 by 80 pixel canvas, with a title, two softkey
 * labels, three or four visible rows and a scroll bar, and moves the selection in response to
 * keys. Items live in a Vector. selected_index marks the chosen item and arrowPosition the screen
 * row it is drawn on, so paint shows rows starting at selected_index minus arrowPosition, and any
 * code that moves the selection must set both together. append records in charPos where each
 * initial Latin letter first appears, so number keys 2 to 9 can cycle through letters and jump to
 * those items. search selects the next item containing a text, and plays a tone on a blank query
 * or no match.
 */
import com.siemens.mp.game.Sound;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class QuadList extends Canvas {

	/**
	 * Index of the selected item, or -1 while the list is empty.
	 */
	private int selected_index;
	/**
	 * Zero-based screen row on which the selected item is drawn.
	 */
	private int arrowPosition;
	private Vector vList;
	private String title;
	private String softkeyLeft;
	private String softkeyRight;
	private int entriesPerScreen;

	protected int selected_char;
	/**
	 * Keypad key last used for letter selection, 0 for key 2 up to 7 for key 9, or -1 when none.
	 */
	protected int selected_key;
	protected boolean isCharSwitching = true; // should selection
	// be moved to the first list item that starts with the letter or not
	protected boolean smallFonts = true;


	private final boolean isOwnCharset = false;

	private char[] charCodes = new char[] { 0x410, 0x411, 0x426, 0x414, 0x415, 0x424, 0x42d,
			0x413, 0x425, 0x418, 0x427, 0x419, 0x41a, 0x41b, 0x416, 0x41c, 0x41d, 0x41e, 0x41f,
			0x42f, 0x420, 0x421, 0x422, 0x423, 0x412, 0x42e, 0x428, 0x429, 0x42b, 0x417, 0x42C,
			0x42A };
	/**
	 * First letter index per key 2 to 9: key 2 starts at A (0), key 7 at P (15), key 9 at W (22).
	 */
	private final int[] keyStartChar = new int[] { 0, 3, 6, 9, 12, 15, 19, 22 };
	private final int upcaseDiff = 32;

	/**
	 * Last letter index per key, derived in resetList: key 7 ends at 18 (S) because key 8 starts
	 * at 19, and key 9 ends at 25 (Z).
	 */
	private int[] keyEndChar;

	protected int[] charPos;

	public QuadList(final String title, final String softkeyLeft, final String softkeyRight) {

		this.title = title;
		setSoftkeys(softkeyLeft, softkeyRight);

		entriesPerScreen = 4;
		// resetList must run before anything else, since it creates vList and the letter tables.
		resetList();

	}

	/**
	 * Only the row count changes here; paint reads smallFonts to pick the font size.
	 */
	public void setFontType(boolean smallFonts) {
		this.smallFonts = smallFonts;
		if (this.smallFonts) {
			entriesPerScreen = 4;
		} else {
			entriesPerScreen = 3;
		}
	}

	public void resetList() {
		vList = new Vector(25, 25);

		selected_index = -1;

		selected_char = 0;
		selected_key = -1;

		arrowPosition = 0;

		// Index of the first item starting with each Latin letter A to Z, or -1. Only append fills
		// it; insert and delete move its indices with the items.
		charPos = new int[26];
		for (int i = 0; i < charPos.length; i++) {
			charPos[i] = -1;
		}

		keyEndChar = new int[keyStartChar.length];
		for (int i = 0; i < keyStartChar.length - 1; i++) {
			keyEndChar[i] = keyStartChar[i + 1] - 1;
		}
		keyEndChar[keyEndChar.length - 1] = charPos.length - 1;
	}


	public void append(String newItem) {

		if (selected_index == -1) {
			selected_index = 0;
		}

		// newItem must be non-empty, because its first character is read below.
		vList.addElement(newItem);

		// base charCode is capital Latin
		int charCode = newItem.charAt(0);

		// convert lower case to upper case
		if (charCode > 96) {
			charCode -= upcaseDiff;
		}

		// Only a to z land in 65..90 after subtracting 32. For example, "banana" gives 98 - 32 =
		// 66, so charPos[1] (B) takes this index unless an earlier B item is recorded.
		if (charCode > 64 && charCode < 91 && charPos[charCode - 65] == -1) { // Latin
			charPos[charCode - 65] = vList.size() - 1;
		}

	}

	protected int selectedCharCode() {
		// Turns the letter index into its capital ASCII code: 0 gives 65 ('A').
		return (selected_char + 65);
	}

	public void insert(int index, String newItem) {
		// As in append, the first item becomes selected; letters whose first item moved follow it.
		if (selected_index == -1) {
			selected_index = 0;
		}
		vList.insertElementAt(newItem, index);
		for (int i = 0; i < charPos.length; i++) {
			if (charPos[i] >= index) charPos[i]++;
		}
	}

	public void delete(int selected) {

		vList.removeElementAt(selected);
		for (int i = 0; i < charPos.length; i++) {
			// An entry equal to the removed index is kept, so it now points at the item that took
			// that place.
			if (charPos[i] > selected) charPos[i]--;
		}
		// Keeps the selection and its row inside the list; deleting the only item leaves -1.
		if (size() <= selected_index) {
			selected_index = size() - 1;
		}
		// Recomputes arrowPosition for the possibly clamped index.
		if (size() > 0) setSelectedIndex(selected_index);

	}

	public int getSelectedIndex() {

		return selected_index;
	}

	public void setSelectedIndex(int index) {
		// An out-of-range index leaves the selection unchanged, but the row is still recomputed
		// and repainted.
		if (index >= -1 && index < vList.size()) {
			selected_index = index;
		}

		// The selection stays off the bottom row except at the list end. With 4 rows and 10 items:
		// index 1 goes to row 1, index 5 to row 2 (items 3 to 6 shown), and the last index, 9, to
		// row 3 (items 6 to 9).
		arrowPosition = selected_index;
		if (arrowPosition >= entriesPerScreen - 1) {
			arrowPosition = entriesPerScreen - 2;
		}
		if (selected_index == size() - 1 && selected_index >= entriesPerScreen - 1) {
			arrowPosition = entriesPerScreen - 1;
		}

		repaint();
	}

	public String getString(int index) {
		return (String) vList.elementAt(index);
	}

	public void setString(int index, String newString) {
		vList.setElementAt(newString, index);
		repaint();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {

		this.title = title;

	}

	public void setSoftkeys(final String softkeyLeft, final String softkeyRight) {
		this.softkeyLeft = softkeyLeft;
		this.softkeyRight = softkeyRight;
	}

	public int size() {
		return vList.size();
	}

	public void vectorTrimToSize() {
		vList.trimToSize();
	}

	public int getSelectedChar() {
		return selected_char;
	}

	public int getArrowPosition() {
		return arrowPosition;
	}

	protected void clearSelection() {
		// With selected_key at -1, the next number key starts at that key's first letter.
		selected_key = -1;
		selected_char = -1;
	}

	protected void search(final int startIndex, final String str) {

		// Matching ignores case: the query is trimmed and upper-cased, and each item is
		// upper-cased before indexOf.
		final String stringToSearch = str.trim().toUpperCase();
		if (stringToSearch.length() == 0) {
			Sound.playTone(800, 100);
			return;
		}

		// Items are scanned from startIndex to the end without wrapping.
		for (int i = startIndex; i < vList.size(); i++) {
			if (((String) vList.elementAt(i)).toUpperCase().indexOf(stringToSearch) != -1) {
				setSelectedIndex(i);
				return;
			}
		}
		Sound.playTone(800, 100);
	}

	protected void paint(final Graphics g) {

		int y;

		int fontSize;
		int lineheight;
		final int rectlineheight = 17;
		int textOffset;

		if (smallFonts) {

			fontSize = Font.SIZE_SMALL;
			lineheight = rectlineheight - 4;
			textOffset = 0;

		} else {
			fontSize = Font.SIZE_MEDIUM;
			lineheight = rectlineheight;
			textOffset = 1;
		}

		g.setColor(0xFFFFFF);
		// Clears the whole drawing area. All coordinates below assume this 101 by 80 size.
		g.fillRect(0, 0, 101, 80);
		g.setColor(0x000000);

		final int size = size();

		// print title - begin
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		g.drawString(title, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.drawLine(0, rectlineheight - 5, 100, rectlineheight - 5);
		// print title - end

		// print softkeys - begin
		if (!softkeyLeft.equals("")) {
			g.fillRect(0, 67, 47, 13);
			g.setColor(0xFFFFFF);
			g.drawString(softkeyLeft, 23, 80, Graphics.BOTTOM | Graphics.HCENTER);
			g.setColor(0x000000);
		} else {
			g.drawRect(0, 67, 46, 12);
		}
		if (!softkeyRight.equals("")) {
			g.fillRect(54, 67, 47, 13);
			g.setColor(0xFFFFFF);
			g.drawString(softkeyRight, 77, 80, Graphics.BOTTOM | Graphics.HCENTER);
			g.setColor(0x000000);
		} else {
			g.drawRect(54, 67, 46, 12);
		}
		// print softkeys - end

		// print menu items - begin
		if (size == 0)
			return;

		// First visible item. This relies on arrowPosition not exceeding selected_index.
		final int startIndex = selected_index - arrowPosition;

		Font fntSelected = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize),
				fntPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize), fntCurrent;

		// Row i shows item startIndex + i at y = lineheight * i + 14. For example, with small
		// fonts row 2 is at y 40.
		for (int i = 0; i < Math.min(entriesPerScreen, size); i++) {
			y = lineheight * i + 14;

			fntCurrent = (i == arrowPosition) ? fntSelected : fntPlain;
			g.setFont(fntCurrent);

			g.drawString((String) vList.elementAt(startIndex + i), 2,
					y + 3 + textOffset, Graphics.LEFT | Graphics.TOP);

			if (i == arrowPosition) {
				// The selected row's frame is a rounded rectangle plus extra lines thickening its
				// bottom and right edges.
				g.drawRoundRect(0, y, 98, lineheight + 1, 3, 3);

				g.drawLine(2, y + (lineheight + 1), 97, y + (lineheight + 1));

				g.drawLine(98, y + 2, 98, y + lineheight);

				g.drawLine(97, y + lineheight, 97, y + lineheight);

				// clear a vertical line inside the right border
				g.setColor(0xFFFFFF);
				g.drawLine(96, y + 1, 96, y + 12);
				g.setColor(0);
			}

		}
		// print menu items - end

		if (size <= entriesPerScreen)
			return;

		// print scroll bar - begin
		g.setColor(0xFFFFFF);
		// Reached only when items outnumber rows, so size - 1 below is at least 2 and never zero.
		// A two-pixel column is blanked, then a dotted track is drawn in its right half.
		g.drawLine(99, rectlineheight - 4, 99, 64);
		g.drawLine(100, rectlineheight - 4, 100, 64);
		g.setColor(0x000000);
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawLine(100, rectlineheight - 4, 100, 64);
		g.setStrokeStyle(Graphics.SOLID);

		// The thumb is 51 pixels divided by the item count, at least 2, and its offset grows with
		// selected_index. For example, 10 items give length 5, and index 9 gives (51 - 5) * 9 / 9
		// = 46, spanning y 59 to 64.
		final int scrollBarLength = Math.max((rectlineheight * 3) / size, 2);
		y = (((rectlineheight * 3) - scrollBarLength) * selected_index) / (size - 1);

		g.drawLine(100, rectlineheight - 4 + y, 100, rectlineheight - 4 + y + scrollBarLength);
		g.drawLine(99, rectlineheight - 4 + y, 99, rectlineheight - 4 + y + scrollBarLength);
		// print scroll bar - end

	}

	protected void keyPressed(final int keyCode) {

		if (size() == 0)
			return;

		switch (keyCode) {

			case KEY_NUM2 :
			case KEY_NUM3 :
			case KEY_NUM4 :
			case KEY_NUM5 :
			case KEY_NUM6 :
			case KEY_NUM7 :
			case KEY_NUM8 :
			case KEY_NUM9 :
				// Key 2 (ABC) corresponds with array
				// index 0 that's why the code of '2' is subtracted from keyCode
				if (selected_key == keyCode - KEY_NUM2) {
					selected_char++;
					if (selected_char > keyEndChar[selected_key]) {
						selected_char = keyStartChar[selected_key];
					}
				} else {
					selected_key = keyCode - KEY_NUM2;
					selected_char = keyStartChar[keyCode - KEY_NUM2];
				}
				final int charPos = this.charPos[selected_char];
				// Jumps only if some item starts with that letter and isCharSwitching is on;
				// otherwise the selection stays put.
				if (charPos != -1 && isCharSwitching) {
					setSelectedIndex(charPos);
				} else {
					repaint();
				}
				break;

			// Moves one item forward, wrapping from the last item to the first. With small fonts
			// and 10 items, index 5 lands on row 2, index 9 on row 3, and the wrap to 0 on row 0.
			case -60 :

				selected_key = -1;

				arrowPosition = 2;

				selected_index++;
				if (selected_index >= size()) {
					selected_index = 0;
				}

				if (!smallFonts) {
					arrowPosition = 1;

					if (selected_index < 2) {
						arrowPosition = selected_index;
					} else if (selected_index == size() - 1) {
						arrowPosition = 2;
					}
					repaint();

				} else {
					if (selected_index < 3) {
						arrowPosition = selected_index;
					} else if (selected_index == size() - 1) {
						arrowPosition = 3;
					}
					repaint();
				}
				break;

			// Moves one item back, wrapping from the first to the last.
			case -59 :

				selected_key = -1;

				arrowPosition = 1;

				selected_index--;
				if (selected_index < 0) {
					selected_index += size();
				}

				if (!smallFonts) {

					if (selected_index == 0) {
						arrowPosition = 0;
					} else if (selected_index == size() - 1) {
						arrowPosition = Math.min(2, selected_index);
					}
					repaint();
				} else {
					if (selected_index < 2) {
						arrowPosition = selected_index;
					} else if (selected_index == 2 && size() == 3) {
						arrowPosition = 2;
					} else if ((size() - 1) - selected_index < 2) {
						arrowPosition = 3 - ((size() - 1) - selected_index);
					}
					repaint();
				}

				break;

			case -13 : // previous page

				// From the top row this wraps to the last page: small fonts with 10 items go to
				// index 10 - 3 = 7 on row 1, showing items 6 to 9.
				if (arrowPosition == 0 && size() > entriesPerScreen) {
					selected_index = size() - (entriesPerScreen - 1);
				} else {
					selected_index -= entriesPerScreen;
				}

				arrowPosition = 1;
				if (selected_index <= 0) {
					selected_index = 0;
					arrowPosition = 0;
				}

				repaint();
				break;

			case -14 : // next page

				if (!smallFonts) {

					if (arrowPosition == 2 && size() > 3) {
						selected_index = 1;
					} else {
						selected_index += 3;
					}
					arrowPosition = 1;
					if (selected_index >= size() - 1) {
						selected_index = size() - 1;
						arrowPosition = Math.min(2, size() - 1);
					}

					repaint();
				} else {

					// From the bottom row this wraps to the top: index 2 on row 2 shows items 0 to
					// 3. Otherwise it steps forward 4 onto row 2, and a result past the
					// second-to-last item snaps to the last item.
					if (arrowPosition == 3 && size() > 4) {
						selected_index = 2;
					} else {
						selected_index += 4;
					}
					arrowPosition = 2;
					if (selected_index > size() - 2) {
						selected_index = size() - 1;
						arrowPosition = Math.min(3, size() - 1);
					}

					repaint();
				}
				break;

			default :
				break;
		}

	}

	protected void keyRepeated(final int keyCode) {
		// Holding a key repeats its press, so letters keep cycling and the selection keeps moving.
		keyPressed(keyCode);
	}

}
