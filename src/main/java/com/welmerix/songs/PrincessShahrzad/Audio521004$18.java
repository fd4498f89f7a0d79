package com.welmerix.songs.PrincessShahrzad;

/**
 * Shows the info dialog using only the item's title and description, with all other fields blank.
 */
final class Audio521004$18 implements Runnable
{
	/**
	 * Outer class.
	 */
	final Audio521004 owner;
	
	final AudioItem item;
	
	Audio521004$18(Audio521004 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override public final void run()
	{
		owner.removeDialog(3);
		Audio521004.clearPendingState(owner);
		Audio521004.prepareTrackView(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		Audio521004.refreshTrackFields(owner);
		// trackInfoReady is set before showDialog(2).
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
