/*
 * Robolectric tests that drive the app from its launcher through the main screen into the chooser,
 * the menu, app selection, feedback, the rating dialog and the notification paths, checking the
 * intents each tap starts. Each test begins from AppTestBase's fresh state, and most enter through
 * launchMain, which marks the app as started before so the intro paywall is skipped. Started
 * activities do not run on their own: helpers such as follow and openChooser read the next started
 * intent from the shadow and build that activity by hand, so several screens stay alive side by
 * side.
 */
package com.dordabex.simpleovpncon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.dordabex.simpleovpncon.Activity.*;
import com.dordabex.simpleovpncon.adapter.PackageAdapter;
import com.dordabex.simpleovpncon.fragments.UpgradeFragment;
import com.dordabex.simpleovpncon.service.BckgNotifyWorker;
import com.dordabex.simpleovpncon.service.NotificationService;
import com.google.android.material.tabs.TabLayout;

import de.blinkt.openvpn.core.ConnectionStatus;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The screens the main screen leads to, opened as a user taps through them. */
public class ScreensTest extends AppTestBase {
    /**
     * Expected share and store text, tied to the package id com.dordabex.simpleovpncon. A
     * different application id fails these asserts.
     */
    private static final String STORE_LINK =
            "https://play.google.com/store/apps/details?id=com.dordabex.simpleovpncon";
    /**
     * The account subscriptions link the menu is expected to open, naming the plan trymevip3 and
     * the package.
     */
    private static final String SUBS_LINK = "https://play.google.com/store/account/subscriptions"
            + "?sku=trymevip3&package=com.dordabex.simpleovpncon";


    /**
     * Reaches the menu as a user would, after a launch that counts as started before and once the
     * server list has loaded.
     */
    private MenuActivity openMenu() throws InterruptedException {
        SOVPNConMainActivity main = launchMain();
        main.findViewById(R.id.btnMenu).performClick();
        return follow(main, MenuActivity.class);
    }

    private static void tap(ListView list, int position) {
        // performItemClick needs a row view, so getView builds a fresh one with no convertView.
        // The position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String sharedText(Activity from) {
        // The next started intent must be a chooser wrapping an ACTION_SEND intent, whose text is
        // the shared payload.
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static VPNChooserActivity openChooser(SOVPNConMainActivity main) {
        main.findViewById(R.id.vpn_chooser).performClick();
        // peek leaves the request queued, so getNextStartedActivityForResult can still take it
        // later. 101 is the request code the main screen is expected to use for the chooser.
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(101, request.requestCode);
        // The chooser is built from the intent main actually sent, so it sees the same extras.
        return Robolectric.buildActivity(VPNChooserActivity.class, request.intent).setup().get();
    }

    private static Fragment page(VPNChooserActivity chooser, int i) {
        return chooser.getSupportFragmentManager().findFragmentByTag("f" + i);   // ViewPager2's tags
    }

    @Test
    public void chooserFreeCountryIsShownAndRememberedAfterRestart() throws Exception {
        SOVPNConMainActivity main = launchMain();
        VPNChooserActivity chooser = openChooser(main);
        TabLayout tabs = chooser.findViewById(R.id.sliding_tabs);
        // The two tab titles, Free then VIP, are checked as one string.
        assertEquals("Free VIP", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText());
        ListView free = page(chooser, 0).requireView().findViewById(R.id.vpn_list);
        assertEquals(3, free.getCount());   // US, DE, NL: GB is hidden

        // Given that order, row 1 is Germany. Tapping a server sets a result and finishes the
        // chooser.
        tap(free, 1);
        assertTrue(chooser.isFinishing());
        // Robolectric does not deliver results by itself, so the result code and intent recorded
        // on the chooser's shadow are fed into main's onActivityResult.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // Country names come from Locale, so the expected text follows the JVM's default locale.
        String germany = new Locale("", "DE").getDisplayName();
        assertEquals(germany, text(main, R.id.chooser_current_title));
        // A second launchMain builds a new main screen from the launcher; showing Germany there
        // shows the choice was persisted, not only kept in memory.
        assertEquals(germany, text(launchMain(), R.id.chooser_current_title));
    }

    @Test
    public void vipTabIsPaywallForNonPayerWhilePayerGetsVipListAndNoUpgradeEntry() throws Exception {
        VPNChooserActivity chooser = openChooser(launchMain());
        Fragment vip = page(chooser, 1);
        // For a non-payer, the second page is an UpgradeFragment instead of a server list.
        assertTrue(vip instanceof UpgradeFragment);
        vip.requireView().findViewById(R.id.btnSubscribe).performClick();
        // The subscribe button finishes the chooser and starts SubscribeActivity.
        assertTrue(chooser.isFinishing());
        follow(chooser, SubscribeActivity.class);

        // Storing the flag and launching again acts as a restart as a subscriber, with the same
        // preferences.
        storePurchase("premiumy");
        SOVPNConMainActivity main = launchMain();
        chooser = openChooser(main);
        // A payer's chooser opens on the VIP page, index 1, which lists four servers, one more
        // than the free list.
        assertEquals(1, ((ViewPager2) chooser.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(4, ((ListView) page(chooser, 1).requireView().findViewById(R.id.vpn_list)).getCount());
        main.findViewById(R.id.btnMenu).performClick();
        MenuActivity menu = follow(main, MenuActivity.class);
        ListView items = menu.findViewById(R.id.menuListView);
        // A payer's menu has five entries against six for a free user, and its first entry leads
        // straight to the subscriptions page.
        assertEquals(5, items.getCount());
        tap(items, 0);
        assertEquals(SUBS_LINK, shadowOf(menu).getNextStartedActivity().getDataString());
    }

    @Test
    public void menuEntriesAndMainShareOpenTheirTargets() throws Exception {
        SOVPNConMainActivity main = launchMain();
        // The main screen's share button sends the store link through a chooser, as the menu's
        // share entry does below.
        main.findViewById(R.id.btnShare).performClick();
        assertEquals(STORE_LINK, sharedText(main));

        main.findViewById(R.id.btnMenu).performClick();
        MenuActivity menu = follow(main, MenuActivity.class);
        ListView items = menu.findViewById(R.id.menuListView);
        // A free user gets six entries; the first five are tapped in order below and the sixth is
        // not.
        assertEquals(6, items.getCount());
        // The same menu instance takes every tap, and each started intent is consumed before the
        // next tap so the checks do not mix.
        tap(items, 0);
        follow(menu, SubscribeActivity.class);
        tap(items, 1);
        Intent manage = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manage.getAction());
        assertEquals(SUBS_LINK, manage.getDataString());
        tap(items, 2);
        follow(menu, SelectAppsActivity.class);
        tap(items, 3);
        assertEquals(STORE_LINK, sharedText(menu));
        tap(items, 4);
        follow(menu, FeedbackActivity.class);
    }

    /**
     * Registers a fake package with the shadow package manager; only the internet flag differs
     * between the two kinds.
     */
    private void install(String pkg, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = internet ? 10_001 : 10_002;   // uid 0 counts as "android"'s
        if (internet) {   // Robolectric grants a permission requested and flagged as granted
            info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
            info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Returns -1 when the package is absent, which the filter assertions rely on.
     */
    private static int positionOf(ListView list, String pkg) {
        for (int i = 0; i < list.getCount(); i++) {
            if (pkg.equals(((ApplicationInfo) list.getItemAtPosition(i)).packageName)) return i;
        }
        return -1;
    }

    @Test
    public void selectAppsListsInternetAppsAndSavesTheChoice() throws Exception {
        install("com.example.online", true);
        install("com.example.offline", false);
        MenuActivity menu = openMenu();
        tap(menu.findViewById(R.id.menuListView), 2);
        SelectAppsActivity select = follow(menu, SelectAppsActivity.class);
        ListView apps = select.findViewById(R.id.apps_list);
        // The app list fills off the main thread, so the test polls until the online app appears.
        assertTrue(idleUntil(() -> positionOf(apps, "com.example.online") >= 0, 10_000));
        // An app without the INTERNET permission is left out of the list.
        assertEquals(-1, positionOf(apps, "com.example.offline"));

        // Ticking one app turns off all-apps mode and stores a set holding just that package.
        tap(apps, positionOf(apps, "com.example.online"));
        assertFalse(prefs.getBoolean("sp_allow_all_apps", true));
        assertEquals(Collections.singleton("com.example.online"), prefs.getStringSet("sp_allow_selected_apps", null));

        // The all-apps row turns all-apps mode back on and empties the stored selection.
        select.findViewById(R.id.rlAllApps).performClick();
        assertTrue(prefs.getBoolean("sp_allow_all_apps", false));
        assertTrue(prefs.getStringSet("sp_allow_selected_apps", null).isEmpty());

        // a list built on a worker thread reaches the adapter on the UI thread only
        PackageAdapter adapter = new PackageAdapter(select, new HashSet<>());
        Thread worker = new Thread(() -> adapter.populateList(select));
        worker.start();
        worker.join();
        // After join the worker has finished, yet the count is still 0: the list waits in a
        // message posted to the main looper.
        assertEquals(0, adapter.getCount());
        ShadowLooper.idleMainLooper();
        // Once the looper runs, the adapter holds as many apps as the screen's list.
        assertEquals(apps.getCount(), adapter.getCount());
    }

    @Test
    public void feedbackSendsTickedProblemsTextAndAddressToSupport() throws Exception {
        MenuActivity menu = openMenu();
        tap(menu.findViewById(R.id.menuListView), 4);
        FeedbackActivity feedback = follow(menu, FeedbackActivity.class);
        ListView problems = feedback.findViewById(R.id.problems_list);
        // Rows 0 and 2 stay ticked; row 3 is ticked and then unticked, so only two problem strings
        // reach the mail.
        tap(problems, 0);
        tap(problems, 2);
        tap(problems, 3);
        tap(problems, 3);   // a second tap unticks
        ((EditText) feedback.findViewById(R.id.other_problems)).setText("Slow at night");
        ((EditText) feedback.findViewById(R.id.email)).setText("me@example.com");
        feedback.findViewById(R.id.btnSubmit).performClick();

        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.support_email), mail.getDataString());
        assertEquals(app.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME,
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is a leading newline, then the ticked problems' strings in list order, then the
        // free text and the address, each followed by a newline.
        assertEquals("\n" + app.getString(R.string.pls_much_ads) + "\n" + app.getString(R.string.pls_always_conn)
                + "\nSlow at night\nme@example.com\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** As the VPN engine reports a connection. */
    private static void connect(SOVPNConMainActivity main) {
        // Calls the main screen's state callback directly with the connected level, then drains
        // the main looper so the UI work it posts runs.
        main.updateState("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void ratingDialogAfterConnectingOnSecondRunOpensReview() throws Exception {
        // Connecting on the first run shows no rating dialog.
        connect(launchMain());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The connection after the second launch must bring up the rating dialog.
        SOVPNConMainActivity main = launchMain();
        connect(main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((RatingBar) dialog.findViewById(R.id.dialog_rating_rating_bar)).setRating(4);
        // Clears intents queued by the launches, so the next one read is the review's.
        shadowOf(main).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();   // the dialog posts its button click
        Intent review = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), review.getDataString());
    }

    /** The last start of NotificationService (Firebase starts services of its own). */
    private Intent notificationStart() {
        Intent found = null;
        // Drains every queued service start and keeps the last NotificationService one. Draining
        // also empties the queue, which the test uses to discard earlier starts.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null
                    && NotificationService.class.getName().equals(i.getComponent().getClassName())) found = i;
        }
        return found;
    }

    /** Runs the service as started: a plain (not foreground) notification that opens main. */
    private Notification runService(Intent intent) {
        NotificationService service =
                Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1).get();
        // A null foreground notification means the service posted through NotificationManager
        // rather than through startForeground.
        assertNull(shadowOf(service).getLastForegroundNotification());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(NotificationService.NOTI_ID);
        assertEquals(SOVPNConMainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntents()[0].getComponent().getClassName());
        return n;
    }

    @Test
    public void leavingMainWhileOffPostsTheOffNotification() throws Exception {
        startedBefore();
        ActivityController<SOVPNConMainActivity> main = Robolectric.buildActivity(SOVPNConMainActivity.class).setup();
        // With isStart set, leaving main must start no notification service; this call only drains
        // the starts queued so far.
        de.blinkt.openvpn.core.App.isStart.set(true);
        notificationStart();
        // pause then stop is the path the screen takes when the user leaves it.
        main.pause().stop();
        assertNull(notificationStart());   // connected: nothing

        // Coming back and leaving again with isStart false must start NotificationService with
        // isClose true.
        main.restart().resume();
        de.blinkt.openvpn.core.App.isStart.set(false);
        main.pause().stop();
        Intent started = notificationStart();
        assertTrue(started.getBooleanExtra("isClose", false));
        Notification n = runService(started);
        // The off text is matched only by the words "is off".
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("is off"));
    }

    @Test
    public void backgroundWorkerPostsItsText() throws Exception {
        // Runnable::run as the executor runs the work on the test thread.
        BckgNotifyWorker worker = TestWorkerBuilder.from(app, BckgNotifyWorker.class, Runnable::run)
                .setInputData(new Data.Builder().putString("notifyText", "Stay safe").build()).build();
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        Intent started = notificationStart();
        // The worker's start carries no isClose extra, unlike the start made on leaving while off,
        // and the notification shows the worker's input text unchanged.
        assertFalse(started.hasExtra("isClose"));
        Notification n = runService(started);
        assertEquals("Stay safe", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
