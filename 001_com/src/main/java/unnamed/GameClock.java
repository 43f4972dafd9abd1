package unnamed;

/**
 * Wall-clock time since the clock was made, split by update() into minutes and 0 to 59 seconds.
 */
public final class GameClock
{
	public int minutes;
	public int seconds;
	
	private long start;
	
	public GameClock()
	{
		this.start = System.currentTimeMillis();
	}
	
	public final void update()
	{
		int elapsed = (int) ( ( System.currentTimeMillis() - this.start ) / 1000 );
		
		this.minutes = elapsed / 60;
		this.seconds = elapsed % 60;
	}
}
