/*
 * Timed start-up sequence: phase 0 shows the logo image for 3000 ms, phase 1 shows the splash
 * image for 5000 ms, and then state 1 is requested. ready makes the next paint restart the clock,
 * so each phase is timed from its own first paint. A key press skips phase 0, or leaves phase 1 at
 * once.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class SplashScreen extends GameScreen
{
    public boolean ready;
    public Image splashImage;
    public Image logoImage;
    private long  startTime;
    private int   phase;

    public SplashScreen(GameCanvas game)
    {
        super(game);
        ready = true;
        startTime = 0L;
        phase = 0;
        try
        {
            splashImage = Image.createImage("/spaceship/splash/title132x176.png");
            logoImage = Image.createImage("/spaceship/logo/logo132x176.png");
        }
        catch(IOException e)
        {
            System.out.println(e.getMessage());
        }
    }

    public final void paint(Graphics g)
    {
        active = true;
        if(ready)
        {
            startTime = System.currentTimeMillis();
            ready = false;
        }
        long elapsed = System.currentTimeMillis() - startTime;
        if(phase == 0)
        {
            if(elapsed < 3000)
            {
                g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                // Setting ready here restarts the clock on the next paint, so the splash gets its
                // full 5000 ms; this frame draws nothing.
                phase = 1;
                ready = true;
            }
        }
        else if(elapsed < 5000)
        {
            g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            super.game.changeState(1);
        }
        active = false;
    }

    public final void keyPressed(int keyCode)
    {
        if(phase == 1)
            super.game.changeState(1);
        else
        {
            phase = 1;
            ready = true;
        }
    }

    public final void keyRepeated(int key) { }
}
