package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.GameConfig;
import unnamed.SoftKeys;

/**
 * Start (with sound off), the sound toggles, Info and Exit by keys, on one game started once: the
 * tests run in name order, each from the main menu back to it, and the last leaves the MIDlet.
 * StartTest starts with sound on by touch.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartSoundInfoExitTest {

	private static CircuitCanvas canvas;
	private static Player music;
	private static int left, right, fire, up, down;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.startGame(true);
		music = Emulator.music(canvas, 0);
		left = SoftKeys.leftSoftKey(canvas);
		right = SoftKeys.rightSoftKey(canvas);
		fire = canvas.getKeyCode(Canvas.FIRE);
		up = canvas.getKeyCode(Canvas.UP);
		down = canvas.getKeyCode(Canvas.DOWN);
	}

	/** Presses and releases a key once the game takes keys: no slide, no loading, menu in place. */
	private static void key(int code) throws Exception {
		Emulator.waitIdle(canvas, GameConfig.screenState == 3 ? new String[] { "popupAnimating", "inputLocked", "menuSlideOffset" }
				: new String[] { "popupAnimating", "inputLocked" });
		Emulator.waitFor(0, GameConfig.class, "slideRemaining");
		Emulator.press(code);
	}

	private static byte sound() throws Exception {
		return ((Byte) Emulator.field(canvas, "soundEnabled")).byteValue();
	}

	@Test
	public void a_startWithSoundOffByKeys() throws Exception {
		Emulator.waitFor(16, GameConfig.class, "screenState");
		key(right);
		assertEquals(0, sound());
		assertEquals(2, GameConfig.screenState);
		Emulator.waitFor(3, GameConfig.class, "screenState");
		assertTrue(music.getState() != Player.STARTED);
	}

	@Test
	public void b_mainMenuSoundToggle() throws Exception {
		key(right);
		assertEquals(1, sound());
		assertEquals(Player.STARTED, music.getState());
		key(right);
		assertEquals(0, sound());
		assertTrue(music.getState() != Player.STARTED);
	}

	@Test
	public void c_infoHelpAndCredits() throws Exception {
		// Info, the third item: the digit 8, which has no game action here, moves down as DOWN does
		key('8');
		assertEquals(1, ((Byte) Emulator.field(canvas, "mainMenuCursor")).byteValue());
		key(down);
		key(fire);
		Emulator.waitFor(11, GameConfig.class, "screenState");
		key(fire);
		Emulator.waitFor(14, GameConfig.class, "screenState");
		key(right);
		Emulator.waitFor(11, GameConfig.class, "screenState");
		key(down);
		key(fire);
		Emulator.waitFor(8, GameConfig.class, "screenState");
		key(right);
		Emulator.waitFor(11, GameConfig.class, "screenState");
		key(right);
		Emulator.waitFor(3, GameConfig.class, "screenState");
	}

	@Test
	public void d_pauseMenuSoundToggle() throws Exception {
		key(fire);
		Emulator.waitFor(9, GameConfig.class, "screenState");
		key(fire);
		Emulator.waitFor(10, GameConfig.class, "screenState");
		// the story: the first press shows all its text, the second goes on
		key(left);
		key(left);
		Emulator.waitFor(4, GameConfig.class, "screenState");
		key(fire);
		Emulator.waitFor(6, GameConfig.class, "screenState");
		// the first level of a mode is the tutorial; its left soft key starts level 1 itself
		key(left);
		Emulator.waitIdle(canvas, new String[] { "tutorialMode" });
		key(right);
		Emulator.waitFor(5, GameConfig.class, "screenState");
		// on plays an effect only: the music, stopped for the level, starts again at Home
		key(right);
		assertEquals(1, sound());
		assertTrue(music.getState() != Player.STARTED);
		key(right);
		assertEquals(0, sound());
		key(right);
		assertEquals(1, sound());
		// Home
		key(up);
		key(fire);
		Emulator.waitFor(3, GameConfig.class, "screenState");
		assertEquals(Player.STARTED, music.getState());
	}

	@Test
	public void e_exitAskedThenBannerLikeAndExit() throws Exception {
		// Exit: the cursor, back on Play, wraps up to it
		key(up);
		key(fire);
		Emulator.waitFor(13, GameConfig.class, "screenState");
		// N
		key(right);
		Emulator.waitFor(3, GameConfig.class, "screenState");
		key(up);
		key(fire);
		Emulator.waitFor(13, GameConfig.class, "screenState");
		// Y
		key(left);
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		BannerCanvas banner = (BannerCanvas) Emulator.current(midlet, BannerCanvas.class);
		banner.keyPressed(SoftKeys.rightSoftKey(banner));
		assertEquals("http://m.facebook.com/samplegames", Emulator.platformRequest);
		// the banner paints itself again, the like button pressed
		Emulator.frames(2);
		banner.keyPressed(SoftKeys.leftSoftKey(banner));
		// notifyDestroyed ends the MIDlet: the emulator drops its context
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
