/*
 * Holds the gem grid and the steps that refill it after a chain. removeGem leaves nulls, dropGems
 * packs each column's gems to the bottom, fillEmpty puts new gems in the gaps at the top, and
 * addSpecials may then upgrade only those new gems. Every move records where the gem came from, so
 * it can be drawn falling, and settle ends every fall. dropGems must run before fillEmpty, because
 * fillEmpty only counts nulls from the top of each column down.
 */
package com.elnera.diamondlink;

import com.badlogic.gdx.math.MathUtils;

/**
 * The 7x7 grid of gems, [column][row] with row 0 at the top. Colours 1 to 5 are plain gems and 6
 * is the magic gem. A removed gem leaves null until dropGems and fillEmpty refill its column.
 */
final class Board {
	/** One gem. fromRow and dropRows drive its fall; at rest fromRow is its own row. */
	static final class Cell {
		/** 0 plain, 1 ice, 2 column, 4 row, 8 time, 16 both lines, 32 magic. */
		int special;
		int fromRow;
		int dropRows;
		int shake;
		boolean falling;
		private int color;
		private float timer;
		private boolean selected;

		Cell(int color) {
			this.color = color;
		}

		int getColor() {
			return color;
		}

		float getTimer() {
			return timer;
		}

		void setTimer(float timer) {
			this.timer = timer;
		}

		boolean isSelected() {
			return selected;
		}

		void setSelected(boolean selected) {
			this.selected = selected;
		}

		/**
		 * Records a fall from row from to row to. A fall of zero rows leaves falling false, so a
		 * gem that did not move is not animated.
		 */
		private void fall(int from, int to) {
			fromRow = from;
			dropRows = to - from;
			falling = dropRows != 0;
		}
	}

	private final Cell[][] cells = new Cell[7][7];

	Cell getCell(int column, int row) {
		return cells[column][row];
	}

	Cell[][] getCells() {
		return cells;
	}

	/** A new board of plain gems, each starting seven rows above its place. */
	void generate(int level) {
		for (int column = 0; column < 7; column++)
			for (int row = 0; row < 7; row++) {
				cells[column][row] = new Cell(MathUtils.random(1, 5));
				cells[column][row].fall(row - 7, row);
			}
	}

	void removeGem(int column, int row) {
		cells[column][row] = null;
	}

	/** Moves the gems of each column down over the empty cells, keeping their order. */
	void dropGems() {
		for (int column = 0; column < 7; column++) {
			int to = 6;
			for (int row = 6; row >= 0; row--) {
				Cell cell = cells[column][row];
				if (cell == null)
					continue;
				// Clearing before writing matters when to equals row: the gem is written back in
				// place, and the other order would erase it.
				cells[column][row] = null;
				cells[column][to] = cell;
				// Example: with rows 3 and 5 emptied, row 6 stays, row 4 moves to 5, and rows 2, 1
				// and 0 each move down two.
				cell.fall(row, to--);
			}
		}
	}

	/** Fills the empty cells at the top of each column with new gems falling in from above. */
	void fillEmpty() {
		for (int column = 0; column < 7; column++) {
			int empty = 0;
			// After dropGems the nulls sit together at the top, so the count of leading nulls is
			// the number of gems to add; a full column adds none.
			while (empty < 7 && cells[column][empty] == null)
				empty++;
			for (int row = 0; row < empty; row++) {
				cells[column][row] = new Cell(MathUtils.random(1, 5));
				// Each new gem starts empty rows higher than its place, for example rows -2 and -1
				// when two are missing, so each one falls exactly empty rows.
				cells[column][row].fall(row - empty, row);
			}
		}
	}

	/**
	 * Turns about one new gem in ten into one of the specials that the level brings
	 * (DiamondLink.levelItems, bit k for special 1 << k).
	 */
	void addSpecials(int level) {
		// Level 30 wraps to entry 0, whose mask of 0 brings no specials.
		int mask = DiamondLink.levelItems[level % 30];
		if (mask == 0)
			return;
		for (int column = 0; column < 7; column++)
			for (int row = 0; row < 7; row++) {
				Cell cell = cells[column][row];
				// A negative fromRow marks a gem just made by generate or fillEmpty; gems that
				// were settled or dropped have a fromRow of 0 or more and stay as they are.
				if (cell == null || cell.fromRow >= 0 || MathUtils.random(9) != 0)
					continue;
				int bit;
				// Draws bits 0 to 5 until one that is set in the mask comes up, which picks evenly
				// among the allowed specials; mask 14 gives column, row or time.
				do {
					bit = MathUtils.random(5);
				} while ((mask >> bit & 1) == 0);
				cell.special = 1 << bit;
				if (cell.special == 32)
					cell.color = 6;
			}
	}

	/** Puts every gem at rest in its place. */
	void settle() {
		for (int column = 0; column < 7; column++)
			for (int row = 0; row < 7; row++)
				if (cells[column][row] != null)
					cells[column][row].fall(row, row);
	}
}
