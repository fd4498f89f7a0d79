package com.welmerix.songs.PrincessShahrzad;

/**
 * Fills the owner's track info fields once details arrive, then swaps the progress dialog (3) for
 * the info dialog (2).
 */
final class Audio521004$17 implements TrackInfoCallback
{
	/**
	 * Outer class.
	 */
	final Audio521004 owner;
	
	/**
	 * Track info.
	 */
	final AudioItem item;
	
	Audio521004$17(Audio521004 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.welmerix.songs.PrincessShahrzad.TrackInfoCallback#onTrackInfo(com.welmerix.songs.PrincessShahrzad.TrackDetails)
	 */
	@Override public final void onTrackInfo(TrackDetails tracksDetails)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
		owner.removeDialog(3);
		Audio521004.clearPendingState(owner);
		owner.trackInfoTitle = item.title;
		
		if (tracksDetails != null)
		{
			owner.trackInfoArtist = tracksDetails.artist;
			owner.trackInfoAlbum = tracksDetails.album;
			owner.trackInfoGenre = tracksDetails.genre;
		}
		else
		{
			// With no details, the fields are set to empty strings instead of null.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		
		// The comment field is always cleared; the description always comes from the item.
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		Audio521004.refreshTrackFields(owner);
		owner.trackInfoReady = true;
		Audio521004.prepareTrackView(owner);
		owner.showDialog(2);
	}
}
