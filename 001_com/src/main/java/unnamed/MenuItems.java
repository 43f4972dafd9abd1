package unnamed;

/**
 * Labels of the button list drawn over the board while a dialog is open; item 0 is the lowest.
 */
public final class MenuItems
{
	public static String[] items = { "Resume", "Replay", "Home" };
}
