package com.bellaro.elephantsoundsringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file (a path) or of a URL. The tags go to the callback; a sound that cannot
 * be read runs the failure path instead.
 */
final class FileTagTask extends AudioTagTask<String, TrackDetails> {
    private final InfoCallback callback;
    private final Runnable failure;

    FileTagTask(InfoCallback callback, Runnable failure) {
        this.callback = callback;
        this.failure = failure;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].startsWith("http")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        if (details != null) {
            callback.onInfo(details);
        } else {
            failure.run();
        }
    }
}
