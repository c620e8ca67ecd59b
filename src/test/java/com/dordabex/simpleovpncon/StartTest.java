/*
 * Walks the launch path the way Android runs it: SplashActivity is built and resumed, and each
 * step names the activity that must be started next. Stored prefs decide the route. A first run
 * goes to the paywall, a stored purchase or intro switched off goes to main, and an old paywall
 * timer brings the paywall back with a discount. Run counters are checked across several launches.
 * The remaining tests start from main and check the hidden log taps, the About entry, and the push
 * work that is scheduled once notification permission is granted.
 */
package com.dordabex.simpleovpncon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dordabex.simpleovpncon.Activity.AboutUsActivity;
import com.dordabex.simpleovpncon.Activity.LogActivity;
import com.dordabex.simpleovpncon.Activity.MenuActivity;
import com.dordabex.simpleovpncon.Activity.SOVPNConMainActivity;
import com.dordabex.simpleovpncon.Activity.SplashActivity;
import com.dordabex.simpleovpncon.Activity.SubscribeActivity;
import com.dordabex.simpleovpncon.utils.Constants;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start as Android runs it: the launcher SplashActivity, then the screen it opens. */
public class StartTest extends AppTestBase {

    /**
     * setup runs the full create, start and resume sequence, so Splash has already started its
     * next screen when this returns.
     */
    private SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Also the README's start command: it prints each screen it lands on. */
    @Test
    public void firstStartShowsPaywallThenMain() throws Exception {
        SubscribeActivity paywall = follow(launch(), SubscribeActivity.class);
        // The paywall opened on first start carries KEY_PREM_SHOWMAIN, and closing it leads on to
        // main, as checked below.
        assertTrue(paywall.getIntent().hasExtra(Constants.KEY_PREM_SHOWMAIN));
        ListView plans = paywall.findViewById(R.id.planslist_list);
        System.out.println("Screen: paywall (" + paywall.getClass().getSimpleName() + "): "
                + text(paywall, R.id.tvTitle) + ", " + plans.getCount() + " plans, button "
                + text(paywall, R.id.btnSubscribe));

        // imClose must finish the paywall; main is then waited on until it shows a server.
        paywall.findViewById(R.id.imClose).performClick();
        assertTrue(paywall.isFinishing());
        SOVPNConMainActivity main = waitForServer(follow(paywall, SOVPNConMainActivity.class));
        System.out.println("Screen: main (" + main.getClass().getSimpleName() + "): status "
                + text(main, R.id.textStatus) + ", server " + text(main, R.id.chooser_current_title)
                + ", button " + text(main, R.id.btnMainText));
        // With no connection, the status reads notconnected and the server chooser shows United
        // States.
        assertEquals(app.getString(R.string.notconnected), text(main, R.id.textStatus));
        assertEquals("United States", text(main, R.id.chooser_current_title));
    }

    @Test
    public void nextStartOpensMainAndKeepsRunData() {
        follow(launch(), SubscribeActivity.class);
        // The first launch stores firsttimerun and sets paywalltimer to the same moment.
        long firstRun = prefs.getLong("firsttimerun", 0);
        assertTrue(firstRun > 0);
        assertEquals(firstRun, prefs.getLong("paywalltimer", 0));
        // The second launch still opens the paywall; the third launch, after that paywall was
        // closed into main, goes straight to main.
        SubscribeActivity paywall = follow(launch(), SubscribeActivity.class);
        paywall.findViewById(R.id.imClose).performClick();
        follow(paywall, SOVPNConMainActivity.class);

        follow(launch(), SOVPNConMainActivity.class);
        // Three launches give dsruncount 3, firsttimerun keeps its first value, and App.isFirstRun
        // is false.
        assertEquals(3, prefs.getInt("dsruncount", 0));
        assertEquals(firstRun, prefs.getLong("firsttimerun", 0));
        assertFalse(App.isFirstRun);
    }

    @Test
    public void purchaserStartsOnMain() {
        // A stored premiumy purchase sends the first launch straight to main, with no paywall.
        storePurchase("premiumy");
        follow(launch(), SOVPNConMainActivity.class);
    }

    @Test
    public void introOffStartsOnMainButDiscountShowsPaywall() {
        // commit writes the flag synchronously, so it is in place before Splash reads it.
        prefs.edit().putBoolean(Constants.RC_SHOW_INTRO, false).commit();
        follow(launch(), SOVPNConMainActivity.class);

        // The timer is set three days back, to now − 259,200,000 ms; with that, the launch opens
        // the paywall with KEY_SHOW_DISCOUNT even though the intro is off.
        prefs.edit().putLong("paywalltimer", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)).commit();
        SubscribeActivity paywall = follow(launch(), SubscribeActivity.class);
        assertTrue(paywall.getIntent().hasExtra(Constants.KEY_SHOW_DISCOUNT));
    }

    @Test
    public void elevenLogoTapsOpenTheLog() {
        startedBefore();
        SOVPNConMainActivity main = follow(launch(), SOVPNConMainActivity.class);
        shadowOf(main).clearNextStartedActivities();
        View logo = main.findViewById(R.id.imageLogo);
        // Ten taps must start nothing; only the eleventh opens LogActivity.
        for (int i = 0; i < 10; i++) logo.performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        logo.performClick();
        follow(main, LogActivity.class);
    }

    @Test
    public void menuAboutUsOpensAboutScreen() {
        startedBefore();
        SOVPNConMainActivity main = follow(launch(), SOVPNConMainActivity.class);
        main.findViewById(R.id.btnMenu).performClick();
        MenuActivity menu = follow(main, MenuActivity.class);
        ListView items = menu.findViewById(R.id.menuListView);
        // The last row of the menu list is the About entry, clicked at that position with a null
        // view.
        items.performItemClick(null, items.getCount() - 1, 0);
        AboutUsActivity about = follow(menu, AboutUsActivity.class);
        // The About screen must show BuildConfig.VERSION_NAME.
        assertEquals(BuildConfig.VERSION_NAME, text(about, R.id.tvAboutVersion));
    }

    @Test
    public void grantedNotificationPermissionSchedulesForcedPush() throws Exception {
        // The test WorkManager has to be in place before the app first asks for WorkManager, so it
        // is set up before the launch.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Two push sources: all has isForce true and the suffix _all, while facebook has no
        // isForce and the suffix _fb.
        prefs.edit().putString(Constants.RC_SOURCES_PUSH, "{\"sources\":["
                + "{\"name\":\"all\",\"isForce\":true,\"idSuf\":\"_all\",\"text\":\"Stay safe\"},"
                + "{\"name\":\"facebook\",\"idSuf\":\"_fb\",\"text\":\"Hi\"}]}").commit();
        startedBefore();
        SOVPNConMainActivity main = follow(launch(), SOVPNConMainActivity.class);
        // Request code 111 with POST_NOTIFICATIONS granted is fed straight into the activity's
        // callback, as if the system dialog had answered.
        main.onRequestPermissionsResult(111, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});

        WorkManager workManager = WorkManager.getInstance(app);
        // Each tag is the prefix plus the source's idSuf, so _all gives
        // periodicBckgWorkerRequest_all; that tag must hold one enqueued request, and the
        // non-forced _fb tag must hold none.
        List<WorkInfo> forced = workManager.getWorkInfosByTag("periodicBckgWorkerRequest_all").get();
        assertEquals(1, forced.size());
        assertEquals(WorkInfo.State.ENQUEUED, forced.get(0).getState());
        assertTrue(workManager.getWorkInfosByTag("periodicBckgWorkerRequest_fb").get().isEmpty());
    }
}
