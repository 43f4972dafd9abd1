package com.elmerio.circuitcanvas;

import unnamed.CellMask;

final class UpdateThread extends Thread {
	
	private final CircuitCanvas cc;
	
	UpdateThread(CircuitCanvas cc) {
		this.cc = cc;
	}

	public final void run() {
		final CellMask levels = cc.useAltGrid ? cc.altGrid : cc.baseGrid;

		// levelNumber is 1-based: level 1 checks bit 0.
		final boolean th = levels.isSet(cc.levelNumber - 1);
		
		// The game is reset and the input flags restored only when that bit is set.
		if (th) {
			CircuitCanvas.resetGame(cc);
			cc.actionLatched = false;
			cc.cellTouched = true;
			cc.inputLocked = false;
		}
	}
}
