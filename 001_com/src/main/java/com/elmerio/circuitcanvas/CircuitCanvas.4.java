package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameConfig;
import unnamed.SoundPlayer;
import unnamed.BitmapFont;
import unnamed.FontData;
import unnamed.GlyphTable;

/**
 * Canvas that paints the end-of-level result screens and the corner soft-key icons for each game
 * state.
 */
public final class CircuitCanvas extends Canvas implements Runnable {

    private boolean inMenu = false, drawRequested = false, altScoring = false, animating = false;
    boolean inputLocked = false;
    private boolean selectPressed = false, started = false;

    /**
     * Static, so every instance shares it. The value 1 enables the one-shot effects, and
     * paintControlIcons draws an icon only for 0 or 1.
     */
    private static byte soundEnabled;
    private SoundPlayer soundPlayer;
    private SoundPlayer effectPlayer;

    boolean useAltGrid = false;
    private boolean canStart = false, allowExtra = false, animating2 = false, confirmPending = false, helpClosed = false;
    private boolean backPressed2 = false, circuitPowered = false, buttonPressed2 = false;
    private int cellWidth;

    private FontData titleSprite, boardBackground;
    private GlyphTable boardBackgroundOverlay;

    private BitmapFont textFont = null, shadowFont = null;

    private FontData buttonMetrics;

    private GlyphTable menuSprites;

    private Image boardImage, backgroundImage, panelImage, bannerImage;

    /**
     * Button centres as {x, y}, refilled on every result-screen paint. Three rows cover the
     * largest layout (Next, Replay, Levels).
     */
    private int[][] buttonPositions2 = new int[3][2];
    /**
     * One flag per row of buttonPositions2, so the two arrays must keep the same length.
     */
    private boolean[] buttonPressed = {false, false, false};

    int levelIndex;
    private boolean isLoading;

    private byte cellIndex = 0, actionIndex = 0;

    boolean actionLatched;
    boolean cellTouched;
    private boolean canAdvance = false, isZoneComplete = false, choiceLocked = false;

    /**
     * When inMenu is false, this draws a result screen and returns before the dialog code below.
     * Only the inMenu path paints the dialog.
     */
    private void updateOverlay(Graphics graphics) {
        if (!inMenu) {
            int logoY = GameConfig.topMargin;
            int logoFrame = menuSprites.getSprite(9).getFrame();
            // The logo is placed by its centre, so half the frame height is added to the top
            // margin. A margin of 10 and a 40-pixel frame give a centre Y of 30.
            int logoCenterY = logoY + (buttonMetrics.getFrameHeight(logoFrame) >> 1);
            menuSprites.getSprite(9).paint(graphics, getWidth() >> 1, logoCenterY, 0, false);
            // The bottom edge of the logo plus half of sprite 10's height puts sprite 10 directly
            // beneath the logo.
            int introY = logoCenterY + (buttonMetrics.getFrameHeight(logoFrame) >> 1) + (buttonMetrics.getFrameHeight(menuSprites.getSprite(10).getFrame()) >> 1);
            menuSprites.getSprite(10).paint(graphics, getWidth() >> 1, introY, 0, false);
            // Each button row is two sprite-8 frame heights tall. A 30-pixel frame gives rows 60
            // pixels apart.
            int buttonHeight = buttonMetrics.getFrameHeight(menuSprites.getSprite(8).getFrame()) << 1;
            // Without allowExtra the screen has two buttons (Replay, Levels). With it, the
            // three-button layout further down is used.
            if (!allowExtra) {
                // The flag is set once the sound has played, so later repaints of the same screen
                // don't restart effect 5.
                if (soundEnabled == 1 && !buttonPressed2) {
                    effectPlayer.load(5);
                    effectPlayer.play(5);
                    buttonPressed2 = true;
                }
                int menuTitleY = textFont.getHeight();
                // This centres the two buttons vertically. A height of 320 and a row of 60 give a
                // first row at 130 and a second at 190.
                int menuStartY = (getHeight() >> 1) - (buttonHeight >> 1);
                if (animating2) {
                    if (useAltGrid) {
                        if (choiceLocked) {
                            textFont.drawString(graphics, "Time Hunt", getWidth() >> 1, GameConfig.topMargin + (menuTitleY >> 1), 1);
                            textFont.drawString(graphics, "Completed!", getWidth() >> 1, GameConfig.topMargin + (menuTitleY >> 1) + menuTitleY, 1);
                            textFont.drawWrapped(graphics, "There aren't too many people in the world who get to read this text. Be proud!", GameConfig.sideMargin - 5, GameConfig.topMargin + menuTitleY * 5, getWidth() - (GameConfig.sideMargin << 1) - 5, getHeight(), 1);
                        } else {
                            textFont.drawString(graphics, "Level Completed!", getWidth() >> 1, GameConfig.topMargin + (menuTitleY >> 1), 1);
                        }
                    } else {
                        textFont.drawString(graphics, "Level Completed!", getWidth() >> 1, GameConfig.topMargin + (menuTitleY >> 1), 1);
                    }
                } else {
                    textFont.drawString(graphics, "Level Failed!", getWidth() >> 1, GameConfig.topMargin + (menuTitleY >> 1), 1);
                }
                // With choiceLocked, only the completion text is drawn and no buttons appear.
                if (!choiceLocked) {
                    for (int i = 0; i < 2; i++) {
                        buttonPositions2[i][0] = getWidth() >> 1;
                        buttonPositions2[i][1] = menuStartY + i * buttonHeight;
                        menuSprites.getSprite(8).paint(graphics, buttonPositions2[i][0], buttonPositions2[i][1], 0, false);
                        switch (i) {
                            case 0:
                                // The label is drawn half a text height plus 3 pixels above the
                                // button centre.
                                textFont.drawString(graphics, "Replay", buttonPositions2[i][0], buttonPositions2[i][1] - (menuTitleY >> 1) - 3, 1);
                                // In altScoring mode, a pressed button is marked by redrawing its
                                // label in shadowFont. Otherwise the highlight follows actionIndex
                                // below.
                                if (buttonPressed[i] && altScoring) {
                                    shadowFont.drawString(graphics, "Replay", buttonPositions2[i][0], buttonPositions2[i][1] - (menuTitleY >> 1) - 3, 1);
                                    break;
                                }
                                break;
                            case 1:
                                textFont.drawString(graphics, "Levels", buttonPositions2[i][0], buttonPositions2[i][1] - (menuTitleY >> 1) - 3, 1);
                                if (buttonPressed[i] && altScoring) {
                                    shadowFont.drawString(graphics, "Levels", buttonPositions2[i][0], buttonPositions2[i][1] - (menuTitleY >> 1) - 3, 1);
                                    break;
                                }
                                break;
                        }
                    }
                    // This has to run after the loop, because it reads the positions the loop just
                    // stored. An actionIndex other than 0 or 1 draws no highlight.
                    if (!altScoring) {
                        switch (actionIndex) {
                            case 0:
                                shadowFont.drawString(graphics, "Replay", buttonPositions2[actionIndex][0], buttonPositions2[actionIndex][1] - (menuTitleY >> 1) - 3, 1);
                                break;
                            case 1:
                                shadowFont.drawString(graphics, "Levels", buttonPositions2[actionIndex][0], buttonPositions2[actionIndex][1] - (menuTitleY >> 1) - 3, 1);
                                break;
                        }
                    }
                    return;
                }
                return;
            }
            // The same one-shot guard as for effect 5, here for effect 4.
            if (soundEnabled == 1 && !circuitPowered) {
                effectPlayer.load(4);
                effectPlayer.play(4);
                circuitPowered = true;
            }
            // Starting one full row above the centre puts the middle of three buttons at the
            // screen centre. A height of 320 with 60-pixel rows gives 100, 160 and 220.
            int actionButtonStartY = (getHeight() >> 1) - buttonHeight;
            int actionTitleY = textFont.getHeight();
            // The zone message needs all three conditions: a level index that is a multiple of 10,
            // useAltGrid and isZoneComplete. A level index of 30 shows "Zone 03 Completed!".
            if (levelIndex % 10 != 0 || !useAltGrid || !isZoneComplete) {
                textFont.drawString(graphics, "Level Completed!", getWidth() >> 1, GameConfig.topMargin + (actionTitleY >> 1), 1);
            } else {
                textFont.drawString(graphics, "Zone 0" + (levelIndex / 10) + " Completed!", getWidth() >> 1, GameConfig.topMargin + (actionTitleY >> 1), 1);
            }
            for (int i = 0; i < 3; i++) {
                buttonPositions2[i][0] = getWidth() >> 1;
                buttonPositions2[i][1] = actionButtonStartY + i * buttonHeight;
                menuSprites.getSprite(8).paint(graphics, buttonPositions2[i][0], buttonPositions2[i][1], 0, false);
                switch (i) {
                    case 0:
                        textFont.drawString(graphics, "Next", buttonPositions2[i][0], buttonPositions2[i][1] - (actionTitleY >> 1) - 3, 1);
                        if (buttonPressed[i] && altScoring) {
                            shadowFont.drawString(graphics, "Next", buttonPositions2[i][0], buttonPositions2[i][1] - (actionTitleY >> 1) - 3, 1);
                            break;
                        }
                        break;
                    case 1:
                        textFont.drawString(graphics, "Replay", buttonPositions2[i][0], buttonPositions2[i][1] - (actionTitleY >> 1) - 3, 1);
                        if (buttonPressed[i] && altScoring) {
                            shadowFont.drawString(graphics, "Replay", buttonPositions2[i][0], buttonPositions2[i][1] - (actionTitleY >> 1) - 3, 1);
                            break;
                        }
                        break;
                    case 2:
                        textFont.drawString(graphics, "Levels", buttonPositions2[i][0], buttonPositions2[i][1] - (actionTitleY >> 1) - 3, 1);
                        if (buttonPressed[i] && altScoring) {
                            shadowFont.drawString(graphics, "Levels", buttonPositions2[i][0], buttonPositions2[i][1] - (actionTitleY >> 1) - 3, 1);
                            break;
                        }
                        break;
                }
            }
            // Only actionIndex values 0 to 2 get a highlight. Any other value draws nothing.
            if (!altScoring) {
                switch (actionIndex) {
                    case 0:
                        shadowFont.drawString(graphics, "Next", buttonPositions2[actionIndex][0], buttonPositions2[actionIndex][1] - (actionTitleY >> 1) - 3, 1);
                        return;
                    case 1:
                        shadowFont.drawString(graphics, "Replay", buttonPositions2[actionIndex][0], buttonPositions2[actionIndex][1] - (actionTitleY >> 1) - 3, 1);
                        return;
                    case 2:
                        shadowFont.drawString(graphics, "Levels", buttonPositions2[actionIndex][0], buttonPositions2[actionIndex][1] - (actionTitleY >> 1) - 3, 1);
                        return;
                    default:
                        return;
                }
            }
            return;
        }
        // inputLocked hides the dialog but leaves the rest of this path running.
        if (!inputLocked) {
            paintDialog(graphics, drawRequested);
        }
        if (!drawRequested && !inMenu) {
            // The "Next" button only exists when the extra choice is offered.
            int buttonCount = allowExtra ? buttonPressed.length : buttonPressed.length - 1;
            for (int i2 = 0; i2 < buttonCount; i2++) {
                if (buttonPressed[i2]) {
                    switch (i2) {
                        case 0:
                            if (!allowExtra || actionLatched) {
                                if (!actionLatched) {
                                    actionLatched = false;
                                    buttonPressed[i2] = false;
                                    soundPlayer.stop(0);
                                    GameConfig.gameState = 6;
                                    break;
                                }
                            } else {
                                isLoading = false;
                                cellTouched = true;
                                actionLatched = false;
                                buttonPressed[i2] = false;
                                soundPlayer.stop(0);
                                GameConfig.gameState = 6;
                                break;
                            }
                            break;
                        case 1:
                            if (!allowExtra || actionLatched) {
                                GameConfig.gameState = 4;
                                cellIndex = (byte) 0;
                                buttonPressed[i2] = false;
                                break;
                            } else {
                                actionLatched = false;
                                buttonPressed[i2] = false;
                                soundPlayer.stop(0);
                                GameConfig.gameState = 6;
                                break;
                            }
                        case 2:
                            GameConfig.gameState = 4;
                            cellIndex = (byte) 0;
                            buttonPressed[i2] = false;
                            break;
                    }
                    actionIndex = (byte) 0;
                }
            }
        }
    }

    /**
     * Draws the soft-key icons for the current gameState. Right icons are centred at (width - w -
     * 2, height - w - 2) and left icons at (margin, height - margin). Both insets come from the
     * width of sprite 8, whichever sprite is drawn. A 30-pixel-wide sprite gives w = 15 and margin
     * = 17, so on a 240x320 screen the icons sit at (223, 303) and (17, 303).
     */
    private void paintControlIcons(Graphics graphics) {
        int buttonWidth = this.boardBackground.getFrameWidth(this.boardBackgroundOverlay.getSprite(8).getFrame());
        int w = buttonWidth >> 1;
        int margin = w + 2;
        // The pressed look is always a second sprite painted over the first at the same point.
        // helpClosed controls the left overlay and backPressed2 the right one, so the base must be
        // painted first.
        switch (GameConfig.gameState) {
            case 3:
                // Sound off uses sprites 17 and 18, sound on uses 15 and 16. Any other value
                // leaves the right corner empty.
                switch (soundEnabled) {
                    case 0:
                        this.boardBackgroundOverlay.getSprite(17).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                        if (backPressed2) {
                            this.boardBackgroundOverlay.getSprite(18).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                        }
                        break;
                    case 1:
                        this.boardBackgroundOverlay.getSprite(15).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                        if (backPressed2) {
                            this.boardBackgroundOverlay.getSprite(16).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                        }
                        break;
                }
                // The left icon in states 3, 4, 5, 9, 11 and 14 is hidden while altScoring is set.
                if (!altScoring) {
                    this.boardBackgroundOverlay.getSprite(13).paint(graphics, margin, getHeight() - margin, 0, false);
                    if (helpClosed) {
                        this.boardBackgroundOverlay.getSprite(14).paint(graphics, margin, getHeight() - margin, 0, false);
                        return;
                    }
                    return;
                }
                return;
            case 4:
                // Sprite 6 gets 1 as its fourth argument when drawn on the right, and 0 when drawn
                // on the left in states 7, 10 and 12.
                this.boardBackgroundOverlay.getSprite(6).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                if (backPressed2) {
                    this.boardBackgroundOverlay.getSprite(9).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                }
                if (!altScoring) {
                    this.boardBackgroundOverlay.getSprite(13).paint(graphics, margin, getHeight() - margin, 0, false);
                    if (helpClosed) {
                        this.boardBackgroundOverlay.getSprite(14).paint(graphics, margin, getHeight() - margin, 0, false);
                        return;
                    }
                    return;
                }
                return;
            // This draws the same icons as state 3, but the left icon comes before the sound icon.
            case 5:
                if (!altScoring) {
                    this.boardBackgroundOverlay.getSprite(13).paint(graphics, margin, getHeight() - margin, 0, false);
                    if (helpClosed) {
                        this.boardBackgroundOverlay.getSprite(14).paint(graphics, margin, getHeight() - margin, 0, false);
                    }
                }
                switch (soundEnabled) {
                    case 0:
                        this.boardBackgroundOverlay.getSprite(17).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                        if (backPressed2) {
                            this.boardBackgroundOverlay.getSprite(18).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                            return;
                        }
                        return;
                    case 1:
                        this.boardBackgroundOverlay.getSprite(15).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                        if (backPressed2) {
                            this.boardBackgroundOverlay.getSprite(16).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 6:
                // The right icon shows only when neither canStart nor animating is set. When
                // canStart is set, the icon is sprite 19 on the left if started, otherwise sprite
                // 6 on the right.
                if (!canStart && !animating) {
                    this.boardBackgroundOverlay.getSprite(7).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                    if (backPressed2) {
                        this.boardBackgroundOverlay.getSprite(11).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                    }
                }
                if (canStart) {
                    if (started) {
                        this.boardBackgroundOverlay.getSprite(19).paint(graphics, margin, getHeight() - margin, 0, false);
                        if (helpClosed) {
                            this.boardBackgroundOverlay.getSprite(20).paint(graphics, margin, getHeight() - margin, 0, false);
                            return;
                        }
                        return;
                    }
                    this.boardBackgroundOverlay.getSprite(6).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                    if (backPressed2) {
                        this.boardBackgroundOverlay.getSprite(9).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                        return;
                    }
                    return;
                }
                return;
            case 7:
                // useAltGrid together with choiceLocked replaces the usual left icon (13/14) with
                // sprite 6/9.
                if (useAltGrid && choiceLocked) {
                    this.boardBackgroundOverlay.getSprite(6).paint(graphics, margin, getHeight() - margin, 0, false);
                    if (helpClosed) {
                        this.boardBackgroundOverlay.getSprite(9).paint(graphics, margin, getHeight() - margin, 0, false);
                        return;
                    }
                    return;
                } else if (!altScoring) {
                    this.boardBackgroundOverlay.getSprite(13).paint(graphics, margin, getHeight() - margin, 0, false);
                    if (helpClosed) {
                        this.boardBackgroundOverlay.getSprite(14).paint(graphics, margin, getHeight() - margin, 0, false);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 8:
                this.boardBackgroundOverlay.getSprite(6).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                if (backPressed2) {
                    this.boardBackgroundOverlay.getSprite(9).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                    return;
                }
                return;
            case 9:
                if (!altScoring) {
                    this.boardBackgroundOverlay.getSprite(13).paint(graphics, margin, getHeight() - margin, 0, false);
                    if (helpClosed) {
                        this.boardBackgroundOverlay.getSprite(14).paint(graphics, margin, getHeight() - margin, 0, false);
                    }
                }
                this.boardBackgroundOverlay.getSprite(8).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                if (backPressed2) {
                    this.boardBackgroundOverlay.getSprite(10).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                    return;
                }
                return;
            case 10:
                // While confirmPending is set, sprite 6 appears in both corners. Otherwise only
                // sprite 19 on the left is drawn.
                if (confirmPending) {
                    this.boardBackgroundOverlay.getSprite(6).paint(graphics, margin, getHeight() - margin, 0, false);
                    if (helpClosed) {
                        this.boardBackgroundOverlay.getSprite(9).paint(graphics, margin, getHeight() - margin, 0, false);
                    }
                    this.boardBackgroundOverlay.getSprite(6).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                    if (backPressed2) {
                        this.boardBackgroundOverlay.getSprite(9).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                        return;
                    }
                    return;
                }
                this.boardBackgroundOverlay.getSprite(19).paint(graphics, margin, getHeight() - margin, 0, false);
                if (helpClosed) {
                    this.boardBackgroundOverlay.getSprite(20).paint(graphics, margin, getHeight() - margin, 0, false);
                    return;
                }
                return;
            case 11:
                if (!altScoring) {
                    this.boardBackgroundOverlay.getSprite(13).paint(graphics, margin, getHeight() - margin, 0, false);
                    if (helpClosed) {
                        this.boardBackgroundOverlay.getSprite(14).paint(graphics, margin, getHeight() - margin, 0, false);
                    }
                }
                this.boardBackgroundOverlay.getSprite(8).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                if (backPressed2) {
                    this.boardBackgroundOverlay.getSprite(10).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                    return;
                }
                return;
            case 12:
                // State 12 draws a left icon only when canAdvance is set.
                if (canAdvance) {
                    this.boardBackgroundOverlay.getSprite(6).paint(graphics, margin, getHeight() - margin, 0, false);
                    if (helpClosed) {
                        this.boardBackgroundOverlay.getSprite(9).paint(graphics, margin, getHeight() - margin, 0, false);
                        return;
                    }
                    return;
                }
                return;
            // This state uses text labels instead of sprites. Anchor 1 centres the text, so half
            // its width plus 2 keeps it 2 pixels from the edge. With a 12-pixel font on a
            // 320-pixel screen, the labels sit at Y 303.
            case 13:
                int gY = this.textFont.getHeight();
                int gX = this.textFont.stringWidth("Y");
                this.textFont.drawString(graphics, "Y", (gX >> 1) + 2, getHeight() - gY - 2 - 3, 1);
                if (helpClosed) {
                    this.shadowFont.drawString(graphics, "Y", (gX >> 1) + 2, getHeight() - gY - 2 - 3, 1);
                }
                int nX = this.textFont.stringWidth("N");
                this.textFont.drawString(graphics, "N", (getWidth() - (nX >> 1)) - 2, getHeight() - gY - 2 - 3, 1);
                if (backPressed2) {
                    this.shadowFont.drawString(graphics, "N", (getWidth() - (nX >> 1)) - 2, getHeight() - gY - 2 - 3, 1);
                    return;
                }
                return;
            case 14:
                this.boardBackgroundOverlay.getSprite(6).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                if (backPressed2) {
                    this.boardBackgroundOverlay.getSprite(9).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                }
                if (!altScoring) {
                    this.boardBackgroundOverlay.getSprite(13).paint(graphics, margin, getHeight() - margin, 0, false);
                    if (helpClosed) {
                        this.boardBackgroundOverlay.getSprite(14).paint(graphics, margin, getHeight() - margin, 0, false);
                        return;
                    }
                    return;
                }
                return;
            case 15:
                this.boardBackgroundOverlay.getSprite(6).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                if (backPressed2) {
                    this.boardBackgroundOverlay.getSprite(9).paint(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                    return;
                }
                return;
            // Images drawn with anchor 0 are placed by their top-left corner, inset 4 pixels from
            // the edges. Both corners take their Y from boardImage's height, which keeps them on
            // one row.
            case 16:
                this.textFont.getHeight();
                this.textFont.stringWidth("YES");
                graphics.drawImage(this.boardImage, 4, getHeight() - this.boardImage.getHeight() - 4, 0);
                if (this.helpClosed) {
                    graphics.drawImage(this.panelImage, 4, getHeight() - this.boardImage.getHeight() - 4, 0);
                }
                this.textFont.stringWidth("NO");
                graphics.drawImage(this.backgroundImage, (getWidth() - this.backgroundImage.getWidth()) - 4, getHeight() - this.boardImage.getHeight() - 4, 0);
                if (this.backPressed2) {
                    graphics.drawImage(this.bannerImage, (getWidth() - this.backgroundImage.getWidth()) - 4, getHeight() - this.boardImage.getHeight() - 4, 0);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
