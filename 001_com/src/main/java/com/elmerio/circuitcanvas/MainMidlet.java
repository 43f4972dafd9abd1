/*
 * The entry point. Each startApp builds a new CircuitCanvas, makes it the current screen and runs
 * it on a new thread, so the canvas must be Runnable. Pausing and destroying do nothing.
 */
package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

	private CircuitCanvas canvas;
	private Display display;

	public void startApp() {
		canvas = new CircuitCanvas(this);
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
		try {
			Thread t = new Thread(canvas);
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

}
