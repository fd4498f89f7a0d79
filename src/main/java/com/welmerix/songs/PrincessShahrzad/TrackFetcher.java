package com.welmerix.songs.PrincessShahrzad;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's artist, album and genre on a worker thread and reports them to its callback.
 */
final class TrackFetcher extends Thread
{
	interface FetchCallback
	{
		void onResult(FetchResult fetchResult);
		
		/**
		 * @param type -1 for a failure.
		 */
		void onStatus(String message, int type);
	}
	
	private final AudioItem item;
	
	private final FetchCallback callback;
	
	TrackFetcher(AudioItem item, FetchCallback callback)
	{
		super("TrackFetcher");
		this.item = item;
		this.callback = callback;
	}
	
	@Override public void run()
	{
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		FetchResult fetchResult;
		
		try
		{
			retriever.setDataSource(item.file, new HashMap<String, String>());
			final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// No tag at all gives a successful read without details.
			fetchResult = new FetchResult(true, artist == null && album == null && genre == null ? null : new TrackDetails(artist, album, genre));
		}
		catch (RuntimeException exception)
		{
			callback.onStatus(String.valueOf(exception.getMessage()), -1);
			fetchResult = new FetchResult(false, null);
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException ioException)
			{
				// nothing left to free
			}
		}
		
		callback.onResult(fetchResult);
	}
}
