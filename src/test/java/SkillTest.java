import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Skills after a new game: the grid, the skill keys, passives, bullet time, save/continue and the cheat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillTest {

    /** A new game whose story leads to the town, where no tutorial or fight holds the keys. */
    @BeforeClass
    public static void newGame() throws Exception {
        Play.start();
        Play.newGameTo("0_51");
    }

    static Object skill(int i) throws Exception {
        return Play.get("BattleUnit.skills." + i);
    }

    static int levelUp(int i) throws Exception {
        // The Integer result is 0 when a paid level-up went through.
        return (Integer) Play.call("BattleUnit.skills." + i, "levelUp");
    }

    /** Whether a floating text with these words is in the level's items. */
    static boolean shown(String text) throws Exception {
        // The level's items form a linked list from items.next; each node holds its item in value
        // and ends at a null next.
        for (Object node = Play.get("scene.items.next"); node != null; node = Play.step(node, "next")) {
            if (text.equals(Play.step(Play.step(node, "value"), "text"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_skillKeyCostsManaCoolsDownAndRefuses() throws Exception {
        Play.set("BattleUnit.gold", 100);
        // The key-7 skill belongs to the weapon in hand: skill 0 for action ids up to 0, else
        // skill 9. Its cost is the 100 gold just set.
        boolean first = Play.num("scene.player.actionId") <= 0;     // the weapon in hand
        assertEquals(0, levelUp(first ? 0 : 9));         // its key-7 skill: attack +10, 40 MP, 3 s
        assertEquals(0, Play.num("BattleUnit.gold"));
        Play.press('7');
        assertTrue(Play.waitFor("scene.player.currentAction", first ? "12" : "36", 1000));
        // 100 MP less 40 is 60. The three int arguments call the double overload, with a delta of
        // 1.
        assertEquals(60, Play.num("scene.player.mana"), 1);
        // Attack 20 plus the skill's 10 while it is active.
        assertEquals(30, Play.num("scene.player.attack"));
        Play.release('7');
        assertTrue(Play.waitFor("scene.player.attack", "20", 2000));
        Play.key('7');
        // Pressed again within the 3 s cooldown.
        assertTrue(shown("技能冷却中"));
        Thread.sleep(3000);
        // After the cooldown, 10 MP is below the skill's 40, so the skill is refused and the
        // action stays 1.
        Play.set("scene.player.mana", 10);
        Play.key('7');
        assertTrue(shown("蓝不够"));
        assertEquals(1, Play.num("scene.player.currentAction"));
    }

    @Test
    public void b_passiveRaisesItsStat() throws Exception {
        int attack = Play.num("scene.player.attack");
        Play.set("BattleUnit.gold", 300);
        levelUp(4);                                      // skill 5: passive attack +10 per level
        levelUp(4);
        assertEquals(attack + 20, Play.num("scene.player.attack"));
    }

    @Test
    public void c_bulletTimeStartsAndEndsInTheNextLevel() throws Exception {
        Play.set("BattleUnit.gold", 100);
        levelUp(5);                                      // skill 6: passive bullet-time energy 100
        // The energy is read only in a new scene.
        Play.walkTo('4', "6_52");                        // out by the town's left edge, into a new scene
        assertEquals(100, Play.num("scene.bulletTimeEnergy"));
        Play.key('6');                                   // a step: an action change opens the * gate again
        Thread.sleep(500);
        Play.key('*');
        assertEquals(0, Play.num("scene.pendingOption"));
        assertEquals(true, Play.get("scene.bulletTimeActive"));   // the scene's clocks run at a third
        Thread.sleep(1000);
        Play.key('*');
        assertEquals(-1, Play.num("scene.pendingOption"));
    }

    @Test
    public void d_saveAndContinueKeepSkillLevels() throws Exception {
        // Skill levels must survive a save, a clear and a load. Skill 4 has level 2 from b_, and
        // one of skills 0 and 9 has level 1 from a_.
        Play.call("GameScreen", "saveGame");
        Play.call("Skill", "clearSkills");               // as at the start of a new run
        Play.call("GameScreen", "loadProfile");          // title row 1, continue
        assertEquals(2, Play.num("BattleUnit.skills.4.level"));
        assertEquals(1, Play.num("BattleUnit.skills.0.level") + Play.num("BattleUnit.skills.9.level"));
        assertEquals("", Play.exceptions());
    }

    @Test
    public void e_gridKeysReachEveryCellAndLearnKey9sSkill() throws Exception {
        for (int i = 0; i < 15; i++) {
            assertNotNull(skill(i));
        }
        Play.key(-6);                                    // character menu, tabs 7..10
        // Moves right through the tabs until tab 9, at most 6 presses.
        for (int i = 0; i < 6 && Play.num("screen.menuIndex") != 9; i++) {
            Play.key('6');
        }
        Play.key('5');
        assertEquals(24, Play.num("screen.currentScene"));
        Play.keys("666666666666666");                    // right to the last of the 15 cells
        assertEquals(14, Play.num("screen.detailIndex"));
        // Back to the first cell before going down.
        Play.keys("4444444444444444");
        Play.keys("8888");                               // down row by row to key 9's skill, skills[6]
        assertEquals(7, Play.num("GameScreen.cellTileIds." + Play.num("screen.detailIndex")));
        Thread.sleep(300);                               // painted with its name box
        Play.set("BattleUnit.gold", 2000);
        Play.keys("5655");                               // detail 36, right: learn, fire: confirm 39, fire
        assertEquals(37, Play.num("screen.currentScene"));
        assertEquals(101, Play.num("screen.effectFrame"));
        assertEquals(1, Play.num("BattleUnit.skills.6.level"));
        // Learning cost 100 of the 2000.
        assertEquals(1900, Play.num("BattleUnit.gold"));
        Play.keys("5");                                  // back to the grid, then out of the menu
        Play.key(-7);
        Play.key(-7);
        Play.set("scene.player.mana", 100);
        Play.key('9');
        // Key 9 spends mana only now that skills[6] is learned.
        assertTrue(Play.num("scene.player.mana") < 100);
        assertEquals("", Play.exceptions());
    }

    @Test
    public void f_cheatInHelpRaisesEverySkillTo20() throws Exception {
        Play.call("scene", "toggleMenu");                // pause menu, row 3: help
        // Three rows down to help, then 5 opens it as menu 11.
        Play.keys("8885");
        assertEquals(11, Play.num("screen.currentScene"));
        Play.keys("159357");
        for (int i = 0; i < 15; i++) {
            assertEquals(20, Play.num("BattleUnit.skills." + i + ".level"));
        }
        assertEquals("", Play.exceptions());
    }
}
