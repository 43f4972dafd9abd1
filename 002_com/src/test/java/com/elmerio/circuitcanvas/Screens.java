package com.elmerio.circuitcanvas;

import unnamed.Layout;
import unnamed.Tetromino;

/**
 * Build 002's names for the fields that GameScreens reads (build 001 has its own Screens), and
 * its tiles turned by taps.
 */
abstract class Screens extends GameScreens {

	Screens() {
		super(Layout.class, "screenState", "slideRemaining", "scrollOffset", new String[] { "busy", "inTransition" }, "continueLocked", "buttonPos", "menuOffset");
	}

	protected Tetromino[][] board() throws Exception {
		return (Tetromino[][]) Emulator.field(canvas, "cells");
	}

	/** Taps a tile and waits for the board to turn it. */
	protected void turn(int row, int col) throws Exception {
		final Tetromino tile = board()[row][col];
		final int phase = tile.getPhase();
		tapCell(row, col);
		Emulator.waitUntil("turned", () -> tile.getPhase() != phase);
	}

	/** Taps a tile: the board's 60-px tiles start at boardX and Layout.boardTop. */
	protected void tapCell(int row, int col) throws Exception {
		Emulator.tap(((Integer) Emulator.field(canvas, "boardX")).intValue() + col * 60 + 30,
				Layout.boardTop + row * 60 + 30);
	}
}
