/*
 * Static drawing helpers over SpriteSheet: colour tinting, sprite frames placed by a Pivot, and
 * polygon filling as a triangle fan with an outline.
 */
import java.util.Random;

public final class GfxUtil {
	
	public static void setClip(SpriteSheet g, int x, int y, int width, int height) {
		g.setClipRect(x, y, width, height);
	}
	
	/**
	 * Shifting left and then arithmetic-shifting right isolates each channel but makes values of
	 * 0x80 or more negative, hence the +256; intensity is then added and the result clamped.
	 * Example: 0x204060 with intensity 40 gives 0xFF486888.
	 */
	public static int tintColor(int color, int intensity) {
		int red = (color << 8) >> 24;
		int green = (color << 16) >> 24;
		int blue = (color << 24) >> 24;

		if (red < 0) {
			red += 256;
		}

		if (green < 0) {
			green += 256;
		}

		if (blue < 0) {
			blue += 256;
		}

		red += intensity;
		green += intensity;
		blue += intensity;

		if (red < 0) {
			red = 0;
		} else if (red > 255) {
			red = 255;
		}

		if (green < 0) {
			green = 0;
		} else if (green > 255) {
			green = 255;
		}

		if (blue < 0) {
			blue = 0;
		} else if (blue > 255) {
			blue = 255;
		}

		// Alpha is always 255; any alpha in the input is dropped.
		return (255 << 24) + (red << 16) + (green << 8) + blue;
	}

	public static int randomOffset(int i) {
		if (random == null) {
			random = new Random(System.currentTimeMillis());
		}

		// The remainder lies in -500..500, so the returned value is in 0..500; the generator is
		// seeded once, on the first call.
		int v = (random.nextInt() % 501);
		
		if (v < 0) {
			return -v;
		} else {
			return v;
		}
	}

	public static void drawSprite(SpriteSheet g, short index, int x, int y, Pivot f) {
		g.drawImageClipped(index, x, y, f.width, f.height, -f.offsetX, -f.offsetY);
	}
	
	public static void drawSpriteFlipped(SpriteSheet g, int index, int x, int y, Pivot f) {
		g.drawRegion(index, x, y, f.width, f.height, -f.offsetX, -f.offsetY, 1);
	}
	
	public static void fillPolygon(SpriteSheet g, int[] x, int[] y, int color) {
		g.setColor(color);
		
		// The colour is set even when the arrays are rejected; mismatched lengths or fewer than
		// two points draw nothing.
		if (x.length < 2 || y.length < 2 || x.length != y.length) {
			return;
		}
		
		// Fans out from vertex 0: four points give triangles (0,1,2) and (0,2,3).
		for (int i = 2; i < x.length; i++) {
			g.fillTriangle(x[0], y[0], x[i - 1], y[i - 1], x[i], y[i]);
		}
		
		for (int j = 1; j < x.length; j++) {
			g.drawLine(x[j - 1], y[j - 1], x[j], y[j]);
		}
		
		// Closes the outline from the last vertex back to the first.
		g.drawLine(x[x.length - 1], y[y.length - 1], x[0], y[0]);
	}

	public static void fillTriangle(SpriteSheet g, int[] x, int[] y, int a, int b, int c) {
		g.fillTriangle(x[a], y[a], x[b], y[b], x[c], y[c]);
	}

	private static Random random;
}
