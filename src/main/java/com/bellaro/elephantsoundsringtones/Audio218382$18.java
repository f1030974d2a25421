package com.bellaro.elephantsoundsringtones;

/**
 * Proceeds without track details: title and file name come from the item, and every other ringtone
 * field is empty.
 */
final class Audio218382$18 implements Runnable {
    final Audio218382
        activity;
    final AudioItem
        item;

    Audio218382$18(
        Audio218382 activity,
        AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio218382.clearPendingState(activity);
        // Here prepareDialogs runs before the fields are filled and before ringtoneInfoReady is
        // set, unlike the info callback.
        Audio218382.prepareDialogs(activity);
        activity.ringtoneTitle =
            item.title;
        activity.ringtoneArtist = "";
        activity.ringtoneAlbum = "";
        activity.ringtoneGenre = "";
        activity.ringtoneComment = "";
        activity.ringtoneFileName =
            item.fileName;
        Audio218382.applyTrackInfo(activity);
        activity.ringtoneInfoReady =
            true;
        activity.showDialog(2);
    }
}
