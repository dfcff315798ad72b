/*
 * Global static state shared by the whole game: screen and grid sizes, scores and progress
 * counters, menu and input flags, fonts, colours, and references to the main subsystem objects.
 * Other classes read and write these fields directly, so each value is one shared copy. For
 * example, SpriteManager sizes its buffers from gridWidth, gridHeight, spriteSlots and dataSize,
 * updates coins, winFlag and playerVisible during collisions, and registers itself in
 * spriteManager.
 */
import javax.microedition.lcdui.Font;

final class GameConfig {
	static boolean paused = false;
	static int screenWidth = 128;
	static int screenHeight = 128;
	static int offsetX = 0;
	static int offsetY = 0;
	/**
	 * gridWidth sets how many trigger headers each ObjectSet holds, and gridHeight sets the length
	 * of its animation and turn tables; both feed dataSize, so changing them changes the expected
	 * record layout of the objects resource.
	 */
	static byte gridWidth = 16;
	static byte gridHeight = 16;
	/**
	 * SpriteManager.loadObjects reads exactly this many records and sizes its sets array from it.
	 */
	static byte maxSets = 40;
	static byte maxItems = 40;
	static byte maxTypes = 40;
	/**
	 * Slots per sprite row in SpriteManager; row 0 only ever uses slot 0.
	 */
	static byte spriteSlots = 14;
	// Size of one object set record in the objects resource
	static int dataSize = GameConfig.gridWidth * 9 + GameConfig.gridHeight * 6 + 27;

	static int frameTick = 0;
	static int[] scores = { 0, 0, 0, 0 };
	static int lives = 0;
	static byte level = 0;
	static byte fps = 30;
	static long startTime = 50L;
	static byte stage = 0;

	static byte difficulty = 0;
	static byte mode = 0;
	static int[] highScores = new int[2];
	static boolean soundOn = false;
	// Sound option: 0 on, 1 off
	static byte toggleSetting = 0;
    static byte musicOn = 0;
    static byte vibrate = 0;
    /**
     * While 0, the player only collides with row 5 sprites, and paintAll skips drawing the player
     * once playerState is 2 or more.
     */
    static byte playerVisible = 0;
	static byte playerState = 0;

	static byte groundLevel = 48;
	static byte pauseState = 0;
	/**
	 * Set to 1 by SpriteManager whenever the player takes a hit.
	 */
	static byte winFlag = 0;
	/**
	 * Increased by a definition's value each time a sprite of that type is destroyed or collected.
	 */
	static int coins = 0;

	static byte lifeCount = 3;
	static byte page = 0;
	static byte cursor = 0;
	static byte menuIndex = 0;
	static byte subIndex = 0;
	static byte keyState = 0;
	static byte lastKey = 0;
	static boolean inGame = false;
	static boolean gameOver = false;
	static boolean bossActive = false;

	static int frameCounter = 0;

	static boolean needsRedraw = false;
	static boolean loaded = false;
	static boolean touchMode = false;
	static boolean firstRun = true;
	static int timer = 0;

	static Font smallFont;
	static Font largeFont;

	static int fadeStep = 0;
	static int fadeLevel = 0;
	static boolean fading = false;
	static boolean dirty = false;

	static boolean debug = false;
	static boolean muted = false;
	static boolean pending = false;

	/**
	 * Subsystem instances reached through these fields; spriteManager is set by the SpriteManager
	 * constructor, and game and hud are called from collision handling.
	 */
	static GameFlow game;
	static TileMap camera;
	static SpriteManager spriteManager;
	static ScriptManager menu;
	static DirectionTable background;
	static PlayerController hud;
	static SetLoader input;
	static GameCanvas sound;
	static Resources textRenderer;

	/**
	 * Colours are 0xRRGGBB ints, e.g. 65280 is 0x00FF00, 10526880 is 0xA0A0A0 and 5921370 is
	 * 0x5A5A5A.
	 */
	static int colorGreen = 65280;
	static int colorWhite = 16777215;
	static int colorBlack = 0;
	static int colorGray = 10526880;
	static int colorDarkGray = 5921370;
	static int colorCursor = 0;
	static int colorTint = 0;

	static boolean wrapEnabled = false;
	static boolean scrolling = false;
	static int tick = 0;
}
