package com.welmerix.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in the stored cache map of AUDIO_CACHE_FILENAME (the
 * registered one, else the one in its file, else a new one), writes it back and broadcasts SAVED,
 * or ERROR, with the request's extras. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.example.songs.PrincessShahrzad.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.setPath(key, intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.PATH"));
            map.write(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            // reported as ERROR
        }
        Intent reply = new Intent("com.example.songs.PrincessShahrzad.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
