package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of an archive, one frame per draw.
 */
public final class AnimatedSprite
{
	private FontData sheet;
	private int anim;
	// step shown by the next draw
	private int step = 0;
	// set once the last frame has been shown, until reset
	private boolean finished = false;
	
	public AnimatedSprite( FontData sheet, int anim )
	{
		this.sheet = sheet;
		this.anim = anim;
	}
	
	/**
	 * Frame id the next draw shows.
	 */
	public final int getFrameId()
	{
		return this.sheet.frameOf( this.anim, this.step );
	}
	
	/**
	 * Draws the current frame centred on (x, y) and steps on. After the last frame the animation
	 * is finished; it then holds that frame when once is set, else starts over.
	 */
	public final void draw( Graphics g, int x, int y, int transform, boolean once )
	{
		this.sheet.drawTile( g, this.anim, this.step, x, y, transform );
		
		if( this.step + 1 < this.sheet.length( this.anim ) )
		{
			this.step++;
		}
		else
		{
			this.finished = true;
			this.step = once ? Math.max( this.sheet.length( this.anim ) - 1, 0 ) : 0;
		}
	}
	
	public final boolean isFinished()
	{
		return this.finished;
	}
	
	public final void reset()
	{
		this.step = 0;
		this.finished = false;
	}
}
