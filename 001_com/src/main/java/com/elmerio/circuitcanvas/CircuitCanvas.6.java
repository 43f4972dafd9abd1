package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.BitmapFont;
import unnamed.FontData;
import unnamed.GameConfig;
import unnamed.GlyphTable;
import unnamed.RandomUtil;
import unnamed.Tetromino;
import unnamed.TileSheet;

public final class CircuitCanvas extends Canvas implements Runnable
{
	boolean running = false;

	/* Game state flags */
	private boolean autoSolving = false;
	private boolean flowing = false;

	private static byte soundEnabled;
	private byte stage = 1;

	/* When true, grid uses the alternate level set */
	boolean useAltGrid = false;
	/* When true, grid uses the preset grid instead of the level sets */
	private boolean canStart = false;
	private boolean confirmPending = false;
	private boolean paused = false;
	private boolean helpClosed = false;
	private boolean gameStarted = false;
	private boolean circuitPowered = false;
	private boolean buttonPressed2 = false;

	private int divWidth;
	private int animPhase;
	private BitmapFont textFont = null;

	/* Tile image rows */
	private FontData arrowSprite;
	private FontData destTiles;
	private GlyphTable destSprites;
	private FontData batterySprite;
	private GlyphTable batterySpriteOverlay;
	private FontData boardSprite;
	private GlyphTable enemySprites;
	private FontData focusTiles;
	private GlyphTable focusSprites;

	int levelIndex;
	private Tetromino[][] grid;
	private int gridRows;
	private int cols;
	private int sourceRow;
	private int sourceCol;
	private int gridOffsetX;

	/* Number of tiles that must be powered, and how many are so far */
	private int targetCount;
	private int connectedCount;

	/* RGB grid backdrop */
	private int[] bevelRed = {0, 0, 0};
	private int[] bevelGreen = {0, 0, 0};
	private int[] bevelBlue = {0, 0, 0};

	/* Per-tile flow state: 0 not reached, 1 reached, 2 powered */
	private int[][] cellStates;
	private byte[][] cellFlags;
	private int filledCount;
	private boolean levelLoaded = false;

	/* Spreads power from the given tile to its open neighbours */
	private void propagatePower(Graphics graphics, Tetromino tile, int row, int col, boolean trackFlow)
	{
		if (connectedCount < targetCount)
		{
			tile.setPowered(true);
			if (!trackFlow && !tile.isActivated())
			{
				tile.setGlowing(true);
				tile.setActivated(true);
			}
			// Integer division groups kinds by tens: kind 12 gives group 1, and kind 5 gives group
			// 0.
			int group = tile.getKind() / 10;
			if ((tile.getKind() == 5 || group == 1) && tile.isPowered())
			{
				// A group 1 tile counts once, through its counted flag. A kind 5 tile adds one
				// every time this method runs on it.
				if (group == 1)
				{
					if (!tile.isCounted())
					{
						connectedCount++;
						tile.setCounted(true);
					}
				}
				else
				{
					connectedCount++;
				}
			}
			if (trackFlow && grid[row][col].getKind() == 1)
			{
				cellStates[row][col] = 2;
			}

			// neighbour above
			if (row - 1 >= 0)
			{
				if (grid[row - 1][col].getKind() / 10 == 1)
				{
					if (isFullyConnected(grid[row - 1][col], row - 1, col, trackFlow))
					{
						// With trackFlow, a neighbour is marked reached (1) only from a tile
						// already at state 2, and only if the neighbour is still at 0.
						if (trackFlow && cellStates[row][col] == 2 && cellStates[row - 1][col] == 0)
						{
							cellStates[row - 1][col] = 1;
						}
						if (!grid[row - 1][col].isCounted())
						{
							connectedCount++;
							grid[row - 1][col].setCounted(true);
						}
						if (!trackFlow && !grid[row - 1][col].isActivated())
						{
							grid[row - 1][col].setGlowing(true);
							grid[row - 1][col].setActivated(true);
						}
						grid[row - 1][col].setPowered(true);
					}
					else
					{
						grid[row - 1][col].setPowered(false);
					}
				}
				else if (!grid[row - 1][col].isPowered())
				{
					// Power crosses only when both facing edges are 0 (open) and this tile is
					// powered.
					if (tile.getTopEdge() == 0 && grid[row][col].isPowered() && grid[row - 1][col].getBottomEdge() == 0)
					{
						grid[row - 1][col].setFedFromBottom(true);
						if (trackFlow && cellStates[row][col] == 2 && cellStates[row - 1][col] == 0)
						{
							cellStates[row - 1][col] = 1;
						}
						propagatePower(graphics, grid[row - 1][col], row - 1, col, trackFlow);
					}
					else
					{
						grid[row - 1][col].setPowered(false);
					}
				}
			}

			// neighbour below
			if (row + 1 < gridRows)
			{
				if (grid[row + 1][col].getKind() / 10 == 1)
				{
					if (isFullyConnected(grid[row + 1][col], row + 1, col, trackFlow))
					{
						if (trackFlow && cellStates[row][col] == 2 && cellStates[row + 1][col] == 0)
						{
							cellStates[row + 1][col] = 1;
						}
						if (!grid[row + 1][col].isCounted())
						{
							connectedCount++;
							grid[row + 1][col].setCounted(true);
						}
						if (!trackFlow && !grid[row + 1][col].isActivated())
						{
							grid[row + 1][col].setGlowing(true);
							grid[row + 1][col].setActivated(true);
						}
						grid[row + 1][col].setPowered(true);
					}
					else
					{
						grid[row + 1][col].setPowered(false);
					}
				}
				else if (!grid[row + 1][col].isPowered())
				{
					if (tile.getBottomEdge() == 0 && grid[row][col].isPowered() && grid[row + 1][col].getTopEdge() == 0)
					{
						grid[row + 1][col].setFedFromTop(true);
						if (trackFlow && cellStates[row][col] == 2 && cellStates[row + 1][col] == 0)
						{
							cellStates[row + 1][col] = 1;
						}
						propagatePower(graphics, grid[row + 1][col], row + 1, col, trackFlow);
					}
					else
					{
						grid[row + 1][col].setPowered(false);
					}
				}
			}

			// neighbour to the left
			if (col - 1 >= 0)
			{
				if (grid[row][col - 1].getKind() / 10 == 1)
				{
					if (isFullyConnected(grid[row][col - 1], row, col - 1, trackFlow))
					{
						if (trackFlow && cellStates[row][col] == 2 && cellStates[row][col - 1] == 0)
						{
							cellStates[row][col - 1] = 1;
						}
						if (!grid[row][col - 1].isCounted())
						{
							connectedCount++;
							grid[row][col - 1].setCounted(true);
						}
						if (!trackFlow && !grid[row][col - 1].isActivated())
						{
							grid[row][col - 1].setGlowing(true);
							grid[row][col - 1].setActivated(true);
						}
						grid[row][col - 1].setPowered(true);
					}
					else
					{
						grid[row][col - 1].setPowered(false);
					}
				}
				else if (!grid[row][col - 1].isPowered())
				{
					if (tile.getLeftEdge() == 0 && grid[row][col].isPowered() && grid[row][col - 1].getRightEdge() == 0)
					{
						grid[row][col - 1].setFedFromRight(true);
						if (trackFlow && cellStates[row][col] == 2 && cellStates[row][col - 1] == 0)
						{
							cellStates[row][col - 1] = 1;
						}
						propagatePower(graphics, grid[row][col - 1], row, col - 1, trackFlow);
					}
					else
					{
						grid[row][col - 1].setPowered(false);
					}
				}
			}

			// neighbour to the right
			if (col + 1 < cols)
			{
				if (grid[row][col + 1].getKind() / 10 == 1)
				{
					if (isFullyConnected(grid[row][col + 1], row, col + 1, trackFlow))
					{
						if (trackFlow && cellStates[row][col] == 2 && cellStates[row][col + 1] == 0)
						{
							cellStates[row][col + 1] = 1;
						}
						if (!grid[row][col + 1].isCounted())
						{
							connectedCount++;
							grid[row][col + 1].setCounted(true);
						}
						if (!trackFlow && !grid[row][col + 1].isActivated())
						{
							grid[row][col + 1].setGlowing(true);
							grid[row][col + 1].setActivated(true);
						}
						grid[row][col + 1].setPowered(true);
						// This is the last neighbour, so returning here ends the method just as
						// falling through would.
						return;
					}
					grid[row][col + 1].setPowered(false);
					return;
				}
				if (!grid[row][col + 1].isPowered())
				{
					if (tile.getRightEdge() == 0 && grid[row][col].isPowered() && grid[row][col + 1].getLeftEdge() == 0)
					{
						grid[row][col + 1].setFedFromLeft(true);
						if (trackFlow && cellStates[row][col] == 2 && cellStates[row][col + 1] == 0)
						{
							cellStates[row][col + 1] = 1;
						}
						propagatePower(graphics, grid[row][col + 1], row, col + 1, trackFlow);
						return;
					}
					grid[row][col + 1].setPowered(false);
				}
			}
		}
	}

	/* True when every side of the tile is either closed or joined to a powered neighbour */
	private boolean isFullyConnected(Tetromino tile, int row, int col, boolean trackFlow)
	{
		int topOk = 0;
		int bottomOk = 0;
		int leftOk = 0;
		int rightOk = 0;
		// An exception while checking a side is swallowed, and the side keeps whatever value was
		// set before it.
		try
		{
			if (row - 1 >= 0)
			{
				if (tile.getTopEdge() == 1)
				{
					topOk = 1;
				}
				if (tile.getTopEdge() == 0 && grid[row - 1][col].getBottomEdge() == 0 && grid[row - 1][col].isPowered()
						&& (trackFlow && cellStates[row - 1][col] == 2 || !trackFlow))
				{
					topOk = 1;
				}
			}
			else if (tile.getTopEdge() == 1)
			{
				topOk = 1;
			}
		}
		catch (Exception e) {}
		try
		{
			if (row + 1 < gridRows)
			{
				if (tile.getBottomEdge() == 1)
				{
					bottomOk = 1;
				}
				if (tile.getBottomEdge() == 0 && grid[row + 1][col].getTopEdge() == 0 && grid[row + 1][col].isPowered()
						&& (trackFlow && cellStates[row + 1][col] == 2 || !trackFlow))
				{
					bottomOk = 1;
				}
			}
			else if (tile.getBottomEdge() == 1)
			{
				bottomOk = 1;
			}
		}
		catch (Exception e) {}
		try
		{
			if (col - 1 >= 0)
			{
				if (tile.getLeftEdge() == 1)
				{
					leftOk = 1;
				}
				if (tile.getLeftEdge() == 0 && grid[row][col - 1].getRightEdge() == 0 && grid[row][col - 1].isPowered()
						&& (trackFlow && cellStates[row][col - 1] == 2 || !trackFlow))
				{
					leftOk = 1;
				}
			}
			else if (tile.getLeftEdge() == 1)
			{
				leftOk = 1;
			}
		}
		catch (Exception e) {}
		try
		{
			if (col + 1 < cols)
			{
				if (tile.getRightEdge() == 1)
				{
					rightOk = 1;
				}
				if (tile.getRightEdge() == 0 && grid[row][col + 1].getLeftEdge() == 0 && grid[row][col + 1].isPowered()
						&& (trackFlow && cellStates[row][col + 1] == 2 || !trackFlow))
				{
					rightOk = 1;
				}
			}
			else if (tile.getRightEdge() == 1)
			{
				rightOk = 1;
			}
		}
		catch (Exception e) {}
		// Kinds 12, 13 and 16 use the same all-four-sides rule as every other kind.
		if (tile.getKind() == 13)
		{
			if (topOk == 1 && bottomOk == 1 && leftOk == 1 && rightOk == 1)
			{
				return true;
			}
			return false;
		}
		if (tile.getKind() == 12)
		{
			if (topOk == 1 && bottomOk == 1 && leftOk == 1 && rightOk == 1)
			{
				return true;
			}
			return false;
		}
		if (tile.getKind() == 16)
		{
			if (topOk == 1 && bottomOk == 1 && leftOk == 1 && rightOk == 1)
			{
				return true;
			}
			return false;
		}
		if (topOk == 1 && bottomOk == 1 && leftOk == 1 && rightOk == 1)
		{
			return true;
		}
		return false;
	}

	private void startWorker()
	{
		// Set before start() so the value is already visible when the new thread runs.
		running = true;
		new CanvasWorker(this).start();
	}

	/* Full table rebuilt when a new level is loaded */
	private void loadLevel()
	{
		targetCount = 0;
		circuitPowered = false;
		buttonPressed2 = false;
		levelLoaded = true;
		try
		{
			// Picks the colour theme and its image set. Only 0, 1 and 2 load board, focus and
			// destination images.
			int chosenFolder = RandomUtil.nextInt(0, 3);

			// Clear the board images
			boardSprite.clear();
			focusTiles.clear();
			destTiles.clear();

			switch (chosenFolder)
			{
			case 0:
				boardSprite.load(FontData.open("/sourcegt01.GT"), true);
				focusTiles.load(FontData.open("/bluetilefocus.GT"), true);
				enemySprites = new GlyphTable(boardSprite);
				focusSprites = new GlyphTable(focusTiles);

				destTiles.load(FontData.open("/destinationgt01.GT"), true);
				destSprites = new GlyphTable(destTiles);

				bevelRed[0] = 1;
				bevelRed[1] = 2;
				bevelRed[2] = 1;

				bevelGreen[0] = 23;
				bevelGreen[1] = 137;
				bevelGreen[2] = 246;

				bevelBlue[0] = 255;
				bevelBlue[1] = 254;
				bevelBlue[2] = 247;
				break;
			case 1:
				bevelRed[0] = 169;
				bevelRed[1] = 185;
				bevelRed[2] = 255;

				bevelGreen[0] = 0;
				bevelGreen[1] = 0;
				bevelGreen[2] = 22;

				bevelBlue[0] = 0;
				bevelBlue[1] = 0;
				bevelBlue[2] = 1;

				boardSprite.load(FontData.open("/sourcegt02.GT"), true);
				focusTiles.load(FontData.open("/redtilefocus.GT"), true);
				enemySprites = new GlyphTable(boardSprite);
				focusSprites = new GlyphTable(focusTiles);

				destTiles.load(FontData.open("/destinationgt02.GT"), true);
				destSprites = new GlyphTable(destTiles);
				break;
			case 2:
				bevelRed[0] = 87;
				bevelRed[1] = 180;
				bevelRed[2] = 215;

				bevelGreen[0] = 0;
				bevelGreen[1] = 0;
				bevelGreen[2] = 4;

				bevelBlue[0] = 144;
				bevelBlue[1] = 228;
				bevelBlue[2] = 253;

				boardSprite.load(FontData.open("/sourcegt03.GT"), true);
				focusTiles.load(FontData.open("/purpletilefocus.GT"), true);
				enemySprites = new GlyphTable(boardSprite);
				focusSprites = new GlyphTable(focusTiles);

				destTiles.load(FontData.open("/destinationgt03.GT"), true);
				destSprites = new GlyphTable(destTiles);
				break;
			default:
				break;
			}

			batterySprite = new FontData();
			batterySprite.load(FontData.open("/shapegt.GT"), true);
			new TileSheet(batterySprite, 10);
			batterySpriteOverlay = new GlyphTable(batterySprite);

			arrowSprite = new FontData();
			arrowSprite.load(FontData.open("/covergt01.GT"), true);

			for (int p = 16; p < 31; p++)
			{
				destSprites.getGlyph(p).isDone();
			}

			gridRows = GameConfig.gridSizes[0];
			cols = GameConfig.gridSizes[1];
			// Centres the board using 40 px tiles. On a 240 px wide screen with 5 columns, (240 -
			// 200) / 2 = 20.
			gridOffsetX = (this.getWidth() - (cols * 40)) / 2;
			this.getHeight();

			grid = new Tetromino[gridRows][cols];
			cellStates = new int[gridRows][cols];
			cellFlags = new byte[gridRows][cols];

			for (int i = 0; i < gridRows; i++)
			{
				for (int j = 0; j < cols; j++)
				{
					cellFlags[i][j] = 0;

					byte tileCode;
					// The preset grid takes precedence over both level sets. levelIndex is 1-based
					// for the level tables.
					if (canStart)
					{
						tileCode = AnimatedSprite.presetGrid[i][j];
					}
					else if (useAltGrid)
					{
						tileCode = AnimatedSprite.altGrids[levelIndex - 1][i][j];
					}
					else
					{
						tileCode = AnimatedSprite.levelGrids[levelIndex - 1][i][j];
					}

					// Any code not listed leaves the cell null. The getKind call below then
					// throws, and the catch ends the load with the board partly built.
					switch (tileCode)
					{
						case 0:
						case 2:
						case 3:
						case 4:
							grid[i][j] = new Tetromino(tileCode, batterySpriteOverlay);
							break;
						case 1:
							grid[i][j] = new Tetromino(tileCode, null);
							break;
						case 5:
						case 12:
						case 13:
						case 14:
						case 16:
							grid[i][j] = new Tetromino(tileCode, new GlyphTable(arrowSprite));
							break;
						default:
							break;
					}
					cellStates[i][j] = 0;
					// The source tile starts at state 2 (powered) in the flow state.
					if (grid[i][j].getKind() == 1)
					{
						cellStates[i][j] = 2;
					}

					// Pixel position of the cell is x = j * 40 + gridOffsetX and y = i * 40 +
					// gridTop. For example, column 2 with offset 20 gives x = 100.
					grid[i][j].setStash(j * 40 + gridOffsetX);
					grid[i][j].setTail(i * 40 + GameConfig.gridTop);

					if (grid[i][j].getKind() == 1)
					{
						// Alternate face settings apply only when the preset grid is off.
						if (useAltGrid && !canStart)
						{
							grid[i][j].setFaceTop(AnimatedSprite.altSettings[levelIndex - 1][0]);
							grid[i][j].setFaceRight(AnimatedSprite.altSettings[levelIndex - 1][1]);
							grid[i][j].setFaceBottom(AnimatedSprite.altSettings[levelIndex - 1][2]);
							grid[i][j].setFaceLeft(AnimatedSprite.altSettings[levelIndex - 1][3]);
						}
						else
						{
							grid[i][j].setFaceTop(AnimatedSprite.levelSettings[levelIndex - 1][0]);
							grid[i][j].setFaceRight(AnimatedSprite.levelSettings[levelIndex - 1][1]);
							grid[i][j].setFaceBottom(AnimatedSprite.levelSettings[levelIndex - 1][2]);
							grid[i][j].setFaceLeft(AnimatedSprite.levelSettings[levelIndex - 1][3]);
						}

						// If several source tiles exist, the last one scanned in row order is
						// kept.
						sourceRow = i;
						sourceCol = j;
					}

					int group = grid[i][j].getKind() / 10;
					// targetCount is the number of tiles propagatePower must count before it stops
					// spreading.
					if (grid[i][j].getKind() == 5 || group == 1)
					{
						targetCount++;
					}
					if (grid[i][j].getKind() != 0)
					{
						filledCount++;
					}
				}
			}
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}
}
