import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.rms.RecordStore;

/**
 * Holds game-wide static state and serializes it into the "player" record store. Every save stream
 * is read back strictly in write order, so any added or removed field must change both sides
 * together.
 */
public class GameScreen implements Runnable,CommandListener {
  private static Sprite[] sprites;
  public boolean isActive;
  public static boolean ready = false;
  public int scrollX;
  public int scrollY;
  public static ItemList bagItems = new ItemList();
  public static ItemList equipItems = new ItemList();
  public static ItemList enemyParty = new ItemList();
  public static ItemList spriteGroup4 = new ItemList();
  public static ItemList[] enemySlots = new ItemList[4];
  public static Item currentPanel = null;
  public static Item actionHandler = null;
  private static long[] bestTimes;
  private static long[] bestScores;
  private static byte flagsA;
  private static byte flagsB;
  private static byte flagsC;
  private static String nameInput;
  private static String playerTitle;
  private static boolean hasSave;
  public static byte gameMode;
  public static byte gameLevel;
  private static byte[][] levelData;
  public static GameCanvas display;
  private static byte lastLevel;
  public static String bannerText;
  public static String currentLevelId;
  private static String playerName;
  public static int difficultyLevel;
  private static String label;
  private static byte difficultyBase;
  private static boolean hasBackup;
  private static byte cameraMode;
  public static boolean isStringsLoaded;
  public static int selectedLevel;
  private static int activeFrame;
  private int frameCounter;
  public static GameState heroStatus;

  /**
   * Packs the settings into a byte array. The name string is present only when a marker byte of 1
   * comes before it, so a reader must check that byte before reading the string.
   */
  private static byte[] encodeSettings() throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream os;
    (os = new DataOutputStream(buffer)).writeByte(GameScene.lastLevelId);
    // flagsA and flagsB are merged with a bitwise OR into one byte. They can only be told apart on
    // reading if they use disjoint bits.
    os.writeByte(flagsA | flagsB);
    os.writeByte(cameraMode);
    os.writeByte(lastLevel);
    os.writeByte(difficultyBase);
    os.writeByte(flagsC);
    // DataOutputStream.writeUTF throws on a null string, so nameInput and playerTitle must be set
    // before this runs.
    os.writeUTF(nameInput);
    os.writeUTF(playerTitle);
    os.writeBoolean(Resources.soundEnabled);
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
   * or a short stream, is swallowed and leaves bannerText as an empty string.
   */
  private static void loadProfile() {
    RecordStore rs = null;
    try {
      if ((rs = RecordStore.openRecordStore("player", false)) == null)
        throw new Exception();
      Item.reset();
      loadState(rs.getRecord(1));
      rs.closeRecordStore();
      return;
    } catch (Exception e1) {
      try {
        if (rs != null)
          rs.closeRecordStore();
        bannerText = "";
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
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("player", true);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream os;
      (os = new DataOutputStream(buffer)).writeUTF(currentLevelId);
      for (int i = 0; i < GameScene.unlockFlags2.length; i++)
        os.writeBoolean(GameScene.unlockFlags2[i]);
      os.writeBoolean(BattleUnit.instantKill);
      os.writeInt(Sprite.totalCount);
      writeNameList(os);
      // Runs before writeStats, so anything the scene refreshes is included in the stats block.
      if (GameScene.current != null)
        GameScene.current.storeState();
      writeStats(os);
      writeItemBags(os);
      writeSlotStats(os);
      byte[] d = buffer.toByteArray();
      // The first save adds the record; later saves overwrite record 1, which is the id
      // loadProfile reads.
      if (rs.getNumRecords() <= 0)
        rs.addRecord(d, 0, d.length);
      else
        rs.setRecord(1, d, 0, d.length);
      rs.closeRecordStore();
      return;
    } catch (Exception e1) {
      try {
        if (rs != null)
          rs.closeRecordStore();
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
    isStringsLoaded = true;
    bannerText = is.readUTF();
    for (int i = 0; i < GameScene.unlockFlags2.length; i++) {
      GameScene.unlockFlags2[i] = is.readBoolean();
    }
    BattleUnit.instantKill = is.readBoolean();
    Sprite.totalCount = is.readInt();
    readNameList(is);
    // Preset so the slot keeps -1 if the stats block fails before it is read.
    BattleUnit.frameTimes[0] = -1L;
    DataInputStream is1 = is;
    // An IOException here is only logged. Reading then continues with the item bags from wherever
    // the stream stopped.
    try {
      selectedLevel = is1.readInt();
      heroStatus.enabled = is1.readBoolean();
      GameState.progress = is1.readInt();
      activeFrame = is1.readInt();
      // Stored as an int and narrowed to a byte, so values outside -128..127 wrap.
      GameScene.stageIndex = ((byte)is1.readInt());
      // This level id always resets the stage index to 0.
      if (bannerText.equals("0_51"))
        GameScene.stageIndex = 0;
      BattleUnit.level = ((byte)is1.readInt());
      BattleUnit.gold = is1.readInt();
      BattleUnit.frameTimes[0] = is1.readInt();
      BattleUnit.frameTimes[1] = is1.readInt();
      BattleUnit.frameTimes[3] = is1.readLong();
      BattleUnit.itemsUsed = is1.readInt();
      BattleUnit.frameTimes[0] = is1.readLong();
      BattleUnit.frameTimes[1] = is1.readLong();
      BattleUnit.frameTimes[4] = is1.readLong();
      BattleUnit.frameTimes[5] = is1.readLong();
      BattleUnit.frameTimes[6] = is1.readLong();
      BattleUnit.frameTimes[7] = is1.readLong();
      BattleUnit.kills = is1.readInt();
      BattleUnit.deaths = is1.readInt();
      BattleUnit.hits = is1.readInt();
      BattleUnit.misses = is1.readInt();
      BattleUnit.dodges = is1.readInt();
      BattleUnit.crits = is1.readInt();
      BattleUnit.heals = is1.readInt();
      BattleUnit.bombsUsed = is1.readInt();
      BattleUnit.frameTimes[11] = is1.readInt();
      BattleUnit.frameTimes[12] = is1.readLong();
      BattleUnit.frameTimes[10] = is1.readInt();
      BattleUnit.frameTimes[2] = is1.readLong();
      BattleUnit.frameTimes[9] = is1.readLong();
      BattleUnit.frameTimes[15] = is1.readLong();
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
        os.writeInt(BattleUnit.selectedItem.kind);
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
      os.writeInt(BattleUnit.maxHp);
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
    for (int i = 0; i < enemySlots.length; i++) {
      int len = enemySlots[i].size();
      try {
        os.writeInt(len);
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      for (int k = 0; k < len; k++) {
        writeItem(os, (Item)enemySlots[i].get(k));
      }
    }
  }

  private static void readItemBags(DataInputStream is) {
    for (int i = 0; i < enemySlots.length; i++) {
      // The slot table is bound on the first call. Index 0 is equipItems, 1 bagItems, 2 enemyParty
      // and 3 spriteGroup4.
      if (null == enemySlots[i]) {
        enemySlots[0] = equipItems;
        enemySlots[1] = bagItems;
        enemySlots[2] = enemyParty;
        enemySlots[3] = spriteGroup4;
      }
      // Cleared before reading, so loading replaces the list contents instead of appending to
      // them.
      enemySlots[i].clear();
      int count = 0;
      try {
        count = is.readInt();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      for (int k = 0; k < count; k++)
        readItem(is, enemySlots, true);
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
      item.grade = ((byte)is.readInt());
      item.durability = is.readInt();
      item.maxDurability = is.readInt();
      item.count = is.readInt();
      item.specialIndex = is.readShort();
      item.isNew = is.readBoolean();
      item.usable = is.readBoolean();
      item.sellable = is.readBoolean();
      item.equipped = is.readBoolean();
      // An equipped kind 0 item becomes currentPanel and an equipped kind 1 item becomes
      // actionHandler. A later equipped item of the same kind replaces an earlier one.
      if (item.equipped)
        if (kind == 0)
          currentPanel = item;
        else if (kind == 1)
          actionHandler = item;
      item.attack = is.readInt();
      item.defense = is.readInt();
      item.magic = is.readInt();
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
      if (item.kind == 0 || item.kind == 1) {
        for (int slot = 0; slot < 8; slot++) {
          item.slotTypes[slot] = ((byte)is.readInt());
          item.slotValues[slot] = is.readInt();
        }
        // Socketed items are stored inline after their owner.
        for (int socket = 0; socket < 3; socket++) {
          int flag;
          // Each socket is a flag int; 1 means a full item record follows inline.
          if ((flag = is.readInt()) == 1) {
            item.socketUsed[socket] = true;
            item.socketItems[socket] = new Item();
            // Read with addToList false, so socketed items stay inside their owner and never enter
            // the lists.
            item.socketItems[socket] = readItem(is, array, false);
          } else {
            item.socketUsed[socket] = false; item.socketItems[socket] = null;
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
    os.writeInt(item.kind);
    os.writeInt(item.variant);
    os.writeInt(item.itemId);
    os.writeInt(item.amount);
    os.writeInt(item.price);
    os.writeInt(item.grade);
    os.writeInt(item.durability);
    os.writeInt(item.maxDurability);
    os.writeInt(item.count);
    os.writeShort(item.specialIndex);
    os.writeBoolean(item.isNew);
    os.writeBoolean(item.usable);
    os.writeBoolean(item.sellable);
    os.writeBoolean(item.equipped);
    os.writeInt(item.attack);
    os.writeInt(item.defense);
    os.writeInt(item.magic);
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
    if (item.kind == 0 || item.kind == 1) {
      for (int slot = 0; slot < 8; slot++) {
        os.writeInt(item.slotTypes[slot]);
        os.writeInt(item.slotValues[slot]);
      }
      for (int socket = 0; socket < 3; socket++) {
        // Writes a 1/0 flag before each socket, matching the check in readItem.
        os.writeInt(item.socketUsed[socket] ? (byte)1 : 0);
        writeItem(os, item.socketItems[socket]);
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
      NameList.active = is.readBoolean();
      // Sizes the arrays to the stored count before they are filled.
      NameList.allocate(NameList.count = is.readInt());
      for (int i = 0; i < NameList.count; i++) {
        NameList.names[i] = is.readUTF();
        NameList.coords[i][0] = is.readInt();
        NameList.coords[i][1] = is.readInt();
        NameList.values[i] = is.readInt();
        NameList.details[i] = is.readUTF();
        NameList.notes[i] = is.readUTF();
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
            // frame, range and cost values.
            if (skillLevel > 0 && skillLevel <= 20) {
              skill.startFrame = Skill.effectTable[typeId][skillLevel - 1][0];
              skill.endFrame = Skill.effectTable[typeId][skillLevel - 1][1];
              skill.range = Skill.effectTable[typeId][skillLevel - 1][2];
              skill.cost = Skill.effectTable[typeId][skillLevel - 1][3];
            } 
            BattleUnit.skills[i].targetId = Skill.typeIds[typeId] - 1;
            BattleUnit.skills[i].name = Skill.skillNames[typeId];
            BattleUnit.skills[i].requiredLevel = Skill.maxLevels[typeId];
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
      os.writeBoolean(NameList.active);
      os.writeInt(NameList.count);
      for (int i = 0; i < NameList.count; i++) {
        os.writeUTF(NameList.names[i]);
        os.writeInt(NameList.coords[i][0]);
        os.writeInt(NameList.coords[i][1]);
        os.writeInt(NameList.values[i]);
        os.writeUTF(NameList.details[i]);
        os.writeUTF(NameList.notes[i]);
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
  int scoreIndex = 0;
  long[] scores = isTimeAttack ? bestTimes : bestScores;
  // Insert the score into the sorted top-ten table, shifting lower entries down.
  for (int i = 0; i < 10 && scoreIndex == 0; ++i) {
    // On a tie the older entry stays ahead, and the new score only goes in before a strictly
    // smaller one.
    if (scores[i] >= score) continue;
    scoreIndex = 1;
    for (int j = 9; j > i; --j) {
      scores[j] = scores[j - 1];
    }
    scores[i] = score;
  }
  // A time-attack run saves even when it makes no entry.
  if (scoreIndex != 0 || isTimeAttack) {
    GameScreen.saveRecords();
    hasSave = isTimeAttack;
  }
  display.currentScreen.isFirst = !isTimeAttack;
  display.currentScreen.setMenuState((byte)18, false);
  // hasSave always ends true, whatever was set above.
  hasSave = true;
  GameScreen.setFlags(true, false);
}

  /**
   * Reads exactly ten longs (80 bytes); shorter data throws an IOException.
   */
  private static void loadScores(byte[] data, boolean isTimeAttack) throws IOException {
    long[] scores = isTimeAttack ? bestTimes : bestScores;
    ByteArrayInputStream bais = new ByteArrayInputStream(data);
    DataInputStream dis = new DataInputStream(bais);
    for (int i = 0; i < 10; ++i) {
      scores[i] = dis.readLong();
    }
  }

  private static byte[] encodeScores(boolean isTimeAttack) throws IOException {
  ByteArrayOutputStream baos = new ByteArrayOutputStream();
  DataOutputStream dos = new DataOutputStream(baos);
  long[] scores = isTimeAttack ? bestTimes : bestScores;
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
  dos.writeByte(gameLevel);
  return baos.toByteArray();
}
}
