package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.AnimatedSprite;
import unnamed.BitmapFont;
import unnamed.CellMask;
import unnamed.FontData;
import unnamed.GameClock;
import unnamed.GameConfig;
import unnamed.GlyphTable;
import unnamed.SoundPlayer;

/**
 * Main canvas of the game.
 */
public final class CircuitCanvas extends Canvas implements Runnable {
    boolean inputLocked        = false;

    private boolean        scrolling      = false;
    private boolean selectPressed = false;
    private boolean leftArrowPressed = false;
    
    /**
     * This is shared by all instances. Only the value 1 turns sound on.
     */
    private static byte soundEnabled = 0; // flag to enable/disable sound
    
    private SoundPlayer soundPlayer;
    
    private boolean columnMode = false;
    private boolean dirty2     = false;
    
    private byte stage = 1;
    
    boolean useAltGrid    = false;
    
    private boolean canStart = false;
    private boolean paused = false;
    private boolean hintShown = false;
    private boolean cellChosen = false;
    
    private int cellWidth;
    private int cellHeight;
    private int buttonWidth;
    private int boardOffsetX;
    
    private int slideFrames = 0;   

    private byte currentLevelIndex = (byte) 0;
    private byte defaultShift = (byte)5;
    private byte altPageCount = (byte)3;
    
    private FontData titleSprite;
    private BitmapFont textFont = null;
    private BitmapFont shadowFont = null;
    private FontData buttonMetrics;
    
    private GlyphTable menuSprites;
    private AnimatedSprite cardSprites;
    private AnimatedSprite iconSprites;
    private AnimatedSprite buttonSprites;
    private AnimatedSprite backButtons;
    
    int levelIndex;
    private boolean dialogOpen;
    boolean actionLatched;
    
    private boolean inMenu = false;
    
    CellMask baseGrid;
    CellMask altGrid;
    
    private boolean altScoring = false;
    
    private boolean animating = false;
    /**
     * There are ten cell slots, matching the stride of ten bits per zone in the masks.
     */
    private int[][] cellPositions = new int[10][2];
    private boolean[] cellRevealed = new boolean[10];
    
    /**
     * Row 0 holds the left arrow and row 1 the right arrow, each as {x, y}.
     */
    private int[][] arrowCells = { { 0, 0 }, { 0, 0 } };
    
    private byte cellIndex = 0;
   
    private byte animFrame = 0;
    private long startTime = 0;
    private long elapsedTime = 0;
    
    private long accumulatedMillis = 0;
    private GameClock clock;
    
    private int currentLevel;

    private boolean visible = true;

    
    private void paintBoard(Graphics g) {
        getWidth();
        getHeight();

        if (!dialogOpen) {
            Graphics gfx = g;
            CircuitCanvas that = this;

            if (!inMenu) {
                that.advanceSlide();
                int counter = 0;
                // There are three pages on the alternate grid and five otherwise. Page z is drawn
                // one screen width further right per step and is centred when scrollOffset equals
                // width * z. For example, with width 240, z = 2 and offset 480, the page's x is
                // 120.
                byte pageCount = that.useAltGrid ? that.altPageCount : that.defaultShift;
                // one page per zone, laid out side by side
                for (int z = 1; z < pageCount + 1; z++) {
                    int baseY, midY;

                    int topY = GameConfig.topMargin;
                    int glyphId = that.menuSprites.getGlyph(9).getHeight();
                    baseY = topY + (that.buttonMetrics.heightOf(glyphId) >> 1);

                    that.menuSprites.getGlyph(9).draw(gfx,
                            (that.getWidth() >> 1) + (that.getWidth() * z) - (int) GameConfig.scrollOffset,
                            baseY, 0, false);

                    // The step is half of glyph 9's height plus half of glyph 10's height, placing
                    // glyph 10 that far below glyph 9.
                    baseY = baseY + (that.buttonMetrics.heightOf(glyphId) >> 1) + (that.buttonMetrics.heightOf(that.menuSprites.getGlyph(10).getHeight()) >> 1);

                    that.menuSprites.getGlyph(10).draw(gfx,
                            (that.getWidth() >> 1) + (that.getWidth() * z) - (int) GameConfig.scrollOffset,
                            baseY, 0, false);

                    midY = GameConfig.topMargin + (that.buttonMetrics.heightOf(that.menuSprites.getGlyph(8).getHeight()) >> 1);

                    that.menuSprites.getGlyph(8).draw(gfx,
                            (that.getWidth() >> 1) + (that.getWidth() * z) - (int) GameConfig.scrollOffset,
                            midY, 0, false);

                    //text printed in dark button
                    int lineHeight = that.textFont.getLineHeight();
                    int ofsx = that.textFont.stringWidth(new StringBuffer().append("ZONE ").append("0").append(that.currentLevelIndex+1).toString());
                    // Labels are "ZONE 0" plus a one-based number, so they stay two digits only
                    // while there are at most nine pages.
                    that.textFont.drawString(gfx, new StringBuffer().append("ZONE ").append("0").append(counter+1).toString(),
                            (that.getWidth() >> 1) + (that.getWidth() * z) - (int) GameConfig.scrollOffset,
                            midY - (ofsx >> 1),
                            1);

                    // The label is drawn a second time in the shadow font at the same spot.
                    if (that.columnMode) {
                        that.shadowFont.drawString(gfx, new StringBuffer().append("ZONE ").append("0").append(counter+1).toString(),
                                (that.getWidth() >> 1) + (that.getWidth() * z) - (int) GameConfig.scrollOffset,
                                midY - (ofsx >> 1),
                                1);
                    }

                    //large dark button keeping text
                    int baseSize = that.buttonMetrics.widthOf(that.menuSprites.getGlyph(8).getHeight());
                    int sideSize = that.buttonMetrics.widthOf(that.menuSprites.getGlyph(25).getHeight());

                    //square button styling - sets up left/right spacing
                    that.buttonWidth = that.buttonMetrics.widthOf(that.menuSprites.getGlyph(25).getHeight());
                    that.boardOffsetX = that.buttonMetrics.heightOf(that.menuSprites.getGlyph(25).getHeight());

                    //the left button
                    this.arrowCells[0][0] = (that.getWidth() >> 1) - (baseSize >> 1) - (sideSize >> 1);
                    this.arrowCells[0][1] = midY;
                      
                    this.arrowCells[1][0] = (that.getWidth() >> 1) + (baseSize >> 1) + (sideSize >> 1);
                    this.arrowCells[1][1] = midY;

                    that.menuSprites.getGlyph(25).draw(gfx,
                            (that.getWidth() >> 1) - (baseSize >> 1) - (sideSize >> 1) + (that.getWidth() * z) - (int) GameConfig.scrollOffset,
                            this.arrowCells[0][1], 0, false);
                    
                    //the right button
                    this.menuSprites.getGlyph(24).draw(gfx,       
                            (that.getWidth() >> 1) + (baseSize >> 1) + (sideSize >> 1) + (that.getWidth() * z) - (int) GameConfig.scrollOffset,
                            this.arrowCells[1][1], 0, false);

                    // Overlays 27 and 26 are drawn on both arrows between the first and last zone.
                    // At zone 0 only the right one is drawn, and any other index gets only the
                    // left one.
                    if (that.currentLevelIndex > 0 && that.currentLevelIndex < pageCount - 1) {
                        this.menuSprites.getGlyph(27).draw(gfx,
                            (that.getWidth() >> 1) - (baseSize >> 1) - (sideSize >> 1) + (that.getWidth() * z) - (int) GameConfig.scrollOffset,
                            this.arrowCells[0][1], 0, false);
                        
                        this.menuSprites.getGlyph(26).draw(gfx,       
                            (that.getWidth() >> 1) + (baseSize >> 1) + (sideSize >> 1) + (that.getWidth() * z) - (int) GameConfig.scrollOffset,
                            this.arrowCells[1][1], 0, false);
                    } else if (that.currentLevelIndex == 0) {
                        this.menuSprites.getGlyph(26).draw(gfx,
                               (that.getWidth() >> 1) + (baseSize >> 1) + (sideSize >> 1) + (that.getWidth() * z) - (int) GameConfig.scrollOffset,
                               this.arrowCells[1][1], 0, false);                
                    } else {                    
                        this.menuSprites.getGlyph(27).draw(gfx,
                                 (that.getWidth() >> 1) - (baseSize >> 1) - (sideSize >> 1) + (that.getWidth() * z) - (int) GameConfig.scrollOffset,
                                 this.arrowCells[0][1], 0, false);                    
                    }
                    
                    cellWidth = that.buttonMetrics.widthOf(that.menuSprites.getGlyph(11).getHeight());
                    cellHeight = that.buttonMetrics.heightOf(that.menuSprites.getGlyph(11).getHeight());

                    // The horizontal pitch is half a cell plus 3, so neighbouring columns overlap
                    // and the layout mask decides which ones are drawn. With cellWidth 30 the
                    // pitch is 18, and startX is the centre minus 72 plus the page offset.
                    int startX = ((that.getWidth() >> 1) - (((cellWidth+6) >> 1) * 3)) +
                            (that.getWidth() * z) - (int) GameConfig.scrollOffset - ((cellWidth+6) >> 1);
                       
                    // The vertical pitch is cellHeight + 4, and the start sits two pitches above
                    // the centre. For example, cellHeight 20 puts startY at height/2 - 48, so the
                    // four rows straddle the middle.
                    int startY = ((that.getHeight() >> 1) - (((cellHeight+4)) << 1));

                    // This local counter hides the field of the same name and counts only the
                    // drawn cells. cellLayout must therefore hold at most ten 1s, or cellPositions
                    // overflows.
                    int cellIndex = 0;
                    for (int row = 0; row < 4; ++row) {
                        for (int col = 0; col < 7; ++col) {
                            if (GameConfig.cellLayout[row][col] != 1) continue;
                            int cellCachex = (cellWidth+6) >> 1;
                            int cellCache = (cellHeight+4);
                            int g2x = startX + (col * cellCachex);
                            int g2y = startY + (row * cellCache);

                            cellPositions[cellIndex][0] = g2x;
                            cellPositions[cellIndex][1] = g2y;

                            boolean masked = false;
                            if (that.useAltGrid) {
                                // Each zone owns ten consecutive bits of the mask, so zone 0 uses
                                // bits 0 to 9 and the third zone (counter 2) uses bits 20 to 29.
                                // counter always equals z - 1 here.
                                masked = that.altGrid.isSet(cellIndex+(counter*10));
                            } else {
                                masked = that.baseGrid.isSet(cellIndex+(counter*10));
                            }

                            // Unset cells show glyph 13 with no number. Set cells show glyph 11
                            // and their one-based number.
                            if (!masked) {                        
                                that.menuSprites.getGlyph(13).draw(gfx,
                                        cellPositions[cellIndex][0] + (cellWidth >> 1),
                                        cellPositions[cellIndex][1] + (cellHeight >> 1),
                                        0, false);
                            } else {
                                that.menuSprites.getGlyph(11).draw(gfx,
                                        cellPositions[cellIndex][0] + (cellWidth >> 1),
                                        cellPositions[cellIndex][1] + (cellHeight >> 1),
                                        0, false);

                                int cachePosX = cellPositions[cellIndex][0] + (cellWidth >> 1);
                                // The text is raised by half a line height so it sits centred
                                // vertically on the cell.
                                int cachePosY = cellPositions[cellIndex][1] + (cellHeight >> 1) - (lineHeight >> 1);

                                that.textFont.drawString(gfx, new StringBuffer().append("").append(cellIndex+1).toString(), cachePosX, cachePosY, 1);
                            }

                            if (cellChosen && cellRevealed[cellIndex]) {
                                if (altScoring) {
                                    boolean matched = false;
                                    if (that.useAltGrid) {
                                        matched = that.altGrid.isSet(cellIndex + (that.currentLevelIndex * 10));
                                    } else {
                                        matched = that.baseGrid.isSet(cellIndex + (that.currentLevelIndex * 10));
                                    }

                                    if (matched) {
                                        int cachePosX = cellPositions[cellIndex][0] + (cellWidth >> 1);
                                        int cachePosY = cellPositions[cellIndex][1] + (cellHeight >> 1) - (lineHeight >> 1);

                                        that.shadowFont.drawString(gfx, new StringBuffer().append("").append(cellIndex+1).toString(), cachePosX, cachePosY, 1);
                                    }
                                }
                            }
                            cellIndex++;
                        }
                    }

                    // The selected number is highlighted only when neither altScoring nor
                    // columnMode is on.
                    if (!that.altScoring && !that.columnMode) {
                        // The cellIndex field is the selected cell. It must lie within 0 to 9, and
                        // its number is drawn on every page using that page's positions.
                        int cachePosX = cellPositions[that.cellIndex][0] + (cellWidth >> 1);
                        int cachePosY = cellPositions[that.cellIndex][1] + (cellHeight >> 1) - (lineHeight >> 1);

                        that.shadowFont.drawString(gfx, new StringBuffer().append("").append(that.cellIndex+1).toString(),
                                cachePosX, cachePosY, 1);
                    }

                    counter++;
                }
            } else {
                if (!that.inputLocked) this.paintDialog(gfx, false);

                if (!that.inMenu && !that.actionLatched) {
                    GameConfig.screenState = 6;
                }
                if (that.hintShown && !that.inMenu) {
                    that.hintShown = false;
                    GameConfig.scrollOffset = -that.getWidth();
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
        if ((int)GameConfig.slideSpeed != 0 || inputLocked || inMenu) return;

        switch(GameConfig.screenState) {
            
            case 4: {
                byte pages = this.useAltGrid ? this.altPageCount : this.defaultShift;
                
                // a drag of 30 pixels or more to the left shows the next zone
                if (pointerX <= this.currentLevel-30 && (int)GameConfig.slideSpeed == 0) {
                    // At the last zone a leftward drag does nothing, and break also skips the
                    // rightward check.
                    if (this.currentLevelIndex<pages-1) {
                        this.currentLevelIndex += 1;
                        
                        // A full screen width is one slide, and the sign of slideSpeed gives the
                        // direction.
                        GameConfig.slideSpeed = this.getWidth();                    
                        this.scrolling = true;
                        if (soundEnabled == 1) {
                            // Stopping first restarts sound 1 if it is already playing.
                            this.soundPlayer.stop(1);
                            this.soundPlayer.play(1);
                        }
                        // Each started slide gets three frames.
                        this.slideFrames = 3;
                        return;
                    }
                    break;
                }

                // a drag of 30 pixels or more to the right shows the previous zone
                if (pointerX >= this.currentLevel+30 && (int)GameConfig.slideSpeed == 0 && this.currentLevelIndex>0) {
                    this.currentLevelIndex-=1;
                    GameConfig.slideSpeed = -this.getWidth();
                    this.scrolling = true;
                    
                    if (soundEnabled == 1) {
                        this.soundPlayer.stop(1);
                        this.soundPlayer.play(1);
                    }
                    this.slideFrames = 3;
                }
                break;
            }
            default:
                break;
        }
    }
    
    protected final void showNotify() {
        this.visible = true;
        switch(this.stage) {
            case 3: {
                if (soundEnabled == 1) {
                    this.soundPlayer.resume(0);
                }
                GameConfig.screenState = this.stage;
                return;
            }
            case 5: {
                GameConfig.screenState = this.stage;
                return;
            }
            case 6: {
                if (!this.canStart) {
                    if (this.animating) {
                        GameConfig.screenState = this.stage;
                        return;
                    }
                    this.clock.refresh();
                    if (this.useAltGrid) {
                        if (!this.altScoring) {
                            // The limit is taken from a one-based levelIndex, so levelIndex must
                            // be at least 1. The time still left is limit minus (seconds + minutes
                            // * 60). For example, a limit of 120 with the clock at 1:30 leaves 30,
                            // which is then subtracted from accumulatedMillis.
                            this.elapsedTime = (this.accumulatedMillis - ((LevelData.timeLimitsNormal[this.levelIndex-1]) - (this.clock.seconds + (this.clock.minutes * 60))));  
                        } else {                                    
                            this.elapsedTime = (this.accumulatedMillis - ((LevelData.timeLimitsAlt[this.levelIndex-1]) - (this.clock.seconds + (this.clock.minutes * 60))));  
                        }    
                    }
                    // The menu glyph table is read again, and every sprite is rebuilt from the new
                    // instance before the state becomes 5 with the animation back at frame 0.
                    this.buttonMetrics = new FontData();
                    this.buttonMetrics.load(FontData.readResource("/menugt.GT"),true); //load the menu glyph table

                    this.menuSprites = new GlyphTable(this.buttonMetrics);
                    this.cardSprites = new AnimatedSprite(this.buttonMetrics, 14);
                    this.iconSprites = new AnimatedSprite(this.buttonMetrics, 14);
                    this.buttonSprites = new AnimatedSprite(this.buttonMetrics, 18);
                    this.backButtons = new AnimatedSprite(this.buttonMetrics, 18);    
                    GameConfig.screenState = 5;
                    this.animFrame = 0;
                    return;
                }
                if (this.canStart && this.useAltGrid) {
                    this.clock.refresh();
                    if (this.useAltGrid) {
                        if (!this.altScoring) {
                            this.elapsedTime = (this.accumulatedMillis - ((LevelData.timeLimitsNormal[this.levelIndex-1]) - (this.clock.seconds + (this.clock.minutes * 60))));  
                        } else {                                    
                            this.elapsedTime = (this.accumulatedMillis - ((LevelData.timeLimitsAlt[this.levelIndex-1]) - (this.clock.seconds + (this.clock.minutes * 60))));  
                        }    
                    }
                }
                GameConfig.screenState = this.stage;
                return;
            }
            case 7: {
                if (soundEnabled == 1) {   
                    this.soundPlayer.resume(0);
                }
                GameConfig.screenState = this.stage;
                return;
            }
            default:
                GameConfig.screenState = this.stage;
                if (soundEnabled == 1) {    
                    this.soundPlayer.resume(0);
                }
                return;
        }
    }
  
    protected final void hideNotify() {
        this.visible = false;
        
        // Channel 0 is paused whatever soundEnabled holds, so soundPlayer must exist before the
        // canvas is hidden.
        this.soundPlayer.pause(0);
        switch(this.stage) {
            case 6:
                if (!this.animating) {
                    // Only while not animating, accumulatedMillis takes the value of startTime.
                    // showNotify reads it back when it recomputes elapsedTime for stage 6.
                    this.accumulatedMillis = this.startTime;
                }
                break;
            default:
                break;
        }
    }
}
