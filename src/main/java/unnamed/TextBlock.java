package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;

/**
 * Lines of text drawn in one colour and alignment, for a ScrollPanel. The int, the boolean and
 * the two ints after the width keep the callers' form: every caller passes 0, false, 0, 0, and
 * the block does not read them.
 */
public final class TextBlock {
    public int color;
    /** 0 left, Graphics.HCENTER centred in the block's width. */
    public int align;
    public int width;
    /** The block's place on its panel. */
    public int x;
    public int y;
    public int height;
    private final String[] lines;
    private final TextRenderer font;

    /** The lines of a text resource, wrapped to width. */
    public TextBlock(String file, int width, int a, TextRenderer font, boolean b, int c, int d) {
        this(App.loadLines(file, font, width, null), width, a, font, b, c, d);
    }

    /** Line index of lines, wrapped to width. */
    public TextBlock(String[] lines, int index, int width, int a, TextRenderer font, boolean b, int c, int d) {
        // Only lines[index] is used, wrapped to width.
        this(App.loadLines(null, font, width, lines[index]), width, a, font, b, c, d);
    }

    /** The lines as they are. */
    public TextBlock(String[] lines, int width, int a, TextRenderer font, boolean b, int c, int d) {
        this.lines = lines;
        this.width = width;
        this.font = font;
        // This takes the colour the font has now; set color to draw the block in another.
        color = font.color;
        // Height in pixels, one row per line.
        height = lines.length * font.rowHeight;
    }

    /** Draws the block scroll pixels above its place. */
    public void paint(Graphics g, int scroll) {
        int x = this.x;
        int y = this.y - scroll;
        int fontColor = font.color;
        // The font is shared, so its colour is swapped in here and restored afterwards.
        font.color = color;
        if (align == Graphics.HCENTER) {
            // Centred text is anchored at the middle of the block's width.
            x += width >> 1;
        }
        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], x, y, align == Graphics.HCENTER ? 1 : 0);
            y += font.rowHeight;
        }
        font.color = fontColor;
    }
}
