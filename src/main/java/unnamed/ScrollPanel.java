package unnamed;

import app.App;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text blocks stacked on a board taller than the screen; held Up and Down scroll it within its
 * length. The last constructor value keeps the caller's form and is not read.
 */
public final class ScrollPanel {
    /** Where the next block may go: the bottom of the last one. */
    public int bottomY;
    private final int height;
    /** How far the board is scrolled up. */
    public int scroll;
    private final Vector blocks = new Vector();

    public ScrollPanel(int width, int height, int unused) {
        this.height = height;
    }

    public void add(TextBlock block, int x, int y) {
        block.x = x;
        block.y = y;
        blocks.addElement(block);
        // This is the bottom of the last block added, not of the lowest block, so add blocks from
        // top to bottom.
        bottomY = y + block.height;
    }

    public void update() {
        short keys = GameCanvas.canvas.keys;
        if ((keys & 0x101) != 0) {
            scroll -= 4;
        } else if ((keys & 0x202) != 0) {
            scroll += 4;
        }
        // A board 300 pixels high in a 200-pixel view scrolls from 0 to 100; a board shorter than
        // the view does not scroll.
        scroll = App.clamp(scroll, 0, Math.max(0, bottomY - height));
    }

    public void paint(Graphics g) {
        for (int i = 0; i < blocks.size(); i++) {
            ((TextBlock) blocks.elementAt(i)).paint(g, scroll);
        }
    }
}
