/*
 * Builds a static screen once in onCreate, after setContentView, because every lookup by id needs
 * the inflated layout. Nothing here changes after the screen is shown.
 */
package com.dordabex.simpleovpncon.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.dordabex.simpleovpncon.BuildConfig;
import com.dordabex.simpleovpncon.R;
import com.dordabex.simpleovpncon.utils.Constants;

/**
 * Shows the app's name and version. The close button and logo carry the names that MenuActivity
 * pairs for its shared-element transition.
 */
public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        View btnClose = findViewById(R.id.btnClose);
        // The transition names are set in onCreate so they are in place before the entering
        // transition runs. A name that differs from the caller's leaves that view unpaired, and it
        // then gets no shared animation.
        ViewCompat.setTransitionName(btnClose, Constants.VIEW_NAME_HEADER_BTNBACK);
        ViewCompat.setTransitionName(findViewById(R.id.imageLogo), Constants.VIEW_NAME_HEADER_LOGO);
        // supportFinishAfterTransition plays the shared-element return transition before
        // finishing, where a plain finish would not.
        btnClose.setOnClickListener(v -> supportFinishAfterTransition());

        ((TextView) findViewById(R.id.tvAboutName)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.tvAboutVersion)).setText(BuildConfig.VERSION_NAME);
    }
}
