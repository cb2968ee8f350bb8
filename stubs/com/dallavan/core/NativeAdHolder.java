// Stand-in for the maker's helper library com.dallavan.core (not to be had here): keeps the loaded native ads.
package com.dallavan.core;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

public class NativeAdHolder {
    private static NativeAdHolder _instance;

    private final List<UnifiedNativeAd> ads = new ArrayList<>();

    public static synchronized NativeAdHolder getInstance() {
        if (_instance == null) {
            _instance = new NativeAdHolder();
        }
        return _instance;
    }

    public void setAd(UnifiedNativeAd ad) {
        ads.add(ad);
    }

    public List<UnifiedNativeAd> getAds() {
        return ads;
    }

    public void destroy() {
        for (UnifiedNativeAd ad : ads) {
            ad.destroy();
        }
        ads.clear();
    }
}
