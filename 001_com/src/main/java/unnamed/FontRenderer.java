package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Measures and draws BitmapFont text. A character of the charset is the archive frame at its
 * index, standing on the baseline; any other character (space) is a blank a third of a line
 * wide. Lines break at '\n', and in a text box also at the spaces that keep a line inside it.
 */
final class FontRenderer
{
	static int measureChar( BitmapFont font, char ch )
	{
		int index = font.charset.indexOf( ch );
		
		return index < 0 ? font.lineHeight / 3 : font.data.frameWidth( font.data.firstGlyph + index );
	}
	
	static int charAdvance( BitmapFont font, char ch )
	{
		int[] offsets = font.data.offsets;
		
		return measureChar( font, ch ) + ( offsets.length > 1 ? offsets[ 1 ] : 0 ) + font.extraGap;
	}
	
	/**
	 * Width of the widest line.
	 */
	static int measureString( BitmapFont font, String text )
	{
		int widest = 0;
		int width = 0;
		
		for( int i = 0; i < text.length(); i++ )
		{
			width = text.charAt( i ) == '\n' ? 0 : width + charAdvance( font, text.charAt( i ) );
			widest = Math.max( widest, width );
		}
		return widest;
	}
	
	static void drawString( BitmapFont font, Graphics g, String text, int x, int y, int anchor )
	{
		drawLines( font, g, lines( font, text, -1 ), x, y, 0, 0, anchor );
	}
	
	/**
	 * Draws text wrapped to width, placed in the box by the anchor; returns the line count.
	 */
	static int drawTextBox( BitmapFont font, Graphics g, String text, int x, int y, int width, int height, int anchor )
	{
		return drawLines( font, g, lines( font, text, width ), x, y, width, height, anchor );
	}
	
	/**
	 * The lines of text, wrapped at spaces to width unless width is negative.
	 */
	static Vector lines( BitmapFont font, String text, int width )
	{
		Vector lines = new Vector();
		int start = 0;
		
		for( int end = text.indexOf( '\n' ); ; end = text.indexOf( '\n', start ) )
		{
			String paragraph = end < 0 ? text.substring( start ) : text.substring( start, end );
			
			if( width < 0 )
			{
				lines.addElement( paragraph );
			}
			else
			{
				wrap( font, paragraph, width, lines );
			}
			if( end < 0 )
			{
				return lines;
			}
			start = end + 1;
		}
	}
	
	private static void wrap( BitmapFont font, String text, int width, Vector lines )
	{
		String line = null;
		
		for( int pos = 0; pos <= text.length(); )
		{
			int space = text.indexOf( ' ', pos );
			
			if( space < 0 )
			{
				space = text.length();
			}
			String word = text.substring( pos, space );
			
			pos = space + 1;
			if( word.length() > 0 )
			{
				String joined = line == null ? word : line + " " + word;
				
				// a word wider than the box keeps a line of its own
				if( line != null && measureString( font, joined ) > width )
				{
					lines.addElement( line );
					joined = word;
				}
				line = joined;
			}
		}
		lines.addElement( line == null ? "" : line );
	}
	
	private static int drawLines( BitmapFont font, Graphics g, Vector lines, int x, int y, int width, int height, int anchor )
	{
		int total = lines.size() * font.lineHeight;
		
		if( ( anchor & Graphics.VCENTER ) != 0 )
		{
			y += ( height - total ) >> 1;
		}
		else if( ( anchor & Graphics.BOTTOM ) != 0 )
		{
			y += height - total;
		}
		else if( ( anchor & Graphics.BASELINE ) != 0 )
		{
			y -= font.baseline;
		}
		for( int i = 0; i < lines.size(); i++ )
		{
			String line = (String) lines.elementAt( i );
			int left = x;
			
			if( ( anchor & Graphics.HCENTER ) != 0 )
			{
				left += ( width - measureString( font, line ) ) >> 1;
			}
			else if( ( anchor & Graphics.RIGHT ) != 0 )
			{
				left += width - measureString( font, line );
			}
			drawLine( font, g, line, left, y + i * font.lineHeight );
		}
		return lines.size();
	}
	
	private static void drawLine( BitmapFont font, Graphics g, String line, int x, int top )
	{
		for( int i = 0; i < line.length(); i++ )
		{
			char ch = line.charAt( i );
			int index = font.charset.indexOf( ch );
			
			if( index >= 0 )
			{
				int frame = font.data.firstGlyph + index;
				int w = font.data.frameWidth( frame );
				int h = font.data.frameHeight( frame );
				
				font.data.drawFrame( g, frame, x + ( w >> 1 ), top + font.baseline - h + ( h >> 1 ), 0 );
			}
			x += charAdvance( font, ch );
		}
	}
}
