package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import unnamed.Button;
import unnamed.Layer;
import unnamed.Layout;
import unnamed.SoftKeys;
import unnamed.SoundPlayer;
import unnamed.SpriteBank;
import unnamed.SpriteSheet;

public final class CircuitCanvas extends Canvas implements Runnable {

	boolean busy;
	private boolean initialized;
	private boolean paused;

	private static byte soundMode;
	private SoundPlayer soundPlayer;
	private boolean introDone;
	boolean hardMode;
	private boolean boardActive;
	private boolean autoAdvance;
	private boolean dragging;
	private boolean inputLocked2;
	private boolean cancelPressed;
	private boolean cellSelected;
	private int moveDelay;
	private byte idleState;
	private byte defaultPageCount = 5;
	private byte alternatePageCount = 3;
	private int menuOffset;

	private SpriteSheet menuSheet;
	private SpriteBank cursorTiles;
	private Button boardSprite1;
	private Button boardSprite2;
	private Button backButton;
	private Button boardSprite4;
	private Button boardSprite5;
	private Button boardSprite6;
	private Button boardSprite7;
	private Button boardSprite8;
	private boolean held;
	private boolean inTransition;

	Layer levelData;
	Layer altLevelData;
	private boolean inputLocked;
	private boolean animating2;
	private boolean[] cellFilled = new boolean[10];
	private boolean[] buttonSelected = { false, false };
	private boolean[] buttonTapped = { false, false, false, false };
	private boolean[] buttonPressed = { false, false, false, false };
	private boolean[] buttonSelected2 = { false, false, false };
	private byte dirtyFlags;
	private byte menuIndex;
	private byte animStep;
	private byte menuIndex2;
	private byte focusedButton;
	private byte choiceCursor;
	private byte choiceCursorB;
	private boolean acceptingInput = true;

	private String platform;
	private long lastResetTime = System.currentTimeMillis();

	private boolean bonusLevel;

	protected final void keyPressed(int keyCode) {
		// Input is ignored while a page scroll is still running, which means while scrollX is
		// non-zero. The page-change branches below set scrollX to plus or minus the canvas width,
		// so holding a direction cannot skip several pages at once.
		if (!inputLocked && (int) Layout.scrollX == 0 && !busy
				&& !inTransition) {
			if (acceptingInput) {
				// This method never sets the flag back to true. After one key is accepted, later
				// presses are dropped until some other code re-arms it.
				acceptingInput = false;
				// On devices whose digit keys have no game action, map QWERTY letters to keypad keys
				int mode = 0;
				// The letter mapping applies only when no digit key has a game action. For
				// example, 'r', 't' and 'y' (114, 116, 121) become '1', '2' and '3', and 'm' (109)
				// becomes '0'.
				if (getGameAction('0') == 0 && getGameAction('1') == 0
						&& getGameAction('2') == 0 && getGameAction('3') == 0
						&& getGameAction('4') == 0 && getGameAction('5') == 0
						&& getGameAction('6') == 0 && getGameAction('7') == 0
						&& getGameAction('8') == 0 && getGameAction('9') == 0) {
					if (keyCode == 106) {
						keyCode = 35;
						mode = 1;
					}
					if (keyCode == 117) {
						keyCode = 42;
						mode = 1;
					}
					if (keyCode == 109) {
						keyCode = 48;
						mode = 1;
					}
					if (keyCode == 114) {
						keyCode = 49;
						mode = 1;
					}
					if (keyCode == 116) {
						keyCode = 50;
						mode = 1;
					}
					if (keyCode == 121) {
						if (mode == 0) {
							keyCode = 51;
							mode = 1;
						}
					}
					if (keyCode == 102) {
						if (mode == 0) {
							keyCode = 52;
							mode = 1;
						}
					}
					if (keyCode == 103) {
						if (mode == 0) {
							keyCode = 53;
							mode = 1;
						}
					}
					if (keyCode == 104) {
						if (mode == 0) {
							keyCode = 54;
							mode = 1;
						}
					}
					if (keyCode == 118) {
						if (mode == 0) {
							keyCode = 55;
							mode = 1;
						}
					}
					if (keyCode == 98) {
						if (mode == 0) {
							keyCode = 56;
							mode = 1;
						}
					}
					if (keyCode == 110) {
						if (mode == 0) {
							keyCode = 57;
						}
					}
				}
				// The action comes from the key code after remapping, so a remapped letter behaves
				// like the digit it stands for.
				int currentAction = getGameAction(keyCode);
				switch (Layout.screenState) {
				case 3:
					if (menuOffset == 0) {
						switch (currentAction) {
						case UP:
						case '2':
							// The cursor wraps over 0..3, which matches the four entries of
							// buttonTapped.
							if (dirtyFlags != 0) {
								dirtyFlags--;
							} else {
								dirtyFlags = 3;
							}
							break;
						case DOWN:
						case '8':
							if (dirtyFlags != 3) {
								dirtyFlags++;
							} else {
								dirtyFlags = 0;
							}
							break;
						case FIRE:
						case '5':
							buttonTapped[dirtyFlags] = true;
							break;
						}
						if (keyCode == SoftKeys.selectKey(this)) {
							buttonTapped[dirtyFlags] = true;
						}
						if (keyCode == SoftKeys.backKey(this))
							paused = true;
					}
					break;
				case 4:
					// Level unlock state is kept separately for normal and hard mode.
					Layer level = hardMode ? altLevelData : levelData;
					switch (currentAction) {
					case UP:
					case '2':
						// Moving up from row 0 leaves the grid and focuses the page header
						// (introDone). Left and right then change pages instead of rows.
						if (animStep == 0)
							introDone = true;
						if (animStep != 0) {
							// Levels are indexed as 10 * page + row, with the row (animStep) in
							// 0..9. For example, page 2, row 4 is level 24. The cursor only moves
							// onto unlocked levels.
							if (level.isUnlocked(10 * idleState + (animStep - 1)))
								animStep--;
						}
						break;
					case DOWN:
					case '8':
						if (introDone) {
							if (level.isUnlocked(0 + 10 * idleState)) {
								introDone = false;
								animStep = 0;
							}
						} else if (animStep != 9) {
							if (level.isUnlocked(10 * idleState + (animStep + 1)))
								animStep++;
						}

						break;
					case LEFT:
					case '4':
						if (!introDone) {
							if (animStep == 0)
								introDone = true;
							if (animStep != 0) {
								if (level.isUnlocked(10 * idleState + (animStep - 1)))
									animStep--;
							}
						} else if (introDone && (int) Layout.scrollX == 0
								&& idleState > 0) {
							idleState--;
							// The scroll starts one screen width away, and input stays locked
							// until it returns to 0.
							Layout.scrollX = -getWidth();
							initialized = true;
							if (soundMode == 1) {
								soundPlayer.stop(1);
								soundPlayer.play(1);
							}
							moveDelay = 3;
						}
						break;
					case RIGHT:
					case '6':
						// Hard mode has fewer pages, so the last page index is totalPages - 1.
						byte totalPages = hardMode ? alternatePageCount
								: defaultPageCount;
						if (!introDone) {
							if (introDone) {
								if (level.isUnlocked(0 + 10 * idleState)) {
									introDone = false;
									animStep = 0;
								}
							} else if (animStep != 9) {
								if (level.isUnlocked(10 * idleState + (animStep + 1)))
									animStep++;
							}
						}
						if (introDone && (int) Layout.scrollX == 0
								&& idleState < totalPages - 1) {
							idleState++;
							Layout.scrollX = getWidth();
							initialized = true;
							if (soundMode == 1) {
								soundPlayer.stop(1);
								soundPlayer.play(1);
							}
							moveDelay = 3;
						}
						break;
					case FIRE:
					case '5':
						if (!introDone) {
							cellSelected = true;
							// cellFilled has 10 entries, one per row, so animStep must stay in
							// 0..9.
							cellFilled[animStep] = true;
						}
						break;
					}
					if (keyCode == SoftKeys.selectKey(this) && !introDone) {
						cellSelected = true;
						cellFilled[animStep] = true;
					}
					break;
				case 5:
					switch (currentAction) {
					case UP:
					case '2':
						// The cursor wraps over 0..3, matching the four entries of buttonPressed.
						if (menuIndex2 != 0)
							menuIndex2--;
						else
							menuIndex2 = 3;
						break;
					case DOWN:
					case '8':
						if (menuIndex2 != 3)
							menuIndex2++;
						else
							menuIndex2 = 0;
						break;
					case FIRE:
					case '5':
						buttonPressed[menuIndex2] = true;
						break;
					}
					if (keyCode == SoftKeys.selectKey(this)) {
						buttonPressed[menuIndex2] = true;
					}
					if (keyCode == SoftKeys.backKey(this)) {
						paused = true;
					}
					break;
				case 6:
					if (keyCode == SoftKeys.backKey(this) && !boardActive && !animating2) {
						held = true;
						// Each back press here builds a new sheet and a new set of buttons,
						// replacing the previous ones.
						menuSheet = new SpriteSheet();
						menuSheet.load(SpriteSheet.readResource("/menugt.GT"), true);
						cursorTiles = new SpriteBank(menuSheet);
						boardSprite1 = new Button(menuSheet, 8);
						boardSprite2 = new Button(menuSheet, 10);
						backButton = new Button(menuSheet, 9);
						boardSprite4 = new Button(menuSheet, 11);
						boardSprite5 = new Button(menuSheet, 8);
						boardSprite6 = new Button(menuSheet, 10);
						boardSprite7 = new Button(menuSheet, 9);
						boardSprite8 = new Button(menuSheet, 11);
					}
					break;
				case 7:
					if (!bonusLevel) {
						// Two or three choices are offered depending on autoAdvance.
						// buttonSelected2 holds three entries, enough for the larger case.
						int maxChoice = autoAdvance ? 2 : 1;
						switch (currentAction) {
						case UP:
						case '2':
							if (focusedButton != 0)
								focusedButton--;
							else
								focusedButton = (byte) maxChoice;
							break;
						case DOWN:
						case '8':
							if (focusedButton != maxChoice)
								focusedButton++;
							else
								focusedButton = 0;
							break;
						case FIRE:
						case '5':
							buttonSelected2[focusedButton] = true;
							break;
						}
						if (keyCode == SoftKeys.selectKey(this)) {
							buttonSelected2[focusedButton] = true;
						}
					}
					break;
				case 9:
					switch (currentAction) {
					case UP:
					case '2':
						if (menuIndex != 0)
							menuIndex--;
						else
							menuIndex = 1;
						break;
					case DOWN:
					case '8':
						if (menuIndex != 1)
							menuIndex++;
						else
							menuIndex = 0;
						break;
					}
					break;
				case 11:
					switch (currentAction) {
					case UP:
					case '2':
						if (choiceCursor != 0)
							choiceCursor--;
						else
							choiceCursor = 1;
						break;
					case DOWN:
					case '8':
						if (choiceCursor != 1)
							choiceCursor++;
						else
							choiceCursor = 0;
						break;
					case FIRE:
					case '5':
						// Screens 11 and 14 share buttonSelected but keep separate cursors.
						buttonSelected[choiceCursor] = true;
						break;
					}
					if (keyCode == SoftKeys.selectKey(this)) {
						buttonSelected[choiceCursor] = true;
					}
					break;
				case 14:
					switch (currentAction) {
					case UP:
					case '2':
						if (choiceCursorB != 0)
							choiceCursorB--;
						else
							choiceCursorB = 1;
						break;
					case DOWN:
					case '8':
						if (choiceCursorB != 1)
							choiceCursorB++;
						else
							choiceCursorB = 0;
						break;
					case FIRE:
					case '5':
						buttonSelected[choiceCursorB] = true;
						break;
					}
					if (keyCode == SoftKeys.selectKey(this)) {
						buttonSelected[choiceCursorB] = true;
					}
				}
				// These flags are set on every screen, in addition to any per-screen handling
				// above.
				if (keyCode == SoftKeys.selectKey(this)) {
					inputLocked2 = true;
				}
				if (keyCode == SoftKeys.backKey(this)) {
					cancelPressed = true;
				}
			}
		}
	}

	public final void run() {
		for (;;) {
			// platform must be set before this thread starts, because compareTo is called on it
			// every frame.
			if (platform.compareTo("nokia") == 0
					&& System.currentTimeMillis() - lastResetTime > 10000L) {
				lastResetTime = System.currentTimeMillis();
			}
			long frameStart = System.currentTimeMillis();
			// Frames are paced from the start of the wait, so the time spent painting is added on
			// top of frameDelay. Short sleeps keep the loop responsive to a changed delay.
			while (System.currentTimeMillis() - frameStart < Layout.frameDelay) {
				try {
					Thread.sleep(1L);
				} catch (Exception exception) {
				}
			}
			repaint();
		}
	}
}
