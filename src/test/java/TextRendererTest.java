import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game's bitmap text: glyph widths, line wrapping, the scroll bits and alignment
 */
public class TextRendererTest {

	private static Image screen;

	private static SpriteSheet g;

	private final TextRenderer text = new TextRenderer();

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start(null);
		screen = Image.createImage(128, 128);
		g = new SpriteSheet((short) 36);
		g.setGraphics(screen.getGraphics());
	}

	@Test
	public void glyphWidthsAddUpAndUnknownCharactersAreZeroWide() throws Exception {
		assertEquals(24, text.measureText("ab c"));
		// The tab, "é" and "€" have no glyph, so only "a" counts.
		assertEquals(6, text.measureText("a\t\u00e9\u20ac"));
		// The widths 3, 5 and 4 belong to 'a', 'b' and 'c' in order. The 11 is the table's other
		// byte argument.
		GlyphTable glyphs = new GlyphTable((short) 24, new byte[] { 3, 5, 4 }, (byte) 11, new char[] { 'a', 'b', 'c' });
		assertEquals(5, glyphs.getCharWidth('b'));
		assertEquals(0, glyphs.getCharWidth('d'));
		assertEquals(0, glyphs.getCharWidth('\u20ac'));
		// 3 + 5 + 4, plus 0 for 'd', which has no glyph.
		assertEquals(12, glyphs.getTextWidth("abcd".toCharArray()));
		// From index 1, two characters, 'b' and 'c': 5 + 4.
		assertEquals(9, glyphs.getTextWidthRange("abc".toCharArray(), 1, 2));
		Field offsets = GlyphTable.class.getDeclaredField("offsets");
		offsets.setAccessible(true);
		// Each offset is the running sum of the widths before it, so it gives the glyph's first
		// column in the table.
		assertArrayEquals(new short[] { 0, 3, 8 }, (short[]) offsets.get(glyphs));
	}

	@Test
	public void linesBreakAtNewlinesAndBetweenWordsToFitTheWidth() {
		assertEquals(2, lines("aa bb cc", 30)); // "aa bb" is 30 wide
		assertEquals(3, lines("aa bb cc", 29));
		// The empty line between the two newlines counts as a line.
		assertEquals(3, lines("a\n\nb", 128));
		// A word wider than the line is not split.
		assertEquals(2, lines("abcdefgh ab", 12)); // a longer word keeps a line of its own
	}

	@Test
	public void scrollBitsTellWhetherLinesAreLeftAboveOrBelow() {
		String three = "one\ntwo\nthree";
		// Bit 1 means lines are left above and bit 2 means lines are left below. At 11 rows a
		// line, three lines need 33.
		assertEquals(0, text.drawText(g, three, 0, 0, 0, 0, 128, 0, 33, 0));
		assertEquals(2, text.drawText(g, three, 0, 0, 0, 0, 128, 0, 32, 0));
		assertEquals(2, text.drawText(g, three, 0, 1, 0, 0, 128, 0, 33, 0));
		assertEquals(1, text.drawText(g, three, 0, 0, 1, 0, 128, 0, 22, 0));
		assertEquals(3, text.drawText(g, three, 0, 0, 1, 0, 128, 0, 21, 0));
	}

	@Test
	public void alignStartsCentresOrEndsTheLineAtX() {
		// "ab" is 12 wide. Centring starts it at 64 - 6 = 58, and aligning to the end finishes it
		// at 64.
		assertArrayEquals(new int[] { 64, 76 }, ink("ab", 0));
		assertArrayEquals(new int[] { 58, 70 }, ink("ab", 1));
		assertArrayEquals(new int[] { 52, 64 }, ink("ab", 2));
	}

	/**
	 * How many lines the text takes between 0 and width: the first line to draw at which no lines
	 * are left below, plus one
	 */
	private int lines(String s, int width) {
		int first = 0;
		// The limit of 20 ends the loop if bit 2 never clears.
		while (first < 20 && (text.drawText(g, s, 0, 0, first, 0, width, 0, 11, 0) & 2) != 0) {
			first++;
		}
		return first + 1;
	}

	/**
	 * The first column drawn and the column after the last, on a cleared row 5
	 */
	private int[] ink(String s, int align) {
		// The clip is reset so the fill clears the whole screen, whatever clip earlier drawing
		// left.
		g.resetClip();
		g.setColor(0xffffff);
		g.fillRect(0, 0, 128, 128);
		text.drawText(g, s, 64, 0, align);
		int[] row = new int[128];
		screen.getRGB(row, 0, 128, 0, 5, 128, 1);
		int[] span = { -1, -1 };
		for (int x = 0; x < 128; x++) {
			// The alpha is masked off, so any pixel that is not white counts as ink.
			if ((row[x] & 0xffffff) != 0xffffff) {
				span[1] = x + 1;
				if (span[0] < 0) {
					span[0] = x;
				}
			}
		}
		return span;
	}
}
