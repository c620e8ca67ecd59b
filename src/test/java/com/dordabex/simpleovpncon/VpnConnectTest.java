/*
 * Runs the connect path end to end against a TCP server on the loopback address. openMain writes a
 * one-entry server list that points at a given port and brings up main from Splash.
 * tapConnectAndLaunch then plays the parts Robolectric only records: it builds LaunchVPN from its
 * intent, answers the VPN consent with RESULT_OK, creates OpenVPNService from its start intent,
 * and returns the profile UUID. The controllers and sockets are kept in fields so stopEverything
 * can tear them down in order after each test. The other tests check the allowed apps in the
 * started profile, a refused connection, replacing a saved profile, and the config parser on the
 * asset template.
 */
package com.dordabex.simpleovpncon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.dordabex.simpleovpncon.Activity.MenuActivity;
import com.dordabex.simpleovpncon.Activity.SOVPNConMainActivity;
import com.dordabex.simpleovpncon.Activity.SelectAppsActivity;
import com.dordabex.simpleovpncon.Activity.SplashActivity;
import com.google.android.gms.ads.AdActivity;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** The connect job: tap connect, the VPN connects to a server on this machine, tap again stops it. */
public class VpnConnectTest extends AppTestBase {
    /**
     * Every socket a test opens, whether a server or an accepted client, is collected here and
     * closed after the test.
     */
    private final List<AutoCloseable> sockets = new ArrayList<>();
    /**
     * These are set by openMain and tapConnectAndLaunch, and stay null when a test never got that
     * far, which stopEverything checks.
     */
    private ActivityController<SOVPNConMainActivity> mainCtl;
    private ServiceController<OpenVPNService> serviceCtl;

    @After
    public void stopEverything() throws Exception {
        if (mainCtl != null) mainCtl.pause().stop().destroy(); // its VpnStatus listeners go
        if (serviceCtl != null) serviceCtl.destroy();          // closes its connection
        for (AutoCloseable s : sockets) s.close();
        VpnStatus.updateStateString("NOPROCESS", "");         // a new process has no VPN state
    }

    /** A loopback server socket, closed after the test. */
    private ServerSocket server() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback with a backlog of 5
        // keeps the server on this machine.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // accept gives up after 10 s instead of hanging the test if the VPN never connects.
        server.setSoTimeout(10_000);
        sockets.add(server);
        return server;
    }

    /** The server list points its one free server at port; the app was started before. */
    private SOVPNConMainActivity openMain(int port) throws Exception {
        // The one list entry ends with the loopback host and the server's port, so the profile
        // built from it dials this server.
        prefs.edit().putString("RC_VPN_LIST_NEW", "{\"list\":[\"local-free.ovpn,US,United States,0,0,"
                + InetAddress.getLoopbackAddress().getHostAddress() + "," + port + "\"]}").commit();
        startedBefore();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Splash's start of main is read from the application shadow and replayed, so main gets
        // the same intent and extras.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SOVPNConMainActivity.class.getName(), next.getComponent().getClassName());
        // The controller is kept so tapConnectAndLaunch can pause and resume main and teardown can
        // destroy it.
        mainCtl = Robolectric.buildActivity(SOVPNConMainActivity.class, next).setup();
        return waitForServer(mainCtl.get());
    }

    /** Taps connect: a non-payer's ad, LaunchVPN (permission granted), its OpenVPNService; returns the UUID. */
    private String tapConnectAndLaunch(SOVPNConMainActivity main) throws Exception {
        main.findViewById(R.id.buttonConnect).performClick();
        List<String> started = new ArrayList<>();
        Intent[] launch = new Intent[1];
        // Polls for up to 10,000 ms, draining started activities; each one that is not LaunchVPN
        // is recorded, and draining stops as soon as LaunchVPN is found.
        assertTrue("LaunchVPN not started", idleUntil(() -> {
            for (Intent i; launch[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().equals(LaunchVPN.class.getName())) launch[0] = i;
                else started.add(i.getComponent().getClassName());
            }
            return launch[0] != null;
        }, 10_000));
        // Exactly one activity, the AdActivity, must have started before LaunchVPN, so a non-payer
        // sees the interstitial first.
        assertEquals(List.of(AdActivity.class.getName()), started);

        mainCtl.pause(); // LaunchVPN comes to the front
        LaunchVPN launchVpn = Robolectric.buildActivity(LaunchVPN.class, launch[0]).setup().get();
        // The consent request that LaunchVPN starts for a result is answered with RESULT_OK, as if
        // the user allowed the VPN, and LaunchVPN must then finish.
        ShadowActivity.IntentForResult consent = shadowOf(launchVpn).getNextStartedActivityForResult();
        shadowOf(launchVpn).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertTrue(launchVpn.isFinishing());

        // Other started services are skipped until the OpenVPNService intent comes up.
        Intent svc;
        do svc = shadowOf(app).getNextStartedService();
        while (!OpenVPNService.class.getName().equals(svc.getComponent().getClassName()));
        // create and then startCommand(0, 1) run the service with no flags and start id 1.
        serviceCtl = Robolectric.buildService(OpenVPNService.class, svc).create().startCommand(0, 1);
        // Main is resumed so it is back in front to show the status updates.
        mainCtl.resume();
        // The intent's EXTRA_KEY holds the UUID of the profile being started, which callers pass
        // to ProfileManager.get.
        return svc.getStringExtra(LaunchVPN.EXTRA_KEY);
    }

    @Test
    public void connectShowsConnectedSpeedAndTimeAndSecondTapDisconnects() throws Exception {
        ServerSocket server = server();
        SOVPNConMainActivity main = openMain(server.getLocalPort());
        tapConnectAndLaunch(main);
        // The VPN's TCP connection arrives here, and the client end is kept so it is closed after
        // the test.
        Socket client = server.accept();
        sockets.add(client);
        // 4000 bytes in one two-second report come to 2000 bytes per second, the 2.0 kB/s awaited
        // below.
        client.getOutputStream().write(new byte[4000]);

        // the engine reports every two seconds: the meter shows half the bytes of one interval
        assertTrue(idleUntil(() -> text(main, R.id.textDownload).equals("\u2193 2.0 kB/s"), 10_000));
        assertEquals(app.getString(R.string.connected), text(main, R.id.textStatus));
        // The connected time must be shown as two-digit hours, minutes and seconds.
        assertTrue(text(main, R.id.textConnectedTime).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(app.getString(R.string.btnstop), text(main, R.id.btnMainText));

        // Robolectric's bindService needs the service's binder registered, so the stop tap can
        // reach the running OpenVPNService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), serviceCtl.get().onBind(null));
        main.findViewById(R.id.buttonConnect).performClick();
        // The second tap must make the service stop itself within 10 s.
        assertTrue(idleUntil(() -> shadowOf(serviceCtl.get()).isStoppedBySelf(), 10_000));
        // A read that returns -1 shows the VPN closed its end, and the timeout keeps the read from
        // blocking forever.
        client.setSoTimeout(10_000);
        assertEquals(-1, client.getInputStream().read()); // the connection was closed
        assertEquals(app.getString(R.string.notconnected), text(main, R.id.textStatus));
        assertEquals(app.getString(R.string.btnstart), text(main, R.id.btnMainText));
        // The engine's isStart flag must be cleared after the stop.
        assertFalse(de.blinkt.openvpn.core.App.isStart.get());
    }

    @Test
    public void appsChosenInSelectAppsAreTheOnlyOnesInTheStartedProfile() throws Exception {
        // A made-up installed app that requests INTERNET, with uid 10321 and a label, is added to
        // the shadow package manager so SelectApps has it to list.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.requestedPermissions = new String[]{Manifest.permission.INTERNET};
        browser.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.applicationInfo.uid = 10_321;
        browser.applicationInfo.nonLocalizedLabel = "Example Browser";
        shadowOf(app.getPackageManager()).installPackage(browser);

        // A server socket is opened only so the list has a valid port; this test never accepts on
        // it.
        SOVPNConMainActivity main = openMain(server().getLocalPort());
        main.findViewById(R.id.btnMenu).performClick();
        MenuActivity menu = follow(main, MenuActivity.class);
        ListView items = menu.findViewById(R.id.menuListView);
        items.performItemClick(null, 2, 0); // non-payers: upgrade, manage subscriptions, select apps
        SelectAppsActivity select = follow(menu, SelectAppsActivity.class);
        ListView apps = select.findViewById(R.id.apps_list);
        int[] row = {-1};
        // The app list fills in asynchronously, so the test polls for up to 10 s for the browser's
        // row.
        assertTrue(idleUntil(() -> {
            for (int i = 0; i < apps.getCount(); i++) {
                if (((ApplicationInfo) apps.getItemAtPosition(i)).packageName.equals(browser.packageName)) row[0] = i;
            }
            return row[0] >= 0;
        }, 10_000));
        // The click passes the row view taken from the adapter, so click handlers that read the
        // row view have one to read.
        apps.performItemClick(apps.getAdapter().getView(row[0], null, apps), row[0], 0);
        // Both screens are finished so that connect is tapped from main.
        select.finish();
        menu.finish();

        String uuid = tapConnectAndLaunch(main);
        VpnProfile profile = ProfileManager.get(app, uuid);
        // The started profile must allow only the chosen package, and treat it as an allow list
        // rather than a list of excluded apps.
        assertEquals(Set.of(browser.packageName), profile.mAllowedAppsVpn);
        assertFalse(profile.mAllowedAppsVpnAreDisallowed);
    }

    @Test
    public void refusingServerShowsItsError() throws Exception {
        // The port is taken and then released, so the connect attempt meets a closed port and the
        // status must show refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close(); // nothing listens there now
        SOVPNConMainActivity main = openMain(port);
        tapConnectAndLaunch(main);
        assertTrue(idleUntil(() -> text(main, R.id.textStatus).contains("refused"), 10_000));
    }

    @Test
    public void savingAServerAgainReplacesItsProfile() throws Exception {
        SOVPNConMainActivity main = launchMain();
        // Saving under the same name with port 1194 and then 1195 must leave a single profile
        // holding the later port, 1195.
        for (String port : new String[]{"1194", "1195"}) {
            // The asset template has {server_addr} and {server_port} placeholders, which are
            // filled in before saving.
            String config = template().replace("{server_addr}", "127.0.0.1").replace("{server_port}", port);
            main.addProfileConfig("local-free.ovpn", new BufferedReader(new StringReader(config)));
        }
        assertEquals(1195, ProfileManager.getInstance(app).getProfileByName("local-free.ovpn").mPort);
    }

    private String template() throws Exception {
        // try-with-resources closes the asset stream, and the lines are joined with \n, so the
        // text has no trailing newline.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(app.getAssets().open("bdva.txt")))) {
            return r.lines().collect(Collectors.joining("\n"));
        }
    }

    @Test
    public void parserTakesTheTemplatesRemoteAndRejectsNoRemoteOrBadPort() throws Exception {
        String template = template();
        VpnProfile profile = parse(template.replace("{server_addr}", "127.0.0.1").replace("{server_port}", "1194"));
        assertEquals("127.0.0.1", profile.mHost);
        assertEquals(1194, profile.mPort);
        assertEquals("tcp", profile.mProto);

        // Parsing must fail once the remote line is removed.
        String noRemote = template.replace("remote {server_addr} {server_port}", "");
        assertThrows(ConfigParser.ConfigParseError.class, () -> parse(noRemote));
        // Ports 0 and 70000 fall outside 1 to 65535 and abc is not a number, so each must be
        // rejected; the port is passed as the assertion message so that a failure names it.
        for (String port : new String[]{"0", "70000", "abc"}) {
            String config = template.replace("{server_addr}", "127.0.0.1").replace("{server_port}", port);
            assertThrows(port, ConfigParser.ConfigParseError.class, () -> parse(config));
        }
    }

    private static VpnProfile parse(String config) throws Exception {
        // parseConfig has to run before convertProfile, which builds the VpnProfile from the
        // parsed options, and a ConfigParseError from either one reaches the caller.
        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader(config));
        return parser.convertProfile();
    }
}
