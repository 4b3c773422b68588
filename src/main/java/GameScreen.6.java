import javax.microedition.lcdui.CommandListener;

// 主游戏界面
// 这部分主要包含按键事件处理：切换菜单、装备、技能
public class GameScreen implements Runnable, CommandListener {
    private static Sprite mainMenuSprite;
    private static Sprite[] sprites;
    private static boolean menuSpriteVisible = false;
    private static GameCanvas gameCanvas;
    public boolean activeFlag;
    public static boolean globalFlag = false;
    public int[] values;
    public static ItemList mainItemList = new ItemList();
    private static ItemList[] menuItemLists = new ItemList[4];
    public static ItemList[] menuItemListsEnemy = new ItemList[4];
    private static ItemList[] activeEnemyItemList = null;
    public static int currentListIndex = 0;
    private static int savedListIndex = 0;
    private static boolean returnToHelmetPage;
    public int menuIndex;
    public static int prevGridColumn = 11;
    private static int currentSubMenu = 104;
    private static int savedScrollOffset = 0;
    public static int selectedItemIndex;
    private static int savedItemIndex;
    private static boolean previewMode;
    private static int contextId;
    private int slotIndex;
    public static Sprite previewSprite;
    private static boolean secondaryFlag;
    public static boolean specialMode = false;
    private static int challengeMode;
    private Sprite optionSprite;
    private static boolean sacrificePending;
    private boolean fromConfirmPage = false;
    private static boolean loadedFlag;
    public static byte currentMode;
    public static String inputText;
    public static int optionIndex;
    private static String statusText;
    private static boolean returnToRunning;
    private static int appearanceCount;
    public boolean inGameMenu;
    private static byte menuState;
    private int appearanceIndex;
    private int appearanceBase;
    private int pageCount;
    private int pageIndex;
    public static Item selectedItem;
    public static int horizontalOffset;
    public static int verticalOffset;
    private boolean settingsChanged;
    private int stepIndex;
    private static final int[] stepValues;
    private int choiceIndex;
    private int choiceCount;
    private int scrollOffset;
    private int fireMode;

    // 根据当前档位选择设置界面的动画
    private void updateOptionSprite() {
        optionSprite.frameDelay = 4;
        int animation;
        switch (stepIndex) {
            case 0:
                animation = 12;
                break;
            case 1:
                animation = 32;
                break;
            case 2:
                animation = 7;
                break;
            case 3:
                animation = 33;
                break;
            case 4:
                animation = 36;
                break;
            case 5:
                animation = 9;
                break;
            case 6:
                animation = 8;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
                animation = 1;
                break;
            case 12:
                animation = 11;
                break;
            case 14:
                animation = 37;
                break;
            default:
                animation = 1;
                break;
        }
        optionSprite.setAnimation(animation, 2, true, true);
    }

    // 左右键处理
    private void handleLeftRight(boolean left, boolean right) {
        // State 40 keeps its hold counter so that held keys go on nudging the offset. Every other
        // state starts counting again.
        if (menuState != 40) {
            InputState.holdTicks = 0;
        }
        int step = left ? -1 : 1;
        switch (menuState) {
            case 0:
                if (inGameMenu) {
                    activeEnemyItemList = menuItemListsEnemy;
                    menuIndex += step;
                    // Inside the game the menu cycles only through indices 7 to 10. Going past
                    // either end wraps to the other end.
                    if (menuIndex > 10) {
                        menuIndex = 7;
                    } else if (menuIndex < 7) {
                        menuIndex = 10;
                    }
                    // Index 10 shows inputText whenever it becomes selected, whichever direction
                    // it was reached from.
                    if (10 == menuIndex) {
                        showText(inputText);
                    }
                } else {
                    // The main menu has six entries (0 to 5), or seven when the extra menu item is
                    // enabled.
                    int lastIndex = 5;
                    if (GameCanvas.hasExtraMenuItem) {
                        lastIndex = 6;
                    }
                    if (left) {
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = lastIndex;
                        }
                    } else if (right) {
                        if (menuIndex < lastIndex) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                    }
                    updateMenuSelection();
                    // Animation frames for the menu start at 4, so menu index n maps to animation
                    // n + 4.
                    if (true == menuSpriteVisible) {
                        mainMenuSprite.setAnimation(menuIndex + 4, 0, true, true);
                    }
                }
                System.out.println(new StringBuffer().append(menuIndex).append(" ").toString());
                // Changing the menu always resets the sub-list back to the first list.
                currentListIndex = 0;
                return;
            case 2:
                return;
            case 3:
            case 27:
            case 38:
                if (!previewMode) {
                    if ((selectedItemIndex += step) < 0) {
                        selectedItemIndex = menuItemListsEnemy[currentListIndex].size() - 1;
                    } else if (selectedItemIndex >= menuItemListsEnemy[currentListIndex].size()) {
                        selectedItemIndex = 0;
                    }
                    updateScrollOffset();
                    selectedItem = (Item) menuItemListsEnemy[currentListIndex].get(selectedItemIndex);
                    return;
                }
                break;
            case 5:
                if (!previewMode) {
                    // Walks the current list one item at a time and wraps both ways: stepping past
                    // the last index lands on 0, and stepping below 0 lands on size - 1. With an
                    // empty list the result is -1, and the get call below is then made with -1.
                    selectedItemIndex = (selectedItemIndex = (selectedItemIndex += step) == menuItemLists[currentListIndex].size() ? 0 : selectedItemIndex) < 0 ? menuItemLists[currentListIndex].size() - 1 : selectedItemIndex;
                    updateScrollOffset();
                    selectedItem = (Item) menuItemLists[currentListIndex].get(selectedItemIndex);
                }
                break;
            case 11:
            case 12:
            case 19:
                // Adding pageCount before the modulo keeps the result non-negative when step is
                // -1. With 3 pages, (0 + 3 - 1) % 3 gives 2. If pageCount is 0 this divides by
                // zero.
                pageIndex = (pageIndex + pageCount + step) % pageCount;
                updatePage();
                return;
            case 14:
                // This is the same non-negative wrap for the three options: (0 + 3 - 1) % 3 gives
                // 2.
                optionIndex = (optionIndex + 3 + step) % 3;
                updateOption();
                return;
            case 20:
            case 34:
                if (fireMode < 2) {
                    FireControl.adjust(left);
                    return;
                }
                break;
            case 23:
            case 30:
            case 31:
                scrollOffset = 0;
                prevGridColumn += step;
                // Moves to the next or previous list and wraps within the array. With 4 lists,
                // stepping right from index 3 gives 0 and stepping left from 0 gives 3.
                // scrollOffset was reset above so the new list is drawn from its first row.
                currentListIndex = (currentListIndex = (currentListIndex += step) == menuItemLists.length ? 0 : currentListIndex) < 0 ? menuItemLists.length - 1 : currentListIndex;
                // prevGridColumn is kept in the range appearanceBase to appearanceBase +
                // appearanceCount - 1 and wraps at both ends. For example, with base 32 and count
                // 2, going right from 33 returns to 32.
                if (prevGridColumn > appearanceBase + appearanceCount - 1) {
                    prevGridColumn = appearanceBase;
                } else if (prevGridColumn < appearanceBase) {
                    prevGridColumn = appearanceBase + appearanceCount - 1;
                }
                // Only state 31 returns here. The other states in this group fall through to the
                // end of the method.
                if (menuState != 23 && menuState == 31) {
                    return;
                }
                break;
            case 24:
                if (left) {
                    // Step indices stop at the ends instead of wrapping. They are clamped to 0 and
                    // stepValues.length - 1.
                    stepIndex--;
                    if (stepIndex < 0) {
                        stepIndex = 0;
                    }
                } else if (right) {
                    stepIndex++;
                    if (stepIndex >= stepValues.length) {
                        stepIndex = stepValues.length - 1;
                    }
                }
                updateOptionSprite();
                return;
            case 25:
                if (left) {
                    handleSkillKey(2);
                    return;
                }
                handleSkillKey(3);
                return;
            case 29:
            case 37:
                if (menuIndex != 9 && contextId != 23) {
                    break;
                }
                // choiceIndex wraps within 0 to choiceCount - 1. With choiceCount 0 both checks
                // leave it at 0 or -1.
                choiceIndex += step;
                choiceIndex = choiceIndex < 0 ? choiceCount - 1 : choiceIndex;
                choiceIndex = choiceIndex > choiceCount - 1 ? 0 : choiceIndex;
                return;
            case 33:
                if (left) {
                    slotIndex--;
                    // The five slots, 0 to 4, wrap in both directions.
                    if (slotIndex < 0) {
                        slotIndex = 4;
                        return;
                    }
                    break;
                }
                if (right) {
                    slotIndex++;
                    if (slotIndex > 4) {
                        slotIndex = 0;
                        return;
                    }
                }
                break;
            case 36:
                // Switches between the two preview bases, 32 and 33.
                appearanceBase = appearanceBase == 33 ? 32 : 33;
                previewSprite.setAnimation(appearanceBase, 5, true, true);
                return;
            case 39:
                appearanceIndex += step;
                if (appearanceIndex < appearanceBase) {
                    appearanceIndex = appearanceBase + appearanceCount - 1;
                } else if (appearanceIndex > appearanceBase + appearanceCount - 1) {
                    appearanceIndex = appearanceBase;
                }
                previewSprite.setAnimation(appearanceIndex, 5, true, true);
                return;
            case 40:
                // Left adds 5 and right subtracts 5. The sign is the reverse of step.
                horizontalOffset += left ? 5 : -5;
                return;
            case 42:
                // Switches the preview between animations 34 and 35.
                if (34 == previewSprite.getAnimation()) {
                    previewSprite.setAnimation(35, 5, true, true);
                    return;
                }
                previewSprite.setAnimation(34, 5, true, true);
                return;
            case 43:
                if (left) {
                    handleSacredSkillKey(2);
                    return;
                }
                handleSacredSkillKey(3);
                return;
            case 44:
                if (left) {
                    handleBuyKey(2);
                    return;
                }
                handleBuyKey(3);
                return;
            case 45:
                if (left) {
                    handleStudyKey(2);
                    return;
                }
                handleStudyKey(3);
                return;
            default:
                break;
        }
    }

    // 列表每行 6 个物品，前两行不滚动
    private void updateScrollOffset() {
        // With six items per row, items 0 to 11 are the first two rows and need no scrolling.
        // After that the offset moves down one row at a time. For example, index 12 gives ((0) / 6
        // + 1) * 6 = 6, and index 18 gives 12.
        scrollOffset = 0;
        if (selectedItemIndex >= 12) {
            scrollOffset = ((selectedItemIndex - 12) / 6 + 1) * 6;
        }
        // The offset never goes past the selected item, so the selected item always stays inside
        // the visible window.
        if (scrollOffset > selectedItemIndex) {
            scrollOffset = selectedItemIndex;
        }
    }

    // 上下键处理
    private void handleUpDown(boolean up, boolean down) {
        if (menuState != 40) {
            InputState.holdTicks = 0;
        }
        int step = up ? -1 : 1;
        switch (menuState) {
            case 0:
                {
                    if (inGameMenu) {
                        if (menuIndex == 8 && down) {
                            setMenuState((byte) 23, false);
                            return;
                        }
                        return;
                    }
                    int lastIndex = 5;
                    if (GameCanvas.hasExtraMenuItem) {
                        lastIndex = 6;
                    }
                    if (up) {
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = lastIndex;
                        }
                    } else if (down) {
                        if (menuIndex < lastIndex) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                    }
                    updateMenuSelection();
                    if (menuSpriteVisible) {
                        mainMenuSprite.setAnimation(menuIndex + 4, 0, true, true);
                    }
                    return;
                }
            case 3:
            case 5:
            case 26:
            case 27:
            case 28:
                if (!previewMode && 26 != menuState) {
                    // Up and down move a whole row of 6 items. The index is then clamped to the
                    // list instead of wrapping. With 10 items, moving down from 7 clamps to 9.
                    selectedItemIndex += step == 1 ? 6 : -6;
                    int itemCount = 0;
                    // When activeEnemyItemList is null, itemCount stays 0 and the clamp sets the
                    // index to 0.
                    if (activeEnemyItemList != null) {
                        itemCount = activeEnemyItemList[currentListIndex].size();
                    }
                    if (menuState == 5) {
                        selectedItemIndex = (selectedItemIndex = selectedItemIndex >= itemCount ? itemCount - 1 : selectedItemIndex) < 0 ? 0 : selectedItemIndex;
                    } else if (menuState == 27 || menuState == 3) {
                        selectedItemIndex = (selectedItemIndex = selectedItemIndex >= itemCount ? itemCount - 1 : selectedItemIndex) < 0 ? 0 : selectedItemIndex;
                    }
                    if (selectedItemIndex >= 12) {
                        scrollOffset = ((selectedItemIndex - 12) / 6 + 1) * 6;
                        // When moving up, the selection can end up a full row below the computed
                        // offset. Adding one more row keeps the selection in the lower of the two
                        // visible rows.
                        if (-1 == step && selectedItemIndex - scrollOffset >= 6) {
                            scrollOffset += 6;
                        }
                    }
                    if (scrollOffset > selectedItemIndex) {
                        scrollOffset = selectedItemIndex;
                    }
                }
                // In preview mode, and always in state 26, up and down cycle the preview
                // appearance instead of the item list.
                if (previewMode && (5 == menuState || 3 == menuState || 27 == menuState || 28 == menuState) || 26 == menuState) {
                    appearanceIndex += step;
                    if (appearanceIndex < appearanceBase) {
                        appearanceIndex = appearanceBase + appearanceCount - 1;
                    } else if (appearanceIndex > appearanceBase + appearanceCount - 1) {
                        appearanceIndex = appearanceBase;
                    }
                    previewSprite.setAnimation(appearanceIndex, 5, true, true);
                }
                if (activeEnemyItemList != null) {
                    selectedItem = (Item) activeEnemyItemList[currentListIndex].get(selectedItemIndex);
                }
                return;
            case 20:
            case 34:
                {
                    // fireMode cycles through 0, 1 and 2. Mode 0 turns auto-fire on, mode 1 turns
                    // it off, and mode 2 leaves it unchanged.
                    fireMode += step;
                    fireMode = fireMode < 0 ? 2 : fireMode;
                    fireMode = fireMode > 2 ? 0 : fireMode;
                    if (fireMode == 0) {
                        FireControl.autoFire = true;
                    } else if (fireMode == 1) {
                        FireControl.autoFire = false;
                    }
                    int baseFrame;
                    // Each fire mode uses a pair of frames starting at 66. altMode picks the first
                    // frame of the pair and normal mode the second. For example, mode 1 without
                    // altMode gives 66 + 2 + 1 = 69.
                    int frame = baseFrame = 66 + (fireMode << 1);
                    int frameOffset = InputState.altMode ? 0 : 1;
                    previewSprite.setAnimation(frame + frameOffset, 5, true, true);
                    return;
                }
            case 23:
                return;
            case 24:
                {
                    // 跳到与目标值最接近的档位
                    int target = stepValues[stepIndex];
                    // Moves the target 5 away and picks the nearest stepValues entry other than
                    // the current one. The starting distance of 100 means entries 100 or more away
                    // are never chosen. Index 0 going down always jumps to 2.
                    int bestDistance = 100;
                    int bestIndex = -1;
                    if (up) {
                        target -= 5;
                    } else if (down) {
                        target += 5;
                    }
                    for (int index = 0; index < stepValues.length; index++) {
                        if (index != stepIndex && bestDistance > Math.abs(stepValues[index] - target)) {
                            bestDistance = Math.abs(stepValues[index] - target);
                            bestIndex = index;
                        }
                    }
                    if (stepIndex == 0 && down) {
                        stepIndex = 2;
                    } else if (bestIndex >= 0) {
                        stepIndex = bestIndex;
                    }
                    updateOptionSprite();
                    return;
                }
            case 25:
                if (up) {
                    handleSkillKey(0);
                    break;
                }
                handleSkillKey(1);
                break;
            case 30:
                if (down) {
                    activeEnemyItemList = menuItemLists;
                    selectedItemIndex = 0;
                    // Entering the item list only happens when the list's first item is non-null.
                    // Columns 106 and 107 then move to 110 and 111. Cancel from states 3 and 5
                    // reverses this by subtracting 4.
                    if ((selectedItem = (Item) activeEnemyItemList[currentListIndex].get(selectedItemIndex)) != null) {
                        setMenuState((byte) 5, false);
                        scrollOffset = 0;
                        selectedItemIndex = 0;
                        if (prevGridColumn != 106 && 107 != prevGridColumn) {
                            return;
                        }
                        prevGridColumn += 4;
                        return;
                    }
                }
                return;
            case 31:
                if (down) {
                    setMenuState((byte) 3, false);
                    return;
                }
                return;
            case 36:
                appearanceBase = appearanceBase == 33 ? 32 : 33;
                previewSprite.setAnimation(appearanceBase, 5, true, true);
                return;
            case 38:
                {
                    selectedItemIndex += step == 1 ? 6 : -6;
                    int itemCount = 0;
                    if (activeEnemyItemList != null) {
                        itemCount = activeEnemyItemList[currentListIndex].size();
                    }
                    // This is the same row move, clamp and scroll logic as in the shared item
                    // states above. State 38 always reads from menuItemListsEnemy, however.
                    if ((selectedItemIndex = (selectedItemIndex = selectedItemIndex >= itemCount ? itemCount - 1 : selectedItemIndex) < 0 ? 0 : selectedItemIndex) >= 12) {
                        scrollOffset = ((selectedItemIndex - 12) / 6 + 1) * 6;
                        if (-1 == step && selectedItemIndex - scrollOffset >= 6) {
                            scrollOffset += 6;
                        }
                    }
                    if (scrollOffset > selectedItemIndex) {
                        scrollOffset = selectedItemIndex;
                    }
                    selectedItem = (Item) menuItemListsEnemy[currentListIndex].get(selectedItemIndex);
                    return;
                }
            case 39:
            case 41:
                // State 41 cycles the appearance only when no sacrifice is pending. State 39
                // always cycles it.
                if (41 == menuState && !sacrificePending || 39 == menuState) {
                    appearanceIndex += step;
                    if (appearanceIndex < appearanceBase) {
                        appearanceIndex = appearanceBase + appearanceCount - 1;
                    } else if (appearanceIndex > appearanceBase + appearanceCount - 1) {
                        appearanceIndex = appearanceBase;
                    }
                    previewSprite.setAnimation(appearanceIndex, 5, true, true);
                    return;
                }
                return;
            case 40:
                break;
            case 42:
                if (34 == previewSprite.getAnimation()) {
                    previewSprite.setAnimation(35, 5, true, true);
                    return;
                }
                previewSprite.setAnimation(34, 5, true, true);
                return;
            case 43:
                if (up) {
                    handleSacredSkillKey(0);
                    return;
                }
                handleSacredSkillKey(1);
                return;
            case 44:
                if (up) {
                    handleBuyKey(0);
                    return;
                }
                handleBuyKey(1);
                return;
            case 45:
                if (up) {
                    handleStudyKey(0);
                    return;
                }
                handleStudyKey(1);
                return;
            default:
                return;
        }
        // States 25 and 40 fall through to here. Up adds 5 and down subtracts 5.
        verticalOffset += up ? 5 : -5;
    }

    // 返回键处理
    private void handleCancel() {
        InputState.holdTicks = 0;
        switch (menuState) {
            case 0:
                if (inGameMenu) {
                    MainGameScreen.hero.actionState = 1;
                    ((MainGameScreen) this).resumeGame();
                    return;
                }
                break;
            case 1:
            case 11:
            case 12:
                if (inGameMenu) {
                    ((MainGameScreen) this).returnToGame();
                    return;
                }
                setMenuState((byte) 0, true);
                return;
            case 2:
                return;
            case 3:
            case 5:
                // The first cancel only leaves preview mode and restores the selected item. A
                // second cancel then leaves the list.
                if (previewMode) {
                    if (activeEnemyItemList != null) {
                        selectedItem = (Item) activeEnemyItemList[currentListIndex].get(selectedItemIndex);
                    }
                    previewMode = false;
                    return;
                }
                if (returnToHelmetPage) {
                    setMenuState((byte) 30, false);
                    // Columns 110, 111, 116 and 117 are shifted back by 4 and the selection is
                    // cleared. On the helmet-page path this can happen twice, because the check
                    // below runs again on the already-shifted value.
                    if (prevGridColumn == 116 || 117 == prevGridColumn || prevGridColumn == 110 || 111 == prevGridColumn) {
                        prevGridColumn -= 4;
                        selectedItem = null;
                    }
                } else {
                    setMenuState((byte) 31, false);
                }
                if (prevGridColumn != 116 && 117 != prevGridColumn && prevGridColumn != 110 && 111 != prevGridColumn) {
                    break;
                }
                prevGridColumn -= 4;
                selectedItem = null;
                return;
            case 13:
                saveSettings();
                // Settings are saved before leaving. When the page was opened from a running game,
                // cancel returns to state 1 instead of the main menu.
                if (returnToRunning) {
                    returnToRunning = false;
                    setMenuState((byte) 1, false);
                    return;
                }
                setMenuState((byte) 0, true);
                return;
            case 14:
                setMenuState((byte) 1, true);
                break;
            case 15:
                setMenuState((byte) 0, true);
                return;
            case 17:
                setMenuState((byte) 0, true);
                return;
            case 18:
                closeInfoPage();
                return;
            case 19:
                exitSkillMenu();
                return;
            case 20:
                saveSettings();
                setMenuState((byte) 0, true);
                return;
            case 23:
                setMenuState((byte) 0, false);
                // Leaving state 23 resets the grid column to 104, which is also the default of
                // currentSubMenu.
                prevGridColumn = 104;
                return;
            case 24:
                settingsChanged = false;
                // stepIndex -1 selects the default animation in updateOptionSprite. The pending
                // change is discarded.
                stepIndex = -1;
                updateOptionSprite();
                setMenuState((byte) 0, true);
                return;
            case 25:
                handleSkillKey(5);
                return;
            case 26:
                ((MainGameScreen) this).resumeGame();
                return;
            case 27:
                if (previewMode) {
                    previewMode = false;
                    return;
                }
                setMenuState((byte) 23, false);
                return;
            case 28:
                if (fromConfirmPage) {
                    setMenuState((byte) 38, true);
                    return;
                }
                setMenuState((byte) 27, true);
                previewSprite.setAnimation(appearanceIndex, previewSprite.direction, true, true);
                return;
            case 29:
                // Cancel in state 29 commits the equipment before going back to the list.
                commitEquipment();
                setMenuState((byte) 27, true);
                previewSprite.setAnimation(appearanceIndex, previewSprite.direction, true, true);
                return;
            case 30:
            case 31:
                setMenuState((byte) 26, true);
                previewSprite.setAnimation(appearanceIndex, previewSprite.direction, true, true);
                return;
            case 33:
                setMenuState((byte) 32, false);
                return;
            case 34:
            case 42:
                ((MainGameScreen) this).returnToGame();
                return;
            case 35:
                setMenuState((byte) 34, true);
                return;
            case 36:
                previewMode = false;
                setMenuState((byte) 24, true);
                return;
            case 37:
                previewMode = true;
                appearanceBase = 32;
                previewSprite.setAnimation(appearanceBase, 5, true, true);
                setMenuState((byte) 36, false);
                // For these context ids, cancel skips the preview page. It goes straight to state
                // 24 and commits the equipment.
                if (contextId != 101 && contextId != 137 && contextId != 95 && contextId != 94 && contextId != 132) {
                    break;
                }
                previewMode = false;
                setMenuState((byte) 24, true);
                commitEquipment();
                return;
            case 38:
                // 恢复进入确认页前的列表位置
                setMenuState((byte) 27, false);
                // This restores the index, column, list and scroll that were saved before entering
                // the confirm page. activeEnemyItemList must not be null at this point, because it
                // is read without a check.
                selectedItemIndex = savedItemIndex;
                prevGridColumn = currentSubMenu;
                currentListIndex = savedListIndex;
                scrollOffset = savedScrollOffset;
                selectedItem = (Item) activeEnemyItemList[currentListIndex].get(selectedItemIndex);
                fromConfirmPage = false;
                return;
            case 39:
                previewMode = false;
                setMenuState((byte) 24, true);
                return;
            case 40:
                setMenuState((byte) 0, true);
                return;
            case 41:
                // activeEnemyItemList is switched to menuItemLists before the lookup. If the item
                // is null, the state stays at 41.
                if ((selectedItem = (Item) (activeEnemyItemList = menuItemLists)[currentListIndex].get(selectedItemIndex)) != null) {
                    setMenuState((byte) 5, false);
                    if (prevGridColumn == 106 || 107 == prevGridColumn) {
                        prevGridColumn += 4;
                    }
                    sacrificePending = false;
                    return;
                }
                break;
            case 43:
                handleSacredSkillKey(5);
                return;
            case 44:
                handleBuyKey(5);
                return;
            case 45:
                handleStudyKey(5);
                return;
            case 46:
                handleResultKey(5);
                return;
            case 47:
                setMenuState((byte) 44, false);
                refreshBuyPage();
                return;
            case 48:
                if (inGameMenu) {
                    specialMode = false;
                    Sprite.release(MainGameScreen.hero);
                    // The order matters: the hero sprite is released and the game reset before the
                    // menu is rebuilt, and the menu sprite is then forced back to animation 4.
                    resetGame();
                    ((MainGameScreen) this).setPaused(false);
                    resetState();
                    mainMenuSprite.setAnimation(13, mainMenuSprite.direction, true, false);
                    updateMenuSelection();
                    if (4 != mainMenuSprite.getAnimation()) {
                        mainMenuSprite.setAnimation(4, mainMenuSprite.direction, true, true);
                    }
                }
                setMenuState((byte) 0, false);
                return;
            case 49:
                ((MainGameScreen) this).returnToGame();
                return;
            case 50:
                setMenuState((byte) 43, false);
                return;
            case 52:
                // Both branches call handleResultKey(5), so challengeMode has no effect here.
                if (challengeMode == 2) {
                    handleResultKey(5);
                    return;
                }
                handleResultKey(5);
                return;
            default:
                break;
        }
    }
}
