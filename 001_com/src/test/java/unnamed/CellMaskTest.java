/*
 * Checks that a CellMask keeps its bits per name across new instances.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elmerio.circuitcanvas.Emulator;

public class CellMaskTest {

	@BeforeClass
	public static void recordStore() {
		// MicroEmulator's headless device with its in-memory record store, no MIDlet
		Emulator.start(240, 320, null, false);
	}

	@Test
	public void bitsAreReadBackWhenTheStoreIsReopened() {
		new CellMask(50, "mask").set(12, true);
		CellMask reopened = new CellMask(50, "mask");
		assertTrue(reopened.isSet(12));
		assertFalse(reopened.isSet(11));
		// A mask under a different name does not see bit 12.
		assertFalse(new CellMask(50, "other").isSet(12));
	}
}
