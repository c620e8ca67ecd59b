/*
 * Drives the app's hooks into the push, ad and OneSignal SDKs under Robolectric and asserts what
 * each leaves behind. A push payload goes straight into FBMessagingService, and the test reads
 * back the posted notification, its open intent and the stored paywall timer. Back presses and
 * connect taps on the main screen show whether a non-payer gets an AdView or an AdActivity, and an
 * ADSUnit is driven through preload, show and the AdActivity lifecycle. OneSignalStats is checked
 * before and after init, and the test first resets a static flag because that state outlives a
 * single test.
 */
package com.dordabex.simpleovpncon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.dordabex.simpleovpncon.Activity.SOVPNConMainActivity;
import com.dordabex.simpleovpncon.Activity.SplashActivity;
import com.dordabex.simpleovpncon.Unit.ADSUnit;
import com.dordabex.simpleovpncon.sbp.PurchaseUtils;
import com.dordabex.simpleovpncon.service.FBMessagingService;
import com.dordabex.simpleovpncon.stats.OneSignalStats;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.RemoteMessage;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the jobs rest on from the outside SDKs: pushes, ads and OneSignal. */
public class SdkTest extends AppTestBase {

    @Test
    public void pushPostsNotificationOpeningSplashWithItsData() {
        startedBefore();
        Bundle payload = new Bundle();
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "Half price");
        payload.putString("gcm.n.body", "VIP at 50% today");
        payload.putString("specialpaywall_50", "1");
        // The service is created through Robolectric so it has a context, and onMessageReceived is
        // then called on it directly rather than through Firebase delivery.
        FBMessagingService service = Robolectric.buildService(FBMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(payload));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification is read from the shadow manager under id 0, so the push must be posted
        // under that id.
        Notification notification = shadowOf(nm).getNotification(0);
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent unwraps the PendingIntent, so the test can check that a tap opens
        // SplashActivity and carries the specialpaywall_50 extra over from the payload.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("specialpaywall_50"));
        long timer = prefs.getLong("paywalltimer", 0);
        // The timer must sit two days before now, within a minute: with now = T the expected value
        // is T − 172,800,000 ms, and a stored value off by 60,000 ms or more fails.
        assertTrue(Math.abs(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2) - timer) < 60_000);
        // After the push, getPurchaseCL must report 1 for the app.
        assertEquals(1, PurchaseUtils.getPurchaseCL(app));
    }

    /**
     * Presses back through the dispatcher, requires that the newest dialog is showing, and returns
     * its ad_view_dex container so callers can check whether an ad was placed in it.
     */
    private LinearLayout backToExitDialog(SOVPNConMainActivity main) {
        main.getOnBackPressedDispatcher().onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.ad_view_dex);
    }

    @Test
    public void backShowsExitDialogWithAdToNonPayerAndYesFinishes() throws Exception {
        SOVPNConMainActivity main = launchMain();
        LinearLayout adBox = backToExitDialog(main);
        assertEquals(View.VISIBLE, adBox.getVisibility());
        // There must be exactly one child and it must be an AdView, so a non-payer gets a single
        // banner.
        assertEquals(1, adBox.getChildCount());
        assertTrue(adBox.getChildAt(0) instanceof AdView);

        // Tapping yes in the exit dialog must finish the main activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void payerExitDialogHasNoAd() throws Exception {
        // The premiumw purchase is stored before launch, so the exit dialog must leave the
        // container gone and empty.
        storePurchase("premiumw");
        LinearLayout adBox = backToExitDialog(launchMain());
        assertEquals(View.GONE, adBox.getVisibility());
        assertEquals(0, adBox.getChildCount());
    }

    @Test
    public void nonPayerConnectOpensInterstitialFirst() throws Exception {
        SOVPNConMainActivity main = launchMain();
        // Clearing first makes the next started activity the one caused by the connect tap, not
        // one left over from the launch.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.buttonConnect).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AdActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void interstitialUnitReportsLoadAndClosesOnlyOnDismiss() throws Exception {
        SOVPNConMainActivity main = launchMain();
        List<String> events = new ArrayList<>();
        ADSUnit unit = new ADSUnit(main, new ADSUnit.OnADListener() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdFailedToLoad(int errorCode) { events.add("failed " + errorCode); }
            public void onAdClosed() { events.add("closed"); }
        });
        unit.preloadAd();
        // Idling the main looper runs the queued load callbacks, so loaded is recorded before the
        // check and no failure is reported.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("loaded"), events);

        shadowOf(main).clearNextStartedActivities();
        assertTrue(unit.showInterstitial());
        // showInterstitial must return true; the AdActivity is then started by hand, because
        // Robolectric only records the start intent.
        ActivityController<AdActivity> ad = start(main, AdActivity.class);
        // Showing and starting the ad adds no event, because closed must not fire while the ad
        // screen is still up.
        assertEquals(List.of("loaded"), events);
        ad.get().finish();
        // closed follows loaded only after finish and the pause, stop and destroy sequence.
        ad.pause().stop().destroy();
        assertEquals(List.of("loaded", "closed"), events);
    }

    @Test
    public void oneSignalStatsTagsOnlyAfterInit() throws Exception {
        // isInit is reset by reflection because it is static and an earlier test may have set it.
        setStatic(OneSignalStats.class, "isInit", false);
        // Both calls come before init; the check after init shows that their 42 never reached the
        // connections tag.
        OneSignalStats.setUserConnectionsCount(42);
        OneSignalStats.initUser(app, true, "xx", 42);

        OneSignalStats.init(app);
        assertNotEquals("42", OneSignal.getUser().getTags().get("connections"));
        OneSignalStats.initUser(app, true, "de", 7);
        // After init, initUser writes the tags: true gives user_type vip, the language is stored
        // as given, and the count 7 becomes the string "7"; setUserType(false) then changes the
        // type to free.
        assertEquals("vip", OneSignal.getUser().getTags().get("user_type"));
        assertEquals("de", OneSignal.getUser().getTags().get("language"));
        assertEquals("7", OneSignal.getUser().getTags().get("connections"));
        OneSignalStats.setUserType(false);
        assertEquals("free", OneSignal.getUser().getTags().get("user_type"));
    }
}
