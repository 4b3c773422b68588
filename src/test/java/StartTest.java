import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Starts the MIDlet Main in MicroEmulator (headless) and reaches the title menu. */
public class StartTest {

    /** Reads a field of the game, which MicroEmulator loads with its own class loader. */
    static Object read(Object owner, String className, String field) throws Exception {
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        for (Class c = Class.forName(className, true, loader); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(field);
    }

    static Object screen() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            return null;
        }
        Object canvas = read(null, "GameCanvas", "instance");
        return canvas == null ? null : read(canvas, "GameCanvas", "currentScreen");
    }

    static boolean waitFor(String what, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100)) {
            Object screen = screen();
            if (screen != null && what.equals("menu") && ((Byte) read(screen, "GameScreen", "screenState")) == 2
                    && ((Byte) read(screen, "GameScreen", "currentScene")) == 0
                    || screen != null && what.equals("title") && Boolean.TRUE.equals(read(null, "GameScreen", "loaded"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startsToTitleMenu() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        PrintStream tee = new PrintStream(log, true);
        System.setOut(tee);
        System.setErr(tee);
        try {
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "Main"});
            assertTrue("menu screen", waitFor("menu", 60000));
            // Any key, once the title intro has played, brings up the menu.
            for (int i = 0; i < 40 && !waitFor("title", 300); i++) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('5');
                Thread.sleep(100);
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased('5');
            }
            assertTrue("title menu", waitFor("title", 1000));
        } finally {
            System.setOut(out);
        }
        // This machine has no sound device: MicroEmulator's players report that, and it is not the game's.
        for (String line : log.toString("UTF-8").split("\n")) {
            assertTrue(line, line.indexOf("Exception") < 0 || line.indexOf("Midi") >= 0 || line.indexOf("sound") >= 0
                    || line.indexOf("line matching") >= 0);
        }
    }
}
