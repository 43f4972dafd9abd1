package unnamed;

/**
 * Board tile state that Tetromino adds to: a set of edges and a second set for the source tile,
 * both turned by rotate().
 */
public abstract class GameObject
{
	// edges
	private int topEdge;
	private int bottomEdge;
	private int leftEdge;
	private int rightEdge;
	
	// second edges, turned only for the source tile
	private int altTopEdge;
	private int altBottomEdge;
	private int altLeftEdge;
	private int altRightEdge;
	
	public final int getTopEdge()
	{
		return this.topEdge;
	}
	
	public final void setTopEdge( int topEdge )
	{
		this.topEdge = topEdge;
	}
	
	public final int getBottomEdge()
	{
		return this.bottomEdge;
	}
	
	public final void setBottomEdge( int bottomEdge )
	{
		this.bottomEdge = bottomEdge;
	}
	
	public final int getLeftEdge()
	{
		return this.leftEdge;
	}
	
	public final void setLeftEdge( int leftEdge )
	{
		this.leftEdge = leftEdge;
	}
	
	public final int getRightEdge()
	{
		return this.rightEdge;
	}
	
	public final void setRightEdge( int rightEdge )
	{
		this.rightEdge = rightEdge;
	}
	
	public final int getAltTopEdge()
	{
		return this.altTopEdge;
	}
	
	public final void setAltTopEdge( int altTopEdge )
	{
		this.altTopEdge = altTopEdge;
	}
	
	public final int getAltBottomEdge()
	{
		return this.altBottomEdge;
	}
	
	public final void setAltBottomEdge( int altBottomEdge )
	{
		this.altBottomEdge = altBottomEdge;
	}
	
	public final int getAltLeftEdge()
	{
		return this.altLeftEdge;
	}
	
	public final void setAltLeftEdge( int altLeftEdge )
	{
		this.altLeftEdge = altLeftEdge;
	}
	
	public final int getAltRightEdge()
	{
		return this.altRightEdge;
	}
	
	public final void setAltRightEdge( int altRightEdge )
	{
		this.altRightEdge = altRightEdge;
	}
}
