/*
 * Lazily loads and caches images by index. Each image is cut out of the packed "/image.dat"
 * resource using an offset table, or loaded from "/<n>.png" when it has no slice there. Offsets
 * are read at construction. The packed bytes are reread only when an uncached image needs them and
 * are dropped once that image is built. The drawing helpers all forward to the Graphics given to
 * setGraphics, which must be set before any of them is called.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private Image[]    images;
    private Graphics   graphics;

    private byte[]     imageData;
    // Start offsets of each image inside /image.dat; the last entry is the total data length.
    private int[] offsets;

    protected SpriteSheet(final short count) {
        this.images = new Image[count];
        this.loadOffsets();
    }


    private void loadOffsets() {
        try{
            DataInputStream dataInputStream;
            // If the resource is missing, offsets stays null and every image falls back to its own
            // PNG file.
            if ((dataInputStream = RecordStoreUtil.openResource("/image.dat")) != null) {
                // The table holds one more entry than there are images, the last being the end of
                // the data; a stored 3 gives 4 offsets.
                final int count = dataInputStream.readInt() + 1;
                offsets = new int[count];
                for (int i = 0; i < count; i++)
                {
                    offsets[i] = dataInputStream.readInt();
                }
                dataInputStream.close();
                return;
            }
        } catch (Exception e) {}
    }
    
    
    private Image getImage(int n) {
        if (images[n] == null) {
            // An image uses the packed data only if it is in range and its slice is non-empty.
            // With offsets {0,100,100,250}, image 1 has length 0 and is loaded from "/1.png".
            if (offsets != null && n < offsets.length - 1 && offsets[n+1] - offsets[n] > 0) {
                if (imageData == null) {
                    try {
                    DataInputStream dataInputStream;
                    // Reloads the whole packed file: the offset table is reread and imageData is
                    // sized from its final entry, the total data length.
                    final int count = (dataInputStream = RecordStoreUtil.openResource("/image.dat")).readInt() + 1;
                    offsets = new int[count];
                    for (int i = 0; i < count; i++)
                    {
                        offsets[i] = dataInputStream.readInt();
                    }
                    imageData = new byte[offsets[count - 1]];
                    dataInputStream.readFully(imageData);
                    dataInputStream.close();} catch(Exception ex) {}
                }
                // With offsets {0,100,100,250}, image 2 is built from bytes 100 to 249.
                images[n] = Image.createImage(imageData,offsets[n],offsets[n + 1] - offsets[n]);
                // Only the built Image is kept, so the next uncached packed image reads the file
                // again.
                imageData = null;
            } else {
                // A failed load leaves the slot null, so it is retried on the next call.
                try{images[n] = Image.createImage("/" + n + ".png");} catch(Exception ex) {}
            }
        }
        return images[n];
    }
    
    
    public final int getImageWidth(int n) {
        return getImage(n).getWidth();
    }

    public final int getImageHeight(int n) {
        return getImage(n).getHeight();
    }


    /**
     * Cached images are dropped and reloaded on next use; the offset table is kept.
     */
    public final void clearImages() {
        for (int i = 0; i < images.length; ++i) {
            images[i] = null;
        }
    }

    protected final void setGraphics(Graphics gSystem) {
        graphics = gSystem;
    }

    public final void drawImage(final int image, final int x, final int y) {
        // In MIDP an anchor of 0 is treated as TOP|LEFT.
        graphics.drawImage(getImage(image), x, y, 0);
    }

    /**
     * Clips to (x, y, width, height), then draws the image shifted by (dx, dy) inside it; the clip
     * is left in place.
     */
    public final void drawImageClipped(final int image, final int x, final int y, final int width, final int height, final int dx,
            final int dy) {
        setClipRect(x, y, width, height);
        drawImage(image, x + dx, y + dy);
    }

    public final void fillRect(final int x, final int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public final void setClipRect(final int x, final int y, final int width, final int height) {

        graphics.setClip(x, y, width, height);
    }

    public final void resetClip() {
        // The clip becomes a fixed 1000 by 1000 area at the current translated origin.
        graphics.setClip(0, 0, 1000, 1000);
    }

    public final void setBaseColor(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    public final void setColor(final int color) {
        graphics.setColor(color);
    }

    public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void translate(final int x, final int y) {
        graphics.translate(x, y);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // These three compare-and-swap steps sort the vertices by x so that x1 <= x2 <= x3, and
        // each y moves with its x.
        if (x1 > x2) {
            int temp = x1;
            x1 = x2;
            x2 = temp;
            temp = y1;
            y1 = y2;
            y2 = temp;
        }
        if (x2 > x3) {
            int temp = x2;
            x2 = x3;
            x3 = temp;
            temp = y2;
            y2 = y3;
            y3 = temp;
        }
        if (x1 > x2) {
            int temp = x1;
            x1 = x2;
            x2 = temp;
            temp = y1;
            y1 = y2;
            y2 = temp;
        }
        // Each y difference is doubled plus one, and the loops divide by dx and then by 2. For
        // y2-y1=3, dx12=2 and i=1, this gives 7/2=3, then 3/2=1.
        final int dy12 = (y2 - y1 << 1) + 1;
        final int dx12 = x2 - x1;
        final int dy13 = (y3 - y1 << 1) + 1;
        final int dx13 = x3 - x1;
        final int dy23 = (y3 - y2 << 1) + 1;
        final int dx23 = x3 - x2;
        // Columns x1 to x2-1 are filled between edges 1-2 and 1-3. Nothing is drawn here when
        // x1==x2, and nothing at all when all x are equal.
        if (dx12 != 0 && dx13 != 0) {
            for (int i = 0; i < dx12; ++i) {
                graphics.drawLine(i + x1, dy12 * i / dx12 / 2 + y1, i + x1, dy13 * i / dx13 / 2 + y1);
            }
        }
        if (dx23 != 0 && dx13 != 0) {
            // The inclusive bound draws the final column at x = x3.
            for (int j = 0; j <= dx23; ++j) {
                // Edge 1-3 continues from x1, so its column index is offset by dx12.
                graphics.drawLine(j + x2, dy23 * j / dx23 / 2 + y2, j + x2, dy13 * (j + dx12) / dx13 / 2 + y1);
            }
        }
    }

    /**
     * Mode 0 draws once, 1 draws one-pixel columns across width, 2 draws one-pixel rows down
     * height; other modes draw nothing beyond setting the clip.
     */
    public final void drawRegion(int image, int x, int y, int width, int height, int dx, int dy, int mode) {
        setClipRect(x, y, width, height);
        switch (mode) {
            case 0: {
                drawImage(image, x + dx, y + dy);
                break;
            }
            case 1: {
                for (int i = 0; i < width; ++i) {
                    // Each one-pixel column is shifted by 2i-width+1, which mirrors the image
                    // horizontally. With width 3 and dx 0, column 0 shows image pixel 2 and column
                    // 2 shows pixel 0.
                    drawImageClipped(image, x + i, y, 1, height, i - width + 1 + dx, dy);
                }
                break;
            }
            case 2: {
                for (int j = 0; j < height; ++j) {
                    // In the same way, each row shift mirrors the image vertically within the
                    // height.
                    drawImageClipped(image, x, y + j, width, 1, dx, j - height + 1 + dy);
                }
                break;
            }
        }
    }

}
