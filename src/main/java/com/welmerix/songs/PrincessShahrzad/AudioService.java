package com.welmerix.songs.PrincessShahrzad;

/**
 * Keeps the playlist that playback works from, as the playlist manager hands it over.
 */
final class AudioService
{
	private static volatile Playlist playlist;
	
	private AudioService()
	{
	}
	
	static void onPlaylistLoaded(Playlist loadedPlaylist)
	{
		playlist = loadedPlaylist;
	}
	
	static void onPlaylistExpanded(Playlist expandedPlaylist)
	{
		playlist = expandedPlaylist;
	}
}
