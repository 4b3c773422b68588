import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class GameScreen implements Runnable, CommandListener {
    private static Sprite playerSprite;
    private static Sprite[] sprites;
    private static boolean loaded = false;
    private static GameState pendingState;
    public boolean isActive;
    public static boolean ready = false;
    public int cursorX;
    public int cursorY;
    public int[] offsets;
    public static ItemList primaryList = new ItemList();
    public static ItemList secondaryList = new ItemList();
    private static ItemList[] innerSlots = new ItemList[4];
    public static ItemList[] enemySlots = new ItemList[4];
    private static int rowSpacing = 36;
    private static ItemList[] activeGroups = null;
    public static int currentTab = 0;
    private static int savedTab = 0;
    private static boolean pendingTransition;
    public int animFrame2;
    public static int centerX = GameCanvas.width >> 1;
    public static int bodyFrame = 11;
    private static int panelWidth = 104;
    private static int savedScroll = 0;
    public static int itemIndex;
    private static int elapsedTicks;
    public static Item currentPanel = null;
    public static Item actionHandler = null;
    private static boolean animating;
    private static byte levelDifficulty;
    private static int effectFrame;
    private int frameStamp;
    public static Sprite backgroundSprite;
    public static Sprite iconSprite;
    private static boolean choiceMade;
    private static boolean paused;
    public static boolean confirmed = false;
    private static byte[] saveData;
    private static byte phase;
    private static int subMenu;
    private static boolean infoShown;
    private boolean confirmPending = false;
    private int waitTicks = 0;
    private boolean waiting = false;
    private static boolean locked;
    public boolean needsRedraw;
    private static byte pendingPage;
    public static byte gameMode;
    public static GameCanvas display;
    private static byte slotIndex;
    public static String bannerText;
    private static String playerName;
    private static byte goldTier;
    private static byte backKey;
    private static boolean actionReady;
    private static boolean dialogVisible;
    private static String dialogTitle;
    private static String dialogMessage;
    private static byte dialogType;
    private static int stepCount2;
    private static TextBox nameBox;
    private static boolean hasBackup;
    private static Command okCommand;
    private static Command cancelCommand;
    private short[] frameData;
    public boolean autoplay;
    private String[][] menuTexts;
    private static byte currentScene;
    private int stepCount;
    private int stepCount3;
    private boolean isFirst;
    public static Item currentItem;
    private static Item comparedItem;
    private boolean equipPending;
    public static boolean isPlayingBgm;
    private static int[][] phaseTable;
    private static ItemList eventQueue;
    private boolean initialized;
    private int detailIndex;
    private static final int[] cellColumns;
    private static final int[] cellTileIds;
    private int innerCursor;
    private int outerCursor;
    private static boolean effectActive;
    private int scrollOffset;
    public static int messageType;
    public static GameState dialogTarget;
    public static GameState activeScreen;
    public static String messageText;
    public static boolean isAdShown;
    public static boolean isRated;
    public static boolean endGameFlag;
    private int lastMenuChoice;

    /**
     * Handles a confirm action for the current scene; currentScene picks the branch, and most
     * branches move to another scene through changeScene or enterScene.
     */
    private void updateState(int action) {
        // Key flags are cleared before any branch runs, so a key press is consumed once and cannot
        // fire a second scene on the next tick.
        GameCanvas.keyFlags = 0;
        switch (currentScene) {
            case 0:
                if (this.autoplay) {
                    // In autoplay mode animFrame2 is the selected menu row, and only rows 8, 9 and
                    // 10 lead anywhere; every other row returns with no effect.
                    switch (this.animFrame2) {
                        case 8:
                            changeScene((byte) 23, false);
                            scrollOffset = 0;
                            currentTab = 0;
                            return;
                        case 9:
                            changeScene((byte) 24, false);
                            initialized = true;
                            // One Skill is queued for each entry of cellColumns, so the skill list
                            // always has as many entries as cellColumns has columns.
                            for (int i = 0; i < cellColumns.length; i++) {
                                eventQueue.add(new Skill(i));
                            }
                            detailIndex = 0;
                            updateSkillList();
                            return;
                        case 10:
                            changeScene((byte) 40, false);
                            return;
                        default:
                            return;
                    }
                }
                if (loaded) {
                    if (animFrame2 == 0) {
                        if (autoplay) {
                            ((GameScene) this).runAutoplay();
                            return;
                        }
                        // If a dialog target is ready and not finished, it is shown first and the
                        // new game is not started.
                        if (ready && !dialogTarget.isFinished) {
                            activeScreen = dialogTarget;
                            activeScreen.stage = 0;
                            isActive = true;
                            GameState.show();
                            return;
                        }
                        bannerText = "6_51";
                        GameScene.saveLevels();
                        // A fresh screen in mode 1 replaces this one and keeps the redraw flag, so
                        // the first frame is drawn the same way as on the old screen.
                        GameScreen screen = new GameScreen((byte) 1);
                        screen.needsRedraw = needsRedraw;
                        display.currentScreen = screen;
                        return;
                    }
                    if (animFrame2 == 1) {
                        loadSaveName();
                        // The screen is only switched when loadSaveName left a non-empty banner
                        // text; with an empty banner the menu stays as it is.
                        if (bannerText.length() > 0) {
                            Sprite.clear();
                            display.currentScreen = new GameScreen((byte) 1, (byte) 0);
                        }
                        return;
                    }
                    // never reached: the same selection is handled just above
                    if (animFrame2 == 1) {
                        if (bannerText != null) {
                            loadSaveName();
                            Sprite.clear();
                            display.currentScreen = new GameScreen((byte) 1, (byte) 0);
                        }
                        return;
                    }
                    // With the portal entry present, every later row moves down by one, so the
                    // same scene is reached from row n without the portal and from row n+1 with
                    // it.
                    if (animFrame2 == 2 && !GameState.isPortal || animFrame2 == 3 && GameState.isPortal) {
                        changeScene((byte) 20, false);
                    } else if (animFrame2 == 3 && !GameState.isPortal || animFrame2 == 4 && GameState.isPortal) {
                        changeScene((byte) 11, false);
                    } else if (animFrame2 == 4 && !GameState.isPortal || animFrame2 == 5 && GameState.isPortal) {
                        changeScene((byte) 12, false);
                    } else if (animFrame2 == 5 && !GameState.isPortal || animFrame2 == 6 && GameState.isPortal) {
                        changeScene((byte) 15, false);
                    } else if (animFrame2 == 2 && GameState.isPortal) {
                        try {
                            if (GameState.portalUrl != null) {
                                ((MIDlet) Main.instance).platformRequest(GameState.portalUrl);
                            }
                        } catch (ConnectionNotFoundException e) {
                            // the platform cannot open the URL; stay in the menu
                        }
                    }
                    return;
                }
                loadMenu();
                return;
            case 1:
                // In scene 1, stepCount equal to goldTier is the confirm choice and stepCount
                // equal to backKey is the back choice.
                if (stepCount == goldTier) {
                    // Without a backup, a type-2 dialog opens and scene 19 is entered instead of
                    // going on.
                    if (!hasBackup) {
                        String message = ListNode.text(132);
                        String title = ListNode.text(131);
                        dialogType = 2;
                        dialogTitle = title;
                        dialogMessage = message;
                        dialogVisible = true;
                        changeScene((byte) 19, false);
                        GameCanvas.keyFlags = 0;
                        return;
                    }
                    if (dialogTarget.isFinished) {
                        waiting = false;
                        waitTicks = 0;
                        return;
                    }
                    activeScreen = dialogTarget;
                    activeScreen.stage = 0;
                    // isActive is toggled, not set, so confirming twice shows the state and then
                    // hides it again.
                    isActive = !isActive;
                    if (isActive) {
                        GameState.show();
                    }
                } else if (stepCount == backKey && !((GameState) null).isFinished) {
                    pendingState = null;
                    isActive = !isActive;
                    if (isActive) {
                        GameState.show();
                    }
                }
                return;
            case 2: {
                GameScreen screen = new GameScreen((byte) 1);
                screen.needsRedraw = needsRedraw;
                display.currentScreen = screen;
                return;
            }
            case 3:
                if (!animating) {
                    // Nothing happens when there is no valid selection or the current tab's list
                    // is empty.
                    if (itemIndex < 0 || enemySlots[currentTab].size() <= 0) {
                        return;
                    }
                    animating = true;
                    activeGroups = enemySlots;
                    currentItem = (Item) activeGroups[currentTab].get(itemIndex);
                    // Frame 48 starts the sell animation; setting stepCount to the same value
                    // marks the first option as chosen.
                    stepCount3 = 48;
                    stepCount2 = 2;
                    stepCount = stepCount3;
                    backgroundSprite.play(stepCount3, 5, true, true);
                    return;
                } else if (stepCount == stepCount3) {
                    if (!pendingTransition && currentItem != null) {
                        int innerResult = BattleUnit.sellUnit(currentItem, itemIndex);
                        // A result of -1 leaves effectFrame as it was. A result of 103 means the
                        // unit was removed, so the index moves back by one and is clamped at 0.
                        if (-1 != innerResult) {
                            effectFrame = innerResult;
                            if (103 == innerResult) {
                                itemIndex--;
                                if (itemIndex < 0) {
                                    itemIndex = 0;
                                }
                            }
                        }
                    }
                    changeScene((byte) 4, true);
                    return;
                } else {
                    animating = false;
                    return;
                }
            case 4:
                // This reads the item before the size check, so with an empty list the get runs
                // with whatever index is left.
                currentItem = (Item) enemySlots[currentTab].get(itemIndex);
                if (enemySlots[currentTab].size() == 0) {
                    changeScene((byte) 31, false);
                    // When the list is empty, the frames 110, 111, 116 and 117 move back by 4, for
                    // example 116 becomes 112.
                    if (116 == bodyFrame || 117 == bodyFrame || 110 == bodyFrame || 111 == bodyFrame) {
                        bodyFrame -= 4;
                        currentItem = null;
                    }
                } else {
                    changeScene((byte) 3, false);
                }
                return;
            case 5:
                if (!animating) {
                    // Items of kind 0 or 1 go to the info scene 41 and not to the buy flow.
                    if (currentItem == null || currentItem.kind <= 1) {
                        changeScene((byte) 41, false);
                        return;
                    } else {
                        activeGroups = innerSlots;
                        currentItem = (Item) activeGroups[currentTab].get(itemIndex);
                        if (currentItem != null) {
                            changeScene((byte) 5, false);
                            // Frame 109 uses the 50 animation and every other frame uses 46; the
                            // same rule is used in scene 41.
                            stepCount3 = bodyFrame == 109 ? 50 : 46;
                            animating = true;
                            currentItem = (Item) innerSlots[currentTab].get(itemIndex);
                            stepCount2 = 2;
                            stepCount = stepCount3;
                            backgroundSprite.play(stepCount3, 5, true, true);
                        }
                    }
                } else if (stepCount == stepCount3) {
                    // Only body frames up to 111 buy. Above that, the code goes straight to the
                    // result scene with no purchase.
                    if (bodyFrame <= 111) {
                        if (currentItem == null) {
                            animating = false;
                            return;
                        }
                        // If the item's level is already reached, effect 131 is shown and no
                        // purchase happens.
                        if (isLevelReached(currentItem.kind)) {
                            animating = false;
                            effectFrame = 131;
                            changeScene((byte) 6, false);
                            return;
                        }
                        effectFrame = BattleUnit.buyUnit(currentItem, 1, true);
                    }
                    changeScene((byte) 6, false);
                } else {
                    animating = false;
                }
                return;
            case 6:
                enterScene((byte) 5);
                return;
            case 13:
                if (action == goldTier) {
                    // "?" stands for no name yet, so the text box starts empty. The name is
                    // limited to 8 characters.
                    if (playerName.equals("?")) {
                        nameBox = new TextBox(ListNode.text(136), "", 8, TextField.ANY);
                    } else {
                        nameBox = new TextBox(ListNode.text(136), playerName, 8, TextField.ANY);
                    }
                    okCommand = new Command(ListNode.text(138), Command.OK, 0);
                    cancelCommand = new Command(ListNode.text(137), Command.BACK, 0);
                    nameBox.addCommand(okCommand);
                    nameBox.addCommand(cancelCommand);
                    nameBox.setCommandListener(this);
                    display.showTextBox(nameBox);
                } else {
                    changeScene((byte) 14, true);
                }
                return;
            case 14:
                changeScene((byte) 2, false);
                return;
            case 15:
                if (autoplay) {
                    confirmed = false;
                    Sprite.remove((GameScene) this);
                    closeDialog();
                    ((GameScene) this).activate(false);
                } else {
                    if (animFrame2 == 1) {
                        try {
                            ((MIDlet) Main.instance).platformRequest(GameState.portalUrl);
                            Main.stop();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Main.stop();
                    }
                }
                break;
            case 16:
                GameScene.restartPending = true;
                GameScene.current.activate(true);
                break;
            case 17:
                isFirst = stepCount == 0;
                choiceMade = true;
                changeScene((byte) 18, false);
                break;
            case 18:
                if (actionReady) {
                    resumeOrStart();
                }
                break;
            case 19:
                if (actionReady) {
                    handleDialogConfirm();
                }
                break;
            case 20:
            case 34: {
                // Choice 2 toggles GameCanvas.active before the frame is chosen, so the frame
                // shown is the new state.
                if (lastMenuChoice == 2) {
                    GameCanvas.active = !GameCanvas.active;
                }
                // Each menu choice has two frames next to each other. For example, choice 2 gives
                // 70 when active and 71 when inactive.
                int baseFrame = 66 + (lastMenuChoice << 1);
                int tmpFs = GameCanvas.active ? 0 : 1;
                backgroundSprite.play(baseFrame + tmpFs, 5, true, true);
                break;
            }
            case 23:
                if (enemySlots[currentTab].size() != 0) {
                    changeScene((byte) 27, false);
                    itemIndex = 0;
                }
                break;
            case 24:
                animating = true;
                stepCount3 = 32;
                backgroundSprite.play(stepCount3, 5, true, true);
                changeScene((byte) 36, false);
                break;
            case 25:
                openUpgradePage(4);
                break;
            case 26:
                if (stepCount == stepCount3) {
                    changeScene((byte) 30, false);
                    activeGroups = innerSlots;
                    itemIndex = 0;
                    scrollOffset = 0;
                    // Frame 106 is the inner-list view and 112 is the enemy-list view; scenes 30
                    // and 31 add 4 to move to the detail view.
                    bodyFrame = 106;
                } else {
                    changeScene((byte) 31, false);
                    activeGroups = enemySlots;
                    bodyFrame = 112;
                }
                currentTab = 0;
                break;
            case 27: {
                if (!animating) {
                    if (itemIndex < enemySlots[currentTab].size() && enemySlots[currentTab].size() > 0) {
                        animating = true;
                        Item item = (Item) enemySlots[currentTab].get(itemIndex);
                        // Level-up and open-slot flags are only worked out for items with a max
                        // level and a free third slot; all other items get both flags cleared.
                        if (item.maxLevel != 0 && item.slots[2] == null) {
                            if (item.level < item.maxLevel) {
                                item.canLevelUp = true;
                            } else {
                                item.canLevelUp = false;
                            }
                            // Slots open by level: slot 0 from level 3, slot 1 from level 5, slot
                            // 2 from level 7. A flag is set when any slot that is open by level is
                            // still empty.
                            if (item.level >= 3 && item.slots[0] == null
                                    || item.level >= 5 && (item.slots[1] == null || item.slots[0] == null)
                                    || item.level >= 7 && (item.slots[0] == null || item.slots[1] == null || item.slots[2] == null)) {
                                item.hasOpenSlot = true;
                            } else {
                                item.hasOpenSlot = false;
                            }
                        } else {
                            item.hasOpenSlot = false;
                            item.canLevelUp = false;
                        }
                        // The start frame and option count depend on the kind and flags. For
                        // example, an equipped item that can both level up and fill a slot starts
                        // at frame 17 with 4 options.
                        switch (item.kind) {
                            case 0:
                            case 1:
                                if (item.equipped) {
                                    if (item.hasOpenSlot && item.canLevelUp) {
                                        stepCount3 = 17;
                                        stepCount2 = 4;
                                    } else if (item.hasOpenSlot) {
                                        stepCount3 = 24;
                                        stepCount2 = 3;
                                    } else if (item.canLevelUp) {
                                        stepCount3 = 21;
                                        stepCount2 = 3;
                                    } else {
                                        stepCount3 = 27;
                                        stepCount2 = 2;
                                    }
                                    stepCount = stepCount3;
                                    break;
                                }
                                if (item.hasOpenSlot && item.canLevelUp) {
                                    stepCount3 = 1;
                                    stepCount2 = 5;
                                } else if (item.hasOpenSlot) {
                                    stepCount3 = 9;
                                    stepCount2 = 4;
                                } else if (item.canLevelUp) {
                                    stepCount3 = 13;
                                    stepCount2 = 4;
                                } else {
                                    stepCount3 = 6;
                                    stepCount2 = 3;
                                }
                                stepCount = stepCount3;
                                break;
                            case 2:
                                stepCount3 = 29;
                                stepCount2 = 1;
                                stepCount = stepCount3;
                                break;
                            case 3:
                                stepCount3 = 30;
                                stepCount2 = 2;
                                stepCount = stepCount3;
                                break;
                            default:
                                break;
                        }
                        backgroundSprite.play(stepCount3, 5, true, true);
                    }
                    return;
                }
                // The second confirm maps the frame that is playing to an action category by its
                // row in phaseTable; -1 means no match and nothing happens.
                int frame = stepCount;
                int cat = -1;
                // find the row of phaseTable that holds the current frame
                outer:
                for (int i = 0; i < phaseTable.length; i++) {
                    for (int k = 0; k < phaseTable[i].length; k++) {
                        if (frame == phaseTable[i][k]) {
                            cat = i;
                            break outer;
                        }
                    }
                }
                // The view, tab, index and scroll are saved so that scene 29 can restore them
                // after the action.
                panelWidth = bodyFrame;
                savedTab = currentTab;
                elapsedTicks = itemIndex;
                savedScroll = scrollOffset;
                levelDifficulty = (byte) cat;
                switch (cat) {
                    case 0:
                        effectFrame = 23;
                        innerCursor = 0;
                        changeScene((byte) 29, false);
                        break;
                    case 1:
                        // Category 1 falls through into case 6 on purpose, so both go to scene 28
                        // and only category 1 marks an equip as pending.
                        equipPending = true;
                    case 6:
                        changeScene((byte) 28, false);
                        break;
                    case 2:
                        changeScene((byte) 28, false);
                        break;
                    case 3:
                        confirmPending = false;
                        changeScene((byte) 38, false);
                        break;
                    case 4:
                        changeScene((byte) 28, false);
                        break;
                    case 5:
                        changeScene((byte) 28, false);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 28:
                if (stepCount == stepCount3) {
                    Item item = (Item) enemySlots[currentTab].get(itemIndex);
                    if (item == null) {
                        return;
                    }
                    switch (levelDifficulty) {
                        case 1:
                            // When the item costs more than the unit's level, no equip happens;
                            // the code switches to the result path (category 2) with effect 137.
                            if (item.cost > BattleUnit.level) {
                                effectFrame = 137;
                                levelDifficulty = 2;
                                endGameFlag = true;
                                break;
                            }
                            item.equipped = true;
                            // Tab 0 holds a single equipped panel item. The old one is removed
                            // before the new one is applied, so its effect never stacks.
                            if (currentTab == 0) {
                                if (currentPanel != null) {
                                    applyItem(currentPanel, false);
                                    currentPanel.equipped = false;
                                }
                                currentPanel = (Item) enemySlots[currentTab].get(itemIndex);
                                if (currentPanel != null) {
                                    currentPanel.equipped = true;
                                    if (actionHandler != null) {
                                        applyItem(actionHandler, false);
                                    }
                                    GameScene.current.player.setAction((byte) 0, -1);
                                    applyItem(currentPanel, true);
                                    BattleUnit.selectedItem = currentPanel;
                                }
                            } else if (1 == currentTab) {
                                if (actionHandler != null) {
                                    actionHandler.equipped = false;
                                }
                                actionHandler = (Item) enemySlots[currentTab].get(itemIndex);
                                if (actionHandler != null) {
                                    actionHandler.equipped = true;
                                    applyItem(actionHandler, true);
                                }
                            }
                            break;
                        case 2: {
                            switch (item.useOn(GameScene.current.player)) {
                                case -1:
                                    effectFrame = 101;
                                    break;
                                case 0:
                                    effectFrame = 132;
                                    break;
                                case 1:
                                    isRated = true;
                                    effectFrame = 94;
                                    break;
                                case 2:
                                    isAdShown = true;
                                    effectFrame = 95;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 3:
                            // A comparison is only made when there is an item to compare against.
                            if (comparedItem != null && item != null) {
                                effectFrame = comparedItem.compareWith(GameScene.current.player, item);
                            }
                            break;
                        case 4: {
                            enemySlots[currentTab].remove(itemIndex);
                            // After removal the index moves back and is clamped at 0. When the tab
                            // becomes empty, the empty-list scene 23 is entered.
                            if (--itemIndex < 0) {
                                itemIndex = 0;
                            }
                            if (enemySlots[currentTab].size() == 0) {
                                changeScene((byte) 23, false);
                                return;
                            }
                            break;
                        }
                        case 5:
                            item.equipped = false;
                            if (currentTab == 0) {
                                // Only the item that was actually selected has its effect removed
                                // before the selection is cleared.
                                currentPanel.equipped = false;
                                if (BattleUnit.selectedItem == currentPanel) {
                                    applyItem(currentPanel, false);
                                    BattleUnit.selectedItem = null;
                                }
                                currentPanel = null;
                            } else if (1 == currentTab) {
                                applyItem(actionHandler, false);
                                actionHandler.equipped = false;
                                if (BattleUnit.selectedItem == actionHandler) {
                                    BattleUnit.selectedItem = null;
                                }
                                actionHandler = null;
                            }
                            BattleUnit.selectItem(BattleUnit.selectedItem);
                            break;
                        case 6: {
                            item.applyEffect(1, currentTab, itemIndex);
                            break;
                        }
                        default:
                            break;
                    }
                    // Categories 2 and 3 end in the message scene 29. All others go back to the
                    // list scene 27 and end the animation.
                    if (levelDifficulty != 2 && levelDifficulty != 3) {
                        changeScene((byte) 27, true);
                        animating = false;
                    } else {
                        changeScene((byte) 29, true);
                    }
                    return;
                } else if (stepCount == stepCount3 + 1) {
                    if (confirmPending) {
                        changeScene((byte) 38, true);
                    } else {
                        changeScene((byte) 27, true);
                        backgroundSprite.play(stepCount, backgroundSprite.playMode, true, true);
                    }
                }
                return;
            case 29:
                if (!effectActive) {
                    isPlayingBgm = false;
                    enterScene((byte) 27);
                    equipPending = false;
                    // A savedTab of -1 means there is nothing to restore; otherwise the view saved
                    // in scene 27 is restored.
                    if (-1 != savedTab) {
                        bodyFrame = panelWidth;
                        currentTab = savedTab;
                        itemIndex = elapsedTicks;
                        scrollOffset = savedScroll;
                        currentItem = (Item) enemySlots[currentTab].get(itemIndex);
                    }
                    backgroundSprite.play(stepCount, backgroundSprite.playMode, true, true);
                }
                return;
            case 30:
                activeGroups = innerSlots;
                itemIndex = 0;
                currentItem = (Item) activeGroups[currentTab].get(itemIndex);
                if (currentItem != null) {
                    changeScene((byte) 5, false);
                    scrollOffset = 0;
                    itemIndex = 0;
                    // Frames 106 and 107 move to their detail views, 110 and 111.
                    if (bodyFrame == 106 || 107 == bodyFrame) {
                        bodyFrame += 4;
                    }
                }
                return;
            case 31:
                if (enemySlots[currentTab].size() > 0) {
                    itemIndex = 0;
                    currentItem = (Item) enemySlots[currentTab].get(itemIndex);
                    changeScene((byte) 3, false);
                    // Frames 112 and 113 move to their detail views, 116 and 117; scene 4 moves
                    // them back.
                    if (bodyFrame == 112 || 113 == bodyFrame) {
                        bodyFrame += 4;
                    }
                } else {
                    currentItem = null;
                }
                break;
            case 32:
                switch (stepCount) {
                    case 0:
                        changeScene((byte) 33, true);
                        break;
                    case 1:
                        if (!((GameState) null).isFinished) {
                            pendingState = null;
                            ((GameScreen) GameScene.current).isActive = !((GameScreen) GameScene.current).isActive;
                            GameState.show();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 33:
                if (frameStamp != GameScene.lastLevelId) {
                    pendingState = null;
                    ((GameScreen) GameScene.current).isActive = !((GameScreen) GameScene.current).isActive;
                }
                break;
            case 36:
                if (stepCount3 == 32) {
                    changeScene((byte) 37, false);
                    outerCursor = 0;
                    innerCursor = 0;
                    effectFrame = 23;
                    return;
                }
                // Skills are 1-based in cellTileIds. A skill at level 20 or more shows effect 132
                // and is not levelled.
                if (BattleUnit.skills[cellTileIds[detailIndex] - 1].level >= 20) {
                    effectFrame = 132;
                    changeScene((byte) 37, false);
                    return;
                }
                changeScene((byte) 39, false);
                return;
            case 37:
                animating = true;
                stepCount3 = 32;
                backgroundSprite.play(stepCount3, 5, true, true);
                changeScene((byte) 36, false);
                // These effect codes are final results, so the scene returns to the skill list and
                // does not stay in the detail view.
                if (effectFrame == 101 || effectFrame == 137 || effectFrame == 95 || effectFrame == 94 || effectFrame == 132) {
                    animating = false;
                    enterScene((byte) 24);
                    return;
                }
                return;
            case 38:
                if (currentItem != null) {
                    changeScene((byte) 28, false);
                    animating = true;
                }
                break;
            case 39:
                if (stepCount == stepCount3) {
                    // Negative and zero results each set their own message effect; a positive
                    // result keeps the current effectFrame.
                    switch (BattleUnit.skills[cellTileIds[detailIndex] - 1].levelUp()) {
                        case -4:
                            effectFrame = 132;
                            break;
                        case -3:
                            effectFrame = 95;
                            isAdShown = true;
                            break;
                        case -2:
                            effectFrame = 94;
                            isRated = true;
                            break;
                        case -1:
                            effectFrame = 137;
                            break;
                        case 0:
                            effectFrame = 101;
                            break;
                        default:
                            break;
                    }
                    changeScene((byte) 37, false);
                } else {
                    changeScene((byte) 24, true);
                }
                animating = false;
                return;
            case 41:
                if (stepCount == stepCount3) {
                    if (infoShown) {
                        infoShown = false;
                    } else {
                        infoShown = true;
                        effectFrame = 23;
                    }
                } else {
                    activeGroups = innerSlots;
                    currentItem = (Item) activeGroups[currentTab].get(itemIndex);
                    if (currentItem != null) {
                        changeScene((byte) 5, false);
                        stepCount3 = bodyFrame == 109 ? 50 : 46;
                        animating = true;
                        currentItem = (Item) innerSlots[currentTab].get(itemIndex);
                        stepCount2 = 2;
                        stepCount = stepCount3;
                        backgroundSprite.play(stepCount3, 5, true, true);
                    }
                }
                break;
            case 42:
                // Frame 34 means the closing animation has reached its end, so the game is reset
                // and the main menu loaded. Until then autoplay moves the scene on two steps per
                // call.
                if (34 == backgroundSprite.currentFrame()) {
                    confirmed = false;
                    Sprite.remove(GameScene.current);
                    closeDialog();
                    ((GameScene) this).activate(false);
                    resetGame();
                    playerSprite.play(14, playerSprite.playMode, true, false);
                    loadMenu();
                    // The player sprite is set to frame 4 only when it is not already there, so
                    // the animation does not restart.
                    if (4 != playerSprite.currentFrame()) {
                        playerSprite.play(4, playerSprite.playMode, true, true);
                    }
                    changeScene((byte) 0, false);
                } else {
                    autoplay = true;
                    ((GameScene) this).advance();
                    ((GameScene) this).advance();
                }
                break;
            case 43:
                openMenuPage(4);
                break;
            case 44:
                openEquipPage(4);
                break;
            case 45:
                openItemPage(4);
                break;
            case 46:
                openOptionPage(4);
                break;
            case 47:
                changeScene((byte) 44, false);
                prepareEquipPage();
                break;
            case 48:
                if (ready && !dialogTarget.isFinished) {
                    activeScreen = dialogTarget;
                    messageType = 3;
                    messageText = "\u6b63\u7248\u6fc0\u6d3b\u6e38\u620f";
                    isActive = true;
                    GameState.displayMode = 4;
                    GameState.show();
                    // Bit 0x40 is set after the clear at the start, so this key flag reaches the
                    // dialog that was just shown.
                    GameCanvas.keyFlags |= 0x40;
                }
                break;
            case 49:
                // The game is saved before the message is shown, so the message only appears after
                // saveGame has returned.
                saveGame();
                Sprite.showMessage((byte) 9, GameScene.current.player.posX, GameScene.current.player.posY + 51200, 20, -50, "\u5b58\u6863\u6210\u529f");
                ((GameScene) this).advance();
                break;
            case 50:
                changeScene((byte) 43, false);
                break;
            case 52:
                if (subMenu == 2) {
                    openEquipPage(4);
                } else {
                    openOptionPage(5);
                }
                break;
            default:
                break;
        }
    }
}
