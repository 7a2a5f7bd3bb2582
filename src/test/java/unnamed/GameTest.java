/*
 * Starts the MIDlet once and drives it only through the canvas's key handlers and step, then
 * checks the screens' public fields and the shared static state of MatchState and SaveStore. The
 * tests run in name order on one phone and inherit whatever the earlier ones left, so the first
 * test must leave the splash before the others can use the menus. tap, hold and playMatch hold the
 * canvas's lock while they step, so the game loop's own thread cannot update in between and the
 * counts of updates stay exact.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.App;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window and plays it through its keys. The loop
 * runs as in the game; each key is pressed, released and followed by two updates under the
 * canvas's lock, as when a player taps it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Indices into keyCodes, not key codes: 0-3 arrows, 4 fire, 14 the right soft key, which
     * MatchScreen.handleKey also reads as the key that leaves the match.
     */
    static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3, FIRE = 4, BACK = 14;
    static GameCanvas c;
    static GameScreen s;

    @BeforeClass
    public static void startPhone() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "app.App"});
        // startApp runs on the emulator's thread, so this polls every 20 ms until the screen
        // exists and has its font and width; there is no time limit.
        while (App.screen == null || App.screen.font == null || App.screen.width == 0) {
            Thread.sleep(20);
        }
        c = GameCanvas.canvas;
        s = App.screen;
    }

    /**
     * keyPressed sets the bit in both keys and heldKeys, and keyReleased clears only heldKeys. The
     * first step's update therefore sees the bit, then step copies heldKeys into keys and the
     * second update sees none: for FIRE, keys goes 0x10, then 0. keyPressed also calls handleKey
     * at once, before either update.
     */
    static void tap(int key) {
        synchronized (c) {
            c.keyPressed(c.keyCodes[key]);
            c.keyReleased(c.keyCodes[key]);
            c.step();
            c.step();
        }
    }

    /**
     * The key stays in heldKeys, so every one of the steps sees its bit; hold(DOWN, 500) gives 500
     * updates with DOWN set.
     */
    static void hold(int key, int steps) {
        synchronized (c) {
            c.keyPressed(c.keyCodes[key]);
            for (int i = 0; i < steps; i++) c.step();
            c.keyReleased(c.keyCodes[key]);
        }
    }

    /** Moves the menu cursor down to an item and selects it. */
    static void choose(int item) {
        while (s.cursor != item) tap(DOWN);
        tap(FIRE);
    }

    static void mainMenu() {
        synchronized (c) {
            // show leaves and releases whatever screen is current, so this reaches the menus from
            // anywhere, even from inside a match.
            c.show(s);
            s.setMenu(0, 4, 0);
        }
    }

    /** Main menu -> New game -> New -> the set-up's values -> Start. */
    static void newCompetition(int mode, int size, int legs) {
        mainMenu();
        tap(FIRE);
        if (s.cursor == 7) tap(DOWN);
        tap(FIRE);
        // Each pair of calls opens a set-up item and then picks one of its values; all the numbers
        // are the menu's item indices.
        choose(12);
        choose(mode);
        choose(14);
        choose(size);
        choose(15);
        choose(legs);
        choose(11);
    }

    /** Picks the first n teams along the grid's top row. */
    static void pickTeams(int n) {
        // The first FIRE picks the team under the cursor; each further pick steps one team right
        // along the row.
        tap(FIRE);
        for (int i = 1; i < n; i++) {
            tap(RIGHT);
            tap(FIRE);
        }
    }

    /** The user's match from the competition menu: Next match, OK, then full time at this score. */
    static void playMatch(int userGoals, int rivalGoals) {
        choose(44);
        tap(FIRE);
        // Showing the match released the menu screen's resources, so a null font shows the match
        // has taken over.
        assertNull(s.font);
        synchronized (c) {
            // getUserSide adds one to userSide, so 0 is the home side.
            boolean home = SaveStore.userSide == 0;
            MatchState.homeGoals = home ? userGoals : rivalGoals;
            MatchState.awayGoals = home ? rivalGoals : userGoals;
            while (s.font == null) App.matchScreen.update();
        }
    }

    @Test
    public void a_splashKeyOpensMainMenuWhoseCursorWraps() {
        synchronized (c) {
            for (int i = 0; i < 25; i++) c.step();
        }
        tap(FIRE);
        assertEquals("Main menu", s.statusText);
        assertEquals(4, s.rangeEnd);
        // The items run 0 to 4: DOWN from 0 gives 1, two UPs go 1 to 0 and then wrap to 4, and
        // DOWN from 4 wraps to 0.
        tap(DOWN);
        assertEquals(1, s.cursor);
        tap(UP);
        tap(UP);
        assertEquals(4, s.cursor);
        tap(DOWN);
        assertEquals(0, s.cursor);
    }

    @Test
    public void b_soundItemTurnsMusicOffAndOn() {
        mainMenu();
        tap(DOWN);
        tap(FIRE);
        assertEquals("Sound: Off", s.menuTexts[1]);
        assertFalse(App.musicOn);
        assertNull(App.musicPlayer);
        tap(FIRE);
        assertEquals("Sound: On", s.menuTexts[1]);
        assertTrue(App.musicOn);
    }

    @Test
    public void c_helpScrollsWithinItsLength() {
        mainMenu();
        choose(2);
        assertEquals("Help", s.statusText);
        ScrollPanel panel = s.helpPanel;
        // The board must be taller than the screen, or there would be no room to scroll.
        assertTrue(panel.bottomY > s.height);
        // 500 updates at 4 pixels each would reach 2000; the clamp in ScrollPanel.update stops the
        // scroll at bottomY minus the height.
        hold(DOWN, 500);
        assertEquals(panel.bottomY - s.height, panel.scroll);
        hold(UP, 500);
        assertEquals(0, panel.scroll);
        tap(BACK);
        assertEquals("Main menu", s.statusText);
    }

    @Test
    public void d_linesWrapAtSpacesToTheWidth() {
        String[] lines = App.loadLines(null, s.font, 60, "one two three four five\nsix");
        assertTrue(lines.length > 2);
        // The last line has no newline after it and still counts as a line.
        assertEquals("six", lines[lines.length - 1]);
        for (int i = 0; i < lines.length - 1; i++) {
            assertTrue(s.font.stringWidth(lines[i]) <= 60);
        }
    }

    @Test
    public void e_cupKeepsItsChoicesAndTakesAPickForEachTeam() {
        newCompetition(17, 24, 26);
        assertEquals("Select your team", s.statusText);
        tap(LEFT);
        assertEquals(7, s.cursor);
        tap(RIGHT);
        tap(UP);
        assertEquals(8, s.cursor);
        tap(DOWN);
        tap(FIRE);
        tap(FIRE);
        assertEquals(1, s.pickCount);
        assertEquals("Select the rivals", s.statusText);
        // Seven more picks, for eight teams in all, which gives the four matches of the first
        // round.
        for (int i = 1; i < 8; i++) {
            tap(RIGHT);
            tap(FIRE);
        }
        assertEquals("Cup", s.statusText);
        assertEquals(8, SaveStore.teams.length);
        assertEquals(13, SaveStore.teams[7]);
        assertEquals(4, SaveStore.rounds[0].length);
        assertEquals(1, s.disabledFlags[40]);
        assertEquals(1, s.disabledFlags[42]);

        // The set-up opens again with the choices made.
        mainMenu();
        tap(FIRE);
        choose(8);
        choose(12);
        assertEquals(17, s.cursor);
    }

    @Test
    public void f_worldCupIsSingleMatchesAndGroupsWrapBothWays() {
        newCompetition(16, 23, 27);
        tap(FIRE);
        assertEquals("World Cup", s.statusText);
        assertEquals(0, App.state.twoLegs);
        choose(40);
        // LEFT from Group A wraps to Group D. Its first team is 12 because each group holds four
        // consecutive team indices.
        tap(LEFT);
        assertEquals("Group D", s.menuTexts[40]);
        assertEquals(12, SaveStore.teams[0]);
        tap(RIGHT);
        assertEquals("Group A", s.menuTexts[40]);
        assertEquals(0, SaveStore.teams[0]);
    }

    @Test
    public void g_worldCupWinnerGoesFromTheGroupToTheCup() {
        newCompetition(16, 23, 26);
        tap(FIRE);
        // The three group rounds, each one won 3-0.
        for (int round = 0; round < 3; round++) {
            playMatch(3, 0);
            tap(FIRE);
        }
        assertTrue(SaveStore.qualified);
        // The first two of each group meet in the quarter-finals.
        assertEquals(3, SaveStore.round);
        assertEquals(4, SaveStore.rounds[3].length);
        int[] perGroup = new int[4];
        for (int m = 0; m < 4; m++) {
            SaveStore.unpackMatch(SaveStore.matchData, (byte) 3, m);
            // Shifting a team index right by 2 gives its group, since a group holds four
            // consecutive indices.
            perGroup[SaveStore.matchData[0] >> 2]++;
            perGroup[SaveStore.matchData[1] >> 2]++;
        }
        assertEquals("[2, 2, 2, 2]", java.util.Arrays.toString(perGroup));
        // The quarter-final, the semi-final and the final, rounds 3 to 5.
        for (int round = 3; round < 6; round++) {
            playMatch(1, 0);
            tap(FIRE);
        }
        assertTrue(SaveStore.finished);
        choose(44);
        assertEquals("Champion", s.statusText);
    }

    @Test
    public void h_levelTiesGoToPenaltiesOnlyAtTheirEnd() {
        newCompetition(17, 23, 27);
        pickTeams(4);
        // A level first leg goes no further: penalties come only when the return leg ends with the
        // tie level, or when ties are single matches.
        playMatch(1, 1);
        assertEquals(0, MatchState.homePenalties + MatchState.awayPenalties);
        tap(FIRE);
        // 1-1 and 1-1 leave the tie level over both legs, so the shoot-out goes on until the two
        // counts differ.
        playMatch(1, 1);
        assertNotEquals(MatchState.homePenalties, MatchState.awayPenalties);
        // The user goes through exactly when the side the user plays won the shoot-out.
        assertEquals(SaveStore.qualified, (SaveStore.userSide == 0) == (MatchState.homePenalties > MatchState.awayPenalties));
        assertEquals(!SaveStore.qualified, SaveStore.finished);
    }

    @Test
    public void h_twoLeggedTiesCountBothLegs() {
        newCompetition(17, 23, 27);
        pickTeams(4);
        // 2-0, then a 0-1 defeat, wins the tie 2-1 over both legs.
        playMatch(2, 0);
        tap(FIRE);
        playMatch(0, 1);
        assertTrue(SaveStore.qualified);
        tap(FIRE);
        assertEquals(2, SaveStore.round);
        assertTrue(App.state.findUserMatch() >= 0);
        // 1-0 and 0-1 leave the tie level: penalties decide it.
        playMatch(1, 0);
        tap(FIRE);
        playMatch(0, 1);
        assertNotEquals(MatchState.homePenalties, MatchState.awayPenalties);
        assertEquals(SaveStore.qualified, (SaveStore.userSide == 0) == (MatchState.homePenalties > MatchState.awayPenalties));
    }

    @Test
    public void i_loadedWorldCupKeepsItsGroupFixtures() {
        newCompetition(16, 23, 26);
        tap(FIRE);
        choose(43);
        choose(31);
        newCompetition(17, 23, 26);
        pickTeams(4);
        mainMenu();
        tap(FIRE);
        choose(9);
        choose(31);
        playMatch(0, 0);
        tap(FIRE);
        playMatch(0, 0);
        tap(FIRE);
        // Each of the group's six pairs plays once in its three rounds.
        int pairs = 0;
        for (int r = 0; r < 3; r++) {
            for (int m = 0; m < 2; m++) {
                SaveStore.unpackMatch(SaveStore.matchData, (byte) r, m);
                // A team's place in its group is its index & 3, so each ordered pair sets one of
                // 16 bits: teams 0 and 1 set bits 1 and 4. The six pairs of four teams, in both
                // orders, set 12 bits.
                pairs |= 1 << ((SaveStore.matchData[0] & 3) * 4 + (SaveStore.matchData[1] & 3));
                pairs |= 1 << ((SaveStore.matchData[1] & 3) * 4 + (SaveStore.matchData[0] & 3));
            }
        }
        assertEquals(12, Integer.bitCount(pairs));
    }

    @Test
    public void i_savedCompetitionLoadsBackFromItsSlot() {
        newCompetition(17, 23, 26);
        pickTeams(4);
        playMatch(2, 1);
        tap(FIRE);
        choose(43);
        choose(29);
        assertEquals("Cup", s.menuTexts[29]);
        int saved = SaveStore.rounds[0][0];
        byte next = SaveStore.nextRound;

        newCompetition(16, 23, 26);
        tap(FIRE);
        mainMenu();
        tap(FIRE);
        choose(9);
        choose(30);
        assertEquals(9, s.cursor);
        choose(9);
        choose(29);
        assertEquals(1, App.state.mode);
        assertEquals(saved, SaveStore.rounds[0][0]);
        assertEquals(next, SaveStore.round);
        assertEquals(2, new SaveStore().slotModes[1]);
    }

    @Test
    public void j_friendlyAfterACompetitionScoresAtTheFarGoal() {
        newCompetition(18, 23, 26);
        pickTeams(2);
        tap(FIRE);
        assertEquals(22, MatchState.units.length);
        // The home keeper, shirt 1 of side 1, stands at -216 pixels, kept in pixels << 8.
        assertEquals(-216 << 8, UnitData.find(1, 1).posY);
        synchronized (c) {
            // DOWN pushes the ball towards +216, where the home side scores; UP then pushes it to
            // the far goal for the away side. The 2000-step limits keep a missed goal from hanging
            // the test.
            c.keyPressed(c.keyCodes[DOWN]);
            for (int i = 0; i < 2000 && MatchState.homeGoals == 0; i++) c.step();
            c.keyReleased(c.keyCodes[DOWN]);
            c.keyPressed(c.keyCodes[UP]);
            for (int i = 0; i < 2000 && MatchState.awayGoals == 0; i++) c.step();
            c.keyReleased(c.keyCodes[UP]);
            while (s.font == null) c.step();
        }
        assertEquals("Friendly", s.statusText);
        assertEquals(0x0101, SaveStore.rounds[0][0] & 0xffff);
        tap(FIRE);
        assertEquals(0, s.rangeStart);
    }

    @Test
    public void k_pauseTacticsAndContinueTheSameMatch() {
        newCompetition(18, 23, 26);
        pickTeams(2);
        tap(FIRE);
        MatchState.homeGoals = 2;
        // BACK in a match reaches MatchScreen.handleKey through keyPressed, at once.
        tap(BACK);
        assertEquals(53, s.rangeStart);
        choose(54);
        OptionsScreen tactics = s.tacticsScreen;
        // 4-2-4: the last player stands in row 8, column 6.
        // Manual then moves the second player up a row, from 2 to 3.
        while (tactics.selectedItem != 7) tap(DOWN);
        tap(FIRE);
        tap(DOWN);
        tap(FIRE);
        assertTrue(tactics.editing);
        tap(UP);
        tap(BACK);
        tap(BACK);
        assertNull(s.tacticsScreen);
        assertEquals(54, s.cursor);
        UnitData player = UnitData.find(1, 11);
        // Column 6 at 24 pixels a column is x 144, or 36864 in pixels << 8.
        assertEquals(6 * 24 << 8, player.posX);
        assertEquals((8 * 24 - 216) << 8, player.posY);
        assertEquals((3 * 24 - 216) << 8, UnitData.find(1, 2).posY);

        choose(55);
        tap(FIRE);
        choose(7);
        assertEquals(53, s.rangeStart);
        choose(53);
        assertNull(s.font);
        // kickedOff is still set, so when the match screen loads again it keeps the score and the
        // clock rather than resetting them.
        assertEquals(2, MatchState.homeGoals);
    }
}
