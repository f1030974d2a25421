/*
 * Adapter from ShoutcastTask.Listener to an Audio218382 screen, holding the screen and the item
 * the task was started for.
 */
package com.bellaro.elephantsoundsringtones;

/**
 * Live-stream listener bound to one activity and item. Results go to showTrackInfo; a failed read
 * keeps the stream's url in lastBadHtml so it is not asked again.
 */
final class Audio218382_StreamInfoListener implements ShoutcastTask.Listener {
    final Audio218382
        activity;
    final AudioItem
        item;

    Audio218382_StreamInfoListener(
        Audio218382 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(MediaResult mediaResult) {
        // The result is passed with the item this listener was made for, not whatever the screen
        // shows now.
        activity.showTrackInfo(
            item, mediaResult);
    }

    @Override
    public final void onStatus(String fileName, int status) {
        // Only statuses -3 (no status line) and -1 (read error) record the url as lastBadHtml;
        // other statuses change nothing.
        if ( status == -3 ||
            status == -1) {
            // Only the latest failing url is kept; a later failure overwrites an earlier one.
            activity.lastBadHtml =
                fileName;
        }
    }
}
