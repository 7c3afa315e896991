// Stand-in for the OpenVPN library (de.blinkt.openvpn): the profiles of this process, and the one
// marked connected.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileManager {
    private static ProfileManager instance;
    private static VpnProfile connectedProfile;

    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    /**
     * The context is ignored and nothing is loaded from or saved to storage, so profiles last only
     * as long as the process. The library keeps them through the context.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    /** Adds the profile; one of the same name is replaced. */
    public synchronized void addProfile(VpnProfile profile) {
        VpnProfile old = getProfileByName(profile.mName);
        if (old != null) profiles.remove(old.getUuid().toString());
        profiles.put(profile.getUuid().toString(), profile);
    }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values())
            if (profile.mName != null && profile.mName.equals(name)) return profile;
        return null;
    }

    public static VpnProfile get(Context context, String uuid) {
        ProfileManager manager = getInstance(context);
        synchronized (manager) {
            return manager.profiles.get(uuid);
        }
    }

    public static synchronized void setConntectedVpnProfile(VpnProfile profile) {
        connectedProfile = profile;
    }

    public static synchronized void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }
}
