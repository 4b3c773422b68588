import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameScreen implements Runnable, CommandListener {
  private static Sprite titleSprite;
  private static Sprite[] sprites;
  private static GameState gameState;
  public boolean visible;
  public static boolean initialized = false;
  public int offsetX;
  public int offsetY;
  public int[] values;
  public static ItemList primaryList = new ItemList();
  public static ItemList secondaryList = new ItemList();
  public static ItemList tertiaryList = new ItemList();
  public static ItemList[] itemLists = new ItemList[4];
  private static int maxItems = 60;
  private static ItemList[] listCache = null;
  public static int currentListIndex = 0;
  private static int savedListIndex = 0;
  private static boolean shopMode;
  private Image[] images = new Image[5];
  public int mode;
  public static int halfScreenHeight = GameCanvas.screenHeight >> 1;
  public static int listMode = 11;
  private static int savedListMode = 104;
  private static int savedScroll = 0;
  public static int selectedIndex;
  private static int savedSelectedIndex;
  public static Item equippedPrimary = null;
  public static Item equippedSecondary = null;
  private static boolean listLoaded;
  private static byte itemCategory;
  private int counter;
  private static int blinkSign = -1;
  private int layoutType;
  public static Sprite backgroundSprite;
  public static Sprite effectSprite;
  private static boolean restoreKeys;
  private static boolean menuReturned;
  private static byte defaultDifficulty = 50;
  public static boolean gameRunning = false;
  public static final Font menuFont;
  public static byte fontHeight;
  public static byte lineHeight;
  private static byte menuState;
  private Sprite characterSprite;
  private boolean stateSaved = false;
  private static boolean pendingRefresh;
  public static byte difficulty;
  private static boolean confirmPending;
  public static byte gameMode;
  public static GameCanvas display;
  public static String statusText;
  public static byte currentLevel;
  private static byte startLevel;
  public static String mapName;
  private static String defaultName;
  public static boolean blinkOn;
  private static long lastBlinkTime;
  private static byte firstSlot;
  private static byte secondSlot;
  private static byte thirdSlot;
  private static byte fourthSlot;
  private static boolean softKeyLeft;
  private static boolean softKeyRight;
  private static boolean messageFlag;
  private static String messageTitle;
  private static String messageText;
  private static byte[] savedPositions;
  private static int[] savedOffsets;
  private static byte[] savedFlags;
  private static int optionCount;
  private static boolean useGeneratedName;
  private static long lastToggleTime;
  private static long lastPulseTime;
  private static boolean toggleOn;
  public int screenWidth;
  public int screenHeight;
  private short[] layoutData;
  public byte displayY;
  public boolean inGame;
  private byte[] itemTypes;
  private String[] itemTexts;
  private String[][] itemLines;
  private Resources[] itemResources;
  private int[] itemTimers;
  private static byte currentMenu;
  private byte lastItem;
  private int visibleRows;
  private int cursorItem;
  private int selectableCount;
  private int cursor;
  private int lastCursor;
  private int scrollOffset;
  private boolean scrolling;
  private int linesPerPage;
  private int pageCount;
  private int currentPage;
  private String pageTitle;
  private boolean textMode;
  private int textWidth;
  private byte[] rowFlags;
  public static Item selectedItem;
  private static Item savedItem;
  public static int bannerX;
  public static int bannerY;
  private static int bannerFrame;
  private static int dragY;
  public static int bannerWidth2;
  public static int bannerHeight;
  public static boolean bannerVisible;
  private static int frameCounter;
  private int scrollPos;
  public static int shopIndex;
  public static GameState baseState;
  public static GameState currentState;
  private static String[] messages;
  public static int tabIndex;
  public static byte lastResult;
  private int[] skillSlots;
  private int animFrame;

  // Reads the banner position for a map from its looked-up entry and starts the banner animation.
  public static void initMapBanner(String fileName) {
    // The first lookup's result is ignored and only the second is used.
    lookupString(fileName);
    String side1 = lookupString(fileName);
    // Maps 6_51..6_57 never show a banner, nor does a name with no looked-up entry.
    if (side1 != null && !fileName.equals("6_51") && !fileName.equals("6_52") && !fileName.equals("6_53")
        && !fileName.equals("6_54") && !fileName.equals("6_55") && !fileName.equals("6_56") && !fileName.equals("6_57")) {
      // The entry is read as two 3-digit numbers at offsets 0-2 and 4-6, so it must be at least 7
      // characters long. Otherwise substring or parseInt throws.
      bannerFrame = Integer.parseInt(side1.substring(0, 3));
      dragY = Integer.parseInt(side1.substring(4, 7));
      int[] bounds = Sprite.findFrameBounds(effectSprite.resource, bannerFrame, dragY);
      if (bounds != null) {
        bannerWidth2 = bounds[0];
        bannerHeight = bounds[1];
      }
      // Places the banner fully off-screen at the top left, by its own size, before it animates
      // in. If no bounds are found, the previous banner size is used.
      bannerX = -bannerWidth2;
      bannerY = -bannerHeight;
      backgroundSprite.setAnimation(54, 5, true, true);
      bannerVisible = true;
      return;
    }
    bannerVisible = false;
  }

  public final void changeMenu(byte b, boolean flag) {  // 改变菜单
    textWidth = screenWidth - 40;
    linesPerPage = (screenHeight - 2 * displayY - 2 * (fontHeight + 4)) / lineHeight;
    if (GameScene.current == this) {
      linesPerPage = linesPerPage;
    }
    scrolling = false;
    textMode = false;
    // remember the cursor and scroll state of the menu being left
    if (!flag && currentMenu != -1) {
      savedPositions[currentMenu << 1] = (byte) cursor;
      savedPositions[(currentMenu << 1) + 1] = (byte) lastCursor;
      savedOffsets[currentMenu] = scrollOffset;
      savedFlags[currentMenu] = (byte) optionCount;
    }
    setSoftKeys(false, false);
    // Each menu is rebuilt from scratch with room for 20 rows. The add methods do no bounds check,
    // so a menu with more than 20 rows throws ArrayIndexOutOfBoundsException.
    itemTypes = new byte[20];
    itemTexts = new String[20];
    itemResources = new Resources[20];
    itemTimers = new int[20];
    itemLines = new String[20][];
    // lastItem starts at -1 so the first add* call pre-increments it to index 0.
    lastItem = -1;
    selectableCount = 0;
    optionCount = 0;
    menuState = -1;
    switch (b) {
      case 0:
        menuState = 0;
        if (inGame) {
          int mcId = TextRenderer.indexOf("mc", Resources.names);
          if (mcId != -1 && Resources.cache[mcId] == null) {
            Resources.cache[mcId] = Resources.load(Resources.names[mcId]);
          }
          if (mcId != -1 && characterSprite == null) {
            characterSprite = new Sprite();
            characterSprite.autoPlay = true;
            characterSprite.resource = Resources.cache[mcId];
          }
          if (GameScene.current != null && null != GameScene.current.player) {
            if (GameScene.current.player.actionId == 0) {
              characterSprite.setAnimation(1, 5, true, true);
            } else if (GameScene.current.player.actionId == 1) {
              characterSprite.setAnimation(26, 5, true, true);
            }
          }
          lastCursor = 11;
          optionCount = 4;
          layoutType = 4;
          selectableCount = 4;
          firstSlot = 0;
          secondSlot = 2;
          thirdSlot = 3;
          fourthSlot = 1;
          setSoftKeys(true, true);
          break;
        }
        layoutType = 1;
        firstSlot = 0;
        secondSlot = 1;
        thirdSlot = 2;
        fourthSlot = 3;
        setSoftKeys(false, false);
        break;
      case 1:
        layoutType = 2;
        firstSlot = 0;
        secondSlot = 1;
        setSoftKeys(true, true);
        break;
      case 2:
        GameState.loadStep = 0;
        try {
          Skill.loadSkillData();
        } catch (Exception e) {
          e.printStackTrace();
        }
        Skill.initSkills();
        for (int i = 0; i < 5; i++) {
          skillSlots[i] = GameCanvas.screenWidth + i * 20;
        }
        setSoftKeys(true, true);
        break;
      case 3:
      case 5:
        listLoaded = false;
        break;
      case 4:
      case 6:
      case 29:
        listLoaded = false;
        break;
      case 11:
        textWidth = 175;
        linesPerPage = 200 / TextRenderer.lineHeight - 2;
        showTextById(Resources.introText, 56, false);
        updatePageLabel();
        break;
      case 12:
        showTextById(GameState.helpText, 61, false);
        break;
      case 13:
        addLocalizedItem(58);
        addLocalizedItem(99);
        if (useGeneratedName) {
          firstSlot = addOption(generateName(false));
        } else {
          firstSlot = addOption(defaultName);
        }
        secondSlot = addLocalizedOption(100);
        setSoftKeys(false, true);
        break;
      case 14:
        addLocalizedItem(100);
        firstSlot = addOption("");
        itemTypes[firstSlot] = 2;
        addSpacer(true);
        lastItem++;
        itemTypes[lastItem] = 0;
        itemResources[lastItem] = null;
        thirdSlot = lastItem;
        fourthSlot = addItem("");
        resetKeys();
        setSoftKeys(true, true);
        break;
      case 15:
        if (inGame) {
          addLocalizedItem(108);
          break;
        }
        if (mode == 1) {
          setSoftKeys(true, true);
          loadProgress();
          difficulty = defaultDifficulty;
          currentLevel = startLevel;
          Sprite.resetAll();
          display.currentScreen = new GameScreen((byte) 1, (byte) 0);
          break;
        }
        addItem("是否退出？");
        break;
      case 16:
        if (GameScene.endState != 1) {
          if (currentLevel + 1 < 16) {
            addLocalizedItem(113);
          } else {
            addItem("恭喜您顺利通关");
          }
          addSpacer(false);
          String s = new StringBuffer().append(ListNode.getString(109)).append(' ').toString();
          long total;
          String rate;
          // A total of zero prints a fixed 0.0% rather than dividing by zero.
          if ((total = Sprite.getCount(false)) == 0L) {
            rate = new StringBuffer().append(s).append("0.0%").toString();
          } else {
            // percentage in 10-bit fixed point, printed with two decimals
            long ratio = (100L * Sprite.getCount(true) << 10) / total;
            long intPart = ratio >> 10;
            String output = new StringBuffer().append(s).append(intPart).append(".").toString();
            String fracPart = new StringBuffer().append("").append(100L * (ratio - (intPart << 10)) >> 10).toString();
            // A one-digit fraction gets a leading zero, so 5 hundredths prints as .05 and not .5.
            if (fracPart.length() < 2) {
              output = new StringBuffer().append(output).append('0').toString();
            }
            rate = new StringBuffer().append(output).append(fracPart).append('%').toString();
          }
          addItem(rate);
          addItem(new StringBuffer().append(ListNode.getString(110)).append(' ').append(GameScene.formatTime(GameScene.elapsedTime)).toString());
          addItem(new StringBuffer().append(ListNode.getString(111)).append(' ').append(Sprite.collectedCount).toString());
          addItem(new StringBuffer().append(ListNode.getString(112)).append(' ').append(Sprite.remainingCount + Sprite.collectedCount).toString());
          firstSlot = addLocalizedOption(128);
          break;
        }
        addLocalizedItem(123);
        String[] as = ListNode.wrapText(ListNode.getString(GameScene.ending == 0 ? 114 : 115), screenWidth - 20, menuFont);
        lastItem++;
        itemTypes[lastItem] = 3;
        itemLines[lastItem] = as;
        firstSlot = addLocalizedOption(128);
        addSpacer(true);
        addItem(new StringBuffer().append(ListNode.getString(119)).append(' ').append(0).append(' ').append(ListNode.getString(122))
            .toString());
        addItem(new StringBuffer().append(ListNode.getString(120)).append(' ').append(0).append(' ').append(ListNode.getString(122))
            .toString());
        break;
      case 17:
        selectableCount = 2;
        setSoftKeys(true, true);
        break;
      case 18:
        menuReturned = true;
        confirmPending = false;
        lastItem += 7;
        if (restoreKeys) {
          setSoftKeys(true, true);
        } else {
          setSoftKeys(true, false);
        }
        restoreKeys = false;
        break;
      case 19:
        showText(messageText, messageTitle, messageFlag);
        break;
      case 20:
      case 34:
        int index;
        // Loads the portrait resource and creates backgroundSprite only when it is not cached yet.
        // Otherwise an existing backgroundSprite is reused, so it must already exist.
        if ((index = TextRenderer.indexOf(Resources.portraitNames[0], Resources.names)) != -1 && Resources.cache[index] == null) {
          Resources.cache[index] = Resources.load(Resources.names[index]);
          Resources.loadedIds[0] = (byte) index;
          (backgroundSprite = new Sprite()).autoPlay = true;
          backgroundSprite.resource = Resources.cache[index];
        }
        backgroundSprite.setAnimation(66, 5, true, true);
        setSoftKeys(true, true);
        animFrame = 0;
        AppFlags.refreshNeeded = true;
        break;
      case 23:
        lastCursor = 11;
        optionCount = 4;
        // Any list mode outside 11..14 is normalised: 105 maps to 12, and everything else, 104
        // included, maps to 11.
        if (listMode < 11 || listMode > 14) {
          if (listMode != 104 && listMode == 105) {
            listMode = 12;
          } else {
            listMode = 11;
          }
        }
        scrollPos = 0;
        selectedIndex = 0;
        listLoaded = false;
        break;
      case 26:
        cursor = 38;
        lastCursor = 38;
        optionCount = 2;
        backgroundSprite.setAnimation(cursor, backgroundSprite.currentDelay, true, true);
        break;
      case 27:
        selectedItem = (Item) itemLists[currentListIndex].get(selectedIndex);
        // Maps list modes 11 and 12 to their detail modes 104 and 105; other modes are kept.
        listMode = listMode == 11 ? 104 : listMode;
        listMode = listMode == 12 ? 105 : listMode;
        break;
      case 28:
        switch (itemCategory) {
          case 1:
          case 4:
          case 5:
          case 6:
            cursor = 34;
            lastCursor = 34;
            break;
          case 2:
            cursor = 40;
            lastCursor = 40;
            break;
          case 3:
            cursor = 42;
            lastCursor = 42;
            break;
          default:
            break;
        }
        optionCount = 2;
        backgroundSprite.setAnimation(cursor, backgroundSprite.currentDelay, true, true);
        break;
      case 30:
        shopMode = true;
        lastCursor = 106;
        optionCount = 4;
        break;
      case 31:
        shopMode = false;
        lastCursor = 112;
        optionCount = 4;
        break;
      case 32:
        if (!((GameState) null).enabled) {
          layoutType = 2;
          selectableCount = 2;
        } else {
          layoutType = 1;
          selectableCount = 1;
        }
        firstSlot = 0;
        secondSlot = 1;
        setSoftKeys(true, true);
        break;
      case 33:
        counter = 0;
        setSoftKeys(true, true);
        break;
      case 35:
        setSoftKeys(true, true);
        break;
      case 38:
        // Only the first entry saves the list position. Later entries keep the earlier snapshot
        // because stateSaved stays true.
        if (!stateSaved) {
          savedItem = (Item) itemLists[currentListIndex].get(selectedIndex);
          savedListIndex = currentListIndex;
          savedSelectedIndex = selectedIndex;
          savedListMode = listMode;
          savedScroll = scrollPos;
        }
        stateSaved = true;
        currentListIndex = 2;
        selectedIndex = 0;
        scrollPos = 0;
        listMode = 13;
        listLoaded = false;
        selectedItem = (Item) itemLists[currentListIndex].get(selectedIndex);
        break;
      case 39:
        lastCursor = 40;
        optionCount = 2;
        selectableCount = 2;
        cursor = 40;
        backgroundSprite.setAnimation(lastCursor, 5, true, true);
        break;
      case 40:
        initMapBanner(mapName);
        // When no banner applies the method returns early, so currentMenu and the layout stay
        // those of the previous menu.
        if (!bannerVisible) {
          return;
        }
        break;
      case 41:
        lastCursor = 55;
        optionCount = 2;
        cursor = lastCursor;
        backgroundSprite.setAnimation(lastCursor, 5, true, true);
        break;
      case 44:
        shopIndex = 0;
        backgroundSprite.setAnimation(74, backgroundSprite.currentDelay, true, true);
        (currentState = baseState).position = 0;
        break;
      case 45:
        tabIndex = 0;
        backgroundSprite.setAnimation(74, 5, true, true);
        break;
      case 46:
        tabIndex = 4;
        break;
      default:
        break;
    }
    currentMenu = b;
    // Reserves one slot past the last added row; cursorItem defaults to it when no option matches
    // the cursor.
    lastItem++;
    cursorItem = lastItem;
    // height left for option rows after images, text blocks and spacers
    int i = screenHeight - 2 * (displayY + 6);
    for (int j = 0; j < lastItem; j++) {
      if (itemTypes[j] == 0) {
        if (itemResources[j] != null) {
          i -= itemResources[j].height + 8;
        }
      } else if (itemTypes[j] == 3) {
        // In paged text mode the text block does not take height from the option area.
        if (!textMode) {
          if (itemLines[j] != null) {
            i -= itemLines[j].length * lineHeight;
          } else {
            i -= lineHeight;
          }
          i -= 4;
        }
      } else if (itemTypes[j] != 4 && itemTypes[j] != 5) {
        selectableCount++;
        // Finds the item index of the option whose selectable ordinal equals cursor + 1, so the
        // cursor lands on the remembered option.
        if (cursor + 1 == selectableCount) {
          cursorItem = j;
        }
      } else {
        i -= 12;
      }
    }
    visibleRows = i / (fontHeight + 4);
    updateLayout(true);
    // The scroll offset is the summed height of every row above the cursor item, measured from the
    // top margin.
    scrollOffset = displayY;
    for (int j = 0; j < cursorItem; j++) {
      if (itemTypes[j] == 0) {
        if (itemResources[j] != null) {
          scrollOffset += itemResources[j].height + 4;
        }
      } else if (itemTypes[j] == 3) {
        scrollOffset += lineHeight + 4;
      } else {
        scrollOffset += fontHeight + 4;
      }
    }
    // On return to a menu the saved cursor, scroll and option count replace the values just
    // computed. The rebuild above still runs, because it fills the item arrays.
    if (flag) {
      cursor = savedPositions[b << 1];
      lastCursor = savedPositions[(b << 1) + 1];
      scrollOffset = savedOffsets[b];
      optionCount = savedFlags[b];
    }
    // Every row timer is reset to 127, the largest byte value.
    for (int j = 0; j < itemTimers.length; j++) {
      itemTimers[j] = 127;
    }
    lastResult = -1;
  }

  private static void setSoftKeys(boolean left, boolean right) {
    softKeyLeft = left;
    softKeyRight = right;
  }

  private void showTextById(String text, int titleId, boolean flag) {
    showText(text, ListNode.getString(titleId), false);
  }

  private void showText(String text, String title, boolean flag) {  // text is split into pages, title is kept for the page label
    textMode = true;
    String[] lines = ListNode.wrapText(text, textWidth, menuFont);
    // Page count is the ceiling of lines / linesPerPage: 25 lines at 10 per page gives 3 pages.
    int pages = lines.length / linesPerPage;
    if (pages * linesPerPage < lines.length) {
      pages++;
    }
    // With more than one page the header becomes a selectable type-2 row, so paging input can
    // reach it. A single page uses a plain text row.
    if (pages > 1) {
      firstSlot = addOption("");
      itemTypes[firstSlot] = 2;
    } else {
      firstSlot = addItem("");
    }
    // The two soft keys are set as opposites, chosen by the flag.
    setSoftKeys(flag, !flag);
    addSpacer(false);
    currentPage = 0;
    pageCount = lines.length / linesPerPage;
    if (pageCount * linesPerPage < lines.length) {
      pageCount++;
    }
    lastItem++;
    itemTypes[lastItem] = 3;
    itemLines[lastItem] = lines;
    pageTitle = title;
    // thirdSlot records the row that holds the wrapped text lines.
    thirdSlot = lastItem;
    updatePageLabel();
  }

  private byte addLocalizedItem(int id) {
    return addItem(ListNode.getString(id));
  }

  private byte addItem(String s) {
    lastItem++;
    itemTypes[lastItem] = 3;
    itemTexts[lastItem] = s;
    return lastItem;
  }

  private byte addLocalizedOption(int id) {
    return addOption(ListNode.getString(id));
  }

  private byte addOption(String s) {
    lastItem++;
    itemTypes[lastItem] = 1;
    itemTexts[lastItem] = s;
    optionCount++;
    return lastItem;
  }

  private byte addSpacer(boolean compact) {
    lastItem++;
    itemTypes[lastItem] = compact ? (byte) 5 : (byte) 4;
    return lastItem;
  }

  public static void updateBlink() {
    long currentTimeMillis = System.currentTimeMillis();
    // On the first call lastToggleTime is still 0, which offsets the pulse timer by 250 ms from
    // the toggle timer.
    if (lastToggleTime == 0L) {
      lastPulseTime = currentTimeMillis + 250L;
    }
    if (currentTimeMillis - lastToggleTime > 500L) {
      lastToggleTime = currentTimeMillis;
      toggleOn = !toggleOn;
    }
    if (currentTimeMillis - lastPulseTime > 500L) {
      lastPulseTime = currentTimeMillis;
    }
    // Every 200 ms blinkOn flips and blinkSign swaps between -1 and 1.
    if (currentTimeMillis - lastBlinkTime > 200L) {
      lastBlinkTime = currentTimeMillis;
      blinkOn = !blinkOn;
      blinkSign = -blinkSign;
    }
    // frameCounter wraps to 0 after 10000.
    frameCounter = ++frameCounter > 10000 ? 0 : frameCounter;
  }

  // Adds or removes an item's stat bonuses on a unit.
  private static void applyItemStats(BattleUnit battleUnit, Item item, boolean b) {
    if (battleUnit == null) {
      return;
    }
    if (item == null) {
      return;
    }
    if (b) {
      battleUnit.hp += item.hp;
      battleUnit.maxHp += item.hp;
      BattleUnit.attack += item.attack;
      BattleUnit.defense += item.defense;
      BattleUnit.magicAttack += item.magicAttack;
      BattleUnit.magicDefense += item.magicDefense;
      battleUnit.mp += item.mp;
      BattleUnit.hitRate += item.hitRate;
      BattleUnit.dodgeRate += item.dodgeRate;
      battleUnit.strength += item.strength;
      battleUnit.agility += item.agility;
      battleUnit.luck += item.luck;
      BattleUnit.moveSpeedBonus += item.moveSpeedBonus;
      BattleUnit.attackSpeedBonus += item.attackSpeedBonus;
    } else {
      battleUnit.hp -= item.hp;
      battleUnit.maxHp -= item.hp;
      BattleUnit.attack -= item.attack;
      BattleUnit.defense -= item.defense;
      BattleUnit.magicAttack -= item.magicAttack;
      BattleUnit.magicDefense -= item.magicDefense;
      battleUnit.mp -= item.mp;
      BattleUnit.hitRate -= item.hitRate;
      BattleUnit.dodgeRate -= item.dodgeRate;
      battleUnit.strength -= item.strength;
      battleUnit.agility -= item.agility;
      battleUnit.luck -= item.luck;
      BattleUnit.moveSpeedBonus -= item.moveSpeedBonus;
      BattleUnit.attackSpeedBonus -= item.attackSpeedBonus;
    }
    // Speed bonuses are in thousandths. A bonus of 200 and a base delay of 500 give 1200 * 500 /
    // 1000 = 600.
    battleUnit.attackDelay = (1000 + BattleUnit.attackSpeedBonus) * battleUnit.baseAttackDelay / 1000L;
    BattleUnit.moveSpeed = (1000 + BattleUnit.moveSpeedBonus) * BattleUnit.baseMoveSpeed / 1000;
  }

  /**
   * With z true the item is equipped into the slot for its type. Its stats apply only when the
   * type matches the player's action: type 0 for action 0 and type 1 for action 1. With z false
   * the stats are removed under the same matching rule. A null item only reselects the current
   * selection.
   */
  public static void selectEntity(Item item, boolean z) {
    if (item == null) {
      BattleUnit.selectUnit(BattleUnit.selectedItem);
      return;
    }
    BattleUnit battleUnit = GameScene.current.player;

    if (z) {
      if (item.type == 1) {
        equippedSecondary = item;
      } else if (item.type == 0) {
        equippedPrimary = item;
      }
      if (GameScene.current.player.actionId == 0 && item.type == 0) {
        BattleUnit.selectedItem = equippedPrimary;
        applyItemStats(battleUnit, item, true);
      } else if (GameScene.current.player.actionId == 1 && item.type == 1) {
        BattleUnit.selectedItem = equippedSecondary;
        applyItemStats(battleUnit, item, true);
      }
      // In instant-kill state an equipped item is marked locked.
      if (BattleUnit.instantKill) {
        item.locked = true;
      }
      BattleUnit.selectUnit(BattleUnit.selectedItem);
      return;
    }
    if (GameScene.current.player.actionId == 0 && item.type == 0) {
      applyItemStats(battleUnit, item, false);
      return;
    }
    if (GameScene.current.player.actionId == 1 && item.type == 1) {
      applyItemStats(battleUnit, item, false);
    }
  }

  /**
   * Leaving a running game releases the scene and its resources first, then returns the title
   * sprite to action 4, before menu 0 is built.
   */
  public final void resetGame() {
    if (inGame) {
      gameRunning = false;
      Sprite.releaseScene(GameScene.current);
      ((GameScene) this).setActive(false);
      releaseResources();
      titleSprite.setAnimation(14, titleSprite.currentDelay, true, false);
      resetView();
      if (4 != titleSprite.getAction()) {
        titleSprite.setAnimation(4, titleSprite.currentDelay, true, true);
      }
    }
    changeMenu((byte) 0, false);
  }
}
