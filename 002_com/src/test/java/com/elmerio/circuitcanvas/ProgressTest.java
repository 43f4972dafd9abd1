package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Layout;

public class ProgressTest extends Screens {

	@Test
	public void unlockedLevelsAndSeenStoryAndTutorialOutlastARestart() throws Exception {
		canvas = Emulator.startGame(false);
		toModeMenu();
		// first play: the story, then level 1 as the tutorial, of the five story pages' positions
		throughTheStory();
		tapLevel(5, 0);
		Emulator.waitFor(6, Layout.class, "screenState");
		assertTrue(is("tutorialActive"));
		// level 2 unlocked, as winning level 1 does
		canvas.storyUnlocked.set(1, true);

		canvas = Emulator.restartGame();
		toModeMenu();
		// no story, and level 2 starts as itself, with no tutorial
		tap("buttonPos", 0);
		Emulator.waitFor(4, Layout.class, "screenState");
		tapLevel(5, 1);
		Emulator.waitFor(6, Layout.class, "screenState");
		assertEquals(2, canvas.levelIndex);
		assertFalse(is("tutorialActive"));
	}
}
