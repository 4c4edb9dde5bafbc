package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' LoadAdError (classic SDK).
 */
public final class LoadAdError extends AdError {
    /** The classic SDK's code for "no fill": every stand-in load ends with it. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads");
    }
}
