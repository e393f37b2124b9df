/*
 * Tests Board on its own, using only its methods and Animation.interpolate, with no running game.
 * The first test traces the refill of one column; the second checks, over many random boards,
 * which gems may turn special.
 */
package com.elnera.diamondlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.MathUtils;

import org.junit.Test;

/** The board's refill, falls and specials, which every chain rests on. */
public class BoardTest {
	@Test
	public void removedGemsAreRefilledByFallsFromAbove() {
		Board board = new Board();
		board.generate(0);
		for (int column = 0; column < 7; column++)
			for (int row = 0; row < 7; row++) {
				Board.Cell gem = board.getCell(column, row);
				assertTrue(gem.getColor() >= 1 && gem.getColor() <= 5);
				assertEquals(0, gem.special);
				// With duration 1.6, time 0 gives fromRow, which is row - 7, and time 1.6 gives
				// fromRow + dropRows, which is row.
				assertEquals("starts above the board", row - 7, Animation.interpolate(0, gem.fromRow, gem.dropRows, 1.6), 0);
				assertEquals(row, Animation.interpolate(1.6, gem.fromRow, gem.dropRows, 1.6), 0);
			}
		// Settling first makes every gem's fromRow equal its row, so only gems moved by the refill
		// below count as falling.
		board.settle();
		Board.Cell top = board.getCell(2, 0);
		Board.Cell kept = board.getCell(2, 6);
		board.removeGem(2, 3);
		board.removeGem(2, 5);
		assertEquals(null, board.getCell(2, 5));
		// In column 2, row 6 stays, row 4 moves to 5, and rows 2, 1 and 0 move down two; then two
		// new gems fill rows 0 and 1.
		board.dropGems();
		board.fillEmpty();

		assertSame(kept, board.getCell(2, 6));
		assertFalse(kept.falling);
		assertSame("gems keep their order as they fall", top, board.getCell(2, 2));
		assertTrue(top.falling);
		assertEquals(0, top.fromRow);
		assertEquals(2, top.dropRows);
		for (int row = 0; row < 2; row++) {
			Board.Cell gem = board.getCell(2, row);
			assertEquals("new gems come from above", row - 2, gem.fromRow);
			assertEquals(2, gem.dropRows);
		}
		assertFalse(board.getCell(3, 0).falling);

		board.settle();
		assertEquals(2, board.getCell(2, 2).fromRow);
		assertEquals(0, board.getCell(2, 2).dropRows);
		assertFalse(board.getCell(2, 2).falling);
	}

	@Test
	public void onlyNewGemsBecomeTheSpecialsTheirStageBrings() {
		// A fixed seed makes the random boards the same on every run.
		MathUtils.random.setSeed(7);
		Board board = new Board();
		int[] seen = new int[64];
		for (int round = 0; round < 200; round++) {
			board.generate(0);
			board.settle();
			for (int column = 0; column < 7; column++)
				board.removeGem(column, 6);
			board.dropGems();
			board.fillEmpty();
			// Level 25 reads mask 63, which allows all six specials. 1400 new gems at one in ten
			// give around 140 specials, enough for each kind to appear.
			board.addSpecials(25);
			for (int column = 0; column < 7; column++)
				for (int row = 0; row < 7; row++) {
					Board.Cell gem = board.getCell(column, row);
					assertNotNull(gem);
					assertTrue("old gems stay plain", row == 0 || gem.special == 0);
					seen[gem.special]++;
					assertEquals("magic is colour 6 and only magic is", gem.special == 32, gem.getColor() == 6);
				}
		}
		for (int special : new int[] { 1, 2, 4, 8, 16, 32 })
			assertTrue("stage 26 brings special " + special, seen[special] > 0);

		board.generate(0);
		board.settle();
		board.removeGem(0, 0);
		board.dropGems();
		board.fillEmpty();
		// Level 30 wraps to entry 0, whose mask is 0, so no call changes the new gem.
		for (int round = 0; round < 100; round++)
			board.addSpecials(30);
		assertEquals("stage 1 brings none", 0, board.getCell(0, 0).special);
		board.addSpecials(1);
		// Mask 8 holds only bit 3, so whichever call picks the gem sets special 8; the loop stops
		// as soon as it does.
		for (int round = 0; round < 100 && board.getCell(0, 0).special == 0; round++)
			board.addSpecials(1);
		assertEquals("stage 2 brings time gems", 8, board.getCell(0, 0).special);
	}
}
