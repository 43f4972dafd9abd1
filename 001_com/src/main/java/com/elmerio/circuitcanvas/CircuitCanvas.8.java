package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import com.elmerio.promotion.PromotionCanvas;
import unnamed.AnimatedSprite;
import unnamed.CellMask;
import unnamed.FontData;
import unnamed.GameConfig;
import unnamed.GlyphTable;
import unnamed.SoundPlayer;

/**
 * Game screen that turns touch releases into menu, level-grid and sound actions, chosen by the
 * shared screen mode.
 */
public final class CircuitCanvas extends Canvas implements Runnable
{
    boolean inputLocked = false;

    private boolean scrolling = false;

    private boolean selectPressed = false;

    private boolean started = false;

    /**
     * 1 means sound on and 0 means off. It is static, so every instance shares the setting.
     */
    private static byte soundEnabled;

    private SoundPlayer soundPlayer;

    private SoundPlayer effectPlayer;

    private boolean reloadLevel = false;

    boolean useAltGrid = false;

    private boolean canStart = false;

    private boolean allowExtra = false;

    private boolean confirmPending = false;

    private boolean paused = false;

    private boolean hintShown = false;

    private boolean backPressed = false;

    private boolean helpClosed = false;

    private boolean backPressed2 = false;

    private boolean cellChoosen = false;

    private int cellWidth;

    private int cellHeight;

    private int buttonWidth;

    private int boardOffsetX;

    private int slideFrames = 0;

    /**
     * Index of the shown page of the level grid, counted from 0.
     */
    private byte currentLevelIndex = 0;

    /**
     * Page count of the base grid.
     */
    private byte defaultShift = 5;

    /**
     * Page count of the alt grid.
     */
    private byte altPageCount = 3;

    private int animStep = 0;

    private FontData buttonMetrics;

    private FontData destTiles;

    private FontData menuSprite;

    private GlyphTable menuSprites;

    private FontData arrowSprite;

    private FontData titleSprite;

    private FontData batterySprite;

    private FontData boardSprite;

    private AnimatedSprite cardSprites;

    private AnimatedSprite iconSprites;

    private AnimatedSprite buttonSprites;

    private AnimatedSprite backButtons;

    private long deadline;

    /**
     * Level numbers count from 1.
     */
    int levelIndex;

    private boolean dialogOpen;

    private boolean choiceLocked;

    boolean actionLatched;

    boolean cellTouched;

    private boolean inMenu = false;

    private boolean drawRequested = false;

    private boolean dirty = false;

    CellMask baseGrid;

    CellMask altGrid;

    private CellMask progress;

    private boolean levelAdvanced = false;

    private boolean animating = false;

    /**
     * Ten cells per page; this count must match the factor of ten used in the mask bit index.
     */
    private int[][] cellPositions = new int[10][2];

    private boolean[] cellPressed = new boolean[10];

    /**
     * This has four entries, the same as the enabled flags used with it in mode 3.
     */
    private int[][] menuItemPositions = new int[4][2];

    /**
     * This pairs index by index with buttonClicked.
     */
    private int[][] actionButtons = new int[4][2];

    /**
     * This pairs index by index with buttonPressed.
     */
    private int[][] buttonPositions = new int[3][2];

    /**
     * This pairs index by index with menuSelected.
     */
    private int[][] menuPositions = new int[2][2];

    private int[][] arrowPositions = {{0, 0}, {0, 0}};

    private boolean[] menuSelected = {false, false};

    private boolean[] arrowEnabled = {false, false, false, false};

    private boolean[] buttonClicked = {false, false, false, false};

    private boolean[] buttonPressed = {false, false, false};

    private boolean menuItemChosen = false;

    private boolean menuActive = false;

    private MIDlet midlet;

    private byte cellIndex = 0;

    private byte animFrame = 0;

    private PromotionCanvas promotion = null;

    private BannerCanvas hintDialog;

    private boolean canAdvance = false;

    private long accumulatedMillis = 0L;

    private long startTime = 0L;

    private byte previousScreen;

    private int lastCellIndex = 0;

    private boolean arrowActive = false;

    private boolean backOnly = false;

    /**
     * Handles a touch release by testing hit boxes for the current GameConfig.screenMode. Corner
     * boxes are the icon size plus 5 pixels, anchored at the bottom left or bottom right. Every
     * bound is strict, so a release exactly on an edge misses.
     */
    protected final void pointerReleased(int pointerX, int pointerY)
    {
        // Releases are ignored while a slide is running (slideX not zero), while input is locked,
        // or once a menu transition has begun. Setting slideX to plus or minus the width therefore
        // also blocks further taps until it returns to 0.
        if ((int) GameConfig.slideX == 0 && !inputLocked && !inMenu)
        {
            switch (GameConfig.screenMode)
            {
                case 8:
                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        backPressed = true;
                        drawRequested = true;
                        inMenu = true;
                    }
                    break;

                case 7:
                {
                    int buttonCount;
                    // The last of the three buttons is hit-tested only when allowExtra is set.
                    // Otherwise only buttons 0 and 1 can respond.
                    if (allowExtra)
                    {
                        buttonCount = buttonPressed.length;
                    }
                    else
                    {
                        buttonCount = buttonPressed.length - 1;
                    }

                    if (!backOnly)
                    {
                        for (int i = 0; i < buttonCount; i++)
                        {
                            // Buttons accept a half width on each side but an uneven height: half
                            // above and a full height below. For example, with hitHeight 20 and a
                            // button at y 100, only y from 91 to 119 counts, because the bounds
                            // are strict.
                            if (pointerX > buttonPositions[i][0] - (GameConfig.hitWidth >> 1)
                                    && pointerX < buttonPositions[i][0] + (GameConfig.hitWidth >> 1)
                                    && buttonPressed[i])
                            {
                                if (pointerY > buttonPositions[i][1] - (GameConfig.hitHeight >> 1)
                                        && pointerY < buttonPositions[i][1] + GameConfig.hitHeight)
                                {
                                    switch (i)
                                    {
                                        case 0:
                                            inMenu = true;
                                            drawRequested = false;
                                            if (allowExtra)
                                            {
                                                // With allowExtra set, button 0 moves on to the next
                                                // level before the game thread starts. Without it,
                                                // the same level is started.
                                                levelIndex += 1;
                                            }
                                            startGameThread();
                                            break;

                                        case 1:
                                            inMenu = true;
                                            drawRequested = false;
                                            if (allowExtra)
                                            {
                                                startGameThread();
                                            }
                                            break;

                                        case 2:
                                            inMenu = true;
                                            drawRequested = false;
                                            break;

                                        default:
                                            break;
                                    }
                                }
                                else
                                {
                                    // A release off the pressed button cancels that press, so a
                                    // later release cannot fire it.
                                    buttonPressed[i] = false;
                                }
                            }
                            else
                            {
                                buttonPressed[i] = false;
                            }
                        }
                        // While backOnly is false the button loop ends this case, so the
                        // bottom-left box is checked only when backOnly is set.
                        break;
                    }

                    if (pointerX > 0 && pointerX < GameConfig.iconWidth + 5
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        // Returning to mode 3 resets the scroll and, when sound is on, restarts
                        // channel 0 from the beginning.
                        GameConfig.scrollOffset = 0;
                        if (soundEnabled == 1)
                        {
                            soundPlayer.stop(0);
                            soundPlayer.play(0);
                            soundPlayer.enable(0);
                        }

                        reloadLevel = true;
                        GameConfig.screenMode = 3;
                    }
                    break;
                }

                case 10:
                    if (confirmPending
                            && pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight()
                            && !dialogOpen
                            && confirmPending)
                    {
                        // Confirming slides away and marks the hint as shown. This requires an
                        // earlier left-box release to have armed confirmPending, and no open
                        // dialog.
                        hintShown = true;
                        if (soundEnabled == 1)
                        {
                            soundPlayer.stop(1);
                            soundPlayer.play(1);
                        }
                        // A negative slideX slides one way, and the back action uses the positive
                        // width to slide the other way.
                        GameConfig.slideX = -getWidth();
                        scrolling = true;
                    }

                    if (pointerX > 0 && pointerX < GameConfig.iconWidth + 5
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        // The left box is a two-step back. The first release only arms
                        // confirmPending, and a second release slides back.
                        if (confirmPending)
                        {
                            backPressed = true;
                            GameConfig.slideX = getWidth();
                            scrolling = true;
                            if (soundEnabled == 1)
                            {
                                soundPlayer.stop(1);
                                soundPlayer.play(1);
                            }
                        }
                        else
                        {
                            confirmPending = true;
                        }
                    }
                    break;

                case 9:
                    for (int i = 0; i < menuPositions.length; i++)
                    {
                        if (pointerX > menuPositions[i][0] - (GameConfig.hitWidth >> 1)
                                && pointerX < menuPositions[i][0] + (GameConfig.hitWidth >> 1)
                                && menuSelected[i])
                        {
                            if (pointerY > menuPositions[i][1] - (GameConfig.hitHeight >> 1)
                                    && pointerY < menuPositions[i][1] + GameConfig.hitHeight)
                            {
                                // Choosing an item in mode 9 slides the screen away and sets
                                // paused.
                                GameConfig.slideX = getWidth();
                                scrolling = true;
                                if (soundEnabled == 1)
                                {
                                    soundPlayer.stop(1);
                                    soundPlayer.play(1);
                                }
                                paused = true;
                            }
                            else
                            {
                                menuSelected[i] = false;
                            }
                        }
                        else
                        {
                            menuSelected[i] = false;
                        }
                    }

                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        hintShown = true;
                        GameConfig.slideX = getWidth();
                        scrolling = true;
                        if (soundEnabled == 1)
                        {
                            soundPlayer.stop(1);
                            soundPlayer.play(1);
                        }
                    }
                    break;

                case 11:
                    for (int i = 0; i < menuPositions.length; i++)
                    {
                        if (pointerX > menuPositions[i][0] - (GameConfig.hitWidth >> 1)
                                && pointerX < menuPositions[i][0] + (GameConfig.hitWidth >> 1)
                                && menuSelected[i])
                        {
                            if (pointerY > menuPositions[i][1] - (GameConfig.hitHeight >> 1)
                                    && pointerY < menuPositions[i][1] + GameConfig.hitHeight)
                            {
                                // In mode 11 an item leaves through the menu transition without a
                                // slide.
                                inMenu = true;
                                drawRequested = false;
                                paused = true;
                            }
                            else
                            {
                                menuSelected[i] = false;
                            }
                        }
                        else
                        {
                            menuSelected[i] = false;
                        }
                    }

                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        hintShown = true;
                        if (soundEnabled == 1)
                        {
                            soundPlayer.stop(1);
                            soundPlayer.play(1);
                        }
                        GameConfig.slideX = getWidth();
                        scrolling = true;
                    }
                    break;

                case 13:
                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        backPressed = true;
                        GameConfig.slideX = getWidth();
                        scrolling = true;
                        if (soundEnabled == 1)
                        {
                            soundPlayer.stop(1);
                            soundPlayer.play(1);
                        }
                        backPressed2 = false;
                    }
                    else
                    {
                        backPressed2 = false;
                    }

                    if (pointerX > 0 && pointerX < GameConfig.iconWidth + 5
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        // The left box opens a new banner canvas each time it is released.
                        hintDialog = new BannerCanvas(midlet);
                        BannerCanvas.showCanvas(midlet, hintDialog);
                        helpClosed = false;
                    }
                    else
                    {
                        helpClosed = false;
                    }
                    break;

                case 3:
                    // Choices are taken only when no step animation is running. The enabled flag
                    // alone picks the item; the touch position is not tested here. Setting
                    // animStep to -5 starts the step that leads away from this screen.
                    if (animStep == 0)
                    {
                        for (int i = 0; i < menuItemPositions.length; i++)
                        {
                            if (arrowEnabled[i])
                            {
                                menuActive = false;
                                menuItemChosen = true;
                                animStep = -5;
                                if (soundEnabled == 1)
                                {
                                    soundPlayer.stop(0);
                                    soundPlayer.play(0);
                                }
                                // Any promotion screen is dropped once a menu choice is made.
                                if (promotion != null)
                                {
                                    promotion = null;
                                }
                            }
                        }
                    }

                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight()
                            && selectPressed)
                    {
                        // soundEnabled flips between 1 (on) and 0 (off), and channel 0 is enabled
                        // or disabled to match. Any other value leaves everything unchanged.
                        switch (soundEnabled)
                        {
                            case 0:
                                soundPlayer.enable(0);
                                soundEnabled = 1;
                                break;

                            case 1:
                                soundPlayer.disable(0);
                                soundEnabled = 0;
                                break;

                            default:
                                break;
                        }

                        // Clearing the select flag makes one press toggle the sound once, however
                        // many releases follow.
                        selectPressed = false;
                    }
                    break;

                case 5:
                    for (int i = 0; i < actionButtons.length; i++)
                    {
                        if (pointerX > actionButtons[i][0] - (GameConfig.hitWidth >> 1)
                                && pointerX < actionButtons[i][0] + (GameConfig.hitWidth >> 1)
                                && buttonClicked[i])
                        {
                            if (pointerY > actionButtons[i][1] - (GameConfig.hitHeight >> 1)
                                    && pointerY < actionButtons[i][1] + GameConfig.hitHeight)
                            {
                                switch (i)
                                {
                                    case 0:
                                        inMenu = true;
                                        drawRequested = false;
                                        break;

                                    case 1:
                                        inMenu = true;
                                        drawRequested = false;
                                        startGameThread();
                                        // The latch is cleared only after the game thread has been
                                        // started.
                                        actionLatched = false;
                                        break;

                                    case 2:
                                        inMenu = true;
                                        drawRequested = false;
                                        break;

                                    case 3:
                                        // These sprites are reset before returning to mode 3,
                                        // where the level is reloaded.
                                        boardSprite.reset();
                                        titleSprite.reset();
                                        batterySprite.reset();
                                        arrowSprite.reset();
                                        GameConfig.scrollOffset = 0;
                                        if (soundEnabled == 1)
                                        {
                                            soundPlayer.stop(0);
                                            soundPlayer.play(0);
                                            soundPlayer.enable(0);
                                        }
                                        reloadLevel = true;
                                        GameConfig.screenMode = 3;
                                        buttonClicked[i] = false;
                                        break;

                                    default:
                                        break;
                                }
                            }
                            else
                            {
                                buttonClicked[i] = false;
                            }
                        }
                        else
                        {
                            buttonClicked[i] = false;
                        }
                    }

                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight()
                            && selectPressed)
                    {
                        switch (soundEnabled)
                        {
                            case 0:
                                // Turning sound on here plays effect 3 as an audible confirmation.
                                effectPlayer.play(3);
                                soundEnabled = 1;
                                break;

                            case 1:
                                soundEnabled = 0;
                                break;

                            default:
                                break;
                        }

                        selectPressed = false;
                    }
                    break;

                case 12:
                    if (pointerX > 0 && pointerX < GameConfig.iconWidth + 5
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight()
                            && canAdvance)
                    {
                        // Below level 50, the next page of the level grid is shown with a forward
                        // slide in mode 4. Otherwise play returns to mode 3 with the scroll reset.
                        if (levelIndex < 50)
                        {
                            reloadLevel = true;
                            currentLevelIndex++;
                            if (soundEnabled == 1)
                            {
                                soundPlayer.stop(1);
                                soundPlayer.play(1);
                            }

                            canAdvance = false;
                            GameConfig.slideX = getWidth();
                            scrolling = true;
                            // The page change slides over 3 frames.
                            slideFrames = 3;
                            GameConfig.screenMode = 4;
                            cellIndex = 0;
                            destTiles.reset();
                            cellIndex = 0;
                        }
                        else
                        {
                            GameConfig.scrollOffset = 0;
                            if (soundEnabled == 1)
                            {
                                soundPlayer.stop(0);
                                soundPlayer.play(0);
                                soundPlayer.enable(0);
                            }
                            reloadLevel = true;
                            GameConfig.screenMode = 3;
                            destTiles.reset();
                        }
                    }
                    break;

                case 4:
                {
                    // Cells are laid out on consecutive pages, so hit tests use the scrolled page position.
                    byte gridPage;
                    // gridPage is the number of pages in the chosen grid: altPageCount for the alt
                    // grid, defaultShift for the base grid. It bounds the page arrows below.
                    if (useAltGrid)
                    {
                        gridPage = altPageCount;
                    }
                    else
                    {
                        gridPage = defaultShift;
                    }

                    for (int i = 0; i < cellPositions.length; i++)
                    {
                        // The touch x is shifted by the page scroll before being compared with the
                        // cell rectangles. For example, with a width of 240, five pages,
                        // scrollOffset 960 and a touch at x 30, the test uses 30 - 960 + 1200 =
                        // 270. A cell also needs its press flag and cellChoosen, and
                        // previousScreen must still equal the current page.
                        if (pointerX - GameConfig.scrollOffset + gridPage * getWidth() > cellPositions[i][0]
                                && pointerX - GameConfig.scrollOffset + gridPage * getWidth() < cellPositions[i][0] + cellWidth
                                && cellChoosen
                                && previousScreen == currentLevelIndex
                                && cellPressed[i])
                        {
                            if (pointerY > cellPositions[i][1]
                                    && pointerY < cellPositions[i][1] + cellHeight)
                            {
                                choiceLocked = false;
                                // This check uses the level number from before the tap, not the
                                // newly chosen one.
                                if (levelIndex <= 60)
                                {
                                    CellMask grid;

                                    if (useAltGrid)
                                    {
                                        grid = altGrid;
                                    }
                                    else
                                    {
                                        grid = baseGrid;
                                    }

                                    // Each page holds ten cells, so the mask bit is cell plus page
                                    // times ten, and the level number is that bit plus one. For
                                    // example, page 2, cell 3 tests bit 23 and selects level 24.
                                    if (grid.isSet(i + currentLevelIndex * 10))
                                    {
                                        levelIndex = i + 1 + (currentLevelIndex * 10);
                                        // deadline is set one second ahead when a level is chosen.
                                        deadline = System.currentTimeMillis() + 1000L;
                                        inMenu = true;
                                        if (!useAltGrid)
                                        {
                                            // The first entry into each grid overrides the tapped
                                            // level with level 1. It also sets started and
                                            // canStart and records the entry in progress bit 1
                                            // (base grid) or bit 2 (alt grid), so the override
                                            // happens only once per grid.
                                            if (!progress.isSet(1))
                                            {
                                                started = true;
                                                progress.set(1, true);
                                                canStart = true;
                                                levelIndex = 1;
                                                useAltGrid = false;
                                                levelAdvanced = true;
                                            }
                                        }
                                        else
                                        {
                                            if (!progress.isSet(2))
                                            {
                                                started = true;
                                                progress.set(2, true);
                                                canStart = true;
                                                levelIndex = 1;
                                                useAltGrid = true;
                                                levelAdvanced = true;
                                            }
                                        }

                                        // Channel 0 is turned off before the chosen level starts.
                                        soundPlayer.disable(0);
                                        startGameThread();
                                    }
                                }
                            }
                            else
                            {
                                cellPressed[i] = false;
                            }
                        }
                        else
                        {
                            cellPressed[i] = false;
                        }
                    }

                    // A release always ends the current press, so every cell selection needs a
                    // fresh press.
                    cellPressed[lastCellIndex] = false;
                    cellChoosen = false;
                    for (int i = 0; i < arrowPositions.length; i++)
                    {
                        if (pointerX > arrowPositions[i][0] - (buttonWidth >> 1)
                                && pointerX < arrowPositions[i][0] + (buttonWidth >> 1)
                                && arrowActive
                                && pointerY > arrowPositions[i][1] - (boardOffsetX >> 1)
                                && pointerY < arrowPositions[i][1] + (boardOffsetX >> 1)
                                && arrowActive)
                        {
                            switch (i)
                            {
                                // Arrow 0 goes back a page and arrow 1 goes forward. The page
                                // stays within 0 to gridPage - 1, and each direction slides the
                                // opposite way over 3 frames.
                                case 0:
                                    if (currentLevelIndex > 0)
                                    {
                                        currentLevelIndex -= 1;
                                        GameConfig.slideX = -getWidth();
                                        scrolling = true;
                                        if (soundEnabled == 1)
                                        {
                                            soundPlayer.stop(1);
                                            soundPlayer.play(1);
                                        }
                                        slideFrames = 3;
                                    }
                                    break;

                                case 1:
                                    if (currentLevelIndex < gridPage - 1)
                                    {
                                        currentLevelIndex += 1;
                                        GameConfig.slideX = getWidth();
                                        scrolling = true;
                                        if (soundEnabled == 1)
                                        {
                                            soundPlayer.stop(1);
                                            soundPlayer.play(1);
                                        }
                                        slideFrames = 3;
                                    }
                                    break;

                                default:
                                    break;
                            }

                            // One release can turn at most one page, because the arrow is disarmed
                            // after it acts.
                            arrowActive = false;
                        }
                    }

                    arrowActive = false;
                    // The hint can be requested from the grid only while no dialog is open.
                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight()
                            && !dialogOpen)
                    {
                        hintShown = true;
                        inMenu = true;
                    }
                    break;
                }

                case 6:
                    // Both canStart and started are needed here. This block clears both, so the
                    // mode 14 block below cannot also fire on the same release.
                    if (pointerX > 0 && pointerX < GameConfig.iconWidth + 5
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight()
                            && canStart
                            && started)
                    {
                        GameConfig.screenMode = 6;
                        soundPlayer.disable(0);
                        actionLatched = false;
                        cellTouched = true;
                        canStart = false;
                        started = false;
                        boardSprite.reset();
                        titleSprite.reset();
                        arrowSprite.reset();
                        batterySprite.reset();
                        menuSprite.assign(FontData.open("/menugt.GT"), true);
                        menuSprites = new GlyphTable(menuSprite);
                        startGameThread();
                    }

                    // This box has no 5-pixel margin, unlike the other corner boxes. It opens mode
                    // 5 only when nothing is pending or animating and dirty is set. Clearing dirty
                    // makes it fire once.
                    if (pointerX > getWidth() - GameConfig.iconWidth
                            && pointerX < getWidth()
                            && pointerY > getHeight() - GameConfig.iconHeight
                            && pointerY < getHeight()
                            && !dialogOpen)
                    {
                        // The mode 5 step starts counting from the accumulated play time, not from
                        // the wall clock.
                        if (!canStart && !animating && dirty)
                        {
                            startTime = accumulatedMillis;
                            GameConfig.screenMode = 5;
                            animFrame = 0;
                            inMenu = true;
                            drawRequested = true;
                            dirty = false;
                        }
                    }

                    // This test runs after the mode 5 test above. It needs canStart and clears it,
                    // so the two cannot both act on one release.
                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight()
                            && !dialogOpen
                            && canStart
                            && !started)
                    {
                        boardSprite.reset();
                        titleSprite.reset();
                        arrowSprite.reset();
                        batterySprite.reset();
                        menuSprite.assign(FontData.open("/menugt.GT"), true);
                        menuSprites = new GlyphTable(menuSprite);
                        // Every sprite is rebuilt from the newly loaded menugt.GT glyphs, so none
                        // of them keeps frames from the old sheet.
                        cardSprites = new AnimatedSprite(menuSprite, 14);
                        iconSprites = new AnimatedSprite(menuSprite, 14);
                        buttonSprites = new AnimatedSprite(menuSprite, 18);
                        backButtons = new AnimatedSprite(menuSprite, 18);
                        canStart = false;
                        drawRequested = true;
                        inMenu = true;
                        GameConfig.screenMode = 14;
                    }
                    break;

                case 14:
                    for (int i = 0; i < menuPositions.length; i++)
                    {
                        if (pointerX > menuPositions[i][0] - (GameConfig.hitWidth >> 1)
                                && pointerX < menuPositions[i][0] + (GameConfig.hitWidth >> 1)
                                && menuSelected[i])
                        {
                            if (pointerY > menuPositions[i][1] - (GameConfig.hitHeight >> 1)
                                    && pointerY < menuPositions[i][1] + GameConfig.hitHeight)
                            {
                                inMenu = true;
                                drawRequested = false;
                                paused = true;
                                // Item 0 starts the base grid and item 1 the alt grid, both at
                                // level 1. paused is set before the switch and cleared only for
                                // these two items.
                                switch (i)
                                {
                                    case 0:
                                        canStart = true;
                                        levelIndex = 1;
                                        useAltGrid = false;
                                        menuSelected[i] = false;
                                        paused = false;
                                        break;

                                    case 1:
                                        canStart = true;
                                        levelIndex = 1;
                                        useAltGrid = true;
                                        menuSelected[i] = false;
                                        paused = false;
                                        break;

                                    default:
                                        break;
                                }

                                levelAdvanced = true;
                                startGameThread();
                                // Channel 0 is disabled only after the game thread has been
                                // started.
                                soundPlayer.disable(0);
                            }
                            else
                            {
                                menuSelected[i] = false;
                            }
                        }
                        else
                        {
                            menuSelected[i] = false;
                        }
                    }

                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        backPressed = true;
                        drawRequested = true;
                        inMenu = true;
                    }
                    break;

                case 15:
                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        backPressed = true;
                        drawRequested = true;
                        inMenu = true;
                    }
                    break;

                // The right box turns sound off and the left box turns it on and enables channel
                // 0. Both move to mode 2 with a two-second deadline.
                case 16:
                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        soundEnabled = 0;
                        deadline = System.currentTimeMillis() + 2000L;
                        GameConfig.screenMode = 2;
                    }

                    backPressed2 = false;
                    if (pointerX > 0 && pointerX < GameConfig.iconWidth + 5
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        soundEnabled = 1;
                        soundPlayer.enable(0);
                        deadline = System.currentTimeMillis() + 2000L;
                        GameConfig.screenMode = 2;
                    }

                    helpClosed = false;
                    break;

                default:
                    break;
            }
        }
        else
        {
            // When input is blocked, the press on the last touched cell is dropped so it cannot
            // complete after the slide ends.
            cellPressed[lastCellIndex] = false;
        }

        if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                && pointerX < getWidth()
                && pointerY > getHeight() - (GameConfig.iconHeight + 5))
        {
            getHeight();
        }

        // This flag and helpClosed are cleared on every release in every mode, so they never carry
        // over to the next touch.
        backPressed2 = false;

        if (pointerX > 0 && pointerX < GameConfig.iconWidth + 5
                && pointerY > getHeight() - (GameConfig.iconHeight + 5))
        {
            getHeight();
        }

        helpClosed = false;
    }
}
