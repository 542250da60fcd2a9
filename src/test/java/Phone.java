/*
 * Boots the MIDlet in MicroEmulator's headless host and gives tests key, pointer and timing
 * helpers, plus reflective reads, writes and calls on the game's classes. start must run first: it
 * keeps the MIDlet's class loader, and type, get, set, num and call resolve game class names
 * through it, so the state they read is the running game's own. Timing goes by wall clock at 80 ms
 * a frame, not by the game loop, and waitFor polls a field until its string form matches.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, presses its keys and taps its screen, and
 * reads the game's state from the classes the host loaded.
 */
final class Phone {
    /**
     * The negative codes are the key codes passed to keyPressed; SOFT1 and SOFT2 are the soft
     * keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    private static ClassLoader loader;

    static void start() throws Exception {
        Headless.main(new String[] {"CMidlet"});
        // The game classes are loaded by the MIDlet's own loader, so this loader, not the test's,
        // must be used to reach their statics.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // The splash runs about two seconds before the game starts.
        waitFor("GameCanvas", "screenState", 15, 20000);
    }

    // From the sound question: sound off, then the title.
    static void toTitle() throws Exception {
        press(SOFT2);
        waitFor("GameCanvas", "screenState", 4, 2000);
    }

    // From the title: a new game, through the campaign's intro, onto level 0.
    static void newGame() throws Exception {
        press(FIRE);
        waitFor("GameCanvas", "screenState", 14, 2000);
        press(FIRE);
        waitFor("GameCanvas", "screenState", 7, 5000);
    }

    // From level 0's start, into the patrolling enemy's area until its battle begins.
    static void meetTheEnemy() throws Exception {
        walk(RIGHT, "posX", 110);
        walk(UP, "posY", 1490);
        hold(RIGHT, 40);
        waitFor("GameCanvas", "inBattle", Boolean.TRUE, 5000);
    }

    static Object hero() throws Exception {
        return get("Unit", "hero");
    }

    static int stat(Object unit, int index) throws Exception {
        return at(get(unit, "stats"), index);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int key) throws Exception {
        // Two frames down and two after release give the game's loop time to see both the press
        // and the release.
        display().keyPressed(key);
        frames(2);
        display().keyReleased(key);
        frames(2);
    }

    static void hold(int key, int count) throws Exception {
        display().keyPressed(key);
        frames(count);
        display().keyReleased(key);
        frames(1);
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        frames(2);
        display().pointerReleased(x, y);
        frames(2);
    }

    // Holds the key until the hero's coordinate (posX or posY) has passed the value.
    static void walk(int key, String axis, int value) throws Exception {
        Object hero = get("Unit", "hero");
        // down records which side of the value the hero starts on; the loop ends once that side
        // changes, the value is met exactly, or 30 s pass, so a blocked hero cannot hang the test.
        boolean down = num(hero, axis) < value;
        display().keyPressed(key);
        long end = System.currentTimeMillis() + 30000;
        // Polls every 5 ms rather than once a frame, so the key is let go soon after the mark is
        // passed.
        while ((num(hero, axis) < value) == down && num(hero, axis) != value && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        display().keyReleased(key);
        frames(2);
    }

    static void pointer(int x, int y, int count) throws Exception {
        display().pointerPressed(x, y);
        frames(count);
        display().pointerReleased(x, y);
        frames(1);
    }

    // Calls a method of the game by name: on target, or a static one when target is a class name.
    static Object call(Object target, String name, Object[] args) throws Exception {
        // A String target names a class and makes the call static; any other object is searched
        // from its own class upwards.
        Class c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            java.lang.reflect.Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                // Methods match by name and argument count only, so the first such method found is
                // taken; the arguments must already be boxed to types that invoke accepts.
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object call(String className, String name, int value) throws Exception {
        // The int is boxed as an Integer, which invoke unwraps for an int parameter.
        return call(className, name, new Object[] {new Integer(value)});
    }

    static void frames(int count) throws InterruptedException {
        // A frame is 80 ms of wall-clock sleep, so frames(5) waits 400 ms.
        Thread.sleep(count * 80L);
    }

    static Class type(String name) throws Exception {
        return loader.loadClass(name);
    }

    private static Field field(Class type, String name) throws Exception {
        // Walking up through the superclasses finds inherited fields, and setAccessible opens
        // private ones.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(String className, String name) throws Exception {
        return field(type(className), name).get(null);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static int num(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    /**
     * Array.get boxes any primitive element, so int, short and byte arrays all read as ints.
     */
    static int at(Object array, int index) {
        return ((Number) Array.get(array, index)).intValue();
    }

    static void set(String className, String name, Object value) throws Exception {
        field(type(className), name).set(null, value);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static void waitFor(String className, String name, Object value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Comparing through String.valueOf lets an Integer, a Boolean or a number of another type
        // match the field's printed value; the loop polls every 20 ms and fails with the last
        // value once millis have passed.
        while (!String.valueOf(get(className, name)).equals(String.valueOf(value))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(className + "." + name + " is " + get(className, name) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }
}
