import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every actor and drawn object. Positions, sizes and speeds are in 1/1024 px with y growing upward;
 * posX is the left edge and posY the feet, which stay inside the tile stood on (posY / tileHeight is its row).
 * A sprite plays one action of its AnimationData at a time. The statics hold the running scene, the tables of
 * Enemies.dat, Combos.dat and itemfalling.dat, and the spawners of effects, missiles, particles, floating texts
 * and pickups, which live in the scene's lists.
 */
public class Sprite {
    /**
     * Per update, gravity takes 1 px off velocityY, down to a fall of at most 20 px.
     */
    private static final int GRAVITY = 1024;
    private static final int MAX_FALL = 20480;
    /**
     * Values of kind with their own update and paint paths. Every other kind takes the default
     * path, including the action numbers that map objects store in it.
     */
    private static final int COMBO = 13;
    private static final int EFFECT = 20;
    private static final int MISSILE = 21;
    private static final int PARTICLE = 22;
    private static final int TEXT = 23;
    private static final int PICKUP = 24;

    public static GameScene screen;
    /**
     * 16 px tiles until bindScene sets the level's own.
     */
    public static int tileWidth = 16 << 10;
    public static int tileHeight = 16 << 10;
    public static byte[] groundRow;
    public static int groundOffset;
    public static int worldWidth;
    public static short[][] heroStats;
    public static int[][] heroSkills;
    public static int[] unitFlags;
    public static byte[][][] unitStats;
    public static int[][][] unitCombat;
    public static long[][][] unitHealth;
    public static byte[][][] aiRuleConditions;
    public static short[][][] aiRuleEffects;
    public static byte[][] targetingFrames;
    public static byte[][][] actionRules;
    public static byte[][][] actionResults;
    public static boolean[] actionLoops;
    public static int[] dashCounts;
    public static int[][] dashActions;
    public static int[][][] dashFrames;
    public static int[][][] soundFrames;
    public static int[][][] effectFrames;
    public static byte[] burstFrames;
    public static byte[] comboTableIndex;
    public static int[][][] comboChains;
    public static int[][][][] comboBranches;
    public static int[][] soulBonusTable;
    public static byte[][][] frameData;
    public static int[] frameDurations;
    public static byte[] palette;
    public static int[] tableColors = {0xFFCC00, 0xFFFFFF};
    public static boolean inputConsumed;
    public static boolean comboActive;
    public static BattleUnit focusTarget;
    public static int totalCount;
    public static int collectedCount;
    public static int remainingCount;
    public static long currentScore;
    private static GameScene endedScene;

    public AnimationData animationData;
    public int posX;
    public int posY;
    public int previousX;
    public int velocityX;
    public int velocityY;
    public int width;
    public int height;
    public int centerX;
    /**
     * Facing 5 is right and 2 is left, as the spawners pick them from the direction of travel.
     */
    public int facing = 5;
    public boolean mirrored;
    public boolean onGround;
    public boolean affectedByGravity;
    public boolean gravityPaused;
    public boolean droppingThrough;
    public long dropStartTime;
    public boolean doubleJumped;
    public boolean airAttackUsed;
    public boolean fixedInPlace;
    public boolean solid;
    public int friction = 512;
    public ListNode list;
    public ListNode region;
    public int kind;
    public int team;
    public byte typeIndex;
    public int side;
    public boolean visible;
    public boolean active = true;
    public boolean collides = true;
    public boolean shadowed;
    public int drawPriority;
    public boolean flashing;
    public boolean frozen;
    public boolean blocking;
    public boolean vulnerable = true;
    public boolean alive = true;
    public boolean knockedDown;
    public int knockState = 98;
    public Sprite hitSource;
    public int hitSourceIndex = -1;
    public long health;
    public long maxHealth;
    public long baseMaxHealth;
    public int attack;
    public int aggroRange = 100 << 10;
    public long timeNow;
    public long lastInputTime;
    public long hintShownAt;
    public long hintDelay;
    public long scoreBase;
    public long scoreBonus;
    public int ammo;
    public int labelOffset;
    public int spriteOffsetX;
    public int spriteOffsetY;
    public boolean stepFlag;
    public boolean contactFlag;
    public boolean turned;
    public int points;
    public int style;
    public int mode;
    public int chainCounter;
    public int shotIndex;
    public int currentAction;
    public byte nextAction;
    public byte nextLock;
    public int actionLock;
    public boolean inCombo;
    public boolean holdAnimation;
    public boolean animated;
    public boolean animationDone;
    /**
     * Milliseconds per animation tick, so a step of 3 ticks lasts 150 ms.
     */
    public long frameDelay = 50L;
    public int frameTicks;
    public int frameSet;
    public int[] spriteSet;
    public int currentSprite;
    public int frameIndex;
    public int skinIndex;
    public int boxLeft;
    public int boxTop;
    public int boxRight;
    public int boxBottom;
    private int action = -1;
    private int step;
    private boolean looping;
    private long stepStart;
    private Sprite parent;
    private BattleUnit owner;
    private ListNode record;
    private long lifeEnd;
    private int dropKind;
    private int value;
    private int fall;
    private int color;
    private String text;

    public Sprite() {
    }

    /** A sprite playing the named animation of Resources, loading it on first use. */
    public Sprite(String animName) {
        int index = TextRenderer.indexOf(animName, Resources.names);
        if (index != -1) {
            if (Resources.animations[index] == null) {
                Resources.animations[index] = Resources.load(Resources.names[index]);
            }
            animationData = Resources.animations[index];
        }
        visible = true;
    }

    /**
     * A pickup thrown from (x, y) px with a sideways speed of scatter - 2 half px, lasting life seconds. Kind 0 is
     * gold, 1 red souls (BattleUnit.itemsUsed), 2 experience, 3 mana, 4 health, 5 the item Item.catalog[value] (into the bag
     * of its type), 6 a potion healing value percent (stacked up to 10 in bag 3), any other kind gold by level; value is the amount.
     */
    public Sprite(int x, int y, int scatter, int life, int kind, int value) {
        // x - 6 centres the 12 px body on x.
        placeSprite((byte) PICKUP, x - 6, y, 12, 12, false);
        dropKind = kind;
        this.value = value;
        timeNow = screen.totalTime;
        // life is in seconds; the scene clock is in ms.
        lifeEnd = timeNow + life * 1000L;
        // Speed is in half px per update: scatter 2 goes straight up, 4 goes 1 px right and 0 goes
        // 1 px left.
        velocityX = (scatter - 2) << 9;
        // Thrown upward at 4 px per update plus TextRenderer.random(4) px.
        velocityY = 4096 + (TextRenderer.random(4) << 10);
        mirrored = true;
        if (GameScreen.mapSprite != null) {
            animationData = GameScreen.mapSprite.animationData;
        }
        // The drop kind is also the action played from the map sprite's animation.
        playAction(kind, 5, true, true);
        list = screen.drops;
        list.insertBefore(this, null);
        // Counts pickups still lying on the ground. Either collect or expiry takes each one off
        // exactly once.
        remainingCount++;
    }

    /** A breakable map object at the record's position: kind is its action in object_map, size its health. */
    public Sprite(ListNode node, byte kind, short size) {
        // node.x and node.y are in 1/1024 px while placeSprite takes px, so the fraction is
        // dropped.
        placeSprite(kind, node.x >> 10, node.y >> 10, 30, 30, false);
        record = node;
        health = maxHealth = size;
        // Team 2 is not the player's team 0, so the player's strikes, which scan screen.enemies,
        // reach it.
        team = 2;
        timeNow = screen.totalTime;
        if (GameScreen.mapSprite != null) {
            animationData = GameScreen.mapSprite.animationData;
        }
        playAction(kind, 5, true, true);
        list = screen.enemies;
        list.insertBefore(this, null);
    }

    public static void bindScene(GameScene scene) {
        screen = scene;
        // The level's tile sizes are in px; the sprite code works in 1/1024 px.
        tileWidth = scene.levelMap.tileWidth << 10;
        tileHeight = scene.levelMap.tileHeight << 10;
        groundOffset = tileHeight >> 1;
        worldWidth = scene.mapWidth << 10;
        // Only the per-level counters reset here. totalCount and currentScore carry over from
        // level to level.
        collectedCount = 0;
        remainingCount = 0;
        inputConsumed = false;
        comboActive = false;
    }

    /** Leaving a running level for the menus: its sprites stop updating and drawing. */
    public static void releaseScene(GameScene scene) {
        if (scene == null) {
            return;
        }
        scene.playerList.clear();
        scene.npcs.clear();
        scene.enemies.clear();
        scene.bullets.clear();
        scene.playerShots.clear();
        scene.items.clear();
        scene.drops.clear();
        scene.projectiles.clear();
        // Cleared so no unit of the level being left is kept as the target.
        focusTarget = null;
    }

    /** A finished level adds its pickups to the run's total and its player's score to the current score. */
    public static void onSceneEnd(GameScene scene) {
        // A scene reported as ended twice is counted only once.
        if (scene == endedScene) {
            return;
        }
        endedScene = scene;
        totalCount += collectedCount;
        if (scene.player != null) {
            currentScore += scene.player.scoreBase + scene.player.scoreBonus;
        }
    }

    public static void resetAll() {
        // While screen is null, remove and spawnText do nothing until the next bindScene.
        screen = null;
        endedScene = null;
        focusTarget = null;
        currentScore = 0L;
        collectedCount = 0;
        remainingCount = 0;
    }

    /**
     * Enemies.dat: byte heroes x {7 short heroStats; 3 int heroSkills}; byte types x {int unitFlags; byte variants x
     * {8 byte unitStats; 6 int unitCombat; long health}}; byte ruleSets x {byte rules x {conditions; 5 short weights}};
     * byte n x 5 byte targetingFrames; byte types x {byte rules x {conditions; 4 byte results}}; byte n x boolean
     * actionLoops; byte types x {byte n x {int action; 4 int dashFrames}}; soundFrames (3 ints); effectFrames (5 ints);
     * byte n x byte burstFrames. Conditions are byte n x byte; a rows table is byte types x {byte n x width ints}.
     */
    public static void loadEnemies(DataInputStream in) throws IOException {
        // Counts are signed bytes, so each table holds at most 127 entries; a larger count reads
        // as negative and the allocation throws. Fields carry no markers, so the order below must
        // match the file exactly.
        int count = in.readByte();
        heroStats = new short[count][7];
        heroSkills = new int[count][3];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 7; j++) {
                heroStats[i][j] = in.readShort();
            }
            for (int j = 0; j < 3; j++) {
                heroSkills[i][j] = in.readInt();
            }
        }
        count = in.readByte();
        unitFlags = new int[count];
        unitStats = new byte[count][][];
        unitCombat = new int[count][][];
        unitHealth = new long[count][][];
        for (int i = 0; i < count; i++) {
            unitFlags[i] = in.readInt();
            int variants = in.readByte();
            unitStats[i] = new byte[variants][8];
            unitCombat[i] = new int[variants][6];
            unitHealth[i] = new long[variants][1];
            for (int j = 0; j < variants; j++) {
                in.readFully(unitStats[i][j]);
                for (int k = 0; k < 6; k++) {
                    unitCombat[i][j][k] = in.readInt();
                }
                unitHealth[i][j][0] = in.readLong();
            }
        }
        count = in.readByte();
        aiRuleConditions = new byte[count][][];
        aiRuleEffects = new short[count][][];
        for (int i = 0; i < count; i++) {
            int rules = in.readByte();
            aiRuleConditions[i] = new byte[rules][];
            aiRuleEffects[i] = new short[rules][5];
            for (int j = 0; j < rules; j++) {
                aiRuleConditions[i][j] = readBytes(in);
                for (int k = 0; k < 5; k++) {
                    aiRuleEffects[i][j][k] = in.readShort();
                }
            }
        }
        // Each targeting row is exactly 5 bytes.
        targetingFrames = new byte[in.readByte()][5];
        for (int i = 0; i < targetingFrames.length; i++) {
            in.readFully(targetingFrames[i]);
        }
        count = in.readByte();
        actionRules = new byte[count][][];
        actionResults = new byte[count][][];
        for (int i = 0; i < count; i++) {
            int rules = in.readByte();
            actionRules[i] = new byte[rules][];
            actionResults[i] = new byte[rules][4];
            for (int j = 0; j < rules; j++) {
                actionRules[i][j] = readBytes(in);
                in.readFully(actionResults[i][j]);
            }
        }
        actionLoops = new boolean[in.readByte()];
        for (int i = 0; i < actionLoops.length; i++) {
            actionLoops[i] = in.readBoolean();
        }
        count = in.readByte();
        dashCounts = new int[count];
        dashActions = new int[count][];
        dashFrames = new int[count][][];
        for (int i = 0; i < count; i++) {
            // dashCounts[i] repeats dashActions[i].length.
            int n = dashCounts[i] = in.readByte();
            dashActions[i] = new int[n];
            dashFrames[i] = new int[n][4];
            for (int j = 0; j < n; j++) {
                dashActions[i][j] = in.readInt();
                for (int k = 0; k < 4; k++) {
                    dashFrames[i][j][k] = in.readInt();
                }
            }
        }
        soundFrames = readRows(in, 3);
        effectFrames = readRows(in, 5);
        burstFrames = readBytes(in);
    }

    /**
     * Combos.dat: byte n x byte comboTableIndex (-1 = no combos); byte tables x {byte chains x {byte n x byte action};
     * byte groups x {byte n x byte key; byte n x byte action}}; byte rows x {int points; int percent} soulBonusTable.
     */
    public static void loadCombos(DataInputStream in) throws IOException {
        comboTableIndex = readBytes(in);
        int count = in.readByte();
        comboChains = new int[count][][];
        comboBranches = new int[count][][][];
        for (int i = 0; i < count; i++) {
            comboChains[i] = new int[in.readByte()][];
            for (int j = 0; j < comboChains[i].length; j++) {
                comboChains[i][j] = readInts(in);
            }
            int groups = in.readByte();
            // A table with no groups leaves comboBranches[i] null, so readers must test for null.
            if (groups > 0) {
                comboBranches[i] = new int[groups][][];
                for (int j = 0; j < groups; j++) {
                    // Java evaluates array initializers left to right, so the keys are read before
                    // the actions.
                    comboBranches[i][j] = new int[][] {readInts(in), readInts(in)};
                }
            }
        }
        // Rows are {points threshold, percent}. collect keeps the last row whose threshold the
        // combo points reach, so thresholds must ascend.
        soulBonusTable = new int[in.readByte()][2];
        for (int i = 0; i < soulBonusTable.length; i++) {
            soulBonusTable[i][0] = in.readInt();
            soulBonusTable[i][1] = in.readInt();
        }
    }

    /** itemfalling.dat: byte rows x 25 short, the drop table of GameScene.dropItems. */
    public static void loadDrops(DataInputStream in) throws IOException {
        Item.dropTable = new int[in.readByte()][25];
        for (int i = 0; i < Item.dropTable.length; i++) {
            for (int j = 0; j < 25; j++) {
                // readShort sign-extends into the int table, so entries run from -32768 to 32767.
                Item.dropTable[i][j] = in.readShort();
            }
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readByte()];
        in.readFully(bytes);
        return bytes;
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        byte[] bytes = readBytes(in);
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is sign-extended, so entries run from -128 to 127 and 0xFF reads as -1.
            ints[i] = bytes[i];
        }
        return ints;
    }

    private static int[][][] readRows(DataInputStream in, int width) throws IOException {
        int[][][] rows = new int[in.readByte()][][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new int[in.readByte()][width];
            for (int j = 0; j < rows[i].length; j++) {
                for (int k = 0; k < width; k++) {
                    rows[i][j][k] = in.readInt();
                }
            }
        }
        return rows;
    }

    /** Hits only, or hits plus misses, of the player's attacks. */
    public static long getCount(boolean hitsOnly) {
        return hitsOnly ? BattleUnit.hits : BattleUnit.hits + BattleUnit.misses;
    }

    public static int randomSigned(int n) {
        return TextRenderer.random(2 * n - 1) - (n - 1);
    }

    public static int distance(int dx, int dy) {
        // Doubles keep the squares from overflowing: 100 px is 102400 units, and its square
        // already exceeds the int range.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    public static int distanceBetween(Sprite a, Sprite b) {
        // Measured centre to centre horizontally and feet to feet vertically.
        return distance(b.posX + b.centerX - a.posX - a.centerX, b.posY - a.posY);
    }

    /**
     * Draws frame `frame` with its origin at (x, y). Palette -1 keeps each part's own; p > 0 replaces palette 0.
     * The callers pass -1 or 0 as flags; it changes nothing.
     */
    public static void drawFrame(AnimationData data, Graphics graphics, int x, int y, int frame, int palette, int flags,
            boolean flipX, boolean flipY) {
        if (data == null || frame < 0 || frame >= data.frames.length) {
            return;
        }
        // A frame is groups of 4 shorts: part index, x offset and y offset from the origin, and
        // the part's own mirror flag.
        short[] parts = data.frames[frame];
        for (int i = 0; i < parts.length; i += 4) {
            short[] part = data.parts[parts[i]];
            // Mirroring reflects the part about the origin: a 10 px part at offset 3 from x = 100
            // covers 103..113, and mirrored covers 87..97.
            int partX = flipX ? x - parts[i + 1] - part[3] : x + parts[i + 1];
            int partY = flipY ? y - parts[i + 2] - part[4] : y + parts[i + 2];
            // The part's own flag is XORed with flipX, so a mirrored part inside a flipped frame
            // draws unmirrored.
            drawPart(graphics, data, parts[i], palette, partX, partY, flipX != (parts[i + 3] != 0), flipY);
        }
    }

    /** Draws one part with its top left at (x, y). */
    public static void drawPart(Graphics graphics, AnimationData data, int part, int palette, int x, int y, boolean flipX,
            boolean flipY) {
        if (data == null || part < 0 || part >= data.parts.length) {
            return;
        }
        short[] rect = data.parts[part];
        // A part is {palette table, source x, source y, width, height}. Only parts on table 0 take
        // the palette override.
        int table = rect[0] == 0 && palette > 0 ? palette : rect[0];
        int[] ids = table < data.palettes.length && data.palettes[table] != null ? data.palettes[table] : data.imageIds;
        // ids[0] is the index into Resources.images of the sheet the part is cut from.
        Image image = ids[0] < 0 || Resources.images == null ? null : Resources.images[ids[0]];
        // A part is not drawn if its sheet is not loaded or its source rectangle runs past the
        // sheet.
        if (image == null || rect[1] + rect[3] > image.getWidth() || rect[2] + rect[4] > image.getHeight()) {
            return;
        }
        // transforms of javax.microedition.lcdui.game.Sprite: 0 none, 2 mirror, 1 mirror rot180, 3 rot180
        int transform = flipX ? (flipY ? 3 : 2) : (flipY ? 1 : 0);
        graphics.drawRegion(image, rect[1], rect[2], rect[3], rect[4], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** {width, height, left, top} of the frames first..last around their origin, or null when they have no parts. */
    public static int[] findFrameBounds(AnimationData data, int first, int last) {
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int frame = first; data != null && frame <= last && frame < data.frames.length; frame++) {
            // Negative frames add nothing, and the loop itself stops at the last frame that
            // exists.
            short[] parts = frame < 0 ? new short[0] : data.frames[frame];
            for (int i = 0; i < parts.length; i += 4) {
                short[] part = data.parts[parts[i]];
                left = Math.min(left, parts[i + 1]);
                top = Math.min(top, parts[i + 2]);
                right = Math.max(right, parts[i + 1] + part[3]);
                bottom = Math.max(bottom, parts[i + 2] + part[4]);
            }
        }
        // Example: parts at (-5, -20) of 10 x 20 and at (2, -10) of 8 x 10 give {15, 20, -5, -20}.
        // left exceeds right only when no part was seen.
        return left > right ? null : new int[] {right - left, bottom - top, left, top};
    }

    /** A pickup of the kind (see the pickup constructor) at (x, y) in 1/1024 px. */
    public static void spawnPickup(GameScene scene, int kind, int x, int y) {
        // Scatter 2 throws it straight up; it lasts 99 s and carries an amount of 10.
        new Sprite(x >> 10, y >> 10, 2, 99, kind, 10);
    }

    /**
     * A text (or, with null text, frame `style` of font_effect) rising from (x, y) in 1/1024 px; it drifts vx px
     * right and -vy px up over its one second.
     */
    public static void spawnText(byte style, int x, int y, int vx, int vy, String text) {
        if (screen == null) {
            return;
        }
        // x and y are in 1/1024 px, while vx and vy are px spread over 30 updates. For example, vy
        // = -20 gives +682 per update, which is a rise since y grows upward.
        Sprite floater = particle(screen, x, y, (vx << 10) / 30, -(vy << 10) / 30, 1000);
        floater.kind = TEXT;
        floater.style = style;
        floater.text = text;
    }

    public static void showText(int x, int y, int offset, String text) {
        // offset is in px.
        spawnText((byte) 0, x, y + (offset << 10), 0, -20, text);
    }

    /** An effect of type `type` (an action of effect_8) at (x, y) px that hits the owner's opponents once. */
    public static Sprite spawnEffect(BattleUnit owner, GameScene scene, int type, int x, int y, int dir) {
        // x - 20 centres the 40 px body on x.
        Sprite effect = shot(owner, scene, EFFECT, x - 20, y, 40);
        // A dir below -1 takes the owner's facing, above 0 faces right, and -1 or 0 faces left.
        effect.playAction(type, dir < -1 ? owner.facing : (dir > 0 ? 5 : 2), false, true);
        effect.list = scene.items;
        effect.list.insertBefore(effect, null);
        return effect;
    }

    /** A missile at (x, y) px from the view's bottom left, moving (vx, vy) px per update. */
    public static void spawnMissile(BattleUnit owner, GameScene scene, byte type, int x, int y, int vx, int vy) {
        // x and y are relative to the view: adding viewX and viewY gives world px, and - 8 centres
        // the 16 px body.
        Sprite missile = shot(owner, scene, MISSILE, x + scene.levelMap.viewX - 8, y + scene.levelMap.viewY, 16);
        missile.velocityX = vx << 10;
        missile.velocityY = vy << 10;
        missile.playAction(type, vx < 0 ? 2 : 5, true, true);
        // Missiles of the player's team go to playerShots; all others go to bullets.
        missile.list = owner.team == 0 ? scene.playerShots : scene.bullets;
        missile.list.insertBefore(missile, null);
    }

    private static Sprite shot(BattleUnit owner, GameScene scene, int kind, int x, int y, int size) {
        Sprite shot = new Sprite();
        // Floating, so shots fly straight without gravity.
        shot.placeSprite((byte) kind, x, y, size, size, true);
        shot.owner = owner;
        shot.team = owner.team;
        shot.attack = owner.attack;
        shot.mirrored = true;
        shot.timeNow = scene.totalTime;
        // A shot disappears after 5 s even if it hit nothing.
        shot.lifeEnd = shot.timeNow + 5000L;
        int index = TextRenderer.indexOf("effect_8", Resources.names);
        if (index != -1) {
            if (Resources.animations[index] == null) {
                Resources.animations[index] = Resources.load(Resources.names[index]);
            }
            shot.animationData = Resources.animations[index];
        }
        return shot;
    }

    /** count particles (at least one) of icon type `type`, spread px apart, moving (vx, vy), living life ms. */
    public static void spawnParticles(GameScene scene, byte type, int x, int y, int vx, int vy, int count, int spread,
            int life) {
        // A count of 0 or less still makes one particle.
        for (int i = count > 0 ? count : 1; i > 0; i--) {
            particle(scene, x + (randomSigned(spread + 1) << 10), y, vx, vy, life).style = type;
        }
    }

    /** Six particles thrown right (dir 0) or left, rising or falling. */
    public static void spawnParticleBurst(GameScene scene, byte type, int x, int y, int vx, int vy, int count, int spread,
            int dir, boolean up) {
        int side = dir == 0 ? 1 : -1;
        // Each call makes 6 x count particles, each living 300 ms.
        for (int i = 0; i < 6; i++) {
            int rise = up ? TextRenderer.random(1024) : -TextRenderer.random(512);
            spawnParticles(scene, type, x, y, vx + side * (512 + TextRenderer.random(1024)), vy + rise, count, spread, 300);
        }
    }

    /** count specks of the colour inside w x h px above (x, y), moving (vx, vy) and falling by `fall`. */
    public static void spawnDust(GameScene scene, int x, int y, int w, int h, int red, int green, int blue, int vx, int vy,
            int fall, int count) {
        for (int i = 0; i < count; i++) {
            Sprite dust = particle(scene, x + (TextRenderer.random(w + 1) << 10), y + (TextRenderer.random(h + 1) << 10),
                    vx + randomSigned(512), vy + TextRenderer.random(512), 400);
            dust.style = -1;
            // Each channel must be 0..255; a larger value spills into the channel above.
            dust.color = red << 16 | green << 8 | blue;
            dust.fall = fall;
        }
    }

    private static Sprite particle(GameScene scene, int x, int y, int vx, int vy, int life) {
        Sprite particle = new Sprite();
        // Positions arrive in 1/1024 px and placeSprite takes px, so the fraction is dropped. The
        // body is 0 x 0.
        particle.placeSprite((byte) PARTICLE, x >> 10, y >> 10, 0, 0, true);
        particle.velocityX = vx;
        particle.velocityY = vy;
        particle.color = 0xC0C0C0;
        particle.timeNow = scene.totalTime;
        particle.lifeEnd = particle.timeNow + life;
        particle.list = scene.items;
        particle.list.insertBefore(particle, null);
        return particle;
    }

    /** Puts the sprite at (x, y) px with a w x h px body; a floating sprite has no gravity. */
    public void placeSprite(byte kind, int x, int y, int w, int h, boolean floating) {
        this.kind = kind;
        // previousX starts equal to posX, so sprites attached to this one see no parent delta
        // before it first moves.
        posX = previousX = x << 10;
        posY = y << 10;
        width = w << 10;
        height = h << 10;
        // centerX is an offset from posX, half the body width.
        centerX = width >> 1;
        labelOffset = h;
        affectedByGravity = !floating;
        onGround = false;
        visible = true;
        alive = true;
        updateBody();
    }

    public void update() {
        timeNow = screen.totalTime;
        switch (kind) {
            case COMBO:
                // The combo count lapses 3 s after the last hit recorded by strike.
                if (timeNow - lastInputTime > 3000L) {
                    points = 0;
                }
                return;
            case TEXT:
            case PARTICLE:
                posX += velocityX;
                posY += velocityY;
                // fall is taken off velocityY each update, and since y grows upward a positive
                // fall pulls the speck down. Texts and particles skip moveBy, so no ground or
                // world edge stops them.
                velocityY -= fall;
                if (timeNow > lifeEnd) {
                    remove();
                }
                return;
            case PICKUP: {
                moveBy(velocityX, velocityY);
                if (onGround) {
                    // Stops sliding once landed.
                    velocityX = 0;
                }
                animationDone = advanceAnimation();
                BattleUnit player = screen.player;
                if (player != null && player.alive && collidesWith(player)) {
                    collect(player);
                    remove();
                } else if (timeNow > lifeEnd) {
                    // An expired pickup also leaves remainingCount, just as collect does for a
                    // collected one.
                    remainingCount--;
                    remove();
                }
                return;
            }
            case EFFECT:
            case MISSILE: {
                posX += velocityX;
                posY += velocityY;
                updateBody();
                animationDone = advanceAnimation();
                // Team 0 shots test only npcs and other shots only playerList, so sprites in
                // screen.enemies are not hit by shots. collides is cleared on the first hit, so a
                // shot hits one target once.
                ListNode node = collides ? (team == 0 ? screen.npcs : screen.playerList).next : null;
                for (; node != null; node = node.next) {
                    Sprite target = (Sprite) node.value;
                    if (target.alive && collidesWith(target)) {
                        // Shots bypass strike: the raw attack lands as a heavy hit, with no
                        // accuracy, defense, critical or combo counting.
                        target.takeDamage(-attack, true, owner);
                        collides = false;
                        break;
                    }
                }
                boolean still = velocityX == 0 && velocityY == 0;
                // A missile goes on its first hit, and a still effect goes when its animation
                // ends. Any shot goes after its life, or when posX leaves the world or posY drops
                // below 0.
                if (timeNow > lifeEnd || kind == MISSILE && !collides || kind == EFFECT && still && animationDone
                        || posX < 0 || posX > worldWidth || posY < 0) {
                    remove();
                }
                return;
            }
            default:
                // An inactive sprite keeps animating but does not move.
                if (active) {
                    moveBy(velocityX, velocityY);
                }
                animationDone = advanceAnimation();
                return;
        }
    }

    private void collect(BattleUnit player) {
        collectedCount++;
        remainingCount--;
        switch (dropKind) {
            case 0:
                BattleUnit.gold += value;
                break;
            case 1: {
                int percent = 0;
                for (int i = 0; soulBonusTable != null && i < soulBonusTable.length; i++) {
                    // Rows {10, 5} and {30, 20} at 35 combo points give 20 %, so 10 souls become
                    // 12.
                    if (screen.comboCounter.points >= soulBonusTable[i][0]) {
                        percent = soulBonusTable[i][1];
                    }
                }
                BattleUnit.itemsUsed += value + value * percent / 100;
                break;
            }
            case 2:
                BattleUnit.expPool += value;
                // Only one level is gained per pickup, whatever the surplus.
                if (BattleUnit.expPool >= BattleUnit.expNeeded) {
                    player.levelUp();
                }
                break;
            case 3:
                BattleUnit.mana = Math.min(BattleUnit.mana + value, BattleUnit.maxMana);
                break;
            case 4:
                // A positive delta heals, and takeDamage caps it at maxHealth.
                player.takeDamage(value, false, null);
                break;
            case 5:
                // The item's type selects the bag, which receives a copy of the catalog entry.
                GameScreen.bags[Item.catalog[value].type].add(Item.copy(Item.catalog[value], false));
                break;
            case 6: {
                Item potion = null;
                // The last potion of that percent in bag 3 is the one stacked.
                for (int i = 0; i < GameScreen.bags[3].size(); i++) {
                    if (((Item) GameScreen.bags[3].get(i)).percent == value) {
                        potion = (Item) GameScreen.bags[3].get(i);
                    }
                }
                // A stack of 10 is full, so another potion starts a new entry.
                if (potion != null && potion.count < 10) {
                    potion.count++;
                } else {
                    GameScreen.bags[3].add(Item.createBasic(value, 0, 1, 0));
                }
                break;
            }
            default:
                BattleUnit.gold += BattleUnit.level;
                break;
        }
    }

    /** Queues the sprite to leave its list at the end of the frame (see finish). */
    public void remove() {
        if (screen == null) {
            return;
        }
        // Marked dead and hidden at once, so collision loops, which test alive, and paint, which
        // tests visible, skip it from now on.
        alive = false;
        visible = false;
        // Unlinking waits for finish, so the list the scene is walking keeps its nodes during this
        // update.
        screen.effects.insertBefore(this, null);
    }

    /** Called by the scene once the frame's updates are done: unlinks a removed sprite from its list. */
    public void finish() {
        // list is cleared below, so a sprite queued twice is unlinked only once.
        if (list == null) {
            return;
        }
        for (ListNode node = list.next; node != null; node = node.next) {
            if (node.value == this) {
                list.remove(node);
                break;
            }
        }
        list = null;
        // The unit's ownerList count drops with the unlink.
        if (this instanceof BattleUnit && ((BattleUnit) this).ownerList != null) {
            ((BattleUnit) this).ownerList.size--;
        }
    }

    public boolean collidesWith(Sprite other) {
        // Strict comparisons: boxes that only share an edge, such as 0..16 and 16..32, do not
        // collide.
        return other.boxRight > boxLeft && other.boxLeft < boxRight && other.boxBottom > boxTop && other.boxTop < boxBottom;
    }

    /** The box other sprites are hit in; a unit overrides it with the box of its attack frame. */
    public void updateHitBox() {
        updateBody();
    }

    private void updateBody() {
        boxLeft = posX;
        boxRight = posX + width;
        // With y growing upward, boxTop is the feet and boxBottom the head; collidesWith only
        // needs boxTop below boxBottom.
        boxTop = posY;
        boxBottom = posY + height;
    }

    /** Edge i (0 left, 1 top, 2 right, 3 bottom, px from posX and the feet) of the current frame's box, 0 without one. */
    public int getBoxEdge(int i) {
        short[] box = animationData == null ? null : animationData.boxes[getFrameId()];
        if (box == null) {
            return 0;
        }
        // Facing left, the x edges are reflected across the body: in a 30 px body a box from 4 to
        // 20 becomes 10 to 26.
        if (mirrored && facing == 2 && (i & 1) == 0) {
            return (width >> 10) - box[2 - i];
        }
        return box[i];
    }

    /** A hit: accuracy against evasion, defense and critical hits between units, then damage to the target. */
    public void strike(Sprite target) {
        if (target.team == team || !target.alive || !target.vulnerable) {
            return;
        }
        int damage = attack;
        boolean heavy = false;
        if (this instanceof BattleUnit && target instanceof BattleUnit) {
            BattleUnit attacker = (BattleUnit) this;
            BattleUnit defender = (BattleUnit) target;
            // The hit misses when the roll reaches 95 + accuracy - evasion; equal accuracy and
            // evasion leave the threshold at 95.
            if (TextRenderer.random(100) >= 95 + attacker.accuracy - defender.evasion) {
                if (this == screen.player) {
                    BattleUnit.misses++;
                } else if (target == screen.player) {
                    BattleUnit.dodges++;
                }
                return;
            }
            // Defense comes off before the critical doubling: attack 20 against defense 8 crits
            // for 24.
            damage -= defender.defense;
            if (TextRenderer.random(100) < attacker.critRate) {
                damage <<= 1;
                heavy = true;
                if (this == screen.player) {
                    BattleUnit.crits++;
                }
            }
        }
        // Every hit that lands does at least 1.
        if (damage < 1) {
            damage = 1;
        }
        if (this == screen.player) {
            if (BattleUnit.instantKill) {
                // The whole remaining health, narrowed to int.
                damage = (int) target.health;
            }
            BattleUnit.hits++;
            inputConsumed = true;
            comboActive = true;
            // Each of the player's hits adds a combo point and restarts the combo counter's 3 s
            // lapse.
            screen.comboCounter.points++;
            screen.comboCounter.lastInputTime = screen.totalTime;
            if (target instanceof BattleUnit) {
                focusTarget = (BattleUnit) target;
            }
        }
        target.takeDamage(-damage, heavy, this instanceof BattleUnit ? (BattleUnit) this : null);
        // The number rises from the top centre of the target, since posY + height is its head.
        spawnText((byte) 1, target.posX + target.centerX, target.posY + target.height, 0, -20, "" + damage);
    }

    /** Adds delta to health (negative = damage; healing is capped at maxHealth); a hit unit is knocked down, a broken object removed. */
    public void takeDamage(int delta, boolean heavy, BattleUnit source) {
        boolean wasAlive = health > 0L;
        health += delta;
        if (delta > 0 && health > maxHealth) {
            health = maxHealth;
        }
        // A delta of 0 counts as healing nothing: no knockdown and no hit source.
        if (delta >= 0) {
            return;
        }
        hitSource = source;
        hitSourceIndex = source == null ? -1 : source.getAction();
        if (health <= 0L) {
            health = 0L;
            // Credit is given once, on the hit that takes health from above 0 to 0, and only to
            // the player's team. Score grows by maxHealth and the current combo points.
            if (wasAlive && source != null && source.team == 0) {
                BattleUnit.kills++;
                source.scoreBase += maxHealth;
                source.scoreBonus += screen.comboCounter.points;
            }
        }
        if (this instanceof BattleUnit) {
            // A unit is knocked down even by a killing hit; only map objects are removed here.
            knockedDown = true;
            knockState = heavy ? 2 : 0;
            if (affectedByGravity) {
                int push = heavy ? 4096 : 2048;
                // Pushed away from the source at 2 px per update, or 4 px when heavy; a heavy hit
                // also launches it 6 px upward.
                velocityX = source != null && source.posX > posX ? -push : push;
                if (heavy) {
                    velocityY = 6144;
                    onGround = false;
                }
            }
        } else if (health <= 0L && wasAlive) {
            if (record != null) {
                screen.dropItems(record.drops, posX, posY);
            }
            remove();
        }
    }

    /** Moves by (dx, dy), keeps inside the world, then falls and lands on the ground rows and platforms; a unit fixed in place moves only once gravity pulls it. */
    public void moveBy(int dx, int dy) {
        // Set before any return, so sprites attached to this one see no parent delta on an update
        // where it did not move.
        previousX = posX;
        if (fixedInPlace && !affectedByGravity) {
            return;
        }
        if (parent != null) {
            // Adds the parent's move from this update. The parent must move before its children,
            // since its next moveBy resets its previousX.
            dx += parent.posX - parent.previousX;
        }
        int oldY = posY;
        posX += dx;
        posY += dy;
        // contactFlag is set at a wall or a world edge and is not cleared here.
        if (posX < 0) {
            posX = 0;
            contactFlag = true;
        } else if (worldWidth > 0 && posX + width > worldWidth) {
            posX = worldWidth - width;
            contactFlag = true;
        }
        // Gravity and landing apply only in scene mode 0, and only once a ground row is loaded.
        if (affectedByGravity && groundRow != null && screen != null && screen.sceneMode == 0) {
            // The new velocityY takes effect from the next update; this update already moved by
            // dy.
            velocityY -= GRAVITY;
            if (velocityY < -MAX_FALL) {
                velocityY = -MAX_FALL;
            }
            land(oldY);
        }
        updateBody();
    }

    private void land(int oldY) {
        int column = columnAt(posX + centerX);
        // The ground's surface is the top unit of tile row groundRow[column]: row 2 with 16 px
        // tiles gives 3 x 16384 - 1 = 49151.
        int top = (groundRow[column] + 1) * tileHeight - 1;
        // ground more than half a tile above the old feet is a wall
        if (top > oldY + (tileHeight >> 1) && column != columnAt(previousX + centerX)) {
            // The move into the wall column is undone, and the column of the old x is used
            // instead.
            posX = previousX;
            contactFlag = true;
            column = columnAt(posX + centerX);
            top = (groundRow[column] + 1) * tileHeight - 1;
        }
        boolean wasOnGround = onGround;
        onGround = false;
        // Ground is solid: feet at or below its surface always snap up onto it.
        if (posY <= top) {
            posY = top;
            onGround = true;
        } else if (!droppingThrough && screen.platforms != null && posY < oldY) {
            for (int i = 1; i < screen.platforms.length; i++) {
                ListNode platform = screen.platforms[i];
                int surface = (platform.y + 1) * tileHeight - 1;
                if (column >= platform.x && column < platform.x + platform.size && oldY >= surface && posY <= surface) {
                    posY = surface;
                    onGround = true;
                    region = platform;
                    break;
                }
            }
        }
        if (onGround) {
            // -GRAVITY pulls the feet 1 px into the surface on the next update, where they snap
            // back, so onGround holds while standing.
            velocityY = -GRAVITY;
            doubleJumped = false;
            airAttackUsed = false;
            if (!wasOnGround) {
                // Set only on the update that lands.
                stepFlag = true;
            }
        }
    }

    private static int columnAt(int x) {
        int column = x / tileWidth;
        // Clamped, so an x beyond either end reads the edge column.
        return column < 0 ? 0 : (column >= groundRow.length ? groundRow.length - 1 : column);
    }

    /** The platform (or the ground, platform 0) under the feet. */
    public void updateRegion() {
        if (screen != null && screen.platforms != null) {
            region = screen.findPlatform(posX + centerX, posY);
        }
    }

    /** Moves along with the other sprite (null detaches). */
    public void attachTo(Sprite other) {
        parent = other;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    /** Fills spriteSet with the first byte of each of the 12 slots of lut frame set `set` (0 for an empty slot). */
    public void loadSpriteSet(byte set) {
        spriteSet = new int[12];
        for (int i = 0; i < 12; i++) {
            // A missing table or set gives zeros.
            byte[] slot = frameData == null || frameData[set] == null ? null : frameData[set][i];
            spriteSet[i] = slot == null || slot.length == 0 ? 0 : slot[0];
        }
    }

    /** Starts an action; the same action already playing only restarts when asked to. */
    public void playAction(int action, int facing, boolean loop, boolean restart) {
        // Facing changes even when the playing action is kept.
        this.facing = facing;
        looping = loop;
        if (restart || action != this.action) {
            this.action = action;
            step = 0;
            frameTicks = 0;
            stepStart = timeNow;
            animationDone = false;
        }
    }

    /** Plays the action once the current one is done, or has reached step fromFrame (-1: only when done). */
    public boolean tryPlayAction(int action, int fromFrame, int facing, boolean loop, boolean restart) {
        // fromFrame -1 never passes the step test, so the action only yields once it is finished.
        if (animationDone || fromFrame >= 0 && step >= fromFrame) {
            playAction(action, facing, loop, restart);
            return true;
        }
        return false;
    }

    public void resetAnimation(boolean restart, boolean hold) {
        if (restart) {
            step = 0;
            frameTicks = 0;
            stepStart = timeNow;
            animationDone = false;
        }
        holdAnimation = hold;
    }

    public int getAction() {
        return action;
    }

    /** The step of the playing action. */
    public int getFrame() {
        return step;
    }

    /** The frame shown by the playing step (0 when the action is not in the animation). */
    public int getFrameId() {
        if (animationData == null) {
            return 0;
        }
        short[] steps = steps();
        // An action is pairs {frame, ticks}; step s reads entries 2s and 2s + 1.
        int frame = steps == null ? 0 : steps[step << 1];
        return frame < 0 || frame >= animationData.frames.length ? 0 : frame;
    }

    /** {width, height} of a frame. */
    public short[] getFrames(int frame) {
        int[] bounds = findFrameBounds(animationData, frame, frame);
        return bounds == null ? new short[2] : new short[] {(short) bounds[0], (short) bounds[1]};
    }

    private short[] steps() {
        if (animationData == null || action < 0 || action >= animationData.actions.length) {
            return null;
        }
        short[] steps = animationData.actions[action];
        return steps.length == 0 ? null : steps;
    }

    /**
     * Moves to the next step once the step's ticks x frameDelay ms have passed on timeNow. A unit strikes the
     * opponents its attack box covers on a step's first update. Returns true when the action has ended (a looping
     * action: on the update it starts over).
     */
    public boolean advanceAnimation() {
        // frameTicks is 0 only on a step's first update, so a multi-step attack strikes once for
        // each step that has a box.
        if (frameTicks == 0) {
            strikeFrame();
        }
        short[] steps = steps();
        int count = steps == null ? 1 : steps.length >> 1;
        int ticks = steps == null ? 1 : steps[(step << 1) + 1];
        // Ticks of 0 or less count as 1, so every step lasts at least frameDelay.
        if (timeNow - stepStart < (ticks > 0 ? ticks : 1) * frameDelay) {
            frameTicks++;
            return false;
        }
        if (step < count - 1 || looping) {
            step = step < count - 1 ? step + 1 : 0;
            frameTicks = 0;
            stepStart = timeNow;
            // A looping action reports true on the update it wraps to step 0.
            return step == 0;
        }
        frameTicks++;
        // A finished non-looping action stays on its last step and reports true on every later
        // update. An action missing from the animation behaves as one step of one tick.
        return true;
    }

    private void strikeFrame() {
        if (!(this instanceof BattleUnit) || screen == null || animationData == null || animationData.boxes[getFrameId()] == null) {
            return;
        }
        updateHitBox();
        // The player's team strikes npcs and map objects; every other team strikes the player
        // list.
        if (team == 0) {
            strikeAll(screen.npcs);
            strikeAll(screen.enemies);
        } else {
            strikeAll(screen.playerList);
        }
    }

    private void strikeAll(ListNode head) {
        for (ListNode node = head.next; node != null; node = node.next) {
            Sprite other = (Sprite) node.value;
            if (other != this && other.alive && collidesWith(other)) {
                strike(other);
            }
        }
    }

    /** Draws the playing frame with its origin at screen (x, y), advancing the action by the clock unless held. */
    public void draw(Graphics graphics, int x, int y, boolean flipX, boolean flipY, boolean hold) {
        if (!hold && visible) {
            // Runs on the wall clock, not on the scene's totalTime.
            timeNow = System.currentTimeMillis();
            if (step == 0 && frameTicks == 0) {
                // A fresh action starts its first step now rather than at a stale stepStart.
                stepStart = timeNow;
            }
            animationDone = advanceAnimation();
        }
        drawFrame(animationData, graphics, x, y, getFrameId(), skinIndex, 0, flipX, flipY);
    }

    /** Draws the sprite in the world; the screen shows world x - viewX, screen y = screenHeight - y + viewY. */
    public void paint(Graphics graphics, int offsetX, int offsetY) {
        if (!visible) {
            return;
        }
        int x = (posX >> 10) + offsetX;
        // Flips y, so world y 0 maps to screenHeight.
        int y = GameCanvas.screenHeight - (posY >> 10) + offsetY;
        switch (kind) {
            case PARTICLE: {
                // Particles draw the icon of strip 5 chosen by style. Dust (style -1), or a style
                // past the strip's 8 icons, draws a 2 x 2 square of its colour instead.
                Resources[] strip = Resources.icons == null || style < 0 ? null : Resources.icons[5];
                if (strip != null && style < strip.length && strip[style] != null) {
                    strip[style].draw(graphics, x, y);
                } else {
                    graphics.setColor(color);
                    graphics.fillRect(x, y, 2, 2);
                }
                return;
            }
            case TEXT:
                if (text != null) {
                    TextRenderer.drawText(graphics, text, x, y, Graphics.HCENTER | Graphics.BOTTOM, 0, 0xFFFFFF);
                } else if (GameScreen.sprEffect != null) {
                    drawFrame(GameScreen.sprEffect.animationData, graphics, x, y, style, -1, 0, false, false);
                }
                return;
            case COMBO:
                // Anchor 8 is Graphics.RIGHT: the count ends at the screen's right edge, 10 px per
                // digit, 70 px above the middle. style is the first digit frame.
                Resources.drawNumber(graphics, animationData, style, "" + points, GameCanvas.screenWidth - offsetX,
                        (GameCanvas.screenHeight >> 1) - 70 + offsetY, 8, 10);
                return;
            default:
                break;
        }
        // Flashing hides the sprite on every other 100 ms span.
        if (flashing && (timeNow / 100L & 1L) != 0L) {
            return;
        }
        if (shadowed && onGround) {
            graphics.setColor(0x202020);
            // A 5 px tall ellipse, as wide as the body, at the feet.
            graphics.fillArc(x, y - 2, width >> 10, 5, 0, 360);
        }
        boolean flip = mirrored && facing == 2;
        // A flipped frame is drawn from the body's right edge so that it stays over the body.
        drawFrame(animationData, graphics, flip ? x + (width >> 10) : x, y, getFrameId(), skinIndex, 0, flip, false);
        drawOverlay(graphics, x, y);
        drawHud(graphics, x, y);
    }

    /** Drawn over the sprite by paint; a unit adds its own. */
    public void drawOverlay(Graphics graphics, int x, int y) {
    }

    /** Drawn after the sprite by paint; the player unit draws the HUD. */
    public void drawHud(Graphics graphics, int x, int y) {
    }
}
