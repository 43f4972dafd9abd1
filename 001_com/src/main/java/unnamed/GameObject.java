package unnamed;

/**
 * Board tile state that Tetromino adds to: a set of edges and a second set for the source tile,
 * both turned by rotate().
 */
public abstract class GameObject
{
	// edges
	private int edgeTop;
	private int edgeRight;
	private int edgeBottom;
	private int edgeLeft;
	
	// second edges, turned only for the source tile
	private int altEdgeTop;
	private int altEdgeRight;
	private int altEdgeBottom;
	private int altEdgeLeft;
	
	public final int getEdgeTop()
	{
		return this.edgeTop;
	}
	
	public final void setEdgeTop( int edgeTop )
	{
		this.edgeTop = edgeTop;
	}
	
	public final int getEdgeRight()
	{
		return this.edgeRight;
	}
	
	public final void setEdgeRight( int edgeRight )
	{
		this.edgeRight = edgeRight;
	}
	
	public final int getEdgeBottom()
	{
		return this.edgeBottom;
	}
	
	public final void setEdgeBottom( int edgeBottom )
	{
		this.edgeBottom = edgeBottom;
	}
	
	public final int getEdgeLeft()
	{
		return this.edgeLeft;
	}
	
	public final void setEdgeLeft( int edgeLeft )
	{
		this.edgeLeft = edgeLeft;
	}
	
	public final int getAltEdgeTop()
	{
		return this.altEdgeTop;
	}
	
	public final void setAltEdgeTop( int altEdgeTop )
	{
		this.altEdgeTop = altEdgeTop;
	}
	
	public final int getAltEdgeRight()
	{
		return this.altEdgeRight;
	}
	
	public final void setAltEdgeRight( int altEdgeRight )
	{
		this.altEdgeRight = altEdgeRight;
	}
	
	public final int getAltEdgeBottom()
	{
		return this.altEdgeBottom;
	}
	
	public final void setAltEdgeBottom( int altEdgeBottom )
	{
		this.altEdgeBottom = altEdgeBottom;
	}
	
	public final int getAltEdgeLeft()
	{
		return this.altEdgeLeft;
	}
	
	public final void setAltEdgeLeft( int altEdgeLeft )
	{
		this.altEdgeLeft = altEdgeLeft;
	}
}
