import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * In the first level: the combo chain and branch, the air attack, dropping through the platform, the enemies that
 * enter from the screen edge, chase and hurt the hero and die to its combos, and an ally of unit type 17; an enemy that
 * turns from the hero to a nearer unit of his side moves its count of attackers with it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

    /** Where the first enemy entered, and the right screen edge then. */
    static int entered, edge;

    /** New game from the title, story skipped: level 6_51 with the hero, its tutorial passed as the game asks. */
    static void newGame() throws Exception {
        Play.start();
        Play.key('5');
        // Skip (0) is pressed up to 40 times, 500 ms each, until the tutorial replay starts.
        for (int i = 0; i < 40 && !Play.waitFor("scene.tutorialReplay", "true", 500); i++) {
            Play.key('0');
        }
        assertEquals("6_51", Play.get("GameScreen.currentLevelId"));
        // the hero replays the tutorial by himself; at 80 px the player does its steps: 2, 5, 6
        assertTrue(Play.waitFor("scene.locked", "false", 5000) && Play.waitFor("scene.paused", "false", 1000));
        // Right is held only until the scene first waits for input, which happens at 80 px.
        Play.press('6');
        assertTrue(Play.waitFor("scene.waitingInput", "true", 5000));
        Play.release('6');
        // Each key waits until the scene asks for input, so the steps land in order: 2, 5, 6.
        for (char c : "256".toCharArray()) {
            assertTrue(Play.waitFor("scene.waitingInput", "true", 2000));
            Play.key(c);
        }
        // its last step walks the hero past 100 px, which lets group 0 in: two enemies at the right screen edge
        assertTrue(Play.waitFor("scene.npcs.count", "2", 3000));
        // This is recorded once here, because test a checks the entry after other tests have moved
        // the enemies.
        entered = Play.num("scene.npcs.next.value.posX");
        edge = Play.num("scene.viewRightEdge");
        // Later tests need a scene that is unlocked, unpaused and without a cutscene.
        assertTrue(Play.waitFor("scene.locked", "false", 3000) && Play.waitFor("scene.paused", "false", 1000));
        assertTrue(Play.waitFor("GameScene.cutsceneActive", "false", 5000));
    }

    /** Actions the hero plays while the keys are pressed (held 100 ms, 60 ms apart). */
    static List<Integer> play(String keys) throws Exception {
        final List<Integer> seen = new ArrayList<Integer>();
        final boolean[] done = {false};
        // The watcher samples the action every 5 ms and records only changes, so the list holds
        // each distinct action once per run. Any exception ends the recording early.
        Thread watch = new Thread() {
            public void run() {
                while (!done[0]) {
                    try {
                        int action = Play.num("scene.player.currentAction");
                        // The Integer unboxes here, so this compares values, not objects.
                        if (seen.isEmpty() || seen.get(seen.size() - 1) != action) {
                            seen.add(action);
                        }
                        Thread.sleep(5);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        };
        watch.start();
        for (char c : keys.toCharArray()) {
            Play.press(c);
            Thread.sleep(100);
            Play.release(c);
            Thread.sleep(60);
        }
        // The 400 ms tail catches the action started by the last key.
        Thread.sleep(400);
        done[0] = true;
        watch.join();
        return seen;
    }

    /**
     * One game is shared by the whole class, and NAME_ASCENDING keeps test a first, while the
     * enemies newGame let in are still there.
     */
    @BeforeClass
    public static void level() throws Exception {
        newGame();
    }

    @Test
    public void b_comboChainBranchAndAirAttack() throws Exception {
        // 5, 5, 5 runs the chain 5 -> 10 -> 16, and 3 then branches to 17.
        String actions = play("5553").toString();
        // The word boundaries keep a neighbour such as 15 or 170 from matching; the four actions
        // must follow each other.
        assertTrue(actions, actions.matches(".*\\b5, 10, 16, 17\\b.*"));
        // An attack in the air plays 6 and hangs the hero there.
        Play.key('2');
        Play.press('5');
        assertTrue(Play.waitFor("scene.player.currentAction", "6", 1000));
        // While action 6 plays the hero hangs: no vertical speed and no gravity.
        assertEquals(0, Play.num("scene.player.velocityY"));
        assertEquals(0, Play.num("scene.player.affectedByGravity"));
        Play.release('5');
        assertTrue(Play.waitFor("scene.player.onGround", "true", 3000));
    }

    @Test
    public void c_platformDropsThroughWith88() throws Exception {
        // the platform of row 2, columns 10..13 (24 px tiles): its surface is 71 px up; clear of the key hints at 300 px
        Play.set("scene.player.posX", 250 << 10);
        Play.set("scene.player.posY", 100 << 10);
        // (72 << 10) - 1 = 73727 units, just under 72 px: standing on the platform.
        assertTrue(Play.waitFor("scene.player.posY", "" + ((72 << 10) - 1), 2000));
        // 8 tapped twice within four frames (tapped again if a busy machine stretched the taps past them)
        boolean dropped = false;
        for (int tries = 0; tries < 3 && !dropped; tries++) {
            for (int i = 0; i < 2; i++) {
                Play.press('8');
                Thread.sleep(30);
                Play.release('8');
                Thread.sleep(30);
            }
            // Dropping through lands the hero just under 24 px, on the surface below.
            dropped = Play.waitFor("scene.player.posY", "" + ((24 << 10) - 1), 2000);
        }
        assertTrue(dropped);
        // The hero goes back to 40 px, off the platform, for the tests that follow.
        Play.set("scene.player.posX", 40 << 10);
    }

    @Test
    public void a_enemiesEnterChaseHurtAndDieToCombos() throws Exception {
        // group 0 entered at the right screen edge as the tutorial walked the hero past 100 px
        assertTrue(entered + " at the edge " + edge, entered > edge - (24 << 10));
        // Full health is 600; this waits up to 5 s for the first hit.
        for (int i = 0; i < 50 && Play.num("scene.player.health") == 600; i++) {
            Thread.sleep(100);
        }
        // The enemy must have moved more than one tile left of where it entered.
        assertTrue("chased", Play.num("scene.npcs.next.value.posX") < entered - (24 << 10));
        assertTrue("hurt", Play.num("scene.player.health") < 600);
        // only attack frames strike: the hero standing among them has hit nothing yet
        assertEquals(0, Play.num("BattleUnit.hits"));
        // Combos until both are down.
        for (int i = 0; i < 40 && Play.num("scene.npcs.count") > 0; i++) {
            int enemy = Play.num("scene.npcs.next.value.posX");
            Play.key(enemy < Play.num("scene.player.posX") ? '4' : '6');
            play("555");
        }
        // On failure, the message shows the hero's health.
        assertEquals(Play.num("scene.player.health") + "", 0, Play.num("scene.npcs.count"));
        assertTrue(Play.num("BattleUnit.kills") >= 2);
        assertEquals("", Play.exceptions());
    }

    @Test
    public void d_allyOfType17() throws Exception {
        // group 0 as an ally of unit type 17, let in by the level's own spawn
        Play.set("scene.spawnTypes.0.type", 17);
        // The last argument is the boss flag; false keeps the ally from becoming the scene's boss.
        Play.call("scene", "spawnEnemies", Play.get("scene.staticObjects.2"), (byte) 0, false);
        Thread.sleep(500);
        assertEquals(17, Play.num("scene.npcs.prev.value.typeIndex"));
        assertTrue(Play.get("scene.npcs.prev.value.animationData") != null);
        assertEquals("", Play.exceptions());
    }

    @Test
    public void e_attackerCountFollowsTheTarget() throws Exception {
        // group 0 as enemies and again on the hero's side; one of each stands by the hero, the ally nearer the enemy
        Play.set("scene.paused", true);
        Play.set("scene.spawnTypes.0.type", 5);
        for (boolean allied : new boolean[] {true, false}) {
            Play.set("scene.spawnTypes.0.allied", allied);
            Play.call("scene", "spawnEnemies", Play.get("scene.staticObjects.2"), (byte) 0, false);
        }
        String enemy = "scene.npcs.prev.value", ally = "scene.playerList.prev.value";
        for (String unit : new String[] {enemy, ally}) {
            // 1024 units is 1 px right of the hero, at the same height, so both units are in
            // reach.
            Play.set(unit + ".posX", Play.num("scene.player.posX") + 1024);
            Play.set(unit + ".posY", Play.num("scene.player.posY"));
        }
        // the enemy was engaged with the hero; it turns to the ally, in reach too
        Play.set(enemy + ".target", Play.get("scene.player"));
        Play.set(enemy + ".engagingTarget", true);
        // Starting the hero at 1 makes the move show as 1 -> 0 on the hero and 0 -> 1 on the ally.
        Play.set("scene.player.attackerCount", 1);
        Play.call(enemy, "updateAi");
        assertEquals(Play.get(ally), Play.get(enemy + ".target"));
        assertEquals(0, Play.num("scene.player.attackerCount"));
        assertEquals(1, Play.num(ally + ".attackerCount"));
        // Unpaused again for any later test.
        Play.set("scene.paused", false);
    }
}
