// Stand-in for the OpenVPN library (de.blinkt.openvpn): the level a reported state has.
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED
}
