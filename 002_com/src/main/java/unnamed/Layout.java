/*
 * Holds static layout values shared across the program: fixed coordinates and tables, plus mutable
 * fields that other code writes and reads.
 */
package unnamed;

public final class Layout {
  public static double scrollOffset = 0.0D;
  
  public static double slideRemaining = 0.0D;
  
  /**
   * Four rows of seven cells, where row r has r+1 ones on alternating columns, so the ones form a
   * staggered triangle that widens downward.
   */
  public static byte[][] cellLayout = new byte[][] { 
      { 0, 0, 0, 1, 0, 0, 0 }, 
      { 0, 0, 1, 0, 1, 0, 0 }, 
      { 0, 1, 0, 1, 0, 1, 0 }, 
      { 1, 0, 1, 0, 1, 0, 1 } };
  
  private static int tickDivisor = 17;
  
  /**
   * Integer division is evaluated once at class load, so 1000 / 17 gives 58, and later changes to
   * tickDivisor do not update it.
   */
  public static long tickInterval = 1000 / tickDivisor;
  
  public static byte screenState;
  
  public static int lastIndex;
  
  public static int selectedIndex;
  
  public static int columnCount;
  
  public static int rowCount;
  
  public static int startX;
  
  public static int startY;
  
  public static int endIndex;
  
  public static final byte[] gridSize = new byte[] { 9, 5 };
  
  /**
   * Five x,y pairs that are index-aligned with treasureFrames.
   */
  public static final int[][] treasurePositions = new int[][] { { 93, 243 }, { 248, 226 }, { 143, 247 }, { 214, 240 }, { 180, 244 } };
  
  public static final int[] treasureFrames = new int[] { 7, 16, 8, 8, 9 };
  
  /**
   * The four corners span x 106 to 256 and y 151 to 286, a 150 by 135 rectangle.
   */
  public static final int[] topLeft = new int[] { 106, 151 };
  
  public static final int[] bottomLeft = new int[] { 106, 286 };
  
  public static final int[] topRight = new int[] { 256, 151 };
  
  public static final int[] bottomRight = new int[] { 256, 286 };
  
  public static int hitWidth = 14;
  
  public static int hitHeight = 14;

  public static int topMargin = 60;
  
  public static int sideMargin = 30;
  
  /**
   * Soft-key icons in the bottom corners.
   */
  public static int softKeyWidth = 36;
  
  public static int softKeyHeight = 36;
  
  /**
   * Sizes measured from the archives at start-up.
   */
  public static int buttonWidth;
  
  public static int buttonHeight;
  
  public static int popupWidth;
  
  public static int popupHeight;
  
  public static int menuItemWidth;
  
  public static int menuItemHeight;
  
  public static int frameTopHeight;
  
  public static int frameSideWidth;
  
  public static int boardTop = 60;
  
  /**
   * Written 7 on leaving the story and mode menus; nothing reads it.
   */
  public static int menuState;
}
