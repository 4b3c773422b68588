import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameScreen implements Runnable, CommandListener {
	private static Sprite splashSprite, sprites[] = null;

	private static boolean is_s60 = false;
	public boolean isActive;
	public static boolean init_done = false;

	public int scrollOffset2,
			highScores[];

	public static ItemList bagItems = new ItemList(), tmpBackup = new ItemList(),
			enemySlots[] = new ItemList[4];
	private static ItemList activeGroups[] = null;
	private Image[] icons = new Image[5];

	public static int centerX = GameCanvas.screenWidth >> 1,
			centerY = GameCanvas.screenHeight >> 1;
	public static Item
			currentPanel = null,
			actionHandler = null;

	private static boolean statusFlag;

	public static final Font smallFont;

	private static byte[] byteTable;

	public static byte fontHeight;

	private static Resources bgBack, currentBackdrop;

	public boolean needsRedraw;

	private static int lastSelection;
	private static String[] keys, levelHints, levelTitles;
	private static long[] bestTimes;
	private static byte[][] levelData;

	public static GameCanvas display;
	private static byte levelDifficulty;
	public static String helpText;
	private static byte levelSetting;
	private static boolean isLooping;
	public static byte currentLevel;
	public static byte maxHealth;
	public static String bannerText;
	public static String currentLevelId;
	private static boolean needsInit;

	public static Resources menuD;
	private static String errorText;
	private static byte difficultyBase;
	public static int loadProgress;
	public static int layoutOffset;
	private static byte cameraMode;
	private static ListNode keyTable, overlayB;
	private static boolean forceLevel;
	private static boolean needsRankings;

	private boolean isFocused;
	public int screenWidth;
	public byte screenState;
	private Resources[] menuArray;
	private Resources menuE;
	public int baseline;
	private boolean dismissed;
	private boolean fadeDone;
	private int rowCount2;
	private Resources[] icons2;

	public Resources[] arrows;
	private byte alignMode;
	private String fullText;


	private String typedText;

	private char currentChar;

	private int lineCount;

	private String[] buttonLabels;

	private int buttonCount;

	private int buttonIndex;
	private boolean isPressed;

	private Resources menuF;

	private int bottomStart;
	private static DataInputStream ds;
	private static String resourceNames[];
	private static int resourceOffsets[];
	private static int resourceSizes[];
	private static boolean isLoadedAll = false;


	/**
	 * Dispatches on screenState: -3 only marks the canvas active; 1 loads a level; 2 builds the
	 * menu; 0, -1 and -2 read the packed tables once and then open the menu screen.
	 */
	public void run() {
		if (screenState == -3) {
			GameCanvas.canvasActive = true;
			return;
		}

		if (screenState != 0 && screenState != -1 && screenState != -2) {
			if (screenState == 1) {
				// The banner "0_00" never loads a level; it opens the state 2 menu screen instead.
				if (bannerText.equals("0_00")) {
					GameScreen screen = new GameScreen((byte) 2);
					screen.needsRedraw = this.needsRedraw;
					display.currentScreen = screen;
					display.finishLoading();

					return;
				}

				saveRecords();

				// The level number is one-based and padded to two digits, so currentLevel 4 gives
				// "05" and, with maxHealth 3, an id of "3_05".
				String s = "" + (int) (currentLevel + 1);
				if (currentLevel + 1 < 10) {
					s = '0' + s;
				}
				String s1 = String.valueOf(""+maxHealth + "_" + s);

				// An empty banner falls back to the id built from maxHealth and the level number.
				if (bannerText.length() == 0) {
					bannerText = s1;
				}

				GameScene lw;
				if (bannerText.equals("fly")) {
					currentLevelId = bannerText;
					lw = new GameScene();
				} else {
					// When the key is found in levelKeysA and its unlock flag is set, the key is
					// swapped for its levelKeysB entry before the file is opened.
					int a = TextRenderer.find(bannerText, GameScene.levelKeysA);
					if ((a != -1) && (GameScene.unlockFlags2[a])) {
						bannerText = GameScene.levelKeysB[a];
					}


					currentLevelId = bannerText;
					// openLevelStream has already read the header bytes here, so GameScene
					// receives the stream positioned at the level body.
					DataInputStream ds = openLevelStream(bannerText);

					// Screen assets and the splash image are freed before GameScene is built,
					// which keeps them out of memory while the level loads.
					release();

					lw = new GameScene(ds, levelDifficulty, (byte) 0,
							levelSetting, false, (byte) 0);

					int a1 = TextRenderer.find(bannerText, GameScene.menuB);
					if (a1 != -1) {
						lw.hasFocus = true;
					}

					try {
						ds.close();
					} catch (IOException ioex) {
						ioex.printStackTrace();
					}
				}

				((GameScreen) lw).needsRedraw = this.needsRedraw;
				display.currentScreen = lw;
				display.finishLoading();

				return;
			}

			if (screenState == 2) {
				loadTables(true);
				Resources.prepare();
				try {
					// Centres the small font inside a line of fontHeight; the shift binds after
					// the subtraction, so 20 and 14 give 3.
					baseline = fontHeight - smallFont.getHeight() >> 1;
					int a = TextRenderer.find("splash", Resources.resourceNames);
					if (a != -1 && Resources.cache[a] == null) {
						Resources.cache[a] = Resources.load(Resources.resourceNames[a]);
					}
					if (splashSprite == null) {
						splashSprite = new Sprite();
						splashSprite.enabled = true;
						// If "splash" is not among the resource names, a stays -1 and this line
						// throws; the catch below then skips the sprite setup.
						splashSprite.image = Resources.cache[a];
						splashSprite.setAnimation(1, 0, true, true);
					}
					// The sprites are rebuilt when the array exists but its first slot was
					// cleared.
					if (sprites == null || sprites[0] == null) {
						sprites = new Sprite[3];
						for (int i = 0; i < sprites.length; i++) {
							sprites[i] = new Sprite();
							sprites[i].enabled = true;
							sprites[i].image = Resources.cache[a];
							sprites[i].setAnimation(11, 0, true, true);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				arrows = Resources.frames[6];
				setState(3);
				display.soundPlayer.play("t0", "midi", (byte) -1, true, (byte) 0);
				display.finishLoading();
				isFocused = true;
			}
			return;
		}

		// The tables are read only while Resources.frames is null; otherwise the menu opens at
		// once.
		if (Resources.frames == null) {
			try {

				// The pak index is read once per run. The flag is set before reading, so a failed
				// read is not tried again.
				if (!isLoadedAll) {
					isLoadedAll = true;
					int offset = 0;
					try {
						closeResourceStream();
						ds = new DataInputStream(getClass().getResourceAsStream(
								"/resource0.pak"));

						// Stored offsets are relative to the short header offset, which is added
						// here so each entry holds an absolute position.
						offset = ds.readShort();

						int count = ds.readShort();
						resourceNames = new String[count];
						resourceOffsets = new int[count];
						resourceSizes = new int[count];
						for (int i=0;i<count; i++) {
							String name = ds.readUTF();
							resourceNames[i] = name;
							resourceOffsets[i] = ds.readInt() + offset;
							resourceSizes[i] = ds.readShort();
						}

						closeResourceStream();
					} catch (Exception ex) {
					}
				}

				closeResourceStream();

				DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(
						"/lut_s60.dat"));

				// The order of reads must match the layout of lut_s60.dat exactly. Blocks that are
				// read and discarded still have to be consumed to keep the following fields
				// aligned.
				ListNode.readBytes(stream);

				readShortArrays(stream);
				readByteArrays(stream);

				ListNode.readBytes(stream);
				readLongArray(stream);
				ListNode.readBytes(stream);
				ListNode.readBytes(stream);
				ListNode.readBytes(stream);
				ListNode.readBytes(stream);
				ListNode.readBytes(stream);
				ListNode.readBytes(stream);
				ListNode.readBytes(stream);
				ListNode.readBytes(stream);
				ListNode.readBytes(stream);
				ListNode.readBytes(stream);

				Sprite.frameDurations = readIntArray(stream);
				readIntArray(stream);
				ListNode.readBytes(stream);
				Sprite.palette = ListNode.readBytes(stream);

				byte moduleData[];

				// There are always 33 frame sets, each with 12 slots; slots 4, 5, 10 and 11 stay
				// null unless their own flag bit is set.
				int count = 33;
				byte frameData[][][] = new byte[count][12][];
				for (int j = 0; j < count; j++) {
					short flags = stream.readShort();

					// the first block is shared by slots 0-3, and by 6-9 when flag 0x1000 is set;
					// each set flag bit then gives its slot its own block
					moduleData = ListNode.readBytes(stream);
					if ((flags & ((short) (0x1000)))!=0) {
									frameData[j][9] = moduleData;

									frameData[j][8] = moduleData;

									frameData[j][7] = moduleData;

									frameData[j][6] = moduleData;
								}
					frameData[j][3] = moduleData;
									frameData[j][2] = moduleData;
									frameData[j][1] = moduleData;
									frameData[j][0] = moduleData;

					// Bit m of flags means slot m has its own block. It overrides the shared block
					// and is read in slot order.
					for (short m = 0; m < 12; m++) {
						if ((flags & (1 << m))!=0) {
							frameData[j][m] = ListNode.readBytes(stream);
						}
					}
				}
				Sprite.frameData = frameData;

				stream.close();

				Resources.setWidth( screenWidth);


				if (needsInit) {
					needsInit = false;
					menuD = new Resources("a2.png");

					loadLevels();
					loadTables(false);
					loadTables(true);
				}

				{
					// The base layout offset is 22, plus 16 while forceLevel is set and plus 4
					// while needsRankings is set, so 42 with both. Both flags are still as they
					// were here unless the needsInit branch above has cleared them.
					layoutOffset = 22;

					if (forceLevel) {
						layoutOffset += 16;
					}

					if (needsRankings) {
						layoutOffset += 4;
					}
				}

				loadProgress = 0;


				closeResourceStream();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// A screen that has not been dismissed hands over to the state 2 menu; a dismissed one
		// only marks its fade as done.
		if (!dismissed) {
			display.currentScreen = new GameScreen((byte) 2, (byte) 0);
		} else {
			fadeDone = true;
		}

		display.finishLoading();
	}

	/**
	 * A false argument builds the ranking lists and a true one runs the level pass. Each pass runs
	 * once, because its flag is cleared here, and every exception is swallowed.
	 */
	private static void loadTables(boolean level) {
		try {
			System.gc();

			if (!level) {
				if (!needsRankings) {
					return;
				}

				needsRankings = false;

				keyTable = new ListNode();
				overlayB = new ListNode();

				difficultyBase = 0;


				for (int i = 0x10; i < 0x14; i++) {
					loadProgress++;

					currentLevel = (byte) i;
				}

				// Expects keys and levelHints to hold at least lastSelection entries; otherwise
				// the index error is swallowed and the lists are left partly filled.
				for (int i = 0; i < lastSelection; i++) {
					keyTable.add(keys[i], null);
					overlayB.add(levelHints[i], null);

				}

				// Keeps difficultyBase within the number of loaded keys.
				if (difficultyBase > keyTable.count) {
					difficultyBase = 0;
				}
			} else {
				if (!forceLevel) {
					return;
				}

				forceLevel = false;

				new ListNode();
				new ListNode();

				for (byte b = 0; b < cameraMode; b++) {
					loadProgress++;
					currentLevel = b;
				}
			}

			closeResourceStream();
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Reads the level header (loop flag, two skipped strings, help text, difficulty, setting and
	 * one skipped byte) and returns the stream positioned after it. A read error stops the
	 * program.
	 */
	private static DataInputStream openLevelStream(String level) {
		DataInputStream ds = new DataInputStream(
				("".getClass()
						.getResourceAsStream("/levels/levels" + level + ".env")));

		try {
			isLooping = (ds.readByte() == 1);
			if (isLooping) {
				ds.readUTF();
				ds.readUTF();
			} else {
				ds.readUTF();
				ds.readUTF();
			}
			helpText = ds.readUTF();

			levelDifficulty = ds.readByte();
			levelSetting = ds.readByte();
			ds.readByte();
		} catch (Exception ex) {
			ex.printStackTrace();
			Main.stop();
		}
		return ds;
	}

	/**
	 * Arrays are prefixed by a signed byte count; a count of zero or less yields null, not an
	 * empty array. This applies to readLongArray too.
	 */
	private static int[] readIntArray(DataInputStream ds) throws IOException {
		int[] m = null;

		byte b0 = ds.readByte();

		if (b0 > 0) {
			m = new int[b0];
			for (int i = 0; i < b0; i++) {
				m[i] = ds.readInt();
			}
		}
		return m;
	}

	private static long[] readLongArray(DataInputStream ds) throws IOException {
		long[] m = null;

		byte b0 = ds.readByte();

		if (b0 > 0) {
			m = new long[b0];
			for (int i = 0; i < b0; i++) {
				m[i] = ds.readLong();
			}
		}
		return m;
	}

	/**
	 * A negative count here throws NegativeArraySizeException instead of returning null.
	 */
	private static byte[][] readByteArrays(DataInputStream ds) throws IOException {
		int i = (byte) ds.readByte();
		byte[][] ba = new byte[i][];
		for (int j = 0; j < i; j++) {
			ba[j] = ListNode.readBytes(ds);
		}
		return ba;
	}

	private static short[][] readShortArrays(DataInputStream ds) throws IOException {
		int i = (byte) ds.readByte();
		short[][] s = new short[i][];
		for (int j = 0; j < i; j++) {
			short[] sa = null;
			byte b0 = ds.readByte();
			if (b0 > 0) {
				sa = new short[b0];
				for (int k = 0; k < b0; k++) {
					sa[k] = ds.readShort();
				}
			}
			s[j] = sa;
		}
		return s;
	}

	/**
	 * Closes the shared pak stream and clears it. If close throws, ds keeps its value.
	 */
	public static void closeResourceStream() {
		if (ds != null) {
			try {
				ds.close();
				ds = null;
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Builds a state -3 screen and attaches the backdrop and text for mode 1 or 2. Any other mode
	 * gets no text.
	 */
	private GameScreen(byte run) {
		this((byte) -3, (byte) 0);
		centerX = GameCanvas.screenWidth >> 1;
		centerY = GameCanvas.screenHeight >> 1;
		alignMode = run;
		switch (run) {
			case 1:
				if (bgBack == null)
					bgBack = new Resources("BG.png");
				if (currentBackdrop == null) {
					currentBackdrop = new Resources("BG_1.png");
				}
				menuF = bgBack;
				layoutText(222);
				break;
			case 2:
				if (currentBackdrop == null) {
					currentBackdrop = new Resources("BG.png");
				}
				menuF = currentBackdrop;
				layoutText(223);
				break;
		}
	}

	private void setMessage(String text) {
		fullText = text;
		typedText = "";
		currentChar = ' ';

		lineCount = ((screenWidth - smallFont.stringWidth(fullText)) >> 1);
	}

	private void layoutText(int labelIndex) {
		buttonLabels = ListNode.wrap(ListNode.replace(ListNode.getText(labelIndex), "%U", GameScreen.getPlayerName( false)), screenWidth - 3 - 3,
				smallFont);
		highScores = new int[buttonLabels.length];

		scrollOffset2 = 0;
		buttonCount = (smallFont.getHeight() + 1);
		// Starts the text above the view by one line per label plus one more, then shifts it down
		// by the backdrop height.
		buttonIndex = -((buttonCount + 0) * (buttonLabels.length + 1));
		if (menuF != null) {
			buttonIndex += menuF.height;
		}
		isPressed = false;
	}

	/**
	 * Frees the splash image and its cache slot. The shared sprites array keeps its reference, so
	 * later code must not depend on those sprites having images.
	 */
	public final void release() {
		menuE = null;
		menuArray = null;
		arrows = null;
		menuF = null;
		icons2 = null;

		if (splashSprite != null) {
			splashSprite.image.release();
			splashSprite.image = null;
			splashSprite = null;

			int a = TextRenderer.find("splash", Resources.resourceNames);
			Resources.cache[a] = null;
		}

	}
}
