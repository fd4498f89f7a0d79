package com.welmerix.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map stored in the private file FILENAME, registers it with AudioCacheService and
 * broadcasts LOADED, or FILE_NOT_FOUND or ERROR. Each reply carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.example.songs.PrincessShahrzad.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.songs.PrincessShahrzad.extra.FILENAME", filename);
        reply.putExtra("com.example.songs.PrincessShahrzad.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.songs.PrincessShahrzad.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
