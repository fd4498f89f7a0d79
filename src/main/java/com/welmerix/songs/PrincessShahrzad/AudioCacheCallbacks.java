package com.welmerix.songs.PrincessShahrzad;

import android.app.PendingIntent;

/**
 * The API of AudioCacheService that a bound client calls.
 */
public interface AudioCacheCallbacks {
    void setCached(String key, boolean cached);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setProgress(String key, int progress);

    CacheItem getItem(String key);

    boolean isLoaded(String filename);

    boolean isAvailable(String filename);

    String getFilePath(String filename);

    boolean downloadIfAbsent(String filename);

    boolean download(String filename, boolean overwrite, boolean autoPlay, PendingIntent playbackRequest);

    boolean delete(String filename);
}
