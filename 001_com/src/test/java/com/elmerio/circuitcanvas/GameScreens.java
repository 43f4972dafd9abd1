package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;

import unnamed.SoftKeys;

/**
 * Test helper that both builds share: the waits, presses and taps with which a test moves through
 * the game's screens, on the game canvas it has started. The builds name the fields these read
 * differently; each build's own Screens (in its src/test/java) gives its names, and its tests
 * extend that.
 */
abstract class GameScreens {

	protected CircuitCanvas canvas;

	/** The class whose static fields hold the screen number, the slide and the page scroll. */
	private final Class owner;
	private final String screenField, slideField, scrollField;
	/** The canvas's fields that are set while it takes no input, and the one set once a board has loaded. */
	private final String[] busyFields;
	private final String loadedField;
	/** The canvas's position table of the mode menu's buttons. */
	private final String modeButtons;

	GameScreens(Class owner, String screenField, String slideField, String scrollField, String[] busyFields,
			String loadedField, String modeButtons) {
		this.owner = owner;
		this.screenField = screenField;
		this.slideField = slideField;
		this.scrollField = scrollField;
		this.busyFields = busyFields;
		this.loadedField = loadedField;
		this.modeButtons = modeButtons;
	}

	/** Waits up to five seconds for the screen number to be screen. */
	private void screen(int screen) throws Exception {
		Emulator.waitFor(screen, owner, screenField);
	}

	/** Waits for the screen to stop sliding. */
	protected void slid() throws Exception {
		Emulator.waitFor(0, owner, slideField);
	}

	/** Waits for the screen to be shown and its slide to end. */
	protected void shown(int screen) throws Exception {
		screen(screen);
		slid();
	}

	/** Waits for the screen, its slide, any level load and any menu transition to end. */
	protected void settle(int screen) throws Exception {
		shown(screen);
		Emulator.waitIdle(canvas, busyFields);
		if (screen == 6) {
			Emulator.waitUntil("the board loaded", 5, () -> is(loadedField));
		}
		// a frame or two, for the screen to be painted and its positions laid out
		Thread.sleep(150);
	}

	/** Presses and releases a key once the screen has stopped sliding. */
	protected void press(int keyCode) throws Exception {
		slid();
		Thread.sleep(60);
		Emulator.key(canvas, keyCode);
	}

	/** Taps a point once the screen has stopped sliding. */
	protected void tap(int x, int y) throws Exception {
		slid();
		Thread.sleep(100);
		Emulator.tap(canvas, x, y);
	}

	/** Taps a button of the given position list once the screen has stopped sliding. */
	protected void tap(String positions, int index) throws Exception {
		slid();
		Thread.sleep(100);
		int[] at = Emulator.button(canvas, positions, index);
		tap(at[0], at[1]);
	}

	/** Taps the level button of the given slot on the zone page in view, of a mode of the given pages. */
	protected void tapLevel(int pages, int slot) throws Exception {
		slid();
		Thread.sleep(100);
		int[] at = Emulator.level(canvas, pages, slot, scroll());
		tap(at[0], at[1]);
	}

	/** The zone page in view, once the pages have stopped sliding. */
	protected int pageInView() throws Exception {
		slid();
		return (int) Math.round(scroll() / canvas.getWidth()) - 1;
	}

	/** The page scroll. */
	protected double scroll() throws Exception {
		return ((Number) owner.getField(scrollField).get(null)).doubleValue();
	}

	/** A boolean field of the canvas, whatever its access. */
	protected boolean is(String flag) throws Exception {
		return ((Boolean) Emulator.field(canvas, flag)).booleanValue();
	}

	/** The game reads the keypad on a device without touch, touches on one with it. */
	private boolean keypad() {
		return !canvas.hasPointerEvents();
	}

	/** The left soft key on a keypad, the bottom left corner on a touch screen. */
	protected void left() throws Exception {
		if (keypad()) {
			press(SoftKeys.leftSoftKey(canvas));
		} else {
			tap(10, canvas.getHeight() - 10);
		}
	}

	/** The right soft key on a keypad, the bottom right corner on a touch screen. */
	protected void right() throws Exception {
		if (keypad()) {
			press(SoftKeys.rightSoftKey(canvas));
		} else {
			tap(canvas.getWidth() - 10, canvas.getHeight() - 10);
		}
	}

	/** From the start of the game to the main menu, the sound question answered on (left) or off (right). */
	protected void toMainMenu(boolean sound) throws Exception {
		screen(16);
		if (sound) {
			left();
		} else {
			right();
		}
		screen(3);
	}

	/** From the start of the game to the mode menu, sound off. */
	protected void toModeMenu() throws Exception {
		toMainMenu(false);
		// Play
		if (keypad()) {
			press(canvas.getKeyCode(Canvas.FIRE));
		} else {
			tap("buttonPositions", 0);
		}
		screen(9);
	}

	/**
	 * From the mode menu to the story levels the first time: Story Mode, then the story, whose
	 * first left press completes the text and second goes on to the levels.
	 */
	protected void throughTheStory() throws Exception {
		if (keypad()) {
			press(canvas.getKeyCode(Canvas.FIRE));
		} else {
			tap(modeButtons, 0);
		}
		screen(10);
		left();
		left();
		screen(4);
	}
}
