/*
 * Deletes one file off the main thread; the callback then learns on the main thread whether
 * File.delete() succeeded.
 */
package com.bellaro.elephantsoundsringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path on a background thread and reports the result on the main
 * thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete() gives false when the file is missing or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
