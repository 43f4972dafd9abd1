/*
 * A thread that runs CircuitCanvas.initResources for the given canvas.
 */
package com.elmerio.circuitcanvas;

final class StartThread extends Thread {
	private final CircuitCanvas canvas;
	
	StartThread(CircuitCanvas canvas) {
		this.canvas = canvas;
	}

	public final void run() {
		CircuitCanvas.initResources(canvas);
	}
}
