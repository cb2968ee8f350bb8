/*
 * Two static wrappers that build and at once show an Android toast, from either a literal message
 * or a string resource id.
 */
package com.dallavan.callrecorder.view;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast; duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
 */
public class ToastHelper {

    public static void show(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }
}
