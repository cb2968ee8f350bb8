// Stand-in for the maker's helper library com.dallavan.core (not to be had here): loads no banner;
// the container stays empty.
package com.dallavan.core;

import android.app.Activity;
import android.widget.FrameLayout;

public class BannerAdLoader {

    private BannerAdLoader() {
    }

    public static BannerAdLoader with(Activity activity, FrameLayout container) {
        return new BannerAdLoader();
    }

    public BannerAdLoader setAdUnitId(String adUnitId) {
        return this;
    }

    public void load() {
    }
}
