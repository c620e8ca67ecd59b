/*
 * Wraps the Google Mobile Ads interstitial API. requestNewInterstitial loads an ad into a static
 * slot, recreateListener hooks that ad's full-screen events, and showInterstitial displays
 * whatever the slot holds. Load results and dismissal go to the per-instance OnADListener, so
 * every ADSUnit shares one ad while each instance reports to its own delegate. Static fields also
 * hold a first-run flag, the last pause time and a screen state code that other classes read and
 * write.
 */
package com.dordabex.simpleovpncon.Unit;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.dordabex.simpleovpncon.R;

public class ADSUnit {
    /**
     * Static, so an ad loaded through one instance can be shown or re-hooked through another.
     */
    private static InterstitialAd mInterstitialAd;
    private Context context;
    private OnADListener delegate;
    private static boolean isFirstRun = false;
    static final int MAX_SECONDS_BEFORE_ADS = 15;

    public static boolean isIsFirstRun() {
        return isFirstRun;
    }

    public static void setIsFirstRun(boolean isFirstRun) {
        ADSUnit.isFirstRun = isFirstRun;
    }

    /**
     * True once more than 15 seconds have passed since onPauseTime. For example, with a pause at
     * 100000 ms it is true at 115001 and false at exactly 115000. While onPauseTime is still 0,
     * the difference is the whole clock value, so it is true.
     */
    public static boolean isTimeToShowAD(){
        return (System.currentTimeMillis() - onPauseTime > MAX_SECONDS_BEFORE_ADS * 1000);
    }

    public static long onPauseTime = 0;

    public static final int SP_STATE_NONE = 0;
    public static final int SP_STATE_NEED_SHOW_AD = 1;
    public static final int SP_STATE_NEED_SHOW_INTRO = 2;

    public static int currentState = SP_STATE_NONE;

    public interface OnADListener {
        void onAdLoaded();
        void onAdFailedToLoad(int errorCode);
        void onAdClosed();
    }

    public ADSUnit(Context context, OnADListener delegate){
        this.context = context;
        this.delegate = delegate;
    }

    public void requestNewInterstitial() {
        String standardAd = context.getString(R.string.interstitial_ad_unit_id);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The load is asynchronous. The callback replaces the shared ad on success and clears it
        // on failure, so isLoaded turns false after a failed reload even if an older ad was held.
        InterstitialAd.load(context, standardAd, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(final InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                // The full-screen callback must be attached before show, or dismissal would never
                // reach the delegate.
                recreateListener();
                if (delegate != null) delegate.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i("onAdFailedToLoad", loadAdError.getMessage());
                mInterstitialAd = null;
                if (delegate != null) delegate.onAdFailedToLoad(loadAdError.getCode());
            }
        });
    }

    public boolean isLoading() {
        return false;
    }

    /**
     * The constructor context must be an Activity, because it is cast for show. When nothing is
     * loaded this returns false and no listener is called.
     */
    public boolean showInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show((Activity)context);
            return true;
        }
        return false;
    }

    public boolean isLoaded() {
        return mInterstitialAd != null;
    }

    public void setListener(OnADListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Uses the shared ad without a null check, so it may only be called once an ad is loaded, as
     * the load callback and recreateInterstitial do. Show failures are reported through
     * onAdFailedToLoad with the show error code.
     */
    public void recreateListener() {
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                if (delegate != null) {
                    delegate.onAdFailedToLoad(adError.getCode());
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                if (delegate != null) {
                    delegate.onAdClosed();
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }
        });
    }

    public void recreateInterstitial() {
        if (mInterstitialAd != null) recreateListener();
    }

    /**
     * Re-hooks any ad already held so its events reach this instance's delegate, then starts a
     * fresh load that will replace that ad when it completes.
     */
    public void initAd() {
        recreateInterstitial();
        requestNewInterstitial();
    }

    public void preloadAd() {
        initAd();
    }
}
