/*
	Replacement for the APK expansion zip library, which no registry serves: the members that the
	plug-in calls. It reads the zip's central directory; a stored entry is handed out as a
	descriptor on the zip file at the entry's data offset and length.
*/
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.zip.ZipException;

public class ZipResourceFile
{
	public static final class ZipEntryRO
	{
		public String mFileName;
		boolean mStored;
		int mOffset;
		int mLength;
	}

	private final File mFile;
	private final LinkedHashMap<String, ZipEntryRO> mEntries = new LinkedHashMap<String, ZipEntryRO>();

	/** An expansion file is at most 2 GB, so it maps whole. */
	public ZipResourceFile( File file ) throws IOException
	{
		mFile = file;
		try( FileChannel channel = FileChannel.open( file.toPath() ) )
		{
			ByteBuffer zip = channel.map( FileChannel.MapMode.READ_ONLY, 0, channel.size() ).order( ByteOrder.LITTLE_ENDIAN );
			// The end record closes the zip, unless a comment follows it
			int at = zip.limit() - 22;
			while( at >= 0 && zip.getInt( at ) != 0x06054b50 )
				at--;
			if( at < 0 )
				throw new ZipException( "Not a zip: " + file );
			for( int n = zip.getShort( at + 10 ) & 0xFFFF, p = zip.getInt( at + 16 ); n > 0; n-- )
			{
				ZipEntryRO entry = new ZipEntryRO();
				byte[] name = new byte[zip.getShort( p + 28 ) & 0xFFFF];
				zip.position( p + 46 ).get( name );
				entry.mFileName = new String( name, "UTF-8" );
				entry.mStored = zip.getShort( p + 10 ) == 0;
				entry.mLength = zip.getInt( p + 20 );
				// The data follows the local header, whose name and extra field may differ in length
				int local = zip.getInt( p + 42 );
				entry.mOffset = local + 30 + ( zip.getShort( local + 26 ) & 0xFFFF ) + ( zip.getShort( local + 28 ) & 0xFFFF );
				mEntries.put( entry.mFileName, entry );
				p += 46 + name.length + ( zip.getShort( p + 30 ) & 0xFFFF ) + ( zip.getShort( p + 32 ) & 0xFFFF );
			}
		}
	}

	public ZipEntryRO[] getAllEntries()
	{
		return mEntries.values().toArray( new ZipEntryRO[0] );
	}

	/** Null for a missing entry, or a compressed one, which can't be read in place. */
	public AssetFileDescriptor getAssetFileDescriptor( String assetPath ) throws IOException
	{
		ZipEntryRO entry = mEntries.get( assetPath );
		return entry == null || !entry.mStored ? null
			: new AssetFileDescriptor( ParcelFileDescriptor.open( mFile, ParcelFileDescriptor.MODE_READ_ONLY ), entry.mOffset, entry.mLength );
	}
}
