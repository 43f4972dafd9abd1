package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * A set of bits kept as one record in the record store called name: read when made and written
 * on every set, so it survives a restart.
 */
public final class CellMask
{
	private String name;
	private byte[] data;
	
	public CellMask( int bits, String name )
	{
		this.name = name;
		this.data = new byte[ ( bits + 7 ) / 8 ];
		
		try
		{
			RecordStore store = RecordStore.openRecordStore( name, true );
			
			if( store.getNumRecords() > 0 )
			{
				byte[] saved = store.getRecord( 1 );
				
				System.arraycopy( saved, 0, this.data, 0, Math.min( saved.length, this.data.length ) );
			}
			store.closeRecordStore();
		}
		catch( Exception e )
		{
			// no store: start with no bits set
		}
	}
	
	public final boolean isSet( int bit )
	{
		return ( this.data[ bit >> 3 ] & ( 1 << ( bit & 7 ) ) ) != 0;
	}
	
	public final void set( int bit, boolean value )
	{
		if( value )
		{
			this.data[ bit >> 3 ] |= ( 1 << ( bit & 7 ) );
		}
		else
		{
			this.data[ bit >> 3 ] &= ~( 1 << ( bit & 7 ) );
		}
		
		try
		{
			RecordStore store = RecordStore.openRecordStore( this.name, true );
			
			if( store.getNumRecords() > 0 )
			{
				store.setRecord( 1, this.data, 0, this.data.length );
			}
			else
			{
				store.addRecord( this.data, 0, this.data.length );
			}
			store.closeRecordStore();
		}
		catch( Exception e )
		{
			// not saved: the bit holds until the game ends
		}
	}
}
