import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * This class provides an easy to use list control on a Canvas.
 * Displays the screen from the center item point of view. It provides
 * mechanisms to easy select and operate main list data.
 */

public class CanvasList extends Canvas {
    // vectors which stores strings for list
    private Vector[] vList;
    private int listCount;
    private String[] title;  // list title
    protected int actualListIndex;  // actual list index
    private int selected_index;      // index of list

    protected int selected_char;      // selected character
    protected int selected_key;       // index of key when in special mode
    /**
     * Indices count letters from 'A' (0..25), one range per key '2'..'9'; e.g. key '7' covers
     * 15..18, the letters P to S, and key '9' covers 22..25.
     */
    private final int[] keyStartChar = {0, 3, 6, 9, 12, 15, 19, 22}; // stores codes for the first character of each key
    private final int[] keyEndChar = {2, 5, 8, 11, 14, 18, 21, 25}; // ...and the last
    /**
     * charPos[list][letter] holds the index of the first entry starting with that letter, or -1 if
     * none; only append fills it, insert and delete leave it as is.
     */
    protected int charPos[][];


    /**
     * Creates one list for each given title and initializes all data.
     */

    public CanvasList(String[] t) {
        listCount = t.length;
        title = new String[listCount];
        vList = new Vector[listCount];

        // Intialize data
        for (int i = 0; i < listCount; i++) {
            title[i] = t[i];
            vList[i] = new Vector(25, 25);
        }
        actualListIndex = 0;
        // -1 means no selection; the first append to the shown list sets it to 0.
        selected_index = -1;
        selected_key = -1;
        selected_char = 0;
        charPos = new int[listCount][26];
        for (int i = 0; i < listCount; i++)
            for (int j = 0; j < 26; j++)
                charPos[i][j] = -1;
    }

    //  METHODS FOR LISTS

    /**
     * Appends the specified string to the end of this list.
     */

    public void append(String item, int list) {
        // The selection belongs to the shown list, so only an append to that list sets it.
        if (selected_index == -1 && list == actualListIndex)
            selected_index = 0;

        vList[list].addElement(item);

        // item must not be empty, as charAt(0) throws otherwise. Lowercase folds to uppercase by
        // subtracting 0x20, e.g. 'b' (0x62) becomes 'B' (0x42) and maps to slot 1.
        int i = item.charAt(0);
        if (i > 0x60)
            i -= 0x20;
        if (i > 0x40 && i < 0x5B)            // that is if uppercase letter
            if (charPos[list][i - 0x41] == -1)
                charPos[list][i - 0x41] = vList[list].size() - 1;
    }

    /**
     * Inserts the specified string into this list at the specified position.
     */

    public void insert(String item, int p, int list) {
        vList[list].insertElementAt(item, p);
    }

    /**
     * Deletes the string element with the specified index from this list.
     */

    public void delete(int index) {
        vList[actualListIndex].removeElementAt(index);
        // Keeps the selection inside the shortened list; deleting the last remaining entry leaves
        // -1.
        if (size() <= selected_index)
            selected_index = size() - 1;
    }

    /**
     * Returns index of the currently selected item. If no item is selected,
     * -1 is returned.
     */

    public int getSelectedIndex() {
        return selected_index;
    }

    /**
     * Sets the selected item; indexes outside the actual list are ignored.
     */

    public void setSelectedIndex(int index) {
        // -1 is accepted and clears the selection.
        if (index >= -1 && index < vList[actualListIndex].size())
            selected_index = index;
    }

    /**
     * Returns the string associated with the specified index.
     */

    public String getString(int i, int list) {
        return (String) vList[list].elementAt(i);
    }

    /**
     * Returns the title of the actual list.
     */

    public String getTitle() {
        return title[actualListIndex];
    }

    /**
     * Sets the title of the actual list.
     */

    public void setTitle(String t) {
        title[actualListIndex] = t;
    }


    /**
     * Returns the number of elements in this list.
     */

    public int size() {
        return vList[actualListIndex].size();
    }

    /**
     * Trims the capacity of the list to the current size of its internal data
     * array.
     */

    public void trimToSize(int list) {
        vList[list].trimToSize();
    }

    /**
     * Paint method
     */

    protected void paint(Graphics g) {
        int i;
        String rows[] = new String[4];

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 101, 80);
        g.setColor(0x000000);
        int count = size();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString(title[actualListIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawLine(0, 12, 100, 12);
        if (count == 0) return;

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

        // Starts one entry above the selection so the selected entry lands in the second, bold and
        // framed row. Indices wrap at both ends, so a list shorter than four shows entries again.
        i = selected_index - 1;
        for (int j = 0; j < 4; j++) {
            if (i < 0)
                i = size() - 1;
            if (i == size())
                i = 0;
            rows[j] = (String) vList[actualListIndex].elementAt(i);
            i++;
        }
        g.drawString(rows[0], 2, 16, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString(rows[1], 2, 33, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.drawString(rows[2], 2, 51, Graphics.TOP | Graphics.LEFT);
        g.drawString(rows[3], 2, 67, Graphics.TOP | Graphics.LEFT);
        g.drawRoundRect(0, 29, 98, 18, 3, 3); // inner
        g.drawLine(2, 47, 97, 47);
        g.drawLine(98, 31, 98, 46);
        g.drawLine(97, 46, 97, 46);
        g.setColor(0xFFFFFF);
        g.drawLine(96, 30, 96, 45);

        g.drawLine(99, 13, 99, 79); // outer
        g.drawLine(100, 13, 100, 79);
        g.setColor(0x000000);  // line color black
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(100, 13, 100, 79);  // dotted line

        // indicator of actual position
        g.setStrokeStyle(Graphics.SOLID);
        // The bar spans y 13 to 79. With 10 entries and entry 5 selected the mark is 67 / 10 = 6
        // long and starts 66 * 5 / 10 = 33 down, so it runs from y 46 to 52. count is at least 1
        // here, since the empty case returned above.
        int markLength = Math.max(67 / count, 2); //how long to paint of the indicator line
        int markStart = 66 * selected_index / count; //start to paint after markStart position
        if (markStart > 64) markStart = 64; // keep the indicator inside the bar
        g.drawLine(100, 13 + markStart, 100, 13 + markStart + markLength); // print out line
        g.drawLine(99, 13 + markStart, 99, 13 + markStart + markLength);
    }

    /**
     * Event handler for keypressed events.
     */

    protected void keyPressed(int keyCode) {
    }

    /**
     * Event handler for keyrepeated events.
     */

    protected void keyRepeated(int keyCode) {
        if (keyCode == KEY_POUND) { // '#' switches to the next list
            actualListIndex++;
            if (actualListIndex == listCount) actualListIndex = 0;
            // Switching lists drops any letter being chosen and selects the first entry, or none
            // if the new list is empty.
            selected_key = -1;
            if (size() == 0) selected_index = -1; else selected_index = 0;
            repaint();
        }

        // All keys below need a selection.
        if (selected_index == -1) return;

        // are we in a special selecting state

        switch (keyCode) {
            case -60: // select next item
                selected_key = -1;
                selected_index = selected_index + 1;
                if (selected_index >= size())
                    selected_index = 0;
                repaint();
                break;
            case -59:           // select prev. item
                selected_key = -1;
                selected_index = selected_index - 1;
                if (selected_index < 0)
                    selected_index += size();
                repaint();
                break;
            case -14:   // 4 items down
                // With at least four entries one subtraction of size() is enough to wrap, since
                // selected_index + 4 stays below twice the size.
                if (size() < 4)
                    break;
                selected_key = -1;
                selected_index = selected_index + 4;
                if (selected_index >= size())
                    selected_index -= size();
                repaint();
                break;
            case -13:  // 4 items up
                if (size() < 4)
                    break;
                selected_key = -1;
                selected_index = selected_index - 4;
                if (selected_index < 0)
                    selected_index += size();
                repaint();
                break;
            case KEY_NUM2:  // jump to a letter
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                // The same key again steps to its next letter, wrapping to its first; another key
                // starts at its own first letter. No repaint here; both subclasses repaint after
                // looking up charPos.
                if (selected_key == keyCode - KEY_NUM2) { // are we in special state ?
                    if (++selected_char > keyEndChar[selected_key])
                        selected_char = keyStartChar[selected_key];
                } else {
                    selected_key = keyCode - KEY_NUM2;
                    selected_char = keyStartChar[selected_key];
                }
                break;
        }
    }
}
