package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimatedSprite;
import unnamed.BitmapFont;
import unnamed.CellMask;
import unnamed.FontData;
import unnamed.GameConfig;
import unnamed.GlyphTable;
import unnamed.SoundPlayer;

/**
 * Main game canvas; it also runs as a Runnable. Its static initResources must run before any
 * drawing uses the sprites, fonts or frame metrics.
 */
public final class CircuitCanvas extends Canvas implements Runnable {
    private boolean paused = false;
    private boolean confirmPending = false;
    private SoundPlayer soundPlayer;
    private byte stage = 1;
    private boolean selectPressed = false;
    private boolean started = false;
    private int cellWidth;
    private FontData titleSprite;
    private GlyphTable hudSprites;
    private FontData boardBackground;
    private GlyphTable boardBackgroundOverlay;
    private FontData menuSprite;
    private GlyphTable treasureSprites;
    private FontData handArchive;
    private GlyphTable handSprites;
    private FontData backgroundArchive;
    private GlyphTable backgroundSprites;
    private BitmapFont textFont = null;
    private BitmapFont shadowFont = null;
    private BitmapFont bodyFont = null;
    private FontData buttonMetrics;
    private GlyphTable menuSprites;
    private FontData destTiles;
    private FontData boardSprite;
    private FontData focusTiles;
    private AnimatedSprite cardSprites;
    private AnimatedSprite iconSprites;
    private AnimatedSprite buttonSprites;
    private AnimatedSprite backButtons;
    private long lastTime;
    private Image enableSoundImage;
    private Image boardImage;
    private Image backgroundImage;
    private Image panelImage;
    private Image bannerImage;
    private int cursorRow;
    private int cursorCol;
    private boolean dialogOpen;
    private boolean isLoading;
    private boolean cellSelected;
    boolean actionLatched;
    private boolean cellConfirmed;
    private boolean exitRequested;
    boolean cellTouched;
    private boolean fadeOut;
    private int cursorX;
    private int connectedCount;
    CellMask baseGrid;
    CellMask altGrid;
    private CellMask progress;
    private CellMask achievementFlags;
    private int[] bevelRed = {0, 0, 0};
    private int[] bevelGreen = {0, 0, 0};
    private int[] bevelBlue = {0, 0, 0};
    private int filledCount;
    private boolean isReady = false;
    private int[] levelStars = new int[5];
    private int bestScore;
    private int bestMoves;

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
            canvas.boardImage = Image.createImage("/button_yes.png");
            canvas.backgroundImage = Image.createImage("/button_no.png");
            canvas.panelImage = Image.createImage("/button_yes_selected.png");
            canvas.bannerImage = Image.createImage("/button_no_selected.png");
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
            canvas.bodyFont.markDirty(1);
        }

        // Each archive is loaded before its GlyphTable is built, because the frame lookups below
        // go through these tables.
        canvas.titleSprite = new FontData();
        canvas.titleSprite.load(FontData.readResource("/text.GT"), true);
        canvas.hudSprites = new GlyphTable(canvas.titleSprite);
        canvas.boardBackground = new FontData();
        canvas.boardBackground.load(FontData.readResource("/framegt.GT"), true);
        canvas.boardBackgroundOverlay = new GlyphTable(canvas.boardBackground);
        canvas.menuSprite = new FontData();
        canvas.menuSprite.load(FontData.readResource("/treasure.GT"), true);
        canvas.treasureSprites = new GlyphTable(canvas.menuSprite);
        canvas.handArchive = new FontData();
        canvas.handArchive.load(FontData.readResource("/handgt.GT"), true);
        canvas.handSprites = new GlyphTable(canvas.handArchive);
        canvas.backgroundArchive = new FontData();
        canvas.backgroundArchive.load(FontData.readResource("/bg.GT"), true);
        canvas.backgroundSprites = new GlyphTable(canvas.backgroundArchive);
        canvas.buttonMetrics = new FontData();
        canvas.buttonMetrics.load(FontData.readResource("/menugt.GT"), true);
        canvas.menuSprites = new GlyphTable(canvas.buttonMetrics);
        // These three archives are only created here, not loaded.
        canvas.boardSprite = new FontData();
        canvas.destTiles = new FontData();
        canvas.focusTiles = new FontData();
        // The first entry starts set in both grids.
        canvas.baseGrid = new CellMask(50, "1");
        canvas.baseGrid.set(0, true);
        canvas.altGrid = new CellMask(31, "2");
        canvas.altGrid.set(0, true);
        canvas.progress = new CellMask(3, "3");
        canvas.achievementFlags = new CellMask(2, "4");
        canvas.getWidth();
        canvas.getHeight();
        canvas.exitRequested = false;
        canvas.dialogOpen = true;
        canvas.isLoading = false;
        GameConfig.screenState = 7;
        canvas.cellSelected = false;
        canvas.actionLatched = false;
        canvas.cellConfirmed = false;
        canvas.cursorX = 0;
        canvas.connectedCount = 0;
        canvas.cursorRow = 0;
        canvas.cursorCol = 0;
        canvas.cellTouched = true;
        canvas.fadeOut = false;
        // These reads must follow the loads above. The frame and menu metrics in GameConfig come
        // from fixed table entries 0, 1, 7, 8 and 28.
        int frameIndex = canvas.boardBackgroundOverlay.getEntry(0).imageIndex();
        int height = canvas.boardBackground.frameHeight(frameIndex);
        GameConfig.frameTopHeight = height;
        frameIndex = canvas.boardBackgroundOverlay.getEntry(1).imageIndex();
        int width = canvas.boardBackground.frameWidth(frameIndex);
        GameConfig.frameSideWidth = width;
        frameIndex = canvas.boardBackgroundOverlay.getEntry(7).imageIndex();
        height = canvas.boardBackground.frameHeight(frameIndex);
        width = canvas.boardBackground.frameWidth(frameIndex);
        // Corner size is the frame size plus 15; a 20x20 frame gives 35x35.
        GameConfig.cornerWidth = width + 15;
        GameConfig.cornerHeight = height + 15;
        frameIndex = canvas.menuSprites.getEntry(8).imageIndex();
        height = canvas.buttonMetrics.frameHeight(frameIndex);
        width = canvas.buttonMetrics.frameWidth(frameIndex);
        GameConfig.menuItemWidth = width;
        GameConfig.menuItemHeight = height;
        frameIndex = canvas.menuSprites.getEntry(28).imageIndex();
        height = canvas.buttonMetrics.frameHeight(frameIndex);
        width = canvas.buttonMetrics.frameWidth(frameIndex);
        // The button gets 5 pixels of padding; a 40x16 frame gives 45x21.
        GameConfig.buttonWidth = width + 5;
        GameConfig.buttonHeight = height + 5;

        // Shift each treasure position by half its frame size so it marks the frame's centre.
        for (int i = 0; i < GameConfig.treasureFrames.length; i++) {
            // levelStars has 5 slots, so treasureFrames must have at most 5 entries and
            // treasurePositions needs as many rows. The positions are changed in place, so each
            // call shifts them again. bestScore and bestMoves only hold the frame width and height
            // here.
            canvas.levelStars[i] = canvas.treasureSprites.getEntry(GameConfig.treasureFrames[i]).imageIndex();
            canvas.bestScore = canvas.menuSprite.frameWidth(canvas.levelStars[i]);
            canvas.bestMoves = canvas.menuSprite.frameHeight(canvas.levelStars[i]);
            // With a width of 25, x moves by 12; the shift rounds down.
            GameConfig.treasurePositions[i][0] = GameConfig.treasurePositions[i][0] + (canvas.bestScore >> 1);
            GameConfig.treasurePositions[i][1] = GameConfig.treasurePositions[i][1] + (canvas.bestMoves >> 1);
        }

        canvas.cardSprites = new AnimatedSprite(canvas.buttonMetrics, 14);
        canvas.iconSprites = new AnimatedSprite(canvas.buttonMetrics, 14);
        canvas.buttonSprites = new AnimatedSprite(canvas.buttonMetrics, 18);
        canvas.backButtons = new AnimatedSprite(canvas.buttonMetrics, 18);
        // This comes after the last frame-size query on menuSprite.
        canvas.menuSprite.finishLoading();
        canvas.filledCount = 0;
        // The ready flag is set last, only once every step above has finished.
        canvas.isReady = true;
    }

    static void resetGame(CircuitCanvas canvas) {
        canvas.loadLevel();
    }
}
