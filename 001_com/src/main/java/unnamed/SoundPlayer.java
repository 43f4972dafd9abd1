package unnamed;

import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * One player per sound file: loop, stop, pause and resume take a music index, play and reset an
 * effect index. Paths are resource paths without the leading slash; .mid files are MIDI, the
 * others of the given type. A sound that cannot be made or played stays silent, nothing more.
 */
public final class SoundPlayer
{
	private String[] musicFiles;
	private String[] sfxFiles;
	private String type;
	private Player[] music;
	private Player[] sfx;
	// music stopped by pause, so resume starts only these
	private boolean[] paused;
	
	public SoundPlayer( String[] music, String[] sfx, String type )
	{
		this.musicFiles = music == null ? new String[ 0 ] : music;
		this.sfxFiles = sfx == null ? new String[ 0 ] : sfx;
		this.type = type;
		this.music = new Player[ this.musicFiles.length ];
		this.sfx = new Player[ this.sfxFiles.length ];
		this.paused = new boolean[ this.music.length ];
		
		for( int i = 0; i < this.music.length; i++ )
		{
			this.music[ i ] = this.create( this.musicFiles[ i ] );
		}
		for( int i = 0; i < this.sfx.length; i++ )
		{
			this.sfx[ i ] = this.create( this.sfxFiles[ i ] );
		}
	}
	
	private Player create( String path )
	{
		String kind = path.endsWith( ".mid" ) ? "audio/midi" : this.type;
		
		try
		{
			InputStream in = getClass().getResourceAsStream( "/" + path );
			
			if( in == null )
			{
				System.out.println( "no sound " + path );
				return null;
			}
			Player player = Manager.createPlayer( in, kind );
			
			// MicroEmulator knows WAV only as audio/x-wav
			if( player == null && kind.equals( "audio/wav" ) )
			{
				player = Manager.createPlayer( in, "audio/x-wav" );
			}
			player.realize();
			player.prefetch();
			return player;
		}
		catch( Throwable e )
		{
			System.out.println( "no sound " + path + ": " + e );
			return null;
		}
	}
	
	/**
	 * Starts effect i once; an effect player that closed itself after playing is made anew.
	 */
	public final void play( int i )
	{
		try
		{
			if( this.sfx[ i ] != null && this.sfx[ i ].getState() == Player.CLOSED )
			{
				this.sfx[ i ] = this.create( this.sfxFiles[ i ] );
			}
			this.sfx[ i ].start();
		}
		catch( Throwable e )
		{
		}
	}
	
	/**
	 * Rewinds effect i.
	 */
	public final void reset( int i )
	{
		try
		{
			this.sfx[ i ].stop();
			this.sfx[ i ].setMediaTime( 0 );
		}
		catch( Throwable e )
		{
		}
	}
	
	/**
	 * Starts music i from its beginning, looping.
	 */
	public final void loop( int i )
	{
		try
		{
			this.paused[ i ] = false;
			this.music[ i ].stop();
			this.music[ i ].setMediaTime( 0 );
			this.music[ i ].setLoopCount( -1 );
			this.music[ i ].start();
		}
		catch( Throwable e )
		{
		}
	}
	
	public final void stop( int i )
	{
		try
		{
			this.paused[ i ] = false;
			this.music[ i ].stop();
		}
		catch( Throwable e )
		{
		}
	}
	
	public final void pause( int i )
	{
		try
		{
			if( this.music[ i ].getState() == Player.STARTED )
			{
				this.music[ i ].stop();
				this.paused[ i ] = true;
			}
		}
		catch( Throwable e )
		{
		}
	}
	
	public final void resume( int i )
	{
		try
		{
			if( this.paused[ i ] )
			{
				this.paused[ i ] = false;
				this.music[ i ].start();
			}
		}
		catch( Throwable e )
		{
		}
	}
	
	/**
	 * The player of effect i, for its VolumeControl. Where the platform made none, or one without
	 * a VolumeControl (MicroEmulator's WAV player), a silent one stands in so callers need no check.
	 */
	public final Player getPlayer( int i )
	{
		Player player = i >= 0 && i < this.sfx.length ? this.sfx[ i ] : null;
		
		try
		{
			if( player.getControl( "VolumeControl" ) != null )
			{
				return player;
			}
		}
		catch( Throwable e )
		{
		}
		return new Silent();
	}
	
	/**
	 * A player that plays nothing, with a volume it only remembers.
	 */
	private static final class Silent implements Player, VolumeControl
	{
		private int level = 100;
		private boolean muted;
		
		public void realize()
		{
		}
		
		public void prefetch()
		{
		}
		
		public void start()
		{
		}
		
		public void stop()
		{
		}
		
		public void deallocate()
		{
		}
		
		public void close()
		{
		}
		
		public long setMediaTime( long time )
		{
			return 0;
		}
		
		public long getMediaTime()
		{
			return 0;
		}
		
		public int getState()
		{
			return PREFETCHED;
		}
		
		public long getDuration()
		{
			return 0;
		}
		
		public String getContentType()
		{
			return "audio/x-wav";
		}
		
		public void setLoopCount( int count )
		{
		}
		
		public void addPlayerListener( PlayerListener listener )
		{
		}
		
		public void removePlayerListener( PlayerListener listener )
		{
		}
		
		public Control[] getControls()
		{
			return new Control[] { this };
		}
		
		public Control getControl( String name )
		{
			return name.endsWith( "VolumeControl" ) ? this : null;
		}
		
		public void setMute( boolean mute )
		{
			this.muted = mute;
		}
		
		public boolean isMuted()
		{
			return this.muted;
		}
		
		public int setLevel( int level )
		{
			this.level = Math.max( 0, Math.min( 100, level ) );
			return this.level;
		}
		
		public int getLevel()
		{
			return this.level;
		}
	}
}
