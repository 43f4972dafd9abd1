package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.CellMask;
import unnamed.Layout;
import unnamed.Tetromino;

public class TreasureTest {

	@Test
	public void firstClearOfAZoneEndShowsItsCardAndOpensTheNextZone() throws Exception {
		CircuitCanvas canvas = Emulator.startGame(false);
		Emulator.waitFor(16, Layout.class, "state");
		tap(canvas, canvas.getWidth() - 10, canvas.getHeight() - 10); // sound off
		Emulator.waitFor(3, Layout.class, "state");
		// progress as the game keeps it after levels 1 to 9: the story read, its tutorial shown
		for (int bit = 1; bit < 10; bit++) {
			canvas.levelData.set(bit, true);
		}
		CellMask seen = (CellMask) Emulator.field(canvas, "helpSeen");
		seen.set(0, true);
		seen.set(1, true);
		// tap the Play label once the menu has drawn it
		int[] play = ((int[][]) Emulator.field(canvas, "buttonPositions"))[0];
		for (int i = 0; i < 100 && play[1] == 0; i++) {
			Thread.sleep(50);
		}
		tap(canvas, play[0], play[1]);
		settle(9);
		int[] story = ((int[][]) Emulator.field(canvas, "buttonPos"))[0];
		tap(canvas, story[0], story[1]);
		settle(4);
		// level 10 is the last button of the first zone's page
		int[] level = ((int[][]) Emulator.field(canvas, "cellPositions"))[9];
		int pages = ((Number) Emulator.field(canvas, "defaultPageCount")).intValue();
		tap(canvas, level[0] + (((Number) Emulator.field(canvas, "cursorY")).intValue() >> 1) + (int) Layout.scaleX
				- pages * canvas.getWidth(), level[1] + (((Number) Emulator.field(canvas, "digitHeight")).intValue() >> 1));
		settle(6);
		Emulator.waitIdle(canvas, new String[] { "busy" });
		Tetromino[][] cells = (Tetromino[][]) Emulator.field(canvas, "cells");
		int[][] turns = Emulator.solve(cells);
		for (int row = 0; row < turns.length; row++) {
			for (int col = 0; col < turns[row].length; col++) {
				for (int q = 0; q < turns[row][col]; q++) {
					int phase = cells[row][col].getPhase();
					tap(canvas, cells[row][col].getStash() + 30, cells[row][col].getTail() + 30);
					for (int i = 0; i < 100 && cells[row][col].getPhase() == phase; i++) {
						Thread.sleep(10);
					}
				}
			}
		}
		Emulator.waitFor(12, Layout.class, "state");
		// the next level is open, and kept in the record store
		assertTrue(canvas.levelData.isSet(10));
		assertTrue(new CellMask(50, "1").isSet(10));
		// the card shown is the first zone's
		assertEquals(0, ((Number) Emulator.field(canvas, "idleState")).intValue());
		for (int i = 0; i < 100 && !((Boolean) Emulator.field(canvas, "debugMode")).booleanValue(); i++) {
			Thread.sleep(50);
		}
		tap(canvas, 10, canvas.getHeight() - 10);
		settle(4);
		assertEquals(1, ((Number) Emulator.field(canvas, "idleState")).intValue());
	}

	private static void settle(int screen) throws Exception {
		Emulator.waitFor(screen, Layout.class, "state");
		Emulator.waitFor(0, Layout.class, "scaleY");
	}


	private static void tap(CircuitCanvas canvas, int x, int y) {
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
	}
}
