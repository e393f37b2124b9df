/*
 * Keeps static state that every screen reads; init builds it for the current DiamondLink. init
 * does not touch the sound, music and mode values, so they carry over when a new game is made in
 * the same process. switchState only forwards to the game held in game.
 */
package com.elnera.diamondlink;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * Services that all screens share: the asset manager, the sprite batch, the camera, the sound and
 * music switches, the game mode (1 continue, 2 new classic game, 3 to 5 the stage sets) and the
 * way to another screen.
 */
final class GameContext {
	static DiamondLink game;
	private static DiamondLink madeFor;
	private static AssetManager assetManager;
	private static SpriteBatch batch;
	private static OrthographicCamera camera;
	private static boolean soundOn = true;
	private static boolean musicOn = true;
	private static int mode;

	private GameContext() {
	}

	/**
	 * Creates the shared objects once for each game, so a game started anew (on Android, a new
	 * activity in the same process) gets its own. The camera looks down the y axis over the layout that the
	 * screens pick: 768x1024 for 3:4 screens, the screen itself at widths 320, 480, 540 and 720,
	 * and 720x1280 for any other.
	 */
	static void init() {
		// A second call for the same game keeps the existing objects; a new DiamondLink instance
		// gets fresh ones.
		if (madeFor == game)
			return;
		madeFor = game;
		assetManager = new AssetManager();
		batch = new SpriteBatch();
		camera = new OrthographicCamera();
		int width = Gdx.graphics.getWidth();
		int height = Gdx.graphics.getHeight();
		// Exact 3:4 is tested by cross-multiplying, so 1536x2048 also maps to 768x1024.
		if (width * 1024 == height * 768) {
			width = 768;
			height = 1024;
		} else if (width != 320 && width != 480 && width != 540 && width != 720) {
			width = 720;
			height = 1280;
		}
		// Passing true puts the origin at the top left, with y growing downwards.
		camera.setToOrtho(true, width, height);
	}

	static AssetManager getAssetManager() {
		return assetManager;
	}

	static SpriteBatch getBatch() {
		return batch;
	}

	static OrthographicCamera getCamera() {
		return camera;
	}

	static boolean isSoundOn() {
		return soundOn;
	}

	static void setSoundOn(boolean on) {
		soundOn = on;
	}

	static boolean isMusicOn() {
		return musicOn;
	}

	static void setMusicOn(boolean on) {
		musicOn = on;
	}

	static int getMode() {
		return mode;
	}

	static void setMode(int newMode) {
		mode = newMode;
	}

	/** Shows the screen of that class name; "StateQuit" ends the application. */
	static void switchState(String name) {
		game.switchState(name);
	}
}
