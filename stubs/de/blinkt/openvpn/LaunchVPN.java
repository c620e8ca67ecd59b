// Stand-in for the OpenVPN library: no tunnel; plain TCP to the server, reporting what really happens.
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

/** Asks for the VPN permission if needed, starts OpenVPNService with the EXTRA_KEY profile, finishes. */
public class LaunchVPN extends Activity {
    /** Intent extra: the profile's UUID as a string (also used for OpenVPNService's start intent). */
    public static final String EXTRA_KEY = "de.blinkt.openvpn.PROFILE_UUID";
    private static final int REQUEST_VPN_PERMISSION = 70;

    private VpnProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra(EXTRA_KEY);
        profile = uuid == null ? null : ProfileManager.get(this, uuid);
        if (profile == null) {
            VpnStatus.logInfo("LaunchVPN: no profile with UUID " + uuid);
            finish();
            return;
        }
        Intent permission = VpnService.prepare(this);
        if (permission == null) {
            startVpn();
        } else try {
            startActivityForResult(permission, REQUEST_VPN_PERMISSION);
        } catch (ActivityNotFoundException e) {
            VpnStatus.logException(e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN_PERMISSION && resultCode == RESULT_OK) {
            startVpn();
        } else {
            VpnStatus.logInfo("LaunchVPN: VPN permission was not granted");
            finish();
        }
    }

    private void startVpn() {
        startService(new Intent(this, OpenVPNService.class).putExtra(EXTRA_KEY, profile.getUUID().toString()));
        finish();
    }
}
