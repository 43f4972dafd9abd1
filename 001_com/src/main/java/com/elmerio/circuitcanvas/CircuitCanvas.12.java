package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import unnamed.FontData;
import unnamed.Tetromino;
import unnamed.GlyphTable;
import unnamed.SoundPlayer;

/**
 * Game canvas that draws the board of Tetromino cells and animates current flowing through them.
 */
public final class CircuitCanvas extends Canvas
  implements Runnable
{
  /**
   * A value of 1 enables the effect sounds played from drawCells. This field is shared by all
   * instances.
   */
  private static byte soundEnabled;
  private SoundPlayer musicPlayer;
  private SoundPlayer effectPlayer;
  private boolean dirty2 = false;

  private byte stage = 1;
  boolean useAltGrid = false;
  private boolean canStart = false;
  private boolean animating2 = false;
  private boolean confirmPending = false;
  private int collectedCount;
  private boolean paused = false;
  private boolean hintShown = false;
  private boolean backPressed = false;
  private boolean helpClosed = false;
  private boolean backPressed2 = false;
  private int cellWidth;
  private int buttonWidth;
  private int boardOffsetX;
  private int slideFrames = 0;
  private byte currentLevelIndex = 0;
  private byte defaultShift = 5;
  private byte altPageCount = 3;
  private int animStep = 0;
  private int elapsed = 0;
  private FontData arrowSprite;
  private GlyphTable destSprites;
  private FontData batterySprite;
  private GlyphTable enemySprites;
  private Tetromino[][] grid;
  private int gridRows;
  private int cols;
  private int[][] cellStates;
  private byte[][] cellFlags;
  /**
   * Set when a kind 2 to 4 cell becomes lit. Nothing in the drawing code resets it.
   */
  public boolean anyLit = false;
  private int doneCount = 0;
  /**
   * Used by drawCurrentFlow as the wire thickness in pixels.
   */
  private int maxLevel = 6;

  /**
   * Draws every grid cell by its kind. When paramBoolean is true it also advances the game state:
   * it promotes finished cells from state 1 to 2, adds bonuses, drives the flow animations and
   * recounts doneCount and collectedCount. Cells with isReady true skip drawing but are still
   * counted.
   */
  private void drawCells(Graphics paramGraphics, boolean paramBoolean)
  {
    if (paramBoolean) {
      this.doneCount = 0;
      this.collectedCount = 0;
    }int i = 0;
    while (i < this.gridRows) {
      int j = 0;
      while (j < this.cols) {
        // cellStates uses 1 for a cell receiving current and 2 for a lit cell. Only the transition
        // from 1 to 2 happens in this method.
        if (!this.grid[i][j].isReady()) {
          // Promotion from state 1 to 2 waits until a cell reports isFinished, which the flow
          // drawers set on an earlier frame. A cell therefore becomes lit one update pass after
          // its wire fills. This check runs before the drawing below, so the cell is drawn in its
          // new state on this same pass.
          if ((paramBoolean) && (this.grid[i][j].isActive()) && (this.grid[i][j].isFinished())) {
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
            // Cells are drawn at getStash() and getTail() plus 20, which is half of the 40-pixel
            // cell used by drawCurrentFlow.
            this.grid[i][j].getGlyphs().getGlyph(10).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, true);

            break;
          case 1:
            int k = 0;
            if (this.grid[i][j].getFaceTop() == 0)
              k++;
            if (this.grid[i][j].getFaceRight() == 0)
              k++;
            if (this.grid[i][j].getFaceLeft() == 0)
              k++;
            if (this.grid[i][j].getFaceBottom() == 0)
              k++;
            // k counts the faces equal to 0. Only k of 1, 2 or 3 draws a glyph, so a cell with 0
            // or 4 such faces draws nothing.
            if (k == 1) {
              int m = 0;
              if (this.grid[i][j].getFaceTop() == 0)
                m = 13;
              if (this.grid[i][j].getFaceRight() == 0)
                m = 11;
              if (this.grid[i][j].getFaceLeft() == 0)
                m = 10;
              if (this.grid[i][j].getFaceBottom() == 0)
                m = 12;
              this.enemySprites.getGlyph(m).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, true);

              // enemySprites glyphs are shared by every cell of this kind, so each one is reset
              // right after drawing. That way the next cell starts from the same frame.
              this.enemySprites.getGlyph(m).reset();
            }
            if (k == 2) {
              // Exactly one of these six pairs matches when k is 2. The first pair that matches
              // picks the glyph.
              int m = 0;
              if ((this.grid[i][j].getFaceTop() == 0) && (this.grid[i][j].getFaceRight() == 0))
                m = 1;
              else if ((this.grid[i][j].getFaceLeft() == 0) && (this.grid[i][j].getFaceBottom() == 0))
                m = 0;
              else if ((this.grid[i][j].getFaceTop() == 0) && (this.grid[i][j].getFaceBottom() == 0))
                m = 5;
              else if ((this.grid[i][j].getFaceTop() == 0) && (this.grid[i][j].getFaceLeft() == 0))
                m = 2;
              else if ((this.grid[i][j].getFaceRight() == 0) && (this.grid[i][j].getFaceBottom() == 0))
                m = 4;
              else if ((this.grid[i][j].getFaceRight() == 0) && (this.grid[i][j].getFaceLeft() == 0)) {
                m = 3;
              }
              this.enemySprites.getGlyph(m).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, true);

              this.enemySprites.getGlyph(m).reset();
            }
            // With three faces at 0, the glyph is chosen by the one face equal to 1. If that face
            // holds any other value, m stays 0.
            if (k == 3) {
              int m = 0;
              if (this.grid[i][j].getFaceTop() == 1)
                m = 7;
              if (this.grid[i][j].getFaceRight() == 1)
                m = 9;
              if (this.grid[i][j].getFaceLeft() == 1)
                m = 8;
              if (this.grid[i][j].getFaceBottom() == 1) {
                m = 6;
              }
              this.enemySprites.getGlyph(m).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, true);

              this.enemySprites.getGlyph(m).reset();
            }
            break;
          case 2:
            if (this.grid[i][j].isActive()) {
              // A visible cell plays its animation until isAtEnd. It then rewinds the animation
              // and clears visible, so the animation runs once.
              if (this.grid[i][j].isVisible()) {
                // Kind 2 uses only the phase parity, giving two glyph variants. Kinds 3 and 4 add
                // the full phase.
                this.grid[i][j].getGlyphs().getGlyph(11 + this.grid[i][j].getPhase() % 2).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, false);

                if (this.grid[i][j].getGlyphs().getGlyph(11 + this.grid[i][j].getPhase() % 2).isAtEnd()) {
                  this.grid[i][j].getGlyphs().getGlyph(11 + this.grid[i][j].getPhase() % 2).reset();

                  this.grid[i][j].setVisible(false);
                }
              }
              else if ((paramBoolean) && (this.grid[i][j].isActive()) && (!this.grid[i][j].isFinished()) && (this.cellStates[i][j] != 2) || (!this.grid[i][j].isActive())) {
                if (this.cellStates[i][j] == 1)
                  this.grid[i][j].addSmallBonus();
                this.grid[i][j].getGlyphs().getGlyph(0 + this.grid[i][j].getPhase() % 2).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, true);

                if ((this.grid[i][j].isActive()) && (this.cellStates[i][j] == 1))
                {
                  this.grid[i][j].setFinished(drawCurrentFlow(paramGraphics, this.grid[i][j]));
                }
                this.grid[i][j].getGlyphs().getGlyph(0 + this.grid[i][j].getPhase() % 2).reset();
              }
              else {
                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase() % 2).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, true);

                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase() % 2).reset();

                if (paramBoolean)
                  drawCurrentFlow(paramGraphics, this.grid[i][j]);
              }
            } else {
              this.batterySprite.drawTile(paramGraphics, 11 + this.grid[i][j].getPhase() % 2, 0, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0);
            }
            break;
          case 3:
            if (this.grid[i][j].isActive()) {
              if (this.grid[i][j].isVisible()) {
                this.grid[i][j].getGlyphs().getGlyph(13 + this.grid[i][j].getPhase()).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, false);

                if (this.grid[i][j].getGlyphs().getGlyph(13 + this.grid[i][j].getPhase()).isAtEnd()) {
                  this.grid[i][j].getGlyphs().getGlyph(13 + this.grid[i][j].getPhase()).reset();

                  this.grid[i][j].setVisible(false);
                }
              }
              else if ((this.grid[i][j].isActive()) && (!this.grid[i][j].isFinished()) && (this.cellStates[i][j] != 2) || (!this.grid[i][j].isActive())) {
                if (this.cellStates[i][j] == 1)
                  this.grid[i][j].addSmallBonus();
                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase()).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, true);

                if ((this.grid[i][j].isActive()) && (this.cellStates[i][j] == 1))
                {
                  this.grid[i][j].setFinished(drawTravelling(paramGraphics, this.grid[i][j]));
                }
                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase()).reset();
              }
              else {
                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase()).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, true);

                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase()).reset();

                if (paramBoolean)
                  drawTravelling(paramGraphics, this.grid[i][j]);
              }
            } else {
              this.batterySprite.drawTile(paramGraphics, 13 + this.grid[i][j].getPhase(), 0, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0);
            }
            break;
          case 4:
            if (this.grid[i][j].isActive()) {
              if (this.grid[i][j].isVisible()) {
                this.grid[i][j].getGlyphs().getGlyph(17 + this.grid[i][j].getPhase()).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, false);

                if (this.grid[i][j].getGlyphs().getGlyph(17 + this.grid[i][j].getPhase()).isAtEnd()) {
                  this.grid[i][j].getGlyphs().getGlyph(17 + this.grid[i][j].getPhase()).reset();

                  this.grid[i][j].setVisible(false);
                }
              }
              else if ((this.grid[i][j].isActive()) && (!this.grid[i][j].isFinished()) && (this.cellStates[i][j] != 2) || (!this.grid[i][j].isActive())) {
                if (this.cellStates[i][j] == 1)
                  this.grid[i][j].addSmallBonus();
                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase()).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, true);

                if ((this.grid[i][j].isActive()) && (this.cellStates[i][j] == 1))
                {
                  this.grid[i][j].setFinished(travelDense(paramGraphics, this.grid[i][j]));
                }
                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase()).reset();
              }
              else {
                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase()).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, true);

                this.grid[i][j].getGlyphs().getGlyph(this.grid[i][j].getRotationOffset() + this.grid[i][j].getPhase()).reset();

                if (paramBoolean)
                  travelDense(paramGraphics, this.grid[i][j]);
              }
            }
            else {
              this.batterySprite.drawTile(paramGraphics, 17 + this.grid[i][j].getPhase(), 0, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0);
            }
            break;
          case 5:
            // Kind 5 picks its glyphs from getNextPhase, while kinds 12 to 14 use getPhase.
            this.destSprites.getGlyph(10 + this.grid[i][j].getNextPhase()).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, false);

            // On an update pass, an active cell that is unfinished and in state 1 gains a bonus of
            // 100 on every frame. It never sets finished itself here.
            if (this.grid[i][j].isActive()) {
              if (paramBoolean) {
                if ((this.grid[i][j].isActive()) && (!this.grid[i][j].isFinished()) && (this.cellStates[i][j] != 2))
                {
                  if (this.cellStates[i][j] == 1) {
                    this.grid[i][j].addBigBonus(100);
                  }
                }
              }
              else if (this.grid[i][j].isVisible())
              {
                this.grid[i][j].getGlyphs().getGlyph(10 + this.grid[i][j].getNextPhase()).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, false);

                if (this.grid[i][j].getGlyphs().getGlyph(10 + this.grid[i][j].getNextPhase()).isAtEnd())
                {
                  this.grid[i][j].getGlyphs().getGlyph(10 + this.grid[i][j].getNextPhase()).reset();

                  this.grid[i][j].setVisible(false);
                }
              }
              this.destSprites.getGlyph(10 + this.grid[i][j].getNextPhase()).reset();
              if (this.cellStates[i][j] == 2) {
                this.destSprites.getGlyph(26 + this.grid[i][j].getNextPhase()).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, false);

                // The effect sound plays once per cell, after the lit animation reaches its end.
                // cellFlags records that it has played. If sound is off at that moment, the flag
                // stays 0 and the sound can still play later.
                if ((this.destSprites.getGlyph(26 + this.grid[i][j].getNextPhase()).isAtEnd()) && (soundEnabled == 1) && (this.cellFlags[i][j] == 0)) {
                  this.effectPlayer.prepare(2);
                  this.effectPlayer.play(2);
                  this.cellFlags[i][j] = (byte)1;
                }
              }
            }
            else if (!paramBoolean) {
              // The inactive form is drawn only when paramBoolean is false.
              this.arrowSprite.drawTile(paramGraphics, 10 + this.grid[i][j].getNextPhase(), 0, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0);
            }

            break;
          case 12:
            this.destSprites.getGlyph(0 + this.grid[i][j].getPhase() % 2).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, false);

            if (this.grid[i][j].isActive()) {
              if (paramBoolean) {
                if ((this.grid[i][j].isActive()) && (!this.grid[i][j].isFinished()) && (this.cellStates[i][j] != 2))
                {
                  if (this.cellStates[i][j] == 1) {
                    this.grid[i][j].addBigBonus(100);
                  }
                }
              }
              else if (this.grid[i][j].isVisible())
              {
                this.grid[i][j].getGlyphs().getGlyph(0 + this.grid[i][j].getPhase() % 2).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, false);

                if (this.grid[i][j].getGlyphs().getGlyph(0 + this.grid[i][j].getPhase() % 2).isAtEnd())
                {
                  this.grid[i][j].getGlyphs().getGlyph(0 + this.grid[i][j].getPhase() % 2).reset();

                  this.grid[i][j].setVisible(false);
                }
              }
              if (this.cellStates[i][j] == 2) {
                this.destSprites.getGlyph(16 + this.grid[i][j].getPhase() % 2).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, false);

                if ((this.destSprites.getGlyph(16 + this.grid[i][j].getPhase() % 2).isAtEnd()) && (soundEnabled == 1) && (this.cellFlags[i][j] == 0)) {
                  this.effectPlayer.prepare(2);
                  this.effectPlayer.play(2);
                  this.cellFlags[i][j] = (byte)1;
                }
              }
            }
            else if (!paramBoolean) {
              this.arrowSprite.drawTile(paramGraphics, 0 + this.grid[i][j].getPhase() % 2, 0, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0);
            }

            break;
          case 13:
            this.destSprites.getGlyph(2 + this.grid[i][j].getPhase()).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, false);

            if (this.grid[i][j].isActive()) {
              if (paramBoolean) {
                if ((this.grid[i][j].isActive()) && (!this.grid[i][j].isFinished()) && (this.cellStates[i][j] != 2))
                {
                  if (this.cellStates[i][j] == 1) {
                    this.grid[i][j].addBigBonus(100);
                  }
                }
              }
              else if (this.grid[i][j].isVisible())
              {
                this.grid[i][j].getGlyphs().getGlyph(2 + this.grid[i][j].getPhase()).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, false);

                if (this.grid[i][j].getGlyphs().getGlyph(2 + this.grid[i][j].getPhase()).isAtEnd())
                {
                  this.grid[i][j].getGlyphs().getGlyph(2 + this.grid[i][j].getPhase()).reset();

                  this.grid[i][j].setVisible(false);
                }
              }
              if (this.cellStates[i][j] == 2) {
                this.destSprites.getGlyph(18 + this.grid[i][j].getPhase()).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, false);

                if ((this.destSprites.getGlyph(18 + this.grid[i][j].getPhase()).isAtEnd()) && (soundEnabled == 1) && (this.cellFlags[i][j] == 0)) {
                  this.effectPlayer.prepare(2);
                  this.effectPlayer.play(2);
                  this.cellFlags[i][j] = (byte)1;
                }
              }
            }
            else if (!paramBoolean) {
              this.arrowSprite.drawTile(paramGraphics, 2 + this.grid[i][j].getPhase(), 0, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0);
            }

            break;
          case 14:
            this.destSprites.getGlyph(6 + this.grid[i][j].getPhase()).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, false);

            if (this.grid[i][j].isActive()) {
              if (paramBoolean) {
                if ((this.grid[i][j].isActive()) && (!this.grid[i][j].isFinished()) && (this.cellStates[i][j] != 2))
                {
                  if (this.cellStates[i][j] == 1) {
                    this.grid[i][j].addBigBonus(100);
                  }
                }
              }
              else if (this.grid[i][j].isVisible())
              {
                this.grid[i][j].getGlyphs().getGlyph(6 + this.grid[i][j].getPhase()).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, false);

                if (this.grid[i][j].getGlyphs().getGlyph(6 + this.grid[i][j].getPhase()).isAtEnd())
                {
                  this.grid[i][j].getGlyphs().getGlyph(6 + this.grid[i][j].getPhase()).reset();

                  this.grid[i][j].setVisible(false);
                }
              }
              if (this.cellStates[i][j] == 2) {
                this.destSprites.getGlyph(22 + this.grid[i][j].getPhase()).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, false);

                if ((this.destSprites.getGlyph(22 + this.grid[i][j].getPhase()).isAtEnd()) && (soundEnabled == 1) && (this.cellFlags[i][j] == 0)) {
                  this.effectPlayer.prepare(2);
                  this.effectPlayer.play(2);
                  this.cellFlags[i][j] = (byte)1;
                }
              }
            }
            else if (!paramBoolean) {
              this.arrowSprite.drawTile(paramGraphics, 6 + this.grid[i][j].getPhase(), 0, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0);
            }

            break;
          case 16:
            this.destSprites.getGlyph(14).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, false);

            if (this.grid[i][j].isActive()) {
              if (paramBoolean) {
                if ((this.grid[i][j].isActive()) && (!this.grid[i][j].isFinished()) && (this.cellStates[i][j] != 2))
                {
                  if (this.cellStates[i][j] == 1) {
                    this.grid[i][j].addBigBonus(100);
                  }
                }
              }
              else if (this.grid[i][j].isVisible())
              {
                this.grid[i][j].getGlyphs().getGlyph(14).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, false);

                if (this.grid[i][j].getGlyphs().getGlyph(14).isAtEnd())
                {
                  this.grid[i][j].getGlyphs().getGlyph(14).reset();

                  this.grid[i][j].setVisible(false);
                }
              }
              if (this.cellStates[i][j] == 2) {
                this.destSprites.getGlyph(30).draw(paramGraphics, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0, false);

                if ((this.destSprites.getGlyph(30).isAtEnd()) && (soundEnabled == 1) && (this.cellFlags[i][j] == 0)) {
                  this.effectPlayer.prepare(2);
                  this.effectPlayer.play(2);
                  this.cellFlags[i][j] = (byte)1;
                }
              }
            }
            else if (!paramBoolean) {
              this.arrowSprite.drawTile(paramGraphics, 14, 0, this.grid[i][j].getStash() + 20, this.grid[i][j].getTail() + 20, 0);
            }

          }

        }

        // This tally runs even for cells skipped by isReady, so doneCount and collectedCount cover
        // every cell in state 2. They are correct only after a full pass with paramBoolean true,
        // because they are zeroed at the start of that pass.
        if ((paramBoolean) && (this.cellStates[i][j] == 2)) {
          int m = this.grid[i][j].getKind();
          // Kind 5 and every kind from 10 to 19 count as collected. For example, kind 13 gives 13
          // / 10 = 1. Kinds 2 to 4 count only toward doneCount.
          int n = m / 10;
          this.doneCount += 1;
          if ((this.grid[i][j].getKind() == 5) || (n == 1)) {
            this.collectedCount += 1;
          }
        }
        j++;
      }
      i++;
    }
  }

  // Draws the current filling the cell's wire; returns true once the cell is full.
  private boolean drawCurrentFlow(Graphics paramGraphics, Tetromino paramTetromino)
  {
    int i = 0;
    int j = paramTetromino.getStash();
    int k = paramTetromino.getTail();
    int m = paramTetromino.maxScore;
    // Fill length in pixels across a 40-pixel cell, by integer division: a score of 15 out of a
    // maxScore of 60 gives 10. A maxScore of 0 throws ArithmeticException. This value and the one
    // on the next line are always equal.
    int n = 40 * paramTetromino.getScore() / m;
    int i1 = 40 * paramTetromino.getScore() / m;
    int i2 = this.maxLevel;
    // The wire is maxLevel pixels thick, 6 by default. Subtracting half of it, 3, centres the bar
    // on the cell's midline at offset 20.
    int i3 = i2 >> 1;
    if ((paramTetromino.isLeftOpen()) && (paramTetromino.isTopOpen())) {
      // A cell open on both of these sides fills from both ends at once, so the two bars meet in
      // the middle when the score reaches halfMax. Reaching halfMax counts as finished here, even
      // though the score is below maxScore.
      if (paramTetromino.getScore() == paramTetromino.halfMax)
        i = 1;
      drawBevel(paramGraphics, j + 20 - i3, k, i2, i1);
      drawBevel(paramGraphics, j + 20 - i3, k + 40 - i1, i2, i1);
    }
    else if ((paramTetromino.isBottomOpen()) && (paramTetromino.isRightOpen())) {
      if (paramTetromino.getScore() == paramTetromino.halfMax)
        i = 1;
      drawBevel(paramGraphics, j, k + 20 - i3, n, i2);
      drawBevel(paramGraphics, j + 40 - n, k + 20 - i3, n, i2);
    }
    else if ((paramTetromino.isLeftOpen()) && (paramTetromino.getPhase() % 2 == 1)) {
      drawBevel(paramGraphics, j + 20 - i3, k, i2, i1);
    }
    else if ((paramTetromino.isTopOpen()) && (paramTetromino.getPhase() % 2 == 1)) {
      drawBevel(paramGraphics, j + 20 - i3, k + 40 - i1, i2, i1);
    }
    else if ((paramTetromino.isBottomOpen()) && (paramTetromino.getPhase() % 2 == 0)) {
      // The bar is drawn 5 pixels longer than the fill on this side and 10 pixels longer on the
      // right, so a partly filled bar reaches further than n.
      drawBevel(paramGraphics, j, k + 20 - i3, n + 5, i2);
    }
    else if ((paramTetromino.isRightOpen()) && (paramTetromino.getPhase() % 2 == 0)) {
      drawBevel(paramGraphics, j + 40 - n, k + 20 - i3, n + 10, i2);
    }

    // Returns true either when the score has reached maxScore or when a two-ended cell has reached
    // halfMax. The caller stores the result with setFinished.
    if ((paramTetromino.getScore() != paramTetromino.maxScore) && (i == 0))
      return false;
    return true;
  }
}
