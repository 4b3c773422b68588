import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The town 0_51: a dialog NPC, the merchant and his shop (menu 26), and the mall (menu 44). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    /** A new game whose story leads to the town instead of the first level (TutorialTest plays that one). */
    @BeforeClass
    public static void toTown() throws Exception {
        Play.start();
        Play.newGameTo("0_51");
        // The methods run in name order on one shared game. Each one starts where the one before
        // left the town.
        Play.key('8');
    }

    static void walkUntil(String path, String value) throws Exception {
        Play.press('6');
        // Fails with the path as its message after 15 s.
        assertTrue(path, Play.waitFor(path, value, 15000));
        Play.release('6');
    }

    static void keys(String keys) throws Exception {
        for (char k : keys.toCharArray()) {
            // 'R' and 'L' stand for the soft keys, -7 right and -6 left. Any other character is
            // its own key code.
            Play.key(k == 'R' ? -7 : k == 'L' ? -6 : k);
        }
    }

    /** The NPC's dialog pauses the level; 5 shows the next page, 0 skips the rest, and its end slot lets the level go on. */
    @Test
    public void a_npcTalks() throws Exception {
        walkUntil("scene.dialogOpen", "true");
        assertTrue(Play.waitFor("scene.paused", "true", 2000));
        assertTrue(((String[]) Play.get("scene.dialogLines"))[0].startsWith("村民：欢迎"));
        // The greeting may span several pages, so 5 is pressed up to 4 times until the next
        // speaker's line shows.
        for (int i = 0; i < 4 && ((String[]) Play.get("scene.dialogLines"))[0].startsWith("村民：欢迎"); i++) {
            Play.key('5');
        }
        assertTrue(((String[]) Play.get("scene.dialogLines"))[0].startsWith("村民：镇上"));
        Play.key('0');
        // key() has already waited two frames, so the dialog is closed by now.
        assertEquals(0, Play.num("scene.dialogOpen"));
        assertTrue(Play.waitFor("scene.paused", "false", 1000));
        int x = Play.num("scene.player.posX");
        // Walking further shows that the level runs again after the dialog.
        Play.press('6');
        Thread.sleep(500);
        Play.release('6');
        assertTrue(Play.num("scene.player.posX") > x);
    }

    /** The merchant's dialog ends in the shop. */
    @Test
    public void b_merchantOpensShop() throws Exception {
        walkUntil("scene.pendingExit", "true");
        Play.key('0');
        assertEquals(26, Play.num("screen.currentScene"));
        assertEquals(1, Play.num("scene.menuOpen"));
    }

    /** Weapon through its preview, of a quality that reaches the sockets; a potion with too little gold leaves nothing; one with enough is a stack of 10. */
    @Test
    public void c_buy() throws Exception {
        // 1000 gold, so the weapon's price of 100 shows as 900 left.
        Play.set("BattleUnit.gold", 1000);
        keys("555");
        assertEquals(41, Play.num("screen.currentScene"));
        keys("855");
        assertEquals(102, Play.num("GameScreen.effectFrame"));
        assertEquals(900, Play.num("BattleUnit.gold"));
        assertEquals(1, Play.num("GameScreen.bags.0.count"));
        // its quality lets it upgrade to 5, where sockets 0 and 1 open
        assertEquals(5, Play.num("GameScreen.bags.0.items.0.quality"));
        keys("55RR666");
        // Too little for the potion stack: the gold stays at 100 and bag 3 stays empty.
        Play.set("BattleUnit.gold", 100);
        keys("555");
        assertEquals(94, Play.num("GameScreen.effectFrame"));
        assertEquals(100, Play.num("BattleUnit.gold"));
        assertEquals(0, Play.num("GameScreen.bags.3.count"));
        Play.set("BattleUnit.gold", 1000);
        keys("5555");
        // A stack of 10 costs 500 of the 1000.
        assertEquals(500, Play.num("BattleUnit.gold"));
        assertEquals(10, Play.num("GameScreen.bags.3.items.0.count"));
    }

    /** Selling the weapon pays half its price and takes it from the bag. */
    @Test
    public void d_sell() throws Exception {
        // Sells the weapon bought in c_buy: 500 + 50, half its price of 100, makes 550.
        keys("RR85555");
        assertEquals(4, Play.num("screen.currentScene"));
        assertEquals(103, Play.num("GameScreen.effectFrame"));
        assertEquals(550, Play.num("BattleUnit.gold"));
        assertEquals(0, Play.num("GameScreen.bags.0.count"));
    }

    /** With the mall open (activation bought), each offer shows its price page first; unpaid, a confirm is refused and grants nothing. */
    @Test
    public void e_mallOffersShowPricePage() throws Exception {
        keys("5RR");
        assertEquals(0, Play.num("scene.menuOpen"));
        // Stands for a bought activation, so the mall opens without paying for it.
        Play.set("GameScreen.dialogTarget.unlocked", true);
        // Kept to show after the loop that no offer granted anything.
        int gold = Play.num("BattleUnit.gold");
        int level = Play.num("BattleUnit.level");
        keys("R5");
        assertEquals(44, Play.num("screen.currentScene"));
        for (String offer : new String[] {"baseState", "heroStatus", "pet"}) {
            keys("L");
            if (offer.equals("heroStatus")) {
                assertEquals(46, Play.num("screen.currentScene"));
            } else {
                assertEquals(offer, 1, Play.num("screen.isActive"));
            }
            assertEquals(offer, 0, Play.num("GameScreen." + offer + ".status"));
            keys("5");
            assertEquals(offer, 1, Play.num("GameScreen." + offer + ".status"));
            assertEquals(offer, 0, Play.num("GameScreen." + offer + ".unlocked"));
            keys("R");
            assertEquals(offer, 0, Play.num("screen.isActive"));
            // heroStatus opens its own menu 46, which takes an extra right soft key to leave.
            keys(offer.equals("heroStatus") ? "R8" : "8");
        }
        assertEquals(gold, Play.num("BattleUnit.gold"));
        assertEquals(level, Play.num("BattleUnit.level"));
        assertEquals(0, Play.num("GameState.bonusPending"));
        assertEquals(0, Play.num("GameScreen.bags.0.count"));
        assertEquals("", Play.exceptions());
    }
}
