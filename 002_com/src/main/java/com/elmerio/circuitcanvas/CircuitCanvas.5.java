package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BitmapFont;
import unnamed.Layout;
import unnamed.SoundPlayer;
import unnamed.SpriteBank;
import unnamed.SpriteSheet;

/**
 * Game canvas. This part draws the level result screen and the soft key icons for each
 * Layout.screenState.
 */
public final class CircuitCanvas extends Canvas implements Runnable {

	/**
	 * Splits levelIndex into zones for the zone completion message.
	 */
	private static final int SHORT_LEVELS = 10;

	boolean busy = false;

	private int[][] bounds = new int[1][2];

	private boolean loaded = false;

	// SOUND SETTING
	private static byte soundMode;

	// AUDIO DEFAULT
	private SoundPlayer soundPlayer;
   
	// AUDIO FOR CIRCUIT GAME
	private SoundPlayer circuit;

	boolean hardMode = false;

	private boolean boardActive = false;

	private boolean autoAdvance = false;
	private boolean endingPending = false;
	private boolean complete = false;
	private boolean inputLocked2 = false;
	private boolean cancelPressed = false;
	private boolean completionSoundPlayed = false;
	private boolean bonusActive = false;

	// SOFT KEY ICONS
	private SpriteBank boardTiles;

	// BITMAP FONT - TITLE / MAIN REFERENCE
	private BitmapFont titleFont = null;
	// BITMAP FONT - FOR HIGHLIGHT
	private BitmapFont shadowFont = null;

	// MENU SHEET
	private SpriteSheet menuSheet;
	// CURSOR TILES
	private SpriteBank cursorTiles;

	// MENU ASSETS / IMAGES
	private Image titleImage;
	private Image backgroundImage;
	private Image frameImage;
	private Image buttonImage;

	// CURRENT LEVEL INDEX
	int levelIndex;

	// MENU UTILITY FLAGS
	private boolean needRepaint;
	boolean continueLocked;
	boolean drawPending;
	private boolean inTransition = false;
	private boolean clearScreen = false;
	private boolean inputLocked = false;
	private boolean animating2 = false;

	// POINTS OF BUTTONS
	private int[][] buttonPoints = new int[3][2];

	// BUTTONS SELECTION STATE
	private boolean[] buttonSelected2 = {false, false, false};

	private byte animStep = 0;

	// CURRENT FOCUSED BUTTON - ( 0-2 )
	private byte focusedButton = 0;

	private boolean debugMode = false;

	private boolean saveRequested = false;
	
	private boolean bonusLevel = false;

	/**
	 * Draws the result frame, the title and the buttons. During a transition it instead runs the
	 * transition and acts on a selected button.
	 */
	private void drawLevelResult(Graphics g) {
		if (!inTransition) {
			final int centerX = getWidth() >> 1;
			int rowSpacing = menuSheet.frameWidth(cursorTiles.getCell(7).getFrameIndex());
			int headerFrame = cursorTiles.getCell(7).getFrameIndex();
			int startY = Layout.topMargin + (menuSheet.frameHeight(headerFrame) >> 1);
			// Frame pieces sit half of cell 7's frame width either side of the centre. A width of
			// 240 and a frame width of 200 give x 20 and 220.
			int leftX = centerX - (rowSpacing >> 1);
			int rightX = centerX + (rowSpacing >> 1);
			cursorTiles.getCell(7).draw(g, leftX, startY, 0, false);
			cursorTiles.getCell(7).draw(g, rightX, startY, 1, false);
			int segmentTop = Layout.topMargin + menuSheet.frameHeight(headerFrame);
			startY = segmentTop + (menuSheet.frameHeight(cursorTiles.getCell(26).getFrameIndex()) >> 1);
			cursorTiles.getCell(26).draw(g, leftX, startY, 0, false);
			cursorTiles.getCell(26).draw(g, rightX, startY, 1, false);
			segmentTop = Layout.topMargin + menuSheet.frameHeight(headerFrame) + (menuSheet.frameHeight(cursorTiles.getCell(26).getFrameIndex()) >> 1) * 3;
			startY = segmentTop;
			cursorTiles.getCell(26).draw(g, leftX, startY, 0, false);
			cursorTiles.getCell(26).draw(g, rightX, startY, 1, false);
			segmentTop = Layout.topMargin + (menuSheet.frameHeight(headerFrame) >> 1) * 3 + (menuSheet.frameHeight(cursorTiles.getCell(26).getFrameIndex())) * 2;
			startY = segmentTop;
			cursorTiles.getCell(7).draw(g, leftX, startY, 2, false);
			cursorTiles.getCell(7).draw(g, rightX, startY, 3, false);
			int item = menuSheet.frameHeight(cursorTiles.getCell(17).getFrameIndex());
			int areaWidth = getWidth();
			int areaHeight = getHeight();
			final int rowSpacing2 = item << 1;
			if (autoAdvance) {
				// The flag limits sound 4 to one play although this runs on every paint. It stays
				// set until cleared, so later result screens stay silent until then.
				if (soundMode == 1 && !completionSoundPlayed) {
					circuit.load(4);
					circuit.play(4);
					completionSoundPlayed = true;
				}
				// Three buttons sit two button heights apart, starting one spacing above the
				// centre. A height of 320 and a button height of 20 give rows at 120, 160 and 200.
				int drawY = (areaHeight >> 1) - rowSpacing2;
				int titleHeight = titleFont.lineHeight();
				int titleTopMargin = titleHeight >> 1;
				// Hard mode with saveRequested shows a zone message on every tenth level.
				// levelIndex 20 gives zoneNumber 2 and "Zone 02 Completed!". levelIndex 0 also
				// passes this test.
				if (levelIndex % SHORT_LEVELS == 0 && hardMode && saveRequested) {
					int zoneNumber = levelIndex / SHORT_LEVELS;
					StringBuffer sb = new StringBuffer();
					sb.append("Zone 0");
					sb.append(zoneNumber);
					sb.append(" Completed!");
					titleFont.drawString(g, sb.toString(), areaWidth >> 1, Layout.topMargin + titleTopMargin, 1);
				} else {
					titleFont.drawString(g, "Level Completed!", areaWidth >> 1, Layout.topMargin + titleTopMargin, 1);
				}
				for (int i = 0; i < 3; ++i) {
					int x = areaWidth >> 1;
					int y = drawY + i * rowSpacing2;
					buttonPoints[i][0] = x;
					buttonPoints[i][1] = y;
					cursorTiles.getCell(17).draw(g, buttonPoints[i][0], buttonPoints[i][1], 0, false);
					switch (i) {
						case 0:
							// Labels sit half a line plus 3 pixels above the button's row.
							int ry = buttonPoints[i][1] - titleTopMargin - 3;
							int rx = buttonPoints[i][0];
							titleFont.drawString(g, "Next", rx, ry, 1);
							// While inputLocked, the pressed button keeps its highlight.
							if (buttonSelected2[i] && inputLocked) {
								shadowFont.drawString(g, "Next", rx, ry, 1);
							}
							break;
						case 1:
							ry = buttonPoints[i][1] - titleTopMargin - 3;
							rx = buttonPoints[i][0];
							titleFont.drawString(g, "Replay", rx, ry, 1);
							if (buttonSelected2[i] && inputLocked) {
								shadowFont.drawString(g, "Replay", rx, ry, 1);
							}
							break;
						case 2:
							ry = buttonPoints[i][1] - titleTopMargin - 3;
							rx = buttonPoints[i][0];
							titleFont.drawString(g, "Levels", rx, ry, 1);
							if (buttonSelected2[i] && inputLocked) {
								shadowFont.drawString(g, "Levels", rx, ry, 1);
							}
							break;
					}
				}
				// With input locked the focus highlight is skipped, so only the pressed button
				// shows.
				if (inputLocked) {
					return;
				}
				switch (focusedButton) {
					case 0:
						int ry = buttonPoints[focusedButton][1] - titleTopMargin - 3;
						int rx = buttonPoints[focusedButton][0];
						shadowFont.drawString(g, "Next", rx, ry, 1);
						break;
					case 1:
						ry = buttonPoints[focusedButton][1] - titleTopMargin - 3;
						rx = buttonPoints[focusedButton][0];
						shadowFont.drawString(g, "Replay", rx, ry, 1);
						break;
					case 2:
						ry = buttonPoints[focusedButton][1] - titleTopMargin - 3;
						rx = buttonPoints[focusedButton][0];
						shadowFont.drawString(g, "Levels", rx, ry, 1);
						break;
				}
			} else {
				// bonusActive limits sound 5 to one play in the same way.
				if (soundMode == 1 && !bonusActive) {
					circuit.load(5);
					circuit.play(5);
					bonusActive = true;
				}
				int titleHeight = titleFont.lineHeight();
				int titleTopMargin = titleHeight >> 1;
				// Two buttons are centred instead. A height of 320 and a spacing of 40 give rows
				// at 140 and 180.
				int drawY = (areaHeight >> 1) - (rowSpacing2 >> 1);
				if (endingPending) {
					if (hardMode) {
						if (bonusLevel) {
							titleFont.drawString(g, "Time Hunt", areaWidth >> 1, Layout.topMargin + titleTopMargin, 1);
							titleFont.drawString(g, "Completed!", areaWidth >> 1, Layout.topMargin + titleTopMargin + titleHeight, 1);
							titleFont.drawString(g, "There aren't too many people in the world who get to read this text. Be proud!", Layout.sideMargin - 5, Layout.topMargin + titleHeight * 5, getWidth() - (Layout.sideMargin << 1) - 5, getHeight(), 1);
						} else {
							titleFont.drawString(g, "Level Completed!", areaWidth >> 1, Layout.topMargin + titleTopMargin, 1);
						}
					} else {
						titleFont.drawString(g, "Level Completed!", areaWidth >> 1, Layout.topMargin + titleTopMargin, 1);
					}
				} else {
					titleFont.drawString(g, "Level Failed!", areaWidth >> 1, Layout.topMargin + titleTopMargin, 1);
				}
				// A bonus level shows only its message. No buttons are drawn or stored in
				// buttonPoints.
				if (!bonusLevel) {
					for (int i = 0; i < 2; ++i) {
						int x = areaWidth >> 1;
						int y = drawY + i * rowSpacing2;
						buttonPoints[i][0] = x;
						buttonPoints[i][1] = y;
						cursorTiles.getCell(17).draw(g, buttonPoints[i][0], buttonPoints[i][1], 0, false);
						switch (i) {
							case 0:
								int ry = buttonPoints[i][1] - titleTopMargin - 3;
								int rx = buttonPoints[i][0];
								titleFont.drawString(g, "Replay", rx, ry, 1);
								if (buttonSelected2[i] && inputLocked) {
									shadowFont.drawString(g, "Replay", rx, ry, 1);
								}
								break;
							case 1:
								ry = buttonPoints[i][1] - titleTopMargin - 3;
								rx = buttonPoints[i][0];
								titleFont.drawString(g, "Levels", rx, ry, 1);
								if (buttonSelected2[i] && inputLocked) {
									shadowFont.drawString(g, "Levels", rx, ry, 1);
								}
								break;
						}
					}
					// Only focus values 0 and 1 exist here, so focusedButton 2 draws no highlight.
					if (!inputLocked) {
						switch (focusedButton) {
							case 0:
								int ry = buttonPoints[focusedButton][1] - titleTopMargin - 3;
								int rx = buttonPoints[focusedButton][0];
								shadowFont.drawString(g, "Replay", rx, ry, 1);
								break;
							case 1:
								ry = buttonPoints[focusedButton][1] - titleTopMargin - 3;
								rx = buttonPoints[focusedButton][0];
								shadowFont.drawString(g, "Levels", rx, ry, 1);
								break;
						}
					}
				}
			}

		} else {
			if (!busy) {
				drawTransition(g, clearScreen);
			}
			// This runs in the inTransition branch, so it acts only once something, such as
			// drawTransition, has cleared inTransition while clearScreen stays false.
			if (!clearScreen && !inTransition) {
				// Acts on the chosen result button
				int amount;
				// With autoAdvance the buttons are Next, Replay and Levels. Otherwise only Replay
				// and Levels exist, so index 0 is Replay and index 1 is Levels.
				if (autoAdvance) {
					amount = buttonSelected2.length;
				} else {
					amount = buttonSelected2.length - 1;
				}
				for (int j = 0; j < amount; j++) {
					if (buttonSelected2[j]) {
						switch (j) {
							case 0:
								// Next sets drawPending and clears needRepaint before moving to
								// state 6. While continueLocked is set the press is ignored and
								// its flag stays set, so it is checked again on the next paint.
								if (autoAdvance && !continueLocked) {
									needRepaint = false;
									drawPending = true;
									continueLocked = false;
									buttonSelected2[j] = false;
									soundPlayer.queue(0);
									Layout.screenState = 6;
								} else {
									if (!continueLocked) {
										continueLocked = false;
										buttonSelected2[j] = false;
										soundPlayer.queue(0);
										Layout.screenState = 6;
									}
								}
								break;
							// Replay with autoAdvance goes to state 6. Otherwise, including Replay
							// while continueLocked is set, this goes to state 4 with animStep
							// reset, as index 2 does.
							case 1:
								if (autoAdvance && !continueLocked) {
									continueLocked = false;
									buttonSelected2[j] = false;
									soundPlayer.queue(0);
									Layout.screenState = 6;
								} else {
									Layout.screenState = 4;
									animStep = 0;
									buttonSelected2[j] = false;
								}
								break;
							case 2:
								Layout.screenState = 4;
								animStep = 0;
								buttonSelected2[j] = false;
								break;
						}
						// Focus returns to the first button after any selected entry, even one
						// ignored while continueLocked.
						focusedButton = 0;
					}
				}
			}
		}
	}

	// Draws the soft key icons for the current screen state
	private void drawSoftKeys(Graphics g) {
		
		// Right icons are drawn at width - 20, height - 20, and left ones at x 20. At 240x320 the
		// right icon sits at 220, 300. A pressed overlay goes over the base icon: cancelPressed
		// for the right key, inputLocked2 for the left.
		switch (Layout.screenState) {
			case 3:
				// soundMode picks the right icon. Values other than 0 and 1 draw none.
				switch (soundMode) {
					case 0:
						boardTiles.getCell(17).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
						if (cancelPressed) {
							boardTiles.getCell(18).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
						}
						break;
					case 1:
						boardTiles.getCell(15).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
						if (cancelPressed) {
							boardTiles.getCell(16).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
						}
						break;
				}
				if (!inputLocked) {
					boardTiles.getCell(13).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (inputLocked2) {
						boardTiles.getCell(14).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
				}
			break;
			case 4:
				boardTiles.getCell(6).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
				if (cancelPressed) {
					boardTiles.getCell(9).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
				}
				if (!inputLocked) {
					boardTiles.getCell(13).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (inputLocked2) {
						boardTiles.getCell(14).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
				}
			break;
			case 5:
				if (!inputLocked) {
					boardTiles.getCell(13).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (inputLocked2) {
						boardTiles.getCell(14).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
				}
				switch (soundMode) {
					case 0:
						boardTiles.getCell(17).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
						if (cancelPressed) {
							boardTiles.getCell(18).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
						}
						break;
					case 1:
						boardTiles.getCell(15).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
						if (cancelPressed) {
							boardTiles.getCell(16).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
						}
						break;
				}
			break;
			case 6:
				// The right icon shows only when the board is neither active nor animating. On an
				// active board cell 6 sits left once loaded, and right before that.
				if (!boardActive && !animating2) {
					boardTiles.getCell(7).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
					if (cancelPressed) {
						boardTiles.getCell(11).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
					}
				}
				if (boardActive) {
					if (loaded) {
						boardTiles.getCell(6).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
						if (inputLocked2) {
							boardTiles.getCell(9).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
						}
					} else {
						boardTiles.getCell(6).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
						if (cancelPressed) {
							boardTiles.getCell(9).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
						}
					}
				}
			break;
			case 7:
				// A hard-mode bonus level shows cell 6 on the left, even while inputLocked.
				if (hardMode && bonusLevel) {
					boardTiles.getCell(6).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (inputLocked2) {
						boardTiles.getCell(9).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
				} else {
					if (!inputLocked) {
						boardTiles.getCell(13).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
						if (inputLocked2) {
							boardTiles.getCell(14).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
						}
					}
				}
			break;
			case 8:
				boardTiles.getCell(6).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
				if (cancelPressed) {
					boardTiles.getCell(9).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
				}
			break;
			case 9:
				if (!inputLocked) {
					boardTiles.getCell(13).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (inputLocked2) {
						boardTiles.getCell(14).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
				}
				boardTiles.getCell(8).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
				if (cancelPressed) {
					boardTiles.getCell(10).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
				}
			break;
			case 10:
				// Without complete, only the left icon is drawn.
				if (complete) {
					boardTiles.getCell(6).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (inputLocked2) {
						boardTiles.getCell(9).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
					boardTiles.getCell(6).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
					if (cancelPressed) {
						boardTiles.getCell(9).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
					}
				} else {
					boardTiles.getCell(6).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (inputLocked2) {
						boardTiles.getCell(9).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
				}
			break;
			case 11:
				if (!inputLocked) {
					boardTiles.getCell(13).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (inputLocked2) {
						boardTiles.getCell(14).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
				}
				boardTiles.getCell(8).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
				if (cancelPressed) {
					boardTiles.getCell(10).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
				}
			break;
			case 12:
				if (debugMode) {
					boardTiles.getCell(6).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (inputLocked2) {
						boardTiles.getCell(9).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
				}
			break;
			// Letters sit half their width plus 2 in from each edge, at height minus line height
			// minus 5. A height of 320 with 12-pixel lines puts them at 303.
			case 13: {
				int softKeyAreaHeight = titleFont.lineHeight();
				int leftspace = (titleFont.stringWidth("Y") >> 1) + 2;
				int softKeyPaddingY = ((getHeight()) - softKeyAreaHeight - 2) - 3;
				titleFont.drawString(g, "Y", leftspace, softKeyPaddingY, 1);
				if (inputLocked2) {
					shadowFont.drawString(g, "Y", leftspace, softKeyPaddingY, 1);
				}
				int rightspace = ((getWidth()) - ((titleFont.stringWidth("N")) >> 1)) - 2;
				titleFont.drawString(g, "N", rightspace, softKeyPaddingY, 1);
				if (cancelPressed) {
					shadowFont.drawString(g, "N", rightspace, softKeyPaddingY, 1);
				}
			break;
			}
			case 14:
				boardTiles.getCell(6).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
				if (cancelPressed) {
					boardTiles.getCell(9).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
				}
				if (!inputLocked) {
					boardTiles.getCell(13).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (inputLocked2) {
						boardTiles.getCell(14).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
				}
			break;
			case 15:
				boardTiles.getCell(6).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
				if (cancelPressed) {
					boardTiles.getCell(9).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
				}
			break;
			case 16:
					titleFont.lineHeight();
					titleFont.stringWidth("YES");
					// Both images take their y from titleImage's height, so the right image shares
					// the left one's row.
					g.drawImage(titleImage, 4, getHeight() - titleImage.getHeight() - 4, 0);
					if (inputLocked2) {
						g.drawImage(frameImage, 4, getHeight() - titleImage.getHeight() - 4, 0);
					}
					titleFont.stringWidth("NO");
					g.drawImage(backgroundImage, (getWidth() - backgroundImage.getWidth() - 4), getHeight() - titleImage.getHeight() - 4, 0);
					if (cancelPressed) {
						g.drawImage(buttonImage, (getWidth() - backgroundImage.getWidth() - 4), getHeight() - titleImage.getHeight() - 4, 0);
					}
			break;
		}
	}
}
