package com.welmerix.songs.PrincessShahrzad;

/**
 * The outcome of a TrackFetcher: whether the read succeeded, and the details read, or null when the
 * track has no tag at all.
 */
final class FetchResult
{
	final boolean success;
	
	final TrackDetails details;
	
	FetchResult(boolean success, TrackDetails details)
	{
		this.success = success;
		this.details = details;
	}
}
