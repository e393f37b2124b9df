/*
 * Builds a full DiamondLink on fake libGDX backends so tests can drive it frame by frame. The
 * constructor installs the Gdx globals, clears the save folder, resets the static GameContext
 * values and calls create. After that, each render call runs one frame, and the touch and key
 * methods send events to whichever InputProcessor a screen last set. The static helpers read and
 * write private fields by reflection and map board cells to screen points.
 */
package com.elnera.diamondlink;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.GdxNativesLoader;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.function.BooleanSupplier;

/**
 * Runs DiamondLink as the application would, on libGDX's headless files and mock audio, with
 * mocks for OpenGL, the screen (size and frame time) and input (touch point and the processor
 * that the screens set). Saves are real files under the working folder, cleared for each game.
 */
class GameDriver {
	/**
	 * A mock, so a test can verify exit, and calling exit does not stop the run.
	 */
	final Application app = mock(Application.class);
	final DiamondLink game = new DiamondLink();
	/**
	 * The mocked getDeltaTime reads this on every call, so changing it changes the length of later
	 * frames; 0.05 is 20 frames a second.
	 */
	float frameTime = 0.05f;
	private InputProcessor processor;
	private int touchX;
	private int touchY;

	/** A game of that screen size, started after writing the given saves (file name, then XML). */
	GameDriver(int width, int height, String... saves) {
		// Loads libGDX's native libraries so that its classes which call native code can run.
		GdxNativesLoader.load();
		Gdx.app = app;
		Gdx.files = new HeadlessFiles();
		Gdx.audio = new MockAudio();
		// stubOnly keeps no record of calls, which saves memory over the many GL calls of a long
		// run.
		GL20 gl = mock(GL20.class, withSettings().stubOnly());
		// Non-zero handles, and a status of 1 for compile and link, let shader setup see success.
		when(gl.glCreateShader(anyInt())).thenReturn(1);
		when(gl.glCreateProgram()).thenReturn(1);
		doAnswer(call -> ((IntBuffer) call.getArgument(2)).put(0, 1)).when(gl).glGetShaderiv(anyInt(), eq(GL20.GL_COMPILE_STATUS), any());
		doAnswer(call -> ((IntBuffer) call.getArgument(2)).put(0, 1)).when(gl).glGetProgramiv(anyInt(), eq(GL20.GL_LINK_STATUS), any());
		Gdx.gl = gl;
		Gdx.gl20 = gl;
		Graphics graphics = mock(Graphics.class, withSettings().stubOnly());
		when(graphics.getWidth()).thenReturn(width);
		when(graphics.getHeight()).thenReturn(height);
		when(graphics.getDeltaTime()).thenAnswer(call -> frameTime);
		Gdx.graphics = graphics;
		Input input = mock(Input.class, withSettings().stubOnly());
		// Screens set their processor here; keeping it lets tests find the active screen and send
		// it events.
		doAnswer(call -> processor = call.getArgument(0)).when(input).setInputProcessor(any());
		when(input.getInputProcessor()).thenAnswer(call -> processor);
		when(input.getX()).thenAnswer(call -> touchX);
		when(input.getY()).thenAnswer(call -> touchY);
		Gdx.input = input;
		// Each game starts with no saves, so results do not carry over from one test to the next.
		Gdx.files.local("data/sys").deleteDirectory();
		for (int i = 0; i < saves.length; i += 2)
			writeSave(saves[i], saves[i + 1]);
		// GameContext keeps these in statics across games, so each driver starts from the same
		// values.
		GameContext.setSoundOn(true);
		GameContext.setMusicOn(true);
		GameContext.setMode(0);
		game.create();
	}

	/** A 720x1280 game showing its menu, ready for input. */
	static GameDriver atMenu(String... saves) {
		GameDriver driver = new GameDriver(720, 1280, saves);
		driver.waitFor(StateMenu.class);
		// 1.2 seconds at 0.05 is 24 frames, run after the menu takes input and before any tap.
		driver.seconds(1.2);
		return driver;
	}

	void frames(int count) {
		for (int i = 0; i < count; i++)
			game.render();
	}

	void seconds(double seconds) {
		// Rounds up: for example, one second at 0.3 is ceil(3.33) = 4 frames.
		frames((int) Math.ceil(seconds / frameTime));
	}

	/** Renders until the screen of that class holds input, as it does once its assets are bound. */
	<T extends GameState> T waitFor(Class<T> screen) {
		// A screen becomes the processor in bindAssets, so this waits until that screen has
		// loaded.
		until(() -> screen.isInstance(processor));
		return screen.cast(processor);
	}

	void until(BooleanSupplier condition) {
		// Gives up after one minute of wall time, then fails with "timed out" if the condition
		// still does not hold.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			game.render();
		assertTrue("timed out", condition.getAsBoolean());
	}

	InputProcessor screen() {
		return processor;
	}

	void tap(int x, int y) {
		// Events go to the processor held at the start, even if the tap makes a screen set a new
		// one.
		InputProcessor target = processor;
		point(x, y);
		target.touchDown(x, y, 0, 0);
		target.touchUp(x, y, 0, 0);
	}

	/** Presses at the first point, drags through the others and lets go at the last. */
	void drag(int[]... points) {
		InputProcessor target = processor;
		point(points[0][0], points[0][1]);
		target.touchDown(touchX, touchY, 0, 0);
		for (int[] p : points) {
			point(p[0], p[1]);
			// The first point is also sent as a drag, so the press and the path start on the same
			// cell.
			target.touchDragged(touchX, touchY, 0);
		}
		target.touchUp(touchX, touchY, 0, 0);
	}

	void key(int keycode) {
		InputProcessor target = processor;
		target.keyDown(keycode);
		target.keyUp(keycode);
	}

	private void point(int x, int y) {
		touchX = x;
		touchY = y;
	}

	String save(String name) {
		return Gdx.files.local("data/sys/diamondlink/" + name).readString();
	}

	void writeSave(String name, String xml) {
		Gdx.files.local("data/sys/diamondlink/" + name).writeString(xml, false);
	}

	/** Screen point of a board cell on the 720x1280 layout, where the board starts at y 452. */
	static int[] cell(int column, int row) {
		// 720/7 is about 102.86, so each cell is about 103 pixels wide and 51 reaches its middle;
		// for example, column 6, row 0 is (668, 503).
		return new int[] { column * 720 / 7 + 51, 452 + row * 720 / 7 + 51 };
	}

	/** Fills the game's board with plain gems of one colour, at rest, and returns it. */
	static Board paint(StateGame game, int color) {
		Board board = (Board) get(game, "board");
		for (int column = 0; column < 7; column++)
			for (int row = 0; row < 7; row++)
				board.getCells()[column][row] = new Board.Cell(color);
		// New cells start with fromRow 0; settle sets each to its own row, so none is drawn out of
		// place.
		board.settle();
		return board;
	}

	static Object get(Object owner, String name) {
		try {
			// getDeclaredField looks only at the owner's own class, so the field must be declared
			// there and not in a superclass.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			// A missing field makes the test fail with an assertion error.
			throw new AssertionError(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
