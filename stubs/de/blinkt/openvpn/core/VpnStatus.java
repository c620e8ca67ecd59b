// Stand-in for the OpenVPN library: no tunnel; plain TCP to the server, reporting what really happens.
package de.blinkt.openvpn.core;

import android.util.Log;

import de.blinkt.openvpn.R;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/** State, traffic and log hub. Listeners are called on the reporting (often a background) thread. */
public class VpnStatus {
    private static final int MAX_LOG_LINES = 1000;

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static final ArrayDeque<String> logLines = new ArrayDeque<>();
    private static long lastIn, lastOut; // guarded by VpnStatus.class
    private static volatile boolean isBckg;

    // the last state, replayed to each new state listener so that a screen shows the current one
    private static String lastState = "NOPROCESS", lastMsg = "";
    private static int lastResId = R.string.state_noprocess;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static synchronized void addStateListener(StateListener listener) {
        if (stateListeners.addIfAbsent(listener)) listener.updateState(lastState, lastMsg, lastResId, lastLevel);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.addIfAbsent(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    /** Logs the state and sends it to every state listener; CONNECTING restarts the byte counts. */
    public static void updateStateString(String state, String msg) {
        if (msg == null) msg = "";
        if ("CONNECTING".equals(state)) {
            synchronized (VpnStatus.class) { lastIn = lastOut = 0; }
        }
        logInfo(msg.isEmpty() ? "State " + state : "State " + state + ": " + msg);
        int resId = getLocalizedState(state);
        ConnectionStatus level = "CONNECTED".equals(state) ? ConnectionStatus.LEVEL_CONNECTED
                : "CONNECTING".equals(state) ? ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                : resId == R.string.unknown_state ? ConnectionStatus.UNKNOWN_LEVEL
                : ConnectionStatus.LEVEL_NOTCONNECTED;
        synchronized (VpnStatus.class) {
            lastState = state;
            lastMsg = msg;
            lastResId = resId;
            lastLevel = level;
            for (StateListener l : stateListeners) l.updateState(state, msg, resId, level);
        }
    }

    public static int getLocalizedState(String state) {
        switch (String.valueOf(state)) {
            case "CONNECTING": return R.string.state_connecting;
            case "CONNECTED": return R.string.state_connected;
            case "DISCONNECTED": return R.string.state_disconnected;
            case "NOPROCESS": return R.string.state_noprocess;
            default: return R.string.unknown_state;
        }
    }

    /** Sends the totals and the change since the previous call (or since CONNECTING). */
    public static void updateByteCount(long in, long out) {
        long diffIn, diffOut;
        synchronized (VpnStatus.class) {
            diffIn = in - lastIn;
            diffOut = out - lastOut;
            lastIn = in;
            lastOut = out;
        }
        for (ByteCountListener l : byteCountListeners) l.updateByteCount(in, out, diffIn, diffOut);
    }

    public static void setConnectedVPNProfile(String uuid) {
        for (StateListener l : stateListeners) l.setConnectedVPN(uuid);
    }

    /** Whether the app's screen is in the background; only kept. */
    public static void setIsBckg(boolean background) {
        isBckg = background;
    }

    public static void logException(Throwable t) {
        logInfo("Error: " + t);
    }

    public static void logInfo(String message) {
        Log.i("VpnStatus", message);
        String line = String.format(Locale.US, "%tT %s", System.currentTimeMillis(), message);
        synchronized (logLines) {
            if (logLines.size() == MAX_LOG_LINES) logLines.removeFirst();
            logLines.addLast(line);
        }
    }

    /** A copy of the log, oldest line first. */
    public static List<String> getLogMessages() {
        synchronized (logLines) {
            return new ArrayList<>(logLines);
        }
    }
}
