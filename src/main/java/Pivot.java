/**
 * Offset and size of a sprite frame
 */
public final class Pivot {
	/**
	 * Offsets are negated when drawing, so they give the frame position within the sheet.
	 */
	public int offsetX = 0;
	public int offsetY = 0;
	public int width = 0;
	public int height = 0;
	
	public Pivot(int x, int y, int width, int height) {
		this.offsetX = x;
		this.offsetY = y;
		this.width = width;
		this.height = height;
	}
}
