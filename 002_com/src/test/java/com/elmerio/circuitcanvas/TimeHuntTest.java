package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

import unnamed.Layout;
import unnamed.SoftKeys;

/** The Time Hunt countdown running out, and pause and interruption holding it. */
public class TimeHuntTest extends Screens {

	@Test
	public void theCountdownFailsTheLevelAtZeroAndPauseOrACallHoldsIt() throws Exception {
		// Time Hunt level 1 given 3 seconds at first, to keep the wait for the end short
		int limit = LevelData.timeLimitsKeypad[0];
		LevelData.timeLimitsKeypad[0] = 3;
		Emulator.seed(1);
		canvas = Emulator.startGame(true);
		Player music = Emulator.music(canvas, 0);
		int fire = canvas.getKeyCode(Canvas.FIRE), down = canvas.getKeyCode(Canvas.DOWN);
		int pause = SoftKeys.rightSoftKey(canvas);
		toMainMenu(true);
		press(fire); // Play
		settle(9);
		press(down);
		press(fire); // Time Hunt
		settle(4);
		press(fire); // level 1, first shown as the tutorial
		settle(6);
		press(SoftKeys.leftSoftKey(canvas));
		settle(6);
		assertTrue(canvas.timeHuntMode);
		long shown = timeLeft(); // "Time: 3" at the start
		assertTrue(shown > 0 && shown <= 3);
		Emulator.waitUntil("the clock counting down", () -> timeLeft() < shown);
		settle(7);
		// "Level Failed!" with Replay and Levels: no Next, no completion, level 2 stays locked
		assertFalse(is("autoAdvance"));
		assertFalse(is("endingPending"));
		assertFalse(canvas.timeHuntUnlocked.isSet(1));

		// the level's own time from here on
		LevelData.timeLimitsKeypad[0] = limit;
		press(fire); // Replay
		settle(6);
		// the pause menu holds the countdown: Resume goes on from the time left
		press(pause);
		settle(5);
		long held = timeLeft();
		Thread.sleep(2100);
		press(fire); // Resume
		settle(6);
		assertTrue(timeLeft() >= held - 1);
		// an interruption (a call) holds it too, and the game comes back on the pause menu
		held = timeLeft();
		canvas.hideNotify();
		Thread.sleep(2100);
		canvas.showNotify();
		assertEquals(5, Layout.screenState);
		settle(5);
		press(fire); // Resume
		settle(6);
		assertTrue(timeLeft() >= held - 1);
		// Replay loads the level anew, its countdown from the full time
		Object board = Emulator.field(canvas, "cells");
		press(pause);
		settle(5);
		press(down);
		press(fire); // Replay
		settle(6);
		assertTrue(board != Emulator.field(canvas, "cells"));
		assertTrue(timeLeft() >= limit - 1);
		// Home leaves for the main menu and its music; the digit 8, which has no game action
		// here, moves down as DOWN does
		press(pause);
		settle(5);
		press('8');
		assertEquals(1, ((Byte) Emulator.field(canvas, "pauseMenuIndex")).byteValue());
		press(down);
		press(down);
		press(fire); // Home
		settle(3);
		assertEquals(Player.STARTED, music.getState());
		// an interruption there pauses the music, and the menu comes back with it
		canvas.hideNotify();
		assertTrue(music.getState() != Player.STARTED);
		canvas.showNotify();
		assertEquals(3, Layout.screenState);
		assertEquals(Player.STARTED, music.getState());
	}

	/** The seconds shown after "Time:". */
	private long timeLeft() throws Exception {
		return ((Long) Emulator.field(canvas, "secondsLeft")).longValue();
	}
}
