/*
 * load reads the sprite id list, a colour, the string of characters and one frame number for each;
 * setSprite must give the sprite before height or draw are used. draw measures the whole line
 * first so the anchor can shift its start, then draws each character left to right, advancing by
 * that character's width.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font from cfg: characters drawn from frames of its sprite. A character it has no frame
 * for is drawn with the system font, in the font's colour.
 */
public final class Font {
    byte[] spriteIds;
    Sprite sprite;
    private int color;
    private String chars;
    private short[] charFrames;

    public static Font load(DataInputStream stream, Sprite[] sprites) throws Exception {
        Font font = new Font();
        // The id count is read as an unsigned byte.
        font.spriteIds = new byte[stream.readByte() & 0xff];
        stream.readFully(font.spriteIds);
        font.color = stream.readInt();
        font.chars = stream.readUTF();
        font.charFrames = new short[font.chars.length()];
        for (int i = 0; i < font.charFrames.length; i++) {
            font.charFrames[i] = stream.readShort();
        }
        return font;
    }

    public void setSprite(Sprite s) {
        sprite = s;
    }

    public int height() {
        // The line height is the taller of the system font and the tallest character frame.
        int height = InputState.font.getHeight();
        for (int i = 0; i < charFrames.length; i++) {
            height = Math.max(height, sprite.height(charFrames[i]));
        }
        return height;
    }

    private int charWidth(char c) {
        int index = chars.indexOf(c);
        return index >= 0 ? sprite.width(charFrames[index]) : InputState.font.charWidth(c);
    }

    // The anchor is a Graphics anchor for the whole line.
    public void draw(String text, Graphics g, int x, int y, int anchor) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
        }
        int height = height();
        x -= (anchor & Graphics.HCENTER) != 0 ? width >> 1 : (anchor & Graphics.RIGHT) != 0 ? width : 0;
        y -= (anchor & Graphics.VCENTER) != 0 ? height >> 1 : (anchor & Graphics.BOTTOM) != 0 ? height : 0;
        // The colour is set here for characters drawn with the system font.
        g.setColor(color);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int index = chars.indexOf(c);
            if (index >= 0) {
                sprite.drawSprite(g, charFrames[index], x, y, false);
            } else {
                // A character without a frame falls back to the system font, placed by its top
                // left corner.
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth(c);
        }
    }
}
