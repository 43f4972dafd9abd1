package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameConfig;

public class StartTest {

	@Test
	public void logoSoundQuestionAndTitleLeadToTheMainMenu() throws Exception {
		CircuitCanvas canvas = Emulator.startGame(false);
		Emulator.waitFor(16, GameConfig.class, "screenState");
		// the left corner box answers the sound question with "on"
		canvas.pointerReleased(10, canvas.getHeight() - 10);
		assertEquals(2, GameConfig.screenState);
		Emulator.waitFor(3, GameConfig.class, "screenState");
	}
}
