package com.welmerix.songs.PrincessShahrzad;

/**
 * One track's state in an AudioCacheMap.
 */
public final class CacheItem {
    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /** Whether the track's file is downloaded. */
    volatile boolean cached;
    volatile CacheStatus status = CacheStatus.READY;
    /** Download progress. */
    volatile int progress;
    volatile String filePath = "";

    /** The item for a key that a map lacks. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
