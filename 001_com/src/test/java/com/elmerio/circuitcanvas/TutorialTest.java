package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.GameConfig;
import unnamed.SoftKeys;

public class TutorialTest extends Screens {

	@Test
	public void helpTutorialIsPlayedByTheHandAndTheFirstTimeHuntLevelStartsWithIt() throws Exception {
		canvas = Emulator.startGame(true);
		int fire = canvas.getKeyCode(Canvas.FIRE);
		int down = canvas.getKeyCode(Canvas.DOWN);
		toMainMenu(false);
		// Info, Help, Story Mode
		press(down);
		press(down);
		press(fire);
		Emulator.waitFor(11, GameConfig.class, "screenState");
		press(fire);
		Emulator.waitFor(14, GameConfig.class, "screenState");
		press(fire);
		Emulator.waitFor(6, GameConfig.class, "screenState");
		assertTrue(is("tutorialMode"));
		// the hand turns the three ends to their sources until the board is solved, and the
		// tutorial then starts over on a new board
		final Object board = Emulator.field(canvas, "grid");
		Emulator.waitUntil("solved by the hand", () -> is("levelSolved"));
		Emulator.waitUntil("started over", () -> Emulator.field(canvas, "grid") != board);
		assertEquals(6, GameConfig.screenState);
		assertTrue(is("tutorialMode"));
		press(SoftKeys.rightSoftKey(canvas));
		Emulator.waitFor(14, GameConfig.class, "screenState");

		// the first Time Hunt level is taken over by the tutorial; the left soft key then starts it
		press(SoftKeys.rightSoftKey(canvas));
		Emulator.waitFor(11, GameConfig.class, "screenState");
		press(SoftKeys.rightSoftKey(canvas));
		Emulator.waitFor(3, GameConfig.class, "screenState");
		// the menu slides back in
		Emulator.waitIdle(canvas, new String[] { "menuSlideOffset" });
		press(fire);
		Emulator.waitFor(9, GameConfig.class, "screenState");
		press(down);
		press(fire);
		Emulator.waitFor(4, GameConfig.class, "screenState");
		press(fire);
		Emulator.waitFor(6, GameConfig.class, "screenState");
		assertTrue(is("tutorialMode"));
		assertTrue(canvas.timeHuntMode);
		press(SoftKeys.leftSoftKey(canvas));
		Emulator.waitIdle(canvas, new String[] { "tutorialMode", "inputLocked" });
		assertEquals(6, GameConfig.screenState);
		assertEquals(1, canvas.levelNumber);
	}
}
