package com.bellaro.elephantsoundsringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags from its file descriptor. The tags go to the callback; a sound that cannot
 * be read runs the failure path instead.
 */
final class AssetTagTask extends AudioTagTask<AssetFileDescriptor, TrackDetails> {
    private final InfoCallback callback;
    private final Runnable failure;

    AssetTagTask(InfoCallback callback, Runnable failure) {
        this.callback = callback;
        this.failure = failure;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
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
