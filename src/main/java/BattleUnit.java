/*
 * Runs one combatant per frame: the hero, an enemy, a summon or a boss. update() does player-only
 * upkeep (mana regen, tutorial gating, secondary-weapon strikes), then gets a key bitmask from the
 * keyboard, from updateAi (rule tables, boss phase machines, steerToward routing) or from a walk
 * to destX/destY. It turns that mask into an animation action through the action rule table, then
 * into movement and applyInput. Static fields hold hero progression (level, experience, gold,
 * mana, skills, counters) shared by every instance, which drawHud, the level-up methods and the
 * shop helpers all read and change.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Position, velocity, facing, animation and list fields used here without a declaration (posX,
 * velocityY, actionLock, knockState, region and the like) are inherited and read or written
 * directly.
 */
public final class BattleUnit extends Sprite {
    private static boolean loaded = false;
    /**
     * Set only at level 100 by setLevel; while true, trySkill casts without spending mana and
     * refreshEquipment hands out levelled weapons instead of wiping the bags.
     */
    public static boolean instantKill = false;
    /**
     * Together with the next three fields, this holds what drawHud last drew for the player, so
     * drawHud can raise redrawNeeded when any of them changes; -1 makes the first draw count as a
     * change.
     */
    private static long lastScore = -1L;
    private static int lastHealthLevel = -1;
    private static int lastAction = -1;
    private static int lastFlags = -1;
    public static long[] frameTimes = new long[17];
    public static boolean redrawNeeded;
    /**
     * HUD slide in whole pixels, moved by drawHud in steps of 3 between 0 (fully shown) and -39
     * (hidden); the values stay multiples of 3, so it returns exactly to 0.
     */
    public static int hudOffset;
    private boolean active = true;
    /**
     * Starts from the inherited attack; the constructors and stat methods then keep it in step
     * with attack, and removeStat scales it separately.
     */
    public int baseAttack = attack;
    private boolean verticalReached;
    private static long lastRegenTime;
    /**
     * Hero level, shared by all instances and capped at 100 by gainLevel and levelUp.
     */
    public static int level = 1;
    /**
     * Experience collected toward the next level; levelUp subtracts expNeeded and carries the rest
     * over.
     */
    public static int expPool = 0;
    /**
     * Experience for the next level is 24 + 50*L*L + 9*L: 83 at level 1 and 242 at level 2; the
     * level methods recompute it the same way.
     */
    public static int expNeeded = 24 + 50 * level * level + 9 * level;
    public static int gold = 0;
    /**
     * Upper bound for mana regen and the mana bar; init, setLevel and the level methods set it,
     * and manaCap follows it.
     */
    public static int maxMana = 1000000;
    public static int manaCap = 1000000;
    public static int mana = maxMana;
    public static Item selectedItem = null;
    /**
     * Skill table indexed by slot; update and drawHud use slots 0, 1, 2, 3, 6, 7, 8, 9, 13 and 14.
     */
    public static Skill[] skills = new Skill[15];
    public int defense = 0;
    public int accuracy = 5;
    public int critRate = 3;
    public int evasion = 5;
    /**
     * Play counters are zeroed together with gold by refreshEquipment when instantKill is off.
     */
    public static int kills = 0;
    public static int deaths = 0;
    public static int hits = 0;
    public static int misses = 0;
    public static int dodges = 0;
    public static int crits = 0;
    public static int heals = 0;
    public static int bombsUsed = 0;
    public static int itemsUsed = 0;
    public static boolean firstOptionSelected;
    public int lives;
    public long actionTime;
    /**
     * Copied from GameCanvas.pressedKeys each AI step for stance 0; bit 4 asks update to drop
     * through the current platform.
     */
    private int pressedKeys;
    /**
     * Set while a dash from dashFrames is moving the unit and dashAction holds the action that
     * began it; update clears the flag once a different action plays.
     */
    private boolean dashActive;
    private int dashAction;
    public boolean isSummon;
    public boolean canRetarget = true;
    private boolean hasMoveBonus;
    private boolean wantsAttack;
    private boolean hasTarget;
    public boolean isSlowed;
    private boolean attacking;
    public boolean movingToTarget;
    public boolean transformed;
    private boolean resetAnimOnIdle = true;
    private boolean loopsAction;
    private boolean actionStarted;
    private boolean engagingTarget;
    /**
     * Number of units now engaging this unit as their target; updateAi adds and removes each
     * engager once, and runAiRules reads it for flags 35 and 37.
     */
    private byte attackerCount;
    /**
     * Count of same-kind allies between this unit and its target, rebuilt each step in updateAi
     * and read as flag 40 (more than two).
     */
    private byte alliesAhead;
    /**
     * For the enemy constructor this is typeIndex - 5, which indexes unitStats, unitCombat,
     * unitHealth and unitFlags.
     */
    public byte unitType;
    public byte variant;
    /**
     * Non-zero mode runs a timed energy pulse in update: 10000 of GameScene.elapsedTime for mode 1
     * and 5000 for other values, after which setState returns it to 0.
     */
    public byte mode;
    /**
     * Rises by one per 30-unit tick to at most 20 in the first half of a mode, then falls in
     * proportion to the time left.
     */
    private byte energy;
    private byte idleCount;
    /**
     * Boss state: 0 waiting, 1 attack chosen and firing, 2 recovering until the animation ends, -1
     * defeated and falling.
     */
    private byte bossPhase;
    /**
     * Repeat count for some boss attacks; once it drops below zero the repeats stop.
     */
    private byte bossShotsLeft;
    public byte tag;
    public byte targetSlot;
    /**
     * 0 is driven by keyboard input, 2 is an ordinary enemy, 3 a summon or high-type unit that
     * routes toward the player, 4 a boss; the constructors set it and updateAi branches on it.
     */
    public byte stance = 0;
    /**
     * Current weapon or action set: applyInput swaps 0 and 1 on weapon switch, update uses it as
     * the combo chain row (actionId << 1), and setAction stores -1 without resetting anything.
     */
    public byte actionId = 0;
    /**
     * Attack-key state read by applyInput: 2 turns into 3 when the key is released.
     */
    public byte swingState = 0;
    /**
     * Vertical offset of spawned shots, 22 in normal form and 27 after transform.
     */
    private byte muzzleOffset;
    /**
     * Angle in degrees, advanced by 10 on each 30-unit mode tick and wrapped at 360.
     */
    private short rotation;
    public int bonusAttack;
    public int bonusDefense;
    public int bonusSpeed;
    public int bonusLuck;
    public int strength;
    public int agility;
    public static int attackSpeedBonus;
    public long attackDelay;
    public long baseAttackDelay;
    /**
     * Fixed-point speed (table values shifted left by 10); for the hovering unit and flying boss 9
     * it doubles as the current velocity, built up and clamped each step.
     */
    public int moveSpeed = 5000;
    public int jumpSpeed = 10000;
    public int statusFlags;
    /**
     * Fixed-point search radius for targets; summons set it to Integer.MAX_VALUE so any enemy
     * counts.
     */
    private int sightRange;
    private int attackRange;
    /**
     * Length of an attack window, then of the rest after it, measured in timeNow; updateAi
     * alternates the two.
     */
    private int cooldownTicks;
    private int restTicks;
    /**
     * Position of the nearest target found in the last scan, kept for facing and rule flags.
     */
    private int targetX;
    private int targetY;
    private int targetDistance;
    private int nearestAllyDistance;
    /**
     * 1 allows a jump and 0 blocks one; a ground jump consumes it, and it comes back on landing or
     * when the jump key is released.
     */
    private int jumpCharge = 1;
    /**
     * Destination used while movingToTarget; arrival releases effect slot targetSlot.
     */
    public int destX;
    public int destY;
    private int animStep;
    private int animCount;
    /**
     * Stored by setAction; nothing else in this class reads it.
     */
    public int spawnMode = -1;
    /**
     * Cleared to -1 by setAction; respawn picks action 0 only when it is 0, and otherwise reuses
     * actionId.
     */
    private int pendingAction = -1;
    /**
     * -1 when idle; applyInput steps it every 100 of timeNow during actions 8 to 17 and 19, and
     * fires triggerFrame at a fixed step.
     */
    private int burstFrame = -1;
    /**
     * Timers for the mode pulse; setState backdates all three.
     */
    private long modeStartTime;
    private long lastTickTime;
    private long lastIdleTime;
    /**
     * Start and end of the current attack window, compared with cooldownTicks and restTicks.
     */
    private long attackStartTime;
    private long attackEndTime;
    private long animStart;
    public ListNode ownerList;
    public ListNode sideList;
    /**
     * Nearest same-kind ally between this unit and its target, or null; feeds flags 33, 34, 38 and
     * 41.
     */
    public BattleUnit allyAhead;
    /**
     * Last enemy chosen by the updateAi scan; it stays set after hasTarget turns false, so
     * attackerCount can still be decremented on it.
     */
    private BattleUnit target;
    private BattleUnit linkedUnit;
    public Sprite attachedSprite;
    // Conditions checked by the enemy AI rule tables
    private static boolean[] aiRuleFlags = new boolean[50];
    private static int flagCount = 40;
    // Conditions checked by the action rule tables
    private static boolean[] actionRuleFlags = new boolean[40];
    /**
     * Position in the current combo chain; past the chain's last entry, comboIndex - length + 1
     * indexes the branch tables.
     */
    private int comboIndex;
    /**
     * Branch group chosen after a chain ends, -1 until a branch key matches; clearAttackState
     * leaves it unchanged.
     */
    private int comboGroup = -1;
    /**
     * Hit box edges in absolute fixed-point coordinates, filled by updateHitBox and read by
     * collidesWith.
     */
    private int hitLeft;
    private int hitTop;
    private int hitRight;
    private int hitBottom;
    public boolean isBoss;
    /**
     * Shared shade image, built on the first drawIcon call and then reused.
     */
    private static Image iconImage = null;
    private long phaseStartTime;
    /**
     * System.currentTimeMillis stamps of the last cast per skill slot; -1 means never cast. The
     * primary and secondary pairs store each weapon's stamps while the other weapon is in use.
     */
    private long firstSlotUsedAt = -1L;
    private long primaryFirstSlotUsedAt = -1L;
    private long primarySecondSlotUsedAt = -1L;
    private long secondaryFirstSlotUsedAt = -1L;
    private long secondarySecondSlotUsedAt = -1L;
    /**
     * HUD skill slots chosen by drawHud from the current weapon; static, so every instance shares
     * them.
     */
    private static Skill firstSlotSkill = null;
    private static Skill secondSlotSkill = null;
    private static Skill thirdSlotSkill = null;
    private long secondSlotUsedAt = -1L;
    private long thirdSlotUsedAt = -1L;
    private long lastCastAt = -1L;
    /**
     * Four effects created on frame 4 of boss 9's action 9 and aimed at the player one at a time
     * on later frames.
     */
    private static Sprite[] spawnedShots = new Sprite[4];
    /**
     * Static volley counter for boss type 4, stepping 1, 2, 3, 4, 0; at 0 the boss switches to its
     * summon action.
     */
    private static int bossVolleyCounter = 1;
    /**
     * Static counter for boss type 3 cycling 0, 1, 2; on 2 the boss fires one large missile
     * instead of a gapped row.
     */
    private static int bossWaveCounter = 0;
    /**
     * Hover timer wrapping from 0 to hoverPeriod.
     */
    private int hoverTick = 0;
    private int hoverPeriod = 90;
    /**
     * Fixed-point gap the hovering unit keeps from its target before it steers.
     */
    private int chaseDistance = 10000;
    /**
     * A combo step waiting to play: comboQueued says one is pending and queuedAction holds its
     * action, tried on each later update until tryPlayAction accepts it.
     */
    private boolean comboQueued;
    private int queuedAction;
    /**
     * True only when the latest action change in update was allowed; applyInput requires it before
     * starting a special or bullet time.
     */
    private boolean wasTriggered = false;

    /**
     * Draws the shared translucent 16x16 shade; drawSkillSlot clips it so that only the part of an
     * icon still cooling down is darkened.
     */
    public static void drawIcon(Graphics graphics, int x, int y, int size) {
        if (iconImage == null) {
            iconImage = TextRenderer.createShade(16, 16, 0xA0333333);
        }
        graphics.drawImage(iconImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Ends any bullet time, then starts mode newMode; timers start 100 units in the past, so the
     * first update already passes the 30-unit tick and energy starts rising at once.
     */
    private void setState(byte newMode) {
        screen.endBulletTime();
        mode = newMode;
        long start = GameScene.elapsedTime - 100L;
        lastIdleTime = start;
        lastTickTime = start;
        modeStartTime = start;
        idleCount = 0;
        energy = 1;
        flashing = false;
    }

    /**
     * Builds an enemy or boss from its type tables and adds it to list. unitType >= 12 is set up
     * through init; 9 to 11 become flying bosses with preloaded effects; the rest are ground
     * enemies, with bossFlag > 0 turning one into a stance-4 boss.
     */
    public BattleUnit(ListNode owner, ListNode side, byte typeIndex, byte variant, byte bossFlag, int spawnX, int spawnY, ListNode list) {
        stance = 2;
        affectedByGravity = true;
        this.typeIndex = typeIndex;
        byte type = (byte) (typeIndex - 5);
        unitType = type;
        this.variant = variant;
        this.ownerList = owner;
        this.sideList = side;
        this.list = list;
        // The unit enters the list before any stats are read, so it is listed even on the early
        // return for high types.
        list.insertBefore(this, null);
        team = 1;
        if (screen.player != null) {
            if (posX < screen.player.posX) {
                velocityX = 1;
            } else {
                velocityY = -1;
            }
        }
        // High types take the shared init path and health from unitHealth; they return before
        // unitCombat is read, so their combat stats keep their defaults.
        if (unitType >= 12) {
            stance = 3;
            init((byte) 1, spawnX >> 10, spawnY >> 10, screen.npcs, this.typeIndex);
            health = maxHealth = unitHealth[type][variant][0];
            return;
        }
        if (unitType < 12) {
            // mirrored is true when the unit flags shifted right by one equal 1, so flag values 2
            // and 3.
            mirrored = unitFlags[type] >> 1 == 1;
            // Table values are whole units shifted left by 10 into fixed point; a table speed of 5
            // gives moveSpeed 5120.
            moveSpeed = unitStats[type][variant][1] << 10;
            jumpSpeed = unitStats[type][variant][2] << 10;
            hasMoveBonus = unitStats[type][variant][3] == 1;
            sightRange = unitCombat[type][variant][0] << 10;
            attackRange = unitCombat[type][variant][1] << 10;
            cooldownTicks = unitCombat[type][variant][2];
            restTicks = unitCombat[type][variant][3];
            health = maxHealth = unitHealth[type][variant][0];
            attack = baseAttack = unitCombat[type][variant][4];
            defense = unitCombat[type][variant][5];
            critRate = unitStats[type][variant][5];
            evasion = unitStats[type][variant][6];
            accuracy = unitStats[type][variant][7];
            setAction(unitStats[type][variant][0], -1);
        }
        // Types 9 to 11 are flying bosses that register as screen.shadowPlayer.
        if (unitType > 8 && unitType < 12) {
            // Boss units: preload their effect animations
            stance = 4;
            isBoss = true;
            screen.shadowPlayer = this;
            switch (unitType) {
                case 9: {
                    int index;
                    // Each lookup loads an animation only when its name exists and the slot is
                    // still empty, so bosses that share an effect load it once.
                    if ((index = TextRenderer.indexOf("effect_7", Resources.names)) != -1 && Resources.animations[index] == null) {
                        Resources.animations[index] = Resources.load(Resources.names[index]);
                    }
                    if ((index = TextRenderer.indexOf("effect_12", Resources.names)) != -1 && Resources.animations[index] == null) {
                        Resources.animations[index] = Resources.load(Resources.names[index]);
                    }
                    if ((index = TextRenderer.indexOf("effect_13", Resources.names)) != -1 && Resources.animations[index] == null) {
                        Resources.animations[index] = Resources.load(Resources.names[index]);
                    }
                    if ((index = TextRenderer.indexOf("effect_05", Resources.names)) != -1 && Resources.animations[index] == null) {
                        Resources.animations[index] = Resources.load(Resources.names[index]);
                    }
                    break;
                }
                case 10: {
                    int index;
                    if ((index = TextRenderer.indexOf("effect_12", Resources.names)) != -1 && Resources.animations[index] == null) {
                        Resources.animations[index] = Resources.load(Resources.names[index]);
                    }
                    if ((index = TextRenderer.indexOf("effect_13", Resources.names)) != -1 && Resources.animations[index] == null) {
                        Resources.animations[index] = Resources.load(Resources.names[index]);
                    }
                    if ((index = TextRenderer.indexOf("effect_11", Resources.names)) != -1 && Resources.animations[index] == null) {
                        Resources.animations[index] = Resources.load(Resources.names[index]);
                    }
                    if ((index = TextRenderer.indexOf("effect_03", Resources.names)) != -1 && Resources.animations[index] == null) {
                        Resources.animations[index] = Resources.load(Resources.names[index]);
                    }
                    break;
                }
                default:
                    break;
            }
            // Fixed flying speeds replace the table values for bosses.
            moveSpeed = 8500;
            jumpSpeed = 8000;
            // In scene mode 0 the boss appears at its spawn point; in other modes it uses a fixed
            // placement.
            if (screen.sceneMode == 0) {
                placeSprite((byte) 12, spawnX >> 10, spawnY >> 10, 100, 200, true);
                facing = 2;
            } else {
                placeSprite((byte) 12, 0, 40, 0, 200, true);
                facing = 5;
            }
            animated = true;
            // Bosses ignore gravity; updateAi drives their vertical motion or they hover in place.
            affectedByGravity = false;
            onGround = false;
            facing = 5;
            int index;
            if ((index = TextRenderer.indexOf(Resources.spriteNames[type + 5], Resources.names)) != -1 && Resources.animations[index] == null) {
                Resources.animations[index] = Resources.load(Resources.names[index]);
            }
            animationData = Resources.animations[index];
            playAction(1, facing, true, true);
            resetAnimation(true, false);
            return;
        }
        // Ground enemies: a 30x60 box at the spawn point, drawn with a shadow.
        shadowed = true;
        placeSprite((byte) 5, spawnX >> 10, spawnY >> 10, 30, 60, false);
        // A bossFlag above zero promotes a ground enemy to a boss: stance 4, kind 12, and the
        // scene counts as started.
        if (bossFlag > 0) {
            stance = 4;
            screen.shadowPlayer = this;
            kind = 12;
            screen.started = true;
        }
        solid = false;
        // Type 5 is the hovering unit; it starts with zero speeds so its hover routine builds
        // velocity from rest, and it stays off gravity.
        switch (unitType) {
            case 5:
                drawPriority = 200;
                isBoss = true;
                affectedByGravity = false;
                fixedInPlace = true;
                active = false;
                jumpSpeed = 0;
                moveSpeed = 0;
                frameDelay = 70L;
                break;
            default:
                break;
        }
        animated = true;
        int index;
        if ((index = TextRenderer.indexOf(Resources.spriteNames[type + 5], Resources.names)) != -1 && Resources.animations[index] == null) {
            Resources.animations[index] = Resources.load(Resources.names[index]);
        }
        animationData = Resources.animations[index];
        playAction(1, facing, true, true);
        // Regions are resolved at spawn only for non-boss units in scene mode 0; elsewhere
        // updateAi and steerToward resolve them later.
        if (screen.sceneMode == 0 && !isBoss) {
            updateRegion();
        }
        resetAnimation(true, false);
    }

    /** Summoned unit with unlimited sight range. */
    public BattleUnit(int spawnX, int spawnY, byte typeId, boolean playerSide) {
        // Team 0 joins the player list and team 1 the NPC list. isSummon keeps update from calling
        // updateAi, so a summon moves only when movingToTarget is set.
        stance = 3;
        if (playerSide) {
            team = 0;
            init((byte) 1, spawnX, spawnY, screen.playerList, typeId);
        } else {
            team = 1;
            init((byte) 1, spawnX, spawnY, screen.npcs, typeId);
        }
        isSummon = true;
        sightRange = Integer.MAX_VALUE;
        canRetarget = true;
    }

    /** Player-side unit; hero stats are loaded in init when typeId is 0. */
    public BattleUnit(byte variantCode, int spawnX, int spawnY, ListNode list, byte typeId) {
        // With stance 0, updateAi returns the canvas key state, so a unit built here is steered by
        // player input.
        stance = 0;
        team = 0;
        init((byte) 1, spawnX, spawnY, list, typeId);
    }

    /**
     * Fills aiRuleFlags from this unit, its target, terrain and nearby allies, then runs every
     * rule of the unit's rule set. Each rule whose conditions all hold adds its left, right, stay
     * and jump weights; a positive condition c needs flag c, and a negative one needs flag -c to
     * be false. The weights become a key mask: 0x20 attack, 2 jump, 0x10 right, 8 left.
     */
    private int runAiRules() {
        int leftWeight = 0;
        int rightWeight = 0;
        int stayWeight = 0;
        int jumpWeight = 0;
        updateRegion();
        int firstColumn;
        // A region covers columns region.x to region.x + size - 1.
        int lastColumn = (firstColumn = region.x) + region.size - 1;
        int leftColumn = posX / tileWidth;
        int rightColumn = posX / tileWidth;
        int column = posX / tileWidth;
        int row = posY / tileHeight;
        // Region 0 takes its edges from the per-column leftBound and rightBound tables, with the
        // left edge clamped at 0.
        if (region.index == 0) {
            firstColumn = screen.leftBound[column];
            lastColumn = screen.rightBound[column];
            if (firstColumn < 0) {
                firstColumn = 0;
            }
        }
        // Flags 1 to 3 record the horizontal direction; 4 records blocking.
        aiRuleFlags[1] = velocityX < 0;
        aiRuleFlags[2] = velocityX > 0;
        aiRuleFlags[3] = velocityX == 0;
        aiRuleFlags[4] = blocking;
        // leftColumn, rightColumn and column are the same column, so flags 5 and 7 hold the same
        // value, and so do 6 and 8: the unit stands on its region's first or last column.
        aiRuleFlags[5] = TextRenderer.abs(leftColumn - firstColumn) <= 0;
        aiRuleFlags[6] = TextRenderer.abs(rightColumn - lastColumn) <= 0;
        aiRuleFlags[7] = leftColumn == firstColumn;
        aiRuleFlags[8] = rightColumn == lastColumn;
        // Fixed threshold: flag 9 is set while health is below 30, whatever maxHealth is.
        aiRuleFlags[9] = health < 30L;
        aiRuleFlags[10] = knockedDown;
        aiRuleFlags[11] = region.index == 0;
        aiRuleFlags[12] = wantsAttack;
        aiRuleFlags[13] = hasTarget;
        // Target flags; without a target, flags 14 to 27 are cleared so values from an earlier
        // target cannot match a rule.
        if (hasTarget) {
            aiRuleFlags[14] = target.health < 30L;
            aiRuleFlags[15] = target.posX < 0;
            aiRuleFlags[16] = target.posX > 0;
            aiRuleFlags[17] = target.swingState == 2;
            aiRuleFlags[18] = target.blocking;
            aiRuleFlags[19] = target.knockedDown;
            aiRuleFlags[20] = targetX < posX;
            aiRuleFlags[21] = targetX > posX;
            aiRuleFlags[22] = targetY > posY;
            aiRuleFlags[23] = targetY < posY;
            aiRuleFlags[24] = target.region.index == region.index;
            aiRuleFlags[25] = targetDistance < attackRange;
            aiRuleFlags[26] = targetDistance < 5000;
            aiRuleFlags[27] = target.region.index == 0;
        } else {
            for (int i = 14; i <= 27; i++) {
                aiRuleFlags[i] = false;
            }
        }
        // Facing 2 is left and 5 is right, the same values update sets from horizontal motion.
        aiRuleFlags[28] = facing == 2;
        aiRuleFlags[29] = facing == 5;
        int leftMargin = 0;
        int rightMargin = 0;
        // A unit facing a target on its own side gets a 20000 margin: facing left toward a target
        // on the left moves the right-edge test for flag 30 left by 20000, and facing right does
        // the mirror for flag 31.
        if (aiRuleFlags[28] && aiRuleFlags[20]) {
            leftMargin = 20000;
        } else if (aiRuleFlags[29] && aiRuleFlags[21]) {
            rightMargin = 20000;
        }
        aiRuleFlags[30] = posX > screen.viewRightEdge - leftMargin;
        aiRuleFlags[31] = posX + width < screen.viewLeftEdge + rightMargin;
        aiRuleFlags[32] = false;
        // Flag 32 needs the unit on the ground. If its own tile is empty or not solid, the tile
        // one column ahead in the facing direction is tested, clamped at column 0, and its
        // tileFlags must be 4 to 6 when facing left or 1 to 3 when facing right.
        if (onGround) {
            short object;
            if ((object = screen.tileMap[column][row]) == -1 || !screen.tileSolid[object]) {
                int nextColumn;
                if ((nextColumn = column + (aiRuleFlags[28] ? -1 : 1)) < 0) {
                    nextColumn = 0;
                }
                object = screen.tileMap[nextColumn][row];
            }
            if (object != -1 && screen.tileSolid[object]) {
                if (aiRuleFlags[28]) {
                    byte objectType = screen.tileFlags[object];
                    aiRuleFlags[32] = objectType >= 4 && objectType <= 6;
                } else {
                    byte objectType = screen.tileFlags[object];
                    aiRuleFlags[32] = objectType > 0 && objectType <= 3;
                }
            }
        }
        // Flags 33 and 34 are cleared every call, then set only for an overlapping ally that faces
        // the same way.
        for (int i = 34; i >= 33; i--) {
            aiRuleFlags[i] = false;
        }
        // Flag 33 is set when the ally lies ahead in the facing direction (left of this unit when
        // facing 2), and flag 34 when it lies behind.
        if (allyAhead != null && nearestAllyDistance <= width && allyAhead.facing == facing) {
            if (facing == 2) {
                if (posX > allyAhead.posX) {
                    aiRuleFlags[33] = true;
                } else {
                    aiRuleFlags[34] = true;
                }
            } else if (posX < allyAhead.posX) {
                aiRuleFlags[33] = true;
            } else {
                aiRuleFlags[34] = true;
            }
        }
        // Flag 35 is set when three or more units already engage the target, 37 when none do, and
        // 40 when more than two allies stand in between.
        if (hasTarget) {
            aiRuleFlags[35] = target.attackerCount >= 3;
            aiRuleFlags[37] = target.attackerCount == 0;
            aiRuleFlags[38] = allyAhead != null;
            aiRuleFlags[39] = engagingTarget;
            aiRuleFlags[40] = alliesAhead > 2;
            // Flag 41: the ally ahead is more than twice this unit's width away.
            aiRuleFlags[41] = aiRuleFlags[38] && TextRenderer.abs(allyAhead.posX - posX) > width << 1;
        } else {
            for (int i = 35; i <= 44; i++) {
                aiRuleFlags[i] = false;
            }
        }
        aiRuleFlags[45] = animationDone;
        aiRuleFlags[46] = vulnerable;
        byte ruleSet;
        // A rule set of -1 means no rules, and -1 is returned; update counts -1 as idle for action
        // flag 1.
        if ((ruleSet = unitStats[unitType][variant][4]) == -1) {
            return -1;
        }
        byte[][] conditions = aiRuleConditions[ruleSet];
        short[][] effects = aiRuleEffects[ruleSet];
        int length = conditions.length;
        // Every rule is checked and all matches add up, unlike the action table in update, which
        // stops at its first match.
        for (int i = 0; i < length; i++) {
            boolean matched = true;
            if (conditions[i] != null) {
                int conditionCount = conditions[i].length;
                for (int j = 0; j < conditionCount && matched; j++) {
                    byte condition = conditions[i][j];
                    // Condition 0 counts as negative here and reads aiRuleFlags[0], which is never set.
                    if (condition > 0) {
                        matched = matched & aiRuleFlags[condition];
                    } else {
                        matched = matched & !aiRuleFlags[-condition];
                    }
                    if (!matched) {
                        break;
                    }
                }
            }
            if (matched) {
                leftWeight += effects[i][0];
                rightWeight += effects[i][1];
                stayWeight += effects[i][2];
                jumpWeight += effects[i][3];
                // A rule effect of 1 in column 4 cancels the attack, and also clears flag 12 for
                // the rules after it.
                if (effects[i][4] == 1) {
                    aiRuleFlags[12] = false;
                    wantsAttack = false;
                }
            }
        }
        // An attack stops horizontal motion, spawns a burst at the unit's feet and returns 0x20
        // with no movement bits.
        int result = wantsAttack ? 32 : 0;
        if (wantsAttack) {
            spawnParticleBurst(screen, (byte) 11, posX, posY + height, 0, 0, 0, 0, facing == 5 ? 0 : 1, true);
            velocityX = 0;
        }
        if (!wantsAttack) {
            // Any positive jump weight sets bit 2.
            if (jumpWeight > 0) {
                result |= 2;
            }
            // The larger side wins only if it also beats the stay weight. Weights 3 left, 5 right,
            // 4 stay give 0x10; 5 left, 3 right, 4 stay give 8; a tie between left and right goes
            // to the left test.
            if (leftWeight < rightWeight) {
                if (rightWeight > stayWeight) {
                    result |= 0x10;
                }
            } else if (leftWeight > stayWeight) {
                result |= 8;
            }
        }
        return result;
    }

    /**
     * Returns a key mask that walks this unit toward other: 8 left, 0x10 right, 0x4000 jump. In
     * the same region it closes the horizontal gap; across regions it follows screen.linkMatrix.
     * Both regions are refreshed first, so region indexes are current.
     */
    private int steerToward(Sprite other, boolean keepDistance) {
        updateRegion();
        other.updateRegion();
        int left = 0;
        int right = 0;
        int jump = 0;
        int regionId = region.index;
        int otherRegionId = other.region.index;
        int firstColumn;
        int lastColumn = (firstColumn = region.x) + region.size - 1;
        int column = (posX + centerX) / tileWidth;
        // Same region: the goal band is other's centre ±5120 (5 whole units); keepDistance widens
        // it to ±25600.
        if (regionId == otherRegionId) {
            int minX = other.posX + other.centerX - 5120;
            int maxX = other.posX + other.centerX + 5120;
            // With keepDistance, a unit deep inside the band steps away: let d be posX minus the
            // centre. It moves right when d > -5120 and left otherwise, so d = 0 goes right and d
            // = -10240 goes left; within 5120 of either band edge it stands still.
            if (keepDistance) {
                minX -= 20480;
                maxX += 20480;
            }
            if (posX < minX) {
                right = 1;
            } else if (posX <= maxX) {
                if (keepDistance && posX > minX + 5120 && posX < maxX - 5120) {
                    right = 0;
                    left = 0;
                    if (posX - minX + 5120 > maxX - 5120 - posX) {
                        right = 1;
                    } else {
                        left = 1;
                    }
                }
            } else {
                left = 1;
            }
            // Jump only while other is moving up (velocityY > 0) and this unit stands on its
            // region's first column, or on its last column while other is airborne.
            if ((column == firstColumn || column == lastColumn && !other.onGround) && other.velocityY > 0) {
                jump = 1;
            }
        } else {
            byte[] link;
            // Across regions, linkMatrix gives the linking region and a route kind. Kinds 0/1
            // walk toward a linked column, kinds 2/3 walk and jump off an edge, and kind 4 climbs
            // up into the link.
            byte linkRegion = (link = screen.linkMatrix[regionId][otherRegionId])[0];
            int linkFirst;
            int linkLast = (linkFirst = screen.platforms[linkRegion].x) + screen.platforms[linkRegion].size - 1;
            // Link region 0 means there is no specific link, so the unit walks to the nearer end
            // of its region: columns 10 to 20, standing at 18, gives 8 > 2 and it goes right.
            if (linkRegion == 0) {
                if (column - firstColumn > lastColumn - column) {
                    right = 1;
                } else {
                    left = 1;
                }
            } else {
                // link[1] is the route kind described above.
                switch (link[1]) {
                    case 0:
                        if (column > linkFirst) {
                            left = 1;
                            break;
                        }
                        right = 1;
                        break;
                    case 1:
                        if (column < linkLast) {
                            right = 1;
                            break;
                        }
                        left = 1;
                        break;
                    case 2:
                        if (column == firstColumn) {
                            jump = 1;
                        }
                        left = 1;
                        break;
                    case 3:
                        if (column == lastColumn) {
                            jump = 1;
                        }
                        right = 1;
                        break;
                    // Climb case: inside the link's column span, a unit on region 0 jumps only
                    // when platforms[linkRegion].y * tileHeight - posY is at most four tile
                    // heights, and otherwise keeps walking in its facing direction; on any other
                    // region it jumps at once.
                    case 4: {
                        if (column > linkFirst) {
                            if (column < linkLast) {
                                if (regionId == 0) {
                                    if (screen.platforms[linkRegion].y * tileHeight - posY <= tileHeight << 2) {
                                        jump = 1;
                                    } else if (facing == 2) {
                                        left = 1;
                                    } else {
                                        right = 1;
                                    }
                                } else {
                                    jump = 1;
                                }
                            } else {
                                left = 1;
                            }
                        } else {
                            right = 1;
                        }
                        // It also jumps when the next step would reach its own region's end
                        // column, so walking off that edge becomes a jump.
                        if (left != 0) {
                            if (posX + centerX - moveSpeed <= firstColumn * tileWidth) {
                                jump = 1;
                            }
                            break;
                        }
                        if (right != 0 && posX + centerX + moveSpeed >= lastColumn * tileWidth) {
                            jump = 1;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // Left and right can both be set only on paths that set one of them; the mask holds
        // whichever were chosen.
        int result = 0;
        if (left != 0) {
            result = 8;
        }
        if (right != 0) {
            result |= 0x10;
        }
        // The jump bit is sent only while jumpCharge is positive. It is cleared on a ground jump
        // and restored on landing.
        if (jump != 0 && jumpCharge > 0) {
            result |= 0x4000;
        }
        return result;
    }

    /**
     * Produces this frame's key mask for the unit. Stance 0 reads the keyboard. Every other stance
     * first scans the opposing list for the nearest enemy within sightRange, keeps attackerCount
     * balanced and runs the attack timer. Then bosses (stance 4) run their phase machines,
     * ordinary enemies use runAiRules or the hover routine, and stance 3 routes toward the player
     * with steerToward.
     */
    private int updateAi() {
        // While a special is active the player's input is swallowed and 0 is returned.
        if (stance == 0) {
            pressedKeys = GameCanvas.pressedKeys;
            if (screen.specialActive) {
                return 0;
            }
            return GameCanvas.keyState;
        }
        if (region == null && screen.sceneMode == 0) {
            updateRegion();
        }
        // Target flags are rebuilt each call; a unit that finds nobody ends with hasTarget false.
        hasTarget = false;
        wantsAttack = false;
        long now = this.timeNow;
        int regionId = -1;
        if (region != null) {
            regionId = region.index;
        }
        // Units in the player list hunt NPCs and everything else hunts the player list.
        ListNode node = (list == screen.playerList ? screen.npcs : screen.playerList).next;
        targetDistance = Integer.MAX_VALUE;
        while (node != null) {
            BattleUnit enemy = (BattleUnit) node.value;
            node = node.next;
            int dist;
            // hasMoveBonus units only consider enemies standing on the ground in their own region;
            // any candidate must also be nearer than the best so far and within sightRange.
            if (hasMoveBonus && (!enemy.onGround || enemy.region == null || enemy.region.index != regionId)
                    || (dist = distance(enemy.posX - posX, enemy.posY - posY)) >= targetDistance || dist > sightRange) {
                continue;
            }
            targetDistance = dist;
            targetX = enemy.posX;
            targetY = enemy.posY;
            // An engaged unit that turns to another target first leaves the count of the one it engaged.
            if (engagingTarget && this.target != enemy) {
                engagingTarget = false;
                this.target.attackerCount--;
            }
            this.target = enemy;
            targetDistance = dist;
            hasTarget = true;
        }
        boolean inRange;
        // attackerCount on the target tracks how many units are engaging it. Each unit adds itself
        // once on entering range and removes itself once on leaving or turning to another target,
        // so the count stays balanced.
        if (inRange = hasTarget && targetDistance < attackRange) {
            if (!engagingTarget) {
                this.target.attackerCount++;
                engagingTarget = true;
            }
        } else if (engagingTarget) {
            engagingTarget = false;
            this.target.attackerCount--;
        }
        // Attack timer: a window of cooldownTicks, then a rest of restTicks. With 500 and 1000, a
        // window opens at t=0 if in range, closes after t=500, and the next opens after t=1500.
        // While no window is open, each call after the rest restarts the timer and opens one only
        // if the target is in range.
        if (stance != 3) {
            if (attacking) {
                if (now - attackStartTime > cooldownTicks) {
                    attacking = false;
                    attackEndTime = now;
                } else if (inRange && actionLock == 0) {
                    wantsAttack = true;
                }
            } else if (now - attackEndTime > restTicks) {
                attackStartTime = now;
                attacking = inRange;
                wantsAttack = inRange;
            }
            // Bosses act only after the scene has started and a player exists; otherwise they
            // return 0.
            if (stance == 4) {
                int drift = 0;
                Sprite player;
                if (screen.started && (player = screen.player) != null) {
                    // A boss at 0 health enters the defeat descent (bossPhase -1): it falls under
                    // gravity and is removed once it reaches the ground row.
                    if (health <= 0L) {
                        // Reaching zero health forces the defeat descent regardless of the phase.
                        bossPhase = -1;
                    }
                    // During the descent the boss falls with gravity and is detached each step;
                    // once its row is at or below groundRow for its column it plays a sound, stops
                    // and removes itself.
                    if (bossPhase == -1) {
                        affectedByGravity = true;
                        screen.bossDescending = true;
                        if (unitType == 15) {
                            frameSet = 3;
                        } else {
                            frameSet = 2;
                        }
                        if (posY / tileHeight <= groundRow[posX / tileWidth]) {
                            GameScreen.canvas.sfxTracks[1].play();
                            affectedByGravity = false;
                            velocityY = 0;
                            velocityX = 0;
                            remove();
                        }
                        attachTo(null);
                    } else if (unitType != 17) {
                        // Boss 9 publishes its health through screen.maxTime and screen.timeLeft.
                        // Its phase 0 returns a random attack key, phase 1 spawns projectiles on
                        // set frames of the chosen action, and phase 2 waits for the animation to
                        // end.
                        if (unitType == 9) {
                            int keys = 0;
                            screen.maxTime = maxHealth;
                            screen.timeLeft = health;
                            if (screen.sceneMode == 0) {
                                // Action 10 repeats while bossShotsLeft is not negative: starting
                                // from 1, the finished animation drops it to 0 and replays, then
                                // to -1 and replays, and the next phase-2 check ends the run, so
                                // three effects are spawned in all.
                                if (bossPhase == 2) {
                                    switch (getAction()) {
                                        case 8:
                                        case 9:
                                            if (animationDone) {
                                                bossPhase = 0;
                                                phaseStartTime = timeNow;
                                            }
                                            break;
                                        case 10:
                                            if (bossShotsLeft < 0) {
                                                bossPhase = 0;
                                                phaseStartTime = timeNow;
                                                break;
                                            }
                                            if (animationDone) {
                                                bossShotsLeft--;
                                                playAction(10, facing, true, false);
                                                bossPhase = 1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (bossPhase == 1) {
                                    switch (getAction()) {
                                        case 8:
                                            if (getFrame() == 16) {
                                                spawnEffect(this, screen, (byte) 5, (posX >> 10) - 80, (posY >> 10) + 50, -2);
                                                bossPhase = 2;
                                            }
                                            break;
                                        case 9: {
                                            // frameTicks == 0 keeps each step to the first tick of
                                            // its frame: frame 4 creates the four shots, and
                                            // frames 7, 12, 18 and 23 launch shots 0 to 3, the
                                            // last also ending the phase.
                                            if (getFrame() == 4 && frameTicks == 0) {
                                                spawnedShots[0] = spawnEffect(this, screen, (byte) 0, (posX >> 10) - 70,
                                                        (posY >> 10) + 185, -2);
                                                spawnedShots[1] = spawnEffect(this, screen, (byte) 0, (posX >> 10) - 83,
                                                        (posY >> 10) + 138, -2);
                                                spawnedShots[2] = spawnEffect(this, screen, (byte) 0, (posX >> 10) - 5,
                                                        (posY >> 10) + 180, -2);
                                                spawnedShots[3] = spawnEffect(this, screen, (byte) 0, posX >> 10,
                                                        (posY >> 10) + 133, -2);
                                                break;
                                            }
                                            int shot = -1;
                                            if (getFrame() == 7 && frameTicks == 0) {
                                                shot = 0;
                                            } else if (getFrame() == 12 && frameTicks == 0) {
                                                shot = 1;
                                            } else if (getFrame() == 18 && frameTicks == 0) {
                                                shot = 2;
                                            } else if (getFrame() == 23 && frameTicks == 0) {
                                                bossPhase = 2;
                                                shot = 3;
                                            }
                                            if (shot >= 0) {
                                                // Aim the prepared shot at the player
                                                int length;
                                                if ((length = distance(screen.player.posX - spawnedShots[shot].posX,
                                                        screen.player.posY + screen.player.height - spawnedShots[shot].posY)) == 0) {
                                                    // The length is forced to 1 when the player sits
                                                    // exactly on the shot, which keeps FixedMath.div
                                                    // from dividing by zero.
                                                    length = 1;
                                                }
                                                int dirX = FixedMath.div(FixedMath.sub(screen.player.posX, spawnedShots[shot].posX), length);
                                                int dirY = FixedMath.div(FixedMath.sub(screen.player.posY + screen.player.height, spawnedShots[shot].posY), length);
                                                // Each component is divided by the length to give a
                                                // direction, and the fixed speed scales it into the
                                                // shot's velocity.
                                                int speed = FixedMath.mul(120, FixedMath.fromInt(100));
                                                spawnedShots[shot].velocityX = FixedMath.mul(speed, dirX);
                                                spawnedShots[shot].velocityY = FixedMath.mul(speed, dirY);
                                            }
                                            break;
                                        }
                                        case 10: {
                                            spawnEffect(this, screen, (byte) 1, (posX >> 10) - 70, (posY >> 10) + 150, 1);
                                            bossPhase = 2;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                } else if (bossPhase == 0 && timeNow - phaseStartTime > 4000L) {
                                    // After 4000 units in phase 0, one of three attack keys is
                                    // picked at random.
                                    int choice = TextRenderer.random(3);
                                    // Choice 2 becomes choice 0 while the player is airborne.
                                    if (!screen.player.onGround && choice == 2) {
                                        choice = 0;
                                    }
                                    if (choice == 0) {
                                        keys = 32;
                                    } else if (choice == 1) {
                                        keys = 8192;
                                    } else if (choice == 2) {
                                        keys = 1024;
                                        bossShotsLeft = 1;
                                    }
                                    bossPhase = 1;
                                }
                            } else if (screen.sceneMode == 1) {
                                // In scene mode 1 the phase machine runs only while
                                // screen.idleFrames is at most 900, but the vertical tracking
                                // below runs every call.
                                if (screen.idleFrames <= 900) {
                                    if (bossPhase == 2) {
                                        switch (getAction()) {
                                            case 3:
                                                if (animationDone) {
                                                    bossPhase = 0;
                                                    phaseStartTime = timeNow;
                                                }
                                                break;
                                            case 4:
                                            case 5:
                                                if (animationDone) {
                                                    if (bossShotsLeft < 0) {
                                                        bossPhase = 0;
                                                        phaseStartTime = timeNow;
                                                        break;
                                                    }
                                                    if (getAction() == 5) {
                                                        playAction(5, facing, true, false);
                                                    } else {
                                                        playAction(4, facing, true, false);
                                                    }
                                                    bossPhase = 1;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (bossPhase == 1) {
                                        switch (getAction()) {
                                            case 3:
                                                if (getFrame() == 9) {
                                                    spawnEffect(this, screen, (byte) 5, (posX >> 10) + 70, (posY >> 10) + 70,
                                                            1);
                                                    bossPhase = 2;
                                                }
                                                break;
                                            case 4:
                                                if (getFrame() == 10) {
                                                    // Four missile slots at x = 100, 140, 180 and 220,
                                                    // with one random slot left empty; gap 2 fires at
                                                    // 100, 140 and 220.
                                                    int gap = TextRenderer.random(4);
                                                    for (int i = 0; i < 4; i++) {
                                                        if (i != gap) {
                                                            spawnMissile(this, screen, (byte) 3, 100 + i * 40, 300, 0, -5);
                                                        }
                                                    }
                                                    bossPhase = 2;
                                                    bossShotsLeft--;
                                                }
                                                break;
                                            case 5:
                                                if (getFrame() == 6) {
                                                    spawnMissile(this, screen, (byte) 13, (posX >> 10) + 50, (posY >> 10) + 65,
                                                            6, 0);
                                                    spawnMissile(this, screen, (byte) 13, (posX >> 10) + 50, (posY >> 10) + 65,
                                                            6, -5);
                                                    spawnMissile(this, screen, (byte) 13, (posX >> 10) + 50, (posY >> 10) + 65,
                                                            6, 5);
                                                    bossShotsLeft--;
                                                    bossPhase = 2;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (bossPhase == 0) {
                                        if (timeNow - phaseStartTime > 3000L) {
                                            int choice;
                                            if ((choice = TextRenderer.random(3)) == 0) {
                                                keys = 32;
                                            } else if (choice == 1) {
                                                keys = 8192;
                                                // Multi-shot attacks in scene mode 1 repeat a random
                                                // 2 to 5 times.
                                                bossShotsLeft = (byte) TextRenderer.randomRange(2, 5);
                                            } else if (choice == 2) {
                                                keys = 1024;
                                                bossShotsLeft = (byte) TextRenderer.randomRange(2, 5);
                                            }
                                            bossPhase = 1;
                                        } else if (screen.npcs.count < 2) {
                                            // While waiting, the boss spawns a type-10 unit
                                            // (unitType 5, the hovering unit) at the right edge of
                                            // the view, at a random height, whenever fewer than
                                            // two NPCs are listed.
                                            BattleUnit minion = new BattleUnit(null, null, (byte) 10, (byte) 0, (byte) 0, 0, 0, screen.npcs);
                                            minion.posX = screen.levelMap.viewX + GameCanvas.screenWidth << 10;
                                            if (1 == TextRenderer.randomRange(0, 1)) {
                                                minion.posY = 10240;
                                            } else {
                                                minion.posY = GameCanvas.screenHeight - 100 << 10;
                                            }
                                            minion.moveSpeed = 2048;
                                        }
                                    }
                                }
                                // Vertical tracking: each call velocityY moves 100 toward the
                                // player's level and is clamped to ±2048, so from rest the boss
                                // needs about 21 calls to reach full speed.
                                int offsetY;
                                if ((offsetY = posY - player.posY + player.height) < 0) {
                                    drift = 100;
                                } else if (offsetY > 0) {
                                    drift = -100;
                                }
                                jumpSpeed += drift;
                                if (jumpSpeed < -2048) {
                                    jumpSpeed = -2048;
                                }
                                if (jumpSpeed > 2048) {
                                    jumpSpeed = 2048;
                                }
                                velocityY = jumpSpeed;
                            }
                            return keys;
                        }
                        // Boss 10 turns toward the player only in phase 0, so it keeps its aim
                        // while an attack plays out.
                        if (unitType == 10) {
                            int keys = 0;
                            screen.maxTime = maxHealth;
                            screen.timeLeft = health;
                            if (bossPhase == 0) {
                                if (screen.player.posX < posX) {
                                    setFacing(2);
                                } else {
                                    setFacing(5);
                                }
                            }
                            if (bossPhase == 2) {
                                switch (getAction()) {
                                    case 3:
                                    case 4:
                                    case 5:
                                        if (animationDone) {
                                            bossPhase = 0;
                                            phaseStartTime = timeNow;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else if (bossPhase == 1) {
                                switch (getAction()) {
                                    case 3:
                                        if (getFrame() == 1) {
                                            spawnEffect(this, screen, (byte) 8, posX >> 10, (posY >> 10) + 100, -2);
                                            bossPhase = 2;
                                        }
                                        break;
                                    case 4:
                                        if (getFrame() == 2) {
                                            int playerX;
                                            int startX;
                                            // Three effects 80 pixels apart are placed to cover
                                            // the player: in the left third of the view they start
                                            // at the player, in the right third 160 to its left,
                                            // otherwise 80 to its left. With viewX 0 and width
                                            // 240, a player at 50 gets 50, 130 and 210.
                                            if ((playerX = screen.player.posX >> 10) - screen.levelMap.viewX < GameCanvas.screenWidth / 3) {
                                                startX = playerX;
                                            } else if (playerX - screen.levelMap.viewX > 2 * (GameCanvas.screenWidth / 3)) {
                                                startX = playerX - 160;
                                            } else {
                                                startX = playerX - 80;
                                            }
                                            for (int i = 0; i < 3; i++) {
                                                spawnEffect(this, screen, (byte) 17, startX + i * 80, screen.levelMap.viewY + 200, -2);
                                            }
                                            bossPhase = 2;
                                        }
                                        break;
                                    case 5:
                                        // These missile coordinates subtract viewX and viewY, so
                                        // they are view-relative, while spawnEffect here is given
                                        // world positions.
                                        if (getFrame() == 12) {
                                            spawnMissile(this, screen, (byte) 19, (posX >> 10) - screen.levelMap.viewX,
                                                    (posY >> 10) + 100 - screen.levelMap.viewY, facing == 2 ? -11 : 11, 13);
                                            break;
                                        }
                                        if (getFrame() == 15) {
                                            spawnMissile(this, screen, (byte) 19, (posX >> 10) - screen.levelMap.viewX,
                                                    (posY >> 10) + 100 - screen.levelMap.viewY, facing == 2 ? -3 : 3, 13);
                                            bossPhase = 2;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else if (bossPhase == 0 && timeNow - phaseStartTime > 4000L) {
                                int choice;
                                if ((choice = TextRenderer.random(3)) == 0) {
                                    keys = 32;
                                } else if (choice == 1) {
                                    keys = 8192;
                                    bossShotsLeft = 1;
                                } else if (choice == 2) {
                                    keys = 1024;
                                }
                                bossPhase = 1;
                            }
                            return keys;
                        }
                        if (unitType == 11) {
                            int keys = 0;
                            screen.maxTime = maxHealth;
                            screen.timeLeft = health;
                            if (bossPhase == 0) {
                                if (screen.player.posX < posX) {
                                    setFacing(2);
                                } else {
                                    setFacing(5);
                                }
                            }
                            if (bossPhase == 2) {
                                switch (getAction()) {
                                    case 4:
                                    case 5:
                                    case 8:
                                        if (animationDone) {
                                            bossPhase = 0;
                                            phaseStartTime = timeNow;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else if (bossPhase == 1) {
                                switch (getAction()) {
                                    case 4:
                                        if (getFrame() == 1) {
                                            // Boss 11's action 4 places its effect on the player's
                                            // current position.
                                            spawnEffect(this, screen, (byte) 23, screen.player.posX >> 10, (screen.player.posY >> 10) + 50,
                                                    -2);
                                            bossPhase = 2;
                                        }
                                        break;
                                    case 5:
                                        if (getFrame() == 1) {
                                            spawnEffect(this, screen, (byte) 8, posX >> 10, (posY >> 10) + 100, -2);
                                            bossPhase = 2;
                                        }
                                        break;
                                    case 8:
                                        if (getFrame() == 2) {
                                            spawnEffect(this, screen, (byte) 25, posX >> 10, (posY >> 10) + 30, -2);
                                            bossPhase = 2;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else if (bossPhase == 0 && timeNow - phaseStartTime > 4000L) {
                                int choice;
                                if ((choice = TextRenderer.random(3)) == 0) {
                                    keys = 32;
                                } else if (choice == 1) {
                                    keys = 8192;
                                    bossShotsLeft = 1;
                                } else if (choice == 2) {
                                    keys = 1024;
                                }
                                bossPhase = 1;
                            }
                            return keys;
                        }
                        // Other bosses: phase 0 runs the rule AI for 4000 units, phase 1 keeps
                        // using it until no attack window is open and 2000 units have passed, then
                        // action 13 plays with lock 5 and phase 2 runs the type's special below.
                        screen.maxTime = maxHealth;
                        screen.timeLeft = health;
                        if (bossPhase == 2) {
                            switch (unitType) {
                                case 3: {
                                    if (animationDone) {
                                        // The wave counter goes 1, 2, 0, 1, 2, so two gapped rows
                                        // of missiles are followed by one single large missile.
                                        bossWaveCounter++;
                                        bossWaveCounter = bossWaveCounter > 2 ? 0 : bossWaveCounter;
                                        if (bossWaveCounter < 2) {
                                            int gap = TextRenderer.random(4);
                                            for (int i = 0; i < 4; i++) {
                                                if (i != gap) {
                                                    spawnMissile(this, screen, (byte) 3, 100 + i * 40, 300, 0, -5);
                                                }
                                            }
                                        } else {
                                            spawnMissile(this, screen, (byte) 28, 140, 300, 0, -5);
                                        }
                                        bossPhase = 0;
                                        phaseStartTime = timeNow;
                                    }
                                    break;
                                }
                                case 4: {
                                    if (getAction() == 13) {
                                        int frame = getFrame();
                                        int offsetX = centerX >> 10;
                                        if (facing == 2) {
                                            offsetX = -offsetX;
                                        }
                                        // Action 13 fires on frames 4, 9 and 14; frame 14 also
                                        // advances the volley counter, which wraps from 4 to 0.
                                        if (frame == 4 || frame == 9 || frame == 14) {
                                            spawnEffect(this, screen, (byte) 12, (posX >> 10) + offsetX, posY >> 10,
                                                    facing == 2 ? 1 : -2);
                                            if (frame == 14) {
                                                bossVolleyCounter++;
                                                bossVolleyCounter = bossVolleyCounter > 4 ? 0 : bossVolleyCounter;
                                            }
                                        }
                                        // A counter of 0 sets it back to 1 and starts action 14;
                                        // these branches return early, so the phase reset at the
                                        // bottom does not run.
                                        if (bossVolleyCounter == 0) {
                                            bossVolleyCounter++;
                                            playAction(14, facing, true, false);
                                            actionLock = 3;
                                            return 0;
                                        }
                                        if (animationDone) {
                                            bossPhase = 0;
                                        }
                                        return 0;
                                    }
                                    if (getAction() == 14) {
                                        if (animationDone) {
                                            playAction(15, facing, true, true);
                                            actionLock = 5;
                                            alive = false;
                                            // Action 14 ends by hiding the boss (alive false) and
                                            // spawning four type-8 clones spaced 30000 apart,
                                            // starting 90000 left of the map's horizontal middle,
                                            // each set on the ground row below its column.
                                            for (int i = 0; i < 4; i++) {
                                                Sprite clone = new BattleUnit(null, null, (byte) 8, (byte) 0, (byte) 0, posX,
                                                        posY + 153600, screen.npcs);
                                                clone.playAction(15, 0, true, false);
                                                clone.actionLock = 2;
                                                clone.posX = (screen.levelMap.pixelWidth << 9) - 90000 + i * 30000;
                                                clone.posY = (groundRow[(clone.posX >> 10) / screen.levelMap.tileWidth] + 1) * screen.levelMap.tileHeight
                                                        << 10;
                                            }
                                        }
                                        return 0;
                                    }
                                    // The boss comes back with action 13 once fewer than two NPCs
                                    // remain.
                                    if (getAction() == 15 && screen.npcs.count < 2) {
                                        alive = true;
                                        playAction(13, facing, true, false);
                                        actionLock = 0;
                                        bossPhase = 0;
                                        phaseStartTime = timeNow;
                                    }
                                    return 0;
                                }
                                case 6:
                                    if (animationDone) {
                                        spawnEffect(this, screen, (byte) 8, posX >> 10, (posY >> 10) + 50, -2);
                                    }
                                    break;
                                case 7:
                                    // Frame 12 shakes the map and, if the player is on the ground,
                                    // passes -attack to takeDamage; on an upper region it also
                                    // drops the player through.
                                    if (getFrame() == 12) {
                                        screen.levelMap.shakeX = 5;
                                        screen.levelMap.shakeY = 5;
                                        screen.levelMap.shakeTime = 10;
                                        if (screen.player.onGround) {
                                            if (screen.player.region.index > 0) {
                                                screen.player.droppingThrough = true;
                                            }
                                            screen.player.takeDamage(-attack, true, this);
                                        }
                                    }
                                    break;
                                case 8: {
                                    int frame;
                                    if ((frame = getFrame()) != 13 && frame != 17) {
                                        break;
                                    }
                                    spawnEffect(this, screen, (byte) 20, posX >> 10, posY >> 10, -2);
                                    break;
                                }
                                default:
                                    break;
                            }
                            // Whatever the type, phase 2 ends when the animation finishes.
                            if (animationDone) {
                                bossPhase = 0;
                                phaseStartTime = timeNow;
                            }
                        } else if (bossPhase == 0) {
                            if (timeNow - phaseStartTime <= 4000L) {
                                return runAiRules();
                            }
                            bossPhase = 1;
                            phaseStartTime = timeNow;
                        } else if (bossPhase == 1) {
                            if (attacking || timeNow - phaseStartTime <= 2000L) {
                                return runAiRules();
                            }
                            phaseStartTime = timeNow;
                            bossPhase = 2;
                            playAction(13, facing, true, false);
                            actionLock = 5;
                        }
                    }
                }
                return 0;
            }
            int keys = 0;
            switch (unitType) {
                case 5: {
                    // Hovering unit that chases its target
                    affectedByGravity = false;
                    // hoverTick wraps to 0 after passing hoverPeriod.
                    hoverTick++;
                    hoverTick = hoverTick > hoverPeriod ? 0 : hoverTick;
                    int dx = 0;
                    int dy = 0;
                    // Chasing happens only while the target is known and this unit is vulnerable;
                    // otherwise dx and dy stay 0 and the unit keeps drifting at its current
                    // speeds.
                    if (hasTarget && vulnerable) {
                        int targetBottom = this.target.posY + this.target.height;
                        int offsetY = posY - targetBottom;
                        if (distanceBetween(this, this.target) > chaseDistance) {
                            // Vertical band: below a gap of -70960 to the target's bottom the unit
                            // accelerates by +100, above -10960 by -100; horizontally it
                            // accelerates by 150 to stay within 30000 of the target.
                            if (offsetY < -70960) {
                                dy = 100;
                            } else if (offsetY > -10960) {
                                dy = -100;
                            }
                            if (posX < this.target.posX - 30000) {
                                dx = 150;
                                facing = 5;
                            } else if (posX > this.target.posX + 30000) {
                                dx = -150;
                                facing = 2;
                            }
                            playAction(2, facing, false, true);
                            // While chasing, about 3 in 100 calls press attack.
                            if (TextRenderer.random(100) < 3) {
                                keys = 32;
                            }
                        }
                    }
                    // The old direction is kept so a reversal puffs particles at the trailing
                    // side.
                    boolean wasMovingLeft = moveSpeed < 0;
                    moveSpeed += dx;
                    if (moveSpeed < -4096) {
                        moveSpeed = -4096;
                    } else if (moveSpeed > 4096) {
                        moveSpeed = 4096;
                    }
                    jumpSpeed += dy;
                    if (jumpSpeed < -2048) {
                        jumpSpeed = -2048;
                    } else if (jumpSpeed > 2048) {
                        jumpSpeed = 2048;
                    }
                    // Speeds persist between calls and are clamped (±4096 across, ±2048 vertical),
                    // which gives the hover its inertia.
                    if (wasMovingLeft && moveSpeed > 0) {
                        spawnParticles(screen, (byte) 2, posX, posY + (height >> 1), 0, 512, 0, 0, 255);
                    } else if (!wasMovingLeft && moveSpeed < 0) {
                        spawnParticles(screen, (byte) 2, posX + width, posY + (height >> 1), 0, 512, 0, 0, 255);
                    }
                    if (jumpSpeed > 0 && TextRenderer.random(8) == 0) {
                        spawnParticles(screen, (byte) 2, posX + centerX, posY - 1024, 0, 512, 0, 0, 255);
                    }
                    jumpCharge = 1;
                    velocityX = moveSpeed;
                    velocityY = jumpSpeed;
                    // Facing right uses the frame sets five above the left-facing ones.
                    if (facing == 5 && frameSet < 5) {
                        frameSet += 5;
                    }
                    return keys;
                }
                default:
                    // Scans this unit's own list for same-kind allies in its region that lie
                    // between it and its target. At 0 with the target at 100 and allies at 30 and
                    // 60, alliesAhead becomes 2, allyAhead the one at 30, and nearestAllyDistance
                    // 30.
                    alliesAhead = 0;
                    if (canRetarget && hasTarget && screen.sceneMode == 0) {
                        ListNode allyNode = list.next;
                        allyAhead = null;
                        nearestAllyDistance = Integer.MAX_VALUE;
                        while (allyNode != null) {
                            BattleUnit ally = (BattleUnit) allyNode.value;
                            allyNode = allyNode.next;
                            if (ally != this && ally.kind == kind && ally.region != null && region.index == ally.region.index) {
                                int allyOffset = ally.posX - posX;
                                int targetOffset = this.target.posX - posX;
                                boolean between = false;
                                if (allyOffset > 0 && targetOffset > allyOffset || allyOffset < 0 && targetOffset < allyOffset) {
                                    between = true;
                                    alliesAhead++;
                                }
                                if (between && TextRenderer.abs(allyOffset) < nearestAllyDistance) {
                                    nearestAllyDistance = TextRenderer.abs(allyOffset);
                                    allyAhead = ally;
                                }
                            }
                        }
                    } else {
                        allyAhead = null;
                    }
                    return runAiRules();
            }
        }
        // Only stance 3 gets here, since every other stance returned above; it attacks whenever
        // the target is in range and otherwise routes toward the player.
        wantsAttack = inRange;
        updateRegion();
        Sprite player;
        // Needs a player with a resolved region and a link matrix; without them it returns 0.
        if ((player = screen.player) != null && player.region != null && screen.linkMatrix != null) {
            int keys = wantsAttack ? 32 : 0;
            // Same region, within aggroRange, and the player not knocked down: fight here instead
            // of routing.
            if (player.region.index == region.index && distanceBetween(this, player) <= aggroRange && !player.knockedDown) {
                if (wantsAttack) {
                    if (targetX < posX) {
                        facing = 2;
                    } else {
                        facing = 5;
                    }
                    // With an attack due, a target at or below this unit's height gets a plain
                    // attack; a target off gravity, or this unit knocked down, adds bit 0x4000.
                    if (targetY <= posY) {
                        return keys;
                    }
                    if (!this.target.affectedByGravity || knockedDown) {
                        return 0x4000 | keys;
                    }
                }
                // Otherwise it looks in screen.enemies for the nearest object in its region within
                // sightRange.
                ListNode propNode = screen.enemies.next;
                Sprite nearest = null;
                int nearestDistance = Integer.MAX_VALUE;
                while (propNode != null) {
                    Sprite prop = (Sprite) propNode.value;
                    propNode = propNode.next;
                    if (prop.region == null) {
                        prop.updateRegion();
                    }
                    int dist;
                    if (prop.region != null && prop.region.index == region.index
                            && (dist = distance(prop.posX - posX, prop.posY - posY)) < nearestDistance && dist <= sightRange) {
                        nearestDistance = dist;
                        nearest = prop;
                    }
                }
                // It acts on that object only at exactly the same posY: within attackRange it
                // faces it and attacks, else it steers with keepDistance while pressing attack.
                if (nearest != null && nearest.posY == posY) {
                    if (nearestDistance < attackRange) {
                        if (nearest.posX < posX) {
                            facing = 2;
                        } else {
                            facing = 5;
                        }
                        return 32;
                    }
                    return steerToward(nearest, true) | 0x20;
                }
                return 0;
            }
            // Outside the player's region or range, it steers toward the player and keeps any
            // attack bit.
            return steerToward(player, false) | keys;
        }
        return 0;
    }

    /**
     * Shared setup for player-side units, summons and high enemy types. It places a 27x46 box,
     * adds the unit to list, resolves its region and loads its animation. typeIndex 0 is the hero,
     * whose stats come from heroStats and heroSkills; any other type gets actionId -1.
     */
    private void init(byte variantCode, int x, int y, ListNode list, byte typeId) {
        this.list = list;
        this.typeIndex = typeId;
        affectedByGravity = true;
        statusFlags = GameScreen.defaultStatus;
        mirrored = true;
        shadowed = true;
        placeSprite((byte) 1, x, y, 27, 46, false);
        // The hero's revert call below reloads the normal form's sprite set and speeds.
        if (this.typeIndex == 0) {
            maxHealth = health = heroStats[this.typeIndex][0];
        }
        if (this.typeIndex == 0) {
            revert();
            maxHealth = heroStats[this.typeIndex][0];
            baseMaxHealth = maxHealth;
            short startMana = heroStats[this.typeIndex][3];
            mana = startMana;
            maxMana = startMana;
            manaCap = startMana;
            attack = baseAttack = heroStats[this.typeIndex][4];
            defense = heroStats[this.typeIndex][5];
            expNeeded = heroStats[this.typeIndex][6];
            accuracy = heroSkills[this.typeIndex][0];
            evasion = heroSkills[this.typeIndex][1];
            critRate = heroSkills[this.typeIndex][2];
        } else {
            // setAction with -1 only stores actionId and returns.
            setAction((byte) -1, -1);
        }
        if (this.typeIndex == 0) {
            solid = true;
        }
        list.insertBefore(this, null);
        updateRegion();
        // mapWidth << 9 is half the map width in fixed point, so units spawned in the left half
        // face right.
        if (posX < screen.mapWidth << 9) {
            facing = 5;
        }
        animated = true;
        int index;
        if ((index = TextRenderer.indexOf(Resources.spriteNames[this.typeIndex], Resources.names)) != -1 && Resources.animations[index] == null) {
            Resources.animations[index] = Resources.load(Resources.names[index]);
        }
        animationData = Resources.animations[index];
        playAction(1, facing, true, true);
        resetAnimation(true, false);
    }

    /**
     * Recomputes every hero stat as its base plus per-level steps (+100 health, +20 mana, +10
     * attack, +5 defense, evasion and accuracy, +3 crit). Level 3 gives base health + 300 and
     * expNeeded 24 + 450 + 27 = 501.
     */
    public final void setLevel(int newLevel) {
        expPool = 0;
        lastInputTime = timeNow;
        level = newLevel;
        health = maxHealth = heroStats[typeIndex][0] + 100 * level;
        baseMaxHealth = maxHealth;
        mana = maxMana = heroStats[typeIndex][3] + 20 * level;
        manaCap = maxMana;
        baseAttack = attack = heroStats[typeIndex][4] + 10 * level;
        defense = heroStats[typeIndex][5] + 5 * level;
        evasion = heroSkills[typeIndex][1] + 5 * level;
        critRate = heroSkills[typeIndex][2] + 3 * level;
        accuracy = heroSkills[typeIndex][0] + 5 * level;
        expNeeded = 24 + 50 * level * level + 9 * level;
        // instantKill must be set before refreshEquipment, which reads it; level 100 also fills
        // the experience bar.
        if (100 == newLevel) {
            instantKill = true;
            expPool = expNeeded;
        } else {
            Skill.clearSkills();
            instantKill = false;
            applyHeroSkin(false);
        }
        // refreshEquipment runs before Skill.initSkills, and health and mana are refilled after it
        // for the level-100 case.
        refreshEquipment();
        Skill.initSkills();
        if (instantKill) {
            health = maxHealth;
            mana = maxMana;
        }
    }

    /**
     * Resets the hero's items for the current instantKill setting and does nothing while
     * Item.catalog is null. With instantKill it adds levelled copies of two catalog weapons, one
     * to each of the first two bags; without it, it clears every bag, weapon slot and selection,
     * the skin, gold and all play counters.
     */
    public static void refreshEquipment() {
        if (Item.catalog != null) {
            if (instantKill) {
                Item weapon = Item.copy(Item.catalog[24], false);
                // levelUp runs once per bonus slot that is not -1, except the last slot, which the
                // loop stops before.
                for (int i = 0; i < weapon.bonusTypes.length - 1; i++) {
                    if (weapon.bonusTypes[i] != -1) {
                        weapon.levelUp(GameScene.current.player);
                    }
                }
                GameScreen.bags[0].add(weapon);
                GameScene.current.player.actionId = 0;
                GameScreen.selectEntity(weapon, true);
                Item secondWeapon = Item.copy(Item.catalog[29], false);
                for (int i = 0; i < secondWeapon.bonusTypes.length - 1; i++) {
                    if (secondWeapon.bonusTypes[i] != -1) {
                        secondWeapon.levelUp(GameScene.current.player);
                    }
                }
                GameScreen.bags[1].add(secondWeapon);
                GameScreen.selectEntity(secondWeapon, true);
                return;
            }
            for (int i = 0; i < GameScreen.bags.length; i++) {
                GameScreen.bags[i].clear();
            }
            GameScreen.primaryWeapon = null;
            GameScreen.secondaryWeapon = null;
            selectedItem = null;
            updateHeroSkin(null);
            gold = 0;
            itemsUsed = 0;
            kills = 0;
            deaths = 0;
            hits = 0;
            misses = 0;
            dodges = 0;
            crits = 0;
            bombsUsed = 0;
            heals = 0;
        }
    }

    /**
     * Adds one level without spending experience, with the same stat steps as levelUp, and stops
     * at 100.
     */
    public final void gainLevel() {
        if (level >= 100) {
            return;
        }
        level++;
        health = maxHealth += 100L;
        baseMaxHealth += 100L;
        manaCap += 20;
        mana = maxMana += 20;
        attack += 10;
        baseAttack += 10;
        defense += 5;
        evasion += 5;
        critRate += 3;
        accuracy += 5;
        expNeeded = 24 + 50 * level * level + 9 * level;
        // If the new level matches an unlock level, the matching map entry, offset by
        // ListLevel.mapOffset, is marked and a message is shown.
        for (int i = 0; i < ListLevel.unlockLevels.length; i++) {
            if (level == ListLevel.unlockLevels[i]) {
                ListLevel.mapStates[i + ListLevel.mapOffset] = 1;
                ListLevel.message = "新地图解锁！";
                ListLevel.showMessage = true;
                return;
            }
        }
    }

    /**
     * Spends expNeeded from expPool and adds one level. If enough experience is left, it repeats
     * on screen.player: level 1 with 400 experience pays 83 and reaches level 2 with 317, then
     * pays 242 and reaches level 3 with 75, which is short of 501.
     */
    public final void levelUp() {
        if (level >= 100) {
            return;
        }
        expPool -= expNeeded;
        lastInputTime = timeNow;
        level++;
        health = maxHealth += 100L;
        baseMaxHealth += 100L;
        manaCap += 20;
        mana = maxMana += 20;
        attack += 10;
        baseAttack += 10;
        defense += 5;
        evasion += 5;
        critRate += 3;
        accuracy += 5;
        expNeeded = 24 + 50 * level * level + 9 * level;
        spawnText((byte) 4, posX, posY, 0, -15, null);
        // The repeat runs before the unlock check below, and that check reads the static level.
        if (expPool >= expNeeded) {
            screen.player.levelUp();
        }
        for (int i = 0; i < ListLevel.unlockLevels.length; i++) {
            if (level == ListLevel.unlockLevels[i]) {
                ListLevel.mapStates[i + ListLevel.mapOffset] = 1;
                ListLevel.message = "新地图解锁！";
                ListLevel.showMessage = true;
                break;
            }
        }
        // GameScene.current.onLevelUp runs once for every call that got past the cap check.
        GameScene.current.onLevelUp();
    }

    /**
     * One frame for this unit: refresh timers, player upkeep, mode pulse, dash, sound and effect
     * frames, animation, knock-down recovery and facing. It then gets a key mask (AI, keyboard or
     * move-to-destination), runs the combo logic and the action rule table to pick an action, and
     * finally applies movement and applyInput.
     */
    public final void update() {
        // Landing restores the jump.
        if (jumpCharge == 0 && onGround) {
            jumpCharge = 1;
        }
        // Team 0 runs on screen.totalTime and other teams on screen.animClock, so the two sides
        // can run at different rates.
        if (team == 0) {
            timeNow = screen.totalTime;
        } else {
            timeNow = screen.animClock;
        }
        // Drop-through ends 100 units after it started, or as soon as the unit is knocked down.
        if (droppingThrough && (timeNow - dropStartTime > 100L || knockedDown)) {
            droppingThrough = false;
        }
        if (this == screen.player) {
            // After hintDelay without a hint, the combo counter sprite is reset, unless the screen
            // is locked.
            if (screen.comboCounter.attack > 0 && timeNow - hintShownAt > hintDelay && !screen.locked) {
                screen.comboCounter.attack = 0;
                screen.comboCounter.spriteOffsetX = 11;
                screen.comboCounter.spriteOffsetY = 15;
                screen.comboCounter.playAction(1, 5, true, false);
                screen.comboCounter.health = 500L;
            }
            // Mana regenerates 1% every two seconds
            long currentTimeMillis;
            // Uses the wall clock and a static timestamp. maxMana 250 gives steps of 2, but at 249
            // the step is cut to 1 so mana lands on 250; below 100 maxMana the step would be 0 and
            // becomes 1.
            if (mana < maxMana && (currentTimeMillis = System.currentTimeMillis()) - lastRegenTime > 2000L) {
                int regenAmount = maxMana / 100;
                if (mana + regenAmount > maxMana || regenAmount == 0) {
                    regenAmount = 1;
                }
                if ((mana += regenAmount) > maxMana) {
                    mana = maxMana;
                }
                lastRegenTime = currentTimeMillis;
            }
            // Tutorial gating: when the player's action and frame match the current step, a live
            // tutorial clears input and waits with a prompt, while a replay injects that step's
            // key mask and moves on. During a replay, keys are zeroed on every other frame.
            if ((screen.locked && screen.hasTarget && !screen.waiting || screen.tutorialReplay)
                    && screen.tutorialStep < GameScene.tutorialSteps.length) {
                if (getAction() == GameScene.tutorialSteps[screen.tutorialStep][0]) {
                    if (getFrame() == GameScene.tutorialSteps[screen.tutorialStep][1]) {
                        if (!screen.tutorialReplay) {
                            GameCanvas.keyState = 0;
                            screen.waiting = true;
                            screen.waitingInput = true;
                            screen.tutorialSprite.playAction(GameScene.tutorialSteps[screen.tutorialStep][2], 5, true, true);
                            return;
                        }
                        GameCanvas.keyState = GameCanvas.keyMasks[GameScene.tutorialSteps[screen.tutorialStep][2]];
                        if (GameScene.tutorialSteps[screen.tutorialStep][3] == 0) {
                            screen.dismissing = true;
                        }
                        screen.tutorialStep++;
                    } else if (screen.tutorialReplay) {
                        GameCanvas.keyState = 0;
                    }
                } else if (screen.tutorialReplay) {
                    GameCanvas.keyState = 0;
                }
            }
            // With the second weapon (actionId 1), the targetingFrames entries for the current
            // action and frame pick an area, a side rule and a collect-all rule, and every unit
            // found is struck.
            if (actionId == 1) {
                for (int i = 0; i < targetingFrames.length; i++) {
                    if (getAction() == targetingFrames[i][0] && getFrame() == targetingFrames[i][1]) {
                        byte area = targetingFrames[i][2];
                        boolean bothSides = targetingFrames[i][3] == 1;
                        boolean collectAll = targetingFrames[i][4] == 1;
                        ListNode candidates = null;
                        if (team == 0) {
                            candidates = screen.npcs;
                        } else if (team == 1) {
                            candidates = screen.playerList;
                        }
                        ListNode found;
                        // A team-0 unit retries against screen.enemies when the first search
                        // returns null.
                        if ((found = findTargets(area, bothSides, collectAll, candidates)) == null && team == 0) {
                            found = findTargets(area, bothSides, collectAll, screen.enemies);
                        }
                        ListNode node = null;
                        if (found != null) {
                            node = found.next;
                        }
                        for (; node != null; node = node.next) {
                            strike((Sprite) node.value);
                        }
                        // chainCounter survives only through action 36.
                        if (getAction() != 36) {
                            chainCounter = 0;
                        }
                        break;
                    }
                }
            }
        }
        // Slowed units move at 30/32 speed: 5000 becomes 4687.
        int speed = this.moveSpeed;
        if (isSlowed) {
            speed = speed * 30 / 32;
        }
        // Mode pulse: mode 1 lasts 10000 and others 5000, half of it spent rising. In a 5000 pulse
        // at 3750 elapsed, energy is (5000 - 3750) * 20 / 2500 = 10.
        if (mode != 0) {
            long sinceStart = GameScene.elapsedTime - modeStartTime;
            long sinceTick = GameScene.elapsedTime - lastTickTime;
            long sinceIdle = GameScene.elapsedTime - lastIdleTime;
            long duration = 5000L;
            if (mode == 1) {
                duration = 10000L;
            }
            long half = duration >> 1;
            // idleCount counts each 100-unit interval spent in the mode.
            if (sinceIdle > 100L) {
                lastIdleTime = GameScene.elapsedTime;
                idleCount++;
            }
            if (sinceTick > 30L) {
                lastTickTime = GameScene.elapsedTime;
                rotation = (short) ((rotation + 10) % 360);
                if (sinceStart <= half) {
                    energy++;
                    if (energy > 20) {
                        energy = 20;
                    }
                } else {
                    energy = (byte) (int) ((duration - sinceStart) * 20L / half);
                }
            }
            // When the pulse has run its length, setState returns the unit to mode 0.
            if (sinceStart > duration) {
                setState((byte) 0);
            }
        }
        if (team == 0) {
            timeNow = screen.totalTime;
        } else {
            timeNow = screen.animClock;
        }
        // Each dash entry has a start frame, an end frame and a velocity: the start frame sets the
        // velocity (shifted into fixed point and flipped when facing left) and the end frame stops
        // the unit.
        if (dashCounts[typeIndex] > 0) {
            for (int i = 0; i < dashCounts[typeIndex]; i++) {
                if (dashActions[typeIndex][i] == getAction()) {
                    if (getFrame() == dashFrames[typeIndex][i][0]) {
                        velocityX = dashFrames[typeIndex][i][2] << 10;
                        velocityX = facing == 5 ? velocityX : -velocityX;
                        velocityY = dashFrames[typeIndex][i][3] << 10;
                        dashActive = true;
                        dashAction = getAction();
                        break;
                    }
                    if (getFrame() == dashFrames[typeIndex][i][1]) {
                        velocityY = 0;
                        velocityX = 0;
                        dashActive = false;
                        break;
                    }
                }
            }
        }
        if (typeIndex < soundFrames.length && soundFrames[typeIndex] != null) {
            for (int i = 0; i < soundFrames[typeIndex].length; i++) {
                // frameTicks == 0 appears to gate these on the frame's first tick, so a sound
                // does not repeat while the frame is held.
                if (soundFrames[typeIndex][i][0] == getAction() && getFrame() == soundFrames[typeIndex][i][1] && frameTicks == 0) {
                    GameScreen.canvas.sfxTracks[soundFrames[typeIndex][i][2]].play();
                    break;
                }
            }
        }
        // Effect frames spawn an effect at a table offset, mirrored when the unit faces left.
        if (typeIndex < effectFrames.length && effectFrames[typeIndex] != null) {
            for (int i = 0; i < effectFrames[typeIndex].length; i++) {
                if (effectFrames[typeIndex][i][0] == getAction() && getFrame() == effectFrames[typeIndex][i][1]) {
                    int offsetX = facing == 5 ? effectFrames[typeIndex][i][2] : -effectFrames[typeIndex][i][2];
                    spawnEffect(this, screen, effectFrames[typeIndex][i][4], (posX >> 10) + offsetX,
                            (posY >> 10) + effectFrames[typeIndex][i][3], -2);
                    break;
                }
            }
        }
        // Advancing the animation sets animationDone; the player's finished animation also ends
        // screen.specialActive, releasing screen.waiting unless the screen is locked.
        if (animated) {
            animationDone = advanceAnimation();
            if (screen.specialActive && screen.player.animationDone) {
                screen.specialActive = false;
                if (!screen.locked) {
                    screen.waiting = false;
                }
            }
        }
        // gravityPaused comes from an air attack or a mid-air weapon switch; gravity returns when
        // that animation ends, except for bosses, which stay airborne.
        if (gravityPaused && animationDone) {
            gravityPaused = false;
            if (!isBoss) {
                affectedByGravity = true;
            }
        }
        // Knock-down recovery happens once the animation has ended and the unit has not moved
        // horizontally this frame.
        if (knockedDown && animationDone && posX == previousX) {
            if (onGround && velocityY < 0) {
                // On the ground with velocityY < 0: states 0 and 1 stand up (98) unless health is
                // gone, which gives state 3 and alive false; state 2 steps down to 1; state 3
                // removes an NPC or starts the player's death state.
                switch (knockState) {
                    case 0:
                    case 1:
                        knockedDown = false;
                        hitSource = null;
                        hitSourceIndex = -1;
                        knockState = 98;
                        if (health <= 0L) {
                            knockedDown = true;
                            knockState = 3;
                            alive = false;
                        }
                        break;
                    case 2:
                        knockState = 1;
                        hitSource = null;
                        hitSourceIndex = -1;
                        if (health <= 0L) {
                            knockState = 3;
                            alive = false;
                        }
                        break;
                    case 3:
                        if (this != screen.player) {
                            remove();
                            break;
                        }
                        screen.enterDeathState();
                        break;
                    default:
                        break;
                }
            } else if (isBoss || screen.sceneMode == 1) {
                // Bosses and scene mode 1 units get up without any ground check.
                knockedDown = false;
                knockState = 98;
                hitSource = null;
                hitSourceIndex = -1;
            }
        }
        // Facing follows actual horizontal movement only when the unit is free (not knocked down,
        // no lock, scene mode 0); a change sets turned and is applied through setFacing.
        turned = false;
        if (!knockedDown && actionLock == 0 && screen.sceneMode == 0) {
            if (posX - previousX > 0) {
                if (facing == 2) {
                    turned = true;
                }
                facing = 5;
            } else if (previousX - posX > 0) {
                if (facing == 5) {
                    turned = true;
                }
                facing = 2;
            } else {
                turned = false;
            }
        }
        if (turned) {
            setFacing(facing);
        }
        int keys = 0;
        // Units that are moving to a destination, frozen, knocked down or summoned, and all types
        // 12 and up, get no AI keys.
        boolean aiControlled = !movingToTarget && !frozen && !knockedDown && !isSummon && !screen.paused && unitType < 12;
        if (aiControlled) {
            keys = updateAi();
        } else if (movingToTarget && screen.state != 2) {
            // Move-to-destination: steps of speed toward destX, and arrival when the next step
            // reaches or passes it. posX 10000, destX 4000, speed 5000: 5000 is not past 4000,
            // then 0 is, so the unit arrives on the second step.
            actionLock = 0;
            int step = speed;
            int climb = this.jumpSpeed;
            boolean arrived = false;
            if (posX > destX) {
                step = -speed;
                if (posX + step <= destX) {
                    arrived = true;
                }
            } else if (posX + step >= destX) {
                arrived = true;
            }
            if (step > 0) {
                keys = 16;
            } else {
                keys = 8;
            }
            // Units off gravity also press up (2) or down (4) until one more step would reach
            // destY at their centre height.
            if (!affectedByGravity && !verticalReached) {
                if (posY + (height >> 1) < destY) {
                    if (posY + (height >> 1) + climb >= destY) {
                        verticalReached = true;
                    }
                    keys |= 2;
                } else {
                    int descend = -this.jumpSpeed;
                    if (posY + (height >> 1) + descend <= destY) {
                        verticalReached = true;
                    }
                    keys |= 4;
                }
            }
            // Arrival stops the unit and releases its effect slot.
            if (arrived) {
                movingToTarget = false;
                verticalReached = false;
                keys = 0;
                velocityY = 0;
                this.velocityX = 0;
                screen.releaseEffectSlot(targetSlot);
                targetSlot = -1;
            }
        }
        if (!frozen) {
            // Mask bits: 0x100 and 0x200 each count as up plus left or up plus right, 0x20 is
            // attack, 0x1000 special, 0x2000 weapon switch, 0x400 and 0x800 the two number keys, 4
            // down.
            boolean up = (keys & 0x302) != 0;
            boolean left = (keys & 0x108) != 0;
            boolean right = (keys & 0x210) != 0;
            boolean switchKey = (keys & 0x2000) != 0;
            boolean attackKey = (keys & 0x20) != 0;
            boolean down = (keys & 4) != 0;
            boolean jumpKey = (keys & 0x302) != 0;
            boolean specialKey = (keys & 0x1000) != 0;
            boolean num7Key = (keys & 0x400) != 0;
            boolean num9Key = (keys & 0x800) != 0;
            // The AI can return -1, which also counts as idle for the action rules.
            boolean idle = keys == 0 || keys == -1;
            // Holding up moves the sprite offset to the vertical axis, which triggerFrame reads as
            // aiming up.
            if (up) {
                spriteOffsetY = 10240;
                spriteOffsetX = 0;
            } else {
                spriteOffsetX = 10240;
                spriteOffsetY = 0;
            }
            // The combo chain row is actionId * 2, plus one when airborne: actionId 1 in the air
            // uses row 3.
            int chain = actionId << 1;
            if (!onGround) {
                chain++;
            }
            byte comboTable;
            // Combos run only for types with a combo table while inCombo is set and the unit is
            // not knocked down.
            if ((comboTable = comboTableIndex[typeIndex]) >= 0 && !knockedDown && inCombo) {
                // The queued step plays only once tryPlayAction accepts it; otherwise it stays
                // queued for a later frame.
                if (comboQueued) {
                    if (tryPlayAction(queuedAction, -1, facing, false, false)) {
                        currentAction = queuedAction;
                        actionLock = 1;
                        comboQueued = false;
                        comboIndex++;
                        Sprite.inputConsumed = false;
                    }
                } else {
                    // Within the chain, pressing attack queues the next entry.
                    if (comboIndex < comboChains[comboTable][chain].length - 1) {
                        if (attackKey) {
                            comboQueued = true;
                            queuedAction = comboChains[comboTable][chain][comboIndex + 1];
                        }
                    } else {
                        // Past the chain's end, branchStep counts from 0: a chain of length 3 at
                        // comboIndex 2 gives branch step 0.
                        int branchStep = comboIndex - comboChains[comboTable][chain].length + 1;
                        if (comboGroup != -1) {
                            if (branchStep < comboBranches[comboTable][comboGroup][0].length
                                    && (keys & GameCanvas.keyMasks[comboBranches[comboTable][comboGroup][0][branchStep]]) != 0) {
                                comboQueued = true;
                                queuedAction = comboBranches[comboTable][comboGroup][1][branchStep];
                            }
                        } else {
                            // With no group chosen yet, groups are tried in order and the search
                            // stops at the first whose first key is held.
                            int group = 0;
                            if (comboBranches[comboTable] != null) {
                                boolean done = false;
                                while (!done) {
                                    if ((keys & GameCanvas.keyMasks[comboBranches[comboTable][group][0][0]]) != 0) {
                                        comboGroup = group;
                                        comboQueued = true;
                                        queuedAction = comboBranches[comboTable][comboGroup][1][0];
                                        done = true;
                                    }
                                    group++;
                                    if (group > comboBranches[comboTable].length - 1) {
                                        done = true;
                                    }
                                }
                            }
                        }
                    }
                    // With nothing queued, the combo ends as soon as the animation finishes.
                    if (!comboQueued && animationDone) {
                        clearAttackState();
                    }
                }
            }
            // Action rule flags; a rule condition c >= 0 needs flag c, and a negative one needs
            // flag -c to be false.
            actionRuleFlags[1] = idle;
            actionRuleFlags[2] = left;
            actionRuleFlags[3] = up;
            actionRuleFlags[4] = down;
            actionRuleFlags[5] = jumpKey;
            actionRuleFlags[6] = attackKey;
            actionRuleFlags[7] = specialKey;
            actionRuleFlags[8] = switchKey;
            actionRuleFlags[9] = num7Key;
            actionRuleFlags[10] = num9Key;
            actionRuleFlags[11] = onGround;
            actionRuleFlags[12] = !onGround;
            actionRuleFlags[13] = knockedDown;
            actionRuleFlags[14] = actionId <= 0;
            actionRuleFlags[15] = inCombo;
            actionRuleFlags[16] = knockedDown && knockState == 0;
            actionRuleFlags[17] = knockState == 1;
            actionRuleFlags[18] = knockState == 2;
            actionRuleFlags[19] = right;
            actionRuleFlags[20] = contactFlag;
            actionRuleFlags[21] = !onGround && velocityY <= 0;
            actionRuleFlags[22] = !onGround && velocityY > 0;
            actionRuleFlags[23] = knockState == 99;
            actionRuleFlags[24] = knockState == 98;
            actionRuleFlags[25] = !airAttackUsed;
            actionRuleFlags[26] = knockState == 3;
            actionRuleFlags[27] = screen.specialActive;
            actionRuleFlags[28] = facing == 5;
            actionRuleFlags[29] = screen.sceneMode == 1;
            actionRuleFlags[30] = transformed;
            actionRuleFlags[31] = knockState == 3;
            actionRuleFlags[32] = screen.specialActive;
            actionRuleFlags[33] = facing == 5;
            boolean loop = false;
            boolean restart = true;
            // The first rule whose conditions all hold wins and gives the next action, loop,
            // restart and lock; if none matches, nextAction and nextLock keep their values from
            // before.
            if (actionRules != null && typeIndex < actionRules.length) {
                int length = actionRules[typeIndex].length;
                byte[][] conditions = actionRules[typeIndex];
                byte[][] results = actionResults[typeIndex];
                for (int i = 0; i < length; i++) {
                    boolean matched = true;
                    if (conditions[i] != null) {
                        int conditionCount = conditions[i].length;
                        for (int j = 0; j < conditionCount && matched; j++) {
                            byte condition = conditions[i][j];
                            if (condition >= 0) {
                                matched = matched & actionRuleFlags[condition];
                            } else {
                                matched = matched & !actionRuleFlags[-condition];
                            }
                            if (!matched) {
                                break;
                            }
                        }
                    }
                    if (!matched) {
                        continue;
                    }
                    nextAction = results[i][0];
                    loop = results[i][1] == 1;
                    restart = results[i][2] == 1;
                    nextLock = results[i][3];
                    break;
                }
                // A different action may start when the current lock is at most the new lock, or
                // when the animation has finished and is not held; replaying the same action needs
                // lock 4. With actionLock 2 and nextLock 1, the change waits for the animation to
                // end.
                boolean change = false;
                if (getAction() != nextAction) {
                    if (actionLock <= nextLock || animationDone && !holdAnimation) {
                        change = true;
                    }
                } else if (nextLock == 4) {
                    change = true;
                }
                if (change) {
                    boolean allowed = true;
                    wasTriggered = false;
                    if (!screen.locked && !screen.tutorialReplay && this == screen.player) {
                        boolean castOk = true;
                        // Passing 0 as lastUsed measures the cooldown from the epoch, so those
                        // actions are limited only by mana and skill level.
                        long currentTimeMillis = System.currentTimeMillis();
                        // Player only, outside tutorial locks. Entering one of these actions is
                        // refused when its skill lacks mana or is cooling down. Actions 12 and 36
                        // share firstSlotUsedAt, and 11 and 37 share secondSlotUsedAt, so they share
                        // one cooldown slot.
                        switch (nextAction) {
                            case 7:
                                castOk = trySkill(skills[1], 0L);
                                break;
                            case 8:
                                castOk = trySkill(skills[3], 0L);
                                break;
                            case 9:
                                castOk = trySkill(skills[2], 0L);
                                break;
                            case 11:
                                castOk = trySkill(skills[6], secondSlotUsedAt);
                                // A cooldown stamp is written only when the cast succeeds, so a
                                // refused cast does not restart the cooldown.
                                secondSlotUsedAt = castOk ? currentTimeMillis : secondSlotUsedAt;
                                break;
                            case 12:
                                castOk = trySkill(skills[0], firstSlotUsedAt);
                                firstSlotUsedAt = castOk ? currentTimeMillis : firstSlotUsedAt;
                                break;
                            case 32:
                                castOk = trySkill(skills[7], 0L);
                                break;
                            case 33:
                                castOk = trySkill(skills[8], 0L);
                                break;
                            case 36:
                                castOk = trySkill(skills[9], firstSlotUsedAt);
                                firstSlotUsedAt = castOk ? currentTimeMillis : firstSlotUsedAt;
                                break;
                            case 37:
                                castOk = trySkill(skills[13], secondSlotUsedAt);
                                secondSlotUsedAt = castOk ? currentTimeMillis : secondSlotUsedAt;
                                break;
                            case 53:
                                // Action 53 keeps its own stamp, lastCastAt, which applyInput also
                                // sets when a special starts.
                                castOk = trySkill(skills[14], lastCastAt);
                                lastCastAt = castOk ? currentTimeMillis : lastCastAt;
                                break;
                            default:
                                break;
                        }
                        allowed = castOk;
                    }
                    // A refused cast leaves the old action playing and wasTriggered false.
                    if (allowed) {
                        wasTriggered = true;
                        if (this == screen.player && !screen.locked && !screen.tutorialReplay) {
                            // Remove the buff of the skill that is ending
                            switch (currentAction) {
                                case 7:
                                    removeStat(skills[1].statType, skills[1].statValue);
                                    break;
                                case 8:
                                    removeStat(skills[3].statType, skills[3].statValue);
                                    break;
                                case 9:
                                    removeStat(skills[2].statType, skills[2].statValue);
                                    break;
                                case 11:
                                    removeStat(skills[6].statType, skills[6].statValue);
                                    break;
                                case 12:
                                    removeStat(skills[0].statType, skills[0].statValue);
                                    break;
                                case 32:
                                    removeStat(skills[7].statType, skills[7].statValue);
                                    break;
                                case 33:
                                    removeStat(skills[8].statType, skills[8].statValue);
                                    break;
                                case 36:
                                    removeStat(skills[9].statType, skills[9].statValue);
                                    break;
                                case 37:
                                    removeStat(skills[13].statType, skills[13].statValue);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The new action's lock replaces the old one, and inputConsumed is reset
                        // for it.
                        playAction(nextAction, facing, loop, restart);
                        currentAction = nextAction;
                        actionLock = nextLock;
                        Sprite.inputConsumed = false;
                    }
                }
                // When the chain's first action starts playing, combo mode begins: every key bit
                // except attack is cleared and the unit stops horizontally.
                if (!inCombo && comboTable >= 0 && getAction() == comboChains[comboTable][chain][0]) {
                    GameCanvas.keyState &= 0x20;
                    inCombo = true;
                    velocityX = 0;
                }
            }
        }
        // Contact flags last one frame.
        contactFlag = false;
        stepFlag = false;
        // A dash ends as soon as a different action plays.
        if (dashActive && getAction() != dashAction) {
            dashActive = false;
        }
        // Any lock above 1 breaks the combo.
        if (inCombo && actionLock > 1) {
            clearAttackState();
        }
        // With no keys the unit keeps its velocity for this move, then applyInput runs with an
        // empty mask.
        if (keys == 0) {
            moveBy(this.velocityX, velocityY);
            applyInput(0);
            // A knocked-down unit slides: its speed moves toward zero by friction each frame and
            // snaps to zero once within one friction step.
            if (knockedDown) {
                int slowdown = friction;
                if (this.velocityX > 0) {
                    slowdown = -slowdown;
                }
                this.velocityX += slowdown;
                if (TextRenderer.abs(this.velocityX) <= friction) {
                    this.velocityX = 0;
                }
                return;
            }
            // On the ground, not dashing, or off gravity, the unit stops; in scene mode 1 the
            // vertical motion stops too.
            if (!dashActive && onGround || !affectedByGravity) {
                this.velocityX = 0;
                if (screen.sceneMode == 1) {
                    velocityY = 0;
                }
            }
            return;
        }
        // Movement keys; down uses 0x304, so the diagonal-up bits also count as down here.
        boolean upKey = (keys & 0x302) != 0;
        boolean upHeld = (keys & 0x302) != 0;
        boolean downHeld = (keys & 0x304) != 0;
        boolean leftKey = (keys & 0x108) != 0;
        boolean rightKey = (keys & 0x210) != 0;
        // Drop-through uses the raw pressed-key bits copied in updateAi, not the key mask.
        boolean dropKey = (pressedKeys & 4) != 0;
        int previousVelocityX = this.velocityX;
        // Ground control needs lock 0; scene mode 1 has free vertical movement and no jumping.
        if (onGround) {
            if (actionLock == 0) {
                if (leftKey) {
                    this.velocityX = -speed;
                } else if (rightKey) {
                    this.velocityX = speed;
                } else {
                    this.velocityX = 0;
                }
                if (screen.sceneMode == 1) {
                    if (upHeld) {
                        velocityY = this.jumpSpeed;
                    } else if (downHeld) {
                        velocityY = -this.jumpSpeed;
                    } else {
                        velocityY = 0;
                    }
                } else {
                    // The up bits are cleared from the canvas state so a held key does not jump
                    // again on landing.
                    if (upKey) {
                        GameCanvas.keyState &= ~2;
                        GameCanvas.keyState &= ~0x100;
                        GameCanvas.keyState &= ~0x200;
                        if (jumpCharge > 0) {
                            jumpCharge = 0;
                            velocityY = this.jumpSpeed;
                        }
                        // A diagonal jump adds half speed: speed 5000 to the right becomes
                        // velocityX 7500.
                        if (leftKey || rightKey) {
                            int push = leftKey ? -speed >> 1 : speed >> 1;
                            this.velocityX += push;
                        }
                    } else {
                        jumpCharge = 1;
                    }
                    if (dropKey) {
                        int row = posY / tileHeight;
                        int column = posX / tileWidth;
                        // Dropping needs a row other than the column's ground row, so the bottom
                        // floor cannot be dropped through.
                        if (row != groundRow[column]) {
                            droppingThrough = true;
                            onGround = false;
                            dropStartTime = timeNow;
                            this.velocityX = 0;
                            velocityY = 0;
                        }
                    }
                }
            }
        } else if (actionLock == 0 && !droppingThrough) {
            // In the air the horizontal speed is 1.5 times: 5000 becomes 7500.
            if (leftKey) {
                this.velocityX = -(speed + (speed >> 1));
            } else if (rightKey) {
                this.velocityX = speed + (speed >> 1);
            } else {
                this.velocityX = 0;
            }
            if (!affectedByGravity) {
                if (upHeld) {
                    velocityY = this.jumpSpeed;
                } else if (downHeld) {
                    velocityY = -this.jumpSpeed;
                } else {
                    velocityY = 0;
                }
            } else if (upKey && !doubleJumped) {
                // One extra jump in the air, which also allows a new air attack.
                velocityY = this.jumpSpeed;
                doubleJumped = true;
                airAttackUsed = false;
            }
        }
        // The position moves with the resolved velocity before applyInput handles the action keys.
        moveBy(this.velocityX, velocityY);
        applyInput(keys);
        // A keyboard-driven unit reversing on the ground kicks up skid particles behind it.
        if (stance == 0 && onGround && (previousVelocityX < 0 && this.velocityX > 0 || previousVelocityX > 0 && this.velocityX < 0)) {
            spawnParticles(screen, (byte) 2, posX - this.velocityX + (facing == 2 ? centerX : centerX - 6144), posY, -this.velocityX / 2, 2048, 1, 1,
                    255);
        }
        // A transformed unit turning on the ground raises dust on the side it left; the return
        // only skips the second call.
        if (transformed && onGround && turned) {
            if (this.velocityX > 0) {
                spawnDust(screen, posX, posY, 20, 40, 169, 131, 79, 0, 0, 0, 10);
                return;
            }
            spawnDust(screen, posX + width, posY, 20, 40, 169, 131, 79, 0, 0, 0, 10);
        }
    }

    /**
     * Checks mana first, then the cooldown, then the skill level; the first two failures show a
     * message and a level-0 skill fails silently. Returns true only when all three pass, after
     * spending mana (unless instantKill) and applying the buff. With an 8-second cooldown and a
     * cast 5000 ms ago, the cast is refused.
     */
    private boolean trySkill(Skill skill, long lastUsed) {
        long currentTimeMillis = System.currentTimeMillis();
        short cooldown = skill.cooldown;
        boolean used = false;
        if (mana < skill.manaCost) {
            showText(posX, posY, labelOffset, "蓝不够");
        } else if (currentTimeMillis - lastUsed < cooldown * 1000) {
            showText(posX, posY, labelOffset, "技能冷却中");
        } else if (skill.level > 0) {
            // At level 100 casting costs nothing but still applies the buff.
            if (!instantKill) {
                mana -= skill.manaCost;
            }
            applyStat(skill.statType, skill.statValue);
            used = true;
        }
        return used;
    }

    /**
     * Returns the display text for a buff type used by applyStat: types 2 to 5 pass the value
     * through TextRenderer.formatPercent, and unknown types give an empty string.
     */
    public static String describeBuff(int type, int value) {
        String result = "";
        switch (type) {
            case 0:
                result = "攻击力:+" + value;
                break;
            case 1:
                result = "防御力+" + value;
                break;
            case 2:
                result = "命中率+" + TextRenderer.formatPercent(value);
                break;
            case 3:
                result = "暴击率+" + TextRenderer.formatPercent(value);
                break;
            case 4:
                result = "闪避+" + TextRenderer.formatPercent(value);
                break;
            case 5:
                result = "攻击力:+" + TextRenderer.formatPercent(value);
                break;
            case 6:
                result = "子弹时间持续时间+" + value;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Adds a buff. Types 2 to 4 are stored in thousandths, so 5000 adds 5. Type 5 scales attack by
     * value/1000: attack 200 with 150 becomes 230.
     */
    public final void applyStat(int type, int value) {
        switch (type) {
            case 0:
                attack += value;
                baseAttack += value;
                break;
            case 1:
                defense += value;
                break;
            case 2:
                accuracy += value / 1000;
                break;
            case 3:
                critRate += value / 1000;
                break;
            case 4:
                evasion += value / 1000;
                break;
            case 5:
                attack += attack * value / 1000;
                baseAttack += baseAttack * value / 1000;
                break;
            case 6:
                screen.bulletTimeEnergy += value;
                break;
            default:
                break;
        }
    }

    /**
     * Undoes applyStat with the same arguments; callers must pass the same type and value that
     * were applied.
     */
    public final void removeStat(int type, int value) {
        switch (type) {
            case 0:
                attack -= value;
                baseAttack -= value;
                break;
            case 1:
                defense -= value;
                break;
            case 2:
                accuracy -= value / 1000;
                break;
            case 3:
                critRate -= value / 1000;
                break;
            case 4:
                evasion -= value / 1000;
                break;
            case 5: {
                // Type 5 divides by (1000 + value)/1000 and rounds up when anything is left over.
                // Attack 201 with 150 became 231; 231000 / 1150 = 200 with a remainder, so the
                // result is 201 again. The remainder comes from attack alone, and baseAttack is
                // rounded the same way.
                int remainder = attack * 1000 % (value + 1000);
                attack = attack * 1000 / (value + 1000);
                baseAttack = baseAttack * 1000 / (value + 1000);
                // Round up if the division left a remainder
                if (0 != remainder) {
                    attack++;
                    baseAttack++;
                }
                break;
            }
            case 6:
                screen.bulletTimeEnergy -= value;
                break;
            default:
                break;
        }
    }

    /**
     * Leaves combo mode and clears the queued step and combo index; comboGroup is not reset here.
     */
    private void clearAttackState() {
        inCombo = false;
        comboQueued = false;
        comboIndex = 0;
        queuedAction = comboIndex;
    }

    /**
     * Brings the unit back at full health and mana, standing, with mode 2 (a 5000-long pulse) and
     * the player's bullet-time energy cleared.
     */
    public final void respawn() {
        currentSprite = spriteSet[facing == 2 ? 0 : 1];
        frameIndex = 0;
        solid = true;
        variant = 0;
        knockState = 98;
        knockedDown = false;
        alive = true;
        // pendingAction is -1 after any setAction, so action 0 is chosen only when it was set to 0
        // elsewhere.
        if (pendingAction == 0) {
            setAction((byte) 0, -1);
        } else {
            setAction(actionId, pendingAction);
        }
        holdAnimation = false;
        velocityY = 0;
        velocityX = 0;
        setState((byte) 2);
        if (this == screen.player) {
            screen.bulletTimeEnergy = 0;
        }
        // Stance-3 units also drop their linked unit.
        if (stance == 3) {
            linkedUnit = null;
        }
        health = maxHealth;
        mana = maxMana;
    }

    public final void stand() {
        playAction(1, facing, true, true);
    }

    /**
     * Switches the hero to its transformed form: off gravity, with new speeds, sprite set 31, a
     * 60x43 box, muzzle offset 27 and the menu flag on. revert undoes each of these.
     */
    public final void transform() {
        transformed = true;
        // The sprite made here is drawn by drawHud while transformed.
        screen.shopSprite = new Sprite("object_7");
        centerX = width >> 1;
        moveSpeed = 8500;
        jumpSpeed = 7500;
        frameSet = typeIndex;
        onGround = false;
        affectedByGravity = false;
        velocityY = 0;
        velocityX = 0;
        screen.hasMenu = true;
        loadSpriteSet((byte) 31);
        currentSprite = spriteSet[1];
        frameIndex = 0;
        frameDelay = 70L;
        muzzleOffset = 27;
        // Size in fixed point: 61440 >> 10 = 60 and 44032 >> 10 = 43 whole units; centerX is
        // recomputed after the resize.
        width = 61440;
        height = 44032;
        centerX = width >> 1;
        skinIndex = 7;
    }

    /**
     * Restores the normal form: gravity, hero speeds from heroStats, sprite set 32, a 30x46 box
     * and muzzle offset 22; init calls it for the hero, and it notifies
     * GameScene.current.onTransformEnd.
     */
    public final void revert() {
        transformed = false;
        centerX = width >> 1;
        frameSet = 0;
        affectedByGravity = true;
        screen.hasMenu = false;
        moveSpeed = heroStats[typeIndex][1];
        jumpSpeed = heroStats[typeIndex][2];
        GameScene.current.onTransformEnd();
        loadSpriteSet((byte) 32);
        currentSprite = spriteSet[1];
        frameIndex = 0;
        frameDelay = 70L;
        muzzleOffset = 22;
        width = 30720;
        height = 47104;
        centerX = width >> 1;
        skinIndex = 0;
    }

    /**
     * Builds the absolute hit box from the current frame's box data, shifted into fixed point. The
     * top and bottom edges are negated into offsets from posY. A frame without box data leaves a
     * zero-size box at the position.
     */
    public final void updateHitBox() {
        int top = 0;
        int bottom = 0;
        int right = 0;
        int left = 0;
        if (animated && animationData.boxes[getFrameId()] != null) {
            left = 0 + (getBoxEdge(0) << 10);
            right = 0 + (getBoxEdge(2) << 10);
            top = 0 - (getBoxEdge(3) << 10);
            bottom = 0 - (getBoxEdge(1) << 10);
        }
        hitLeft = posX + left;
        hitRight = posX + right;
        hitTop = posY + top;
        hitBottom = posY + bottom;
    }

    /**
     * Two kind-1 sprites use the inherited test; any other pair tests other's box against this
     * unit's hit box with strict bounds, so touching edges do not count.
     */
    public final boolean collidesWith(Sprite other) {
        if (kind == 1 && other.kind == 1) {
            return super.collidesWith(other);
        }
        // A zero-width or zero-height hit box, from a frame without box data, never hits.
        if (hitRight != hitLeft && hitBottom != hitTop) {
            if (other.boxRight > hitLeft && other.boxLeft < hitRight && other.boxBottom > hitTop && other.boxTop < hitBottom) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Type-16 bosses (kind 12) draw a white line from the top of the screen down to their centre.
     */
    public final void drawOverlay(Graphics graphics, int x, int y) {
        if (kind == 12 && unitType == 16) {
            graphics.setColor(16777215);
            graphics.drawLine(x + (width >> 10) / 2, 0, x + (width >> 10) / 2, y - (height >> 10) / 2);
        }
    }

    /**
     * Draws one skill icon with a shade over the share still cooling down, and its label once
     * ready. fill is 16 times the percent of cooldown elapsed: 2500 ms into a 5-second cooldown
     * gives 50%, so fill is 8 and the top 8 rows are shaded.
     */
    private void drawSkillSlot(Graphics graphics, int x, int y, int iconIndex, int labelFrame, long lastUsed, int cooldown) {
        long currentTimeMillis = System.currentTimeMillis();
        Resources.icons[7][iconIndex].draw(graphics, x, y);
        int elapsed = (int) (currentTimeMillis - lastUsed);
        int fill;
        // A zero cooldown is always shown as ready.
        if (cooldown == 0) {
            fill = 16;
        } else {
            fill = 16 * (elapsed * 100 / (cooldown * 1000)) / 100;
        }
        // Any fill outside 0 to 16 counts as ready.
        if (fill > 16 || fill < 0) {
            fill = 16;
        }
        // Darken the part of the icon that is still cooling down
        graphics.setClip(x - 5, y, 240, 16 - fill);
        drawIcon(graphics, x, y, 16);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (fill == 16) {
            drawPart(graphics, GameScreen.uiSprite.animationData, labelFrame * 5, 0, x + 7, y, false, false);
        }
    }

    /**
     * Sets facing for some boss types, tracks HUD changes and slides the HUD, then, for stance 0
     * only, draws the potion slot, three skill slots, the experience, health and mana bars, the
     * weapon panel, ammo and level.
     */
    public final void drawHud(Graphics graphics, int x, int y) {
        // Types 13, 14 and 15 are given facing 0 and type 17 facing 2.
        if (stance == 4) {
            if (unitType != 15 && unitType != 13 && unitType != 14) {
                if (unitType != 16 && unitType == 17) {
                    facing = 2;
                }
            } else {
                facing = 0;
            }
        }
        // The bonus is added to the score only while screen.state is below 4 and not 3.
        long score = scoreBase + (screen.state < 4 && screen.state != 3 ? scoreBonus : 0L);
        // Health scaled to 0 to 255 for the bar and the change check.
        int healthLevel = (int) (health * 255L / maxHealth);
        if (this == screen.player) {
            if (lastScore != score || lastHealthLevel != healthLevel || lastFlags != statusFlags || lastAction != actionId) {
                redrawNeeded = true;
            }
            lastAction = actionId;
            lastScore = score;
            lastHealthLevel = healthLevel;
            lastFlags = statusFlags;
            if (transformed) {
                screen.shopSprite.draw(graphics, x, y, false, false, false);
            }
        }
        // Slide the HUD out after three seconds without input
        if (timeNow - lastInputTime > 3000L) {
            if (hudOffset < -36) {
                return;
            }
            hudOffset -= 3;
        } else if (hudOffset < 0) {
            hudOffset += 3;
        }
        // This test reduces to stance == 0.
        if (stance != 2 && stance != 4 && stance == 0) {
            drawFrame(GameScreen.uiSprite.animationData, graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - hudOffset, 1, -1, 0, false, false);
            Resources potionFrame = Resources.icons[7][4];
            int slotY = GameCanvas.screenHeight - 27;
            Item potion = (Item) GameScreen.bags[3].get(0);
            if (potion != null) {
                potionFrame.draw(graphics, GameScreen.originX + 47, GameScreen.originY + 133 - hudOffset);
                int slotX = GameScreen.originX + 47;
                // The potion slot uses a 5-second cooldown from Item.lastUsedAt, the same gap
                // applyInput requires between potions.
                drawSkillSlot(graphics, slotX, slotY - hudOffset, 4, 36, Item.lastUsedAt, 5);
                int pad = 0;
                // Counts below 10 are shifted right by 5 pixels.
                if (potion.count < 10) {
                    pad = 5;
                }
                Resources.drawNumber(graphics, GameScreen.uiSprite.animationData, 70, new StringBuffer().append("").append(potion.count).toString(), slotX + 5 + pad,
                        slotY + 9 - 2 - hudOffset, 1, 5);
            }
            // The skill slots follow the weapon: the primary shows slots 0, 6 and 14, the
            // secondary 9, 13 and 14.
            if (GameScene.current.player.actionId == 0) {
                firstSlotSkill = skills[0];
                secondSlotSkill = skills[6];
                thirdSlotSkill = skills[14];
            } else if (GameScene.current.player.actionId == 1) {
                firstSlotSkill = skills[9];
                secondSlotSkill = skills[13];
                thirdSlotSkill = skills[14];
            }
            int slotX = GameScreen.originX - 61;
            if (firstSlotSkill != null && firstSlotSkill.level > 0) {
                int icon = firstSlotSkill.iconId;
                short cooldown = firstSlotSkill.cooldown;
                drawSkillSlot(graphics, slotX, slotY - hudOffset, icon, 33, firstSlotUsedAt, cooldown);
            }
            if (secondSlotSkill != null && secondSlotSkill.level > 0) {
                int skillX = GameScreen.originX - 41;
                int icon = secondSlotSkill.iconId;
                short cooldown = secondSlotSkill.cooldown;
                drawSkillSlot(graphics, skillX, slotY - hudOffset, icon, 34, secondSlotUsedAt, cooldown);
            }
            if (thirdSlotSkill != null && thirdSlotSkill.level > 0) {
                int skillX = GameScreen.originX + 27;
                int icon = thirdSlotSkill.iconId;
                short cooldown = thirdSlotSkill.cooldown;
                drawSkillSlot(graphics, skillX, slotY - hudOffset, icon, 35, thirdSlotUsedAt, cooldown);
            }
            // The bar is 130 pixels wide, with the experience ratio first scaled to 0 to 255 and
            // rounded: 40 of 83 gives 122, then (122 * 130 + 127) >> 8 = 62 pixels.
            int expBarWidth = expPool * 255 / expNeeded * 130 + 127 >> 8;
            graphics.setColor(65280);
            graphics.fillRect((GameCanvas.screenWidth >> 1) - 65, GameCanvas.screenHeight - 7 - hudOffset, expBarWidth, 4);
            drawFrame(GameScreen.uiSprite.animationData, graphics, 0, hudOffset, 3, -1, 0, false, false);
            if (healthLevel < 0) {
                healthLevel = 0;
            }
            if (healthLevel > 255) {
                healthLevel = 255;
            }
            // Health and mana bars are 73 pixels wide: level 128 gives (128 * 73 + 127) >> 8 = 36
            // pixels.
            graphics.setClip(47, 21 + hudOffset, healthLevel * 73 + 127 >> 8, 5);
            Resources.icons[13][0].draw(graphics, 47, 21 + hudOffset);
            int manaLevel;
            if ((manaLevel = mana * 255 / maxMana) < 0) {
                manaLevel = 0;
            }
            if (manaLevel > 255) {
                manaLevel = 255;
            }
            graphics.setClip(41, 26 + hudOffset, manaLevel * 73 + 127 >> 8, 5);
            Resources.icons[14][0].draw(graphics, 41, 26 + hudOffset);
            // While a weapon-switch animation plays, it is drawn in place of the weapon panel
            // until it finishes.
            if (GameScreen.switchAnimPending) {
                if (GameScreen.uiSprite.animationDone) {
                    GameScreen.switchAnimPending = false;
                } else {
                    GameScreen.uiSprite.draw(graphics, GameCanvas.screenWidth, 0, false, false, false);
                }
            } else {
                drawFrame(GameScreen.uiSprite.animationData, graphics, GameCanvas.screenWidth, hudOffset, 6, -1, 0, false, false);
                if (selectedItem != null) {
                    Resources.icons[7][selectedItem.iconIndex].draw(graphics, GameCanvas.screenWidth - 30, 9);
                }
            }
            drawFrame(GameScreen.uiSprite.animationData, graphics, 140, hudOffset, 180, -1, -1, false, false);
            Resources.drawNumber(graphics, GameScreen.sprEffect.animationData, 11, new StringBuffer().append("").append(ammo).toString(), 140, hudOffset + TextRenderer.lineHeight, 1, 15);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The level number is not drawn in scene type 1.
            if (GameScene.sceneType != 1) {
                Resources.drawText(graphics, new StringBuffer().append("").append(level).toString(), 16, 34 + hudOffset, 1);
            }
            screen.paintOverlay(graphics);
        }
        if (!active) {
            return;
        }
    }

    /**
     * Handles keys that do not change velocity: shot bursts, and for the player the potion, the
     * special, bullet time and weapon switching, then the attack key.
     */
    private void applyInput(int keys) {
        long now = this.timeNow;
        // A running burst advances every 100 units. Action set 19 fires at the second-to-last
        // entry of burstFrames and ends after the last; the others fire at step 2 and end at step
        // 4.
        if ((actionId >= 8 && actionId <= 17 || actionId == 19) && burstFrame != -1 && now - animStart > 100L) {
            animStart = now;
            burstFrame++;
            if (actionId == 19) {
                if (burstFrame >= burstFrames.length) {
                    burstFrame = -1;
                } else if (burstFrame == burstFrames.length - 2) {
                    triggerFrame();
                }
            } else if (burstFrame >= 4) {
                burstFrame = -1;
            } else if (burstFrame == 2) {
                triggerFrame();
            }
        }
        if (this == screen.player) {
            // Bit 0x4000 drinks the first potion if 5000 ms have passed since the last one; the
            // bit is cleared so one press uses one potion.
            if (!knockedDown && (keys & 0x4000) != 0) {
                Item potion = (Item) GameScreen.bags[3].get(0);
                if (potion != null && 5000L <= System.currentTimeMillis() - Item.lastUsedAt) {
                    potion.use(1, 3, 0);
                }
                lastInputTime = this.timeNow;
                GameCanvas.keyState &= ~0x4000;
            }
            // wasTriggered is kept only while no menu is open or the pending option belongs to
            // this team.
            wasTriggered = wasTriggered && (!screen.hasMenu || screen.pendingOption == team);
            // The special needs the last action change to have been allowed, the unit on the
            // ground and not knocked down, and no special already active.
            if ((keys & 0x1000) != 0 && screen.sceneMode == 0) {
                if (wasTriggered && onGround && !knockedDown && !screen.specialActive) {
                    lastInputTime = this.timeNow;
                    screen.specialActive = true;
                    screen.waiting = true;
                    lastCastAt = this.timeNow;
                    screen.objectSprite.playAction(1, 5, true, false);
                    GameCanvas.keyState &= ~0x1000;
                    // With no option pending and at least 100 bullet-time energy, team 0 starts
                    // bullet time; pressing again while it is this team's option ends it.
                    if (screen.pendingOption == -1) {
                        if (team == 0 && screen.bulletTimeEnergy >= 100) {
                            setState((byte) 0);
                            screen.pendingOption = (byte) team;
                            screen.hasMenu = true;
                            screen.bulletTimeActive = true;
                        } else {
                            screen.pendingOption = -1;
                        }
                    } else if (screen.pendingOption == team) {
                        screen.endBulletTime();
                    }
                }
            } else if (screen.sceneMode == 0 && (keys & 0xc00) != 0) {
                // The two number keys start a special without touching bullet time.
                GameCanvas.keyState &= ~0x400;
                GameCanvas.keyState &= ~0x800;
                if (wasTriggered && onGround && !knockedDown && !screen.specialActive) {
                    lastInputTime = this.timeNow;
                    screen.specialActive = true;
                    screen.waiting = true;
                    screen.objectSprite.playAction(1, 5, true, false);
                }
            } else if ((keys & 0x2000) != 0) {
                // Switch between the two weapons, swapping their cooldown timers
                if (actionLock <= 0 && !screen.switchLocked) {
                    lastInputTime = this.timeNow;
                    if (actionId <= 0) {
                        primaryFirstSlotUsedAt = firstSlotUsedAt;
                        primarySecondSlotUsedAt = secondSlotUsedAt;
                        firstSlotUsedAt = secondaryFirstSlotUsedAt;
                        secondSlotUsedAt = secondarySecondSlotUsedAt;
                        GameScreen.uiSprite.playAction(53, 5, true, false);
                        GameScreen.selectEntity(GameScreen.primaryWeapon, false);
                        setAction((byte) 1, -1);
                        GameScreen.selectEntity(selectedItem = GameScreen.secondaryWeapon, true);
                    } else {
                        secondaryFirstSlotUsedAt = firstSlotUsedAt;
                        secondarySecondSlotUsedAt = secondSlotUsedAt;
                        firstSlotUsedAt = primaryFirstSlotUsedAt;
                        secondSlotUsedAt = primarySecondSlotUsedAt;
                        GameScreen.uiSprite.playAction(52, 5, true, false);
                        GameScreen.selectEntity(GameScreen.secondaryWeapon, false);
                        setAction((byte) 0, -1);
                        GameScreen.selectEntity(selectedItem = GameScreen.primaryWeapon, true);
                    }
                    // Switching in mid-air freezes the unit until the switch animation ends.
                    if (!onGround && affectedByGravity) {
                        gravityPaused = true;
                        affectedByGravity = false;
                        velocityY = 0;
                        velocityX = 0;
                    }
                    GameScreen.switchAnimPending = true;
                }
                // The attack and switch bits are cleared so a held key does not repeat the switch.
                GameCanvas.keyState &= ~0x20;
                GameCanvas.keyState &= ~0x2000;
            }
        }
        // Releasing attack moves swingState from 2 to 3; in any other swing state the release
        // resets actionStarted and returns without the reset below.
        if ((keys & 0x20) == 0) {
            if (swingState != 2) {
                actionStarted = false;
                return;
            }
            swingState = 3;
        } else {
            // In scene mode 1 the attack bit is used up on each press, so holding it does not
            // repeat.
            if (screen.sceneMode == 1) {
                GameCanvas.keyState &= ~0x20;
            }
            if (actionLock < 2) {
                lastInputTime = this.timeNow;
                // One air attack per jump: it stops the unit and pauses gravity until the
                // animation ends.
                if (!onGround && !airAttackUsed && affectedByGravity) {
                    gravityPaused = true;
                    airAttackUsed = true;
                    affectedByGravity = false;
                    velocityY = 0;
                    velocityX = 0;
                }
            }
        }
        // Animation counters reset unless a swing is in progress.
        if (resetAnimOnIdle && swingState != 2) {
            animCount = 0;
            animStep = 0;
        }
    }

    /**
     * Computes the spawn height from animCount plus muzzleOffset, adding the height when aiming up
     * and converting to whole units.
     */
    private void triggerFrame() {
        int offsetY = animCount + muzzleOffset;
        if (spriteOffsetY > 0) {
            offsetY = offsetY + height >> 10;
        }
        int shotY = offsetY + (posY >> 10);
        if (actionId == 19) {
            spawnEffect(this, screen, ((byte[]) null)[actionId], posX + width >> 10, shotY, 0);
            return;
        }
        // The player's shotIndex alternates 1, 2, 1, 2.
        if (this == screen.player) {
            shotIndex %= 2;
            shotIndex++;
        }
    }

    /**
     * Finds vulnerable, living units in source, skipping kind 1, that lie in one of five areas. It
     * returns either every hit (collectAll) or one chosen hit, or one per side. The list is new
     * and may be empty; null is returned only for a null source.
     */
    private ListNode findTargets(int area, boolean bothSides, boolean collectAll, ListNode source) {
        if (source == null) {
            return null;
        }
        ListNode results = new ListNode();
        ListNode cur = source.next;
        Sprite picked = null;
        Sprite pickedRight = null;
        while (cur != null) {
            Sprite candidate = (Sprite) cur.value;
            cur = cur.next;
            if (candidate.kind != 1 && candidate.vulnerable && candidate.alive) {
                boolean hit = false;
                boolean pick = false;
                switch (area) {
                    // Area 0: a horizontal band within 60 units vertically and more than 15 units
                    // away horizontally, on the facing side unless bothSides is set.
                    case 0:
                        if (TextRenderer.abs(candidate.posY - posY) < 60 * 1024
                                && TextRenderer.abs(candidate.posX - posX) > 15 * 1024) {
                            if (bothSides) {
                                hit = true;
                            } else if (facing == 2 && posX > candidate.posX) {
                                hit = true;
                            } else if (facing == 5 && posX < candidate.posX) {
                                hit = true;
                            }
                        }
                        break;
                    // Area 1: within 30 units horizontally and more than 50 above posY in raw
                    // fixed-point units.
                    case 1:
                        if (TextRenderer.abs(candidate.posX - posX) < 30 * 1024
                                && candidate.posY > posY + 50) {
                            hit = true;
                        }
                        break;
                    // Area 2: within 20 units horizontally and below this unit.
                    case 2:
                        if (TextRenderer.abs(candidate.posX - posX) < 20 * 1024
                                && candidate.posY < posY) {
                            hit = true;
                        }
                        break;
                    // Area 3: feet within 20 units of each other, or candidates whose bottom is
                    // higher, with the same side rule.
                    case 3:
                        if (posY + height - (candidate.posY + candidate.height) < 20 * 1024) {
                            if (bothSides) {
                                hit = true;
                            } else if (facing == 2 && posX > candidate.posX) {
                                hit = true;
                            } else if (facing == 5 && posX < candidate.posX) {
                                hit = true;
                            }
                        }
                        break;
                    // Area 4: more than 20 units below this unit, with the same side rule.
                    case 4:
                        if (posY - candidate.posY > 20 * 1024) {
                            if (bothSides) {
                                hit = true;
                            } else if (facing == 2 && posX > candidate.posX) {
                                hit = true;
                            } else if (facing == 5 && posX < candidate.posX) {
                                hit = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (hit) {
                    if (collectAll) {
                        results.insertBefore(candidate, null);
                    } else {
                        pick = true;
                    }
                }
                // With bothSides, area 0 keeps the nearest candidate on each side; other areas
                // pick nothing in that case.
                if (pick) {
                    if (bothSides) {
                        // Keep the nearest target on each side
                        if (area == 0) {
                            if (candidate.posX < posX) {
                                if (picked == null || picked.posX < candidate.posX) {
                                    picked = candidate;
                                }
                            } else if (pickedRight == null || pickedRight.posX > candidate.posX) {
                                pickedRight = candidate;
                            }
                        }
                        continue;
                    }
                    // The first hit is kept; later ones replace it in area 0 when nearer
                    // horizontally, and in areas 1 and 2 when farther vertically.
                    if (picked == null) {
                        picked = candidate;
                        continue;
                    }
                    switch (area) {
                        case 0:
                            if (TextRenderer.abs(posX - candidate.posX) < TextRenderer.abs(posX - picked.posX)) {
                                picked = candidate;
                            }
                            break;
                        case 1:
                        case 2:
                            if (TextRenderer.abs(posY - candidate.posY) > TextRenderer.abs(posY - picked.posY)) {
                                picked = candidate;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        if (picked != null) {
            results.insertBefore(picked, null);
        }
        if (pickedRight != null) {
            results.insertBefore(pickedRight, null);
        }
        return results;
    }

    /**
     * Sets the action set; -1 only records it. Other values clear pendingAction, reset the swing
     * and animation counters and load the loop flag from actionLoops.
     */
    public final void setAction(byte newAction, int spawnMode) {
        actionId = newAction;
        if (newAction == -1) {
            return;
        }
        pendingAction = -1;
        this.spawnMode = spawnMode;
        swingState = 0;
        animCount = 0;
        animStep = 0;
        loopsAction = actionLoops[newAction];
        actionStarted = false;
    }

    /**
     * Buys from the shop tab in GameScreen.shopTab. Returns 102 when bought, 94 when gold is short
     * (and flags an ad), and 132 when the potion stack is already full.
     */
    public static int buyItem(Item shopItem, int quantity, boolean confirmed) {
        // Misc items (shop type 2) are copied with keepStack set; the bought item's type then
        // comes from the shop tab, not from shopItem.
        boolean keepStack = false;
        if (shopItem.type == 2) {
            keepStack = true;
        }
        Item bought = Item.copy(shopItem, keepStack);
        Item existing = null;
        bought.type = (byte) GameScreen.shopTab;
        bought.count = 1;
        bought.owned = true;
        bought.equipped = false;
        // All eight bonus slots start empty (-1).
        for (int i = 0; i < 8; i++) {
            bought.bonusTypes[i] = -1;
        }
        if (bought.type == 0) {
            bought.price = Item.weaponPrices[bought.itemId][9];
        } else if (bought.type == 1) {
            bought.price = Item.armorPrices[bought.itemId][9];
        } else if (bought.type == 2) {
            bought.price = Item.miscPrices[bought.itemId][0];
        } else if (bought.type == 3) {
            // Potions fill a stack up to 10: an existing stack of 7 with price 20 buys 3 for 60
            // and is set to 10.
            quantity = 10;
            for (int i = 0; i < GameScreen.bags[3].size(); i++) {
                if (((Item) GameScreen.potionBag.get(i)).iconIndex == bought.iconIndex) {
                    existing = (Item) GameScreen.potionBag.get(i);
                    quantity = 10 - existing.count;
                    break;
                }
            }
        }
        // Weapons and armour take one unit but are charged price * quantity.
        int cost = bought.price * quantity;
        if (gold >= cost) {
            switch (bought.type) {
                case 0:
                    bought.count = 1;
                    GameScreen.firstItemList.add(bought);
                    break;
                case 1:
                    bought.count = 1;
                    GameScreen.secondItemList.add(bought);
                    break;
                case 2:
                    GameScreen.thirdItemList.add(bought);
                    break;
                default:
                    // A full stack (quantity 0) is refused before any gold is taken.
                    if (quantity == 0) {
                        return 132;
                    }
                    if (existing != null) {
                        existing.count = 10;
                    } else {
                        bought.count = quantity;
                        GameScreen.potionBag.add(bought);
                    }
                    break;
            }
            gold -= cost;
            return 102;
        }
        GameScreen.isAdShown = true;
        return 94;
    }

    /**
     * Sells the whole stack at half price, rounded down per unit: price 45 with 3 items gives 22 *
     * 3 = 66 gold. Returns 103 when sold, 130 for items not owned or bound, and -1 for null.
     */
    public static int sellItem(Item item, int index) {
        if (item == null) {
            return -1;
        }
        int count = item.count;
        if (item.owned && !item.bound) {
            if (item.count < count) {
                return -1;
            }
            gold += item.price / 2 * count;
            item.count -= count;
            // The entry at index in the current tab's bag is removed once its count is 0 or less.
            if (((Item) GameScreen.bags[GameScreen.shopTab].get(index)).count <= 0) {
                GameScreen.bags[GameScreen.shopTab].remove(index);
            }
            return 103;
        }
        return 130;
    }

    /**
     * null or a negative weaponKind picks the unarmed skin, a weaponKind of 0 or more picks the
     * armed skin, and item types above 1 leave the skin as it is.
     */
    public static void updateHeroSkin(Item item) {
        if (item == null) {
            applyHeroSkin(true);
            return;
        }
        if (item.type > 1) {
            return;
        }
        if (item.weaponKind >= 0) {
            applyHeroSkin(false);
            return;
        }
        if (item.weaponKind < 0) {
            applyHeroSkin(true);
        }
    }

    /**
     * Swaps palette 2 of the hero animation named "mc" between the armed and unarmed skins held by
     * GameScene.
     */
    private static void applyHeroSkin(boolean unarmed) {
        int index = TextRenderer.indexOf("mc", Resources.names);
        if (!unarmed) {
            Resources.animations[index].palettes[2] = GameScene.armedSkin;
            return;
        }
        Resources.animations[index].palettes[2] = GameScene.unarmedSkin;
    }
}
