/*
 * Stand-in for the ad library's request, which is not served here. It carries nothing, since
 * there is no ad network to send it to.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
