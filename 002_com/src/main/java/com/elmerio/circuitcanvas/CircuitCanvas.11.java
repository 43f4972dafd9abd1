package com.elmerio.circuitcanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import unnamed.Button;
import unnamed.Cell;
import unnamed.KeyMap;
import unnamed.Layer;
import unnamed.ScreenState;
import unnamed.SoundPlayer;
import unnamed.SpriteBank;
import unnamed.SpriteSheet;

/**
 * Game canvas whose keyReleased drives every screen, chosen by ScreenState.type. Most actions only
 * set flags such as inTransition or sliding instead of switching screens at once.
 */
public final class CircuitCanvas extends Canvas implements Runnable{
	boolean busy = false;
	private boolean sliding = false;
	private int[][] startPoints = new int[1][2];
	private int[][] endPoints = new int[1][2];
	private boolean paused = false;
	private boolean complete = false;
	/**
	 * Static, so the sound setting is shared by every instance. 1 means sound on and 0 off; these
	 * are the only values assigned.
	 */
	private static byte soundMode;
	private SoundPlayer soundPlayer;
	private SoundPlayer circuit;
	private boolean introFinished = false;
	private boolean enteringMenu = false;
	boolean hardMode = false;
	private boolean dragging = false;
	private boolean autoAdvance = false;
	private boolean confirmShown = false;
	private boolean confirmed = false;
	private boolean backPressed = false;
	private boolean actionPressed = false;
	private boolean inputLocked2 = false;
	private boolean cancelPressed = false;
	private boolean cellSelected = false;
	private int introStage = 0;
	private byte levelPage = 0;
	private int selectedItem = 0;
	private SpriteSheet buttonLayer;
	private SpriteSheet menuSheet;
	private SpriteBank cursorTiles;
	private SpriteSheet overlaySheet;
	private SpriteSheet coverSheet;
	private SpriteSheet destinationSheet;
	private SpriteSheet treasureSheet;
	private Button buttonA;
	private Button buttonB;
	private Button backButton;
	private Button buttonD;
	private Button buttonHelpA;
	private Button buttonHelpB;
	private Button buttonHelpC;
	private Button buttonHelpD;
	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	private Button buttonScoreA;
	private Button buttonScoreB;
	private Button buttonScoreC;
	private Button buttonScoreD;
	private long time;
	int levelIndex;
	boolean levelLoaded;
	boolean repaintPending;
	private boolean inTransition = false;
	private boolean clearScreen = false;
	private Cell[][] cells;
	private int rows;
	private int cols;
	private int cellY;
	private int cellX;
	Layer levelData;
	Layer altLevelData;
	private Layer helpSeen;
	private boolean drawPending = false;
	private boolean inputLocked = false;
	private boolean animating2 = false;
	private boolean[] finished = new boolean[10];
	private boolean[] divertButtons = {false, false};
	private boolean[] buttonTapped = {false, false, false, false};
	private boolean[] buttonFocused = {false, false, false, false};
	private boolean[] divertButtons2 = {false, false, false};
	private boolean introSkipped = false;
	private boolean helpOpen = false;
	private MIDlet midlet;
	private byte dirtyFlags = 0;
	private byte optionIndex = 0;
	private byte paddingYPos5 = 0;
	private byte pauseIndex = 0;
	private byte buttonIndex4 = 0;
	private byte buttonIndex = 0;
	private com.elmerio.promotion.PromotionHelper promoDialog = null;
	private Launcher launcher;
	private boolean continueReady = false;
	private long elapsedTime = 0L;
	private long pausedTime = 0L;
	private boolean acceptingInput = true;
	private boolean bonusLevel = false;

	protected final void keyReleased(int keyCode){
		// A release turns input back on after keyRepeated turned it off.
		acceptingInput=true;
		// no key handling while a screen is still sliding in
		if (!inputLocked && (int) ScreenState.slideOffset == 0 && !busy && !inTransition) {
			int keyCmd=getGameAction(keyCode);
			switch(ScreenState.type){
			case 3:
				// dirtyFlags indexes the four-entry buttonTapped, so it must stay within 0 to 3.
				if (selectedItem == 0 && buttonTapped[dirtyFlags]) {
					switch (keyCmd) {
					case FIRE:
					case KEY_NUM5:
						helpOpen=false;
						introSkipped=true;
						selectedItem=-5;
						if (promoDialog != null) {
							promoDialog=null;
						}
						if(soundMode == 1)
						{
						//Stop all
						soundPlayer.pause(0);
						soundPlayer.release(0);
						}
						break;
					default:
						break;
					}
					if (keyCode == KeyMap.leftSoftKey(this)) {
						helpOpen=false;
						introSkipped=true;
						selectedItem=-5;
						if (promoDialog != null) {
							promoDialog=null;
						}
						if(soundMode == 1)
						{
						//Stop all
						soundPlayer.pause(0);
						soundPlayer.release(0);
						}
					}
				}
				if(keyCode == KeyMap.rightSoftKey(this) && paused) {
					// While paused the right soft key toggles sound: mode 0 starts channel 0 and
					// switches sound on, mode 1 stops it and switches sound off.
					switch (soundMode){
					case 0:
					soundPlayer.play(0);
					soundMode=1;
					break;
					case 1:
					soundPlayer.stop(0);
					soundMode=0;
					break;
					default:
					break;
					}
					paused=false;
				}
				break;
			case 4:
				if((keyCmd == FIRE || keyCode == KEY_NUM5 || keyCode == KeyMap.leftSoftKey(this)) && !introFinished)
				{
					// finished holds ten entries, one per slot on a page, so paddingYPos5 must
					// stay within 0 to 9.
					finished[paddingYPos5]=false;
					cellSelected=false;
					Layer levels;
					if (hardMode) {
						levels=altLevelData;
					} else {
						levels=levelData;
					}
					// levels are numbered from 1, ten per page
					if(levels.contains(paddingYPos5 + levelPage*10))
					{
						levelIndex=paddingYPos5+1+levelPage*10;
						// The transition deadline is one second from now.
						time=System.currentTimeMillis()+1000L;
						inTransition=true;
						// The first entry into each mode overrides the chosen level with level 1.
						// helpSeen entry 1 tracks normal mode and entry 2 tracks hard mode;
						// setting the flag makes this happen only once.
						if(!hardMode)
						{
							if(!helpSeen.contains(1)){
								complete=true;
								helpSeen.set(1, true);
								dragging=true;
								levelIndex=1;
								hardMode=false;
								drawPending=true;
							}
						}else if(!helpSeen.contains(2)){
							complete=true;
							helpSeen.set(2, true);
							dragging=true;
							levelIndex=1;
							hardMode=true;
							drawPending=true;
						}
						soundPlayer.stop(0);
						startLoadThread2();
					}
				}
				if(keyCode == KeyMap.rightSoftKey(this)){
					backPressed=true;
					inTransition=true;
				}
				break;
			case 5:
				switch (keyCmd) {
				case FIRE:
				case KEY_NUM5:
					switch (pauseIndex) {
					case 0:
						inTransition=true;
						clearScreen=false;
						break;
					case 1:
						inTransition=true;
						clearScreen=false;
						startLoadThread2();
						levelLoaded=false;
						break;
					case 2:
						inTransition=true;
						clearScreen=false;
						break;
					case 3:
						treasureSheet.clear();
						coverSheet.clear();
						destinationSheet.clear();
						overlaySheet.clear();
						// Animation progress is reset before switching to the main menu, screen 3,
						// and channel 0 is restarted when sound is on.
						ScreenState.animProgress=0.0;
						if(soundMode == 1)
						{
						soundPlayer.pause(0);
						soundPlayer.release(0);
						soundPlayer.play(0);
						}
						enteringMenu=true;
						ScreenState.type=3;
						buttonFocused[pauseIndex]=false;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				if (keyCode == KeyMap.leftSoftKey(this)) {
					switch (pauseIndex) {
					case 0:
						inTransition=true;
						clearScreen=false;
						break;
					case 1:
						inTransition=true;
						clearScreen=false;
						startLoadThread2();
						levelLoaded=false;
						break;
					case 2:
						inTransition=true;
						clearScreen=false;
						break;
					case 3:
						treasureSheet.clear();
						coverSheet.clear();
						destinationSheet.clear();
						overlaySheet.clear();
						ScreenState.animProgress=0.0;
						if(soundMode == 1)
						{
						soundPlayer.pause(0);
						soundPlayer.release(0);
						soundPlayer.play(0);
						}
						enteringMenu=true;
						ScreenState.type=3;
						buttonFocused[pauseIndex]=false;
						break;
					default:
						break;
					}
				}
				if(keyCode == KeyMap.rightSoftKey(this) && paused) {
					switch (soundMode){
					case 0:
						circuit.release(3);
						soundMode=1;
						break;
					case 1:
						soundMode=0;
						break;
					default:
						break;
					}
				}
				break;
			case 6:
				{
					if(dragging == false && !animating2)
					{
						switch (getGameAction(keyCode)) {
						case UP:
						case KEY_NUM2:
							// The cursor is kept within rows by cols; a move past an edge is
							// ignored.
							if(cellY > 0)
								cellY--;
							break;
						case LEFT:
						case KEY_NUM4:
							if(cellX > 0)
								cellX--;
							break;
						case RIGHT:
						case KEY_NUM6:
							if(cellX + 1 < cols)
								cellX++;
							break;
						case DOWN:
						case KEY_NUM8:
							if(cellY + 1 < rows)
								cellY++;
							break;
						// 8 and 53 are the values of FIRE and KEY_NUM5 in Canvas.
						case 8:
						case 53:
							// Cells with state 0 cannot be selected.
							if(cells[cellY][cellX].state()!= 0 && !animating2 && dragging == false)
							{
								if(soundMode==1)
								{
								//Stop all
								circuit.pause(0);
								circuit.release(0);
								}
								repaintPending=true;
								cells[cellY][cellX].select();
								cells[cellY][cellX].setActive(true);
							}
							break;
						default:
							break;
						}
					}
					if(keyCode == KeyMap.leftSoftKey(this) && dragging && complete)
					{
						soundPlayer.stop(0);
						ScreenState.type=6;
						levelLoaded=false;
						repaintPending=true;
						dragging=false;
						complete=false;
						treasureSheet.clear();
						coverSheet.clear();
						overlaySheet.clear();
						destinationSheet.clear();
						// The menu sheet is reloaded from its resource before the load thread
						// starts, so the sprites drawn after leaving this screen come from it.
						menuSheet.load(SpriteSheet.readResource("/menugt.GT"), true);
						// The sprite bank is built from menuSheet, so it must be recreated after
						// the sheet is reloaded.
						cursorTiles=new SpriteBank(menuSheet);
						startLoadThread2();
					}
					if(keyCode == KeyMap.rightSoftKey(this) && dragging){
						if(!complete){
							treasureSheet.clear();
							coverSheet.clear();
							overlaySheet.clear();
							destinationSheet.clear();
							menuSheet.load(SpriteSheet.readResource("/menugt.GT"), true);
							cursorTiles=new SpriteBank(menuSheet);
							// Every button is rebuilt from the reloaded sheet. The help and score
							// buttons reuse the same frames, 8 to 15, as their pairs.
							buttonA=new Button(menuSheet,8);
							buttonB=new Button(menuSheet,10);
							backButton=new Button(menuSheet,9);
							buttonD=new Button(menuSheet,11);
							buttonHelpA=new Button(menuSheet,8);
							buttonHelpB=new Button(menuSheet,10);
							buttonHelpC=new Button(menuSheet,9);
							buttonHelpD=new Button(menuSheet,11);
							button1=new Button(menuSheet,12);
							button2=new Button(menuSheet,14);
							button3=new Button(menuSheet,13);
							button4=new Button(menuSheet,15);
							buttonScoreA=new Button(menuSheet,12);
							buttonScoreB=new Button(menuSheet,14);
							buttonScoreC=new Button(menuSheet,13);
							buttonScoreD=new Button(menuSheet,15);
							dragging=false;
							clearScreen=true;
							inTransition=true;
							ScreenState.type=14;
							inputLocked2=false;
						}
						// This break is needed: dragging was just cleared, so carrying on would
						// let the next check take the same key as a pause request.
						break;
					}
					if(keyCode == KeyMap.rightSoftKey(this) && !dragging && !animating2){
						pausedTime=elapsedTime;
						ScreenState.type=5;
						pauseIndex=0;
						inTransition=true;
						clearScreen=true;
					}
					break;
				}
			case 7:
				// On a normal level the handling ends at the break below. On a bonus level only
				// the left soft key is handled, and it returns to the main menu.
				if (!bonusLevel) {
					switch (keyCmd) {
					case FIRE:
					case KEY_NUM5:
						switch (buttonIndex4) {
						case 0:
							inTransition=true;
							clearScreen=false;
							divertButtons2[buttonIndex4]=true;
							// Choice 0 always starts a load and moves to the next level only when
							// autoAdvance is set. Choice 1 reloads only when autoAdvance is set.
							if(autoAdvance)	levelIndex++;
							startLoadThread2();
							break;
						case 1:
							inTransition=true;
							clearScreen=false;
							divertButtons2[buttonIndex4]=true;
							if(autoAdvance)	startLoadThread2();
							break;
						case 2:
							divertButtons2[buttonIndex4]=true;
							inTransition=true;
							clearScreen=false;
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					if (keyCode == KeyMap.leftSoftKey(this)) {
						switch (buttonIndex4) {
						case 0:
							inTransition=true;
							clearScreen=false;
							if(autoAdvance)	levelIndex++;
							startLoadThread2();
							break;
						case 1:
							inTransition=true;
							clearScreen=false;
							if(autoAdvance)	startLoadThread2();
							break;
						case 2:
							inTransition=true;
							clearScreen=false;
							break;
						default:
							break;
						}
					}
					break;
				}
				if (keyCode == KeyMap.leftSoftKey(this)) {
					ScreenState.animProgress=0.0;
					if(soundMode == 1)
					{
					soundPlayer.pause(0);
					soundPlayer.release(0);
					soundPlayer.play(0);
					}
					enteringMenu=true;
					ScreenState.type=3;
				}
				break;
			case 8:
				if(keyCode == KeyMap.rightSoftKey(this)){
					actionPressed=true;
					clearScreen=true;
					inTransition=true;
				}
				break;
			case 9:
				switch (keyCmd) {
				case FIRE:
				case KEY_NUM5:
					divertButtons[optionIndex]=true;
					if (divertButtons[optionIndex]) {
						ScreenState.slideOffset=getWidth();
						sliding=true;
						if(soundMode == 1)
						{
						//Stop all
						soundPlayer.pause(1);
						soundPlayer.release(1);
						}
						confirmed=true;
					}
					break;
				default:
					break;
				}
				if (keyCode == KeyMap.leftSoftKey(this)) {
					divertButtons[optionIndex]=true;
					if (divertButtons[optionIndex]) {
						ScreenState.slideOffset=getWidth();
						sliding=true;
						if(soundMode == 1)
						{
						//Stop all
						soundPlayer.pause(1);
						soundPlayer.release(1);
						}
						confirmed=true;
					}
				}
				if(keyCode == KeyMap.rightSoftKey(this)){
					backPressed=true;
					ScreenState.slideOffset=getWidth();
					sliding=true;
					if(soundMode == 1)
					{
					//Stop all
					soundPlayer.pause(1);
					soundPlayer.release(1);
					}
					cancelPressed=false;
				}
				break;
			case 10:
				if (keyCode == KeyMap.leftSoftKey(this)) {
					// The left soft key acts in two presses: the first only sets confirmShown, the
					// second starts the slide.
					if (confirmShown) {
						actionPressed=true;
						ScreenState.slideOffset=getWidth();
						sliding=true;
						if(soundMode == 1)
						{
						//Stop all
						soundPlayer.pause(1);
						soundPlayer.release(1);
						}
					} else {
						confirmShown=true;
					}
					cancelPressed=false;
				}
				if(confirmShown && keyCode == KeyMap.rightSoftKey(this))
				{
					confirmShown=true;
					backPressed=true;
					if(soundMode == 1)
					{
					//Stop all
					soundPlayer.pause(1);
					soundPlayer.release(1);
					}
					// A negative width makes this slide come from the side opposite to the other
					// screens.
					ScreenState.slideOffset=-getWidth();
					sliding=true;
					inputLocked2=false;
				}
				break;
			case 11:
				switch (keyCmd) {
				case FIRE:
				case KEY_NUM5:
					inTransition=true;
					clearScreen=false;
					confirmed=true;
					break;
				default:
					break;
				}
				if (keyCode == KeyMap.leftSoftKey(this)) {
					inTransition=true;
					clearScreen=false;
					confirmed=true;
				}
				if(keyCode == KeyMap.rightSoftKey(this)){
					backPressed=true;
					if(soundMode == 1)
					{
					//Stop all
					soundPlayer.pause(1);
					soundPlayer.release(1);
					}
					ScreenState.slideOffset=getWidth();
					sliding=true;
				}
				break;
			case 12:
				if (keyCode == KeyMap.leftSoftKey(this) && continueReady) {
					continueReady=false;
					// Below level 50 the next page of the level list opens, from its first slot.
					// From level 50 on the game returns to the main menu. For example, levelIndex
					// 20 moves levelPage up by one.
					if (levelIndex < 50) {
						if(soundMode == 1)
						{
						soundPlayer.pause(1);
						soundPlayer.release(1);
						}
						enteringMenu=true;
						levelPage++;
						continueReady=false;
						ScreenState.slideOffset=getWidth();
						sliding=true;
						introStage=3;
						ScreenState.type=4;
						paddingYPos5=0;
						buttonLayer.clear();
						// Leaving the switch here skips the return to the main menu below.
						break;
					}
					ScreenState.animProgress=0.0;
					if(soundMode == 1)
					{
					soundPlayer.release(0);
					soundPlayer.play(0);
					}
					enteringMenu=true;
					ScreenState.type=3;
					buttonLayer.clear();
				}
				break;
			case 13:
				if (keyCode == KeyMap.leftSoftKey(this)) {
					launcher=new Launcher(midlet);
					Launcher.show(midlet, launcher);
				}
				if(keyCode == KeyMap.rightSoftKey(this)){
					actionPressed=true;
					ScreenState.slideOffset=getWidth();
					sliding=true;
					if(soundMode == 1)
					{
					//Stop all
					soundPlayer.pause(1);
					soundPlayer.release(1);
					}
				}
				break;
			case 14:
				if (keyCode == 53 || keyCode == KeyMap.leftSoftKey(this) || keyCmd == FIRE) {
					inTransition=true;
					clearScreen=false;
					confirmed=true;
					switch (buttonIndex) {
					case 0:
						dragging=true;
						levelIndex=1;
						hardMode=false;
						// divertButtons has two entries, which only buttonIndex 0 and 1 reach.
						// Choice 0 starts normal mode and choice 1 hard mode, both from level 1.
						divertButtons[buttonIndex]=false;
						confirmed=false;
						break;
					case 1:
						dragging=true;
						levelIndex=1;
						hardMode=true;
						divertButtons[buttonIndex]=false;
						confirmed=false;
						break;
					default:
						break;
					}
					drawPending=true;
					startLoadThread2();
					soundPlayer.stop(0);
				}
				if(keyCode == KeyMap.rightSoftKey(this)){
					actionPressed=true;
					clearScreen=true;
					inTransition=true;
				}
				break;
			case 15:
				if(keyCode == KeyMap.rightSoftKey(this)){
					actionPressed=true;
					clearScreen=true;
					inTransition=true;
				}
				break;
			case 16:
				if(keyCode == KeyMap.rightSoftKey(this)){
					soundMode=0;
					// Both choices move to screen 2 with a two-second deadline; only the left soft
					// key turns sound on and starts channel 0.
					time=System.currentTimeMillis()+2000L;
					ScreenState.type=2;
				}
				if(keyCode == KeyMap.leftSoftKey(this)){
					soundMode=1;
					soundPlayer.play(0);
					time=System.currentTimeMillis()+2000L;
					ScreenState.type=2;
				}
				break;
			default:
				break;
			}
			// These resets run after the handling of every screen, whichever screen was active.
			if (keyCode == KeyMap.leftSoftKey(this)) {
				inputLocked2=false;
			}
			if (keyCode == KeyMap.rightSoftKey(this)) {
				cancelPressed=false;
			}
		}
	}
	@Override
	protected final void keyRepeated(int keyCode) {
		acceptingInput=false;
	}
}
