package com.dordabex.simpleovpncon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dordabex.simpleovpncon.Activity.SOVPNConMainActivity;
import com.dordabex.simpleovpncon.Activity.SplashActivity;
import com.dordabex.simpleovpncon.Unit.ADSUnit;
import com.dordabex.simpleovpncon.dialog.ExitDialog;
import com.dordabex.simpleovpncon.sbp.BPManager;
import com.dordabex.simpleovpncon.utils.CryptUtils;
import com.dordabex.simpleovpncon.utils.PreferenceUtils;
import com.google.android.gms.ads.AdActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts each test from a fresh app: Robolectric keeps static fields between tests, so the
 * process-wide state that the app keeps is reset here, as a new process would have it.
 */
@RunWith(ManifestProvidersTestRunner.class)
public abstract class AppTestBase {
    protected App app;
    protected SharedPreferences prefs;

    @Before
    public void freshProcess() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        setStatic(BPManager.class, "INSTANCE", null);
        ExitDialog.isNeedToShow = true;
        de.blinkt.openvpn.core.App.isStart.set(false);
        ADSUnit.onPauseTime = 0;
        AdActivity.showing = null;
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until cond holds or timeoutMs passes (background threads post there). */
    protected static boolean idleUntil(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return cond.getAsBoolean();
    }

    /** The app has been started and its main screen seen before, so the intro paywall is done. */
    protected void startedBefore() {
        PreferenceUtils.setFirstRun(app, false);
        long now = System.currentTimeMillis();
        prefs.edit().putInt("dsruncount", 1).putLong("firsttimerun", now).putLong("paywalltimer", now).commit();
    }

    /** The store's purchase flag, as BPManager writes it. */
    protected void storePurchase(String sid) {
        prefs.edit().putBoolean(CryptUtils.salt_md5(sid, CryptUtils.DEFAULT_SALT), true).commit();
    }

    /** Follows the activity that from started last, as Android would start it. */
    protected static <T extends Activity> ActivityController<T> start(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup();
    }

    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        return start(from, expected).get();
    }

    /** Opens the main screen and waits for the server list to load. */
    protected SOVPNConMainActivity waitForServer(SOVPNConMainActivity main) throws InterruptedException {
        String placeholder = main.getString(R.string.choose_server);
        assertTrue(idleUntil(() -> !placeholder.equals(text(main, R.id.chooser_current_title)), 10_000));
        return main;
    }

    /** Starts the app, started before, from its launcher into the main screen. */
    protected SOVPNConMainActivity launchMain() throws InterruptedException {
        startedBefore();
        return waitForServer(follow(Robolectric.buildActivity(SplashActivity.class).setup().get(),
                SOVPNConMainActivity.class));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
