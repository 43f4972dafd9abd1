package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.elmerio.promotion.PromotionHelper;

import unnamed.Button;
import unnamed.BitmapFont;
import unnamed.Cell;
import unnamed.Layer;
import unnamed.Layout;
import unnamed.SoundPlayer;
import unnamed.SoundPlayer2;
import unnamed.SpriteBank;
import unnamed.SpriteSheet;

/**
 * One canvas paints every screen of the game, and Layout.screenState selects which one. The splash
 * and fade screens return as soon as they switch state, so the next screen first appears on the
 * following paint.
 */
public final class CircuitCanvas extends Canvas implements Runnable
{
    // =========== State ===========
    boolean busy = false;
    private boolean initialized = false;
    private int[][] bounds = new int[1][2];
    private boolean paused = false;
    private boolean loaded = false;

    // =========== Sounds ===========
    private static byte soundMode;
    private SoundPlayer soundPlayer;
    private SoundPlayer circuit;

    private boolean exitRequested2 = false;
    private byte difficulty = 1;
    boolean hardMode = false;
    private boolean boardActive = false;
    private int menuSelection = 0;
    private boolean autoAdvance = false;
    private boolean endingPending = false;
    private boolean complete = false;
    private int currentLevel;
    private boolean dragging = false;
    private boolean backPressed = false;
    private boolean actionPressed = false;
    private int moveDelay = 0;
    private byte idleState = 0;
    private int menuOffset = 0;
    private int elapsedTicks = 0;
    private SpriteSheet backgroundLayer;
    private SpriteBank backgroundTiles;
    private SpriteSheet boardLayer;
    private SpriteBank boardTiles;
    private SpriteSheet treasureSheet;
    private SpriteBank overlayTiles;
    private SpriteSheet frameLayer;
    private SpriteBank frameTiles;
    private BitmapFont titleFont = null;
    private BitmapFont shadowFont = null;
    private BitmapFont paragraphFont = null;
    private SpriteSheet menuSheet;
    private SpriteBank cursorTiles;
    private SpriteSheet coverSheet;
    private SpriteSheet destinationSheet;
    private SpriteSheet overlaySheet;
    private SpriteSheet buttonLayer;
    private SpriteBank focusFrames;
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
    private long nextTickTime;
    private Image logoImage;
    private Image fadeImage;
    private Image loadingImage;
    private Image titleImage;
    private Image backgroundImage;
    private Image frameImage;
    private Image buttonImage;
    int levelIndex;
    private int curRow;
    private int curCol;
    private boolean busy2;
    private boolean cellSelected2;
    boolean continueLocked;
    boolean drawPending;
    private boolean inTransition = false;
    private boolean clearScreen = false;
    private Cell[][] cells;
    private int rows;
    private int boardBottom;
    private int cursorCol;
    private int cursorColumn;

    Layer levelData;
    Layer altLevelData;
    private Layer bonusProgress;

    private boolean inputLocked = false;
    private boolean allCleared = false;
    /**
     * Rewritten on every main-menu paint with each item's label anchor. The highlight drawing
     * later in the same frame reads these values.
     */
    private int[][] buttonPositions = new int[4][2];
    private int[][] levelMenuPositions = new int[4][2];
    /**
     * One flag per main-menu item: 0 Play, 1 Store, 2 Info, 3 Exit, matching the rows of
     * buttonPositions.
     */
    private boolean[] buttonTapped = new boolean[]{ false, false, false, false };
    /**
     * One flag per pause-menu item: 0 Resume, 1 Replay, 2 Levels, 3 Home, matching the rows of
     * levelMenuPositions.
     */
    private boolean[] buttonPressed = new boolean[]{ false, false, false, false };
    private boolean introSkipped = false;
    private boolean helpOpen = false;
    public boolean bonusEnabled = false;
    private MIDlet midlet;
    /**
     * Keypad choice in the main menu, from 0 to 3. Every main-menu action resets it to 0.
     */
    private byte dirtyFlags = 0;
    private byte animStep = 0;
    /**
     * Keypad choice in the pause menu, from 0 to 3. It is reset to 0 after any pause action.
     */
    private byte menuIndex2 = 0;
    private PromotionHelper promoDialog = null;
    private boolean hasSaveData = false;
    private int[] starScores = new int[5];

    /**
     * Frame indices drawn into treasure slots below idleState. This array must have at least as
     * many entries as Layout.slotKinds, as must starScores.
     */
    private static int[] starThresholds = new int[]{ 47, 47, 51, 51, 55 };
    private boolean debugMode = false;
    private boolean bonusUnlocked = false;
    private long lastTick = 0L;
    private long elapsedBonus = 0L;
    private long currentTime = 0L;
    private long elapsedMillis = 0L;
    private boolean levelStarted = false;
    private SoundPlayer2 clock;
    private boolean ready = true;
    private int transitionTicks = 0;
    private boolean saveRequested = false;
    private boolean bonusLevel = false;

    // =========== Main paint ===========
    protected final void paint(Graphics graphics)
    {
        // 16777215 is 0xFFFFFF, white. The whole canvas is cleared on every paint, so each screen
        // must redraw everything it shows.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

        // While ready is false, only the white fill appears.
        if (this.ready)
        {
            // When busy is set, the loading view replaces every screen.
            if (!this.busy)
            {
                switch (Layout.screenState)
                {
                    case 1:
                        // Every branch stores the state number being painted in difficulty, so it
                        // always holds the last screen drawn.
                        this.difficulty = Layout.screenState;
                        // Anchor 3 is HCENTER | VCENTER, which centers the logo on the canvas.
                        graphics.drawImage(this.logoImage, this.getWidth() / 2, this.getHeight() / 2, 3);
                        // hasSaveData acts as a one-shot flag here: the SplashTimer starts only on
                        // the first splash paint.
                        if (!this.hasSaveData)
                        {
                            SplashTimer timer;
                            (timer = new SplashTimer(this)).start();
                            this.hasSaveData = true;
                        }

                        // nextTickTime is the splash deadline. Once it has passed, the logo is
                        // dropped and the state jumps to 16. State 1 must not be painted again
                        // after that, because drawImage throws on a null image.
                        if (this.nextTickTime < System.currentTimeMillis())
                        {
                            this.logoImage = null;
                            Layout.screenState = 16;
                            return;
                        }
                        break;
                    case 2:
                        this.difficulty = Layout.screenState;
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                        // Anchor 0 puts the image's top-left corner at the origin, over the black
                        // fill.
                        graphics.drawImage(this.fadeImage, 0, 0, 0);
                        if (this.nextTickTime < System.currentTimeMillis())
                        {
                            // All start-up images are released together on leaving the fade
                            // screen. States 2 and 16 draw fadeImage and loadingImage, so neither
                            // state may be shown again after this.
                            Layout.screenState = 3;
                            this.loadingImage = null;
                            this.titleImage = null;
                            this.frameImage = null;
                            this.backgroundImage = null;
                            this.buttonImage = null;
                            this.fadeImage = null;
                            return;
                        }
                        break;
                    case 3:
                    {
                        this.difficulty = Layout.screenState;
                        Graphics gc = graphics;
                        CircuitCanvas self = this;
                        this.drawSideIcons(gc);
                        if (Layout.screenState == 3)
                        {
                            // leftEdge and topEdge are the sizes of board tiles 1 and 0, and they
                            // inset the whole menu from the canvas edges.
                            int leftEdge = self.boardLayer.frameWidth(self.boardTiles.get(1).spriteIndex());
                            int topEdge = self.boardLayer.frameHeight(self.boardTiles.get(0).spriteIndex());
                            int arrowX = leftEdge + 115;
                            int lineHeight = self.titleFont.lineHeight();
                            int titleSprite = self.cursorTiles.get(2).spriteIndex();
                            int titleHeight = self.menuSheet.frameHeight(titleSprite);
                            // Left-hand pieces move left by menuOffset and right-hand pieces move
                            // right by it, so this one value slides the whole menu apart.
                            self.cursorTiles.get(2).draw(gc, (self.getWidth() >> 1) - self.menuOffset, topEdge + (titleHeight >> 1), 0, false);
                            int topCorner = self.cursorTiles.get(5).spriteIndex();
                            int topCornerW = self.menuSheet.frameWidth(topCorner);
                            int topCornerH = self.menuSheet.frameHeight(topCorner);
                            self.cursorTiles.get(5).draw(gc, leftEdge + (topCornerW >> 1) - self.menuOffset, topEdge + (topCornerH >> 1), 0, false);
                            self.cursorTiles.get(6).draw(gc, self.getWidth() - leftEdge - (topCornerW >> 1) + self.menuOffset, topEdge + (topCornerH >> 1), 0, false);
                            // There are two rows, each 216 pixels tall, with row middles at rowY +
                            // row * 216. Labels sit 54 pixels above and below a row's middle.
                            // Example: topEdge 20 and titleHeight 40 give rowY 168, with Play at
                            // 114, Store at 222, Info at 330 and Exit at 438. Each label is then
                            // lifted by half a line plus 3 pixels.
                            int rowY = topEdge + titleHeight + 108;
                            int bottomY = 0;

                            for (int row = 0; row < 2; ++row)
                            {
                                self.cursorTiles.get(1).draw(gc, arrowX - self.menuOffset, rowY + row * 216, 0, false);
                                self.cursorTiles.get(0).draw(gc, self.getWidth() - leftEdge - 115 + self.menuOffset, rowY + row * 216, 0, false);

                                switch (row)
                                {
                                    case 0:
                                        self.buttonPositions[0][0] = (self.getWidth() >> 1) - self.menuOffset;
                                        self.buttonPositions[0][1] = rowY - 54 - (lineHeight >> 1) - 3;
                                        self.titleFont.drawText(gc, "Play", self.buttonPositions[0][0], self.buttonPositions[0][1], 1);
                                        self.buttonPositions[1][0] = (self.getWidth() >> 1) + self.menuOffset;
                                        self.buttonPositions[1][1] = rowY + 54 - (lineHeight >> 1) - 3;
                                        self.titleFont.drawText(gc, "Store", self.buttonPositions[1][0], self.buttonPositions[1][1], 1);
                                        break;
                                    default:
                                        self.buttonPositions[2][0] = (self.getWidth() >> 1) - self.menuOffset;
                                        self.buttonPositions[2][1] = rowY + 216 - 54 - (lineHeight >> 1) - 3;
                                        self.titleFont.drawText(gc, "Info", self.buttonPositions[2][0], self.buttonPositions[2][1], 1);
                                        self.buttonPositions[3][0] = (self.getWidth() >> 1) + self.menuOffset;
                                        self.buttonPositions[3][1] = rowY + 216 + 54 - (lineHeight >> 1) - 3;
                                        self.titleFont.drawText(gc, "Exit", self.buttonPositions[3][0], self.buttonPositions[3][1], 1);
                                        break;
                                }

                                // After the loop, bottomY is rowY + 324, the lower edge of the
                                // second row, where the bottom corners are anchored.
                                bottomY = rowY + row * 216 + 108;
                            }

                            // With inputLocked set, every tapped item is overdrawn in shadowFont.
                            // Otherwise the keypad highlight further down is used.
                            if (self.inputLocked)
                            {
                                for (int button = 0; button < self.buttonTapped.length; ++button)
                                {
                                    if (self.buttonTapped[button])
                                    {
                                        switch (button)
                                        {
                                            case 0:
                                                self.shadowFont.drawText(gc, "Play", self.buttonPositions[button][0], self.buttonPositions[button][1], 1);
                                                break;
                                            case 1:
                                                self.shadowFont.drawText(gc, "Store", self.buttonPositions[button][0], self.buttonPositions[button][1], 1);
                                                break;
                                            case 2:
                                                self.shadowFont.drawText(gc, "Info", self.buttonPositions[button][0], self.buttonPositions[button][1], 1);
                                                break;
                                            case 3:
                                                self.shadowFont.drawText(gc, "Exit", self.buttonPositions[button][0], self.buttonPositions[button][1], 1);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }

                            int leftCorner = self.cursorTiles.get(3).spriteIndex();
                            int leftCornerW = self.menuSheet.frameWidth(leftCorner);
                            int leftCornerH = self.menuSheet.frameHeight(leftCorner);
                            self.cursorTiles.get(3).draw(gc, leftEdge + (leftCornerW >> 1) - self.menuOffset, bottomY + (leftCornerH >> 1), 0, false);
                            int rightCorner = self.cursorTiles.get(4).spriteIndex();
                            int rightCornerW = self.menuSheet.frameWidth(rightCorner);
                            int rightCornerH = self.menuSheet.frameHeight(rightCorner);
                            self.cursorTiles.get(4).draw(gc, self.getWidth() - leftEdge - (rightCornerW >> 1) + self.menuOffset, bottomY + (rightCornerH >> 1), 0, false);
                            // Slide-out and tap handling run only while helpOpen is false. Every
                            // action below sets it true, so no further tap is acted on until
                            // helpOpen is cleared again.
                            if (!self.helpOpen)
                            {
                                // Slide the menu out, then act on the tapped button once it is off screen
                                if (self.buttonPositions[0][0] > -leftEdge && self.introSkipped)
                                {
                                    if (self.introSkipped)
                                    {
                                        ++self.elapsedTicks;
                                    }

                                    // elapsedTicks grows by one each frame and is added to
                                    // menuOffset, so the slide speeds up: offsets 1, 3, 6, 10, 15
                                    // after five frames. The menu counts as gone once Play's x,
                                    // width / 2 - menuOffset, drops below -leftEdge.
                                    self.menuOffset += self.elapsedTicks;
                                }

                                // Actions wait until the menu is fully off screen, judged by the
                                // Play position computed this frame.
                                if (self.buttonPositions[0][0] < -leftEdge)
                                {
                                    for (int button = 0; button < self.buttonTapped.length; ++button)
                                    {
                                        if (self.buttonTapped[button])
                                        {
                                            switch (button)
                                            {
                                                case 0:
                                                    self.busy2 = false;
                                                    self.introSkipped = false;
                                                    self.helpOpen = true;
                                                    self.elapsedTicks = 0;
                                                    if (soundMode == 1)
                                                    {
                                                        self.soundPlayer.stop(1);
                                                        self.soundPlayer.play(1);
                                                    }

                                                    // The next screen starts one canvas width to the
                                                    // left. menuOffset is left as it is, so coming back
                                                    // to state 3 slides the menu in from where it
                                                    // stopped.
                                                    Layout.screenState = 9;
                                                    Layout.scrollX = -self.getWidth();
                                                    self.initialized = true;
                                                    self.moveDelay = 4;
                                                    self.dirtyFlags = 0;
                                                    break;
                                                case 1:
                                                    self.busy2 = false;
                                                    self.introSkipped = false;
                                                    self.helpOpen = true;
                                                    self.elapsedTicks = 0;
                                                    self.dirtyFlags = 0;
                                                    if (soundMode == 1)
                                                    {
                                                        self.soundPlayer.stop(1);
                                                        self.soundPlayer.play(1);
                                                    }

                                                    // The promotion dialog is built once and reused, and
                                                    // its colors are set only at creation.
                                                    // exitRequested2 is set at the same moment, which
                                                    // makes the menu play sound 2 once after it has slid
                                                    // back in.
                                                    if (self.promoDialog == null)
                                                    {
                                                        self.promoDialog = new PromotionHelper(self.midlet);
                                                        self.promoDialog.setPrimaryColor(15900209);
                                                        self.promoDialog.setSecondaryColor(9328142);
                                                        self.exitRequested2 = true;
                                                    }

                                                    // Store leaves screenState at 3, unlike the other
                                                    // three actions.
                                                    self.promoDialog.show(self, self.midlet, "Camera", "English", "3", "135");

                                                    try
                                                    {
                                                        Thread.sleep(1500L);
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                    }

                                                    self.hideNotify();
                                                    break;
                                                case 2:
                                                    self.busy2 = false;
                                                    self.introSkipped = false;
                                                    self.helpOpen = true;
                                                    self.elapsedTicks = 0;
                                                    self.dirtyFlags = 0;
                                                    if (soundMode == 1)
                                                    {
                                                        self.soundPlayer.stop(1);
                                                        self.soundPlayer.play(1);
                                                    }

                                                    Layout.screenState = 11;
                                                    Layout.scrollX = -self.getWidth();
                                                    self.initialized = true;
                                                    self.moveDelay = 4;
                                                    break;
                                                case 3:
                                                    self.busy2 = false;
                                                    self.introSkipped = false;
                                                    self.helpOpen = true;
                                                    self.elapsedTicks = 0;
                                                    self.dirtyFlags = 0;
                                                    if (soundMode == 1)
                                                    {
                                                        self.soundPlayer.stop(1);
                                                        self.soundPlayer.play(1);
                                                    }

                                                    Layout.screenState = 13;
                                                    Layout.scrollX = -self.getWidth();
                                                    self.initialized = true;
                                                    self.moveDelay = 4;
                                                    break;
                                                default:
                                                    break;
                                            }

                                            // Clearing the flag after the action keeps it from
                                            // firing again on the next frame.
                                            self.buttonTapped[button] = false;
                                        }
                                    }
                                }
                            }
                            else if (self.menuOffset > 0)
                            {
                                // With helpOpen set, the menu slides back in, again with a growing
                                // step. The step can overshoot below zero; the final branch then
                                // resets menuOffset and elapsedTicks to 0 on the next frame.
                                ++self.elapsedTicks;
                                self.menuOffset -= self.elapsedTicks;
                            }
                            else
                            {
                                // This branch is reached once menuOffset is 0 or less, meaning the
                                // slide-in has ended.
                                if (self.exitRequested2)
                                {
                                    if (soundMode == 1)
                                    {
                                        self.soundPlayer.stop(2);
                                        self.soundPlayer.play(2);
                                    }

                                    self.exitRequested2 = false;
                                }

                                self.menuOffset = 0;
                                self.elapsedTicks = 0;
                            }
                        }

                        // Without inputLocked, the keypad choice in dirtyFlags is highlighted
                        // using the positions written earlier this frame. Values outside 0 to 3
                        // draw no highlight.
                        if (!this.inputLocked)
                        {
                            switch (this.dirtyFlags)
                            {
                                case 0:
                                    this.shadowFont.drawText(graphics, "Play", this.buttonPositions[this.dirtyFlags][0], this.buttonPositions[this.dirtyFlags][1], 1);
                                    break;
                                case 1:
                                    this.shadowFont.drawText(graphics, "Store", this.buttonPositions[this.dirtyFlags][0], this.buttonPositions[this.dirtyFlags][1], 1);
                                    break;
                                case 2:
                                    this.shadowFont.drawText(graphics, "Info", this.buttonPositions[this.dirtyFlags][0], this.buttonPositions[this.dirtyFlags][1], 1);
                                    break;
                                case 3:
                                    this.shadowFont.drawText(graphics, "Exit", this.buttonPositions[this.dirtyFlags][0], this.buttonPositions[this.dirtyFlags][1], 1);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Border and soft keys are drawn after each screen's content so they stay
                        // on top.
                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    }
                    case 4:
                        this.difficulty = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawZones(graphics);
                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    case 5:
                    {
                        this.difficulty = Layout.screenState;
                        Graphics gc = graphics;
                        CircuitCanvas self = this;
                        this.drawSideIcons(gc);
                        // inTransition chooses between drawing the pause menu and running a
                        // transition. The pause actions are taken only in the transition branch.
                        if (!self.inTransition)
                        {
                            int cornerSprite = self.cursorTiles.get(7).spriteIndex();
                            int frameWidth = self.menuSheet.frameWidth(cornerSprite);
                            int headerY = Layout.headerY;
                            int cornerSprite2 = self.cursorTiles.get(7).spriteIndex();
                            // The frame is built from a top corner, two stacked side pieces and a
                            // bottom corner, each drawn on both sides of the center. Example:
                            // headerY 20, corner height 30 and side height 50 give centers at 35,
                            // 75, 125 and 165.
                            int topY = headerY + (self.menuSheet.frameHeight(cornerSprite2) >> 1);
                            self.cursorTiles.get(7).draw(gc, (self.getWidth() >> 1) - (frameWidth >> 1), topY, 0, false);
                            self.cursorTiles.get(7).draw(gc, (self.getWidth() >> 1) + (frameWidth >> 1), topY, 1, false);
                            int sideY1 = Layout.headerY + self.menuSheet.frameHeight(cornerSprite2) + (self.menuSheet.frameHeight(self.cursorTiles.get(26).spriteIndex()) >> 1);
                            self.cursorTiles.get(26).draw(gc, (self.getWidth() >> 1) - (frameWidth >> 1), sideY1, 0, false);
                            self.cursorTiles.get(26).draw(gc, (self.getWidth() >> 1) + (frameWidth >> 1), sideY1, 1, false);
                            int sideY2 = Layout.headerY + self.menuSheet.frameHeight(cornerSprite2) + (self.menuSheet.frameHeight(self.cursorTiles.get(26).spriteIndex()) >> 1) * 3;
                            self.cursorTiles.get(26).draw(gc, (self.getWidth() >> 1) - (frameWidth >> 1), sideY2, 0, false);
                            self.cursorTiles.get(26).draw(gc, (self.getWidth() >> 1) + (frameWidth >> 1), sideY2, 1, false);
                            int bottomY = Layout.headerY + (self.menuSheet.frameHeight(cornerSprite2) >> 1) * 3 + (self.menuSheet.frameHeight(self.cursorTiles.get(26).spriteIndex()) << 1);
                            self.cursorTiles.get(7).draw(gc, (self.getWidth() >> 1) - (frameWidth >> 1), bottomY, 2, false);
                            self.cursorTiles.get(7).draw(gc, (self.getWidth() >> 1) + (frameWidth >> 1), bottomY, 3, false);
                            int buttonSprite = self.cursorTiles.get(17).spriteIndex();
                            int buttonHeight = self.menuSheet.frameHeight(buttonSprite);
                            // The four items are spaced 1.5 button heights apart, starting 2.5
                            // heights above the middle. Example: buttonHeight 40 on a 320-pixel
                            // canvas gives y 60, 120, 180 and 240.
                            int firstY = (self.getHeight() >> 1) - (buttonHeight * 5 >> 1);

                            for (int item = 0; item < 4; ++item)
                            {
                                self.levelMenuPositions[item][0] = self.getWidth() >> 1;
                                self.levelMenuPositions[item][1] = firstY + item * (buttonHeight * 3 >> 1);
                                self.cursorTiles.get(17).draw(gc, self.levelMenuPositions[item][0], self.levelMenuPositions[item][1], 0, false);
                                int lineHeight = self.titleFont.lineHeight();
                                switch (item)
                                {
                                    case 0:
                                        self.titleFont.drawText(gc, "Resume", self.levelMenuPositions[item][0], self.levelMenuPositions[item][1] - (lineHeight >> 1) - 3, 1);
                                        // Pressed items are shadowed only while inputLocked is
                                        // set. Otherwise the keypad choice in menuIndex2 is
                                        // highlighted below.
                                        if (self.buttonPressed[item] && self.inputLocked)
                                        {
                                            self.shadowFont.drawText(gc, "Resume", self.levelMenuPositions[item][0], self.levelMenuPositions[item][1] - (lineHeight >> 1) - 3, 1);
                                        }
                                        break;
                                    case 1:
                                        self.titleFont.drawText(gc, "Replay", self.levelMenuPositions[item][0], self.levelMenuPositions[item][1] - (lineHeight >> 1) - 3, 1);
                                        if (self.buttonPressed[item] && self.inputLocked)
                                        {
                                            self.shadowFont.drawText(gc, "Replay", self.levelMenuPositions[item][0], self.levelMenuPositions[item][1] - (lineHeight >> 1) - 3, 1);
                                        }
                                        break;
                                    case 2:
                                        self.titleFont.drawText(gc, "Levels", self.levelMenuPositions[item][0], self.levelMenuPositions[item][1] - (lineHeight >> 1) - 3, 1);
                                        if (self.buttonPressed[item] && self.inputLocked)
                                        {
                                            self.shadowFont.drawText(gc, "Levels", self.levelMenuPositions[item][0], self.levelMenuPositions[item][1] - (lineHeight >> 1) - 3, 1);
                                        }
                                        break;
                                    case 3:
                                        self.titleFont.drawText(gc, "Home", self.levelMenuPositions[item][0], self.levelMenuPositions[item][1] - (lineHeight >> 1) - 3, 1);
                                        if (self.buttonPressed[item] && self.inputLocked)
                                        {
                                            self.shadowFont.drawText(gc, "Home", self.levelMenuPositions[item][0], self.levelMenuPositions[item][1] - (lineHeight >> 1) - 3, 1);
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                if (!self.inputLocked)
                                {
                                    switch (self.menuIndex2)
                                    {
                                        case 0:
                                            self.shadowFont.drawText(gc, "Resume", self.levelMenuPositions[self.menuIndex2][0], self.levelMenuPositions[self.menuIndex2][1] - (lineHeight >> 1) - 3, 1);
                                            break;
                                        case 1:
                                            self.shadowFont.drawText(gc, "Replay", self.levelMenuPositions[self.menuIndex2][0], self.levelMenuPositions[self.menuIndex2][1] - (lineHeight >> 1) - 3, 1);
                                            break;
                                        case 2:
                                            self.shadowFont.drawText(gc, "Levels", self.levelMenuPositions[self.menuIndex2][0], self.levelMenuPositions[self.menuIndex2][1] - (lineHeight >> 1) - 3, 1);
                                            break;
                                        case 3:
                                            self.shadowFont.drawText(gc, "Home", self.levelMenuPositions[self.menuIndex2][0], self.levelMenuPositions[self.menuIndex2][1] - (lineHeight >> 1) - 3, 1);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            if (!self.busy)
                            {
                                // The transition is drawn only while busy is false.
                                self.drawTransition(gc, self.clearScreen);
                            }

                            // Pause actions wait until both clearScreen and inTransition are
                            // false, meaning the transition has finished.
                            if (!self.clearScreen && !self.inTransition)
                            {
                                for (int item = 0; item < self.buttonPressed.length; ++item)
                                {
                                    if (self.buttonPressed[item])
                                    {
                                        switch (item)
                                        {
                                            case 0:
                                                self.clock.tick();
                                                self.menuSheet.clear();
                                                // Shift the challenge timer so the time spent paused is not counted
                                                if (!self.inputLocked)
                                                {
                                                    if (self.hardMode)
                                                    {
                                                        // Worked example: a limit of 90, a clock reading of
                                                        // 40 and a currentTime of 35 give elapsedBonus = 35
                                                        // - (90 - 40) = -15. The countdown then computes 90
                                                        // - 40 - 15 = 35. While the clock reading stays the
                                                        // same, the displayed time comes back to
                                                        // currentTime, however long the pause lasted.
                                                        self.elapsedBonus = self.currentTime - (LevelData.timesNormal[self.levelIndex - 1] - (self.clock.seconds + self.clock.minutes * 60));
                                                    }
                                                }
                                                else if (self.hardMode)
                                                {
                                                    self.elapsedBonus = self.currentTime - (LevelData.timesAlt[self.levelIndex - 1] - (self.clock.seconds + self.clock.minutes * 60));
                                                }

                                                // Resuming with ten or fewer seconds left clears
                                                // levelStarted. The countdown clears the same flag
                                                // only when it reads exactly 10, so this also covers
                                                // a resume below that mark.
                                                if ((int)self.lastTick <= 10 && self.hardMode && soundMode == 1)
                                                {
                                                    self.levelStarted = false;
                                                }

                                                // Resume returns to the board and always cues sound
                                                // 0, whatever soundMode is.
                                                Layout.screenState = 6;
                                                self.soundPlayer.cue(0);
                                                self.buttonPressed[item] = false;
                                                break;
                                            case 1:
                                                self.menuSheet.clear();
                                                self.buttonPressed[item] = false;
                                                // With continueLocked set, Replay stays in the pause
                                                // state. The lock is cleared either way, so a second
                                                // Replay goes through.
                                                if (!self.continueLocked)
                                                {
                                                    Layout.screenState = 6;
                                                }

                                                self.soundPlayer.cue(0);
                                                self.continueLocked = false;
                                                break;
                                            case 2:
                                                self.buttonLayer.clear();
                                                self.destinationSheet.clear();
                                                self.overlaySheet.clear();
                                                self.coverSheet.clear();
                                                // Levels clears the four board sheets and returns to
                                                // state 4 with animStep reset.
                                                Layout.screenState = 4;
                                                self.animStep = 0;
                                                self.buttonPressed[item] = false;
                                                break;
                                            default:
                                                break;
                                        }

                                        // After any handled item, the keypad choice goes back to
                                        // Resume.
                                        self.menuIndex2 = 0;
                                    }
                                }
                            }
                        }

                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    }
                    case 6:
                    {
                        this.difficulty = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawScene(graphics);
                        if (!this.inputLocked)
                        {
                            // Every sprite placed on a cell is drawn at the same +30 offset from
                            // the cell's getX and getY.
                            this.focusFrames.get(0).draw(graphics, this.cells[this.cursorCol][this.cursorColumn].getX() + 30, this.cells[this.cursorCol][this.cursorColumn].getY() + 30, 0, false);
                        }

                        // Tutorial hint. Cells [5][1], [5][2] and [5][3] are checked in that
                        // order, and only the first one with a nonzero edge is shown. The keypad
                        // cursor is moved onto that cell.
                        if (this.boardActive)
                        {
                            int handHeight = this.frameLayer.frameHeight(this.frameTiles.get(0).spriteIndex());
                            int tapHeight = this.frameLayer.frameHeight(this.frameTiles.get(1).spriteIndex());
                            if (this.cells[5][1].getEdgeA() != 0)
                            {
                                this.cursorCol = 5;
                                this.cursorColumn = 1;
                                // menuSelection counts frames for the hint and is shared by all
                                // three cells. Frames 1 to 10 show the hand, and frames 11 to 15
                                // show the tap. Frame 16 selects the cell and restarts the count,
                                // giving one automatic selection every 16 frames.
                                ++this.menuSelection;
                                if (this.menuSelection > 10)
                                {
                                    this.frameTiles.get(2).draw(graphics, this.cells[5][1].getX() + 30, this.cells[5][1].getY() + 30, 0, false);
                                    this.frameTiles.get(1).draw(graphics, this.cells[5][1].getX() + 30, this.cells[5][1].getY() + 30 + (tapHeight >> 1), 0, false);
                                    if (this.menuSelection > 15)
                                    {
                                        this.curRow = 5;
                                        this.curCol = 1;
                                        this.cellSelected2 = true;
                                        this.drawPending = true;
                                        this.menuSelection = 0;
                                    }
                                }
                                else
                                {
                                    this.frameTiles.get(0).draw(graphics, this.cells[5][1].getX() + 30, this.cells[5][1].getY() + 30 + (handHeight >> 1), 0, false);
                                }
                            }
                            else if (this.cells[5][2].getEdgeB() != 0)
                            {
                                this.cursorCol = 5;
                                this.cursorColumn = 2;
                                ++this.menuSelection;
                                if (this.menuSelection > 10)
                                {
                                    this.frameTiles.get(2).draw(graphics, this.cells[5][2].getX() + 30, this.cells[5][2].getY() + 30, 0, false);
                                    this.frameTiles.get(1).draw(graphics, this.cells[5][2].getX() + 30, this.cells[5][2].getY() + 30 + (tapHeight >> 1), 0, false);
                                    if (this.menuSelection > 15)
                                    {
                                        this.curRow = 5;
                                        this.curCol = 2;
                                        this.cellSelected2 = true;
                                        this.drawPending = true;
                                        this.menuSelection = 0;
                                    }
                                }
                                else
                                {
                                    this.frameTiles.get(0).draw(graphics, this.cells[5][2].getX() + 30, this.cells[5][2].getY() + 30 + (handHeight >> 1), 0, false);
                                }
                            }
                            else if (this.cells[5][3].getEdgeB() != 0)
                            {
                                this.cursorCol = 5;
                                this.cursorColumn = 3;
                                ++this.menuSelection;
                                if (this.menuSelection > 10)
                                {
                                    this.frameTiles.get(2).draw(graphics, this.cells[5][3].getX() + 30, this.cells[5][3].getY() + 30, 0, false);
                                    this.frameTiles.get(1).draw(graphics, this.cells[5][3].getX() + 30, this.cells[5][3].getY() + 30 + (tapHeight >> 1), 0, false);
                                    if (this.menuSelection > 15)
                                    {
                                        this.curRow = 5;
                                        this.curCol = 3;
                                        this.cellSelected2 = true;
                                        this.drawPending = true;
                                        this.menuSelection = 0;
                                    }
                                }
                                else
                                {
                                    this.frameTiles.get(0).draw(graphics, this.cells[5][3].getX() + 30, this.cells[5][3].getY() + 30 + (handHeight >> 1), 0, false);
                                }
                            }
                        }

                        if (this.allCleared)
                        {
                            // bonusEnabled is a one-shot flag: renderBoard runs only on the first
                            // cleared frame.
                            if (this.bonusEnabled)
                            {
                                this.bonusEnabled = false;
                                this.renderBoard(graphics, true);
                            }

                            this.drawCells(graphics, true);
                            // transitionTicks advances only on frames where currentLevel equals
                            // boardBottom, and currentLevel is put back to 0 each time. After more
                            // than 20 such frames the level is ended. The counter is then reset to
                            // 0 and incremented to 1 on that same frame.
                            if (this.currentLevel == this.boardBottom)
                            {
                                this.currentLevel = 0;
                                CircuitCanvas self = this;
                                if (this.transitionTicks > 20)
                                {
                                    if (!self.boardActive)
                                    {
                                        Layer progress;
                                        int levelLimit;
                                        if (self.hardMode)
                                        {
                                            progress = self.altLevelData;
                                            levelLimit = 30;
                                        }
                                        else
                                        {
                                            progress = self.levelData;
                                            levelLimit = 50;
                                        }

                                        self.inTransition = true;
                                        self.clearScreen = true;
                                        self.coverSheet.clear();
                                        self.buttonLayer.clear();
                                        self.destinationSheet.clear();
                                        self.overlaySheet.clear();
                                        // menuSheet is replaced by a fresh load, so cursorTiles
                                        // and every Button built from it are recreated from the
                                        // new sheet. The time-out path repeats this same list, and
                                        // the two must stay identical.
                                        self.menuSheet = new SpriteSheet();
                                        self.menuSheet.load(SpriteSheet.openResource("/menugt.GT"), true);
                                        self.cursorTiles = new SpriteBank(self.menuSheet);
                                        self.boardSprite1 = new Button(self.menuSheet, 8);
                                        self.boardSprite2 = new Button(self.menuSheet, 10);
                                        self.backButton = new Button(self.menuSheet, 9);
                                        self.boardSprite4 = new Button(self.menuSheet, 11);
                                        self.boardSprite5 = new Button(self.menuSheet, 8);
                                        self.boardSprite6 = new Button(self.menuSheet, 10);
                                        self.boardSprite7 = new Button(self.menuSheet, 9);
                                        self.boardSprite8 = new Button(self.menuSheet, 11);
                                        self.buttonHelpA = new Button(self.menuSheet, 12);
                                        self.buttonHelpB = new Button(self.menuSheet, 14);
                                        self.buttonHelpC = new Button(self.menuSheet, 13);
                                        self.buttonHelpD = new Button(self.menuSheet, 15);
                                        self.buttonScoreA = new Button(self.menuSheet, 12);
                                        self.buttonScoreB = new Button(self.menuSheet, 14);
                                        self.buttonScoreC = new Button(self.menuSheet, 13);
                                        self.buttonScoreD = new Button(self.menuSheet, 15);
                                        self.autoAdvance = true;
                                        self.saveRequested = false;
                                        // saveRequested marks a first clear. Below level 50 it is
                                        // set when the level's bit is still clear in progress.
                                        // From level 50 up, it is set only the first time
                                        // altLevelData bit 30 is unset; that path also sets
                                        // bonusProgress bit 0 and altLevelData bit 30.
                                        if (self.levelIndex < 50)
                                        {
                                            if (!progress.isSet(self.levelIndex))
                                            {
                                                self.saveRequested = true;
                                            }
                                        }
                                        else if (!self.altLevelData.isSet(30))
                                        {
                                            self.bonusProgress.set(0, true);
                                            self.saveRequested = true;
                                            self.altLevelData.set(30, true);
                                        }

                                        // bonusLevel is true only for the first hard-mode clear of
                                        // level 30, and bonusProgress bit 1 records that it
                                        // happened.
                                        if (self.hardMode && self.levelIndex == 30 && !self.bonusProgress.isSet(1))
                                        {
                                            self.bonusLevel = true;
                                            self.bonusProgress.set(1, true);
                                        }
                                        else
                                        {
                                            self.bonusLevel = false;
                                        }

                                        // The last level of each mode (50 normal, 30 hard) is
                                        // never set in progress here. Those clears are recorded
                                        // only through the bits set above.
                                        if (self.levelIndex < levelLimit)
                                        {
                                            progress.set(self.levelIndex, true);
                                        }

                                        // In normal mode every tenth level closes a zone. A first
                                        // clear loads the treasure sheet and goes to state 12. A
                                        // repeat clear goes to the result screen, and a repeat of
                                        // level 50 also sets endingPending and stops autoAdvance.
                                        if (self.levelIndex % 10 == 0 && !self.hardMode)
                                        {
                                            if (self.saveRequested)
                                            {
                                                self.treasureSheet.load(SpriteSheet.openResource("/treasure.GT"), true);
                                                self.overlayTiles = new SpriteBank(self.treasureSheet);
                                                Layout.screenState = 12;
                                            }
                                            else
                                            {
                                                if (self.levelIndex == 50)
                                                {
                                                    self.endingPending = true;
                                                    self.autoAdvance = false;
                                                }

                                                Layout.screenState = 7;
                                                if (soundMode == 1)
                                                {
                                                    self.soundPlayer.loop(0);
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // Hard level 30 sets endingPending on every clear,
                                            // first or not.
                                            if (self.levelIndex == 30 && self.hardMode)
                                            {
                                                self.endingPending = true;
                                                self.autoAdvance = false;
                                            }

                                            if (soundMode == 1)
                                            {
                                                self.soundPlayer.loop(0);
                                            }

                                            Layout.screenState = 7;
                                        }
                                    }
                                    else
                                    {
                                        // A cleared tutorial board stays in state 6 instead of
                                        // going to a result screen.
                                        self.continueLocked = false;
                                        self.soundPlayer.cue(0);
                                        Layout.screenState = 6;
                                    }

                                    self.transitionTicks = 0;
                                }

                                ++self.transitionTicks;
                            }
                        }

                        if (this.boardActive)
                        {
                            this.titleFont.drawText(graphics, "TUTORIAL", this.getWidth() >> 1, Layout.headerY + 15 + 30, 1);
                        }

                        if (this.boardActive && this.hardMode)
                        {
                            int textColumns;
                            // The text box is textColumns cells of 60 pixels, centered. Zone ids 9
                            // and 7 give 4 columns (240 pixels wide); any other zone gives 6
                            // (360).
                            if (Layout.zoneIds[0] == 9)
                            {
                                textColumns = 4;
                            }
                            else if (Layout.zoneIds[0] == 7)
                            {
                                textColumns = 4;
                            }
                            else
                            {
                                textColumns = 6;
                            }

                            this.paragraphFont.drawWrapped(graphics, "Complete the challenge\nin the given time, some \ntiles might not be\nused in few levels.", (this.getWidth() >> 1) - (textColumns * 60 >> 1), Layout.headerY + 120, textColumns * 60, 120, 1);
                        }

                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        Graphics gc = graphics;
                        CircuitCanvas self = this;
                        gc.setColor(16777215);
                        int headerWidth = self.boardLayer.frameWidth(self.boardTiles.get(12).spriteIndex());
                        int headerHeight = self.boardLayer.frameHeight(self.boardTiles.get(12).spriteIndex());
                        // The header bar is board tile 12, centered at half of headerY. Its two
                        // labels sit a quarter of its width to the left and right of center.
                        self.boardTiles.get(12).draw(gc, self.getWidth() >> 1, Layout.headerY >> 1, 0, false);
                        int lineHeight = self.paragraphFont.lineHeight();
                        int levelInZone;
                        // levelInZone runs from 1 to 10: level 20 shows 10 and level 23 shows 3.
                        // Computing zone from levelIndex - 1 keeps level 20 in zone 2 rather than
                        // 3.
                        if (self.levelIndex % 10 == 0)
                        {
                            levelInZone = 10;
                        }
                        else
                        {
                            levelInZone = self.levelIndex % 10;
                        }

                        if (self.hardMode)
                        {
                            if (!self.allCleared)
                            {
                                self.clock.tick();
                                // elapsedMillis is set to the clock's total whole seconds.
                                self.elapsedMillis = self.clock.seconds + self.clock.minutes * 60;
                                if (!self.inputLocked)
                                {
                                    // Remaining time is the level's limit minus the clock's
                                    // elapsed seconds plus elapsedBonus. The table is chosen by
                                    // inputLocked exactly as in the Resume shift, so both places
                                    // must pick the same table. levelIndex must run from 1 up to
                                    // the table length.
                                    self.lastTick = LevelData.timesNormal[self.levelIndex - 1] - self.elapsedMillis + self.elapsedBonus;
                                }
                                else
                                {
                                    self.lastTick = LevelData.timesAlt[self.levelIndex - 1] - self.elapsedMillis + self.elapsedBonus;
                                }

                                // levelStarted is cleared once, on the frame the countdown reads
                                // 10, and only with sound on.
                                if ((int)self.lastTick == 10 && self.levelStarted && soundMode == 1)
                                {
                                    self.levelStarted = false;
                                }

                                // Time is up: leave the board for the result screen
                                if ((int)self.lastTick == 0 && !self.boardActive)
                                {
                                    // This uses the same teardown as a cleared level: board sheets
                                    // cleared, menu sheet reloaded and every button rebuilt.
                                    self.inTransition = true;
                                    self.clearScreen = true;
                                    self.menuSheet = new SpriteSheet();
                                    self.coverSheet.clear();
                                    self.buttonLayer.clear();
                                    self.destinationSheet.clear();
                                    self.overlaySheet.clear();
                                    self.menuSheet.load(SpriteSheet.openResource("/menugt.GT"), true);
                                    self.cursorTiles = new SpriteBank(self.menuSheet);
                                    self.boardSprite1 = new Button(self.menuSheet, 8);
                                    self.boardSprite2 = new Button(self.menuSheet, 10);
                                    self.backButton = new Button(self.menuSheet, 9);
                                    self.boardSprite4 = new Button(self.menuSheet, 11);
                                    self.boardSprite5 = new Button(self.menuSheet, 8);
                                    self.boardSprite6 = new Button(self.menuSheet, 10);
                                    self.boardSprite7 = new Button(self.menuSheet, 9);
                                    self.boardSprite8 = new Button(self.menuSheet, 11);
                                    self.buttonHelpA = new Button(self.menuSheet, 12);
                                    self.buttonHelpB = new Button(self.menuSheet, 14);
                                    self.buttonHelpC = new Button(self.menuSheet, 13);
                                    self.buttonHelpD = new Button(self.menuSheet, 15);
                                    self.buttonScoreA = new Button(self.menuSheet, 12);
                                    self.buttonScoreB = new Button(self.menuSheet, 14);
                                    self.buttonScoreC = new Button(self.menuSheet, 13);
                                    self.buttonScoreD = new Button(self.menuSheet, 15);
                                    // A time-out leaves the progress bits and saveRequested alone,
                                    // and clears autoAdvance and bonusLevel.
                                    self.autoAdvance = false;
                                    self.bonusLevel = false;
                                    Layout.screenState = 7;
                                    if (soundMode == 1)
                                    {
                                        self.soundPlayer.loop(0);
                                    }
                                }
                            }

                            int zone = (self.levelIndex - 1) / 10;
                            if (!self.boardActive)
                            {
                                // The hard-mode header shows the time on the left and "Level:Z-L"
                                // on the right, for example "Level:2-10" for level 20.
                                self.paragraphFont.drawText(gc, new StringBuffer().append("Level:").append(zone + 1).append("-").append(levelInZone).toString(), (self.getWidth() >> 1) + (headerWidth >> 2), (headerHeight >> 1) - (lineHeight >> 1), 1);
                            }

                            self.paragraphFont.drawText(gc, new StringBuffer().append("Time: ").append(self.lastTick).toString(), (self.getWidth() >> 1) - (headerWidth >> 2), (headerHeight >> 1) - (lineHeight >> 1), 1);
                            // This break reaches the final return, so it ends the frame just as
                            // the normal-mode return does.
                            break;
                        }

                        int zone = (self.levelIndex - 1) / 10;
                        if (!self.boardActive)
                        {
                            // Normal mode shows zone and level separately, and the tutorial shows
                            // neither.
                            self.paragraphFont.drawText(gc, new StringBuffer().append("Zone: ").append(zone + 1).toString(), (self.getWidth() >> 1) - (headerWidth >> 2), (headerHeight >> 1) - (lineHeight >> 1), 1);
                            self.paragraphFont.drawText(gc, new StringBuffer().append("Level: ").append(levelInZone).toString(), (self.getWidth() >> 1) + (headerWidth >> 2), (headerHeight >> 1) - (lineHeight >> 1), 1);
                        }

                        return;
                    }
                    case 7:
                        this.difficulty = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawLevelResult(graphics);
                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    case 8:
                        this.difficulty = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawLoopHunt(graphics);
                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    case 9:
                        this.difficulty = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawGameModeMenu(graphics);
                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    case 10:
                        this.difficulty = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawStoryIntro(graphics);
                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    case 11:
                        this.difficulty = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawMainMenu2(graphics);
                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    case 12:
                    {
                        this.difficulty = Layout.screenState;
                        this.drawSideIcons(graphics);
                        Graphics gc = graphics;
                        CircuitCanvas self = this;
                        if (!this.inTransition)
                        {
                            Graphics gc2 = gc;
                            CircuitCanvas self2 = self;
                            // The panel is two halves of tile 0, centered at one half and at one
                            // and a half panel widths. The right half uses transform 1.
                            int panelWidth = self.treasureSheet.frameWidth(self2.overlayTiles.get(0).spriteIndex());
                            int panelHeight = self2.treasureSheet.frameHeight(self2.overlayTiles.get(0).spriteIndex());
                            self2.overlayTiles.get(0).draw(gc2, panelWidth >> 1, panelHeight >> 1, 0, false);
                            self2.overlayTiles.get(0).draw(gc2, (panelWidth >> 1) * 3, panelHeight >> 1, 1, false);
                            int leftTop;
                            int rightTop;
                            int leftMiddle;
                            int rightMiddle;
                            int leftBottom;
                            int rightBottom;
                            // bonusUnlocked switches the side pieces to the second tile set, 10 to
                            // 15 instead of 1 to 6.
                            if (self2.bonusUnlocked)
                            {
                                leftTop = 10;
                                rightTop = 13;
                                leftMiddle = 11;
                                rightMiddle = 14;
                                leftBottom = 12;
                                rightBottom = 15;
                            }
                            else
                            {
                                leftTop = 1;
                                rightTop = 4;
                                leftMiddle = 2;
                                rightMiddle = 5;
                                leftBottom = 3;
                                rightBottom = 6;
                            }

                            int topHeight = self2.treasureSheet.frameHeight(self2.overlayTiles.get(leftTop).spriteIndex());
                            self2.overlayTiles.get(leftTop).draw(gc2, panelWidth >> 1, panelHeight + (topHeight >> 1), 0, false);
                            self2.overlayTiles.get(rightTop).draw(gc2, (panelWidth >> 1) * 3, panelHeight + (topHeight >> 1), 0, false);
                            // The middle and bottom rows take their heights from tiles 2 and 3,
                            // whichever set is in use.
                            int middleY = panelHeight + topHeight + (self2.treasureSheet.frameHeight(self2.overlayTiles.get(2).spriteIndex()) >> 1);
                            self2.overlayTiles.get(leftMiddle).draw(gc2, panelWidth >> 1, middleY, 0, false);
                            self2.overlayTiles.get(rightMiddle).draw(gc2, (panelWidth >> 1) * 3, middleY, 0, false);
                            int bottomHeight = self2.treasureSheet.frameHeight(self2.overlayTiles.get(3).spriteIndex());
                            self2.overlayTiles.get(leftBottom).draw(gc2, panelWidth >> 1, self2.getHeight() - (bottomHeight >> 1), 0, false);
                            self2.overlayTiles.get(rightBottom).draw(gc2, (panelWidth >> 1) * 3, self2.getHeight() - (bottomHeight >> 1), 0, false);

                            // Slots after idleState show starScores frames. Slots before it show
                            // starThresholds frames unless bonusUnlocked is set. The slot at
                            // idleState is the animated tile drawn further down. Layout.slotKinds
                            // may have at most 5 entries, the length of both score arrays.
                            for (int slot = self2.idleState + 1; slot < Layout.slotKinds.length; ++slot)
                            {
                                self2.treasureSheet.drawFrame(gc2, self2.starScores[slot], Layout.slotPositions[slot][0], Layout.slotPositions[slot][1], 0);
                            }

                            if (!self2.bonusUnlocked)
                            {
                                for (int slot = 0; slot < self2.idleState; ++slot)
                                {
                                    self2.treasureSheet.drawFrame(gc2, starThresholds[slot], Layout.slotPositions[slot][0], Layout.slotPositions[slot][1], 0);
                                }
                            }

                            if (Layout.screenState == 12)
                            {
                                self2.titleFont.lineHeight();
                                // The message, from backgroundTiles 1 to 5, follows the current
                                // slot (idleState + 1). It appears only for levels up to 50 before
                                // the bonus is unlocked, placed messageHeight above headerY + 60 *
                                // rows.
                                if (self2.levelIndex < 51 && !self2.bonusUnlocked)
                                {
                                    switch (self2.idleState + 1)
                                    {
                                        case 1:
                                        {
                                            int messageHeight = self2.backgroundLayer.frameHeight(self2.backgroundTiles.get(1).spriteIndex());
                                            self2.backgroundTiles.get(1).draw(gc2, self2.getWidth() >> 1, Layout.headerY + 60 * self2.rows - messageHeight, 0, false);
                                            break;
                                        }
                                        case 2:
                                        {
                                            int messageHeight = self2.backgroundLayer.frameHeight(self2.backgroundTiles.get(2).spriteIndex());
                                            self2.backgroundTiles.get(2).draw(gc2, self2.getWidth() >> 1, Layout.headerY + 60 * self2.rows - messageHeight, 0, false);
                                            break;
                                        }
                                        case 3:
                                        {
                                            int messageHeight = self2.backgroundLayer.frameHeight(self2.backgroundTiles.get(3).spriteIndex());
                                            self2.backgroundTiles.get(3).draw(gc2, self2.getWidth() >> 1, Layout.headerY + 60 * self2.rows - messageHeight, 0, false);
                                            break;
                                        }
                                        case 4:
                                        {
                                            int messageHeight = self2.backgroundLayer.frameHeight(self2.backgroundTiles.get(4).spriteIndex());
                                            self2.backgroundTiles.get(4).draw(gc2, self2.getWidth() >> 1, Layout.headerY + 60 * self2.rows - messageHeight, 0, false);
                                            break;
                                        }
                                        case 5:
                                        {
                                            int messageHeight = self2.backgroundLayer.frameHeight(self2.backgroundTiles.get(5).spriteIndex());
                                            self2.backgroundTiles.get(5).draw(gc2, self2.getWidth() >> 1, Layout.headerY + 60 * self2.rows - messageHeight, 0, false);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }

                                if (!self2.bonusUnlocked)
                                {
                                    self2.overlayTiles.get(Layout.slotKinds[self2.idleState]).draw(gc2, Layout.slotPositions[self2.idleState][0], Layout.slotPositions[self2.idleState][1], 0, false);
                                }

                                // When the current slot's animation is done, circuit sound 1 plays
                                // once, with debugMode acting as the one-shot flag. At level 50
                                // this also unlocks the bonus, which switches tile sets and shows
                                // messages 6 and 0.
                                if (self2.overlayTiles.get(Layout.slotKinds[self2.idleState]).isDone())
                                {
                                    if (!self2.debugMode && soundMode == 1)
                                    {
                                        self2.circuit.stop(1);
                                        self2.circuit.play(1);
                                    }

                                    self2.debugMode = true;
                                    if (self2.levelIndex == 50)
                                    {
                                        self2.bonusUnlocked = true;
                                    }
                                }
                            }

                            if (!self2.hardMode && self2.levelIndex == 50 && self2.bonusUnlocked)
                            {
                                int messageHeight = self2.backgroundLayer.frameHeight(self2.backgroundTiles.get(6).spriteIndex());
                                self2.backgroundTiles.get(6).draw(gc2, self2.getWidth() >> 1, Layout.headerY + 60 * self2.rows - messageHeight, 0, false);
                                int titleHeight = self2.backgroundLayer.frameHeight(self2.backgroundTiles.get(0).spriteIndex());
                                self2.backgroundTiles.get(0).draw(gc2, self2.getWidth() >> 1, Layout.headerY + titleHeight, 0, false);
                            }
                        }
                        else if (!self.busy)
                        {
                            // During a transition only the transition is drawn, and only while
                            // busy is false.
                            self.drawTransition(gc, self.clearScreen);
                        }

                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    }
                    case 13:
                        this.difficulty = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawExitPrompt(graphics);
                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    case 14:
                        this.difficulty = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawMainMenu(graphics);
                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    case 15:
                        this.difficulty = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawInstructions(graphics);
                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    case 16:
                        this.difficulty = Layout.screenState;
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                        graphics.drawImage(this.loadingImage, this.getWidth() >> 1, this.getHeight() >> 1, 3);
                        this.drawSoftKeys(graphics);
                        // The loading screen draws no border and does not change state here.
                        break;
                    default:
                        break;
                }
                return;
            }
            else
            {
                // The busy view draws side icons, the loading indicator and the border, with no
                // soft keys.
                this.drawSideIcons(graphics);
                this.drawLoading(graphics);
                this.drawBorder(graphics);
            }
        }
    }

}
