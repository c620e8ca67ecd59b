// Stand-in for the Google Mobile Ads SDK, which no registry serves in a usable version here: a plain
// local ad service that serves blank test ads and reaches no network.
// AdActivity is a plain placeholder screen for a full-screen ad that closes on back and tells the
// ad's FullScreenContentCallback.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class AdActivity extends Activity {
    /**
     * The callback of the ad being shown, handed over by InterstitialAd.show.
     */
    public static FullScreenContentCallback showing;

    private FullScreenContentCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView placeholder = new TextView(this);
        placeholder.setText("Test ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.DKGRAY);
        setContentView(placeholder);

        callback = showing;
        showing = null;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (callback != null && isFinishing()) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
