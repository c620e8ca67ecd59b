/*
 * Shows the main menu as a list and routes each tapped row to another screen or an outside action.
 * onCreate builds MainMenuItem entries, each with a string id and a localized title. Taps are
 * dispatched by that id rather than by position, because the upgrade row exists only when
 * PurchaseUtils.isAlreadyPurchasedSP returns false, which shifts every later row. Screens open
 * through the small open helpers below, and the About screen also gets a shared-element
 * transition.
 */
package com.dordabex.simpleovpncon.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dordabex.simpleovpncon.R;
import com.dordabex.simpleovpncon.adapter.MenuListAdapter;
import com.dordabex.simpleovpncon.adapter.MenuListAdapter.MainMenuItem;
import com.dordabex.simpleovpncon.sbp.PurchaseUtils;
import com.dordabex.simpleovpncon.utils.Utils;

import java.util.ArrayList;

public class MenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_menu);
        // Same system-bar padding as the other edge-to-edge screens, needed because EdgeToEdge
        // lets content draw under the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        ImageView btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the return shared-element transition when this screen was entered with
                // one; otherwise it just finishes.
                MenuActivity.this.supportFinishAfterTransition();
            }
        });

        // Insertion order is display order. Each id here must match a case label in the click
        // switch below, or tapping that row does nothing.
        final ArrayList<MainMenuItem> menuItems = new ArrayList<MainMenuItem>();
        if (!PurchaseUtils.isAlreadyPurchasedSP(this)) {
            // Only this row is built with the last argument true; every other row passes false.
            menuItems.add(new MainMenuItem("mi_upgrade_plan", getString(R.string.ms_upgrade_plan), true));
        }
        menuItems.add(new MainMenuItem("mi_manage_subs", getString(R.string.ms_manage_subs), false));
        menuItems.add(new MainMenuItem("mi_select_apps", getString(R.string.ms_select_apps), false));
        menuItems.add(new MainMenuItem("mi_tell_friend", getString(R.string.ms_tell_friend), false));
        menuItems.add(new MainMenuItem("mi_contact_us", getString(R.string.ms_contact_us), false));
        menuItems.add(new MainMenuItem("mi_about_as", getString(R.string.ms_about_us), false));


        MenuListAdapter adapter = new MenuListAdapter(this, menuItems);

        ListView menuListView = findViewById(R.id.menuListView);
        menuListView.setAdapter(adapter);

        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Indexes the same list the adapter displays, so the position maps to the tapped
                // row whether or not the upgrade row is present.
                String strItemID = menuItems.get(position).id;
                switch(strItemID){
                    case "mi_upgrade_plan":
                        openSubscribeActivity();
                        break;
                    case "mi_select_apps":
                        openSelectAppsActivity();
                        break;
                    case "mi_tell_friend":
                        Utils.openShare(MenuActivity.this);

                        break;
                    case "mi_contact_us":
                        openFeedbackActivity();
                        break;
                    case "mi_about_as":
                        openAboutUs();
                        break;
                    case "mi_manage_subs":
                        // startActivity throws ActivityNotFoundException when no installed app
                        // handles the view intent. Catching it only prints the stack trace and
                        // leaves the menu open.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=trymevip3&package=com.dordabex.simpleovpncon"));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                }
            }
        });
    }

    protected void openSubscribeActivity() {
        Intent intent = new Intent(this, SubscribeActivity.class);
        startActivity(intent);
    }
    protected void openSelectAppsActivity() {
        Intent intent = new Intent(this, SelectAppsActivity.class);
        startActivity(intent);
    }
    protected void openFeedbackActivity() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
    }
    protected void openAboutUs() {
        Intent intent = new Intent(this, AboutUsActivity.class);
        // Tags the close button and logo with transition names, so the framework can animate them
        // into views with the same names on the opened screen.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(findViewById(R.id.btnClose), "tr_btnMenu"),
                Pair.create(findViewById(R.id.imageLogo), "tr_btnImageLogo"));
        ActivityCompat.startActivity(this, intent, options.toBundle());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
        }
        // Any other item falls back to the default handling and its result.
        return super.onOptionsItemSelected(item);
    }
}
