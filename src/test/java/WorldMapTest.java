import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game: the exit of 6_51 leads to the town, the town's exit to the world map; on the map a node's name
 * shows under the cursor, a locked node tells why, an open node loads; a level-up opens the level-gated node,
 * leaving it leads back to the map (the time-attack node after it is open from the start); soft-right goes to
 * the town.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapTest {

    /**
     * All tests share this one game and run in name order, so each test starts where the previous
     * one stopped.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        TutorialTest.newGame();
        assertTrue(Play.waitFor("scene.paused", "false", 8000));
    }

    static void walkRightUntil(String path, String value) throws Exception {
        boolean reached = false;
        // At most 30 presses with one second of waiting each, so about 30 seconds before the
        // assertion fails.
        for (int i = 0; i < 30 && !reached; i++) {
            Play.press('6'); // again, as a player would while a loading screen swallows the key
            reached = Play.waitFor(path, value, 1000);
        }
        // Released after the loop so the key is not still held in the next step.
        Play.release('6');
        assertTrue(path + " " + value, reached);
    }

    static void pointAt(int node) throws Exception {
        Play.set("screen.cursorX", Play.num("ListLevel.mapPositions." + node + ".0") - 7);
        Play.set("screen.bufW", Play.num("ListLevel.mapPositions." + node + ".1") - 3);
        // The point only counts once the screen reports this node as its active frame.
        assertTrue(Play.waitFor("GameScreen.activeFrame", "" + node, 2000));
    }

    @Test
    public void a_levelExitsReachTownThenMap() throws Exception {
        // the tutorial's steps (jump, air attack, walk), the key hints of the character menu, the info box
        walkRightUntil("scene.waitingInput", "true");
        for (int step = 0; step < 3; step++) {
            // Keys 2, 5 and 6 in turn; the first two advance tutorialStep to 1 and 2, and the last
            // unpauses the scene.
            Play.key("256".charAt(step));
            assertTrue(step < 2 ? Play.waitFor("scene.tutorialStep", "" + (step + 1), 2000)
                    && Play.waitFor("scene.waitingInput", "true", 2000) : Play.waitFor("scene.paused", "false", 3000));
        }
        walkRightUntil("Skill.active", "true");
        Play.keys("645");
        // the info box at 500 px closes on any key: the 6 the walk presses
        walkRightUntil("GameScreen.currentLevelId", "0_51");
        // the town's villager (0 skips his talk) and merchant (0 ends his talk in the shop, soft-right leaves it)
        walkRightUntil("scene.dialogOpen", "true");
        Play.key('0');
        walkRightUntil("scene.pendingExit", "true");
        Play.key('0');
        assertEquals(1, Play.num("scene.menuOpen"));
        Play.key(-7);
        walkRightUntil("screen.screenState", "4");
        // Only node 0 is in state 2, and nodes 1 and 4 are in state 1; node 4 is the time-attack
        // node.
        assertEquals("[2, 1, 0, 0, 1, 0]", Arrays.toString((int[]) Play.get("ListLevel.mapStates")));
        assertEquals("新地图解锁！", Play.get("ListLevel.message"));
        assertEquals("", Play.exceptions());
    }

    @Test
    public void b_mapNamesMessagesAndOpenNode() throws Exception {
        // The first 5 closes the unlock message.
        Play.key('5');
        assertEquals("false", "" + Play.get("ListLevel.showMessage"));
        pointAt(3);
        assertEquals("(1)遗迹", Play.get("screen.mapNameParts.0"));
        Play.key('5');
        assertEquals("等级不够！", Play.get("ListLevel.message"));
        // This 5 closes the level message before the next node is pointed at.
        Play.key('5');
        pointAt(2);
        Play.key('5');
        assertEquals("地图未解锁！", Play.get("ListLevel.message"));
        Play.key('5');
        pointAt(1);
        assertEquals("(1)森林", Play.get("screen.mapNameParts.0"));
        Play.key('5');
        assertTrue(Play.waitFor("GameScreen.currentLevelId", "1_51", 30000));
    }

    @Test
    public void c_levelUpOpensGatedNode() throws Exception {
        assertTrue(Play.waitFor("scene.player.alive", "true", 30000));
        Play.set("BattleUnit.expPool", Play.num("BattleUnit.expNeeded"));
        Play.call("scene.player", "levelUp");
        // The level-up changes only node 3, from 0 to 1.
        assertEquals("[2, 1, 0, 1, 1, 0]", Arrays.toString((int[]) Play.get("ListLevel.mapStates")));
        walkRightUntil("screen.screenState", "4");
        Play.key('5');
        pointAt(3);
        Play.key('5');
        assertTrue(Play.waitFor("GameScreen.currentLevelId", "3_51", 30000));
        walkRightUntil("screen.screenState", "4");
        // Clearing node 3 puts nodes 1 and 3 in state 2 and opens node 2.
        assertEquals("[2, 2, 1, 2, 1, 0]", Arrays.toString((int[]) Play.get("ListLevel.mapStates")));
        assertEquals("false", "" + Play.get("ListLevel.showMessage"));
        Play.key(-7);
        assertTrue(Play.waitFor("GameScreen.currentLevelId", "0_51", 30000));
        assertEquals("", Play.exceptions());
    }
}
