package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import unnamed.Cell;
import unnamed.SoundPlayer;

public final class CircuitCanvas
        extends Canvas
        implements Runnable {

    /**
     * A corner leg can run to CABLE_LENGTH, 8 pixels more than a cell. A leg drawn at a
     * turnProgress of half maxProgress is therefore 34 pixels and passes the 30-pixel midline by
     * 4.
     */
    private static final int CELL_SIZE = 60;
    private static final int CABLE_LENGTH = 68;
    private boolean endingPending = false;

    private static byte soundMode;

    private int frameCount;
    private int currentLevel;
    private boolean backPressed = false;
    private boolean actionPressed = false;
    private boolean cancelPressed = false;
    private byte alternatePageCount = 3;
    private int blinkPeriod = 6;

    private int cursorY;

    private SoundPlayer circuit;


    // Draws the signal filling a straight cell from its ends; returns true once the signal is complete
    // or has reached the middle of a two-sided cell.
    private boolean drawSignalHead(Graphics g, Cell c) {
        // Drawing starts 2 pixels up and left of the cell position.
        int x = c.getX() - 2;
        int y = c.getY() - 2;
        boolean isEnabledHead = false;

        int verticalCableLen;
        int horizontalCableLen;

        // Multiplying before dividing keeps the fraction: with progress 5 of maxProgress 10 the
        // bar is 60 * 5 / 10 = 30, half a cell. maxProgress must not be zero, as integer division
        // by zero throws ArithmeticException.
        verticalCableLen = CELL_SIZE * c.getProgress() / c.maxProgress;
        horizontalCableLen = CELL_SIZE * c.getProgress() / c.maxProgress;

        // h1 centres a bar of width blinkPeriod on the cell midline; with the default 6, bars
        // start at 30 - 3 = 27.
        int h1 = (blinkPeriod >> 1);

        // Two-sided straight cells are checked first, so a cell with both ends never falls through
        // to the single-end branches; its two bars grow from opposite edges and meet in the
        // middle.
        if (c.hasTop() && c.hasBottom()) {
            // Only an exact match with turnProgress sets the flag; any other progress below
            // maxProgress returns false.
            if (c.getProgress() == c.turnProgress) isEnabledHead = true;
            drawBar(g, x + (CELL_SIZE >> 1) - h1, y, blinkPeriod, verticalCableLen);
            drawBar(g, x + (CELL_SIZE >> 1) - h1, y + CELL_SIZE - verticalCableLen, blinkPeriod, verticalCableLen);
        } else if (c.hasLeft() && c.hasRight()) {
            if (c.getProgress() == c.turnProgress) isEnabledHead = true;
            drawBar(g, x, y + (CELL_SIZE >> 1) - h1, horizontalCableLen, blinkPeriod);
            drawBar(g, x + CELL_SIZE - horizontalCableLen, y + (CELL_SIZE >> 1) - h1, horizontalCableLen, blinkPeriod);
        } else if (c.hasTop() && c.getRotation() % 2 == 1) {
            drawBar(g, x + (CELL_SIZE >> 1) - h1, y, blinkPeriod, verticalCableLen);
        } else if (c.hasBottom() && c.getRotation() % 2 == 1) {
            drawBar(g, x + (CELL_SIZE >> 1) - h1, y + CELL_SIZE - verticalCableLen, blinkPeriod, verticalCableLen);
        } else if (c.hasLeft() && c.getRotation() % 2 == 0) {
            drawBar(g, x, y + (CELL_SIZE >> 1) - h1, horizontalCableLen + 5, blinkPeriod);
        } else if (c.hasRight() && c.getRotation() % 2 == 0) {
            drawBar(g, x + CELL_SIZE - horizontalCableLen, y + (CELL_SIZE >> 1) - h1, horizontalCableLen + 10, blinkPeriod);
        }

        if (c.getProgress() == c.maxProgress || isEnabledHead)
            return true;

        return false;
    }

    // Draws the signal running through a corner cell; returns true once the signal is complete.
    private boolean drawSignalTail(Graphics g, Cell c) {
        int x = c.getX() - 2;
        int y = c.getY() - 2;
        int verticalCableLen;
        int horizontalCableLen;
        int h1 = (blinkPeriod >> 1);

        // The two-sided corner branches must stay ahead of the single-side ones below; otherwise a
        // top-and-right cell at rotation 0 would be caught by the hasTop branch and drawn as a
        // turning leg.
        if (c.hasTop() && c.hasRight() && c.getRotation() == 0) {
            horizontalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
            if (c.getProgress() >= c.turnProgress)
                horizontalCableLen = CABLE_LENGTH * c.turnProgress / c.maxProgress;
            drawBar(g, x + (CELL_SIZE >> 1) - h1, y, blinkPeriod, horizontalCableLen);
            drawBar(g, x + CELL_SIZE - horizontalCableLen, y + (CELL_SIZE >> 1) - h1, horizontalCableLen, blinkPeriod);

        } else if (c.hasBottom() && c.hasRight() && c.getRotation() == 1) {

            horizontalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
            if (c.getProgress() >= c.turnProgress)
                horizontalCableLen = CABLE_LENGTH * c.turnProgress / c.maxProgress;
            drawBar(g, x + (CELL_SIZE >> 1) - h1, y + CELL_SIZE - horizontalCableLen, blinkPeriod, horizontalCableLen);
            drawBar(g, x + CELL_SIZE - horizontalCableLen, y + (CELL_SIZE >> 1) - h1, horizontalCableLen, blinkPeriod);

        } else if (c.hasBottom() && c.hasLeft() && c.getRotation() == 2) {

            horizontalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
            if (c.getProgress() >= c.turnProgress)
                horizontalCableLen = CABLE_LENGTH * c.turnProgress / c.maxProgress;
            drawBar(g, x + (CELL_SIZE >> 1) - h1, y + CELL_SIZE - horizontalCableLen, blinkPeriod, horizontalCableLen);
            drawBar(g, x, y + (CELL_SIZE >> 1) - h1, horizontalCableLen, blinkPeriod);

        } else if (c.hasTop() && c.hasLeft() && c.getRotation() == 3) {
            horizontalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
            if (c.getProgress() >= c.turnProgress)
                horizontalCableLen = CABLE_LENGTH * c.turnProgress / c.maxProgress;
            drawBar(g, x + (CELL_SIZE >> 1) - h1, y, blinkPeriod, horizontalCableLen);
            drawBar(g, x, y + (CELL_SIZE >> 1) - h1, horizontalCableLen, blinkPeriod);

        } else if (c.hasTop() && c.getRotation() == 0) {
            // Up to turnProgress only the entry leg grows. Past it, the entry leg is held at its
            // turn length and the exit leg grows from the centre by the remaining progress. With
            // maxProgress 10, turnProgress 5 and progress 8, the legs are 34 and 20 pixels (204 /
            // 10 truncated).
            if (c.getProgress() <= c.turnProgress) {
                verticalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
                drawBar(g, x + (CELL_SIZE >> 1) - h1, y, blinkPeriod, verticalCableLen);
            } else {
                verticalCableLen = CABLE_LENGTH * c.turnProgress / c.maxProgress;
                horizontalCableLen = CABLE_LENGTH * (c.getProgress() - c.turnProgress) / c.maxProgress;
                drawBar(g, x + (CELL_SIZE >> 1) - h1, y, blinkPeriod, verticalCableLen);
                drawBar(g, x + (CELL_SIZE >> 1) - h1, y + (CELL_SIZE >> 1) - h1, horizontalCableLen, blinkPeriod);
            }
        } else if (c.hasRight() && c.getRotation() == 0) {

            if (c.getProgress() <= c.turnProgress) {
                horizontalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
                drawBar(g, x + CELL_SIZE - horizontalCableLen, y + (CELL_SIZE >> 1) - h1, horizontalCableLen + 10, blinkPeriod);
            } else {

                verticalCableLen = CABLE_LENGTH * c.turnProgress / c.maxProgress;
                horizontalCableLen = CABLE_LENGTH * (c.getProgress() - c.turnProgress) / c.maxProgress;
                drawBar(g, x + CELL_SIZE - verticalCableLen, y + (CELL_SIZE >> 1) - h1, verticalCableLen + 10, blinkPeriod);
                // The exit leg grows upward, its top edge moving away from the centre, so its
                // lower end stays at the midline plus h1.
                drawBar(g, x + (CELL_SIZE >> 1) - h1, y + (CELL_SIZE >> 1) - horizontalCableLen + h1, blinkPeriod, horizontalCableLen);
            }
        } else if (c.hasRight() && c.getRotation() == 1) {

            if (c.getProgress() <= c.turnProgress) {
                horizontalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
                drawBar(g, x + CELL_SIZE - horizontalCableLen, y + (CELL_SIZE >> 1) - h1, horizontalCableLen + 5, blinkPeriod);
            } else {
                verticalCableLen = CABLE_LENGTH * c.turnProgress / c.maxProgress;
                horizontalCableLen = CABLE_LENGTH * (c.getProgress() - c.turnProgress) / c.maxProgress;
                drawBar(g, x + CELL_SIZE - verticalCableLen, y + (CELL_SIZE >> 1) - h1, verticalCableLen + 5, blinkPeriod);
                drawBar(g, x + (CELL_SIZE >> 1) - h1, y + (CELL_SIZE >> 1), blinkPeriod, horizontalCableLen);
            }
        } else if (c.hasBottom() && c.getRotation() == 1) {

            if (c.getProgress() <= c.turnProgress) {
                verticalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
                drawBar(g, x + (CELL_SIZE >> 1) - h1, y + CELL_SIZE - verticalCableLen, blinkPeriod, verticalCableLen);
            } else {
                verticalCableLen = CABLE_LENGTH * c.turnProgress / c.maxProgress;
                horizontalCableLen = CABLE_LENGTH * (c.getProgress() - c.turnProgress) / c.maxProgress;
                drawBar(g, x + (CELL_SIZE >> 1) - h1, y + CELL_SIZE - verticalCableLen, blinkPeriod, verticalCableLen);
                drawBar(g, x + (CELL_SIZE >> 1), y + (CELL_SIZE >> 1) - h1, horizontalCableLen, blinkPeriod);
            }
        } else if (c.hasLeft() && c.getRotation() == 2) {

            if (c.getProgress() <= c.turnProgress) {
                horizontalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
                drawBar(g, x, y + (CELL_SIZE >> 1) - h1, horizontalCableLen, blinkPeriod);
            } else {
                verticalCableLen = CABLE_LENGTH * c.turnProgress / c.maxProgress;
                horizontalCableLen = CABLE_LENGTH * (c.getProgress() - c.turnProgress) / c.maxProgress;

                drawBar(g, x, y + (CELL_SIZE >> 1) - h1, verticalCableLen, blinkPeriod);
                drawBar(g, x + (CELL_SIZE >> 1) - h1, y + (CELL_SIZE >> 1), blinkPeriod, horizontalCableLen);
            }
        } else if (c.hasBottom() && c.getRotation() == 2) {

            if (c.getProgress() <= c.turnProgress) {
                verticalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
                drawBar(g, x + (CELL_SIZE >> 1) - h1, y + CELL_SIZE - verticalCableLen, blinkPeriod, verticalCableLen);
            } else {
                verticalCableLen = CABLE_LENGTH * c.turnProgress / c.maxProgress;
                horizontalCableLen = CABLE_LENGTH * (c.getProgress() - c.turnProgress) / c.maxProgress;

                drawBar(g, x + (CELL_SIZE >> 1) - h1, y + CELL_SIZE - verticalCableLen, blinkPeriod, verticalCableLen);
                // The exit leg grows leftward, so its right end stays at the midline plus h1.
                drawBar(g, x + (CELL_SIZE >> 1) - horizontalCableLen + h1, y + (CELL_SIZE >> 1) - h1, horizontalCableLen, blinkPeriod);
            }
        } else if (c.hasLeft() && c.getRotation() == 3) {

            if (c.getProgress() <= c.turnProgress) {
                horizontalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
                drawBar(g, x, y + (CELL_SIZE >> 1) - h1, horizontalCableLen, blinkPeriod);
            } else {

                verticalCableLen = CABLE_LENGTH * c.turnProgress / c.maxProgress;
                horizontalCableLen = CABLE_LENGTH * (c.getProgress() - c.turnProgress) / c.maxProgress;
                drawBar(g, x, y + (CELL_SIZE >> 1) - h1, verticalCableLen, blinkPeriod);
                drawBar(g, x + (CELL_SIZE >> 1) - h1, y + (CELL_SIZE >> 1) - horizontalCableLen + h1, blinkPeriod, horizontalCableLen);
            }
        } else if (c.hasTop() && c.getRotation() == 3) {

            if (c.getProgress() <= c.turnProgress) {
                verticalCableLen = CABLE_LENGTH * c.getProgress() / c.maxProgress;
                drawBar(g, x + (CELL_SIZE >> 1) - h1, y, blinkPeriod, verticalCableLen);
            } else {

                verticalCableLen = CABLE_LENGTH * c.turnProgress / c.maxProgress;
                horizontalCableLen = CABLE_LENGTH * (c.getProgress() - c.turnProgress) / c.maxProgress;

                drawBar(g, x + (CELL_SIZE >> 1) - h1, y, blinkPeriod, verticalCableLen);
                drawBar(g, x + (CELL_SIZE >> 1) - horizontalCableLen + h1, y + (CELL_SIZE >> 1) - h1, horizontalCableLen, blinkPeriod);
            }
        }

        // Completion here depends only on maxProgress. A cell matching no branch draws nothing but
        // still reports completion at maxProgress.
        if (c.getProgress() == c.maxProgress)
            return true;

        return false;
    }

}
