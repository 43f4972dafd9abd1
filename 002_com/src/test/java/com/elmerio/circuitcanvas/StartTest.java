package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

import unnamed.Layout;

public class StartTest {

	@Test
	public void logoSoundQuestionAndTitleLeadToTheMainMenu() throws Exception {
		CircuitCanvas canvas = Emulator.startGame(false);
		Player music = Emulator.music(canvas, 0);
		Emulator.waitFor(16, Layout.class, "screenState");
		// the left corner box answers the sound question with "on"
		canvas.pointerReleased(10, canvas.getHeight() - 10);
		assertEquals(2, Layout.screenState);
		assertEquals(1, ((Byte) Emulator.field(canvas, "soundMode")).byteValue());
		assertEquals(Player.STARTED, music.getState());
		Emulator.waitFor(3, Layout.class, "screenState");
		// a device that names no platform starts the game as well
		System.clearProperty("microedition.platform");
		Emulator.restartGame();
		Emulator.waitFor(16, Layout.class, "screenState");
	}
}
