/*
 * Drives the dictionary MIDlet through the emulator, started once before any test, so the tests
 * share one session in name order and each ends back at the search form for the next. search types
 * into the form, presses Search and polls until neither the form nor the Wait screen is current.
 * alert dismisses an alert and reads its text. The c tests call ResultDict directly, and shows
 * compares its text image with the phone screen pixel by pixel.
 */
package dictionary;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emulator.Phone;

/** The jobs of SearchDict from its form, in one emulator start (run in name order), and ResultDict's wrapping. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchDictTest {

    @BeforeClass
    public static void start() throws Exception {
        // Prepares the phone folder before the MIDlet starts, so the app reads its data from it.
        Phone.folder();
        Phone.start("dictionary.SearchDict");
    }

    private static Object search(String text) throws Exception {
        SearchForm form = (SearchForm) Phone.waitFor(SearchForm.class, 5000);
        form.txt.setString(text);
        Phone.command("Search");
        // Polls at most 100 times 50 ms, about 5 s; on a timeout the form itself is returned and
        // the caller's cast or assert fails.
        for (int i = 0; i < 100 && (Phone.current() == form || Phone.current() instanceof Wait); i++) Thread.sleep(50);
        return Phone.current();
    }

    /** The alert's text, after dismissing it (the emulator's alerts stay until dismissed). */
    private static String alert(Object alert) {
        // Dismissing first returns the display to the form, so the next search call can find it.
        Phone.command(Alert.DISMISS_COMMAND);
        return ((Alert) alert).getString();
    }

    @Test
    public void a_searchShowsTheMatchingWordsOrAnAlert() throws Exception {
        assertEquals("Please enter at\nleast 2 character.", alert(search("a")));
        // A prefix missing from the first index and a miss in the second give the same alert.
        assertEquals("Word not found", alert(search("xy")));
        assertEquals("Word not found", alert(search("apx")));
        List list = (List) search("ap");
        assertEquals("List of words", list.getTitle());
        assertEquals(3, list.size());
        assertEquals("apple", list.getString(0));
        assertEquals("april", list.getString(2));
        // Back returns to the search form, which b_ and d_ wait for.
        Phone.command("Back");
    }

    @Test
    public void b_openWordShowsItsMeaningAndScrolls() throws Exception {
        List list = (List) search("go");
        assertEquals("good", list.getString(1));
        list.setSelectedIndex(0, true);
        Phone.command(List.SELECT_COMMAND);
        ResultDict result = (ResultDict) Phone.waitFor(ResultDict.class, 5000);
        assertTrue(shows(result));
        assertEquals("(dong tu) di, di ", result.lines[0]);
        // DOWN scrolls by one line, so firstLine goes from 0 to 1.
        Phone.key(Phone.DOWN);
        assertEquals(1, result.firstLine);
        assertEquals("1. di, di lai: go ", result.lines[2]);
        assertTrue(shows(result));
        Phone.key(Phone.UP);
        assertEquals(0, result.firstLine);
        Phone.key(Phone.LEFT);
        // LEFT must return to the very same list instance, and Back then keeps the typed text.
        assertSame(list, Phone.waitFor(DisplayList.class, 5000));
        Phone.command("Back");
        assertEquals("go", ((SearchForm) Phone.waitFor(SearchForm.class, 5000)).txt.getString());
    }

    @Test
    public void c_wrapsAt18CharactersBackToTheLastSpace() throws Exception {
        // The method is private, so it is reached through reflection.
        Method m = ResultDict.class.getDeclaredMethod("seperateString", String.class);
        m.setAccessible(true);
        ResultDict result = new ResultDict(null, null, null);
        // Lines hold at most 18 characters and break after the last space that fits, so "apple
        // tree - cay tao" (20) gives "apple tree - cay " and "tao". A line of exactly 18 stays
        // whole. Each CRLF ends a line, and a trailing one adds no empty line.
        assertArrayEquals(new String[] {"the clock goes - ", "dong ho chay", "ab"},
                (String[]) m.invoke(result, "the clock goes - dong ho chay\r\nab\r\n"));
        assertArrayEquals(new String[] {"one two three four", " five"},
                (String[]) m.invoke(result, "one two three four five\r\n"));
        assertArrayEquals(new String[] {"apple tree - cay ", "tao"}, (String[]) m.invoke(result, "apple tree - cay tao"));
        assertArrayEquals(new String[] {"one two three four"}, (String[]) m.invoke(result, "one two three four"));
    }

    @Test
    public void c_upThenDownOnAShortMeaningKeepsItsLines() {
        ResultDict result = new ResultDict(null, null, null);
        result.lines = new String[] {"(danh tu) qua tao", "apple tree - cay "};
        result.endLine = 2;
        // With both lines already visible, UP and then DOWN must change neither bound.
        result.keyPressed(Phone.UP);
        result.keyPressed(Phone.DOWN);
        assertEquals(0, result.firstLine);
        assertEquals(2, result.endLine);
    }

    @Test
    public void d_exit() throws Exception {
        Phone.waitFor(SearchForm.class, 5000);
        Phone.command("Exit");
        assertTrue(Phone.destroyed());
    }

    /** Whether the phone's screen shows the meaning text that ResultDict blits at (0,15) (waits up to 5 s). */
    private static boolean shows(ResultDict result) throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            // More than 50 dark pixels keeps a blank image from matching a blank screen. Screen
            // rows are offset by 22 plus the 15 the text is drawn at.
            if (result.textImage != null && dark(result.textImage, 0, 40) > 50
                    && java.util.Arrays.equals(rgb(result.textImage, 0, 40), rgb(Phone.screen(), 22 + 15, 22 + 15 + 40))) return true;
        }
        return false;
    }

    /** The pixels of the image's rows y0..y1 across the canvas width. */
    private static int[] rgb(Image image, int y0, int y1) {
        // 101 is both the row width and the scan length, so rows are packed with no gaps.
        int[] rgb = new int[101 * (y1 - y0)];
        image.getRGB(rgb, 0, 101, 0, y0, 101, y1 - y0);
        return rgb;
    }

    private static int dark(Image image, int y0, int y1) {
        int[] rgb = rgb(image, y0, y1);
        int n = 0;
        // Only the low byte, the blue channel, is tested against the mid value 128.
        for (int i = 0; i < rgb.length; i++) if ((rgb[i] & 0xff) < 128) n++;
        return n;
    }
}
