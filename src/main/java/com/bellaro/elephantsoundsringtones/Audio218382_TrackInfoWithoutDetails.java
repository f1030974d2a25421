/*
 * Gives the same end result as Audio218382_TagInfoCallback receiving null details: the pending
 * request is cleared, the trackInfo fields are filled from the item alone, and dialog 2 is shown.
 */
package com.bellaro.elephantsoundsringtones;

/**
 * Proceeds without track details: title and description come from the item, and every other
 * trackInfo field is empty.
 */
final class Audio218382_TrackInfoWithoutDetails implements Runnable {
    final Audio218382
        activity;
    final AudioItem
        item;

    Audio218382_TrackInfoWithoutDetails(
        Audio218382 activity,
        AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Clearing these first leaves no reference to the request that ended.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle =
            item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription =
            item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo =
            true;
        // showDialog comes last, after every field that dialog 2 displays has been set.
        activity.showDialog(2);
    }
}
