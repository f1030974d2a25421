/*
 * Runnable for the failure path of a track-info request; it holds only the screen, since the
 * message does not depend on the item.
 */
package com.bellaro.elephantsoundsringtones;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a long toast. No trackInfo fields change.
 */
final class Audio218382_TrackInfoFailure implements Runnable {
    final Audio218382
        activity;

    Audio218382_TrackInfoFailure(
        Audio218382 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed even though no info dialog follows.
        activity.removeDialog(3);
        Toast.makeText(
            activity,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
