/*
 * Stand-in for the ad library's banner view, which is not served here. It is a plain View that a
 * layout can hold; there is no ad network, so every load is reported to the listener as failed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Reports failure synchronously with code 0, whereas the library's AdView requests an ad
     * asynchronously.
     */
    public void loadAd(AdRequest request) {
        if (adListener != null) {
            // No ad network: the load always fails.
            adListener.onAdFailedToLoad(0);
        }
    }

    public void destroy() {
        adListener = null;
    }
}
