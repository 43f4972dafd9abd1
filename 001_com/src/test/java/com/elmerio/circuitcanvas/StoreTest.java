package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameConfig;
import unnamed.SoftKeys;

public class StoreTest {

	@Test
	public void storeShowsThePromotionPageAndTheRightSoftKeyReturnsToTheMainMenu() throws Exception {
		Process server = Emulator.startPromotionServer();
		try {
			CircuitCanvas canvas = Emulator.startGame(true);
			Emulator.waitFor(16, GameConfig.class, "screenState");
			key(canvas, SoftKeys.rightSoftKey(canvas));
			Emulator.waitFor(3, GameConfig.class, "screenState");
			Emulator.listening(server);
			// Play is highlighted; DOWN moves to Store, FIRE chooses it
			key(canvas, canvas.getKeyCode(Canvas.DOWN));
			key(canvas, canvas.getKeyCode(Canvas.FIRE));
			Displayable view = Emulator.current(MIDletBridge.getCurrentMIDlet(), Class.forName("com.elmerio.promotion.PromotionView"));
			for (int i = 0; i < 100 && "Loading...".equals(Emulator.field(view, "page")); i++) {
				Thread.sleep(50);
			}
			assertEquals("Promotions\nscreentype: 1\ncategories_a: Camera\nlanguage_a: English\napp_id: 135\napp_store: \n",
					Emulator.field(view, "page"));
			Emulator.press(SoftKeys.rightSoftKey(canvas));
			assertSame(canvas, Emulator.current(MIDletBridge.getCurrentMIDlet(), CircuitCanvas.class));
			assertEquals(3, GameConfig.screenState);
		} finally {
			server.destroy();
		}
	}

	private static void key(CircuitCanvas canvas, int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}
}
