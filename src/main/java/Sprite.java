import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation set: frames cut from one image, and animations that step through them. UI
 * screens draw boxes, frames, bars and icons from the same frames. Rectangles passed in are
 * {x, y, width, height, a, b}: a is the width asked for (0 for the whole width) and b the height
 * (0 for the frames' own); the out rectangles get {x, y, width, height} of the inside.
 */
public final class Sprite {
    int imageIndex;
    // Per frame: x, y, width, height in the image, then the offset of its anchor point.
    private short[] frames;
    // Per frame: the point that travels with it (an attack's hit).
    byte[] points;
    // Per animation: x and y velocity, then pairs of frame and duration.
    short[][] anims;

    public void load(DataInputStream stream) throws Exception {
        imageIndex = stream.readByte() & 0xff;
        frames = new short[(stream.readShort() & 0xffff) * 6];
        // Two point bytes per frame: six shorts per frame, so length / 3.
        points = new byte[frames.length / 3];
        for (int i = 0; i < frames.length; i += 6) {
            for (int k = 0; k < 6; k++) {
                frames[i + k] = stream.readShort();
            }
            // i / 3 is twice the frame number.
            points[i / 3] = stream.readByte();
            points[i / 3 + 1] = stream.readByte();
        }
        anims = new short[stream.readShort() & 0xffff][];
        for (int i = 0; i < anims.length; i++) {
            // The step count is an unsigned byte; two shorts per step after the two velocities.
            anims[i] = new short[2 + ((stream.readByte() & 0xff) << 1)];
            for (int k = 0; k < anims[i].length; k++) {
                anims[i][k] = stream.readShort();
            }
        }
    }

    int width(int frame) {
        return frame < 0 ? 0 : frames[frame * 6 + 2];
    }

    int height(int frame) {
        return frame < 0 ? 0 : frames[frame * 6 + 3];
    }

    public void drawSprite(Graphics g, int frame, int x, int y, boolean flip) {
        Image image = GameCanvas.images[imageIndex];
        // A frame of -1 or a missing image draws nothing.
        if (frame >= 0 && image != null) {
            int f = frame * 6;
            // The anchor offset puts (x, y) on the anchor; mirrored, it is measured from the right
            // edge: width 20, offset 5 draws from x - 5, or x - 15 when flipped.
            g.drawRegion(image, frames[f], frames[f + 1], frames[f + 2], frames[f + 3],
                    flip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0,
                    flip ? x + frames[f + 4] - frames[f + 2] : x - frames[f + 4], y - frames[f + 5], 20);
        }
    }

    // Fills a width x height area with the frame.
    private void tile(Graphics g, int frame, int x, int y, int width, int height) {
        if (frame >= 0 && width > 0 && height > 0) {
            // The clip is narrowed to the area so the last tiles are cut, and is put back after.
            int[] clip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
            g.clipRect(x, y, width, height);
            // Steps of at least 1, so a frame of zero size cannot loop forever.
            for (int ty = y; ty < y + height; ty += Math.max(1, height(frame))) {
                for (int tx = x; tx < x + width; tx += Math.max(1, width(frame))) {
                    // The anchor offset is added back so each tile starts at the top-left of its
                    // cell.
                    drawSprite(g, frame, tx + frames[frame * 6 + 4], ty + frames[frame * 6 + 5], false);
                }
            }
            g.setClip(clip[0], clip[1], clip[2], clip[3]);
        }
    }

    // Places a width x height box in rect by the Graphics anchor, into out.
    private static void place(int[] rect, int width, int height, int anchor, int[] out) {
        // A box 40 wide centred in a rect 100 wide at x 0 starts at 30.
        out[0] = (anchor & Graphics.HCENTER) != 0 ? rect[0] + (rect[2] - width >> 1)
                : (anchor & Graphics.RIGHT) != 0 ? rect[0] + rect[2] - width : rect[0];
        out[1] = (anchor & Graphics.VCENTER) != 0 ? rect[1] + (rect[3] - height >> 1)
                : (anchor & Graphics.BOTTOM) != 0 ? rect[1] + rect[3] - height : rect[1];
        out[2] = width;
        out[3] = height;
    }

    // A one-row box of frames {left, middle, right}; its height goes into rect[5]. With take set
    // the box's height is taken off rect, at the side the box is anchored to.
    public void drawBox(Graphics g, int[] rect, int[] parts, int unused, int anchor, Object none, int[] out,
            boolean take, boolean fill) {
        int[] box = new int[4];
        int height = Math.max(height(parts[0]), height(parts[1]));
        // rect[4] is the width asked for, else the full rect width.
        place(rect, rect[4] > 0 ? rect[4] : rect[2], height, anchor, box);
        int left = width(parts[0]);
        // A two-part list has no right end.
        int right = parts.length > 2 ? width(parts[2]) : 0;
        drawSprite(g, parts[0], box[0] + frameX(parts[0]), box[1] + frameY(parts[0]), false);
        tile(g, parts[1], box[0] + left, box[1], box[2] - left - right, height);
        if (parts.length > 2) {
            drawSprite(g, parts[2], box[0] + box[2] - right + frameX(parts[2]), box[1] + frameY(parts[2]), false);
        }
        rect[5] = height;
        if (take) {
            // Taken from the top unless the box is anchored to the bottom.
            if ((anchor & Graphics.BOTTOM) == 0) {
                rect[1] += height;
            }
            rect[3] -= height;
        }
        if (out != null) {
            System.arraycopy(box, 0, out, 0, 4);
        }
    }

    private int frameX(int frame) {
        return frame < 0 ? 0 : frames[frame * 6 + 4];
    }

    private int frameY(int frame) {
        return frame < 0 ? 0 : frames[frame * 6 + 5];
    }

    // A framed panel of parts {top-left, top, top-right, left, right, bottom-left, bottom,
    // bottom-right, middle}, -1 for a part left out. With mode 1 its height is taken off rect.
    public void drawFrame(Graphics g, int[] rect, int[] parts, int anchor, Object none, int[] out, int mode) {
        int[] box = new int[4];
        place(rect, rect[4] > 0 ? rect[4] : rect[2], rect[5] > 0 ? rect[5] : rect[3], anchor, box);
        int top = Math.max(height(parts[0]), height(parts[1]));
        int bottom = Math.max(height(parts[5]), height(parts[6]));
        int left = Math.max(width(parts[0]), width(parts[3]));
        int right = Math.max(width(parts[2]), width(parts[4]));
        // Maps the nine cells, row by row, to the order of parts: the middle cell is part 8.
        int[] grid = {0, 1, 2, 3, 8, 4, 5, 6, 7};
        for (int row = 0; row < 3; row++) {
            int y = row == 0 ? box[1] : row == 1 ? box[1] + top : box[1] + box[3] - bottom;
            // The middle row gets whatever height is left between top and bottom.
            int h = row == 1 ? box[3] - top - bottom : row == 0 ? top : bottom;
            tile(g, parts[grid[row * 3]], box[0], y, left, h);
            tile(g, parts[grid[row * 3 + 1]], box[0] + left, y, box[2] - left - right, h);
            tile(g, parts[grid[row * 3 + 2]], box[0] + box[2] - right, y, right, h);
        }
        if (mode == 1) {
            // Mode 1 always takes the height from the top.
            rect[1] += box[3];
            rect[3] -= box[3];
        }
        if (out != null) {
            // out is the inside of the frame, within its borders.
            out[0] = box[0] + left;
            out[1] = box[1] + top;
            out[2] = box[2] - left - right;
            out[3] = box[3] - top - bottom;
        }
    }

    // A bar of rect[2] pixels at (rect[0], rect[1]); returns its height.
    public int drawBar(Graphics g, int frame, int[] rect, boolean a, boolean b, boolean c) {
        tile(g, frame, rect[0], rect[1], rect[2], height(frame));
        return height(frame);
    }

    // A frame placed in rect by the anchor; its width goes into rect[4].
    public void drawIcon(Graphics g, int frame, int[] rect, int anchor, Object none) {
        drawAnchored(g, frame, rect, anchor, new int[4]);
        rect[4] = width(frame);
    }

    public void drawAnchored(Graphics g, int frame, int[] rect, int anchor, int[] out) {
        place(rect, width(frame), height(frame), anchor, out);
        drawSprite(g, frame, out[0] + frameX(frame), out[1] + frameY(frame), false);
    }
}
