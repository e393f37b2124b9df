package com.elnera.diamondlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 6, 7, 9 and 10: classic rounds, continuing a saved game, pause and game over. */
public class GameJobsTest {
	/** From the menu, Play then Classic, until the opening drop is over and play waits. */
	static GameDriver classicRound() {
		GameDriver driver = GameDriver.atMenu();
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

	@Test
	public void classicRoundRunsNinetySeconds() {
		GameDriver driver = classicRound();
		StateGame game = (StateGame) driver.screen();
		assertEquals(2, GameContext.getMode());
		assertEquals(90.0, (double) GameDriver.get(game, "countdown"), 0.01);
		driver.seconds(45);
		assertEquals(45.0, (double) GameDriver.get(game, "countdown"), 0.2);
	}
}
