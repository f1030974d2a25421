package com.bellaro.elephantsoundsringtones;

/**
 * Track-info callback. It fills the ringtone fields from the item and the lookup result, then
 * shows dialog 2.
 */
final class Audio218382$17 implements InfoCallback {
    final Audio218382
        activity;
    final AudioItem
        item;

    Audio218382$17(Audio218382 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackDetails details) {
        activity.removeDialog(3);
        Audio218382.clearPendingState(activity);
        activity.ringtoneTitle =
            this.item.title;
        // Null details leave artist, album and genre as empty strings rather than null. Title and
        // file name always come from the item.
        if (details != null) {
            activity.ringtoneArtist =
                details.artist;
            activity.ringtoneAlbum =
                details.album;
            activity.ringtoneGenre =
                details.genre;
        } else {
            activity.ringtoneArtist = "";
            activity.ringtoneAlbum = "";
            activity.ringtoneGenre = "";
        }
        activity.ringtoneComment = "";
        activity.ringtoneFileName =
            this.item.fileName;
        // The fields are filled before applyTrackInfo runs, and the ready flag is set before the
        // dialogs are prepared and dialog 2 is shown.
        Audio218382.applyTrackInfo(activity);
        activity.ringtoneInfoReady =
            true;
        Audio218382.prepareDialogs(activity);
        activity.showDialog(2);
    }
}
