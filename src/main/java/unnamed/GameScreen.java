package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * GameScreen class is an abstract class for managing game screens.
 *
 */
public abstract class GameScreen {

    public GameCanvas game;
    public boolean active = false;

    /**
     * Each screen holds the canvas that owns it. keyPressed and keyRepeated receive the key code.
     */
    public GameScreen(GameCanvas game) {
        this.game = game;
    }

    public abstract void paint(Graphics g);

    public abstract void keyPressed(int keyCode);

    public abstract void keyRepeated(int key);
}
