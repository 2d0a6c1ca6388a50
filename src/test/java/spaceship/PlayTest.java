/*
 * Plays whole jobs of a running game through the emulator. Each test starts a new game from
 * whatever screen the last one left, then mostly presses keys and waits on the frame loop. It
 * reaches into the game's fields and methods only to set a case up quickly, such as freezing
 * enemies, lighting tiles or granting door parts. All tests share one MIDlet and its record
 * stores, so each one calls newGame to reset level, score and lives.
 */
package spaceship;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The jobs of a game in progress, each from a new game. */
public class PlayTest extends Phone {

    @BeforeClass
    public static void toMenu() throws Exception {
        skipSplash();
    }

    /**
     * Looked up again on every call from the current gameplay screen, so after newGame the helpers
     * read the new game's map, not an earlier test's.
     */
    static Object map() {
        return get(game(), "map");
    }

    static int tile(int x, int y) {
        // Tiles are stored row by row: cell (x, y) is at y * width + x, so (8, 11) on a width w is
        // 11 * w + 8.
        return ((byte[]) get(map(), "tiles"))[y * getInt(map(), "width") + x];
    }

    /**
     * Element 0 is the player; the enemies follow from index 1, which is why level one holds 1 +
     * 5.
     */
    static Vector<?> ships() {
        return (Vector<?>) get(game(), "object");
    }

    /** Enemies frozen as item 2 freezes them: they neither move nor harm. */
    static void freezeEnemies() throws Exception {
        // Index 0 is skipped so only the other ships are frozen.
        for (int i = 1; i < ships().size(); i++)
            call(ships().elementAt(i), "setFrozenSeconds", 1000);
    }

    /** Both door parts, as the blocks give them; then Down takes the player back to the exit. */
    static void openDoorAndDriveToExit() throws Exception {
        // Frozen first, so no collision can cost a life or end the game while the ship drives
        // back.
        freezeEnemies();
        // Powerups 0 and 4 are the two door parts; doorOpen turns true only once both are applied.
        call(game(), "applyPowerup", 0);
        call(game(), "applyPowerup", 4);
        // A single press: callers then wait on m_state rather than pressing again.
        key(DOWN);
    }

    @Test
    public void newGameReachesLevelOneAndPlay() throws Exception {
        Object game = newGame();
        // Levels count from 0.
        assertEquals(0, getInt(game, "m_level"));
        assertEquals(0, getInt(game, "m_score"));
        assertEquals(5, getInt(game, "player.lives"));
        assertEquals(1 + 5, ships().size());
        // The player starts at x 126, column 7 at 18 pixels a cell.
        assertEquals(126, getInt(game, "player.posX"));
        // With no key pressed, posY falling below its start of 252 shows the frame loop is running
        // and moving the ship.
        waitFor(() -> getInt(game(), "player.posY") < 252);
    }

    @Test
    public void playingLightsCorridorsAndClosingARingOpensTheBlock() throws Exception {
        newGame();
        freezeEnemies();
        // the ring of the block at (8,11), but for the column the player drives up
        int[][] lit = {{8, 10}, {9, 10}, {10, 10}, {10, 11}, {10, 12}, {8, 13}, {9, 13}, {10, 13}};
        // Eight of the ring's twelve cells are lit by hand; the other four are column 7, the
        // player's start column, which the ship lights as it drives up.
        for (int[] c : lit)
            call(map(), "rotateTile", c[0], c[1], 1);
        // A block takes its piece from the end of pieces, so writing 5 into the last slot fixes
        // which variant it must show.
        int pieces = getInt(map(), "pieceCount");
        ((byte[]) get(map(), "pieces"))[pieces - 1] = 5;
        // Taken before the ring closes, so the 10 points for opening the block can be checked.
        int score = getInt(game(), "m_score");
        assertEquals(6, tile(8, 11));
        // A lit corridor tile reads below 4; once the ship has lit (7, 13) it goes on up column 7
        // and closes the ring.
        waitFor(() -> tile(7, 13) < 4);
        waitFor(() -> tile(8, 11) != 6);
        // Piece 5's first corner variant is at 5 * 4 = 20, four entries per piece.
        assertEquals(((byte[]) get(map(), "tileVariants"))[5 * 4], tile(8, 11));
        assertEquals(pieces - 1, getInt(map(), "pieceCount"));
        assertEquals(score + 10, getInt(game(), "m_score"));
    }

    @Test
    public void finishingALevelStartsTheNextWithItsBonus() throws Exception {
        newGame();
        assertFalse((Boolean) get(game(), "doorOpen"));
        openDoorAndDriveToExit();
        // m_state 3 is what the game reaches once the ship gets through the opened exit.
        waitFor(() -> getInt(game(), "m_state") == 3);
        // key waits for the display thread to handle the press, so the next level's fields are
        // already set when read below.
        key(FIRE);
        assertEquals(1, getInt(game(), "m_level"));
        // With every enemy frozen and no ring closed, the score after level one is only its bonus,
        // 50.
        assertEquals(50, getInt(game(), "m_score"));
        assertEquals(1 + 5, ships().size());
        assertFalse((Boolean) get(game(), "doorOpen"));
        waitFor(() -> getInt(game(), "m_state") == 2);
    }

    @Test
    public void gameOverKeepsTheBestScoreAndRestartsTheLevel() throws Exception {
        Object game = newGame();
        // One above the stored best, so the game must record this score.
        int best = getInt(game, "maxScore") + 1234;
        set(game, "m_score", best);
        set(get(game, "player"), "lives", 1);
        // The first enemy is unfrozen and moved onto the player, so the next frame's collision
        // takes the last life.
        Object enemy = ships().elementAt(1);
        call(enemy, "setFrozenSeconds", 0);
        set(enemy, "posX", get(game, "player.posX"));
        set(enemy, "posY", get(game, "player.posY"));
        // m_state 5 follows the loss of the last life.
        waitFor(() -> getInt(game, "m_state") == 5);
        assertEquals(best, getInt(game, "maxScore"));
        // The best score is also the first int of record 1 of the highscore store.
        assertEquals(best, new DataInputStream(new ByteArrayInputStream(record("highscore"))).readInt());
        key(FIRE);
        // The same game object carries on after FIRE: back to level 0 with five lives and no
        // score.
        waitFor(() -> getInt(game, "m_state") == 2);
        assertEquals(5, getInt(game, "player.lives"));
        assertEquals(0, getInt(game, "m_score"));
        assertEquals(0, getInt(game, "m_level"));
    }

    @Test
    public void victoryAfterTheLastLevel() throws Exception {
        Object game = newGame();
        set(game, "m_level", 19);
        // The level is set to 19 before the exit is reached, and the game then enters m_state 6
        // instead of 3.
        int best = getInt(game, "maxScore") + 5000;
        set(game, "m_score", best);
        openDoorAndDriveToExit();
        waitFor(() -> getInt(game, "m_state") == 6);
        assertEquals(best, getInt(game, "maxScore"));
        key(FIRE);
        waitFor(() -> getInt(game, "m_state") == 2);
        // Leaving the victory state keeps level 19 rather than going back to 0.
        assertEquals(19, getInt(game, "m_level"));
    }

    @Test
    public void inGameMenuAndResume() throws Exception {
        Object game = newGame();
        // SOFT1 during play opens the in-game menu, canvas state 2.
        key(SOFT1);
        waitFor(() -> getInt(canvas(), "state") == 2);
        // The selection starts on Resume, so FIRE alone resumes.
        assertEquals("Resume", ((Vector<?>) get(screen(), "items")).elementAt(getInt(screen(), "selected")));
        int y = getInt(game, "player.posY");
        key(FIRE);
        // Resuming is shown by the ship moving again, not just by the screen coming back.
        waitFor(() -> screen() == game && getInt(game, "player.posY") < y);
        assertEquals(7, getInt(canvas(), "state"));
    }

    @Test
    public void aboutFromTheInGameMenuGoesBackToIt() throws Exception {
        newGame();
        key(SOFT1);
        waitFor(() -> getInt(canvas(), "state") == 2);
        choose("About");
        // About uses the same scrolling text screen as Help, under canvas state 17.
        waitFor(() -> getInt(canvas(), "state") == 17 && showing("TextScrollScreen"));
        Vector<?> lines = (Vector<?>) get(screen(), "lines");
        assertEquals("Spaceship ", lines.elementAt(0));
        assertEquals("", lines.elementAt(1));
        // SOFT1 goes back to the in-game menu, which still offers Resume, not to the main menu.
        key(SOFT1);
        waitFor(() -> getInt(canvas(), "state") == 2);
        assertTrue(((Vector<?>) get(screen(), "items")).contains("Resume"));
    }
}
