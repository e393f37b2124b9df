/*
 * Owns the four screens and the frame loop. create must set GameContext.game before calling init,
 * because init compares it with the game it last built for. The screens are then stored under
 * their simple class names, the key that switchState expects. Each frame clears the screen to
 * black, updates the current screen with the frame time, and has it draw inside one batch under
 * the shared camera.
 */
package com.elnera.diamondlink;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.HashMap;

/**
 * The application: it sets up the shared services, makes the four screens, shows one at a time
 * and drives it each frame.
 */
public class DiamondLink extends ApplicationAdapter {
	/**
	 * Points to reach, per stage set and stage. Classic play sums them, each set weighted by its
	 * number (set 0 once, set 1 twice, set 2 three times), as a cumulative target.
	 */
	static final int[][] targetScores = new int[3][30];

	/** Specials each stage brings: bit k set brings special 1 << k (1 ice ... 32 magic). */
	static final int[] levelItems = { 0, 8, 8, 8, 8, 14, 14, 14, 14, 14, 15, 15, 15, 15, 15, 31, 31, 31, 31, 31, 62, 62,
			62, 62, 62, 63, 63, 63, 63, 63 };

	/** Stars a chapter needs for the next one to unlock. */
	static final int[] chapterUnlockScores = { 30, 45, 60 };

	static {
		// Example: set 1, stage 4 needs 200 + 100 + 80 = 380 points.
		for (int set = 0; set < 3; set++)
			for (int stage = 0; stage < 30; stage++)
				targetScores[set][stage] = 200 + 100 * set + 20 * stage;
	}

	/**
	 * Each screen is made once; switching to it resets and reloads the same instance.
	 */
	private final HashMap<String, GameState> states = new HashMap<String, GameState>();
	private GameState current;

	@Override
	public void create() {
		GameContext.game = this;
		GameContext.init();
		GameState[] screens = { new StateMenu(this), new StateGame(this), new StateHelp(this), new StateRank(this) };
		for (GameState screen : screens)
			states.put(screen.getClass().getSimpleName(), screen);
		switchState("StateMenu");
	}

	/**
	 * Takes input off the shown screen, hides and unloads it, then resets and loads the named one.
	 */
	void switchState(String name) {
		if (name.equals("StateQuit")) {
			Gdx.app.exit();
			return;
		}
		// Input stays off until the new screen binds its assets, so no touch reaches a screen that
		// is half loaded or already unloaded.
		Gdx.input.setInputProcessor(null);
		if (current != null) {
			current.hide();
			current.unload();
		}
		current = states.get(name);
		current.reset();
		current.load();
	}

	@Override
	public void render() {
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		// update runs outside the batch and render runs between begin and end, so screens draw
		// without opening the batch themselves.
		current.update(Gdx.graphics.getDeltaTime());
		SpriteBatch batch = GameContext.getBatch();
		batch.setProjectionMatrix(GameContext.getCamera().combined);
		batch.begin();
		current.render();
		batch.end();
	}
}
