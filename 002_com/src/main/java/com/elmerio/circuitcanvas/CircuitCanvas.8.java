package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.BitmapFont;
import unnamed.Button;
import unnamed.Layer;
import unnamed.Layout;
import unnamed.SoundPlayer;
import unnamed.SoundPlayer2;
import unnamed.SpriteBank;
import unnamed.SpriteSheet;

/**
 * Menu canvas that draws the zone pages and restores the menu state when the canvas is hidden and
 * shown again.
 */
public final class CircuitCanvas extends Canvas implements Runnable
{
    boolean busy = false;
    private boolean pageChanged = false;
    private int[][] touchPoints = new int[1][2];
    private boolean initialized = false;
    private boolean loaded = false;
    private static byte soundSetting;
    private SoundPlayer sound;
    private boolean headerFocused = false;
    // State to return to when the canvas is shown again
    private byte savedState = 1;
    boolean hardMode = false;
    private boolean skipReload = false;
    private boolean waiting = false;
    private boolean inputSuspended2 = false;
    private boolean backPressed = false;
    private boolean cellSelected = false;
    private int x;
    private int y;
    private int keyDelay;
    private int animFrame;
    private int moveDelay = 0;
    /**
     * Index of the zone being browsed, counted from 0. pointerDragged keeps it within 0 to
     * pageCount - 1.
     */
    private byte esc = 0;
    /**
     * Five zones in normal mode and three in hard mode. drawZones and pointerDragged pick between
     * these two counts.
     */
    private byte defaultPageCount = 5;
    private byte alternatePageCount = 3;
    private BitmapFont titleFont = null;
    private BitmapFont shadowFont = null;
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
    private Button buttonHelpA;
    private Button buttonHelpB;
    private Button buttonHelpC;
    private Button buttonHelpD;
    private Button buttonScoreA;
    private Button buttonScoreB;
    private Button buttonScoreC;
    private Button buttonScoreD;
    int levelIndex;
    private boolean busy2;
    boolean continueLocked;
    private boolean transitioning = false;
    Layer levelData;
    Layer altLevelData;
    private boolean inputSuspended = false;
    private boolean introAnimating = false;
    // Screen positions of the level cells of a zone
    private int[][] cellPositions = new int[10][2];
    private boolean[] cellFilled = new boolean[10];
    // Positions of the left and right zone arrows
    private int[][] arrowPositions = new int[][]
    {
        {
            0, 0
        }, {
            0, 0
        }
    };
    private byte animStep = 0;
    private byte techniquesPage = 0;
    private long lastTick = 0L;
    private long elapsedBonus = 0L;
    private long currentTime = 0L;
    private SoundPlayer2 clock;
    private int centerX;
    private boolean visible = true;

    /**
     * Draws one page per zone, each shifted right by getWidth() * page and left by Layout.scrollX.
     * With width 240 and scrollX 480, page 2 sits at offset 0 and fills the screen. Nothing is
     * drawn while busy2 is set, but continueLocked is still cleared at the end.
     */
    private void drawZones(Graphics graphics)
    {
        getWidth();
        getHeight();

        if (!busy2)
        {
            if (!transitioning)
            {
                updateTransition();

                int zone = 0;
                byte pageCount;
                if (hardMode)
                {
                    pageCount = alternatePageCount;
                }
                else
                {
                    pageCount = defaultPageCount;
                }

                // Each zone is drawn one screen width further to the right
                for (int page = 1; page < pageCount + 1; page++)
                {
                    int cornerFrame = cursorTiles.sprite(7).getFrame();
                    int frameWidth = menuSheet.getFrameWidth(cornerFrame);
                    int top = Layout.topY;
                    int cornerFrame2 = cursorTiles.sprite(7).getFrame();
                    // Sprites are placed by their centres. With a corner height of 20 and an edge
                    // height of 16, the pieces centre at top + 10, 28, 44 and 62. Two edge pieces
                    // are stacked between the top and bottom corners.
                    int cornerY = top + (menuSheet.getFrameHeight(cornerFrame2) >> 1);
                    cursorTiles.sprite(7)
                            .draw(graphics, (getWidth() >> 1) - (frameWidth >> 1) + getWidth() * page - (int) Layout.scrollX, cornerY,
                            0, false);
                    cursorTiles.sprite(7)
                            .draw(graphics, (getWidth() >> 1) + (frameWidth >> 1) + getWidth() * page - (int) Layout.scrollX, cornerY,
                            1, false);
                    int edgeY1 = Layout.topY + menuSheet.getFrameHeight(cornerFrame2) + (menuSheet.getFrameHeight(cursorTiles.sprite(26).getFrame()) >> 1);
                    cursorTiles.sprite(26)
                            .draw(graphics, (getWidth() >> 1) - (frameWidth >> 1) + getWidth() * page - (int) Layout.scrollX, edgeY1,
                            0, false);
                    cursorTiles.sprite(26)
                            .draw(graphics, (getWidth() >> 1) + (frameWidth >> 1) + getWidth() * page - (int) Layout.scrollX, edgeY1,
                            1, false);
                    int edgeY2 = Layout.topY + menuSheet.getFrameHeight(cornerFrame2) + (menuSheet.getFrameHeight(cursorTiles.sprite(26).getFrame()) >> 1) * 3;
                    cursorTiles.sprite(26)
                            .draw(graphics, (getWidth() >> 1) - (frameWidth >> 1) + getWidth() * page - (int) Layout.scrollX, edgeY2,
                            0, false);
                    cursorTiles.sprite(26)
                            .draw(graphics, (getWidth() >> 1) + (frameWidth >> 1) + getWidth() * page - (int) Layout.scrollX, edgeY2,
                            1, false);
                    int bottomY = Layout.topY + (menuSheet.getFrameHeight(cornerFrame2) >> 1) * 3 + (menuSheet.getFrameHeight(cursorTiles.sprite(26).getFrame()) << 1);
                    cursorTiles.sprite(7)
                            .draw(graphics, (getWidth() >> 1) - (frameWidth >> 1) + getWidth() * page - (int) Layout.scrollX, bottomY,
                            2, false);
                    cursorTiles.sprite(7)
                            .draw(graphics, (getWidth() >> 1) + (frameWidth >> 1) + getWidth() * page - (int) Layout.scrollX, bottomY,
                            3, false);
                    int titleY = Layout.topY + (menuSheet.getFrameHeight(cursorTiles.sprite(17).getFrame()) >> 1);
                    cursorTiles.sprite(17)
                            .draw(graphics, (getWidth() >> 1) + getWidth() * page - (int) Layout.scrollX, titleY, 0, false);
                    int lineHeight = titleFont.lineHeight();
                    int titleHeight = titleFont.textHeight(new StringBuffer().append("ZONE 0").append(esc + 1).toString());
                    titleFont.drawString(graphics, new StringBuffer().append("ZONE 0").append(zone + 1).toString(),
                            (getWidth() >> 1) + getWidth() * page - (int) Layout.scrollX, titleY - (titleHeight >> 1), 1);
                    if (headerFocused)
                    {
                        shadowFont.drawString(graphics, new StringBuffer().append("ZONE 0").append(zone + 1).toString(),
                                (getWidth() >> 1) + getWidth() * page - (int) Layout.scrollX, titleY - (titleHeight >> 1), 1);
                    }
                    int titleWidth = menuSheet.getFrameWidth(cursorTiles.sprite(17).getFrame());
                    int arrowWidth = menuSheet.getFrameWidth(cursorTiles.sprite(19).getFrame());
                    // keyDelay and animFrame are overwritten here with the arrow frame's width and
                    // height on every page.
                    keyDelay = menuSheet.getFrameWidth(cursorTiles.sprite(19).getFrame());
                    animFrame = menuSheet.getFrameHeight(cursorTiles.sprite(19).getFrame());
                    // These are stored without the page offset or the scroll, so they hold arrow
                    // positions for a page that is centred on screen.
                    arrowPositions[0][0] = (getWidth() >> 1) - (titleWidth >> 1) - (arrowWidth >> 1);
                    arrowPositions[0][1] = titleY;
                    arrowPositions[1][0] = (getWidth() >> 1) + (titleWidth >> 1) + (arrowWidth >> 1);
                    arrowPositions[1][1] = titleY;
                    cursorTiles.sprite(19)
                            .draw(graphics,
                            (getWidth() >> 1) - (titleWidth >> 1) - (arrowWidth >> 1) + getWidth() * page - (int) Layout.scrollX,
                            arrowPositions[0][1], 0, false);
                    cursorTiles.sprite(18)
                            .draw(graphics,
                            (getWidth() >> 1) + (titleWidth >> 1) + (arrowWidth >> 1) + getWidth() * page - (int) Layout.scrollX,
                            arrowPositions[1][1], 0, false);
                    // Overlay arrows: both show on inner zones, only the right one on zone 0, and
                    // only the left one on the last zone.
                    if (esc > 0 && esc < pageCount - 1)
                    {
                        cursorTiles.sprite(21)
                                .draw(graphics,
                                (getWidth() >> 1) - (titleWidth >> 1) - (arrowWidth >> 1) + getWidth() * page - (int) Layout.scrollX,
                                arrowPositions[0][1], 0, false);
                        cursorTiles.sprite(20)
                                .draw(graphics,
                                (getWidth() >> 1) + (titleWidth >> 1) + (arrowWidth >> 1) + getWidth() * page - (int) Layout.scrollX,
                                arrowPositions[1][1], 0, false);
                    }
                    else if (esc == 0)
                    {
                        cursorTiles.sprite(20)
                                .draw(graphics,
                                (getWidth() >> 1) + (titleWidth >> 1) + (arrowWidth >> 1) + getWidth() * page - (int) Layout.scrollX,
                                arrowPositions[1][1], 0, false);
                    }
                    else
                    {
                        cursorTiles.sprite(21)
                                .draw(graphics,
                                (getWidth() >> 1) - (titleWidth >> 1) - (arrowWidth >> 1) + getWidth() * page - (int) Layout.scrollX,
                                arrowPositions[0][1], 0, false);
                    }
                    x = menuSheet.getFrameWidth(cursorTiles.sprite(22).getFrame());
                    y = menuSheet.getFrameHeight(cursorTiles.sprite(22).getFrame());
                    // The column step is half of the cell width plus 6. The grid starts four steps
                    // left of the page centre. With a cell width of 30 the step is 18, so gridX is
                    // the centre minus 72.
                    int gridX = (getWidth() >> 1) - (x + 6 >> 1) * 3 + getWidth() * page - (int) Layout.scrollX
                            - (x + 6 >> 1);
                    // Four rows, each the cell height plus 4, are centred on the screen. With a
                    // cell height of 20, gridY is half the height minus 48.
                    int gridY = (getHeight() >> 1) - (y + 4 << 1);
                    int cell = 0;
                    // Cells are placed where the zone grid holds a 1
                    for (int row = 0; row < 4; row++)
                    {
                        for (int col = 0; col < 7; col++)
                        {
                            // At most ten cells fit, because cellPositions and cellFilled hold ten
                            // entries. More than ten 1s in zoneGrid would index past both arrays.
                            if (Layout.zoneGrid[row][col] == 1)
                            {
                                cellPositions[cell][0] = gridX + col * (x + 6 >> 1);
                                cellPositions[cell][1] = gridY + row * (y + 4);
                                Layer progress;
                                if (hardMode)
                                {
                                    progress = altLevelData;
                                }
                                else
                                {
                                    progress = levelData;
                                }
                                // Progress keeps ten bits per zone, so cell 3 of the third zone
                                // (zone 2) is bit 23. A set bit draws sprite 22 with the cell
                                // number, and a clear bit draws sprite 23 with no number.
                                if (progress.isSet(cell + zone * 10))
                                {
                                    cursorTiles.sprite(22)
                                            .draw(graphics, cellPositions[cell][0] + (x >> 1),
                                            cellPositions[cell][1] + (y >> 1), 0, false);
                                    titleFont.drawString(graphics, new StringBuffer().append("").append(cell + 1).toString(),
                                            cellPositions[cell][0] + (x >> 1), cellPositions[cell][1] + (y >> 1) - (lineHeight >> 1),
                                            1);
                                }
                                else
                                {
                                    cursorTiles.sprite(23)
                                            .draw(graphics, cellPositions[cell][0] + (x >> 1),
                                            cellPositions[cell][1] + (y >> 1), 0, false);
                                }
                                if (cellSelected && cellFilled[cell] && inputSuspended)
                                {
                                    Layer selectedProgress;
                                    if (hardMode)
                                    {
                                        selectedProgress = altLevelData;
                                    }
                                    else
                                    {
                                        selectedProgress = levelData;
                                    }
                                    // This reads the bit for esc, the zone being browsed, not for
                                    // the zone being drawn.
                                    if (selectedProgress.isSet(cell + esc * 10))
                                    {
                                        shadowFont.drawString(graphics, new StringBuffer().append("").append(cell + 1).toString(),
                                                cellPositions[cell][0] + (x >> 1),
                                                cellPositions[cell][1] + (y >> 1) - (lineHeight >> 1), 1);
                                    }
                                }
                                cell++;
                            }
                        }
                    }
                    if (!inputSuspended && !headerFocused)
                    {
                        // animStep indexes cellPositions, so it must stay between 0 and the number
                        // of cells placed minus 1.
                        shadowFont.drawString(graphics, new StringBuffer().append("").append(animStep + 1).toString(),
                                cellPositions[animStep][0] + (x >> 1), cellPositions[animStep][1] + (y >> 1) - (lineHeight >> 1), 1);
                    }
                    zone++;
                }
            }
            else
            {
                if (!busy)
                {
                    drawTransition(graphics, false);
                }

                // On entry to this branch transitioning was set. These checks read it again after
                // drawTransition, so state 6 and the back handling take effect only once it has
                // been cleared.
                if (!transitioning && !continueLocked)
                {
                    Layout.state = 6;
                }

                if (backPressed && !transitioning)
                {
                    backPressed = false;
                    // Moves the view one screen width left before switching to state 9.
                    Layout.scrollX = -getWidth();
                    Layout.state = 9;
                }
            }
            graphics.setColor(39168);
        }
        // Cleared on every call, so continueLocked holds back state 6 for one frame only unless it
        // is set again.
        continueLocked = false;
    }

    /**
     * Swipes change zones only in state 4, and only while no scroll is running and neither busy
     * nor transitioning is set.
     */
    protected final void pointerDragged(int x, int y)
    {
        if ((int) Layout.scrollDelta == 0 && !busy && !transitioning)
        {
            switch (Layout.state)
            {
                case 4:
                {
                    byte pageCount;

                    if (hardMode)
                    {
                        pageCount = alternatePageCount;
                    }
                    else
                    {
                        pageCount = defaultPageCount;
                    }

                    // Dragging left shows the next zone, dragging right the previous one
                    if (x <= centerX - 30 && (int) Layout.scrollDelta == 0)
                    {
                        // A swipe to the left on the last zone changes nothing.
                        if (esc < pageCount - 1)
                        {
                            esc++;
                            // A scrollDelta of one full screen width moves exactly one page. Its
                            // sign gives the direction.
                            Layout.scrollDelta = getWidth();
                            pageChanged = true;

                            if (soundSetting == 1)
                            {
                                // Stopping before playing restarts sound 1 even if it is still
                                // playing.
                                sound.stop(1);
                                sound.play(1);
                            }

                            moveDelay = 3;
                            return;
                        }
                        break;
                    }

                    // A swipe to the right needs at least 30 pixels past centerX and is ignored on
                    // zone 0.
                    if (x >= centerX + 30 && (int) Layout.scrollDelta == 0 && esc > 0)
                    {
                        esc--;
                        Layout.scrollDelta = -getWidth();
                        pageChanged = true;

                        if (soundSetting == 1)
                        {
                            sound.stop(1);
                            sound.play(1);
                        }

                        moveDelay = 3;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Returns Layout.state to savedState. Music channel 0 resumes only when soundSetting is 1, and
     * only for states 3, 7 and the default case; state 5 never resumes it.
     */
    protected final void showNotify()
    {
        visible = true;

        switch (savedState)
        {
            case 3:
                if (soundSetting == 1)
                {
                    sound.resume(0);
                }

                Layout.state = savedState;
                break;
            case 5:
                Layout.state = savedState;
                break;
            case 6:
                if (!skipReload)
                {
                    // During the intro animation the state is restored without reloading anything.
                    if (introAnimating)
                    {
                        Layout.state = savedState;
                        break;
                    }

                    clock.update();

                    if (hardMode)
                    {
                        if (!inputSuspended)
                        {
                            // Seconds left on the level clock become an offset from currentTime.
                            // With a limit of 120 and a clock at 1:30, 30 seconds remain, so a
                            // currentTime of 1000 gives 970. levelIndex counts from 1, and a value
                            // of 0 would index at -1.
                            elapsedBonus = currentTime - (LevelTimes.frameDeltas[levelIndex - 1] - (clock.seconds + clock.minutes * 60));
                        }
                        else
                        {
                            elapsedBonus = currentTime - (LevelTimes.timeLimits[levelIndex - 1] - (clock.seconds + clock.minutes * 60));
                        }
                    }

                    // The sheet has to be rebuilt before the SpriteBank and the buttons, because
                    // each of them is built from menuSheet. The frame indices 8 to 11 and 12 to 15
                    // are each used by two buttons.
                    menuSheet = new SpriteSheet();
                    menuSheet.load(SpriteSheet.loadResource("/menugt.GT"), true);
                    cursorTiles = new SpriteBank(menuSheet);
                    boardSprite1 = new Button(menuSheet, 8);
                    boardSprite2 = new Button(menuSheet, 10);
                    backButton = new Button(menuSheet, 9);
                    boardSprite4 = new Button(menuSheet, 11);
                    boardSprite5 = new Button(menuSheet, 8);
                    boardSprite6 = new Button(menuSheet, 10);
                    boardSprite7 = new Button(menuSheet, 9);
                    boardSprite8 = new Button(menuSheet, 11);
                    buttonHelpA = new Button(menuSheet, 12);
                    buttonHelpB = new Button(menuSheet, 14);
                    buttonHelpC = new Button(menuSheet, 13);
                    buttonHelpD = new Button(menuSheet, 15);
                    buttonScoreA = new Button(menuSheet, 12);
                    buttonScoreB = new Button(menuSheet, 14);
                    buttonScoreC = new Button(menuSheet, 13);
                    buttonScoreD = new Button(menuSheet, 15);
                    // After a reload the menu opens in state 5 with techniquesPage back at 0,
                    // whatever savedState held.
                    Layout.state = 5;
                    techniquesPage = 0;
                }
                else
                {
                    // skipReload is always true here, so only hardMode decides whether the bonus
                    // is refreshed. Nothing is reloaded on this path.
                    if (skipReload && hardMode)
                    {
                        clock.update();

                        if (hardMode)
                        {
                            if (!inputSuspended)
                            {
                                elapsedBonus = currentTime - (LevelTimes.frameDeltas[levelIndex - 1] - (clock.seconds + clock.minutes * 60));
                            }
                            else
                            {
                                elapsedBonus = currentTime - (LevelTimes.timeLimits[levelIndex - 1] - (clock.seconds + clock.minutes * 60));
                            }
                        }
                    }

                    Layout.state = savedState;
                }

                break;
            case 7:
                if (soundSetting == 1)
                {
                    sound.resume(0);
                }

                Layout.state = savedState;
                break;
            default:
                Layout.state = savedState;

                if (soundSetting == 1)
                {
                    sound.resume(0);
                }
                break;
        }
    }

    /**
     * Channel 0 is paused whatever soundSetting is. showNotify resumes it only when soundSetting
     * is 1.
     */
    protected final void hideNotify()
    {
        visible = false;
        sound.pause(0);

        switch (savedState)
        {
            case 6:
                if (!introAnimating)
                {
                    // Keeps the last tick in currentTime so that showNotify can work out
                    // elapsedBonus from it. During the intro currentTime is left unchanged.
                    currentTime = lastTick;
                }
                break;
            default:
                break;
        }
    }
}
