/*
 * Moves one ship over the map a pixel at a time. update receives elapsed time, picks the speed
 * from the game's timeouts and runs the freeze, dying and animation timers. It then takes as many
 * pixel steps as that time covers, and for the player it also tests for contact with every ship
 * after the first in game.object. At each cell kind 1 chooses by weighted chance unless the player
 * is in line ahead. die, reset, save and load set or restore the state, and render draws the ship.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import spaceship.Application;

/**
 * Positions are in pixels, one cell being 18 px. Kind 0 follows game.key and turns
 * tiles, while kind 1 picks its own way.
 */
public final class Ship {

    public int posX;
    public int posY;
    public int kind;
    public int dir;
    public int frame;
    /**
     * The time to cross one 18-pixel cell. update overwrites it from the game's timeouts on every
     * call, so the values set in reset last only until then.
     */
    public long speed;
    public int lives = 5;
    public boolean friendly = false;
    public boolean dying = false;
    public GameplayScreen game;
    /**
     * The step in x and y for each direction 0..3: 0 is -y, 1 is +x, 2 is +y and 3 is -x. The
     * reverse of direction d is (d + 2) mod 4.
     */
    public static final int DIR_DX[] = {
        0, 1, 0, -1
    };
    public static final int DIR_DY[] = {
        -1, 0, 1, 0
    };
    /**
     * stateTimer paces the 120-unit move animation, and moveTimer collects time for pixel steps.
     * frozenTime counts down the freeze, and turnTimer paces the 200-unit dying animation.
     */
    private long stateTimer = 0;
    private long moveTimer = 0;
    private long frozenTime = 0;
    private long turnTimer = 0;
    /**
     * Set when the last straight step left the position unchanged. While set, it holds the
     * animation frame still.
     */
    private boolean stuck = false;

    public final void setFrozenSeconds(int seconds)
    {
        // Even 10000 seconds gives 10,000,000, which stays within int before widening to long.
        frozenTime = seconds * 1000;
    }

    /**
     * Writes kind, position, dir, frame, frozenTime, lives, speed and the two flags. load reads
     * the same order, so both methods must change together, and the other timers and stuck are not
     * stored.
     */
    public final void save(DataOutputStream os)
    {
        try
        {
            os.writeInt(kind);
            os.writeInt(posX);
            os.writeInt(posY);
            os.writeInt(dir);
            os.writeInt(frame);
            os.writeLong(frozenTime);
            os.writeInt(lives);
            os.writeLong(speed);
            os.writeBoolean(friendly);
            os.writeBoolean(dying);
        }
        catch(IOException e)
        {
            System.out.println(e.getMessage());
        }
    }

    public final void load(DataInputStream is)
    {
        try
        {
            kind = is.readInt();
            posX = is.readInt();
            posY = is.readInt();
            dir = is.readInt();
            frame = is.readInt();
            frozenTime = is.readLong();
            lives = is.readInt();
            speed = is.readLong();
            friendly = is.readBoolean();
            dying = is.readBoolean();
        }
        catch(IOException e)
        {
            System.out.println(e.getMessage());
        }
    }

    /**
     * The player goes back to the start cell with one life less, moving to state 5 at zero lives
     * and state 0 otherwise. Other ships start the dying animation, unfrozen so that update
     * runs it.
     */
    public final void die()
    {
        if(kind == 0)
        {
            dir = game.map.startDir;
            // game.key is reset too, so the player does not turn away from the restored direction
            // at once.
            game.key = game.map.startDir;
            lives--;
            posX = game.map.startX * 18;
            posY = game.map.startY * 18;
            if(lives == 0)
                game.changeState( 5);
            else
                game.changeState( 0);
        } else
        {
            dying = true;
            frame = 0;
            frozenTime = 0;
        }
    }

    private boolean isFrozen()
    {
        return frozenTime > 0;
    }

    /**
     * dt is counted in the same unit as the game timeouts and frozenTime, which setFrozenSeconds
     * treats as milliseconds.
     */
    public final void update(long dt)
    {
        if(kind == 0)
            speed = game.player_timeout;
        else
        if(game.alarm)
            speed = game.alarm_timeout;
        else
            speed = game.enemy_timeout;
        // In state 2 a frozen ship only counts down and does not move.
        if(frozenTime > 0 && game.m_state == 2)
        {
            // The count can go below zero. Both isFrozen and the blink test in render treat a
            // negative value as not frozen.
            frozenTime -= dt;
            return;
        }
        // In other states the countdown stops. A frozen ship still animates below, while step and
        // move refuse to shift it.
        if(dying)
        {
            turnTimer += dt;
            if(turnTimer > 200)
            {
                if(dir != 2)
                {
                    // Every 200 units the ship turns one step toward direction 2, computed as dir
                    // - sign(dir - 2): 0 goes to 1 and then 2, and 3 goes to 2. Once facing 2, it
                    // advances frame instead and removes itself from game.object at frame 4.
                    dir -= (dir - 2) / Math.abs(dir - 2);
                } else
                {
                    frame++;
                    if(frame == 4)
                        game.object.removeElement(this);
                }
                turnTimer = 0;
                // Returning here skips movement only on the tick that changes the animation.
                // Between ticks, move still refuses to shift a dying ship.
                return;
            }
        } else
        {
            stateTimer += dt;
            if(stateTimer > 120)
            {
                if(!stuck)
                {
                    // Frames cycle 0, 1, 2 every 120 units and hold while stuck.
                    frame++;
                    if(frame >= 3)
                        frame = 0;
                }
                stateTimer = 0;
            }
        }
        moveTimer += dt;
        // The time per pixel. For example, speed 450 gives 25, so dt 60 takes two steps and keeps
        // 10 for the next call.
        long stepDuration = speed / 18;
        while(moveTimer > stepDuration)
        {
            if(game.player == this)
            {
                // The player turns only when aligned to the grid. move(game.key) sets dir on
                // success; if that way is blocked, dir still differs from game.key and the ship
                // goes on straight instead.
                if(game.key == dir || posX % 18 != 0 || posY % 18 != 0)
                {
                    step();
                } else
                {
                    move(game.key);
                    if(dir != game.key)
                        step();
                }
                // Contact is tested only when both coordinates are multiples of 3, against each
                // ship from index 1 on.
                if(posX % 3 == 0 && posY % 3 == 0)
                {
                    for(int i = 1; i < game.object.size(); i++)
                    {
                        Ship enemy = (Ship)game.object.elementAt(i);
                        if(enemy.collidesWith(this))
                            if(game.itemActive[1])
                            {
                                enemy.die();
                                game.itemActive[1] = false;
                                game.addScore( 25);
                                Application.splayer.play("mdeath");
                            } else
                            if(!enemy.isFrozen())
                            {
                                die();
                                Application.splayer.play("mdeath");
                                // After a death every other ship is frozen for 5 s. The enemy dies
                                // after that, so its dying animation runs unfrozen.
                                for(int j = 1; j < game.object.size(); j++)
                                    ((Ship)game.object.elementAt(j)).setFrozenSeconds(5);
                                enemy.die();

                                break;
                            }
                    }

                }
            } else
            {
                step();
            }
            moveTimer -= stepDuration;
        }
    }

    /**
     * Leaves every other field at its default, kind 0 included, and does not call reset.
     */
    public Ship(GameplayScreen g)
    {
        game = g;
    }

    public Ship(int sprite, GameplayScreen g)
    {
        game = g;
        kind = sprite;
        reset();
    }

    /**
     * Kind 0 goes to the start cell, and kind 1 tries random cells until one is free. Any other
     * kind is left as it is.
     */
    public final void reset()
    {
        switch(kind)
        {
        case 0:
            posX = game.map.startX * 18;
            posY = game.map.startY * 18;
            dir = game.map.startDir;
            speed = 450;
            break;

        case 1:
            do
            {
                // Math.abs of the remainder gives 0..width-1 and 0..height-1. A draw on the start
                // cell is moved to x -2, which tileAt reports as blocked, so the loop draws again.
                posX = Math.abs(game.random.nextInt() % game.map.width);
                posY = Math.abs(game.random.nextInt() % game.map.height);
                dir = Math.abs(game.random.nextInt() % 4);
                if(posX == game.map.startX && posY == game.map.startY)
                    posX = -2;
            } while(!game.map.isFree(posX, posY));
            posX *= 18;
            posY *= 18;
            speed = 700;
            // Enemies start frozen: for 10000 seconds while itemActive[2] is set, otherwise for 5
            // seconds.
            if(game.itemActive[2])
                setFrozenSeconds(10000);
            else
                setFrozenSeconds(5);
            break;

        default:
            break;
        }
    }

    public final void render(Graphics g)
    {
        boolean mapping = false;
        int screenX = 0;
        int screenY = 0;
        int mapAngle = 0;
        // These use the same view origin as Map.render: scroll_x + 9 - screen_w / 2 on x and
        // scroll_y - screen_h / 2 on y.
        int offsetMapX = posX - game.scroll_x - 9 + game.screen_w / 2;
        int offsetMapY = (posY - game.scroll_y) + game.screen_h / 2;
        // ships outside the screen are shown as an arrow at the screen edge
        if(!dying)
            if(offsetMapX < 0)
            {
                screenX = 0;
                if(offsetMapY < 0)
                {
                    mapAngle = 0;
                    screenY = 0;
                } else
                if(offsetMapY > game.screen_h)
                {
                    mapAngle = 5;
                    screenY = game.screen_h - 14;
                } else
                {
                    mapAngle = 3;
                    screenY = offsetMapY;
                }
                mapping = true;
            } else
            if(offsetMapX > game.screen_w)
            {
                screenX = game.screen_w - 14;
                if(offsetMapY < 0)
                {
                    mapAngle = 2;
                    screenY = 0;
                } else
                if(offsetMapY > game.screen_h)
                {
                    mapAngle = 7;
                    screenY = game.screen_h - 14;
                } else
                {
                    mapAngle = 4;
                    screenY = offsetMapY;
                }
                mapping = true;
            } else
            {
                screenX = offsetMapX;
                mapping = true;
                if(offsetMapY < 0)
                {
                    mapAngle = 1;
                    screenY = 0;
                } else
                if(offsetMapY > game.screen_h)
                {
                    mapAngle = 6;
                    screenY = game.screen_h - 14;
                } else
                {
                    mapping = false;
                }
            }
        // mapAngle picks a 14-pixel frame of the i_arrow strip by side: 0 top-left, 1 top, 2
        // top-right, 3 left, 4 right, 5 bottom-left, 6 bottom and 7 bottom-right. The strip is
        // shifted left by mapAngle * 14 so that frame lands in the clip, and a dying ship never
        // gets an arrow.
        if(mapping)
        {
            g.setClip(screenX, screenY, 14, 14);
            g.drawImage(game.i_arrow, screenX - mapAngle * 14, screenY, Graphics.TOP | Graphics.LEFT);
        } else
        {
            int index;
            // Sprite indices come seven per direction: kind 0 uses 0..2, kind 1 uses 3..5, and
            // dying frames 1..3 use slot 6 of directions 0..2. E.g. dir 2, kind 1, frame 1 gives
            // 18. Friendly ships use 28 onward, three per direction.
            if(dying && frame > 0)
                index = 6 + (frame - 1) * 7;
            else
            if(friendly)
                index = 28 + dir * 3 + frame;
            else
                index = dir * 7 + frame + kind * 3;
            // The clip starts 4 pixels above the cell and is 24 pixels high, which leaves the
            // sprite room above its cell.
            g.setClip(offsetMapX, offsetMapY - 4, 18, 24);
            // Blinks while frozen, drawn only in the first 250 ms of every 500. With frozenTime 0
            // it is always drawn.
            if(frozenTime % 500 < 250L)
            {
                int offset = 3 * index;
                g.drawImage(game.playerImages[Tables.spriteOffsets[offset]], offsetMapX - Tables.spriteOffsets[offset + 1], (offsetMapY - 4) - Tables.spriteOffsets[offset + 2], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Moves one pixel in moveDir. Walls are tested only when the ship is aligned, because update
     * only changes a ship's direction while it is aligned.
     */
    private void move(int moveDir)
    {
        if(isFrozen() || dying)
            return;
        int targetX = posX + DIR_DX[moveDir];
        int targetY = posY + DIR_DY[moveDir];
        if(posX % 18 == 0 && posY % 18 == 0)
            if(targetX < 0 || targetY < 0)
                return;
            else
            switch(moveDir)
            {
            case 0:
                // For each direction the two front corners of the 18-pixel box are checked, and
                // when aligned they fall in one cell. For example, moving right from (36, 54)
                // gives target x 37, and (37 + 17) / 18 = 3 with both rows also 3, so only cell
                // (3, 3) is tested.
                if(!game.map.isFree(targetX / 18, targetY / 18))
                    return;
                if(!game.map.isFree(((targetX + 18) - 1) / 18, targetY / 18))
                    return;
                break;

            case 1:
                if(!game.map.isFree(((targetX + 18) - 1) / 18, targetY / 18))
                    return;
                if(!game.map.isFree(((targetX + 18) - 1) / 18, ((targetY + 18) - 1) / 18))
                    return;
                break;

            case 2:
                if(!game.map.isFree(targetX / 18, ((targetY + 18) - 1) / 18))
                    return;
                if(!game.map.isFree(((targetX + 18) - 1) / 18, ((targetY + 18) - 1) / 18))
                    return;
                break;

            case 3:
                if(!game.map.isFree(targetX / 18, targetY / 18))
                    return;
                if(!game.map.isFree(targetX / 18, ((targetY + 18) - 1) / 18))
                    return;
                break;

            default:
                break;
            }
        posX = targetX;
        posY = targetY;
        dir = moveDir;
        // Moving right or down, posX / 18 and posY / 18 still name the cell being left, so that
        // cell is rewritten on every pixel step. Moving left or up, they already name the cell
        // being entered, which is rewritten only in the last four pixels, e.g. posX 21 down to 18
        // for cell 1. Repeat calls write the same code, and at most the first can lay a piece.
        if(kind == 0)
            if(dir == 3)
            {
                if(posX % 18 < 4)
                    game.map.rotateTile(posX / 18, posY / 18, dir);
            } else
            if(dir == 0)
            {
                if(posY % 18 < 4)
                    game.map.rotateTile(posX / 18, posY / 18, dir);
            } else
            {
                game.map.rotateTile(posX / 18, posY / 18, dir);
            }
        // Reaching the start cell exactly aligned while the door is open switches the game to
        // state 3.
        if(kind == 0)
            if(game.doorOpen && game.map.startX == posX / 18 && game.map.startY == posY / 18 && posX % 18 == 0 && posY % 18 == 0)
                game.changeState( 3);
    }

    /**
     * Kind 1 picks a new way at every cell. Otherwise the ship goes on in dir, and stuck records
     * whether it actually moved.
     */
    private void step()
    {
        if(isFrozen())
            return;
        if(kind == 1 && posX % 18 == 0 && posY % 18 == 0)
        {
            move(chooseDirection());
        } else
        {
            int prevX = posX;
            int prevY = posY;
            move(dir);
            if(posX == prevX && posY == prevY)
                stuck = true;
            else
                stuck = false;
        }
    }

    public final void centerView(boolean smooth)
    {
        game.scrollTo(posX, posY, smooth);
    }

    /**
     * True when the player's cell is this cell or one of the next four along moveDir. Walls in
     * between are not checked.
     */
    private boolean isTargetAhead(int moveDir)
    {
        int posTX = posX / 18;
        int posTY = posY / 18;
        int pTX = game.player.posX / 18;
        int pTY = game.player.posY / 18;
        for(int t = 0; t < 5; t++)
            if(pTX == posTX + DIR_DX[moveDir] * t && pTY == posTY + DIR_DY[moveDir] * t)
                return true;

        return false;
    }

    /**
     * Weights the free neighbour cells: straight 50, back 10, left 20 and right 20. A free
     * direction with the player ahead wins outright, tested in that same order. With no free
     * neighbour, dir is kept and the next move is refused.
     */
    private int chooseDirection()
    {
        int posTX = posX / 18;
        int posTY = posY / 18;
        int probabilityStraight = 0;
        int probabilityBack = 0;
        int probabilityLeft = 0;
        int probabilityRight = 0;
        int probabilityTotal = 0;
        int probabilityCurrent = 0;
        if(game.map.isFree(posTX + DIR_DX[dir], posTY + DIR_DY[dir]))
            probabilityStraight = 50;
        int reverseDir = dir + 2;
        reverseDir = reverseDir >= 4 ? reverseDir - 4 : reverseDir;
        if(game.map.isFree(posTX + DIR_DX[reverseDir], posTY + DIR_DY[reverseDir]))
            probabilityBack = 10;
        // leftDir is dir - 1 and rightDir is dir + 1, both taken mod 4.
        int leftDir = dir == 0 ? 3 : dir - 1;
        if(game.map.isFree(posTX + DIR_DX[leftDir], posTY + DIR_DY[leftDir]))
            probabilityLeft = 20;
        int rightDir = dir != 3 ? dir + 1 : 0;
        if(game.map.isFree(posTX + DIR_DX[rightDir], posTY + DIR_DY[rightDir]))
            probabilityRight = 20;
        if(probabilityStraight != 0 && isTargetAhead(dir))
            return dir;
        if(probabilityBack != 0 && isTargetAhead(reverseDir))
            return reverseDir;
        if(probabilityLeft != 0 && isTargetAhead(leftDir))
            return leftDir;
        if(probabilityRight != 0 && isTargetAhead(rightDir))
            return rightDir;
        if((probabilityTotal = probabilityStraight + probabilityBack + probabilityLeft + probabilityRight) == 0)
            return dir;
        // The roll is 0..total-1 and walks the weights in order. For example, with straight and
        // right free the total is 70; a roll of 55 leaves 5 after straight, falls past the empty
        // back and left slots, and gives right.
        if((probabilityCurrent = Math.abs(game.random.nextInt() % probabilityTotal)) < probabilityStraight)
            return dir;
        probabilityCurrent -= probabilityStraight;
        if(probabilityCurrent < probabilityBack)
            return reverseDir;
        probabilityCurrent -= probabilityBack;
        if(probabilityCurrent < probabilityLeft)
            return leftDir;
        else
            return rightDir;
    }

    private boolean collidesWith(Ship anotherShip)
    {
        // Ships touch when both axis distances are under half a cell, 9 pixels, and neither ship
        // is dying.
        return Math.abs(posX - anotherShip.posX) < 9 && Math.abs(posY - anotherShip.posY) < 9 && !anotherShip.dying && !dying;
    }
}
