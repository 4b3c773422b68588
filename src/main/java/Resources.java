/*
 * Holds one image with its size for drawing at a top-left point, along with the static tables and
 * caches behind the game's graphics. init must run before load, because load looks names up in
 * imageNames and caches sprite sheets in images, both of which init creates. prepare cuts the icon
 * strips once, and loadAll reads the intro text. drawNumber and drawText paint digits and outlined
 * text using the loaded data.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image (an icon, a backdrop), and the static registry of the game's images and animations: the
 * name tables, the caches and their loaders, and the digit painter.
 */
public final class Resources {

    public Image image;
    public int width;
    public int height;

    /**
     * Animation names. An animation's index here is its slot in animations and keepFlags, and,
     * through init, its slot among the first animationCount entries of imageNames.
     */
    public static String[] names = {
        "ui", "splash", "map", "mc", "dialog", "interface_1", "interface_2", "object_map", "font_effect",
        "object_5", "object_7", "effect_03", "effect_05", "effect_7", "effect_8", "effect_11", "effect_12",
        "effect_13", "effect_19", "enemy_0", "enemy_1", "enemy_2", "enemy_3", "enemy_4", "enemy_5", "enemy_6",
        "enemy_7", "enemy_8", "enemy_9", "enemy_10", "enemy_11", "enemy_12"};
    public static int animationCount = names.length;
    public static AnimationData[] animations;
    public static boolean[] keepFlags;
    public static byte[] loadedIds = new byte[1];

    public static String[] imageNames;
    public static Image[] images;

    /**
     * Icons per strip, indexed by strip number g: strip 7, for instance, is cut into 64 icons.
     * imageCount is this table's length, 16.
     */
    public static byte[] iconCounts = {1, 1, 1, 1, 1, 8, 2, 64, 1, 1, 1, 1, 1, 1, 1, 5};
    public static byte imageCount = (byte) iconCounts.length;
    public static Resources[][] icons;

    public static String[] uiNames = {"ui"};
    public static String[] spriteNames = {"mc", "mc", "mc", "mc", "mc", "enemy_0", "enemy_1", "enemy_2", "enemy_3",
        "enemy_4", "enemy_5", "enemy_6", "enemy_7", "enemy_8", "enemy_9", "enemy_10", "enemy_11", "enemy_12"};
    public static String[] commonNames = {"effect_8"};
    public static int commonCount = commonNames.length;
    public static byte[] commonIndices = new byte[commonCount];
    public static String[] effectNames = {"effect_03", "effect_05", "effect_7", "effect_11", "effect_12", "effect_13"};
    public static int effectCount = effectNames.length;
    public static String[] sceneAnimNames = {"object_5", "object_7"};
    public static int sceneAnimCount = sceneAnimNames.length;
    public static String[] levelAnimNames = {"enemy_0", "enemy_1", "enemy_2", "enemy_3", "enemy_4", "enemy_5",
        "enemy_6", "enemy_7", "enemy_8", "enemy_9", "enemy_10", "enemy_11", "enemy_12"};
    public static int levelAnimCount = levelAnimNames.length;

    public static String introText = "";
    public static int screenWidth;

    public Resources(String fileName) {
        // The leading slash roots the path at the resource root, so fileName is relative to the
        // top of the archive.
        this(TextRenderer.loadImage("/" + fileName));
    }

    /**
     * Wraps an image that is already cut, as prepare does for each icon.
     */
    private Resources(Image image) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    public void draw(Graphics g, int x, int y) {
        g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // The sprite sheets are the animations' own images plus the two scene images "03" and "03a".
    public static void init() {
        // Guarded so that repeated calls keep the arrays and any animations or sheets already
        // cached in them.
        if (animations == null) {
            animations = new AnimationData[animationCount];
            keepFlags = new boolean[animationCount];
            // Two extra slots past the animation names hold the scene images, so images indexes
            // sprite sheets by the same numbers as imageNames.
            imageNames = new String[animationCount + 2];
            System.arraycopy(names, 0, imageNames, 0, animationCount);
            imageNames[animationCount] = "03";
            imageNames[animationCount + 1] = "03a";
            images = new Image[imageNames.length];
        }
    }

    public static void loadAll() {
        try {
            // A missing file gives a null stream, so the read throws. Any failure is printed, and
            // introText keeps its earlier value.
            InputStream in = "".getClass().getResourceAsStream("/intro.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            // The whole file is gathered before decoding, so multi-byte UTF-8 characters are never
            // split.
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            introText = new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Icon strip g is the image /icon<g>.png cut into iconCounts[g] icons of equal width.
    public static void prepare() {
        // Runs only once; later calls keep the icons already cut.
        if (icons != null) {
            return;
        }
        icons = new Resources[imageCount][];
        for (int g = 0; g < imageCount; g++) {
            Image strip = TextRenderer.loadImage("/icon" + g + ".png");
            // Integer division: a 1030 px strip of 64 icons gives w = 16, and the 6 px left over
            // on the right are never used.
            int w = strip.getWidth() / iconCounts[g];
            icons[g] = new Resources[iconCounts[g]];
            for (int i = 0; i < iconCounts[g]; i++) {
                // Each icon is a full-height region, w px wide, copied from the strip at x = i * w
                // with no transform.
                icons[g][i] = new Resources(Image.createImage(strip, i * w, 0, w, strip.getHeight(), 0));
            }
        }
    }

    public static void setWidth(int width) {
        screenWidth = width;
    }

    // An animation is its sprite sheet /sprite/<name>.png and its frame table /anim/<name>.dat.
    public static AnimationData load(String name) {
        // init must have run first, since images and imageNames are created there.
        int imageId = TextRenderer.indexOf(name, imageNames);
        // A sheet is loaded once and shared by every animation that names it. The frame table, by
        // contrast, is read anew on each call, so callers such as Sprite cache the result in
        // animations.
        if (images[imageId] == null) {
            images[imageId] = TextRenderer.loadImage("/sprite/" + name + ".png");
        }
        AnimationData animation = null;
        // On an IOException the trace is printed and null is returned, so callers get no
        // animation.
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/anim/" + name + ".dat"));
            animation = new AnimationData(imageId, in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return animation;
    }

    // Digits drawn as frames of an animation: '0'..'9' are frames firstFrame..firstFrame+9, '/' is
    // firstFrame+10 and '%' firstFrame+11; anchor 1 centres the text on x and 8 ends it at x.
    public static void drawNumber(Graphics g, AnimationData font, int firstFrame, String text, int x, int y, int anchor, int advance) {
        int left = x;
        // Example with text "12/5", advance 10 and x 100: HCENTER gives left = 100 - 4 * 10 / 2 =
        // 80, so glyphs start at 80, 90, 100 and 110. RIGHT gives left = 60, so the last glyph's
        // slot ends at 100.
        if (anchor == Graphics.HCENTER) {
            left = x - text.length() * advance / 2;
        } else if (anchor == Graphics.RIGHT) {
            left = x - text.length() * advance;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Any other character draws nothing but still uses its slot, which keeps later glyphs
            // aligned with the width counted above.
            int frame = c >= '0' && c <= '9' ? c - '0' : c == '/' ? 10 : c == '%' ? 11 : -1;
            if (frame != -1) {
                Sprite.drawFrame(font, g, left + i * advance, y, firstFrame + frame, -1, 0, false, false);
            }
        }
    }

    // Outlined white text, anchor Graphics.LEFT (or 0), HCENTER or RIGHT, at the text's top.
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        // Anchor 0 becomes LEFT so that the combined anchor always has a horizontal part alongside
        // TOP.
        TextRenderer.drawText(g, text, x, y, (anchor == 0 ? Graphics.LEFT : anchor) | Graphics.TOP, 0, 0xFFFFFF);
    }
}
