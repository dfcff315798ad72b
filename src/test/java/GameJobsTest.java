/*
 * Drives one running game through a fixed series of key presses, one test per step. The tests run
 * in name order, so each starts from the state the previous one left: title menu, options, help, a
 * new game, play, level ends and pause. pastAds gets past the ads once before all tests.
 * Assertions read static state in GameConfig, GameFlow, TileMap and the text renderer.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 1 to 8 of JOBS.md, played in turn in one phone: the title's jobs, then a game (5, 6), two more games (7, 8).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
	/**
	 * Codes for Phone.press: the characters '2', '4', '5', '6' and '8' for directions and fire,
	 * and negative codes for the two soft keys.
	 */
	static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * Taken once the ads are past, so job 1 can bound the time its splashes took.
	 */
	static long started;

	@BeforeClass
	public static void start() throws Exception {
		Phone.pastAds();
		started = System.currentTimeMillis();
	}

	static Resources menu() {
		return GameConfig.textRenderer;
	}

	@Test
	public void job1StartShowsTwoSplashesThenTheTitle() throws Exception {
		Phone.await("game", () -> Phone.current() instanceof GameCanvas);
		assertEquals("splash", 2, GameConfig.keyState);
		Phone.title();
		assertTrue("two 3 s splashes", System.currentTimeMillis() - started > 5000);
		assertNotNull(menu().titleImage);
	}

	@Test
	public void job2TitleMenuStepsThroughItsLabels() throws Exception {
		Phone.title();
		StringBuilder seen = new StringBuilder(menu().menuLabels[menu().selectedLevel]);
		for (int i = 0; i < 4; i++) {
			Phone.press(RIGHT);
			seen.append(',').append(menu().menuLabels[menu().selectedLevel]);
		}
		// Four RIGHTs from Start come back to Start, so the menu wraps; LEFT then wraps backward
		// to Exit.
		assertEquals("Start,Options,Help,Exit,Start", seen.toString());
		Phone.press(LEFT);
		assertEquals("Exit", menu().menuLabels[menu().selectedLevel]);
		Phone.press(RIGHT);
		Phone.press(RIGHT);
		Phone.press(FIRE);
		assertEquals("fire picks Options", 2, menu().levelCount);
		Phone.press(RIGHT_SOFT);
		Phone.title();
		// Job 3 expects a single RIGHT from the selection left here to reach Options.
		Phone.press(LEFT);
	}

	@Test
	public void job3OptionsChangeModeLivesAndSound() throws Exception {
		Phone.title();
		Phone.press(RIGHT);
		Phone.press(FIRE);
		assertEquals(2, menu().levelCount);
		assertEquals("Mode Normal", menu().buttonLabels[0] + " " + menu().optionLabels[GameConfig.mode]);
		Phone.press(RIGHT);
		assertEquals("Hard", menu().optionLabels[GameConfig.mode]);
		Phone.press(FIRE);
		assertEquals("Easy", menu().optionLabels[GameConfig.mode]);
		Phone.press(LEFT);
		Phone.press(LEFT);
		assertEquals(0, GameConfig.mode);
		Phone.press(DOWN);
		Phone.press(RIGHT);
		assertEquals("Lives 5", menu().buttonLabels[1] + " " + menu().defaultCodes[GameConfig.difficulty]);
		Phone.press(RIGHT);
		assertEquals("1", menu().defaultCodes[GameConfig.difficulty]);
		Phone.press(RIGHT);
		Phone.press(DOWN);
		Phone.press(RIGHT);
		assertEquals("Sound Off", menu().buttonLabels[2] + " " + menu().aboutLines[GameConfig.toggleSetting]);
		Phone.press(LEFT);
		assertEquals("On", menu().aboutLines[GameConfig.toggleSetting]);
		Phone.press(DOWN);
		assertEquals("Back", menu().buttonLabels[menu().menuIndex]);
		Phone.press(FIRE);
		Phone.title();
		Phone.press(FIRE);
		assertEquals("the right soft key goes back too", 2, menu().levelCount);
		Phone.press(RIGHT_SOFT);
		Phone.title();
		// Job 4 expects two LEFTs from here to land on Help.
		Phone.press(LEFT);
	}

	@Test
	public void job4HelpShowsAndScrollsItsLines() throws Exception {
		Phone.title();
		Phone.press(LEFT);
		Phone.press(LEFT);
		assertEquals("Help", menu().menuLabels[menu().selectedLevel]);
		Phone.press(FIRE);
		assertEquals(4, menu().levelCount);
		assertEquals(16, menu().lineCount);
		assertEquals("4/6: walk left/right", menu().helpText[1]);
		// Scrolling needs maxScroll above zero; each DOWN or UP then moves scrollLine by one.
		assertTrue(menu().maxScroll > 0);
		Phone.press(DOWN);
		Phone.press(DOWN);
		assertEquals(2, menu().scrollLine);
		Phone.press(UP);
		assertEquals(1, menu().scrollLine);
		Phone.press(FIRE);
		Phone.title();
		Phone.press(FIRE);
		Phone.press(RIGHT_SOFT);
		Phone.title();
		Phone.press(RIGHT);
		// Two RIGHTs from Help pass Exit and wrap to Start, which job 5 fires.
		Phone.press(RIGHT);
		assertEquals("Start", menu().menuLabels[menu().selectedLevel]);
	}

	@Test
	public void job5NewGameLoadsTheStagesThenWaitsForFire() throws Exception {
		Phone.title();
		Phone.press(FIRE);
		assertTrue("loading screen", GameConfig.wrapEnabled);
		Phone.await("Press Fire", () -> GameConfig.scrolling);
		assertEquals("progress bar full", 100, GameConfig.tick);
		assertEquals("Loading...", menu().backLabel);
		assertNotNull("objects", GameConfig.spriteManager.sets[2]);
		assertTrue("the level's images", GameConfig.spriteManager.pool.loaded[0]);
		assertTrue("level script", GameConfig.menu.mainScript.loaded);
		assertEquals("map", 32, TileMap.mapWidth);
		assertEquals("object grid", 8, GameConfig.input.gridWidth);
		Phone.press(FIRE);
		Phone.await("play", () -> GameConfig.keyState == 1);
		assertEquals("start of level 0", 96, Phone.where()[0]);
		// The left soft key returns to the title with the game kept. FIRE there resumes it, the
		// state job 6 starts from.
		Phone.press(LEFT_SOFT);
		Phone.title();
		Phone.press(FIRE);
		assertEquals("Continue resumes", 1, GameConfig.keyState);
	}

	@Test
	public void job6PlayWalksJumpsShootsTakesBonusesAndDies() throws Exception {
		assertEquals("job 5's game goes on", 1, GameConfig.keyState);
		Phone.await("on the ground", () -> Phone.where()[1] == 595);
		Phone.press(UP);
		assertTrue("jump", Phone.where()[1] < 590);
		Phone.await("landed", () -> Phone.where()[1] == 595);
		Phone.display().keyPressed(DOWN);
		Thread.sleep(200);
		assertTrue("crouch", PlayerController.wasCrouched);
		Phone.display().keyReleased(DOWN);
		// RIGHT stays held until x passes 460. The bonuses taken by then are checked through
		// power, count, speed and score.
		Phone.holdUntil(RIGHT, "the bonuses", () -> Phone.where()[0] > 460);
		assertTrue("camera scrolled", TileMap.camera.position[0] >> 4 > 300);
		assertTrue("player kept in the margin", Phone.player().position[0] >> 4 <= GameConfig.scores[3] + 2);
		assertEquals("power", 4, GameFlow.powerLevel);
		assertEquals("bonus count", 1, GameConfig.game.bonusCount);
		assertTrue("speed", PlayerController.fastMode);
		assertEquals("bonus score", 35, GameConfig.coins);
		Phone.holdUntil(RIGHT, "an enemy", () -> GameConfig.spriteManager.sprites[1][0].state != 0);
		Phone.holdUntil(FIRE, "shots", () -> GameConfig.spriteManager.sprites[2][0].state != 0);
		// Up to 30 shots, until the score climbs from 35 to 45 for the enemy.
		for (int i = 0; i < 30 && GameConfig.coins < 45; i++) {
			Phone.press(FIRE);
		}
		assertEquals("the enemy shot dead", 45, GameConfig.coins);
		int lives = GameConfig.lifeCount;
		// Walking on loses lives until game over sets keyState to 0 with none left.
		Phone.holdUntil(RIGHT, "the fire", () -> GameConfig.lifeCount < lives);
		Phone.await("game over", () -> GameConfig.keyState == 0);
		assertEquals(0, GameConfig.lifeCount);
	}

	@Test
	public void job7PowerOpensZonesThatEndTheLevelsAndTheGame() throws Exception {
		Phone.newGame();
		Phone.holdUntil(RIGHT, "4 power bonuses", () -> GameFlow.powerLevel == 4);
		// With power 4, walking back left to the zone and pressing UP loads level 1.
		Phone.holdUntil(LEFT, "zone 3", () -> Phone.where()[0] < 185);
		Phone.press(UP);
		Phone.await("level 1 loads", () -> GameConfig.lastKey == 1 && GameConfig.scrolling);
		Phone.press(FIRE);
		Phone.await("play", () -> GameConfig.keyState == 1 && !GameConfig.wrapEnabled);
		Phone.holdUntil(RIGHT, "2 power bonuses", () -> GameFlow.powerLevel == 6);
		Phone.holdUntil(LEFT, "zone 5", () -> Phone.where()[0] < 62);
		Phone.press(UP);
		// Level 1's zone needs power 6, and ends the whole game with lastKey back at 0.
		Phone.await("well done", () -> GameConfig.keyState == 0 && GameFlow.gameCompleted);
		assertEquals(0, GameConfig.lastKey);
	}

	@Test
	public void job8PauseResumesAndLeavingForTheTitleContinues() throws Exception {
		// gameCompleted clearing is taken as the title being back before a new game.
		Phone.await("title", () -> !GameFlow.gameCompleted);
		Phone.newGame();
		Phone.press(RIGHT_SOFT);
		assertTrue(GameConfig.sound.paused);
		int frames = GameConfig.frameCounter;
		Thread.sleep(300);
		// frameCounter stands still while paused, and moves again after the second RIGHT_SOFT.
		assertEquals("paused", frames, GameConfig.frameCounter);
		Phone.press(RIGHT_SOFT);
		Phone.await("resumed", () -> GameConfig.frameCounter > frames + 5);
		Phone.holdUntil(RIGHT, "a walk", () -> Phone.where()[0] > 150);
		Phone.press(LEFT_SOFT);
		Phone.title();
		int x = Phone.where()[0];
		assertTrue(menu().loaded);
		assertEquals("Continue", menu().exitLabel);
		Phone.press(FIRE);
		assertEquals(1, GameConfig.keyState);
		// An unchanged x shows that Continue returned to the same game rather than a new one.
		assertEquals("the same game", x, Phone.where()[0]);
	}
}
