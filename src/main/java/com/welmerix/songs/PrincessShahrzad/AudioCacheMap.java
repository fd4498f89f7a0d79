package com.welmerix.songs.PrincessShahrzad;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache state of one playlist's tracks, by key (a track's URL). It can be written to, and read
 * from, an app-private file.
 */
public final class AudioCacheMap {
    /**
     * Told of a file that the map deleted itself.
     */
    public interface DeleteListener {
        void onDeleted(String key, String filePath, boolean succeeded);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem itemFor(String key) {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    /**
     * Clearing the flag of an item whose file exists deletes that file; the DeleteListener is told
     * how that went.
     */
    public void setCached(String key, boolean cached) {
        CacheItem item = itemFor(key);
        item.cached = cached;
        final String filePath = item.filePath;
        if (!cached && filePath.length() > 0 && new File(filePath).exists()) {
            new FileDeleteTask(isSuccess -> {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, filePath, isSuccess);
                }
            }).execute(filePath);
        }
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = itemFor(key);
        if (item.status != status) {
            item.status = status;
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public void setPath(String key, String filePath) {
        itemFor(key).filePath = filePath != null ? filePath : "";
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean contains(String key) {
        return items.containsKey(key);
    }

    public boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    /**
     * Where downloads go: a folder of the app's in the public Music directory.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "PrincessShahrzad").getPath();
    }

    /**
     * The file in getDirectory() named after the URL's last segment.
     */
    public String pathFor(String key) {
        return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getPath();
    }

    /**
     * Copies the other map's items over this map's, as the newer state.
     */
    public void takeOver(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem copy = new CacheItem();
            copy.cached = item.cached;
            copy.status = item.status;
            copy.progress = item.progress;
            copy.filePath = item.filePath;
            items.put(entry.getKey(), copy);
        }
    }

    /**
     * Reads a map from the app-private file of that name.
     *
     * @throws java.io.FileNotFoundException When there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.filePath = in.readUTF();
                map.items.put(key, item);
            }
        }
        return map;
    }

    /**
     * Writes the map to the app-private file of that name, in the form read() reads.
     */
    void write(Context context, String filename) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeUTF(item.filePath);
            }
        }
    }
}
