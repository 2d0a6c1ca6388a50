package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font class.
 *
 */
public final class BitmapFont {

    public byte lineHeight = 0;
    public short[] glyphData;
    private boolean ready = false;
    private Image[] pages;
    private byte pageCount;

    /**
     * Load glyph data from the file and initialize fonts images.
     *
     * @param font path to the font
     */
    public final void load(String font) {
        StringBuffer imgformat = new StringBuffer("");
        Class jrt = Runtime.getRuntime().getClass();
        try {
            InputStream inputStream =
                    jrt.getResourceAsStream(font + ".dat");
            DataInputStream dis = new DataInputStream(inputStream);
            // The first three bytes of the .dat file name the image file extension used for every
            // page, e.g. "png" gives pages named font0.png, font1.png.
            imgformat.append((char) dis.readByte());
            imgformat.append((char) dis.readByte());
            imgformat.append((char) dis.readByte());
            pageCount = dis.readByte();
            lineHeight = dis.readByte();
            // Six shorts per glyph for 256 glyphs: page, source x, source y, width, x offset,
            // advance.
            glyphData = new short[1536];
            for (int i = 0; i < 256; i++) {
                // A page of -1 marks a glyph as absent; drawText and getTextWidth skip such
                // characters.
                glyphData[i * 6] = -1;
            }
            int glyphCount = dis.readShort();
            while (glyphCount > 0) {
                int glyphIndex = 6 * dis.readShort();
                glyphData[glyphIndex] = dis.readByte();
                glyphData[glyphIndex + 1] = dis.readShort();
                glyphData[glyphIndex + 2] = dis.readShort();
                glyphData[glyphIndex + 3] = dis.readByte();
                glyphData[glyphIndex + 4] = dis.readByte();
                glyphData[glyphIndex + 5] = dis.readByte();
                glyphCount--;
            }
            dis.close();
        } catch (Exception e) {
        }
        pages = new Image[pageCount];
        for (byte i = 0; i < pageCount; i++) {
            try {
                pages[i] = Image.createImage(font + i + "." + imgformat);
            } catch (Exception exception) {
                System.out.println(exception.getMessage());
            }
        }
    }

    /**
     * Draw a text to the specified graphics object at the specified position.
     *
     * @param x x-coordinate
     * @param y y-coordinate
     * @param g graphics
     * @param text text to draw
     */
    public final void drawText(int x, int y, Graphics g, String text) {
        int len = text.length();
        int currentGlyphIndex;
        int cx = x;
        for (int i = 0; i < len; i++) {
            currentGlyphIndex = text.charAt(i);
            // Characters 1024 to 1278 are shifted down by 848 into the 176 to 430 range, e.g. 1040
            // maps to 192. Anything still at or above 256 has no entry in glyphData and is skipped
            // like an absent glyph.
            if ((currentGlyphIndex >= 1024) && (currentGlyphIndex < 1279)) {
                currentGlyphIndex -= 848; // the russian letters offset
            }
            currentGlyphIndex *= 6;
            if (currentGlyphIndex < glyphData.length && glyphData[currentGlyphIndex] >= 0) {
                // The clip limits drawing to one glyph cell of the page image, so neighbouring
                // glyphs are not painted.
                g.setClip(cx - glyphData[currentGlyphIndex + 4], y,
                        glyphData[currentGlyphIndex + 3], lineHeight);
                g.drawImage(pages[glyphData[currentGlyphIndex]],
                        cx - glyphData[currentGlyphIndex + 4] - glyphData[currentGlyphIndex + 1],
                        y - glyphData[currentGlyphIndex + 2], Graphics.TOP | Graphics.LEFT);
                // The pen moves by the glyph advance, not its width, so advances set the spacing.
                cx += glyphData[currentGlyphIndex + 5];
            }
        }
    }

    /**
     * Draw aligned text.
     *
     * @param bx x-coordinate of a box
     * @param by y-coordinate of a box
     * @param g graphics
     * @param text text to draw
     * @param boxw width of a box
     * @param boxh height of a box
     * @param halign horizontal alignment
     * @param valign vertical alignment
     */
    public final void drawAligned(int bx, int by, Graphics g, String text, int boxw, int boxh,
            int halign, int valign) {
        int ny = by;
        int nx = bx;
        // Alignment 1 centres and 2 aligns right or bottom; any other value keeps the box origin.
        if (halign == 1) {
            nx += (boxw - getTextWidth(text)) / 2;
        } else if (halign == 2) {
            nx += boxw - getTextWidth(text);
        }
        if (valign == 1) {
            ny += (boxh - lineHeight) / 2;
        } else if (valign == 2) {
            ny += boxh - lineHeight;
        }
        drawText(nx, ny, g, text);
    }

    /**
     * Get a text width
     *
     * @param text text to analyze
     * @return text width
     */
    public final int getTextWidth(String text) {
        int len = text.length();
        int currentGlyphIndex;
        int sum = 0;
        for (int i = 0; i < len; i++) {
            currentGlyphIndex = text.charAt(i);
            if ((currentGlyphIndex >= 1024) && (currentGlyphIndex < 1279)) {
                currentGlyphIndex -= 848;
            }
            currentGlyphIndex *= 6;
            if (currentGlyphIndex < glyphData.length && glyphData[currentGlyphIndex] >= 0) {
                sum += glyphData[currentGlyphIndex + 5];
            }
        }
        return sum;
    }
}
