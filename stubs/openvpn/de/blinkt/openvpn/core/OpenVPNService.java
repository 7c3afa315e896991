// Stand-in for the OpenVPN library's service (de.blinkt.openvpn). The tunnel itself is a device
// and is not built: starting the service with a profile reports CONNECTED for that profile's first
// remote, stopVPN reports NOPROCESS. No packets move.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;

/**
 * Extends Service, not VpnService as in the library, so no tunnel interface exists.
 */
public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent == null ? null : intent.getStringExtra(LaunchVPN.EXTRA_KEY);
        VpnProfile profile = uuid == null ? null : ProfileManager.get(this, uuid);
        if (profile == null || profile.mConnections.length == 0) {
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return START_NOT_STICKY;
        }
        ProfileManager.setConntectedVpnProfile(profile);
        VpnStatus.setConnectedVPN(uuid);
        VpnStatus.updateStateString("CONNECTED", profile.mConnections[0].mServerName, 0,
                ConnectionStatus.LEVEL_CONNECTED);
        return START_STICKY;
    }
}
