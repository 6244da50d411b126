/*
 * Stand-in for the NTRIP caster (rtk-caster.example ports 3000 and 2000, 9002 for the other
 * environment; the host names reach it through stubs/hosts), which cannot be had here. It checks
 * each client's Basic login against the accounts it holds, answers "ICY 200 OK" or refuses with
 * 401, streams the correction bytes it is given every 200 ms while the client stays, and keeps the
 * NMEA lines clients send up.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NtripCasterStandIn implements AutoCloseable {

    /** One login attempt: port, mount point, user, password and whether it was let in. */
    public static final class Login {
        public final int port;
        public final String mountPoint;
        public final String user;
        public final String password;
        public final boolean accepted;

        Login(int port, String mountPoint, String user, String password, boolean accepted) {
            this.port = port;
            this.mountPoint = mountPoint;
            this.user = user;
            this.password = password;
            this.accepted = accepted;
        }
    }

    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    public final List<Login> logins = new CopyOnWriteArrayList<>();
    public final List<String> sentences = new CopyOnWriteArrayList<>();
    public volatile byte[] corrections = new byte[0];
    private final List<ServerSocket> servers = new ArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public static NtripCasterStandIn start(int... ports) throws IOException {
        NtripCasterStandIn caster = new NtripCasterStandIn();
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        for (int port : ports) {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(loopback, port));
            caster.servers.add(server);
            daemon("caster-" + port, () -> {
                while (!server.isClosed()) {
                    try {
                        Socket client = server.accept();
                        daemon("caster-client", () -> caster.serve(port, client));
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
        }
        return caster;
    }

    private static void daemon(String name, Runnable work) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(int port, Socket client) {
        try (client) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
            String mountPoint = "";
            String user = "";
            String password = "";
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                if (line.startsWith("GET ")) {
                    mountPoint = line.split(" ")[1].substring(1);
                } else if (line.regionMatches(true, 0, "Authorization: Basic ", 0, 21)) {
                    String login = new String(Base64.getDecoder().decode(line.substring(21).trim()), StandardCharsets.UTF_8);
                    int colon = login.indexOf(':');
                    user = login.substring(0, Math.max(colon, 0));
                    password = login.substring(colon + 1);
                }
            }
            // The mount point is only recorded and never checked, so any mount point, even an
            // empty one, gets the same login check and the same stream; an NTRIP caster instead
            // answers a request for a mount point it does not have with its source table.
            boolean accepted = password.equals(accounts.get(user));
            logins.add(new Login(port, mountPoint, user, password, accepted));
            OutputStream out = client.getOutputStream();
            if (!accepted) {
                out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            clients.add(client);
            daemon("caster-nmea", () -> {
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        if (line.startsWith("$")) {
                            sentences.add(line);
                        }
                    }
                } catch (IOException ignored) {
                    // the client left
                }
            });
            while (!client.isClosed()) {
                byte[] piece = corrections;
                if (piece.length > 0) {
                    out.write(piece);
                    out.flush();
                }
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            // the client left or the caster dropped it
        } finally {
            clients.remove(client);
        }
    }

    public int streamingClients() {
        return clients.size();
    }

    /** Drops every client that is streaming, as a caster does when it goes away. */
    public void dropClients() throws IOException {
        for (Socket client : clients) {
            client.close();
        }
    }

    @Override
    public void close() throws IOException {
        dropClients();
        for (ServerSocket server : servers) {
            server.close();
        }
    }
}
