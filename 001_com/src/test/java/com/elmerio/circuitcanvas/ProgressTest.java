package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.GameConfig;

public class ProgressTest extends Screens {

	@Test
	public void unlockedLevelsAndSeenStoryAndTutorialOutlastARestart() throws Exception {
		canvas = Emulator.startGame(true);
		int fire = canvas.getKeyCode(Canvas.FIRE);
		toModeMenu();
		// first play: the story, then level 1 as the tutorial
		throughTheStory();
		press(fire);
		Emulator.waitFor(6, GameConfig.class, "screenState");
		assertTrue(is("tutorialMode"));
		// level 2 unlocked, as winning level 1 does
		canvas.storyUnlocked.set(1, true);

		canvas = Emulator.restartGame();
		toModeMenu();
		// no story, and level 2 starts as itself, with no tutorial
		press(fire);
		Emulator.waitFor(4, GameConfig.class, "screenState");
		press(canvas.getKeyCode(Canvas.RIGHT));
		press(fire);
		Emulator.waitFor(6, GameConfig.class, "screenState");
		assertEquals(2, canvas.levelNumber);
		assertFalse(is("tutorialMode"));
	}
}
