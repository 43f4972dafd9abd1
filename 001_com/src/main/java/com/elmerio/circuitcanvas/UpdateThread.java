/*
 * A thread that looks up the current level in the unlock mask for the active mode, time hunt or
 * story. If the level is unlocked, it resets the game and sets three CircuitCanvas flags.
 */
package com.elmerio.circuitcanvas;

import unnamed.CellMask;

final class UpdateThread extends Thread {
	
	private final CircuitCanvas cc;
	
	UpdateThread(CircuitCanvas cc) {
		this.cc = cc;
	}

	public final void run() {
		final CellMask levels = cc.timeHuntMode ? cc.timeHuntUnlocked : cc.storyUnlocked;

		// levelNumber is 1-based: level 1 checks bit 0.
		final boolean unlocked = levels.isSet(cc.levelNumber - 1);
		
		// A locked level leaves the game and every flag unchanged.
		if (unlocked) {
			CircuitCanvas.resetGame(cc);
			cc.actionLatched = false;
			cc.traceRequested = true;
			cc.inputLocked = false;
		}
	}
}
