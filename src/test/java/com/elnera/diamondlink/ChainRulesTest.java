/*
 * Plays chains through real touch drags on a classic round and checks the score, the board and the
 * state. Each test starts with every gem in colour 1 and at rest. put places a chosen gem straight
 * into the board array. settle waits for the refill to end and repaints, since the refill brings
 * random colours.
 */
package com.elnera.diamondlink;

import static com.elnera.diamondlink.GameDriver.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** How chains are drawn, what they clear and what they score, specials included. */
public class ChainRulesTest {
	private GameDriver driver;
	private StateGame game;
	private Board board;

	@Before
	public void playClassic() {
		driver = GameJobsTest.classicRound();
		game = (StateGame) driver.screen();
		board = GameDriver.paint(game, 1);
	}

	private int score() {
		return GameJobsTest.score(game);
	}

	private void settle() {
		driver.until(() -> "Wait".equals(GameJobsTest.state(game)));
		board = GameDriver.paint(game, 1);
	}

	private Board.Cell put(int column, int row, int color, int special) {
		Board.Cell gem = new Board.Cell(color);
		gem.special = special;
		board.getCells()[column][row] = gem;
		return gem;
	}

	@Test
	public void pathTakesTouchingGemsOfTheFirstColourAndStepsBack() {
		put(1, 0, 2, 0);
		// The path cannot pass (1,0), which has colour 2, and (2,0) does not touch (0,0), so
		// nothing clears.
		driver.drag(cell(0, 0), cell(1, 0), cell(2, 0));
		assertEquals("another colour and a gap break the path", 0, score());
		assertEquals("Wait", GameJobsTest.state(game));

		driver.drag(cell(0, 1), cell(1, 2), cell(2, 3));
		assertEquals("diagonals touch", 30, score());
		driver.frames(1);
		assertEquals("the cleared gems take a moment to disappear", "DisappearingGems", GameJobsTest.state(game));
		// GameDriver.get reads private fields, here the table of the MultipleMatch held in
		// matcher.
		assertTrue("gems below a cleared one stay drawn", ((boolean[][]) GameDriver.get(GameDriver.get(game, "matcher"), "cells"))[0][6]);
		settle();

		// Returning to (0,1) drops (0,2) from the path and leaves two gems, so letting go clears
		// nothing and empties the path.
		driver.drag(cell(0, 0), cell(0, 1), cell(0, 2), cell(0, 1));
		assertEquals("stepping back leaves two gems, too few", 30, score());
		assertEquals(0, ((java.util.ArrayList<?>) GameDriver.get(game, "selectionPath")).size());
		assertTrue(!board.getCell(0, 2).isSelected());
	}

	@Test
	public void magicGemClearsItsPartnersColourEvenInTwo() {
		for (int row = 0; row < 7; row++)
			put(0, row, 2, 0);
		put(3, 3, 6, 32);
		driver.drag(cell(3, 3), cell(2, 3), cell(1, 3));
		// 41 gems of colour 1 and the magic gem: 42 at 100 each
		assertEquals(4200, score());
		assertNull(board.getCell(3, 3));
		// Column 0 keeps its colour-2 gems, so only the partner's colour is cleared.
		assertEquals(2, board.getCell(0, 6).getColor());
		settle();

		put(4, 4, 2, 0);
		// A chain with no magic gem needs at least three gems.
		driver.drag(cell(4, 4), cell(5, 4));
		assertEquals("two plain gems score nothing", 4200, score());
	}

	@Test
	public void scoreTiersGrowWithTheGemsCleared() {
		// Points per gem by chain size: 3 gems at 10, 6 at 20, 10 at 30, 14 at 50 and 18 at 100.
		// The cases of 9, 13 and 42 gems elsewhere fit these tiers.
		int[] lengths = { 3, 6, 10, 14, 18 };
		int[] each = { 10, 20, 30, 50, 100 };
		int total = 0;
		for (int k = 0; k < lengths.length; k++) {
			int[][] path = new int[lengths[k]][];
			for (int i = 0; i < path.length; i++)
				path[i] = cell(i / 7 % 2 == 0 ? i % 7 : 6 - i % 7, i / 7);
			driver.drag(path);
			total += lengths[k] * each[k];
			assertEquals(total, score());
			settle();
		}
	}

	@Test
	public void lineGemsClearTheirLinesIceCracksAndTimeGemsAddTenSeconds() {
		put(3, 0, 1, 2);
		driver.drag(cell(2, 0), cell(3, 0), cell(4, 0));
		assertEquals("column gem: 9 gems at 20", 180, score());
		settle();

		put(3, 3, 1, 16);
		driver.drag(cell(2, 3), cell(3, 3), cell(4, 3));
		// Row 3 and column 3 share (3,3), so 7 + 7 - 1 = 13 gems clear, and 570 - 180 = 390 = 13 ×
		// 30.
		assertEquals("both lines: 13 gems at 30", 570, score());
		settle();

		Board.Cell ice = put(1, 6, 1, 1);
		driver.drag(cell(0, 6), cell(1, 6), cell(2, 6));
		// The rise of 20 comes from the two plain gems at 10 each.
		assertEquals("ice scores nothing and stays", 590, score());
		assertEquals(0, ice.special);
		assertEquals(ice, board.getCell(1, 6));
		settle();

		// The countdown is set by reflection, so the bonus can be measured from a known start.
		GameDriver.set(game, "countdown", 50.0);
		put(5, 5, 1, 8);
		driver.drag(cell(4, 5), cell(5, 5), cell(6, 5));
		driver.seconds(1);
		// ten seconds are banked over half a second; the last frame's share waits for the next bonus
		assertEquals(58.5, (double) GameDriver.get(game, "countdown"), 0.55);
		settle();

		GameDriver.set(game, "countdown", 85.0);
		put(5, 5, 1, 8);
		driver.drag(cell(4, 5), cell(5, 5), cell(6, 5));
		driver.seconds(1);
		// 85 + 10 would be 95, but the countdown is held to 90, and one second of play takes it to
		// about 89.
		assertTrue((double) GameDriver.get(game, "countdown") <= 90);
		assertEquals(89, (double) GameDriver.get(game, "countdown"), 0.5);
	}
}
