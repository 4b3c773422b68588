import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Death menu, return to town: the confirm page shows the EXP lost, confirming takes it with the gold and souls, and
 * the town loads, from a time-attack level too (no score table).
 */
public class ReturnToTownTest {

    @Test
    public void returnToTownTakesWhatItShows() throws Exception {
        Play.start();
        Play.newGameTo("1_61");
        assertEquals(1, Play.num("GameScene.sceneType"));
        assertTrue(Play.waitFor("scene.player.alive", "true", 30000));
        int need = Play.num("BattleUnit.expNeeded");
        // Half a level of EXP in the pool, so the cost of a fifth can be paid. With need 1000 the
        // pool is 500, the cost 200, and 300 stays.
        Play.set("BattleUnit.expPool", need / 2);
        Play.set("BattleUnit.gold", 1000);
        Play.set("BattleUnit.itemsUsed", 100);
        Play.call("scene.player", "takeDamage", -1000000, true, null);
        // State 3 is the death menu named in the class comment.
        assertTrue(Play.waitFor("scene.state", "3", 10000));
        Play.key('8');
        Play.key('5');
        // Read on the confirm page, before confirming takes it.
        assertEquals(need / 5, Play.num("GameScene.costExp"));
        Play.key('5');
        assertTrue(Play.waitFor("GameScreen.currentLevelId", "0_51", 30000));
        assertEquals(need / 2 - need / 5, Play.num("BattleUnit.expPool"));
        // 1000 gold loses 100, and 100 used items lose 20.
        assertEquals(900, Play.num("BattleUnit.gold"));
        assertEquals(80, Play.num("BattleUnit.itemsUsed"));
        assertEquals("", Play.exceptions());
    }
}
