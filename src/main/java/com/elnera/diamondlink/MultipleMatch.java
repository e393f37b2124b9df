package com.elnera.diamondlink;

import java.util.ArrayList;

/**
 * The board positions drawn while gems disappear, one Particle (x column, y row) each.
 */
final class MultipleMatch {
	private final ArrayList<Particle> cells = new ArrayList<Particle>();

	void add(Particle cell) {
		cells.add(cell);
	}
}
