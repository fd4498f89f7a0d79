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
import android.widget.Toast;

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
		new TrackFetcher(item, new ItemFetchCallback(this, item)).start();
	}
	
	/**
	 * Called on the fetcher's thread; goes on on the UI thread, for the pending lookup only.
	 */
	static void handleFetchResult(final Audio521004 owner, final AudioItem item, final FetchResult fetchResult)
	{
		owner.runOnUiThread(() ->
		{
			if (item != owner.pendingItem) return;
			
			if (!fetchResult.success) new ReportFailure(owner).run();
			else if (fetchResult.details == null) new ShowTitleOnly(owner, item).run();
			else new ShowTrackDetails(owner, item).onTrackInfo(fetchResult.details);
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
	
	/**
	 * Binds a track fetch to one AudioItem and reports its result and status back to the owner.
	 */
	static final class ItemFetchCallback implements TrackFetcher.FetchCallback
	{
		/**
		 * Outer class.
		 */
		final Audio521004 owner;
		
		final AudioItem item;
		
		ItemFetchCallback(Audio521004 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.welmerix.songs.PrincessShahrzad.TrackFetcher.FetchCallback#onResult(com.welmerix.songs.PrincessShahrzad.FetchResult)
		 */
		@Override public final void onResult(FetchResult fetchResult)
		{
			// The result handling lives in the owner; this callback only passes the item along.
			Audio521004.handleFetchResult(owner, item, fetchResult);
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.welmerix.songs.PrincessShahrzad.TrackFetcher.FetchCallback#onStatus(java.lang.String, int)
		 */
		@Override public final void onStatus(String message, int type)
		{
			// Only the messages of status types -3 and -1 are kept.
			
			if (type != -3 && type != -1) return;
			
			// Each kept message overwrites the previous one, so only the latest is held.
			owner.fetchStatusMessage = message;
		}
	}
	
	/**
	 * Fills the owner's track info fields once details arrive, then swaps the progress dialog (3) for
	 * the info dialog (2).
	 */
	static final class ShowTrackDetails implements TrackInfoCallback
	{
		/**
		 * Outer class.
		 */
		final Audio521004 owner;
		
		/**
		 * Track info.
		 */
		final AudioItem item;
		
		ShowTrackDetails(Audio521004 owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.welmerix.songs.PrincessShahrzad.TrackInfoCallback#onTrackInfo(com.welmerix.songs.PrincessShahrzad.TrackDetails)
		 */
		@Override public final void onTrackInfo(TrackDetails trackDetails)
		{
			// Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
			owner.removeDialog(3);
			Audio521004.clearPendingState(owner);
			owner.trackInfoTitle = item.title;
			
			if (trackDetails != null)
			{
				owner.trackInfoArtist = trackDetails.artist;
				owner.trackInfoAlbum = trackDetails.album;
				owner.trackInfoGenre = trackDetails.genre;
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
	
	/**
	 * Shows the info dialog using only the item's title and description, with all other fields blank.
	 */
	static final class ShowTitleOnly implements Runnable
	{
		/**
		 * Outer class.
		 */
		final Audio521004 owner;
		
		final AudioItem item;
		
		ShowTitleOnly(Audio521004 owner, AudioItem item)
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
	
	/**
	 * Failure path: closes dialog 3 and reports the error with a toast.
	 */
	static final class ReportFailure implements Runnable
	{
		/**
		 * Outer class.
		 */
		final Audio521004 owner;
		
		ReportFailure(Audio521004 owner)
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
}
