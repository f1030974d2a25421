/*
 * Reads values from the context's theme or from a style, each falling back to 0 when absent, and
 * derives readable foreground colors from a background color by arithmetic alone.
 */
package com.bellaro.elephantsoundsringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

public final class ThemeUtils {
    /** The resource a theme attribute points to, or 0 when the theme does not set it. */
    public static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final resource, so resourceId is a
        // real resource id rather than another attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The android:background color of a style, or 0 (transparent) when it has none. */
    public static int getBackgroundColor(Context context, int styleRes) {
        return color(context.obtainStyledAttributes(styleRes, new int[]{android.R.attr.background}));
    }

    /** The color of a theme attribute, or 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        return color(context.obtainStyledAttributes(new int[]{attr}));
    }

    /**
     * Reads index 0 of a one-attribute array and recycles it, so the array must not be used after
     * this call.
     */
    private static int color(TypedArray a) {
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Text color for a background: white on dark colors, black on light ones, both at alpha 0xdf
     * (about 87 %). Lightness is the usual 0.299 R + 0.587 G + 0.114 B weighting.
     */
    public static int getContrastColor(int background) {
        double light = 0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background);
        // For example yellow gives 0.299*255 + 0.587*255 = 225.9, at or above 128, so black; blue
        // gives 0.114*255 = 29.1, so white.
        return light < 128 ? 0xdfffffff : 0xdf000000;
    }

    /** The foreground color halfway to the background, for controls that are switched off. */
    public static int getInactiveColor(int background, int foreground) {
        // Ratio 0.5 takes each channel halfway; white over black gives 127.5, truncated to 0x7f.
        return ColorUtils.blendARGB(foreground, background, 0.5f);
    }

    public static boolean usesAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /** The list width, in pixels, that suits a grid's initial span count. */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.column_reference_width);
    }
}
