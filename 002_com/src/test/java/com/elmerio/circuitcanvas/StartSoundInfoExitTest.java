package com.elmerio.circuitcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.Layout;

/**
 * Start (with sound off), the sound toggles, Info and Exit by touch, on one game started once: the
 * tests run in name order, each from the main menu back to it, and the last leaves the MIDlet.
 * StartTest starts with sound on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartSoundInfoExitTest {

	private static CircuitCanvas canvas;
	private static Player music;
	private static int w, h;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.startGame(false);
		music = Emulator.music(canvas, 0);
		w = canvas.getWidth();
		h = canvas.getHeight();
	}

	/** Waits until the game takes touches: no slide, no loading, menu in place. */
	private static void idle() throws Exception {
		Emulator.waitIdle(canvas, Layout.screenState == 3 ? new String[] { "inTransition", "busy", "menuOffset" }
				: new String[] { "inTransition", "busy" });
		Emulator.waitFor(0, Layout.class, "slideRemaining");
	}

	private static void touch(int x, int y) throws Exception {
		idle();
		Emulator.tap(x, y);
	}

	/** Touches button i at the point the named table holds for it, once a paint has placed it. */
	private static void button(String table, int i) throws Exception {
		idle();
		int[] at = Emulator.placed(canvas, table, i);
		touch(at[0], at[1]);
	}

	/** The bottom corners. */
	private static void left() throws Exception {
		touch(5, h - 5);
	}

	private static void right() throws Exception {
		touch(w - 5, h - 5);
	}

	private static byte sound() throws Exception {
		return ((Byte) Emulator.field(canvas, "soundMode")).byteValue();
	}

	@Test
	public void a_startWithSoundOffByTouch() throws Exception {
		Emulator.waitFor(16, Layout.class, "screenState");
		right();
		assertEquals(0, sound());
		assertEquals(2, Layout.screenState);
		Emulator.waitFor(3, Layout.class, "screenState");
		assertTrue(music.getState() != Player.STARTED);
	}

	@Test
	public void b_mainMenuSoundToggle() throws Exception {
		right();
		assertEquals(1, sound());
		assertEquals(Player.STARTED, music.getState());
		right();
		assertEquals(0, sound());
		assertTrue(music.getState() != Player.STARTED);
	}

	@Test
	public void c_infoHelpAndCredits() throws Exception {
		button("buttonPositions", 2);
		Emulator.waitFor(11, Layout.class, "screenState");
		button("buttonPos", 0);
		Emulator.waitFor(14, Layout.class, "screenState");
		right();
		Emulator.waitFor(11, Layout.class, "screenState");
		button("buttonPos", 1);
		Emulator.waitFor(8, Layout.class, "screenState");
		right();
		Emulator.waitFor(11, Layout.class, "screenState");
		right();
		Emulator.waitFor(3, Layout.class, "screenState");
	}

	@Test
	public void d_pauseMenuSoundToggle() throws Exception {
		button("buttonPositions", 0);
		Emulator.waitFor(9, Layout.class, "screenState");
		button("buttonPos", 0);
		Emulator.waitFor(10, Layout.class, "screenState");
		// the story: the first touch shows all its text, the second goes on
		left();
		left();
		Emulator.waitFor(4, Layout.class, "screenState");
		idle();
		// level buttons keep their places on the last of the five story pages, and a touch is
		// shifted by the page count and the slide: this is level 1's button on the page shown
		int[] cell = Emulator.level(canvas, 5, 0, Layout.scrollOffset);
		touch(cell[0], cell[1]);
		Emulator.waitFor(6, Layout.class, "screenState");
		// the first level of a mode is the tutorial; its left corner starts level 1 itself
		left();
		Emulator.waitIdle(canvas, new String[] { "tutorialActive" });
		right();
		Emulator.waitFor(5, Layout.class, "screenState");
		// on plays an effect only: the music, stopped for the level, starts again at Home
		right();
		assertEquals(1, sound());
		assertTrue(music.getState() != Player.STARTED);
		right();
		assertEquals(0, sound());
		right();
		assertEquals(1, sound());
		// Home
		button("pauseMenuPositions", 3);
		Emulator.waitFor(3, Layout.class, "screenState");
		assertEquals(Player.STARTED, music.getState());
	}

	@Test
	public void e_exitAskedThenBannerLikeAndExit() throws Exception {
		button("buttonPositions", 3);
		Emulator.waitFor(13, Layout.class, "screenState");
		// N
		right();
		Emulator.waitFor(3, Layout.class, "screenState");
		button("buttonPositions", 3);
		Emulator.waitFor(13, Layout.class, "screenState");
		// Y
		left();
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		BannerCanvas banner = (BannerCanvas) Emulator.current(midlet, BannerCanvas.class);
		// the buttons are placed on the banner's first paint: like at bottom right, exit at left
		Emulator.waitIdle(banner, new String[] { "changed" });
		banner.pointerPressed(w - 10, h - 10);
		assertEquals("http://m.facebook.com/samplegames", Emulator.platformRequest);
		// the banner paints itself again, the like button pressed
		Emulator.frames(2);
		banner.pointerPressed(10, h - 10);
		// notifyDestroyed ends the MIDlet: the emulator drops its context
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
