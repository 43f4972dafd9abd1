package com.elmerio.circuitcanvas;

import unnamed.GameConfig;

/** Build 001's names for the fields that GameScreens reads; build 002 has its own Screens. */
abstract class Screens extends GameScreens {

	Screens() {
		super(GameConfig.class, "screenState", "slideRemaining", "scrollOffset", new String[] { "inputLocked", "inMenu" },
				"actionLatched", "menuPositions");
	}
}
