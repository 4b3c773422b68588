import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that draws item details and the skill cell grid. Layout is centred on centerX/centerY,
 * which are half the screen size taken once at class load (a 240x320 screen gives 120,160).
 */
public class GameScreen implements Runnable, CommandListener
{
    private static Sprite[] sprites;
    private static GameState caption;
    public boolean isActive;
    public static boolean ready = false;
    public int scrollX;
    public int[] highScores;
    private static ItemList[] innerSlots = new ItemList[4];
    public static ItemList[] enemySlots = new ItemList[4];
    private static ItemList[] activeGroups_ = null;
    public static int currentTab = 0;
    private Image[] icons = new Image[5];
    public static int centerX = GameCanvas.screenWidth >> 1;
    public static int centerY = GameCanvas.screenHeight >> 1;
    public static int bodyFrame = 11;
    public static int coinCount;
    public static Item currentPanel = null;
    public static Sprite backgroundSprite;
    private static Sprite cursorSprite2;
    private static boolean isLoaded;
    public static final Font smallFont;
    private static byte[] saveBuffer;
    private Sprite menuSprite;
    private static String label;
    private static int dialogOffsetY;
    private static int dialogOffsetW;
    private static int scrollX3;
    private int bufferLength;
    private static final int[] cellColumns;
    private static final int[] cellTileIds;
    private int cellX2;
    private int cellY2;
    private static boolean compactMode;
    private int effectIndex;

    /**
     * Draws the item at index coinCount of the list for the current tab. In full mode it draws
     * line by line; in compact mode it builds one colour-tagged string and hands it to
     * drawDetailText.
     */
    private void drawItemDetails(final Graphics g, final ItemList[] array) {
        final Item item = (Item)array[GameScreen.currentTab].get(GameScreen.coinCount);
        String s = "";
        final int height = Font.getDefaultFont().getHeight();
        int n = GameScreen.centerX;
        int n2 = GameScreen.centerY - 100;
        // n3 and n4 are the two colours passed to drawOutlined, both 0xFFFFFF (white) by default.
        // A rarity above 7 matches no branch below, so it keeps white and an empty quality label.
        int n3 = 16777215;
        int n4 = 16777215;
        String s2 = "";
        if (!GameScreen.compactMode) {
            // Rarity bands are 1-2, 3-4, 5-6 and exactly 7, each with its own label and colour.
            if (item.rarity <= 2) {
                s = "\u666e\u901a";
                n4 = 0;
                n3 = 16777215;
            }
            else if (item.rarity <= 4) {
                s = "\u4f18\u79c0";
                n4 = 16777215;
                n3 = 39423;
            }
            else if (item.rarity <= 6) {
                s = "\u7a00\u6709";
                n4 = 16777215;
                n3 = 13382604;
            }
            else if (item.rarity == 7) {
                s = "\u53f2\u8bd7";
                n4 = 16777215;
                n3 = 16763904;
            }
            String str = item.name;
            if (item.upgradeLevel != 0) {
                str = new StringBuffer().append(str).append(" +").append(item.upgradeLevel).toString();
            }
            // Any divineLevel of 0 or more overrides the rarity label and colours set above.
            // Compact mode uses a different test, divineLevel above 99.
            if (item.divineLevel >= 0) {
                s = "\u8d85\u795e\u5668";
                n4 = 16777215;
                n3 = 16711680;
            }
            // Anchor 33 is BOTTOM|HCENTER, so y is the bottom of the line. Each following line
            // moves down by one default-font height.
            TextUtil.drawOutlined(g, str, n, n2, 33, n4, n3);
            n2 += height;
            g.setColor(16777215);
            g.drawString(new StringBuffer().append("\u4eba\u7269\u7b49\u7ea7\u9700\u6c42\uff1a").append(item.requiredLevel).toString(), n, n2, 33);
            n2 += height;
            final int labelWidth = TextUtil.stringWidth("\u54c1\u8d28");
            // Anchor 40 (BOTTOM|RIGHT) ends the label just left of n - labelWidth. The value at
            // anchor 36 (BOTTOM|LEFT) starts at that same x, so the two meet.
            g.drawString("\u54c1\u8d28\uff1a", n - labelWidth, n2, 40);
            TextUtil.drawOutlined(g, s, n - labelWidth, n2, 36, n4, n3);
            TextUtil.stringWidth(s);
            if (item.type == 0) {
                s = "\u7c7b\u578b\uff1a\u5251";
            }
            else if (item.type == 1) {
                s = "\u7c7b\u578b\uff1a\u67aa";
            }
            else if (item.type == 2) {
                s = "\u7c7b\u578b\uff1a\u9b42\u77f3";
            }
            else if (item.type == 3) {
                s = "\u7c7b\u578b\uff1a\u56de\u590d\u836f";
            }
            g.setColor(16777215);
            g.drawString(s, n + TextUtil.charWidth, n2, 36);
            n2 += height;
            g.drawString(new StringBuffer().append("\u653b\u51fb\u529b\uff1a+").append(item.attack).toString(), n, n2, 33);
            g.setColor(9625088);
            g.drawString("\u53ef\u5347\u7ea7\u7b49\u7ea7\uff1a", n, n2 += height, 33);
            // One row per rarity point, so an item of rarity 5 lists upgrade rows 1 to 5.
            // bonusTypes and bonusValues must hold at least rarity entries.
            for (int i = 0; i < item.rarity; ++i) {
                // levels not reached yet are drawn grey
                if (item.upgradeLevel - 1 < i) {
                    g.setColor(8421504);
                }
                else {
                    g.setColor(16777215);
                }
                String s3 = "";
                // The switch key is bonusTypes + 1, while the compact branch switches on
                // bonusTypes directly. Keep this in mind when adding a bonus type.
                switch (item.bonusTypes[i] + 1) {
                    case 0: {
                        s3 = new StringBuffer().append(i + 1).append(":\u9632\u5fa1+").append(item.bonusValues[i]).toString();
                        break;
                    }
                    case 1: {
                        s3 = new StringBuffer().append(i + 1).append(":\u8840\u91cf+").append(TextUtil.formatPercent(item.bonusValues[i])).toString();
                        break;
                    }
                    case 2: {
                        s3 = new StringBuffer().append(i + 1).append(":\u66b4\u51fb+").append(TextUtil.formatPercent(item.bonusValues[i])).toString();
                        break;
                    }
                    case 3: {
                        s3 = new StringBuffer().append(i + 1).append(":\u95ea\u907f+").append(TextUtil.formatPercent(item.bonusValues[i])).toString();
                        break;
                    }
                    case 4: {
                        s3 = new StringBuffer().append(i + 1).append(":\u84dd\u91cf+").append(TextUtil.formatPercent(item.bonusValues[i])).toString();
                        break;
                    }
                    case 5: {
                        s3 = new StringBuffer().append(i + 1).append(":\u547d\u4e2d+").append(TextUtil.formatPercent(item.bonusValues[i])).toString();
                        break;
                    }
                    case 6: {
                        s3 = new StringBuffer().append(i + 1).append(":\u653b\u51fb+").append(item.bonusValues[i]).toString();
                        break;
                    }
                    case -1: {
                        s3 = new StringBuffer().append(i + 1).append(":\u653b\u51fb+").append(item.bonusValues[i]).toString();
                        break;
                    }
                    default: {
                        new StringBuffer().append(i + 1).append(":\u65e0").toString();
                        // Unknown types skip the row entirely. n2 is not advanced, so no blank gap
                        // is left.
                        continue;
                    }
                }
                // Rows start one five-character label width left of centre, so they line up under
                // each other.
                g.drawString(s3, n - TextUtil.stringWidth("\u4e94\u4e2a\u4e2d\u6587\u5b57"), n2 += height, 36);
                g.setColor(16777215);
                // Rows 3, 5 and 7 (i = 2, 4, 6) map to socket 0, 1 and 2 through i / 2 - 1.
                // sockets and socketActive therefore need at least three entries for a rarity 7
                // item.
                switch (i) {
                    case 2:
                    case 4:
                    case 6: {
                        // every second level from the third one holds a soul stone socket
                        final int n5 = i / 2 - 1;
                        // The socket frame is drawn even when the socket is empty or inactive. The
                        // stone icon is drawn only when both conditions hold.
                        Sprite.drawFrame(GameScreen.backgroundSprite.image, g, (GameCanvas.screenWidth >> 1) + 55, n2 - 2, 152, -1, 0, false, false);
                        if (item.socketActive[n5] && item.sockets[n5] != null) {
                            this.effectIndex = item.sockets[n5].iconId;
                            final Resources resources = Resources.icons[7][this.effectIndex];
                            resources.draw(g, (GameCanvas.screenWidth >> 1) + 55 - 8, n2 - 18);
                        }
                        break;
                    }
                }
            }
            // Only rarity 7 or higher has the hidden attribute, stored at index 7. It is shown
            // only once socket 2 is active and filled; otherwise a placeholder is shown.
            if (item.rarity > 6) {
                String s4 = "\u9690\u85cf\u5c5e\u6027\uff1a";
                if (item.socketActive[2] && item.sockets[2] != null) {
                    s4 = new StringBuffer().append(s4).append(Item.bonusNames[item.bonusTypes[7]]).toString();
                    // Bonus types 1 and 7 are shown as percentages here; other types are shown as
                    // plain numbers.
                    if (item.bonusTypes[7] == 1 || item.bonusTypes[7] == 7) {
                        s4 = new StringBuffer().append(s4).append("+").append(TextUtil.formatPercent(item.bonusValues[7])).toString();
                    }
                    else {
                        s4 = new StringBuffer().append(s4).append("+").append(item.bonusValues[7]).toString();
                    }
                }
                else {
                    s4 += "\uff1f \uff08\u672a\u6fc0\u6d3b\uff09";
                }
                g.setColor(2203078);
                g.drawString(s4, n, n2 += height, 33);
                g.setColor(11956769);
            }
            String s5 = "\u9b42\u77f3\u7279\u6548\uff1a";
            // Sockets fill from index 0, so the first null ends the list. Effect types 1, 7 and 8
            // are plain numbers; all others are percentages.
            for (int j = 0; j < item.sockets.length; ++j) {
                if (item.sockets[j] == null) {
                    break;
                }
                if (item.sockets[j].effectType != 1 && item.sockets[j].effectType != 7 && item.sockets[j].effectType != 8) {
                    s5 = new StringBuffer().append(s5).append(Item.effectNames[item.sockets[j].effectType]).append("+").append(TextUtil.formatPercent(item.sockets[j].effectValue)).append(" ").toString();
                }
                else {
                    s5 = new StringBuffer().append(s5).append(Item.effectNames[item.sockets[j].effectType]).append("+").append(item.sockets[j].effectValue).append(" ").toString();
                }
            }
            if (item.sockets[0] != null) {
                // scroll the soul stone effects line through a 140 pixel wide clip
                ++this.bufferLength;
                this.bufferLength = (this.bufferLength >= s5.length() * TextUtil.charWidth) ? -140 : this.bufferLength;
                // The clip set here is not reset in this method, so callers must restore their own
                // clip afterwards.
                g.setClip(n + GameScreen.scrollX3, n2 + height - 20, 140, 20);
                g.drawString(s5, n + GameScreen.scrollX3 - this.bufferLength, n2 + height, 36);
            }
        }
        else {
            if (item.rarity <= 2) {
                s = "\u666e\u901a";
                n3 = 16777215;
            }
            else if (item.rarity <= 4) {
                s = "\u4f18\u79c0";
                n3 = 39423;
            }
            else if (item.rarity <= 6) {
                s = "\u7a00\u6709";
                n3 = 13382604;
            }
            else if (item.rarity == 7) {
                s = "\u53f2\u8bd7";
                n3 = 16763904;
            }
            String s6 = item.name;
            if (item.upgradeLevel != 0) {
                s6 = new StringBuffer().append(s6).append(" +").append(item.upgradeLevel).toString();
            }
            // Compact mode gathers every line into s2 with wrapColored so drawDetailText can lay
            // them out together. Above 99, red replaces the rarity colour and label.
            if (item.divineLevel > 99) {
                s2 += wrapColored(16711680, s6);
                s2 += wrapColored(16777215, new StringBuffer().append("\u4eba\u7269\u7b49\u7ea7\u9700\u6c42\uff1a").append(item.requiredLevel).toString());
                s2 += wrapColored(16711680, "\u54c1\u8d28\uff1a\u8d85\u795e\u5668");
            }
            else {
                s2 += wrapColored(n3, s6);
                s2 += wrapColored(16777215, new StringBuffer().append("\u4eba\u7269\u7b49\u7ea7\u9700\u6c42\uff1a").append(item.requiredLevel).toString());
                s2 += wrapColored(n3, new StringBuffer().append("\u54c1\u8d28\uff1a").append(s).toString());
            }
            if (item.type == 0) {
                s = "\u7c7b\u578b\uff1a\u5251";
            }
            else if (item.type == 1) {
                s = "\u7c7b\u578b\uff1a\u67aa";
            }
            else if (item.type == 2) {
                s = "\u7c7b\u578b\uff1a\u9b42\u77f3";
            }
            else if (item.type == 3) {
                s = "\u7c7b\u578b\uff1a\u56de\u590d\u836f";
            }
            s2 += wrapColored(16777215, s);
            s2 += wrapColored(16777215, new StringBuffer().append("\u653b\u51fb\u529b\uff1a+").append(item.attack).toString());
            s2 += wrapColored(9625088, "\u53ef\u5347\u7ea7\u7b49\u7ea7\uff1a");
            // Same rows as the full view, but rows not reached yet only change colour. No socket
            // icons are drawn in this view.
            for (int k = 0; k < item.rarity; ++k) {
                int n6;
                if (item.upgradeLevel - 1 < k) {
                    n6 = 8421504;
                }
                else {
                    n6 = 16777215;
                }
                String s11 = "";
                switch (item.bonusTypes[k]) {
                    case 0: {
                        s11 = new StringBuffer().append(k + 1).append(":\u9632\u5fa1+").append(item.bonusValues[k]).toString();
                        break;
                    }
                    case 1: {
                        s11 = new StringBuffer().append(k + 1).append(":\u8840\u91cf+").append(TextUtil.formatPercent(item.bonusValues[k])).toString();
                        break;
                    }
                    case 2: {
                        s11 = new StringBuffer().append(k + 1).append(":\u66b4\u51fb+").append(TextUtil.formatPercent(item.bonusValues[k])).toString();
                        break;
                    }
                    case 3: {
                        s11 = new StringBuffer().append(k + 1).append(":\u95ea\u907f+").append(TextUtil.formatPercent(item.bonusValues[k])).toString();
                        break;
                    }
                    case 4: {
                        s11 = new StringBuffer().append(k + 1).append(":\u84dd\u91cf+").append(TextUtil.formatPercent(item.bonusValues[k])).toString();
                        break;
                    }
                    case 5: {
                        s11 = new StringBuffer().append(k + 1).append(":\u547d\u4e2d+").append(TextUtil.formatPercent(item.bonusValues[k])).toString();
                        break;
                    }
                    case 6: {
                        s11 = new StringBuffer().append(k + 1).append(":\u653b\u51fb+").append(item.bonusValues[k]).toString();
                        break;
                    }
                    case -1: {
                        s11 = new StringBuffer().append(k + 1).append(":\u653b\u51fb+").append(item.bonusValues[k]).toString();
                        break;
                    }
                    default: {
                        new StringBuffer().append(k + 1).append(":\u65e0").toString();
                        continue;
                    }
                }
                // Each row goes in with its own colour: grey if not reached, otherwise white.
                s2 += wrapColored(n6, s11);
            }
            if (item.rarity > 6) {
                String s12 = "";
                if (item.socketActive[2] && item.sockets[2] != null) {
                    s12 = new StringBuffer().append(s12).append("\u9690\u85cf\u5c5e\u6027\uff1a").append(Item.bonusNames[item.bonusTypes[7]]).toString();
                    if (item.bonusTypes[7] == 1 || item.bonusTypes[7] == 7) {
                        s12 = new StringBuffer().append(s12).append("+").append(TextUtil.formatPercent(item.bonusValues[7])).toString();
                    }
                    else {
                        s12 = new StringBuffer().append(s12).append("+").append(item.bonusValues[7]).toString();
                    }
                }
                else {
                    s12 += "\u9690\u85cf\u5c5e\u6027\uff1a\uff1f \uff08\u672a\u6fc0\u6d3b\uff09";
                }
                s2 += wrapColored(2203078, s12);
            }
            String s13 = "\u9b42\u77f3\u7279\u6548\uff1a";
            for (int l = 0; l < item.sockets.length; ++l) {
                if (item.sockets[l] == null) {
                    break;
                }
                if (item.sockets[l].effectType != 1 && item.sockets[l].effectType != 7 && item.sockets[l].effectType != 8) {
                    s13 = new StringBuffer().append(s13).append(Item.effectNames[item.sockets[l].effectType]).append("+").append(TextUtil.formatPercent(item.sockets[l].effectValue)).append(" ").toString();
                }
                else {
                    s13 = new StringBuffer().append(s13).append(Item.effectNames[item.sockets[l].effectType]).append("+").append(item.sockets[l].effectValue).append(" ").toString();
                }
            }
            // The effects line is added only when at least one socket is filled. Unlike the full
            // view, it does not scroll.
            if (item.sockets[0] != null) {
                s2 += wrapColored(11956769, s13);
            }
            this.drawDetailText(g, s2, "<<\u6b66\u5668\u8be6\u60c5>>", n, n2, item);
        }
    }
    
    /**
     * Draws 15 skill cells in a 5-column grid of 27-pixel cells. The grid is placed relative to
     * the screen centre plus dialogOffsetY/dialogOffsetW.
     */
    private void drawCellGrid(final Graphics g) {
        g.setColor(255);
        for (int i = 0; i < 15; ++i) {
            // cellColumns holds a cell position p, giving column p % 5 and row p / 5. For example,
            // p = 7 is column 2, row 1, an offset of (54, 27).
            this.cellX2 = GameScreen.centerX + GameScreen.dialogOffsetY + GameScreen.cellColumns[i] % 5 * 27;
            this.cellY2 = GameScreen.centerY + GameScreen.dialogOffsetW + GameScreen.cellColumns[i] / 5 * 27;
            // cellTileIds are 1-based skill numbers, so 1 selects skills[0].
            final Skill skill = BattleUnit.skills[GameScreen.cellTileIds[i] - 1];
            final Resources resources = Resources.icons[7][skill.targetId];
            resources.draw(g, this.cellX2 + 1, this.cellY2 + 1);
            if (skill != null) {
                final String text = new StringBuffer().append(skill.level).append("").toString();
                // The level number is drawn as digit frames from backgroundSprite, 9 pixels below
                // the icon's top-left corner.
                Resources.drawDigits(g, GameScreen.backgroundSprite.image, 70, text, this.cellX2 + 1, this.cellY2 + 8 + 2, 1, 5);
            }
            // Level-0 skills get an extra overlay icon, but only while a player exists in the
            // current scene.
            if (skill.level == 0 && null != GameScene.current.player) {
                BattleUnit.drawIcon(g, this.cellX2 + 1, this.cellY2 + 1, 16);
            }
        }
    }
}
