/*
 * Opens the Store from the main menu while a local promotion server runs, checks the page the game
 * fetched, then checks that the right soft key brings back the same canvas on the main menu.
 */
package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Layout;
import unnamed.SoftKeys;

public class StoreTest extends Screens {

	@Test
	public void storeShowsThePromotionPageAndTheRightSoftKeyReturnsToTheMainMenu() throws Exception {
		Process server = Emulator.startPromotionServer();
		try {
			canvas = Emulator.startGame(false);
			toMainMenu(false);
			Emulator.listening(server);
			// tap the Store label once the menu has drawn it
			int[] store = Emulator.placed(canvas, "buttonPositions", 1);
			Emulator.tap(store[0], store[1]);
			// The server echoes each query parameter as "name: value", so this pins the exact
			// request the game sends.
			assertEquals("Promotions\nscreentype: 1\ncategories_a: Camera\nlanguage_a: English\napp_id: 135\napp_store: \n",
					Emulator.promotionPage());
			Emulator.press(SoftKeys.rightSoftKey(canvas));
			assertSame(canvas, Emulator.current(MIDletBridge.getCurrentMIDlet(), CircuitCanvas.class));
			assertEquals(3, Layout.screenState);
		} finally {
			// Stops the server process even when an assertion fails.
			server.destroy();
		}
	}
}
