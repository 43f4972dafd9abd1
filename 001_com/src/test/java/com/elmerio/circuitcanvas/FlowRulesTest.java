package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.CellMask;
import unnamed.GameConfig;
import unnamed.Tetromino;

/**
 * The power trace's rules on a real board turned by keys: Story level 16, whose corner target
 * (13) at row 1, column 2 joins the corner below it and the T on its right, both powered, and
 * whose end target (5) at row 4, column 3 is fed only by the T above it.
 */
public class FlowRulesTest extends Screens {

	@Test
	public void powerCrossesOnlyJoinedOpenSidesAndEachTargetCountsOnce() throws Exception {
		Emulator.seed(1);
		canvas = Emulator.startGame(true);
		toMainMenu(false);
		// progress as the game keeps it after levels 1 to 15: the story read, its tutorial shown
		for (int bit = 1; bit <= 15; bit++) {
			canvas.storyUnlocked.set(bit, true);
		}
		((CellMask) Emulator.field(canvas, "progress")).set(0, true);
		((CellMask) Emulator.field(canvas, "progress")).set(1, true);
		press(canvas.getKeyCode(Canvas.FIRE)); // Play
		settle(9);
		press(canvas.getKeyCode(Canvas.FIRE)); // Story Mode
		settle(4);
		// the list opens on the last zone reached, zone 2; its sixth level is 16
		assertEquals(1, ((Number) Emulator.field(canvas, "zoneIndex")).intValue());
		for (int i = 0; i < 9 && ((Number) Emulator.field(canvas, "levelCursor")).intValue() < 5; i++) {
			press(canvas.getKeyCode(Canvas.DOWN));
		}
		press(canvas.getKeyCode(Canvas.FIRE));
		settle(6);
		assertEquals(16, canvas.levelNumber);
		byte[][] board = LevelData.storyGrids[15];
		assertEquals("the board this test reads", "13,3,5,4,3,4", board[1][2] + "," + board[2][2] + "," + board[4][3]
				+ "," + board[3][3] + "," + board[3][4] + "," + board[6][0]);
		assertEquals(5, ((Integer) Emulator.field(canvas, "targetCount")).intValue()); // targets to count
		int[][] turns = Emulator.solve((Tetromino[][]) Emulator.field(canvas, "grid"));
		if (turns[4][3] == 0) { // the scramble left the end target in place: turn it away
			turn(4, 3, 1, -1);
			turns[4][3] = 3;
		}
		// every tile but the end target as the solution has it: the corner target, reached from
		// its two powered neighbours on every trace, counts once, and the board is not won
		for (int k = 0; k < 35; k++) {
			turn(k / 5, k % 5, k == 23 ? 0 : turns[k / 5][k % 5], -1);
		}
		assertCount(4);
		turn(6, 0, 1, 4); // a T joined to nothing: a new trace, the same count
		// power crosses only joined open sides: the corner that feeds the end target at row 4,
		// column 4 turned away leaves it dark, and turned back (a full turn) feeds it again
		turn(3, 4, 1, 3);
		turn(3, 4, 3, 4);
		// the corner below the corner target turned away leaves one of its open sides unpowered
		turn(2, 2, 1, 3);
		turn(2, 2, 3, 4);
		// the end target turned in: all five targets lit, the board is won
		turn(4, 3, turns[4][3], -1);
		assertTrue(is("allTargetsPowered"));
		Emulator.waitFor(7, GameConfig.class, "screenState"); // Level Completed
		assertTrue(canvas.storyUnlocked.isSet(16));
	}

	/** The game's count after the last trace, and the board not taken as won. */
	private void assertCount(int count) throws Exception {
		assertFalse("taken as won", is("allTargetsPowered") || is("levelSolved"));
		assertEquals(6, GameConfig.screenState);
		assertEquals("targets counted", count, ((Integer) Emulator.field(canvas, "connectedCount")).intValue());
	}

	/** Turns a tile by the keypad for each quarter turn once the last is traced, then checks the count if >= 0. */
	private void turn(int row, int col, int times, int count) throws Exception {
		for (int q = 0; q < times; q++) {
			assertFalse("taken as won", is("allTargetsPowered"));
			turn(row, col);
			Emulator.waitIdle(canvas, new String[] { "traceRequested" });
			Emulator.frames(2); // the paint that traces the turn
		}
		if (count >= 0) {
			assertCount(count);
		}
	}
}
