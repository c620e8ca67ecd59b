/*
 * Holds the application-wide setup for a VPN client: onCreate does the work every process needs,
 * and initApp, which onCreate does not call, runs the heavier startup. onCreate gives non-main
 * processes their own WebView data directory, tells the OpenVPN service which activity its
 * notification opens, and registers lifecycle callbacks that hide the navigation bar over
 * full-screen ads. initApp starts push stats and billing listeners, starts AdMob on a worker
 * thread, and counts runs in the default SharedPreferences. Once AdMob is ready, one
 * medium-rectangle banner is preloaded into mediumRectAdView, and loadMediumRectAdView later moves
 * it into a screen's container. Remote Config values are copied into SharedPreferences under the
 * same keys, so other code can read them without Firebase.
 */
package com.dordabex.simpleovpncon;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.dordabex.simpleovpncon.Activity.SOVPNConMainActivity;
import com.dordabex.simpleovpncon.ads.InstallReffersLogic;
import com.dordabex.simpleovpncon.sbp.BPManager;
import com.dordabex.simpleovpncon.stats.OneSignalStats;

import de.blinkt.openvpn.core.OpenVPNService;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {

    /**
     * Reset to false on every initApp call, then set true only when the run counter is 1 or no
     * first-run timestamp is stored, so it is meaningful only after initApp has run.
     */
    public static boolean isFirstRun = false;
    private static final String TAG = "App";
    /**
     * Stays null until AdMob initialization completes, so loadMediumRectAdView adds nothing before
     * then.
     */
    private AdView mediumRectAdView = null;
    /**
     * Only onActivityPreCreated does any work, and it runs before the activity's own onCreate.
     */
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
            Log.d(TAG, "onActivityPreCreated");
            // The navigation bar is hidden only on API 35 and later, and only for the ad SDK's
            // AdActivity; the null check skips windows that have no insets controller yet.
            if (Build.VERSION.SDK_INT >= 35) {
                if (activity instanceof AdActivity) {
                    // Hide the navigation bar over full-screen ads
                    View decorView = activity.getWindow().getDecorView();
                    if (decorView.getWindowInsetsController() != null) {
                        decorView.getWindowInsetsController().hide(WindowInsets.Type.navigationBars());
                    }
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    /**
     * Equals the application id from BuildConfig.
     */
    public static String CAS_ID = BuildConfig.APPLICATION_ID;

    public App() {
        super();
    }

    /**
     * Loading starts here rather than when a screen needs the ad, so the view can be shown already
     * filled; each call replaces the previous instance.
     */
    protected void preloadMediumRectAdView() {
        String bannerAdID = getString(R.string.banner_ad_unit_id);
        mediumRectAdView = new AdView(this);
        mediumRectAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        mediumRectAdView.setAdUnitId(bannerAdID);
        AdRequest adRequest = new AdRequest.Builder().build();
        mediumRectAdView.loadAd(adRequest);
    }

    /**
     * A View may have only one parent and addView throws if it already has one, so the shared
     * preloaded banner is detached from its previous screen before being added to the new
     * container.
     */
    public void loadMediumRectAdView(LinearLayout adContainerView) {
        if (mediumRectAdView != null && mediumRectAdView.getParent() != null) {
            ((ViewGroup) mediumRectAdView.getParent()).removeView(mediumRectAdView);
        }
        if (mediumRectAdView != null) {
            adContainerView.addView(mediumRectAdView);
        }
    }

    protected void sendFBEvents(String eventName) {
        Bundle params = new Bundle();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent(eventName, params);
    }

    /**
     * The key includes the version code, for example "app_rc_337", so the count restarts after an
     * update. The events fire once per version, when the count reaches 2 and 3, and the count
     * follows initApp calls rather than process starts.
     */
    protected void checkOpenCount() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int appOpenCount = sharedPreferences.getInt("app_rc_" + BuildConfig.VERSION_CODE, 0);
        appOpenCount += 1;
        sharedPreferences.edit().putInt("app_rc_" + BuildConfig.VERSION_CODE, appOpenCount).apply();
        if (appOpenCount == 2) {
            sendFBEvents("second_open");
        }
        if (appOpenCount == 3) {
            sendFBEvents("third_open");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Secondary processes need their own WebView data directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On Android P and later, two processes of one app may not share a WebView data
            // directory, so any process whose name differs from the package gets a suffix.
            String processName = getProcessName();
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        // Sets the activity that the OpenVPN service's notification opens.
        OpenVPNService.setNotificationActivityClass(SOVPNConMainActivity.class);
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        initCAS();
    }

    protected void initUnityAds() {
        return;
    }

    protected void initCAS() {
        return;
    }

    protected void initAppMetrica() {
        return;
    }

    protected void initOneSignal() {
        OneSignalStats.init(this);
    }

    /**
     * Other code must call this after onCreate. AdMob starts on a new thread so
     * MobileAds.initialize does not block the caller, while billing listeners are registered
     * synchronously first.
     */
    public void initApp() {

        initOneSignal();

        initBP();

        new Thread(new Runnable() {
            @Override
            public void run() {
                initADMob();
            }
        }).start();
        initUnityAds();

        InstallReffersLogic.checkIR(getApplicationContext());

        // FirebaseRemoteConfig.getInstance fails when no default Firebase app exists, so Remote
        // Config is skipped in that case.
        if (!FirebaseApp.getApps(this).isEmpty()) {
            initRemoteConfig(this);
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The counter and the timestamps are written through a single editor and committed
        // together by one apply.
        int dsruncount = sharedPreferences.getInt("dsruncount", 0) + 1;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("dsruncount", dsruncount);

        isFirstRun = false;
        long lRun = sharedPreferences.getLong("firsttimerun", 0);
        // A run counts as first when the counter is 1, or when the counter is higher but
        // "firsttimerun" was never saved. Both "firsttimerun" and "paywalltimer" then get the same
        // current time, so the paywall timer starts at first launch.
        if (!(dsruncount > 1) || lRun == 0) {
            isFirstRun = true;
            long tml = System.currentTimeMillis();
            editor.putLong("firsttimerun", tml);
            editor.putLong("paywalltimer", tml);
        }

        editor.apply();

        checkOpenCount();

        initAppMetrica();
    }

    /**
     * The test device list must be set before initialize so that requests from those devices are
     * served test ads.
     */
    protected void initADMob() {

        List<String> deviceIds = new ArrayList<>();
        deviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        deviceIds.add("1587197A733F74D3A2BE907156B08EBF");
        deviceIds.add("2454A8DA8AF0CA88A926C1F36DA21DA8");
        deviceIds.add("BAAB4CF5347B4ABBE80C9CBD6C45DDDB");
        deviceIds.add("B3032DD2181918E64BCC627E0F2C68D8");
        RequestConfiguration configuration =
            new RequestConfiguration.Builder().setTestDeviceIds(deviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        // The completion callback is the only place that creates the preloaded banner.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                preloadMediumRectAdView();
            }
        });
    }

    /**
     * The billing singleton is built from the application context. One listener logs the
     * initialization result and error message; the end listener passes the initialized flag to
     * OneSignalStats.setUserType.
     */
    protected void initBP() {
        BPManager bpManager = BPManager.getInstance(getApplicationContext());

        bpManager.addInitializationListener(new BPManager.InitializationListener() {
            @Override
            public void onBillingInitialized(boolean isInitialized, int errorCode, Throwable error) {
                String errorStr = "";
                // A null Throwable leaves the logged error text empty.
                if (error != null) {
                    errorStr = error.getMessage();
                }
                Log.d(TAG, "App onBillingInitialized isInitialized=" + isInitialized + " errorCode=" + errorCode + " error=" + errorStr);
            }
        });

        bpManager.addInitializationEndListener(isInitialized -> {
            OneSignalStats.setUserType(isInitialized);
        });

    }

    private boolean isMainProcess() {
        final String currentProcessName = getCurrentProcessName();
        return getPackageName().equals(currentProcessName);
    }

    private String getCurrentProcessName() {
        try {
            final int pid = android.os.Process.myPid();
            final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With a 3600-second minimum interval, fetchAndActivate within an hour of the last fetch
     * serves cached values instead of contacting the server, and each fetch gives up after 30
     * seconds.
     */
    protected void initRemoteConfig(final Context context) {
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .setFetchTimeoutInSeconds(30)
            .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            Log.d(TAG, "FirebaseRemoteConfig.fetchAndActivate OnCompleteListener.onComplete");
            // On failure nothing is written, so SharedPreferences keep the values from the last
            // successful fetch.
            if (task.isSuccessful()) {
                boolean show_disconnect_ad = mFirebaseRemoteConfig.getBoolean("show_disconnect_ad");
                String systemVPNList = mFirebaseRemoteConfig.getString("RC_VPN_LIST");
                String systemVPNListNew = mFirebaseRemoteConfig.getString("RC_VPN_LIST_NEW");
                String systemSidsConfig = mFirebaseRemoteConfig.getString("RC_SIDS_CONFIG");
                long trialPeriod = mFirebaseRemoteConfig.getLong("RC_TRIAL_PERIOD");
                String armorSourcesPush = mFirebaseRemoteConfig.getString("RC_SOURCES_PUSH");
                boolean showbackad = mFirebaseRemoteConfig.getBoolean("RC_SHOWBACKAD");
                boolean showsplashad = mFirebaseRemoteConfig.getBoolean("RC_SHOWSPLASHAD");
                long paywallbtnanim = mFirebaseRemoteConfig.getLong("RC_PAYWALL_BTNANIM");
                long paywalltext = mFirebaseRemoteConfig.getLong("RC_PAYWALL_TEXT");
                long paywallt = mFirebaseRemoteConfig.getLong("RC_PAYWALL_T");
                boolean icservice_enable = mFirebaseRemoteConfig.getBoolean("IC_SERVICE_ENABLE");
                boolean show_intro = mFirebaseRemoteConfig.getBoolean("RC_SHOW_INTRO");

                // All thirteen values are stored under their Remote Config key names and committed
                // with one apply.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("show_disconnect_ad", show_disconnect_ad);
                editor.putString("RC_VPN_LIST", systemVPNList);
                editor.putString("RC_VPN_LIST_NEW", systemVPNListNew);
                editor.putString("RC_SIDS_CONFIG", systemSidsConfig);
                editor.putLong("RC_TRIAL_PERIOD", trialPeriod);
                editor.putString("RC_SOURCES_PUSH", armorSourcesPush);
                editor.putBoolean("RC_SHOWBACKAD", showbackad);
                editor.putBoolean("RC_SHOWSPLASHAD", showsplashad);
                editor.putLong("RC_PAYWALL_BTNANIM", paywallbtnanim);
                editor.putLong("RC_PAYWALL_TEXT", paywalltext);
                editor.putLong("RC_PAYWALL_T", paywallt);
                editor.putBoolean("IC_SERVICE_ENABLE", icservice_enable);
                editor.putBoolean("RC_SHOW_INTRO", show_intro);
                editor.apply();
            }
        });
    }

    /**
     * MultiDex.install must run here, before onCreate, so classes outside the primary dex file can
     * be loaded.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
