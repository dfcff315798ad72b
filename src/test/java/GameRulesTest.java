/*
 * Exercises the game's rules against the running MIDlet, through its real classes. start boots the
 * emulator once through Phone, gets past the ad error form, waits for the title and pauses the
 * canvas. Each test then builds level 0 with level0, places objects with put, drives updates by
 * hand and checks the static state in GameConfig, GameFlow and PlayerController. titleAgain clears
 * the keys, mode and flags after each test, and tests that place sprites end with clearAll. All of
 * this state is static and shared, so each test relies on that cleanup having run before it.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on, through the real classes: the phone is started once and left at the title with
// its game loop paused, and each test calls the classes as the loop joins them, on level 0 (camera at the
// level script's start, the player at its start spot, on the ground).
public class GameRulesTest {
	/**
	 * Taken once in start; put, live and every test read and change its rows of sprites.
	 */
	static SpriteManager sm;

	@BeforeClass
	public static void start() throws Exception {
		// This must come first: it starts the MIDlet and dismisses the ad error form, and the game
		// canvas is only awaited after that.
		Phone.pastAds();
		Phone.await("game", () -> Phone.current() instanceof GameCanvas);
		Phone.title();
		// Set once the title is reached, so the tests' own updateAll and tick calls are the ones
		// moving the level.
		GameConfig.sound.paused = true;
		sm = GameConfig.spriteManager;
	}

	// Level 0 loaded as GameCanvas.run does, the player at its start with 3 lives
	static void level0() {
		// Stage 0 and pending make the six advanceLoadStage calls below run every load stage from
		// the start, as theSixLoadStagesLoadALevelIn100Percent traces one stage at a time.
		GameConfig.game.stage = 0;
		GameConfig.lifeCount = 3;
		GameConfig.pending = true;
		for (int i = 0; i < 6; i++) {
			GameConfig.game.advanceLoadStage(0);
		}
		// Positions carry 4 fraction bits, so 32 << 4 = 512 is 32 px.
		TileMap.camera.position[0] = 32 << 4;
		TileMap.camera.position[1] = 512 << 4;
		GameConfig.highScores[0] = GameConfig.highScores[1] = 0;
		// The respawn comes before playerVisible is set to 1; after a respawn during play, the
		// lost-life test expects 0, which is blinking.
		GameConfig.hud.respawn(false);
		GameConfig.playerVisible = 1;
		GameConfig.coins = 0;
	}

	@After
	public void titleAgain() {
		// Runs after every test, even a failed one, so no held key, difficulty mode, wrap, warp
		// countdown or fade carries into the next test.
		GameConfig.keyState = 0;
		GameConfig.wrapEnabled = false;
		GameConfig.mode = 0;
		GameConfig.inGame = false;
		PlayerController.warpCountdown = -1;
		GameConfig.fading = false;
	}

	// An object of this type put in its row at x, y px from the view's centre, standing still
	static Sprite put(int type, int x, int y, int script) {
		// sm.getLastSlot() is handed to init right after findFreeSprite;
		// modeScalesTriggersAndAFiredBulletAims reads the newest bullet back from that same slot.
		Sprite s = sm.findFreeSprite(sm.sets[type].typeId, 0);
		s.init(x, y, (byte) 0, (byte) 0, (byte) 0, (byte) type, script, 0, (byte) -1, (byte) -1, sm.getLastSlot());
		return s;
	}

	static int live(int row, int type) {
		int n = 0;
		for (Sprite s : sm.sprites[row]) {
			// A sprite counts only while its state is nonzero and its kind matches, so spent shots
			// and dead enemies are left out.
			n += s.state != 0 && s.kind == type ? 1 : 0;
		}
		return n;
	}

	@Test
	public void shotsHurtEnemiesBulletsHurtThePlayerBonusesApply() throws Exception {
		level0();
		Sprite walker = put(2, 40, 16, 10);
		Sprite shot = put(1, 40, 16, 0);
		sm.updateAll();
		// category holds hit points: the walker starts with 2 and loses 1 to the shot.
		assertEquals("the shot's 1 hit point off the walker's 2", 1, walker.category);
		assertEquals("the shot is spent", 0, shot.state);
		assertEquals(1, walker.state);
		assertEquals(0, GameConfig.coins);
		// The second shot goes to the walker's current x (position >> 4), because the walker may
		// have walked during the first update.
		put(1, walker.position[0] >> 4, 16, 0);
		sm.updateAll();
		assertEquals("dead at 0", 0, walker.state);
		assertEquals("its value", 10, GameConfig.coins);
		assertEquals("its death trigger's effect", 1, live(4, 24));

		Sprite player = Phone.player();
		Sprite bullet = put(3, 0, 16, 3);
		sm.updateAll();
		assertEquals("a bullet hurts the player", 7, player.category);
		assertEquals(0, bullet.state);
		bullet = put(3, 0, 16, 3);
		// 29 pause ticks are still inside the player's blinking window, so this bullet is left
		// alive; the 30th tick below ends the window and the bullet then hits.
		for (int i = 0; i < 29; i++) {
			GameConfig.hud.tickPause();
		}
		sm.updateAll();
		assertEquals("not while it blinks", 7, player.category);
		assertEquals(1, bullet.state);
		GameConfig.hud.tickPause();
		sm.updateAll();
		assertEquals("30 frames later it hurts again", 6, player.category);

		// 30 more ticks end the blinking from the second hit, so it cannot affect the bonus check.
		for (int i = 0; i < 30; i++) {
			GameConfig.hud.tickPause();
		}
		int bonuses = GameConfig.game.bonusCount;
		Sprite bonus = put(6, 0, 16, 13);
		sm.updateAll();
		assertEquals("a team 3 bonus is taken", 0, bonus.state);
		assertEquals(bonuses + 1, GameConfig.game.bonusCount);
		// 10 from the walker plus 5 from the bonus.
		assertEquals(15, GameConfig.coins);
		sm.clearAll();
	}

	@Test
	public void bonusesGiveSpeedPowerCountAndHealth() {
		level0();
		GameFlow game = GameConfig.game;
		PlayerController.fastMode = false;
		GameFlow.powerLevel = 0;
		game.bonusCount = 0;
		Phone.player().category = 3;
		// Each bonus number has its own effect, and the asserts below check that only bonus 8
		// changes hit points.
		game.applyBonus(4);
		assertTrue("4: fast", PlayerController.fastMode);
		assertEquals("and 'Extra Power!' shown 90 frames", 90, PlayerController.spare);
		game.applyBonus(5);
		game.applyBonus(7);
		assertEquals("5 and 7: power", 2, GameFlow.powerLevel);
		game.applyBonus(6);
		assertEquals("6: bonus count", 1, game.bonusCount);
		assertEquals("none heals but 8", 3, Phone.player().category);
		game.applyBonus(8);
		assertEquals("8: health back to 8", 8, Phone.player().category);
		assertEquals(2, GameFlow.powerLevel);
		assertEquals(1, game.bonusCount);
		sm.clearAll();
	}

	@Test
	public void aLostLifeRespawnsTheLastEndsTheGame() {
		level0();
		// With 2 lives the first death respawns the player where it died; with 1 left the second
		// death ends the game.
		GameConfig.lifeCount = 2;
		GameConfig.keyState = 1;
		Sprite player = Phone.player();
		int[] at = Phone.where();
		player.category = 1;
		put(3, 0, 16, 3);
		sm.updateAll();
		assertEquals("a life lost", 1, GameConfig.lifeCount);
		assertEquals("the player back", 1, player.state);
		assertEquals("with its 8 hit points", 8, player.category);
		assertArrayEquals("where it died", at, Phone.where());
		assertEquals("blinking", 0, GameConfig.playerVisible);
		assertEquals(1, GameConfig.keyState);

		GameConfig.playerVisible = 1;
		player.category = 1;
		GameConfig.textRenderer.titleImage = null;
		// A nonzero lastKey lets the final assert show that game over resets it to 0.
		GameConfig.lastKey = 1;
		put(3, 0, 16, 3);
		sm.updateAll();
		assertEquals(0, GameConfig.lifeCount);
		assertEquals("no player", 0, player.state);
		assertEquals("the title", 0, GameConfig.keyState);
		assertNotNull(GameConfig.textRenderer.titleImage);
		assertEquals("a new game starts at level 0", 0, GameConfig.lastKey);
		sm.clearAll();
	}

	@Test
	public void theSixLoadStagesLoadALevelIn100Percent() {
		GameFlow game = GameConfig.game;
		SpriteBank pool = sm.pool;
		int flyer = sm.sets[9].frameSetIndex;
		level0();
		assertFalse("level 1's flyer is not in level 0", pool.loaded[flyer]);
		game.stage = 0;
		// Each call runs one stage and returns its share of the loading bar: 5 + 40 + 10 + 15 + 25
		// + 5 = 100.
		int sum = game.advanceLoadStage(1);
		assertEquals("1: sprites cleared", 0, Phone.player().state);
		assertEquals(5, sum);
		assertEquals(40, game.advanceLoadStage(1));
		assertTrue("2: the level's images", pool.loaded[flyer]);
		assertTrue(pool.frames[flyer][0].image != null);
		assertEquals(10, game.advanceLoadStage(1));
		assertEquals("3: level1.ame", 2, GameConfig.menu.mainScript.data[1]);
		assertEquals(15, game.advanceLoadStage(1));
		assertEquals("4: level1.map", 20, TileMap.mapWidth);
		assertEquals(16, TileMap.mapHeight);
		assertEquals(25, game.advanceLoadStage(1));
		assertFalse(GameConfig.scrolling);
		assertEquals("5: adder1.ame's grid", 5, GameConfig.input.gridWidth);
		assertEquals(5, game.advanceLoadStage(1));
		assertTrue("6: Press Fire", GameConfig.scrolling);
		assertEquals("the bar", 100, sum + 40 + 10 + 15 + 25 + 5);
		// Reloading level 0 must unload level 1's frames, so a level's images stay loaded only
		// while that level is.
		level0();
		assertFalse("unloaded again", pool.loaded[flyer]);
		assertNull(pool.frames[flyer][0].image);
	}

	@Test
	public void powerOpensTheZonesAndAnExitAt00EndsTheLevel() throws Exception {
		level0();
		Sprite player = Phone.player();
		player.position[1] = 19 << 4;
		TileMap.camera.position[0] = 96 << 4;
		player.position[0] = 10 << 4;
		assertTrue("on the ground", player.isBlocked());
		GameConfig.keyState = 1;
		GameConfig.fading = true;
		GameFlow.powerLevel = 3;
		// PlayerController.dashCountdown is zeroed before the second call so the same update can
		// run again with power 4.
		GameConfig.hud.updateMovement();
		assertEquals("zone 3 shut at power 3", -1, PlayerController.warpCountdown);
		PlayerController.dashCountdown = 0;
		GameFlow.powerLevel = 4;
		GameConfig.hud.updateMovement();
		assertEquals("open at power 4", 64, PlayerController.warpCountdown);
		// The 31 ticks leave inGame false, and the 32nd tick ends the level.
		for (int i = 0; i < 31; i++) {
			GameConfig.hud.tick();
		}
		assertFalse(GameConfig.inGame);
		GameConfig.hud.tick();
		assertTrue("exit 0,0: the level ends", GameConfig.inGame);
		GameConfig.game.nextLevel();
		assertEquals(1, GameConfig.lastKey);
		Phone.await("level 1 loads", () -> GameConfig.scrolling && GameConfig.tick == 100);
		GameConfig.wrapEnabled = false;
		assertEquals(20, TileMap.mapWidth);
		assertFalse(GameConfig.inGame);
		GameConfig.lastKey = 0;
		sm.clearAll();
	}

	@Test
	public void directionsTurnTowardsTheTargetAndVelocitiesComeFromRotSet() throws Exception {
		// from 0,0 to the 16 points around it: 0 down, 32 right, 64 up, 96 left, within 2/128 of a turn
		for (int x = -2; x <= 2; x++) {
			for (int y = -2; y <= 2; y++) {
				if (Math.abs(x) == 2 || Math.abs(y) == 2) {
					// atan2 turns the offset into 128ths of a full turn, with 0 straight down
					// (+y).
					double turn = Math.atan2(x, y) * 64 / Math.PI;
					// The difference is wrapped into -64..63, so 127 against 0 gives (127 + 192) %
					// 128 - 64 = -1. The + 192 keeps Java's % from going negative: -127 gives 65 %
					// 128 - 64 = 1.
					int off = ((DirectionTable.computeDirection(x, y, 0, 0) - (int) Math.round(turn)) % 128 + 192) % 128 - 64;
					assertTrue(x + "," + y + " " + turn, Math.abs(off) <= 2);
				}
			}
		}
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/sets/rot.set"));
		// Skips a 2-byte start and 40 two-byte pairs to reach pair 40, the one that turn 40 uses.
		in.skipBytes(2 + 2 * 40);
		int x = in.readByte(), y = in.readByte();
		DirectionTable.computeVelocity(32, 40);
		// Speed 32 over 16 doubles the pair.
		assertArrayEquals("rot.set's pair times speed / 16", new int[] { 2 * x, 2 * y }, DirectionTable.angleOut);
		// 40 - 128 = -88 must give the same pair as 40.
		DirectionTable.computeVelocity(32, 40 - 128);
		assertArrayEquals("turns wrap", new int[] { 2 * x, 2 * y }, DirectionTable.angleOut);
	}

	@Test
	public void scriptBlocksWaitAndFlagsAndOpcode11EndTheLevel() {
		// Each runScript call below is one frame, so the count of calls between asserts is part of
		// what is checked.
		byte[] code = { 0, 0, 2, 3, 99, 0, 12, 6, 1, 2, 99, 0, 13, 6, 4, 5, 99, 0, 11, 11, 99, 0 };
		Script script = new Script();
		script.data = code;
		script.length = code.length;
		script.loaded = true;
		ScriptStack stack = new ScriptStack();
		Camera camera = new Camera();
		camera.speed = 4;
		GameConfig.loaded = false;
		GameConfig.needsRedraw = false;
		script.runScript(stack, camera);
		script.runScript(stack, camera);
		assertFalse("2, 3: waits 3 frames", GameConfig.loaded);
		script.runScript(stack, camera);
		assertTrue("12: sets flag 6", GameConfig.loaded);
		script.runScript(stack, camera);
		script.runScript(stack, camera);
		assertTrue("1, 2: waits for the camera to stop", GameConfig.loaded);
		camera.speed = 0;
		script.runScript(stack, camera);
		assertFalse("13: clears flag 6", GameConfig.loaded);
		script.runScript(stack, camera);
		assertFalse("4, 5: waits for flag 5", GameConfig.inGame);
		GameConfig.needsRedraw = true;
		script.runScript(stack, camera);
		assertTrue("11, 11: the level ends", GameConfig.inGame);
		GameConfig.needsRedraw = false;

		// object10.ame, the walker: heading 96 at speed 16 for 40 frames, then 32
		level0();
		Sprite walker = put(2, 40, 16, 10);
		for (int i = 0; i < 39; i++) {
			walker.update();
		}
		assertEquals(96, walker.heading);
		assertEquals(16, walker.speed);
		// Speed 16 in 16ths of a px is 1 px a frame, so 39 updates take x from 40 to 1.
		assertEquals("walks left", 40 - 39, walker.position[0] >> 4);
		walker.update();
		assertEquals(32, walker.heading);
		sm.clearAll();
	}

	@Test
	public void startTriggersFireOnceAndASolidSpriteIsCulledAgainstItsOwnAxis() {
		level0();
		PacketHeader[] triggers = sm.sets[2].triggers; // the walker's: shoot (event 1) and die (3)
		byte shoot = triggers[0].event, die = triggers[1].event;
		// The trigger table is shared by every walker, so the old events are put back in finally
		// even if an assert fails.
		triggers[0].event = triggers[1].event = 5; // both at its start
		try {
			put(2, 40, 16, 10);
			assertEquals("one bullet", 1, live(3, 3));
			assertEquals("one death effect", 1, live(4, 24));
		} finally {
			triggers[0].event = shoot;
			triggers[1].event = die;
		}
		sm.clearAll();

		// a solid shot 100 px above the centre of a screen 128 wide and 224 high is in view
		sm.sets[1].flags |= 4;
		int height = TileMap.pixelHeight;
		TileMap.pixelHeight = 224;
		try {
			Sprite shot = put(1, 0, -100, 0);
			shot.update();
			assertEquals(1, shot.state);
		} finally {
			sm.sets[1].flags &= ~4;
			TileMap.pixelHeight = height;
		}
		sm.clearAll();
	}

	@Test
	public void modeScalesTriggersAndAFiredBulletAims() {
		level0();
		int[] frames = new int[3];
		// Each run is capped at 200 frames so a trigger that never fires ends the loop. The
		// expected counts are 60, 30 and 120 for modes 0, 1 and 2.
		for (GameConfig.mode = 0; GameConfig.mode < 3; GameConfig.mode++) {
			Sprite walker = put(2, 40, 16, 10);
			while (live(3, 3) == 0 && frames[GameConfig.mode] < 200) {
				frames[GameConfig.mode]++;
				walker.fireTriggers(1);
			}
			sm.clearAll();
		}
		assertArrayEquals("normal 60, easy halves, hard doubles", new int[] { 60, 30, 120 }, frames);
		level0();
		Sprite walker = put(2, 40, 16, 10);
		for (int i = 0; i < 60; i++) {
			walker.fireTriggers(1);
		}
		// After 60 trigger frames at normal mode, the bullet just fired is in the last slot handed
		// out.
		Sprite bullet = sm.sprites[3][sm.getLastSlot()];
		assertEquals(3, bullet.kind);
		assertEquals("at the player, to its left", 96, bullet.heading, 1);
		sm.clearAll();
	}

	@Test
	public void newGameSetsTheLivesOfTheDifficultyAndSoundOffIsSilent() throws Exception {
		GameCanvas canvas = GameConfig.sound;
		canvas.resume();
		int[] lives = { 3, 5, 1 };
		// Difficulty indexes lives: 3, 5 or 1. The nonzero coins and power before each new game
		// show that starting one resets them.
		for (GameConfig.difficulty = 0; GameConfig.difficulty < 3; GameConfig.difficulty++) {
			Phone.title();
			GameConfig.lifeCount = 0;
			GameConfig.coins = 7;
			GameFlow.powerLevel = 3;
			Phone.press(53);
			Phone.await("loaded", () -> GameConfig.scrolling && GameConfig.tick == 100);
			assertEquals(lives[GameConfig.difficulty], GameConfig.lifeCount);
			assertEquals("score reset", 0, GameConfig.coins);
			assertEquals("power reset", 0, GameFlow.powerLevel);
			// resetGame runs before the next title wait, so each pass starts a fresh game.
			GameFlow.resetGame();
		}
		GameConfig.difficulty = 0;
		Phone.title();
		canvas.paused = true;

		// the emulator makes no players (its Manager has none): one that counts its starts
		int[] starts = { 0 };
		// The proxy answers every call with null and counts only start.
		Player sound = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class },
				(proxy, method, args) -> {
					starts[0] += method.getName().equals("start") ? 1 : 0;
					return null;
				});
		// A toggleSetting of 1 is sound off, so play must not start the player; 0 turns it back
		// on.
		GameConfig.toggleSetting = 1;
		canvas.play(sound);
		assertEquals("off", 0, starts[0]);
		GameConfig.toggleSetting = 0;
		canvas.play(sound);
		assertEquals("on", 1, starts[0]);
	}
}
