package com.dordabex.simpleovpncon.Activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.dordabex.simpleovpncon.App;
import com.dordabex.simpleovpncon.sbp.PurchaseUtils;
import com.dordabex.simpleovpncon.utils.Constants;
import com.dordabex.simpleovpncon.utils.PreferenceUtils;

/**
 * The launcher. It starts the app's services and opens the paywall or the main screen.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((App) getApplication()).initApp();

        startActivity(getNextScreenIntent());
        finish();
    }

    /**
     * A user with no purchase gets the paywall on the first run, when the remote intro flag allows
     * it, and whenever a discount is offered. Closing the paywall opens the main screen.
     */
    protected Intent getNextScreenIntent() {
        if (!PurchaseUtils.isAlreadyPurchasedSP(this)) {
            boolean showIntro = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean(Constants.RC_SHOW_INTRO, true);
            boolean showDiscount = PurchaseUtils.getPurchaseCL(this) > 0;
            if ((PreferenceUtils.isFirstRun(this) && showIntro) || showDiscount) {
                Intent intent = new Intent(this, SubscribeActivity.class);
                intent.putExtra(Constants.KEY_PREM_SHOWMAIN, true);
                if (showDiscount) {
                    intent.putExtra(Constants.KEY_SHOW_DISCOUNT, true);
                }
                return intent;
            }
        }
        return new Intent(this, SOVPNConMainActivity.class);
    }
}
