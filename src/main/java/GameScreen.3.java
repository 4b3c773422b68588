import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameScreen
implements Runnable,
CommandListener {
    private static Sprite playerSprite;
    private static Sprite[] sprites;
    private static GameState gameState;
    public boolean isActive;
    public static boolean ready = false;
    public int scrollX;
    public int scrollOffset2;
    public int[] highScores;
    public static ItemList partyItems = new ItemList();
    public static ItemList equipItems = new ItemList();
    public static ItemList enemyParty = new ItemList();
    public static ItemList extraItems = new ItemList();
    private static ItemList[] innerSlots = new ItemList[4];
    public static ItemList[] enemySlots = new ItemList[4];
    private static int spacing = 0;
    public static int centerX = GameCanvas.screenWidth >> 1;
    public static int centerY = GameCanvas.screenHeight >> 1;
    public static Item selectedItem = null;
    public static Sprite backgroundSprite;
    public static Sprite backgroundMap;
    private static boolean isLoaded;
    private static byte defaultVolume = 50;
    private static boolean hasSave2 = false;
    public static final Font smallFont;
    private static byte[] saveBuffer;
    private static int[] keyCodesB;
    private static boolean hasWeapon;
    private boolean confirmPending = false;
    private static Resources background1;
    private static Resources activeLevel;
    private boolean inSubMenu;
    private int menuIndex;
    private int previousIndex;
    private int lastIndex;
    public static byte musicVolume;
    public boolean needsRedraw;
    private static byte[][] levelData;
    public static GameCanvas display;
    public static String helpText;
    public static byte currentLevel;
    public static byte maxHealth;
    public static String bannerText;
    private static Resources levelBackup;
    public static Resources menuD;
    public static boolean blinkOn;
    private static long lastBlinkTime;
    private static boolean isAutoSave;
    private static long lastSaveTime;
    private static String label;
    private static byte cameraMode;
    public int screenWidth;
    public int screenHeight;
    public byte screenState;
    private short[] dropRates;
    private byte[] frameData;
    private byte[] frameOrder;
    private byte[] frameFlags;
    private boolean dismissed;
    private boolean fadeDone;
    private int rowCount2;
    private int spawnFactor;
    public byte displayY;
    private int baseLength;
    private byte alignMode;
    private int fadeAlpha;
    private int charAlpha;
    private long lastCharTime;
    private String fullText;
    private String typedText;
    private char currentChar;
    private byte[] iconIds;
    private String[] lines;
    private int iconIndex;
    private boolean isTyping;
    private long gameTime;
    private String[] buttonLabels;
    private boolean isPressed;
    private int pressedIndex;
    private byte pressState;
    private boolean isHighlight;
    private long highlightTime;
    private Resources menuF;
    private static Image bgImage;
    private static Image copyrightLogo;
    private static int bgOffset;
    private short[] cursorFrames;
    private int bufX;
    private int bufY;
    private int bufW;
    private int bufH;
    private static int activeFrame;
    private boolean hovering;
    private String[] mapNameParts;
    private int mapOffset;
    private int[] colorTable;
    private int colorIndex;
    private static int animFrame;
    private double stallStart;
    private double stallTimeout;
    private int stallCount;
    private int currentLine;
    private int charIndex;
    private int bufferLength;
    private boolean initialized;
    private int detailIndex;
    private int bottomStart;
    private int innerCursor;
    private int innerCount;
    public static String dialogText;
    private int effectIndex;
    private int fadeDelay;
    private int fadeStep;
    public static GameState activeScreen;
    private int[] cooldowns;
    private int lastMenuChoice;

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
                byte[] record1 = GameScreen.buildSettingsBytes();
                recordStore.addRecord(record1, 0, record1.length);
                byte[] record2 = GameScreen.encodeScores(false);
                recordStore.addRecord(record2, 0, record2.length);
                byte[] record3 = GameScreen.encodeScores(true);
                recordStore.addRecord(record3, 0, record3.length);
                byte[] record4 = GameScreen.encodeKeyBindings();
                recordStore.addRecord(record4, 0, record4.length);
            } else {
                // Records are rewritten in place by id, so the store must keep ids 1 to 4; a store
                // with any other count gets four new records appended instead.
                byte[] record1 = GameScreen.buildSettingsBytes();
                recordStore.setRecord(1, record1, 0, record1.length);
                byte[] record2 = GameScreen.encodeScores(false);
                recordStore.setRecord(2, record2, 0, record2.length);
                byte[] record3 = GameScreen.encodeScores(true);
                recordStore.setRecord(3, record3, 0, record3.length);
                byte[] record4 = GameScreen.encodeKeyBindings();
                recordStore.setRecord(4, record4, 0, record4.length);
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
            catch (Exception exception2) {}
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
                    int i1;
                    Item item;
                    int n2 = dataInputStream.readInt();
                    int n3 = dataInputStream.readInt();
                    int n4 = dataInputStream.readInt();
                    int n5 = dataInputStream.readInt();
                    // Only list 2 stores its fifth field one lower than read, clamped at 0; a
                    // stored 1 becomes 0, as does a stored 0.
                    int n6 = j == 2 ? (--n5 < 0 ? 0 : n5) : n5;
                    // A type code of 3 builds a basic item from only the id and the third field;
                    // every other code goes through the full factory.
                    if ((i1 = dataInputStream.readInt()) != 3) {
                        item = Item.create(n3, n2, 0, n6, n4, i1);
                    } else {
                        item = Item.createBasic(n2, 0, 1, n4);
                    }
                    GameScreen.innerSlots[j].add(item);
                }
            }
            dataInputStream.close();
            // The enemy slot table is pointed at the shared static lists, not copies, so later
            // edits to those lists show up through enemySlots too.
            GameScreen.enemySlots[0] = equipItems;
            GameScreen.enemySlots[1] = partyItems;
            GameScreen.enemySlots[2] = enemyParty;
            GameScreen.enemySlots[3] = extraItems;
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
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
            if (n != -1 && Resources.data[n] == null) {
                Resources.data[n] = Resources.load(Resources.names[n]);
            }
            playerSprite = new Sprite();
            playerSprite.active = true;
            playerSprite.imageData = Resources.data[n];
            playerSprite.setAnimation(1, 0, true, true);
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
        GameScreen.display.loading = false;
        GameCanvas.loadProgress = 0;
        int n = TextRenderer.indexOf("map", Resources.names);
        if (n != -1 && backgroundMap == null) {
            Resources.data[n] = Resources.load(Resources.names[n]);
            Resources.loadedIds[0] = (byte)n;
            backgroundMap = new Sprite();
            backgroundMap.active = true;
            backgroundMap.imageData = Resources.data[n];
            backgroundMap.setAnimation(1, backgroundMap.frame, true, true);
        }
        // The cursor starts at the position of the last entry, so NameList.mapCount must be at
        // least 1 here.
        this.bufY = NameList.mapPositions[NameList.mapCount - 1][0];
        this.bufW = NameList.mapPositions[NameList.mapCount - 1][1];
        int n2 = 0;
        if (backgroundSprite == null && (n2 = TextRenderer.indexOf(Resources.spriteNames[0], Resources.names)) != -1 && Resources.data[n2] == null) {
            int n3 = n2;
            Resources.data[n3] = Resources.load(Resources.names[n3]);
            Resources.loadedIds[0] = (byte)n2;
            backgroundSprite = new Sprite();
            backgroundSprite.active = true;
            backgroundSprite.imageData = Resources.data[n2];
        }
        if (backgroundSprite != null) {
            this.cursorFrames = backgroundSprite.getFrames(this.bufX);
        }
    }

    /**
     * Draws one frame of the sequence and returns the next index, wrapping to 0; an index past the
     * end restarts at 0, so for 3 frames the returns run 1, 2, 0.
     */
    private static int drawAnimatedFrame(Graphics graphics, int n, int n2, int n3, int[] frames) {
        int n4 = 0;
        int n5 = n3;
        if (n5 >= frames.length) {
            n5 = 0;
        }
        Sprite.drawFrame(backgroundMap.imageData, graphics, n, n2, frames[n5], 0, 0, false, false);
        if (++n5 >= frames.length) {
            n5 = n4;
        }
        return n5;
    }

    /**
     * The state picks which screen this is; the constructor either finishes setup at once or
     * starts a thread for heavier loading.
     */
    public GameScreen(byte state, byte mode) {
        String[][] characterStats = new String[][]{{"\u96ea\u8389", "\u666e\u901a", "\u666e\u901a"}, {"\u7f57\u5c3c", "\u9ad8", "\u6162"}, {"\u5362\u5361\u5c14", "\u4f4e", "\u5feb"}, {"\u7c73\u52d2", "\u9ad8", "\u666e\u901a"}, {"\u514b\u9c81\u6cfd", "\u666e\u901a", "\u6162"}, {"\u65e0", "\u65e0", "\u65e0"}};
        this.inSubMenu = false;
        this.menuIndex = 0;
        this.previousIndex = 0;
        this.lastIndex = 0;
        this.screenState = -1;
        this.rowCount2 = 5;
        this.spawnFactor = 1;
        this.displayY = 20;
        this.baseLength = 50;
        this.alignMode = 0;
        this.typedText = "";
        this.currentChar = 32;
        this.isPressed = true;
        this.pressState = 1;
        this.isHighlight = true;
        this.bufX = 182;
        this.bufY = 110;
        this.bufW = 110;
        this.bufH = 5;
        this.hovering = false;
        this.mapNameParts = null;
        this.mapOffset = 0;
        this.colorTable = new int[0];
        this.colorIndex = 0;
        this.stallStart = 0.0;
        this.stallTimeout = 1500.0;
        this.stallCount = 0;
        this.currentLine = 0;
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
        ListNode.getString(53);
        this.screenWidth = GameCanvas.screenWidth;
        this.screenHeight = GameCanvas.screenHeight;
        if (hasSave2) {
            cameraMode = 12;
        }
        this.screenState = state;
        // The splash, the menu and screens already loading skip the loading text.
        if (!(this.screenState == -3 || this.screenState == -4 || this.screenState == 2 || display.loading)) {
            display.loadLoadingText();
        }
        switch (state) {
            case -4: {
                try {
                    bgImage = Image.createImage("/spLogo.png");
                    copyrightLogo = Image.createImage("/cpLogo.png");
                }
                catch (IOException exception) {
                    exception.printStackTrace();
                }
                GameScreen.loadSplashScreen();
                display.finishLoading();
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
                NameList.load();
                this.loadMapScreen();
                return;
            }
        }
    }

    /**
     * Each particle uses two shorts for x and y, plus one byte each for life, fade step and drift.
     */
    public final void initParticles(int n) {
        this.dropRates = new short[n << 1];
        this.frameData = new byte[n];
        this.frameOrder = new byte[n];
        this.frameFlags = new byte[n];
    }

    /**
     * Per-frame update; the branch taken depends on screenState, and states -1 and -2 jump to the
     * auto-save check at the end.
     */
    public void tick() {
        long l = System.currentTimeMillis();
        block145 : {
            GameScreen.updateBlink();
            // While a game state is active, it handles the whole frame.
            if (this.isActive) {
                GameScreen.activeScreen.update();
                return;
            }
            if (this.screenState == 4) {
                int n2;
                int n4;
                int n5 = 0;
                n4 = GameCanvas.keyState;
                boolean left = (n4 & 8) != 0;
                boolean right = (n4 & 16) != 0;
                boolean up = (n4 & 2) != 0;
                boolean down = (n4 & 4) != 0;
                // A shown message swallows the frame: any key hides it and clears the keys so the
                // same press does not also move the cursor.
                if (NameList.messageShown) {
                    if (n4 != 0) {
                        NameList.messageShown = false;
                        GameCanvas.keyState = 0;
                    }
                    return;
                }
                // Each axis is clamped after the decrease and again after the increase, keeping
                // the cursor between 0 and the screen size minus 10.
                this.bufY += (left ? - this.bufH : 0);
                this.bufY = this.bufY <= 0 ? 0 : this.bufY;
                this.bufY += (right ? this.bufH : 0);
                this.bufY = this.bufY >= GameCanvas.screenWidth - 10 ? GameCanvas.screenWidth - 10 : this.bufY;
                this.bufW += (up ? - this.bufH : 0);
                this.bufW = this.bufW <= 0 ? 0 : this.bufW;
                this.bufW += (down ? this.bufH : 0);
                this.bufW = this.bufW >= GameCanvas.screenHeight - 10 ? GameCanvas.screenHeight - 10 : this.bufW;
                this.bufX = 182;
                // Find the map marker under the cursor
                for (int i = 0; i < NameList.mapCount; ++i) {
                    n5 = NameList.mapPositions[i][0];
                    n2 = NameList.mapPositions[i][1];
                    // Checks the 2x2 cursor centre against a 15x15 box around the marker, which
                    // starts 3 pixels above its listed position.
                    this.hovering = TextRenderer.intersects(this.bufY + 7, this.bufW + 7, 2, 2, n5, n2 - 3, 15, 15);
                    if (!this.hovering) {
                        // Reaching the last entry without a hit clears the selection; a hit ends
                        // the search, so the first matching marker wins.
                        if (i != NameList.mapCount - 1) continue;
                        GameScreen.activeFrame = -1;
                        continue;
                    }
                    GameScreen.activeFrame = i;
                    if (i == NameList.mapCount - 1) {
                        this.bufX = 183;
                    }
                    this.mapNameParts = TextRenderer.split(NameList.mapNames[i], "|");
                    // A locked map whose name has more than three parts shows "???" instead of its
                    // name.
                    if (NameList.mapUnlocked[i] != 0 || this.mapNameParts == null || this.mapNameParts.length <= 3) break;
                    this.mapNameParts = new String[]{"???"};
                    this.bufX = 183;
                    break;
                }
                // Keys 32 and 64 choose the hovered map; a locked map shows a message instead,
                // changed to a level notice when its index is at or above levelLimit.
                if ((n4 & 96) != 0 && GameScreen.activeFrame != -1) {
                    if (0 == NameList.mapUnlocked[GameScreen.activeFrame]) {
                        NameList.message = "\u5730\u56fe\u672a\u89e3\u9501\uff01";
                        NameList.messageShown = true;
                        GameCanvas.keyState = 0;
                        if (GameScreen.activeFrame >= NameList.levelLimit) {
                            NameList.message = "\u7b49\u7ea7\u4e0d\u591f\uff01";
                        }
                        return;
                    }
                    dialogText = NameList.mapNames[GameScreen.activeFrame];
                    NameList.unload();
                    GameScene.addOption(bannerText = NameList.mapIds[GameScreen.activeFrame]);
                    GameScreen.display.currentScreen = new GameScreen((byte)1, (byte)0);
                }
                // Key 128 leaves the map for a fixed scene id.
                if ((n4 & 128) != 0) {
                    NameList.unload();
                    bannerText = "0_51";
                    GameScreen.display.currentScreen = new GameScreen((byte)1, (byte)0);
                }
                if (backgroundSprite != null) {
                    this.cursorFrames = backgroundSprite.getFrames(this.bufX);
                }
                return;
            }
            if (this.screenState == -4) {
                ++bgOffset;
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
                boolean bl = false;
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
                if (this.menuF == GameScreen.activeLevel) {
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
                        this.pressedIndex += this.pressState;
                        if (this.pressedIndex < 0) {
                            this.pressedIndex = 0;
                        }
                        // When the scroll runs back to 0 after all labels have shown, alignMode
                        // decides what follows: start the game, type the story text, or leave.
                        if (this.pressedIndex <= 0 && this.isPressed) {
                            this.isHighlight = false;
                            this.pressedIndex = -1;
                            if (this.alignMode == 1) {
                                GameScreen.background1 = null;
                                GameScreen.activeLevel = null;
                                musicVolume = defaultVolume;
                                maxHealth = 6;
                                currentLevel = 50;
                                GameScene.cutsceneActive = true;
                                Sprite.releaseAll();
                                GameScreen.display.currentScreen = new GameScreen((byte)1, (byte)0);
                            } else if (this.alignMode == 2) {
                                this.alignMode = 3;
                                this.lines = ListNode.wrapText(ListNode.getString(224), this.screenWidth - 20, smallFont);
                                this.setMessage(this.lines[0]);
                                this.isTyping = true;
                                int count = this.lines.length;
                                this.iconIds = new byte[count];
                                // Lines of the form "$NN..." carry a one-based icon number in front
                                for (int i = 0; i < count; ++i) {
                                    this.iconIds[i] = -1;
                                    if (this.lines[i].length() <= 3) continue;
                                    String string = this.lines[i].substring(1, 3);
                                    if (this.lines[i].charAt(0) != '$') continue;
                                    // The two digits after '$' are parsed as a one-based icon
                                    // number and stored zero-based; "$03text" gives icon 2 and
                                    // text "text".
                                    this.iconIds[i] = (byte)(Integer.parseInt(string) - 1);
                                    this.lines[i] = this.lines[i].substring(3);
                                }
                            } else if (this.alignMode == 4) {
                                bl = true;
                            }
                        } else if (this.pressedIndex >= this.menuF.width - GameCanvas.screenWidth) {
                            this.menuF = GameScreen.activeLevel;
                            this.pressedIndex = this.menuF.width - GameCanvas.screenWidth;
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
                    if (!this.isPressed && this.charIndex > this.buttonLabels[this.currentLine].length()) {
                        if (this.stallStart == 0.0) {
                            ++this.stallCount;
                        }
                        // After the third overrun of a line, the line holds until stallTimeout
                        // passes, then moves on to the next label.
                        if (this.stallCount > 2 && this.stallStart == 0.0) {
                            this.stallCount = 2;
                            this.stallStart = System.currentTimeMillis();
                        }
                        if (this.stallStart != 0.0 && System.currentTimeMillis() - this.stallStart > this.stallTimeout) {
                            this.stallCount = 0;
                        }
                        if (this.stallCount == 0 && this.stallStart != 0.0 || this.stallStart == 0.0) {
                            this.charIndex = 0;
                            ++this.currentLine;
                            this.stallStart = 0.0;
                        }
                        if (this.currentLine >= this.buttonLabels.length) {
                            this.isPressed = true;
                        }
                    }
                }
                if (this.isTyping) {
                    int n9;
                    int n10 = this.fullText.length();
                    n9 = this.typedText.length();
                    long l2 = this.gameTime - this.lastCharTime;
                    if (n10 != n9) {
                        if (l2 > 130L) {
                            this.lastCharTime = this.gameTime;
                            this.typedText = new StringBuffer().append(this.typedText).append(this.fullText.charAt(n9)).toString();
                        }
                        // The character not yet typed shows as a random lowercase letter, spaces
                        // excepted, a scramble before the real letter lands.
                        this.currentChar = this.fullText.charAt(n9) == ' ' ? ' ' : (char)(97 + (char)Sprite.random(25));
                        // Alpha rises over the 130 ms per character: 65 ms gives 65*256/130 = 128,
                        // clamped to 0..255.
                        this.charAlpha = ((int)l2 << 8) / 130;
                        if (this.charAlpha < 0) {
                            this.charAlpha = 0;
                        }
                        if (this.charAlpha > 255) {
                            this.charAlpha = 255;
                        }
                        this.fadeAlpha = 255;
                    } else {
                        this.currentChar = 32;
                        // A finished line stays 2 s while fading out, then the next line starts;
                        // after the last one, a new layout is set and the screen exits.
                        if (l2 > 2000L) {
                            this.fadeAlpha = 0;
                            if (++this.iconIndex == this.lines.length) {
                                this.isTyping = false;
                                this.menuF = null;
                                this.layoutText(225);
                                this.alignMode = 4;
                                bl = true;
                            } else {
                                this.setMessage(this.lines[this.iconIndex]);
                            }
                        } else {
                            this.fadeAlpha = 255 - ((int)l2 << 8) / 2000;
                            if (this.fadeAlpha < 0) {
                                this.fadeAlpha = 0;
                            }
                            if (this.fadeAlpha > 255) {
                                this.fadeAlpha = 255;
                            }
                        }
                    }
                }
                // Key 8192 or the finished flag skips ahead.
                if ((GameCanvas.keyState & 8192) != 0 || bl) {
                    GameCanvas.keyState = 0;
                    switch (this.alignMode) {
                        case 1: {
                            GameScreen.background1 = null;
                            GameScreen.activeLevel = null;
                            musicVolume = defaultVolume;
                            maxHealth = 6;
                            currentLevel = 50;
                            GameScene.cutsceneActive = true;
                            Sprite.releaseAll();
                            GameScreen.display.currentScreen = new GameScreen((byte)1, (byte)0);
                            return;
                        }
                        case 2: 
                        case 3: 
                        case 4: {
                            GameScreen.activeLevel = null;
                            GameScreen.display.loadLoadingText();
                            GameScreen.display.currentScreen = new GameScreen((byte)2, (byte)0);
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
                    lastSaveTime = l;
                }
                if (l - lastSaveTime > 2000L) {
                    isAutoSave = true;
                    return;
                }
            } else {
                levelBackup = null;
                GameCanvas.keyState = 0;
                GameScreen.display.currentScreen.screenState = 1;
                GameCanvas.refresh();
                GameScreen.display.currentScreen = new GameScreen((byte)2, (byte)0);
            }
        }
    }

    /**
     * Each particle falls and fades; a spent one respawns at a random point.
     */
    public final void updateParticles(boolean bl) {
        for (int i = 0; i < this.frameData.length; ++i) {
            // A spent particle is respawned at a random position
            if (this.frameData[i] == 0) {
                // rowCount2 of 0 would be passed to random as a zero range, so it is set to 1 with
                // spawn factor 0, leaving new particles without drift.
                if (this.rowCount2 == 0) {
                    this.rowCount2 = 1;
                    this.spawnFactor = 0;
                }
                this.frameData[i] = 127;
                this.dropRates[i << 1] = (short)Sprite.random(this.screenWidth);
                this.dropRates[(i << 1) + 1] = (short)Sprite.random(this.screenHeight);
                this.frameOrder[i] = (byte)(Sprite.random(5) + 5);
                this.frameFlags[i] = (byte)(this.spawnFactor * (Sprite.random(this.rowCount2) + this.rowCount2));
                continue;
            }
            // Drift lowers x by frameFlags each frame; alpha drops by 5 to 9 and clamps at 0,
            // marking the particle for respawn.
            this.dropRates[i << 1] = (short)(this.dropRates[i << 1] - this.frameFlags[i]);
            this.frameData[i] = (byte)(this.frameData[i] - this.frameOrder[i]);
            if (this.frameData[i] >= 0) continue;
            this.frameData[i] = 0;
        }
    }

}
