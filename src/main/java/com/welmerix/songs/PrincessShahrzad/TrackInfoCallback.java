package com.welmerix.songs.PrincessShahrzad;

/**
 * Receives the details read from a track.
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackDetails trackDetails);
}
