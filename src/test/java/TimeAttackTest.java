import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A time-attack level from the world map: countdown, timeout into result menu 16, score table 18, table choice 17. */
public class TimeAttackTest {

    /** Holds right (pressed again every half second, as a level start clears the keys) until the path reads value. */
    static void walkUntil(String path, String value) throws Exception {
        // At most 120 × 500 ms = 60 s. Right is pressed again each round, with no release in
        // between.
        for (int i = 0; i < 120 && !Play.waitFor(path, value, 500); i++) {
            Play.press('6');
        }
        Play.release('6');
    }

    @Test
    public void timeAttackEndsIntoScoreTables() throws Exception {
        Play.start();
        Play.newGameTo("1_51");   // a level whose exit is the map
        walkUntil("screen.screenState", "4");
        // The map shows as state 4. 5 is pressed up to 20 times, until the state changes.
        for (int i = 0; i < 20 && Play.waitFor("screen.screenState", "4", 300); i++) {
            Play.key('5');   // the map cursor starts on the last node, the time-attack level
        }
        assertTrue(Play.waitFor("GameScreen.currentLevelId", "1_61", 30000) && Play.waitFor("scene.state", "1", 30000));
        assertEquals(1, Play.num("GameScene.sceneType"));
        long left = ((Long) Play.get("scene.timeRemaining")).longValue();
        Thread.sleep(1000);
        // The countdown must have dropped within the second.
        assertTrue(left > 0 && ((Long) Play.get("scene.timeRemaining")).longValue() < left);
        // Fight the enemies of the level for a score.
        for (int i = 0; i < 6; i++) {
            Play.press('6');
            Thread.sleep(300);
        }
        Play.release('6');
        for (int i = 0; i < 100 && Play.num("BattleUnit.kills") == 0; i++) {
            // Turns towards the first NPC in the list, steps and presses 5. This repeats up to 100
            // times, until a kill counts.
            int k = Play.num("scene.npcs.next.value.posX") > Play.num("scene.player.posX") ? '6' : '4';
            Play.press(k);
            Thread.sleep(120);
            Play.release(k);
            Play.key('5');
        }
        assertTrue(Play.num("BattleUnit.kills") > 0);
        // One second left, so the countdown runs out within the 5 s wait below.
        Play.set("scene.timeRemaining", 1000L);
        assertTrue(Play.waitFor("scene.state", "5", 5000));
        assertEquals(16, Play.num("GameScreen.currentScene"));
        assertEquals(1, Play.num("scene.selectedSlot"));    // text 117: the time ran out
        Thread.sleep(2500);
        Play.key('5');
        assertTrue(Play.waitFor("screen.screenState", "2", 10000) && Play.waitFor("GameScreen.currentScene", "18", 5000));
        Thread.sleep(1000);
        assertEquals(18, Play.num("GameScreen.currentScene"));   // the table stays
        assertEquals(false, Play.get("screen.showAltTable"));
        // The time attack's result went into the first slot of the main table.
        assertTrue(Play.num("GameScreen.bestTimes.0") > 0);
        Play.key('5');
        assertTrue(Play.waitFor("GameScreen.currentScene", "0", 3000));   // after a time attack: the title menu
        // A table entered outside a time attack leads on to menu 17, which switches tables.
        Play.set("Sprite.currentScore", 5);
        Play.call("GameScreen", "recordScore", false);
        assertEquals(true, Play.get("screen.showAltTable"));
        assertEquals(5, Play.num("GameScreen.altScoreTable.0"));
        Play.key('5');
        assertTrue(Play.waitFor("GameScreen.currentScene", "17", 3000));
        // 8 then 5 leads to the main table. 5 then 5 leads there too, and 2 then 5 to the
        // alternate one.
        Play.key('8');
        Play.key('5');
        assertTrue(Play.waitFor("GameScreen.currentScene", "18", 3000));
        assertEquals(false, Play.get("screen.showAltTable"));
        Play.key('5');
        Play.key('5');
        assertTrue(Play.waitFor("GameScreen.currentScene", "18", 3000));
        assertEquals(false, Play.get("screen.showAltTable"));
        Play.key('5');
        Play.key('2');
        Play.key('5');
        assertTrue(Play.waitFor("GameScreen.currentScene", "18", 3000));
        assertEquals(true, Play.get("screen.showAltTable"));
        assertEquals("", Play.exceptions());
    }
}
