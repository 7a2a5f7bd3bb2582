package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The one canvas: runs the loop, passes keys to the current screen and reads resources and
 * record stores.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas canvas;

    /** Bit i is set while keyCodes[i] is held, and until the next update after a tap. */
    public short keys;
    /**
     * Bits of the keys down now; keys takes this value after each update.
     */
    private short heldKeys;
    /**
     * 0-3 up, down, left, right; 4 fire; 8-11 keys 2, 8, 4, 6; 12 key 5; 13 and 14 the left and
     * right soft keys. 5-7 are unused.
     */
    public final int[] keyCodes = new int[15];
    public boolean soundOn = true;
    /** 0 while the next screen's resources are not loaded yet. */
    public int resourceState;

    private final MIDlet midlet;
    private Screen current;
    private boolean running = true;

    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        canvas = this;
        setFullScreenMode(true);
        keyCodes[0] = getKeyCode(UP);
        keyCodes[1] = getKeyCode(DOWN);
        keyCodes[2] = getKeyCode(LEFT);
        keyCodes[3] = getKeyCode(RIGHT);
        keyCodes[4] = getKeyCode(FIRE);
        keyCodes[8] = KEY_NUM2;
        keyCodes[9] = KEY_NUM8;
        keyCodes[10] = KEY_NUM4;
        keyCodes[11] = KEY_NUM6;
        keyCodes[12] = KEY_NUM5;
        keyCodes[13] = -6;
        keyCodes[14] = -7;
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * The old screen is left and releases its resources; the new one loads its own.
     */
    public synchronized void show(Screen screen) {
        if (current != null) {
            current.leave();
            current.releaseResources();
        }
        current = screen;
        screen.loadResources();
        // paint draws nothing until this is non-zero.
        resourceState = 1;
        screen.enter();
    }

    /**
     * Ends the game.
     */
    public void setStopped(boolean stopped) {
        if (stopped) {
            running = false;
            midlet.notifyDestroyed();
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            step();
            repaint();
            serviceRepaints();
            // 66 ms a frame is about 15 a second, so a step that takes 20 ms sleeps 46. A slow
            // step still sleeps 1 ms so other threads get a turn.
            long wait = 66 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One update of the current screen; a key tapped since the last one has now counted.
     */
    synchronized void step() {
        current.update();
        // A key pressed and released between updates is set in keys but not in heldKeys, so update
        // sees it once and it is cleared here.
        keys = heldKeys;
    }

    protected synchronized void paint(Graphics g) {
        if (current != null && resourceState != 0) {
            current.paint(g);
        }
    }

    private short keyBit(int keyCode) {
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == keyCode) {
                // The bit is the key's index in keyCodes. The first matching entry wins, and an
                // unknown code gives 0. Index 14 is the top bit and still a positive short.
                return (short) (1 << i);
            }
        }
        return 0;
    }

    protected synchronized void keyPressed(int keyCode) {
        heldKeys |= keyBit(keyCode);
        keys |= keyBit(keyCode);
        // This runs under the canvas lock, as update does, so a screen never handles both at once.
        current.handleKey(keyCode);
    }

    protected synchronized void keyReleased(int keyCode) {
        heldKeys &= ~keyBit(keyCode);
    }

    protected void hideNotify() {
        if (current != null) {
            current.setPaused(true);
        }
    }

    protected void showNotify() {
        if (current != null) {
            current.setPaused(false);
        }
    }

    /**
     * The whole of a resource, or null when it is missing.
     */
    public byte[] readResource(String path) {
        try {
            // A missing resource gives a null stream; the read then throws and null is returned.
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * name + ".png", or null when it is missing.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(buf, off, len);
            // An end of stream before len bytes throws instead of spinning on -1.
            if (n < 0) {
                throw new IOException("end of stream");
            }
            off += n;
            len -= n;
        }
    }

    /** Four bytes, high first. */
    public static void putInt(int v, byte[] buf, int off) {
        // 0x01020304 is written as 01 02 03 04.
        for (int i = 3; i >= 0; i--) {
            buf[off + i] = (byte) v;
            v >>= 8;
        }
    }

    public static int getInt(byte[] buf, int off) {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            // The & 0xff stops a byte of 0x80 or more from filling the high bits with ones.
            v = (v << 8) | (buf[off + i] & 0xff);
        }
        return v;
    }

    /**
     * Replaces the record store name with one record a row.
     */
    public static void saveRecord(String name, byte[][] rows) {
        try {
            try {
                // Deleting first makes the new store number its records from 1 in row order, which
                // loadRecord counts on. A missing store is ignored.
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            for (int i = 0; i < rows.length; i++) {
                // A null row is written as an empty record.
                store.addRecord(rows[i], 0, rows[i] == null ? 0 : rows[i].length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A failure is printed and not passed on to the caller.
            e.printStackTrace();
        }
    }

    /**
     * The rows of the record store name, or null when there is none.
     */
    public static byte[][] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[][] rows = new byte[store.getNumRecords()][];
            for (int i = 0; i < rows.length; i++) {
                // Record IDs start at 1.
                rows[i] = store.getRecord(i + 1);
            }
            store.closeRecordStore();
            return rows;
        } catch (Exception e) {
            return null;
        }
    }
}
