/*
 * Fixed-point trigonometry built on a sine table read from a stream, plus helpers for bit flags,
 * modular wrapping, rectangle tests and big-endian ints in byte arrays. read must run before
 * polarX or polarY, since sine indexes the table it fills; the other helpers keep no state.
 */
import java.io.DataInputStream;

public final class Util {
    // Sine of 0..90 degrees, scaled by 1024, from cfg's geometry section.
    private static short[] sines;

    public static void read(DataInputStream stream) throws Exception {
        sines = new short[stream.readByte() & 0xff];
        for (int i = 0; i < sines.length; i++) {
            sines[i] = stream.readShort();
        }
    }

    public static int[] readFlags(DataInputStream stream, int bits) throws Exception {
        // (bits + 31) >> 5 rounds up to whole 32-bit words: 33 bits need 2 ints, 32 bits need 1.
        int[] flags = new int[(bits + 31) >> 5];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = stream.readInt();
        }
        return flags;
    }

    public static boolean testBit(int[] flags, int index) {
        // Bit index 37 lies in word 37 >> 5 = 1, at bit 37 & 31 = 5.
        return (flags[index >> 5] & 1 << (index & 31)) != 0;
    }

    public static int wrap(int value, int count) {
        // Adding count after % turns Java's negative remainders into 0..count-1: wrap(-1, 360) is
        // (-1 + 360) % 360 = 359.
        return (value % count + count) % count;
    }

    public static int wrapRange(int value, int min, int max) {
        // The result lies in min..max-1: wrapRange(12, 5, 10) is 5 + wrap(7, 5) = 7.
        return min + wrap(value - min, max - min);
    }

    public static int distance(int dx, int dy) {
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    // The direction of (dx, dy) in degrees, 0 along +x and 90 along +y.
    public static int angle(int dx, int dy, boolean degrees) {
        // atan2 gives -180..180 degrees; the cast truncates towards zero and wrap folds the result
        // into 0..359, so (0, -1) gives -90 and then 270.
        return wrap((int) Math.toDegrees(Math.atan2(dy, dx)), 360);
    }

    private static int sine(int degrees) {
        degrees = wrap(degrees, 360);
        // One quarter of the wave serves every angle: 100 reads entry 80, and 200 reads entry 20
        // negated.
        int quarter = degrees % 180;
        int value = sines[quarter > 90 ? 180 - quarter : quarter];
        return degrees < 180 ? value : -value;
    }

    public static int polarX(int radius, int degrees) {
        // sine(degrees + 90) is the cosine; >> 10 removes the 1024 scale, rounding towards
        // negative infinity.
        return radius * sine(degrees + 90) >> 10;
    }

    public static int polarY(int radius, int degrees) {
        return radius * sine(degrees) >> 10;
    }

    // Rectangles are {x1, y1, x2, y2}.
    public static boolean contains(int[] rect, int x, int y) {
        return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
    }

    // Touching edges count as meeting.
    public static boolean intersects(int[] a, int[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    // Only a shared area of at least one pixel counts.
    public static boolean overlaps(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    // Snaps the rectangle to the grid of mask + 1 pixels, outwards when grow is set.
    public static void alignRect(int[] rect, int mask, boolean grow) {
        rect[0] &= ~mask;
        rect[1] &= ~mask;
        if (grow) {
            // Adding mask before clearing rounds up: with mask 15, an edge at 17 becomes 32, while
            // the else branch makes it 16.
            rect[2] = rect[2] + mask & ~mask;
            rect[3] = rect[3] + mask & ~mask;
        } else {
            rect[2] &= ~mask;
            rect[3] &= ~mask;
        }
    }

    public static int readInt(byte[] data, int offset) {
        // & 0xff stops each byte's sign from spreading into the higher bits; writeInt stores the
        // same big-endian order.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }
}
