package spaceship;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BitmapFont;
import unnamed.GameCanvas;
import unnamed.SoundPlayer;
import unnamed.Texts;

/**
 * The main game class. The class contains a game canvas process and bitmap font.
 *
 */
public class Application extends MIDlet {

    private GameCanvas canvas;
    public static Texts strings;
    public static BitmapFont myfont;
    public static SoundPlayer splayer;
    public static int screen_width;
    public static int screen_height;

    public void startApp() {
        // Sounds, texts and the font are static and are reloaded on every startApp, including a
        // resume after pauseApp.
        splayer = new SoundPlayer();
        splayer.load("menumove");
        splayer.load("select");
        splayer.load("mitem");
        splayer.load("addlife");
        splayer.load("endgame");
        splayer.load("opendoor");
        splayer.load("mdeath");

        strings = new Texts();
        strings.load("/spaceship/res/strings.txt");

        myfont = new BitmapFont();
        myfont.load("/spaceship/fonts1/cryptm");

        // The canvas is kept across pause and resume, so only the first start creates it.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        canvas.start();
    }

    public void pauseApp() {
        canvas.pause();
    }

    public void destroyApp(boolean unconditional) {
        // The game in progress is saved before the display is cleared and the canvas stopped.
        if (canvas.gameplayScreen != null) {
            canvas.gameplayScreen.saveGameSettings();
        }
        Display.getDisplay(this).setCurrent(null);
        canvas.stop();
    }
}
