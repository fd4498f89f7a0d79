package com.welmerix.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on a worker thread. Each status change is also
 * written to SharedPreferences, so readStatus() works from other components and after the service
 * has stopped.
 */
public class Audio521004_PlaylistManager extends IntentService
{
	/**
	 * Broadcasts playlist events.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The status of the playlist actions (load, expand, save). Volatile because it is also read outside
	 * the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The currently loaded playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The playlist file being loaded or saved.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	
	/**
	 * A playlist builder.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	/**
	 * Set by a cancel request. Volatile because it is set outside the worker thread.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Constructor.
	 */
	public Audio521004_PlaylistManager()
	{
		super("Audio521004_PlaylistManager");
	}
	
	/**
	 * Creates an intent that loads the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
			Audio521004_PlaylistManager.class);
		intent.putExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; the 24-hour default in
		// onHandleIntent only applies when this extra is absent.
		intent.putExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist file.
	 * 
	 * @return Playlist, or null if it could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null)
			try
			{
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
				// When loading is cancelled or fails, null is returned with no status change, so
				// the status stays LOADING.
				if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED)
				{
					final long age = now - playlistFile.timestamp;
					
					// If the max age in milliseconds is greater than zero, use it to determine
					// if the file is stale. If the file is stale, do not return it.
					
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						updateStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						playlist = new Playlist(playlistFile, this);
						updateStatus(PlaylistStatus.FRESH);
						// This runs before onHandleIntent sets currentPlaylist and checks for a
						// cancel, so it happens even if that load is then reported as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else playlist = null;
			}
			catch (FileNotFoundException fileNotFoundException)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		
		return playlist;
	}
	
	/**
	 * Reads the status stored by updateStatus().
	 * 
	 * @param contextWrapper
	 * @return The status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			"com.welmerix.songs.PrincessShahrzad.Audio521004.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Returns the prefix of the action names.
	 */
	public static String getActionPrefix()
	{
		return "com.welmerix.songs.PrincessShahrzad.Audio521004.PlaylistManager.";
	}
	
	/**
	 * Set the playlist.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist)
	{
		currentPlaylist = aPlaylist;
	}
	
	/**
	 * Saves a playlist to a private file.
	 * 
	 * @param playlist
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist or a null or empty name skips to ERROR_SAVING and an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			updateStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			
			if (playlistFile == null) return;
			
			try
			{
				final Playlist.PlaylistFile file = playlistFile;
				file.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
				DataOutputStream dataOutputStream = null;
				
				try
				{
					dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
					file.write(dataOutputStream);
					file.state = Playlist.PlaylistFile.PlaylistFileState.SAVED;
				}
				catch (IOException ioException)
				{
					file.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
					throw ioException;
				}
				finally
				{
					// An IOException thrown by flush or close also reaches the outer catch and is
					// reported as a save error; the stream is closed even when flush fails.
					if (dataOutputStream != null)
					{
						try
						{
							dataOutputStream.flush();
						}
						finally
						{
							dataOutputStream.close();
						}
					}
				}
				
				updateStatus(PlaylistStatus.SAVED);
				
				final Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(intent);
				// The return skips the error status and the error broadcast below.
				return;
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
			}
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * @see android.app.IntentService#onCreate()
	 */
	@Override public void onCreate()
	{
		super.onCreate();
		
		// Get broadcasting mechanism:
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels the playlist file and the playlist builder if they are still in use. The playlist file is
	 * left alone while saving.
	 */
	@Override public void onDestroy()
	{
		// While a save is running, the file is not marked cancelled, so the write can finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING ||
			playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING))
		{
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		
		// Playlist builder:
		
		if (playlistBuilder != null && (playlistBuilder.buildState == Playlist.PlaylistBuilder.PlaylistBuilderState.CREATED || 
			playlistBuilder.buildState == Playlist.PlaylistBuilder.PlaylistBuilderState.BUILDING))
		{
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * An IntentService (of Service class) must override this to handle the intent.
	 */
	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Actions are matched by exact name, so intents with other actions are ignored.
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME");
				final long maxMillisAge = intent.getLongExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // Get 24-hour default.
				
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxMillisAge);
					
					// If a cancel request arrived, notify and don't do any more operations.
					
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Activity can monitor/listen for this.
						
						final Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					else
					{
						// Activity can monitor/listen for this.
						
						final Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent here explains the failure: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the file failed without an exception.
						broadcast.putExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					final int filesResourceId = intent.getIntExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME");
					// Saving after expanding needs both a non-empty filename and the flag set to
					// true.
					final boolean saveExpandedPlaylist = !"".equals(filename) &&
						intent.getBooleanExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					
					// Stop if a cancel request has arrived:
					
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						
						if (resources != null)
						{
							// Get arrays for the resource IDs.
							
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							
							if (playlistBuilder != null)
							{
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								
								playlistBuilder.description = playlist.description;
								playlistBuilder.category = playlist.category;
								playlistBuilder.artwork = playlist.artwork;
								playlistBuilder.tags = playlist.tags;
								expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else expandedPlaylist = null;
						}
						else expandedPlaylist = null;
					}
					else expandedPlaylist = null;
					
					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Activity can monitor/listen for this.
						
						final Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, so a later SAVE
						// writes the expanded list.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
						
						// If asked to store the expanded playlist, save the playlist.
						
						if (saveExpandedPlaylist) savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds at that moment; if it is null,
				// ERROR_SAVING is reported.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Nothing to do here. It's handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Handles cancel requests as soon as they arrive, before the queued intents are processed.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, while onHandleIntent may still be busy
		// on the worker thread.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// These flags are seen by the running onHandleIntent. cancelled is never cleared,
				// so it holds for the rest of this instance's life.
				cancelled = true;
				
				if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				if (playlistBuilder != null) playlistBuilder.cancel();
				stopSelf();
			}
		}
		
		// The cancel intent still goes to super, so it is queued and later ignored by
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Update the status field and commit the update to the SharedPreferences, so that it can be read
	 * with readStatus().
	 * 
	 * @param newStatus The new status.
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		final SharedPreferences sharedPreferences = getSharedPreferences(
			"com.welmerix.songs.PrincessShahrzad.Audio521004.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so readStatus() sees the new value as soon as
				// this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * @param filename Filename.
	 * @param playlistId The playlist ID.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name is always attached; the filename and playlist ID are added only
		// when non-null.
		intent.putExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.welmerix.songs.PrincessShahrzad.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These checks read the stored status, not the field, so they work without a running instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
