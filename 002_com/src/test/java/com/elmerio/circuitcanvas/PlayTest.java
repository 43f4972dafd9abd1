package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.CellMask;
import unnamed.Tetromino;

/** Playing a board by touch and winning it. */
public class PlayTest extends Screens {

	@Test
	public void aTapTurnsTheTileAndAClosedCircuitWinsWithNextReplayAndLevelsOffered() throws Exception {
		Emulator.seed(1);
		canvas = Emulator.startGame(false);
		int left = 10, bottom = canvas.getHeight() - 10;
		toMainMenu(false);
		tap("buttonPositions", 0); // Play
		settle(9);
		tap("buttonPos", 0); // Story Mode
		settle(10);
		tap(left, bottom);
		tap(left, bottom);
		settle(4);
		tapLevel(5, 0); // first shown as the tutorial
		settle(6);
		tap(left, bottom);
		settle(6);
		// Story level 1: the source at row 1, column 2, a blank at row 0, column 0 and a tile at row 0, column 2
		Tetromino[][] cells = (Tetromino[][]) Emulator.field(canvas, "cells");
		// a blank cell does not turn
		int blank = cells[0][0].getPhase();
		tapCell(0, 0);
		Emulator.frames(6); // the paints in which a tile would turn
		assertEquals(blank, cells[0][0].getPhase());
		// a tap turns the tile under it a quarter turn clockwise
		Tetromino tile = cells[0][2];
		int phase = tile.getPhase();
		// sides: top = north, right = east, bottom = south, left = west
		int north = tile.getTopSide(), east = tile.getRightSide(), south = tile.getBottomSide(), west = tile.getLeftSide();
		turn(0, 2);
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
		assertTrue(is("autoAdvance"));
		// winning level 1 opens level 2, and the record store keeps it
		assertTrue(canvas.storyUnlocked.isSet(1));
		assertTrue(new CellMask(50, "1").isSet(1));
		tap("resultButtonPositions", 2); // Levels
		settle(4);
		tapLevel(5, 0);
		settle(6);
		solve();
		settle(7);
		Object board = Emulator.field(canvas, "cells");
		tap("resultButtonPositions", 1); // Replay
		settle(6);
		assertEquals(1, canvas.levelIndex);
		assertTrue(board != Emulator.field(canvas, "cells"));
		solve();
		settle(7);
		tap("resultButtonPositions", 0); // Next
		settle(6);
		assertEquals(2, canvas.levelIndex);
		cells = (Tetromino[][]) Emulator.field(canvas, "cells");
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				assertEquals(LevelData.storyGrids[1][i][j], cells[i][j].getKind());
			}
		}
	}
}
