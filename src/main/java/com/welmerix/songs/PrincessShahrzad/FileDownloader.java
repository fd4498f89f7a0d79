package com.welmerix.songs.PrincessShahrzad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and reports DOWNLOADING, PROGRESS and
 * DOWNLOADED, or ERROR, as local broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.TO_PATH");
        String accept = intent.getStringExtra("com.example.songs.PrincessShahrzad.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.songs.PrincessShahrzad.extra.UNACCEPTABLE_MIME_TYPES");
        send(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                replyError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                replyError(intent, "Unacceptable content type " + mimeType);
                return;
            }
            long totalBytes = connection.getContentLengthLong();
            long byteCount = 0;
            long sentAt = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    byteCount += read;
                    // each PROGRESS updates the notification: a few a second, and the last one
                    if (byteCount != totalBytes && System.currentTimeMillis() - sentAt < 250) {
                        continue;
                    }
                    sentAt = System.currentTimeMillis();
                    Intent progress = reply(intent, "PROGRESS");
                    progress.putExtra("com.example.songs.PrincessShahrzad.extra.PROGRESS_BYTES", byteCount);
                    progress.putExtra("com.example.songs.PrincessShahrzad.extra.TOTAL_BYTES", totalBytes);
                    send(progress);
                }
            }
            send(reply(intent, "DOWNLOADED"));
        } catch (IOException | RuntimeException e) {
            replyError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A reply that carries the request's extras.
     */
    private static Intent reply(Intent request, String name) {
        Intent reply = new Intent("com.example.songs.PrincessShahrzad.FileDownloader.broadcast." + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        return reply;
    }

    private void replyError(Intent request, String message) {
        Intent error = reply(request, "ERROR");
        error.putExtra("com.example.songs.PrincessShahrzad.extra.ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
