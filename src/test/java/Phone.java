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
        return field.get(owner(field));
    }

    /** Null for a static field, else the one GameCanvas that holds it. */
    private static Object owner(Field field) throws Exception {
        return java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : canvas();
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
        Field field = field("GameCanvas", name);
        field.set(owner(field), value);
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
        return field("GameCanvas", "instance").get(null);
    }

    /**
     * A press and release, then waits until the game loop has handled the key. The key is held
     * until the loop has taken it, since the loop drops a key released while it still waits after
     * the last one; a walking step is released once it has begun, or it would repeat.
     */
    static void press(int key) throws Exception {
        await("pendingKey", -1000, 60000);
        boolean walking = number("gameMode") == 1 && number("menuState") == 0 && number("eventRow") < 0
                && key <= UP && key >= RIGHT;
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        await("pendingKey", key, 5000);
        long end = System.currentTimeMillis() + (walking ? 2000 : 60000);
        while ((walking ? number("facing") % 2 == 0 : number("pendingKey") != -1000) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        await("pendingKey", -1000, 60000);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * From the title, starts a chapter the way a new game starts chapter 0, with the ally in the
     * party; the loop then runs its entry event.
     */
    static void startChapter(int chapter) throws Exception {
        Class game = loader.loadClass("GameCanvas");
        java.lang.reflect.Method reset = game.getDeclaredMethod("resetGame", new Class[0]);
        reset.setAccessible(true);
        reset.invoke(null, new Object[0]);
        set("partySize", new Byte((byte) 2));
        java.lang.reflect.Method load = game.getDeclaredMethod("loadChapter", new Class[]{byte.class});
        load.setAccessible(true);
        load.invoke(canvas(), new Object[]{new Byte((byte) chapter)});
        await("gameMode", 1, 15000);
        await("mapEntered", 0, 5000);
        finishScript();
    }

    /** Walks along x, then along y, one press a step. */
    static void walkTo(int x, int y) throws Exception {
        for (int i = 0; i < 20 && number("playerX") != x; i++) {
            press(number("playerX") < x ? RIGHT : LEFT);
        }
        for (int i = 0; i < 20 && number("playerY") != y; i++) {
            press(number("playerY") < y ? DOWN : UP);
        }
    }

    /** Confirms every wait of the running event script. */
    static void finishScript() throws Exception {
        for (int i = 0; i < 30 && number("eventRow") >= 0 && number("gameMode") == 1; i++) {
            press(FIRE);
        }
    }

    /** A field of the current map. */
    static Object map(String name) throws Exception {
        Object map = java.lang.reflect.Array.get(get("maps"), number("currentMap"));
        Field field = loader.loadClass("MapData").getDeclaredField(name);
        field.setAccessible(true);
        return field.get(map);
    }

    /** Text number index of the current map. */
    static String mapText(int index) throws Exception {
        return ((String) map("text")).substring(((short[]) map("textStart"))[index], ((short[]) map("textEnd"))[index] + 1);
    }

    /** The state of a music player. */
    static int music(int track) throws Exception {
        return ((javax.microedition.media.Player[]) get("players"))[track].getState();
    }

    /** Byte index of the save record. */
    static int saved(int index) throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("ShengYuRMS", false);
        try {
            return store.getRecord(1)[index];
        } finally {
            store.closeRecordStore();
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
