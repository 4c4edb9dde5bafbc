package com.lansabex.stopwatch;

import android.app.Activity;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Asks the consent service for the user's ad consent, shows its form when one is required, and
 * then tells the listener. The answer always arrives asynchronously, never inside start(),
 * because MainActivity starts this before the ad container exists.
 */
public class ConsentManager {

    public interface Listener {
        void onConsentReady();
    }

    private final Activity activity;
    private final Listener listener;
    private final ConsentInformation consentInformation;

    public ConsentManager(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        this.consentInformation = UserMessagingPlatform.getConsentInformation(activity);
    }

    public void start() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation.requestConsentInfoUpdate(activity, params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
                    if (formError != null) {
                        Log.w("ConsentManager", "Consent form: " + formError.getMessage());
                    }
                    listener.onConsentReady();
                }),
                requestError -> {
                    // Without an answer the app goes on; canRequestAds() still decides about ads.
                    Log.w("ConsentManager", "Consent info update: " + requestError.getMessage());
                    listener.onConsentReady();
                });
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }
}
