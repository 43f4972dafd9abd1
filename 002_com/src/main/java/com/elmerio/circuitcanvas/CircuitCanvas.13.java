package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import unnamed.Cell;
import unnamed.SoundPlayer;
import unnamed.SpriteBank;
import unnamed.SpriteSheet;

/**
 * Canvas that draws the circuit grid. drawCells either just redraws or, as a propagating pass,
 * also moves the signal on and recounts reached cells.
 */
public final class CircuitCanvas extends Canvas implements Runnable {
   private int[][] firstPoint = new int[1][2];
   private int[][] secondPoint = new int[1][2];
   /**
    * Static, so every instance shares one sound setting. drawCells plays the reached sound only
    * while it is 1.
    */
   private static byte soundMode;
   private SoundPlayer circuit;
   private boolean dragging = false;
   private byte displayMode = 1;
   private boolean paused = false;
   private boolean levelWon = false;
   private boolean levelLost = false;
   private int currentLevel;
   private boolean showMenu = false;
   private boolean showHelp = false;
   private boolean keyHeld = false;
   private boolean redrawNeeded = false;
   private int selectedIndex;
   private int moveDelay = 0;
   private int elapsedTicks = 0;
   private int timer = 0;
   private SpriteSheet coverSprites;
   private SpriteBank destinationFrames;
   private SpriteSheet tileSheet;
   private SpriteBank tileSprites;

   private Cell[][] cells;
   private int rows;
   private int cols;

   /**
    * State of each cell as read by drawCells: 1 lets a cell advance and take the signal, 2 marks
    * it reached. Like cells and destinationAudio, it must be at least rows by cols.
    */
   private int[][] cellState;

   /**
    * Set to 1 once a destination cell's reached sound has played, so drawCells plays it at most
    * once per cell. drawCells never clears it.
    */
   private byte[][] destinationAudio;

   /**
    * Set by drawCells when a kind 2, 3 or 4 cell moves from state 1 to 2. drawCells never clears
    * it.
    */
   public boolean bonusEnabled = false;

   /**
    * Number of cells in state 2, rebuilt on every propagating pass.
    */
   private int cellTally = 0;

   // Draws every visible cell; with propagate set it also advances the signal and counts reached cells.
   private void drawCells(Graphics g, boolean propagate) {
      // Both totals are rebuilt from zero on each propagating pass. A plain redraw leaves the last
      // counts as they were.
      if (propagate) {
         this.cellTally = 0;
         this.currentLevel = 0;
      }

      int count;
      int tile;
      for(int r = 0; r < this.rows; ++r) {
         for(int c = 0; c < this.cols; ++c) {
            if (!this.cells[r][c].isHidden()) {
               // The state change runs before the drawing switch. A cell reached in this pass is
               // therefore already drawn as reached, and it is counted at the end of the same
               // pass. Only a 1 becomes 2; other states are left as they are.
               if (propagate && this.cells[r][c].isActive() && this.cells[r][c].isSettled()) {
                  switch(this.cells[r][c].getKind()) {
                     case 2:
                     case 3:
                     case 4:
                        if (this.cellState[r][c] == 1) {
                           this.cellState[r][c] = 2;
                           // Only kinds 2, 3 and 4 set this flag. Reaching a destination kind does
                           // not.
                           this.bonusEnabled = true;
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
                     this.cells[r][c].getBank().getFrame(10).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, true);
                     break;
                  case 1:
                     // Counts the sides whose value is 0. A count of 1 to 3 picks the tile; with 0
                     // or 4 such sides nothing is drawn.
                     count = 0;
                     if (this.cells[r][c].getNorth() == 0) {
                        ++count;
                     }

                     if (this.cells[r][c].getWest() == 0) {
                        ++count;
                     }

                     if (this.cells[r][c].getSouth() == 0) {
                        ++count;
                     }

                     if (this.cells[r][c].getEast() == 0) {
                        ++count;
                     }

                     if (count == 1) {
                        // Only one side is 0 here, so at most one of the checks below matches.
                        tile = 0;
                        if (this.cells[r][c].getNorth() == 0) {
                           tile = 13;
                        }

                        if (this.cells[r][c].getWest() == 0) {
                           tile = 11;
                        }

                        if (this.cells[r][c].getSouth() == 0) {
                           tile = 10;
                        }

                        if (this.cells[r][c].getEast() == 0) {
                           tile = 12;
                        }

                        this.tileSprites.getFrame(tile).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, true);
                        this.tileSprites.getFrame(tile).nextFrame();
                     }

                     if (count == 2) {
                        // Pairs are tried in this order. South with East, and any pair not listed,
                        // fall back to tile 0.
                        tile = 0;
                        if (this.cells[r][c].getNorth() == 0 && this.cells[r][c].getWest() == 0) {
                           tile = 1;
                        } else if (this.cells[r][c].getSouth() == 0 && this.cells[r][c].getEast() == 0) {
                           tile = 0;
                        } else if (this.cells[r][c].getNorth() == 0 && this.cells[r][c].getEast() == 0) {
                           tile = 5;
                        } else if (this.cells[r][c].getNorth() == 0 && this.cells[r][c].getSouth() == 0) {
                           tile = 2;
                        } else if (this.cells[r][c].getWest() == 0 && this.cells[r][c].getEast() == 0) {
                           tile = 4;
                        } else if (this.cells[r][c].getWest() == 0 && this.cells[r][c].getSouth() == 0) {
                           tile = 3;
                        }

                        this.tileSprites.getFrame(tile).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, true);
                        this.tileSprites.getFrame(tile).nextFrame();
                     }

                     if (count == 3) {
                        // With three sides at 0, the remaining side picks the tile only if it
                        // equals 1. If it holds another value, the tile stays 0.
                        tile = 0;
                        if (this.cells[r][c].getNorth() == 1) {
                           tile = 7;
                        }

                        if (this.cells[r][c].getWest() == 1) {
                           tile = 9;
                        }

                        if (this.cells[r][c].getSouth() == 1) {
                           tile = 8;
                        }

                        if (this.cells[r][c].getEast() == 1) {
                           tile = 6;
                        }

                        this.tileSprites.getFrame(tile).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, true);
                        this.tileSprites.getFrame(tile).nextFrame();
                     }
                     break;
                  case 2:
                     if (this.cells[r][c].isActive()) {
                        if (this.cells[r][c].isBlinking()) {
                           // Kind 2 has two variants (variant % 2), while kinds 3 and 4 add the
                           // variant unchanged. A blinking cell shows its blink frame until that
                           // frame finishes. Then the frame is stepped on and blinking ends.
                           this.cells[r][c].getBank().getFrame(11 + this.cells[r][c].getVariant() % 2).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, false);
                           if (this.cells[r][c].getBank().getFrame(11 + this.cells[r][c].getVariant() % 2).isFinished()) {
                              this.cells[r][c].getBank().getFrame(11 + this.cells[r][c].getVariant() % 2).nextFrame();
                              this.cells[r][c].setBlinking(false);
                           }
                        } else if (propagate && this.cells[r][c].isActive() && !this.cells[r][c].isSettled() && this.cellState[r][c] != 2 || !this.cells[r][c].isActive()) {
                           // Only a cell in state 1 advances. The advance comes before the draw,
                           // so the frame shows the new step.
                           if (this.cellState[r][c] == 1) {
                              this.cells[r][c].advance();
                           }

                           this.cells[r][c].getBank().getFrame(0 + this.cells[r][c].getVariant() % 2).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, true);
                           if (this.cells[r][c].isActive() && this.cellState[r][c] == 1) {
                              // The head's return value becomes the flowing flag, and only for a
                              // cell still in state 1.
                              this.cells[r][c].setFlowing(this.drawSignalHead(g, this.cells[r][c]));
                           }

                           this.cells[r][c].getBank().getFrame(0 + this.cells[r][c].getVariant() % 2).nextFrame();
                        } else {
                           this.cells[r][c].getBank().getFrame(this.cells[r][c].getBaseTile() + this.cells[r][c].getVariant() % 2).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, true);
                           this.cells[r][c].getBank().getFrame(this.cells[r][c].getBaseTile() + this.cells[r][c].getVariant() % 2).nextFrame();
                           if (propagate) {
                              // Settled or reached cells redraw the head on a propagating pass,
                              // but its result is not stored.
                              this.drawSignalHead(g, this.cells[r][c]);
                           }
                        }
                     } else {
                        // Inactive cells draw a static tile from the sheet with no animation step.
                        this.tileSheet.drawTile(g, 11 + this.cells[r][c].getVariant() % 2, 0, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0);
                     }
                     break;
                  case 3:
                     if (this.cells[r][c].isActive()) {
                        if (this.cells[r][c].isBlinking()) {
                           this.cells[r][c].getBank().getFrame(13 + this.cells[r][c].getVariant()).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, false);
                           if (this.cells[r][c].getBank().getFrame(13 + this.cells[r][c].getVariant()).isFinished()) {
                              this.cells[r][c].getBank().getFrame(13 + this.cells[r][c].getVariant()).nextFrame();
                              this.cells[r][c].setBlinking(false);
                           }
                        } else if ((!this.cells[r][c].isActive() || this.cells[r][c].isSettled() || this.cellState[r][c] == 2) && this.cells[r][c].isActive()) {
                           this.cells[r][c].getBank().getFrame(this.cells[r][c].getBaseTile() + this.cells[r][c].getVariant()).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, true);
                           this.cells[r][c].getBank().getFrame(this.cells[r][c].getBaseTile() + this.cells[r][c].getVariant()).nextFrame();
                           if (propagate) {
                              this.drawSignalTail(g, this.cells[r][c]);
                           }
                        } else {
                           if (this.cellState[r][c] == 1) {
                              this.cells[r][c].advance();
                           }

                           this.cells[r][c].getBank().getFrame(this.cells[r][c].getBaseTile() + this.cells[r][c].getVariant()).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, true);
                           if (this.cells[r][c].isActive() && this.cellState[r][c] == 1) {
                              this.cells[r][c].setFlowing(this.drawSignalTail(g, this.cells[r][c]));
                           }

                           this.cells[r][c].getBank().getFrame(this.cells[r][c].getBaseTile() + this.cells[r][c].getVariant()).nextFrame();
                        }
                     } else {
                        this.tileSheet.drawTile(g, 13 + this.cells[r][c].getVariant(), 0, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0);
                     }
                     break;
                  case 4:
                     if (this.cells[r][c].isActive()) {
                        if (this.cells[r][c].isBlinking()) {
                           this.cells[r][c].getBank().getFrame(17 + this.cells[r][c].getVariant()).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, false);
                           if (this.cells[r][c].getBank().getFrame(17 + this.cells[r][c].getVariant()).isFinished()) {
                              this.cells[r][c].getBank().getFrame(17 + this.cells[r][c].getVariant()).nextFrame();
                              this.cells[r][c].setBlinking(false);
                           }
                        } else if ((!this.cells[r][c].isActive() || this.cells[r][c].isSettled() || this.cellState[r][c] == 2) && this.cells[r][c].isActive()) {
                           this.cells[r][c].getBank().getFrame(this.cells[r][c].getBaseTile() + this.cells[r][c].getVariant()).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, true);
                           this.cells[r][c].getBank().getFrame(this.cells[r][c].getBaseTile() + this.cells[r][c].getVariant()).nextFrame();
                           if (propagate) {
                              this.drawGate(g, this.cells[r][c]);
                           }
                        } else {
                           if (this.cellState[r][c] == 1) {
                              this.cells[r][c].advance();
                           }

                           this.cells[r][c].getBank().getFrame(this.cells[r][c].getBaseTile() + this.cells[r][c].getVariant()).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, true);
                           if (this.cells[r][c].isActive() && this.cellState[r][c] == 1) {
                              this.cells[r][c].setFlowing(this.drawGate(g, this.cells[r][c]));
                           }

                           this.cells[r][c].getBank().getFrame(this.cells[r][c].getBaseTile() + this.cells[r][c].getVariant()).nextFrame();
                        }
                     } else {
                        this.tileSheet.drawTile(g, 17 + this.cells[r][c].getVariant(), 0, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0);
                     }
                     break;
                  case 5:
                     // Destination kinds draw their base frame first on every pass. Kind 5 picks
                     // it by spin, kinds 12 to 14 by variant, and kind 16 always uses frame 14.
                     this.destinationFrames.getFrame(10 + this.cells[r][c].getSpin()).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, false);
                     if (this.cells[r][c].isActive()) {
                        if (propagate) {
                           // The != 2 test is implied by == 1. An active, unsettled cell in state
                           // 1 gets its timer set to 100 on every propagating pass, not just once.
                           if (this.cells[r][c].isActive() && !this.cells[r][c].isSettled() && this.cellState[r][c] != 2 && this.cellState[r][c] == 1) {
                              this.cells[r][c].setTimer(100);
                           }
                        } else if (this.cells[r][c].isBlinking()) {
                           this.cells[r][c].getBank().getFrame(10 + this.cells[r][c].getSpin()).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, false);
                           if (this.cells[r][c].getBank().getFrame(10 + this.cells[r][c].getSpin()).isFinished()) {
                              this.cells[r][c].getBank().getFrame(10 + this.cells[r][c].getSpin()).nextFrame();
                              this.cells[r][c].setBlinking(false);
                           }
                        }

                        this.destinationFrames.getFrame(10 + this.cells[r][c].getSpin()).nextFrame();
                        if (this.cellState[r][c] == 2) {
                           this.destinationFrames.getFrame(26 + this.cells[r][c].getSpin()).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, false);
                           // The reached sound waits until the reached animation finishes and
                           // needs soundMode 1. The destinationAudio mark limits it to one play
                           // per cell.
                           if (this.destinationFrames.getFrame(26 + this.cells[r][c].getSpin()).isFinished() && soundMode == 1 && this.destinationAudio[r][c] == 0) {
                              this.circuit.stop(2);
                              this.circuit.play(2);
                              this.destinationAudio[r][c] = 1;
                           }
                        }
                     } else if (!propagate) {
                        // Covers of inactive destinations are drawn only on plain redraws.
                        this.coverSprites.drawTile(g, 10 + this.cells[r][c].getSpin(), 0, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0);
                     }
                     break;
                  case 12:
                     this.destinationFrames.getFrame(0 + this.cells[r][c].getVariant() % 2).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, false);
                     if (this.cells[r][c].isActive()) {
                        if (propagate) {
                           if (this.cells[r][c].isActive() && !this.cells[r][c].isSettled() && this.cellState[r][c] != 2 && this.cellState[r][c] == 1) {
                              this.cells[r][c].setTimer(100);
                           }
                        } else if (this.cells[r][c].isBlinking()) {
                           this.cells[r][c].getBank().getFrame(0 + this.cells[r][c].getVariant() % 2).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, false);
                           if (this.cells[r][c].getBank().getFrame(0 + this.cells[r][c].getVariant() % 2).isFinished()) {
                              this.cells[r][c].getBank().getFrame(0 + this.cells[r][c].getVariant() % 2).nextFrame();
                              this.cells[r][c].setBlinking(false);
                           }
                        }

                        if (this.cellState[r][c] == 2) {
                           this.destinationFrames.getFrame(16 + this.cells[r][c].getVariant() % 2).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, false);
                           if (this.destinationFrames.getFrame(16 + this.cells[r][c].getVariant() % 2).isFinished() && soundMode == 1 && this.destinationAudio[r][c] == 0) {
                              this.circuit.stop(2);
                              this.circuit.play(2);
                              this.destinationAudio[r][c] = 1;
                           }
                        }
                     } else if (!propagate) {
                        this.coverSprites.drawTile(g, 0 + this.cells[r][c].getVariant() % 2, 0, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0);
                     }
                     break;
                  case 13:
                     this.destinationFrames.getFrame(2 + this.cells[r][c].getVariant()).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, false);
                     if (this.cells[r][c].isActive()) {
                        if (propagate) {
                           if (this.cells[r][c].isActive() && !this.cells[r][c].isSettled() && this.cellState[r][c] != 2 && this.cellState[r][c] == 1) {
                              this.cells[r][c].setTimer(100);
                           }
                        } else if (this.cells[r][c].isBlinking()) {
                           this.cells[r][c].getBank().getFrame(2 + this.cells[r][c].getVariant()).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, false);
                           if (this.cells[r][c].getBank().getFrame(2 + this.cells[r][c].getVariant()).isFinished()) {
                              this.cells[r][c].getBank().getFrame(2 + this.cells[r][c].getVariant()).nextFrame();
                              this.cells[r][c].setBlinking(false);
                           }
                        }

                        if (this.cellState[r][c] == 2) {
                           this.destinationFrames.getFrame(18 + this.cells[r][c].getVariant()).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, false);
                           if (this.destinationFrames.getFrame(18 + this.cells[r][c].getVariant()).isFinished() && soundMode == 1 && this.destinationAudio[r][c] == 0) {
                              this.circuit.stop(2);
                              this.circuit.play(2);
                              this.destinationAudio[r][c] = 1;
                           }
                        }
                     } else if (!propagate) {
                        this.coverSprites.drawTile(g, 2 + this.cells[r][c].getVariant(), 0, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0);
                     }
                     break;
                  case 14:
                     this.destinationFrames.getFrame(6 + this.cells[r][c].getVariant()).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, false);
                     if (this.cells[r][c].isActive()) {
                        if (propagate) {
                           if (this.cells[r][c].isActive() && !this.cells[r][c].isSettled() && this.cellState[r][c] != 2 && this.cellState[r][c] == 1) {
                              this.cells[r][c].setTimer(100);
                           }
                        } else if (this.cells[r][c].isBlinking()) {
                           this.cells[r][c].getBank().getFrame(6 + this.cells[r][c].getVariant()).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, false);
                           if (this.cells[r][c].getBank().getFrame(6 + this.cells[r][c].getVariant()).isFinished()) {
                              this.cells[r][c].getBank().getFrame(6 + this.cells[r][c].getVariant()).nextFrame();
                              this.cells[r][c].setBlinking(false);
                           }
                        }

                        if (this.cellState[r][c] == 2) {
                           this.destinationFrames.getFrame(22 + this.cells[r][c].getVariant()).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, false);
                           if (this.destinationFrames.getFrame(22 + this.cells[r][c].getVariant()).isFinished() && soundMode == 1 && this.destinationAudio[r][c] == 0) {
                              this.circuit.stop(2);
                              this.circuit.play(2);
                              this.destinationAudio[r][c] = 1;
                           }
                        }
                     } else if (!propagate) {
                        this.coverSprites.drawTile(g, 6 + this.cells[r][c].getVariant(), 0, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0);
                     }
                     break;
                  case 16:
                     this.destinationFrames.getFrame(14).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, false);
                     if (this.cells[r][c].isActive()) {
                        if (propagate) {
                           if (this.cells[r][c].isActive() && !this.cells[r][c].isSettled() && this.cellState[r][c] != 2 && this.cellState[r][c] == 1) {
                              this.cells[r][c].setTimer(100);
                           }
                        } else if (this.cells[r][c].isBlinking()) {
                           this.cells[r][c].getBank().getFrame(14).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, false);
                           if (this.cells[r][c].getBank().getFrame(14).isFinished()) {
                              this.cells[r][c].getBank().getFrame(14).nextFrame();
                              this.cells[r][c].setBlinking(false);
                           }
                        }

                        if (this.cellState[r][c] == 2) {
                           this.destinationFrames.getFrame(30).draw(g, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0, false);
                           if (this.destinationFrames.getFrame(30).isFinished() && soundMode == 1 && this.destinationAudio[r][c] == 0) {
                              this.circuit.stop(2);
                              this.circuit.play(2);
                              this.destinationAudio[r][c] = 1;
                           }
                        }
                     } else {
                        if (!propagate) {
                           this.coverSprites.drawTile(g, 14, 0, this.cells[r][c].getX() + 30, this.cells[r][c].getY() + 30, 0);
                        }

                     }
               }
            }

            // This check sits outside the hidden test, so reached hidden cells still count toward
            // both totals.
            if (propagate && this.cellState[r][c] == 2) {
               // count is reused as kind / 10 in integer division. Kinds 12, 13, 14 and 16 give 1
               // and are counted; kind 4 gives 0 and is not. Kind 5 also gives 0, so it is counted
               // by its own test.
               count = this.cells[r][c].getKind();
               count /= 10;
               ++this.cellTally;
               if (this.cells[r][c].getKind() == 5) {
                  ++this.currentLevel;
               } else if (count == 1) {
                  ++this.currentLevel;
               }
            }
         }
      }

   }

}
