/*
 * Holds three tags read once from a MediaMetadataRetriever whose data source is already set; the
 * values never change after construction.
 */
package com.bellaro.elephantsoundsringtones;

import android.media.MediaMetadataRetriever;

/**
 * A sound's tags as the track-info dialog shows them; a missing tag is null.
 */
final class TrackDetails {
    final String artist;
    final String album;
    /**
     * Kept as the retriever's string, not parsed.
     */
    final String year;

    /** Reads the tags of the retriever's data source. */
    TrackDetails(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
