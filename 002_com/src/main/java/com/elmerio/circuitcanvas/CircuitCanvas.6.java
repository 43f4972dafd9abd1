package com.elmerio.circuitcanvas;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import unnamed.Cell;
import unnamed.Layer;
import unnamed.Layout;
import unnamed.MenuLabels;
import unnamed.SoundPlayer;
import unnamed.SoundPlayer2;
import unnamed.SpriteBank;
import unnamed.SpriteSheet;

/**
 * Canvas for the circuit board. It holds the grid, the level sources, the sounds, and the state
 * flags that drawScene reads and clears.
 */
public final class CircuitCanvas extends Canvas implements Runnable {

	private int[][] gridCells = new int[1][2];
	private int[][] bounds = new int[1][2];

	private boolean paused = false;
	private boolean loaded = false;

	private static byte soundMode;

	private SoundPlayer soundPlayer;

	private SoundPlayer circuit;
	private boolean exitRequested2 = false;

	boolean hardMode = false;

	private boolean boardActive = false;
	private boolean endingPending = false;
	private boolean complete = false;
	private int currentLevel;
	int levelIndex;
	private int curRow,curCol;
	private boolean busy2,needRepaint;
	private boolean cellSelected2;
	boolean continueLocked;
	private boolean dragging = false;
	private boolean backPressed = false;
	private boolean held;
	private boolean actionPressed = false;
	private boolean inputLocked2 = false;
	private int moveDelay = 0;
	boolean drawPending;
	private SpriteSheet backgroundLayer;
	private SpriteSheet menuSheet;
	private Cell[][] cells;
	private int rows, cols;
	private int boardLeft;
	private int boardTop;
	private int boardBottom;
	private int matchedCount;
	private int cursorCol, cursorColumn;
	private boolean advancePending = false;
	private boolean inputLocked = false;
	private boolean animating2 = false;
	private boolean allCleared = false;
	public boolean bonusEnabled = false;

	private int frameCount2;
	

	private int fadeAlpha = 100;

	Layer levelData, altLevelData;

	private MIDlet midlet;
	private SpriteBank destinationFrames;
	private SpriteBank buttonTiles;


	private long lastTick = 0;
	private long elapsedBonus = 0;
	private long currentTime = 0;
	private long elapsedMillis = 0;
	private SoundPlayer2 clock;
	private int cellTally = 0;
	static Hashtable configHashTable;

	/**
	 * Paints one frame in this order: the menu overlay if busy2, the level start or end screens, a
	 * pending cell selection, the full board once if pending, then each active cell's animation.
	 */
	private void drawScene(Graphics screen) {

		if (busy2) {
			Graphics g = screen;
			CircuitCanvas cvs = this;

			g.setColor(0);
			g.fillRect(0, 0, cvs.getWidth(), cvs.getHeight());
			cvs.drawSideIcons(g);

			for (int i = 0; i < MenuLabels.items.length; i++) {
				g.setColor(0x009900);
				// selectedIndex is 1-based, so button i is lit when it equals i + 1.
				if (cvs.held && Layout.selectedIndex == (i + 1)) {
					g.setColor(0x0000ff00);
				}
				// Buttons stack upward from index 0. For example, with height 320, 4 items and
				// buttonHeight 40, item 0 is at y 200 and item 3 at y 80. The count is halved with
				// integer division, so 3 items give 1.
				g.fillRect(cvs.getWidth() / 2 - Layout.buttonWidth / 2, cvs.getHeight() / 2 + MenuLabels.items.length / 2
						* Layout.buttonHeight - Layout.buttonHeight * (i + 1), Layout.buttonWidth,
						Layout.buttonHeight);
				g.setColor(0xffffff);
				g.drawRect(cvs.getWidth() / 2 - Layout.buttonWidth / 2, cvs.getHeight() / 2 + MenuLabels.items.length
						/ 2 * Layout.buttonHeight - Layout.buttonHeight * (i + 1), Layout.buttonWidth,
						Layout.buttonHeight);

				// Anchor 0 is treated as TOP|LEFT, so the text sits 15 px in and 2 px down from
				// the button corner.
				g.drawString(MenuLabels.items[i], cvs.getWidth() / 2 - Layout.buttonWidth / 2 + 15, cvs.getHeight() / 2
						+ MenuLabels.items.length / 2 * Layout.buttonHeight - Layout.buttonHeight * (i + 1) + 2,
						0);
			}
			if (!cvs.inputLocked) {
				// The focus frame is inset 2 px inside the selected button and uses the same
				// 1-based index.
				g.drawRect(cvs.getWidth() / 2 - Layout.buttonWidth / 2 + 2, cvs.getHeight() / 2 + MenuLabels.items.length
						/ 2 * Layout.buttonHeight - Layout.buttonHeight * Layout.selectedIndex + 2,
						Layout.buttonWidth - 4, Layout.buttonHeight - 4);
			}
			// Each frame that shows the menu also resets levelIndex to 0.
			cvs.levelIndex = 0;

			cvs.needRepaint = false;
		}
		if (!continueLocked) {
			
			// Past level 50 the closing ads are shown and nothing else is drawn
			if(levelIndex>50)
			{
				configHashTable = new Hashtable();
				 configHashTable.put("analyticsName", "BuyWrapper");
			        configHashTable.put("analyticsKey", "YOUR_ANALYTICS_KEY");
			        VservAgent agent = new VservAgent(midlet, configHashTable);
			        agent.showAtEnd();
				// The static table is replaced, not cleared, so the second screen gets only the
				// keys put below.
				configHashTable = new Hashtable();
				configHashTable.put("zoneId","YOUR_ZONE_ID");
				configHashTable.put("staticAdResource","Your_Resource_Name.Extention");
				configHashTable.put("showAt","both");
				configHashTable.put("staticAdPosition","0");
				configHashTable.put("geoData","false");
				configHashTable.put("cancelLabel","Continue");
				configHashTable.put("viewMandatory","false");
				configHashTable.put("staticAdOnlyOnFailure","false");
				configHashTable.put("showAds","true");
				configHashTable.put("staticAdTemplate","staticAd_end.txt");
				configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");
				new VservManager(midlet, configHashTable).showAtEnd();
				
				// continueLocked is still false here, so while levelIndex is above 50 every call
				// rebuilds the config and shows the end screens again.
				return;
			}
			Layer levelSource = hardMode ? altLevelData : levelData;
			if (levelSource.hasLevel(levelIndex-1)) {
				// Starting a level resets the timers, counters and end flags before any reload, so
				// loadLevel sees a fresh state.
				menuSheet.advance();
				clock = new SoundPlayer2();
				cursorCol = boardLeft;
				cursorColumn = boardTop;
				animating2 = false;
				allCleared = false;
				lastTick = 0;
				elapsedMillis = 0;
				elapsedBonus = 0;
				currentTime = 0;
				bonusEnabled = false;
				endingPending = false;
				currentLevel = 0;
				frameCount2 = 0;
				cellTally = 0;
				drawPending = true;
				// A pending advance skips exactly one reload. The flag is cleared just after,
				// whether or not loadLevel ran.
				if(boardActive&&!advancePending)
				{
					loadLevel();
				}
				advancePending = false;

			}
			// This is set even when the level source has no such level, so this whole block runs
			// once until continueLocked is cleared elsewhere.
			continueLocked = true;
		}

		if(cellSelected2)
		{
			// If curRow or curCol lies outside the grid, the selection is silently dropped. The
			// flag is still cleared just below.
			try {
				if(cells[curRow][curCol].kind()!= 0 )
				{
					// The sound is prepared in every sound mode, but the volume fade and playback
					// happen only in mode 1.
					circuit.prepare(0);
					if(soundMode==1)
					{
						VolumeControl vol=(VolumeControl)circuit.getPlayer(0).getControl("VolumeControl");
		              // each selection plays a little quieter, down to a floor
		              if(fadeAlpha>25)
		              {
		              // Integer math shrinks the level 100, 75, 56, 42, 31, 23, and it then stays
		              // at 23 because the check runs before the cut. It goes back to 100 whenever
		              // any cell animation finishes.
		              fadeAlpha=fadeAlpha*75/100;
		              }
		              vol.setLevel(fadeAlpha);
					circuit.play(0);
					}
					// The cell is reset before it is activated, so its animation starts from the
					// first frame.
					cells[curRow][curCol].reset();
					cells[curRow][curCol].setActive(true);
				}
			} 
			catch (ArrayIndexOutOfBoundsException e1) {
			}
			cellSelected2 = false;
		}
		// drawPending is set when a level starts, so the full board is rendered once in this same
		// call and then skipped.
		if (drawPending) {
			drawPending = false;
			renderBoard(screen,false);
		}
		// Cells are drawn and animated only while the menu is hidden.
		if (!busy2){
			drawCells(screen,false);
			for (int i = 0; i < rows; i++){
				for (int j = 0; j < cols; j++){
					// This is the default frame, which the animated cases overwrite from the
					// phase.
					int frm = cells[i][j].phase();
					if(cells[i][j].isActive()){
						switch (cells[i][j].kind()) {
						// A type 0 cell draws frame 10 once and deactivates in the same pass, with
						// no sound and no completion check.
						case 0:

							cells[i][j].sprites().get(10)
							.draw(screen, cells[i][j].screenX() + 30, cells[i][j].screenY() + 30, 0, true);
							cells[i][j].setActive(false);


							break;
						case 1:
							// count the closed sides to pick the tile animation
							int endpoints = 0;
							if(cells[i][j].top() == 0 )endpoints++;
							if(cells[i][j].left() == 0 )endpoints++;
							if(cells[i][j].bottom() == 0 )endpoints++;
							if(cells[i][j].right() == 0 )endpoints++;
							
							if(endpoints ==1){
							
							int c = 0;

							if (cells[i][j].top() == 0) {

								c = 27;
							}
							if (cells[i][j].left() == 0) {

								c = 25;
							}
							if (cells[i][j].bottom() == 0) {

								c = 28;
							}
							if (cells[i][j].right() == 0) {
								c = 26;
							}

							

							buttonTiles.get(c).draw(screen, cells[i][j].screenX() + 30, cells[i][j].screenY() + 30, 0, false);

							// There is one tile object per shape, shared by every cell of that
							// shape. Restarting it also rewinds any other cell animating the same
							// shape.
							if(buttonTiles.get(c).advance())
							{
								
								cells[i][j].setActive(false);
								buttonTiles.get(c).restart();
								fadeAlpha = 100;
								if(soundMode==1)
								{
								circuit.prepare(3);
								circuit.play(3);
								}
								// The board is cleared when boardBottom equals matchedCount. The
								// finish sound (1) is played after the tile sound (3).
								if(boardBottom==matchedCount)
								{

									if(soundMode==1)
									{
										circuit.prepare(1);
										circuit.play(1);
									}
									allCleared = true;
								}
														
							}
						}
							// The chain covers all six pairs of closed sides. A cell with zero or
							// four closed sides matches no branch: it draws nothing and stays
							// active.
							if(endpoints ==2){
								
								int c = 0;

								if (cells[i][j].top() == 0 && cells[i][j].left() == 0) {

									c = 15;
								}
								else if (cells[i][j].bottom() == 0 && cells[i][j].right() == 0) {

									c = 16;
								}

								
								else if (cells[i][j].top() == 0 && cells[i][j].right() == 0) {

									c = 19;
								}
								else if (cells[i][j].top() == 0 && cells[i][j].bottom() == 0) {

									c = 20;
								}

								else if (cells[i][j].left() == 0 && cells[i][j].right() == 0) {
									c = 18;
								}
								else if (cells[i][j].left() == 0 && cells[i][j].bottom() == 0 ) {
									c = 17;
								}
								
								
							
								buttonTiles.get(c).draw(screen, cells[i][j].screenX() + 30, cells[i][j].screenY() + 30, 0, false);
								if(buttonTiles.get(c).advance())
								{
									cells[i][j].setActive(false);
									buttonTiles.get(c).restart();
									fadeAlpha = 100;
									if(soundMode==1)
									{
									circuit.prepare(3);
									circuit.play(3);
									}
									if(boardBottom==matchedCount)
									{	
										if(soundMode==1)
										{
											circuit.prepare(1);
											circuit.play(1);
										}
										allCleared = true;
									}
																		
								}
							}
							
							if(endpoints ==3){
								
								int c = 0;

								// With three closed sides the tile is picked by the one side equal
								// to 1. If the open side holds another value, c stays 0.
								if (cells[i][j].top() == 1) {

									c = 21;
								}
								 if (cells[i][j].left() == 1) {

									c = 23;
								}
								 if (cells[i][j].bottom() == 1) {

									c = 22;
								}
								 if (cells[i][j].right() == 1) {
									c = 24;
								}

								

								buttonTiles.get(c).draw(screen, cells[i][j].screenX() + 30, cells[i][j].screenY() + 30, 0, false);


								if(buttonTiles.get(c).advance())
								{
									cells[i][j].setActive(false);
									buttonTiles.get(c).restart();
									fadeAlpha = 100;
									if(soundMode==1)
									{
									circuit.prepare(3);
									circuit.play(3);
									}
									if(boardBottom==matchedCount)
									{
										if(soundMode==1)
										{
											circuit.prepare(1);
											circuit.play(1);
										}
										allCleared = true;
									}
																		
								}
							
						}
							
							
							break;
							case 2:
								// Phases 1 to 3 map to frames 0 to 2 and phase 0 maps to frame 3.
								// Any other phase keeps its raw value from above. frm%2 then
								// alternates between sprites 21 and 22.
								if(cells[i][j].phase()>0&&cells[i][j].phase()<4)
									frm=cells[i][j].phase()-1;
								if(cells[i][j].phase()==0)
									frm=3;

								cells[i][j].sprites().get(21 + (frm%2)).draw(screen,
										cells[i][j].screenX() + 30,
										cells[i][j].screenY() + 30, 0, false);
								
								if(cells[i][j].sprites().get(21+(frm%2)).advance())
								{
									cells[i][j].setActive(false);
									cells[i][j].sprites().get(21 + (frm%2)).restart();
									
									
									// allCleared is read before the matched-count test below, so
									// the tile that clears the board does not enable the bonus
									// itself. Only a later finished type 2 cell does.
									if(allCleared)
										bonusEnabled=true;
									fadeAlpha = 100;
									if(soundMode==1)
									{
									circuit.prepare(3);
									circuit.play(3);
									}
									if(boardBottom==matchedCount)
									{
										if(soundMode==1)
										{
											circuit.prepare(1);
											circuit.play(1);
										}
										allCleared = true;
									}
																		
								}

								break;

								case 3:
									if(cells[i][j].phase()>0&&cells[i][j].phase()<4)
										frm=cells[i][j].phase()-1;
									if(cells[i][j].phase()==0)
										frm=3;
									
									cells[i][j].sprites().get(23 + frm).draw(screen,
											cells[i][j].screenX() + 30,
											cells[i][j].screenY() + 30, 0, false);
									
									if(cells[i][j].sprites().get(23+frm).advance())
									{
										cells[i][j].setActive(false);
										cells[i][j].sprites().get(23 + frm).restart();
										
										fadeAlpha = 100;
										if(soundMode==1)
										{
											circuit.prepare(3);
											circuit.play(3);
											}
										if(boardBottom==matchedCount)
										{
											if(soundMode==1)
											{
												circuit.prepare(1);
												circuit.play(1);
											}
											allCleared = true;
										}
																			
									}

									break;
	case 4:
									
		if(cells[i][j].phase()>0&&cells[i][j].phase()<4)
			frm=cells[i][j].phase()-1;
		if(cells[i][j].phase()==0)
			frm=3;

		cells[i][j].sprites().get(27 + frm).draw(screen,
				cells[i][j].screenX() + 30,
				cells[i][j].screenY() + 30, 0, false);
		if(cells[i][j].sprites().get(27+frm).advance())
		{
			
			cells[i][j].setActive(false);
			cells[i][j].sprites().get(27 + frm).restart();
			
			fadeAlpha = 100;
			if(soundMode==1)
			{
				circuit.prepare(3);
				circuit.play(3);
				}
			if(boardBottom==matchedCount)
			{
				if(soundMode==1)
				{
					circuit.prepare(1);
					circuit.play(1);
				}
				allCleared = true;
			}
											
		}
		break;
								case 5:
										// This case uses alternatePhase instead of phase, with the
										// same 1 to 3 and 0 mapping.
										if(cells[i][j].alternatePhase()>0&&cells[i][j].alternatePhase()<4)
											frm=cells[i][j].alternatePhase()-1;
										if(cells[i][j].alternatePhase()==0)
											frm=3;
									
										// Frame 15 of destinationFrames is drawn under the cell's
										// own sprite. It is rewound when that sprite finishes.
										destinationFrames.get(15)
										.draw(screen, cells[i][j].screenX() + 30, cells[i][j].screenY() + 30, 0, false);

										
										cells[i][j].sprites().get(25 + frm).draw(screen,
												cells[i][j].screenX() + 30,
												cells[i][j].screenY() + 30, 0, false);
										
										if(cells[i][j].sprites().get(25+frm).advance())
										{	cells[i][j].setActive(false);
										destinationFrames.get(15).restart();
										
											cells[i][j].sprites().get(25 + frm).restart();
											
											fadeAlpha = 100;
											if(soundMode==1)
											{
												circuit.prepare(3);
												circuit.play(3);
												}
											if(boardBottom==matchedCount)
											{
												if(soundMode==1)
												{
													circuit.prepare(1);
													circuit.play(1);
												}
												allCleared = true;
											}
																				
										}

										break;

	case 12:
		if(cells[i][j].phase()>0&&cells[i][j].phase()<4)
			frm=cells[i][j].phase()-1;
		if(cells[i][j].phase()==0)
			frm=3;

		destinationFrames.get(15)
		.draw(screen, cells[i][j].screenX() + 30, cells[i][j].screenY() + 30, 0, false);


		cells[i][j].sprites().get(15 + frm%2).draw(screen,
				cells[i][j].screenX() + 30,
				cells[i][j].screenY() + 30, 0, false);
		
		if(cells[i][j].sprites().get(15+frm%2).advance())
		{	cells[i][j].setActive(false);
		
			cells[i][j].sprites().get(15 + frm%2).restart();
			destinationFrames.get(15).restart();
			
			fadeAlpha = 100;
			if(soundMode==1)
			{
				circuit.prepare(3);
				circuit.play(3);
				}
			if(boardBottom==matchedCount)
			{
				if(soundMode==1)
				{
					circuit.prepare(1);
					circuit.play(1);
				}
				allCleared = true;
			}
											
		}
		break;
							case 13:
								if(cells[i][j].phase()>0&&cells[i][j].phase()<4)
									frm=cells[i][j].phase()-1;
								if(cells[i][j].phase()==0)
									frm=3;

								destinationFrames.get(15)
								.draw(screen, cells[i][j].screenX() + 30, cells[i][j].screenY() + 30, 0, false);

								
								cells[i][j].sprites().get(17 + frm).draw(screen,
										cells[i][j].screenX() + 30,
										cells[i][j].screenY() + 30, 0, false);
								if(cells[i][j].sprites().get(17+frm).advance())
								{
									cells[i][j].setActive(false);
									
									cells[i][j].sprites().get(17+frm).restart();
									destinationFrames.get(15).restart();
									
									fadeAlpha = 100;
									if(soundMode==1)
									{
										circuit.prepare(3);
										circuit.play(3);
										}
									if(boardBottom==matchedCount)
									{
										if(soundMode==1)
										{
											circuit.prepare(1);
											circuit.play(1);
										}
										allCleared = true;
									}
																		
								}

								
								break;
							case 14:
								if(cells[i][j].phase()>0&&cells[i][j].phase()<4)
									frm=cells[i][j].phase()-1;
								if(cells[i][j].phase()==0)
									frm=3;
								destinationFrames.get(15)
								.draw(screen, cells[i][j].screenX() + 30, cells[i][j].screenY() + 30, 0, false);
								

								
								cells[i][j].sprites().get(21 + frm).draw(screen,
										cells[i][j].screenX() + 30,
										cells[i][j].screenY() + 30, 0, false);
								
								if(cells[i][j].sprites().get(21+frm).advance())
								{
									cells[i][j].setActive(false);
									destinationFrames.get(15).restart();
									
									cells[i][j].sprites().get(21 + frm).restart();
									fadeAlpha = 100;
									if(soundMode==1)
									{
										circuit.prepare(3);
										circuit.play(3);
										}
									if(boardBottom==matchedCount)
									{
										if(soundMode==1)
										{
											circuit.prepare(1);
											circuit.play(1);
										}
										allCleared = true;
									}
																		
								}

								break;

								
							case 16:
											if(cells[i][j].phase()>0&&cells[i][j].phase()<4)
												frm=cells[i][j].phase()-1;
											if(cells[i][j].phase()==0)
												frm=3;
									
											destinationFrames.get(15)
											.draw(screen, cells[i][j].screenX() + 30, cells[i][j].screenY() + 30, 0, false);

											
											cells[i][j].sprites().get(29 + 0).draw(screen,
													cells[i][j].screenX() + 30,
													cells[i][j].screenY() + 30, 0, false);
											if(cells[i][j].sprites().get(29+0).advance())
											{
												cells[i][j].setActive(false);
												destinationFrames.get(15).restart();
												
												cells[i][j].sprites().get(29 + 0).restart();
												
												fadeAlpha = 100;
												if(soundMode==1)
												{
													circuit.prepare(3);
													circuit.play(3);
													}
												if(boardBottom==matchedCount)
												{
													if(soundMode==1)
													{
														circuit.prepare(1);
														circuit.play(1);
													}
													allCleared = true;
												}
																					
											}

											break;
							default:
								break;

							}
					}
				}
			}
		}

	} /* end of function drawScene */

}
