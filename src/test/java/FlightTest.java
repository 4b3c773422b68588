import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The story chain after the first level (WorldMapTest walks its exit "0_51"): the town's left edge -> 6_52 (a named
 * level); its right edge -> the flight stage "fly": the vehicle moves, after a hit too, idling on leaves for 6_57, whose exit "0_00"
 * opens the ending story, which returns to the title; 6_52's left edge (an empty name) -> 6_51.
 */
public class FlightTest {

    /** Holds a direction key until the level of that id has loaded, then waits for the scene to take keys. */
    static void walk(int key, String level) throws Exception {
        Play.press(key);
        boolean arrived = Play.waitFor("GameScreen.currentLevelId", level, 40000);
        // The key is released before asserting, so a failed arrival leaves no key held.
        Play.release(key);
        assertTrue("to " + level, arrived);
        // Loading and any cutscene may take up to 20 s each; the extra second lets the scene take
        // keys.
        assertTrue(Play.waitFor("GameScreen.canvas.loading", "false", 20000));
        assertTrue(Play.waitFor("GameScene.cutsceneActive", "false", 20000));
        Thread.sleep(1000);
    }

    @Test
    public void storyChainReachesFlightAndEnding() throws Exception {
        Play.start();
        Play.newGameTo("0_51");
        walk('4', "6_52");
        walk('6', "fly");
        // The flight stage runs in scene mode 1 with the hero transformed.
        assertEquals(1, Play.num("scene.sceneMode"));
        assertEquals(1, Play.num("scene.player.transformed"));
        int x = Play.num("scene.player.posX");
        Play.press('6');
        Thread.sleep(500);
        Play.release('6');
        assertTrue(Play.num("scene.player.posX") > x);
        // a heavy hit, as the flying unit strikes: once its animation is over, the keys move the vehicle again
        Play.call("scene.player", "takeDamage", -10, true, null);
        assertTrue(Play.waitFor("scene.player.knockedDown", "false", 3000));
        x = Play.num("scene.player.posX");
        Play.press('6');
        Thread.sleep(500);
        Play.release('6');
        assertTrue(Play.num("scene.player.posX") > x);
        Play.set("scene.idleFrames", 990);   // the last frames of the idle wait
        walk('6', "6_57");
        Play.press('6');
        boolean ending = Play.waitFor("screen.alignMode", "3", 40000);   // the ending types its lines
        Play.release('6');
        assertTrue(ending);
        // This polls every 20 ms for up to 10 s until a whole line is typed and the cursor stands
        // on a space.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            String typed = (String) Play.get("screen.typedText");
            if (typed.length() > 0 && typed.equals(Play.get("screen.fullText")) && " ".equals("" + Play.get("screen.currentChar"))) {
                break;   // a whole line typed: it shows alone, bright as it starts to fade
            }
        }
        assertTrue(StoryTest.ink(100, 200, 0x80) > 0);
        // The ending may take up to 60 s to return to the title.
        assertTrue(Play.waitFor("screen.screenState", "2", 60000));
        assertTrue(Play.waitFor("GameScreen.loaded", "true", 20000));
        assertEquals(0, Play.num("screen.currentScene"));
        Play.newGameTo("6_52");
        walk('4', "6_51");   // an empty name: maxHealth 6, level 50 + 1
        assertEquals("", Play.exceptions());
    }
}
