/*
 * Stand-in for the ad library's listener, which is not served here: the two callbacks that
 * AdView reports a load through.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
