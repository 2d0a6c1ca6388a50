/*
 * Walks the main menu as a player meets it, in name order: splash and title, menu movement, Help,
 * the sound setting, then Exit. No per-test setup exists, so each test starts on the screen the
 * last one left: test1 leaves the menu up and test5 ends the MIDlet.
 */
package spaceship;

import java.util.Arrays;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** The jobs of the main menu, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartMenuTest extends Phone {

    @Test
    public void test1StartShowsSplashTitleThenMenu() throws Exception {
        assertTrue(showing("SplashScreen"));
        // Phase 0 is the logo; one FIRE moves to phase 1, the title.
        assertEquals(0, getInt(screen(), "phase"));
        key(FIRE);
        assertEquals(1, getInt(screen(), "phase"));
        key(FIRE);
        waitFor(() -> getInt(canvas(), "state") == 1);
        assertEquals(Arrays.asList("New game", "Sound: on", "Help", "About", "Exit"), get(screen(), "items"));
    }

    @Test
    public void test2MenuMovesAndWraps() throws Exception {
        // Selection wraps: up twice from 1 reaches 4, the last of five items, and down from 4
        // returns to 0.
        assertEquals(0, getInt(screen(), "selected"));
        key(DOWN);
        assertEquals(1, getInt(screen(), "selected"));
        key(UP);
        key(UP);
        assertEquals(4, getInt(screen(), "selected"));
        key(DOWN);
        assertEquals(0, getInt(screen(), "selected"));
    }

    @Test
    public void test3HelpWrapsScrollsAndGoesBack() throws Exception {
        choose("Help");
        waitFor(() -> getInt(canvas(), "state") == 6 && showing("TextScrollScreen"));
        Object help = screen();
        Vector<?> lines = (Vector<?>) get(help, "lines");
        int visible = getInt(help, "visibleLines");
        assertTrue(lines.size() > visible);
        for (Object line : lines)
            assertTrue(line.toString(), (Integer) call(get(help, "font"), "getTextWidth", line.toString().trim())
                    < getInt(help, "textWidth"));
        // Up at the top leaves scrollTop at 0.
        key(UP);
        assertEquals(0, getInt(help, "scrollTop"));
        // One Down more than needed, to check scrolling stops at lines.size() - visible.
        for (int i = 0; i <= lines.size() - visible; i++)
            key(DOWN);
        assertEquals(lines.size() - visible, getInt(help, "scrollTop"));
        key(FIRE);
        waitFor(() -> getInt(canvas(), "state") == 1);
        assertTrue(showing("MenuScreen"));
    }

    @Test
    public void test4SoundOffIsStoredAndRemembered() throws Exception {
        choose("Sound: on");
        assertEquals(false, get(canvas(), "soundOn"));
        assertTrue(((Vector<?>) get(screen(), "items")).contains("Sound: off"));
        // The first byte of record 1 of parameters holds the setting, 0 after turning sound off
        // and 1 after turning it on.
        assertEquals(0, record("parameters")[0]);
        choose("Exit");
        relaunch();
        // Read back from the store at relaunch, before any menu is shown.
        assertEquals(false, get(canvas(), "soundOn"));
        skipSplash();
        choose("Sound: off");
        assertEquals(true, get(canvas(), "soundOn"));
        assertEquals(1, record("parameters")[0]);
    }

    @Test
    public void test5ExitEndsTheMIDletWithNothingToSave() throws Exception {
        choose("Exit");
        // Exit ends the MIDlet, leaving no context, and with no game started nothing is saved.
        assertNull(MIDletBridge.getMIDletContext(midlet));
        assertNull(record("gamestore"));
    }
}
