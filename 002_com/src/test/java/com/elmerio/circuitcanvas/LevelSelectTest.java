package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Layout;

public class LevelSelectTest extends Screens {

	@Test
	public void zonePagesTurnAndOnlyAnUnlockedLevelStarts() throws Exception {
		canvas = Emulator.startGame(true);
		int fire = canvas.getKeyCode(Canvas.FIRE);
		toModeMenu();
		throughTheStory();
		assertEquals(0, pageInView());
		// UP from level 1 takes the zone header, RIGHT turns to zone 2, whose levels are locked
		press(canvas.getKeyCode(Canvas.UP));
		press(canvas.getKeyCode(Canvas.RIGHT));
		assertEquals(1, pageInView());
		press(canvas.getKeyCode(Canvas.DOWN));
		press(fire);
		Emulator.frames(6); // the paints in which a level would start loading
		assertEquals(4, Layout.screenState);
		assertFalse(canvas.busy);
		assertEquals(0, canvas.levelIndex);
		// back on zone 1 the cursor does not move onto the locked level 2, and level 1 starts
		press(canvas.getKeyCode(Canvas.LEFT));
		assertEquals(0, pageInView());
		press(canvas.getKeyCode(Canvas.DOWN));
		press(canvas.getKeyCode(Canvas.RIGHT));
		press(fire);
		Emulator.waitFor(6, Layout.class, "screenState");
		assertEquals(1, canvas.levelIndex);
	}
}
