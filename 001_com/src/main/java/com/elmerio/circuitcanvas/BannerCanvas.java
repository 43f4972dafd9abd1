package com.elmerio.circuitcanvas;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.SoftKeys;

/**
 * Full-screen banner with a like button at bottom right and a back button at bottom left. Touch or
 * soft keys open the page or end the MIDlet.
 */
public final class BannerCanvas extends Canvas implements Runnable {

	private MIDlet midlet;
	// Banner
	private Image bnnImg = null;
	private Image bnn_fb_pImg = null;
	private Image bnn_bk_pImg = null;
	private Image bnn_fbImg = null;
	private Image bnn_bkImg = null;
	private int width, height;
	private int fb_x, fb_y;
	private int bk_x, bk_y;
	private boolean mfb = false, mbk = false;
	private boolean changed = true;

	public BannerCanvas(MIDlet mIN) {
		midlet = mIN;
		setFullScreenMode(true);

		// A failed load is only logged, and any images later in the list are then not loaded.
		try {
			bnnImg = Image.createImage("/twistcanvas/banner.png");
			bnn_fb_pImg = Image.createImage("/twistcanvas/likeon.png");
			bnn_bk_pImg = Image.createImage("/twistcanvas/exiton.png");
			bnn_fbImg = Image.createImage("/twistcanvas/like.png");
			bnn_bkImg = Image.createImage("/twistcanvas/exit.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		SoftKeys.init(this);
		new Thread(this).start();
	}

	protected final void paint(Graphics g) {

		// Button positions are worked out from the canvas size on the first paint only, since
		// changed is never set true again.
		if (changed) {
			// Initialising Banner Screen
			width = getWidth();
			height = getHeight();

			bk_x = 4;
			bk_y = height - bnn_bk_pImg.getHeight() - 4;

			// The buttons sit 4 px in from the bottom corners. For example, a width of 240 and a
			// 50 px wide button give fb_x 186.
			fb_x = width - 4 - bnn_fb_pImg.getWidth();
			fb_y = height - bnn_fb_pImg.getHeight() - 4;

			changed = false;
		}

		g.setColor(255, 255, 255);
		g.fillRect(0, 0, width, height);

		// Facebook Button
		if (mfb)
			g.drawImage(bnn_fb_pImg, fb_x, fb_y, 0);
		else
			g.drawImage(bnn_fbImg, fb_x, fb_y, 0);

		// Back button
		if (mbk)
			g.drawImage(bnn_bk_pImg, bk_x, bk_y, 0);
		else
			g.drawImage(bnn_bkImg, bk_x, bk_y, 0);

		// Banner
		g.drawImage(bnnImg, width / 2, height / 2, Graphics.HCENTER
				| Graphics.VCENTER);

	}

	/**
	 * Switches the given MIDlet's display to any canvas.
	 */
	public static void showCanvas(MIDlet m, Canvas c1) {
		Display display = Display.getDisplay(m);
		display.setCurrent(c1);
	}

	/**
	 * Hit tests use strict bounds, so edge pixels miss. Both boxes are sized from the pressed
	 * images.
	 */
	protected final void pointerPressed(int x, int y) {
		// FOR FB button
		if ((x > fb_x) && (x < (fb_x + bnn_fb_pImg.getWidth()))
				&& (y > fb_y) && (y < (fb_y + bnn_fb_pImg.getHeight()))) {
			try {
				// Nothing here clears mfb, so the button stays drawn pressed after the request.
				mfb = true;
				midlet.platformRequest("http://m.facebook.com/samplegames");
			} catch (ConnectionNotFoundException e) {

				e.printStackTrace();
			}

		}
		// FOR BACK button
		if ((x > bk_x) && (x < (bk_x + bnn_bk_pImg.getWidth()))
				&& (y > bk_y) && (y < (bk_y + bnn_bk_pImg.getHeight()))) {
			mbk = true;
			midlet.notifyDestroyed();
		}
	}

	protected final void keyPressed(final int keycode) {

		boolean mapped = false;
		int k;
		// Devices without game actions on the digit keys get QWERTY letters mapped to keypad keys
		if (getGameAction('0') == 0 && getGameAction('1') == 0
				&& getGameAction('2') == 0 && getGameAction('3') == 0
				&& getGameAction('4') == 0 && getGameAction('5') == 0
				&& getGameAction('6') == 0 && getGameAction('7') == 0
				&& getGameAction('8') == 0 && getGameAction('9') == 0) {

			k = keycode;
			if (keycode == 'j') {
				k = '#';
				mapped = true;
			}
			if (keycode == 'u') {
				k = '*';
				mapped = true;
			}
			if (keycode == 'm') {
				k = '0';
				mapped = true;
			}
			if (keycode == 'r') {
				k = '1';
				mapped = true;
			}
			if (keycode == 't') {
				k = '2';
				mapped = true;
			}
			if (keycode == 'y') {
				if (!mapped) {
					k = '3';
					mapped = true;
				}
			}
			if (keycode == 'f') {
				if (!mapped) {
					k = '4';
					mapped = true;
				}
			}
			if (keycode == 'g') {
				if (!mapped) {
					k = '5';
					mapped = true;
				}
			}
			if (keycode == 'h') {
				if (!mapped) {
					k = '6';
					mapped = true;
				}
			}
			if (keycode == 'v') {
				if (!mapped) {
					k = '7';
					mapped = true;
				}
			}
			if (keycode == 'b') {
				if (!mapped) {
					k = '8';
					mapped = true;
				}
			}
			if (keycode == 'n') {
				if (!mapped) {
					k = '9';
					mapped = true;
				}
			}

		} else {
			k = keycode;
		}

		final int gameAction = getGameAction(k);

		// Facebook
		if (k == SoftKeys.rightSoftKey(this)) {
			try {
				mfb = true;
				midlet.platformRequest("http://m.facebook.com/samplegames");
			} catch (ConnectionNotFoundException e) {

				e.printStackTrace();
			}
		}

		// BACK
		if (k == SoftKeys.leftSoftKey(this)) {
			System.out.println("exit pressed");
			mbk = true;
			midlet.notifyDestroyed();

		}

	}

	/**
	 * Repaints about every 80 ms. An interruption is only logged and the loop keeps going.
	 */
	public final void run() {
		while (true) {

			try {
				Thread.sleep(80);
				repaint();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}
}
