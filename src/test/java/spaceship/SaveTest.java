/*
 * Checks saving across MIDlet lifetimes, in name order on one emulator. test1 exits from the
 * in-game menu, relaunches the suite and continues the saved game, checking its score, lives,
 * level and a lit tile. test2 expects no gamestore record once that continued game is running,
 * then drives the host's pause, start and destroy on a new game.
 */
package spaceship;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Saving: Exit and Continue, then the host's pause, start again and destroy. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends Phone {

    @Test
    public void test1ExitSavesAndContinueRestores() throws Exception {
        skipSplash();
        Object game = newGame();
        // Lights (1, 1), which the restored map must show again.
        call(get(game, "map"), "rotateTile", 1, 1, 1);
        set(game, "m_score", 37);
        set(get(game, "player"), "lives", 2);
        key(SOFT1);
        waitFor(() -> getInt(canvas(), "state") == 2);
        choose("Exit");
        // Exit from the in-game menu writes the game before the MIDlet ends.
        assertNotNull(record("gamestore"));
        relaunch();
        skipSplash();
        choose("Continue");
        waitFor(() -> game() != null && screen() == game());
        // the popup's paint sets the screen, then loads the game
        settle(Display.getDisplay(midlet));
        assertEquals(37, getInt(game(), "m_score"));
        assertEquals(2, getInt(game(), "player.lives"));
        assertEquals(0, getInt(game(), "m_level"));
        assertEquals(2, getInt(game(), "m_state"));
        // (1, 1) is at index 18 + 1 on a map 18 cells wide; below 4 means lit.
        assertTrue(((byte[]) get(game(), "map.tiles"))[18 + 1] < 4);
    }

    @Test
    public void test2HostPausesStartsAgainAndDestroySaves() throws Exception {
        Object game = newGame();
        Object canvas = canvas();
        assertNull(record("gamestore"));
        host.pauseApp();
        // Pausing stops the canvas loop; starting again shows the splash yet keeps the same game.
        assertEquals(false, get(canvas(), "running"));
        host.startApp();
        assertEquals(true, get(canvas(), "running"));
        assertTrue(showing("SplashScreen"));
        assertSame(game, game());
        // Destroying ends the loop on the old canvas and saves the game.
        host.destroyApp(true);
        assertEquals(false, get(canvas, "running"));
        assertNotNull(record("gamestore"));
    }
}
