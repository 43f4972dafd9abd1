/*
 * A canvas that paints nothing and ignores its CircuitCanvas argument.
 */
package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class BlankCanvas extends Canvas {

	BlankCanvas(CircuitCanvas canvas) {
	}

	protected final void paint(Graphics g) {
	}

}
