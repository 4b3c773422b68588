/*
 * Starts the game. The constructor stores the MIDlet in a static field and sets realDevice to
 * false if any of three probe classes can be loaded. It then reads three highscore properties from
 * the application descriptor and builds the GameCanvas, which takes over the display. The
 * lifecycle callbacks do nothing; the canvas loop runs until stop clears running.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    public static Main instance;						//引用
    public static String highscoreUrl;					//各种内容，在启动解析jad文件的时候得到
    public static String highscoreGameCode;
    public static String highscorePortalCode;
    public static boolean running = true;
    public static boolean realDevice = true;			//未检测到模拟器类时为真

    public static void stop() {						//游戏退出
        running = false;
    }

    public Main() {
        instance = this;
        // realDevice changes how GameCanvas maps keys 1, 2, 3, 7, 8 and 9: on a real device 2
        // gives the up bit and 8 the down bit, otherwise each pair is swapped.
        if (isClassPresent("emulator.Emulator")) {
            realDevice = false;
        } else if (isClassPresent("emulator.GLEmulator")) {
            realDevice = false;
        } else if (isClassPresent("com.sprintpcs.util.System")) {
            realDevice = false;
        }
        highscoreUrl = this.getAppProperty("ProvisionX-Highscore-Url");
        highscoreGameCode = this.getAppProperty("ProvisionX-Highscore-gameCode");
        highscorePortalCode = this.getAppProperty("ProvisionX-Highscore-portalCode");
        try {
            // Any exception from building the canvas is caught and ignored here.
            new GameCanvas(this);//加载游戏
        } catch (Exception ex) {
        }
    }

    protected void startApp() { 				// 激活游戏
    }

    protected void pauseApp() { 				// 暂停游戏
    }

    /**
     * Probes by loading the class by name; any exception, such as ClassNotFoundException, gives
     * false.
     */
    private static boolean isClassPresent(final String typeName) {
        boolean present = true;
        try {
            Class.forName(typeName);
        } catch (Exception ex) {
            present = false;
        }
        return present;
    }

    protected void destroyApp(final boolean unconditional) { 	// 游戏销毁
    }
}
