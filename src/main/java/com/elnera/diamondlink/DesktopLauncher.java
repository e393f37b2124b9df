/*
 * Starts the desktop build in a 540x960 window, a width that GameContext.init keeps as its layout
 * size instead of mapping to 720x1280.
 */
package com.elnera.diamondlink;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/** Starts the game in a 540x960 window on a desktop. */
public final class DesktopLauncher {
	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Diamond Link");
		config.setWindowedMode(540, 960);
		new Lwjgl3Application(new DiamondLink(), config);
	}
}
