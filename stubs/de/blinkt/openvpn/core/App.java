// Stand-in for the OpenVPN library: no tunnel; plain TCP to the server, reporting what really happens.
package de.blinkt.openvpn.core;

import java.util.concurrent.atomic.AtomicBoolean;

/** Shared flag the app sets while it considers the VPN started. Not an Application. */
public class App {
    public static final AtomicBoolean isStart = new AtomicBoolean(false);
}
