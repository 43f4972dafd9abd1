package unnamed;

/**
 * Screen state and layout of build 001 (240 x 320 screen, 40-px board tiles), shared by the
 * parts of CircuitCanvas. The sizes measured from the archives are written at start-up.
 */
public final class GameConfig
{
	// current screen: 1 logo, 2 splash, 3 main menu, ... 16 sound question
	public static byte screenState;
	// written 7 on leaving the story and mode menus; nothing reads it
	public static int subState;
	
	// horizontal position of the sliding menu strip, and the slide still to go
	public static double scrollOffset = 0.0D;
	public static double slideRemaining = 0.0D;
	
	public static int topMargin = 30;
	public static int sideMargin = 20;
	// soft-key icons in the bottom corners
	public static int iconWidth = 30;
	public static int iconHeight = 30;
	// touch box of the small buttons
	public static int hitWidth = 10;
	public static int hitHeight = 10;
	
	// measured at start-up
	public static int buttonWidth;
	public static int buttonHeight;
	public static int cornerWidth;
	public static int cornerHeight;
	public static int menuItemWidth;
	public static int menuItemHeight;
	public static int frameTopHeight;
	public static int frameSideWidth;
	
	// the board: rows and columns, and its top
	public static byte[] gridSizes = { 7, 5 };
	public static int gridTop = 30;
	
	// 1-based item of the button list over the board
	public static int selectedItem;
	
	// zone buttons of the level-select page: ten 1s, one per level
	public static byte[][] cellLayout = {
		{ 0, 0, 0, 1, 0, 0, 0 },
		{ 0, 0, 1, 0, 1, 0, 0 },
		{ 0, 1, 0, 1, 0, 1, 0 },
		{ 1, 0, 1, 0, 1, 0, 1 } };
	
	// treasure cards: animation of treasure.GT and centre, shifted at start-up by half its size
	public static int[] treasureFrames = { 7, 16, 8, 8, 9 };
	public static int[][] treasurePositions = { { 62, 162 }, { 165, 151 }, { 95, 165 }, { 143, 160 }, { 120, 163 } };
	
	// ms a frame is held
	public static int frameDelay = 58;
}
