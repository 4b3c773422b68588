import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus whose cursor, choice or page fields the merge had split (issue 13): one game, started
 * at the title and taken into the first level, then each menu driven by keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    /**
     * One game is shared by the whole class. The order matters: g saves what h continues, and j
     * leaves the help page that k backs out of.
     */
    @BeforeClass
    public static void title() throws Exception {
        Play.start();
    }

    /** From the title menu, the row given (left/right move the title menu) opened by fire. */
    static void titleRow(int row) throws Exception {
        // Right raises the title menu's index and left lowers it; at most 6 moves.
        for (int i = 0; i < 6 && Play.num("screen.menuIndex") != row; i++) {
            Play.key(Play.num("screen.menuIndex") > row ? '4' : '6');
        }
        Play.key('5');
    }

    @Test
    public void a_helpAndAboutShowTitleLine() throws Exception {
        String intro = (String) Play.get("Resources.introText");
        StringBuffer longText = new StringBuffer();
        // Forty copies of the intro make the help text run over several pages. It is restored
        // before the about page.
        for (int i = 0; i < 40; i++) {
            longText.append(intro);
        }
        Play.set("Resources.introText", longText.toString());
        titleRow(3);
        assertEquals(11, Play.num("screen.currentScene"));
        int pages = Play.num("screen.pageCount");
        String title = (String) Play.get("screen.pageTitle");
        // For example, "<<  title 1/3  >>" with two spaces on each side.
        String line = "<<  " + title + " 1/" + pages + "  >>";
        assertEquals(line, Play.get("screen.labels.0"));
        Play.key('6');
        Thread.sleep(500);
        assertEquals(1, Play.num("screen.barWidth"));
        assertEquals(line.replace(" 1/", " 2/"), Play.get("screen.labels.0"));
        Play.set("Resources.introText", intro);
        // The cancel key (-7) returns to the title.
        Play.key(-7);
        titleRow(4);
        assertEquals(12, Play.num("screen.currentScene"));
        assertEquals(Play.call("ListNode", "text", 61), Play.get("screen.labels.0"));
        // a page is drawn on a cleared screen: below its line nothing shows (a new image is white)
        assertEquals(0, StoryTest.ink(100, 320, 0x80));
        Play.key(-7);
        assertEquals(0, StoryTest.ink(0, 320, 0x80));   // nor on the title
    }

    @Test
    public void b_optionsToggleAndVolumesSurviveARestart() throws Exception {
        titleRow(2);
        assertEquals(20, Play.num("screen.currentScene"));
        Play.key('4');
        Play.key('8');
        Play.key('4');
        Play.key('4');
        Play.key('8');
        Play.key('5');
        assertEquals(0, Play.num("GameCanvas.active"));
        Play.key(-7);
        assertEquals(0, Play.num("screen.currentScene"));
        // Volumes go to 100 and the flag to true first, so only the saved record can bring back
        // 90, 80 and off.
        Play.set("Session.musicVolume", 100);
        Play.set("Session.sfxVolume", 100);
        Play.set("GameCanvas.active", true);
        Play.call("GameScreen", "loadRecords");
        assertEquals(90, Play.num("Session.musicVolume"));
        assertEquals(80, Play.num("Session.sfxVolume"));
        assertEquals(0, Play.num("GameCanvas.active"));
    }

    static boolean inLevel;

    /** Starts a new game from the title, once, and waits for the first level to run. */
    static void newGame() throws Exception {
        // Only the first caller starts a game; later tests find the level already running.
        if (inLevel) {
            return;
        }
        inLevel = true;
        titleRow(0);
        // Fire and skip alternate, up to 60 times with a 500 ms wait each, until the level runs
        // (state 1).
        for (int i = 0; i < 60 && !(Play.waitFor("scene.state", "1", 500)); i++) {
            Play.key(i % 2 == 0 ? '5' : '0');
        }
        assertEquals(1, Play.num("scene.state"));
    }

    /** Opens a menu of the level the way GameScene opens its own (state 0, menu open). */
    static void open(int menu) throws Exception {
        newGame();
        // The state is kept so closing the menu can restore it.
        Play.set("scene.stateBeforeMenu", Play.get("scene.state"));
        Play.set("scene.state", 0);
        Play.set("scene.menuOpen", true);
        Play.call("scene", "changeMenu", (byte) menu, false);
    }

    /** Opens the level's system menu with the soft-left key. */
    static void systemMenu() throws Exception {
        newGame();
        // Soft-left (-6) is pressed up to 5 times, 300 ms apart, until the menu opens.
        for (int i = 0; i < 5 && Play.num("scene.menuOpen") == 0; i++) {
            Play.key(-6);
            Thread.sleep(300);
        }
        assertEquals(0, Play.num("screen.currentScene"));
    }

    /** Presses a key until the path reads the value (the first key after a menu opens may go unread). */
    static void keyUntil(char key, String path, int value) throws Exception {
        for (int i = 0; i < 3 && Play.num(path) != value; i++) {
            Play.key(key);
        }
        assertEquals(value, Play.num(path));
    }

    /** Backs out of the menus with the cancel key, and closes the level's menu as its cancel does. */
    static void close() throws Exception {
        // Cancel is pressed at most 6 times, stopping at the level menu (0) or the shop (26); the
        // menu is then toggled shut directly.
        for (int i = 0; i < 6 && Play.num("screen.currentScene") != 0 && Play.num("screen.currentScene") != 26; i++) {
            Play.key(-7);
        }
        Play.call("scene", "toggleSystemMenu");
        assertEquals(1, Play.num("scene.state"));
    }

    @Test
    public void c_shopMenuOpensBuyAndSell() throws Exception {
        open(26);
        Play.key('8');
        Play.key('5');
        assertEquals(31, Play.num("screen.currentScene"));
        Play.key(-7);
        assertEquals(26, Play.num("screen.currentScene"));
        Play.key('2');
        Play.key('5');
        assertEquals(30, Play.num("screen.currentScene"));
        close();
        // Only array index exceptions are checked here; others are not.
        assertEquals(-1, Play.exceptions().indexOf("ArrayIndexOutOfBounds"));
    }

    @Test
    public void d_bagRunsTheChosenAction() throws Exception {
        Object sword = Play.call("Item", "create", 10, 0, 0, 0, 0, 0);
        Play.call("GameScreen.bags.0", "add", sword);
        systemMenu();
        keyUntil('6', "screen.menuIndex", 8);
        Play.key('5');
        assertEquals(23, Play.num("screen.currentScene"));
        Play.key('5');
        Play.key('5');
        Play.key('8');
        Play.key('5');
        assertEquals(28, Play.num("screen.currentScene"));
        Play.key('5');
        // assertSame: the equipped weapon is this very object.
        assertSame(sword, Play.get("GameScreen.primaryWeapon"));
        close();
        assertEquals(-1, Play.exceptions().indexOf("ArrayIndexOutOfBounds"));
    }

    @Test
    public void e_skillTreeReachesConfirmAndLevelsUp() throws Exception {
        // Skill data is loaded only if no skill is loaded yet.
        if (Play.get("BattleUnit.skills.0") == null) {
            Play.call("Skill", "loadSkillData");
        }
        // Plenty of gold, so the cost cannot block the level-up.
        Play.set("BattleUnit.gold", 100000);
        systemMenu();
        keyUntil('6', "screen.menuIndex", 9);
        Play.key('5');
        assertEquals(24, Play.num("screen.currentScene"));
        Play.key('5');
        assertEquals(36, Play.num("screen.currentScene"));
        Play.key('8');
        Play.key('5');
        assertEquals(39, Play.num("screen.currentScene"));
        Play.key('5');
        assertEquals(101, Play.num("screen.effectFrame"));
        assertEquals(1, Play.num("BattleUnit.skills.0.level"));
        close();
    }

    @Test
    public void f_mallLeavesHeroStatus() throws Exception {
        Object hero = Play.get("GameScreen.heroStatus");
        Play.set("GameScreen.heroStatus.position", 1);
        open(44);
        // Opening menu 44 must keep the same heroStatus object and its position.
        assertSame(hero, Play.get("GameScreen.heroStatus"));
        assertEquals(1, Play.num("GameScreen.heroStatus.position"));
        assertSame(Play.get("GameScreen.baseState"), Play.get("GameScreen.popup"));
        Play.call("scene", "toggleSystemMenu");
    }

    /** The pause menu (soft-right, then its second row), at the row given. */
    static void pauseRow(int row) throws Exception {
        Play.key(-7);
        Play.key('8');
        Play.key('5');
        assertEquals(25, Play.num("screen.currentScene"));
        for (int i = 0; i < row; i++) {
            Play.key('8');
        }
        Play.key('5');
    }

    /** An upgraded sword in hand, a soul stone and potions are saved from the pause menu; its row 4 and yes lead to a title whose rows work. */
    @Test
    public void g_saveThenBackToTitle() throws Exception {
        Object sword = Play.call("Item", "create", 10, 0, 2, 3, 100, 0);
        Play.call("GameScreen.bags.0", "clear");
        Play.call("GameScreen.bags.0", "add", sword);
        Play.set("GameScreen.primaryWeapon", sword);
        Play.set("GameScreen.primaryWeapon.equipped", true);
        Play.set("GameScreen.primaryWeapon.requiredLevel", 1);
        Play.set("BattleUnit.selectedItem", sword);
        Play.set("BattleUnit.gold", 1234);
        // The save is set in the town, so test h continues at 0_51 and walks left to 6_52.
        Play.set("GameScreen.currentLevelId", "0_51");   // saved in the town
        Play.call("GameScreen.bags.2", "clear");
        Play.call("GameScreen.bags.2", "add", Play.call("Item", "create", 5, 7, 0, 1, 500, 2));   // attack +5
        Play.call("GameScreen.bags.3", "clear");
        Play.call("GameScreen.bags.3", "add", Play.call("Item", "createBasic", 30, 0, 10, 50));  // heals 30%
        pauseRow(0);
        pauseRow(4);
        assertEquals(42, Play.num("screen.currentScene"));
        Play.key('5');
        assertTrue(Play.waitFor("screen.screenState", "2", 10000));
        assertEquals(0, Play.num("screen.currentScene"));
        // Right moves the title to row 1, which test h opens with fire.
        Play.key('6');
        assertEquals(1, Play.num("screen.menuIndex"));
        assertEquals(-1, Play.exceptions().indexOf("NullPointer"));
    }

    /** Title row 1 continues the saved game in a new start: the bags, upgrade level, weapon in hand and gold come back, a potion heals, and 6_52's empty exit leads to 6_51. */
    @Test
    public void h_continueRestoresTheSave() throws Exception {
        // Gold, level and health are reset first, so the values checked below can only come from
        // the save.
        Play.set("Item.primaryNames", null);
        Play.set("BattleUnit.gold", 0);
        Play.set("GameScreen.currentLevel", 19);         // as a new start leaves the chapter and level
        Play.set("GameScreen.maxHealth", 1);
        Play.key('5');
        assertTrue(Play.waitFor("scene.state", "1", 20000));
        assertEquals(1234, Play.num("BattleUnit.gold"));
        assertEquals(1, Play.num("GameScreen.bags.0.count"));
        assertEquals(2, Play.num("GameScreen.bags.0.items.0.level"));
        assertEquals(3, Play.num("GameScreen.bags.0.items.0.quality"));
        assertEquals(1, Play.num("GameScreen.bags.0.items.0.requiredLevel"));
        assertTrue(Play.waitFor("GameScreen.skillSetChanged", "false", 5000));
        assertSame(Play.get("GameScreen.bags.0.items.0"), Play.get("BattleUnit.selectedItem"));
        Thread.sleep(1000);                              // the level's first second, as in newGameTo
        int max = Play.num("scene.player.maxHealth");
        Play.set("scene.player.health", 1);
        Play.key('#');                                   // a potion
        // 30% of max health, by integer division: with max 600, 1 + 180 = 181.
        assertEquals(1 + max * 30 / 100, Play.num("scene.player.health"));
        // One potion is used, leaving 9.
        assertEquals(9, Play.num("GameScreen.bags.3.items.0.count"));
        Play.walkTo('4', "6_52");                        // the town's left edge
        Play.walkTo('4', "6_51");                        // 6_52's, whose exit has no name
        assertEquals(1, Play.num("scene.state"));
        assertEquals(-1, Play.exceptions().indexOf("NullPointer"));
    }

    /** From the bag (tab 8), the choice on row 'down' of the item's option frames, then the keys given. */
    static void bagChoice(int down, String keys) throws Exception {
        systemMenu();
        keyUntil('6', "screen.menuIndex", 8);
        Play.keys("555");
        for (int i = 0; i < down; i++) {
            Play.key('8');
        }
        Play.keys(keys);
    }

    /** The sword in hand upgraded to 3 takes the continued attack soul stone: the hero gains its 5 attack while the sword is equipped. */
    @Test
    public void i_socketedStoneCountsWhileEquipped() throws Exception {
        // Gold for the upgrade's cost.
        Play.set("BattleUnit.gold", 1000);
        int attack = Play.num("scene.player.attack");
        bagChoice(2, "55");
        assertEquals(3, Play.num("GameScreen.primaryWeapon.level"));
        close();
        bagChoice(2, "555");
        assertEquals(0, Play.num("GameScreen.bags.2.count"));
        assertEquals(attack + 5, Play.num("scene.player.attack"));
        close();
        bagChoice(1, "55");
        assertEquals(null, Play.get("GameScreen.primaryWeapon"));
        // From attack + 5, attack drops 15: the stone's 5 and the sword's own 10 go with the
        // sword.
        assertEquals(attack - 10, Play.num("scene.player.attack"));
        close();
    }

    /** The code 147258369 typed on the help page gives 10000 health, which a hit lowers by its damage only. */
    @Test
    public void j_healthCodeHoldsThroughAHit() throws Exception {
        pauseRow(3);
        assertEquals(11, Play.num("screen.currentScene"));
        Play.keys("147258369");
        assertEquals(10000, Play.num("scene.player.health"));
        Play.call("scene.player", "takeDamage", -35, false, null);
        // The hit takes only its damage: 10000 - 35 = 9965.
        assertEquals(9965, Play.num("scene.player.health"));
    }

    /** The bag's potion page, back from the potion's action (which keeps the tab in savedListIndex): its two lines stand a line apart. */
    @Test
    public void k_potionPageLinesAfterItsAction() throws Exception {
        Play.key(-7);   // the help page's cancel goes back to the level
        assertEquals(1, Play.num("scene.state"));
        systemMenu();
        keyUntil('6', "screen.menuIndex", 8);
        Play.key('5');
        // Tab 3 is the potion bag.
        keyUntil('4', "GameScreen.shopTab", 3);
        for (char key : "5555".toCharArray()) {
            Play.key(key);
            // 500 ms between keys lets each frame of the action come up.
            Thread.sleep(500);
        }
        assertEquals(27, Play.num("screen.currentScene"));
        final Map<String, Integer> top = new HashMap<String, Integer>();
        // This Graphics records the y of each drawn string, keyed by its first two characters.
        Play.call("screen", "drawItemInfo", new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                top.put(text.substring(0, 2), y);
            }
        });
        // The two lines must stand exactly one default font height apart.
        assertEquals(Font.getDefaultFont().getHeight(), top.get("蓝量") - top.get("血量"));
    }
}
