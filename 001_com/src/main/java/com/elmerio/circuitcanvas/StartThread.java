package com.elmerio.circuitcanvas;

final class StartThread extends Thread {
	private final CircuitCanvas cc;
	
	StartThread(CircuitCanvas cc) {
		this.cc = cc;
	}

	/**
	 * Runs resource initialisation on this thread, so the caller doesn't block.
	 */
	public final void run() {
		CircuitCanvas.initResources(cc);
	}
}
