import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless mode with its MIDlet class loader, as the host
 * does, sends it key events and reads its state.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static MIDlet midlet;

    /** The game's classes as the MIDlet class loader loaded them. */
    static ClassLoader loader;

    private Phone() {
    }

    /** Starts the MIDlet from the given class folder and waits for the title. */
    static void start(String appClasspath) throws Exception {
        Headless.main(new String[]{"--appclasspath", appClasspath, "RPGMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (!(MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("RPGMIDlet"))) {
            check(System.currentTimeMillis() < end, "the MIDlet started");
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        await("gameMode", 11, 30000);
    }

    static void start() throws Exception {
        start("target/classes");
    }

    private static Field field(String className, String name) throws Exception {
        Field field = loader.loadClass(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A static field of a game class, or of the one GameCanvas. */
    static Object get(String className, String name) throws Exception {
        Field field = field(className, name);
        return field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : canvas());
    }

    static Object get(String name) throws Exception {
        return get("GameCanvas", name);
    }

    static int number(String name) throws Exception {
        Object value = get(name);
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    static int number(String name, int index) throws Exception {
        return java.lang.reflect.Array.getInt(get(name), index);
    }

    static void set(String name, Object value) throws Exception {
        field("GameCanvas", name).set(null, value);
    }

    static void setElement(String name, int index, int value) throws Exception {
        Object array = get(name);
        if (array instanceof short[]) {
            ((short[]) array)[index] = (short) value;
        } else {
            ((byte[]) array)[index] = (byte) value;
        }
    }

    static Object canvas() throws Exception {
        Field field = loader.loadClass("GameCanvas").getDeclaredField("instance");
        return field.get(null);
    }

    /** A press and release, then waits until the game loop has handled the key. */
    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        long end = System.currentTimeMillis() + 5000;
        while (number("pendingKey") != key && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        end = System.currentTimeMillis() + 60000;
        while (number("pendingKey") != -1000) {
            check(System.currentTimeMillis() < end, "key " + key + " handled");
            Thread.sleep(10);
        }
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Waits until an int-like field of GameCanvas holds the value. */
    static void await(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (number(name) != value) {
            check(System.currentTimeMillis() < end, name + " becomes " + value + " (is " + number(name) + ")");
            Thread.sleep(20);
        }
    }

    private static void check(boolean condition, String what) {
        if (!condition) {
            throw new AssertionError("timed out waiting: " + what);
        }
    }
}
