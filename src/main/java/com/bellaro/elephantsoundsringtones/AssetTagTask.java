/*
 * Subclass of FileTagTask whose source must be an AssetFileDescriptor rather than a path.
 */
package com.bellaro.elephantsoundsringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags from its file descriptor, which it closes.
 */
final class AssetTagTask extends FileTagTask {
    AssetTagTask(InfoCallback callback, Runnable failure) {
        super(callback, failure);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        AssetFileDescriptor file = (AssetFileDescriptor) source;
        try {
            // Only the asset's slice of the package file is given, by start offset and length; the
            // descriptor is closed even when this throws.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } finally {
            file.close();
        }
    }
}
