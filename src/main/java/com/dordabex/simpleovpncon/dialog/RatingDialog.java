/*
 * Keeps a session counter and a rated flag in a SharedPreferences file and shows a rating dialog
 * once the stored counter reaches the configured session number. increaseRunCount raises the
 * stored count by one per call until it equals session, and both show and isNeedToShow decide
 * through checkIfSessionMatches. In the dialog the rate button stays disabled until the star
 * rating changes. Rating marks the file as rated, and a rating of 4 or more also opens the review
 * page. Cancel resets the counter to 1, so the threshold has to be reached again.
 */
package com.dordabex.simpleovpncon.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dordabex.simpleovpncon.R;
import com.dordabex.simpleovpncon.utils.Utils;

public class RatingDialog {

    private static final String ALREADY_RATED = "already_rated";
    private static final String SHOW_NEVER = "show_never";
    private static final String SESSION_COUNT = "session_count";
    /**
     * Name of the preferences file; a null or empty filename falls back to the fixed default set
     * in the constructor.
     */
    private String prefsName;
    /**
     * In-memory copy of SESSION_COUNT; checkIfSessionMatches reads the stored value instead of
     * this field.
     */
    private int runCount;
    /**
     * Session threshold; a value of 1 makes the dialog eligible on every call, whatever the rated
     * flag says.
     */
    private int session;
    private boolean isShown;

    public RatingDialog(Context context, int session, String filename) {
        this.session = session;
        this.prefsName = filename;
        isShown = false;
        if (TextUtils.isEmpty(filename)) {
            prefsName = "BDRatingDialog_ict";
        }

        SharedPreferences prefs = context.getSharedPreferences(
                prefsName, 0);
        runCount = prefs.getInt(SESSION_COUNT, 0);
    }

    public void increaseRunCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                prefsName, 0);
        runCount = prefs.getInt(SESSION_COUNT, 0);
        // The counter stops at session: with session 3, stored values go 0, 1, 2, 3, and further
        // calls leave 3 unchanged.
        if (session > runCount) {
            runCount++;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(SESSION_COUNT, runCount);
            editor.commit();
        }
    }

    public void show(Context context) {
        if (checkIfSessionMatches(context, session)) {
            isShown = true;
            showDialog(context);
        }
    }

    public boolean isShown() {
        return isShown;
    }

    public boolean isNeedToShow(Context context) {
        return checkIfSessionMatches(context, session);
    }

    private void showDialog(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);

        // The context must be an Activity, since the cast here and in the rate handler fails for
        // any other Context.
        ScrollView sView = (ScrollView) ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_rating_bd, null, false);

        builder.setView(sView);

        TextView title = sView.findViewById(R.id.dialog_rating_title);
        TextView text = sView.findViewById(R.id.dialog_rating_thanks);
        final RatingBar ratingBar = sView.findViewById(R.id.dialog_rating_rating_bar);

        title.setText(context.getString(R.string.rating_dialog_maintext));
        text.setText(context.getString(R.string.rating_dialog_thanks));

        // RatingBar layers are background, secondary progress and progress, so empty stars get the
        // gray tint and filled stars get the selected color.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(ContextCompat.getColor(context, R.color.star_selected), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(ContextCompat.getColor(context, R.color.star_selected), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(0).setColorFilter(ContextCompat.getColor(context, R.color.gray_400), PorterDuff.Mode.SRC_ATOP);

        builder.setPositiveButton(context.getString(R.string.rating_dialog_rate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A rating of 4.0 opens the review page and 3.5 does not, but both mark the file
                // as rated.
                if (ratingBar.getRating() >= 4) {
                    Utils.openReview((Activity)context);
                }

                setAlreadyRated(context);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(context.getString(R.string.rating_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining resets the count to 1 and clears both flags rather than marking
                // anything permanent.
                resetShows(context);
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();

        dialog.show();
        // getButton only returns the buttons after show(), which is why the styling follows it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context,R.color.gray_400));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context,R.color.black));

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Any rating change enables the button, whether or not it came from the user.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context,R.color.blue_400));
            }
        });


    }

    private void showNever(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                prefsName, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOW_NEVER, true);
        editor.commit();
    }

    private void setAlreadyRated(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                prefsName, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ALREADY_RATED, true);
        editor.commit();
    }

    /**
     * After this reset, checkIfSessionMatches returns false for any session above 1 until
     * increaseRunCount raises the count again.
     */
    private void resetShows(Context context) {
        runCount = 1;
        SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOW_NEVER, false);
        editor.putBoolean(ALREADY_RATED, false);
        editor.putInt(SESSION_COUNT, runCount);
        editor.commit();
    }

    /**
     * For session 1 it always returns true. Otherwise a rated file returns false, and an unrated
     * one compares with the stored count, which defaults to 1: with session 3, a stored 2 gives
     * false and a stored 3 gives true.
     */
    private boolean checkIfSessionMatches(Context context, int sessionCount) {
        if (sessionCount == 1) {
            return true;
        } else {

            SharedPreferences prefs = context.getSharedPreferences(
                    prefsName, 0);
            boolean isRated = prefs.getBoolean(ALREADY_RATED, false);

            if (isRated) {
                return false;
            } else {
                return sessionCount <= prefs.getInt(SESSION_COUNT, 1);

            }
        }
    }
}
