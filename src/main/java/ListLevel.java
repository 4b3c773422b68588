import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The tile map of a level with the camera that follows the player, and the static world map:
 * its nodes, their unlock states and the message of the map screen. World y grows upward, so
 * row 0 is the bottom row of the map.
 */
public class ListLevel {

    public static GameScene scene;
    public static boolean[] solidTiles;
    public static byte[] tileFlags;

    public static int mapCount;
    public static String[] mapIds;
    public static String[] mapNames;
    public static int[][] mapPositions;
    public static int[] mapStates;
    public static String[] notes;
    public static int[] unlockLevels;
    public static int mapOffset;
    public static String message;
    public static boolean showMessage;
    public static boolean statesLoaded;

    public int columns;
    public int rows;
    public int tileWidth;
    public int tileHeight;
    public int pixelWidth;
    public int pixelHeight;
    private byte[][] tiles;
    public Sprite target;
    public int viewX;
    public int viewY;
    public int leftEdge;
    public int rightEdge;
    public int shakeX;
    public int shakeY;
    public int shakeTime;

    public ListLevel() {
        tileWidth = 24;
        tileHeight = 24;
        // Without a map the level is the size of the screen, so scroll keeps the view at 0.
        pixelWidth = GameCanvas.screenWidth;
        pixelHeight = GameCanvas.screenHeight;
    }

    /**
     * /levels/levels<id>.map: byte n, n x {boolean solid; byte flags} per tile id; short columns;
     * short rows; then columns x rows tile bytes, column by column from the bottom row (-1 empty).
     */
    public ListLevel(String levelId) {
        this();
        try {
            // The id is appended as text, so id "3" reads /levels/levels3.map.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/levels/levels" + levelId + ".map"));
            // The count is a signed byte, so there are at most 127 tile ids; a tile byte indexes
            // solidTiles and tileFlags.
            int n = in.readByte();
            solidTiles = new boolean[n];
            tileFlags = new byte[n];
            for (int i = 0; i < n; i++) {
                solidTiles[i] = in.readBoolean();
                tileFlags[i] = in.readByte();
            }
            columns = in.readShort();
            rows = in.readShort();
            // tiles is indexed [column][row], so each readFully fills one whole column of rows
            // bytes.
            tiles = new byte[columns][rows];
            for (int i = 0; i < columns; i++) {
                in.readFully(tiles[i]);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the read failed, columns and rows keep whatever was read before the failure, or 0.
        pixelWidth = columns * tileWidth;
        pixelHeight = rows * tileHeight;
    }

    public short tileAt(int col, int row) {
        return tiles[col][row];
    }

    public void scroll() {
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        if (target != null) {
            // posX and posY are 10-bit fixed point, so >> 10 gives pixels. The target is centred
            // horizontally and sits a quarter of the screen above the bottom edge.
            viewX = (target.posX >> 10) - (w >> 1);
            viewY = (target.posY >> 10) - (h >> 2);
        }
        // The upper bound is applied before the lower one, so a map smaller than the screen ends
        // at 0.
        if (viewX > pixelWidth - w) {
            viewX = pixelWidth - w;
        }
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY > pixelHeight - h) {
            viewY = pixelHeight - h;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        // The shake is added on every other tick while shakeTime runs down. It is added after
        // clamping, so it may show past the map edge.
        if (shakeTime > 0 && (--shakeTime & 1) == 0) {
            viewX += shakeX;
            viewY += shakeY;
        }
        // The edges include the shake offset.
        leftEdge = viewX;
        rightEdge = viewX + w;
    }

    public void paint(Graphics g) {
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        g.setColor(0x6080c0);
        g.fillRect(0, 0, w, h);
        g.setColor(0x806040);
        // Drawing starts at the first visible column and stops at the map end or the screen edge,
        // whichever comes first.
        for (int col = viewX / tileWidth; col < columns && col * tileWidth < viewX + w; col++) {
            for (int row = viewY / tileHeight; row < rows && row * tileHeight < viewY + h; row++) {
                if (tiles[col][row] != -1) {
                    // Screen y is flipped because world y grows upward: with h = 320 and viewY =
                    // 0, row 0 is drawn at y 296.
                    g.fillRect(col * tileWidth - viewX, h - (row + 1) * tileHeight + viewY, tileWidth, tileHeight);
                }
            }
        }
    }

    /**
     * /worldmap.dat: byte mapOffset; byte n, n x short unlockLevels; then, unless the states were
     * already loaded or restored from a save, byte count and per node {UTF id; UTF name;
     * short x; short y; byte state}.
     */
    public static void loadStates() {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/worldmap.dat"));
            mapOffset = in.readByte();
            unlockLevels = new int[in.readByte()];
            for (int i = 0; i < unlockLevels.length; i++) {
                unlockLevels[i] = in.readShort();
            }
            // Nodes are read only once, so states restored from a save are kept; the unlock levels
            // are read every time.
            if (!statesLoaded) {
                // The node count is a signed byte, at most 127.
                allocate(in.readByte());
                for (int i = 0; i < mapCount; i++) {
                    mapIds[i] = in.readUTF();
                    mapNames[i] = in.readUTF();
                    mapPositions[i][0] = in.readShort();
                    mapPositions[i][1] = in.readShort();
                    mapStates[i] = in.readByte();
                    notes[i] = "";
                }
                statesLoaded = true;
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void allocate(int n) {
        mapCount = n;
        mapIds = new String[n];
        mapNames = new String[n];
        mapPositions = new int[n][2];
        // mapStates has one more entry than there are nodes.
        mapStates = new int[n + 1];
        notes = new String[n];
    }

    public static void reset() {
        scene = null;
    }
}
