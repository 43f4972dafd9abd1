package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.GameConfig;
import unnamed.SoftKeys;

public class ModeSelectTest extends Screens {

	@Test
	public void storyShownOnTheFirstStoryEntryOnlyAndEachModeOpensItsLevels() throws Exception {
		canvas = Emulator.startGame(true);
		int fire = canvas.getKeyCode(Canvas.FIRE);
		toModeMenu();
		// Story Mode the first time: the story, whose first left press completes the text and
		// second goes on to the story levels
		throughTheStory();
		assertFalse(canvas.timeHuntMode);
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
		assertTrue(canvas.timeHuntMode);
	}
}
