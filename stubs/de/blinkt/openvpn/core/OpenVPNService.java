// Stand-in for the OpenVPN library: no tunnel; plain TCP to the server, reporting what really happens.
package de.blinkt.openvpn.core;

import android.app.*;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.io.InputStream;
import java.net.*;
import java.util.Locale;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Connects over plain TCP to the profile's host and port, counts the bytes the server sends and
 * reports CONNECTING, CONNECTED, DISCONNECTED (failure or server close) and NOPROCESS (stop);
 * the byte counts are reported every two seconds, as the main screen's speed meter expects.
 */
public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    private static final String CHANNEL_ID = "openvpn_status";
    private static final int NOTIFICATION_ID = 1194;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static volatile Class<? extends Activity> notificationActivityClass;

    private final Object lock = new Object();
    private volatile Socket socket; // the current connection; written under lock
    private ScheduledExecutorService byteTimer; // guarded by lock

    private final IBinder binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            synchronized (lock) {
                closeConnection();
            }
            VpnStatus.updateStateString("NOPROCESS", "");
            stopSelf();
            return true;
        }
    };

    public static void setNotificationActivityClass(Class<? extends Activity> activityClass) {
        notificationActivityClass = activityClass;
    }

    /** "999 B", "1.5 kB", "2.0 MB", "3.1 GB"; "/s" appended when speed is true. res is unused. */
    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        String suffix = speed ? "/s" : "";
        if (bytes < 1000) return bytes + " B" + suffix;
        String[] units = {"kB", "MB", "GB"};
        double value = bytes / 1000.0;
        int i = 0;
        while (value >= 999.95 && i < units.length - 1) {
            value /= 1000;
            i++;
        }
        return String.format(Locale.US, "%.1f %s%s", value, units[i], suffix);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent == null ? null : intent.getStringExtra(LaunchVPN.EXTRA_KEY);
        VpnProfile profile = uuid == null ? null : ProfileManager.get(this, uuid);
        if (profile == null) {
            VpnStatus.logInfo("OpenVPNService: no profile with UUID " + uuid);
            if (socket == null) stopSelf(startId);
            return START_NOT_STICKY;
        }
        Socket s = new Socket();
        synchronized (lock) {
            closeConnection(); // a new start replaces the running connection silently
            socket = s;
        }
        VpnStatus.updateStateString("CONNECTING", "");
        VpnStatus.logInfo((profile.mAllowedAppsVpnAreDisallowed ? "Apps excluded from VPN: " : "Apps allowed in VPN: ")
                + profile.mAllowedAppsVpn);
        new Thread(() -> connect(s, profile, startId), "OpenVPNService-connection").start();
        return START_NOT_STICKY;
    }

    /** Own thread: connects, then reads until the server closes or the socket fails. */
    private void connect(Socket s, VpnProfile profile, int startId) {
        AtomicLong bytesIn = new AtomicLong();
        try {
            s.connect(new InetSocketAddress(profile.mHost, profile.mPort), CONNECT_TIMEOUT_MS);
            synchronized (lock) {
                if (socket != s) return; // stopped or replaced meanwhile
                ProfileManager.setConnectedVpnProfile(this, profile);
                showNotification(profile);
                VpnStatus.updateStateString("CONNECTED", "");
                byteTimer = Executors.newSingleThreadScheduledExecutor();
                // nothing is ever written to the server, so bytes out stays 0
                byteTimer.scheduleAtFixedRate(() -> {
                    if (socket == s) VpnStatus.updateByteCount(bytesIn.get(), 0);
                }, 2, 2, TimeUnit.SECONDS);
            }
            InputStream in = s.getInputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) bytesIn.addAndGet(n);
            fail(s, "Connection closed by server", startId);
        } catch (IOException e) {
            fail(s, e instanceof UnknownHostException ? "Unknown host " + e.getMessage()
                    : e.getMessage() != null ? e.getMessage() : e.toString(), startId);
        }
    }

    /** Reports a failure of s, unless s was already closed by a stop or a new start. */
    private void fail(Socket s, String message, int startId) {
        synchronized (lock) {
            if (socket != s) return;
            closeConnection();
            VpnStatus.updateStateString("DISCONNECTED", message);
        }
        stopSelf(startId); // no-op if the service was started again since
    }

    /** Caller holds lock. Closes the current connection, if any; returns whether there was one. */
    private boolean closeConnection() {
        Socket s = socket;
        socket = null;
        if (byteTimer != null) {
            byteTimer.shutdownNow();
            byteTimer = null;
        }
        if (s == null) return false;
        try { s.close(); } catch (IOException ignored) { }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        return true;
    }

    private void showNotification(VpnProfile profile) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "VPN status", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(profile.mName != null ? profile.mName : "VPN")
                .setContentText("Connected to " + profile.mHost + ":" + profile.mPort)
                .setOngoing(true);
        Class<? extends Activity> activityClass = notificationActivityClass;
        if (activityClass != null) {
            Intent open = new Intent(this, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        boolean wasRunning;
        synchronized (lock) {
            wasRunning = closeConnection();
        }
        if (wasRunning) VpnStatus.updateStateString("NOPROCESS", "");
        super.onDestroy();
    }
}
