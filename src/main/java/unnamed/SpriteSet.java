package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from one sheet image. A sprite file holds the sheet's name (a UTF string, without
 * ".png"), the frame count (a short) and, for each frame, six shorts: x, y, width and height in
 * the sheet, and the frame's origin from its top left corner. A frame of width 0 is empty.
 */
public final class SpriteSet {
    private Image sheet;
    private short[] frames;

    public SpriteSet load(String path) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        sheet = GameCanvas.loadImage(in.readUTF());
        // Frame n's values start at index n * 6.
        frames = new short[in.readShort() * 6];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = in.readShort();
        }
        in.close();
        return this;
    }

    /**
     * An image kept as palette indices: the index file holds the width and height (shorts) and
     * one byte a pixel; the palette file three bytes (red, green, blue) a colour.
     */
    public Image loadImage(String indexPath, String palettePath) throws IOException {
        byte[] index = GameCanvas.canvas.readResource(indexPath);
        byte[] palette = GameCanvas.canvas.readResource(palettePath);
        // Width and height are unsigned, high byte first. The pixels follow from byte 4, row by
        // row.
        int width = ((index[0] & 0xff) << 8) | (index[1] & 0xff);
        int height = ((index[2] & 0xff) << 8) | (index[3] & 0xff);
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++) {
            // Each index reads three palette bytes, so the palette must hold every index used.
            int c = (index[4 + i] & 0xff) * 3;
            rgb[i] = ((palette[c] & 0xff) << 16) | ((palette[c + 1] & 0xff) << 8) | (palette[c + 2] & 0xff);
        }
        // With false, alpha is not read, so every pixel is opaque.
        return Image.createRGBImage(rgb, width, height, false);
    }

    /**
     * Draws a frame with its origin at x, y; flags 1 mirrors it around the origin.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        int f = frame * 6;
        int w = frames[f + 2];
        if (w == 0) {
            return;
        }
        // When mirrored, the origin is measured from the right edge. With width 20, origin 5 and x
        // 100, left is 85 rather than 95, which keeps the origin at 100.
        int left = (flags & 1) != 0 ? x - (w - frames[f + 4]) : x - frames[f + 4];
        g.drawRegion(sheet, frames[f], frames[f + 1], w, frames[f + 3],
                (flags & 1) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                left, y - frames[f + 5], Graphics.TOP | Graphics.LEFT);
    }

    public void dispose() {
        sheet = null;
        frames = null;
    }
}
