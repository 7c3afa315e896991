// Stand-in for the OpenVPN library (de.blinkt.openvpn): reads an OpenVPN text configuration into
// a VpnProfile: its remotes with their port and protocol (remote, port, proto). Inline blocks such
// as <ca> are read whole; other options are read and left alone.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final Map<String, List<List<String>>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        for (String line; (line = lines.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder body = new StringBuilder();
                for (String inner; ; ) {
                    inner = lines.readLine();
                    if (inner == null) throw new ConfigParseError("Unterminated <" + tag + "> block");
                    if (inner.trim().equals("</" + tag + ">")) break;
                    body.append(inner).append('\n');
                }
                add(tag, Arrays.asList(tag, body.toString()));
            } else {
                // Words are split at whitespace only. The library's parser also honours quoted
                // arguments and backslash escapes, so a quoted value containing spaces becomes
                // several words here.
                List<String> words = Arrays.asList(line.split("\\s+"));
                add(words.get(0), words);
            }
        }
    }

    private void add(String option, List<String> args) {
        options.computeIfAbsent(option, k -> new ArrayList<>()).add(args);
    }

    private String last(String option, int index) {
        List<List<String>> all = options.get(option);
        if (all == null) return null;
        List<String> args = all.get(all.size() - 1);
        return args.size() > index ? args.get(index) : null;
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<List<String>> remotes = options.get("remote");
        if (remotes == null) throw new ConfigParseError("No remote in the configuration");
        String proto = last("proto", 1);
        if (proto != null && !proto.startsWith("udp") && !proto.startsWith("tcp"))
            throw new ConfigParseError("Unknown protocol " + proto);
        String port = last("port", 1);
        VpnProfile profile = new VpnProfile("converted Profile");
        List<Connection> connections = new ArrayList<>();
        for (List<String> remote : remotes) {
            if (remote.size() < 2) throw new ConfigParseError("remote without a host");
            Connection connection = new Connection();
            connection.mServerName = remote.get(1);
            if (remote.size() > 2) connection.mServerPort = remote.get(2);
            else if (port != null) connection.mServerPort = port;
            try {
                Integer.parseInt(connection.mServerPort);
            } catch (NumberFormatException e) {
                throw new ConfigParseError("Bad port " + connection.mServerPort);
            }
            String remoteProto = remote.size() > 3 ? remote.get(3) : proto;
            connection.mUseUdp = remoteProto == null || remoteProto.startsWith("udp");
            connections.add(connection);
        }
        profile.mConnections = connections.toArray(new Connection[0]);
        return profile;
    }
}
