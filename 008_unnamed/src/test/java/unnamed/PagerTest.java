/*
 * Starts the emulated phone and waits for the reader to idle. It then writes a generated book to
 * book.txt, opens it as ReaderCanvas.book and drives a separate Pager the size of the screen.
 * Requests finish in the background, so tests poll isIdle through await before reading the shown
 * buffer's page bounds or foundAt. All tests share the one pager and the static ReaderCanvas
 * options, and tests that change options or the font put them back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import emulator.Phone;

/**
 * The pager's rules on a book of its own: page starts agree both ways, the ends stop, a relayout keeps the
 * reading position, search, failed downloads. The reader runs (it provides the fonts and screen) and idles on its first page
 * while the test's own pager reads the book it is given through ReaderCanvas.book.
 */
public class PagerTest {

    static Pager pager;
    static int length;

    @BeforeClass
    public static void open() throws Exception {
        Phone.folder();
        Phone.start("unnamed.MIDlet1");
        // Polls up to 10 s, 200 times at 50 ms, for worker state 0 with a book open, then waits a
        // further 500 ms.
        for (int i = 0; i < 200 && (ReaderCanvas.workerState != 0 || ReaderCanvas.book == null); i++) Thread.sleep(50);
        Thread.sleep(500);
        StringBuilder text = new StringBuilder();
        // Every 7th group starts with a blank line, every other 3rd with a single CRLF, and the
        // rest join with a space. Every 5th group carries " a needle" and the others " a". Group
        // 40 also adds one long hyphenated word.
        for (int i = 0; i < 90; i++) {
            text.append(i % 7 == 0 ? "\r\n\r\n" : i % 3 == 0 ? "\r\n" : " ");
            text.append("Word").append(i).append(" a needle".substring(0, i % 5 == 0 ? 9 : 2)).append(" bb ccc dddd");
            if (i == 40) text.append(" Supercalifragilisticexpialidocious-long-word ");
        }
        // ISO-8859-1 keeps one byte per character, so string offsets equal file offsets, which the
        // search test relies on.
        byte[] bytes = text.toString().getBytes("ISO-8859-1");
        FileOutputStream out = new FileOutputStream(com.siemens.mp.io.File.toFile("book.txt"));
        out.write(bytes);
        out.close();
        length = bytes.length;
        ReaderCanvas.book = OpenFile.open("book.txt");
        pager = new Pager(ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
        pager.relayout(Toolkit.pageStyle(0, (byte) 0, (byte) 1));
        assertTrue(Pager.linesPerPage >= 3);
    }

    /**
     * Polls for up to 10 s, 500 times at 20 ms, then fails if the pager is still busy.
     */
    static void await() throws InterruptedException {
        for (int i = 0; i < 500 && !pager.isIdle(); i++) Thread.sleep(20);
        assertTrue(pager.isIdle());
    }

    static int start() {
        return pager.pageStarts[pager.shownBuffer];
    }

    static int end() {
        return pager.pageEnds[pager.shownBuffer];
    }

    /** Pages forward from 0 to the end; returns the page starts. */
    static List<Integer> forward() throws InterruptedException {
        List<Integer> starts = new ArrayList<Integer>();
        pager.pageFrom(0);
        await();
        while (true) {
            starts.add(start());
            int last = start(), end = end();
            pager.pageFrom(end);
            await();
            // At the last page, pageFrom(end) leaves the page as it is. An unchanged start
            // therefore ends the walk, and the end must be unchanged too; otherwise each page must
            // start where the previous one ended.
            if (start() == last) {
                assertEquals(end, end());
                return starts;
            }
            assertEquals(end, start());
        }
    }

    @Test
    public void pagingBackReturnsToTheForwardPageStarts() throws Exception {
        // Once with the default text options, once without blank lines, word wrap and leading spaces.
        for (int setting = 0; setting < 2; setting++) {
            ReaderCanvas.keepBlankLines = ReaderCanvas.wordWrap = ReaderCanvas.keepLeadingSpaces = setting == 0;
            pager.relayout(null);
            pageBothWays();
        }
        // Puts the default options back for the other tests sharing the pager.
        ReaderCanvas.keepBlankLines = ReaderCanvas.wordWrap = ReaderCanvas.keepLeadingSpaces = true;
        pager.relayout(null);
    }

    static void pageBothWays() throws Exception {
        List<Integer> starts = forward();
        assertTrue(starts.size() > 10);
        assertEquals(length, end());
        // A page request past the end keeps the last page, without a new render.
        assertFalse(pager.pageFrom(length + 50));
        assertEquals((int) starts.get(starts.size() - 1), start());

        // Backward with the pages just seen, then again after the layout was dropped (found afresh).
        for (int round = 0; round < 2; round++) {
            // pageTo(s) must show exactly the page that ends at s, which is the forward page
            // before it.
            for (int i = starts.size() - 1; i > 0; i--) {
                pager.pageTo(starts.get(i));
                await();
                assertEquals((int) starts.get(i - 1), start());
                assertEquals((int) starts.get(i), end());
            }
            pager.pageTo(0);
            await();
            assertEquals(0, start());
            assertEquals((int) starts.get(1), end());
            pager.relayout(null);
        }
        // A page that ends at the book's end may start at or before the last forward page start.
        pager.pageTo(length);
        await();
        assertEquals(length, end());
        assertTrue(start() <= starts.get(starts.size() - 1));

        // The page cache: the page shown just before is still held, also after a menu took a buffer.
        pager.pageFrom(starts.get(2));
        await();
        // A true result here and a false one below show that the page after the shown one is
        // rendered anew, while the one before is reused.
        assertTrue(pager.pageFrom(starts.get(3)));
        await();
        assertFalse(pager.pageTo(starts.get(3)));
        assertEquals((int) starts.get(2), start());
        // The menu must get a buffer other than the shown one; after that, starts[2] still comes
        // back without a render.
        assertTrue(pager.menuBuffer(starts.get(2)) != pager.shownBuffer);
        assertFalse(pager.pageFrom(starts.get(2)));
    }

    @Test
    public void relayoutKeepsTheReadingPositionsPage() throws Exception {
        // Moves to the second page, then switches to the third catalogue font, which must give
        // fewer lines per page. Paging forward from the same position starts there and ends
        // earlier, and paging back to it ends there and starts earlier. Font 0 then restores the
        // line count.
        pager.pageFrom(0);
        await();
        pager.pageFrom(end());
        await();
        int position = start(), end = end(), lines = Pager.linesPerPage;
        pager.relayout(Toolkit.pageStyle(2, (byte) 0, (byte) 0));
        assertTrue(Pager.linesPerPage < lines);
        pager.pageFrom(position);
        await();
        assertEquals(position, start());
        assertTrue(end() < end);
        pager.pageTo(position);
        await();
        assertEquals(position, end());
        assertTrue(start() < position);
        pager.relayout(Toolkit.pageStyle(0, (byte) 0, (byte) 1));
        assertEquals(lines, Pager.linesPerPage);
    }

    @Test
    public void searchFindsHitsInTurnAndMisses() throws Exception {
        byte[] text = new byte[length];
        ReaderCanvas.book.seek(0);
        ReaderCanvas.book.read(text, 0, length);
        // The expected offsets come from the book's bytes. The mixed-case query shows matching
        // ignores case, the search from foundAt + 1 finds the next hit, and "needles" never
        // occurs, so foundAt goes negative.
        int first = new String(text, "ISO-8859-1").indexOf("needle");
        int second = new String(text, "ISO-8859-1").indexOf("needle", first + 1);
        pager.startSearch("NeEdLe", 0);
        await();
        assertEquals(first, pager.foundAt);
        pager.startSearch("needle", pager.foundAt + 1);
        await();
        assertEquals(second, pager.foundAt);
        pager.startSearch("needles", 0);
        await();
        assertTrue(pager.foundAt < 0);
    }

    static void download(String request) throws Exception {
        // Deleting the file and setting code to -1 first means any code read afterwards was set by
        // this download.
        PhoneFiles.delete("dl.txt", true);
        DownloadResult.code = -1;
        pager.startDownload(request, PhoneFiles.open("dl.txt"), false);
        await();
    }

    @Test
    public void failedDownloadsEndWithTheFailureCode() throws Exception {
        // Local server on a free port. /missing answers 404, and /slow announces 1000 bytes, sends
        // 20 and holds the connection for 20 s. Any other path sends the text.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String path = x.getRequestURI().getPath();
                byte[] data = "It was a dark night.".getBytes();
                x.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/slow") ? 1000 : data.length);
                x.getResponseBody().write(data);
                x.getResponseBody().flush();
                if (path.equals("/slow"))
                    try { Thread.sleep(20000); } catch (InterruptedException e) { }
                x.close();
            }
        });
        server.start();
        String port = "" + server.getAddress().getPort(), base = "http://127.0.0.1:" + port;

        // Both a 404 and a URL without the http scheme end with code 2.
        download(base + "/missing!0");
        assertEquals(2, DownloadResult.code);
        download("nohttp://x!0");
        assertEquals(2, DownloadResult.code);

        // Cancelled while the server holds the connection open.
        pager.startDownload(base + "/slow!0", PhoneFiles.open("dl.txt"), false);
        // Waits for the first bytes of /slow, checks that the announced length is known, then
        // requires cancelJob to return within 3.5 s with the pager idle and code 2.
        for (int i = 0; i < 500 && Pager.progress == 0; i++) Thread.sleep(20);
        assertEquals(1000, Pager.downloadLength);
        long time = System.currentTimeMillis();
        pager.cancelJob();
        assertTrue(System.currentTimeMillis() - time < 3500);
        assertTrue(pager.isIdle());
        assertEquals(2, DownloadResult.code);
        server.stop(0);
    }
}
