import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * In the first level: the timer drops, the chest breaks to gold, souls, EXP, an item and a potion, which are collected
 * into the hero's totals and bags, and the EXP raises the hero a level (carry-over, cap 100, map unlock).
 */
public class DropTest {

    @Test
    public void chestDropsAreCollectedAndLevelTheHeroUp() throws Exception {
        CombatTest.newGame();
        // the timer of x 70 px drops once, 3 s into the level
        assertTrue(Play.waitFor("scene.timers.next.value.size", "1", 5000));
        // unlock a map node at level 2, as worldmap.dat's unlock levels do
        Play.set("ListLevel.unlockLevels", new int[] {2});
        // the chest at x 400 px, hit from 350 px, breaks, and its drops are picked up walking over them
        Play.set("scene.player.posX", 350 << 10);
        // passing 300 px opens the key hints' character menu: 6, 4, then 5 closes it
        assertTrue(Play.waitFor("Skill.active", "true", 2000));
        Play.keys("645");
        // The menu must be closed before the keys below reach the hero.
        assertTrue(Play.waitFor("Skill.active", "false", 1000));
        int gold = Play.num("BattleUnit.gold");
        int souls = Play.num("BattleUnit.itemsUsed");
        int exp = Play.num("BattleUnit.expPool");
        long health = Play.num("scene.player.maxHealth");
        Play.key('6');
        // Up to 10 strikes, until the chest is gone.
        for (int i = 0; i < 10 && Play.num("scene.enemies.count") > 0; i++) {
            Play.key('5');
        }
        assertEquals(0, Play.num("scene.enemies.count"));
        // Walking right, then left, 1.5 s each, passes over drops on both sides of the chest.
        Play.press('6');
        Thread.sleep(1500);
        Play.release('6');
        Play.press('4');
        Thread.sleep(1500);
        Play.release('4');
        assertEquals(gold + 50, Play.num("BattleUnit.gold"));
        assertTrue(Play.num("BattleUnit.itemsUsed") >= souls + 10);
        assertEquals("剑2", Play.get("GameScreen.bags.0.items.0.name"));
        assertEquals(1, Play.num("GameScreen.bags.3.count"));
        assertEquals(30, Play.num("GameScreen.bags.3.items.0.percent"));
        // 100 EXP against the 83 of level 1: level 2 with the rest carried over, +100 health, and the map node opened
        assertEquals(2, Play.num("BattleUnit.level"));
        // 100 EXP minus the 83 needed for level 1 carries 17 over.
        assertEquals(exp + 100 - 83, Play.num("BattleUnit.expPool"));
        assertEquals(health + 100, Play.num("scene.player.maxHealth"));
        // The node at mapOffset is now open (state 1).
        assertEquals(1, Play.num("ListLevel.mapStates." + Play.num("ListLevel.mapOffset")));
        assertEquals("新地图解锁！", Play.get("ListLevel.message"));
        // no level past 100
        Play.set("BattleUnit.level", 100);
        // At level 100 another levelUp must leave the level unchanged.
        Play.call("scene.player", "levelUp");
        assertEquals(100, Play.num("BattleUnit.level"));
        assertEquals("", Play.exceptions());
    }
}
