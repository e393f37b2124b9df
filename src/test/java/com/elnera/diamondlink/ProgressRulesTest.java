/*
 * Plays stages through the driver and the helpers of GameJobsTest and StageJobsTest, then checks
 * progress rules against private fields and the saved XML. It covers star thresholds against a
 * stage target, the classic game-over threshold against a summed target, ranking order in
 * r_scores.xml, and chapter and stage unlocking from the stars in diamond.xml. Each builder gets
 * its save as a file name and content pair before play starts.
 */
package com.elnera.diamondlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlReader.Element;

import org.junit.Test;

/** Stars, targets, rankings and unlocking, and the three save files that keep them. */
public class ProgressRulesTest {
	/** Saved stars: the given ones first, then none up to all 90 stages. */
	static String stars(int... first) {
		StringBuilder xml = new StringBuilder("<scores>");
		// Exactly 90 score entries are always written, and stages beyond the given ones get 0. So
		// stars with no arguments is a save where no stage has a star.
		for (int i = 0; i < 90; i++)
			xml.append("<score points=\"").append(i < first.length ? first[i] : 0).append("\"/>");
		return xml.append("</scores>").toString();
	}

	@Test
	public void starsComeAtOneTwoAndThreeTimesTheStageTarget() {
		GameDriver driver = StageJobsTest.firstStage();
		StateGame game = (StateGame) driver.screen();
		int[] starStates = (int[]) GameDriver.get(game, "starStates");
		StageJobsTest.linkTen(driver, game);
		// Ten gems give 300 points on a target of 200, which is below 400, the two-times
		// threshold.
		assertArrayEquals("300 of 200", new int[] { 1, 0, 0 }, starStates);
		driver.until(() -> "Wait".equals(GameJobsTest.state(game)));
		// Seven linked gems raise the score from 300 to 440. That passes 400 for the second star
		// but not 600 for the third.
		GameDriver.paint(game, 4);
		driver.drag(GameDriver.cell(0, 0), GameDriver.cell(1, 0), GameDriver.cell(2, 0), GameDriver.cell(3, 0),
				GameDriver.cell(4, 0), GameDriver.cell(5, 0), GameDriver.cell(6, 0));
		assertEquals(440, GameJobsTest.score(game));
		assertEquals(1, starStates[1]);
		assertEquals(0, starStates[2]);
		driver.until(() -> "Wait".equals(GameJobsTest.state(game)));
		// Another 300 points brings the score to 740, past 600.
		StageJobsTest.linkTen(driver, game);
		assertEquals(1, starStates[2]);
		GameJobsTest.runOut(driver, game);
		// After time runs out, the saved points of stage 1 hold its star count, 3, not its score.
		assertTrue(driver.save("diamond.xml").startsWith("<scores>\n\t<score points=\"3\"/>"));
	}

	@Test
	public void classicTargetSumsEveryLevelWeightedByItsSet() {
		// levels 0 to 29 of set 0 once, then levels 30 and 31 of set 1 twice
		int target = 0;
		// Set 0 targets are 200 plus 20 per level, from 200 up to 780, and they sum to 14700.
		for (int stage = 0; stage < 30; stage++)
			target += 200 + 20 * stage;
		// Adding 600 and 640 for levels 30 and 31 gives a target of 15940.
		target += 2 * 300 + 2 * 320;
		for (int extra = 0; extra < 2; extra++) {
			GameDriver driver = GameJobsTest.classicRound();
			StateGame game = (StateGame) driver.screen();
			// A score equal to the target still ends in GameOver, while one point more reaches
			// ShowStage, so the score must exceed the sum.
			GameDriver.set(game, "currentLevel", 31);
			GameDriver.set(game, "score", target + extra);
			GameJobsTest.runOut(driver, game);
			assertEquals(extra == 0 ? "GameOver" : "ShowStage", GameJobsTest.state(game));
		}
	}

	@Test
	public void rankingsKeepScoresHighestFirst() {
		GameDriver driver = GameJobsTest.classicRound("r_scores.xml",
				"<scores><score name=\"a\" points=\"500\"/><score name=\"b\" points=\"100\"/></scores>");
		StateGame game = (StateGame) driver.screen();
		// The first round scores 30 and ends. The tap at (413, 967) starts another round, where
		// six linked gems score 120.
		GameJobsTest.linkThree(driver, game);
		GameJobsTest.runOut(driver, game);
		driver.seconds(1);
		driver.tap(413, 967);
		driver.until(() -> "Wait".equals(GameJobsTest.state(game)));
		GameDriver.paint(game, 2);
		driver.drag(GameDriver.cell(0, 0), GameDriver.cell(1, 0), GameDriver.cell(2, 0), GameDriver.cell(3, 0),
				GameDriver.cell(4, 0), GameDriver.cell(5, 0));
		GameJobsTest.runOut(driver, game);
		StringBuilder points = new StringBuilder();
		for (Element score : new XmlReader().parse(driver.save("r_scores.xml")).getChildrenByName("score"))
			points.append(score.getAttribute("points")).append(' ');
		// Each finished round is inserted by points, so 120 lands between 500 and 100, and 30
		// comes last.
		assertEquals("500 120 100 30 ", points.toString());
	}

	@Test
	public void chaptersUnlockWithThePreviousChaptersStarsAndStagesWithAStar() {
		// Every stage has zero stars, so turning to chapter 2 and tapping it stays on the menu.
		GameDriver locked = StageJobsTest.chapterView("diamond.xml", stars(new int[29]));
		locked.tap(640, 640);
		locked.tap(360, 640);
		assertTrue(locked.screen() instanceof StateMenu);

		int[] thirty = new int[30];
		// One star on each of chapter 1's 30 stages unlocks chapter 2.
		java.util.Arrays.fill(thirty, 1);
		GameDriver driver = StageJobsTest.chapterView("diamond.xml", stars(thirty));
		driver.tap(640, 640);
		driver.tap(640, 640);
		driver.tap(360, 640);
		assertTrue("chapter 3 needs 45 stars in chapter 2", driver.screen() instanceof StateMenu);
		// Turning left goes back to chapter 2, which opens the game in mode 4. Its stage 2 stays
		// locked while stage 1 has no star.
		driver.tap(80, 640);
		driver.tap(360, 640);
		StateGame game = driver.waitFor(StateGame.class);
		assertEquals(4, GameContext.getMode());
		driver.frames(1);
		driver.tap(StageJobsTest.card(1)[0], StageJobsTest.card(1)[1]);
		assertEquals("stage 2 of chapter 2 waits for stage 1", "SceneSelect", GameJobsTest.state(game));

		GameDriver saved = StageJobsTest.chapterView("diamond.xml", stars(thirty));
		saved.tap(360, 640);
		StateGame first = saved.waitFor(StateGame.class);
		saved.frames(1);
		// Stage 30 of chapter 1 opens because the save gives stage 29 a star.
		saved.tap(StageJobsTest.card(29)[0], StageJobsTest.card(29)[1]);
		assertEquals("saved stars open stage 30", "SpecialShow", GameJobsTest.state(first));
	}
}
