import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game screen: paints the splash, story, pause, high score, help and map states.

public class GameScreen implements Runnable, CommandListener {

    private static final int MAX_ENEMIES = 4;

    private static Sprite backgroundSprite;
    private static Sprite[] sprites;
    private static boolean loadingScrollOffset = false;
    public boolean overlayActive;
    public static boolean enabled = false;
    public int scrollX;
    public int scrollY;
    public int[] highScores;

    public static ItemList enemyParty = new ItemList();
    private static ItemList[] storedLists = new ItemList[MAX_ENEMIES];
    public static ItemList[] enemySlots = new ItemList[MAX_ENEMIES];

    public int animFrame;

    // Screen center
    public static int centerX = GameCanvas.screenWidth >> 1;
    public static int centerY = GameCanvas.screenHeight >> 1;

    // Inventory item being inspected (null = viewing slot list)
    public static Item selectedItem = null;

    public static Sprite hudSprite;
    public static Sprite mapSprite;
    private static boolean refreshNeeded;
    public static final Font mainFont;
    public static final Font textFont;
    private static byte[] particleFrames;
    private static byte backgroundMode;
    private static boolean dataLoaded;
    private static boolean dataSaved;
    public boolean paused;
    private static long[] scoreTable;
    private static long[] altScoreTable;
    private static byte[][] recordData;
    public static GameCanvas canvas;
    public static Resources sharedImage;
    public static boolean blinkOn;
    private static long lastTime;
    private static boolean waitingForKey;
    private static String statusText;
    private boolean ready;
    public int screenW;
    public int screenH;
    public byte state;
    private short[] particlePositions;
    private byte[] particleLevels;
    private boolean logoPhase;
    public boolean backgroundVisible;
    private static byte currentScene;
    private int tableTop;
    private boolean showAltTable;
    private int titleFade;
    private int cursorFade;
    private String typedText;
    private char typingChar;
    private int typingX;
    private byte[] iconIds;
    private int iconIndex;
    private boolean typingActive;
    private String[] storyLines;
    private int iconOffsetY;
    private int portraitOffsetX;
    private Resources portrait;
    private static Image logoImage;
    private static Image titleImage;
    private static int splashTimer;
    private short[] tooltipSize;
    private int tooltipFrame;
    private int cursorX;
    private int cursorY;
    private static int selectedNode;
    private String[] tooltipLines;
    private int lineColor;
    private static char firstChar;
    private int[] nodeFrames;
    private int extraFrames;
    private static final int[] flagAnim;
    private static final int[] nodeAnim;
    private static final int[] activeNodeAnim;
    private static final int[] nodeAnimLate;
    private static final int[] activeNodeAnimLate;
    private int visibleLines;
    private int currentLine;
    private int revealedChars;
    public static Overlay overlay;
    private long startTime;
    private static int wrapCount;

    // -----------------------------------------------------------------------
    // Starts the background animation once it has reached action 14
    // -----------------------------------------------------------------------
    private void initFirstScreen() {
        // Runs only once: loadingScrollOffset latches true, so later calls skip even if the action
        // returns to 14.
        if (!loadingScrollOffset && backgroundSprite != null && backgroundSprite.getAction() == 14) {
            backgroundSprite.setAction(3, 0, true, true);
            animFrame = 0;
            loadingScrollOffset = true;
        }
    }

    // Records the first call time; always reports false
    protected final boolean updateTimer() {
        long now = System.currentTimeMillis();
        // A start time of zero marks "not yet recorded", so only the first call sets it.
        if (startTime == 0L) {
            startTime = now;
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Draws the particles, picking each frame from its level (0..128)
    // -----------------------------------------------------------------------
    public final void paintTiles(Graphics g) {
        // Assumes particleFrames holds at least one entry and particlePositions holds two shorts
        // (x then y) per particle level.
        int last = particleFrames.length - 1;
        for (int i = 0; i < particleLevels.length; i++) {
            // Level 128 maps to frame index 0 and level 0 to the last frame; with 5 frames (last =
            // 4) a level of 64 gives 4 - 64*4/128 = 2. Levels above 128 would give a negative
            // index.
            Resources.images[5][particleFrames[last - particleLevels[i] * last / 128]]
                    .draw(g, particlePositions[i << 1], particlePositions[(i << 1) + 1]);
        }
    }

    // -----------------------------------------------------------------------
    // paintScreen ui background
    // -----------------------------------------------------------------------
    private void paintBackground(Graphics g) {
        g.setClip(0, 0, screenW, screenH);

        // In mode 0 the background is drawn only while backgroundVisible is set; any other mode
        // always draws it.
        if (backgroundMode == 0) {
            if (backgroundVisible) {
                Sprite.drawFrame(backgroundSprite.frameData, g, 0, 0, 66, -1, -1, false, false);
                return;
            }
        } else {
            Sprite.drawFrame(backgroundSprite.frameData, g, 0, 0, 66, -1, -1, false, false);
        }
    }

    // Draws centered lines plus the two soft key labels
    private static void drawLines(Graphics g, String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            // Lines start 20 pixels above the screen center and advance by the height of a large
            // system font, not the font set on the Graphics.
            g.drawString(lines[i], GameCanvas.screenWidth >> 1,
                    (GameCanvas.screenHeight >> 1) - 20 + i * Font.getFont(64, 0, 8).getHeight(), 17);
        }
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, pinning the two labels to the lower
        // corners with a 3 pixel margin.
        g.drawString("\u8bbf\u95ee", 3, GameCanvas.screenHeight - 3, 36);
        g.drawString("\u9000\u51fa", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3, 40);
    }

    // -----------------------------------------------------------------------
    // Paint the full screen based on current state
    // -----------------------------------------------------------------------
    public void paintScreen(Graphics g) {
        // While an overlay is active it owns the whole frame and no state below is painted.
        if (overlayActive) {
            overlay.paint(g);
        } else {
            g.setFont(mainFont);

            switch (state) {

                // ------------------------------------------------------------------
                // State -1: Logo, falls through to the splash when not in logo phase
                // ------------------------------------------------------------------
                case -1:
                    // Outside the logo phase, control falls through into the splash case on
                    // purpose.
                    if (logoPhase) {
                        if (waitingForKey) {
                            g.setColor(0);
                            g.fillRect(0, 0, screenW, screenH);
                            if (blinkOn) {
                                g.setColor(16777215);
                                g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", screenW >> 1, screenH - 20, 17);
                            }
                            return;
                        }
                        g.setColor(-1);
                        g.fillRect(0, 0, screenW, screenH);
                        ((Resources) null).draw(g, screenW - ((Resources) null).width >> 1,
                                screenH - ((Resources) null).height >> 1);
                        return;
                    }

                // ------------------------------------------------------------------
                // State -4: Splash images
                // ------------------------------------------------------------------
                case -4: {
                    Painter.drawBackground(g);
                    // The splash timer splits into three ranges: below 50 shows the logo, 50 to 99
                    // shows the title, and 100 or more frees both images and moves on.
                    if (splashTimer < 50) {
                        g.setColor(0);
                        if (Overlay.splashStyle == 0) {
                            g.setColor(16748544);
                        } else if (Overlay.splashStyle == 100) {
                            g.setColor(16777215);
                        }
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.drawImage(logoImage, centerX, centerY, 3);
                    } else {
                        if (splashTimer >= 100) {
                            // Both images are dropped before switching screens so the splash
                            // bitmaps can be reclaimed.
                            titleImage = null;
                            logoImage = null;
                            // Replacing the canvas screen ends this screen; the return avoids
                            // painting further with stale state.
                            GameCanvas.instance.screen = new GameScreen((byte) -2, (byte) 0);
                            return;
                        }
                        g.setColor(0);
                        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.drawImage(titleImage, centerX, centerY, 3);
                    }
                    break;
                }

                // ------------------------------------------------------------------
                // State -3: Paused
                // ------------------------------------------------------------------
                case -3: {
                    int bottomBarY = screenH - mainFont.getHeight() - 2;

                    g.setColor(0);
                    g.fillRect(0, 0, screenW, screenH);

                    // A pure pause shows only the blinking label and a return hint, skipping the
                    // story block.
                    if (paused) {
                        // Pure pause overlay
                        if (blinkOn) {
                            g.setColor(16777215);
                            g.drawString("\u6e38\u620f\u6682\u505c", screenW >> 1, screenH >> 1, 17);
                        }
                        g.drawString("\u8fd4\u56de", screenW, screenH, 40);
                        return;
                    }

                    // Clipping stops the story text and portrait from drawing over the bottom bar.
                    g.setClip(0, 0, screenW, bottomBarY);
                    g.setFont(mainFont);

                    // Draw dialog text block
                    g.setColor(-8421505);
                    int lineH = Painter.lineHeight;
                    int textBaseY;
                    // Taller screens start the text one line above the portrait base; shorter ones
                    // start four lines up to fit.
                    if (GameCanvas.screenHeight > 250) {
                        textBaseY = -lineH;
                    } else {
                        textBaseY = -4 * lineH;
                    }

                    // The window shows up to visibleLines finished lines plus the current one; a
                    // negative start is clamped to 0.
                    for (int i = currentLine - visibleLines; i <= currentLine && i < storyLines.length; i++) {
                        if (i < 0) i = 0;
                        if (i < currentLine) {
                            // Finished lines stack upward from the current line; with visibleLines
                            // 3 and i one below currentLine, the row is 2 lines down from
                            // textBaseY.
                            int y = portrait.height + textBaseY + (visibleLines + i - currentLine) * lineH;
                            g.drawString(storyLines[i], GameCanvas.screenWidth >> 1, y, 17);
                        } else if (i == currentLine) {
                            int halfLen = storyLines[i].length() / 2;
                            // The left edge is estimated from half the full line length so the
                            // partly revealed text does not shift as characters are added.
                            int x = (GameCanvas.screenWidth >> 1) - Painter.charWidth * halfLen;
                            int y = portrait.height + textBaseY + visibleLines * lineH;
                            // Once every character is revealed the line is drawn centered like the
                            // finished lines.
                            if (revealedChars >= storyLines[i].length()) {
                                g.drawString(storyLines[i], GameCanvas.screenWidth >> 1, y, 17);
                            } else {
                                g.drawSubstring(storyLines[i], 0, revealedChars, x, y, 20);
                            }
                            break;
                        }
                    }

                    // The portrait is drawn after the text, so it lies on top of overlapping
                    // lines.
                    if (portrait != null && portrait.height != 2) {
                        portrait.draw(g, -portraitOffsetX, textBaseY);
                    }

                    // Typewriter text overlay
                    if (typingActive) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenW, screenH);
                        // Fades run from 0 to 256; scaling by the fade and shifting right by 8
                        // keeps each channel within 0..255, for example 255*128>>8 = 127.
                        int red = 255 * cursorFade >> 8;
                        int green = 255 * cursorFade >> 8;
                        int blue = 51 * cursorFade >> 8;
                        g.setColor(255 * titleFade >> 8, 255 * titleFade >> 8, 51 * titleFade >> 8);
                        g.drawString(typedText, typingX, (screenH >> 1) - 1, 20);
                        g.setColor(red, green, blue);
                        // The typing character is placed right after the text already typed,
                        // measured in the main font.
                        g.drawString("" + typingChar, typingX + mainFont.stringWidth(typedText), (screenH >> 1) - 1, 20);

                        // Icon sliding in from the right while the title fades
                        if (titleFade <= 253 && titleFade != 0 && iconIndex < iconIds.length && iconIds[iconIndex] != -1) {
                            Resources icon = Resources.images[iconIds[iconIndex] % Resources.imageCount][0];
                            // As titleFade rises from 0 to 256 the icon x moves from screenW to
                            // -icon.width, sliding it fully across.
                            icon.draw(g, screenW - ((screenW + icon.width) * titleFade >> 8),
                                    (screenH >> 1) + (iconOffsetY << 1));
                        }
                    }
                    g.setClip(0, 0, screenW, screenH);

                    // Bottom bar
                    g.setColor(-1);
                    g.drawLine(0, bottomBarY, screenW, bottomBarY);
                    g.setColor(-11202219);
                    g.fillRect(0, bottomBarY + 1, screenW, screenH - bottomBarY);

                    if (blinkOn) {
                        // The %B placeholder in text 227 is replaced by text 238.
                        String hint = ListNode.replace(ListNode.getText(227), "%B", ListNode.getText(238));
                        Graphics gr = g;
                        gr.setColor(0);
                        // The hint is drawn twice, black offset by one pixel then white, to give
                        // it a shadow.
                        gr.drawString(hint, (screenW >> 1) - 1, bottomBarY + 4 - 1, 17);
                        gr.setColor(-1);
                        gr.drawString(hint, screenW >> 1, bottomBarY + 3 - 1, 17);
                    }
                    break;
                }

                // ------------------------------------------------------------------
                // State -2: Switches to state 2
                // ------------------------------------------------------------------
                case -2:
                    g.setColor(0);
                    g.fillRect(0, 0, screenW, screenH);
                    g.setColor(-1);
                    canvas.screen = new GameScreen((byte) 2, (byte) 0);
                    return;

                case 0:
                case 1:
                    return;

                // ------------------------------------------------------------------
                // State 2: Game playing
                // ------------------------------------------------------------------
                case 2:
                    // Gameplay is not painted until the screen is ready.
                    if (!ready) return;
                    if (currentScene == 18) {
                        // High score leaderboard screen
                        paintBackground(g);
                        g.setColor(Sprite.tableColors[showAltTable ? 0 : 1]);

                        int row = tableTop;
                        // The ten table rows share the height below tableTop equally.
                        int spacing = (screenH - row) / 10;
                        int colX = (screenW - 70 >> 1) - 4;
                        long[] scores = showAltTable ? altScoreTable : scoreTable;

                        int stripe = 0; // alternating row color
                        for (int i = 0; i < 10; i++) {
                            String rank = "" + (i + 1);
                            // Ranks are padded to two digits so the columns line up, for example 1
                            // becomes "01".
                            if (rank.length() < 2) rank = "0" + rank;

                            g.setColor(0);
                            g.setColor(stripe != 0 ? -15590330 : 7552900);
                            // The stripe flag toggles every row, alternating the two row colors.
                            stripe = (stripe == 0) ? 1 : 0;

                            Resources.drawText(g, ":" + rank + ":", colX, row, 0);
                            Resources.drawText(g, "" + scores[i], colX + 35, row, 8);

                            row += spacing;
                        }

                    } else {
                        // Normal gameplay.
                        paintBackground(g);
                        // The particles are clipped to a 16 pixel inset on every side.
                        g.setClip(16, 16, screenW - 32, screenH - 32);
                        paintTiles(g);
                        g.setClip(0, 0, screenW, screenH);
                    }
                    renderScene(g);
                    return;

                // ------------------------------------------------------------------
                // State 3: Wrapped text page
                // ------------------------------------------------------------------
                case 3: {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(16777215);

                    int maxWidth = GameCanvas.screenWidth;
                    int lineHeight = 10;
                    Font bigFont = textFont;
                    String text = null;
                    // wrapCount counts one per line attempt, including empty lines from newlines.
                    wrapCount = 0;
                    Vector lines = new Vector();

                    int pos = 0;
                    int len = text.length();

                    while (pos < len) {
                        wrapCount++;

                        // Explicit newline
                        if (text.charAt(pos) == '\n') {
                            lines.addElement("");
                            pos++;
                            continue;
                        }

                        boolean lineComplete = false;

                        // Find where to break the line
                        for (int i = 1; pos + i < len; i++) {
                            // Hard break on newline
                            if (text.charAt(pos + i) == '\n') {
                                lines.addElement(text.substring(pos, pos + i));
                                // A newline break skips the newline itself.
                                pos += i + 1;
                                lineComplete = true;
                                break;
                            }

                            char[] chars = text.toCharArray();
                            // The width of i+1 characters from pos is checked, so a line breaks
                            // before the first character that would overflow.
                            int pixelWidth = bigFont.charsWidth(chars, pos, i + 1);

                            // Word-wrap at pixel boundary
                            if (pixelWidth > maxWidth) {
                                // A break at the width limit leaves pos on the overflowing
                                // character so it starts the next line.
                                lines.addElement(text.substring(pos, pos + i));
                                pos += i;
                                lineComplete = true;
                                break;
                            }
                        }

                        // If no break was found the rest of the text forms the last line.
                        if (!lineComplete) {
                            lines.addElement(text.substring(pos));
                            break;
                        }
                    }

                    // Convert Vector to array
                    int lineCount = lines.size();
                    String[] lineArray = new String[lineCount];
                    for (int i = 0; i < lineCount; i++) {
                        lineArray[i] = (String) lines.elementAt(i);
                    }

                    drawLines(g, lineArray);
                    return;
                }

                // ------------------------------------------------------------------
                // State 4: Map overlay
                // ------------------------------------------------------------------
                case 4: {
                    if (mapSprite != null && null != mapSprite.frameData) {
                        int[] nodeAnimation = nodeAnim;
                        int[] activeAnimation = activeNodeAnim;
                        Painter.drawBackground(g);
                        Sprite.drawFrame(mapSprite.frameData, g, 0, 0, 0, -1, 0, false, false);
                        if (hudSprite != null) {
                            Sprite.drawFrame(hudSprite.frameData, g, GameCanvas.screenWidth, GameCanvas.screenHeight, 156, -1, 0, false, false);
                            Sprite.drawFrame(hudSprite.frameData, g, 0, GameCanvas.screenHeight, 155, -1, 0, false, false);
                        }
                        extraFrames = 0;
                        // The last node is excluded here and drawn separately below with frame 9.
                        for (int i = 0; i < WorldMap.nodeCount - 1; i++) {
                            // Lazily size the frame counters: type 1 nodes need an extra slot for their flag
                            if (nodeFrames.length == 0) {
                                for (int k = 0; k < WorldMap.nodeCount; k++) {
                                    if (WorldMap.nodeTypes[k] == 1) {
                                        extraFrames++;
                                    }
                                }
                                nodeFrames = new int[WorldMap.nodeCount + extraFrames];
                                for (int k = 0; k < WorldMap.nodeCount + extraFrames; k++) {
                                    nodeFrames[k] = 0;
                                }
                                // extraFrames is reset after sizing because it is rebuilt as the
                                // running flag offset during the loop.
                                extraFrames = 0;
                            }
                            // From node 20 onward the later animation sets are used for all
                            // remaining nodes.
                            if (i >= 20) {
                                nodeAnimation = nodeAnimLate;
                                activeAnimation = activeNodeAnimLate;
                            }
                            switch (WorldMap.nodeTypes[i]) {
                                case 0:
                                    nodeFrames[i + extraFrames] = drawNodeAnimation(g, WorldMap.nodePositions[i][0],
                                            WorldMap.nodePositions[i][1], nodeFrames[i + extraFrames], nodeAnimation);
                                    break;
                                case 1:
                                    nodeFrames[i + extraFrames] = drawNodeAnimation(g, WorldMap.nodePositions[i][0],
                                            WorldMap.nodePositions[i][1], nodeFrames[i + extraFrames], activeAnimation);
                                    // The flag counter sits in the slot right after its node's
                                    // counter, drawn 3 pixels right and 12 up.
                                    extraFrames++;
                                    nodeFrames[i + extraFrames] = drawNodeAnimation(g, WorldMap.nodePositions[i][0] + 3,
                                            WorldMap.nodePositions[i][1] - 12, nodeFrames[i + extraFrames], flagAnim);
                                    break;
                                case 2:
                                    nodeFrames[i + extraFrames] = drawNodeAnimation(g, WorldMap.nodePositions[i][0],
                                            WorldMap.nodePositions[i][1], nodeFrames[i + extraFrames], activeAnimation);
                                    break;
                                default:
                                    break;
                            }
                        }
                        Sprite.drawFrame(mapSprite.frameData, g, WorldMap.nodePositions[WorldMap.nodeCount - 1][0],
                                WorldMap.nodePositions[WorldMap.nodeCount - 1][1], 9, 0, 0, false, false);
                        if (WorldMap.showMessage) {
                            int boxWidth = WorldMap.message.length() * Painter.charWidth;
                            Painter.drawBox(g, (GameCanvas.screenWidth - boxWidth) / 2,
                                    (GameCanvas.screenHeight >> 1) - GameCanvas.screenWidth / 6, boxWidth, GameCanvas.screenWidth / 4);
                            Painter.drawOutlinedText(g, WorldMap.message, (GameCanvas.screenWidth >> 1) + 5,
                                    GameCanvas.screenHeight >> 1, 33, 16711680, 16777215);
                            // While a map message is shown the tooltip and cursor are not drawn.
                            break;
                        }
                        // Tooltip of the selected node, kept on screen
                        if (-1 != selectedNode) {
                            int tipX = WorldMap.nodePositions[selectedNode][0];
                            int tipY = WorldMap.nodePositions[selectedNode][1] + 15;
                            // Tooltip coordinates are clamped using twice the tooltip half size
                            // against the screen edges; a negative shifted y is forced to 15.
                            if (tipX - 2 * tooltipSize[0] > GameCanvas.screenWidth) {
                                tipX = GameCanvas.screenWidth + 2 * tooltipSize[0] - 15;
                            }
                            if (tipY - 2 * tooltipSize[1] > GameCanvas.screenHeight) {
                                int shifted = tipY + 2 * tooltipSize[1] - 15;
                                tipY = shifted < 0 ? 15 : shifted;
                            }
                            int boxX = tipX - tooltipSize[0];
                            int boxY = tipY - tooltipSize[1];
                            if (hudSprite != null && tooltipSize != null) {
                                Sprite.drawFrame(hudSprite.frameData, g, boxX, boxY, tooltipFrame, 0, 0, false, false);
                            }
                            int textTop = boxY + Painter.lineHeight + 2;
                            int textY = textTop + tooltipSize[1];
                            int textX = boxX + tooltipSize[0];
                            // The placeholder "???" is drawn alone instead of the regular lines.
                            if (tooltipLines != null && !tooltipLines[0].equals("???")) {
                                for (int k = 0; k < tooltipLines.length; k++) {
                                    int lineX = textX - tooltipSize[0];
                                    g.setColor(16777215);
                                    if (0 < tooltipLines[k].length()) {
                                        // Lines starting with "(n)" pick a color by the digit n
                                        if ((firstChar = tooltipLines[k].charAt(0)) == '(') {
                                            // Only the single digit after "(" is read, and
                                            // drawSubstring skips the first three characters, so
                                            // lines are expected to start with a form like "(n)".
                                            lineColor = Integer.parseInt(tooltipLines[k].substring(1, 2));
                                            // Unknown digits fall back to white, the same as 0.
                                            switch (lineColor) {
                                                case 0:
                                                    lineColor = 16777215;
                                                    break;
                                                case 1:
                                                    lineColor = 16758139;
                                                    break;
                                                case 2:
                                                    lineColor = 16711680;
                                                    break;
                                                case 3:
                                                    lineColor = 3145472;
                                                    break;
                                                case 4:
                                                    lineColor = 10092339;
                                                    break;
                                                default:
                                                    lineColor = 16777215;
                                                    break;
                                            }
                                            g.setColor(lineColor);
                                            g.drawSubstring(tooltipLines[k], 3, tooltipLines[k].length() - 3, lineX, textY, 33);
                                        } else {
                                            g.drawString(tooltipLines[k], lineX, textY, 33);
                                        }
                                    }
                                    // Empty lines still advance the row, keeping blank spacing.
                                    textY += Painter.lineHeight;
                                }
                            } else if (tooltipLines != null && tooltipLines[0].equals("???")) {
                                g.setColor(16777215);
                                g.drawString("???", textX - tooltipSize[0], textY - Painter.lineHeight, 17);
                            }
                        }
                        mapSprite.draw(g, cursorX, cursorY, false, false, false);
                        return;
                    }
                    // Without map frame data the map screen is reloaded instead of painting.
                    reloadMapScreen();
                    break;
                }

                default:
                    break;
            }
        }
    }

}
