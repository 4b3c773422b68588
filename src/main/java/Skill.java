/*
 * Holds one character skill's data and upgrade rules, plus shared skill tables and a key-guided
 * hint sequence. loadSkillData reads fixed-size tables from /skill.dat into the arrays the static
 * block allocates, then initSkills fills each empty BattleUnit.skills slot from the table row
 * named by that slot's type index. levelUp checks prerequisites, player level and two cost tables,
 * charges both costs, then loads the new level's effect row. Separately, loadHints reads hint
 * groups; while active is set, consumeKeyMask lets through only the current hint's key and
 * renderHint blinks its text.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Skill {

    /**
     * Ranges from 0 to 20: levelUp refuses at 20, charges cost column level + 1 and loads effect
     * row level - 1.
     */
    public byte level = 0; //技能等级
    public int typeId = 0; //技能类型id
    public int iconId = 0;
    public String name = "技能";
    public int requiredLevel = 1;
    public String description = "技能说明";
    public String usage = "如何使用";
    public String attribute = "技能属性：必杀技";
    /**
     * Copied from kinds in initSkills; a value of 2 makes levelUp swap the player's stat bonus on
     * each upgrade.
     */
    private int kind = -1;

    /*
     * 前置技能需求
     */
    public int[][] prerequisites = new int[2][2];
    /*
     * 效果
     */
    public int statType = 0;
    /**
     * statType and statValue come from columns 0 and 1 of the current effect row, manaCost from
     * column 2 and cooldown from column 3.
     */
    public int statValue = 0;
    public int manaCost = 0;
    public short cooldown = 0;  //冷却（秒）
    /*
     * 按键引导提示是否进行中
     */
    public static boolean active = false;

    private static int groupCount = 0;

    /**
     * Holds only the size of the group loadHints last read.
     */
    private static int itemCount = 0;

    /**
     * Index of the current hint group; it advances once per completed group and goes back to 0 in
     * loadHints.
     */
    private static int groupIndex = 0;

    /**
     * Position within the current group; it returns to 0 when the group completes.
     */
    private static int itemIndex = 0;

    private static int[][] hintIds = null;
    private static int[][] hintKeyIndices = null;

    private static String[][] hintTexts = null;

    /**
     * Counts frames for renderHint's blink. It only counts on frames where GameScreen.blinkOn is
     * false, wraps from 15 to 0, and the hint draws while it is 5 to 14.
     */
    private static int blinkTimer = 0;

    /**
     * Passed to the scene's updateState when a hint group completes; -1 means none has been
     * selected.
     */
    public static int selectedSkill = -1;

    /**
     * Stream layout: an int group count, then for each group an int item count followed, for each
     * item, by an int id, an int key index and a UTF string. A truncated stream throws IOException
     * and leaves the arrays partly filled.
     */
    public static void loadHints(final DataInputStream dis) throws IOException {
        // Each load (every level loads them) shows the groups from the first again.
        groupIndex = 0;
        groupCount = dis.readInt();
        hintIds = new int[groupCount][];
        hintKeyIndices = new int[groupCount][];
        hintTexts = new String[groupCount][];
        for (int i = 0; i < groupCount; i++) {
            itemCount = dis.readInt();
            hintIds[i] = new int[itemCount];
            hintKeyIndices[i] = new int[itemCount];
            hintTexts[i] = new String[itemCount];
            for (int j = 0; j < itemCount; j++) {
                hintIds[i][j] = dis.readInt();
                hintKeyIndices[i][j] = dis.readInt();
                hintTexts[i][j] = dis.readUTF();
            }
        }
    }

    /*
     * 引导进行中只放行当前提示要求的按键
     */
    public static int consumeKeyMask(final int n) {
        // With no guide running, or no hints loaded, every key bit passes unchanged.
        if (!active || hintKeyIndices == null) {
            return n;
        }
        if (null == hintKeyIndices[groupIndex]) {
            return n;
        }
        final int allowedKeys;
        // The required key is stored as an index into GameCanvas.keyMasks. Only the bits of that
        // key pass through, and itemIndex advances only when they match. On the group's last item
        // the next group is selected and the hint closes. handleCancel runs before the selected
        // skill's action key is handled.
        if ((allowedKeys = (n & GameCanvas.keyMasks[hintKeyIndices[groupIndex][itemIndex]])) != 0 && ++itemIndex == hintKeyIndices[groupIndex].length) {
            groupIndex++;
            active = false;
            GameScene.current.handleCancel();
            itemIndex = 0;
            GameScene.current.updateState(Skill.selectedSkill);
        }
        // Gives 0 when the input misses the required key, so the caller sees no key at all.
        // Example: with key index 1 the mask is 256; input 256|2 returns 256 and advances the
        // item, while input 2 alone returns 0.
        return allowedKeys;
    }

    /*
     * 闪烁绘制当前引导提示
     */
    public static void renderHint(final Graphics graphics) {
        if (!active || hintTexts == null) {
            return;
        }
        final int boxWidth = GameCanvas.screenWidth - 2;
        final int boxHeight = 3 + TextRenderer.lineHeight;
        if (!GameScreen.blinkOn && ++Skill.blinkTimer == 15) {
            Skill.blinkTimer = 0;
        }
        if (Skill.blinkTimer < 5) {
            return;
        }
        // Draws a full-width box at y 40, one text line plus 3 pixels tall, and centres the
        // current item's text horizontally with its bottom on the box's lower edge.
        TextRenderer.drawRect(graphics, 1, 40, boxWidth, boxHeight, 0, 16777215);
        TextRenderer.drawText(graphics, hintTexts[groupIndex][itemIndex], GameCanvas.screenWidth >> 1, 40 + TextRenderer.lineHeight + 3, 33, 0, 13421568);
    }

    public Skill() {
    }

    /**
     * Both ids pass through a byte cast, so values above 127 wrap around, for example 200 becomes
     * -56.
     */
    public Skill(final int id) {
        this.iconId = (byte) id;
        this.typeId = (byte) id;
    }

    /**
     * Returns 0 on success, -4 at maximum level, -1 for a missing prerequisite, too low a player
     * level or no cost row matching requiredLevel, -2 for too little gold and -3 for too little
     * itemsUsed. With BattleUnit.instantKill set, only the maximum-level and cost-row checks apply
     * and nothing is charged.
     */
    public final int levelUp() {
        if (level >= 20) {
            return -4;//已经满级
        }
        if (!BattleUnit.instantKill) {
            for (int i = 0; i < prerequisites.length; ++i) {
                int n;
                // A prerequisite id of -1 marks an unused slot; other ids are 1-based indices into
                // BattleUnit.skills.
                if ((n = prerequisites[i][0]) != -1 && BattleUnit.skills[n - 1].level < prerequisites[i][1]) {
                    return -1; //前置技能等级不够
                }
            }
            if (BattleUnit.level < requiredLevel) {
                GameScreen.endGameFlag = true;
                return -1;
            }
        }
        // The cost row is the one whose column 0 equals requiredLevel; columns 1 to 20 hold the
        // price of reaching levels 1 to 20. Example: at level 3, column 4 is charged, level
        // becomes 4 and effect row 3 is loaded.
        for (int i = 0; i < 5; ++i) {
            if (Skill.costTable[i][0] == requiredLevel) {
                if (!BattleUnit.instantKill) {
                    if (BattleUnit.gold < Skill.costTable[i][level + 1]) {
                        return -2; //金钱不够
                    }
                    if (BattleUnit.itemsUsed < Skill.secondaryCostTable[i][level + 1]) {
                        return -3;
                    }
                    // Both charges come only after both checks pass, so a failed upgrade takes
                    // nothing.
                    BattleUnit.gold -= Skill.costTable[i][level + 1];
                    BattleUnit.itemsUsed -= Skill.secondaryCostTable[i][level + 1];
                }
                ++level;
                // For kind 2 the old level's bonus is removed before the new row overwrites
                // statType and statValue, and then the new bonus is applied; at level 1 there is
                // no earlier bonus to remove.
                if (2 == kind && !BattleUnit.instantKill && level > 1) {
                    GameScene.current.player.removeStat(statType, statValue);
                }
                cooldown = Skill.effectTable[typeId][level - 1][3]; //冷却
                manaCost = Skill.effectTable[typeId][level - 1][2]; //耗蓝
                statType = Skill.effectTable[typeId][level - 1][0];
                statValue = Skill.effectTable[typeId][level - 1][1];
                if (2 == kind && !BattleUnit.instantKill) {
                    GameScene.current.player.applyStat(statType, statValue);
                }
                return 0;
            }
        }
        return -1;
    }

    private static int[] typeIndices; //技能类型编号
    public static final int[] iconIds;
    public static final String[] skillNames;
    public static final int[] requiredLevels;
    public static final String[] descriptions;
    public static final String[] usages;
    public static final String[] attributes;
    private static int[] kinds;
    public static final int[][][] prerequisiteTable; //前提技能
    public static final int[][] costTable;
    public static final int[][] secondaryCostTable;
    public static final short[][][] effectTable;

    /**
     * Sections are read in fixed order: 15 short type indices, 15 icon ints, then names, required
     * levels, descriptions, usages and attributes, 15 each, then 15 kinds, 15×2 prerequisite
     * pairs, 5×21 secondary costs, 5×21 costs and 15×20×4 effect shorts. A short file throws
     * IOException.
     */
    public static void loadSkillData() throws IOException {
        final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/skill.dat"));
        for (int i = 0; i < 15; i++) {
            typeIndices[i] = dataInputStream.readShort();
        }
        for (int i = 0; i < 15; i++) {
            iconIds[i] = dataInputStream.readInt();
        }
        for (int i = 0; i < 15; i++) {
            skillNames[i] = dataInputStream.readUTF();
        }
        for (int i = 0; i < 15; i++) {
            requiredLevels[i] = dataInputStream.readInt();
        }
        for (int i = 0; i < 15; i++) {
            descriptions[i] = dataInputStream.readUTF();
        }
        for (int i = 0; i < 15; i++) {
            Skill.usages[i] = dataInputStream.readUTF();
        }
        for (int i = 0; i < 15; i++) {
            Skill.attributes[i] = dataInputStream.readUTF();
        }
        for (int i = 0; i < 15; i++) {
            Skill.kinds[i] = dataInputStream.readInt();
        }
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 2; j++) {
                Skill.prerequisiteTable[i][j][0] = dataInputStream.readInt();
                Skill.prerequisiteTable[i][j][1] = dataInputStream.readInt();
            }
        }
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 21; j++) {
                Skill.secondaryCostTable[i][j] = dataInputStream.readInt();
            }
        }
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 21; j++) {
                Skill.costTable[i][j] = dataInputStream.readInt();
            }
        }
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 20; j++) {
                for (int k = 0; k < 4; k++) {
                    Skill.effectTable[i][j][k] = dataInputStream.readShort();
                }
            }
        }
        initSkills();
        dataInputStream.close();
    }

    /**
     * Emptying the slots makes the next initSkills rebuild every skill at level 0.
     */
    public static void clearSkills() {
        for (int i = 0; i < 15; ++i) {
            BattleUnit.skills[i] = null;
        }
    }

    /*
     * 　初始化人物技能
     */
    public static void initSkills() {
        for (int i = 0; i < 15; ++i) {
            // Only null slots are filled, so existing skills keep their levels. Type indices are
            // 1-based, so slot i reads table row typeIndices[i] - 1; icon ids are stored 1-based
            // too, hence the second - 1.
            if (null == BattleUnit.skills[i]) {
                (BattleUnit.skills[i] = new Skill()).typeId = typeIndices[i] - 1; //通过技能编号对应到技能类型编号
                BattleUnit.skills[i].iconId = iconIds[typeIndices[i] - 1] - 1;
                BattleUnit.skills[i].name = Skill.skillNames[typeIndices[i] - 1]; //技能名称
                BattleUnit.skills[i].requiredLevel = Skill.requiredLevels[typeIndices[i] - 1];
                BattleUnit.skills[i].description = Skill.descriptions[typeIndices[i] - 1]; //技能描述
                BattleUnit.skills[i].usage = Skill.usages[typeIndices[i] - 1]; //技能使用
                BattleUnit.skills[i].attribute = Skill.attributes[typeIndices[i] - 1];
                BattleUnit.skills[i].kind = Skill.kinds[typeIndices[i] - 1]; //2: passive
                // Assigns a reference, so the skill shares this array with prerequisiteTable.
                BattleUnit.skills[i].prerequisites = Skill.prerequisiteTable[typeIndices[i] - 1]; //前提技能和需要等级
            }
        }
        // With instantKill, each of the 15 skills gets 20 levelUp calls and reaches level 20 at no
        // cost, provided a cost row matches its requiredLevel. This includes skills that already
        // existed.
        if (BattleUnit.instantKill) {
            for (int j = 0; j < 15; ++j) {
                for (int k = 0; k < 20; ++k) {
                    BattleUnit.skills[j].levelUp();
                }
            }
        }
    }

    static {
        // These sizes fix what loadSkillData reads: 15 skills, 5 cost rows of 21 columns, and 20
        // effect levels of 4 values each.
        Skill.typeIndices = new int[15];
        iconIds = new int[15];
        skillNames = new String[15];
        requiredLevels = new int[15];
        descriptions = new String[15];
        usages = new String[15];
        attributes = new String[15];
        Skill.kinds = new int[15];
        prerequisiteTable = new int[15][2][2];
        costTable = new int[5][21];
        secondaryCostTable = new int[5][21];
        effectTable = new short[15][20][4];
    }
}
