package com.welmerix.songs.PrincessShahrzad;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host: the launcher activity, the audio cache service it
 * binds, and each service it starts, then prints the titles the main screen lists. Run it with
 * mvn -B test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
	/**
	 * Creates the main screen as the system would and lets the services it starts finish.
	 */
	static Audio521004 start() throws ClassNotFoundException
	{
		final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(Services.app()).setComponentNameAndServiceForBindService(new ComponentName(Services.app(), AudioCacheService.class),
			cacheService.onBind(null));
		final Audio521004 activity = Robolectric.buildActivity(Audio521004.class).setup().get();
		Services.idle();
		Services.runStarted();
		return activity;
	}
	
	@Test public void launch() throws ClassNotFoundException
	{
		Services.reset();
		final ListAdapter tracks = start().getListAdapter();
		
		for (int i = 0; i < tracks.getCount(); i++)
			System.out.println(tracks.getItem(i));
	}
}
