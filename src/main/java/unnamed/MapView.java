/*
 * Loads a level's tile map and tile image, keeps a camera clamped inside the map, and paints the
 * visible tiles plus a scrolling banner strip. loadLevel fills the map size, tile indices, tile
 * image and banner. setView sets the viewport. scrollTo then derives the camera and every screen
 * offset from a target point, and paint and screenX/screenY use those offsets. setView must run
 * before scrollTo because the clamp uses the half-view sizes, and loadLevel must run before paint.
 * The banner fields are static, so all instances share them.
 */
package unnamed;

import app.App;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
    /**
     * Two values per level: index level*2 goes to rollRetention and level*2+1 to bounceRetention,
     * so level 1 reads 192 and 192. Six entries cover levels 0 to 2 only.
     */
    private static final int[] ballRetention = {230, 179, 204, 192, 192, 153};

    public Image tiles;

    public int mapWidth;
    public int mapHeight;
    public int pixelWidth;
    public int pixelHeight;
    /**
     * One byte per map cell in row-major order; mapWidth*mapHeight must fit in 374.
     */
    public byte[] tileIndex = new byte[374];

    public int viewWidth;
    public int viewHeight;
    public int halfViewWidth;
    public int halfViewHeight;
    public int cameraX;
    public int cameraY;
    public int scrollX;
    public int scrollY;
    public int relX;
    public int relY;
    public int rightEdge;
    public int bottomEdge;

    public int tileOriginX;
    public int tileOriginY;
    public int screenOffsetX;
    public int screenOffsetY;

    public static Image banner;
    public static byte bannerDelay;
    public static byte bannerPhase;
    public static byte bannerStep;

    public static final TileDef[] tileDefs = {
            new TileDef(2, -9216, -57344, 0, 18176, 0, 5120, 25),
            new TileDef(3, -9216, -57344, 0, 0, 2048, 5120, 25),
            new TileDef(3, 8960, -57344, 0, 0, 2048, 5120, 25),
            new TileDef(1, -9216, -57344, 5120, 18176, 2048, 0, 25),
            new TileDef(6, -9216, -55296, 0, 512, 512, 5120, 153),
            new TileDef(6, 8960, -55296, 0, 512, 512, 5120, 153),
            new TileDef(4, -9216, -55296, 5120, 18176, 512, 512, 153),
            new TileDef(2, -9216, 57344, 0, 18176, 0, 5120, 25),
            new TileDef(3, -9216, 55296, 0, 0, 2048, 5120, 25),
            new TileDef(3, 8960, 55296, 0, 0, 2048, 5120, 25),
            new TileDef(1, -9216, 55296, 5120, 18176, 2048, 0, 25),
            new TileDef(6, -9216, 55296, 0, 512, 512, 5120, 153),
            new TileDef(6, 8960, 55296, 0, 512, 512, 5120, 153),
            new TileDef(4, -9216, 55296, 5120, 18176, 512, 512, 153),
            new TileDef(2, -128000, -60672, 0, 256000, 0, 256000, 51),
    };

    public final boolean loadLevel(int level) {
        String mapPath = "/campo.map";
        String tileIndexPath = "/tiles.i";
        // For example, level 2 yields "/tiles.p2".
        String tilePath = new StringBuffer().append("/tiles.p").append(level).toString();

        UnitData.rollRetention = ballRetention[level << 1];
        UnitData.bounceRetention = ballRetention[(level << 1) + 1];

        try {
            InputStream stream;
            if ((stream = this.getClass().getResourceAsStream(mapPath)) == null) return false;
            // The first two bytes are the width and height in tiles. Each tile is 24 pixels, so a
            // width of 17 gives 408 pixels.
            pixelWidth = (mapWidth = stream.read()) * 24;
            pixelHeight = (mapHeight = stream.read()) * 24;
            GameCanvas.readFully(stream, tileIndex, 0, mapWidth * mapHeight);
            stream.close();
            tiles = new SpriteSet().loadImage(tileIndexPath, tilePath);
            bannerStep = 0;
            bannerPhase = 0;
            bannerDelay = 0;
            // The counters are reset before the banner loads, so its scroll restarts from rest
            // with each level.
            banner = Image.createImage("/publi.png");
        } catch (Exception e) {
        }
        return true;
    }

    public final void unload() {
        tiles = null;
        banner = null;
    }

    /**
     * Halves are taken by shifting, so a width of 176 gives 88.
     */
    public final void setView(int w, int h) {
        if (w != viewWidth || h != viewHeight) {
            viewWidth = w;
            halfViewWidth = w >> 1;
            viewHeight = h;
            halfViewHeight = h >> 1;
        }
    }

    /**
     * Adds the offset set by scrollTo, so the result is valid only after scrollTo has run.
     */
    public final int screenX(int x) {
        return screenOffsetX + x;
    }

    public final int screenY(int y) {
        return screenOffsetY + y;
    }

    /**
     * Works out which tiles cover the rectangle from the map pixel at the view's left edge. With
     * cameraX 300, halfViewWidth 88 and width 176, x0 = 212/24 = 8 and x1 = 387/24 = 16, giving 9
     * columns starting at screen x (88-300)+192 = -20.
     */
    private final void drawTiles(Graphics g, int offsetX, int offsetY, int width, int height) {
        if (width == 0 || height == 0) return;
        g.setClip(offsetX, offsetY, width, height);
        int x0 = (cameraX - halfViewWidth + offsetX) / 24;
        int y0 = (cameraY - halfViewHeight + offsetY) / 24;
        int x1 = (cameraX - halfViewWidth + offsetX + width - 1) / 24;
        int y1 = (cameraY - halfViewHeight + offsetY + height - 1) / 24;
        int cols = x1 - x0 + 1;
        int rows = y1 - y0 + 1;
        int rowSkip = mapWidth - cols;
        int sx = tileOriginX + x0 * 24;
        int sy = tileOriginY + y0 * 24;
        int idx = y0 * mapWidth + x0;
        int y = sy;
        for (int r = rows; r != 0; --r) {
            int x = sx;
            for (int c = cols; c != 0; --c) {
                byte tile = tileIndex[idx++];
                // The full tile sheet is drawn inside this cell's clip, shifted so that tile
                // column tile%4 and row tile/4 land in the cell. Tile 6, for example, shifts the
                // sheet 48 left and 24 up. Because clipRect only narrows the clip, the clip is
                // reset after each tile.
                g.clipRect(x, y, 24, 24);
                g.drawImage(tiles, x - (tile % 4) * 24, y - (tile / 4) * 24, 0);
                g.setClip(offsetX, offsetY, width, height);
                x += 24;
            }
            // Skips the undrawn cells so idx points to the same start column on the next row.
            idx += rowSkip;
            y += 24;
        }
    }

    public final void scrollTo(int targetX, int targetY, boolean instant) {
        // The clamp keeps the whole view inside the map. With halfViewWidth 88 and pixelWidth 408,
        // cameraX stays between 88 and 319.
        cameraX = App.clamp(targetX + 204, halfViewWidth, pixelWidth - halfViewWidth - 1);
        cameraY = App.clamp(targetY + 264, halfViewHeight, pixelHeight - halfViewHeight - 1);
        // relX to bottomEdge describe the visible rectangle in the same shifted frame as targetX
        // and targetY. paint uses them.
        relX = cameraX - halfViewWidth - 204;
        rightEdge = relX + viewWidth - 1;
        relY = cameraY - halfViewHeight - 264;
        bottomEdge = relY + viewHeight - 1;
        tileOriginX = halfViewWidth - cameraX;
        screenOffsetX = tileOriginX + 204;
        tileOriginY = halfViewHeight - cameraY;
        screenOffsetY = tileOriginY + 264;
        scrollX = cameraX - 204;
        scrollY = cameraY - 264;
    }

    public final void paint(Graphics g) {
        drawTiles(g, 0, 0, viewWidth, viewHeight);
        if (relY < -236) {
            // Division truncates toward zero, so a negative relX such as -10 gives 0. It is
            // stepped down to -1 so the first banner copy starts at -68, left of the view.
            int col = relX / 68;
            if (relX < 0) {
                col--;
            }
            int bx = col * 68;
            int by = screenOffsetY - 247;
            g.setClip(0, by, viewWidth, 11);
            while (bx <= rightEdge) {
                // The copy is drawn raised by bannerPhase inside an 11-pixel clip. Once bannerStep
                // reaches the image height, a second copy is drawn below to fill the wrap.
                g.drawImage(banner, screenOffsetX + bx, by - bannerPhase, 0);
                if (bannerStep == banner.getHeight()) {
                    g.drawImage(banner, screenOffsetX + bx, by + (banner.getHeight() - bannerPhase), 0);
                }
                bx += 68;
            }
        }
        // Scroll the banner by 11 pixels every 80 frames, wrapping at its height
        if (bannerPhase != bannerStep) {
            ++bannerPhase;
            if (bannerPhase >= banner.getHeight()) {
                bannerStep = 0;
                bannerPhase = 0;
            }
        } else if (++bannerDelay == 80) {
            bannerStep += 11;
            bannerDelay = 0;
        }
    }
}
