/*
 * Keeps a level's tile grid, one byte per 18-pixel cell, and a bag of powerup pieces that fill 2x2
 * blocks. loadLevel reads a level resource, turns its raw codes into tile codes, finds the start
 * cell and its direction, and fills the bag. save and load write and read the same state in a
 * fixed order. During play the player ship calls rotateTile on the cells it crosses, which may lay
 * a piece and pass its type to GameplayScreen.applyPowerup. render draws the visible cells and,
 * while the door is open, the bobbing door head, and Ship asks isFree which cells it may enter.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Map
{
    public int width;
    public int height;
    public Image roadImages[];
    /**
     * Row-major, index y * width + x. Codes 0..3 count as path, 8 is free but not path, and 12 is
     * neither. 6, 7, 14 and 15 mark the corners of an unlaid piece, and 16..47 are laid piece
     * tiles.
     */
    private byte tiles[];
    /**
     * A stack of piece types 0..7. layPiece pops from index pieceCount - 1, so only the first
     * pieceCount entries are still unused.
     */
    private byte pieces[];
    private int pieceCount;
    /**
     * Four tile codes per piece type, in the order top-left, top-right, bottom-left, bottom-right.
     * For example, type 3 takes entries 12..15, which are 22, 23, 30 and 31.
     */
    public static final byte tileVariants[] = {
        16, 17, 24, 25, 18, 19, 26, 27, 20, 21,
        28, 29, 22, 23, 30, 31, 32, 33, 40, 41,
        34, 35, 42, 43, 36, 37, 44, 45, 38, 39,
        46, 47
    };
    /**
     * The tile code drawn at the door head, indexed by nextDir.
     */
    public static final byte headTiles[] = {
        4, 5, 9, 10
    };
    public int startX;
    public int startY;
    public int startDir;
    /**
     * The cell in front of the start, and the direction pointing back from it to the start. render
     * draws the door head there.
     */
    private int nextX;
    private int nextY;
    private int nextDir;
    /**
     * An index into the seven-step bob table in render, so it must stay in 0..6.
     */
    public int animFrame = 0;
    private GameplayScreen game;

    public Map(GameplayScreen game)
    {
        this.game = game;
        roadImages = new Image[2];
        try
        {
            roadImages[0] = Image.createImage("/spaceship/pics_15/crypt.png");
        }
        catch(Exception e)
        {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Returns the blocked code 12 in two cases: any cell off the grid, and the start cell while
     * game.doorOpen is false. As a result the closed door is neither free nor path for isFree and
     * isPath.
     */
    private int tileAt(int x, int y)
    {
        if(x < 0 || y < 0 || x >= width || y >= height)
            return 12;
        if(x == startX && y == startY && !game.doorOpen)
            return 12;
        else
            return tiles[y * width + x];
    }

    /**
     * Turns one cell into path code (rotation + 1) mod 4, so rotation 3 gives 0 and any value
     * outside 0..3 also gives 0. It looks for an unlaid piece among the cell and its eight
     * neighbours only when the cell was not already path, since only a new path cell can complete
     * the ring around a piece.
     */
    public final void rotateTile(int x, int y, int rotation)
    {
        int newTile = 0;
        switch(rotation)
        {
        default:
            break;

        case 0:
            newTile = 1;
            break;

        case 1:
            newTile = 2;
            break;

        case 2:
            newTile = 3;
            break;

        case 3:
            newTile = 0;
            break;
        }
        // This is read before the write and goes through tileAt, so the closed start cell counts
        // as not path.
        boolean wasPath = isPath(x, y);
        tiles[y * width + x] = (byte)newTile;
        if(!wasPath)
        {
            for(int iy = -1; iy < 2; iy++)
            {
                for(int ix = -1; ix < 2; ix++)
                {
                    // Rows or columns before the first are skipped. The neighbour is read straight
                    // from the array, not through tileAt.
                    if(y + iy < 0 || x + ix < 0)
                        continue;
                    int pieceX;
                    int pieceY;
                    // Each corner code leads back to the piece's top-left cell. For example, code
                    // 15 found at (5, 8) gives the piece at (4, 7).
                    switch(tiles[(y + iy) * width + x + ix])
                    {
                    case 6:
                        pieceX = x + ix;
                        pieceY = y + iy;
                        break;

                    case 7:
                        pieceX = (x + ix) - 1;
                        pieceY = y + iy;
                        break;

                    case 14:
                        pieceX = x + ix;
                        pieceY = (y + iy) - 1;
                        break;

                    case 15:
                        pieceX = (x + ix) - 1;
                        pieceY = (y + iy) - 1;
                        break;

                    default:
                        continue;
                    }
                    // the 2x2 piece is laid only when it is fully surrounded by path tiles
                    boolean blocked = false;
                    // The ring is twelve cells. Columns pieceX - 1 .. pieceX + 2 on the rows just
                    // above and just below are checked here, then the two side columns on the
                    // piece's own rows are checked below.
                    for(int by = 0; by < 4; by++)
                    {
                        if(isPath(pieceX + by - 1, pieceY - 1) && isPath(pieceX + by - 1, pieceY + 2))
                            continue;
                        blocked = true;
                        break;
                    }

                    if(!blocked)
                    {
                        for(int bx = 0; bx < 2; bx++)
                        {
                            if(isPath(pieceX - 1, pieceY + bx) && isPath(pieceX + 2, pieceY + bx))
                                continue;
                            blocked = true;
                            break;
                        }

                        // Laying replaces the corner codes with codes from 16 up. Other corners of
                        // the same piece met later in this scan, or in later calls, therefore no
                        // longer match.
                        if(!blocked)
                            layPiece(pieceX, pieceY);
                    }
                }
            }
        }
    }

    /**
     * Pops the top of the bag and writes that type's four variant tiles into the block whose
     * top-left is (x, y). It then lets the game apply the type as a powerup.
     */
    private void layPiece(int x, int y)
    {
        int index = y * width + x;
        byte piece = pieces[pieceCount - 1];
        pieceCount--;
        tiles[index] = tileVariants[piece * 4];
        tiles[index + 1] = tileVariants[piece * 4 + 1];
        tiles[index + width] = tileVariants[piece * 4 + 2];
        tiles[index + width + 1] = tileVariants[piece * 4 + 3];
        game.applyPowerup(piece);
    }

    /**
     * Free means path (0..3) or code 8. Blocked code 12 and all piece tiles, laid or not, are not
     * free.
     */
    public final boolean isFree(int x, int y)
    {
        int tile = tileAt(x, y);
        return tile == 8 || tile < 4;
    }

    private boolean isPath(int x, int y)
    {
        return tileAt(x, y) < 4;
    }

    public final void loadLevel(String filename)
    {
        InputStream in = Runtime.getRuntime().getClass().getResourceAsStream(filename);
        DataInputStream s = new DataInputStream(in);
        try
        {
            // The road image set depends on game.m_level, so that field must already hold the new
            // level when this runs.
            roadImages[1] = Image.createImage("/spaceship/pics_15/roads" + Tables.roadSets[game.m_level] + ".png");
        }
        catch(Exception e)
        {
            System.out.println(e.getMessage());
        }
        try
        {
            // The header is a width byte, one skipped byte, a height byte and one skipped byte,
            // followed by width * height raw codes row by row.
            width = s.readByte();
            s.skipBytes(1);
            height = s.readByte();
            s.skipBytes(1);
            tiles = new byte[width * height];
            s.readFully(tiles);
        }
        catch(Exception e)
        {
            System.out.println(e.getMessage());
        }
        try
        {
            s.close();
        }
        catch(Exception e) { }
        for(int y = 0; y < height; y++)
        {
            for(int x = 0; x < width; x++)
            {
                int index = y * width + x;
                // Raw code 0 becomes blocked 12, and 1 and the start marker 4 become free 8. Code
                // 2 marks the top-left of a piece and is written as the four corner codes; other
                // codes are kept. The corners written to the right and below are visited later in
                // this row-major scan, but 7, 14 and 15 match no case, so they stay.
                switch(tiles[index])
                {
                case 0:
                    tiles[index] = 12;
                    break;

                case 1:
                    tiles[index] = 8;
                    break;

                case 2:
                    tiles[index] = 6;
                    tiles[index + 1] = 7;
                    tiles[index + width] = 14;
                    tiles[index + width + 1] = 15;
                    break;

                case 4:
                    tiles[index] = 8;
                    startX = x;
                    startY = y;
                    break;
                }
            }

        }

        // The checks run in the order up, right, down, left, and each later hit overwrites the
        // earlier one. The last free neighbour in that order wins, and with none free startDir
        // keeps its old value.
        if(isFree(startX, startY - 1))
            startDir = 0;
        if(isFree(startX + 1, startY))
            startDir = 1;
        if(isFree(startX, startY + 1))
            startDir = 2;
        if(isFree(startX - 1, startY))
            startDir = 3;
        nextX = startX + Ship.DIR_DX[startDir];
        nextY = startY + Ship.DIR_DY[startDir];
        // The reverse of startDir: for example, startDir 1 gives nextDir 3.
        nextDir = startDir + 2;
        if(nextDir > 3)
            nextDir -= 4;
        // The remaining count per piece type 0..7. Types 0, 1, 4 and 7 always get one each.
        byte powerupLimits[] = {
            1, 1, 0, 0, 1, 0, 0, 1
        };
        pieceCount = 4;
        // nextInt can be negative, but the remainder is 0 for any multiple of 3, so this branch
        // holds for about one draw in three. It adds one piece of type 2 or type 6.
        if(game.random.nextInt() % 3 == 0)
        {
            if(game.random.nextInt() % 2 == 0)
            {
                powerupLimits[2] = 1;
            } else
            {
                powerupLimits[6] = 1;
            }
            pieceCount++;
        }
        // Type 5 gets 0..9 pieces, and type 3 then gets whatever brings the bag to 20, so
        // pieceCount always ends at 20. For example, 5 + 7 leaves 8 for type 3; over all draws
        // type 3 gets between 6 and 16.
        powerupLimits[5] = (byte)Math.abs(game.random.nextInt() % 10);
        pieceCount += powerupLimits[5];
        powerupLimits[3] = (byte)(20 - pieceCount);
        pieceCount += 20 - pieceCount;
        pieces = new byte[pieceCount];
        // Draws a type until one with count left turns up, then spends it. The counts sum to
        // exactly pieceCount, so the loop ends and the bag holds that exact mix in random order.
        for(int i = 0; i < pieceCount; i++)
        {
            byte piece;
            do
                piece = (byte)Math.abs(game.random.nextInt() % 8);
            while(powerupLimits[piece] == 0);
            pieces[i] = piece;
            powerupLimits[piece]--;
        }

    }

    /**
     * Draws every cell that overlaps the screen, each in its own 18x18 clip. The local startX and
     * startY are column and row indices that hide the start-cell fields of the same name.
     */
    public final void render(Graphics g)
    {
        g.setClip(0, 0, game.screen_w, game.screen_h);
        int offsetX = 0;
        int offsetY = 0;
        // left is the world pixel at screen x 0. Java's % keeps the sign of the dividend, so a
        // negative unaligned left is pulled down to the next multiple of 18. For example, left -5
        // gives offsetX -13, left -18 and first column -1, which puts world pixel -5 at screen x
        // 0.
        int left = game.scroll_x + 9 - game.screen_w / 2;
        if(left < 0 && left % 18 != 0)
        {
            offsetX = -(18 + left % 18);
            left -= 18 + left % 18;
        } else
        {
            // Unary minus binds first, so this is (-left) % 18. For example, left 40 gives offsetX
            // -4 and first column 2.
            offsetX = -left % 18;
        }
        int startX = left / 18;
        int right = game.scroll_x + 9 + game.screen_w / 2;
        int endX = right / 18;
        int startOffsetX = offsetX;
        // Rows use the same rounding but without the 9-pixel shift, which matches the sprite
        // position used in Ship.render.
        int top = game.scroll_y - game.screen_h / 2;
        if(top < 0 && top % 18 != 0)
        {
            offsetY = -(18 + top % 18);
            top -= 18 + top % 18;
        } else
        {
            offsetY = -top % 18;
        }
        int startY = top / 18;
        int bottom = game.scroll_y + game.screen_h / 2;
        int endY = bottom / 18;
        for(int y = startY; y <= endY; y++)
        {
            for(int x = startX; x <= endX; x++)
            {
                byte tile;
                // Cells off the grid draw as code 12. The start cell is drawn from the array even
                // while the door is closed.
                if(x < 0 || y < 0 || x >= width || y >= height)
                    tile = 12;
                else
                    tile = tiles[y * width + x];
                g.setClip(offsetX, offsetY, 18, 18);
                // tileOffsets holds three values per tile: image index, then the x and y of the
                // tile inside that image. The image is shifted so that part falls in the 18x18
                // clip.
                int rect = 3 * tile;
                g.drawImage(roadImages[Tables.tileOffsets[rect]], offsetX - Tables.tileOffsets[rect + 1], offsetY - Tables.tileOffsets[rect + 2], Graphics.TOP | Graphics.LEFT);
                // The head bobs 1 to 4 pixels along nextDir and back as animFrame runs 0..6. It is
                // drawn only when the cell in front of the start is among the visible cells.
                if(x == nextX && y == nextY && game.doorOpen)
                {
                    int headIndex = 3 * headTiles[nextDir];
                    int localAnimFrame[] = {1, 2, 3, 4, 3, 2, 1};
                    int currentOffsetY = offsetY + localAnimFrame[animFrame] * Ship.DIR_DY[nextDir];
                    int currentOffsetX = offsetX + localAnimFrame[animFrame] * Ship.DIR_DX[nextDir];
                    g.setClip(currentOffsetX, currentOffsetY, 18, 18);
                    g.drawImage(roadImages[Tables.tileOffsets[headIndex]], currentOffsetX - Tables.tileOffsets[headIndex + 1], currentOffsetY - Tables.tileOffsets[headIndex + 2], Graphics.TOP | Graphics.LEFT);
                }
                offsetX += 18;
            }

            // Each row restarts at the first column's screen x.
            offsetX = startOffsetX;
            offsetY += 18;
        }

    }

    /**
     * Writes six ints, then only the pieces still in the bag, then the whole grid. load reads them
     * back in the same order, so the two methods must change together.
     */
    public final void save(DataOutputStream s)
    {
        try
        {
            s.writeInt(width);
            s.writeInt(height);
            s.writeInt(startX);
            s.writeInt(startY);
            s.writeInt(startDir);
            s.writeInt(pieceCount);
            for(int i = 0; i < pieceCount; i++)
                s.writeByte(pieces[i]);

            for(int i = 0; i < width * height; i++)
                s.writeByte(tiles[i]);

        }
        catch(IOException e)
        {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Rebuilds the state written by save. The door head is recomputed rather than stored, and the
     * road image is chosen from game.m_level as it stands at the time of the call.
     */
    public final void load(DataInputStream s)
    {
        try
        {
            width = s.readInt();
            height = s.readInt();
            startX = s.readInt();
            startY = s.readInt();
            startDir = s.readInt();
            // The door head follows from the start, as loadLevel finds it.
            nextX = startX + Ship.DIR_DX[startDir];
            nextY = startY + Ship.DIR_DY[startDir];
            nextDir = (startDir + 2) % 4;
            pieceCount = s.readInt();
            pieces = new byte[pieceCount];
            for(int i = 0; i < pieceCount; i++)
                pieces[i] = s.readByte();

            tiles = new byte[width * height];
            for(int i = 0; i < width * height; i++)
                tiles[i] = s.readByte();

        }
        catch(IOException e)
        {
            System.out.println(e.getMessage());
        }
        try
        {
            roadImages[1] = Image.createImage("/spaceship/pics_15/roads" + Tables.roadSets[game.m_level] + ".png");
        }
        catch(Exception e)
        {
            System.out.println(e.getMessage());
        }
    }
}
