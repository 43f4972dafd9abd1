package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.CellMask;
import unnamed.Layout;

public class TreasureTest extends Screens {

	@Test
	public void firstClearOfAZoneEndShowsItsCardAndOpensTheNextZone() throws Exception {
		canvas = Emulator.startGame(false);
		toMainMenu(false);
		// progress as the game keeps it after levels 1 to 9: the story read, its tutorial shown
		for (int bit = 1; bit < 10; bit++) {
			canvas.storyUnlocked.set(bit, true);
		}
		CellMask seen = (CellMask) Emulator.field(canvas, "helpSeen");
		seen.set(0, true);
		seen.set(1, true);
		// tap the Play label once the menu has drawn it
		int[] play = Emulator.placed(canvas, "buttonPositions", 0);
		Emulator.tap(play[0], play[1]);
		shown(9);
		tap("buttonPos", 0); // Story Mode
		shown(4);
		// level 10 is the last button of the first zone's page, of the five story pages' positions
		tapLevel(5, 9);
		shown(6);
		Emulator.waitIdle(canvas, new String[] { "busy" });
		solve();
		Emulator.waitFor(12, Layout.class, "screenState");
		// the next level is open, and kept in the record store
		assertTrue(canvas.storyUnlocked.isSet(10));
		assertTrue(new CellMask(50, "1").isSet(10));
		// the card shown is the first zone's
		assertEquals(0, ((Number) Emulator.field(canvas, "zoneIndex")).intValue());
		Emulator.waitUntil("the card taking touches", () -> is("treasureAnimDone"));
		tap(10, canvas.getHeight() - 10);
		shown(4);
		assertEquals(1, ((Number) Emulator.field(canvas, "zoneIndex")).intValue());
	}
}
