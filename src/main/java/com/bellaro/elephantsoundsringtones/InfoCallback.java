/*
 * Receives the TrackDetails a tag reader produced, called from onPostExecute.
 */
package com.bellaro.elephantsoundsringtones;

/**
 * Hears the tags that AssetTagTask or FileTagTask read.
 */
interface InfoCallback {
    void onInfo(TrackDetails details);
}
