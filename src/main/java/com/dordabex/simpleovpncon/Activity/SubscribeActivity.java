/*
 * Shows the paywall, lets the user pick a subscription plan, starts the purchase through the
 * shared BPManager and records the result. onCreate inflates the older layout variant and wires
 * the plan list, the subscribe button and the close button. onResume registers four billing
 * listeners and onPause removes them again. Their callbacks fill shared state: isReadyForPurchase
 * gates the subscribe button, and mbskuDetailsHashMap caches prices for the Tenjin report. A
 * purchased SKU is saved to preferences before the activity hands over to the main screen.
 */
package com.dordabex.simpleovpncon.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dordabex.simpleovpncon.R;
import com.dordabex.simpleovpncon.adapter.SubscribeListAdapter;
import com.dordabex.simpleovpncon.ads.InstallReffersLogic;
import com.dordabex.simpleovpncon.sbp.BPManager;
import com.dordabex.simpleovpncon.sbp.BillingProcessor;
import com.dordabex.simpleovpncon.sbp.PurchaseUtils;
import com.dordabex.simpleovpncon.sbp.SubscribeItem;
import com.dordabex.simpleovpncon.sbp.SubscribeItems;
import com.dordabex.simpleovpncon.stats.OneSignalStats;
import com.dordabex.simpleovpncon.utils.CryptUtils;
import com.dordabex.simpleovpncon.utils.Period;
import com.dordabex.simpleovpncon.utils.PreferenceUtils;
import com.tenjin.android.TenjinSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ThreadLocalRandom;

public class SubscribeActivity extends AppCompatActivity {

    /**
     * Plans currently on screen. Each onCreate variant replaces the whole list, and the list
     * positions and the indexes 0 and 1 used in the click handlers refer to it.
     */
    protected ArrayList<SubscribeItem> subscribeItems = new ArrayList<>();
    /**
     * SKU id of the selected plan. An empty value means nothing is selected, and the subscribe
     * button treats that the same as billing not being ready.
     */
    protected String choosenSID = "";

    /**
     * Set only by the initialization callback and reset to false in initBilling, so after each
     * resume the subscribe button refuses to buy until billing reports ready again.
     */
    protected boolean isReadyForPurchase = false;

    /**
     * Price details keyed by SKU, filled as BPManager reports them; sendPurchaseEvent looks up
     * each purchased product here.
     */
    protected HashMap<String, BillingProcessor.MBSKUDetails> mbskuDetailsHashMap = new HashMap<>();

    protected BPManager.InitializationListener initializationListener = new BPManager.InitializationListener() {
        @Override
        public void onBillingInitialized(boolean isReady, int responseCode, Throwable error) {
            isReadyForPurchase = isReady;
        }
    };

    /**
     * Receives only the SKU and runs the unlock path in doProductPurchased.
     */
    protected BPManager.PurchaseListener purchaseListener = new BPManager.PurchaseListener() {
        @Override
        public void onProductPurchased(String sku) {
            doProductPurchased(sku);
        }
    };

    /**
     * Receives the full Purchase, so the revenue event can carry the original JSON and the
     * signature.
     */
    protected BPManager.PurchaseListener2 purchaseListener2 = new BPManager.PurchaseListener2() {
        @Override
        public void onProductPurchased(Purchase purchase) {
            sendPurchaseEvent(purchase); //Tenjin event
        }
    };

    protected BPManager.SKUDetailsListener skuDetailsListener = new BPManager.SKUDetailsListener() {
        @Override
        public void onInitSKUPrices(BillingProcessor.MBSKUDetails mbskuDetails) {
            // A later report for the same SKU overwrites the earlier one.
            mbskuDetailsHashMap.put(mbskuDetails.getSku(), mbskuDetails);
        }
    };

    /**
     * Reports one Tenjin transaction per product in the purchase, each with quantity 1, at the
     * store's price amount (micros / 1,000,000); the formatted price is only shown on the paywall.
     */
    public void sendPurchaseEvent(Purchase purchase) {
        String data = purchase.getOriginalJson();
        String sig = purchase.getSignature();
        TenjinSDK instance = TenjinSDK.getInstance(this, getString(R.string.tenjin_sdk_key)); //Tenjin event
        for (String sku : purchase.getProducts()) {
            BillingProcessor.MBSKUDetails mbskuDetails = mbskuDetailsHashMap.get(sku);
            // A product whose price details have not arrived yet is skipped, so no transaction is
            // sent for it.
            if (mbskuDetails != null) {
                instance.transaction(sku, mbskuDetails.getCurrency(), 1, mbskuDetails.getPriceAmountMicros() / 1_000_000d, data, sig);
            }
        }
    }

    /**
     * Marks the SKU as owned by storing true under a salted MD5 of its id, so the plain SKU is not
     * used as the preference key. commit() writes synchronously, so the flag is stored before the
     * next activity starts. The method then tags the user as paying, sends the CPA event, closes
     * the paywall and opens the main screen with only_purchased set.
     */
    protected void doProductPurchased(String sku) {
        SharedPreferences defaultSharedPreferences1 = PreferenceManager.getDefaultSharedPreferences(SubscribeActivity.this);
        SharedPreferences.Editor editor1 = defaultSharedPreferences1.edit();
        editor1.putBoolean(CryptUtils.salt_md5(sku, CryptUtils.DEFAULT_SALT), true);
        editor1.commit();
        OneSignalStats.setUserType(true);
        InstallReffersLogic.sendCPAEvent(this);

        finish();
        Intent mainIntent = new Intent(SubscribeActivity.this, SOVPNConMainActivity.class);
        mainIntent.putExtra("only_purchased", true);
        startActivity(mainIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the same listener instances that initBilling added, so the singleton no longer
        // holds callbacks into this activity while it is paused.
        BPManager.getInstance(this).removeInitializationListener(initializationListener);
        BPManager.getInstance(this).removePurchaseListener(purchaseListener);
        BPManager.getInstance(this).removePurchaseListener2(purchaseListener2);
        BPManager.getInstance(this).removeSKUDetailsListener(skuDetailsListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are added again on every resume because onPause removes them.
        initBilling();
    }

    protected void initBilling() {
        // Cleared first, so a true value from an earlier resume cannot enable buying before the
        // initialization callback answers.
        isReadyForPurchase = false;
        BPManager.getInstance(this).addInitializationListener(initializationListener);
        BPManager.getInstance(this).addPurchaseListener(purchaseListener);
        BPManager.getInstance(this).addPurchaseListener2(purchaseListener2);
        BPManager.getInstance(this).addSKUDetailsListener(skuDetailsListener);
    }

    /**
     * Must run after setContentView, since it looks up imClose in the inflated layout.
     */
    protected void internalInit() {
        // Set up close button
        ImageView imClose = findViewById(R.id.imClose);
        imClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close is logged only while the app is on its first run.
                if (PreferenceUtils.isFirstRun(SubscribeActivity.this)) {
                    Bundle bundle = new Bundle();
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SubscribeActivity.this);
                    mFirebaseAnalytics.logEvent("first_run_intro_pw_close", bundle);
                }
                finish();
                // When launched with KEY_PREM_SHOWMAIN, closing also starts the main screen.
                // Without that extra the activity just finishes.
                if (getIntent() != null && getIntent().hasExtra("KEY_PREM_SHOWMAIN")) {
                    Intent mainIntent = new Intent(SubscribeActivity.this, SOVPNConMainActivity.class);
                    startActivity(mainIntent);
                }
            }
        });
    }

    /**
     * An rcTrialPeriod above zero picks activity_subscribe, and zero or below picks
     * activity_subscribe_old. An rcPaywallBtnAnim above zero turns on the pulsing subscribe
     * button.
     */
    protected void onCreateOld(long rcTrialPeriod, long rcPaywallBtnAnim) {
        if (rcTrialPeriod > 0) {
            setContentView(R.layout.activity_subscribe);
        } else {
            setContentView(R.layout.activity_subscribe_old);
        }
        boolean showDiscount = false;
        if (getIntent() != null && getIntent().hasExtra("KEY_SHOW_DISCOUNT")) {
            showDiscount = true;
        }

        HashSet<String> sublist = new HashSet<String>();
        sublist.add("premiumy");
        sublist.add("premiumw");

        subscribeItems = SubscribeItems.getSubscribeItemsForIDs(this, sublist);

        if (showDiscount) {
            // The discount list replaces the premiumy and premiumw items loaded just above.
            subscribeItems = SubscribeItems.getSubscribeItemsDiscount(this);
            TextView tvTitle = findViewById(R.id.tvTitle);
            TextView tvDisDesc = findViewById(R.id.tvDisDesc);
            tvTitle.setText(R.string.ms_upgrade_to_vip_disc);
            String discdesc = getString(R.string.ms_disdesc);
            // Splits the description at "50%" so the part up to and including it shows in orange
            // and the rest in white. For "Get 50% off today" that gives "Get 50%" in orange and "
            // off today" in white. Java's split drops trailing empty strings, so a text ending in
            // "50%" yields one piece and falls back to plain text.
            String[] discdescsplist = discdesc.split("50%");
            if (discdescsplist.length >= 2) {
                discdescsplist[0] = "<font color=#FFA500>" + discdescsplist[0] + "50%</font>";
                discdescsplist[1] = "<font color=#ffffff>" + discdescsplist[1] + "</font>";
                tvDisDesc.setText(Html.fromHtml(discdescsplist[0] + " " + discdescsplist[1]));
            } else {
                tvDisDesc.setText(discdesc);
            }
            tvDisDesc.setVisibility(View.VISIBLE);
        }

        // Preselects the first plan so the button works without a tap. An empty list leaves
        // choosenSID empty, and the button then shows the toast.
        if (subscribeItems.size() > 0) {
            SubscribeItem item = subscribeItems.get(0);
            item.setChecked(true);
            choosenSID = item.getSid();
            setSubscribeButtonText(item);
        }
        final SubscribeListAdapter adapter = new SubscribeListAdapter(this, subscribeItems);
        ListView vsList = findViewById(R.id.planslist_list);
        vsList.setAdapter(adapter);
        vsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SubscribeItem item = subscribeItems.get(position);
                if (item != null) {
                    // Single choice: every item is unchecked before the tapped one is checked, and
                    // then the adapter redraws all rows.
                    for (SubscribeItem subscribeItem : subscribeItems) {
                        subscribeItem.setChecked(false);
                    }
                    item.setChecked(true);
                    choosenSID = item.getSid();
                    setSubscribeButtonText(item);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        final Button btnSubscribe = findViewById(R.id.btnSubscribe);

        if (rcPaywallBtnAnim > 0) {
            //set animation
            final Animation pulse = AnimationUtils.loadAnimation(this, R.anim.pulse);
            pulse.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After each pulse ends, waits one second and restarts it with a random
                    // duration of 100 to 299 ms, because the upper bound of nextLong is exclusive.
                    // The button therefore keeps pulsing at uneven speeds.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            long nextLong = ThreadLocalRandom.current().nextLong(100, 300);
                            pulse.setDuration(nextLong);
                            btnSubscribe.startAnimation(pulse);
                        }
                    }, 1000);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            btnSubscribe.startAnimation(pulse);
        }

        btnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtils.isFirstRun(SubscribeActivity.this)) {
                    Bundle bundle = new Bundle();
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SubscribeActivity.this);
                    mFirebaseAnalytics.logEvent("first_run_intro_pw_start", bundle);
                }
                // Buying needs both a selected SKU and a ready billing client. Otherwise a toast
                // reports that billing is not initialised and no purchase is started.
                if (TextUtils.isEmpty(choosenSID) ||
                        !isReadyForPurchase) {
                    Toast.makeText(getApplicationContext(), getString(R.string.sus_billnotinit), Toast.LENGTH_SHORT).show();
                } else {
                    BPManager.getInstance(SubscribeActivity.this).subscribe(SubscribeActivity.this, choosenSID);
                }
            }
        });
    }

    /**
     * Formats the item's period (P[n]Y[n]M[n]D) as "[cost] per [n] [unit]",
     * using months, else years, else days as the unit.
     *
     * @param subscribeItem
     * @return the cost and period as a String
     */
    private String getCostPeriod(SubscribeItem subscribeItem) {
        // Starts as the raw period string, which is what gets shown if parsing throws.
        String cperiod = subscribeItem.getPeriod();
        try {
            Period period = Period.parse(subscribeItem.getPeriod());
            // Months are the default unit even when their count is zero. Years replace them only
            // when months are zero, and days only when months and years are both zero. For
            // example, 0 months and 1 year gives "1" plus the year string, and 0 months, 0 years
            // and 3 days gives "3" plus the days string.
            cperiod = period.getMonths() + " " + getString(R.string.sc_month);
            if (period.getMonths() == 0 && period.getYears() > 0) {
                cperiod = period.getYears() + " " + getString(R.string.sc_year);
            }
            if (period.getMonths() == 0 && period.getYears() == 0) {
                cperiod = period.getDays() + " " + getString(R.string.sc_days);
            }
        } catch (Period.DateTimeParseException e) {
            e.printStackTrace();
        }
        return subscribeItem.getCost() + " " + getString(R.string.sc_per) + " " + cperiod;
    }


    protected void onCreateNew(long rcNewPaywall) {
        Bundle bundle = new Bundle();
        // The event name carries the variant number, for example activity_subscribe_new_2 when
        // rcNewPaywall is 2.
        FirebaseAnalytics.getInstance(SubscribeActivity.this).logEvent("activity_subscribe_new_" + rcNewPaywall, bundle);
        HashSet<String> sublist = new HashSet<String>();
        // Each variant pairs its own layout with two SKUs. Values 1 and 2 pick fixed pairs, and
        // any other value falls back to acitvity_subscribe_new with trymevip2 and tryme_vip12m.
        if (rcNewPaywall == 1) {
            setContentView(R.layout.activity_subscribe_new3);
            sublist.add("discount_month");
            sublist.add("tryme_d_vip12m");
        } else if (rcNewPaywall == 2) {
            setContentView(R.layout.activity_subscribe_new2);
            sublist.add("80discm");
            sublist.add("80discy");
        } else {
            setContentView(R.layout.acitvity_subscribe_new);
            sublist.add("trymevip2");
            sublist.add("tryme_vip12m");
        }
        subscribeItems = SubscribeItems.getSubscribeItemsForIDs(this, sublist);

        // Both buttons read indexes 0 and 1, so they are wired only when at least two items came
        // back. Index 0 is treated as the monthly plan and index 1 as the yearly plan.
        if (subscribeItems.size() > 1) {
            String monthlyPlanCost = getCostPeriod(subscribeItems.get(0));
            String yearlyPlanCost = getCostPeriod(subscribeItems.get(1));

            TextView tvMonthlyPlanCost = findViewById(R.id.tvMonthlyPlanCost);
            TextView tvYearlyPlanCost = findViewById(R.id.tvYearlyPlanCost);
            tvMonthlyPlanCost.setText(monthlyPlanCost);
            tvYearlyPlanCost.setText(yearlyPlanCost);

            LinearLayout monthPlanLayout = findViewById(R.id.llBtnMonth);
            LinearLayout yearPlanLayout = findViewById(R.id.llBtnYear);

            monthPlanLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PreferenceUtils.isFirstRun(SubscribeActivity.this)) {
                        Bundle bundle = new Bundle();
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SubscribeActivity.this);
                        mFirebaseAnalytics.logEvent("first_run_intro_pw_start", bundle);
                    }
                    choosenSID = subscribeItems.get(0).getSid(); //month subscribe item
                    // Selecting the plan and starting its purchase happen in the same tap.
                    BPManager.getInstance(SubscribeActivity.this).subscribe(SubscribeActivity.this, choosenSID);
                }
            });


            yearPlanLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PreferenceUtils.isFirstRun(SubscribeActivity.this)) {
                        Bundle bundle = new Bundle();
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SubscribeActivity.this);
                        mFirebaseAnalytics.logEvent("first_run_intro_pw_start", bundle);
                    }
                    choosenSID = subscribeItems.get(1).getSid(); //year subscribe item
                    BPManager.getInstance(SubscribeActivity.this).subscribe(SubscribeActivity.this, choosenSID);

                }
            });
        }
    }

    /**
     * Single-plan variant: loads trymevip3 and, when it has a cost, puts that cost into the trial
     * text in place of the XX placeholder.
     */
    protected void onCreateNew2() {
        HashSet<String> sublist = new HashSet<String>();
        setContentView(R.layout.activity_subscribe_type2);
        sublist.add("trymevip3");
        subscribeItems = SubscribeItems.getSubscribeItemsForIDs(this, sublist);
        if (subscribeItems.size() > 0) {
            getCostPeriod(subscribeItems.get(0));
            if (!TextUtils.isEmpty(subscribeItems.get(0).getCost())) {
                String tdesc = getString(R.string.ms_trial_desc_2).replace("XX", subscribeItems.get(0).getCost());
                TextView tvTrialDesc = findViewById(R.id.tvTrialDesc);
                tvTrialDesc.setText(tdesc);
            }

            LinearLayout btnYear = findViewById(R.id.llBtnYear);
            btnYear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PreferenceUtils.isFirstRun(SubscribeActivity.this)) {
                        Bundle bundle = new Bundle();
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SubscribeActivity.this);
                        mFirebaseAnalytics.logEvent("first_run_intro_pw_start", bundle);
                    }
                    choosenSID = subscribeItems.get(0).getSid();
                    BPManager.getInstance(SubscribeActivity.this).subscribe(SubscribeActivity.this, choosenSID);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge lets content draw under the system bars; the insets listener below pads the
        // root view back inside them.
        EdgeToEdge.enable(this);
        if (PreferenceUtils.isFirstRun(SubscribeActivity.this)) {
            Bundle bundle = new Bundle();
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SubscribeActivity.this);
            mFirebaseAnalytics.logEvent("first_run_intro_paywall", bundle);
        }
        PurchaseUtils.getPurchaseCL(this);

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The defaults of 7 and 1 apply when the keys are absent, which selects the trial layout
        // and turns on the button animation.
        long rcTrialPeriod = defaultSharedPreferences.getLong("RC_TRIAL_PERIOD", 7);
        long rcPaywallBtnAnim = defaultSharedPreferences.getLong("RC_PAYWALL_BTNANIM", 1);
        // Must run before the insets listener and internalInit, because both look up views in the
        // layout this call inflates.
        onCreateOld(rcTrialPeriod, rcPaywallBtnAnim);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Applied again on every insets change, so the padding follows changes to the system
            // bars.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        internalInit();
    }

    /**
     * The label is built only from the button's current text, not from the item. The text is
     * lowercased and its first letter capitalised, so "START FREE TRIAL" becomes "Start free
     * trial".
     */
    protected void setSubscribeButtonText(SubscribeItem subscribeItem) {
        Button btnSubs = findViewById(R.id.btnSubscribe);
        String s = btnSubs.getText().toString().toLowerCase();
        StringBuilder sb = new StringBuilder(s);
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        btnSubs.setText(sb);
    }

    @Override
    public void onBackPressed() {
        // Mirrors the close button: with KEY_PREM_SHOWMAIN the main screen is started before the
        // default back handling runs. No analytics event is logged on this path.
        if (getIntent() != null && getIntent().hasExtra("KEY_PREM_SHOWMAIN")) {
            Intent mainIntent = new Intent(this, SOVPNConMainActivity.class);
            startActivity(mainIntent);
        }
        super.onBackPressed();
    }
}
