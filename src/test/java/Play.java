import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts the MIDlet Main in MicroEmulator (headless, record stores in memory), plays keys
 * and reads or sets the game's fields. Paths as in ../shared/drive: Class.field..., screen.f
 * (GameCanvas.instance.currentScreen), scene.f (GameScene.current); a number steps into an array.
 * Each test class runs in its own JVM (see the pom), so one class plays one game.
 */
public class Play {
    /**
     * Collects everything the game and the emulator print once start() has redirected System.out
     * and System.err; exceptions() scans it. It is never cleared, so it holds the whole JVM's run.
     */
    static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    static ClassLoader loader() {
        // Game classes are loaded by the emulator's MIDlet class loader, so lookups must go
        // through it. This throws until a MIDlet is registered.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Class type(String name) throws Exception {
        // Initializes the class, so its static fields hold their start values before they are
        // read.
        return Class.forName(name, true, loader());
    }

    static Field field(Class c, String name) throws Exception {
        // getDeclaredField sees only the class's own fields, private ones included, so the walk
        // goes up the superclasses. The nearest declaration wins.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The object that holds the last step of a path, and that step (a field name or an index). */
    static Object[] resolve(String path) throws Exception {
        // The last step is left unresolved so that get and set can share this. For
        // "GameScreen.bags.0.count" the holder is bags[0] and the step is "count". A one-word path
        // returns the root with the same word as its step.
        String[] p = path.split("\\.");
        Object o;
        if (p[0].equals("screen")) {
            Object canvas = field(type("GameCanvas"), "instance").get(null);
            // Before the canvas exists the holder is null. The next step then throws
            // NullPointerException, which waitFor treats as "not there yet".
            o = canvas == null ? null : field(canvas.getClass(), "currentScreen").get(canvas);
        } else if (p[0].equals("scene")) {
            o = field(type("GameScene"), "current").get(null);
        } else {
            // A class name stands for its statics: steps on a Class read static fields.
            o = type(p[0]);
        }
        for (int i = 1; i < p.length - 1; i++) {
            o = step(o, p[i]);
        }
        return new Object[] {o, p[p.length - 1]};
    }

    static Object step(Object o, String s) throws Exception {
        // A step of digits only is an array index. Array.get boxes primitive elements.
        if (s.matches("\\d+")) {
            return Array.get(o, Integer.parseInt(s));
        }
        Field f = o instanceof Class ? field((Class) o, s) : field(o.getClass(), s);
        return f.get(o instanceof Class ? null : o);
    }

    static Object get(String path) throws Exception {
        Object[] r = resolve(path);
        return step(r[0], (String) r[1]);
    }

    static int num(String path) throws Exception {
        Object v = get(path);
        // Booleans read as 1 or 0, so tests can compare them as ints. A long is cut to an int, and
        // anything else fails the cast.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static void set(String path, Object value) throws Exception {
        Object[] r = resolve(path);
        String s = (String) r[1];
        if (s.matches("\\d+")) {
            // Array.set only widens, so the value must already fit the element type.
            Array.set(r[0], Integer.parseInt(s), value);
            return;
        }
        Field f = r[0] instanceof Class ? field((Class) r[0], s) : field(r[0].getClass(), s);
        Object v = value;
        // Field.set unwraps and widens but never narrows. An Integer into a byte or short field is
        // therefore narrowed here first; 300 into a byte becomes 44.
        if (value instanceof Integer && f.getType() == byte.class) {
            v = Byte.valueOf(((Integer) value).byteValue());
        } else if (value instanceof Integer && f.getType() == short.class) {
            v = Short.valueOf(((Integer) value).shortValue());
        } else if (value instanceof Integer && f.getType() == long.class) {
            v = Long.valueOf(((Integer) value).longValue());
        }
        f.set(r[0] instanceof Class ? null : r[0], v);
    }

    /** Calls the method of that name (the first one with as many parameters) on the object or class of a path. */
    static Object call(String path, String method, Object... args) throws Exception {
        // A bare "screen" or "scene" would be taken as the last step, so a dummy ".x" step is
        // added and only the holder is kept. Any other one-word path is a class name, and its
        // static methods are called.
        Object o = path.equals("screen") || path.equals("scene") ? resolve(path + ".x")[0]
                : path.indexOf('.') < 0 ? type(path) : get(path);
        // The search starts at the most derived class. The first method with this name and count
        // is used, and getDeclaredMethods has no fixed order among overloads. Boxed arguments are
        // unwrapped by invoke.
        for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o instanceof Class ? null : o, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Presses and releases a key: a character ('5', '#') or a key code (-6 soft-left, -7 soft-right). */
    static void key(int code) throws Exception {
        // The key stays down for two whole frames before it is let go, and the next key waits
        // another two. Keys in quick succession then neither merge nor get lost.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        twoFrames();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        twoFrames();
    }

    /**
     * Waits 150 ms, and on a loaded machine up to 500, until the game loop has ended at least two frames (each adds
     * its delay, 30 to 70, to lastFrameTime), so that a whole frame has seen the key; else a slow frame can lose it.
     * A level load stops the loop for longer, and a key that starts one is still let go before the level runs.
     */
    static void twoFrames() throws Exception {
        long start = (Long) get("GameCanvas.lastFrameTime");
        Thread.sleep(150);
        // At most 150 + 18 × 20 = 510 ms per call.
        for (int i = 0; i < 18 && (Long) get("GameCanvas.lastFrameTime") - start < 80; i++) {
            Thread.sleep(20);
        }
    }

    static void keys(String chars) throws Exception {
        for (char c : chars.toCharArray()) {
            // A character's code is its key code, e.g. '5' is 53.
            key(c);
        }
    }

    static void press(int code) {
        // Does not wait; the caller holds the key and must release it.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Waits until the path reads as the text given (String.valueOf), or the time is up. */
    static boolean waitFor(String path, String value, long millis) throws Exception {
        // Polls every 50 ms. Numbers and booleans compare by their text ("2", "true"), and a null
        // value reads as "null".
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            try {
                if (value.equals(String.valueOf(get(path)))) {
                    return true;
                }
            } catch (NullPointerException e) {
                // not there yet
            }
        }
        return false;
    }

    /** Starts the game and brings up the title menu (any key, once the title intro has played). */
    static void start() throws Exception {
        // Must come before the emulator starts, so that its stack traces land in LOG as well.
        PrintStream tee = new PrintStream(LOG, true);
        System.setOut(tee);
        System.setErr(tee);
        // Record stores in memory, so no saved game carries over between runs. The 240x320 screen
        // is the size StoryTest paints into.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "Main"});
        // The MIDlet is checked first because type() needs its class loader.
        for (long end = System.currentTimeMillis() + 60000; MIDletBridge.getCurrentMIDlet() == null
                || field(type("GameCanvas"), "instance").get(null) == null; Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no canvas");
            }
        }
        if (!waitFor("screen.screenState", "2", 60000) || !waitFor("screen.currentScene", "0", 60000)) {
            throw new AssertionError("no menu screen");
        }
        // Keys pressed while the intro still plays do nothing, so 5 is pressed again, up to 40
        // times.
        for (int i = 0; i < 40 && !waitFor("GameScreen.loaded", "true", 300); i++) {
            key('5');
        }
        if (!waitFor("GameScreen.loaded", "true", 1000)) {
            throw new AssertionError("no title menu");
        }
    }

    /** Starts a new game from the title whose intro story leads to the given level (the player skips it with 0). */
    static void newGameTo(String level) throws Exception {
        key('5');   // title row 0: new game
        if (!waitFor("screen.alignMode", "1", 10000)) {
            throw new AssertionError("no intro story");
        }
        set("GameScreen.nextScene", level);
        key('0');
        if (!waitFor("GameScreen.currentLevelId", level, 20000) || !waitFor("GameScreen.canvas.loading", "false", 20000)) {
            throw new AssertionError("no level " + level);
        }
        // Gives the level its first second, as walkTo does.
        Thread.sleep(1000);
    }

    /** Holds the key until the level given loads, then waits for its screen to take over and its first second. */
    static void walkTo(char key, String level) throws Exception {
        // Kept so the wait below can see the new level's screen replace this one, for up to 400 ×
        // 50 ms = 20 s.
        Object screen = get("GameScreen.canvas.currentScreen");
        press(key);
        boolean reached = waitFor("GameScreen.currentLevelId", level, 20000);
        // Let go once the level id changes, so the held key does not carry far into the new level.
        release(key);
        for (int i = 0; i < 400 && get("GameScreen.canvas.currentScreen") == screen; i++) {
            Thread.sleep(50);
        }
        if (!reached || !waitFor("GameScreen.canvas.loading", "false", 20000)) {
            throw new AssertionError("no level " + level);
        }
        Thread.sleep(1000);
    }

    /**
     * Lines of the log that tell of an exception, less the reports of this machine's missing sound device,
     * and less MicroEmulator's start race: the game's thread, started in the MIDlet's constructor, may open
     * the splash logo before the emulator registers the MIDlet, and so with a class loader that lacks it.
     */
    static String exceptions() throws Exception {
        StringBuilder b = new StringBuilder();
        String log = LOG.toString("UTF-8");
        // The start race is recognized by the splash logo's miss. Only then are the logo and "img"
        // null lines dropped.
        boolean race = log.indexOf("/spLogo.png could not be found") >= 0;
        for (String line : log.split("\n")) {
            // "Midi", "sound" and Java Sound's "No line matching" report the missing sound device.
            if (line.indexOf("Exception") >= 0 && line.indexOf("Midi") < 0 && line.indexOf("sound") < 0
                    && line.indexOf("line matching") < 0
                    && !(race && (line.indexOf("Logo.png could not") >= 0 || line.indexOf("\"img\" is null") >= 0))) {
                b.append(line).append('\n');
            }
        }
        // Empty when nothing is left; tests assert exactly that.
        return b.toString();
    }
}
