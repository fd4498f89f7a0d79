/*
 * Runs Audio521004_PlaylistManager through its SAVE, load, EXPAND and CANCEL actions. It checks
 * the broadcasts the manager sends, the status it keeps in shared preferences and the playlist it
 * holds as current. save() sets a two-track playlist made by Playlist.PlaylistBuilder as current
 * and runs SAVE. The tests clear the current playlist before a load, so the titles they then read
 * must come from the file.
 */
package com.welmerix.songs.PrincessShahrzad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * The action prefix comes from the manager, while the extras prefix is spelled out in full.
	 */
	private static final String PREFIX = Audio521004_PlaylistManager.getActionPrefix();
	
	private static final String EXTRA = "com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.";
	
	private List<Intent> received;
	
	@Before public void setUp()
	{
		Services.reset();
		received = Services.receive(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
	}
	
	private static Intent intent(String action)
	{
		// This is an explicit intent aimed at the manager, carrying the action's full name.
		return new Intent(PREFIX + "action." + action, null, Services.app(), Audio521004_PlaylistManager.class);
	}
	
	private static Intent load(String filename)
	{
		return Audio521004_PlaylistManager.createLoadIntent(Services.app(), filename);
	}
	
	private static PlaylistStatus status()
	{
		// readStatus takes a ContextWrapper of the app and reads the stored status, so it works
		// whether the service is running or not.
		return Audio521004_PlaylistManager.readStatus(new ContextWrapper(Services.app()));
	}
	
	private static List<String> currentTitles()
	{
		final List<String> titles = new ArrayList<>();
		
		for (AudioItem track : Audio521004_PlaylistManager.getCurrentPlaylist().tracks)
			titles.add(track.title);
		
		return titles;
	}
	
	private List<String> actions()
	{
		final List<String> actions = new ArrayList<>();
		
		for (Intent intent : received)
			actions.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
		
		return actions;
	}
	
	private Intent last()
	{
		return received.get(received.size() - 1);
	}
	
	/**
	 * Saves a two-track playlist under the name.
	 */
	private static void save(String filename) throws Exception
	{
		Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("tales", "Tales").addTracks(
			new String[] { "https://audio.example.com/a.mp3", "https://audio.example.com/b.mp3" }, new String[] { "A", "B" },
			new String[] { "first", "second" }, new String[] { "audio/mpeg", "audio/mpeg" }).build());
		Services.run(intent("SAVE").putExtra(EXTRA + "FILENAME", filename));
	}
	
	@Test public void savedPlaylistLoadsBackFresh() throws Exception
	{
		save("tales");
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), actions());
		Audio521004_PlaylistManager.setCurrentPlaylist(null);
		
		// The playlist goes through PlaylistFile.write and load. Titles, descriptions and the id
		// tales come back, and PLAYLIST_LOADED carries that id.
		Services.run(load("tales"));
		
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), actions());
		assertEquals("tales", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(Arrays.asList("A", "B"), currentTitles());
		assertEquals("second", Audio521004_PlaylistManager.getCurrentPlaylist().tracks.get(1).description);
	}
	
	@Test public void loadReportsMissingAndStaleFiles() throws Exception
	{
		// With no file, the manager sends PLAYLIST_NOT_LOADED with STATUS NOT_FOUND.
		Services.run(load("never-saved"));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions());
		assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
		
		save("old");
		// After at least 20 ms the file's timestamp is older than the 5 ms MAX_AGE_MILLISECS, so
		// the load reports STALE. That broadcast is at index 2, after NOT_LOADED and SAVED.
		Thread.sleep(20);
		Services.run(load("old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
		
		assertEquals(PlaylistStatus.STALE, status());
		assertEquals("PLAYLIST_NOT_LOADED", actions().get(2));
		assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
	}
	
	@Test public void expandBuildsTheResourceTracksAndSavesThem() throws Exception
	{
		Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("bundled", "Bundled").build());
		
		// EXPAND gets four resource array ids whose entries at the same index make one track. With
		// SAVE_AFTER_EXPANDING set, PLAYLIST_EXPANDED is followed by PLAYLIST_SAVED.
		Services.run(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types).putExtra(EXTRA + "FILENAME", "bundled")
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		
		final List<String> bundledTitles = Arrays.asList(Services.app().getResources().getStringArray(R.array.playlist_titles));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
		assertEquals(bundledTitles, currentTitles());
		// assertSame checks that the playlist AudioService holds in its static field is the very
		// object the manager made current.
		assertSame(Audio521004_PlaylistManager.getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
		
		Audio521004_PlaylistManager.setCurrentPlaylist(null);
		Services.run(load("bundled"));
		assertEquals(bundledTitles, currentTitles());
		// The type from playlist_track_types survives both the save and the load.
		assertEquals("audio/mpeg", Audio521004_PlaylistManager.getCurrentPlaylist().tracks.get(0).type);
	}
	
	@Test public void failedSaveAndExpandReportErrors() throws Exception
	{
		// An empty filename makes the save fail, leaving ERROR_SAVING and a single ERROR whose
		// STATUS says so.
		save("");
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertEquals(Arrays.asList("ERROR"), actions());
		assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));
		
		Audio521004_PlaylistManager.setCurrentPlaylist(null);
		// EXPAND with no current playlist and no extras ends in ERROR_EXPANDING.
		Services.run(intent("EXPAND"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
	}
	
	@Test public void cancelStopsAQueuedLoad() throws Exception
	{
		save("tales");
		final Audio521004_PlaylistManager manager = Robolectric.buildService(Audio521004_PlaylistManager.class).create().get();
		// With the worker looper paused, the load only queues, and CANCEL is sent before the
		// looper resumes. The load then ends CANCELLED_LOADING with an ERROR that names the
		// filename.
		final Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
		shadowOf(worker).pause();
		manager.onStartCommand(load("tales"), 0, 1);
		manager.onStartCommand(intent("CANCEL"), 0, 2);
		shadowOf(worker).unPause();
		Services.finish(manager);
		Services.idle();
		
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR"), actions());
		assertEquals("tales", last().getStringExtra(EXTRA + "FILENAME"));
	}
	
	@Test public void statusOutlivesTheService() throws Exception
	{
		save("tales");
		assertEquals(PlaylistStatus.SAVED, status());
		assertFalse(Audio521004_PlaylistManager.isSavingOrExpanding(new ContextWrapper(Services.app())));
	}
	
	@Test public void statusReadersMatchTheirStatuses()
	{
		final ContextWrapper component = new ContextWrapper(Services.app());
		final String[] statuses = { "LOADING", "EXPANDING", "SAVING", "FRESH" };
		// Each row holds the expected results of isExpanding, isLoadingOrExpanding and
		// isSavingOrExpanding for one status. For example, EXPANDING is true for all three and
		// FRESH for none.
		final boolean[][] expected = { { false, true, false }, { true, true, true }, { false, false, true }, { false, false, false } };
		
		for (int i = 0; i < statuses.length; i++)
		{
			// The status is written straight into the manager's preferences under STATUS, so the
			// readers are tested without running the service. commit() writes before it returns,
			// so the read that follows sees the new value.
			Services.app().getSharedPreferences("com.welmerix.songs.PrincessShahrzad.Audio521004.PlaylistManager", Context.MODE_PRIVATE).edit()
				.putString("STATUS", statuses[i]).commit();
			assertEquals(statuses[i], expected[i][0], Audio521004_PlaylistManager.isExpanding(component));
			assertEquals(statuses[i], expected[i][1], Audio521004_PlaylistManager.isLoadingOrExpanding(component));
			assertEquals(statuses[i], expected[i][2], Audio521004_PlaylistManager.isSavingOrExpanding(component));
		}
	}
}
