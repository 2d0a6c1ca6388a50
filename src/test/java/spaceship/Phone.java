package spaceship;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the game as MicroEmulator hosts it: the MIDlet started by Headless in this JVM with the
 * phone of stubs/, keys pressed through the display, and the game's own objects read and driven
 * by reflection, since their classes come from the emulator's class loader.
 */
public abstract class Phone {
    /**
     * Raw key codes handed to the display; softKeysAndGameActionsMapToTheGamesActions pins the
     * game action each one maps to.
     */
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT1 = -1, SOFT2 = -4;
    static MIDlet midlet;
    static MIDletAccess host;

    @BeforeClass
    public static void startMIDlet() throws Exception {
        // The game classes are loaded by the emulator from target/classes, so tests reach them by
        // reflection and not by type.
        Headless.main(new String[] {"--device", "phone/device.xml", "--appclasspath", "target/classes",
                "spaceship.Application"});
        midlet = MIDletBridge.getCurrentMIDlet();
        host = MIDletBridge.getMIDletAccess(midlet);
        // The canvas may not be current yet when main returns, and every helper reads its fields.
        waitFor(() -> canvas() != null);
    }

    /** The emulator's own restart after the MIDlet has ended: a new instance of the suite. */
    static void relaunch() throws Exception {
        ((CommonInterface) get(MIDletBridge.getCurrentMIDlet(), "common")).initMIDlet(true);
        // The restart makes a new MIDlet, so both statics must be read again; the old ones belong
        // to the ended suite.
        midlet = MIDletBridge.getCurrentMIDlet();
        host = MIDletBridge.getMIDletAccess(midlet);
        waitFor(() -> canvas() != null);
    }

    /** A key skips the logo, a second the title. */
    static void skipSplash() throws Exception {
        key(FIRE);
        key(FIRE);
        // State 1 is the main menu.
        waitFor(() -> getInt(canvas(), "state") == 1);
    }

    /** Moves the menu's selection to the item with this label and selects it. */
    static void choose(String label) throws Exception {
        Vector<?> items = (Vector<?>) get(canvas(), "currentScreen.items");
        assertTrue(label + " in " + items, items.contains(label));
        // This ends because the label is in the list and the selection wraps. DOWN moves it one
        // item per key.
        while (!items.elementAt(getInt(canvas(), "currentScreen.selected")).equals(label))
            key(DOWN);
        key(FIRE);
    }

    /** From the main menu or from play: New game, then waits until the level is running. */
    static Object newGame() throws Exception {
        Object old = game();
        // While playing, SOFT1 first opens the in-game menu (state 2), which offers New game as
        // well.
        if (old != null && screen() == old) {
            key(SOFT1);
            waitFor(() -> getInt(canvas(), "state") == 2);
        }
        choose("New game");
        // A new gameplay object must be on screen with m_state 2, the running level, before the
        // test goes on.
        waitFor(() -> game() != old && screen() == game() && getInt(game(), "m_state") == 2);
        return game();
    }

    static Object screen() {
        return get(canvas(), "currentScreen");
    }

    /** Record 1 of a record store, or null when the store holds none. */
    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            // Record IDs start at 1. The store is created if absent, so a missing store reads as
            // null rather than throwing.
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    static Object canvas() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static Object game() {
        return get(canvas(), "gameplayScreen");
    }

    static void key(int code) throws Exception {
        Display screen = Display.getDisplay(midlet);
        DisplayAccess display = host.getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        settle(screen);
    }

    /**
     * The display's events, paints among them, run in order on one thread, so this returns once
     * the key or paint under way has been handled, unless it ended the MIDlet.
     */
    static void settle(Display screen) throws Exception {
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially queues behind the events already queued, so its callback runs after the key
        // has been handled.
        screen.callSerially(handled::countDown);
        // The second condition covers a key that ended the MIDlet, after which the callback may
        // never run.
        waitFor(() -> handled.getCount() == 0 || MIDletBridge.getMIDletContext(midlet) == null);
    }

    static boolean showing(String screenClass) {
        Object screen = screen();
        return screen != null && screen.getClass().getSimpleName().equals(screenClass);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 15 s limit turns a hang into a failed assertion.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private static Field field(Class<?> c, String name) {
        // getDeclaredFields lists only one class's own fields, hence the walk up. The most derived
        // match wins, so a shadowing field hides its parent's.
        for (; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new IllegalArgumentException(name);
    }

    /** Reads a dotted path of fields, e.g. get(canvas(), "gameplayScreen.player.lives"). */
    static Object get(Object o, String path) {
        try {
            for (String name : path.split("\\."))
                o = o == null ? null : field(o.getClass(), name).get(o);
            return o;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static int getInt(Object o, String path) {
        // Throws NullPointerException when the path ends on null.
        return ((Number) get(o, path)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        // The first method with this name and argument count is used, whatever its parameter
        // types. invoke unboxes boxed arguments for primitive parameters.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
        throw new IllegalArgumentException(name);
    }
}
