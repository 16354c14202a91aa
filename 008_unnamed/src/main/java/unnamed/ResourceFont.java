package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A font loaded from a resource:res/name.fnt file. The file names a font of the phone by words:
 * a face SYSTEM, MONOSPACE or PROPORTIONAL, styles PLAIN, BOLD, ITALIC or UNDERLINED and a size
 * SMALL, MEDIUM or LARGE, separated by spaces, e.g. "SYSTEM PLAIN SMALL". A non-zero fontFlag adds BOLD,
 * option adds ITALIC.
 */
public class ResourceFont extends TextStyle
{

	private static final String[] WORDS = {"SYSTEM", "MONOSPACE", "PROPORTIONAL", "PLAIN", "BOLD", "ITALIC",
			"UNDERLINED", "SMALL", "MEDIUM", "LARGE"};
	private static final int[] VALUES = {Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.STYLE_UNDERLINED, Font.SIZE_SMALL,
			Font.SIZE_MEDIUM, Font.SIZE_LARGE};

	public ResourceFont(String path, byte fontFlag, boolean inverted, byte alignMode, boolean option)
	{
		bold = fontFlag;
		inverse = inverted;
		alignment = alignMode;
		italic = option;
		OpenFile file = OpenFile.open(path);
		byte[] data = new byte[file.size];
		file.read(data, 0, data.length);
		file.close();
		String text = new String(data).toUpperCase() + ' ';
		int face = Font.FACE_SYSTEM;
		int style = (fontFlag != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN) | (option ? Font.STYLE_ITALIC : Font.STYLE_PLAIN);
		int size = Font.SIZE_SMALL;
		for (int start = 0, end; (end = text.indexOf(' ', start)) >= 0; start = end + 1)
		{
			String word = text.substring(start, end).trim();
			for (int index = 0; index < WORDS.length; index++)
			{
				if (WORDS[index].equals(word))
				{
					if (index < 3)
						face = VALUES[index];
					else if (index < 7)
						style |= VALUES[index];
					else
						size = VALUES[index];
				}
			}
		}
		font = Font.getFont(face, style, size);
		height = font.getHeight();
	}
}
