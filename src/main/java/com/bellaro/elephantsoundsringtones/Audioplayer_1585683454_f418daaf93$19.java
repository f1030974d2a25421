package com.bellaro.elephantsoundsringtones;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be obtained.
 */
final class Audioplayer_1585683454_f418daaf93$19 implements Runnable
{
    final Audioplayer_1585683454_f418daaf93 player;
    
    Audioplayer_1585683454_f418daaf93$19(final Audioplayer_1585683454_f418daaf93 player) {
        super();
        this.player = player;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
