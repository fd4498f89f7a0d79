package com.welmerix.songs.PrincessShahrzad;

/**
 * Told of each status change of an AudioCacheMap's items.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
