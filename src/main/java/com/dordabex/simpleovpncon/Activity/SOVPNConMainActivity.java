/*
 * Runs the main screen of an OpenVPN client: it loads a server list, picks the current server, and
 * starts or stops a tunnel when the user taps the connect button. On start, a worker thread fills
 * an asset config template with the chosen server's host and port, stores it as a profile in
 * ProfileManager, and hands the profile to LaunchVPN on the UI thread. Between onResume and
 * onPause the activity listens to VpnStatus, and the state and byte-count callbacks drive the
 * button, status text, speed meter and connection timer. The shared App.isStart flag records
 * whether a connection is wanted or running, and mConnecttime holds the moment it connected (0
 * when not connected). For users without a purchase, interstitial ads appear on connect, on return
 * from background, and on disconnect after a long enough session.
 */
package com.dordabex.simpleovpncon.Activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OneSignal;
import com.dordabex.simpleovpncon.R;
import com.dordabex.simpleovpncon.Unit.ADSUnit;
import com.dordabex.simpleovpncon.ads.ConsentUtils;
import com.dordabex.simpleovpncon.dialog.ExitDialog;
import com.dordabex.simpleovpncon.dialog.RatingDialog;
import com.dordabex.simpleovpncon.sbp.PurchaseUtils;
import com.dordabex.simpleovpncon.service.BckgNotifyWorker;
import com.dordabex.simpleovpncon.service.NotificationService;
import com.dordabex.simpleovpncon.stats.OneSignalStats;
import com.dordabex.simpleovpncon.utils.Constants;
import com.dordabex.simpleovpncon.utils.PreferenceUtils;
import com.dordabex.simpleovpncon.utils.ProxyListUtils;
import com.dordabex.simpleovpncon.utils.Utils;
import com.dordabex.simpleovpncon.view.MainButtonUtils;
import com.dordabex.simpleovpncon.vpndata.VPNDataFetcher;
import com.dordabex.simpleovpncon.vpndata.VPNDataItem;
import com.dordabex.simpleovpncon.vpndata.VPNDataListFetcherResponse;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.App;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Receives VpnStatus byte-count and state callbacks; the listeners are added in onResume and
 * removed in both onPause and onStop, so the UI only updates while the activity is in the
 * foreground.
 */
public class SOVPNConMainActivity extends AppCompatActivity
        implements VpnStatus.ByteCountListener, VpnStatus.StateListener {

    // Request codes
    private static final int REQUEST_CODE_NOTIFY = 111;

    // region private members
    private static final String LOG_TAG = SOVPNConMainActivity.class.getSimpleName();
    /**
     * Bundle keys written by onSaveInstanceState and read back by restorePreviousInstance; each
     * pair must use the same key.
     */
    private static final String SIK_CURRENT_VPN = "SIK_CURRENT_VPN";
    private static final String SIK_VPN_LIST = "SIK_VPN_LIST";
    private static final String SIK_VPN_CONNECTED_TIME = "SIK_VPN_CONNECTED_TIME";

    private LinearLayout layoutSpeedMeterUpload;
    private LinearLayout layoutSpeedMeterDownload;
    private TextView textUpload;
    private TextView textDownload;
    private LinearLayout layoutTimeConnected;
    private TextView textConnectedTime;
    private TextView textStatus;
    private RelativeLayout btnConnect;
    private ImageButton btnMenu;
    private ImageButton btnShare;
    private RelativeLayout vpnChooser;
    private Button btnGetIP;

    /**
     * Set to false in onCreate and to true once restoreAndSetUI has refilled the fields from a
     * Bundle.
     */
    private boolean instanceRestored = false;

    /**
     * onCreate seeds this with a placeholder whose file name is empty. initVPNProfiles relies on
     * that empty name to tell that no saved choice has been matched yet. It is replaced by a fetch
     * result, a chooser result, a restored Bundle or onNewIntent.
     */
    private VPNDataItem currentVPNItem;
    private ArrayList<VPNDataItem> vpnList;

    /**
     * Wall-clock milliseconds at which the connection came up, or 0 when not connected.
     * changeStateButton sets it only while it is 0 and clears it on disconnect. updateByteCount
     * and stopVPN read it.
     */
    private long mConnecttime = 0;
    /**
     * Holds at most one loaded interstitial; null while a load is pending or after a load failed.
     */
    private InterstitialAd mInterstitialAd = null;
    protected RatingDialog ratingDialog = null;

    /**
     * Logo easter egg: each tap restarts a 15000 ms reset timer, and the count must exceed 10 (the
     * 11th quick tap) to open the log screen.
     */
    private final int LOGO_CLICKED_MAX = 10;
    private final int LOGO_CLICKED_WAIT = 15000;

    private int logoClicked = 0;
    /**
     * Created during construction, so it posts to the looper of the thread that built the
     * activity; it only carries the logo-counter reset runnable.
     */
    private final Handler logWaitingHandler = new Handler();

    // endregion

    // region ad block methods

    protected void initInterAd_ADMOB() {
        // Loading is asynchronous. mInterstitialAd is filled only in the callback, so a show
        // request made before the load completes finds null and just starts another load.
        Log.d(LOG_TAG, "initInterAd_ADMOB");

        InterstitialAd.load(this, getString(R.string.interstitial_ad_unit_id),
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i("onAdFailedToLoad", loadAdError.getMessage());
                        mInterstitialAd = null;
                    }
                });


    }

    protected void showInter_ADMOB() {
        Log.d(LOG_TAG, "showInter_ADMOB");

        // Purchasers never see an interstitial and never trigger a load from here.
        if (PurchaseUtils.isAlreadyPurchasedSP(this)) {
            Log.d(LOG_TAG, "showInter_ADMOB PurchaseUtils.isAlreadyPurchasedSP(this)");
            return;
        }

        // A shown interstitial is single-use in the Google Mobile Ads SDK, so a fresh load starts
        // right after show() to have one ready for the next trigger.
        if (mInterstitialAd != null) {
            Log.d(LOG_TAG, "showInter_ADMOB mInterstitialAd.isLoaded()");
            mInterstitialAd.show(this);
            initInterAd_ADMOB();
        } else {
            Log.d(LOG_TAG, "showInter_ADMOB not mInterstitialAd.isLoaded()");
            initInterAd_ADMOB();
        }
    }

    // endregion ad block methods

    // region base activity methods

    @Override
    protected void onStop() {
        // The notification target is reset in every lifecycle callback, so notifications from the
        // VPN service open this activity.
        OpenVPNService.setNotificationActivityClass(SOVPNConMainActivity.class);
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);

        // Only when no connection is wanted or running is NotificationService started, with a
        // reminder text and the isClose extra.
        if (!App.isStart.get()) {
            Intent intent = new Intent(getApplicationContext(), NotificationService.class);
            intent.putExtra("notifyText", "SampleVPN is off. Connect to unblock favorite sites.");
            intent.putExtra("isClose", true);
            getApplicationContext().startService(intent);
        }

        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The intent is ignored while a connection is wanted or running, so the selected server
        // cannot change under an active tunnel.
        if (intent == null) return;
        if (App.isStart.get()) return;

        if (intent.hasExtra("only_purchased")) {
            // user trying to access vip features
            try {
                // If the list holds no VIP item this returns null; setVPNItemUI then does nothing
                // and currentVPNItem stays null.
                currentVPNItem = getFirstVipVPN();
                setVPNItemUI(currentVPNItem);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // initBanner runs again so the banner hides if a purchase is now recorded.
            initBanner();

            // clear handled intent
            setIntent(null);
        }
    }

    @Override
    protected void onResume() {
        OpenVPNService.setNotificationActivityClass(SOVPNConMainActivity.class);
        super.onResume();

        initFCMData();
        logoClicked = 0;

        // The background flag is cleared before the listeners are added back, reversing what
        // onPause did.
        VpnStatus.setIsBckg(false);
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);

        // The return ad needs ADSUnit to report that enough time has passed and needs onPause to
        // have stored a positive pause time.
        if (ADSUnit.isTimeToShowAD() && ADSUnit.onPauseTime > 0) {
            // reopened and 15 seconds passed after last pause
            // show interstitial ad
            boolean showBackAd = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("RC_SHOWBACKAD", true);
            // RC_SHOWBACKAD defaults to true when the preference is missing. The ad is posted 500
            // ms later instead of being shown inside onResume itself.
            if (!PurchaseUtils.isAlreadyPurchasedSP(this) && showBackAd) {
                new Handler().postDelayed(() -> {
                    showInter_ADMOB();
                }, 500);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        OpenVPNService.setNotificationActivityClass(SOVPNConMainActivity.class);

        logoClicked = 0;
        // This timestamp feeds the return-ad check in onResume.
        ADSUnit.onPauseTime = System.currentTimeMillis();
        VpnStatus.setIsBckg(true);
        // The listeners are removed so VPN callbacks stop touching views while the activity is not
        // visible; onResume adds them again.
        VpnStatus.removeByteCountListener(this);
        VpnStatus.removeStateListener(this);
    }

    @Override
    public void onDestroy() {
        OpenVPNService.setNotificationActivityClass(SOVPNConMainActivity.class);
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(LOG_TAG, "onRestoreInstanceState");

        // The framework calls this only with a non-null Bundle, after onStart.
        restoreAndSetUI(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(LOG_TAG, "onSaveInstanceState");

        // Saves the same three values that restorePreviousInstance reads back under the SIK_*
        // keys.
        outState.putParcelable(SIK_CURRENT_VPN, currentVPNItem);
        outState.putParcelableArrayList(SIK_VPN_LIST, vpnList);
        outState.putLong(SIK_VPN_CONNECTED_TIME, mConnecttime);
    }

    /**
     * Falls back to a full list load when the Bundle lacks a usable item or list. For example, if
     * the saved item has an empty file name, or the saved list is null or empty, initVPNProfiles
     * runs and setVPNItemUI is skipped here.
     */
    protected void restoreAndSetUI(Bundle savedInstanceState) {
        // re-fill global variables
        restorePreviousInstance(savedInstanceState);
        instanceRestored = true;

        // check that currently all is ok
        if (currentVPNItem == null
                || TextUtils.isEmpty(currentVPNItem.getOVPNFileName())
                || vpnList == null
                || vpnList.size() == 0) {

            // save state not saved correctly. init using sp data
            initVPNProfiles();
            return;
        }

        // we restored previously saved state successfully
        setVPNItemUI(currentVPNItem);
    }

    @SuppressWarnings("unchecked")
    protected void restorePreviousInstance(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "restorePreviousInstance");

        // restore all data
        currentVPNItem = savedInstanceState.getParcelable(SIK_CURRENT_VPN);
        // Bundle returns null for a missing key, and restoreAndSetUI checks both fields before
        // using them. A missing connect time falls back to 0, which means not connected.
        vpnList = savedInstanceState.getParcelableArrayList(SIK_VPN_LIST);
        mConnecttime = savedInstanceState.getLong(SIK_VPN_CONNECTED_TIME, 0);
    }

    private boolean checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the notification request is handled. Index 0 is enough because showPermDialog asks
        // for exactly one permission.
        switch (requestCode) {
            case REQUEST_CODE_NOTIFY: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, shedule notify
                    sheduleNotify();
                }
            }
            break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // With justread true this only reads the stored count, caps it at 100 and reports it to
        // OneSignalStats; nothing is written.
        setConnectionsCount(true);

        int connectionsCount = getConnectionsCount();
        boolean isPurchased = PurchaseUtils.isAlreadyPurchasedSP(this);

        OneSignalStats.initUser(this, isPurchased, Locale.getDefault().getLanguage(), connectionsCount);

        // Runs 3 s later on the main looper. POST_NOTIFICATIONS is a runtime permission only from
        // API 33, so on older devices it counts as granted and scheduling goes ahead directly.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // check if sdk > 32
                boolean isPermGranted = true;
                if (Build.VERSION.SDK_INT >= 33) {
                    // check that we have POST_NOTIFICATIONS permission
                    isPermGranted = checkSelfPermission(SOVPNConMainActivity.this, Manifest.permission.POST_NOTIFICATIONS);
                }

                if (!isPermGranted) {
                    // trigger in-app message asking for push permission
                    try {
                        // Instead of asking directly, this sets an in-app message trigger, which
                        // OneSignal can match to show its own prompt.
                        OneSignal.getInAppMessages().addTrigger("push_triger", "1");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // shedule notify
                    sheduleNotify();
                }
            }
        }, 3000);
    }

    private void showPermDialog() {
        AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(this,
                R.style.MyRounded_MaterialComponents_MaterialAlertDialog);
        // The dialog views exist only once show() has inflated the custom layout, so the lookups
        // must come after it.
        AlertDialog alertDialog = alertDialogBuilder.setView(R.layout.permission_dialog).show();
        TextView btnYes = alertDialog.findViewById(R.id.btnYes);
        TextView btnNo = alertDialog.findViewById(R.id.btnNo);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer arrives in onRequestPermissionsResult under REQUEST_CODE_NOTIFY,
                // which schedules the notifications when the permission is granted.
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_NOTIFY);

                alertDialog.cancel();
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
    }

    // endregion base activity methods

    // region activity specific methods

    protected void openSubscribeActivity() {
        Intent intent = new Intent(this, SubscribeActivity.class);
        startActivity(intent);
    }

    protected void initBanner() {
        ImageView imageView = findViewById(R.id.ivBanner);

        // initBanner can run again from onNewIntent, so the purchase check also hides a banner
        // shown earlier.
        if (PurchaseUtils.isAlreadyPurchasedSP(this)) {
            // no need to show banner
            imageView.setVisibility(View.GONE);
            return;
        }

        // show banner matching the client's discount type
        long cl = PurchaseUtils.getPurchaseCL(this);
        // Picks the artwork from the stored value: 2 gives ic_banner_80, 1 gives ic_banner_50, and
        // any other value gives the default ic_banner.
        Drawable drawable = AppCompatResources.getDrawable(this,
                cl == 2L ? R.drawable.ic_banner_80 : cl == 1L ? R.drawable.ic_banner_50 : R.drawable.ic_banner);
        imageView.setImageDrawable(drawable);

        // add click listener
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open subscribe screen
                openSubscribeActivity();
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_sovpncon_main);

        // Edge-to-edge drawing puts content under the system bars, so the root view is padded by
        // the bar insets to keep controls clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        OpenVPNService.setNotificationActivityClass(SOVPNConMainActivity.class);

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log.d(LOG_TAG, "handleOnBackPressed");

                // ExitDialog.isNeedToShow chooses between showing the exit dialog and finishing at
                // once.
                if (ExitDialog.isNeedToShow) {
                    // open exit dialog screen (new dialog)
                    ExitDialog.show(SOVPNConMainActivity.this);
                } else {
                    // close application
                    finish();
                }
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);

        // The first-run event is logged once; the flag is cleared right after, whether or not it
        // was set.
        if (PreferenceUtils.isFirstRun(this)) {
            // first run for user
            // let's send event to firebase
            Bundle params = new Bundle();
            FirebaseAnalytics.getInstance(this).logEvent("first_run_main", params);
        }
        // once we are here it's not first run
        PreferenceUtils.setFirstRun(this, false);


        ADSUnit.currentState = 0;
        initBanner();
        // Non-purchasers get an interstitial preloaded at creation, so startVPN can show one on
        // the first connect.
        if (!PurchaseUtils.isAlreadyPurchasedSP(this)) {
            initInterAd_ADMOB();
        }

        layoutSpeedMeterUpload = findViewById(R.id.speedMeterLayoutUpload);
        layoutSpeedMeterDownload = findViewById(R.id.speedMeterLayoutDownload);
        textUpload = findViewById(R.id.textUpload);
        textDownload = findViewById(R.id.textDownload);
        layoutTimeConnected = findViewById(R.id.llTimeConnected);
        textConnectedTime = findViewById(R.id.textConnectedTime);
        textStatus = findViewById(R.id.textStatus);
        btnConnect = findViewById(R.id.buttonConnect);
        vpnChooser = findViewById(R.id.vpn_chooser);
        vpnChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVPNChooserActivity();
            }
        });

        btnMenu = findViewById(R.id.btnMenu);
        btnShare = findViewById(R.id.btnShare);

        instanceRestored = false;
        // The placeholder keeps the getOVPNFileName().isEmpty() checks in initVPNProfiles from
        // hitting null before a real server is chosen.
        currentVPNItem = new VPNDataItem("", "", "", 0, 0, false, false);

        // A non-null Bundle means the activity is being recreated, so the saved list and selection
        // are used and no new fetch runs unless they are incomplete.
        if (savedInstanceState != null) {
            // activity state must be restored
            // from previous state
            restoreAndSetUI(savedInstanceState);
        } else {
            // activity started from scratch
            // init from sp
            initVPNProfiles();
        }

        // The shared flag is reset on every creation; the next CONNECTED state from VpnStatus sets
        // it back to true.
        App.isStart.set(false);

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStopVPN();
            }
        });

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenuActivity();
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openShare();
            }
        });

        ImageView imageLogo = findViewById(R.id.imageLogo);
        imageLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoClicked++;
                // Clearing all pending callbacks first means only the latest tap's reset is
                // pending, so taps less than 15 s apart keep adding to the count.
                logWaitingHandler.removeCallbacksAndMessages(null);
                logWaitingHandler.postDelayed(runNullLogoClicked, LOGO_CLICKED_WAIT);

                // With LOGO_CLICKED_MAX 10, the 11th tap opens the log screen and the count starts
                // over.
                if (logoClicked > LOGO_CLICKED_MAX) {
                    logoClicked = 0;
                    showLogActivity();
                }
            }
        });

        // prepare and show consent to user
        ConsentUtils consentUtils = new ConsentUtils();
        consentUtils.prepareAndShowConsent(this);

        // initialize rating dialog
        ratingDialog = new RatingDialog(this, Constants.RATING_RUN_COUNT, "SOVPN");
        // Each creation counts as one run toward the threshold passed to the rating dialog.
        ratingDialog.increaseRunCount(this);

        // initFCMData is an empty hook in this class; it is called from both onCreate and
        // onResume.
        initFCMData();
    }

    final Runnable runNullLogoClicked = new Runnable() {
        @Override
        public void run() {
            logoClicked = 0;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    protected void openMenuActivity() {
        Intent intent = new Intent(this, MenuActivity.class);
        // The transition names must match the shared elements declared in the menu screen for the
        // scene animation to pair the views.
        Bundle optionsBundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this,
                    new Pair<View, String>(findViewById(R.id.btnMenu), "tr_btnMenu"),
                    new Pair<View, String>(findViewById(R.id.imageLogo), "tr_btnImageLogo")
                ).toBundle();
        ActivityCompat.startActivity(this, intent, optionsBundle);
    }

    protected void openVPNChooserActivity() {
        // A null list becomes empty, and the chooser opens only when there is at least one server
        // to show.
        if (vpnList == null) vpnList = new ArrayList<>();
        if (vpnList.size() <= 0) return;

        Intent intent = new Intent(this, VPNChooserActivity.class);
        intent.putParcelableArrayListExtra("extra:vpn_list", vpnList);
        intent.putExtra("extra:vpn_current", currentVPNItem);
        // The pick comes back through onActivityResult under RQ_CHOOSE_VPN.
        startActivityForResult(intent, Constants.RQ_CHOOSE_VPN);
    }

    /**
     * The candidate list always starts with fromHere, so it is never empty and nextInt never gets
     * 0. fromHere goes in without the VIP check; other servers join only if they share its country
     * code, have a different file name, and are not VIP for a non-purchaser. Example: fromHere de1
     * and list {de1, de2, de3 VIP, fr1} for a non-purchaser gives {de1, de2}, each picked with
     * odds 1/2.
     */
    protected VPNDataItem getRandomVPNForCountry(VPNDataItem fromHere) {
        ArrayList<VPNDataItem> vpnsForCountry = new ArrayList<>();
        vpnsForCountry.add(fromHere);

        boolean isPurchased = PurchaseUtils.isAlreadyPurchasedSP(this);
        String forcode = fromHere.getCountryCode();
        String fileName = fromHere.getOVPNFileName();

        if (vpnList != null) {
            // collect vpns filtered by filename here
            for (VPNDataItem i : vpnList) {
                // Skipping the same file name keeps fromHere from being counted twice.
                if (fileName.equals(i.getOVPNFileName())) continue;
                if (!isPurchased && i.isVIP()) continue;

                // filter by code
                String code = i.getCountryCode();
                if (forcode.equals(code)) {
                    vpnsForCountry.add(i);
                }
            }
        }

        Random random = new Random();
        return vpnsForCountry.get(random.nextInt(vpnsForCountry.size()));
    }

    /**
     * Returns the first VIP item in list order, or null when the list is null or holds none.
     */
    protected VPNDataItem getFirstVipVPN() {
        if (vpnList != null) {
            // find the first vip vpn
            for (VPNDataItem i : vpnList) {
                if (i.isVIP()) {
                    return i;
                }
            }
        }

        return null;
    }

    protected void rememberCurrentVPN(VPNDataItem fromHere) {
        // Only the item's hash is persisted under "extra:vpn_current". This preference key matches
        // the intent extra name, but the two are stored separately.
        String vpnHash = fromHere.getInternalHASH();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("extra:vpn_current", vpnHash);
        editor.apply();
    }

    protected String getSavedCurrentVPNHID() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns an empty string when no choice has been saved.
        return sp.getString("extra:vpn_current", "");
    }

    /**
     * A null item leaves the UI and the saved choice as they are. Every non-null item shown here
     * is also persisted, so the last one displayed becomes the remembered server.
     */
    protected void setVPNItemUI(VPNDataItem item) {
        if (item != null) {
            ImageView icon = findViewById(R.id.chooser_current_flag);
            TextView title = findViewById(R.id.chooser_current_title);

            String countryName = item.getCountryName();
            String countryCode = item.getCountryCode();
            // A Locale with an empty language and only a country code yields the country's name in
            // the device language; the list's own name is used only when the platform has none.
            Locale loc = new Locale("", countryCode);
            if (!TextUtils.isEmpty(loc.getDisplayCountry())) {
                countryName = loc.getDisplayName();
            }

            icon.setImageResource(item.getCountryFlag());
            title.setText(countryName);

            rememberCurrentVPN(item);
        }
    }

    protected void processResultFromVPNChooser(Intent data) {
        if (data == null) return;

        if (data.hasExtra("extra:vpn_current")) {
            currentVPNItem = data.getParcelableExtra("extra:vpn_current");
            setVPNItemUI(currentVPNItem);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful chooser results that carry data are handled here; everything else goes
        // to the superclass.
        if (requestCode == Constants.RQ_CHOOSE_VPN && resultCode == RESULT_OK && data != null) {
            // vpn selected in chooser
            processResultFromVPNChooser(data);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showLogActivity() {
        Intent logIntent = new Intent(this, LogActivity.class);
        startActivity(logIntent);
    }

    private void openShare() {
        Utils.openShare(this);
    }

    private boolean isServiceEnabled() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // IC_SERVICE_ENABLE counts as true when the preference is unset.
        return sp.getBoolean("IC_SERVICE_ENABLE", true);
    }

    protected void showInfoDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(this,
                R.style.MyRounded_MaterialComponents_MaterialAlertDialog);
        // The views are looked up after show(), once the custom layout has been inflated.
        AlertDialog alertDialog = alertDialogBuilder.setView(R.layout.info_dialog).show();
        TextView btnOk = alertDialog.findViewById(R.id.btnOk);
        TextView infoText = alertDialog.findViewById(R.id.infoText);

        infoText.setText(message);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
    }

    protected void startStopVPN() {
        // The flag turns true before the asynchronous start, so a second tap takes the stop branch
        // even before the tunnel is up. The start animation runs until changeStateButton stops it.
        if (!App.isStart.get()) {
            // if at this time vpn is not started
            // start vpn
            App.isStart.set(true);
            animateBtnConnect();

            startVPN();
        } else {
            // if at this time vpn is started
            // stop vpn
            stopVPN();
            App.isStart.set(false);
        }
    }

    /**
     * Blocking network call; Android throws NetworkOnMainThreadException if this runs on the main
     * thread. Connect and read each time out after 10 s. All response lines are joined without
     * separators.
     */
    String getMyOwnIP() throws UnknownHostException, IOException, RemoteException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        URL url = new URL("https://api.ipify.org");

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        InputStream inputStream = connection.getInputStream();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        // get the response from URL
        String str = "";
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            str += line;
        }

        return str;
    }

    @Override
    public void finish() {
        super.finish();
    }

    // public methods

    public String readTextFile() {
        // Copies the raw vlist resource into memory in 1024-byte chunks. toString() decodes it
        // with the platform default charset. On an IOException, whatever was read so far is
        // returned and the error goes to Crashlytics.
        InputStream inputStream = getResources().openRawResource(R.raw.vlist);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        byte buf[] = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return outputStream.toString();
    }

    /**
     * The list text comes from the RC_VPN_LIST_NEW preference, or from the raw resource when that
     * preference is empty. In the callback, a server is eligible only if it has a file name, is
     * not VIP unless purchased, and is not hidden unless hidden servers are shown. The first pass
     * picks the eligible server whose hash matches the saved choice. If that leaves the
     * placeholder's empty file name, the second pass takes the first eligible server with a file
     * name; both inner branches make the same assignment.
     */
    protected void initVPNProfiles() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String vlist = sp.getString("RC_VPN_LIST_NEW", "");
        if (TextUtils.isEmpty(vlist)) {
            // fall back to the list from resources
            vlist = readTextFile();
        }

        VPNDataFetcher f = new VPNDataFetcher();
        f.setContext(this);
        if (!TextUtils.isEmpty(vlist)) {
            f.setFbVPNList(vlist);
        }

        f.setOnFetchVPNs(new VPNDataListFetcherResponse() {
            @Override
            public void onFetchVPNs(ArrayList<VPNDataItem> fetchedList) {
                vpnList = fetchedList;

                // Hidden servers are shown if the user setting allows it or if a purchase is
                // recorded.
                boolean showHidden = ProxyListUtils.isShowHidden(SOVPNConMainActivity.this)
                        || PurchaseUtils.isAlreadyPurchasedSP(SOVPNConMainActivity.this);
                String vpncur = getSavedCurrentVPNHID();
                for (VPNDataItem item : vpnList) {
                    if (item.getOVPNFileName().isEmpty()) continue;
                    if (item.isVIP() && !PurchaseUtils.isAlreadyPurchasedSP(SOVPNConMainActivity.this)) continue;
                    if (!showHidden && item.isHidden()) continue;

                    if (TextUtils.equals(vpncur, item.getInternalHASH())) {
                        currentVPNItem = item;
                        setVPNItemUI(currentVPNItem);
                        break;
                    }
                }

                // An empty file name here means the first pass matched nothing and currentVPNItem
                // is still the placeholder from onCreate.
                if (currentVPNItem.getOVPNFileName().isEmpty()
                        && !vpnList.isEmpty()) {
                    for (VPNDataItem item : vpnList) {

                        if (!item.isVIP()
                                || PurchaseUtils.isAlreadyPurchasedSP(SOVPNConMainActivity.this)) {
                            if (showHidden || !item.isHidden()) {
                                if (item.isVIP() //vip
                                        && PurchaseUtils.isAlreadyPurchasedSP(SOVPNConMainActivity.this) //purchased
                                        && !item.getOVPNFileName().equals("")) {
                                    currentVPNItem = item;
                                    setVPNItemUI(currentVPNItem);
                                    break;
                                } else if (!item.getOVPNFileName().equals("")) {
                                    currentVPNItem = item;
                                    setVPNItemUI(currentVPNItem);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        });

        // The callback set above receives the fetched list.
        f.execute("https://samplevpn.example/samplevpn/gvpn_ex.php?getvpndata=1");
    }

    protected BufferedReader loadVPNConfig(Context context, String address, int port) {
        AssetManager am = context.getAssets();
        BufferedReader reader = null;
        try {
            // read the whole template vpn config file
            BufferedReader templateReader = new BufferedReader(
                    new InputStreamReader(am.open("bdva.txt")));

            // replace tags with server address and port
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = templateReader.readLine()) != null) {
                String l = line.replace("{server_addr}", address)
                        .replace("{server_port}", "" + port);
                builder.append(l + "\n");
            }
            templateReader.close();

            // output our new config to new buffered reader
            StringReader stringReader = new StringReader(builder.toString());
            reader = new BufferedReader(stringReader);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return reader;
    }

    /**
     * Synchronized on the activity so concurrent createConfig threads add and save profiles one at
     * a time. An older profile of the same name is removed first, so a lookup by name finds this
     * one. The profile is added, saved, and the profile list saved, in that order.
     */
    public synchronized void addProfileConfig(String name, BufferedReader config) {
        try {
            ConfigParser cp = new ConfigParser();
            cp.parseConfig(config);
            VpnProfile vp = cp.convertProfile();
            vp.mName = name;

            ProfileManager pm = ProfileManager.getInstance(this);
            VpnProfile old = pm.getProfileByName(name);
            if (old != null) pm.removeProfile(this, old);
            pm.addProfile(vp);
            pm.saveProfile(this, vp);
            pm.saveProfileList(this);
        } catch (ConfigParser.ConfigParseError | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * OnDone is called on the UI thread after the profile has been added and saved.
     */
    public interface ConfigCreateEvents {
        void OnDone(VPNDataItem vpnItem);
    }

    /**
     * File and profile work runs on a new thread, and both outcomes return to the UI thread. On
     * success events.OnDone runs, and a null events is allowed. On failure App.isStart and the
     * button are reset.
     */
    void createConfig(VPNDataItem vpnItem, ConfigCreateEvents events) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String serverAddr = vpnItem.getServerHost();
                    // A non-numeric port throws here. The catch below then sets the button back
                    // to stopped, and OnDone is not called.
                    int serverPort = Integer.parseInt(vpnItem.getServerPort());
                    BufferedReader config = loadVPNConfig(SOVPNConMainActivity.this, serverAddr, serverPort);

                    String name = vpnItem.getOVPNFileName();
                    addProfileConfig(name, config);

                    if (events != null) runOnUiThread(() -> events.OnDone(vpnItem));
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        App.isStart.set(false);
                        changeStateButton(false);
                    });
                }
            }
        }).start();
    }

    void startVPN() {
        // For non-purchasers the interstitial is shown before the connection attempt, and the ad
        // and the tunnel start proceed side by side.
        if (!PurchaseUtils.isAlreadyPurchasedSP(this)) {
            // not subscribed user and not in premium mode
            // show interstitial first
            showInter_ADMOB();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SOVPNConMainActivity.this);
        boolean allowAll = sp.getBoolean("sp_allow_all_apps", true);
        // App-filter preferences are read here on the UI thread and captured by the callback.
        // allowAll defaults to true, and the app set defaults to empty.
        Set<String> allowedApps = sp.getStringSet("sp_allow_selected_apps", new HashSet<String>());

        // The catch covers only synchronous failures, such as from getRandomVPNForCountry or
        // starting the thread. Failures inside the worker thread are handled in createConfig.
        try {
            createConfig(getRandomVPNForCountry(currentVPNItem), new ConfigCreateEvents() {
                @Override
                public void OnDone(VPNDataItem vpnItem) {
                    ProfileManager pm = ProfileManager.getInstance(SOVPNConMainActivity.this);
                    VpnProfile vpnProfile = pm.getProfileByName(vpnItem.getOVPNFileName());
                    // With no profile under that name, the attempt is abandoned and the flag and
                    // button are reset.
                    if (vpnProfile == null) {
                        App.isStart.set(false);
                        changeStateButton(false);
                        Toast.makeText(getApplicationContext(), "VPN profiles is loading.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The saved selection replaces the profile's app set only when filtering is on
                    // and at least one app is selected. An empty selection leaves the parsed
                    // profile's app settings as they are.
                    if (!allowAll) {
                        if (!allowedApps.isEmpty()) {
                            vpnProfile.mAllowedAppsVpnAreDisallowed = false;
                            vpnProfile.mAllowedAppsVpn.clear();
                            vpnProfile.mAllowedAppsVpn.addAll(allowedApps);
                        }
                    }

                    SOVPNConMainActivity.this.startVPNConnection(vpnProfile);
                }
            });
        } catch (Exception e) {
            App.isStart.set(false);
            changeStateButton(false);
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
    }

    /**
     * The disconnect ad needs a recorded connect time more than 15 s old. For example, a connect
     * time of T and a current time of T+20000 gives 20000 > 15000, so the ad shows 500 ms later; a
     * connect time of 0 skips it. This check must read mConnecttime before
     * changeStateButton(false) clears it.
     */
    void stopVPN() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - mConnecttime > 15 * 1000 && mConnecttime > 0) {
            // interstitial must be shown for user
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // show_disconnect_ad counts as true when the preference is unset.
            boolean showDisconnectAd = sp.getBoolean("show_disconnect_ad", true);
            if (!PurchaseUtils.isAlreadyPurchasedSP(this) && showDisconnectAd) {
                new Handler().postDelayed(() -> {
                    showInter_ADMOB();
                }, 500);
            }
        }

        stopVPNConnection();
        changeStateButton(false);
    }

    /**
     * The profile is passed by UUID string, so it must already be stored in ProfileManager, as
     * createConfig ensures.
     */
    public void startVPNConnection(VpnProfile vpnProfile) {
        Intent intent = new Intent(getApplicationContext(), LaunchVPN.class);
        intent.putExtra(LaunchVPN.EXTRA_KEY, vpnProfile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Marks the connected profile as disconnected and binds to OpenVPNService with the
     * START_SERVICE action. Once bound, it asks the service to stop through its internal
     * interface. BIND_AUTO_CREATE creates the service if it is not running.
     */
    public void stopVPNConnection() {
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        Intent intent = new Intent(SOVPNConMainActivity.this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IOpenVPNServiceInternal mService = IOpenVPNServiceInternal.Stub.asInterface(service);
                if (mService != null) {
                    try {
                        mService.stopVPN(false);
                    } catch (RemoteException e) {
                        VpnStatus.logException(e);
                    }
                }
                // Unbinding inside the callback makes each bind a one-shot: one stop request, then
                // release.
                SOVPNConMainActivity.this.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(LOG_TAG, "onServiceDisconnected = " + name);
            }
        }, BIND_AUTO_CREATE);
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        // VpnStatus calls this off the UI thread, so all view updates are posted with
        // runOnUiThread.
        runOnUiThread(() -> {
            // The shown figures are half of the per-interval byte deltas; for example, diffIn 2048
            // displays as 1024 bytes.
            long inBytes = diffIn / 2;
            long outBytes = diffOut / 2;
            textDownload.setText(String.format("\u2193 %s", OpenVPNService.humanReadableByteCount(inBytes, true, getResources())));
            textUpload.setText(String.format("\u2191 %s", OpenVPNService.humanReadableByteCount(outBytes, true, getResources())));

            // The timer derives h:m:s from elapsed milliseconds. For example, 3725000 ms gives 1
            // hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, shown as "01:02:05". Hours
            // never wrap, so 100 hours shows three digits.
            if (mConnecttime > 0) {
                // convert MILLI seconds to hh:mm:ss
                long conTime = System.currentTimeMillis() - mConnecttime;
                String sconTime = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(conTime),
                        TimeUnit.MILLISECONDS.toMinutes(conTime)
                                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(conTime)),
                        TimeUnit.MILLISECONDS.toSeconds(conTime)
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(conTime)));

                textConnectedTime.setText(sconTime);
            } else {
                textConnectedTime.setText("");
            }
        });
    }

    /**
     * Returns the stored count without the cap of 100 applied in setConnectionsCount.
     */
    private int getConnectionsCount() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getInt("con_cnt", 0);
    }

    /**
     * With justread false the stored count goes up by one and is saved. Only the reported value is
     * capped: a stored 100 becomes 101 on disk while OneSignalStats receives 100. The capped value
     * is returned.
     */
    private int setConnectionsCount(boolean justread) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int cnt = sp.getInt("con_cnt", 0);

        if (!justread) {
            sp.edit().putInt("con_cnt", ++cnt).apply();
        }

        if (cnt > 100) cnt = 100;
        OneSignalStats.setUserConnectionsCount(cnt);

        return cnt;
    }

    /**
     * Called on every CONNECTED state, so each such callback adds one to the stored connection
     * count.
     */
    private void setConnected() {
        setConnectionsCount(false);
        changeStateButton(true);

        // show feedback dialog if needed
        if (!ratingDialog.isShown() && ratingDialog.isNeedToShow(this)) {
            ratingDialog.show(this);
        }
    }

    protected void animateBtnConnect() {
        ImageView imageGradient = findViewById(R.id.mainBtnGradient);

        int colorStart = ContextCompat.getColor(this, R.color.mainBtnDisColorStart);
        int colorEnd = ContextCompat.getColor(this, R.color.mainBtnDisColorEnd);

        MainButtonUtils.runAnimation(this, imageGradient, colorStart, colorEnd);
    }

    void changeStateButton(Boolean enabled) {
        // Any running connect animation stops first, so the static gradient set below is not
        // overwritten.
        MainButtonUtils.stopAnimation();

        ImageView imageGradient = findViewById(R.id.mainBtnGradient);
        ImageView imageIco = findViewById(R.id.mainBtnIco);
        TextView btnText = findViewById(R.id.btnMainText);

        if (enabled) {
            // Setting the time only while it is 0 keeps repeated CONNECTED callbacks from
            // restarting the timer.
            if (mConnecttime == 0) mConnecttime = System.currentTimeMillis();
            imageGradient.setBackground(MainButtonUtils.getGradientDrawable(
                    ContextCompat.getColor(this, R.color.mainBtnEnColorStart),
                    ContextCompat.getColor(this, R.color.mainBtnEnColorEnd)));
            imageIco.setImageResource(R.drawable.ic_main_btn_en);
            btnText.setText(getString(R.string.btnstop));

            textStatus.setText(R.string.connected);
            textStatus.setTextColor(ContextCompat.getColor(this, R.color.mainBtnEnColorStart));

            // show speed meter
            showLayoutSpeedMeter();

            // show time connected
            showLayoutTimeConnected();
        } else {
            // Clearing the time blanks the timer text in updateByteCount and stops stopVPN's 15 s
            // ad check from firing on a later stop.
            mConnecttime = 0;
            imageGradient.setBackground(MainButtonUtils.getGradientDrawable(
                    ContextCompat.getColor(this, R.color.mainBtnDisColorStart),
                    ContextCompat.getColor(this, R.color.mainBtnDisColorEnd)));
            imageIco.setImageResource(R.drawable.ic_main_btn_dis);
            btnText.setText(getString(R.string.btnstart));

            textStatus.setText(R.string.notconnected);
            textStatus.setTextColor(ContextCompat.getColor(this, R.color.textColorPurple));

            // hide speed meter
            hideLayoutSpeedMeter();

            // hide time connected
            hideLayoutTimeConnected();
        }
    }

    protected void showLayoutSpeedMeter() {
        layoutSpeedMeterUpload.setVisibility(View.VISIBLE);
        layoutSpeedMeterDownload.setVisibility(View.VISIBLE);
    }

    protected void hideLayoutSpeedMeter() {
        // INVISIBLE keeps the layout space, so surrounding views do not shift when the meters
        // appear.
        layoutSpeedMeterUpload.setVisibility(View.INVISIBLE);
        layoutSpeedMeterDownload.setVisibility(View.INVISIBLE);
    }

    protected void showLayoutTimeConnected() {
        layoutTimeConnected.setVisibility(View.VISIBLE);
    }

    protected void hideLayoutTimeConnected() {
        layoutTimeConnected.setVisibility(View.INVISIBLE);
    }

    // endregion methods

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        // Commas in the log message become spaces. Except for NOPROCESS, every state updates the
        // status text. An empty message falls back to the localized state name, or to the raw
        // state string when none exists; for example, state "WAIT" with an empty log message shows
        // the localized text for WAIT if one is defined.
        runOnUiThread(() -> {
            String message = logmessage.replace(",", " ").trim();
            if (!state.equals("NOPROCESS")) {
                if (message.equals("")) {
                    int localized = VpnStatus.getLocalizedState(state);
                    if (localized != R.string.unknown_state) { // if have a localized string
                        message = getString(localized);
                    } else {
                        message = state; // no localized string, show raw state
                    }
                }

                textStatus.setText(message);
                textStatus.setTextColor(ContextCompat.getColor(SOVPNConMainActivity.this, R.color.textColorPurple));
            }

            // CONNECTED marks the connection as running and records it. Every other state hides
            // the speed meter, and that includes the states that follow while the connection is
            // being set up or torn down.
            if (state.equals("CONNECTED")) {
                App.isStart.set(true);
                setConnected();
                showLayoutSpeedMeter();
            } else {
                hideLayoutSpeedMeter();
            }

            // An authentication failure shows a toast and resets the button. It does not clear
            // App.isStart.
            if (state.equals("AUTH_FAILED")) {
                Toast.makeText(getApplicationContext(), "Wrong Username or Password!", Toast.LENGTH_SHORT).show();
                changeStateButton(false);
            }
        });
    }

    /**
     * Required by VpnStatus.StateListener; nothing is done with the UUID here.
     */
    @Override
    public void setConnectedVPN(String uuid) {
    }

    /**
     * Empty hook called from onCreate and onResume; a subclass can override it.
     */
    protected void initFCMData() {}

    /**
     * Called from onStart when the notification permission is held and from
     * onRequestPermissionsResult when it is granted; BckgNotifyWorker does the scheduling.
     */
    protected void sheduleNotify() {
        BckgNotifyWorker.sheduleAll(this);
    }
}
