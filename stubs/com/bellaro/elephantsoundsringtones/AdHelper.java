package com.bellaro.elephantsoundsringtones;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad helper. There is no ad SDK in this build, so it shows no ad and the ad
 * layout stays empty.
 */
public final class AdHelper {
    public static void showAd(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
