package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;

/**
 * A plain stand-in for the match engine, which this source does not hold. The arrow keys push
 * the ball; a ball between the posts is a goal; the clock runs 90 minutes in about a minute; a
 * level knockout match, or a tie level over both legs, is settled on penalties. The players
 * stand in their formations.
 */
public final class MatchScreen extends Screen {
    /**
     * This is 216 pixels in pixels << 8; the goal lines stand at y -216 and +216.
     */
    private static final int GOAL_LINE = 216 << 8;
    /** Updates a minute: 90 minutes take 900 updates, about a minute at 15 a second. */
    private static final int MINUTE = 10;

    private MapView map;
    private TextRenderer font;
    private int ballX;
    private int ballY;
    private int speedX;
    private int speedY;
    private int clock;

    public void loadResources() {
        map = new MapView();
        map.loadLevel(MatchState.pitchLevel);
        font = new TextRenderer("/font.fnt", 0xFEFEFE, false);
        // Reloading after a pause or the tactics screen must not reset the score or clock, so only
        // the first load of a match kicks off. Clearing kickedOff starts a new match.
        if (!MatchState.kickedOff) {
            MatchState.homeGoals = MatchState.awayGoals = MatchState.homePenalties = MatchState.awayPenalties = 0;
            clock = 0;
            kickOff();
            MatchState.kickedOff = true;
        }
    }

    public void releaseResources() {
        map.unload();
        map = null;
        font.dispose();
        font = null;
    }

    private void kickOff() {
        ballX = ballY = speedX = speedY = 0;
    }

    public void update() {
        short keys = GameCanvas.canvas.keys;
        // Each mask holds an arrow bit and its number key: 0x101 is Up or key 2.
        if ((keys & 0x101) != 0) speedY -= 64;
        if ((keys & 0x202) != 0) speedY += 64;
        if ((keys & 0x404) != 0) speedX -= 64;
        if ((keys & 0x808) != 0) speedX += 64;
        // Friction works in steps of 1/256: with 240, a speed of 640 falls to 600. Integer
        // division takes small speeds to 0.
        speedX = speedX * UnitData.rollRetention / 256;
        speedY = speedY * UnitData.rollRetention / 256;
        int lastY = ballY;
        ballX += speedX;
        ballY += speedY;

        // The map's edges, with the centre spot at 0, 0.
        int edgeX = map.pixelWidth << 7;
        int edgeY = map.pixelHeight << 7;
        if (ballX < -edgeX || ballX > edgeX) {
            ballX = App.clamp(ballX, -edgeX, edgeX);
            // The ball is put back on the edge and sent back with less speed.
            speedX = -speedX * UnitData.bounceRetention / 256;
        }
        if (ballY < -edgeY || ballY > edgeY) {
            ballY = App.clamp(ballY, -edgeY, edgeY);
            speedY = -speedY * UnitData.bounceRetention / 256;
        }

        // The user's keeper stands at -216, so the user scores at +216.
        TileDef posts = MapView.tileDefs[0];
        if (ballX > posts.x && ballX < posts.x + posts.width) {
            int scorer = 0;
            // The crossing is tested against the last y, so each crossing of the line scores only
            // once.
            if (lastY < GOAL_LINE && ballY >= GOAL_LINE) {
                scorer = MatchState.getUserSide();
            } else if (lastY > -GOAL_LINE && ballY <= -GOAL_LINE) {
                // 3 - side is the other side: 1 gives 2, and 2 gives 1.
                scorer = 3 - MatchState.getUserSide();
            }
            if (scorer == 1) MatchState.homeGoals++;
            if (scorer == 2) MatchState.awayGoals++;
            if (scorer != 0) kickOff();
        }

        // 90 minutes of 10 updates each puts full time at update 900.
        if (++clock >= 90 * MINUTE) {
            // The return leg counts the tie's score over both legs.
            int margin = MatchState.returnLeg ? SaveStore.tieMargin(App.state.findUserMatch())
                    : MatchState.homeGoals - MatchState.awayGoals;
            // A first leg never goes to penalties; a single-match tie (twoLegs 0) does.
            if (MatchState.knockout && margin == 0
                    && (MatchState.returnLeg || App.state.twoLegs == 0)) {
                // Five penalties a side, then one a side until they differ.
                for (int kick = 0; kick < 5 || MatchState.homePenalties == MatchState.awayPenalties; kick++) {
                    // Each kick scores with odds of one half.
                    MatchState.homePenalties += App.random(1);
                    MatchState.awayPenalties += App.random(1);
                }
            }
            App.state.processState((byte) 11);
        }
    }

    public void paint(Graphics g) {
        int width = GameCanvas.canvas.getWidth();
        int height = GameCanvas.canvas.getHeight();
        map.setView(width, height);
        map.scrollTo(ballX >> 8, ballY >> 8, true);
        map.paint(g);
        g.setClip(0, 0, width, height);

        TileDef posts = MapView.tileDefs[0];
        int postsX = map.screenX(posts.x >> 8);
        g.setColor(0xFFFFFF);
        // Six-pixel boxes sit just behind each goal line, as wide as the posts.
        g.drawRect(postsX, map.screenY(-216) - 6, posts.width >> 8, 6);
        g.drawRect(postsX, map.screenY(216), posts.width >> 8, 6);

        for (int i = 0; i < MatchState.units.length; i++) {
            UnitData unit = MatchState.units[i];
            g.setColor(unit.side == 1 ? 0xE00000 : 0x1030E0);
            g.fillRect(map.screenX(unit.posX >> 8) - 2, map.screenY(unit.posY >> 8) - 2, 5, 5);
        }
        g.setColor(0xFFFFFF);
        g.fillRect(map.screenX(ballX >> 8) - 1, map.screenY(ballY >> 8) - 1, 3, 3);

        g.setColor(0);
        // Blanks a row behind the score line.
        g.fillRect(0, 0, width, font.rowHeight);
        font.drawString(g, MatchState.homeName + " " + MatchState.homeGoals + "-" + MatchState.awayGoals + " "
                + MatchState.awayName + "  " + clock / MINUTE + "'", width >> 1, 0, 1);
    }

    public void handleKey(int key) {
        if (key == GameCanvas.canvas.keyCodes[14]) {
            App.state.processState((byte) 12);
        }
    }
}
