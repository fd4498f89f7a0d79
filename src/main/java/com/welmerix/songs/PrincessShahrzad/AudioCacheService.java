/*
 * Keeps the in-memory cache state of audio files for the current playlist and coordinates four
 * worker services: a downloader, a cache saver, a cache loader and an updater. Public calls and
 * start intents change the current AudioCacheMap and launch workers by intent. Each worker answers
 * with local broadcasts, which one of four inner receivers turns into state changes and this
 * service's own AudioCache broadcasts. The static cacheMaps registry holds maps by playlist
 * filename across service instances. loadingFilename and savingFilename stop duplicate load and
 * save jobs, modifiedTime against savedTime decides whether a save is needed, and pendingDownloads
 * with activeDownloads decide when the service leaves the foreground.
 */
package com.welmerix.songs.PrincessShahrzad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallbacks {
    /**
     * Playlist filename whose map is held in cache; empty until setCurrentFile runs. Downloads are
     * tagged with it, and the receivers compare each reply's tag against it to tell whether the
     * reply belongs to the current playlist.
     */
    String currentFilename = "";
    /**
     * Filename of the save job started by startSaver and not yet answered; empty means none. A
     * second save of the same name is skipped while it is set, and saver replies for other names
     * are ignored.
     */
    private String savingFilename;
    /**
     * Filename to load once the running save ends. The saver receiver loads it after SAVED,
     * CANCELLED or ERROR and then clears it; load() and the LOADED handler clear it when that name
     * is loaded.
     */
    private String pendingFilename = "";
    /**
     * Wall-clock millis of the last status change or load; isModified() compares it with
     * savedTime.
     */
    private long modifiedTime;
    /**
     * Start time of the last save whose SAVED reply arrived, copied from savingTime.
     */
    private long savedTime;
    /**
     * Time a save was started, taken before the saver runs so that changes made during the save
     * stay newer than savedTime.
     */
    private long savingTime;
    /**
     * Set in onCreate. Every broadcast and receiver registration goes through this app-local
     * manager, so no method that broadcasts may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * One receiver per worker service, each registered in onCreate and unregistered and nulled in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys with a download in flight; the set is null when empty. activeDownloads counts
     * the downloads that download() started and is never left below zero.
     */
    private Set<String> pendingDownloads;
    private int activeDownloads;
    /**
     * Used to create the channel and to post progress updates under the foreground notification's
     * id.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for the foreground notification and for
     * each progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Filename of the load job started by load() and not yet answered; empty means none. A
     * repeated load of it is skipped, and loader CANCELLED, ERROR and FILE_NOT_FOUND replies act
     * only for this name.
     */
    private String loadingFilename;
    /**
     * Called by statusBroadcaster after each status broadcast, when not null.
     */
    private StatusListener externalStatusListener;
    /**
     * Static, so maps registered here are shared by all instances of the service and outlive any
     * one of them. ConcurrentHashMap accepts no null keys or values, which is why registerCache
     * removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // key = filename ; value = AudioCacheMap instance

    /**
     * Receives deletion results from the cache map. It reports them as a DELETED broadcast on
     * success, or as an ERROR broadcast whose message names the path on failure.
     */
    private AudioCacheMap.DeleteListener cacheListener = (key, filePath, succeeded) -> {
        if (succeeded) {
            broadcastDeleted(key, filePath);
        } else {
            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Created when the field is initialised, so the setters work even before onCreate. onCreate
     * replaces it only when it is null or the shared EMPTY map.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);

    /**
     * Installed as the map's status listener. Each call stamps modifiedTime, which turns
     * isModified() true so the next saveIfModified starts a save. It then sends STATUS_CHANGE with
     * the status name and the key.
     */
    private StatusListener statusBroadcaster = (filename, status) -> {
        modifiedTime = System.currentTimeMillis();
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.songs.PrincessShahrzad.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.songs.PrincessShahrzad.extra.STATUS", status.name());
        broadcast.putExtra("com.example.songs.PrincessShahrzad.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcast);
        if (externalStatusListener != null) {
            externalStatusListener.onStatusChanged(filename, status);
        }
    };

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel, the map's status listener and the
     * four worker receivers. Each receiver is created and registered only when its field is null,
     * so the setup never registers a receiver twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        // create notification channel in API >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance, with lights, vibration and badge turned off, keeps download
            // notifications silent. The channel id must match the one used in
            // getNotificationBuilder.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // create memory cache and initial listeners
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        // From here on, status changes stamp modifiedTime and reach listeners by broadcast.
        cache.statusListener = statusBroadcaster;
        // start listening for notifications from the worker services
        if (downloaderReceiver == null) {
            // DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR from the downloader all go to
            // FileDownloaderReceiver, which separates them by action.
            IntentFilter filter = new IntentFilter("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.songs.PrincessShahrzad.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.songs.PrincessShahrzad.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.songs.PrincessShahrzad.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new receiver starts with no save marked in flight, so the first startSaver
                // call is not skipped.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.songs.PrincessShahrzad.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.songs.PrincessShahrzad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.songs.PrincessShahrzad.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.songs.PrincessShahrzad.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // The same holds for loads: the first load() after setup is not skipped.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so no worker reply reaches state that is being torn down.
     * It then saves if needed while cache is still set, because startSaver does nothing with a
     * null map. The listeners are detached last, because a map kept in the static registry
     * outlives this service and would otherwise call back into it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Stores map under filename, or removes the entry when map is null. A null or empty filename
     * changes nothing. The registry itself is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any map has been registered, or when no
     * map is stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            return cacheMaps != null ? cacheMaps.get(filename) : null;
        }
        return null;
    }

    /*
    Persistence helpers
     */

    static boolean isNotFound(Context context, String filename) {
        // Reads the notfound_ flag that markNotFound sets for a filename; returns false when the
        // flag is unset or filename is empty. Unlike markNotFound, this method does not accept a
        // null filename.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) return prefs.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Sets the notfound_ flag for filename in the service's private preferences. apply() writes in
     * the background, so the call returns at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /*
    Implementations for in-memory cache storage
     */

    public final void setCached(String key, boolean cached) {
        // These setters delegate to the current map and do nothing once onDestroy has set cache to
        // null.
        if (cache != null) {
            cache.setCached(key, cached);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Falls back to CacheItem.empty() after destroy, so callers need not check for null.
     */
    public final CacheItem getItem(String key) {
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * Asks the map's contains, while isAvailable asks isDownloaded; both return false after
     * destroy.
     */
    public final boolean isLoaded(String filename) {
        return (cache != null) && cache.contains(filename);
    }

    public final boolean isAvailable(String filename) {
        return (cache != null) && cache.isDownloaded(filename);
    }

    /**
     * Returns an empty string after destroy.
     */
    public final String getFilePath(String filename) {
        return (cache != null) ? cache.getFilePath(filename) : "";
    }

    /**
     * Starts a download only when the file is not already cached on disk, and without autoplay.
     */
    public final boolean downloadIfAbsent(String filename) {
        return download(filename, false, false, null);
    }

    /**
     * Returns true when a download for filename is already pending, when the map marks it
     * downloaded and the file exists on disk, or when a new download was handed to FileDownloader.
     * Returns false for a null or empty filename, after destroy, or with no network. A map entry
     * marked downloaded whose file is gone falls through and is downloaded again.
     */
    public final boolean download(String filename, boolean overwrite, boolean autoPlay, PendingIntent playbackRequest) {

        if (isPendingDownload(filename)) {
            return true;
        }

        if (cache != null && filename != null && filename.length() > 0) {
            // When overwrite is true this check is skipped, so an existing copy is fetched again.
            if (!overwrite && cache.isDownloaded(filename)) {
                String filePath = cache.getFilePath(filename);
                if (new File(filePath).exists()) {
                    // The file is present, so the item is set READY and listeners get
                    // ALREADY_IN_CACHE with the key and path instead of a new download.
                    cache.setStatus(filename, CacheItem.CacheStatus.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.songs.PrincessShahrzad.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.songs.PrincessShahrzad.extra.FROM_URI", filename);
                    broadcast.putExtra("com.example.songs.PrincessShahrzad.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }

            if (NetworkUtil.isConnected()) {
                // QUEUED is set before the worker starts. The receivers later move it to
                // DOWNLOADING and then to DOWNLOADED, CANCELLED or ERROR.
                cache.setStatus(filename, CacheItem.CacheStatus.QUEUED);
                // mkdirs creates the cache directory and any missing parents.
                File directory = new File(cache.getDirectory());
                directory.mkdirs();
                // The target path comes from the map and is stored on the item before it goes into
                // the intent.
                String filePath = cache.pathFor(filename);
                cache.setPath(filename, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.songs.PrincessShahrzad.extra.FROM_URI", filename);
                intent.putExtra("com.example.songs.PrincessShahrzad.extra.TO_PATH", cache.getFilePath(filename));
                intent.putExtra("com.example.songs.PrincessShahrzad.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.songs.PrincessShahrzad.extra.AUTOPLAY", autoPlay);
                // Tags the job with the current playlist. FileDownloaderReceiver compares this tag
                // with currentFilename when the reply arrives, which may be after a playlist
                // switch.
                intent.putExtra("com.example.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.songs.PrincessShahrzad.extra.TIMESTAMP", System.currentTimeMillis());
                if (playbackRequest != null) {
                    // Passed along only when given; the DOWNLOADED handler reads it back from the
                    // reply and sends it when AUTOPLAY is set.
                    intent.putExtra("com.example.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT", playbackRequest);
                }
                // The worker always receives OVERWRITE as false; the overwrite argument acts only
                // through the cached-file check above.
                intent.putExtra("com.example.songs.PrincessShahrzad.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMime = new ArrayList<>();
                unacceptableMime.add("text/html");
                intent.putStringArrayListExtra("com.example.songs.PrincessShahrzad.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMime);
                // The notification starts with empty text; PROGRESS updates later fill in the file
                // name and the progress bar.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                // Each download re-enters the foreground with the same notification id. The PROGRESS
                // handler reuses that id, so progress updates replace this notification. The service
                // leaves the foreground only when activeDownloads reaches zero in one of the receivers.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Recorded after the worker is started. From then on isPendingDownload makes
                // repeat calls for this key return true without starting a second job.
                addPendingDownload(filename);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true whenever the map marks filename downloaded and holds a non-empty path. This
     * includes the case where the file is already gone, which only clears the cached flag, and the
     * time before the delete task reports back. Returns false when the file is not marked
     * downloaded, for a null or empty filename, or after destroy. With an empty path it returns
     * true and changes nothing.
     */
    public final boolean delete(final String filename) {
        if (cache != null && filename != null && filename.length() > 0) {
            if (cache.isDownloaded(filename)) {
                final String filePath = cache.getFilePath(filename);
                if (filePath != null && filePath.length() > 0) {
                    if (new File(filePath).exists()) {
                        // The callback reads the cache field when it runs, so it updates whichever
                        // map is current at that time. On success it clears the cached flag, sets
                        // READY and broadcasts DELETED; on failure it broadcasts an ERROR naming
                        // the path.
                        new FileDeleteTask(isSuccess -> {
                            if (isSuccess) {
                                cache.setCached(filename, false);
                                cache.setStatus(filename, CacheItem.CacheStatus.READY);
                                broadcastDeleted(filename, filePath);
                            } else {
                                broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }).execute(filePath);
                        return true;
                    }
                    // The file is already missing, so the entry is reset without a delete task and
                    // without a DELETED broadcast.
                    cache.setCached(filename, false);
                    cache.setStatus(filename, CacheItem.CacheStatus.READY);
                }
                return true;
            }
        }
        return false;
    }

    /*
    Implementations for persistence
     */

    private void startSaver(String filename, AudioCacheMap cache) {
        // Starts AudioCacheSaver for filename unless a save of that same name is still in flight.
        // Only the filename travels in the intent, so the map is registered under that name in
        // cacheMaps first. Starting a save of a different name while one runs replaces
        // savingFilename, so the earlier save's reply is then ignored.
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.example.songs.PrincessShahrzad.extra.FILENAME", filename);
                savingFilename = filename;
                // Stamped at the start of the save; the SAVED reply copies this value into
                // savedTime.
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes key the current playlist. With no map registered for key, a fresh empty map replaces
     * the current one, is registered and has a load started, and the old map is dropped without
     * takeOver. With a registered map, its listeners are pointed at this service; when
     * keepTrackOfPrevious is set and that map differs from the current one, it takes over the
     * current map before becoming current.
     */
    final void setCurrentFile(String key, boolean keepTrackOfPrevious) {
        AudioCacheMap newCache = getCacheMap(key);
        if (newCache == null) {
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = statusBroadcaster;
            registerCache(key, cache);
            load(key);
        } else {
            newCache.deleteListener = cacheListener;
            newCache.statusListener = statusBroadcaster;
            if (keepTrackOfPrevious && cache != null && newCache != cache) {
                newCache.takeOver(cache);
            }
            cache = newCache;
        }
        // Set after load(key) has been started. The LOADED reply arrives later by broadcast and is
        // matched against this value.
        currentFilename = key;
    }

    /**
     * Saves the current map under filename unless a save of that name is already running.
     */
    final void save(String filename) {
        startSaver(filename, cache);
    }

    /**
     * DELETED carries the key under FROM_URI and the path under TO_PATH, the same extras the
     * download broadcasts use.
     */
    final void broadcastDeleted(String filename, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.songs.PrincessShahrzad.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.songs.PrincessShahrzad.extra.FROM_URI", filename); // file name
        broadcast.putExtra("com.example.songs.PrincessShahrzad.extra.TO_PATH", filePath); // file path
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String filename, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.songs.PrincessShahrzad.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.songs.PrincessShahrzad.extra.FROM_URI", filename); // file name
        broadcast.putExtra("com.example.songs.PrincessShahrzad.extra.TO_PATH", filePath); // file path
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * CANCELLED is shared by load jobs and save jobs and carries only the filename.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.songs.PrincessShahrzad.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.songs.PrincessShahrzad.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A generic ERROR with an empty FILE extra and no message, used when no key or message text
     * applies.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.songs.PrincessShahrzad.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.songs.PrincessShahrzad.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * An ERROR that carries both a message and the affected key.
     */
    final void broadcastErrorFor(String filename, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.songs.PrincessShahrzad.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.songs.PrincessShahrzad.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.example.songs.PrincessShahrzad.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /*
    Implementations for loading
     */

    private void saveIfModified() {
        // Starts a save only when a status change or load happened after the last saved start
        // time. The save goes under currentFilename, so nothing happens while that is empty.
        if (isModified()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Starts AudioCacheLoader for filename unless a load of that name is already in flight; null
     * or empty names are ignored. Starting a load of the name queued in pendingFilename clears
     * that queue.
     */
    final void load(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.songs.PrincessShahrzad.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * LOADED tells listeners that the map for filename is now in use.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.songs.PrincessShahrzad.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.songs.PrincessShahrzad.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Example: a save starts at 1000, a status changes at 1500, and SAVED then sets savedTime to
     * 1000. Since 1500 > 1000 this stays true, and a later saveIfModified saves again.
     */
    private boolean isModified() {
        return modifiedTime > savedTime;
    }

    /**
     * Folds the stored map of another playlist into the current one: the stored map takes over the
     * current map, becomes the current map and is registered under currentFilename. The other
     * playlist's internal file is then deleted, its name is flagged not found and its registry
     * entry is removed, so it cannot be merged twice. Returns false for an empty name, for the
     * current playlist's own name, or when no map is stored under filename.
     */
    private boolean mergeCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap storedCache = getCacheMap(filename);
            if (storedCache != null) {
                storedCache.deleteListener = cacheListener;
                storedCache.statusListener = statusBroadcaster;
                if (storedCache != cache && cache != null) {
                    storedCache.takeOver(cache);
                }
                cache = storedCache;
                registerCache(currentFilename, cache);
                // getFileStreamPath resolves filename inside the app's private files directory.
                File file = getFileStreamPath(filename);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(isSuccess -> {
                    }).execute(filePath);
                }
                // The flag is set even when no file existed, so from now on isNotFound reports the
                // name as gone.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handles loader replies. Outside merges, a reply acts only when it names loadingFilename, or,
     * for LOADED, the current playlist. It clears loadingFilename so that the same name can be
     * loaded again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.songs.PrincessShahrzad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE, another playlist's stored cache is folded into the
                    // current one. Without it, the load takes effect only while filename is still
                    // the current playlist, so a reply that arrives after a playlist switch is
                    // dropped; it still frees later loads of that filename.
                    boolean merging = intent.getBooleanExtra("com.example.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false);
                    if (merging) {
                        if (mergeCache(filename)) {
                            // A merge changes the current map, so the map is marked modified and
                            // LOADED is sent with the merged name.
                            modifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // only update and notify if not merging
                        if (filename.equals(currentFilename)) {
                            // keepTrackOfPrevious is true, so a map now registered under filename
                            // takes over the entries the placeholder map gathered while loading.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // Stamping modifiedTime makes the next saveIfModified write the loaded
                            // state back.
                            modifiedTime = System.currentTimeMillis(); // indicate that the cache is modified
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.example.songs.PrincessShahrzad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        // Cancellation of the running load is passed on as a CANCELLED broadcast;
                        // replies for other names are ignored.
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.songs.PrincessShahrzad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.example.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false);
                if (merging) {
                    if (filename != null) {
                        // A merge source with no stored file is flagged, so isNotFound reports it
                        // from now on.
                        markNotFound(AudioCacheService.this, filename);
                    }
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            // A missing file for the running load is reported as a generic ERROR.
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.example.songs.PrincessShahrzad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.example.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if (!merging) {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies for savingFilename. SAVED, CANCELLED and ERROR each end the save, send
     * their own broadcast, and then start the load queued in pendingFilename, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.songs.PrincessShahrzad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.FILENAME");
                if (filename != null) {
                    // Replies for any filename other than the one being saved are ignored.
                    // Stamping savedTime with the save's start turns isModified() false until the
                    // next change; changes made while the save ran still count as modified.
                    if (filename.equals(savingFilename)) {
                        savedTime = savingTime;
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.songs.PrincessShahrzad.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.songs.PrincessShahrzad.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                        savingFilename = "";
                        // A load that was waiting on this save starts only now, after the save has
                        // finished.
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            load(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if ("com.example.songs.PrincessShahrzad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            load(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if ("com.example.songs.PrincessShahrzad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastError();
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            load(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads for playlists other than the
     * current one. The KEY extra names the download. A reply whose key is still pending releases
     * that download's share of activeDownloads, and the last one saves if modified and leaves the
     * foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String filePath = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.example.songs.PrincessShahrzad.extra.AUTOPLAY", false);
                    // Playback is requested only when the reply carries AUTOPLAY as true and a
                    // pending intent. A cancelled pending intent is skipped quietly.
                    if (autoPlay) {
                        PendingIntent playbackRequest = intent.getParcelableExtra("com.example.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT");
                        if (playbackRequest != null) {
                            try {
                                playbackRequest.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending here was never counted, so only DOWNLOADED is
                        // sent.
                        broadcastDownloaded(fromUri, filePath);
                    }
                }
            } else if ("com.example.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.songs.PrincessShahrzad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /*
    Implementations for download
     */

    private NotificationCompat.Builder getNotificationBuilder() {
        // Builds the builder once for the audio_cache channel and returns the same object after
        // that. Because it is shared, the text and progress set by one build stay on it until the
        // next call sets them again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Dispatches start intents by action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename
     * when no FILENAME is given; when neither is set, save and load ignore the empty name.
     * SAVE_CACHE saves at once unless ONLY_IF_CHANGED is true and nothing has changed. DOWNLOAD
     * and DELETE read the key from FROM_URI.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.songs.PrincessShahrzad.AudioCache.action.START")) {

        } else if (action.equals("com.example.songs.PrincessShahrzad.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean saveOnlyIfModified = intent.getBooleanExtra("com.example.songs.PrincessShahrzad.extra.ONLY_IF_CHANGED", false);
            if (!saveOnlyIfModified || isModified()) {
                save(filename);
            }
        } else if (action.equals("com.example.songs.PrincessShahrzad.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            load(filename);
        } else if (action.equals("com.example.songs.PrincessShahrzad.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.example.songs.PrincessShahrzad.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.songs.PrincessShahrzad.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.songs.PrincessShahrzad.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.songs.PrincessShahrzad.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.FROM_URI"));
        }
        return START_NOT_STICKY; // don't need to restart on kill
    }

    /**
     * Returns the part after the last '/', or after the last '\' when the path has no '/'. A path
     * with neither comes back whole, and null gives an empty string. Example:
     * /music/cache/song.mp3 gives song.mp3, and a/b\c gives b\c because '/' is searched first.
     */
    private static String fileNameOf(String path) {
        if (path == null) return "";
        String fileName = path;
        int idx = fileName.lastIndexOf('/');
        if (idx < 0) idx = fileName.lastIndexOf('\\');
        if (idx >= 0) fileName = fileName.substring(idx + 1);
        return fileName;
    }

    /**
     * Creates the set on first use; adding a key that is already present changes nothing.
     */
    private void addPendingDownload(String filePath) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filePath);
    }

    /**
     * False for a null key or when no download is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Handles downloader replies. A reply is applied only when its AUDIO_CACHE_FILENAME tag equals
     * the current playlist or the current map holds its key. The action branches are separate ifs,
     * but they match distinct actions, so only one runs per reply. A DOWNLOADED reply tagged with
     * another playlist is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String associatedPlaylist = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentPlaylist = associatedPlaylist != null && associatedPlaylist.equals(currentFilename);
            if ("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentPlaylist || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Marks the key pending even when download() did not add it; a key already
                        // in the set is not added twice.
                        addPendingDownload(fromUri);
                        // rebroadcast
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.songs.PrincessShahrzad.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.songs.PrincessShahrzad.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.example.songs.PrincessShahrzad.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentPlaylist || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.example.songs.PrincessShahrzad.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent playbackRequest = intent.getParcelableExtra("com.example.songs.PrincessShahrzad.extra.AUTOPLAY_INTENT");
                            if (playbackRequest != null) {
                                try {
                                    playbackRequest.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Computed before the key is removed below, because the removal would make
                        // isPendingDownload false. A reply tagged with the current playlist always
                        // counts down, even when its key was not pending.
                        boolean decrementCounter = isCurrentPlaylist || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrementCounter) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!isCurrentPlaylist) {
                        // let the updater record the download in the playlist's own cache
                        String filePath = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.TO_PATH");
                        // Tag, key and path must all be non-empty; otherwise the download is not
                        // recorded in the other playlist's cache.
                        if (associatedPlaylist != null && !associatedPlaylist.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && filePath != null && !filePath.isEmpty()) {
                            Intent updateIntent = new Intent("com.example.songs.PrincessShahrzad.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                Bundle extras = intent.getExtras();
                                // Copying the downloader's extras carries fields such as AUTOPLAY
                                // and AUTOPLAY_INTENT into the updater intent. The KEY and PATH
                                // extras set next use the names that AudioCacheUpdaterReceiver
                                // reads.
                                updateIntent.putExtras(extras);
                            }
                            updateIntent.putExtra("com.example.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME", associatedPlaylist);
                            updateIntent.putExtra("com.example.songs.PrincessShahrzad.extra.KEY", fromUri);
                            updateIntent.putExtra("com.example.songs.PrincessShahrzad.extra.PATH", filePath);
                            // Started as a foreground service, so on API 26 and up the updater
                            // must call startForeground itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentPlaylist || cache.contains(fromUri)) {
                        long byteCount = intent.getLongExtra("com.example.songs.PrincessShahrzad.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.songs.PrincessShahrzad.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.TO_PATH");
                        String fileName = (toPath != null) ? fileNameOf(toPath) : "";
                        // Example: 1,048,576 of 4,194,304 bytes shows a bar one quarter full, with
                        // the file name as its text. Both counts are cast to int for the bar, and
                        // a missing extra reads as 0.
                        Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) byteCount, false).build();
                        // Posting under the foreground notification's id replaces that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentPlaylist || cache.contains(fromUri)) {
                        // The status is set whenever the reply is accepted, but the counter drops
                        // only for the current playlist or for a pending key.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrentPlaylist || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.example.songs.PrincessShahrzad.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentPlaylist || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.ERROR_MESSAGE");
                        // With a message, this sends the same ERROR as broadcastErrorFor(fromUri,
                        // errorMessage); without one, it sends the generic ERROR with an empty
                        // FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.example.songs.PrincessShahrzad.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.example.songs.PrincessShahrzad.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.example.songs.PrincessShahrzad.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        // The same release rule as for CANCELLED applies: the last download to
                        // finish saves if modified and leaves the foreground.
                        if (isCurrentPlaylist || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
