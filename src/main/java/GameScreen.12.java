import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen implements Runnable, CommandListener {
    
    private static Sprite[] sprites;
    private static boolean loaded = false;
    private static GameState gameState;
    public boolean isActive;
    public static boolean ready = false;
    
    public int scrollX;
    public int scrollOffset2;
    public int[] highScores;
    public static ItemList enemyParty = new ItemList();
    private static ItemList[] innerSlots = new ItemList[4];
    public static ItemList[] enemySlots = new ItemList[4];
    
    public static int centerX = GameCanvas.screenWidth >> 1;
    public static int centerY = GameCanvas.screenHeight >> 1;
    
    public static Sprite backgroundSprite;
    public static Sprite cursorSprite;
    
    private static boolean isLoaded;
    public static final Font smallFont;
    public static final Font largeFont;
    private static byte[] saveBuffer;
    public static byte fontHeight;
    public static byte lineHeight;
    private static int mode;
    public boolean needsRedraw;
    private static String label;
    private static boolean hasBackup;
    
    public int screenWidth;
    public int baseline;
    public byte displayY;
    public boolean autoplay;
    private byte[] itemTypes;
    private String[] labels;
    private String[][] itemLines;
    private Resources[] icons2;
    public Resources[] arrows;
    private int[] alphas;
    private static byte currentScene;
    private byte rowCount;
    private int cellX;
    private int selectedRow;
    private int gridCols;
    private int contentY;
    private int padding;
    private int marginY;
    private int barWidth;
    private int pageIndex2;
    private boolean isMultiLine;
    private boolean canContinue;
    private static final String[] labels2;
    public static int mainCursor;
    public static int confirmCursor;
    public static int shopCursor;
    public static GameState itemOne;
    public static GameState heroStatus;
    public static GameState pet;
    public static GameState dialogTarget;
    public static GameState activeScreen;
    private static String[] purchaseNames;
    public static int packCursor;
    private static String statusText;
    public static String dialogTitle;
    public static boolean isAdShown;
    public static boolean isRated;
    public static boolean endGameFlag;
    public static byte lastResult;
    
    // Draws the rows by their item type and returns the y below the last row.
    private int drawRows(Graphics graphics) {
        boolean isFirst = true;
        int drawY = displayY;
        int visibleEnd = gridCols + cellX;
        int textIndex = 0;
        graphics.setFont(smallFont);
        // In autoplay the list starts at a fixed offset above the centre instead of displayY.
        if (autoplay) {
            drawY = centerY - 110;
        }
        int arrowShown = 0;
        for (int row = 0; row < rowCount; row++) {
            switch (itemTypes[row]) {
                case 0:
                    if (icons2[row] != null) {
                        icons2[row].draw(graphics, screenWidth - icons2[row].width >> 1, drawY);
                    }
                    if (icons2[row] != null) {
                        drawY += icons2[row].height;
                    }
                    drawY += 4;
                    break;
                case 3:
                    graphics.setColor(15654382);
                    if (itemLines[row] != null) {
                        int start = 0;
                        int end = itemLines[row].length;
                        // Paging of multi-line rows: the lines shown are [pageIndex2 * barWidth,
                        // pageIndex2 * barWidth + barWidth), with the end clamped to the line
                        // count. For example, barWidth 3 and page 2 give lines 6 to 8. When
                        // isMultiLine is false, every line is drawn.
                        if (isMultiLine && (end = (start = pageIndex2 * barWidth) + barWidth) > itemLines[row].length) {
                            end = itemLines[row].length;
                        }
                        for (int k = start; k < end; k++) {
                            TextRenderer.drawText(graphics, itemLines[row][k], screenWidth >> 1, drawY + baseline - 1, 17, 0, 16777215);
                            drawY += lineHeight;
                        }
                    } else if (labels[row] != null) {
                        graphics.setFont(smallFont);
                        // Only the first label-only type 3 row gets a shadow. It is drawn 1 pixel
                        // left in the large font, and then drawn again in the small font over it.
                        if (isFirst) {
                            isFirst = false;
                            graphics.setColor(-11903629);
                            graphics.setFont(largeFont);
                            graphics.drawString(labels[row], (screenWidth >> 1) - 1, drawY + baseline + 1 - 1, 17);
                            graphics.setColor(-5459259);
                        }
                        graphics.drawString(labels[row], screenWidth >> 1, drawY + baseline - 1, 17);
                        drawY += lineHeight;
                    }
                    drawY += 4;
                    break;
                case 4:
                    // The divider spans 100/255 of the width, centred. For example, a width of 240
                    // gives barW 94 and barX 73.
                    int barW = screenWidth * 100 / 255;
                    int barX = screenWidth - barW >> 1;
                    int barY = drawY + 2;
                    graphics.setColor(-1);
                    graphics.drawLine(barX, barY, barX + barW, barY);
                    drawY += 4;
                    break;
                case 5:
                    drawY += 2;
                    break;
                default:
                    // textIndex counts only default-type rows, so selectedRow indexes those rows
                    // and not all rows.
                    if (textIndex == selectedRow) {
                        // Records the selected row's y and its label width. contentY takes this y
                        // only once, on the first draw after isLoaded is set.
                        padding = drawY;
                        if (isLoaded) {
                            contentY = padding;
                            isLoaded = false;
                        }
                        marginY = smallFont.stringWidth(labels[row]);
                    }
                    // Only rows whose textIndex lies between gridCols and visibleEnd, both
                    // inclusive, are drawn. That window holds cellX + 1 rows. A hidden row
                    // subtracts 4 here to cancel the 4 added after the switch, so it takes up no
                    // height.
                    if (textIndex < gridCols || textIndex > visibleEnd) {
                        drawY -= 4;
                        // The up arrow is drawn once, above the first visible row, and only when
                        // rows are hidden above the window.
                        if (textIndex < gridCols && arrowShown == 0) {
                            arrowShown = 1;
                            arrows[1].draw(graphics, screenWidth - arrows[1].width >> 1, drawY - arrows[1].height - 3);
                        }
                        if (textIndex > visibleEnd) {
                            arrowShown = 1;
                            // The down arrow is centred using the width of arrows[1], not
                            // arrows[0].
                            arrows[0].draw(graphics, screenWidth - arrows[1].width >> 1, drawY + 3);
                        }
                    } else {
                        int value;
                        // An alpha of 255 draws an equal grey (white). Any other value gives a
                        // bluish tint, with red = value - 37 and green = value - 48, each clamped
                        // at 0. For example, 40 gives (3, 0, 40).
                        if ((value = alphas[textIndex]) != 255) {
                            int red;
                            if ((red = value - 37) < 0) {
                                red = 0;
                            }
                            int green;
                            if ((green = value - 48) < 0) {
                                green = 0;
                            }
                            graphics.setColor(red, green, value);
                        } else {
                            graphics.setColor(value, value, value);
                        }
                        graphics.drawString(labels[row], screenWidth >> 1, drawY + baseline - 1, 17);
                        drawY += fontHeight;
                        // A text row directly followed by a type 3 row is pulled up 8 pixels, so
                        // the two sit closer together.
                        if (row != rowCount - 1 && itemTypes[row + 1] == 3) {
                            drawY -= 8;
                        }
                    }
                    textIndex++;
                    break;
            }
            // Every row adds 4 more here, on top of any spacing added inside its case.
            drawY += 4;
        }
        return drawY;
    }
    
    private void handleConfirmKey(int action) {
        // Actions 0 and 2 move up, 1 and 3 move down, 4 confirms, and 5 goes back. Every path,
        // including the early returns, wraps the cursor within 0 to 1.
        switch (action) {
            case 0:
                confirmCursor--;
                break;
            case 1:
                confirmCursor++;
                break;
            case 2:
                confirmCursor--;
                break;
            case 3:
                confirmCursor++;
                break;
            case 4:
                switch (confirmCursor) {
                    case 0:
                        if (!dialogTarget.unlocked) {
                            setMenuState((byte) 50, false);
                            confirmCursor = confirmCursor >= 2 ? 0 : confirmCursor;
                            confirmCursor = confirmCursor < 0 ? 1 : confirmCursor;
                            return;
                        }
                        setMenuState((byte) 44, false);
                        confirmCursor = confirmCursor >= 2 ? 0 : confirmCursor;
                        confirmCursor = confirmCursor < 0 ? 1 : confirmCursor;
                        return;
                    case 1:
                        ((GameScene) this).updateScrollOffset();
                        confirmCursor = confirmCursor >= 2 ? 0 : confirmCursor;
                        confirmCursor = confirmCursor < 0 ? 1 : confirmCursor;
                        return;
                    default:
                        confirmCursor = confirmCursor >= 2 ? 0 : confirmCursor;
                        confirmCursor = confirmCursor < 0 ? 1 : confirmCursor;
                        return;
                }
            case 5:
                ((GameScene) this).updateSliderIcon();
                break;
        }
        confirmCursor = confirmCursor >= 2 ? 0 : confirmCursor;
        confirmCursor = confirmCursor < 0 ? 1 : confirmCursor;
    }
    
    private void handleMainMenuKey(int action) {
        switch (action) {
            case 0:
                mainCursor--;
                break;
            case 1:
                mainCursor++;
                break;
            case 2:
                mainCursor--;
                break;
            case 3:
                mainCursor++;
                break;
            case 4:
                switch (mainCursor) {
                    case 0:
                        // With no saved record, this saves at once and shows floating text above
                        // the player. If a record already exists, it opens scene 49 instead.
                        if (!hasSavedRecord()) {
                            saveGame();
                            Sprite.spawnText((byte) 9, GameScene.current.player.posX, GameScene.current.player.posY + 51200, 20, -50, "\u5b58\u6863\u6210\u529f");
                            ((GameScene) this).updateScrollOffset();
                            break;
                        }
                        setMenuState((byte) 49, true);
                        break;
                    case 1:
                        ((GameScene) this).updateScrollOffset();
                        break;
                    case 2:
                        setMenuState((byte) 34, true);
                        break;
                    case 3:
                        setMenuState((byte) 11, true);
                        break;
                    case 4:
                        loaded = false;
                        setMenuState((byte) 42, true);
                        backgroundSprite.setAnimation(34, 5, true, true);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                ((GameScene) this).updateScrollOffset();
                break;
        }
        // The cursor wraps over the labels2 entries.
        mainCursor = mainCursor >= labels2.length ? 0 : mainCursor;
        mainCursor = mainCursor < 0 ? labels2.length - 1 : mainCursor;
    }
    
    private static boolean hasSavedRecord() {
        try {
            RecordStore store;
            // Opening with create set to true makes a missing store empty, so this returns false
            // rather than throwing not-found. Any store error also yields false.
            if ((store = RecordStore.openRecordStore("player", true)).getNumRecords() <= 0) {
                return false;
            }
            return true;
        } catch (RecordStoreFullException e1) {
            RecordStoreFullException e2 = e1;
            e1.printStackTrace();
        } catch (RecordStoreNotFoundException e1) {
            RecordStoreNotFoundException e2 = e1;
            e1.printStackTrace();
        } catch (RecordStoreException e1) {
            RecordStoreException e2 = e1;
            e1.printStackTrace();
        }
        return false;
    }
    
    private static void drawShopMenu(Graphics graphics) {
        int top = centerY - 50;
        graphics.setFont(TextRenderer.font);
        if (backgroundSprite != null) {
            Sprite.drawPanel(backgroundSprite.frameData, graphics, centerX, centerY, 182, 0, 0, false, false);
        }
        graphics.setColor(16711680);
        TextRenderer.drawText(graphics, "\u6e38\u620f\u5546\u57ce", centerX, top, 33, 0, GameState.colors[0]);
        graphics.setColor(16711680);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(GameState.colors[1]);
        // Each purchase line sits one line height plus 10 lower, and the marker uses the same step
        // from shopCursor.
        for (int i = 0; i < purchaseNames.length; i++) {
            TextRenderer.drawText(graphics, purchaseNames[i], centerX, top + (i + 1) * (TextRenderer.lineHeight + 10), 33, 0, GameState.colors[1]);
        }
        backgroundSprite.draw(graphics, centerX, top + (1 + shopCursor) * (TextRenderer.lineHeight + 10), false, false, false);
    }
    
    private void handleShopKey(int action) {
        switch (action) {
            case 0:
                shopCursor--;
                break;
            case 1:
                shopCursor++;
                break;
            case 2:
                shopCursor--;
                break;
            case 3:
                shopCursor++;
                break;
            case 4:
                switch (shopCursor) {
                    case 0:
                        itemOne.step = 0;
                        GameScreen.activeScreen = itemOne;
                        GameScreen.activeScreen.step = 0;
                        ((GameScreen) GameScene.current).isActive = !((GameScreen) GameScene.current).isActive;
                        GameScreen.dialogTitle = "\u91d1\u5e01\u7ea2\u9b42\u5305";
                        break;
                    case 1:
                        if (GameScreen.heroStatus.unlocked) {
                            mode = 1;
                            setMenuState((byte) 52, false);
                            break;
                        }
                        GameScreen.activeScreen = GameScreen.heroStatus;
                        GameScreen.activeScreen.step = 0;
                        setMenuState((byte) 46, false);
                        GameScreen.dialogTitle = "\u6ee1\u7ea7\u795e\u5668\u5927\u793c\u5305";
                        break;
                    case 2:
                        // Levels 96 to 99 and level 100 each open scene 52 with their own mode,
                        // unless that scene is already current. Any other level goes to the pet
                        // offer.
                        if (BattleUnit.level > 95 && BattleUnit.level < 100 && currentScene != 52) {
                            mode = 2;
                            setMenuState((byte) 52, false);
                            break;
                        }
                        if (BattleUnit.level != 100 || currentScene == 52) {
                            GameScreen.activeScreen = pet;
                            GameScreen.activeScreen.step = 0;
                            ((GameScreen) GameScene.current).isActive = !((GameScreen) GameScene.current).isActive;
                            GameScreen.dialogTitle = "\u7b49\u7ea7\u63d0\u5347";
                            break;
                        }
                        mode = 3;
                        setMenuState((byte) 52, false);
                        break;
                }
                if (this.isActive) {
                    GameState.purchase();
                    break;
                }
                break;
            case 5:
                ((GameScene) this).updateScrollOffset();
                ((GameScene) this).updateScrollOffset();
                break;
        }
        // The cursor wraps within the three shop options 0 to 2.
        shopCursor = shopCursor >= 3 ? 0 : shopCursor;
        shopCursor = shopCursor < 0 ? 2 : shopCursor;
    }
    
    private void handlePackKey(int action) {
        switch (action) {
            case 0:
                packCursor--;
                break;
            case 1:
                packCursor++;
                break;
            case 2:
                packCursor--;
                break;
            case 3:
                packCursor++;
                break;
            case 4:
                setMenuState((byte) 46, false);
                break;
            case 5:
                // Back returns to the remembered scene, or to 44 when none is set.
                if (-1 != lastResult) {
                    setMenuState(lastResult, false);
                    break;
                }
                setMenuState((byte) 44, false);
                break;
        }
        // The cursor wraps within the five packs 0 to 4.
        packCursor = packCursor >= 5 ? 0 : packCursor;
        packCursor = packCursor < 0 ? 4 : packCursor;
    }
    
    private void handlePurchaseKey(int action) {
        switch (action) {
            case 4:
                ((GameScreen) GameScene.current).isActive = !((GameScreen) GameScene.current).isActive;
                if (this.isActive) {
                    GameState.purchase();
                    break;
                }
                break;
            case 5:
                if (-1 != lastResult) {
                    setMenuState(lastResult, false);
                    break;
                } else {
                    setMenuState((byte) 44, false);
                    break;
                }
        }
    }
    
    /**
     * Returns to the remembered scene if there is one; otherwise, in autoplay only, it goes to 44.
     * -1 marks that no scene is remembered.
     */
    public final void clearKeys() {
        isAdShown = false;
        isRated = false;
        endGameFlag = false;
        if (-1 != lastResult) {
            setMenuState(lastResult, false);
        } else if (this.autoplay) {
            setMenuState((byte) 44, false);
        }
        lastResult = -1;
    }
    
    public static void resetKeys() {
        isAdShown = false;
        isRated = false;
        endGameFlag = false;
    }
    
    /**
     * Keeps the scene so it can be restored later. While dialogTarget is unlocked, an ad or rating
     * flag jumps to shop option 0, and the end-game flag with canContinue jumps to option 2. Both
     * go through scene 45 and return true.
     */
    public final boolean handleKeyPress(byte scene) {
        lastResult = scene;
        if ((isAdShown || isRated) && GameScreen.dialogTarget.unlocked) {
            shopCursor = 0;
            currentScene = 45;
            handleShopKey(4);
            resetKeys();
            return true;
        }
        if (endGameFlag && canContinue && GameScreen.dialogTarget.unlocked) {
            shopCursor = 2;
            currentScene = 45;
            handleShopKey(4);
            resetKeys();
            return true;
        }
        setMenuState(lastResult, false);
        resetKeys();
        return false;
    }
    
    public static void drawDialog(Graphics graphics) {
        graphics.setFont(TextRenderer.font);
        if (currentScene == 44 || currentScene == 45 || activeScreen.status == 3 || currentScene == 48 || currentScene == 52) {
            int dialog = shopCursor;
            // Status 3 forces text set 3 unless shopCursor is 4.
            if (activeScreen.status == 3 && 4 != shopCursor) {
                dialog = 3;
            }
            int top = centerY - 80;
            switch (dialog) {
                case 0:
                case 2:
                case 3:
                case 4: {
                    if (backgroundSprite != null) {
                        Sprite.drawPanel(backgroundSprite.frameData, graphics, centerX, centerY, 190, 0, 0, false, false);
                        Sprite.drawPart(graphics, backgroundSprite.frameData, 590, 0, centerX - 90, centerY + 105 + 2, false, false);
                        Sprite.drawPart(graphics, backgroundSprite.frameData, 595, 0, centerX + 75, centerY + 105 + 2, false, false);
                    }
                    int titleY = top + (-2 * TextRenderer.lineHeight + 13);
                    TextRenderer.drawText(graphics, dialogTitle, centerX, titleY, 33, 0, GameState.colors[4]);
                    int lineY = titleY + TextRenderer.lineHeight;
                    for (int n = 0; n < GameState.texts[dialog].length; n++) {
                        char charAt = GameState.texts[dialog][n].charAt(0);
                        int color = GameState.colors[Integer.parseInt(new StringBuffer().append(charAt).append("").toString())];
                        String s;
                        // Each text entry starts with one digit that indexes GameState.colors; the
                        // rest is the template. %M becomes the price.
                        String s1 = ListNode.replace(s = GameState.texts[dialog][n].substring(1), "%M", new StringBuffer().append(GameState.price).append("").toString());
                        // This phrase replacement must run before %B is substituted, because the
                        // phrase it matches still contains %B. For example, requiredCount 5 and
                        // sentCount 2 report 2 sent and 3 remaining.
                        if (activeScreen.sentCount > 0) {
                            s1 = ListNode.replace(s1, "\u9700\u53d1\u9001%B\u6761\u77ed\u4fe1", new StringBuffer().append("\u5df2\u53d1\u9001").append(activeScreen.sentCount).append("\u6761").append("\uff0c\u8fd8\u9700\u53d1\u9001").append(activeScreen.requiredCount - activeScreen.sentCount).append("\u6761\u77ed\u4fe1").toString());
                        }
                        String s2 = ListNode.replace(s1, "%B", new StringBuffer().append(activeScreen.requiredCount).append("").toString());
                        graphics.setColor(color);
                        String[] ss = TextRenderer.wrap(s2, 190);
                        for (int j = 0; j < ss.length; j++) {
                            if (null != ss[j]) {
                                graphics.drawString(ss[j], centerX - 100, lineY, 36);
                                lineY += TextRenderer.lineHeight;
                            }
                        }
                    }
                    return;
                }
                case 1: {
                    if (backgroundSprite != null) {
                        Sprite.drawPanel(backgroundSprite.frameData, graphics, centerX, centerY, 182, 0, 0, false, false);
                    }
                    int lineY;
                    int titleY2 = (lineY = top + TextRenderer.lineHeight) + TextRenderer.lineHeight;
                    TextRenderer.drawText(graphics, dialogTitle, centerX, titleY2, 33, 0, GameState.colors[0]);
                    int iconY = titleY2 + (TextRenderer.lineHeight + 10);
                    // The marker moves down one line per packCursor step, across the five packs
                    // drawn below.
                    backgroundSprite.draw(graphics, GameCanvas.screenWidth >> 1, iconY + TextRenderer.lineHeight * packCursor, false, false, false);
                    for (int k = 0; k < 5; k++) {
                        TextRenderer.drawText(graphics, new StringBuffer().append((k + 1) * 20).append("\u7ea7\u795e\u5668\u5927\u793c\u5305").toString(), centerX + 20, iconY, 33, 0, GameState.colors[1]);
                        Resources.loading[15][k].draw(graphics, centerX - 65, iconY - 20);
                        iconY += TextRenderer.lineHeight;
                    }
                    break;
                }
            }
        } else if (currentScene == 46) {
            int top = centerY - 125 + TextRenderer.lineHeight;
            if (backgroundSprite != null) {
                Sprite.drawPanel(backgroundSprite.frameData, graphics, centerX, centerY, 190, 0, 0, false, false);
                Sprite.drawPart(graphics, backgroundSprite.frameData, 590, 0, centerX - 90, centerY + 105, false, false);
                Sprite.drawPart(graphics, backgroundSprite.frameData, 595, 0, centerX + 75, centerY + 105, false, false);
            }
            TextRenderer.drawText(graphics, dialogTitle, centerX, top, 33, 0, GameState.colors[4]);
            int lineY = top + 2 * TextRenderer.lineHeight;
            for (int i = 0; i < GameState.texts[shopCursor].length; i++) {
                char charAt = GameState.texts[shopCursor][i].charAt(0);
                graphics.setColor(GameState.colors[Integer.parseInt(new StringBuffer().append(charAt).append("").toString())]);
                String s;
                String s1 = ListNode.replace(s = GameState.texts[shopCursor][i].substring(1), "%M", new StringBuffer().append(GameState.price).append("").toString());
                if (activeScreen.sentCount > 0) {
                    s1 = ListNode.replace(s1, "\u9700\u53d1\u9001%B\u6761\u77ed\u4fe1", new StringBuffer().append("\u5df2\u53d1\u9001").append(activeScreen.sentCount).append("\u6761").append("\uff0c\u8fd8\u9700\u53d1\u9001").append(activeScreen.requiredCount - activeScreen.sentCount).append("\u6761\u77ed\u4fe1").toString());
                }
                String s2 = ListNode.replace(s1, "%B", new StringBuffer().append(activeScreen.requiredCount).append("").toString());
                if (1 == shopCursor) {
                    // On the pack option, %A becomes the pack level, (packCursor + 1) * 20. For
                    // example, cursor 2 gives 60, matching the labels drawn for the five packs.
                    statusText = ListNode.replace(s2, "%A", new StringBuffer().append("").append((packCursor + 1) * 20).toString());
                } else {
                    statusText = s2;
                }
                String[] ss = TextRenderer.wrap(statusText, 190);
                for (int j = 0; j < ss.length; j++) {
                    if (null != ss[j]) {
                        graphics.drawString(ss[j], centerX - 90, lineY, 36);
                        lineY += TextRenderer.lineHeight;
                    }
                }
            }
        }
    }
    
    /**
     * Appends to the first three enemy slots without clearing them. Templates 20 to 24 go to slot
     * 0, 25 to 29 to slot 1, and five generated items to slot 2.
     */
    public static void fillSlots(int first, int second, boolean flag) {
        for (int i = 0; i < 5; i++) {
            Item item = (Item) Item.fromTemplate(Item.templates[i + 20], false);
            GameScreen.enemySlots[0].add(item);
            Item item1 = (Item) Item.fromTemplate(Item.templates[i + 25], false);
            GameScreen.enemySlots[1].add(item1);
        }
        for (int i = 0; i < 5; i++) {
            Item item = Item.generate(2, 3, TextRenderer.randomInt(0, 13), 7);
            GameScreen.enemySlots[2].add(item);
        }
    }
    
    public static void fillSlotsDefault(int first, int second, boolean flag) {
        // Resets packCursor first, so this always uses templates 1 and 11.
        packCursor = 0;
        Item item = (Item) Item.fromTemplate(Item.templates[1 + packCursor], false);
        GameScreen.enemySlots[0].add(item);
        Item item1 = (Item) Item.fromTemplate(Item.templates[11 + packCursor], false);
        GameScreen.enemySlots[1].add(item1);
        for (int i = 0; i < 5; i++) {
            Item item2 = Item.generate(2, 3, TextRenderer.randomInt(0, 13), 7);
            GameScreen.enemySlots[2].add(item2);
        }
    }
}
