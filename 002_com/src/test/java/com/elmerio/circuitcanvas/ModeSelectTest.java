package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Layout;

public class ModeSelectTest {

	private CircuitCanvas canvas;

	/** Taps a button of the given position list once the screen has stopped sliding. */
	private void tap(String positions, int index) throws Exception {
		Emulator.waitFor(0, Layout.class, "scaleY");
		Thread.sleep(100);
		int[] at = ((int[][]) Emulator.field(canvas, positions))[index];
		tap(at[0], at[1]);
	}

	private void tap(int x, int y) throws Exception {
		Emulator.waitFor(0, Layout.class, "scaleY");
		Thread.sleep(60);
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
	}

	@Test
	public void storyShownOnTheFirstStoryEntryOnlyAndEachModeOpensItsLevels() throws Exception {
		canvas = Emulator.startGame(false);
		int left = 10, right = canvas.getWidth() - 10, bottom = canvas.getHeight() - 10;
		Emulator.waitFor(16, Layout.class, "state");
		tap(right, bottom);
		Emulator.waitFor(3, Layout.class, "state");
		tap("buttonPositions", 0);
		Emulator.waitFor(9, Layout.class, "state");
		// Story Mode the first time: the story, whose first tap on the left corner completes the
		// text and second goes on to the story levels
		tap("buttonPos", 0);
		Emulator.waitFor(10, Layout.class, "state");
		tap(left, bottom);
		tap(left, bottom);
		Emulator.waitFor(4, Layout.class, "state");
		assertFalse(canvas.hardMode);
		tap(right, bottom);
		Emulator.waitFor(9, Layout.class, "state");
		// Story Mode again: straight to the levels
		tap("buttonPos", 0);
		Emulator.waitFor(4, Layout.class, "state");
		tap(right, bottom);
		Emulator.waitFor(9, Layout.class, "state");
		tap("buttonPos", 1);
		Emulator.waitFor(4, Layout.class, "state");
		assertTrue(canvas.hardMode);
	}
}
