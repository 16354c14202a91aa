package unnamed;

/**
 * Character-set converter between Unicode and the 8-bit text encoding the fonts draw
 * (windows-1251). Every character becomes one byte and back, so string lengths are kept.
 */
public class CharsetConverter
{

	// Unicode of the bytes 0x80..0xBF; 0xC0..0xFF are U+0410..U+044F. The byte 0x98, undefined
	// in windows-1251, stands for U+0098 so that every byte converts back to itself.
	private static final String HIGH = "\u0402\u0403\u201a\u0453\u201e\u2026\u2020\u2021\u20ac\u2030\u0409\u2039\u040a\u040c\u040b\u040f"
			+ "\u0452\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u0098\u2122\u0459\u203a\u045a\u045c\u045b\u045f"
			+ "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407"
			+ "\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457";

	private static final String HEX = "0123456789ABCDEF";

	/**
	 * Decodes len bytes from off to Unicode. Only the default code page (cp 0) is known; the
	 * flags change nothing here.
	 */
	public String decode(int cp, boolean f1, byte f2, byte[] d, int off, int len, boolean f3)
	{
		StringBuffer text = new StringBuffer(len);
		for (int index = off; index < off + len; index++)
		{
			int code = d[index] & 0xFF;
			if (code < 0x80)
				text.append((char) code);
			else if (code < 0xC0)
				text.append(HIGH.charAt(code - 0x80));
			else
				text.append((char) (code + 0x350));
		}
		return text.toString();
	}

	/**
	 * Encodes Unicode to the 8-bit encoding, one character a character (chars 0..255); a
	 * character the encoding lacks becomes '?'.
	 */
	public String encode(String unicode)
	{
		char[] text = unicode.toCharArray();
		for (int index = 0; index < text.length; index++)
		{
			char ch = text[index];
			if (ch >= 0x410 && ch <= 0x44F)
				text[index] = (char) (ch - 0x350);
			else if (ch >= 0x80)
			{
				int high = HIGH.indexOf(ch);
				text[index] = high < 0 ? '?' : (char) (0x80 + high);
			}
		}
		return new String(text);
	}

	/**
	 * URL-encodes s for a query: the bytes of its 8-bit form, letters, digits and "-_.*" as
	 * they are, a space as '+', everything else as %XX.
	 */
	public static String urlEncode(String s)
	{
		String bytes = new CharsetConverter().encode(s);
		StringBuffer url = new StringBuffer();
		for (int index = 0; index < bytes.length(); index++)
		{
			char ch = bytes.charAt(index);
			if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9' || "-_.*".indexOf(ch) >= 0)
				url.append(ch);
			else if (ch == ' ')
				url.append('+');
			else
				url.append('%').append(HEX.charAt(ch >> 4)).append(HEX.charAt(ch & 15));
		}
		return url.toString();
	}
}
