/*
 * Static helpers for app-wide look and naming: the theme's accent color resolved through
 * ThemeUtils, and the application label loaded through the package manager.
 */
package com.bellaro.elephantsoundsringtones;

import android.content.Context;

public final class AppInfo {
    /** The app's accent color from its theme. */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's label as plain text. The accent color the screen passes cannot color plain text,
     * so it is not used.
     */
    public static String getAppLabel(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
