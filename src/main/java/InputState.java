/*
 * run loops on its own thread until running is cleared: each frame moves presses that arrived
 * since the last frame into pressed, repaints and waits for paint (which hands the frame to
 * GameCanvas.updateScreen), then applies queued releases and clears pressed before sleeping. Key
 * and pointer callbacks change held and pending under the class lock, so a press is kept for one
 * frame and a held key until it is released. Key codes are folded into bits of one int, and touch
 * regions from activeKeys count as keys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine canvas: the frame loop, the screen, keys, the pointer, images and records. Key codes
 * are 0x8000|n (0 up, 1 down, 2 left, 3 right, 4 fire), 0x4000|n (the same from the number keys
 * and touch regions, 5 and 6 the soft keys) and 63 for the pointer.
 */
public final class InputState extends Canvas implements Runnable {
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();
    static int pointerX;
    static int pointerY;
    /**
     * The touch layout read by pointerPressed, in rows of six.
     */
    static short[] activeKeys;
    static short[] savedKeys;
    static boolean running = true;
    private static short[][] layouts;
    private static int[][] phoneKeys = new int[5][];
    /**
     * Bits of keys down now.
     */
    private static int held;
    /**
     * Bits of presses visible to the current frame.
     */
    private static int pressed;
    /**
     * Bits of presses that arrived since the frame began.
     */
    private static int pending;
    /**
     * Bits of releases queued by sendEvent, applied at the end of the frame.
     */
    private static int releasing;
    private static int touchCode;
    private static Graphics graphics;
    private final MIDlet midlet;
    GameCanvas game;

    public InputState(MIDlet owner) {
        midlet = owner;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    public void run() {
        while (running) {
            long start = GameCanvas.licensedTime();
            synchronized (InputState.class) {
                // Pending presses move in only at the frame start, so a press arriving during
                // paint is seen next frame instead of being lost to the clear below.
                pressed |= pending;
                pending = 0;
            }
            repaint();
            // serviceRepaints waits until paint has finished, so the frame has read its input
            // before it is cleared.
            serviceRepaints();
            synchronized (InputState.class) {
                held &= ~releasing;
                releasing = 0;
                pressed = 0;
            }
            try {
                // Aims at 64 ms a frame: a frame that took 20 ms sleeps 44, and one that took 60
                // still sleeps 10.
                Thread.sleep(Math.max(10, 64 - (GameCanvas.licensedTime() - start)));
            } catch (InterruptedException e) {
            }
        }
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        graphics = g;
        game.updateScreen(g);
    }

    public static void setKeyMap(short[][] keyActions) {
        layouts = keyActions;
    }

    public static void bindKey(int index, int[] phoneKey) {
        phoneKeys[index] = phoneKey;
    }

    private static int bit(int code) {
        // The pointer is bit 15, 0x8000 codes take bits 0 to 7 and 0x4000 codes bits 8 to 15:
        // 0x8003 is bit 3 and 0x4002 bit 10.
        return code == 63 ? 1 << 15 : 1 << ((code & 0x4000) != 0 ? 8 : 0) + (code & 7);
    }

    // A number key or touch region also counts as the direction or fire key it stands for.
    private static int bits(int code) {
        // 0x4002 gives bits 10 and 2, so isHeld(0x8002) is true too; the soft keys 5 and 6 keep
        // only their own bit.
        return bit(code) | ((code & 0x4000) != 0 && (code & 7) <= 4 ? bit(code & 7) : 0);
    }

    // A press is taken by the first check that asks for it.
    public static synchronized boolean wasPressed(int code) {
        boolean was = (pressed & bit(code)) != 0;
        // Clearing the bit makes a later check in the same frame see false.
        pressed &= ~bit(code);
        return was;
    }

    public static boolean isHeld(int code) {
        return (held & bit(code)) != 0;
    }

    // Type 0 presses a key, type 2 clicks it (pressed this frame only), type 4 lets it go at the end
    // of this frame.
    public static synchronized void sendEvent(int type, int code) {
        int bits = bits(code);
        // Type 0 also sets held; any type but 4 sets pressed, and type 4 only queues the release.
        if (type == 0) {
            held |= bits;
        }
        if (type == 4) {
            releasing |= bits;
        } else {
            pressed |= bits;
        }
    }

    public static synchronized void reset() {
        pressed = 0;
        pending = 0;
        held = 0;
    }

    private static synchronized void press(int code, boolean down) {
        // A key with no mapping gives code 0 and is ignored.
        if (code != 0) {
            if (down) {
                held |= bits(code);
                pending |= bits(code);
            } else {
                // A release clears held at once, but pressed is left, so a tap shorter than a
                // frame is still seen.
                held &= ~bits(code);
            }
        }
    }

    protected void keyPressed(int key) {
        press(codeOf(key), true);
    }

    protected void keyReleased(int key) {
        press(codeOf(key), false);
    }

    private int codeOf(int key) {
        // Bindings from bindKey, rows of {phone key, code}, come before the default mapping.
        for (int i = 0; i < phoneKeys.length; i++) {
            if (phoneKeys[i] != null && phoneKeys[i][0] == key) {
                return phoneKeys[i][1];
            }
        }
        // Key codes -6 and -7 map to the soft-key codes 0x4005 and 0x4006.
        if (key == -6 || key == -7) {
            return key == -6 ? 0x4005 : 0x4006;
        }
        switch (getGameAction(key)) {
            case UP:
                return 0x8000;
            case DOWN:
                return 0x8001;
            case LEFT:
                return 0x8002;
            case RIGHT:
                return 0x8003;
            case FIRE:
                return 0x8004;
            default:
                return 0;
        }
    }

    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        press(63, true);
        // Reset so the release only lets go of a region pressed by this touch.
        touchCode = 0;
        // Each row of the layout is {anchors, x1, y1, x2, y2, code}. Each nibble of the anchors picks
        // the base of one coordinate: 0 none, 1 screen width, 2 screen height, 3 centre x.
        for (int i = 0; activeKeys != null && i + 5 < activeKeys.length; i += 6) {
            // Anchor nibbles: bits 0 to 3 for y1, 4 to 7 for x1, 8 to 11 for y2, 12 to 15 for x2.
            // A row {0x1010, -40, 0, 0, 40, code} covers x from the screen width less 40 to the
            // width, and y 0 to 40.
            int x1 = activeKeys[i + 1] + base(activeKeys[i] >> 4);
            int y1 = activeKeys[i + 2] + base(activeKeys[i]);
            int x2 = activeKeys[i + 3] + base(activeKeys[i] >> 12);
            int y2 = activeKeys[i + 4] + base(activeKeys[i] >> 8);
            // min and max let the corners come in either order; the first row that matches wins.
            if (x >= Math.min(x1, x2) && x <= Math.max(x1, x2) && y >= Math.min(y1, y2) && y <= Math.max(y1, y2)) {
                press(touchCode = activeKeys[i + 5], true);
                break;
            }
        }
    }

    private static int base(int anchor) {
        switch (anchor & 15) {
            case 1:
                return screenWidth;
            case 2:
                return screenHeight;
            case 3:
                return centerX;
            default:
                return 0;
        }
    }

    protected void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected void pointerReleased(int x, int y) {
        press(63, false);
        // touchCode 0, when no region was hit, is ignored by press.
        press(touchCode, false);
    }

    public static boolean inArea(int x1, int y1, int x2, int y2) {
        // wasPressed comes last, so the pointer press is taken only when it lies inside the area.
        return pointerX >= x1 && pointerX <= x2 && pointerY >= y1 && pointerY <= y2 && wasPressed(63);
    }

    public static boolean inRect(int[] rect) {
        return inArea(rect[0], rect[1], rect[2], rect[3]);
    }

    // The rectangle is {x, y, width, height}.
    public static boolean pressedInRect(int[] rect) {
        return inArea(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);
    }

    public static void fillScreen(int color) {
        // Uses the Graphics from the last paint, so it is meant for use during a frame.
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(GameCanvas.getResource(InputState.class, path));
        } catch (Exception e) {
            return null;
        }
    }

    // Reads or writes one record of a record store; a read gives the number of bytes read, 0 when
    // there is no such record.
    public static int accessRecord(String name, boolean write, int recordId, byte[] data, int offset, int length) {
        RecordStore store = null;
        try {
            // The store is created if it does not exist yet.
            store = RecordStore.openRecordStore(name, true);
            if (write) {
                // Empty records are added until the id exists: in an empty store, whose next id is
                // 1, id 3 adds records 1, 2 and 3, then sets 3.
                while (store.getNextRecordID() <= recordId) {
                    store.addRecord(null, 0, 0);
                }
                store.setRecord(recordId, data, offset, length);
                return length;
            }
            // An id not assigned yet reads as no record.
            if (recordId >= store.getNextRecordID()) {
                return 0;
            }
            byte[] record = store.getRecord(recordId);
            // At most length bytes are copied.
            int count = record == null ? 0 : Math.min(length, record.length);
            if (count > 0) {
                System.arraycopy(record, 0, data, offset, count);
            }
            return count;
        } catch (Exception e) {
            // Any exception, on read or write, gives 0.
            return 0;
        } finally {
            // The store is closed on every path, and a failure to close is ignored.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }
}
