/*
 * Popup screen that shows one message box for a single frame. The first paint draws Texts.get(24)
 * in a bordered box and sets visible; the next paint switches the game to state 8 and clears the
 * flag, so the screen can be shown again. Key input is ignored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import spaceship.Application;

final public class MessagePopup extends GameScreen
{
    public boolean visible;

    public MessagePopup(GameCanvas game)
    {
        super(game);
        visible = false;
    }

    public final void paint(Graphics g)
    {
        active = true;
        if(visible)
        {
            super.game.changeState(8);
            visible = false;
            active = false;
            return;
        }
        visible = true;
        g.setClip(0, 0, Application.screen_width, Application.screen_height);
        String s = Texts.get(24);
        // The box is 20 pixels wider and taller than the text, has a 2-pixel border and is centred
        // on the screen.
        int w = Application.myfont.getTextWidth(s) + 20;
        int h = Application.myfont.lineHeight + 20;
        int x = (Application.screen_width - w) / 2;
        int y = (Application.screen_height - h) / 2;
        g.setColor(197, 210, 193);
        g.fillRect(x, y, w, h);
        g.setColor(115, 146, 105);
        g.fillRect(x, y, w, 2);
        g.fillRect(x, y, 2, h);
        g.fillRect(x + w - 2, y, 2, h);
        g.fillRect(x, y + h - 2, w, 2);
        Application.myfont.drawAligned(0, 0, g, s, Application.screen_width, Application.screen_height, 1, 1);
        active = false;
    }

    public final void keyPressed(int keyCode) { }

    public final void keyRepeated(int key) { }
}
