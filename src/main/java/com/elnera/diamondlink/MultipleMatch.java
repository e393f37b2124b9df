/*
 * Marks board positions in a 7x7 table: adding the same position twice changes nothing, and an x
 * or y outside 0 to 6 throws.
 */
package com.elnera.diamondlink;

/**
 * The board positions drawn while gems disappear, each marked once however many frames draw it.
 */
final class MultipleMatch {
	private final boolean[][] cells = new boolean[7][7];

	void add(Particle cell) {
		cells[cell.x][cell.y] = true;
	}
}
