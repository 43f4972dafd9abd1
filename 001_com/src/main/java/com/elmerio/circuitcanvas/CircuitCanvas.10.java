package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import com.elmerio.promotion.PromotionCanvas;
import unnamed.AnimatedSprite;
import unnamed.CellMask;
import unnamed.FontData;
import unnamed.GameConfig;
import unnamed.GlyphTable;
import unnamed.SoftKeys;
import unnamed.SoundPlayer;
import unnamed.Tetromino;

/**
 * Game canvas whose key handling is driven by GameConfig.state. Each state number selects a
 * screen, and actions fire when a key is released, not when it is pressed.
 */
public final class CircuitCanvas
  extends Canvas
  implements Runnable
{
  boolean loading = false;
  private boolean sliding = false;
  private boolean soundKeyReady = false;
  private boolean modeUnlocked = false;
  /**
   * Static, so it is shared by every instance. 0 means sound off and 1 means sound on; the toggles
   * handle only these two values.
   */
  private static byte soundState;
  private SoundPlayer music;
  private SoundPlayer effects;
  private boolean levelSelectLocked = false;
  private boolean redrawMenu = false;
  boolean secondMode = false;
  private boolean modeNotice = false;
  private boolean levelSolved = false;
  private boolean helpSecondPage = false;
  private boolean confirmed = false;
  private boolean goBack = false;
  private boolean goToMenu = false;
  private boolean leftKeyDown = false;
  private boolean rightKeyDown = false;
  private boolean selectHeld = false;
  private int timer;
  private int transitionStep = 0;
  /**
   * Levels are shown ten to a page, so page and slot map to level slot + 1 + page * 10.
   */
  private byte levelPage = 0;
  private int menuOffset = 0;
  private FontData titleData;
  private FontData levelData;
  private FontData menuData;
  private GlyphTable menuGlyphs;
  private FontData gameData;
  private FontData boardData;
  private FontData panelData;
  private FontData backgroundData;
  private AnimatedSprite arrowLeft;
  private AnimatedSprite arrowRight;
  private AnimatedSprite bigArrowLeft;
  private AnimatedSprite bigArrowRight;
  private long stateDeadline;
  int level;
  boolean gameRunning;
  boolean boardDirty;
  private boolean transitionRequested = false;
  private boolean leaveGame = false;
  private Tetromino[][] cells;
  private int rows;
  private int columns;
  private int cursorRow;
  private int cursorColumn;
  CellMask firstModeLevels;
  CellMask secondModeLevels;
  private CellMask unlockedModes;
  private boolean newModeStarted = false;
  private boolean inputBlocked = false;
  private boolean boardAnimating = false;
  /**
   * One pressed flag per slot on a level page, indexed by levelIndex (0 to 9).
   */
  private boolean[] levelPressed = new boolean[10];
  private boolean[] modeChoice = { false, false };
  private boolean[] menuItemEnabled = { false, false, false, false };
  private boolean[] pauseItemPressed = { false, false, false, false };
  private boolean[] resultItemPressed = { false, false, false };
  private boolean menuItemChosen = false;
  private boolean menuItemHeld = false;
  private MIDlet midlet;
  private byte menuIndex = 0;
  private byte optionIndex = 0;
  private byte levelIndex = 0;
  private byte pauseIndex = 0;
  private byte resultIndex = 0;
  private byte modeIndex = 0;
  private PromotionCanvas promotion = null;
  private BannerCanvas banner;
  private boolean awaitingContinue = false;
  private long elapsedTime = 0L;
  private long pausedTime = 0L;
  /**
   * Cleared by keyRepeated and set again on release, so it reads false only while a key is
   * auto-repeating.
   */
  private boolean singlePress = true;
  private boolean gameOver = false;
  
  /**
   * Input is dropped while a slide is running (scrollWidth not zero), while loading, while a
   * transition is pending or while input is blocked. This stops a key from starting a second
   * transition on top of the first.
   */
  protected final void keyReleased(int k)
  {
    this.singlePress = true;
    if ((!this.inputBlocked) && ((int)GameConfig.scrollWidth == 0) && (!this.loading) && (!this.transitionRequested))
    {
      // Game actions follow the MIDP Canvas constants: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
      int g = getGameAction(k);
      switch (GameConfig.state)
      {
      case 3: 
        // The menu accepts a choice only once its slide has settled at offset 0 and the
        // highlighted item is enabled.
        if ((this.menuOffset == 0) && (this.menuItemEnabled[this.menuIndex])) {
          switch (g)
          {
          case 8: 
            this.menuItemHeld = false;
            this.menuItemChosen = true;
            // A negative offset starts the menu slide-out; the choice itself is carried by
            // menuItemChosen.
            this.menuOffset = -5;
            if (this.promotion != null) {
              this.promotion = null;
            }
            if (this.soundState == 1)
            {
              this.music.reset(0);
              this.music.play(0);
            }
            break;
          case 53: 
            this.menuItemHeld = false;
            this.menuItemChosen = true;
            this.menuOffset = -5;
            if (this.promotion != null) {
              this.promotion = null;
            }
            if (this.soundState == 1)
            {
              this.music.reset(0);
              this.music.play(0);
            }
            break;
          }
          if (k == SoftKeys.leftKey(this))
          {
            this.menuItemHeld = false;
            this.menuItemChosen = true;
            this.menuOffset = -5;
            if (this.promotion != null) {
              this.promotion = null;
            }
            if (this.soundState == 1)
            {
              this.music.reset(0);
              this.music.play(0);
            }
          }
        }
        // The toggle needs soundKeyReady and clears it afterwards, so the right soft key toggles
        // sound once and then does nothing until the flag is set again.
        if ((k == SoftKeys.rightKey(this)) && (this.soundKeyReady))
        {
          switch (this.soundState)
          {
          case 0: 
            this.music.loop(0);
            this.soundState = 1;
            break;
          case 1: 
            this.music.stop(0);
            this.soundState = 0;
            break;
          }
          this.soundKeyReady = false;
        }
        break;
      case 4: 
        // level selection
        if (((g == 8) || (k == 53) || (k == SoftKeys.leftKey(this))) && (!this.levelSelectLocked))
        {
          this.levelPressed[this.levelIndex] = false;
          this.selectHeld = false;
          CellMask levels;
          if (this.secondMode) {
            levels = this.secondModeLevels;
          } else {
            levels = this.firstModeLevels;
          }
          // The bit index is 0-based while the level is 1-based. On page 2, slot 3 tests bit 23
          // and starts level 24.
          if (levels.get(this.levelIndex + this.levelPage * 10))
          {
            this.level = (this.levelIndex + 1 + this.levelPage * 10);
            // The next state is due one second after the level is chosen.
            this.stateDeadline = (System.currentTimeMillis() + 1000L);
            this.transitionRequested = true;
            if (!this.secondMode)
            {
              // When a mode has not yet been marked unlocked, the chosen level is replaced by
              // level 1 and the mode notice is raised first.
              if (!this.unlockedModes.get(1))
              {
                this.modeUnlocked = true;
                this.unlockedModes.set(1, true);
                this.modeNotice = true;
                this.level = 1;
                this.secondMode = false;
                this.newModeStarted = true;
              }
            }
            else if (!this.unlockedModes.get(2))
            {
              this.modeUnlocked = true;
              this.unlockedModes.set(2, true);
              this.modeNotice = true;
              this.level = 1;
              this.secondMode = true;
              this.newModeStarted = true;
            }
            this.music.stop(0);
            startGameThread();
          }
        }
        if (k == SoftKeys.rightKey(this))
        {
          this.goBack = true;
          this.transitionRequested = true;
        }
        break;
      case 5: 
        switch (g)
        {
        case 8: 
          // Pause items by index: 0, 1 and 2 request a transition back into play, and 1 also
          // restarts the game thread. Item 3 leaves for the main menu.
          switch (this.pauseIndex)
          {
          case 0: 
            this.transitionRequested = true;
            this.leaveGame = false;
            break;
          case 1: 
            this.transitionRequested = true;
            this.leaveGame = false;
            startGameThread();
            this.gameRunning = false;
            break;
          case 2: 
            this.transitionRequested = true;
            this.leaveGame = false;
            break;
          case 3: 
            // Leaving for the menu frees the four game FontData sets and stops scrolling before
            // switching to state 3. redrawMenu forces the menu to be drawn again.
            this.backgroundData.release();
            this.boardData.release();
            this.panelData.release();
            this.gameData.release();
            GameConfig.scrollSpeed = 0.0D;
            if (this.soundState == 1)
            {
              this.music.reset(0);
              this.music.play(0);
              this.music.loop(0);
            }
            this.redrawMenu = true;
            GameConfig.state = 3;
            this.pauseItemPressed[this.pauseIndex] = false;
            break;
          }
          break;
        case 53: 
          switch (this.pauseIndex)
          {
          case 0: 
            this.transitionRequested = true;
            this.leaveGame = false;
            break;
          case 1: 
            this.transitionRequested = true;
            this.leaveGame = false;
            startGameThread();
            this.gameRunning = false;
            break;
          case 2: 
            this.transitionRequested = true;
            this.leaveGame = false;
            break;
          case 3: 
            this.backgroundData.release();
            this.boardData.release();
            this.panelData.release();
            this.gameData.release();
            GameConfig.scrollSpeed = 0.0D;
            if (this.soundState == 1)
            {
              this.music.reset(0);
              this.music.play(0);
              this.music.loop(0);
            }
            this.redrawMenu = true;
            GameConfig.state = 3;
            this.pauseItemPressed[this.pauseIndex] = false;
            break;
          }
          break;
        }
        if (k == SoftKeys.leftKey(this)) {
          switch (this.pauseIndex)
          {
          case 0: 
            this.transitionRequested = true;
            this.leaveGame = false;
            break;
          case 1: 
            this.transitionRequested = true;
            this.leaveGame = false;
            startGameThread();
            this.gameRunning = false;
            break;
          case 2: 
            this.transitionRequested = true;
            this.leaveGame = false;
            break;
          case 3: 
            this.backgroundData.release();
            this.boardData.release();
            this.panelData.release();
            this.gameData.release();
            GameConfig.scrollSpeed = 0.0D;
            if (this.soundState == 1)
            {
              this.music.reset(0);
              this.music.play(0);
              this.music.loop(0);
            }
            this.redrawMenu = true;
            GameConfig.state = 3;
            this.pauseItemPressed[this.pauseIndex] = false;
            break;
          }
        }
        // Here the toggle does not clear soundKeyReady, and turning sound on plays effect 3
        // instead of restarting the music.
        if ((k == SoftKeys.rightKey(this)) && (this.soundKeyReady)) {
          switch (this.soundState)
          {
          case 0: 
            this.effects.play(3);
            this.soundState = 1;
            break;
          case 1: 
            this.soundState = 0;
            break;
          }
        }
        break;
      case 6: 
        // cursor movement and cell rotation on the board
        if ((!this.modeNotice) && (!this.boardAnimating)) {
          // Nothing moves while the mode notice is up or the board is animating. Cursor moves are
          // clamped to rows 0 to rows-1 and columns 0 to columns-1.
          switch (getGameAction(k))
          {
          case 1: 
          case 50: 
            if (this.cursorRow > 0) {
              this.cursorRow -= 1;
            }
            break;
          case 2: 
          case 52: 
            if (this.cursorColumn > 0) {
              this.cursorColumn -= 1;
            }
            break;
          case 5: 
          case 54: 
            if (this.cursorColumn + 1 < this.columns) {
              this.cursorColumn += 1;
            }
            break;
          case 6: 
          case 56: 
            if (this.cursorRow + 1 < this.rows) {
              this.cursorRow += 1;
            }
            break;
          case 8: 
          case 53: 
            // Cells of type 0 cannot be rotated. A rotation marks both the cell and the board as
            // changed.
            if ((this.cells[this.cursorRow][this.cursorColumn].getType() != 0) && (!this.boardAnimating) && (!this.modeNotice))
            {
              if (this.soundState == 1)
              {
                this.effects.reset(0);
                this.effects.play(0);
              }
              this.boardDirty = true;
              this.cells[this.cursorRow][this.cursorColumn].rotate();
              this.cells[this.cursorRow][this.cursorColumn].setChanged(true);
            }
            break;
          }
        }
        // Left soft key on the notice for a newly unlocked mode. It drops the game assets, reloads
        // the menu font and restarts the game thread in state 6.
        if ((k == SoftKeys.leftKey(this)) && (this.modeNotice) && (this.modeUnlocked))
        {
          this.music.stop(0);
          GameConfig.state = 6;
          this.gameRunning = false;
          this.boardDirty = true;
          this.modeNotice = false;
          this.modeUnlocked = false;
          this.backgroundData.release();
          this.boardData.release();
          this.gameData.release();
          this.panelData.release();
          this.menuData.assign(FontData.load("/menugt.GT"), true);
          this.menuGlyphs = new GlyphTable(this.menuData);
          startGameThread();
        }
        if ((k == SoftKeys.rightKey(this)) && (this.modeNotice))
        {
          // With no new mode unlocked, the right soft key opens the mode picker (state 14). It
          // first rebuilds the menu glyphs and arrow sprites from the reloaded menu font.
          if (!this.modeUnlocked)
          {
            this.backgroundData.release();
            this.boardData.release();
            this.gameData.release();
            this.panelData.release();
            this.menuData.assign(FontData.load("/menugt.GT"), true);
            this.menuGlyphs = new GlyphTable(this.menuData);
            this.arrowLeft = new AnimatedSprite(this.menuData, 14);
            this.arrowRight = new AnimatedSprite(this.menuData, 14);
            this.bigArrowLeft = new AnimatedSprite(this.menuData, 18);
            this.bigArrowRight = new AnimatedSprite(this.menuData, 18);
            this.modeNotice = false;
            this.leaveGame = true;
            this.transitionRequested = true;
            GameConfig.state = 14;
            this.leftKeyDown = false;
          }
        }
        else if ((k == SoftKeys.rightKey(this)) && (!this.modeNotice) && (!this.boardAnimating))
        {
          // Saves the elapsed time before pausing. The pause cursor always starts at the first
          // item.
          this.pausedTime = this.elapsedTime;
          GameConfig.state = 5;
          this.pauseIndex = 0;
          this.transitionRequested = true;
          this.leaveGame = true;
        }
        break;
      case 7: 
        // Once the game is over, only the left soft key does anything, and it returns to the menu.
        if (!this.gameOver) {
          switch (g)
          {
          case 8: 
            // Result items by index. 0 moves to the next level when solved and otherwise replays
            // the same level. 1 restarts the game thread only when the level was solved. 2 only
            // requests the transition.
            switch (this.resultIndex)
            {
            case 0: 
              this.transitionRequested = true;
              this.leaveGame = false;
              this.resultItemPressed[this.resultIndex] = true;
              if (this.levelSolved) {
                this.level += 1;
              }
              startGameThread();
              break;
            case 1: 
              this.transitionRequested = true;
              this.leaveGame = false;
              this.resultItemPressed[this.resultIndex] = true;
              if (this.levelSolved) {
                startGameThread();
              }
              break;
            case 2: 
              this.resultItemPressed[this.resultIndex] = true;
              this.transitionRequested = true;
              this.leaveGame = false;
              break;
            }
            break;
          case 53: 
            switch (this.resultIndex)
            {
            case 0: 
              this.transitionRequested = true;
              this.leaveGame = false;
              this.resultItemPressed[this.resultIndex] = true;
              if (this.levelSolved) {
                this.level += 1;
              }
              startGameThread();
              break;
            case 1: 
              this.transitionRequested = true;
              this.leaveGame = false;
              this.resultItemPressed[this.resultIndex] = true;
              if (this.levelSolved) {
                startGameThread();
              }
              break;
            case 2: 
              this.resultItemPressed[this.resultIndex] = true;
              this.transitionRequested = true;
              this.leaveGame = false;
              break;
            }
            break;
          }
          // Unlike FIRE, the left soft key does not set resultItemPressed.
          if (k == SoftKeys.leftKey(this)) {
            switch (this.resultIndex)
            {
            case 0: 
              this.transitionRequested = true;
              this.leaveGame = false;
              if (this.levelSolved) {
                this.level += 1;
              }
              startGameThread();
              break;
            case 1: 
              this.transitionRequested = true;
              this.leaveGame = false;
              if (this.levelSolved) {
                startGameThread();
              }
              break;
            case 2: 
              this.transitionRequested = true;
              this.leaveGame = false;
              break;
            }
          }
        }
        else if (k == SoftKeys.leftKey(this))
        {
          GameConfig.scrollSpeed = 0.0D;
          if (this.soundState == 1)
          {
            this.music.reset(0);
            this.music.play(0);
            this.music.loop(0);
          }
          this.redrawMenu = true;
          GameConfig.state = 3;
        }
        break;
      case 8: 
        if (k == SoftKeys.rightKey(this))
        {
          this.goToMenu = true;
          this.leaveGame = true;
          this.transitionRequested = true;
        }
        break;
      case 9: 
        switch (g)
        {
        case 8: 
          this.modeChoice[this.optionIndex] = true;
          // modeChoice was set on the line above, so this test always passes.
          if (this.modeChoice[this.optionIndex])
          {
            // A slide of one full screen width starts here. Input is ignored until scrollWidth is
            // back at 0.
            GameConfig.scrollWidth = getWidth();
            this.sliding = true;
            if (this.soundState == 1)
            {
              this.music.reset(1);
              this.music.play(1);
            }
            this.confirmed = true;
          }
          break;
        case 53: 
          this.modeChoice[this.optionIndex] = true;
          if (this.modeChoice[this.optionIndex])
          {
            GameConfig.scrollWidth = getWidth();
            this.sliding = true;
            if (this.soundState == 1)
            {
              this.music.reset(1);
              this.music.play(1);
            }
            this.confirmed = true;
          }
          break;
        }
        if (k == SoftKeys.leftKey(this))
        {
          this.modeChoice[this.optionIndex] = true;
          if (this.modeChoice[this.optionIndex])
          {
            GameConfig.scrollWidth = getWidth();
            this.sliding = true;
            if (this.soundState == 1)
            {
              this.music.reset(1);
              this.music.play(1);
            }
            this.confirmed = true;
          }
        }
        if (k == SoftKeys.rightKey(this))
        {
          this.goBack = true;
          GameConfig.scrollWidth = getWidth();
          this.sliding = true;
          if (this.soundState == 1)
          {
            this.music.reset(1);
            this.music.play(1);
          }
          this.rightKeyDown = false;
        }
        break;
      case 10: 
        if (k == SoftKeys.leftKey(this))
        {
          // The first left press turns to the second help page; the second one slides back to the
          // menu.
          if (this.helpSecondPage)
          {
            this.goToMenu = true;
            GameConfig.scrollWidth = getWidth();
            this.sliding = true;
            if (this.soundState == 1)
            {
              this.music.reset(1);
              this.music.play(1);
            }
          }
          else
          {
            this.helpSecondPage = true;
          }
          this.rightKeyDown = false;
        }
        if ((this.helpSecondPage) && (k == SoftKeys.rightKey(this)))
        {
          this.helpSecondPage = true;
          this.goBack = true;
          if (this.soundState == 1)
          {
            this.music.reset(1);
            this.music.play(1);
          }
          // Going back from the second page slides the other way, hence the negative width.
          GameConfig.scrollWidth = (-getWidth());
          this.sliding = true;
          this.leftKeyDown = false;
        }
        break;
      case 11: 
        switch (g)
        {
        case 8: 
          this.transitionRequested = true;
          this.leaveGame = false;
          this.confirmed = true;
          break;
        case 53: 
          this.transitionRequested = true;
          this.leaveGame = false;
          this.confirmed = true;
          break;
        }
        if (k == SoftKeys.leftKey(this))
        {
          this.transitionRequested = true;
          this.leaveGame = false;
          this.confirmed = true;
        }
        if (k == SoftKeys.rightKey(this))
        {
          this.goBack = true;
          if (this.soundState == 1)
          {
            this.music.reset(1);
            this.music.play(1);
          }
          GameConfig.scrollWidth = getWidth();
          this.sliding = true;
        }
        break;
      case 12: 
        if ((k == SoftKeys.leftKey(this)) && (this.awaitingContinue))
        {
          this.awaitingContinue = false;
          // Below level 50 the level page advances by one with the first slot selected. For
          // example, after level 30, page 2 (levels 21 to 30) becomes page 3. At 50 or above it
          // returns to the menu instead.
          if (this.level < 50)
          {
            if (this.soundState == 1)
            {
              this.music.reset(1);
              this.music.play(1);
            }
            this.redrawMenu = true;
            this.levelPage = (byte)(this.levelPage + 1);
            this.awaitingContinue = false;
            GameConfig.scrollWidth = getWidth();
            this.sliding = true;
            this.transitionStep = 3;
            GameConfig.state = 4;
            this.levelIndex = 0;
            this.levelData.release();
          }
          else
          {
            GameConfig.scrollSpeed = 0.0D;
            if (this.soundState == 1)
            {
              this.music.play(0);
              this.music.loop(0);
            }
            this.redrawMenu = true;
            GameConfig.state = 3;
            this.levelData.release();
          }
        }
        break;
      case 13: 
        if (k == SoftKeys.leftKey(this))
        {
          this.banner = new BannerCanvas(this.midlet);
          BannerCanvas.showCanvas(this.midlet, this.banner);
        }
        if (k == SoftKeys.rightKey(this))
        {
          this.goToMenu = true;
          GameConfig.scrollWidth = getWidth();
          this.sliding = true;
          if (this.soundState == 1)
          {
            this.music.reset(1);
            this.music.play(1);
          }
        }
        break;
      case 14: 
        if ((k == 53) || (k == SoftKeys.leftKey(this)) || (g == 8))
        {
          this.transitionRequested = true;
          this.leaveGame = false;
          this.confirmed = true;
          // modeIndex 0 starts the first mode and 1 the second, always from level 1. In both
          // branches confirmed is set and then cleared again.
          switch (this.modeIndex)
          {
          case 0: 
            this.modeNotice = true;
            this.level = 1;
            this.secondMode = false;
            this.modeChoice[this.modeIndex] = false;
            this.confirmed = false;
            break;
          case 1: 
            this.modeNotice = true;
            this.level = 1;
            this.secondMode = true;
            this.modeChoice[this.modeIndex] = false;
            this.confirmed = false;
            break;
          }
          this.newModeStarted = true;
          startGameThread();
          this.music.stop(0);
        }
        if (k == SoftKeys.rightKey(this))
        {
          this.goToMenu = true;
          this.leaveGame = true;
          this.transitionRequested = true;
        }
        break;
      case 15: 
        if (k == SoftKeys.rightKey(this))
        {
          this.goToMenu = true;
          this.leaveGame = true;
          this.transitionRequested = true;
        }
        break;
      case 16: 
        // Start-up sound prompt. The right soft key starts with sound off, and the left starts
        // with sound on and looping music. Either way, state 2 follows with a two-second deadline.
        if (k == SoftKeys.rightKey(this))
        {
          this.soundState = 0;
          this.stateDeadline = (System.currentTimeMillis() + 2000L);
          GameConfig.state = 2;
        }
        if (k == SoftKeys.leftKey(this))
        {
          this.soundState = 1;
          this.music.loop(0);
          this.stateDeadline = (System.currentTimeMillis() + 2000L);
          GameConfig.state = 2;
        }
        break;
      }
      // Soft key down flags are cleared on every release, whatever the state. This includes states
      // the switch has just left.
      if (k == SoftKeys.leftKey(this)) {
        this.leftKeyDown = false;
      }
      if (k == SoftKeys.rightKey(this)) {
        this.rightKeyDown = false;
      }
    }
  }
  
  protected final void keyRepeated(int keyCode)
  {
    this.singlePress = false;
  }
}
