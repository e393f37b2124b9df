/*
 * Drives a 720x1280 game through taps, key presses and timed waits, and reads private fields by
 * name to check menu states, which are compared as strings. The tests cover the start sequence
 * from loading through the logo to an active menu, the mode list, the sound and music switches,
 * help, the rank table and quitting. Because exit is verified on the driver's app, that app is a
 * Mockito mock, so a call to exit ends nothing and the menu screen stays current.
 */
package com.elnera.diamondlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.mock;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

/** Start, the main menu, the switches, help, rank, quit and layouts. */
public class MenuJobsTest {
	@Test
	public void startShowsLoadingThenLogoThenMenuWithMusic() {
		GameDriver driver = new GameDriver(720, 1280);
		assertNull("no screen takes input while loading", driver.screen());
		StateMenu menu = driver.waitFor(StateMenu.class);
		// The waits below show that LogoIn lasts under 0.7 s and MenuIn lasts under a further 0.5
		// s.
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
		// The tap at y 793 opens the mode list, and 0.9 s lets that transition finish.
		driver.tap(360, 793);
		driver.seconds(0.9);
		assertEquals("GameMode", GameDriver.get(menu, "state").toString());
		// A tap at y 1024 on the mode list goes back to the active menu without exiting, and a tap
		// at y 998 on the active menu then calls exit.
		driver.tap(360, 1024);
		driver.seconds(0.6);
		assertEquals("Active", GameDriver.get(menu, "state").toString());
		verify(driver.app, never()).exit();
		driver.tap(360, 998);
		verify(driver.app).exit();

		GameDriver again = GameDriver.atMenu();
		// BACK on the main menu also calls exit, yet the menu remains the current screen.
		again.key(Keys.BACK);
		verify(again.app).exit();
		assertTrue(again.screen() instanceof StateMenu);
	}

	@Test
	public void soundAndMusicSwitchInMenuAndGameAndPowerKeyStopsMusic() {
		GameDriver driver = GameDriver.atMenu();
		// The top corner icons toggle sound (x 660) and music (x 540). Each icon is tapped twice
		// to show that the switch turns back on, and POWER turns music off.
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

		// Inside a classic round the same switches sit at y 200, and one tap on sound leaves it
		// off.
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
		// Help gets two frames before its return button at y 1130 is tapped. The 1.2 s after
		// returning lets the menu run its intro before the help icon is tapped again.
		driver.frames(2);
		driver.tap(360, 1130);
		driver.waitFor(StateMenu.class);
		driver.seconds(1.2);
		driver.tap(660, 1220);
		driver.waitFor(StateHelp.class);
		driver.key(Keys.BACK);
		driver.waitFor(StateMenu.class);
	}

	/** Opens the rank screen of a menu at 720x1280 (or 540x960) and returns what it writes. */
	static List<String> rankRows(GameDriver driver, int[] rankIcon) {
		driver.waitFor(StateMenu.class);
		// The 1.2 s covers the logo and menu intro, so the rank icon tap lands on an active menu.
		driver.seconds(1.2);
		driver.tap(rankIcon[0], rankIcon[1]);
		StateRank rank = driver.waitFor(StateRank.class);
		driver.frames(1);
		// The rank screen's font is swapped for a mock after one frame, so the next frame's draw
		// calls are recorded.
		BitmapFont font = mock(BitmapFont.class);
		GameDriver.set(rank, "font", font);
		driver.frames(1);
		ArgumentCaptor<CharSequence> text = ArgumentCaptor.forClass(CharSequence.class);
		// atLeast(0) lets the verify pass even when nothing was drawn; it only collects the text
		// of every draw call.
		verify(font, atLeast(0)).draw(any(Batch.class), text.capture(), anyFloat(), anyFloat());
		List<String> written = new ArrayList<String>();
		for (CharSequence t : text.getAllValues())
			written.add(t.toString());
		return written;
	}

	@Test
	public void rankShowsSavedRowsUpToTheLayoutsLimitOrNoneAndReturns() {
		// The save holds twelve rows: names 12/01 to 12/09 and then 12/01 to 12/03 again, with
		// points from 900 down by 10 to 790.
		StringBuilder xml = new StringBuilder("<scores>");
		for (int i = 0; i < 12; i++)
			xml.append("<score name=\"12/0" + (i % 9 + 1) + " 10:00\" points=\"" + (900 - i * 10) + "\"/>");
		GameDriver driver = new GameDriver(720, 1280);
		driver.writeSave("r_scores.xml", xml + "</scores>");
		List<String> rows = rankRows(driver, new int[] { 540, 1220 });
		// The first row writes three strings, so 30 strings at 720x1280 means ten of the twelve
		// rows are shown. At 540x960, 21 strings means seven rows.
		assertEquals(30, rows.size());
		assertEquals(Arrays.asList("12/01 10:00", "3", "900"), rows.subList(0, 3));
		driver.tap(360, 1150);
		driver.waitFor(StateMenu.class);

		GameDriver small = new GameDriver(540, 960);
		small.writeSave("r_scores.xml", xml + "</scores>");
		assertEquals(21, rankRows(small, new int[] { 405, 915 }).size());
		// near the edge of the button as drawn at its own size
		small.tap(130, 900);
		small.waitFor(StateMenu.class);

		GameDriver empty = new GameDriver(720, 1280);
		// With no save file the table writes only None.
		assertEquals(Arrays.asList("None"), rankRows(empty, new int[] { 540, 1220 }));
		empty.key(Keys.BACK);
		empty.waitFor(StateMenu.class);
	}

	@Test
	public void quitRequestEndsTheApplication() {
		GameDriver driver = GameDriver.atMenu();
		// Switching to StateQuit calls exit without replacing the menu screen.
		GameContext.switchState("StateQuit");
		verify(driver.app).exit();
		assertTrue(driver.screen() instanceof StateMenu);
	}
}
