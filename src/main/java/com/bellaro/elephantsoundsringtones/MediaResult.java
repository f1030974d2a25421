/*
 * Carries the listener counts, bitrate, status and current song of one stream status reply, as
 * package-visible fields set directly by code in this package.
 */
package com.bellaro.elephantsoundsringtones;

/**
 * A live stream's status as its SHOUTCAST server reports it in /7.html.
 */
final class MediaResult {
    /**
     * One shared instance, so a change to its fields shows in every empty() result.
     */
    private static final MediaResult EMPTY = new MediaResult();

    int currentListeners;
    /** 0 when the stream's source is offline. */
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    /** The song now playing, shown under the stream's title. */
    String getDetails() {
        return songTitle;
    }

    /** The one result without a status; callers compare it by reference. */
    static MediaResult empty() {
        return EMPTY;
    }
}
