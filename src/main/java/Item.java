import java.io.DataInputStream;
import java.io.IOException;

/**
 * An item in a bag or a shop: a sword (type 0), a gun (1), a soul stone (2) or a potion (3). The
 * statics hold the item tables: names, prices, the catalog of fixed items (20 to 29 are the god
 * weapons of /fuckGodWeapon.dat) and the drop, gift and boss box tables.
 */
public class Item {

    public int itemId = 0;
    public int type = 0;
    public int variant = 0;
    public int count = 1;
    public int price = 0;
    public short specialIndex = -1;
    public boolean isNew = false;
    public boolean usable = false;
    public boolean sellable = true;
    public boolean equipped = false;
    public boolean owned = false;
    public boolean bound = false;
    public boolean canLevelUp = false;
    public boolean hasOpenSlot = false;
    public String name = "";

    public int level = 0;
    public int quality = 0;
    public int requiredLevel = 0;
    public int attack = 0;
    public int defense = 0;
    public int magicAttack = 0;
    public int magicDefense = 0;
    public int speed = 0;
    public int luck = 0;
    public int hpBonus = 0;
    public int mpBonus = 0;
    public int hitRate = 0;
    public int dodgeRate = 0;
    public int critRate = 0;
    public int fireResist = 0;
    public int iceResist = 0;
    public int thunderResist = 0;
    public int strength = 0;
    public int agility = 0;
    public int moveSpeedBonus = 0;
    public int attackSpeedBonus = 0;
    public int attackPower = 0;
    public int defensePower = 0;
    public int effectType = 0;
    public int effectValue = 0;
    public int percent = 0;
    public byte iconIndex = 0;
    public int weaponKind = 0;
    public int tier = 0;
    public int displayValue = 0;

    // Eight upgrade rows (type -1 is none) and three soul stone sockets.
    public int[] bonusTypes = new int[8];
    public int[] bonusValues = new int[8];
    public Item[] sockets = new Item[3];
    public boolean[] socketActive = new boolean[3];

    public static String[] primaryNames;
    public static String[] secondaryNames;
    public static String[] primaryRareNames;
    public static String[] secondaryRareNames;
    public static String[] otherNames;
    public static String[] uniqueNames = new String[0];
    public static String[] descriptions = new String[0];
    public static String[] effectNames;
    public static String[] bonusNames;
    public static int[][] weaponPrices;
    public static int[][] armorPrices;
    public static int[][] miscPrices;
    public static int[][] primaryLevelTable;
    public static int[][] secondaryLevelTable;
    public static Item[] catalog = null;
    public static int[][] dropTable;
    public static int[][] gifts;
    public static int[][] bossBoxes;
    public static long lastUsedAt = 0L;

    public Item() {
        for (int i = 0; i < bonusTypes.length; i++) {
            // Every row starts at -1, so a new item has no upgrade rows.
            bonusTypes[i] = -1;
        }
    }

    public Item(int itemId, byte type, int variant, int count) {
        this();
        this.itemId = itemId;
        this.type = type;
        this.variant = variant;
        this.count = count;
        // Potions share the HUD potion icon 4; the others show their type's icon.
        iconIndex = type == 3 ? 4 : type;
        // variant is a soul stone's effect value, whose effect is its id, and a potion's percent,
        // so an item read back from a save keeps its effect.
        if (type == 2) {
            effectType = itemId;
            effectValue = variant;
        } else if (type == 3) {
            percent = variant;
        }
    }

    /**
     * The name and price tables. Ids 0 to 9 name swords and guns, soul stones are named by their
     * effect (0 to 13).
     */
    public static void init() {
        effectNames = new String[]{"吸血", "吸魔", "掉宝率", "经验增加", "暴击率", "掉钱量", "掉魂率", "攻击", "防御", "命中率", "闪避率", "暴击率", "血量", "蓝量"};
        bonusNames = new String[]{"防御", "血量", "暴击", "闪避", "蓝量", "命中", "攻击"};
        primaryNames = new String[10];
        secondaryNames = new String[10];
        weaponPrices = new int[10][10];
        armorPrices = new int[10][10];
        for (int i = 0; i < 10; i++) {
            primaryNames[i] = "剑" + (i + 1);
            secondaryNames[i] = "枪" + (i + 1);
            for (int j = 0; j < 10; j++) {
                // The price depends only on the first index: (i + 1) x 100, so row 2 costs 300 in
                // every column.
                weaponPrices[i][j] = (i + 1) * 100;
                armorPrices[i][j] = (i + 1) * 100;
            }
        }
        // The rare tables are the same arrays as the normal ones, so a write to one shows in the
        // other.
        primaryRareNames = primaryNames;
        secondaryRareNames = secondaryNames;
        // Soul stone names are indexed by effect id: the effect name plus a suffix.
        otherNames = new String[effectNames.length];
        miscPrices = new int[effectNames.length][1];
        for (int i = 0; i < effectNames.length; i++) {
            otherNames[i] = effectNames[i] + "魂石";
            miscPrices[i][0] = 500;
        }
        primaryLevelTable = new int[8][25];
        secondaryLevelTable = new int[8][25];
    }

    /**
     * int n, then n catalog items: UTF name, UTF description, ints type, itemId, quality,
     * requiredLevel, attack, defense, price, then eight bonus type and value pairs. Entries from
     * 20 on are the god weapons: their specialIndex is i + 80, which names them uniqueNames[i].
     */
    public static void loadGodWeapons(DataInputStream in) throws IOException {
        int n = in.readInt();
        catalog = new Item[n];
        uniqueNames = new String[n];
        descriptions = new String[n];
        for (int i = 0; i < n; i++) {
            uniqueNames[i] = in.readUTF();
            descriptions[i] = in.readUTF();
            int type = in.readInt();
            // The record holds type before itemId. The item starts with variant 0 and count 1.
            Item item = new Item(in.readInt(), (byte) type, 0, 1);
            item.quality = in.readInt();
            item.requiredLevel = in.readInt();
            item.attack = in.readInt();
            item.defense = in.readInt();
            item.price = in.readInt();
            for (int j = 0; j < 8; j++) {
                item.bonusTypes[j] = in.readInt();
                item.bonusValues[j] = in.readInt();
            }
            item.name = uniqueNames[i];
            // For example, entry 25 gets specialIndex 105; entries 0 to 19 get -1.
            item.specialIndex = (short) (i < 20 ? -1 : i + 80);
            catalog[i] = item;
        }
    }

    // int n, then n boxes of five ints.
    public static void loadBossBoxes(DataInputStream in) throws IOException {
        // The first int is the box count; every box has exactly five ints.
        bossBoxes = new int[in.readInt()][5];
        for (int i = 0; i < bossBoxes.length; i++) {
            for (int j = 0; j < 5; j++) {
                bossBoxes[i][j] = in.readInt();
            }
        }
    }

    // Before a save is read: the name tables and the god weapons that its items are named from.
    public static void reset() throws IOException {
        // Cleared so that the last potion time from before does not carry into the newly read
        // save.
        lastUsedAt = 0L;
        init();
        // The path is absolute, from the root of the application resources.
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/fuckGodWeapon.dat"));
        loadGodWeapons(in);
        in.close();
    }

    public static Item copy(Item src, boolean keepCount) {
        // The constructor derives effectType, effectValue and percent from variant; the copied
        // fields below then overwrite them. With keepCount false the copy has a count of 1.
        Item item = new Item(src.itemId, (byte) src.type, src.variant, keepCount ? src.count : 1);
        item.price = src.price;
        item.specialIndex = src.specialIndex;
        item.isNew = src.isNew;
        item.usable = src.usable;
        item.sellable = src.sellable;
        item.equipped = src.equipped;
        item.owned = src.owned;
        item.bound = src.bound;
        item.name = src.name;
        item.level = src.level;
        item.quality = src.quality;
        item.requiredLevel = src.requiredLevel;
        item.attack = src.attack;
        item.defense = src.defense;
        item.magicAttack = src.magicAttack;
        item.magicDefense = src.magicDefense;
        item.speed = src.speed;
        item.luck = src.luck;
        item.hpBonus = src.hpBonus;
        item.mpBonus = src.mpBonus;
        item.hitRate = src.hitRate;
        item.dodgeRate = src.dodgeRate;
        item.critRate = src.critRate;
        item.fireResist = src.fireResist;
        item.iceResist = src.iceResist;
        item.thunderResist = src.thunderResist;
        item.strength = src.strength;
        item.agility = src.agility;
        item.moveSpeedBonus = src.moveSpeedBonus;
        item.attackSpeedBonus = src.attackSpeedBonus;
        item.effectType = src.effectType;
        item.effectValue = src.effectValue;
        item.percent = src.percent;
        item.iconIndex = src.iconIndex;
        item.weaponKind = src.weaponKind;
        item.tier = src.tier;
        for (int i = 0; i < 8; i++) {
            item.bonusTypes[i] = src.bonusTypes[i];
            item.bonusValues[i] = src.bonusValues[i];
        }
        for (int i = 0; i < 3; i++) {
            // The sockets refer to the same stone Items as src, so a stone changed through one
            // item changes in both.
            item.sockets[i] = src.sockets[i];
            item.socketActive[i] = src.socketActive[i];
        }
        return item;
    }

    // value is the attack of a sword or gun and the effect value of a soul stone, whose itemId is
    // its effect.
    public static Item create(int value, int itemId, int level, int quality, int price, int type) {
        // Swords and guns get variant 0. Any other type gets value, so the constructor sets a
        // stone's effectValue or a potion's percent.
        Item item = new Item(itemId, (byte) type, type == 0 || type == 1 ? 0 : value, 1);
        item.level = level;
        item.quality = quality;
        item.price = price;
        if (type == 0) {
            item.attack = value;
            item.name = primaryNames[itemId];
        } else if (type == 1) {
            item.attack = value;
            item.name = secondaryNames[itemId];
        } else {
            // Every type other than 0 and 1 is named from otherNames, so itemId must be an effect
            // id from 0 to 13.
            item.name = otherNames[itemId];
        }
        return item;
    }

    // A potion that heals percent of the maximum health.
    public static Item createBasic(int percent, int itemId, int count, int price) {
        Item item = new Item(itemId, (byte) 3, percent, count);
        item.price = price;
        item.name = "回复药";
        return item;
    }

    public static Item generate(int type, int quality, int itemId, int value) {
        return create(value, itemId, 0, quality, 0, type);
    }

    // One upgrade step.
    public void levelUp(BattleUnit unit) {
        // One more level makes one more bonus row count in updateValues. At levels 3, 5 and 7 it
        // also opens a socket for insertStone.
        level++;
    }

    /**
     * A paid upgrade: 0 when the item is at its quality, 1 when gold is short, otherwise the
     * price times the new level is paid and -1 is returned.
     */
    public int buyUpgrade(BattleUnit unit) {
        if (level >= quality) {
            return 0;
        }
        // The cost is the price times the new level, for example 600 for price 200 at level 2.
        int cost = price * (level + 1);
        if (BattleUnit.gold < cost) {
            return 1;
        }
        BattleUnit.gold -= cost;
        // An equipped item's stats are taken off the hero and put back at the new level.
        if (equipped) GameScreen.selectEntity(this, false);
        levelUp(unit);
        if (equipped) GameScreen.selectEntity(this, true);
        return -1;
    }

    // Uses n of this item, which is entry index of bags[bag]; a potion heals the player.
    public void use(int n, int bag, int index) {
        if (type == 3) {
            BattleUnit unit = GameScene.current.player;
            // The heal is rounded down by integer division, for example 30 percent of 350 is 105,
            // and is capped at maxHealth.
            unit.health += unit.maxHealth * percent / 100;
            if (unit.health > unit.maxHealth) {
                unit.health = unit.maxHealth;
            }
            lastUsedAt = System.currentTimeMillis();
        }
        // Using more than count still removes the entry; index must be this item's position in
        // bags[bag].
        count -= n;
        if (count <= 0) {
            GameScreen.bags[bag].remove(index);
        }
    }

    /**
     * Puts the soul stone into the first empty socket that the level has opened (socket i opens
     * at level 3 + 2i) and takes it out of its bag. Returns the message frame: 101 done, 132 no
     * open socket.
     */
    public int insertStone(BattleUnit unit, Item stone) {
        for (int i = 0; i < sockets.length; i++) {
            // Level 3 opens socket 0, level 5 socket 1 and level 7 socket 2.
            if (sockets[i] == null && level >= 3 + 2 * i) {
                // A stone in an equipped item counts for the hero from now on.
                if (equipped) GameScreen.selectEntity(this, false);
                sockets[i] = stone;
                if (equipped) GameScreen.selectEntity(this, true);
                socketActive[i] = true;
                // Bag 2 holds the soul stones; the stone is found by identity, not by equal
                // fields.
                for (int j = 0; j < GameScreen.bags[2].size(); j++) {
                    if (GameScreen.bags[2].get(j) == stone) {
                        GameScreen.bags[2].remove(j);
                        break;
                    }
                }
                return 101;
            }
        }
        return 132;
    }

    // attackPower and defensePower: attack and defense plus the reached attack (6) and defense (0)
    // rows, and with withSockets the attack (7) and defense (8) soul stones.
    public void updateValues(boolean withSockets) {
        attackPower = attack;
        defensePower = defense;
        // Only the rows below level count, and never more than eight.
        for (int i = 0; i < level && i < 8; i++) {
            if (bonusTypes[i] == 6) {
                attackPower += bonusValues[i];
            } else if (bonusTypes[i] == 0) {
                defensePower += bonusValues[i];
            }
        }
        if (withSockets) {
            for (int i = 0; i < sockets.length; i++) {
                if (sockets[i] != null && sockets[i].effectType == 7) {
                    attackPower += sockets[i].effectValue;
                } else if (sockets[i] != null && sockets[i].effectType == 8) {
                    defensePower += sockets[i].effectValue;
                }
            }
        }
    }
}
