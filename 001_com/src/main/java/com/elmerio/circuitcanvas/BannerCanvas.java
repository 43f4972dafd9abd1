/*
 * Shows a full-screen white screen with a centred banner image and two buttons in the bottom
 * corners: one asks the platform to open a fixed web page, the other ends the MIDlet. The
 * constructor loads the images, initialises SoftKeys for this canvas and starts a thread whose
 * loop repaints about every 80 ms. The first paint works out the button positions. pointerPressed
 * and keyPressed then test touches against those positions or compare key codes with the soft
 * keys, and set pressed flags that later repaints show.
 */
package com.elmerio.circuitcanvas;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.SoftKeys;

public final class BannerCanvas extends Canvas implements Runnable {

	/**
	 * Used to make the web page request and to end the application.
	 */
	private MIDlet midlet;
	// Banner
	private Image bannerImg = null;
	private Image likePressedImg = null;
	private Image exitPressedImg = null;
	private Image likeImg = null;
	private Image exitImg = null;
	private int width, height;
	private int likeX, likeY;
	private int exitX, exitY;
	private boolean likePressed = false, exitPressed = false;
	/**
	 * True until the first paint reads the screen size and places the buttons. No shown code sets
	 * it back, so the layout is worked out only once.
	 */
	private boolean changed = true;

	public BannerCanvas(MIDlet m) {
		midlet = m;
		setFullScreenMode(true);

		// One try covers all five loads, so an IOException stops the loads that follow and leaves
		// those image fields null.
		try {
			bannerImg = Image.createImage("/twistcanvas/banner.png");
			likePressedImg = Image.createImage("/twistcanvas/likeon.png");
			exitPressedImg = Image.createImage("/twistcanvas/exiton.png");
			likeImg = Image.createImage("/twistcanvas/like.png");
			exitImg = Image.createImage("/twistcanvas/exit.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		SoftKeys.init(this);
		new Thread(this).start();
	}

	protected final void paint(Graphics g) {

		if (changed) {
			// Initialising Banner Screen
			width = getWidth();
			height = getHeight();

			exitX = 4;
			// Both buttons are placed from the pressed images' sizes. For example, a height of 320
			// and a 40 px tall image give exitY 276.
			exitY = height - exitPressedImg.getHeight() - 4;

			// The buttons sit 4 px in from the bottom corners. For example, a width of 240 and a
			// 50 px wide button give likeX 186.
			likeX = width - 4 - likePressedImg.getWidth();
			likeY = height - likePressedImg.getHeight() - 4;

			changed = false;
		}

		// The white fill clears the previous frame. The banner is drawn last, so it lies above the
		// buttons wherever they overlap.
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, width, height);

		// Facebook Button
		if (likePressed)
			g.drawImage(likePressedImg, likeX, likeY, 0);
		else
			g.drawImage(likeImg, likeX, likeY, 0);

		// Back button
		if (exitPressed)
			g.drawImage(exitPressedImg, exitX, exitY, 0);
		else
			g.drawImage(exitImg, exitX, exitY, 0);

		// Banner
		g.drawImage(bannerImg, width / 2, height / 2, Graphics.HCENTER
				| Graphics.VCENTER);

	}

	/**
	 * Makes any canvas the current screen on the given MIDlet's display.
	 */
	public static void showCanvas(MIDlet m, Canvas canvas) {
		Display display = Display.getDisplay(m);
		display.setCurrent(canvas);
	}

	/**
	 * The bounds are strict, so edge pixels miss. With likeX 186 and a 50 px wide image, only x
	 * from 187 to 235 hits. A touch before the first paint tests against positions that are still
	 * 0.
	 */
	protected final void pointerPressed(int x, int y) {
		// FOR FB button
		if ((x > likeX) && (x < (likeX + likePressedImg.getWidth()))
				&& (y > likeY) && (y < (likeY + likePressedImg.getHeight()))) {
			try {
				// Nothing here clears likePressed, so the button stays drawn pressed after the request.
				likePressed = true;
				midlet.platformRequest("http://m.facebook.com/samplegames");
			} catch (ConnectionNotFoundException e) {

				e.printStackTrace();
			}

		}
		// FOR BACK button
		if ((x > exitX) && (x < (exitX + exitPressedImg.getWidth()))
				&& (y > exitY) && (y < (exitY + exitPressedImg.getHeight()))) {
			// The flag is set just before notifyDestroyed, so the pressed image shows only if a
			// repaint runs first.
			exitPressed = true;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Only when no digit key has a game action are QWERTY letters remapped; for example, 'r'
	 * becomes '1'. The soft-key checks below use the remapped value, so the right soft key opens
	 * the web page and the left soft key ends the MIDlet.
	 */
	protected final void keyPressed(final int keycode) {

		boolean mapped = false;
		int key;
		// Devices without game actions on the digit keys get QWERTY letters mapped to keypad keys
		if (getGameAction('0') == 0 && getGameAction('1') == 0
				&& getGameAction('2') == 0 && getGameAction('3') == 0
				&& getGameAction('4') == 0 && getGameAction('5') == 0
				&& getGameAction('6') == 0 && getGameAction('7') == 0
				&& getGameAction('8') == 0 && getGameAction('9') == 0) {

			key = keycode;
			if (keycode == 'j') {
				key = '#';
				mapped = true;
			}
			if (keycode == 'u') {
				key = '*';
				mapped = true;
			}
			if (keycode == 'm') {
				key = '0';
				mapped = true;
			}
			if (keycode == 'r') {
				key = '1';
				mapped = true;
			}
			if (keycode == 't') {
				key = '2';
				mapped = true;
			}
			if (keycode == 'y') {
				if (!mapped) {
					key = '3';
					mapped = true;
				}
			}
			if (keycode == 'f') {
				if (!mapped) {
					key = '4';
					mapped = true;
				}
			}
			if (keycode == 'g') {
				if (!mapped) {
					key = '5';
					mapped = true;
				}
			}
			if (keycode == 'h') {
				if (!mapped) {
					key = '6';
					mapped = true;
				}
			}
			if (keycode == 'v') {
				if (!mapped) {
					key = '7';
					mapped = true;
				}
			}
			if (keycode == 'b') {
				if (!mapped) {
					key = '8';
					mapped = true;
				}
			}
			if (keycode == 'n') {
				if (!mapped) {
					key = '9';
					mapped = true;
				}
			}

		} else {
			// Devices that have game actions on the digits keep the raw key code.
			key = keycode;
		}

		final int gameAction = getGameAction(key);

		// Facebook
		if (key == SoftKeys.rightSoftKey(this)) {
			try {
				likePressed = true;
				midlet.platformRequest("http://m.facebook.com/samplegames");
			} catch (ConnectionNotFoundException e) {

				e.printStackTrace();
			}
		}

		// BACK
		if (key == SoftKeys.leftSoftKey(this)) {
			System.out.println("exit pressed");
			exitPressed = true;
			midlet.notifyDestroyed();

		}

	}

	/**
	 * Repaints about 12 times a second. An interrupt is only printed and the loop carries on,
	 * because nothing in the loop ends it.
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
