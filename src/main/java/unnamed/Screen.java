package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that the canvas shows: the menus (GameScreen) or the match (MatchScreen).
 */
public abstract class Screen {

    /** Called by GameCanvas.show before the screen is shown. */
    public void loadResources() {
    }

    /** Called by GameCanvas.show when another screen takes over. */
    public void releaseResources() {
    }

    /** One step of the loop, about 15 times a second. */
    public abstract void update();

    public abstract void paint(Graphics g);

    public abstract void handleKey(int key);

    /** The screen is shown, its resources loaded. */
    public boolean enter() {
        // GameCanvas.show does not read the result.
        return true;
    }

    /** The screen is left. */
    public void leave() {
    }

    /** The canvas is hidden (true) or shown again (false). */
    public void setPaused(boolean paused) {
    }
}
