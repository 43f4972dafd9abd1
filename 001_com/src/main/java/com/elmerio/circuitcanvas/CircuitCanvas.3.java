package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.AnimatedSprite;
import unnamed.BitmapFont;
import unnamed.FontData;
import unnamed.GameState;
import unnamed.GlyphTable;
import unnamed.ProgressFlags;
import unnamed.SoundPlayer;

/**
 * Draws the menu screens: the game-mode, info and help menus, the story text, the popup animation,
 * the frame border and the emblem. Every menu screen sits on a horizontal strip, and its x is
 * reduced by GameState.scrollOffset, so changing that offset slides screens in and out.
 */
public final class CircuitCanvas extends Canvas implements Runnable {
    boolean popupSuppressed = false;
    private boolean slideSoundPending = false;
    private boolean waiting = false;
    private boolean finished = false;
    /**
     * Sound plays only when this is exactly 1. Being static, the setting applies to every
     * instance.
     */
    private static byte soundEnabled;
    private SoundPlayer sound;
    private boolean backToMain = false;
    boolean altScoring = false;
    private int selection = 0;
    private boolean confirmPending = false;
    private boolean selectPressed = false;
    private boolean hintShown = false;
    private boolean backPressed = false;
    private int tick;
    /**
     * Divisor used by advanceSlide. Every place here that starts a slide sets it to 3 or 4 first;
     * a larger value makes the slide slower.
     */
    private int slideFrames = 0;
    private byte currentZone = 0;
    private int counter = 0;
    private FontData splashFrames;
    private FontData borderFrames;
    private GlyphTable borderSprites;
    private FontData emblemFrames;
    private GlyphTable emblemSprites;
    private BitmapFont normalFont = null;
    private BitmapFont highlightFont = null;
    private BitmapFont textFont = null;
    private FontData menuFrames;
    private GlyphTable menuSprites;
    private AnimatedSprite popupTop;
    private AnimatedSprite popupBottom;
    private AnimatedSprite altPopupTop;
    private AnimatedSprite altPopupBottom;
    private boolean timerRunning;
    boolean dialogOpen;
    private boolean popupActive = false;
    private boolean reversePopup = false;
    ProgressFlags storyProgress;
    ProgressFlags timeHuntProgress;
    private ProgressFlags seenFlags;
    private ProgressFlags progress;
    private boolean touchMode = false;
    /**
     * One x,y centre per menu button, shared by all three menus and rewritten on every frame a
     * menu draws. The key cursor reads these to place its highlight.
     */
    private int[][] buttonPositions = new int[2][2];
    private boolean[] buttonPressed = {false, false};
    private boolean tutorialDone = false;
    private boolean tutorialActive = false;
    private byte modeCursor = 0;
    private byte points = 0;
    private byte infoCursor = 0;
    private byte helpCursor = 0;
    /**
     * Number of story characters shown. It starts at 1, so the first frame shows one character,
     * and grows by one per frame up to the text length.
     */
    private int speed = 1;
    /**
     * True while the opening sound of the next popup is still due. paintPopup clears it on the
     * first popup frame and sets it again when the animation ends.
     */
    private boolean popupSoundPending = true;

    /**
     * Help menu. With no popup up, it draws its two buttons on the screen one width to the left.
     * Once a popup is active, it runs the popup and decides where to go when it ends.
     */
    private void paintHelpModes(Graphics graphics) {
        if (!popupActive) {
            advanceSlide();
            int top = GameState.topMargin;
            int frame = menuSprites.part(9).frameIndex();
            int y1 = top + (menuFrames.frameHeight(frame) >> 1);
            // The x centre is width/2 - width - scrollOffset, so these screens are centred only
            // when scrollOffset equals -width. For example, width 240 and offset -240 give x 120.
            menuSprites.part(9).draw(graphics, (getWidth() >> 1) + -getWidth() - (int) GameState.scrollOffset, y1, 0, false);
            int y2 = y1 + (menuFrames.frameHeight(frame) >> 1) + (menuFrames.frameHeight(menuSprites.part(10).frameIndex()) >> 1);
            menuSprites.part(10).draw(graphics, (getWidth() >> 1) + -getWidth() - (int) GameState.scrollOffset, y2, 0, false);
            int fontHeight = normalFont.height();
            normalFont.drawString(graphics, "Help", getWidth() >> 1, GameState.topMargin + fontHeight, 1);
            // Buttons start one frame height above the vertical middle and are two frame heights
            // apart. For example, canvas height 320 and frame height 30 put them at 130 and 190.
            int buttonTop = (getHeight() >> 1) - menuFrames.frameHeight(menuSprites.part(8).frameIndex());
            int buttonFrame = menuSprites.part(8).frameIndex();
            int buttonGap = menuFrames.frameHeight(buttonFrame) << 1;
            for (int index = 0; index < 2; index++) {
                buttonPositions[index][0] = (getWidth() >> 1) + -getWidth() - (int) GameState.scrollOffset;
                buttonPositions[index][1] = buttonTop + index * buttonGap;
                menuSprites.part(8).draw(graphics, buttonPositions[index][0], buttonPositions[index][1], 0, false);
                switch (index) {
                    case 0:
                        // The label sits half a font height plus 3 pixels above the button centre.
                        // The highlight font is drawn over the same spot to mark the pressed
                        // button.
                        normalFont.drawString(graphics, "Story Mode", buttonPositions[index][0], buttonPositions[index][1] - (fontHeight >> 1) - 3, 1);
                        if (buttonPressed[index] && touchMode) {
                            highlightFont.drawString(graphics, "Story Mode", buttonPositions[index][0], buttonPositions[index][1] - (fontHeight >> 1) - 3, 1);
                        }
                        break;
                    case 1:
                        normalFont.drawString(graphics, "Time Hunt", buttonPositions[index][0], buttonPositions[index][1] - (fontHeight >> 1) - 3, 1);
                        if (buttonPressed[index] && touchMode) {
                            highlightFont.drawString(graphics, "Time Hunt", buttonPositions[index][0], buttonPositions[index][1] - (fontHeight >> 1) - 3, 1);
                        }
                        break;
                    default:
                        break;
                }
                // Without touch input the key cursor picks the highlighted button
                if (!touchMode) {
                    switch (helpCursor) {
                        case 0:
                            highlightFont.drawString(graphics, "Story Mode", buttonPositions[helpCursor][0], buttonPositions[helpCursor][1] - (fontHeight >> 1) - 3, 1);
                            break;
                        case 1:
                            highlightFont.drawString(graphics, "Time Hunt", buttonPositions[helpCursor][0], buttonPositions[helpCursor][1] - (fontHeight >> 1) - 3, 1);
                            break;
                        default:
                            break;
                    }
                }
            }
            return;
        }
        // This flag skips only the drawing. Only paintPopup clears popupActive, so while this is
        // set the popup never counts as finished.
        if (!popupSuppressed) {
            paintPopup(graphics, reversePopup);
        }
        // Back is acted on only once the slide has settled, so a press during a slide stays
        // flagged until slideRemaining truncates to 0.
        if ((int) GameState.slideRemaining == 0 && backPressed) {
            GameState.screen = 11;
            helpCursor = 0;
            backPressed = false;
        }
        // This check must come after paintPopup, because paintPopup is what clears popupActive. On
        // the next frame the method takes the menu branch instead, so the switch to screen 6 can
        // only happen on the frame the popup ends.
        if (!reversePopup && !popupActive && !dialogOpen) {
            GameState.screen = 6;
            this.sound.stop(0);
            helpCursor = 0;
            selection = 0;
        }
    }

    /**
     * Story screen, placed one width to the right, with x centre width/2 + width - scrollOffset.
     * It is centred when scrollOffset equals width, which is where the game-mode slide of +width
     * from 0 ends.
     */
    private void paintStory(Graphics graphics) {
        advanceSlide();
        int top = GameState.topMargin;
        int frame = menuSprites.part(9).frameIndex();
        int y1 = top + (menuFrames.frameHeight(frame) >> 1);
        menuSprites.part(9).draw(graphics, (getWidth() >> 1) + getWidth() - (int) GameState.scrollOffset, y1, 0, false);
        int y2 = y1 + (menuFrames.frameHeight(frame) >> 1) + (menuFrames.frameHeight(menuSprites.part(10).frameIndex()) >> 1);
        menuSprites.part(10).draw(graphics, (getWidth() >> 1) + getWidth() - (int) GameState.scrollOffset, y2, 0, false);
        // confirmPending means the whole text is shown, either because the typewriter reached the
        // end or because back skipped it.
        if (confirmPending) {
            textFont.drawWrapped(graphics,
                    "It is the story about the\nMagical Chest that was\ncreated by King 1000\nyears ago, Magical Chest\nrequires several elements\nto open, that can be\nearned from 5 zones.\nAnd this is where the\njourney for Treasure \nHunt begins.Start from \nZone 1 solve the puzzles,\nacquire the elements and\nactivate the Magical Chest\nto earn treasure.",
                    GameState.sideMargin + 10 + getWidth() - (int) GameState.scrollOffset, GameState.topMargin + 20,
                    getWidth() - (GameState.sideMargin << 1), getHeight(), 0);
        } else if ((int) GameState.slideRemaining == 0) {
            // Typewriter effect: reveal one more character per frame
            textFont.drawWrapped(graphics,
                    "It is the story about the\nMagical Chest that was\ncreated by King 1000\nyears ago, Magical Chest\nrequires several elements\nto open, that can be\nearned from 5 zones.\nAnd this is where the\njourney for Treasure \nHunt begins.Start from \nZone 1 solve the puzzles,\nacquire the elements and\nactivate the Magical Chest\nto earn treasure."
                    .substring(0, speed), GameState.sideMargin + 10 + getWidth() - (int) GameState.scrollOffset, GameState.topMargin + 20,
                    getWidth() - (GameState.sideMargin << 1), getHeight(), 0);
            // speed never passes the text length, which keeps substring(0, speed) in range.
            // Reaching the end sets confirmPending instead.
            if (speed < "It is the story about the\nMagical Chest that was\ncreated by King 1000\nyears ago, Magical Chest\nrequires several elements\nto open, that can be\nearned from 5 zones.\nAnd this is where the\njourney for Treasure \nHunt begins.Start from \nZone 1 solve the puzzles,\nacquire the elements and\nactivate the Magical Chest\nto earn treasure."
                    .length()) {
                speed++;
            } else {
                confirmPending = true;
            }
        }
        if ((int) GameState.slideRemaining == 0) {
            if (backPressed) {
                // While the text is still typing, the first press only completes it. A second
                // press after that leaves for the zone screens.
                if (confirmPending) {
                    backPressed = false;
                    if (soundEnabled == 1) {
                        this.sound.prefetch(1);
                        this.sound.play(1);
                    }
                    // Zone choice: progress flag 0 jumps to zone 4. Otherwise the highest zone
                    // whose storyProgress flag zone*10 (0, 10, 20, 30 or 40) is set wins. If none
                    // is set, currentZone keeps its previous value.
                    if (progress.isSet(0)) {
                        currentZone = 4;
                    } else {
                        for (byte zone = 0; zone < 5; zone++) {
                            if (storyProgress.isSet(zone * 10)) {
                                currentZone = zone;
                            }
                        }
                    }
                    altScoring = false;
                    GameState.slideRemaining = getWidth();
                    slideSoundPending = true;
                    if (soundEnabled == 1) {
                        this.sound.prefetch(1);
                        this.sound.play(1);
                    }
                    // The slide starts at the chosen zone's screen and moves one more width. For
                    // example, width 240 and zone 2 go from 480 to 720.
                    GameState.scrollOffset = currentZone * getWidth();
                    slideFrames = 4;
                    GameState.subState = 7;
                    points = 0;
                    GameState.screen = 4;
                } else {
                    confirmPending = true;
                }
            }
            // This slide runs the other way. slideRemaining is negative, so advanceSlide moves
            // scrollOffset from 0 down to -width, where the left-hand menus are centred.
            if (hintShown) {
                hintShown = false;
                GameState.screen = 9;
                if (soundEnabled == 1) {
                    this.sound.prefetch(1);
                    this.sound.play(1);
                }
                GameState.slideRemaining = -getWidth();
                slideSoundPending = true;
                GameState.scrollOffset = 0.0;
                slideFrames = 4;
            }
        }
    }

    /**
     * Info menu, laid out like the help menu. Back returns to screen 3 and restarts sound 0
     * repeating. After a popup, the pressed button leads to screen 14 or 8.
     */
    private void paintInfoMenu(Graphics graphics) {
        if (!popupActive) {
            advanceSlide();
            int top = GameState.topMargin;
            int frame = menuSprites.part(9).frameIndex();
            int y1 = top + (menuFrames.frameHeight(frame) >> 1);
            menuSprites.part(9).draw(graphics, (getWidth() >> 1) + -getWidth() - (int) GameState.scrollOffset, y1, 0, false);
            int y2 = y1 + (menuFrames.frameHeight(frame) >> 1) + (menuFrames.frameHeight(menuSprites.part(10).frameIndex()) >> 1);
            menuSprites.part(10).draw(graphics, (getWidth() >> 1) + -getWidth() - (int) GameState.scrollOffset, y2, 0, false);
            int fontHeight = normalFont.height();
            normalFont.drawString(graphics, "Info", (getWidth() >> 1) + -getWidth() - (int) GameState.scrollOffset, GameState.topMargin + fontHeight, 1);
            int buttonTop = (getHeight() >> 1) - menuFrames.frameHeight(menuSprites.part(8).frameIndex());
            int buttonFrame = menuSprites.part(8).frameIndex();
            int buttonGap = menuFrames.frameHeight(buttonFrame) << 1;
            for (int index = 0; index < 2; index++) {
                buttonPositions[index][0] = (getWidth() >> 1) + -getWidth() - (int) GameState.scrollOffset;
                buttonPositions[index][1] = buttonTop + index * buttonGap;
                menuSprites.part(8).draw(graphics, buttonPositions[index][0], buttonPositions[index][1], 0, false);
                switch (index) {
                    case 0:
                        normalFont.drawString(graphics, "Help", buttonPositions[index][0], buttonPositions[index][1] - (fontHeight >> 1) - 3, 1);
                        if (buttonPressed[index] && touchMode) {
                            highlightFont.drawString(graphics, "Help", buttonPositions[index][0], buttonPositions[index][1] - (fontHeight >> 1) - 3, 1);
                        }
                        break;
                    case 1:
                        normalFont.drawString(graphics, "Credits", buttonPositions[index][0], buttonPositions[index][1] - (fontHeight >> 1) - 3, 1);
                        if (buttonPressed[index] && touchMode) {
                            highlightFont.drawString(graphics, "Credits", buttonPositions[index][0], buttonPositions[index][1] - (fontHeight >> 1) - 3, 1);
                        }
                        break;
                    default:
                        break;
                }
                if (!touchMode) {
                    switch (infoCursor) {
                        case 0:
                            highlightFont.drawString(graphics, "Help", buttonPositions[infoCursor][0], buttonPositions[infoCursor][1] - (fontHeight >> 1) - 3, 1);
                            break;
                        case 1:
                            highlightFont.drawString(graphics, "Credits", buttonPositions[infoCursor][0], buttonPositions[infoCursor][1] - (fontHeight >> 1) - 3, 1);
                            break;
                        default:
                            break;
                    }
                }
            }
            // Leaving is honoured only once the slide has settled.
            if ((int) GameState.slideRemaining == 0 && hintShown) {
                backToMain = true;
                if (soundEnabled == 1) {
                    this.sound.prefetch(0);
                    this.sound.play(0);
                    this.sound.repeat(0);
                }
                GameState.scrollOffset = 0.0;
                GameState.screen = 3;
                hintShown = false;
                infoCursor = 0;
            }
            return;
        }
        if (!popupSuppressed) {
            paintPopup(graphics, reversePopup);
        }
        // This runs only on the frame paintPopup clears popupActive. A button must still be marked
        // pressed with select set at that moment, otherwise the menu returns on the next frame
        // with no change of screen.
        if (!reversePopup && !popupActive) {
            for (int index = 0; index < buttonPressed.length; index++) {
                if (buttonPressed[index] && selectPressed) {
                    switch (index) {
                        case 0:
                            GameState.screen = 14;
                            buttonPressed[index] = false;
                            selectPressed = false;
                            break;
                        case 1:
                            buttonPressed[index] = false;
                            selectPressed = false;
                            GameState.screen = 8;
                            break;
                        default:
                            break;
                    }
                    // The cursor goes back to the first button whichever button was taken.
                    infoCursor = 0;
                }
            }
        }
    }

    /**
     * Game-mode menu. Story mode leads to the story screen on the first visit and to the zone
     * screens afterwards. Time hunt goes straight to its zone screens.
     */
    private void paintGameModes(Graphics graphics) {
        advanceSlide();
        int top = GameState.topMargin;
        int frame = menuSprites.part(9).frameIndex();
        int y1 = top + (menuFrames.frameHeight(frame) >> 1);
        menuSprites.part(9).draw(graphics, (getWidth() >> 1) + -getWidth() - (int) GameState.scrollOffset, y1, 0, false);
        int y2 = y1 + (menuFrames.frameHeight(frame) >> 1) + (menuFrames.frameHeight(menuSprites.part(10).frameIndex()) >> 1);
        menuSprites.part(10).draw(graphics, (getWidth() >> 1) + -getWidth() - (int) GameState.scrollOffset, y2, 0, false);
        int buttonTop = (getHeight() >> 1) - menuFrames.frameHeight(menuSprites.part(8).frameIndex());
        int buttonFrame = menuSprites.part(8).frameIndex();
        int buttonGap = menuFrames.frameHeight(buttonFrame) << 1;
        int fontHeight = normalFont.height();
        normalFont.drawString(graphics, "Game Modes", (getWidth() >> 1) + -getWidth() - (int) GameState.scrollOffset, GameState.topMargin + fontHeight, 1);
        for (int index = 0; index < 2; index++) {
            buttonPositions[index][0] = (getWidth() >> 1) + -getWidth() - (int) GameState.scrollOffset;
            buttonPositions[index][1] = buttonTop + index * buttonGap;
            menuSprites.part(8).draw(graphics, buttonPositions[index][0], buttonPositions[index][1], 0, false);
            switch (index) {
                case 0:
                    normalFont.drawString(graphics, "Story Mode", buttonPositions[index][0], buttonPositions[index][1] - (fontHeight >> 1) - 3, 1);
                    if (touchMode && buttonPressed[index]) {
                        highlightFont.drawString(graphics, "Story Mode", buttonPositions[index][0], buttonPositions[index][1] - (fontHeight >> 1) - 3, 1);
                    }
                    break;
                case 1:
                    normalFont.drawString(graphics, "Time Hunt", buttonPositions[index][0], buttonPositions[index][1] - (fontHeight >> 1) - 3, 1);
                    if (touchMode && buttonPressed[index]) {
                        highlightFont.drawString(graphics, "Time Hunt", buttonPositions[index][0], buttonPositions[index][1] - (fontHeight >> 1) - 3, 1);
                    }
                    break;
                default:
                    break;
            }
        }
        if (!touchMode) {
            switch (modeCursor) {
                case 0:
                    highlightFont.drawString(graphics, "Story Mode", buttonPositions[modeCursor][0], buttonPositions[modeCursor][1] - (fontHeight >> 1) - 3, 1);
                    break;
                case 1:
                    highlightFont.drawString(graphics, "Time Hunt", buttonPositions[modeCursor][0], buttonPositions[modeCursor][1] - (fontHeight >> 1) - 3, 1);
                    break;
                default:
                    break;
            }
        }
        // Select and back are read only once the slide has settled. Presses made during a slide
        // stay flagged and are acted on then.
        if ((int) GameState.slideRemaining == 0) {
            for (int index = 0; index < buttonPressed.length; index++) {
                if (buttonPressed[index] && selectPressed) {
                    switch (index) {
                        case 0:
                            // seenFlags bit 0 records that the story screen has been shown once.
                            // Later choices of story mode skip it.
                            if (seenFlags.isSet(0)) {
                                if (progress.isSet(0)) {
                                    currentZone = 4;
                                } else {
                                    for (byte zone = 0; zone < 5; zone++) {
                                        if (storyProgress.isSet(zone * 10)) {
                                            currentZone = zone;
                                        }
                                    }
                                }
                                altScoring = false;
                                GameState.slideRemaining = getWidth();
                                slideSoundPending = true;
                                if (soundEnabled == 1) {
                                    this.sound.prefetch(1);
                                    this.sound.play(1);
                                }
                                GameState.scrollOffset = currentZone * getWidth();
                                slideFrames = 4;
                                GameState.subState = 7;
                                points = 0;
                                selectPressed = false;
                                GameState.screen = 4;
                                // This break leaves the switch, so the first-visit setup below is
                                // skipped.
                                break;
                            }
                            // First time in story mode: show the story screen before the zones
                            seenFlags.set(0, true);
                            timerRunning = false;
                            tutorialDone = false;
                            tutorialActive = true;
                            altScoring = false;
                            counter = 0;
                            GameState.slideRemaining = getWidth();
                            slideSoundPending = true;
                            if (soundEnabled == 1) {
                                this.sound.prefetch(1);
                                this.sound.play(1);
                            }
                            GameState.scrollOffset = 0.0;
                            // This slide uses three frames against four for the story zone slide,
                            // so it settles faster.
                            slideFrames = 3;
                            GameState.screen = 10;
                            selectPressed = false;
                            break;
                        case 1:
                            altScoring = true;
                            // Time hunt has three zones. Progress flag 1 jumps to zone 2;
                            // otherwise the highest zone whose timeHuntProgress flag 0, 10 or 20
                            // is set wins. altScoring is true for this mode and false for story.
                            if (progress.isSet(1)) {
                                currentZone = 2;
                            } else {
                                for (byte zone = 0; zone < 3; zone++) {
                                    if (timeHuntProgress.isSet(zone * 10)) {
                                        currentZone = zone;
                                    }
                                }
                            }
                            GameState.slideRemaining = getWidth();
                            slideSoundPending = true;
                            if (soundEnabled == 1) {
                                this.sound.prefetch(1);
                                this.sound.play(1);
                            }
                            GameState.scrollOffset = currentZone * getWidth();
                            slideFrames = 3;
                            GameState.subState = 7;
                            points = 0;
                            selectPressed = false;
                            GameState.screen = 4;
                            break;
                        default:
                            break;
                    }
                    // This runs after either case, so a handled press is cleared and the cursor
                    // returns to the first button.
                    buttonPressed[index] = false;
                    modeCursor = 0;
                }
            }
            if (hintShown) {
                if (soundEnabled == 1) {
                    this.sound.play(0);
                    this.sound.repeat(0);
                }
                backToMain = true;
                GameState.scrollOffset = 0.0;
                GameState.screen = 3;
                hintShown = false;
                modeCursor = 0;
            }
        }
    }

    /**
     * Plays the popup animation with the normal or the alt pair of sprites, chosen by reverse.
     * Sound 1 plays on the first frame and sound 2 when both halves finish.
     */
    private void paintPopup(Graphics graphics, boolean reverse) {
        if (popupSoundPending) {
            if (soundEnabled == 1) {
                this.sound.prefetch(1);
                this.sound.play(1);
            }
            popupSoundPending = false;
        }
        if (!reverse) {
            int frame = borderSprites.part(0).frameIndex();
            int borderHeight = menuFrames.frameHeight(frame);
            // + binds tighter than >>, so this halves the sum of both heights. For example, 20 and
            // 40 give 30, and the pieces are drawn 15 pixels below that.
            int y1 = borderHeight + menuFrames.frameHeight(popupTop.frameIndex()) >> 1;
            popupTop.draw(graphics, getWidth() >> 1, y1 + 15, 0, false);
            int y2 = y1 + menuFrames.frameHeight(popupBottom.frameIndex());
            popupBottom.draw(graphics, getWidth() >> 1, y2 + 15, 2, false);
            // Both halves must finish before the reset. This branch is the only place popupActive
            // is cleared, which is what the calling menus wait for.
            if (popupTop.isFinished() && popupBottom.isFinished()) {
                popupTop.reset();
                popupBottom.reset();
                popupActive = false;
                popupSoundPending = true;
                if (soundEnabled == 1) {
                    this.sound.prefetch(2);
                    this.sound.play(2);
                    return;
                }
            }
        } else {
            int frame = borderSprites.part(0).frameIndex();
            int borderHeight = menuFrames.frameHeight(frame);
            int y1 = borderHeight + menuFrames.frameHeight(altPopupTop.frameIndex()) >> 1;
            altPopupTop.draw(graphics, getWidth() >> 1, y1 + 15, 0, false);
            int y2 = y1 + menuFrames.frameHeight(altPopupBottom.frameIndex());
            altPopupBottom.draw(graphics, getWidth() >> 1, y2 + 15, 2, false);
            if (altPopupTop.isFinished() && altPopupBottom.isFinished()) {
                altPopupTop.reset();
                altPopupBottom.reset();
                popupActive = false;
                popupSoundPending = true;
                if (soundEnabled == 1) {
                    this.sound.prefetch(2);
                    this.sound.play(2);
                }
            }
        }
    }

    // Moves the screen slide a fraction of the remaining distance each frame
    private void advanceSlide() {
        // Each step is remaining/slideFrames, so every frame covers the same fraction and the
        // slide eases out. With width 240 and 4 frames the steps are 60, 45, 33.75 and so on, and
        // the slide settles after about 20 frames. Negative distances work the same way.
        double step = GameState.slideRemaining / slideFrames;
        GameState.scrollOffset += step;
        // The int cast truncates toward zero, so the slide ends once less than one pixel remains
        // in either direction, and that remainder is dropped rather than added to scrollOffset.
        // Sound 2 then plays once per slide, guarded by slideSoundPending.
        if ((int) (GameState.slideRemaining -= step) == 0) {
            GameState.slideRemaining = 0.0;
            if (soundEnabled == 1 && slideSoundPending) {
                sound.prefetch(2);
                sound.play(2);
                slideSoundPending = false;
            }
        }
    }

    /**
     * Draws a 2x2 grid starting at (11,18), with part 0 in the top row and part 1 in the bottom
     * row. The right column uses argument 1 instead of 0. For example, width 20 and height 16 give
     * x centres 21 and 41 and y centres 26 and 42.
     */
    private void paintEmblem(Graphics graphics) {
        int frame = emblemSprites.part(0).frameIndex();
        int width = emblemFrames.frameWidth(frame);
        int height = emblemFrames.frameHeight(frame);
        emblemSprites.part(0).draw(graphics, 11 + (width >> 1), 18 + (height >> 1), 0, false);
        emblemSprites.part(0).draw(graphics, 11 + (width >> 1) * 3, 18 + (height >> 1), 1, false);
        emblemSprites.part(1).draw(graphics, 11 + (width >> 1), 18 + (height >> 1) * 3, 0, false);
        emblemSprites.part(1).draw(graphics, 11 + (width >> 1) * 3, 18 + (height >> 1) * 3, 1, false);
    }

    /**
     * Ten tiles each for the top, both sides and the bottom. An edge is filled only if ten tiles
     * span it; for example, 24-pixel tiles fill 240. The side columns start just below the top
     * row.
     */
    private void paintBorder(Graphics graphics) {
        int topFrame = borderSprites.part(0).frameIndex();
        int topWidth = borderFrames.frameWidth(topFrame);
        int topHeight = borderFrames.frameHeight(topFrame);
        for (int index = 0; index < 10; index++) {
            borderSprites.part(0).draw(graphics, (topWidth >> 1) + index * topWidth, topHeight >> 1, 0, false);
        }
        int sideTop = topHeight + (borderFrames.frameHeight(borderSprites.part(1).frameIndex()) >> 1);
        int sideFrame = borderSprites.part(1).frameIndex();
        int sideWidth = borderFrames.frameWidth(sideFrame);
        for (int index = 0; index < 10; index++) {
            borderSprites.part(1).draw(graphics, sideWidth >> 1, sideTop + index * borderFrames.frameHeight(sideFrame), 0, false);
        }
        for (int index = 0; index < 10; index++) {
            borderSprites.part(1).draw(graphics, getWidth() - (sideWidth >> 1), sideTop + index * borderFrames.frameHeight(sideFrame), 1, false);
        }
        int bottomFrame = borderSprites.part(3).frameIndex();
        int bottomHeight = borderFrames.frameHeight(bottomFrame);
        int bottomWidth = borderFrames.frameWidth(bottomFrame);
        for (int index = 0; index < 10; index++) {
            borderSprites.part(3).draw(graphics, (bottomWidth >> 1) + index * bottomWidth, getHeight() - (bottomHeight >> 1), 0, false);
        }
        // Part 2 is drawn at both bottom corners. Part 4 is drawn at (0,0) and at x width+10.
        int cornerFrame = borderSprites.part(2).frameIndex();
        int cornerHeight = borderFrames.frameHeight(cornerFrame);
        int cornerWidth = borderFrames.frameWidth(cornerFrame);
        borderSprites.part(2).draw(graphics, cornerWidth >> 1, getHeight() - (cornerHeight >> 1), 0, false);
        borderSprites.part(2).draw(graphics, getWidth() - (cornerWidth >> 1), getHeight() - (cornerHeight >> 1), 1, false);
        borderSprites.part(4).draw(graphics, 0, 0, 0, false);
        borderSprites.part(4).draw(graphics, getWidth() + 10, 0, 1, false);
    }
}
