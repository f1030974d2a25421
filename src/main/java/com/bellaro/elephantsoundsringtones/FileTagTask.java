/*
 * Reads a sound's tags with MediaMetadataRetriever in the background. On the main thread it then
 * gives the TrackDetails to the callback, or runs the failure Runnable. Any read error becomes a
 * null result, and a null result is what selects the failure path.
 */
package com.bellaro.elephantsoundsringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file (a path) or of a URL. The tags go to the callback; a sound that cannot
 * be read runs the failure path instead.
 */
class FileTagTask extends AudioTagTask<Object, TrackDetails> {
    private final InfoCallback callback;
    private final Runnable failure;

    FileTagTask(InfoCallback callback, Runnable failure) {
        this.callback = callback;
        this.failure = failure;
    }

    /** Points the retriever at the sound; a file's path or a URL here. */
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        // A source that is not a String throws ClassCastException, which doInBackground turns into
        // the failure path.
        String uri = (String) source;
        // startsWith("http") also matches "https"; network sources take the overload with a header
        // map (empty here), local paths take the plain one.
        if (uri.startsWith("http")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }

    @Override
    protected TrackDetails doInBackground(Object... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            return new TrackDetails(retriever);
        } catch (RuntimeException | IOException e) {
            return null;
        } finally {
            try {
                // release() is reached whether or not the read succeeded; its own failure is
                // ignored so it cannot replace the result.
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
