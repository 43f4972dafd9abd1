package unnamed;

/**
 * A tile with four sides (1 closed, 0 open) turned clockwise in quarter steps; steps counts every
 * turn made.
 */
public final class Tetromino extends GameObject
{
	// tile type
	private int kind;
	
	// sides: 0 open, 1 closed
	private int topSide;
	private int bottomSide;
	private int leftSide;
	private int rightSide;
	
	// reached by the power trace
	private boolean powered;
	// top left corner on the screen
	private int pixelX;
	private int pixelY;
	// glyph table
	private GlyphTable glyphs;
	// number of turns made
	private int steps = 0;
	// turn animation under way
	private boolean turning;
	// power-up animation under way
	private boolean lightingUp;
	// the side the power came in by
	private boolean fedFromTop = false;
	private boolean fedFromBottom = false;
	private boolean fedFromLeft = false;
	private boolean fedFromRight = false;
	// target already counted by the trace
	private boolean counted = false;
	// powered at least once
	private boolean everPowered = false;
	// current fully drawn through the tile
	private boolean finished = false;
	// how far the current has come
	private int progress = 0;
	// full progress
	public int maxProgress = 100;
	// half progress
	public int halfProgress = maxProgress/2;
	
	// Accessors
	
	public final boolean isEverPowered()
	{
		return this.everPowered;
	}

	public final void setEverPowered( boolean everPowered )
	{
		this.everPowered = everPowered;
	}

	public final GlyphTable getGlyphs()
	{
		return this.glyphs;
	}
	
	public final boolean isCounted()
	{
		return this.counted;
	}

	public final void setCounted( boolean counted )
	{
		this.counted = counted;
	}

	public final boolean isFedFromBottom()
	{
		return this.fedFromBottom;
	}

	public final void setFedFromBottom( boolean fedFromBottom )
	{
		this.fedFromBottom = fedFromBottom;
	}

	public final boolean isFedFromLeft()
	{
		return this.fedFromLeft;
	}

	public final void setFedFromLeft( boolean fedFromLeft )
	{
		this.fedFromLeft = fedFromLeft;
	}

	public final boolean isFedFromRight()
	{
		return this.fedFromRight;
	}

	public final void setFedFromRight( boolean fedFromRight )
	{
		this.fedFromRight = fedFromRight;
	}
	
	public final boolean isFedFromTop()
	{
		return this.fedFromTop;
	}

	public final void setFedFromTop( boolean fedFromTop )
	{
		this.fedFromTop = fedFromTop;
	}

	public final int getPhase()
	{
		// Always 0 to 3 for non-negative steps; six turns give phase 2.
		return this.steps % 4;
	}
	
	public final int getNextPhase()
	{
		return ( this.steps + 1 ) % 4;
	}
	
	/**
	 * Uses the full kind, not kind % 10: 2 gives 0, 4 gives 6, anything else 2, whether powered or
	 * not.
	 */
	public final int getRotationOffset()
	{
		int off;
		
		if( this.powered == false )
		{
			off = 2;
			
			switch( this.kind )
			{
				case 2:
					off = 0;
					break;
				case 3:
					off = 2;
					break;
				case 4:
					off = 6;
					break;
				default:
					off = 2;
			}
		}
		else
		{
			off = 2;
			
			switch( this.kind )
			{
				case 2:
					off = 0;
					break;
				case 3:
					off = 2;
					break;
				case 4:
					off = 6;
					break;
				default:
					off = 2;
			}
		}
		
		return off;
	}
	
	public final boolean isPowered()
	{
		return this.powered;
	}

	public final void setPowered( boolean powered )
	{
		this.powered = powered;
	}
	
	public final int getBottomSide()
	{
		return this.bottomSide;
	}

	public final void setBottomSide( int bottomSide )
	{
		this.bottomSide = bottomSide;
	}

	public final int getLeftSide()
	{
		return this.leftSide;
	}

	public final void setLeftSide( int leftSide )
	{
		this.leftSide = leftSide;
	}
	
	public final int getRightSide()
	{
		return this.rightSide;
	}

	public final void setRightSide( int rightSide )
	{
		this.rightSide = rightSide;
	}

	public final int getTopSide()
	{
		return this.topSide;
	}

	public final void setTopSide( int topSide )
	{
		this.topSide = topSide;
	}

	public final int getPixelX()
	{
		return this.pixelX;
	}

	public final void setPixelX( int pixelX )
	{
		this.pixelX = pixelX;
	}
	
	public final int getPixelY()
	{
		return this.pixelY;
	}

	public final void setPixelY( int pixelY )
	{
		this.pixelY = pixelY;
	}
	
	public final int getKind()
	{
		return this.kind;
	}
	
	public final void setTurning( boolean turning )
	{
		this.turning = turning;
	}
	
	public final boolean isTurning()
	{
		return this.turning;
	}
	
	public final void setLightingUp( boolean lightingUp )
	{
		this.lightingUp = lightingUp;
	}
	
	public final boolean isLightingUp()
	{
		return this.lightingUp;
	}
	
	// Constructors
	
	public Tetromino( int kind, GlyphTable glyphs )
	{
		this.kind = kind;
		this.turning = false; 
		this.lightingUp = false;
		
		// Only the last digit picks the sides, so kind 13 uses case 3; digits 1 and 6 to 9
		// leave every side at 0.
		int k = this.kind % 10;	// kind: 0 - 9
		
		// Each random turn goes through rotate(), so the steps field and getPhase() include the
		// starting orientation.
		int startTurns = RandomUtil.nextInt( 0, 4 );
		
		// sides
		switch( k )
		{
			// all closed
			case 0:
				this.topSide = 1;
				this.bottomSide = 1;
				this.leftSide = 1;
				this.rightSide = 1;
			break;
			
			// straight left-right
			case 2:
				this.topSide = 1;
				this.bottomSide = 1;
				this.leftSide = 0;
				this.rightSide = 0;
			break;
			
			// corner top-right
			case 3:
				this.topSide = 0;
				this.bottomSide = 1;
				this.leftSide = 1;
				this.rightSide = 0;
			break;
			
			// T, closed on the left
			case 4:
				this.topSide = 0;
				this.bottomSide = 0;
				this.leftSide = 1;
				this.rightSide = 0;
			break;
			
			// end, open to the right
			case 5:
				this.topSide = 1;
				this.bottomSide = 0;
				this.leftSide = 1;
				this.rightSide = 1;
			break;
			
			default:
			break;
		}
		
		this.powered = false;
		this.glyphs = glyphs;
		
		for( int i = 0; i < startTurns; i++ )
		{
			this.rotate();
		}
	}
	
	// Public methods
	
	// turns every group of four sides a clockwise quarter: top <- left <- bottom <- right <- top
	public final void rotate()
	{
		final int topEdge = this.getTopEdge();	
		
		this.setTopEdge( this.getLeftEdge() );
		this.setLeftEdge( this.getBottomEdge() );
		this.setBottomEdge( this.getRightEdge() );
		this.setRightEdge( topEdge );
		
		// Compares kind exactly, so only kind 1 turns the second edge set; kind 11 does not.
		if( this.kind == 1 )
		{
			final int altTopEdge = this.getAltTopEdge();
			
			this.setAltTopEdge( this.getAltLeftEdge() );
			this.setAltLeftEdge( this.getAltBottomEdge() );
			this.setAltBottomEdge( this.getAltRightEdge() );
			this.setAltRightEdge( altTopEdge );
		}			
			
		// The sides follow the same cycle as the edges, so sides and edges keep one orientation.
		int oldTop = this.topSide;
		
		this.topSide = this.leftSide;
		this.leftSide = this.bottomSide;
		this.bottomSide = this.rightSide;
		this.rightSide = oldTop;
		
		this.steps++;
	}
	
	public final boolean isFinished()
	{
		return this.finished;
	}

	public final void setFinished( boolean finished )
	{
		this.finished = finished;
		
		// Finishing overwrites any earlier progress with maxProgress; clearing the flag leaves the progress
		// as it is.
		if( this.finished == true )
		{
			this.progress = this.maxProgress;
		}
	}
	
	public final void addSmallStep()
	{
		// Counts only while powered and unfinished; from 0 it takes ten calls to reach the default
		// maxProgress of 100 and finish.
		if( this.powered && !this.finished && ( this.progress < this.maxProgress ) )
		{
			this.progress += 10;
			
			if( !this.finished && this.progress >= this.maxProgress )
			{
				this.finished = true;
			}
		}
	}
	
	public final void addBigStep( int step )
	{
		if( this.powered && !this.finished && ( this.progress < this.maxProgress ) )
		{
			// With the default maxProgress of 100, a single call finishes the tile from any progress.
			this.progress += 100;
			
			if( !this.finished && this.progress >= this.maxProgress )
			{
				this.finished = true;
			}
		}
	}

	public final int getProgress()
	{
		return this.progress;
	}
}
