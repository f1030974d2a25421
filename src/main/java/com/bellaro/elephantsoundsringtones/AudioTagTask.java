/*
 * Base type for background tag readers built on AsyncTask, plus the Listener that receives a
 * MediaResult.
 */
package com.bellaro.elephantsoundsringtones;

import android.os.AsyncTask;

/**
 * Base of the track-info readers: each reads in the background, hands its result over on the main
 * thread (onPostExecute) and can be cancelled.
 */
abstract class AudioTagTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** Hears a live stream's status. */
    interface Listener {
        void onResult(MediaResult result);
    }
}
