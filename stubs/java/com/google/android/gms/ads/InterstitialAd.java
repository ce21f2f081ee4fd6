package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads interstitial, which is not on the class path. It never has
 * an ad to show: loadAd loads nothing, isLoaded() is always false and show() does nothing.
 */
public class InterstitialAd {

    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Loads nothing; there is no ad service behind this stand-in.
     */
    public void loadAd(AdRequest request) {
    }

    /**
     * Always false: no ad is ever loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    /**
     * Does nothing, as there is never an ad to show.
     */
    public void show() {
    }
}
