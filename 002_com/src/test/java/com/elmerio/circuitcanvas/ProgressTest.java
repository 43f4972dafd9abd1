package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Layout;

public class ProgressTest {

	private CircuitCanvas canvas;

	private void tap(int x, int y) throws Exception {
		Emulator.waitFor(0, Layout.class, "scaleY");
		Thread.sleep(100);
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
	}

	/** Taps a button of the given position list once the screen has stopped sliding. */
	private void tap(String positions, int index) throws Exception {
		Emulator.waitFor(0, Layout.class, "scaleY");
		Thread.sleep(100);
		int[] at = ((int[][]) Emulator.field(canvas, positions))[index];
		tap(at[0], at[1]);
	}

	/** Taps the level button of the given slot on the first story zone page. */
	private void tapLevel(int slot) throws Exception {
		Emulator.waitFor(0, Layout.class, "scaleY");
		Thread.sleep(100);
		// the positions are kept as drawn for the last of the five story pages
		int[] at = ((int[][]) Emulator.field(canvas, "cellPositions"))[slot];
		tap(at[0] - 5 * canvas.getWidth() + (int) Layout.scaleX + 5, at[1] + 5);
	}

	/** From the start of the game to the mode menu, sound off. */
	private void toModeMenu() throws Exception {
		Emulator.waitFor(16, Layout.class, "state");
		tap(canvas.getWidth() - 10, canvas.getHeight() - 10);
		Emulator.waitFor(3, Layout.class, "state");
		tap("buttonPositions", 0);
		Emulator.waitFor(9, Layout.class, "state");
	}

	@Test
	public void unlockedLevelsAndSeenStoryAndTutorialOutlastARestart() throws Exception {
		canvas = Emulator.startGame(false);
		toModeMenu();
		// first play: the story, then level 1 as the tutorial
		tap("buttonPos", 0);
		Emulator.waitFor(10, Layout.class, "state");
		tap(10, canvas.getHeight() - 10);
		tap(10, canvas.getHeight() - 10);
		Emulator.waitFor(4, Layout.class, "state");
		tapLevel(0);
		Emulator.waitFor(6, Layout.class, "state");
		assertTrue(((Boolean) Emulator.field(canvas, "boardActive")).booleanValue());
		// level 2 unlocked, as winning level 1 does
		canvas.levelData.set(1, true);

		canvas = Emulator.restartGame();
		toModeMenu();
		// no story, and level 2 starts as itself, with no tutorial
		tap("buttonPos", 0);
		Emulator.waitFor(4, Layout.class, "state");
		tapLevel(1);
		Emulator.waitFor(6, Layout.class, "state");
		assertEquals(2, canvas.levelIndex);
		assertFalse(((Boolean) Emulator.field(canvas, "boardActive")).booleanValue());
	}
}
