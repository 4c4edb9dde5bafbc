package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdError (classic SDK): the error the stand-in loads report.
 */
public class AdError {

    public AdError(int code, String message, String domain) {
    }
}
