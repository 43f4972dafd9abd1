/*
 * Random ints from one shared generator.
 */
package unnamed;

import java.util.Random;

public final class RandomUtil
{
	private static Random random = new Random();
	
	// lo to hiExclusive - 1
	public static int nextInt( int lo, int hiExclusive )
	{
		// hiExclusive must exceed lo, else Random.nextInt throws.
		return lo + random.nextInt( hiExclusive - lo );
	}
}
