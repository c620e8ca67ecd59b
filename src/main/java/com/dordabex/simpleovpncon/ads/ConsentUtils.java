/*
 * Runs the User Messaging Platform consent flow in two asynchronous steps: it refreshes the stored
 * consent status and, only if that succeeds, loads the form and shows it when the status requires
 * it. A failure in either step is only logged, so the caller never learns the outcome.
 */
package com.dordabex.simpleovpncon.ads;

import android.app.Activity;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Asks for the user's consent information and shows the consent form when one is required.
 */
public class ConsentUtils {

    private static final String TAG = "ConsentUtils";

    public void prepareAndShowConsent(Activity activity) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        // The request is built with default parameters. The form step runs only from the success
        // callback.
        consentInformation.requestConsentInfoUpdate(activity, params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
                    if (formError != null) {
                        Log.w(TAG, "consent form: " + formError.getMessage());
                    }
                }),
                requestConsentError -> Log.w(TAG, "consent info: " + requestConsentError.getMessage()));
    }
}
