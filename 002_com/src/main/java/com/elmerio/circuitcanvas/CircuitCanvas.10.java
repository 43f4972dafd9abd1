package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;

import unnamed.Button;
import unnamed.Layout;
import unnamed.SoundPlayer;
import unnamed.SpriteBank;
import unnamed.SpriteSheet;

/**
 * Full-screen game canvas. pointerPressed only records flags, indices and positions for the screen
 * shown in Layout.state; it does not act on them itself.
 */
public final class CircuitCanvas extends Canvas implements Runnable
{
    boolean busy = false;
    private int[][] bounds = new int[1][2];
    private boolean paused = false;
    private boolean loaded = false;
    private SoundPlayer soundPlayer;
    private SoundPlayer circuit;
    boolean hardMode = false;
    private boolean boardActive = false;
    private boolean autoAdvance = false;
    private boolean dragging = false;
    private boolean inputLocked2 = false;
    private boolean cancelPressed = false;
    private boolean cellSelected = false;
    private int cursorY;
    private int digitHeight;
    private int frameCount; 
    private int bubbleHeight;
    private byte idleState = 0;
    /**
     * Page counts used to map a touch into the page strip of state 4: 5 pages normally, 3 in
     * hardMode.
     */
    private byte defaultPageCount = 5;
    private byte alternatePageCount = 3;
    private int menuOffset = 0;
    private SpriteSheet backgroundLayer;
    private SpriteSheet menuSheet;
    private SpriteBank cursorTiles;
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

    private int curRow; 
    private int curCol;
    private boolean busy2;
    private boolean cellSelected2;
    private boolean cellCleared;
    private boolean held;
    boolean drawPending;
    private boolean inTransition = false;
    private boolean exitRequested = false;
    private int rows;
    private int cols;
    private int boardRight;
    private boolean animating2 = false;
    /**
     * cellPositions and cellFilled share an index, so both must keep the same length.
     */
    private int[][] cellPositions = new int[10][2];
    private boolean[] cellFilled = new boolean[10];
    private int[][] buttonPositions = new int[4][2];
    private int[][] levelMenuPositions = new int[4][2];
    private int[][] buttonPoints = new int[3][2];
    private int[][] buttonPos = new int[2][2];
    private int[][] arrowPositions = { { 0, 0 }, { 0, 0 } };
    private boolean[] buttonSelected = { false, false };
    private boolean[] buttonTapped = { false, false, false, false };
    private boolean[] buttonPressed = { false, false, false, false };
    /**
     * The third entry can only be set while autoAdvance is on; otherwise state 7 tests just the
     * first two buttons.
     */
    private boolean[] buttonSelected2 = { false, false, false};
    private int centerX;
    private byte pendingState;
    private int hintCount = 0;
    private boolean cellTapped = false;
    private boolean bonusLevel = false;

    // Marks which on-screen control was touched for the current screen state;
    // the soft keys in the bottom corners are checked on every screen.
    protected final void pointerPressed(int x, int y)
    {
        // Touches are ignored while a transition runs or the canvas is busy. The cast truncates,
        // so any progress below 1.0 counts as finished. The soft-key checks at the end of the
        // method still run when this guard fails.
        if ((int) Layout.transitionProgress == 0 && !busy && !inTransition)
        {
            switch (Layout.state)
            {
                case 3:
                    if (menuOffset == 0)
                    {
                        for (int i = 0; i < buttonPositions.length; ++i)
                        {
                            // All button hit tests here reach half a width either side of the
                            // centre. Vertically they run from half a height above the centre to a
                            // full height below it. For example, a 40-pixel-high button centred at
                            // y=100 accepts y from 81 to 139. All comparisons are strict, so edge
                            // pixels miss.
                            if (x > buttonPositions[i][0] - (Layout.menuButtonWidth >> 1) && x < buttonPositions[i][0] + (Layout.menuButtonWidth >> 1) && y > buttonPositions[i][1] - (Layout.menuButtonHeight >> 1) && y < buttonPositions[i][1] + Layout.menuButtonHeight)
                            {
                                buttonTapped[i] = true;
                            }
                        }
                        
                        // Bottom-right soft key, widened by 5 pixels beyond its sprite size.
                        if (x > getWidth() - (Layout.softKeyWidth + 5) && x < getWidth() && y > getHeight() - (Layout.softKeyHeight + 5) && y < getHeight())
                        {
                            paused = true;
                        }
                    }
                    
                    break;
                case 4:
                {
                    // Leaving this screen is refused while busy2 is set.
                    if (x > getWidth() - (Layout.softKeyWidth + 5) && x < getWidth() && y > getHeight() - (Layout.softKeyHeight + 5) && y < getHeight() && !busy2)
                    {
                        held = true;
                        // Restart the transition from zero when leaving via the soft key.
                        Layout.transitionProgress = 0.0D;
                    }

                    int touchY = y;
                    int touchX = x;
                    CircuitCanvas canvas = this;
                    canvas.centerX = touchX;
                    byte pageCount;
                    if (canvas.hardMode)
                    {
                        pageCount = canvas.alternatePageCount;
                    }
                    else
                    {
                        pageCount = canvas.defaultPageCount;
                    }

                    // Clear every flag first so that at most one cell stays marked. If touched
                    // cells overlap, the last match in the array wins, along with its hintCount.
                    for (int i = 0; i < canvas.cellFilled.length; ++i)
                    {
                        canvas.cellFilled[i] = false;
                    }

                    // cell positions are laid out across all pages, so shift the touch by the scroll offset
                    for (int i = 0; i < canvas.cellPositions.length; ++i)
                    {
                        // Example: width 240, scrollX 0, 5 pages: a touch at x=10 is tested as
                        // x=1210. A cell is cursorY pixels wide and digitHeight pixels high from
                        // its top-left corner.
                        if (touchX - Layout.scrollX + pageCount * canvas.getWidth() > canvas.cellPositions[i][0] && touchX - Layout.scrollX + pageCount * canvas.getWidth() < canvas.cellPositions[i][0] + canvas.cursorY && touchY > canvas.cellPositions[i][1] && touchY < canvas.cellPositions[i][1] + canvas.digitHeight)
                        {
                            // Remember the state to return to before marking the cell.
                            canvas.pendingState = canvas.idleState;
                            canvas.cellSelected = true;
                            canvas.cellFilled[i] = true;
                            canvas.hintCount = i;
                        }
                    }

                    for (int i = 0; i < canvas.arrowPositions.length; ++i)
                    {
                        // Arrow hit boxes are centred, frameCount wide and bubbleHeight high.
                        if (touchX > canvas.arrowPositions[i][0] - (canvas.frameCount >> 1) && touchX < canvas.arrowPositions[i][0] + (canvas.frameCount >> 1) && touchY > canvas.arrowPositions[i][1] - (canvas.bubbleHeight >> 1) && touchY < canvas.arrowPositions[i][1] + (canvas.bubbleHeight >> 1))
                        {
                            canvas.cellTapped = true;
                        }
                    }
                    break;
                }
                case 5:
                    for (int i = 0; i < levelMenuPositions.length; ++i)
                    {
                        if (x > levelMenuPositions[i][0] - (Layout.buttonWidth >> 1) && x < levelMenuPositions[i][0] + (Layout.buttonWidth >> 1) && y > levelMenuPositions[i][1] - (Layout.buttonHeight >> 1) && y < levelMenuPositions[i][1] + Layout.buttonHeight)
                        {
                            buttonPressed[i] = true;
                        }
                    }
                    
                    if (x > getWidth() - (Layout.softKeyWidth + 5) && x < getWidth() && y > getHeight() - (Layout.softKeyHeight + 5) && y < getHeight())
                    {
                        paused = true;
                    }
                    
                    break;
                case 6:
                {
                    // Unlike other screens, this soft key uses its exact size without the 5-pixel
                    // margin. It is also refused while the board is active or animating.
                    if (x > getWidth() - Layout.softKeyWidth && x < getWidth() && y > getHeight() - Layout.softKeyHeight && y < getHeight() && !busy2 && !boardActive && !animating2)
                    {
                        exitRequested = true;
                        held = true;
                        menuSheet = new SpriteSheet();
                        // Each press reloads the menu sheet and builds fresh buttons. Every frame
                        // index is used by two buttons: 8 to 11 for the board sprites, 12 to 15
                        // for the help and score pairs.
                        menuSheet.load(SpriteSheet.loadResource("/menugt.GT"), true);
                        cursorTiles = new SpriteBank(menuSheet);
                        boardSprite1 = new Button(menuSheet, 8);
                        boardSprite2 = new Button(menuSheet, 10);
                        backButton = new Button(menuSheet, 9);
                        boardSprite4 = new Button(menuSheet, 11);
                        boardSprite5 = new Button(menuSheet, 8);
                        boardSprite6 = new Button(menuSheet, 10);
                        boardSprite7 = new Button(menuSheet, 9);
                        boardSprite8 = new Button(menuSheet, 11);
                        buttonHelpA = new Button(menuSheet, 12);
                        buttonHelpB = new Button(menuSheet, 14);
                        buttonHelpC = new Button(menuSheet, 13);
                        buttonHelpD = new Button(menuSheet, 15);
                        buttonScoreA = new Button(menuSheet, 12);
                        buttonScoreB = new Button(menuSheet, 14);
                        buttonScoreC = new Button(menuSheet, 13);
                        buttonScoreD = new Button(menuSheet, 15);
                    }
                    int touchY = y;
                    int touchX = x;
                    CircuitCanvas canvas = this;
                    
                    // board cells are 60 pixels square
                    if (!animating2 && !canvas.boardActive && touchX > canvas.boardRight && touchX < canvas.cols * 60 + canvas.boardRight && touchY < canvas.rows * 60 + Layout.boardTop)
                    {
                        // Example: boardRight 20, touch at x=145 gives column (145-20)/60 = 2.
                        canvas.curCol = (touchX - canvas.boardRight) / 60;
                        canvas.curRow = (touchY - Layout.boardTop) / 60;
                        // A new selection resets the cleared flag and asks for a redraw.
                        canvas.cellCleared = false;
                        canvas.cellSelected2 = true;
                        canvas.drawPending = true;
                    }
                    break;
                }
                case 7:
                    // With autoAdvance all three buttons respond. Otherwise, on a bonus level none
                    // do.
                    if (autoAdvance)
                    {
                        for (int i = 0; i < buttonSelected2.length; ++i)
                        {
                            if (x > buttonPoints[i][0] - (Layout.buttonWidth >> 1) && x < buttonPoints[i][0] + (Layout.buttonWidth >> 1) && y > buttonPoints[i][1] - (Layout.buttonHeight >> 1) && y < buttonPoints[i][1] + Layout.buttonHeight)
                            {
                                buttonSelected2[i] = true;
                            }
                        }
                    }
                    else if (!bonusLevel)
                    {
                        for (int i = 0; i < buttonSelected2.length - 1; ++i)
                        {
                            if (x > buttonPoints[i][0] - (Layout.buttonWidth >> 1) && x < buttonPoints[i][0] + (Layout.buttonWidth >> 1) && y > buttonPoints[i][1] - (Layout.buttonHeight >> 1) && y < buttonPoints[i][1] + Layout.buttonHeight)
                            {
                                buttonSelected2[i] = true;
                            }
                        }
                    }
                    
                    break; 
                case 9:
                    // States 9, 11 and 14 share the same two-button layout in buttonPos.
                    for (int i = 0; i < buttonPos.length; ++i)
                    {
                        if (x > buttonPos[i][0] - (Layout.buttonWidth >> 1) && x < buttonPos[i][0] + (Layout.buttonWidth >> 1) && y > buttonPos[i][1] - (Layout.buttonHeight >> 1) && y < buttonPos[i][1] + Layout.buttonHeight)
                        {
                            buttonSelected[i] = true;
                        }
                    }
                    
                    break;
                case 11:
                    for (int i = 0; i < buttonPos.length; ++i)
                    {
                        if (x > buttonPos[i][0] - (Layout.buttonWidth >> 1) && x < buttonPos[i][0] + (Layout.buttonWidth >> 1) && y > buttonPos[i][1] - (Layout.buttonHeight >> 1) && y < buttonPos[i][1] + Layout.buttonHeight)
                        {
                            buttonSelected[i] = true;
                        }
                    }
                    
                    break; 
                case 13:
                    // Right soft key sets cancelPressed and left soft key sets inputLocked2. The
                    // checks after the switch do the same for every state.
                    if (x > getWidth() - (Layout.softKeyWidth + 5) && x < getWidth() && y > getHeight() - (Layout.softKeyHeight + 5) && y < getHeight())
                    {
                        cancelPressed = true;
                    }
                    
                    if (x > 0 && x < Layout.softKeyWidth + 5 && y > getHeight() - (Layout.softKeyHeight + 5) && y < getHeight())
                    {
                        inputLocked2 = true;
                    }
                    
                    break;
                case 14:
                    for (int i = 0; i < buttonPos.length; ++i)
                    {
                        if (x > buttonPos[i][0] - (Layout.buttonWidth >> 1) && x < buttonPos[i][0] + (Layout.buttonWidth >> 1) && y > buttonPos[i][1] - (Layout.buttonHeight >> 1) && y < buttonPos[i][1] + Layout.buttonHeight)
                        {
                            buttonSelected[i] = true;
                        }
                    }
                    
                    break;
                case 16:
                    if (x > getWidth() - (Layout.softKeyWidth + 5) && x < getWidth() && y > getHeight() - (Layout.softKeyHeight + 5) && y < getHeight())
                    {
                        cancelPressed = true;
                    }
                    
                    if (x > 0 && x < Layout.softKeyWidth + 5 && y > getHeight() - (Layout.softKeyHeight + 5) && y < getHeight())
                    {
                        inputLocked2 = true;
                    }
                    break;
            }
        }
        
        // Runs for every state and even while input is otherwise blocked, so the soft keys always
        // register.
        if (x > getWidth() - (Layout.softKeyWidth + 5) && x < getWidth() && y > getHeight() - (Layout.softKeyHeight + 5) && y < getHeight())
        {
            cancelPressed = true;
        }
        
        // Bottom-left soft key, with the same 5-pixel margin.
        if (x > 0 && x < Layout.softKeyWidth + 5 && y > getHeight() - (Layout.softKeyHeight + 5) && y < getHeight())
        {
            inputLocked2 = true;
        }
    }
}
