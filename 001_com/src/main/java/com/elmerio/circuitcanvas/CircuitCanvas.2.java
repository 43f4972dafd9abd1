package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.elmerio.promotion.PromotionCanvas;

import unnamed.AnimatedSprite;
import unnamed.BitmapFont;
import unnamed.CellMask;
import unnamed.FontData;
import unnamed.GameClock;
import unnamed.GameConfig;
import unnamed.GlyphTable;
import unnamed.SoundPlayer;
import unnamed.Tetromino;
import unnamed.TextTable;

/**
 * One canvas paints every screen, chosen by GameConfig.screenState. paint itself also advances
 * state, timers and slides, so a change made here shows on the next repaint.
 */
public final class CircuitCanvas extends Canvas implements Runnable {
  boolean inputLocked;
  private boolean scrolling;
  private boolean selectPressed;
  private boolean started;
  /**
   * Shared by all instances. Sound calls run only when it is 1, except soundPlayer.pause(0) on
   * resume, replay and tutorial return.
   */
  private static byte soundEnabled;
  private SoundPlayer soundPlayer;
  private SoundPlayer effectPlayer;
  private boolean dirty2;
  private byte stage = 1;
  boolean useAltGrid;
  private boolean canStart;
  private int blinkTimer;
  private boolean allowExtra;
  private boolean animating2;
  private boolean confirmPending;
  private int collectedCount;
  private boolean paused;
  private boolean hintShown;
  private boolean backPressed;
  private int cellWidth;
  private int slideFrames;
  private byte currentLevelIndex;
  private int animStep;
  private int elapsed;
  private FontData titleSprite;
  private GlyphTable hudSprites;
  private FontData boardBackground;
  private GlyphTable boardBackgroundOverlay;
  private FontData menuSprite;
  private GlyphTable treasureSprites;
  private FontData handArchive;
  private GlyphTable handSprites;
  private BitmapFont textFont;
  private BitmapFont shadowFont;
  private BitmapFont bodyFont;
  private FontData buttonMetrics;
  private GlyphTable menuSprites;
  private FontData arrowSprite;
  private FontData destTiles;
  private FontData batterySprite;
  private FontData boardSprite;
  private GlyphTable focusSprites;
  private AnimatedSprite cardSprites;
  private AnimatedSprite iconSprites;
  private AnimatedSprite buttonSprites;
  private AnimatedSprite backButtons;
  private long deadline;
  private Image splashImage;
  private Image fadeImage;
  private Image enableSoundImage;
  private Image boardImage;
  private Image backgroundImage;
  private Image panelImage;
  private Image bannerImage;
  int levelIndex;
  private int cursorRow;
  private int cursorCol;
  private boolean dialogOpen;
  private boolean cellSelected;
  boolean actionLatched;
  boolean cellTouched;
  private boolean inMenu;
  private boolean drawRequested;
  private Tetromino[][] grid;
  private int gridRows;
  private int cursorX;
  private int cursorCol2;
  private int cursorColumn;
  CellMask baseGrid;
  CellMask altGrid;
  private CellMask achievementFlags;
  private boolean altScoring;
  private boolean levelSolved;
  /**
   * Main-menu label positions, rewritten on every paint of state 3. actionButtons holds the
   * pause-menu rows.
   */
  private int[][] buttonPositions = new int[4][2];
  private int[][] actionButtons = new int[4][2];
  /**
   * arrowEnabled indexes Play, Store, Info, Exit; buttonClicked indexes Resume, Replay, Levels,
   * Home.
   */
  private boolean[] arrowEnabled = {false, false, false, false};
  private boolean[] buttonClicked = {false, false, false, false};
  private boolean reloadLevel;
  private boolean menuActive;
  public boolean anyLit;
  private MIDlet midlet;
  private byte hintCount;
  private byte cellIndex;
  private byte animFrame;
  private PromotionCanvas promotion;
  private boolean isReady;
  private int creditsScroll;
  private int[] levelStars = new int[5];
  /**
   * Used only as frame numbers for cleared card slots on the treasure screen, one per slot.
   */
  private static int[] levelTimeLimits = {47, 47, 51, 51, 55};
  private boolean canAdvance;
  private boolean bonusUnlocked;
  private long startTime;
  private long elapsedTime;
  private long accumulatedMillis;
  private long currentClock;
  private boolean lowTimeWarned;
  private GameClock clock;
  private boolean loaded = true;
  private int menuTimer;
  private boolean isZoneComplete;
  private boolean choiceLocked;

  protected final void paint(Graphics graphics) {
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    // When loaded is false, the frame is only the white fill.
    if (loaded) {
      if (!inputLocked) {
        switch ((int) GameConfig.screenState) {
          case 1: {
            // Each case records the state it painted in stage before drawing.
            stage = GameConfig.screenState;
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
            stage = GameConfig.screenState;
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.drawImage(fadeImage, 0, 0, 0);
            // After the fade deadline, the intro images are set to null. Any state that draws them
            // afterwards must load them again first.
            if (deadline < System.currentTimeMillis()) {
              GameConfig.screenState = 3;
              enableSoundImage = null;
              boardImage = null;
              panelImage = null;
              backgroundImage = null;
              bannerImage = null;
              fadeImage = null;
              return;
            }
            return;
          }
          case 3: {
            stage = GameConfig.screenState;
            {
              Graphics gfx = graphics;
              CircuitCanvas canvas = this;
              paintGems(gfx);
              // Layout only runs if the state is still 3 after paintGems.
              if (GameConfig.screenState == 3) {
                int boardW = canvas.boardBackground.frameWidth(canvas.boardBackgroundOverlay.getGlyph(1).getGlyphs());
                int boardH = canvas.boardBackground.frameHeight(canvas.boardBackgroundOverlay.getGlyph(0).getGlyphs());
                int leftX = boardW + 75;
                int lineH = canvas.textFont.getLineHeight();
                int idx5 = canvas.menuSprites.getGlyph(5).getGlyphs();
                int h5 = canvas.buttonMetrics.frameHeight(idx5);
                canvas.menuSprites.getGlyph(5).draw(gfx, (canvas.getWidth() >> 1) - canvas.animStep, boardH + (h5 >> 1), 0, false);
                int idx19 = canvas.menuSprites.getGlyph(19).getGlyphs();
                int w19 = canvas.buttonMetrics.frameWidth(idx19);
                int h19 = canvas.buttonMetrics.frameHeight(idx19);
                canvas.menuSprites.getGlyph(19).draw(gfx, (boardW + (w19 >> 1) - canvas.animStep), boardH + (h19 >> 1), 0, false);
                canvas.menuSprites.getGlyph(20).draw(gfx, canvas.getWidth() - boardW - (w19 >> 1) + canvas.animStep, boardH + (h19 >> 1), 0, false);
                // First row centre is 57 px below the header, and the second row is 114 px lower.
                // lastRowY ends 57 px under the last row centre, where glyphs 16/17 go. Example:
                // boardH 40, h5 30 gives rows at 127 and 241, and lastRowY 298.
                int rowY = boardH + h5 + 57;
                int lastRowY = 0;
                for (int row = 0; row < 2; row++) {
                  canvas.menuSprites.getGlyph(15).draw(gfx, leftX - canvas.animStep, rowY + row * 114, 0, false);
                  canvas.menuSprites.getGlyph(1).draw(gfx, canvas.getWidth() - boardW - 75 + canvas.animStep, rowY + row * 114, 0, false);
                  switch (row) {
                    case 0: {
                      // buttonPositions keeps each label's x,y as drawn this frame. The Play/Info
                      // column moves left with animStep; the Store/Exit column moves right. Each
                      // label sits 28 px above or below its row centre, raised by half a line plus
                      // 3. Example: rowY 127, lineH 20 puts Play at y 86 and Store at 142.
                      canvas.buttonPositions[0][0] = (canvas.getWidth() >> 1) - canvas.animStep;
                      canvas.buttonPositions[0][1] = rowY - 28 - (lineH >> 1) - 3;
                      canvas.textFont.drawString(gfx, "Play", canvas.buttonPositions[0][0], canvas.buttonPositions[0][1], Graphics.HCENTER);
                      canvas.buttonPositions[1][0] = (canvas.getWidth() >> 1) + canvas.animStep;
                      canvas.buttonPositions[1][1] = rowY + 28 - (lineH >> 1) - 3;
                      canvas.textFont.drawString(gfx, "Store", canvas.buttonPositions[1][0], canvas.buttonPositions[1][1], Graphics.HCENTER);
                      break;
                    }
                    default: {
                      canvas.buttonPositions[2][0] = (canvas.getWidth() >> 1) - canvas.animStep;
                      canvas.buttonPositions[2][1] = rowY + 114 - 28 - (lineH >> 1) - 3;
                      canvas.textFont.drawString(gfx, "Info", canvas.buttonPositions[2][0], canvas.buttonPositions[2][1], Graphics.HCENTER);
                      canvas.buttonPositions[3][0] = (canvas.getWidth() >> 1) + canvas.animStep;
                      canvas.buttonPositions[3][1] = rowY + 114 + 28 - (lineH >> 1) - 3;
                      canvas.textFont.drawString(gfx, "Exit", canvas.buttonPositions[3][0], canvas.buttonPositions[3][1], Graphics.HCENTER);
                    }
                  }
                  lastRowY = rowY + row * 114 + 57;
                }
                // With altScoring, every entry flagged in arrowEnabled gets the shadow text.
                // Otherwise (340) only the hintCount entry does, and a hintCount outside 0..3
                // highlights nothing.
                if (canvas.altScoring) {
                  for (int row = 0; row < canvas.arrowEnabled.length; row++)
                    if (canvas.arrowEnabled[row]) {
                      switch (row) {
                        case 0: {
                          canvas.shadowFont.drawString(gfx, "Play", canvas.buttonPositions[row][0], canvas.buttonPositions[row][1], Graphics.HCENTER);
                          break;
                        }
                        case 1: {
                          canvas.shadowFont.drawString(gfx, "Store", canvas.buttonPositions[row][0], canvas.buttonPositions[row][1], Graphics.HCENTER);
                          break;
                        }
                        case 2: {
                          canvas.shadowFont.drawString(gfx, "Info", canvas.buttonPositions[row][0], canvas.buttonPositions[row][1], Graphics.HCENTER);
                          break;
                        }
                        case 3: {
                          canvas.shadowFont.drawString(gfx, "Exit", canvas.buttonPositions[row][0], canvas.buttonPositions[row][1], Graphics.HCENTER);
                          break;
                        }
                      }
                    }
                }
                int idx16 = canvas.menuSprites.getGlyph(16).getGlyphs();
                int w16 = canvas.buttonMetrics.frameWidth(idx16);
                int h16 = canvas.buttonMetrics.frameHeight(idx16);
                canvas.menuSprites.getGlyph(16).draw(gfx, (boardW + (w16 >> 1) - canvas.animStep), lastRowY + (h16 >> 1), 0, false);
                int idx17 = canvas.menuSprites.getGlyph(17).getGlyphs();
                int w17 = canvas.buttonMetrics.frameWidth(idx17);
                int h17 = canvas.buttonMetrics.frameHeight(idx17);
                canvas.menuSprites.getGlyph(17).draw(gfx, canvas.getWidth() - boardW - (w17 >> 1) + canvas.animStep, lastRowY + (h17 >> 1), 0, false);
                // slide the menu out; once it is off-screen, act on the chosen button
                if (!canvas.menuActive) {
                  // Slide-out: elapsed grows by one each frame and is added to animStep. The
                  // offset therefore runs 1, 3, 6, 10 … and the menu accelerates away. Chosen
                  // actions wait until the Play label's x is left of -boardW.
                  if (canvas.buttonPositions[0][0] > -boardW && canvas.reloadLevel) {
                    if (canvas.reloadLevel)
                      canvas.elapsed++;
                    canvas.animStep += canvas.elapsed;
                  }
                  if (canvas.buttonPositions[0][0] < -boardW)
                    for (int row = 0; row < canvas.arrowEnabled.length; row++)
                      if (canvas.arrowEnabled[row]) {
                        switch((int) row) {
                          case 0: {
                            canvas.dialogOpen = false;
                            canvas.reloadLevel = false;
                            // Every button sets menuActive and zeroes elapsed. When state 3 is
                            // painted again, the menu then slides back in from the current
                            // animStep.
                            canvas.menuActive = true;
                            canvas.elapsed = 0;
                            if (CircuitCanvas.soundEnabled == 1) {
                              canvas.soundPlayer.reset(1);
                              canvas.soundPlayer.play(1);
                            }
                            GameConfig.screenState = 9;
                            GameConfig.slideTarget = -canvas.getWidth();
                            canvas.scrolling = true;
                            canvas.slideFrames = 4;
                            canvas.hintCount = 0;
                          }
                          break;
                          case 1: {
                            canvas.dialogOpen = false;
                            canvas.reloadLevel = false;
                            canvas.menuActive = true;
                            canvas.elapsed = 0;
                            canvas.hintCount = 0;
                            if (CircuitCanvas.soundEnabled == 1) {
                              canvas.soundPlayer.reset(1);
                              canvas.soundPlayer.play(1);
                            }
                            if (canvas.promotion == null) {
                              canvas.promotion = new PromotionCanvas(canvas.midlet);
                              canvas.promotion.setAccentColor(15900209);
                              canvas.promotion.setHighlightColor(9328142);
                              canvas.dirty2 = true;
                            }
                            // Store opens the promotion, then this paint call sleeps 1.5 s before
                            // hideNotify. screenState stays 3. The PromotionCanvas is built once
                            // and reused, and its colours are set only at creation.
                            canvas.promotion.openPromotion(canvas, canvas.midlet, "Camera", "English", "3", "135");
                            try {
                              Thread.sleep(1500L);
                            } catch (Exception ex) {
                              ex.printStackTrace();
                            }
                            canvas.hideNotify();
                          }
                          break;
                          case 2: {
                            canvas.dialogOpen = false;
                            canvas.reloadLevel = false;
                            canvas.menuActive = true;
                            canvas.elapsed = 0;
                            canvas.hintCount = 0;
                            if (CircuitCanvas.soundEnabled == 1) {
                              canvas.soundPlayer.reset(1);
                              canvas.soundPlayer.play(1);
                            }
                            GameConfig.screenState = 11;
                            GameConfig.slideTarget = -canvas.getWidth();
                            canvas.scrolling = true;
                            canvas.slideFrames = 4;
                          }
                          break;
                          case 3: {
                            canvas.dialogOpen = false;
                            canvas.reloadLevel = false;
                            canvas.menuActive = true;
                            canvas.elapsed = 0;
                            canvas.hintCount = 0;
                            if (CircuitCanvas.soundEnabled == 1) {
                              canvas.soundPlayer.reset(1);
                              canvas.soundPlayer.play(1);
                            }
                            GameConfig.screenState = 13;
                            GameConfig.slideTarget = -canvas.getWidth();
                            canvas.scrolling = true;
                            canvas.slideFrames = 4;
                          }
                        }
                        // Each handled flag is cleared, so its action runs only once.
                        canvas.arrowEnabled[row] = false;
                      }
                } else if (canvas.animStep > 0) {
                  canvas.elapsed++;
                  canvas.animStep -= canvas.elapsed;
                } else {
                  // dirty2 holds sound 2 back until the menu has fully settled. It is set by the
                  // Store arm and by the exit confirm, so each return plays the sound once.
                  if (canvas.dirty2) {
                    if (CircuitCanvas.soundEnabled == 1) {
                      canvas.soundPlayer.reset(2);
                      canvas.soundPlayer.play(2);
                    }
                    canvas.dirty2 = false;
                  }
                  canvas.animStep = 0;
                  canvas.elapsed = 0;
                }
              }
              if (!altScoring)
                switch (hintCount) {
                  case 0: {
                    shadowFont.drawString(graphics, "Play", buttonPositions[hintCount][0], buttonPositions[hintCount][1], Graphics.HCENTER);
                    break;
                  }
                  case 1: {
                    shadowFont.drawString(graphics, "Store", buttonPositions[hintCount][0], buttonPositions[hintCount][1], Graphics.HCENTER);
                    break;
                  }
                  case 2: {
                    shadowFont.drawString(graphics, "Info", buttonPositions[hintCount][0], buttonPositions[hintCount][1], Graphics.HCENTER);
                    break;
                  }
                  case 3: {
                    shadowFont.drawString(graphics, "Exit", buttonPositions[hintCount][0], buttonPositions[hintCount][1], Graphics.HCENTER);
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
            stage = GameConfig.screenState;
            paintGems(graphics);
            paintBoard(graphics);
            paintBorder(graphics);
            paintControlIcons(graphics);
            return;
          }
          case 5: {
            stage = GameConfig.screenState;
            {
              Graphics gfx = graphics;
              CircuitCanvas canvas = this;
              paintGems(gfx);
              if (!canvas.inMenu) {
                int titleY = GameConfig.topMargin;
                int sIdx = canvas.menuSprites.getGlyph(9).getGlyphs();
                int y1 = titleY + (canvas.buttonMetrics.frameHeight(sIdx) >> 1);
                canvas.menuSprites.getGlyph(9).draw(gfx, canvas.getWidth() >> 1, y1, 0, false);
                int y2 = y1 + (canvas.buttonMetrics.frameHeight(sIdx) >> 1) + (canvas.buttonMetrics.frameHeight(canvas.menuSprites.getGlyph(10).getGlyphs()) >> 1);
                canvas.menuSprites.getGlyph(10).draw(gfx, canvas.getWidth() >> 1, y2, 0, false);
                int idx8 = canvas.menuSprites.getGlyph(8).getGlyphs();
                int rowH = canvas.buttonMetrics.frameHeight(idx8);
                // Four pause rows are spaced 1.5 row heights apart, starting half of five row
                // heights above centre. Example: height 320, rowH 40 gives rows at 60, 120, 180
                // and 240.
                int firstY = (canvas.getHeight() >> 1) - (rowH * 5 >> 1);
                for (int row = 0; row < 4; row++) {
                  canvas.actionButtons[row][0] = canvas.getWidth() >> 1;
                  canvas.actionButtons[row][1] = firstY + row * (rowH * 3 >> 1);
                  canvas.menuSprites.getGlyph(8).draw(gfx, canvas.actionButtons[row][0], canvas.actionButtons[row][1], 0, false);
                  int btnH = canvas.textFont.getLineHeight();
                  switch (row) {
                    case 0: {
                      canvas.textFont.drawString(gfx, "Resume", canvas.actionButtons[row][0], canvas.actionButtons[row][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                      if (canvas.buttonClicked[row] && canvas.altScoring)
                        canvas.shadowFont.drawString(gfx, "Resume", canvas.actionButtons[row][0], canvas.actionButtons[row][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                      break;
                    }
                    case 1: {
                      canvas.textFont.drawString(gfx, "Replay", canvas.actionButtons[row][0], canvas.actionButtons[row][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                      if (canvas.buttonClicked[row] && canvas.altScoring)
                        canvas.shadowFont.drawString(gfx, "Replay", canvas.actionButtons[row][0], canvas.actionButtons[row][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                      break;
                    }
                    case 2: {
                      canvas.textFont.drawString(gfx, "Levels", canvas.actionButtons[row][0], canvas.actionButtons[row][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                      if (canvas.buttonClicked[row] && canvas.altScoring)
                        canvas.shadowFont.drawString(gfx, "Levels", canvas.actionButtons[row][0], canvas.actionButtons[row][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                      break;
                    }
                    case 3: {
                      canvas.textFont.drawString(gfx, "Home", canvas.actionButtons[row][0], canvas.actionButtons[row][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                      if (canvas.buttonClicked[row] && canvas.altScoring)
                        canvas.shadowFont.drawString(gfx, "Home", canvas.actionButtons[row][0], canvas.actionButtons[row][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                      break;
                    }
                  }
                  // Without altScoring, the highlighted pause row is the one at index animFrame.
                  if (!canvas.altScoring)
                    switch (canvas.animFrame) {
                      case 0: {
                        canvas.shadowFont.drawString(gfx, "Resume", canvas.actionButtons[canvas.animFrame][0], canvas.actionButtons[canvas.animFrame][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                        break;
                      }
                      case 1: {
                        canvas.shadowFont.drawString(gfx, "Replay", canvas.actionButtons[canvas.animFrame][0], canvas.actionButtons[canvas.animFrame][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                        break;
                      }
                      case 2: {
                        canvas.shadowFont.drawString(gfx, "Levels", canvas.actionButtons[canvas.animFrame][0], canvas.actionButtons[canvas.animFrame][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                        break;
                      }
                      case 3: {
                        canvas.shadowFont.drawString(gfx, "Home", canvas.actionButtons[canvas.animFrame][0], canvas.actionButtons[canvas.animFrame][1] - (btnH >> 1) - 3, Graphics.HCENTER);
                        break;
                      }
                    }
                }
              } else {
                // This branch is entered with inMenu true. The action loop below therefore fires
                // only after paintTransition clears both inMenu and drawRequested during this same
                // call.
                if (!canvas.inputLocked)
                  canvas.paintTransition(gfx, canvas.drawRequested);
                if (!canvas.drawRequested && !canvas.inMenu)
                  for (int idx = 0; idx < canvas.buttonClicked.length; idx++)
                    if (canvas.buttonClicked[idx]) {
                      switch((int) idx) {
                        case 0: {
                          canvas.clock.update();
                          canvas.buttonMetrics.reset();
                          if (!canvas.altScoring) {
                            // Resume rebases elapsedTime so the countdown at 664 carries on from
                            // accumulatedMillis. Combined with that formula, the shown time equals
                            // accumulatedMillis minus the seconds since this resume. Example:
                            // limit 60, clock at 25 s, accumulatedMillis 40 gives elapsedTime 40 -
                            // (60 - 25) = 5. At clock 30 the display is 60 - 30 + 5 = 35, which is
                            // 40 - 5. Every value here is in seconds (minutes * 60 + seconds),
                            // whatever the field names say. TimeTable is indexed by levelIndex -
                            // 1, so levelIndex is 1-based.
                            if (canvas.useAltGrid)
                              canvas.elapsedTime = canvas.accumulatedMillis - (TimeTable.normal[canvas.levelIndex - 1] - (canvas.clock.seconds + canvas.clock.minutes * 60));
                          } else if (canvas.useAltGrid)
                            canvas.elapsedTime = canvas.accumulatedMillis - (TimeTable.alt[canvas.levelIndex - 1] - (canvas.clock.seconds + canvas.clock.minutes * 60));
                          if ((int) canvas.startTime <= 10 && canvas.useAltGrid && CircuitCanvas.soundEnabled == 1)
                            canvas.lowTimeWarned = false;
                          GameConfig.screenState = 6;
                          canvas.soundPlayer.pause(0);
                          canvas.buttonClicked[idx] = false;
                        }
                        break;
                        case 1: {
                          canvas.buttonMetrics.reset();
                          canvas.buttonClicked[idx] = false;
                          // Replay returns to play only when actionLatched is unset. The latch is
                          // cleared either way.
                          if (!canvas.actionLatched)
                            GameConfig.screenState = 6;
                          canvas.soundPlayer.pause(0);
                          canvas.actionLatched = false;
                        }
                        break;
                        case 2: {
                          canvas.boardSprite.reset();
                          canvas.destTiles.reset();
                          canvas.batterySprite.reset();
                          canvas.arrowSprite.reset();
                          // Levels resets the board sprites, returns to state 4 and restarts
                          // cellIndex at 0.
                          GameConfig.screenState = 4;
                          canvas.cellIndex = 0;
                          canvas.buttonClicked[idx] = false;
                        }
                      }
                      canvas.animFrame = 0;
                    }
              }
              paintBorder(graphics);
              paintControlIcons(graphics);
              return;
            }
          }
          case 6: {
            stage = GameConfig.screenState;
            paintGems(graphics);
            drawFrame(graphics);
            if (!altScoring)
              focusSprites.getGlyph(0).draw(graphics, grid[cursorCol2][cursorColumn].getScreenX() + 20, grid[cursorCol2][cursorColumn].getScreenY() + 20, 0, false);
            if (canStart) {
              int handH0 = handArchive.frameHeight(handSprites.getGlyph(0).getGlyphs());
              int handH1 = handArchive.frameHeight(handSprites.getGlyph(1).getGlyphs());
              // Tutorial hand. The first of cells [4][1], [4][2], [4][3] still needing work gets
              // the hand and the cursor. For [4][1] that means a rotation other than 0; for the
              // others, connections other than 0. blinkTimer 1..10 shows hand glyph 0 and 11..15
              // the press pose (glyphs 2 and 1). At 16 a tap on that cell is simulated and the
              // count restarts.
              if (grid[4][1].getRotation() != 0) {
                cursorCol2 = 4;
                cursorColumn = 1;
                blinkTimer++;
                if (blinkTimer > 10) {
                  handSprites.getGlyph(2).draw(graphics, grid[4][1].getScreenX() + 20, grid[4][1].getScreenY() + 20, 0, false);
                  handSprites.getGlyph(1).draw(graphics, grid[4][1].getScreenX() + 20, grid[4][1].getScreenY() + 20 + (handH1 >> 1), 0, false);
                  if (blinkTimer > 15) {
                    cursorRow = 4;
                    cursorCol = 1;
                    cellSelected = true;
                    cellTouched = true;
                    blinkTimer = 0;
                  }
                } else handSprites.getGlyph(0).draw(graphics, grid[4][1].getScreenX() + 20, grid[4][1].getScreenY() + 20 + (handH0 >> 1), 0, false);
              } else if (grid[4][2].getConnections() != 0) {
                cursorCol2 = 4;
                cursorColumn = 2;
                blinkTimer++;
                if (blinkTimer > 10) {
                  handSprites.getGlyph(2).draw(graphics, grid[4][2].getScreenX() + 20, grid[4][2].getScreenY() + 20, 0, false);
                  handSprites.getGlyph(1).draw(graphics, grid[4][2].getScreenX() + 20, grid[4][2].getScreenY() + 20 + (handH1 >> 1), 0, false);
                  if (blinkTimer > 15) {
                    cursorRow = 4;
                    cursorCol = 2;
                    cellSelected = true;
                    cellTouched = true;
                    blinkTimer = 0;
                  }
                } else handSprites.getGlyph(0).draw(graphics, grid[4][2].getScreenX() + 20, grid[4][2].getScreenY() + 20 + (handH0 >> 1), 0, false);
              } else if (grid[4][3].getConnections() != 0) {
                cursorCol2 = 4;
                cursorColumn = 3;
                blinkTimer++;
                if (blinkTimer > 10) {
                  handSprites.getGlyph(2).draw(graphics, grid[4][3].getScreenX() + 20, grid[4][3].getScreenY() + 20, 0, false);
                  handSprites.getGlyph(1).draw(graphics, grid[4][3].getScreenX() + 20, grid[4][3].getScreenY() + 20 + (handH1 >> 1), 0, false);
                  if (blinkTimer > 15) {
                    cursorRow = 4;
                    cursorCol = 3;
                    cellSelected = true;
                    cellTouched = true;
                    blinkTimer = 0;
                  }
                } else handSprites.getGlyph(0).draw(graphics, grid[4][3].getScreenX() + 20, grid[4][3].getScreenY() + 20 + (handH0 >> 1), 0, false);
              }
            }
            if (levelSolved) {
              if (anyLit) {
                anyLit = false;
                resetLevel(graphics, true);
              }
              drawCells(graphics, true);
              // Results wait until collectedCount matches cursorX and menuTimer is past 20.
              // collectedCount is zeroed on every match, and menuTimer counts matching frames. The
              // first transition therefore happens on the 22nd matching frame, which keeps the
              // solved board on screen for a while.
              if (collectedCount == cursorX) {
                collectedCount = 0;
                if (menuTimer > 20) {
                  // In the tutorial, a solved board goes back to play (state 6) instead of
                  // results.
                  if (!canStart) {
                    CellMask mask;
                    int limit;
                    if (useAltGrid) {
                      mask = altGrid;
                      limit = 30;
                    } else {
                      mask = baseGrid;
                      limit = 50;
                    }
                    // The results screen needs the menu sheet again. menugt.GT is loaded into a
                    // new FontData, and every sprite built on buttonMetrics is rebuilt against it.
                    // The timeout path at 670 does the same.
                    inMenu = true;
                    drawRequested = true;
                    arrowSprite.reset();
                    boardSprite.reset();
                    destTiles.reset();
                    batterySprite.reset();
                    buttonMetrics = new FontData();
                    buttonMetrics.load(FontData.readResource("/menugt.GT"), true);
                    menuSprites = new GlyphTable(buttonMetrics);
                    cardSprites = new AnimatedSprite(buttonMetrics, 14);
                    iconSprites = new AnimatedSprite(buttonMetrics, 14);
                    buttonSprites = new AnimatedSprite(buttonMetrics, 18);
                    backButtons = new AnimatedSprite(buttonMetrics, 18);
                    allowExtra = true;
                    isZoneComplete = false;
                    // isZoneComplete must be read before the mask bit is set at 594. If the order
                    // were swapped, every clear would look like a repeat. Levels from 50 up are
                    // not tracked in the mask. Instead, altGrid bit 30 marks the first clear,
                    // together with achievementFlags bit 0.
                    if (levelIndex < 50) {
                      if (!mask.isSet(levelIndex))
                        isZoneComplete = true;
                    } else if (!altGrid.isSet(30)) {
                      achievementFlags.set(0, true);
                      isZoneComplete = true;
                      altGrid.set(30, true);
                    }
                    // choiceLocked is set only on the first clear of alt level 30, recorded in
                    // achievementFlags bit 1. Any other clear clears it.
                    if (useAltGrid && levelIndex == 30 && !achievementFlags.isSet(1)) {
                      choiceLocked = true;
                      achievementFlags.set(1, true);
                    } else choiceLocked = false;
                    // Only bits 0 to limit - 1 are written. Normal level 50 and alt level 30 never
                    // set their own bit here.
                    if (levelIndex < limit)
                      mask.set(levelIndex, true);
                    // In normal mode, every tenth level (10, 20 ... 50) goes to the treasure
                    // screen (12) on its first clear, after loading treasure.GT. A repeat clear
                    // goes straight to results (7). A repeat of level 50 also sets animating2 and
                    // turns off allowExtra.
                    if (levelIndex % 10 == 0 && !useAltGrid) {
                      if (isZoneComplete) {
                        menuSprite.load(FontData.readResource("/treasure.GT"), true);
                        treasureSprites = new GlyphTable(menuSprite);
                        GameConfig.screenState = 12;
                      } else {
                        if (levelIndex == 50) {
                          animating2 = true;
                          allowExtra = false;
                        }
                        GameConfig.screenState = 7;
                        if (CircuitCanvas.soundEnabled == 1)
                          soundPlayer.stop(0);
                      }
                    } else {
                      if (levelIndex == 30 && useAltGrid) {
                        animating2 = true;
                        allowExtra = false;
                      }
                      if (CircuitCanvas.soundEnabled == 1)
                        soundPlayer.stop(0);
                      GameConfig.screenState = 7;
                    }
                  } else {
                    actionLatched = false;
                    soundPlayer.pause(0);
                    GameConfig.screenState = 6;
                  }
                  menuTimer = 0;
                }
                menuTimer++;
              }
            }
            if (canStart)
              textFont.drawString(graphics, "TUTORIAL", getWidth() >> 1, GameConfig.topMargin + 10 + 20, Graphics.HCENTER);
            if (canStart && useAltGrid) {
              int lines;
              // lines sets the tutorial box width in 40 px steps. Level types 9 and 7 get 4 steps
              // (160 px); anything else gets 6 (240 px). The box is centred horizontally.
              if (GameConfig.levelTypes[0] == 9)
                lines = 4;
              else if (GameConfig.levelTypes[0] == 7)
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
              Graphics gfx = graphics;
              CircuitCanvas canvas = this;
              gfx.setColor(0xFFFFFF);
              int textW = canvas.boardBackground.frameWidth(canvas.boardBackgroundOverlay.getGlyph(12).getGlyphs());
              int textH = canvas.boardBackground.frameHeight(canvas.boardBackgroundOverlay.getGlyph(12).getGlyphs());
              canvas.boardBackgroundOverlay.getGlyph(12).draw(gfx, canvas.getWidth() >> 1, GameConfig.topMargin >> 1, 0, false);
              int lineH = canvas.bodyFont.getLineHeight();
              int levelNo;
              // The level number within a zone runs 1..10, and zoneNo is (levelIndex - 1) / 10.
              // Level 20 shows as 2-10 and level 21 as 3-1.
              if (canvas.levelIndex % 10 == 0)
                levelNo = 10;
              else levelNo = canvas.levelIndex % 10;
              if (canvas.useAltGrid) {
                if (!canvas.levelSolved) {
                  canvas.clock.update();
                  // currentClock is the clock's total in seconds, and startTime becomes the
                  // remaining time printed as "Time:". It is only recomputed while the level is
                  // unsolved, so the display freezes once the board is solved.
                  canvas.currentClock = canvas.clock.seconds + canvas.clock.minutes * 60;
                  if (!canvas.altScoring)
                    canvas.startTime = TimeTable.normal[canvas.levelIndex - 1] - canvas.currentClock + canvas.elapsedTime;
                  else canvas.startTime = TimeTable.alt[canvas.levelIndex - 1] - canvas.currentClock + canvas.elapsedTime;
                  if ((int) canvas.startTime == 10 && canvas.lowTimeWarned && CircuitCanvas.soundEnabled == 1)
                    canvas.lowTimeWarned = false;
                  // time ran out outside the tutorial
                  if ((int) canvas.startTime == 0 && !canvas.canStart) {
                    canvas.inMenu = true;
                    canvas.drawRequested = true;
                    canvas.buttonMetrics = new FontData();
                    canvas.arrowSprite.reset();
                    canvas.boardSprite.reset();
                    canvas.destTiles.reset();
                    canvas.batterySprite.reset();
                    canvas.buttonMetrics.load(FontData.readResource("/menugt.GT"), true);
                    canvas.menuSprites = new GlyphTable(canvas.buttonMetrics);
                    canvas.cardSprites = new AnimatedSprite(canvas.buttonMetrics, 14);
                    canvas.iconSprites = new AnimatedSprite(canvas.buttonMetrics, 14);
                    canvas.buttonSprites = new AnimatedSprite(canvas.buttonMetrics, 18);
                    canvas.backButtons = new AnimatedSprite(canvas.buttonMetrics, 18);
                    canvas.allowExtra = false;
                    canvas.choiceLocked = false;
                    GameConfig.screenState = 7;
                    if (CircuitCanvas.soundEnabled == 1)
                      canvas.soundPlayer.stop(0);
                  }
                }
                int zoneNo = (canvas.levelIndex - 1) / 10;
                if (!canvas.canStart)
                  canvas.bodyFont.drawString(gfx, "Level:" + (zoneNo + 1) + "-" + levelNo, (canvas.getWidth() >> 1) + (textW >> 2), (textH >> 1) - (lineH >> 1), Graphics.HCENTER);
                canvas.bodyFont.drawString(gfx, "Time: " + canvas.startTime, (canvas.getWidth() >> 1) - (textW >> 2), (textH >> 1) - (lineH >> 1), Graphics.HCENTER);
              } else {
                int zoneNo = (canvas.levelIndex - 1) / 10;
                if (!canvas.canStart) {
                  canvas.bodyFont.drawString(gfx, "Zone: " + (zoneNo + 1), (canvas.getWidth() >> 1) - (textW >> 2), (textH >> 1) - (lineH >> 1), Graphics.HCENTER);
                  canvas.bodyFont.drawString(gfx, "Level: " + levelNo, (canvas.getWidth() >> 1) + (textW >> 2), (textH >> 1) - (lineH >> 1), Graphics.HCENTER);
                }
              }
            }
            return;
          }
          case 7: {
            stage = GameConfig.screenState;
            paintGems(graphics);
            updateOverlay(graphics);
            paintBorder(graphics);
            paintControlIcons(graphics);
            return;
          }
          case 8: {
            stage = GameConfig.screenState;
            paintGems(graphics);
            {
              Graphics gfx = graphics;
              CircuitCanvas canvas = this;
              if (!inMenu) {
                int titleY = GameConfig.topMargin;
                int sIdx = canvas.menuSprites.getGlyph(9).getGlyphs();
                int y1 = titleY + (canvas.buttonMetrics.frameHeight(sIdx) >> 1);
                canvas.menuSprites.getGlyph(9).draw(gfx, canvas.getWidth() >> 1, y1, 0, false);
                int y2 = y1 + (canvas.buttonMetrics.frameHeight(sIdx) >> 1) + (canvas.buttonMetrics.frameHeight(canvas.menuSprites.getGlyph(10).getGlyphs()) >> 1);
                canvas.menuSprites.getGlyph(10).draw(gfx, canvas.getWidth() >> 1, y2, 0, false);
                int lineH = canvas.textFont.getLineHeight();
                canvas.textFont.drawString(gfx, "Loop Hunt", canvas.getWidth() >> 1, (canvas.getHeight() >> 1) + 10 + canvas.creditsScroll - (lineH << 1), Graphics.HCENTER);
                canvas.bodyFont.drawTextBox(gfx, TextTable.lines[0], GameConfig.panelGap + (GameConfig.panelGap >> 1), (canvas.getHeight() >> 1) + 10 + canvas.creditsScroll, canvas.getWidth() - (GameConfig.panelGap << 2), canvas.getHeight(), Graphics.HCENTER);
                // Credits move up 2 px per frame. Once past 860 + half the height, they restart
                // just above the bottom. Example height 320: the wrap happens below -1010 and
                // restarts at 310 - topMargin.
                int scrollLimit = 860 + (canvas.getHeight() >> 1);
                canvas.creditsScroll -= 2;
                if (canvas.creditsScroll < -scrollLimit + 10)
                  canvas.creditsScroll = canvas.getHeight() - GameConfig.topMargin - 10;
              } else {
                if (!canvas.inputLocked)
                  canvas.paintTransition(gfx, canvas.drawRequested);
                // As in the pause menu, back is only acted on after paintTransition has cleared
                // inMenu in this call.
                if (!canvas.inMenu && canvas.backPressed) {
                  GameConfig.screenState = 11;
                  canvas.creditsScroll = 0;
                  canvas.backPressed = false;
                }
              }
              paintBorder(graphics);
              paintControlIcons(graphics);
              return;
            }
          }
          case 9: {
            stage = GameConfig.screenState;
            paintGems(graphics);
            paintModeSelect(graphics);
            paintBorder(graphics);
            paintControlIcons(graphics);
            return;
          }
          case 10: {
            stage = GameConfig.screenState;
            paintGems(graphics);
            paintOptions(graphics);
            paintBorder(graphics);
            paintControlIcons(graphics);
            return;
          }
          case 11: {
            stage = GameConfig.screenState;
            paintGems(graphics);
            paintInfo(graphics);
            paintBorder(graphics);
            paintControlIcons(graphics);
            return;
          }
          case 12: {
            stage = GameConfig.screenState;
            paintGems(graphics);
            {
              Graphics gfx = graphics;
              CircuitCanvas canvas = this;
              if (!inMenu) {
                Graphics gfx2 = gfx;
                CircuitCanvas canvas2 = canvas;
                int frameW = canvas.menuSprite.frameWidth(canvas2.treasureSprites.getGlyph(0).getGlyphs());
                int frameH = canvas2.menuSprite.frameHeight(canvas2.treasureSprites.getGlyph(0).getGlyphs());
                canvas2.treasureSprites.getGlyph(0).draw(gfx2, frameW >> 1, frameH >> 1, 0, false);
                canvas2.treasureSprites.getGlyph(0).draw(gfx2, (frameW >> 1) * 3, frameH >> 1, 1, false);
                int i1;
                int i2;
                int i3;
                int i4;
                int i5;
                int i6;
                // bonusUnlocked switches to treasure glyphs 10..15 instead of 1..6. It also hides
                // the cleared-card frames and the current card.
                if (canvas2.bonusUnlocked) {
                  i1 = 10;
                  i2 = 13;
                  i3 = 11;
                  i4 = 14;
                  i5 = 12;
                  i6 = 15;
                } else {
                  i1 = 1;
                  i2 = 4;
                  i3 = 2;
                  i4 = 5;
                  i5 = 3;
                  i6 = 6;
                }
                int frameH2 = canvas2.menuSprite.frameHeight(canvas2.treasureSprites.getGlyph(i1).getGlyphs());
                canvas2.treasureSprites.getGlyph(i1).draw(gfx2, frameW >> 1, frameH + (frameH2 >> 1), 0, false);
                canvas2.treasureSprites.getGlyph(i2).draw(gfx2, (frameW >> 1) * 3, frameH + (frameH2 >> 1), 0, false);
                int i7 = frameH + frameH2 + (canvas2.menuSprite.frameHeight(canvas2.treasureSprites.getGlyph(2).getGlyphs()) >> 1);
                canvas2.treasureSprites.getGlyph(i3).draw(gfx2, frameW >> 1, i7, 0, false);
                canvas2.treasureSprites.getGlyph(i4).draw(gfx2, (frameW >> 1) * 3, i7, 0, false);
                int frameH3 = canvas2.menuSprite.frameHeight(canvas2.treasureSprites.getGlyph(3).getGlyphs());
                canvas2.treasureSprites.getGlyph(i5).draw(gfx2, frameW >> 1, canvas2.getHeight() - (frameH3 >> 1), 0, false);
                canvas2.treasureSprites.getGlyph(i6).draw(gfx2, (frameW >> 1) * 3, canvas2.getHeight() - (frameH3 >> 1), 0, false);
                // Cards after the current one use levelStars frames, and earlier ones use
                // levelTimeLimits frames. currentLevelIndex must therefore stay at most 5, the
                // length of both arrays.
                for (int i8 = canvas2.currentLevelIndex + 1; i8 < GameConfig.cardOrder.length; i8++)
                  canvas2.menuSprite.drawFrame(gfx2, canvas2.levelStars[i8], GameConfig.cardPositions[i8][0], GameConfig.cardPositions[i8][1], 0);
                if (!canvas2.bonusUnlocked)
                  for (int i8 = 0; i8 < canvas2.currentLevelIndex; i8++)
                    canvas2.menuSprite.drawFrame(gfx2, levelTimeLimits[i8], GameConfig.cardPositions[i8][0], GameConfig.cardPositions[i8][1], 0);
                if (GameConfig.screenState == 12) {
                  canvas2.textFont.getLineHeight();
                  if (canvas2.levelIndex < 51 && !canvas2.bonusUnlocked)
                    switch (canvas2.currentLevelIndex + 1) {
                      case 1: {
                        int bH = canvas2.titleSprite.frameHeight(canvas2.hudSprites.getGlyph(1).getGlyphs());
                        canvas2.hudSprites.getGlyph(1).draw(gfx2, canvas2.getWidth() >> 1, GameConfig.topMargin + 40 * canvas2.gridRows - bH, 0, false);
                        break;
                      }
                      case 2: {
                        int bH = canvas2.titleSprite.frameHeight(canvas2.hudSprites.getGlyph(2).getGlyphs());
                        canvas2.hudSprites.getGlyph(2).draw(gfx2, canvas2.getWidth() >> 1, GameConfig.topMargin + 40 * canvas2.gridRows - bH, 0, false);
                        break;
                      }
                      case 3: {
                        int bH = canvas2.titleSprite.frameHeight(canvas2.hudSprites.getGlyph(3).getGlyphs());
                        canvas2.hudSprites.getGlyph(3).draw(gfx2, canvas2.getWidth() >> 1, GameConfig.topMargin + 40 * canvas2.gridRows - bH, 0, false);
                        break;
                      }
                      case 4: {
                        int bH = canvas2.titleSprite.frameHeight(canvas2.hudSprites.getGlyph(4).getGlyphs());
                        canvas2.hudSprites.getGlyph(4).draw(gfx2, canvas2.getWidth() >> 1, GameConfig.topMargin + 40 * canvas2.gridRows - bH, 0, false);
                        break;
                      }
                      case 5: {
                        int bH = canvas2.titleSprite.frameHeight(canvas2.hudSprites.getGlyph(5).getGlyphs());
                        canvas2.hudSprites.getGlyph(5).draw(gfx2, canvas2.getWidth() >> 1, GameConfig.topMargin + 40 * canvas2.gridRows - bH, 0, false);
                        break;
                      }
                    }
                  if (!canvas2.bonusUnlocked)
                    canvas2.treasureSprites.getGlyph(GameConfig.cardOrder[canvas2.currentLevelIndex]).draw(gfx2, GameConfig.cardPositions[canvas2.currentLevelIndex][0], GameConfig.cardPositions[canvas2.currentLevelIndex][1], 0, false);
                  // canAdvance also makes effect sound 1 play only once. Finishing the card on
                  // level 50 sets bonusUnlocked.
                  if (canvas2.treasureSprites.getGlyph(GameConfig.cardOrder[canvas2.currentLevelIndex]).isSolved()) {
                    if (!canvas2.canAdvance && CircuitCanvas.soundEnabled == 1) {
                      canvas2.effectPlayer.reset(1);
                      canvas2.effectPlayer.play(1);
                    }
                    canvas2.canAdvance = true;
                    if (canvas2.levelIndex == 50)
                      canvas2.bonusUnlocked = true;
                  }
                }
                if (!canvas2.useAltGrid && canvas2.levelIndex == 50 && canvas2.bonusUnlocked) {
                  int bH = canvas2.titleSprite.frameHeight(canvas2.hudSprites.getGlyph(6).getGlyphs());
                  canvas2.hudSprites.getGlyph(6).draw(gfx2, canvas2.getWidth() >> 1, GameConfig.topMargin + 40 * canvas2.gridRows - bH, 0, false);
                  int bH2 = canvas2.titleSprite.frameHeight(canvas2.hudSprites.getGlyph(0).getGlyphs());
                  canvas2.hudSprites.getGlyph(0).draw(gfx2, canvas2.getWidth() >> 1, GameConfig.topMargin + bH2, 0, false);
                }
              } else if (!canvas.inputLocked)
                canvas.paintTransition(gfx, canvas.drawRequested);
              paintBorder(graphics);
              paintControlIcons(graphics);
              return;
            }
          }
          case 13: {
            stage = GameConfig.screenState;
            paintGems(graphics);
            {
              Graphics gfx = graphics;
              CircuitCanvas canvas = this;
              advanceSlide();
              int titleY = GameConfig.topMargin;
              int sIdx = canvas.menuSprites.getGlyph(9).getGlyphs();
              int y1 = titleY + (canvas.buttonMetrics.frameHeight(sIdx) >> 1);
              // x = w/2 - w - slideOffset, so the content is centred when slideOffset equals
              // -getWidth(), the slideTarget set on entry. Example width 240: offset 0 gives x
              // -120 (off-screen), and offset -240 gives x 120.
              canvas.menuSprites.getGlyph(9).draw(gfx, (canvas.getWidth() >> 1) + (-canvas.getWidth()) - (int) GameConfig.slideOffset, y1, 0, false);
              int y2 = y1 + (canvas.buttonMetrics.frameHeight(sIdx) >> 1) + (canvas.buttonMetrics.frameHeight(canvas.menuSprites.getGlyph(10).getGlyphs()) >> 1);
              canvas.menuSprites.getGlyph(10).draw(gfx, (canvas.getWidth() >> 1) + (-canvas.getWidth()) - (int) GameConfig.slideOffset, y2, 0, false);
              int btnH = canvas.textFont.getLineHeight();
              canvas.textFont.drawString(gfx, "Do you want to", (canvas.getWidth() >> 1) + (-canvas.getWidth()) - (int) GameConfig.slideOffset, (canvas.getHeight() >> 1) - btnH, Graphics.HCENTER);
              canvas.textFont.drawString(gfx, "exit ?", (canvas.getWidth() >> 1) + (-canvas.getWidth()) - (int) GameConfig.slideOffset, canvas.getHeight() >> 1, Graphics.HCENTER);
              // Back is honoured only once slideTarget is 0. dirty2 makes the main menu play sound
              // 2 after it slides in. Sound 0 is reset, played and stopped in the same call.
              if ((int) GameConfig.slideTarget == 0 && canvas.backPressed) {
                canvas.dirty2 = true;
                if (CircuitCanvas.soundEnabled == 1) {
                  canvas.soundPlayer.reset(0);
                  canvas.soundPlayer.play(0);
                  canvas.soundPlayer.stop(0);
                }
                GameConfig.slideOffset = 0.0;
                GameConfig.screenState = 3;
                canvas.backPressed = false;
              }
              paintBorder(graphics);
              paintControlIcons(graphics);
              return;
            }
          }
          case 14: {
            stage = GameConfig.screenState;
            paintGems(graphics);
            paintMenu(graphics);
            paintBorder(graphics);
            paintControlIcons(graphics);
            return;
          }
          case 15: {
            stage = GameConfig.screenState;
            paintGems(graphics);
            {
              Graphics gfx = graphics;
              CircuitCanvas canvas = this;
              if (!inMenu) {
                int sIdx = canvas.menuSprites.getGlyph(9).getGlyphs();
                int glyphW = canvas.buttonMetrics.frameWidth(sIdx);
                int titleY = GameConfig.topMargin;
                int idx9 = canvas.menuSprites.getGlyph(9).getGlyphs();
                int y1 = titleY + (canvas.buttonMetrics.frameHeight(idx9) >> 1);
                canvas.menuSprites.getGlyph(9).draw(gfx, canvas.getWidth() >> 1, y1, 0, false);
                int y2 = y1 + (canvas.buttonMetrics.frameHeight(idx9) >> 1) + (canvas.buttonMetrics.frameHeight(canvas.menuSprites.getGlyph(10).getGlyphs()) >> 1);
                canvas.menuSprites.getGlyph(10).draw(gfx, canvas.getWidth() >> 1, y2, 0, false);
                // The box position and width come from glyph 9's width rounded down to even.
                // Example: glyphW 60 on a 240-wide screen gives x 25 and width 420.
                canvas.bodyFont.drawTextBox(gfx, "Spin to solve the puzzles\n\n" +
                                            "and note that there \n\n" +
                                            "is only one solution \n\n" +
                                            "and many elements might\n\n" +
                                            "not be used in every level.\n\n" +
                                            "Test your reflexes with \n\n" +
                                            "this challenging Time Hunt\n\n" +
                                            "mode", (canvas.getWidth() >> 1) - (glyphW >> 1 << 2 >> 1) - 35, (canvas.getHeight() >> 1) - glyphW - glyphW, (glyphW >> 1 << 2) + 300, glyphW, 0);
              } else {
                if (!canvas.inputLocked)
                  canvas.paintTransition(gfx, canvas.drawRequested);
                // Back leads to state 14 only after the transition has finished in this call.
                if (!canvas.inMenu && canvas.backPressed) {
                  GameConfig.screenState = 14;
                  canvas.backPressed = false;
                }
              }
              paintBorder(graphics);
              paintControlIcons(graphics);
              return;
            }
          }
          case 16: {
            stage = GameConfig.screenState;
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER.
            graphics.drawImage(enableSoundImage, getWidth() >> 1, getHeight() >> 1, 3);
            paintControlIcons(graphics);
          }
        }
        return;
      }
      // While inputLocked is set, the title and "Loading..." replace whatever screenState would
      // draw.
      paintGems(graphics);
      {
        Graphics gfx = graphics;
        CircuitCanvas canvas = this;
        int titleY = GameConfig.topMargin;
        int sIdx = canvas.menuSprites.getGlyph(9).getGlyphs();
        int y1 = titleY + (canvas.buttonMetrics.frameHeight(sIdx) >> 1);
        canvas.menuSprites.getGlyph(9).draw(gfx, canvas.getWidth() >> 1, y1, 0, false);
        int y2 = y1 + (canvas.buttonMetrics.frameHeight(sIdx) >> 1) + (canvas.buttonMetrics.frameHeight(canvas.menuSprites.getGlyph(10).getGlyphs()) >> 1);
        canvas.menuSprites.getGlyph(10).draw(gfx, canvas.getWidth() >> 1, y2, 0, false);
        int lineH = canvas.textFont.getLineHeight();
        canvas.textFont.drawString(gfx, "Loading...", canvas.getWidth() >> 1, (canvas.getHeight() >> 1) - (lineH >> 1), Graphics.HCENTER);
        paintBorder(graphics);
      }
    }
  }
}
