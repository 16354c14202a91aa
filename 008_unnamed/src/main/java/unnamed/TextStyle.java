package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text style: a font that draws 8-bit strings (decoded by CharsetConverter) in its own colour, line height,
 * widths, and the attributes the page was laid out with. The codes 0x86, 0x87 and 0x88 are drawn
 * as an up arrow, a down arrow and a truncation mark.
 */
public class TextStyle
{

	public int height;
	public static boolean inversionAllowed;
	public int fontId;
	public byte alignment;
	public byte bold;
	public boolean inverse;
	public boolean italic;
	public byte fixedColors;
	public int background = 0xFFFFFF;
	public int foreground;
	Font font;
	private static final CharsetConverter converter = new CharsetConverter();

	public void drawString(Graphics g, int x, int y, String s)
	{
		drawBytes(g, x, y, bytes(s), 0, s.length(), false);
	}

	public int stringWidth(String s)
	{
		return draw(null, 0, 0, bytes(s), 0, s.length());
	}

	public int charWidth(byte ch)
	{
		return draw(null, 0, 0, new byte[] {ch}, 0, 1);
	}

	/**
	 * Draws len bytes from off with the top left at (x, y), in the text colour foreground, or with flag in
	 * the background colour background.
	 */
	public void drawBytes(Graphics g, int x, int y, byte[] d, int off, int len, boolean flag)
	{
		g.setFont(font);
		g.setColor(flag ? background : foreground);
		draw(g, x, y, d, off, len);
	}

	private static byte[] bytes(String s)
	{
		byte[] d = new byte[s.length()];
		for (int index = 0; index < d.length; index++)
			d[index] = (byte) s.charAt(index);
		return d;
	}

	// Draws the bytes when g is not null and returns their width either way.
	private int draw(Graphics g, int x, int y, byte[] d, int off, int len)
	{
		int start = x;
		int half = font.charWidth('0') / 2;
		for (int index = off, from = off; index <= off + len; index++)
		{
			byte ch = index < off + len ? d[index] : 0;
			if (index < off + len && (ch < (byte) 0x86 || ch > (byte) 0x88))
				continue;
			if (from < index)
			{
				String text = converter.decode(0, false, (byte) 0, d, from, index - from, false);
				if (g != null)
					g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
				x += font.stringWidth(text);
			}
			from = index + 1;
			if (index == off + len)
				break;
			// The arrows are triangles of half + 1 rows; the mark is a row of dots on the baseline.
			int top = y + (height - half) / 2;
			for (int row = 0; g != null && row <= half; row++)
			{
				if (ch == (byte) 0x88)
					g.drawLine(x + row * 2, y + font.getBaselinePosition() - 1, x + row * 2, y + font.getBaselinePosition() - 1);
				else
				{
					int line = ch == (byte) 0x86 ? top + row : top + half - row;
					g.drawLine(x + half - row, line, x + half + row, line);
				}
			}
			x += half * 2 + 2;
		}
		return x - start;
	}
}
