/*
 * Runs a full-screen MIDP game loop in which one worker thread repaints the canvas, measures how
 * long drawing took, and sleeps for the rest of a per-state duration capped at 400 ms. Screens are
 * switched through numbered states in changeState, which builds the matching screen object and
 * remembers the previous state. Painting and key presses are routed to whichever screen is
 * current. A one-byte sound flag is read from the "parameters" record store in the constructor and
 * written back by toggleSound. start() shows the canvas and begins the loop, and stop() ends it by
 * clearing running.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import spaceship.Application;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private Application application;
    public boolean running;
    private Thread thread;
    public int state = -1;
    public int previousState = -1;
    public long sleepTime;
    public static boolean soundOn = true;
    public int subState = -1;
    public GameplayScreen gameplayScreen;
    public GameScreen currentScreen;
    private SplashScreen splashScreen;
    private MenuScreen menuScreen;
    public TextScrollScreen textScreen;
    private MessagePopup infoScreen;
    /**
     * Created once in the constructor at full screen size; paint draws the screen into it and then
     * copies it to the real Graphics in one drawImage.
     */
    private static Image buffer = null;
    public long frameTime = 0L;

    public GameCanvas(Application application) {
        // Full-screen mode is set before getWidth and getHeight so the stored sizes cover the
        // whole display rather than the area left beside a title or commands.
        this.setFullScreenMode(true);
        Application.screen_width = this.getWidth();
        Application.screen_height = this.getHeight();
        buffer = Image.createImage(Application.screen_width, Application.screen_height);
        this.application = application;
        // The array starts zeroed, so if the store cannot be opened or getRecord throws,
        // settings[0] stays 0 and sound is switched off below.
        byte[] settings = new byte[1];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("parameters", true);
        } catch (RecordStoreException e) {
        }

        if (store != null) {
            try {
                // With no stored record the constructor closes the store and returns early, leaving
                // sound on by default.
                if (store.getNumRecords() == 0) {
                    store.closeRecordStore();
                    return;
                }

                // Record id 1 is the first record a store gets, which is the one toggleSound adds;
                // only its first byte is copied into settings.
                store.getRecord(1, settings, 0);
            } catch (RecordStoreException e) {
            }
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }

        // Any stored byte other than 0 leaves sound on; toggleSound writes only 1 or 0.
        if (settings[0] == 0) {
            soundOn = false;
        }

    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    public final synchronized void start() {
        // On the first call state is still -1, so changeState skips clearCurrentScreen and
        // previousState becomes -1.
        this.changeState(0);
        Display.getDisplay(this.application).setCurrent(this);
        this.running = true;
        // Each start makes a new thread; run checks thread identity so only the newest thread
        // keeps looping.
        this.thread = new Thread(this);
        this.thread.start();
    }

    private void flushFrame() {
        this.repaint();
        // serviceRepaints blocks until paint has finished, so the time measured in run covers the
        // real drawing work.
        this.serviceRepaints();
    }

    public final void run() {
        // A thread that start() has replaced ends, even when a quick resume set running again.
        while (this.running && this.thread == Thread.currentThread()) {
            long startTime = System.currentTimeMillis();
            this.flushFrame();
            this.frameTime = System.currentTimeMillis() - startTime;
            // state must be a valid index into Tables.durations. For example, a duration of 100
            // with a 30 ms frame gives sleepTime 70.
            this.sleepTime = Tables.durations[this.state] - this.frameTime;
            if (this.gameplayScreen != null && this.currentScreen == this.gameplayScreen) {
                // Stretch gameplay timings when frames take longer than 60 ms
                long extra;
                // Only the overrun beyond 60 ms counts; a 90 ms frame gives extra 30, so player
                // 510, enemy 820, alarm 510 and tick 270 ms.
                if ((extra = this.frameTime - 60L) < 0L) {
                    extra = 0L;
                }

                this.gameplayScreen.player_timeout = 450L + 2L * extra;
                // The enemy timeout grows by four times the overrun, twice as fast as the other
                // timeouts.
                this.gameplayScreen.enemy_timeout = 700L + 2L * extra * 2L;
                this.gameplayScreen.alarm_timeout = 450L + 2L * extra;
                this.gameplayScreen.tick_timeout = 210L + 2L * extra;
            }

            // The 400 ms cap bounds how long input and state changes can wait for the next
            // repaint.
            if (this.sleepTime > 400L) {
                this.sleepTime = 400L;
            }
            try {
                // When drawing overran the target, the thread still sleeps 1 ms, so it never loops
                // without yielding.
                if (this.sleepTime < 1L) {
                    Thread.sleep(1L);
                } else {
                    Thread.sleep(this.sleepTime);
                }
            } catch (InterruptedException e) {
                // An interrupt ends this thread without clearing running.
                System.out.println(e.toString());
                return;
            }
        }
    }

    public final synchronized void stop() {
        // Clearing the flag lets run exit after its current sleep rather than at once; the sound
        // player is stopped right away.
        this.running = false;
        Application.splayer.stop();
    }

    public final void paint(Graphics graphics) {
        Graphics target;
        if (buffer != null) {
            target = buffer.getGraphics();
        } else {
            target = graphics;
        }

        // currentScreen is null after clearCurrentScreen when changeState gets a state its switch
        // does not handle, and then nothing is drawn or copied.
        if (this.currentScreen == null) {
            return;
        }

        // While a screen's active flag is set it is not repainted, but the buffer is still copied,
        // so the last frame stays on screen.
        if (!this.currentScreen.active) {
            this.currentScreen.paint(target);
        }

        if (buffer != null) {
            graphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
            graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

    }

    public final void keyPressed(int keyCode) {
        this.currentScreen.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
    }

    public final void keyRepeated(int keyCode) {
        this.currentScreen.keyRepeated(keyCode);
    }


    public final int getPreviousState() {
        return this.previousState;
    }

    /**
     * Leaves the old state's screen, builds or reuses the new one, then shifts state into
     * previousState.
     */
    public final void changeState(int newState) {
        if (this.state != -1) {
            this.clearCurrentScreen();
        }

        switch(newState) {
            case 0:
                this.splashScreen = new SplashScreen(this);
                this.currentScreen = this.splashScreen;
                break;

            case 1:
                this.subState = 0;
                try {
                    RecordStore store;
                    // subState is 2 when "gamestore" holds no records and 0 otherwise; it tells
                    // MenuScreen which menu variant to build.
                    if ((store = RecordStore.openRecordStore("gamestore", true)).getNumRecords() == 0) {
                        this.subState = 2;
                    }

                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }

                this.menuScreen = new MenuScreen(this, this.subState);
                this.currentScreen = this.menuScreen;
                break;

            case 2:
                this.subState = 1;
                this.menuScreen = new MenuScreen(this, this.subState);
                this.currentScreen = this.menuScreen;
                break;

            case 3:
                this.infoScreen = new MessagePopup(this);
                this.currentScreen = this.infoScreen;
                break;

            case 4:
                this.infoScreen = new MessagePopup(this);
                this.currentScreen = this.infoScreen;
                break;

            case 5:
                // Returns to the menu screen already built for state 1 or 2; the gameplay screen
                // is dropped, so a later state 7 would fail on a null gameplayScreen.
                this.currentScreen = this.menuScreen;
                this.gameplayScreen = null;
                break;

            case 6:
                this.infoScreen = new MessagePopup(this);
                this.currentScreen = this.infoScreen;
                break;

            case 7:
                this.currentScreen = this.gameplayScreen;
                this.gameplayScreen.millis = System.currentTimeMillis();
                break;

            // State 8 acts on the current state instead of becoming one. With state 4 and
            // previousState 1, it builds a gameplay screen, sets newState to 4 and state to 1, and
            // the shift below restores previousState 1 and state 4.
            case 8:
                if (this.state == 3) {
                    this.gameplayScreen = new GameplayScreen(this);
                    this.currentScreen = this.gameplayScreen;

                    try {
                        // Entering from state 3 starts fresh by deleting the stored game and
                        // billboard stores, while the state 4 path loads saved settings instead.
                        RecordStore.deleteRecordStore("gamestore");
                        RecordStore.deleteRecordStore("billboard");
                    } catch (RecordStoreException e) {
                    }
                } else if (this.state == 6) {
                    this.textScreen = new TextScrollScreen(this, 17, 17);
                    this.currentScreen = this.textScreen;
                    this.state = 6;
                } else if (this.state == 4) {
                    this.gameplayScreen = new GameplayScreen(this);
                    this.currentScreen = this.gameplayScreen;
                    this.gameplayScreen.loadGameSettings();
                    this.state = 4;
                } else if (this.state == 17) {
                    this.textScreen = new TextScrollScreen(this, 56, 66);
                    this.currentScreen = this.textScreen;
                    this.state = 17;
                }

                // Swapping here makes the shared shift after the switch put state and
                // previousState back to their values before the call.
                newState = this.state;
                this.state = this.previousState;
                break;

            case 10:
                this.infoScreen = new MessagePopup(this);
                this.currentScreen = this.infoScreen;
                break;

            case 12:
                this.infoScreen = new MessagePopup(this);
                this.currentScreen = this.infoScreen;
                break;

            case 17:
                this.infoScreen = new MessagePopup(this);
                this.currentScreen = this.infoScreen;
                break;
        }

        // Whatever the switch left in state becomes previousState, and getPreviousState reads that
        // value.
        this.previousState = this.state;
        this.state = newState;
    }

    /**
     * Only splash, menu and info references are dropped here; gameplayScreen is kept, so state 7
     * can resume the same game.
     */
    private void clearCurrentScreen() {
        switch(this.state) {
            case 0:
                this.splashScreen = null;
                break;

            case 1:
            case 2:
                this.menuScreen = null;
                break;

            case 3:
                this.infoScreen = null;
                break;

            case 6:
            case 17:
                this.infoScreen = null;
                break;

            case 10:
                this.infoScreen = null;
                break;
        }

        // currentScreen is nulled for every state, including those with no case above.
        this.currentScreen = null;
    }

    public final void exit() {
        if (this.gameplayScreen != null) {
            // Game settings are saved before notifyDestroyed, since the application is told to end
            // right after.
            this.gameplayScreen.saveGameSettings();
        }

        this.application.notifyDestroyed();
    }

    public final void pause() {
        // Pausing only stops the loop; resuming needs start() again, which makes a new thread and
        // resets to state 0.
        this.stop();
    }

    public static void toggleSound() {
        // The in-memory flag flips first, so if the store cannot be opened, the change holds only
        // until the application ends.
        soundOn = !soundOn;
        byte[] data = new byte[1];
        RecordStore store = null;
        data[0] = (byte)(soundOn ? 1 : 0);
        try {
            store = RecordStore.openRecordStore("parameters", true);
        } catch (RecordStoreException e) {
            return;
        }

        try {
            if (store.getNumRecords() == 0) {
                // The first write adds the record, which gets id 1, the id the constructor reads;
                // later writes overwrite it.
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
        } catch (RecordStoreException e) {
        }

        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            return;
        }
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    /**
     * Returns 0 to 6 for up, left, down, right, fire and the two soft-key actions, or -1 for
     * unmapped keys.
     */
    public final int mapKeyCode(int keyCode) {
        int action = 0;
        // Soft keys map directly; other keys go through their game action
        switch(keyCode) {
            case -4:
                return 6;
            case -1:
                return 5;
            // '#' and '*' are mapped the same as the right and left soft keys.
            case KEY_POUND:
                return 6;
            case KEY_STAR:
                return 5;
            default:
                try {
                    // getGameAction throws for an invalid key code; action then stays 0, which
                    // matches no case and yields -1.
                    action = this.getGameAction(keyCode);
                } catch (IllegalArgumentException e) {
                }

                switch(action) {
                    case UP:
                        return 0;
                    case LEFT:
                        return 1;
                    case RIGHT:
                        return 3;
                    case DOWN:
                        return 2;
                    case FIRE:
                        return 4;
                    default:
                        return -1;
                }
        }
    }
}
