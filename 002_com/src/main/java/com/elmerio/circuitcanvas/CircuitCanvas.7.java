package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.Button;
import unnamed.Cell;
import unnamed.Layout;
import unnamed.RandomUtil;
import unnamed.SoundPlayer;
import unnamed.SpriteBank;
import unnamed.SpriteSheet;

/**
 * Canvas of the puzzle board: flow runs from the source cell through the grid of cells.
 */
public final class CircuitCanvas extends Canvas implements Runnable
{
	boolean busy = false;
	private int[][] gridCells = new int[1][2];
	private int[][] bounds = new int[1][2];
	private boolean paused = false;
	private boolean loaded = false;
	private SoundPlayer circuit;
	boolean hardMode = false;
	private boolean boardActive = false;
	private boolean endingPending = false;
	private boolean complete = false;
	private boolean dragging = false;
	private boolean inputLocked2 = false;
	private boolean completionSoundPlayed = false;
	private boolean bonusActive = false;
	private int bubbleHeight;
	private SpriteBank backgroundTiles;
	private SpriteSheet coverSheet;
	private SpriteSheet destinationSheet;
	private SpriteBank destinationFrames;
	private SpriteSheet overlaySheet;
	private SpriteBank shapeFrames;
	private SpriteSheet buttonLayer;
	private SpriteBank buttonTiles;
	private SpriteSheet focusSheet;
	private SpriteBank focusFrames;
	int levelIndex;
	private Cell[][] cells;
	private int rows;
	private int cols;
	private int boardLeft;
	private int boardTop;
	private int boardRight;
	private int boardBottom;
	private int matchedCount;
	private boolean animating2 = false;
	private int[] fillRed = {0, 0, 0};
	private int[] fillGreen = {0, 0, 0};
	private int[] blueTint = {0, 0, 0};
	private int[][] cellState;
	private byte[][] cellKinds;
	private int frameCount2;
	private boolean levelStarted = false;

	/** Advance board flow and update match counts. */
	private void renderBoard(final Graphics g, final boolean dryRun)
	{
		// Every flag is cleared before the walk so counts and power come only from this pass; a
		// cell still counted from an earlier pass would never be counted again.
		matchedCount = 0;
		for (int i = 0; i < rows; i++)
		{
			for (int j = 0; j < cols; j++)
			{
				cells[i][j].setPowered(false);
				cells[i][j].setCounted(false);
				cells[i][j].setFedFromTop(false);
				cells[i][j].setFedFromBottom(false);
				cells[i][j].setFedFromLeft(false);
				cells[i][j].setFedFromRight(false);
			}
		}

		// boardLeft holds the source row and boardTop its column (set in loadLevel), so the
		// arguments line up with (i, j).
		propagateFlow(g, cells[boardLeft][boardTop], boardLeft, boardTop, dryRun);
		// A dry run never triggers completion; it only fills cellState.
		if (!dryRun && boardBottom == matchedCount)
		{
			animating2 = true;
			new StopTask(this).start();
		}

	}

	/** Spread flow from the source into neighbor cells. */
	private void propagateFlow(final Graphics g, final Cell source, final int i, final int j, final boolean dryRun)
	{
		// Recursion stops as soon as every target has been counted, so cells beyond that point
		// stay unpowered for this pass.
		if(matchedCount < boardBottom)
		{
			source.setPowered(true);

			if (!dryRun && !source.isActivated())
			{
				source.setAnimating(true);
				source.setActivated(true);
			}

			// Integer division maps 10-19 to 1, so any type in that range takes the pin branches
			// below.
			int kind = source.getType()/10; // types 10-19 are pins
			// count the cells that must be reached
			if ((source.getType() == 5 || kind == 1) && source.isPowered())
			{
				if(kind == 1)
				{
					if(!source.isCounted())
					{
						matchedCount++;
						source.setCounted(true);
					}
				}
				else
				{
					// Type 5 has no counted check; it relies on the powered check that keeps a
					// non-pin cell from being entered twice.
					matchedCount++;
				}
			}
			// In a dry run the source is state 2, and only a state-2 cell marks an unmarked
			// neighbor as 1.
			if(dryRun && cells[i][j].getType() == 1)
			{
				cellState[i][j] = 2;
			}
			// up
			if (i - 1 >= 0) 
			{
				int neighborKind = cells[i-1][j].getType()/10;

				// Pins are powered and counted but never recursed into, so flow does not continue
				// through them.
				if(neighborKind == 1)
				{
					// The outcome depends on which neighbors are already powered, so it varies
					// with the order in which cells are visited.
					if (canFlowInto(cells[i - 1][j], i - 1, j, dryRun))
					{
						// in a dry run, mark the neighbor as reachable from the source
						if(dryRun && cellState[i][j] == 2 && cellState[i - 1][j] == 0)
						{
							cellState[i-1][j] = 1;
						}
						// count the cells that must be reached
						if(!cells[i - 1][j].isCounted())
						{							
							matchedCount++;
							cells[i - 1][j].setCounted(true);
						}
						if (!dryRun && !cells[i - 1][j].isActivated()){
							cells[i-1][j].setAnimating(true);
							cells[i - 1][j].setActivated(true);
						}
						cells[i - 1][j].setPowered(true);
					}else{
						// A failed check clears power set by an earlier side, but the counted flag
						// and matchedCount stay as they were.
						cells[i - 1][j].setPowered(false);
					}
				}
				else
					if(!cells[i - 1][j].isPowered())
					{
						// A side value of 0 is open; flow needs the open side of this cell to face
						// an open side of the neighbor.
						if (source.getTop() == 0
								&& cells[i][j].isPowered() 
								&& cells[i - 1][j].getBottom() == 0)
						{
							cells[i - 1][j].setFedFromBottom(true);							
							// in a dry run, mark the neighbor as reachable from the source
							if(dryRun && cellState[i][j] == 2 && cellState[i - 1][j] == 0)
							{
								cellState[i-1][j] = 1;
							}
							propagateFlow(g, cells[i - 1][j], i - 1, j, dryRun);
						} 
						else 
						{				
							cells[i - 1][j].setPowered(false);
						}						
					}
			}

			// down
			if (i + 1 < rows) 
			{
				int neighborKind = cells[i+1][j].getType()/10;

				if(neighborKind == 1)
				{
					if (canFlowInto(cells[i + 1][j], i + 1, j, dryRun))
					{
						// in a dry run, mark the neighbor as reachable from the source
						if(dryRun && cellState[i][j] == 2 && cellState[i + 1][j] == 0)
						{
							cellState[i+1][j] = 1;
						}
						// count the cells that must be reached
						if(!cells[i+1][j].isCounted())
						{
							matchedCount++;
							cells[i+1][j].setCounted(true);
						}
						if (!dryRun && !cells[i + 1][j].isActivated()){
							cells[i+1][j].setAnimating(true);
							cells[i + 1][j].setActivated(true);
						}		
						cells[i + 1][j].setPowered(true);
					}
					else
					{
						cells[i + 1][j].setPowered(false);
					}
				}
				else
					if(!cells[i + 1][j].isPowered())
					{
						if (source.getBottom() == 0
								&& cells[i][j].isPowered() 
								&& cells[i + 1][j].getTop() == 0)
						{
							cells[i + 1][j].setFedFromTop(true);							
							// in a dry run, mark the neighbor as reachable from the source
							if(dryRun && cellState[i][j] == 2 && cellState[i + 1][j] == 0)
							{
								cellState[i+1][j] = 1;
							}
							propagateFlow(g, cells[i + 1][j], i + 1, j, dryRun);
						} 
						else 
						{
							cells[i + 1][j].setPowered(false);
						}
					}
			}

			// left
			if (j - 1 >= 0) 
			{
				int neighborKind = cells[i][j - 1].getType()/10;

				if(neighborKind == 1)
				{
					if (canFlowInto(cells[i][j - 1], i, j - 1, dryRun))
					{
						// in a dry run, mark the neighbor as reachable from the source
						if(dryRun && cellState[i][j] == 2 && cellState[i][j - 1] == 0)
						{
							cellState[i][j-1] = 1;
						}
						// count the cells that must be reached
						if(!cells[i][j - 1].isCounted())
						{
							matchedCount++;
							cells[i][j - 1].setCounted(true);
						}
						if (!dryRun && !cells[i][j - 1].isActivated())
						{
							cells[i][j - 1].setAnimating(true);
							cells[i][j - 1].setActivated(true);
						}		
						cells[i][j - 1].setPowered(true);
					}
					else 
					{
						cells[i][j - 1].setPowered(false);
					}
				}
				else
					if(!cells[i][j - 1].isPowered())
					{
						if (source.getLeft() == 0
								&& cells[i][j].isPowered() 
								&& cells[i][j - 1].getRight()== 0)
						{
							cells[i][j - 1].setFedFromRight(true);							
							// in a dry run, mark the neighbor as reachable from the source
							if(dryRun && cellState[i][j] == 2 && cellState[i][j - 1] == 0)
							{
								cellState[i][j-1] = 1;
							}
							propagateFlow(g, cells[i][j - 1], i, j - 1, dryRun);
						} 
						else 
						{				
							cells[i][j - 1].setPowered(false);
						}
					}
			}

			// right
			if (j + 1 < cols) 
			{
				int neighborKind = cells[i][j + 1].getType()/10;

				if(neighborKind == 1)
				{
					if (canFlowInto(cells[i][j + 1], i, j + 1, dryRun))
					{
						// in a dry run, mark the neighbor as reachable from the source
						if(dryRun && cellState[i][j] == 2 && cellState[i][j + 1] == 0)
						{
							cellState[i][j+1] = 1;
						}
						// count the cells that must be reached
						if(!cells[i][j + 1].isCounted())
						{
							matchedCount++;
							cells[i][j + 1].setCounted(true);
						}
						if (!dryRun && !cells[i][j + 1].isActivated())
						{
							cells[i][j + 1].setAnimating(true);
							cells[i][j + 1].setActivated(true);
						}		
						cells[i][j + 1].setPowered(true);
					}
					else
					{
						cells[i][j + 1].setPowered(false);
					}
				}
				else
					if(!cells[i][j + 1].isPowered())
					{
						if (source.getRight() == 0
								&& cells[i][j].isPowered() 
								&& cells[i][j + 1].getLeft() == 0)
						{
							cells[i][j + 1].setFedFromLeft(true);							
							// in a dry run, mark the neighbor as reachable from the source
							if(dryRun && cellState[i][j] == 2 && cellState[i][j + 1] == 0)
							{
								cellState[i][j+1] = 1;
							}
							propagateFlow(g, cells[i][j + 1], i, j + 1, dryRun);
						} 
						else 
						{
							cells[i][j + 1].setPowered(false);
						}
					}
			}
		}
	}

	/** Return true when neighbor flow permits entering this cell. */
	private boolean canFlowInto(final Cell cell, final int i, final int j, final boolean dryRun)
	{
		// Each flag means that side is satisfied: either the side is 1, or it is 0 and the facing
		// neighbor is powered with an open side.
		boolean up = false, down = false, left = false, right = false;		

		try 
		{
			if (i - 1 >= 0) 
			{
				if(cell.getTop() == 1)
				{
					up = true;
				}
				else
					if(cell.getTop() == 0)
					{
						if(cells[i - 1][j].getBottom() == 0)
						{
							if((cells[i - 1][j].isPowered()))
							{
								// In a dry run the neighbor must also be state 2; a neighbor
								// marked only 1 does not satisfy the side.
								if(dryRun && cellState[i-1][j] == 2)
									up = true;
								else
									if(!dryRun)
										up = true;
							}
						}
					}
			}
			else
			{
				// On the board edge only a side of 1 is satisfied, since there is no neighbor to
				// feed it.
				if(cell.getTop() == 1)
				{
					up = true;
				}
			}
		} 
		catch (Exception e){}

		try 
		{
			if (i + 1 < rows) 
			{
				if(cell.getBottom() == 1)
				{
					down = true;
				}
				else
					if(cell.getBottom() == 0)
					{
						if(cells[i + 1][j].getTop() == 0)
						{
							if((cells[i + 1][j].isPowered()))
							{
								if(dryRun && cellState[i+1][j] == 2)
									down = true;
								else
									if(!dryRun)
										down = true;
							}
						}
					}
			}
			else
			{
				if(cell.getBottom() == 1)
				{
					down = true;
				}
			}
		} 
		catch (Exception e){}

		try 
		{
			if (j - 1 >= 0) 
			{
				if(cell.getLeft() == 1)
				{
					left = true;
				}
				else
					if(cell.getLeft() == 0)
					{
						if(cells[i][j - 1].getRight() == 0)
						{
							if((cells[i][j - 1].isPowered()))
							{
								if(dryRun && cellState[i][j-1] == 2)
									left = true;
								else
									if(!dryRun)
										left = true;
							}
						}
					}
			}
			else
			{
				if(cell.getLeft() == 1)
				{
					left = true;
				}
			}
		} 
		catch (Exception e){}

		try 
		{
			if (j + 1 < cols) 
			{
				if(cell.getRight() == 1)
				{
					right = true;
				}
				else
					if(cell.getRight() == 0)
					{
						if(cells[i][j + 1].getLeft() == 0)
						{
							if((cells[i][j + 1].isPowered()))
							{
								if(dryRun && cellState[i][j+1] == 2)
									right = true;
								else
									if(!dryRun)
										right = true;
							}
						}
					}
			}
			else
			{
				if(cell.getRight() == 1)
				{
					right = true;
				}
			}
		} 
		catch (Exception e){}

		// Every type returns the same result: all four sides must be satisfied.
		if (cell.getType() == 13)
		{
			if (up && down && left && right)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if (cell.getType() == 12)
		{
			if (up && down && left && right)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if (cell.getType() == 16)
		{
			if (up && down && left && right)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			if (up && down && left && right)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/** Create a loader thread for the selected level. */
	private void startLoadThread()
	{
		// Set before the thread starts, so the flag is already up when the task runs.
		busy = true;
		new CommitTask(this).start();			
	}

	/** Load level data and initialize level resources. */
	private void loadLevel ()
	{
		// Reset here because it is incremented once per target cell during the grid scan.
		boardBottom = 0;
		completionSoundPlayed = false;	
		bonusActive = false;
		levelStarted = true;

		try
		{
			int style = RandomUtil.nextInt(0, 3);

			// Reset before the switch; a style outside 0-2 leaves these three sheets reset with
			// nothing loaded.
			buttonLayer.reset();
			focusSheet.reset();
			destinationSheet.reset();

			switch (style) {
			case 0:
			{				
				//[GFX]sourcegt
				buttonLayer.load(SpriteSheet.loadResource("/sourcegt01.GT"), true);
				//[GFX]bluetilefocus
				focusSheet.load(SpriteSheet.loadResource("/bluetilefocus.GT"), true);
				buttonTiles = new SpriteBank(buttonLayer);
				focusFrames = new SpriteBank(focusSheet);

				//[GFX]destinationgt
				destinationSheet.load(SpriteSheet.loadResource("/destinationgt01.GT"), true);
				destinationFrames = new SpriteBank(destinationSheet);

				// Each style sets its own three color arrays alongside the matching sprite sheets.
				fillRed[0] = 1; fillRed[1] = 2; fillRed[2] = 1;
				fillGreen[0] = 23; fillGreen[1] = 137; fillGreen[2] = 246;

				blueTint[0] = 255; blueTint[1] = 254; blueTint[2] = 247;
			}
			break;

			case 1:
			{
				fillRed[0] = 169; fillRed[1] = 185; fillRed[2] = 255;
				fillGreen[0] = 0; fillGreen[1] = 0; fillGreen[2] = 22;

				blueTint[0] = 0; blueTint[1] = 0; blueTint[2] = 1;				

				//[GFX]sourcegt
				buttonLayer.load(SpriteSheet.loadResource("/sourcegt02.GT"), true);
				//[GFX]redtilefocus
				focusSheet.load(SpriteSheet.loadResource("/redtilefocus.GT"), true);
				buttonTiles = new SpriteBank(buttonLayer);
				focusFrames = new SpriteBank(focusSheet);

				//[GFX]destinationgt
				destinationSheet.load(SpriteSheet.loadResource("/destinationgt02.GT"), true);
				destinationFrames = new SpriteBank(destinationSheet);
			}
			break;

			case 2:
			{
				fillRed[0] = 87; fillRed[1] = 180; fillRed[2] = 215;
				fillGreen[0] = 0; fillGreen[1] = 0; fillGreen[2] = 4;

				blueTint[0] = 144; blueTint[1] = 228; blueTint[2] = 253;				

				//[GFX]sourcegt
				buttonLayer.load(SpriteSheet.loadResource("/sourcegt03.GT"), true);
				//[GFX]purpletilefocus
				focusSheet.load(SpriteSheet.loadResource("/purpletilefocus.GT"), true);
				buttonTiles = new SpriteBank(buttonLayer);
				focusFrames = new SpriteBank(focusSheet);

				//[GFX]destinationgt
				destinationSheet.load(SpriteSheet.loadResource("/destinationgt03.GT"), true);
				destinationFrames = new SpriteBank(destinationSheet);
			}
			break;

			default:
				break;
			}

			overlaySheet = new SpriteSheet();
			overlaySheet.load(SpriteSheet.loadResource("/shapegt.GT"), true);
			new Button(overlaySheet, 10);
			shapeFrames = new SpriteBank(overlaySheet);

			coverSheet = new SpriteSheet();
			// [GFX]covergt	
			coverSheet.load(SpriteSheet.loadResource("/covergt01.GT"), true);

			// Prepares destination frames 16 to 30, fifteen in all.
			for(int i = 16; i < 31; i++)	
				destinationFrames.getFrame(i).prepare();					

			rows = Layout.gridSize[0];
			cols = Layout.gridSize[1];
			// Centers the grid of 60-pixel cells; a width of 240 with 3 columns gives (240 - 180)
			// / 2 = 30, so column 0 starts at x = 30.
			boardRight = (getWidth() - cols * 60)/2;
			getHeight();

			cells = new Cell[rows][cols]; 
			cellState = new int[rows][cols];
			cellKinds = new byte[rows][cols];
			for (int i = 0; i < rows; i++)
			{
				for (int j = 0; j < cols; j++)
				{
					cellKinds[i][j] = 0;					
					byte nr;
					if(boardActive)
					{
						nr = LevelData.customLayout[i][j];
					}
					else
						if(hardMode)
						{
							// levelIndex is 1-based; level 1 reads index 0.
							nr = LevelData.hardLayouts[levelIndex-1][i][j];
						}
						else
						{
							nr = LevelData.layouts[levelIndex-1][i][j];
						}

					switch(nr)
					{
					case 0:
					case 2:
					case 3:
					case 4:
						cells[i][j] = new Cell(nr, shapeFrames);
						break;
					case 1:
						cells[i][j] = new Cell(nr, null);
						break;
					case 5:
					case 12:
					case 13:
					case 14:
					case 16:
					{
						cells[i][j] = new Cell(nr, new SpriteBank(coverSheet));
					}
					break;
					// Any other code leaves the cell null; the getType call below then throws and
					// the catch ends the load with the board half built.
					default:
						break;
					}

					cellState[i][j] = 0;					

					if(cells[i][j].getType() == 1)
						cellState[i][j] = 2;

					cells[i][j].setX(j * 60 + boardRight);
					cells[i][j].setY(i * 60 + Layout.topOffset);

					// the source cell takes its sides from the level data
					if(cells[i][j].getType() == 1)
					{
						// Only hard mode without a custom board uses the hard side table; a custom
						// board takes the normal table.
						if(hardMode && !boardActive)
						{
							// Side table order per level is bottom, top, left, right.
							cells[i][j].setBottom(LevelData.hardSourceSides[levelIndex-1][0]);
							cells[i][j].setTop(LevelData.hardSourceSides[levelIndex-1][1]);
							cells[i][j].setLeft(LevelData.hardSourceSides[levelIndex-1][2]);
							cells[i][j].setRight(LevelData.hardSourceSides[levelIndex-1][3]);
						}
						else
						{
							cells[i][j].setBottom(LevelData.sourceSides[levelIndex-1][0]);
							cells[i][j].setTop(LevelData.sourceSides[levelIndex-1][1]);
							cells[i][j].setLeft(LevelData.sourceSides[levelIndex-1][2]);
							cells[i][j].setRight(LevelData.sourceSides[levelIndex-1][3]);
						}
						// Records row and column of the source; if a level has several type-1
						// cells, the last one in scan order wins.
						boardLeft = i; 
						boardTop = j;
					}

					// boardBottom counts the cells that must be reached; renderBoard compares
					// matchedCount against it.
					if(cells[i][j].getType() == 5 || cells[i][j].getType()/10 == 1)
					{
						boardBottom++;	
					}

					if(cells[i][j].getType() != 0)
					{
						frameCount2++;
					}					
				}
			}
		}
		catch (Exception e) 
		{}
	}	
}
