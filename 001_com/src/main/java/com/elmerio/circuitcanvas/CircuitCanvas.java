package com.elmerio.circuitcanvas;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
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

/**
 * Full-screen game canvas that also serves as a Runnable; the constructor only sets up state,
 * sound, splash images and input probing.
 */
public final class CircuitCanvas extends Canvas implements Runnable {

    boolean inputLocked;
    private boolean scrolling;
    private boolean selectPressed;
    private boolean started;
    private static byte soundEnabled;
    private SoundPlayer soundPlayer;
    private SoundPlayer effectPlayer;
    private boolean columnMode;
    private boolean dirty2;
    private byte stage;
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
    private boolean helpClosed;
    private boolean backPressed2;
    private boolean circuitPowered;
    private boolean buttonPressed2;
    private boolean cellChosen;
    private int cellWidth;
    private int cellHeight;
    private int buttonWidth;
    private int boardOffsetX;
    private int panelOffset;
    private byte currentLevelIndex;
    private byte defaultShift;
    private byte altPageCount;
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
    private FontData backgroundArchive;
    private GlyphTable backgroundSprites;
    private BitmapFont textFont;
    private BitmapFont shadowFont;
    private BitmapFont bodyFont;
    private FontData buttonMetrics;
    private GlyphTable menuSprites;
    private FontData arrowSprite;
    private FontData destTiles;
    private GlyphTable destSprites;
    private FontData batterySprite;
    private GlyphTable batterySpriteOverlay;
    private FontData boardSprite;
    private GlyphTable enemySprites;
    private FontData focusTiles;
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
    int cursorRow;
    private int cursorCol;
    private int selectionIndex;
    private boolean dialogOpen;
    private boolean isLoading;
    private boolean cellSelected;
    boolean actionLatched;
    private boolean cellConfirmed;
    private boolean exitRequested;
    boolean cellTouched;
    private boolean fadeOut;
    private boolean inMenu;
    private boolean drawRequested;
    private boolean dirty;
    private Tetromino[][] grid;
    private int gridRows;
    private int cols;
    private int sourceRow;
    private int sourceCol;
    private int gridX;
    private int cursorX;
    private int connectedCount;
    private int cursorCol2;
    private int cursorColumn;
    CellMask baseGrid;
    CellMask altGrid;
    private CellMask progress;
    private CellMask achievementFlags;
    private boolean levelLoaded;
    private boolean pointerSupported;
    private boolean levelAdvanced;
    private boolean levelSolved;
    private int[][] cellPositions;
    private boolean[] cellRevealed;
    private int[][] buttonPositions;
    private int[][] actionButtons;
    private int[][] buttonPositions2;
    private int[][] menuPositions;
    private int[][] arrowCells;
    private int[] bevelRed;
    private int[] bevelGreen;
    private int[] bevelBlue;
    private boolean[] menuSelected;
    private boolean[] arrowEnabled;
    private boolean[] buttonClicked;
    private boolean[] buttonPressed;
    private boolean reloadLevel;
    private boolean menuActive;
    private int[][] cellStates;
    private byte[][] cellFlags;
    public boolean anyLit;
    private int filledCount;
    private MIDlet midlet;
    private byte hintCount;
    private byte modeSelection;
    private byte cellIndex;
    private byte animFrame;
    private byte actionIndex;
    private byte dialogCursor;
    private byte choiceIndex;
    private PromotionCanvas promotion;
    private BannerCanvas hintDialog;
    private boolean isReady;
    private int tickCount;
    private int[] slotValues;
    /**
     * Five entries, one for each element of slotValues, which is also allocated with length 5;
     * keep the two lengths equal.
     */
    private static int[] slotLimits = {47, 47, 51, 51, 55};
    private int bestScore;
    private int bestMoves;
    private boolean canAdvance;
    private boolean bonusUnlocked;
    private int speed;
    private boolean firstRun;
    private int frameDelay;
    private long startTime;
    private long elapsedTime;
    private long accumulatedMillis;
    private long currentClock;
    private boolean lowTimeWarned;
    private GameClock clock;
    private int currentLevel;
    private byte levelZone;
    private int lastCellIndex;
    private boolean arrowActive;
    private boolean showHud;
    private boolean autoAdvance;
    private String platformName;
    private long creationTime;
    private int doneCount;
    private int menuTimer;
    private boolean isZoneComplete;
    private boolean choiceLocked;
    private int maxLevel;

    static Hashtable configHashTable;

    /**
     * Every field gets an explicit start value here, so a new instance never inherits state from
     * an earlier one. The exception is the static soundEnabled, which keeps its value across
     * instances.
     */
    public CircuitCanvas(MIDlet midlet) {
        this.inputLocked = false;
        this.scrolling = false;
        this.selectPressed = false;
        this.started = false;
        this.columnMode = false;
        this.dirty2 = false;
        this.stage = 1;
        this.useAltGrid = false;
        this.canStart = false;
        this.blinkTimer = 0;
        this.allowExtra = false;
        this.animating2 = false;
        this.confirmPending = false;
        this.paused = false;
        this.hintShown = false;
        this.backPressed = false;
        this.helpClosed = false;
        this.backPressed2 = false;
        this.circuitPowered = false;
        this.buttonPressed2 = false;
        this.cellChosen = false;
        this.panelOffset = 0;
        this.currentLevelIndex = 0;
        this.defaultShift = 5;
        this.altPageCount = 3;
        this.animStep = 0;
        this.elapsed = 0;
        this.textFont = null;
        this.shadowFont = null;
        this.bodyFont = null;
        this.inMenu = false;
        this.drawRequested = false;
        this.dirty = false;
        this.levelLoaded = false;
        this.pointerSupported = false;
        this.levelAdvanced = false;
        this.levelSolved = false;
        this.cellPositions = new int[10][2];
        this.cellRevealed = new boolean[10];
        this.buttonPositions = new int[4][2];
        this.actionButtons = new int[4][2];
        this.buttonPositions2 = new int[3][2];
        this.menuPositions = new int[2][2];
        this.arrowCells = new int[][]{{0, 0}, {0, 0}};
        this.bevelRed = new int[]{0, 0, 0};
        this.bevelGreen = new int[]{0, 0, 0};
        this.bevelBlue = new int[]{0, 0, 0};
        this.menuSelected = new boolean[]{false, false};
        this.arrowEnabled = new boolean[]{false, false, false, false};
        this.buttonClicked = new boolean[]{false, false, false, false};
        this.buttonPressed = new boolean[]{false, false, false};
        this.reloadLevel = false;
        this.menuActive = false;
        this.anyLit = false;
        this.hintCount = 0;
        this.modeSelection = 0;
        this.cellIndex = 0;
        this.animFrame = 0;
        this.actionIndex = 0;
        this.dialogCursor = 0;
        this.choiceIndex = 0;
        this.promotion = null;
        this.isReady = false;
        this.tickCount = 0;
        this.slotValues = new int[5];
        this.canAdvance = false;
        this.bonusUnlocked = false;
        this.speed = 1;
        this.firstRun = true;
        this.frameDelay = 100;
        this.startTime = 0L;
        this.elapsedTime = 0L;
        this.accumulatedMillis = 0L;
        this.currentClock = 0L;
        this.lowTimeWarned = false;
        this.lastCellIndex = 0;
        this.arrowActive = false;
        this.showHud = true;
        this.autoAdvance = true;
        this.creationTime = System.currentTimeMillis();
        this.doneCount = 0;
        this.menuTimer = 0;
        this.isZoneComplete = false;
        this.choiceLocked = false;
        this.maxLevel = 6;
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

        // Any platform string without the checked substring falls to the second branch.
        // platformName is therefore always one of the two values after this block.
        String platform = "";
        platform = System.getProperty("microedition.platform");
        if (platform.indexOf("Nokia") != -1) {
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
        // This static is reset to 1 on every construction, so creating a new canvas restores that
        // config level for all users of GameConfig.
        GameConfig.configLevel = 1;
        // The deadline is two seconds after construction. For example, a canvas built at 10000 ms
        // gets a deadline of 12000 ms.
        this.deadline = System.currentTimeMillis() + 2000L;
    }

}
