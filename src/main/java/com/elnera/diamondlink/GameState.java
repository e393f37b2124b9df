/*
 * Base for the four screens; it holds the application so a screen can reach it. bindAssets and
 * hide do nothing by default, and because it is an InputAdapter a screen overrides only the input
 * events it handles.
 */
package com.elnera.diamondlink;

import com.badlogic.gdx.InputAdapter;

/**
 * One screen of the game. DiamondLink shows it with reset and load, then calls update and render
 * each frame; hide and unload run when another screen is shown. A screen takes input itself in
 * bindAssets, once its assets are bound.
 */
public abstract class GameState extends InputAdapter {
	protected final DiamondLink context;

	protected GameState(DiamondLink context) {
		this.context = context;
	}

	public abstract void load();

	public abstract void unload();

	public void bindAssets() {
	}

	public abstract void update(double delta);

	public abstract void render();

	public abstract void reset();

	public void hide() {
	}
}
