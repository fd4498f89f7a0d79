/*
 * Drives the main activity through AppLauncher.start() and checks four things: the list of titles,
 * the playlist file saved on the first start, the track-info dialog shown after a long press, and
 * that a tap queues a download in the bound cache service. Each test begins with Services.reset().
 * The shadow metadata retriever is given tags or an exception for the first track before the
 * lookup runs, and trackInfo() reads the finished dialog's fields in a fixed order.
 */
package com.welmerix.songs.PrincessShahrzad;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio521004Test
{
	/**
	 * The first path in the bundled playlist_files array, which is the track in row 0. Shadow
	 * metadata and cache lookups are keyed by this path.
	 */
	private final String firstTrack = Services.app().getResources().getStringArray(R.array.playlist_files)[0];
	
	@Before public void setUp()
	{
		Services.reset();
	}
	
	private static List<String> titles(Audio521004 activity)
	{
		final ListAdapter tracks = activity.getListAdapter();
		final List<String> titles = new ArrayList<>();
		
		for (int i = 0; i < tracks.getCount(); i++)
			titles.add(((AudioItem) tracks.getItem(i)).title);
		
		return titles;
	}
	
	/**
	 * Starts the app, long-presses the first track and waits for the lookup to end.
	 */
	private static Audio521004 longPressFirstTrack() throws Exception
	{
		final Audio521004 activity = AppLauncher.start();
		final ListView list = activity.getListView();
		// The listener is called directly with a null view for position 0. Dialog 3 must be
		// showing at once, and the helper then polls until Robolectric no longer has dialog 3,
		// which means the lookup has ended.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertTrue(shadowOf(activity).getDialogById(3).isShowing());
		Services.await(() -> shadowOf(activity).getDialogById(3) == null);
		return activity;
	}
	
	/**
	 * The six fields of the info dialog (2).
	 */
	private static List<String> trackInfo(Audio521004 activity)
	{
		final Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		final List<String> fields = new ArrayList<>();
		
		// The fields are read in this order: title, artist, album, genre, comment, description.
		// The expected lists follow the same order, and a field that is not filled reads as an
		// empty string.
		for (int id : new int[] { R.id.track_title, R.id.track_artist, R.id.track_album, R.id.track_genre, R.id.track_comment, R.id.track_description })
			fields.add(((TextView) dialog.findViewById(id)).getText().toString());
		
		return fields;
	}
	
	@Test public void firstStartListsTheBundledPlaylistAndALaterStartLoadsIt() throws Exception
	{
		final List<String> bundled = Arrays.asList(Services.app().getResources().getStringArray(R.array.playlist_titles));
		
		// On the first start the titles match the bundled array and the playlist file exists
		// afterwards. After a reset, a second start lists the same titles and leaves the status
		// FRESH, which is the status a load from a saved file gives.
		assertEquals(bundled, titles(AppLauncher.start()));
		assertTrue(Services.app().getFileStreamPath(Audio521004.PLAYLIST_FILENAME).exists());
		
		Services.reset();
		assertEquals(bundled, titles(AppLauncher.start()));
		assertEquals(PlaylistStatus.FRESH, Audio521004_PlaylistManager.readStatus(new ContextWrapper(Services.app())));
	}
	
	@Test public void longPressShowsTheTrackTags() throws Exception
	{
		ShadowMediaMetadataRetriever.addMetadata(firstTrack, METADATA_KEY_ARTIST, "Scheherazade");
		ShadowMediaMetadataRetriever.addMetadata(firstTrack, METADATA_KEY_ALBUM, "Nights");
		ShadowMediaMetadataRetriever.addMetadata(firstTrack, METADATA_KEY_GENRE, "Tale");
		
		// The comment field stays empty because only artist, album and genre are set.
		assertEquals(Arrays.asList("Chapter 1", "Scheherazade", "Nights", "Tale", "", "The first chapter of the tale."),
			trackInfo(longPressFirstTrack()));
	}
	
	@Test public void trackWithoutTagsShowsTitleAndDescriptionOnly() throws Exception
	{
		// No metadata is added, so TrackFetcher reports a successful read with no details, and
		// only the title and description come from the playlist.
		assertEquals(Arrays.asList("Chapter 1", "", "", "", "", "The first chapter of the tale."), trackInfo(longPressFirstTrack()));
	}
	
	@Test public void unreadableTrackShowsAToastAndNoInfo() throws Exception
	{
		// The exception makes setDataSource throw inside TrackFetcher, which reports the failure
		// through onStatus with -1. The activity then shows the toast and never creates dialog 2.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(firstTrack), new IllegalArgumentException("unreadable"));
		
		final Audio521004 activity = longPressFirstTrack();
		
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getDialogById(2));
	}
	
	@Test public void tapDownloadsTheTrackIntoTheCache() throws Exception
	{
		final Audio521004 activity = AppLauncher.start();
		
		shadowOf(activity.getListView()).performItemClick(0);
		
		// The activity's bound service is read by field name. Its status is QUEUED right after the
		// tap because no started service is run after the click.
		final AudioCacheService cacheService = ReflectionHelpers.getField(activity, "cacheService");
		assertNotNull(cacheService);
		assertEquals(CacheItem.CacheStatus.QUEUED, cacheService.getItem(firstTrack).status);
	}
}
