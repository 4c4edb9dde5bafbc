package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdRequest (classic SDK), built with its Builder.
 */
public class AdRequest {

    protected AdRequest(Builder builder) {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
