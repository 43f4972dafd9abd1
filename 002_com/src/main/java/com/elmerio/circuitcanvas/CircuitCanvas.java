package com.elmerio.circuitcanvas;

import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import com.elmerio.promotion.PromotionCanvas;
import unnamed.AnimatedSprite;
import unnamed.BitmapFont;
import unnamed.Tetromino;
import unnamed.CellMask;
import unnamed.FontData;
import unnamed.GameClock;
import unnamed.GlyphTable;
import unnamed.Layout;
import unnamed.MenuItems;
import unnamed.RandomUtil;
import unnamed.SoftKeys;
import unnamed.SoundPlayer;

/**
 * This is the full-screen game canvas. It also implements Runnable and holds the board, menu,
 * sound and input state.
 */
public final class CircuitCanvas extends Canvas implements Runnable {
  
  boolean busy = false;
    private boolean slideStarted = false;
    private int mirroredTopLeft[][] = new int[1][2];
    private int mirroredBottomLeft[][] = new int[1][2];
  
  
  private int[][] mirroredTopRight = new int[1][2];
  
  
  private int[][] mirroredBottomRight = new int[1][2];
  private boolean soundKeyPressed = false;
    private boolean loaded = false;
    
    /**
     * This is static, so one sound mode is shared by every instance in the same VM.
     */
    private static byte soundMode;
    private SoundPlayer soundPlayer;
    private SoundPlayer effectPlayer;
    private boolean headerFocused = false;
    private boolean arrivalSoundPending = false;
    
    private byte lastPaintedState = 1;
    boolean timeHuntMode = false;
    private boolean tutorialActive = false;
    
    private int hintFrame = 0;
    private boolean autoAdvance = false;
    private boolean endingPending = false;
    private boolean storyTyped = false;
    
  
 
    private int reachedTargets;
    
    private boolean choiceConfirmed = false;
  
  
    private boolean backPressed = false;
    private boolean actionPressed = false;
    
 
    private boolean leftSoftKeyPressed = false;
    private boolean rightSoftKeyPressed = false;
    private boolean completionSoundPlayed = false;
    
    private boolean failSoundPlayed = false;
    private boolean cellSelected = false;
    private int levelCellWidth;
 
    private int levelCellHeight;
    private int arrowFrameWidth;
    private int arrowFrameHeight;
    private int slideDivisor = 0;
    private byte zoneIndex = 0;
    private byte defaultPageCount = 5;
    private byte alternatePageCount = 3;
    private int menuOffset = 0;
    private int menuSlideStep = 0;
  
    private FontData textSheet;
    private GlyphTable textTiles;
  
  private FontData frameSheet;
    private GlyphTable frameTiles;
    private FontData treasureSheet;
    private GlyphTable treasureTiles;
    private FontData handSheet;
    private GlyphTable handTiles;
    private FontData bgSheet;
    private GlyphTable bgFrames;
    private BitmapFont titleFont = null;
    private BitmapFont shadowFont = null;
    private BitmapFont paragraphFont = null;
    private FontData menuSheet;
    private GlyphTable menuTiles;
    private FontData coverSheet;
    private FontData destinationSheet;
    private GlyphTable destinationFrames;
    private FontData shapeSheet;
    private GlyphTable shapeFrames;
    private FontData sourceSheet;
    private GlyphTable sourceTiles;
    private FontData focusSheet;
    private GlyphTable focusFrames;
    private AnimatedSprite forwardSprite1;
    private AnimatedSprite forwardSprite2;
    private AnimatedSprite forwardSprite3;
    private AnimatedSprite forwardSprite4;
    private AnimatedSprite forwardSprite5;
    private AnimatedSprite forwardSprite6;
    private AnimatedSprite forwardSprite7;
    private AnimatedSprite forwardSprite8;
    private AnimatedSprite backSprite1;
    private AnimatedSprite backSprite2;
    private AnimatedSprite backSprite3;
    private AnimatedSprite backSprite4;
    private AnimatedSprite backSprite5;
    private AnimatedSprite backSprite6;
    private AnimatedSprite backSprite7;
    private AnimatedSprite backSprite8;
    private long deadline;
    private Image logoImage;
  private Image fadeImage;
    private Image enableSoundImage;
    private Image yesButtonImage;
    
    private Image noButtonImage;
    private Image yesSelectedImage;
    private Image noSelectedImage;
  
 
    int levelIndex;
    private int curRow;
    private int curCol;
    private boolean screenReady;
    private boolean levelLoaded;
    private boolean turnPending;
    boolean continueLocked;
    private boolean gameOver;
    private boolean levelFailed;
    boolean drawPending;
    private boolean showingDialog;
  
 
 

    private boolean inTransition = false;
    private boolean transitionBack = false;
    private boolean pauseKeyPressed = false;
  
  private Tetromino[][] cells;
    private int rows;
    private int cols;
    private int sourceRow;
    private int sourceCol;
    private int boardX;
    private int targetCount;
    private int matchedCount;
    private int cursorRow;
    private int cursorColumn;
    CellMask storyUnlocked;
    CellMask timeHuntUnlocked;
  
  
  
  private CellMask helpSeen;
  private CellMask bonusProgress;
  private boolean advancePending = false;
  private boolean pointerSupported = false;
  private boolean circuitClosed = false;
  private boolean allCleared = false;
  
  
  /**
   * Both arrays have ten entries, so an index that is valid in one is valid in the other.
   */
  private int[][] cellPositions = new int[10][2];
  private boolean[] cellFilled = new boolean[10];
  
  
  private int[][] buttonPositions = new int[4][2];
  
  
  private int[][] pauseMenuPositions = new int[4][2];
  private int[][] resultButtonPositions = new int[3][2];
  
  private int[][] buttonPos = new int[2][2];
  
  private int[][] arrowPositions = {
    {0, 0}, {0, 0}};
  private int[] barRed = {0, 0, 0};
  private int[] barGreen = {0, 0, 0};
  private int[] barBlue = {0, 0, 0};
  private boolean[] buttonSelected = {
    false, false};
  private boolean[] buttonTapped = {
    false, false, false, false};
  private boolean[] buttonPressed = {
    false, false, false, false};
  
  private boolean[] resultButtonPressed = {false, false, false};
  private boolean menuLeaving = false;
  private boolean menuReturning = false;
  
  
    private int[][] cellState;
    private byte[][] targetSoundPlayed;
    public boolean retracePending = false;
  
    private int filledCount;
    private MIDlet midlet;
    
  private byte mainMenuIndex = 0;
    private byte gameModeIndex = 0;
    private byte levelSlot = 0;
    private byte pauseMenuIndex = 0;
    private byte focusedButton = 0;
    private byte infoMenuIndex = 0;
    private byte helpModeIndex = 0;
    private PromotionCanvas promoDialog = null;
    private BannerCanvas bannerScreen;
    private boolean startThreadLaunched = false;
    private int textScrollY = 0;
    private int[] treasureFrameIds = new int[5];
    /**
     * Five frame ids, one for each of the five entries in treasureFrameIds; the two arrays must stay
     * the same length.
     */
    private static int[] earlierSlotFrames = {47, 47, 51, 51, 55};
    private int treasureWidth;
    private int treasureHeight;
    private boolean treasureAnimDone = false;
    private boolean bonusUnlocked = false;
    private int typewriterIndex = 1;
    private boolean startSoundPending = true;
    private int musicVolume = 100;
    private long secondsLeft = 0L;

    
    private long elapsedBonus = 0L;
    private long pausedSecondsLeft = 0L;
    private long elapsedSeconds = 0L;
  
    private boolean lowTimeSoundPending = false;
  private GameClock levelClock;
    private int swipeStartX;
    private byte pressedZone;
    private int pressedCell = 0;
    private boolean arrowPressed = false;
    private boolean inputReady = true;
    private boolean acceptingInput = true;
    private String platform;
    /**
     * This is stamped with the construction time, not zero.
     */
    private long lastResetTime = System.currentTimeMillis();
    private int cellTally = 0;
    private int transitionTicks = 0;
  
 
    private boolean firstClear = false;
  private boolean bonusLevel = false;
    private int barThickness = 6;
    /**
     * This is static, so all instances share one table.
     */
    static Hashtable configHashTable;
  
  
  public CircuitCanvas(MIDlet midlet) {
    this.midlet = midlet;
    // Full-screen mode is switched on first, before any other setup in this constructor.
    setFullScreenMode(true);
    
    String musicFile[] = {"sounds/LoopHuntBGM_SPMIDI_NOKIA.mid",
    "sounds/LevelTimer.mid"};
    String sfxFile[] = {"sounds/sfx_menuslide.wav",
    "sounds/sfx_commonslide.wav", "sounds/sfx_slideimpact.wav"};
    // The music files and the effect files are kept in separate arrays, and "audio/wav" is the
    // content type given for this player.
    soundPlayer = new SoundPlayer(musicFile, sfxFile, "audio/wav");
    
    String circuitSFXs[] = {"sounds/sfx_tileturn.wav", "sounds/sfx_redtile.wav",
    "sounds/sfx_redslot.wav", "sounds/sfx_tileplace.wav",
    "sounds/LevelComplete.wav", "sounds/LevelFailed.wav"};
    // With null for music, this player holds only the six circuit sound effects.
    effectPlayer = new SoundPlayer(null, circuitSFXs, "audio/wav");
    
    // Any platform string that does not contain "Nokia", or none at all, falls into the "sony"
    // branch, so every other device is treated as "sony".
    String deviceName = System.getProperty("microedition.platform");
    if (deviceName != null && deviceName.indexOf("Nokia") != -1) {
      platform = "nokia";
    } else {
      platform = "sony";
    }
   
    // If either image fails to load, the exception is only printed; the constructor carries on and
    // the field that failed stays null.
    try {    	
    	logoImage = Image.createImage("/twistlogo.png");
    	fadeImage = Image.createImage("/splash.png");
    } catch (Exception e) {
    	System.out.println( "msg= " + e.getMessage() );
    	e.printStackTrace();
    }
    
    // This second canvas is created only to ask whether the device delivers pointer events. It is
    // not shown.
    Canvas canvas = new BlankCanvas(this);
    boolean hasPointerEvents = canvas.hasPointerEvents();
    canvas.hasRepeatEvents();
    // The flag is only ever set to true here, so it stays false on devices without pointer events.
    if (hasPointerEvents == true) {
      pointerSupported = true;
    } 
    
        		  // This is a static field, so the value applies to every user of Layout, not just
        		  // this canvas.
        		  Layout.screenState = 1;
    // The first scheduled time is 2000 ms after construction; for example, if construction happens
    // at 10000 ms, deadline is 12000.
    deadline = System.currentTimeMillis() + 2000;
  }

    // =========== Main paint ===========
    protected final void paint(Graphics graphics)
    {
        // 16777215 is 0xFFFFFF, white. The whole canvas is cleared on every paint, so each screen
        // must redraw everything it shows.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

        // While inputReady is false, only the white fill appears.
        if (this.inputReady)
        {
            // When busy is set, the loading view replaces every screen.
            if (!this.busy)
            {
                switch (Layout.screenState)
                {
                    case 1:
                        // Every branch stores the state number being painted in lastPaintedState, so it
                        // always holds the last screen drawn.
                        this.lastPaintedState = Layout.screenState;
                        // The HCENTER | VCENTER anchor centers the logo on the canvas.
                        graphics.drawImage(this.logoImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        // startThreadLaunched acts as a one-shot flag here: the StartThread starts only on
                        // the first splash paint.
                        if (!this.startThreadLaunched)
                        {
                            StartThread timer;
                            (timer = new StartThread(this)).start();
                            this.startThreadLaunched = true;
                        }

                        // deadline ends the splash. Once it has passed, the logo is
                        // dropped and the state jumps to 16. State 1 must not be painted again
                        // after that, because drawImage throws on a null image.
                        if (this.deadline < System.currentTimeMillis())
                        {
                            this.logoImage = null;
                            Layout.screenState = 16;
                            return;
                        }
                        break;
                    case 2:
                        this.lastPaintedState = Layout.screenState;
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                        // Anchor 0 puts the image's top-left corner at the origin, over the black
                        // fill.
                        graphics.drawImage(this.fadeImage, 0, 0, 0);
                        if (this.deadline < System.currentTimeMillis())
                        {
                            // All start-up images are released together on leaving the fade
                            // screen. States 2 and 16 draw fadeImage and enableSoundImage, so neither
                            // state may be shown again after this.
                            Layout.screenState = 3;
                            this.enableSoundImage = null;
                            this.yesButtonImage = null;
                            this.yesSelectedImage = null;
                            this.noButtonImage = null;
                            this.noSelectedImage = null;
                            this.fadeImage = null;
                            return;
                        }
                        break;
                    case 3:
                    {
                        this.lastPaintedState = Layout.screenState;
                        this.drawSideIcons(graphics);
                        if (Layout.screenState == 3)
                        {
                            // leftEdge and topEdge are the sizes of board tiles 1 and 0, and they
                            // inset the whole menu from the canvas edges.
                            int leftEdge = this.frameSheet.frameWidth(this.frameTiles.getGlyph(1).getFrameId());
                            int topEdge = this.frameSheet.frameHeight(this.frameTiles.getGlyph(0).getFrameId());
                            int arrowX = leftEdge + 115;
                            int lineHeight = this.titleFont.getLineHeight();
                            int titleSprite = this.menuTiles.getGlyph(2).getFrameId();
                            int titleHeight = this.menuSheet.frameHeight(titleSprite);
                            // Left-hand pieces move left by menuOffset and right-hand pieces move
                            // right by it, so this one value slides the whole menu apart.
                            this.menuTiles.getGlyph(2).draw(graphics, (this.getWidth() >> 1) - this.menuOffset, topEdge + (titleHeight >> 1), 0, false);
                            int topCorner = this.menuTiles.getGlyph(5).getFrameId();
                            int topCornerW = this.menuSheet.frameWidth(topCorner);
                            int topCornerH = this.menuSheet.frameHeight(topCorner);
                            this.menuTiles.getGlyph(5).draw(graphics, leftEdge + (topCornerW >> 1) - this.menuOffset, topEdge + (topCornerH >> 1), 0, false);
                            this.menuTiles.getGlyph(6).draw(graphics, this.getWidth() - leftEdge - (topCornerW >> 1) + this.menuOffset, topEdge + (topCornerH >> 1), 0, false);
                            // There are two rows, each 216 pixels tall, with row middles at rowY +
                            // row * 216. Labels sit 54 pixels above and below a row's middle.
                            // Example: topEdge 20 and titleHeight 40 give rowY 168, with Play at
                            // 114, Store at 222, Info at 330 and Exit at 438. Each label is then
                            // lifted by half a line plus 3 pixels.
                            int rowY = topEdge + titleHeight + 108;
                            int bottomY = 0;

                            for (int row = 0; row < 2; ++row)
                            {
                                this.menuTiles.getGlyph(1).draw(graphics, arrowX - this.menuOffset, rowY + row * 216, 0, false);
                                this.menuTiles.getGlyph(0).draw(graphics, this.getWidth() - leftEdge - 115 + this.menuOffset, rowY + row * 216, 0, false);

                                switch (row)
                                {
                                    case 0:
                                        this.buttonPositions[0][0] = (this.getWidth() >> 1) - this.menuOffset;
                                        this.buttonPositions[0][1] = rowY - 54 - (lineHeight >> 1) - 3;
                                        this.titleFont.drawString(graphics, "Play", this.buttonPositions[0][0], this.buttonPositions[0][1], 1);
                                        this.buttonPositions[1][0] = (this.getWidth() >> 1) + this.menuOffset;
                                        this.buttonPositions[1][1] = rowY + 54 - (lineHeight >> 1) - 3;
                                        this.titleFont.drawString(graphics, "Store", this.buttonPositions[1][0], this.buttonPositions[1][1], 1);
                                        break;
                                    default:
                                        this.buttonPositions[2][0] = (this.getWidth() >> 1) - this.menuOffset;
                                        this.buttonPositions[2][1] = rowY + 216 - 54 - (lineHeight >> 1) - 3;
                                        this.titleFont.drawString(graphics, "Info", this.buttonPositions[2][0], this.buttonPositions[2][1], 1);
                                        this.buttonPositions[3][0] = (this.getWidth() >> 1) + this.menuOffset;
                                        this.buttonPositions[3][1] = rowY + 216 + 54 - (lineHeight >> 1) - 3;
                                        this.titleFont.drawString(graphics, "Exit", this.buttonPositions[3][0], this.buttonPositions[3][1], 1);
                                        break;
                                }

                                // After the loop, bottomY is rowY + 324, the lower edge of the
                                // second row, where the bottom corners are anchored.
                                bottomY = rowY + row * 216 + 108;
                            }

                            // With pointerSupported set, every tapped item is overdrawn in
                            // shadowFont. Otherwise the keypad highlight further down is used.
                            if (this.pointerSupported)
                            {
                                for (int button = 0; button < this.buttonTapped.length; ++button)
                                {
                                    if (this.buttonTapped[button])
                                    {
                                        switch (button)
                                        {
                                            case 0:
                                                this.shadowFont.drawString(graphics, "Play", this.buttonPositions[button][0], this.buttonPositions[button][1], 1);
                                                break;
                                            case 1:
                                                this.shadowFont.drawString(graphics, "Store", this.buttonPositions[button][0], this.buttonPositions[button][1], 1);
                                                break;
                                            case 2:
                                                this.shadowFont.drawString(graphics, "Info", this.buttonPositions[button][0], this.buttonPositions[button][1], 1);
                                                break;
                                            case 3:
                                                this.shadowFont.drawString(graphics, "Exit", this.buttonPositions[button][0], this.buttonPositions[button][1], 1);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }

                            int leftCorner = this.menuTiles.getGlyph(3).getFrameId();
                            int leftCornerW = this.menuSheet.frameWidth(leftCorner);
                            int leftCornerH = this.menuSheet.frameHeight(leftCorner);
                            this.menuTiles.getGlyph(3).draw(graphics, leftEdge + (leftCornerW >> 1) - this.menuOffset, bottomY + (leftCornerH >> 1), 0, false);
                            int rightCorner = this.menuTiles.getGlyph(4).getFrameId();
                            int rightCornerW = this.menuSheet.frameWidth(rightCorner);
                            int rightCornerH = this.menuSheet.frameHeight(rightCorner);
                            this.menuTiles.getGlyph(4).draw(graphics, this.getWidth() - leftEdge - (rightCornerW >> 1) + this.menuOffset, bottomY + (rightCornerH >> 1), 0, false);
                            // Slide-out and tap handling run only while menuReturning is false.
                            // Every action below sets it true, so no further tap is acted on until
                            // menuReturning is cleared again.
                            if (!this.menuReturning)
                            {
                                // Slide the menu out, then act on the tapped button once it is off screen
                                if (this.buttonPositions[0][0] > -leftEdge && this.menuLeaving)
                                {
                                    if (this.menuLeaving)
                                    {
                                        ++this.menuSlideStep;
                                    }

                                    // menuSlideStep grows by one each frame and is added to
                                    // menuOffset, so the slide speeds up: offsets 1, 3, 6, 10, 15
                                    // after five frames. The menu counts as gone once Play's x,
                                    // width / 2 - menuOffset, drops below -leftEdge.
                                    this.menuOffset += this.menuSlideStep;
                                }

                                // Actions wait until the menu is fully off screen, judged by the
                                // Play position computed this frame.
                                if (this.buttonPositions[0][0] < -leftEdge)
                                {
                                    for (int button = 0; button < this.buttonTapped.length; ++button)
                                    {
                                        if (this.buttonTapped[button])
                                        {
                                            switch (button)
                                            {
                                                case 0:
                                                    this.screenReady = false;
                                                    this.menuLeaving = false;
                                                    this.menuReturning = true;
                                                    this.menuSlideStep = 0;
                                                    if (soundMode == 1)
                                                    {
                                                        this.soundPlayer.reset(1);
                                                        this.soundPlayer.play(1);
                                                    }

                                                    // The next screen starts one canvas width to the
                                                    // left. menuOffset is left as it is, so coming back
                                                    // to state 3 slides the menu in from where it
                                                    // stopped.
                                                    Layout.screenState = 9;
                                                    Layout.slideRemaining = -this.getWidth();
                                                    this.slideStarted = true;
                                                    this.slideDivisor = 4;
                                                    this.mainMenuIndex = 0;
                                                    break;
                                                case 1:
                                                    this.screenReady = false;
                                                    this.menuLeaving = false;
                                                    this.menuReturning = true;
                                                    this.menuSlideStep = 0;
                                                    this.mainMenuIndex = 0;
                                                    if (soundMode == 1)
                                                    {
                                                        this.soundPlayer.reset(1);
                                                        this.soundPlayer.play(1);
                                                    }

                                                    // The promotion dialog is built once and reused, and
                                                    // its colors are set only at creation.
                                                    // arrivalSoundPending is set at the same moment, which
                                                    // makes the menu play sound 2 once after it has slid
                                                    // back in.
                                                    if (this.promoDialog == null)
                                                    {
                                                        this.promoDialog = new PromotionCanvas(this.midlet);
                                                        this.promoDialog.setAccentColor(15900209);
                                                        this.promoDialog.setHighlightColor(9328142);
                                                        this.arrivalSoundPending = true;
                                                    }

                                                    // Store leaves Layout.screenState at 3, unlike the
                                                    // other three actions.
                                                    this.promoDialog.openPromotion(this, this.midlet, "Camera", "English", "3", "135");

                                                    try
                                                    {
                                                        Thread.sleep(1500L);
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                    }

                                                    this.hideNotify();
                                                    break;
                                                case 2:
                                                    this.screenReady = false;
                                                    this.menuLeaving = false;
                                                    this.menuReturning = true;
                                                    this.menuSlideStep = 0;
                                                    this.mainMenuIndex = 0;
                                                    if (soundMode == 1)
                                                    {
                                                        this.soundPlayer.reset(1);
                                                        this.soundPlayer.play(1);
                                                    }

                                                    Layout.screenState = 11;
                                                    Layout.slideRemaining = -this.getWidth();
                                                    this.slideStarted = true;
                                                    this.slideDivisor = 4;
                                                    break;
                                                case 3:
                                                    this.screenReady = false;
                                                    this.menuLeaving = false;
                                                    this.menuReturning = true;
                                                    this.menuSlideStep = 0;
                                                    this.mainMenuIndex = 0;
                                                    if (soundMode == 1)
                                                    {
                                                        this.soundPlayer.reset(1);
                                                        this.soundPlayer.play(1);
                                                    }

                                                    Layout.screenState = 13;
                                                    Layout.slideRemaining = -this.getWidth();
                                                    this.slideStarted = true;
                                                    this.slideDivisor = 4;
                                                    break;
                                                default:
                                                    break;
                                            }

                                            // Clearing the flag after the action keeps it from
                                            // firing again on the next frame.
                                            this.buttonTapped[button] = false;
                                        }
                                    }
                                }
                            }
                            else if (this.menuOffset > 0)
                            {
                                // With menuReturning set, the menu slides back in, again with a
                                // growing step. The step can overshoot below zero; the final branch
                                // then resets menuOffset and menuSlideStep to 0 on the next frame.
                                ++this.menuSlideStep;
                                this.menuOffset -= this.menuSlideStep;
                            }
                            else
                            {
                                // This branch is reached once menuOffset is 0 or less, meaning the
                                // slide-in has ended.
                                if (this.arrivalSoundPending)
                                {
                                    if (soundMode == 1)
                                    {
                                        this.soundPlayer.reset(2);
                                        this.soundPlayer.play(2);
                                    }

                                    this.arrivalSoundPending = false;
                                }

                                this.menuOffset = 0;
                                this.menuSlideStep = 0;
                            }
                        }

                        // Without pointerSupported, the keypad choice in mainMenuIndex is highlighted
                        // using the positions written earlier this frame. Values outside 0 to 3
                        // draw no highlight.
                        if (!this.pointerSupported)
                        {
                            switch (this.mainMenuIndex)
                            {
                                case 0:
                                    this.shadowFont.drawString(graphics, "Play", this.buttonPositions[this.mainMenuIndex][0], this.buttonPositions[this.mainMenuIndex][1], 1);
                                    break;
                                case 1:
                                    this.shadowFont.drawString(graphics, "Store", this.buttonPositions[this.mainMenuIndex][0], this.buttonPositions[this.mainMenuIndex][1], 1);
                                    break;
                                case 2:
                                    this.shadowFont.drawString(graphics, "Info", this.buttonPositions[this.mainMenuIndex][0], this.buttonPositions[this.mainMenuIndex][1], 1);
                                    break;
                                case 3:
                                    this.shadowFont.drawString(graphics, "Exit", this.buttonPositions[this.mainMenuIndex][0], this.buttonPositions[this.mainMenuIndex][1], 1);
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
                        this.lastPaintedState = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawZones(graphics);
                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    case 5:
                    {
                        this.lastPaintedState = Layout.screenState;
                        this.drawSideIcons(graphics);
                        // inTransition chooses between drawing the pause menu and running a
                        // transition. The pause actions are taken only in the transition branch.
                        if (!this.inTransition)
                        {
                            int cornerSprite = this.menuTiles.getGlyph(7).getFrameId();
                            int frameWidth = this.menuSheet.frameWidth(cornerSprite);
                            int headerY = Layout.topMargin;
                            int cornerSprite2 = this.menuTiles.getGlyph(7).getFrameId();
                            // The frame is built from a top corner, two stacked side pieces and a
                            // bottom corner, each drawn on both sides of the center. Example:
                            // headerY 20, corner height 30 and side height 50 give centers at 35,
                            // 75, 125 and 165.
                            int topY = headerY + (this.menuSheet.frameHeight(cornerSprite2) >> 1);
                            this.menuTiles.getGlyph(7).draw(graphics, (this.getWidth() >> 1) - (frameWidth >> 1), topY, 0, false);
                            this.menuTiles.getGlyph(7).draw(graphics, (this.getWidth() >> 1) + (frameWidth >> 1), topY, 1, false);
                            int sideY1 = Layout.topMargin + this.menuSheet.frameHeight(cornerSprite2) + (this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) >> 1);
                            this.menuTiles.getGlyph(26).draw(graphics, (this.getWidth() >> 1) - (frameWidth >> 1), sideY1, 0, false);
                            this.menuTiles.getGlyph(26).draw(graphics, (this.getWidth() >> 1) + (frameWidth >> 1), sideY1, 1, false);
                            int sideY2 = Layout.topMargin + this.menuSheet.frameHeight(cornerSprite2) + (this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) >> 1) * 3;
                            this.menuTiles.getGlyph(26).draw(graphics, (this.getWidth() >> 1) - (frameWidth >> 1), sideY2, 0, false);
                            this.menuTiles.getGlyph(26).draw(graphics, (this.getWidth() >> 1) + (frameWidth >> 1), sideY2, 1, false);
                            int bottomY = Layout.topMargin + (this.menuSheet.frameHeight(cornerSprite2) >> 1) * 3 + (this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) << 1);
                            this.menuTiles.getGlyph(7).draw(graphics, (this.getWidth() >> 1) - (frameWidth >> 1), bottomY, 2, false);
                            this.menuTiles.getGlyph(7).draw(graphics, (this.getWidth() >> 1) + (frameWidth >> 1), bottomY, 3, false);
                            int buttonSprite = this.menuTiles.getGlyph(17).getFrameId();
                            int buttonHeight = this.menuSheet.frameHeight(buttonSprite);
                            // The four items are spaced 1.5 button heights apart, starting 2.5
                            // heights above the middle. Example: buttonHeight 40 on a 320-pixel
                            // canvas gives y 60, 120, 180 and 240.
                            int firstY = (this.getHeight() >> 1) - (buttonHeight * 5 >> 1);

                            for (int item = 0; item < 4; ++item)
                            {
                                this.pauseMenuPositions[item][0] = this.getWidth() >> 1;
                                this.pauseMenuPositions[item][1] = firstY + item * (buttonHeight * 3 >> 1);
                                this.menuTiles.getGlyph(17).draw(graphics, this.pauseMenuPositions[item][0], this.pauseMenuPositions[item][1], 0, false);
                                int lineHeight = this.titleFont.getLineHeight();
                                switch (item)
                                {
                                    case 0:
                                        this.titleFont.drawString(graphics, "Resume", this.pauseMenuPositions[item][0], this.pauseMenuPositions[item][1] - (lineHeight >> 1) - 3, 1);
                                        // Pressed items are shadowed only while pointerSupported is
                                        // set. Otherwise the keypad choice in pauseMenuIndex is
                                        // highlighted below.
                                        if (this.buttonPressed[item] && this.pointerSupported)
                                        {
                                            this.shadowFont.drawString(graphics, "Resume", this.pauseMenuPositions[item][0], this.pauseMenuPositions[item][1] - (lineHeight >> 1) - 3, 1);
                                        }
                                        break;
                                    case 1:
                                        this.titleFont.drawString(graphics, "Replay", this.pauseMenuPositions[item][0], this.pauseMenuPositions[item][1] - (lineHeight >> 1) - 3, 1);
                                        if (this.buttonPressed[item] && this.pointerSupported)
                                        {
                                            this.shadowFont.drawString(graphics, "Replay", this.pauseMenuPositions[item][0], this.pauseMenuPositions[item][1] - (lineHeight >> 1) - 3, 1);
                                        }
                                        break;
                                    case 2:
                                        this.titleFont.drawString(graphics, "Levels", this.pauseMenuPositions[item][0], this.pauseMenuPositions[item][1] - (lineHeight >> 1) - 3, 1);
                                        if (this.buttonPressed[item] && this.pointerSupported)
                                        {
                                            this.shadowFont.drawString(graphics, "Levels", this.pauseMenuPositions[item][0], this.pauseMenuPositions[item][1] - (lineHeight >> 1) - 3, 1);
                                        }
                                        break;
                                    case 3:
                                        this.titleFont.drawString(graphics, "Home", this.pauseMenuPositions[item][0], this.pauseMenuPositions[item][1] - (lineHeight >> 1) - 3, 1);
                                        if (this.buttonPressed[item] && this.pointerSupported)
                                        {
                                            this.shadowFont.drawString(graphics, "Home", this.pauseMenuPositions[item][0], this.pauseMenuPositions[item][1] - (lineHeight >> 1) - 3, 1);
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                if (!this.pointerSupported)
                                {
                                    switch (this.pauseMenuIndex)
                                    {
                                        case 0:
                                            this.shadowFont.drawString(graphics, "Resume", this.pauseMenuPositions[this.pauseMenuIndex][0], this.pauseMenuPositions[this.pauseMenuIndex][1] - (lineHeight >> 1) - 3, 1);
                                            break;
                                        case 1:
                                            this.shadowFont.drawString(graphics, "Replay", this.pauseMenuPositions[this.pauseMenuIndex][0], this.pauseMenuPositions[this.pauseMenuIndex][1] - (lineHeight >> 1) - 3, 1);
                                            break;
                                        case 2:
                                            this.shadowFont.drawString(graphics, "Levels", this.pauseMenuPositions[this.pauseMenuIndex][0], this.pauseMenuPositions[this.pauseMenuIndex][1] - (lineHeight >> 1) - 3, 1);
                                            break;
                                        case 3:
                                            this.shadowFont.drawString(graphics, "Home", this.pauseMenuPositions[this.pauseMenuIndex][0], this.pauseMenuPositions[this.pauseMenuIndex][1] - (lineHeight >> 1) - 3, 1);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            if (!this.busy)
                            {
                                // The transition is drawn only while busy is false.
                                this.drawTransition(graphics, this.transitionBack);
                            }

                            // Pause actions wait until both transitionBack and inTransition are
                            // false, meaning the transition has finished.
                            if (!this.transitionBack && !this.inTransition)
                            {
                                for (int item = 0; item < this.buttonPressed.length; ++item)
                                {
                                    if (this.buttonPressed[item])
                                    {
                                        switch (item)
                                        {
                                            case 0:
                                                this.levelClock.update();
                                                this.menuSheet.reset();
                                                // Shift the challenge timer so the time spent paused is not counted
                                                if (!this.pointerSupported)
                                                {
                                                    if (this.timeHuntMode)
                                                    {
                                                        // Worked example: a limit of 90, a clock reading of
                                                        // 40 and a pausedSecondsLeft of 35 give elapsedBonus = 35
                                                        // - (90 - 40) = -15. The countdown then computes 90
                                                        // - 40 - 15 = 35. While the clock reading stays the
                                                        // same, the displayed time comes back to
                                                        // pausedSecondsLeft, however long the pause lasted.
                                                        this.elapsedBonus = this.pausedSecondsLeft - (LevelData.timeLimitsKeypad[this.levelIndex - 1] - (this.levelClock.seconds + this.levelClock.minutes * 60));
                                                    }
                                                }
                                                else if (this.timeHuntMode)
                                                {
                                                    this.elapsedBonus = this.pausedSecondsLeft - (LevelData.timeLimitsTouch[this.levelIndex - 1] - (this.levelClock.seconds + this.levelClock.minutes * 60));
                                                }

                                                // Resuming with ten or fewer seconds left clears
                                                // lowTimeSoundPending. The countdown clears the same flag
                                                // only when it reads exactly 10, so this also covers
                                                // a resume below that mark.
                                                if ((int)this.secondsLeft <= 10 && this.timeHuntMode && soundMode == 1)
                                                {
                                                    this.lowTimeSoundPending = false;
                                                }

                                                // Resume returns to the board and always stops
                                                // music 0, whatever soundMode is.
                                                Layout.screenState = 6;
                                                this.soundPlayer.stop(0);
                                                this.buttonPressed[item] = false;
                                                break;
                                            case 1:
                                                this.menuSheet.reset();
                                                this.buttonPressed[item] = false;
                                                // With continueLocked set, Replay stays in the pause
                                                // state. The lock is cleared either way, so a second
                                                // Replay goes through.
                                                if (!this.continueLocked)
                                                {
                                                    Layout.screenState = 6;
                                                }

                                                this.soundPlayer.stop(0);
                                                this.continueLocked = false;
                                                break;
                                            case 2:
                                                this.sourceSheet.reset();
                                                this.destinationSheet.reset();
                                                this.shapeSheet.reset();
                                                this.coverSheet.reset();
                                                // Levels clears the four board sheets and returns to
                                                // state 4 with levelSlot reset.
                                                Layout.screenState = 4;
                                                this.levelSlot = 0;
                                                this.buttonPressed[item] = false;
                                                break;
                                            default:
                                                break;
                                        }

                                        // After any handled item, the keypad choice goes back to
                                        // Resume.
                                        this.pauseMenuIndex = 0;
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
                        this.lastPaintedState = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawScene(graphics);
                        if (!this.pointerSupported)
                        {
                            // Every sprite placed on a cell is drawn at the same +30 offset from
                            // the cell's getPixelX and getPixelY.
                            this.focusFrames.getGlyph(0).draw(graphics, this.cells[this.cursorRow][this.cursorColumn].getPixelX() + 30, this.cells[this.cursorRow][this.cursorColumn].getPixelY() + 30, 0, false);
                        }

                        // Tutorial hint. Cells [5][1], [5][2] and [5][3] are checked in that
                        // order, and only the first one with a nonzero phase is shown. The keypad
                        // cursor is moved onto that cell.
                        if (this.tutorialActive)
                        {
                            int handHeight = this.handSheet.frameHeight(this.handTiles.getGlyph(0).getFrameId());
                            int tapHeight = this.handSheet.frameHeight(this.handTiles.getGlyph(1).getFrameId());
                            if (this.cells[5][1].getPhase() != 0)
                            {
                                this.cursorRow = 5;
                                this.cursorColumn = 1;
                                // hintFrame counts frames for the hint and is shared by all
                                // three cells. Frames 1 to 10 show the hand, and frames 11 to 15
                                // show the tap. Frame 16 selects the cell and restarts the count,
                                // giving one automatic selection every 16 frames.
                                ++this.hintFrame;
                                if (this.hintFrame > 10)
                                {
                                    this.handTiles.getGlyph(2).draw(graphics, this.cells[5][1].getPixelX() + 30, this.cells[5][1].getPixelY() + 30, 0, false);
                                    this.handTiles.getGlyph(1).draw(graphics, this.cells[5][1].getPixelX() + 30, this.cells[5][1].getPixelY() + 30 + (tapHeight >> 1), 0, false);
                                    if (this.hintFrame > 15)
                                    {
                                        this.curRow = 5;
                                        this.curCol = 1;
                                        this.turnPending = true;
                                        this.drawPending = true;
                                        this.hintFrame = 0;
                                    }
                                }
                                else
                                {
                                    this.handTiles.getGlyph(0).draw(graphics, this.cells[5][1].getPixelX() + 30, this.cells[5][1].getPixelY() + 30 + (handHeight >> 1), 0, false);
                                }
                            }
                            else if (this.cells[5][2].getPhase() != 0)
                            {
                                this.cursorRow = 5;
                                this.cursorColumn = 2;
                                ++this.hintFrame;
                                if (this.hintFrame > 10)
                                {
                                    this.handTiles.getGlyph(2).draw(graphics, this.cells[5][2].getPixelX() + 30, this.cells[5][2].getPixelY() + 30, 0, false);
                                    this.handTiles.getGlyph(1).draw(graphics, this.cells[5][2].getPixelX() + 30, this.cells[5][2].getPixelY() + 30 + (tapHeight >> 1), 0, false);
                                    if (this.hintFrame > 15)
                                    {
                                        this.curRow = 5;
                                        this.curCol = 2;
                                        this.turnPending = true;
                                        this.drawPending = true;
                                        this.hintFrame = 0;
                                    }
                                }
                                else
                                {
                                    this.handTiles.getGlyph(0).draw(graphics, this.cells[5][2].getPixelX() + 30, this.cells[5][2].getPixelY() + 30 + (handHeight >> 1), 0, false);
                                }
                            }
                            else if (this.cells[5][3].getPhase() != 0)
                            {
                                this.cursorRow = 5;
                                this.cursorColumn = 3;
                                ++this.hintFrame;
                                if (this.hintFrame > 10)
                                {
                                    this.handTiles.getGlyph(2).draw(graphics, this.cells[5][3].getPixelX() + 30, this.cells[5][3].getPixelY() + 30, 0, false);
                                    this.handTiles.getGlyph(1).draw(graphics, this.cells[5][3].getPixelX() + 30, this.cells[5][3].getPixelY() + 30 + (tapHeight >> 1), 0, false);
                                    if (this.hintFrame > 15)
                                    {
                                        this.curRow = 5;
                                        this.curCol = 3;
                                        this.turnPending = true;
                                        this.drawPending = true;
                                        this.hintFrame = 0;
                                    }
                                }
                                else
                                {
                                    this.handTiles.getGlyph(0).draw(graphics, this.cells[5][3].getPixelX() + 30, this.cells[5][3].getPixelY() + 30 + (handHeight >> 1), 0, false);
                                }
                            }
                        }

                        if (this.allCleared)
                        {
                            // retracePending is a one-shot flag: renderBoard runs only on the first
                            // cleared frame.
                            if (this.retracePending)
                            {
                                this.retracePending = false;
                                this.renderBoard(graphics, true);
                            }

                            this.drawCells(graphics, true);
                            // transitionTicks advances only on frames where reachedTargets equals
                            // targetCount, and reachedTargets is put back to 0 each time. After more
                            // than 20 such frames the level is ended. The counter is then reset to
                            // 0 and incremented to 1 on that same frame.
                            if (this.reachedTargets == this.targetCount)
                            {
                                this.reachedTargets = 0;
                                if (this.transitionTicks > 20)
                                {
                                    if (!this.tutorialActive)
                                    {
                                        CellMask progress;
                                        int levelLimit;
                                        if (this.timeHuntMode)
                                        {
                                            progress = this.timeHuntUnlocked;
                                            levelLimit = 30;
                                        }
                                        else
                                        {
                                            progress = this.storyUnlocked;
                                            levelLimit = 50;
                                        }

                                        this.inTransition = true;
                                        this.transitionBack = true;
                                        this.coverSheet.reset();
                                        this.sourceSheet.reset();
                                        this.destinationSheet.reset();
                                        this.shapeSheet.reset();
                                        // menuSheet is replaced by a fresh load, so menuTiles
                                        // and every AnimatedSprite built from it are recreated from the
                                        // new sheet. The time-out path repeats this same list, and
                                        // the two must stay identical.
                                        this.menuSheet = new FontData();
                                        this.menuSheet.load(FontData.readResource("/menugt.GT"), true);
                                        this.menuTiles = new GlyphTable(this.menuSheet);
                                        this.forwardSprite1 = new AnimatedSprite(this.menuSheet, 8);
                                        this.forwardSprite2 = new AnimatedSprite(this.menuSheet, 10);
                                        this.forwardSprite3 = new AnimatedSprite(this.menuSheet, 9);
                                        this.forwardSprite4 = new AnimatedSprite(this.menuSheet, 11);
                                        this.forwardSprite5 = new AnimatedSprite(this.menuSheet, 8);
                                        this.forwardSprite6 = new AnimatedSprite(this.menuSheet, 10);
                                        this.forwardSprite7 = new AnimatedSprite(this.menuSheet, 9);
                                        this.forwardSprite8 = new AnimatedSprite(this.menuSheet, 11);
                                        this.backSprite1 = new AnimatedSprite(this.menuSheet, 12);
                                        this.backSprite2 = new AnimatedSprite(this.menuSheet, 14);
                                        this.backSprite3 = new AnimatedSprite(this.menuSheet, 13);
                                        this.backSprite4 = new AnimatedSprite(this.menuSheet, 15);
                                        this.backSprite5 = new AnimatedSprite(this.menuSheet, 12);
                                        this.backSprite6 = new AnimatedSprite(this.menuSheet, 14);
                                        this.backSprite7 = new AnimatedSprite(this.menuSheet, 13);
                                        this.backSprite8 = new AnimatedSprite(this.menuSheet, 15);
                                        this.autoAdvance = true;
                                        this.firstClear = false;
                                        // firstClear marks a first clear. Below level 50 it is
                                        // set when the level's bit is still clear in progress.
                                        // From level 50 up, it is set only the first time
                                        // timeHuntUnlocked bit 30 is unset; that path also sets
                                        // bonusProgress bit 0 and timeHuntUnlocked bit 30.
                                        if (this.levelIndex < 50)
                                        {
                                            if (!progress.isSet(this.levelIndex))
                                            {
                                                this.firstClear = true;
                                            }
                                        }
                                        else if (!this.timeHuntUnlocked.isSet(30))
                                        {
                                            this.bonusProgress.set(0, true);
                                            this.firstClear = true;
                                            this.timeHuntUnlocked.set(30, true);
                                        }

                                        // bonusLevel is true only for the first hard-mode clear of
                                        // level 30, and bonusProgress bit 1 records that it
                                        // happened.
                                        if (this.timeHuntMode && this.levelIndex == 30 && !this.bonusProgress.isSet(1))
                                        {
                                            this.bonusLevel = true;
                                            this.bonusProgress.set(1, true);
                                        }
                                        else
                                        {
                                            this.bonusLevel = false;
                                        }

                                        // The last level of each mode (50 normal, 30 hard) is
                                        // never set in progress here. Those clears are recorded
                                        // only through the bits set above.
                                        if (this.levelIndex < levelLimit)
                                        {
                                            progress.set(this.levelIndex, true);
                                        }

                                        // In normal mode every tenth level closes a zone. A first
                                        // clear loads the treasure sheet and goes to state 12. A
                                        // repeat clear goes to the result screen, and a repeat of
                                        // level 50 also sets endingPending and stops autoAdvance.
                                        if (this.levelIndex % LEVELS_PER_ZONE == 0 && !this.timeHuntMode)
                                        {
                                            if (this.firstClear)
                                            {
                                                this.treasureSheet.load(FontData.readResource("/treasure.GT"), true);
                                                this.treasureTiles = new GlyphTable(this.treasureSheet);
                                                Layout.screenState = 12;
                                            }
                                            else
                                            {
                                                if (this.levelIndex == 50)
                                                {
                                                    this.endingPending = true;
                                                    this.autoAdvance = false;
                                                }

                                                Layout.screenState = 7;
                                                if (soundMode == 1)
                                                {
                                                    this.soundPlayer.loop(0);
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // Hard level 30 sets endingPending on every clear,
                                            // first or not.
                                            if (this.levelIndex == 30 && this.timeHuntMode)
                                            {
                                                this.endingPending = true;
                                                this.autoAdvance = false;
                                            }

                                            if (soundMode == 1)
                                            {
                                                this.soundPlayer.loop(0);
                                            }

                                            Layout.screenState = 7;
                                        }
                                    }
                                    else
                                    {
                                        // A cleared tutorial board stays in state 6 instead of
                                        // going to a result screen.
                                        this.continueLocked = false;
                                        this.soundPlayer.stop(0);
                                        Layout.screenState = 6;
                                    }

                                    this.transitionTicks = 0;
                                }

                                ++this.transitionTicks;
                            }
                        }

                        if (this.tutorialActive)
                        {
                            this.titleFont.drawString(graphics, "TUTORIAL", this.getWidth() >> 1, Layout.topMargin + 15 + 30, 1);
                        }

                        if (this.tutorialActive && this.timeHuntMode)
                        {
                            int textColumns;
                            // The text box is textColumns cells of 60 pixels, centered. Zone ids 9
                            // and 7 give 4 columns (240 pixels wide); any other zone gives 6
                            // (360).
                            if (Layout.gridSize[0] == 9)
                            {
                                textColumns = 4;
                            }
                            else if (Layout.gridSize[0] == 7)
                            {
                                textColumns = 4;
                            }
                            else
                            {
                                textColumns = 6;
                            }

                            this.paragraphFont.drawTextBox(graphics, "Complete the challenge\nin the given time, some \ntiles might not be\nused in few levels.", (this.getWidth() >> 1) - (textColumns * 60 >> 1), Layout.topMargin + 120, textColumns * 60, 120, 1);
                        }

                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        graphics.setColor(16777215);
                        int headerWidth = this.frameSheet.frameWidth(this.frameTiles.getGlyph(12).getFrameId());
                        int headerHeight = this.frameSheet.frameHeight(this.frameTiles.getGlyph(12).getFrameId());
                        // The header bar is board tile 12, centered at half of topMargin. Its two
                        // labels sit a quarter of its width to the left and right of center.
                        this.frameTiles.getGlyph(12).draw(graphics, this.getWidth() >> 1, Layout.topMargin >> 1, 0, false);
                        int lineHeight = this.paragraphFont.getLineHeight();
                        int levelInZone;
                        // levelInZone runs from 1 to 10: level 20 shows 10 and level 23 shows 3.
                        // Computing zone from levelIndex - 1 keeps level 20 in zone 2 rather than
                        // 3.
                        if (this.levelIndex % LEVELS_PER_ZONE == 0)
                        {
                            levelInZone = 10;
                        }
                        else
                        {
                            levelInZone = this.levelIndex % LEVELS_PER_ZONE;
                        }

                        if (this.timeHuntMode)
                        {
                            if (!this.allCleared)
                            {
                                this.levelClock.update();
                                // elapsedSeconds is set to the clock's total whole seconds.
                                this.elapsedSeconds = this.levelClock.seconds + this.levelClock.minutes * 60;
                                if (!this.pointerSupported)
                                {
                                    // Remaining time is the level's limit minus the clock's
                                    // elapsed seconds plus elapsedBonus. The table is chosen by
                                    // pointerSupported exactly as in the Resume shift, so both
                                    // places must pick the same table. levelIndex must run from 1 up to
                                    // the table length.
                                    this.secondsLeft = LevelData.timeLimitsKeypad[this.levelIndex - 1] - this.elapsedSeconds + this.elapsedBonus;
                                }
                                else
                                {
                                    this.secondsLeft = LevelData.timeLimitsTouch[this.levelIndex - 1] - this.elapsedSeconds + this.elapsedBonus;
                                }

                                // lowTimeSoundPending is cleared once, on the frame the countdown reads
                                // 10, and only with sound on.
                                if ((int)this.secondsLeft == 10 && this.lowTimeSoundPending && soundMode == 1)
                                {
                                    this.lowTimeSoundPending = false;
                                }

                                // Time is up: leave the board for the result screen
                                if ((int)this.secondsLeft == 0 && !this.tutorialActive)
                                {
                                    // This uses the same teardown as a cleared level: board sheets
                                    // cleared, menu sheet reloaded and every button rebuilt.
                                    this.inTransition = true;
                                    this.transitionBack = true;
                                    this.menuSheet = new FontData();
                                    this.coverSheet.reset();
                                    this.sourceSheet.reset();
                                    this.destinationSheet.reset();
                                    this.shapeSheet.reset();
                                    this.menuSheet.load(FontData.readResource("/menugt.GT"), true);
                                    this.menuTiles = new GlyphTable(this.menuSheet);
                                    this.forwardSprite1 = new AnimatedSprite(this.menuSheet, 8);
                                    this.forwardSprite2 = new AnimatedSprite(this.menuSheet, 10);
                                    this.forwardSprite3 = new AnimatedSprite(this.menuSheet, 9);
                                    this.forwardSprite4 = new AnimatedSprite(this.menuSheet, 11);
                                    this.forwardSprite5 = new AnimatedSprite(this.menuSheet, 8);
                                    this.forwardSprite6 = new AnimatedSprite(this.menuSheet, 10);
                                    this.forwardSprite7 = new AnimatedSprite(this.menuSheet, 9);
                                    this.forwardSprite8 = new AnimatedSprite(this.menuSheet, 11);
                                    this.backSprite1 = new AnimatedSprite(this.menuSheet, 12);
                                    this.backSprite2 = new AnimatedSprite(this.menuSheet, 14);
                                    this.backSprite3 = new AnimatedSprite(this.menuSheet, 13);
                                    this.backSprite4 = new AnimatedSprite(this.menuSheet, 15);
                                    this.backSprite5 = new AnimatedSprite(this.menuSheet, 12);
                                    this.backSprite6 = new AnimatedSprite(this.menuSheet, 14);
                                    this.backSprite7 = new AnimatedSprite(this.menuSheet, 13);
                                    this.backSprite8 = new AnimatedSprite(this.menuSheet, 15);
                                    // A time-out leaves the progress bits and firstClear alone,
                                    // and clears autoAdvance and bonusLevel.
                                    this.autoAdvance = false;
                                    this.bonusLevel = false;
                                    Layout.screenState = 7;
                                    if (soundMode == 1)
                                    {
                                        this.soundPlayer.loop(0);
                                    }
                                }
                            }

                            int zone = (this.levelIndex - 1) / LEVELS_PER_ZONE;
                            if (!this.tutorialActive)
                            {
                                // The hard-mode header shows the time on the left and "Level:Z-L"
                                // on the right, for example "Level:2-10" for level 20.
                                this.paragraphFont.drawString(graphics, new StringBuffer().append("Level:").append(zone + 1).append("-").append(levelInZone).toString(), (this.getWidth() >> 1) + (headerWidth >> 2), (headerHeight >> 1) - (lineHeight >> 1), 1);
                            }

                            this.paragraphFont.drawString(graphics, new StringBuffer().append("Time: ").append(this.secondsLeft).toString(), (this.getWidth() >> 1) - (headerWidth >> 2), (headerHeight >> 1) - (lineHeight >> 1), 1);
                            // This break reaches the final return, so it ends the frame just as
                            // the normal-mode return does.
                            break;
                        }

                        int zone = (this.levelIndex - 1) / LEVELS_PER_ZONE;
                        if (!this.tutorialActive)
                        {
                            // Normal mode shows zone and level separately, and the tutorial shows
                            // neither.
                            this.paragraphFont.drawString(graphics, new StringBuffer().append("Zone: ").append(zone + 1).toString(), (this.getWidth() >> 1) - (headerWidth >> 2), (headerHeight >> 1) - (lineHeight >> 1), 1);
                            this.paragraphFont.drawString(graphics, new StringBuffer().append("Level: ").append(levelInZone).toString(), (this.getWidth() >> 1) + (headerWidth >> 2), (headerHeight >> 1) - (lineHeight >> 1), 1);
                        }

                        return;
                    }
                    case 7:
                        this.lastPaintedState = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawLevelResult(graphics);
                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    case 8:
                        this.lastPaintedState = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawCredits(graphics);
                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    case 9:
                        this.lastPaintedState = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawGameModeMenu(graphics);
                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    case 10:
                        this.lastPaintedState = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawStoryIntro(graphics);
                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    case 11:
                        this.lastPaintedState = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawInfoMenu(graphics);
                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    case 12:
                    {
                        this.lastPaintedState = Layout.screenState;
                        this.drawSideIcons(graphics);
                        if (!this.inTransition)
                        {
                            // The panel is two halves of tile 0, centered at one half and at one
                            // and a half panel widths. The right half uses transform 1.
                            int panelWidth = this.treasureSheet.frameWidth(this.treasureTiles.getGlyph(0).getFrameId());
                            int panelHeight = this.treasureSheet.frameHeight(this.treasureTiles.getGlyph(0).getFrameId());
                            this.treasureTiles.getGlyph(0).draw(graphics, panelWidth >> 1, panelHeight >> 1, 0, false);
                            this.treasureTiles.getGlyph(0).draw(graphics, (panelWidth >> 1) * 3, panelHeight >> 1, 1, false);
                            int leftTop;
                            int rightTop;
                            int leftMiddle;
                            int rightMiddle;
                            int leftBottom;
                            int rightBottom;
                            // bonusUnlocked switches the side pieces to the second tile set, 10 to
                            // 15 instead of 1 to 6.
                            if (this.bonusUnlocked)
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

                            int topHeight = this.treasureSheet.frameHeight(this.treasureTiles.getGlyph(leftTop).getFrameId());
                            this.treasureTiles.getGlyph(leftTop).draw(graphics, panelWidth >> 1, panelHeight + (topHeight >> 1), 0, false);
                            this.treasureTiles.getGlyph(rightTop).draw(graphics, (panelWidth >> 1) * 3, panelHeight + (topHeight >> 1), 0, false);
                            // The middle and bottom rows take their heights from tiles 2 and 3,
                            // whichever set is in use.
                            int middleY = panelHeight + topHeight + (this.treasureSheet.frameHeight(this.treasureTiles.getGlyph(2).getFrameId()) >> 1);
                            this.treasureTiles.getGlyph(leftMiddle).draw(graphics, panelWidth >> 1, middleY, 0, false);
                            this.treasureTiles.getGlyph(rightMiddle).draw(graphics, (panelWidth >> 1) * 3, middleY, 0, false);
                            int bottomHeight = this.treasureSheet.frameHeight(this.treasureTiles.getGlyph(3).getFrameId());
                            this.treasureTiles.getGlyph(leftBottom).draw(graphics, panelWidth >> 1, this.getHeight() - (bottomHeight >> 1), 0, false);
                            this.treasureTiles.getGlyph(rightBottom).draw(graphics, (panelWidth >> 1) * 3, this.getHeight() - (bottomHeight >> 1), 0, false);

                            // Slots after zoneIndex show treasureFrameIds frames. Slots before it show
                            // earlierSlotFrames frames unless bonusUnlocked is set. The slot at
                            // zoneIndex is the animated tile drawn further down. Layout.treasureFrames
                            // may have at most 5 entries, the length of both frame arrays.
                            for (int slot = this.zoneIndex + 1; slot < Layout.treasureFrames.length; ++slot)
                            {
                                this.treasureSheet.drawFrame(graphics, this.treasureFrameIds[slot], Layout.treasurePositions[slot][0], Layout.treasurePositions[slot][1], 0);
                            }

                            if (!this.bonusUnlocked)
                            {
                                for (int slot = 0; slot < this.zoneIndex; ++slot)
                                {
                                    this.treasureSheet.drawFrame(graphics, earlierSlotFrames[slot], Layout.treasurePositions[slot][0], Layout.treasurePositions[slot][1], 0);
                                }
                            }

                            if (Layout.screenState == 12)
                            {
                                this.titleFont.getLineHeight();
                                // The message, from textTiles 1 to 5, follows the current
                                // slot (zoneIndex + 1). It appears only for levels up to 50 before
                                // the bonus is unlocked, placed messageHeight above topMargin + 60
                                // * rows.
                                if (this.levelIndex < 51 && !this.bonusUnlocked)
                                {
                                    switch (this.zoneIndex + 1)
                                    {
                                        case 1:
                                        {
                                            int messageHeight = this.textSheet.frameHeight(this.textTiles.getGlyph(1).getFrameId());
                                            this.textTiles.getGlyph(1).draw(graphics, this.getWidth() >> 1, Layout.topMargin + 60 * this.rows - messageHeight, 0, false);
                                            break;
                                        }
                                        case 2:
                                        {
                                            int messageHeight = this.textSheet.frameHeight(this.textTiles.getGlyph(2).getFrameId());
                                            this.textTiles.getGlyph(2).draw(graphics, this.getWidth() >> 1, Layout.topMargin + 60 * this.rows - messageHeight, 0, false);
                                            break;
                                        }
                                        case 3:
                                        {
                                            int messageHeight = this.textSheet.frameHeight(this.textTiles.getGlyph(3).getFrameId());
                                            this.textTiles.getGlyph(3).draw(graphics, this.getWidth() >> 1, Layout.topMargin + 60 * this.rows - messageHeight, 0, false);
                                            break;
                                        }
                                        case 4:
                                        {
                                            int messageHeight = this.textSheet.frameHeight(this.textTiles.getGlyph(4).getFrameId());
                                            this.textTiles.getGlyph(4).draw(graphics, this.getWidth() >> 1, Layout.topMargin + 60 * this.rows - messageHeight, 0, false);
                                            break;
                                        }
                                        case 5:
                                        {
                                            int messageHeight = this.textSheet.frameHeight(this.textTiles.getGlyph(5).getFrameId());
                                            this.textTiles.getGlyph(5).draw(graphics, this.getWidth() >> 1, Layout.topMargin + 60 * this.rows - messageHeight, 0, false);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }

                                if (!this.bonusUnlocked)
                                {
                                    this.treasureTiles.getGlyph(Layout.treasureFrames[this.zoneIndex]).draw(graphics, Layout.treasurePositions[this.zoneIndex][0], Layout.treasurePositions[this.zoneIndex][1], 0, false);
                                }

                                // When the current slot's animation is done, effectPlayer sound 1 plays
                                // once, with treasureAnimDone acting as the one-shot flag. At level 50
                                // this also unlocks the bonus, which switches tile sets and shows
                                // messages 6 and 0.
                                if (this.treasureTiles.getGlyph(Layout.treasureFrames[this.zoneIndex]).isFinished())
                                {
                                    if (!this.treasureAnimDone && soundMode == 1)
                                    {
                                        this.effectPlayer.reset(1);
                                        this.effectPlayer.play(1);
                                    }

                                    this.treasureAnimDone = true;
                                    if (this.levelIndex == 50)
                                    {
                                        this.bonusUnlocked = true;
                                    }
                                }
                            }

                            if (!this.timeHuntMode && this.levelIndex == 50 && this.bonusUnlocked)
                            {
                                int messageHeight = this.textSheet.frameHeight(this.textTiles.getGlyph(6).getFrameId());
                                this.textTiles.getGlyph(6).draw(graphics, this.getWidth() >> 1, Layout.topMargin + 60 * this.rows - messageHeight, 0, false);
                                int titleHeight = this.textSheet.frameHeight(this.textTiles.getGlyph(0).getFrameId());
                                this.textTiles.getGlyph(0).draw(graphics, this.getWidth() >> 1, Layout.topMargin + titleHeight, 0, false);
                            }
                        }
                        else if (!this.busy)
                        {
                            // During a transition only the transition is drawn, and only while
                            // busy is false.
                            this.drawTransition(graphics, this.transitionBack);
                        }

                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    }
                    case 13:
                        this.lastPaintedState = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawExitPrompt(graphics);
                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    case 14:
                        this.lastPaintedState = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawHelpModes(graphics);
                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    case 15:
                        this.lastPaintedState = Layout.screenState;
                        this.drawSideIcons(graphics);
                        this.drawInstructions(graphics);
                        this.drawBorder(graphics);
                        this.drawSoftKeys(graphics);
                        return;
                    case 16:
                        this.lastPaintedState = Layout.screenState;
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                        graphics.drawImage(this.enableSoundImage, this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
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

    /**
     * Renders the loading screen.
     * 
     * @param g The graphics context.
     */
    private void drawLoading(Graphics g) {
        // top_width and top_index hold the same image index of sprite 7. One is used for the frame
        // width, the other for the frame height.
        int top_width = this.menuTiles.getGlyph(7).getFrameId();
        int border_width = this.menuSheet.frameWidth(top_width);
        int top_index = this.menuTiles.getGlyph(7).getFrameId();

        // Each row's y adds half of that row's own height to the rows above, so rows stack edge to
        // edge when positions are row centres. With topMargin 10, a border height of 16 and a wall
        // height of 20: top 18, walls 36 and 56, bottom 74.
        int start_y = Layout.topMargin + (this.menuSheet.frameHeight(top_index) >> 1);

        /* Draw top line. */
        this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) - (border_width >> 1), start_y, 0, false);
        this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) + (border_width >> 1), start_y, 1, false);

        int next_top_y_block = Layout.topMargin + this.menuSheet.frameHeight(top_index) + (this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) >> 1);

        /* Draw the first pair of left and right walls. */
        this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) - (border_width >> 1), next_top_y_block, 0, false);
        this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) + (border_width >> 1), next_top_y_block, 1, false);

        int next_top_y_block_2 = Layout.topMargin + this.menuSheet.frameHeight(top_index) + ((this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) >> 1) * 3);

        /* Draw the second pair of left and right walls. */
        this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) - (border_width >> 1), next_top_y_block_2, 0, false);
        this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) + (border_width >> 1), next_top_y_block_2, 1, false);

        /* Set up the y position of the lower tiles. */
        int next_y_block = Layout.topMargin + ((this.menuSheet.frameHeight(top_index) >> 1) * 3) + (this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) << 1);

        /* Draw bottom line. */
        this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) - (border_width >> 1), next_y_block, 2, false);
        this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) + (border_width >> 1), next_y_block, 3, false);

        // Subtracting half the font height centres the line vertically on the screen.
        int height = titleFont.getLineHeight();
        titleFont.drawString(g, "Loading...", getWidth() >> 1, (getHeight() >> 1) - (height >> 1), Graphics.HCENTER);
    }

    private void drawHelpModes(Graphics g) {
        if (!inTransition) {
            updateTransition();
            int top_width = this.menuTiles.getGlyph(7).getFrameId();
            int border_width = this.menuSheet.frameWidth(top_width);
            int top_index = this.menuTiles.getGlyph(7).getFrameId();

            int start_y = Layout.topMargin + (this.menuSheet.frameHeight(top_index) >> 1);

            /* Draw top line. */
            this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) - (border_width >> 1) - (getWidth()) - (int)Layout.scrollOffset, start_y, 0, false);
            // Subtracting a full width puts this panel one screen to the left. It is centred only
            // when scrollOffset equals -getWidth(). With width 240 and scrollOffset -240: 120 - 240 + 240 =
            // 120.
            this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) + (border_width >> 1) - (getWidth()) - (int)Layout.scrollOffset, start_y, 1, false);

            int next_top_y_block = Layout.topMargin + this.menuSheet.frameHeight(top_index) + (this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) >> 1);

            /* Draw the first pair of left and right walls. */
            this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) - (border_width >> 1) - (getWidth()) - (int)Layout.scrollOffset, next_top_y_block, 0, false);
            this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) + (border_width >> 1) - (getWidth()) - (int)Layout.scrollOffset, next_top_y_block, 1, false);

            int next_top_y_block_2 = Layout.topMargin + this.menuSheet.frameHeight(top_index) + ((this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) >> 1) * 3);

            /* Draw the second pair of left and right walls. */
            this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) - (border_width >> 1) - (getWidth()) - (int)Layout.scrollOffset, next_top_y_block_2, 0, false);
            this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) + (border_width >> 1) - (getWidth()) - (int)Layout.scrollOffset, next_top_y_block_2, 1, false);

            /* Set up the y position of the lower tiles. */
            int next_y_block = Layout.topMargin + ((this.menuSheet.frameHeight(top_index) >> 1) * 3) + (this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) << 1);

            /* Draw bottom line. */
            this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) - (border_width >> 1) - (getWidth()) - (int)Layout.scrollOffset, next_y_block, 2, false);
            this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) + (border_width >> 1) - (getWidth()) - (int)Layout.scrollOffset, next_y_block, 3, false);

            int height = titleFont.getLineHeight();
            titleFont.drawString(g, "Help", getWidth() >> 1, Layout.topMargin + height, Graphics.HCENTER);

            // The first button sits one button height above mid-screen, and the buttons are two
            // heights apart. With screen height 320 and a button height of 24, they are at y 136
            // and 184.
            int firstButtonY = (getHeight() >> 1) - this.menuSheet.frameHeight(this.menuTiles.getGlyph(17).getFrameId());
            int triggerb = this.menuTiles.getGlyph(17).getFrameId();
            int yoffsetbtn = this.menuSheet.frameHeight(triggerb) << 1;

            for (int i = 0; i < 2; i++) {


                // Button positions are rewritten every frame because scrollOffset changes during a
                // slide.
                buttonPos[i][0] = (getWidth() >> 1) - (getWidth()) - (int)Layout.scrollOffset;
                buttonPos[i][1] = firstButtonY + (i * yoffsetbtn);

                this.menuTiles.getGlyph(17).draw(g, buttonPos[i][0], buttonPos[i][1], 0, false);

                switch (i) {
                    case 0:
                        // Text is lifted half a line plus 3 px above the button's y. With a font
                        // height of 14 that is y - 10.
                        titleFont.drawString(g, "Story Mode", buttonPos[i][0], buttonPos[i][1] - (height >> 1) - 3, Graphics.HCENTER);

                        if (buttonSelected[i] && pointerSupported) {
                            shadowFont.drawString(g, "Story Mode", buttonPos[i][0], buttonPos[i][1] - (height >> 1) - 3, Graphics.HCENTER);
                        }

                        break;
                                
                    case 1:
                        titleFont.drawString(g, "Time Hunt", buttonPos[i][0], buttonPos[i][1] - (height >> 1) - 3, Graphics.HCENTER);

                        if (buttonSelected[i] && pointerSupported) {
                            shadowFont.drawString(g, "Time Hunt", buttonPos[i][0], buttonPos[i][1] - (height >> 1) - 3, Graphics.HCENTER);
                        }

                        break;


                    default:
                        break;
                }

                /* Perform a static glow effect if input is not locked. */
                if (!pointerSupported) {
                    // Only cursor values 0 and 1 draw a highlight. Any other value falls to
                    // default, before buttonPos is indexed.
                    switch (helpModeIndex) {
                        case 0:
                            shadowFont.drawString(g, "Story Mode", buttonPos[helpModeIndex][0], buttonPos[helpModeIndex][1] - (height >> 1) - 3, Graphics.HCENTER);
                            break;
                                    
                        case 1:
                            shadowFont.drawString(g, "Time Hunt", buttonPos[helpModeIndex][0], buttonPos[helpModeIndex][1] - (height >> 1) - 3, Graphics.HCENTER);
                            break;

                        default:
                            break;
                    }
                }
            }

        } else {
            if (!busy) {
                this.drawTransition(g, this.transitionBack);
            }
            // The cast truncates toward zero, so any offset between -1 and 1 counts as finished.
            if ((int) Layout.slideRemaining == 0 && actionPressed) {
                Layout.screenState = 11;
                this.helpModeIndex     =    0;
                actionPressed   =    false;
            }

            // This branch is entered only with inTransition set. The state 6 switch below is
            // reached only if drawTransition cleared both inTransition and transitionBack during this
            // same frame. When busy is set, that call is skipped.
            if ((this.transitionBack) || (inTransition)) {
                return;
            } else {
                /* Once the transition is over and Continue is not locked, go to state 6. */
                if (!this.continueLocked) {
                    // continueLocked keeps the menu on screen after the transition instead of
                    // entering state 6.
                    Layout.screenState = 6;

                    this.soundPlayer.stop(0);
                    this.helpModeIndex     =    0;
                    this.hintFrame  =   0;
                }
            }
        }
    }

    private void drawInstructions(Graphics g) {
        if (!inTransition) {
            int top_width =  this.menuTiles.getGlyph(7).getFrameId();
            int border_width = this.menuSheet.frameWidth(top_width);
            int top_index = this.menuTiles.getGlyph(7).getFrameId();
            int start_y = Layout.topMargin + (this.menuSheet.frameHeight(top_index) >> 1);
            this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) - (border_width >> 1), start_y, 0, false);
            this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) + (border_width >> 1), start_y, 1, false);
            int top_y_block = Layout.topMargin + this.menuSheet.frameHeight(top_index) + (this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) >> 1);
            this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) - (border_width >> 1), top_y_block, 0, false);
            this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) + (border_width >> 1), top_y_block, 1, false);
            int second_top_y_block = Layout.topMargin + this.menuSheet.frameHeight(top_index) + ((this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) >> 1) * 3);
            this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) - (border_width >> 1), second_top_y_block, 0, false);
            this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) + (border_width >> 1), second_top_y_block, 1, false);
            int y_block = Layout.topMargin + ((this.menuSheet.frameHeight(top_index) >> 1) * 3) + (this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) << 1);
            this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) - (border_width >> 1), y_block, 2, false);
            this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) + (border_width >> 1), y_block, 3, false);
            // Box width is 4*(border_width/2) + 300, and x is shifted left by half of that shifted
            // part plus 35. With border_width 40 and width 240: x = 45, box width = 380, y =
            // height/2 - 80.
            paragraphFont.drawTextBox(g, "Spin to solve the puzzles\n\nand note that there \n\nis only one solution \n\nand many elements might\n\nnot be used in every level.\n\nTest your reflexes with \n\nthis challenging Time Hunt\n\nmode", (getWidth() >> 1) - (((border_width >> 1) << 2) >> 1) - 35, (getHeight() >> 1) - border_width - border_width, ((border_width >> 1) << 2) + 300, border_width, 0);

        } else {
        if (!busy) {
            this.drawTransition(g, this.transitionBack);
        }
                // state 14 is set only after the transition flag has dropped and an action is
                // pending.
                if ((!inTransition) && (this.actionPressed)) {

                        Layout.screenState = 14;

                    this.actionPressed   =    false;
                }
        }
    }

    private void drawCredits(Graphics g) {
        if (!inTransition) {
            int top_width =  this.menuTiles.getGlyph(7).getFrameId();
            int border_width = this.menuSheet.frameWidth(top_width);
            int top_index = this.menuTiles.getGlyph(7).getFrameId();
            int start_y = Layout.topMargin + (this.menuSheet.frameHeight(top_index) >> 1);
            this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) - (border_width >> 1), start_y, 0, false);
            this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) + (border_width >> 1), start_y, 1, false);
            int top_y_block = Layout.topMargin + this.menuSheet.frameHeight(top_index) + (this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) >> 1);
            this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) - (border_width >> 1), top_y_block, 0, false);
            this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) + (border_width >> 1), top_y_block, 1, false);
            int second_top_y_block = Layout.topMargin + this.menuSheet.frameHeight(top_index) + ((this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) >> 1) * 3);
            this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) - (border_width >> 1), second_top_y_block, 0, false);
            this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) + (border_width >> 1), second_top_y_block, 1, false);
            int y_block = Layout.topMargin + ((this.menuSheet.frameHeight(top_index) >> 1) * 3) + (this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) << 1);
            this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) - (border_width >> 1), y_block, 2, false);
            this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) + (border_width >> 1), y_block, 3, false);

            /* Scroll the title and text upwards, wrapping around at the end. */
            {
                int heighth = this.titleFont.getLineHeight();
                // The title follows the text at two font heights above it, so both scroll
                // together.
                this.titleFont.drawString(g, "Loop Hunt", (getWidth() >> 1), (getHeight() >> 1) + 10 + textScrollY - (heighth << 1), Graphics.HCENTER);
                this.paragraphFont.drawTextBox(g, unnamed.TextTable.texts[0], (Layout.sideMargin + (Layout.sideMargin >> 1)) , (getHeight() >> 1) + 10 + textScrollY, getWidth() - (Layout.sideMargin << 2), getHeight(), Graphics.HCENTER);
                // The text scrolls up 2 px per frame. Once it is past the limit it restarts just
                // below the top margin. With height 320 the limit is 1360, so the wrap happens
                // below -1350 and resets to 310 - topMargin.
                int scrollLimit = 1200 + (getHeight() >> 1);
                this.textScrollY -= 2;

                if (this.textScrollY < -scrollLimit + 10) {
                    this.textScrollY = getHeight() - Layout.topMargin - 10;
                }
            }

        } else {
            if (!busy) {
                this.drawTransition(g, this.transitionBack);
            }
                if ((!inTransition) && (this.actionPressed)) {

                        Layout.screenState = 11;
                        // The offset is reset on leaving, so the next visit scrolls from the start
                        // again.
                        this.textScrollY     =    0;
                    this.actionPressed   =    false;
                }
        }
    }

    private void drawExitPrompt(Graphics g) {
        this.updateTransition();

        int top_width = this.menuTiles.getGlyph(7).getFrameId();
        int border_width = this.menuSheet.frameWidth(top_width);
        int top_index = this.menuTiles.getGlyph(7).getFrameId();

        int start_y_pos = Layout.topMargin + (this.menuSheet.frameHeight(top_index) >> 1);

        /* Draw top border. */
        this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) - (border_width >> 1) - (getWidth()) - (int)Layout.scrollOffset, start_y_pos, 0, false);
        this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) + (border_width >> 1) - (getWidth()) - (int)Layout.scrollOffset, start_y_pos, 1, false);

        int top_y_border_block = Layout.topMargin + this.menuSheet.frameHeight(top_index) + (this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) >> 1);

        /* Draw left and right borders. */
        this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) - (border_width >> 1) - (getWidth()) - (int)Layout.scrollOffset, top_y_border_block, 0, false);
        this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) + (border_width >> 1) - (getWidth()) - (int)Layout.scrollOffset, top_y_border_block, 1, false);

        int lower_top_y_border_block = Layout.topMargin + this.menuSheet.frameHeight(top_index) + ((this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) >> 1) * 3);

        /* Draw lower left and right borders. */
        this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) - (border_width >> 1) - (getWidth()) - (int)Layout.scrollOffset, lower_top_y_border_block, 0, false);
        this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) + (border_width >> 1) - (getWidth()) - (int)Layout.scrollOffset, lower_top_y_border_block, 1, false);

        int y_border_block = Layout.topMargin + ((this.menuSheet.frameHeight(top_index) >> 1) * 3) + (this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) << 1);

        /* Draw bottom border. */
        this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) - (border_width >> 1) - (getWidth()) - (int)Layout.scrollOffset, y_border_block, 2, false);
        this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) + (border_width >> 1) - (getWidth()) - (int)Layout.scrollOffset, y_border_block, 3, false);

        int height = titleFont.getLineHeight();
        titleFont.drawString(g, "Do you want to", (getWidth() >> 1) - (getWidth()) - (int)Layout.scrollOffset, (getHeight() >> 1) - height, Graphics.HCENTER);
        titleFont.drawString(g, "exit ?", (getWidth() >> 1) - (getWidth()) - (int)Layout.scrollOffset, (getHeight() >> 1), Graphics.HCENTER);

        /* If the exit has been confirmed... */
        if ((int) Layout.slideRemaining == 0 && actionPressed) {

        // Sound 0 is rewound, played once and its music restarted looping, in that order, and only
        // when soundMode is exactly 1. Other values leave the player untouched.
        this.arrivalSoundPending = true;

        /* Restart the sound if it is enabled. */
        if (this.soundMode == 0x01) {
            this.soundPlayer.reset(0);
            this.soundPlayer.play(0);
            this.soundPlayer.loop(0);
        }
                    
                    // scrollOffset is zeroed before state 3, so the next screen does not inherit the
                    // panel offset.
                    Layout.scrollOffset = 0;
                    Layout.screenState = 3;



                    actionPressed    =   false;

        }
    }

    private void drawStoryIntro(Graphics g) {

        this.updateTransition();

        

        int top_width = this.menuTiles.getGlyph(7).getFrameId();
        int border_width = this.menuSheet.frameWidth(top_width);
        int top_index = this.menuTiles.getGlyph(7).getFrameId();

        int start_y_pos = Layout.topMargin + (this.menuSheet.frameHeight(top_index) >> 1);

        // Adding a full width puts the story panel one screen to the right. It is centred when
        // scrollOffset equals getWidth(), mirroring the menu's offset.
        this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) - (border_width >> 1) + (getWidth()) - (int)Layout.scrollOffset, start_y_pos, 0, false);
        this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) + (border_width >> 1) + (getWidth()) - (int)Layout.scrollOffset, start_y_pos, 1, false);

        int top_y_border_block = Layout.topMargin + this.menuSheet.frameHeight(top_index) + (this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) >> 1);

        this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) - (border_width >> 1) + (getWidth()) - (int)Layout.scrollOffset, top_y_border_block, 0, false);
        this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) + (border_width >> 1) + (getWidth()) - (int)Layout.scrollOffset, top_y_border_block, 1, false);

        int lower_top_y_border_block = Layout.topMargin + this.menuSheet.frameHeight(top_index) + ((this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) >> 1) * 3);

        this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) - (border_width >> 1) + (getWidth()) - (int)Layout.scrollOffset, lower_top_y_border_block, 0, false);
        this.menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) + (border_width >> 1) + (getWidth()) - (int)Layout.scrollOffset, lower_top_y_border_block, 1, false);

        int y_border_block = Layout.topMargin + ((this.menuSheet.frameHeight(top_index) >> 1) * 3) + (this.menuSheet.frameHeight(this.menuTiles.getGlyph(26).getFrameId()) << 1);

        this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) - (border_width >> 1) + (getWidth()) - (int)Layout.scrollOffset, y_border_block, 2, false);
        this.menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) + (border_width >> 1) + (getWidth()) - (int)Layout.scrollOffset, y_border_block, 3, false);

        /* If the typewriter effect is done, bypass its process. */
        if (storyTyped) {
            paragraphFont.drawTextBox(g, "It is the story about the\nMagical Chest that was\ncreated by King 1000\nyears ago, Magical Chest\nrequires several elements\nto open, that can be\nearned from 5 zones.\nAnd this is where the\njourney for Treasure \nHunt begins.Start from \nZone 1 solve the puzzles,\nacquire the elements and\nactivate the Magical Chest\nto earn treasure.", Layout.sideMargin + 10 + getWidth() - (int)Layout.scrollOffset, Layout.topMargin +  20, getWidth() - (Layout.sideMargin << 1), getHeight(), 0);

        } else if ((int) Layout.slideRemaining == 0) {
                    // typewriterIndex starts at 1, so the first frame already shows one character.
                    // It grows by one per frame only while slideRemaining truncates to 0, so
                    // typing waits until the slide has finished.
                    paragraphFont.drawTextBox(g, "It is the story about the\nMagical Chest that was\ncreated by King 1000\nyears ago, Magical Chest\nrequires several elements\nto open, that can be\nearned from 5 zones.\nAnd this is where the\njourney for Treasure \nHunt begins.Start from \nZone 1 solve the puzzles,\nacquire the elements and\nactivate the Magical Chest\nto earn treasure.".substring(0, typewriterIndex), Layout.sideMargin + 10 + getWidth() - (int)Layout.scrollOffset, Layout.topMargin + 20, getWidth() - (Layout.sideMargin << 1), getHeight(), 0);

                    // The same literal appears in the three drawTextBox/length calls of this method.
                    // Any edit to the text must be made in all three, or the typed prefix and the
                    // length check will disagree.
                    if (this.typewriterIndex < "It is the story about the\nMagical Chest that was\ncreated by King 1000\nyears ago, Magical Chest\nrequires several elements\nto open, that can be\nearned from 5 zones.\nAnd this is where the\njourney for Treasure \nHunt begins.Start from \nZone 1 solve the puzzles,\nacquire the elements and\nactivate the Magical Chest\nto earn treasure.".length()) {
                        // The increment happens only while the index is below length(), so the
                        // index tops out at length() and substring(0, typewriterIndex) stays in
                        // range.
                        typewriterIndex++;
                    } else {
                        storyTyped = true;
                    }
        }

        /* If a menu option has been chosen, call upon the setup process or the transition process. */
        if ((int) Layout.slideRemaining == 0) {
                if (actionPressed) {
                    if (storyTyped) {
                        actionPressed = false;

                        /* If sound is enabled, play sound 1. */
                        if (CircuitCanvas.soundMode == 1) {
                            // Sound 1 is rewound and played once.
                            soundPlayer.reset(1);
                            soundPlayer.play(1);
                        }

                        // A cleared bonus entry 0 forces stage 4. Otherwise the loop checks
                        // storyUnlocked entries 0, 10, 20, 30 and 40 without breaking, so the highest
                        // cleared zone wins. If none is cleared, zoneIndex keeps its previous
                        // value.
                        if (bonusProgress.isSet(0)) {
                            zoneIndex = 4;
        } else {
            for (byte i = 0; i < 5; i++) {
                if (storyUnlocked.isSet((i * 10))) {
                    zoneIndex = i;
                }
            }
        }

        // These resets run before scrollOffset is derived from zoneIndex. With zoneIndex 2 and width
        // 240, scrollOffset becomes 480, so stage 2's screen is in view.
        timeHuntMode = false;
        // A positive offset of one screen width starts the slide from the right. The back path
        // below uses the negative width for the opposite direction.
        Layout.slideRemaining = getWidth();
        slideStarted = true;

                            if (CircuitCanvas.soundMode == 1) {
                                soundPlayer.reset(1);
                                soundPlayer.play(1);
                            }

                            /* Transition to the selected stage. */
                            Layout.scrollOffset = zoneIndex * getWidth();

                            /* Reset the delay for the transition. */
                            slideDivisor = 4;

                            // state 4 is set last, after scrollOffset, slideDivisor, menuState
                            // and levelSlot are ready for that state.
                            Layout.menuState = 7;
                            levelSlot = 0;
                            Layout.screenState = 4;

                        

                    } else {
                        // A first action press while text is still typing only jumps to the full
                        // text. A second press is needed to start the stage.
                        storyTyped = true;
                    }
                }

                if (backPressed) {
                    backPressed = false;
                    Layout.screenState = 9;

                    if (CircuitCanvas.soundMode == 1) {
                        soundPlayer.reset(1);
                        soundPlayer.play(1);
                    }

                    // The back path slides in the opposite direction from the start path and
                    // resets scrollOffset to 0 before state 9.
                    Layout.slideRemaining = -getWidth();
                    slideStarted = true;
                    Layout.scrollOffset = 0;
                    slideDivisor = 4;
                }
        }
    }

    private void drawInfoMenu(Graphics g)
    {
        /*
         * Draws the info screen with its Help and Credits buttons and
         * handles the selection once the screen has stopped scrolling.
         */
        if (!inTransition) {
            updateTransition();

            //top menu
            int cursorWidth = menuSheet.frameWidth(menuTiles.getGlyph(7).getFrameId());
            // The title frame is a top cap (sprite 7), two middle rows (sprite 26) and a bottom
            // cap (sprite 7, frames 2 and 3). Each piece is drawn as mirrored left and right
            // halves half a frame width either side of centre.
            int cursorHeight = Layout.topMargin + (menuSheet.frameHeight(menuTiles.getGlyph(7).getFrameId()) >> 1);
            // Panel x is getWidth()/2 - getWidth() - scrollOffset. With width 240 that is -120 -
            // scrollOffset, so the panel is centred only when scrollOffset is -240.
            menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) - (cursorWidth >> 1) + -getWidth() - (int) Layout.scrollOffset, cursorHeight, 0, false);
            menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) + (cursorWidth >> 1) + -getWidth() - (int) Layout.scrollOffset, cursorHeight, 1, false);

            cursorHeight = Layout.topMargin + menuSheet.frameHeight(menuTiles.getGlyph(7).getFrameId()) + (menuSheet.frameHeight(menuTiles.getGlyph(26).getFrameId()) >> 1);
            menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) - (cursorWidth >> 1) + -getWidth() - (int) Layout.scrollOffset, cursorHeight, 0, false);
            menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) + (cursorWidth >> 1) + -getWidth() - (int) Layout.scrollOffset, cursorHeight, 1, false);

            cursorHeight = Layout.topMargin + menuSheet.frameHeight(menuTiles.getGlyph(7).getFrameId()) + (menuSheet.frameHeight(menuTiles.getGlyph(26).getFrameId()) >> 1) * 3;
            menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) - (cursorWidth >> 1) + -getWidth() - (int) Layout.scrollOffset, cursorHeight, 0, false);
            menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) + (cursorWidth >> 1) + -getWidth() - (int) Layout.scrollOffset, cursorHeight, 1, false);

            // Bottom cap centre is topMargin + h7 + 2*h26 + h7/2. With h7 16, h26 8 and topMargin
            // 0, the four rows sit at y 8, 20, 28 and 40. Odd heights round down through the
            // shifts.
            cursorHeight = Layout.topMargin + (menuSheet.frameHeight(menuTiles.getGlyph(7).getFrameId()) >> 1) * 3 + (menuSheet.frameHeight(menuTiles.getGlyph(26).getFrameId()) << 1);
            menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) - (cursorWidth >> 1) + -getWidth() - (int) Layout.scrollOffset, cursorHeight, 2, false);
            menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) + (cursorWidth >> 1) + -getWidth() - (int) Layout.scrollOffset, cursorHeight, 3, false);

            // cursorHeight is reused from here on as the font height. Labels sit half a font
            // height plus 3 pixels above their button's y.
            cursorHeight = titleFont.getLineHeight();
            titleFont.drawString(g, "Info", (getWidth() >> 1) + -getWidth() - (int) Layout.scrollOffset, Layout.topMargin + cursorHeight, 1);

            //bottom menu
            int cursorY = (getHeight() >> 1) - (menuSheet.frameHeight(menuTiles.getGlyph(17).getFrameId()));
            int spacing = menuSheet.frameHeight(menuTiles.getGlyph(17).getFrameId()) << 1;

            for(int i = 0; i < 2; i++)
            {
                // buttonPos is rewritten on every frame. The shadow highlight and other readers
                // take positions from the latest draw.
                buttonPos[i][0] = (getWidth() >> 1) + -getWidth() - (int) Layout.scrollOffset;
                buttonPos[i][1] = cursorY + (spacing * i);

                menuTiles.getGlyph(17).draw(g, buttonPos[i][0], buttonPos[i][1], 0, false);

                switch(i)
                {
                    case 0:
                        titleFont.drawString(g, "Help", buttonPos[i][0], buttonPos[i][1] - (cursorHeight >> 1) - 3, 1);
                        if(buttonSelected[i] && pointerSupported) shadowFont.drawString(g, "Help", buttonPos[i][0], buttonPos[i][1] - (cursorHeight >> 1) - 3, 1);
                        break;

                    case 1:
                        titleFont.drawString(g, "Credits", buttonPos[i][0], buttonPos[i][1] - (cursorHeight >> 1) - 3, 1);
                        if(buttonSelected[i] && pointerSupported) shadowFont.drawString(g, "Credits", buttonPos[i][0], buttonPos[i][1] - (cursorHeight >> 1) - 3, 1);
                        break;
                }

                // While input is open the shadow marks the cursor position. Once locked it marks
                // only the chosen button, as drawn above.
                if(!pointerSupported) switch(infoMenuIndex)
                {
                    case 0: shadowFont.drawString(g, "Help", buttonPos[infoMenuIndex][0], buttonPos[infoMenuIndex][1] - (cursorHeight >> 1) - 3, 1);
                        break;

                    case 1: shadowFont.drawString(g, "Credits", buttonPos[infoMenuIndex][0], buttonPos[infoMenuIndex][1] - (cursorHeight >> 1) - 3, 1);
                        break;
                }
            }
            
            // Back is honoured only after the slide has settled. Pressing it mid-slide leaves
            // backPressed set until arrival.
            if ((int) Layout.slideRemaining == 0 && backPressed)
            {
                arrivalSoundPending = true;

                if(CircuitCanvas.soundMode == 1)
                {
                    soundPlayer.reset(0);
                    soundPlayer.play(0);
                    soundPlayer.loop(0);
                }

                Layout.scrollOffset = 0;
                Layout.screenState = 3;
                backPressed = false;
                infoMenuIndex = 0;
            }
        } else {
            if(!busy) this.drawTransition(g, transitionBack);

            // drawTransition clears inTransition on its last frame, so the chosen screen is
            // entered in the same frame the animation ends.
            if (!transitionBack && !inTransition) {
                //execute options
                for (int i = 0; i < buttonSelected.length; i++) {
                    if (buttonSelected[i] && choiceConfirmed) {

                        switch (i) {
                            case 0:
                                Layout.screenState = 14;
                                buttonSelected[i] = false;
                                choiceConfirmed = false;
                                break;

                            case 1:
                                buttonSelected[i] = false;
                                choiceConfirmed = false;
                                Layout.screenState = 8;
                                break;
                        }

                        infoMenuIndex = 0;
                    }
                }
            }
        }
    }

    private void drawGameModeMenu(Graphics g)
    {
        this.updateTransition();

        //top menu
        int cursorWidth = menuSheet.frameWidth(menuTiles.getGlyph(7).getFrameId());
        int cursorHeight = Layout.topMargin + (menuSheet.frameHeight(menuTiles.getGlyph(7).getFrameId()) >> 1);
        menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) - (cursorWidth >> 1) + -getWidth() - (int) Layout.scrollOffset, cursorHeight, 0, false);
        menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) + (cursorWidth >> 1) + -getWidth() - (int) Layout.scrollOffset, cursorHeight, 1, false);

        cursorHeight = Layout.topMargin + menuSheet.frameHeight(menuTiles.getGlyph(7).getFrameId()) + (menuSheet.frameHeight(menuTiles.getGlyph(26).getFrameId()) >> 1);
        menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) - (cursorWidth >> 1) + -getWidth() - (int) Layout.scrollOffset, cursorHeight, 0, false);
        menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) + (cursorWidth >> 1) + -getWidth() - (int) Layout.scrollOffset, cursorHeight, 1, false);

        cursorHeight = Layout.topMargin + menuSheet.frameHeight(menuTiles.getGlyph(7).getFrameId()) + (menuSheet.frameHeight(menuTiles.getGlyph(26).getFrameId()) >> 1) * 3;
        menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) - (cursorWidth >> 1) + -getWidth() - (int) Layout.scrollOffset, cursorHeight, 0, false);
        menuTiles.getGlyph(26).draw(g, (getWidth() >> 1) + (cursorWidth >> 1) + -getWidth() - (int) Layout.scrollOffset, cursorHeight, 1, false);

        cursorHeight = Layout.topMargin + (menuSheet.frameHeight(menuTiles.getGlyph(7).getFrameId()) >> 1) * 3 + (menuSheet.frameHeight(menuTiles.getGlyph(26).getFrameId()) << 1);
        menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) - (cursorWidth >> 1) + -getWidth() - (int) Layout.scrollOffset, cursorHeight, 2, false);
        menuTiles.getGlyph(7).draw(g, (getWidth() >> 1) + (cursorWidth >> 1) + -getWidth() - (int) Layout.scrollOffset, cursorHeight, 3, false);

        //bottom menu
        int bcursorY = (getHeight() >> 1) - (menuSheet.frameHeight(menuTiles.getGlyph(17).getFrameId()));
        int spacing = menuSheet.frameHeight(menuTiles.getGlyph(17).getFrameId()) << 1;

        cursorHeight = titleFont.getLineHeight();
        titleFont.drawString(g, "Game Modes", (getWidth() >> 1) + -getWidth() - (int) Layout.scrollOffset, Layout.topMargin + cursorHeight, 1);

        for(int i = 0; i < 2; i++)
        {
            buttonPos[i][0] = (getWidth() >> 1) + -getWidth() - (int) Layout.scrollOffset;
            buttonPos[i][1] = bcursorY + (spacing * i);

            menuTiles.getGlyph(17).draw(g, buttonPos[i][0], buttonPos[i][1], 0, false);

            switch(i)
            {
                case 0:
                    titleFont.drawString(g, "Story Mode", buttonPos[i][0], buttonPos[i][1] - (cursorHeight >> 1) - 3, 1);
                    if(pointerSupported && buttonSelected[i]) shadowFont.drawString(g, "Story Mode", buttonPos[i][0], buttonPos[i][1] - (cursorHeight >> 1) - 3, 1);
                    break;

                case 1:
                    titleFont.drawString(g, "Time Hunt", buttonPos[i][0], buttonPos[i][1] - (cursorHeight >> 1) - 3, 1);
                    if(pointerSupported && buttonSelected[i]) shadowFont.drawString(g, "Time Hunt", buttonPos[i][0], buttonPos[i][1] - (cursorHeight >> 1) - 3, 1);
                    break;
            }
        }

        if(!pointerSupported) switch(gameModeIndex)
        {
            case 0: shadowFont.drawString(g, "Story Mode", buttonPos[gameModeIndex][0], buttonPos[gameModeIndex][1] - (cursorHeight >> 1) - 3, 1);
                break;

            case 1: shadowFont.drawString(g, "Time Hunt", buttonPos[gameModeIndex][0], buttonPos[gameModeIndex][1] - (cursorHeight >> 1) - 3, 1);
                break;
        }

        // Selections and back are acted on only after the slide has settled. Until then they stay
        // pending.
        if((int) Layout.slideRemaining == 0)
        {
            for(int i = 0; i < buttonSelected.length; i++) if(buttonSelected[i] && choiceConfirmed)
            {

                switch (i)
                {
                    case 0:
                        // The first Story Mode entry marks helpSeen bit 0 and goes to screen 10
                        // from a zero offset. Later entries go to the page list instead.
                        if(!helpSeen.isSet(0))
                        {
                            helpSeen.set(0, true);
                            screenReady = false;
                            menuLeaving = false;
                            menuReturning = true;
                            timeHuntMode = false;
                            menuSlideStep = 0;
                            Layout.slideRemaining = getWidth();
                            slideStarted = true;

                            if(CircuitCanvas.soundMode == 1)
                            {
                                soundPlayer.reset(1);
                                soundPlayer.play(1);
                            }

                            Layout.scrollOffset = 0;
                            slideDivisor = 3;
                            Layout.screenState = 10;
                            choiceConfirmed = false;
                        } else {
                            if (!bonusProgress.isSet(0)) {
                                // The last matching page wins, so zoneIndex becomes the highest
                                // page p in 0..4 whose storyUnlocked bit p*10 is set. If none is set,
                                // zoneIndex keeps its earlier value.
                                for (byte page = 0; page < 5; page++) {
                                    if (storyUnlocked.isSet(page * 10)) {
                                        zoneIndex = page;
                                    }
                                }
                            } else {
                                // Once bonusProgress bit 0 is set, the list always opens on the
                                // last story page.
                                zoneIndex = 4;
                            }

                            timeHuntMode = false;
                            Layout.slideRemaining = getWidth();
                            slideStarted = true;
                            if(CircuitCanvas.soundMode == 1)
                            {
                                soundPlayer.reset(1);
                                soundPlayer.play(1);
                            }

                            // The list opens already scrolled to the chosen page. With zoneIndex 2
                            // and width 240 the offset is 480.
                            Layout.scrollOffset = zoneIndex * getWidth();
                            // Story pages slide with delay 4, one step slower than the 3 used for
                            // Time Hunt and the first Story entry.
                            slideDivisor = 4;
                            Layout.menuState = 7;
                            levelSlot = 0;
                            choiceConfirmed = false;
                            Layout.screenState = 4;
                        }

                        break;

                    case 1:
                        timeHuntMode = true;

                        if(!bonusProgress.isSet(1))
                        {
                            // Time Hunt has three pages keyed by timeHuntUnlocked bits 0, 10 and 20.
                            // Bonus bit 1 pins it to page 2.
                            for(byte page = 0; page < 3; page++)
                            {
                                if(timeHuntUnlocked.isSet(page * 10))
                                {
                                    zoneIndex = page;
                                }
                            }
                        } else {
                            zoneIndex = 2;
                        }

                        Layout.slideRemaining = getWidth();
                        slideStarted = true;

                        if(CircuitCanvas.soundMode == 1)
                        {
                            soundPlayer.reset(1);
                            soundPlayer.play(1);
                        }

                        Layout.scrollOffset = zoneIndex * getWidth();
                        slideDivisor = 3;
                        Layout.menuState = 7;
                        levelSlot = 0;
                        choiceConfirmed = false;
                        Layout.screenState = 4;
                        break;
                }

                // The selection and the cursor are cleared after the action is taken, so a choice
                // fires only once.
                buttonSelected[i] = false;
                gameModeIndex = 0;
            }

            //back button
            if(backPressed)
            {
                if(CircuitCanvas.soundMode == 1)
                {
                    soundPlayer.play(0);
                    soundPlayer.loop(0);
                }

                arrivalSoundPending = true;
                Layout.scrollOffset = 0;
                Layout.screenState = 3;
                backPressed = false;
                gameModeIndex = 0;
            }
        }
    }

    private void drawTransition(Graphics g, boolean toBack)
    {
        // startSoundPending is a one-shot latch. The start sound plays on the first frame of a
        // transition and the latch is re-armed when the animation ends.
        if(startSoundPending)
        {
            if (CircuitCanvas.soundMode == 1)
            {
                soundPlayer.reset(1);
                soundPlayer.play(1);
            }

            startSoundPending = false;
        }

        // toBack picks which of the two eight-sprite sets is animated. Both sets use the same
        // eight positions.
        if (!toBack)
        {
            forwardSprite1.draw(g, Layout.topLeft[0], Layout.topLeft[1], 0, false);
            forwardSprite2.draw(g, Layout.bottomLeft[0], Layout.bottomLeft[1], 0, false);
            forwardSprite3.draw(g, Layout.topRight[0], Layout.topRight[1], 0, false);
            forwardSprite4.draw(g, Layout.bottomRight[0], Layout.bottomRight[1], 0, false);

            forwardSprite5.draw(g, mirroredTopRight[0][0], mirroredTopRight[0][1], 2, false);
            forwardSprite6.draw(g, mirroredBottomRight[0][0], mirroredBottomRight[0][1], 2, false);
            forwardSprite7.draw(g, mirroredTopLeft[0][0], mirroredTopLeft[0][1], 2, false);
            forwardSprite8.draw(g, mirroredBottomLeft[0][0], mirroredBottomLeft[0][1], 2, false);

            // Completion is judged from the first sprite only. All eight are reset at that moment,
            // whether or not the others have finished.
            if (forwardSprite1.isFinished())
            {
                forwardSprite1.reset();
                forwardSprite2.reset();
                forwardSprite3.reset();
                forwardSprite4.reset();
                forwardSprite5.reset();
                forwardSprite6.reset();
                forwardSprite7.reset();
                forwardSprite8.reset();

                inTransition = false;
                startSoundPending = true;

                if (CircuitCanvas.soundMode == 1)
                {
                    soundPlayer.reset(2);
                    soundPlayer.play(2);
                }
            }
        } else {
            backSprite1.draw(g, Layout.topLeft[0], Layout.topLeft[1], 0, false);
            backSprite2.draw(g, Layout.bottomLeft[0], Layout.bottomLeft[1], 0, false);
            backSprite3.draw(g, Layout.topRight[0], Layout.topRight[1], 0, false);
            backSprite4.draw(g, Layout.bottomRight[0], Layout.bottomRight[1], 0, false);

            backSprite5.draw(g, mirroredTopRight[0][0], mirroredTopRight[0][1], 2, false);
            backSprite6.draw(g, mirroredBottomRight[0][0], mirroredBottomRight[0][1], 2, false);
            backSprite7.draw(g, mirroredTopLeft[0][0], mirroredTopLeft[0][1], 2, false);
            backSprite8.draw(g, mirroredBottomLeft[0][0], mirroredBottomLeft[0][1], 2, false);

            if (backSprite1.isFinished())
            {
                backSprite1.reset();
                backSprite2.reset();
                backSprite3.reset();
                backSprite4.reset();

                backSprite5.reset();
                backSprite6.reset();
                backSprite7.reset();
                backSprite8.reset();

                inTransition = false;
                startSoundPending = true;
                
                if(CircuitCanvas.soundMode == 1)
                {
                    soundPlayer.reset(2);
                    soundPlayer.play(2);
                }
            }
        }
    }

    private void updateTransition()
    {
        // Each frame moves 1/slideDivisor of the remaining distance, so the slide eases out. With 240
        // left and slideDivisor 3 the steps are 80, 53.3, 35.6 and so on. A larger slideDivisor gives a
        // slower slide.
        double diff = Layout.slideRemaining / slideDivisor;

        //move the menu
        Layout.scrollOffset += diff;

        //distance to target shortened
        Layout.slideRemaining -= diff;

        // The geometric steps never reach exactly zero. Once less than one pixel is left, the
        // remainder is snapped to 0 so callers can test for arrival with an int cast.
        if(((int) Layout.slideRemaining) == 0)
        {
            Layout.slideRemaining = 0;

            // slideStarted is set only when a new slide starts, so the arrival sound plays once per
            // slide, not on every settled frame.
            if (soundMode == 1 && slideStarted)
            {
                soundPlayer.reset(2);
                soundPlayer.play(2);
                slideStarted = false;
            }
        }
    }

    private void drawSideIcons(Graphics g)
    {
        int width = bgSheet.frameWidth(bgFrames.getGlyph(0).getFrameId());
        int height = bgSheet.frameHeight(bgFrames.getGlyph(0).getFrameId());

        // The four icons stack from origin (22, 37), each as left and right mirrored halves. With
        // w 20 and h 10, the centres are x 32 and 52, and y 42, 52, 62 and 72.
        bgFrames.getGlyph(0).draw(g, 22 + (width >> 1), 37 + (height >> 1), 0, false);
        bgFrames.getGlyph(0).draw(g, 22 + (width >> 1) * 3, 37 + (height >> 1), 1, false);

        bgFrames.getGlyph(1).draw(g, 22 + (width >> 1), 37 + (height >> 1) * 3, 0, false);
        bgFrames.getGlyph(1).draw(g, 22 + (width >> 1) * 3, 37 + (height >> 1) * 3, 1, false);

        bgFrames.getGlyph(2).draw(g, 22 + (width >> 1), 37 + (height >> 1) * 5, 0, false);
        bgFrames.getGlyph(2).draw(g, 22 + (width >> 1) * 3, 37 + (height >> 1) * 5, 1, false);

        bgFrames.getGlyph(3).draw(g, 22 + (width >> 1), 37 + (height >> 1) * 7, 0, false);
        bgFrames.getGlyph(3).draw(g, 22 + (width >> 1) * 3, 37 + (height >> 1) * 7, 1, false);
    }

    private void drawBorder(Graphics g)
    {
        //top pattern
        int cellHeight = frameSheet.frameHeight(frameTiles.getGlyph(0).getFrameId());
        int cellWidth = frameSheet.frameWidth(frameTiles.getGlyph(0).getFrameId());

        // The top row covers exactly 10 * cellWidth pixels from the left edge. For example,
        // 24-pixel tiles span 240.
        for(int i = 0; i < 10; i++)
        {
            frameTiles.getGlyph(0).draw(g, (cellWidth >> 1) + (i * cellWidth), (cellHeight >> 1), 0, false);
        }

        //side border
        int startY = cellHeight + (frameSheet.frameHeight(frameTiles.getGlyph(1).getFrameId()) >> 1);

        int sideWidth = frameSheet.frameWidth(frameTiles.getGlyph(1).getFrameId());

        for(int i = 0; i < 10; i++)
        {
            frameTiles.getGlyph(1).draw(g, (sideWidth >> 1), startY + (i * frameSheet.frameHeight(frameTiles.getGlyph(1).getFrameId())), 0, false);
        }

        for(int i = 0; i < 10; i++)
        {
            frameTiles.getGlyph(1).draw(g, getWidth() - (sideWidth >> 1), startY + (i * frameSheet.frameHeight(frameTiles.getGlyph(1).getFrameId())), 1, false);
        }

        //bottom border
        int bottomHeight = frameSheet.frameHeight(frameTiles.getGlyph(3).getFrameId());
        int bottomWidth = frameSheet.frameWidth(frameTiles.getGlyph(3).getFrameId());

        for(int i = 0; i < 10; i++)
        {
            // The bottom row is aligned so its tiles touch the lower edge of the canvas.
            frameTiles.getGlyph(3).draw(g, (bottomWidth >> 1) + (i * bottomWidth), getHeight() - (bottomHeight >> 1), 0, false);
        }

        int cornerBottomHeight = frameSheet.frameHeight(frameTiles.getGlyph(2).getFrameId());
        int cornerBottomWidth = frameSheet.frameWidth(frameTiles.getGlyph(2).getFrameId());

        //bottom corners
        frameTiles.getGlyph(2).draw(g, (cornerBottomWidth >> 1), getHeight() - (cornerBottomHeight >> 1), 0, false);
        frameTiles.getGlyph(2).draw(g, getWidth() - (cornerBottomWidth >> 1), getHeight() - (cornerBottomHeight >> 1), 1, false);

        //top corner
        frameTiles.getGlyph(4).draw(g, 0, 0, 0, false);
        frameTiles.getGlyph(4).draw(g, getWidth() + 10, 0, 1, false);
    }

	/**
	 * Levels in one zone; levelIndex is split into zones by it.
	 */
	private static final int LEVELS_PER_ZONE = 10;


	/**
	 * Draws the result frame, the title and the buttons. During a transition it instead runs the
	 * transition and acts on a selected button.
	 */
	private void drawLevelResult(Graphics g) {
		if (!inTransition) {
			final int centerX = getWidth() >> 1;
			int frameWidth = menuSheet.frameWidth(menuTiles.getGlyph(7).getFrameId());
			int headerFrame = menuTiles.getGlyph(7).getFrameId();
			int startY = Layout.topMargin + (menuSheet.frameHeight(headerFrame) >> 1);
			// Frame pieces sit half of glyph 7's frame width either side of the centre. A width of
			// 240 and a frame width of 200 give x 20 and 220.
			int leftX = centerX - (frameWidth >> 1);
			int rightX = centerX + (frameWidth >> 1);
			menuTiles.getGlyph(7).draw(g, leftX, startY, 0, false);
			menuTiles.getGlyph(7).draw(g, rightX, startY, 1, false);
			int segmentTop = Layout.topMargin + menuSheet.frameHeight(headerFrame);
			startY = segmentTop + (menuSheet.frameHeight(menuTiles.getGlyph(26).getFrameId()) >> 1);
			menuTiles.getGlyph(26).draw(g, leftX, startY, 0, false);
			menuTiles.getGlyph(26).draw(g, rightX, startY, 1, false);
			segmentTop = Layout.topMargin + menuSheet.frameHeight(headerFrame) + (menuSheet.frameHeight(menuTiles.getGlyph(26).getFrameId()) >> 1) * 3;
			startY = segmentTop;
			menuTiles.getGlyph(26).draw(g, leftX, startY, 0, false);
			menuTiles.getGlyph(26).draw(g, rightX, startY, 1, false);
			segmentTop = Layout.topMargin + (menuSheet.frameHeight(headerFrame) >> 1) * 3 + (menuSheet.frameHeight(menuTiles.getGlyph(26).getFrameId())) * 2;
			startY = segmentTop;
			menuTiles.getGlyph(7).draw(g, leftX, startY, 2, false);
			menuTiles.getGlyph(7).draw(g, rightX, startY, 3, false);
			int itemHeight = menuSheet.frameHeight(menuTiles.getGlyph(17).getFrameId());
			int areaWidth = getWidth();
			int areaHeight = getHeight();
			final int rowSpacing = itemHeight << 1;
			if (autoAdvance) {
				// The flag limits sound 4 to one play although this runs on every paint. It stays
				// set until cleared, so later result screens stay silent until then.
				if (soundMode == 1 && !completionSoundPlayed) {
					effectPlayer.reset(4);
					effectPlayer.play(4);
					completionSoundPlayed = true;
				}
				// Three buttons sit two button heights apart, starting one spacing above the
				// centre. A height of 320 and a button height of 20 give rows at 120, 160 and 200.
				int drawY = (areaHeight >> 1) - rowSpacing;
				int titleHeight = titleFont.getLineHeight();
				int titleTopMargin = titleHeight >> 1;
				// Hard mode with firstClear shows a zone message on every tenth level.
				// levelIndex 20 gives zoneNumber 2 and "Zone 02 Completed!". levelIndex 0 also
				// passes this test.
				if (levelIndex % LEVELS_PER_ZONE == 0 && timeHuntMode && firstClear) {
					int zoneNumber = levelIndex / LEVELS_PER_ZONE;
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
					int y = drawY + i * rowSpacing;
					resultButtonPositions[i][0] = x;
					resultButtonPositions[i][1] = y;
					menuTiles.getGlyph(17).draw(g, resultButtonPositions[i][0], resultButtonPositions[i][1], 0, false);
					switch (i) {
						case 0:
							// Labels sit half a line plus 3 pixels above the button's row.
							int ry = resultButtonPositions[i][1] - titleTopMargin - 3;
							int rx = resultButtonPositions[i][0];
							titleFont.drawString(g, "Next", rx, ry, 1);
							// While pointerSupported, the pressed button keeps its highlight.
							if (resultButtonPressed[i] && pointerSupported) {
								shadowFont.drawString(g, "Next", rx, ry, 1);
							}
							break;
						case 1:
							ry = resultButtonPositions[i][1] - titleTopMargin - 3;
							rx = resultButtonPositions[i][0];
							titleFont.drawString(g, "Replay", rx, ry, 1);
							if (resultButtonPressed[i] && pointerSupported) {
								shadowFont.drawString(g, "Replay", rx, ry, 1);
							}
							break;
						case 2:
							ry = resultButtonPositions[i][1] - titleTopMargin - 3;
							rx = resultButtonPositions[i][0];
							titleFont.drawString(g, "Levels", rx, ry, 1);
							if (resultButtonPressed[i] && pointerSupported) {
								shadowFont.drawString(g, "Levels", rx, ry, 1);
							}
							break;
					}
				}
				// With input locked the focus highlight is skipped, so only the pressed button
				// shows.
				if (pointerSupported) {
					return;
				}
				switch (focusedButton) {
					case 0:
						int ry = resultButtonPositions[focusedButton][1] - titleTopMargin - 3;
						int rx = resultButtonPositions[focusedButton][0];
						shadowFont.drawString(g, "Next", rx, ry, 1);
						break;
					case 1:
						ry = resultButtonPositions[focusedButton][1] - titleTopMargin - 3;
						rx = resultButtonPositions[focusedButton][0];
						shadowFont.drawString(g, "Replay", rx, ry, 1);
						break;
					case 2:
						ry = resultButtonPositions[focusedButton][1] - titleTopMargin - 3;
						rx = resultButtonPositions[focusedButton][0];
						shadowFont.drawString(g, "Levels", rx, ry, 1);
						break;
				}
			} else {
				// failSoundPlayed limits sound 5 to one play in the same way.
				if (soundMode == 1 && !failSoundPlayed) {
					effectPlayer.reset(5);
					effectPlayer.play(5);
					failSoundPlayed = true;
				}
				int titleHeight = titleFont.getLineHeight();
				int titleTopMargin = titleHeight >> 1;
				// Two buttons are centred instead. A height of 320 and a spacing of 40 give rows
				// at 140 and 180.
				int drawY = (areaHeight >> 1) - (rowSpacing >> 1);
				if (endingPending) {
					if (timeHuntMode) {
						if (bonusLevel) {
							titleFont.drawString(g, "Time Hunt", areaWidth >> 1, Layout.topMargin + titleTopMargin, 1);
							titleFont.drawString(g, "Completed!", areaWidth >> 1, Layout.topMargin + titleTopMargin + titleHeight, 1);
							titleFont.drawTextBox(g, "There aren't too many people in the world who get to read this text. Be proud!", Layout.sideMargin - 5, Layout.topMargin + titleHeight * 5, getWidth() - (Layout.sideMargin << 1) - 5, getHeight(), 1);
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
				// resultButtonPositions.
				if (!bonusLevel) {
					for (int i = 0; i < 2; ++i) {
						int x = areaWidth >> 1;
						int y = drawY + i * rowSpacing;
						resultButtonPositions[i][0] = x;
						resultButtonPositions[i][1] = y;
						menuTiles.getGlyph(17).draw(g, resultButtonPositions[i][0], resultButtonPositions[i][1], 0, false);
						switch (i) {
							case 0:
								int ry = resultButtonPositions[i][1] - titleTopMargin - 3;
								int rx = resultButtonPositions[i][0];
								titleFont.drawString(g, "Replay", rx, ry, 1);
								if (resultButtonPressed[i] && pointerSupported) {
									shadowFont.drawString(g, "Replay", rx, ry, 1);
								}
								break;
							case 1:
								ry = resultButtonPositions[i][1] - titleTopMargin - 3;
								rx = resultButtonPositions[i][0];
								titleFont.drawString(g, "Levels", rx, ry, 1);
								if (resultButtonPressed[i] && pointerSupported) {
									shadowFont.drawString(g, "Levels", rx, ry, 1);
								}
								break;
						}
					}
					// Only focus values 0 and 1 exist here, so focusedButton 2 draws no highlight.
					if (!pointerSupported) {
						switch (focusedButton) {
							case 0:
								int ry = resultButtonPositions[focusedButton][1] - titleTopMargin - 3;
								int rx = resultButtonPositions[focusedButton][0];
								shadowFont.drawString(g, "Replay", rx, ry, 1);
								break;
							case 1:
								ry = resultButtonPositions[focusedButton][1] - titleTopMargin - 3;
								rx = resultButtonPositions[focusedButton][0];
								shadowFont.drawString(g, "Levels", rx, ry, 1);
								break;
						}
					}
				}
			}

		} else {
			if (!busy) {
				drawTransition(g, transitionBack);
			}
			// This runs in the inTransition branch, so it acts only once something, such as
			// drawTransition, has cleared inTransition while transitionBack stays false.
			if (!transitionBack && !inTransition) {
				// Acts on the chosen result button
				int amount;
				// With autoAdvance the buttons are Next, Replay and Levels. Otherwise only Replay
				// and Levels exist, so index 0 is Replay and index 1 is Levels.
				if (autoAdvance) {
					amount = resultButtonPressed.length;
				} else {
					amount = resultButtonPressed.length - 1;
				}
				for (int j = 0; j < amount; j++) {
					if (resultButtonPressed[j]) {
						switch (j) {
							case 0:
								// Next sets drawPending and clears levelLoaded before moving to
								// state 6. While continueLocked is set the press is ignored and
								// its flag stays set, so it is checked again on the next paint.
								if (autoAdvance && !continueLocked) {
									levelLoaded = false;
									drawPending = true;
									continueLocked = false;
									resultButtonPressed[j] = false;
									soundPlayer.stop(0);
									Layout.screenState = 6;
								} else {
									if (!continueLocked) {
										continueLocked = false;
										resultButtonPressed[j] = false;
										soundPlayer.stop(0);
										Layout.screenState = 6;
									}
								}
								break;
							// Replay with autoAdvance goes to state 6. Otherwise, including Replay
							// while continueLocked is set, this goes to state 4 with levelSlot
							// reset, as index 2 does.
							case 1:
								if (autoAdvance && !continueLocked) {
									continueLocked = false;
									resultButtonPressed[j] = false;
									soundPlayer.stop(0);
									Layout.screenState = 6;
								} else {
									Layout.screenState = 4;
									levelSlot = 0;
									resultButtonPressed[j] = false;
								}
								break;
							case 2:
								Layout.screenState = 4;
								levelSlot = 0;
								resultButtonPressed[j] = false;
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
		// right icon sits at 220, 300. A pressed overlay goes over the base icon: rightSoftKeyPressed
		// for the right key, leftSoftKeyPressed for the left.
		switch (Layout.screenState) {
			case 3:
				// soundMode picks the right icon. Values other than 0 and 1 draw none.
				switch (soundMode) {
					case 0:
						frameTiles.getGlyph(17).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
						if (rightSoftKeyPressed) {
							frameTiles.getGlyph(18).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
						}
						break;
					case 1:
						frameTiles.getGlyph(15).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
						if (rightSoftKeyPressed) {
							frameTiles.getGlyph(16).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
						}
						break;
				}
				if (!pointerSupported) {
					frameTiles.getGlyph(13).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (leftSoftKeyPressed) {
						frameTiles.getGlyph(14).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
				}
			break;
			case 4:
				frameTiles.getGlyph(6).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
				if (rightSoftKeyPressed) {
					frameTiles.getGlyph(9).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
				}
				if (!pointerSupported) {
					frameTiles.getGlyph(13).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (leftSoftKeyPressed) {
						frameTiles.getGlyph(14).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
				}
			break;
			case 5:
				if (!pointerSupported) {
					frameTiles.getGlyph(13).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (leftSoftKeyPressed) {
						frameTiles.getGlyph(14).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
				}
				switch (soundMode) {
					case 0:
						frameTiles.getGlyph(17).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
						if (rightSoftKeyPressed) {
							frameTiles.getGlyph(18).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
						}
						break;
					case 1:
						frameTiles.getGlyph(15).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
						if (rightSoftKeyPressed) {
							frameTiles.getGlyph(16).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
						}
						break;
				}
			break;
			case 6:
				// The right icon shows only when the board is neither active nor animating. On an
				// active board glyph 6 sits left once loaded, and right before that.
				if (!tutorialActive && !circuitClosed) {
					frameTiles.getGlyph(7).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
					if (rightSoftKeyPressed) {
						frameTiles.getGlyph(11).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
					}
				}
				if (tutorialActive) {
					if (loaded) {
						frameTiles.getGlyph(6).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
						if (leftSoftKeyPressed) {
							frameTiles.getGlyph(9).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
						}
					} else {
						frameTiles.getGlyph(6).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
						if (rightSoftKeyPressed) {
							frameTiles.getGlyph(9).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
						}
					}
				}
			break;
			case 7:
				// A hard-mode bonus level shows glyph 6 on the left, even while pointerSupported.
				if (timeHuntMode && bonusLevel) {
					frameTiles.getGlyph(6).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (leftSoftKeyPressed) {
						frameTiles.getGlyph(9).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
				} else {
					if (!pointerSupported) {
						frameTiles.getGlyph(13).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
						if (leftSoftKeyPressed) {
							frameTiles.getGlyph(14).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
						}
					}
				}
			break;
			case 8:
				frameTiles.getGlyph(6).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
				if (rightSoftKeyPressed) {
					frameTiles.getGlyph(9).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
				}
			break;
			case 9:
				if (!pointerSupported) {
					frameTiles.getGlyph(13).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (leftSoftKeyPressed) {
						frameTiles.getGlyph(14).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
				}
				frameTiles.getGlyph(8).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
				if (rightSoftKeyPressed) {
					frameTiles.getGlyph(10).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
				}
			break;
			case 10:
				// Without storyTyped, only the left icon is drawn.
				if (storyTyped) {
					frameTiles.getGlyph(6).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (leftSoftKeyPressed) {
						frameTiles.getGlyph(9).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
					frameTiles.getGlyph(6).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
					if (rightSoftKeyPressed) {
						frameTiles.getGlyph(9).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
					}
				} else {
					frameTiles.getGlyph(6).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (leftSoftKeyPressed) {
						frameTiles.getGlyph(9).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
				}
			break;
			case 11:
				if (!pointerSupported) {
					frameTiles.getGlyph(13).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (leftSoftKeyPressed) {
						frameTiles.getGlyph(14).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
				}
				frameTiles.getGlyph(8).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
				if (rightSoftKeyPressed) {
					frameTiles.getGlyph(10).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 0, false);
				}
			break;
			case 12:
				if (treasureAnimDone) {
					frameTiles.getGlyph(6).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (leftSoftKeyPressed) {
						frameTiles.getGlyph(9).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
				}
			break;
			// Letters sit half their width plus 2 in from each edge, at height minus line height
			// minus 5. A height of 320 with 12-pixel lines puts them at 303.
			case 13: {
				int softKeyAreaHeight = titleFont.getLineHeight();
				int leftspace = (titleFont.stringWidth("Y") >> 1) + 2;
				int softKeyPaddingY = ((getHeight()) - softKeyAreaHeight - 2) - 3;
				titleFont.drawString(g, "Y", leftspace, softKeyPaddingY, 1);
				if (leftSoftKeyPressed) {
					shadowFont.drawString(g, "Y", leftspace, softKeyPaddingY, 1);
				}
				int rightspace = ((getWidth()) - ((titleFont.stringWidth("N")) >> 1)) - 2;
				titleFont.drawString(g, "N", rightspace, softKeyPaddingY, 1);
				if (rightSoftKeyPressed) {
					shadowFont.drawString(g, "N", rightspace, softKeyPaddingY, 1);
				}
			break;
			}
			case 14:
				frameTiles.getGlyph(6).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
				if (rightSoftKeyPressed) {
					frameTiles.getGlyph(9).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
				}
				if (!pointerSupported) {
					frameTiles.getGlyph(13).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					if (leftSoftKeyPressed) {
						frameTiles.getGlyph(14).draw(g, 20, (getHeight()) - 18 - 2, 0, false);
					}
				}
			break;
			case 15:
				frameTiles.getGlyph(6).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
				if (rightSoftKeyPressed) {
					frameTiles.getGlyph(9).draw(g, (getWidth()) - 18 - 2, (getHeight()) - 18 - 2, 1, false);
				}
			break;
			case 16:
					titleFont.getLineHeight();
					titleFont.stringWidth("YES");
					// Both images take their y from yesButtonImage's height, so the right image shares
					// the left one's row.
					g.drawImage(yesButtonImage, 4, getHeight() - yesButtonImage.getHeight() - 4, 0);
					if (leftSoftKeyPressed) {
						g.drawImage(yesSelectedImage, 4, getHeight() - yesButtonImage.getHeight() - 4, 0);
					}
					titleFont.stringWidth("NO");
					g.drawImage(noButtonImage, (getWidth() - noButtonImage.getWidth() - 4), getHeight() - yesButtonImage.getHeight() - 4, 0);
					if (rightSoftKeyPressed) {
						g.drawImage(noSelectedImage, (getWidth() - noButtonImage.getWidth() - 4), getHeight() - yesButtonImage.getHeight() - 4, 0);
					}
			break;
		}
	}

	/**
	 * Paints one frame in this order: the menu overlay if screenReady, the level start or end
	 * screens, a pending cell selection, the full board once if pending, then each turning cell's
	 * animation.
	 */
	private void drawScene(Graphics screen) {

		if (screenReady) {
			Graphics g = screen;
			CircuitCanvas cvs = this;

			g.setColor(0);
			g.fillRect(0, 0, cvs.getWidth(), cvs.getHeight());
			cvs.drawSideIcons(g);

			for (int i = 0; i < MenuItems.items.length; i++) {
				screen.setColor(0x009900);
				// selectedIndex is 1-based, so button i is lit when it equals i + 1.
				if (levelFailed && Layout.selectedIndex == (i + 1)) {
					screen.setColor(0x0000ff00);
				}
				// Buttons stack upward from index 0. For example, with height 320, 4 items and
				// buttonHeight 40, item 0 is at y 200 and item 3 at y 80. The count is halved with
				// integer division, so 3 items give 1.
				screen.fillRect(getWidth() / 2 - Layout.buttonWidth / 2, getHeight() / 2 + MenuItems.items.length / 2
						* Layout.buttonHeight - Layout.buttonHeight * (i + 1), Layout.buttonWidth,
						Layout.buttonHeight);
				screen.setColor(0xffffff);
				screen.drawRect(getWidth() / 2 - Layout.buttonWidth / 2, getHeight() / 2 + MenuItems.items.length
						/ 2 * Layout.buttonHeight - Layout.buttonHeight * (i + 1), Layout.buttonWidth,
						Layout.buttonHeight);

				// Anchor 0 is treated as TOP|LEFT, so the text sits 15 px in and 2 px down from
				// the button corner.
				screen.drawString(MenuItems.items[i], getWidth() / 2 - Layout.buttonWidth / 2 + 15, getHeight() / 2
						+ MenuItems.items.length / 2 * Layout.buttonHeight - Layout.buttonHeight * (i + 1) + 2,
						0);
			}
			if (!pointerSupported) {
				// The focus frame is inset 2 px inside the selected button and uses the same
				// 1-based index.
				screen.drawRect(getWidth() / 2 - Layout.buttonWidth / 2 + 2, getHeight() / 2 + MenuItems.items.length
						/ 2 * Layout.buttonHeight - Layout.buttonHeight * Layout.selectedIndex + 2,
						Layout.buttonWidth - 4, Layout.buttonHeight - 4);
			}
			// Each frame that shows the menu also resets levelIndex to 0.
			levelIndex = 0;

			levelLoaded = false;
		}
		if (!continueLocked) {
			
			// Past level 50 the closing ads are shown and nothing else is drawn
			if(levelIndex>50)
			{
				configHashTable = new Hashtable();
				 configHashTable.put("analyticsName", "BuyWrapper");
			        configHashTable.put("analyticsKey", "YOUR_ANALYTICS_KEY");
			        VservAgent agent = new VservAgent(midlet, configHashTable);
			        agent.showAtEnd();
				// The static table is replaced, not cleared, so the second screen gets only the
				// keys put below.
				configHashTable = new Hashtable();
				configHashTable.put("zoneId","YOUR_ZONE_ID");
				configHashTable.put("staticAdResource","Your_Resource_Name.Extention");
				configHashTable.put("showAt","both");
				configHashTable.put("staticAdPosition","0");
				configHashTable.put("geoData","false");
				configHashTable.put("cancelLabel","Continue");
				configHashTable.put("viewMandatory","false");
				configHashTable.put("staticAdOnlyOnFailure","false");
				configHashTable.put("showAds","true");
				configHashTable.put("staticAdTemplate","staticAd_end.txt");
				configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");
				new VservManager(midlet, configHashTable).showAtEnd();
				
				// continueLocked is still false here, so while levelIndex is above 50 every call
				// rebuilds the config and shows the end screens again.
				return;
			}
			CellMask levelSource = timeHuntMode ? timeHuntUnlocked : storyUnlocked;
			if (levelSource.isSet(levelIndex-1)) {
				// Starting a level resets the timers, counters and end flags before any reload, so
				// loadLevel sees a fresh state.
				menuSheet.reset();
				levelClock = new GameClock();
				cursorRow = sourceRow;
				cursorColumn = sourceCol;
				circuitClosed = false;
				allCleared = false;
				secondsLeft = 0;
				elapsedSeconds = 0;
				elapsedBonus = 0;
				pausedSecondsLeft = 0;
				retracePending = false;
				endingPending = false;
				reachedTargets = 0;
				filledCount = 0;
				cellTally = 0;
				drawPending = true;
				// A pending advance skips exactly one reload. The flag is cleared just after,
				// whether or not loadLevel ran.
				if(tutorialActive&&!advancePending)
				{
					loadLevel();
				}
				advancePending = false;

			}
			// This is set even when the level source has no such level, so this whole block runs
			// once until continueLocked is cleared elsewhere.
			continueLocked = true;
		}

		if(turnPending)
		{
			// If curRow or curCol lies outside the grid, the selection is silently dropped. The
			// flag is still cleared just below.
			try {
				if(cells[curRow][curCol].getKind()!= 0 )
				{
					// The sound is rewound in every sound mode, but the volume fade and playback
					// happen only in mode 1.
					effectPlayer.reset(0);
					if(soundMode==1)
					{
						VolumeControl vol=(VolumeControl)effectPlayer.getPlayer(0).getControl("VolumeControl");
		              // each selection plays a little quieter, down to a floor
		              if(musicVolume>25)
		              {
		              // Integer math shrinks the level 100, 75, 56, 42, 31, 23, and it then stays
		              // at 23 because the check runs before the cut. It goes back to 100 whenever
		              // any cell animation finishes.
		              musicVolume=musicVolume*75/100;
		              }
		              vol.setLevel(musicVolume);
					effectPlayer.play(0);
					}
					// The cell is rotated and then marked turning, which queues its animation for the
					// board loop below.
					cells[curRow][curCol].rotate();
					cells[curRow][curCol].setTurning(true);
				}
			} 
			catch (ArrayIndexOutOfBoundsException e1) {
			}
			turnPending = false;
		}
		// drawPending is set when a level starts, so the full board is rendered once in this same
		// call and then skipped.
		if (drawPending) {
			drawPending = false;
			renderBoard(screen,false);
		}
		// Cells are drawn and animated only while the menu is hidden.
		if (!screenReady){
			drawCells(screen,false);
			for (int i = 0; i < rows; i++){
				for (int j = 0; j < cols; j++){
					// This is the default frame, which the animated cases overwrite from the
					// phase.
					int frm = cells[i][j].getPhase();
					if(cells[i][j].isTurning()){
						switch (cells[i][j].getKind()) {
						// A type 0 cell draws frame 10 once and clears its turning flag in the same
						// pass, with no sound and no completion check.
						case 0:

							cells[i][j].getGlyphs().getGlyph(10)
							.draw(screen, cells[i][j].getPixelX() + 30, cells[i][j].getPixelY() + 30, 0, true);
							cells[i][j].setTurning(false);


							break;
						case 1:
							// count the closed sides to pick the tile animation
							int endpoints = 0;
							if(cells[i][j].getTopSide() == 0 )endpoints++;
							if(cells[i][j].getBottomSide() == 0 )endpoints++;
							if(cells[i][j].getRightSide() == 0 )endpoints++;
							if(cells[i][j].getLeftSide() == 0 )endpoints++;
							
							if(endpoints ==1){
							
							int c = 0;

							if (cells[i][j].getTopSide() == 0) {

								c = 27;
							}
							if (cells[i][j].getBottomSide() == 0) {

								c = 25;
							}
							if (cells[i][j].getRightSide() == 0) {

								c = 28;
							}
							if (cells[i][j].getLeftSide() == 0) {
								c = 26;
							}

							

							sourceTiles.getGlyph(c).draw(screen, cells[i][j].getPixelX() + 30, cells[i][j].getPixelY() + 30, 0, false);

							// There is one tile object per shape, shared by every cell of that
							// shape. Restarting it also rewinds any other cell animating the same
							// shape.
							if(sourceTiles.getGlyph(c).isFinished())
							{
								
								cells[i][j].setTurning(false);
								sourceTiles.getGlyph(c).reset();
								musicVolume = 100;
								if(soundMode==1)
								{
								effectPlayer.reset(3);
								effectPlayer.play(3);
								}
								// The board is cleared when targetCount equals matchedCount. The
								// finish sound (1) is played after the tile sound (3).
								if(targetCount==matchedCount)
								{

									if(soundMode==1)
									{
										effectPlayer.reset(1);
										effectPlayer.play(1);
									}
									allCleared = true;
								}
														
							}
						}
							// The chain covers all six pairs of closed sides. A cell with zero or
							// four closed sides matches no branch: it draws nothing and stays
							// turning.
							if(endpoints ==2){
								
								int c = 0;

								if (cells[i][j].getTopSide() == 0 && cells[i][j].getBottomSide() == 0) {

									c = 15;
								}
								else if (cells[i][j].getRightSide() == 0 && cells[i][j].getLeftSide() == 0) {

									c = 16;
								}

								
								else if (cells[i][j].getTopSide() == 0 && cells[i][j].getLeftSide() == 0) {

									c = 19;
								}
								else if (cells[i][j].getTopSide() == 0 && cells[i][j].getRightSide() == 0) {

									c = 20;
								}

								else if (cells[i][j].getBottomSide() == 0 && cells[i][j].getLeftSide() == 0) {
									c = 18;
								}
								else if (cells[i][j].getBottomSide() == 0 && cells[i][j].getRightSide() == 0 ) {
									c = 17;
								}
								
								
							
								sourceTiles.getGlyph(c).draw(screen, cells[i][j].getPixelX() + 30, cells[i][j].getPixelY() + 30, 0, false);
								if(sourceTiles.getGlyph(c).isFinished())
								{
									cells[i][j].setTurning(false);
									sourceTiles.getGlyph(c).reset();
									musicVolume = 100;
									if(soundMode==1)
									{
									effectPlayer.reset(3);
									effectPlayer.play(3);
									}
									if(targetCount==matchedCount)
									{	
										if(soundMode==1)
										{
											effectPlayer.reset(1);
											effectPlayer.play(1);
										}
										allCleared = true;
									}
																		
								}
							}
							
							if(endpoints ==3){
								
								int c = 0;

								// With three closed sides the tile is picked by the one side equal
								// to 1. If the open side holds another value, c stays 0.
								if (cells[i][j].getTopSide() == 1) {

									c = 21;
								}
								 if (cells[i][j].getBottomSide() == 1) {

									c = 23;
								}
								 if (cells[i][j].getRightSide() == 1) {

									c = 22;
								}
								 if (cells[i][j].getLeftSide() == 1) {
									c = 24;
								}

								

								sourceTiles.getGlyph(c).draw(screen, cells[i][j].getPixelX() + 30, cells[i][j].getPixelY() + 30, 0, false);


								if(sourceTiles.getGlyph(c).isFinished())
								{
									cells[i][j].setTurning(false);
									sourceTiles.getGlyph(c).reset();
									musicVolume = 100;
									if(soundMode==1)
									{
									effectPlayer.reset(3);
									effectPlayer.play(3);
									}
									if(targetCount==matchedCount)
									{
										if(soundMode==1)
										{
											effectPlayer.reset(1);
											effectPlayer.play(1);
										}
										allCleared = true;
									}
																		
								}
							
						}
							
							
							break;
							case 2:
								// Phases 1 to 3 map to frames 0 to 2 and phase 0 maps to frame 3.
								// Any other phase keeps its raw value from above. frm%2 then
								// alternates between sprites 21 and 22.
								if(cells[i][j].getPhase()>0&&cells[i][j].getPhase()<4)
									frm=cells[i][j].getPhase()-1;
								if(cells[i][j].getPhase()==0)
									frm=3;

								cells[i][j].getGlyphs().getGlyph(21 + (frm%2)).draw(screen,
										cells[i][j].getPixelX() + 30,
										cells[i][j].getPixelY() + 30, 0, false);
								
								if(cells[i][j].getGlyphs().getGlyph(21+(frm%2)).isFinished())
								{
									cells[i][j].setTurning(false);
									cells[i][j].getGlyphs().getGlyph(21 + (frm%2)).reset();
									
									
									// allCleared is read before the matched-count test below,
									// so the tile that clears the board does not request the re-trace
									// itself. Only a later finished type 2 cell does.
									if(allCleared)
										retracePending=true;
									musicVolume = 100;
									if(soundMode==1)
									{
									effectPlayer.reset(3);
									effectPlayer.play(3);
									}
									if(targetCount==matchedCount)
									{
										if(soundMode==1)
										{
											effectPlayer.reset(1);
											effectPlayer.play(1);
										}
										allCleared = true;
									}
																		
								}

								break;

								case 3:
									if(cells[i][j].getPhase()>0&&cells[i][j].getPhase()<4)
										frm=cells[i][j].getPhase()-1;
									if(cells[i][j].getPhase()==0)
										frm=3;
									
									cells[i][j].getGlyphs().getGlyph(23 + frm).draw(screen,
											cells[i][j].getPixelX() + 30,
											cells[i][j].getPixelY() + 30, 0, false);
									
									if(cells[i][j].getGlyphs().getGlyph(23+frm).isFinished())
									{
										cells[i][j].setTurning(false);
										cells[i][j].getGlyphs().getGlyph(23 + frm).reset();
										
										musicVolume = 100;
										if(soundMode==1)
										{
											effectPlayer.reset(3);
											effectPlayer.play(3);
											}
										if(targetCount==matchedCount)
										{
											if(soundMode==1)
											{
												effectPlayer.reset(1);
												effectPlayer.play(1);
											}
											allCleared = true;
										}
																			
									}

									break;
	case 4:
									
		if(cells[i][j].getPhase()>0&&cells[i][j].getPhase()<4)
			frm=cells[i][j].getPhase()-1;
		if(cells[i][j].getPhase()==0)
			frm=3;

		cells[i][j].getGlyphs().getGlyph(27 + frm).draw(screen,
				cells[i][j].getPixelX() + 30,
				cells[i][j].getPixelY() + 30, 0, false);
		if(cells[i][j].getGlyphs().getGlyph(27+frm).isFinished())
		{
			
			cells[i][j].setTurning(false);
			cells[i][j].getGlyphs().getGlyph(27 + frm).reset();
			
			musicVolume = 100;
			if(soundMode==1)
			{
				effectPlayer.reset(3);
				effectPlayer.play(3);
				}
			if(targetCount==matchedCount)
			{
				if(soundMode==1)
				{
					effectPlayer.reset(1);
					effectPlayer.play(1);
				}
				allCleared = true;
			}
											
		}
		break;
								case 5:
										// This case uses getNextPhase instead of getPhase, with
										// the same 1 to 3 and 0 mapping.
										if(cells[i][j].getNextPhase()>0&&cells[i][j].getNextPhase()<4)
											frm=cells[i][j].getNextPhase()-1;
										if(cells[i][j].getNextPhase()==0)
											frm=3;
									
										// Frame 15 of destinationFrames is drawn under the cell's
										// own sprite. It is rewound when that sprite finishes.
										destinationFrames.getGlyph(15)
										.draw(screen, cells[i][j].getPixelX() + 30, cells[i][j].getPixelY() + 30, 0, false);

										
										cells[i][j].getGlyphs().getGlyph(25 + frm).draw(screen,
												cells[i][j].getPixelX() + 30,
												cells[i][j].getPixelY() + 30, 0, false);
										
										if(cells[i][j].getGlyphs().getGlyph(25+frm).isFinished())
										{	cells[i][j].setTurning(false);
										destinationFrames.getGlyph(15).reset();
										
											cells[i][j].getGlyphs().getGlyph(25 + frm).reset();
											
											musicVolume = 100;
											if(soundMode==1)
											{
												effectPlayer.reset(3);
												effectPlayer.play(3);
												}
											if(targetCount==matchedCount)
											{
												if(soundMode==1)
												{
													effectPlayer.reset(1);
													effectPlayer.play(1);
												}
												allCleared = true;
											}
																				
										}

										break;

	case 12:
		if(cells[i][j].getPhase()>0&&cells[i][j].getPhase()<4)
			frm=cells[i][j].getPhase()-1;
		if(cells[i][j].getPhase()==0)
			frm=3;

		destinationFrames.getGlyph(15)
		.draw(screen, cells[i][j].getPixelX() + 30, cells[i][j].getPixelY() + 30, 0, false);


		cells[i][j].getGlyphs().getGlyph(15 + frm%2).draw(screen,
				cells[i][j].getPixelX() + 30,
				cells[i][j].getPixelY() + 30, 0, false);
		
		if(cells[i][j].getGlyphs().getGlyph(15+frm%2).isFinished())
		{	cells[i][j].setTurning(false);
		
			cells[i][j].getGlyphs().getGlyph(15 + frm%2).reset();
			destinationFrames.getGlyph(15).reset();
			
			musicVolume = 100;
			if(soundMode==1)
			{
				effectPlayer.reset(3);
				effectPlayer.play(3);
				}
			if(targetCount==matchedCount)
			{
				if(soundMode==1)
				{
					effectPlayer.reset(1);
					effectPlayer.play(1);
				}
				allCleared = true;
			}
											
		}
		break;
							case 13:
								if(cells[i][j].getPhase()>0&&cells[i][j].getPhase()<4)
									frm=cells[i][j].getPhase()-1;
								if(cells[i][j].getPhase()==0)
									frm=3;

								destinationFrames.getGlyph(15)
								.draw(screen, cells[i][j].getPixelX() + 30, cells[i][j].getPixelY() + 30, 0, false);

								
								cells[i][j].getGlyphs().getGlyph(17 + frm).draw(screen,
										cells[i][j].getPixelX() + 30,
										cells[i][j].getPixelY() + 30, 0, false);
								if(cells[i][j].getGlyphs().getGlyph(17+frm).isFinished())
								{
									cells[i][j].setTurning(false);
									
									cells[i][j].getGlyphs().getGlyph(17+frm).reset();
									destinationFrames.getGlyph(15).reset();
									
									musicVolume = 100;
									if(soundMode==1)
									{
										effectPlayer.reset(3);
										effectPlayer.play(3);
										}
									if(targetCount==matchedCount)
									{
										if(soundMode==1)
										{
											effectPlayer.reset(1);
											effectPlayer.play(1);
										}
										allCleared = true;
									}
																		
								}

								
								break;
							case 14:
								if(cells[i][j].getPhase()>0&&cells[i][j].getPhase()<4)
									frm=cells[i][j].getPhase()-1;
								if(cells[i][j].getPhase()==0)
									frm=3;
								destinationFrames.getGlyph(15)
								.draw(screen, cells[i][j].getPixelX() + 30, cells[i][j].getPixelY() + 30, 0, false);
								

								
								cells[i][j].getGlyphs().getGlyph(21 + frm).draw(screen,
										cells[i][j].getPixelX() + 30,
										cells[i][j].getPixelY() + 30, 0, false);
								
								if(cells[i][j].getGlyphs().getGlyph(21+frm).isFinished())
								{
									cells[i][j].setTurning(false);
									destinationFrames.getGlyph(15).reset();
									
									cells[i][j].getGlyphs().getGlyph(21 + frm).reset();
									musicVolume = 100;
									if(soundMode==1)
									{
										effectPlayer.reset(3);
										effectPlayer.play(3);
										}
									if(targetCount==matchedCount)
									{
										if(soundMode==1)
										{
											effectPlayer.reset(1);
											effectPlayer.play(1);
										}
										allCleared = true;
									}
																		
								}

								break;

								
							case 16:
											if(cells[i][j].getPhase()>0&&cells[i][j].getPhase()<4)
												frm=cells[i][j].getPhase()-1;
											if(cells[i][j].getPhase()==0)
												frm=3;
									
											destinationFrames.getGlyph(15)
											.draw(screen, cells[i][j].getPixelX() + 30, cells[i][j].getPixelY() + 30, 0, false);

											
											cells[i][j].getGlyphs().getGlyph(29 + 0).draw(screen,
													cells[i][j].getPixelX() + 30,
													cells[i][j].getPixelY() + 30, 0, false);
											if(cells[i][j].getGlyphs().getGlyph(29+0).isFinished())
											{
												cells[i][j].setTurning(false);
												destinationFrames.getGlyph(15).reset();
												
												cells[i][j].getGlyphs().getGlyph(29 + 0).reset();
												
												musicVolume = 100;
												if(soundMode==1)
												{
													effectPlayer.reset(3);
													effectPlayer.play(3);
													}
												if(targetCount==matchedCount)
												{
													if(soundMode==1)
													{
														effectPlayer.reset(1);
														effectPlayer.play(1);
													}
													allCleared = true;
												}
																					
											}

											break;
							default:
								break;

							}
					}
				}
			}
		}

	} /* end of function drawScene */

	/** Advance board flow and update match counts. */
	private void renderBoard(final Graphics g, final boolean dryRun)
	{
		// Every flag is cleared before the walk so counts and power come only from this pass; a
		// cell still counted from an earlier pass would never be counted again.
		matchedCount = 0;
		for (int i = 0; i < rows; i++)
		{
			for (int j = 0; j < cols; j++)
			{
				cells[i][j].setPowered(false);
				cells[i][j].setCounted(false);
				cells[i][j].setFedFromTop(false);
				cells[i][j].setFedFromBottom(false);
				cells[i][j].setFedFromLeft(false);
				cells[i][j].setFedFromRight(false);
			}
		}

		// sourceRow and sourceCol hold the source cell (set in loadLevel), so the
		// arguments line up with (i, j).
		propagateFlow(g, cells[sourceRow][sourceCol], sourceRow, sourceCol, dryRun);
		// A dry run never triggers completion; it only fills cellState.
		if (!dryRun && targetCount == matchedCount)
		{
			circuitClosed = true;
			new StopTask(this).start();
		}

	}

	/** Spread flow from the source into neighbor cells. */
	private void propagateFlow(final Graphics g, final Tetromino source, final int i, final int j, final boolean dryRun)
	{
		// Recursion stops as soon as every target has been counted, so cells beyond that point
		// stay unpowered for this pass.
		if(matchedCount < targetCount)
		{
			source.setPowered(true);

			if (!dryRun && !source.isEverPowered())
			{
				source.setLightingUp(true);
				source.setEverPowered(true);
			}

			// Integer division maps 10-19 to 1, so any type in that range takes the pin branches
			// below.
			int kind = source.getKind()/10; // types 10-19 are pins
			// count the cells that must be reached
			if ((source.getKind() == 5 || kind == 1) && source.isPowered())
			{
				if(kind == 1)
				{
					if(!source.isCounted())
					{
						matchedCount++;
						source.setCounted(true);
					}
				}
				else
				{
					// Type 5 has no counted check; it relies on the powered check that keeps a
					// non-pin cell from being entered twice.
					matchedCount++;
				}
			}
			// In a dry run the source is state 2, and only a state-2 cell marks an unmarked
			// neighbor as 1.
			if(dryRun && cells[i][j].getKind() == 1)
			{
				cellState[i][j] = 2;
			}
			// up
			if (i - 1 >= 0) 
			{
				int neighborKind = cells[i-1][j].getKind()/10;

				// Pins are powered and counted but never recursed into, so flow does not continue
				// through them.
				if(neighborKind == 1)
				{
					// The outcome depends on which neighbors are already powered, so it varies
					// with the order in which cells are visited.
					if (canFlowInto(cells[i - 1][j], i - 1, j, dryRun))
					{
						// in a dry run, mark the neighbor as reachable from the source
						if(dryRun && cellState[i][j] == 2 && cellState[i - 1][j] == 0)
						{
							cellState[i-1][j] = 1;
						}
						// count the cells that must be reached
						if(!cells[i - 1][j].isCounted())
						{							
							matchedCount++;
							cells[i - 1][j].setCounted(true);
						}
						if (!dryRun && !cells[i - 1][j].isEverPowered()){
							cells[i-1][j].setLightingUp(true);
							cells[i - 1][j].setEverPowered(true);
						}
						cells[i - 1][j].setPowered(true);
					}else{
						// A failed check clears power set by an earlier side, but the counted flag
						// and matchedCount stay as they were.
						cells[i - 1][j].setPowered(false);
					}
				}
				else
					if(!cells[i - 1][j].isPowered())
					{
						// A side value of 0 is open; flow needs the open side of this cell to face
						// an open side of the neighbor.
						if (source.getTopSide() == 0
								&& cells[i][j].isPowered() 
								&& cells[i - 1][j].getBottomSide() == 0)
						{
							cells[i - 1][j].setFedFromBottom(true);							
							// in a dry run, mark the neighbor as reachable from the source
							if(dryRun && cellState[i][j] == 2 && cellState[i - 1][j] == 0)
							{
								cellState[i-1][j] = 1;
							}
							propagateFlow(g, cells[i - 1][j], i - 1, j, dryRun);
						} 
						else 
						{				
							cells[i - 1][j].setPowered(false);
						}						
					}
			}

			// down
			if (i + 1 < rows) 
			{
				int neighborKind = cells[i+1][j].getKind()/10;

				if(neighborKind == 1)
				{
					if (canFlowInto(cells[i + 1][j], i + 1, j, dryRun))
					{
						// in a dry run, mark the neighbor as reachable from the source
						if(dryRun && cellState[i][j] == 2 && cellState[i + 1][j] == 0)
						{
							cellState[i+1][j] = 1;
						}
						// count the cells that must be reached
						if(!cells[i+1][j].isCounted())
						{
							matchedCount++;
							cells[i+1][j].setCounted(true);
						}
						if (!dryRun && !cells[i + 1][j].isEverPowered()){
							cells[i+1][j].setLightingUp(true);
							cells[i + 1][j].setEverPowered(true);
						}		
						cells[i + 1][j].setPowered(true);
					}
					else
					{
						cells[i + 1][j].setPowered(false);
					}
				}
				else
					if(!cells[i + 1][j].isPowered())
					{
						if (source.getBottomSide() == 0
								&& cells[i][j].isPowered() 
								&& cells[i + 1][j].getTopSide() == 0)
						{
							cells[i + 1][j].setFedFromTop(true);							
							// in a dry run, mark the neighbor as reachable from the source
							if(dryRun && cellState[i][j] == 2 && cellState[i + 1][j] == 0)
							{
								cellState[i+1][j] = 1;
							}
							propagateFlow(g, cells[i + 1][j], i + 1, j, dryRun);
						} 
						else 
						{
							cells[i + 1][j].setPowered(false);
						}
					}
			}

			// left
			if (j - 1 >= 0) 
			{
				int neighborKind = cells[i][j - 1].getKind()/10;

				if(neighborKind == 1)
				{
					if (canFlowInto(cells[i][j - 1], i, j - 1, dryRun))
					{
						// in a dry run, mark the neighbor as reachable from the source
						if(dryRun && cellState[i][j] == 2 && cellState[i][j - 1] == 0)
						{
							cellState[i][j-1] = 1;
						}
						// count the cells that must be reached
						if(!cells[i][j - 1].isCounted())
						{
							matchedCount++;
							cells[i][j - 1].setCounted(true);
						}
						if (!dryRun && !cells[i][j - 1].isEverPowered())
						{
							cells[i][j - 1].setLightingUp(true);
							cells[i][j - 1].setEverPowered(true);
						}		
						cells[i][j - 1].setPowered(true);
					}
					else 
					{
						cells[i][j - 1].setPowered(false);
					}
				}
				else
					if(!cells[i][j - 1].isPowered())
					{
						if (source.getLeftSide() == 0
								&& cells[i][j].isPowered() 
								&& cells[i][j - 1].getRightSide()== 0)
						{
							cells[i][j - 1].setFedFromRight(true);							
							// in a dry run, mark the neighbor as reachable from the source
							if(dryRun && cellState[i][j] == 2 && cellState[i][j - 1] == 0)
							{
								cellState[i][j-1] = 1;
							}
							propagateFlow(g, cells[i][j - 1], i, j - 1, dryRun);
						} 
						else 
						{				
							cells[i][j - 1].setPowered(false);
						}
					}
			}

			// right
			if (j + 1 < cols) 
			{
				int neighborKind = cells[i][j + 1].getKind()/10;

				if(neighborKind == 1)
				{
					if (canFlowInto(cells[i][j + 1], i, j + 1, dryRun))
					{
						// in a dry run, mark the neighbor as reachable from the source
						if(dryRun && cellState[i][j] == 2 && cellState[i][j + 1] == 0)
						{
							cellState[i][j+1] = 1;
						}
						// count the cells that must be reached
						if(!cells[i][j + 1].isCounted())
						{
							matchedCount++;
							cells[i][j + 1].setCounted(true);
						}
						if (!dryRun && !cells[i][j + 1].isEverPowered())
						{
							cells[i][j + 1].setLightingUp(true);
							cells[i][j + 1].setEverPowered(true);
						}		
						cells[i][j + 1].setPowered(true);
					}
					else
					{
						cells[i][j + 1].setPowered(false);
					}
				}
				else
					if(!cells[i][j + 1].isPowered())
					{
						if (source.getRightSide() == 0
								&& cells[i][j].isPowered() 
								&& cells[i][j + 1].getLeftSide() == 0)
						{
							cells[i][j + 1].setFedFromLeft(true);							
							// in a dry run, mark the neighbor as reachable from the source
							if(dryRun && cellState[i][j] == 2 && cellState[i][j + 1] == 0)
							{
								cellState[i][j+1] = 1;
							}
							propagateFlow(g, cells[i][j + 1], i, j + 1, dryRun);
						} 
						else 
						{
							cells[i][j + 1].setPowered(false);
						}
					}
			}
		}
	}

	/** Return true when neighbor flow permits entering this cell. */
	private boolean canFlowInto(final Tetromino cell, final int i, final int j, final boolean dryRun)
	{
		// Each flag means that side is satisfied: either the side is 1, or it is 0 and the facing
		// neighbor is powered with an open side.
		boolean up = false, down = false, left = false, right = false;		

		try 
		{
			if (i - 1 >= 0) 
			{
				if(cell.getTopSide() == 1)
				{
					up = true;
				}
				else
					if(cell.getTopSide() == 0)
					{
						if(cells[i - 1][j].getBottomSide() == 0)
						{
							if((cells[i - 1][j].isPowered()))
							{
								// In a dry run the neighbor must also be state 2; a neighbor
								// marked only 1 does not satisfy the side.
								if(dryRun && cellState[i-1][j] == 2)
									up = true;
								else
									if(!dryRun)
										up = true;
							}
						}
					}
			}
			else
			{
				// On the board edge only a side of 1 is satisfied, since there is no neighbor to
				// feed it.
				if(cell.getTopSide() == 1)
				{
					up = true;
				}
			}
		} 
		catch (Exception e){}

		try 
		{
			if (i + 1 < rows) 
			{
				if(cell.getBottomSide() == 1)
				{
					down = true;
				}
				else
					if(cell.getBottomSide() == 0)
					{
						if(cells[i + 1][j].getTopSide() == 0)
						{
							if((cells[i + 1][j].isPowered()))
							{
								if(dryRun && cellState[i+1][j] == 2)
									down = true;
								else
									if(!dryRun)
										down = true;
							}
						}
					}
			}
			else
			{
				if(cell.getBottomSide() == 1)
				{
					down = true;
				}
			}
		} 
		catch (Exception e){}

		try 
		{
			if (j - 1 >= 0) 
			{
				if(cell.getLeftSide() == 1)
				{
					left = true;
				}
				else
					if(cell.getLeftSide() == 0)
					{
						if(cells[i][j - 1].getRightSide() == 0)
						{
							if((cells[i][j - 1].isPowered()))
							{
								if(dryRun && cellState[i][j-1] == 2)
									left = true;
								else
									if(!dryRun)
										left = true;
							}
						}
					}
			}
			else
			{
				if(cell.getLeftSide() == 1)
				{
					left = true;
				}
			}
		} 
		catch (Exception e){}

		try 
		{
			if (j + 1 < cols) 
			{
				if(cell.getRightSide() == 1)
				{
					right = true;
				}
				else
					if(cell.getRightSide() == 0)
					{
						if(cells[i][j + 1].getLeftSide() == 0)
						{
							if((cells[i][j + 1].isPowered()))
							{
								if(dryRun && cellState[i][j+1] == 2)
									right = true;
								else
									if(!dryRun)
										right = true;
							}
						}
					}
			}
			else
			{
				if(cell.getRightSide() == 1)
				{
					right = true;
				}
			}
		} 
		catch (Exception e){}

		// Every type returns the same result: all four sides must be satisfied.
		if (cell.getKind() == 13)
		{
			if (up && down && left && right)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if (cell.getKind() == 12)
		{
			if (up && down && left && right)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if (cell.getKind() == 16)
		{
			if (up && down && left && right)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			if (up && down && left && right)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/** Create a loader thread for the selected level. */
	private void startLoadThread()
	{
		// Set before the thread starts, so the flag is already up when the task runs.
		busy = true;
		new CommitTask(this).start();			
	}

	/** Load level data and initialize level resources. */
	private void loadLevel ()
	{
		// Reset here because it is incremented once per target cell during the grid scan.
		targetCount = 0;
		completionSoundPlayed = false;	
		failSoundPlayed = false;
		lowTimeSoundPending = true;

		try
		{
			int style = RandomUtil.nextInt(0, 3);

			// Reset before the switch; a style outside 0-2 leaves these three sheets reset with
			// nothing loaded.
			sourceSheet.reset();
			focusSheet.reset();
			destinationSheet.reset();

			switch (style) {
			case 0:
			{				
				//[GFX]sourcegt
				sourceSheet.load(FontData.readResource("/sourcegt01.GT"), true);
				//[GFX]bluetilefocus
				focusSheet.load(FontData.readResource("/bluetilefocus.GT"), true);
				sourceTiles = new GlyphTable(sourceSheet);
				focusFrames = new GlyphTable(focusSheet);

				//[GFX]destinationgt
				destinationSheet.load(FontData.readResource("/destinationgt01.GT"), true);
				destinationFrames = new GlyphTable(destinationSheet);

				// Each style sets its own three color arrays alongside the matching sprite sheets.
				barRed[0] = 1; barRed[1] = 2; barRed[2] = 1;
				barGreen[0] = 23; barGreen[1] = 137; barGreen[2] = 246;

				barBlue[0] = 255; barBlue[1] = 254; barBlue[2] = 247;
			}
			break;

			case 1:
			{
				barRed[0] = 169; barRed[1] = 185; barRed[2] = 255;
				barGreen[0] = 0; barGreen[1] = 0; barGreen[2] = 22;

				barBlue[0] = 0; barBlue[1] = 0; barBlue[2] = 1;				

				//[GFX]sourcegt
				sourceSheet.load(FontData.readResource("/sourcegt02.GT"), true);
				//[GFX]redtilefocus
				focusSheet.load(FontData.readResource("/redtilefocus.GT"), true);
				sourceTiles = new GlyphTable(sourceSheet);
				focusFrames = new GlyphTable(focusSheet);

				//[GFX]destinationgt
				destinationSheet.load(FontData.readResource("/destinationgt02.GT"), true);
				destinationFrames = new GlyphTable(destinationSheet);
			}
			break;

			case 2:
			{
				barRed[0] = 87; barRed[1] = 180; barRed[2] = 215;
				barGreen[0] = 0; barGreen[1] = 0; barGreen[2] = 4;

				barBlue[0] = 144; barBlue[1] = 228; barBlue[2] = 253;				

				//[GFX]sourcegt
				sourceSheet.load(FontData.readResource("/sourcegt03.GT"), true);
				//[GFX]purpletilefocus
				focusSheet.load(FontData.readResource("/purpletilefocus.GT"), true);
				sourceTiles = new GlyphTable(sourceSheet);
				focusFrames = new GlyphTable(focusSheet);

				//[GFX]destinationgt
				destinationSheet.load(FontData.readResource("/destinationgt03.GT"), true);
				destinationFrames = new GlyphTable(destinationSheet);
			}
			break;

			default:
				break;
			}

			shapeSheet = new FontData();
			shapeSheet.load(FontData.readResource("/shapegt.GT"), true);
			new AnimatedSprite(shapeSheet, 10);
			shapeFrames = new GlyphTable(shapeSheet);

			coverSheet = new FontData();
			// [GFX]covergt	
			coverSheet.load(FontData.readResource("/covergt01.GT"), true);

			// Calls isFinished on destination frames 16 to 30, fifteen in all.
			for(int i = 16; i < 31; i++)	
				destinationFrames.getGlyph(i).isFinished();					

			rows = Layout.gridSize[0];
			cols = Layout.gridSize[1];
			// Centers the grid of 60-pixel cells; a width of 240 with 3 columns gives (240 - 180)
			// / 2 = 30, so column 0 starts at x = 30.
			boardX = (getWidth() - cols * 60)/2;
			getHeight();

			cells = new Tetromino[rows][cols]; 
			cellState = new int[rows][cols];
			targetSoundPlayed = new byte[rows][cols];
			for (int i = 0; i < rows; i++)
			{
				for (int j = 0; j < cols; j++)
				{
					targetSoundPlayed[i][j] = 0;					
					byte nr;
					if(tutorialActive)
					{
						nr = LevelData.tutorialGrid[i][j];
					}
					else
						if(timeHuntMode)
						{
							// levelIndex is 1-based; level 1 reads index 0.
							nr = LevelData.timeHuntGrids[levelIndex-1][i][j];
						}
						else
						{
							nr = LevelData.storyGrids[levelIndex-1][i][j];
						}

					switch(nr)
					{
					case 0:
					case 2:
					case 3:
					case 4:
						cells[i][j] = new Tetromino(nr, shapeFrames);
						break;
					case 1:
						cells[i][j] = new Tetromino(nr, null);
						break;
					case 5:
					case 12:
					case 13:
					case 14:
					case 16:
					{
						cells[i][j] = new Tetromino(nr, new GlyphTable(coverSheet));
					}
					break;
					// Any other code leaves the cell null; the getKind call below then throws and
					// the catch ends the load with the board half built.
					default:
						break;
					}

					cellState[i][j] = 0;					

					if(cells[i][j].getKind() == 1)
						cellState[i][j] = 2;

					cells[i][j].setPixelX(j * 60 + boardX);
					cells[i][j].setPixelY(i * 60 + Layout.boardTop);

					// the source cell takes its sides from the level data
					if(cells[i][j].getKind() == 1)
					{
						// Only hard mode without the tutorial board uses the hard side table; the tutorial
						// board takes the normal table.
						if(timeHuntMode && !tutorialActive)
						{
							// Side table order per level is top, right, bottom, left.
							cells[i][j].setTopSide(LevelData.timeHuntSourceSides[levelIndex-1][0]);
							cells[i][j].setBottomSide(LevelData.timeHuntSourceSides[levelIndex-1][1]);
							cells[i][j].setLeftSide(LevelData.timeHuntSourceSides[levelIndex-1][2]);
							cells[i][j].setRightSide(LevelData.timeHuntSourceSides[levelIndex-1][3]);
						}
						else
						{
							cells[i][j].setTopSide(LevelData.storySourceSides[levelIndex-1][0]);
							cells[i][j].setBottomSide(LevelData.storySourceSides[levelIndex-1][1]);
							cells[i][j].setLeftSide(LevelData.storySourceSides[levelIndex-1][2]);
							cells[i][j].setRightSide(LevelData.storySourceSides[levelIndex-1][3]);
						}
						// Records row and column of the source; if a level has several type-1
						// cells, the last one in scan order wins.
						sourceRow = i; 
						sourceCol = j;
					}

					// targetCount counts the cells that must be reached; renderBoard compares
					// matchedCount against it.
					if(cells[i][j].getKind() == 5 || cells[i][j].getKind()/10 == 1)
					{
						targetCount++;	
					}

					if(cells[i][j].getKind() != 0)
					{
						filledCount++;
					}					
				}
			}
		}
		catch (Exception e) 
		{}
	}	

    /**
     * Draws one page per zone, each shifted right by getWidth() * page and left by Layout.scrollOffset.
     * With width 240 and scrollOffset 480, page 2 sits at offset 0 and fills the screen. Nothing is
     * drawn while screenReady is set, but continueLocked is still cleared at the end.
     */
    private void drawZones(Graphics graphics)
    {
        getWidth();
        getHeight();

        if (!screenReady)
        {
            if (!inTransition)
            {
                updateTransition();

                int zone = 0;
                byte pageCount;
                if (timeHuntMode)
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
                    int cornerFrame = menuTiles.getGlyph(7).getFrameId();
                    int frameWidth = menuSheet.frameWidth(cornerFrame);
                    int top = Layout.topMargin;
                    int cornerFrame2 = menuTiles.getGlyph(7).getFrameId();
                    // Sprites are placed by their centres. With a corner height of 20 and an edge
                    // height of 16, the pieces centre at top + 10, 28, 44 and 62. Two edge pieces
                    // are stacked between the top and bottom corners.
                    int cornerY = top + (menuSheet.frameHeight(cornerFrame2) >> 1);
                    menuTiles.getGlyph(7)
                            .draw(graphics, (getWidth() >> 1) - (frameWidth >> 1) + getWidth() * page - (int) Layout.scrollOffset, cornerY,
                            0, false);
                    menuTiles.getGlyph(7)
                            .draw(graphics, (getWidth() >> 1) + (frameWidth >> 1) + getWidth() * page - (int) Layout.scrollOffset, cornerY,
                            1, false);
                    int edgeY1 = Layout.topMargin + menuSheet.frameHeight(cornerFrame2) + (menuSheet.frameHeight(menuTiles.getGlyph(26).getFrameId()) >> 1);
                    menuTiles.getGlyph(26)
                            .draw(graphics, (getWidth() >> 1) - (frameWidth >> 1) + getWidth() * page - (int) Layout.scrollOffset, edgeY1,
                            0, false);
                    menuTiles.getGlyph(26)
                            .draw(graphics, (getWidth() >> 1) + (frameWidth >> 1) + getWidth() * page - (int) Layout.scrollOffset, edgeY1,
                            1, false);
                    int edgeY2 = Layout.topMargin + menuSheet.frameHeight(cornerFrame2) + (menuSheet.frameHeight(menuTiles.getGlyph(26).getFrameId()) >> 1) * 3;
                    menuTiles.getGlyph(26)
                            .draw(graphics, (getWidth() >> 1) - (frameWidth >> 1) + getWidth() * page - (int) Layout.scrollOffset, edgeY2,
                            0, false);
                    menuTiles.getGlyph(26)
                            .draw(graphics, (getWidth() >> 1) + (frameWidth >> 1) + getWidth() * page - (int) Layout.scrollOffset, edgeY2,
                            1, false);
                    int bottomY = Layout.topMargin + (menuSheet.frameHeight(cornerFrame2) >> 1) * 3 + (menuSheet.frameHeight(menuTiles.getGlyph(26).getFrameId()) << 1);
                    menuTiles.getGlyph(7)
                            .draw(graphics, (getWidth() >> 1) - (frameWidth >> 1) + getWidth() * page - (int) Layout.scrollOffset, bottomY,
                            2, false);
                    menuTiles.getGlyph(7)
                            .draw(graphics, (getWidth() >> 1) + (frameWidth >> 1) + getWidth() * page - (int) Layout.scrollOffset, bottomY,
                            3, false);
                    int titleY = Layout.topMargin + (menuSheet.frameHeight(menuTiles.getGlyph(17).getFrameId()) >> 1);
                    menuTiles.getGlyph(17)
                            .draw(graphics, (getWidth() >> 1) + getWidth() * page - (int) Layout.scrollOffset, titleY, 0, false);
                    int lineHeight = titleFont.getLineHeight();
                    int titleHeight = titleFont.stringWidth(new StringBuffer().append("ZONE 0").append(zoneIndex + 1).toString());
                    titleFont.drawString(graphics, new StringBuffer().append("ZONE 0").append(zone + 1).toString(),
                            (getWidth() >> 1) + getWidth() * page - (int) Layout.scrollOffset, titleY - (titleHeight >> 1), 1);
                    if (headerFocused)
                    {
                        shadowFont.drawString(graphics, new StringBuffer().append("ZONE 0").append(zone + 1).toString(),
                                (getWidth() >> 1) + getWidth() * page - (int) Layout.scrollOffset, titleY - (titleHeight >> 1), 1);
                    }
                    int titleWidth = menuSheet.frameWidth(menuTiles.getGlyph(17).getFrameId());
                    int arrowWidth = menuSheet.frameWidth(menuTiles.getGlyph(19).getFrameId());
                    // arrowFrameWidth and arrowFrameHeight are overwritten here with the arrow frame's width and
                    // height on every page.
                    arrowFrameWidth = menuSheet.frameWidth(menuTiles.getGlyph(19).getFrameId());
                    arrowFrameHeight = menuSheet.frameHeight(menuTiles.getGlyph(19).getFrameId());
                    // These are stored without the page offset or the scroll, so they hold arrow
                    // positions for a page that is centred on screen.
                    arrowPositions[0][0] = (getWidth() >> 1) - (titleWidth >> 1) - (arrowWidth >> 1);
                    arrowPositions[0][1] = titleY;
                    arrowPositions[1][0] = (getWidth() >> 1) + (titleWidth >> 1) + (arrowWidth >> 1);
                    arrowPositions[1][1] = titleY;
                    menuTiles.getGlyph(19)
                            .draw(graphics,
                            (getWidth() >> 1) - (titleWidth >> 1) - (arrowWidth >> 1) + getWidth() * page - (int) Layout.scrollOffset,
                            arrowPositions[0][1], 0, false);
                    menuTiles.getGlyph(18)
                            .draw(graphics,
                            (getWidth() >> 1) + (titleWidth >> 1) + (arrowWidth >> 1) + getWidth() * page - (int) Layout.scrollOffset,
                            arrowPositions[1][1], 0, false);
                    // Overlay arrows: both show on inner zones, only the right one on zone 0, and
                    // only the left one on the last zone.
                    if (zoneIndex > 0 && zoneIndex < pageCount - 1)
                    {
                        menuTiles.getGlyph(21)
                                .draw(graphics,
                                (getWidth() >> 1) - (titleWidth >> 1) - (arrowWidth >> 1) + getWidth() * page - (int) Layout.scrollOffset,
                                arrowPositions[0][1], 0, false);
                        menuTiles.getGlyph(20)
                                .draw(graphics,
                                (getWidth() >> 1) + (titleWidth >> 1) + (arrowWidth >> 1) + getWidth() * page - (int) Layout.scrollOffset,
                                arrowPositions[1][1], 0, false);
                    }
                    else if (zoneIndex == 0)
                    {
                        menuTiles.getGlyph(20)
                                .draw(graphics,
                                (getWidth() >> 1) + (titleWidth >> 1) + (arrowWidth >> 1) + getWidth() * page - (int) Layout.scrollOffset,
                                arrowPositions[1][1], 0, false);
                    }
                    else
                    {
                        menuTiles.getGlyph(21)
                                .draw(graphics,
                                (getWidth() >> 1) - (titleWidth >> 1) - (arrowWidth >> 1) + getWidth() * page - (int) Layout.scrollOffset,
                                arrowPositions[0][1], 0, false);
                    }
                    levelCellWidth = menuSheet.frameWidth(menuTiles.getGlyph(22).getFrameId());
                    levelCellHeight = menuSheet.frameHeight(menuTiles.getGlyph(22).getFrameId());
                    // The column step is half of the cell width plus 6. The grid starts four steps
                    // left of the page centre. With a cell width of 30 the step is 18, so gridX is
                    // the centre minus 72.
                    int gridX = (getWidth() >> 1) - (levelCellWidth + 6 >> 1) * 3 + getWidth() * page - (int) Layout.scrollOffset
                            - (levelCellWidth + 6 >> 1);
                    // Four rows, each the cell height plus 4, are centred on the screen. With a
                    // cell height of 20, gridY is half the height minus 48.
                    int gridY = (getHeight() >> 1) - (levelCellHeight + 4 << 1);
                    int cell = 0;
                    // Cells are placed where the zone grid holds a 1
                    for (int row = 0; row < 4; row++)
                    {
                        for (int col = 0; col < 7; col++)
                        {
                            // At most ten cells fit, because cellPositions and cellFilled hold ten
                            // entries. More than ten 1s in cellLayout would index past both arrays.
                            if (Layout.cellLayout[row][col] == 1)
                            {
                                cellPositions[cell][0] = gridX + col * (levelCellWidth + 6 >> 1);
                                cellPositions[cell][1] = gridY + row * (levelCellHeight + 4);
                                CellMask progress;
                                if (timeHuntMode)
                                {
                                    progress = timeHuntUnlocked;
                                }
                                else
                                {
                                    progress = storyUnlocked;
                                }
                                // Progress keeps ten bits per zone, so cell 3 of the third zone
                                // (zone 2) is bit 23. A set bit draws sprite 22 with the cell
                                // number, and a clear bit draws sprite 23 with no number.
                                if (progress.isSet(cell + zone * 10))
                                {
                                    menuTiles.getGlyph(22)
                                            .draw(graphics, cellPositions[cell][0] + (levelCellWidth >> 1),
                                            cellPositions[cell][1] + (levelCellHeight >> 1), 0, false);
                                    titleFont.drawString(graphics, new StringBuffer().append("").append(cell + 1).toString(),
                                            cellPositions[cell][0] + (levelCellWidth >> 1), cellPositions[cell][1] + (levelCellHeight >> 1) - (lineHeight >> 1),
                                            1);
                                }
                                else
                                {
                                    menuTiles.getGlyph(23)
                                            .draw(graphics, cellPositions[cell][0] + (levelCellWidth >> 1),
                                            cellPositions[cell][1] + (levelCellHeight >> 1), 0, false);
                                }
                                if (cellSelected && cellFilled[cell] && pointerSupported)
                                {
                                    CellMask selectedProgress;
                                    if (timeHuntMode)
                                    {
                                        selectedProgress = timeHuntUnlocked;
                                    }
                                    else
                                    {
                                        selectedProgress = storyUnlocked;
                                    }
                                    // This reads the bit for zoneIndex, the zone being browsed, not for
                                    // the zone being drawn.
                                    if (selectedProgress.isSet(cell + zoneIndex * 10))
                                    {
                                        shadowFont.drawString(graphics, new StringBuffer().append("").append(cell + 1).toString(),
                                                cellPositions[cell][0] + (levelCellWidth >> 1),
                                                cellPositions[cell][1] + (levelCellHeight >> 1) - (lineHeight >> 1), 1);
                                    }
                                }
                                cell++;
                            }
                        }
                    }
                    if (!pointerSupported && !headerFocused)
                    {
                        // levelSlot indexes cellPositions, so it must stay between 0 and the number
                        // of cells placed minus 1.
                        shadowFont.drawString(graphics, new StringBuffer().append("").append(levelSlot + 1).toString(),
                                cellPositions[levelSlot][0] + (levelCellWidth >> 1), cellPositions[levelSlot][1] + (levelCellHeight >> 1) - (lineHeight >> 1), 1);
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

                // On entry to this branch inTransition was set. These checks read it again after
                // drawTransition, so state 6 and the back handling take effect only once it has
                // been cleared.
                if (!inTransition && !continueLocked)
                {
                    Layout.screenState = 6;
                }

                if (backPressed && !inTransition)
                {
                    backPressed = false;
                    // Moves the view one screen width left before switching to state 9.
                    Layout.scrollOffset = -getWidth();
                    Layout.screenState = 9;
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
     * nor inTransition is set.
     */
    protected final void pointerDragged(int x, int y)
    {
        if ((int) Layout.slideRemaining == 0 && !busy && !inTransition)
        {
            switch (Layout.screenState)
            {
                case 4:
                {
                    byte pageCount;

                    if (timeHuntMode)
                    {
                        pageCount = alternatePageCount;
                    }
                    else
                    {
                        pageCount = defaultPageCount;
                    }

                    // Dragging left shows the next zone, dragging right the previous one
                    if (x <= swipeStartX - 30 && (int) Layout.slideRemaining == 0)
                    {
                        // A swipe to the left on the last zone changes nothing.
                        if (zoneIndex < pageCount - 1)
                        {
                            zoneIndex++;
                            // A slideRemaining of one full screen width moves exactly one page. Its
                            // sign gives the direction.
                            Layout.slideRemaining = getWidth();
                            slideStarted = true;

                            if (soundMode == 1)
                            {
                                // Rewinding before playing restarts sound 1 even if it is still
                                // playing.
                                soundPlayer.reset(1);
                                soundPlayer.play(1);
                            }

                            slideDivisor = 3;
                            return;
                        }
                        break;
                    }

                    // A swipe to the right needs at least 30 pixels past swipeStartX and is ignored on
                    // zone 0.
                    if (x >= swipeStartX + 30 && (int) Layout.slideRemaining == 0 && zoneIndex > 0)
                    {
                        zoneIndex--;
                        Layout.slideRemaining = -getWidth();
                        slideStarted = true;

                        if (soundMode == 1)
                        {
                            soundPlayer.reset(1);
                            soundPlayer.play(1);
                        }

                        slideDivisor = 3;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Returns Layout.screenState to lastPaintedState. Music channel 0 resumes only when soundMode is 1, and
     * only for states 3, 7 and the default case; state 5 never resumes it.
     */
    protected final void showNotify()
    {
        inputReady = true;

        switch (lastPaintedState)
        {
            case 3:
                if (soundMode == 1)
                {
                    soundPlayer.resume(0);
                }

                Layout.screenState = lastPaintedState;
                break;
            case 5:
                Layout.screenState = lastPaintedState;
                break;
            case 6:
                if (!tutorialActive)
                {
                    // While circuitClosed is set the state is restored without reloading anything.
                    if (circuitClosed)
                    {
                        Layout.screenState = lastPaintedState;
                        break;
                    }

                    levelClock.update();

                    if (timeHuntMode)
                    {
                        if (!pointerSupported)
                        {
                            // Seconds left on the level clock become an offset from pausedSecondsLeft.
                            // With a limit of 120 and a clock at 1:30, 30 seconds remain, so a
                            // pausedSecondsLeft of 1000 gives 970. levelIndex counts from 1, and a value
                            // of 0 would index at -1.
                            elapsedBonus = pausedSecondsLeft - (LevelData.timeLimitsKeypad[levelIndex - 1] - (levelClock.seconds + levelClock.minutes * 60));
                        }
                        else
                        {
                            elapsedBonus = pausedSecondsLeft - (LevelData.timeLimitsTouch[levelIndex - 1] - (levelClock.seconds + levelClock.minutes * 60));
                        }
                    }

                    // The sheet has to be rebuilt before the GlyphTable and the buttons, because
                    // each of them is built from menuSheet. The frame indices 8 to 11 and 12 to 15
                    // are each used by two buttons.
                    menuSheet = new FontData();
                    menuSheet.load(FontData.readResource("/menugt.GT"), true);
                    menuTiles = new GlyphTable(menuSheet);
                    forwardSprite1 = new AnimatedSprite(menuSheet, 8);
                    forwardSprite2 = new AnimatedSprite(menuSheet, 10);
                    forwardSprite3 = new AnimatedSprite(menuSheet, 9);
                    forwardSprite4 = new AnimatedSprite(menuSheet, 11);
                    forwardSprite5 = new AnimatedSprite(menuSheet, 8);
                    forwardSprite6 = new AnimatedSprite(menuSheet, 10);
                    forwardSprite7 = new AnimatedSprite(menuSheet, 9);
                    forwardSprite8 = new AnimatedSprite(menuSheet, 11);
                    backSprite1 = new AnimatedSprite(menuSheet, 12);
                    backSprite2 = new AnimatedSprite(menuSheet, 14);
                    backSprite3 = new AnimatedSprite(menuSheet, 13);
                    backSprite4 = new AnimatedSprite(menuSheet, 15);
                    backSprite5 = new AnimatedSprite(menuSheet, 12);
                    backSprite6 = new AnimatedSprite(menuSheet, 14);
                    backSprite7 = new AnimatedSprite(menuSheet, 13);
                    backSprite8 = new AnimatedSprite(menuSheet, 15);
                    // After a reload the menu opens in state 5 with pauseMenuIndex back at 0,
                    // whatever lastPaintedState held.
                    Layout.screenState = 5;
                    pauseMenuIndex = 0;
                }
                else
                {
                    // tutorialActive is always true here, so only timeHuntMode decides whether the bonus
                    // is refreshed. Nothing is reloaded on this path.
                    if (tutorialActive && timeHuntMode)
                    {
                        levelClock.update();

                        if (timeHuntMode)
                        {
                            if (!pointerSupported)
                            {
                                elapsedBonus = pausedSecondsLeft - (LevelData.timeLimitsKeypad[levelIndex - 1] - (levelClock.seconds + levelClock.minutes * 60));
                            }
                            else
                            {
                                elapsedBonus = pausedSecondsLeft - (LevelData.timeLimitsTouch[levelIndex - 1] - (levelClock.seconds + levelClock.minutes * 60));
                            }
                        }
                    }

                    Layout.screenState = lastPaintedState;
                }

                break;
            case 7:
                if (soundMode == 1)
                {
                    soundPlayer.resume(0);
                }

                Layout.screenState = lastPaintedState;
                break;
            default:
                Layout.screenState = lastPaintedState;

                if (soundMode == 1)
                {
                    soundPlayer.resume(0);
                }
                break;
        }
    }

    /**
     * Channel 0 is paused whatever soundMode is. showNotify resumes it only when soundMode
     * is 1.
     */
    protected final void hideNotify()
    {
        inputReady = false;
        soundPlayer.pause(0);

        switch (lastPaintedState)
        {
            case 6:
                if (!circuitClosed)
                {
                    // Keeps the last tick in pausedSecondsLeft so that showNotify can work out
                    // elapsedBonus from it. While circuitClosed is set pausedSecondsLeft is left unchanged.
                    pausedSecondsLeft = secondsLeft;
                }
                break;
            default:
                break;
        }
    }

  /**
   * Releases are ignored while a slide is pending, while busy is set or while a transition runs.
   * The closing soft-key checks run even then.
   */
  protected final void pointerReleased(int pointerX, int pointerY)
  {
    if (((int) Layout.slideRemaining == 0) && (!busy) && (!inTransition))
      switch (Layout.screenState)
      {
      case 4:
        byte pageCount;
        if (timeHuntMode)
          pageCount = alternatePageCount;
        else {
          pageCount = defaultPageCount;
        }
        for (int index = 0; index < cellPositions.length; index++)
        {
          // Maps the touch into page coordinates: X minus scrollOffset plus pageCount screen
          // widths. For example, width 240, pageCount 5, scrollOffset 0 and a touch at X 30 gives
          // 1230. A cell counts only if it was marked on press (cellFilled), a cell is selected
          // and pressedZone equals zoneIndex.
          if ((pointerX - Layout.scrollOffset + pageCount * getWidth() > cellPositions[index][0]) && 
            (pointerX - Layout.scrollOffset + pageCount * getWidth() < cellPositions[index][0] + levelCellWidth) && 
            (cellSelected == true) && (pressedZone == zoneIndex) && (cellFilled[index]))
          {
            if ((pointerY > cellPositions[index][1]) && (pointerY < cellPositions[index][1] + levelCellHeight))
            {
              levelLoaded = false;

              // This tests levelIndex as it stood before this tap, not the level being picked.
              if (levelIndex <= 60)
              {
                CellMask layer;
                if (timeHuntMode)
                  layer = timeHuntUnlocked;
                else {
                  layer = storyUnlocked;
                }
                // Each page holds ten cells, so cell 3 on page 2 reads bit 23 of the unlock layer
                // and selects level 24 (levelIndex is 1-based).
                if (layer.isSet(index + zoneIndex * 10))
                {
                  levelIndex = (index + 1 + zoneIndex * 10);
                  deadline = System.currentTimeMillis() + 1000L;

                  inTransition = true;

                  if (!timeHuntMode)
                  {
                    // On the first play in normal mode, the picked level is overridden by level 1
                    // and help flag 1 is set, so this happens only once per mode.
                    if (!helpSeen.isSet(1))
                    {
                      loaded = true;
                      helpSeen.set(1, true);

                      tutorialActive = true;
                      levelIndex = 1;
                      timeHuntMode = false;
                      advancePending = true;
                    }

                  }
                  else if (!helpSeen.isSet(2))
                  {
                    loaded = true;
                    helpSeen.set(2, true);

                    tutorialActive = true;
                    levelIndex = 1;
                    timeHuntMode = true;
                    advancePending = true;
                  }

                  // The music on channel 0 stops before loading starts.
                  soundPlayer.stop(0);

                  startLoadThread();
                }
              }
              // A hit keeps this cell's pressed flag and goes on to check the remaining cells.
              continue;
            }
            // X matched but Y missed, so the press on this cell is dropped.
            cellFilled[index] = false;

            continue;
          }

          cellFilled[index] = false;
        }

        // pressedCell must lie in 0..9, the range of cellFilled.
        cellFilled[pressedCell] = false;
        cellSelected = false;

        // Arrows are hit-tested as boxes arrowFrameWidth wide and arrowFrameHeight tall, centred on each
        // arrow. Index 0 pages back, index 1 pages forward.
        for (int index = 0; index < arrowPositions.length; index++)
        {
          if ((pointerX > arrowPositions[index][0] - (arrowFrameWidth >> 1)) && (pointerX < arrowPositions[index][0] + (arrowFrameWidth >> 1)) && 
            (arrowPressed == true) && (pointerY > arrowPositions[index][1] - (arrowFrameHeight >> 1)) && (pointerY < arrowPositions[index][1] + (arrowFrameHeight >> 1)) && 
            (arrowPressed == true))
          {
            switch (index)
            {
            case 0:
              // Paging back stops at page 0.
              if (zoneIndex > 0)
              {
                zoneIndex = (byte)(zoneIndex - 1);
                // A negative slideRemaining (remaining slide) moves the view back one screen width. slideDivisor 3 holds
                // further paging for a few ticks.
                Layout.slideRemaining = (-getWidth());

                slideStarted = true;

                if (soundMode == 1)
                {
                  soundPlayer.reset(1);
                  soundPlayer.play(1);
                }

                slideDivisor = 3;
              }
              break;
            case 1:
              // The last page is pageCount - 1, so 4 in normal mode and 2 in hard mode.
              if (zoneIndex < pageCount - 1)
              {
                zoneIndex = (byte)(zoneIndex + 1);
                Layout.slideRemaining = getWidth();

                slideStarted = true;

                if (soundMode == 1)
                {
                  soundPlayer.reset(1);
                  soundPlayer.play(1);
                }

                slideDivisor = 3;
              }
              break;
            }

            arrowPressed = false;
          }

        }

        arrowPressed = false;

        // The right soft key is a box softKeyWidth + 5 wide and softKeyHeight + 5 tall, in the
        // bottom-right corner.
        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          // Back is refused while screenReady is set.
          if (!screenReady)
          {
            backPressed = true;

            inTransition = true;
          }

          break;
        } break;
      // Mode choice screen. Button 0 starts normal mode at level 1, button 1 starts hard mode at
      // level 1.
      case 14:
        for (int index = 0; index < buttonPos.length; index++) {
          if ((pointerX > buttonPos[index][0] - (Layout.hitWidth >> 1)) && (pointerX < buttonPos[index][0] + (Layout.hitWidth >> 1)) && 
            (buttonSelected[index] == true))
          {
            // Button hit band runs from half a cell above the centre to one full cell below it.
            if ((pointerY <= buttonPos[index][1] - (Layout.hitHeight >> 1)) || (pointerY >= buttonPos[index][1] + Layout.hitHeight))
            {
              buttonSelected[index] = false;
            }
            else
            {
              inTransition = true;

              transitionBack = false;
              choiceConfirmed = true;

              switch (index)
              {
              case 0:
                tutorialActive = true;
                levelIndex = 1;
                timeHuntMode = false;
                buttonSelected[index] = false;
                choiceConfirmed = false;
                break;
              case 1:
                tutorialActive = true;
                levelIndex = 1;
                timeHuntMode = true;
                buttonSelected[index] = false;
                choiceConfirmed = false;
              }

              // Loading starts for either button, with advancePending set.
              advancePending = true;
              startLoadThread();
              soundPlayer.stop(0);
            }
          } else { buttonSelected[index] = false; }

        }

        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          actionPressed = true;
          transitionBack = true;

          inTransition = true;
        }
        break;
      // Level menu with four buttons. Only button 1 starts a load. Button 3 frees the board sheets
      // and returns to screen 3.
      case 5:
        for (int index = 0; index < pauseMenuPositions.length; index++) {
          if ((pointerX > pauseMenuPositions[index][0] - (Layout.hitWidth >> 1)) && (pointerX < pauseMenuPositions[index][0] + (Layout.hitWidth >> 1)) && 
            (buttonPressed[index] == true))
          {
            if ((pointerY <= pauseMenuPositions[index][1] - (Layout.hitHeight >> 1)) || (pointerY >= pauseMenuPositions[index][1] + Layout.hitHeight))
            {
              buttonPressed[index] = false;
            } else
              switch (index)
              {
              case 0:
                inTransition = true;
                transitionBack = false;
                break;
              case 1:
                inTransition = true;
                transitionBack = false;

                startLoadThread();
                continueLocked = false;
                break;
              case 2:
                inTransition = true;
                transitionBack = false;
                break;
              case 3:
                sourceSheet.reset();
                destinationSheet.reset();
                shapeSheet.reset();
                coverSheet.reset();
                Layout.scrollOffset = 0.0D;

                // When sound is on, channel 0 is rewound, played and looped again for the menu.
                if (soundMode == 1)
                {
                  soundPlayer.reset(0);
                  soundPlayer.play(0);
                  soundPlayer.loop(0);
                }

                arrivalSoundPending = true;
                Layout.screenState = 3;
                buttonPressed[index] = false;
              }
          }
          else {
            buttonPressed[index] = false;
          }

        }

        // The right soft key toggles sound only while soundKeyPressed is set. Turning it on plays effectPlayer sound 3.
        // Turning it off stops nothing here.
        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          if (soundKeyPressed)
          {
            switch (soundMode)
            {
            case 0:
              effectPlayer.play(3);
              soundMode = 1;

              break;
            case 1:
              soundMode = 0;
            }

            soundKeyPressed = false;
          }
        }
        break;
      case 3:
        // Menu buttons react only when menuOffset is 0. Setting it to -5 blocks further taps until
        // it comes back to 0.
        if (menuOffset == 0)
        {
          for (int index = 0; index < buttonPositions.length; index++) {
            if (!buttonTapped[index])
              continue;
            menuReturning = false;

            menuLeaving = true;
            menuOffset = -5;

            if (soundMode == 1)
            {
              soundPlayer.reset(0);
              soundPlayer.play(0);
            }

            if (promoDialog != null)
            {
              // Any open promotion dialog is dropped once a menu button is released.
              promoDialog = null;
            }
          }
        }

        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          // Toggles the menu music on channel 0 and clears soundKeyPressed, so one release toggles once.
          if (soundKeyPressed)
          {
            switch (soundMode)
            {
            case 0:
              soundPlayer.loop(0);

              soundMode = 1;

              break;
            case 1:
              soundPlayer.stop(0);

              soundMode = 0;
            }

            soundKeyPressed = false;
          }
        }
        break;
      // Two buttons only set flags here. The right soft key goes back with a slide to the right.
      case 11:
        for (int index = 0; index < buttonPos.length; index++) {
          if ((pointerX > buttonPos[index][0] - (Layout.hitWidth >> 1)) && (pointerX < buttonPos[index][0] + (Layout.hitWidth >> 1)) && 
            (buttonSelected[index] == true))
          {
            if ((pointerY <= buttonPos[index][1] - (Layout.hitHeight >> 1)) || (pointerY >= buttonPos[index][1] + Layout.hitHeight))
            {
              buttonSelected[index] = false;
            } else
            {
              inTransition = true;

              transitionBack = false;
              choiceConfirmed = true;
            }
          }
          else buttonSelected[index] = false;

        }

        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          backPressed = true;

          if (soundMode == 1)
          {
            soundPlayer.reset(1);
            soundPlayer.play(1);
          }

          Layout.slideRemaining = getWidth();

          slideStarted = true;
        }
        break;
      case 6:
        // Left soft key on the board: if the board is active and loaded, the board sheets are
        // freed, the menu sheet is reloaded and loading restarts.
        if ((pointerX > 0) && (pointerX < Layout.softKeyWidth + 5) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          if ((tutorialActive) && (loaded))
          {
            Layout.screenState = 6;

            soundPlayer.stop(0);
            continueLocked = false;
            drawPending = true;

            tutorialActive = false;
            loaded = false;

            sourceSheet.reset();
            destinationSheet.reset();
            coverSheet.reset();
            shapeSheet.reset();

            menuSheet.load(FontData.readResource("/menugt.GT"), true);

            menuTiles = new GlyphTable(menuSheet);

            startLoadThread();
          }

        }

        // This uses the tighter soft-key box without the 5 px margin. It needs !tutorialActive and
        // the next block needs tutorialActive, so at most one of them acts on a release.
        if ((pointerX > getWidth() - Layout.softKeyWidth) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - Layout.softKeyHeight) && (pointerY < getHeight()))
        {
          if ((!screenReady) && (!tutorialActive) && (!circuitClosed) && (pauseKeyPressed))
          {
            // Saves the game clock and opens the pause menu, screen 5, at its first entry.
            pausedSecondsLeft = secondsLeft;
            Layout.screenState = 5;
            pauseMenuIndex = 0;
            inTransition = true;
            transitionBack = true;
            pauseKeyPressed = false;
          }

        }

        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()) && 
          (!screenReady))
        {
          // Board is active but not loaded: the menu graphics are rebuilt and screen 14 opens.
          if ((tutorialActive) && (!loaded))
          {
            sourceSheet.reset();
            destinationSheet.reset();
            coverSheet.reset();
            shapeSheet.reset();

            menuSheet.load(FontData.readResource("/menugt.GT"), true);

            menuTiles = new GlyphTable(menuSheet);

            // Buttons come in pairs that share frames: 8–11 for the board set, 12–15 for help and
            // score.
            forwardSprite1 = new AnimatedSprite(menuSheet, 8);
            forwardSprite2 = new AnimatedSprite(menuSheet, 10);
            forwardSprite3 = new AnimatedSprite(menuSheet, 9);
            forwardSprite4 = new AnimatedSprite(menuSheet, 11);
            forwardSprite5 = new AnimatedSprite(menuSheet, 8);
            forwardSprite6 = new AnimatedSprite(menuSheet, 10);
            forwardSprite7 = new AnimatedSprite(menuSheet, 9);
            forwardSprite8 = new AnimatedSprite(menuSheet, 11);
            backSprite1 = new AnimatedSprite(menuSheet, 12);
            backSprite2 = new AnimatedSprite(menuSheet, 14);
            backSprite3 = new AnimatedSprite(menuSheet, 13);
            backSprite4 = new AnimatedSprite(menuSheet, 15);
            backSprite5 = new AnimatedSprite(menuSheet, 12);
            backSprite6 = new AnimatedSprite(menuSheet, 14);
            backSprite7 = new AnimatedSprite(menuSheet, 13);
            backSprite8 = new AnimatedSprite(menuSheet, 15);

            tutorialActive = false;
            inTransition = true;
            transitionBack = true;
            Layout.screenState = 14;
          }

        }

        break;
      case 7:
        // Without autoAdvance the last of the three buttons is never hit-tested.
        int buttonCount;
        if (autoAdvance)
          buttonCount = resultButtonPressed.length;
        else
          buttonCount = resultButtonPressed.length - 1;
        if (!bonusLevel)
        {
          for (int index = 0; index < buttonCount; index++)
          {
            if ((pointerX > resultButtonPositions[index][0] - (Layout.hitWidth >> 1)) && (pointerX < resultButtonPositions[index][0] + (Layout.hitWidth >> 1)) && 
              (resultButtonPressed[index] == true))
            {
              if ((pointerY <= resultButtonPositions[index][1] - (Layout.hitHeight >> 1)) || (pointerY >= resultButtonPositions[index][1] + Layout.hitHeight))
              {
                resultButtonPressed[index] = false;
              } else
                switch (index)
                {
                // With autoAdvance the level index moves forward before loading. Otherwise the
                // same level reloads.
                case 0:
                  inTransition = true;
                  transitionBack = false;

                  if (autoAdvance)
                  {
                    levelIndex += 1;
                  }

                  startLoadThread();
                  break;
                case 1:
                  inTransition = true;
                  transitionBack = false;

                  // Button 1 starts a load only when autoAdvance is set.
                  if (!autoAdvance) break;
                  startLoadThread();
                  break;
                case 2:
                  inTransition = true;
                  transitionBack = false;
                }
            }
            else resultButtonPressed[index] = false;

          }

        }
        else if ((pointerX > 0) && (pointerX < Layout.softKeyWidth + 5) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          Layout.scrollOffset = 0.0D;

          if (soundMode == 1)
          {
            soundPlayer.reset(0);
            soundPlayer.play(0);
            soundPlayer.loop(0);
          }

          arrivalSoundPending = true;
          Layout.screenState = 3;
        }
        break;
      case 15:
        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          actionPressed = true;
          transitionBack = true;

          inTransition = true;
        }
        break;
      case 12:
        if ((pointerX > 0) && (pointerX < Layout.softKeyWidth + 5) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          // The left soft key acts only while treasureAnimDone is set, and that flag is cleared on use.
          if (treasureAnimDone)
          {
            // Below level 50 this moves to the next page of the level grid on screen 4. Otherwise
            // it returns to the main menu.
            if (levelIndex < 50)
            {
              arrivalSoundPending = true;

              zoneIndex = (byte)(zoneIndex + 1);

              if (soundMode == 1)
              {
                soundPlayer.reset(1);
                soundPlayer.play(1);
              }

              treasureAnimDone = false;

              Layout.slideRemaining = getWidth();

              slideStarted = true;

              slideDivisor = 3;
              Layout.screenState = 4;
              levelSlot = 0;

              treasureSheet.reset();

              levelSlot = 0;

              // Leaves the switch so the main menu branch below does not run.
              break;
            }

            Layout.scrollOffset = 0.0D;

            if (soundMode == 1)
            {
              soundPlayer.reset(0);
              soundPlayer.play(0);
              soundPlayer.loop(0);
            }

            arrivalSoundPending = true;
            Layout.screenState = 3;

            treasureSheet.reset();
          }
        }

        break;
      case 13:
        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          actionPressed = true;
          Layout.slideRemaining = getWidth();

          slideStarted = true;

          if (soundMode == 1)
          {
            soundPlayer.reset(1);
            soundPlayer.play(1);
          }

          rightSoftKeyPressed = false;
        }
        else {
          rightSoftKeyPressed = false;
        }if ((pointerX > 0) && (pointerX < Layout.softKeyWidth + 5) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          // The left soft key opens a BannerCanvas screen for the MIDlet.
          bannerScreen = new BannerCanvas(midlet);
          BannerCanvas.showCanvas(midlet, bannerScreen);

          leftSoftKeyPressed = false;
        }
        else {
          leftSoftKeyPressed = false;
        }

        break;
      // Sound prompt. Right turns sound off, left turns it on and starts channel 0. Both go to
      // screen 2 after a 2000 ms wait.
      case 16:
        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          soundMode = 0;
          deadline = System.currentTimeMillis() + 2000L;
          Layout.screenState = 2;
        }

        rightSoftKeyPressed = false;

        if ((pointerX > 0) && (pointerX < Layout.softKeyWidth + 5) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          soundMode = 1;
          soundPlayer.loop(0);
          deadline = System.currentTimeMillis() + 2000L;
          Layout.screenState = 2;
        }

        leftSoftKeyPressed = false;
        break;
      case 8:
        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          actionPressed = true;

          transitionBack = true;

          inTransition = true;
        }
        break;
      case 9:
        for (int index = 0; index < buttonPos.length; index++) {
          if ((pointerX > buttonPos[index][0] - (Layout.hitWidth >> 1)) && (pointerX < buttonPos[index][0] + (Layout.hitWidth >> 1)) && 
            (buttonSelected[index] == true))
          {
            if ((pointerY <= buttonPos[index][1] - (Layout.hitHeight >> 1)) || (pointerY >= buttonPos[index][1] + Layout.hitHeight))
            {
              buttonSelected[index] = false;
            } else
            {
              Layout.slideRemaining = getWidth();

              slideStarted = true;

              if (soundMode == 1)
              {
                soundPlayer.reset(1);
                soundPlayer.play(1);
              }

              choiceConfirmed = true;
            }
          }
          else buttonSelected[index] = false;

        }

        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          backPressed = true;
          Layout.slideRemaining = getWidth();

          slideStarted = true;

          if (soundMode == 1)
          {
            soundPlayer.reset(1);
            soundPlayer.play(1);
          }
        }
        break;
      case 10:
        // Back acts only once storyTyped is set and screenReady is clear, and slides to the left.
        if ((storyTyped) && 
          (pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()) && (!screenReady) && 
          (storyTyped))
        {
          backPressed = true;

          if (soundMode == 1)
          {
            soundPlayer.reset(1);
            soundPlayer.play(1);
          }

          Layout.slideRemaining = (-getWidth());

          slideStarted = true;
        }

        if ((pointerX > 0) && (pointerX < Layout.softKeyWidth + 5) && (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          // The first left soft-key release only sets storyTyped. Later releases go forward with a
          // slide to the right.
          if (storyTyped)
          {
            actionPressed = true;
            Layout.slideRemaining = getWidth();

            slideStarted = true;

            if (soundMode == 1)
            {
              soundPlayer.reset(1);
              soundPlayer.play(1);
            }
          }
          else
          {
            storyTyped = true;
          }
        }
      }
    else {
      // Even when the release is ignored, the hint cell's pressed flag is cleared.
      cellFilled[pressedCell] = false;
    }
    // releasing the pointer clears both soft-key press flags
    if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
      (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
    {
      rightSoftKeyPressed = false;
    }
    else {
      rightSoftKeyPressed = false;
    }if ((pointerX > 0) && (pointerX < Layout.softKeyWidth + 5) && (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
    {
      leftSoftKeyPressed = false;
    }
    else {
      leftSoftKeyPressed = false;
    }
  }

    // Marks which on-screen control was touched for the current screen state;
    // the soft keys in the bottom corners are checked on every screen.
    protected final void pointerPressed(int x, int y)
    {
        // Touches are ignored while a slide or transition runs or the canvas is busy. The cast
        // truncates, so any remaining slide (slideRemaining) below 1.0 counts as finished. The soft-key checks at the end of the
        // method still run when this guard fails.
        if ((int) Layout.slideRemaining == 0 && !busy && !inTransition)
        {
            switch (Layout.screenState)
            {
                case 3:
                    if (menuOffset == 0)
                    {
                        for (int i = 0; i < buttonPositions.length; ++i)
                        {
                            // All button hit tests here reach half a width either side of the
                            // centre. Vertically they run from half a height above the centre to a
                            // full height below it. For example, a 40-pixel-high button centred at
                            // y=100 accepts y from 81 to 139. All comparisons are strict, so edge
                            // pixels miss.
                            if (x > buttonPositions[i][0] - (Layout.menuItemWidth >> 1) && x < buttonPositions[i][0] + (Layout.menuItemWidth >> 1) && y > buttonPositions[i][1] - (Layout.menuItemHeight >> 1) && y < buttonPositions[i][1] + Layout.menuItemHeight)
                            {
                                buttonTapped[i] = true;
                            }
                        }
                        
                        // Bottom-right soft key, widened by 5 pixels beyond its sprite size.
                        if (x > getWidth() - (Layout.softKeyWidth + 5) && x < getWidth() && y > getHeight() - (Layout.softKeyHeight + 5) && y < getHeight())
                        {
                            soundKeyPressed = true;
                        }
                    }
                    
                    break;
                case 4:
                {
                    // Leaving this screen is refused while screenReady is set.
                    if (x > getWidth() - (Layout.softKeyWidth + 5) && x < getWidth() && y > getHeight() - (Layout.softKeyHeight + 5) && y < getHeight() && !screenReady)
                    {
                        levelFailed = true;
                        // Clear the remaining slide (slideRemaining) when leaving via the soft key.
                        Layout.slideRemaining = 0.0D;
                    }

                    swipeStartX = x;
                    byte pageCount;
                    if (timeHuntMode)
                    {
                        pageCount = alternatePageCount;
                    }
                    else
                    {
                        pageCount = defaultPageCount;
                    }

                    // Clear every flag first so that at most one cell stays marked. If touched
                    // cells overlap, the last match in the array wins, along with its pressedCell.
                    for (int i = 0; i < cellFilled.length; ++i)
                    {
                        cellFilled[i] = false;
                    }

                    // cell positions are laid out across all pages, so shift the touch by the scroll offset
                    for (int i = 0; i < cellPositions.length; ++i)
                    {
                        // Example: width 240, scrollOffset 0, 5 pages: a touch at x=10 is tested as
                        // x=1210. A cell is levelCellWidth pixels wide and levelCellHeight pixels high from
                        // its top-left corner.
                        if (x - Layout.scrollOffset + pageCount * getWidth() > cellPositions[i][0] && x - Layout.scrollOffset + pageCount * getWidth() < cellPositions[i][0] + levelCellWidth && y > cellPositions[i][1] && y < cellPositions[i][1] + levelCellHeight)
                        {
                            // Remember the state to return to before marking the cell.
                            pressedZone = zoneIndex;
                            cellSelected = true;
                            cellFilled[i] = true;
                            pressedCell = i;
                        }
                    }

                    for (int i = 0; i < arrowPositions.length; ++i)
                    {
                        // Arrow hit boxes are centred, arrowFrameWidth wide and arrowFrameHeight high.
                        if (x > arrowPositions[i][0] - (arrowFrameWidth >> 1) && x < arrowPositions[i][0] + (arrowFrameWidth >> 1) && y > arrowPositions[i][1] - (arrowFrameHeight >> 1) && y < arrowPositions[i][1] + (arrowFrameHeight >> 1))
                        {
                            arrowPressed = true;
                        }
                    }
                    break;
                }
                case 5:
                    for (int i = 0; i < pauseMenuPositions.length; ++i)
                    {
                        if (x > pauseMenuPositions[i][0] - (Layout.buttonWidth >> 1) && x < pauseMenuPositions[i][0] + (Layout.buttonWidth >> 1) && y > pauseMenuPositions[i][1] - (Layout.buttonHeight >> 1) && y < pauseMenuPositions[i][1] + Layout.buttonHeight)
                        {
                            buttonPressed[i] = true;
                        }
                    }
                    
                    if (x > getWidth() - (Layout.softKeyWidth + 5) && x < getWidth() && y > getHeight() - (Layout.softKeyHeight + 5) && y < getHeight())
                    {
                        soundKeyPressed = true;
                    }
                    
                    break;
                case 6:
                {
                    // Unlike other screens, this soft key uses its exact size without the 5-pixel
                    // margin. It is also refused while the board is active or animating.
                    if (x > getWidth() - Layout.softKeyWidth && x < getWidth() && y > getHeight() - Layout.softKeyHeight && y < getHeight() && !screenReady && !tutorialActive && !circuitClosed)
                    {
                        pauseKeyPressed = true;
                        levelFailed = true;
                        menuSheet = new FontData();
                        // Each press reloads the menu sheet and builds fresh buttons. Every frame
                        // index is used by two buttons: 8 to 11 for the board sprites, 12 to 15
                        // for the help and score pairs.
                        menuSheet.load(FontData.readResource("/menugt.GT"), true);
                        menuTiles = new GlyphTable(menuSheet);
                        forwardSprite1 = new AnimatedSprite(menuSheet, 8);
                        forwardSprite2 = new AnimatedSprite(menuSheet, 10);
                        forwardSprite3 = new AnimatedSprite(menuSheet, 9);
                        forwardSprite4 = new AnimatedSprite(menuSheet, 11);
                        forwardSprite5 = new AnimatedSprite(menuSheet, 8);
                        forwardSprite6 = new AnimatedSprite(menuSheet, 10);
                        forwardSprite7 = new AnimatedSprite(menuSheet, 9);
                        forwardSprite8 = new AnimatedSprite(menuSheet, 11);
                        backSprite1 = new AnimatedSprite(menuSheet, 12);
                        backSprite2 = new AnimatedSprite(menuSheet, 14);
                        backSprite3 = new AnimatedSprite(menuSheet, 13);
                        backSprite4 = new AnimatedSprite(menuSheet, 15);
                        backSprite5 = new AnimatedSprite(menuSheet, 12);
                        backSprite6 = new AnimatedSprite(menuSheet, 14);
                        backSprite7 = new AnimatedSprite(menuSheet, 13);
                        backSprite8 = new AnimatedSprite(menuSheet, 15);
                    }
                    
                    // board cells are 60 pixels square
                    if (!circuitClosed && !tutorialActive && x > boardX && x < cols * 60 + boardX && y < rows * 60 + Layout.boardTop)
                    {
                        // Example: boardX 20, touch at x=145 gives column (145-20)/60 = 2.
                        curCol = (x - boardX) / 60;
                        curRow = (y - Layout.boardTop) / 60;
                        // A new selection resets the cleared flag and asks for a redraw.
                        gameOver = false;
                        turnPending = true;
                        drawPending = true;
                    }
                    break;
                }
                case 7:
                    // With autoAdvance all three buttons respond. Otherwise, on a bonus level none
                    // do.
                    if (autoAdvance)
                    {
                        for (int i = 0; i < resultButtonPressed.length; ++i)
                        {
                            if (x > resultButtonPositions[i][0] - (Layout.buttonWidth >> 1) && x < resultButtonPositions[i][0] + (Layout.buttonWidth >> 1) && y > resultButtonPositions[i][1] - (Layout.buttonHeight >> 1) && y < resultButtonPositions[i][1] + Layout.buttonHeight)
                            {
                                resultButtonPressed[i] = true;
                            }
                        }
                    }
                    else if (!bonusLevel)
                    {
                        for (int i = 0; i < resultButtonPressed.length - 1; ++i)
                        {
                            if (x > resultButtonPositions[i][0] - (Layout.buttonWidth >> 1) && x < resultButtonPositions[i][0] + (Layout.buttonWidth >> 1) && y > resultButtonPositions[i][1] - (Layout.buttonHeight >> 1) && y < resultButtonPositions[i][1] + Layout.buttonHeight)
                            {
                                resultButtonPressed[i] = true;
                            }
                        }
                    }
                    
                    break; 
                case 9:
                    // States 9, 11 and 14 share the same two-button layout in buttonPos.
                    for (int i = 0; i < buttonPos.length; ++i)
                    {
                        if (x > buttonPos[i][0] - (Layout.buttonWidth >> 1) && x < buttonPos[i][0] + (Layout.buttonWidth >> 1) && y > buttonPos[i][1] - (Layout.buttonHeight >> 1) && y < buttonPos[i][1] + Layout.buttonHeight)
                        {
                            buttonSelected[i] = true;
                        }
                    }
                    
                    break;
                case 11:
                    for (int i = 0; i < buttonPos.length; ++i)
                    {
                        if (x > buttonPos[i][0] - (Layout.buttonWidth >> 1) && x < buttonPos[i][0] + (Layout.buttonWidth >> 1) && y > buttonPos[i][1] - (Layout.buttonHeight >> 1) && y < buttonPos[i][1] + Layout.buttonHeight)
                        {
                            buttonSelected[i] = true;
                        }
                    }
                    
                    break; 
                case 13:
                    // Right soft key sets rightSoftKeyPressed and left soft key sets leftSoftKeyPressed. The
                    // checks after the switch do the same for every state.
                    if (x > getWidth() - (Layout.softKeyWidth + 5) && x < getWidth() && y > getHeight() - (Layout.softKeyHeight + 5) && y < getHeight())
                    {
                        rightSoftKeyPressed = true;
                    }
                    
                    if (x > 0 && x < Layout.softKeyWidth + 5 && y > getHeight() - (Layout.softKeyHeight + 5) && y < getHeight())
                    {
                        leftSoftKeyPressed = true;
                    }
                    
                    break;
                case 14:
                    for (int i = 0; i < buttonPos.length; ++i)
                    {
                        if (x > buttonPos[i][0] - (Layout.buttonWidth >> 1) && x < buttonPos[i][0] + (Layout.buttonWidth >> 1) && y > buttonPos[i][1] - (Layout.buttonHeight >> 1) && y < buttonPos[i][1] + Layout.buttonHeight)
                        {
                            buttonSelected[i] = true;
                        }
                    }
                    
                    break;
                case 16:
                    if (x > getWidth() - (Layout.softKeyWidth + 5) && x < getWidth() && y > getHeight() - (Layout.softKeyHeight + 5) && y < getHeight())
                    {
                        rightSoftKeyPressed = true;
                    }
                    
                    if (x > 0 && x < Layout.softKeyWidth + 5 && y > getHeight() - (Layout.softKeyHeight + 5) && y < getHeight())
                    {
                        leftSoftKeyPressed = true;
                    }
                    break;
            }
        }
        
        // Runs for every state and even while input is otherwise blocked, so the soft keys always
        // register.
        if (x > getWidth() - (Layout.softKeyWidth + 5) && x < getWidth() && y > getHeight() - (Layout.softKeyHeight + 5) && y < getHeight())
        {
            rightSoftKeyPressed = true;
        }
        
        // Bottom-left soft key, with the same 5-pixel margin.
        if (x > 0 && x < Layout.softKeyWidth + 5 && y > getHeight() - (Layout.softKeyHeight + 5) && y < getHeight())
        {
            leftSoftKeyPressed = true;
        }
    }

	protected final void keyReleased(int keyCode){
		// A release turns input back on after keyRepeated turned it off.
		acceptingInput=true;
		// no key handling while a screen is still sliding in
		if (!pointerSupported && (int) Layout.slideRemaining == 0 && !busy && !inTransition) {
			// A key without a game action gives its own code, which the digit cases match.
			int keyCmd=getGameAction(keyCode) != 0 ? getGameAction(keyCode) : keyCode;
			switch(Layout.screenState){
			case 3:
				// mainMenuIndex indexes the four-entry buttonTapped, so it must stay within 0 to 3.
				if (menuOffset == 0 && buttonTapped[mainMenuIndex]) {
					switch (keyCmd) {
					case FIRE:
					case KEY_NUM5:
						menuReturning=false;
						menuLeaving=true;
						menuOffset=-5;
						if (promoDialog != null) {
							promoDialog=null;
						}
						if(soundMode == 1)
						{
						//Rewind and play once
						soundPlayer.reset(0);
						soundPlayer.play(0);
						}
						break;
					default:
						break;
					}
					if (keyCode == SoftKeys.leftSoftKey(this)) {
						menuReturning=false;
						menuLeaving=true;
						menuOffset=-5;
						if (promoDialog != null) {
							promoDialog=null;
						}
						if(soundMode == 1)
						{
						//Rewind and play once
						soundPlayer.reset(0);
						soundPlayer.play(0);
						}
					}
				}
				if(keyCode == SoftKeys.rightSoftKey(this) && soundKeyPressed) {
					// With soundKeyPressed the right soft key toggles sound: mode 0 starts channel 0 and
					// switches sound on, mode 1 stops it and switches sound off.
					switch (soundMode){
					case 0:
					soundPlayer.loop(0);
					soundMode=1;
					break;
					case 1:
					soundPlayer.stop(0);
					soundMode=0;
					break;
					default:
					break;
					}
					soundKeyPressed=false;
				}
				break;
			case 4:
				if((keyCmd == FIRE || keyCode == KEY_NUM5 || keyCode == SoftKeys.leftSoftKey(this)) && !headerFocused)
				{
					// cellFilled holds ten entries, one per slot on a page, so levelSlot must
					// stay within 0 to 9.
					cellFilled[levelSlot]=false;
					cellSelected=false;
					CellMask levels;
					if (timeHuntMode) {
						levels=timeHuntUnlocked;
					} else {
						levels=storyUnlocked;
					}
					// levels are numbered from 1, ten per page
					if(levels.isSet(levelSlot + zoneIndex*10))
					{
						levelIndex=levelSlot+1+zoneIndex*10;
						// The transition deadline is one second from now.
						deadline=System.currentTimeMillis()+1000L;
						inTransition=true;
						// The first entry into each mode overrides the chosen level with level 1.
						// helpSeen entry 1 tracks normal mode and entry 2 tracks hard mode;
						// setting the flag makes this happen only once.
						if(!timeHuntMode)
						{
							if(!helpSeen.isSet(1)){
								loaded=true;
								helpSeen.set(1, true);
								tutorialActive=true;
								levelIndex=1;
								timeHuntMode=false;
								advancePending=true;
							}
						}else if(!helpSeen.isSet(2)){
							loaded=true;
							helpSeen.set(2, true);
							tutorialActive=true;
							levelIndex=1;
							timeHuntMode=true;
							advancePending=true;
						}
						soundPlayer.stop(0);
						startLoadThread();
					}
				}
				if(keyCode == SoftKeys.rightSoftKey(this)){
					backPressed=true;
					inTransition=true;
				}
				break;
			case 5:
				switch (keyCmd) {
				case FIRE:
				case KEY_NUM5:
					switch (pauseMenuIndex) {
					case 0:
						inTransition=true;
						transitionBack=false;
						break;
					case 1:
						inTransition=true;
						transitionBack=false;
						startLoadThread();
						continueLocked=false;
						break;
					case 2:
						inTransition=true;
						transitionBack=false;
						break;
					case 3:
						sourceSheet.reset();
						destinationSheet.reset();
						shapeSheet.reset();
						coverSheet.reset();
						// The slide position (scrollOffset) is reset before switching to the main menu, screen 3,
						// and channel 0 is restarted when sound is on.
						Layout.scrollOffset=0.0;
						if(soundMode == 1)
						{
						soundPlayer.reset(0);
						soundPlayer.play(0);
						soundPlayer.loop(0);
						}
						arrivalSoundPending=true;
						Layout.screenState=3;
						buttonPressed[pauseMenuIndex]=false;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				if (keyCode == SoftKeys.leftSoftKey(this)) {
					switch (pauseMenuIndex) {
					case 0:
						inTransition=true;
						transitionBack=false;
						break;
					case 1:
						inTransition=true;
						transitionBack=false;
						startLoadThread();
						continueLocked=false;
						break;
					case 2:
						inTransition=true;
						transitionBack=false;
						break;
					case 3:
						sourceSheet.reset();
						destinationSheet.reset();
						shapeSheet.reset();
						coverSheet.reset();
						Layout.scrollOffset=0.0;
						if(soundMode == 1)
						{
						soundPlayer.reset(0);
						soundPlayer.play(0);
						soundPlayer.loop(0);
						}
						arrivalSoundPending=true;
						Layout.screenState=3;
						buttonPressed[pauseMenuIndex]=false;
						break;
					default:
						break;
					}
				}
				if(keyCode == SoftKeys.rightSoftKey(this) && soundKeyPressed) {
					switch (soundMode){
					case 0:
						effectPlayer.play(3);
						soundMode=1;
						break;
					case 1:
						soundMode=0;
						break;
					default:
						break;
					}
				}
				break;
			case 6:
				{
					if(tutorialActive == false && !circuitClosed)
					{
						switch (keyCmd) {
						case UP:
						case KEY_NUM2:
							// The cursor is kept within rows by cols; a move past an edge is
							// ignored.
							if(cursorRow > 0)
								cursorRow--;
							break;
						case LEFT:
						case KEY_NUM4:
							if(cursorColumn > 0)
								cursorColumn--;
							break;
						case RIGHT:
						case KEY_NUM6:
							if(cursorColumn + 1 < cols)
								cursorColumn++;
							break;
						case DOWN:
						case KEY_NUM8:
							if(cursorRow + 1 < rows)
								cursorRow++;
							break;
						// 8 and 53 are the values of FIRE and KEY_NUM5 in Canvas.
						case 8:
						case 53:
							// Cells of kind 0 cannot be selected.
							if(cells[cursorRow][cursorColumn].getKind()!= 0 && !circuitClosed && tutorialActive == false)
							{
								if(soundMode==1)
								{
								//Rewind and play once
								effectPlayer.reset(0);
								effectPlayer.play(0);
								}
								drawPending=true;
								cells[cursorRow][cursorColumn].rotate();
								cells[cursorRow][cursorColumn].setTurning(true);
							}
							break;
						default:
							break;
						}
					}
					if(keyCode == SoftKeys.leftSoftKey(this) && tutorialActive && loaded)
					{
						soundPlayer.stop(0);
						Layout.screenState=6;
						continueLocked=false;
						drawPending=true;
						tutorialActive=false;
						loaded=false;
						sourceSheet.reset();
						destinationSheet.reset();
						coverSheet.reset();
						shapeSheet.reset();
						// The menu sheet is reloaded from its resource before the load thread
						// starts, so the sprites drawn after leaving this screen come from it.
						menuSheet.load(FontData.readResource("/menugt.GT"), true);
						// The sprite bank is built from menuSheet, so it must be recreated after
						// the sheet is reloaded.
						menuTiles=new GlyphTable(menuSheet);
						startLoadThread();
					}
					if(keyCode == SoftKeys.rightSoftKey(this) && tutorialActive){
						if(!loaded){
							sourceSheet.reset();
							destinationSheet.reset();
							coverSheet.reset();
							shapeSheet.reset();
							menuSheet.load(FontData.readResource("/menugt.GT"), true);
							menuTiles=new GlyphTable(menuSheet);
							// Every button is rebuilt from the reloaded sheet. The help and score
							// buttons reuse the same frames, 8 to 15, as their pairs.
							forwardSprite1=new AnimatedSprite(menuSheet,8);
							forwardSprite2=new AnimatedSprite(menuSheet,10);
							forwardSprite3=new AnimatedSprite(menuSheet,9);
							forwardSprite4=new AnimatedSprite(menuSheet,11);
							forwardSprite5=new AnimatedSprite(menuSheet,8);
							forwardSprite6=new AnimatedSprite(menuSheet,10);
							forwardSprite7=new AnimatedSprite(menuSheet,9);
							forwardSprite8=new AnimatedSprite(menuSheet,11);
							backSprite1=new AnimatedSprite(menuSheet,12);
							backSprite2=new AnimatedSprite(menuSheet,14);
							backSprite3=new AnimatedSprite(menuSheet,13);
							backSprite4=new AnimatedSprite(menuSheet,15);
							backSprite5=new AnimatedSprite(menuSheet,12);
							backSprite6=new AnimatedSprite(menuSheet,14);
							backSprite7=new AnimatedSprite(menuSheet,13);
							backSprite8=new AnimatedSprite(menuSheet,15);
							tutorialActive=false;
							transitionBack=true;
							inTransition=true;
							Layout.screenState=14;
							leftSoftKeyPressed=false;
						}
						// This break is needed: tutorialActive was just cleared, so carrying on would
						// let the next check take the same key as a pause request.
						break;
					}
					if(keyCode == SoftKeys.rightSoftKey(this) && !tutorialActive && !circuitClosed){
						pausedSecondsLeft=secondsLeft;
						Layout.screenState=5;
						pauseMenuIndex=0;
						inTransition=true;
						transitionBack=true;
					}
					break;
				}
			case 7:
				// On a normal level the handling ends at the break below. On a bonus level only
				// the left soft key is handled, and it returns to the main menu.
				if (!bonusLevel) {
					switch (keyCmd) {
					case FIRE:
					case KEY_NUM5:
						switch (focusedButton) {
						case 0:
							inTransition=true;
							transitionBack=false;
							resultButtonPressed[focusedButton]=true;
							// Choice 0 always starts a load and moves to the next level only when
							// autoAdvance is set. Choice 1 reloads only when autoAdvance is set.
							if(autoAdvance)	levelIndex++;
							startLoadThread();
							break;
						case 1:
							inTransition=true;
							transitionBack=false;
							resultButtonPressed[focusedButton]=true;
							if(autoAdvance)	startLoadThread();
							break;
						case 2:
							resultButtonPressed[focusedButton]=true;
							inTransition=true;
							transitionBack=false;
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					if (keyCode == SoftKeys.leftSoftKey(this)) {
						switch (focusedButton) {
						case 0:
							inTransition=true;
							transitionBack=false;
							if(autoAdvance)	levelIndex++;
							startLoadThread();
							break;
						case 1:
							inTransition=true;
							transitionBack=false;
							if(autoAdvance)	startLoadThread();
							break;
						case 2:
							inTransition=true;
							transitionBack=false;
							break;
						default:
							break;
						}
					}
					break;
				}
				if (keyCode == SoftKeys.leftSoftKey(this)) {
					Layout.scrollOffset=0.0;
					if(soundMode == 1)
					{
					soundPlayer.reset(0);
					soundPlayer.play(0);
					soundPlayer.loop(0);
					}
					arrivalSoundPending=true;
					Layout.screenState=3;
				}
				break;
			case 8:
				if(keyCode == SoftKeys.rightSoftKey(this)){
					actionPressed=true;
					transitionBack=true;
					inTransition=true;
				}
				break;
			case 9:
				switch (keyCmd) {
				case FIRE:
				case KEY_NUM5:
					buttonSelected[gameModeIndex]=true;
					if (buttonSelected[gameModeIndex]) {
						Layout.slideRemaining=getWidth();
						slideStarted=true;
						if(soundMode == 1)
						{
						//Rewind and play once
						soundPlayer.reset(1);
						soundPlayer.play(1);
						}
						choiceConfirmed=true;
					}
					break;
				default:
					break;
				}
				if (keyCode == SoftKeys.leftSoftKey(this)) {
					buttonSelected[gameModeIndex]=true;
					if (buttonSelected[gameModeIndex]) {
						Layout.slideRemaining=getWidth();
						slideStarted=true;
						if(soundMode == 1)
						{
						//Rewind and play once
						soundPlayer.reset(1);
						soundPlayer.play(1);
						}
						choiceConfirmed=true;
					}
				}
				if(keyCode == SoftKeys.rightSoftKey(this)){
					backPressed=true;
					Layout.slideRemaining=getWidth();
					slideStarted=true;
					if(soundMode == 1)
					{
					//Rewind and play once
					soundPlayer.reset(1);
					soundPlayer.play(1);
					}
					rightSoftKeyPressed=false;
				}
				break;
			case 10:
				if (keyCode == SoftKeys.leftSoftKey(this)) {
					// The left soft key acts in two presses: the first only sets storyTyped, the
					// second starts the slide.
					if (storyTyped) {
						actionPressed=true;
						Layout.slideRemaining=getWidth();
						slideStarted=true;
						if(soundMode == 1)
						{
						//Rewind and play once
						soundPlayer.reset(1);
						soundPlayer.play(1);
						}
					} else {
						storyTyped=true;
					}
					rightSoftKeyPressed=false;
				}
				if(storyTyped && keyCode == SoftKeys.rightSoftKey(this))
				{
					storyTyped=true;
					backPressed=true;
					if(soundMode == 1)
					{
					//Rewind and play once
					soundPlayer.reset(1);
					soundPlayer.play(1);
					}
					// A negative width makes this slide come from the side opposite to the other
					// screens.
					Layout.slideRemaining=-getWidth();
					slideStarted=true;
					leftSoftKeyPressed=false;
				}
				break;
			case 11:
				switch (keyCmd) {
				case FIRE:
				case KEY_NUM5:
					inTransition=true;
					transitionBack=false;
					choiceConfirmed=true;
					break;
				default:
					break;
				}
				if (keyCode == SoftKeys.leftSoftKey(this)) {
					inTransition=true;
					transitionBack=false;
					choiceConfirmed=true;
				}
				if(keyCode == SoftKeys.rightSoftKey(this)){
					backPressed=true;
					if(soundMode == 1)
					{
					//Rewind and play once
					soundPlayer.reset(1);
					soundPlayer.play(1);
					}
					Layout.slideRemaining=getWidth();
					slideStarted=true;
				}
				break;
			case 12:
				if (keyCode == SoftKeys.leftSoftKey(this) && treasureAnimDone) {
					treasureAnimDone=false;
					// Below level 50 the next page of the level list opens, from its first slot.
					// From level 50 on the game returns to the main menu. For example, levelIndex
					// 20 moves zoneIndex up by one.
					if (levelIndex < 50) {
						if(soundMode == 1)
						{
						soundPlayer.reset(1);
						soundPlayer.play(1);
						}
						arrivalSoundPending=true;
						zoneIndex++;
						treasureAnimDone=false;
						Layout.slideRemaining=getWidth();
						slideStarted=true;
						slideDivisor=3;
						Layout.screenState=4;
						levelSlot=0;
						treasureSheet.reset();
						// Leaving the switch here skips the return to the main menu below.
						break;
					}
					Layout.scrollOffset=0.0;
					if(soundMode == 1)
					{
					soundPlayer.play(0);
					soundPlayer.loop(0);
					}
					arrivalSoundPending=true;
					Layout.screenState=3;
					treasureSheet.reset();
				}
				break;
			case 13:
				if (keyCode == SoftKeys.leftSoftKey(this)) {
					bannerScreen=new BannerCanvas(midlet);
					BannerCanvas.showCanvas(midlet, bannerScreen);
				}
				if(keyCode == SoftKeys.rightSoftKey(this)){
					actionPressed=true;
					Layout.slideRemaining=getWidth();
					slideStarted=true;
					if(soundMode == 1)
					{
					//Rewind and play once
					soundPlayer.reset(1);
					soundPlayer.play(1);
					}
				}
				break;
			case 14:
				if (keyCode == 53 || keyCode == SoftKeys.leftSoftKey(this) || keyCmd == FIRE) {
					inTransition=true;
					transitionBack=false;
					choiceConfirmed=true;
					switch (helpModeIndex) {
					case 0:
						tutorialActive=true;
						levelIndex=1;
						timeHuntMode=false;
						// buttonSelected has two entries, which only helpModeIndex 0 and 1 reach.
						// Choice 0 starts normal mode and choice 1 hard mode, both from level 1.
						buttonSelected[helpModeIndex]=false;
						choiceConfirmed=false;
						break;
					case 1:
						tutorialActive=true;
						levelIndex=1;
						timeHuntMode=true;
						buttonSelected[helpModeIndex]=false;
						choiceConfirmed=false;
						break;
					default:
						break;
					}
					advancePending=true;
					startLoadThread();
					soundPlayer.stop(0);
				}
				if(keyCode == SoftKeys.rightSoftKey(this)){
					actionPressed=true;
					transitionBack=true;
					inTransition=true;
				}
				break;
			case 15:
				if(keyCode == SoftKeys.rightSoftKey(this)){
					actionPressed=true;
					transitionBack=true;
					inTransition=true;
				}
				break;
			case 16:
				if(keyCode == SoftKeys.rightSoftKey(this)){
					soundMode=0;
					// Both choices move to screen 2 with a two-second deadline; only the left soft
					// key turns sound on and starts channel 0.
					deadline=System.currentTimeMillis()+2000L;
					Layout.screenState=2;
				}
				if(keyCode == SoftKeys.leftSoftKey(this)){
					soundMode=1;
					soundPlayer.loop(0);
					deadline=System.currentTimeMillis()+2000L;
					Layout.screenState=2;
				}
				break;
			default:
				break;
			}
			// These resets run after the handling of every screen, whichever screen was active.
			if (keyCode == SoftKeys.leftSoftKey(this)) {
				leftSoftKeyPressed=false;
			}
			if (keyCode == SoftKeys.rightSoftKey(this)) {
				rightSoftKeyPressed=false;
			}
		}
	}
	@Override
	protected final void keyRepeated(int keyCode) {
		acceptingInput=false;
	}

	protected final void keyPressed(int keyCode) {
		// Input is ignored while a page scroll is still running, which means while slideRemaining is
		// non-zero. The page-change branches below set slideRemaining to plus or minus the canvas width,
		// so holding a direction cannot skip several pages at once.
		if (!pointerSupported && (int) Layout.slideRemaining == 0 && !busy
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
				// like the digit it stands for: a key without a game action gives its own code, which
				// the digit cases match.
				int currentAction = getGameAction(keyCode) != 0 ? getGameAction(keyCode) : keyCode;
				switch (Layout.screenState) {
				case 3:
					if (menuOffset == 0) {
						switch (currentAction) {
						case UP:
						case '2':
							// The cursor wraps over 0..3, which matches the four entries of
							// buttonTapped.
							if (mainMenuIndex != 0) {
								mainMenuIndex--;
							} else {
								mainMenuIndex = 3;
							}
							break;
						case DOWN:
						case '8':
							if (mainMenuIndex != 3) {
								mainMenuIndex++;
							} else {
								mainMenuIndex = 0;
							}
							break;
						case FIRE:
						case '5':
							buttonTapped[mainMenuIndex] = true;
							break;
						}
						if (keyCode == SoftKeys.leftSoftKey(this)) {
							buttonTapped[mainMenuIndex] = true;
						}
						if (keyCode == SoftKeys.rightSoftKey(this))
							soundKeyPressed = true;
					}
					break;
				case 4:
					// Level unlock state is kept separately for normal and hard mode.
					CellMask level = timeHuntMode ? timeHuntUnlocked : storyUnlocked;
					switch (currentAction) {
					case UP:
					case '2':
						// Moving up from row 0 leaves the grid and focuses the page header
						// (headerFocused). Left and right then change pages instead of rows.
						if (levelSlot == 0)
							headerFocused = true;
						if (levelSlot != 0) {
							// Levels are indexed as 10 * page + row, with the row (levelSlot) in
							// 0..9. For example, page 2, row 4 is level 24. The cursor only moves
							// onto unlocked levels.
							if (level.isSet(10 * zoneIndex + (levelSlot - 1)))
								levelSlot--;
						}
						break;
					case DOWN:
					case '8':
						if (headerFocused) {
							if (level.isSet(0 + 10 * zoneIndex)) {
								headerFocused = false;
								levelSlot = 0;
							}
						} else if (levelSlot != 9) {
							if (level.isSet(10 * zoneIndex + (levelSlot + 1)))
								levelSlot++;
						}

						break;
					case LEFT:
					case '4':
						if (!headerFocused) {
							if (levelSlot == 0)
								headerFocused = true;
							if (levelSlot != 0) {
								if (level.isSet(10 * zoneIndex + (levelSlot - 1)))
									levelSlot--;
							}
						} else if (headerFocused && (int) Layout.slideRemaining == 0
								&& zoneIndex > 0) {
							zoneIndex--;
							// The scroll starts one screen width away, and input stays locked
							// until it returns to 0.
							Layout.slideRemaining = -getWidth();
							slideStarted = true;
							if (soundMode == 1) {
								soundPlayer.reset(1);
								soundPlayer.play(1);
							}
							slideDivisor = 3;
						}
						break;
					case RIGHT:
					case '6':
						// Hard mode has fewer pages, so the last page index is totalPages - 1.
						byte totalPages = timeHuntMode ? alternatePageCount
								: defaultPageCount;
						if (!headerFocused) {
							if (headerFocused) {
								if (level.isSet(0 + 10 * zoneIndex)) {
									headerFocused = false;
									levelSlot = 0;
								}
							} else if (levelSlot != 9) {
								if (level.isSet(10 * zoneIndex + (levelSlot + 1)))
									levelSlot++;
							}
						}
						if (headerFocused && (int) Layout.slideRemaining == 0
								&& zoneIndex < totalPages - 1) {
							zoneIndex++;
							Layout.slideRemaining = getWidth();
							slideStarted = true;
							if (soundMode == 1) {
								soundPlayer.reset(1);
								soundPlayer.play(1);
							}
							slideDivisor = 3;
						}
						break;
					case FIRE:
					case '5':
						if (!headerFocused) {
							cellSelected = true;
							// cellFilled has 10 entries, one per row, so levelSlot must stay in
							// 0..9.
							cellFilled[levelSlot] = true;
						}
						break;
					}
					if (keyCode == SoftKeys.leftSoftKey(this) && !headerFocused) {
						cellSelected = true;
						cellFilled[levelSlot] = true;
					}
					break;
				case 5:
					switch (currentAction) {
					case UP:
					case '2':
						// The cursor wraps over 0..3, matching the four entries of buttonPressed.
						if (pauseMenuIndex != 0)
							pauseMenuIndex--;
						else
							pauseMenuIndex = 3;
						break;
					case DOWN:
					case '8':
						if (pauseMenuIndex != 3)
							pauseMenuIndex++;
						else
							pauseMenuIndex = 0;
						break;
					case FIRE:
					case '5':
						buttonPressed[pauseMenuIndex] = true;
						break;
					}
					if (keyCode == SoftKeys.leftSoftKey(this)) {
						buttonPressed[pauseMenuIndex] = true;
					}
					if (keyCode == SoftKeys.rightSoftKey(this)) {
						soundKeyPressed = true;
					}
					break;
				case 6:
					if (keyCode == SoftKeys.rightSoftKey(this) && !tutorialActive && !circuitClosed) {
						levelFailed = true;
						// Each back press here builds a new sheet and a new set of buttons,
						// replacing the previous ones.
						menuSheet = new FontData();
						menuSheet.load(FontData.readResource("/menugt.GT"), true);
						menuTiles = new GlyphTable(menuSheet);
						forwardSprite1 = new AnimatedSprite(menuSheet, 8);
						forwardSprite2 = new AnimatedSprite(menuSheet, 10);
						forwardSprite3 = new AnimatedSprite(menuSheet, 9);
						forwardSprite4 = new AnimatedSprite(menuSheet, 11);
						forwardSprite5 = new AnimatedSprite(menuSheet, 8);
						forwardSprite6 = new AnimatedSprite(menuSheet, 10);
						forwardSprite7 = new AnimatedSprite(menuSheet, 9);
						forwardSprite8 = new AnimatedSprite(menuSheet, 11);
					}
					break;
				case 7:
					if (!bonusLevel) {
						// Two or three choices are offered depending on autoAdvance.
						// resultButtonPressed holds three entries, enough for the larger case.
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
							resultButtonPressed[focusedButton] = true;
							break;
						}
						if (keyCode == SoftKeys.leftSoftKey(this)) {
							resultButtonPressed[focusedButton] = true;
						}
					}
					break;
				case 9:
					switch (currentAction) {
					case UP:
					case '2':
						if (gameModeIndex != 0)
							gameModeIndex--;
						else
							gameModeIndex = 1;
						break;
					case DOWN:
					case '8':
						if (gameModeIndex != 1)
							gameModeIndex++;
						else
							gameModeIndex = 0;
						break;
					}
					break;
				case 11:
					switch (currentAction) {
					case UP:
					case '2':
						if (infoMenuIndex != 0)
							infoMenuIndex--;
						else
							infoMenuIndex = 1;
						break;
					case DOWN:
					case '8':
						if (infoMenuIndex != 1)
							infoMenuIndex++;
						else
							infoMenuIndex = 0;
						break;
					case FIRE:
					case '5':
						// Screens 11 and 14 share buttonSelected but keep separate cursors.
						buttonSelected[infoMenuIndex] = true;
						break;
					}
					if (keyCode == SoftKeys.leftSoftKey(this)) {
						buttonSelected[infoMenuIndex] = true;
					}
					break;
				case 14:
					switch (currentAction) {
					case UP:
					case '2':
						if (helpModeIndex != 0)
							helpModeIndex--;
						else
							helpModeIndex = 1;
						break;
					case DOWN:
					case '8':
						if (helpModeIndex != 1)
							helpModeIndex++;
						else
							helpModeIndex = 0;
						break;
					case FIRE:
					case '5':
						buttonSelected[helpModeIndex] = true;
						break;
					}
					if (keyCode == SoftKeys.leftSoftKey(this)) {
						buttonSelected[helpModeIndex] = true;
					}
				}
				// These flags are set on every screen, in addition to any per-screen handling
				// above.
				if (keyCode == SoftKeys.leftSoftKey(this)) {
					leftSoftKeyPressed = true;
				}
				if (keyCode == SoftKeys.rightSoftKey(this)) {
					rightSoftKeyPressed = true;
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
			// top of tickInterval. Short sleeps keep the loop responsive to a changed delay.
			while (System.currentTimeMillis() - frameStart < Layout.tickInterval) {
				try {
					Thread.sleep(1L);
				} catch (Exception exception) {
				}
			}
			repaint();
		}
	}

   // Draws every visible cell; with propagate set it also advances the signal and counts reached cells.
   private void drawCells(Graphics g, boolean propagate) {
      // Both totals are rebuilt from zero on each propagating pass. A plain redraw leaves the last
      // counts as they were.
      if (propagate) {
         this.cellTally = 0;
         this.reachedTargets = 0;
      }

      int count;
      int tile;
      for(int r = 0; r < this.rows; ++r) {
         for(int c = 0; c < this.cols; ++c) {
            if (!this.cells[r][c].isTurning()) {
               // The state change runs before the drawing switch. A cell reached in this pass is
               // therefore already drawn as reached, and it is counted at the end of the same
               // pass. Only a 1 becomes 2; other states are left as they are.
               if (propagate && this.cells[r][c].isPowered() && this.cells[r][c].isFinished()) {
                  switch(this.cells[r][c].getKind()) {
                     case 2:
                     case 3:
                     case 4:
                        if (this.cellState[r][c] == 1) {
                           this.cellState[r][c] = 2;
                           // Only kinds 2, 3 and 4 set this flag. Reaching a destination kind does
                           // not.
                           this.retracePending = true;
                        }
                        break;
                     case 5:
                     case 12:
                     case 13:
                     case 14:
                     case 16:
                        if (this.cellState[r][c] == 1) {
                           this.cellState[r][c] = 2;
                        }
                  }
               }

               switch(this.cells[r][c].getKind()) {
                  case 0:
                     // Every draw uses the cell's position plus 30 on both axes.
                     this.cells[r][c].getGlyphs().getGlyph(10).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, true);
                     break;
                  case 1:
                     // Counts the sides whose value is 0. A count of 1 to 3 picks the tile; with 0
                     // or 4 such sides nothing is drawn.
                     count = 0;
                     if (this.cells[r][c].getTopSide() == 0) {
                        ++count;
                     }

                     if (this.cells[r][c].getBottomSide() == 0) {
                        ++count;
                     }

                     if (this.cells[r][c].getRightSide() == 0) {
                        ++count;
                     }

                     if (this.cells[r][c].getLeftSide() == 0) {
                        ++count;
                     }

                     if (count == 1) {
                        // Only one side is 0 here, so at most one of the checks below matches.
                        tile = 0;
                        if (this.cells[r][c].getTopSide() == 0) {
                           tile = 13;
                        }

                        if (this.cells[r][c].getBottomSide() == 0) {
                           tile = 11;
                        }

                        if (this.cells[r][c].getRightSide() == 0) {
                           tile = 10;
                        }

                        if (this.cells[r][c].getLeftSide() == 0) {
                           tile = 12;
                        }

                        this.sourceTiles.getGlyph(tile).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, true);
                        this.sourceTiles.getGlyph(tile).reset();
                     }

                     if (count == 2) {
                        // Pairs are tried in this order. FaceLeft with FaceBottom, and any pair not
                        // listed, fall back to tile 0.
                        tile = 0;
                        if (this.cells[r][c].getTopSide() == 0 && this.cells[r][c].getBottomSide() == 0) {
                           tile = 1;
                        } else if (this.cells[r][c].getRightSide() == 0 && this.cells[r][c].getLeftSide() == 0) {
                           tile = 0;
                        } else if (this.cells[r][c].getTopSide() == 0 && this.cells[r][c].getLeftSide() == 0) {
                           tile = 5;
                        } else if (this.cells[r][c].getTopSide() == 0 && this.cells[r][c].getRightSide() == 0) {
                           tile = 2;
                        } else if (this.cells[r][c].getBottomSide() == 0 && this.cells[r][c].getLeftSide() == 0) {
                           tile = 4;
                        } else if (this.cells[r][c].getBottomSide() == 0 && this.cells[r][c].getRightSide() == 0) {
                           tile = 3;
                        }

                        this.sourceTiles.getGlyph(tile).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, true);
                        this.sourceTiles.getGlyph(tile).reset();
                     }

                     if (count == 3) {
                        // With three sides at 0, the remaining side picks the tile only if it
                        // equals 1. If it holds another value, the tile stays 0.
                        tile = 0;
                        if (this.cells[r][c].getTopSide() == 1) {
                           tile = 7;
                        }

                        if (this.cells[r][c].getBottomSide() == 1) {
                           tile = 9;
                        }

                        if (this.cells[r][c].getRightSide() == 1) {
                           tile = 8;
                        }

                        if (this.cells[r][c].getLeftSide() == 1) {
                           tile = 6;
                        }

                        this.sourceTiles.getGlyph(tile).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, true);
                        this.sourceTiles.getGlyph(tile).reset();
                     }
                     break;
                  case 2:
                     if (this.cells[r][c].isPowered()) {
                        if (this.cells[r][c].isLightingUp()) {
                           // Kind 2 has two variants (phase % 2), while kinds 3 and 4 add the
                           // phase unchanged. A lightingUp cell shows its lighting-up frame until that
                           // frame finishes. Then the frame is reset and lightingUp ends.
                           this.cells[r][c].getGlyphs().getGlyph(11 + this.cells[r][c].getPhase() % 2).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, false);
                           if (this.cells[r][c].getGlyphs().getGlyph(11 + this.cells[r][c].getPhase() % 2).isFinished()) {
                              this.cells[r][c].getGlyphs().getGlyph(11 + this.cells[r][c].getPhase() % 2).reset();
                              this.cells[r][c].setLightingUp(false);
                           }
                        } else if (propagate && this.cells[r][c].isPowered() && !this.cells[r][c].isFinished() && this.cellState[r][c] != 2 || !this.cells[r][c].isPowered()) {
                           // Only a cell in state 1 gets addSmallStep. It comes before the draw,
                           // so the frame shows the new step.
                           if (this.cellState[r][c] == 1) {
                              this.cells[r][c].addSmallStep();
                           }

                           this.cells[r][c].getGlyphs().getGlyph(0 + this.cells[r][c].getPhase() % 2).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, true);
                           if (this.cells[r][c].isPowered() && this.cellState[r][c] == 1) {
                              // The head's return value becomes the finished flag, and only for a
                              // cell still in state 1.
                              this.cells[r][c].setFinished(this.drawSignalHead(g, this.cells[r][c]));
                           }

                           this.cells[r][c].getGlyphs().getGlyph(0 + this.cells[r][c].getPhase() % 2).reset();
                        } else {
                           this.cells[r][c].getGlyphs().getGlyph(this.cells[r][c].getRotationOffset() + this.cells[r][c].getPhase() % 2).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, true);
                           this.cells[r][c].getGlyphs().getGlyph(this.cells[r][c].getRotationOffset() + this.cells[r][c].getPhase() % 2).reset();
                           if (propagate) {
                              // Finished or reached cells redraw the head on a propagating pass,
                              // but its result is not stored.
                              this.drawSignalHead(g, this.cells[r][c]);
                           }
                        }
                     } else {
                        // Inactive cells draw a static tile from the sheet with no animation step.
                        this.shapeSheet.drawTile(g, 11 + this.cells[r][c].getPhase() % 2, 0, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0);
                     }
                     break;
                  case 3:
                     if (this.cells[r][c].isPowered()) {
                        if (this.cells[r][c].isLightingUp()) {
                           this.cells[r][c].getGlyphs().getGlyph(13 + this.cells[r][c].getPhase()).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, false);
                           if (this.cells[r][c].getGlyphs().getGlyph(13 + this.cells[r][c].getPhase()).isFinished()) {
                              this.cells[r][c].getGlyphs().getGlyph(13 + this.cells[r][c].getPhase()).reset();
                              this.cells[r][c].setLightingUp(false);
                           }
                        } else if ((!this.cells[r][c].isPowered() || this.cells[r][c].isFinished() || this.cellState[r][c] == 2) && this.cells[r][c].isPowered()) {
                           this.cells[r][c].getGlyphs().getGlyph(this.cells[r][c].getRotationOffset() + this.cells[r][c].getPhase()).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, true);
                           this.cells[r][c].getGlyphs().getGlyph(this.cells[r][c].getRotationOffset() + this.cells[r][c].getPhase()).reset();
                           if (propagate) {
                              this.drawSignalTail(g, this.cells[r][c]);
                           }
                        } else {
                           if (this.cellState[r][c] == 1) {
                              this.cells[r][c].addSmallStep();
                           }

                           this.cells[r][c].getGlyphs().getGlyph(this.cells[r][c].getRotationOffset() + this.cells[r][c].getPhase()).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, true);
                           if (this.cells[r][c].isPowered() && this.cellState[r][c] == 1) {
                              this.cells[r][c].setFinished(this.drawSignalTail(g, this.cells[r][c]));
                           }

                           this.cells[r][c].getGlyphs().getGlyph(this.cells[r][c].getRotationOffset() + this.cells[r][c].getPhase()).reset();
                        }
                     } else {
                        this.shapeSheet.drawTile(g, 13 + this.cells[r][c].getPhase(), 0, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0);
                     }
                     break;
                  case 4:
                     if (this.cells[r][c].isPowered()) {
                        if (this.cells[r][c].isLightingUp()) {
                           this.cells[r][c].getGlyphs().getGlyph(17 + this.cells[r][c].getPhase()).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, false);
                           if (this.cells[r][c].getGlyphs().getGlyph(17 + this.cells[r][c].getPhase()).isFinished()) {
                              this.cells[r][c].getGlyphs().getGlyph(17 + this.cells[r][c].getPhase()).reset();
                              this.cells[r][c].setLightingUp(false);
                           }
                        } else if ((!this.cells[r][c].isPowered() || this.cells[r][c].isFinished() || this.cellState[r][c] == 2) && this.cells[r][c].isPowered()) {
                           this.cells[r][c].getGlyphs().getGlyph(this.cells[r][c].getRotationOffset() + this.cells[r][c].getPhase()).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, true);
                           this.cells[r][c].getGlyphs().getGlyph(this.cells[r][c].getRotationOffset() + this.cells[r][c].getPhase()).reset();
                           if (propagate) {
                              this.drawGate(g, this.cells[r][c]);
                           }
                        } else {
                           if (this.cellState[r][c] == 1) {
                              this.cells[r][c].addSmallStep();
                           }

                           this.cells[r][c].getGlyphs().getGlyph(this.cells[r][c].getRotationOffset() + this.cells[r][c].getPhase()).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, true);
                           if (this.cells[r][c].isPowered() && this.cellState[r][c] == 1) {
                              this.cells[r][c].setFinished(this.drawGate(g, this.cells[r][c]));
                           }

                           this.cells[r][c].getGlyphs().getGlyph(this.cells[r][c].getRotationOffset() + this.cells[r][c].getPhase()).reset();
                        }
                     } else {
                        this.shapeSheet.drawTile(g, 17 + this.cells[r][c].getPhase(), 0, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0);
                     }
                     break;
                  case 5:
                     // Destination kinds draw their base frame first on every pass. Kind 5 picks
                     // it by next phase, kinds 12 to 14 by phase, and kind 16 always uses frame 14.
                     this.destinationFrames.getGlyph(10 + this.cells[r][c].getNextPhase()).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, false);
                     if (this.cells[r][c].isPowered()) {
                        if (propagate) {
                           // The != 2 test is implied by == 1. An active, unfinished cell in state
                           // 1 gets addBigStep(100) on every propagating pass, not just once.
                           if (this.cells[r][c].isPowered() && !this.cells[r][c].isFinished() && this.cellState[r][c] != 2 && this.cellState[r][c] == 1) {
                              this.cells[r][c].addBigStep(100);
                           }
                        } else if (this.cells[r][c].isLightingUp()) {
                           this.cells[r][c].getGlyphs().getGlyph(10 + this.cells[r][c].getNextPhase()).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, false);
                           if (this.cells[r][c].getGlyphs().getGlyph(10 + this.cells[r][c].getNextPhase()).isFinished()) {
                              this.cells[r][c].getGlyphs().getGlyph(10 + this.cells[r][c].getNextPhase()).reset();
                              this.cells[r][c].setLightingUp(false);
                           }
                        }

                        this.destinationFrames.getGlyph(10 + this.cells[r][c].getNextPhase()).reset();
                        if (this.cellState[r][c] == 2) {
                           this.destinationFrames.getGlyph(26 + this.cells[r][c].getNextPhase()).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, false);
                           // The reached sound waits until the reached animation finishes and
                           // needs soundMode 1. The targetSoundPlayed mark limits it to one play
                           // per cell.
                           if (this.destinationFrames.getGlyph(26 + this.cells[r][c].getNextPhase()).isFinished() && soundMode == 1 && this.targetSoundPlayed[r][c] == 0) {
                              this.effectPlayer.reset(2);
                              this.effectPlayer.play(2);
                              this.targetSoundPlayed[r][c] = 1;
                           }
                        }
                     } else if (!propagate) {
                        // Covers of inactive destinations are drawn only on plain redraws.
                        this.coverSheet.drawTile(g, 10 + this.cells[r][c].getNextPhase(), 0, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0);
                     }
                     break;
                  case 12:
                     this.destinationFrames.getGlyph(0 + this.cells[r][c].getPhase() % 2).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, false);
                     if (this.cells[r][c].isPowered()) {
                        if (propagate) {
                           if (this.cells[r][c].isPowered() && !this.cells[r][c].isFinished() && this.cellState[r][c] != 2 && this.cellState[r][c] == 1) {
                              this.cells[r][c].addBigStep(100);
                           }
                        } else if (this.cells[r][c].isLightingUp()) {
                           this.cells[r][c].getGlyphs().getGlyph(0 + this.cells[r][c].getPhase() % 2).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, false);
                           if (this.cells[r][c].getGlyphs().getGlyph(0 + this.cells[r][c].getPhase() % 2).isFinished()) {
                              this.cells[r][c].getGlyphs().getGlyph(0 + this.cells[r][c].getPhase() % 2).reset();
                              this.cells[r][c].setLightingUp(false);
                           }
                        }

                        if (this.cellState[r][c] == 2) {
                           this.destinationFrames.getGlyph(16 + this.cells[r][c].getPhase() % 2).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, false);
                           if (this.destinationFrames.getGlyph(16 + this.cells[r][c].getPhase() % 2).isFinished() && soundMode == 1 && this.targetSoundPlayed[r][c] == 0) {
                              this.effectPlayer.reset(2);
                              this.effectPlayer.play(2);
                              this.targetSoundPlayed[r][c] = 1;
                           }
                        }
                     } else if (!propagate) {
                        this.coverSheet.drawTile(g, 0 + this.cells[r][c].getPhase() % 2, 0, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0);
                     }
                     break;
                  case 13:
                     this.destinationFrames.getGlyph(2 + this.cells[r][c].getPhase()).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, false);
                     if (this.cells[r][c].isPowered()) {
                        if (propagate) {
                           if (this.cells[r][c].isPowered() && !this.cells[r][c].isFinished() && this.cellState[r][c] != 2 && this.cellState[r][c] == 1) {
                              this.cells[r][c].addBigStep(100);
                           }
                        } else if (this.cells[r][c].isLightingUp()) {
                           this.cells[r][c].getGlyphs().getGlyph(2 + this.cells[r][c].getPhase()).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, false);
                           if (this.cells[r][c].getGlyphs().getGlyph(2 + this.cells[r][c].getPhase()).isFinished()) {
                              this.cells[r][c].getGlyphs().getGlyph(2 + this.cells[r][c].getPhase()).reset();
                              this.cells[r][c].setLightingUp(false);
                           }
                        }

                        if (this.cellState[r][c] == 2) {
                           this.destinationFrames.getGlyph(18 + this.cells[r][c].getPhase()).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, false);
                           if (this.destinationFrames.getGlyph(18 + this.cells[r][c].getPhase()).isFinished() && soundMode == 1 && this.targetSoundPlayed[r][c] == 0) {
                              this.effectPlayer.reset(2);
                              this.effectPlayer.play(2);
                              this.targetSoundPlayed[r][c] = 1;
                           }
                        }
                     } else if (!propagate) {
                        this.coverSheet.drawTile(g, 2 + this.cells[r][c].getPhase(), 0, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0);
                     }
                     break;
                  case 14:
                     this.destinationFrames.getGlyph(6 + this.cells[r][c].getPhase()).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, false);
                     if (this.cells[r][c].isPowered()) {
                        if (propagate) {
                           if (this.cells[r][c].isPowered() && !this.cells[r][c].isFinished() && this.cellState[r][c] != 2 && this.cellState[r][c] == 1) {
                              this.cells[r][c].addBigStep(100);
                           }
                        } else if (this.cells[r][c].isLightingUp()) {
                           this.cells[r][c].getGlyphs().getGlyph(6 + this.cells[r][c].getPhase()).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, false);
                           if (this.cells[r][c].getGlyphs().getGlyph(6 + this.cells[r][c].getPhase()).isFinished()) {
                              this.cells[r][c].getGlyphs().getGlyph(6 + this.cells[r][c].getPhase()).reset();
                              this.cells[r][c].setLightingUp(false);
                           }
                        }

                        if (this.cellState[r][c] == 2) {
                           this.destinationFrames.getGlyph(22 + this.cells[r][c].getPhase()).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, false);
                           if (this.destinationFrames.getGlyph(22 + this.cells[r][c].getPhase()).isFinished() && soundMode == 1 && this.targetSoundPlayed[r][c] == 0) {
                              this.effectPlayer.reset(2);
                              this.effectPlayer.play(2);
                              this.targetSoundPlayed[r][c] = 1;
                           }
                        }
                     } else if (!propagate) {
                        this.coverSheet.drawTile(g, 6 + this.cells[r][c].getPhase(), 0, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0);
                     }
                     break;
                  case 16:
                     this.destinationFrames.getGlyph(14).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, false);
                     if (this.cells[r][c].isPowered()) {
                        if (propagate) {
                           if (this.cells[r][c].isPowered() && !this.cells[r][c].isFinished() && this.cellState[r][c] != 2 && this.cellState[r][c] == 1) {
                              this.cells[r][c].addBigStep(100);
                           }
                        } else if (this.cells[r][c].isLightingUp()) {
                           this.cells[r][c].getGlyphs().getGlyph(14).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, false);
                           if (this.cells[r][c].getGlyphs().getGlyph(14).isFinished()) {
                              this.cells[r][c].getGlyphs().getGlyph(14).reset();
                              this.cells[r][c].setLightingUp(false);
                           }
                        }

                        if (this.cellState[r][c] == 2) {
                           this.destinationFrames.getGlyph(30).draw(g, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0, false);
                           if (this.destinationFrames.getGlyph(30).isFinished() && soundMode == 1 && this.targetSoundPlayed[r][c] == 0) {
                              this.effectPlayer.reset(2);
                              this.effectPlayer.play(2);
                              this.targetSoundPlayed[r][c] = 1;
                           }
                        }
                     } else {
                        if (!propagate) {
                           this.coverSheet.drawTile(g, 14, 0, this.cells[r][c].getPixelX() + 30, this.cells[r][c].getPixelY() + 30, 0);
                        }

                     }
               }
            }

            // This check sits outside the isTurning test, so reached cells with isTurning set still
            // count toward both totals.
            if (propagate && this.cellState[r][c] == 2) {
               // count is reused as kind / 10 in integer division. Kinds 12, 13, 14 and 16 give 1
               // and are counted; kind 4 gives 0 and is not. Kind 5 also gives 0, so it is counted
               // by its own test.
               count = this.cells[r][c].getKind();
               count /= 10;
               ++this.cellTally;
               if (this.cells[r][c].getKind() == 5) {
                  ++this.reachedTargets;
               } else if (count == 1) {
                  ++this.reachedTargets;
               }
            }
         }
      }

   }

    /**
     * A corner leg can run to CABLE_LENGTH, 8 pixels more than a cell. A leg drawn at a
     * halfProgress of half maxProgress is therefore 34 pixels and passes the 30-pixel midline by
     * 4.
     */
    private static final int CELL_SIZE = 60;
    private static final int CABLE_LENGTH = 68;

    // Draws the signal filling a straight cell from its ends; returns true once the signal is complete
    // or has reached the middle of a two-sided cell.
    private boolean drawSignalHead(Graphics g, Tetromino c) {
        // Drawing starts 2 pixels up and left of the cell position.
        int x = c.getPixelX() - 2;
        int y = c.getPixelY() - 2;
        boolean isEnabledHead = false;

        int verticalCableLen;
        int horizontalCableLen;

        // Multiplying before dividing keeps the fraction: with progress 5 of maxProgress 10 the
        // bar is 60 * 5 / 10 = 30, half a cell. maxProgress must not be zero, as integer division
        // by zero throws ArithmeticException.
        verticalCableLen = CELL_SIZE * c.getProgress() / c.maxProgress;
        horizontalCableLen = CELL_SIZE * c.getProgress() / c.maxProgress;

        // barHalf centres a bar of width barThickness on the cell midline; with the default 6, bars
        // start at 30 - 3 = 27.
        int barHalf = (barThickness >> 1);

        // Two-sided straight cells are checked first, so a cell with both ends never falls through
        // to the single-end branches; its two bars grow from opposite edges and meet in the
        // middle.
        if (c.isFedFromTop() && c.isFedFromBottom()) {
            // Only an exact match with halfProgress sets the flag; any other progress below
            // maxProgress returns false.
            if (c.getProgress() == c.halfProgress) isEnabledHead = true;
            drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y, barThickness, verticalCableLen);
            drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y + CELL_SIZE - verticalCableLen, barThickness, verticalCableLen);
        } else if (c.isFedFromLeft() && c.isFedFromRight()) {
            if (c.getProgress() == c.halfProgress) isEnabledHead = true;
            drawBar(g, x, y + (CELL_SIZE >> 1) - barHalf, horizontalCableLen, barThickness);
            drawBar(g, x + CELL_SIZE - horizontalCableLen, y + (CELL_SIZE >> 1) - barHalf, horizontalCableLen, barThickness);
        } else if (c.isFedFromTop() && c.getPhase() % 2 == 1) {
            drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y, barThickness, verticalCableLen);
        } else if (c.isFedFromBottom() && c.getPhase() % 2 == 1) {
            drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y + CELL_SIZE - verticalCableLen, barThickness, verticalCableLen);
        } else if (c.isFedFromLeft() && c.getPhase() % 2 == 0) {
            drawBar(g, x, y + (CELL_SIZE >> 1) - barHalf, horizontalCableLen + 5, barThickness);
        } else if (c.isFedFromRight() && c.getPhase() % 2 == 0) {
            drawBar(g, x + CELL_SIZE - horizontalCableLen, y + (CELL_SIZE >> 1) - barHalf, horizontalCableLen + 10, barThickness);
        }

        if (c.getProgress() == c.maxProgress || isEnabledHead)
            return true;

        return false;
    }

    // Draws the signal running through a corner cell; returns true once the signal is complete.
    private boolean drawSignalTail(Graphics g, Tetromino c) {
        int x = c.getPixelX() - 2;
        int y = c.getPixelY() - 2;
        int verticalCableLen;
        int horizontalCableLen;
        int barHalf = (barThickness >> 1);

        // The two-sided corner branches must stay ahead of the single-side ones below; otherwise a
        // top-and-right cell at phase 0 would be caught by the isFedFromTop branch and drawn as a
        // turning leg.
        if (c.isFedFromTop() && c.isFedFromRight() && c.getPhase() == 0) {
            horizontalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
            if (c.getProgress() >= c.halfProgress)
                horizontalCableLen = CABLE_LENGTH * c.halfProgress / c.maxProgress;
            drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y, barThickness, horizontalCableLen);
            drawBar(g, x + CELL_SIZE - horizontalCableLen, y + (CELL_SIZE >> 1) - barHalf, horizontalCableLen, barThickness);

        } else if (c.isFedFromBottom() && c.isFedFromRight() && c.getPhase() == 1) {

            horizontalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
            if (c.getProgress() >= c.halfProgress)
                horizontalCableLen = CABLE_LENGTH * c.halfProgress / c.maxProgress;
            drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y + CELL_SIZE - horizontalCableLen, barThickness, horizontalCableLen);
            drawBar(g, x + CELL_SIZE - horizontalCableLen, y + (CELL_SIZE >> 1) - barHalf, horizontalCableLen, barThickness);

        } else if (c.isFedFromBottom() && c.isFedFromLeft() && c.getPhase() == 2) {

            horizontalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
            if (c.getProgress() >= c.halfProgress)
                horizontalCableLen = CABLE_LENGTH * c.halfProgress / c.maxProgress;
            drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y + CELL_SIZE - horizontalCableLen, barThickness, horizontalCableLen);
            drawBar(g, x, y + (CELL_SIZE >> 1) - barHalf, horizontalCableLen, barThickness);

        } else if (c.isFedFromTop() && c.isFedFromLeft() && c.getPhase() == 3) {
            horizontalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
            if (c.getProgress() >= c.halfProgress)
                horizontalCableLen = CABLE_LENGTH * c.halfProgress / c.maxProgress;
            drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y, barThickness, horizontalCableLen);
            drawBar(g, x, y + (CELL_SIZE >> 1) - barHalf, horizontalCableLen, barThickness);

        } else if (c.isFedFromTop() && c.getPhase() == 0) {
            // Up to halfProgress only the entry leg grows. Past it, the entry leg is held at its
            // turn length and the exit leg grows from the centre by the remaining progress. With
            // maxProgress 10, halfProgress 5 and progress 8, the legs are 34 and 20 pixels (204 /
            // 10 truncated).
            if (c.getProgress() <= c.halfProgress) {
                verticalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
                drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y, barThickness, verticalCableLen);
            } else {
                verticalCableLen = CABLE_LENGTH * c.halfProgress / c.maxProgress;
                horizontalCableLen = CABLE_LENGTH * (c.getProgress() - c.halfProgress) / c.maxProgress;
                drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y, barThickness, verticalCableLen);
                drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y + (CELL_SIZE >> 1) - barHalf, horizontalCableLen, barThickness);
            }
        } else if (c.isFedFromRight() && c.getPhase() == 0) {

            if (c.getProgress() <= c.halfProgress) {
                horizontalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
                drawBar(g, x + CELL_SIZE - horizontalCableLen, y + (CELL_SIZE >> 1) - barHalf, horizontalCableLen + 10, barThickness);
            } else {

                verticalCableLen = CABLE_LENGTH * c.halfProgress / c.maxProgress;
                horizontalCableLen = CABLE_LENGTH * (c.getProgress() - c.halfProgress) / c.maxProgress;
                drawBar(g, x + CELL_SIZE - verticalCableLen, y + (CELL_SIZE >> 1) - barHalf, verticalCableLen + 10, barThickness);
                // The exit leg grows upward, its top edge moving away from the centre, so its
                // lower end stays at the midline plus barHalf.
                drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y + (CELL_SIZE >> 1) - horizontalCableLen + barHalf, barThickness, horizontalCableLen);
            }
        } else if (c.isFedFromRight() && c.getPhase() == 1) {

            if (c.getProgress() <= c.halfProgress) {
                horizontalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
                drawBar(g, x + CELL_SIZE - horizontalCableLen, y + (CELL_SIZE >> 1) - barHalf, horizontalCableLen + 5, barThickness);
            } else {
                verticalCableLen = CABLE_LENGTH * c.halfProgress / c.maxProgress;
                horizontalCableLen = CABLE_LENGTH * (c.getProgress() - c.halfProgress) / c.maxProgress;
                drawBar(g, x + CELL_SIZE - verticalCableLen, y + (CELL_SIZE >> 1) - barHalf, verticalCableLen + 5, barThickness);
                drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y + (CELL_SIZE >> 1), barThickness, horizontalCableLen);
            }
        } else if (c.isFedFromBottom() && c.getPhase() == 1) {

            if (c.getProgress() <= c.halfProgress) {
                verticalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
                drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y + CELL_SIZE - verticalCableLen, barThickness, verticalCableLen);
            } else {
                verticalCableLen = CABLE_LENGTH * c.halfProgress / c.maxProgress;
                horizontalCableLen = CABLE_LENGTH * (c.getProgress() - c.halfProgress) / c.maxProgress;
                drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y + CELL_SIZE - verticalCableLen, barThickness, verticalCableLen);
                drawBar(g, x + (CELL_SIZE >> 1), y + (CELL_SIZE >> 1) - barHalf, horizontalCableLen, barThickness);
            }
        } else if (c.isFedFromLeft() && c.getPhase() == 2) {

            if (c.getProgress() <= c.halfProgress) {
                horizontalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
                drawBar(g, x, y + (CELL_SIZE >> 1) - barHalf, horizontalCableLen, barThickness);
            } else {
                verticalCableLen = CABLE_LENGTH * c.halfProgress / c.maxProgress;
                horizontalCableLen = CABLE_LENGTH * (c.getProgress() - c.halfProgress) / c.maxProgress;

                drawBar(g, x, y + (CELL_SIZE >> 1) - barHalf, verticalCableLen, barThickness);
                drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y + (CELL_SIZE >> 1), barThickness, horizontalCableLen);
            }
        } else if (c.isFedFromBottom() && c.getPhase() == 2) {

            if (c.getProgress() <= c.halfProgress) {
                verticalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
                drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y + CELL_SIZE - verticalCableLen, barThickness, verticalCableLen);
            } else {
                verticalCableLen = CABLE_LENGTH * c.halfProgress / c.maxProgress;
                horizontalCableLen = CABLE_LENGTH * (c.getProgress() - c.halfProgress) / c.maxProgress;

                drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y + CELL_SIZE - verticalCableLen, barThickness, verticalCableLen);
                // The exit leg grows leftward, so its right end stays at the midline plus barHalf.
                drawBar(g, x + (CELL_SIZE >> 1) - horizontalCableLen + barHalf, y + (CELL_SIZE >> 1) - barHalf, horizontalCableLen, barThickness);
            }
        } else if (c.isFedFromLeft() && c.getPhase() == 3) {

            if (c.getProgress() <= c.halfProgress) {
                horizontalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
                drawBar(g, x, y + (CELL_SIZE >> 1) - barHalf, horizontalCableLen, barThickness);
            } else {

                verticalCableLen = CABLE_LENGTH * c.halfProgress / c.maxProgress;
                horizontalCableLen = CABLE_LENGTH * (c.getProgress() - c.halfProgress) / c.maxProgress;
                drawBar(g, x, y + (CELL_SIZE >> 1) - barHalf, verticalCableLen, barThickness);
                drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y + (CELL_SIZE >> 1) - horizontalCableLen + barHalf, barThickness, horizontalCableLen);
            }
        } else if (c.isFedFromTop() && c.getPhase() == 3) {

            if (c.getProgress() <= c.halfProgress) {
                verticalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
                drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y, barThickness, verticalCableLen);
            } else {

                verticalCableLen = CABLE_LENGTH * c.halfProgress / c.maxProgress;
                horizontalCableLen = CABLE_LENGTH * (c.getProgress() - c.halfProgress) / c.maxProgress;

                drawBar(g, x + (CELL_SIZE >> 1) - barHalf, y, barThickness, verticalCableLen);
                drawBar(g, x + (CELL_SIZE >> 1) - horizontalCableLen + barHalf, y + (CELL_SIZE >> 1) - barHalf, horizontalCableLen, barThickness);
            }
        }

        // Completion here depends only on maxProgress. A cell matching no branch draws nothing but
        // still reports completion at maxProgress.
        if (c.getProgress() == c.maxProgress)
            return true;

        return false;
    }

    // Paints the part of the cell's pipe that the flow has filled so far; true once the cell is full.
    private boolean drawGate(Graphics g, Tetromino cell) {
        // The 2-px shift moves the origin up and left of the cell position. The offsets below (30
        // for the middle, 60 for the far edge) are measured from this origin.
        int drawX = cell.getPixelX() - 2;
        int drawY = cell.getPixelY() - 2;
        // maxProgress is the divisor of every length below, so a zero value throws
        // ArithmeticException. Lengths map progress onto the 60-pixel span and truncate toward
        // zero; for example, progress 5 of 12 gives 60*5/12 = 25 px.
        int mid = cell.maxProgress;
        int topPadding = barThickness;
        int barHalf = topPadding >> 1;

        // Branch order matters. Each flow direction tests three openings first, then pairs, then
        // single sides, because a single-side test such as isFedFromTop() would also match a cell with
        // more openings and end the chain early. A phase outside 0..3 matches no branch,
        // so nothing is drawn, but the completion check below still runs.
        if (cell.isFedFromTop() && cell.isFedFromBottom() && cell.isFedFromRight() && (cell.getPhase() == 0)) {
            int length;
            if (cell.getProgress() >= cell.halfProgress) {
                // All three arms grow at the same rate and stop at halfProgress. For example,
                // halfProgress 6 with maxProgress 12 caps each arm at 60*6/12 = 30 px, which
                // reaches the middle.
                length = 60 * cell.halfProgress / mid;
            } else {
                length = 60 * cell.getProgress() / mid;
            }
            drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
            drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
            drawBar(g, drawX + 60 - length, drawY + 30 - barHalf, length, topPadding);
        } else if (cell.isFedFromTop() && cell.isFedFromRight() && (cell.getPhase() == 0)) {
            int length = 60 * cell.getProgress() / mid;
            int secondLength = 60 * cell.getProgress() / mid;
            // Up to halfProgress both arms share one length. After that the right arm stays at its
            // halfProgress length while the top arm keeps growing with the full progress.
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
                drawBar(g, drawX + 60 - secondLength, drawY + 30 - barHalf, secondLength, topPadding);
                // This fill uses whatever colour the previous drawBar left set, which is the inner
                // colour at index 2.
                g.fillRect(drawX + 30 - barHalf, drawY, topPadding, length);
                drawBar(g, drawX + 60 - secondLength, drawY + 30 - barHalf, secondLength, topPadding);
            } else {
                int thirdLength = 60 * cell.halfProgress / mid;
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
                drawBar(g, drawX + 60 - thirdLength, drawY + 30 - barHalf, thirdLength, topPadding);
            }
        } else if (cell.isFedFromBottom() && cell.isFedFromRight() && (cell.getPhase() == 0)) {
            int length = 60 * cell.getProgress() / mid;
            int secondLength = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
                drawBar(g, drawX + 60 - secondLength, drawY + 30 - barHalf, secondLength, topPadding);
            } else {
                int thirdLength = 60 * cell.halfProgress / mid;
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
                drawBar(g, drawX + 60 - thirdLength, drawY + 30 - barHalf, thirdLength, topPadding);
            }
        } else if (cell.isFedFromTop() && cell.isFedFromBottom() && (cell.getPhase() == 0)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
            } else {
                int secondLength = 60 * cell.halfProgress / mid;
                // Past halfProgress, only the remaining progress feeds the third segment. For
                // example, progress 9, halfProgress 6 and maxProgress 12 give 60*3/12 = 15 px.
                int thirdLength = 60 * (cell.getProgress() - cell.halfProgress) / mid;
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - secondLength, topPadding, secondLength);
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, secondLength);
                drawBar(g, drawX + 30 - barHalf, drawY + 30 - barHalf, thirdLength, topPadding);
            }
        } else if (cell.isFedFromTop() && (cell.getPhase() == 0)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
            } else {
                int secondLength = 60 * (cell.getProgress() - cell.halfProgress) / mid;
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
                drawBar(g, drawX + 30, drawY + 30 - barHalf, secondLength, topPadding);
            }
        } else if (cell.isFedFromBottom() && (cell.getPhase() == 0)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
            } else {
                int secondLength = 60 * (cell.getProgress() - cell.halfProgress) / mid;
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
                drawBar(g, drawX + 30, drawY + 30 - barHalf, secondLength, topPadding);
            }
        } else if (cell.isFedFromRight() && (cell.getPhase() == 0)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                // The extra 5 px let the bar run past the right edge, ending at drawX + 65.
                drawBar(g, drawX + 60 - length, drawY + 30 - barHalf, length + 5, topPadding);
            } else {
                int secondLength = 60 * cell.halfProgress / mid;
                int thirdLength = 60 * (cell.getProgress() - cell.halfProgress) / mid;
                drawBar(g, drawX + 60 - secondLength, drawY + 30 - barHalf, secondLength + 5, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 30 - thirdLength, topPadding, thirdLength);
                drawBar(g, drawX + 30 - barHalf, drawY + 30, topPadding, thirdLength);
            }
        } else if (cell.isFedFromRight() && cell.isFedFromLeft() && cell.isFedFromBottom() && (cell.getPhase() == 1)) {
            int length;
            if (cell.getProgress() >= cell.halfProgress) {
                length = 60 * cell.halfProgress / mid;
            } else {
                length = 60 * cell.getProgress() / mid;
            }
            // Adding barHalf shifts the right arm 3 px right, so it ends at drawX + 63.
            drawBar(g, drawX + 60 - length + barHalf, drawY + 30 - barHalf, length, topPadding);
            drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
            drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
        } else if (cell.isFedFromLeft() && cell.isFedFromBottom() && (cell.getPhase() == 1)) {
            int length = 60 * cell.getProgress() / mid;
            int secondLength = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - secondLength, topPadding, secondLength);
            } else {
                int thirdLength = 60 * cell.halfProgress / mid;
                drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - thirdLength, topPadding, thirdLength);
            }
        } else if (cell.isFedFromRight() && cell.isFedFromBottom() && (cell.getPhase() == 1)) {
            int length = 60 * cell.getProgress() / mid;
            int secondLength = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX + 60 - length + barHalf, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - secondLength, topPadding, secondLength);
            } else {
                int thirdLength = 60 * cell.halfProgress / mid;
                drawBar(g, drawX + 60 - length + barHalf, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - thirdLength, topPadding, thirdLength);
            }
        } else if (cell.isFedFromRight() && cell.isFedFromLeft() && (cell.getPhase() == 1)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX + 60 - length + barHalf, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
            } else {
                // Here secondLength equals length, so both horizontal arms keep growing with the
                // full progress while a downward segment grows from the middle.
                int secondLength = 60 * cell.getProgress() / mid;
                int thirdLength = 60 * (cell.getProgress() - cell.halfProgress) / mid;
                drawBar(g, drawX + 60 - secondLength + barHalf, drawY + 30 - barHalf, secondLength, topPadding);
                drawBar(g, drawX, drawY + 30 - barHalf, secondLength, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 30, topPadding, thirdLength);
            }
        } else if (cell.isFedFromLeft() && (cell.getPhase() == 1)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
            } else {
                int secondLength = 60 * (cell.getProgress() - cell.halfProgress) / mid;
                drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 30, topPadding, secondLength);
            }
        } else if (cell.isFedFromRight() && (cell.getPhase() == 1)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX + 60 - length, drawY + 30 - barHalf, length + 5, topPadding);
            } else {
                int secondLength = 60 * (cell.getProgress() - cell.halfProgress) / mid;
                drawBar(g, drawX + 60 - length, drawY + 30 - barHalf, length + 5, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 30, topPadding, secondLength);
            }
        } else if (cell.isFedFromBottom() && (cell.getPhase() == 1)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length + barHalf, topPadding, length);
            } else {
                int secondLength = 60 * cell.halfProgress / mid;
                int thirdLength = 60 * (cell.getProgress() - cell.halfProgress) / mid;
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - secondLength + barHalf, topPadding, secondLength);
                drawBar(g, drawX + 30 - thirdLength, drawY + 30 - barHalf, thirdLength, topPadding);
                drawBar(g, drawX + 30, drawY + 30 - barHalf, thirdLength, topPadding);
            }
        } else if (cell.isFedFromTop() && cell.isFedFromBottom() && cell.isFedFromLeft() && (cell.getPhase() == 2)) {
            int length;
            if (cell.getProgress() >= cell.halfProgress) {
                length = 60 * cell.halfProgress / mid;
            } else {
                length = 60 * cell.getProgress() / mid;
            }
            drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
            drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
            drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
        } else if (cell.isFedFromTop() && cell.isFedFromLeft() && (cell.getPhase() == 2)) {
            int length = 60 * cell.getProgress() / mid;
            int secondLength = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
                drawBar(g, drawX, drawY + 30 - barHalf, secondLength, topPadding);
            } else {
                int thirdLength = 60 * cell.halfProgress / mid;
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
                drawBar(g, drawX, drawY + 30 - barHalf, thirdLength, topPadding);
            }
        } else if (cell.isFedFromBottom() && cell.isFedFromLeft() && (cell.getPhase() == 2)) {
            int length = 60 * cell.getProgress() / mid;
            int secondLength = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
                drawBar(g, drawX, drawY + 30 - barHalf, secondLength, topPadding);
            } else {
                int thirdLength = 60 * cell.halfProgress / mid;
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
                drawBar(g, drawX, drawY + 30 - barHalf, thirdLength, topPadding);
            }
        } else if (cell.isFedFromTop() && cell.isFedFromBottom() && (cell.getPhase() == 2)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
            } else {
                int secondLength = 60 * cell.halfProgress / mid;
                int thirdLength = 60 * (cell.getProgress() - cell.halfProgress) / mid;
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - secondLength, topPadding, secondLength);
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, secondLength);
                drawBar(g, drawX + 30 - thirdLength, drawY + 30 - barHalf, thirdLength, topPadding);
            }
        } else if (cell.isFedFromTop() && (cell.getPhase() == 2)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
            } else {
                int secondLength = 60 * (cell.getProgress() - cell.halfProgress) / mid;
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
                // Starting at drawX + 31 - secondLength and widened by 4 px, this bar always ends
                // at drawX + 35.
                drawBar(g, drawX + 30 - secondLength + barHalf - 2, drawY + 30 - barHalf, secondLength + 4, topPadding);
            }
        } else if (cell.isFedFromBottom() && (cell.getPhase() == 2)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                // The extra 10 px carry the bar below the bottom edge, to drawY + 70.
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length + 10);
            } else {
                int secondLength = 60 * (cell.getProgress() - cell.halfProgress) / mid;
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length + 10);
                drawBar(g, drawX + 30 - secondLength, drawY + 30 - barHalf, secondLength, topPadding);
            }
        } else if (cell.isFedFromLeft() && (cell.getPhase() == 2)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
            } else {
                int secondLength = 60 * cell.halfProgress / mid;
                int thirdLength = 60 * (cell.getProgress() - cell.halfProgress) / mid;
                drawBar(g, drawX, drawY + 30 - barHalf, secondLength, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 30 - thirdLength, topPadding, thirdLength);
                drawBar(g, drawX + 30 - barHalf, drawY + 30, topPadding, thirdLength);
            }
        } else if (cell.isFedFromRight() && cell.isFedFromLeft() && cell.isFedFromTop() && (cell.getPhase() == 3)) {
            int length;
            if (cell.getProgress() >= cell.halfProgress) {
                length = 60 * cell.halfProgress / mid;
            } else {
                length = 60 * cell.getProgress() / mid;
            }
            drawBar(g, drawX + 60 - length + barHalf, drawY + 30 - barHalf, length, topPadding);
            drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
            drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
        } else if (cell.isFedFromLeft() && cell.isFedFromTop() && (cell.getPhase() == 3)) {
            int length = 60 * cell.getProgress() / mid;
            int secondLength = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, secondLength);
            } else {
                int thirdLength = 60 * cell.halfProgress / mid;
                drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, thirdLength);
            }
        } else if (cell.isFedFromRight() && cell.isFedFromTop() && (cell.getPhase() == 3)) {
            int length = 60 * cell.getProgress() / mid;
            int secondLength = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX + 60 - length + barHalf, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, secondLength);
            } else {
                int thirdLength = 60 * cell.halfProgress / mid;
                drawBar(g, drawX + 60 - length + barHalf, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, thirdLength);
            }
        } else if (cell.isFedFromRight() && cell.isFedFromLeft() && (cell.getPhase() == 3)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX + 60 - length + barHalf, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
            } else {
                int secondLength = 60 * cell.getProgress() / mid;
                int thirdLength = 60 * (cell.getProgress() - cell.halfProgress) / mid;
                drawBar(g, drawX + 60 - secondLength + barHalf, drawY + 30 - barHalf, secondLength, topPadding);
                drawBar(g, drawX, drawY + 30 - barHalf, secondLength, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 30 - thirdLength, topPadding, thirdLength);
            }
        } else if (cell.isFedFromLeft() && (cell.getPhase() == 3)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                // The bar starts 5 px left of the origin, outside the left edge.
                drawBar(g, drawX - 5, drawY + 30 - barHalf, length, topPadding);
            } else {
                int secondLength = 60 * (cell.getProgress() - cell.halfProgress) / mid;
                drawBar(g, drawX - 5, drawY + 30 - barHalf, length + 5, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 30 - secondLength, topPadding, secondLength);
            }
        } else if (cell.isFedFromRight() && (cell.getPhase() == 3)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX + 60 - length, drawY + 30 - barHalf, length + 5, topPadding);
            } else {
                int secondLength = 60 * (cell.getProgress() - cell.halfProgress) / mid;
                drawBar(g, drawX + 60 - length, drawY + 30 - barHalf, length + 5, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 30 - secondLength, topPadding, secondLength);
            }
        } else if (cell.isFedFromTop() && (cell.getPhase() == 3)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.halfProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
            } else {
                int secondLength = 60 * cell.halfProgress / mid;
                int thirdLength = 60 * (cell.getProgress() - cell.halfProgress) / mid;
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, secondLength);
                drawBar(g, drawX + 30 - thirdLength, drawY + 30 - barHalf, thirdLength, topPadding);
                drawBar(g, drawX + 30, drawY + 30 - barHalf, thirdLength, topPadding);
            }
        }

        // This returns true only when progress equals maxProgress exactly; a progress beyond
        // maxProgress returns false.
        if (cell.getProgress() == cell.maxProgress) {
            return true;
        }
        return false;
    }


    // Draws a three-tone bar; a height of 6 means a horizontal bar, anything else a vertical one.
    private void drawBar(Graphics g, int x, int y, int width, int height) {
        if (height == 6) {
            // Each later fill paints over the earlier one, so the bands must go outer to inner.
            // Index 0 is the 10-px outer band, index 1 the 6-px band at offset 2, and index 2 the
            // 4-px band at offset 3. The drawn thickness is always 10 px, whatever height is
            // passed.
            g.setColor(barRed[0], barGreen[0], barBlue[0]);
            g.fillRect(x, y, width, 10);
            g.setColor(barRed[1], barGreen[1], barBlue[1]);
            g.fillRect(x, y + 2, width, 6);
            g.setColor(barRed[2], barGreen[2], barBlue[2]);
            g.fillRect(x, y + 3, width, 4);
        } else {
            // The vertical bar uses the same three bands across the width, with the passed height
            // as its length.
            g.setColor(barRed[0], barGreen[0], barBlue[0]);
            g.fillRect(x, y, 10, height);
            g.setColor(barRed[1], barGreen[1], barBlue[1]);
            g.fillRect(x + 2, y, 6, height);
            g.setColor(barRed[2], barGreen[2], barBlue[2]);
            g.fillRect(x + 3, y, 4, height);
        }
    }

	/**
	 * This builds every sprite sheet, font and button and writes sizes into the static Layout
	 * fields. It must finish before anything reads Layout or the button positions.
	 */
	static void initResources(CircuitCanvas canvas)
	{
		// Each image that fails to load is logged and its field stays unset. The later images in
		// the block are skipped too, and setup continues.
		try {
			canvas.enableSoundImage = Image.createImage("/enable_sound.png");
			canvas.yesButtonImage = Image.createImage("/button_yes.png");
			canvas.noButtonImage = Image.createImage("/button_no.png");
			canvas.yesSelectedImage = Image.createImage("/button_yes_selected.png");
			canvas.noSelectedImage = Image.createImage("/button_no_selected.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Fonts are built only on the first call, keyed on titleFont. The sprite sheets below are
		// rebuilt on every call.
		if (canvas.titleFont == null)
		{
			canvas.shadowFont = new BitmapFont(FontData.readResource("/fontstripfocus.GT"), "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!(),.-'|/=%#$~+<>?:;[]{}@^_0123456789*&", true);
			canvas.titleFont = new BitmapFont(FontData.readResource("/fontstrip.GT"), "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!(),.-'|/=%#$~+<>?:;[]{}@^_0123456789*&", true);
			canvas.paragraphFont = new BitmapFont(FontData.readResource("/smallfontstrip.GT"), "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!(),.-'|/=%#$~+<>?:;[]{}@^_0123456789*&", true);
			canvas.paragraphFont.widenGap(1);
		}

		canvas.textSheet = new FontData();
		canvas.textSheet.load(FontData.readResource("/text.GT"), true);
		canvas.textTiles = new GlyphTable(canvas.textSheet);
		canvas.frameSheet = new FontData();
		canvas.frameSheet.load(FontData.readResource("/framegt.GT"), true);
		canvas.frameTiles = new GlyphTable(canvas.frameSheet);
		canvas.treasureSheet = new FontData();
		canvas.treasureSheet.load(FontData.readResource("/treasure.GT"), true);
		canvas.treasureTiles = new GlyphTable(canvas.treasureSheet);
		canvas.handSheet = new FontData();
		canvas.handSheet.load(FontData.readResource("/handgt.GT"), true);
		canvas.handTiles = new GlyphTable(canvas.handSheet);
		canvas.bgSheet = new FontData();
		canvas.bgSheet.load(FontData.readResource("/bg.GT"), true);
		canvas.bgFrames = new GlyphTable(canvas.bgSheet);
		canvas.menuSheet = new FontData();
		canvas.menuSheet.load(FontData.readResource("/menugt.GT"), true);
		canvas.menuTiles = new GlyphTable(canvas.menuSheet);
		canvas.sourceSheet = new FontData();
		canvas.destinationSheet = new FontData();
		canvas.focusSheet = new FontData();
		// Only storyUnlocked and timeHuntUnlocked get bit 0 set here. helpSeen and bonusProgress are only
		// constructed.
		canvas.storyUnlocked = new CellMask(50, "1");
		canvas.storyUnlocked.set(0, true);
		canvas.timeHuntUnlocked = new CellMask(31, "2");
		canvas.timeHuntUnlocked.set(0, true);
		canvas.helpSeen = new CellMask(3, "3");
		canvas.bonusProgress = new CellMask(2, "4");
		canvas.getWidth();
		canvas.getHeight();
		canvas.levelFailed = false;
		canvas.screenReady = true;
		canvas.levelLoaded = false;
		Layout.menuState = 7;
		canvas.turnPending = false;
		canvas.continueLocked = false;
		canvas.gameOver = false;
		canvas.targetCount = 0;
		canvas.matchedCount = 0;
		canvas.curRow = 0;
		canvas.curCol = 0;
		canvas.drawPending = true;
		canvas.showingDialog = false;
		int moduleId;
		int height;
		int width;
		moduleId = canvas.frameTiles.getGlyph(0).getFrameId();
		Layout.frameTopHeight = canvas.frameSheet.frameHeight(moduleId);
		moduleId = canvas.frameTiles.getGlyph(1).getFrameId();
		Layout.frameSideWidth = canvas.frameSheet.frameWidth(moduleId);
		moduleId = canvas.frameTiles.getGlyph(7).getFrameId();
		height = canvas.frameSheet.frameHeight(moduleId);
		width = canvas.frameSheet.frameWidth(moduleId);
		// The popup is the frame-7 module plus a 15-pixel margin each way. A 100x60 module gives a
		// 115x75 popup.
		Layout.popupWidth = width + 15;
		Layout.popupHeight = height + 15;
		moduleId = canvas.menuTiles.getGlyph(17).getFrameId();
		height = canvas.menuSheet.frameHeight(moduleId);
		width = canvas.menuSheet.frameWidth(moduleId);
		Layout.menuItemWidth = width;
		Layout.menuItemHeight = height;
		moduleId = canvas.menuTiles.getGlyph(25).getFrameId();
		height = canvas.menuSheet.frameHeight(moduleId);
		width = canvas.menuSheet.frameWidth(moduleId);
		// Frame 25 gets a smaller 5-pixel margin. A 40x20 module gives a 45x25 box.
		Layout.buttonWidth = width + 5;
		Layout.buttonHeight = height + 5;

		// Shift each treasure position to the centre of its sprite
		int index;
		// This shifts the static Layout.treasurePositions in place, so a second call to initResources
		// moves every treasure by another half-size. treasureFrameIds has five slots, so
		// Layout.treasureFrames must hold at most five ids.
		for (index = 0; index < Layout.treasureFrames.length; ++index)
		{
			// treasureFrameIds, treasureWidth and treasureHeight act as scratch here. After the loop they
			// hold the last treasure's frame id, width and height.
			canvas.treasureFrameIds[index] = canvas.treasureTiles.getGlyph(Layout.treasureFrames[index]).getFrameId();
			canvas.treasureWidth = canvas.treasureSheet.frameWidth(canvas.treasureFrameIds[index]);
			canvas.treasureHeight = canvas.treasureSheet.frameHeight(canvas.treasureFrameIds[index]);
			// Halving with >> 1 rounds down. A sprite 25 wide and 18 high moves its point right by
			// 12 and down by 9.
			Layout.treasurePositions[index][0] += canvas.treasureWidth >> 1;
			Layout.treasurePositions[index][1] += canvas.treasureHeight >> 1;
		}

		canvas.forwardSprite1 = new AnimatedSprite(canvas.menuSheet, 8);
		canvas.forwardSprite2 = new AnimatedSprite(canvas.menuSheet, 10);
		canvas.forwardSprite3 = new AnimatedSprite(canvas.menuSheet, 9);
		canvas.forwardSprite4 = new AnimatedSprite(canvas.menuSheet, 11);
		canvas.forwardSprite5 = new AnimatedSprite(canvas.menuSheet, 8);
		canvas.forwardSprite6 = new AnimatedSprite(canvas.menuSheet, 10);
		canvas.forwardSprite7 = new AnimatedSprite(canvas.menuSheet, 9);
		canvas.forwardSprite8 = new AnimatedSprite(canvas.menuSheet, 11);
		canvas.backSprite1 = new AnimatedSprite(canvas.menuSheet, 12);
		canvas.backSprite2 = new AnimatedSprite(canvas.menuSheet, 14);
		canvas.backSprite3 = new AnimatedSprite(canvas.menuSheet, 13);
		canvas.backSprite4 = new AnimatedSprite(canvas.menuSheet, 15);
		canvas.backSprite5 = new AnimatedSprite(canvas.menuSheet, 12);
		canvas.backSprite6 = new AnimatedSprite(canvas.menuSheet, 14);
		canvas.backSprite7 = new AnimatedSprite(canvas.menuSheet, 13);
		canvas.backSprite8 = new AnimatedSprite(canvas.menuSheet, 15);
		// Each y here is the layout position plus the full height of the matching button module.
		canvas.mirroredTopLeft[0][0] = Layout.topLeft[0];
		canvas.mirroredTopLeft[0][1] = Layout.topLeft[1];
		canvas.mirroredTopLeft[0][1] += canvas.menuSheet.frameHeight(canvas.forwardSprite3.getFrameId());
		canvas.mirroredBottomLeft[0][0] = Layout.bottomLeft[0];
		canvas.mirroredBottomLeft[0][1] = Layout.bottomLeft[1];
		canvas.mirroredBottomLeft[0][1] += canvas.menuSheet.frameHeight(canvas.forwardSprite4.getFrameId());
		canvas.mirroredTopRight[0][0] = Layout.topRight[0];
		canvas.mirroredTopRight[0][1] = canvas.mirroredTopLeft[0][1];
		// The y of mirroredTopRight falls between the two button rows. With mirroredTopLeft y 60, a
		// forwardSprite3 height of 20 and a forwardSprite1 height of 30, it is 60 + 10 + 15 = 85.
		canvas.mirroredTopRight[0][1] += canvas.menuSheet.frameHeight(canvas.forwardSprite3.getFrameId()) >> 1;
		canvas.mirroredTopRight[0][1] += canvas.menuSheet.frameHeight(canvas.forwardSprite1.getFrameId()) >> 1;
		canvas.mirroredBottomRight[0][0] = Layout.bottomRight[0];
		// mirroredBottomRight shares mirroredTopRight's row, so changing the sum above moves both.
		canvas.mirroredBottomRight[0][1] = canvas.mirroredTopRight[0][1];
		// This must stay after the loop and the Layout reads above, because they take module sizes
		// from treasureSheet.
		canvas.treasureSheet.dropImages();
		canvas.filledCount = 0;
		// This is reached only when no uncaught exception stopped setup earlier.
		canvas.startThreadLaunched = true;
	}

	/**
	 * This reloads the level only and does not rerun initResources, so the Layout offsets are not
	 * shifted again.
	 */
	static void restartGame(CircuitCanvas canvas)
	{
		canvas.loadLevel();
	}
}
