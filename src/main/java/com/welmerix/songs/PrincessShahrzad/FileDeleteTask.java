package com.welmerix.songs.PrincessShahrzad;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is given in the background, then calls back on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onDone(boolean isSuccess);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        callback.onDone(isSuccess);
    }
}
