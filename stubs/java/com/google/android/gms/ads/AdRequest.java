package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request, which is not on the class path. It carries nothing:
 * there is no ad service to send it to.
 */
public class AdRequest {

    private AdRequest() {
    }

    /**
     * Builds the (empty) request.
     */
    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
