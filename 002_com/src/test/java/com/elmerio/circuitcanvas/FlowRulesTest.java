package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.CellMask;
import unnamed.Layout;
import unnamed.Tetromino;

/**
 * The power trace's rules on a real board turned by taps: Time Hunt level 9, whose corner target
 * (13) at row 2, column 2 joins the T on its left and the corner below it, both powered, and
 * whose end target (5) at row 5, column 0 is fed only by the straight above it.
 */
public class FlowRulesTest extends Screens {

	@Test
	public void powerCrossesOnlyJoinedOpenSidesAndEachTargetCountsOnce() throws Exception {
		Emulator.seed(1);
		canvas = Emulator.startGame(false);
		toMainMenu(false);
		// progress as the game keeps it after Time Hunt levels 1 to 8, every tutorial shown
		for (int bit = 1; bit <= 8; bit++) {
			canvas.timeHuntUnlocked.set(bit, true);
		}
		for (int bit = 0; bit <= 2; bit++) {
			((CellMask) Emulator.field(canvas, "helpSeen")).set(bit, true);
		}
		int[] play = Emulator.placed(canvas, "buttonPositions", 0);
		tap(play[0], play[1]);
		settle(9);
		tap("buttonPos", 1); // Time Hunt
		settle(4);
		tapLevel(3, 8); // level 9, of the three Time Hunt pages' positions
		settle(6);
		assertTrue(canvas.timeHuntMode);
		assertEquals(9, canvas.levelIndex);
		byte[][] board = LevelData.timeHuntGrids[8];
		assertEquals("the board this test reads", "13,3,5,2,3,4", board[2][2] + "," + board[3][2] + "," + board[5][0]
				+ "," + board[4][0] + "," + board[2][0] + "," + board[8][3]);
		assertEquals(4, ((Integer) Emulator.field(canvas, "targetCount")).intValue()); // targets to count
		int[][] turns = Emulator.solve((Tetromino[][]) Emulator.field(canvas, "cells"));
		if (turns[5][0] == 0) { // the scramble left the end target in place: turn it away
			turn(5, 0, 1, -1);
			turns[5][0] = 3;
		}
		// every tile but the end target as the solution has it: the corner target, reached from
		// its two powered neighbours on every trace, counts once, and the board is not won
		for (int k = 0; k < 45; k++) {
			turn(k / 5, k % 5, k == 25 ? 0 : turns[k / 5][k % 5], -1);
		}
		assertCount(3);
		turn(8, 3, 1, 3); // a T joined to nothing lit: a new trace, the same count
		// power crosses only joined open sides: the corner under the source turned away leaves
		// the T beyond it and the corner target dark, and turned back (a full turn) feeds them
		turn(2, 0, 1, 2);
		turn(2, 0, 3, 3);
		// the corner below the corner target turned away leaves one of its open sides unpowered
		turn(3, 2, 1, 2);
		turn(3, 2, 3, 3);
		// the end target turned in: all four targets lit, the board is won
		turn(5, 0, turns[5][0], -1);
		assertTrue(is("circuitClosed"));
		Emulator.waitFor(7, Layout.class, "screenState"); // Level Completed
		assertTrue(canvas.timeHuntUnlocked.isSet(9));
	}

	/** The game's count after the last trace, and the board not taken as won. */
	private void assertCount(int count) throws Exception {
		assertFalse("taken as won", is("circuitClosed") || is("allCleared"));
		assertEquals(6, Layout.screenState);
		assertEquals("targets counted", count, ((Integer) Emulator.field(canvas, "matchedCount")).intValue());
	}

	/** Taps a tile for each quarter turn once the last is made, then checks the count if >= 0. */
	private void turn(int row, int col, int times, int count) throws Exception {
		for (int q = 0; q < times; q++) {
			assertFalse("taken as won", is("circuitClosed"));
			turn(row, col);
			Emulator.waitIdle(canvas, new String[] { "drawPending" });
			Emulator.frames(2); // the paint that traces the turn
		}
		if (count >= 0) {
			assertCount(count);
		}
	}
}
