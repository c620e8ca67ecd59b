// Stand-in for the Google Mobile Ads SDK, which no registry serves in a usable version here: a plain
// local ad service that serves blank test ads and reaches no network.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
