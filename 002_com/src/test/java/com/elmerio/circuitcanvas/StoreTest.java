package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Layout;
import unnamed.SoftKeys;

public class StoreTest {

	@Test
	public void storeShowsThePromotionPageAndTheRightSoftKeyReturnsToTheMainMenu() throws Exception {
		Process server = Emulator.startPromotionServer();
		try {
			CircuitCanvas canvas = Emulator.startGame(false);
			Emulator.waitFor(16, Layout.class, "state");
			canvas.pointerReleased(canvas.getWidth() - 10, canvas.getHeight() - 10);
			Emulator.waitFor(3, Layout.class, "state");
			Emulator.listening(server);
			// tap the Store label once the menu has drawn it
			int[] store = ((int[][]) Emulator.field(canvas, "buttonPositions"))[1];
			for (int i = 0; i < 100 && store[1] == 0; i++) {
				Thread.sleep(50);
			}
			canvas.pointerPressed(store[0], store[1]);
			canvas.pointerReleased(store[0], store[1]);
			Displayable view = Emulator.current(MIDletBridge.getCurrentMIDlet(),
					Class.forName("com.elmerio.promotion.PromotionView"));
			for (int i = 0; i < 100 && "Loading...".equals(Emulator.field(view, "page")); i++) {
				Thread.sleep(50);
			}
			assertEquals("Promotions\nscreentype: 1\ncategories_a: Camera\nlanguage_a: English\napp_id: 135\napp_store: \n",
					Emulator.field(view, "page"));
			Emulator.press(SoftKeys.rightSoftKey(canvas));
			assertSame(canvas, Emulator.current(MIDletBridge.getCurrentMIDlet(), CircuitCanvas.class));
			assertEquals(3, Layout.state);
		} finally {
			server.destroy();
		}
	}
}
