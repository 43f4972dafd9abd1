/*
 * Wraps a font loaded from a byte buffer into FontData and answers size queries and draw calls by
 * handing itself to FontRenderer. The constructor copies the baseline and line height out of the
 * loaded data, and each draw resets the data's first glyph to 0 before rendering.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
	FontData data;
	public String charset = "";
	public int baseline = 0;
	public int lineHeight = 0;
	public int extraGap = 0;
	
	static int wrapWidth = 140;
	
	public final void widenGap( int ignored )
	{
		// Sets the gap to 1 whatever argument is passed.
		this.extraGap = 1;
	}
	
	public BitmapFont( byte[] buffer, String charset, boolean ignored )
	{
		this.data = new FontData();
		this.data.load( buffer, true );
		
		this.charset = charset;
		this.baseline = this.data.offsets[ 0 ];
		this.lineHeight = this.data.lineHeight;
	}
	
	public final int stringWidth( String text )
	{
		// Null or blank text, such as "  ", measures as one line height rather than zero.
		return text == null || text.trim().length() == 0 ? this.getLineHeight() : FontRenderer.measureString( this, text );
	}
	
	public final int getLineHeight()
	{
		return this.lineHeight;
	}
	
	public final int charWidth( char ch )
	{
		return FontRenderer.measureChar( this, ch );
	}
	
	public final int charAdvance( char ch )
	{
		return FontRenderer.charAdvance( this, ch );
	}
	
	public final int totalAdvance( String text )
	{
		int total = 0;			
		
		for( int i = 0; i < text.length(); i++ )
		{
			char ch = text.charAt( i );
			total += FontRenderer.charAdvance( this, ch );
		}
		
		return total;
	}
	
	public final void drawString( Graphics g, String text, int x, int y, int flags )
	{	
		this.data.setFirstGlyph( 0 );
		// Always centres horizontally; the flags argument is not passed on.
		FontRenderer.drawString( this, g, text, x, y, Graphics.HCENTER );
	}
	
	public final int drawTextBox( Graphics g, String text, int x, int y, int width, int height, int anchor )
	{
		this.data.setFirstGlyph( 0 );
		return FontRenderer.drawTextBox( this, g, text, x, y, width, height, anchor );
	}
}
