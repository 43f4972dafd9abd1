package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import unnamed.SoundPlayer;
import unnamed.Tetromino;

/**
 * Canvas that animates flow filling Tetromino pipe tiles. Each tile is drawn as a 40 px square at
 * (getStash(), getTail()), and its midline sits 20 px in from the top and left edges.
 */
public final class CircuitCanvas extends Canvas implements Runnable {

    private SoundPlayer soundPlayer;
    private byte stage = 1;
    private boolean animating2 = false;
    private boolean animating = false;
    private boolean backToStart = false;
    private boolean moveHelp = false;
    private int touch;
    private byte currentLevelIndex = 0;
    private byte defaultShift = 5;
    private byte altPageCount = 3;
    /**
     * Used as the pipe thickness (w1) by both drawing methods, so changing it widens every drawn
     * bar.
     */
    private int maxLevel = 6;

    // Draws the flow through a two-way piece; returns true once the score is full.
    private boolean drawTravelling(Graphics gc, Tetromino t) {
        // Any branch that matches divides by maxScore, so maxScore must not be 0 or an
        // ArithmeticException is thrown. A piece that matches no branch draws nothing but is still
        // checked for completion below.
        int xx = t.getStash();
        int yy = t.getTail();
        int sc = t.maxScore;
        int w1 = maxLevel;
        // Half the pipe width, subtracted from 20 so a w1-wide bar is centred on the tile midline.
        // With maxLevel 6, x is 3 and the bar spans 17 to 23.
        int x = w1 >> 1;
        // Branch order matters: the two-opening tests must stay ahead of the single-opening ones.
        // A left-and-right-open piece in phase 0 would otherwise be caught by the left-only branch
        // further down.
        if (t.isLeftOpen() && t.isRightOpen() && t.getPhase() == 0) {
            // Multiplying before dividing keeps integer truncation from zeroing small scores. With
            // maxScore 100 and score 30, h is 48 * 30 / 100 = 14.
            int h = 48 * t.getScore() / sc;
            // Once the score reaches halfMax, both arms stop growing and stay at the halfMax
            // length.
            if (t.getScore() >= t.halfMax) {
                h = 48 * t.halfMax / sc;
            }
            drawBevel(gc, xx + 20 - x, yy, w1, h);
            // The horizontal arm is anchored at xx + 40 and grows leftward from the right edge as
            // h increases.
            drawBevel(gc, xx + 40 - h, yy + 20 - x, h, w1);
        } else if (t.isTopOpen() && t.isRightOpen() && t.getPhase() == 1) {
            int h = 48 * t.getScore() / sc;
            if (t.getScore() >= t.halfMax) {
                h = 48 * t.halfMax / sc;
            }
            drawBevel(gc, xx + 20 - x, yy + 40 - h, w1, h);
            drawBevel(gc, xx + 40 - h, yy + 20 - x, h, w1);
        } else if (t.isTopOpen() && t.isBottomOpen() && t.getPhase() == 2) {
            int h = 48 * t.getScore() / sc;
            if (t.getScore() >= t.halfMax) {
                h = 48 * t.halfMax / sc;
            }
            drawBevel(gc, xx + 20 - x, yy + 40 - h, w1, h);
            drawBevel(gc, xx, yy + 20 - x, h, w1);
        } else if (t.isLeftOpen() && t.isBottomOpen() && t.getPhase() == 3) {
            int h = 48 * t.getScore() / sc;
            if (t.getScore() >= t.halfMax) {
                h = 48 * t.halfMax / sc;
            }
            drawBevel(gc, xx + 20 - x, yy, w1, h);
            drawBevel(gc, xx, yy + 20 - x, h, w1);
        } else if (t.isLeftOpen() && t.getPhase() == 0) {
            int h = 48 * t.getScore() / sc;
            // Up to halfMax only the first arm grows. Beyond it, that arm is frozen at the halfMax
            // length and a second bar grows with the remaining score.
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 20 - x, yy, w1, h);
            } else {
                // With maxScore 100, halfMax 50 and score 80, h1 is 48 * 50 / 100 = 24 and h is 48
                // * 30 / 100 = 14.
                int h1 = 48 * t.halfMax / sc;
                h = 48 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx + 20 - x, yy, w1, h1);
                drawBevel(gc, xx + 20 - x, yy + 20 - x, h, w1);
            }
        } else if (t.isRightOpen() && t.getPhase() == 0) {
            int h = 48 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                // The width of h + 10 makes this bar run 10 px past the right edge of the tile.
                // The phase 1 branch below uses 5 px instead.
                drawBevel(gc, xx + 40 - h, yy + 20 - x, h + 10, w1);
            } else {
                int h1 = 48 * t.halfMax / sc;
                h = 48 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx + 40 - h1, yy + 20 - x, h1 + 10, w1);
                drawBevel(gc, xx + 20 - x, yy + 20 - h + x, w1, h);
            }
        } else if (t.isRightOpen() && t.getPhase() == 1) {
            int h = 48 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 40 - h, yy + 20 - x, h + 5, w1);
            } else {
                int h1 = 48 * t.halfMax / sc;
                h = 48 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx + 40 - h1, yy + 20 - x, h1 + 5, w1);
                drawBevel(gc, xx + 20 - x, yy + 20, w1, h);
            }

        } else if (t.isTopOpen() && t.getPhase() == 1) {
            int h = 48 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 20 - x, yy + 40 - h, w1, h);
            } else {
                int h1 = 48 * t.halfMax / sc;
                h = 48 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx + 20 - x, yy + 40 - h1, w1, h1);
                drawBevel(gc, xx + 20, yy + 20 - x, h, w1);
            }
        } else if (t.isBottomOpen() && t.getPhase() == 2) {
            int h = 48 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx, yy + 20 - x, h, w1);
            } else {
                int h1 = 48 * t.halfMax / sc;
                h = 48 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx, yy + 20 - x, h1, w1);
                drawBevel(gc, xx + 20 - x, yy + 20, w1, h);
            }
        } else if (t.isTopOpen() && t.getPhase() == 2) {
            int h = 48 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 20 - x, yy + 40 - h, w1, h);
            } else {
                int h1 = 48 * t.halfMax / sc;
                h = 48 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx + 20 - x, yy + 40 - h1, w1, h1);
                drawBevel(gc, xx + 20 - h + x, yy + 20 - x, h, w1);
            }
        } else if (t.isBottomOpen() && t.getPhase() == 3) {
            int h = 48 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx, yy + 20 - x, h, w1);
            } else {
                int h1 = 48 * t.halfMax / sc;
                h = 48 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx, yy + 20 - x, h1, w1);
                drawBevel(gc, xx + 20 - x, yy + 20 - h + x, w1, h);
            }
        } else if (t.isLeftOpen() && t.getPhase() == 3) {
            int h = 48 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 20 - x, yy, w1, h);
            } else {
                int h1 = 48 * t.halfMax / sc;
                h = 48 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx + 20 - x, yy, w1, h1);
                drawBevel(gc, xx + 20 - h + x, yy + 20 - x, h, w1);
            }
        }

        // Finished once the score has reached its maximum
        if (t.getScore() == t.maxScore) {
            // This checks for exact equality, so a score above maxScore returns false.
            return true;
        }
        return false;
    }

    // Draws the flow through a piece with up to three openings; returns true once the score is full.
    private boolean drawTravellingDense(Graphics gc, Tetromino t) {
        // The scale here is 40 rather than 48. If halfMax is half of maxScore, an arm stops at 20
        // px, which is the tile centre.
        int xx = t.getStash();
        int yy = t.getTail();
        int sc = t.maxScore;
        int w1 = maxLevel;
        int x = w1 >> 1;
        // The three-opening test must come before the two-opening tests for the same phase,
        // because each pair test also matches a three-opening piece.
        if (t.isLeftOpen() && t.isTopOpen() && t.isRightOpen() && t.getPhase() == 0) {
            int h = 40 * t.getScore() / sc;
            if (t.getScore() >= t.halfMax) {
                h = 40 * t.halfMax / sc;
            }
            drawBevel(gc, xx + 20 - x, yy + 40 - h, w1, h);
            drawBevel(gc, xx + 20 - x, yy, w1, h);
            drawBevel(gc, xx + 40 - h, yy + 20 - x, h, w1);
        } else if (t.isLeftOpen() && t.isRightOpen() && t.getPhase() == 0) {
            int h = 40 * t.getScore() / sc;
            // h and h_ start equal, but only h_ is clamped at halfMax below. The vertical bar
            // keeps growing with the full score.
            int h_ = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 20 - x, yy, w1, h);
                drawBevel(gc, xx + 40 - h_, yy + 20 - x, h_, w1);
                gc.fillRect(xx + 20 - x, yy, w1, h);
                drawBevel(gc, xx + 40 - h_, yy + 20 - x, h_, w1);
            } else {
                h_ = 40 * t.halfMax / sc;
                drawBevel(gc, xx + 20 - x, yy, w1, h);
                drawBevel(gc, xx + 40 - h_, yy + 20 - x, h_, w1);
            }
        } else if (t.isTopOpen() && t.isRightOpen() && t.getPhase() == 0) {
            int h = 40 * t.getScore() / sc;
            int h_ = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 20 - x, yy + 40 - h, w1, h);
                drawBevel(gc, xx + 40 - h_, yy + 20 - x, h_, w1);
            } else {
                h_ = 40 * t.halfMax / sc;
                drawBevel(gc, xx + 20 - x, yy + 40 - h, w1, h);
                drawBevel(gc, xx + 40 - h_, yy + 20 - x, h_, w1);
            }
        } else if (t.isLeftOpen() && t.isTopOpen() && t.getPhase() == 0) {
            int h = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 20 - x, yy + 40 - h, w1, h);
                drawBevel(gc, xx + 20 - x, yy, w1, h);
            } else {
                int h1 = 40 * t.halfMax / sc;
                h = 40 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx + 20 - x, yy + 40 - h1, w1, h1);
                drawBevel(gc, xx + 20 - x, yy, w1, h1);
                drawBevel(gc, xx + 20 - x, yy + 20 - x, h, w1);
            }
        } else if (t.isLeftOpen() && t.getPhase() == 0) {
            int h = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 20 - x, yy, w1, h);
            } else {
                // h is not clamped here, so the first arm keeps growing past halfMax while the
                // second starts from 0. With maxScore 100, halfMax 50 and score 75, h is 30 and h1
                // is 10.
                int h1 = 40 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx + 20 - x, yy, w1, h);
                drawBevel(gc, xx + 20, yy + 20 - x, h1, w1);
            }
        } else if (t.isTopOpen() && t.getPhase() == 0) {
            int h = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 20 - x, yy + 40 - h, w1, h);
            } else {
                int h1 = 40 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx + 20 - x, yy + 40 - h, w1, h);
                drawBevel(gc, xx + 20, yy + 20 - x, h1, w1);
            }
        } else if (t.isRightOpen() && t.getPhase() == 0) {
            int h = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 40 - h, yy + 20 - x, h + 5, w1);
            } else {
                int h1 = 40 * t.halfMax / sc;
                h = 40 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx + 40 - h1, yy + 20 - x, h1 + 5, w1);
                // Two bars of length h are drawn, one ending at the midline and one starting
                // there, so the vertical pipe grows both up and down from the centre.
                drawBevel(gc, xx + 20 - x, yy + 20 - h, w1, h);
                drawBevel(gc, xx + 20 - x, yy + 20, w1, h);
            }
        } else if (t.isRightOpen() && t.isBottomOpen() && t.isTopOpen() && t.getPhase() == 1) {
            // This is the three-opening case for phase 1, and it is tested before the pairs below
            // it for the same reason as in phase 0.
            int h = 40 * t.getScore() / sc;
            if (t.getScore() >= t.halfMax) {
                h = 40 * t.halfMax / sc;
            }
            // Adding x moves the start right by half the pipe width, so this bar ends x px past
            // the right edge of the tile.
            drawBevel(gc, xx + 40 - h + x, yy + 20 - x, h, w1);
            drawBevel(gc, xx, yy + 20 - x, h, w1);
            drawBevel(gc, xx + 20 - x, yy + 40 - h, w1, h);
        } else if (t.isBottomOpen() && t.isTopOpen() && t.getPhase() == 1) {
            int h = 40 * t.getScore() / sc;
            int h_ = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx, yy + 20 - x, h, w1);
                drawBevel(gc, xx + 20 - x, yy + 40 - h_, w1, h_);
            } else {
                h_ = 40 * t.halfMax / sc;
                drawBevel(gc, xx, yy + 20 - x, h, w1);
                drawBevel(gc, xx + 20 - x, yy + 40 - h_, w1, h_);
            }
        } else if (t.isRightOpen() && t.isTopOpen() && t.getPhase() == 1) {
            int h = 40 * t.getScore() / sc;
            int h_ = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 40 - h + x, yy + 20 - x, h, w1);
                drawBevel(gc, xx + 20 - x, yy + 40 - h_, w1, h_);
            } else {
                h_ = 40 * t.halfMax / sc;
                drawBevel(gc, xx + 40 - h + x, yy + 20 - x, h, w1);
                drawBevel(gc, xx + 20 - x, yy + 40 - h_, w1, h_);
            }
        } else if (t.isRightOpen() && t.isBottomOpen() && t.getPhase() == 1) {
            int h = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 40 - h + x, yy + 20 - x, h, w1);
                drawBevel(gc, xx, yy + 20 - x, h, w1);
            } else {
                // This gives the same value as the h computed above. The first two arms keep
                // growing with the full score after halfMax.
                h = 40 * t.getScore() / sc;
                int h1 = 40 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx + 40 - h + x, yy + 20 - x, h, w1);
                drawBevel(gc, xx, yy + 20 - x, h, w1);
                drawBevel(gc, xx + 20 - x, yy + 20, w1, h1);
            }
        } else if (t.isBottomOpen() && t.getPhase() == 1) {
            int h = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx, yy + 20 - x, h, w1);
            } else {
                int h1 = 40 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx, yy + 20 - x, h, w1);
                drawBevel(gc, xx + 20 - x, yy + 20, w1, h1);
            }
        } else if (t.isRightOpen() && t.getPhase() == 1) {
            int h = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 40 - h, yy + 20 - x, h + 5, w1);
            } else {
                int h_ = 40 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx + 40 - h, yy + 20 - x, h + 5, w1);
                drawBevel(gc, xx + 20 - x, yy + 20, w1, h_);
            }
        } else if (t.isTopOpen() && t.getPhase() == 1) {
            int h = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                // The + x shifts the bar down by half the pipe width, so it ends x px below the
                // bottom edge of the tile.
                drawBevel(gc, xx + 20 - x, yy + 40 - h + x, w1, h);
            } else {
                int h1 = 40 * t.halfMax / sc;
                h = 40 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx + 20 - x, yy + 40 - h1 + x, w1, h1);
                // Two bars of length h are drawn, one ending at the midline and one starting
                // there, so the horizontal pipe grows both ways from the centre.
                drawBevel(gc, xx + 20 - h, yy + 20 - x, h, w1);
                drawBevel(gc, xx + 20, yy + 20 - x, h, w1);
            }
        } else if (t.isLeftOpen() && t.isTopOpen() && t.isBottomOpen() && t.getPhase() == 2) {
            // This is the three-opening case for phase 2, and it is tested before the two-opening
            // cases of the same phase.
            int h = 40 * t.getScore() / sc;
            if (t.getScore() >= t.halfMax) {
                h = 40 * t.halfMax / sc;
            }
            drawBevel(gc, xx + 20 - x, yy + 40 - h, w1, h);
            drawBevel(gc, xx + 20 - x, yy, w1, h);
            drawBevel(gc, xx, yy + 20 - x, h, w1);
        } else if (t.isLeftOpen() && t.isBottomOpen() && t.getPhase() == 2) {
            int h = 40 * t.getScore() / sc;
            int h_ = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 20 - x, yy, w1, h);
                drawBevel(gc, xx, yy + 20 - x, h_, w1);
            } else {
                h_ = 40 * t.halfMax / sc;
                drawBevel(gc, xx + 20 - x, yy, w1, h);
                drawBevel(gc, xx, yy + 20 - x, h_, w1);
            }
        } else if (t.isTopOpen() && t.isBottomOpen() && t.getPhase() == 2) {
            int h = 40 * t.getScore() / sc;
            int h_ = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 20 - x, yy + 40 - h, w1, h);
                drawBevel(gc, xx, yy + 20 - x, h_, w1);
            } else {
                h_ = 40 * t.halfMax / sc;
                drawBevel(gc, xx + 20 - x, yy + 40 - h, w1, h);
                drawBevel(gc, xx, yy + 20 - x, h_, w1);
            }
        } else if (t.isLeftOpen() && t.isTopOpen() && t.getPhase() == 2) {
            int h = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 20 - x, yy + 40 - h, w1, h);
                drawBevel(gc, xx + 20 - x, yy, w1, h);
            } else {
                int h1 = 40 * t.halfMax / sc;
                h = 40 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx + 20 - x, yy + 40 - h1, w1, h1);
                drawBevel(gc, xx + 20 - x, yy, w1, h1);
                drawBevel(gc, xx + 20 - h, yy + 20 - x, h, w1);
            }
        } else if (t.isLeftOpen() && t.getPhase() == 2) {
            int h = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 20 - x, yy, w1, h);
            } else {
                int h1 = 40 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx + 20 - x, yy, w1, h);
                drawBevel(gc, xx + 20 - h1 + x - 2, yy + 20 - x, h1 + 4, w1);
            }
        } else if (t.isTopOpen() && t.getPhase() == 2) {
            int h = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                // The height of h + 10 makes this bar run 10 px past the bottom edge of the tile.
                drawBevel(gc, xx + 20 - x, yy + 40 - h, w1, h + 10);
            } else {
                int h1 = 40 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx + 20 - x, yy + 40 - h, w1, h + 10);
                drawBevel(gc, xx + 20 - h1, yy + 20 - x, h1, w1);
            }
        } else if (t.isBottomOpen() && t.getPhase() == 2) {
            int h = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx, yy + 20 - x, h, w1);
            } else {
                int h1 = 40 * t.halfMax / 100;
                int hc = 40 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx, yy + 20 - x, h1, w1);
                drawBevel(gc, xx + 20 - x, yy + 20 - hc, w1, hc);
                drawBevel(gc, xx + 20 - x, yy + 20, w1, hc);
            }
        } else if (t.isRightOpen() && t.isBottomOpen() && t.isLeftOpen() && t.getPhase() == 3) {
            // This is the three-opening case for phase 3, and it is tested before the two-opening
            // cases of the same phase.
            int h = 40 * t.getScore() / sc;
            if (t.getScore() >= t.halfMax) {
                h = 40 * t.halfMax / sc;
            }
            drawBevel(gc, xx + 40 - h + x, yy + 20 - x, h, w1);
            drawBevel(gc, xx, yy + 20 - x, h, w1);
            drawBevel(gc, xx + 20 - x, yy, w1, h);
        } else if (t.isBottomOpen() && t.isLeftOpen() && t.getPhase() == 3) {
            int h = 40 * t.getScore() / sc;
            int h_ = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx, yy + 20 - x, h, w1);
                drawBevel(gc, xx + 20 - x, yy, w1, h_);
            } else {
                h_ = 40 * t.halfMax / sc;
                drawBevel(gc, xx, yy + 20 - x, h, w1);
                drawBevel(gc, xx + 20 - x, yy, w1, h_);
            }
        } else if (t.isRightOpen() && t.isLeftOpen() && t.getPhase() == 3) {
            int h = 40 * t.getScore() / sc;
            int h_ = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 40 - h + x, yy + 20 - x, h, w1);
                drawBevel(gc, xx + 20 - x, yy, w1, h_);
            } else {
                h_ = 40 * t.halfMax / sc;
                drawBevel(gc, xx + 40 - h + x, yy + 20 - x, h, w1);
                drawBevel(gc, xx + 20 - x, yy, w1, h_);
            }
        } else if (t.isRightOpen() && t.isBottomOpen() && t.getPhase() == 3) {
            int h = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 40 - h + x, yy + 20 - x, h, w1);
                drawBevel(gc, xx, yy + 20 - x, h, w1);
            } else {
                h = 40 * t.getScore() / sc;
                int h1 = 40 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx + 40 - h + x, yy + 20 - x, h, w1);
                drawBevel(gc, xx, yy + 20 - x, h, w1);
                drawBevel(gc, xx + 20 - x, yy + 20 - h1, w1, h1);
            }
        } else if (t.isBottomOpen() && t.getPhase() == 3) {
            int h = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                // The bar starts 5 px left of the tile edge. In the second half it is also widened
                // by 5 px.
                drawBevel(gc, xx - 5, yy + 20 - x, h, w1);
            } else {
                int h_ = 40 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx - 5, yy + 20 - x, h + 5, w1);
                drawBevel(gc, xx + 20 - x, yy + 20 - h_, w1, h_);
            }
        } else if (t.isRightOpen() && t.getPhase() == 3) {
            int h = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 40 - h, yy + 20 - x, h + 5, w1);
            } else {
                int h_ = 40 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx + 40 - h, yy + 20 - x, h + 5, w1);
                drawBevel(gc, xx + 20 - x, yy + 20 - h_, w1, h_);
            }
        } else if (t.isLeftOpen() && t.getPhase() == 3) {
            int h = 40 * t.getScore() / sc;
            if (t.getScore() <= t.halfMax) {
                drawBevel(gc, xx + 20 - x, yy, w1, h);
            } else {
                int h1 = 40 * t.halfMax / sc;
                h = 40 * (t.getScore() - t.halfMax) / sc;
                drawBevel(gc, xx + 20 - x, yy, w1, h1);
                // Two bars of length h are drawn, one ending at the midline and one starting
                // there, so the second pipe grows both ways from the centre.
                drawBevel(gc, xx + 20 - h, yy + 20 - x, h, w1);
                drawBevel(gc, xx + 20, yy + 20 - x, h, w1);
            }
        }

        // Finished once the score has reached its maximum
        if (t.getScore() == t.maxScore) {
            // This checks for exact equality, so a score above maxScore returns false.
            return true;
        }
        return false;
    }

}
