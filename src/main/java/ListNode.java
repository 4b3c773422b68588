import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * A node of a doubly linked list with a head node (every unit, effect and object list of a scene),
 * a record of a level file (static object, spawn group or effect slot) or a platform, and the
 * static table of UI strings loaded from /lang.dat.
 */
public class ListNode {

    public static GameScene scene;
    public static Object lastSelected;
    public static byte[] dropBuffer = new byte[1];
    private static String[] texts;

    public ListNode next;
    public ListNode prev;
    public Object value;
    public int count;

    public byte kind;
    public byte type;
    public byte level;
    public boolean allied;
    public int index;
    public int attribute;
    public int size;
    public int x;
    public int y;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int effectIndex = -1;
    public int timer;
    public byte[] drops;
    public Sprite sprite;

    public ListNode() {
    }

    /**
     * Kind 0, a static object: byte type, attribute, count, index; short x, y; short left, top,
     * right, bottom; byte effectIndex; short timer; byte n, n drop bytes. Positions are pixels.
     * Kind 1, a spawn group: byte type, attribute, count, index, level; boolean allied.
     * Kind 2, an effect slot: byte size (references), index (static object queued at zero).
     */
    public ListNode(DataInputStream in, byte kind) throws IOException {
        this.kind = kind;
        if (kind == 2) {
            // An effect slot is only these two bytes.
            size = in.readByte();
            index = in.readByte();
            return;
        }
        type = in.readByte();
        attribute = in.readByte();
        count = in.readByte();
        index = in.readByte();
        if (kind == 1) {
            level = in.readByte();
            allied = in.readBoolean();
            return;
        }
        // Positions are stored as 10-bit fixed point: a file value of 5 becomes 5120.
        x = in.readShort() << 10;
        y = in.readShort() << 10;
        left = in.readShort() << 10;
        top = in.readShort() << 10;
        right = in.readShort() << 10;
        bottom = in.readShort() << 10;
        effectIndex = in.readByte();
        timer = in.readShort();
        drops = new byte[in.readByte()];
        in.readFully(drops);
    }

    public ListNode(int col, int row, int length) {
        x = col;
        y = row;
        size = length;
    }

    /**
     * On the head node, next is the first node and prev the last, or null when the list is empty.
     * The value goes in before `before`, or at the end when `before` is null.
     */
    public void insertBefore(Object value, ListNode before) {
        ListNode node = new ListNode();
        node.value = value;
        ListNode after = before != null ? before.prev : prev != null ? prev : this;
        node.prev = after;
        node.next = after.next;
        if (node.next != null) {
            node.next.prev = node;
        } else {
            // The new node is last, so the head's prev now points to it.
            prev = node;
        }
        after.next = node;
        count++;
    }

    public void remove(ListNode node) {
        // node must belong to this list. When the last node is removed, the head's prev moves
        // back, and becomes null once the list is empty.
        node.prev.next = node.next;
        if (node.next != null) {
            node.next.prev = node.prev;
        } else {
            prev = node.prev == this ? null : node.prev;
        }
        count--;
    }

    /**
     * Only the head is reset; the removed nodes keep their own links.
     */
    public void clear() {
        next = null;
        prev = null;
        count = 0;
    }

    public ListNode[] toArray() {
        // An empty list gives null, not an empty array.
        if (count == 0) {
            return null;
        }
        ListNode[] nodes = new ListNode[count];
        int i = 0;
        for (ListNode node = next; node != null; node = node.next) {
            // The values are cast to ListNode, so this works only on lists whose values are
            // ListNodes.
            nodes[i++] = (ListNode) node.value;
        }
        return nodes;
    }

    /**
     * Effect slot: queues static object index. Static object, by type: 0 player entry point
     * (index = stage index), 1 spawn group index (at the object when attribute bit 4 is set),
     * 2 dialog text index of the level (attribute bit 4: a merchant, whose dialog ends in the
     * shop), 3 leave for the level id text index, 4 start the timer, 5 end the cut-scene pause,
     * 6 a breakable object (GameScene.attachSprite: action index of object_map, timer its health)
     * that drops its drops when destroyed, 7 info box text index (held keys are dropped; the next key closes it), 8 tutorial from step index (attribute bit 4:
     * replayed by the hero), 9 key hints: the character menu opens with the next hint group.
     * The effect slot of 2, 7 and 8 is released when they end.
     */
    public void trigger() {
        GameScene s = scene;
        if (kind == 2) {
            // A negative index queues nothing.
            if (index >= 0) {
                s.queueStaticObject(index);
            }
            return;
        }
        switch (type) {
            case 0:
                s.onSpawnPoint((byte) 0, (byte) index, this, false);
                break;
            case 1:
                s.spawnEnemies(this, (byte) index, (attribute & 16) != 0);
                break;
            case 2:
                s.pendingText = s.levelTexts[index];
                s.advanceDialog();
                s.dialogOpen = true;
                s.pendingTalk = true;
                // effectIndex is narrowed to a byte here.
                s.dialogCallId = (byte) effectIndex;
                s.pendingExit = (attribute & 16) != 0;
                break;
            case 3:
                GameScreen.nextScene = s.levelTexts[index];
                s.finishLevel(true, true);
                // Set after finishLevel has run.
                GameScene.restartPending = true;
                break;
            case 4:
                s.timers.insertBefore(this, null);
                break;
            case 5:
                s.paused = false;
                break;
            case 6:
                GameScene.attachSprite(this, (byte) index, (short) timer);
                break;
            case 7:
                s.infoBoxText = s.levelTexts[index];
                s.infoBoxSlot = effectIndex;
                s.inDialog = true;
                GameCanvas.keyState = 0;
                break;
            case 8:
                s.tutorialStep = (byte) index;
                s.pendingCallbackId = effectIndex;
                s.tutorialReplay = (attribute & 16) != 0;
                s.locked = s.hasTarget = true;
                break;
            case 9:
                s.toggleSystemMenu();
                Skill.active = true;
                break;
            default:
                break;
        }
    }

    public static void load(String path) {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
            // An int count, then that many UTF strings; text(id) indexes them without a range
            // check.
            texts = new String[in.readInt()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = in.readUTF();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String text(int id) {
        return texts[id];
    }

    /**
     * Splits text into lines no wider than width, and at every '|'.
     */
    public static String[] wrap(String text, int width, Font font) {
        return TextRenderer.wrap(text, width, font, '|');
    }

    public static String replace(String src, String token, String with) {
        int i = 0;
        // The search resumes after the inserted text, so a replacement that contains the token is
        // not expanded again. For example, replacing "%M" in "%M元" with "2" gives "2元". The token
        // must not be empty while `with` is empty, or the loop never ends.
        while ((i = src.indexOf(token, i)) != -1) {
            src = src.substring(0, i) + with + src.substring(i + token.length());
            i += with.length();
        }
        return src;
    }

    public static byte[] readBytes(DataInputStream in) throws IOException {
        // An int length prefix, then exactly that many bytes.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }
}
