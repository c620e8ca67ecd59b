// Stand-in for the OpenVPN library: no tunnel; plain TCP to the server, reporting what really happens.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.VpnProfile;

import java.io.*;
import java.util.*;

/** Profiles by UUID, serialized to files/vpnprofiles/UUID; UUID list and connected one in prefs. */
public class ProfileManager {
    private static final String PREFS = "openvpn_profiles";
    private static final String KEY_LIST = "profile_uuids";
    private static final String KEY_CONNECTED = "connected_profile";
    private static ProfileManager instance;

    private final File dir;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    private ProfileManager(Context context) {
        dir = new File(context.getFilesDir(), "vpnprofiles");
        for (String uuid : prefs(context).getStringSet(KEY_LIST, new HashSet<>())) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, uuid)))) {
                VpnProfile p = (VpnProfile) in.readObject();
                profiles.put(p.getUUID().toString(), p);
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                VpnStatus.logException(e);
            }
        }
    }

    /** Loads the saved profiles on first use (again if the app's files directory changed). */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null || !instance.dir.getParentFile().equals(context.getFilesDir())) {
            instance = new ProfileManager(context);
        }
        return instance;
    }

    /** Adds the profile under its UUID; profiles with the same name stay. */
    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    /** Removes the profile, deletes its file and saves the UUID list. */
    public synchronized void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUID().toString());
        saveProfileList(context);
    }

    public synchronized void saveProfile(Context context, VpnProfile profile) {
        dir.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(new File(dir, profile.getUUID().toString())))) {
            out.writeObject(profile);
        } catch (IOException e) {
            VpnStatus.logException(e);
        }
    }

    /** Saves the UUID list and deletes files of profiles no longer in it. */
    public synchronized void saveProfileList(Context context) {
        prefs(context).edit().putStringSet(KEY_LIST, new HashSet<>(profiles.keySet())).apply();
        File[] files = dir.listFiles();
        for (File f : files != null ? files : new File[0]) {
            if (!profiles.containsKey(f.getName())) f.delete();
        }
    }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile p : profiles.values()) {
            if (p.mName != null && p.mName.equals(name)) return p;
        }
        return null;
    }

    public static VpnProfile get(Context context, String uuid) {
        ProfileManager pm = getInstance(context);
        synchronized (pm) {
            return pm.profiles.get(uuid);
        }
    }

    /** Records the profile the service is connected with and tells the status listeners. */
    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        String uuid = profile.getUUID().toString();
        prefs(context).edit().putString(KEY_CONNECTED, uuid).apply();
        VpnStatus.setConnectedVPNProfile(uuid);
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        prefs(context).edit().remove(KEY_CONNECTED).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
