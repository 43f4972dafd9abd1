package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Layout;

public class TutorialTest extends Screens {

	@Test
	public void helpTutorialIsPlayedByTheHandAndTheFirstTimeHuntLevelStartsWithIt() throws Exception {
		canvas = Emulator.startGame(false);
		int left = 10, right = canvas.getWidth() - 10, bottom = canvas.getHeight() - 10;
		toMainMenu(false);
		// Info, Help, Story Mode
		tap("buttonPositions", 2);
		Emulator.waitFor(11, Layout.class, "screenState");
		tap("buttonPos", 0);
		Emulator.waitFor(14, Layout.class, "screenState");
		tap("buttonPos", 0);
		Emulator.waitFor(6, Layout.class, "screenState");
		assertTrue(is("tutorialActive"));
		// the hand turns the three ends to their sources until the board is solved, and the
		// tutorial then starts over on a new board
		final Object board = Emulator.field(canvas, "cells");
		Emulator.waitUntil("solved by the hand", () -> is("allCleared"));
		Emulator.waitUntil("started over", () -> Emulator.field(canvas, "cells") != board);
		assertEquals(6, Layout.screenState);
		assertTrue(is("tutorialActive"));
		tap(right, bottom);
		Emulator.waitFor(14, Layout.class, "screenState");

		// the first Time Hunt level is taken over by the tutorial; the left corner then starts it
		tap(right, bottom);
		Emulator.waitFor(11, Layout.class, "screenState");
		tap(right, bottom);
		Emulator.waitFor(3, Layout.class, "screenState");
		// the menu slides back in
		Emulator.waitIdle(canvas, new String[] { "menuOffset" });
		tap("buttonPositions", 0);
		Emulator.waitFor(9, Layout.class, "screenState");
		tap("buttonPos", 1);
		Emulator.waitFor(4, Layout.class, "screenState");
		// level 1, of the three Time Hunt pages' positions
		tapLevel(3, 0);
		Emulator.waitFor(6, Layout.class, "screenState");
		assertTrue(is("tutorialActive"));
		assertTrue(canvas.timeHuntMode);
		tap(left, bottom);
		Emulator.waitIdle(canvas, new String[] { "tutorialActive", "busy" });
		assertEquals(6, Layout.screenState);
		assertEquals(1, canvas.levelIndex);
	}
}
