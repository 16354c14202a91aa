/*
 * Drives one running reader MIDlet through the emulator, with the JUnit tests run in name order so
 * each one starts from the book, page and settings the previous one left. The helpers press keys
 * or dialog commands, then poll static fields of ReaderCanvas and Toolkit until the worker thread
 * has taken the key and is waiting again. A loopback HTTP server started before the first test
 * answers both direct downloads and requests the app sends through the proxy settings. It records
 * the last request URI so tests can check what the app asked for.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import emulator.Phone;

/**
 * The reader's jobs, one after another on one start of MIDlet1, driven by the keys of the Siemens device and the
 * dialogs' commands; a local HTTP server stands for the web (downloads go to it directly, the web search through
 * the proxy setting).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReaderJobsTest {

    /**
     * SELECT and CANCEL are the two soft keys; menus choose with the left one and go back with the
     * right one.
     */
    static final int DOWN = Phone.DOWN, UP = Phone.UP, SELECT = Phone.LEFT_SOFT, CANCEL = Phone.RIGHT_SOFT;
    static File phone;
    /**
     * book is built in start and compared with reading offsets; served is the body for every
     * request that is not a search.
     */
    static String book, served = "A small downloaded book.\nIt has two lines.\n";
    /**
     * Written on the server's thread and read by j10 and j11 after the app has opened the result.
     */
    static String request;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.folder();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++)
            text.append("Line ").append(i).append(i == 100 || i == 200 ? " has a needle" : " of the book").append(".\n");
        book = text.toString();
        // Text is stored as ISO-8859-1, one byte per character, so character offsets such as
        // book.indexOf match the byte offsets the reader reports in pageStart.
        write("book.txt", book);
        write("second.txt", "The second book.\n");
        new File(phone, "books").mkdir();
        // A phone path with '\\'; toFile turns it into a path under the phone folder.
        write("books\\other.txt", "Another book in a folder.\n");
        // Port 0 lets the system pick a free port; the chosen port is read back for the proxy
        // setting and for j10's direct URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            request = exchange.getRequestURI().toString();
            // A proxied request carries the absolute URL, so only the search starts with the host
            // name; a direct download carries only the path, such as "/shelf/dl.txt".
            byte[] body = (request.startsWith("http://search.example/") ? "Found: War and Peace\n" : served).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // These standard properties send the app's HTTP connections through this same server, so
        // the search host never needs to resolve.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        Phone.start("unnamed.MIDlet1");
        // Waits for the first page; j01 then expects the help text to be the open book.
        page();
    }

    static void write(String name, String text) throws Exception {
        OutputStream out = new FileOutputStream(com.siemens.mp.io.File.toFile(name));
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }

    static void until(String what, BooleanSupplier condition) throws Exception {
        until(what, condition, 6000);
    }

    static void until(String what, BooleanSupplier condition, long ms) throws Exception {
        boolean met;
        // The condition is checked before the deadline, so it is tested at least once, and met
        // keeps its last result for the assertion.
        for (long end = System.currentTimeMillis() + ms;
                !(met = condition.getAsBoolean()) && System.currentTimeMillis() < end;)
            Thread.sleep(20);
        // The failure message carries the worker's state, step and current screen to show where a
        // wait stalled.
        assertTrue(what + " (state " + ReaderCanvas.workerState + "/" + ReaderCanvas.workerStep + ", " + Phone.current() + ")", met);
    }

    /**
     * True when the worker has taken the last key (ReaderCanvas clears its pending action after acting on it) and waits for the
     * next: a key pressed while it still works, as on a page turn, is taken by that work.
     */
    static boolean idle() {
        try {
            // Both fields are private, so they are read by reflection.
            java.lang.reflect.Field pending = ReaderCanvas.class.getDeclaredField("pendingAction"),
                    worker = ReaderCanvas.class.getDeclaredField("worker");
            pending.setAccessible(true);
            worker.setAccessible(true);
            // Idle means the canvas is on screen, no key is pending and the worker thread sleeps
            // with a timeout; a worker busy with a page turn is not idle.
            return Phone.current() == MIDlet1.canvas && pending.getByte(MIDlet1.canvas) == 0
                    && ((Thread) worker.get(MIDlet1.canvas)).getState() == Thread.State.TIMED_WAITING;
        } catch (Exception ex) {
            // Reflection failures become test failures rather than checked exceptions.
            throw new AssertionError(ex);
        }
    }

    static int page() throws Exception {
        // State 0 is what the tests treat as reading a page; the return value is the page's start
        // offset.
        until("reading", () -> ReaderCanvas.workerState == 0 && idle());
        return ReaderCanvas.pageStart;
    }

    static void key(int code) throws Exception {
        Phone.key(code);
        // A fixed pause, with no wait for idle, so repeated presses can arrive while the worker is
        // still busy.
        Thread.sleep(150);
    }

    /** Presses a key in a menu and waits until the menu changed, was left or a dialog shows. */
    static void act(int code) throws Exception {
        // Both the array reference and a copy are kept: a menu counts as changed if the array is
        // replaced or its contents are rewritten in place.
        String[] items = ReaderCanvas.menuTexts, copy = items.clone();
        Phone.key(code);
        // Leaving the canvas, for example to a Form dialog, also ends the wait.
        until("menu acted", () -> Phone.current() != MIDlet1.canvas
                || idle() && (ReaderCanvas.workerState != 3 || ReaderCanvas.menuTexts != items || !Arrays.equals(copy, ReaderCanvas.menuTexts)));
    }

    /** Moves the selection of the open menu to the item. */
    static void select(int item) throws Exception {
        until("a menu", () -> ReaderCanvas.workerState == 3 && idle());
        // menuTop plus menuRow is the absolute item index; the loop moves one row at a time and
        // waits for each move, and an item the menu cannot reach ends in a timeout.
        while (ReaderCanvas.menuTop + ReaderCanvas.menuRow != item) {
            int before = ReaderCanvas.menuTop + ReaderCanvas.menuRow;
            Phone.key(item > before ? DOWN : UP);
            until("a move", () -> ReaderCanvas.menuTop + ReaderCanvas.menuRow != before && idle());
        }
    }

    static void choose(int item) throws Exception {
        select(item);
        act(SELECT);
    }

    /** Opens the main menu (or, with CANCEL, the position menu) from the page and chooses the items in turn. */
    static void menu(int key, int... items) throws Exception {
        page();
        Phone.key(key);

        // The main menu opens at step 0 and the position menu at step 3; each item is then chosen
        // on whichever menu the previous choice opened.
        until("menu", () -> ReaderCanvas.workerState == 3 && ReaderCanvas.workerStep == (key == SELECT ? 0 : 3) && idle());
        for (int item : items)
            choose(item);
    }

    static void back(int times) throws Exception {
        for (int i = 0; i < times; i++)
            act(CANCEL);
    }

    static void dialog(String text) throws Exception {
        // Waits up to 3 s for a Form; with null the field is left as the app filled it so the
        // caller can read it.
        Phone.waitFor(Form.class, 3000);
        if (text != null)
            ReaderCanvas.dialogField.setString(text);
    }

    static void ok(String text) throws Exception {
        dialog(text);
        Phone.command("OK");
    }

    static int entry(String name) {
        // File entries follow four fixed menu items: in the folder list ["\\..", "other.txt"],
        // other.txt is index 1 and so item 5. A missing name gives 4 + -1 = 3.
        return 4 + Arrays.asList(Toolkit.fileList).subList(0, Toolkit.fileListCount).indexOf(name);
    }

    static void open(String name) throws Exception {
        // Main menu item 0 opens the file list for the current folder.
        menu(SELECT, 0);
        choose(entry(name));
    }

    static int opened(String name) throws Exception {
        // Waits until the new book is set and its first page is being read, not only until the
        // path changes.
        until(name, () -> ReaderCanvas.bookPath.equals(name) && ReaderCanvas.workerState == 0 && idle());
        return page();
    }

    static void goTo(int page) throws Exception {
        key('#');
        ok("" + page);
        // The page number maps to offset (page - 1) * 128, so page 3 means pageStart 256.
        until("page " + page, () -> ReaderCanvas.pageStart == (page - 1) * 128);
        page();
    }

    @Test
    public void j01_firstStartShowsHelpThenBrowseFoldersAndOpenBook() throws Exception {
        assertEquals("resource:res/rmhelp.txt", ReaderCanvas.bookPath);
        open("\\books");
        // Step 1 of the menu state is the one the file list uses.
        until("folder", () -> Toolkit.currentFolder.equals("books\\") && ReaderCanvas.workerStep == 1);
        assertEquals(Arrays.asList("\\..", "other.txt"), Arrays.asList(Toolkit.fileList).subList(0, Toolkit.fileListCount));
        choose(5);
        opened("books\\other.txt");
        open("\\..");
        until("up", () -> Toolkit.currentFolder.equals("."));
        choose(entry("book.txt"));
        opened("book.txt");
        assertEquals(0, page());
    }

    @Test
    public void j02_pagesForwardAndBackFasterWhenRepeated() throws Exception {
        // The pause separates presses, so the next DOWN turns a single page; the four quick
        // presses below must move more than four pages.
        Thread.sleep(600);
        int end = ReaderCanvas.pageEnd;
        key(DOWN);
        assertEquals(end, page());
        key(UP);
        assertEquals(0, page());
        Thread.sleep(600);
        for (int i = 0; i < 4; i++) {
            Phone.key(DOWN);
            Thread.sleep(100);
        }
        // Four single turns would reach 4 * end; more than 256 past that shows repeated presses
        // speed up paging.
        assertTrue(page() > 4 * end + 256);
        Thread.sleep(600);
        end = ReaderCanvas.pageEnd;
        key(DOWN);
        assertEquals(end, page());
        end = ReaderCanvas.pageEnd;
        key(DOWN);
        assertEquals(end, page());
    }

    @Test
    public void j03_slideshowAtThreeSpeedsAndPostponedPage() throws Exception {
        for (int i = 0; i < 3; i++) {
            Phone.key(DOWN);
            Thread.sleep(100);
        }
        page();
        Thread.sleep(600);
        int end = ReaderCanvas.pageEnd;
        key('3');
        assertEquals(3, ReaderCanvas.slideshowMode);
        // Key '3' starts the slideshow, which must turn the page without any key.
        until("turned", () -> ReaderCanvas.pageStart == end || ReaderCanvas.pageStart > end);
        assertEquals(end, page());
        key('0');
        long turned = System.currentTimeMillis(), delay = 600 * Pager.linesPerPage;
        until("postponed turn", () -> ReaderCanvas.pageStart != end, delay + 5000);
        // After '0' the next automatic turn comes more than 2 s later than the 600 ms-per-line
        // delay.
        assertTrue(System.currentTimeMillis() - turned > delay + 2000);
        key('1');
        assertEquals(1, ReaderCanvas.slideshowMode);
        key('2');
        assertEquals(2, ReaderCanvas.slideshowMode);
        // Pressing '2' again while mode 2 is on turns the slideshow off.
        key('2');
        assertEquals(0, ReaderCanvas.slideshowMode);
        page();
    }

    static boolean dark(int y) {
        int[] row = new int[ReaderCanvas.screenWidth];
        // Reads one row of the canvas's off-screen image as ARGB pixels.
        ReaderCanvas.screenImage.getRGB(row, 0, ReaderCanvas.screenWidth, 0, y, ReaderCanvas.screenWidth, 1);
        int count = 0;
        // A pixel counts as dark when its blue channel is under 128; the row is dark when more
        // than half its pixels are.
        for (int pixel : row)
            if ((pixel & 0xff) < 128)
                count++;
        return count > ReaderCanvas.screenWidth / 2;
    }

    @Test
    public void j04_statusBarBottomTopOrOff() throws Exception {
        Thread.sleep(1000);
        // By default the dark status bar is drawn at the bottom.
        assertTrue(dark(ReaderCanvas.screenHeight - 2) && !dark(1));
        // The same menu path, items 1, 2 and 1, steps the status bar to the next mode; three
        // CANCELs return to the page.
        menu(SELECT, 1, 2, 1);
        assertEquals(0, ReaderCanvas.statusBarMode);
        back(3);
        page();
        Thread.sleep(1000);
        assertFalse(dark(ReaderCanvas.screenHeight - 2) || dark(1));
        menu(SELECT, 1, 2, 1);
        assertEquals(1, ReaderCanvas.statusBarMode);
        back(3);
        page();
        Thread.sleep(1000);
        assertTrue(dark(1) && !dark(ReaderCanvas.screenHeight - 2));
        menu(SELECT, 1, 2, 1);
        back(3);
        assertEquals(2, ReaderCanvas.statusBarMode);
        page();
    }

    @Test
    public void j05_goToPage() throws Exception {
        int before = page();
        key('#');
        dialog(null);
        // The dialog is prefilled with the current page number, pageStart / 128 + 1, and an empty
        // entry leaves the page unchanged.
        assertEquals("" + (before / 128 + 1), ReaderCanvas.dialogField.getString());
        ok("");
        assertEquals(before, page());
        goTo(3);
        // Pages on until the shown text ends in a later 128-character block than it starts.
        while (page() / 128 == ReaderCanvas.pageEnd / 128)
            key(DOWN);
        int start = page();
        // Item 0 of the position menu opens the same page dialog; Back must leave the page where
        // it was.
        menu(CANCEL, 0);
        dialog(null);
        assertEquals("" + (start / 128 + 1), ReaderCanvas.dialogField.getString());
        Phone.command("Back");
        assertEquals(start, page());
    }

    @Test
    public void j06_findAndFindNext() throws Exception {
        key('5');
        ok("needle");
        until("found", () -> ReaderCanvas.pageStart == book.indexOf("needle"));
        page();
        // '5' searches again from the current page, reaching the second needle.
        key('5');
        until("found next", () -> ReaderCanvas.pageStart == book.lastIndexOf("needle"));
        page();
    }

    @Test
    public void j07_fiveBookmarksAndFurthestKeptPerBook() throws Exception {
        goTo(3);
        menu(CANCEL, 3);
        assertEquals(256, page());
        goTo(1);
        menu(CANCEL);
        // After goTo(1) the menu marks item 3 with '*'; pressing CANCEL on that item returns to
        // offset 256.
        assertEquals(Toolkit.texts[21] + "2*", ReaderCanvas.menuTexts[3]);
        select(3);
        act(CANCEL);
        assertEquals(256, page());
        // Item 7 returns to the second needle, the furthest point read in this book.
        menu(CANCEL, 7);
        assertEquals(book.lastIndexOf("needle"), page());
        open("second.txt");
        opened("second.txt");
        menu(CANCEL);
        // The second book shows the item without the mark, while book.txt keeps it and its last
        // position when reopened.
        assertEquals(Toolkit.texts[21] + "2", ReaderCanvas.menuTexts[3]);
        back(1);
        open("book.txt");
        opened("book.txt");
        assertEquals(book.lastIndexOf("needle"), page());
        menu(CANCEL);
        assertEquals(Toolkit.texts[21] + "2*", ReaderCanvas.menuTexts[3]);
        back(1);
        page();
    }

    @Test
    public void j08_helpStatisticsAndOpenByName() throws Exception {
        open("book.txt");
        int at = opened("book.txt");
        menu(SELECT, 3);
        opened("resource:res/rmhelp.txt");
        // STAR shows statistics; DOWN returns to the page.
        key(Phone.STAR);
        until("statistics", () -> ReaderCanvas.workerState == 12);
        key(DOWN);
        page();
        menu(SELECT, 0, 0);
        ok("");
        until("file menu", () -> ReaderCanvas.workerState == 3 && ReaderCanvas.workerStep == 1 && Phone.current() == MIDlet1.canvas);
        choose(0);
        // The book is reopened by typing part of its name, and it comes back at the offset it had
        // before the help.
        ok("book");
        opened("book.txt");
        assertEquals(at, page());
    }

    @Test
    public void j09_settingsSavedAndApplied() throws Exception {
        goTo(1);
        int small = ReaderCanvas.pageEnd;
        menu(SELECT, 1, 0, 5, 3, 2, 5, 6, 7, 4, 0);
        back(1);
        choose(1);
        choose(1);
        back(3);
        page();
        assertTrue(ReaderCanvas.pageEnd < small);
        byte[] options = Files.readAllBytes(new File(phone, "options.dat").toPath());
        // The first ten bytes of options.dat must match exactly after this menu path.
        assertArrayEquals(new byte[] {58, 15, 40, 1, 2, 0, 0, 0, 0, 7}, Arrays.copyOf(options, 10));
        assertEquals(0, options[12]);
        assertEquals(0, options[14]);
        // Byte 22 holds the length of the book name stored from byte 23.
        assertEquals("book.txt", new String(options, 23, options[22]));
        // ByteBuffer reads big-endian by default, so these four bytes must encode 1300.
        assertEquals(1300, java.nio.ByteBuffer.wrap(options, 37, 4).getInt());
        key(DOWN);
        assertFalse(com.siemens.mp.game.Light.on);
        // Moving the reminder time back 41 minutes makes the reminder due at the next key.
        ReaderCanvas.reminderTime -= 41 * 60000L;
        key('#');
        ok("1");
        until("reminder", () -> ReaderCanvas.workerState == 19);
        assertEquals(0, page());
    }

    @Test
    public void j10_downloadBookFromUrl() throws Exception {
        menu(SELECT, 0, 1);
        ok("http://127.0.0.1:" + System.getProperty("http.proxyPort") + "/shelf/dl.txt");
        dialog(null);
        // The offered file name is the last segment of the URL path.
        assertEquals("dl.txt", ReaderCanvas.dialogField.getString());
        Phone.command("OK");
        opened("dl.txt");
        assertEquals("/shelf/dl.txt", request);
        assertEquals(served, new String(Files.readAllBytes(new File(phone, "dl.txt").toPath())));
    }

    @Test
    public void j11_webSearchThroughProxy() throws Exception {
        menu(SELECT, 0, 2);
        ok("war peace");
        opened("search.txt");
        assertEquals("http://search.example/cgi-bin/hax/search.cgi/rawsearch?charset=windows-1251&string=war+peace",
                request);
        assertEquals("Found: War and Peace\n", new String(Files.readAllBytes(new File(phone, "search.txt").toPath())));
        menu(SELECT, 0, 1);
        // A URL the test expects to fail; the dialog then offers two choices and Back returns to
        // the file menu.
        ok("http://127.0.0.1:1/x.txt");
        dialog(null);
        assertEquals(2, ReaderCanvas.dialogChoices.size());
        Phone.command("Back");
        until("file menu", () -> ReaderCanvas.workerState == 3 && ReaderCanvas.workerStep == 1 && Phone.current() == MIDlet1.canvas);
        back(2);
        page();
    }

    @Test
    public void j12_deleteFileEvenTheOpenBook() throws Exception {
        // Relies on j11 leaving the search result open.
        assertEquals("search.txt", ReaderCanvas.bookPath);
        menu(SELECT, 0);
        select(entry("search.txt"));
        // Key '7' in the file list deletes the selected entry after the dialog's OK.
        Phone.key('7');
        ok(null);
        until("deleted", () -> ReaderCanvas.workerState == 3 && !Arrays.asList(Toolkit.fileList).subList(0, Toolkit.fileListCount).contains("search.txt"));
        assertFalse(new File(phone, "search.txt").exists());
        assertEquals(null, ReaderCanvas.book);
        back(2);
        // With the open book deleted, the reader opens its bundled nofile resource.
        opened("resource:res/nofile.txt");
        open("book.txt");
        page();
    }

    @Test
    public void j13_exitAndRestartReopensBookAtSavedPage() throws Exception {
        goTo(5);
        menu(SELECT);
        // Item 5 of the main menu exits the MIDlet.
        select(5);
        Phone.key(SELECT);
        until("exit", Phone::destroyed);
        ReaderCanvas before = MIDlet1.canvas;
        Phone.start("unnamed.MIDlet1");
        until("restarted", () -> MIDlet1.canvas != before && Phone.current() == MIDlet1.canvas && ReaderCanvas.workerState == 0, 10000);
        assertEquals("book.txt", ReaderCanvas.bookPath);
        // Page 5 was saved before the exit, so the restart opens at 4 * 128 = 512.
        assertEquals(512, page());
        assertEquals(15, ReaderCanvas.idleMinutes);
        assertEquals(40, ReaderCanvas.breakMinutes);
        // Moving the last activity 16 minutes back exceeds the 15 idle minutes, so the reader
        // exits without a key.
        ReaderCanvas.lastActivity -= 16 * 60000L;
        until("idle exit", Phone::destroyed);
    }
}
