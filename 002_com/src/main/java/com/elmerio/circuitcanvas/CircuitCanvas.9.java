package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import unnamed.Button;
import unnamed.Layer;
import unnamed.Layout;
import unnamed.SoundPlayer;
import unnamed.SpriteBank;
import unnamed.SpriteSheet;

/**
 * Canvas that routes touch releases by Layout.screenState; every branch only sets flags, slide
 * targets and sounds for the rest of the class to act on.
 */
public final class CircuitCanvas extends Canvas
  implements Runnable
{
  boolean busy = false;
  private boolean initialized = false;
  private int[][] bounds = new int[1][2];
  private boolean paused = false;
  private boolean loaded = false;	
  private static byte soundMode;
  private SoundPlayer soundPlayer;
  private SoundPlayer circuit;
  private boolean exitRequested2 = false;
  boolean hardMode = false;
  private boolean boardActive = false;
  private boolean autoAdvance = false;
  private boolean complete = false;
  private boolean dragging = false;
  private boolean backPressed = false;
  private boolean actionPressed = false;
  private boolean inputLocked2 = false;
  private boolean cancelPressed = false;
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
  private SpriteSheet treasureSheet;
  private SpriteSheet menuSheet;
  private SpriteBank cursorTiles;
  private SpriteSheet coverSheet;
  private SpriteSheet destinationSheet;
  private SpriteSheet overlaySheet;
  private SpriteSheet buttonLayer;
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
  int levelIndex;
  private boolean busy2;
  private boolean needRepaint;
  boolean continueLocked;
  boolean drawPending;
  private boolean inTransition = false;
  private boolean clearScreen = false;
  private boolean exitRequested = false;
  Layer levelData;
  Layer altLevelData;
  private Layer helpSeen; // first-play flags: 1 = normal mode, 2 = hard mode
  private boolean advancePending = false;
  private boolean animating2 = false;
  private int[][] cellPositions = new int[10][2];
  private boolean[] cellFilled = new boolean[10];
  private int[][] buttonPositions = new int[4][2];
  private int[][] levelMenuPositions = new int[4][2];
  private int[][] buttonPoints = new int[3][2];
  private int[][] buttonPos = new int[2][2];
  private int[][] arrowPositions = { {0, 0}, {0, 0} };
  private boolean[] buttonSelected = { false, false};
  private boolean[] buttonTapped = { false, false, false, false};
  private boolean[] buttonPressed = { false, false, false, false};
  private boolean[] buttonSelected2 = { false, false, false};
  private boolean introSkipped = false;
  private boolean helpOpen = false;
  private MIDlet midlet;
  private byte animStep = 0;
  private byte menuIndex2 = 0;
  private com.elmerio.promotion.PromotionHelper promoDialog = null;
  private Launcher creditsScreen;
  private boolean debugMode = false;
  private long lastTick = 0L;
  private long currentTime = 0L;
  private byte pendingState;
  private int hintCount = 0;
  private boolean cellTapped = false;
  private boolean bonusLevel = false;

  /**
   * Releases are ignored while a slide is pending, while busy is set or while a transition runs.
   * The closing soft-key checks run even then.
   */
  protected final void pointerReleased(int pointerX, int pointerY)
  {
    if (((int) Layout.slideTarget == 0) && (!busy) && (!inTransition))
      switch (Layout.screenState)
      {
      case 4:
        byte pageCount;
        if (hardMode)
          pageCount = alternatePageCount;
        else {
          pageCount = defaultPageCount;
        }
        for (int index = 0; index < cellPositions.length; index++)
        {
          // Maps the touch into page coordinates: X minus slideProgress plus pageCount screen
          // widths. For example, width 240, pageCount 5, slideProgress 0 and a touch at X 30 gives
          // 1230. A cell counts only if it was marked on press (cellFilled), a cell is selected
          // and pendingState equals idleState.
          if ((pointerX - Layout.slideProgress + pageCount * getWidth() > cellPositions[index][0]) && 
            (pointerX - Layout.slideProgress + pageCount * getWidth() < cellPositions[index][0] + cursorY) && 
            (cellSelected == true) && (pendingState == idleState) && (cellFilled[index]))
          {
            if ((pointerY > cellPositions[index][1]) && (pointerY < cellPositions[index][1] + digitHeight))
            {
              needRepaint = false;

              // This tests levelIndex as it stood before this tap, not the level being picked.
              if (levelIndex <= 60)
              {
                Layer layer;
                if (hardMode)
                  layer = altLevelData;
                else {
                  layer = levelData;
                }
                // Each page holds ten cells, so cell 3 on page 2 reads bit 23 of the unlock layer
                // and selects level 24 (levelIndex is 1-based).
                if (layer.get(index + idleState * 10))
                {
                  levelIndex = (index + 1 + idleState * 10);
                  nextTickTime = System.currentTimeMillis() + 1000L;

                  inTransition = true;

                  if (!hardMode)
                  {
                    // On the first play in normal mode, the picked level is overridden by level 1
                    // and help flag 1 is set, so this happens only once per mode.
                    if (!helpSeen.get(1))
                    {
                      loaded = true;
                      helpSeen.set(1, true);

                      boardActive = true;
                      levelIndex = 1;
                      hardMode = false;
                      advancePending = true;
                    }

                  }
                  else if (!helpSeen.get(2))
                  {
                    loaded = true;
                    helpSeen.set(2, true);

                    boardActive = true;
                    levelIndex = 1;
                    hardMode = true;
                    advancePending = true;
                  }

                  // The music on channel 0 stops before loading starts.
                  soundPlayer.stop(0);

                  startLoadThread();
                }
              }
              // A hit keeps this cell's pressed flag and goes on to check the remaining cells.
              continue;
            }
            // X matched but Y missed, so the press on this cell is dropped.
            cellFilled[index] = false;

            continue;
          }

          cellFilled[index] = false;
        }

        // hintCount must lie in 0..9, the range of cellFilled.
        cellFilled[hintCount] = false;
        cellSelected = false;

        // Arrows are hit-tested as boxes frameCount wide and bubbleHeight tall, centred on each
        // arrow. Index 0 pages back, index 1 pages forward.
        for (int index = 0; index < arrowPositions.length; index++)
        {
          if ((pointerX > arrowPositions[index][0] - (frameCount >> 1)) && (pointerX < arrowPositions[index][0] + (frameCount >> 1)) && 
            (cellTapped == true) && (pointerY > arrowPositions[index][1] - (bubbleHeight >> 1)) && (pointerY < arrowPositions[index][1] + (bubbleHeight >> 1)) && 
            (cellTapped == true))
          {
            switch (index)
            {
            case 0:
              // Paging back stops at page 0.
              if (idleState > 0)
              {
                idleState = (byte)(idleState - 1);
                // A negative slide target moves the view back one screen width. moveDelay 3 holds
                // further paging for a few ticks.
                Layout.slideTarget = (-getWidth());

                initialized = true;

                if (soundMode == 1)
                {
                  soundPlayer.prepare(1);
                  soundPlayer.play(1);
                }

                moveDelay = 3;
              }
              break;
            case 1:
              // The last page is pageCount - 1, so 4 in normal mode and 2 in hard mode.
              if (idleState < pageCount - 1)
              {
                idleState = (byte)(idleState + 1);
                Layout.slideTarget = getWidth();

                initialized = true;

                if (soundMode == 1)
                {
                  soundPlayer.prepare(1);
                  soundPlayer.play(1);
                }

                moveDelay = 3;
              }
              break;
            }

            cellTapped = false;
          }

        }

        cellTapped = false;

        // The right soft key is a box softKeyWidth + 5 wide and softKeyHeight + 5 tall, in the
        // bottom-right corner.
        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          // Back is refused while busy2 is set.
          if (!busy2)
          {
            backPressed = true;

            inTransition = true;
          }

          break;
        } break;
      // Mode choice screen. Button 0 starts normal mode at level 1, button 1 starts hard mode at
      // level 1.
      case 14:
        for (int index = 0; index < buttonPos.length; index++) {
          if ((pointerX > buttonPos[index][0] - (Layout.cellWidth >> 1)) && (pointerX < buttonPos[index][0] + (Layout.cellWidth >> 1)) && 
            (buttonSelected[index] == true))
          {
            // Button hit band runs from half a cell above the centre to one full cell below it.
            if ((pointerY <= buttonPos[index][1] - (Layout.cellHeight >> 1)) || (pointerY >= buttonPos[index][1] + Layout.cellHeight))
            {
              buttonSelected[index] = false;
            }
            else
            {
              inTransition = true;

              clearScreen = false;
              dragging = true;

              switch (index)
              {
              case 0:
                boardActive = true;
                levelIndex = 1;
                hardMode = false;
                buttonSelected[index] = false;
                dragging = false;
                break;
              case 1:
                boardActive = true;
                levelIndex = 1;
                hardMode = true;
                buttonSelected[index] = false;
                dragging = false;
              }

              // Loading starts for either button, with advancePending set.
              advancePending = true;
              startLoadThread();
              soundPlayer.stop(0);
            }
          } else { buttonSelected[index] = false; }

        }

        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          actionPressed = true;
          clearScreen = true;

          inTransition = true;
        }
        break;
      // Level menu with four buttons. Only button 1 starts a load. Button 3 frees the board sheets
      // and returns to screen 3.
      case 5:
        for (int index = 0; index < levelMenuPositions.length; index++) {
          if ((pointerX > levelMenuPositions[index][0] - (Layout.cellWidth >> 1)) && (pointerX < levelMenuPositions[index][0] + (Layout.cellWidth >> 1)) && 
            (buttonPressed[index] == true))
          {
            if ((pointerY <= levelMenuPositions[index][1] - (Layout.cellHeight >> 1)) || (pointerY >= levelMenuPositions[index][1] + Layout.cellHeight))
            {
              buttonPressed[index] = false;
            } else
              switch (index)
              {
              case 0:
                inTransition = true;
                clearScreen = false;
                break;
              case 1:
                inTransition = true;
                clearScreen = false;

                startLoadThread();
                continueLocked = false;
                break;
              case 2:
                inTransition = true;
                clearScreen = false;
                break;
              case 3:
                buttonLayer.release();
                destinationSheet.release();
                overlaySheet.release();
                coverSheet.release();
                Layout.slideProgress = 0.0D;

                // When sound is on, channel 0 is prepared, played and started again for the menu.
                if (soundMode == 1)
                {
                  soundPlayer.prepare(0);
                  soundPlayer.play(0);
                  soundPlayer.start(0);
                }

                exitRequested2 = true;
                Layout.screenState = 3;
                buttonPressed[index] = false;
              }
          }
          else {
            buttonPressed[index] = false;
          }

        }

        // The right soft key toggles sound only while paused. Turning it on plays circuit sound 3.
        // Turning it off stops nothing here.
        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          if (paused)
          {
            switch (soundMode)
            {
            case 0:
              circuit.play(3);
              soundMode = 1;

              break;
            case 1:
              soundMode = 0;
            }

            paused = false;
          }
        }
        break;
      case 3:
        // Menu buttons react only when menuOffset is 0. Setting it to -5 blocks further taps until
        // it comes back to 0.
        if (menuOffset == 0)
        {
          for (int index = 0; index < buttonPositions.length; index++) {
            if (!buttonTapped[index])
              continue;
            helpOpen = false;

            introSkipped = true;
            menuOffset = -5;

            if (soundMode == 1)
            {
              soundPlayer.prepare(0);
              soundPlayer.play(0);
            }

            if (promoDialog != null)
            {
              // Any open promotion dialog is dropped once a menu button is released.
              promoDialog = null;
            }
          }
        }

        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          // Toggles the menu music on channel 0 and clears paused, so one release toggles once.
          if (paused)
          {
            switch (soundMode)
            {
            case 0:
              soundPlayer.start(0);

              soundMode = 1;

              break;
            case 1:
              soundPlayer.stop(0);

              soundMode = 0;
            }

            paused = false;
          }
        }
        break;
      // Two buttons only set flags here. The right soft key goes back with a slide to the right.
      case 11:
        for (int index = 0; index < buttonPos.length; index++) {
          if ((pointerX > buttonPos[index][0] - (Layout.cellWidth >> 1)) && (pointerX < buttonPos[index][0] + (Layout.cellWidth >> 1)) && 
            (buttonSelected[index] == true))
          {
            if ((pointerY <= buttonPos[index][1] - (Layout.cellHeight >> 1)) || (pointerY >= buttonPos[index][1] + Layout.cellHeight))
            {
              buttonSelected[index] = false;
            } else
            {
              inTransition = true;

              clearScreen = false;
              dragging = true;
            }
          }
          else buttonSelected[index] = false;

        }

        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          backPressed = true;

          if (soundMode == 1)
          {
            soundPlayer.prepare(1);
            soundPlayer.play(1);
          }

          Layout.slideTarget = getWidth();

          initialized = true;
        }
        break;
      case 6:
        // Left soft key on the board: if the board is active and loaded, the board sheets are
        // freed, the menu sheet is reloaded and loading restarts.
        if ((pointerX > 0) && (pointerX < Layout.softKeyWidth + 5) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          if ((boardActive) && (loaded))
          {
            Layout.screenState = 6;

            soundPlayer.stop(0);
            continueLocked = false;
            drawPending = true;

            boardActive = false;
            loaded = false;

            buttonLayer.release();
            destinationSheet.release();
            coverSheet.release();
            overlaySheet.release();

            menuSheet.load(SpriteSheet.readResource("/menugt.GT"), true);

            cursorTiles = new SpriteBank(menuSheet);

            startLoadThread();
          }

        }

        // This uses the tighter soft-key box without the 5 px margin. It needs !boardActive and
        // the next block needs boardActive, so at most one of them acts on a release.
        if ((pointerX > getWidth() - Layout.softKeyWidth) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - Layout.softKeyHeight) && (pointerY < getHeight()))
        {
          if ((!busy2) && (!boardActive) && (!animating2) && (exitRequested))
          {
            // Saves the game clock and opens the pause menu, screen 5, at its first entry.
            currentTime = lastTick;
            Layout.screenState = 5;
            menuIndex2 = 0;
            inTransition = true;
            clearScreen = true;
            exitRequested = false;
          }

        }

        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()) && 
          (!busy2))
        {
          // Board is active but not loaded: the menu graphics are rebuilt and screen 14 opens.
          if ((boardActive) && (!loaded))
          {
            buttonLayer.release();
            destinationSheet.release();
            coverSheet.release();
            overlaySheet.release();

            menuSheet.load(SpriteSheet.readResource("/menugt.GT"), true);

            cursorTiles = new SpriteBank(menuSheet);

            // Buttons come in pairs that share frames: 8–11 for the board set, 12–15 for help and
            // score.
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

            boardActive = false;
            inTransition = true;
            clearScreen = true;
            Layout.screenState = 14;
          }

        }

        break;
      case 7:
        // Without autoAdvance the last of the three buttons is never hit-tested.
        int buttonCount;
        if (autoAdvance)
          buttonCount = buttonSelected2.length;
        else
          buttonCount = buttonSelected2.length - 1;
        if (!bonusLevel)
        {
          for (int index = 0; index < buttonCount; index++)
          {
            if ((pointerX > buttonPoints[index][0] - (Layout.cellWidth >> 1)) && (pointerX < buttonPoints[index][0] + (Layout.cellWidth >> 1)) && 
              (buttonSelected2[index] == true))
            {
              if ((pointerY <= buttonPoints[index][1] - (Layout.cellHeight >> 1)) || (pointerY >= buttonPoints[index][1] + Layout.cellHeight))
              {
                buttonSelected2[index] = false;
              } else
                switch (index)
                {
                // With autoAdvance the level index moves forward before loading. Otherwise the
                // same level reloads.
                case 0:
                  inTransition = true;
                  clearScreen = false;

                  if (autoAdvance)
                  {
                    levelIndex += 1;
                  }

                  startLoadThread();
                  break;
                case 1:
                  inTransition = true;
                  clearScreen = false;

                  // Button 1 starts a load only when autoAdvance is set.
                  if (!autoAdvance) break;
                  startLoadThread();
                  break;
                case 2:
                  inTransition = true;
                  clearScreen = false;
                }
            }
            else buttonSelected2[index] = false;

          }

        }
        else if ((pointerX > 0) && (pointerX < Layout.softKeyWidth + 5) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          Layout.slideProgress = 0.0D;

          if (soundMode == 1)
          {
            soundPlayer.prepare(0);
            soundPlayer.play(0);
            soundPlayer.start(0);
          }

          exitRequested2 = true;
          Layout.screenState = 3;
        }
        break;
      case 15:
        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          actionPressed = true;
          clearScreen = true;

          inTransition = true;
        }
        break;
      case 12:
        if ((pointerX > 0) && (pointerX < Layout.softKeyWidth + 5) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          // The left soft key acts only while debugMode is set, and that flag is cleared on use.
          if (debugMode)
          {
            // Below level 50 this moves to the next page of the level grid on screen 4. Otherwise
            // it returns to the main menu.
            if (levelIndex < 50)
            {
              exitRequested2 = true;

              idleState = (byte)(idleState + 1);

              if (soundMode == 1)
              {
                soundPlayer.prepare(1);
                soundPlayer.play(1);
              }

              debugMode = false;

              Layout.slideTarget = getWidth();

              initialized = true;

              moveDelay = 3;
              Layout.screenState = 4;
              animStep = 0;

              treasureSheet.release();

              animStep = 0;

              // Leaves the switch so the main menu branch below does not run.
              break;
            }

            Layout.slideProgress = 0.0D;

            if (soundMode == 1)
            {
              soundPlayer.prepare(0);
              soundPlayer.play(0);
              soundPlayer.start(0);
            }

            exitRequested2 = true;
            Layout.screenState = 3;

            treasureSheet.release();
          }
        }

        break;
      case 13:
        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          actionPressed = true;
          Layout.slideTarget = getWidth();

          initialized = true;

          if (soundMode == 1)
          {
            soundPlayer.prepare(1);
            soundPlayer.play(1);
          }

          cancelPressed = false;
        }
        else {
          cancelPressed = false;
        }if ((pointerX > 0) && (pointerX < Layout.softKeyWidth + 5) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          // The left soft key opens a Launcher screen for the MIDlet.
          creditsScreen = new Launcher(midlet);
          Launcher.show(midlet, creditsScreen);

          inputLocked2 = false;
        }
        else {
          inputLocked2 = false;
        }

        break;
      // Sound prompt. Right turns sound off, left turns it on and starts channel 0. Both go to
      // screen 2 after a 2000 ms wait.
      case 16:
        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          soundMode = 0;
          nextTickTime = System.currentTimeMillis() + 2000L;
          Layout.screenState = 2;
        }

        cancelPressed = false;

        if ((pointerX > 0) && (pointerX < Layout.softKeyWidth + 5) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          soundMode = 1;
          soundPlayer.start(0);
          nextTickTime = System.currentTimeMillis() + 2000L;
          Layout.screenState = 2;
        }

        inputLocked2 = false;
        break;
      case 8:
        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          actionPressed = true;

          clearScreen = true;

          inTransition = true;
        }
        break;
      case 9:
        for (int index = 0; index < buttonPos.length; index++) {
          if ((pointerX > buttonPos[index][0] - (Layout.cellWidth >> 1)) && (pointerX < buttonPos[index][0] + (Layout.cellWidth >> 1)) && 
            (buttonSelected[index] == true))
          {
            if ((pointerY <= buttonPos[index][1] - (Layout.cellHeight >> 1)) || (pointerY >= buttonPos[index][1] + Layout.cellHeight))
            {
              buttonSelected[index] = false;
            } else
            {
              Layout.slideTarget = getWidth();

              initialized = true;

              if (soundMode == 1)
              {
                soundPlayer.prepare(1);
                soundPlayer.play(1);
              }

              dragging = true;
            }
          }
          else buttonSelected[index] = false;

        }

        if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
        {
          backPressed = true;
          Layout.slideTarget = getWidth();

          initialized = true;

          if (soundMode == 1)
          {
            soundPlayer.prepare(1);
            soundPlayer.play(1);
          }
        }
        break;
      case 10:
        // Back acts only once complete is set and busy2 is clear, and slides to the left.
        if ((complete) && 
          (pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
          (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()) && (!busy2) && 
          (complete))
        {
          backPressed = true;

          if (soundMode == 1)
          {
            soundPlayer.prepare(1);
            soundPlayer.play(1);
          }

          Layout.slideTarget = (-getWidth());

          initialized = true;
        }

        if ((pointerX > 0) && (pointerX < Layout.softKeyWidth + 5) && (pointerY > getHeight() - Layout.softKeyHeight + 5) && (pointerY < getHeight()))
        {
          // The first left soft-key release only sets complete. Later releases go forward with a
          // slide to the right.
          if (complete)
          {
            actionPressed = true;
            Layout.slideTarget = getWidth();

            initialized = true;

            if (soundMode == 1)
            {
              soundPlayer.prepare(1);
              soundPlayer.play(1);
            }
          }
          else
          {
            complete = true;
          }
        }
      }
    else {
      // Even when the release is ignored, the hint cell's pressed flag is cleared.
      cellFilled[hintCount] = false;
    }
    // releasing the pointer clears both soft-key press flags
    if ((pointerX > getWidth() - (Layout.softKeyWidth + 5)) && (pointerX < getWidth()) && 
      (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
    {
      cancelPressed = false;
    }
    else {
      cancelPressed = false;
    }if ((pointerX > 0) && (pointerX < Layout.softKeyWidth + 5) && (pointerY > getHeight() - (Layout.softKeyHeight + 5)) && (pointerY < getHeight()))
    {
      inputLocked2 = false;
    }
    else {
      inputLocked2 = false;
    }
  }
}
