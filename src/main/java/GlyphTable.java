/**
 * A bitmap font whose glyphs sit side by side in one sheet image. The constructor adds up widths
 * to get each glyph's x offset, so widths 3, 5 and 4 give offsets 0, 3 and 8, and it builds a
 * table from character code (below 255) to glyph position, where -1 means no glyph. drawText
 * copies each known glyph's strip and advances x by its width; codes without a glyph are skipped
 * and add no width.
 */
public final class GlyphTable {
	private int [] charIndex = new int [255];
	private byte [] widths;
	private byte height;
	private short image;
	private short[] offsets;

	public GlyphTable(short image, byte[] widths, byte height, char[] chars) {
		this.image = image;
		this.widths = widths;
		this.height = height;
		this.offsets = new short[widths.length];
		
		for (int i = 1; i < widths.length; i++) {
			this.offsets [i] += offsets[i - 1] + widths [i - 1];
		}

		for (int i = 0; i < charIndex.length; i++) {
			charIndex [i] = -1;
			
			for (int j = 0; j < chars.length; j++) {
				if (i == chars [j]) {
					charIndex [i] = j;
					break;
				}
			}
		}
	}
	
	public final void drawText(SpriteSheet g, int x, int y, char[] str, int start, int end) {
		g.resetClip();
		
		for (int i = start; i < end; i++) {
			if (str [i] >= charIndex.length || charIndex [str [i]] == -1) {
				continue;
			}

			g.drawImageClipped(this.image, x, y, widths [charIndex [str [i]]], height, -this.offsets [charIndex [str [i]]], 0);
			x += widths [charIndex [str [i]]];
		}
		
		g.resetClip();
	}
	
	public final int getCharWidth(char c) {
		if (c >= charIndex.length || charIndex [c] == -1) {
			return 0;
		}
		
		return widths [charIndex [c]];
	}
	
	public final int getTextWidth(char[] str) {
		return getTextWidthRange(str, 0, str.length);
	}

	public final int getTextWidthRange(char[] chars, int start, int length) {
		int w = 0;
		int end = start + length;
		
		for (int i = start; i < end; i++) {
			int cw;
			
			if ((cw = getCharWidth(chars [i])) == -1) {
				continue;
			}
			
			w += cw;
		}
		
		return w;
	}
}
