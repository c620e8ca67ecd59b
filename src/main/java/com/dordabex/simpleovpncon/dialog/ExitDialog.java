/*
 * Shows an exit confirmation dialog inflated from the exit_dialog layout. When no purchase is
 * recorded, it also loads a medium rectangle ad from the App into the dialog's ad container. Yes
 * clears the static isNeedToShow flag, finishes the activity and cancels the dialog, while No only
 * cancels it.
 */
package com.dordabex.simpleovpncon.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dordabex.simpleovpncon.App;
import com.dordabex.simpleovpncon.R;
import com.dordabex.simpleovpncon.sbp.PurchaseUtils;

public class ExitDialog {

    /**
     * Shared by every caller for the life of the process; set to false only when the user confirms
     * exit.
     */
    public static boolean isNeedToShow = true;

    /**
     * Must run after the dialog is shown, because the container is looked up through the dialog;
     * it is made visible before the App fills it.
     */
    protected static void initAd_ADMOB(Activity activity, AlertDialog alertDialog) {
        LinearLayout adContainer = alertDialog.findViewById(R.id.ad_view_dex);
        adContainer.setVisibility(View.VISIBLE);
        ((App) activity.getApplication()).loadMediumRectAdView(adContainer);
    }

    public static void show(Activity activity) {

        // show() is called on the builder so the custom layout is already installed when the
        // buttons and ad container are looked up below.
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(activity, R.style.MyRounded_MaterialComponents_MaterialAlertDialog)
                .setView(R.layout.exit_dialog)
                .show();

        TextView btnYes = alertDialog.findViewById(R.id.btnYes);
        TextView btnNo = alertDialog.findViewById(R.id.btnNo);

        // The ad is added only for users without a stored purchase.
        if (!PurchaseUtils.isAlreadyPurchasedSP(activity)) {
            initAd_ADMOB(activity, alertDialog);
        }

        btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isNeedToShow = false;
                        activity.finish();
                        alertDialog.cancel();
                    }
                }
        );

        btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.cancel();
                    }
                }
        );

    }

}
