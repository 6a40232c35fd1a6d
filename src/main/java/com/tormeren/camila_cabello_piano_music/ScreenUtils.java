/*
 * Gives ColumnGridLayoutManager a resource flag for adaptive columns and a reference width.
 */
package com.tormeren.camila_cabello_piano_music;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts for {@link ColumnGridLayoutManager}.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static boolean isAdaptiveColumnsEnabled(Context context) {
        // The flag comes from a boolean resource, so resource qualifiers can set it per
        // configuration.
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The device's portrait width in pixels: the width that a requested column count is meant for,
     * so that a wider view (landscape, a tablet) gets more columns of about the same width.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Takes the shorter side, so 1080x1920 in portrait and 1920x1080 in landscape both give
        // 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
