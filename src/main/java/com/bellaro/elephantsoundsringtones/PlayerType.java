/*
 * Player kinds; PodcastPreferences maps stored names back to these constants.
 */
package com.bellaro.elephantsoundsringtones;

/** How the player gets a track: STREAM plays it from its uri. */
public enum PlayerType {
    STREAM
}
