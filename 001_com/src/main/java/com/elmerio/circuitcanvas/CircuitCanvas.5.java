package com.elmerio.circuitcanvas;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import unnamed.AnimatedSprite;
import unnamed.CellMask;
import unnamed.GameClock;
import unnamed.GameConfig;
import unnamed.GlyphTable;
import unnamed.MenuItems;
import unnamed.SoundPlayer;
import unnamed.Tetromino;

/**
 * Full-screen game canvas. drawFrame paints either the menu or the cell grid and drives each
 * cell's animation and sounds; resetLevel traces the flow again from the source cell.
 */
public final class CircuitCanvas extends Canvas implements Runnable {

    private boolean dirty2 = false;
    private boolean dirty = false;
    /**
     * 1 means sound is on; every play call below checks for exactly 1.
     */
    private static byte soundEnabled;
    private SoundPlayer musicPlayer;
    private SoundPlayer effectPlayer;
    private boolean menuShown = false;
    private byte gameMode = 1;
    boolean useAltGrid = false;
    private boolean canStart = false;
    private boolean paused = false;
    private boolean helpShown = false;
    private int collectedCount;
    private boolean pointerDown = false;
    private boolean pointerDragged = false;
    private boolean keyHeld = false;
    private boolean repaintRequested = false;
    private int frameCount;
    private int tickCount = 0;
    private AnimatedSprite backgroundSprite;
    private GlyphTable tileSprites;
    private AnimatedSprite titleSprite;
    private GlyphTable destSprites;
    private GlyphTable enemySprites;
    int levelIndex;
    private int cursorRow;
    private int cursorCol;
    private boolean dialogOpen;
    private boolean isLoading;
    private boolean cellSelected;
    /**
     * While true, the level start block in drawFrame is skipped. drawFrame sets it after each
     * start check.
     */
    boolean actionLatched;
    private boolean exitRequested;
    boolean cellTouched;
    private Tetromino[][] grid;
    private int gridRows;
    private int cols;
    private int sourceRow;
    private int sourceCol;
    private int requiredCount;
    private int connectedCount;
    private int startRow;
    private int startCol;
    CellMask baseGrid;
    CellMask altGrid;
    private boolean levelAdvanced = false;
    private boolean altScoring = false;
    private boolean animating = false;
    private boolean levelSolved = false;
    public boolean anyLit = false;
    private int filledCount;
    private MIDlet midlet;
    /**
     * Rotations lower it and any finished cell animation puts it back to 100.
     */
    private int volumeLevel = 100;
    private long startTime = 0L;
    private long elapsedTime = 0L;
    private long accumulatedMillis = 0L;
    private long currentClock = 0L;
    private GameClock clock;
    private int doneCount = 0;
    static Hashtable configHashTable;

    /**
	 * Renders one frame: the menu or the board, and advances the current level state.
	 */
    private void drawFrame(Graphics screen) {
        if (dialogOpen) {
            screen.setColor(0x000000);
            screen.fillRect(0, 0, getWidth(), getHeight());

            paintGems(screen);

            for (int item = 0; item < MenuItems.items.length; item++) {
                screen.setColor(0x009900);
                // selectedItem is 1-based. Item k is filled brighter when selectedItem is k + 1,
                // and only while exitRequested is set.
                if (
                    exitRequested
                        && GameConfig.selectedItem == item + 1
                    ) {
                    screen.setColor(0x00ff00);
                }
                // Buttons stack upward from the centre: item k sits at h/2 + (n/2)*bh - bh*(k+1),
                // with n/2 in integer division. With h = 320, bh = 20 and n = 3, items 0, 1 and 2
                // get y = 160, 140 and 120.
                screen.fillRect(
                    getWidth() / 2 - GameConfig.buttonWidth / 2,
                    getHeight() / 2
                        + MenuItems.items.length / 2 * GameConfig.buttonHeight
                        - GameConfig.buttonHeight * (item + 1),
                    GameConfig.buttonWidth,
                    GameConfig.buttonHeight
                );
                screen.setColor(0xffffff);
                screen.drawRect(
                    getWidth() / 2 - GameConfig.buttonWidth / 2,
                    getHeight() / 2
                        + MenuItems.items.length / 2 * GameConfig.buttonHeight
                        - GameConfig.buttonHeight * (item + 1),
                    GameConfig.buttonWidth,
                    GameConfig.buttonHeight
                );
                screen.drawString(
                    MenuItems.items[item],
                    getWidth() / 2
                        - GameConfig.buttonWidth / 2
                        + 15,
                    getHeight() / 2
                        + MenuItems.items.length / 2 * GameConfig.buttonHeight
                        - GameConfig.buttonHeight * (item + 1)
                        + 2,
                    0
                );
            }
            // This outline is inset by 2 px and placed with the same formula, using selectedItem
            // in place of k + 1. It is drawn whether or not exitRequested is set.
            if (!altScoring) {
                screen.drawRect(
                    getWidth() / 2
                        - GameConfig.buttonWidth / 2
                        + 2,
                    getHeight() / 2
                        + MenuItems.items.length / 2 * GameConfig.buttonHeight
                        - GameConfig.buttonHeight * GameConfig.selectedItem
                        + 2,
                    GameConfig.buttonWidth - 4,
                    GameConfig.buttonHeight - 4
                );
            }

            // This is reset on every frame the menu is open, so the start check below then sees
            // levelIndex 0.
            levelIndex = 0;
            isLoading = false;
        }
        if (!actionLatched) {
            // Past level 50: show the closing ad screens and stop drawing this frame
            if (levelIndex > 50) {
                configHashTable = new Hashtable();
                configHashTable.put("analyticsName", "BuyWrapper");
                configHashTable.put("analyticsKey", "YOUR_ANALYTICS_KEY");
                new VservAgent(midlet, configHashTable).showAtEnd();
                configHashTable = new Hashtable();
                configHashTable.put("zoneId", "YOUR_ZONE_ID");
                configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
                configHashTable.put("showAt", "both");
                configHashTable.put("staticAdPosition", "0");
                configHashTable.put("geoData", "false");
                configHashTable.put("cancelLabel", "Continue");
                configHashTable.put("viewMandatory", "false");
                configHashTable.put("staticAdOnlyOnFailure", "false");
                configHashTable.put("showAds", "true");
                configHashTable.put("staticAdTemplate", "staticAd_end.txt");
                configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
                (new VservManager(midlet, configHashTable)).showAtEnd();
                return;
            } else {
                CellMask activeMask;

                if (useAltGrid) {
                    activeMask = altGrid;
                } else {
                    activeMask = baseGrid;
                }
                // The mask is read at levelIndex - 1, so level n uses position n - 1.
                if (activeMask.isUnlocked(levelIndex - 1)) {
                    titleSprite.reset();

                    clock = new GameClock();

                    startRow = sourceRow;
                    startCol = sourceCol;
                    animating = false;
                    levelSolved = false;
                    startTime = 0L;
                    currentClock = 0L;
                    elapsedTime = 0L;
                    accumulatedMillis = 0L;
                    anyLit = false;
                    paused = false;
                    collectedCount = 0;
                    filledCount = 0;
                    doneCount = 0;
                    // This forces resetLevel later in this same frame, so the new level is traced
                    // once before it is drawn.
                    cellTouched = true;
                    if (canStart) {
                        // levelAdvanced skips exactly one load, because it is cleared right after.
                        // Nothing is loaded while canStart is false.
                        if (!levelAdvanced) {
                            loadLevel();
                        }
                    }
                    levelAdvanced = false;
                }
                // This is set whether or not the level was unlocked, so a locked level is not
                // checked again until something clears the latch.
                actionLatched = true;
            }
        }
        if (cellSelected) {
            try {
                // A cursor outside the grid throws here and the catch below ignores it.
                // cellSelected is still cleared, so the press is dropped. Kind 0 cells never
                // rotate.
                if (grid[cursorRow][cursorCol].getKind() != 0) {
                    effectPlayer.stop(0);
                    if (soundEnabled == 1) {
                        VolumeControl vc = (VolumeControl)effectPlayer.getPlayer(0).getControl("VolumeControl");
                        // Each press with sound on cuts the volume to 75 percent until it is 25 or
                        // less, in integer steps: 100, 75, 56, 42, 31, 23. After that it stays at
                        // 23.
                        if (volumeLevel > 25) volumeLevel = volumeLevel * 75 / 100;
                        vc.setLevel(volumeLevel);
                        effectPlayer.play(0);
                    }
                    // This queues the cell's animation for the board loop below, which clears the
                    // flag when the animation finishes.
                    grid[cursorRow][cursorCol].rotate();
                    grid[cursorRow][cursorCol].setReady(true);
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
            }
            cellSelected = false;
        }
        // This runs after the rotation step, so a trace in the same frame already sees the new
        // orientation.
        if (cellTouched) {
            cellTouched = false;
            resetLevel(screen, false);
        }

        // Static cells are drawn first and the ready animations on top of them.
        if (!dialogOpen) {
            drawCells(screen, false);

            for (int i = 0; i < gridRows; i++) {
                for (int j = 0; j < cols; j++) {
                    int phaseIndex = grid[i][j].getPhase();
                    if (grid[i][j].isReady()) {
                        // Kinds without a case here are never drawn by this loop and keep their
                        // ready flag.
                        switch (grid[i][j].getKind()) {
                            // This animation is drawn with the last argument true and cleared at
                            // once: one pass, with no sound and no solved check.
                            case 0:
                                grid[i][j].getGlyphs().getAnimation(10).draw(screen, grid[i][j].getStash() + 20, grid[i][j].getTail() + 20, 0, true);
                                grid[i][j].setReady(false);
                                break;
                            case 1:
                                // This counts the faces equal to 0, and that count picks the glyph
                                // group below. With 0 or 4 such faces nothing is drawn and the
                                // cell stays ready.
                                int openSides = 0;

                                if (grid[i][j].getFaceTop() == 0) openSides += 1;
                                if (grid[i][j].getFaceRight() == 0) openSides += 1;
                                if (grid[i][j].getFaceLeft() == 0) openSides += 1;
                                if (grid[i][j].getFaceBottom() == 0) openSides += 1;

                                if (openSides == 1) {
                                    int glyphId = 0;
                                    // Only one face is 0 here, so exactly one of these assignments
                                    // applies.
                                    if (grid[i][j].getFaceTop() == 0) glyphId = 27;
                                    if (grid[i][j].getFaceRight() == 0) glyphId = 25;
                                    if (grid[i][j].getFaceLeft() == 0) glyphId = 28;
                                    if (grid[i][j].getFaceBottom() == 0) glyphId = 26;
                                    enemySprites.getAnimation(glyphId).draw(screen, grid[i][j].getStash() + 20, grid[i][j].getTail() + 20, 0, false);
                                    // On the last frame: clear ready, rewind the animation,
                                    // restore the volume and play effect 3. If every required cell
                                    // is connected, also play effect 1 and mark the level solved.
                                    // Every case below closes with the same steps. The solved
                                    // check runs on each finish, so effect 1 can play again for
                                    // later animations.
                                    if (enemySprites.getAnimation(glyphId).isFinished()) {
                                        grid[i][j].setReady(false);
                                        enemySprites.getAnimation(glyphId).reset();
                                        volumeLevel = 100;
                                        if (soundEnabled == 1) {
                                            effectPlayer.stop(3);
                                            effectPlayer.play(3);
                                        }

                                        if (requiredCount == connectedCount) {
                                            if (soundEnabled == 1) {
                                                effectPlayer.stop(1);
                                                effectPlayer.play(1);
                                            }
                                            levelSolved = true;
                                        }
                                    }
                                }

                                if (openSides == 2) {
                                    int glyphId = 0;
                                    // The six pairs cover every way to choose two of four faces,
                                    // so glyphId never stays 0 here.
                                    if (grid[i][j].getFaceTop() == 0 && grid[i][j].getFaceRight() == 0) glyphId = 15;
                                    else if (grid[i][j].getFaceLeft() == 0 && grid[i][j].getFaceBottom() == 0) glyphId = 16;
                                    else if (grid[i][j].getFaceTop() == 0 && grid[i][j].getFaceBottom() == 0) glyphId = 19;
                                    else if (grid[i][j].getFaceTop() == 0 && grid[i][j].getFaceLeft() == 0) glyphId = 20;
                                    else if (grid[i][j].getFaceRight() == 0 && grid[i][j].getFaceBottom() == 0) glyphId = 18;
                                    else if (grid[i][j].getFaceRight() == 0 && grid[i][j].getFaceLeft() == 0) glyphId = 17;
                                    enemySprites.getAnimation(glyphId).draw(screen, grid[i][j].getStash() + 20, grid[i][j].getTail() + 20, 0, false);
                                    if (enemySprites.getAnimation(glyphId).isFinished()) {
                                        grid[i][j].setReady(false);
                                        enemySprites.getAnimation(glyphId).reset();
                                        volumeLevel = 100;
                                        if (soundEnabled == 1) {
                                            effectPlayer.stop(3);
                                            effectPlayer.play(3);
                                        }

                                        if (requiredCount == connectedCount) {
                                            if (soundEnabled == 1) {
                                                effectPlayer.stop(1);
                                                effectPlayer.play(1);
                                            }
                                            levelSolved = true;
                                        }
                                    }
                                }

                                if (openSides == 3) {
                                    int glyphId = 0;
                                    // The one face not at 0 picks the glyph. If that face holds a
                                    // value other than 1, glyphId stays 0.
                                    if (grid[i][j].getFaceTop() == 1) glyphId = 21;
                                    if (grid[i][j].getFaceRight() == 1) glyphId = 23;
                                    if (grid[i][j].getFaceLeft() == 1) glyphId = 22;
                                    if (grid[i][j].getFaceBottom() == 1) glyphId = 24;
                                    enemySprites.getAnimation(glyphId).draw(screen, grid[i][j].getStash() + 20, grid[i][j].getTail() + 20, 0, false);
                                    if (enemySprites.getAnimation(glyphId).isFinished()) {
                                        grid[i][j].setReady(false);
                                        enemySprites.getAnimation(glyphId).reset();
                                        volumeLevel = 100;
                                        if (soundEnabled == 1) {
                                            effectPlayer.stop(3);
                                            effectPlayer.play(3);
                                        }

                                        if (requiredCount == connectedCount) {
                                            if (soundEnabled == 1) {
                                                effectPlayer.stop(1);
                                                effectPlayer.play(1);
                                            }
                                            levelSolved = true;
                                        }
                                    }
                                }

                                break;

                            case 2:
                                // Phases 1 to 3 map to 0 to 2 and phase 0 maps to 3, i.e. (phase +
                                // 3) % 4. Any other phase keeps the raw value read above. With % 2
                                // only two glyphs are used: phases 1 and 3 give 21, and phases 2
                                // and 0 give 22.
                                if (grid[i][j].getPhase() > 0 && grid[i][j].getPhase() < 4) {
                                    phaseIndex = grid[i][j].getPhase() - 1;
                                }
                                if (grid[i][j].getPhase() == 0) phaseIndex = 3;
                                grid[i][j].getGlyphs().getAnimation(21 + phaseIndex % 2).draw(screen,grid[i][j].getStash() + 20, grid[i][j].getTail() + 20, 0, false);
                                if (grid[i][j].getGlyphs().getAnimation(21 + phaseIndex % 2).isFinished()) {
                                    grid[i][j].setReady(false);
                                    grid[i][j].getGlyphs().getAnimation(21 + phaseIndex % 2).reset();
                                    // anyLit is tested before levelSolved is set below. So the
                                    // animation that first completes the level does not set it;
                                    // only a kind 2 animation that finishes once levelSolved is
                                    // already true does.
                                    if (levelSolved) anyLit = true;
                                    volumeLevel = 100;
                                    if (soundEnabled == 1) {
                                        effectPlayer.stop(3);
                                        effectPlayer.play(3);
                                    }

                                    if (requiredCount == connectedCount) {
                                        if (soundEnabled == 1) {
                                            effectPlayer.stop(1);
                                            effectPlayer.play(1);
                                        }
                                        levelSolved = true;
                                    }
                                }
                                break;
                            case 3:
                                // This uses the same phase mapping over four glyphs: phase 1 gives
                                // 23, 2 gives 24, 3 gives 25 and 0 gives 26.
                                if (grid[i][j].getPhase() > 0 && grid[i][j].getPhase() < 4) {
                                    phaseIndex = grid[i][j].getPhase() - 1;
                                }
                                if (grid[i][j].getPhase() == 0) phaseIndex = 3;
                                grid[i][j].getGlyphs().getAnimation(23 + phaseIndex).draw(screen,grid[i][j].getStash() + 20, grid[i][j].getTail() + 20, 0, false);
                                if (grid[i][j].getGlyphs().getAnimation(23 + phaseIndex).isFinished()) {
                                    grid[i][j].setReady(false);
                                    grid[i][j].getGlyphs().getAnimation(23 + phaseIndex).reset();
                                    volumeLevel = 100;
                                    if (soundEnabled == 1) {
                                        effectPlayer.stop(3);
                                        effectPlayer.play(3);
                                    }

                                    if (requiredCount == connectedCount) {
                                        if (soundEnabled == 1) {
                                            effectPlayer.stop(1);
                                            effectPlayer.play(1);
                                        }
                                        levelSolved = true;
                                    }
                                }
                                break;
                            case 4:
                                // This uses the same mapping over glyphs 27 to 30.
                                if (grid[i][j].getPhase() > 0 && grid[i][j].getPhase() < 4) {
                                    phaseIndex = grid[i][j].getPhase() - 1;
                                }
                                if (grid[i][j].getPhase() == 0) phaseIndex = 3;
                                grid[i][j].getGlyphs().getAnimation(27 + phaseIndex).draw(screen,grid[i][j].getStash() + 20, grid[i][j].getTail() + 20, 0, false);
                                if (grid[i][j].getGlyphs().getAnimation(27 + phaseIndex).isFinished()) {
                                    grid[i][j].setReady(false);
                                    grid[i][j].getGlyphs().getAnimation(27 + phaseIndex).reset();
                                    volumeLevel = 100;
                                    if (soundEnabled == 1) {
                                        effectPlayer.stop(3);
                                        effectPlayer.play(3);
                                    }

                                    if (requiredCount == connectedCount) {
                                        if (soundEnabled == 1) {
                                            effectPlayer.stop(1);
                                            effectPlayer.play(1);
                                        }
                                        levelSolved = true;
                                    }
                                }
                                break;
                            case 5:
                                // This reads getNextPhase rather than getPhase, with the same
                                // mapping over glyphs 25 to 28.
                                if (grid[i][j].getNextPhase() > 0 && grid[i][j].getNextPhase() < 4) {
                                    phaseIndex = grid[i][j].getNextPhase() - 1;
                                }
                                if (grid[i][j].getNextPhase() == 0) phaseIndex = 3;
                                // The underlay is drawn first so the cell glyph lands on top. Only
                                // the cell glyph decides when the animation is finished.
                                destSprites.getAnimation(15).draw(screen,grid[i][j].getStash() + 20, grid[i][j].getTail() + 20, 0, false);
                                grid[i][j].getGlyphs().getAnimation(25 + phaseIndex).draw(screen,grid[i][j].getStash() + 20, grid[i][j].getTail() + 20, 0, false);
                                if (grid[i][j].getGlyphs().getAnimation(25 + phaseIndex).isFinished()) {
                                    grid[i][j].setReady(false);
                                    destSprites.getAnimation(15).reset();
                                    grid[i][j].getGlyphs().getAnimation(25 + phaseIndex).reset();
                                    volumeLevel = 100;
                                    if (soundEnabled == 1) {
                                        effectPlayer.stop(3);
                                        effectPlayer.play(3);
                                    }

                                    if (requiredCount == connectedCount) {
                                        if (soundEnabled == 1) {
                                            effectPlayer.stop(1);
                                            effectPlayer.play(1);
                                        }
                                        levelSolved = true;
                                    }
                                }
                                break;
                            case 12:
                                // This works like kind 2 but over the underlay: phases 1 and 3
                                // give 15, and phases 2 and 0 give 16.
                                if (grid[i][j].getPhase() > 0 && grid[i][j].getPhase() < 4) {
                                    phaseIndex = grid[i][j].getPhase() - 1;
                                }
                                if (grid[i][j].getPhase() == 0) phaseIndex = 3;
                                destSprites.getAnimation(15).draw(screen,grid[i][j].getStash() + 20, grid[i][j].getTail() + 20, 0, false);
                                grid[i][j].getGlyphs().getAnimation(15 + phaseIndex % 2).draw(screen,grid[i][j].getStash() + 20, grid[i][j].getTail() + 20, 0, false);
                                if (grid[i][j].getGlyphs().getAnimation(15 + phaseIndex % 2).isFinished()) {
                                    grid[i][j].setReady(false);
                                    grid[i][j].getGlyphs().getAnimation(15 + phaseIndex % 2).reset();
                                    destSprites.getAnimation(15).reset();
                                    volumeLevel = 100;
                                    if (soundEnabled == 1) {
                                        effectPlayer.stop(3);
                                        effectPlayer.play(3);
                                    }

                                    if (requiredCount == connectedCount) {
                                        if (soundEnabled == 1) {
                                            effectPlayer.stop(1);
                                            effectPlayer.play(1);
                                        }
                                        levelSolved = true;
                                    }
                                }
                                break;
                            case 13:
                                // This uses the same mapping over glyphs 17 to 20, drawn over the
                                // underlay.
                                if (grid[i][j].getPhase() > 0 && grid[i][j].getPhase() < 4) {
                                    phaseIndex = grid[i][j].getPhase() - 1;
                                }
                                if (grid[i][j].getPhase() == 0) phaseIndex = 3;
                                destSprites.getAnimation(15).draw(screen,grid[i][j].getStash() + 20, grid[i][j].getTail() + 20, 0, false);
                                grid[i][j].getGlyphs().getAnimation(17 + phaseIndex).draw(screen,grid[i][j].getStash() + 20, grid[i][j].getTail() + 20, 0, false);
                                if (grid[i][j].getGlyphs().getAnimation(17 + phaseIndex).isFinished()) {
                                    grid[i][j].setReady(false);
                                    grid[i][j].getGlyphs().getAnimation(17 + phaseIndex).reset();
                                    destSprites.getAnimation(15).reset();
                                    volumeLevel = 100;
                                    if (soundEnabled == 1) {
                                        effectPlayer.stop(3);
                                        effectPlayer.play(3);
                                    }

                                    if (requiredCount == connectedCount) {
                                        if (soundEnabled == 1) {
                                            effectPlayer.stop(1);
                                            effectPlayer.play(1);
                                        }
                                        levelSolved = true;
                                    }
                                }
                                break;
                            case 14:
                                // This uses the same mapping over glyphs 21 to 24, drawn over the
                                // underlay.
                                if (grid[i][j].getPhase() > 0 && grid[i][j].getPhase() < 4) {
                                    phaseIndex = grid[i][j].getPhase() - 1;
                                }
                                if (grid[i][j].getPhase() == 0) phaseIndex = 3;
                                destSprites.getAnimation(15).draw(screen,grid[i][j].getStash() + 20, grid[i][j].getTail() + 20, 0, false);
                                grid[i][j].getGlyphs().getAnimation(21 + phaseIndex).draw(screen,grid[i][j].getStash() + 20, grid[i][j].getTail() + 20, 0, false);
                                if (grid[i][j].getGlyphs().getAnimation(21 + phaseIndex).isFinished()) {
                                    grid[i][j].setReady(false);
                                    destSprites.getAnimation(15).reset();
                                    grid[i][j].getGlyphs().getAnimation(21 + phaseIndex).reset();
                                    volumeLevel = 100;
                                    if (soundEnabled == 1) {
                                        effectPlayer.stop(3);
                                        effectPlayer.play(3);
                                    }

                                    if (requiredCount == connectedCount) {
                                        if (soundEnabled == 1) {
                                            effectPlayer.stop(1);
                                            effectPlayer.play(1);
                                        }
                                        levelSolved = true;
                                    }
                                }
                                break;
                            case 16:
                                // The phase is computed but not used; this kind always draws glyph
                                // 29.
                                if (grid[i][j].getPhase() > 0 && grid[i][j].getPhase() < 4) {
                                    phaseIndex = grid[i][j].getPhase() - 1;
                                }
                                if (grid[i][j].getPhase() == 0) phaseIndex = 3;
                                destSprites.getAnimation(15).draw(screen,grid[i][j].getStash() + 20, grid[i][j].getTail() + 20, 0, false);
                                grid[i][j].getGlyphs().getAnimation(29 + 0).draw(screen,grid[i][j].getStash() + 20, grid[i][j].getTail() + 20, 0, false);
                                if (grid[i][j].getGlyphs().getAnimation(29 + 0).isFinished()) {
                                    grid[i][j].setReady(false);
                                    destSprites.getAnimation(15).reset();
                                    grid[i][j].getGlyphs().getAnimation(29 + 0).reset();
                                    volumeLevel = 100;
                                    if (soundEnabled == 1) {
                                        effectPlayer.stop(3);
                                        effectPlayer.play(3);
                                    }

                                    if (requiredCount == connectedCount) {
                                        if (soundEnabled == 1) {
                                            effectPlayer.stop(1);
                                            effectPlayer.play(1);
                                        }
                                        levelSolved = true;
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
	 * Clears the cell flags, traces the flow from the source again and, when every
	 * required cell is connected, starts the completion thread.
	 */
    private void resetLevel(Graphics screen, boolean dryRun) {
        // The count starts from zero and only flowFrom runs before the comparison, so the result
        // reflects this trace alone.
        connectedCount = 0;
        for (int u = 0; u < gridRows; u++) {
            for (int v = 0; v < cols; v++) {
                // Every active and open flag is cleared first, so cells keep nothing from the
                // previous trace.
                grid[u][v].setActive(false);
                grid[u][v].setFrontOpen(false);
                grid[u][v].setLeftOpen(false);
                grid[u][v].setTopOpen(false);
                grid[u][v].setBottomOpen(false);
                grid[u][v].setRightOpen(false);
            }
        }
        // grid[sourceRow][sourceCol] must be inside the grid. Unlike the rotation step, nothing
        // here catches an out-of-range index.
        flowFrom(screen, grid[sourceRow][sourceCol], sourceRow, sourceCol, dryRun);
        // A dry run only traces. It never sets animating or starts a thread.
        if (!dryRun) {
            if (requiredCount == connectedCount) {
                // animating is set before start(), so the new thread sees it. Every non-dry trace
                // that reaches the required count starts another FlagThread.
                animating = true;
                FlagThread flagThread;
                (flagThread = new FlagThread(this)).start();
            }
        }
    }

}
