/*
 * Checks rules that need no screens: name and number validation in Parser, and the duplicate,
 * remove and update handling in RecordStoreHandler. The last test starts the MIDlet and compares
 * parts of what the splash canvas paints with an image holding only the loading line.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import emulator.Phone;

public class RulesTest {

    /**
     * These are the three characters handed to the Parser, and each is refused inside a name in
     * the next test.
     */
    Parser parser = new Parser('@', '%', '$');

    @Test
    public void namesRefuseTheStoreSeparators() {
        assertTrue(parser.isValidName("pound (lb)"));
        assertFalse(parser.isValidName("a@b"));
        assertFalse(parser.isValidName("a%b"));
        assertFalse(parser.isValidName("a$b"));
    }

    @Test
    public void numbersAreDigitsWithOneDot() {
        assertTrue(parser.isValidNumber("12.5"));
        assertTrue(parser.isValidNumber("1550000000"));
        assertFalse(parser.isValidNumber("1.2.5"));
        assertFalse(parser.isValidNumber("-5"));
        assertFalse(parser.isValidNumber("5e3"));
        // Parsing "35.27" gives the mantissa 3527 with exponent -2, and toString places the dot 2
        // digits from the right, which gives "35.27" back.
        assertEquals("35.27", Parser.parse("35.27").toString());
        // "5." has an empty fraction and gives the whole number 5, which prints without a dot
        // because its exponent is not negative.
        assertEquals("5", Parser.parse("5.").toString());
        // Text with two dots is not a number, and parse returns null for it.
        assertNull(Parser.parse("1.2.5"));
    }

    @Test
    public void areasAndUnitsRefuseDuplicatesIgnoringCase() throws Exception {
        RecordStoreHandler store = new RecordStoreHandler();
        assertTrue(store.addRecord("Weight"));
        // "weight" differs from "Weight" only in case and is refused.
        assertFalse(store.addRecord("weight"));
        assertTrue(store.addUnitPair("Weight", "kilogram", "1"));
        assertTrue(store.addUnitPair("Weight", "gram", "1000"));
        // "WEIGHT" finds the measure regardless of case, and "Gram" repeats "gram" apart from
        // case, so the pair is refused.
        assertFalse(store.addUnitPair("WEIGHT", "Gram", "2"));
        // "kilo" is a new name but is still refused; its multiplier 1000 is the one "gram" already
        // has.
        assertFalse(store.addUnitPair("Weight", "kilo", "1000"));
        // A unit for a measure that was never added is refused.
        assertFalse(store.addUnitPair("Money", "euro", "1"));
        // The units are listed in the order they were added.
        assertEquals(Arrays.asList("kilogram", "gram"), Arrays.asList(store.listUnits("Weight")));
    }

    @Test
    public void removingAndUpdatingAUnitKeepTheOthers() throws Exception {
        RecordStoreHandler store = new RecordStoreHandler();
        store.addRecord("Weight");
        store.addUnitPair("Weight", "kilogram", "1");
        store.addUnitPair("Weight", "tonne", "0.001");
        store.addUnitPair("Weight", "gram", "1000");
        store.removeUnitPair("Weight", "tonne");
        // Removing "tonne" a second time is expected to leave the other units as they are.
        store.removeUnitPair("Weight", "tonne");
        assertEquals(Arrays.asList("kilogram", "gram"), Arrays.asList(store.listUnits("Weight")));
        // renameUnitPair changes both the name and the multiplier of the unit it finds.
        store.renameUnitPair("Weight", "gram", "grams", "1001");
        assertEquals(Arrays.asList("kilogram with multiplier 1.", "grams with multiplier 1001."),
                Arrays.asList(store.getUnitIntegrityList("Weight")));
        // The base unit is the first unit listed, here kilogram with multiplier 1.
        assertEquals("kilogram", store.getBaseUnit("Weight"));
    }

    @Test
    public void splashClearsEachFrameAndEachBottomLine() throws Exception {
        Phone.folder();
        Phone.start("ConvertThis2");
        ScreenCanvas splash = new ScreenCanvas();
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // l is the line height of the small bold font; the bottom l rows and a 10-pixel-wide strip
        // at the top left are compared.
        int w = splash.getWidth(), h = splash.getHeight(), l = small.getHeight();
        Image shown = Image.createImage(w, h), alone = Image.createImage(w, h);
        splash.paint(shown.getGraphics());
        Graphics g = alone.getGraphics();
        g.setFont(small);
        g.drawString("Loading, please wait", w / 2, h, Graphics.BOTTOM | Graphics.HCENTER);
        int[] a = new int[w * l], b = new int[w * l];
        shown.getRGB(a, 0, w, 0, h - l, w, l);
        alone.getRGB(b, 0, w, 0, h - l, w, l);
        // The bottom line has to match an image with only "Loading, please wait" on it, so the
        // earlier text on that line has to be cleared.
        assertArrayEquals("last line alone", b, a);
        // the title's first frames were drawn at the left edge; the last frame has it in the middle
        shown.getRGB(a, 0, 10, 0, 0, 10, l);
        alone.getRGB(b, 0, 10, 0, 0, 10, l);
        assertArrayEquals("left edge white", b, a);
    }
}
