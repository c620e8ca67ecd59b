// Stand-in for the OpenVPN library: no tunnel; plain TCP to the server, reporting what really happens.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.*;
import java.util.*;

/** Reads an OpenVPN client config; only remote, port and proto are used. */
public class ConfigParser {

    /** A config that cannot be turned into a profile. */
    public static class ConfigParseError extends Exception {
        private static final long serialVersionUID = 1L;

        public ConfigParseError(String message) {
            super(message);
        }
    }

    /** Directive name to every occurrence's words (word 0 is the name). */
    private final Map<String, List<String[]>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                // inline block such as <ca>...</ca>: its content is skipped
                String end = "</" + line.substring(1);
                String l;
                do {
                    l = br.readLine();
                    if (l == null) throw new ConfigParseError("Unterminated block " + line);
                } while (!l.trim().equals(end));
                continue;
            }
            String[] words = line.split("\\s+");
            options.computeIfAbsent(words[0], k -> new ArrayList<>()).add(words);
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<String[]> remotes = options.get("remote");
        if (remotes == null || remotes.get(0).length < 2) throw new ConfigParseError("No remote in config");
        String[] remote = remotes.get(0);
        String portStr = remote.length > 2 ? remote[2] : firstArg("port", "1194");
        int port;
        try {
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            port = -1;
        }
        if (port < 1 || port > 65535) throw new ConfigParseError("Invalid port: " + portStr);
        String proto = remote.length > 3 ? remote[3] : firstArg("proto", "udp");
        if (proto.equals("tcp-client")) proto = "tcp";
        return new VpnProfile(remote[1], port, proto);
    }

    private String firstArg(String name, String def) {
        List<String[]> list = options.get(name);
        return list != null && list.get(0).length > 1 ? list.get(0)[1] : def;
    }
}
