package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Layout;

public class ModeSelectTest extends Screens {

	@Test
	public void storyShownOnTheFirstStoryEntryOnlyAndEachModeOpensItsLevels() throws Exception {
		canvas = Emulator.startGame(false);
		int right = canvas.getWidth() - 10, bottom = canvas.getHeight() - 10;
		toModeMenu();
		// Story Mode the first time: the story, whose first tap on the left corner completes the
		// text and second goes on to the story levels
		throughTheStory();
		assertFalse(canvas.timeHuntMode);
		tap(right, bottom);
		Emulator.waitFor(9, Layout.class, "screenState");
		// Story Mode again: straight to the levels
		tap("buttonPos", 0);
		Emulator.waitFor(4, Layout.class, "screenState");
		tap(right, bottom);
		Emulator.waitFor(9, Layout.class, "screenState");
		tap("buttonPos", 1);
		Emulator.waitFor(4, Layout.class, "screenState");
		assertTrue(canvas.timeHuntMode);
	}
}
