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
import unnamed.CellMask;
import unnamed.FontData;
import unnamed.GameClock;
import unnamed.GameConfig;
import unnamed.GlyphTable;
import unnamed.MenuItems;
import unnamed.RandomUtil;
import unnamed.SoftKeys;
import unnamed.SoundPlayer;
import unnamed.Tetromino;
import unnamed.TextTable;

/**
 * Full-screen game canvas that also serves as a Runnable; the constructor only sets up state,
 * sound, splash images and input probing.
 */
public final class CircuitCanvas extends Canvas implements Runnable {

    boolean inputLocked;
    private boolean slideSoundPending;
    private boolean soundTogglePressed;
    private boolean started;
    private static byte soundEnabled;
    private SoundPlayer soundPlayer;
    private SoundPlayer effectPlayer;
    private boolean zoneHeaderFocused;
    private boolean returnSoundPending;
    private byte paintedState;
    boolean timeHuntMode;
    private boolean tutorialMode;
    private int handTimer;
    private boolean nextLevelAllowed;
    private boolean lastLevelWon;
    private boolean storyTextComplete;
    private int filledTargetCount;
    private boolean menuChoiceConfirmed;
    private boolean hintShown;
    private boolean backPressed;
    private boolean leftSoftPressed;
    private boolean rightSoftPressed;
    private boolean threeButtonSoundPlayed;
    private boolean twoButtonSoundPlayed;
    private boolean anyCellPressed;
    private int cellWidth;
    private int cellHeight;
    private int arrowWidth;
    private int arrowHeight;
    private int slideDivisor;
    private byte zoneIndex;
    private byte storyPageCount;
    private byte timeHuntPageCount;
    private int menuSlideOffset;
    private int menuSlideSpeed;
    private FontData textArchive;
    private GlyphTable textSprites;
    private FontData frameArchive;
    private GlyphTable frameSprites;
    private FontData treasureArchive;
    private GlyphTable treasureSprites;
    private FontData handArchive;
    private GlyphTable handSprites;
    private FontData backgroundArchive;
    private GlyphTable backgroundSprites;
    private BitmapFont textFont;
    private BitmapFont shadowFont;
    private BitmapFont bodyFont;
    private FontData menuArchive;
    private GlyphTable menuSprites;
    private FontData coverArchive;
    private FontData destTiles;
    private GlyphTable destSprites;
    private FontData shapeArchive;
    private GlyphTable shapeSprites;
    private FontData sourceArchive;
    private GlyphTable sourceSprites;
    private FontData focusTiles;
    private GlyphTable focusSprites;
    private AnimatedSprite popupCloseTop;
    private AnimatedSprite popupCloseBottom;
    private AnimatedSprite popupOpenTop;
    private AnimatedSprite popupOpenBottom;
    private long deadline;
    private Image splashImage;
    private Image fadeImage;
    private Image enableSoundImage;
    private Image yesImage;
    private Image noImage;
    private Image yesSelectedImage;
    private Image noSelectedImage;
    int levelNumber;
    private int tappedRow;
    private int tappedColumn;
    private boolean dialogOpen;
    private boolean isLoading;
    private boolean tapPending;
    boolean actionLatched;
    private boolean cellConfirmed;
    private boolean exitRequested;
    boolean traceRequested;
    private boolean fadeOut;
    private boolean popupAnimating;
    private boolean popupOpening;
    private boolean pauseTouched;
    private Tetromino[][] grid;
    private int gridRows;
    private int cols;
    private int sourceRow;
    private int sourceCol;
    private int gridX;
    private int targetCount;
    private int connectedCount;
    private int cursorRow;
    private int cursorColumn;
    CellMask storyUnlocked;
    CellMask timeHuntUnlocked;
    private CellMask progress;
    private CellMask achievementFlags;
    private boolean levelLoaded;
    private boolean pointerSupported;
    private boolean allTargetsPowered;
    private boolean levelSolved;
    private int[][] cellPositions;
    private boolean[] cellPressed;
    private int[][] buttonPositions;
    private int[][] pauseButtons;
    private int[][] resultButtons;
    private int[][] menuPositions;
    private int[][] arrowPositions;
    private int[] bevelRed;
    private int[] bevelGreen;
    private int[] bevelBlue;
    private boolean[] menuChosen;
    private boolean[] mainMenuChosen;
    private boolean[] pauseChosen;
    private boolean[] resultChosen;
    private boolean menuLeaving;
    private boolean menuActive;
    private int[][] cellStates;
    private byte[][] cellFlags;
    public boolean anyLit;
    private int filledCount;
    private MIDlet midlet;
    private byte mainMenuCursor;
    private byte modeMenuCursor;
    private byte levelCursor;
    private byte pauseCursor;
    private byte resultCursor;
    private byte infoMenuCursor;
    private byte helpMenuCursor;
    private PromotionCanvas promotion;
    private BannerCanvas exitBanner;
    private boolean isReady;
    private int creditsScroll;
    private int[] cardFrames;
    /**
     * Five entries, one for each element of cardFrames, which is also allocated with length 5;
     * keep the two lengths equal.
     */
    private static int[] clearedCardFrames = {47, 47, 51, 51, 55};
    private int treasureFrameWidth;
    private int treasureFrameHeight;
    private boolean canAdvance;
    private boolean bonusUnlocked;
    private int typewriterIndex;
    private boolean popupFirstFrame;
    private int effectVolume;
    private long secondsLeft;
    private long timeOffset;
    private long secondsLeftAtPause;
    private long clockSeconds;
    private boolean lowTimeWarningPending;
    private GameClock clock;
    private int dragStartX;
    private byte pressedZone;
    private int pressedCellIndex;
    private boolean arrowTouched;
    private boolean canvasShown;
    private boolean keyUp;
    private String platformName;
    private long creationTime;
    private int filledCellCount;
    private int solvedFrames;
    private boolean firstClear;
    private boolean timeHuntFinished;
    private int wireThickness;

    static Hashtable configHashTable;

    /**
     * Every field gets an explicit start value here, so a new instance never inherits state from
     * an earlier one. The exception is the static soundEnabled, which keeps its value across
     * instances.
     */
    public CircuitCanvas(MIDlet midlet) {
        this.inputLocked = false;
        this.slideSoundPending = false;
        this.soundTogglePressed = false;
        this.started = false;
        this.zoneHeaderFocused = false;
        this.returnSoundPending = false;
        this.paintedState = 1;
        this.timeHuntMode = false;
        this.tutorialMode = false;
        this.handTimer = 0;
        this.nextLevelAllowed = false;
        this.lastLevelWon = false;
        this.storyTextComplete = false;
        this.menuChoiceConfirmed = false;
        this.hintShown = false;
        this.backPressed = false;
        this.leftSoftPressed = false;
        this.rightSoftPressed = false;
        this.threeButtonSoundPlayed = false;
        this.twoButtonSoundPlayed = false;
        this.anyCellPressed = false;
        this.slideDivisor = 0;
        this.zoneIndex = 0;
        this.storyPageCount = 5;
        this.timeHuntPageCount = 3;
        this.menuSlideOffset = 0;
        this.menuSlideSpeed = 0;
        this.textFont = null;
        this.shadowFont = null;
        this.bodyFont = null;
        this.popupAnimating = false;
        this.popupOpening = false;
        this.pauseTouched = false;
        this.levelLoaded = false;
        this.pointerSupported = false;
        this.allTargetsPowered = false;
        this.levelSolved = false;
        this.cellPositions = new int[10][2];
        this.cellPressed = new boolean[10];
        this.buttonPositions = new int[4][2];
        this.pauseButtons = new int[4][2];
        this.resultButtons = new int[3][2];
        this.menuPositions = new int[2][2];
        this.arrowPositions = new int[][]{{0, 0}, {0, 0}};
        this.bevelRed = new int[]{0, 0, 0};
        this.bevelGreen = new int[]{0, 0, 0};
        this.bevelBlue = new int[]{0, 0, 0};
        this.menuChosen = new boolean[]{false, false};
        this.mainMenuChosen = new boolean[]{false, false, false, false};
        this.pauseChosen = new boolean[]{false, false, false, false};
        this.resultChosen = new boolean[]{false, false, false};
        this.menuLeaving = false;
        this.menuActive = false;
        this.anyLit = false;
        this.mainMenuCursor = 0;
        this.modeMenuCursor = 0;
        this.levelCursor = 0;
        this.pauseCursor = 0;
        this.resultCursor = 0;
        this.infoMenuCursor = 0;
        this.helpMenuCursor = 0;
        this.promotion = null;
        this.isReady = false;
        this.creditsScroll = 0;
        this.cardFrames = new int[5];
        this.canAdvance = false;
        this.bonusUnlocked = false;
        this.typewriterIndex = 1;
        this.popupFirstFrame = true;
        this.effectVolume = 100;
        this.secondsLeft = 0L;
        this.timeOffset = 0L;
        this.secondsLeftAtPause = 0L;
        this.clockSeconds = 0L;
        this.lowTimeWarningPending = false;
        this.pressedCellIndex = 0;
        this.arrowTouched = false;
        this.canvasShown = true;
        this.keyUp = true;
        this.creationTime = System.currentTimeMillis();
        this.filledCellCount = 0;
        this.solvedFrames = 0;
        this.firstClear = false;
        this.timeHuntFinished = false;
        this.wireThickness = 6;
        this.midlet = midlet;
        // This runs before any size-dependent setup, because full-screen mode changes the
        // dimensions the canvas reports.
        setFullScreenMode(true);

        String musicFiles[] = { "sounds/LoopHuntBGM_SPMIDI_NOKIA.mid","sounds/LevelTimer.mid" };
        String sfxFiles[] = { "sounds/sfx_menuslide.wav","sounds/sfx_commonslide.wav","sounds/sfx_slideimpact.wav" };
        // The first player holds both music tracks and the menu and slide effects.
        soundPlayer = new SoundPlayer(musicFiles, sfxFiles, "audio/wav");

        String sfxFiles2[] = { "sounds/sfx_tileturn.wav","sounds/sfx_redtile.wav","sounds/sfx_redslot.wav","sounds/sfx_tileplace.wav","sounds/LevelComplete.wav","sounds/LevelFailed.wav" };
        // The null music list gives this player effects only. These are the tile, slot and
        // level-result sounds.
        effectPlayer = new SoundPlayer(null, sfxFiles2, "audio/wav");

        // Any platform string without the checked substring, or none at all, falls to the second
        // branch. platformName is therefore always one of the two values after this block.
        String platform = "";
        platform = System.getProperty("microedition.platform");
        if (platform != null && platform.indexOf("Nokia") != -1) {
            platformName = "nokia";
        }
        else {
            platformName = "sony";
        }

        // A failed image load is only logged and construction carries on. If the first load
        // throws, both images stay null. If only the second throws, only fadeImage stays null.
        try {
            this.splashImage = Image.createImage("/twistlogo.png");
            this.fadeImage = Image.createImage("/splash.png");
        } catch (Exception e) {
            System.out.println("msg= " + e.getMessage());
            e.printStackTrace();
        }

        // Probe a throwaway canvas for touch support
        Canvas testPointer = new BlankCanvas(this);
        // The probe canvas is created only for this query and is never shown.
        boolean isPointer = testPointer.hasPointerEvents();
        testPointer.hasRepeatEvents();
        // pointerSupported was already set to false above, so this only ever switches touch
        // handling on.
        if (isPointer) {
            this.pointerSupported = true;
        }
        // This static is reset to 1 on every construction, so creating a new canvas restores the
        // first screen, the logo, for all users of GameConfig.
        GameConfig.screenState = 1;
        // The deadline is two seconds after construction. For example, a canvas built at 10000 ms
        // gets a deadline of 12000 ms.
        this.deadline = System.currentTimeMillis() + 2000L;
    }

  protected final void paint(Graphics graphics) {
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    // When canvasShown is false, the frame is only the white fill.
    if (canvasShown) {
      if (!inputLocked) {
        switch (GameConfig.screenState) {
          case 1: {
            // Each case records the state it painted in paintedState before drawing.
            paintedState = GameConfig.screenState;
            graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            // StartThread is started only once per splash, guarded by isReady. The splash ends on
            // the first paint after deadline, which drops splashImage and moves to 16.
            if (!isReady) {
              StartThread startThread = new StartThread(this);
              startThread.start();
              isReady = true;
            }
            if (deadline < System.currentTimeMillis()) {
              splashImage = null;
              GameConfig.screenState = 16;
              return;
            }
            return;
          }
          case 2: {
            paintedState = GameConfig.screenState;
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.drawImage(fadeImage, 0, 0, 0);
            // After the fade deadline, the intro images are set to null. Any state that draws them
            // afterwards must load them again first.
            if (deadline < System.currentTimeMillis()) {
              GameConfig.screenState = 3;
              enableSoundImage = null;
              yesImage = null;
              yesSelectedImage = null;
              noImage = null;
              noSelectedImage = null;
              fadeImage = null;
              return;
            }
            return;
          }
          case 3: {
            paintedState = GameConfig.screenState;
            {
              paintEmblem(graphics);
              // Layout only runs if the state is still 3 after paintEmblem.
              if (GameConfig.screenState == 3) {
                int borderWidth = this.frameArchive.frameWidth(this.frameSprites.getGlyph(1).getFrameId());
                int borderHeight = this.frameArchive.frameHeight(this.frameSprites.getGlyph(0).getFrameId());
                int leftX = borderWidth + 75;
                int lineH = this.textFont.getLineHeight();
                int idx5 = this.menuSprites.getGlyph(5).getFrameId();
                int h5 = this.menuArchive.frameHeight(idx5);
                this.menuSprites.getGlyph(5).draw(graphics, (this.getWidth() >> 1) - this.menuSlideOffset, borderHeight + (h5 >> 1), 0, false);
                int idx19 = this.menuSprites.getGlyph(19).getFrameId();
                int w19 = this.menuArchive.frameWidth(idx19);
                int h19 = this.menuArchive.frameHeight(idx19);
                this.menuSprites.getGlyph(19).draw(graphics, (borderWidth + (w19 >> 1) - this.menuSlideOffset), borderHeight + (h19 >> 1), 0, false);
                this.menuSprites.getGlyph(20).draw(graphics, this.getWidth() - borderWidth - (w19 >> 1) + this.menuSlideOffset, borderHeight + (h19 >> 1), 0, false);
                // First row centre is 57 px below the header, and the second row is 114 px lower.
                // lastRowY ends 57 px under the last row centre, where glyphs 16/17 go. Example:
                // borderHeight 40, h5 30 gives rows at 127 and 241, and lastRowY 298.
                int rowY = borderHeight + h5 + 57;
                int lastRowY = 0;
                for (int row = 0; row < 2; row++) {
                  this.menuSprites.getGlyph(15).draw(graphics, leftX - this.menuSlideOffset, rowY + row * 114, 0, false);
                  this.menuSprites.getGlyph(1).draw(graphics, this.getWidth() - borderWidth - 75 + this.menuSlideOffset, rowY + row * 114, 0, false);
                  switch (row) {
                    case 0: {
                      // buttonPositions keeps each label's x,y as drawn this frame. The Play/Info
                      // column moves left with menuSlideOffset; the Store/Exit column moves right. Each
                      // label sits 28 px above or below its row centre, raised by half a line plus
                      // 3. Example: rowY 127, lineH 20 puts Play at y 86 and Store at 142.
                      this.buttonPositions[0][0] = (this.getWidth() >> 1) - this.menuSlideOffset;
                      this.buttonPositions[0][1] = rowY - 28 - (lineH >> 1) - 3;
                      this.textFont.drawString(graphics, "Play", this.buttonPositions[0][0], this.buttonPositions[0][1], Graphics.HCENTER);
                      this.buttonPositions[1][0] = (this.getWidth() >> 1) + this.menuSlideOffset;
                      this.buttonPositions[1][1] = rowY + 28 - (lineH >> 1) - 3;
                      this.textFont.drawString(graphics, "Store", this.buttonPositions[1][0], this.buttonPositions[1][1], Graphics.HCENTER);
                      break;
                    }
                    default: {
                      this.buttonPositions[2][0] = (this.getWidth() >> 1) - this.menuSlideOffset;
                      this.buttonPositions[2][1] = rowY + 114 - 28 - (lineH >> 1) - 3;
                      this.textFont.drawString(graphics, "Info", this.buttonPositions[2][0], this.buttonPositions[2][1], Graphics.HCENTER);
                      this.buttonPositions[3][0] = (this.getWidth() >> 1) + this.menuSlideOffset;
                      this.buttonPositions[3][1] = rowY + 114 + 28 - (lineH >> 1) - 3;
                      this.textFont.drawString(graphics, "Exit", this.buttonPositions[3][0], this.buttonPositions[3][1], Graphics.HCENTER);
                    }
                  }
                  lastRowY = rowY + row * 114 + 57;
                }
                // With pointerSupported, every entry flagged in mainMenuChosen gets the shadow text.
                // Otherwise only the mainMenuCursor entry does, and a mainMenuCursor outside 0..3
                // highlights nothing.
                if (this.pointerSupported) {
                  for (int row = 0; row < this.mainMenuChosen.length; row++)
                    if (this.mainMenuChosen[row]) {
                      switch (row) {
                        case 0: {
                          this.shadowFont.drawString(graphics, "Play", this.buttonPositions[row][0], this.buttonPositions[row][1], Graphics.HCENTER);
                          break;
                        }
                        case 1: {
                          this.shadowFont.drawString(graphics, "Store", this.buttonPositions[row][0], this.buttonPositions[row][1], Graphics.HCENTER);
                          break;
                        }
                        case 2: {
                          this.shadowFont.drawString(graphics, "Info", this.buttonPositions[row][0], this.buttonPositions[row][1], Graphics.HCENTER);
                          break;
                        }
                        case 3: {
                          this.shadowFont.drawString(graphics, "Exit", this.buttonPositions[row][0], this.buttonPositions[row][1], Graphics.HCENTER);
                          break;
                        }
                      }
                    }
                }
                int idx16 = this.menuSprites.getGlyph(16).getFrameId();
                int w16 = this.menuArchive.frameWidth(idx16);
                int h16 = this.menuArchive.frameHeight(idx16);
                this.menuSprites.getGlyph(16).draw(graphics, (borderWidth + (w16 >> 1) - this.menuSlideOffset), lastRowY + (h16 >> 1), 0, false);
                int idx17 = this.menuSprites.getGlyph(17).getFrameId();
                int w17 = this.menuArchive.frameWidth(idx17);
                int h17 = this.menuArchive.frameHeight(idx17);
                this.menuSprites.getGlyph(17).draw(graphics, this.getWidth() - borderWidth - (w17 >> 1) + this.menuSlideOffset, lastRowY + (h17 >> 1), 0, false);
                // slide the menu out; once it is off-screen, act on the chosen button
                if (!this.menuActive) {
                  // Slide-out: menuSlideSpeed grows by one each frame and is added to menuSlideOffset. The
                  // offset therefore runs 1, 3, 6, 10 … and the menu accelerates away. Chosen
                  // actions wait until the Play label's x is left of -borderWidth.
                  if (this.buttonPositions[0][0] > -borderWidth && this.menuLeaving) {
                    if (this.menuLeaving)
                      this.menuSlideSpeed++;
                    this.menuSlideOffset += this.menuSlideSpeed;
                  }
                  if (this.buttonPositions[0][0] < -borderWidth)
                    for (int row = 0; row < this.mainMenuChosen.length; row++)
                      if (this.mainMenuChosen[row]) {
                        switch(row) {
                          case 0: {
                            this.dialogOpen = false;
                            this.menuLeaving = false;
                            // Every button sets menuActive and zeroes menuSlideSpeed. When state 3 is
                            // painted again, the menu then slides back in from the current
                            // menuSlideOffset.
                            this.menuActive = true;
                            this.menuSlideSpeed = 0;
                            if (CircuitCanvas.soundEnabled == 1) {
                              this.soundPlayer.reset(1);
                              this.soundPlayer.play(1);
                            }
                            GameConfig.screenState = 9;
                            GameConfig.slideRemaining = -this.getWidth();
                            this.slideSoundPending = true;
                            this.slideDivisor = 4;
                            this.mainMenuCursor = 0;
                          }
                          break;
                          case 1: {
                            this.dialogOpen = false;
                            this.menuLeaving = false;
                            this.menuActive = true;
                            this.menuSlideSpeed = 0;
                            this.mainMenuCursor = 0;
                            if (CircuitCanvas.soundEnabled == 1) {
                              this.soundPlayer.reset(1);
                              this.soundPlayer.play(1);
                            }
                            if (this.promotion == null) {
                              this.promotion = new PromotionCanvas(this.midlet);
                              this.promotion.setAccentColor(15900209);
                              this.promotion.setHighlightColor(9328142);
                              this.returnSoundPending = true;
                            }
                            // Store opens the promotion, then this paint call sleeps 1.5 s before
                            // hideNotify. screenState stays 3. The PromotionCanvas is built once
                            // and reused, and its colours are set only at creation.
                            this.promotion.openPromotion(this, this.midlet, "Camera", "English", "3", "135");
                            try {
                              Thread.sleep(1500L);
                            } catch (Exception ex) {
                              ex.printStackTrace();
                            }
                            this.hideNotify();
                          }
                          break;
                          case 2: {
                            this.dialogOpen = false;
                            this.menuLeaving = false;
                            this.menuActive = true;
                            this.menuSlideSpeed = 0;
                            this.mainMenuCursor = 0;
                            if (CircuitCanvas.soundEnabled == 1) {
                              this.soundPlayer.reset(1);
                              this.soundPlayer.play(1);
                            }
                            GameConfig.screenState = 11;
                            GameConfig.slideRemaining = -this.getWidth();
                            this.slideSoundPending = true;
                            this.slideDivisor = 4;
                          }
                          break;
                          case 3: {
                            this.dialogOpen = false;
                            this.menuLeaving = false;
                            this.menuActive = true;
                            this.menuSlideSpeed = 0;
                            this.mainMenuCursor = 0;
                            if (CircuitCanvas.soundEnabled == 1) {
                              this.soundPlayer.reset(1);
                              this.soundPlayer.play(1);
                            }
                            GameConfig.screenState = 13;
                            GameConfig.slideRemaining = -this.getWidth();
                            this.slideSoundPending = true;
                            this.slideDivisor = 4;
                          }
                        }
                        // Each handled flag is cleared, so its action runs only once.
                        this.mainMenuChosen[row] = false;
                      }
                } else if (this.menuSlideOffset > 0) {
                  this.menuSlideSpeed++;
                  this.menuSlideOffset -= this.menuSlideSpeed;
                } else {
                  // returnSoundPending holds sound 2 back until the menu has fully settled. It is set by the
                  // Store arm and by the exit confirm, so each return plays the sound once.
                  if (this.returnSoundPending) {
                    if (CircuitCanvas.soundEnabled == 1) {
                      this.soundPlayer.reset(2);
                      this.soundPlayer.play(2);
                    }
                    this.returnSoundPending = false;
                  }
                  this.menuSlideOffset = 0;
                  this.menuSlideSpeed = 0;
                }
              }
              if (!pointerSupported)
                switch (mainMenuCursor) {
                  case 0: {
                    shadowFont.drawString(graphics, "Play", buttonPositions[mainMenuCursor][0], buttonPositions[mainMenuCursor][1], Graphics.HCENTER);
                    break;
                  }
                  case 1: {
                    shadowFont.drawString(graphics, "Store", buttonPositions[mainMenuCursor][0], buttonPositions[mainMenuCursor][1], Graphics.HCENTER);
                    break;
                  }
                  case 2: {
                    shadowFont.drawString(graphics, "Info", buttonPositions[mainMenuCursor][0], buttonPositions[mainMenuCursor][1], Graphics.HCENTER);
                    break;
                  }
                  case 3: {
                    shadowFont.drawString(graphics, "Exit", buttonPositions[mainMenuCursor][0], buttonPositions[mainMenuCursor][1], Graphics.HCENTER);
                    break;
                  }
                  default: {
                    break;
                  }
                }
              paintBorder(graphics);
              paintControlIcons(graphics);
              return;
            }
          }
          case 4: {
            paintedState = GameConfig.screenState;
            paintEmblem(graphics);
            paintLevelSelect(graphics);
            paintBorder(graphics);
            paintControlIcons(graphics);
            return;
          }
          case 5: {
            paintedState = GameConfig.screenState;
            {
              paintEmblem(graphics);
              if (!this.popupAnimating) {
                int titleY = GameConfig.topMargin;
                int sIdx = this.menuSprites.getGlyph(9).getFrameId();
                int y1 = titleY + (this.menuArchive.frameHeight(sIdx) >> 1);
                this.menuSprites.getGlyph(9).draw(graphics, this.getWidth() >> 1, y1, 0, false);
                int y2 = y1 + (this.menuArchive.frameHeight(sIdx) >> 1) + (this.menuArchive.frameHeight(this.menuSprites.getGlyph(10).getFrameId()) >> 1);
                this.menuSprites.getGlyph(10).draw(graphics, this.getWidth() >> 1, y2, 0, false);
                int idx8 = this.menuSprites.getGlyph(8).getFrameId();
                int rowH = this.menuArchive.frameHeight(idx8);
                // Four pause rows are spaced 1.5 row heights apart, starting half of five row
                // heights above centre. Example: height 320, rowH 40 gives rows at 60, 120, 180
                // and 240.
                int firstY = (this.getHeight() >> 1) - (rowH * 5 >> 1);
                for (int row = 0; row < 4; row++) {
                  this.pauseButtons[row][0] = this.getWidth() >> 1;
                  this.pauseButtons[row][1] = firstY + row * (rowH * 3 >> 1);
                  this.menuSprites.getGlyph(8).draw(graphics, this.pauseButtons[row][0], this.pauseButtons[row][1], 0, false);
                  int btnH = this.textFont.getLineHeight();
                  switch (row) {
                    case 0: {
                      this.textFont.drawString(graphics, "Resume", this.pauseButtons[row][0], this.pauseButtons[row][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                      if (this.pauseChosen[row] && this.pointerSupported)
                        this.shadowFont.drawString(graphics, "Resume", this.pauseButtons[row][0], this.pauseButtons[row][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                      break;
                    }
                    case 1: {
                      this.textFont.drawString(graphics, "Replay", this.pauseButtons[row][0], this.pauseButtons[row][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                      if (this.pauseChosen[row] && this.pointerSupported)
                        this.shadowFont.drawString(graphics, "Replay", this.pauseButtons[row][0], this.pauseButtons[row][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                      break;
                    }
                    case 2: {
                      this.textFont.drawString(graphics, "Levels", this.pauseButtons[row][0], this.pauseButtons[row][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                      if (this.pauseChosen[row] && this.pointerSupported)
                        this.shadowFont.drawString(graphics, "Levels", this.pauseButtons[row][0], this.pauseButtons[row][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                      break;
                    }
                    case 3: {
                      this.textFont.drawString(graphics, "Home", this.pauseButtons[row][0], this.pauseButtons[row][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                      if (this.pauseChosen[row] && this.pointerSupported)
                        this.shadowFont.drawString(graphics, "Home", this.pauseButtons[row][0], this.pauseButtons[row][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                      break;
                    }
                  }
                  // Without pointerSupported, the highlighted pause row is the one at index
                  // pauseCursor.
                  if (!this.pointerSupported)
                    switch (this.pauseCursor) {
                      case 0: {
                        this.shadowFont.drawString(graphics, "Resume", this.pauseButtons[this.pauseCursor][0], this.pauseButtons[this.pauseCursor][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                        break;
                      }
                      case 1: {
                        this.shadowFont.drawString(graphics, "Replay", this.pauseButtons[this.pauseCursor][0], this.pauseButtons[this.pauseCursor][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                        break;
                      }
                      case 2: {
                        this.shadowFont.drawString(graphics, "Levels", this.pauseButtons[this.pauseCursor][0], this.pauseButtons[this.pauseCursor][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                        break;
                      }
                      case 3: {
                        this.shadowFont.drawString(graphics, "Home", this.pauseButtons[this.pauseCursor][0], this.pauseButtons[this.pauseCursor][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                        break;
                      }
                    }
                }
              } else {
                // This branch is entered with popupAnimating true. The action loop below therefore fires
                // only after paintPopup clears popupAnimating of a closing popup during this same
                // call.
                if (!this.inputLocked)
                  this.paintPopup(graphics, this.popupOpening);
                if (!this.popupOpening && !this.popupAnimating)
                  for (int idx = 0; idx < this.pauseChosen.length; idx++)
                    if (this.pauseChosen[idx]) {
                      switch(idx) {
                        case 0: {
                          this.clock.update();
                          this.menuArchive.reset();
                          if (!this.pointerSupported) {
                            // Resume rebases timeOffset so the countdown of state 6 carries on from
                            // secondsLeftAtPause. Combined with that formula, the shown time equals
                            // secondsLeftAtPause minus the seconds since this resume. Example:
                            // limit 60, clock at 25 s, secondsLeftAtPause 40 gives timeOffset 40 -
                            // (60 - 25) = 5. At clock 30 the display is 60 - 30 + 5 = 35, which is
                            // 40 - 5. Every value here is in seconds (minutes * 60 + seconds).
                            // LevelData.timeLimitsKeypad and
                            // timeLimitsTouch are indexed by levelNumber - 1, so levelNumber is 1-based.
                            if (this.timeHuntMode)
                              this.timeOffset = this.secondsLeftAtPause - (LevelData.timeLimitsKeypad[this.levelNumber - 1] - (this.clock.seconds + this.clock.minutes * 60));
                          } else if (this.timeHuntMode)
                            this.timeOffset = this.secondsLeftAtPause - (LevelData.timeLimitsTouch[this.levelNumber - 1] - (this.clock.seconds + this.clock.minutes * 60));
                          if ((int) this.secondsLeft <= 10 && this.timeHuntMode && CircuitCanvas.soundEnabled == 1)
                            this.lowTimeWarningPending = false;
                          GameConfig.screenState = 6;
                          this.soundPlayer.stop(0);
                          this.pauseChosen[idx] = false;
                        }
                        break;
                        case 1: {
                          this.menuArchive.reset();
                          this.pauseChosen[idx] = false;
                          // Replay returns to play only when actionLatched is unset. The latch is
                          // cleared either way.
                          if (!this.actionLatched)
                            GameConfig.screenState = 6;
                          this.soundPlayer.stop(0);
                          this.actionLatched = false;
                        }
                        break;
                        case 2: {
                          this.sourceArchive.reset();
                          this.destTiles.reset();
                          this.shapeArchive.reset();
                          this.coverArchive.reset();
                          // Levels resets the board sprites, returns to state 4 and restarts
                          // levelCursor at 0.
                          GameConfig.screenState = 4;
                          this.levelCursor = 0;
                          this.pauseChosen[idx] = false;
                        }
                      }
                      this.pauseCursor = 0;
                    }
              }
              paintBorder(graphics);
              paintControlIcons(graphics);
              return;
            }
          }
          case 6: {
            paintedState = GameConfig.screenState;
            paintEmblem(graphics);
            drawFrame(graphics);
            if (!pointerSupported)
              focusSprites.getGlyph(0).draw(graphics, grid[cursorRow][cursorColumn].getPixelX() + 20, grid[cursorRow][cursorColumn].getPixelY() + 20, 0, false);
            if (tutorialMode) {
              int handH0 = handArchive.frameHeight(handSprites.getGlyph(0).getFrameId());
              int handH1 = handArchive.frameHeight(handSprites.getGlyph(1).getFrameId());
              // Tutorial hand. The first of cells [4][1], [4][2], [4][3] still needing work gets
              // the hand and the cursor. That means a phase other than 0. handTimer 1..10 shows hand glyph 0 and 11..15
              // the press pose (glyphs 2 and 1). At 16 a tap on that cell is simulated and the
              // count restarts.
              if (grid[4][1].getPhase() != 0) {
                cursorRow = 4;
                cursorColumn = 1;
                handTimer++;
                if (handTimer > 10) {
                  handSprites.getGlyph(2).draw(graphics, grid[4][1].getPixelX() + 20, grid[4][1].getPixelY() + 20, 0, false);
                  handSprites.getGlyph(1).draw(graphics, grid[4][1].getPixelX() + 20, grid[4][1].getPixelY() + 20 + (handH1 >> 1), 0, false);
                  if (handTimer > 15) {
                    tappedRow = 4;
                    tappedColumn = 1;
                    tapPending = true;
                    traceRequested = true;
                    handTimer = 0;
                  }
                } else handSprites.getGlyph(0).draw(graphics, grid[4][1].getPixelX() + 20, grid[4][1].getPixelY() + 20 + (handH0 >> 1), 0, false);
              } else if (grid[4][2].getPhase() != 0) {
                cursorRow = 4;
                cursorColumn = 2;
                handTimer++;
                if (handTimer > 10) {
                  handSprites.getGlyph(2).draw(graphics, grid[4][2].getPixelX() + 20, grid[4][2].getPixelY() + 20, 0, false);
                  handSprites.getGlyph(1).draw(graphics, grid[4][2].getPixelX() + 20, grid[4][2].getPixelY() + 20 + (handH1 >> 1), 0, false);
                  if (handTimer > 15) {
                    tappedRow = 4;
                    tappedColumn = 2;
                    tapPending = true;
                    traceRequested = true;
                    handTimer = 0;
                  }
                } else handSprites.getGlyph(0).draw(graphics, grid[4][2].getPixelX() + 20, grid[4][2].getPixelY() + 20 + (handH0 >> 1), 0, false);
              } else if (grid[4][3].getPhase() != 0) {
                cursorRow = 4;
                cursorColumn = 3;
                handTimer++;
                if (handTimer > 10) {
                  handSprites.getGlyph(2).draw(graphics, grid[4][3].getPixelX() + 20, grid[4][3].getPixelY() + 20, 0, false);
                  handSprites.getGlyph(1).draw(graphics, grid[4][3].getPixelX() + 20, grid[4][3].getPixelY() + 20 + (handH1 >> 1), 0, false);
                  if (handTimer > 15) {
                    tappedRow = 4;
                    tappedColumn = 3;
                    tapPending = true;
                    traceRequested = true;
                    handTimer = 0;
                  }
                } else handSprites.getGlyph(0).draw(graphics, grid[4][3].getPixelX() + 20, grid[4][3].getPixelY() + 20 + (handH0 >> 1), 0, false);
              }
            }
            if (levelSolved) {
              if (anyLit) {
                anyLit = false;
                traceFlow(graphics, true);
              }
              drawCells(graphics, true);
              // Results wait until filledTargetCount matches targetCount and solvedFrames is past 20.
              // filledTargetCount is zeroed on every match, and solvedFrames counts matching frames. The
              // first transition therefore happens on the 22nd matching frame, which keeps the
              // solved board on screen for a while.
              if (filledTargetCount == targetCount) {
                filledTargetCount = 0;
                if (solvedFrames > 20) {
                  // In the tutorial, a solved board goes back to play (state 6) instead of
                  // results.
                  if (!tutorialMode) {
                    CellMask mask;
                    int limit;
                    if (timeHuntMode) {
                      mask = timeHuntUnlocked;
                      limit = 30;
                    } else {
                      mask = storyUnlocked;
                      limit = 50;
                    }
                    // The results screen needs the menu sheet again. menugt.GT is loaded into a
                    // new FontData, and every sprite built on menuArchive is rebuilt against it.
                    // The timeout path of the countdown does the same.
                    popupAnimating = true;
                    popupOpening = true;
                    coverArchive.reset();
                    sourceArchive.reset();
                    destTiles.reset();
                    shapeArchive.reset();
                    menuArchive = new FontData();
                    menuArchive.load(FontData.readResource("/menugt.GT"), true);
                    menuSprites = new GlyphTable(menuArchive);
                    popupCloseTop = new AnimatedSprite(menuArchive, 14);
                    popupCloseBottom = new AnimatedSprite(menuArchive, 14);
                    popupOpenTop = new AnimatedSprite(menuArchive, 18);
                    popupOpenBottom = new AnimatedSprite(menuArchive, 18);
                    nextLevelAllowed = true;
                    firstClear = false;
                    // firstClear must be read before the mask bit is set below. If the order
                    // were swapped, every clear would look like a repeat. Levels from 50 up are
                    // not tracked in the mask. Instead, timeHuntUnlocked bit 30 marks the first clear,
                    // together with achievementFlags bit 0.
                    if (levelNumber < 50) {
                      if (!mask.isSet(levelNumber))
                        firstClear = true;
                    } else if (!timeHuntUnlocked.isSet(30)) {
                      achievementFlags.set(0, true);
                      firstClear = true;
                      timeHuntUnlocked.set(30, true);
                    }
                    // timeHuntFinished is set only on the first clear of Time Hunt level 30, recorded in
                    // achievementFlags bit 1. Any other clear clears it.
                    if (timeHuntMode && levelNumber == 30 && !achievementFlags.isSet(1)) {
                      timeHuntFinished = true;
                      achievementFlags.set(1, true);
                    } else timeHuntFinished = false;
                    // Only bits 0 to limit - 1 are written. Story level 50 and Time Hunt level 30 never
                    // set their own bit here.
                    if (levelNumber < limit)
                      mask.set(levelNumber, true);
                    // In Story mode, every tenth level (10, 20 ... 50) goes to the treasure
                    // screen (12) on its first clear, after loading treasure.GT. A repeat clear
                    // goes straight to results (7). A repeat of level 50 also sets lastLevelWon and
                    // turns off nextLevelAllowed.
                    if (levelNumber % 10 == 0 && !timeHuntMode) {
                      if (firstClear) {
                        treasureArchive.load(FontData.readResource("/treasure.GT"), true);
                        treasureSprites = new GlyphTable(treasureArchive);
                        GameConfig.screenState = 12;
                      } else {
                        if (levelNumber == 50) {
                          lastLevelWon = true;
                          nextLevelAllowed = false;
                        }
                        GameConfig.screenState = 7;
                        if (CircuitCanvas.soundEnabled == 1)
                          soundPlayer.loop(0);
                      }
                    } else {
                      if (levelNumber == 30 && timeHuntMode) {
                        lastLevelWon = true;
                        nextLevelAllowed = false;
                      }
                      if (CircuitCanvas.soundEnabled == 1)
                        soundPlayer.loop(0);
                      GameConfig.screenState = 7;
                    }
                  } else {
                    actionLatched = false;
                    soundPlayer.stop(0);
                    GameConfig.screenState = 6;
                  }
                  solvedFrames = 0;
                }
                solvedFrames++;
              }
            }
            if (tutorialMode)
              textFont.drawString(graphics, "TUTORIAL", getWidth() >> 1, GameConfig.topMargin + 10 + 20, Graphics.HCENTER);
            if (tutorialMode && timeHuntMode) {
              int lines;
              // lines sets the tutorial box width in 40 px steps. Level types 9 and 7 get 4 steps
              // (160 px); anything else gets 6 (240 px). The box is centred horizontally.
              if (GameConfig.gridSizes[0] == 9)
                lines = 4;
              else if (GameConfig.gridSizes[0] == 7)
                lines = 4;
              else
                lines = 6;
              bodyFont.drawTextBox(graphics,
                                   "Complete the challenge\n" +
                                   "in the given time, some \n" +
                                   "tiles might not be\n" +
                                   "used in few levels.",
                                   (getWidth() >> 1) - (lines * 40 >> 1), GameConfig.topMargin + 80, lines * 40, 80, Graphics.HCENTER);
            }
            paintBorder(graphics);
            paintControlIcons(graphics);
            {
              graphics.setColor(0xFFFFFF);
              int textW = this.frameArchive.frameWidth(this.frameSprites.getGlyph(12).getFrameId());
              int textH = this.frameArchive.frameHeight(this.frameSprites.getGlyph(12).getFrameId());
              this.frameSprites.getGlyph(12).draw(graphics, this.getWidth() >> 1, GameConfig.topMargin >> 1, 0, false);
              int lineH = this.bodyFont.getLineHeight();
              int levelNo;
              // The level number within a zone runs 1..10, and zoneNo is (levelNumber - 1) / 10.
              // Level 20 shows as 2-10 and level 21 as 3-1.
              if (this.levelNumber % 10 == 0)
                levelNo = 10;
              else levelNo = this.levelNumber % 10;
              if (this.timeHuntMode) {
                if (!this.levelSolved) {
                  this.clock.update();
                  // clockSeconds is the clock's total in seconds, and secondsLeft becomes the
                  // remaining time printed as "Time:". It is only recomputed while the level is
                  // unsolved, so the display freezes once the board is solved.
                  this.clockSeconds = this.clock.seconds + this.clock.minutes * 60;
                  if (!this.pointerSupported)
                    this.secondsLeft = LevelData.timeLimitsKeypad[this.levelNumber - 1] - this.clockSeconds + this.timeOffset;
                  else this.secondsLeft = LevelData.timeLimitsTouch[this.levelNumber - 1] - this.clockSeconds + this.timeOffset;
                  if ((int) this.secondsLeft == 10 && this.lowTimeWarningPending && CircuitCanvas.soundEnabled == 1)
                    this.lowTimeWarningPending = false;
                  // time ran out outside the tutorial
                  if ((int) this.secondsLeft == 0 && !this.tutorialMode) {
                    this.popupAnimating = true;
                    this.popupOpening = true;
                    this.menuArchive = new FontData();
                    this.coverArchive.reset();
                    this.sourceArchive.reset();
                    this.destTiles.reset();
                    this.shapeArchive.reset();
                    this.menuArchive.load(FontData.readResource("/menugt.GT"), true);
                    this.menuSprites = new GlyphTable(this.menuArchive);
                    this.popupCloseTop = new AnimatedSprite(this.menuArchive, 14);
                    this.popupCloseBottom = new AnimatedSprite(this.menuArchive, 14);
                    this.popupOpenTop = new AnimatedSprite(this.menuArchive, 18);
                    this.popupOpenBottom = new AnimatedSprite(this.menuArchive, 18);
                    this.nextLevelAllowed = false;
                    this.timeHuntFinished = false;
                    GameConfig.screenState = 7;
                    if (CircuitCanvas.soundEnabled == 1)
                      this.soundPlayer.loop(0);
                  }
                }
                int zoneNo = (this.levelNumber - 1) / 10;
                if (!this.tutorialMode)
                  this.bodyFont.drawString(graphics, "Level:" + (zoneNo + 1) + "-" + levelNo, (this.getWidth() >> 1) + (textW >> 2), (textH >> 1) - (lineH >> 1), Graphics.HCENTER);
                this.bodyFont.drawString(graphics, "Time: " + this.secondsLeft, (this.getWidth() >> 1) - (textW >> 2), (textH >> 1) - (lineH >> 1), Graphics.HCENTER);
              } else {
                int zoneNo = (this.levelNumber - 1) / 10;
                if (!this.tutorialMode) {
                  this.bodyFont.drawString(graphics, "Zone: " + (zoneNo + 1), (this.getWidth() >> 1) - (textW >> 2), (textH >> 1) - (lineH >> 1), Graphics.HCENTER);
                  this.bodyFont.drawString(graphics, "Level: " + levelNo, (this.getWidth() >> 1) + (textW >> 2), (textH >> 1) - (lineH >> 1), Graphics.HCENTER);
                }
              }
            }
            return;
          }
          case 7: {
            paintedState = GameConfig.screenState;
            paintEmblem(graphics);
            paintResults(graphics);
            paintBorder(graphics);
            paintControlIcons(graphics);
            return;
          }
          case 8: {
            paintedState = GameConfig.screenState;
            paintEmblem(graphics);
            {
              if (!popupAnimating) {
                int titleY = GameConfig.topMargin;
                int sIdx = this.menuSprites.getGlyph(9).getFrameId();
                int y1 = titleY + (this.menuArchive.frameHeight(sIdx) >> 1);
                this.menuSprites.getGlyph(9).draw(graphics, this.getWidth() >> 1, y1, 0, false);
                int y2 = y1 + (this.menuArchive.frameHeight(sIdx) >> 1) + (this.menuArchive.frameHeight(this.menuSprites.getGlyph(10).getFrameId()) >> 1);
                this.menuSprites.getGlyph(10).draw(graphics, this.getWidth() >> 1, y2, 0, false);
                int lineH = this.textFont.getLineHeight();
                this.textFont.drawString(graphics, "Loop Hunt", this.getWidth() >> 1, (this.getHeight() >> 1) + 10 + this.creditsScroll - (lineH << 1), Graphics.HCENTER);
                this.bodyFont.drawTextBox(graphics, TextTable.texts[0], GameConfig.sideMargin + (GameConfig.sideMargin >> 1), (this.getHeight() >> 1) + 10 + this.creditsScroll, this.getWidth() - (GameConfig.sideMargin << 2), this.getHeight(), Graphics.HCENTER);
                // Credits move up 2 px per frame. Once past 860 + half the height, they restart
                // just above the bottom. Example height 320: the wrap happens below -1010 and
                // restarts at 310 - topMargin.
                int scrollLimit = 860 + (this.getHeight() >> 1);
                this.creditsScroll -= 2;
                if (this.creditsScroll < -scrollLimit + 10)
                  this.creditsScroll = this.getHeight() - GameConfig.topMargin - 10;
              } else {
                if (!this.inputLocked)
                  this.paintPopup(graphics, this.popupOpening);
                // As in the pause menu, back is only acted on after paintPopup has cleared
                // popupAnimating in this call.
                if (!this.popupAnimating && this.backPressed) {
                  GameConfig.screenState = 11;
                  this.creditsScroll = 0;
                  this.backPressed = false;
                }
              }
              paintBorder(graphics);
              paintControlIcons(graphics);
              return;
            }
          }
          case 9: {
            paintedState = GameConfig.screenState;
            paintEmblem(graphics);
            paintGameModes(graphics);
            paintBorder(graphics);
            paintControlIcons(graphics);
            return;
          }
          case 10: {
            paintedState = GameConfig.screenState;
            paintEmblem(graphics);
            paintStory(graphics);
            paintBorder(graphics);
            paintControlIcons(graphics);
            return;
          }
          case 11: {
            paintedState = GameConfig.screenState;
            paintEmblem(graphics);
            paintInfoMenu(graphics);
            paintBorder(graphics);
            paintControlIcons(graphics);
            return;
          }
          case 12: {
            paintedState = GameConfig.screenState;
            paintEmblem(graphics);
            {
              if (!popupAnimating) {
                int frameW = this.treasureArchive.frameWidth(this.treasureSprites.getGlyph(0).getFrameId());
                int frameH = this.treasureArchive.frameHeight(this.treasureSprites.getGlyph(0).getFrameId());
                this.treasureSprites.getGlyph(0).draw(graphics, frameW >> 1, frameH >> 1, 0, false);
                this.treasureSprites.getGlyph(0).draw(graphics, (frameW >> 1) * 3, frameH >> 1, 1, false);
                int upperLeft;
                int upperRight;
                int middleLeft;
                int middleRight;
                int lowerLeft;
                int lowerRight;
                // bonusUnlocked switches to treasure glyphs 10..15 instead of 1..6. It also hides
                // the cleared-card frames and the current card.
                if (this.bonusUnlocked) {
                  upperLeft = 10;
                  upperRight = 13;
                  middleLeft = 11;
                  middleRight = 14;
                  lowerLeft = 12;
                  lowerRight = 15;
                } else {
                  upperLeft = 1;
                  upperRight = 4;
                  middleLeft = 2;
                  middleRight = 5;
                  lowerLeft = 3;
                  lowerRight = 6;
                }
                int frameH2 = this.treasureArchive.frameHeight(this.treasureSprites.getGlyph(upperLeft).getFrameId());
                this.treasureSprites.getGlyph(upperLeft).draw(graphics, frameW >> 1, frameH + (frameH2 >> 1), 0, false);
                this.treasureSprites.getGlyph(upperRight).draw(graphics, (frameW >> 1) * 3, frameH + (frameH2 >> 1), 0, false);
                int middleY = frameH + frameH2 + (this.treasureArchive.frameHeight(this.treasureSprites.getGlyph(2).getFrameId()) >> 1);
                this.treasureSprites.getGlyph(middleLeft).draw(graphics, frameW >> 1, middleY, 0, false);
                this.treasureSprites.getGlyph(middleRight).draw(graphics, (frameW >> 1) * 3, middleY, 0, false);
                int frameH3 = this.treasureArchive.frameHeight(this.treasureSprites.getGlyph(3).getFrameId());
                this.treasureSprites.getGlyph(lowerLeft).draw(graphics, frameW >> 1, this.getHeight() - (frameH3 >> 1), 0, false);
                this.treasureSprites.getGlyph(lowerRight).draw(graphics, (frameW >> 1) * 3, this.getHeight() - (frameH3 >> 1), 0, false);
                // Cards after the current one use cardFrames frames, and earlier ones use
                // clearedCardFrames frames. zoneIndex must therefore stay at most 5, the
                // length of both arrays.
                for (int card = this.zoneIndex + 1; card < GameConfig.treasureFrames.length; card++)
                  this.treasureArchive.drawFrame(graphics, this.cardFrames[card], GameConfig.treasurePositions[card][0], GameConfig.treasurePositions[card][1], 0);
                if (!this.bonusUnlocked)
                  for (int card = 0; card < this.zoneIndex; card++)
                    this.treasureArchive.drawFrame(graphics, clearedCardFrames[card], GameConfig.treasurePositions[card][0], GameConfig.treasurePositions[card][1], 0);
                if (GameConfig.screenState == 12) {
                  this.textFont.getLineHeight();
                  if (this.levelNumber < 51 && !this.bonusUnlocked)
                    switch (this.zoneIndex + 1) {
                      case 1: {
                        int bH = this.textArchive.frameHeight(this.textSprites.getGlyph(1).getFrameId());
                        this.textSprites.getGlyph(1).draw(graphics, this.getWidth() >> 1, GameConfig.topMargin + 40 * this.gridRows - bH, 0, false);
                        break;
                      }
                      case 2: {
                        int bH = this.textArchive.frameHeight(this.textSprites.getGlyph(2).getFrameId());
                        this.textSprites.getGlyph(2).draw(graphics, this.getWidth() >> 1, GameConfig.topMargin + 40 * this.gridRows - bH, 0, false);
                        break;
                      }
                      case 3: {
                        int bH = this.textArchive.frameHeight(this.textSprites.getGlyph(3).getFrameId());
                        this.textSprites.getGlyph(3).draw(graphics, this.getWidth() >> 1, GameConfig.topMargin + 40 * this.gridRows - bH, 0, false);
                        break;
                      }
                      case 4: {
                        int bH = this.textArchive.frameHeight(this.textSprites.getGlyph(4).getFrameId());
                        this.textSprites.getGlyph(4).draw(graphics, this.getWidth() >> 1, GameConfig.topMargin + 40 * this.gridRows - bH, 0, false);
                        break;
                      }
                      case 5: {
                        int bH = this.textArchive.frameHeight(this.textSprites.getGlyph(5).getFrameId());
                        this.textSprites.getGlyph(5).draw(graphics, this.getWidth() >> 1, GameConfig.topMargin + 40 * this.gridRows - bH, 0, false);
                        break;
                      }
                    }
                  if (!this.bonusUnlocked)
                    this.treasureSprites.getGlyph(GameConfig.treasureFrames[this.zoneIndex]).draw(graphics, GameConfig.treasurePositions[this.zoneIndex][0], GameConfig.treasurePositions[this.zoneIndex][1], 0, false);
                  // canAdvance also makes effect sound 1 play only once. Finishing the card on
                  // level 50 sets bonusUnlocked.
                  if (this.treasureSprites.getGlyph(GameConfig.treasureFrames[this.zoneIndex]).isFinished()) {
                    if (!this.canAdvance && CircuitCanvas.soundEnabled == 1) {
                      this.effectPlayer.reset(1);
                      this.effectPlayer.play(1);
                    }
                    this.canAdvance = true;
                    if (this.levelNumber == 50)
                      this.bonusUnlocked = true;
                  }
                }
                if (!this.timeHuntMode && this.levelNumber == 50 && this.bonusUnlocked) {
                  int bH = this.textArchive.frameHeight(this.textSprites.getGlyph(6).getFrameId());
                  this.textSprites.getGlyph(6).draw(graphics, this.getWidth() >> 1, GameConfig.topMargin + 40 * this.gridRows - bH, 0, false);
                  int bH2 = this.textArchive.frameHeight(this.textSprites.getGlyph(0).getFrameId());
                  this.textSprites.getGlyph(0).draw(graphics, this.getWidth() >> 1, GameConfig.topMargin + bH2, 0, false);
                }
              } else if (!this.inputLocked)
                this.paintPopup(graphics, this.popupOpening);
              paintBorder(graphics);
              paintControlIcons(graphics);
              return;
            }
          }
          case 13: {
            paintedState = GameConfig.screenState;
            paintEmblem(graphics);
            {
              advanceSlide();
              int titleY = GameConfig.topMargin;
              int sIdx = this.menuSprites.getGlyph(9).getFrameId();
              int y1 = titleY + (this.menuArchive.frameHeight(sIdx) >> 1);
              // x = w/2 - w - scrollOffset, so the content is centred when scrollOffset equals
              // -getWidth(), the slideRemaining set on entry. Example width 240: offset 0 gives
              // x -120 (off-screen), and offset -240 gives x 120.
              this.menuSprites.getGlyph(9).draw(graphics, (this.getWidth() >> 1) + (-this.getWidth()) - (int) GameConfig.scrollOffset, y1, 0, false);
              int y2 = y1 + (this.menuArchive.frameHeight(sIdx) >> 1) + (this.menuArchive.frameHeight(this.menuSprites.getGlyph(10).getFrameId()) >> 1);
              this.menuSprites.getGlyph(10).draw(graphics, (this.getWidth() >> 1) + (-this.getWidth()) - (int) GameConfig.scrollOffset, y2, 0, false);
              int btnH = this.textFont.getLineHeight();
              this.textFont.drawString(graphics, "Do you want to", (this.getWidth() >> 1) + (-this.getWidth()) - (int) GameConfig.scrollOffset, (this.getHeight() >> 1) - btnH, Graphics.HCENTER);
              this.textFont.drawString(graphics, "exit ?", (this.getWidth() >> 1) + (-this.getWidth()) - (int) GameConfig.scrollOffset, this.getHeight() >> 1, Graphics.HCENTER);
              // Back is honoured only once slideRemaining is 0. returnSoundPending makes the main menu play
              // sound 2 after it slides in. Sound 0 is reset, played and looped in the same call.
              if ((int) GameConfig.slideRemaining == 0 && this.backPressed) {
                this.returnSoundPending = true;
                if (CircuitCanvas.soundEnabled == 1) {
                  this.soundPlayer.reset(0);
                  this.soundPlayer.play(0);
                  this.soundPlayer.loop(0);
                }
                GameConfig.scrollOffset = 0.0;
                GameConfig.screenState = 3;
                this.backPressed = false;
              }
              paintBorder(graphics);
              paintControlIcons(graphics);
              return;
            }
          }
          case 14: {
            paintedState = GameConfig.screenState;
            paintEmblem(graphics);
            paintHelpModes(graphics);
            paintBorder(graphics);
            paintControlIcons(graphics);
            return;
          }
          case 15: {
            paintedState = GameConfig.screenState;
            paintEmblem(graphics);
            {
              if (!popupAnimating) {
                int sIdx = this.menuSprites.getGlyph(9).getFrameId();
                int glyphW = this.menuArchive.frameWidth(sIdx);
                int titleY = GameConfig.topMargin;
                int idx9 = this.menuSprites.getGlyph(9).getFrameId();
                int y1 = titleY + (this.menuArchive.frameHeight(idx9) >> 1);
                this.menuSprites.getGlyph(9).draw(graphics, this.getWidth() >> 1, y1, 0, false);
                int y2 = y1 + (this.menuArchive.frameHeight(idx9) >> 1) + (this.menuArchive.frameHeight(this.menuSprites.getGlyph(10).getFrameId()) >> 1);
                this.menuSprites.getGlyph(10).draw(graphics, this.getWidth() >> 1, y2, 0, false);
                // The box position and width come from glyph 9's width rounded down to even.
                // Example: glyphW 60 on a 240-wide screen gives x 25 and width 420.
                this.bodyFont.drawTextBox(graphics, "Spin to solve the puzzles\n\n" +
                                            "and note that there \n\n" +
                                            "is only one solution \n\n" +
                                            "and many elements might\n\n" +
                                            "not be used in every level.\n\n" +
                                            "Test your reflexes with \n\n" +
                                            "this challenging Time Hunt\n\n" +
                                            "mode", (this.getWidth() >> 1) - (glyphW >> 1 << 2 >> 1) - 35, (this.getHeight() >> 1) - glyphW - glyphW, (glyphW >> 1 << 2) + 300, glyphW, 0);
              } else {
                if (!this.inputLocked)
                  this.paintPopup(graphics, this.popupOpening);
                // Back leads to state 14 only after the transition has finished in this call.
                if (!this.popupAnimating && this.backPressed) {
                  GameConfig.screenState = 14;
                  this.backPressed = false;
                }
              }
              paintBorder(graphics);
              paintControlIcons(graphics);
              return;
            }
          }
          case 16: {
            paintedState = GameConfig.screenState;
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.drawImage(enableSoundImage, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
            paintControlIcons(graphics);
          }
        }
        return;
      }
      // While inputLocked is set, the title and "Loading..." replace whatever screenState would
      // draw.
      paintEmblem(graphics);
      {
        int titleY = GameConfig.topMargin;
        int sIdx = this.menuSprites.getGlyph(9).getFrameId();
        int y1 = titleY + (this.menuArchive.frameHeight(sIdx) >> 1);
        this.menuSprites.getGlyph(9).draw(graphics, this.getWidth() >> 1, y1, 0, false);
        int y2 = y1 + (this.menuArchive.frameHeight(sIdx) >> 1) + (this.menuArchive.frameHeight(this.menuSprites.getGlyph(10).getFrameId()) >> 1);
        this.menuSprites.getGlyph(10).draw(graphics, this.getWidth() >> 1, y2, 0, false);
        int lineH = this.textFont.getLineHeight();
        this.textFont.drawString(graphics, "Loading...", this.getWidth() >> 1, (this.getHeight() >> 1) - (lineH >> 1), Graphics.HCENTER);
        paintBorder(graphics);
      }
    }
  }

    /**
     * Help menu. With no popup up, it draws its two buttons on the screen one width to the left.
     * Once a popup is active, it runs the popup and decides where to go when it ends.
     */
    private void paintHelpModes(Graphics graphics) {
        if (!popupAnimating) {
            advanceSlide();
            int top = GameConfig.topMargin;
            int frame = menuSprites.getGlyph(9).getFrameId();
            int y1 = top + (menuArchive.frameHeight(frame) >> 1);
            // The x centre is width/2 - width - scrollOffset, so these screens are centred only
            // when scrollOffset equals -width. For example, width 240 and offset -240 give x 120.
            menuSprites.getGlyph(9).draw(graphics, (getWidth() >> 1) + -getWidth() - (int) GameConfig.scrollOffset, y1, 0, false);
            int y2 = y1 + (menuArchive.frameHeight(frame) >> 1) + (menuArchive.frameHeight(menuSprites.getGlyph(10).getFrameId()) >> 1);
            menuSprites.getGlyph(10).draw(graphics, (getWidth() >> 1) + -getWidth() - (int) GameConfig.scrollOffset, y2, 0, false);
            int fontHeight = textFont.getLineHeight();
            textFont.drawString(graphics, "Help", getWidth() >> 1, GameConfig.topMargin + fontHeight, 1);
            // Buttons start one frame height above the vertical middle and are two frame heights
            // apart. For example, canvas height 320 and frame height 30 put them at 130 and 190.
            int buttonTop = (getHeight() >> 1) - menuArchive.frameHeight(menuSprites.getGlyph(8).getFrameId());
            int buttonFrame = menuSprites.getGlyph(8).getFrameId();
            int buttonGap = menuArchive.frameHeight(buttonFrame) << 1;
            for (int index = 0; index < 2; index++) {
                menuPositions[index][0] = (getWidth() >> 1) + -getWidth() - (int) GameConfig.scrollOffset;
                menuPositions[index][1] = buttonTop + index * buttonGap;
                menuSprites.getGlyph(8).draw(graphics, menuPositions[index][0], menuPositions[index][1], 0, false);
                switch (index) {
                    case 0:
                        // The label sits half a font height plus 3 pixels above the button centre.
                        // The highlight font is drawn over the same spot to mark the pressed
                        // button.
                        textFont.drawString(graphics, "Story Mode", menuPositions[index][0], menuPositions[index][1] - (fontHeight >> 1) - 3, 1);
                        if (menuChosen[index] && pointerSupported) {
                            shadowFont.drawString(graphics, "Story Mode", menuPositions[index][0], menuPositions[index][1] - (fontHeight >> 1) - 3, 1);
                        }
                        break;
                    case 1:
                        textFont.drawString(graphics, "Time Hunt", menuPositions[index][0], menuPositions[index][1] - (fontHeight >> 1) - 3, 1);
                        if (menuChosen[index] && pointerSupported) {
                            shadowFont.drawString(graphics, "Time Hunt", menuPositions[index][0], menuPositions[index][1] - (fontHeight >> 1) - 3, 1);
                        }
                        break;
                    default:
                        break;
                }
                // Without touch input the key cursor picks the highlighted button
                if (!pointerSupported) {
                    switch (helpMenuCursor) {
                        case 0:
                            shadowFont.drawString(graphics, "Story Mode", menuPositions[helpMenuCursor][0], menuPositions[helpMenuCursor][1] - (fontHeight >> 1) - 3, 1);
                            break;
                        case 1:
                            shadowFont.drawString(graphics, "Time Hunt", menuPositions[helpMenuCursor][0], menuPositions[helpMenuCursor][1] - (fontHeight >> 1) - 3, 1);
                            break;
                        default:
                            break;
                    }
                }
            }
            return;
        }
        // This flag skips only the drawing. Only paintPopup clears popupAnimating, so while this is
        // set the popup never counts as finished.
        if (!inputLocked) {
            paintPopup(graphics, popupOpening);
        }
        // Back is acted on only once the slide has settled, so a press during a slide stays
        // flagged until slideRemaining truncates to 0.
        if ((int) GameConfig.slideRemaining == 0 && backPressed) {
            GameConfig.screenState = 11;
            helpMenuCursor = 0;
            backPressed = false;
        }
        // This check must come after paintPopup, because paintPopup is what clears popupAnimating. On
        // the next frame the method takes the menu branch instead, so the switch to screen 6 can
        // only happen on the frame the popup ends.
        if (!popupOpening && !popupAnimating && !actionLatched) {
            GameConfig.screenState = 6;
            this.soundPlayer.stop(0);
            helpMenuCursor = 0;
            handTimer = 0;
        }
    }

    /**
     * Story screen, placed one width to the right, with x centre width/2 + width - scrollOffset.
     * It is centred when scrollOffset equals width, which is where the game-mode slide of +width
     * from 0 ends.
     */
    private void paintStory(Graphics graphics) {
        advanceSlide();
        int top = GameConfig.topMargin;
        int frame = menuSprites.getGlyph(9).getFrameId();
        int y1 = top + (menuArchive.frameHeight(frame) >> 1);
        menuSprites.getGlyph(9).draw(graphics, (getWidth() >> 1) + getWidth() - (int) GameConfig.scrollOffset, y1, 0, false);
        int y2 = y1 + (menuArchive.frameHeight(frame) >> 1) + (menuArchive.frameHeight(menuSprites.getGlyph(10).getFrameId()) >> 1);
        menuSprites.getGlyph(10).draw(graphics, (getWidth() >> 1) + getWidth() - (int) GameConfig.scrollOffset, y2, 0, false);
        // storyTextComplete means the whole text is shown, either because the typewriter reached the
        // end or because back skipped it.
        if (storyTextComplete) {
            bodyFont.drawTextBox(graphics,
                    "It is the story about the\nMagical Chest that was\ncreated by King 1000\nyears ago, Magical Chest\nrequires several elements\nto open, that can be\nearned from 5 zones.\nAnd this is where the\njourney for Treasure \nHunt begins.Start from \nZone 1 solve the puzzles,\nacquire the elements and\nactivate the Magical Chest\nto earn treasure.",
                    GameConfig.sideMargin + 10 + getWidth() - (int) GameConfig.scrollOffset, GameConfig.topMargin + 20,
                    getWidth() - (GameConfig.sideMargin << 1), getHeight(), 0);
        } else if ((int) GameConfig.slideRemaining == 0) {
            // Typewriter effect: reveal one more character per frame
            bodyFont.drawTextBox(graphics,
                    "It is the story about the\nMagical Chest that was\ncreated by King 1000\nyears ago, Magical Chest\nrequires several elements\nto open, that can be\nearned from 5 zones.\nAnd this is where the\njourney for Treasure \nHunt begins.Start from \nZone 1 solve the puzzles,\nacquire the elements and\nactivate the Magical Chest\nto earn treasure."
                    .substring(0, typewriterIndex), GameConfig.sideMargin + 10 + getWidth() - (int) GameConfig.scrollOffset, GameConfig.topMargin + 20,
                    getWidth() - (GameConfig.sideMargin << 1), getHeight(), 0);
            // typewriterIndex never passes the text length, which keeps substring(0, typewriterIndex) in range.
            // Reaching the end sets storyTextComplete instead.
            if (typewriterIndex < "It is the story about the\nMagical Chest that was\ncreated by King 1000\nyears ago, Magical Chest\nrequires several elements\nto open, that can be\nearned from 5 zones.\nAnd this is where the\njourney for Treasure \nHunt begins.Start from \nZone 1 solve the puzzles,\nacquire the elements and\nactivate the Magical Chest\nto earn treasure."
                    .length()) {
                typewriterIndex++;
            } else {
                storyTextComplete = true;
            }
        }
        if ((int) GameConfig.slideRemaining == 0) {
            if (backPressed) {
                // While the text is still typing, the first press only completes it. A second
                // press after that leaves for the zone screens.
                if (storyTextComplete) {
                    backPressed = false;
                    if (soundEnabled == 1) {
                        this.soundPlayer.reset(1);
                        this.soundPlayer.play(1);
                    }
                    // Zone choice: achievementFlags flag 0 jumps to zone 4. Otherwise the highest zone
                    // whose storyUnlocked flag zone*10 (0, 10, 20, 30 or 40) is set wins. If none
                    // is set, zoneIndex keeps its previous value.
                    if (achievementFlags.isSet(0)) {
                        zoneIndex = 4;
                    } else {
                        for (byte zone = 0; zone < 5; zone++) {
                            if (storyUnlocked.isSet(zone * 10)) {
                                zoneIndex = zone;
                            }
                        }
                    }
                    timeHuntMode = false;
                    GameConfig.slideRemaining = getWidth();
                    slideSoundPending = true;
                    if (soundEnabled == 1) {
                        this.soundPlayer.reset(1);
                        this.soundPlayer.play(1);
                    }
                    // The slide starts at the chosen zone's screen and moves one more width. For
                    // example, width 240 and zone 2 go from 480 to 720.
                    GameConfig.scrollOffset = zoneIndex * getWidth();
                    slideDivisor = 4;
                    GameConfig.subState = 7;
                    levelCursor = 0;
                    GameConfig.screenState = 4;
                } else {
                    storyTextComplete = true;
                }
            }
            // This slide runs the other way. slideRemaining is negative, so advanceSlide moves
            // scrollOffset from 0 down to -width, where the left-hand menus are centred.
            if (hintShown) {
                hintShown = false;
                GameConfig.screenState = 9;
                if (soundEnabled == 1) {
                    this.soundPlayer.reset(1);
                    this.soundPlayer.play(1);
                }
                GameConfig.slideRemaining = -getWidth();
                slideSoundPending = true;
                GameConfig.scrollOffset = 0.0;
                slideDivisor = 4;
            }
        }
    }

    /**
     * Info menu, laid out like the help menu. Back returns to screen 3 and restarts sound 0
     * repeating. After a popup, the pressed button leads to screen 14 or 8.
     */
    private void paintInfoMenu(Graphics graphics) {
        if (!popupAnimating) {
            advanceSlide();
            int top = GameConfig.topMargin;
            int frame = menuSprites.getGlyph(9).getFrameId();
            int y1 = top + (menuArchive.frameHeight(frame) >> 1);
            menuSprites.getGlyph(9).draw(graphics, (getWidth() >> 1) + -getWidth() - (int) GameConfig.scrollOffset, y1, 0, false);
            int y2 = y1 + (menuArchive.frameHeight(frame) >> 1) + (menuArchive.frameHeight(menuSprites.getGlyph(10).getFrameId()) >> 1);
            menuSprites.getGlyph(10).draw(graphics, (getWidth() >> 1) + -getWidth() - (int) GameConfig.scrollOffset, y2, 0, false);
            int fontHeight = textFont.getLineHeight();
            textFont.drawString(graphics, "Info", (getWidth() >> 1) + -getWidth() - (int) GameConfig.scrollOffset, GameConfig.topMargin + fontHeight, 1);
            int buttonTop = (getHeight() >> 1) - menuArchive.frameHeight(menuSprites.getGlyph(8).getFrameId());
            int buttonFrame = menuSprites.getGlyph(8).getFrameId();
            int buttonGap = menuArchive.frameHeight(buttonFrame) << 1;
            for (int index = 0; index < 2; index++) {
                menuPositions[index][0] = (getWidth() >> 1) + -getWidth() - (int) GameConfig.scrollOffset;
                menuPositions[index][1] = buttonTop + index * buttonGap;
                menuSprites.getGlyph(8).draw(graphics, menuPositions[index][0], menuPositions[index][1], 0, false);
                switch (index) {
                    case 0:
                        textFont.drawString(graphics, "Help", menuPositions[index][0], menuPositions[index][1] - (fontHeight >> 1) - 3, 1);
                        if (menuChosen[index] && pointerSupported) {
                            shadowFont.drawString(graphics, "Help", menuPositions[index][0], menuPositions[index][1] - (fontHeight >> 1) - 3, 1);
                        }
                        break;
                    case 1:
                        textFont.drawString(graphics, "Credits", menuPositions[index][0], menuPositions[index][1] - (fontHeight >> 1) - 3, 1);
                        if (menuChosen[index] && pointerSupported) {
                            shadowFont.drawString(graphics, "Credits", menuPositions[index][0], menuPositions[index][1] - (fontHeight >> 1) - 3, 1);
                        }
                        break;
                    default:
                        break;
                }
                if (!pointerSupported) {
                    switch (infoMenuCursor) {
                        case 0:
                            shadowFont.drawString(graphics, "Help", menuPositions[infoMenuCursor][0], menuPositions[infoMenuCursor][1] - (fontHeight >> 1) - 3, 1);
                            break;
                        case 1:
                            shadowFont.drawString(graphics, "Credits", menuPositions[infoMenuCursor][0], menuPositions[infoMenuCursor][1] - (fontHeight >> 1) - 3, 1);
                            break;
                        default:
                            break;
                    }
                }
            }
            // Leaving is honoured only once the slide has settled.
            if ((int) GameConfig.slideRemaining == 0 && hintShown) {
                returnSoundPending = true;
                if (soundEnabled == 1) {
                    this.soundPlayer.reset(0);
                    this.soundPlayer.play(0);
                    this.soundPlayer.loop(0);
                }
                GameConfig.scrollOffset = 0.0;
                GameConfig.screenState = 3;
                hintShown = false;
                infoMenuCursor = 0;
            }
            return;
        }
        if (!inputLocked) {
            paintPopup(graphics, popupOpening);
        }
        // This runs only on the frame paintPopup clears popupAnimating. A button must still be marked
        // pressed with select set at that moment, otherwise the menu returns on the next frame
        // with no change of screen.
        if (!popupOpening && !popupAnimating) {
            for (int index = 0; index < menuChosen.length; index++) {
                if (menuChosen[index] && menuChoiceConfirmed) {
                    switch (index) {
                        case 0:
                            GameConfig.screenState = 14;
                            menuChosen[index] = false;
                            menuChoiceConfirmed = false;
                            break;
                        case 1:
                            menuChosen[index] = false;
                            menuChoiceConfirmed = false;
                            GameConfig.screenState = 8;
                            break;
                        default:
                            break;
                    }
                    // The cursor goes back to the first button whichever button was taken.
                    infoMenuCursor = 0;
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
        int top = GameConfig.topMargin;
        int frame = menuSprites.getGlyph(9).getFrameId();
        int y1 = top + (menuArchive.frameHeight(frame) >> 1);
        menuSprites.getGlyph(9).draw(graphics, (getWidth() >> 1) + -getWidth() - (int) GameConfig.scrollOffset, y1, 0, false);
        int y2 = y1 + (menuArchive.frameHeight(frame) >> 1) + (menuArchive.frameHeight(menuSprites.getGlyph(10).getFrameId()) >> 1);
        menuSprites.getGlyph(10).draw(graphics, (getWidth() >> 1) + -getWidth() - (int) GameConfig.scrollOffset, y2, 0, false);
        int buttonTop = (getHeight() >> 1) - menuArchive.frameHeight(menuSprites.getGlyph(8).getFrameId());
        int buttonFrame = menuSprites.getGlyph(8).getFrameId();
        int buttonGap = menuArchive.frameHeight(buttonFrame) << 1;
        int fontHeight = textFont.getLineHeight();
        textFont.drawString(graphics, "Game Modes", (getWidth() >> 1) + -getWidth() - (int) GameConfig.scrollOffset, GameConfig.topMargin + fontHeight, 1);
        for (int index = 0; index < 2; index++) {
            menuPositions[index][0] = (getWidth() >> 1) + -getWidth() - (int) GameConfig.scrollOffset;
            menuPositions[index][1] = buttonTop + index * buttonGap;
            menuSprites.getGlyph(8).draw(graphics, menuPositions[index][0], menuPositions[index][1], 0, false);
            switch (index) {
                case 0:
                    textFont.drawString(graphics, "Story Mode", menuPositions[index][0], menuPositions[index][1] - (fontHeight >> 1) - 3, 1);
                    if (pointerSupported && menuChosen[index]) {
                        shadowFont.drawString(graphics, "Story Mode", menuPositions[index][0], menuPositions[index][1] - (fontHeight >> 1) - 3, 1);
                    }
                    break;
                case 1:
                    textFont.drawString(graphics, "Time Hunt", menuPositions[index][0], menuPositions[index][1] - (fontHeight >> 1) - 3, 1);
                    if (pointerSupported && menuChosen[index]) {
                        shadowFont.drawString(graphics, "Time Hunt", menuPositions[index][0], menuPositions[index][1] - (fontHeight >> 1) - 3, 1);
                    }
                    break;
                default:
                    break;
            }
        }
        if (!pointerSupported) {
            switch (modeMenuCursor) {
                case 0:
                    shadowFont.drawString(graphics, "Story Mode", menuPositions[modeMenuCursor][0], menuPositions[modeMenuCursor][1] - (fontHeight >> 1) - 3, 1);
                    break;
                case 1:
                    shadowFont.drawString(graphics, "Time Hunt", menuPositions[modeMenuCursor][0], menuPositions[modeMenuCursor][1] - (fontHeight >> 1) - 3, 1);
                    break;
                default:
                    break;
            }
        }
        // Select and back are read only once the slide has settled. Presses made during a slide
        // stay flagged and are acted on then.
        if ((int) GameConfig.slideRemaining == 0) {
            for (int index = 0; index < menuChosen.length; index++) {
                if (menuChosen[index] && menuChoiceConfirmed) {
                    switch (index) {
                        case 0:
                            // progress bit 0 records that the story screen has been shown once.
                            // Later choices of story mode skip it.
                            if (progress.isSet(0)) {
                                if (achievementFlags.isSet(0)) {
                                    zoneIndex = 4;
                                } else {
                                    for (byte zone = 0; zone < 5; zone++) {
                                        if (storyUnlocked.isSet(zone * 10)) {
                                            zoneIndex = zone;
                                        }
                                    }
                                }
                                timeHuntMode = false;
                                GameConfig.slideRemaining = getWidth();
                                slideSoundPending = true;
                                if (soundEnabled == 1) {
                                    this.soundPlayer.reset(1);
                                    this.soundPlayer.play(1);
                                }
                                GameConfig.scrollOffset = zoneIndex * getWidth();
                                slideDivisor = 4;
                                GameConfig.subState = 7;
                                levelCursor = 0;
                                menuChoiceConfirmed = false;
                                GameConfig.screenState = 4;
                                // This break leaves the switch, so the first-visit setup below is
                                // skipped.
                                break;
                            }
                            // First time in story mode: show the story screen before the zones
                            progress.set(0, true);
                            dialogOpen = false;
                            menuLeaving = false;
                            menuActive = true;
                            timeHuntMode = false;
                            menuSlideSpeed = 0;
                            GameConfig.slideRemaining = getWidth();
                            slideSoundPending = true;
                            if (soundEnabled == 1) {
                                this.soundPlayer.reset(1);
                                this.soundPlayer.play(1);
                            }
                            GameConfig.scrollOffset = 0.0;
                            // This slide uses three frames against four for the story zone slide,
                            // so it settles faster.
                            slideDivisor = 3;
                            GameConfig.screenState = 10;
                            menuChoiceConfirmed = false;
                            break;
                        case 1:
                            timeHuntMode = true;
                            // Time hunt has three zones. achievementFlags flag 1 jumps to zone 2;
                            // otherwise the highest zone whose timeHuntUnlocked flag 0, 10 or 20
                            // is set wins. timeHuntMode is true for this mode and false for story.
                            if (achievementFlags.isSet(1)) {
                                zoneIndex = 2;
                            } else {
                                for (byte zone = 0; zone < 3; zone++) {
                                    if (timeHuntUnlocked.isSet(zone * 10)) {
                                        zoneIndex = zone;
                                    }
                                }
                            }
                            GameConfig.slideRemaining = getWidth();
                            slideSoundPending = true;
                            if (soundEnabled == 1) {
                                this.soundPlayer.reset(1);
                                this.soundPlayer.play(1);
                            }
                            GameConfig.scrollOffset = zoneIndex * getWidth();
                            slideDivisor = 3;
                            GameConfig.subState = 7;
                            levelCursor = 0;
                            menuChoiceConfirmed = false;
                            GameConfig.screenState = 4;
                            break;
                        default:
                            break;
                    }
                    // This runs after either case, so a handled press is cleared and the cursor
                    // returns to the first button.
                    menuChosen[index] = false;
                    modeMenuCursor = 0;
                }
            }
            if (hintShown) {
                if (soundEnabled == 1) {
                    this.soundPlayer.play(0);
                    this.soundPlayer.loop(0);
                }
                returnSoundPending = true;
                GameConfig.scrollOffset = 0.0;
                GameConfig.screenState = 3;
                hintShown = false;
                modeMenuCursor = 0;
            }
        }
    }

    /**
     * Plays the popup animation with the closing or the opening pair of sprites, chosen by openingPopup.
     * Sound 1 plays on the first frame and sound 2 when both halves finish.
     */
    private void paintPopup(Graphics graphics, boolean openingPopup) {
        if (popupFirstFrame) {
            if (soundEnabled == 1) {
                this.soundPlayer.reset(1);
                this.soundPlayer.play(1);
            }
            popupFirstFrame = false;
        }
        if (!openingPopup) {
            int frame = frameSprites.getGlyph(0).getFrameId();
            int borderHeight = menuArchive.frameHeight(frame);
            // + binds tighter than >>, so this halves the sum of both heights. For example, 20 and
            // 40 give 30, and the pieces are drawn 15 pixels below that.
            int y1 = borderHeight + menuArchive.frameHeight(popupCloseTop.getFrameId()) >> 1;
            popupCloseTop.draw(graphics, getWidth() >> 1, y1 + 15, 0, false);
            int y2 = y1 + menuArchive.frameHeight(popupCloseBottom.getFrameId());
            popupCloseBottom.draw(graphics, getWidth() >> 1, y2 + 15, 2, false);
            // Both halves must finish before the reset. This branch is the only place popupAnimating
            // is cleared, which is what the calling menus wait for.
            if (popupCloseTop.isFinished() && popupCloseBottom.isFinished()) {
                popupCloseTop.reset();
                popupCloseBottom.reset();
                popupAnimating = false;
                popupFirstFrame = true;
                if (soundEnabled == 1) {
                    this.soundPlayer.reset(2);
                    this.soundPlayer.play(2);
                    return;
                }
            }
        } else {
            int frame = frameSprites.getGlyph(0).getFrameId();
            int borderHeight = menuArchive.frameHeight(frame);
            int y1 = borderHeight + menuArchive.frameHeight(popupOpenTop.getFrameId()) >> 1;
            popupOpenTop.draw(graphics, getWidth() >> 1, y1 + 15, 0, false);
            int y2 = y1 + menuArchive.frameHeight(popupOpenBottom.getFrameId());
            popupOpenBottom.draw(graphics, getWidth() >> 1, y2 + 15, 2, false);
            if (popupOpenTop.isFinished() && popupOpenBottom.isFinished()) {
                popupOpenTop.reset();
                popupOpenBottom.reset();
                popupAnimating = false;
                popupFirstFrame = true;
                if (soundEnabled == 1) {
                    this.soundPlayer.reset(2);
                    this.soundPlayer.play(2);
                }
            }
        }
    }

    // Moves the screen slide a fraction of the remaining distance each frame
    private void advanceSlide() {
        // Each step is remaining/slideDivisor, so every frame covers the same fraction and the
        // slide eases out. With width 240 and 4 frames the steps are 60, 45, 33.75 and so on, and
        // the slide settles after about 20 frames. Negative distances work the same way.
        double step = GameConfig.slideRemaining / slideDivisor;
        GameConfig.scrollOffset += step;
        // The int cast truncates toward zero, so the slide ends once less than one pixel remains
        // in either direction, and that remainder is dropped rather than added to scrollOffset.
        // Sound 2 then plays once per slide, guarded by slideSoundPending.
        if ((int) (GameConfig.slideRemaining -= step) == 0) {
            GameConfig.slideRemaining = 0.0;
            if (soundEnabled == 1 && slideSoundPending) {
                soundPlayer.reset(2);
                soundPlayer.play(2);
                slideSoundPending = false;
            }
        }
    }

    /**
     * Draws a 2x2 grid starting at (11,18), with glyph 0 in the top row and glyph 1 in the bottom
     * row. The right column uses argument 1 instead of 0. For example, width 20 and height 16 give
     * x centres 21 and 41 and y centres 26 and 42.
     */
    private void paintEmblem(Graphics graphics) {
        int frame = backgroundSprites.getGlyph(0).getFrameId();
        int width = backgroundArchive.frameWidth(frame);
        int height = backgroundArchive.frameHeight(frame);
        backgroundSprites.getGlyph(0).draw(graphics, 11 + (width >> 1), 18 + (height >> 1), 0, false);
        backgroundSprites.getGlyph(0).draw(graphics, 11 + (width >> 1) * 3, 18 + (height >> 1), 1, false);
        backgroundSprites.getGlyph(1).draw(graphics, 11 + (width >> 1), 18 + (height >> 1) * 3, 0, false);
        backgroundSprites.getGlyph(1).draw(graphics, 11 + (width >> 1) * 3, 18 + (height >> 1) * 3, 1, false);
    }

    /**
     * Ten tiles each for the top, both sides and the bottom. An edge is filled only if ten tiles
     * span it; for example, 24-pixel tiles fill 240. The side columns start just below the top
     * row.
     */
    private void paintBorder(Graphics graphics) {
        int topFrame = frameSprites.getGlyph(0).getFrameId();
        int topWidth = frameArchive.frameWidth(topFrame);
        int topHeight = frameArchive.frameHeight(topFrame);
        for (int index = 0; index < 10; index++) {
            frameSprites.getGlyph(0).draw(graphics, (topWidth >> 1) + index * topWidth, topHeight >> 1, 0, false);
        }
        int sideTop = topHeight + (frameArchive.frameHeight(frameSprites.getGlyph(1).getFrameId()) >> 1);
        int sideFrame = frameSprites.getGlyph(1).getFrameId();
        int sideWidth = frameArchive.frameWidth(sideFrame);
        for (int index = 0; index < 10; index++) {
            frameSprites.getGlyph(1).draw(graphics, sideWidth >> 1, sideTop + index * frameArchive.frameHeight(sideFrame), 0, false);
        }
        for (int index = 0; index < 10; index++) {
            frameSprites.getGlyph(1).draw(graphics, getWidth() - (sideWidth >> 1), sideTop + index * frameArchive.frameHeight(sideFrame), 1, false);
        }
        int bottomFrame = frameSprites.getGlyph(3).getFrameId();
        int bottomHeight = frameArchive.frameHeight(bottomFrame);
        int bottomWidth = frameArchive.frameWidth(bottomFrame);
        for (int index = 0; index < 10; index++) {
            frameSprites.getGlyph(3).draw(graphics, (bottomWidth >> 1) + index * bottomWidth, getHeight() - (bottomHeight >> 1), 0, false);
        }
        // Glyph 2 is drawn at both bottom corners. Glyph 4 is drawn at (0,0) and at x width+10.
        int cornerFrame = frameSprites.getGlyph(2).getFrameId();
        int cornerHeight = frameArchive.frameHeight(cornerFrame);
        int cornerWidth = frameArchive.frameWidth(cornerFrame);
        frameSprites.getGlyph(2).draw(graphics, cornerWidth >> 1, getHeight() - (cornerHeight >> 1), 0, false);
        frameSprites.getGlyph(2).draw(graphics, getWidth() - (cornerWidth >> 1), getHeight() - (cornerHeight >> 1), 1, false);
        frameSprites.getGlyph(4).draw(graphics, 0, 0, 0, false);
        frameSprites.getGlyph(4).draw(graphics, getWidth() + 10, 0, 1, false);
    }

    /**
     * When popupAnimating is false, this draws a result screen and returns before the dialog code below.
     * Only the popupAnimating path paints the dialog.
     */
    private void paintResults(Graphics graphics) {
        if (!popupAnimating) {
            int logoY = GameConfig.topMargin;
            int logoFrame = menuSprites.getGlyph(9).getFrameId();
            // The logo is placed by its centre, so half the frame height is added to the top
            // margin. A margin of 10 and a 40-pixel frame give a centre Y of 30.
            int logoCenterY = logoY + (menuArchive.frameHeight(logoFrame) >> 1);
            menuSprites.getGlyph(9).draw(graphics, getWidth() >> 1, logoCenterY, 0, false);
            // The bottom edge of the logo plus half of sprite 10's height puts sprite 10 directly
            // beneath the logo.
            int introY = logoCenterY + (menuArchive.frameHeight(logoFrame) >> 1) + (menuArchive.frameHeight(menuSprites.getGlyph(10).getFrameId()) >> 1);
            menuSprites.getGlyph(10).draw(graphics, getWidth() >> 1, introY, 0, false);
            // Each button row is two sprite-8 frame heights tall. A 30-pixel frame gives rows 60
            // pixels apart.
            int buttonHeight = menuArchive.frameHeight(menuSprites.getGlyph(8).getFrameId()) << 1;
            // Without nextLevelAllowed the screen has two buttons (Replay, Levels). With it, the
            // three-button layout further down is used.
            if (!nextLevelAllowed) {
                // The flag is set once the sound has played, so later repaints of the same screen
                // don't restart effect 5.
                if (soundEnabled == 1 && !twoButtonSoundPlayed) {
                    effectPlayer.reset(5);
                    effectPlayer.play(5);
                    twoButtonSoundPlayed = true;
                }
                int menuTitleY = textFont.getLineHeight();
                // This centres the two buttons vertically. A height of 320 and a row of 60 give a
                // first row at 130 and a second at 190.
                int menuStartY = (getHeight() >> 1) - (buttonHeight >> 1);
                if (lastLevelWon) {
                    if (timeHuntMode) {
                        if (timeHuntFinished) {
                            textFont.drawString(graphics, "Time Hunt", getWidth() >> 1, GameConfig.topMargin + (menuTitleY >> 1), 1);
                            textFont.drawString(graphics, "Completed!", getWidth() >> 1, GameConfig.topMargin + (menuTitleY >> 1) + menuTitleY, 1);
                            textFont.drawTextBox(graphics, "There aren't too many people in the world who get to read this text. Be proud!", GameConfig.sideMargin - 5, GameConfig.topMargin + menuTitleY * 5, getWidth() - (GameConfig.sideMargin << 1) - 5, getHeight(), 1);
                        } else {
                            textFont.drawString(graphics, "Level Completed!", getWidth() >> 1, GameConfig.topMargin + (menuTitleY >> 1), 1);
                        }
                    } else {
                        textFont.drawString(graphics, "Level Completed!", getWidth() >> 1, GameConfig.topMargin + (menuTitleY >> 1), 1);
                    }
                } else {
                    textFont.drawString(graphics, "Level Failed!", getWidth() >> 1, GameConfig.topMargin + (menuTitleY >> 1), 1);
                }
                // With timeHuntFinished, only the completion text is drawn and no buttons appear.
                if (!timeHuntFinished) {
                    for (int i = 0; i < 2; i++) {
                        resultButtons[i][0] = getWidth() >> 1;
                        resultButtons[i][1] = menuStartY + i * buttonHeight;
                        menuSprites.getGlyph(8).draw(graphics, resultButtons[i][0], resultButtons[i][1], 0, false);
                        switch (i) {
                            case 0:
                                // The label is drawn half a text height plus 3 pixels above the
                                // button centre.
                                textFont.drawString(graphics, "Replay", resultButtons[i][0], resultButtons[i][1] - (menuTitleY >> 1) - 3, 1);
                                // In pointerSupported mode, a pressed button is marked by redrawing its
                                // label in shadowFont. Otherwise the highlight follows resultCursor
                                // below.
                                if (resultChosen[i] && pointerSupported) {
                                    shadowFont.drawString(graphics, "Replay", resultButtons[i][0], resultButtons[i][1] - (menuTitleY >> 1) - 3, 1);
                                    break;
                                }
                                break;
                            case 1:
                                textFont.drawString(graphics, "Levels", resultButtons[i][0], resultButtons[i][1] - (menuTitleY >> 1) - 3, 1);
                                if (resultChosen[i] && pointerSupported) {
                                    shadowFont.drawString(graphics, "Levels", resultButtons[i][0], resultButtons[i][1] - (menuTitleY >> 1) - 3, 1);
                                    break;
                                }
                                break;
                        }
                    }
                    // This has to run after the loop, because it reads the positions the loop just
                    // stored. An resultCursor other than 0 or 1 draws no highlight.
                    if (!pointerSupported) {
                        switch (resultCursor) {
                            case 0:
                                shadowFont.drawString(graphics, "Replay", resultButtons[resultCursor][0], resultButtons[resultCursor][1] - (menuTitleY >> 1) - 3, 1);
                                break;
                            case 1:
                                shadowFont.drawString(graphics, "Levels", resultButtons[resultCursor][0], resultButtons[resultCursor][1] - (menuTitleY >> 1) - 3, 1);
                                break;
                        }
                    }
                    return;
                }
                return;
            }
            // The same one-shot guard as for effect 5, here for effect 4.
            if (soundEnabled == 1 && !threeButtonSoundPlayed) {
                effectPlayer.reset(4);
                effectPlayer.play(4);
                threeButtonSoundPlayed = true;
            }
            // Starting one full row above the centre puts the middle of three buttons at the
            // screen centre. A height of 320 with 60-pixel rows gives 100, 160 and 220.
            int actionButtonStartY = (getHeight() >> 1) - buttonHeight;
            int actionTitleY = textFont.getLineHeight();
            // The zone message needs all three conditions: a level index that is a multiple of 10,
            // timeHuntMode and firstClear. A level index of 30 shows "Zone 03 Completed!".
            if (levelNumber % 10 != 0 || !timeHuntMode || !firstClear) {
                textFont.drawString(graphics, "Level Completed!", getWidth() >> 1, GameConfig.topMargin + (actionTitleY >> 1), 1);
            } else {
                textFont.drawString(graphics, "Zone 0" + (levelNumber / 10) + " Completed!", getWidth() >> 1, GameConfig.topMargin + (actionTitleY >> 1), 1);
            }
            for (int i = 0; i < 3; i++) {
                resultButtons[i][0] = getWidth() >> 1;
                resultButtons[i][1] = actionButtonStartY + i * buttonHeight;
                menuSprites.getGlyph(8).draw(graphics, resultButtons[i][0], resultButtons[i][1], 0, false);
                switch (i) {
                    case 0:
                        textFont.drawString(graphics, "Next", resultButtons[i][0], resultButtons[i][1] - (actionTitleY >> 1) - 3, 1);
                        if (resultChosen[i] && pointerSupported) {
                            shadowFont.drawString(graphics, "Next", resultButtons[i][0], resultButtons[i][1] - (actionTitleY >> 1) - 3, 1);
                            break;
                        }
                        break;
                    case 1:
                        textFont.drawString(graphics, "Replay", resultButtons[i][0], resultButtons[i][1] - (actionTitleY >> 1) - 3, 1);
                        if (resultChosen[i] && pointerSupported) {
                            shadowFont.drawString(graphics, "Replay", resultButtons[i][0], resultButtons[i][1] - (actionTitleY >> 1) - 3, 1);
                            break;
                        }
                        break;
                    case 2:
                        textFont.drawString(graphics, "Levels", resultButtons[i][0], resultButtons[i][1] - (actionTitleY >> 1) - 3, 1);
                        if (resultChosen[i] && pointerSupported) {
                            shadowFont.drawString(graphics, "Levels", resultButtons[i][0], resultButtons[i][1] - (actionTitleY >> 1) - 3, 1);
                            break;
                        }
                        break;
                }
            }
            // Only resultCursor values 0 to 2 get a highlight. Any other value draws nothing.
            if (!pointerSupported) {
                switch (resultCursor) {
                    case 0:
                        shadowFont.drawString(graphics, "Next", resultButtons[resultCursor][0], resultButtons[resultCursor][1] - (actionTitleY >> 1) - 3, 1);
                        return;
                    case 1:
                        shadowFont.drawString(graphics, "Replay", resultButtons[resultCursor][0], resultButtons[resultCursor][1] - (actionTitleY >> 1) - 3, 1);
                        return;
                    case 2:
                        shadowFont.drawString(graphics, "Levels", resultButtons[resultCursor][0], resultButtons[resultCursor][1] - (actionTitleY >> 1) - 3, 1);
                        return;
                    default:
                        return;
                }
            }
            return;
        }
        // inputLocked hides the dialog but leaves the rest of this path running.
        if (!inputLocked) {
            paintPopup(graphics, popupOpening);
        }
        if (!popupOpening && !popupAnimating) {
            // The "Next" button only exists when the extra choice is offered.
            int buttonCount = nextLevelAllowed ? resultChosen.length : resultChosen.length - 1;
            for (int choice = 0; choice < buttonCount; choice++) {
                if (resultChosen[choice]) {
                    switch (choice) {
                        case 0:
                            if (!nextLevelAllowed || actionLatched) {
                                if (!actionLatched) {
                                    actionLatched = false;
                                    resultChosen[choice] = false;
                                    soundPlayer.stop(0);
                                    GameConfig.screenState = 6;
                                    break;
                                }
                            } else {
                                isLoading = false;
                                traceRequested = true;
                                actionLatched = false;
                                resultChosen[choice] = false;
                                soundPlayer.stop(0);
                                GameConfig.screenState = 6;
                                break;
                            }
                            break;
                        case 1:
                            if (!nextLevelAllowed || actionLatched) {
                                GameConfig.screenState = 4;
                                levelCursor = 0;
                                resultChosen[choice] = false;
                                break;
                            } else {
                                actionLatched = false;
                                resultChosen[choice] = false;
                                soundPlayer.stop(0);
                                GameConfig.screenState = 6;
                                break;
                            }
                        case 2:
                            GameConfig.screenState = 4;
                            levelCursor = 0;
                            resultChosen[choice] = false;
                            break;
                    }
                    resultCursor = 0;
                }
            }
        }
    }

    /**
     * Draws the soft-key icons for the current screenState. Right icons are centred at (width - w -
     * 2, height - w - 2) and left icons at (margin, height - margin). Both insets come from the
     * width of sprite 8, whichever sprite is drawn. A 30-pixel-wide sprite gives w = 15 and margin
     * = 17, so on a 240x320 screen the icons sit at (223, 303) and (17, 303).
     */
    private void paintControlIcons(Graphics graphics) {
        int buttonWidth = this.frameArchive.frameWidth(this.frameSprites.getGlyph(8).getFrameId());
        int w = buttonWidth >> 1;
        int margin = w + 2;
        // The pressed look is always a second sprite painted over the first at the same point.
        // leftSoftPressed controls the left overlay and rightSoftPressed the right one, so the base must be
        // painted first.
        switch (GameConfig.screenState) {
            case 3:
                // Sound off uses sprites 17 and 18, sound on uses 15 and 16. Any other value
                // leaves the right corner empty.
                switch (soundEnabled) {
                    case 0:
                        this.frameSprites.getGlyph(17).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                        if (rightSoftPressed) {
                            this.frameSprites.getGlyph(18).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                        }
                        break;
                    case 1:
                        this.frameSprites.getGlyph(15).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                        if (rightSoftPressed) {
                            this.frameSprites.getGlyph(16).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                        }
                        break;
                }
                // The left icon in states 3, 4, 5, 9, 11 and 14 is hidden while pointerSupported is set.
                if (!pointerSupported) {
                    this.frameSprites.getGlyph(13).draw(graphics, margin, getHeight() - margin, 0, false);
                    if (leftSoftPressed) {
                        this.frameSprites.getGlyph(14).draw(graphics, margin, getHeight() - margin, 0, false);
                        return;
                    }
                    return;
                }
                return;
            case 4:
                // Sprite 6 gets 1 as its fourth argument when drawn on the right, and 0 when drawn
                // on the left in states 7, 10 and 12.
                this.frameSprites.getGlyph(6).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                if (rightSoftPressed) {
                    this.frameSprites.getGlyph(9).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                }
                if (!pointerSupported) {
                    this.frameSprites.getGlyph(13).draw(graphics, margin, getHeight() - margin, 0, false);
                    if (leftSoftPressed) {
                        this.frameSprites.getGlyph(14).draw(graphics, margin, getHeight() - margin, 0, false);
                        return;
                    }
                    return;
                }
                return;
            // This draws the same icons as state 3, but the left icon comes before the sound icon.
            case 5:
                if (!pointerSupported) {
                    this.frameSprites.getGlyph(13).draw(graphics, margin, getHeight() - margin, 0, false);
                    if (leftSoftPressed) {
                        this.frameSprites.getGlyph(14).draw(graphics, margin, getHeight() - margin, 0, false);
                    }
                }
                switch (soundEnabled) {
                    case 0:
                        this.frameSprites.getGlyph(17).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                        if (rightSoftPressed) {
                            this.frameSprites.getGlyph(18).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                            return;
                        }
                        return;
                    case 1:
                        this.frameSprites.getGlyph(15).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                        if (rightSoftPressed) {
                            this.frameSprites.getGlyph(16).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 6:
                // The right icon shows only when neither tutorialMode nor allTargetsPowered is set. When
                // tutorialMode is set, the icon is sprite 19 on the left if started, otherwise sprite
                // 6 on the right.
                if (!tutorialMode && !allTargetsPowered) {
                    this.frameSprites.getGlyph(7).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                    if (rightSoftPressed) {
                        this.frameSprites.getGlyph(11).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                    }
                }
                if (tutorialMode) {
                    if (started) {
                        this.frameSprites.getGlyph(19).draw(graphics, margin, getHeight() - margin, 0, false);
                        if (leftSoftPressed) {
                            this.frameSprites.getGlyph(20).draw(graphics, margin, getHeight() - margin, 0, false);
                            return;
                        }
                        return;
                    }
                    this.frameSprites.getGlyph(6).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                    if (rightSoftPressed) {
                        this.frameSprites.getGlyph(9).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                        return;
                    }
                    return;
                }
                return;
            case 7:
                // timeHuntMode together with timeHuntFinished replaces the usual left icon (13/14) with
                // sprite 6/9.
                if (timeHuntMode && timeHuntFinished) {
                    this.frameSprites.getGlyph(6).draw(graphics, margin, getHeight() - margin, 0, false);
                    if (leftSoftPressed) {
                        this.frameSprites.getGlyph(9).draw(graphics, margin, getHeight() - margin, 0, false);
                        return;
                    }
                    return;
                } else if (!pointerSupported) {
                    this.frameSprites.getGlyph(13).draw(graphics, margin, getHeight() - margin, 0, false);
                    if (leftSoftPressed) {
                        this.frameSprites.getGlyph(14).draw(graphics, margin, getHeight() - margin, 0, false);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 8:
                this.frameSprites.getGlyph(6).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                if (rightSoftPressed) {
                    this.frameSprites.getGlyph(9).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                    return;
                }
                return;
            case 9:
                if (!pointerSupported) {
                    this.frameSprites.getGlyph(13).draw(graphics, margin, getHeight() - margin, 0, false);
                    if (leftSoftPressed) {
                        this.frameSprites.getGlyph(14).draw(graphics, margin, getHeight() - margin, 0, false);
                    }
                }
                this.frameSprites.getGlyph(8).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                if (rightSoftPressed) {
                    this.frameSprites.getGlyph(10).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                    return;
                }
                return;
            case 10:
                // While storyTextComplete is set, sprite 6 appears in both corners. Otherwise only
                // sprite 19 on the left is drawn.
                if (storyTextComplete) {
                    this.frameSprites.getGlyph(6).draw(graphics, margin, getHeight() - margin, 0, false);
                    if (leftSoftPressed) {
                        this.frameSprites.getGlyph(9).draw(graphics, margin, getHeight() - margin, 0, false);
                    }
                    this.frameSprites.getGlyph(6).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                    if (rightSoftPressed) {
                        this.frameSprites.getGlyph(9).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                        return;
                    }
                    return;
                }
                this.frameSprites.getGlyph(19).draw(graphics, margin, getHeight() - margin, 0, false);
                if (leftSoftPressed) {
                    this.frameSprites.getGlyph(20).draw(graphics, margin, getHeight() - margin, 0, false);
                    return;
                }
                return;
            case 11:
                if (!pointerSupported) {
                    this.frameSprites.getGlyph(13).draw(graphics, margin, getHeight() - margin, 0, false);
                    if (leftSoftPressed) {
                        this.frameSprites.getGlyph(14).draw(graphics, margin, getHeight() - margin, 0, false);
                    }
                }
                this.frameSprites.getGlyph(8).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                if (rightSoftPressed) {
                    this.frameSprites.getGlyph(10).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 0, false);
                    return;
                }
                return;
            case 12:
                // State 12 draws a left icon only when canAdvance is set.
                if (canAdvance) {
                    this.frameSprites.getGlyph(6).draw(graphics, margin, getHeight() - margin, 0, false);
                    if (leftSoftPressed) {
                        this.frameSprites.getGlyph(9).draw(graphics, margin, getHeight() - margin, 0, false);
                        return;
                    }
                    return;
                }
                return;
            // This state uses text labels instead of sprites. Anchor 1 centres the text, so half
            // its width plus 2 keeps it 2 pixels from the edge. With a 12-pixel font on a
            // 320-pixel screen, the labels sit at Y 303.
            case 13:
                int textHeight = this.textFont.getLineHeight();
                int yWidth = this.textFont.stringWidth("Y");
                this.textFont.drawString(graphics, "Y", (yWidth >> 1) + 2, getHeight() - textHeight - 2 - 3, 1);
                if (leftSoftPressed) {
                    this.shadowFont.drawString(graphics, "Y", (yWidth >> 1) + 2, getHeight() - textHeight - 2 - 3, 1);
                }
                int nWidth = this.textFont.stringWidth("N");
                this.textFont.drawString(graphics, "N", (getWidth() - (nWidth >> 1)) - 2, getHeight() - textHeight - 2 - 3, 1);
                if (rightSoftPressed) {
                    this.shadowFont.drawString(graphics, "N", (getWidth() - (nWidth >> 1)) - 2, getHeight() - textHeight - 2 - 3, 1);
                    return;
                }
                return;
            case 14:
                this.frameSprites.getGlyph(6).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                if (rightSoftPressed) {
                    this.frameSprites.getGlyph(9).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                }
                if (!pointerSupported) {
                    this.frameSprites.getGlyph(13).draw(graphics, margin, getHeight() - margin, 0, false);
                    if (leftSoftPressed) {
                        this.frameSprites.getGlyph(14).draw(graphics, margin, getHeight() - margin, 0, false);
                        return;
                    }
                    return;
                }
                return;
            case 15:
                this.frameSprites.getGlyph(6).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                if (rightSoftPressed) {
                    this.frameSprites.getGlyph(9).draw(graphics, getWidth() - w - 2, getHeight() - w - 2, 1, false);
                    return;
                }
                return;
            // Images drawn with anchor 0 are placed by their top-left corner, inset 4 pixels from
            // the edges. Both corners take their Y from yesImage's height, which keeps them on
            // one row.
            case 16:
                this.textFont.getLineHeight();
                this.textFont.stringWidth("YES");
                graphics.drawImage(this.yesImage, 4, getHeight() - this.yesImage.getHeight() - 4, 0);
                if (this.leftSoftPressed) {
                    graphics.drawImage(this.yesSelectedImage, 4, getHeight() - this.yesImage.getHeight() - 4, 0);
                }
                this.textFont.stringWidth("NO");
                graphics.drawImage(this.noImage, (getWidth() - this.noImage.getWidth()) - 4, getHeight() - this.yesImage.getHeight() - 4, 0);
                if (this.rightSoftPressed) {
                    graphics.drawImage(this.noSelectedImage, (getWidth() - this.noImage.getWidth()) - 4, getHeight() - this.yesImage.getHeight() - 4, 0);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
	 * Renders one frame: the menu or the board, and advances the current level state.
	 */
    private void drawFrame(Graphics screen) {
        if (dialogOpen) {
            screen.setColor(0x000000);
            screen.fillRect(0, 0, getWidth(), getHeight());

            paintEmblem(screen);

            for (int item = 0; item < MenuItems.items.length; item++) {
                screen.setColor(0x009900);
                // selectedItem is 1-based. Item k is filled brighter when selectedItem is k + 1,
                // and only while exitRequested is set.
                if (
                    exitRequested
                        && GameConfig.selectedItem == item + 1
                    ) {
                    screen.setColor(0x00ff00);
                }
                // Buttons stack upward from the centre: item k sits at h/2 + (n/2)*bh - bh*(k+1),
                // with n/2 in integer division. With h = 320, bh = 20 and n = 3, items 0, 1 and 2
                // get y = 160, 140 and 120.
                screen.fillRect(
                    getWidth() / 2 - GameConfig.buttonWidth / 2,
                    getHeight() / 2
                        + MenuItems.items.length / 2 * GameConfig.buttonHeight
                        - GameConfig.buttonHeight * (item + 1),
                    GameConfig.buttonWidth,
                    GameConfig.buttonHeight
                );
                screen.setColor(0xffffff);
                screen.drawRect(
                    getWidth() / 2 - GameConfig.buttonWidth / 2,
                    getHeight() / 2
                        + MenuItems.items.length / 2 * GameConfig.buttonHeight
                        - GameConfig.buttonHeight * (item + 1),
                    GameConfig.buttonWidth,
                    GameConfig.buttonHeight
                );
                screen.drawString(
                    MenuItems.items[item],
                    getWidth() / 2
                        - GameConfig.buttonWidth / 2
                        + 15,
                    getHeight() / 2
                        + MenuItems.items.length / 2 * GameConfig.buttonHeight
                        - GameConfig.buttonHeight * (item + 1)
                        + 2,
                    0
                );
            }
            // This outline is inset by 2 px and placed with the same formula, using selectedItem
            // in place of k + 1. It is drawn whether or not exitRequested is set.
            if (!pointerSupported) {
                screen.drawRect(
                    getWidth() / 2
                        - GameConfig.buttonWidth / 2
                        + 2,
                    getHeight() / 2
                        + MenuItems.items.length / 2 * GameConfig.buttonHeight
                        - GameConfig.buttonHeight * GameConfig.selectedItem
                        + 2,
                    GameConfig.buttonWidth - 4,
                    GameConfig.buttonHeight - 4
                );
            }

            // This is reset on every frame the menu is open, so the start check below then sees
            // levelNumber 0.
            levelNumber = 0;
            isLoading = false;
        }
        if (!actionLatched) {
            // Past level 50: show the closing ad screens and stop drawing this frame
            if (levelNumber > 50) {
                configHashTable = new Hashtable();
                configHashTable.put("analyticsName", "BuyWrapper");
                configHashTable.put("analyticsKey", "YOUR_ANALYTICS_KEY");
                new VservAgent(midlet, configHashTable).showAtEnd();
                configHashTable = new Hashtable();
                configHashTable.put("zoneId", "YOUR_ZONE_ID");
                configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
                configHashTable.put("showAt", "both");
                configHashTable.put("staticAdPosition", "0");
                configHashTable.put("geoData", "false");
                configHashTable.put("cancelLabel", "Continue");
                configHashTable.put("viewMandatory", "false");
                configHashTable.put("staticAdOnlyOnFailure", "false");
                configHashTable.put("showAds", "true");
                configHashTable.put("staticAdTemplate", "staticAd_end.txt");
                configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
                (new VservManager(midlet, configHashTable)).showAtEnd();
                return;
            } else {
                CellMask activeMask;

                if (timeHuntMode) {
                    activeMask = timeHuntUnlocked;
                } else {
                    activeMask = storyUnlocked;
                }
                // The mask is read at levelNumber - 1, so level n uses position n - 1.
                if (activeMask.isSet(levelNumber - 1)) {
                    menuArchive.reset();

                    clock = new GameClock();

                    cursorRow = sourceRow;
                    cursorColumn = sourceCol;
                    allTargetsPowered = false;
                    levelSolved = false;
                    secondsLeft = 0L;
                    clockSeconds = 0L;
                    timeOffset = 0L;
                    secondsLeftAtPause = 0L;
                    anyLit = false;
                    lastLevelWon = false;
                    filledTargetCount = 0;
                    filledCount = 0;
                    filledCellCount = 0;
                    // This forces traceFlow later in this same frame, so the new level is traced
                    // once before it is drawn.
                    traceRequested = true;
                    if (tutorialMode) {
                        // levelLoaded skips exactly one load, because it is cleared right after.
                        // Nothing is loaded while tutorialMode is false.
                        if (!levelLoaded) {
                            loadLevel();
                        }
                    }
                    levelLoaded = false;
                }
                // This is set whether or not the level was unlocked, so a locked level is not
                // checked again until something clears the latch.
                actionLatched = true;
            }
        }
        if (tapPending) {
            try {
                // A cursor outside the grid throws here and the catch below ignores it.
                // tapPending is still cleared, so the press is dropped. Kind 0 cells never
                // rotate.
                if (grid[tappedRow][tappedColumn].getKind() != 0) {
                    effectPlayer.reset(0);
                    if (soundEnabled == 1) {
                        VolumeControl vc = (VolumeControl)effectPlayer.getPlayer(0).getControl("VolumeControl");
                        // Each press with sound on cuts the volume to 75 percent until it is 25 or
                        // less, in integer steps: 100, 75, 56, 42, 31, 23. After that it stays at
                        // 23.
                        if (effectVolume > 25) effectVolume = effectVolume * 75 / 100;
                        vc.setLevel(effectVolume);
                        effectPlayer.play(0);
                    }
                    // This queues the cell's animation for the board loop below, which clears the
                    // flag when the animation finishes.
                    grid[tappedRow][tappedColumn].rotate();
                    grid[tappedRow][tappedColumn].setTurning(true);
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
            }
            tapPending = false;
        }
        // This runs after the rotation step, so a trace in the same frame already sees the new
        // orientation.
        if (traceRequested) {
            traceRequested = false;
            traceFlow(screen, false);
        }

        // Static cells are drawn first and the turning animations on top of them.
        if (!dialogOpen) {
            drawCells(screen, false);

            for (int i = 0; i < gridRows; i++) {
                for (int j = 0; j < cols; j++) {
                    int phaseIndex = grid[i][j].getPhase();
                    if (grid[i][j].isTurning()) {
                        // Kinds without a case here are never drawn by this loop and keep their
                        // turning flag.
                        switch (grid[i][j].getKind()) {
                            // This animation is drawn with the last argument true and cleared at
                            // once: one pass, with no sound and no solved check.
                            case 0:
                                grid[i][j].getGlyphs().getGlyph(10).draw(screen, grid[i][j].getPixelX() + 20, grid[i][j].getPixelY() + 20, 0, true);
                                grid[i][j].setTurning(false);
                                break;
                            case 1:
                                // This counts the faces equal to 0, and that count picks the glyph
                                // group below. With 0 or 4 such faces nothing is drawn and the
                                // cell stays turning.
                                int openSides = 0;

                                if (grid[i][j].getTopSide() == 0) openSides += 1;
                                if (grid[i][j].getBottomSide() == 0) openSides += 1;
                                if (grid[i][j].getRightSide() == 0) openSides += 1;
                                if (grid[i][j].getLeftSide() == 0) openSides += 1;

                                if (openSides == 1) {
                                    int glyphId = 0;
                                    // Only one face is 0 here, so exactly one of these assignments
                                    // applies.
                                    if (grid[i][j].getTopSide() == 0) glyphId = 27;
                                    if (grid[i][j].getBottomSide() == 0) glyphId = 25;
                                    if (grid[i][j].getRightSide() == 0) glyphId = 28;
                                    if (grid[i][j].getLeftSide() == 0) glyphId = 26;
                                    sourceSprites.getGlyph(glyphId).draw(screen, grid[i][j].getPixelX() + 20, grid[i][j].getPixelY() + 20, 0, false);
                                    // On the last frame: clear turning, rewind the animation,
                                    // restore the volume and play effect 3. If every required cell
                                    // is connected, also play effect 1 and mark the level solved.
                                    // Every case below closes with the same steps. The solved
                                    // check runs on each finish, so effect 1 can play again for
                                    // later animations.
                                    if (sourceSprites.getGlyph(glyphId).isFinished()) {
                                        grid[i][j].setTurning(false);
                                        sourceSprites.getGlyph(glyphId).reset();
                                        effectVolume = 100;
                                        if (soundEnabled == 1) {
                                            effectPlayer.reset(3);
                                            effectPlayer.play(3);
                                        }

                                        if (targetCount == connectedCount) {
                                            if (soundEnabled == 1) {
                                                effectPlayer.reset(1);
                                                effectPlayer.play(1);
                                            }
                                            levelSolved = true;
                                        }
                                    }
                                }

                                if (openSides == 2) {
                                    int glyphId = 0;
                                    // The six pairs cover every way to choose two of four faces,
                                    // so glyphId never stays 0 here.
                                    if (grid[i][j].getTopSide() == 0 && grid[i][j].getBottomSide() == 0) glyphId = 15;
                                    else if (grid[i][j].getRightSide() == 0 && grid[i][j].getLeftSide() == 0) glyphId = 16;
                                    else if (grid[i][j].getTopSide() == 0 && grid[i][j].getLeftSide() == 0) glyphId = 19;
                                    else if (grid[i][j].getTopSide() == 0 && grid[i][j].getRightSide() == 0) glyphId = 20;
                                    else if (grid[i][j].getBottomSide() == 0 && grid[i][j].getLeftSide() == 0) glyphId = 18;
                                    else if (grid[i][j].getBottomSide() == 0 && grid[i][j].getRightSide() == 0) glyphId = 17;
                                    sourceSprites.getGlyph(glyphId).draw(screen, grid[i][j].getPixelX() + 20, grid[i][j].getPixelY() + 20, 0, false);
                                    if (sourceSprites.getGlyph(glyphId).isFinished()) {
                                        grid[i][j].setTurning(false);
                                        sourceSprites.getGlyph(glyphId).reset();
                                        effectVolume = 100;
                                        if (soundEnabled == 1) {
                                            effectPlayer.reset(3);
                                            effectPlayer.play(3);
                                        }

                                        if (targetCount == connectedCount) {
                                            if (soundEnabled == 1) {
                                                effectPlayer.reset(1);
                                                effectPlayer.play(1);
                                            }
                                            levelSolved = true;
                                        }
                                    }
                                }

                                if (openSides == 3) {
                                    int glyphId = 0;
                                    // The one face not at 0 picks the glyph. If that face holds a
                                    // value other than 1, glyphId stays 0.
                                    if (grid[i][j].getTopSide() == 1) glyphId = 21;
                                    if (grid[i][j].getBottomSide() == 1) glyphId = 23;
                                    if (grid[i][j].getRightSide() == 1) glyphId = 22;
                                    if (grid[i][j].getLeftSide() == 1) glyphId = 24;
                                    sourceSprites.getGlyph(glyphId).draw(screen, grid[i][j].getPixelX() + 20, grid[i][j].getPixelY() + 20, 0, false);
                                    if (sourceSprites.getGlyph(glyphId).isFinished()) {
                                        grid[i][j].setTurning(false);
                                        sourceSprites.getGlyph(glyphId).reset();
                                        effectVolume = 100;
                                        if (soundEnabled == 1) {
                                            effectPlayer.reset(3);
                                            effectPlayer.play(3);
                                        }

                                        if (targetCount == connectedCount) {
                                            if (soundEnabled == 1) {
                                                effectPlayer.reset(1);
                                                effectPlayer.play(1);
                                            }
                                            levelSolved = true;
                                        }
                                    }
                                }

                                break;

                            case 2:
                                // Phases 1 to 3 map to 0 to 2 and phase 0 maps to 3, i.e. (phase +
                                // 3) % 4. Any other phase keeps the raw value read above. With % 2
                                // only two glyphs are used: phases 1 and 3 give 21, and phases 2
                                // and 0 give 22.
                                if (grid[i][j].getPhase() > 0 && grid[i][j].getPhase() < 4) {
                                    phaseIndex = grid[i][j].getPhase() - 1;
                                }
                                if (grid[i][j].getPhase() == 0) phaseIndex = 3;
                                grid[i][j].getGlyphs().getGlyph(21 + phaseIndex % 2).draw(screen,grid[i][j].getPixelX() + 20, grid[i][j].getPixelY() + 20, 0, false);
                                if (grid[i][j].getGlyphs().getGlyph(21 + phaseIndex % 2).isFinished()) {
                                    grid[i][j].setTurning(false);
                                    grid[i][j].getGlyphs().getGlyph(21 + phaseIndex % 2).reset();
                                    // anyLit is tested before levelSolved is set below. So the
                                    // animation that first completes the level does not set it;
                                    // only a kind 2 animation that finishes once levelSolved is
                                    // already true does.
                                    if (levelSolved) anyLit = true;
                                    effectVolume = 100;
                                    if (soundEnabled == 1) {
                                        effectPlayer.reset(3);
                                        effectPlayer.play(3);
                                    }

                                    if (targetCount == connectedCount) {
                                        if (soundEnabled == 1) {
                                            effectPlayer.reset(1);
                                            effectPlayer.play(1);
                                        }
                                        levelSolved = true;
                                    }
                                }
                                break;
                            case 3:
                                // This uses the same phase mapping over four glyphs: phase 1 gives
                                // 23, 2 gives 24, 3 gives 25 and 0 gives 26.
                                if (grid[i][j].getPhase() > 0 && grid[i][j].getPhase() < 4) {
                                    phaseIndex = grid[i][j].getPhase() - 1;
                                }
                                if (grid[i][j].getPhase() == 0) phaseIndex = 3;
                                grid[i][j].getGlyphs().getGlyph(23 + phaseIndex).draw(screen,grid[i][j].getPixelX() + 20, grid[i][j].getPixelY() + 20, 0, false);
                                if (grid[i][j].getGlyphs().getGlyph(23 + phaseIndex).isFinished()) {
                                    grid[i][j].setTurning(false);
                                    grid[i][j].getGlyphs().getGlyph(23 + phaseIndex).reset();
                                    effectVolume = 100;
                                    if (soundEnabled == 1) {
                                        effectPlayer.reset(3);
                                        effectPlayer.play(3);
                                    }

                                    if (targetCount == connectedCount) {
                                        if (soundEnabled == 1) {
                                            effectPlayer.reset(1);
                                            effectPlayer.play(1);
                                        }
                                        levelSolved = true;
                                    }
                                }
                                break;
                            case 4:
                                // This uses the same mapping over glyphs 27 to 30.
                                if (grid[i][j].getPhase() > 0 && grid[i][j].getPhase() < 4) {
                                    phaseIndex = grid[i][j].getPhase() - 1;
                                }
                                if (grid[i][j].getPhase() == 0) phaseIndex = 3;
                                grid[i][j].getGlyphs().getGlyph(27 + phaseIndex).draw(screen,grid[i][j].getPixelX() + 20, grid[i][j].getPixelY() + 20, 0, false);
                                if (grid[i][j].getGlyphs().getGlyph(27 + phaseIndex).isFinished()) {
                                    grid[i][j].setTurning(false);
                                    grid[i][j].getGlyphs().getGlyph(27 + phaseIndex).reset();
                                    effectVolume = 100;
                                    if (soundEnabled == 1) {
                                        effectPlayer.reset(3);
                                        effectPlayer.play(3);
                                    }

                                    if (targetCount == connectedCount) {
                                        if (soundEnabled == 1) {
                                            effectPlayer.reset(1);
                                            effectPlayer.play(1);
                                        }
                                        levelSolved = true;
                                    }
                                }
                                break;
                            case 5:
                                // This reads getNextPhase rather than getPhase, with the same
                                // mapping over glyphs 25 to 28.
                                if (grid[i][j].getNextPhase() > 0 && grid[i][j].getNextPhase() < 4) {
                                    phaseIndex = grid[i][j].getNextPhase() - 1;
                                }
                                if (grid[i][j].getNextPhase() == 0) phaseIndex = 3;
                                // The underlay is drawn first so the cell glyph lands on top. Only
                                // the cell glyph decides when the animation is finished.
                                destSprites.getGlyph(15).draw(screen,grid[i][j].getPixelX() + 20, grid[i][j].getPixelY() + 20, 0, false);
                                grid[i][j].getGlyphs().getGlyph(25 + phaseIndex).draw(screen,grid[i][j].getPixelX() + 20, grid[i][j].getPixelY() + 20, 0, false);
                                if (grid[i][j].getGlyphs().getGlyph(25 + phaseIndex).isFinished()) {
                                    grid[i][j].setTurning(false);
                                    destSprites.getGlyph(15).reset();
                                    grid[i][j].getGlyphs().getGlyph(25 + phaseIndex).reset();
                                    effectVolume = 100;
                                    if (soundEnabled == 1) {
                                        effectPlayer.reset(3);
                                        effectPlayer.play(3);
                                    }

                                    if (targetCount == connectedCount) {
                                        if (soundEnabled == 1) {
                                            effectPlayer.reset(1);
                                            effectPlayer.play(1);
                                        }
                                        levelSolved = true;
                                    }
                                }
                                break;
                            case 12:
                                // This works like kind 2 but over the underlay: phases 1 and 3
                                // give 15, and phases 2 and 0 give 16.
                                if (grid[i][j].getPhase() > 0 && grid[i][j].getPhase() < 4) {
                                    phaseIndex = grid[i][j].getPhase() - 1;
                                }
                                if (grid[i][j].getPhase() == 0) phaseIndex = 3;
                                destSprites.getGlyph(15).draw(screen,grid[i][j].getPixelX() + 20, grid[i][j].getPixelY() + 20, 0, false);
                                grid[i][j].getGlyphs().getGlyph(15 + phaseIndex % 2).draw(screen,grid[i][j].getPixelX() + 20, grid[i][j].getPixelY() + 20, 0, false);
                                if (grid[i][j].getGlyphs().getGlyph(15 + phaseIndex % 2).isFinished()) {
                                    grid[i][j].setTurning(false);
                                    grid[i][j].getGlyphs().getGlyph(15 + phaseIndex % 2).reset();
                                    destSprites.getGlyph(15).reset();
                                    effectVolume = 100;
                                    if (soundEnabled == 1) {
                                        effectPlayer.reset(3);
                                        effectPlayer.play(3);
                                    }

                                    if (targetCount == connectedCount) {
                                        if (soundEnabled == 1) {
                                            effectPlayer.reset(1);
                                            effectPlayer.play(1);
                                        }
                                        levelSolved = true;
                                    }
                                }
                                break;
                            case 13:
                                // This uses the same mapping over glyphs 17 to 20, drawn over the
                                // underlay.
                                if (grid[i][j].getPhase() > 0 && grid[i][j].getPhase() < 4) {
                                    phaseIndex = grid[i][j].getPhase() - 1;
                                }
                                if (grid[i][j].getPhase() == 0) phaseIndex = 3;
                                destSprites.getGlyph(15).draw(screen,grid[i][j].getPixelX() + 20, grid[i][j].getPixelY() + 20, 0, false);
                                grid[i][j].getGlyphs().getGlyph(17 + phaseIndex).draw(screen,grid[i][j].getPixelX() + 20, grid[i][j].getPixelY() + 20, 0, false);
                                if (grid[i][j].getGlyphs().getGlyph(17 + phaseIndex).isFinished()) {
                                    grid[i][j].setTurning(false);
                                    grid[i][j].getGlyphs().getGlyph(17 + phaseIndex).reset();
                                    destSprites.getGlyph(15).reset();
                                    effectVolume = 100;
                                    if (soundEnabled == 1) {
                                        effectPlayer.reset(3);
                                        effectPlayer.play(3);
                                    }

                                    if (targetCount == connectedCount) {
                                        if (soundEnabled == 1) {
                                            effectPlayer.reset(1);
                                            effectPlayer.play(1);
                                        }
                                        levelSolved = true;
                                    }
                                }
                                break;
                            case 14:
                                // This uses the same mapping over glyphs 21 to 24, drawn over the
                                // underlay.
                                if (grid[i][j].getPhase() > 0 && grid[i][j].getPhase() < 4) {
                                    phaseIndex = grid[i][j].getPhase() - 1;
                                }
                                if (grid[i][j].getPhase() == 0) phaseIndex = 3;
                                destSprites.getGlyph(15).draw(screen,grid[i][j].getPixelX() + 20, grid[i][j].getPixelY() + 20, 0, false);
                                grid[i][j].getGlyphs().getGlyph(21 + phaseIndex).draw(screen,grid[i][j].getPixelX() + 20, grid[i][j].getPixelY() + 20, 0, false);
                                if (grid[i][j].getGlyphs().getGlyph(21 + phaseIndex).isFinished()) {
                                    grid[i][j].setTurning(false);
                                    destSprites.getGlyph(15).reset();
                                    grid[i][j].getGlyphs().getGlyph(21 + phaseIndex).reset();
                                    effectVolume = 100;
                                    if (soundEnabled == 1) {
                                        effectPlayer.reset(3);
                                        effectPlayer.play(3);
                                    }

                                    if (targetCount == connectedCount) {
                                        if (soundEnabled == 1) {
                                            effectPlayer.reset(1);
                                            effectPlayer.play(1);
                                        }
                                        levelSolved = true;
                                    }
                                }
                                break;
                            case 16:
                                // The phase is computed but not used; this kind always draws glyph
                                // 29.
                                if (grid[i][j].getPhase() > 0 && grid[i][j].getPhase() < 4) {
                                    phaseIndex = grid[i][j].getPhase() - 1;
                                }
                                if (grid[i][j].getPhase() == 0) phaseIndex = 3;
                                destSprites.getGlyph(15).draw(screen,grid[i][j].getPixelX() + 20, grid[i][j].getPixelY() + 20, 0, false);
                                grid[i][j].getGlyphs().getGlyph(29 + 0).draw(screen,grid[i][j].getPixelX() + 20, grid[i][j].getPixelY() + 20, 0, false);
                                if (grid[i][j].getGlyphs().getGlyph(29 + 0).isFinished()) {
                                    grid[i][j].setTurning(false);
                                    destSprites.getGlyph(15).reset();
                                    grid[i][j].getGlyphs().getGlyph(29 + 0).reset();
                                    effectVolume = 100;
                                    if (soundEnabled == 1) {
                                        effectPlayer.reset(3);
                                        effectPlayer.play(3);
                                    }

                                    if (targetCount == connectedCount) {
                                        if (soundEnabled == 1) {
                                            effectPlayer.reset(1);
                                            effectPlayer.play(1);
                                        }
                                        levelSolved = true;
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
	 * Clears the cell flags, traces the flow from the source again and, when every
	 * required cell is connected, starts the completion thread.
	 */
    private void traceFlow(Graphics screen, boolean dryRun) {
        // The count starts from zero and only propagatePower runs before the comparison, so the
        // result reflects this trace alone.
        connectedCount = 0;
        for (int u = 0; u < gridRows; u++) {
            for (int v = 0; v < cols; v++) {
                // Every powered, counted and fed-from flag is cleared first, so cells keep nothing
                // from the previous trace.
                grid[u][v].setPowered(false);
                grid[u][v].setCounted(false);
                grid[u][v].setFedFromTop(false);
                grid[u][v].setFedFromBottom(false);
                grid[u][v].setFedFromLeft(false);
                grid[u][v].setFedFromRight(false);
            }
        }
        // grid[sourceRow][sourceCol] must be inside the grid. Unlike the rotation step, nothing
        // here catches an out-of-range index.
        propagatePower(screen, grid[sourceRow][sourceCol], sourceRow, sourceCol, dryRun);
        // A dry run only traces. It never sets allTargetsPowered or starts a thread.
        if (!dryRun) {
            if (targetCount == connectedCount) {
                // allTargetsPowered is set before start(), so the new thread sees it. Every non-dry
                // trace that reaches the required count starts another FlagThread.
                allTargetsPowered = true;
                FlagThread flagThread;
                (flagThread = new FlagThread(this)).start();
            }
        }
    }

	/* Spreads power from the given tile to its open neighbours */
	private void propagatePower(Graphics graphics, Tetromino tile, int row, int col, boolean trackFlow)
	{
		if (connectedCount < targetCount)
		{
			tile.setPowered(true);
			if (!trackFlow && !tile.isEverPowered())
			{
				tile.setLightingUp(true);
				tile.setEverPowered(true);
			}
			// Integer division groups kinds by tens: kind 12 gives group 1, and kind 5 gives group
			// 0.
			int group = tile.getKind() / 10;
			if ((tile.getKind() == 5 || group == 1) && tile.isPowered())
			{
				// A group 1 tile counts once, through its counted flag. A kind 5 tile adds one
				// every time this method runs on it.
				if (group == 1)
				{
					if (!tile.isCounted())
					{
						connectedCount++;
						tile.setCounted(true);
					}
				}
				else
				{
					connectedCount++;
				}
			}
			if (trackFlow && grid[row][col].getKind() == 1)
			{
				cellStates[row][col] = 2;
			}

			// neighbour above
			if (row - 1 >= 0)
			{
				if (grid[row - 1][col].getKind() / 10 == 1)
				{
					if (isFullyConnected(grid[row - 1][col], row - 1, col, trackFlow))
					{
						// With trackFlow, a neighbour is marked reached (1) only from a tile
						// already at state 2, and only if the neighbour is still at 0.
						if (trackFlow && cellStates[row][col] == 2 && cellStates[row - 1][col] == 0)
						{
							cellStates[row - 1][col] = 1;
						}
						if (!grid[row - 1][col].isCounted())
						{
							connectedCount++;
							grid[row - 1][col].setCounted(true);
						}
						if (!trackFlow && !grid[row - 1][col].isEverPowered())
						{
							grid[row - 1][col].setLightingUp(true);
							grid[row - 1][col].setEverPowered(true);
						}
						grid[row - 1][col].setPowered(true);
					}
					else
					{
						grid[row - 1][col].setPowered(false);
					}
				}
				else if (!grid[row - 1][col].isPowered())
				{
					// Power crosses only when both facing edges are 0 (open) and this tile is
					// powered.
					if (tile.getTopSide() == 0 && grid[row][col].isPowered() && grid[row - 1][col].getBottomSide() == 0)
					{
						grid[row - 1][col].setFedFromBottom(true);
						if (trackFlow && cellStates[row][col] == 2 && cellStates[row - 1][col] == 0)
						{
							cellStates[row - 1][col] = 1;
						}
						propagatePower(graphics, grid[row - 1][col], row - 1, col, trackFlow);
					}
					else
					{
						grid[row - 1][col].setPowered(false);
					}
				}
			}

			// neighbour below
			if (row + 1 < gridRows)
			{
				if (grid[row + 1][col].getKind() / 10 == 1)
				{
					if (isFullyConnected(grid[row + 1][col], row + 1, col, trackFlow))
					{
						if (trackFlow && cellStates[row][col] == 2 && cellStates[row + 1][col] == 0)
						{
							cellStates[row + 1][col] = 1;
						}
						if (!grid[row + 1][col].isCounted())
						{
							connectedCount++;
							grid[row + 1][col].setCounted(true);
						}
						if (!trackFlow && !grid[row + 1][col].isEverPowered())
						{
							grid[row + 1][col].setLightingUp(true);
							grid[row + 1][col].setEverPowered(true);
						}
						grid[row + 1][col].setPowered(true);
					}
					else
					{
						grid[row + 1][col].setPowered(false);
					}
				}
				else if (!grid[row + 1][col].isPowered())
				{
					if (tile.getBottomSide() == 0 && grid[row][col].isPowered() && grid[row + 1][col].getTopSide() == 0)
					{
						grid[row + 1][col].setFedFromTop(true);
						if (trackFlow && cellStates[row][col] == 2 && cellStates[row + 1][col] == 0)
						{
							cellStates[row + 1][col] = 1;
						}
						propagatePower(graphics, grid[row + 1][col], row + 1, col, trackFlow);
					}
					else
					{
						grid[row + 1][col].setPowered(false);
					}
				}
			}

			// neighbour to the left
			if (col - 1 >= 0)
			{
				if (grid[row][col - 1].getKind() / 10 == 1)
				{
					if (isFullyConnected(grid[row][col - 1], row, col - 1, trackFlow))
					{
						if (trackFlow && cellStates[row][col] == 2 && cellStates[row][col - 1] == 0)
						{
							cellStates[row][col - 1] = 1;
						}
						if (!grid[row][col - 1].isCounted())
						{
							connectedCount++;
							grid[row][col - 1].setCounted(true);
						}
						if (!trackFlow && !grid[row][col - 1].isEverPowered())
						{
							grid[row][col - 1].setLightingUp(true);
							grid[row][col - 1].setEverPowered(true);
						}
						grid[row][col - 1].setPowered(true);
					}
					else
					{
						grid[row][col - 1].setPowered(false);
					}
				}
				else if (!grid[row][col - 1].isPowered())
				{
					if (tile.getLeftSide() == 0 && grid[row][col].isPowered() && grid[row][col - 1].getRightSide() == 0)
					{
						grid[row][col - 1].setFedFromRight(true);
						if (trackFlow && cellStates[row][col] == 2 && cellStates[row][col - 1] == 0)
						{
							cellStates[row][col - 1] = 1;
						}
						propagatePower(graphics, grid[row][col - 1], row, col - 1, trackFlow);
					}
					else
					{
						grid[row][col - 1].setPowered(false);
					}
				}
			}

			// neighbour to the right
			if (col + 1 < cols)
			{
				if (grid[row][col + 1].getKind() / 10 == 1)
				{
					if (isFullyConnected(grid[row][col + 1], row, col + 1, trackFlow))
					{
						if (trackFlow && cellStates[row][col] == 2 && cellStates[row][col + 1] == 0)
						{
							cellStates[row][col + 1] = 1;
						}
						if (!grid[row][col + 1].isCounted())
						{
							connectedCount++;
							grid[row][col + 1].setCounted(true);
						}
						if (!trackFlow && !grid[row][col + 1].isEverPowered())
						{
							grid[row][col + 1].setLightingUp(true);
							grid[row][col + 1].setEverPowered(true);
						}
						grid[row][col + 1].setPowered(true);
						// This is the last neighbour, so returning here ends the method just as
						// falling through would.
						return;
					}
					grid[row][col + 1].setPowered(false);
					return;
				}
				if (!grid[row][col + 1].isPowered())
				{
					if (tile.getRightSide() == 0 && grid[row][col].isPowered() && grid[row][col + 1].getLeftSide() == 0)
					{
						grid[row][col + 1].setFedFromLeft(true);
						if (trackFlow && cellStates[row][col] == 2 && cellStates[row][col + 1] == 0)
						{
							cellStates[row][col + 1] = 1;
						}
						propagatePower(graphics, grid[row][col + 1], row, col + 1, trackFlow);
						return;
					}
					grid[row][col + 1].setPowered(false);
				}
			}
		}
	}

	/* True when every side of the tile is either closed or joined to a powered neighbour */
	private boolean isFullyConnected(Tetromino tile, int row, int col, boolean trackFlow)
	{
		int topOk = 0;
		int bottomOk = 0;
		int leftOk = 0;
		int rightOk = 0;
		// An exception while checking a side is swallowed, and the side keeps whatever value was
		// set before it.
		try
		{
			if (row - 1 >= 0)
			{
				if (tile.getTopSide() == 1)
				{
					topOk = 1;
				}
				if (tile.getTopSide() == 0 && grid[row - 1][col].getBottomSide() == 0 && grid[row - 1][col].isPowered()
						&& (trackFlow && cellStates[row - 1][col] == 2 || !trackFlow))
				{
					topOk = 1;
				}
			}
			else if (tile.getTopSide() == 1)
			{
				topOk = 1;
			}
		}
		catch (Exception e) {}
		try
		{
			if (row + 1 < gridRows)
			{
				if (tile.getBottomSide() == 1)
				{
					bottomOk = 1;
				}
				if (tile.getBottomSide() == 0 && grid[row + 1][col].getTopSide() == 0 && grid[row + 1][col].isPowered()
						&& (trackFlow && cellStates[row + 1][col] == 2 || !trackFlow))
				{
					bottomOk = 1;
				}
			}
			else if (tile.getBottomSide() == 1)
			{
				bottomOk = 1;
			}
		}
		catch (Exception e) {}
		try
		{
			if (col - 1 >= 0)
			{
				if (tile.getLeftSide() == 1)
				{
					leftOk = 1;
				}
				if (tile.getLeftSide() == 0 && grid[row][col - 1].getRightSide() == 0 && grid[row][col - 1].isPowered()
						&& (trackFlow && cellStates[row][col - 1] == 2 || !trackFlow))
				{
					leftOk = 1;
				}
			}
			else if (tile.getLeftSide() == 1)
			{
				leftOk = 1;
			}
		}
		catch (Exception e) {}
		try
		{
			if (col + 1 < cols)
			{
				if (tile.getRightSide() == 1)
				{
					rightOk = 1;
				}
				if (tile.getRightSide() == 0 && grid[row][col + 1].getLeftSide() == 0 && grid[row][col + 1].isPowered()
						&& (trackFlow && cellStates[row][col + 1] == 2 || !trackFlow))
				{
					rightOk = 1;
				}
			}
			else if (tile.getRightSide() == 1)
			{
				rightOk = 1;
			}
		}
		catch (Exception e) {}
		// Kinds 12, 13 and 16 use the same all-four-sides rule as every other kind.
		if (tile.getKind() == 13)
		{
			if (topOk == 1 && bottomOk == 1 && leftOk == 1 && rightOk == 1)
			{
				return true;
			}
			return false;
		}
		if (tile.getKind() == 12)
		{
			if (topOk == 1 && bottomOk == 1 && leftOk == 1 && rightOk == 1)
			{
				return true;
			}
			return false;
		}
		if (tile.getKind() == 16)
		{
			if (topOk == 1 && bottomOk == 1 && leftOk == 1 && rightOk == 1)
			{
				return true;
			}
			return false;
		}
		if (topOk == 1 && bottomOk == 1 && leftOk == 1 && rightOk == 1)
		{
			return true;
		}
		return false;
	}

	private void startWorker()
	{
		// Set before start() so the value is already visible when the new thread runs.
		inputLocked = true;
		new UpdateThread(this).start();
	}

	/* Full table rebuilt when a new level is loaded */
	private void loadLevel()
	{
		targetCount = 0;
		threeButtonSoundPlayed = false;
		twoButtonSoundPlayed = false;
		lowTimeWarningPending = true;
		try
		{
			// Picks the colour theme and its image set. Only 0, 1 and 2 load board, focus and
			// destination images.
			int chosenFolder = RandomUtil.nextInt(0, 3);

			// Clear the board images
			sourceArchive.reset();
			focusTiles.reset();
			destTiles.reset();

			switch (chosenFolder)
			{
			case 0:
				sourceArchive.load(FontData.readResource("/sourcegt01.GT"), true);
				focusTiles.load(FontData.readResource("/bluetilefocus.GT"), true);
				sourceSprites = new GlyphTable(sourceArchive);
				focusSprites = new GlyphTable(focusTiles);

				destTiles.load(FontData.readResource("/destinationgt01.GT"), true);
				destSprites = new GlyphTable(destTiles);

				bevelRed[0] = 1;
				bevelRed[1] = 2;
				bevelRed[2] = 1;

				bevelGreen[0] = 23;
				bevelGreen[1] = 137;
				bevelGreen[2] = 246;

				bevelBlue[0] = 255;
				bevelBlue[1] = 254;
				bevelBlue[2] = 247;
				break;
			case 1:
				bevelRed[0] = 169;
				bevelRed[1] = 185;
				bevelRed[2] = 255;

				bevelGreen[0] = 0;
				bevelGreen[1] = 0;
				bevelGreen[2] = 22;

				bevelBlue[0] = 0;
				bevelBlue[1] = 0;
				bevelBlue[2] = 1;

				sourceArchive.load(FontData.readResource("/sourcegt02.GT"), true);
				focusTiles.load(FontData.readResource("/redtilefocus.GT"), true);
				sourceSprites = new GlyphTable(sourceArchive);
				focusSprites = new GlyphTable(focusTiles);

				destTiles.load(FontData.readResource("/destinationgt02.GT"), true);
				destSprites = new GlyphTable(destTiles);
				break;
			case 2:
				bevelRed[0] = 87;
				bevelRed[1] = 180;
				bevelRed[2] = 215;

				bevelGreen[0] = 0;
				bevelGreen[1] = 0;
				bevelGreen[2] = 4;

				bevelBlue[0] = 144;
				bevelBlue[1] = 228;
				bevelBlue[2] = 253;

				sourceArchive.load(FontData.readResource("/sourcegt03.GT"), true);
				focusTiles.load(FontData.readResource("/purpletilefocus.GT"), true);
				sourceSprites = new GlyphTable(sourceArchive);
				focusSprites = new GlyphTable(focusTiles);

				destTiles.load(FontData.readResource("/destinationgt03.GT"), true);
				destSprites = new GlyphTable(destTiles);
				break;
			default:
				break;
			}

			shapeArchive = new FontData();
			shapeArchive.load(FontData.readResource("/shapegt.GT"), true);
			new AnimatedSprite(shapeArchive, 10);
			shapeSprites = new GlyphTable(shapeArchive);

			coverArchive = new FontData();
			coverArchive.load(FontData.readResource("/covergt01.GT"), true);

			for (int p = 16; p < 31; p++)
			{
				destSprites.getGlyph(p).isFinished();
			}

			gridRows = GameConfig.gridSizes[0];
			cols = GameConfig.gridSizes[1];
			// Centres the board using 40 px tiles. On a 240 px wide screen with 5 columns, (240 -
			// 200) / 2 = 20.
			gridX = (this.getWidth() - (cols * 40)) / 2;
			this.getHeight();

			grid = new Tetromino[gridRows][cols];
			cellStates = new int[gridRows][cols];
			cellFlags = new byte[gridRows][cols];

			for (int i = 0; i < gridRows; i++)
			{
				for (int j = 0; j < cols; j++)
				{
					cellFlags[i][j] = 0;

					byte tileCode;
					// The tutorial grid takes precedence over both level sets. levelNumber is 1-based
					// for the level tables.
					if (tutorialMode)
					{
						tileCode = LevelData.tutorialGrid[i][j];
					}
					else if (timeHuntMode)
					{
						tileCode = LevelData.timeHuntGrids[levelNumber - 1][i][j];
					}
					else
					{
						tileCode = LevelData.storyGrids[levelNumber - 1][i][j];
					}

					// Any code not listed leaves the cell null. The getKind call below then
					// throws, and the catch ends the load with the board partly built.
					switch (tileCode)
					{
						case 0:
						case 2:
						case 3:
						case 4:
							grid[i][j] = new Tetromino(tileCode, shapeSprites);
							break;
						case 1:
							grid[i][j] = new Tetromino(tileCode, null);
							break;
						case 5:
						case 12:
						case 13:
						case 14:
						case 16:
							grid[i][j] = new Tetromino(tileCode, new GlyphTable(coverArchive));
							break;
						default:
							break;
					}
					cellStates[i][j] = 0;
					// The source tile starts at state 2 (powered) in the flow state.
					if (grid[i][j].getKind() == 1)
					{
						cellStates[i][j] = 2;
					}

					// Pixel position of the cell is x = j * 40 + gridX and y = i * 40 +
					// gridTop. For example, column 2 with offset 20 gives x = 100.
					grid[i][j].setPixelX(j * 40 + gridX);
					grid[i][j].setPixelY(i * 40 + GameConfig.gridTop);

					if (grid[i][j].getKind() == 1)
					{
						// The Time Hunt source sides apply only outside the tutorial.
						if (timeHuntMode && !tutorialMode)
						{
							grid[i][j].setTopSide(LevelData.timeHuntSourceSides[levelNumber - 1][0]);
							grid[i][j].setBottomSide(LevelData.timeHuntSourceSides[levelNumber - 1][1]);
							grid[i][j].setLeftSide(LevelData.timeHuntSourceSides[levelNumber - 1][2]);
							grid[i][j].setRightSide(LevelData.timeHuntSourceSides[levelNumber - 1][3]);
						}
						else
						{
							grid[i][j].setTopSide(LevelData.storySourceSides[levelNumber - 1][0]);
							grid[i][j].setBottomSide(LevelData.storySourceSides[levelNumber - 1][1]);
							grid[i][j].setLeftSide(LevelData.storySourceSides[levelNumber - 1][2]);
							grid[i][j].setRightSide(LevelData.storySourceSides[levelNumber - 1][3]);
						}

						// If several source tiles exist, the last one scanned in row order is
						// kept.
						sourceRow = i;
						sourceCol = j;
					}

					int group = grid[i][j].getKind() / 10;
					// targetCount is the number of tiles propagatePower must count before it stops
					// spreading.
					if (grid[i][j].getKind() == 5 || group == 1)
					{
						targetCount++;
					}
					if (grid[i][j].getKind() != 0)
					{
						filledCount++;
					}
				}
			}
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

    
    private void paintLevelSelect(Graphics g) {
        getWidth();
        getHeight();

        if (!dialogOpen) {

            if (!popupAnimating) {
                this.advanceSlide();
                int counter = 0;
                // There are three pages in Time Hunt and five in Story. Page z is drawn
                // one screen width further right per step and is centred when scrollOffset equals
                // width * z. For example, with width 240, z = 2 and offset 480, the page's x is
                // 120.
                byte pageCount = this.timeHuntMode ? this.timeHuntPageCount : this.storyPageCount;
                // one page per zone, laid out side by side
                for (int z = 1; z < pageCount + 1; z++) {
                    int baseY, midY;

                    int topY = GameConfig.topMargin;
                    int glyphId = this.menuSprites.getGlyph(9).getFrameId();
                    baseY = topY + (this.menuArchive.frameHeight(glyphId) >> 1);

                    this.menuSprites.getGlyph(9).draw(g,
                            (this.getWidth() >> 1) + (this.getWidth() * z) - (int) GameConfig.scrollOffset,
                            baseY, 0, false);

                    // The step is half of glyph 9's height plus half of glyph 10's height, placing
                    // glyph 10 that far below glyph 9.
                    baseY = baseY + (this.menuArchive.frameHeight(glyphId) >> 1) + (this.menuArchive.frameHeight(this.menuSprites.getGlyph(10).getFrameId()) >> 1);

                    this.menuSprites.getGlyph(10).draw(g,
                            (this.getWidth() >> 1) + (this.getWidth() * z) - (int) GameConfig.scrollOffset,
                            baseY, 0, false);

                    midY = GameConfig.topMargin + (this.menuArchive.frameHeight(this.menuSprites.getGlyph(8).getFrameId()) >> 1);

                    this.menuSprites.getGlyph(8).draw(g,
                            (this.getWidth() >> 1) + (this.getWidth() * z) - (int) GameConfig.scrollOffset,
                            midY, 0, false);

                    //text printed in dark button
                    int lineHeight = this.textFont.getLineHeight();
                    int zoneLabelWidth = this.textFont.stringWidth(new StringBuffer().append("ZONE ").append("0").append(this.zoneIndex+1).toString());
                    // Labels are "ZONE 0" plus a one-based number, so they stay two digits only
                    // while there are at most nine pages.
                    this.textFont.drawString(g, new StringBuffer().append("ZONE ").append("0").append(counter+1).toString(),
                            (this.getWidth() >> 1) + (this.getWidth() * z) - (int) GameConfig.scrollOffset,
                            midY - (zoneLabelWidth >> 1),
                            1);

                    // The label is drawn a second time in the shadow font at the same spot.
                    if (this.zoneHeaderFocused) {
                        this.shadowFont.drawString(g, new StringBuffer().append("ZONE ").append("0").append(counter+1).toString(),
                                (this.getWidth() >> 1) + (this.getWidth() * z) - (int) GameConfig.scrollOffset,
                                midY - (zoneLabelWidth >> 1),
                                1);
                    }

                    //large dark button keeping text
                    int baseSize = this.menuArchive.frameWidth(this.menuSprites.getGlyph(8).getFrameId());
                    int sideSize = this.menuArchive.frameWidth(this.menuSprites.getGlyph(25).getFrameId());

                    //square button styling - sets up left/right spacing
                    this.arrowWidth = this.menuArchive.frameWidth(this.menuSprites.getGlyph(25).getFrameId());
                    this.arrowHeight = this.menuArchive.frameHeight(this.menuSprites.getGlyph(25).getFrameId());

                    //the left button
                    this.arrowPositions[0][0] = (this.getWidth() >> 1) - (baseSize >> 1) - (sideSize >> 1);
                    this.arrowPositions[0][1] = midY;
                      
                    this.arrowPositions[1][0] = (this.getWidth() >> 1) + (baseSize >> 1) + (sideSize >> 1);
                    this.arrowPositions[1][1] = midY;

                    this.menuSprites.getGlyph(25).draw(g,
                            (this.getWidth() >> 1) - (baseSize >> 1) - (sideSize >> 1) + (this.getWidth() * z) - (int) GameConfig.scrollOffset,
                            this.arrowPositions[0][1], 0, false);
                    
                    //the right button
                    this.menuSprites.getGlyph(24).draw(g,       
                            (this.getWidth() >> 1) + (baseSize >> 1) + (sideSize >> 1) + (this.getWidth() * z) - (int) GameConfig.scrollOffset,
                            this.arrowPositions[1][1], 0, false);

                    // Overlays 27 and 26 are drawn on both arrows between the first and last zone.
                    // At zone 0 only the right one is drawn, and any other index gets only the
                    // left one.
                    if (this.zoneIndex > 0 && this.zoneIndex < pageCount - 1) {
                        this.menuSprites.getGlyph(27).draw(g,
                            (this.getWidth() >> 1) - (baseSize >> 1) - (sideSize >> 1) + (this.getWidth() * z) - (int) GameConfig.scrollOffset,
                            this.arrowPositions[0][1], 0, false);
                        
                        this.menuSprites.getGlyph(26).draw(g,       
                            (this.getWidth() >> 1) + (baseSize >> 1) + (sideSize >> 1) + (this.getWidth() * z) - (int) GameConfig.scrollOffset,
                            this.arrowPositions[1][1], 0, false);
                    } else if (this.zoneIndex == 0) {
                        this.menuSprites.getGlyph(26).draw(g,
                               (this.getWidth() >> 1) + (baseSize >> 1) + (sideSize >> 1) + (this.getWidth() * z) - (int) GameConfig.scrollOffset,
                               this.arrowPositions[1][1], 0, false);                
                    } else {                    
                        this.menuSprites.getGlyph(27).draw(g,
                                 (this.getWidth() >> 1) - (baseSize >> 1) - (sideSize >> 1) + (this.getWidth() * z) - (int) GameConfig.scrollOffset,
                                 this.arrowPositions[0][1], 0, false);                    
                    }
                    
                    cellWidth = this.menuArchive.frameWidth(this.menuSprites.getGlyph(11).getFrameId());
                    cellHeight = this.menuArchive.frameHeight(this.menuSprites.getGlyph(11).getFrameId());

                    // The horizontal pitch is half a cell plus 3, so neighbouring columns overlap
                    // and the layout mask decides which ones are drawn. With cellWidth 30 the
                    // pitch is 18, and startX is the centre minus 72 plus the page offset.
                    int startX = ((this.getWidth() >> 1) - (((cellWidth+6) >> 1) * 3)) +
                            (this.getWidth() * z) - (int) GameConfig.scrollOffset - ((cellWidth+6) >> 1);
                       
                    // The vertical pitch is cellHeight + 4, and the start sits two pitches above
                    // the centre. For example, cellHeight 20 puts startY at height/2 - 48, so the
                    // four rows straddle the middle.
                    int startY = ((this.getHeight() >> 1) - (((cellHeight+4)) << 1));

                    // slot counts only the
                    // drawn cells. cellLayout must therefore hold at most ten 1s, or cellPositions
                    // overflows.
                    int slot = 0;
                    for (int row = 0; row < 4; ++row) {
                        for (int col = 0; col < 7; ++col) {
                            if (GameConfig.cellLayout[row][col] != 1) continue;
                            int columnPitch = (cellWidth+6) >> 1;
                            int rowPitch = (cellHeight+4);
                            int cellX = startX + (col * columnPitch);
                            int cellY = startY + (row * rowPitch);

                            cellPositions[slot][0] = cellX;
                            cellPositions[slot][1] = cellY;

                            boolean masked = false;
                            if (this.timeHuntMode) {
                                // Each zone owns ten consecutive bits of the mask, so zone 0 uses
                                // bits 0 to 9 and the third zone (counter 2) uses bits 20 to 29.
                                // counter always equals z - 1 here.
                                masked = this.timeHuntUnlocked.isSet(slot+(counter*10));
                            } else {
                                masked = this.storyUnlocked.isSet(slot+(counter*10));
                            }

                            // Unset cells show glyph 13 with no number. Set cells show glyph 11
                            // and their one-based number.
                            if (!masked) {                        
                                this.menuSprites.getGlyph(13).draw(g,
                                        cellPositions[slot][0] + (cellWidth >> 1),
                                        cellPositions[slot][1] + (cellHeight >> 1),
                                        0, false);
                            } else {
                                this.menuSprites.getGlyph(11).draw(g,
                                        cellPositions[slot][0] + (cellWidth >> 1),
                                        cellPositions[slot][1] + (cellHeight >> 1),
                                        0, false);

                                int cachePosX = cellPositions[slot][0] + (cellWidth >> 1);
                                // The text is raised by half a line height so it sits centred
                                // vertically on the cell.
                                int cachePosY = cellPositions[slot][1] + (cellHeight >> 1) - (lineHeight >> 1);

                                this.textFont.drawString(g, new StringBuffer().append("").append(slot+1).toString(), cachePosX, cachePosY, 1);
                            }

                            if (anyCellPressed && cellPressed[slot]) {
                                if (pointerSupported) {
                                    boolean matched = false;
                                    if (this.timeHuntMode) {
                                        matched = this.timeHuntUnlocked.isSet(slot + (this.zoneIndex * 10));
                                    } else {
                                        matched = this.storyUnlocked.isSet(slot + (this.zoneIndex * 10));
                                    }

                                    if (matched) {
                                        int cachePosX = cellPositions[slot][0] + (cellWidth >> 1);
                                        int cachePosY = cellPositions[slot][1] + (cellHeight >> 1) - (lineHeight >> 1);

                                        this.shadowFont.drawString(g, new StringBuffer().append("").append(slot+1).toString(), cachePosX, cachePosY, 1);
                                    }
                                }
                            }
                            slot++;
                        }
                    }

                    // The selected number is highlighted only when neither pointerSupported nor
                    // zoneHeaderFocused is on.
                    if (!this.pointerSupported && !this.zoneHeaderFocused) {
                        // The levelCursor field is the selected cell. It must lie within 0 to 9, and
                        // its number is drawn on every page using that page's positions.
                        int cachePosX = cellPositions[this.levelCursor][0] + (cellWidth >> 1);
                        int cachePosY = cellPositions[this.levelCursor][1] + (cellHeight >> 1) - (lineHeight >> 1);

                        this.shadowFont.drawString(g, new StringBuffer().append("").append(this.levelCursor+1).toString(),
                                cachePosX, cachePosY, 1);
                    }

                    counter++;
                }
            } else {
                if (!this.inputLocked) this.paintPopup(g, false);

                if (!this.popupAnimating && !this.actionLatched) {
                    GameConfig.screenState = 6;
                }
                if (this.hintShown && !this.popupAnimating) {
                    this.hintShown = false;
                    GameConfig.scrollOffset = -this.getWidth();
                    GameConfig.screenState = 9;
                }
            }

            g.setColor(0x009900);
        }
        // The latch is cleared after every paint, even when the dialog is open, so it lasts at
        // most one frame.
        this.actionLatched = false;
    }
    

    
    protected final void pointerDragged(int pointerX, int pointerY) {
        // Drags are ignored while a slide is still moving, while input is locked, or inside the
        // menu.
        if ((int)GameConfig.slideRemaining != 0 || inputLocked || popupAnimating) return;

        switch(GameConfig.screenState) {
            
            case 4: {
                byte pages = this.timeHuntMode ? this.timeHuntPageCount : this.storyPageCount;
                
                // a drag of 30 pixels or more to the left shows the next zone
                if (pointerX <= this.dragStartX-30 && (int)GameConfig.slideRemaining == 0) {
                    // At the last zone a leftward drag does nothing, and break also skips the
                    // rightward check.
                    if (this.zoneIndex<pages-1) {
                        this.zoneIndex += 1;
                        
                        // A full screen width is one slide, and the sign of slideRemaining gives the
                        // direction.
                        GameConfig.slideRemaining = this.getWidth();                    
                        this.slideSoundPending = true;
                        if (soundEnabled == 1) {
                            // Rewinding first restarts sound 1 if it is already playing.
                            this.soundPlayer.reset(1);
                            this.soundPlayer.play(1);
                        }
                        // Each started slide gets three frames.
                        this.slideDivisor = 3;
                        return;
                    }
                    break;
                }

                // a drag of 30 pixels or more to the right shows the previous zone
                if (pointerX >= this.dragStartX+30 && (int)GameConfig.slideRemaining == 0 && this.zoneIndex>0) {
                    this.zoneIndex-=1;
                    GameConfig.slideRemaining = -this.getWidth();
                    this.slideSoundPending = true;
                    
                    if (soundEnabled == 1) {
                        this.soundPlayer.reset(1);
                        this.soundPlayer.play(1);
                    }
                    this.slideDivisor = 3;
                }
                break;
            }
            default:
                break;
        }
    }
    
    protected final void showNotify() {
        this.canvasShown = true;
        switch(this.paintedState) {
            case 3: {
                if (soundEnabled == 1) {
                    this.soundPlayer.resume(0);
                }
                GameConfig.screenState = this.paintedState;
                return;
            }
            case 5: {
                GameConfig.screenState = this.paintedState;
                return;
            }
            case 6: {
                if (!this.tutorialMode) {
                    if (this.allTargetsPowered) {
                        GameConfig.screenState = this.paintedState;
                        return;
                    }
                    this.clock.update();
                    if (this.timeHuntMode) {
                        if (!this.pointerSupported) {
                            // The limit is taken from a one-based levelNumber, so levelNumber must
                            // be at least 1. The time still left is limit minus (seconds + minutes
                            // * 60). For example, a limit of 120 with the clock at 1:30 leaves 30,
                            // which is then subtracted from secondsLeftAtPause.
                            this.timeOffset = (this.secondsLeftAtPause - ((LevelData.timeLimitsKeypad[this.levelNumber-1]) - (this.clock.seconds + (this.clock.minutes * 60))));  
                        } else {                                    
                            this.timeOffset = (this.secondsLeftAtPause - ((LevelData.timeLimitsTouch[this.levelNumber-1]) - (this.clock.seconds + (this.clock.minutes * 60))));  
                        }    
                    }
                    // The menu glyph table is read again, and every sprite is rebuilt from the new
                    // instance before the state becomes 5 with the animation back at frame 0.
                    this.menuArchive = new FontData();
                    this.menuArchive.load(FontData.readResource("/menugt.GT"),true); //load the menu glyph table

                    this.menuSprites = new GlyphTable(this.menuArchive);
                    this.popupCloseTop = new AnimatedSprite(this.menuArchive, 14);
                    this.popupCloseBottom = new AnimatedSprite(this.menuArchive, 14);
                    this.popupOpenTop = new AnimatedSprite(this.menuArchive, 18);
                    this.popupOpenBottom = new AnimatedSprite(this.menuArchive, 18);    
                    GameConfig.screenState = 5;
                    this.pauseCursor = 0;
                    return;
                }
                if (this.tutorialMode && this.timeHuntMode) {
                    this.clock.update();
                    if (this.timeHuntMode) {
                        if (!this.pointerSupported) {
                            this.timeOffset = (this.secondsLeftAtPause - ((LevelData.timeLimitsKeypad[this.levelNumber-1]) - (this.clock.seconds + (this.clock.minutes * 60))));  
                        } else {                                    
                            this.timeOffset = (this.secondsLeftAtPause - ((LevelData.timeLimitsTouch[this.levelNumber-1]) - (this.clock.seconds + (this.clock.minutes * 60))));  
                        }    
                    }
                }
                GameConfig.screenState = this.paintedState;
                return;
            }
            case 7: {
                if (soundEnabled == 1) {   
                    this.soundPlayer.resume(0);
                }
                GameConfig.screenState = this.paintedState;
                return;
            }
            default:
                GameConfig.screenState = this.paintedState;
                if (soundEnabled == 1) {    
                    this.soundPlayer.resume(0);
                }
                return;
        }
    }
  
    protected final void hideNotify() {
        this.canvasShown = false;
        
        // Channel 0 is paused whatever soundEnabled holds, so soundPlayer must exist before the
        // canvas is hidden.
        this.soundPlayer.pause(0);
        switch(this.paintedState) {
            case 6:
                if (!this.allTargetsPowered) {
                    // Only while allTargetsPowered is clear, secondsLeftAtPause takes the value of secondsLeft.
                    // showNotify reads it back when it recomputes timeOffset for paintedState 6.
                    this.secondsLeftAtPause = this.secondsLeft;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles a touch release by testing hit boxes for the current GameConfig.screenState. Corner
     * boxes are the icon size plus 5 pixels, anchored at the bottom left or bottom right. Every
     * bound is strict, so a release exactly on an edge misses.
     */
    protected final void pointerReleased(int pointerX, int pointerY)
    {
        // Releases are ignored while a slide is running (slideRemaining not zero), while input is locked,
        // or once a menu transition has begun. Setting slideRemaining to plus or minus the width therefore
        // also blocks further taps until it returns to 0.
        if ((int) GameConfig.slideRemaining == 0 && !inputLocked && !popupAnimating)
        {
            switch (GameConfig.screenState)
            {
                case 8:
                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        backPressed = true;
                        popupOpening = true;
                        popupAnimating = true;
                    }
                    break;

                case 7:
                {
                    int buttonCount;
                    // The last of the three buttons is hit-tested only when nextLevelAllowed is set.
                    // Otherwise only buttons 0 and 1 can respond.
                    if (nextLevelAllowed)
                    {
                        buttonCount = resultChosen.length;
                    }
                    else
                    {
                        buttonCount = resultChosen.length - 1;
                    }

                    if (!timeHuntFinished)
                    {
                        for (int i = 0; i < buttonCount; i++)
                        {
                            // Buttons accept a half width on each side but an uneven height: half
                            // above and a full height below. For example, with hitHeight 20 and a
                            // button at y 100, only y from 91 to 119 counts, because the bounds
                            // are strict.
                            if (pointerX > resultButtons[i][0] - (GameConfig.hitWidth >> 1)
                                    && pointerX < resultButtons[i][0] + (GameConfig.hitWidth >> 1)
                                    && resultChosen[i])
                            {
                                if (pointerY > resultButtons[i][1] - (GameConfig.hitHeight >> 1)
                                        && pointerY < resultButtons[i][1] + GameConfig.hitHeight)
                                {
                                    switch (i)
                                    {
                                        case 0:
                                            popupAnimating = true;
                                            popupOpening = false;
                                            if (nextLevelAllowed)
                                            {
                                                // With nextLevelAllowed set, button 0 moves on to the next
                                                // level before the game thread starts. Without it,
                                                // the same level is started.
                                                levelNumber += 1;
                                            }
                                            startWorker();
                                            break;

                                        case 1:
                                            popupAnimating = true;
                                            popupOpening = false;
                                            if (nextLevelAllowed)
                                            {
                                                startWorker();
                                            }
                                            break;

                                        case 2:
                                            popupAnimating = true;
                                            popupOpening = false;
                                            break;

                                        default:
                                            break;
                                    }
                                }
                                else
                                {
                                    // A release off the pressed button cancels that press, so a
                                    // later release cannot fire it.
                                    resultChosen[i] = false;
                                }
                            }
                            else
                            {
                                resultChosen[i] = false;
                            }
                        }
                        // While timeHuntFinished is false the button loop ends this case, so the
                        // bottom-left box is checked only when timeHuntFinished is set.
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
                            soundPlayer.reset(0);
                            soundPlayer.play(0);
                            soundPlayer.loop(0);
                        }

                        returnSoundPending = true;
                        GameConfig.screenState = 3;
                    }
                    break;
                }

                case 10:
                    if (storyTextComplete
                            && pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight()
                            && !dialogOpen
                            && storyTextComplete)
                    {
                        // Confirming slides away and marks the hint as shown. This requires an
                        // earlier left-box release to have armed storyTextComplete, and no open
                        // dialog.
                        hintShown = true;
                        if (soundEnabled == 1)
                        {
                            soundPlayer.reset(1);
                            soundPlayer.play(1);
                        }
                        // A negative slideRemaining slides one way, and the back action uses the positive
                        // width to slide the other way.
                        GameConfig.slideRemaining = -getWidth();
                        slideSoundPending = true;
                    }

                    if (pointerX > 0 && pointerX < GameConfig.iconWidth + 5
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        // The left box is a two-step back. The first release only arms
                        // storyTextComplete, and a second release slides back.
                        if (storyTextComplete)
                        {
                            backPressed = true;
                            GameConfig.slideRemaining = getWidth();
                            slideSoundPending = true;
                            if (soundEnabled == 1)
                            {
                                soundPlayer.reset(1);
                                soundPlayer.play(1);
                            }
                        }
                        else
                        {
                            storyTextComplete = true;
                        }
                    }
                    break;

                case 9:
                    for (int i = 0; i < menuPositions.length; i++)
                    {
                        if (pointerX > menuPositions[i][0] - (GameConfig.hitWidth >> 1)
                                && pointerX < menuPositions[i][0] + (GameConfig.hitWidth >> 1)
                                && menuChosen[i])
                        {
                            if (pointerY > menuPositions[i][1] - (GameConfig.hitHeight >> 1)
                                    && pointerY < menuPositions[i][1] + GameConfig.hitHeight)
                            {
                                // Choosing an item in mode 9 slides the screen away and sets
                                // menuChoiceConfirmed.
                                GameConfig.slideRemaining = getWidth();
                                slideSoundPending = true;
                                if (soundEnabled == 1)
                                {
                                    soundPlayer.reset(1);
                                    soundPlayer.play(1);
                                }
                                menuChoiceConfirmed = true;
                            }
                            else
                            {
                                menuChosen[i] = false;
                            }
                        }
                        else
                        {
                            menuChosen[i] = false;
                        }
                    }

                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        hintShown = true;
                        GameConfig.slideRemaining = getWidth();
                        slideSoundPending = true;
                        if (soundEnabled == 1)
                        {
                            soundPlayer.reset(1);
                            soundPlayer.play(1);
                        }
                    }
                    break;

                case 11:
                    for (int i = 0; i < menuPositions.length; i++)
                    {
                        if (pointerX > menuPositions[i][0] - (GameConfig.hitWidth >> 1)
                                && pointerX < menuPositions[i][0] + (GameConfig.hitWidth >> 1)
                                && menuChosen[i])
                        {
                            if (pointerY > menuPositions[i][1] - (GameConfig.hitHeight >> 1)
                                    && pointerY < menuPositions[i][1] + GameConfig.hitHeight)
                            {
                                // In mode 11 an item leaves through the menu transition without a
                                // slide.
                                popupAnimating = true;
                                popupOpening = false;
                                menuChoiceConfirmed = true;
                            }
                            else
                            {
                                menuChosen[i] = false;
                            }
                        }
                        else
                        {
                            menuChosen[i] = false;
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
                            soundPlayer.reset(1);
                            soundPlayer.play(1);
                        }
                        GameConfig.slideRemaining = getWidth();
                        slideSoundPending = true;
                    }
                    break;

                case 13:
                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        backPressed = true;
                        GameConfig.slideRemaining = getWidth();
                        slideSoundPending = true;
                        if (soundEnabled == 1)
                        {
                            soundPlayer.reset(1);
                            soundPlayer.play(1);
                        }
                        rightSoftPressed = false;
                    }
                    else
                    {
                        rightSoftPressed = false;
                    }

                    if (pointerX > 0 && pointerX < GameConfig.iconWidth + 5
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        // The left box opens a new banner canvas each time it is released.
                        exitBanner = new BannerCanvas(midlet);
                        BannerCanvas.showCanvas(midlet, exitBanner);
                        leftSoftPressed = false;
                    }
                    else
                    {
                        leftSoftPressed = false;
                    }
                    break;

                case 3:
                    // Choices are taken only when no step animation is running. The enabled flag
                    // alone picks the item; the touch position is not tested here. Setting
                    // menuSlideOffset to -5 starts the step that leads away from this screen.
                    if (menuSlideOffset == 0)
                    {
                        for (int i = 0; i < buttonPositions.length; i++)
                        {
                            if (mainMenuChosen[i])
                            {
                                menuActive = false;
                                menuLeaving = true;
                                menuSlideOffset = -5;
                                if (soundEnabled == 1)
                                {
                                    soundPlayer.reset(0);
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
                            && soundTogglePressed)
                    {
                        // soundEnabled flips between 1 (on) and 0 (off), and the music on channel 0 is
                        // looped or stopped to match. Any other value leaves everything unchanged.
                        switch (soundEnabled)
                        {
                            case 0:
                                soundPlayer.loop(0);
                                soundEnabled = 1;
                                break;

                            case 1:
                                soundPlayer.stop(0);
                                soundEnabled = 0;
                                break;

                            default:
                                break;
                        }

                        // Clearing the select flag makes one press toggle the sound once, however
                        // many releases follow.
                        soundTogglePressed = false;
                    }
                    break;

                case 5:
                    for (int i = 0; i < pauseButtons.length; i++)
                    {
                        if (pointerX > pauseButtons[i][0] - (GameConfig.hitWidth >> 1)
                                && pointerX < pauseButtons[i][0] + (GameConfig.hitWidth >> 1)
                                && pauseChosen[i])
                        {
                            if (pointerY > pauseButtons[i][1] - (GameConfig.hitHeight >> 1)
                                    && pointerY < pauseButtons[i][1] + GameConfig.hitHeight)
                            {
                                switch (i)
                                {
                                    case 0:
                                        popupAnimating = true;
                                        popupOpening = false;
                                        break;

                                    case 1:
                                        popupAnimating = true;
                                        popupOpening = false;
                                        startWorker();
                                        // The latch is cleared only after the game thread has been
                                        // started.
                                        actionLatched = false;
                                        break;

                                    case 2:
                                        popupAnimating = true;
                                        popupOpening = false;
                                        break;

                                    case 3:
                                        // These sprites are reset before returning to mode 3,
                                        // where the level is reloaded.
                                        sourceArchive.reset();
                                        destTiles.reset();
                                        shapeArchive.reset();
                                        coverArchive.reset();
                                        GameConfig.scrollOffset = 0;
                                        if (soundEnabled == 1)
                                        {
                                            soundPlayer.reset(0);
                                            soundPlayer.play(0);
                                            soundPlayer.loop(0);
                                        }
                                        returnSoundPending = true;
                                        GameConfig.screenState = 3;
                                        pauseChosen[i] = false;
                                        break;

                                    default:
                                        break;
                                }
                            }
                            else
                            {
                                pauseChosen[i] = false;
                            }
                        }
                        else
                        {
                            pauseChosen[i] = false;
                        }
                    }

                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight()
                            && soundTogglePressed)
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

                        soundTogglePressed = false;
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
                        if (levelNumber < 50)
                        {
                            returnSoundPending = true;
                            zoneIndex++;
                            if (soundEnabled == 1)
                            {
                                soundPlayer.reset(1);
                                soundPlayer.play(1);
                            }

                            canAdvance = false;
                            GameConfig.slideRemaining = getWidth();
                            slideSoundPending = true;
                            // The page change slides over 3 frames.
                            slideDivisor = 3;
                            GameConfig.screenState = 4;
                            levelCursor = 0;
                            treasureArchive.reset();
                            levelCursor = 0;
                        }
                        else
                        {
                            GameConfig.scrollOffset = 0;
                            if (soundEnabled == 1)
                            {
                                soundPlayer.reset(0);
                                soundPlayer.play(0);
                                soundPlayer.loop(0);
                            }
                            returnSoundPending = true;
                            GameConfig.screenState = 3;
                            treasureArchive.reset();
                        }
                    }
                    break;

                case 4:
                {
                    // Cells are laid out on consecutive pages, so hit tests use the scrolled page position.
                    byte pageCount;
                    // pageCount is the number of pages in the chosen mode: timeHuntPageCount for Time
                    // Hunt, storyPageCount for Story. It bounds the page arrows below.
                    if (timeHuntMode)
                    {
                        pageCount = timeHuntPageCount;
                    }
                    else
                    {
                        pageCount = storyPageCount;
                    }

                    for (int i = 0; i < cellPositions.length; i++)
                    {
                        // The touch x is shifted by the page scroll before being compared with the
                        // cell rectangles. For example, with a width of 240, five pages,
                        // scrollOffset 960 and a touch at x 30, the test uses 30 - 960 + 1200 =
                        // 270. A cell also needs its press flag and anyCellPressed, and
                        // pressedZone must still equal the current page.
                        if (pointerX - GameConfig.scrollOffset + pageCount * getWidth() > cellPositions[i][0]
                                && pointerX - GameConfig.scrollOffset + pageCount * getWidth() < cellPositions[i][0] + cellWidth
                                && anyCellPressed
                                && pressedZone == zoneIndex
                                && cellPressed[i])
                        {
                            if (pointerY > cellPositions[i][1]
                                    && pointerY < cellPositions[i][1] + cellHeight)
                            {
                                isLoading = false;
                                // This check uses the level number from before the tap, not the
                                // newly chosen one.
                                if (levelNumber <= 60)
                                {
                                    CellMask unlocked;

                                    if (timeHuntMode)
                                    {
                                        unlocked = timeHuntUnlocked;
                                    }
                                    else
                                    {
                                        unlocked = storyUnlocked;
                                    }

                                    // Each page holds ten cells, so the mask bit is cell plus page
                                    // times ten, and the level number is that bit plus one. For
                                    // example, page 2, cell 3 tests bit 23 and selects level 24.
                                    if (unlocked.isSet(i + zoneIndex * 10))
                                    {
                                        levelNumber = i + 1 + (zoneIndex * 10);
                                        // deadline is set one second ahead when a level is chosen.
                                        deadline = System.currentTimeMillis() + 1000L;
                                        popupAnimating = true;
                                        if (!timeHuntMode)
                                        {
                                            // The first entry into each mode overrides the tapped
                                            // level with level 1. It also sets started and
                                            // tutorialMode and records the entry in progress bit 1
                                            // (Story) or bit 2 (Time Hunt), so the override
                                            // happens only once per mode.
                                            if (!progress.isSet(1))
                                            {
                                                started = true;
                                                progress.set(1, true);
                                                tutorialMode = true;
                                                levelNumber = 1;
                                                timeHuntMode = false;
                                                levelLoaded = true;
                                            }
                                        }
                                        else
                                        {
                                            if (!progress.isSet(2))
                                            {
                                                started = true;
                                                progress.set(2, true);
                                                tutorialMode = true;
                                                levelNumber = 1;
                                                timeHuntMode = true;
                                                levelLoaded = true;
                                            }
                                        }

                                        // Channel 0 is turned off before the chosen level starts.
                                        soundPlayer.stop(0);
                                        startWorker();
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
                    cellPressed[pressedCellIndex] = false;
                    anyCellPressed = false;
                    for (int i = 0; i < arrowPositions.length; i++)
                    {
                        if (pointerX > arrowPositions[i][0] - (arrowWidth >> 1)
                                && pointerX < arrowPositions[i][0] + (arrowWidth >> 1)
                                && arrowTouched
                                && pointerY > arrowPositions[i][1] - (arrowHeight >> 1)
                                && pointerY < arrowPositions[i][1] + (arrowHeight >> 1)
                                && arrowTouched)
                        {
                            switch (i)
                            {
                                // Arrow 0 goes back a page and arrow 1 goes forward. The page
                                // stays within 0 to pageCount - 1, and each direction slides the
                                // opposite way over 3 frames.
                                case 0:
                                    if (zoneIndex > 0)
                                    {
                                        zoneIndex -= 1;
                                        GameConfig.slideRemaining = -getWidth();
                                        slideSoundPending = true;
                                        if (soundEnabled == 1)
                                        {
                                            soundPlayer.reset(1);
                                            soundPlayer.play(1);
                                        }
                                        slideDivisor = 3;
                                    }
                                    break;

                                case 1:
                                    if (zoneIndex < pageCount - 1)
                                    {
                                        zoneIndex += 1;
                                        GameConfig.slideRemaining = getWidth();
                                        slideSoundPending = true;
                                        if (soundEnabled == 1)
                                        {
                                            soundPlayer.reset(1);
                                            soundPlayer.play(1);
                                        }
                                        slideDivisor = 3;
                                    }
                                    break;

                                default:
                                    break;
                            }

                            // One release can turn at most one page, because the arrow is disarmed
                            // after it acts.
                            arrowTouched = false;
                        }
                    }

                    arrowTouched = false;
                    // The hint can be requested from the grid only while no dialog is open.
                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight()
                            && !dialogOpen)
                    {
                        hintShown = true;
                        popupAnimating = true;
                    }
                    break;
                }

                case 6:
                    // Both tutorialMode and started are needed here. This block clears both, so the
                    // mode 14 block below cannot also fire on the same release.
                    if (pointerX > 0 && pointerX < GameConfig.iconWidth + 5
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight()
                            && tutorialMode
                            && started)
                    {
                        GameConfig.screenState = 6;
                        soundPlayer.stop(0);
                        actionLatched = false;
                        traceRequested = true;
                        tutorialMode = false;
                        started = false;
                        sourceArchive.reset();
                        destTiles.reset();
                        coverArchive.reset();
                        shapeArchive.reset();
                        menuArchive.load(FontData.readResource("/menugt.GT"), true);
                        menuSprites = new GlyphTable(menuArchive);
                        startWorker();
                    }

                    // This box has no 5-pixel margin, unlike the other corner boxes. It opens mode
                    // 5 only when tutorialMode and allTargetsPowered are clear and pauseTouched is set. Clearing pauseTouched
                    // makes it fire once.
                    if (pointerX > getWidth() - GameConfig.iconWidth
                            && pointerX < getWidth()
                            && pointerY > getHeight() - GameConfig.iconHeight
                            && pointerY < getHeight()
                            && !dialogOpen)
                    {
                        // The mode 5 step starts counting from the accumulated play time, not from
                        // the wall clock.
                        if (!tutorialMode && !allTargetsPowered && pauseTouched)
                        {
                            secondsLeftAtPause = secondsLeft;
                            GameConfig.screenState = 5;
                            pauseCursor = 0;
                            popupAnimating = true;
                            popupOpening = true;
                            pauseTouched = false;
                        }
                    }

                    // This test runs after the mode 5 test above. It needs tutorialMode and clears it,
                    // so the two cannot both act on one release.
                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight()
                            && !dialogOpen
                            && tutorialMode
                            && !started)
                    {
                        sourceArchive.reset();
                        destTiles.reset();
                        coverArchive.reset();
                        shapeArchive.reset();
                        menuArchive.load(FontData.readResource("/menugt.GT"), true);
                        menuSprites = new GlyphTable(menuArchive);
                        // Every sprite is rebuilt from the newly loaded menugt.GT glyphs, so none
                        // of them keeps frames from the old sheet.
                        popupCloseTop = new AnimatedSprite(menuArchive, 14);
                        popupCloseBottom = new AnimatedSprite(menuArchive, 14);
                        popupOpenTop = new AnimatedSprite(menuArchive, 18);
                        popupOpenBottom = new AnimatedSprite(menuArchive, 18);
                        tutorialMode = false;
                        popupOpening = true;
                        popupAnimating = true;
                        GameConfig.screenState = 14;
                    }
                    break;

                case 14:
                    for (int i = 0; i < menuPositions.length; i++)
                    {
                        if (pointerX > menuPositions[i][0] - (GameConfig.hitWidth >> 1)
                                && pointerX < menuPositions[i][0] + (GameConfig.hitWidth >> 1)
                                && menuChosen[i])
                        {
                            if (pointerY > menuPositions[i][1] - (GameConfig.hitHeight >> 1)
                                    && pointerY < menuPositions[i][1] + GameConfig.hitHeight)
                            {
                                popupAnimating = true;
                                popupOpening = false;
                                menuChoiceConfirmed = true;
                                // Item 0 starts Story and item 1 Time Hunt, both at
                                // level 1. menuChoiceConfirmed is set before the switch and cleared only for
                                // these two items.
                                switch (i)
                                {
                                    case 0:
                                        tutorialMode = true;
                                        levelNumber = 1;
                                        timeHuntMode = false;
                                        menuChosen[i] = false;
                                        menuChoiceConfirmed = false;
                                        break;

                                    case 1:
                                        tutorialMode = true;
                                        levelNumber = 1;
                                        timeHuntMode = true;
                                        menuChosen[i] = false;
                                        menuChoiceConfirmed = false;
                                        break;

                                    default:
                                        break;
                                }

                                levelLoaded = true;
                                startWorker();
                                // Channel 0 music is stopped only after the game thread has been
                                // started.
                                soundPlayer.stop(0);
                            }
                            else
                            {
                                menuChosen[i] = false;
                            }
                        }
                        else
                        {
                            menuChosen[i] = false;
                        }
                    }

                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        backPressed = true;
                        popupOpening = true;
                        popupAnimating = true;
                    }
                    break;

                case 15:
                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        backPressed = true;
                        popupOpening = true;
                        popupAnimating = true;
                    }
                    break;

                // The right box turns sound off and the left box turns it on and loops channel
                // 0. Both move to mode 2 with a two-second deadline.
                case 16:
                    if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                            && pointerX < getWidth()
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        soundEnabled = 0;
                        deadline = System.currentTimeMillis() + 2000L;
                        GameConfig.screenState = 2;
                    }

                    rightSoftPressed = false;
                    if (pointerX > 0 && pointerX < GameConfig.iconWidth + 5
                            && pointerY > getHeight() - (GameConfig.iconHeight + 5)
                            && pointerY < getHeight())
                    {
                        soundEnabled = 1;
                        soundPlayer.loop(0);
                        deadline = System.currentTimeMillis() + 2000L;
                        GameConfig.screenState = 2;
                    }

                    leftSoftPressed = false;
                    break;

                default:
                    break;
            }
        }
        else
        {
            // When input is blocked, the press on the last touched cell is dropped so it cannot
            // complete after the slide ends.
            cellPressed[pressedCellIndex] = false;
        }

        if (pointerX > getWidth() - (GameConfig.iconWidth + 5)
                && pointerX < getWidth()
                && pointerY > getHeight() - (GameConfig.iconHeight + 5))
        {
            getHeight();
        }

        // This flag and leftSoftPressed are cleared on every release in every mode, so they never carry
        // over to the next touch.
        rightSoftPressed = false;

        if (pointerX > 0 && pointerX < GameConfig.iconWidth + 5
                && pointerY > getHeight() - (GameConfig.iconHeight + 5))
        {
            getHeight();
        }

        leftSoftPressed = false;
    }

	/**
	 * Screen hit tests run only when no transition is pending and neither lock is set. The corner
	 * tests at the end run even when a lock is set.
	 */
	protected final void pointerPressed(int x, int y) {
		// Both inputLocked and popupAnimating must be false, and slideRemaining must be 0, for the screen
		// switch to run.
		if ((int) GameConfig.slideRemaining != 0 || this.inputLocked || this.popupAnimating) {
			// screen-specific input is ignored
		} else {
			switch (GameConfig.screenState) {
					case 3 : {
						// Menu buttons react only while menuSlideOffset is 0.
						if (this.menuSlideOffset == 0) {
							int bi = 0;
							while (bi < this.buttonPositions.length) {
								// The hit box spans menuItemWidth horizontally but runs from half
								// menuItemHeight above the centre to a full menuItemHeight below it. With centre
								// (100,50) and size 40x20, x 81..119 and y 41..69 hit. All bounds
								// are exclusive.
								if (x > this.buttonPositions[bi][0] - (GameConfig.menuItemWidth >> 1)
										&& x < this.buttonPositions[bi][0] + (GameConfig.menuItemWidth >> 1)
										&& y > this.buttonPositions[bi][1] - (GameConfig.menuItemHeight >> 1)
										&& y < this.buttonPositions[bi][1] + GameConfig.menuItemHeight) {
									// Overlapping boxes can set several flags from one touch.
									this.mainMenuChosen[bi] = true;
								}
								bi++;
							}
							// Bottom right

							if (x > this.getWidth() - (GameConfig.iconWidth + 5)
									&& x < this.getWidth()
									&& y > this.getHeight() - (GameConfig.iconHeight + 5)
									&& y < this.getHeight()) {
								this.soundTogglePressed = true;
							}
						}
						break;
					}
					case 4 : {
						// Bottom right

						if (x > this.getWidth() - (GameConfig.iconWidth + 5) && x < this.getWidth()
								&& y > this.getHeight() - (GameConfig.iconHeight + 5)
								&& y < this.getHeight() && !this.dialogOpen) {
							this.exitRequested = true;
							GameConfig.slideRemaining = 0;
						}
						// Recorded for every touch on this screen, hit or not.
						this.dragStartX = x;
						// The page offset is in whole screen widths.
						final int view = (this.timeHuntMode) ? this.timeHuntPageCount : this.storyPageCount;
						int cell = 0;
						// Only the cell under the current touch may stay pressed.
						while (cell < this.cellPressed.length) {
							this.cellPressed[cell] = false;
							cell++;
						}
						// Cells are laid out over several screen-wide pages
						cell = 0;
						while (cell < this.cellPositions.length) {
							// Touch x is moved into board space. With width 240, view 5, scrollOffset
							// 10 and x 50, the tested x is 1240.
							if (x - GameConfig.scrollOffset
									+ view * this.getWidth() > this.cellPositions[cell][0]
									&& x - GameConfig.scrollOffset
											+ view * this.getWidth() < this.cellPositions[cell][0] + this.cellWidth
									&& y > this.cellPositions[cell][1]
									&& y < this.cellPositions[cell][1] + this.cellHeight) {
								this.pressedZone = this.zoneIndex;
								this.anyCellPressed = true;
								this.cellPressed[cell] = true;
								// If cells overlap, the last match in array order wins.
								this.pressedCellIndex = cell;
							}
							cell++;
						}
						int arrow = 0;
						while (arrow < this.arrowPositions.length) {
							// Arrows use arrowWidth across and arrowHeight down, both halved
							// around the centre.
							if (x > this.arrowPositions[arrow][0] - (this.arrowWidth >> 1)
									&& x < this.arrowPositions[arrow][0] + (this.arrowWidth >> 1)
									&& y > this.arrowPositions[arrow][1] - (this.arrowHeight >> 1)
									&& y < this.arrowPositions[arrow][1] + (this.arrowHeight >> 1)) {
								this.arrowTouched = true;
							}
							arrow++;
						}
						break;
					}
					case 5 : {
						int bi = 0;
						while (bi < this.pauseButtons.length) {
							if (x > this.pauseButtons[bi][0] - (GameConfig.buttonWidth >> 1)
									&& x < this.pauseButtons[bi][0] + (GameConfig.buttonWidth >> 1)
									&& y > this.pauseButtons[bi][1] - (GameConfig.buttonHeight >> 1)
									&& y < this.pauseButtons[bi][1] + GameConfig.buttonHeight) {
								this.pauseChosen[bi] = true;
							}
							bi++;
						}
						if (x > this.getWidth() - (GameConfig.iconWidth + 5) && x < this.getWidth()
								&& y > this.getHeight() - (GameConfig.iconHeight + 5)
								&& y < this.getHeight()) {
							this.soundTogglePressed = true;
						}
						break;
					}
					case 6 : {
						// Bottom right

						// This corner box has no 5-pixel margin, unlike the other screens.
						if (x > this.getWidth() - GameConfig.iconWidth && x < this.getWidth()
								&& y > this.getHeight() - GameConfig.iconHeight && y < this.getHeight()
								&& !this.dialogOpen && !this.tutorialMode && !this.allTargetsPowered) {
							// Blocked while a dialog is open, the game can start or an animation
							// runs.
							this.pauseTouched = true;
							this.exitRequested = true;
							// Menu graphics are loaded here, inside the touch handler, before the
							// screen changes.
							this.menuArchive = new FontData();
							this.menuArchive
									.load(FontData.readResource("/menugt.GT"), true);
							this.menuSprites = new GlyphTable(this.menuArchive);
							this.popupCloseTop = new AnimatedSprite(this.menuArchive, 14);
							this.popupCloseBottom = new AnimatedSprite(this.menuArchive, 14);
							this.popupOpenTop = new AnimatedSprite(this.menuArchive, 18);
							this.popupOpenBottom = new AnimatedSprite(this.menuArchive, 18);
						}
						// Grid of 40-pixel cells
						if (!this.allTargetsPowered && !this.tutorialMode && x > this.gridX
								&& x < this.cols * 40 + this.gridX
								&& y < this.gridRows * 40 + GameConfig.gridTop) {
							// Integer division picks the cell. With gridX 20 and x 105, the
							// column is 85/40 = 2. y has no lower bound here, only the upper one.
							this.tappedColumn = (x - this.gridX) / 40;
							this.tappedRow = (y - GameConfig.gridTop) / 40;
							this.cellConfirmed = false;
							this.tapPending = true;
							// A new touch clears any earlier confirmation of the cursor cell.
							this.traceRequested = true;
						}
						break;
					}
					case 7 : {
						// With nextLevelAllowed set, all three buttons respond even if timeHuntFinished is
						// set.
						if (this.nextLevelAllowed) {
							int bi = 0;
							while (bi < this.resultChosen.length) {
								if (x > this.resultButtons[bi][0] - (GameConfig.buttonWidth >> 1)
										&& x < this.resultButtons[bi][0] + (GameConfig.buttonWidth >> 1)
										&& y > this.resultButtons[bi][1] - (GameConfig.buttonHeight >> 1)
										&& y < this.resultButtons[bi][1] + GameConfig.buttonHeight) {
									this.resultChosen[bi] = true;
								}
								bi++;
							}
						}
						// Without the extra button, the last one is not checked
						else {
							// timeHuntFinished blocks the two remaining buttons.
							if (!this.timeHuntFinished) {
								int bi = 0;
								while (bi < this.resultChosen.length - 1) {
									if (x > this.resultButtons[bi][0] - (GameConfig.buttonWidth >> 1)
											&& x < this.resultButtons[bi][0] + (GameConfig.buttonWidth >> 1)
											&& y > this.resultButtons[bi][1] - (GameConfig.buttonHeight >> 1)
											&& y < this.resultButtons[bi][1] + GameConfig.buttonHeight) {
										this.resultChosen[bi] = true;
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
							if (x > this.menuPositions[bi][0] - (GameConfig.buttonWidth >> 1)
									&& x < this.menuPositions[bi][0] + (GameConfig.buttonWidth >> 1)
									&& y > this.menuPositions[bi][1] - (GameConfig.buttonHeight >> 1)
									&& y < this.menuPositions[bi][1] + GameConfig.buttonHeight) {
								this.menuChosen[bi] = true;
							}
							bi++;
						}
						break;
					}
					case 11 : {
						int bi = 0;
						while (bi < this.menuPositions.length) {
							if (x > this.menuPositions[bi][0] - (GameConfig.buttonWidth >> 1)
									&& x < this.menuPositions[bi][0] + (GameConfig.buttonWidth >> 1)
									&& y > this.menuPositions[bi][1] - (GameConfig.buttonHeight >> 1)
									&& y < this.menuPositions[bi][1] + GameConfig.buttonHeight) {
								this.menuChosen[bi] = true;
							}
							bi++;
						}
						break;
					}
					case 13 :
						// Bottom right
						if (x > this.getWidth() - (GameConfig.iconWidth + 5)
								&& x < this.getWidth()
								&& y > this.getHeight() - (GameConfig.iconHeight + 5)
								&& y < this.getHeight()) {
							this.rightSoftPressed = true;
						}
						// Bottom-left corner box, mirroring the bottom-right one.
						if (x > 0 && x < GameConfig.iconWidth + 5
								&& y > this.getHeight() - (GameConfig.iconHeight + 5)
								&& y < this.getHeight()) {
							this.leftSoftPressed = true;
						}
						break;
					case 14 : {
						int bi = 0;
						while (bi < this.menuPositions.length) {
							if (x > this.menuPositions[bi][0] - (GameConfig.buttonWidth >> 1)
									&& x < this.menuPositions[bi][0] + (GameConfig.buttonWidth >> 1)
									&& y > this.menuPositions[bi][1] - (GameConfig.buttonHeight >> 1)
									&& y < this.menuPositions[bi][1] + GameConfig.buttonHeight) {
								this.menuChosen[bi] = true;
							}
							bi++;
						}
						break;
					}
					case 16 :
						if (x > this.getWidth() - (GameConfig.iconWidth + 5) && x < this.getWidth()
								&& y > this.getHeight() - (GameConfig.iconHeight + 5)
								&& y < this.getHeight()) {
							this.rightSoftPressed = true;
						}
						if (x > 0 && x < GameConfig.iconWidth + 5 && y > this.getHeight()
								- (GameConfig.iconHeight + 5) && y < this.getHeight()) {
							this.leftSoftPressed = true;
						}
						break;
					default :
						break;
			}
		}
		// Corner buttons are checked on every screen
		if (x > this.getWidth() - (GameConfig.iconWidth + 5) && x < this.getWidth()
				&& y > this.getHeight() - (GameConfig.iconHeight + 5) && y < this.getHeight()) {
			// The box covers the last iconWidth+5 pixels, exclusive of both ends. With width 240 and
			// iconWidth 30, x 206..239 hits.
			this.rightSoftPressed = true;
		}
		// Bottom-left counterpart; x 0 itself never hits.
		if (x > 0 && x < GameConfig.iconWidth + 5 && y > this.getHeight()
				- (GameConfig.iconHeight + 5) && y < this.getHeight()) {
			this.leftSoftPressed = true;
		}
	}

  
  /**
   * Input is dropped while a slide is running (slideRemaining not zero), while loading, while a
   * transition is pending or while input is blocked. This stops a key from starting a second
   * transition on top of the first.
   */
  protected final void keyReleased(int keyCode)
  {
    this.keyUp = true;
    if ((!this.pointerSupported) && ((int)GameConfig.slideRemaining == 0) && (!this.inputLocked) && (!this.popupAnimating))
    {
      // Game actions follow the MIDP Canvas constants: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8. A key
      // without a game action gives its own code, which the digit cases match.
      int gameAction = getGameAction(keyCode) != 0 ? getGameAction(keyCode) : keyCode;
      switch (GameConfig.screenState)
      {
      case 3: 
        // The menu accepts a choice only once its slide has settled at offset 0 and the
        // highlighted item is enabled.
        if ((this.menuSlideOffset == 0) && (this.mainMenuChosen[this.mainMenuCursor])) {
          switch (gameAction)
          {
          case Canvas.FIRE: 
            this.menuActive = false;
            this.menuLeaving = true;
            // A negative offset starts the menu slide-out; the choice itself is carried by
            // menuLeaving.
            this.menuSlideOffset = -5;
            if (this.promotion != null) {
              this.promotion = null;
            }
            if (this.soundEnabled == 1)
            {
              this.soundPlayer.reset(0);
              this.soundPlayer.play(0);
            }
            break;
          case Canvas.KEY_NUM5: 
            this.menuActive = false;
            this.menuLeaving = true;
            this.menuSlideOffset = -5;
            if (this.promotion != null) {
              this.promotion = null;
            }
            if (this.soundEnabled == 1)
            {
              this.soundPlayer.reset(0);
              this.soundPlayer.play(0);
            }
            break;
          }
          if (keyCode == SoftKeys.leftSoftKey(this))
          {
            this.menuActive = false;
            this.menuLeaving = true;
            this.menuSlideOffset = -5;
            if (this.promotion != null) {
              this.promotion = null;
            }
            if (this.soundEnabled == 1)
            {
              this.soundPlayer.reset(0);
              this.soundPlayer.play(0);
            }
          }
        }
        // The toggle needs soundTogglePressed and clears it afterwards, so the right soft key toggles
        // sound once and then does nothing until the flag is set again.
        if ((keyCode == SoftKeys.rightSoftKey(this)) && (this.soundTogglePressed))
        {
          switch (this.soundEnabled)
          {
          case 0: 
            this.soundPlayer.loop(0);
            this.soundEnabled = 1;
            break;
          case 1: 
            this.soundPlayer.stop(0);
            this.soundEnabled = 0;
            break;
          }
          this.soundTogglePressed = false;
        }
        break;
      case 4: 
        // level selection
        if (((gameAction == Canvas.FIRE) || (keyCode == Canvas.KEY_NUM5) || (keyCode == SoftKeys.leftSoftKey(this))) && (!this.zoneHeaderFocused))
        {
          this.cellPressed[this.levelCursor] = false;
          this.anyCellPressed = false;
          CellMask levels;
          if (this.timeHuntMode) {
            levels = this.timeHuntUnlocked;
          } else {
            levels = this.storyUnlocked;
          }
          // The bit index is 0-based while the level is 1-based. On page 2, slot 3 tests bit 23
          // and starts level 24.
          if (levels.isSet(this.levelCursor + this.zoneIndex * 10))
          {
            this.levelNumber = (this.levelCursor + 1 + this.zoneIndex * 10);
            // The next state is due one second after the level is chosen.
            this.deadline = (System.currentTimeMillis() + 1000L);
            this.popupAnimating = true;
            if (!this.timeHuntMode)
            {
              // When a mode has not yet been marked unlocked, the chosen level is replaced by
              // level 1 and the mode notice is raised first.
              if (!this.progress.isSet(1))
              {
                this.started = true;
                this.progress.set(1, true);
                this.tutorialMode = true;
                this.levelNumber = 1;
                this.timeHuntMode = false;
                this.levelLoaded = true;
              }
            }
            else if (!this.progress.isSet(2))
            {
              this.started = true;
              this.progress.set(2, true);
              this.tutorialMode = true;
              this.levelNumber = 1;
              this.timeHuntMode = true;
              this.levelLoaded = true;
            }
            this.soundPlayer.stop(0);
            startWorker();
          }
        }
        if (keyCode == SoftKeys.rightSoftKey(this))
        {
          this.hintShown = true;
          this.popupAnimating = true;
        }
        break;
      case 5: 
        switch (gameAction)
        {
        case Canvas.FIRE: 
          // Pause items by index: 0, 1 and 2 request a transition back into play, and 1 also
          // restarts the game thread. Item 3 leaves for the main menu.
          switch (this.pauseCursor)
          {
          case 0: 
            this.popupAnimating = true;
            this.popupOpening = false;
            break;
          case 1: 
            this.popupAnimating = true;
            this.popupOpening = false;
            startWorker();
            this.actionLatched = false;
            break;
          case 2: 
            this.popupAnimating = true;
            this.popupOpening = false;
            break;
          case 3: 
            // Leaving for the menu frees the four game FontData sets and resets the slide position
            // (scrollOffset) before switching to state 3. returnSoundPending makes the menu play sound 2 once it settles.
            this.sourceArchive.reset();
            this.destTiles.reset();
            this.shapeArchive.reset();
            this.coverArchive.reset();
            GameConfig.scrollOffset = 0.0D;
            if (this.soundEnabled == 1)
            {
              this.soundPlayer.reset(0);
              this.soundPlayer.play(0);
              this.soundPlayer.loop(0);
            }
            this.returnSoundPending = true;
            GameConfig.screenState = 3;
            this.pauseChosen[this.pauseCursor] = false;
            break;
          }
          break;
        case Canvas.KEY_NUM5: 
          switch (this.pauseCursor)
          {
          case 0: 
            this.popupAnimating = true;
            this.popupOpening = false;
            break;
          case 1: 
            this.popupAnimating = true;
            this.popupOpening = false;
            startWorker();
            this.actionLatched = false;
            break;
          case 2: 
            this.popupAnimating = true;
            this.popupOpening = false;
            break;
          case 3: 
            this.sourceArchive.reset();
            this.destTiles.reset();
            this.shapeArchive.reset();
            this.coverArchive.reset();
            GameConfig.scrollOffset = 0.0D;
            if (this.soundEnabled == 1)
            {
              this.soundPlayer.reset(0);
              this.soundPlayer.play(0);
              this.soundPlayer.loop(0);
            }
            this.returnSoundPending = true;
            GameConfig.screenState = 3;
            this.pauseChosen[this.pauseCursor] = false;
            break;
          }
          break;
        }
        if (keyCode == SoftKeys.leftSoftKey(this)) {
          switch (this.pauseCursor)
          {
          case 0: 
            this.popupAnimating = true;
            this.popupOpening = false;
            break;
          case 1: 
            this.popupAnimating = true;
            this.popupOpening = false;
            startWorker();
            this.actionLatched = false;
            break;
          case 2: 
            this.popupAnimating = true;
            this.popupOpening = false;
            break;
          case 3: 
            this.sourceArchive.reset();
            this.destTiles.reset();
            this.shapeArchive.reset();
            this.coverArchive.reset();
            GameConfig.scrollOffset = 0.0D;
            if (this.soundEnabled == 1)
            {
              this.soundPlayer.reset(0);
              this.soundPlayer.play(0);
              this.soundPlayer.loop(0);
            }
            this.returnSoundPending = true;
            GameConfig.screenState = 3;
            this.pauseChosen[this.pauseCursor] = false;
            break;
          }
        }
        // Here the toggle does not clear soundTogglePressed, and turning sound on plays effect 3
        // instead of restarting the music.
        if ((keyCode == SoftKeys.rightSoftKey(this)) && (this.soundTogglePressed)) {
          switch (this.soundEnabled)
          {
          case 0: 
            this.effectPlayer.play(3);
            this.soundEnabled = 1;
            break;
          case 1: 
            this.soundEnabled = 0;
            break;
          }
        }
        break;
      case 6: 
        // cursor movement and cell rotation on the board
        if ((!this.tutorialMode) && (!this.allTargetsPowered)) {
          // Nothing moves while the mode notice is up or the board is animating. Cursor moves are
          // clamped to rows 0 to gridRows-1 and columns 0 to cols-1.
          switch (gameAction)
          {
          case Canvas.UP: 
          case Canvas.KEY_NUM2: 
            if (this.cursorRow > 0) {
              this.cursorRow -= 1;
            }
            break;
          case Canvas.LEFT: 
          case Canvas.KEY_NUM4: 
            if (this.cursorColumn > 0) {
              this.cursorColumn -= 1;
            }
            break;
          case Canvas.RIGHT: 
          case Canvas.KEY_NUM6: 
            if (this.cursorColumn + 1 < this.cols) {
              this.cursorColumn += 1;
            }
            break;
          case Canvas.DOWN: 
          case Canvas.KEY_NUM8: 
            if (this.cursorRow + 1 < this.gridRows) {
              this.cursorRow += 1;
            }
            break;
          case Canvas.FIRE: 
          case Canvas.KEY_NUM5: 
            // Cells of kind 0 cannot be rotated. A rotation marks both the cell and the board as
            // changed.
            if ((this.grid[this.cursorRow][this.cursorColumn].getKind() != 0) && (!this.allTargetsPowered) && (!this.tutorialMode))
            {
              if (this.soundEnabled == 1)
              {
                this.effectPlayer.reset(0);
                this.effectPlayer.play(0);
              }
              this.traceRequested = true;
              this.grid[this.cursorRow][this.cursorColumn].rotate();
              this.grid[this.cursorRow][this.cursorColumn].setTurning(true);
            }
            break;
          }
        }
        // Left soft key on the notice for a newly unlocked mode. It drops the game assets, reloads
        // the menu font and restarts the game thread in state 6.
        if ((keyCode == SoftKeys.leftSoftKey(this)) && (this.tutorialMode) && (this.started))
        {
          this.soundPlayer.stop(0);
          GameConfig.screenState = 6;
          this.actionLatched = false;
          this.traceRequested = true;
          this.tutorialMode = false;
          this.started = false;
          this.sourceArchive.reset();
          this.destTiles.reset();
          this.coverArchive.reset();
          this.shapeArchive.reset();
          this.menuArchive.load(FontData.readResource("/menugt.GT"), true);
          this.menuSprites = new GlyphTable(this.menuArchive);
          startWorker();
        }
        if ((keyCode == SoftKeys.rightSoftKey(this)) && (this.tutorialMode))
        {
          // With no new mode unlocked, the right soft key opens the mode picker (state 14). It
          // first rebuilds the menu glyphs and arrow sprites from the reloaded menu font.
          if (!this.started)
          {
            this.sourceArchive.reset();
            this.destTiles.reset();
            this.coverArchive.reset();
            this.shapeArchive.reset();
            this.menuArchive.load(FontData.readResource("/menugt.GT"), true);
            this.menuSprites = new GlyphTable(this.menuArchive);
            this.popupCloseTop = new AnimatedSprite(this.menuArchive, 14);
            this.popupCloseBottom = new AnimatedSprite(this.menuArchive, 14);
            this.popupOpenTop = new AnimatedSprite(this.menuArchive, 18);
            this.popupOpenBottom = new AnimatedSprite(this.menuArchive, 18);
            this.tutorialMode = false;
            this.popupOpening = true;
            this.popupAnimating = true;
            GameConfig.screenState = 14;
            this.leftSoftPressed = false;
          }
        }
        else if ((keyCode == SoftKeys.rightSoftKey(this)) && (!this.tutorialMode) && (!this.allTargetsPowered))
        {
          // Saves the time left before pausing. The pause cursor always starts at the first
          // item.
          this.secondsLeftAtPause = this.secondsLeft;
          GameConfig.screenState = 5;
          this.pauseCursor = 0;
          this.popupAnimating = true;
          this.popupOpening = true;
        }
        break;
      case 7: 
        // Once the game is over, only the left soft key does anything, and it returns to the menu.
        if (!this.timeHuntFinished) {
          switch (gameAction)
          {
          case Canvas.FIRE: 
            // Result items by index. 0 moves to the next level when solved and otherwise replays
            // the same level. 1 restarts the game thread only when the level was solved. 2 only
            // requests the transition.
            switch (this.resultCursor)
            {
            case 0: 
              this.popupAnimating = true;
              this.popupOpening = false;
              this.resultChosen[this.resultCursor] = true;
              if (this.nextLevelAllowed) {
                this.levelNumber += 1;
              }
              startWorker();
              break;
            case 1: 
              this.popupAnimating = true;
              this.popupOpening = false;
              this.resultChosen[this.resultCursor] = true;
              if (this.nextLevelAllowed) {
                startWorker();
              }
              break;
            case 2: 
              this.resultChosen[this.resultCursor] = true;
              this.popupAnimating = true;
              this.popupOpening = false;
              break;
            }
            break;
          case Canvas.KEY_NUM5: 
            switch (this.resultCursor)
            {
            case 0: 
              this.popupAnimating = true;
              this.popupOpening = false;
              this.resultChosen[this.resultCursor] = true;
              if (this.nextLevelAllowed) {
                this.levelNumber += 1;
              }
              startWorker();
              break;
            case 1: 
              this.popupAnimating = true;
              this.popupOpening = false;
              this.resultChosen[this.resultCursor] = true;
              if (this.nextLevelAllowed) {
                startWorker();
              }
              break;
            case 2: 
              this.resultChosen[this.resultCursor] = true;
              this.popupAnimating = true;
              this.popupOpening = false;
              break;
            }
            break;
          }
          // Unlike FIRE, the left soft key does not set resultChosen.
          if (keyCode == SoftKeys.leftSoftKey(this)) {
            switch (this.resultCursor)
            {
            case 0: 
              this.popupAnimating = true;
              this.popupOpening = false;
              if (this.nextLevelAllowed) {
                this.levelNumber += 1;
              }
              startWorker();
              break;
            case 1: 
              this.popupAnimating = true;
              this.popupOpening = false;
              if (this.nextLevelAllowed) {
                startWorker();
              }
              break;
            case 2: 
              this.popupAnimating = true;
              this.popupOpening = false;
              break;
            }
          }
        }
        else if (keyCode == SoftKeys.leftSoftKey(this))
        {
          GameConfig.scrollOffset = 0.0D;
          if (this.soundEnabled == 1)
          {
            this.soundPlayer.reset(0);
            this.soundPlayer.play(0);
            this.soundPlayer.loop(0);
          }
          this.returnSoundPending = true;
          GameConfig.screenState = 3;
        }
        break;
      case 8: 
        if (keyCode == SoftKeys.rightSoftKey(this))
        {
          this.backPressed = true;
          this.popupOpening = true;
          this.popupAnimating = true;
        }
        break;
      case 9: 
        switch (gameAction)
        {
        case Canvas.FIRE: 
          this.menuChosen[this.modeMenuCursor] = true;
          // menuChosen was set on the line above, so this test always passes.
          if (this.menuChosen[this.modeMenuCursor])
          {
            // A slide of one full screen width starts here. Input is ignored until slideRemaining
            // is back at 0.
            GameConfig.slideRemaining = getWidth();
            this.slideSoundPending = true;
            if (this.soundEnabled == 1)
            {
              this.soundPlayer.reset(1);
              this.soundPlayer.play(1);
            }
            this.menuChoiceConfirmed = true;
          }
          break;
        case Canvas.KEY_NUM5: 
          this.menuChosen[this.modeMenuCursor] = true;
          if (this.menuChosen[this.modeMenuCursor])
          {
            GameConfig.slideRemaining = getWidth();
            this.slideSoundPending = true;
            if (this.soundEnabled == 1)
            {
              this.soundPlayer.reset(1);
              this.soundPlayer.play(1);
            }
            this.menuChoiceConfirmed = true;
          }
          break;
        }
        if (keyCode == SoftKeys.leftSoftKey(this))
        {
          this.menuChosen[this.modeMenuCursor] = true;
          if (this.menuChosen[this.modeMenuCursor])
          {
            GameConfig.slideRemaining = getWidth();
            this.slideSoundPending = true;
            if (this.soundEnabled == 1)
            {
              this.soundPlayer.reset(1);
              this.soundPlayer.play(1);
            }
            this.menuChoiceConfirmed = true;
          }
        }
        if (keyCode == SoftKeys.rightSoftKey(this))
        {
          this.hintShown = true;
          GameConfig.slideRemaining = getWidth();
          this.slideSoundPending = true;
          if (this.soundEnabled == 1)
          {
            this.soundPlayer.reset(1);
            this.soundPlayer.play(1);
          }
          this.rightSoftPressed = false;
        }
        break;
      case 10: 
        if (keyCode == SoftKeys.leftSoftKey(this))
        {
          // The first left press turns to the second help page; the second one slides back to the
          // menu.
          if (this.storyTextComplete)
          {
            this.backPressed = true;
            GameConfig.slideRemaining = getWidth();
            this.slideSoundPending = true;
            if (this.soundEnabled == 1)
            {
              this.soundPlayer.reset(1);
              this.soundPlayer.play(1);
            }
          }
          else
          {
            this.storyTextComplete = true;
          }
          this.rightSoftPressed = false;
        }
        if ((this.storyTextComplete) && (keyCode == SoftKeys.rightSoftKey(this)))
        {
          this.storyTextComplete = true;
          this.hintShown = true;
          if (this.soundEnabled == 1)
          {
            this.soundPlayer.reset(1);
            this.soundPlayer.play(1);
          }
          // Going back from the second page slides the other way, hence the negative width.
          GameConfig.slideRemaining = (-getWidth());
          this.slideSoundPending = true;
          this.leftSoftPressed = false;
        }
        break;
      case 11: 
        switch (gameAction)
        {
        case Canvas.FIRE: 
          this.popupAnimating = true;
          this.popupOpening = false;
          this.menuChoiceConfirmed = true;
          break;
        case Canvas.KEY_NUM5: 
          this.popupAnimating = true;
          this.popupOpening = false;
          this.menuChoiceConfirmed = true;
          break;
        }
        if (keyCode == SoftKeys.leftSoftKey(this))
        {
          this.popupAnimating = true;
          this.popupOpening = false;
          this.menuChoiceConfirmed = true;
        }
        if (keyCode == SoftKeys.rightSoftKey(this))
        {
          this.hintShown = true;
          if (this.soundEnabled == 1)
          {
            this.soundPlayer.reset(1);
            this.soundPlayer.play(1);
          }
          GameConfig.slideRemaining = getWidth();
          this.slideSoundPending = true;
        }
        break;
      case 12: 
        if ((keyCode == SoftKeys.leftSoftKey(this)) && (this.canAdvance))
        {
          this.canAdvance = false;
          // Below level 50 the level page advances by one with the first slot selected. For
          // example, after level 30, page 2 (levels 21 to 30) becomes page 3. At 50 or above it
          // returns to the menu instead.
          if (this.levelNumber < 50)
          {
            if (this.soundEnabled == 1)
            {
              this.soundPlayer.reset(1);
              this.soundPlayer.play(1);
            }
            this.returnSoundPending = true;
            this.zoneIndex = (byte)(this.zoneIndex + 1);
            this.canAdvance = false;
            GameConfig.slideRemaining = getWidth();
            this.slideSoundPending = true;
            this.slideDivisor = 3;
            GameConfig.screenState = 4;
            this.levelCursor = 0;
            this.treasureArchive.reset();
          }
          else
          {
            GameConfig.scrollOffset = 0.0D;
            if (this.soundEnabled == 1)
            {
              this.soundPlayer.play(0);
              this.soundPlayer.loop(0);
            }
            this.returnSoundPending = true;
            GameConfig.screenState = 3;
            this.treasureArchive.reset();
          }
        }
        break;
      case 13: 
        if (keyCode == SoftKeys.leftSoftKey(this))
        {
          this.exitBanner = new BannerCanvas(this.midlet);
          BannerCanvas.showCanvas(this.midlet, this.exitBanner);
        }
        if (keyCode == SoftKeys.rightSoftKey(this))
        {
          this.backPressed = true;
          GameConfig.slideRemaining = getWidth();
          this.slideSoundPending = true;
          if (this.soundEnabled == 1)
          {
            this.soundPlayer.reset(1);
            this.soundPlayer.play(1);
          }
        }
        break;
      case 14: 
        if ((keyCode == Canvas.KEY_NUM5) || (keyCode == SoftKeys.leftSoftKey(this)) || (gameAction == Canvas.FIRE))
        {
          this.popupAnimating = true;
          this.popupOpening = false;
          this.menuChoiceConfirmed = true;
          // helpMenuCursor 0 starts the first mode and 1 the second, always from level 1. In both
          // branches menuChoiceConfirmed is set and then cleared again.
          switch (this.helpMenuCursor)
          {
          case 0: 
            this.tutorialMode = true;
            this.levelNumber = 1;
            this.timeHuntMode = false;
            this.menuChosen[this.helpMenuCursor] = false;
            this.menuChoiceConfirmed = false;
            break;
          case 1: 
            this.tutorialMode = true;
            this.levelNumber = 1;
            this.timeHuntMode = true;
            this.menuChosen[this.helpMenuCursor] = false;
            this.menuChoiceConfirmed = false;
            break;
          }
          this.levelLoaded = true;
          startWorker();
          this.soundPlayer.stop(0);
        }
        if (keyCode == SoftKeys.rightSoftKey(this))
        {
          this.backPressed = true;
          this.popupOpening = true;
          this.popupAnimating = true;
        }
        break;
      case 15: 
        if (keyCode == SoftKeys.rightSoftKey(this))
        {
          this.backPressed = true;
          this.popupOpening = true;
          this.popupAnimating = true;
        }
        break;
      case 16: 
        // Start-up sound prompt. The right soft key starts with sound off, and the left starts
        // with sound on and looping music. Either way, state 2 follows with a two-second deadline.
        if (keyCode == SoftKeys.rightSoftKey(this))
        {
          this.soundEnabled = 0;
          this.deadline = (System.currentTimeMillis() + 2000L);
          GameConfig.screenState = 2;
        }
        if (keyCode == SoftKeys.leftSoftKey(this))
        {
          this.soundEnabled = 1;
          this.soundPlayer.loop(0);
          this.deadline = (System.currentTimeMillis() + 2000L);
          GameConfig.screenState = 2;
        }
        break;
      }
      // Soft key down flags are cleared on every release, whatever the state. This includes states
      // the switch has just left.
      if (keyCode == SoftKeys.leftSoftKey(this)) {
        this.leftSoftPressed = false;
      }
      if (keyCode == SoftKeys.rightSoftKey(this)) {
        this.rightSoftPressed = false;
      }
    }
  }
  
  protected final void keyRepeated(int keyCode)
  {
    this.keyUp = false;
  }

    /**
     * Each handler below keeps its cursor inside the array it indexes, so a wrap must stay in step
     * with that array's length.
     */
    protected final void keyPressed(int keyCode) {
        // Keys are ignored while a page slide is running (slideRemaining not zero), while input is
        // locked, in a menu or on a pointer device (pointerSupported). Clearing keyUp lets one press through and
        // ignores later ones until it is set true again.
        if (!pointerSupported && (int) GameConfig.slideRemaining == 0 && !inputLocked && !popupAnimating && keyUp) {
            keyUp = false;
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
            // stands for. A key without a game action gives its own code, which the digit cases
            // match.
            int gameAction = getGameAction(keyCode) != 0 ? getGameAction(keyCode) : keyCode;
            switch (GameConfig.screenState) {
                case 3:
                    // The cursor wraps over 0..3, the four slots of mainMenuChosen.
                    if (menuSlideOffset == 0) {
                        switch (gameAction) {
                            case Canvas.UP:
                            case Canvas.KEY_NUM2:
                                if (mainMenuCursor != 0) {
                                    mainMenuCursor--;
                                    break;
                                }
                                mainMenuCursor = 3;
                                break;
                            case Canvas.DOWN:
                            case Canvas.KEY_NUM8:
                                if (mainMenuCursor != 3) {
                                    mainMenuCursor++;
                                    break;
                                }
                                mainMenuCursor = 0;
                                break;
                            case Canvas.FIRE:
                            case Canvas.KEY_NUM5:
                                mainMenuChosen[mainMenuCursor] = true;
                        }
                        // The left soft key is checked by key code as well, because it need not
                        // report the FIRE game action. Both paths set the same flag.
                        if (keyCode == SoftKeys.leftSoftKey(this)) {
                            mainMenuChosen[mainMenuCursor] = true;
                        }
                        if (keyCode == SoftKeys.rightSoftKey(this)) {
                            soundTogglePressed = true;
                        }
                    }
                    break;
                // Level grid with 10 cells per page. Cell c on page p is index c + 10 * p, so cell
                // 3 on page 2 is 23. The cursor only moves onto cells the chosen mode reports as
                // unlocked.
                case 4: {
                    CellMask unlocked;
                    if (timeHuntMode) {
                        unlocked = timeHuntUnlocked;
                    } else {
                        unlocked = storyUnlocked;
                    }
                    switch (gameAction) {
                        case Canvas.UP:
                        case Canvas.KEY_NUM2:
                            // UP from the first cell leaves the cells and focuses the zone header,
                            // where LEFT and RIGHT change page.
                            if (levelCursor == 0) {
                                zoneHeaderFocused = true;
                            }
                            if (levelCursor != 0) {
                                int index = levelCursor - 1 + 10 * zoneIndex;
                                if (unlocked.isSet(index)) {
                                    levelCursor--;
                                }
                            }
                            break;
                        case Canvas.LEFT:
                        case Canvas.KEY_NUM4:
                            if (!zoneHeaderFocused) {
                                if (levelCursor == 0) {
                                    zoneHeaderFocused = true;
                                }
                                if (levelCursor != 0) {
                                    int index = levelCursor - 1 + 10 * zoneIndex;
                                    if (unlocked.isSet(index)) {
                                        levelCursor--;
                                    }
                                }
                            } else if (zoneHeaderFocused && (int) GameConfig.slideRemaining == 0 && zoneIndex > 0) {
                                zoneIndex--;
                                // A negative offset of one screen width starts the slide back to
                                // the previous page. slideDivisor sets its length.
                                GameConfig.slideRemaining = -getWidth();
                                slideSoundPending = true;
                                if (soundEnabled == 1) {
                                    // Rewinding first makes a repeated press restart the sound from
                                    // the beginning.
                                    soundPlayer.reset(1);
                                    soundPlayer.play(1);
                                }
                                slideDivisor = 3;
                            }
                            break;
                        case Canvas.RIGHT:
                        case Canvas.KEY_NUM6: {
                            byte pageCount;
                            // The page limit depends on the mode: timeHuntPageCount (3) or storyPageCount
                            // (5). Pages run from 0 to that value minus one.
                            if (timeHuntMode) {
                                pageCount = timeHuntPageCount;
                            } else {
                                pageCount = storyPageCount;
                            }
                            if (!zoneHeaderFocused) {
                                if (zoneHeaderFocused) {
                                    if (unlocked.isSet(0 + 10 * zoneIndex)) {
                                        zoneHeaderFocused = false;
                                        levelCursor = 0;
                                    }
                                } else if (levelCursor != 9) {
                                    int index = levelCursor + 1 + 10 * zoneIndex;
                                    if (unlocked.isSet(index)) {
                                        levelCursor++;
                                    }
                                }
                            }
                            // This checks zoneHeaderFocused, which the cell move above never sets, so
                            // RIGHT turns the page only from the zone header.
                            if (zoneHeaderFocused && (int) GameConfig.slideRemaining == 0 && zoneIndex < pageCount - 1) {
                                zoneIndex++;
                                GameConfig.slideRemaining = getWidth();
                                slideSoundPending = true;
                                if (soundEnabled == 1) {
                                    soundPlayer.reset(1);
                                    soundPlayer.play(1);
                                }
                                slideDivisor = 3;
                            }
                        }
                        break;
                        case Canvas.DOWN:
                        case Canvas.KEY_NUM8:
                            if (zoneHeaderFocused) {
                                // DOWN leaves the zone header only if the first cell of the current
                                // page is unlocked, and the cursor lands on that cell.
                                if (unlocked.isSet(0 + 10 * zoneIndex)) {
                                    zoneHeaderFocused = false;
                                    levelCursor = 0;
                                }
                                break;
                            } else if (levelCursor != 9) {
                                int index = levelCursor + 1 + 10 * zoneIndex;
                                if (unlocked.isSet(index)) {
                                    levelCursor++;
                                }
                            }
                            break;
                        case Canvas.FIRE:
                        case Canvas.KEY_NUM5:
                            if (!zoneHeaderFocused) {
                                anyCellPressed = true;
                                // levelCursor stays in 0..9 through the checks above, matching the
                                // 10 entries of cellPressed.
                                cellPressed[levelCursor] = true;
                            }
                            break;
                    }
                    if (keyCode == SoftKeys.leftSoftKey(this) && !zoneHeaderFocused) {
                        anyCellPressed = true;
                        cellPressed[levelCursor] = true;
                    }
                    break;
                }
                // Same wrap over 0..3 as screen 3, here indexing the four entries of
                // pauseChosen.
                case 5:
                    switch (gameAction) {
                        case Canvas.UP:
                        case Canvas.KEY_NUM2:
                            if (pauseCursor != 0) {
                                pauseCursor--;
                                break;
                            }
                            pauseCursor = 3;
                            break;
                        case Canvas.DOWN:
                        case Canvas.KEY_NUM8:
                            if (pauseCursor != 3) {
                                pauseCursor++;
                                break;
                            }
                            pauseCursor = 0;
                            break;
                        case Canvas.FIRE:
                        case Canvas.KEY_NUM5:
                            pauseChosen[pauseCursor] = true;
                    }
                    if (keyCode == SoftKeys.leftSoftKey(this)) {
                        pauseChosen[pauseCursor] = true;
                    }
                    if (keyCode == SoftKeys.rightSoftKey(this)) {
                        soundTogglePressed = true;
                    }
                    break;
                case 6:
                    // Back is ignored while tutorialMode or allTargetsPowered is set. Otherwise it requests
                    // exit and builds the menu font and sprites from /menugt.GT.
                    if (keyCode == SoftKeys.rightSoftKey(this) && !tutorialMode && !allTargetsPowered) {
                        exitRequested = true;
                        menuArchive = new FontData();
                        menuArchive.load(FontData.readResource("/menugt.GT"), true);
                        menuSprites = new GlyphTable(menuArchive);
                        popupCloseTop = new AnimatedSprite(menuArchive, 14);
                        popupCloseBottom = new AnimatedSprite(menuArchive, 14);
                        popupOpenTop = new AnimatedSprite(menuArchive, 18);
                        popupOpenBottom = new AnimatedSprite(menuArchive, 18);
                    }
                    break;
                case 7:
                    if (!timeHuntFinished) {
                        // With nextLevelAllowed the cursor wraps over 0..2, otherwise over 0..1.
                        // resultChosen has three entries, so pageLimit must not exceed 2.
                        int pageLimit;
                        if (nextLevelAllowed) {
                            pageLimit = 2;
                        } else {
                            pageLimit = 1;
                        }
                        switch (gameAction) {
                            case Canvas.UP:
                            case Canvas.KEY_NUM2:
                                if (resultCursor != 0) {
                                    resultCursor--;
                                    break;
                                }
                                resultCursor = (byte) pageLimit;
                                break;
                            case Canvas.DOWN:
                            case Canvas.KEY_NUM8:
                                if (resultCursor != pageLimit) {
                                    resultCursor++;
                                    break;
                                }
                                resultCursor = 0;
                                break;
                            case Canvas.FIRE:
                            case Canvas.KEY_NUM5:
                                resultChosen[resultCursor] = true;
                        }
                        if (keyCode == SoftKeys.leftSoftKey(this)) {
                            resultChosen[resultCursor] = true;
                        }
                    }
                    break;
                // A two-way toggle with no confirm key. Only the selection is kept.
                case 9:
                    switch (gameAction) {
                        case Canvas.UP:
                        case Canvas.KEY_NUM2:
                            if (modeMenuCursor != 0) {
                                modeMenuCursor--;
                                break;
                            }
                            modeMenuCursor = 1;
                            break;
                        case Canvas.DOWN:
                        case Canvas.KEY_NUM8:
                            if (modeMenuCursor != 1) {
                                modeMenuCursor++;
                                break;
                            }
                            modeMenuCursor = 0;
                            break;
                    }
                    break;
                // Screens 11 and 14 keep separate cursors but both write into the two-entry
                // menuChosen array.
                case 11:
                    switch (gameAction) {
                        case Canvas.UP:
                        case Canvas.KEY_NUM2:
                            if (infoMenuCursor != 0) {
                                infoMenuCursor--;
                                break;
                            }
                            infoMenuCursor = 1;
                            break;
                        case Canvas.DOWN:
                        case Canvas.KEY_NUM8:
                            if (infoMenuCursor != 1) {
                                infoMenuCursor++;
                                break;
                            }
                            infoMenuCursor = 0;
                            break;
                        case Canvas.FIRE:
                        case Canvas.KEY_NUM5:
                            menuChosen[infoMenuCursor] = true;
                    }
                    if (keyCode == SoftKeys.leftSoftKey(this)) {
                        menuChosen[infoMenuCursor] = true;
                    }
                    break;
                case 14:
                    switch (gameAction) {
                        case Canvas.UP:
                        case Canvas.KEY_NUM2:
                            if (helpMenuCursor != 0) {
                                helpMenuCursor--;
                                break;
                            }
                            helpMenuCursor = 1;
                            break;
                        case Canvas.DOWN:
                        case Canvas.KEY_NUM8:
                            if (helpMenuCursor != 1) {
                                helpMenuCursor++;
                                break;
                            }
                            helpMenuCursor = 0;
                            break;
                        case Canvas.FIRE:
                        case Canvas.KEY_NUM5:
                            menuChosen[helpMenuCursor] = true;
                    }
                    if (keyCode == SoftKeys.leftSoftKey(this)) {
                        menuChosen[helpMenuCursor] = true;
                    }
                    break;
            }
            // These two flags are set on every screen, after the screen's own handling, regardless
            // of screenState.
            if (keyCode == SoftKeys.leftSoftKey(this)) {
                leftSoftPressed = true;
            }
            if (keyCode == SoftKeys.rightSoftKey(this)) {
                rightSoftPressed = true;
            }
        }
    }

    /**
     * Frame loop that never returns. platformName must be set before the thread starts, since
     * compareTo on null throws.
     */
    public final void run() {
        while (true) {
            if (platformName.compareTo("nokia") == 0) {
                // On the "nokia" platform creationTime is moved forward every 10 seconds, so the
                // difference never grows far past 10000 ms.
                if (System.currentTimeMillis() - creationTime > 10000L) {
                    creationTime = System.currentTimeMillis();
                }
            }
            long frameStart = System.currentTimeMillis();
            // Waits at least frameDelay ms between repaints, sleeping 1 ms at a time. An interrupt
            // is swallowed and the wait simply goes on.
            while (System.currentTimeMillis() - frameStart < GameConfig.frameDelay) {
                try {
                    Thread.sleep(1L);
                } catch (Exception e) {
                }
            }
            repaint();
        }
    }

  /**
   * Draws every grid cell by its kind. When updatePass is true it also advances the game state:
   * it promotes finished cells from state 1 to 2, adds progress steps, drives the flow animations and
   * recounts filledCellCount and filledTargetCount. Cells with isTurning true skip drawing but are still
   * counted.
   */
  private void drawCells(Graphics graphics, boolean updatePass)
  {
    if (updatePass) {
      this.filledCellCount = 0;
      this.filledTargetCount = 0;
    }int i = 0;
    while (i < this.gridRows) {
      int j = 0;
      while (j < this.cols) {
        // cellStates uses 1 for a cell receiving current and 2 for a lit cell. Only the transition
        // from 1 to 2 happens in this method.
        if (!this.grid[i][j].isTurning()) {
          // Promotion from state 1 to 2 waits until a cell reports isFinished, which the flow
          // drawers set on an earlier frame. A cell therefore becomes lit one update pass after
          // its wire fills. This check runs before the drawing below, so the cell is drawn in its
          // new state on this same pass.
          if ((updatePass) && (this.grid[i][j].isPowered()) && (this.grid[i][j].isFinished())) {
            switch (this.grid[i][j].getKind())
            {
            case 2:
            case 3:
            case 4:
              if (this.cellStates[i][j] == 1) {
                this.cellStates[i][j] = 2;
                // Only kinds 2 to 4 set anyLit, and it is never cleared in this method.
                this.anyLit = true;
              }
              break;
            case 5:
            case 12:
            case 13:
            case 14:
            case 16:
              if (this.cellStates[i][j] == 1)
                this.cellStates[i][j] = 2;
              break;
            case 0:
            case 1:
            }
          }
          switch (this.grid[i][j].getKind())
          {
          case 0:
            // Cells are drawn at getPixelX() and getPixelY() plus 20, which is half of the 40-pixel
            // cell used by drawCurrentFlow.
            this.grid[i][j].getGlyphs().getGlyph(10).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, true);

            break;
          case 1:
            int k = 0;
            if (this.grid[i][j].getTopSide() == 0)
              k++;
            if (this.grid[i][j].getBottomSide() == 0)
              k++;
            if (this.grid[i][j].getRightSide() == 0)
              k++;
            if (this.grid[i][j].getLeftSide() == 0)
              k++;
            // k counts the faces equal to 0. Only k of 1, 2 or 3 draws a glyph, so a cell with 0
            // or 4 such faces draws nothing.
            if (k == 1) {
              int m = 0;
              if (this.grid[i][j].getTopSide() == 0)
                m = 13;
              if (this.grid[i][j].getBottomSide() == 0)
                m = 11;
              if (this.grid[i][j].getRightSide() == 0)
                m = 10;
              if (this.grid[i][j].getLeftSide() == 0)
                m = 12;
              this.sourceSprites.getGlyph(m).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, true);

              // sourceSprites glyphs are shared by every cell of this kind, so each one is reset
              // right after drawing. That way the next cell starts from the same frame.
              this.sourceSprites.getGlyph(m).reset();
            }
            if (k == 2) {
              // Exactly one of these six pairs matches when k is 2. The first pair that matches
              // picks the glyph.
              int m = 0;
              if ((this.grid[i][j].getTopSide() == 0) && (this.grid[i][j].getBottomSide() == 0))
                m = 1;
              else if ((this.grid[i][j].getRightSide() == 0) && (this.grid[i][j].getLeftSide() == 0))
                m = 0;
              else if ((this.grid[i][j].getTopSide() == 0) && (this.grid[i][j].getLeftSide() == 0))
                m = 5;
              else if ((this.grid[i][j].getTopSide() == 0) && (this.grid[i][j].getRightSide() == 0))
                m = 2;
              else if ((this.grid[i][j].getBottomSide() == 0) && (this.grid[i][j].getLeftSide() == 0))
                m = 4;
              else if ((this.grid[i][j].getBottomSide() == 0) && (this.grid[i][j].getRightSide() == 0)) {
                m = 3;
              }
              this.sourceSprites.getGlyph(m).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, true);

              this.sourceSprites.getGlyph(m).reset();
            }
            // With three faces at 0, the glyph is chosen by the one face equal to 1. If that face
            // holds any other value, m stays 0.
            if (k == 3) {
              int m = 0;
              if (this.grid[i][j].getTopSide() == 1)
                m = 7;
              if (this.grid[i][j].getBottomSide() == 1)
                m = 9;
              if (this.grid[i][j].getRightSide() == 1)
                m = 8;
              if (this.grid[i][j].getLeftSide() == 1) {
                m = 6;
              }
              this.sourceSprites.getGlyph(m).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, true);

              this.sourceSprites.getGlyph(m).reset();
            }
            break;
          case 2:
            if (this.grid[i][j].isPowered()) {
              // A lightingUp cell plays its animation until isFinished. It then rewinds the animation
              // and clears lightingUp, so the animation runs once.
              if (this.grid[i][j].isLightingUp()) {
                // Kind 2 uses only the phase parity, giving two glyph variants. Kinds 3 and 4 add
                // the full phase.
                this.grid[i][j].getGlyphs().getGlyph(11 + this.grid[i][j].getPhase() % 2).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, false);

                if (this.grid[i][j].getGlyphs().getGlyph(11 + this.grid[i][j].getPhase() % 2).isFinished()) {
                  this.grid[i][j].getGlyphs().getGlyph(11 + this.grid[i][j].getPhase() % 2).reset();

                  this.grid[i][j].setLightingUp(false);
                }
              }
              else if ((updatePass) && (this.grid[i][j].isPowered()) && (!this.grid[i][j].isFinished()) && (this.cellStates[i][j] != 2) || (!this.grid[i][j].isPowered())) {
                if (this.cellStates[i][j] == 1)
                  this.grid[i][j].addSmallStep();
                this.grid[i][j].getGlyphs().getGlyph(0 + this.grid[i][j].getPhase() % 2).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, true);

                if ((this.grid[i][j].isPowered()) && (this.cellStates[i][j] == 1))
                {
                  this.grid[i][j].setFinished(drawCurrentFlow(graphics, this.grid[i][j]));
                }
                this.grid[i][j].getGlyphs().getGlyph(0 + this.grid[i][j].getPhase() % 2).reset();
              }
              else {
                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase() % 2).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, true);

                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase() % 2).reset();

                if (updatePass)
                  drawCurrentFlow(graphics, this.grid[i][j]);
              }
            } else {
              this.shapeArchive.drawTile(graphics, 11 + this.grid[i][j].getPhase() % 2, 0, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0);
            }
            break;
          case 3:
            if (this.grid[i][j].isPowered()) {
              if (this.grid[i][j].isLightingUp()) {
                this.grid[i][j].getGlyphs().getGlyph(13 + this.grid[i][j].getPhase()).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, false);

                if (this.grid[i][j].getGlyphs().getGlyph(13 + this.grid[i][j].getPhase()).isFinished()) {
                  this.grid[i][j].getGlyphs().getGlyph(13 + this.grid[i][j].getPhase()).reset();

                  this.grid[i][j].setLightingUp(false);
                }
              }
              else if ((this.grid[i][j].isPowered()) && (!this.grid[i][j].isFinished()) && (this.cellStates[i][j] != 2) || (!this.grid[i][j].isPowered())) {
                if (this.cellStates[i][j] == 1)
                  this.grid[i][j].addSmallStep();
                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase()).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, true);

                if ((this.grid[i][j].isPowered()) && (this.cellStates[i][j] == 1))
                {
                  this.grid[i][j].setFinished(drawTravelling(graphics, this.grid[i][j]));
                }
                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase()).reset();
              }
              else {
                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase()).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, true);

                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase()).reset();

                if (updatePass)
                  drawTravelling(graphics, this.grid[i][j]);
              }
            } else {
              this.shapeArchive.drawTile(graphics, 13 + this.grid[i][j].getPhase(), 0, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0);
            }
            break;
          case 4:
            if (this.grid[i][j].isPowered()) {
              if (this.grid[i][j].isLightingUp()) {
                this.grid[i][j].getGlyphs().getGlyph(17 + this.grid[i][j].getPhase()).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, false);

                if (this.grid[i][j].getGlyphs().getGlyph(17 + this.grid[i][j].getPhase()).isFinished()) {
                  this.grid[i][j].getGlyphs().getGlyph(17 + this.grid[i][j].getPhase()).reset();

                  this.grid[i][j].setLightingUp(false);
                }
              }
              else if ((this.grid[i][j].isPowered()) && (!this.grid[i][j].isFinished()) && (this.cellStates[i][j] != 2) || (!this.grid[i][j].isPowered())) {
                if (this.cellStates[i][j] == 1)
                  this.grid[i][j].addSmallStep();
                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase()).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, true);

                if ((this.grid[i][j].isPowered()) && (this.cellStates[i][j] == 1))
                {
                  this.grid[i][j].setFinished(drawTravellingDense(graphics, this.grid[i][j]));
                }
                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase()).reset();
              }
              else {
                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase()).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, true);

                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase()).reset();

                if (updatePass)
                  drawTravellingDense(graphics, this.grid[i][j]);
              }
            }
            else {
              this.shapeArchive.drawTile(graphics, 17 + this.grid[i][j].getPhase(), 0, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0);
            }
            break;
          case 5:
            // Kind 5 picks its glyphs from getNextPhase, while kinds 12 to 14 use getPhase.
            this.destSprites.getGlyph(10 + this.grid[i][j].getNextPhase()).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, false);

            // On an update pass, a powered cell that is unfinished and in state 1 gains a step of
            // 100 on every frame. It never sets finished itself here.
            if (this.grid[i][j].isPowered()) {
              if (updatePass) {
                if ((this.grid[i][j].isPowered()) && (!this.grid[i][j].isFinished()) && (this.cellStates[i][j] != 2))
                {
                  if (this.cellStates[i][j] == 1) {
                    this.grid[i][j].addBigStep(100);
                  }
                }
              }
              else if (this.grid[i][j].isLightingUp())
              {
                this.grid[i][j].getGlyphs().getGlyph(10 + this.grid[i][j].getNextPhase()).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, false);

                if (this.grid[i][j].getGlyphs().getGlyph(10 + this.grid[i][j].getNextPhase()).isFinished())
                {
                  this.grid[i][j].getGlyphs().getGlyph(10 + this.grid[i][j].getNextPhase()).reset();

                  this.grid[i][j].setLightingUp(false);
                }
              }
              this.destSprites.getGlyph(10 + this.grid[i][j].getNextPhase()).reset();
              if (this.cellStates[i][j] == 2) {
                this.destSprites.getGlyph(26 + this.grid[i][j].getNextPhase()).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, false);

                // The effect sound plays once per cell, after the lit animation reaches its end.
                // cellFlags records that it has played. If sound is off at that moment, the flag
                // stays 0 and the sound can still play later.
                if ((this.destSprites.getGlyph(26 + this.grid[i][j].getNextPhase()).isFinished()) && (soundEnabled == 1) && (this.cellFlags[i][j] == 0)) {
                  this.effectPlayer.reset(2);
                  this.effectPlayer.play(2);
                  this.cellFlags[i][j] = 1;
                }
              }
            }
            else if (!updatePass) {
              // The inactive form is drawn only when updatePass is false.
              this.coverArchive.drawTile(graphics, 10 + this.grid[i][j].getNextPhase(), 0, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0);
            }

            break;
          case 12:
            this.destSprites.getGlyph(0 + this.grid[i][j].getPhase() % 2).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, false);

            if (this.grid[i][j].isPowered()) {
              if (updatePass) {
                if ((this.grid[i][j].isPowered()) && (!this.grid[i][j].isFinished()) && (this.cellStates[i][j] != 2))
                {
                  if (this.cellStates[i][j] == 1) {
                    this.grid[i][j].addBigStep(100);
                  }
                }
              }
              else if (this.grid[i][j].isLightingUp())
              {
                this.grid[i][j].getGlyphs().getGlyph(0 + this.grid[i][j].getPhase() % 2).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, false);

                if (this.grid[i][j].getGlyphs().getGlyph(0 + this.grid[i][j].getPhase() % 2).isFinished())
                {
                  this.grid[i][j].getGlyphs().getGlyph(0 + this.grid[i][j].getPhase() % 2).reset();

                  this.grid[i][j].setLightingUp(false);
                }
              }
              if (this.cellStates[i][j] == 2) {
                this.destSprites.getGlyph(16 + this.grid[i][j].getPhase() % 2).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, false);

                if ((this.destSprites.getGlyph(16 + this.grid[i][j].getPhase() % 2).isFinished()) && (soundEnabled == 1) && (this.cellFlags[i][j] == 0)) {
                  this.effectPlayer.reset(2);
                  this.effectPlayer.play(2);
                  this.cellFlags[i][j] = 1;
                }
              }
            }
            else if (!updatePass) {
              this.coverArchive.drawTile(graphics, 0 + this.grid[i][j].getPhase() % 2, 0, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0);
            }

            break;
          case 13:
            this.destSprites.getGlyph(2 + this.grid[i][j].getPhase()).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, false);

            if (this.grid[i][j].isPowered()) {
              if (updatePass) {
                if ((this.grid[i][j].isPowered()) && (!this.grid[i][j].isFinished()) && (this.cellStates[i][j] != 2))
                {
                  if (this.cellStates[i][j] == 1) {
                    this.grid[i][j].addBigStep(100);
                  }
                }
              }
              else if (this.grid[i][j].isLightingUp())
              {
                this.grid[i][j].getGlyphs().getGlyph(2 + this.grid[i][j].getPhase()).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, false);

                if (this.grid[i][j].getGlyphs().getGlyph(2 + this.grid[i][j].getPhase()).isFinished())
                {
                  this.grid[i][j].getGlyphs().getGlyph(2 + this.grid[i][j].getPhase()).reset();

                  this.grid[i][j].setLightingUp(false);
                }
              }
              if (this.cellStates[i][j] == 2) {
                this.destSprites.getGlyph(18 + this.grid[i][j].getPhase()).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, false);

                if ((this.destSprites.getGlyph(18 + this.grid[i][j].getPhase()).isFinished()) && (soundEnabled == 1) && (this.cellFlags[i][j] == 0)) {
                  this.effectPlayer.reset(2);
                  this.effectPlayer.play(2);
                  this.cellFlags[i][j] = 1;
                }
              }
            }
            else if (!updatePass) {
              this.coverArchive.drawTile(graphics, 2 + this.grid[i][j].getPhase(), 0, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0);
            }

            break;
          case 14:
            this.destSprites.getGlyph(6 + this.grid[i][j].getPhase()).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, false);

            if (this.grid[i][j].isPowered()) {
              if (updatePass) {
                if ((this.grid[i][j].isPowered()) && (!this.grid[i][j].isFinished()) && (this.cellStates[i][j] != 2))
                {
                  if (this.cellStates[i][j] == 1) {
                    this.grid[i][j].addBigStep(100);
                  }
                }
              }
              else if (this.grid[i][j].isLightingUp())
              {
                this.grid[i][j].getGlyphs().getGlyph(6 + this.grid[i][j].getPhase()).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, false);

                if (this.grid[i][j].getGlyphs().getGlyph(6 + this.grid[i][j].getPhase()).isFinished())
                {
                  this.grid[i][j].getGlyphs().getGlyph(6 + this.grid[i][j].getPhase()).reset();

                  this.grid[i][j].setLightingUp(false);
                }
              }
              if (this.cellStates[i][j] == 2) {
                this.destSprites.getGlyph(22 + this.grid[i][j].getPhase()).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, false);

                if ((this.destSprites.getGlyph(22 + this.grid[i][j].getPhase()).isFinished()) && (soundEnabled == 1) && (this.cellFlags[i][j] == 0)) {
                  this.effectPlayer.reset(2);
                  this.effectPlayer.play(2);
                  this.cellFlags[i][j] = 1;
                }
              }
            }
            else if (!updatePass) {
              this.coverArchive.drawTile(graphics, 6 + this.grid[i][j].getPhase(), 0, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0);
            }

            break;
          case 16:
            this.destSprites.getGlyph(14).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, false);

            if (this.grid[i][j].isPowered()) {
              if (updatePass) {
                if ((this.grid[i][j].isPowered()) && (!this.grid[i][j].isFinished()) && (this.cellStates[i][j] != 2))
                {
                  if (this.cellStates[i][j] == 1) {
                    this.grid[i][j].addBigStep(100);
                  }
                }
              }
              else if (this.grid[i][j].isLightingUp())
              {
                this.grid[i][j].getGlyphs().getGlyph(14).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, false);

                if (this.grid[i][j].getGlyphs().getGlyph(14).isFinished())
                {
                  this.grid[i][j].getGlyphs().getGlyph(14).reset();

                  this.grid[i][j].setLightingUp(false);
                }
              }
              if (this.cellStates[i][j] == 2) {
                this.destSprites.getGlyph(30).draw(graphics, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0, false);

                if ((this.destSprites.getGlyph(30).isFinished()) && (soundEnabled == 1) && (this.cellFlags[i][j] == 0)) {
                  this.effectPlayer.reset(2);
                  this.effectPlayer.play(2);
                  this.cellFlags[i][j] = 1;
                }
              }
            }
            else if (!updatePass) {
              this.coverArchive.drawTile(graphics, 14, 0, this.grid[i][j].getPixelX() + 20, this.grid[i][j].getPixelY() + 20, 0);
            }

          }

        }

        // This tally runs even for cells skipped by isTurning, so filledCellCount and filledTargetCount cover
        // every cell in state 2. They are correct only after a full pass with updatePass true,
        // because they are zeroed at the start of that pass.
        if ((updatePass) && (this.cellStates[i][j] == 2)) {
          int m = this.grid[i][j].getKind();
          // Kind 5 and every kind from 10 to 19 count as collected. For example, kind 13 gives 13
          // / 10 = 1. Kinds 2 to 4 count only toward filledCellCount.
          int n = m / 10;
          this.filledCellCount += 1;
          if ((this.grid[i][j].getKind() == 5) || (n == 1)) {
            this.filledTargetCount += 1;
          }
        }
        j++;
      }
      i++;
    }
  }

  // Draws the current filling the cell's wire; returns true once the cell is full.
  private boolean drawCurrentFlow(Graphics graphics, Tetromino tile)
  {
    int halfDone = 0;
    int x = tile.getPixelX();
    int y = tile.getPixelY();
    int maxProgress = tile.maxProgress;
    // Fill length in pixels across a 40-pixel cell, by integer division: a progress of 15 out of a
    // maxProgress of 60 gives 10. A maxProgress of 0 throws ArithmeticException. This value and the one
    // on the next line are always equal.
    int fillWidth = 40 * tile.getProgress() / maxProgress;
    int fillHeight = 40 * tile.getProgress() / maxProgress;
    int thickness = this.wireThickness;
    // The wire is wireThickness pixels thick, 6 by default. Subtracting half of it, 3, centres the bar
    // on the cell's midline at offset 20.
    int halfThickness = thickness >> 1;
    if ((tile.isFedFromTop()) && (tile.isFedFromBottom())) {
      // A cell open on both of these sides fills from both ends at once, so the two bars meet in
      // the middle when the progress reaches halfProgress. Reaching halfProgress counts as finished here, even
      // though the progress is below maxProgress.
      if (tile.getProgress() == tile.halfProgress)
        halfDone = 1;
      drawBevel(graphics, x + 20 - halfThickness, y, thickness, fillHeight);
      drawBevel(graphics, x + 20 - halfThickness, y + 40 - fillHeight, thickness, fillHeight);
    }
    else if ((tile.isFedFromLeft()) && (tile.isFedFromRight())) {
      if (tile.getProgress() == tile.halfProgress)
        halfDone = 1;
      drawBevel(graphics, x, y + 20 - halfThickness, fillWidth, thickness);
      drawBevel(graphics, x + 40 - fillWidth, y + 20 - halfThickness, fillWidth, thickness);
    }
    else if ((tile.isFedFromTop()) && (tile.getPhase() % 2 == 1)) {
      drawBevel(graphics, x + 20 - halfThickness, y, thickness, fillHeight);
    }
    else if ((tile.isFedFromBottom()) && (tile.getPhase() % 2 == 1)) {
      drawBevel(graphics, x + 20 - halfThickness, y + 40 - fillHeight, thickness, fillHeight);
    }
    else if ((tile.isFedFromLeft()) && (tile.getPhase() % 2 == 0)) {
      // The bar is drawn 5 pixels longer than the fill on this side and 10 pixels longer on the
      // right, so a partly filled bar reaches further than fillWidth.
      drawBevel(graphics, x, y + 20 - halfThickness, fillWidth + 5, thickness);
    }
    else if ((tile.isFedFromRight()) && (tile.getPhase() % 2 == 0)) {
      drawBevel(graphics, x + 40 - fillWidth, y + 20 - halfThickness, fillWidth + 10, thickness);
    }

    // Returns true either when the progress has reached maxProgress or when a two-ended cell has reached
    // halfProgress. The caller stores the result with setFinished.
    if ((tile.getProgress() != tile.maxProgress) && (halfDone == 0))
      return false;
    return true;
  }

    // Draws the flow through a two-way piece; returns true once the progress is full.
    private boolean drawTravelling(Graphics gc, Tetromino t) {
        // Any branch that matches divides by maxProgress, so maxProgress must not be 0 or an
        // ArithmeticException is thrown. A piece that matches no branch draws nothing but is still
        // checked for completion below.
        int xx = t.getPixelX();
        int yy = t.getPixelY();
        int sc = t.maxProgress;
        int w1 = wireThickness;
        // Half the pipe width, subtracted from 20 so a w1-wide bar is centred on the tile midline.
        // With wireThickness 6, halfWidth is 3 and the bar spans 17 to 23.
        int halfWidth = w1 >> 1;
        // Branch order matters: the two-opening tests must stay ahead of the single-opening ones.
        // A left-and-right-open piece in phase 0 would otherwise be caught by the left-only branch
        // further down.
        if (t.isFedFromTop() && t.isFedFromRight() && t.getPhase() == 0) {
            // Multiplying before dividing keeps integer truncation from zeroing small progress values. With
            // maxProgress 100 and progress 30, h is 48 * 30 / 100 = 14.
            int h = 48 * t.getProgress() / sc;
            // Once the progress reaches halfProgress, both arms stop growing and stay at the halfProgress
            // length.
            if (t.getProgress() >= t.halfProgress) {
                h = 48 * t.halfProgress / sc;
            }
            drawBevel(gc, xx + 20 - halfWidth, yy, w1, h);
            // The horizontal arm is anchored at xx + 40 and grows leftward from the right edge as
            // h increases.
            drawBevel(gc, xx + 40 - h, yy + 20 - halfWidth, h, w1);
        } else if (t.isFedFromBottom() && t.isFedFromRight() && t.getPhase() == 1) {
            int h = 48 * t.getProgress() / sc;
            if (t.getProgress() >= t.halfProgress) {
                h = 48 * t.halfProgress / sc;
            }
            drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h, w1, h);
            drawBevel(gc, xx + 40 - h, yy + 20 - halfWidth, h, w1);
        } else if (t.isFedFromBottom() && t.isFedFromLeft() && t.getPhase() == 2) {
            int h = 48 * t.getProgress() / sc;
            if (t.getProgress() >= t.halfProgress) {
                h = 48 * t.halfProgress / sc;
            }
            drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h, w1, h);
            drawBevel(gc, xx, yy + 20 - halfWidth, h, w1);
        } else if (t.isFedFromTop() && t.isFedFromLeft() && t.getPhase() == 3) {
            int h = 48 * t.getProgress() / sc;
            if (t.getProgress() >= t.halfProgress) {
                h = 48 * t.halfProgress / sc;
            }
            drawBevel(gc, xx + 20 - halfWidth, yy, w1, h);
            drawBevel(gc, xx, yy + 20 - halfWidth, h, w1);
        } else if (t.isFedFromTop() && t.getPhase() == 0) {
            int h = 48 * t.getProgress() / sc;
            // Up to halfProgress only the first arm grows. Beyond it, that arm is frozen at the halfProgress
            // length and a second bar grows with the remaining progress.
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h);
            } else {
                // With maxProgress 100, halfProgress 50 and progress 80, h1 is 48 * 50 / 100 = 24 and h is 48
                // * 30 / 100 = 14.
                int h1 = 48 * t.halfProgress / sc;
                h = 48 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h1);
                drawBevel(gc, xx + 20 - halfWidth, yy + 20 - halfWidth, h, w1);
            }
        } else if (t.isFedFromRight() && t.getPhase() == 0) {
            int h = 48 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                // The width of h + 10 makes this bar run 10 px past the right edge of the tile.
                // The phase 1 branch below uses 5 px instead.
                drawBevel(gc, xx + 40 - h, yy + 20 - halfWidth, h + 10, w1);
            } else {
                int h1 = 48 * t.halfProgress / sc;
                h = 48 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx + 40 - h1, yy + 20 - halfWidth, h1 + 10, w1);
                drawBevel(gc, xx + 20 - halfWidth, yy + 20 - h + halfWidth, w1, h);
            }
        } else if (t.isFedFromRight() && t.getPhase() == 1) {
            int h = 48 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 40 - h, yy + 20 - halfWidth, h + 5, w1);
            } else {
                int h1 = 48 * t.halfProgress / sc;
                h = 48 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx + 40 - h1, yy + 20 - halfWidth, h1 + 5, w1);
                drawBevel(gc, xx + 20 - halfWidth, yy + 20, w1, h);
            }

        } else if (t.isFedFromBottom() && t.getPhase() == 1) {
            int h = 48 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h, w1, h);
            } else {
                int h1 = 48 * t.halfProgress / sc;
                h = 48 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h1, w1, h1);
                drawBevel(gc, xx + 20, yy + 20 - halfWidth, h, w1);
            }
        } else if (t.isFedFromLeft() && t.getPhase() == 2) {
            int h = 48 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx, yy + 20 - halfWidth, h, w1);
            } else {
                int h1 = 48 * t.halfProgress / sc;
                h = 48 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx, yy + 20 - halfWidth, h1, w1);
                drawBevel(gc, xx + 20 - halfWidth, yy + 20, w1, h);
            }
        } else if (t.isFedFromBottom() && t.getPhase() == 2) {
            int h = 48 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h, w1, h);
            } else {
                int h1 = 48 * t.halfProgress / sc;
                h = 48 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h1, w1, h1);
                drawBevel(gc, xx + 20 - h + halfWidth, yy + 20 - halfWidth, h, w1);
            }
        } else if (t.isFedFromLeft() && t.getPhase() == 3) {
            int h = 48 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx, yy + 20 - halfWidth, h, w1);
            } else {
                int h1 = 48 * t.halfProgress / sc;
                h = 48 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx, yy + 20 - halfWidth, h1, w1);
                drawBevel(gc, xx + 20 - halfWidth, yy + 20 - h + halfWidth, w1, h);
            }
        } else if (t.isFedFromTop() && t.getPhase() == 3) {
            int h = 48 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h);
            } else {
                int h1 = 48 * t.halfProgress / sc;
                h = 48 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h1);
                drawBevel(gc, xx + 20 - h + halfWidth, yy + 20 - halfWidth, h, w1);
            }
        }

        // Finished once the progress has reached its maximum
        if (t.getProgress() == t.maxProgress) {
            // This checks for exact equality, so a progress above maxProgress returns false.
            return true;
        }
        return false;
    }

    // Draws the flow through a piece with up to three openings; returns true once the progress is full.
    private boolean drawTravellingDense(Graphics gc, Tetromino t) {
        // The scale here is 40 rather than 48. If halfProgress is half of maxProgress, an arm stops at 20
        // px, which is the tile centre.
        int xx = t.getPixelX();
        int yy = t.getPixelY();
        int sc = t.maxProgress;
        int w1 = wireThickness;
        int halfWidth = w1 >> 1;
        // The three-opening test must come before the two-opening tests for the same phase,
        // because each pair test also matches a three-opening piece.
        if (t.isFedFromTop() && t.isFedFromBottom() && t.isFedFromRight() && t.getPhase() == 0) {
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() >= t.halfProgress) {
                h = 40 * t.halfProgress / sc;
            }
            drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h, w1, h);
            drawBevel(gc, xx + 20 - halfWidth, yy, w1, h);
            drawBevel(gc, xx + 40 - h, yy + 20 - halfWidth, h, w1);
        } else if (t.isFedFromTop() && t.isFedFromRight() && t.getPhase() == 0) {
            int h = 40 * t.getProgress() / sc;
            // h and h_ start equal, but only h_ is clamped at halfProgress below. The vertical bar
            // keeps growing with the full progress.
            int h_ = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h);
                drawBevel(gc, xx + 40 - h_, yy + 20 - halfWidth, h_, w1);
                gc.fillRect(xx + 20 - halfWidth, yy, w1, h);
                drawBevel(gc, xx + 40 - h_, yy + 20 - halfWidth, h_, w1);
            } else {
                h_ = 40 * t.halfProgress / sc;
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h);
                drawBevel(gc, xx + 40 - h_, yy + 20 - halfWidth, h_, w1);
            }
        } else if (t.isFedFromBottom() && t.isFedFromRight() && t.getPhase() == 0) {
            int h = 40 * t.getProgress() / sc;
            int h_ = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h, w1, h);
                drawBevel(gc, xx + 40 - h_, yy + 20 - halfWidth, h_, w1);
            } else {
                h_ = 40 * t.halfProgress / sc;
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h, w1, h);
                drawBevel(gc, xx + 40 - h_, yy + 20 - halfWidth, h_, w1);
            }
        } else if (t.isFedFromTop() && t.isFedFromBottom() && t.getPhase() == 0) {
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h, w1, h);
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h);
            } else {
                int h1 = 40 * t.halfProgress / sc;
                h = 40 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h1, w1, h1);
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h1);
                drawBevel(gc, xx + 20 - halfWidth, yy + 20 - halfWidth, h, w1);
            }
        } else if (t.isFedFromTop() && t.getPhase() == 0) {
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h);
            } else {
                // h is not clamped here, so the first arm keeps growing past halfProgress while the
                // second starts from 0. With maxProgress 100, halfProgress 50 and progress 75, h is 30 and h1
                // is 10.
                int h1 = 40 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h);
                drawBevel(gc, xx + 20, yy + 20 - halfWidth, h1, w1);
            }
        } else if (t.isFedFromBottom() && t.getPhase() == 0) {
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h, w1, h);
            } else {
                int h1 = 40 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h, w1, h);
                drawBevel(gc, xx + 20, yy + 20 - halfWidth, h1, w1);
            }
        } else if (t.isFedFromRight() && t.getPhase() == 0) {
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 40 - h, yy + 20 - halfWidth, h + 5, w1);
            } else {
                int h1 = 40 * t.halfProgress / sc;
                h = 40 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx + 40 - h1, yy + 20 - halfWidth, h1 + 5, w1);
                // Two bars of length h are drawn, one ending at the midline and one starting
                // there, so the vertical pipe grows both up and down from the centre.
                drawBevel(gc, xx + 20 - halfWidth, yy + 20 - h, w1, h);
                drawBevel(gc, xx + 20 - halfWidth, yy + 20, w1, h);
            }
        } else if (t.isFedFromRight() && t.isFedFromLeft() && t.isFedFromBottom() && t.getPhase() == 1) {
            // This is the three-opening case for phase 1, and it is tested before the pairs below
            // it for the same reason as in phase 0.
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() >= t.halfProgress) {
                h = 40 * t.halfProgress / sc;
            }
            // Adding halfWidth moves the start right by half the pipe width, so this bar ends halfWidth px past
            // the right edge of the tile.
            drawBevel(gc, xx + 40 - h + halfWidth, yy + 20 - halfWidth, h, w1);
            drawBevel(gc, xx, yy + 20 - halfWidth, h, w1);
            drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h, w1, h);
        } else if (t.isFedFromLeft() && t.isFedFromBottom() && t.getPhase() == 1) {
            int h = 40 * t.getProgress() / sc;
            int h_ = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx, yy + 20 - halfWidth, h, w1);
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h_, w1, h_);
            } else {
                h_ = 40 * t.halfProgress / sc;
                drawBevel(gc, xx, yy + 20 - halfWidth, h, w1);
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h_, w1, h_);
            }
        } else if (t.isFedFromRight() && t.isFedFromBottom() && t.getPhase() == 1) {
            int h = 40 * t.getProgress() / sc;
            int h_ = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 40 - h + halfWidth, yy + 20 - halfWidth, h, w1);
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h_, w1, h_);
            } else {
                h_ = 40 * t.halfProgress / sc;
                drawBevel(gc, xx + 40 - h + halfWidth, yy + 20 - halfWidth, h, w1);
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h_, w1, h_);
            }
        } else if (t.isFedFromRight() && t.isFedFromLeft() && t.getPhase() == 1) {
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 40 - h + halfWidth, yy + 20 - halfWidth, h, w1);
                drawBevel(gc, xx, yy + 20 - halfWidth, h, w1);
            } else {
                // This gives the same value as the h computed above. The first two arms keep
                // growing with the full progress after halfProgress.
                h = 40 * t.getProgress() / sc;
                int h1 = 40 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx + 40 - h + halfWidth, yy + 20 - halfWidth, h, w1);
                drawBevel(gc, xx, yy + 20 - halfWidth, h, w1);
                drawBevel(gc, xx + 20 - halfWidth, yy + 20, w1, h1);
            }
        } else if (t.isFedFromLeft() && t.getPhase() == 1) {
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx, yy + 20 - halfWidth, h, w1);
            } else {
                int h1 = 40 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx, yy + 20 - halfWidth, h, w1);
                drawBevel(gc, xx + 20 - halfWidth, yy + 20, w1, h1);
            }
        } else if (t.isFedFromRight() && t.getPhase() == 1) {
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 40 - h, yy + 20 - halfWidth, h + 5, w1);
            } else {
                int h_ = 40 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx + 40 - h, yy + 20 - halfWidth, h + 5, w1);
                drawBevel(gc, xx + 20 - halfWidth, yy + 20, w1, h_);
            }
        } else if (t.isFedFromBottom() && t.getPhase() == 1) {
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                // The + halfWidth shifts the bar down by half the pipe width, so it ends halfWidth px below the
                // bottom edge of the tile.
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h + halfWidth, w1, h);
            } else {
                int h1 = 40 * t.halfProgress / sc;
                h = 40 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h1 + halfWidth, w1, h1);
                // Two bars of length h are drawn, one ending at the midline and one starting
                // there, so the horizontal pipe grows both ways from the centre.
                drawBevel(gc, xx + 20 - h, yy + 20 - halfWidth, h, w1);
                drawBevel(gc, xx + 20, yy + 20 - halfWidth, h, w1);
            }
        } else if (t.isFedFromTop() && t.isFedFromBottom() && t.isFedFromLeft() && t.getPhase() == 2) {
            // This is the three-opening case for phase 2, and it is tested before the two-opening
            // cases of the same phase.
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() >= t.halfProgress) {
                h = 40 * t.halfProgress / sc;
            }
            drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h, w1, h);
            drawBevel(gc, xx + 20 - halfWidth, yy, w1, h);
            drawBevel(gc, xx, yy + 20 - halfWidth, h, w1);
        } else if (t.isFedFromTop() && t.isFedFromLeft() && t.getPhase() == 2) {
            int h = 40 * t.getProgress() / sc;
            int h_ = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h);
                drawBevel(gc, xx, yy + 20 - halfWidth, h_, w1);
            } else {
                h_ = 40 * t.halfProgress / sc;
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h);
                drawBevel(gc, xx, yy + 20 - halfWidth, h_, w1);
            }
        } else if (t.isFedFromBottom() && t.isFedFromLeft() && t.getPhase() == 2) {
            int h = 40 * t.getProgress() / sc;
            int h_ = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h, w1, h);
                drawBevel(gc, xx, yy + 20 - halfWidth, h_, w1);
            } else {
                h_ = 40 * t.halfProgress / sc;
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h, w1, h);
                drawBevel(gc, xx, yy + 20 - halfWidth, h_, w1);
            }
        } else if (t.isFedFromTop() && t.isFedFromBottom() && t.getPhase() == 2) {
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h, w1, h);
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h);
            } else {
                int h1 = 40 * t.halfProgress / sc;
                h = 40 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h1, w1, h1);
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h1);
                drawBevel(gc, xx + 20 - h, yy + 20 - halfWidth, h, w1);
            }
        } else if (t.isFedFromTop() && t.getPhase() == 2) {
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h);
            } else {
                int h1 = 40 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h);
                drawBevel(gc, xx + 20 - h1 + halfWidth - 2, yy + 20 - halfWidth, h1 + 4, w1);
            }
        } else if (t.isFedFromBottom() && t.getPhase() == 2) {
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                // The height of h + 10 makes this bar run 10 px past the bottom edge of the tile.
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h, w1, h + 10);
            } else {
                int h1 = 40 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx + 20 - halfWidth, yy + 40 - h, w1, h + 10);
                drawBevel(gc, xx + 20 - h1, yy + 20 - halfWidth, h1, w1);
            }
        } else if (t.isFedFromLeft() && t.getPhase() == 2) {
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx, yy + 20 - halfWidth, h, w1);
            } else {
                int h1 = 40 * t.halfProgress / sc;
                int hc = 40 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx, yy + 20 - halfWidth, h1, w1);
                drawBevel(gc, xx + 20 - halfWidth, yy + 20 - hc, w1, hc);
                drawBevel(gc, xx + 20 - halfWidth, yy + 20, w1, hc);
            }
        } else if (t.isFedFromRight() && t.isFedFromLeft() && t.isFedFromTop() && t.getPhase() == 3) {
            // This is the three-opening case for phase 3, and it is tested before the two-opening
            // cases of the same phase.
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() >= t.halfProgress) {
                h = 40 * t.halfProgress / sc;
            }
            drawBevel(gc, xx + 40 - h + halfWidth, yy + 20 - halfWidth, h, w1);
            drawBevel(gc, xx, yy + 20 - halfWidth, h, w1);
            drawBevel(gc, xx + 20 - halfWidth, yy, w1, h);
        } else if (t.isFedFromLeft() && t.isFedFromTop() && t.getPhase() == 3) {
            int h = 40 * t.getProgress() / sc;
            int h_ = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx, yy + 20 - halfWidth, h, w1);
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h_);
            } else {
                h_ = 40 * t.halfProgress / sc;
                drawBevel(gc, xx, yy + 20 - halfWidth, h, w1);
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h_);
            }
        } else if (t.isFedFromRight() && t.isFedFromTop() && t.getPhase() == 3) {
            int h = 40 * t.getProgress() / sc;
            int h_ = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 40 - h + halfWidth, yy + 20 - halfWidth, h, w1);
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h_);
            } else {
                h_ = 40 * t.halfProgress / sc;
                drawBevel(gc, xx + 40 - h + halfWidth, yy + 20 - halfWidth, h, w1);
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h_);
            }
        } else if (t.isFedFromRight() && t.isFedFromLeft() && t.getPhase() == 3) {
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 40 - h + halfWidth, yy + 20 - halfWidth, h, w1);
                drawBevel(gc, xx, yy + 20 - halfWidth, h, w1);
            } else {
                h = 40 * t.getProgress() / sc;
                int h1 = 40 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx + 40 - h + halfWidth, yy + 20 - halfWidth, h, w1);
                drawBevel(gc, xx, yy + 20 - halfWidth, h, w1);
                drawBevel(gc, xx + 20 - halfWidth, yy + 20 - h1, w1, h1);
            }
        } else if (t.isFedFromLeft() && t.getPhase() == 3) {
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                // The bar starts 5 px left of the tile edge. In the second half it is also widened
                // by 5 px.
                drawBevel(gc, xx - 5, yy + 20 - halfWidth, h, w1);
            } else {
                int h_ = 40 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx - 5, yy + 20 - halfWidth, h + 5, w1);
                drawBevel(gc, xx + 20 - halfWidth, yy + 20 - h_, w1, h_);
            }
        } else if (t.isFedFromRight() && t.getPhase() == 3) {
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 40 - h, yy + 20 - halfWidth, h + 5, w1);
            } else {
                int h_ = 40 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx + 40 - h, yy + 20 - halfWidth, h + 5, w1);
                drawBevel(gc, xx + 20 - halfWidth, yy + 20 - h_, w1, h_);
            }
        } else if (t.isFedFromTop() && t.getPhase() == 3) {
            int h = 40 * t.getProgress() / sc;
            if (t.getProgress() <= t.halfProgress) {
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h);
            } else {
                int h1 = 40 * t.halfProgress / sc;
                h = 40 * (t.getProgress() - t.halfProgress) / sc;
                drawBevel(gc, xx + 20 - halfWidth, yy, w1, h1);
                // Two bars of length h are drawn, one ending at the midline and one starting
                // there, so the second pipe grows both ways from the centre.
                drawBevel(gc, xx + 20 - h, yy + 20 - halfWidth, h, w1);
                drawBevel(gc, xx + 20, yy + 20 - halfWidth, h, w1);
            }
        }

        // Finished once the progress has reached its maximum
        if (t.getProgress() == t.maxProgress) {
            // This checks for exact equality, so a progress above maxProgress returns false.
            return true;
        }
        return false;
    }

    // Draws a three-tone bar: horizontal when the height is 6, vertical otherwise.
    private void drawBevel(Graphics g, int x, int y, int w, int h) {
        // A height of exactly 6 selects the horizontal bar. Each colour band is inset one pixel
        // more, so with y = 10 the rows are 10-15 in colour 0, 11-14 in colour 1 and 12-13 in
        // colour 2.
        if (h == 6) {
            g.setColor(this.bevelRed[0], this.bevelGreen[0], this.bevelBlue[0]);
            g.fillRect(x, y, w, 6);
            g.setColor(this.bevelRed[1], this.bevelGreen[1], this.bevelBlue[1]);
            g.fillRect(x, y + 1, w, 4);
            g.setColor(this.bevelRed[2], this.bevelGreen[2], this.bevelBlue[2]);
            g.fillRect(x, y + 2, w, 2);
            return;
        }
        // The vertical bar is always 6 pixels wide; w is ignored here.
        g.setColor(this.bevelRed[0], this.bevelGreen[0], this.bevelBlue[0]);
        g.fillRect(x, y, 6, h);
        g.setColor(this.bevelRed[1], this.bevelGreen[1], this.bevelBlue[1]);
        g.fillRect(x + 1, y, 4, h);
        g.setColor(this.bevelRed[2], this.bevelGreen[2], this.bevelBlue[2]);
        g.fillRect(x + 2, y, 2, h);
    }

    static void initResources(CircuitCanvas canvas) {
        // One try covers all five images, so if one fails the images after it stay null. Loading
        // then carries on with the fonts.
        try {
            canvas.enableSoundImage = Image.createImage("/enable_sound.png");
            canvas.yesImage = Image.createImage("/button_yes.png");
            canvas.noImage = Image.createImage("/button_no.png");
            canvas.yesSelectedImage = Image.createImage("/button_yes_selected.png");
            canvas.noSelectedImage = Image.createImage("/button_no_selected.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The fonts are built only while textFont is still null, so a later call reuses them.
        if (canvas.textFont == null) {
            canvas.shadowFont = new BitmapFont(
                FontData.readResource("/fontstripfocus.GT"),
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!(),.-'|/=%#$~+<>?:;[]{}@^_0123456789*&",
                true
            );
            canvas.textFont = new BitmapFont(
                FontData.readResource("/fontstrip.GT"), "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!(),.-'|/=%#$~+<>?:;[]{}@^_0123456789*&", true
            );
            canvas.bodyFont = new BitmapFont(
                FontData.readResource("/smallfontstrip.GT"),
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!(),.-'|/=%#$~+<>?:;[]{}@^_0123456789*&",
                true
            );
            canvas.bodyFont.widenGap(1);
        }

        // Each archive is loaded before its GlyphTable is built, because the frame lookups below
        // go through these tables.
        canvas.textArchive = new FontData();
        canvas.textArchive.load(FontData.readResource("/text.GT"), true);
        canvas.textSprites = new GlyphTable(canvas.textArchive);
        canvas.frameArchive = new FontData();
        canvas.frameArchive.load(FontData.readResource("/framegt.GT"), true);
        canvas.frameSprites = new GlyphTable(canvas.frameArchive);
        canvas.treasureArchive = new FontData();
        canvas.treasureArchive.load(FontData.readResource("/treasure.GT"), true);
        canvas.treasureSprites = new GlyphTable(canvas.treasureArchive);
        canvas.handArchive = new FontData();
        canvas.handArchive.load(FontData.readResource("/handgt.GT"), true);
        canvas.handSprites = new GlyphTable(canvas.handArchive);
        canvas.backgroundArchive = new FontData();
        canvas.backgroundArchive.load(FontData.readResource("/bg.GT"), true);
        canvas.backgroundSprites = new GlyphTable(canvas.backgroundArchive);
        canvas.menuArchive = new FontData();
        canvas.menuArchive.load(FontData.readResource("/menugt.GT"), true);
        canvas.menuSprites = new GlyphTable(canvas.menuArchive);
        // These three archives are only created here, not loaded.
        canvas.sourceArchive = new FontData();
        canvas.destTiles = new FontData();
        canvas.focusTiles = new FontData();
        // The first entry starts set in both grids.
        canvas.storyUnlocked = new CellMask(50, "1");
        canvas.storyUnlocked.set(0, true);
        canvas.timeHuntUnlocked = new CellMask(31, "2");
        canvas.timeHuntUnlocked.set(0, true);
        canvas.progress = new CellMask(3, "3");
        canvas.achievementFlags = new CellMask(2, "4");
        canvas.getWidth();
        canvas.getHeight();
        canvas.exitRequested = false;
        canvas.dialogOpen = true;
        canvas.isLoading = false;
        GameConfig.subState = 7;
        canvas.tapPending = false;
        canvas.actionLatched = false;
        canvas.cellConfirmed = false;
        canvas.targetCount = 0;
        canvas.connectedCount = 0;
        canvas.tappedRow = 0;
        canvas.tappedColumn = 0;
        canvas.traceRequested = true;
        canvas.fadeOut = false;
        // These reads must follow the loads above. The frame and menu metrics in GameConfig come
        // from fixed table entries 0, 1, 7, 8 and 28.
        int frameIndex = canvas.frameSprites.getGlyph(0).getFrameId();
        int height = canvas.frameArchive.frameHeight(frameIndex);
        GameConfig.frameTopHeight = height;
        frameIndex = canvas.frameSprites.getGlyph(1).getFrameId();
        int width = canvas.frameArchive.frameWidth(frameIndex);
        GameConfig.frameSideWidth = width;
        frameIndex = canvas.frameSprites.getGlyph(7).getFrameId();
        height = canvas.frameArchive.frameHeight(frameIndex);
        width = canvas.frameArchive.frameWidth(frameIndex);
        // Corner size is the frame size plus 15; a 20x20 frame gives 35x35.
        GameConfig.cornerWidth = width + 15;
        GameConfig.cornerHeight = height + 15;
        frameIndex = canvas.menuSprites.getGlyph(8).getFrameId();
        height = canvas.menuArchive.frameHeight(frameIndex);
        width = canvas.menuArchive.frameWidth(frameIndex);
        GameConfig.menuItemWidth = width;
        GameConfig.menuItemHeight = height;
        frameIndex = canvas.menuSprites.getGlyph(28).getFrameId();
        height = canvas.menuArchive.frameHeight(frameIndex);
        width = canvas.menuArchive.frameWidth(frameIndex);
        // The button gets 5 pixels of padding; a 40x16 frame gives 45x21.
        GameConfig.buttonWidth = width + 5;
        GameConfig.buttonHeight = height + 5;

        // Shift each treasure position by half its frame size so it marks the frame's centre.
        for (int i = 0; i < GameConfig.treasureFrames.length; i++) {
            // cardFrames has 5 slots, so treasureFrames must have at most 5 entries and
            // treasurePositions needs as many rows. The positions are changed in place, so each
            // call shifts them again. treasureFrameWidth and treasureFrameHeight only hold the frame width and height
            // here.
            canvas.cardFrames[i] = canvas.treasureSprites.getGlyph(GameConfig.treasureFrames[i]).getFrameId();
            canvas.treasureFrameWidth = canvas.treasureArchive.frameWidth(canvas.cardFrames[i]);
            canvas.treasureFrameHeight = canvas.treasureArchive.frameHeight(canvas.cardFrames[i]);
            // With a width of 25, x moves by 12; the shift rounds down.
            GameConfig.treasurePositions[i][0] = GameConfig.treasurePositions[i][0] + (canvas.treasureFrameWidth >> 1);
            GameConfig.treasurePositions[i][1] = GameConfig.treasurePositions[i][1] + (canvas.treasureFrameHeight >> 1);
        }

        canvas.popupCloseTop = new AnimatedSprite(canvas.menuArchive, 14);
        canvas.popupCloseBottom = new AnimatedSprite(canvas.menuArchive, 14);
        canvas.popupOpenTop = new AnimatedSprite(canvas.menuArchive, 18);
        canvas.popupOpenBottom = new AnimatedSprite(canvas.menuArchive, 18);
        // This comes after the last frame-size query on treasureArchive.
        canvas.treasureArchive.dropImages();
        canvas.filledCount = 0;
        // The ready flag is set last, only once every step above has finished.
        canvas.isReady = true;
    }

    static void resetGame(CircuitCanvas canvas) {
        canvas.loadLevel();
    }
}
