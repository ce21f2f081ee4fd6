package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads entry point, which is not on the class path. It keeps the
 * app's calls compiling and does nothing: there is no ad service behind it.
 */
public class MobileAds {

    private MobileAds() {
    }

    /**
     * Does nothing; there is no ad service to start.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
