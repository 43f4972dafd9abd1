/*
 * A thread whose run only sets anyLit to true on the given CircuitCanvas.
 */
package com.elmerio.circuitcanvas;

final class FlagThread extends Thread {
	private final CircuitCanvas cc;
	
	FlagThread(CircuitCanvas cc) {
		this.cc = cc;
	}

	public final void run() {
		cc.anyLit = true;
	}
}
