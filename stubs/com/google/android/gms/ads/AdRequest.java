/*
 * Stand-in for Google Mobile Ads' AdRequest, which no reachable registry serves: an empty request
 * built the way Advertisement builds it.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        /**
         * Builds an empty request; no targeting options.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
