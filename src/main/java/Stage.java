import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The level: its map of 16-pixel tiles, the view on it, and its entities. A tile byte is its
 * collision type; the tiles are drawn from the level's tile image, one 16-pixel column a type.
 */
public final class Stage {
    /**
     * The top-left pixel of the level shown; scrollTo sets it, and draw subtracts it from every
     * tile and entity.
     */
    static int viewX;
    static int viewY;
    static Entity followed;
    static int scrollSteps;
    static int scrollRemaining;
    static boolean inputEnabled = true;
    static boolean exitPending;
    static int nextLevel;
    private static int viewWidth;
    private static int viewHeight;
    private static int columns;
    private static int rows;
    private static byte[] tiles;
    private static int tileImage;
    /**
     * Bounds as {x1, y1, x2, y2} in pixels; they are used only while limited is set.
     */
    private static int[] limits = new int[4];
    private static boolean limited;
    private static boolean battleMode;
    static boolean levelLoaded;

    public static void setViewport(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    // Reads /res/l<n>: columns, rows, tile image, the tiles, then the entity records (see
    // Entity.spawn).
    public static void load(DataInputStream stream) throws Exception {
        columns = stream.readShort();
        rows = stream.readShort();
        // Masked to 0..255, because it indexes GameCanvas.images.
        tileImage = stream.readByte() & 0xff;
        tiles = new byte[columns * rows];
        stream.readFully(tiles);
        // The bounds, battle mode and follow target are reset before the new level's entities
        // arrive.
        clearBounds();
        battleMode = false;
        followed = null;
        // The last level's entities go; the party stays, and so does what was made before any
        // level (the interface's own).
        levelLoaded = true;
        for (Entity e = Entity.head; e != null; e = e.nextEntity) {
            boolean member = false;
            for (int i = 0; i < Unit.unitCounts[0]; i++) {
                member |= Unit.units[0][i] == e;
            }
            if (e.ofLevel && !member) {
                e.setAlive(false);
            }
        }
        int count = stream.readShort();
        short[] record = new short[14];
        for (int i = 0; i < count; i++) {
            for (int k = 0; k < record.length; k++) {
                record[k] = stream.readShort();
            }
            // Flag 2 makes a dormant entity, there for the scripts to use.
            Entity.spawn(record[0], record[1], record[3], record[4], record).active = (record[5] & 2) == 0;
        }
        Unit.placeParty();
    }

    public static int tileAt(int layer, int x, int y) {
        // Any point off the level reads as tile type 1, so the level's edges act like that type.
        // The layer argument is not read.
        return x < 0 || y < 0 || x >= columns << 4 || y >= rows << 4 ? 1 : tiles[cellAt(x, y)];
    }

    static int cellAt(int x, int y) {
        // No bounds check; tileAt checks first. With 10 columns, (x 40, y 20) is cell 1 * 10 + 2 =
        // 12.
        return (y >> 4) * columns + (x >> 4);
    }

    public static void clearView() {
        scrollRemaining = 0;
        if (followed != null) {
            scrollTo(followed.posX, followed.posY);
        }
    }

    // Centres the view on (x, y), within the level and the bounds; over the frames left of a
    // pan, a step a call.
    public static void scrollTo(int x, int y) {
        // The view is clamped to the bounds while they are set, otherwise to the whole level.
        int left = limited ? limits[0] : 0;
        int top = limited ? limits[1] : 0;
        int right = limited ? limits[2] : columns << 4;
        int bottom = limited ? limits[3] : rows << 4;
        // Math.max comes last, so a level narrower than the view pins it to the left edge. With a
        // 176-pixel view and 160-pixel level: min(..., -16), then max gives 0.
        int toX = Math.max(left, Math.min(x - (viewWidth >> 1), right - viewWidth));
        int toY = Math.max(top, Math.min(y - (viewHeight >> 1), bottom - viewHeight));
        if (scrollRemaining > 0) {
            // Each step covers the distance left divided by the frames left, so the last step (1
            // frame left) lands exactly. 90 pixels over 3 frames gives 30, 60 / 2 = 30, then 30.
            viewX += (toX - viewX) / scrollRemaining;
            // The count drops only after Y, so both axes share the same divisor in a frame.
            viewY += (toY - viewY) / scrollRemaining--;
        } else {
            viewX = toX;
            viewY = toY;
        }
    }

    /**
     * x2 and y2 are the far edges; the view's own left edge stays between x1 and x2 minus the view
     * width.
     */
    public static void setBounds(int x1, int y1, int x2, int y2, int unused) {
        limits[0] = x1;
        limits[1] = y1;
        limits[2] = x2;
        limits[3] = y2;
        limited = true;
    }

    public static void clearBounds() {
        limited = false;
    }

    // In a battle the view holds still on the arena.
    public static void setBattleMode(boolean battle) {
        battleMode = battle;
    }

    public static void requestExit(int level) {
        nextLevel = level;
        exitPending = true;
    }

    public static void clearExit() {
        exitPending = false;
    }

    // One map frame: the entities move (unless a dialog, scene or wipe holds the world), the view
    // follows, then tiles and entities are drawn.
    public static void draw(Graphics g) {
        // While inputEnabled is false no entity updates or moves, but all are still drawn below.
        for (Entity e = Entity.head; inputEnabled && e != null; e = e.nextEntity) {
            if (e.active && e.isAlive()) {
                e.update();
                e.move();
            }
        }
        if (followed != null && !battleMode) {
            scrollTo(followed.posX, followed.posY);
        }
        javax.microedition.lcdui.Image image = GameCanvas.images[tileImage];
        InputState.fillScreen(0);
        // "viewY + viewHeight >> 4" adds before shifting, which takes in the part-shown row at the
        // bottom. With viewY 8 and height 208, rows 0 to 13 are drawn. No tiles are drawn while
        // the image is not loaded.
        for (int row = viewY >> 4; image != null && row <= viewY + viewHeight >> 4 && row < rows; row++) {
            for (int col = viewX >> 4; col <= viewX + viewWidth >> 4 && col < columns; col++) {
                // A type past the image's width wraps back to its left. Anchor 20 is Graphics.TOP
                // | LEFT.
                g.drawRegion(image, (tiles[row * columns + col] << 4) % image.getWidth(), 0, 16, 16, 0,
                        (col << 4) - viewX, (row << 4) - viewY, 20);
            }
        }
        for (Entity e = Entity.head; e != null; e = e.nextEntity) {
            if (e.active && e.visible) {
                e.draw(g, -viewX, -viewY);
            }
        }
    }
}
