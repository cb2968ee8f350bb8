/*
 * Converts between dp and pixels and reads screen width. dpToPx and pxToDp both scale by
 * getDensity and round to the nearest integer, so a round trip can be off by one pixel at
 * fractional densities.
 */
package com.dallavan.callrecorder.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

public class DisplayUtils {
    private DisplayUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * getDensity(context));
    }

    public static int pxToDp(Context context, int px) {
        return Math.round(px / getDensity(context));
    }

    /**
     * The scale is the logical density of the screen's dpi bucket. For example, xhdpi gives 2.0,
     * so dpToPx(10) returns 20.
     */
    private static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Uses system resources instead of a Context and truncates toward zero instead of rounding.
     */
    public static int applyDimension(int unit, float value) {
        return (int) TypedValue.applyDimension(unit, value, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Width in pixels of the activity's default display.
     */
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics.widthPixels;
    }
}
