package com.bellaro.elephantsoundsringtones;

/**
 * Download listener bound to one activity and item. Results go to handleMediaResult.
 */
final class Audio218382$16 implements RemoteUrlTask.DownloadListener {
    final Audio218382
        activity;
    final AudioItem
        item;

    Audio218382$16(
        Audio218382 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(MediaResult mediaResult) {
        Audio218382.handleMediaResult(
            activity, item, mediaResult);
    }

    @Override
    public final void onStatus(String fileName, int status) {
        // Only statuses -3 and -1 record the file name as the failed download; other statuses
        // change nothing.
        if ( status == -3 ||
            status == -1) {
            activity.failedDownloadName =
                fileName;
        }
    }
}
