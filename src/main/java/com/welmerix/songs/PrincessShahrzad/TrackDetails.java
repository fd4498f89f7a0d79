package com.welmerix.songs.PrincessShahrzad;

/**
 * The tags read from a track.
 */
final class TrackDetails
{
	final String artist;
	
	final String album;
	
	final String genre;
	
	TrackDetails(String artist, String album, String genre)
	{
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
