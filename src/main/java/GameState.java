/*
 * Runs the paid-product popup. init builds four products, each with an id that picks its offer
 * text and a count of SMS messages it needs, and reads the portal and download URLs from the app
 * properties. show puts the current product, GameScreen.popup, back on its offer. update turns a
 * confirm key into purchase and a back key into closing the screen, and paint draws the lines for
 * the product's status. sentCount survives a failed send, so a later purchase carries on from the
 * first unsent message.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The purchasable products (gold and soul pack, god-weapon pack, level purchase, full-game
 * activation) and the text colours. The SMS itself goes to the billing service (SmsBilling).
 */
public class GameState {

    /**
     * Indexed by the leading digit of each text line; entry 1 also colours the soft-key labels.
     */
    public static int[] colors = {0xFFFF00, 0xFFFFFF, 0x00FF00, 0xFF0000, 0xFF9900, 0x00CCFF};
    /**
     * Rows are picked by product id, except row 3, shown after a failed send; init creates no
     * product with id 3.
     */
    public static String[][] texts = {
        {"1金币红魂包", "4每条%M元，需发送%B条短信"},
        {"1%A级神器大礼包", "4每条%M元，需发送%B条短信"},
        {"1等级提升5级", "4每条%M元，需发送%B条短信"},
        {"3短信发送失败"},
        {"1正版激活游戏", "4每条%M元，需发送%B条短信"}};
    public static int price = 2;
    public static int displayMode;
    public static int loadStep;
    public static int progress;
    public static int splashStyle;
    public static String helpText = "游戏商城的道具和正版激活通过短信购买。";
    public static boolean isPortal;
    public static String portalUrl;
    public static String downloadUrl;
    public static GameScene scene;
    public static boolean bonusPending;

    private int id;
    public boolean enabled;
    public boolean unlocked;
    public boolean isFinished;
    public int status;
    public int step;
    public int stage;
    public int position;
    public int sentCount;
    public int requiredCount;

    private GameState(int id, int requiredCount) {
        this.id = id;
        this.requiredCount = requiredCount;
    }

    public static void init() {
        GameScreen.baseState = new GameState(0, 1);
        GameScreen.heroStatus = new GameState(1, 2);
        GameScreen.pet = new GameState(2, 1);
        GameScreen.dialogTarget = new GameState(4, 2);
        portalUrl = Main.instance.getAppProperty("Portal-Url");
        downloadUrl = Main.instance.getAppProperty("Download-Url");
        isPortal = portalUrl != null;
    }

    /** Shows the offer of the current product (GameScreen.popup). */
    public static void show() {
        GameScreen.popup.status = 0;
    }

    /** Sends the current product's SMS; when all are paid the product is bought and closed. */
    public static void purchase() {
        GameState product = GameScreen.popup;
        // Stops at the first failed send with status 1 and keeps sentCount, so the next purchase
        // resumes there.
        while (product.sentCount < product.requiredCount) {
            if (!SmsBilling.send(product.id)) {
                product.status = 1;
                return;
            }
            product.sentCount++;
        }
        // Status 2 hides the confirm label, and the reward below depends on the id.
        product.status = 2;
        product.sentCount = 0;
        product.enabled = product.unlocked = product.isFinished = true;
        GameCanvas.instance.currentScreen.isActive = false;
        if (product.id == 0) {
            bonusPending = true;
        } else if (product.id == 1) {
            GameScreen.fillSlots(20, 25, false);
        } else if (product.id == 2) {
            // Raises the hero five levels, capped at 100: level 97 becomes 100.
            GameScene.current.player.setLevel(Math.min(100, BattleUnit.level + 5));
        }
    }

    /** Keys while the product is shown: confirm an offer, or close. */
    public void update() {
        int keys = GameCanvas.keyState;
        GameCanvas.keyState = 0;
        // Bits 0x60 confirm only while the offer shows; otherwise any 0xE0 bit, which includes
        // them, closes the screen.
        if ((keys & 0x60) != 0 && this.status == 0) {
            purchase();
        } else if ((keys & 0xE0) != 0) {
            GameCanvas.instance.currentScreen.isActive = false;
        }
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setFont(TextRenderer.font);
        String[] lines = texts[this.status == 1 ? 3 : this.id];
        int y = 60;
        for (int i = 0; i < lines.length; i++) {
            g.setColor(colors[lines[i].charAt(0) - '0']);
            String text = ListNode.replace(lines[i].substring(1), "%M", "" + price);
            // 20 per pack step: packCursor 1 shows 40.
            text = ListNode.replace(text, "%A", "" + (GameScreen.packCursor + 1) * 20);
            // %B is the number of messages still unsent: requiredCount 2 with one sent shows 1.
            g.drawString(ListNode.replace(text, "%B", "" + (this.requiredCount - this.sentCount)), GameCanvas.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += TextRenderer.lineHeight;
        }
        g.setColor(colors[1]);
        if (this.status == 0) {
            g.drawString("确定", 3, GameCanvas.screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
        }
        g.drawString("返回", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
