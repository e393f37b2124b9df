/*
 * Builds a game driver for six screen sizes and checks that each one picks a camera viewport,
 * opens all four screens, and loads art only from the folder of the layout width it chose.
 */
package com.elnera.diamondlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.assets.AssetManager;

import org.junit.Test;

/** Each screen size gets its layout, and every screen opens with that layout's art. */
public class LayoutJobTest {
	@Test
	public void eachScreenSizeUsesItsLayoutOnEveryScreen() {
		// Each row holds the screen width and height, then the expected viewport width and height.
		// For example, 1536x2048 expects 768x1024 and 800x1280 expects 720x1280, so the layout is
		// not always the screen size.
		int[][] sizes = { { 320, 480, 320, 480 }, { 480, 800, 480, 800 }, { 540, 960, 540, 960 }, { 720, 1280, 720, 1280 },
				{ 1536, 2048, 768, 1024 }, { 800, 1280, 720, 1280 } };
		for (int[] size : sizes) {
			GameDriver driver = new GameDriver(size[0], size[1]);
			assertEquals(size[2], GameContext.getCamera().viewportWidth, 0);
			assertEquals(size[3], GameContext.getCamera().viewportHeight, 0);
			for (String screen : new String[] { "StateGame", "StateHelp", "StateRank", "StateMenu" }) {
				// The test waits before switching because no screen exists while loading, then
				// waits again for the new screen to appear.
				driver.until(() -> driver.screen() != null);
				GameContext.switchState(screen);
				driver.until(() -> driver.screen() != null);
				assertEquals(screen, driver.screen().getClass().getSimpleName());
			}
			AssetManager assets = GameContext.getAssetManager();
			assertTrue(assets.isLoaded("data/img_" + size[2] + "/game_title.png"));
			for (int width : new int[] { 320, 480, 540, 720, 768 })
				assertFalse(width != size[2] && assets.isLoaded("data/img_" + width + "/menu_bg.jpg"));
		}
	}
}
