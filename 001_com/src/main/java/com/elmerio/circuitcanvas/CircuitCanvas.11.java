package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import unnamed.AnimatedSprite;
import unnamed.CellMask;
import unnamed.FontData;
import unnamed.GameConfig;
import unnamed.GlyphTable;
import unnamed.KeyCodes;
import unnamed.SoundPlayer;

/**
 * Canvas for the game screens that also drives the repaint loop. keyPressed only records choices
 * in flags and indices, and GameConfig.screenMode selects which ones a key changes.
 */
public final class CircuitCanvas extends Canvas implements Runnable {

    boolean inputLocked = false;
    private boolean scrolling = false;
    private boolean selectPressed = false;
    private static byte soundEnabled;
    private SoundPlayer soundPlayer;
    private boolean columnMode = false;
    boolean useAltGrid = false;
    private boolean canStart = false;
    private boolean allowExtra = false;
    private boolean paused = false;
    private boolean helpClosed = false;
    private boolean backPressed2 = false;
    private boolean cellChosen = false;
    private int slideFrames = 0;
    private byte currentLevelIndex = 0;
    private byte defaultShift = 5;
    private byte altPageCount = 3;
    private int animStep = 0;
    private FontData titleSprite;
    private FontData buttonMetrics;
    private GlyphTable menuSprites;
    private AnimatedSprite cardSprites;
    private AnimatedSprite iconSprites;
    private AnimatedSprite buttonSprites;
    private AnimatedSprite backButtons;
    private boolean exitRequested;
    private boolean inMenu = false;
    CellMask baseGrid;
    CellMask altGrid;
    private boolean altScoring = false;
    private boolean animating = false;
    private boolean[] cellRevealed = new boolean[10];
    private boolean[] menuSelected = {false, false};
    private boolean[] arrowEnabled = {false, false, false, false};
    private boolean[] buttonClicked = {false, false, false, false};
    private boolean[] buttonPressed = {false, false, false};
    private byte hintCount = 0;
    private byte modeSelection = 0;
    private byte cellIndex = 0;
    private byte animFrame = 0;
    private byte actionIndex = 0;
    private byte dialogCursor = 0;
    private byte choiceIndex = 0;
    private boolean autoAdvance = true;
    private String platform;
    private long creationTime = System.currentTimeMillis();
    private boolean choiceLocked = false;

    /**
     * Each handler below keeps its cursor inside the array it indexes, so a wrap must stay in step
     * with that array's length.
     */
    protected final void keyPressed(int keyCode) {
        // Keys are ignored while a page slide is running (scrollOffset not zero), while input is
        // locked, in a menu or in alt scoring. Clearing autoAdvance lets one press through and
        // ignores later ones until it is set true again.
        if (!altScoring && (int) GameConfig.scrollOffset == 0 && !inputLocked && !inMenu && autoAdvance) {
            autoAdvance = false;
            int mapped = 0;
            // Without game actions on the digit keys, map QWERTY letters onto keypad codes
            if (getGameAction('0') == 0 && getGameAction('1') == 0 && getGameAction('2') == 0 && getGameAction('3') == 0 && getGameAction('4') == 0 && getGameAction('5') == 0 && getGameAction('6') == 0 && getGameAction('7') == 0 && getGameAction('8') == 0 && getGameAction('9') == 0) {
                // Letters arrive as their ASCII codes and become keypad codes ('j' to '#', 'u' to
                // '*', 'm' to '0', then r t y / f g h / v b n to '1'..'9'). Results are 35..57 and
                // never equal a letter code, so a key is remapped at most once.
                if (keyCode == 106) {
                    keyCode = 35;
                    mapped = 1;
                }
                if (keyCode == 117) {
                    keyCode = 42;
                    mapped = 1;
                }
                if (keyCode == 109) {
                    keyCode = 48;
                    mapped = 1;
                }
                if (keyCode == 114) {
                    keyCode = 49;
                    mapped = 1;
                }
                if (keyCode == 116) {
                    keyCode = 50;
                    mapped = 1;
                }
                if (keyCode == 121 && mapped == 0) {
                    keyCode = 51;
                    mapped = 1;
                }
                if (keyCode == 102 && mapped == 0) {
                    keyCode = 52;
                    mapped = 1;
                }
                if (keyCode == 103 && mapped == 0) {
                    keyCode = 53;
                    mapped = 1;
                }
                if (keyCode == 104 && mapped == 0) {
                    keyCode = 54;
                    mapped = 1;
                }
                if (keyCode == 118 && mapped == 0) {
                    keyCode = 55;
                    mapped = 1;
                }
                if (keyCode == 98 && mapped == 0) {
                    keyCode = 56;
                    mapped = 1;
                }
                if (keyCode == 110 && mapped == 0) {
                    keyCode = 57;
                }
            }
            // Taken after the remap, so a remapped letter gets the game action of the digit it now
            // stands for.
            int gameAction = getGameAction(keyCode);
            switch (GameConfig.screenMode) {
                case 3:
                    // Cases 1, 6 and 8 are the Canvas UP, DOWN and FIRE game actions. The cursor
                    // wraps over 0..3, the four slots of arrowEnabled.
                    if (animStep == 0) {
                        switch (gameAction) {
                            case 1:
                            case 50:
                                if (hintCount != 0) {
                                    hintCount--;
                                    break;
                                }
                                hintCount = 3;
                                break;
                            case 6:
                            case 56:
                                if (hintCount != 3) {
                                    hintCount++;
                                    break;
                                }
                                hintCount = 0;
                                break;
                            case 8:
                            case 53:
                                arrowEnabled[hintCount] = true;
                        }
                        // The device fire key is checked by key code as well, because it need not
                        // report the FIRE game action. Both paths set the same flag.
                        if (keyCode == KeyCodes.getFireKey(this)) {
                            arrowEnabled[hintCount] = true;
                        }
                        if (keyCode == KeyCodes.getBackKey(this)) {
                            selectPressed = true;
                        }
                    }
                    break;
                // Level grid with 10 cells per page. Cell c on page p is index c + 10 * p, so cell
                // 3 on page 2 is 23. The cursor only moves onto cells the chosen grid reports as
                // unlocked.
                case 4: {
                    CellMask grid;
                    if (useAltGrid) {
                        grid = altGrid;
                    } else {
                        grid = baseGrid;
                    }
                    switch (gameAction) {
                        case 1:
                        case 50:
                            // UP from the first cell leaves the cells and enters column mode,
                            // where LEFT and RIGHT change page.
                            if (cellIndex == 0) {
                                columnMode = true;
                            }
                            if (cellIndex != 0) {
                                int index = cellIndex - 1 + 10 * currentLevelIndex;
                                if (grid.isUnlocked(index)) {
                                    cellIndex--;
                                }
                            }
                            break;
                        case 2:
                        case 52:
                            if (!columnMode) {
                                if (cellIndex == 0) {
                                    columnMode = true;
                                }
                                if (cellIndex != 0) {
                                    int index = cellIndex - 1 + 10 * currentLevelIndex;
                                    if (grid.isUnlocked(index)) {
                                        cellIndex--;
                                    }
                                }
                            } else if (columnMode && (int) GameConfig.scrollOffset == 0 && currentLevelIndex > 0) {
                                currentLevelIndex--;
                                // A negative offset of one screen width starts the slide back to
                                // the previous page. slideFrames sets its length.
                                GameConfig.scrollOffset = -getWidth();
                                scrolling = true;
                                if (soundEnabled == 1) {
                                    // Stopping first makes a repeated press restart the sound from
                                    // the beginning.
                                    soundPlayer.stop(1);
                                    soundPlayer.play(1);
                                }
                                slideFrames = 3;
                            }
                            break;
                        case 5:
                        case 54: {
                            byte pageCount;
                            // The page limit depends on the grid: altPageCount (3) or defaultShift
                            // (5). Pages run from 0 to that value minus one.
                            if (useAltGrid) {
                                pageCount = altPageCount;
                            } else {
                                pageCount = defaultShift;
                            }
                            if (!columnMode) {
                                if (columnMode) {
                                    if (grid.isUnlocked(0 + 10 * currentLevelIndex)) {
                                        columnMode = false;
                                        cellIndex = 0;
                                    }
                                } else if (cellIndex != 9) {
                                    int index = cellIndex + 1 + 10 * currentLevelIndex;
                                    if (grid.isUnlocked(index)) {
                                        cellIndex++;
                                    }
                                }
                            }
                            // This checks columnMode, which the cell move above never sets, so
                            // RIGHT turns the page only in column mode.
                            if (columnMode && (int) GameConfig.scrollOffset == 0 && currentLevelIndex < pageCount - 1) {
                                currentLevelIndex++;
                                GameConfig.scrollOffset = getWidth();
                                scrolling = true;
                                if (soundEnabled == 1) {
                                    soundPlayer.stop(1);
                                    soundPlayer.play(1);
                                }
                                slideFrames = 3;
                            }
                        }
                        break;
                        case 6:
                        case 56:
                            if (columnMode) {
                                // DOWN leaves column mode only if the first cell of the current
                                // page is unlocked, and the cursor lands on that cell.
                                if (grid.isUnlocked(0 + 10 * currentLevelIndex)) {
                                    columnMode = false;
                                    cellIndex = 0;
                                }
                                break;
                            } else if (cellIndex != 9) {
                                int index = cellIndex + 1 + 10 * currentLevelIndex;
                                if (grid.isUnlocked(index)) {
                                    cellIndex++;
                                }
                            }
                            break;
                        case 8:
                        case 53:
                            if (!columnMode) {
                                cellChosen = true;
                                // cellIndex stays in 0..9 through the checks above, matching the
                                // 10 entries of cellRevealed.
                                cellRevealed[cellIndex] = true;
                            }
                            break;
                    }
                    if (keyCode == KeyCodes.getFireKey(this) && !columnMode) {
                        cellChosen = true;
                        cellRevealed[cellIndex] = true;
                    }
                    break;
                }
                // Same wrap over 0..3 as screen 3, here indexing the four entries of
                // buttonClicked.
                case 5:
                    switch (gameAction) {
                        case 1:
                        case 50:
                            if (animFrame != 0) {
                                animFrame--;
                                break;
                            }
                            animFrame = 3;
                            break;
                        case 6:
                        case 56:
                            if (animFrame != 3) {
                                animFrame++;
                                break;
                            }
                            animFrame = 0;
                            break;
                        case 8:
                        case 53:
                            buttonClicked[animFrame] = true;
                    }
                    if (keyCode == KeyCodes.getFireKey(this)) {
                        buttonClicked[animFrame] = true;
                    }
                    if (keyCode == KeyCodes.getBackKey(this)) {
                        selectPressed = true;
                    }
                    break;
                case 6:
                    // Back is ignored while canStart or animating is set. Otherwise it requests
                    // exit and builds the menu font and sprites from /menugt.GT.
                    if (keyCode == KeyCodes.getBackKey(this) && !canStart && !animating) {
                        exitRequested = true;
                        buttonMetrics = new FontData();
                        buttonMetrics.load(FontData.readResource("/menugt.GT"), true);
                        menuSprites = new GlyphTable(buttonMetrics);
                        cardSprites = new AnimatedSprite(buttonMetrics, 14);
                        iconSprites = new AnimatedSprite(buttonMetrics, 14);
                        buttonSprites = new AnimatedSprite(buttonMetrics, 18);
                        backButtons = new AnimatedSprite(buttonMetrics, 18);
                    }
                    break;
                case 7:
                    if (!choiceLocked) {
                        // With allowExtra the cursor wraps over 0..2, otherwise over 0..1.
                        // buttonPressed has three entries, so pageLimit must not exceed 2.
                        int pageLimit;
                        if (allowExtra) {
                            pageLimit = 2;
                        } else {
                            pageLimit = 1;
                        }
                        switch (gameAction) {
                            case 1:
                            case 50:
                                if (actionIndex != 0) {
                                    actionIndex--;
                                    break;
                                }
                                actionIndex = (byte) pageLimit;
                                break;
                            case 6:
                            case 56:
                                if (actionIndex != pageLimit) {
                                    actionIndex++;
                                    break;
                                }
                                actionIndex = 0;
                                break;
                            case 8:
                            case 53:
                                buttonPressed[actionIndex] = true;
                        }
                        if (keyCode == KeyCodes.getFireKey(this)) {
                            buttonPressed[actionIndex] = true;
                        }
                    }
                    break;
                // A two-way toggle with no confirm key. Only the selection is kept.
                case 9:
                    switch (gameAction) {
                        case 1:
                        case 50:
                            if (modeSelection != 0) {
                                modeSelection--;
                                break;
                            }
                            modeSelection = 1;
                            break;
                        case 6:
                        case 56:
                            if (modeSelection != 1) {
                                modeSelection++;
                                break;
                            }
                            modeSelection = 0;
                            break;
                    }
                    break;
                // Screens 11 and 14 keep separate cursors but both write into the two-entry
                // menuSelected array.
                case 11:
                    switch (gameAction) {
                        case 1:
                        case 50:
                            if (dialogCursor != 0) {
                                dialogCursor--;
                                break;
                            }
                            dialogCursor = 1;
                            break;
                        case 6:
                        case 56:
                            if (dialogCursor != 1) {
                                dialogCursor++;
                                break;
                            }
                            dialogCursor = 0;
                            break;
                        case 8:
                        case 53:
                            menuSelected[dialogCursor] = true;
                    }
                    if (keyCode == KeyCodes.getFireKey(this)) {
                        menuSelected[dialogCursor] = true;
                    }
                    break;
                case 14:
                    switch (gameAction) {
                        case 1:
                        case 50:
                            if (choiceIndex != 0) {
                                choiceIndex--;
                                break;
                            }
                            choiceIndex = 1;
                            break;
                        case 6:
                        case 56:
                            if (choiceIndex != 1) {
                                choiceIndex++;
                                break;
                            }
                            choiceIndex = 0;
                            break;
                        case 8:
                        case 53:
                            menuSelected[choiceIndex] = true;
                    }
                    if (keyCode == KeyCodes.getFireKey(this)) {
                        menuSelected[choiceIndex] = true;
                    }
                    break;
            }
            // These two flags are set on every screen, after the screen's own handling, regardless
            // of screenMode.
            if (keyCode == KeyCodes.getFireKey(this)) {
                helpClosed = true;
            }
            if (keyCode == KeyCodes.getBackKey(this)) {
                backPressed2 = true;
            }
        }
    }

    /**
     * Frame loop that never returns. platform must be set before the thread starts, since
     * compareTo on null throws.
     */
    public final void run() {
        while (true) {
            if (platform.compareTo("nokia") == 0) {
                // On the "nokia" platform creationTime is moved forward every 10 seconds, so the
                // difference never grows far past 10000 ms.
                if (System.currentTimeMillis() - creationTime > 10000L) {
                    creationTime = System.currentTimeMillis();
                }
            }
            long l = System.currentTimeMillis();
            // Waits at least frameDelay ms between repaints, sleeping 1 ms at a time. An interrupt
            // is swallowed and the wait simply goes on.
            while (System.currentTimeMillis() - l < GameConfig.frameDelay) {
                try {
                    Thread.sleep(1L);
                } catch (Exception _ex) {
                }
            }
            repaint();
        }
    }
}
