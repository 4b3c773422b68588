import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

public class GameScreen implements Runnable, CommandListener {
    private static Sprite activeSprite;
    private static Sprite[] sprites;
    private static boolean spritesReady = false;
    private static Panel activePanel;
    public boolean isActive;
    public static boolean optionEnabled = false;
    public int tmrId;
    public int tmrId2;
    public int[] hpValues;
    public static ItemList itmLstMain = new ItemList();
    public static ItemList itmLstTmp = new ItemList();
    public static ItemList itmLstBonus = new ItemList();
    public static ItemList itmLstEffects = new ItemList();
    private static ItemList[] sparkLists = new ItemList[4];
    public static ItemList[] supportLists = new ItemList[4];
    private static int tileHeight = 36;
    private static int tileWidth = 60;
    private static ItemList[] frozenLists = null;
    public static int firstStart = 0;
    private static int sparkCount = 0;
    private static boolean menuAnimating;
    private Image[] enemyImages = new Image[5];
    public int actId;
    private static int lastFrame = 0;
    public static int canvW = GameCanvas.screenWidth >> 1;
    public static int canvH = GameCanvas.screenHeight >> 1;
    public static int spot = 11;
    private static int panelWidth = 104;
    private static int boardRecount = 0;
    public static int hd;
    private static int extraOption;
    public static Item closeItem = null;
    public static Item focusedBtn = null;
    private static boolean isPickup;
    private static byte optionId;
    private static int choiceMessage;
    private int critTmr;
    private static int headerTimer = -1;
    private int tmr;
    public static Sprite sprHero;
    public static Sprite sprEnemy;
    public static Sprite sprBoss;
    public static Sprite sprEffect;
    private static Sprite sprGameOver;
    public static boolean leaveBonusProc = false;
    private static boolean warnH;
    private static boolean bnkAutoShow;
    private static byte cameraBack = 50;
    private static boolean autoComplete = false;
    public static boolean pauseTurn = false;
    public static final Font font;
    public static final Font fntS;
    private static byte[] GA;
    public static byte FH_BIG;
    public static byte FH_SM;
    private static byte[] mnuCp;
    private static int[] soundIds;
    private static int[] imageIds;
    private static byte mnuCurObjIds;
    private static int errExitTextWait;
    private Sprite spr;
    private static boolean isLoaded;
    private boolean libOn = false;
    private static int canvSit;
    private static Resources rscWelcome;
    private static Resources rscMenu;
    private int blinkTimer = 0;
    private boolean modeEnabled = false;
    private boolean suppressImpact;
    private int colEndX;
    private int colScrollX;
    private int colEndY;
    private static boolean prevAfter;
    public static byte actOpt;
    private static boolean skipWaitFadeIn;
    public boolean mnuB;
    private static int levelCount;
    private static String[] levelNames;
    private static String[] levelDescs;
    private static String[] levelIds;
    private static String[] levelValues;
    private static long[] bestTimes;
    private static long[] lastTimes;
    private static byte controlMode;
    private static byte soundFlags;
    private static boolean hasSave;
    private static byte saveSlot;
    private static String profileName;
    private static String profileTitle;
    private static boolean strFsm;
    public static byte actPf;
    public static byte levelPack;
    public static byte packIndex;
    private static byte[] defaultSlot;
    private static byte[][] slotData;
    public static GameCanvas canvas;
    private static byte pltInx;
    public static String saveOption;
    private static byte cursorDelay;
    private static boolean exG;
    public static byte hasMultisp;
    private static byte chapter;
    public static byte chMul;
    public static String messageText;
    public static String titleText;
    public static String hintText;
    private static String heroName;
    public static int lv;
    private static boolean nameDefault;
    private static Resources rscCheat;
    public static Resources resources;
    public static boolean messageOn;
    private static long lastTick;
    private static boolean shaking;
    private static long startTick;
    private static byte shakeX;
    private static byte shakeY;
    private static byte shakeTime;
    private static byte shakeStep;
    private static boolean introShown;
    private static boolean tutorialShown;
    private static boolean helpShown;
    private static String inputText;
    private static String inputTitle;
    private static byte returnState;
    private static boolean returnPending;
    private static byte[] mapBytes;
    private static int[] mapValues;
    private static byte[] mapFlags;
    private static int mapIndex;
    private static byte volume;
    private static TextBox textBox;
    private static boolean customName;
    private static Command okCommand;
    private static Command cancelCommand;
    private static int inputLimit;
    private static long pauseStart;
    private static long pauseTotal;
    private static boolean paused;
    public static int stageIndex;
    public static int worldIndex;
    private static byte difficulty;
    private static Effect effectMain;
    private static Effect effectBack;
    private static boolean musicOn;
    private static boolean effectsOn;
    private boolean dirty;
    public int cursorX;
    public int cursorY;
    public byte cursorMode;
    private Resources[] pageResources;
    private Resources pageResource;
    private short[] tileMap;
    private byte[] tileFlags;
    private byte[] tileLayers;
    private byte[] tileTypes;
    public int tileCount;
    private boolean scrollLeft;
    private boolean scrollRight;
    private int scrollPos;
    private int scrollMax;
    public byte selection;
    public boolean selecting;
    private byte[] optionValues;
    private String[] optionLabels;
    private String[][] optionTexts;
    private Resources[] iconResources;
    public Resources[] panelResources;
    private int[] optionColors;
    private static byte lastKey;
    private byte menuDepth;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int itemHeight;
    private int itemGap;
    private int visibleItems;
    private int firstItem;
    private int selectedRow;
    private boolean menuOpen;
    private int textX;
    private int textY;
    private int textWidth;
    private String textLine;
    private boolean textScrolling;
    private int textOffset;
    private int textSpeed;
    private boolean textDone;
    private int lineCount;
    private byte textAlign;
    private int boxX;
    private int boxY;
    private long textStart;
    private String caption;
    private String subCaption;
    private char inputChar;
    private int charIndex;
    private byte[] charCodes;
    private String[] lines;
    private int lineIndex;
    private boolean blinkOn;
    private long blinkTime;
    private String[] helpLines;
    private int helpPage;
    private int helpPages;
    private boolean helpOpen;
    private int helpOffset;
    private byte helpMode;
    private boolean loading;
    private long loadStart;
    private Resources loadResource;
    public static Item heldItem;
    private static Item targetItem;
    private static int anchorX0;
    private static int anchorY0;
    private static int anchorX1;
    private static int anchorY1;
    private static int anchorX2;
    private static int anchorY2;
    private static int anchorX3;
    private static int anchorY3;
    private static int anchorX4;
    private static int anchorY4;
    private static int anchorX5;
    private static int anchorY5;
    private static int anchorX6;
    private static int anchorY6;
    private static int anchorX7;
    private static int anchorY7;
    private static int anchorX8;
    private static int anchorY8;
    private static int anchorX9;
    private static int anchorY9;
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
    private static int boxWidth;
    private static int boxHeight;
    public static int cameraX;
    public static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    public static int drawX;
    public static int drawY;
    public static boolean showHud;
    private static int hudLines;
    private static int hudOffset;
    private static String[][] stringTable;
    public static boolean tableLoaded;
    public static int dialogId;
    private static Image backImage;
    private static Image frontImage;
    private static int frameCounter;
    private short[] pathPoints;
    private int pathX;
    private int pathY;
    private int pathStep;
    private int pathLength;
    private static int pathTarget;
    private boolean pathDone;
    private String[] tipLines;
    private int tipIndex;
    private static char lastChar;
    private int[] keyStates;
    private int keyCount;
    private static final int[] actionsMove;
    private static final int[] actionsFire;
    private static final int[] actionsSkill;
    private static final int[] actionsItem;
    private static final int[] actionsMenu;
    private static int keyIndex;
    private double angle;
    private double speed;
    private int velocityX;
    private int velocityY;
    private int velocityStep;
    private boolean moving;
    public static boolean cheatOn;
    private static int cheatIndex;
    private static boolean cheatPending;
    private static int[][] itemGroups;
    private static final int[] keyMasks;
    private static final String[] cheatCodes;
    private static StringBuffer keyBuffer;
    private int bufferTime;
    private static ItemList scratchList;
    private boolean listDirty;
    private int listIndex;
    private static final int[] slotOrder;
    private static final int[] slotMap;
    private int rowX;
    private int rowY;
    private int rowWidth;
    private int rowHeight;
    private static int rowCount;
    private int columnX;
    private int columnY;
    private static int columnCount;
    private static boolean gridVisible;
    public static String statusText;
    private static int statusX;
    private static int statusY;
    private static boolean statusShown;
    private static int statusTimer;
    private static int statusWidth;
    private int shopX;
    private int shopY;
    private int shopIndex;
    private static final String[] pauseMenuItems;
    public static int shopCursor;
    public static int shopPage;
    public static int shopTotal;
    public static Panel mainPanel;
    public static Panel shopPanel;
    public static Panel helpPanel;
    public static Panel optionPanel;
    public static Panel pausePanel;
    private static String[] shopItems;
    public static int purchaseIndex;
    private static String purchaseCode;
    public static String purchaseText;
    public static boolean purchased;
    public static boolean purchaseFailed;
    public static boolean purchasing;
    public static byte purchaseResult;
    private int[] purchaseCounts;
    private long purchaseTime;
    public static boolean purchaseEnabled;
    private static DataInputStream dataStream;
    private static String[] dataLines;
    private static int[] dataOffsets;
    private static int[] dataLengths;
    private static boolean dataReady;
    private int dataIndex;
    private static int dataCount;

    static {
        // The call's result is discarded; only the two fonts below are kept.
        Font.getFont(64, 0, 16);
        font = Font.getFont(0, 0, 8);
        fntS = Font.getFont(64, 0, 8);
        // FH_BIG and FH_SM below are stored font heights in pixels for the large and small text
        // layouts.
        GA = new byte[]{2, 2, 1, 0, 1, 2};
        FH_BIG = 18;
        FH_SM = 15;
        mnuCp = new byte[]{1, 0, 2};
        soundIds = new int[]{144, 145, 146};
        imageIds = new int[]{101, 102, 103};
        mnuCurObjIds = -1;
        errExitTextWait = 0;
        isLoaded = false;
        int[] iconIds = {190, 191, 192};
        (new String[1])[0] = "";
        byte[][] frameSets = {{96, 77, 78, 79}, {96, 85, 86, 87}, {96, 89, 90, 91}};
        byte[] idleFrames = {96, 81, 82, 83};
        byte[] startFrames = {76, 84, 88};
        byte[] midFrames = {66, 67, 68};
        byte[] endFrames = {69, 70, 71};
        canvSit = 0;
        prevAfter = false;
        skipWaitFadeIn = false;
        // Ten best-time and ten last-time entries are kept, one per slot.
        bestTimes = new long[10];
        lastTimes = new long[10];
        controlMode = 2;
        soundFlags = 8;
        saveSlot = 0;
        profileName = "";
        profileTitle = "";
        defaultSlot = new byte[8];
        // Three save slots of 8 bytes each; loadRecords reads them in this order and fills them
        // from defaultSlot on failure.
        slotData = new byte[3][8];
        chMul = 1;
        messageText = "";
        titleText = "";
        hintText = "";
        heroName = "\u5c3c\u53e4\u62c9";
        nameDefault = true;
        // mapBytes holds two bytes for each of the 53 entries in mapValues and mapFlags.
        mapBytes = new byte[106];
        mapValues = new int[53];
        mapFlags = new byte[53];
        customName = true;
        stageIndex = 1;
        worldIndex = 1;
        difficulty = 1;
        musicOn = true;
        effectsOn = true;
        lastKey = -1;
        heldItem = null;
        targetItem = null;
        // Anchor offsets are relative positions in pixels, used in pairs; negative values place a
        // point left of or above the origin.
        anchorX0 = -10;
        anchorY0 = -10;
        anchorX1 = -10;
        anchorY1 = -10;
        anchorX2 = -30;
        anchorY2 = 85;
        anchorX3 = -40;
        anchorY3 = 35;
        anchorX4 = 30;
        anchorY4 = 35;
        anchorX5 = -40;
        anchorY5 = 50;
        anchorX6 = 30;
        anchorY6 = 50;
        anchorX7 = -40;
        anchorY7 = 65;
        anchorX8 = 20;
        anchorY8 = -70;
        anchorX9 = -62;
        anchorY9 = -66;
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
        boxWidth = 130;
        boxHeight = 100;
        cameraX = 0;
        cameraY = 0;
        cameraTargetX = 0;
        cameraTargetY = 0;
        drawX = 0;
        drawY = 0;
        showHud = true;
        hudLines = 3;
        hudOffset = -70;
        stringTable = null;
        tableLoaded = false;
        dialogId = -1;
        backImage = null;
        frontImage = null;
        frameCounter = 0;
        pathTarget = -1;
        actionsMove = new int[]{5, 5, 6, 6};
        actionsFire = new int[]{7};
        actionsSkill = new int[]{8};
        actionsItem = new int[]{10};
        actionsMenu = new int[]{11};
        keyIndex = 0;
        cheatOn = false;
        cheatIndex = -1;
        cheatPending = false;
        byte[] levelSteps = {0, 10, 20, 30};
        // Seven groups of item ids; every id from 1 to 33 appears in exactly one group.
        itemGroups = new int[][]{{1, 6, 9, 13, 17, 21, 24, 27, 32}, {2, 7, 10, 14}, {3, 15, 19, 23, 33}, {4, 11, 20, 26},
                {5, 8, 12, 16, 29, 31}, {18, 22, 25, 28}, {30}};
        // Ten key bitmasks, one entry per digit key as used by the code table below.
        keyMasks = new int[]{8192, 256, 2, 512, 8, 32, 16, 1024, 4, 2048};
        cheatCodes = new String[]{"159357", "147258369", "43276924", "24267"};
        keyBuffer = new StringBuffer();
        scratchList = new ItemList();
        // slotOrder and slotMap have the same length, 15, and are indexed together.
        slotOrder = new int[]{0, 4, 6, 8, 9, 10, 11, 13, 14, 15, 16, 19, 21, 22, 23};
        slotMap = new int[]{1, 8, 2, 9, 10, 3, 4, 11, 12, 5, 6, 13, 7, 15, 14};
        rowCount = 12;
        columnCount = 11;
        gridVisible = true;
        statusText = "";
        statusX = 0;
        statusY = 0;
        statusShown = false;
        statusTimer = 0;
        statusWidth = 263;
        pauseMenuItems = new String[]{"\u5546\u573a", "\u56de\u5230\u6e38\u620f", "\u5e2e\u52a9", "\u9009\u9879",
                "\u56de\u5230\u4e3b\u83dc\u5355"};
        shopCursor = 0;
        shopPage = 0;
        shopTotal = 0;
        shopItems = new String[]{"\u8d2d\u4e70\u91d1\u5e01\u7ea2\u9b42\u5305", "\u8d2d\u4e70\u795e\u5668\u5927\u793c\u5305",
                "\u8d2d\u4e70\u7b49\u7ea7\u63d0\u5347"};
        purchaseIndex = 0;
        purchaseCode = "";
        purchaseText = "";
        purchased = false;
        purchaseFailed = false;
        purchasing = false;
        purchaseResult = -1;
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
        switch (returnState) {
            case 1:
            case 8:
                setMenuState((byte) 0, false);
                return;
            case 2:
                returnPending = true;
                setMenuState((byte) 13, false);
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
            (out = new DataOutputStream(bytes)).writeByte(levelCount);
            if (levelCount > 0) {
                for (int i = 0; i < levelCount; i++) {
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
            if ((levelCount = (in = new DataInputStream(input)).readByte()) > 0) {
                levelNames = new String[levelCount];
                levelDescs = new String[levelCount];
                levelIds = new String[levelCount];
                levelValues = new String[levelCount];
                // Field order here must match saveLevels exactly: id, name, description, value.
                for (int i = 0; i < levelCount; i++) {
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
            Progress.stage = (in = new DataInputStream(input)).readByte();
            byte flags;
            // One flags byte carries two settings: the low two bits give controlMode (0..3) and
            // bit 0x10 gives soundFlags, so soundFlags is either 0 or 16.
            controlMode = (byte) ((flags = in.readByte()) & 3);
            soundFlags = (byte) (flags & 0x10);
            difficulty = in.readByte();
            chapter = in.readByte();
            volume = in.readByte();
            saveSlot = in.readByte();
            profileName = in.readUTF();
            profileTitle = in.readUTF();
            Resources.optionFlag = in.readBoolean();
            // A marker byte of 1 means a custom hero name follows; any other value keeps the
            // current heroName and reads no string.
            if (in.readByte() == 1) {
                customName = true;
                heroName = in.readUTF();
            }
            lv = in.readByte();
            optionEnabled = in.readBoolean();
            // Records 2 and 3 hold the two score tables, told apart by the boolean passed in.
            loadScores(store.getRecord(2), false);
            loadScores(store.getRecord(3), true);
            byte[] slotRecord = store.getRecord(4);
            ByteArrayInputStream slotInput = new ByteArrayInputStream(slotRecord);
            DataInputStream slotIn;
            (slotIn = new DataInputStream(slotInput)).read(slotData[0]);
            slotIn.read(slotData[1]);
            slotIn.read(slotData[2]);
            actPf = slotIn.readByte();
            levelPack = slotIn.readByte();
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
            System.arraycopy(defaultSlot, 0, slotData[0], 0, defaultSlot.length);
            System.arraycopy(defaultSlot, 0, slotData[1], 0, defaultSlot.length);
            System.arraycopy(defaultSlot, 0, slotData[2], 0, defaultSlot.length);
            // Writes a fresh store so the next load finds the four expected records.
            saveRecords();
            return;
        }
    }
}
