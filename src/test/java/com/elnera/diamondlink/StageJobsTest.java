/*
 * Walks a 720x1280 game from the menu into the stage chapters and checks chapter paging and locks,
 * the stage grid, the stage intro, scoring, saved stars and the score table buttons. The builders
 * chapterView and firstStage and the linkTen move are also used by ProgressRulesTest, so their
 * taps and waits set the starting state for those tests as well.
 */
package com.elnera.diamondlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;

import org.junit.Test;

/** Chapter view, stage grid, stage intro, score table and saved stars. */
public class StageJobsTest {
	/**
	 * This is the play button of the stage intro, which is tapped after 0.5 s of intro.
	 */
	static final int[] PLAY = { 360, 992 };

	/** Screen point of stage card index (0 to 29) in the 720x1280 stage grid. */
	static int[] card(int index) {
		// Cards run five to a row, 119 px apart, with rows 126 px apart starting at (120, 380).
		// For example, index 29 is column 4 of row 5, which gives (596, 1010).
		return new int[] { 120 + index % 5 * 119, 380 + index / 5 * 126 };
	}

	/** From the menu, Play then Stages, until the chapter view shows. */
	static GameDriver chapterView(String... saves) {
		GameDriver driver = GameDriver.atMenu(saves);
		driver.tap(360, 793);
		// After the mode list appears, the tap at y 883 opens the chapter view, which gets 0.5 s.
		driver.seconds(0.9);
		driver.tap(360, 883);
		driver.seconds(0.5);
		return driver;
	}

	/** From the chapter view, chapter 1 and its first stage, until play waits. */
	static GameDriver firstStage() {
		GameDriver driver = chapterView();
		driver.tap(360, 640);
		StateGame game = driver.waitFor(StateGame.class);
		// One frame lets the stage grid show before a card is tapped.
		driver.frames(1);
		driver.tap(card(0)[0], card(0)[1]);
		driver.seconds(0.5);
		driver.tap(PLAY[0], PLAY[1]);
		driver.until(() -> "Wait".equals(GameJobsTest.state(game)));
		return driver;
	}

	static String menuState(GameDriver driver) {
		return GameDriver.get(driver.screen(), "state").toString();
	}

	/** Links ten gems of one colour through the two top rows: 30 points each. */
	static void linkTen(GameDriver driver, StateGame game) {
		GameDriver.paint(game, 3);
		int[][] path = new int[10][];
		for (int i = 0; i < 10; i++)
			path[i] = GameDriver.cell(i < 7 ? i : 13 - i, i / 7);
		driver.drag(path);
	}

	@Test
	public void chapterViewTurnsLocksAndGoesBack() {
		GameDriver driver = chapterView();
		assertEquals("Scene", menuState(driver));
		// A tap at x 640 turns right and one at x 80 turns left. Two left turns from index 1 give
		// 2, so paging wraps around.
		driver.tap(640, 640);
		assertEquals(1, (int) GameDriver.get(driver.screen(), "sceneIndex"));
		driver.tap(360, 640);
		assertTrue("chapter 2 is locked", driver.screen() instanceof StateMenu);
		driver.tap(80, 640);
		driver.tap(80, 640);
		assertEquals(2, (int) GameDriver.get(driver.screen(), "sceneIndex"));
		// The button at y 1060 goes back to the mode list.
		driver.tap(360, 1060);
		driver.seconds(0.6);
		assertEquals("GameMode", menuState(driver));
	}

	@Test
	public void stageIsPlayedScoredAndItsStarsSavedAndUnlockTheNext() {
		GameDriver driver = chapterView();
		driver.tap(360, 640);
		StateGame game = driver.waitFor(StateGame.class);
		// Chapter 1 plays in mode 3, while chapter 2 uses mode 4.
		assertEquals(3, GameContext.getMode());
		driver.frames(1);
		assertEquals("SceneSelect", GameJobsTest.state(game));
		driver.tap(card(1)[0], card(1)[1]);
		assertEquals("stage 2 is locked", "SceneSelect", GameJobsTest.state(game));
		driver.tap(card(0)[0], card(0)[1]);
		assertEquals("SpecialShow", GameJobsTest.state(game));
		driver.seconds(0.5);
		driver.tap(PLAY[0], PLAY[1]);
		driver.until(() -> "Wait".equals(GameJobsTest.state(game)));
		linkTen(driver, game);
		assertEquals(300, GameJobsTest.score(game));
		GameJobsTest.runOut(driver, game);
		assertEquals("ShowingScoreTable", GameJobsTest.state(game));
		// A score of 300 on a target of 200 saves 1 star for stage 1 and leaves stage 2 at 0.
		assertTrue(driver.save("diamond.xml").startsWith("<scores>\n\t<score points=\"1\"/>\n\t<score points=\"0\"/>"));
		driver.seconds(3);
		// Once the table has shown for 3 s, x 220 returns to the stage grid, where stage 2 now
		// opens.
		driver.tap(220, 967);
		assertEquals("SceneSelect", GameJobsTest.state(game));
		driver.tap(card(1)[0], card(1)[1]);
		assertEquals("SpecialShow", GameJobsTest.state(game));
		assertEquals(1, (int) GameDriver.get(game, "currentLevel"));
	}

	@Test
	public void scoreTableRetriesOrGoesToTheNextStageOrQuits() {
		GameDriver driver = firstStage();
		StateGame game = (StateGame) driver.screen();
		GameJobsTest.runOut(driver, game);
		driver.seconds(2);
		// On the score table row at y 967, 325 replays the same level, 430 moves to the next level
		// only after a star, and 535 calls exit.
		driver.tap(430, 967);
		assertEquals("no star: no next stage", "ShowingScoreTable", GameJobsTest.state(game));
		driver.tap(325, 967);
		assertEquals("NextStage", GameJobsTest.state(game));
		assertEquals(0, (int) GameDriver.get(game, "currentLevel"));
		driver.seconds(0.5);
		driver.tap(PLAY[0], PLAY[1]);
		driver.until(() -> "Wait".equals(GameJobsTest.state(game)));
		linkTen(driver, game);
		GameJobsTest.runOut(driver, game);
		driver.seconds(2);
		driver.tap(535, 967);
		verify(driver.app).exit();
		// Since exit only reaches the mock, the table still takes input, and now that a star was
		// earned 430 moves to level 1.
		driver.tap(430, 967);
		assertEquals("NextStage", GameJobsTest.state(game));
		assertEquals(1, (int) GameDriver.get(game, "currentLevel"));
	}
}
