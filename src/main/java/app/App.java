package app;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.MatchState;
import unnamed.MatchScreen;
import unnamed.SaveStore;
import unnamed.Screen;
import unnamed.TextRenderer;
import unnamed.UnitData;

/**
 * The MIDlet: creates the canvas and the screens, and holds what they share.
 */
public final class App extends MIDlet {
    public static SaveStore state;
    public static GameScreen screen;
    public static Screen matchScreen;
    public static boolean musicOn = true;
    public static Player musicPlayer;
    public static Image cachedImage;

    private static final Random random = new Random();

    protected void startApp() {
        // startApp runs again after a pause; an existing canvas means the game is already set up,
        // so no second loop thread or second set of screens is made.
        if (GameCanvas.canvas != null) {
            return;
        }
        // The constructor stores itself in GameCanvas.canvas and becomes the displayed canvas.
        new GameCanvas(this);
        screen = new GameScreen();
        state = new SaveStore();
        matchScreen = new MatchScreen();
        GameCanvas.canvas.show(screen);
        // The loop starts only after show, because step calls the current screen's update with no
        // null check.
        new Thread(GameCanvas.canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        closeMusic();
    }

    /**
     * The lines of a text resource, or of text when path is null, split at '\n'. When font is
     * given, each line is wrapped at spaces to fit width.
     */
    public static String[] loadLines(String path, TextRenderer font, int width, String text) {
        if (path != null) {
            try {
                text = new String(GameCanvas.canvas.readResource(path), "UTF-8");
            } catch (Exception e) {
                // A missing resource reads as null and fails here, so it gives one empty line.
                text = "";
            }
        }
        Vector lines = new Vector();
        int start = 0;
        // Using <= keeps a last line that has no newline: "a\nb" gives "a" and "b", and "" gives
        // one empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // Breaks at the last space that keeps the line within width.
            while (font != null && font.stringWidth(line) > width) {
                int cut = line.lastIndexOf(' ');
                while (cut > 0 && font.stringWidth(line.substring(0, cut)) > width) {
                    cut = line.lastIndexOf(' ', cut - 1);
                }
                // When no space fits, the rest stays one line, even if it is wider than width.
                if (cut <= 0) {
                    break;
                }
                lines.addElement(line.substring(0, cut));
                // The space at the break is dropped.
                line = line.substring(cut + 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        // A final newline ends the last line rather than starting an empty one.
        if (text.endsWith("\n")) {
            lines.removeElementAt(lines.size() - 1);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Plays /name.mid, repeated loops times (-1 for ever), while the music is on. Where no
     * player can be made, musicPlayer stays null.
     */
    public static void playMusic(String name, int loops) {
        // A player already made is kept, so stop it first to change the tune.
        if (!musicOn || musicPlayer != null) {
            return;
        }
        try {
            InputStream in = App.class.getResourceAsStream("/" + name + ".mid");
            musicPlayer = Manager.createPlayer(in, "audio/midi");
            musicPlayer.setLoopCount(loops);
            musicPlayer.start();
        } catch (Throwable e) {
            closeMusic();
        }
    }

    public static void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            } catch (Exception e) {
            }
        }
        closeMusic();
    }

    /**
     * Closes and drops the player.
     */
    public static void closeMusic() {
        if (musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
        }
    }

    public static int clamp(int v, int min, int max) {
        return v < min ? min : (v > max ? max : v);
    }

    /**
     * A random number from 0 to n inclusive.
     */
    public static int random(int n) {
        // n must be 0 or more; random(1) gives 0 or 1 evenly.
        return random.nextInt(n + 1);
    }

    /**
     * Creates the 22 players of a match, 11 a side, numbered 1 to 11.
     */
    public static void prepareMatch() {
        MatchState.units = new UnitData[22];
        for (int i = 0; i < 22; i++) {
            // Entries 0-10 are side 1 and entries 11-21 side 2, so index 12 is side 2, number 2.
            MatchState.units[i] = new UnitData(i / 11 + 1, i % 11 + 1);
        }
    }
}
