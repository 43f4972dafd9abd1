/*
 * Checks the main menu's Store entry against a promotion server run as a separate process. The
 * test compares the page text the game requests and gets back, then checks that the right soft key
 * returns to the same canvas on the main menu.
 */
package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameConfig;
import unnamed.SoftKeys;

public class StoreTest extends Screens {

	@Test
	public void storeShowsThePromotionPageAndTheRightSoftKeyReturnsToTheMainMenu() throws Exception {
		Process server = Emulator.startPromotionServer();
		try {
			canvas = Emulator.startGame(true);
			toMainMenu(false);
			Emulator.listening(server);
			// Play is highlighted; DOWN moves to Store, FIRE chooses it
			press(canvas.getKeyCode(Canvas.DOWN));
			press(canvas.getKeyCode(Canvas.FIRE));
			assertEquals("Promotions\nscreentype: 1\ncategories_a: Camera\nlanguage_a: English\napp_id: 135\napp_store: \n",
					Emulator.promotionPage());
			Emulator.press(SoftKeys.rightSoftKey(canvas));
			// Leaving the store must bring back the same canvas object, not a new one.
			assertSame(canvas, Emulator.current(MIDletBridge.getCurrentMIDlet(), CircuitCanvas.class));
			assertEquals(3, GameConfig.screenState);
		} finally {
			// The server process is killed in finally, so a failed assertion does not leave it
			// running for later tests.
			server.destroy();
		}
	}
}
