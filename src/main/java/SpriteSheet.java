import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lazily loads numbered images and wraps a Graphics; setGraphics must be called before any draw
 * method.
 */
public final class SpriteSheet {
    private Image[]    images;
    private Graphics   graphics;

    private byte[]     ib;
    // Start offsets of each image inside /image.dat; the last entry is the total data length.
    private int[] offsets;

    protected SpriteSheet(final short n) {
        this.images = new Image[n];
        this.loadOffsets();
    }


    private void loadOffsets() {
        try{
            DataInputStream dataInputStream;
            if ((dataInputStream = RecordStoreUtil.openResource("/image.dat")) != null) {
                // The stored count excludes the trailing length entry, hence the extra slot.
                final int n = dataInputStream.readInt() + 1;
                offsets = new int[n];
                for (int i = 0; i < n; i++)
                {
                    offsets[i] = dataInputStream.readInt();
                }
                dataInputStream.close();
                return;
            }
        } catch (Exception e) {}
    }
    
    
    private Image getImage(int n) {
        final int n2 = n;
        final SpriteSheet sheet = this;
        if (sheet.images[n2] == null) {
            // Packed data is used only when an offset pair exists and spans at least one byte;
            // otherwise "/<n>.png" is loaded instead.
            if (sheet.offsets != null && n2 < sheet.offsets.length - 1 && sheet.offsets[n2+1] - sheet.offsets[n2] > 0) {
                final SpriteSheet target = sheet;
                
                if (sheet.ib == null) {
                    try {
                    DataInputStream dataInputStream;
                    // Reloads the whole packed file: the offset table is reread and ib is sized
                    // from its final entry, the total data length.
                    final int n3 = (dataInputStream = RecordStoreUtil.openResource("/image.dat")).readInt() + 1;
                    target.offsets = new int[n3];
                    for (int i = 0; i < n3; i++)
                    {
                        target.offsets[i] = dataInputStream.readInt();
                    }
                    // For example offsets {0, 120, 300} give a 300-byte buffer, image 0 at bytes
                    // 0..119 and image 1 at 120..299.
                    target.ib = new byte[target.offsets[n3 - 1]];
                    dataInputStream.readFully(target.ib);
                    dataInputStream.close();} catch(Exception ex) {}
                }
                sheet.images[n2] = Image.createImage(sheet.ib,sheet.offsets[n2],sheet.offsets[n2 + 1] - sheet.offsets[n2]);
                // The buffer is dropped after each decode, so the next uncached image rereads
                // /image.dat; this trades load time for memory.
                sheet.ib = null;
            } else {
                // Load failures are swallowed, leaving the slot null, so the width, height and
                // draw calls then fail on a null image.
                try{sheet.images[n2] = Image.createImage("/" + n2 + ".png");} catch(Exception ex) {}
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
     * Only drops cached references; images are rebuilt on next use.
     */
    public final void clearImages() {
        for (int n = 0; n < images.length; ++n) {
            images[n] = null;
        }
    }

    protected final void setGraphics(Graphics gSystem) {
        graphics = gSystem;
    }

    public final void drawImage(final int n, final int n2, final int n3) {
        graphics.drawImage(getImage(n), n2, n3, 0);
    }

    /**
     * Clips to (n2, n3, n4, n5), then draws image n shifted by (n6, n7) inside it; the clip is
     * left in place.
     */
    public final void drawImageClipped(final int n, final int n2, final int n3, final int n4, final int n5, final int n6,
            final int n7) {
        setClipRect(n2, n3, n4, n5);
        drawImage(n, n2 + n6, n3 + n7);
    }

    public final void fillRect(final int n, final int n2, int n3, int n4) {
        graphics.fillRect(n, n2, n3, n4);
    }

    public final void fillArc(int n, int n2, int n3, int n4, int n5, int n6) {
        graphics.fillArc(n, n2, n3, n4, n5, n6);
    }

    public final void setClipRect(final int n, final int n2, final int n3, final int n4) {

        graphics.setClip(n, n2, n3, n4);
    }

    public final void resetClip() {
        graphics.setClip(0, 0, 1000, 1000);
    }

    public final void setBaseColor(int n, int n2, int n3) {
        graphics.setColor(n, n2, n3);
    }

    public final void setColor(final int n) {
        graphics.setColor(n);
    }

    public final void drawLine(final int n, final int n2, final int n3, final int n4) {
        graphics.drawLine(n, n2, n3, n4);
    }

    public final void translate(final int n, final int n2) {
        graphics.translate(n, n2);
    }

    /**
     * Sorts the three vertices by x, then fills with one vertical line per column between the long
     * edge and the two short edges.
     */
    public final void fillTriangle(int n, int n2, int n3, int n4, int n5, int n6) {
        if (n > n3) {
            int temp = n;
            n = n3;
            n3 = temp;
            temp = n2;
            n2 = n4;
            n4 = temp;
        }
        if (n3 > n5) {
            int temp = n3;
            n3 = n5;
            n5 = temp;
            temp = n4;
            n4 = n6;
            n6 = temp;
        }
        if (n > n3) {
            int temp = n;
            n = n3;
            n3 = temp;
            temp = n2;
            n2 = n4;
            n4 = temp;
        }
        // Slopes are doubled plus one, then halved after division, which rounds the interpolated y
        // values.
        final int n7 = (n4 - n2 << 1) + 1;
        final int n8 = n3 - n;
        final int n9 = (n6 - n2 << 1) + 1;
        final int n10 = n5 - n;
        final int n11 = (n6 - n4 << 1) + 1;
        final int n12 = n5 - n3;
        // A zero-width span is skipped to avoid division by zero.
        if (n8 != 0 && n10 != 0) {
            for (int i = 0; i < n8; ++i) {
                graphics.drawLine(i + n, n7 * i / n8 / 2 + n2, i + n, n9 * i / n10 / 2 + n2);
            }
        }
        if (n12 != 0 && n10 != 0) {
            // The inclusive bound draws the final column at x = n5.
            for (int j = 0; j <= n12; ++j) {
                graphics.drawLine(j + n3, n11 * j / n12 / 2 + n4, j + n3, n9 * (j + n8) / n10 / 2 + n2);
            }
        }
    }

    /**
     * Mode n8: 0 draws once, 1 draws one-pixel columns across n4, 2 draws one-pixel rows down n5;
     * other modes draw nothing beyond setting the clip.
     */
    public final void drawRegion(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        setClipRect(n2, n3, n4, n5);
        switch (n8) {
            case 0: {
                drawImage(n, n2 + n6, n3 + n7);
                break;
            }
            case 1: {
                for (int i = 0; i < n4; ++i) {
                    drawImageClipped(n, n2 + i, n3, 1, n5, i - n4 + 1 + n6, n7);
                }
                break;
            }
            case 2: {
                for (int j = 0; j < n5; ++j) {
                    drawImageClipped(n, n2, n3 + j, n4, 1, n6, j - n5 + 1 + n7);
                }
                break;
            }
        }
    }

}
