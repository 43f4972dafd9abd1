package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Layout;
import unnamed.SoftKeys;

public class LevelSelectTest {

	private CircuitCanvas canvas;

	/** Presses and releases a key once the screen has stopped sliding. */
	private void press(int keyCode) throws Exception {
		Emulator.waitFor(0, Layout.class, "scaleY");
		Thread.sleep(60);
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	private void press(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	private int pageInView() throws Exception {
		Emulator.waitFor(0, Layout.class, "scaleY");
		return (int) Math.round(Layout.scaleX / canvas.getWidth()) - 1;
	}

	@Test
	public void zonePagesTurnAndOnlyAnUnlockedLevelStarts() throws Exception {
		canvas = Emulator.startGame(true);
		int fire = canvas.getKeyCode(Canvas.FIRE);
		Emulator.waitFor(16, Layout.class, "state");
		press(SoftKeys.rightSoftKey(canvas));
		Emulator.waitFor(3, Layout.class, "state");
		press(fire);
		Emulator.waitFor(9, Layout.class, "state");
		press(fire);
		Emulator.waitFor(10, Layout.class, "state");
		press(SoftKeys.leftSoftKey(canvas), 2);
		Emulator.waitFor(4, Layout.class, "state");
		assertEquals(0, pageInView());
		// UP from level 1 takes the zone header, RIGHT turns to zone 2, whose levels are locked
		press(canvas.getKeyCode(Canvas.UP));
		press(canvas.getKeyCode(Canvas.RIGHT));
		assertEquals(1, pageInView());
		press(canvas.getKeyCode(Canvas.DOWN));
		press(fire);
		Thread.sleep(300);
		assertEquals(4, Layout.state);
		assertFalse(canvas.busy);
		assertEquals(0, canvas.levelIndex);
		// back on zone 1 the cursor does not move onto the locked level 2, and level 1 starts
		press(canvas.getKeyCode(Canvas.LEFT));
		assertEquals(0, pageInView());
		press(canvas.getKeyCode(Canvas.DOWN));
		press(canvas.getKeyCode(Canvas.RIGHT));
		press(fire);
		Emulator.waitFor(6, Layout.class, "state");
		assertEquals(1, canvas.levelIndex);
	}
}
