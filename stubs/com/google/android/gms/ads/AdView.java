/*
 * Stand-in for Google Mobile Ads' AdView, which no reachable registry serves. An ad service is
 * not rebuilt: this view takes the size, unit id and request that the app hands it and shows
 * nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Loads nothing, unlike the real AdView.
     */
    public void loadAd(AdRequest adRequest) {
    }

    public void destroy() {
    }
}
