package com.google.android.gms.ads.initialization;

/**
 * Stand-in for Google Mobile Ads' InitializationStatus (classic SDK). The app reads none of its
 * members.
 */
public interface InitializationStatus {
}
