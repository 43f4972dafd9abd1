package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import unnamed.SpriteSheet;
import unnamed.BitmapFont;
import unnamed.SpriteBank;

public final class CircuitCanvas extends Canvas implements Runnable
{
	private int[][] gridCells = new int[1][2];
	private int[][] slotSizes = new int[1][2];
	private int[][] slotStates = new int[1][2];
	private int[][] bounds = new int[1][2];
	private boolean paused = false;
	private boolean loaded = false;
	private static byte soundMode;
	private unnamed.SoundPlayer circuit;
	private byte difficulty = 1;
	private boolean complete = false;
	private int currentLevel;
	private boolean dragging = false;
	private int cursorY;
	private byte alternatePageCount = 3;
	private SpriteSheet backgroundLayer;
	private SpriteBank backgroundTiles;
	private SpriteSheet boardLayer;
	private SpriteBank boardTiles;
	private SpriteSheet treasureSheet;
	private SpriteBank overlayTiles;
	private SpriteSheet frameLayer;
	private SpriteBank frameTiles;
	private SpriteSheet bgSheet;
	private SpriteBank bgFrames;
	private BitmapFont titleFont = null;
	private BitmapFont shadowFont = null;
	private BitmapFont paragraphFont = null;
	private SpriteSheet menuSheet;
	private SpriteBank cursorTiles;
	private SpriteSheet destinationSheet;
	private SpriteSheet buttonLayer;
	private SpriteSheet focusSheet;
	private unnamed.Button boardSprite1;
	private unnamed.Button boardSprite2;
	private unnamed.Button backButton;
	private unnamed.Button boardSprite4;
	private unnamed.Button boardSprite5;
	private unnamed.Button boardSprite6;
	private unnamed.Button boardSprite7;
	private unnamed.Button boardSprite8;
	private unnamed.Button buttonHelpA;
	private unnamed.Button buttonHelpB;
	private unnamed.Button buttonHelpC;
	private unnamed.Button buttonHelpD;
	private unnamed.Button buttonScoreA;
	private unnamed.Button buttonScoreB;
	private unnamed.Button buttonScoreC;
	private unnamed.Button buttonScoreD;
	private Image loadingImage;
	private Image titleImage;
	private Image backgroundImage;
	private Image frameImage;
	private Image buttonImage;
	private int curRow;
	private int curCol;
	private boolean busy2;
	private boolean needRepaint;
	private boolean cellSelected2;
	boolean continueLocked;
	private boolean cellCleared;
	private boolean held;
	boolean drawPending;
	private boolean animating;
	private int boardBottom;
	private int matchedCount;
	unnamed.Layer levelData;
	unnamed.Layer altLevelData;
	private unnamed.Layer helpSeen;
	private unnamed.Layer bonusProgress;
	private int frameCount2;
	private boolean hasSaveData = false;
	private int[] starScores = new int[5];
	private int pointerDownX;
	private int pointerDownY;

	/**
	 * This builds every sprite sheet, font and button and writes sizes into the static Layout
	 * fields. It must finish before anything reads Layout or the button positions.
	 */
	static void initGame(CircuitCanvas canvas)
	{
		// Each image that fails to load is logged and its field stays unset. The later images in
		// the block are skipped too, and setup continues.
		try {
			canvas.loadingImage = Image.createImage("/enable_sound.png");
			canvas.titleImage = Image.createImage("/button_yes.png");
			canvas.backgroundImage = Image.createImage("/button_no.png");
			canvas.frameImage = Image.createImage("/button_yes_selected.png");
			canvas.buttonImage = Image.createImage("/button_no_selected.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Fonts are built only on the first call, keyed on titleFont. The sprite sheets below are
		// rebuilt on every call.
		if (canvas.titleFont == null)
		{
			canvas.shadowFont = new BitmapFont(SpriteSheet.readResource("/fontstripfocus.GT"), "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!(),.-'|/=%#$~+<>?:;[]{}@^_0123456789*&", true);
			canvas.titleFont = new BitmapFont(SpriteSheet.readResource("/fontstrip.GT"), "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!(),.-'|/=%#$~+<>?:;[]{}@^_0123456789*&", true);
			canvas.paragraphFont = new BitmapFont(SpriteSheet.readResource("/smallfontstrip.GT"), "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!(),.-'|/=%#$~+<>?:;[]{}@^_0123456789*&", true);
			canvas.paragraphFont.setSpacing(1);
		}

		canvas.backgroundLayer = new SpriteSheet();
		canvas.backgroundLayer.loadData(SpriteSheet.readResource("/text.GT"), true);
		canvas.backgroundTiles = new SpriteBank(canvas.backgroundLayer);
		canvas.boardLayer = new SpriteSheet();
		canvas.boardLayer.loadData(SpriteSheet.readResource("/framegt.GT"), true);
		canvas.boardTiles = new SpriteBank(canvas.boardLayer);
		canvas.treasureSheet = new SpriteSheet();
		canvas.treasureSheet.loadData(SpriteSheet.readResource("/treasure.GT"), true);
		canvas.overlayTiles = new SpriteBank(canvas.treasureSheet);
		canvas.frameLayer = new SpriteSheet();
		canvas.frameLayer.loadData(SpriteSheet.readResource("/handgt.GT"), true);
		canvas.frameTiles = new SpriteBank(canvas.frameLayer);
		canvas.bgSheet = new SpriteSheet();
		canvas.bgSheet.loadData(SpriteSheet.readResource("/bg.GT"), true);
		canvas.bgFrames = new SpriteBank(canvas.bgSheet);
		canvas.menuSheet = new SpriteSheet();
		canvas.menuSheet.loadData(SpriteSheet.readResource("/menugt.GT"), true);
		canvas.cursorTiles = new SpriteBank(canvas.menuSheet);
		canvas.buttonLayer = new SpriteSheet();
		canvas.destinationSheet = new SpriteSheet();
		canvas.focusSheet = new SpriteSheet();
		// Only levelData and altLevelData are loaded here. helpSeen and bonusProgress are only
		// constructed.
		canvas.levelData = new unnamed.Layer(50, "1");
		canvas.levelData.load(0, true);
		canvas.altLevelData = new unnamed.Layer(31, "2");
		canvas.altLevelData.load(0, true);
		canvas.helpSeen = new unnamed.Layer(3, "3");
		canvas.bonusProgress = new unnamed.Layer(2, "4");
		canvas.getWidth();
		canvas.getHeight();
		canvas.held = false;
		canvas.busy2 = true;
		canvas.needRepaint = false;
		unnamed.Layout.menuState = 7;
		canvas.cellSelected2 = false;
		canvas.continueLocked = false;
		canvas.cellCleared = false;
		canvas.boardBottom = 0;
		canvas.matchedCount = 0;
		canvas.curRow = 0;
		canvas.curCol = 0;
		canvas.drawPending = true;
		canvas.animating = false;
		int moduleId;
		int height;
		int width;
		moduleId = canvas.boardTiles.getFrame(0).getModuleId();
		unnamed.Layout.frameTopHeight = canvas.boardLayer.getModuleHeight(moduleId);
		moduleId = canvas.boardTiles.getFrame(1).getModuleId();
		unnamed.Layout.frameSideWidth = canvas.boardLayer.getModuleWidth(moduleId);
		moduleId = canvas.boardTiles.getFrame(7).getModuleId();
		height = canvas.boardLayer.getModuleHeight(moduleId);
		width = canvas.boardLayer.getModuleWidth(moduleId);
		// The popup is the frame-7 module plus a 15-pixel margin each way. A 100x60 module gives a
		// 115x75 popup.
		unnamed.Layout.popupWidth = width + 15;
		unnamed.Layout.popupHeight = height + 15;
		moduleId = canvas.cursorTiles.getFrame(17).getModuleId();
		height = canvas.menuSheet.getModuleHeight(moduleId);
		width = canvas.menuSheet.getModuleWidth(moduleId);
		unnamed.Layout.titleWidth = width;
		unnamed.Layout.titleHeight = height;
		moduleId = canvas.cursorTiles.getFrame(25).getModuleId();
		height = canvas.menuSheet.getModuleHeight(moduleId);
		width = canvas.menuSheet.getModuleWidth(moduleId);
		// Frame 25 gets a smaller 5-pixel margin. A 40x20 module gives a 45x25 box.
		unnamed.Layout.boxWidth = width + 5;
		unnamed.Layout.boxHeight = height + 5;

		// Shift each treasure position to the centre of its sprite
		int index;
		// This shifts the static Layout.treasurePositions in place, so a second call to initGame
		// moves every treasure by another half-size. starScores has five slots, so
		// treasureFrameIds must hold at most five ids.
		for (index = 0; index < unnamed.Layout.treasureFrameIds.length; ++index)
		{
			// starScores, pointerDownX and pointerDownY act as scratch here. After the loop they
			// hold the last treasure's module id, width and height.
			canvas.starScores[index] = canvas.overlayTiles.getFrame(unnamed.Layout.treasureFrameIds[index]).getModuleId();
			canvas.pointerDownX = canvas.treasureSheet.getModuleWidth(canvas.starScores[index]);
			canvas.pointerDownY = canvas.treasureSheet.getModuleHeight(canvas.starScores[index]);
			// Halving with >> 1 rounds down. A sprite 25 wide and 18 high moves its point right by
			// 12 and down by 9.
			unnamed.Layout.treasurePositions[index][0] += canvas.pointerDownX >> 1;
			unnamed.Layout.treasurePositions[index][1] += canvas.pointerDownY >> 1;
		}

		canvas.boardSprite1 = new unnamed.Button(canvas.menuSheet, 8);
		canvas.boardSprite2 = new unnamed.Button(canvas.menuSheet, 10);
		canvas.backButton = new unnamed.Button(canvas.menuSheet, 9);
		canvas.boardSprite4 = new unnamed.Button(canvas.menuSheet, 11);
		canvas.boardSprite5 = new unnamed.Button(canvas.menuSheet, 8);
		canvas.boardSprite6 = new unnamed.Button(canvas.menuSheet, 10);
		canvas.boardSprite7 = new unnamed.Button(canvas.menuSheet, 9);
		canvas.boardSprite8 = new unnamed.Button(canvas.menuSheet, 11);
		canvas.buttonHelpA = new unnamed.Button(canvas.menuSheet, 12);
		canvas.buttonHelpB = new unnamed.Button(canvas.menuSheet, 14);
		canvas.buttonHelpC = new unnamed.Button(canvas.menuSheet, 13);
		canvas.buttonHelpD = new unnamed.Button(canvas.menuSheet, 15);
		canvas.buttonScoreA = new unnamed.Button(canvas.menuSheet, 12);
		canvas.buttonScoreB = new unnamed.Button(canvas.menuSheet, 14);
		canvas.buttonScoreC = new unnamed.Button(canvas.menuSheet, 13);
		canvas.buttonScoreD = new unnamed.Button(canvas.menuSheet, 15);
		// Each y here is the layout position plus the full height of the matching button module.
		canvas.gridCells[0][0] = unnamed.Layout.firstButtonPos[0];
		canvas.gridCells[0][1] = unnamed.Layout.firstButtonPos[1];
		canvas.gridCells[0][1] += canvas.menuSheet.getModuleHeight(canvas.backButton.getModuleId());
		canvas.slotSizes[0][0] = unnamed.Layout.secondButtonPos[0];
		canvas.slotSizes[0][1] = unnamed.Layout.secondButtonPos[1];
		canvas.slotSizes[0][1] += canvas.menuSheet.getModuleHeight(canvas.boardSprite4.getModuleId());
		canvas.slotStates[0][0] = unnamed.Layout.thirdButtonPos[0];
		canvas.slotStates[0][1] = canvas.gridCells[0][1];
		// The y of slotStates falls between the two button rows. With gridCells y 60, a
		// back-button height of 20 and a boardSprite1 height of 30, it is 60 + 10 + 15 = 85.
		canvas.slotStates[0][1] += canvas.menuSheet.getModuleHeight(canvas.backButton.getModuleId()) >> 1;
		canvas.slotStates[0][1] += canvas.menuSheet.getModuleHeight(canvas.boardSprite1.getModuleId()) >> 1;
		canvas.bounds[0][0] = unnamed.Layout.fourthButtonPos[0];
		// bounds shares slotStates' row, so changing the sum above moves both.
		canvas.bounds[0][1] = canvas.slotStates[0][1];
		// This must stay after the loop and the Layout reads above, because they take module sizes
		// from treasureSheet.
		canvas.treasureSheet.releaseData();
		canvas.frameCount2 = 0;
		// This is reached only when no uncaught exception stopped setup earlier.
		canvas.hasSaveData = true;
	}

	/**
	 * This reloads the level only and does not rerun initGame, so the Layout offsets are not
	 * shifted again.
	 */
	static void restartGame(CircuitCanvas canvas)
	{
		canvas.loadLevel();
	}
}
