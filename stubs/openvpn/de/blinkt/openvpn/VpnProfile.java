// Stand-in for the OpenVPN library (de.blinkt.openvpn), which no registry serves: a profile made
// from an OpenVPN configuration by core.ConfigParser.
package de.blinkt.openvpn;

import de.blinkt.openvpn.core.Connection;

import java.util.UUID;

public class VpnProfile {
    private final UUID mUuid = UUID.randomUUID();
    public String mName;
    public Connection[] mConnections = new Connection[0];

    public VpnProfile(String name) {
        mName = name;
    }

    public UUID getUuid() {
        return mUuid;
    }
}
