/*
 * Ends a tag read for one Audio218382 item: it removes dialog 3, clears the screen's pending
 * request fields, fills the trackInfo fields and opens dialog 2.
 */
package com.bellaro.elephantsoundsringtones;

/**
 * Track-info callback. It fills the trackInfo fields from the item and the tags read, then
 * shows dialog 2.
 */
final class Audio218382_TagInfoCallback implements InfoCallback {
    final Audio218382
        activity;
    final AudioItem
        item;

    Audio218382_TagInfoCallback(Audio218382 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackDetails details) {
        // The pending task and item references are cleared first, so nothing on the screen still
        // points at the finished request.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle =
            this.item.title;
        // Null details leave artist, album and year as empty strings rather than null. Title and
        // description always come from the item.
        if (details != null) {
            activity.trackInfoArtist =
                details.artist;
            activity.trackInfoAlbum =
                details.album;
            activity.trackInfoYear =
                details.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // No Shoutcast text belongs to a tag read, so this field is emptied in both branches.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription =
            this.item.description;
        // The fields are filled before dialog 2 is shown; showDialog(2) runs onPrepareDialog,
        // which fills the view from them.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo =
            true;
        activity.showDialog(2);
    }
}
