import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static text and panel painting: outlined text, wrapping, boxes, bars and the scene transitions,
 * plus the small helpers the game shares (random numbers, table look-up, number formatting).
 */
public final class TextRenderer {

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int lineHeight = font.getHeight() + 2;
    /**
     * This is the width of one CJK ideograph, used as the full-width character size.
     */
    public static int charWidth = font.charWidth('\u4e2d');
    public static Image panelTexture = createShade(8, 8, 0xE0202030);

    private static Random rng = new Random();
    private static int transitionTick;

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    // A number from 0 to range - 1.
    public static int random(int range) {
        // Shifting right by one clears the sign bit, so the remainder is never negative. range
        // must be positive; zero throws ArithmeticException.
        return (rng.nextInt() >>> 1) % range;
    }

    // A number from low to high, both included.
    public static int randomRange(int low, int high) {
        // high must not be below low.
        return low + random(high - low + 1);
    }

    public static int indexOf(String name, String[] table) {
        for (int i = 0; i < table.length; i++) {
            if (name.equals(table[i])) {
                return i;
            }
        }
        return -1;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The comparisons are strict, so rectangles that only share an edge do not intersect.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static String formatPercent(int value) {
        return value + "%";
    }

    public static int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public static String[] wrap(String text, int width) {
        return wrap(text, width, font, '|');
    }

    // Splits at every separator, then breaks each part into lines no wider than width.
    public static String[] wrap(String text, int width, Font lineFont, char separator) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == separator) {
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            // The non-empty check keeps a character wider than width on a line of its own instead
            // of pushing out an empty line.
            if (line.length() > 0 && lineFont.stringWidth(line.toString()) + lineFont.charWidth(c) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        // The last part is always added, so empty text gives one empty line and a trailing
        // separator gives an empty last line.
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, end));
            start = end + separator.length();
        }
        // Text with no separator gives one part; adjacent separators give empty parts.
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("image not found: " + path);
            // Callers get null when the image cannot be loaded.
            return null;
        }
    }

    // A w x h image of one ARGB colour, for translucent shades.
    public static Image createShade(int w, int h, int argb) {
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    // Text in color with a one-pixel outline in outline, anchored like Graphics.drawString.
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int outline, int color) {
        g.setColor(outline);
        // The four offset copies go first so the main text is drawn on top of the outline.
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void drawChar(Graphics g, char c, int x, int y, int anchor, int outline, int color) {
        drawText(g, String.valueOf(c), x, y, anchor, outline, color);
    }

    // Text from the top left of a box, cut to the box.
    public static void drawTextBox(Graphics g, int x, int y, int w, int h, String text, int color) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        // clipRect only narrows the clip, so the caller's clip is restored here.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // Draws text in lines of charsPerLine characters, centred on x with the first line's bottom at
    // y, in the current colour; returns the number of lines.
    public static int drawWrapped(Graphics g, String text, int x, int y, int charsPerLine) {
        int lines = 0;
        // Breaks by character count, not pixel width. Empty text draws nothing and returns 0.
        for (int start = 0; start < text.length(); start += charsPerLine) {
            int end = Math.min(start + charsPerLine, text.length());
            g.drawString(text.substring(start, end), x, y + lines * lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
            lines++;
        }
        return lines;
    }

    // A small downward arrow in the current colour; frame (0..3) bobs it down.
    public static void drawArrow(Graphics g, int x, int y, int frame) {
        g.fillTriangle(x - 4, y + frame, x + 5, y + frame, x, y + frame + 5);
    }

    public static void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void drawRect(Graphics g, int x, int y, int w, int h, int fill, int border) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        // drawRect covers w + 1 pixels, so w - 1 keeps the border inside the filled area.
        g.drawRect(x, y, w - 1, h - 1);
    }

    // A message panel: the panel texture with a white border.
    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        fillTiled(g, panelTexture, x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // A bar filled to percent (0..100) inside a border.
    public static void drawProgress(Graphics g, int x, int y, int w, int h, int border, int fill, int percent) {
        g.setColor(fill);
        // percent is not clamped. A width of 52 at 50 percent fills 25 pixels between the borders.
        g.fillRect(x + 1, y + 1, (w - 2) * percent / 100, h - 2);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
    }

    public static void fillTiled(Graphics g, Image image, int x, int y, int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        // Edge tiles may overhang the box; the clip trims them.
        for (int ty = y; ty < y + h; ty += image.getHeight()) {
            for (int tx = x; tx < x + w; tx += image.getWidth()) {
                g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // The transitions advance one step per call and return true on the step that completes them.
    // Mode 0 uncovers the screen; mode 1 covers it.
    public static boolean fadeTransition(Graphics g, int mode, int color, int w, int h, int speed, int steps) {
        // transitionTick is shared by all three transitions, so only one may run at a time. It
        // goes back to zero only when a transition completes.
        transitionTick += speed;
        int level = transitionTick < steps ? transitionTick : steps;
        // With steps 16, tick 4 and mode 0, alpha is (16 - 4) * 255 / 16 = 191. The shade then
        // fades to 0 as the tick reaches steps.
        int alpha = (mode == 0 ? steps - level : level) * 255 / steps;
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            // The shift and the mask bind tighter than the bitwise or, so this is alpha in the top
            // byte over the colour's RGB.
            row[i] = alpha << 24 | color & 0xFFFFFF;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, 0, j, w, 1, true);
        }
        return finishTransition(steps);
    }

    // Black shutters closing (mode 2) or opening (mode 1) in bands rows over duration, step per call.
    public static boolean shutterTransition(Graphics g, int mode, int x, int y, int w, int h, int bands, int duration, int step) {
        transitionTick += step;
        int level = transitionTick < duration ? transitionTick : duration;
        // Rounds up so the bands cover at least h. For example, h 100 and 6 bands give bands of 17
        // rows, which cover 102.
        int bandHeight = (h + bands - 1) / bands;
        int covered = bandHeight * level / duration;
        if (mode != 2) {
            // Any mode other than 2 is treated as opening.
            covered = bandHeight - covered;
        }
        g.setColor(0);
        for (int i = 0; i < bands; i++) {
            g.fillRect(x, y + i * bandHeight, w, covered);
        }
        return finishTransition(duration);
    }

    // A block of color sweeping from the left, speed pixels per call.
    public static boolean wipeTransition(Graphics g, int mode, int color, int w, int h, int speed) {
        transitionTick += speed;
        int level = transitionTick < w ? transitionTick : w;
        g.setColor(color);
        if (mode == 0) {
            g.fillRect(level, 0, w - level, h);
        } else {
            g.fillRect(0, 0, level, h);
        }
        return finishTransition(w);
    }

    private static boolean finishTransition(int end) {
        // Returns true exactly once, on the call whose tick reaches end.
        if (transitionTick < end) {
            return false;
        }
        transitionTick = 0;
        return true;
    }
}
