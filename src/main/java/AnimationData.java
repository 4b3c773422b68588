import java.io.DataInputStream;
import java.io.IOException;

/**
 * A loaded animation: the ids of its sheet images in Resources.images, the parts cut from them, the frames
 * built from parts and the actions built from frames. Resources.load reads it; Sprite plays and draws it.
 */
public class AnimationData {
    public int[] imageIds;
    public int[][] palettes = new int[8][];
    public short[][] parts;
    public short[][] frames;
    public short[][] boxes;
    public short[][] actions;

    /**
     * Table layout: short partCount; partCount x {byte palette; short x, y, w, h};
     * short frameCount; frameCount x {byte n; n x {short part; short dx; short dy; byte flip}; byte hasBox; [4 x short]};
     * short actionCount; actionCount x {byte n; n x {short frame; byte ticks}}. A null table gives one blank frame.
     */
    public AnimationData(int imageId, DataInputStream table) throws IOException {
        imageIds = new int[] {imageId};
        // Palette 0 is the imageIds array itself, not a copy, so it holds the same ids; palettes 1
        // to 7 stay null.
        palettes[0] = imageIds;
        int count = table == null ? 0 : table.readShort();
        parts = new short[count][];
        for (int i = 0; i < count; i++) {
            parts[i] = new short[] {table.readByte(), table.readShort(), table.readShort(), table.readShort(), table.readShort()};
        }
        count = table == null ? 0 : table.readShort();
        // With no frames, or a null table, one empty frame is kept so frame 0 always exists; boxes
        // has one entry per frame and stays null where a frame has no box.
        frames = new short[count > 0 ? count : 1][0];
        boxes = new short[frames.length][];
        for (int i = 0; i < count; i++) {
            // The part count n is read as a signed byte, so a frame holds at most 127 parts, each
            // stored in four slots.
            short[] frame = frames[i] = new short[table.readByte() * 4];
            for (int j = 0; j < frame.length; j += 4) {
                frame[j] = table.readShort();
                frame[j + 1] = table.readShort();
                frame[j + 2] = table.readShort();
                frame[j + 3] = table.readByte();
            }
            if (table.readByte() != 0) {
                boxes[i] = new short[] {table.readShort(), table.readShort(), table.readShort(), table.readShort()};
            }
        }
        count = table == null ? 0 : table.readShort();
        actions = new short[count][];
        for (int i = 0; i < count; i++) {
            // Each step takes two slots: the frame index, then its ticks.
            short[] action = actions[i] = new short[table.readByte() * 2];
            for (int j = 0; j < action.length; j += 2) {
                action[j] = table.readShort();
                action[j + 1] = table.readByte();
            }
        }
    }

    /** Frees the sheet images; the tables stay, so a sprite still holding this draws nothing. */
    public void release() {
        for (int i = 0; i < imageIds.length; i++) {
            // Ids outside Resources.images are skipped.
            if (Resources.images != null && imageIds[i] >= 0 && imageIds[i] < Resources.images.length) {
                Resources.images[imageIds[i]] = null;
            }
        }
    }
}
