/*
 * Offers two lists on the inherited canvas, fixed picture names and emoticons read from a text
 * file, and inserts the chosen entry into the text screen at its caret. The constructor fills the
 * picture list, shows the emoticon list first and starts run on a new thread. That thread appends
 * one entry per usable file line while the canvas may already be shown. emoticonSmiley holds, at
 * the same index as each emoticon list entry, the text to insert for it.
 */
import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Provides picture and pre-defined sms-text selector.
 * Main task is to return the selected emoticon.
 */

public class EmoticonList extends CanvasList implements Runnable {

    /**
     * constants and variables for Siemens picture table
     */

    static final String siemensPic[] = {
            "Biker", "Break", "Cake", "Dinner", "Flowers", "Gift", "Halloween", "Headache",
            "Heart", "Heartache", "Holiday", "Idea", "Kiss", "Love", "Music", "No",
            "Running", "Shark", "Shopping", "Skyline", "Sorry", "Theatre", "Trip", "Turtle",
            "Yes"};

    // VARIABLES
    private static final String titleString[] = {"Siemens Pictures", "Emoticons"};
    private Vector emoticonSmiley;

    private static final String emoticonFile = "emoticons.txt";

    private SMSextension extension = SMSextension.instance;

    private int index;


    /**
     * Fills the Siemens picture list and starts reading the emoticons file.
     */

    public EmoticonList() {
        super(titleString);

        // Siemens pictures
        for (int i = 0; i < 25; i++)
            append(siemensPic[i], 0);
        // Switching to 1 shows the emoticon list first; it has no selection until its first entry
        // is appended.
        actualListIndex = 1;
        // Appending the pictures set the selection to 0 while list 0 was shown; it is cleared here
        // because it now belongs to the emoticon list, which is still empty.
        setSelectedIndex(-1);
        // The file is read on its own thread so construction does not wait for it.
        new Thread(this).start();
    }

    public void run() {


        try {
            // read in emoticon list
            File f = new File();
            byte[] buf;
            int len;
            int pos = 0;
            int handle = f.open(emoticonFile);
            len = f.length(handle);
            pos = 0;
            buf = new byte[len];
            f.read(handle, buf, 0, len);
            f.close(handle);

            emoticonSmiley = new Vector(10, 5);

            // Only text followed by '\n' forms a line. Each line is cut at its first '/': e.g.
            // "smile/:-)" is listed as "smile :-)" and inserts ":-)". Lines without '/' add
            // nothing to either collection, so emoticonSmiley and list 1 stay index for index.
            for (int i = 0; i < len; i++) {
                if (buf[i] == '\n') {
                    byte[] lineBytes = new byte[i - pos];
                    System.arraycopy(buf, pos, lineBytes, 0, i - pos);
                    String line = new String(lineBytes);
                    // Empty lines and lines without '/' are skipped.
                    if (line.length() > 0 && line.charAt(line.length() - 1) == '\r')
                        line = line.substring(0, line.length() - 1);

                    int j = line.indexOf('/');
                    if (j < 0) {
                        pos = i + 1;
                        continue;
                    }
                    String text = line.substring(j + 1, line.length());
                    emoticonSmiley.addElement(text);
                    append(line.substring(0, j) + " " + text, 1);
                    pos = i + 1;
                }
            }
            emoticonSmiley.trimToSize();
        } catch (IOException e) {
            // On a read failure list 1 stays empty, so its selection stays -1 and keyPressed never
            // reads emoticonSmiley.
            System.out.println("Exception caught:" + e.getMessage());
        }


    }

    /**
     * Paint method
     */

    protected void paint(Graphics g) {
        super.paint(g);
        if (actualListIndex == 0) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

            if (selected_key > -1) {
                int x = selected_char + 0x41;
                g.drawString(String.valueOf((char) x), 100, 0, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }


    /**
     * Event handler for keypressed events.
     */

    protected void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        switch (keyCode) {
            case -4:
            case -62:
                String insString;
                if (getSelectedIndex() < 0) // nothing read (yet) into the emoticon list
                    break;
                if (actualListIndex == 0) {
                    // Pictures insert as quote, percent sign, name and quote, e.g. "%Cake" in
                    // quotes; the case then falls through to show the text screen.
                    insString = "\"%" + siemensPic[getSelectedIndex()] + '"';
                } else
                    insString = (String) emoticonSmiley.elementAt(getSelectedIndex());
                extension._txt.insert(insString, extension._txt.getCaretPosition());
            // These keys return to the text screen without inserting anything.
            case -61:
            case -1:
            case -12:
                Display.getDisplay(extension).setCurrent(extension._txt);
                break;
            default:
                keyRepeated(keyCode);
                break;
        }
    }


    /**
     * Event handler for keyrepeated events.
     */

    protected void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode); // call the supperclass repeat function

        if (actualListIndex == 1) return;  // no letter jumping in the emoticon list


        switch (keyCode) {
            case KEY_NUM2:  // '2'
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                // Only the picture list gets letter jumps, e.g. '4' pressed once picks 'G' and
                // selects Gift at index 5; pressed again it picks 'H' and selects Halloween at 6.
                if (charPos[actualListIndex][selected_char] != -1)
                    setSelectedIndex(charPos[actualListIndex][selected_char]);
                repaint();
                break;
            default:
                break;
        }
    }

}
