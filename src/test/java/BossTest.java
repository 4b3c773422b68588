import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first level's bosses enter at the screen edge past column 11; the flying one attacks, shoots and falls. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {

    static final String BOSS = "scene.staticObjects.6.sprite";

    @Test
    public void a_flyingBossShootsAndFallsAtZeroHealth() throws Exception {
        CombatTest.newGame();
        // walking past x 600 px lets in the boss groups
        Play.set("scene.player.posX", 560 << 10);
        // on the way: the key hints of 300 px (6, 4, then 5 closes the menu), the info box of 500 px (any key)
        assertTrue(Play.waitFor("Skill.active", "true", 2000));
        Play.keys("645");
        assertTrue(Play.waitFor("scene.inDialog", "true", 2000));
        Play.key('8');
        assertTrue(Play.waitFor("scene.inDialog", "false", 1000));
        // Right is held until the boss appears, so the hero keeps walking past the 600 px trigger.
        Play.press('6');
        assertTrue(Play.waitFor(BOSS + ".typeIndex", "14", 3000));
        Play.release('6');
        // Positions are in 1/1024 px (<< 10), so the boss entered within one 24 px tile of the
        // right edge.
        assertTrue(Play.num(BOSS + ".posX") > Play.num("scene.viewRightEdge") - (24 << 10));
        assertEquals(1, Play.num("scene.started"));
        // it picks an attack, plays it to the step that fires, and its shot flies
        Object boss = Play.get(BOSS);
        boolean shot = false;
        // This polls up to 100 times, 50 ms apart (about 5 s), for any item whose owner is this
        // very boss object.
        for (int i = 0; i < 100 && !shot; i++) {
            for (Object node = Play.get("scene.items.next"); node != null; node = Play.step(node, "next")) {
                shot |= Play.step(Play.step(node, "value"), "owner") == boss;
            }
            Thread.sleep(50);
        }
        assertTrue(shot);
        // Once the boss fight is on, the scene's maxTime is expected to equal the boss's max
        // health.
        assertEquals(Play.num(BOSS + ".maxHealth"), Play.num("scene.maxTime"));
        // struck down to 0 health it descends and is gone
        for (int i = 0; i < 60 && Play.num(BOSS + ".alive") == 1; i++) {
            int dx = Play.num(BOSS + ".posX") - Play.num("scene.player.posX");
            // Outside 40 px ahead or 100 px behind, the hero walks toward the boss; inside, it
            // strikes. There are at most 60 rounds.
            if (dx > 40 << 10 || dx < -100 << 10) {
                Play.key(dx > 0 ? '6' : '4');
            } else {
                CombatTest.play("555");
            }
        }
        assertEquals(0, Play.num(BOSS + ".health"));
        assertEquals(0, Play.num(BOSS + ".alive"));
        assertEquals(1, Play.num("scene.bossDescending"));
        assertEquals("", Play.exceptions());
    }

    /** A stationary boss (spawn type 10, fixed in place, no gravity) up in the air, struck to 0 health, falls and is gone. */
    @Test
    public void b_stationaryBossFallsAtZeroHealth() throws Exception {
        // This is a spawn point 60 px right of the hero and 150 px up, in the same 1/1024 px
        // units.
        Object node = Play.type("ListNode").newInstance();
        Play.field(node.getClass(), "x").set(node, Play.num("scene.player.posX") + (60 << 10));
        Play.field(node.getClass(), "y").set(node, 150 << 10);
        Play.set("scene.spawnTypes.1.type", 10);   // the boss group's type
        Play.call("scene", "spawnEnemies", node, (byte) 1, true);
        String boss = "scene.shadowPlayer";   // the boss flag makes it the scene's boss
        assertEquals(1, Play.num(boss + ".fixedInPlace"));
        int y = Play.num(boss + ".posY");
        // A damage of a million takes any health to 0 at once.
        Play.call(boss, "takeDamage", -1000000, false, null);
        for (int i = 0; i < 100 && Play.num(boss + ".alive") == 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, Play.num(boss + ".alive"));
        // Falling lowers posY, so a smaller value shows the descent.
        assertTrue(Play.num(boss + ".posY") < y);
        assertEquals("", Play.exceptions());
    }
}
