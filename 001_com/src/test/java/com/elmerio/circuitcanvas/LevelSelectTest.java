package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import unnamed.GameConfig;

public class LevelSelectTest {

	private CircuitCanvas canvas;

	private void tap(int x, int y) throws Exception {
		Emulator.waitFor(0, GameConfig.class, "slideRemaining");
		Thread.sleep(100);
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
	}

	/** Taps a button of the given position list once the screen has stopped sliding. */
	private void tap(String positions, int index) throws Exception {
		Emulator.waitFor(0, GameConfig.class, "slideRemaining");
		Thread.sleep(100);
		int[] at = ((int[][]) Emulator.field(canvas, positions))[index];
		tap(at[0], at[1]);
	}

	/** Taps the level button of the given slot on the zone page in view. */
	private void tapLevel(int slot) throws Exception {
		Emulator.waitFor(0, GameConfig.class, "slideRemaining");
		Thread.sleep(100);
		// the positions are kept as drawn for the last of the five story pages
		int[] at = ((int[][]) Emulator.field(canvas, "cellPositions"))[slot];
		tap(at[0] - 5 * canvas.getWidth() + (int) GameConfig.scrollOffset + 5, at[1] + 5);
	}

	private int pageInView() throws Exception {
		Emulator.waitFor(0, GameConfig.class, "slideRemaining");
		return (int) Math.round(GameConfig.scrollOffset / canvas.getWidth()) - 1;
	}

	@Test
	public void zonePagesTurnAndOnlyAnUnlockedLevelStarts() throws Exception {
		canvas = Emulator.startGame(false);
		int left = 10, right = canvas.getWidth() - 10, bottom = canvas.getHeight() - 10;
		Emulator.waitFor(16, GameConfig.class, "screenState");
		tap(right, bottom);
		Emulator.waitFor(3, GameConfig.class, "screenState");
		tap("buttonPositions", 0);
		Emulator.waitFor(9, GameConfig.class, "screenState");
		tap("menuPositions", 0);
		Emulator.waitFor(10, GameConfig.class, "screenState");
		tap(left, bottom);
		tap(left, bottom);
		Emulator.waitFor(4, GameConfig.class, "screenState");
		assertEquals(0, pageInView());
		// the right arrow turns to zone 2, whose first level is locked
		tap("arrowCells", 1);
		assertEquals(1, pageInView());
		tapLevel(0);
		Thread.sleep(300);
		assertEquals(4, GameConfig.screenState);
		assertFalse(canvas.inputLocked);
		assertEquals(0, canvas.cursorRow);
		// back to zone 1, where level 1 is unlocked
		tap("arrowCells", 0);
		assertEquals(0, pageInView());
		tapLevel(0);
		Emulator.waitFor(6, GameConfig.class, "screenState");
		assertEquals(1, canvas.cursorRow);
	}
}
