package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import unnamed.GameConfig;

public class LevelSelectTest extends Screens {

	@Test
	public void zonePagesTurnAndOnlyAnUnlockedLevelStarts() throws Exception {
		canvas = Emulator.startGame(false);
		toModeMenu();
		throughTheStory();
		assertEquals(0, pageInView());
		// the right arrow turns to zone 2, whose first level is locked
		tap("arrowPositions", 1);
		assertEquals(1, pageInView());
		// its first level, of the five story pages' positions
		tapLevel(5, 0);
		Emulator.frames(6); // the paints in which a level would start loading
		assertEquals(4, GameConfig.screenState);
		assertFalse(canvas.inputLocked);
		assertEquals(0, canvas.levelNumber);
		// back to zone 1, where level 1 is unlocked
		tap("arrowPositions", 0);
		assertEquals(0, pageInView());
		tapLevel(5, 0);
		Emulator.waitFor(6, GameConfig.class, "screenState");
		assertEquals(1, canvas.levelNumber);
	}
}
