/*
 * Vertical menu screen that builds a list of labels with a parallel array of action codes, then
 * slides an inset highlight box between rows when the selection moves. keyPressed changes selected
 * and starts the animation; each paint calls animate to ease currentY toward the selected row and
 * draws the box there. The first paint tiles the whole background. Later paints re-tile only the
 * area of the box drawn last time and redraw the text rows that touch it, so boxX to boxHeight
 * carry state from one paint to the next.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import spaceship.Application;

final public class MenuScreen extends GameScreen
{
    private Image background;
    public  int   selected;
    public  Vector items;
    private int[] itemCodes;
    public int menuType;
    public int animStep;
    public int animSpeed;
    public int highlighted;
    public int currentY;
    public int lineHeight;
    public int top;
    public int firstPaint;
    public int boxX, boxY, boxWidth, boxHeight;
    public int[] itemX;

    public MenuScreen(GameCanvas game, int type)
    {
        super(game);
        selected = 0;
        menuType = -1;
        animStep = 0;
        animSpeed = 0;
        highlighted = 0;
        currentY = 0;
        lineHeight = 0;
        top = 0;
        firstPaint = 0;
        menuType = type;
        try
        {
            background = Image.createImage("/spaceship/pics_15/roads3.png");
        }
        catch(IOException e)
        {
            System.out.println(e.getMessage());
        }
        items = new Vector();
        // Ten slots is the most items addItem can record; an eleventh would index past the array.
        itemCodes = new int[10];
        // Index 0 always gets code 3; menuType 0 or 1 adds one more item at index 1, then come the
        // sound toggle and codes 6, 17 and 11.
        addItem(3, Texts.get(0));
        if(menuType == 0)
            addItem(4, Texts.get(1));
        if(menuType == 1)
        {
            addItem(7, Texts.get(6));
        }
        // The sound item's label follows the current sound flag; activate swaps it when sound is
        // toggled.
        addItem(9, GameCanvas.soundOn ? Texts.get(2) : Texts.get(3));
        addItem(6, Texts.get(4));
        addItem(17, Texts.get(55));
        addItem(11, Texts.get(5));
        lineHeight = Application.myfont.lineHeight;
        // Centres the item block vertically; e.g. a 176-pixel screen, 12-pixel lines and six items
        // give (176 - 72) / 2 = 52.
        top = (Application.screen_height - lineHeight * items.size()) / 2;
        if(menuType == 1)
        {
            // For menuType 1 the cursor starts on the second item, the one with code 7, and
            // currentY matches it so no slide plays at startup.
            selected = 1;
            currentY = top + lineHeight;
        }
        else
        {
            selected = 0;
            currentY = top;
        }
        itemX = new int[items.size()];
        for(int i = 0; i < items.size(); i++)
        {
            String s = items.elementAt(i).toString();
            itemX[i] = (Application.screen_width - Application.myfont.getTextWidth(s)) / 2;
        }
    }

    private void animate()
    {
        // Moves a third of the remaining distance each frame; from 52 toward 64 the step is 12 / 3
        // = 4.
        currentY += (selected * lineHeight + top - currentY) / 3;
        // After six frames the position snaps exactly onto the row, the highlight takes the new
        // index, and animSpeed 0 stops animStep from advancing.
        if(animStep >= 6)
        {
            currentY = selected * lineHeight + top;
            highlighted = selected;
            animSpeed = 0;
            animStep = 0;
        }
        animStep += animSpeed;
    }

    public final void paint(Graphics g)
    {
        active = true;
        animate();
        byte h = Application.myfont.lineHeight;
        if(firstPaint == 0)
        {
            // Each 18-pixel cell is clipped and the image is drawn 18 pixels up and left, so every
            // cell shows the same 18 by 18 patch of the image.
            for(int y = 0; y < Application.screen_height; y += 18)
            {
                for(int x = 0; x < Application.screen_width; x += 18)
                {
                    g.setClip(x, y, 18, 18);
                    g.drawImage(background, x - 18, y - 18, Graphics.TOP | Graphics.LEFT);
                }
            }
            Application.myfont.drawAligned(0, 0, g, Texts.get(7), Application.screen_width, Application.screen_height, 0, 2);
        }
        else
        {
            // Rounding down to the 18-pixel grid keeps these tiles aligned with those from the
            // first paint; e.g. boxX 25 starts at 18 with offX 7 and w 11.
            int sX = (boxX / 18) * 18;
            int sY = (boxY / 18) * 18;
            for(int y = sY; y <= boxY + boxHeight + 1; y += 18)
            {
                for(int x = sX; x <= boxX + boxWidth + 1; x += 18)
                {
                    int w = 18;
                    int h_local = 18;
                    int offX = 0;
                    int offY = 0;
                    if(x < boxX)
                    {
                        w = 18 - (boxX - x);
                        offX = boxX - x;
                    }
                    if(y < boxY)
                    {
                        h_local = 18 - (boxY - y);
                        offY = boxY - y;
                    }
                    // Trims the right and bottom cells so the clip ends one pixel past the box,
                    // which covers its one-pixel border line.
                    if(x + 18 > boxX + boxWidth + 1)
                        w -= (x + 18) - (boxX + boxWidth + 1);
                    if(y + 18 > boxY + boxHeight + 1)
                        h_local -= (y + 18) - (boxY + boxHeight + 1);
                    g.setClip(x + offX, y + offY, w, h_local);
                    g.drawImage(background, x - 18, y - 18, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // inset follows animStep 0..5 as 0, 1, 2, 3, 2, 1, so the box is thinnest mid-slide and
        // back to full size at rest.
        int inset = animStep >= 3 ? 6 - animStep : animStep;
        // Each inset step pulls the box in 4 pixels on both sides and 1 pixel at top and bottom;
        // inset 2 gives menuX 28 and a width 56 pixels less than the screen.
        int menuX = 20 + inset * 4;
        // The h / 8 and h / 4 terms let the box extend above and below the text line.
        int menuY = currentY + inset - h / 8;
        int menuWidth = Application.screen_width - 40 - inset * 8;
        int menuHeight = h - inset * 2 + h / 4;

        g.setClip(0, 0, Application.screen_width, Application.screen_height);

        for(int index = 0; index < items.size(); index++)
        {
            if(index == highlighted)
            {
                g.setColor(182, 185, 193);
                g.fillRect(menuX, menuY, menuWidth, menuHeight);
                // Dividing by inset + 1 darkens the border as the box shrinks; at inset 3 the
                // colour becomes 2, 9, 26.
                g.setColor(10 / (inset + 1), 36 / (inset + 1), 106 / (inset + 1));
                g.fillRect(menuX, menuY, menuWidth, 1);
                g.fillRect(menuX, menuY, 1, menuHeight);
                g.fillRect(menuX + menuWidth, menuY, 1, menuHeight);
                g.fillRect(menuX, menuY + menuHeight, menuWidth + 1, 1);
            }
        }

        int textY = top;
        for(int i = 0; i < items.size(); i++)
        {
            // After the first paint, rows outside the area just re-tiled are skipped, because
            // their text is still on screen.
            if(firstPaint != 0 && (textY + lineHeight < boxY || textY > boxY + boxHeight))
            {
                textY += lineHeight;
            }
            else
            {
                String s = items.elementAt(i).toString();
                Application.myfont.drawAligned(0, textY, g, s, Application.screen_width, 0, 1, 0);
                textY += lineHeight;
            }
        }
        // Saved so that the next paint erases exactly this box.
        boxX = menuX;
        boxY = menuY;
        boxWidth = menuWidth;
        boxHeight = menuHeight;
        if(firstPaint == 0)
            firstPaint = 1;
        active = false;
    }

    public final void keyPressed(int keyCode)
    {
        switch(super.game.mapKeyCode(keyCode))
        {
        case 0:
            Application.splayer.play("menumove");
            // With no slide running, the old row becomes the start point, so the slide begins from
            // it.
            if(animStep == 0)
            {
                highlighted = selected;
                currentY = selected * lineHeight + top;
            }
            selected--;
            if(selected < 0)
                selected = items.size() - 1;
            // A slide past its midpoint restarts at step 3, where inset is largest; otherwise it
            // restarts from 0.
            if(animStep > 3)
                animStep = 3;
            else
                animStep = 0;
            animSpeed = 1;
            return;

        case 2:
            Application.splayer.play("menumove");
            if(animStep == 0)
            {
                highlighted = selected;
                currentY = selected * lineHeight + top;
            }
            selected++;
            if(selected > items.size() - 1)
                selected = 0;
            if(animStep > 3)
                animStep = 3;
            else
                animStep = 0;
            animSpeed = 1;
            return;

        case 4:
        case 5:
        case 6:
            Application.splayer.play("select");
            activate();
            return;

        default:
            return;
        }
    }

    public final void keyRepeated(int key)
    {
        switch(key)
        {
        case 1:
            selected--;
            if(selected < 1)
                selected = 4;
            return;

        case 6:
            selected++;
            if(selected > 4)
            {
                selected = 1;
                return;
            }
            break;

        default:
            return;
        }
    }

    private void addItem(int code, String text)
    {
        // The code is stored at the current item count before the label is added, so itemCodes[i]
        // always matches items index i.
        itemCodes[items.size()] = code;
        items.addElement(text);
    }

    private void activate()
    {
        // selected indexes itemCodes, so the action comes from the item's code and not from its
        // position, which differs between menu types.
        switch(itemCodes[selected])
        {
        case 3:
        case 4:
        case 6:
        case 7:
        case 10:
        case 17:
            super.game.changeState(itemCodes[selected]);
            return;

        case 9:
        {
            GameCanvas.toggleSound();
            int elementIndex;
            // Finds the sound item by its code, because its index depends on menuType.
            for(elementIndex = 0; elementIndex < items.size() && itemCodes[elementIndex] != 9; elementIndex++);
            if(GameCanvas.isSoundOn())
                items.setElementAt(Texts.get(2), elementIndex);
            else
                items.setElementAt(Texts.get(3), elementIndex);
            return;
        }

        case 11:
            super.game.exit();
            break;

        default:
            return;
        }
    }
}
