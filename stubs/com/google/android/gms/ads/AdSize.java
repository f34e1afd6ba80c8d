/*
 * Stand-in for Google Mobile Ads' AdSize, which no reachable registry serves: the banner size that
 * Advertisement asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * No 320x50 dimensions, unlike the real BANNER.
     */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
