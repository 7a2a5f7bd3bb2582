package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one of the device's fonts. A .fnt file holds three bytes: the font's face, style
 * and size, as javax.microedition.lcdui.Font takes them.
 */
public final class TextRenderer {
    public int rowHeight;
    /** The colour the next text is drawn in. */
    public int color;
    private Font font;
    private Vector palette = new Vector();

    public TextRenderer(String path) {
        this(path, false);
    }

    public TextRenderer(String path, int color, boolean bold) {
        this(path, bold);
        addColor(color);
    }

    private TextRenderer(String path, boolean bold) {
        byte[] spec = GameCanvas.canvas.readResource(path);
        // bold is added to the style the file gives.
        font = Font.getFont(spec[0], spec[1] | (bold ? Font.STYLE_BOLD : 0), spec[2]);
        rowHeight = font.getHeight();
    }

    /** Adds a colour to the palette; the first one added is the current colour. */
    public void addColor(int c) {
        // The first colour added becomes the current one.
        if (palette.isEmpty()) {
            color = c;
        }
        palette.addElement(new Integer(c));
    }

    public void setPalette(int index) {
        // index counts the colours in the order they were added.
        color = ((Integer) palette.elementAt(index)).intValue();
    }

    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * Anchor: the low bits 0 left, 1 centre, 2 right; 16 centres vertically and 32 puts y at the
     * bottom, else y is the top.
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        int h = (anchor & 3) == 1 ? Graphics.HCENTER : ((anchor & 3) == 2 ? Graphics.RIGHT : Graphics.LEFT);
        if ((anchor & 16) != 0) {
            // Anchor 16 moves y up half a row and anchor 32 a whole row; the text is then drawn
            // from its top.
            y -= rowHeight >> 1;
        } else if ((anchor & 32) != 0) {
            y -= rowHeight;
        }
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, h | Graphics.TOP);
    }

    public void dispose() {
        font = null;
        palette = null;
    }
}
