package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import unnamed.Cell;
import unnamed.SoundPlayer;

/**
 * Canvas that paints a cell's pipe as three-tone bars, with the filled length tracking the cell's
 * progress.
 */
public final class CircuitCanvas extends Canvas implements Runnable
{
    private static byte currentScreen;
    private SoundPlayer soundPlayer;
    private boolean startPressed = false;
    private int cursorX;
    private boolean optionUpPressed = false;
    private boolean optionDownPressed = false;
    private boolean actionPressed = false;
    private int cursorY;
    private int frameCount;
    private byte alternatePageCount = 3;
    /**
     * The three arrays hold the outer, middle and inner band colours by index. All start at 0, so
     * bars are black until these are set.
     */
    private int[] barRed = {0, 0, 0};
    private int[] barGreen = {0, 0, 0};
    private int[] barBlue = {0, 0, 0};
    /**
     * This value is passed as the height of horizontal bars and the width of vertical ones.
     * drawBar recognises a horizontal bar only by the value 6, so the two must stay equal. Half of
     * it (3) becomes barHalf.
     */
    private int barThickness = 6;

    // Paints the part of the cell's pipe that the flow has filled so far; true once the cell is full.
    private boolean drawGate(Graphics g, Cell cell) {
        // The 2-px shift moves the origin up and left of the cell position. The offsets below (30
        // for the middle, 60 for the far edge) are measured from this origin.
        int drawX = cell.getX() - 2;
        int drawY = cell.getY() - 2;
        // maxProgress is the divisor of every length below, so a zero value throws
        // ArithmeticException. Lengths map progress onto the 60-pixel span and truncate toward
        // zero; for example, progress 5 of 12 gives 60*5/12 = 25 px.
        int mid = cell.maxProgress;
        int topPadding = barThickness;
        int barHalf = topPadding >> 1;

        // Branch order matters. Each flow direction tests three openings first, then pairs, then
        // single sides, because a single-side test such as hasTop() would also match a cell with
        // more openings and end the chain early. A flowDirection outside 0..3 matches no branch,
        // so nothing is drawn, but the completion check below still runs.
        if (cell.hasTop() && cell.hasBottom() && cell.hasRight() && (cell.getFlowDirection() == 0)) {
            int length;
            if (cell.getProgress() >= cell.turnProgress) {
                // All three arms grow at the same rate and stop at turnProgress. For example,
                // turnProgress 6 with maxProgress 12 caps each arm at 60*6/12 = 30 px, which
                // reaches the middle.
                length = 60 * cell.turnProgress / mid;
            } else {
                length = 60 * cell.getProgress() / mid;
            }
            drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
            drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
            drawBar(g, drawX + 60 - length, drawY + 30 - barHalf, length, topPadding);
        } else if (cell.hasTop() && cell.hasRight() && (cell.getFlowDirection() == 0)) {
            int length = 60 * cell.getProgress() / mid;
            int secondLength = 60 * cell.getProgress() / mid;
            // Up to turnProgress both arms share one length. After that the right arm stays at its
            // turnProgress length while the top arm keeps growing with the full progress.
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
                drawBar(g, drawX + 60 - secondLength, drawY + 30 - barHalf, secondLength, topPadding);
                // This fill uses whatever colour the previous drawBar left set, which is the inner
                // colour at index 2.
                g.fillRect(drawX + 30 - barHalf, drawY, topPadding, length);
                drawBar(g, drawX + 60 - secondLength, drawY + 30 - barHalf, secondLength, topPadding);
            } else {
                int thirdLength = 60 * cell.turnProgress / mid;
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
                drawBar(g, drawX + 60 - thirdLength, drawY + 30 - barHalf, thirdLength, topPadding);
            }
        } else if (cell.hasBottom() && cell.hasRight() && (cell.getFlowDirection() == 0)) {
            int length = 60 * cell.getProgress() / mid;
            int secondLength = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
                drawBar(g, drawX + 60 - secondLength, drawY + 30 - barHalf, secondLength, topPadding);
            } else {
                int thirdLength = 60 * cell.turnProgress / mid;
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
                drawBar(g, drawX + 60 - thirdLength, drawY + 30 - barHalf, thirdLength, topPadding);
            }
        } else if (cell.hasTop() && cell.hasBottom() && (cell.getFlowDirection() == 0)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
            } else {
                int secondLength = 60 * cell.turnProgress / mid;
                // Past turnProgress, only the remaining progress feeds the third segment. For
                // example, progress 9, turnProgress 6 and maxProgress 12 give 60*3/12 = 15 px.
                int thirdLength = 60 * (cell.getProgress() - cell.turnProgress) / mid;
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - secondLength, topPadding, secondLength);
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, secondLength);
                drawBar(g, drawX + 30 - barHalf, drawY + 30 - barHalf, thirdLength, topPadding);
            }
        } else if (cell.hasTop() && (cell.getFlowDirection() == 0)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
            } else {
                int secondLength = 60 * (cell.getProgress() - cell.turnProgress) / mid;
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
                drawBar(g, drawX + 30, drawY + 30 - barHalf, secondLength, topPadding);
            }
        } else if (cell.hasBottom() && (cell.getFlowDirection() == 0)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
            } else {
                int secondLength = 60 * (cell.getProgress() - cell.turnProgress) / mid;
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
                drawBar(g, drawX + 30, drawY + 30 - barHalf, secondLength, topPadding);
            }
        } else if (cell.hasRight() && (cell.getFlowDirection() == 0)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                // The extra 5 px let the bar run past the right edge, ending at drawX + 65.
                drawBar(g, drawX + 60 - length, drawY + 30 - barHalf, length + 5, topPadding);
            } else {
                int secondLength = 60 * cell.turnProgress / mid;
                int thirdLength = 60 * (cell.getProgress() - cell.turnProgress) / mid;
                drawBar(g, drawX + 60 - secondLength, drawY + 30 - barHalf, secondLength + 5, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 30 - thirdLength, topPadding, thirdLength);
                drawBar(g, drawX + 30 - barHalf, drawY + 30, topPadding, thirdLength);
            }
        } else if (cell.hasRight() && cell.hasLeft() && cell.hasBottom() && (cell.getFlowDirection() == 1)) {
            int length;
            if (cell.getProgress() >= cell.turnProgress) {
                length = 60 * cell.turnProgress / mid;
            } else {
                length = 60 * cell.getProgress() / mid;
            }
            // Adding barHalf shifts the right arm 3 px right, so it ends at drawX + 63.
            drawBar(g, drawX + 60 - length + barHalf, drawY + 30 - barHalf, length, topPadding);
            drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
            drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
        } else if (cell.hasLeft() && cell.hasBottom() && (cell.getFlowDirection() == 1)) {
            int length = 60 * cell.getProgress() / mid;
            int secondLength = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - secondLength, topPadding, secondLength);
            } else {
                int thirdLength = 60 * cell.turnProgress / mid;
                drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - thirdLength, topPadding, thirdLength);
            }
        } else if (cell.hasRight() && cell.hasBottom() && (cell.getFlowDirection() == 1)) {
            int length = 60 * cell.getProgress() / mid;
            int secondLength = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX + 60 - length + barHalf, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - secondLength, topPadding, secondLength);
            } else {
                int thirdLength = 60 * cell.turnProgress / mid;
                drawBar(g, drawX + 60 - length + barHalf, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - thirdLength, topPadding, thirdLength);
            }
        } else if (cell.hasRight() && cell.hasLeft() && (cell.getFlowDirection() == 1)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX + 60 - length + barHalf, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
            } else {
                // Here secondLength equals length, so both horizontal arms keep growing with the
                // full progress while a downward segment grows from the middle.
                int secondLength = 60 * cell.getProgress() / mid;
                int thirdLength = 60 * (cell.getProgress() - cell.turnProgress) / mid;
                drawBar(g, drawX + 60 - secondLength + barHalf, drawY + 30 - barHalf, secondLength, topPadding);
                drawBar(g, drawX, drawY + 30 - barHalf, secondLength, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 30, topPadding, thirdLength);
            }
        } else if (cell.hasLeft() && (cell.getFlowDirection() == 1)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
            } else {
                int secondLength = 60 * (cell.getProgress() - cell.turnProgress) / mid;
                drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 30, topPadding, secondLength);
            }
        } else if (cell.hasRight() && (cell.getFlowDirection() == 1)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX + 60 - length, drawY + 30 - barHalf, length + 5, topPadding);
            } else {
                int secondLength = 60 * (cell.getProgress() - cell.turnProgress) / mid;
                drawBar(g, drawX + 60 - length, drawY + 30 - barHalf, length + 5, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 30, topPadding, secondLength);
            }
        } else if (cell.hasBottom() && (cell.getFlowDirection() == 1)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length + barHalf, topPadding, length);
            } else {
                int secondLength = 60 * cell.turnProgress / mid;
                int thirdLength = 60 * (cell.getProgress() - cell.turnProgress) / mid;
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - secondLength + barHalf, topPadding, secondLength);
                drawBar(g, drawX + 30 - thirdLength, drawY + 30 - barHalf, thirdLength, topPadding);
                drawBar(g, drawX + 30, drawY + 30 - barHalf, thirdLength, topPadding);
            }
        } else if (cell.hasTop() && cell.hasBottom() && cell.hasLeft() && (cell.getFlowDirection() == 2)) {
            int length;
            if (cell.getProgress() >= cell.turnProgress) {
                length = 60 * cell.turnProgress / mid;
            } else {
                length = 60 * cell.getProgress() / mid;
            }
            drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
            drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
            drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
        } else if (cell.hasTop() && cell.hasLeft() && (cell.getFlowDirection() == 2)) {
            int length = 60 * cell.getProgress() / mid;
            int secondLength = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
                drawBar(g, drawX, drawY + 30 - barHalf, secondLength, topPadding);
            } else {
                int thirdLength = 60 * cell.turnProgress / mid;
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
                drawBar(g, drawX, drawY + 30 - barHalf, thirdLength, topPadding);
            }
        } else if (cell.hasBottom() && cell.hasLeft() && (cell.getFlowDirection() == 2)) {
            int length = 60 * cell.getProgress() / mid;
            int secondLength = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
                drawBar(g, drawX, drawY + 30 - barHalf, secondLength, topPadding);
            } else {
                int thirdLength = 60 * cell.turnProgress / mid;
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
                drawBar(g, drawX, drawY + 30 - barHalf, thirdLength, topPadding);
            }
        } else if (cell.hasTop() && cell.hasBottom() && (cell.getFlowDirection() == 2)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length);
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
            } else {
                int secondLength = 60 * cell.turnProgress / mid;
                int thirdLength = 60 * (cell.getProgress() - cell.turnProgress) / mid;
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - secondLength, topPadding, secondLength);
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, secondLength);
                drawBar(g, drawX + 30 - thirdLength, drawY + 30 - barHalf, thirdLength, topPadding);
            }
        } else if (cell.hasTop() && (cell.getFlowDirection() == 2)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
            } else {
                int secondLength = 60 * (cell.getProgress() - cell.turnProgress) / mid;
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
                // Starting at drawX + 31 - secondLength and widened by 4 px, this bar always ends
                // at drawX + 35.
                drawBar(g, drawX + 30 - secondLength + barHalf - 2, drawY + 30 - barHalf, secondLength + 4, topPadding);
            }
        } else if (cell.hasBottom() && (cell.getFlowDirection() == 2)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                // The extra 10 px carry the bar below the bottom edge, to drawY + 70.
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length + 10);
            } else {
                int secondLength = 60 * (cell.getProgress() - cell.turnProgress) / mid;
                drawBar(g, drawX + 30 - barHalf, drawY + 60 - length, topPadding, length + 10);
                drawBar(g, drawX + 30 - secondLength, drawY + 30 - barHalf, secondLength, topPadding);
            }
        } else if (cell.hasLeft() && (cell.getFlowDirection() == 2)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
            } else {
                int secondLength = 60 * cell.turnProgress / mid;
                int thirdLength = 60 * (cell.getProgress() - cell.turnProgress) / mid;
                drawBar(g, drawX, drawY + 30 - barHalf, secondLength, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 30 - thirdLength, topPadding, thirdLength);
                drawBar(g, drawX + 30 - barHalf, drawY + 30, topPadding, thirdLength);
            }
        } else if (cell.hasRight() && cell.hasLeft() && cell.hasTop() && (cell.getFlowDirection() == 3)) {
            int length;
            if (cell.getProgress() >= cell.turnProgress) {
                length = 60 * cell.turnProgress / mid;
            } else {
                length = 60 * cell.getProgress() / mid;
            }
            drawBar(g, drawX + 60 - length + barHalf, drawY + 30 - barHalf, length, topPadding);
            drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
            drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
        } else if (cell.hasLeft() && cell.hasTop() && (cell.getFlowDirection() == 3)) {
            int length = 60 * cell.getProgress() / mid;
            int secondLength = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, secondLength);
            } else {
                int thirdLength = 60 * cell.turnProgress / mid;
                drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, thirdLength);
            }
        } else if (cell.hasRight() && cell.hasTop() && (cell.getFlowDirection() == 3)) {
            int length = 60 * cell.getProgress() / mid;
            int secondLength = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX + 60 - length + barHalf, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, secondLength);
            } else {
                int thirdLength = 60 * cell.turnProgress / mid;
                drawBar(g, drawX + 60 - length + barHalf, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, thirdLength);
            }
        } else if (cell.hasRight() && cell.hasLeft() && (cell.getFlowDirection() == 3)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX + 60 - length + barHalf, drawY + 30 - barHalf, length, topPadding);
                drawBar(g, drawX, drawY + 30 - barHalf, length, topPadding);
            } else {
                int secondLength = 60 * cell.getProgress() / mid;
                int thirdLength = 60 * (cell.getProgress() - cell.turnProgress) / mid;
                drawBar(g, drawX + 60 - secondLength + barHalf, drawY + 30 - barHalf, secondLength, topPadding);
                drawBar(g, drawX, drawY + 30 - barHalf, secondLength, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 30 - thirdLength, topPadding, thirdLength);
            }
        } else if (cell.hasLeft() && (cell.getFlowDirection() == 3)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                // The bar starts 5 px left of the origin, outside the left edge.
                drawBar(g, drawX - 5, drawY + 30 - barHalf, length, topPadding);
            } else {
                int secondLength = 60 * (cell.getProgress() - cell.turnProgress) / mid;
                drawBar(g, drawX - 5, drawY + 30 - barHalf, length + 5, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 30 - secondLength, topPadding, secondLength);
            }
        } else if (cell.hasRight() && (cell.getFlowDirection() == 3)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX + 60 - length, drawY + 30 - barHalf, length + 5, topPadding);
            } else {
                int secondLength = 60 * (cell.getProgress() - cell.turnProgress) / mid;
                drawBar(g, drawX + 60 - length, drawY + 30 - barHalf, length + 5, topPadding);
                drawBar(g, drawX + 30 - barHalf, drawY + 30 - secondLength, topPadding, secondLength);
            }
        } else if (cell.hasTop() && (cell.getFlowDirection() == 3)) {
            int length = 60 * cell.getProgress() / mid;
            if (cell.getProgress() <= cell.turnProgress) {
                drawBar(g, drawX + 30 - barHalf, drawY, topPadding, length);
            } else {
                int secondLength = 60 * cell.turnProgress / mid;
                int thirdLength = 60 * (cell.getProgress() - cell.turnProgress) / mid;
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
}
