import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;

    public static short frameDelay = 70;
    private static long lastFrameTime;

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int keyState = 0;

    public Display display;
    public GameScreen currentScreen;
    public Session titleMusic;
    public Session[] musicTracks;
    public Session[] sfxTracks;
    public static int[] keyMasks = {8192, 256, 2, 512, 8, 32, 16, 1024, 4, 2048, 64, 128};
    private Transition overlay;
    private boolean transitioning;
    public boolean loading;
    public static int loadProgress = 0;
    public static boolean active = true;

    private static String loadingText = "";
    private static int lastKeyState = 0;
    private static byte keyTimer;
    public static int pressedKeys;

    private static byte keyRepeatLimit = 4;

    private static boolean visible = true;

    private static boolean paused = false;
    public static boolean canvasActive = true;

    private static long blinkTime;
    private static boolean blinkOn;

    private static boolean sizeInitialized;

    private String[] loadingLines, loadingLinesWrapped;

    public GameCanvas(final MIDlet midlet) {
        this.setFullScreenMode(true);
        this.display = Display.getDisplay(midlet);
        this.display.setCurrent(this);

        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        GameScreen.fontHeight = 19;
        GameScreen.lineHeight = (byte) (GameScreen.largeFont.getHeight() + 2);
        GameCanvas.instance = this;
        Resources.init();
        Session.init();
        this.titleMusic = new Session("t0", "midi", (byte) -1, true, (byte) 0);

        /* 音乐加载 */
        this.musicTracks = new Session[Session.musicNames.length];
        for (int i = 0; i < this.musicTracks.length; ++i) {
            this.musicTracks[i] = new Session("music/" + Session.musicNames[i], Session.musicKind, (byte) 1, false, (byte) 1);
        }
        /* 音效加载 */
        this.sfxTracks = new Session[Session.sfxNames.length];
        for (int i = 0; i < this.sfxTracks.length; ++i) {
            this.sfxTracks[i] = new Session("music/" + Session.sfxNames[i], Session.musicKind, (byte) 1, false, (byte) 1);
        }

        ListNode.load("/lang.dat");//载入languege
        GameState.init();
        Resources.loadAll();

        loadingText = "加载中......";
        GameScreen.canvas = this;
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        GameScreen.uiSprite = new Sprite(Resources.uiNames[0]);
        loadLoadingText();
        GameScreen.loadRecords();
        new Thread(this).start();
    }

    public final void paint(final Graphics graphics) {
        try {
            if (Main.instance == null) {
                return;
            }
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());

            if (paused) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setFont(TextRenderer.font);
                graphics.setColor(-1);
                if (blinkOn) {
                    graphics.drawString("游戏暂停", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                }
                graphics.drawString("返回", GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                return;
            }

            if (this.transitioning) {
                this.transitioning = !this.overlay.render(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.transitioning) {
                    return;
                }
                this.overlay = null;
                GameCanvas.frameDelay = 40;
            } else if (this.loading) {
                if (GameCanvas.loadProgress > 100 && GameScreen.loadProgress >= GameScreen.layoutOffset) {
                    return;
                }
                this.paintLoading(graphics);
            } else {
                if (this.currentScreen == null) {
                    if (GameCanvas.screenWidth == 0) {
                        return;
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.setColor(-1);
                    graphics.setFont(GameScreen.font);
                    graphics.drawString(GameCanvas.loadingText, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                    return;
                }
                this.currentScreen.paintScreen(graphics);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private int keyToAction(final int keyCode) {
        char action = '\0';
        switch (keyCode) {
            case KEY_POUND:
            case 106: { //全键盘字母键
                action = '\u4000';
                break;
            }
            case KEY_STAR:
            case 117: {
                action = '\u1000';
                break;
            }
            case KEY_NUM0:
            case 109: {
                action = '\u2000';
                break;
            }
            case KEY_NUM1:
            case 114: {
                if (Main.realDevice) {
                    action = '\u0100';
                } else {
                    action = '\u0400';   //KEY_NUM7
                }
                break;
            }
            case KEY_NUM2:
            case 116: {
                if (Main.realDevice) {
                    action = '\u0002'; //Up
                } else {
                    action = '\u0004';   //KEY_NUM8
                }
                break;
            }
            case KEY_NUM3:
            case 121: {
                if (Main.realDevice) {
                    action = '\u0200';
                } else {
                    action = '\u0800';	    //KEY_NUM9
                }
                break;
            }
            case KEY_NUM4:
            case 102: {
                action = '\b'; //KEY_NUM4（左）
                break;
            }
            case KEY_NUM5:
            case 103: {
                action = ' ';  //KEY_NUM5
                break;
            }
            case KEY_NUM6:
            case 104: {
                action = '\u0010'; //KEY_NUM6（右）
                break;
            }
            case KEY_NUM7:
            case 118: {
                if (Main.realDevice) {
                    action = '\u0400'; //KEY_NUM7
                } else {
                    action = '\u0100';   //KEY_NUM1
                }
                break;
            }
            case KEY_NUM8:
            case 98: {
                if (Main.realDevice) {
                    action = '\u0004'; //Down
                } else {
                    action = '\u0002';   //KEY_NUM2
                }
                break;
            }
            case KEY_NUM9:
            case 110: {
                if (Main.realDevice) {
                    action = '\u0800';
                } else {
                    action = '\u0200';
                }
                break;
            }
            default: {
                switch (this.getGameAction(keyCode)) {
                    case 1:	//上
                    {
                        action = '\u0002';   //KEY_NUM2
                        break;
                    }
                    case 6: //下
                    {
                        action = '\u0004';	//KEY_NUM8
                        break;
                    }
                    case 2: //左
                    {
                        action = '\b';   //KEY_NUM4
                        break;
                    }
                    case 5: //右
                    {
                        action = '\u0010';   //KEY_NUM6
                        break;
                    }
                    case 8: //中
                    {
                        action = ' ';	//KEY_NUM5
                        break;
                    }
                    default: {
                        switch (keyCode) {
                            case -22:
                            case -7:
                            case 22: {
                                action = '\u0080';  //Right
                                break;
                            }
                            case -21:
                            case -6:
                            case 21: {
                                action = '\u0040';   //Left
                                break;
                            }
                            default: {
                                action = '\u8000';
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }

        return action;
    }

    public final void keyPressed(final int keyCode) {
        GameCanvas.keyState |= this.keyToAction(keyCode);
        final int keyState = GameCanvas.keyState;
        if (GameCanvas.lastKeyState == 0) {
            GameCanvas.lastKeyState = keyState;
            GameCanvas.keyTimer = 0;
        } else if (GameCanvas.lastKeyState == keyState) {
            GameCanvas.lastKeyState = 0;
            GameCanvas.pressedKeys = keyState;
        } else {
            GameCanvas.pressedKeys = 0;
            GameCanvas.lastKeyState = keyState;
            GameCanvas.keyTimer = 0;
        }
    }

    public final void keyReleased(final int keyCode) {
        if (this.keyToAction(keyCode) == 8192) {
            return;
        }
        GameCanvas.keyState &= ~this.keyToAction(keyCode);
    }

    protected final void pointerPressed(final int x, final int y) {
        if (x < 40 && y > GameCanvas.screenHeight - 40) {
            GameCanvas.keyState = 64;  //左
            return;

        } else if (x > GameCanvas.screenWidth - 40 && y > GameCanvas.screenHeight - 40) {
            GameCanvas.keyState = 128;
            return;
        } else if (x < 40 && y > GameCanvas.screenHeight >> 1 && y < (GameCanvas.screenHeight >> 1) + 40) {
            GameCanvas.keyState = 256;
            return;
        } else if (x > GameCanvas.screenWidth - 40 && y > GameCanvas.screenHeight >> 1 && y < (GameCanvas.screenHeight >> 1) + 40) {
            GameCanvas.keyState = 512;
            return;
        } else if (x < 20 && y > (GameCanvas.screenHeight >> 1) - 85 && y < (GameCanvas.screenHeight >> 1) - 45) {
            GameCanvas.keyState = 8192;
            return;
        } else {
            GameCanvas.keyState = 32;
            return;
        }
    }

    protected final void pointerReleased(final int x, final int y) {
        GameCanvas.keyState = 0;
    }

    public final void showTextBox(final TextBox textBox) {
        canvasActive = false;
        this.display.setCurrent(textBox);
        this.repaint();
        this.serviceRepaints();
    }

    public final void resume() {
        this.display.setCurrent(this);
        this.repaint();
        this.serviceRepaints();
        GameCanvas.canvasActive = true;
    }

    public final void showNotify() {
        visible = true;
        if (paused && this.currentScreen != null && this.currentScreen.isActive) {
            paused = false;
            this.titleMusic.play();
        }
    }

    public final void hideNotify() {
        visible = false;
        paused = canvasActive;
        this.titleMusic.stop();
    }

    public static void refresh() {
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
    }

    public final void sizeChanged(int w, int h) { //大小被改变
        if (!GameCanvas.sizeInitialized) {
            GameCanvas.sizeInitialized = true;
        }
    }

    /*
     * 线程
     */
    public final void run() {
        if (!Main.running) {
            this.titleMusic.stop();
            Main.instance.notifyDestroyed();
            return;
        }
        refresh();
        this.currentScreen = new GameScreen((byte) -4, (byte) 0);
        while (Main.running) {
            try {
                final long frameStart = System.currentTimeMillis();

                if (GameCanvas.keyTimer++ >= GameCanvas.keyRepeatLimit) {
                    GameCanvas.lastKeyState = 0;
                    GameCanvas.keyTimer = 0;
                    GameCanvas.pressedKeys = 0;
                }

                long now;
                if ((now = System.currentTimeMillis()) - GameCanvas.blinkTime > 200L) {
                    GameCanvas.blinkTime = now;
                    GameCanvas.blinkOn = !GameCanvas.blinkOn;
                }
                /* 判断画面是否暂停 */
                if (paused) {
                    if (visible) {
                        if ((keyState & 0x80) != 0) {
                            keyState = 0;
                            paused = false;
                            this.titleMusic.play();
                        }
                        refresh();
                    }
                } else {
                    refresh();
                    if (!this.transitioning && this.currentScreen != null && visible) {
                        try {
                            this.currentScreen.tick();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                GameCanvas.lastFrameTime += GameCanvas.frameDelay;
                final long elapsed;
                if ((elapsed = System.currentTimeMillis() - frameStart) < GameCanvas.frameDelay) {
                    try {
                        Thread.sleep(GameCanvas.frameDelay - elapsed);
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception ex) {
            }
        }
        this.titleMusic.stop();
        Main.instance.notifyDestroyed();
    }

    private void paintLoading(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setFont(TextRenderer.font);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (GameCanvas.loadProgress == 0 && GameScreen.uiSprite != null) {
            GameScreen.initMapBanner(GameScreen.nextScene);
        }
        final int bannerLeft = GameScreen.centerX + GameScreen.bannerX;
        final int bannerTop = GameScreen.centerY + GameScreen.bannerY;
        final int bannerRight = bannerLeft + GameScreen.bannerWidth;
        final int bannerBottom = bannerTop + GameScreen.bannerHeight;
        final String s = "加载中……";

        if (this.loadingLinesWrapped == null) {
            this.loadingLinesWrapped = new String[]{s};
        }
        if (GameScreen.uiSprite == null) {
            graphics.setColor(16777215);
            for (int i = 0; i < this.loadingLinesWrapped.length; ++i) {
                graphics.drawString(this.loadingLinesWrapped[i], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 30 - 50 + i * TextRenderer.lineHeight, Graphics.HCENTER | Graphics.TOP);
            }
            graphics.drawString(s, bannerLeft, bannerTop, Graphics.HCENTER | Graphics.TOP);
            graphics.fillRect(0, GameCanvas.screenHeight - 30, GameScreen.loadProgress * GameCanvas.screenWidth / 100, 5);
        } else {
            if (GameScreen.bannerVisible) {
                Sprite.drawFrame(GameScreen.uiSprite.animationData, graphics, (GameCanvas.screenWidth >> 1) - 3, (GameCanvas.screenHeight >> 1) - TextRenderer.lineHeight, 179, -1, 0, false, false);
            }
            GameScreen.drawTip(graphics, bannerLeft, bannerTop - TextRenderer.lineHeight, bannerRight, bannerBottom - TextRenderer.lineHeight, false);
            graphics.setColor(16777215);
            for (int j = 0; j < this.loadingLinesWrapped.length; ++j) {
                graphics.drawString(this.loadingLinesWrapped[j], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 30 - 50 + j * TextRenderer.lineHeight, Graphics.HCENTER | Graphics.TOP);
            }
            Sprite.drawFrame(GameScreen.uiSprite.animationData, graphics, GameCanvas.screenWidth >> 1, 10 + (GameCanvas.screenHeight - 30) + 9, 159, -1, 0, false, false);
            graphics.setClip((GameCanvas.screenWidth >> 1) - 90, 0, 180 * (GameCanvas.loadProgress + 5) / 100, GameCanvas.screenHeight);
            graphics.setColor(16711680);
            graphics.fillRect((GameCanvas.screenWidth >> 1) - 90, 6 + (GameCanvas.screenHeight - 30), 180, 5);
        }
        this.advanceLoading();
    }

    private void advanceLoading() {
        System.out.println("m_loadCount = " + GameCanvas.loadProgress);
        if (GameCanvas.loadProgress >= 100) {
            this.loading = false;
            this.loadingLines = null;
            GameCanvas.loadProgress = 0;
            ListLevel.reset();
        }
        if (GameCanvas.loadProgress < 96) {
            GameCanvas.loadProgress += 33;
        } else if (GameCanvas.loadProgress == 97) {
            GameCanvas.loadProgress = 100;
        }
    }

    public final void loadLoadingText() {
        GameScreen.loadProgress = 0;
        GameScreen.layoutOffset = 240;
        final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/loading.dat"));
        try {
            final byte lineCount = dataInputStream.readByte();
            this.loadingLines = new String[lineCount];
            for (int i = 0; i < lineCount; ++i) {
                this.loadingLines[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            this.loadingLinesWrapped = TextRenderer.wrap(this.loadingLines[TextRenderer.random(lineCount)], 200, TextRenderer.font, '|');
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        this.loading = true;
        GameCanvas.loadProgress = 0;
    }

    public final void finishLoading() {
        this.loading = false;
        this.loadingLines = null;
        GameCanvas.loadProgress = 0;
        ListLevel.reset();
    }
}
