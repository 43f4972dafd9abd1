package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A .GT archive: frames, each a size and one flat colour, and animations, each a list of frame
 * ids. Big-endian layout: u2 frame count, per frame u2 width, u2 height, s4 0xRRGGBB; u2
 * animation count, per animation u2 length and its u2 frame ids; u2 line height; u2 offset
 * count and its s2 offsets. A font holds one frame per charset character from frame 0, with
 * offsets[0] the baseline and offsets[1] the gap between glyphs.
 */
public final class FontData
{
	// a missing or broken archive becomes this many 10x10 one-frame animations
	private static final int SPARE = 96;
	
	private int[] widths;
	private int[] heights;
	// the images; null once dropped
	private int[] colours;
	private int[][] anims;
	
	public int[] offsets;
	public int lineHeight;
	// frame of the first glyph
	int firstGlyph = 0;
	
	public FontData()
	{
		this.reset();
	}
	
	/**
	 * The bytes of a resource, or none when it is missing: load() turns that into a spare archive.
	 */
	public static byte[] readResource( String path )
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try
		{
			InputStream in = FontData.class.getResourceAsStream( path );
			byte[] buffer = new byte[ 1024 ];
			
			for( int n = in.read( buffer ); n > 0; n = in.read( buffer ) )
			{
				out.write( buffer, 0, n );
			}
			in.close();
		}
		catch( Exception e )
		{
			System.out.println( "no archive " + path );
		}
		return out.toByteArray();
	}
	
	/**
	 * Parses an archive; the flag is unused.
	 */
	public final void load( byte[] data, boolean flag )
	{
		try
		{
			DataInputStream in = new DataInputStream( new ByteArrayInputStream( data ) );
			int count = in.readUnsignedShort();
			int[] w = new int[ count ];
			int[] h = new int[ count ];
			int[] c = new int[ count ];
			
			for( int i = 0; i < count; i++ )
			{
				w[ i ] = in.readUnsignedShort();
				h[ i ] = in.readUnsignedShort();
				c[ i ] = in.readInt();
			}
			int[][] a = new int[ in.readUnsignedShort() ][];
			
			for( int i = 0; i < a.length; i++ )
			{
				a[ i ] = new int[ in.readUnsignedShort() ];
				
				for( int j = 0; j < a[ i ].length; j++ )
				{
					a[ i ][ j ] = in.readUnsignedShort();
				}
			}
			int lineHeight = in.readUnsignedShort();
			int[] o = new int[ in.readUnsignedShort() ];
			
			for( int i = 0; i < o.length; i++ )
			{
				o[ i ] = in.readShort();
			}
			this.set( w, h, c, a, lineHeight, o );
		}
		catch( Exception e )
		{
			// missing or cut short: spare frames keep every screen drawing
			int[] w = new int[ SPARE ];
			int[][] a = new int[ SPARE ][];
			
			for( int i = 0; i < SPARE; i++ )
			{
				w[ i ] = 10;
				a[ i ] = new int[] { i };
			}
			this.set( w, w, new int[ SPARE ], a, 12, new int[] { 11, 1 } );
		}
	}
	
	private void set( int[] w, int[] h, int[] c, int[][] a, int lineHeight, int[] o )
	{
		this.widths = w;
		this.heights = h;
		this.colours = c;
		this.anims = a;
		this.lineHeight = lineHeight;
		this.offsets = o.length > 0 ? o : new int[] { 0 };
	}
	
	/**
	 * Unloads everything; sizes read 0 and nothing draws until the next load.
	 */
	public final void reset()
	{
		this.set( new int[ 0 ], new int[ 0 ], null, new int[ 0 ][], 0, new int[ 0 ] );
	}
	
	/**
	 * Drops the images but keeps the sizes read from them.
	 */
	public final void dropImages()
	{
		this.colours = null;
	}
	
	public final void setFirstGlyph( int frame )
	{
		this.firstGlyph = frame;
	}
	
	/**
	 * The number of animations.
	 */
	public final int getAnimationCount()
	{
		return this.anims.length;
	}
	
	public final int frameWidth( int frameId )
	{
		return frameId >= 0 && frameId < this.widths.length ? this.widths[ frameId ] : 0;
	}
	
	public final int frameHeight( int frameId )
	{
		return frameId >= 0 && frameId < this.heights.length ? this.heights[ frameId ] : 0;
	}
	
	final int length( int anim )
	{
		return anim >= 0 && anim < this.anims.length ? this.anims[ anim ].length : 0;
	}
	
	/**
	 * Frame id of step i of an animation, -1 when there is none.
	 */
	final int frameOf( int anim, int i )
	{
		return i >= 0 && i < this.length( anim ) ? this.anims[ anim ][ i ] : -1;
	}
	
	/**
	 * Draws a frame centred on (x, y). A flat rectangle looks the same under every transform, so
	 * the transform is not applied. The colour of g is kept.
	 */
	public final void drawFrame( Graphics g, int frameId, int x, int y, int transform )
	{
		int w = this.frameWidth( frameId );
		int h = this.frameHeight( frameId );
		
		if( this.colours != null && w > 0 )
		{
			int colour = g.getColor();
			
			g.setColor( this.colours[ frameId ] );
			g.fillRect( x - ( w >> 1 ), y - ( h >> 1 ), w, h );
			g.setColor( colour );
		}
	}
	
	/**
	 * Draws the given step of an animation centred on (x, y), without stepping it.
	 */
	public final void drawTile( Graphics g, int anim, int step, int x, int y, int transform )
	{
		this.drawFrame( g, this.frameOf( anim, step ), x, y, transform );
	}
}
