package com.welmerix.songs.PrincessShahrzad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The main screen: it lists the tracks of the current playlist. A tap downloads a track into the
 * cache, a long press shows the track's info.
 */
public class Audio521004 extends ListActivity
{
	/**
	 * The private file the playlist is saved in.
	 */
	static final String PLAYLIST_FILENAME = "playlist";
	
	/**
	 * The private file the playlist's cache map is saved in.
	 */
	static final String CACHE_FILENAME = "playlist.cache";
	
	/**
	 * The latest status message of the pending lookup. Volatile because the fetcher's thread sets it.
	 */
	volatile String fetchStatusMessage;
	
	String trackInfoTitle;
	
	String trackInfoArtist;
	
	String trackInfoAlbum;
	
	String trackInfoGenre;
	
	String trackInfoComment;
	
	String trackInfoDescription;
	
	/**
	 * Whether the track info fields hold the latest lookup.
	 */
	boolean trackInfoReady;
	
	/**
	 * The track whose info is being looked up, or null.
	 */
	private AudioItem pendingItem;
	
	/**
	 * The info dialog's content, inflated once.
	 */
	private View trackView;
	
	private AudioCacheService cacheService;
	
	private LocalBroadcastManager broadcastManager;
	
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			if ((Audio521004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
				buildBundledPlaylist();
			else showTracks();
		}
	};
	
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@SuppressWarnings("unchecked")
		@Override public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			cacheService.setCurrentFile(CACHE_FILENAME, true);
		}
		
		@Override public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	};
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		final IntentFilter filter = new IntentFilter(Audio521004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(Audio521004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(Audio521004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, filter);
		getListView().setOnItemLongClickListener((parent, view, position, id) ->
		{
			requestTrackInfo((AudioItem) parent.getItemAtPosition(position));
			return true;
		});
		showTracks();
		startService(Audio521004_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override protected void onDestroy()
	{
		broadcastManager.unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}
	
	@Override protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		if (cacheService != null) cacheService.downloadIfAbsent(((AudioItem) listView.getItemAtPosition(position)).file);
	}
	
	@Override protected Dialog onCreateDialog(int id)
	{
		if (id == 2)
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackView).setPositiveButton(android.R.string.ok, null).create();
		
		if (id == 3)
		{
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.fetching_track_info));
			progressDialog.setIndeterminate(true);
			return progressDialog;
		}
		
		return super.onCreateDialog(id);
	}
	
	private void showTracks()
	{
		final Playlist playlist = Audio521004_PlaylistManager.getCurrentPlaylist();
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, playlist != null ? playlist.tracks : new ArrayList<AudioItem>()));
	}
	
	/**
	 * First run: an empty playlist from the string resources, expanded with the bundled arrays and
	 * saved.
	 */
	private void buildBundledPlaylist()
	{
		Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(getString(R.string.playlist_id), getString(R.string.playlist_name)).build());
		final Intent intent = new Intent(Audio521004_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio521004_PlaylistManager.class);
		intent.putExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
		intent.putExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}
	
	/**
	 * Shows the progress dialog (3) and reads the track's tags; the result goes to handleFetchResult.
	 */
	private void requestTrackInfo(AudioItem item)
	{
		pendingItem = item;
		trackInfoReady = false;
		showDialog(3);
		new TrackFetcher(item, new Audio521004$16(this, item)).start();
	}
	
	/**
	 * Called on the fetcher's thread; goes on on the UI thread, for the pending lookup only.
	 */
	static void handleFetchResult(final Audio521004 owner, final AudioItem item, final FetchResult fetchResult)
	{
		owner.runOnUiThread(() ->
		{
			if (item != owner.pendingItem) return;
			
			if (!fetchResult.success) new Audio521004$19(owner).run();
			else if (fetchResult.details == null) new Audio521004$18(owner, item).run();
			else new Audio521004$17(owner, item).onTrackInfo(fetchResult.details);
		});
	}
	
	/**
	 * Drops the pending lookup and its status message.
	 */
	static void clearPendingState(Audio521004 owner)
	{
		owner.pendingItem = null;
		owner.fetchStatusMessage = null;
	}
	
	/**
	 * Inflates the info layout once.
	 */
	static void prepareTrackView(Audio521004 owner)
	{
		if (owner.trackView == null) owner.trackView = owner.getLayoutInflater().inflate(R.layout.track_info, null);
	}
	
	/**
	 * Writes the six track info fields into the info layout.
	 */
	static void refreshTrackFields(Audio521004 owner)
	{
		prepareTrackView(owner);
		final int[] ids = { R.id.track_title, R.id.track_artist, R.id.track_album, R.id.track_genre, R.id.track_comment, R.id.track_description };
		final String[] values = { owner.trackInfoTitle, owner.trackInfoArtist, owner.trackInfoAlbum, owner.trackInfoGenre, owner.trackInfoComment,
			owner.trackInfoDescription };
		
		for (int i = 0; i < ids.length; i++)
			((TextView) owner.trackView.findViewById(ids[i])).setText(values[i]);
	}
}
