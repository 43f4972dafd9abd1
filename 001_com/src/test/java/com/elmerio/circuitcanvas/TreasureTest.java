package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.CellMask;
import unnamed.GameConfig;
import unnamed.SoftKeys;
import unnamed.Tetromino;

public class TreasureTest {

	@Test
	public void firstClearOfAZoneEndShowsItsCardAndOpensTheNextZone() throws Exception {
		CircuitCanvas canvas = Emulator.startGame(true);
		Emulator.waitFor(16, GameConfig.class, "screenState");
		key(canvas, SoftKeys.rightSoftKey(canvas));
		Emulator.waitFor(3, GameConfig.class, "screenState");
		// progress as the game keeps it after levels 1 to 9: the story read, its tutorial shown
		for (int bit = 1; bit < 10; bit++) {
			canvas.baseGrid.set(bit, true);
		}
		CellMask seen = (CellMask) Emulator.field(canvas, "progress");
		seen.set(0, true);
		seen.set(1, true);
		key(canvas, canvas.getKeyCode(Canvas.FIRE)); // Play
		settle(9);
		key(canvas, canvas.getKeyCode(Canvas.FIRE)); // Story Mode
		settle(4);
		for (int i = 0; i < 9; i++) {
			key(canvas, canvas.getKeyCode(Canvas.DOWN));
		}
		key(canvas, canvas.getKeyCode(Canvas.FIRE)); // level 10
		settle(6);
		Emulator.waitIdle(canvas, new String[] { "inputLocked" });
		// turn the tiles with the keypad cursor, row by row from the top left
		int[][] turns = Emulator.solve((Tetromino[][]) Emulator.field(canvas, "grid"));
		for (int i = 0; i < 10; i++) {
			key(canvas, canvas.getKeyCode(Canvas.UP));
			key(canvas, canvas.getKeyCode(Canvas.LEFT));
		}
		for (int row = 0; row < turns.length; row++) {
			for (int col = 0; col < turns[row].length; col++) {
				for (int q = 0; q < turns[row][col]; q++) {
					key(canvas, canvas.getKeyCode(Canvas.FIRE));
				}
				key(canvas, canvas.getKeyCode(col + 1 < turns[row].length ? Canvas.RIGHT : Canvas.DOWN));
			}
			for (int col = 0; col < turns[row].length; col++) {
				key(canvas, canvas.getKeyCode(Canvas.LEFT));
			}
		}
		Emulator.waitFor(12, GameConfig.class, "screenState");
		// the next level is open, and kept in the record store
		assertTrue(canvas.baseGrid.isSet(10));
		assertTrue(new CellMask(50, "1").isSet(10));
		// the card shown is the first zone's
		assertEquals(0, ((Number) Emulator.field(canvas, "currentLevelIndex")).intValue());
		for (int i = 0; i < 100 && !((Boolean) Emulator.field(canvas, "canAdvance")).booleanValue(); i++) {
			Thread.sleep(50);
		}
		key(canvas, SoftKeys.leftSoftKey(canvas));
		settle(4);
		assertEquals(1, ((Number) Emulator.field(canvas, "currentLevelIndex")).intValue());
	}

	private static void settle(int screen) throws Exception {
		Emulator.waitFor(screen, GameConfig.class, "screenState");
		Emulator.waitFor(0, GameConfig.class, "slideRemaining");
	}


	/** Through the device's event queue, so that a turn never falls inside a trace in paint. */
	private static void key(CircuitCanvas canvas, int keyCode) {
		Emulator.press(keyCode);
	}
}
