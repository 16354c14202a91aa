import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Displays big text for long infos to user.
 */

class InfotextForm extends Canvas {

    private String title;
    private String text;
    private int actualIndex;
    private int lastDrawnIndex;
    /**
     * Start offset in text of every page reached so far; element 0 is always 0.
     */
    private Vector pageIndices;
    private int page;

    public InfotextForm(String title, String text) {
        this.title = title;
        this.text = text;
        resetPages();
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF); // background color
        g.fillRect(0, 0, 101, 80);
        g.setColor(0x000000); // line color black
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        int topY = 0;
        int lineHeight = font.getHeight();
        int startIndex = actualIndex; // start to paint out from actualIndex position
        int maxLineIndex;
        // On the first page the title takes the top line, so only seven lines of text follow.
        if (page == 0) // print out title
        {
            topY = 1;
            g.setColor(0x000000);
            g.drawString(title, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x000000);
        }
        for (int i = topY; i < 8; i++) {
            maxLineIndex = getMaxLineIndex(text, startIndex, font);
            g.drawString(text.substring(startIndex, maxLineIndex), 0, topY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            startIndex = maxLineIndex;
            if (startIndex == text.length()) break;
        }
        // The next page starts where this paint stopped, so paging forward relies on the page
        // having been painted.
        lastDrawnIndex = startIndex;
    }


    protected void keyPressed(int keyCode) {
        switch (keyCode) {
            case -60: // "Next page" (down)
                if (lastDrawnIndex == text.length()) break; // last page reached
                page++;
                // Each page start is recorded once, when first reached, and read back when paging
                // up.
                if (pageIndices.size() - 1 < page) // first time next page pressed
                    pageIndices.addElement(new Integer(lastDrawnIndex));
                actualIndex = lastDrawnIndex;
                repaint();
                break;

            case -59: // "Prev. page " (up)
                if (page == 0) break;
                page--;
                actualIndex = ((Integer) pageIndices.elementAt(page)).intValue();
                repaint();
                break;
        }
    }

    /**
     * Combines two indexOf results, -1 meaning not found; e.g. minPos(-1, 7) is 7.
     */
    private int minPos(int i1, int i2) {
        if (i1 == -1)
            return i2;
        if (i2 == -1)
            return i1;
        return Math.min(i1, i2);
    }

    /**
     * Returns the exclusive end offset of the line starting at offset: at most 30 characters, or
     * up to and including a sooner newline, broken after the last space reached while the width is
     * at most 101 pixels.
     */
    private int getMaxLineIndex(String s, int offset, Font font) {
        char[] c;
        int charCount, maxChars, charWidth;
        int space, maxSpacePos;
        int lineEnd, maxLineSize;
        int nextNL, width;

        charCount = s.length() - offset;
        maxChars = 0;
        width = 0;

        c = s.toCharArray();

        if (offset >= s.length()) // if offset is out of string
            return s.length();

        space = maxSpacePos = offset;

        // Searches from offset + 1 so a newline at the start of the line does not end it again.
        nextNL = s.indexOf('\n', offset + 1);

        lineEnd = Math.min(offset + 30, s.length()); // try to "print out 30 chars"
        if (nextNL != -1 && nextNL < lineEnd)
            lineEnd = nextNL + 1;

        charWidth = font.charWidth(' '); // width of space
        // Adds one word at a time; width is tested before each addition, and the loop stops at the
        // first space beyond line.
        while (width <= 101) {
            maxSpacePos = space;
            space = s.indexOf(' ', space + 1);
            if (space == -1 || space > lineEnd)
                break;
            width += charWidth + font.charsWidth(c, maxSpacePos + 1, space - (maxSpacePos + 1));
        }

        if (maxSpacePos > offset) {
            if (maxSpacePos < s.length())
                return maxSpacePos + 1;
            return maxSpacePos;
        }

        // With no space to break at, a text still holding a newline ends the line at the limit
        // found above when that fits the width; else the characters that fit are counted below.
        if (nextNL != -1 && font.charsWidth(c, offset, lineEnd - offset) <= 101)
            return lineEnd;


        // Characters that surely fit, measured with the wide 'Q'; e.g. if 'Q' is 6 pixels wide,
        // 101 / 6 = 16.
        maxLineSize = 101 / font.charWidth('Q');
        charCount = maxLineSize;
        if ((lineEnd - offset) < maxLineSize) // we are on the last line
            return lineEnd;

        charCount++;
        while (charCount <= (lineEnd - offset) && font.charsWidth(c, offset, charCount) <= 101) {
            maxLineSize = charCount;
            charCount++;
        }
        return (maxLineSize + offset);
    }

    /**
     * Returns the title.
     */

    public String getTitle() {
        return title;
    }

    /**
     * Returns the text.
     */

    public String getText() {
        return text;
    }

    /**
     * Sets the title.
     */

    public void setTitle(String t) {
        this.title = t;
    }

    /**
     * Sets the text and restarts at the first page.
     */

    public void setText(String text) {
        this.text = text;
        resetPages();
    }


    protected void resetPages() {
        page = 0;
        pageIndices = new Vector();
        pageIndices.addElement(new Integer(0));
        actualIndex = 0;
    }


    /**
     * Collapses runs of spaces and newlines into a single character.
     */

    private static String collapseWhitespace(String s) {
        // A newline also drops a space just before it and any spaces after it: "a  \n  b" becomes
        // "a\nb". Writing into the same array works because j never passes i.
        boolean wasLastSpace = false;
        boolean wasLastNL = false;
        char[] c = s.toCharArray(); // convert only 1 time
        int j = 0;
        for (int i = 0; i < c.length; i++)
            if (c[i] == ' ') {
                if (!wasLastSpace) //"press multi-space only once"
                {
                    wasLastSpace = true;
                    c[j++] = ' '; // remove all other spaces
                }
            } else if (c[i] == '\n') {
                if (!wasLastNL) {
                    if (wasLastSpace) j--;
                    wasLastSpace = true;
                    wasLastNL = true;
                    c[j++] = '\n';
                }
            } else {
                wasLastSpace = false;
                wasLastNL = false;
                c[j++] = c[i];
            }

        return new String(c, 0, j);

    }

}
