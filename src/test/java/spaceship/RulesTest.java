/*
 * Checks single rules of play on one game that stays paused. Setup starts a new game, pauses the
 * MIDlet through the host and waits 300 ms before any test starts. Each test then runs frames
 * itself through frame, which backdates the game's millis field so one paint call sees the chosen
 * time pass. Before each test, playing resets the level, scrolls to 0, 0 and freezes every enemy,
 * so tests share one game object yet start alike. The font, key-mapping and audio tests use the
 * canvas, the MIDlet's font and AudioPlayer instead.
 */
package spaceship;

import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AudioPlayer;

import static org.junit.Assert.*;

/**
 * The rules the jobs rest on, on a game the program started: the host pauses the MIDlet so its
 * frame loop stops, and each test runs the gameplay's frames itself with the time they take.
 */
public class RulesTest extends Phone {
    /**
     * Taken once after pausing; tests read and write these same objects instead of looking them up
     * each time as PlayTest does.
     */
    static Object game, map, player;
    /**
     * Off-screen paint target for frame, 132 by 176.
     */
    static Graphics graphics;

    @BeforeClass
    public static void pausedGame() throws Exception {
        skipSplash();
        game = newGame();
        host.pauseApp();
        // Gives any frame already under way time to end before the tests call paint themselves.
        Thread.sleep(300);
        map = get(game, "map");
        player = get(game, "player");
        graphics = Image.createImage(132, 176).getGraphics();
    }

    /** Each test plays the level afresh, restarted as after a game over. */
    @Before
    public void playing() throws Exception {
        // changeState with 7 resets the level, and m_state is then set to 2 directly so frames run
        // play.
        call(game, "changeState", 7);
        set(game, "m_state", 2);
        call(game, "scrollTo", 0, 0, false);
        // From index 1, every ship but the player, so only a ship a test unfreezes can collide.
        for (int i = 1; i < ships().size(); i++)
            call(ship(i), "setFrozenSeconds", 1000);
    }

    /**
     * Setting millis that far back makes one paint call advance play by about that many
     * milliseconds.
     */
    static void frame(long millis) throws Exception {
        set(game, "millis", System.currentTimeMillis() - millis);
        call(game, "paint", graphics);
    }

    static Vector<?> ships() {
        return (Vector<?>) get(game, "object");
    }

    static Object ship(int i) {
        return ships().elementAt(i);
    }

    /**
     * Cells are 18 pixels, so (7, 13) puts a ship at 126, 234; for the player the direction also
     * goes into the game's key field, which steers it.
     */
    static void place(Object ship, int x, int y, int dir) throws Exception {
        set(ship, "posX", x * 18);
        set(ship, "posY", y * 18);
        set(ship, "dir", dir);
        if (ship == player)
            set(game, "key", dir);
    }

    static int tile(int x, int y) {
        return ((byte[]) get(map, "tiles"))[y * getInt(map, "width") + x];
    }

    /**
     * Four corner variants per piece: corner 0 is asserted at the block's top left (2, 2), corner
     * 3 at its bottom right (3, 3).
     */
    static int variant(int piece, int corner) {
        return ((byte[]) get(map, "tileVariants"))[piece * 4 + corner];
    }

    static void light(int[][] cells) throws Exception {
        for (int[] c : cells)
            call(map, "rotateTile", c[0], c[1], 1);
    }

    @Test
    public void aBlockOpensOnlyWhenItsWholeRingIsLitAndTakesThePiecesFromTheLast() throws Exception {
        // Cloned so the pieces expected later are known once blocks have opened.
        byte[] pieces = ((byte[]) get(map, "pieces")).clone();
        int count = getInt(map, "pieceCount");
        // the rows of the ring first, so the last cell lit is in its columns
        light(new int[][] {{1, 1}, {2, 1}, {3, 1}, {4, 1}, {1, 4}, {2, 4}, {3, 4}, {4, 4}, {1, 2}, {4, 2}, {1, 3}});
        // Eleven of twelve ring cells lit: the block still reads 6 and no piece is used.
        assertEquals(6, tile(2, 2));
        assertEquals(count, getInt(map, "pieceCount"));
        light(new int[][] {{4, 3}});
        // The twelfth cell, (4, 3), closes the ring, and the block at (2, 2) to (3, 3) takes the
        // last piece's corners.
        assertEquals(variant(pieces[count - 1], 0), tile(2, 2));
        assertEquals(variant(pieces[count - 1], 3), tile(3, 3));
        assertEquals(count - 1, getInt(map, "pieceCount"));
        // the next block's columns first, so the last cell lit is in its rows
        light(new int[][] {{7, 2}, {7, 3}, {5, 1}, {6, 1}, {7, 1}, {5, 4}, {7, 4}});
        // This block's ring, x 4 to 7 and y 1 to 4, shares column 4 with the first ring, already
        // lit, so eight more cells complete it.
        assertEquals(6, tile(5, 2));
        light(new int[][] {{6, 4}});
        // The second block takes the piece before the last, so pieces are used from the end toward
        // the start.
        assertEquals(variant(pieces[count - 2], 0), tile(5, 2));
        assertEquals(count - 2, getInt(map, "pieceCount"));
    }

    @Test
    public void theShipStopsAtWallsAndAtTheExitUntilBothDoorPartsOpenIt() throws Exception {
        // Direction 3 is what RIGHT maps to; the ship is still at x 18 after a 300 ms frame, so a
        // wall holds it in column 1.
        place(player, 1, 13, 3);
        frame(300);
        assertEquals(18, getInt(player, "posX"));
        // Direction 2, DOWN, at the exit's column: the ship stays on row 13 while the exit is
        // shut.
        place(player, 7, 13, 2);
        frame(300);
        assertEquals(13 * 18, getInt(player, "posY"));
        // One door part alone keeps doorOpen false and the ship held on row 13.
        call(game, "applyPowerup", 0);
        assertFalse((Boolean) get(game, "doorOpen"));
        frame(300);
        assertEquals(13 * 18, getInt(player, "posY"));
        call(game, "applyPowerup", 4);
        assertTrue((Boolean) get(game, "doorOpen"));
        // With both parts in, a 600 ms frame takes the ship through the exit and the level
        // completes, m_state 3.
        frame(600);
        assertEquals(3, getInt(game, "m_state"));
    }

    @Test
    public void aCollisionCostsALifeUnlessItem1KillsTheEnemy() throws Exception {
        int lives = getInt(player, "lives");
        // The game's own array, so writing into it below switches items on directly.
        boolean[] items = (boolean[]) get(game, "itemActive");
        place(player, 1, 1, 1);
        // Same cell and direction as the player, with the freeze lifted, so the single frame finds
        // them colliding.
        place(ship(1), 1, 1, 1);
        call(ship(1), "setFrozenSeconds", 0);
        frame(100);
        assertEquals(lives - 1, getInt(player, "lives"));
        assertTrue((Boolean) get(ship(1), "dying"));
        // The collision freezes the other enemies: ship 2 now holds frozenTime 5000.
        assertEquals(5000L, get(ship(2), "frozenTime"));

        // Resets the level between the two cases.
        playing();
        lives = getInt(player, "lives");
        int score = getInt(game, "m_score");
        // With item 1 on, the same collision kills the enemy for 25 points, keeps the life and
        // uses the item up.
        items[1] = true;
        place(player, 1, 1, 1);
        place(ship(2), 1, 1, 1);
        call(ship(2), "setFrozenSeconds", 0);
        frame(100);
        assertTrue((Boolean) get(ship(2), "dying"));
        assertEquals(lives, getInt(player, "lives"));
        assertEquals(score + 25, getInt(game, "m_score"));
        assertFalse(items[1]);
    }

    @Test
    public void everyHundredPointsGiveALife() throws Exception {
        set(game, "m_score", 95);
        int lives = getInt(player, "lives");
        call(game, "addScore", 10);
        assertEquals(lives + 1, getInt(player, "lives"));
        call(game, "addScore", 10);
        assertEquals(lives + 1, getInt(player, "lives"));
        assertEquals(115, getInt(game, "m_score"));
    }

    @Test
    public void itemTimersRunOutAsUpdateSays() throws Exception {
        boolean[] items = (boolean[]) get(game, "itemActive");
        int[] timers = (int[]) get(game, "itemTimer");
        // Each timer is set to 1, a single unit left.
        for (int i : new int[] {0, 1, 2, 4, 5, 6}) {
            items[i] = true;
            timers[i] = 1;
        }
        set(game, "state_accumulator", 0L);
        frame(250);
        // After one unit, items 0 and 4 stay on while 1, 2, 5 and 6 end, and the end of item 2
        // clears ship 1's freeze.
        assertTrue(items[0] && items[4]);
        assertFalse(items[1] || items[2] || items[5] || items[6]);
        assertEquals(0L, get(ship(1), "frozenTime"));
    }

    @Test
    public void itemsFreezeBlastAndBringAFriendThatStaysForTheNextLevel() throws Exception {
        call(game, "applyPowerup", 2);
        // Item 2 sets ship 1's frozenTime to 10000000.
        assertEquals(10000000L, get(ship(1), "frozenTime"));
        place(player, 1, 1, 1);
        place(ship(1), 3, 1, 1);
        place(ship(2), 16, 13, 1);
        // Item 6 kills ship 1 two cells from the player but not ship 2 across the map.
        call(game, "applyPowerup", 6);
        assertTrue((Boolean) get(ship(1), "dying"));
        assertFalse((Boolean) get(ship(2), "dying"));

        // Friendly ships present before item 7 adds one more as the last element.
        int friends = 0;
        for (int i = 1; i < ships().size(); i++)
            friends += (Boolean) get(ship(i), "friendly") ? 1 : 0;
        call(game, "applyPowerup", 7);
        assertEquals(true, get(ship(ships().size() - 1), "friendly"));
        // changeState with 4 builds the next level's ships.
        call(game, "changeState", 4);
        int level = getInt(game, "m_level");
        // Read through the game's class loader, since the emulator loads unnamed.Tables, not the
        // test's loader.
        int[] enemyCounts = (int[]) game.getClass().getClassLoader().loadClass("unnamed.Tables").getField("enemyCounts").get(null);
        // The next level holds the player, the friends kept, the one just added and that level's
        // enemies; s_friends counts the friends kept.
        assertEquals(1 + friends + 1 + enemyCounts[level], ships().size());
        assertEquals(friends + 1, getInt(game, "s_friends"));
    }

    @Test
    public void softKeysAndGameActionsMapToTheGamesActions() throws Exception {
        // 12345 is a code the canvas does not know, so it maps to -1.
        int[] codes = {SOFT1, SOFT2, UP, LEFT, DOWN, RIGHT, FIRE, 12345};
        int[] actions = {5, 6, 0, 1, 2, 3, 4, -1};
        for (int i = 0; i < codes.length; i++)
            assertEquals(actions[i], call(canvas(), "mapKeyCode", codes[i]));
    }

    @Test
    public void bitmapFontMeasuresAndAlignsText() throws Exception {
        Object font = get(midlet, "myfont");
        int width = (Integer) call(font, "getTextWidth", "Exit");
        // Widths add: the two halves sum to the whole.
        assertEquals(width, (int) (Integer) call(font, "getTextWidth", "Ex") + (Integer) call(font, "getTextWidth", "it"));
        // The é adds no width, as a character without a glyph.
        assertEquals(width, call(font, "getTextWidth", "Ex\u00e9it"));
        // a dash and a letter past the glyph table have no glyph, as an absent one
        assertEquals(width, call(font, "getTextWidth", "Ex\u2013it\u0460"));
        // Drawing the same string, glyphless characters included, must not throw.
        call(font, "drawText", 0, 0, graphics, "Ex\u2013it\u0460");
        int line = getInt(font, "lineHeight");
        // Align 1 centres in both directions, 2 aligns right and bottom; the expected box is
        // worked out below for each.
        for (int align = 1; align <= 2; align++) {
            Image image = Image.createImage(60, 30);
            call(font, "drawAligned", 0, 0, image.getGraphics(), "Exit", 60, 30, align, align);
            int[] rgb = new int[60 * 30];
            image.getRGB(rgb, 0, 60, 0, 0, 60, 30);
            // Bounding box of every pixel that is not white in the 60 by 30 image.
            int left = 60, right = -1, top = 30, bottom = -1;
            for (int i = 0; i < rgb.length; i++)
                if ((rgb[i] & 0xffffff) != 0xffffff) {
                    left = Math.min(left, i % 60);
                    right = Math.max(right, i % 60);
                    top = Math.min(top, i / 60);
                    bottom = Math.max(bottom, i / 60);
                }
            // For a text width of 20, x is 20 when centred and 40 when right-aligned.
            int x = align == 1 ? (60 - width) / 2 : 60 - width;
            int y = align == 1 ? (30 - line) / 2 : 30 - line;
            // Ink stays inside the text box and reaches within 4 pixels of its right end.
            assertTrue("ink " + left + ".." + right, left >= x && right < x + width && right >= x + width - 4);
            assertTrue("ink " + top + ".." + bottom, top >= y && bottom < y + line);
        }
    }

    @Test
    public void soundShutsDownWhileTheAudioThreadSwapsPlayers() throws Exception {
        // started marks the audio thread's first start call; swapping marks that same thread
        // calling stop during a swap.
        CountDownLatch started = new CountDownLatch(1), swapping = new CountDownLatch(1);
        Thread[] audio = new Thread[1];
        // a player that stays started, so the swap stops it and waits
        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getState": return Player.STARTED;
                        case "setMediaTime": return 0L;
                        case "start":
                            audio[0] = Thread.currentThread();
                            started.countDown();
                            return null;
                        case "stop":
                            if (Thread.currentThread() == audio[0])
                                swapping.countDown();
                            return null;
                        default: return null;
                    }
                });
        // Building AudioPlayer starts its audio thread, which calls start on the proxy and records
        // itself in audio[0].
        AudioPlayer playback = new AudioPlayer(player);
        started.await();
        // Playing again makes the audio thread stop the running player, which still reports
        // STARTED.
        playback.play(player);
        swapping.await();
        // Shutdown runs from a third thread while the swap is under way; both threads must end
        // within 3 seconds.
        Thread shutdown = new Thread(playback::shutdown);
        shutdown.start();
        shutdown.join(3000);
        audio[0].join(3000);
        assertFalse(shutdown.isAlive() || audio[0].isAlive());
    }
}
