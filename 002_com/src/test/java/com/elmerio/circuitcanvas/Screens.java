package com.elmerio.circuitcanvas;

import unnamed.Layout;
import unnamed.Tetromino;

/**
 * Build 002's names for the fields that GameScreens reads (build 001 has its own Screens), and
 * its boards solved by taps.
 */
abstract class Screens extends GameScreens {

	Screens() {
		super(Layout.class, "state", "scaleY", "scaleX", new String[] { "busy", "keyHeld" }, "continueLocked", "buttonPos");
	}

	/** Taps each tile as often as Emulator.solve says. */
	protected void solve() throws Exception {
		int[][] turns = Emulator.solve((Tetromino[][]) Emulator.field(canvas, "cells"));
		for (int i = 0; i < turns.length; i++) {
			for (int j = 0; j < turns[i].length; j++) {
				for (int q = 0; q < turns[i][j]; q++) {
					turn(i, j);
				}
			}
		}
	}

	/** Taps a tile and waits for the board to turn it. */
	protected void turn(int row, int col) throws Exception {
		final Tetromino tile = ((Tetromino[][]) Emulator.field(canvas, "cells"))[row][col];
		final int phase = tile.getPhase();
		tapCell(row, col);
		Emulator.waitUntil("turned", 1, () -> tile.getPhase() != phase);
	}

	/** Taps a tile at once: the board's 60-px tiles start at boardRight and Layout.boardTop. */
	protected void tapCell(int row, int col) throws Exception {
		Emulator.tap(canvas, ((Integer) Emulator.field(canvas, "boardRight")).intValue() + col * 60 + 30,
				Layout.boardTop + row * 60 + 30);
	}
}
