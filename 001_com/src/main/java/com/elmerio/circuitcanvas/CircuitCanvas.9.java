package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;

import unnamed.AnimatedSprite;
import unnamed.FontData;
import unnamed.GameConfig;
import unnamed.GlyphTable;

/**
 * Touch canvas. pointerPressed only raises flags from touches and never clears any of them.
 */
public final class CircuitCanvas extends Canvas implements Runnable {
	// Blocks all screen-specific touch input while set
	boolean inputLocked = false;
	private boolean selectPressed = false;
	private boolean stateFlag = false;
	private byte stepValue = 1;
	// Selects altPageCount instead of defaultShift as the page offset
	boolean useAltGrid = false;
	private boolean canStart = false;
	private boolean allowExtra = false;
	private boolean optionFlag = false;
	// Bottom-left corner touched
	private boolean helpClosed = false;
	// Bottom-right corner touched
	private boolean backPressed2 = false;
	private boolean cellChosen = false;
	private int cellWidth;
	private int cellHeight;
	private int buttonWidth;
	private int boardOffsetX;
	private byte currentLevelIndex = 0;
	private byte defaultShift = 5;
	private byte altPageCount = 3;
	private int animStep = 0;
	private FontData fontData;
	private GlyphTable glyphTable;
	private FontData gameData;
	private GlyphTable gameGlyphs;
	private AnimatedSprite cardSprites;
	private AnimatedSprite iconSprites;
	private AnimatedSprite buttonSprites;
	private AnimatedSprite backButtons;
	private int cursorRow;
	private int cursorCol;
	private boolean dialogOpen;
	private boolean cellSelected;
	private boolean cellConfirmed;
	private boolean exitRequested;
	boolean cellTouched;
	// Blocks all screen-specific touch input while set
	private boolean inMenu = false;
	private boolean menuRequested = false;
	private int gridRows;
	private int cols;
	private int gridX;
	private boolean animating = false;
	private int[][] cellPositions = new int[10][2];
	private boolean[] cellRevealed = new boolean[10];
	private int[][] buttonPositions = new int[4][2];
	private int[][] actionButtons = new int[4][2];
	private int[][] buttonPositions2 = new int[3][2];
	private int[][] menuPositions = new int[2][2];
	private int[][] arrowCells = {{0, 0}, {0, 0}};
	private boolean[] menuSelected = new boolean[2];
	private boolean[] arrowEnabled = {false, false, false, false};
	private boolean[] buttonClicked = {false, false, false, false};
	private boolean[] buttonPressed = {false, false, false};
	private int lastTouchX;
	private byte previousScreen;
	private int lastCellIndex = 0;
	private boolean arrowActive = false;
	private boolean choiceLocked = false;

	/**
	 * Screen hit tests run only when no transition is pending and neither lock is set. The corner
	 * tests at the end run even when a lock is set.
	 */
	protected final void pointerPressed(int x, int y) {
		// Both inputLocked and inMenu must be false, and transition must be 0, for the screen
		// switch to run.
		if ((int) GameConfig.transition != 0 || this.inputLocked || this.inMenu) {
			// screen-specific input is ignored
		} else {
			switch (GameConfig.screenId) {
					case 3 : {
							final int touchX = x;
							final int touchY = y;
						// Menu buttons react only while animStep is 0.
						if (this.animStep == 0) {
							int bi = 0;
							while (bi < this.buttonPositions.length) {
								// The hit box spans buttonW horizontally but runs from half
								// buttonH above the centre to a full buttonH below it. With centre
								// (100,50) and size 40x20, x 81..119 and y 41..69 hit. All bounds
								// are exclusive.
								if (touchX > this.buttonPositions[bi][0] - (GameConfig.buttonW >> 1)
										&& touchX < this.buttonPositions[bi][0] + (GameConfig.buttonW >> 1)
										&& touchY > this.buttonPositions[bi][1] - (GameConfig.buttonH >> 1)
										&& touchY < this.buttonPositions[bi][1] + GameConfig.buttonH) {
									// Overlapping boxes can set several flags from one touch.
									this.arrowEnabled[bi] = true;
								}
								bi++;
							}
							// Bottom right

							if (touchX > this.getWidth() - (GameConfig.cornerW + 5)
									&& touchX < this.getWidth()
									&& touchY > this.getHeight() - (GameConfig.cornerH + 5)
									&& touchY < this.getHeight()) {
								this.selectPressed = true;
							}
						}
						break;
					}
					case 4 : {
						// Bottom right

							final int my = y;
							final int mx = x;
						if (mx > this.getWidth() - (GameConfig.cornerW + 5) && mx < this.getWidth()
								&& my > this.getHeight() - (GameConfig.cornerH + 5)
								&& my < this.getHeight() && !this.dialogOpen) {
							this.exitRequested = true;
							GameConfig.transition = 0;
						}
						// Recorded for every touch on this screen, hit or not.
						this.lastTouchX = mx;
						// The page offset is in whole screen widths.
						final int view = (this.useAltGrid) ? (int) this.altPageCount : (int) this.defaultShift;
						int dim5 = 0;
						// Only the cell under the current touch may stay revealed.
						while (dim5 < this.cellRevealed.length) {
							this.cellRevealed[dim5] = false;
							dim5++;
						}
						// Cells are laid out over several screen-wide pages
						dim5 = 0;
						while (dim5 < this.cellPositions.length) {
							// Touch x is moved into board space. With width 240, view 5, viewShift
							// 10 and mx 50, the tested x is 1240.
							if (mx - GameConfig.viewShift
									+ view * this.getWidth() > this.cellPositions[dim5][0]
									&& mx - GameConfig.viewShift
											+ view * this.getWidth() < this.cellPositions[dim5][0] + this.cellWidth
									&& my > this.cellPositions[dim5][1]
									&& my < this.cellPositions[dim5][1] + this.cellHeight) {
								this.previousScreen = this.currentLevelIndex;
								this.cellChosen = true;
								this.cellRevealed[dim5] = true;
								// If cells overlap, the last match in array order wins.
								this.lastCellIndex = dim5;
							}
							dim5++;
						}
						int dim6 = 0;
						while (dim6 < this.arrowCells.length) {
							// Arrows use buttonWidth across and boardOffsetX down, both halved
							// around the centre.
							if (mx > this.arrowCells[dim6][0] - (this.buttonWidth >> 1)
									&& mx < this.arrowCells[dim6][0] + (this.buttonWidth >> 1)
									&& my > this.arrowCells[dim6][1] - (this.boardOffsetX >> 1)
									&& my < this.arrowCells[dim6][1] + (this.boardOffsetX >> 1)) {
								this.arrowActive = true;
							}
							dim6++;
						}
						break;
					}
					case 5 : {
						int bi = 0;
						while (bi < this.actionButtons.length) {
							if (x > this.actionButtons[bi][0] - (GameConfig.smallW >> 1)
									&& x < this.actionButtons[bi][0] + (GameConfig.smallW >> 1)
									&& y > this.actionButtons[bi][1] - (GameConfig.smallH >> 1)
									&& y < this.actionButtons[bi][1] + GameConfig.smallH) {
								this.buttonClicked[bi] = true;
							}
							bi++;
						}
						if (x > this.getWidth() - (GameConfig.cornerW + 5) && x < this.getWidth()
								&& y > this.getHeight() - (GameConfig.cornerH + 5)
								&& y < this.getHeight()) {
							this.selectPressed = true;
						}
						break;
					}
					case 6 : {
						// Bottom right

							final int my = y;
							final int mx = x;
						// This corner box has no 5-pixel margin, unlike the other screens.
						if (mx > this.getWidth() - GameConfig.cornerW && mx < this.getWidth()
								&& my > this.getHeight() - GameConfig.cornerH && my < this.getHeight()
								&& !this.dialogOpen && !this.canStart && !this.animating) {
							// Blocked while a dialog is open, the game can start or an animation
							// runs.
							this.menuRequested = true;
							this.exitRequested = true;
							// Menu graphics are loaded here, inside the touch handler, before the
							// screen changes.
							this.gameData = new FontData();
							this.gameData
									.load(FontData.readResource("/menugt.GT"), true);
							this.gameGlyphs = new GlyphTable(this.gameData);
							this.cardSprites = new AnimatedSprite(this.gameData, 14);
							this.iconSprites = new AnimatedSprite(this.gameData, 14);
							this.buttonSprites = new AnimatedSprite(this.gameData, 18);
							this.backButtons = new AnimatedSprite(this.gameData, 18);
						}
						// Grid of 40-pixel cells
						if (!this.animating && !this.canStart && mx > this.gridX
								&& mx < this.cols * 40 + this.gridX
								&& my < this.gridRows * 40 + GameConfig.gridTop) {
							// Integer division picks the cell. With gridX 20 and mx 105, the
							// column is 85/40 = 2. y has no lower bound here, only the upper one.
							this.cursorCol = (mx - this.gridX) / 40;
							this.cursorRow = (my - GameConfig.gridTop) / 40;
							this.cellConfirmed = false;
							this.cellSelected = true;
							// A new touch clears any earlier confirmation of the cursor cell.
							this.cellTouched = true;
						}
						break;
					}
					case 7 : {
						// With allowExtra set, all three buttons respond even if choiceLocked is
						// set.
						if (this.allowExtra) {
							int bi = 0;
							while (bi < this.buttonPressed.length) {
								if (x > this.buttonPositions2[bi][0] - (GameConfig.smallW >> 1)
										&& x < this.buttonPositions2[bi][0] + (GameConfig.smallW >> 1)
										&& y > this.buttonPositions2[bi][1] - (GameConfig.smallH >> 1)
										&& y < this.buttonPositions2[bi][1] + GameConfig.smallH) {
									this.buttonPressed[bi] = true;
								}
								bi++;
							}
						}
						// Without the extra button, the last one is not checked
						else {
							// choiceLocked blocks the two remaining buttons.
							if (!this.choiceLocked) {
								int bi = 0;
								while (bi < this.buttonPressed.length - 1) {
									if (x > this.buttonPositions2[bi][0] - (GameConfig.smallW >> 1)
											&& x < this.buttonPositions2[bi][0] + (GameConfig.smallW >> 1)
											&& y > this.buttonPositions2[bi][1] - (GameConfig.smallH >> 1)
											&& y < this.buttonPositions2[bi][1] + GameConfig.smallH) {
										this.buttonPressed[bi] = true;
									}
									bi++;
								}
							}
						}
						break;
					}
					case 9 : {
						int bi = 0;
						// Uses the same small-button hit rule as screens 11 and 14.
						while (bi < this.menuPositions.length) {
							if (x > this.menuPositions[bi][0] - (GameConfig.smallW >> 1)
									&& x < this.menuPositions[bi][0] + (GameConfig.smallW >> 1)
									&& y > this.menuPositions[bi][1] - (GameConfig.smallH >> 1)
									&& y < this.menuPositions[bi][1] + GameConfig.smallH) {
								this.menuSelected[bi] = true;
							}
							bi++;
						}
						break;
					}
					case 11 : {
						int bi = 0;
						while (bi < this.menuPositions.length) {
							if (x > this.menuPositions[bi][0] - (GameConfig.smallW >> 1)
									&& x < this.menuPositions[bi][0] + (GameConfig.smallW >> 1)
									&& y > this.menuPositions[bi][1] - (GameConfig.smallH >> 1)
									&& y < this.menuPositions[bi][1] + GameConfig.smallH) {
								this.menuSelected[bi] = true;
							}
							bi++;
						}
						break;
					}
					case 13 :
						// Bottom right
						if (x > this.getWidth() - (GameConfig.cornerW + 5)
								&& x < this.getWidth()
								&& y > this.getHeight() - (GameConfig.cornerH + 5)
								&& y < this.getHeight()) {
							this.backPressed2 = true;
						}
						// Bottom-left corner box, mirroring the bottom-right one.
						if (x > 0 && x < GameConfig.cornerW + 5
								&& y > this.getHeight() - (GameConfig.cornerH + 5)
								&& y < this.getHeight()) {
							this.helpClosed = true;
						}
						break;
					case 14 : {
						int i6 = 0;
						while (i6 < this.menuPositions.length) {
							if (x > this.menuPositions[i6][0] - (GameConfig.smallW >> 1)
									&& x < this.menuPositions[i6][0] + (GameConfig.smallW >> 1)
									&& y > this.menuPositions[i6][1] - (GameConfig.smallH >> 1)
									&& y < this.menuPositions[i6][1] + GameConfig.smallH) {
								this.menuSelected[i6] = true;
							}
							i6++;
						}
						break;
					}
					case 16 :
						if (x > this.getWidth() - (GameConfig.cornerW + 5) && x < this.getWidth()
								&& y > this.getHeight() - (GameConfig.cornerH + 5)
								&& y < this.getHeight()) {
							this.backPressed2 = true;
						}
						if (x > 0 && x < GameConfig.cornerW + 5 && y > this.getHeight()
								- (GameConfig.cornerH + 5) && y < this.getHeight()) {
							this.helpClosed = true;
						}
						break;
					default :
						break;
			}
		}
		// Corner buttons are checked on every screen
		if (x > this.getWidth() - (GameConfig.cornerW + 5) && x < this.getWidth()
				&& y > this.getHeight() - (GameConfig.cornerH + 5) && y < this.getHeight()) {
			// The box covers the last cornerW+5 pixels, exclusive of both ends. With width 240 and
			// cornerW 30, x 206..239 hits.
			this.backPressed2 = true;
		}
		// Bottom-left counterpart; x 0 itself never hits.
		if (x > 0 && x < GameConfig.cornerW + 5 && y > this.getHeight()
				- (GameConfig.cornerH + 5) && y < this.getHeight()) {
			this.helpClosed = true;
		}
	}
}
