package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.CellMask;
import unnamed.SoftKeys;
import unnamed.Tetromino;

/** Playing a board by keys and winning it. */
public class PlayTest extends Screens {

	@Test
	public void theFocusTurnsTilesAndAClosedCircuitWinsWithNextReplayAndLevelsOffered() throws Exception {
		Emulator.seed(1);
		canvas = Emulator.startGame(true);
		int fire = canvas.getKeyCode(Canvas.FIRE), up = canvas.getKeyCode(Canvas.UP), down = canvas.getKeyCode(Canvas.DOWN);
		int left = canvas.getKeyCode(Canvas.LEFT), right = canvas.getKeyCode(Canvas.RIGHT);
		toMainMenu(false);
		press(fire); // Play
		settle(9);
		press(fire); // Story Mode
		settle(10);
		press(SoftKeys.leftSoftKey(canvas));
		press(SoftKeys.leftSoftKey(canvas));
		settle(4);
		press(fire); // level 1, first shown as the tutorial
		settle(6);
		press(SoftKeys.leftSoftKey(canvas));
		settle(6);
		// Story level 1: the focus starts on the source at row 6, column 1, and stays on the board
		assertFocus(6, 1);
		press(up);
		assertFocus(5, 1);
		press(left);
		press(left);
		assertFocus(5, 0);
		for (int i = 0; i < 6; i++) {
			press(right);
			press(down);
		}
		assertFocus(6, 4);
		Tetromino[][] grid = (Tetromino[][]) Emulator.field(canvas, "grid");
		// a blank cell does not turn
		int blank = grid[6][4].getPhase();
		press(fire);
		assertEquals(blank, grid[6][4].getPhase());
		// FIRE turns the tile under the focus a quarter turn clockwise
		press(up);
		press(left);
		press(left);
		press(left);
		Tetromino tile = grid[5][1];
		int phase = tile.getPhase();
		// sides: top = north, right = east, bottom = south, left = west
		int north = tile.getTopSide(), east = tile.getRightSide(), south = tile.getBottomSide(), west = tile.getLeftSide();
		press(fire);
		assertEquals((phase + 1) % 4, tile.getPhase());
		assertEquals(north, tile.getRightSide());
		assertEquals(east, tile.getBottomSide());
		assertEquals(south, tile.getLeftSide());
		assertEquals(west, tile.getTopSide());

		assertFalse(canvas.storyUnlocked.isSet(1));
		solve();
		// the power flows through the closed circuit, then "Level Completed!" with Next, Replay,
		// Levels
		settle(7);
		assertTrue(is("nextLevelAllowed"));
		// winning level 1 opens level 2, and the record store keeps it
		assertTrue(canvas.storyUnlocked.isSet(1));
		assertTrue(new CellMask(50, "1").isSet(1));
		press(down);
		press(down);
		press(fire); // Levels
		settle(4);
		press(fire); // level 1
		settle(6);
		solve();
		settle(7);
		Object board = Emulator.field(canvas, "grid");
		press(down);
		press(fire); // Replay
		settle(6);
		assertEquals(1, canvas.levelNumber);
		assertTrue(board != Emulator.field(canvas, "grid"));
		solve();
		settle(7);
		press(fire); // Next
		settle(6);
		assertEquals(2, canvas.levelNumber);
		grid = (Tetromino[][]) Emulator.field(canvas, "grid");
		for (int i = 0; i < grid.length; i++) {
			for (int j = 0; j < grid[i].length; j++) {
				assertEquals(LevelData.storyGrids[1][i][j], grid[i][j].getKind());
			}
		}
	}

	private void assertFocus(int row, int col) throws Exception {
		assertEquals(row + "," + col, Emulator.field(canvas, "cursorRow") + "," + Emulator.field(canvas, "cursorColumn"));
	}
}
