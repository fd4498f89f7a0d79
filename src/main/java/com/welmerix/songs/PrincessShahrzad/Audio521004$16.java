package com.welmerix.songs.PrincessShahrzad;

/**
 * Binds a track fetch to one AudioItem and reports its result and status back to the owner.
 */
final class Audio521004$16 implements TrackFetcher.FetchCallback
{
	/**
	 * Outer class.
	 */
	final Audio521004 owner;
	
	final AudioItem item;
	
	Audio521004$16(Audio521004 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welmerix.songs.PrincessShahrzad.TrackFetcher.FetchCallback#onResult(com.welmerix.songs.PrincessShahrzad.FetchResult)
	 */
	@Override public final void onResult(FetchResult fetchResult)
	{
		// The result handling lives in the owner; this callback only passes the item along.
		Audio521004.handleFetchResult(owner, item, fetchResult);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welmerix.songs.PrincessShahrzad.TrackFetcher.FetchCallback#onStatus(java.lang.String, int)
	 */
	@Override public final void onStatus(String message, int type)
	{
		// Only the messages of status types -3 and -1 are kept.
		
		if (type != -3 && type != -1) return;
		
		// Each kept message overwrites the previous one, so only the latest is held.
		owner.fetchStatusMessage = message;
	}
}
