package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.GameConfig;
import unnamed.SoftKeys;

public class ModeSelectTest {

	private CircuitCanvas canvas;

	/** Presses and releases a key once the screen has stopped sliding. */
	private void press(int keyCode) throws Exception {
		Emulator.waitFor(0, GameConfig.class, "slideRemaining");
		Thread.sleep(60);
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	@Test
	public void storyShownOnTheFirstStoryEntryOnlyAndEachModeOpensItsLevels() throws Exception {
		canvas = Emulator.startGame(true);
		int fire = canvas.getKeyCode(Canvas.FIRE);
		Emulator.waitFor(16, GameConfig.class, "screenState");
		press(SoftKeys.rightSoftKey(canvas));
		Emulator.waitFor(3, GameConfig.class, "screenState");
		press(fire);
		Emulator.waitFor(9, GameConfig.class, "screenState");
		// Story Mode the first time: the story, whose first left press completes the text and
		// second goes on to the story levels
		press(fire);
		Emulator.waitFor(10, GameConfig.class, "screenState");
		press(SoftKeys.leftSoftKey(canvas));
		press(SoftKeys.leftSoftKey(canvas));
		Emulator.waitFor(4, GameConfig.class, "screenState");
		assertFalse(canvas.useAltGrid);
		press(SoftKeys.rightSoftKey(canvas));
		Emulator.waitFor(9, GameConfig.class, "screenState");
		// Story Mode again: straight to the levels
		press(fire);
		Emulator.waitFor(4, GameConfig.class, "screenState");
		press(SoftKeys.rightSoftKey(canvas));
		Emulator.waitFor(9, GameConfig.class, "screenState");
		press(canvas.getKeyCode(Canvas.DOWN));
		press(fire);
		Emulator.waitFor(4, GameConfig.class, "screenState");
		assertTrue(canvas.useAltGrid);
	}
}
