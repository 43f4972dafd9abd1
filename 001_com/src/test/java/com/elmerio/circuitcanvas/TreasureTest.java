package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.CellMask;
import unnamed.SoftKeys;

public class TreasureTest extends Screens {

	@Test
	public void firstClearOfAZoneEndShowsItsCardAndOpensTheNextZone() throws Exception {
		canvas = Emulator.startGame(true);
		toMainMenu(false);
		// progress as the game keeps it after levels 1 to 9: the story read, its tutorial shown
		for (int bit = 1; bit < 10; bit++) {
			canvas.storyUnlocked.set(bit, true);
		}
		CellMask seen = (CellMask) Emulator.field(canvas, "progress");
		seen.set(0, true);
		seen.set(1, true);
		press(canvas.getKeyCode(Canvas.FIRE)); // Play
		settle(9);
		press(canvas.getKeyCode(Canvas.FIRE)); // Story Mode
		settle(4);
		for (int i = 0; i < 9; i++) {
			press(canvas.getKeyCode(Canvas.DOWN));
		}
		press(canvas.getKeyCode(Canvas.FIRE)); // level 10
		settle(6);
		solve();
		settle(12);
		// the next level is open, and kept in the record store
		assertTrue(canvas.storyUnlocked.isSet(10));
		assertTrue(new CellMask(50, "1").isSet(10));
		// the card shown is the first zone's
		assertEquals(0, ((Number) Emulator.field(canvas, "zoneIndex")).intValue());
		Emulator.waitUntil("the card taking keys", () -> is("canAdvance"));
		press(SoftKeys.leftSoftKey(canvas));
		shown(4);
		assertEquals(1, ((Number) Emulator.field(canvas, "zoneIndex")).intValue());
	}
}
