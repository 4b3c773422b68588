import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen implements Runnable, CommandListener {
    private static final int MAX_ENEMIES = 4;
    private static Sprite playerSprite;
    private static Sprite[] sprites;
    private static boolean loaded = false;
    private static GameState gameState;
    public boolean isActive;
    public static boolean ready = false;
    public int scrollX;
    public int currentLine;
    public int[] visibleChars;
    public static ItemList secondItemList = new ItemList();
    public static ItemList firstItemList = new ItemList();
    public static ItemList thirdItemList = new ItemList();
    public static ItemList potionBag = new ItemList();
    private static ItemList[] innerSlots = new ItemList[4];
    public static ItemList[] bags = new ItemList[4];
    private static int itemHeight = 36;
    private static int frameDelay = 60;
    private static ItemList[] activeGroups = null;
    public static int shopTab = 0;
    private static int savedListIndex = 0;
    private static boolean returnToHelmetPage;
    private Image[] icons = new Image[5];
    public int menuIndex;
    private static int spacing = 0;
    public static int centerX = GameCanvas.screenWidth >> 1;
    public static int centerY = GameCanvas.screenHeight >> 1;
    public static int bodyFrame = 11;
    public static int panelWidth = 104;
    private static int savedScroll = 0;
    public static int coinCount;
    private static int savedItemIndex;
    public static Item primaryWeapon = null;
    public static Item secondaryWeapon = null;
    private static boolean animating;
    private static byte itemCategory;
    private static int effectFrame;
    private int frameStamp;
    private static int blinkSign = -1;
    private int layoutType;
    public static Sprite uiSprite;
    public static Sprite mapSprite;
    public static Sprite cursorSprite;
    public static Sprite sprEffect;
    private static Sprite itemEffectSprite;
    public static boolean leaveBonusProc = false;
    private static boolean isLoaded;
    private static boolean menuReturned;
    private static byte defaultVolume = 50;
    private static boolean unlockCheat = false;
    public static boolean confirmed = false;
    public static final Font font;
    public static final Font largeFont;
    private static byte[] particleFrames;
    public static byte fontHeight;
    public static byte lineHeight;
    private static byte[] mnuCp;
    private static int[] difficultyNameIds;
    private static int[] difficultyDescIds;
    private static byte backgroundMode;
    private static int mode;
    private Sprite characterSprite;
    private static boolean hasWeapon;
    private boolean confirmPending = false;
    private static int scrollOffset;
    private static Resources bgBack;
    private static Resources currentBackdrop;
    private int waitTicks = 0;
    private boolean waiting = false;
    private boolean inSubMenu;
    private int colEndX;
    private int previousIndex;
    private int lastIndex;
    private static boolean prevAfter;
    public static byte musicVolume;
    private static boolean skipWaitFadeIn;
    public boolean needsRedraw;
    private static int lastSelection;
    private static String[] levelNames;
    private static String[] levelDescs;
    private static String[] levelIds;
    private static String[] levelValues;
    private static long[] bestTimes;
    private static long[] altScoreTable;
    private static byte controlMode;
    private static byte soundFlags;
    private static boolean hasSave;
    private static byte flagsC;
    private static String nameInput;
    private static String playerTitle;
    private static boolean timeAttackSaved;
    public static byte gameMode;
    public static byte bossLevel;
    public static byte packIndex;
    private static byte[] defaultSlot;
    private static byte[][] levelData;
    public static GameCanvas canvas;
    private static byte levelDifficulty;
    public static String helpText;
    private static byte levelSetting;
    private static boolean isLooping;
    public static byte currentLevel;
    private static byte lastLevel;
    public static byte maxHealth;
    public static String nextScene;
    public static String currentLevelId;
    public static String hintText;
    private static String playerName;
    public static int difficultyLevel;
    private static boolean needsInit;
    private static Resources levelBackup;
    public static Resources menuD;
    public static boolean blinkOn;
    private static long lastBlinkTime;
    private static boolean isAutoSave;
    private static long lastSaveTime;
    private static byte firstSlot;
    private static byte secondSlot;
    private static byte thirdSlot;
    private static byte fourthSlot;
    private static boolean softKeyLeft;
    private static boolean softKeyRight;
    public static boolean waitingForKey;
    private static boolean messageFlag;
    private static String label;
    private static String messageText;
    private static byte dialogType;
    private static boolean returnToRunning;
    private static byte[] savedPositions;
    private static int[] savedOffsets;
    private static byte[] mapFlags;
    private static int appearanceCount;
    private static byte difficultyBase;
    private static TextBox nameBox;
    private static boolean hasBackup;
    private static Command okCommand;
    private static Command cancelCommand;
    private static int selectionCount;
    private static long lastToggleTime;
    private static long lastPulseTime;
    private static boolean paused;
    public static int loadProgress;
    public static int layoutOffset;
    private static byte cameraMode;
    private static ListNode levelNameList;
    private static ListNode levelDescList;
    private static boolean forceLevel;
    private static boolean effectsOn;
    private boolean isFocused;
    public int screenW;
    public int screenH;
    public byte screenState;
    private Resources[] menuArray;
    private Resources menuE;
    private short[] particlePositions;
    private byte[] particleLevels;
    private byte[] fadeSteps;
    private byte[] driftSpeeds;
    public int baseline;
    private boolean dismissed;
    private boolean fadeDone;
    private int driftBase;
    private int spawnFactor;
    public byte displayY;
    public boolean autoplay;
    private byte[] itemTypes;
    private String[] labels;
    private String[][] itemLines;
    private Resources[] rowImages;
    public Resources[] arrows;
    private int[] alphas;
    private static byte currentScene;
    private byte rowCount;
    private int tableTop;
    private int selectedRow;
    private int gridCols;
    private int contentY;
    private int cursorItem;
    private int selectableCount;
    private int cursor;
    private int lastCursor;
    private int cursorItemY;
    private boolean showAltTable;
    private int linesPerPage;
    private int pageCount;
    private int barWidth;
    private String pageTitle;
    private boolean textMode;
    private int textWidth;
    private int lastDisplayY;
    private boolean textDone;
    private int selectedLabelWidth;
    private int shownLabelWidth;
    private byte alignMode;
    private int cursorFade;
    private int charAlpha;
    private long lastCharTime;
    private String fullText;
    private String typedText;
    private char currentChar;
    private int typingX;
    private byte[] iconIds;
    private String[] lines;
    private int iconIndex;
    private boolean isMultiLine;
    private long gameTime;
    private String[] buttonLabels;
    private int iconOffsetY;
    private int buttonIndex;
    private boolean isPressed;
    private int portraitOffsetX;
    private byte pressState;
    private boolean isHighlight;
    private long highlightTime;
    private Resources shownBackdrop;
    public static Item currentItem;
    private static Item comparedItem;
    private static int iconOffsetX;
    private static int detailOffsetY;
    private static int gridOffsetX;
    private static int damageOffsetY;
    private static int pointsOffsetX;
    private static int pointsOffsetY;
    private static int goldOffsetX;
    private static int goldOffsetY;
    private static int costOffsetX;
    private static int costOffsetY;
    private static int valueOffsetX;
    private static int defenseStatX;
    private static int defenseStatY;
    private static int attackStatX;
    private static int attackStatY;
    private static int anchorY7;
    private static int anchorX8;
    private static int anchorY8;
    private static int anchorX9;
    private static int valueOffsetY;
    private static int anchorX10;
    private static int anchorY10;
    private static int anchorX11;
    private static int anchorY11;
    private static int anchorX12;
    private static int anchorY12;
    private static int anchorX13;
    private static int anchorY13;
    private static int anchorX14;
    private static int anchorY14;
    public static int originX;
    public static int originY;
    private static int tipWidth;
    private static int tipHeight;
    public static int bannerX;
    public static int bannerY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    public static int bannerWidth;
    public static int bannerHeight;
    public static boolean bannerVisible;
    private static int hudLines;
    private static int hudOffset;
    private static String[][] stringTable;
    public static boolean isStringsLoaded;
    public static int selectedLevel;
    private static Image backImage;
    private static Image copyrightLogo;
    private static int frameCounter;
    private short[] tooltipSize;
    private int bufX;
    private int cursorX;
    private int bufW;
    private int bufH;
    private static int activeFrame;
    private boolean gridFocused;
    private String[] mapNameParts;
    private int lineColor;
    private static char firstChar;
    private int[] nodeFrames;
    private int colorIndex;
    private static final int[] stepValues;
    private static final int[] nodeAnim;
    private static final int[] activeNodeAnim;
    private static final int[] nodeAnimLate;
    private static final int[] activeNodeAnimLate;
    private static int animFrame;
    private double stallStart;
    private double stallTimeout;
    private int visibleLines;
    private int velocityY;
    private int charIndex;
    private boolean moving;
    public static boolean isPlayingBgm;
    private static int cheatIndex;
    private static boolean isInitDone;
    private static int[][] itemGroups;
    private static final int[] keyMasks;
    private static final String[] cheatCodes;
    private static StringBuffer codeBuffer;
    private int bufferLength;
    private static ItemList scratchList;
    private boolean initialized;
    private int detailIndex;
    private static final int[] cellColumns;
    private static final int[] cellTileIds;
    private int highlightX;
    private int highlightY;
    private int highlightWidth;
    private int highlightHeight;
    private static int lineSpacing;
    private int innerCursor;
    private int innerCount;
    private static int columnCount;
    private static boolean compactMode;
    public static String statusText;
    private static int statusX;
    private static int statusY;
    private static boolean effectActive;
    private static int bannerTimer;
    private static int statusWidth;
    private int effectIndex;
    private int fadeDelay;
    private int fadeStep;
    private static final String[] pauseMenuItems;
    public static int mainCursor;
    public static int confirmCursor;
    public static int shopTotal;
    public static GameState baseState;
    public static GameState heroStatus;
    public static GameState pet;
    public static GameState dialogTarget;
    public static GameState popup;
    private static String[] shopItems;
    public static int packCursor;
    private static String purchaseCode;
    public static String purchaseText;
    public static boolean isAdShown;
    public static boolean isRated;
    public static boolean endGameFlag;
    public static byte lastResult;
    private int[] cooldowns;
    private long startTime;
    public static boolean purchaseEnabled;
    private static DataInputStream dataStream;
    private static String[] resourceNames;
    private static int[] resourceOffsets;
    private static int[] resourceSizes;
    private static boolean isLoadedAll;
    private int lastMenuChoice;
    private static int wrapCount;
    public static long[] timeLimits;
    public static int[] lifeLimits;
    public static int timeLimitIndex;
    public static int lifeLimitIndex;
    public static int livesLeft;
    public static int defaultStatus;
    public static boolean switchAnimPending;
    public static boolean skillSetChanged;
    public static int skillSetChoice;
    public static boolean introFlag;
    public static boolean hintShown;
    public static boolean showLoadingText;

    static {
        // The call's result is discarded; only the two fonts below are kept.
        Font.getFont(64, 0, 16);
        font = Font.getFont(0, 0, 8);
        largeFont = Font.getFont(64, 0, 8);
        // fontHeight and lineHeight below are stored font heights in pixels for the large and small text
        // layouts.
        particleFrames = new byte[]{2, 2, 1, 0, 1, 2};
        fontHeight = 18;
        lineHeight = 15;
        mnuCp = new byte[]{1, 0, 2};
        difficultyNameIds = new int[]{144, 145, 146};
        difficultyDescIds = new int[]{101, 102, 103};
        backgroundMode = -1;
        mode = 0;
        hasWeapon = false;
        scrollOffset = 0;
        prevAfter = false;
        skipWaitFadeIn = false;
        // Ten best-time and ten last-time entries are kept, one per slot.
        bestTimes = new long[10];
        altScoreTable = new long[10];
        controlMode = 2;
        soundFlags = 8;
        flagsC = 0;
        nameInput = "";
        playerTitle = "";
        defaultSlot = new byte[8];
        // Three save slots of 8 bytes each; loadRecords reads them in this order and fills them
        // from defaultSlot on failure.
        levelData = new byte[3][8];
        maxHealth = 1;
        nextScene = "";
        currentLevelId = "";
        hintText = "";
        playerName = "\u5c3c\u53e4\u62c9";
        needsInit = true;
        // mapBytes holds two bytes for each of the 53 entries in mapValues and mapFlags.
        savedPositions = new byte[106];
        savedOffsets = new int[53];
        mapFlags = new byte[53];
        hasBackup = true;
        loadProgress = 1;
        layoutOffset = 1;
        cameraMode = 1;
        forceLevel = true;
        effectsOn = true;
        currentScene = -1;
        currentItem = null;
        comparedItem = null;
        // Anchor offsets are relative positions in pixels, used in pairs; negative values place a
        // point left of or above the origin.
        iconOffsetX = -10;
        detailOffsetY = -10;
        gridOffsetX = -10;
        damageOffsetY = -10;
        pointsOffsetX = -30;
        pointsOffsetY = 85;
        goldOffsetX = -40;
        goldOffsetY = 35;
        costOffsetX = 30;
        costOffsetY = 35;
        valueOffsetX = -40;
        defenseStatX = 50;
        defenseStatY = 30;
        attackStatX = 50;
        attackStatY = -40;
        anchorY7 = 65;
        anchorX8 = 20;
        anchorY8 = -70;
        anchorX9 = -62;
        valueOffsetY = -66;
        anchorX10 = 0;
        anchorY10 = -80;
        anchorX11 = -25;
        anchorY11 = 85;
        anchorX12 = -25;
        anchorY12 = 70;
        anchorX13 = -10;
        anchorY13 = -30;
        anchorX14 = -10;
        anchorY14 = -10;
        originX = 0;
        originY = 0;
        tipWidth = 130;
        tipHeight = 100;
        bannerX = 0;
        bannerY = 0;
        cameraTargetX = 0;
        cameraTargetY = 0;
        bannerWidth = 0;
        bannerHeight = 0;
        bannerVisible = true;
        hudLines = 3;
        hudOffset = -70;
        stringTable = null;
        isStringsLoaded = false;
        selectedLevel = -1;
        backImage = null;
        copyrightLogo = null;
        frameCounter = 0;
        activeFrame = -1;
        stepValues = new int[]{5, 5, 6, 6};
        nodeAnim = new int[]{7};
        activeNodeAnim = new int[]{8};
        nodeAnimLate = new int[]{10};
        activeNodeAnimLate = new int[]{11};
        animFrame = 0;
        isPlayingBgm = false;
        cheatIndex = -1;
        isInitDone = false;
        // Seven groups of item ids; every id from 1 to 33 appears in exactly one group.
        itemGroups = new int[][]{{1, 6, 9, 13, 17, 21, 24, 27, 32}, {2, 7, 10, 14}, {3, 15, 19, 23, 33}, {4, 11, 20, 26},
                {5, 8, 12, 16, 29, 31}, {18, 22, 25, 28}, {30}};
        // Ten key bitmasks, one entry per digit key as used by the code table below.
        keyMasks = new int[]{8192, 256, 2, 512, 8, 32, 16, 1024, 4, 2048};
        cheatCodes = new String[]{"159357", "147258369", "43276924", "24267"};
        codeBuffer = new StringBuffer();
        scratchList = new ItemList();
        // cellColumns and cellTileIds have the same length, 15, and are indexed together.
        cellColumns = new int[]{0, 4, 6, 8, 9, 10, 11, 13, 14, 15, 16, 19, 21, 22, 23};
        cellTileIds = new int[]{1, 8, 2, 9, 10, 3, 4, 11, 12, 5, 6, 13, 7, 15, 14};
        lineSpacing = 12;
        columnCount = 11;
        compactMode = true;
        statusText = "";
        statusX = 0;
        statusY = 0;
        effectActive = false;
        bannerTimer = 0;
        statusWidth = 263;
        pauseMenuItems = new String[]{"\u5546\u573a", "\u56de\u5230\u6e38\u620f", "\u5e2e\u52a9", "\u9009\u9879",
                "\u56de\u5230\u4e3b\u83dc\u5355"};
        mainCursor = 0;
        confirmCursor = 0;
        shopTotal = 0;
        shopItems = new String[]{"\u8d2d\u4e70\u91d1\u5e01\u7ea2\u9b42\u5305", "\u8d2d\u4e70\u795e\u5668\u5927\u793c\u5305",
                "\u8d2d\u4e70\u7b49\u7ea7\u63d0\u5347"};
        packCursor = 0;
        purchaseCode = "";
        purchaseText = "";
        isAdShown = false;
        isRated = false;
        endGameFlag = false;
        lastResult = -1;
        purchaseEnabled = true;
        dataStream = null;
    }

    // Reads a table of key/value string pairs.
    public static void loadStringTable(DataInputStream stream) {
        try {
            int count;
            // The first int is the pair count; each pair is then two modified-UTF strings, key
            // before value, the layout lookupString relies on.
            stringTable = new String[count = stream.readInt()][];
            for (int i = 0; i < count; i++) {
                stringTable[i] = new String[2];
                for (int j = 0; j < 2; j++) {
                    stringTable[i][j] = stream.readUTF();
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any stream failure unchecked, so callers need no throws clause; a truncated
            // stream leaves stringTable partly filled with null rows.
            throw sneakyThrow(thrown);
        }
    }

    // Hands a caught failure on unchecked.
    private static RuntimeException sneakyThrow(Throwable thrown) {
        return thrown instanceof RuntimeException ? (RuntimeException) thrown : new RuntimeException(thrown.toString());
    }

    // Returns the value stored for the given key, or null when there is none.
    private static String lookupString(String key) {
        if (stringTable != null) {
            for (int i = 0; i < stringTable.length; i++) {
                // Null rows are skipped because a failed load can leave them behind; the first
                // matching key wins if keys repeat.
                if (stringTable[i] != null && stringTable[i][0].equals(key)) {
                    return stringTable[i][1];
                }
            }
        }
        return null;
    }

    /**
     * Return codes 1 and 8 go back to menu state 0; code 2 marks a return as pending before
     * opening menu state 13; other codes do nothing.
     */
    private void handleReturn() {
        switch (dialogType) {
            case 1:
            case 8:
                changeMenu((byte) 0, false);
                return;
            case 2:
                returnToRunning = true;
                changeMenu((byte) 13, false);
                break;
            default:
                break;
        }
    }

    private static void saveLevels() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("levels", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeByte(lastSelection);
            if (lastSelection > 0) {
                for (int i = 0; i < lastSelection; i++) {
                    // Each string is written with writeUTF, which fails on a null entry; every
                    // level array must be filled up to levelCount.
                    out.writeUTF(levelIds[i]);
                    out.writeUTF(levelNames[i]);
                    out.writeUTF(levelDescs[i]);
                    out.writeUTF(levelValues[i]);
                }
            }
            byte[] data = bytes.toByteArray();
            // The record store keeps a single record; id 1 is the first one added, so later saves
            // overwrite it in place.
            if (store.getNumRecords() <= 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                return;
            } catch (Exception ignored) {
                return;
            }
        }
    }

    private static void loadLevels() {
        RecordStore store = null;
        try {
            // With createIfNecessary false a missing store throws, which lands in the catch and
            // rebuilds it; the null test is a second guard.
            if ((store = RecordStore.openRecordStore("levels", false)) == null) {
                throw new Exception();
            }
            // An existing but empty store also counts as unreadable and is recreated.
            if (store.getNumRecords() <= 0) {
                throw new Exception();
            }
            byte[] record = store.getRecord(1);
            ByteArrayInputStream input = new ByteArrayInputStream(record);
            DataInputStream in;
            // readByte is signed, so a stored count above 127 reads back negative and is treated
            // like zero, leaving the four level arrays untouched.
            if ((lastSelection = (in = new DataInputStream(input)).readByte()) > 0) {
                levelNames = new String[lastSelection];
                levelDescs = new String[lastSelection];
                levelIds = new String[lastSelection];
                levelValues = new String[lastSelection];
                // Field order here must match saveLevels exactly: id, name, description, value.
                for (int i = 0; i < lastSelection; i++) {
                    levelIds[i] = in.readUTF();
                    levelNames[i] = in.readUTF();
                    levelDescs[i] = in.readUTF();
                    levelValues[i] = in.readUTF();
                }
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {}
            }
            // Unreadable data: drop the store and write a fresh one.
            try {
                RecordStore.deleteRecordStore("levels");
            } catch (Exception ignored) {}
            // saveLevels writes whatever levelCount and level arrays are current, so on first run
            // this stores just the count.
            saveLevels();
            return;
        }
    }

    // Loads settings and progress from the four records of the "all" store; on any
    // failure the store is deleted, defaults are set and a fresh save is written.
    public static final void loadRecords() {
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore("all", false)) == null) {
                throw new Exception();
            }
            // Exactly four records are expected: settings, two score tables and slot data. Any
            // other count is treated as corrupt.
            if (store.getNumRecords() != 4) {
                throw new Exception();
            }
            byte[] record = store.getRecord(1);
            ByteArrayInputStream input = new ByteArrayInputStream(record);
            DataInputStream in;
            // Record 1 is read field by field in a fixed order; the save side must write the same
            // fields in the same order and types.
            GameScene.lastLevelId = (in = new DataInputStream(input)).readByte();
            byte flags;
            // One flags byte carries two settings: the low two bits give controlMode (0..3) and
            // bit 0x10 gives soundFlags, so soundFlags is either 0 or 16.
            controlMode = (byte) ((flags = in.readByte()) & 3);
            soundFlags = (byte) (flags & 0x10);
            cameraMode = in.readByte();
            lastLevel = in.readByte();
            Session.musicVolume = in.readByte();
            Session.sfxVolume = in.readByte();
            nameInput = in.readUTF();
            playerTitle = in.readUTF();
            GameCanvas.active = in.readBoolean();
            // A marker byte of 1 means a custom hero name follows; any other value keeps the
            // current playerName and reads no string.
            if (in.readByte() == 1) {
                hasBackup = true;
                playerName = in.readUTF();
            }
            difficultyLevel = in.readByte();
            ready = in.readBoolean();
            // Records 2 and 3 hold the two score tables, told apart by the boolean passed in.
            loadScores(store.getRecord(2), false);
            loadScores(store.getRecord(3), true);
            byte[] slotRecord = store.getRecord(4);
            ByteArrayInputStream slotInput = new ByteArrayInputStream(slotRecord);
            DataInputStream slotIn;
            (slotIn = new DataInputStream(slotInput)).read(levelData[0]);
            slotIn.read(levelData[1]);
            slotIn.read(levelData[2]);
            gameMode = slotIn.readByte();
            bossLevel = slotIn.readByte();
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {}
            // Reached on any failure, including a missing store on first run, so every failure is
            // treated as having no save.
            hasSave = false;
            try {
                RecordStore.deleteRecordStore("all");
            } catch (Exception ignored) {}
            // Defaults are a fixed 8-byte pattern copied into all three slots: even positions
            // 0,1,1,1 and odd positions 1,2,3,4.
            defaultSlot[0] = 0;
            defaultSlot[2] = 1;
            defaultSlot[4] = 1;
            defaultSlot[6] = 1;
            defaultSlot[1] = 1;
            defaultSlot[3] = 2;
            defaultSlot[5] = 3;
            defaultSlot[7] = 4;
            // Each slot gets its own copy, so later edits to one slot do not change the others or
            // defaultSlot.
            System.arraycopy(defaultSlot, 0, levelData[0], 0, defaultSlot.length);
            System.arraycopy(defaultSlot, 0, levelData[1], 0, defaultSlot.length);
            System.arraycopy(defaultSlot, 0, levelData[2], 0, defaultSlot.length);
            // Writes a fresh store so the next load finds the four expected records.
            saveAll();
            return;
        }
    }

    /**
     * Packs the settings into a byte array. The name string is present only when a marker byte of 1
     * comes before it, so a reader must check that byte before reading the string.
     */
    private static byte[] encodeSettings() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream os;
        (os = new DataOutputStream(buffer)).writeByte(GameScene.lastLevelId);
        // controlMode and soundFlags are merged with a bitwise OR into one byte. They can only be told apart on
        // reading if they use disjoint bits.
        os.writeByte(controlMode | soundFlags);
        os.writeByte(cameraMode);
        os.writeByte(lastLevel);
        // The two option volumes (0 to 100) and the options' row-2 toggle.
        os.writeByte(Session.musicVolume);
        os.writeByte(Session.sfxVolume);
        // DataOutputStream.writeUTF throws on a null string, so nameInput and playerTitle must be set
        // before this runs.
        os.writeUTF(nameInput);
        os.writeUTF(playerTitle);
        os.writeBoolean(GameCanvas.active);
        if (hasBackup) {
            os.writeByte(1);
            os.writeUTF(playerName);
          } else 
            os.writeByte(0);
        os.writeByte(difficultyLevel);
        os.writeBoolean(ready);
        return buffer.toByteArray();
    }

    /**
     * Reads record 1 of the "player" store. Any failure, such as a missing store, a missing record
     * or a short stream, is swallowed and leaves nextScene as an empty string.
     */
    private static void loadProfile() {
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore("player", false)) == null)
                throw new Exception();
            Item.reset();
            loadState(store.getRecord(1));
            store.closeRecordStore();
            return;
        } catch (Exception e1) {
            try {
                if (store != null)
                    store.closeRecordStore();
                nextScene = "";
                return;
            } catch (Exception e2) {
                return;
            }
        }
    }

    /**
     * Writes the whole snapshot as one record in this order: level id, unlock flags, instantKill,
     * totalCount, name list, stats, item bags, skills. An exception before the record write leaves
     * the stored record untouched.
     */
    public static final void saveGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("player", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream os;
            (os = new DataOutputStream(buffer)).writeUTF(currentLevelId);
            for (int i = 0; i < GameScene.altLevelUnlocked.length; i++)
                os.writeBoolean(GameScene.altLevelUnlocked[i]);
            os.writeBoolean(BattleUnit.instantKill);
            os.writeInt(Sprite.totalCount);
            writeNameList(os);
            // Runs before writeStats, so anything the scene refreshes is included in the stats block.
            if (GameScene.current != null)
                GameScene.current.savePlayerState();
            writeStats(os);
            writeItemBags(os);
            writeSlotStats(os);
            byte[] data = buffer.toByteArray();
            // The first save adds the record; later saves overwrite record 1, which is the id
            // loadProfile reads.
            if (store.getNumRecords() <= 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            return;
        } catch (Exception e1) {
            try {
                if (store != null)
                    store.closeRecordStore();
                return;
            } catch (Exception e2) {
                return;
            }
        }
    }

    /**
     * Must consume fields in exactly the order saveGame writes them. A shifted read misaligns every
     * field after it.
     */
    private static void loadState(byte[] data) throws IOException {
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream is = new DataInputStream(bytes);
        skillSetChanged = true;
        nextScene = is.readUTF();
        for (int i = 0; i < GameScene.altLevelUnlocked.length; i++) {
            GameScene.altLevelUnlocked[i] = is.readBoolean();
        }
        BattleUnit.instantKill = is.readBoolean();
        Sprite.totalCount = is.readInt();
        readNameList(is);
        // Preset so the slot keeps -1 if the stats block fails before it is read.
        BattleUnit.frameTimes[0] = -1L;
        // An IOException here is only logged. Reading then continues with the item bags from wherever
        // the stream stopped.
        try {
            skillSetChoice = is.readInt();
            heroStatus.enabled = is.readBoolean();
            GameState.progress = is.readInt();
            activeFrame = is.readInt();
            // Stored as an int and narrowed to a byte, so values outside -128..127 wrap.
            GameScene.stageIndex = ((byte)is.readInt());
            // This level id always resets the stage index to 0.
            if (nextScene.equals("0_51"))
                GameScene.stageIndex = 0;
            BattleUnit.level = ((byte)is.readInt());
            BattleUnit.gold = is.readInt();
            BattleUnit.frameTimes[0] = is.readInt();
            BattleUnit.frameTimes[1] = is.readInt();
            BattleUnit.frameTimes[3] = is.readLong();
            BattleUnit.itemsUsed = is.readInt();
            BattleUnit.frameTimes[0] = is.readLong();
            BattleUnit.frameTimes[1] = is.readLong();
            BattleUnit.frameTimes[4] = is.readLong();
            BattleUnit.frameTimes[5] = is.readLong();
            BattleUnit.frameTimes[6] = is.readLong();
            BattleUnit.frameTimes[7] = is.readLong();
            BattleUnit.kills = is.readInt();
            BattleUnit.deaths = is.readInt();
            BattleUnit.hits = is.readInt();
            BattleUnit.misses = is.readInt();
            BattleUnit.dodges = is.readInt();
            BattleUnit.crits = is.readInt();
            BattleUnit.heals = is.readInt();
            BattleUnit.bombsUsed = is.readInt();
            BattleUnit.frameTimes[11] = is.readInt();
            BattleUnit.frameTimes[12] = is.readLong();
            BattleUnit.frameTimes[10] = is.readInt();
            BattleUnit.frameTimes[2] = is.readLong();
            BattleUnit.frameTimes[9] = is.readLong();
            BattleUnit.frameTimes[15] = is.readLong();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        readItemBags(is);
        readSlotStats(is);
    }

    // Written in the order loadState reads it back.
    private static void writeStats(DataOutputStream os) {
        try {
            // -1 stands for "no selected item".
            if (BattleUnit.selectedItem != null)
                os.writeInt(BattleUnit.selectedItem.type);
            else 
                os.writeInt(-1);
            os.writeBoolean(heroStatus.enabled);
            os.writeInt(GameState.progress);
            os.writeInt(activeFrame);
            os.writeInt(GameScene.stageIndex);
            os.writeInt(BattleUnit.level);
            os.writeInt(BattleUnit.gold);
            os.writeInt(BattleUnit.mana);
            os.writeInt(BattleUnit.expPool);
            os.writeLong(BattleUnit.frameTimes[3]);
            os.writeInt(BattleUnit.itemsUsed);
            os.writeLong(BattleUnit.frameTimes[0]);
            os.writeLong(BattleUnit.frameTimes[1]);
            os.writeLong(BattleUnit.frameTimes[4]);
            os.writeLong(BattleUnit.frameTimes[5]);
            os.writeLong(BattleUnit.frameTimes[6]);
            os.writeLong(BattleUnit.frameTimes[7]);
            os.writeInt(BattleUnit.kills);
            os.writeInt(BattleUnit.deaths);
            os.writeInt(BattleUnit.hits);
            os.writeInt(BattleUnit.misses);
            os.writeInt(BattleUnit.dodges);
            os.writeInt(BattleUnit.crits);
            os.writeInt(BattleUnit.heals);
            os.writeInt(BattleUnit.bombsUsed);
            os.writeInt(BattleUnit.manaCap);
            os.writeLong(BattleUnit.frameTimes[12]);
            os.writeInt(BattleUnit.maxMana);
            os.writeLong(BattleUnit.frameTimes[2]);
            os.writeLong(BattleUnit.frameTimes[9]);
            os.writeLong(BattleUnit.frameTimes[15]);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private static void writeItemBags(DataOutputStream os) {
        for (int i = 0; i < bags.length; i++) {
            int len = bags[i].size();
            try {
                os.writeInt(len);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            for (int k = 0; k < len; k++) {
                writeItem(os, (Item)bags[i].get(k));
            }
        }
    }

    private static void readItemBags(DataInputStream is) {
        for (int i = 0; i < bags.length; i++) {
            // The slot table is bound on the first call. Index 0 is firstItemList, 1 secondItemList, 2 thirdItemList
            // and 3 potionBag.
            if (null == bags[i]) {
                bags[0] = firstItemList;
                bags[1] = secondItemList;
                bags[2] = thirdItemList;
                bags[3] = potionBag;
            }
            // Cleared before reading, so loading replaces the list contents instead of appending to
            // them.
            bags[i].clear();
            int count = 0;
            try {
                count = is.readInt();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            for (int k = 0; k < count; k++)
                readItem(is, bags, true);
        }
    }

    /**
     * Reads one item in writeItem's field order. On an IOException it logs, returns null and adds
     * nothing.
     */
    private static Item readItem(DataInputStream is, ItemList[] array, boolean addToList) {
        try {
            int kind = is.readInt();
            int variant = is.readInt();
            int id = is.readInt();
            int amount = is.readInt();
            Item item;
            (item = new Item(id, (byte)kind, variant, amount)).price = is.readInt();
            item.requiredLevel = ((byte)is.readInt());
            item.level = is.readInt();
            item.quality = is.readInt();
            item.count = is.readInt();
            item.specialIndex = is.readShort();
            item.isNew = is.readBoolean();
            item.usable = is.readBoolean();
            item.sellable = is.readBoolean();
            item.equipped = is.readBoolean();
            // An equipped kind 0 item becomes primaryWeapon and an equipped kind 1 item becomes
            // secondaryWeapon. A later equipped item of the same kind replaces an earlier one.
            if (item.equipped)
                if (kind == 0)
                    primaryWeapon = item;
                else if (kind == 1)
                    secondaryWeapon = item;
            item.attack = is.readInt();
            item.defense = is.readInt();
            item.magicAttack = is.readInt();
            item.magicDefense = is.readInt();
            item.speed = is.readInt();
            item.luck = is.readInt();
            item.hpBonus = is.readInt();
            item.mpBonus = is.readInt();
            item.hitRate = is.readInt();
            item.dodgeRate = is.readInt();
            item.hpBonus = is.readInt();
            item.critRate = is.readInt();
            item.fireResist = is.readInt();
            item.iceResist = is.readInt();
            item.thunderResist = is.readInt();
            switch (kind) {
              case 0:
                item.name = Item.primaryNames[id];
                // Rare names are indexed by id - 1, and the bounds check keeps id 0 and ids past the table
                // on the plain name.
                if (item.specialIndex > 0 && id > 0 && id <= Item.primaryRareNames.length)
                    item.name = Item.primaryRareNames[id - 1];
                break;

              case 1:
                item.name = Item.secondaryNames[id];
                if (item.specialIndex > 0 && id > 0 && id <= Item.secondaryRareNames.length)
                    item.name = Item.secondaryRareNames[id - 1];
                break;

              case 2:
                item.name = Item.otherNames[id];
                break;

              default:
                item.name = "回复药";
                break;
            }
            // A non-negative specialIndex overrides any earlier name. Values of 100 and above are
            // shifted down by 80, so 105 reads uniqueNames[25].
            if (item.specialIndex >= 0)
                if (item.specialIndex < 100)
                    item.name = Item.uniqueNames[item.specialIndex];
                else 
                    item.name = Item.uniqueNames[item.specialIndex - 80];
            // Only kinds 0 and 1 carry eight slot type/value pairs and three sockets.
            if (item.type == 0 || item.type == 1) {
                for (int slot = 0; slot < 8; slot++) {
                    item.bonusTypes[slot] = ((byte)is.readInt());
                    item.bonusValues[slot] = is.readInt();
                }
                // Socketed items are stored inline after their owner.
                for (int socket = 0; socket < 3; socket++) {
                    // Each socket is a flag int; 1 means a full item record follows inline.
                    if (is.readInt() == 1) {
                        item.socketActive[socket] = true;
                        item.sockets[socket] = new Item();
                        // Read with addToList false, so socketed items stay inside their owner and never enter
                        // the lists.
                        item.sockets[socket] = readItem(is, array, false);
                    } else {
                        item.socketActive[socket] = false; item.sockets[socket] = null;
                    } 
                } 
            } 
            if (addToList)
                array[kind].add(item); 
            return item;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } 
    }

    /**
     * A null item writes nothing at all, not even a marker.
     */
    private static void writeItem(DataOutputStream os, Item item) {
    if (item == null)
        return;
    try {
        os.writeInt(item.type);
        os.writeInt(item.variant);
        os.writeInt(item.itemId);
        os.writeInt(item.count);
        os.writeInt(item.price);
        os.writeInt(item.requiredLevel);
        os.writeInt(item.level);
        os.writeInt(item.quality);
        os.writeInt(item.count);
        os.writeShort(item.specialIndex);
        os.writeBoolean(item.isNew);
        os.writeBoolean(item.usable);
        os.writeBoolean(item.sellable);
        os.writeBoolean(item.equipped);
        os.writeInt(item.attack);
        os.writeInt(item.defense);
        os.writeInt(item.magicAttack);
        os.writeInt(item.magicDefense);
        os.writeInt(item.speed);
        os.writeInt(item.luck);
        os.writeInt(item.hpBonus);
        os.writeInt(item.mpBonus);
        os.writeInt(item.hitRate);
        os.writeInt(item.dodgeRate);
        os.writeInt(item.hpBonus);
        os.writeInt(item.critRate);
        os.writeInt(item.fireResist);
        os.writeInt(item.iceResist);
        os.writeInt(item.thunderResist);
        if (item.type == 0 || item.type == 1) {
            for (int slot = 0; slot < 8; slot++) {
                os.writeInt(item.bonusTypes[slot]);
                os.writeInt(item.bonusValues[slot]);
            }
            for (int socket = 0; socket < 3; socket++) {
                // Writes a 1/0 flag before each socket, matching the check in readItem.
                os.writeInt(item.socketActive[socket] ? (byte)1 : 0);
                writeItem(os, item.sockets[socket]);
            } 
        } 
    } catch (IOException ex) {
        ex.printStackTrace();
    } 
}

    /**
     * Closing here does not stop later reads, because closing a ByteArrayInputStream has no effect.
     */
    private static void readNameList(DataInputStream is) {
        try {
            ListLevel.statesLoaded = is.readBoolean();
            // Sizes the arrays to the stored count before they are filled.
            ListLevel.allocate(ListLevel.mapCount = is.readInt());
            for (int i = 0; i < ListLevel.mapCount; i++) {
                ListLevel.mapNames[i] = is.readUTF();
                ListLevel.mapPositions[i][0] = is.readInt();
                ListLevel.mapPositions[i][1] = is.readInt();
                ListLevel.mapStates[i] = is.readInt();
                ListLevel.mapIds[i] = is.readUTF();
                ListLevel.notes[i] = is.readUTF();
            }
            is.close();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads a typeId/level pair only for non-null skill entries. The pattern of null entries must
     * match the one present when writeSlotStats ran.
     */
    private static void readSlotStats(DataInputStream is) {
        try {
            if (BattleUnit.skills == null)
                return;
            int len = BattleUnit.skills.length;
            if (BattleUnit.skills[0] == null)
                Skill.loadSkillData();
            for (int i = 0; i < len; i++) {
                if (BattleUnit.skills[i] != null) {
                    int typeId = is.readInt();
                    int skillLevel = is.readInt();
                    BattleUnit.skills[i].typeId = typeId;
                    BattleUnit.skills[i].level = (byte)skillLevel;
                    Skill skill = BattleUnit.skills[i];
                    if (Skill.effectTable != null) {
                        // Levels 1..20 take row level - 1 of the effect table. Level 0 keeps the current
                        // stat, mana cost and cooldown values.
                        if (skillLevel > 0 && skillLevel <= 20) {
                            skill.statType = Skill.effectTable[typeId][skillLevel - 1][0];
                            skill.statValue = Skill.effectTable[typeId][skillLevel - 1][1];
                            skill.manaCost = Skill.effectTable[typeId][skillLevel - 1][2];
                            skill.cooldown = Skill.effectTable[typeId][skillLevel - 1][3];
                        } 
                        BattleUnit.skills[i].iconId = Skill.iconIds[typeId] - 1;
                        BattleUnit.skills[i].name = Skill.skillNames[typeId];
                        BattleUnit.skills[i].requiredLevel = Skill.requiredLevels[typeId];
                        BattleUnit.skills[i].description = Skill.descriptions[typeId];
                        BattleUnit.skills[i].usage = Skill.usages[typeId];
                        BattleUnit.skills[i].attribute = Skill.attributes[typeId];
                        BattleUnit.skills[i].prerequisites = Skill.prerequisiteTable[typeId];
                    } 
                } 
            } 
        } catch (Exception ex) {
            ex.printStackTrace();
        } 
    }

    private static void writeNameList(DataOutputStream os) {
        try {
            os.writeBoolean(ListLevel.statesLoaded);
            os.writeInt(ListLevel.mapCount);
            for (int i = 0; i < ListLevel.mapCount; i++) {
                os.writeUTF(ListLevel.mapNames[i]);
                os.writeInt(ListLevel.mapPositions[i][0]);
                os.writeInt(ListLevel.mapPositions[i][1]);
                os.writeInt(ListLevel.mapStates[i]);
                os.writeUTF(ListLevel.mapIds[i]);
                os.writeUTF(ListLevel.notes[i]);
            }
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private static void writeSlotStats(DataOutputStream os) {
        try {
            // No count is written; the reader infers how many pairs follow from the non-null entries.
            int len = BattleUnit.skills.length;
            for (int i = 0; i < len; i++) {
                Skill skill;
                if ((skill = BattleUnit.skills[i]) != null) {
                    os.writeInt(skill.typeId);
                    os.writeInt(skill.level);
                } 
            } 
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps a descending top-ten table and clears the current score after taking it. For example,
     * with [90,70,50,…] a score of 60 goes to index 2, 50 moves to index 3 and the last entry drops
     * off.
     */
    public static void recordScore(boolean isTimeAttack) {
    long score = Sprite.currentScore;
    Sprite.currentScore = 0L;
    int entryMade = 0;
    long[] scores = isTimeAttack ? bestTimes : altScoreTable;
    // Insert the score into the sorted top-ten table, shifting lower entries down.
    for (int i = 0; i < 10 && entryMade == 0; ++i) {
        // On a tie the older entry stays ahead, and the new score only goes in before a strictly
        // smaller one.
        if (scores[i] >= score) continue;
        entryMade = 1;
        for (int j = 9; j > i; --j) {
            scores[j] = scores[j - 1];
        }
        scores[i] = score;
    }
    // A time-attack run saves even when it makes no entry.
    if (entryMade != 0 || isTimeAttack) {
        GameScreen.saveAll();
        timeAttackSaved = isTimeAttack;
    }
    canvas.currentScreen.showAltTable = !isTimeAttack;
    canvas.currentScreen.changeMenu((byte)18, false);
    hasSave = true;
    GameScreen.setSoftKeys(true, false);
}

    /**
     * Reads exactly ten longs (80 bytes); shorter data throws an IOException.
     */
    private static void loadScores(byte[] data, boolean isTimeAttack) throws IOException {
        long[] scores = isTimeAttack ? bestTimes : altScoreTable;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        for (int i = 0; i < 10; ++i) {
            scores[i] = dis.readLong();
        }
    }

    private static byte[] encodeScores(boolean isTimeAttack) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    long[] scores = isTimeAttack ? bestTimes : altScoreTable;
    for (int i = 0; i < 10; ++i) {
        dos.writeLong(scores[i]);
    }
    return baos.toByteArray();
}

    /**
     * The three levelData arrays are written raw with no lengths, then two bytes follow. A reader
     * must already know each array's length.
     */
    private static byte[] encodeKeyBindings() throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    dos.write(levelData[0]);
    dos.write(levelData[1]);
    dos.write(levelData[2]);
    dos.writeByte(gameMode);
    dos.writeByte(bossLevel);
    return baos.toByteArray();
}

    /**
     * Writes the whole persistent state into the "all" record store, creating it if needed.
     */
    public static final void saveAll() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("all", true);
            // The store holds exactly four records; create them on first save, overwrite them afterwards
            if (recordStore.getNumRecords() != 4) {
                // Record order matters: ids 1 to 4 are settings, scores, the second score set,
                // then key bindings, and the overwrite branch below depends on the same ids.
                byte[] settingsRecord = GameScreen.encodeSettings();
                recordStore.addRecord(settingsRecord, 0, settingsRecord.length);
                byte[] scoresRecord = GameScreen.encodeScores(false);
                recordStore.addRecord(scoresRecord, 0, scoresRecord.length);
                byte[] timesRecord = GameScreen.encodeScores(true);
                recordStore.addRecord(timesRecord, 0, timesRecord.length);
                byte[] bindingsRecord = GameScreen.encodeKeyBindings();
                recordStore.addRecord(bindingsRecord, 0, bindingsRecord.length);
            } else {
                // Records are rewritten in place by id, so the store must keep ids 1 to 4; a store
                // with any other count gets four new records appended instead.
                byte[] settingsRecord = GameScreen.encodeSettings();
                recordStore.setRecord(1, settingsRecord, 0, settingsRecord.length);
                byte[] scoresRecord = GameScreen.encodeScores(false);
                recordStore.setRecord(2, scoresRecord, 0, scoresRecord.length);
                byte[] timesRecord = GameScreen.encodeScores(true);
                recordStore.setRecord(3, timesRecord, 0, timesRecord.length);
                byte[] bindingsRecord = GameScreen.encodeKeyBindings();
                recordStore.setRecord(4, bindingsRecord, 0, bindingsRecord.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            // Any failure while writing still closes the store if it was opened; errors during
            // that close are dropped, so a failed save is silent.
            try {
                if (recordStore == null) return;
                recordStore.closeRecordStore();
                return;
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * Reads the four inner item lists from the stream and closes it; font spacing is refreshed
     * first because later layout uses it.
     */
    public static void loadSpriteData(DataInputStream dataInputStream) {
        try {
            spacing = Font.getDefaultFont().getHeight();
            for (int i = 0; i < innerSlots.length; ++i) {
                GameScreen.innerSlots[i] = new ItemList();
            }
            // The stream holds exactly four lists in a fixed order, each a count followed by that
            // many five-int records; a short stream ends in an exception that is rethrown.
            for (int j = 0; j < 4; ++j) {
                int k = 0;
                for (int n = dataInputStream.readInt(); k < n; ++k) {
                    int type;
                    Item item;
                    int id = dataInputStream.readInt();
                    int value = dataInputStream.readInt();
                    int price = dataInputStream.readInt();
                    int storedQuality = dataInputStream.readInt();
                    // Only list 2 stores its fifth field one lower than read, clamped at 0; a
                    // stored 1 becomes 0, as does a stored 0.
                    int quality = j == 2 ? (--storedQuality < 0 ? 0 : storedQuality) : storedQuality;
                    // A type code of 3 builds a basic item from only the id and the third field;
                    // every other code goes through the full factory.
                    if ((type = dataInputStream.readInt()) != 3) {
                        item = Item.create(value, id, 0, quality, price, type);
                    } else {
                        item = Item.createBasic(id, 0, 1, price);
                    }
                    GameScreen.innerSlots[j].add(item);
                }
            }
            dataInputStream.close();
            // The enemy slot table is pointed at the shared static lists, not copies, so later
            // edits to those lists show up through bags too.
            GameScreen.bags[0] = firstItemList;
            GameScreen.bags[1] = secondItemList;
            GameScreen.bags[2] = thirdItemList;
            GameScreen.bags[3] = potionBag;
        }
        catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Creates the splash sprite once; later calls do nothing while playerSprite is set.
     */
    private static void loadSplashScreen() {
        if (playerSprite == null) {
            int n = TextRenderer.indexOf("splash", Resources.names);
            // The resource is loaded only on first use; if "splash" is not found, n stays -1 and
            // the indexing below throws.
            if (n != -1 && Resources.animations[n] == null) {
                Resources.animations[n] = Resources.load(Resources.names[n]);
            }
            playerSprite = new Sprite();
            playerSprite.visible = true;
            playerSprite.animationData = Resources.animations[n];
            playerSprite.playAction(1, 0, true, true);
            sprites = new Sprite[3];
        }
    }

    /**
     * Prepares the world map: loads the map and cursor sprites once and starts the cursor on the
     * last map marker.
     */
    private void loadMapScreen() {
        spacing = Font.getDefaultFont().getHeight();
        GameScreen.activeFrame = -1;
        GameScreen.canvas.loading = false;
        GameCanvas.loadProgress = 0;
        int n = TextRenderer.indexOf("map", Resources.names);
        if (n != -1 && mapSprite == null) {
            Resources.animations[n] = Resources.load(Resources.names[n]);
            Resources.loadedIds[0] = (byte)n;
            mapSprite = new Sprite();
            mapSprite.visible = true;
            mapSprite.animationData = Resources.animations[n];
            mapSprite.playAction(1, mapSprite.facing, true, true);
        }
        // The cursor starts at the position of the last entry, so ListLevel.mapCount must be at
        // least 1 here.
        this.cursorX = ListLevel.mapPositions[ListLevel.mapCount - 1][0];
        this.bufW = ListLevel.mapPositions[ListLevel.mapCount - 1][1];
        int uiIndex = 0;
        if (uiSprite == null && (uiIndex = TextRenderer.indexOf(Resources.uiNames[0], Resources.names)) != -1 && Resources.animations[uiIndex] == null) {
            Resources.animations[uiIndex] = Resources.load(Resources.names[uiIndex]);
            Resources.loadedIds[0] = (byte)uiIndex;
            uiSprite = new Sprite();
            uiSprite.visible = true;
            uiSprite.animationData = Resources.animations[uiIndex];
        }
        if (uiSprite != null) {
            this.tooltipSize = uiSprite.getFrames(this.bufX);
        }
    }

    /**
     * Draws one frame of the sequence and returns the next index, wrapping to 0; an index past the
     * end restarts at 0, so for 3 frames the returns run 1, 2, 0.
     */
    private static int drawAnimatedFrame(Graphics graphics, int x, int y, int frameIndex, int[] frames) {
        int index = frameIndex;
        if (index >= frames.length) {
            index = 0;
        }
        Sprite.drawFrame(mapSprite.animationData, graphics, x, y, frames[index], 0, 0, false, false);
        if (++index >= frames.length) {
            index = 0;
        }
        return index;
    }

    /**
     * The state picks which screen this is; the constructor either finishes setup at once or
     * starts a thread for heavier loading.
     */
    public GameScreen(byte state, byte mode) {
        this.inSubMenu = false;
        this.colEndX = 0;
        this.previousIndex = 0;
        this.lastIndex = 0;
        this.screenState = -1;
        this.driftBase = 5;
        this.spawnFactor = 1;
        this.displayY = 20;
        this.lastDisplayY = 50;
        this.alignMode = 0;
        this.typedText = "";
        this.currentChar = 32;
        this.isPressed = true;
        this.pressState = 1;
        this.isHighlight = true;
        this.bufX = 182;
        this.cursorX = 110;
        this.bufW = 110;
        this.bufH = 5;
        this.gridFocused = false;
        this.mapNameParts = null;
        this.lineColor = 0;
        this.nodeFrames = new int[0];
        this.colorIndex = 0;
        this.stallStart = 0.0;
        this.stallTimeout = 1500.0;
        this.visibleLines = 0;
        this.velocityY = 0;
        this.charIndex = 0;
        this.bufferLength = 0;
        this.initialized = false;
        this.detailIndex = -1;
        this.innerCursor = 0;
        this.innerCount = 0;
        this.effectIndex = 0;
        this.fadeDelay = 0;
        this.fadeStep = 0;
        this.cooldowns = new int[5];
        this.lastMenuChoice = 0;
        centerX = GameCanvas.screenWidth >> 1;
        centerY = GameCanvas.screenHeight >> 1;
        ListNode.text(53);
        this.screenW = GameCanvas.screenWidth;
        this.screenH = GameCanvas.screenHeight;
        if (unlockCheat) {
            cameraMode = 12;
        }
        this.screenState = state;
        // The splash, the menu and screens already loading skip the loading text.
        if (!(this.screenState == -3 || this.screenState == -4 || this.screenState == 2 || canvas.loading)) {
            canvas.loadLoadingText();
        }
        switch (state) {
            case -4: {
                try {
                    backImage = Image.createImage("/spLogo.png");
                    copyrightLogo = Image.createImage("/cpLogo.png");
                }
                catch (IOException exception) {
                    exception.printStackTrace();
                }
                GameScreen.loadSplashScreen();
                canvas.finishLoading();
                return;
            }
            case -1: 
            case -2: {
                this.dismissed = true;
                new Thread(this).start();
                return;
            }
            case 0: {
                return;
            }
            case 1: 
            case 2: {
                // Collecting garbage twice around a short pause frees as much heap as possible
                // before the loader thread starts allocating.
                Runtime.getRuntime().gc();
                System.gc();
                try {
                    Thread.sleep(500);
                }
                catch (Exception exception) {
                }
                Runtime.getRuntime().gc();
                System.gc();
                new Thread(this).start();
                return;
            }
            case 4: {
                ListLevel.loadStates();
                this.loadMapScreen();
                return;
            }
        }
    }

    /**
     * Each particle uses two shorts for x and y, plus one byte each for life, fade step and drift.
     */
    public final void initParticles(int n) {
        this.particlePositions = new short[n << 1];
        this.particleLevels = new byte[n];
        this.fadeSteps = new byte[n];
        this.driftSpeeds = new byte[n];
    }

    /**
     * Per-frame update; the branch taken depends on screenState, and states -1 and -2 jump to the
     * auto-save check at the end.
     */
    public void tick() {
        long now = System.currentTimeMillis();
        block145 : {
            GameScreen.updateBlink();
            // While a game state is active, it handles the whole frame.
            if (this.isActive) {
                GameScreen.popup.update();
                return;
            }
            if (this.screenState == 4) {
                int markerY;
                int keys;
                int markerX = 0;
                keys = GameCanvas.keyState;
                boolean left = (keys & 8) != 0;
                boolean right = (keys & 16) != 0;
                boolean up = (keys & 2) != 0;
                boolean down = (keys & 4) != 0;
                // A shown message swallows the frame: any key hides it and clears the keys so the
                // same press does not also move the cursor.
                if (ListLevel.showMessage) {
                    if (keys != 0) {
                        ListLevel.showMessage = false;
                        GameCanvas.keyState = 0;
                    }
                    return;
                }
                // Each axis is clamped after the decrease and again after the increase, keeping
                // the cursor between 0 and the screen size minus 10.
                this.cursorX += (left ? - this.bufH : 0);
                this.cursorX = this.cursorX <= 0 ? 0 : this.cursorX;
                this.cursorX += (right ? this.bufH : 0);
                this.cursorX = this.cursorX >= GameCanvas.screenWidth - 10 ? GameCanvas.screenWidth - 10 : this.cursorX;
                this.bufW += (up ? - this.bufH : 0);
                this.bufW = this.bufW <= 0 ? 0 : this.bufW;
                this.bufW += (down ? this.bufH : 0);
                this.bufW = this.bufW >= GameCanvas.screenHeight - 10 ? GameCanvas.screenHeight - 10 : this.bufW;
                this.bufX = 182;
                // Find the map marker under the cursor
                for (int i = 0; i < ListLevel.mapCount; ++i) {
                    markerX = ListLevel.mapPositions[i][0];
                    markerY = ListLevel.mapPositions[i][1];
                    // Checks the 2x2 cursor centre against a 15x15 box around the marker, which
                    // starts 3 pixels above its listed position.
                    this.gridFocused = TextRenderer.intersects(this.cursorX + 7, this.bufW + 7, 2, 2, markerX, markerY - 3, 15, 15);
                    if (!this.gridFocused) {
                        // Reaching the last entry without a hit clears the selection; a hit ends
                        // the search, so the first matching marker wins.
                        if (i != ListLevel.mapCount - 1) continue;
                        GameScreen.activeFrame = -1;
                        continue;
                    }
                    GameScreen.activeFrame = i;
                    if (i == ListLevel.mapCount - 1) {
                        this.bufX = 183;
                    }
                    this.mapNameParts = TextRenderer.split(ListLevel.mapNames[i], "|");
                    // A locked map whose name has more than three parts shows "???" instead of its
                    // name.
                    if (ListLevel.mapStates[i] != 0 || this.mapNameParts == null || this.mapNameParts.length <= 3) break;
                    this.mapNameParts = new String[]{"???"};
                    this.bufX = 183;
                    break;
                }
                // Keys 32 and 64 choose the hovered map; a locked map shows a message instead,
                // changed to a level notice when its index is at or above levelLimit.
                if ((keys & 96) != 0 && GameScreen.activeFrame != -1) {
                    if (0 == ListLevel.mapStates[GameScreen.activeFrame]) {
                        ListLevel.message = "\u5730\u56fe\u672a\u89e3\u9501\uff01";
                        ListLevel.showMessage = true;
                        GameCanvas.keyState = 0;
                        if (GameScreen.activeFrame >= ListLevel.mapOffset) {
                            ListLevel.message = "\u7b49\u7ea7\u4e0d\u591f\uff01";
                        }
                        return;
                    }
                    statusText = ListLevel.mapNames[GameScreen.activeFrame];
                    ListLevel.reset();
                    GameScreen.initMapBanner(nextScene = ListLevel.mapIds[GameScreen.activeFrame]);
                    GameScreen.canvas.currentScreen = new GameScreen((byte)1, (byte)0);
                }
                // Key 128 leaves the map for a fixed scene id.
                if ((keys & 128) != 0) {
                    ListLevel.reset();
                    nextScene = "0_51";
                    GameScreen.canvas.currentScreen = new GameScreen((byte)1, (byte)0);
                }
                if (uiSprite != null) {
                    this.tooltipSize = uiSprite.getFrames(this.bufX);
                }
                return;
            }
            if (this.screenState == -4) {
                ++frameCounter;
            }
            if (this.screenState == 3) {
                if ((GameCanvas.keyState & 64) != 0) {
                    try {
                        Main.stop();
                        ((MIDlet)Main.instance).platformRequest(GameState.downloadUrl);
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                if ((GameCanvas.keyState & 128) != 0) {
                    Main.stop();
                }
            }
            if (this.screenState == 1) {
                return;
            }
            if (this.screenState == -1 || this.screenState == -2) break block145;
            if (this.screenState == 2) {
                this.update();
            }
            if (this.screenState == -3) {
                int speed;
                boolean finished = false;
                // The blink flag flips every 200 ms of game time.
                if (this.gameTime - lastBlinkTime > 200L) {
                    lastBlinkTime = this.gameTime;
                    blinkOn = !blinkOn;
                }
                // Holding key 32 speeds scrolling from 2 to 5 and cuts the pause between label
                // lines from 1500 to 500 ms.
                if ((GameCanvas.keyState & 32) != 0) {
                    speed = 5;
                    this.stallTimeout = 500.0;
                } else {
                    speed = 2;
                    this.stallTimeout = 1500.0;
                }
                if (this.shownBackdrop == GameScreen.currentBackdrop) {
                    // Scroll step is three quarters of the speed: 1 at speed 2, 3 at speed 5,
                    // negative while scrolling back.
                    this.pressState = (byte)(-(speed * 3 / 4));
                } else {
                    this.pressState = (byte)(speed * 3 / 4);
                }
                this.needsRedraw = false;
                this.gameTime += (long)GameCanvas.frameDelay;
                if (this.isHighlight) {
                    if (this.gameTime - this.highlightTime > 50L) {
                        this.highlightTime = this.gameTime;
                        this.portraitOffsetX += this.pressState;
                        if (this.portraitOffsetX < 0) {
                            this.portraitOffsetX = 0;
                        }
                        // When the scroll runs back to 0 after all labels have shown, alignMode
                        // decides what follows: start the game, type the story text, or leave.
                        if (this.portraitOffsetX <= 0 && this.isPressed) {
                            this.isHighlight = false;
                            this.portraitOffsetX = -1;
                            if (this.alignMode == 1) {
                                GameScreen.bgBack = null;
                                GameScreen.currentBackdrop = null;
                                musicVolume = defaultVolume;
                                maxHealth = 6;
                                currentLevel = 50;
                                GameScene.cutsceneActive = true;
                                Sprite.resetAll();
                                GameScreen.canvas.currentScreen = new GameScreen((byte)1, (byte)0);
                            } else if (this.alignMode == 2) {
                                this.alignMode = 3;
                                this.lines = ListNode.wrap(ListNode.text(224), this.screenW - 20, font);
                                this.setMessage(this.lines[0]);
                                this.isMultiLine = true;
                                int count = this.lines.length;
                                this.iconIds = new byte[count];
                                // Lines of the form "$NN..." carry a one-based icon number in front
                                for (int i = 0; i < count; ++i) {
                                    this.iconIds[i] = -1;
                                    if (this.lines[i].length() <= 3) continue;
                                    String digits = this.lines[i].substring(1, 3);
                                    if (this.lines[i].charAt(0) != '$') continue;
                                    // The two digits after '$' are parsed as a one-based icon
                                    // number and stored zero-based; "$03text" gives icon 2 and
                                    // text "text".
                                    this.iconIds[i] = (byte)(Integer.parseInt(digits) - 1);
                                    this.lines[i] = this.lines[i].substring(3);
                                }
                            } else if (this.alignMode == 4) {
                                finished = true;
                            }
                        } else if (this.portraitOffsetX >= this.shownBackdrop.width - GameCanvas.screenWidth) {
                            this.shownBackdrop = GameScreen.currentBackdrop;
                            this.portraitOffsetX = this.shownBackdrop.width - GameCanvas.screenWidth;
                            this.pressState = (byte)(-(speed * 3 / 4));
                        }
                    }
                }
                // 5 / speed is 2 at speed 2 and 1 at speed 5, so labels advance every other frame
                // normally and every frame when sped up.
                if (GameScreen.animFrame % (5 / speed) == 0) {
                    if (this.stallStart == 0.0) {
                        ++this.charIndex;
                    }
                    if (!this.isPressed && this.charIndex > this.buttonLabels[this.velocityY].length()) {
                        if (this.stallStart == 0.0) {
                            ++this.visibleLines;
                        }
                        // After the third overrun of a line, the line holds until stallTimeout
                        // passes, then moves on to the next label.
                        if (this.visibleLines > 2 && this.stallStart == 0.0) {
                            this.visibleLines = 2;
                            this.stallStart = System.currentTimeMillis();
                        }
                        if (this.stallStart != 0.0 && System.currentTimeMillis() - this.stallStart > this.stallTimeout) {
                            this.visibleLines = 0;
                        }
                        if (this.visibleLines == 0 && this.stallStart != 0.0 || this.stallStart == 0.0) {
                            this.charIndex = 0;
                            ++this.velocityY;
                            this.stallStart = 0.0;
                        }
                        if (this.velocityY >= this.buttonLabels.length) {
                            this.isPressed = true;
                        }
                    }
                }
                if (this.isMultiLine) {
                    int typedLength;
                    int fullLength = this.fullText.length();
                    typedLength = this.typedText.length();
                    long elapsed = this.gameTime - this.lastCharTime;
                    if (fullLength != typedLength) {
                        if (elapsed > 130L) {
                            this.lastCharTime = this.gameTime;
                            this.typedText = new StringBuffer().append(this.typedText).append(this.fullText.charAt(typedLength)).toString();
                        }
                        // The character not yet typed shows as a random lowercase letter, spaces
                        // excepted, a scramble before the real letter lands.
                        this.currentChar = this.fullText.charAt(typedLength) == ' ' ? ' ' : (char)(97 + (char)TextRenderer.random(25));
                        // Alpha rises over the 130 ms per character: 65 ms gives 65*256/130 = 128,
                        // clamped to 0..255.
                        this.charAlpha = ((int)elapsed << 8) / 130;
                        if (this.charAlpha < 0) {
                            this.charAlpha = 0;
                        }
                        if (this.charAlpha > 255) {
                            this.charAlpha = 255;
                        }
                        this.cursorFade = 255;
                    } else {
                        this.currentChar = 32;
                        // A finished line stays 2 s while fading out, then the next line starts;
                        // after the last one, a new layout is set and the screen exits.
                        if (elapsed > 2000L) {
                            this.cursorFade = 0;
                            if (++this.iconIndex == this.lines.length) {
                                this.isMultiLine = false;
                                this.shownBackdrop = null;
                                this.layoutText(225);
                                this.alignMode = 4;
                                finished = true;
                            } else {
                                this.setMessage(this.lines[this.iconIndex]);
                            }
                        } else {
                            this.cursorFade = 255 - ((int)elapsed << 8) / 2000;
                            if (this.cursorFade < 0) {
                                this.cursorFade = 0;
                            }
                            if (this.cursorFade > 255) {
                                this.cursorFade = 255;
                            }
                        }
                    }
                }
                // Key 8192 or the finished flag skips ahead.
                if ((GameCanvas.keyState & 8192) != 0 || finished) {
                    GameCanvas.keyState = 0;
                    switch (this.alignMode) {
                        case 1: {
                            GameScreen.bgBack = null;
                            GameScreen.currentBackdrop = null;
                            musicVolume = defaultVolume;
                            maxHealth = 6;
                            currentLevel = 50;
                            GameScene.cutsceneActive = true;
                            Sprite.resetAll();
                            GameScreen.canvas.currentScreen = new GameScreen((byte)1, (byte)0);
                            return;
                        }
                        case 2: 
                        case 3: 
                        case 4: {
                            GameScreen.currentBackdrop = null;
                            GameScreen.canvas.loadLoadingText();
                            GameScreen.canvas.currentScreen = new GameScreen((byte)2, (byte)0);
                            break;
                        }
                    }
                }
            }
            return;
        }
        // After fading, waits 2 s, then on the next frame moves to state 2.
        if (this.fadeDone) {
            if (!isAutoSave) {
                if (lastSaveTime == 0L) {
                    lastSaveTime = now;
                }
                if (now - lastSaveTime > 2000L) {
                    isAutoSave = true;
                    return;
                }
            } else {
                levelBackup = null;
                GameCanvas.keyState = 0;
                GameScreen.canvas.currentScreen.screenState = 1;
                GameCanvas.refresh();
                GameScreen.canvas.currentScreen = new GameScreen((byte)2, (byte)0);
            }
        }
    }

    /**
     * Each particle falls and fades; a spent one respawns at a random point.
     */
    public final void updateParticles(boolean bl) {
        for (int i = 0; i < this.particleLevels.length; ++i) {
            // A spent particle is respawned at a random position
            if (this.particleLevels[i] == 0) {
                // driftBase of 0 would be passed to random as a zero range, so it is set to 1 with
                // spawn factor 0, leaving new particles without drift.
                if (this.driftBase == 0) {
                    this.driftBase = 1;
                    this.spawnFactor = 0;
                }
                this.particleLevels[i] = 127;
                this.particlePositions[i << 1] = (short)TextRenderer.random(this.screenW);
                this.particlePositions[(i << 1) + 1] = (short)TextRenderer.random(this.screenH);
                this.fadeSteps[i] = (byte)(TextRenderer.random(5) + 5);
                this.driftSpeeds[i] = (byte)(this.spawnFactor * (TextRenderer.random(this.driftBase) + this.driftBase));
                continue;
            }
            // Drift lowers x by driftSpeeds each frame; alpha drops by 5 to 9 and clamps at 0,
            // marking the particle for respawn.
            this.particlePositions[i << 1] = (short)(this.particlePositions[i << 1] - this.driftSpeeds[i]);
            this.particleLevels[i] = (byte)(this.particleLevels[i] - this.fadeSteps[i]);
            if (this.particleLevels[i] >= 0) continue;
            this.particleLevels[i] = 0;
        }
    }

    // Reads the banner position for a map from its looked-up entry and starts the banner animation.
    public static void initMapBanner(String fileName) {
        // The first lookup's result is ignored and only the second is used.
        lookupString(fileName);
        String entry = lookupString(fileName);
        // Maps 6_51..6_57 never show a banner, nor does a name with no looked-up entry.
        if (entry != null && !fileName.equals("6_51") && !fileName.equals("6_52") && !fileName.equals("6_53")
                && !fileName.equals("6_54") && !fileName.equals("6_55") && !fileName.equals("6_56") && !fileName.equals("6_57")) {
            // The entry is read as two 3-digit numbers at offsets 0-2 and 4-6, so it must be at least 7
            // characters long. Otherwise substring or parseInt throws.
            cameraTargetX = Integer.parseInt(entry.substring(0, 3));
            cameraTargetY = Integer.parseInt(entry.substring(4, 7));
            int[] bounds = Sprite.findFrameBounds(mapSprite.animationData, cameraTargetX, cameraTargetY);
            if (bounds != null) {
                bannerWidth = bounds[0];
                bannerHeight = bounds[1];
            }
            // Places the banner fully off-screen at the top left, by its own size, before it animates
            // in. If no bounds are found, the previous banner size is used.
            bannerX = -bannerWidth;
            bannerY = -bannerHeight;
            uiSprite.playAction(54, 5, true, true);
            bannerVisible = true;
            return;
        }
        bannerVisible = false;
    }

    // Anchors the level HUD at the screen centre; BattleUnit draws its slots around it.
    public static void prepareHud() {
        originX = GameCanvas.screenWidth >> 1;
        originY = GameCanvas.screenHeight >> 1;
    }

    public final void setTickInterval(int interval) {
        GameCanvas.frameDelay = (short) interval;
    }

    public final void changeMenu(byte menu, boolean returning) {  // 改变菜单
        textWidth = screenW - 40;
        linesPerPage = (screenH - 2 * displayY - 2 * (fontHeight + 4)) / lineHeight;
        textMode = false;
        // remember the cursor and scroll state of the menu being left
        if (!returning && currentScene != -1) {
            savedPositions[currentScene << 1] = (byte) cursor;
            savedPositions[(currentScene << 1) + 1] = (byte) lastCursor;
            savedOffsets[currentScene] = cursorItemY;
            mapFlags[currentScene] = (byte) appearanceCount;
        }
        setSoftKeys(false, false);
        // Each menu is rebuilt from scratch with room for 20 rows. The add methods do no bounds check,
        // so a menu with more than 20 rows throws ArrayIndexOutOfBoundsException.
        itemTypes = new byte[20];
        labels = new String[20];
        rowImages = new Resources[20];
        alphas = new int[20];
        itemLines = new String[20][];
        // rowCount starts at -1 so the first add* call pre-increments it to index 0.
        rowCount = -1;
        selectableCount = 0;
        appearanceCount = 0;
        backgroundMode = -1;
        switch (menu) {
            case 0:
                backgroundMode = 0;
                if (autoplay) {
                    int mcId = TextRenderer.indexOf("mc", Resources.names);
                    if (mcId != -1 && Resources.animations[mcId] == null) {
                        Resources.animations[mcId] = Resources.load(Resources.names[mcId]);
                    }
                    if (mcId != -1 && characterSprite == null) {
                        characterSprite = new Sprite();
                        characterSprite.visible = true;
                        characterSprite.animationData = Resources.animations[mcId];
                    }
                    if (GameScene.current != null && null != GameScene.current.player) {
                        if (GameScene.current.player.actionId == 0) {
                            characterSprite.playAction(1, 5, true, true);
                        } else if (GameScene.current.player.actionId == 1) {
                            characterSprite.playAction(26, 5, true, true);
                        }
                    }
                    lastCursor = 11;
                    appearanceCount = 4;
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
                    cooldowns[i] = GameCanvas.screenWidth + i * 20;
                }
                setSoftKeys(true, true);
                break;
            case 3:
            case 5:
                animating = false;
                break;
            case 4:
            case 6:
            case 29:
                animating = false;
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
                if (hasBackup) {
                    firstSlot = addOption(getPlayerName(false));
                } else {
                    firstSlot = addOption(playerName);
                }
                secondSlot = addLocalizedOption(100);
                setSoftKeys(false, true);
                break;
            case 14:
                addLocalizedItem(100);
                firstSlot = addOption("");
                itemTypes[firstSlot] = 2;
                addSpacer(true);
                rowCount++;
                itemTypes[rowCount] = 0;
                rowImages[rowCount] = null;
                thirdSlot = rowCount;
                fourthSlot = addItem("");
                resetKeys();
                setSoftKeys(true, true);
                break;
            case 15:
                if (autoplay) {
                    addLocalizedItem(108);
                    break;
                }
                if (menuIndex == 1) {
                    setSoftKeys(true, true);
                    loadProfile();
                    musicVolume = defaultVolume;
                    currentLevel = lastLevel;
                    Sprite.resetAll();
                    canvas.currentScreen = new GameScreen((byte) 1, (byte) 0);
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
                    String rateLabel = new StringBuffer().append(ListNode.text(109)).append(' ').toString();
                    long total;
                    String rate;
                    // A total of zero prints a fixed 0.0% rather than dividing by zero.
                    if ((total = Sprite.getCount(false)) == 0L) {
                        rate = new StringBuffer().append(rateLabel).append("0.0%").toString();
                    } else {
                        // percentage in 10-bit fixed point, printed with two decimals
                        long ratio = (100L * Sprite.getCount(true) << 10) / total;
                        long intPart = ratio >> 10;
                        String output = new StringBuffer().append(rateLabel).append(intPart).append(".").toString();
                        String fracPart = new StringBuffer().append("").append(100L * (ratio - (intPart << 10)) >> 10).toString();
                        // A one-digit fraction gets a leading zero, so 5 hundredths prints as .05 and not .5.
                        if (fracPart.length() < 2) {
                            output = new StringBuffer().append(output).append('0').toString();
                        }
                        rate = new StringBuffer().append(output).append(fracPart).append('%').toString();
                    }
                    addItem(rate);
                    addItem(new StringBuffer().append(ListNode.text(110)).append(' ').append(GameScene.formatTime(GameScene.elapsedTime)).toString());
                    addItem(new StringBuffer().append(ListNode.text(111)).append(' ').append(Sprite.collectedCount).toString());
                    addItem(new StringBuffer().append(ListNode.text(112)).append(' ').append(Sprite.remainingCount + Sprite.collectedCount).toString());
                    firstSlot = addLocalizedOption(128);
                    break;
                }
                addLocalizedItem(123);
                String[] endingLines = ListNode.wrap(ListNode.text(GameScene.ending == 0 ? 114 : 115), screenW - 20, font);
                rowCount++;
                itemTypes[rowCount] = 3;
                itemLines[rowCount] = endingLines;
                firstSlot = addLocalizedOption(128);
                addSpacer(true);
                addItem(new StringBuffer().append(ListNode.text(119)).append(' ').append(0).append(' ').append(ListNode.text(122))
                        .toString());
                addItem(new StringBuffer().append(ListNode.text(120)).append(' ').append(0).append(' ').append(ListNode.text(122))
                        .toString());
                break;
            case 17:
                selectableCount = 2;
                setSoftKeys(true, true);
                break;
            case 18:
                menuReturned = true;
                skipWaitFadeIn = false;
                rowCount += 7;
                if (isLoaded) {
                    setSoftKeys(true, true);
                } else {
                    setSoftKeys(true, false);
                }
                isLoaded = false;
                break;
            case 19:
                showText(messageText, label, messageFlag);
                break;
            case 20:
            case 34:
                int index;
                // Loads the portrait resource and creates backgroundSprite only when it is not cached yet.
                // Otherwise an existing backgroundSprite is reused, so it must already exist.
                if ((index = TextRenderer.indexOf(Resources.uiNames[0], Resources.names)) != -1 && Resources.animations[index] == null) {
                    Resources.animations[index] = Resources.load(Resources.names[index]);
                    Resources.loadedIds[0] = (byte) index;
                    (uiSprite = new Sprite()).visible = true;
                    uiSprite.animationData = Resources.animations[index];
                }
                uiSprite.playAction(66, 5, true, true);
                setSoftKeys(true, true);
                lastMenuChoice = 0;
                Session.musicRowSelected = true;
                break;
            case 23:
                lastCursor = 11;
                appearanceCount = 4;
                // Any list mode outside 11..14 is normalised: 105 maps to 12, and everything else, 104
                // included, maps to 11.
                if (bodyFrame < 11 || bodyFrame > 14) {
                    if (bodyFrame != 104 && bodyFrame == 105) {
                        bodyFrame = 12;
                    } else {
                        bodyFrame = 11;
                    }
                }
                fadeDelay = 0;
                coinCount = 0;
                animating = false;
                break;
            case 26:
                cursor = 38;
                lastCursor = 38;
                appearanceCount = 2;
                uiSprite.playAction(cursor, uiSprite.facing, true, true);
                break;
            case 27:
                currentItem = (Item) bags[shopTab].get(coinCount);
                // Maps list modes 11 and 12 to their detail modes 104 and 105; other modes are kept.
                bodyFrame = bodyFrame == 11 ? 104 : bodyFrame;
                bodyFrame = bodyFrame == 12 ? 105 : bodyFrame;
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
                appearanceCount = 2;
                uiSprite.playAction(cursor, uiSprite.facing, true, true);
                break;
            case 30:
                returnToHelmetPage = true;
                lastCursor = 106;
                appearanceCount = 4;
                break;
            case 31:
                returnToHelmetPage = false;
                lastCursor = 112;
                appearanceCount = 4;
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
                frameStamp = 0;
                setSoftKeys(true, true);
                break;
            case 35:
                setSoftKeys(true, true);
                break;
            case 38:
                // Only the first entry saves the list position. Later entries keep the earlier snapshot
                // because stateSaved stays true.
                if (!confirmPending) {
                    comparedItem = (Item) bags[shopTab].get(coinCount);
                    savedListIndex = shopTab;
                    savedItemIndex = coinCount;
                    panelWidth = bodyFrame;
                    savedScroll = fadeDelay;
                }
                confirmPending = true;
                shopTab = 2;
                coinCount = 0;
                fadeDelay = 0;
                bodyFrame = 13;
                animating = false;
                currentItem = (Item) bags[shopTab].get(coinCount);
                break;
            case 39:
                lastCursor = 40;
                appearanceCount = 2;
                selectableCount = 2;
                cursor = 40;
                uiSprite.playAction(lastCursor, 5, true, true);
                break;
            case 40:
                initMapBanner(nextScene);
                // When no banner applies the method returns early, so currentMenu and the layout stay
                // those of the previous menu.
                if (!bannerVisible) {
                    return;
                }
                break;
            case 41:
                lastCursor = 55;
                appearanceCount = 2;
                cursor = lastCursor;
                uiSprite.playAction(lastCursor, 5, true, true);
                break;
            case 44:
                mainCursor = 0;
                uiSprite.playAction(74, uiSprite.facing, true, true);
                (popup = baseState).position = 0;
                break;
            case 45:
                packCursor = 0;
                uiSprite.playAction(74, 5, true, true);
                break;
            case 46:
                packCursor = 4;
                break;
            default:
                break;
        }
        currentScene = menu;
        // Reserves one slot past the last added row; cursorItem defaults to it when no option matches
        // the cursor.
        rowCount++;
        cursorItem = rowCount;
        // height left for option rows after images, text blocks and spacers
        int i = screenH - 2 * (displayY + 6);
        for (int j = 0; j < rowCount; j++) {
            if (itemTypes[j] == 0) {
                if (rowImages[j] != null) {
                    i -= rowImages[j].height + 8;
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
        tableTop = i / (fontHeight + 4);
        updateAlphas(true);
        // The scroll offset is the summed height of every row above the cursor item, measured from the
        // top margin.
        cursorItemY = displayY;
        for (int j = 0; j < cursorItem; j++) {
            if (itemTypes[j] == 0) {
                if (rowImages[j] != null) {
                    cursorItemY += rowImages[j].height + 4;
                }
            } else if (itemTypes[j] == 3) {
                cursorItemY += lineHeight + 4;
            } else {
                cursorItemY += fontHeight + 4;
            }
        }
        // On return to a menu the saved cursor, scroll and option count replace the values just
        // computed. The rebuild above still runs, because it fills the item arrays.
        if (returning) {
            cursor = savedPositions[menu << 1];
            lastCursor = savedPositions[(menu << 1) + 1];
            cursorItemY = savedOffsets[menu];
            appearanceCount = mapFlags[menu];
        }
        // Every row timer is reset to 127, the largest byte value.
        for (int j = 0; j < alphas.length; j++) {
            alphas[j] = 127;
        }
        lastResult = -1;
    }

    private static void setSoftKeys(boolean left, boolean right) {
        softKeyLeft = left;
        softKeyRight = right;
    }

    private void showTextById(String text, int titleId, boolean flag) {
        showText(text, ListNode.text(titleId), false);
    }

    private void showText(String text, String title, boolean leftKey) {  // text is split into pages, title is kept for the page label
        textMode = true;
        String[] lines = ListNode.wrap(text, textWidth, font);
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
        // The two soft keys are set as opposites, chosen by leftKey.
        setSoftKeys(leftKey, !leftKey);
        addSpacer(false);
        barWidth = 0;
        pageCount = lines.length / linesPerPage;
        if (pageCount * linesPerPage < lines.length) {
            pageCount++;
        }
        rowCount++;
        itemTypes[rowCount] = 3;
        itemLines[rowCount] = lines;
        pageTitle = title;
        // thirdSlot records the row that holds the wrapped text lines.
        thirdSlot = rowCount;
        updatePageLabel();
    }

    // The one-line text of the tips tab.
    private void showText(String text) {
        statusText = text;
    }

    private byte addLocalizedItem(int id) {
        return addItem(ListNode.text(id));
    }

    private byte addItem(String s) {
        rowCount++;
        itemTypes[rowCount] = 3;
        labels[rowCount] = s;
        return rowCount;
    }

    private byte addLocalizedOption(int id) {
        return addOption(ListNode.text(id));
    }

    private byte addOption(String s) {
        rowCount++;
        itemTypes[rowCount] = 1;
        labels[rowCount] = s;
        appearanceCount++;
        return rowCount;
    }

    private byte addSpacer(boolean compact) {
        rowCount++;
        itemTypes[rowCount] = compact ? (byte) 5 : (byte) 4;
        return rowCount;
    }

    public static void updateBlink() {
        long now = System.currentTimeMillis();
        // On the first call lastToggleTime is still 0, which offsets the pulse timer by 250 ms from
        // the toggle timer.
        if (lastToggleTime == 0L) {
            lastPulseTime = now + 250L;
        }
        if (now - lastToggleTime > 500L) {
            lastToggleTime = now;
            forceLevel = !forceLevel;
        }
        if (now - lastPulseTime > 500L) {
            lastPulseTime = now;
        }
        // Every 200 ms blinkOn flips and blinkSign swaps between -1 and 1.
        if (now - lastBlinkTime > 200L) {
            lastBlinkTime = now;
            blinkOn = !blinkOn;
            blinkSign = -blinkSign;
        }
        // frameCounter wraps to 0 after 10000.
        frameCounter = ++frameCounter > 10000 ? 0 : frameCounter;
    }

    // Adds or removes an item's stat bonuses on a unit.
    private static void applyItemStats(BattleUnit battleUnit, Item item, boolean add) {
        if (battleUnit == null) {
            return;
        }
        if (item == null) {
            return;
        }
        // attackPower and defensePower count the reached upgrade rows and the socketed soul stones.
        item.updateValues(true);
        if (add) {
            battleUnit.health += item.hpBonus;
            battleUnit.maxHealth += item.hpBonus;
            battleUnit.attack += item.attackPower;
            battleUnit.defense += item.defensePower;
            battleUnit.bonusAttack += item.magicAttack;
            battleUnit.bonusDefense += item.magicDefense;
            BattleUnit.mana += item.mpBonus;
            battleUnit.accuracy += item.hitRate;
            battleUnit.evasion += item.dodgeRate;
            battleUnit.strength += item.strength;
            battleUnit.agility += item.agility;
            battleUnit.bonusLuck += item.luck;
            battleUnit.bonusSpeed += item.moveSpeedBonus;
            BattleUnit.attackSpeedBonus += item.attackSpeedBonus;
        } else {
            battleUnit.health -= item.hpBonus;
            battleUnit.maxHealth -= item.hpBonus;
            battleUnit.attack -= item.attackPower;
            battleUnit.defense -= item.defensePower;
            battleUnit.bonusAttack -= item.magicAttack;
            battleUnit.bonusDefense -= item.magicDefense;
            BattleUnit.mana -= item.mpBonus;
            battleUnit.accuracy -= item.hitRate;
            battleUnit.evasion -= item.dodgeRate;
            battleUnit.strength -= item.strength;
            battleUnit.agility -= item.agility;
            battleUnit.bonusLuck -= item.luck;
            battleUnit.bonusSpeed -= item.moveSpeedBonus;
            BattleUnit.attackSpeedBonus -= item.attackSpeedBonus;
        }
        // Speed bonuses are in thousandths. A bonus of 200 and a base delay of 500 give 1200 * 500 /
        // 1000 = 600.
        battleUnit.attackDelay = (1000 + BattleUnit.attackSpeedBonus) * battleUnit.baseAttackDelay / 1000L;
        battleUnit.moveSpeed = (1000 + battleUnit.bonusSpeed) * BattleUnit.heroStats[battleUnit.typeIndex][1] / 1000;
    }

    /**
     * With equip true the item is equipped into the slot for its type. Its stats apply only when the
     * type matches the player's action: type 0 for action 0 and type 1 for action 1. With equip false
     * the stats are removed under the same matching rule. A null item only reselects the current
     * selection.
     */
    public static void selectEntity(Item item, boolean equip) {
        if (item == null) {
            BattleUnit.updateHeroSkin(BattleUnit.selectedItem);
            return;
        }
        BattleUnit battleUnit = GameScene.current.player;

        if (equip) {
            if (item.type == 1) {
                secondaryWeapon = item;
            } else if (item.type == 0) {
                primaryWeapon = item;
            }
            if (GameScene.current.player.actionId == 0 && item.type == 0) {
                BattleUnit.selectedItem = primaryWeapon;
                applyItemStats(battleUnit, item, true);
            } else if (GameScene.current.player.actionId == 1 && item.type == 1) {
                BattleUnit.selectedItem = secondaryWeapon;
                applyItemStats(battleUnit, item, true);
            }
            // In instant-kill state an equipped item is marked locked.
            if (BattleUnit.instantKill) {
                item.bound = true;
            }
            BattleUnit.updateHeroSkin(BattleUnit.selectedItem);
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
        if (autoplay) {
            confirmed = false;
            Sprite.releaseScene(GameScene.current);
            ((GameScene) this).setPaused(false);
            loadSplashScreen();
            playerSprite.playAction(14, playerSprite.facing, true, false);
            initFirstScreen();
            if (4 != playerSprite.getAction()) {
                playerSprite.playAction(4, playerSprite.facing, true, true);
            }
        }
        changeMenu((byte) 0, false);
    }

    /**
     * Handles a confirm action for the current scene; currentScene picks the branch, and most
     * branches move to another scene through changeScene or enterScene.
     */
    final void updateState(int action) {
        // Key flags are cleared before any branch runs, so a key press is consumed once and cannot
        // fire a second scene on the next tick.
        GameCanvas.keyState = 0;
        switch (currentScene) {
            case 0:
                if (this.autoplay) {
                    // In autoplay mode menuIndex is the selected menu row, and only rows 8, 9 and
                    // 10 lead anywhere; every other row returns with no effect.
                    switch (this.menuIndex) {
                        case 8:
                            changeMenu((byte) 23, false);
                            fadeDelay = 0;
                            shopTab = 0;
                            return;
                        case 9:
                            changeMenu((byte) 24, false);
                            initialized = true;
                            // One Skill is queued for each entry of cellColumns, so the skill list
                            // always has as many entries as cellColumns has columns.
                            for (int i = 0; i < cellColumns.length; i++) {
                                scratchList.add(new Skill(i));
                            }
                            detailIndex = 0;
                            updateSkillList();
                            return;
                        case 10:
                            changeMenu((byte) 40, false);
                            return;
                        default:
                            return;
                    }
                }
                if (loaded) {
                    if (menuIndex == 0) {
                        if (autoplay) {
                            ((GameScene) this).toggleSystemMenu();
                            return;
                        }
                        // If a dialog target is ready and not finished, it is shown first and the
                        // new game is not started.
                        if (ready && !dialogTarget.isFinished) {
                            popup = dialogTarget;
                            popup.stage = 0;
                            isActive = true;
                            GameState.show();
                            return;
                        }
                        nextScene = "6_51";
                        GameScene.resetForNewGame();
                        if (BattleUnit.skills[0] == null) {
                            try {
                                Skill.loadSkillData();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // A fresh screen in mode 1 replaces this one and keeps the redraw flag, so
                        // the first frame is drawn the same way as on the old screen.
                        GameScreen screen = new GameScreen((byte) 1);
                        screen.needsRedraw = needsRedraw;
                        canvas.currentScreen = screen;
                        return;
                    }
                    if (menuIndex == 1) {
                        loadProfile();
                        currentLevel = lastLevel;
                        maxHealth = 6;
                        // The screen is only switched when loadSaveName left a non-empty banner
                        // text; with an empty banner the menu stays as it is.
                        if (nextScene.length() > 0) {
                            Sprite.resetAll();
                            canvas.currentScreen = new GameScreen((byte) 1, (byte) 0);
                        }
                        return;
                    }
                    // never reached: the same selection is handled just above
                    if (menuIndex == 1) {
                        if (nextScene != null) {
                            loadProfile();
                            Sprite.resetAll();
                            canvas.currentScreen = new GameScreen((byte) 1, (byte) 0);
                        }
                        return;
                    }
                    // With the portal entry present, every later row moves down by one, so the
                    // same scene is reached from row n without the portal and from row n+1 with
                    // it.
                    if (menuIndex == 2 && !GameState.isPortal || menuIndex == 3 && GameState.isPortal) {
                        changeMenu((byte) 20, false);
                    } else if (menuIndex == 3 && !GameState.isPortal || menuIndex == 4 && GameState.isPortal) {
                        changeMenu((byte) 11, false);
                    } else if (menuIndex == 4 && !GameState.isPortal || menuIndex == 5 && GameState.isPortal) {
                        changeMenu((byte) 12, false);
                    } else if (menuIndex == 5 && !GameState.isPortal || menuIndex == 6 && GameState.isPortal) {
                        changeMenu((byte) 15, false);
                    } else if (menuIndex == 2 && GameState.isPortal) {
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
                initFirstScreen();
                return;
            case 1:
                // In scene 1, cursor equal to firstSlot is the confirm choice and cursor
                // equal to backKey is the back choice.
                if (cursor == firstSlot) {
                    // Without a backup, a type-2 dialog opens and scene 19 is entered instead of
                    // going on.
                    if (!hasBackup) {
                        String message = ListNode.text(132);
                        String title = ListNode.text(131);
                        dialogType = 2;
                        label = title;
                        messageText = message;
                        softKeyRight = true;
                        changeMenu((byte) 19, false);
                        GameCanvas.keyState = 0;
                        return;
                    }
                    if (dialogTarget.isFinished) {
                        waiting = false;
                        waitTicks = 0;
                        return;
                    }
                    popup = dialogTarget;
                    popup.stage = 0;
                    // isActive is toggled, not set, so confirming twice shows the state and then
                    // hides it again.
                    isActive = !isActive;
                    if (isActive) {
                        GameState.show();
                    }
                } else if (cursor == secondSlot && !((GameState) null).isFinished) {
                    gameState = null;
                    isActive = !isActive;
                    if (isActive) {
                        GameState.show();
                    }
                }
                return;
            case 2: {
                GameScreen screen = new GameScreen((byte) 1);
                screen.needsRedraw = needsRedraw;
                canvas.currentScreen = screen;
                return;
            }
            case 3:
                if (!animating) {
                    // Nothing happens when there is no valid selection or the current tab's list
                    // is empty.
                    if (coinCount < 0 || bags[shopTab].size() <= 0) {
                        return;
                    }
                    animating = true;
                    activeGroups = bags;
                    currentItem = (Item) activeGroups[shopTab].get(coinCount);
                    // Frame 48 starts the sell animation; setting cursor to the same value
                    // marks the first option as chosen.
                    lastCursor = 48;
                    appearanceCount = 2;
                    cursor = lastCursor;
                    uiSprite.playAction(lastCursor, 5, true, true);
                    return;
                } else if (cursor == lastCursor) {
                    if (!returnToHelmetPage && currentItem != null) {
                        int innerResult = BattleUnit.sellItem(currentItem, coinCount);
                        // A result of -1 leaves effectFrame as it was. A result of 103 means the
                        // unit was removed, so the index moves back by one and is clamped at 0.
                        if (-1 != innerResult) {
                            effectFrame = innerResult;
                            if (103 == innerResult) {
                                coinCount--;
                                if (coinCount < 0) {
                                    coinCount = 0;
                                }
                            }
                        }
                    }
                    changeMenu((byte) 4, true);
                    return;
                } else {
                    animating = false;
                    return;
                }
            case 4:
                // This reads the item before the size check, so with an empty list the get runs
                // with whatever index is left.
                currentItem = (Item) bags[shopTab].get(coinCount);
                if (bags[shopTab].size() == 0) {
                    changeMenu((byte) 31, false);
                    // When the list is empty, the frames 110, 111, 116 and 117 move back by 4, for
                    // example 116 becomes 112.
                    if (116 == bodyFrame || 117 == bodyFrame || 110 == bodyFrame || 111 == bodyFrame) {
                        bodyFrame -= 4;
                        currentItem = null;
                    }
                } else {
                    changeMenu((byte) 3, false);
                }
                return;
            case 5:
                if (!animating) {
                    // Items of kind 0 or 1 go to the info scene 41 and not to the buy flow.
                    if (currentItem == null || currentItem.type <= 1) {
                        changeMenu((byte) 41, false);
                        return;
                    } else {
                        activeGroups = innerSlots;
                        currentItem = (Item) activeGroups[shopTab].get(coinCount);
                        if (currentItem != null) {
                            changeMenu((byte) 5, false);
                            // Frame 109 uses the 50 animation and every other frame uses 46; the
                            // same rule is used in scene 41.
                            lastCursor = bodyFrame == 109 ? 50 : 46;
                            animating = true;
                            currentItem = (Item) innerSlots[shopTab].get(coinCount);
                            appearanceCount = 2;
                            cursor = lastCursor;
                            uiSprite.playAction(lastCursor, 5, true, true);
                        }
                    }
                } else if (cursor == lastCursor) {
                    // Only body frames up to 111 buy. Above that, the code goes straight to the
                    // result scene with no purchase.
                    if (bodyFrame <= 111) {
                        if (currentItem == null) {
                            animating = false;
                            return;
                        }
                        // If the item's level is already reached, effect 131 is shown and no
                        // purchase happens.
                        if (isLevelReached(currentItem.type)) {
                            animating = false;
                            effectFrame = 131;
                            changeMenu((byte) 6, false);
                            return;
                        }
                        effectFrame = BattleUnit.buyItem(currentItem, 1, true);
                    }
                    changeMenu((byte) 6, false);
                } else {
                    animating = false;
                }
                return;
            case 6:
                handleKeyPress((byte) 5);
                return;
            case 13:
                if (action == firstSlot) {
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
                    canvas.showTextBox(nameBox);
                } else {
                    changeMenu((byte) 14, true);
                }
                return;
            case 14:
                changeMenu((byte) 2, false);
                return;
            case 15:
                if (autoplay) {
                    confirmed = false;
                    Sprite.releaseScene((GameScene) this);
                    loadSplashScreen();
                    ((GameScene) this).leaveScene(false);
                } else {
                    if (menuIndex == 1) {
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
                GameScene.current.leaveScene(true);
                break;
            case 17:
                showAltTable = cursor == 0;
                isLoaded = true;
                changeMenu((byte) 18, false);
                break;
            case 18:
                if (softKeyLeft) {
                    resumeOrStart();
                }
                break;
            case 19:
                if (softKeyLeft) {
                    handleReturn();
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
                int frameOffset = GameCanvas.active ? 0 : 1;
                uiSprite.playAction(baseFrame + frameOffset, 5, true, true);
                break;
            }
            case 23:
                if (bags[shopTab].size() != 0) {
                    changeMenu((byte) 27, false);
                    coinCount = 0;
                }
                break;
            case 24:
                animating = true;
                lastCursor = 32;
                uiSprite.playAction(lastCursor, 5, true, true);
                changeMenu((byte) 36, false);
                break;
            case 25:
                handleMainMenuKey(4);
                break;
            case 26:
                if (cursor == lastCursor) {
                    changeMenu((byte) 30, false);
                    activeGroups = innerSlots;
                    coinCount = 0;
                    fadeDelay = 0;
                    // Frame 106 is the inner-list view and 112 is the enemy-list view; scenes 30
                    // and 31 add 4 to move to the detail view.
                    bodyFrame = 106;
                } else {
                    changeMenu((byte) 31, false);
                    activeGroups = bags;
                    bodyFrame = 112;
                }
                shopTab = 0;
                break;
            case 27: {
                if (!animating) {
                    if (coinCount < bags[shopTab].size() && bags[shopTab].size() > 0) {
                        animating = true;
                        Item item = (Item) bags[shopTab].get(coinCount);
                        // Level-up and open-slot flags are only worked out for items with a max
                        // level and a free third slot; all other items get both flags cleared.
                        if (item.quality != 0 && item.sockets[2] == null) {
                            if (item.level < item.quality) {
                                item.canLevelUp = true;
                            } else {
                                item.canLevelUp = false;
                            }
                            // Slots open by level: slot 0 from level 3, slot 1 from level 5, slot
                            // 2 from level 7. A flag is set when any slot that is open by level is
                            // still empty.
                            if (item.level >= 3 && item.sockets[0] == null
                                    || item.level >= 5 && (item.sockets[1] == null || item.sockets[0] == null)
                                    || item.level >= 7 && (item.sockets[0] == null || item.sockets[1] == null || item.sockets[2] == null)) {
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
                        switch (item.type) {
                            case 0:
                            case 1:
                                if (item.equipped) {
                                    if (item.hasOpenSlot && item.canLevelUp) {
                                        lastCursor = 17;
                                        appearanceCount = 4;
                                    } else if (item.hasOpenSlot) {
                                        lastCursor = 24;
                                        appearanceCount = 3;
                                    } else if (item.canLevelUp) {
                                        lastCursor = 21;
                                        appearanceCount = 3;
                                    } else {
                                        lastCursor = 27;
                                        appearanceCount = 2;
                                    }
                                    cursor = lastCursor;
                                    break;
                                }
                                if (item.hasOpenSlot && item.canLevelUp) {
                                    lastCursor = 1;
                                    appearanceCount = 5;
                                } else if (item.hasOpenSlot) {
                                    lastCursor = 9;
                                    appearanceCount = 4;
                                } else if (item.canLevelUp) {
                                    lastCursor = 13;
                                    appearanceCount = 4;
                                } else {
                                    lastCursor = 6;
                                    appearanceCount = 3;
                                }
                                cursor = lastCursor;
                                break;
                            case 2:
                                lastCursor = 29;
                                appearanceCount = 1;
                                cursor = lastCursor;
                                break;
                            case 3:
                                lastCursor = 30;
                                appearanceCount = 2;
                                cursor = lastCursor;
                                break;
                            default:
                                break;
                        }
                        uiSprite.playAction(lastCursor, 5, true, true);
                    }
                    return;
                }
                // The second confirm maps the frame that is playing to an action category by its
                // row in itemGroups; -1 means no match and nothing happens.
                int category = -1;
                // find the row of itemGroups that holds the current frame
                outer:
                for (int i = 0; i < itemGroups.length; i++) {
                    for (int k = 0; k < itemGroups[i].length; k++) {
                        if (cursor == itemGroups[i][k]) {
                            category = i;
                            break outer;
                        }
                    }
                }
                // The view, tab, index and scroll are saved so that scene 29 can restore them
                // after the action.
                panelWidth = bodyFrame;
                savedListIndex = shopTab;
                savedItemIndex = coinCount;
                savedScroll = fadeDelay;
                itemCategory = (byte) category;
                switch (category) {
                    case 0:
                        effectFrame = 23;
                        innerCursor = 0;
                        changeMenu((byte) 29, false);
                        break;
                    case 1:
                        // Category 1 falls through into case 6 on purpose, so both go to scene 28
                        // and only category 1 marks an equip as pending.
                        gridFocused = true;
                    case 6:
                        changeMenu((byte) 28, false);
                        break;
                    case 2:
                        changeMenu((byte) 28, false);
                        break;
                    case 3:
                        confirmPending = false;
                        changeMenu((byte) 38, false);
                        break;
                    case 4:
                        changeMenu((byte) 28, false);
                        break;
                    case 5:
                        changeMenu((byte) 28, false);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 28:
                if (cursor == lastCursor) {
                    Item item = (Item) bags[shopTab].get(coinCount);
                    if (item == null) {
                        return;
                    }
                    switch (itemCategory) {
                        case 1:
                            // When the item costs more than the unit's level, no equip happens;
                            // the code switches to the result path (category 2) with effect 137.
                            if (item.requiredLevel > BattleUnit.level) {
                                effectFrame = 137;
                                itemCategory = 2;
                                endGameFlag = true;
                                break;
                            }
                            item.equipped = true;
                            // Tab 0 holds a single equipped panel item. The old one is removed
                            // before the new one is applied, so its effect never stacks.
                            if (shopTab == 0) {
                                if (primaryWeapon != null) {
                                    selectEntity(primaryWeapon, false);
                                    primaryWeapon.equipped = false;
                                }
                                primaryWeapon = (Item) bags[shopTab].get(coinCount);
                                if (primaryWeapon != null) {
                                    primaryWeapon.equipped = true;
                                    if (secondaryWeapon != null) {
                                        selectEntity(secondaryWeapon, false);
                                    }
                                    GameScene.current.player.setAction((byte) 0, -1);
                                    selectEntity(primaryWeapon, true);
                                    BattleUnit.selectedItem = primaryWeapon;
                                }
                            } else if (1 == shopTab) {
                                if (secondaryWeapon != null) {
                                    secondaryWeapon.equipped = false;
                                }
                                secondaryWeapon = (Item) bags[shopTab].get(coinCount);
                                if (secondaryWeapon != null) {
                                    secondaryWeapon.equipped = true;
                                    selectEntity(secondaryWeapon, true);
                                }
                            }
                            break;
                        case 2: {
                            switch (item.buyUpgrade(GameScene.current.player)) {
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
                                effectFrame = comparedItem.insertStone(GameScene.current.player, item);
                            }
                            break;
                        case 4: {
                            bags[shopTab].remove(coinCount);
                            // After removal the index moves back and is clamped at 0. When the tab
                            // becomes empty, the empty-list scene 23 is entered.
                            if (--coinCount < 0) {
                                coinCount = 0;
                            }
                            if (bags[shopTab].size() == 0) {
                                changeMenu((byte) 23, false);
                                return;
                            }
                            break;
                        }
                        case 5:
                            item.equipped = false;
                            if (shopTab == 0) {
                                // Only the item that was actually selected has its effect removed
                                // before the selection is cleared.
                                primaryWeapon.equipped = false;
                                if (BattleUnit.selectedItem == primaryWeapon) {
                                    selectEntity(primaryWeapon, false);
                                    BattleUnit.selectedItem = null;
                                }
                                primaryWeapon = null;
                            } else if (1 == shopTab) {
                                selectEntity(secondaryWeapon, false);
                                secondaryWeapon.equipped = false;
                                if (BattleUnit.selectedItem == secondaryWeapon) {
                                    BattleUnit.selectedItem = null;
                                }
                                secondaryWeapon = null;
                            }
                            BattleUnit.updateHeroSkin(BattleUnit.selectedItem);
                            break;
                        case 6: {
                            item.use(1, shopTab, coinCount);
                            break;
                        }
                        default:
                            break;
                    }
                    // Categories 2 and 3 end in the message scene 29. All others go back to the
                    // list scene 27 and end the animation.
                    if (itemCategory != 2 && itemCategory != 3) {
                        changeMenu((byte) 27, true);
                        animating = false;
                    } else {
                        changeMenu((byte) 29, true);
                    }
                    return;
                } else if (cursor == lastCursor + 1) {
                    if (confirmPending) {
                        changeMenu((byte) 38, true);
                    } else {
                        changeMenu((byte) 27, true);
                        uiSprite.playAction(cursor, uiSprite.facing, true, true);
                    }
                }
                return;
            case 29:
                if (!effectActive) {
                    isPlayingBgm = false;
                    handleKeyPress((byte) 27);
                    gridFocused = false;
                    // A savedTab of -1 means there is nothing to restore; otherwise the view saved
                    // in scene 27 is restored.
                    if (-1 != savedListIndex) {
                        bodyFrame = panelWidth;
                        shopTab = savedListIndex;
                        coinCount = savedItemIndex;
                        fadeDelay = savedScroll;
                        currentItem = (Item) bags[shopTab].get(coinCount);
                    }
                    uiSprite.playAction(cursor, uiSprite.facing, true, true);
                }
                return;
            case 30:
                activeGroups = innerSlots;
                coinCount = 0;
                currentItem = (Item) activeGroups[shopTab].get(coinCount);
                if (currentItem != null) {
                    changeMenu((byte) 5, false);
                    fadeDelay = 0;
                    coinCount = 0;
                    // Frames 106 and 107 move to their detail views, 110 and 111.
                    if (bodyFrame == 106 || 107 == bodyFrame) {
                        bodyFrame += 4;
                    }
                }
                return;
            case 31:
                if (bags[shopTab].size() > 0) {
                    coinCount = 0;
                    currentItem = (Item) bags[shopTab].get(coinCount);
                    changeMenu((byte) 3, false);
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
                switch (cursor) {
                    case 0:
                        changeMenu((byte) 33, true);
                        break;
                    case 1:
                        if (!((GameState) null).isFinished) {
                            gameState = null;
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
                    gameState = null;
                    ((GameScreen) GameScene.current).isActive = !((GameScreen) GameScene.current).isActive;
                }
                break;
            case 36:
                if (lastCursor == 32) {
                    changeMenu((byte) 37, false);
                    innerCount = 0;
                    innerCursor = 0;
                    effectFrame = 23;
                    return;
                }
                // Skills are 1-based in cellTileIds. A skill at level 20 or more shows effect 132
                // and is not levelled.
                if (BattleUnit.skills[cellTileIds[detailIndex] - 1].level >= 20) {
                    effectFrame = 132;
                    changeMenu((byte) 37, false);
                    return;
                }
                changeMenu((byte) 39, false);
                return;
            case 37:
                animating = true;
                lastCursor = 32;
                uiSprite.playAction(lastCursor, 5, true, true);
                changeMenu((byte) 36, false);
                // These effect codes are final results, so the scene returns to the skill list and
                // does not stay in the detail view.
                if (effectFrame == 101 || effectFrame == 137 || effectFrame == 95 || effectFrame == 94 || effectFrame == 132) {
                    animating = false;
                    handleKeyPress((byte) 24);
                    return;
                }
                return;
            case 38:
                if (currentItem != null) {
                    changeMenu((byte) 28, false);
                    animating = true;
                }
                break;
            case 39:
                if (cursor == lastCursor) {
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
                    changeMenu((byte) 37, false);
                } else {
                    changeMenu((byte) 24, true);
                }
                animating = false;
                return;
            case 41:
                if (cursor == lastCursor) {
                    if (hasWeapon) {
                        hasWeapon = false;
                    } else {
                        hasWeapon = true;
                        effectFrame = 23;
                    }
                } else {
                    activeGroups = innerSlots;
                    currentItem = (Item) activeGroups[shopTab].get(coinCount);
                    if (currentItem != null) {
                        changeMenu((byte) 5, false);
                        lastCursor = bodyFrame == 109 ? 50 : 46;
                        animating = true;
                        currentItem = (Item) innerSlots[shopTab].get(coinCount);
                        appearanceCount = 2;
                        cursor = lastCursor;
                        uiSprite.playAction(lastCursor, 5, true, true);
                    }
                }
                break;
            case 42:
                // Frame 34 means the closing animation has reached its end, so the game is reset
                // and the main menu loaded. Until then autoplay moves the scene on two steps per
                // call.
                if (34 == uiSprite.getAction()) {
                    confirmed = false;
                    Sprite.releaseScene(GameScene.current);
                    loadSplashScreen();
                    ((GameScene) this).leaveScene(false);
                    resetGame();
                    playerSprite.playAction(14, playerSprite.facing, true, false);
                    initFirstScreen();
                    // The player sprite is set to frame 4 only when it is not already there, so
                    // the animation does not restart.
                    if (4 != playerSprite.getAction()) {
                        playerSprite.playAction(4, playerSprite.facing, true, true);
                    }
                    changeMenu((byte) 0, false);
                } else {
                    autoplay = true;
                    ((GameScene) this).toggleMenu();
                    ((GameScene) this).toggleMenu();
                }
                break;
            case 43:
                handleConfirmKey(4);
                break;
            case 44:
                handleShopKey(4);
                break;
            case 45:
                handlePackKey(4);
                break;
            case 46:
                handlePurchaseKey(4);
                break;
            case 47:
                changeMenu((byte) 44, false);
                resetKeys();
                break;
            case 48:
                if (ready && !dialogTarget.isFinished) {
                    popup = dialogTarget;
                    mainCursor = 3;
                    purchaseText = "\u6b63\u7248\u6fc0\u6d3b\u6e38\u620f";
                    isActive = true;
                    GameState.displayMode = 4;
                    GameState.show();
                    // Bit 0x40 is set after the clear at the start, so this key flag reaches the
                    // dialog that was just shown.
                    GameCanvas.keyState |= 0x40;
                }
                break;
            case 49:
                // The game is saved before the message is shown, so the message only appears after
                // saveGame has returned.
                saveGame();
                Sprite.spawnText((byte) 9, GameScene.current.player.posX, GameScene.current.player.posY + 51200, 20, -50, "\u5b58\u6863\u6210\u529f");
                ((GameScene) this).toggleMenu();
                break;
            case 50:
                changeMenu((byte) 43, false);
                break;
            case 52:
                if (mode == 2) {
                    handleShopKey(4);
                } else {
                    handlePurchaseKey(5);
                }
                break;
            default:
                break;
        }
    }

    // 根据当前档位选择设置界面的动画
    private void updateOptionSprite() {
        characterSprite.frameDelay = 4;
        int animation;
        switch (detailIndex) {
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
        characterSprite.playAction(animation, 2, true, true);
    }

    // 左右键处理
    private void handleLeftRight(boolean left, boolean right) {
        // State 40 keeps its hold counter so that held keys go on nudging the offset. Every other
        // state starts counting again.
        if (currentScene != 40) {
            GameCanvas.keyState = 0;
        }
        int step = left ? -1 : 1;
        switch (currentScene) {
            case 0:
                if (autoplay) {
                    activeGroups = bags;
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
                        showText(helpText);
                    }
                } else {
                    // The main menu has six entries (0 to 5), or seven when the extra menu item is
                    // enabled.
                    int lastIndex = 5;
                    if (GameState.isPortal) {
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
                    initFirstScreen();
                    // Animation frames for the menu start at 4, so menu index n maps to animation
                    // n + 4.
                    if (true == loaded) {
                        playerSprite.playAction(menuIndex + 4, 0, true, true);
                    }
                }
                System.out.println(new StringBuffer().append(menuIndex).append(" ").toString());
                // Changing the menu always resets the sub-list back to the first list.
                shopTab = 0;
                return;
            case 2:
                return;
            case 3:
            case 27:
            case 38:
                if (!animating) {
                    if ((coinCount += step) < 0) {
                        coinCount = bags[shopTab].size() - 1;
                    } else if (coinCount >= bags[shopTab].size()) {
                        coinCount = 0;
                    }
                    updateScrollOffset();
                    currentItem = (Item) bags[shopTab].get(coinCount);
                    return;
                }
                break;
            case 5:
                if (!animating) {
                    // Walks the current list one item at a time and wraps both ways: stepping past
                    // the last index lands on 0, and stepping below 0 lands on size - 1. With an
                    // empty list the result is -1, and the get call below is then made with -1.
                    coinCount = (coinCount = (coinCount += step) == innerSlots[shopTab].size() ? 0 : coinCount) < 0 ? innerSlots[shopTab].size() - 1 : coinCount;
                    updateScrollOffset();
                    currentItem = (Item) innerSlots[shopTab].get(coinCount);
                }
                break;
            case 11:
            case 12:
            case 19:
                // Adding pageCount before the modulo keeps the result non-negative when step is
                // -1. With 3 pages, (0 + 3 - 1) % 3 gives 2. If pageCount is 0 this divides by
                // zero.
                barWidth = (barWidth + pageCount + step) % pageCount;
                updatePageLabel();
                return;
            case 14:
                // This is the same non-negative wrap for the three options: (0 + 3 - 1) % 3 gives
                // 2.
                difficultyLevel = (difficultyLevel + 3 + step) % 3;
                refreshLabels();
                return;
            case 20:
            case 34:
                if (lastMenuChoice < 2) {
                    Session.adjust(left);
                    return;
                }
                break;
            case 23:
            case 30:
            case 31:
                fadeDelay = 0;
                bodyFrame += step;
                // Moves to the next or previous list and wraps within the array. With 4 lists,
                // stepping right from index 3 gives 0 and stepping left from 0 gives 3.
                // scrollOffset was reset above so the new list is drawn from its first row.
                shopTab = (shopTab = (shopTab += step) == innerSlots.length ? 0 : shopTab) < 0 ? innerSlots.length - 1 : shopTab;
                // bodyFrame is kept in the range lastCursor to lastCursor +
                // appearanceCount - 1 and wraps at both ends. For example, with base 32 and count
                // 2, going right from 33 returns to 32.
                if (bodyFrame > lastCursor + appearanceCount - 1) {
                    bodyFrame = lastCursor;
                } else if (bodyFrame < lastCursor) {
                    bodyFrame = lastCursor + appearanceCount - 1;
                }
                // Only state 31 returns here. The other states in this group fall through to the
                // end of the method.
                if (currentScene != 23 && currentScene == 31) {
                    return;
                }
                break;
            case 24:
                if (left) {
                    // Step indices stop at the ends instead of wrapping. They are clamped to 0 and
                    // cellColumns.length - 1.
                    detailIndex--;
                    if (detailIndex < 0) {
                        detailIndex = 0;
                    }
                } else if (right) {
                    detailIndex++;
                    if (detailIndex >= cellColumns.length) {
                        detailIndex = cellColumns.length - 1;
                    }
                }
                updateOptionSprite();
                return;
            case 25:
                if (left) {
                    handleMainMenuKey(2);
                    return;
                }
                handleMainMenuKey(3);
                return;
            case 29:
            case 37:
                if (menuIndex != 9 && effectFrame != 23) {
                    break;
                }
                // choiceIndex wraps within 0 to choiceCount - 1. With choiceCount 0 both checks
                // leave it at 0 or -1.
                charIndex += step;
                charIndex = charIndex < 0 ? innerCount - 1 : charIndex;
                charIndex = charIndex > innerCount - 1 ? 0 : charIndex;
                return;
            case 33:
                if (left) {
                    frameStamp--;
                    // The five slots, 0 to 4, wrap in both directions.
                    if (frameStamp < 0) {
                        frameStamp = 4;
                        return;
                    }
                    break;
                }
                if (right) {
                    frameStamp++;
                    if (frameStamp > 4) {
                        frameStamp = 0;
                        return;
                    }
                }
                break;
            case 36:
                // Switches between the two preview bases, 32 and 33.
                lastCursor = lastCursor == 33 ? 32 : 33;
                uiSprite.playAction(lastCursor, 5, true, true);
                return;
            case 39:
                cursor += step;
                if (cursor < lastCursor) {
                    cursor = lastCursor + appearanceCount - 1;
                } else if (cursor > lastCursor + appearanceCount - 1) {
                    cursor = lastCursor;
                }
                uiSprite.playAction(cursor, 5, true, true);
                return;
            case 40:
                // Left adds 5 and right subtracts 5. The sign is the reverse of step.
                bannerX += left ? 5 : -5;
                return;
            case 42:
                // Switches the preview between animations 34 and 35.
                if (34 == uiSprite.getAction()) {
                    uiSprite.playAction(35, 5, true, true);
                    return;
                }
                uiSprite.playAction(34, 5, true, true);
                return;
            case 43:
                if (left) {
                    handleConfirmKey(2);
                    return;
                }
                handleConfirmKey(3);
                return;
            case 44:
                if (left) {
                    handleShopKey(2);
                    return;
                }
                handleShopKey(3);
                return;
            case 45:
                if (left) {
                    handlePackKey(2);
                    return;
                }
                handlePackKey(3);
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
        fadeDelay = 0;
        if (coinCount >= 12) {
            fadeDelay = ((coinCount - 12) / 6 + 1) * 6;
        }
        // The offset never goes past the selected item, so the selected item always stays inside
        // the visible window.
        if (fadeDelay > coinCount) {
            fadeDelay = coinCount;
        }
    }

    // 上下键处理
    private void handleUpDown(boolean up, boolean down) {
        if (currentScene != 40) {
            GameCanvas.keyState = 0;
        }
        int step = up ? -1 : 1;
        switch (currentScene) {
            case 0:
                {
                    if (autoplay) {
                        if (menuIndex == 8 && down) {
                            changeMenu((byte) 23, false);
                            return;
                        }
                        return;
                    }
                    int lastIndex = 5;
                    if (GameState.isPortal) {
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
                    initFirstScreen();
                    if (loaded) {
                        playerSprite.playAction(menuIndex + 4, 0, true, true);
                    }
                    return;
                }
            case 3:
            case 5:
            case 26:
            case 27:
            case 28:
                if (!animating && 26 != currentScene) {
                    // Up and down move a whole row of 6 items. The index is then clamped to the
                    // list instead of wrapping. With 10 items, moving down from 7 clamps to 9.
                    coinCount += step == 1 ? 6 : -6;
                    int itemCount = 0;
                    // When activeEnemyItemList is null, itemCount stays 0 and the clamp sets the
                    // index to 0.
                    if (activeGroups != null) {
                        itemCount = activeGroups[shopTab].size();
                    }
                    if (currentScene == 5) {
                        coinCount = (coinCount = coinCount >= itemCount ? itemCount - 1 : coinCount) < 0 ? 0 : coinCount;
                    } else if (currentScene == 27 || currentScene == 3) {
                        coinCount = (coinCount = coinCount >= itemCount ? itemCount - 1 : coinCount) < 0 ? 0 : coinCount;
                    }
                    if (coinCount >= 12) {
                        fadeDelay = ((coinCount - 12) / 6 + 1) * 6;
                        // When moving up, the selection can end up a full row below the computed
                        // offset. Adding one more row keeps the selection in the lower of the two
                        // visible rows.
                        if (-1 == step && coinCount - fadeDelay >= 6) {
                            fadeDelay += 6;
                        }
                    }
                    if (fadeDelay > coinCount) {
                        fadeDelay = coinCount;
                    }
                }
                // In preview mode, and always in state 26, up and down cycle the preview
                // appearance instead of the item list.
                if (animating && (5 == currentScene || 3 == currentScene || 27 == currentScene || 28 == currentScene) || 26 == currentScene) {
                    cursor += step;
                    if (cursor < lastCursor) {
                        cursor = lastCursor + appearanceCount - 1;
                    } else if (cursor > lastCursor + appearanceCount - 1) {
                        cursor = lastCursor;
                    }
                    uiSprite.playAction(cursor, 5, true, true);
                }
                if (activeGroups != null) {
                    currentItem = (Item) activeGroups[shopTab].get(coinCount);
                }
                return;
            case 20:
            case 34:
                {
                    // lastMenuChoice cycles through 0, 1 and 2. Choice 0 selects the music row, choice 1
                    // the sound row, and choice 2 leaves the selection unchanged.
                    lastMenuChoice += step;
                    lastMenuChoice = lastMenuChoice < 0 ? 2 : lastMenuChoice;
                    lastMenuChoice = lastMenuChoice > 2 ? 0 : lastMenuChoice;
                    if (lastMenuChoice == 0) {
                        Session.musicRowSelected = true;
                    } else if (lastMenuChoice == 1) {
                        Session.musicRowSelected = false;
                    }
                    // Each choice uses a pair of frames starting at 66. GameCanvas.active picks the
                    // first frame of the pair and inactive the second. For example, choice 1 while
                    // inactive gives 66 + 2 + 1 = 69.
                    int frame = 66 + (lastMenuChoice << 1);
                    int frameOffset = GameCanvas.active ? 0 : 1;
                    uiSprite.playAction(frame + frameOffset, 5, true, true);
                    return;
                }
            case 17:
                // the two score tables
                cursor = cursor == 0 ? 1 : 0;
                return;
            case 23:
                return;
            case 24:
                {
                    // 跳到与目标值最接近的档位
                    int target = cellColumns[detailIndex];
                    // Moves the target 5 away and picks the nearest cellColumns entry other than
                    // the current one. The starting distance of 100 means entries 100 or more away
                    // are never chosen. Index 0 going down always jumps to 2.
                    int bestDistance = 100;
                    int bestIndex = -1;
                    if (up) {
                        target -= 5;
                    } else if (down) {
                        target += 5;
                    }
                    for (int index = 0; index < cellColumns.length; index++) {
                        if (index != detailIndex && bestDistance > Math.abs(cellColumns[index] - target)) {
                            bestDistance = Math.abs(cellColumns[index] - target);
                            bestIndex = index;
                        }
                    }
                    if (detailIndex == 0 && down) {
                        detailIndex = 2;
                    } else if (bestIndex >= 0) {
                        detailIndex = bestIndex;
                    }
                    updateOptionSprite();
                    return;
                }
            case 25:
                if (up) {
                    handleMainMenuKey(0);
                    break;
                }
                handleMainMenuKey(1);
                break;
            case 30:
                if (down) {
                    activeGroups = innerSlots;
                    coinCount = 0;
                    // Entering the item list only happens when the list's first item is non-null.
                    // Columns 106 and 107 then move to 110 and 111. Cancel from states 3 and 5
                    // reverses this by subtracting 4.
                    if ((currentItem = (Item) activeGroups[shopTab].get(coinCount)) != null) {
                        changeMenu((byte) 5, false);
                        fadeDelay = 0;
                        coinCount = 0;
                        if (bodyFrame != 106 && 107 != bodyFrame) {
                            return;
                        }
                        bodyFrame += 4;
                        return;
                    }
                }
                return;
            case 31:
                if (down) {
                    changeMenu((byte) 3, false);
                    return;
                }
                return;
            case 36:
                lastCursor = lastCursor == 33 ? 32 : 33;
                uiSprite.playAction(lastCursor, 5, true, true);
                return;
            case 38:
                {
                    coinCount += step == 1 ? 6 : -6;
                    int itemCount = 0;
                    if (activeGroups != null) {
                        itemCount = activeGroups[shopTab].size();
                    }
                    // This is the same row move, clamp and scroll logic as in the shared item
                    // states above. State 38 always reads from menuItemListsEnemy, however.
                    if ((coinCount = (coinCount = coinCount >= itemCount ? itemCount - 1 : coinCount) < 0 ? 0 : coinCount) >= 12) {
                        fadeDelay = ((coinCount - 12) / 6 + 1) * 6;
                        if (-1 == step && coinCount - fadeDelay >= 6) {
                            fadeDelay += 6;
                        }
                    }
                    if (fadeDelay > coinCount) {
                        fadeDelay = coinCount;
                    }
                    currentItem = (Item) bags[shopTab].get(coinCount);
                    return;
                }
            case 39:
            case 41:
                // State 41 cycles the appearance only when no sacrifice is pending. State 39
                // always cycles it.
                if (41 == currentScene && !hasWeapon || 39 == currentScene) {
                    cursor += step;
                    if (cursor < lastCursor) {
                        cursor = lastCursor + appearanceCount - 1;
                    } else if (cursor > lastCursor + appearanceCount - 1) {
                        cursor = lastCursor;
                    }
                    uiSprite.playAction(cursor, 5, true, true);
                    return;
                }
                return;
            case 40:
                break;
            case 42:
                if (34 == uiSprite.getAction()) {
                    uiSprite.playAction(35, 5, true, true);
                    return;
                }
                uiSprite.playAction(34, 5, true, true);
                return;
            case 43:
                if (up) {
                    handleConfirmKey(0);
                    return;
                }
                handleConfirmKey(1);
                return;
            case 44:
                if (up) {
                    handleShopKey(0);
                    return;
                }
                handleShopKey(1);
                return;
            case 45:
                if (up) {
                    handlePackKey(0);
                    return;
                }
                handlePackKey(1);
                return;
            default:
                return;
        }
        // States 25 and 40 fall through to here. Up adds 5 and down subtracts 5.
        bannerY += up ? 5 : -5;
    }

    // 返回键处理
    final void handleCancel() {
        GameCanvas.keyState = 0;
        switch (currentScene) {
            case 0:
                if (autoplay) {
                    GameScene.current.state = 1;
                    ((GameScene) this).toggleSystemMenu();
                    return;
                }
                break;
            case 1:
            case 11:
            case 12:
                if (autoplay) {
                    ((GameScene) this).toggleMenu();
                    return;
                }
                changeMenu((byte) 0, true);
                return;
            case 2:
                return;
            case 3:
            case 5:
                // The first cancel only leaves preview mode and restores the selected item. A
                // second cancel then leaves the list.
                if (animating) {
                    if (activeGroups != null) {
                        currentItem = (Item) activeGroups[shopTab].get(coinCount);
                    }
                    animating = false;
                    return;
                }
                if (returnToHelmetPage) {
                    changeMenu((byte) 30, false);
                    // Columns 110, 111, 116 and 117 are shifted back by 4 and the selection is
                    // cleared. On the helmet-page path this can happen twice, because the check
                    // below runs again on the already-shifted value.
                    if (bodyFrame == 116 || 117 == bodyFrame || bodyFrame == 110 || 111 == bodyFrame) {
                        bodyFrame -= 4;
                        currentItem = null;
                    }
                } else {
                    changeMenu((byte) 31, false);
                }
                if (bodyFrame != 116 && 117 != bodyFrame && bodyFrame != 110 && 111 != bodyFrame) {
                    break;
                }
                bodyFrame -= 4;
                currentItem = null;
                return;
            case 13:
                saveAll();
                // Settings are saved before leaving. When the page was opened from a running game,
                // cancel returns to state 1 instead of the main menu.
                if (returnToRunning) {
                    returnToRunning = false;
                    changeMenu((byte) 1, false);
                    return;
                }
                changeMenu((byte) 0, true);
                return;
            case 14:
                changeMenu((byte) 1, true);
                break;
            case 15:
                changeMenu((byte) 0, true);
                return;
            case 17:
                changeMenu((byte) 0, true);
                return;
            case 18:
                resumeOrStart();
                return;
            case 19:
                handleReturn();
                return;
            case 20:
                saveAll();
                changeMenu((byte) 0, true);
                return;
            case 23:
                changeMenu((byte) 0, false);
                // Leaving state 23 resets the grid column to 104, which is also the default of
                // currentSubMenu.
                bodyFrame = 104;
                return;
            case 24:
                initialized = false;
                // detailIndex -1 selects the default animation in updateOptionSprite. The pending
                // change is discarded.
                detailIndex = -1;
                updateOptionSprite();
                changeMenu((byte) 0, true);
                return;
            case 25:
                handleMainMenuKey(5);
                return;
            case 26:
                ((GameScene) this).toggleSystemMenu();
                return;
            case 27:
                if (animating) {
                    animating = false;
                    return;
                }
                changeMenu((byte) 23, false);
                return;
            case 28:
                if (confirmPending) {
                    changeMenu((byte) 38, true);
                    return;
                }
                changeMenu((byte) 27, true);
                uiSprite.playAction(cursor, uiSprite.facing, true, true);
                return;
            case 29:
                // Cancel in state 29 commits the equipment before going back to the list.
                startEffect();
                changeMenu((byte) 27, true);
                uiSprite.playAction(cursor, uiSprite.facing, true, true);
                return;
            case 30:
            case 31:
                changeMenu((byte) 26, true);
                uiSprite.playAction(cursor, uiSprite.facing, true, true);
                return;
            case 33:
                changeMenu((byte) 32, false);
                return;
            case 34:
            case 42:
                ((GameScene) this).toggleMenu();
                return;
            case 35:
                changeMenu((byte) 34, true);
                return;
            case 36:
                animating = false;
                changeMenu((byte) 24, true);
                return;
            case 37:
                animating = true;
                lastCursor = 32;
                uiSprite.playAction(lastCursor, 5, true, true);
                changeMenu((byte) 36, false);
                // For these context ids, cancel skips the preview page. It goes straight to state
                // 24 and commits the equipment.
                if (effectFrame != 101 && effectFrame != 137 && effectFrame != 95 && effectFrame != 94 && effectFrame != 132) {
                    break;
                }
                animating = false;
                changeMenu((byte) 24, true);
                startEffect();
                return;
            case 38:
                // 恢复进入确认页前的列表位置
                changeMenu((byte) 27, false);
                // This restores the index, column, list and scroll that were saved before entering
                // the confirm page. activeEnemyItemList must not be null at this point, because it
                // is read without a check.
                coinCount = savedItemIndex;
                bodyFrame = panelWidth;
                shopTab = savedListIndex;
                fadeDelay = savedScroll;
                currentItem = (Item) activeGroups[shopTab].get(coinCount);
                confirmPending = false;
                return;
            case 39:
                animating = false;
                changeMenu((byte) 24, true);
                return;
            case 40:
                changeMenu((byte) 0, true);
                return;
            case 41:
                // activeEnemyItemList is switched to menuItemLists before the lookup. If the item
                // is null, the state stays at 41.
                if ((currentItem = (Item) (activeGroups = innerSlots)[shopTab].get(coinCount)) != null) {
                    changeMenu((byte) 5, false);
                    if (bodyFrame == 106 || 107 == bodyFrame) {
                        bodyFrame += 4;
                    }
                    hasWeapon = false;
                    return;
                }
                break;
            case 43:
                handleConfirmKey(5);
                return;
            case 44:
                handleShopKey(5);
                return;
            case 45:
                handlePackKey(5);
                return;
            case 46:
                handlePurchaseKey(5);
                return;
            case 47:
                changeMenu((byte) 44, false);
                resetKeys();
                return;
            case 48:
                if (autoplay) {
                    confirmed = false;
                    Sprite.releaseScene(GameScene.current);
                    // The order matters: the hero sprite is released and the game reset before the
                    // menu is rebuilt, and the menu sprite is then forced back to animation 4.
                    resetGame();
                    ((GameScene) this).setPaused(false);
                    loadSplashScreen();
                    playerSprite.playAction(13, playerSprite.facing, true, false);
                    initFirstScreen();
                    if (4 != playerSprite.getAction()) {
                        playerSprite.playAction(4, playerSprite.facing, true, true);
                    }
                }
                changeMenu((byte) 0, false);
                return;
            case 49:
                ((GameScene) this).toggleMenu();
                return;
            case 50:
                changeMenu((byte) 43, false);
                return;
            case 52:
                // Both branches call handleResultKey(5), so challengeMode has no effect here.
                if (mode == 2) {
                    handlePurchaseKey(5);
                    return;
                }
                handlePurchaseKey(5);
                return;
            default:
                break;
        }
    }

    public final void update() {
        // Key sequences typed on scene 11 are matched against the cheat code table
        if (11 == currentScene) {
            int pressed = GameCanvas.keyState;
            if (pressed != 0) {
                // A held key repeats the same keyState every frame; only a change of key counts as a
                // new press, so typing the same digit twice needs another key in between.
                if (activeFrame != pressed) {
                    activeFrame = pressed;
                    int digit = -1;

                    int i;
                    for(i = 0; i < keyMasks.length; ++i) {
                        if (pressed == keyMasks[i]) {
                            digit = i;
                            break;
                        }
                    }

                    if (digit != -1) {
                        // The digit is the key's index in keyMasks, stored as the character '0' plus
                        // that index, so the buffer can be compared with the code strings.
                        codeBuffer.append((char)(digit + 48));
                        String code = codeBuffer.toString();

                        for(i = 0; i < cheatCodes.length; ++i) {
                            if (code.length() == cheatCodes[i].length() && code.equals(cheatCodes[i])) {
                                // The whole buffer must equal a code exactly; on scene 11 the buffer is
                                // never cleared on a match, so a longer sequence must restart after any
                                // non-digit key.
                                if (i == 0) {
                                    if (GameScene.current != null && null != GameScene.current.player) {
                                        // isInitDone makes the level-100 code take effect once per run, even
                                        // if the same sequence is typed again.
                                        if (!isInitDone) {
                                            isInitDone = true;
                                            GameScene.current.player.setLevel(100);
                                        }
                                    }
                                } else if (i == 1 && GameScene.current != null && null != GameScene.current.player) {
                                    GameScene.current.player.attack = 10000;
                                    GameScene.current.player.health = 10000;
                                    GameScene.current.player.baseMaxHealth = 10000;
                                }
                            }
                        }
                    } else {
                        System.out.println("Reset 0");
                        codeBuffer = new StringBuffer();
                    }

                    if (codeBuffer != null) {
                        System.out.println(codeBuffer);
                    }
                }
            }
        }

        // Skill.consumeKeyMask rewrites the shared key state after the cheat check, so the scene-11
        // matching sees the raw key mask.
        GameCanvas.keyState = Skill.consumeKeyMask(GameCanvas.keyState);
        if (currentScene == -1) {
            this.changeMenu((byte)0, false);
        }

        if (currentScene == 2) {
            for(int i = 0; i < 5; ++i) {
                // Each cooldown drops by 6 per update and can go below zero, for example 10 then 4
                // then -2; the next update then clamps it to 0.
                if (this.cooldowns[i] > 0) {
                    this.cooldowns[i] -= 6;
                } else {
                    this.cooldowns[i] = 0;
                }
            }
        }

        if (currentScene == 18) {
            this.iconIndex -= 4;
        }

        int keys = GameCanvas.keyState;
        // Level selection by typed digits on scene 2
        if (currentScene == 2 && keys != 0) {
            int digit = -1;

            int i;
            // Unlike the scene-11 loop this one does not break, so if a mask appears twice in
            // keyMasks the last index wins.
            for(i = 0; i < keyMasks.length; ++i) {
                if (keys == keyMasks[i]) {
                    digit = i;
                }
            }

            if (digit != -1) {
                // This only changes the local copy; GameCanvas.keyState is cleared just below, so the
                // digit press is not also handled as a menu key this frame.
                if (keys == 32) {
                    keys = 0;
                }

                System.out.println("Got a " + digit);
                codeBuffer.append((char)(digit + 48));
                GameCanvas.keyState = 0;
                boolean partialMatch = false;
                String code;
                // The banner shows the first digit followed by "_"; when a third digit arrives, digits
                // two and three are appended to it, for example "4_" then "4_27" after typing 427.
                if ((code = codeBuffer.toString()).length() == 1) {
                    nextScene = code + "_";
                } else if (code.length() == 3) {
                    nextScene = nextScene + code.substring(1);
                }

                System.out.println("level is " + nextScene);

                for(i = 0; i < cheatCodes.length; ++i) {
                    // Any code at least as long as the buffer counts as a partial match, even if its
                    // prefix differs, so the buffer is kept until it grows longer than every code.
                    if (code.length() <= cheatCodes[i].length()) {
                        partialMatch = true;
                        if (code.equals(cheatCodes[i])) {
                            if (i == 0) {
                                nextScene = "test";
                            } else if (i == 1) {
                                unlockCheat = true;
                                forceLevel = true;
                                loadTables(true);
                            } else if (i == 3) {
                                confirmed = true;
                            }
                        }
                    }
                }

                // The buffer is reset only once it is longer than every code, so a sequence that
                // starts wrong is not dropped at once.
                if (!partialMatch) {
                    System.out.println("Reset 1");
                    codeBuffer = new StringBuffer();
                }
            } else {
                System.out.println("Reset 0");
                codeBuffer = new StringBuffer();
            }
        }

        if (currentScene == 35) {
            boolean leave = false;
            if ((keys & 64) != 0) {
                leave = true;
            }

            if (this.inSubMenu) {
                if ((keys & 2) != 0) {
                    // The sub-menu index stays within 0..1; down from 0 goes to 1, and any value above
                    // 1 is clamped back to 1.
                    if (this.previousIndex != 0) {
                        --this.previousIndex;
                    }
                } else if ((keys & 4) != 0) {
                    if (this.previousIndex <= 0) {
                        ++this.previousIndex;
                    }

                    if (this.previousIndex > 1) {
                        this.previousIndex = 1;
                    }
                } else if ((keys & 32) != 0) {
                    GameCanvas.keyState = 0;
                }
            } else if ((keys & 2) != 0) {
                if (this.colEndX != 0) {
                    --this.colEndX;
                }
            } else if ((keys & 4) != 0) {
                // The main menu index stays within 0..2; index 2 is the entry where the fire key
                // leaves the screen.
                if (this.colEndX < 2) {
                    ++this.colEndX;
                }

                if (this.colEndX > 2) {
                    this.colEndX = 2;
                }
            }

            if (this.colEndX == 2) {
                if ((keys & 32) != 0) {
                    leave = true;
                }
            } else if ((keys & 8) != 0) {
                this.colEndX = this.lastIndex;
                this.inSubMenu = false;
            } else if ((keys & 16) != 0) {
                this.previousIndex = 0;
                this.lastIndex = this.colEndX;
                this.inSubMenu = true;
            } else if ((keys & 32) != 0) {
                this.previousIndex = 0;
                this.lastIndex = this.colEndX;
                this.inSubMenu = true;
            }

            // Leaving replaces this screen with a new scene-1 screen that keeps the redraw flag; the
            // return skips the rest of this update for the old screen.
            if (leave) {
                GameScreen nextScreen;
                (nextScreen = new GameScreen((byte)1)).needsRedraw = this.needsRedraw;
                canvas.currentScreen = nextScreen;
                canvas.finishLoading();
                return;
            }
        }

        // The line count slides toward the page size by 8 per update; scene 16 snaps it there at
        // once.
        this.selectableCount = approach(this.selectableCount, this.linesPerPage, 8);
        if (currentScene == 16) {
            this.selectableCount = this.linesPerPage;
        }

        this.shownLabelWidth = approach(this.shownLabelWidth, this.selectedLabelWidth, 5);
        this.updateAlphas(false);
        int rowIndex = -1;
        selectionCount = -1;

        // Find the row index of the selected entry among the selectable rows
        for(int i = 0; i < this.rowCount; ++i) {
            ++rowIndex;
            if ((this.itemTypes[i] == 1 || this.itemTypes[i] == 2) && ++selectionCount == this.selectedRow) {
                i = this.rowCount;
            }
        }

        if (!effectActive) {
            boolean leftPressed = (keys & 8) != 0;
            boolean rightPressed = (keys & 16) != 0;
            boolean upPressed = (keys & 2) != 0;
            boolean downPressed = (keys & 4) != 0;
            // Mask 96 covers the two confirm keys (32 and 64); they take priority over the arrows,
            // and left/right take priority over up/down.
            if ((keys & 96) != 0) {
                this.updateState(rowIndex);
            } else if (!leftPressed && !rightPressed) {
                if (!upPressed && !downPressed) {
                    if ((keys & 128) != 0) {
                        this.handleCancel();
                    } else {
                        switch(currentScene) {
                        case 0:
                            if (!this.autoplay) {
                                bossLevel = 0;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                } else {
                    this.handleUpDown(upPressed, downPressed);
                }
            } else {
                this.handleLeftRight(leftPressed, rightPressed);
            }
        }

        // On scene 0 any key, unless autoplay is on, moves on from the first screen.
        if (!this.autoplay && keys != 0 && currentScene == 0) {
            this.initFirstScreen();
        }

        // While the effect runs, input above is ignored; once the cursor sprite's animation
        // finishes, the selected unit is applied.
        if (effectActive) {
            bannerTimer += 3;
            if (itemEffectSprite != null && itemEffectSprite.animationDone) {
                effectActive = false;
                BattleUnit.updateHeroSkin(BattleUnit.selectedItem);
            }
        }
    }

    /**
     * With a save the menu opens at state 0 and the loaded flag is set; without one it goes to
     * state 17.
     */
    private void resumeOrStart() {
        if (timeAttackSaved) {
            this.changeMenu((byte)0, false);
        } else {
            this.changeMenu((byte)17, true);
        }

        if (timeAttackSaved) {
            isLoaded = true;
        }

    }

    private void updateSkillList() {
        Skill.initSkills();
    }

    private void updatePageLabel() {
        // With more than one page the title is shown as, for example, "<<  Title 2/3  >>" for the
        // second of three pages; barWidth is the zero-based page.
        if (this.pageCount > 1) {
            this.labels[firstSlot] = new StringBuffer().append("<<  ").append(this.pageTitle).append(' ').append(this.barWidth + 1)
                    .append("/").append(this.pageCount).append("  >>").toString();
        } else {
            this.labels[firstSlot] = this.pageTitle;
        }

    }

    public static String getPlayerName(boolean flag) {
        String suffix = "";
        if (hasBackup) {
            return playerName + suffix;
        } else {
            // With no typed name the name comes from text 144 plus the difficulty level, for example
            // text 146 at level 2.
            return ListNode.text(144 + difficultyLevel) + suffix;
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            playerName = nameBox.getString();
            // An empty name is stored as "?" and the flag is cleared, so getPlayerName falls back to
            // the default text instead.
            if (playerName.length() == 0) {
                playerName = "?";
                hasBackup = false;
            } else {
                hasBackup = true;
            }

            this.changeMenu((byte)13, true);
        } else if (command == null) {
            nameInput = nameBox.getString();
        } else if (command == null) {
            playerTitle = nameBox.getString();
        }

        // Clearing the key state stops a key pressed while the text box was open from being handled
        // again when the canvas resumes.
        GameCanvas.keyState = 0;
        canvas.resume();
    }

    private void refreshLabels() {
        this.labels[firstSlot] = ListNode.text(difficultyNameIds[difficultyLevel]);
        this.rowImages[secondSlot] = null;
        this.itemLines[thirdSlot] = ListNode.wrap(ListNode.text(difficultyDescIds[difficultyLevel]), this.textWidth, font);
    }

    // Moves value toward target by at most step, without overshooting
    private static int approach(int value, int target, int step) {
        if (value < target) {
            value += step;
            if (value > target) {
                value = target;
            }
        } else if (value > target) {
            value -= step;
            if (value < target) {
                value = target;
            }
        }

        return value;
    }

    private void updateAlphas(boolean immediate) {
        for(int i = 0; i < this.tableTop; ++i) {
            int current = this.alphas[i];
            int target;
            if (i == this.selectedRow) {
                target = 255;
            } else {
                // The selected row is fully opaque; other rows lose 50 per step of falloff and are
                // clamped at 0, so at falloff 6 or more a row is invisible.
                target = 255 - TextRenderer.abs(i - this.selectedRow) * 50;
            }

            if (target < 0) {
                target = 0;
            }

            // Alpha fades by at most 10 per update; immediate skips the fade.
            int alpha = approach(current, target, 10);
            if (immediate) {
                alpha = target;
            }

            this.alphas[i] = alpha;
        }

    }

    private void drawItemInfo(Graphics graphics) {
        if (currentItem != null && (5 == currentScene || currentScene == 3 || currentScene == 27 || currentScene == 38 || currentScene == 41)) {
            if (shopTab == 2) {
                int textColor = 16777215;
                int outlineColor = 16777215;
                String text = "";
                switch(currentItem.quality) {
                case 0:
                    text = "\u54c1\u8d28\uff1a\u666e\u901a";
                    outlineColor = 0;
                    textColor = 16777215;
                    break;
                case 1:
                    text = "\u54c1\u8d28\uff1a\u4f18\u79c0";
                    outlineColor = 16777215;
                    textColor = 39423;
                    break;
                case 2:
                    text = "\u54c1\u8d28\uff1a\u7a00\u6709";
                    outlineColor = 16777215;
                    textColor = 13382604;
                    break;
                case 3:
                    text = "\u54c1\u8d28\uff1a\u53f2\u8bd7";
                    outlineColor = 16777215;
                    textColor = 16751666;
                    break;
                default:
                    break;
                }

                // The quality text is split at 3 characters: the first part is the label in plain
                // white, and characters 3 to 5 are the quality name drawn in its own colors. This
                // relies on every quality case setting text; any other quality leaves it empty and
                // substring throws.
                String label = text.substring(0, 3);
                graphics.setColor(16777215);
                graphics.drawString(label, centerX - 70, centerY + 30, 20);
                int labelWidth = TextRenderer.stringWidth("\u54c1\u8d28\uff1a");
                TextRenderer.drawText(graphics, text.substring(3, 5), centerX - 70 + labelWidth, centerY + 30, 20, outlineColor, textColor);
                int bonus = currentItem.effectValue;
                switch(currentItem.effectType) {
                case 0:
                    text = "\u5438\u8840\uff1a+" + TextRenderer.formatPercent(bonus);
                    break;
                case 1:
                    text = "\u5438\u9b54\uff1a+" + bonus;
                    break;
                case 2:
                    text = "\u6389\u5b9d\u7387\uff1a+" + TextRenderer.formatPercent(bonus);
                    break;
                case 3:
                    text = "\u7ecf\u9a8c\u589e\u52a0\uff1a+" + TextRenderer.formatPercent(bonus);
                    break;
                case 4:
                    text = "\u66b4\u51fb\u7387\uff1a+" + TextRenderer.formatPercent(bonus);
                    break;
                case 5:
                    text = "\u6389\u94b1\u91cf\uff1a+" + TextRenderer.formatPercent(bonus);
                    break;
                case 6:
                    text = "\u6389\u9b42\u7387\uff1a+" + TextRenderer.formatPercent(bonus);
                    break;
                case 7:
                    text = "\u653b\u51fb\uff1a+" + bonus;
                    break;
                case 8:
                    text = "\u9632\u5fa1\uff1a+" + bonus;
                    break;
                case 9:
                    text = "\u547d\u4e2d\u7387\uff1a+" + TextRenderer.formatPercent(bonus);
                    break;
                case 10:
                    text = "\u95ea\u907f\u7387\uff1a+" + TextRenderer.formatPercent(bonus);
                    break;
                case 11:
                    text = "\u66b4\u51fb\u7387\uff1a+" + TextRenderer.formatPercent(bonus);
                    break;
                case 12:
                    text = "\u8840\u91cf\uff1a+" + TextRenderer.formatPercent(bonus);
                    break;
                case 13:
                    text = "\u84dd\u91cf\uff1a+" + TextRenderer.formatPercent(bonus);
                    break;
                default:
                    break;
                }

                graphics.setColor(16777215);
                graphics.drawString(text, centerX - 70, centerY + 30 + spacing, 20);
                TextRenderer.stringWidth("\u54c1\u8d28\uff1a");
            } else if (shopTab != 0 && shopTab != 1) {
                if (shopTab == 3 && currentItem != null) {
                    TextRenderer.drawText(graphics, "\u8840\u91cf:+" + currentItem.percent + "%", centerX - 70, centerY + 30, 20, 0, 16777215);
                    TextRenderer.drawText(graphics, "\u84dd\u91cf:+" + 0 + "%", centerX - 70, centerY + spacing + 30, 20, 0, 16777215);
                }
            } else if (currentItem != null) {
                if (BattleUnit.selectedItem != null) {
                    drawStatRow(graphics, currentItem.hpBonus, BattleUnit.selectedItem.hpBonus, (GameCanvas.screenWidth >> 1) + damageOffsetY, (GameCanvas.screenHeight >> 1) + pointsOffsetX, false);
                    drawStatRow(graphics, currentItem.mpBonus, BattleUnit.selectedItem.mpBonus, (GameCanvas.screenWidth >> 1) + pointsOffsetY, (GameCanvas.screenHeight >> 1) + goldOffsetX, false);
                    drawStatRow(graphics, currentItem.attack, BattleUnit.selectedItem.attack, (GameCanvas.screenWidth >> 1) + attackStatX, (GameCanvas.screenHeight >> 1) + attackStatY, true);
                    drawStatRow(graphics, currentItem.defense, BattleUnit.selectedItem.defense, (GameCanvas.screenWidth >> 1) + defenseStatX, (GameCanvas.screenHeight >> 1) + defenseStatY, true);
                    drawStatRow(graphics, currentItem.luck, BattleUnit.selectedItem.luck, (GameCanvas.screenWidth >> 1) + valueOffsetY, (GameCanvas.screenHeight >> 1) + tipWidth, true);
                } else {
                    drawStatRow(graphics, currentItem.hpBonus, 0, (GameCanvas.screenWidth >> 1) + damageOffsetY, (GameCanvas.screenHeight >> 1) + pointsOffsetX, false);
                    drawStatRow(graphics, currentItem.mpBonus, 0, (GameCanvas.screenWidth >> 1) + pointsOffsetY, (GameCanvas.screenHeight >> 1) + goldOffsetX, false);
                    drawStatRow(graphics, currentItem.attack, 0, (GameCanvas.screenWidth >> 1) + attackStatX, (GameCanvas.screenHeight >> 1) + attackStatY, true);
                    drawStatRow(graphics, currentItem.defense, 0, (GameCanvas.screenWidth >> 1) + defenseStatX, (GameCanvas.screenHeight >> 1) + defenseStatY, true);
                    drawStatRow(graphics, currentItem.luck, 0, (GameCanvas.screenWidth >> 1) + valueOffsetY, (GameCanvas.screenHeight >> 1) + tipWidth, true);
                }
            }
        }

        // Gold is drawn on every screen, whether or not an item is shown.
        Resources.drawNumber(graphics, uiSprite.animationData, 70, "" + BattleUnit.gold, (GameCanvas.screenWidth >> 1) + detailOffsetY, (GameCanvas.screenHeight >> 1) + gridOffsetX, 1, 5);
    }

    // Draws a stat value with an up or down arrow compared to the equipped value
    private static void drawStatRow(Graphics graphics, int value, int compareValue, int x, int y, boolean formatted) {
        String text;
        if (formatted) {
            text = TextRenderer.formatPercent(value);
        } else {
            text = "" + value;
        }

        Resources.drawNumber(graphics, uiSprite.animationData, 70, text, x, y, 1, 5);
        // Frame 140 is drawn when the value is higher and frame 145 when it is lower; equal values
        // get no arrow.
        if (value > compareValue) {
            Sprite.drawPart(graphics, uiSprite.animationData, 140, 0, x + 30, y, false, false);
        } else if (value < compareValue) {
            Sprite.drawPart(graphics, uiSprite.animationData, 145, 0, x + 30, y, false, false);
        }

    }

    /**
     * Draws the item at index coinCount of the list for the current tab. In full mode it draws
     * line by line; in compact mode it builds one colour-tagged string and hands it to
     * drawDetailText.
     */
    private void drawItemDetails(final Graphics g, final ItemList[] array) {
        final Item item = (Item)array[GameScreen.shopTab].get(GameScreen.coinCount);
        String text = "";
        final int height = Font.getDefaultFont().getHeight();
        int x = GameScreen.centerX;
        int y = GameScreen.centerY - 100;
        // textColor and outlineColor are the two colours passed to drawText, both 0xFFFFFF (white) by default.
        // A rarity above 7 matches no branch below, so it keeps white and an empty quality label.
        int textColor = 16777215;
        int outlineColor = 16777215;
        String detailText = "";
        if (!GameScreen.compactMode) {
            // Rarity bands are 1-2, 3-4, 5-6 and exactly 7, each with its own label and colour.
            if (item.quality <= 2) {
                text = "\u666e\u901a";
                outlineColor = 0;
                textColor = 16777215;
            }
            else if (item.quality <= 4) {
                text = "\u4f18\u79c0";
                outlineColor = 16777215;
                textColor = 39423;
            }
            else if (item.quality <= 6) {
                text = "\u7a00\u6709";
                outlineColor = 16777215;
                textColor = 13382604;
            }
            else if (item.quality == 7) {
                text = "\u53f2\u8bd7";
                outlineColor = 16777215;
                textColor = 16763904;
            }
            String name = item.name;
            if (item.level != 0) {
                name = new StringBuffer().append(name).append(" +").append(item.level).toString();
            }
            // Any specialIndex of 0 or more overrides the quality label and colours set above.
            // Compact mode uses a different test, specialIndex above 99.
            if (item.specialIndex >= 0) {
                text = "\u8d85\u795e\u5668";
                outlineColor = 16777215;
                textColor = 16711680;
            }
            // Anchor 33 is BOTTOM|HCENTER, so y is the bottom of the line. Each following line
            // moves down by one default-font height.
            TextRenderer.drawText(g, name, x, y, 33, outlineColor, textColor);
            y += height;
            g.setColor(16777215);
            g.drawString(new StringBuffer().append("\u4eba\u7269\u7b49\u7ea7\u9700\u6c42\uff1a").append(item.requiredLevel).toString(), x, y, 33);
            y += height;
            final int labelWidth = TextRenderer.stringWidth("\u54c1\u8d28");
            // Anchor 40 (BOTTOM|RIGHT) ends the label just left of x - labelWidth. The value at
            // anchor 36 (BOTTOM|LEFT) starts at that same x, so the two meet.
            g.drawString("\u54c1\u8d28\uff1a", x - labelWidth, y, 40);
            TextRenderer.drawText(g, text, x - labelWidth, y, 36, outlineColor, textColor);
            TextRenderer.stringWidth(text);
            if (item.type == 0) {
                text = "\u7c7b\u578b\uff1a\u5251";
            }
            else if (item.type == 1) {
                text = "\u7c7b\u578b\uff1a\u67aa";
            }
            else if (item.type == 2) {
                text = "\u7c7b\u578b\uff1a\u9b42\u77f3";
            }
            else if (item.type == 3) {
                text = "\u7c7b\u578b\uff1a\u56de\u590d\u836f";
            }
            g.setColor(16777215);
            g.drawString(text, x + TextRenderer.charWidth, y, 36);
            y += height;
            g.drawString(new StringBuffer().append("\u653b\u51fb\u529b\uff1a+").append(item.attack).toString(), x, y, 33);
            g.setColor(9625088);
            g.drawString("\u53ef\u5347\u7ea7\u7b49\u7ea7\uff1a", x, y += height, 33);
            // One row per rarity point, so an item of rarity 5 lists upgrade rows 1 to 5.
            // bonusTypes and bonusValues must hold at least rarity entries.
            for (int i = 0; i < item.quality; ++i) {
                // levels not reached yet are drawn grey
                if (item.level - 1 < i) {
                    g.setColor(8421504);
                }
                else {
                    g.setColor(16777215);
                }
                String row = "";
                // The same bonus types as the compact branch and Item.bonusNames.
                switch (item.bonusTypes[i]) {
                    case 0: {
                        row = new StringBuffer().append(i + 1).append(":\u9632\u5fa1+").append(item.bonusValues[i]).toString();
                        break;
                    }
                    case 1: {
                        row = new StringBuffer().append(i + 1).append(":\u8840\u91cf+").append(TextRenderer.formatPercent(item.bonusValues[i])).toString();
                        break;
                    }
                    case 2: {
                        row = new StringBuffer().append(i + 1).append(":\u66b4\u51fb+").append(TextRenderer.formatPercent(item.bonusValues[i])).toString();
                        break;
                    }
                    case 3: {
                        row = new StringBuffer().append(i + 1).append(":\u95ea\u907f+").append(TextRenderer.formatPercent(item.bonusValues[i])).toString();
                        break;
                    }
                    case 4: {
                        row = new StringBuffer().append(i + 1).append(":\u84dd\u91cf+").append(TextRenderer.formatPercent(item.bonusValues[i])).toString();
                        break;
                    }
                    case 5: {
                        row = new StringBuffer().append(i + 1).append(":\u547d\u4e2d+").append(TextRenderer.formatPercent(item.bonusValues[i])).toString();
                        break;
                    }
                    case 6: {
                        row = new StringBuffer().append(i + 1).append(":\u653b\u51fb+").append(item.bonusValues[i]).toString();
                        break;
                    }
                    case -1: {
                        row = new StringBuffer().append(i + 1).append(":\u653b\u51fb+").append(item.bonusValues[i]).toString();
                        break;
                    }
                    default: {
                        new StringBuffer().append(i + 1).append(":\u65e0").toString();
                        // Unknown types skip the row entirely. y is not advanced, so no blank gap
                        // is left.
                        continue;
                    }
                }
                // Rows start one five-character label width left of centre, so they line up under
                // each other.
                g.drawString(row, x - TextRenderer.stringWidth("\u4e94\u4e2a\u4e2d\u6587\u5b57"), y += height, 36);
                g.setColor(16777215);
                // Rows 3, 5 and 7 (i = 2, 4, 6) map to socket 0, 1 and 2 through i / 2 - 1.
                // sockets and socketActive therefore need at least three entries for a rarity 7
                // item.
                switch (i) {
                    case 2:
                    case 4:
                    case 6: {
                        // every second level from the third one holds a soul stone socket
                        final int socket = i / 2 - 1;
                        // The socket frame is drawn even when the socket is empty or inactive. The
                        // stone icon is drawn only when both conditions hold.
                        Sprite.drawFrame(GameScreen.uiSprite.animationData, g, (GameCanvas.screenWidth >> 1) + 55, y - 2, 152, -1, 0, false, false);
                        if (item.socketActive[socket] && item.sockets[socket] != null) {
                            this.effectIndex = item.sockets[socket].iconIndex;
                            final Resources resources = Resources.icons[7][this.effectIndex];
                            resources.draw(g, (GameCanvas.screenWidth >> 1) + 55 - 8, y - 18);
                        }
                        break;
                    }
                }
            }
            // Only rarity 7 or higher has the hidden attribute, stored at index 7. It is shown
            // only once socket 2 is active and filled; otherwise a placeholder is shown.
            if (item.quality > 6) {
                String hiddenText = "\u9690\u85cf\u5c5e\u6027\uff1a";
                if (item.socketActive[2] && item.sockets[2] != null) {
                    hiddenText = new StringBuffer().append(hiddenText).append(Item.bonusNames[item.bonusTypes[7]]).toString();
                    // Bonus types 1 and 7 are shown as percentages here; other types are shown as
                    // plain numbers.
                    if (item.bonusTypes[7] == 1 || item.bonusTypes[7] == 7) {
                        hiddenText = new StringBuffer().append(hiddenText).append("+").append(TextRenderer.formatPercent(item.bonusValues[7])).toString();
                    }
                    else {
                        hiddenText = new StringBuffer().append(hiddenText).append("+").append(item.bonusValues[7]).toString();
                    }
                }
                else {
                    hiddenText += "\uff1f \uff08\u672a\u6fc0\u6d3b\uff09";
                }
                g.setColor(2203078);
                g.drawString(hiddenText, x, y += height, 33);
                g.setColor(11956769);
            }
            String effectsText = "\u9b42\u77f3\u7279\u6548\uff1a";
            // Sockets fill from index 0, so the first null ends the list. Effect types 1, 7 and 8
            // are plain numbers; all others are percentages.
            for (int j = 0; j < item.sockets.length; ++j) {
                if (item.sockets[j] == null) {
                    break;
                }
                if (item.sockets[j].effectType != 1 && item.sockets[j].effectType != 7 && item.sockets[j].effectType != 8) {
                    effectsText = new StringBuffer().append(effectsText).append(Item.effectNames[item.sockets[j].effectType]).append("+").append(TextRenderer.formatPercent(item.sockets[j].effectValue)).append(" ").toString();
                }
                else {
                    effectsText = new StringBuffer().append(effectsText).append(Item.effectNames[item.sockets[j].effectType]).append("+").append(item.sockets[j].effectValue).append(" ").toString();
                }
            }
            if (item.sockets[0] != null) {
                // scroll the soul stone effects line through a 140 pixel wide clip
                ++this.bufferLength;
                this.bufferLength = (this.bufferLength >= effectsText.length() * TextRenderer.charWidth) ? -140 : this.bufferLength;
                // The clip set here is not reset in this method, so callers must restore their own
                // clip afterwards.
                g.setClip(x + GameScreen.goldOffsetX, y + height - 20, 140, 20);
                g.drawString(effectsText, x + GameScreen.goldOffsetX - this.bufferLength, y + height, 36);
            }
        }
        else {
            if (item.quality <= 2) {
                text = "\u666e\u901a";
                textColor = 16777215;
            }
            else if (item.quality <= 4) {
                text = "\u4f18\u79c0";
                textColor = 39423;
            }
            else if (item.quality <= 6) {
                text = "\u7a00\u6709";
                textColor = 13382604;
            }
            else if (item.quality == 7) {
                text = "\u53f2\u8bd7";
                textColor = 16763904;
            }
            String name = item.name;
            if (item.level != 0) {
                name = new StringBuffer().append(name).append(" +").append(item.level).toString();
            }
            // Compact mode gathers every line into detailText with wrapColored so drawDetailText can lay
            // them out together. Above 99, red replaces the rarity colour and label.
            if (item.specialIndex > 99) {
                detailText += wrapColored(16711680, name);
                detailText += wrapColored(16777215, new StringBuffer().append("\u4eba\u7269\u7b49\u7ea7\u9700\u6c42\uff1a").append(item.requiredLevel).toString());
                detailText += wrapColored(16711680, "\u54c1\u8d28\uff1a\u8d85\u795e\u5668");
            }
            else {
                detailText += wrapColored(textColor, name);
                detailText += wrapColored(16777215, new StringBuffer().append("\u4eba\u7269\u7b49\u7ea7\u9700\u6c42\uff1a").append(item.requiredLevel).toString());
                detailText += wrapColored(textColor, new StringBuffer().append("\u54c1\u8d28\uff1a").append(text).toString());
            }
            if (item.type == 0) {
                text = "\u7c7b\u578b\uff1a\u5251";
            }
            else if (item.type == 1) {
                text = "\u7c7b\u578b\uff1a\u67aa";
            }
            else if (item.type == 2) {
                text = "\u7c7b\u578b\uff1a\u9b42\u77f3";
            }
            else if (item.type == 3) {
                text = "\u7c7b\u578b\uff1a\u56de\u590d\u836f";
            }
            detailText += wrapColored(16777215, text);
            detailText += wrapColored(16777215, new StringBuffer().append("\u653b\u51fb\u529b\uff1a+").append(item.attack).toString());
            detailText += wrapColored(9625088, "\u53ef\u5347\u7ea7\u7b49\u7ea7\uff1a");
            // Same rows as the full view, but rows not reached yet only change colour. No socket
            // icons are drawn in this view.
            for (int k = 0; k < item.quality; ++k) {
                int rowColor;
                if (item.level - 1 < k) {
                    rowColor = 8421504;
                }
                else {
                    rowColor = 16777215;
                }
                String row = "";
                switch (item.bonusTypes[k]) {
                    case 0: {
                        row = new StringBuffer().append(k + 1).append(":\u9632\u5fa1+").append(item.bonusValues[k]).toString();
                        break;
                    }
                    case 1: {
                        row = new StringBuffer().append(k + 1).append(":\u8840\u91cf+").append(TextRenderer.formatPercent(item.bonusValues[k])).toString();
                        break;
                    }
                    case 2: {
                        row = new StringBuffer().append(k + 1).append(":\u66b4\u51fb+").append(TextRenderer.formatPercent(item.bonusValues[k])).toString();
                        break;
                    }
                    case 3: {
                        row = new StringBuffer().append(k + 1).append(":\u95ea\u907f+").append(TextRenderer.formatPercent(item.bonusValues[k])).toString();
                        break;
                    }
                    case 4: {
                        row = new StringBuffer().append(k + 1).append(":\u84dd\u91cf+").append(TextRenderer.formatPercent(item.bonusValues[k])).toString();
                        break;
                    }
                    case 5: {
                        row = new StringBuffer().append(k + 1).append(":\u547d\u4e2d+").append(TextRenderer.formatPercent(item.bonusValues[k])).toString();
                        break;
                    }
                    case 6: {
                        row = new StringBuffer().append(k + 1).append(":\u653b\u51fb+").append(item.bonusValues[k]).toString();
                        break;
                    }
                    case -1: {
                        row = new StringBuffer().append(k + 1).append(":\u653b\u51fb+").append(item.bonusValues[k]).toString();
                        break;
                    }
                    default: {
                        new StringBuffer().append(k + 1).append(":\u65e0").toString();
                        continue;
                    }
                }
                // Each row goes in with its own colour: grey if not reached, otherwise white.
                detailText += wrapColored(rowColor, row);
            }
            if (item.quality > 6) {
                String hiddenText = "";
                if (item.socketActive[2] && item.sockets[2] != null) {
                    hiddenText = new StringBuffer().append(hiddenText).append("\u9690\u85cf\u5c5e\u6027\uff1a").append(Item.bonusNames[item.bonusTypes[7]]).toString();
                    if (item.bonusTypes[7] == 1 || item.bonusTypes[7] == 7) {
                        hiddenText = new StringBuffer().append(hiddenText).append("+").append(TextRenderer.formatPercent(item.bonusValues[7])).toString();
                    }
                    else {
                        hiddenText = new StringBuffer().append(hiddenText).append("+").append(item.bonusValues[7]).toString();
                    }
                }
                else {
                    hiddenText += "\u9690\u85cf\u5c5e\u6027\uff1a\uff1f \uff08\u672a\u6fc0\u6d3b\uff09";
                }
                detailText += wrapColored(2203078, hiddenText);
            }
            String effectsText = "\u9b42\u77f3\u7279\u6548\uff1a";
            for (int j = 0; j < item.sockets.length; ++j) {
                if (item.sockets[j] == null) {
                    break;
                }
                if (item.sockets[j].effectType != 1 && item.sockets[j].effectType != 7 && item.sockets[j].effectType != 8) {
                    effectsText = new StringBuffer().append(effectsText).append(Item.effectNames[item.sockets[j].effectType]).append("+").append(TextRenderer.formatPercent(item.sockets[j].effectValue)).append(" ").toString();
                }
                else {
                    effectsText = new StringBuffer().append(effectsText).append(Item.effectNames[item.sockets[j].effectType]).append("+").append(item.sockets[j].effectValue).append(" ").toString();
                }
            }
            // The effects line is added only when at least one socket is filled. Unlike the full
            // view, it does not scroll.
            if (item.sockets[0] != null) {
                detailText += wrapColored(11956769, effectsText);
            }
            this.drawDetailText(g, detailText, "<<\u6b66\u5668\u8be6\u60c5>>", x, y, item);
        }
    }

    /**
     * Draws 15 skill cells in a 5-column grid of 27-pixel cells. The grid is placed relative to
     * the screen centre plus detailOffsetY/gridOffsetX.
     */
    private void drawCellGrid(final Graphics g) {
        g.setColor(255);
        for (int i = 0; i < 15; ++i) {
            // cellColumns holds a cell position p, giving column p % 5 and row p / 5. For example,
            // p = 7 is column 2, row 1, an offset of (54, 27).
            this.highlightX = GameScreen.centerX + GameScreen.detailOffsetY + GameScreen.cellColumns[i] % 5 * 27;
            this.highlightY = GameScreen.centerY + GameScreen.gridOffsetX + GameScreen.cellColumns[i] / 5 * 27;
            // cellTileIds are 1-based skill numbers, so 1 selects skills[0].
            final Skill skill = BattleUnit.skills[GameScreen.cellTileIds[i] - 1];
            if (skill != null) {
                final Resources resources = Resources.icons[7][skill.iconId];
                resources.draw(g, this.highlightX + 1, this.highlightY + 1);
                final String text = new StringBuffer().append(skill.level).append("").toString();
                // The level number is drawn as digit frames from backgroundSprite, 9 pixels below
                // the icon's top-left corner.
                Resources.drawNumber(g, GameScreen.uiSprite.animationData, 70, text, this.highlightX + 1, this.highlightY + 8 + 2, 1, 5);
            }
            // Level-0 skills get an extra overlay icon, but only while a player exists in the
            // current scene.
            if (skill.level == 0 && null != GameScene.current.player) {
                BattleUnit.drawIcon(g, this.highlightX + 1, this.highlightY + 1, 16);
            }
        }
    }

    /**
     * Draws up to 12 items of the current tab in a 6-wide grid with 25 px columns and 22 px rows,
     * starting at the list index fadeDelay. The arrows at the right show when earlier items or
     * more than 12 further items exist. coinCount is the highlighted list index, and its name
     * label is shown only in the listed scenes.
     */
    private void drawSkillSlots(ItemList[] slots, Graphics g) {
        int baseX = centerX - 70;
        int baseY = centerY - 36;
        effectIndex = 0;
        int color = -1;
        fadeStep = slots[shopTab].size();
        if (fadeDelay != 0) {
            Sprite.drawPart(g, uiSprite.animationData, 140, 0, centerX + 75, centerY - 35, false, false);
        }
        if (fadeStep > fadeDelay + 12) {
            Sprite.drawPart(g, uiSprite.animationData, 140, 0, centerX + 75, centerY + 1, false, true);
        }
        // Iterates from the last cell back to the first, so later labels are drawn under earlier
        // icons.
        for (int i = fadeStep > 12 ? 11 : fadeStep - 1; i >= 0; i--) {
            Item item;
            if (fadeDelay + i >= fadeStep) {
                continue;
            }
            if ((item = (Item) slots[shopTab].get(fadeDelay + i)) == null) {
                continue;
            }
            // The horizontal offset cycles 2, 1, 0, -1, -2, -3 across the six columns.
            int shake = 2 - i % 6;
            effectIndex = item.iconIndex;
            Resources icon = Resources.icons[7][effectIndex];
            icon.draw(g, baseX + i % 6 * 25 + shake, baseY + i / 6 * 22);
            if (coinCount == fadeDelay + i && (currentScene == 27 || currentScene == 26 || currentScene == 3 || currentScene == 5 || currentScene == 38)) {
                if (blinkOn) {
                    g.setColor(0xff00);
                    g.drawRect(baseX + i % 6 * 25 - 1 + shake, baseY + i / 6 * 22 - 1, 17, 17);
                }
                if (currentItem != null) {
                    g.setColor(0xffffff);
                    if (currentItem.type == 0 || currentItem.type == 1) {
                        switch (currentItem.level) {
                            case 0:
                            case 1:
                            case 2:
                                color = 0xb3b3b5;
                                break;
                            case 3:
                            case 4:
                                color = 0x1152d4;
                                break;
                            case 5:
                            case 6:
                                color = 0xf513fd;
                                break;
                            case 7:
                                color = 0xff9c32;
                                break;
                        }
                    } else if (currentItem.type == 2) {
                        switch (currentItem.quality) {
                            case 0:
                                color = 0xb3b3b5;
                                break;
                            case 1:
                                color = 0x1152d4;
                                break;
                            case 2:
                                color = 0xf513fd;
                                break;
                            case 3:
                                color = 0xff9c32;
                                break;
                        }
                    }
                    String name = currentItem.name;
                    // The width is estimated as charWidth per character. A bonus suffix adds two
                    // character widths, although " +N" has 3 or more characters.
                    int textWidth = TextRenderer.charWidth * name.length();
                    int textX = baseX + i % 6 * 25;
                    if (currentItem.type == 0 || currentItem.type == 1) {
                        if (currentItem.level > 0) {
                            name = name + " +" + currentItem.level;
                            textWidth += TextRenderer.charWidth <<1;
                        }
                    }
                    // Pulls the label left so it ends 2 px before the screen edge.
                    if (textX + textWidth > GameCanvas.screenWidth) {
                        textX = GameCanvas.screenWidth - textWidth - 2;
                    }
                    TextRenderer.drawTextBox(g, textX, baseY + (i / 6 + 1) * 22, textWidth, TextRenderer.lineHeight, name, color);
                    if (currentItem.specialIndex > 99) {
                        TextRenderer.drawText(g, name, textX, baseY + (i / 6 + 1) * 22, 20, 0xffffff, 0xff0000);
                    }
                    g.setColor(0xffffff);
                }
            }
            if (item.type == 3 && (currentScene == 31 || currentScene == 3)) {
                int offsetX = 0;
                if (item.count < 10) {
                    offsetX = 5;
                }
                // Counters use a row pitch of 25 while icons use 22. The offset nudges
                // single-digit amounts right.
                Resources.drawNumber(g, uiSprite.animationData, 70, "" + item.count, baseX + i % 6 * 25 + 5 + offsetX, baseY + i / 6 * 25 + 9, 1, 5);
            }
            if (item.equipped) {
                Sprite.drawPart(g, uiSprite.animationData, 160, 0, baseX + i % 6 * 25, baseY + i / 6 * 25, false, false);
            }
        }
    }

    /**
     * Levels 0 and 1 need bags[level] to hold itemHeight entries, and level 2 needs
     * frameDelay entries. Level 3 needs the first item of slot 3 to have an amount of at least 10.
     * Any other level returns false.
     */
    public static boolean isLevelReached(int level) {
        boolean result = false;
        if (level < 3) {
            int required = level > 1 ? frameDelay : itemHeight;
            if (bags[level].size()
                                     >= required) {
                result = true;
            } else {
                result = false;
            }
        } else if (level == 3) {
            Item item;
            if ((item = (Item) bags[3].get(0)) == null) {
                return false;
            } else if (item.count >= 10) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    // Splits the text into fixed-width chunks, each prefixed with a "~N" colour code.
    private static String wrapColored(int color, String text) {
        String result = "";
        // Zero or negative charWidth makes this division throw or misbehave. The loop below also
        // divides by this value.
        columnCount = 175 / TextRenderer.charWidth;
        // Uses <= so the last partial chunk is included. When the length is an exact multiple of
        // the chunk size, this adds a final empty chunk with only its "~N" prefix. drawDetailText
        // skips that chunk because it is shorter than 2 characters.
        for (int i = 0; i <= text.length() / columnCount; i++) {
            int end = (i + 1) * columnCount;
            if (end > text.length()) {
                end = i * columnCount + (text.length() - i * columnCount);
            }
            String piece = text.substring(i * columnCount, end);
            switch (color) {
                case -1:
                    result = result + "~0" + piece;
                    break;
                case 0x0099ff:
                    result = result + "~3" + piece;
                    break;
                case 0x219dc6:
                    result = result + "~9" + piece;
                    break;
                case 0x33ff33:
                    result = result + "~2" + piece;
                    break;
                case 8421504:
                    result = result + "~7" + piece;
                    break;
                case 0x92de00:
                    result = result + "~6" + piece;
                    break;
                case 0xb67221:
                    result = result + "~8" + piece;
                    break;
                case 0xcc33cc:
                    result = result + "~4" + piece;
                    break;
                case 0xff0000:
                    result = result + "~1" + piece;
                    break;
                case 0xffcc00:
                    result = result + "~5" + piece;
                    break;
                case 0xffffff:
                    result = result + "~0" + piece;
                    break;
                default:
                    result = result + "~0" + piece;
                    break;
            }
        }
        return result;
    }

    /**
     * The first character of rawText is dropped before splitting on '~', so a text built only from
     * wrapColored output yields lines of the form "<digit><chunk>". innerCursor selects the page,
     * and innerCount is recomputed here for the next frame, so the "(n/m)" header shows the
     * previous frame's count.
     */
    private void drawDetailText(Graphics g, String rawText, String title, int x, int y, Item item) {
        String body = rawText.substring(1, rawText.length());
        String[] lines = TextRenderer.wrap(body, 1000, Font.getDefaultFont(), '~');
        y += 6;
        int row = 0;
        // This is the number of text rows per page. Example: lineHeight 20 gives 200 / 20 - 3 = 7.
        lineSpacing = 200 / TextRenderer.lineHeight - 3;
        boolean isWeapon = title.equals("<<武器详情>>");
        g.setColor(0xffffff);
        g.drawString(title, GameCanvas.screenWidth >> 1, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
        row++;
        String position = "(" + (innerCursor + 1) + "/" + innerCount + ")";
        g.drawString(position, GameCanvas.screenWidth >> 1, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
        row++;
        g.drawString("-------------------------", GameCanvas.screenWidth >> 1, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
        row++;
        int start = innerCursor * lineSpacing;
        int end = start + lineSpacing;
        int validLines = lines.length;
        end = end > lines.length ? lines.length : end;
        for (int i = 0; i < lines.length; i++) {
            // Lines shorter than 2 characters hold only a colour digit or nothing. They are not
            // counted toward the page total and are not drawn.
            if (lines[i].length() < 2) {
                validLines--;
            }
        }
        innerCount = validLines / lineSpacing;
        // This rounds the page count up. Example: 15 valid lines at 7 per page give 3 pages.
        innerCount = validLines % lineSpacing == 0 ? innerCount : innerCount + 1;
        int skipAdjust = 0;
        // Shifts the page window past the empty lines, so each page starts after innerCursor *
        // lineSpacing visible lines and still shows lineSpacing visible lines.
        for (int i = 0; i < end && i < lines.length; i++) {
            if (lines[i].length() < 2) {
                if (i < innerCursor * lineSpacing + skipAdjust) {
                    skipAdjust++;
                    start++;
                    end++;
                }
                if (i >= innerCursor * lineSpacing) {
                    end++;
                }
            }
        }
        int qualityPrefixWidth = TextRenderer.stringWidth("四个汉字");
        for (int i = start; i < end && i < lines.length; i++) {
            int tier = -1;
            if (lines[i].length() < 2) {
                continue;
            }
            // The first character must be a decimal digit, or parseInt throws. It is the colour
            // code written by wrapColored.
            int colorIndex = Integer.parseInt(lines[i].substring(0, 1));
            int color;
            switch (colorIndex) {
                case 0:
                    color = 0xffffff;
                    break;
                case 1:
                    color = 0xff0000;
                    break;
                case 2:
                    color = 0x33ff33;
                    break;
                case 3:
                    color = 0x0099ff;
                    break;
                case 4:
                    color = 0xcc33cc;
                    break;
                case 5:
                    color = 0xffcc00;
                    break;
                case 6:
                    color = 0x92de00;
                    break;
                case 7:
                    color = 0x808080;
                    break;
                case 8:
                    color = 0xb67221;
                    break;
                case 9:
                    color = 0x219dc6;
                    break;
                default:
                    color = 0xffffff;
            }
            if (isWeapon) {
                // Among the first three lines of a weapon detail, lines without "品质" are drawn
                // again centred. Those lines can also be drawn by the branches below.
                if ((i < 3) && (-1 == lines[i].indexOf("品质"))) {
                    String plain = lines[i].substring(1, lines[i].length());
                    if (-1 != lines[i].indexOf("人物等级")) {
                        g.drawSubstring(lines[i], 1, lines[i].length() - 1, GameCanvas.screenWidth >> 1, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        TextRenderer.drawText(g, plain, GameCanvas.screenWidth >> 1, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, color);
                    }
                }
                if (-1 != lines[i].indexOf("品质")) {
                    g.setColor(0xffffff);
                    g.drawString("品质：", x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    // Skips the first 4 characters, which are the colour digit and the
                    // three-character label already drawn to the left.
                    TextRenderer.drawText(g, lines[i].substring(4, lines[i].length()), x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.LEFT, 0xffffff, color);
                } else if (-1 == lines[i].indexOf("1:") && -1 == lines[i].indexOf("2:") && -1 == lines[i].indexOf("3:")
                           && -1 == lines[i].indexOf("4:") && -1 == lines[i].indexOf("5:") && -1 == lines[i].indexOf("6:")
                           && -1 == lines[i].indexOf("7:")) {
                    g.setColor(color);
                    g.drawSubstring(lines[i], 1, lines[i].length() - 1, GameCanvas.screenWidth >> 1, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    g.setColor(color);
                    g.drawSubstring(lines[i], 1, lines[i].length() - 1, x - qualityPrefixWidth, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.LEFT);
                    // Lines labelled 3:, 5: or 7: mark gem slots 0, 1 and 2. A slot shows once the
                    // item level reaches 3, 5 or 7, and the gem icon is drawn only when that slot
                    // is locked and holds a gem. item must be non-null here, so only weapon details
                    // may reach this branch.
                    if (-1 != lines[i].indexOf("3:") && item.level >= 3) {
                        tier = 0;
                    } else if (-1 != lines[i].indexOf("5:") && item.level >= 5) {
                        tier = 1;
                    } else if (-1 != lines[i].indexOf("7:") && item.level >= 7) {
                        tier = 2;
                    }
                    if (tier != -1) {
                        Sprite.drawFrame(uiSprite.animationData, g, (GameCanvas.screenWidth >> 1) + 55, y - 2 + row * TextRenderer.lineHeight, 152, -1, 0, false, false);

                        if (item.socketActive[tier] && item.sockets[tier] != null) {
                            effectIndex = item.sockets[tier].iconIndex;
                            Resources effectIcon = Resources.icons[7][effectIndex];
                            effectIcon.draw(g, (GameCanvas.screenWidth >> 1) + 55 - 8, y - 18 + row * TextRenderer.lineHeight);
                        }
                    }
                }
            } else {
                g.setColor(color);
                g.drawSubstring(lines[i], 1, lines[i].length() - 1, GameCanvas.screenWidth >> 1, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
            }
            row++;
        }
    }

    private void drawSkillDetail(Graphics g) {
        Skill skill;
        String text = "";
        int row = 0, x = centerX;
        int y = centerY + detailOffsetY - TextRenderer.lineHeight;
        // skillIds holds 1-based skill numbers, hence the - 1.
        skill = BattleUnit.skills[cellTileIds[detailIndex] - 1];
        // The full layout draws each row directly. Compact mode builds colour-coded text and pages
        // it through drawDetailText with a null item, which is valid only because the title is not
        // the weapon title.
        if (!compactMode) {
            g.setColor(0xffffff);
            g.drawString(skill.name, x, y, Graphics.BOTTOM | Graphics.HCENTER);
            row++;
            g.drawString("Lv：" + skill.level + "/20", x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
            row++;
            g.drawString("类型：" + skill.attribute, x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
            row++;
            if (BattleUnit.level < skill.requiredLevel) {
                g.setColor(0xff0000);
            }
            g.drawString("需求等级：" + skill.requiredLevel, x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
            g.setColor(0xffffff);
            row++;
            g.drawString("耗蓝：" + skill.manaCost + " MP", x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
            row++;
            g.drawString("前置技能：", x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
            row++;
            inner:
            for (int i = 0; i < skill.prerequisites.length; i++) {
                if (skill.prerequisites[i][0] != -1) {
                    if (BattleUnit.skills[skill.prerequisites[i][0] - 1].level < skill.prerequisites[i][1]) {
                        g.setColor(0xff0000);
                    }
                    g.drawString(Skill.skillNames[skill.prerequisites[i][0] - 1] + "(Lv:" + skill.prerequisites[i][1] + ")", x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
                    g.setColor(0xffffff);
                    row++;
                } else {
                    if (i == 0) {
                        g.drawString("无", x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
                        row++;
                    }
                    break inner;
                }
            }
            row += TextRenderer.drawWrapped(g, "使用方法：" + skill.usage, x, y + row * TextRenderer.lineHeight, 12);
            row += TextRenderer.drawWrapped(g, "描述：" + skill.description, x, y + row * TextRenderer.lineHeight, 12);
            if (skill.level > 0) {
                String buffText = BattleUnit.describeBuff(skill.statType, skill.statValue);
                g.setColor(0x33ff33);
                g.drawString(buffText, x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
                row++;
            }
            // The level is capped at 20, so only lower levels have a next-level row in
            // effectTable.
            if (skill.level < 20) {
                short a = Skill.effectTable[skill.typeId][skill.level][0];
                short b = Skill.effectTable[skill.typeId][skill.level][1];
                String buffText = "下一级" + BattleUnit.describeBuff(a, b);
                g.setColor(0x33ff33);
                g.drawString(buffText, x, y + row * TextRenderer.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else {
            text += wrapColored(-1, skill.name);
            text += wrapColored(-1, "Lv：" + skill.level + "/20");
            text += wrapColored(-1, "类型：" + skill.attribute);
            if (BattleUnit.level < skill.requiredLevel) {
                text += wrapColored(0xff0000, "需求等级：" + skill.requiredLevel);
            } else {
                text += wrapColored(-1, "需求等级：" + skill.requiredLevel);
            }
            text += wrapColored(-1, "耗蓝：" + skill.manaCost + " MP");
            text += wrapColored(-1, "前置技能：");
            inner:
            for (int i = 0; i < skill.prerequisites.length; i++) {
                if (skill.prerequisites[i][0] != -1) {
                    if (BattleUnit.skills[skill.prerequisites[i][0] - 1].level < skill.prerequisites[i][1]) {
                        text += wrapColored(0xff0000, Skill.skillNames[skill.prerequisites[i][0] - 1] + "(Lv:" + skill.prerequisites[i][1] + ")");
                    } else {
                        text += wrapColored(-1, Skill.skillNames[skill.prerequisites[i][0] - 1] + "(Lv:" + skill.prerequisites[i][1] + ")");
                    }
                } else {
                    if (i == 0) {
                        text += wrapColored(-1, "无");
                    }
                    break inner;
                }
            }
            text += wrapColored(-1, "使用方法：" + skill.usage);
            text += wrapColored(-1, "描述：" + skill.description);
            if (skill.level > 0) {
                String buffText = BattleUnit.describeBuff(skill.statType, skill.statValue);
                text += wrapColored(0x33ff33, buffText);
            }
            if (skill.level < 20) {
                short a = Skill.effectTable[skill.typeId][skill.level][0];
                short b = Skill.effectTable[skill.typeId][skill.level][1];
                String buffText = "下一级" + BattleUnit.describeBuff(a, b);
                text += wrapColored(0x33ff33, buffText);
            }
            drawDetailText(g, text, "<<技能详情>>", x, y, null);
        }
    }

    private void drawStatusPanel(Graphics graphics)
        {
        int cx = GameCanvas.screenWidth >> 1;
        int cy = GameCanvas.screenHeight >> 1;
        Sprite.drawFrame(uiSprite.animationData, graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, menuIndex, -1, 0, false, false);
        switch (menuIndex)
            {
            case 7:
                {
                int barY = cy - 60;
                int barX = cx + 20;
                // keep hp within its maximum before drawing
                GameScene.current.player.health = GameScene.current.player.health > GameScene.current.player.maxHealth ? GameScene.current.player.maxHealth : GameScene.current.player.health;
                long hp = GameScene.current.player.health;
                long maxHp = GameScene.current.player.maxHealth;
                String hpText = new StringBuffer().append(hp).append("/").append(maxHp).toString();
                Resources.drawNumber(graphics, uiSprite.animationData, 70, hpText, barX, barY, 1, 5);
                // bars are 59 pixels long at full value
                int hpBar = (int) (59L * (hp * 255L / maxHp) + 127L) >> 8;
                graphics.setColor(16711680);
                graphics.fillRect(barX - 4, barY + 9, hpBar, 4);
                BattleUnit.mana = BattleUnit.mana > BattleUnit.maxMana ? BattleUnit.maxMana : BattleUnit.mana;
                String mpText = new StringBuffer().append(BattleUnit.mana).append("/").append(BattleUnit.maxMana).toString();
                Resources.drawNumber(graphics, uiSprite.animationData, 70, mpText, barX, barY + 15, 1, 5);
                // Same rounding as the hp bar. Here mp*255 is computed in int before widening, and a
                // maxMp of zero throws.
                int mpBar = (int) (59L * (BattleUnit.mana * 255 / BattleUnit.maxMana) + 127L) >> 8;
                graphics.setColor(7135985);
                graphics.fillRect(barX - 4, barY + 10 + 15, mpBar, 4);
                String expText = new StringBuffer().append(BattleUnit.expPool).append("/").append(BattleUnit.expNeeded).toString();
                Resources.drawNumber(graphics, uiSprite.animationData, 70, expText, barX, barY + 32, 1, 5);
                // The exp bar is not clamped like hp and mp, so exp above maxExp gives a bar longer
                // than 59 pixels.
                int expBar = (int) (59L * (BattleUnit.expPool * 255 / BattleUnit.expNeeded) + 127L) >> 8;
                graphics.setColor(65280);
                graphics.fillRect(barX - 4, barY + 10 + 30, expBar, 4);
                int statX = cx - 40;
                int statY = cy + 40;
                String attackText = new StringBuffer().append("").append(GameScene.current.player.attack).toString();
                Resources.drawNumber(graphics, uiSprite.animationData, 70, attackText, statX, statY, 1, 5);
                String defenseText = new StringBuffer().append("").append(GameScene.current.player.defense).toString();
                Resources.drawNumber(graphics, uiSprite.animationData, 70, defenseText, statX + 70, statY, 1, 5);
                String critText = new StringBuffer().append("").append(TextRenderer.formatPercent(GameScene.current.player.critRate)).toString();
                Resources.drawNumber(graphics, uiSprite.animationData, 70, critText, statX, statY + 15, 1, 5);
                String dodgeText = new StringBuffer().append("").append(TextRenderer.formatPercent(GameScene.current.player.evasion)).toString();
                Resources.drawNumber(graphics, uiSprite.animationData, 70, dodgeText, statX + 70, statY + 15, 1, 5);
                String hitText = new StringBuffer().append("").append(TextRenderer.formatPercent(GameScene.current.player.accuracy)).toString();
                Resources.drawNumber(graphics, uiSprite.animationData, 70, hitText, statX, statY + 30, 1, 5);
                String levelText = new StringBuffer().append("").append(BattleUnit.level).toString();
                Resources.drawNumber(graphics, uiSprite.animationData, 70, levelText, (GameCanvas.screenWidth >> 1) + iconOffsetX, (GameCanvas.screenHeight >> 1) + detailOffsetY, 1, 5);
                int goldX = cx - 30;
                int goldY = cy + 85 + 2;
                String label = new StringBuffer().append("").append(BattleUnit.gold).toString();
                Resources.drawNumber(graphics, uiSprite.animationData, 70, label, goldX, goldY, 1, 5);
                if (BattleUnit.selectedItem != null)
                    {
                    int qualityColor = 0;
                    // Quality 0-2, 3-4 and 5-6 share labels. A quality above 7 keeps the gold number as
                    // its label and colour 0.
                    if (BattleUnit.selectedItem.quality <= 2)
                        {
                        label = "\u54c1\u8d28\uff1a\u666e\u901a";
                        qualityColor = 11776949;
                        }
                    else if (BattleUnit.selectedItem.quality <= 4)
                        {
                        label = "\u54c1\u8d28\uff1a\u4f18\u79c0";
                        qualityColor = 1135316;
                        }
                    else if (BattleUnit.selectedItem.quality <= 6)
                        {
                        label = "\u54c1\u8d28\uff1a\u7a00\u6709";
                        qualityColor = 16061437;
                        }
                    else if (BattleUnit.selectedItem.quality == 7)
                        {
                        label = "\u54c1\u8d28\uff1a\u53f2\u8bd7";
                        qualityColor = 16751666;
                        }
                    graphics.setColor(qualityColor);
                    int nameY = cy - 9;
                    int nameX = cx - 22;
                    // A required level of 100 and above overrides the quality label with a fixed title and outlined
                    // text.
                    if (BattleUnit.selectedItem.requiredLevel >= 100)
                        {
                        String name = new StringBuffer().append("").append(BattleUnit.selectedItem.name).toString();
                        // names wider than the box scroll sideways
                        if (100 < name.length() * TextRenderer.charWidth)
                            {
                            // This clip is replaced by the full-screen clip only further down, so
                            // everything drawn before that point is cut to the name box.
                            graphics.setClip(cx - 20 - 2, cy - 10 - 10, 95, 118);
                            TextRenderer.drawText(graphics, name, nameX - scrollOffset, nameY, 20, 16777215, 16711680);
                            // The offset moves 2 pixels each frame and wraps to -100 once the whole name
                            // has passed, so the text re-enters from the right edge of the 100-pixel box.
                            // The offset is shared by every scrolling label and is never reset here.
                            scrollOffset = (scrollOffset += 2) > name.length() * TextRenderer.charWidth ? -100 : scrollOffset;
                            TextRenderer.drawText(graphics, "\u54c1\u8d28\uff1a\u8d85\u795e\u5668", nameX - scrollOffset, nameY + TextRenderer.lineHeight, 20,
                                    16777215, 16711680);
                            }
                        else
                            {
                            TextRenderer.drawText(graphics, "\u54c1\u8d28\uff1a\u8d85\u795e\u5668", nameX - scrollOffset, nameY + TextRenderer.lineHeight, 20,
                                    16777215, 16711680);
                            TextRenderer.drawText(graphics, new StringBuffer().append("").append(BattleUnit.selectedItem.name).toString(), nameX - scrollOffset, nameY,
                                    20, 16777215, 16711680);
                            }
                        }
                    else
                        {
                        TextRenderer.drawText(graphics, label, nameX, nameY + TextRenderer.lineHeight, 20, 0, qualityColor);
                        String name = new StringBuffer().append("").append(BattleUnit.selectedItem.name).toString();
                        if (100 < name.length() * TextRenderer.charWidth)
                            {
                            graphics.setClip(cx - 20, cy - 10 - 3, 97, 128);
                            TextRenderer.drawText(graphics, name, nameX - scrollOffset, nameY, 20, 0, qualityColor);
                            scrollOffset = (scrollOffset += 2) > name.length() * TextRenderer.charWidth ? -100 : scrollOffset;
                            }
                        else
                            {
                            TextRenderer.drawText(graphics, name, nameX, nameY, 20, 0, qualityColor);
                            }
                        }
                    }
                int portraitX = (GameCanvas.screenWidth >> 1) - 40;
                int portraitY = (GameCanvas.screenHeight >> 1) - 15;
                // The portrait moves 15 pixels left for every action except 1.
                if (characterSprite.getAction() != 1)
                    {
                    portraitX -= 15;
                    }
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                characterSprite.draw(graphics, portraitX, portraitY, false, false, false);
                if (BattleUnit.selectedItem != null)
                    {
                    effectIndex = BattleUnit.selectedItem.iconIndex;
                    Resources.icons[7][effectIndex].draw(graphics, cx - 56, cy + 2);
                    }
                break;
                }
            case 8:
                {
                drawSkillSlots(bags, graphics);
                String pointsText = new StringBuffer().append("").append(BattleUnit.itemsUsed).toString();
                Resources.drawNumber(graphics, uiSprite.animationData, 70, pointsText, cx + pointsOffsetX, cy + pointsOffsetY, 1, 5);
                break;
                }
            case 9:
                {
                String pointsText = new StringBuffer().append("").append(BattleUnit.itemsUsed).toString();
                Resources.drawNumber(graphics, uiSprite.animationData, 70, pointsText, centerX + pointsOffsetX, centerY + pointsOffsetY, 1, 5);
                String goldText = new StringBuffer().append("").append(BattleUnit.gold).toString();
                Resources.drawNumber(graphics, uiSprite.animationData, 70, goldText, centerX + goldOffsetX, centerY + goldOffsetY, 1, 5);
                drawCellGrid(graphics);
                if (initialized)
                    {
                    // grid of 5 columns, 27 pixels per cell
                    highlightX = centerX + gridOffsetX + cellColumns[detailIndex] % 5 * 27;
                    // Example: cell value 12 lies in column 2 and row 2, so it is offset 54 pixels
                    // right and 54 down from the grid origin.
                    highlightY = centerY + damageOffsetY + cellColumns[detailIndex] / 5 * 27;
                    if (GameScreen.blinkOn)
                        {
                        graphics.setColor(65280);
                        graphics.drawRect(highlightX, highlightY, 17, 17);
                        }
                    if (24 == currentScene)
                        {
                        // Skill ids in cellTileIds start at 1, so they are reduced by one to index
                        // BattleUnit.skills.
                        Skill skill = BattleUnit.skills[cellTileIds[detailIndex] - 1];
                        highlightY = highlightY + 17 + 2;
                        highlightWidth = 102;
                        highlightHeight = 68;
                        String skillName = skill.name;
                        highlightWidth = TextRenderer.charWidth * skillName.length();
                        highlightHeight = TextRenderer.lineHeight;
                        // The box is pulled left so it ends 5 pixels inside the right edge. A name wider
                        // than the screen gives a negative x.
                        if (highlightX + highlightWidth >= GameCanvas.screenWidth)
                            {
                            highlightX = GameCanvas.screenWidth - highlightWidth - 5;
                            }
                        TextRenderer.drawTextBox(graphics, highlightX, highlightY, highlightWidth, highlightHeight, skillName, 16777215);
                        }
                    }
                if (animating)
                    {
                    uiSprite.draw(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, false, false, false);
                    }
                // detailIndex of -1 means no cell is chosen. The lookups above use detailIndex whenever
                // initialized is set, so initialized must only be true with a valid index.
                if (-1 != detailIndex && currentScene == 24)
                    {
                    int portraitX = (GameCanvas.screenWidth >> 1) + 60;
                    int portraitY = (GameCanvas.screenHeight >> 1) + 110;
                    characterSprite.draw(graphics, portraitX, portraitY, false, true, false);
                    }
                break;
                }
            case 10:
                {
                int tipX = centerX + bannerX;
                int tipY = centerY + bannerY;
                drawTip(graphics, tipX, tipY, tipX + bannerWidth, tipY + bannerHeight, true);
                if (40 == currentScene)
                    {
                    uiSprite.draw(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, false, false, false);
                    }
                break;
                }
            default:
                break;
            }
        if (37 == currentScene)
            {
            Sprite.drawFrame(uiSprite.animationData, graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, effectFrame, -1, 0, false, false);
            // Content goes inside the popup only at frame 23. Returning there skips the skill-level
            // text below.
            if (effectFrame == 23)
                {
                drawSkillDetail(graphics);
                return;
                }
            }
        else if (36 != currentScene && 39 == currentScene)
            {
            // show the next level's values of the selected skill
            Skill skill = BattleUnit.skills[cellTileIds[detailIndex] - 1];
            for (int row = 0; row < 5; row++)
                {
                // Only the first matching row is drawn, and level 20 counts as the cap. Each table row
                // needs at least skill.level+2 entries.
                if (Skill.secondaryCostTable[row][0] == skill.requiredLevel && skill.level < 20)
                    {
                    String costText = new StringBuffer().append("").append(Skill.costTable[row][skill.level + 1]).toString();
                    Resources.drawNumber(graphics, uiSprite.animationData, 70, costText, centerX + costOffsetX, centerY + costOffsetY, 1, 5);
                    String valueText = new StringBuffer().append("").append(Skill.secondaryCostTable[row][skill.level + 1]).toString();
                    Resources.drawNumber(graphics, uiSprite.animationData, 70, valueText, centerX + valueOffsetX, centerY + valueOffsetY, 1, 5);
                    return;
                    }
                }
            }
        }

    /**
     * Draws nothing unless tipVisible is set. It advances the arrow animation and, when text is
     * shown, the scroll offset on every call, so it must run once per frame.
     */
    public static void drawTip(Graphics graphics, int x, int y, int arrowX, int arrowY, boolean withText)
        {
        if (!bannerVisible)
            {
            return;
            }
        graphics.setColor(16711680);
        // The clip is the centred tip box minus one text line, so the frame does not cover the
        // scrolling text row.
        graphics.setClip(GameCanvas.screenWidth - tipWidth >> 1, GameCanvas.screenHeight - tipHeight >> 1, tipWidth, tipHeight - TextRenderer.lineHeight);
        Sprite.drawFrame(mapSprite.animationData, graphics, x, y, cameraTargetX, -1, 0, false, false);
        graphics.setColor(0);
        TextRenderer.drawArrow(graphics, arrowX, arrowY, 0);
        // The arrow cycles through frames 0 to 3 and is drawn only on blink frames.
        if (++frameCounter > 3)
            {
            frameCounter = 0;
            }
        if (blinkOn)
            {
            TextRenderer.drawArrow(graphics, arrowX, arrowY, frameCounter);
            }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (!canvas.loading && withText)
            {
            // An empty tipText is filled lazily from the tip table. It then stays set until something
            // else clears it.
            if (statusText.equals("") && -1 != activeFrame)
                {
                statusText = ListLevel.mapNames[activeFrame];
                }
            statusX = 0;
            int textX = centerX + statusY + 70;
            int textY = centerY + 90 - (30 - TextRenderer.lineHeight) / 2;
            graphics.setColor(16711680);
            graphics.setClip(centerX - 70, centerY + 70 - 20, 140, 57);
            int length = statusText.length();
            int advance = 0;
            int color = 16777215;
            // '|' leaves a blank cell, "(n)" switches the text colour
            for (int i = 0; i < length; i++)
                {
                // markupCount counts markup characters and is reset for every draw. A '|' still takes
                // one character width.
                if ('|' == statusText.charAt(i))
                    {
                    statusX++;
                    advance += TextRenderer.charWidth;
                    }
                else if ('(' == statusText.charAt(i))
                    {
                    // A "(" must be followed by a single digit. Anything else makes parseInt throw, and
                    // a "(" at the end of the text makes substring throw. The two characters after "("
                    // are skipped and never drawn, so no closing character is needed.
                    switch (Integer.parseInt(statusText.substring(i + 1, i + 2)))
                        {
                        case 0:
                            color = 16777215;
                            break;
                        case 1:
                            color = 16758139;
                            break;
                        case 2:
                            color = 16711680;
                            break;
                        case 3:
                            color = 3145472;
                            break;
                        case 4:
                            color = 10092339;
                            break;
                        default:
                            color = 16777215;
                            break;
                        }
                    i += 2;
                    statusX += 3;
                    }
                else
                    {
                    TextRenderer.drawChar(graphics, statusText.charAt(i), textX + advance, textY, 36, 16777215, color);
                    advance += TextRenderer.charWidth;
                    }
                }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The text moves 2 pixels left per frame. It restarts once it has travelled its full
            // length, measured on the raw string including markup.
            if (-(statusY -= 2) >= statusText.length() * TextRenderer.charWidth)
                {
                statusY = 0;
                }
            }
        }

    public static void startEffect()
        {
        // Any failed condition clears effectActive, so the effect stops rather than staying in its
        // old state.
        if (currentItem != null && !GameScene.current.locked && !Skill.active)
            {
            if (currentItem.type == 0)
                {
                statusWidth = 263;
                }
            else
                {
                // Trigger types other than 0 and 1 stop the effect and leave effectId as it was.
                if (currentItem.type != 1)
                    {
                    effectActive = false;
                    return;
                    }
                statusWidth = 271;
                }
            int index;
            // load the effect animation on first use
            if (itemEffectSprite == null && (index = TextRenderer.indexOf("effect_19", Resources.names)) != -1 && Resources.animations[index] == null)
                {
                Resources.animations[index] = Resources.load(Resources.names[index]);
                (itemEffectSprite = new Sprite()).visible = true;
                itemEffectSprite.animationData = Resources.animations[index];
                }
            effectActive = true;
            bannerTimer = 0;
            // The effect restarts from action 1 and keeps the current direction. Clearing finished
            // lets it play again after a previous run.
            itemEffectSprite.playAction(1, itemEffectSprite.facing, true, true);
            itemEffectSprite.animationDone = false;
            return;
            }
        effectActive = false;
        }

    /**
     * 渲染游戏场景.
     *
     * <p>该方法根据当前画面状态 ({@link #currentScene}) 绘制不同的界面。</p>
     *
     * @param graphics Graphics对象，用于绘制游戏图形
     * @see #currentScene
     */
    public final void renderScene(Graphics graphics) {
        // Returns before any drawing, so no scene, hint or effect overlay is painted while this
        // flag is set.
        if (isActive) {
            return;
        }

        // 获取当前Y坐标
        int displayY = this.displayY;

        // Scene 15 skips the shared row pass, so the quit prompt is drawn over a screen that has
        // no rows under it; every other scene gets rows first and the switch draws on top.
        if (currentScene != 15) {
            // The row pass returns the next free y coordinate, and the scene cases may overwrite
            // it before it is cached in lastDisplayY.
            displayY = drawRows(graphics);
        }

        // 重置绘图颜色(白色)
        graphics.setColor(-1);

        // 根据不同的画面状态绘制不同的画面
        switch (currentScene) {
            case 0:
            case 24:
            case 36:
            case 37:
            case 39:
            case 40:

                if (autoplay) {
                    drawStatusPanel(graphics);

                } else {
                    // 动画处理

                    if (1 == GameScreen.playerSprite.getAction() && GameScreen.playerSprite.animationDone) {
                        GameScreen.playerSprite.playAction(14, 0, true, true);
                    }
                    if (3 == GameScreen.playerSprite.getAction() && GameScreen.playerSprite.animationDone) {
                        GameScreen.playerSprite.playAction(4, 0, true, true);
                    }
                    // 绘制玩家精灵
                    GameScreen.playerSprite.draw(graphics, 0, 0, false, false, false);
                    // 在随机位置绘制装饰精灵
                    if (1 != GameScreen.playerSprite.getAction()) {
                        for (int i = 0; i < GameScreen.sprites.length; i++) {
                            // A coordinate of 0 means the sprite has not been placed yet, so a
                            // sprite whose random position really was 0 gets moved again on the
                            // next frame.
                            if (0 == GameScreen.sprites[i].posX) {
                                GameScreen.sprites[i].posX = TextRenderer
                                        .randomRange(0, GameCanvas.screenWidth);
                            }
                            if (0 == GameScreen.sprites[i].posY) {
                                GameScreen.sprites[i].posY = TextRenderer
                                        .randomRange(0, GameCanvas.screenHeight);
                            }
                            GameScreen.sprites[i].draw(graphics, GameScreen.sprites[i].posX,
                                    GameScreen.sprites[i].posY, false, false, false);

                            // Each frame randomRange(0, 50) equals 4 for about one draw in fifty
                            // (assuming an exclusive upper bound), so on average a decoration
                            // jumps to a new spot about every fifty frames even if its animation
                            // is not done.
                            if (TextRenderer.randomRange(0, 50) == 4) {
                                GameScreen.sprites[i].animationDone = true;

                            }
                            // A finished sprite is moved but its finished flag is never cleared
                            // here, so it keeps jumping every frame until the sprite itself resets
                            // the flag.
                            if (GameScreen.sprites[i].animationDone) {
                                GameScreen.sprites[i].posX = TextRenderer
                                        .randomRange(0, GameCanvas.screenWidth);
                                GameScreen.sprites[i].posY = TextRenderer
                                        .randomRange(0, GameCanvas.screenHeight);
                            }
                        }
                    }
                }
                break;

            case 2: // 绘制提示文本
                // The text is anchored at its top, so it starts at the vertical centre and runs
                // downward instead of being centred on it.
                graphics.drawString(GameScreen.nextScene, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                break;

            case 3:
            case 4:
            case 27:
            case 28:
            case 29:
            case 31:
            case 38: {

                // 绘制背景精灵
                Sprite.drawFrame(uiSprite.animationData, graphics, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, bodyFrame, -1, 0, false, false);

                // 绘制技能槽
                drawSkillSlots(bags, graphics);

                // 绘制物品信息
                drawItemInfo(graphics);

                // This y value is only cached and is not used to draw; the gold digits below pass
                // 245 on their own.
                displayY = 245; // 设置Y坐标
                String text = new StringBuffer().append("").append(BattleUnit.gold).toString();
                Resources.drawNumber(graphics, uiSprite.animationData, 70, text, 90, 245,
                        1, 5);

                // 动画处理
                if (animating) {
                    // 绘制背景精灵
                    uiSprite.draw(graphics, GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight >> 1, false, false, false);

                    // 显示动画数字
                    if (currentItem != null && currentScene == 3) {
                        String priceText = new StringBuffer().append("")
                                .append(currentItem.price * currentItem.count / 2)
                                .toString();
                        Resources.drawNumber(graphics, uiSprite.animationData, 70, priceText,
                                (GameCanvas.screenWidth >> 1) + GameScreen.iconOffsetX,
                                (GameCanvas.screenHeight >> 1) + GameScreen.detailOffsetY,
                                1, 5);
                    }
                }

                // Scenes 29 and 4 draw the effect and music frames instead of the item comparison.
                if (currentScene != 29 && currentScene != 4) {
                    if (currentScene == 28) {
                        // activeGroups is null until something assigns it, and coinCount has to be
                        // a valid index into the selected tab's list, so entering scene 28 before
                        // both are set throws.
                        Item item = (Item) activeGroups[shopTab].get(coinCount);
                        // The null check is on currentItem, but the fields read below belong to
                        // item, the entry at coinCount.
                        if (currentItem != null) {
                            switch (GameScreen.itemCategory) {
                                case 2: {
                                    // 显示攻击和防御力
                                    int x = GameScreen.centerX - 10;
                                    int y = GameScreen.centerY - 28;

                                    // The values are recomputed every frame so the attack and
                                    // defense shown match the item's current state.
                                    item.updateValues(false);
                                    String attackText = new StringBuffer().append("")
                                            .append(item.attackPower).toString();
                                    Resources.drawNumber(graphics, uiSprite.animationData, 70,
                                            attackText, x, y, 1, 5);
                                    // 绘制防御力文本
                                    displayY = GameScreen.centerY - 10;
                                    String defenseText = new StringBuffer().append("")
                                            .append(item.defensePower).toString();
                                    Resources.drawNumber(graphics, uiSprite.animationData, 70,
                                            defenseText, x, displayY, 1, 5);
                                    break;
                                }

                                case 3: {
                                    int x = GameScreen.centerX - 10;
                                    displayY = GameScreen.centerY - 10;

                                    // 显示对比物品第一个未填充槽位的数值
                                    if (comparedItem != null) {
                                        int index = 0;
                                        // Finds the first slot that is not filled and shows its
                                        // level-table value. Slot index i reads column i + 22, so
                                        // the tables need at least 22 + socketActive.length columns.
                                        // If every slot is filled, the old displayValue is shown.
                                        while (index < comparedItem.socketActive.length) {
                                            if (comparedItem.socketActive[index]) {
                                                index++;
                                                continue;
                                            }
                                            // Type 0 reads the primary table; every other type reads
                                            // the secondary one.
                                            if (comparedItem.type == 0) {
                                                comparedItem.displayValue = Item.primaryLevelTable[comparedItem.tier][index
                                                        + 22];
                                            } else {
                                                comparedItem.displayValue = Item.secondaryLevelTable[comparedItem.tier][index
                                                        + 22];
                                            }
                                            break;
                                        }
                                        String valueText = new StringBuffer().append("")
                                                .append(comparedItem.displayValue).toString();
                                        Resources.drawNumber(graphics, uiSprite.animationData,
                                                70, valueText, x, displayY, 1,
                                                5);
                                    }
                                    break;
                                }

                                default:
                                    break;
                            }
                        }
                    }
                } else {

                    // While background music is flagged, the fixed frame 181 replaces the effect
                    // frame, and the scene 29 item details are not drawn.
                    if (GameScreen.isPlayingBgm) {

                        Sprite.drawFrame(uiSprite.animationData, graphics,
                                GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 181, -1,
                                0, false, false);

                    } else if (!GameScreen.effectActive) {
                        // 绘制效果帧
                        Sprite.drawFrame(uiSprite.animationData, graphics,
                                GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                                effectFrame, -1, 0, false, false);

                        // Item details appear only once the effect has reached frame 23, so they
                        // show after the animation has played rather than during it.
                        if (currentScene == 29 && effectFrame == 23) {
                            drawItemDetails(graphics, bags);
                        }
                    }
                }
                break;
            }

            case 5:
            case 6:
            case 30:
            case 41: {
                // 绘制背景
                Sprite.drawFrame(uiSprite.animationData, graphics, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, bodyFrame, -1, 0, false, false);

                // 绘制物品信息
                drawItemInfo(graphics);

                // 绘制技能槽
                drawSkillSlots(innerSlots, graphics);

                // 显示数值动画
                if (animating) {
                    if (GameScreen.currentItem != null) {
                        uiSprite.draw(graphics, GameCanvas.screenWidth >> 1,
                                GameCanvas.screenHeight >> 1, false, false, false);

                        String text;
                        // For type 3 the shown price drops as count goes up: price 5 at count 2
                        // shows 40, and at count 10 or above it shows 0 or a negative number.
                        if (3 == GameScreen.currentItem.type) {
                            text = new StringBuffer().append("")
                                    .append(GameScreen.currentItem.price
                                            * (10 - GameScreen.currentItem.count))
                                    .toString();
                        } else {
                            text = new StringBuffer().append("")
                                    .append(GameScreen.currentItem.price).toString();
                        }
                        Resources.drawNumber(graphics, uiSprite.animationData, 70, text,
                                (GameCanvas.screenWidth >> 1) + GameScreen.gridOffsetX,
                                (GameCanvas.screenHeight >> 1) + GameScreen.damageOffsetY,
                                1, 5);
                    }

                }
                // Scene 41 with a weapon shows the effect frame plus the inner-slot details;
                // without one it shows only the background animation.
                if (41 == currentScene) {
                    if (hasWeapon) {
                        Sprite.drawFrame(uiSprite.animationData, graphics,
                                GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                                effectFrame, -1, 0, false, false);
                        drawItemDetails(graphics, innerSlots);
                    } else {
                        // 绘制背景
                        uiSprite.draw(graphics, GameCanvas.screenWidth >> 1,
                                GameCanvas.screenHeight >> 1, false, false, false);
                    }
                }

                // Only scene 6 gets past this check, because 29 never reaches this case; the other
                // scenes here keep the screen as drawn above.
                if (currentScene != 29 && currentScene != 6) {
                    break;
                }

                Sprite.drawFrame(uiSprite.animationData, graphics, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, effectFrame, -1, 0, false, false);
                break;
            }

            case 11:
                if (autoplay) {
                    Sprite.drawFrame(uiSprite.animationData, graphics, GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight >> 1, 23, -1, 0, false, false);
                }
                displayY = drawRows(graphics);
                break;

            case 12:
                if (autoplay) {
                    Sprite.drawFrame(uiSprite.animationData, graphics, GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight >> 1, 23, -1, 0, false, false);
                }
                displayY = drawRows(graphics);
                break;

            case 15:
                // 绘制退出确认画面
                TextRenderer.drawText(graphics, "是否退出游戏？", centerX, centerY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, 16777215);
                if (playerSprite != null) {
                    Sprite.drawFrame(playerSprite.animationData, graphics, 15, GameCanvas.screenHeight - 10,
                            71, -1, 0, false, false);
                }
                break;

            case 17:
                graphics.setColor(851712);
                menuD.draw(graphics,
                        (screenW >> 1) - menuD.width / 2,
                        screenH - menuD.height - 10);
                break;

            case 20:
            case 34: {
                uiSprite.draw(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                        false, false, false);

                int clipWidth = 110;
                // Each bar's x starts at 110 and moves up to 45 pixels right as progress goes from
                // 0 to 100: progress 40 gives 110 + 1800/100 = 128.
                if (Session.musicVolume != 0) {
                    clipWidth += (45 * Session.musicVolume) / 100;

                }
                // 第一条进度
                Sprite.drawFrame(uiSprite.animationData, graphics, clipWidth,
                        (GameCanvas.screenHeight >> 1) - 16, 175, -1, 0, false, false);
                clipWidth = 110;
                if (Session.sfxVolume != 0) {
                    clipWidth += (45 * Session.sfxVolume) / 100;
                }
                // 第二条进度
                Sprite.drawFrame(uiSprite.animationData, graphics, clipWidth,
                        (GameCanvas.screenHeight >> 1) + 15, 175, -1, 0, false, false);
                break;
            }

            case 23:
                Sprite.drawFrame(uiSprite.animationData, graphics, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, bodyFrame, -1, 0, false, false);
                drawSkillSlots(bags, graphics);
                drawItemInfo(graphics);
                break;

            case 25: {
                graphics.setColor(16711680);
                // mainCursor indexes pauseMenuItems directly, so it must stay inside that array's bounds.
                graphics.drawString(pauseMenuItems[mainCursor], GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                Sprite.drawFrame(uiSprite.animationData, graphics, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, 176, -1, 0, false, false);
                // The highlight steps 21 pixels per menu row. The -35 + 35 cancels out, so x stays
                // at the centre, and row 0 sits at centre - 35.
                uiSprite.draw(graphics, (GameCanvas.screenWidth >> 1) - 35 + 35,
                        (GameCanvas.screenHeight >> 1) - 45 + 10 + 21 * mainCursor, false, false, false);
                break;
            }

            case 26:
                uiSprite.draw(graphics, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, false, false, false);
                break;

            case 32:
                if (autoplay) {
                }
                break;

            case 33:
                graphics.drawString("请选择您需要的武器", screenW >> 1, (screenH >> 1) - 30,
                        Graphics.HCENTER | Graphics.TOP);
                // The five icons are centred as one strip using icon 0's width for the whole
                // strip, so this assumes all icons are the same width and none of the five are
                // null.
                for (int index = 0; index < 5; index++) {
                    graphics.drawImage(icons[index],
                            ((screenW - icons[index].getWidth() * 5) >> 1)
                                    + index * icons[index].getWidth(),
                            screenH >> 1, 0);
                }
                break;

            case 42:
                uiSprite.draw(graphics, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, false, false, false);
                break;

            case 43: {
                graphics.setColor(16711680);
                Sprite.drawFrame(uiSprite.animationData, graphics, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, 184, -1, 0, false, false);
                // The confirm highlight steps 45 pixels per option, starting at centre - 12.
                uiSprite.draw(graphics, (GameCanvas.screenWidth >> 1) - 35 + 35,
                        (GameCanvas.screenHeight >> 1) - 45 + 33 + 45 * confirmCursor, false, false, false);
                break;
            }

            case 44:
                drawShopMenu(graphics);
                break;

            case 45:
                drawDialog(graphics);
                break;

            case 46: {
                int lineY = centerY - 50;
                if (uiSprite != null) {
                    Sprite.drawFrame(uiSprite.animationData, graphics, centerX, centerY, 182, 0, 0,
                            false, false);
                    // The uiSprite guard covers only the frame and the two decorative
                    // pieces; the text still draws when it is null.
                    Sprite.drawPart(graphics, uiSprite.animationData, 590, 0, centerX - 80,
                            centerY + 60, false, false);
                    Sprite.drawPart(graphics, uiSprite.animationData, 595, 0, centerX + 70,
                            centerY + 60, false, false);
                }
                TextRenderer.drawText(graphics, "满级神器大礼包", centerX, lineY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, GameState.colors[1]);
                lineY += TextRenderer.lineHeight + 5;
                // packCursor selects one of the pack's description pairs, offset 20 and 25 in
                // Item.descriptions, so it has to stay under 5 for the two ranges not to overlap.
                TextRenderer.drawText(graphics, Item.descriptions[20 + packCursor], centerX, lineY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, GameState.colors[5]);
                lineY += TextRenderer.lineHeight;
                TextRenderer.drawText(graphics, Item.descriptions[25 + packCursor], centerX, lineY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, GameState.colors[5]);
                lineY += TextRenderer.lineHeight + 5;
                TextRenderer.drawText(graphics, "极品史诗级魂石5颗", centerX, lineY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, GameState.colors[3]);
                lineY += TextRenderer.lineHeight;
                // Two line heights are added, which leaves one blank line before the confirm
                // prompt.
                lineY += TextRenderer.lineHeight;
                TextRenderer.drawText(graphics, "确定购买？", centerX, lineY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, GameState.colors[1]);
                break;
            }

            case 47:
                if (uiSprite != null) {
                    Sprite.drawFrame(uiSprite.animationData, graphics, centerX, centerY, 102, 0, 0,
                            false, false);
                }
                break;

            case 48:
                drawDialog(graphics);
                break;

            case 49:
                Sprite.drawFrame(uiSprite.animationData, graphics, centerX,
                        centerY, 182, 0, 0, false, false);
                TextRenderer.drawText(graphics, "存档已存在", centerX,
                        centerY - TextRenderer.lineHeight,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, GameState.colors[1]);
                TextRenderer.drawText(graphics, "是否覆盖???", centerX, centerY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, GameState.colors[1]);
                TextRenderer.drawText(graphics, "覆盖", centerX - 65,
                        centerY + 70, Graphics.HCENTER | Graphics.BOTTOM, 0,
                        GameState.colors[1]);
                TextRenderer.drawText(graphics, "返回", centerX + 67,
                        centerY + 70, Graphics.HCENTER | Graphics.BOTTOM, 0,
                        GameState.colors[1]);
                break;

            case 50:
                Sprite.drawFrame(uiSprite.animationData, graphics, centerX,
                        centerY, 182, 0, 0, false, false);
                TextRenderer.drawText(graphics, "商城未开启！", centerX, centerY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, GameState.colors[1]);
                TextRenderer.drawText(graphics, "确定", centerX - 70,
                        centerY + 70, Graphics.HCENTER | Graphics.BOTTOM, 0,
                        GameState.colors[1]);
                TextRenderer.drawText(graphics, "返回", centerX + 70,
                        centerY + 70, Graphics.HCENTER | Graphics.BOTTOM, 0,
                        GameState.colors[1]);
                break;

            case 52: {
                Sprite.drawFrame(uiSprite.animationData, graphics, centerX,
                        centerY, 182, 0, 0, false, false);
                // 根据模式显示不同的购买提示
                String text = "";
                String text1 = "";
                if (mode == 1) {
                    text = "您已购买了神器";
                    text1 = "无需再次购买";
                } else if (mode == 2) {
                    text = "100级为满级";
                    // The remaining levels are computed as 100 minus the current level: level 73
                    // shows 27.
                    text1 = new StringBuffer().append("您能再升")
                            .append(100 - BattleUnit.level).append("级").toString();
                } else if (mode == 3) {
                    text = "您等级已满";
                    text1 = "无法再购买等级";
                }
                // 绘制提示文本
                TextRenderer.drawText(graphics, text, centerX, centerY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, GameState.colors[1]);
                // 绘制说明文本
                TextRenderer.drawText(graphics, text1, centerX,
                        centerY + TextRenderer.lineHeight,
                        Graphics.HCENTER | Graphics.BOTTOM, 0, GameState.colors[1]);
                // 绘制确定
                TextRenderer.drawText(graphics, "确定", centerX - 70,
                        centerY + 70, Graphics.HCENTER | Graphics.BOTTOM, 0,
                        GameState.colors[1]);
                // 绘制返回
                TextRenderer.drawText(graphics, "返回", centerX + 70,
                        centerY + 70, Graphics.HCENTER | Graphics.BOTTOM, 0,
                        GameState.colors[1]);
                break;
            }

            default:
                break;
        }

        // 更新Y坐标缓存
        this.lastDisplayY = displayY;

        // ============================================================
        // 渲染提示和效果
        // ============================================================
        Skill.renderHint(graphics);

        // This overlay runs after the scene and hint, so it covers everything drawn before it.
        // 特效激活时显示
        if (effectActive) {
            // 绘制特效背景
            Sprite.drawFrame(uiSprite.animationData, graphics, GameCanvas.screenWidth >> 1,
                    GameCanvas.screenHeight >> 1, 179, -1, 0, false, false);
            // 绘制角色精灵
            if (GameScene.current != null && null != GameScene.current.player) {
                Sprite.drawFrame(GameScene.current.player.animationData, graphics,
                        GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 20,
                        statusWidth, -1, 0, false, false);
            }
            // 进度未满时只绘制进度条
            if (bannerTimer <= 100) {
                int barY = GameCanvas.screenHeight - 100;
                int barWidth = GameCanvas.screenWidth - 100;
                // The bar is half of the screen width minus 100 and is centred: on a 240-wide
                // screen it is 70 wide, starting at x 85.
                barWidth >>= 1;

                TextRenderer.drawProgress(graphics, GameCanvas.screenWidth - barWidth >> 1, barY,
                        barWidth, 5, 16777215, 16711680, bannerTimer);
                return;
            }
            // 首次进入时加载 effect_19 图片
            if (itemEffectSprite == null) {
                int frameIndex = TextRenderer.indexOf("effect_19", Resources.names);
                if (frameIndex != -1 && Resources.animations[frameIndex] == null) {
                    Resources.animations[frameIndex] = Resources.load(Resources.names[frameIndex]);
                    itemEffectSprite = new Sprite();
                    itemEffectSprite.visible = true;
                    itemEffectSprite.animationData = Resources.animations[frameIndex];
                    itemEffectSprite.playAction(1, itemEffectSprite.facing, true, true);
                }
            } else {
                itemEffectSprite.draw(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                        false, false, false);
            }
        }
    }

    // Draws the rows by their item type and returns the y below the last row.
    private int drawRows(Graphics graphics) {
        boolean isFirst = true;
        int drawY = displayY;
        int visibleEnd = gridCols + tableTop;
        int textIndex = 0;
        graphics.setFont(font);
        // In autoplay the list starts at a fixed offset above the centre instead of displayY.
        if (autoplay) {
            drawY = centerY - 110;
        }
        int arrowShown = 0;
        for (int row = 0; row < rowCount; row++) {
            switch (itemTypes[row]) {
                case 0:
                    if (rowImages[row] != null) {
                        rowImages[row].draw(graphics, screenW - rowImages[row].width >> 1, drawY);
                    }
                    if (rowImages[row] != null) {
                        drawY += rowImages[row].height;
                    }
                    drawY += 4;
                    break;
                case 3:
                    graphics.setColor(15654382);
                    if (itemLines[row] != null) {
                        int start = 0;
                        int end = itemLines[row].length;
                        // Paging of multi-line rows: the lines shown are [barWidth * linesPerPage,
                        // barWidth * linesPerPage + linesPerPage), with the end clamped to the line
                        // count. For example, linesPerPage 3 and page 2 give lines 6 to 8. When
                        // textMode is false, every line is drawn.
                        if (textMode && (end = (start = barWidth * linesPerPage) + linesPerPage) > itemLines[row].length) {
                            end = itemLines[row].length;
                        }
                        for (int k = start; k < end; k++) {
                            TextRenderer.drawText(graphics, itemLines[row][k], screenW >> 1, drawY + baseline - 1, 17, 0, 16777215);
                            drawY += lineHeight;
                        }
                    } else if (labels[row] != null) {
                        graphics.setFont(font);
                        // Only the first label-only type 3 row gets a shadow. It is drawn 1 pixel
                        // left in the large font, and then drawn again in the small font over it.
                        if (isFirst) {
                            isFirst = false;
                            graphics.setColor(-11903629);
                            graphics.setFont(largeFont);
                            graphics.drawString(labels[row], (screenW >> 1) - 1, drawY + baseline + 1 - 1, 17);
                            graphics.setColor(-5459259);
                        }
                        graphics.drawString(labels[row], screenW >> 1, drawY + baseline - 1, 17);
                        drawY += lineHeight;
                    }
                    drawY += 4;
                    break;
                case 4:
                    // The divider spans 100/255 of the width, centred. For example, a width of 240
                    // gives barW 94 and barX 73.
                    int barW = screenW * 100 / 255;
                    int barX = screenW - barW >> 1;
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
                        cursorItem = drawY;
                        if (isLoaded) {
                            contentY = cursorItem;
                            isLoaded = false;
                        }
                        selectedLabelWidth = font.stringWidth(labels[row]);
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
                            arrows[1].draw(graphics, screenW - arrows[1].width >> 1, drawY - arrows[1].height - 3);
                        }
                        if (textIndex > visibleEnd) {
                            arrowShown = 1;
                            // The down arrow is centred using the width of arrows[1], not
                            // arrows[0].
                            arrows[0].draw(graphics, screenW - arrows[1].width >> 1, drawY + 3);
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
                        graphics.drawString(labels[row], screenW >> 1, drawY + baseline - 1, 17);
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
                            changeMenu((byte) 50, false);
                            confirmCursor = confirmCursor >= 2 ? 0 : confirmCursor;
                            confirmCursor = confirmCursor < 0 ? 1 : confirmCursor;
                            return;
                        }
                        changeMenu((byte) 44, false);
                        confirmCursor = confirmCursor >= 2 ? 0 : confirmCursor;
                        confirmCursor = confirmCursor < 0 ? 1 : confirmCursor;
                        return;
                    case 1:
                        ((GameScene) this).toggleMenu();
                        confirmCursor = confirmCursor >= 2 ? 0 : confirmCursor;
                        confirmCursor = confirmCursor < 0 ? 1 : confirmCursor;
                        return;
                    default:
                        confirmCursor = confirmCursor >= 2 ? 0 : confirmCursor;
                        confirmCursor = confirmCursor < 0 ? 1 : confirmCursor;
                        return;
                }
            case 5:
                ((GameScene) this).toggleInventory();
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
                            ((GameScene) this).toggleMenu();
                            break;
                        }
                        changeMenu((byte) 49, true);
                        break;
                    case 1:
                        ((GameScene) this).toggleMenu();
                        break;
                    case 2:
                        changeMenu((byte) 34, true);
                        break;
                    case 3:
                        changeMenu((byte) 11, true);
                        break;
                    case 4:
                        loaded = false;
                        changeMenu((byte) 42, true);
                        uiSprite.playAction(34, 5, true, true);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                ((GameScene) this).toggleMenu();
                break;
        }
        // The cursor wraps over the labels2 entries.
        mainCursor = mainCursor >= pauseMenuItems.length ? 0 : mainCursor;
        mainCursor = mainCursor < 0 ? pauseMenuItems.length - 1 : mainCursor;
    }

    private static boolean hasSavedRecord() {
        try {
            // Opening with create set to true makes a missing store empty, so this returns false
            // rather than throwing not-found. Any store error also yields false.
            if (RecordStore.openRecordStore("player", true).getNumRecords() <= 0) {
                return false;
            }
            return true;
        } catch (RecordStoreFullException e1) {
            e1.printStackTrace();
        } catch (RecordStoreNotFoundException e1) {
            e1.printStackTrace();
        } catch (RecordStoreException e1) {
            e1.printStackTrace();
        }
        return false;
    }

    private static void drawShopMenu(Graphics graphics) {
        int top = centerY - 50;
        graphics.setFont(TextRenderer.font);
        if (uiSprite != null) {
            Sprite.drawFrame(uiSprite.animationData, graphics, centerX, centerY, 182, 0, 0, false, false);
        }
        graphics.setColor(16711680);
        TextRenderer.drawText(graphics, "\u6e38\u620f\u5546\u57ce", centerX, top, 33, 0, GameState.colors[0]);
        graphics.setColor(16711680);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(GameState.colors[1]);
        // Each purchase line sits one line height plus 10 lower, and the marker uses the same step
        // from shopCursor.
        for (int i = 0; i < shopItems.length; i++) {
            TextRenderer.drawText(graphics, shopItems[i], centerX, top + (i + 1) * (TextRenderer.lineHeight + 10), 33, 0, GameState.colors[1]);
        }
        uiSprite.draw(graphics, centerX, top + (1 + shopTotal) * (TextRenderer.lineHeight + 10), false, false, false);
    }

    private void handleShopKey(int action) {
        switch (action) {
            case 0:
                shopTotal--;
                break;
            case 1:
                shopTotal++;
                break;
            case 2:
                shopTotal--;
                break;
            case 3:
                shopTotal++;
                break;
            case 4:
                switch (shopTotal) {
                    case 0:
                        baseState.step = 0;
                        GameScreen.popup = baseState;
                        GameScreen.popup.step = 0;
                        ((GameScreen) GameScene.current).isActive = !((GameScreen) GameScene.current).isActive;
                        GameScreen.purchaseText = "\u91d1\u5e01\u7ea2\u9b42\u5305";
                        break;
                    case 1:
                        if (GameScreen.heroStatus.unlocked) {
                            mode = 1;
                            changeMenu((byte) 52, false);
                            break;
                        }
                        GameScreen.popup = GameScreen.heroStatus;
                        GameScreen.popup.step = 0;
                        changeMenu((byte) 46, false);
                        GameScreen.purchaseText = "\u6ee1\u7ea7\u795e\u5668\u5927\u793c\u5305";
                        break;
                    case 2:
                        // Levels 96 to 99 and level 100 each open scene 52 with their own mode,
                        // unless that scene is already current. Any other level goes to the pet
                        // offer.
                        if (BattleUnit.level > 95 && BattleUnit.level < 100 && currentScene != 52) {
                            mode = 2;
                            changeMenu((byte) 52, false);
                            break;
                        }
                        if (BattleUnit.level != 100 || currentScene == 52) {
                            GameScreen.popup = pet;
                            GameScreen.popup.step = 0;
                            ((GameScreen) GameScene.current).isActive = !((GameScreen) GameScene.current).isActive;
                            GameScreen.purchaseText = "\u7b49\u7ea7\u63d0\u5347";
                            break;
                        }
                        mode = 3;
                        changeMenu((byte) 52, false);
                        break;
                }
                // The offer (its price page) shows first; the popup's confirm sends.
                if (this.isActive) {
                    GameState.show();
                    break;
                }
                break;
            case 5:
                ((GameScene) this).toggleMenu();
                ((GameScene) this).toggleMenu();
                break;
        }
        // The cursor wraps within the three shop options 0 to 2.
        shopTotal = shopTotal >= 3 ? 0 : shopTotal;
        shopTotal = shopTotal < 0 ? 2 : shopTotal;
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
                changeMenu((byte) 46, false);
                break;
            case 5:
                // Back returns to the remembered scene, or to 44 when none is set.
                if (-1 != lastResult) {
                    changeMenu(lastResult, false);
                    break;
                }
                changeMenu((byte) 44, false);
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
                    changeMenu(lastResult, false);
                    break;
                } else {
                    changeMenu((byte) 44, false);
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
            changeMenu(lastResult, false);
        } else if (this.autoplay) {
            changeMenu((byte) 44, false);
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
            shopTotal = 0;
            currentScene = 45;
            handleShopKey(4);
            resetKeys();
            return true;
        }
        if (endGameFlag && isPressed && GameScreen.dialogTarget.unlocked) {
            shopTotal = 2;
            currentScene = 45;
            handleShopKey(4);
            resetKeys();
            return true;
        }
        changeMenu(lastResult, false);
        resetKeys();
        return false;
    }

    public static void drawDialog(Graphics graphics) {
        graphics.setFont(TextRenderer.font);
        if (currentScene == 44 || currentScene == 45 || popup.status == 3 || currentScene == 48 || currentScene == 52) {
            int dialog = shopTotal;
            // Status 3 forces text set 3 unless shopCursor is 4.
            if (popup.status == 3 && 4 != shopTotal) {
                dialog = 3;
            }
            int top = centerY - 80;
            switch (dialog) {
                case 0:
                case 2:
                case 3:
                case 4: {
                    if (uiSprite != null) {
                        Sprite.drawFrame(uiSprite.animationData, graphics, centerX, centerY, 190, 0, 0, false, false);
                        Sprite.drawPart(graphics, uiSprite.animationData, 590, 0, centerX - 90, centerY + 105 + 2, false, false);
                        Sprite.drawPart(graphics, uiSprite.animationData, 595, 0, centerX + 75, centerY + 105 + 2, false, false);
                    }
                    int titleY = top + (-2 * TextRenderer.lineHeight + 13);
                    TextRenderer.drawText(graphics, purchaseText, centerX, titleY, 33, 0, GameState.colors[4]);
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
                        if (popup.sentCount > 0) {
                            s1 = ListNode.replace(s1, "\u9700\u53d1\u9001%B\u6761\u77ed\u4fe1", new StringBuffer().append("\u5df2\u53d1\u9001").append(popup.sentCount).append("\u6761").append("\uff0c\u8fd8\u9700\u53d1\u9001").append(popup.requiredCount - popup.sentCount).append("\u6761\u77ed\u4fe1").toString());
                        }
                        String s2 = ListNode.replace(s1, "%B", new StringBuffer().append(popup.requiredCount).append("").toString());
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
                    if (uiSprite != null) {
                        Sprite.drawFrame(uiSprite.animationData, graphics, centerX, centerY, 182, 0, 0, false, false);
                    }
                    int lineY;
                    int titleY2 = (lineY = top + TextRenderer.lineHeight) + TextRenderer.lineHeight;
                    TextRenderer.drawText(graphics, purchaseText, centerX, titleY2, 33, 0, GameState.colors[0]);
                    int iconY = titleY2 + (TextRenderer.lineHeight + 10);
                    // The marker moves down one line per packCursor step, across the five packs
                    // drawn below.
                    uiSprite.draw(graphics, GameCanvas.screenWidth >> 1, iconY + TextRenderer.lineHeight * packCursor, false, false, false);
                    for (int k = 0; k < 5; k++) {
                        TextRenderer.drawText(graphics, new StringBuffer().append((k + 1) * 20).append("\u7ea7\u795e\u5668\u5927\u793c\u5305").toString(), centerX + 20, iconY, 33, 0, GameState.colors[1]);
                        Resources.icons[15][k].draw(graphics, centerX - 65, iconY - 20);
                        iconY += TextRenderer.lineHeight;
                    }
                    break;
                }
            }
        } else if (currentScene == 46) {
            int top = centerY - 125 + TextRenderer.lineHeight;
            if (uiSprite != null) {
                Sprite.drawFrame(uiSprite.animationData, graphics, centerX, centerY, 190, 0, 0, false, false);
                Sprite.drawPart(graphics, uiSprite.animationData, 590, 0, centerX - 90, centerY + 105, false, false);
                Sprite.drawPart(graphics, uiSprite.animationData, 595, 0, centerX + 75, centerY + 105, false, false);
            }
            TextRenderer.drawText(graphics, purchaseText, centerX, top, 33, 0, GameState.colors[4]);
            int lineY = top + 2 * TextRenderer.lineHeight;
            for (int i = 0; i < GameState.texts[shopTotal].length; i++) {
                char charAt = GameState.texts[shopTotal][i].charAt(0);
                graphics.setColor(GameState.colors[Integer.parseInt(new StringBuffer().append(charAt).append("").toString())]);
                String s;
                String s1 = ListNode.replace(s = GameState.texts[shopTotal][i].substring(1), "%M", new StringBuffer().append(GameState.price).append("").toString());
                if (popup.sentCount > 0) {
                    s1 = ListNode.replace(s1, "\u9700\u53d1\u9001%B\u6761\u77ed\u4fe1", new StringBuffer().append("\u5df2\u53d1\u9001").append(popup.sentCount).append("\u6761").append("\uff0c\u8fd8\u9700\u53d1\u9001").append(popup.requiredCount - popup.sentCount).append("\u6761\u77ed\u4fe1").toString());
                }
                String s2 = ListNode.replace(s1, "%B", new StringBuffer().append(popup.requiredCount).append("").toString());
                if (1 == shopTotal) {
                    // On the pack option, %A becomes the pack level, (packCursor + 1) * 20. For
                    // example, cursor 2 gives 60, matching the labels drawn for the five packs.
                    purchaseCode = ListNode.replace(s2, "%A", new StringBuffer().append("").append((packCursor + 1) * 20).toString());
                } else {
                    purchaseCode = s2;
                }
                String[] ss = TextRenderer.wrap(purchaseCode, 190);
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
     * Appends to the first three bags without clearing them. Templates 20 to 24 go to slot
     * 0, 25 to 29 to slot 1, and five generated items to slot 2.
     */
    public static void fillSlots(int first, int second, boolean flag) {
        for (int i = 0; i < 5; i++) {
            Item primaryItem = Item.copy(Item.catalog[i + 20], false);
            GameScreen.bags[0].add(primaryItem);
            Item secondaryItem = Item.copy(Item.catalog[i + 25], false);
            GameScreen.bags[1].add(secondaryItem);
        }
        for (int i = 0; i < 5; i++) {
            Item stone = Item.generate(2, 3, TextRenderer.randomRange(0, 13), 7);
            GameScreen.bags[2].add(stone);
        }
    }

    public static void fillSlotsDefault(int first, int second, boolean flag) {
        // Resets packCursor first, so this always uses templates 1 and 11.
        packCursor = 0;
        Item primaryItem = Item.copy(Item.catalog[1 + packCursor], false);
        GameScreen.bags[0].add(primaryItem);
        Item secondaryItem = Item.copy(Item.catalog[11 + packCursor], false);
        GameScreen.bags[1].add(secondaryItem);
        for (int i = 0; i < 5; i++) {
            Item stone = Item.generate(2, 3, TextRenderer.randomRange(0, 13), 7);
            GameScreen.bags[2].add(stone);
        }
    }

    // -----------------------------------------------------------------------
    // Starts the background animation once it has reached action 14
    // -----------------------------------------------------------------------
    private void initFirstScreen() {
        // Runs only once: loaded latches true, so later calls skip even if the action
        // returns to 14.
        if (!loaded && playerSprite != null && playerSprite.getAction() == 14) {
            playerSprite.playAction(3, 0, true, true);
            menuIndex = 0;
            loaded = true;
        }
    }

    // Records the first call time; always reports false
    protected final boolean updateTimer() {
        long now = System.currentTimeMillis();
        // A start time of zero marks "not yet recorded", so only the first call sets it.
        if (startTime == 0L) {
            startTime = now;
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Draws the particles, picking each frame from its level (0..128)
    // -----------------------------------------------------------------------
    public final void paintTiles(Graphics g) {
        // Assumes particleFrames holds at least one entry and particlePositions holds two shorts
        // (x then y) per particle level.
        int last = particleFrames.length - 1;
        for (int i = 0; i < particleLevels.length; i++) {
            // Level 128 maps to frame index 0 and level 0 to the last frame; with 5 frames (last =
            // 4) a level of 64 gives 4 - 64*4/128 = 2. Levels above 128 would give a negative
            // index.
            Resources.icons[5][particleFrames[last - particleLevels[i] * last / 128]]
                    .draw(g, particlePositions[i << 1], particlePositions[(i << 1) + 1]);
        }
    }

    // -----------------------------------------------------------------------
    // paintScreen ui background
    // -----------------------------------------------------------------------
    private void paintBackground(Graphics g) {
        g.setClip(0, 0, screenW, screenH);

        // In backgroundMode 0 the background is drawn only while autoplay is set; any other mode
        // always draws it.
        if (backgroundMode == 0) {
            if (autoplay) {
                Sprite.drawFrame(playerSprite.animationData, g, 0, 0, 66, -1, -1, false, false);
                return;
            }
        } else {
            Sprite.drawFrame(playerSprite.animationData, g, 0, 0, 66, -1, -1, false, false);
        }
    }

    // Draws centered lines plus the two soft key labels
    private static void drawLines(Graphics g, String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            // Lines start 20 pixels above the screen center and advance by the height of a large
            // system font, not the font set on the Graphics.
            g.drawString(lines[i], GameCanvas.screenWidth >> 1,
                    (GameCanvas.screenHeight >> 1) - 20 + i * Font.getFont(64, 0, 8).getHeight(), 17);
        }
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, pinning the two labels to the lower
        // corners with a 3 pixel margin.
        g.drawString("\u8bbf\u95ee", 3, GameCanvas.screenHeight - 3, 36);
        g.drawString("\u9000\u51fa", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3, 40);
    }

    // -----------------------------------------------------------------------
    // Paint the full screen based on current state
    // -----------------------------------------------------------------------
    public void paintScreen(Graphics g) {
        // While an overlay is active it owns the whole frame and no state below is painted.
        if (isActive) {
            popup.paint(g);
        } else {
            g.setFont(font);

            switch (screenState) {

                // ------------------------------------------------------------------
                // State -1: Logo, falls through to the splash when not in logo phase
                // ------------------------------------------------------------------
                case -1:
                    // Outside the logo phase, control falls through into the splash case on
                    // purpose.
                    if (dismissed) {
                        if (waitingForKey) {
                            g.setColor(0);
                            g.fillRect(0, 0, screenW, screenH);
                            if (blinkOn) {
                                g.setColor(16777215);
                                g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", screenW >> 1, screenH - 20, 17);
                            }
                            return;
                        }
                        g.setColor(-1);
                        g.fillRect(0, 0, screenW, screenH);
                        ((Resources) null).draw(g, screenW - ((Resources) null).width >> 1,
                                screenH - ((Resources) null).height >> 1);
                        return;
                    }

                // ------------------------------------------------------------------
                // State -4: Splash images
                // ------------------------------------------------------------------
                case -4: {
                    TextRenderer.drawBackground(g);
                    // The splash timer splits into three ranges: below 50 shows the logo, 50 to 99
                    // shows the title, and 100 or more frees both images and moves on.
                    if (frameCounter < 50) {
                        g.setColor(0);
                        if (GameState.splashStyle == 0) {
                            g.setColor(16748544);
                        } else if (GameState.splashStyle == 100) {
                            g.setColor(16777215);
                        }
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.drawImage(backImage, centerX, centerY, 3);
                    } else {
                        if (frameCounter >= 100) {
                            // Both images are dropped before switching screens so the splash
                            // bitmaps can be reclaimed.
                            copyrightLogo = null;
                            backImage = null;
                            // Replacing the canvas screen ends this screen; the return avoids
                            // painting further with stale state.
                            GameCanvas.instance.currentScreen = new GameScreen((byte) -2, (byte) 0);
                            return;
                        }
                        g.setColor(0);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.drawImage(copyrightLogo, centerX, centerY, 3);
                    }
                    break;
                }

                // ------------------------------------------------------------------
                // State -3: Paused
                // ------------------------------------------------------------------
                case -3: {
                    int bottomBarY = screenH - font.getHeight() - 2;

                    g.setColor(0);
                    g.fillRect(0, 0, screenW, screenH);

                    // A pure pause shows only the blinking label and a return hint, skipping the
                    // story block.
                    if (needsRedraw) {
                        // Pure pause overlay
                        if (blinkOn) {
                            g.setColor(16777215);
                            g.drawString("\u6e38\u620f\u6682\u505c", screenW >> 1, screenH >> 1, 17);
                        }
                        g.drawString("\u8fd4\u56de", screenW, screenH, 40);
                        return;
                    }

                    // Clipping stops the story text and portrait from drawing over the bottom bar.
                    g.setClip(0, 0, screenW, bottomBarY);
                    g.setFont(font);

                    // Draw dialog text block
                    g.setColor(-8421505);
                    int lineH = TextRenderer.lineHeight;
                    int textBaseY;
                    // Taller screens start the text one line above the portrait base; shorter ones
                    // start four lines up to fit.
                    if (GameCanvas.screenHeight > 250) {
                        textBaseY = -lineH;
                    } else {
                        textBaseY = -4 * lineH;
                    }

                    // The window shows up to visibleLines finished lines plus the current one; a
                    // negative start is clamped to 0.
                    for (int i = velocityY - visibleLines; i <= velocityY && i < buttonLabels.length; i++) {
                        if (i < 0) i = 0;
                        if (i < velocityY) {
                            // Finished lines stack upward from the current line; with visibleLines
                            // 3 and i one below currentLine, the row is 2 lines down from
                            // textBaseY.
                            int y = shownBackdrop.height + textBaseY + (visibleLines + i - velocityY) * lineH;
                            g.drawString(buttonLabels[i], GameCanvas.screenWidth >> 1, y, 17);
                        } else if (i == velocityY) {
                            int halfLen = buttonLabels[i].length() / 2;
                            // The left edge is estimated from half the full line length so the
                            // partly revealed text does not shift as characters are added.
                            int x = (GameCanvas.screenWidth >> 1) - TextRenderer.charWidth * halfLen;
                            int y = shownBackdrop.height + textBaseY + visibleLines * lineH;
                            // Once every character is revealed the line is drawn centered like the
                            // finished lines.
                            if (charIndex >= buttonLabels[i].length()) {
                                g.drawString(buttonLabels[i], GameCanvas.screenWidth >> 1, y, 17);
                            } else {
                                g.drawSubstring(buttonLabels[i], 0, charIndex, x, y, 20);
                            }
                            break;
                        }
                    }

                    // The portrait is drawn after the text, so it lies on top of overlapping
                    // lines.
                    if (shownBackdrop != null && shownBackdrop.height != 2) {
                        shownBackdrop.draw(g, -portraitOffsetX, textBaseY);
                    }

                    // Typewriter text overlay
                    if (isMultiLine) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenW, screenH);
                        // Fades run from 0 to 256; scaling by the fade and shifting right by 8
                        // keeps each channel within 0..255, for example 255*128>>8 = 127.
                        int red = 255 * charAlpha >> 8;
                        int green = 255 * charAlpha >> 8;
                        int blue = 51 * charAlpha >> 8;
                        g.setColor(255 * cursorFade >> 8, 255 * cursorFade >> 8, 51 * cursorFade >> 8);
                        g.drawString(typedText, typingX, (screenH >> 1) - 1, 20);
                        g.setColor(red, green, blue);
                        // The typing character is placed right after the text already typed,
                        // measured in the main font.
                        g.drawString("" + currentChar, typingX + font.stringWidth(typedText), (screenH >> 1) - 1, 20);

                        // Icon sliding in from the right while the title fades
                        if (cursorFade <= 253 && cursorFade != 0 && iconIndex < iconIds.length && iconIds[iconIndex] != -1) {
                            Resources icon = Resources.icons[iconIds[iconIndex] % Resources.imageCount][0];
                            // As cursorFade rises from 0 to 256 the icon x moves from screenW to
                            // -icon.width, sliding it fully across.
                            icon.draw(g, screenW - ((screenW + icon.width) * cursorFade >> 8),
                                    (screenH >> 1) + (iconOffsetY << 1));
                        }
                    }
                    g.setClip(0, 0, screenW, screenH);

                    // Bottom bar
                    g.setColor(-1);
                    g.drawLine(0, bottomBarY, screenW, bottomBarY);
                    g.setColor(-11202219);
                    g.fillRect(0, bottomBarY + 1, screenW, screenH - bottomBarY);

                    if (blinkOn) {
                        // The %B placeholder in text 227 is replaced by text 238.
                        String hint = ListNode.replace(ListNode.text(227), "%B", ListNode.text(238));
                        g.setColor(0);
                        // The hint is drawn twice, black offset by one pixel then white, to give
                        // it a shadow.
                        g.drawString(hint, (screenW >> 1) - 1, bottomBarY + 4 - 1, 17);
                        g.setColor(-1);
                        g.drawString(hint, screenW >> 1, bottomBarY + 3 - 1, 17);
                    }
                    break;
                }

                // ------------------------------------------------------------------
                // State -2: black while the loader thread runs; tick moves on to state 2
                // ------------------------------------------------------------------
                case -2:
                    g.setColor(0);
                    g.fillRect(0, 0, screenW, screenH);
                    g.setColor(-1);
                    return;

                case 0:
                case 1:
                    return;

                // ------------------------------------------------------------------
                // State 2: Game playing
                // ------------------------------------------------------------------
                case 2:
                    // Gameplay is not painted until the screen is ready.
                    if (!isFocused) return;
                    if (currentScene == 18) {
                        // High score leaderboard screen
                        paintBackground(g);
                        g.setColor(Sprite.tableColors[showAltTable ? 0 : 1]);

                        int row = lastDisplayY;
                        // The ten table rows share the height below lastDisplayY equally.
                        int spacing = (screenH - row) / 10;
                        int colX = (screenW - 70 >> 1) - 4;
                        long[] scores = showAltTable ? altScoreTable : bestTimes;

                        int stripe = 0; // alternating row color
                        for (int i = 0; i < 10; i++) {
                            String rank = "" + (i + 1);
                            // Ranks are padded to two digits so the columns line up, for example 1
                            // becomes "01".
                            if (rank.length() < 2) rank = "0" + rank;

                            g.setColor(0);
                            g.setColor(stripe != 0 ? -15590330 : 7552900);
                            // The stripe flag toggles every row, alternating the two row colors.
                            stripe = (stripe == 0) ? 1 : 0;

                            Resources.drawText(g, ":" + rank + ":", colX, row, 0);
                            Resources.drawText(g, "" + scores[i], colX + 35, row, 8);

                            row += spacing;
                        }

                    } else {
                        // Normal gameplay.
                        paintBackground(g);
                        // The particles are clipped to a 16 pixel inset on every side.
                        g.setClip(16, 16, screenW - 32, screenH - 32);
                        paintTiles(g);
                        g.setClip(0, 0, screenW, screenH);
                    }
                    renderScene(g);
                    return;

                // ------------------------------------------------------------------
                // State 3: Wrapped text page
                // ------------------------------------------------------------------
                case 3: {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(16777215);

                    int maxWidth = GameCanvas.screenWidth;
                    Font bigFont = largeFont;
                    String text = null;
                    // wrapCount counts one per line attempt, including empty lines from newlines.
                    wrapCount = 0;
                    Vector lines = new Vector();

                    int pos = 0;
                    int len = text.length();

                    while (pos < len) {
                        wrapCount++;

                        // Explicit newline
                        if (text.charAt(pos) == '\n') {
                            lines.addElement("");
                            pos++;
                            continue;
                        }

                        boolean lineComplete = false;

                        // Find where to break the line
                        for (int i = 1; pos + i < len; i++) {
                            // Hard break on newline
                            if (text.charAt(pos + i) == '\n') {
                                lines.addElement(text.substring(pos, pos + i));
                                // A newline break skips the newline itself.
                                pos += i + 1;
                                lineComplete = true;
                                break;
                            }

                            char[] chars = text.toCharArray();
                            // The width of i+1 characters from pos is checked, so a line breaks
                            // before the first character that would overflow.
                            int pixelWidth = bigFont.charsWidth(chars, pos, i + 1);

                            // Word-wrap at pixel boundary
                            if (pixelWidth > maxWidth) {
                                // A break at the width limit leaves pos on the overflowing
                                // character so it starts the next line.
                                lines.addElement(text.substring(pos, pos + i));
                                pos += i;
                                lineComplete = true;
                                break;
                            }
                        }

                        // If no break was found the rest of the text forms the last line.
                        if (!lineComplete) {
                            lines.addElement(text.substring(pos));
                            break;
                        }
                    }

                    // Convert Vector to array
                    int lineCount = lines.size();
                    String[] lineArray = new String[lineCount];
                    for (int i = 0; i < lineCount; i++) {
                        lineArray[i] = (String) lines.elementAt(i);
                    }

                    drawLines(g, lineArray);
                    return;
                }

                // ------------------------------------------------------------------
                // State 4: Map overlay
                // ------------------------------------------------------------------
                case 4: {
                    if (mapSprite != null && null != mapSprite.animationData) {
                        int[] nodeAnimation = nodeAnim;
                        int[] activeAnimation = activeNodeAnim;
                        TextRenderer.drawBackground(g);
                        Sprite.drawFrame(mapSprite.animationData, g, 0, 0, 0, -1, 0, false, false);
                        if (uiSprite != null) {
                            Sprite.drawFrame(uiSprite.animationData, g, GameCanvas.screenWidth, GameCanvas.screenHeight, 156, -1, 0, false, false);
                            Sprite.drawFrame(uiSprite.animationData, g, 0, GameCanvas.screenHeight, 155, -1, 0, false, false);
                        }
                        colorIndex = 0;
                        // The last node is excluded here and drawn separately below with frame 9.
                        for (int i = 0; i < ListLevel.mapCount - 1; i++) {
                            // Lazily size the frame counters: type 1 nodes need an extra slot for their flag
                            if (nodeFrames.length == 0) {
                                for (int k = 0; k < ListLevel.mapCount; k++) {
                                    if (ListLevel.mapStates[k] == 1) {
                                        colorIndex++;
                                    }
                                }
                                nodeFrames = new int[ListLevel.mapCount + colorIndex];
                                for (int k = 0; k < ListLevel.mapCount + colorIndex; k++) {
                                    nodeFrames[k] = 0;
                                }
                                // extraFrames is reset after sizing because it is rebuilt as the
                                // running flag offset during the loop.
                                colorIndex = 0;
                            }
                            // From node 20 onward the later animation sets are used for all
                            // remaining nodes.
                            if (i >= 20) {
                                nodeAnimation = nodeAnimLate;
                                activeAnimation = activeNodeAnimLate;
                            }
                            switch (ListLevel.mapStates[i]) {
                                case 0:
                                    nodeFrames[i + colorIndex] = drawAnimatedFrame(g, ListLevel.mapPositions[i][0],
                                            ListLevel.mapPositions[i][1], nodeFrames[i + colorIndex], nodeAnimation);
                                    break;
                                case 1:
                                    nodeFrames[i + colorIndex] = drawAnimatedFrame(g, ListLevel.mapPositions[i][0],
                                            ListLevel.mapPositions[i][1], nodeFrames[i + colorIndex], activeAnimation);
                                    // The flag counter sits in the slot right after its node's
                                    // counter, drawn 3 pixels right and 12 up.
                                    colorIndex++;
                                    nodeFrames[i + colorIndex] = drawAnimatedFrame(g, ListLevel.mapPositions[i][0] + 3,
                                            ListLevel.mapPositions[i][1] - 12, nodeFrames[i + colorIndex], stepValues);
                                    break;
                                case 2:
                                    nodeFrames[i + colorIndex] = drawAnimatedFrame(g, ListLevel.mapPositions[i][0],
                                            ListLevel.mapPositions[i][1], nodeFrames[i + colorIndex], activeAnimation);
                                    break;
                                default:
                                    break;
                            }
                        }
                        Sprite.drawFrame(mapSprite.animationData, g, ListLevel.mapPositions[ListLevel.mapCount - 1][0],
                                ListLevel.mapPositions[ListLevel.mapCount - 1][1], 9, 0, 0, false, false);
                        if (ListLevel.showMessage) {
                            int boxWidth = ListLevel.message.length() * TextRenderer.charWidth;
                            TextRenderer.drawBox(g, (GameCanvas.screenWidth - boxWidth) / 2,
                                    (GameCanvas.screenHeight >> 1) - GameCanvas.screenWidth / 6, boxWidth, GameCanvas.screenWidth / 4);
                            TextRenderer.drawText(g, ListLevel.message, (GameCanvas.screenWidth >> 1) + 5,
                                    GameCanvas.screenHeight >> 1, 33, 16711680, 16777215);
                            // While a map message is shown the tooltip and cursor are not drawn.
                            break;
                        }
                        // Tooltip of the selected node, kept on screen
                        if (-1 != activeFrame) {
                            int tipX = ListLevel.mapPositions[activeFrame][0];
                            int tipY = ListLevel.mapPositions[activeFrame][1] + 15;
                            // Tooltip coordinates are clamped using twice the tooltip half size
                            // against the screen edges; a negative shifted y is forced to 15.
                            if (tipX - 2 * tooltipSize[0] > GameCanvas.screenWidth) {
                                tipX = GameCanvas.screenWidth + 2 * tooltipSize[0] - 15;
                            }
                            if (tipY - 2 * tooltipSize[1] > GameCanvas.screenHeight) {
                                int shifted = tipY + 2 * tooltipSize[1] - 15;
                                tipY = shifted < 0 ? 15 : shifted;
                            }
                            int boxX = tipX - tooltipSize[0];
                            int boxY = tipY - tooltipSize[1];
                            if (uiSprite != null && tooltipSize != null) {
                                Sprite.drawFrame(uiSprite.animationData, g, boxX, boxY, bufX, 0, 0, false, false);
                            }
                            int textTop = boxY + TextRenderer.lineHeight + 2;
                            int textY = textTop + tooltipSize[1];
                            int textX = boxX + tooltipSize[0];
                            // The placeholder "???" is drawn alone instead of the regular lines.
                            if (mapNameParts != null && !mapNameParts[0].equals("???")) {
                                for (int k = 0; k < mapNameParts.length; k++) {
                                    int lineX = textX - tooltipSize[0];
                                    g.setColor(16777215);
                                    if (0 < mapNameParts[k].length()) {
                                        // Lines starting with "(n)" pick a color by the digit n
                                        if ((firstChar = mapNameParts[k].charAt(0)) == '(') {
                                            // Only the single digit after "(" is read, and
                                            // drawSubstring skips the first three characters, so
                                            // lines are expected to start with a form like "(n)".
                                            lineColor = Integer.parseInt(mapNameParts[k].substring(1, 2));
                                            // Unknown digits fall back to white, the same as 0.
                                            switch (lineColor) {
                                                case 0:
                                                    lineColor = 16777215;
                                                    break;
                                                case 1:
                                                    lineColor = 16758139;
                                                    break;
                                                case 2:
                                                    lineColor = 16711680;
                                                    break;
                                                case 3:
                                                    lineColor = 3145472;
                                                    break;
                                                case 4:
                                                    lineColor = 10092339;
                                                    break;
                                                default:
                                                    lineColor = 16777215;
                                                    break;
                                            }
                                            g.setColor(lineColor);
                                            g.drawSubstring(mapNameParts[k], 3, mapNameParts[k].length() - 3, lineX, textY, 33);
                                        } else {
                                            g.drawString(mapNameParts[k], lineX, textY, 33);
                                        }
                                    }
                                    // Empty lines still advance the row, keeping blank spacing.
                                    textY += TextRenderer.lineHeight;
                                }
                            } else if (mapNameParts != null && mapNameParts[0].equals("???")) {
                                g.setColor(16777215);
                                g.drawString("???", textX - tooltipSize[0], textY - TextRenderer.lineHeight, 17);
                            }
                        }
                        mapSprite.draw(g, cursorX, bufW, false, false, false);
                        return;
                    }
                    // Without map frame data the map screen is reloaded instead of painting.
                    loadMapScreen();
                    break;
                }

                default:
                    break;
            }
        }
    }


    /**
     * Dispatches on screenState: -3 only marks the canvas active; 1 loads a level; 2 builds the
     * menu; 0, -1 and -2 read the packed tables once and then open the menu screen.
     */
    public void run() {
        if (screenState == -3) {
            GameCanvas.canvasActive = true;
            return;
        }

        if (screenState != 0 && screenState != -1 && screenState != -2) {
            if (screenState == 1) {
                // The banner "0_00" never loads a level; it opens the state 2 menu screen instead.
                if (nextScene.equals("0_00")) {
                    GameScreen screen = new GameScreen((byte) 2);
                    screen.needsRedraw = this.needsRedraw;
                    canvas.currentScreen = screen;
                    canvas.finishLoading();

                    return;
                }

                lastLevel = currentLevel;
                saveAll();

                // The level number is one-based and padded to two digits, so currentLevel 4 gives
                // "05" and, with maxHealth 3, an id of "3_05".
                String levelNumber = "" + (currentLevel + 1);
                if (currentLevel + 1 < 10) {
                    levelNumber = '0' + levelNumber;
                }
                String levelId = String.valueOf(""+maxHealth + "_" + levelNumber);

                // An empty nextScene falls back to the id built from maxHealth and the level number.
                if (nextScene.length() == 0) {
                    nextScene = levelId;
                }

                GameScene scene;
                if (nextScene.equals("fly")) {
                    currentLevelId = nextScene;
                    scene = new GameScene();
                } else {
                    // When the key is found in baseLevelKeys and its unlock flag is set, the key is
                    // swapped for its altLevelKeys entry before the file is opened.
                    int keyIndex = TextRenderer.indexOf(nextScene, GameScene.baseLevelKeys);
                    if ((keyIndex != -1) && (GameScene.altLevelUnlocked[keyIndex])) {
                        nextScene = GameScene.altLevelKeys[keyIndex];
                    }


                    currentLevelId = nextScene;
                    // openLevelStream has already read the header bytes here, so GameScene
                    // receives the stream positioned at the level body.
                    DataInputStream stream = openLevelStream(nextScene);

                    // Screen assets and the splash image are freed before GameScene is built,
                    // which keeps them out of memory while the level loads.
                    release();

                    scene = new GameScene(stream, levelDifficulty, (byte) 0,
                            levelSetting, false, (byte) 0);

                    int startupIndex = TextRenderer.indexOf(nextScene, GameScene.startupResources);
                    if (startupIndex != -1) {
                        scene.hasFocus = true;
                    }

                    try {
                        stream.close();
                    } catch (IOException ioex) {
                        ioex.printStackTrace();
                    }
                }

                ((GameScreen) scene).needsRedraw = this.needsRedraw;
                canvas.currentScreen = scene;
                canvas.finishLoading();

                return;
            }

            if (screenState == 2) {
                loadTables(true);
                Resources.prepare();
                try {
                    // Centres the small font inside a line of fontHeight; the shift binds after
                    // the subtraction, so 20 and 14 give 3.
                    baseline = fontHeight - font.getHeight() >> 1;
                    int splashIndex = TextRenderer.indexOf("splash", Resources.names);
                    if (splashIndex != -1 && Resources.animations[splashIndex] == null) {
                        Resources.animations[splashIndex] = Resources.load(Resources.names[splashIndex]);
                    }
                    if (playerSprite == null) {
                        playerSprite = new Sprite();
                        playerSprite.visible = true;
                        // If "splash" is not among the resource names, splashIndex stays -1 and this line
                        // throws; the catch below then skips the sprite setup.
                        playerSprite.animationData = Resources.animations[splashIndex];
                        playerSprite.playAction(1, 0, true, true);
                    }
                    // The sprites are rebuilt when the array exists but its first slot was
                    // cleared.
                    if (sprites == null || sprites[0] == null) {
                        sprites = new Sprite[3];
                        for (int i = 0; i < sprites.length; i++) {
                            sprites[i] = new Sprite();
                            sprites[i].visible = true;
                            sprites[i].animationData = Resources.animations[splashIndex];
                            sprites[i].playAction(11, 0, true, true);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                arrows = Resources.icons[6];
                initParticles(3);
                canvas.titleMusic.play("t0", "midi", (byte) -1, true, (byte) 0);
                canvas.finishLoading();
                isFocused = true;
            }
            return;
        }

        // The tables are read only while Resources.icons is null; otherwise the menu opens at
        // once.
        if (Resources.icons == null) {
            try {

                // The pak index is read once per run. The flag is set before reading, so a failed
                // read is not tried again.
                if (!isLoadedAll) {
                    isLoadedAll = true;
                    int offset = 0;
                    try {
                        closeResourceStream();
                        dataStream = new DataInputStream(getClass().getResourceAsStream(
                                "/resource0.pak"));

                        // Stored offsets are relative to the short header offset, which is added
                        // here so each entry holds an absolute position.
                        offset = dataStream.readShort();

                        int count = dataStream.readShort();
                        resourceNames = new String[count];
                        resourceOffsets = new int[count];
                        resourceSizes = new int[count];
                        for (int i=0;i<count; i++) {
                            String name = dataStream.readUTF();
                            resourceNames[i] = name;
                            resourceOffsets[i] = dataStream.readInt() + offset;
                            resourceSizes[i] = dataStream.readShort();
                        }

                        closeResourceStream();
                    } catch (Exception ex) {
                    }
                }

                closeResourceStream();

                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(
                        "/lut_s60.dat"));

                // The order of reads must match the layout of lut_s60.dat exactly. Blocks that are
                // read and discarded still have to be consumed to keep the following fields
                // aligned.
                ListNode.readBytes(stream);

                readShortArrays(stream);
                readByteArrays(stream);

                ListNode.readBytes(stream);
                timeLimits = readLongArray(stream);
                ListNode.readBytes(stream);
                ListNode.readBytes(stream);
                ListNode.readBytes(stream);
                ListNode.readBytes(stream);
                ListNode.readBytes(stream);
                ListNode.readBytes(stream);
                ListNode.readBytes(stream);
                ListNode.readBytes(stream);
                ListNode.readBytes(stream);
                ListNode.readBytes(stream);

                Sprite.frameDurations = readIntArray(stream);
                lifeLimits = readIntArray(stream);
                ListNode.readBytes(stream);
                Sprite.palette = ListNode.readBytes(stream);

                byte moduleData[];

                // There are always 33 frame sets, each with 12 slots; slots 4, 5, 10 and 11 stay
                // null unless their own flag bit is set.
                int count = 33;
                byte frameData[][][] = new byte[count][12][];
                for (int j = 0; j < count; j++) {
                    short flags = stream.readShort();

                    // the first block is shared by slots 0-3, and by 6-9 when flag 0x1000 is set;
                    // each set flag bit then gives its slot its own block
                    moduleData = ListNode.readBytes(stream);
                    if ((flags & ((short) (0x1000)))!=0) {
                                    frameData[j][9] = moduleData;

                                    frameData[j][8] = moduleData;

                                    frameData[j][7] = moduleData;

                                    frameData[j][6] = moduleData;
                                }
                    frameData[j][3] = moduleData;
                                    frameData[j][2] = moduleData;
                                    frameData[j][1] = moduleData;
                                    frameData[j][0] = moduleData;

                    // Bit m of flags means slot m has its own block. It overrides the shared block
                    // and is read in slot order.
                    for (short m = 0; m < 12; m++) {
                        if ((flags & (1 << m))!=0) {
                            frameData[j][m] = ListNode.readBytes(stream);
                        }
                    }
                }
                Sprite.frameData = frameData;

                stream.close();

                Resources.setWidth( screenW);


                if (needsInit) {
                    needsInit = false;
                    menuD = new Resources("a2.png");

                    loadLevels();
                    loadTables(false);
                    loadTables(true);
                }

                {
                    // The base layout offset is 22, plus 16 while forceLevel is set and plus 4
                    // while needsRankings is set, so 42 with both. Both flags are still as they
                    // were here unless the needsInit branch above has cleared them.
                    layoutOffset = 22;

                    if (forceLevel) {
                        layoutOffset += 16;
                    }

                    if (effectsOn) {
                        layoutOffset += 4;
                    }
                }

                loadProgress = 0;


                closeResourceStream();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A screen that has not been dismissed hands over to the state 2 menu; a dismissed one
        // only marks its fade as done.
        if (!dismissed) {
            canvas.currentScreen = new GameScreen((byte) 2, (byte) 0);
        } else {
            fadeDone = true;
        }

        canvas.finishLoading();
    }

    /**
     * A false argument builds the ranking lists and a true one runs the level pass. Each pass runs
     * once, because its flag is cleared here, and every exception is swallowed.
     */
    private static void loadTables(boolean level) {
        try {
            System.gc();

            if (!level) {
                if (!effectsOn) {
                    return;
                }

                effectsOn = false;

                levelNameList = new ListNode();
                levelDescList = new ListNode();

                difficultyBase = 0;


                for (int i = 0x10; i < 0x14; i++) {
                    loadProgress++;

                    currentLevel = (byte) i;
                }

                // Expects levelNames and levelDescs to hold at least lastSelection entries; otherwise
                // the index error is swallowed and the lists are left partly filled.
                for (int i = 0; i < lastSelection; i++) {
                    levelNameList.insertBefore(levelNames[i], null);
                    levelDescList.insertBefore(levelDescs[i], null);

                }

                // Keeps difficultyBase within the number of loaded keys.
                if (difficultyBase > levelNameList.count) {
                    difficultyBase = 0;
                }
            } else {
                if (!forceLevel) {
                    return;
                }

                forceLevel = false;

                new ListNode();
                new ListNode();

                for (byte b = 0; b < cameraMode; b++) {
                    loadProgress++;
                    currentLevel = b;
                }
            }

            closeResourceStream();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Reads the level header (loop flag, two skipped strings, help text, difficulty, setting and
     * one skipped byte) and returns the stream positioned after it. A read error stops the
     * program.
     */
    private static DataInputStream openLevelStream(String level) {
        DataInputStream stream = new DataInputStream(
                ("".getClass()
                        .getResourceAsStream("/levels/levels" + level + ".env")));

        try {
            isLooping = (stream.readByte() == 1);
            if (isLooping) {
                stream.readUTF();
                stream.readUTF();
            } else {
                stream.readUTF();
                stream.readUTF();
            }
            helpText = stream.readUTF();

            levelDifficulty = stream.readByte();
            levelSetting = stream.readByte();
            stream.readByte();
        } catch (Exception ex) {
            ex.printStackTrace();
            Main.stop();
        }
        return stream;
    }

    /**
     * Arrays are prefixed by a signed byte count; a count of zero or less yields null, not an
     * empty array. This applies to readLongArray too.
     */
    private static int[] readIntArray(DataInputStream stream) throws IOException {
        int[] values = null;

        byte count = stream.readByte();

        if (count > 0) {
            values = new int[count];
            for (int i = 0; i < count; i++) {
                values[i] = stream.readInt();
            }
        }
        return values;
    }

    private static long[] readLongArray(DataInputStream stream) throws IOException {
        long[] values = null;

        byte count = stream.readByte();

        if (count > 0) {
            values = new long[count];
            for (int i = 0; i < count; i++) {
                values[i] = stream.readLong();
            }
        }
        return values;
    }

    /**
     * A negative count here throws NegativeArraySizeException instead of returning null.
     */
    private static byte[][] readByteArrays(DataInputStream stream) throws IOException {
        int count = stream.readByte();
        byte[][] arrays = new byte[count][];
        for (int j = 0; j < count; j++) {
            arrays[j] = ListNode.readBytes(stream);
        }
        return arrays;
    }

    private static short[][] readShortArrays(DataInputStream stream) throws IOException {
        int count = stream.readByte();
        short[][] arrays = new short[count][];
        for (int j = 0; j < count; j++) {
            short[] row = null;
            byte rowLength = stream.readByte();
            if (rowLength > 0) {
                row = new short[rowLength];
                for (int k = 0; k < rowLength; k++) {
                    row[k] = stream.readShort();
                }
            }
            arrays[j] = row;
        }
        return arrays;
    }

    /**
     * Closes the shared pak stream and clears it. If close throws, dataStream keeps its value.
     */
    public static void closeResourceStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
                dataStream = null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Builds a state -3 screen and attaches the backdrop and text for mode 1 or 2. Any other mode
     * gets no text.
     */
    private GameScreen(byte run) {
        this((byte) -3, (byte) 0);
        centerX = GameCanvas.screenWidth >> 1;
        centerY = GameCanvas.screenHeight >> 1;
        alignMode = run;
        switch (run) {
            case 1:
                if (bgBack == null)
                    bgBack = new Resources("BG.png");
                if (currentBackdrop == null) {
                    currentBackdrop = new Resources("BG_1.png");
                }
                shownBackdrop = bgBack;
                layoutText(222);
                break;
            case 2:
                if (currentBackdrop == null) {
                    currentBackdrop = new Resources("BG.png");
                }
                shownBackdrop = currentBackdrop;
                layoutText(223);
                break;
        }
    }

    private void setMessage(String text) {
        fullText = text;
        typedText = "";
        currentChar = ' ';

        typingX = ((screenW - font.stringWidth(fullText)) >> 1);
    }

    private void layoutText(int labelIndex) {
        buttonLabels = ListNode.wrap(ListNode.replace(ListNode.text(labelIndex), "%U", GameScreen.getPlayerName( false)), screenW - 3 - 3,
                font);
        visibleChars = new int[buttonLabels.length];

        currentLine = 0;
        iconOffsetY = (font.getHeight() + 1);
        // Starts the text above the view by one line per label plus one more, then shifts it down
        // by the backdrop height.
        buttonIndex = -((iconOffsetY + 0) * (buttonLabels.length + 1));
        if (shownBackdrop != null) {
            buttonIndex += shownBackdrop.height;
        }
        isPressed = false;
    }

    /**
     * Frees the splash image and its cache slot. The shared sprites array keeps its reference, so
     * later code must not depend on those sprites having images.
     */
    public final void release() {
        menuE = null;
        menuArray = null;
        arrows = null;
        shownBackdrop = null;
        rowImages = null;

        if (playerSprite != null) {
            playerSprite.animationData.release();
            playerSprite.animationData = null;
            playerSprite = null;

            int a = TextRenderer.indexOf("splash", Resources.names);
            Resources.animations[a] = null;
        }

    }
}
