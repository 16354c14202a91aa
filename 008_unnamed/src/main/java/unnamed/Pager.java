/*
 * Turns the bytes of the open book into screen pages, and also runs text search, a read-through
 * pass and an HTTP download, all on one worker thread that the job field drives. A request fills
 * the job's parameters under this object's monitor, start() sets job and notifies, and run() does
 * the work outside the lock, then sets job back to 0 and calls notifyAll. Layout reads the book
 * through a 4 KB window cache in at() and builds one line at a time in line(). Each finished
 * page's start and end go into a ring of 64 entries, so paging back lands on the same starts as
 * paging forward. Three page buffers are reused by least recent use, through used and clock.
 */
package unnamed;

import com.siemens.mp.game.ExtendedImage;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The pager: lays the open book ReaderCanvas.book out into pages for the screen and its style, renders them into the page
 * buffers, searches the text and downloads a URL into a store. Every job runs on the pager's own thread; ReaderCanvas polls
 * isIdle() and is woken through MIDlet1.canvas.wake() when a job ends.
 */
public class Pager implements Runnable
{

	/**
	 * Number of lines that fit on a page. relayout recomputes it and keeps it at least 1, because
	 * before() sizes an array with it.
	 */
	public static int linesPerPage = 1;
	/**
	 * For a search this is a percentage from 0 to 100. For a download it is the count of raw bytes
	 * received so far.
	 */
	public static int progress;
	public static int downloadLength;
	public static int progressExtra;
	public static boolean strippingHtml;
	public Image[] pageImages;
	public ExtendedImage[] pageExtImages;
	public Graphics[] pageGraphics;
	/**
	 * Byte offsets of the page drawn in each buffer. A value of -1 marks a buffer with no usable
	 * page.
	 */
	public int[] pageStarts;
	public int[] pageEnds;
	/**
	 * The buffer last requested or found. spare() never hands it out while it holds a page.
	 */
	public int shownBuffer;
	public int foundAt = -1;
	public TextStyle style;

	private static final int PAGES = 3;
	private static final int KNOWN = 64;
	/**
	 * One-byte strings holding the font glyphs used for the cut mark and the more arrow.
	 */
	private static final byte[] CUT = {-120};
	private static final byte[] MORE = {-121};
	private int screen;
	private int width;
	private int height;
	/**
	 * Last-use stamp of each buffer, taken from clock. A larger stamp means more recently used.
	 */
	private int[] used = new int[PAGES];
	private int clock;
	// Pages laid out since the last relayout, as start and end positions, so that paging back and forth
	// returns to the same page starts.
	private int[] knownStart = new int[KNOWN];
	private int[] knownEnd = new int[KNOWN];
	/**
	 * Count of pages recorded so far. Each entry goes to slot known % KNOWN, so only the newest 64
	 * remain.
	 */
	private int known;
	private Thread thread;
	// 0 no job, 1 page, 2 preparation pass, 3 search, 4 download.
	private int job;
	private boolean cancel;
	private boolean stop;
	/**
	 * Parameters of a page job. position is also where a search starts.
	 */
	private int position;
	private boolean backward;
	private int target;
	private byte[] key;
	private String request;
	private OpenFile out;
	private boolean stripHtml;
	private HttpConnection connection;
	/**
	 * HTML stripping state that survives between read buffers, so a tag split across two reads is
	 * still dropped.
	 */
	private boolean tag;
	private int tagName;
	private int tagLength;
	/**
	 * Private copy of ReaderCanvas.book taken by open() at the start of each job. Bytes
	 * windowStart up to windowStart+windowLength of it sit in window.
	 */
	private OpenFile book;
	private int length;
	private byte[] window = new byte[4096];
	private int windowStart;
	private int windowLength;
	private int lineFrom;
	private int lineTo;
	private int lineNext;
	private int lineIndent;
	private boolean lineJustify;
	private boolean lineCut;
	private byte[] glyph = new byte[1];

	public Pager(int width, int height)
	{
		screen = width;
		// Buffers use the width from Toolkit.roundUpTo8, while screen keeps the real width used
		// for line room and the right-edge marks.
		this.width = Toolkit.roundUpTo8(width);
		this.height = height;
		pageImages = new Image[PAGES];
		pageExtImages = new ExtendedImage[PAGES];
		pageGraphics = new Graphics[PAGES];
		pageStarts = new int[PAGES];
		pageEnds = new int[PAGES];
		for (int index = 0; index < PAGES; index++)
		{
			pageImages[index] = Image.createImage(this.width, height);
			pageExtImages[index] = new ExtendedImage(pageImages[index]);
			pageGraphics[index] = pageImages[index].getGraphics();
			pageStarts[index] = -1;
			pageEnds[index] = -1;
		}
		linesPerPage = 1;
		// The thread starts at once and waits in run() until a job is set.
		thread = new Thread(this);
		thread.start();
	}

	public synchronized boolean isIdle()
	{
		return job == 0;
	}

	/**
	 * Cancels any job and returns when the job thread has left it (at most about 2 s; a job stuck in a network
	 * call is then left behind and a new thread takes over).
	 */
	public void cancelJob()
	{
		final HttpConnection open;
		synchronized (this)
		{
			if (job == 0)
				return;
			// cancel is polled by every job loop. connection is read under the lock so that the
			// close thread gets the connection actually in use.
			cancel = true;
			open = connection;
		}
		if (open != null)
		{
			// Closing can itself wait for the blocked read, so it runs on a thread of its own.
			new Thread()
			{
				public void run()
				{
					try
					{
						open.close();
					}
					catch (Exception ex)
					{
					}
				}
			}.start();
		}
		synchronized (this)
		{
			long end = System.currentTimeMillis() + 2000L;
			long now;
			while (job != 0 && (now = System.currentTimeMillis()) < end)
			{
				try
				{
					wait(end - now);
				}
				catch (InterruptedException ex)
				{
				}
			}
			// The job did not end in time. It is forced idle, a download is reported as failed,
			// and a fresh thread takes over. The old thread later sees thread != self and leaves
			// without touching job.
			if (job != 0)
			{
				if (job == 4)
					DownloadResult.code = 2;
				job = 0;
				strippingHtml = false;
				if (!stop)
				{
					thread = new Thread(this);
					thread.start();
				}
			}
		}
	}

	/**
	 * Returns a buffer to draw a menu into, never the one holding the page at pos or the shown
	 * page. It is marked empty so no page lookup matches it.
	 */
	public synchronized int menuBuffer(int pos)
	{
		cancelJob();
		int index = spare(pos);
		pageStarts[index] = -1;
		pageEnds[index] = -1;
		return index;
	}

	/**
	 * Only flags the render. Layout stops at its next line, render() drops the result, and run()
	 * clears job.
	 */
	public synchronized void abortRender()
	{
		if (job == 1)
			cancel = true;
	}

	public void dropPages()
	{
		cancelJob();
		synchronized (this)
		{
			forget();
		}
	}

	public void relayout(TextStyle font)
	{
		cancelJob();
		synchronized (this)
		{
			if (font != null)
				style = font;
			forget();
			// Setting book to null makes the next open() reset the window cache.
			book = null;
			if (style != null)
			{
				int pitch = style.height + ReaderCanvas.lineSpacing;
				if (pitch < 1)
					pitch = 1;
				// The last line needs only style.height and every other line needs a full pitch.
				// With height 80, an 8-pixel status bar, a font height of 8 and spacing 1:
				// (80-8-8)/9+1 = 8 lines, and 7*9+8 = 71 fits in 72.
				linesPerPage = (height - (ReaderCanvas.statusBarMode != 0 ? ReaderCanvas.statusHeight : 0) - style.height) / pitch + 1;
				if (linesPerPage < 1)
					linesPerPage = 1;
			}
		}
	}

	public boolean pageFrom(int pos)
	{
		return page(pos, false);
	}

	public boolean pageTo(int pos)
	{
		return page(pos, true);
	}

	public void prepare()
	{
		start(2);
	}

	public void startSearch(String text, int from)
	{
		// The key is folded the same way as the text, so matching ignores case. Each char is cast
		// to byte, which keeps only its low 8 bits.
		String s = MIDlet1.converter != null ? MIDlet1.converter.encode(text) : text;
		byte[] bytes = new byte[s.length()];
		for (int index = 0; index < bytes.length; index++)
			bytes[index] = fold((byte) s.charAt(index));
		cancelJob();
		synchronized (this)
		{
			key = bytes;
			position = from < 0 ? 0 : from;
			foundAt = -1;
			progress = 0;
			start(3);
		}
	}

	public void startDownload(String request, OpenFile out, boolean stripHtml)
	{
		cancelJob();
		synchronized (this)
		{
			this.request = request;
			this.out = out;
			this.stripHtml = stripHtml;
			progress = 0;
			downloadLength = -1;
			progressExtra = 0;
			strippingHtml = false;
			// Preset to the error value. Only a download that reaches its end replaces it.
			DownloadResult.code = 2;
			start(4);
		}
	}

	public void release()
	{
		cancelJob();
		synchronized (this)
		{
			// stop makes run() return once it wakes.
			stop = true;
			notifyAll();
			forget();
		}
	}

	public void run()
	{
		Thread self = Thread.currentThread();
		while (true)
		{
			int task;
			synchronized (this)
			{
				// thread == self lets a thread replaced by cancelJob leave the loop.
				while (job == 0 && !stop && thread == self)
				{
					try
					{
						wait();
					}
					catch (InterruptedException ex)
					{
					}
				}
				if (stop || thread != self)
					return;
				task = job;
			}
			try
			{
				// Runs before every job, so a newly opened book resets the window.
				open();
				switch (task)
				{
					case 1:
						render();
					break;
					case 2:
						// Reads the whole book one 4 KB window at a time through at(), stopping on
						// cancel.
						for (int pos = 0; pos < length && !cancel; pos += window.length)
							at(pos);
					break;
					case 3:
						search();
					break;
					case 4:
						download();
					break;
					default:
					break;
				}
			}
			catch (Throwable ex)
			{
			}
			synchronized (this)
			{
				// Only the current thread clears job, so a replaced thread cannot wipe out a newer
				// job.
				if (thread == self)
				{
					job = 0;
					notifyAll();
				}
			}
			if (MIDlet1.canvas != null)
				MIDlet1.canvas.wake();
		}
	}

	private synchronized void start(int task)
	{
		if (job != 0)
			cancelJob();
		// Clearing cancel here keeps a flag left over from an earlier cancel from aborting the new
		// job.
		cancel = false;
		job = task;
		notifyAll();
	}

	private void forget()
	{
		known = 0;
		for (int index = 0; index < PAGES; index++)
		{
			pageStarts[index] = -1;
			pageEnds[index] = -1;
		}
	}

	/**
	 * The buffer to overwrite: an empty one, else the least recently used one that holds neither the page
	 * starting at keep nor the last requested page.
	 */
	private int spare(int keep)
	{
		// Empty buffers score -1, so they win. Otherwise the lowest used stamp wins. Example:
		// buffer 0 is shown, buffer 1 has used 5 and buffer 2 has used 3, so the result is 2. If
		// every buffer is skipped, the one after shownBuffer is taken.
		int best = -1;
		for (int index = 0; index < PAGES; index++)
		{
			if (pageStarts[index] >= 0 && (pageStarts[index] == keep || index == shownBuffer))
				continue;
			if (best < 0 || (pageStarts[index] < 0 ? -1 : used[index]) < (pageStarts[best] < 0 ? -1 : used[best]))
				best = index;
		}
		return best < 0 ? (shownBuffer + 1) % PAGES : best;
	}

	/**
	 * Requests the page that starts (or, backward, ends) at pos; false when a buffer already holds it.
	 */
	private boolean page(int pos, boolean back)
	{
		cancelJob();
		synchronized (this)
		{
			int size = ReaderCanvas.book != null ? ReaderCanvas.book.size : 0;
			// A forward request at or past the end becomes a request for the page ending at size,
			// which is the last page.
			if (!back && pos >= size)
			{
				// Past the end the last page stays, and a running slideshow stops.
				back = true;
				if (ReaderCanvas.slideshowMode != 0 && MIDlet1.canvas != null)
					MIDlet1.canvas.stopSlideshow();
			}
			if (pos > size)
				pos = size;
			// A position at or below 0 always lays out forward from 0.
			if (pos <= 0)
			{
				back = false;
				pos = 0;
			}
			// A backward request matches on page end, a forward one on page start. When several
			// buffers match, the most recently used one is taken.
			int hit = -1;
			for (int index = 0; index < PAGES; index++)
				if (pageStarts[index] >= 0 && (back ? pageEnds[index] : pageStarts[index]) == pos && (hit < 0 || used[index] > used[hit]))
					hit = index;
			if (hit >= 0)
			{
				shownBuffer = hit;
				used[hit] = ++clock;
				return false;
			}
			// The target is picked while shownBuffer still names the page on screen, so that page
			// is not overwritten. Clearing the target keeps a half-drawn buffer from matching a
			// lookup.
			target = spare(-2);
			shownBuffer = target;
			pageStarts[target] = -1;
			pageEnds[target] = -1;
			position = pos;
			backward = back;
			start(1);
			return true;
		}
	}

	private void open()
	{
		OpenFile file = ReaderCanvas.book;
		if (file != book)
		{
			book = file;
			windowLength = 0;
		}
		length = file != null ? file.size : 0;
	}

	private byte at(int pos)
	{
		// Outside the file, a newline is returned so layout sees a line end at both edges.
		if (pos < 0 || pos >= length)
			return '\n';
		if (pos < windowStart || pos >= windowStart + windowLength)
		{
			// The window starts 2048 bytes before pos. For example, pos 10000 loads bytes 7952 to
			// 12047, and any pos below 2048 loads from 0. After a failed read windowLength is 0,
			// so the next call tries again.
			windowStart = pos < 2048 ? 0 : pos - 2048;
			windowLength = length - windowStart;
			if (windowLength > window.length)
				windowLength = window.length;
			try
			{
				book.seek(windowStart);
				book.read(window, 0, windowLength);
			}
			catch (Exception ex)
			{
				windowLength = 0;
				return '\n';
			}
		}
		return window[pos - windowStart];
	}

	/**
	 * Searches the ring newest first. With byStart it returns the recorded end of the page
	 * starting at pos; otherwise it returns the start of the page ending at pos. It returns -1
	 * when nothing matches.
	 */
	private int known(int pos, boolean byStart)
	{
		for (int index = known - 1; index >= 0 && index >= known - KNOWN; index--)
		{
			int slot = index % KNOWN;
			if ((byStart ? knownStart[slot] : knownEnd[slot]) == pos)
				return byStart ? knownEnd[slot] : knownStart[slot];
		}
		return -1;
	}

	private void render()
	{
		int pos = position;
		boolean back = backward;
		int index = target;
		if (!back)
		{
			// Only blanks after pos: the page that ends there is the last one.
			int next = pos;
			while (next < length && (at(next) & 0xFF) <= 32)
				next++;
			if (next >= length && pos > 0)
			{
				back = true;
				if (ReaderCanvas.slideshowMode != 0 && MIDlet1.canvas != null)
					MIDlet1.canvas.stopSlideshow();
			}
		}
		int start = pos;
		int limit = -1;
		if (back)
		{
			start = known(pos, false);
			if (start < 0)
				start = before(pos);
			// When before() finds less than a full page, the page is laid out forward from 0 with
			// no limit, so the first page is still full.
			if (start < 0)
				start = 0;
			else
				limit = pos;
		}
		if (limit < 0)
			limit = known(start, true);
		if (limit < 0)
			limit = length;
		Graphics g = pageGraphics[index];
		g.setClip(0, 0, width, height);
		g.setColor(style != null ? style.background : 0xFFFFFF);
		g.fillRect(0, 0, width, height);
		int end = style != null ? layout(start, limit, g) : start;
		synchronized (this)
		{
			// A cancelled render keeps its buffer marked empty.
			if (cancel)
				return;
			// Another buffer with the same start is invalidated, so a start is held by at most one
			// buffer.
			for (int other = 0; other < PAGES; other++)
				if (pageStarts[other] == start && other != index)
					pageStarts[other] = -1;
			pageStarts[index] = start;
			pageEnds[index] = end;
			used[index] = ++clock;
			// A page is added to the ring only when it differs from the newest entry for that
			// start.
			if (known(start, true) != end)
			{
				knownStart[known % KNOWN] = start;
				knownEnd[known % KNOWN] = end;
				known++;
			}
		}
	}

	/**
	 * Lays out (and with g draws) at most linesPerPage lines from pos, not past limit; returns where the next page starts.
	 */
	private int layout(int pos, int limit, Graphics g)
	{
		int pitch = style.height + ReaderCanvas.lineSpacing;
		if (pitch < 1)
			pitch = 1;
		// Text moves down below the status bar only when the bar is at the top, which is mode 1.
		int y = ReaderCanvas.statusBarMode == 1 ? ReaderCanvas.statusHeight : 0;
		for (int line = 0; line < linesPerPage && pos < limit && !cancel; line++)
		{
			line(pos, limit);
			if (g != null)
				draw(g, y + line * pitch);
			pos = lineNext;
			// The more arrow goes on the last line drawn when text continues past the page. Its
			// cell is cleared first.
			if (g != null && ReaderCanvas.showMoreArrow && (line == linesPerPage - 1 || pos >= limit) && pos < length)
			{
				int w = style.charWidth(MORE[0]);
				g.setColor(style.background);
				g.fillRect(screen - w, y + line * pitch, w, style.height);
				style.drawBytes(g, screen - w, y + line * pitch, MORE, 0, 1, false);
			}
		}
		return pos;
	}

	private boolean first(int pos)
	{
		return pos == 0 || at(pos - 1) == '\n';
	}

	private static boolean blank(byte ch)
	{
		return ch == ' ' || ch == '\r';
	}

	/**
	 * Bytes are signed, so values from 128 up are negative and are never hidden as control
	 * characters.
	 */
	private int width(byte ch)
	{
		if (ch == '\r' || ch == '\n')
			return 0;
		if (ch == '\t')
			return style.charWidth((byte) ' ') * (ReaderCanvas.tabsOfFour ? 4 : 1);
		if (ch >= 0 && ch < 32 && ReaderCanvas.hideControlChars)
			return 0;
		return style.charWidth(ch);
	}

	/**
	 * Lays out one line from pos: lineFrom..lineTo are the bytes shown, lineNext is where the next line starts.
	 * The result depends on pos alone, so paging back finds the same line starts as paging forward.
	 */
	private void line(int pos, int limit)
	{
		// The 4 pixels match the 2-pixel margin on each side that draw() uses.
		int room = screen - (ReaderCanvas.margins ? 4 : 0);
		if (!ReaderCanvas.keepBlankLines)
			while (pos < limit && first(pos) && at(at(pos) == '\r' ? pos + 1 : pos) == '\n')
				pos += at(pos) == '\r' ? 2 : 1;
		boolean paragraph = first(pos);
		// The indent is two space widths and applies only to a line that starts a source line.
		lineIndent = paragraph && ReaderCanvas.indentParagraphs ? 2 * width((byte) ' ') : 0;
		if (!paragraph || !ReaderCanvas.keepLeadingSpaces)
			while (pos < limit && blank(at(pos)))
				pos++;
		lineFrom = pos;
		lineJustify = false;
		lineCut = false;
		int x = lineIndent;
		int space = -1;
		int next = pos;
		for (; next < limit; next++)
		{
			byte ch = at(next);
			if (ch == '\n')
			{
				lineTo = next;
				lineNext = next + 1;
				trim();
				return;
			}
			int w = width(ch);
			// next > pos keeps at least one byte on every line, even when a glyph is wider than
			// room, so layout always advances.
			if (x + w > room && next > pos)
			{
				if (ReaderCanvas.wordWrap && space > pos)
				{
					lineTo = space;
					lineJustify = true;
				}
				else
				{
					lineTo = next;
					// The cut mark is shown only when the break falls inside a word. Bytes are
					// dropped from the end until the mark fits, but at least one byte stays.
					lineCut = ReaderCanvas.showCutMark && !blank(ch) && !blank(at(next - 1));
					while (lineCut && x + style.charWidth(CUT[0]) > room && lineTo > pos + 1)
						x -= width(at(--lineTo));
				}
				// Blanks after the break are skipped. If a newline follows them it is consumed and
				// justification is turned off, since the paragraph ends there.
				lineNext = lineTo;
				while (lineNext < limit && blank(at(lineNext)))
					lineNext++;
				if (lineNext < limit && at(lineNext) == '\n')
				{
					lineNext++;
					lineJustify = false;
				}
				trim();
				return;
			}
			if (ch == ' ')
				space = next;
			x += w;
		}
		lineTo = next;
		lineNext = next;
		trim();
	}

	/**
	 * Trailing blanks are removed so that width and alignment ignore them.
	 */
	private void trim()
	{
		while (lineTo > lineFrom && blank(at(lineTo - 1)))
			lineTo--;
	}

	private void draw(Graphics g, int y)
	{
		int margin = ReaderCanvas.margins ? 2 : 0;
		int room = screen - 2 * margin;
		int total = lineIndent;
		int spaces = 0;
		for (int pos = lineFrom; pos < lineTo; pos++)
		{
			byte ch = at(pos);
			total += width(ch);
			if (ch == ' ')
				spaces++;
		}
		int x = margin + lineIndent;
		int share = 0;
		int rest = 0;
		// Alignment 1 justifies, 2 centres and 3 aligns right. Example of justifying: room 97,
		// total 80 and 3 spaces give share 5 and rest 2, so the spaces widen by 6, 6 and 5, which
		// adds up to 17.
		switch (style.alignment)
		{
			case 1:
				if (lineJustify && spaces > 0)
				{
					share = (room - total) / spaces;
					rest = (room - total) % spaces;
				}
			break;
			case 2:
				x += (room - total) / 2;
			break;
			case 3:
				x += room - total;
			break;
			default:
			break;
		}
		for (int pos = lineFrom; pos < lineTo; pos++)
		{
			byte ch = at(pos);
			int w = width(ch);
			if (ch == ' ')
			{
				x += share;
				if (rest-- > 0)
					x++;
			}
			else if (w > 0 && ch != '\t')
			{
				glyph[0] = ch;
				style.drawBytes(g, x, y, glyph, 0, 1, false);
			}
			x += w;
		}
		if (lineCut)
			style.drawBytes(g, x, y, CUT, 0, 1, false);
	}

	/**
	 * Start of the page of linesPerPage lines that ends at pos, or -1 when fewer lines come before it (first page).
	 */
	private int before(int pos)
	{
		// Each paragraph before end is laid out forward with line(), and its line starts are taken
		// from the last one back. Example: with 3 lines per page, a paragraph with lines a to e
		// gives starts [c, d, e], and c is returned.
		int[] starts = new int[linesPerPage];
		int[] lines = new int[16];
		int count = 0;
		int end = pos;
		while (count < linesPerPage && end > 0 && !cancel)
		{
			// The paragraph before end (very long ones are taken in pieces of 4 KB).
			int from = end - 1;
			while (from > 0 && at(from - 1) != '\n' && from > end - 4096)
				from--;
			while (!ReaderCanvas.keepBlankLines && from > 0 && at(from - 1) == '\n')
			{
				// Blank lines before the paragraph belong to the line that follows them.
				int blank = at(from - 2) == '\r' ? from - 2 : from - 1;
				if (!first(blank))
					break;
				from = blank;
			}
			int n = 0;
			for (int next = from; next < end; next = lineNext)
			{
				// The array of line starts doubles when it is full.
				if (n == lines.length)
				{
					int[] more = new int[n * 2];
					System.arraycopy(lines, 0, more, 0, n);
					lines = more;
				}
				lines[n++] = next;
				line(next, end);
			}
			while (n > 0 && count < linesPerPage)
				starts[linesPerPage - 1 - count++] = lines[--n];
			end = from;
		}
		return count == linesPerPage ? starts[0] : -1;
	}

	private static byte fold(byte ch)
	{
		int c = ch & 0xFF;
		// Adds 32 to A to Z and to bytes 0xC0 to 0xDF, so 'A' (65) becomes 'a' (97).
		if (c >= 'A' && c <= 'Z' || c >= 0xC0 && c <= 0xDF)
			c += 32;
		return (byte) c;
	}

	private void search()
	{
		int n = key.length;
		// A match cannot start after last. An empty key makes the loop skip entirely, leaving
		// foundAt at -1.
		int last = length - n;
		for (int pos = position; pos <= last && n > 0 && !cancel; pos++)
		{
			if ((pos & 4095) == 0)
				progress = pos / (length / 100 + 1);
			int k = 0;
			while (k < n && fold(at(pos + k)) == key[k])
				k++;
			if (k == n)
			{
				foundAt = pos;
				break;
			}
		}
		// Set to 100 whether the search matched, missed or was cancelled.
		progress = 100;
	}

	private void download()
	{
		int result = 2;
		boolean writing = false;
		HttpConnection c = null;
		InputStream in = null;
		tag = false;
		strippingHtml = stripHtml;
		try
		{
			// The request is a URL, optionally followed by '!' and a size limit in KB. For
			// example, "url!50" allows 51200 bytes. With no '!', or text that is not a number, the
			// limit is 0, which means no limit.
			int mark = request.lastIndexOf('!');
			int limit = 0;
			try
			{
				limit = Integer.parseInt(request.substring(mark + 1).trim()) * 1024;
			}
			catch (Exception ex)
			{
			}
			c = (HttpConnection) Connector.open(mark < 0 ? request : request.substring(0, mark));
			synchronized (this)
			{
				// The connection is published so that cancelJob can close it. cancel is checked
				// after publishing to catch a cancel that came just before.
				connection = c;
				if (cancel)
					throw new IOException();
			}
			if (c.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException();
			// HttpConnection.getLength gives -1 when the server sends no length.
			downloadLength = (int) c.getLength();
			in = c.openInputStream();
			byte[] buffer = new byte[1024];
			int got;
			while (!cancel && thread == Thread.currentThread() && (got = in.read(buffer)) > 0)
			{
				// The last chunk is cut short at the limit.
				if (limit > 0 && progress + got > limit)
					got = limit - progress;
				writing = true;
				// strip returns the count of bytes kept, but progress counts the raw bytes
				// received.
				out.write(buffer, 0, stripHtml ? strip(buffer, got) : got);
				writing = false;
				progress += got;
				if (limit > 0 && progress >= limit)
					break;
			}
			result = cancel ? 2 : 0;
		}
		catch (Throwable ex)
		{
			// A write that fails means the storage is full.
			result = writing && !cancel ? 1 : 2;
		}
		// The streams and the output are closed whatever the outcome.
		try
		{
			if (in != null)
				in.close();
			if (c != null)
				c.close();
		}
		catch (Exception ex)
		{
		}
		try
		{
			out.close();
		}
		catch (Exception ex)
		{
		}
		synchronized (this)
		{
			connection = null;
			out = null;
			// A thread replaced by cancelJob leaves alone the result that cancelJob already set.
			if (thread == Thread.currentThread())
			{
				DownloadResult.code = result;
				strippingHtml = false;
			}
		}
	}

	/**
	 * Drops HTML markup from the received bytes in place; p and br tags become a line break.
	 */
	private int strip(byte[] buffer, int n)
	{
		int k = 0;
		for (int index = 0; index < n; index++)
		{
			byte ch = buffer[index];
			if (!tag)
			{
				if (ch == '<')
				{
					tag = true;
					tagName = 0;
					tagLength = 0;
				}
				else
					buffer[k++] = ch;
			}
			else if (ch == '>')
			{
				tag = false;
				// tagName holds up to the first two name bytes, lowercased and with '/' skipped.
				// So any tag whose name starts with p gives a newline, including "pre" and "p"
				// with attributes, as do "br" and "</BR>".
				if ((tagLength == 1 ? tagName : tagName >> 8) == 'p' || tagName == ('b' << 8 | 'r'))
					buffer[k++] = '\n';
			}
			else if (ch != '/' && tagLength < 2)
			{
				tagName = tagName << 8 | (ch | 32) & 0xFF;
				tagLength++;
			}
		}
		return k;
	}
}
