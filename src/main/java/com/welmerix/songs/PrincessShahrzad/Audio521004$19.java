package com.welmerix.songs.PrincessShahrzad;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and reports the error with a toast.
 */
final class Audio521004$19 implements Runnable
{
	/**
	 * Outer class.
	 */
	final Audio521004 owner;
	
	Audio521004$19(Audio521004 owner)
	{
		this.owner = owner;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
