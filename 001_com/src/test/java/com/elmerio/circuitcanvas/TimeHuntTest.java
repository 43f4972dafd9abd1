package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

import unnamed.GameConfig;

/** The Time Hunt countdown running out, and pause and interruption holding it. */
public class TimeHuntTest extends Screens {

	@Test
	public void theCountdownFailsTheLevelAtZeroAndPauseOrACallHoldsIt() throws Exception {
		// Time Hunt level 1 given 3 seconds at first, to keep the wait for the end short
		int limit = LevelData.timeLimitsTouch[0];
		LevelData.timeLimitsTouch[0] = 3;
		Emulator.seed(1);
		canvas = Emulator.startGame(false);
		Player music = Emulator.music(canvas, 0);
		int left = 10, bottom = canvas.getHeight() - 10;
		toMainMenu(true);
		tap("buttonPositions", 0); // Play
		settle(9);
		tap("menuPositions", 1); // Time Hunt
		settle(4);
		// level 1's button, of the three Time Hunt pages' positions
		tapLevel(3, 0);
		settle(6); // first shown as the tutorial
		tap(left, bottom);
		settle(6);
		assertTrue(canvas.timeHuntMode);
		long shown = timeLeft(); // "Time: 3" at the start
		assertTrue(shown > 0 && shown <= 3);
		Emulator.waitUntil("the clock counting down", () -> timeLeft() < shown);
		settle(7);
		// "Level Failed!" with Replay and Levels: no Next, no completion, level 2 stays locked
		assertFalse(is("nextLevelAllowed"));
		assertFalse(is("lastLevelWon"));
		assertFalse(canvas.timeHuntUnlocked.isSet(1));

		// the level's own time from here on
		LevelData.timeLimitsTouch[0] = limit;
		tap("resultButtons", 0); // Replay
		settle(6);
		// the pause menu holds the countdown: Resume goes on from the time left
		tap(canvas.getWidth() - 2, canvas.getHeight() - 2); // pause corner
		settle(5);
		long held = timeLeft();
		Thread.sleep(2100);
		tap("pauseButtons", 0); // Resume
		settle(6);
		assertTrue(timeLeft() >= held - 1);
		// an interruption (a call) holds it too, and the game comes back on the pause menu
		held = timeLeft();
		canvas.hideNotify();
		Thread.sleep(2100);
		canvas.showNotify();
		assertEquals(5, GameConfig.screenState);
		settle(5);
		tap("pauseButtons", 0); // Resume
		settle(6);
		assertTrue(timeLeft() >= held - 1);
		// Replay loads the level anew, its countdown from the full time
		Object board = Emulator.field(canvas, "grid");
		tap(canvas.getWidth() - 2, canvas.getHeight() - 2);
		settle(5);
		tap("pauseButtons", 1); // Replay
		settle(6);
		assertTrue(board != Emulator.field(canvas, "grid"));
		assertTrue(timeLeft() >= limit - 1);
		// Home leaves for the main menu and its music
		tap(canvas.getWidth() - 2, canvas.getHeight() - 2);
		settle(5);
		tap("pauseButtons", 3); // Home
		settle(3);
		assertEquals(Player.STARTED, music.getState());
		// an interruption there pauses the music, and the menu comes back with it
		canvas.hideNotify();
		assertTrue(music.getState() != Player.STARTED);
		canvas.showNotify();
		assertEquals(3, GameConfig.screenState);
		assertEquals(Player.STARTED, music.getState());
	}

	/** The seconds shown after "Time:". */
	private long timeLeft() throws Exception {
		return ((Long) Emulator.field(canvas, "secondsLeft")).longValue();
	}
}
