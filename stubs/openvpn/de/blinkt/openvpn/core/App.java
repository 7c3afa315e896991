// Stand-in for the OpenVPN library (de.blinkt.openvpn): the flag the app's screens keep for
// whether a VPN connection is started.
package de.blinkt.openvpn.core;

public class App {
    public static boolean isStart = false;
}
