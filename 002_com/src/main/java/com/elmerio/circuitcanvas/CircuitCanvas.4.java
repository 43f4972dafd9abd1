package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.SoundPlayer2;
import unnamed.SpriteSheet;
import unnamed.BitmapFont;
import unnamed.SpriteBank;
import unnamed.FrameRate;

/**
 * Canvas that draws the sliding info and game-mode menus, the board border and the transition
 * animations. State is shared through FrameRate statics.
 */
public final class CircuitCanvas extends Canvas implements Runnable
{
    boolean chip = false;

    private boolean initialized = false;

    /**
     * Each of these four holds one x,y pair that drawTransition uses for the second group of four
     * sprites.
     */
    private int[][] gridCells = new int[1][2];
    private int[][] slotSizes = new int[1][2];
    private int[][] slotStates = new int[1][2];
    private int[][] bounds = new int[1][2];

    private boolean paused = false;
    private boolean loaded = false;


    /**
     * Sound calls in this class run only when this is 1.
     */
    private static byte soundMode;
    private SoundPlayer2 soundPlayer;

    private boolean exitRequested2 = false;

    private byte difficulty = 1;

    boolean hardMode = false;
    private int currentLevel;

    private boolean dragging = false;
    private boolean backPressed = false;

    private int cursorY;
    private int moveDelay = 0;

    private byte idleState = 0;

    private byte alternatePageCount = 3;

    private int elapsedTicks = 0;

    private SpriteSheet boardLayer;
    private SpriteBank boardTiles;
    private SpriteSheet bgSheet;
    private SpriteBank bgFrames;

    private BitmapFont titleFont = null;
    private BitmapFont shadowFont = null;

    private SpriteSheet menuSheet;
    private SpriteBank cursorTiles;


    private unnamed.Button boardSprite1;
    private unnamed.Button boardSprite2;
    private unnamed.Button backButton;
    private unnamed.Button boardSprite4;
    private unnamed.Button boardSprite5;
    private unnamed.Button boardSprite6;
    private unnamed.Button boardSprite7;
    private unnamed.Button boardSprite8;
    private unnamed.Button buttonHelpA;
    private unnamed.Button buttonHelpB;
    private unnamed.Button buttonHelpC;
    private unnamed.Button buttonHelpD;
    private unnamed.Button buttonScoreA;
    private unnamed.Button buttonScoreB;
    private unnamed.Button buttonScoreC;
    private unnamed.Button buttonScoreD;
    private boolean busy2;
    private boolean inTransition = false;

    private boolean clearScreen = false;

    unnamed.Layer levelData;
    unnamed.Layer altLevelData;

    private unnamed.Layer helpSeen;
    private unnamed.Layer bonusProgress;

    private boolean inputLocked = false;
    /**
     * One x,y row per menu button, indexed like buttonSelected.
     */
    private int[][] buttonPos = new int[2][2];
    private boolean[] buttonSelected = {false, false};

    private boolean introSkipped = false;
    private boolean helpOpen = false;

    private byte menuIndex = 0;
    private byte animStep = 0;
    private byte choiceCursor = 0;
    private boolean animationsOn = true;

    private void drawMainMenu2(Graphics g)
    {
        /*
         * Draws the info screen with its Help and Credits buttons and
         * handles the selection once the screen has stopped scrolling.
         */
        if (!inTransition) {
            updateTransition();

            //top menu
            int cursorWidth = menuSheet.getFrameWidth(cursorTiles.getSprite(7).getFrameIndex());
            // The title frame is a top cap (sprite 7), two middle rows (sprite 26) and a bottom
            // cap (sprite 7, frames 2 and 3). Each piece is drawn as mirrored left and right
            // halves half a frame width either side of centre.
            int cursorHeight = FrameRate.topMargin + (menuSheet.getFrameHeight(cursorTiles.getSprite(7).getFrameIndex()) >> 1);
            // Panel x is getWidth()/2 - getWidth() - scrollOffset. With width 240 that is -120 -
            // scrollOffset, so the panel is centred only when scrollOffset is -240.
            cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) - (cursorWidth >> 1) + -getWidth() - (int) FrameRate.scrollOffset, cursorHeight, 0, false);
            cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) + (cursorWidth >> 1) + -getWidth() - (int) FrameRate.scrollOffset, cursorHeight, 1, false);

            cursorHeight = FrameRate.topMargin + menuSheet.getFrameHeight(cursorTiles.getSprite(7).getFrameIndex()) + (menuSheet.getFrameHeight(cursorTiles.getSprite(26).getFrameIndex()) >> 1);
            cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) - (cursorWidth >> 1) + -getWidth() - (int) FrameRate.scrollOffset, cursorHeight, 0, false);
            cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) + (cursorWidth >> 1) + -getWidth() - (int) FrameRate.scrollOffset, cursorHeight, 1, false);

            cursorHeight = FrameRate.topMargin + menuSheet.getFrameHeight(cursorTiles.getSprite(7).getFrameIndex()) + (menuSheet.getFrameHeight(cursorTiles.getSprite(26).getFrameIndex()) >> 1) * 3;
            cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) - (cursorWidth >> 1) + -getWidth() - (int) FrameRate.scrollOffset, cursorHeight, 0, false);
            cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) + (cursorWidth >> 1) + -getWidth() - (int) FrameRate.scrollOffset, cursorHeight, 1, false);

            // Bottom cap centre is topMargin + h7 + 2*h26 + h7/2. With h7 16, h26 8 and topMargin
            // 0, the four rows sit at y 8, 20, 28 and 40. Odd heights round down through the
            // shifts.
            cursorHeight = FrameRate.topMargin + (menuSheet.getFrameHeight(cursorTiles.getSprite(7).getFrameIndex()) >> 1) * 3 + (menuSheet.getFrameHeight(cursorTiles.getSprite(26).getFrameIndex()) << 1);
            cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) - (cursorWidth >> 1) + -getWidth() - (int) FrameRate.scrollOffset, cursorHeight, 2, false);
            cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) + (cursorWidth >> 1) + -getWidth() - (int) FrameRate.scrollOffset, cursorHeight, 3, false);

            // cursorHeight is reused from here on as the font height. Labels sit half a font
            // height plus 3 pixels above their button's y.
            cursorHeight = titleFont.getHeight();
            titleFont.drawString(g, "Info", (getWidth() >> 1) + -getWidth() - (int) FrameRate.scrollOffset, FrameRate.topMargin + cursorHeight, 1);

            //bottom menu
            int cursorY = (getHeight() >> 1) - (menuSheet.getFrameHeight(cursorTiles.getSprite(17).getFrameIndex()));
            int spacing = menuSheet.getFrameHeight(cursorTiles.getSprite(17).getFrameIndex()) << 1;

            for(int i = 0; i < 2; i++)
            {
                // buttonPos is rewritten on every frame. The shadow highlight and other readers
                // take positions from the latest draw.
                buttonPos[i][0] = (getWidth() >> 1) + -getWidth() - (int) FrameRate.scrollOffset;
                buttonPos[i][1] = cursorY + (spacing * i);

                cursorTiles.getSprite(17).draw(g, buttonPos[i][0], buttonPos[i][1], 0, false);

                switch(i)
                {
                    case 0:
                        titleFont.drawString(g, "Help", buttonPos[i][0], buttonPos[i][1] - (cursorHeight >> 1) - 3, 1);
                        if(buttonSelected[i] && inputLocked) shadowFont.drawString(g, "Help", buttonPos[i][0], buttonPos[i][1] - (cursorHeight >> 1) - 3, 1);
                        break;

                    case 1:
                        titleFont.drawString(g, "Credits", buttonPos[i][0], buttonPos[i][1] - (cursorHeight >> 1) - 3, 1);
                        if(buttonSelected[i] && inputLocked) shadowFont.drawString(g, "Credits", buttonPos[i][0], buttonPos[i][1] - (cursorHeight >> 1) - 3, 1);
                        break;
                }

                // While input is open the shadow marks the cursor position. Once locked it marks
                // only the chosen button, as drawn above.
                if(!inputLocked) switch(choiceCursor)
                {
                    case 0: shadowFont.drawString(g, "Help", buttonPos[choiceCursor][0], buttonPos[choiceCursor][1] - (cursorHeight >> 1) - 3, 1);
                        break;

                    case 1: shadowFont.drawString(g, "Credits", buttonPos[choiceCursor][0], buttonPos[choiceCursor][1] - (cursorHeight >> 1) - 3, 1);
                        break;
                }
            }
            
            // Back is honoured only after the slide has settled. Pressing it mid-slide leaves
            // backPressed set until arrival.
            if ((int) FrameRate.scrollRemaining == 0 && backPressed)
            {
                exitRequested2 = true;

                if(CircuitCanvas.soundMode == 1)
                {
                    soundPlayer.prepare(0);
                    soundPlayer.play(0);
                    soundPlayer.loop(0);
                }

                FrameRate.scrollOffset = 0;
                FrameRate.screenState = 3;
                backPressed = false;
                choiceCursor = 0;
            }
        } else {
            if(!chip) this.drawTransition(g, clearScreen);

            // drawTransition clears inTransition on its last frame, so the chosen screen is
            // entered in the same frame the animation ends.
            if (!clearScreen && !inTransition) {
                //execute options
                for (int i = 0; i < buttonSelected.length; i++) {
                    if (buttonSelected[i] && dragging) {

                        switch (i) {
                            case 0:
                                FrameRate.screenState = 14;
                                buttonSelected[i] = false;
                                dragging = false;
                                break;

                            case 1:
                                buttonSelected[i] = false;
                                dragging = false;
                                FrameRate.screenState = 8;
                                break;
                        }

                        choiceCursor = 0;
                    }
                }
            }
        }
    }

    private void drawGameModeMenu(Graphics g)
    {
        this.updateTransition();

        //top menu
        int cursorWidth = menuSheet.getFrameWidth(cursorTiles.getSprite(7).getFrameIndex());
        int cursorHeight = FrameRate.topMargin + (menuSheet.getFrameHeight(cursorTiles.getSprite(7).getFrameIndex()) >> 1);
        cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) - (cursorWidth >> 1) + -getWidth() - (int) FrameRate.scrollOffset, cursorHeight, 0, false);
        cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) + (cursorWidth >> 1) + -getWidth() - (int) FrameRate.scrollOffset, cursorHeight, 1, false);

        cursorHeight = FrameRate.topMargin + menuSheet.getFrameHeight(cursorTiles.getSprite(7).getFrameIndex()) + (menuSheet.getFrameHeight(cursorTiles.getSprite(26).getFrameIndex()) >> 1);
        cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) - (cursorWidth >> 1) + -getWidth() - (int) FrameRate.scrollOffset, cursorHeight, 0, false);
        cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) + (cursorWidth >> 1) + -getWidth() - (int) FrameRate.scrollOffset, cursorHeight, 1, false);

        cursorHeight = FrameRate.topMargin + menuSheet.getFrameHeight(cursorTiles.getSprite(7).getFrameIndex()) + (menuSheet.getFrameHeight(cursorTiles.getSprite(26).getFrameIndex()) >> 1) * 3;
        cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) - (cursorWidth >> 1) + -getWidth() - (int) FrameRate.scrollOffset, cursorHeight, 0, false);
        cursorTiles.getSprite(26).draw(g, (getWidth() >> 1) + (cursorWidth >> 1) + -getWidth() - (int) FrameRate.scrollOffset, cursorHeight, 1, false);

        cursorHeight = FrameRate.topMargin + (menuSheet.getFrameHeight(cursorTiles.getSprite(7).getFrameIndex()) >> 1) * 3 + (menuSheet.getFrameHeight(cursorTiles.getSprite(26).getFrameIndex()) << 1);
        cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) - (cursorWidth >> 1) + -getWidth() - (int) FrameRate.scrollOffset, cursorHeight, 2, false);
        cursorTiles.getSprite(7).draw(g, (getWidth() >> 1) + (cursorWidth >> 1) + -getWidth() - (int) FrameRate.scrollOffset, cursorHeight, 3, false);

        //bottom menu
        int bcursorY = (getHeight() >> 1) - (menuSheet.getFrameHeight(cursorTiles.getSprite(17).getFrameIndex()));
        int spacing = menuSheet.getFrameHeight(cursorTiles.getSprite(17).getFrameIndex()) << 1;

        cursorHeight = titleFont.getHeight();
        titleFont.drawString(g, "Game Modes", (getWidth() >> 1) + -getWidth() - (int) FrameRate.scrollOffset, FrameRate.topMargin + cursorHeight, 1);

        for(int i = 0; i < 2; i++)
        {
            buttonPos[i][0] = (getWidth() >> 1) + -getWidth() - (int) FrameRate.scrollOffset;
            buttonPos[i][1] = bcursorY + (spacing * i);

            cursorTiles.getSprite(17).draw(g, buttonPos[i][0], buttonPos[i][1], 0, false);

            switch(i)
            {
                case 0:
                    titleFont.drawString(g, "Story Mode", buttonPos[i][0], buttonPos[i][1] - (cursorHeight >> 1) - 3, 1);
                    if(inputLocked && buttonSelected[i]) shadowFont.drawString(g, "Story Mode", buttonPos[i][0], buttonPos[i][1] - (cursorHeight >> 1) - 3, 1);
                    break;

                case 1:
                    titleFont.drawString(g, "Time Hunt", buttonPos[i][0], buttonPos[i][1] - (cursorHeight >> 1) - 3, 1);
                    if(inputLocked && buttonSelected[i]) shadowFont.drawString(g, "Time Hunt", buttonPos[i][0], buttonPos[i][1] - (cursorHeight >> 1) - 3, 1);
                    break;
            }
        }

        if(!inputLocked) switch(menuIndex)
        {
            case 0: shadowFont.drawString(g, "Story Mode", buttonPos[menuIndex][0], buttonPos[menuIndex][1] - (cursorHeight >> 1) - 3, 1);
                break;

            case 1: shadowFont.drawString(g, "Time Hunt", buttonPos[menuIndex][0], buttonPos[menuIndex][1] - (cursorHeight >> 1) - 3, 1);
                break;
        }

        // Selections and back are acted on only after the slide has settled. Until then they stay
        // pending.
        if((int) FrameRate.scrollRemaining == 0)
        {
            for(int i = 0; i < buttonSelected.length; i++) if(buttonSelected[i] && dragging)
            {

                switch (i)
                {
                    case 0:
                        // The first Story Mode entry marks helpSeen bit 0 and goes to screen 10
                        // from a zero offset. Later entries go to the page list instead.
                        if(!helpSeen.isSet(0))
                        {
                            helpSeen.set(0, true);
                            busy2 = false;
                            introSkipped = false;
                            helpOpen = true;
                            hardMode = false;
                            elapsedTicks = 0;
                            FrameRate.scrollRemaining = getWidth();
                            initialized = true;

                            if(CircuitCanvas.soundMode == 1)
                            {
                                soundPlayer.prepare(1);
                                soundPlayer.play(1);
                            }

                            FrameRate.scrollOffset = 0;
                            moveDelay = 3;
                            FrameRate.screenState = 10;
                            dragging = false;
                        } else {
                            if (!bonusProgress.isSet(0)) {
                                // The last matching page wins, so idleState becomes the highest
                                // page p in 0..4 whose levelData bit p*10 is set. If none is set,
                                // idleState keeps its earlier value.
                                for (byte page = 0; page < 5; page++) {
                                    if (levelData.isSet(page * 10)) {
                                        idleState = page;
                                    }
                                }
                            } else {
                                // Once bonusProgress bit 0 is set, the list always opens on the
                                // last story page.
                                idleState = 4;
                            }

                            hardMode = false;
                            FrameRate.scrollRemaining = getWidth();
                            initialized = true;
                            if(CircuitCanvas.soundMode == 1)
                            {
                                soundPlayer.prepare(1);
                                soundPlayer.play(1);
                            }

                            // The list opens already scrolled to the chosen page. With idleState 2
                            // and width 240 the offset is 480.
                            FrameRate.scrollOffset = idleState * getWidth();
                            // Story pages slide with delay 4, one step slower than the 3 used for
                            // Time Hunt and the first Story entry.
                            moveDelay = 4;
                            FrameRate.menuTimer = 7;
                            animStep = 0;
                            dragging = false;
                            FrameRate.screenState = 4;
                        }

                        break;

                    case 1:
                        hardMode = true;

                        if(!bonusProgress.isSet(1))
                        {
                            // Time Hunt has three pages keyed by altLevelData bits 0, 10 and 20.
                            // Bonus bit 1 pins it to page 2.
                            for(byte page = 0; page < 3; page++)
                            {
                                if(altLevelData.isSet(page * 10))
                                {
                                    idleState = page;
                                }
                            }
                        } else {
                            idleState = 2;
                        }

                        FrameRate.scrollRemaining = getWidth();
                        initialized = true;

                        if(CircuitCanvas.soundMode == 1)
                        {
                            soundPlayer.prepare(1);
                            soundPlayer.play(1);
                        }

                        FrameRate.scrollOffset = idleState * getWidth();
                        moveDelay = 3;
                        FrameRate.menuTimer = 7;
                        animStep = 0;
                        dragging = false;
                        FrameRate.screenState = 4;
                        break;
                }

                // The selection and the cursor are cleared after the action is taken, so a choice
                // fires only once.
                buttonSelected[i] = false;
                menuIndex = 0;
            }

            //back button
            if(backPressed)
            {
                if(CircuitCanvas.soundMode == 1)
                {
                    soundPlayer.play(0);
                    soundPlayer.loop(0);
                }

                exitRequested2 = true;
                FrameRate.scrollOffset = 0;
                FrameRate.screenState = 3;
                backPressed = false;
                menuIndex = 0;
            }
        }
    }

    private void drawTransition(Graphics g, boolean toBack)
    {
        // animationsOn is a one-shot latch. The start sound plays on the first frame of a
        // transition and the latch is re-armed when the animation ends.
        if(animationsOn)
        {
            if (CircuitCanvas.soundMode == 1)
            {
                soundPlayer.prepare(1);
                soundPlayer.play(1);
            }

            animationsOn = false;
        }

        // toBack picks which of the two eight-sprite sets is animated. Both sets use the same
        // eight positions.
        if (!toBack)
        {
            boardSprite1.draw(g, FrameRate.transitionPos1[0], FrameRate.transitionPos1[1], 0, false);
            boardSprite2.draw(g, FrameRate.transitionPos2[0], FrameRate.transitionPos2[1], 0, false);
            backButton.draw(g, FrameRate.transitionPos3[0], FrameRate.transitionPos3[1], 0, false);
            boardSprite4.draw(g, FrameRate.transitionPos4[0], FrameRate.transitionPos4[1], 0, false);

            boardSprite5.draw(g, slotStates[0][0], slotStates[0][1], 2, false);
            boardSprite6.draw(g, bounds[0][0], bounds[0][1], 2, false);
            boardSprite7.draw(g, gridCells[0][0], gridCells[0][1], 2, false);
            boardSprite8.draw(g, slotSizes[0][0], slotSizes[0][1], 2, false);

            // Completion is judged from the first sprite only. All eight are reset at that moment,
            // whether or not the others have finished.
            if (boardSprite1.isFinished())
            {
                boardSprite1.reset();
                boardSprite2.reset();
                backButton.reset();
                boardSprite4.reset();
                boardSprite5.reset();
                boardSprite6.reset();
                boardSprite7.reset();
                boardSprite8.reset();

                inTransition = false;
                animationsOn = true;

                if (CircuitCanvas.soundMode == 1)
                {
                    soundPlayer.prepare(2);
                    soundPlayer.play(2);
                }
            }
        } else {
            buttonHelpA.draw(g, FrameRate.transitionPos1[0], FrameRate.transitionPos1[1], 0, false);
            buttonHelpB.draw(g, FrameRate.transitionPos2[0], FrameRate.transitionPos2[1], 0, false);
            buttonHelpC.draw(g, FrameRate.transitionPos3[0], FrameRate.transitionPos3[1], 0, false);
            buttonHelpD.draw(g, FrameRate.transitionPos4[0], FrameRate.transitionPos4[1], 0, false);

            buttonScoreA.draw(g, slotStates[0][0], slotStates[0][1], 2, false);
            buttonScoreB.draw(g, bounds[0][0], bounds[0][1], 2, false);
            buttonScoreC.draw(g, gridCells[0][0], gridCells[0][1], 2, false);
            buttonScoreD.draw(g, slotSizes[0][0], slotSizes[0][1], 2, false);

            if (buttonHelpA.isFinished())
            {
                buttonHelpA.reset();
                buttonHelpB.reset();
                buttonHelpC.reset();
                buttonHelpD.reset();

                buttonScoreA.reset();
                buttonScoreB.reset();
                buttonScoreC.reset();
                buttonScoreD.reset();

                inTransition = false;
                animationsOn = true;
                
                if(CircuitCanvas.soundMode == 1)
                {
                    soundPlayer.prepare(2);
                    soundPlayer.play(2);
                }
            }
        }
    }

    private void updateTransition()
    {
        // Each frame moves 1/moveDelay of the remaining distance, so the slide eases out. With 240
        // left and moveDelay 3 the steps are 80, 53.3, 35.6 and so on. A larger moveDelay gives a
        // slower slide.
        double diff = FrameRate.scrollRemaining / moveDelay;

        //move the menu
        FrameRate.scrollOffset += diff;

        //distance to target shortened
        FrameRate.scrollRemaining -= diff;

        // The geometric steps never reach exactly zero. Once less than one pixel is left, the
        // remainder is snapped to 0 so callers can test for arrival with an int cast.
        if(((int) FrameRate.scrollRemaining) == 0)
        {
            FrameRate.scrollRemaining = 0;

            // initialized is set only when a new slide starts, so the arrival sound plays once per
            // slide, not on every settled frame.
            if (soundMode == 1 && initialized)
            {
                soundPlayer.prepare(2);
                soundPlayer.play(2);
                initialized = false;
            }
        }
    }

    private void drawSideIcons(Graphics g)
    {
        int width = bgSheet.getFrameWidth(bgFrames.getSprite(0).getFrameIndex());
        int height = bgSheet.getFrameHeight(bgFrames.getSprite(0).getFrameIndex());

        // The four icons stack from origin (22, 37), each as left and right mirrored halves. With
        // w 20 and h 10, the centres are x 32 and 52, and y 42, 52, 62 and 72.
        bgFrames.getSprite(0).draw(g, 22 + (width >> 1), 37 + (height >> 1), 0, false);
        bgFrames.getSprite(0).draw(g, 22 + (width >> 1) * 3, 37 + (height >> 1), 1, false);

        bgFrames.getSprite(1).draw(g, 22 + (width >> 1), 37 + (height >> 1) * 3, 0, false);
        bgFrames.getSprite(1).draw(g, 22 + (width >> 1) * 3, 37 + (height >> 1) * 3, 1, false);

        bgFrames.getSprite(2).draw(g, 22 + (width >> 1), 37 + (height >> 1) * 5, 0, false);
        bgFrames.getSprite(2).draw(g, 22 + (width >> 1) * 3, 37 + (height >> 1) * 5, 1, false);

        bgFrames.getSprite(3).draw(g, 22 + (width >> 1), 37 + (height >> 1) * 7, 0, false);
        bgFrames.getSprite(3).draw(g, 22 + (width >> 1) * 3, 37 + (height >> 1) * 7, 1, false);
    }

    private void drawBorder(Graphics g)
    {
        //top pattern
        int cellHeight = boardLayer.getFrameHeight(boardTiles.getSprite(0).getFrameIndex());
        int cellWidth = boardLayer.getFrameWidth(boardTiles.getSprite(0).getFrameIndex());

        // The top row covers exactly 10 * cellWidth pixels from the left edge. For example,
        // 24-pixel tiles span 240.
        for(int i = 0; i < 10; i++)
        {
            boardTiles.getSprite(0).draw(g, (cellWidth >> 1) + (i * cellWidth), (cellHeight >> 1), 0, false);
        }

        //side border
        int startY = cellHeight + (boardLayer.getFrameHeight(boardTiles.getSprite(1).getFrameIndex()) >> 1);

        int sideWidth = boardLayer.getFrameWidth(boardTiles.getSprite(1).getFrameIndex());

        for(int i = 0; i < 10; i++)
        {
            boardTiles.getSprite(1).draw(g, (sideWidth >> 1), startY + (i * boardLayer.getFrameHeight(boardTiles.getSprite(1).getFrameIndex())), 0, false);
        }

        for(int i = 0; i < 10; i++)
        {
            boardTiles.getSprite(1).draw(g, getWidth() - (sideWidth >> 1), startY + (i * boardLayer.getFrameHeight(boardTiles.getSprite(1).getFrameIndex())), 1, false);
        }

        //bottom border
        int bottomHeight = boardLayer.getFrameHeight(boardTiles.getSprite(3).getFrameIndex());
        int bottomWidth = boardLayer.getFrameWidth(boardTiles.getSprite(3).getFrameIndex());

        for(int i = 0; i < 10; i++)
        {
            // The bottom row is aligned so its tiles touch the lower edge of the canvas.
            boardTiles.getSprite(3).draw(g, (bottomWidth >> 1) + (i * bottomWidth), getHeight() - (bottomHeight >> 1), 0, false);
        }

        int cornerBottomHeight = boardLayer.getFrameHeight(boardTiles.getSprite(2).getFrameIndex());
        int cornerBottomWidth = boardLayer.getFrameWidth(boardTiles.getSprite(2).getFrameIndex());

        //bottom corners
        boardTiles.getSprite(2).draw(g, (cornerBottomWidth >> 1), getHeight() - (cornerBottomHeight >> 1), 0, false);
        boardTiles.getSprite(2).draw(g, getWidth() - (cornerBottomWidth >> 1), getHeight() - (cornerBottomHeight >> 1), 1, false);

        //top corner
        boardTiles.getSprite(4).draw(g, 0, 0, 0, false);
        boardTiles.getSprite(4).draw(g, getWidth() + 10, 0, 1, false);
    }
}
