package com.elnera.diamondlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.Input.Keys;

import org.junit.Test;

/** Jobs 1 to 5, 12 and 13: start, the main menu, the switches, help, rank, quit and layouts. */
public class MenuJobsTest {
	@Test
	public void startShowsLoadingThenLogoThenMenuWithMusic() {
		GameDriver driver = new GameDriver(720, 1280);
		assertNull("no screen takes input while loading", driver.screen());
		StateMenu menu = driver.waitFor(StateMenu.class);
		assertEquals("LogoIn", GameDriver.get(menu, "state").toString());
		assertNotNull(GameDriver.get(menu, "menuMusic"));
		driver.seconds(0.7);
		assertEquals("MenuIn", GameDriver.get(menu, "state").toString());
		driver.seconds(0.5);
		assertEquals("Active", GameDriver.get(menu, "state").toString());
	}

	@Test
	public void playOpensTheModeListAndExitOrBackQuits() {
		GameDriver driver = GameDriver.atMenu();
		StateMenu menu = (StateMenu) driver.screen();
		driver.tap(360, 793);
		driver.seconds(0.9);
		assertEquals("GameMode", GameDriver.get(menu, "state").toString());
		driver.tap(360, 1024);
		driver.seconds(0.6);
		assertEquals("Active", GameDriver.get(menu, "state").toString());
		verify(driver.app, never()).exit();
		driver.tap(360, 998);
		verify(driver.app).exit();

		GameDriver again = GameDriver.atMenu();
		again.key(Keys.BACK);
		verify(again.app).exit();
		assertTrue(again.screen() instanceof StateMenu);
	}

	@Test
	public void soundAndMusicSwitchInMenuAndGameAndPowerKeyStopsMusic() {
		GameDriver driver = GameDriver.atMenu();
		driver.tap(660, 60);
		assertFalse(GameContext.isSoundOn());
		driver.tap(660, 60);
		assertTrue(GameContext.isSoundOn());
		driver.tap(540, 60);
		assertFalse(GameContext.isMusicOn());
		driver.tap(540, 60);
		assertTrue(GameContext.isMusicOn());
		driver.key(Keys.POWER);
		assertFalse(GameContext.isMusicOn());

		GameDriver game = GameJobsTest.classicRound();
		game.tap(660, 200);
		assertFalse(GameContext.isSoundOn());
		game.tap(540, 200);
		assertFalse(GameContext.isMusicOn());
		game.tap(540, 200);
		assertTrue(GameContext.isMusicOn());
		game.key(Keys.POWER);
		assertFalse(GameContext.isMusicOn());
	}

	@Test
	public void helpOpensFromTheMenuAndReturnsByButtonOrBack() {
		GameDriver driver = GameDriver.atMenu();
		driver.tap(660, 1220);
		driver.waitFor(StateHelp.class);
		driver.frames(2);
		driver.tap(360, 1130);
		driver.waitFor(StateMenu.class);
		driver.seconds(1.2);
		driver.tap(660, 1220);
		driver.waitFor(StateHelp.class);
		driver.key(Keys.BACK);
		driver.waitFor(StateMenu.class);
	}

	@Test
	public void quitRequestEndsTheApplication() {
		GameDriver driver = GameDriver.atMenu();
		GameContext.switchState("StateQuit");
		verify(driver.app).exit();
		assertTrue(driver.screen() instanceof StateMenu);
	}
}
