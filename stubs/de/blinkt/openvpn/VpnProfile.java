// Stand-in for the OpenVPN library: no tunnel; plain TCP to the server, reporting what really happens.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.HashSet;
import java.util.UUID;

/** One server profile: the first remote of a parsed config plus the app's per-app settings. */
public class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID mUuid = UUID.randomUUID();
    public String mName;
    public final String mHost;
    public final int mPort;
    /** "tcp" or "udp" (as written in the config); the stand-in always connects over TCP. */
    public final String mProto;
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    /** true: mAllowedAppsVpn lists apps kept out of the VPN; false: only these apps use it. */
    public boolean mAllowedAppsVpnAreDisallowed = true;

    public VpnProfile(String host, int port, String proto) {
        mHost = host;
        mPort = port;
        mProto = proto;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
