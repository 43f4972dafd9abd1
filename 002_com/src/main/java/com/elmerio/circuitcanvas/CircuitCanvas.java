package com.elmerio.circuitcanvas;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.elmerio.promotion.PromotionHelper;
import unnamed.BitmapFont;
import unnamed.Button;
import unnamed.Cell;
import unnamed.Layer;
import unnamed.Layout;
import unnamed.SoundPlayer;
import unnamed.SoundPlayer2;
import unnamed.SpriteBank;
import unnamed.SpriteSheet;

/**
 * This is the full-screen game canvas. It also implements Runnable and holds the board, menu,
 * sound and input state.
 */
public final class CircuitCanvas extends Canvas implements Runnable {
  
  boolean busy = false;
    private boolean initialized = false;
    private int slotPositions[][] = new int[1][2];
    private int slotSizes[][] = new int[1][2];
  
  
  private int[][] slotStates = new int[1][2];
  
  
  private int[][] bounds = new int[1][2];
  private boolean paused = false;
    private boolean loaded = false;
    
    /**
     * This is static, so one sound mode is shared by every instance in the same VM.
     */
    private static byte soundMode;
    private SoundPlayer soundPlayer;
    private SoundPlayer circuit;
    private boolean introDone = false;
    private boolean exitRequested2 = false;
    
    private byte difficulty = 1;
    boolean hardMode = false;
    private boolean boardActive = false;
    
    private int menuSelection = 0;
    private boolean autoAdvance = false;
    private boolean endingPending = false;
    private boolean complete = false;
    
  
 
    private int currentLevel;
    
    private boolean dragging = false;
  
  
    private boolean backPressed = false;
    private boolean actionPressed = false;
    
 
    private boolean inputLocked2 = false;
    private boolean cancelPressed = false;
    private boolean completionSoundPlayed = false;
    
    private boolean bonusActive = false;
    private boolean cellSelected = false;
    private int cursorY;
 
    private int digitHeight;
    private int frameCount;
    private int bubbleHeight;
    private int moveDelay = 0;
    private byte idleState = 0;
    private byte defaultPageCount = 5;
    private byte alternatePageCount = 3;
    private int menuOffset = 0;
    private int elapsedTicks = 0;
  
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
    private SpriteSheet coverSheet;
    private SpriteSheet destinationSheet;
    private SpriteBank destinationFrames;
    private SpriteSheet overlaySheet;
    private SpriteBank shapeFrames;
    private SpriteSheet buttonLayer;
    private SpriteBank buttonTiles;
    private SpriteSheet focusSheet;
    private SpriteBank focusFrames;
    private Button boardSprite1;
    private Button boardSprite2;
    private Button backButton;
    private Button boardSprite4;
    private Button boardSprite5;
    private Button boardSprite6;
    private Button boardSprite7;
    private Button boardSprite8;
    private Button buttonHelpA;
    private Button buttonHelpB;
    private Button buttonHelpC;
    private Button buttonHelpD;
    private Button buttonScoreA;
    private Button buttonScoreB;
    private Button buttonScoreC;
    private Button buttonScoreD;
    private long nextTickTime;
    private Image logoImage;
  private Image fadeImage;
    private Image loadingImage;
    private Image titleImage;
    
    private Image backgroundImage;
    private Image frameImage;
    private Image buttonImage;
  
 
    int levelIndex;
    private int curRow;
    private int curCol;
    private boolean screenReady;
    private boolean levelLoaded;
    private boolean timerRunning;
    boolean continueLocked;
    private boolean gameOver;
    private boolean levelFailed;
    boolean drawPending;
    private boolean showingDialog;
  
 
 

    private boolean keyHeld = false;
    private boolean touchHeld = false;
    private boolean redrawAll = false;
  
  private Cell[][] cells;
    private int rows;
    private int cols;
    private int boardLeft;
    private int boardTop;
    private int boardRight;
    private int boardBottom;
    private int matchedCount;
    private int cursorCol;
    private int cursorColumn;
    Layer levelData;
    Layer altLevelData;
  
  
  
  private Layer helpSeen;
  private Layer bonusProgress;
  private boolean touchActive = false;
  private boolean pointerSupported = false;
  private boolean pointerDragged = false;
  private boolean pointerReleased = false;
  
  
  /**
   * Both arrays have ten entries, so an index that is valid in one is valid in the other.
   */
  private int[][] cellPositions = new int[10][2];
  private boolean[] cellFilled = new boolean[10];
  
  
  private int[][] buttonPositions = new int[4][2];
  
  
  private int[][] levelMenuPositions = new int[4][2];
  private int[][] buttonPoints = new int[3][2];
  
  private int[][] buttonPos = new int[2][2];
  
  private int[][] arrowPositions = {
    {0, 0}, {0, 0}};
  private int[] fillRed = {0, 0, 0};
  private int[] fillGreen = {0, 0, 0};
  private int[] blueTint = {0, 0, 0};
  private boolean[] buttonSelected = {
    false, false};
  private boolean[] buttonTapped = {
    false, false, false, false};
  private boolean[] buttonPressed = {
    false, false, false, false};
  
  private boolean[] buttonSelected2 = {false, false, false};
  private boolean promptShown = false;
  private boolean resumePending = false;
  
  
    private int[][] cellState;
    private byte[][] cellKinds;
    public boolean bonusEnabled = false;
  
    private int frameCount2;
    private MIDlet midlet;
    
  private byte dirtyFlags = 0;
    private byte menuIndex = 0;
    private byte animStep = 0;
    private byte menuIndex2 = 0;
    private byte focusedButton = 0;
    private byte choiceCursor = 0;
    private byte choiceCursorB = 0;
    private PromotionHelper promoDialog = null;
    private Launcher creditsScreen;
    private boolean hasSaveData = false;
    private int lastPressedKey = 0;
    private int[] starScores = new int[5];
    /**
     * Five thresholds, one for each of the five entries in starScores; the two arrays must stay
     * the same length.
     */
    private static int[] starThresholds = {47, 47, 51, 51, 55};
    private int pointerDownX;
    private int pointerDownY;
    private boolean debugMode = false;
    private boolean bonusUnlocked = false;
    private int typewriterIndex = 1;
    private boolean animationsOn = true;
    private int fadeAlpha = 100;
    private long lastTick = 0L;

    
    private long elapsedBonus = 0L;
    private long currentTime = 0L;
    private long elapsedMillis = 0L;
  
    private boolean levelStarted = false;
  private SoundPlayer2 soundPlayer2;
    private int centerX;
    private byte pendingState;
    private int hintCount = 0;
    private boolean cellTapped = false;
    private boolean inputReady = true;
    private boolean acceptingInput = true;
    private String platform;
    /**
     * This is stamped with the construction time, not zero.
     */
    private long lastResetTime = System.currentTimeMillis();
    private int cellTally = 0;
    private int transitionTicks = 0;
  
 
    private boolean saveRequested = false;
  private boolean bonusLevel = false;
    private int blinkPeriod = 6;
    /**
     * This is static, so all instances share one table.
     */
    static Hashtable configHashTable;
  
  
  public CircuitCanvas(MIDlet midlet) {
    this.midlet = midlet;
    // Full-screen mode is switched on first, before any other setup in this constructor.
    setFullScreenMode(true);
    
    String musicFile[] = {"sounds/LoopHuntBGM_SPMIDI_NOKIA.mid",
    "sounds/LevelTimer.mid"};
    String sfxFile[] = {"sounds/sfx_menuslide.wav",
    "sounds/sfx_commonslide.wav", "sounds/sfx_slideimpact.wav"};
    // The music files and the effect files are kept in separate arrays, and "audio/wav" is the
    // content type given for this player.
    soundPlayer = new SoundPlayer(musicFile, sfxFile, "audio/wav");
    
    String circuitSFXs[] = {"sounds/sfx_tileturn.wav", "sounds/sfx_redtile.wav",
    "sounds/sfx_redslot.wav", "sounds/sfx_tileplace.wav",
    "sounds/LevelComplete.wav", "sounds/LevelFailed.wav"};
    // With null for music, this player holds only the six circuit sound effects.
    circuit = new SoundPlayer(null, circuitSFXs, "audio/wav");
    
    // Any platform string that does not contain "Nokia" falls into the "sony" branch, so every
    // other device is treated as "sony".
    String deviceName = System.getProperty("microedition.platform");
    if (deviceName.indexOf("Nokia") != -1) {
      platform = "nokia";
    } else {
      platform = "sony";
    }
   
    // If either image fails to load, the exception is only printed; the constructor carries on and
    // the field that failed stays null.
    try {    	
    	logoImage = Image.createImage("/twistlogo.png");
    	fadeImage = Image.createImage("/splash.png");
    } catch (Exception e) {
    	System.out.println( "msg= " + e.getMessage() );
    	e.printStackTrace();
    }
    
    // This second canvas is created only to ask whether the device delivers pointer events. It is
    // not shown.
    Canvas canvas = new InputCanvas(this);
    boolean hasPointerEvents = canvas.hasPointerEvents();
    canvas.hasRepeatEvents();
    // The flag is only ever set to true here, so it stays false on devices without pointer events.
    if (hasPointerEvents == true) {
      pointerSupported = true;
    } 
    
        		  // This is a static field, so the value applies to every user of Layout, not just
        		  // this canvas.
        		  Layout.displayMode = 1;
    // The first scheduled time is 2000 ms after construction; for example, if construction happens
    // at 10000 ms, nextTickTime is 12000.
    nextTickTime = System.currentTimeMillis() + 2000;
  }
  
}
