/*
 * Reads the player type stored in the app's default shared preferences.
 */
package com.bellaro.elephantsoundsringtones;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    /** The player type stored under "player_type" in the default preferences, STREAM if none. */
    public static PlayerType getPlayerType(Context context) {
        // A stored string that is not a PlayerType name makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
