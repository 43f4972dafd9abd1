package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;

import unnamed.SoftKeys;
import unnamed.Tetromino;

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
	/** The canvas's position table of the mode menu's buttons, and its field of the main menu's slide. */
	private final String modeButtons, menuSlideField;

	GameScreens(Class owner, String screenField, String slideField, String scrollField, String[] busyFields,
			String loadedField, String modeButtons, String menuSlideField) {
		this.owner = owner;
		this.screenField = screenField;
		this.slideField = slideField;
		this.scrollField = scrollField;
		this.busyFields = busyFields;
		this.loadedField = loadedField;
		this.modeButtons = modeButtons;
		this.menuSlideField = menuSlideField;
	}

	/** Waits for the screen number to be screen. */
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
		screen(screen);
		if (screen == 6) {
			Emulator.waitUntil("the board loaded", () -> is(loadedField));
		}
		still();
	}

	/**
	 * Waits for the screen to take input as the game checks it: no slide, no loading or menu
	 * transition, the main menu's buttons in place; then for a whole paint, for the screen to be
	 * drawn and its positions laid out.
	 */
	private void still() throws Exception {
		slid();
		Emulator.waitIdle(canvas, busyFields);
		if (((Number) owner.getField(screenField).get(null)).intValue() == 3) {
			Emulator.waitIdle(canvas, new String[] { menuSlideField });
		}
		Emulator.frames(2);
	}

	/** Presses and releases a key once the screen takes input, and waits for the game to take it. */
	protected void press(int keyCode) throws Exception {
		still();
		Emulator.press(keyCode);
	}

	/** Taps a point once the screen takes input, and waits for the game to take it. */
	protected void tap(int x, int y) throws Exception {
		still();
		Emulator.tap(x, y);
	}

	/** Taps a button of the given position list once the screen takes input. */
	protected void tap(String positions, int index) throws Exception {
		still();
		int[] at = Emulator.button(canvas, positions, index);
		tap(at[0], at[1]);
	}

	/** Taps the level button of the given slot on the zone page in view, of a mode of the given pages. */
	protected void tapLevel(int pages, int slot) throws Exception {
		still();
		int[] at = Emulator.level(canvas, pages, slot, scroll());
		tap(at[0], at[1]);
	}

	/** The board's tiles. */
	protected abstract Tetromino[][] board() throws Exception;

	/** Turns a tile a quarter turn by the build's input, and waits for the board to turn it. */
	protected abstract void turn(int row, int col) throws Exception;

	/** Turns each tile as often as Emulator.solve says. */
	protected void solve() throws Exception {
		int[][] turns = Emulator.solve(board());
		for (int i = 0; i < turns.length; i++) {
			for (int j = 0; j < turns[i].length; j++) {
				for (int q = 0; q < turns[i][j]; q++) {
					turn(i, j);
				}
			}
		}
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
		settle(3);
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
