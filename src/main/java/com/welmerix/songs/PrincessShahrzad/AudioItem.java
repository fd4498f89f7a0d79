package com.welmerix.songs.PrincessShahrzad;

/**
 * One track of a playlist.
 */
final class AudioItem
{
	/**
	 * The track's URL.
	 */
	final String file;
	
	final String title;
	
	final String description;
	
	/**
	 * The track-type string.
	 */
	final String type;
	
	AudioItem(String file, String title, String description, String type)
	{
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
	
	/**
	 * The title, as a list shows it.
	 */
	@Override public String toString()
	{
		return title;
	}
}
