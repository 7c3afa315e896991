// Stand-in for the OpenVPN library (de.blinkt.openvpn): one remote server of a profile.
package de.blinkt.openvpn.core;

public class Connection {
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
}
