// Stand-in for the maker's helper library com.dallavan.core (not to be had here): analytics and interstitial pacing;
// sends nothing anywhere.
package com.dallavan.core;

import android.app.Activity;

public class Stats {

    public static void init(Activity activity, String fullAdUnitId) {
    }

    public static void release() {
    }

    public static void show() {
    }

    public static void track() {
    }

    public static void trackSettingsOpened() {
    }
}
