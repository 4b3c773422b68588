import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Intro story (new game): its lines are drawn on the screen, above the bottom bar; the skip key starts the first level. */
public class StoryTest {

    /** Paints the current screen into a 240x320 image and counts the pixels in rows top..bottom-1 redder than min. */
    static int ink(int top, int bottom, int min) throws Exception {
        // MIDP's Image comes from the emulator through the MIDlet's class loader.
        Class image = Play.type("javax.microedition.lcdui.Image");
        Object img = image.getMethod("createImage", int.class, int.class).invoke(null, 240, 320);
        Object g = image.getMethod("getGraphics").invoke(img);
        Play.call("screen", "paintScreen", g);
        int[] rgb = new int[240 * 320];
        Method getRGB = image.getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class);
        // With a scan length of 240, row y starts at index y × 240.
        getRGB.invoke(img, rgb, 0, 240, 0, 0, 240, 320);
        int n = 0;
        for (int i = top * 240; i < bottom * 240; i++) {
            // Bits 16 to 23 hold red. With min 0, every pixel with any red counts.
            n += (rgb[i] >> 16 & 0xff) > min ? 1 : 0;
        }
        return n;
    }

    @Test
    public void introLinesShowAboveTheBottomBar() throws Exception {
        Play.start();
        Play.key('5');   // new game
        assertTrue(Play.waitFor("screen.alignMode", "1", 10000));
        assertTrue(Play.waitFor("screen.isPressed", "true", 20000));   // every line revealed
        Object font = Play.get("GameScreen.font");
        // The bottom bar is the font height plus 2 high; a 16-pixel font puts it at row 302.
        int bottomBar = 320 - (Integer) font.getClass().getMethod("getHeight").invoke(font) - 2;
        // at least one whole line of the story lies above the bottom bar
        assertTrue(ink(0, bottomBar - Play.num("TextRenderer.lineHeight"), 0) > 0);
        Play.key('0');   // the hint's skip key
        assertTrue(Play.waitFor("GameScreen.currentLevelId", "6_51", 20000));
        assertEquals("", Play.exceptions());
    }
}
