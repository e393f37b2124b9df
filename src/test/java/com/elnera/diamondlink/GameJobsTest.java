/*
 * Plays whole rounds through GameDriver taps, keys and frames, and checks the state names, score,
 * countdown and save files. The static helpers are also used by ChainRulesTest: classicRound
 * starts a round, linkThree makes one short chain, runOut lets the clock end the round, and
 * gameOver adds the dialog that follows.
 */
package com.elnera.diamondlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.Input.Keys;

import org.junit.Test;

/** Classic rounds, continuing a saved game, pause and game over. */
public class GameJobsTest {
	/** From the menu, Play then Classic, until the opening drop is over and play waits. */
	static GameDriver classicRound(String... saves) {
		GameDriver driver = GameDriver.atMenu(saves);
		// Tap points are on the 720x1280 layout; the 0.9 seconds between taps let the menu run
		// frames before the next tap.
		driver.tap(360, 793);
		driver.seconds(0.9);
		driver.tap(360, 742);
		StateGame game = driver.waitFor(StateGame.class);
		driver.until(() -> "Wait".equals(state(game)));
		return driver;
	}

	static String state(StateGame game) {
		return GameDriver.get(game, "state").toString();
	}

	static int score(StateGame game) {
		return (int) GameDriver.get(game, "score");
	}

	/** Links the first three gems of the top row, all made one colour: 30 points. */
	static void linkThree(GameDriver driver, StateGame game) {
		GameDriver.paint(game, 1);
		driver.drag(GameDriver.cell(0, 0), GameDriver.cell(1, 0), GameDriver.cell(2, 0));
		driver.until(() -> "Wait".equals(state(game)));
	}

	/** Plays out the rest of the round, five frames a second. */
	static void runOut(GameDriver driver, StateGame game) {
		// With 0.3-second frames, the 90-second countdown runs out in about 300 frames.
		driver.frameTime = 0.3f;
		// Stops when the state name appears in the string, which happens when a stage is shown or
		// the round is over.
		driver.until(() -> "ShowStage GameOver ShowingScoreTable".contains(state(game)));
	}

	@Test
	public void passingTheTargetStartsTheNextLevelAndSavesIt() {
		GameDriver driver = classicRound();
		StateGame game = (StateGame) driver.screen();
		assertEquals(90.0, (double) GameDriver.get(game, "countdown"), 0.01);
		GameDriver.paint(game, 2);
		// 21 gems in a snake through the three top rows score 100 each
		int[][] path = new int[21][];
		for (int i = 0; i < 21; i++)
			path[i] = GameDriver.cell(i / 7 % 2 == 0 ? i % 7 : 6 - i % 7, i / 7);
		driver.drag(path);
		assertEquals(2100, score(game));
		// By the weighted sum described for targetScores, level 0 needs 200 + 2 × 300 + 3 × 400 =
		// 2000, so 2100 passes and the next stage is shown.
		runOut(driver, game);
		assertEquals("ShowStage", state(game));
		driver.until(() -> "InitialGems".equals(state(game)));
		assertEquals(1, (int) GameDriver.get(game, "currentLevel"));
		assertTrue(driver.save("global_score.xml").contains("level=\"1\" tscore=\"2100\""));
	}

	@Test
	public void runningOutShowsGameOverAndRanksTheScore() {
		GameDriver driver = classicRound("r_scores.xml", "<scores><score name=\"12/01 10:00\" points=\"900\"/></scores>");
		StateGame game = (StateGame) driver.screen();
		linkThree(driver, game);
		runOut(driver, game);
		assertEquals("GameOver", state(game));
		// a score below every saved one goes last
		assertTrue(driver.save("r_scores.xml").matches("(?s).*points=\"900\".*points=\"30\".*"));
	}

	@Test
	public void savedGameOffersNewGameOrContinue() {
		GameDriver driver = GameDriver.atMenu();
		// The save is written while the menu is showing, so the saved game is found when Play and
		// Classic are tapped.
		driver.writeSave("global_score.xml", "<scores><score level=\"3\" tscore=\"5000\"/></scores>");
		StateMenu menu = (StateMenu) driver.screen();
		driver.tap(360, 793);
		driver.seconds(0.9);
		driver.tap(360, 742);
		driver.seconds(0.9);
		assertEquals("Continue", GameDriver.get(menu, "state").toString());
		// This choice resumes from the saved level and tscore.
		driver.tap(498, 975);
		StateGame game = driver.waitFor(StateGame.class);
		driver.frames(1);
		assertEquals(3, (int) GameDriver.get(game, "currentLevel"));
		assertEquals(5000, score(game));
		assertEquals(2, GameContext.getMode());

		driver.key(Keys.BACK);
		driver.waitFor(StateMenu.class);
		driver.seconds(1.2);
		driver.tap(360, 793);
		driver.seconds(0.9);
		driver.tap(360, 742);
		driver.seconds(0.9);
		driver.tap(223, 975);
		driver.waitFor(StateGame.class);
		driver.frames(1);
		// game still refers to the same StateGame, because DiamondLink keeps one instance per
		// screen and resets it for the new game.
		assertEquals(0, (int) GameDriver.get(game, "currentLevel"));
		assertEquals(0, score(game));
	}

	@Test
	public void pauseFromButtonMenuKeyOrPowerKeyThenResumeHomeOrQuit() {
		GameDriver driver = classicRound();
		StateGame game = (StateGame) driver.screen();
		driver.tap(420, 200);
		assertEquals("Pause", state(game));
		double countdown = (double) GameDriver.get(game, "countdown");
		// While the game is paused, a second of frames leaves the countdown exactly as it was.
		driver.seconds(1);
		assertEquals(countdown, (double) GameDriver.get(game, "countdown"), 0.0);
		driver.tap(360, 602);
		assertEquals("Wait", state(game));

		// POWER pauses and also turns the music switch off.
		driver.key(Keys.POWER);
		assertEquals("Pause", state(game));
		assertFalse(GameContext.isMusicOn());
		driver.seconds(0.5);
		driver.tap(465, 602);
		// app is a mock, so exit only records the call and the game keeps running for the taps
		// below.
		verify(driver.app).exit();

		driver.tap(360, 602);
		driver.key(Keys.MENU);
		driver.seconds(0.5);
		// From this pause, the left button goes back to the menu.
		driver.tap(255, 602);
		driver.waitFor(StateMenu.class);
	}

	/** A classic round run out with no chain, its game over dialog in place. */
	static GameDriver gameOver() {
		GameDriver driver = classicRound();
		runOut(driver, (StateGame) driver.screen());
		driver.seconds(1);
		return driver;
	}

	@Test
	public void gameOverDialogLeadsHomeToRankToRetryAndToQuit() {
		// Each button gets a fresh game over, since the first two leave the game screen.
		GameDriver driver = gameOver();
		driver.tap(203, 967);
		driver.waitFor(StateMenu.class);

		driver = gameOver();
		driver.tap(308, 967);
		driver.waitFor(StateRank.class);

		driver = gameOver();
		StateGame game = (StateGame) driver.screen();
		assertEquals("GameOver", state(game));
		// Quit is tapped first; with exit mocked the dialog stays, and the retry button then
		// starts a fresh round.
		driver.tap(518, 967);
		verify(driver.app).exit();
		driver.tap(413, 967);
		assertEquals("InitialGems", state(game));
		assertEquals(0, score(game));
	}
}
