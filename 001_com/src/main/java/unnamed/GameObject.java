package unnamed;

/**
 * Board tile state that Tetromino adds to: a set of edges and a second set for the source tile,
 * both turned by rotate(), and the flags of the power flow.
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
	
	// flow reached this tile
	private boolean powered;
	// target already counted
	private boolean counted;
	// lit once
	private boolean activated;
	// glow animation running
	private boolean glowing;
	// side the power came from
	private boolean fedFromTop;
	private boolean fedFromBottom;
	private boolean fedFromLeft;
	private boolean fedFromRight;
	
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
	
	public final boolean isPowered()
	{
		return this.powered;
	}
	
	public final void setPowered( boolean powered )
	{
		this.powered = powered;
	}
	
	public final boolean isCounted()
	{
		return this.counted;
	}
	
	public final void setCounted( boolean counted )
	{
		this.counted = counted;
	}
	
	public final boolean isActivated()
	{
		return this.activated;
	}
	
	public final void setActivated( boolean activated )
	{
		this.activated = activated;
	}
	
	public final void setGlowing( boolean glowing )
	{
		this.glowing = glowing;
	}
	
	public final void setFedFromTop( boolean fedFromTop )
	{
		this.fedFromTop = fedFromTop;
	}
	
	public final void setFedFromBottom( boolean fedFromBottom )
	{
		this.fedFromBottom = fedFromBottom;
	}
	
	public final void setFedFromLeft( boolean fedFromLeft )
	{
		this.fedFromLeft = fedFromLeft;
	}
	
	public final void setFedFromRight( boolean fedFromRight )
	{
		this.fedFromRight = fedFromRight;
	}
}
