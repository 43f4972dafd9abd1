package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.CellMask;
import unnamed.GameConfig;
import unnamed.SoftKeys;
import unnamed.Tetromino;

public class TreasureTest extends Screens {

	@Test
	public void firstClearOfAZoneEndShowsItsCardAndOpensTheNextZone() throws Exception {
		canvas = Emulator.startGame(true);
		toMainMenu(false);
		// progress as the game keeps it after levels 1 to 9: the story read, its tutorial shown
		for (int bit = 1; bit < 10; bit++) {
			canvas.baseGrid.set(bit, true);
		}
		CellMask seen = (CellMask) Emulator.field(canvas, "progress");
		seen.set(0, true);
		seen.set(1, true);
		Emulator.press(canvas.getKeyCode(Canvas.FIRE)); // Play
		shown(9);
		Emulator.press(canvas.getKeyCode(Canvas.FIRE)); // Story Mode
		shown(4);
		for (int i = 0; i < 9; i++) {
			Emulator.press(canvas.getKeyCode(Canvas.DOWN));
		}
		Emulator.press(canvas.getKeyCode(Canvas.FIRE)); // level 10
		shown(6);
		Emulator.waitIdle(canvas, new String[] { "inputLocked" });
		// turn the tiles with the keypad cursor, row by row from the top left, through the device's
		// event queue so that a turn never falls inside a trace in paint
		int[][] turns = Emulator.solve((Tetromino[][]) Emulator.field(canvas, "grid"));
		for (int i = 0; i < 10; i++) {
			Emulator.press(canvas.getKeyCode(Canvas.UP));
			Emulator.press(canvas.getKeyCode(Canvas.LEFT));
		}
		for (int row = 0; row < turns.length; row++) {
			for (int col = 0; col < turns[row].length; col++) {
				for (int q = 0; q < turns[row][col]; q++) {
					Emulator.press(canvas.getKeyCode(Canvas.FIRE));
				}
				Emulator.press(canvas.getKeyCode(col + 1 < turns[row].length ? Canvas.RIGHT : Canvas.DOWN));
			}
			for (int col = 0; col < turns[row].length; col++) {
				Emulator.press(canvas.getKeyCode(Canvas.LEFT));
			}
		}
		Emulator.waitFor(12, GameConfig.class, "screenState");
		// the next level is open, and kept in the record store
		assertTrue(canvas.baseGrid.isSet(10));
		assertTrue(new CellMask(50, "1").isSet(10));
		// the card shown is the first zone's
		assertEquals(0, ((Number) Emulator.field(canvas, "currentLevelIndex")).intValue());
		for (int i = 0; i < 100 && !is("canAdvance"); i++) {
			Thread.sleep(50);
		}
		Emulator.press(SoftKeys.leftSoftKey(canvas));
		shown(4);
		assertEquals(1, ((Number) Emulator.field(canvas, "currentLevelIndex")).intValue());
	}
}
