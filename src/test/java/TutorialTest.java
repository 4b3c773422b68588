import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first level 6_51: its tutorial (level object type 8), key hints (type 9) and info box (type 7). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {

    @BeforeClass
    public static void newGame() throws Exception {
        Play.start();
        Play.key('5');
        // 0 skips the story. It is pressed up to 40 times, until the tutorial replay starts.
        for (int i = 0; i < 40 && !Play.waitFor("scene.tutorialReplay", "true", 500); i++) {
            Play.key('0');
        }
        assertEquals("6_51", Play.get("GameScreen.currentLevelId"));
    }

    /** At the start the hero plays the steps by himself; then its slot ends the pause. */
    @Test
    public void a_tutorialReplays() throws Exception {
        assertTrue(Play.waitFor("scene.locked", "false", 5000));
        assertEquals(3, Play.num("scene.tutorialStep"));
        assertTrue(Play.waitFor("scene.paused", "false", 1000));
    }

    /** Each step lets only its key through; the last one ends the lock, and its slot ends the pause. */
    @Test
    public void b_tutorialLocksKeysStepByStep() throws Exception {
        Play.key('8');
        // Held until the first step waits for its key.
        Play.press('6');
        assertTrue(Play.waitFor("scene.waitingInput", "true", 5000));
        Play.release('6');
        assertEquals(0, Play.num("scene.tutorialReplay"));
        int x = Play.num("scene.player.posX");
        // Keys other than the step's own are held back, so the hero does not move.
        Play.keys("66");
        assertEquals(x, Play.num("scene.player.posX"));
        assertEquals(0, Play.num("scene.tutorialStep"));
        // The steps take 2, then 5, then 6, in that order; after 6 the lock ends.
        Play.key('2');
        assertTrue(Play.waitFor("scene.tutorialStep", "1", 2000) && Play.waitFor("scene.waitingInput", "true", 2000));
        Play.key('5');
        assertTrue(Play.waitFor("scene.tutorialStep", "2", 2000) && Play.waitFor("scene.waitingInput", "true", 2000));
        Play.key('6');
        assertTrue(Play.waitFor("scene.locked", "false", 3000));
        assertTrue(Play.waitFor("scene.paused", "false", 1000));
        // Walking on reaches the hint object, which opens the menu.
        Play.press('6');
        assertTrue(Play.waitFor("scene.menuOpen", "true", 5000));
        Play.release('6');
        assertTrue(Play.num("scene.player.posX") > x);
    }

    /** The hint object opens the character menu; only the hinted keys work, and the last one closes it. */
    @Test
    public void c_keyHintsGuideTheMenu() throws Exception {
        // Set while the hints hold the menu. The menu opens on tab 7.
        assertEquals(1, Play.num("Skill.active"));
        assertEquals(7, Play.num("screen.menuIndex"));
        // 5 is not a hinted key here, so the menu stays open.
        Play.keys("55");
        assertEquals(1, Play.num("scene.menuOpen"));
        Play.key('6');
        assertEquals(8, Play.num("screen.menuIndex"));
        Play.key('4');
        assertEquals(7, Play.num("screen.menuIndex"));
        Play.key('5');
        assertEquals(0, Play.num("Skill.active"));
        assertEquals(0, Play.num("scene.menuOpen"));
        assertEquals(1, Play.num("scene.state"));
    }

    /** The info box holds the level until a new key, even when walked into with the key held. */
    @Test
    public void d_infoBoxClosesOnAnyKey() throws Exception {
        // Positions have 10 fraction bits: 450 << 10 = 460800 is 450 whole units, just before the
        // info box.
        Play.set("scene.player.posX", 450 << 10);
        Play.press('6');                                 // walked into, the key still held
        assertTrue(Play.waitFor("scene.inDialog", "true", 5000));
        int x = Play.num("scene.player.posX");
        Thread.sleep(300);
        // After 300 ms with the key still held, the box is still open and the hero has not moved.
        assertEquals(1, Play.num("scene.inDialog"));
        assertEquals(x, Play.num("scene.player.posX"));
        Play.release('6');
        // 8 is a new key, and any new key closes the box.
        Play.key('8');
        assertEquals(0, Play.num("scene.inDialog"));
        assertEquals("", Play.exceptions());
    }
}
