/*
 * checkIR connects to the Play install referrer service, takes utm_source out of the referrer
 * string and stores it in the default preferences. getInstallSource reads it back, and
 * sendCPAEvent sends it to Firebase Analytics as the source parameter of the cpa_purchase event.
 * The stored key also serves as the done flag. The store is asked asynchronously in the listener,
 * so a read made right after checkIR may still see the empty default.
 */
package com.dordabex.simpleovpncon.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Keeps the utm_source of the install referrer, which decides the background notifications and
 * goes with the CPA event after a purchase.
 */
public class InstallReffersLogic {

    private static final String TAG = "InstallReffersLogic";
    private static final String SP_INSTALL_SOURCE = "install_source";

    /**
     * Asks the store once for the install referrer. Nothing is stored when the store does not
     * answer, so the next start asks again.
     */
    public static void checkIR(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Any stored value, even "", counts as done, so a referrer without utm_source is never
        // asked for again.
        if (sp.contains(SP_INSTALL_SOURCE)) return;

        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                Log.d(TAG, "onInstallReferrerSetupFinished " + responseCode);
                // Only OK stores a value. Every other code leaves the key absent.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        String referrer = referrerClient.getInstallReferrer().getInstallReferrer();
                        sp.edit().putString(SP_INSTALL_SOURCE, getUtmSource(referrer)).apply();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // The connection is closed after the first answer, whatever its code.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                Log.d(TAG, "onInstallReferrerServiceDisconnected");
            }
        });
    }

    /**
     * "utm_source=google-play&utm_medium=organic" gives "google-play"; no utm_source gives "".
     */
    private static String getUtmSource(String referrer) {
        if (referrer != null) {
            for (String pair : referrer.split("&")) {
                // The limit of 2 keeps any '=' that is inside the value, so "utm_source=a=b" gives
                // "a=b".
                String[] keyValue = pair.split("=", 2);
                // The first utm_source pair wins. A pair with no '=' is skipped.
                if (keyValue.length == 2 && keyValue[0].equals("utm_source")) {
                    try {
                        return URLDecoder.decode(keyValue[1], "UTF-8");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        return keyValue[1];
                    }
                }
            }
        }
        return "";
    }

    public static String getInstallSource(Context context) {
        // Returns "" both before checkIR has stored a value and when the referrer had no
        // utm_source.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SP_INSTALL_SOURCE, "");
    }

    public static void sendCPAEvent(Context context) {
        Bundle params = new Bundle();
        params.putString("source", getInstallSource(context));
        FirebaseAnalytics.getInstance(context).logEvent("cpa_purchase", params);
    }
}
