// Stand-in for Google's mobile-ads SDK (not to be had here): serves no ad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
