package com.dordabex.simpleovpncon.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.dordabex.simpleovpncon.BuildConfig;
import com.dordabex.simpleovpncon.R;

public class Utils {

    private static String getStoreLink(Activity activity) {
        return "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
    }

    /**
     * Sends the app's store link as text through a chooser.
     */
    public static void openShare(Activity activity) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getStoreLink(activity));
        startOrTell(activity, Intent.createChooser(sendIntent, activity.getString(R.string.ms_tell_friend)));
    }

    /**
     * Opens an e-mail to support with the app's name and version as subject and message as body.
     */
    public static void openSupportReport(Activity activity, String message) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + activity.getString(R.string.support_email)));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                activity.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        startOrTell(activity, emailIntent);
    }

    /**
     * Opens the store's page of the app, in the web when no app handles market: links.
     */
    public static void openReview(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            startOrTell(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(getStoreLink(activity))));
        }
    }

    private static void startOrTell(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No app can open this.", Toast.LENGTH_SHORT).show();
        }
    }
}
