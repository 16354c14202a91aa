package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import emulator.Phone;

/** The fonts the reader ships: line height and widths agree with the phone font they name, and J draws in its own colour. */
public class FontTest {

    @Test
    public void shippedFontsMeasureAndDraw() throws Exception {
        Phone.folder();
        Phone.start("unnamed.MIDlet1");
        for (int i = 0; i < 100 && Z.C_2 == null; i++) Thread.sleep(50);
        J ui = Z.C_2;
        assertEquals(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(), ui.I);

        E large = new E("resource:res/large.fnt", (byte) 1, false, (byte) 0, true);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
        assertEquals(font.getHeight(), large.I);
        assertEquals(font.stringWidth("Ab \u0416"), large.I("Ab \u00c6"));
        assertEquals(font.charWidth('\u0410'), large.I((byte) 0xC0));
        int arrow = large.I((byte) 0x86);
        assertTrue(arrow > 2);
        assertEquals(large.I("Ab") + arrow + large.I((byte) 0x88), large.I("Ab\u0086\u0088"));

        // Drawn on white with a white current colour, the up arrow shows in black within its advance.
        Image image = Image.createImage(40, 30);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 40, 30);
        ui.I(g, 0, 0, "\u0086");
        int[] pixels = new int[40 * 30];
        image.getRGB(pixels, 0, 40, 0, 0, 40, 30);
        int inside = 0, outside = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == 0) {
                if (i % 40 < ui.I((byte) 0x86) && i / 40 < ui.I) inside++;
                else outside++;
            }
        }
        assertTrue(inside > 2);
        assertEquals(0, outside);
    }
}
