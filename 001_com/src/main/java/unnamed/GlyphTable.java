package unnamed;

public final class GlyphTable
{
	private AnimatedSprite[] glyphs;
	
	/**
	 * One sprite per animation, so getGlyph accepts 0 to getAnimationCount() - 1.
	 */
	public GlyphTable( FontData res )
	{
		this.glyphs = new AnimatedSprite[ res.getAnimationCount() ];
			
		for( int i = 0; i < this.glyphs.length; i++ )
		{
			this.glyphs[ i ] = new AnimatedSprite( res, i );
		}
	}
	
	public final AnimatedSprite getGlyph( int index )
	{
		return this.glyphs[ index ];
	}
}
