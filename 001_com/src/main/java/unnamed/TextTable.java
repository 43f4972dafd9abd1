/*
 * One static array of long texts read by index; each entry is a single string whose line breaks
 * are '\n' characters.
 */
package unnamed;

/**
 * Long texts. texts[0] is the credits text scrolled on the Credits screen.
 */
public final class TextTable
{
	/**
	 * Each section ends in a doubled '\n', which leaves an empty line between sections once the
	 * text is split into lines.
	 */
	public static String[] texts =
	{
		"Credits\n\n"
		+ "Game Design\nThe Puzzle Team\n\n"
		+ "Programming\nThe Code Team\n\n"
		+ "Art\nThe Pixel Team\n\n"
		+ "Sound\nThe Audio Team\n\n"
		+ "Levels\nThe Level Team\n\n"
		+ "Testing\nThe Test Team\n\n"
		+ "How to play\nTurn the tiles to lead the power from the source to every target.\n"
		+ "In Story Mode, clear the levels of each zone to open the next one.\n"
		+ "In Time Hunt, close the circuit before the time runs out.\n\n"
		+ "Special thanks to everyone who played the early versions.\n\n"
		+ "Thanks for playing!"
	};
}
