/*
 * Runs one playable level or an auto-scrolling fly-through scene, and ties together loading, the
 * per-frame update and drawing. The six-argument constructor reads the level stream into static
 * objects, drop types, spawn groups, effect slots, texts and a link matrix, then derives
 * platforms, ground rows and walkable bounds from the tile map; the no-argument constructor sets
 * sceneMode to 1 and builds the scrolling scene without a stream. Each tick advances the clocks,
 * menus, death and time-limit flows, trigger queues, timers, collision triggers, tutorial key
 * filtering and paged dialog, then updates the sprite lists, and paintScreen and paintOverlay draw
 * the result. The static fields current, transitioning, restartPending and resumeOnLoad carry
 * state from leaveScene to the next tick, which builds the following screen only after the level
 * has been torn down. Effect slots are reference counted by releaseEffectSlot and fire through a
 * queue on a later tick.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Both constructors pass -3 and 0 to GameScreen; the static current field points at the scene
 * being played and is cleared by leaveScene.
 */
public final class GameScene extends GameScreen {

   /**
    * Set at the start of tick while key bit 8192 is down and cleared after the sprite lists update
    * in the simulation branch, so sprites updated in that frame can read it.
    */
   public boolean skipRequested;

   /**
    * Set by leaveScene; while it is true, tick only builds the next screen and clears it again,
    * and paintScreen defers to the base class painter.
    */
   private static boolean transitioning;
   /**
    * Read by the transition branch of tick to choose the next screen, and then cleared there;
    * while it is set the world simulation branch of tick is skipped.
    */
   public static boolean restartPending;
   /**
    * Holds the keepProgress argument of the last leaveScene; in a transition without
    * restartPending it decides whether the scene-end hook runs and a score is recorded.
    */
   private static boolean resumeOnLoad;
   public static boolean[] altLevelUnlocked = new boolean[5];

   public boolean loaded2;
   private static boolean initialized2 = false;

   public static int sceneTick;
   public static byte image03Index = 0;
   public static byte image03aIndex = 0;

   private Image background;
   public boolean hasFocus;

   /**
    * Must keep the same length and order as altLevelKeys, because finishLevel finds the alternate
    * key's index and reads the base key at that same index.
    */
   public static String[] baseLevelKeys = {"1_95", "4_94", "7_94", "8_95", "0_98"};

   public static String[] altLevelKeys = {"1_96", "4_95", "7_95", "8_96", "0_99"};
   public static String[] startupResources;

   /**
    * Selects the cutscene transition in paintScreen: 0 uses fadeTransition, 1 shutterTransition, 2
    * wipeTransition; any other value draws none, so transitionDone is never set.
    */
   public static int phase;
   /**
    * While set, tick clears the key state every frame and blocks the inventory and system menu; it
    * ends when the transition reports done and altRender is false.
    */
   public static boolean cutsceneActive;
   /**
    * Chooses the first argument passed to the transition helpers, and whether a finished
    * transition leaves the scene with restartPending (true) or just ends the cutscene (false).
    */
   public static boolean altRender;

   /**
    * Written by paintScreen from the return value of the current transition helper and read by the
    * next tick.
    */
   public boolean transitionDone;

   public boolean ready2;
   /**
    * Updated in tick and drawn in paintScreen only while its points are above zero; paintScreen
    * also maps those points to a soul bonus text.
    */
   public Sprite comboCounter;

   public Sprite interfaceSprite;
   private Sprite portraitSprite;
   private Sprite dialogSprite;

   public Sprite tutorialSprite;
   public Sprite shopSprite;
   public Sprite objectSprite;

   public boolean pendingExit;
   public boolean showCursor;
   public boolean waiting;
   public boolean inDialog;
   public String infoBoxText;
   public int infoBoxSlot;

   /**
    * An entry point creates the player only when its entry stage equals this value; the
    * return-to-town path resets it to 0.
    */
   public static byte stageIndex;

   public boolean tutorialEnabled;
   /**
    * One row of four bytes per step, read from tutorial.dat; byte 2 indexes GameCanvas.keyMasks
    * and byte 3 being zero makes the step dismiss the tutorial once its key is pressed.
    */
   public static byte[][] tutorialSteps;
   /**
    * Advanced by one each time the current step's key is accepted; it is not bounds checked
    * against tutorialSteps.
    */
   public byte tutorialStep;
   public boolean waitingInput;
   public boolean hasTarget;
   public byte[] tutorialFlags;
   /**
    * Together with hasTarget, paused and inDialog, locked blocks the inventory and system menu
    * keys and hides the soft-key labels in paintScreen.
    */
   public boolean locked;
   public boolean dismissing;

   /**
    * Effect slot released when the tutorial dismissal finishes; -1 makes that release a no-op.
    */
   public int pendingCallbackId;

   public String[] levelTexts;
   public ListLevel levelMap;
   public boolean timerActive;
   /**
    * Start of the fall timer in nowMs milliseconds; 1500 ms after it with timerActive set, tick
    * takes a life and moves the player back to ground.
    */
   public long timerStart;

   public int spawnCount;
   /**
    * Counted only in sceneMode 1; once above 1000 frames the scene scrolls the player and
    * shadowPlayer each frame instead of running the normal update.
    */
   public int idleFrames;
   public static int lastLevelId;

   /**
    * 1 marks the auto-scrolling scene: updateCamera does nothing, NPCs leaving the view are
    * removed, and the time bar is hidden.
    */
   public byte sceneMode;
   private String[] itemNames;
   private String[] itemDescs;
   private byte[] itemLevelCounts;
   private byte[][] itemEffects;
   private int[][] itemValues;
   private boolean[] itemFlags;

   /**
    * 1 turns on the time and life limits taken from timeLimits and lifeLimits, the entry point
    * lists, the time display in paintOverlay and the score screen path on transition.
    */
   public static byte sceneType;
   /**
    * Recomputed from the first digit of currentLevelId minus one, and used to pick the music track
    * name "t" plus this number.
    */
   private static byte stageNumber;
   public static byte stateFlag;

   /**
    * Static play clock that advances only while the scene is unpaused, not waiting to talk, and in
    * state 1; the result overlay is timed against it.
    */
   public static long elapsedTime;
   /**
    * Set at the end of construction and cleared by leaveScene; restorePlayerState reaches the
    * player through it.
    */
   public static GameScene current;

   public boolean started;
   public boolean paused;
   public boolean pendingTalk;
   private boolean blinkVisible;

   /**
    * While set, frameTime and animClock advance at a third of the frame time, projectiles are not
    * updated, and bulletTimeLeft drains.
    */
   public boolean bulletTimeActive;
   public boolean hasMenu;
   public boolean flashing;
   /**
    * Counted down once per painted frame; even values paint white and odd values paint black, and
    * the flash ends when it drops below zero.
    */
   public int flashCount;
   public int flashEndId;
   public boolean fadingImage;
   /**
    * Half the height of the clip window used by the image fade; paintScreen grows it by 5 on every
    * painted frame, opening the image from the vertical centre.
    */
   private int fadeHalfHeight;
   public long fadeDuration;
   public long fadeStart;
   public int fadeCallbackId;
   public static Image fadeImage;

   public boolean menuOpen;
   public boolean inventoryOpen;
   public boolean itemMenuOpen;
   public boolean dialogOpen;
   public boolean textReady;
   public boolean dialogDone;
   private boolean introPlayed;

   /**
    * 0 while a menu is open, 1 during play, 2 before play starts, 3 in the death menu, 4 when the
    * time or life limit has been reached, and 5 while the result is shown; tick and paintScreen
    * switch on it.
    */
   public byte state;
   /**
    * Shows the result overlay when not -1: 1 when the time ran out, 0 otherwise; tick resets it to
    * -1 once elapsedTime is more than 3000 ms past clock.
    */
   public byte selectedSlot;
   private byte portraitIndex;
   public byte dialogCallId;
   public byte pendingOption;
   /**
    * State restored when a menu closes; toggleInventory, toggleSystemMenu and the dialog exit save
    * it when opening.
    */
   private byte stateBeforeMenu;
   /**
    * Side length of linkMatrix, read from the level stream.
    */
   private byte mapSize;

   /**
    * Bullet time reserve, capped at 255 each tick and drained by 5 per 50 ms tick while bullet
    * time runs; a new player starts with 254.
    */
   public short bulletTimeLeft;
   /**
    * Capped at 255 at the start of each tick's timing step.
    */
   public short alphaB;

   public int canvasWidth;
   public int canvasHeight;

   public int mapCols;
   public int mapRows;
   public int mapWidth;
   public int mapHeight;
   /**
    * Camera edges in the same fixed point as positions (level edges shifted left by 10);
    * spawnEnemies treats equal left and right edges as not yet computed and refreshes them.
    */
   public int viewLeftEdge;
   public int viewRightEdge;
   /**
    * With lastY, both start at the life limit in a sceneType 1 level; tick ends the run when
    * either is at or below zero and the limit is not -1.
    */
   private int lastX;
   private int lastY;
   /**
    * Number of visibility toggles left for the blinking element; each toggle happens after more
    * than 150 ms of frameTime.
    */
   public int blinkCount;

   public int turnCount;
   public int tally;
   /**
    * Milliseconds given to timer nodes this frame: the frame delay when running or in state 3,
    * otherwise 0, so timers stop in menus and pauses.
    */
   private int frameDelta;
   private int dialogTick;

   /**
    * Dialog paging: dialogPageCount pages of linesPerPage lines each, dialogPage is the page on
    * screen and dialogWrapWidth the pixel width lines are wrapped to.
    */
   private int dialogPageCount;
   private int linesPerPage;
   private int dialogPage;
   private int dialogWrapWidth;

   /**
    * With timeLeft, sizes the bar drawn under the play area; timeLeft over maxTime gives the
    * filled share of 180 pixels.
    */
   public long maxTime;
   public long timeLeft;
   private int lastShownId;

   public long frameTime;
   public long totalTime;
   public long animClock;
   private long blinkTime;

   /**
    * Countdown for the time limit in milliseconds; -1 means no limit, and it stops at 0, which
    * tick treats as the time having run out.
    */
   private long timeRemaining;
   public long clock;
   /**
    * Sum of raw frame delays, unaffected by bullet time; the state 5 hold and the fall timer are
    * measured against it.
    */
   private long nowMs;
   /**
    * frameTime at the last 50 ms tick, so the tick rate slows with bullet time.
    */
   private long lastTickMs;
   /**
    * nowMs when state 5 began; both tick and paintScreen wait 2000 ms from it.
    */
   private long stateStartMs;

   /**
    * Remaining dialog script; advanceDialog consumes it one "$" segment at a time.
    */
   public String pendingText;
   public ListNode enemies;
   public ListNode effects;
   public ListNode bullets;

   public ListNode drops;
   public ListNode playerShots;
   private ListNode hazards;
   public ListNode items;

   public ListNode projectiles;
   public ListNode playerList;
   public ListNode npcs;
   /**
    * Holds static objects of types 1 and 2 ordered by left edge, so the per-frame scan can stop at
    * the first type 2 object still to the right of the player.
    */
   private ListNode collisionList;
   /**
    * Objects already triggered by touch; each stays here until the player leaves its box, which
    * then releases its effect slot.
    */
   private ListNode pendingRemovals;
   /**
    * Static objects waiting to be triggered; tick empties it once per frame, so anything queued
    * during a frame fires on the next.
    */
   private ListNode objectTriggerQueue;
   /**
    * Effect slots whose count reached zero; triggered on the next tick the same way as
    * objectTriggerQueue.
    */
   private ListNode slotTriggerQueue;
   public ListNode triggers;
   /**
    * Filled only in sceneType 1 levels: entry points (object type 0) go here and all other spawn
    * points go to otherSpawnPoints.
    */
   private ListNode entryPoints;
   private ListNode otherSpawnPoints;
   public ListNode timers;
   public ListNode overlays;
   /**
    * A node spanning every column from column 0 of row 0; findPlatform returns it when a point is
    * on no platform, and it is element 0 of platforms.
    */
   private ListNode rootNode;
   public Sprite cursorSprite3;
   public BattleUnit player;

   /**
    * Moved alongside player in the scrolling phase of sceneMode 1; the scene is left once its
    * position passes the map width.
    */
   public BattleUnit shadowPlayer;
   public int mapIndex;
   /**
    * Maps a drop index to a drop type: -1 drops nothing, 25 places a bomb sprite, and any other
    * value is a row of Item.dropTable; stays null when the stream lists no types.
    */
   private byte[] typeMap;
   private byte[] typeParams;
   public short[][] tileMap;
   public byte[] tileFlags;
   public short[] leftBound;
   /**
    * For each column, leftBound and rightBound hold the nearest columns on either side before the
    * ground rises by more than one row or has no tile.
    */
   public short[] rightBound;

   /**
    * Indexed by tile id; a true entry makes that tile count as ground when platforms and ground
    * rows are built.
    */
   public boolean[] tileSolid;
   private String[] dialogLines;
   /**
    * Reference counted slots; releaseEffectSlot lowers a slot's size and queues it for triggering
    * when the count reaches zero or less.
    */
   private ListNode[] effectSlots;
   /**
    * Spawn groups read from the level stream; spawnEnemies takes the count, type, side bits and
    * team of the group it is given.
    */
   public ListNode[] spawnTypes;
   public ListNode[] staticObjects;

   /**
    * Every platform found while loading, with rootNode first; each node's index is its position in
    * this array.
    */
   public ListNode[] platforms;
   /**
    * Platforms per tile row in left-to-right order; a row's array may be null when it has none.
    */
   private ListNode[][] platformGrid;
   /**
    * For each ordered pair of distinct map nodes, entry 0 is the link byte and entry 1 an extra
    * byte present only when the link byte is nonzero.
    */
   public byte[][][] linkMatrix;
   public static boolean bossDefeated;
   /**
    * Step of the death menu: 0 while choosing, 1 after the first confirm on revive, 2 after the
    * first confirm on return to town; a second confirm applies the choice.
    */
   private static int shopState;
   /**
    * Costs shown by paintScreen in the death menu; tick computes them on each confirm press.
    */
   private static int costGold;
   private static int costSoul;
   private static int costExp;
   private Image vignette = null;
   public boolean specialActive;
   public boolean switchLocked;
   public boolean tutorialReplay;
   public boolean bossDescending;
   /**
    * Stored in slot 14 of BattleUnit.frameTimes so it survives moving between levels.
    */
   public int bulletTimeEnergy;
   public static byte endState;
   public static byte ending;
   public static int[] armedSkin;
   public static int[] unarmedSkin;

   /**
    * Used after a paid revive when the current screen's key handler returns false: the player
    * respawns, play resumes in state 1 and the death menu returns to its first step.
    */
   public final void onPhaseChanged() {
      this.player.respawn();
      this.state = 1;
      shopState = 0;
   }

   /**
    * Gives a new game four fresh, empty bags in the order first, second, third and potion at
    * indices 0 to 3, and forgets both weapons and the selected item; clearing statesLoaded first
    * makes loadStates read the map states again.
    */
   public static void resetForNewGame() {
      GameScreen.primaryWeapon = null;
      GameScreen.secondaryWeapon = null;
      BattleUnit.selectedItem = null;
      GameScreen.secondItemList = new ItemList();
      GameScreen.firstItemList = new ItemList();
      GameScreen.thirdItemList = new ItemList();
      GameScreen.potionBag = new ItemList();
      GameScreen.bags = new ItemList[4];
      GameScreen.bags[0] = GameScreen.firstItemList;
      GameScreen.bags[1] = GameScreen.secondItemList;
      GameScreen.bags[2] = GameScreen.thirdItemList;
      GameScreen.bags[3] = GameScreen.potionBag;
      ListLevel.statesLoaded = false;
      ListLevel.loadStates();
   }

   /**
    * Builds a level from its data stream; the stage number passed in is overwritten from
    * currentLevelId near the end, and the scene only becomes current after loadSceneData and the
    * static object pass have run.
    */
   public GameScene(DataInputStream stream, byte newSceneType, byte newStageNumber, byte sceneMode, boolean resume, byte extra) {
      super((byte)-3, (byte)0);
      this.hasFocus = false;
      this.ready2 = false;
      this.infoBoxSlot = -1;
      this.tutorialEnabled = true;
      this.tutorialStep = 0;
      this.waitingInput = false;
      this.hasTarget = false;
      this.locked = false;
      this.dismissing = false;
      this.pendingCallbackId = -1;
      this.timerActive = false;
      this.spawnCount = 0;
      this.idleFrames = 0;
      this.sceneMode = 0;
      this.started = false;
      this.paused = false;
      this.pendingTalk = false;
      this.blinkVisible = false;
      this.bulletTimeActive = false;
      this.hasMenu = false;
      this.flashing = false;
      this.flashEndId = -1;
      this.fadingImage = false;
      this.fadeCallbackId = -1;
      this.menuOpen = false;
      this.inventoryOpen = false;
      this.itemMenuOpen = false;
      this.dialogOpen = false;
      this.textReady = true;
      this.dialogDone = false;
      this.introPlayed = true;
      // State 2 holds the scene before play; the constructors switch to state 1 once loading is
      // done.
      this.state = 2;
      this.selectedSlot = -1;
      this.dialogCallId = 0;
      this.pendingOption = -1;
      this.turnCount = 0;
      this.tally = 0;
      this.dialogPage = 0;
      this.dialogWrapWidth = 130;
      this.lastShownId = -1;
      this.timeRemaining = -1L;
      this.clock = 0L;
      this.enemies = new ListNode();
      this.effects = new ListNode();
      this.bullets = new ListNode();
      this.drops = new ListNode();
      this.playerShots = new ListNode();
      this.hazards = new ListNode();
      this.items = new ListNode();
      this.projectiles = new ListNode();
      this.playerList = new ListNode();
      this.npcs = new ListNode();
      this.collisionList = new ListNode();
      this.pendingRemovals = new ListNode();
      this.objectTriggerQueue = new ListNode();
      this.slotTriggerQueue = new ListNode();
      this.triggers = new ListNode();
      this.entryPoints = new ListNode();
      this.otherSpawnPoints = new ListNode();
      this.timers = new ListNode();
      this.overlays = new ListNode();
      // The HUD offset also moves the time display in paintOverlay, which is drawn at 34 plus this
      // value.
      BattleUnit.hudOffset = -36;
      BattleUnit.firstOptionSelected = true;
      super.autoplay = true;
      super.arrows = Resources.icons[6];
      // The shift applies to the whole difference: a 320 pixel screen with a 20 pixel font gives
      // (320 - 20) >> 1 = 150.
      super.baseline = GameCanvas.screenHeight - GameScreen.font.getHeight() >> 1;
      super.displayY = 20;
      Sprite.focusTarget = null;
      sceneType = newSceneType;
      stageNumber = newStageNumber;
      // Both limits are taken from the currently selected index; lastX and lastY start equal so
      // either reaching zero ends the run.
      if(newSceneType == 1) {
         this.timeRemaining = GameScreen.timeLimits[GameScreen.timeLimitIndex];
         this.lastX = this.lastY = GameScreen.lifeLimits[GameScreen.lifeLimitIndex];
      }

      this.canvasWidth = GameCanvas.screenWidth;
      this.canvasHeight = GameCanvas.screenHeight;
      // Before the level names load: from then on the loading screen's banner reads this sprite.
      GameScreen.mapSprite = new Sprite("object_map");

      try {
         GameScreen.layoutOffset = 9;
         GameScreen.loadProgress = 0;
         // Enemy, combo, drop and item data are shared across levels and loaded only while the
         // hero stats are still missing; loadProgress gains 2 for them.
         if(Sprite.heroStats == null) {
            GameScreen.layoutOffset += 2;
            if(Sprite.heroStats == null) {
               Sprite.loadEnemies(new DataInputStream("".getClass().getResourceAsStream("/Enemies.dat")));
               Sprite.loadCombos(new DataInputStream("".getClass().getResourceAsStream("/Combos.dat")));
               DataInputStream dropStream;
               Sprite.loadDrops(dropStream = new DataInputStream("".getClass().getResourceAsStream("/itemfalling.dat")));
               dropStream.close();
               GameScreen.loadProgress += 2;
               this.loadItemData();
            }
         }

         // These statics are set before loadSceneData so the objects it builds, and the level map,
         // can reach this scene while it is still being constructed.
         ListNode.scene = this;
         GameState.scene = this;
         ListLevel.scene = this;
         Resources.init();
         this.loadSceneData(stream);
      } catch (Exception e) {
         e.printStackTrace();
      }

      Sprite.bindScene(this);

      // The low four bits of each static object's attribute choose how it starts: 0 queues it to
      // fire on the first tick, 1 and 2 enter the collision list, and other values are left alone.
      for(int i = 0; i < this.staticObjects.length; ++i) {
         byte typeIndex;
         if((typeIndex = (byte)(this.staticObjects[i].attribute & 15)) == 0) {
            this.queueStaticObject(i);
         } else if(typeIndex == 2 || typeIndex == 1) {
            int startX = this.staticObjects[i].left;

            // keep the collision list sorted by left edge
            ListNode node;
            for(node = this.collisionList.next; node != null && ((ListNode)node.value).left < startX; node = node.next) {
            }

            this.collisionList.insertBefore(this.staticObjects[i], node);
         }
      }

      // The scene asks for a 30 ms tick interval; the actual step per frame still comes from
      // GameCanvas.frameDelay.
      this.setTickInterval(30);
      current = this;
      GameScreen.prepareHud();

      int index;
      // Each shared animation is loaded only when missing; commonIndices is written only for the
      // entries loaded here.
      for(int i = 0; i < Resources.commonCount; ++i) {
         if((index = TextRenderer.indexOf(Resources.commonNames[i], Resources.names)) != -1 && Resources.animations[index] == null) {
            Resources.animations[index] = Resources.load(Resources.names[index]);
            Resources.commonIndices[i] = (byte)index;
         }
      }

      if(this.tutorialEnabled) {
         this.loadTutorial();
      }

      GameScreen.uiSprite = new Sprite(Resources.uiNames[0]);
      GameScreen.sprEffect = new Sprite("font_effect");
      this.interfaceSprite = new Sprite("interface_1");
      this.portraitSprite = new Sprite("interface_1");
      this.portraitSprite = new Sprite("dialog");
      this.dialogSprite = new Sprite("dialog");
      // The dialog panel's corner art is the first image of the dialog animation.
      this.background = Resources.images[this.dialogSprite.animationData.imageIds[0]];
      if((index = TextRenderer.indexOf("effect_8", Resources.names)) != -1 && Resources.animations[index] == null) {
         Resources.animations[index] = Resources.load(Resources.names[index]);
      }

      // The combo counter reuses the effect font's animation and starts at zero points, so it
      // stays hidden until something adds points.
      this.comboCounter = new Sprite();
      this.comboCounter.kind = 13;
      this.comboCounter.mode = 1;
      this.comboCounter.visible = true;
      this.comboCounter.animationData = GameScreen.sprEffect.animationData;
      this.comboCounter.points = 0;
      this.comboCounter.style = 11;
      this.objectSprite = new Sprite("object_5");
      this.objectSprite.playAction(0, 5, true, true);
      // Both images are looked up by name in Resources.imageNames and loaded into those slots, and
      // their indices are kept in the static fields.
      image03Index = (byte)TextRenderer.indexOf("03", Resources.imageNames);
      Resources.images[image03Index] = TextRenderer.loadImage("/sprite/03.png");
      image03aIndex = (byte)TextRenderer.indexOf("03a", Resources.imageNames);
      Resources.images[image03aIndex] = TextRenderer.loadImage("/sprite/03a.png");
      this.state = 1;
      System.gc();
      GameCanvas.keyState = 0;
      altRender = false;
      this.sceneMode = sceneMode;
      // Takes the first character of the level id as a digit and subtracts one: "3_12" gives 2;
      // "0_51" gives -1 and is then replaced by 4 below.
      stageNumber = (byte)(Integer.parseInt(GameScreen.currentLevelId.substring(0, 1)) - 1);
      if(GameScreen.currentLevelId.equals("0_51") || GameScreen.currentLevelId.equals("0_52")) {
         stageNumber = 4;
      }

      GameScreen.canvas.titleMusic.play("t" + stageNumber, "midi", (byte)-1, true, (byte)0);
      // A pending bonus fills the default slots and adds 5000 gold once, then clears the flag so
      // it is not granted again.
      if(GameState.bonusPending) {
         GameScreen.fillSlotsDefault(1, 11, false);
         BattleUnit.gold += 5000;
         GameState.bonusPending = false;
      }
   }

   /**
    * Builds the auto-scrolling scene: no level stream is read, the player starts at 150, 160 with
    * restored stats, one extra unit of type 14 joins the NPC list, and the music track is "fly".
    */
   public GameScene() {
      super((byte)-3, (byte)0);
      this.hasFocus = false;
      this.ready2 = false;
      this.infoBoxSlot = -1;
      this.tutorialEnabled = true;
      this.tutorialStep = 0;
      this.waitingInput = false;
      this.hasTarget = false;
      this.locked = false;
      this.dismissing = false;
      this.pendingCallbackId = -1;
      this.timerActive = false;
      this.spawnCount = 0;
      this.idleFrames = 0;
      this.sceneMode = 0;
      this.started = false;
      this.paused = false;
      this.pendingTalk = false;
      this.blinkVisible = false;
      this.bulletTimeActive = false;
      this.hasMenu = false;
      this.flashing = false;
      this.flashEndId = -1;
      this.fadingImage = false;
      this.fadeCallbackId = -1;
      this.menuOpen = false;
      this.inventoryOpen = false;
      this.itemMenuOpen = false;
      this.dialogOpen = false;
      this.textReady = true;
      this.dialogDone = false;
      this.introPlayed = true;
      this.state = 2;
      this.selectedSlot = -1;
      this.dialogCallId = 0;
      this.pendingOption = -1;
      this.turnCount = 0;
      this.tally = 0;
      this.dialogPage = 0;
      this.dialogWrapWidth = 130;
      this.lastShownId = -1;
      this.timeRemaining = -1L;
      this.clock = 0L;
      this.enemies = new ListNode();
      this.effects = new ListNode();
      this.bullets = new ListNode();
      this.drops = new ListNode();
      this.playerShots = new ListNode();
      this.hazards = new ListNode();
      this.items = new ListNode();
      this.projectiles = new ListNode();
      this.playerList = new ListNode();
      this.npcs = new ListNode();
      this.collisionList = new ListNode();
      this.pendingRemovals = new ListNode();
      this.objectTriggerQueue = new ListNode();
      this.slotTriggerQueue = new ListNode();
      this.triggers = new ListNode();
      this.entryPoints = new ListNode();
      this.otherSpawnPoints = new ListNode();
      this.timers = new ListNode();
      this.overlays = new ListNode();
      this.sceneMode = 1;
      Sprite.screen = this;
      super.autoplay = true;

      // The enemy stream is opened before the try block, so a missing resource fails there rather
      // than being caught.
      DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/Enemies.dat"));
      GameScreen.mapSprite = new Sprite("object_map");

      try {
         Sprite.loadEnemies(stream);
         Sprite.loadCombos(stream = new DataInputStream("".getClass().getResourceAsStream("/Combos.dat")));
         Sprite.loadDrops(stream = new DataInputStream("".getClass().getResourceAsStream("/itemfalling.dat")));
         stream.close();
         Resources.init();
         this.loadItemData();
      } catch (Exception e) {
         e.printStackTrace();
      }

      ListLevel.scene = this;
      // The level map is built with no level id here, and mapWidth is the only size taken from it.
      this.levelMap = new ListLevel();
      this.mapWidth = this.levelMap.pixelWidth;
      this.canvasWidth = GameCanvas.screenWidth;
      this.canvasHeight = GameCanvas.screenHeight;
      this.paused = false;
      current = this;
      GameScreen.uiSprite = new Sprite(Resources.uiNames[0]);
      GameScreen.sprEffect = new Sprite("font_effect");
      this.interfaceSprite = new Sprite("interface_1");
      this.portraitSprite = new Sprite("interface_1");
      TextRenderer.indexOf("interface_2", Resources.names);

      int index;
      int i;
      for(i = 0; i < Resources.commonCount; ++i) {
         if((index = TextRenderer.indexOf(Resources.commonNames[i], Resources.names)) != -1 && Resources.animations[index] == null) {
            Resources.animations[index] = Resources.load(Resources.names[index]);
            Resources.commonIndices[i] = (byte)index;
         }
      }

      // The dialog animation is loaded on demand and its index kept in i for the sprite below.
      if((i = TextRenderer.indexOf("dialog", Resources.names)) != -1 && Resources.animations[i] == null) {
         Resources.animations[i] = Resources.load(Resources.names[i]);
      }

      this.dialogSprite = new Sprite();
      this.dialogSprite.visible = true;
      this.dialogSprite.animationData = Resources.animations[i];
      if((index = TextRenderer.indexOf("effect_8", Resources.names)) != -1 && Resources.animations[index] == null) {
         Resources.animations[index] = Resources.load(Resources.names[index]);
      }

      this.comboCounter = new Sprite();
      this.comboCounter.kind = 13;
      this.comboCounter.mode = 1;
      this.comboCounter.visible = true;
      this.comboCounter.animationData = GameScreen.sprEffect.animationData;
      this.comboCounter.points = 0;
      this.comboCounter.style = 11;
      if((index = TextRenderer.indexOf("object_7", Resources.names)) != -1 && Resources.animations[index] == null) {
         Resources.animations[index] = Resources.load(Resources.names[index]);
      }

      this.shopSprite = new Sprite();
      this.shopSprite.visible = true;
      this.shopSprite.animationData = Resources.animations[index];
      image03Index = (byte)TextRenderer.indexOf("03", Resources.imageNames);
      Resources.images[image03Index] = TextRenderer.loadImage("/sprite/03.png");
      image03aIndex = (byte)TextRenderer.indexOf("03a", Resources.imageNames);
      Resources.images[image03aIndex] = TextRenderer.loadImage("/sprite/03a.png");
      // Created at 150, 160 in the player list, then restorePlayerState copies the carried stats
      // over the new unit before it transforms.
      this.player = new BattleUnit((byte)0, 150, 160, this.playerList, (byte)GameScreen.difficultyLevel);
      this.restorePlayerState();
      this.player.transform();
      this.bulletTimeActive = false;
      // The unit adds itself to the NPC list through the list argument; no reference is kept here.
      new BattleUnit(null, null, (byte)14, (byte)0, (byte)0, 0, 160, this.npcs);
      this.started = true;
      this.state = 1;
      System.gc();
      GameCanvas.keyState = 0;
      GameScreen.canvas.titleMusic.play("fly", "midi", (byte)-1, true, (byte)0);
      if(GameState.bonusPending) {
         GameScreen.fillSlotsDefault(1, 11, false);
         BattleUnit.gold += 5000;
         GameState.bonusPending = false;
      }

   }

   /**
    * The object fires on the next tick, when the queue is drained.
    */
   public final void queueStaticObject(int index) {
      this.objectTriggerQueue.insertBefore(this.staticObjects[index], null);
   }

   /**
    * A negative index is ignored, which is why the callback ids default to -1. Otherwise the
    * slot's count drops by one and, once it is at zero or below, the slot is queued; a slot with
    * size 2 fires only on the second release.
    */
   public final void releaseEffectSlot(int index) {
      if(index < 0) {
         return;
      }

      if(--this.effectSlots[index].size <= 0) {
         this.slotTriggerQueue.insertBefore(this.effectSlots[index], null);
      }

   }

   /**
    * Carries the hero's stats to the next level in frameTimes; slot 14 holds the scene's bullet-time energy.
    */
   public final void savePlayerState() {
      // With no player the carried values stay as they were.
      if(this.player == null) {
         return;
      } else {
         BattleUnit p = this.player;
         // Slot 8 also receives expNeeded, but restorePlayerState recomputes expNeeded from the
         // level after reading it back.
         BattleUnit.frameTimes[0] = (long)p.baseAttack;
         BattleUnit.frameTimes[1] = (long)p.mana;
         BattleUnit.frameTimes[2] = p.health;
         BattleUnit.frameTimes[3] = p.maxHealth;
         BattleUnit.frameTimes[4] = (long)p.attack;
         BattleUnit.frameTimes[5] = (long)p.defense;
         BattleUnit.frameTimes[6] = (long)p.critRate;
         BattleUnit.frameTimes[7] = (long)p.evasion;
         BattleUnit.frameTimes[8] = (long)BattleUnit.expNeeded;
         BattleUnit.frameTimes[9] = (long)p.accuracy;
         BattleUnit.frameTimes[10] = (long)BattleUnit.maxMana;
         BattleUnit.frameTimes[11] = (long)BattleUnit.manaCap;
         BattleUnit.frameTimes[12] = p.baseMaxHealth;
         BattleUnit.frameTimes[13] = (long)p.actionId;
         BattleUnit.frameTimes[14] = (long)this.bulletTimeEnergy;
         BattleUnit.frameTimes[15] = (long)BattleUnit.expPool;
      }
   }

   /**
    * Reads the slots written by savePlayerState back into the new player, then recomputes the
    * experience threshold and applies a pending skill set choice before refreshing the hero skin.
    */
   public final void restorePlayerState() {
      if(this.player == null) {
         return;
      } else {
         BattleUnit p;
         (p = this.player).baseAttack = (int)BattleUnit.frameTimes[0];
         p.mana = (int)BattleUnit.frameTimes[1];
         p.health = BattleUnit.frameTimes[2];
         p.maxHealth = BattleUnit.frameTimes[3];
         p.attack = (int)BattleUnit.frameTimes[4];
         p.defense = (int)BattleUnit.frameTimes[5];
         p.critRate = (int)BattleUnit.frameTimes[6];
         p.evasion = (int)BattleUnit.frameTimes[7];
         BattleUnit.expNeeded = (int)BattleUnit.frameTimes[8];
         p.accuracy = (int)BattleUnit.frameTimes[9];
         BattleUnit.maxMana = (int)BattleUnit.frameTimes[10];
         BattleUnit.manaCap = (int)BattleUnit.frameTimes[11];
         p.baseMaxHealth = BattleUnit.frameTimes[12];
         p.actionId = (byte)BattleUnit.frameTimes[13];
         this.bulletTimeEnergy = (int)BattleUnit.frameTimes[14];
         BattleUnit.expPool = (int)BattleUnit.frameTimes[15];
         // The threshold depends only on the level: level 1 gives 24 + 50 + 9 = 83, and level 3
         // gives 24 + 450 + 27 = 501.
         BattleUnit.expNeeded = 24 + 50 * BattleUnit.level * BattleUnit.level + 9 * BattleUnit.level;
         // Choice 0 selects the primary weapon with action 0, choice 1 the secondary weapon with
         // action 1, and any other choice unequips; the flag is cleared so the change is applied
         // once.
         if(GameScreen.skillSetChanged) {
            if(GameScreen.skillSetChoice == 0) {
               BattleUnit.selectedItem = GameScreen.primaryWeapon;
               current.player.actionId = 0;
            } else if(GameScreen.skillSetChoice == 1) {
               current.player.actionId = 1;
               BattleUnit.selectedItem = GameScreen.secondaryWeapon;
            } else {
               BattleUnit.selectedItem = null;
            }

            GameScreen.skillSetChanged = false;
         }

         BattleUnit.updateHeroSkin(BattleUnit.selectedItem);
      }
   }

   /**
    * Called for each spawn point node; in sceneType 1 it records entry and other points and may
    * place a pickup there, and the matching entry point of the current stage creates the player.
    */
   public final void onSpawnPoint(byte objectType, byte entryStage, ListNode node, boolean withPickup) {
      if(sceneType == 1) {
         if(objectType == 0) {
            this.entryPoints.insertBefore(node, null);
         } else {
            this.otherSpawnPoints.insertBefore(node, null);
         }

         if(withPickup) {
            Sprite.spawnPickup(this, 0, node.x, node.y);
         }

      }

      if(objectType == 0 && entryStage == stageIndex) {
         // Node coordinates are shifted right by 10 to get the unit constructor's coordinates, the
         // same conversion used by dropItems.
         this.player = new BattleUnit((byte)0, node.x >> 10, node.y >> 10, this.playerList, (byte)GameScreen.difficultyLevel);
         // leaveScene without progress stores -1 in slot 0, so a fresh run skips the restore and
         // keeps the new unit's own stats.
         if(BattleUnit.frameTimes[0] > 0L) {
            this.restorePlayerState();
         }

         // A new player starts just below the 255 cap of bullet time.
         this.bulletTimeLeft = (short)254;
         node.sprite = this.player;
         this.player.lives = GameScreen.livesLeft;
         this.levelMap.target = this.player;
         this.updateCamera();
      }

   }

   /**
    * Walks the drop indices from last to first and maps each through typeMap; a null array does
    * nothing.
    */
   public final void dropItems(byte[] dropIndices, int x, int y) {
      if(dropIndices != null) {
         for(int i = dropIndices.length - 1; i >= 0; --i) {
            byte typeIndex = dropIndices[i];
            byte type;
            switch(type = this.typeMap[typeIndex]) {
               case -1:
                  break;
               case 25:
                  Sprite bomb;
                  (bomb = new Sprite()).placeSprite((byte)11, x >> 10, y >> 10, 44, 40, false);
                  bomb.health = 3000L;
                  bomb.maxHealth = 3000L;
                  bomb.visible = true;
                  int index;
                  if((index = TextRenderer.indexOf("object_7", Resources.names)) != -1 && Resources.animations[index] == null) {
                     Resources.animations[index] = Resources.load(Resources.names[index]);
                  }

                  bomb.animationData = Resources.animations[index];
                  bomb.playAction(0, 5, true, true);
                  bomb.onGround = false;
                  bomb.collides = false;
                  bomb.team = 2;
                  bomb.list = this.enemies;
                  bomb.list.insertBefore(bomb, null);
                  bomb.active = false;
                  bomb.side = 1;
                  break;
               default:
                  // Three rolls for kinds 0 to 2: column 1 + 2j holds the chance out of 100 and
                  // the next column the amount, so a chance of 30 passes on rolls below 30.
                  for(int j = 0; j < 3; ++j) {
                     if(TextRenderer.random(100) < Item.dropTable[type][1 + (j << 1)]) {
                        new Sprite(x >> 10, y >> 10, TextRenderer.random(5), 20, (byte)j, Item.dropTable[type][1 + (j << 1) + 1]);
                     }
                  }

                  // Column 7 is the chance and column 8 the number of kind 99 sprites dropped
                  // together.
                  if(TextRenderer.random(100) < Item.dropTable[type][7]) {
                     for(int j = 0; j < Item.dropTable[type][8]; ++j) {
                        new Sprite(x >> 10, y >> 10, TextRenderer.random(5), 20, (byte)99, (byte)0);
                     }
                  }

                  // Four item rolls use three columns each from column 9: chance, then the two
                  // values passed to the sprite.
                  for(int j = 0; j < 4; ++j) {
                     if(TextRenderer.random(100) < Item.dropTable[type][9 + j * 3]) {
                        new Sprite(x >> 10, y >> 10, TextRenderer.random(5), 99, Item.dropTable[type][9 + j * 3 + 1], Item.dropTable[type][9 + j * 3 + 2]);
                     }
                  }

                  // Two more kind 4 rolls use chance and amount pairs starting at column 21, so a
                  // drop table row needs at least 25 columns.
                  for(int j = 0; j < 2; ++j) {
                     if(TextRenderer.random(100) < Item.dropTable[type][21 + (j << 1)]) {
                        new Sprite(x >> 10, y >> 10, TextRenderer.random(5), 20, (byte)4, Item.dropTable[type][21 + (j << 1) + 1]);
                     }
                  }
                  break;
            }
         }
      }

   }

   /**
    * The new sprite is built from the node and stored on it, replacing any sprite already there.
    */
   public static void attachSprite(ListNode node, byte kind, short size) {
      node.sprite = new Sprite(node, kind, size);
   }

   /**
    * Creates every unit of the spawn group, either at the node or at a screen edge, increases the
    * node's size once per unit, and stores only the last unit on the node.
    */
   public final void spawnEnemies(ListNode node, byte groupIndex, boolean atNode) {
      ListNode spawn = this.spawnTypes[groupIndex];
      int baseX = node.x;
      int baseY = node.y;
      Sprite lastSpawned = null;

      for(int i = 0; i < spawn.count; ++i) {
         node.size++;
         int x = baseX;
         int y = baseY;
         if(!atNode) {
            if(this.viewLeftEdge == this.viewRightEdge) {
               // Equal edges mean the camera has not been computed yet; updateCamera sets them
               // from the level map.
               this.updateCamera();
            }

            // pick the screen edge the enemy enters from
            int side;
            // A low nibble of 2 picks either side at random. Side 0 spawns one tile left of
            // viewLeftEdge, and any other side spawns one tile right of viewRightEdge. The cell is clamped to
            // 1..mapCols-3.
            if((side = spawn.attribute & 15) == 2) {
               side = Sprite.randomSigned(2);
            }

            // Sprite.randomSigned can return a negative value; taking the absolute value turns -1
            // into 1, a right-edge spawn.
            if(side < 0) {
               side = -side;
            }

            int edge;
            int plus;
            if(side == 0) {
               edge = this.viewLeftEdge;
               plus = -1;
            } else {
               edge = this.viewRightEdge;
               plus = 1;
            }

            int cell;
            // With viewRightEdge at 20 tiles and side 1, cell is 21; on a 22 column map that is at
            // least mapCols - 2, so it is clamped to 19.
            if((cell = edge / Sprite.tileWidth + plus) <= 0) {
               cell = 1;
            }

            if(cell >= this.mapCols - 2) {
               cell = this.mapCols - 3;
            }

            // The unit is placed one row below the column's ground row, plus Sprite.groundOffset,
            // with a random offset added to the cell's left edge.
            int groundRow = Sprite.groundRow[cell] + 1;
            x = cell * Sprite.tileWidth + Sprite.randomSigned(2048);
            y = groundRow * Sprite.tileHeight + Sprite.groundOffset;
         }

         // 24576 is 24 << 10, so x is kept that far from both ends of the world: an x of 10000
         // becomes 24576.
         if(x < 24576) {
            x = 24576;
         }

         if(x + 24576 >= Sprite.worldWidth) {
            x = Sprite.worldWidth - 24577;
         }

         if(spawn.type >= 5 && spawn.type < 18) {
            // Types 5 to 17 become linked BattleUnit instances placed in the ally or player list.
            // Other types use the simpler constructor. Only the last spawned sprite is kept on the
            // node.
            lastSpawned = new BattleUnit(node, spawn, spawn.type, (byte)spawn.index, spawn.level, x, y, spawn.allied?this.npcs:this.playerList);
         } else {
            lastSpawned = new BattleUnit(x >> 10, y >> 10, spawn.type, !spawn.allied);
         }

        // Allied groups mark the unit's side as 1 and other groups as 0.
        lastSpawned.side = spawn.allied?(byte)1:(byte)0;
      }

      node.sprite = lastSpawned;
   }

   /**
    * Also clears hasMenu and any pending option, and is called by tick when the reserve runs out.
    */
   public final void endBulletTime() {
      this.hasMenu = false;
      this.bulletTimeActive = false;
      this.pendingOption = -1;
   }

   public final void updateIntro() {
   }

   public final void updateAnimation(boolean slowed) {
   }

   public final void onLevelUp() {
   }

   public final void onTransformEnd() {
   }

   /**
    * Marks the level cleared, unlocks the next map entry when the next scene is the map, then
    * leaves the scene keeping progress.
    */
   public final void finishLevel(boolean resume, boolean flag) {
      markLevelCleared(GameScreen.currentLevelId);
      String key = GameScreen.currentLevelId;
      // Stays empty unless the current key is an alternate key, so it matches no map id otherwise.
      String pairedKey = "";

      // Finishing a B level also unlocks the map entry of its paired A level, at the same index in
      // baseLevelKeys.
      for(int i = 0; i < altLevelKeys.length; ++i) {
         if(key.equals(altLevelKeys[i])) {
            pairedKey = baseLevelKeys[i];
         }
      }

      int i = 0;

      // With map ids a, b, c and b finished: at i = 1, when nextScene is "map" and mapStates[2] is
      // 0, entry 2 becomes 1 and the unlock message is shown.
      while(i < ListLevel.mapCount) {
         // The unlock applies only when the next scene is the map and the entry is still locked.
         // Finishing node i opens node i + 1, when there is one.
         if(!key.equals(ListLevel.mapIds[i]) && !pairedKey.equals(ListLevel.mapIds[i]) || !GameScreen.nextScene.equals("map") || ListLevel.mapStates[i + 1] != 0) {
            ++i;
            continue;
         }

         if(i + 1 < ListLevel.mapCount) {
            ListLevel.mapStates[i + 1] = 1;
            ListLevel.message = "\u65b0\u5730\u56fe\u89e3\u9501\uff01";
            ListLevel.showMessage = true;
            GameCanvas.keyState = 0;
         }

         // This rewrite only happens when the loop reaches a matching, still locked entry.
         if(GameScreen.nextScene.equals("0_51")) {
            GameScreen.nextScene = "map";
         }
         break;
      }

      this.leaveScene(true);
   }

   /**
    * Sets state 2 on every map entry whose id equals the name.
    */
   public static void markLevelCleared(String name) {
      for(int i = 0; i < ListLevel.mapCount; ++i) {
         if(name.equals(ListLevel.mapIds[i])) {
           ListLevel.mapStates[i] = 2;
         }
      }

   }

   /**
    * Saves or resets the carried stats, hands control to the transition, repaints once so the
    * transition screen shows, then releases scene, effect and interface_2 animations and requests
    * garbage collection twice around a 400 ms sleep.
    */
   public final void leaveScene(boolean keepProgress) {
      if(keepProgress) {
         this.savePlayerState();
      } else {
         // Without progress, slot 0 becomes -1 so the next spawn does not restore stats, and level
         // and experience go back to their starting values.
         BattleUnit.frameTimes[0] = -1L;
         BattleUnit.level = 1;
         BattleUnit.expPool = 0;
         BattleUnit.refreshEquipment();
         ItemQte.reset();
      }

      GameScreen.statusText = "";
      // Read by the next transition tick to decide whether the scene-end hook runs.
      resumeOnLoad = keepProgress;
      current.levelMap = null;
      current = null;
      // transitioning is set before the repaint so paintScreen takes its transition path for this
      // frame.
      GameScreen.canvas.currentScreen.screenState = 1;
      transitioning = true;
      GameScreen.canvas.refresh();
      GameScreen.canvas.repaint();
      GameScreen.canvas.serviceRepaints();

      int i;
      int index;
      for(i = 0; i < Resources.sceneAnimCount; ++i) {
         index = TextRenderer.indexOf(Resources.sceneAnimNames[i], Resources.names);
         if(Resources.animations[index] != null) {
            Resources.animations[index].release();
            Resources.animations[index] = null;
         }
      }

      for(i = 0; i < Resources.effectCount; ++i) {
         index = TextRenderer.indexOf(Resources.effectNames[i], Resources.names);
         if(Resources.animations[index] != null) {
            Resources.animations[index].release();
            Resources.animations[index] = null;
         }
      }

      index = TextRenderer.indexOf("interface_2", Resources.names);
      if(Resources.animations[index] != null) {
         Resources.animations[index].release();
         Resources.animations[index] = null;
      }

      // A fresh, all false keep array means loadSceneData's release loop will free every level
      // animation that is still loaded.
      Resources.keepFlags = new boolean[Resources.animationCount];
      Sprite.screen = null;
      GameState.scene = null;
      ListNode.scene = null;
      ListNode.lastSelected = null;
      System.gc();
      Runtime.getRuntime().gc();

      try {
         Thread.sleep(400L);
      } catch (Exception e) {
      }

      System.gc();
      Runtime.getRuntime().gc();
   }

   public final void setPaused(boolean flag) {
      this.paused = flag;
   }

   /**
    * Saves the stats before showing the death menu so a return to town keeps them.
    */
   public final void enterDeathState() {
      this.state = 3;
      this.savePlayerState();
      GameCanvas.keyState = 0;
   }

   /**
    * Opening saves the current state and shows menu 43 in state 0; closing restores the saved
    * state; the confirm cursor is reset either way.
    */
   public final void toggleInventory() {
      GameCanvas.keyState = 0;
      if(this.inventoryOpen) {
         BattleUnit.firstOptionSelected = true;
         this.state = this.stateBeforeMenu;
      } else {
         this.stateBeforeMenu = this.state;
         this.state = 0;
         this.changeMenu((byte)43, false);
      }

      this.inventoryOpen = !this.inventoryOpen;
      if(GameScreen.uiSprite != null) {
         GameScreen.uiSprite.playAction(72, GameScreen.uiSprite.facing, true, true);
      }

      GameScreen.confirmCursor = 0;
   }

   /**
    * Opening shows menu 25 without saving stateBeforeMenu, so closing returns to the state last
    * saved by another opener; closing also closes the inventory flag.
    */
   public final void toggleMenu() {
      GameCanvas.keyState = 0;
      if(this.menuOpen) {
         BattleUnit.firstOptionSelected = true;
         this.state = this.stateBeforeMenu;
         this.inventoryOpen = false;
      } else {
         this.state = 0;
         this.changeMenu((byte)25, false);
      }

      this.menuOpen = !this.menuOpen;
      if(GameScreen.uiSprite != null) {
         GameScreen.uiSprite.playAction(72, GameScreen.uiSprite.facing, true, true);
      }

      GameScreen.mainCursor = 0;
   }

   /**
    * Shares menuOpen with toggleMenu; opening shows menu 0 with menu index 7 and a 104 pixel
    * panel.
    */
   public final void toggleSystemMenu() {
      GameCanvas.keyState = 0;
      if(this.menuOpen) {
         BattleUnit.firstOptionSelected = true;
         this.state = this.stateBeforeMenu;
      } else {
         this.stateBeforeMenu = this.state;
         this.state = 0;
         this.changeMenu((byte)0, false);
         super.menuIndex = 7;
         GameScreen.panelWidth = 104;
      }

      this.menuOpen = !this.menuOpen;
   }

   /**
    * One frame: handles the transition, key waits and popups first, then menus, death and result
    * states, clocks, the time limit, trigger queues, timers, the fall timer, touch triggers,
    * dialog, and finally the sprite lists; states above 2 end in update.
    */
   public final void tick() {
      // Keys pressed while the canvas is loading are dropped.
      if(GameScreen.canvas != null && GameScreen.canvas.loading) {
         GameCanvas.keyState = 0;
      }

      if((GameCanvas.keyState & 8192) != 0) {
         this.skipRequested = true;
      }

      // The update after leaveScene only swaps in the next screen. restartPending chooses between
      // the score table of a time attack that ends where it is, a cutscene, the map, or a reload, and otherwise the level animations are released and the
      // game may be saved.
      if(transitioning) {
         GameCanvas.keyState = 0;
         if(restartPending) {
            // A sceneType 1 level that names itself as the next scene goes straight to screen type
            // 2 and records its score.
            if(sceneType == 1 && GameScreen.nextScene.equals(GameScreen.currentLevelId)) {
               GameScreen screen = new GameScreen((byte)2, (byte)0);
               GameScreen.canvas.currentScreen = screen;
               GameScreen.recordScore(true);
            } else if(this.sceneMode == 1) {
               // The auto-scrolling scene always continues to the cutscene level "6_57" with
               // cutsceneActive set.
               GameScreen.nextScene = "6_57";
               cutsceneActive = true;
               GameScreen.canvas.currentScreen = new GameScreen((byte)1, (byte)0);
            } else if(GameScreen.nextScene.equals("map")) {
               GameScreen.canvas.currentScreen = new GameScreen((byte)4, (byte)0);
            } else if(GameScreen.nextScene.equals("fly")) {
               GameScreen.canvas.currentScreen = new GameScreen((byte)1, (byte)0);
            } else {
               GameScreen.canvas.currentScreen = new GameScreen((byte)1, (byte)0);
            }

            restartPending = false;
         } else {
            // The level animations are freed before screen type 2 is built.
            for(int i = 0; i < Resources.levelAnimCount; ++i) {
               int index = TextRenderer.indexOf(Resources.levelAnimNames[i], Resources.names);
               if(Resources.animations[index] != null) {
                  Resources.animations[index].release();
                  Resources.animations[index] = null;
               }
            }

            GameScreen.canvas.currentScreen = new GameScreen((byte)2, (byte)0);
            if(resumeOnLoad) {
               Sprite.onSceneEnd(this);
               GameScreen.recordScore(sceneType == 1);
            }
         }

         transitioning = false;
         return;
      }

      GameScreen.updateBlink();
      // Any key ends the wait and is consumed; nothing else runs in that frame.
      if(super.waitingForKey) {
         if(GameCanvas.keyState != 0) {
            GameCanvas.keyState = 0;
            super.waitingForKey = false;
         }

         return;
      }

      if(super.screenState == 0) {
         return;
      }

      short frameMillis;
      // slowMillis is a third of the frame time. It is used to slow the clocks while bulletTimeActive is
      // set.
      int slowMillis = (frameMillis = GameCanvas.frameDelay) / 3;
      // With a 30 ms frame delay, nowMs gains 30 and slowMillis is 10.
      this.nowMs += (long)frameMillis;
      int running = !this.paused && this.state == 1 ? 1 : 0;
      // While the popup is active it alone is updated.
      if(super.isActive) {
         GameScreen.popup.update();
         return;
      }

      if(!this.menuOpen && !this.inventoryOpen) {
         if(this.sceneMode == 1) {
            ++this.idleFrames;
            // After 1000 frames both units move by their move speed each frame, and the scene is
            // left once shadowPlayer's position, shifted down by 10, passes the map's pixel width.
            if(this.idleFrames > 1000) {
               this.player.posX += this.player.moveSpeed;
               this.shadowPlayer.posX += this.shadowPlayer.moveSpeed;
               if(this.shadowPlayer.posX >> 10 > this.levelMap.pixelWidth) {
                  this.leaveScene(true);
                  restartPending = true;
               }

               return;
            }

            // NPCs left of or above the view, or below the screen, are removed unless their kind
            // is 12.
            ListNode node = this.npcs;
            while(node != null) {
               Sprite npc;
               if((npc = (BattleUnit)node.value) == null) {
                  node = node.next;
                  continue;
               }

               if((npc.posX < this.levelMap.viewX || npc.posY < this.levelMap.viewY || npc.posY > GameCanvas.screenHeight << 10) && npc.kind != 12) {
                  this.npcs.remove(node);
               }

               node = node.next;
            }
         }

         // State 4 becomes state 5 at once: menu 16 is shown, the scene-end hook runs and the 2000
         // ms hold starts.
         if(this.state == 4) {
            if(GameScreen.hintShown) {
               GameScreen.hintShown = false;
            }

            this.state = 5;
            this.changeMenu((byte)16, false);
            Sprite.onSceneEnd(this);
            this.stateStartMs = this.nowMs;
         } else if(this.state == 5) {
            // During the hold running is forced on and keys are dropped; after 2000 ms the frame
            // goes to update instead.
            running = 1;
            if(this.nowMs - this.stateStartMs > 2000L) {
               this.update();
               return;
            }

            GameCanvas.keyState = 0;
         }

         // Key bit 128 opens the inventory outside states 2 and 3; otherwise key bit 64 opens the
         // system menu in states 1 and 2; neither works during a cutscene, pause, info box,
         // tutorial lock or target.
         if(this.state != 3 && this.state != 2 && (GameCanvas.keyState & 128) != 0) {
            if(!cutsceneActive && !this.paused && !this.inDialog && !this.locked && !this.hasTarget) {
               this.toggleInventory();
            }
         } else if((this.state == 2 || this.state == 1) && (GameCanvas.keyState & 64) != 0 && !cutsceneActive && !this.paused && !this.inDialog && !this.locked && !this.hasTarget) {
            this.toggleSystemMenu();
         }

         // States 2 and 3 are handled here only while the scene is not running normally.
         if(running == 0) {
            int keys = GameCanvas.keyState;
            switch(this.state) {
               case 2:
                  if(GameScreen.introFlag) {
                     this.updateIntro();
                  }

                  if(!GameScreen.introFlag) {
                     this.updateIntro();
                  }
                  break;
               case 3:
                  if((keys & 32) != 0 || (keys & 64) != 0) {
                     // return to town: show the losses first, then apply them
                     if(!BattleUnit.firstOptionSelected) {
                        // For example expNeeded 500, gold 1000 and 50 items used give costs of 100
                        // experience, 100 gold and 10 souls.
                        costExp = (int)((double)BattleUnit.expNeeded * 0.2D);
                        costGold = (int)((double)BattleUnit.gold * 0.1D);
                        costSoul = (int)((double)BattleUnit.itemsUsed * 0.2D);
                        // The first confirm only sets the step to 2 so the costs are shown; the
                        // second confirm deducts, with experience floored at 0, gold scaled to 90%
                        // and items used to 80%.
                        if(shopState != 0) {
                           if(0.0D > (double)(BattleUnit.expPool - costExp)) {
                              BattleUnit.expPool = 0;
                           } else {
                              BattleUnit.expPool = (int)(double)(BattleUnit.expPool - costExp);
                           }

                           BattleUnit.gold = (int)((double)BattleUnit.gold * 0.9D);
                           BattleUnit.itemsUsed = (int)((double)BattleUnit.itemsUsed * 0.8D);
                        }

                        // On the second confirm the player returns to "0_51" at stage 0 through
                        // leaveScene with progress kept and a restart.
                        if(shopState == 2) {
                           GameScreen.nextScene = "0_51";
                           stageIndex = 0;
                           this.player.respawn();
                           this.leaveScene(true);
                           restartPending = true;
                           shopState = 0;
                        } else {
                           shopState = 2;
                        }

                        GameCanvas.keyState = 0;
                        return;
                     }

                     // revive in place: cost grows with the player's level
                     int tierBonus = 0;
                     // Levels up to 10 add 5, 11 to 30 add 10, 31 to 80 add 20, 81 to 100 add 40,
                     // and higher levels add 0.
                     if(BattleUnit.level <= 10) {
                        tierBonus = 5;
                     } else if(BattleUnit.level <= 30 && BattleUnit.level > 10) {
                        tierBonus = 10;
                     } else if(BattleUnit.level <= 80 && BattleUnit.level > 30) {
                        tierBonus = 20;
                     } else if(BattleUnit.level <= 100 && BattleUnit.level > 80) {
                        tierBonus = 40;
                     }

                     // At level 20 the bonus is 10, so the revive costs 80 * 20 = 1600 souls and
                     // 60 * 20 = 1200 gold.
                     int soulCost = (tierBonus + 70) * BattleUnit.level;
                     int goldCost;
                     costGold = goldCost = (tierBonus + 50) * BattleUnit.level;
                     costSoul = soulCost;
                     // Only the second confirm charges; each resource short of its cost sets its
                     // own flag instead of being deducted.
                     if(shopState != 0) {
                        if(soulCost > BattleUnit.itemsUsed) {
                           GameScreen.isRated = true;
                        } else {
                           BattleUnit.itemsUsed -= soulCost;
                        }

                        if(goldCost > BattleUnit.gold) {
                           GameScreen.isAdShown = true;
                        } else {
                           BattleUnit.gold -= goldCost;
                        }
                     }

                     // After charging, the current screen's key handler decides the outcome; its
                     // result is stored in bossDefeated and a false result resumes play through
                     // onPhaseChanged.
                     if(shopState == 1) {
                        if(!(bossDefeated = GameCanvas.instance.currentScreen.handleKeyPress((byte)0))) {
                           this.onPhaseChanged();
                        }

                        System.out.println("fuck");
                     } else {
                        shopState = 1;
                     }
                  }

                  // Key bits 6 switch between the two options only while choosing; bit 128 returns
                  // a cost screen to the choice.
                  if((keys & 6) != 0 && shopState == 0) {
                     BattleUnit.firstOptionSelected = !BattleUnit.firstOptionSelected;
                  }

                  if((keys & 128) != 0) {
                     shopState = 0;
                  }

                  GameCanvas.keyState = 0;
                  break;
               default:
                  break;
            }
         }

         int tick = 0;
         // tick fires at most once per 50 ms of frameTime. During bulletTimeActive (bullet time) each tick
         // lowers bulletTimeLeft by 5, and bullet time stops when it reaches 0.
         if(this.frameTime - this.lastTickMs > 50L) {
            tick = 1;
            this.lastTickMs = this.frameTime;
         }

         // Both values are capped at 255 before this frame's timing is applied.
         if(this.bulletTimeLeft > 255) {
            this.bulletTimeLeft = (short)255;
         }

         if(this.alphaB > 255) {
            this.alphaB = (short)255;
         }

         // At a 30 ms frame, frameTime gains 10, so a tick comes every 6 frames; 255 drains at 5
         // per tick in 51 ticks, about 306 frames.
         if(this.bulletTimeActive) {
            this.frameTime += (long)slowMillis;
            this.totalTime += (long)frameMillis;
            this.animClock += (long)slowMillis;
            if(tick != 0) {
               this.bulletTimeLeft = (short)(this.bulletTimeLeft - 5);
               if(this.bulletTimeLeft <= 0) {
                  this.bulletTimeLeft = (short)255;
                  this.endBulletTime();
               }
            }

            this.updateAnimation(true);
         } else {
            this.frameTime += (long)frameMillis;
            this.totalTime += (long)frameMillis;
            this.animClock += (long)frameMillis;
         }

         // Checked only in sceneType 1 during play; either the countdown reaching 0 or a life
         // counter at zero with a limit other than -1 ends the run.
         if(sceneType == 1 && this.state == 1) {
            int timeOut = 0;
            if(this.timeRemaining == 0L) {
               timeOut = 1;
            }

            stateFlag = 1;
            int livesLeft = GameScreen.lifeLimits[GameScreen.lifeLimitIndex];
            if((this.lastX <= 0 || this.lastY <= 0) && livesLeft != -1) {
               timeOut = 1;
            }

            // Ending pauses the scene, moves to state 4, snapshots elapsedTime for the overlay,
            // empties the time bar and saves the stats.
            if(timeOut != 0) {
               if(sceneType != 1) {
                  GameScreen.canvas.titleMusic.play(Session.tracks[0], "midi", (byte)1, true, (byte)0);
               }

               // The result overlay: text 116 when the limit was met in time, 117 when the time ran out.
               this.selectedSlot = (byte)(this.timeRemaining == 0L ? 1 : 0);
               this.clock = elapsedTime;
               this.paused = true;
               this.state = 4;
               this.timeLeft = 0L;
               this.savePlayerState();
               GameCanvas.keyState = 0;
            }
         }

         if(this.selectedSlot != -1 && elapsedTime - this.clock > 3000L) {
            this.selectedSlot = -1;
         }

         this.frameDelta = 0;
         // Timers count only while running or in the death state.
         if(running != 0 || this.state == 3) {
            this.frameDelta = frameMillis;
         }

         // Both trigger queues are copied and cleared before any trigger runs. A trigger that
         // queues another node is therefore handled on the next frame, not in this pass.
         ListNode[] objectsToTrigger = this.objectTriggerQueue.toArray();
         this.objectTriggerQueue.clear();
         ListNode[] slotsToTrigger = this.slotTriggerQueue.toArray();
         this.slotTriggerQueue.clear();
         if(objectsToTrigger != null) {
            // Each array is walked from its last element to its first.
            for(int i = objectsToTrigger.length - 1; i >= 0; --i) {
               objectsToTrigger[i].trigger();
            }
         }

         if(slotsToTrigger != null) {
            for(int i = slotsToTrigger.length - 1; i >= 0; --i) {
               slotsToTrigger[i].trigger();
            }
         }

         // Each timer node with time left counts down by frameDelta; when it reaches zero, one
         // random entry of its drops list is dropped at its position and its size becomes 1;
         // timers at zero or below are skipped, so each fires once.
         for(ListNode node = this.timers.next; node != null; node = node.next) {
            ListNode timer;
            if((timer = (ListNode)node.value).timer > 0) {
               timer.timer -= this.frameDelta;
               if(timer.timer <= 0) {
                  ListNode.dropBuffer[0] = timer.drops[TextRenderer.random(timer.drops.length)];
                  this.dropItems(ListNode.dropBuffer, timer.x, timer.y);
                  timer.size = 1;
               }
            }
         }

         if(this.player != null) {
            // The fall timer runs for 1500 ms of nowMs, then costs one life, respawns the player
            // and places them on ground to the left.
            if(this.timerActive && this.nowMs - this.timerStart > 1500L) {
               this.timerActive = false;
               this.player.lives--;
               GameScreen.livesLeft--;
               this.player.respawn();
               // walk back to the nearest column with solid ground or a platform
               int column = this.player.posX / Sprite.tileWidth;
               // A column with ground row 0 has no ground, so platforms other than rootNode whose
               // span strictly contains it are checked, preferring the one that starts furthest
               // right; otherwise the column's ground counts as found.
               int found = 0;
               ListNode platform = null;
               while(found == 0 && column > 0) {
                  --column;
                  if(Sprite.groundRow[column] == 0) {
                     for(int i = 1; i < this.platforms.length; ++i) {
                        if(column > this.platforms[i].x && column < this.platforms[i].x + this.platforms[i].size) {
                           if(platform == null) {
                              platform = this.platforms[i];
                           } else if(platform.x < this.platforms[i].x) {
                              platform = this.platforms[i];
                           }
                        }
                     }

                     if(platform != null) {
                        found = 1;
                     }
                     continue;
                  }

                  found = 1;
               }

               // Reaching column 0 is replaced by column 2, so the player lands at least one tile
               // from the left end.
               if(column == 0) {
                  column = 2;
               }

               // The player goes one column left of the found column: from column 10 with ground
               // at column 8, posX becomes 7 tiles and posY one row below column 7's ground row.
               this.player.posX = (column - 1) * Sprite.tileWidth;
               if(platform == null) {
                  this.player.posY = (Sprite.groundRow[column - 1] + 1) * Sprite.tileHeight;
               } else {
                  this.player.posY = (platform.y + 1) * Sprite.tileHeight;
               }
            }

            // x is the player's right edge; the box test starts from x minus the width.
            int boxWidth = this.player.width;
            int x = this.player.posX + boxWidth;
            int y = this.player.posY;

            ListNode nextNode;
            for(ListNode node = this.collisionList.next; node != null; node = nextNode) {
               ListNode o = (ListNode)node.value;
               nextNode = node.next;
               // Objects whose left edge is behind the player's right edge are handled: type 1
               // needs a box overlap, other types fire as soon as they are passed; the scan stops
               // at the first type 2 object still ahead.
               if(o.left < x) {
                  if((o.attribute & 15) == 1) {
                     if(TextRenderer.intersects(x - this.player.width, y, this.player.width, this.player.height, o.left, o.top, o.right - o.left, o.bottom - o.top)) {
                        // A type 1 object with count 2 stays in the list and can fire again; the
                        // others are removed before they fire.
                        if(o.count != 2) {
                           this.collisionList.remove(node);
                        }

                        o.trigger();
                        // Objects with count 2, or count 0 and type -2, are held until the player
                        // leaves their box.
                        if(o.count == 0 && o.type == -2 || o.count == 2) {
                           this.pendingRemovals.insertBefore(o, null);
                        }
                     }
                  } else {
                     this.collisionList.remove(node);
                     o.trigger();
                  }
               } else if((o.attribute & 15) != 1) {
                  break;
               }
            }

            ListNode nextPending;
            for(ListNode node = this.pendingRemovals.next; node != null; node = nextPending) {
               ListNode o = (ListNode)node.value;
               nextPending = node.next;
               // Once the player's right edge or top leaves the object's box, the object is
               // dropped and its effect slot released, and its slot index is set to -1 so it is
               // not released again.
               if(x < o.left || x > o.right || y < o.top || y > o.bottom) {
                  this.pendingRemovals.remove(node);
                  if(o.effectIndex >= 0) {
                     this.releaseEffectSlot(o.effectIndex);
                  }

                  o.effectIndex = -1;
               }
            }

            // While dismissing, keys are dropped until the player's animation ends; then the
            // tutorial flags clear, the callback slot is released and the scene pauses.
            if(this.dismissing) {
               GameCanvas.keyState = 0;
               if(this.player.animationDone) {
                  this.dismissing = false;
                  this.hasTarget = false;
                  this.locked = false;
                  this.tutorialReplay = false;
                  this.releaseEffectSlot(this.pendingCallbackId);
                  this.paused = true;
               }
            }
         }

         if(this.state == 1) {
            // A pending talk waits until the player is on the ground, then pauses and stops all
            // movement before the dialog shows.
            if(this.pendingTalk) {
               if(this.player != null && this.player.onGround) {
                  this.paused = true;
                  this.pendingTalk = false;
                  this.textReady = true;
                  this.player.movingToTarget = false;
                  this.player.velocityX = 0;
                  this.player.velocityY = 0;
                  this.player.actionTime = 0L;
                  this.player.stand();
               }
            } else {
               if(this.paused && this.dialogOpen) {
                  // Each frame reveals one more character of the current line while the dialog is
                  // open and paused.
                  this.dialogTick = 60;
                  if(this.dialogTick == 60) {
                     this.textReady = false;
                     boolean finished = false;
                     if(super.visibleChars[super.currentLine] < this.dialogLines[super.currentLine].length()) {
                        ++super.visibleChars[super.currentLine];
                     }

                     int first;
                     int end;
                     if((end = (first = this.dialogPage * this.linesPerPage) + this.linesPerPage) > this.dialogLines.length) {
                        end = this.dialogLines.length;
                     }

                     if(super.visibleChars[super.currentLine] >= this.dialogLines[super.currentLine].length()) {
                        // On the last line of a page, key bit 32 turns the page; after the last
                        // page advanceDialog either loads the next segment or reports the script
                        // finished.
                        if(super.currentLine == end - 1) {
                           if((GameCanvas.keyState & 32) != 0) {
                              GameCanvas.keyState = 0;
                              ++this.dialogPage;
                              if(this.dialogPage == this.dialogPageCount) {
                                 finished = this.advanceDialog();
                              }
                           }
                        } else {
                           ++super.currentLine;
                        }
                     } else if((GameCanvas.keyState & 32) != 0) {
                        GameCanvas.keyState = 0;
                        for(int i = first; i < end; ++i) {
                           super.visibleChars[i] = this.dialogLines[i].length();
                        }

                        super.currentLine = end - 1;
                     }

                     // Key bit 8192 ends the whole dialog in this frame.
                     if((GameCanvas.keyState & 8192) != 0) {
                        finished = true;
                        GameCanvas.keyState = 0;
                        this.dialogPageCount = 0;
                     }

                     // Finishing frees the dialog's effect slot; a pending exit then opens menu
                     // 26, unpauses and gives the camera back to the player if it has no target.
                     if(finished) {
                        this.dialogPageCount = 0;
                        this.dialogOpen = false;
                        this.releaseEffectSlot(this.dialogCallId);
                        this.dialogCallId = -1;
                        this.dialogTick = 0;
                        if(this.pendingExit) {
                           GameCanvas.keyState = 0;
                           if(this.menuOpen) {
                              BattleUnit.firstOptionSelected = true;
                              this.state = this.stateBeforeMenu;
                           } else {
                              this.stateBeforeMenu = this.state;
                              this.state = 0;
                              this.changeMenu((byte)26, false);
                           }

                           this.menuOpen = !this.menuOpen;
                           this.pendingExit = false;
                           this.paused = false;
                           this.pendingTalk = false;
                           if(this.levelMap.target == null) {
                              this.levelMap.target = this.player;
                           }
                        }
                     }
                  } else if((GameCanvas.keyState & 8192) != 0) {
                     GameCanvas.keyState = 0;
                  }
               }

               // While unpaused with a dialog open, key bit 8192 clears the tick; the text stays
               // marked ready, so paintDialog draws no panel.
               if(!this.paused && this.dialogOpen) {
                  if(this.dialogTick != 0 && (GameCanvas.keyState & 8192) != 0) {
                     GameCanvas.keyState = 0;
                     this.dialogTick = 0;
                  }

                  this.textReady = true;
               }
            }
         }

         // Both clocks stop while paused, waiting to talk, or out of state 1; the countdown clamps
         // at 0 and the limit check ends the run on the next frame.
         if(!this.paused && !this.pendingTalk && this.state == 1) {
            elapsedTime += (long)frameMillis;
            if(this.timeRemaining != -1L) {
               this.timeRemaining -= (long)frameMillis;
               if(this.timeRemaining <= 0L) {
                  this.timeRemaining = 0L;
               }
            }
         }

         // With blinkCount 4 the element toggles four times about 150 ms apart and ends hidden.
         if(this.blinkCount > 0 && this.frameTime - this.blinkTime > 150L) {
            this.blinkTime = this.frameTime;
            this.blinkVisible = !this.blinkVisible;
            if(--this.blinkCount == 0) {
               this.blinkVisible = false;
            }
         }

         // paintScreen sets transitionDone; a finished transition either leaves the scene with a
         // restart or just ends the cutscene, and keys are dropped meanwhile.
         if(cutsceneActive) {
            if(this.transitionDone) {
               if(altRender) {
                  this.leaveScene(true);
                  restartPending = true;
               } else {
                  cutsceneActive = false;
               }
            }

            GameCanvas.keyState = 0;
         }

         // Only states 0 to 2 run the world simulation. Any other state falls through to
         // update.
         if(this.state <= 2 && !restartPending) {
            this.updateCamera();
            // An info box freezes the world; any key closes it and releases its effect slot.
            if(this.inDialog) {
               if(GameCanvas.keyState != 0) {
                  this.inDialog = false;
                  GameCanvas.keyState = 0;
                  this.releaseEffectSlot(this.infoBoxSlot);
               }

               return;
            }

            // Cleared before the updates and read after the player list updates; if still false
            // then, comboActive is cleared.
            Sprite.inputConsumed = false;
            // While waiting, only the player list and projectiles are updated; paintScreen clears
            // waiting when the interface animation ends.
            if(!this.waiting) {
               updateAll(this.enemies);
               updateAll(this.playerShots);
               updateAll(this.hazards);
               updateAll(this.items);
               updateAll(this.bullets);
               updateAll(this.drops);
               updateAll(this.npcs);
            }

            // during the tutorial only the key of the current step gets through
            if(this.locked && !this.dismissing) {
               GameCanvas.keyState &= GameCanvas.keyMasks[tutorialSteps[this.tutorialStep][2]];
               // When the step waits for input, a frame without its key ends here before the
               // player updates; the key advances the step, and a step whose byte 3 is 0 starts
               // dismissing.
               if(this.waitingInput) {
                  if((GameCanvas.keyState & GameCanvas.keyMasks[tutorialSteps[this.tutorialStep][2]]) == 0) {
                     return;
                  }

                  if(tutorialSteps[this.tutorialStep][3] == 0) {
                     this.dismissing = true;
                  }

                  ++this.tutorialStep;
                  this.waitingInput = false;
                  this.waiting = false;
               } else {
                  GameCanvas.keyState = 0;
               }
            }

            // The player list updates after the key filtering, so tutorial masks reach the
            // player's input.
            updateAll(this.playerList);
            this.ready2 = false;
            if(this.comboCounter.points > 0) {
               this.comboCounter.update();
            }

            if(!Sprite.inputConsumed) {
               Sprite.comboActive = false;
            }

            if(!this.bulletTimeActive) {
               updateAll(this.projectiles);
            }

            // Effects last one frame: each is finished and the list is emptied.
            for(ListNode node = this.effects.next; node != null; node = node.next) {
               ((Sprite)node.value).finish();
            }

            this.effects.clear();
            // The stage track starts once on the first simulated frame, except in sceneType 0.
            if(this.introPlayed) {
               if(sceneType != 0) {
                  GameScreen.canvas.titleMusic.play(Session.tracks[2], "midi", (byte)-1, true, (byte)0);
               }

               this.introPlayed = false;
            }

            // -8193 is ~8192, clearing only the skip bit.
            GameCanvas.keyState &= -8193;
            this.skipRequested = false;
            // Checked again here so a restart requested during the list updates finishes the level
            // in the same frame.
            if(restartPending) {
               this.finishLevel(true, true);
            }

            return;
         }

         return;
      }

      this.update();
   }

   /**
    * Formats as minutes and seconds with the seconds zero padded, adding hours and zero padded
    * minutes when an hour or more has passed: 125000 ms gives "2:05".
    */
   public static String formatTime(long millis) {
      long totalSeconds;
      long minutes = (totalSeconds = millis / 1000L) / 60L;
      long hours = minutes / 60L;
      long minutesInHour = minutes - hours * 60L;
      long secondsInMinute = totalSeconds - minutesInHour * 60L;
      String hourPart = "";
      if(hours > 0L) {
         hourPart = hourPart + "" + hours + ":";
         if(minutesInHour < 10L) {
            hourPart = hourPart + "0";
         }
      }

      String timeText = hourPart + "" + minutesInHour + ":";
      if(secondsInMinute < 10L) {
         timeText = timeText + "0";
      }

      return timeText + secondsInMinute;
   }

   /**
    * The head is a sentinel; each node after it holds a Sprite.
    */
   private static void updateAll(ListNode head) {
      for(ListNode node = head.next; node != null; node = node.next) {
         ((Sprite)node.value).update();
      }

   }

   /**
    * Draws the black bars of a paused scene and the dialog panel with portrait, visible text and
    * soft-key labels.
    */
   private void paintDialog(Graphics graphics) {
      // The top bar is always 40 pixels; the bottom bar is drawn only without a dialog, since the
      // panel covers that area.
      if(this.paused && !this.pendingExit) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.canvasWidth, 40);
         if(!this.dialogOpen) {
            graphics.fillRect(0, this.canvasHeight - 40, this.canvasWidth, 40);
         }
      }

      if(this.dialogOpen && this.state != 2) {
         if(this.textReady) {
            if(this.state != 2) {
               return;
            }
         } else {
            if(this.portraitIndex == 0) {
               Sprite.randomSigned(5);
            }

            // The panel is 66 pixels tall at the bottom, with black, white and grey edge lines
            // drawn inside one another.
            TextRenderer.fillTiled(graphics, TextRenderer.panelTexture, 0, this.canvasHeight - 66, this.canvasWidth, 66);
            graphics.setColor(0);
            graphics.drawLine(5, this.canvasHeight - 66, this.canvasWidth, this.canvasHeight - 66);
            graphics.drawLine(0, this.canvasHeight - 1, this.canvasWidth, this.canvasHeight - 1);
            graphics.drawLine(0, this.canvasHeight - 63, 0, this.canvasHeight);
            graphics.drawLine(this.canvasWidth - 1, this.canvasHeight - 66, this.canvasWidth - 1, this.canvasHeight);
            graphics.setColor(-1);
            graphics.drawLine(5, this.canvasHeight - 65, this.canvasWidth - 2, this.canvasHeight - 65);
            graphics.drawLine(1, this.canvasHeight - 2, this.canvasWidth - 2, this.canvasHeight - 2);
            graphics.drawLine(1, this.canvasHeight - 63, 1, this.canvasHeight - 1);
            graphics.drawLine(this.canvasWidth - 2, this.canvasHeight - 65, this.canvasWidth - 2, this.canvasHeight - 2);
            graphics.setColor(7368816);
            graphics.drawLine(5, this.canvasHeight - 64, this.canvasWidth - 3, this.canvasHeight - 64);
            graphics.drawLine(2, this.canvasHeight - 3, this.canvasWidth - 3, this.canvasHeight - 3);
            graphics.drawLine(2, this.canvasHeight - 63, 2, this.canvasHeight - 2);
            graphics.drawLine(this.canvasWidth - 3, this.canvasHeight - 64, this.canvasWidth - 3, this.canvasHeight - 3);
            graphics.drawImage(this.background, 0, this.canvasHeight - 77, 0);
            // Transform 3 is Sprite.TRANS_ROT180 and anchor 24 is TOP | RIGHT, so the corner art
            // appears rotated at the right end.
            graphics.drawRegion(this.background, 0, 0, this.background.getWidth(), this.background.getHeight(), 3, this.canvasWidth, this.canvasHeight - 9, 24);
            // Portraits 0 and 1 are drawn; a text offset above 10 puts the portrait at the left
            // edge, otherwise mirrored at the right.
            if(this.portraitIndex < 2) {
               if(super.scrollX > 10) {
                  Sprite.drawFrame(this.portraitSprite.animationData, graphics, 0, this.canvasHeight, 0, 0, 0, false, false);
               } else {
                  Sprite.drawFrame(this.portraitSprite.animationData, graphics, this.canvasWidth, this.canvasHeight, 0, 0, 0, true, false);
               }
            }

            if(this.dialogPageCount > 0) {
               graphics.setColor(-1);
               graphics.setFont(TextRenderer.font);
               int lineHeight = GameScreen.font.getHeight();
               int first;
               int end;
               if((end = (first = this.linesPerPage * this.dialogPage) + this.linesPerPage) > this.dialogLines.length) {
                  end = this.dialogLines.length;
               }

               int dialogY = GameCanvas.screenHeight - 60;
               int textX = super.scrollX;

               // Each line of the current page shows only as many characters as tick has revealed.
               for(int i = first; i < end; ++i) {
                  graphics.drawSubstring(this.dialogLines[i], 0, super.visibleChars[i], textX, dialogY, 0);
                  dialogY += lineHeight;
               }

               graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               // The two labels are drawn twice with a one pixel offset, black first then white,
               // giving a shadow.
               String leftLabel = ListNode.text(242) + ListNode.text(228);
               String rightLabel = ListNode.text(238) + ListNode.text(229);
               graphics.setColor(0);
               graphics.drawString(leftLabel, 3, 0, 20);
               graphics.drawString(rightLabel, super.screenW - GameScreen.menuD.width - 2, 0, 24);
               graphics.setColor(-1);
               graphics.drawString(leftLabel, 2, 0, 20);
               graphics.drawString(rightLabel, super.screenW - GameScreen.menuD.width - 2 - 1, 0, 24);
            }

         }
      }
   }

   /**
    * Loads the next "$" segment of pendingText into wrapped lines and resets paging, returning
    * false; with nothing left it clears the dialog and returns true.
    */
   public final boolean advanceDialog() {
      if(this.pendingText != null && this.pendingText.length() != 0) {
         // segment format: "$" + portrait digit + side letter + text, up to the next "$"
         String text;
         char side;
         int endIndex = (text = this.pendingText).length();
         int nextTag;
         // The search starts at index 1 so the segment's own "$" is skipped.
         if((nextTag = text.indexOf("$", 1)) != -1) {
            endIndex = nextTag;
         }

         char iconDigit = text.charAt(1);
         // Side 'N' wraps across the screen less 20 pixels; any other side also leaves 130 pixels
         // for the portrait.
         if((side = text.charAt(2)) == 'N') {
            this.dialogWrapWidth = GameCanvas.screenWidth - 20;
         } else {
            this.dialogWrapWidth = GameCanvas.screenWidth - 20 - 130;
         }

         if(side == 'L') {
            super.scrollX = 130;
         } else {
            super.scrollX = 10;
         }

         // The digit character minus '0' gives 0 to 9; only 0 and 1 change the portrait animation,
         // other values keep the previous one.
         this.portraitIndex = (byte)(iconDigit - 48);
         int iconSetId;
         switch(this.portraitIndex) {
            case 0:
               iconSetId = TextRenderer.indexOf("interface_1", Resources.names);
               this.portraitSprite.animationData = Resources.animations[iconSetId];
               break;
            case 1:
               if((iconSetId = TextRenderer.indexOf("interface_2", Resources.names)) != -1 && Resources.animations[iconSetId] == null) {
                  Resources.animations[iconSetId] = Resources.load(Resources.names[iconSetId]);
               }

               this.portraitSprite.animationData = Resources.animations[iconSetId];
               break;
            default:
               break;
         }

         String rawText = text.substring(3, endIndex);
         // For "$0Lhi$1Rbye" the first call shows "hi" with portrait 0 on the left and leaves
         // "$1Rbye" for the next call.
         this.pendingText = this.pendingText.substring(endIndex, this.pendingText.length());
         rawText = ListNode.replace(rawText, "%U", GameScreen.getPlayerName(false));
         rawText = ListNode.replace(rawText, "%B", ListNode.text(238));
         this.dialogLines = ListNode.wrap(rawText, this.dialogWrapWidth, GameScreen.font);
         // With an 18 pixel font a page holds 55 / 18 = 3 lines, and 7 lines need 7 / 3 = 2 pages
         // plus one more for the remainder.
         this.linesPerPage = 55 / GameScreen.font.getHeight();
         this.dialogPageCount = this.dialogLines.length / this.linesPerPage;
         super.visibleChars = new int[this.dialogLines.length];
         super.currentLine = 0;
         if(this.dialogLines.length % this.linesPerPage != 0) {
            ++this.dialogPageCount;
         }

         this.dialogPage = 0;
         return false;
      } else {
         this.dialogPageCount = 0;
         this.dialogPage = 0;
         this.dialogLines = null;
         return true;
      }
   }

   /**
    * Draws in layers: transition, key wait, image fade or flash take the whole frame; otherwise
    * map, sprite lists, combo text, tutorial and info boxes, time bar, dialog, shading, the
    * state's panel, soft keys, cutscene transition and popup.
    */
   public final void paintScreen(Graphics graphics) {
      if(transitioning) {
         super.paintScreen(graphics);
         return;
      }

      graphics.setFont(TextRenderer.font);
      if(super.waitingForKey) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, super.screenW, super.screenH);
         if(GameScreen.showLoadingText) {
            graphics.setColor(16777215);
            graphics.drawString("", super.screenW >> 1, super.screenH >> 1, 17);
         }

         return;
      }

      if(super.screenState != 0 && this.player != null) {
         if(this.fadingImage) {
            // The clip grows by 5 pixels above and below the centre on every frame until
            // fadeDuration of frameTime has passed, then the fade's effect slot is released.
            graphics.setClip(0, (GameCanvas.screenHeight >> 1) - (this.fadeHalfHeight += 5), GameCanvas.screenWidth, this.fadeHalfHeight << 1);
            graphics.drawImage(fadeImage, 0, 0, 0);
            if(this.frameTime - this.fadeStart > this.fadeDuration) {
               this.fadingImage = false;
               this.releaseEffectSlot(this.fadeCallbackId);
               fadeImage = null;
            }

            return;
         }

         if(this.flashing) {
            // Each frame alternates white and black; the flash's effect slot is released once the
            // count goes below zero.
            if(this.flashCount % 2 == 0) {
               graphics.setColor(-1);
               graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            } else {
               graphics.setColor(0);
               graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            }

            this.flashCount--;
            if(this.flashCount < 0) {
               this.flashing = false;
               this.releaseEffectSlot(this.flashEndId);
            }

            return;
         }

         if(this.levelMap != null) {
            this.levelMap.paint(graphics);
         }

         // Lists drawn later appear on top, so drops and bullets cover enemies, and enemies cover
         // the player.
         this.drawAll(graphics, this.playerShots);
         this.drawAll(graphics, this.items);
         this.drawAll(graphics, this.npcs);
         this.drawAll(graphics, this.playerList);
         this.drawAll(graphics, this.enemies);
         this.drawAll(graphics, this.bullets);
         this.drawAll(graphics, this.drops);
         if(this.comboCounter.points > 0) {
            this.comboCounter.paint(graphics, 80, 0);
            String text = "";

            // Each table row is a threshold and a percentage; with rows {10, 5} and {20, 10}, 15
            // points shows 5% and 25 points shows 10%, while fewer than 10 points shows no text.
            for(int i = 0; i < Sprite.soulBonusTable.length - 1; ++i) {
               if(this.comboCounter.points >= Sprite.soulBonusTable[i][0] && this.comboCounter.points < Sprite.soulBonusTable[i + 1][0]) {
                  text = "\u9b42\u83b7\u53d6\u52a0\u6210\uff1a" + Sprite.soulBonusTable[i][1] + "%";
                  break;
               }
            }

            if(this.comboCounter.points >= Sprite.soulBonusTable[Sprite.soulBonusTable.length - 1][0]) {
               text = "\u9b42\u83b7\u53d6\u52a0\u6210\uff1a" + Sprite.soulBonusTable[Sprite.soulBonusTable.length - 1][1] + "%";
            }

            TextRenderer.drawText(graphics, text, GameCanvas.screenWidth - 15, (GameCanvas.screenHeight >> 1) - 50, 40, 0, 16777215);
         }

         if(this.waitingInput) {
            this.tutorialSprite.draw(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, false, false, false);
         }

         if(this.showCursor && this.waiting) {
            this.interfaceSprite.draw(graphics, this.canvasWidth >> 1, this.canvasHeight >> 1, false, false, false);
            if(this.interfaceSprite.animationDone) {
               this.waiting = false;
            }
         }

         if(this.inDialog) {
            Sprite.drawFrame(this.dialogSprite.animationData, graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 1, -1, -1, false, false);
            graphics.setColor(-1);
            String[] lines = TextRenderer.wrap(this.infoBoxText, 150, TextRenderer.font, '|');

            for(int i = 0; i < lines.length; ++i) {
               graphics.drawString(lines[i], GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight - lines.length * TextRenderer.lineHeight >> 1) + i * TextRenderer.lineHeight, 17);
            }
         }

         // The bar is shown outside sceneType 1 and the scrolling scene while timeLeft is
         // positive.
         if(sceneType != 1 && this.timeLeft > 0L && this.sceneMode == 0) {
            Sprite.drawFrame(GameScreen.uiSprite.animationData, graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 30, 159, 0, 0, false, false);
            int barX = (GameCanvas.screenWidth >> 1) - 90;
            int barY = GameCanvas.screenHeight - 44;
            // The share is computed with 8 extra bits: timeLeft 500 of 2000 gives a 45 pixel bar.
            int barWidth = (int)((180L * this.timeLeft << 8) / this.maxTime >> 8);
            graphics.setColor(204, 34, 153);
            graphics.fillRect(barX + 1, barY + 1, barWidth, 5);
         }

         this.paintDialog(graphics);
         if(this.blinkVisible) {
            ((Resources)null).draw(graphics, this.canvasWidth - ((Resources)null).width - 5, this.canvasHeight - ((Resources)null).height >> 1);
         }

         if(this.menuOpen || super.isActive || this.state == 0) {
            // The shade image is made once and reused for every later frame.
            if(this.vignette == null) {
               this.vignette = TextRenderer.createShade(GameCanvas.screenWidth, GameCanvas.screenHeight, -1607257293);
            }

            graphics.drawImage(this.vignette, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
         }

         switch(this.state) {
            case 0:
            case 5:
               // State 0 draws its menu at once; state 5 waits 2000 ms from stateStartMs before
               // drawing it.
               if(this.state != 0 && this.nowMs - this.stateStartMs <= 2000L) {
                  break;
               }

               this.renderScene(graphics);
               break;
            case 2:
               BattleUnit.firstOptionSelected = true;
               break;
            case 3:
               // While choosing, the highlighted option is red: the first option when
               // firstOptionSelected is true, matching the revive branch in tick; steps 1 and 2
               // show the costs and two buttons instead.
               if(!super.isActive) {
                  Sprite.drawFrame(this.dialogSprite.animationData, graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 1, -1, -1, false, false);
                  if(shopState == 0) {
                     graphics.setColor(-1);
                     if(BattleUnit.firstOptionSelected) {
                        graphics.setColor(16711680);
                     } else {
                        graphics.setColor(-1);
                     }

                     graphics.drawString("\u539f\u5730\u590d\u6d3b", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - TextRenderer.lineHeight, 17);
                     if(!BattleUnit.firstOptionSelected) {
                        graphics.setColor(16711680);
                     } else {
                        graphics.setColor(-1);
                     }

                     graphics.drawString("\u8fd4\u56de\u4e3b\u57ce", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
                  } else if(shopState == 1) {
                     TextRenderer.drawText(graphics, "\u590d\u6d3b", GameScreen.centerX, GameScreen.centerY - 20, 33, 0, GameState.colors[1]);
                     TextRenderer.drawText(graphics, "\u6240\u9700\u91d1\u5e01\uff1a" + costGold, GameScreen.centerX, GameScreen.centerY - 15 + TextRenderer.lineHeight, 33, 0, GameState.colors[1]);
                     TextRenderer.drawText(graphics, "\u6240\u9700\u7ea2\u9b42\uff1a" + costSoul, GameScreen.centerX, GameScreen.centerY - 15 + 2 * TextRenderer.lineHeight, 33, 0, GameState.colors[1]);
                  } else if(shopState == 2) {
                     TextRenderer.drawText(graphics, "\u6b7b\u4ea1\u56de\u57ce", GameScreen.centerX, GameScreen.centerY - 2 * TextRenderer.lineHeight + 10, 33, 0, GameState.colors[1]);
                     TextRenderer.drawText(graphics, "\u6263\u9664\u91d1\u5e01\uff1a" + costGold, GameScreen.centerX, GameScreen.centerY - TextRenderer.lineHeight + 10, 33, 0, GameState.colors[1]);
                     TextRenderer.drawText(graphics, "\u6263\u9664\u7ea2\u9b42\uff1a" + costSoul, GameScreen.centerX, GameScreen.centerY + 10, 33, 0, GameState.colors[1]);
                     TextRenderer.drawText(graphics, "\u6263\u9664\u7ecf\u9a8c\uff1a" + costExp, GameScreen.centerX, GameScreen.centerY + TextRenderer.lineHeight + 10, 33, 0, GameState.colors[1]);
                  }

                  if(shopState != 0) {
                     TextRenderer.drawText(graphics, "\u786e\u5b9a", GameScreen.centerX - 65, GameScreen.centerY + 45, 33, 0, GameState.colors[1]);
                     TextRenderer.drawText(graphics, "\u8fd4\u56de", GameScreen.centerX + 60, GameScreen.centerY + 45, 33, 0, GameState.colors[1]);
                  }
               }
               break;
            default:
               break;
         }

         // Frames 153 and 154 of the UI sprite are the soft-key labels during play, and 155 and
         // 156 replace them while a menu or popup is open.
         if(!this.paused && !this.locked && !this.hasTarget) {
            Sprite.drawFrame(GameScreen.uiSprite.animationData, graphics, 0, GameCanvas.screenHeight, 153, -1, 0, false, false);
            Sprite.drawFrame(GameScreen.uiSprite.animationData, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 154, -1, 0, false, false);
         }

         if(this.menuOpen || super.isActive) {
            Sprite.drawFrame(GameScreen.uiSprite.animationData, graphics, 0, GameCanvas.screenHeight, 155, -1, 0, false, false);
            Sprite.drawFrame(GameScreen.uiSprite.animationData, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 156, -1, 0, false, false);
         }

         // The transition helper's return value is stored for tick; altRender switches the first
         // argument of each helper.
         if(cutsceneActive) {
            switch(phase) {
               case 0:
                  if(altRender) {
                     this.transitionDone = TextRenderer.fadeTransition(graphics, 1, 0, this.canvasWidth, this.canvasHeight, 2, 20);
                     break;
                  }

                  this.transitionDone = TextRenderer.fadeTransition(graphics, 0, 0, this.canvasWidth, this.canvasHeight, 2, 20);
                  break;
               case 1:
                  if(altRender) {
                     this.transitionDone = TextRenderer.shutterTransition(graphics, 2, 0, 0, super.screenW, super.screenH, 4, 3000, 50);
                     break;
                  }

                  this.transitionDone = TextRenderer.shutterTransition(graphics, 1, 0, 0, super.screenW, super.screenH, 4, 3000, 50);
                  break;
               case 2:
                  if(altRender) {
                     this.transitionDone = TextRenderer.wipeTransition(graphics, 1, 0, this.canvasWidth, this.canvasHeight, 9);
                     break;
                  }

                  this.transitionDone = TextRenderer.wipeTransition(graphics, 0, 0, this.canvasWidth, this.canvasHeight, 9);
                  break;
               default:
                  break;
            }
         }

         if(super.isActive) {
            GameScreen.popup.paint(graphics);
         }

         return;
      }
   }

   /**
    * In sceneType 1 draws the remaining time at the top centre and, while selectedSlot is set, the
    * two-line result with a one pixel black shadow.
    */
   public final void paintOverlay(Graphics graphics) {
      if(sceneType == 1) {
         if(this.timeRemaining != -1L) {
            Resources.drawText(graphics, formatTime(this.timeRemaining), super.screenW >> 1, 34 + BattleUnit.hudOffset, 1);
         }

         if(this.selectedSlot != -1) {
            int firstSlot;
            // selectedSlot 0 selects text 116 with the first colour; any other value selects text
            // 117 with the second.
            int color = (firstSlot = this.selectedSlot == 0?1:0) != 0 ? -14251598 : -2875337;
            int lineHeight = GameScreen.font.getHeight();
            // With a 320 pixel canvas and 20 pixel lines, baseY is (160 - 40) >> 1 = 60.
            int baseY = (this.canvasHeight >> 1) - lineHeight * 2 >> 1;
            String primary = ListNode.text(firstSlot != 0?116:117);
            String secondary = ListNode.text(118);
            int centerX = super.screenW >> 1;
            graphics.setColor(0);
            int topY = baseY - 1;
            graphics.drawString(primary, centerX + 1, topY + 1, 17);
            graphics.drawString(secondary, centerX + 1, lineHeight + topY + 1, 17);
            graphics.setColor(color);
            graphics.drawString(primary, centerX, topY, 17);
            graphics.setColor(-1);
            graphics.drawString(secondary, centerX, topY + lineHeight, 17);
         }
      }

   }

   /**
    * Each sprite is drawn with the level map's view offsets.
    */
   private void drawAll(Graphics graphics, ListNode head) {
      for(ListNode node = head.next; node != null; node = node.next) {
         ((Sprite)node.value).paint(graphics, -this.levelMap.viewX, this.levelMap.viewY);
      }

   }

   /**
    * Items.dat holds a count byte, then per item a name, a description, a level count byte and a
    * flag, followed by an effect byte and a short value for each level; the other shared tables
    * are then read in order.
    */
   private void loadItemData() throws IOException {
      DataInputStream stream;
      byte itemCount = (stream = new DataInputStream("".getClass().getResourceAsStream("/Items.dat"))).readByte();
      this.itemNames = new String[itemCount];
      this.itemDescs = new String[itemCount];
      this.itemLevelCounts = new byte[itemCount];
      this.itemEffects = new byte[itemCount][];
      this.itemValues = new int[itemCount][];
      this.itemFlags = new boolean[itemCount];

      for(int i = 0; i < itemCount; ++i) {
         this.itemNames[i] = stream.readUTF();
         this.itemDescs[i] = stream.readUTF();
         this.itemLevelCounts[i] = stream.readByte();
         this.itemFlags[i] = stream.readBoolean();
         this.itemEffects[i] = new byte[this.itemLevelCounts[i]];
         this.itemValues[i] = new int[this.itemLevelCounts[i]];

         for(int j = 0; j < this.itemLevelCounts[i]; ++j) {
            this.itemEffects[i][j] = stream.readByte();
            this.itemValues[i][j] = stream.readShort();
         }
      }

      stream.close();
      Item.init();
      GameScreen.loadSpriteData(stream = new DataInputStream("".getClass().getResourceAsStream("/itemShop.dat")));
      ItemQte.init();
      Item.loadGodWeapons(stream = new DataInputStream("".getClass().getResourceAsStream("/fuckGodWeapon.dat")));
      stream.close();
      GameScreen.loadStringTable(stream = new DataInputStream("".getClass().getResourceAsStream("/LevelNameToFrameModelIndex.dat")));
      stream.close();
      Item.loadBossBoxes(stream = new DataInputStream("".getClass().getResourceAsStream("/bossBox.dat")));
      stream.close();
      ItemQte.load(stream = new DataInputStream("".getClass().getResourceAsStream("/itemQTE.dat")));
      stream.close();
      // gift.dat starts with an int count followed by five ints per gift.
      Item.gifts = new int[(stream = new DataInputStream("".getClass().getResourceAsStream("/gift.dat"))).readInt()][];

      for(int i = 0; i < Item.gifts.length; ++i) {
         Item.gifts[i] = new int[5];

         for(int j = 0; j < Item.gifts[i].length; ++j) {
            Item.gifts[i][j] = stream.readInt();
         }
      }

      stream.close();
      ListLevel.loadStates();
   }

   /**
    * tutorial.dat layout: a step count, four bytes per step (the third indexes keyMasks, and the
    * fourth decides whether completing it dismisses), then a flag count and its bytes, then the
    * key hint groups.
    */
   private void loadTutorial() {
      DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/tutorial.dat"));

      // A read failure is printed and the tutorial sprite is still created.
      try {
         byte stepCount;
         tutorialSteps = new byte[stepCount = stream.readByte()][4];

         for(int i = 0; i < stepCount; ++i) {
            tutorialSteps[i][0] = stream.readByte();
            tutorialSteps[i][1] = stream.readByte();
            tutorialSteps[i][2] = stream.readByte();
            tutorialSteps[i][3] = stream.readByte();
         }

         byte flagCount = stream.readByte();
         this.tutorialFlags = new byte[flagCount];

         for(int i = 0; i < flagCount; ++i) {
            this.tutorialFlags[i] = stream.readByte();
         }

         // The key hint groups (Skill.loadHints) follow the tutorial steps.
         Skill.loadHints(stream);
      } catch (IOException e) {
         e.printStackTrace();
      }

      int index;
      if((index = TextRenderer.indexOf("object_5", Resources.names)) != -1 && Resources.animations[index] == null) {
         Resources.animations[index] = Resources.load(Resources.names[index]);
      }

      this.tutorialSprite = new Sprite();
      this.tutorialSprite.visible = true;
      this.tutorialSprite.animationData = Resources.animations[index];
   }

   /**
    * Reads static objects, drop types, spawn groups, effect slots, texts and an optional link
    * matrix in that order, bumping loadProgress after each block, then builds the level map, tile
    * copy, platforms, ground rows and bounds.
    */
   private void loadSceneData(DataInputStream stream) throws IOException {
      byte count = stream.readByte();
      this.staticObjects = new ListNode[count];

      for(int i = 0; i < count; ++i) {
         this.staticObjects[i] = new ListNode(stream, (byte)0);
      }

      ++GameScreen.loadProgress;
      // Drop types come as pairs of type and parameter; a zero count leaves both arrays null.
      if((count = stream.readByte()) > 0) {
         this.typeParams = new byte[count];
         this.typeMap = new byte[count];

         for(int i = 0; i < count; ++i) {
            this.typeMap[i] = stream.readByte();
            this.typeParams[i] = stream.readByte();
         }
      }

      ++GameScreen.loadProgress;
      if((count = stream.readByte()) > 0) {
         this.spawnTypes = new ListNode[count];

         for(int i = 0; i < count; ++i) {
            this.spawnTypes[i] = new ListNode(stream, (byte)1);
         }
      }

      ++GameScreen.loadProgress;

      int index;
      // Level animations not marked in keepFlags are freed before the rest of the level loads.
      for(int i = 0; i < Resources.levelAnimCount; ++i) {
         index = TextRenderer.indexOf(Resources.levelAnimNames[i], Resources.names);
         if(!Resources.keepFlags[index] && Resources.animations[index] != null) {
            Resources.animations[index].release();
            Resources.animations[index] = null;
         }
      }

      count = stream.readByte();
      this.effectSlots = new ListNode[count];

      for(int i = 0; i < count; ++i) {
         this.effectSlots[i] = new ListNode(stream, (byte)2);
      }

      ++GameScreen.loadProgress;
      count = stream.readByte();
      this.levelTexts = new String[count];

      for(int i = 0; i < count; ++i) {
         this.levelTexts[i] = stream.readUTF();
      }

      // A zero flag byte means no link matrix; otherwise for mapSize 3 the six off-diagonal pairs
      // are read in row order, each with its extra byte only when the link byte is nonzero.
      if(stream.readByte() != 0) {
         this.mapSize = stream.readByte();
         this.linkMatrix = new byte[this.mapSize][this.mapSize][2];

         for(int i = 0; i < this.mapSize; ++i) {
            for(int j = 0; j < this.mapSize; ++j) {
               if(i != j) {
                  byte linkByte = stream.readByte();
                  this.linkMatrix[i][j][0] = linkByte;
                  if(linkByte != 0) {
                     this.linkMatrix[i][j][1] = stream.readByte();
                  }
               }
            }
         }
      }

      ++GameScreen.loadProgress;
      stream.close();
      this.levelMap = new ListLevel(GameScreen.currentLevelId);
      this.tileSolid = ListLevel.solidTiles;
      this.tileFlags = ListLevel.tileFlags;
      this.mapCols = this.levelMap.columns;
      this.mapRows = this.levelMap.rows;
      this.mapWidth = this.levelMap.pixelWidth;
      this.mapHeight = this.levelMap.pixelHeight;
      this.tileMap = new short[this.mapCols][this.mapRows];

      for(int i = 0; i < this.mapCols; ++i) {
         for(int j = 0; j < this.mapRows; ++j) {
            this.tileMap[i][j] = this.levelMap.tileAt(i, j);
         }
      }

      ListNode[] horizontals = new ListNode[this.mapRows];

      for(int i = 0; i < this.mapRows; ++i) {
         horizontals[i] = new ListNode();
      }

      // A column stays active while its solid tiles run down from its first solid tile; the first
      // solid tile with open space below makes it inactive.
      boolean[] actives = new boolean[this.mapCols];

      for(int i = 0; i < this.mapCols; ++i) {
         actives[i] = true;
      }

      ListNode platformList = new ListNode();
      // rootNode is added first, so it becomes platforms[0].
      this.rootNode = new ListNode(0, 0, this.mapCols);
      platformList.insertBefore(this.rootNode, null);
      Sprite.groundRow = new byte[this.mapCols];

      // collect runs of solid tiles that have open space below as platforms
      for(int row = 0; row < this.mapRows - 1; ++row) {
         for(int col = 0; col < this.mapCols; ++col) {
            short tile;
            if((tile = this.tileMap[col][row]) != -1 && this.tileSolid[tile]) {
               // In an inactive column a solid tile starts a run to the right across consecutive
               // solid tiles, which becomes one platform; col is moved to the run's last tile so
               // the loop continues after it.
               if(!actives[col]) {
                  int start = col;
                  ++col;
                  short next;
                  for(; col < this.mapCols && (next = this.tileMap[col][row]) != -1 && this.tileSolid[next]; ++col) {
                  }

                  ListNode curPlat = new ListNode(start, row, col - start);
                  platformList.insertBefore(curPlat, null);
                  horizontals[row].insertBefore(curPlat, null);
                  --col;
               } else {
                  short below = this.tileMap[col][row + 1];
                  actives[col] = below != -1 && this.tileSolid[below];
                  if(!actives[col]) {
                     // A tile with something above it records this row as the column's ground; a
                     // column with no ground yet, below row 0, starts a platform run instead.
                     if(row - 1 >= 0 && this.tileMap[col][row - 1] != -1) {
                        Sprite.groundRow[col] = (byte)row;
                     } else if(Sprite.groundRow[col] == 0 && row - 1 >= 0) {
                        int start = col;
                        ++col;
                        short next;
                        for(; col < this.mapCols && (next = this.tileMap[col][row]) != -1 && this.tileSolid[next]; ++col) {
                        }

                        ListNode curPlat = new ListNode(start, row, col - start);
                        platformList.insertBefore(curPlat, null);
                        horizontals[row].insertBefore(curPlat, null);
                        --col;
                     }
                  }
               }
            }
         }
      }

      // The ground row is finally the first solid row from the top of each column; columns without
      // solid tiles keep 0, which the fall recovery treats as no ground.
      for(int col = 0; col < this.mapCols; ++col) {
         for(int row = 0; row < this.mapRows; ++row) {
            short tile;
            if((tile = this.tileMap[col][row]) != -1 && this.tileSolid[tile]) {
               Sprite.groundRow[col] = (byte)row;
               break;
            }
         }
      }

      this.platformGrid = new ListNode[this.mapRows][];

      for(int i = 0; i < this.mapRows; ++i) {
         // A row without platforms may give a null array, which findPlatform checks.
         this.platformGrid[i] = horizontals[i].toArray();
         horizontals[i].clear();
         horizontals[i] = null;
      }

      this.platforms = platformList.toArray();
      int platformCount = this.platforms.length;
      platformList.clear();

      for(int i = 0; i < platformCount; ++i) {
         this.platforms[i].index = i;
      }

      this.leftBound = new short[this.mapCols];
      this.rightBound = new short[this.mapCols];
      int edge = 0;
      byte previous = Sprite.groundRow[0];

      // Moving right, the edge jumps to a column whose ground is more than one row higher or has
      // no tile: ground rows 5, 5, 2, 2 give leftBound 1 for column 1 and 3 for columns 2 and 3.
      for(int i = 1; i < this.mapCols; ++i) {
         byte ground;
         if((ground = Sprite.groundRow[i]) < previous - 1 || this.tileMap[i][ground] == -1) {
            edge = i;
         }

         previous = ground;
         this.leftBound[i] = (short)(edge + 1);
      }

      edge = this.mapCols - 1;
      previous = Sprite.groundRow[edge];
      this.rightBound[edge] = (short)edge;

      // The same scan from the right end sets each column's right bound to one before the nearest
      // such column.
      for(int i = this.mapCols - 2; i >= 0; --i) {
         byte ground;
         if((ground = Sprite.groundRow[i]) < previous - 1 || this.tileMap[i][ground] == -1) {
            edge = i;
         }

         previous = ground;
         this.rightBound[i] = (short)(edge - 1);
      }

   }

   /**
    * Returns the platform of the point's row whose columns contain the point, or rootNode when
    * none does or the point is off the map.
    */
   public final ListNode findPlatform(int x, int y) {
      int col = x / Sprite.tileWidth;
      int row;
      if((row = y / Sprite.tileHeight) >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
         ListNode[] rowPlatforms;
         if((rowPlatforms = this.platformGrid[row]) != null) {
            for(ListNode platform : rowPlatforms) {
               // The row's platforms are in left-to-right order, so the first one starting past
               // col ends the search: with platforms at 2 (size 3) and 8 (size 2), col 3 finds the
               // first and col 6 gets rootNode.
               if(platform.x > col) {
                  return this.rootNode;
               }

               if(col < platform.x + platform.size) {
                  return platform;
               }
            }
         }

         return this.rootNode;
      } else {
         return this.rootNode;
      }
   }

   /**
    * The scrolling scene keeps its own camera; otherwise the level map scrolls and its edges are
    * converted to the shifted position units.
    */
   private void updateCamera() {
      if(this.sceneMode == 1) {
         return;
      }

      if(this.levelMap != null) {
         this.levelMap.scroll();
         this.viewLeftEdge = this.levelMap.leftEdge << 10;
         this.viewRightEdge = this.levelMap.rightEdge << 10;
      }
   }

   static {
      // Static defaults: no last level, no boss defeated, and the death menu at its first step
      // with zero costs.
      startupResources = new String[]{"1_55"};
      lastLevelId = -1;
      bossDefeated = false;
      shopState = 0;
      costGold = 0;
      costSoul = 0;
      costExp = 0;
   }
}
