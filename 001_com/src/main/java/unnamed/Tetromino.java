package unnamed;

/**
 * A tile with four connector faces (1 joined, 0 not) turned in quarter steps; steps counts every
 * turn made.
 */
public final class Tetromino extends GameObject
{
	// id tipo
	private int kind;
	
	// connettori
	private int faceTop;
	private int faceRight;
	private int faceBottom;
	private int faceLeft;
	
	// selezionato
	private boolean active;
	private int stash;
	private int tail;
	// tabella glifi
	private GlyphTable glyphs;
	// numero di rotazioni eseguite
	private int steps = 0;
	private boolean ready;
	// è visibile?
	private boolean visible;
	// aperti o chiusi?
	private boolean leftOpen = false;
	private boolean topOpen = false;
	private boolean bottomOpen = false;
	private boolean rightOpen = false;
	private boolean frontOpen = false;
	// è finito?
	private boolean done = false;
	// bonus status
	private boolean finished = false;
	// score
	private int score = 0;
	// punteggio massimo
	public int maxScore = 100;
	// punti a metà
	public int halfMax = maxScore/2;
	
	// Accessors
	
	public final boolean isDone()
	{
		return this.done;
	}

	public final void setDone( boolean done )
	{
		this.done = done;
	}

	public final GlyphTable getGlyphs()
	{
		return this.glyphs;
	}
	
	public final boolean isFrontOpen()
	{
		return this.frontOpen;
	}

	public final void setFrontOpen( boolean frontOpen )
	{
		this.frontOpen = frontOpen;
	}

	public final boolean isTopOpen()
	{
		return this.topOpen;
	}

	public final void setTopOpen( boolean topOpen )
	{
		this.topOpen = topOpen;
	}

	public final boolean isBottomOpen()
	{
		return this.bottomOpen;
	}

	public final void setBottomOpen( boolean bottomOpen )
	{
		this.bottomOpen = bottomOpen;
	}

	public final boolean isRightOpen()
	{
		return this.rightOpen;
	}

	public final void setRightOpen( boolean rightOpen )
	{
		this.rightOpen = rightOpen;
	}
	
	public final boolean isLeftOpen()
	{
		return this.leftOpen;
	}

	public final void setLeftOpen( boolean leftOpen )
	{
		this.leftOpen = leftOpen;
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
	 * Uses the full kind, not kind % 10: 2 gives 0, 4 gives 6, anything else 2, whether active or
	 * not.
	 */
	public final int getRotationOffset()
	{
		int off;
		
		if( this.active == false )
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
	
	public final boolean isActive()
	{
		return this.active;
	}

	public final void setActive( boolean active )
	{
		this.active = active;
	}
	
	public final int getFaceRight()
	{
		return this.faceRight;
	}

	public final void setFaceRight( int faceRight )
	{
		this.faceRight = faceRight;
	}

	public final int getFaceBottom()
	{
		return this.faceBottom;
	}

	public final void setFaceBottom( int faceBottom )
	{
		this.faceBottom = faceBottom;
	}
	
	public final int getFaceLeft()
	{
		return this.faceLeft;
	}

	public final void setFaceLeft( int faceLeft )
	{
		this.faceLeft = faceLeft;
	}

	public final int getFaceTop()
	{
		return this.faceTop;
	}

	public final void setFaceTop( int faceTop )
	{
		this.faceTop = faceTop;
	}

	public final int getStash()
	{
		return this.stash;
	}

	public final void setStash( int stash )
	{
		this.stash = stash;
	}
	
	public final int getTail()
	{
		return this.tail;
	}

	public final void setTail( int tail )
	{
		this.tail = tail;
	}
	
	public final int getKind()
	{
		return this.kind;
	}
	
	public final void setReady( boolean ready )
	{
		this.ready = ready;
	}
	
	public final boolean isReady()
	{
		return this.ready;
	}
	
	public final void setVisible( boolean visible )
	{
		this.visible = visible;
	}
	
	public final boolean isVisible()
	{
		return this.visible;
	}
	
	// Constructors
	
	public Tetromino( int kind, GlyphTable glyphs )
	{
		this.kind = kind;
		this.ready = false; 
		this.visible = false;
		
		// Only the last digit picks the face layout, so kind 13 uses case 3; digits 1 and 6 to 9
		// leave every face at 0.
		int k = this.kind % 10;	// kind: 0 - 9
		
		// Each random turn goes through rotate(), so the steps field and getPhase() include the
		// starting orientation.
		int steps = RandomUtil.nextInt( 0, 4 );
		
		// connect faces
		switch( k )
		{
			// cross
			case 0:
				this.faceTop = 1;
				this.faceRight = 1;
				this.faceBottom = 1;
				this.faceLeft = 1;
			break;
			
			// corner top-right
			case 2:
				this.faceTop = 1;
				this.faceRight = 1;
				this.faceBottom = 0;
				this.faceLeft = 0;
			break;
			
			// corner right-bottom
			case 3:
				this.faceTop = 0;
				this.faceRight = 1;
				this.faceBottom = 1;
				this.faceLeft = 0;
			break;
			
			// dead end
			case 4:
				this.faceTop = 0;
				this.faceRight = 0;
				this.faceBottom = 1;
				this.faceLeft = 0;
			break;
			
			// side
			case 5:
				this.faceTop = 1;
				this.faceRight = 0;
				this.faceBottom = 1;
				this.faceLeft = 1;
			break;
			
			default:
			break;
		}
		
		this.active = false;
		this.glyphs = glyphs;
		
		for( int i = 0; i < steps; i++ )
		{
			this.rotate();
		}
	}
	
	// Public methods
	
	// cycles every group of four sides one step: top <- bottom <- right <- left <- top
	public final void rotate()
	{
		final int edgeTop = this.getEdgeTop();	
		
		this.setEdgeTop( this.getEdgeBottom() );
		this.setEdgeBottom( this.getEdgeRight() );
		this.setEdgeRight( this.getEdgeLeft() );
		this.setEdgeLeft( edgeTop );
		
		// Compares kind exactly, so only kind 1 turns the second edge set; kind 11 does not.
		if( this.kind == 1 )
		{
			final int altEdgeTop = this.getAltEdgeTop();
			
			this.setAltEdgeTop( this.getAltEdgeBottom() );
			this.setAltEdgeBottom( this.getAltEdgeRight() );
			this.setAltEdgeRight( this.getAltEdgeLeft() );
			this.setAltEdgeLeft( altEdgeTop );
		}			
			
		// Faces follow the same cycle as the edges, so connectors and edges keep one orientation.
		int temp = this.faceTop;
		
		this.faceTop = this.faceBottom;
		this.faceBottom = this.faceRight;
		this.faceRight = this.faceLeft;
		this.faceLeft = temp;
		
		this.steps++;
	}
	
	public final boolean isFinished()
	{
		return this.finished;
	}

	public final void setFinished( boolean finished )
	{
		this.finished = finished;
		
		// Finishing overwrites any earlier score with maxScore; clearing the flag leaves the score
		// as it is.
		if( this.finished == true )
		{
			this.score = this.maxScore;
		}
	}
	
	public final void addSmallBonus()
	{
		// Counts only while active and unfinished; from 0 it takes ten calls to reach the default
		// maxScore of 100 and finish.
		if( this.active && !this.finished && ( this.score < this.maxScore ) )
		{
			this.score += 10;
			
			if( !this.finished && this.score >= this.maxScore )
			{
				this.finished = true;
			}
		}
	}
	
	public final void addBigBonus( int bonus )
	{
		if( this.active && !this.finished && ( this.score < this.maxScore ) )
		{
			// With the default maxScore of 100, a single call finishes the tile from any score.
			this.score += 100;
			
			if( !this.finished && this.score >= this.maxScore )
			{
				this.finished = true;
			}
		}
	}

	public final int getScore()
	{
		return this.score;
	}
}
