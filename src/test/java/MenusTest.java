import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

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

    @BeforeClass
    public static void newGame() throws Exception {
        Play.start();
        Play.key('5');
        for (int i = 0; i < 60 && !(Play.waitFor("scene.state", "1", 500)); i++) {
            Play.key(i % 2 == 0 ? '5' : '0');
        }
        assertEquals(1, Play.num("scene.state"));
    }

    /** Opens a menu of the level the way GameScene opens its own (state 0, menu open). */
    static void open(int menu) throws Exception {
        Play.set("scene.savedState2", Play.get("scene.state"));
        Play.set("scene.state", 0);
        Play.set("scene.menuOpen", true);
        Play.call("scene", "changeMenu", (byte) menu, false);
    }

    /** Opens the level's system menu with the soft-left key. */
    static void systemMenu() throws Exception {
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

    /** Backs out of the menus with the cancel key until the level runs again. */
    static void close() throws Exception {
        for (int i = 0; i < 6 && Play.num("scene.menuOpen") == 1; i++) {
            Play.key(-7);
        }
        assertEquals(1, Play.num("scene.state"));
    }

    @Test
    public void a_shopMenuOpensBuyAndSell() throws Exception {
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
        assertEquals(-1, Play.exceptions().indexOf("ArrayIndexOutOfBounds"));
    }

    @Test
    public void b_bagRunsTheChosenAction() throws Exception {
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
        assertSame(sword, Play.get("GameScreen.primaryWeapon"));
        close();
        assertEquals(-1, Play.exceptions().indexOf("ArrayIndexOutOfBounds"));
    }

    @Test
    public void d_mallLeavesHeroStatus() throws Exception {
        Object hero = Play.get("GameScreen.heroStatus");
        Play.set("GameScreen.heroStatus.position", 1);
        open(44);
        assertSame(hero, Play.get("GameScreen.heroStatus"));
        assertEquals(1, Play.num("GameScreen.heroStatus.position"));
        assertSame(Play.get("GameScreen.baseState"), Play.get("GameScreen.popup"));
        close();
    }
}
