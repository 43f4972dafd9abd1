package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;

import unnamed.GameConfig;
import unnamed.Tetromino;

/**
 * Build 001's names for the fields that GameScreens reads (build 002 has its own Screens), and
 * its tiles turned by keys.
 */
abstract class Screens extends GameScreens {

	Screens() {
		super(GameConfig.class, "screenState", "slideRemaining", "scrollOffset", new String[] { "inputLocked", "popupAnimating" },
				"actionLatched", "menuPositions", "menuSlideOffset");
	}

	protected Tetromino[][] board() throws Exception {
		return (Tetromino[][]) Emulator.field(canvas, "grid");
	}

	/** Takes the focus to a tile by the keypad, presses FIRE and waits for the board to turn it. */
	protected void turn(final int row, final int col) throws Exception {
		Emulator.waitUntil("the focus on " + row + "," + col, () -> toward(row, col));
		final Tetromino tile = board()[row][col];
		final int phase = tile.getPhase();
		Emulator.press(canvas.getKeyCode(Canvas.FIRE));
		Emulator.waitUntil("turned", () -> tile.getPhase() != phase);
	}

	/** Moves the focus a step toward a tile, once the game has taken the last; true when it is there. */
	private boolean toward(int row, int col) throws Exception {
		int r = ((Integer) Emulator.field(canvas, "cursorRow")).intValue();
		int c = ((Integer) Emulator.field(canvas, "cursorColumn")).intValue();
		if (r == row && c == col) {
			return true;
		}
		Emulator.press(canvas.getKeyCode(r != row ? (r < row ? Canvas.DOWN : Canvas.UP) : (c < col ? Canvas.RIGHT : Canvas.LEFT)));
		return false;
	}
}
