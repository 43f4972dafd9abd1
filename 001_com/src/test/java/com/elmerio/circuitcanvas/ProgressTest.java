package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.GameConfig;
import unnamed.SoftKeys;

public class ProgressTest {

	private CircuitCanvas canvas;

	/** Presses and releases a key once the screen has stopped sliding. */
	private void press(int keyCode) throws Exception {
		Emulator.waitFor(0, GameConfig.class, "slideRemaining");
		Thread.sleep(60);
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	/** From the start of the game to the mode menu, sound off. */
	private void toModeMenu() throws Exception {
		Emulator.waitFor(16, GameConfig.class, "screenState");
		press(SoftKeys.rightSoftKey(canvas));
		Emulator.waitFor(3, GameConfig.class, "screenState");
		press(canvas.getKeyCode(Canvas.FIRE));
		Emulator.waitFor(9, GameConfig.class, "screenState");
	}

	@Test
	public void unlockedLevelsAndSeenStoryAndTutorialOutlastARestart() throws Exception {
		canvas = Emulator.startGame(true);
		int fire = canvas.getKeyCode(Canvas.FIRE);
		toModeMenu();
		// first play: the story, then level 1 as the tutorial
		press(fire);
		Emulator.waitFor(10, GameConfig.class, "screenState");
		press(SoftKeys.leftSoftKey(canvas));
		press(SoftKeys.leftSoftKey(canvas));
		Emulator.waitFor(4, GameConfig.class, "screenState");
		press(fire);
		Emulator.waitFor(6, GameConfig.class, "screenState");
		assertTrue(((Boolean) Emulator.field(canvas, "canStart")).booleanValue());
		// level 2 unlocked, as winning level 1 does
		canvas.baseGrid.set(1, true);

		canvas = Emulator.restartGame();
		toModeMenu();
		// no story, and level 2 starts as itself, with no tutorial
		press(fire);
		Emulator.waitFor(4, GameConfig.class, "screenState");
		press(canvas.getKeyCode(Canvas.RIGHT));
		press(fire);
		Emulator.waitFor(6, GameConfig.class, "screenState");
		assertEquals(2, canvas.cursorRow);
		assertFalse(((Boolean) Emulator.field(canvas, "canStart")).booleanValue());
	}
}
