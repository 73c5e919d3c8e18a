import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text layout helpers.
 */
public class TextUtil
{
	/**
	 * Splits text into lines no wider than width pixels in Game.font (the default font while
	 * Game.font is null). Lines break at '\n'; Chinese text breaks between any two characters,
	 * other text at the last space of the line when there is one. A line always takes at least
	 * one character. Returns an empty array for null or empty text. The mode is ignored.
	 */
	public static String[] wrapText(String text, int width, int mode)
	{
		if (text == null || text.length() == 0)
		{
			return new String[0];
		}
		Font font = Game.font != null ? Game.font : Font.getDefaultFont();
		Vector lines = new Vector();
		int start = 0;
		// <= lets text ending in '\n' give a last empty line: "a\n" gives {"a", ""}.
		while (start <= text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
			{
				end = text.length();
			}
			wrapParagraph(text.substring(start, end), width, font, lines);
			start = end + 1;
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	private static void wrapParagraph(String para, int width, Font font, Vector lines)
	{
		// An empty paragraph, as between two '\n', stays as a blank line.
		if (para.length() == 0)
		{
			lines.addElement(para);
			return;
		}
		int lineStart = 0;
		while (lineStart < para.length())
		{
			int lineWidth = 0;
			int end = lineStart;
			while (end < para.length())
			{
				int cw = font.charWidth(para.charAt(end));
				// end > lineStart always takes the first character, even one wider than width, so
				// the loop always advances.
				if (end > lineStart && lineWidth + cw > width)
				{
					break;
				}
				lineWidth += cw;
				end++;
			}
			int next = end;
			// The line is moved back only when the break falls between two non-CJK, non-space
			// characters.
			if (end < para.length() && !isCjk(para.charAt(end)) && !isCjk(para.charAt(end - 1)) && para.charAt(end) != ' ')
			{
				// The break falls inside a word: move it back to the last space, if any.
				int space = para.lastIndexOf(' ', end - 1);
				// A space at lineStart would leave an empty line, so the word is split at the
				// width instead.
				if (space > lineStart)
				{
					end = space;
					next = space + 1;
				}
			}
			lines.addElement(para.substring(lineStart, end));
			// Spaces at a break are not carried to the next line.
			while (next < para.length() && para.charAt(next) == ' ')
			{
				next++;
			}
			lineStart = next;
		}
	}

	/** Whether c is a CJK ideograph, CJK punctuation or a full-width form. */
	private static boolean isCjk(char c)
	{
		return (c >= '\u2e80' && c <= '\u9fff') || (c >= '\uac00' && c <= '\ud7af') || (c >= '\uf900' && c <= '\ufaff') || (c >= '\uff00' && c <= '\uffef');
	}
}
