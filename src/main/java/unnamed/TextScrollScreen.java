/*
 * The constructor word-wraps the texts into the lines vector once, using the crypth bitmap font,
 * and fixes visibleLines from the screen height. paint redraws the tiled background, the window of
 * lines starting at scrollTop, a scrollbar in the right margin and the bottom captions, unless the
 * timeout has passed. The key handlers only move scrollTop, keeping the window within the lines,
 * or leave the screen.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import spaceship.Application;

/**
 * Shows the text entries from firstIndex to lastIndex, word-wrapped into a scrollable list with a
 * scrollbar; an optional timeout switches state.
 */
final public class TextScrollScreen extends GameScreen
{
    private int scrollTop;
    private int visibleLines;
    private Image  background;
    private int screenWidth;
    private int screenHeight;
    private int margin;
    private int left;
    private int top;
    private Vector lines;
    private int textWidth;
    private BitmapFont font;
    private int scrollbarHeight;
    private long timeoutAt;
    private int timeoutTarget;
    private boolean showHint;

    public TextScrollScreen(GameCanvas game, int firstIndex, int lastIndex)
    {
        super(game);
        scrollTop = 0;
        visibleLines = 0;
        margin = 6;
        left = 0;
        top = 0;
        scrollbarHeight = 10;
        timeoutAt = 0L;
        timeoutTarget = -1;
        showHint = false;
        font = new BitmapFont();
        font.load("/spaceship/fonts1/crypth");
        screenWidth = Application.screen_width;
        screenHeight = Application.screen_height;
        try
        {
            background = Image.createImage("/spaceship/pics_15/roads3.png");
        }
        catch(IOException e)
        {
            System.out.println(e.getMessage());
        }
        int i = firstIndex;
        StringBuffer result = new StringBuffer("");
        StringBuffer temp = new StringBuffer("");
        int lineWidth = 0;
        // Text may use the width up to the margin, which the scrollbar occupies; paint places the
        // bar at left + textWidth.
        textWidth = screenWidth - left - margin;
        lines = new Vector();
        do
        {
            temp.setLength(0);
            temp.append(Texts.get(i));
            int lastPos = 0;
            boolean done = false;
            // An empty entry ends the line being built and adds a blank line, acting as a
            // paragraph break.
            if(temp.length() == 0)
            {
                lines.addElement(result.toString());
                lineWidth = 0;
                result.setLength(0);
                lines.addElement("");
            }
            do
            {
                int pos;
                // Splits at each space; when no space is left, the rest of the entry is the final
                // word and ends the inner loop.
                if((pos = temp.toString().indexOf(" ", lastPos)) == -1)
                {
                    done = true;
                    pos = temp.length();
                }
                String s = temp.toString().substring(lastPos, pos);
                int currentWordLength = font.getTextWidth(s);
                // Greedy wrap: a word that would reach textWidth starts a new line. lineWidth
                // counts each word plus one space, so with textWidth 126, a space 4 wide and words
                // 40 and 50 wide, lineWidth is 98, and a 30-wide word (128) wraps.
                if(lineWidth + currentWordLength >= textWidth)
                {
                    lines.addElement(result.toString());
                    lineWidth = 0;
                    result.setLength(0);
                }
                result.append(s);
                result.append(" ");
                lastPos = pos + 1;
                lineWidth += currentWordLength + font.getTextWidth(" ");
            }
            while(!done);
        }
        while(++i <= lastIndex);
        // Flushes the last partial line after all entries.
        lines.addElement(result.toString());
        // Reserves one line of the menu font for the bottom captions; e.g. height 176, caption 12
        // and font 10 give 16 lines.
        visibleLines = (screenHeight - Application.myfont.lineHeight - top) / font.lineHeight;
    }

    public final void paint(Graphics g)
    {
        // timeoutTarget -1 means no timeout; otherwise the state switches once the time is past
        // timeoutAt, and nothing is drawn.
        if(timeoutTarget != -1 && timeoutAt < System.currentTimeMillis())
        {
            super.game.changeState(timeoutTarget);
            return;
        }
        for(int y = 0; y < Application.screen_height; y += 18)
        {
            for(int x = 0; x < Application.screen_width; x += 18)
            {
                g.setClip(x, y, 18, 18);
                g.drawImage(background, x - 18, y - 18, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Stops early when fewer lines remain than fit on screen.
        for(int i = 0; i < visibleLines && i + scrollTop < lines.size(); i++)
        {
            font.drawText(left, top + i * font.lineHeight, g, (String) lines.elementAt(i + scrollTop));
        }
        int y = top + visibleLines * font.lineHeight;
        int x = left + textWidth;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        g.drawLine(x, top, x, y);
        g.drawLine(x + margin - 1, top, x + margin - 1, y);
        g.drawLine(x, top, x + margin - 1, top);
        g.drawLine(x, y, x + margin - 1, y);
        // The thumb offset scales scrollTop over the hidden lines to the free track length, using
        // a factor of 100 for integer precision. With 16 visible 10-pixel lines, 20 lines and
        // scrollTop 4: (160 - 10) * 100 / 4 * 4 / 100 = 150, the track bottom. The guard avoids
        // dividing by zero when all lines fit exactly.
        int offset = 0;
        if(lines.size() - visibleLines != 0)
            offset = (visibleLines * font.lineHeight - scrollbarHeight) * 100 / (lines.size() - visibleLines) * scrollTop / 100;
        g.fillRect(x, top + offset, margin, scrollbarHeight);
        Application.myfont.drawAligned(0, 0, g, Texts.get(8), Application.screen_width, Application.screen_height, 0, 2);
        if(showHint)
            Application.myfont.drawAligned(0, 0, g, Texts.get(54), Application.screen_width, Application.screen_height, 2, 2);
    }

    public final void keyPressed(int keyCode)
    {
        switch(super.game.mapKeyCode(keyCode))
        {
        case 0:
            if(scrollTop > 0)
            {
                scrollTop--;
                return;
            }
            break;
        case 2:
            // Down stops when the last line is on the bottom row, so the window stays full.
            if(scrollTop + visibleLines < lines.size())
            {
                scrollTop++;
                return;
            }
            break;
        case 4:
        case 5:
            Application.splayer.play("select");
            // Returns to whatever state opened this screen.
            super.game.changeState(super.game.getPreviousState());
            return;
        case 6:
            // Key 6 leads to state 16 only while the hint caption is shown.
            if(showHint)
            {
                Application.splayer.play("select");
                super.game.changeState(16);
                return;
            }
            break;
        default:
            break;
        }
    }

    public final void keyRepeated(int key)
    {
        // Repeated keys scroll like keyPressed, but play no sound and never leave the screen.
        switch(super.game.mapKeyCode(key))
        {
        case 0:
            if(scrollTop > 0)
                scrollTop--;
            break;
        case 2:
            if(scrollTop + visibleLines < lines.size())
                scrollTop++;
            break;
        }
    }
}
