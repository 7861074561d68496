import java.util.Vector;

/**
 * Draws text in the game's bitmap font, image 24, whose glyphs are 11 pixels high
 */
final class TextRenderer {

	private static final int LINE_HEIGHT = 11;

	private final GlyphTable glyphs;

	/**
	 * The font strip holds one 6 pixel glyph for each printable ASCII character, in code order.
	 */
	public TextRenderer() {
		// 95 glyphs run from ' ' (32) to '~' (126).
		char[] chars = new char[95];
		byte[] widths = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (' ' + i);
			widths[i] = 6;
		}
		glyphs = new GlyphTable((short) 24, widths, (byte) LINE_HEIGHT, chars);
	}

	public final int measureText(String text) {
		return glyphs.getTextWidth(text.toCharArray());
	}

	/**
	 * Draws one line; align 0 starts at x, 1 centres on x and 2 ends at x.
	 */
	public final void drawText(SpriteSheet g, String text, int x, int y, int align) {
		char[] chars = text.toCharArray();
		if (align == 1) {
			// Centring text five glyphs wide, 30 pixels, moves x 15 to the left.
			x -= glyphs.getTextWidth(chars) / 2;
		} else if (align == 2) {
			x -= glyphs.getTextWidth(chars);
		}
		glyphs.drawText(g, x, y, chars, 0, chars.length);
	}

	/**
	 * Wraps the text to lines that fit between left and right, skips the first firstLine lines and
	 * draws the rest from y while a line still fits above bottom. Returns bit 1 when lines were
	 * skipped above and bit 2 when lines were left below.
	 */
	public final int drawText(SpriteSheet g, String text, int x, int y, int firstLine, int left, int right, int top, int bottom, int align) {
		Vector lines = wrap(text, right - left);
		// Bit 1 is set whenever firstLine is above 0, even when no line is drawn.
		int flags = firstLine > 0 ? 1 : 0;
		for (int i = firstLine; i < lines.size(); i++) {
			// A line is drawn only if all 11 pixels fit: at y 120 with bottom 128, 131 > 128
			// stops.
			if (y + LINE_HEIGHT > bottom) {
				return flags | 2;
			}
			drawText(g, (String) lines.elementAt(i), x, y, align);
			y += LINE_HEIGHT;
		}
		return flags;
	}

	/**
	 * Breaks the text at '\n' and between words so that each line is at most width wide; a
	 * single word wider than that keeps a line of its own.
	 */
	private Vector wrap(String text, int width) {
		Vector lines = new Vector();
		String line = "";
		int start = 0;
		// The index past the end acts as a final '\n' to flush the last word; text ending in '\n'
		// therefore gives an extra empty line, and empty text gives one empty line.
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (c != ' ' && c != '\n') {
				continue;
			}
			String word = text.substring(start, i);
			String joined = line.length() == 0 ? word : line + " " + word;
			// An empty line always takes the word, so a word wider than width sits on a line
			// alone. Double spaces give empty words, which add a space.
			if (line.length() > 0 && measureText(joined) > width) {
				lines.addElement(line);
				joined = word;
			}
			line = joined;
			start = i + 1;
			if (c == '\n') {
				lines.addElement(line);
				line = "";
			}
		}
		return lines;
	}
}
