// Stands in for the app's socket.io presence server (port 3000 on the API host): clients announce their client name
// with "adduser" (and "updateusers" after a reconnection) and count as online until their socket disconnects.
package standin.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SocketServer {

    private final Map<UUID, String> names = new ConcurrentHashMap<>(); // session -> client name
    private SocketIOServer server;
    private int port;
    private volatile boolean reachable = true;

    /** Starts on a free loopback port; returns the port. */
    public synchronized int start() throws IOException {
        try (ServerSocket s = new ServerSocket()) {
            s.bind(new InetSocketAddress("127.0.0.1", 0));
            port = s.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        config.setAuthorizationListener(data -> reachable);
        server = new SocketIOServer(config);
        server.addEventListener("adduser", String.class, (client, name, ack) -> announce(client, name));
        server.addEventListener("updateusers", String.class, (client, name, ack) -> announce(client, name));
        server.addDisconnectListener(client -> {
            if (names.remove(client.getSessionId()) != null) broadcast();
        });
        server.start();
        return port;
    }

    private void announce(SocketIOClient client, String name) {
        if (name == null || name.trim().isEmpty() || name.equals("null")) return;
        names.put(client.getSessionId(), name.trim());
        broadcast();
    }

    /** Tells every connected client who is online (event "updateusers", the list of client names). */
    private void broadcast() {
        server.getBroadcastOperations().sendEvent("updateusers", new ArrayList<>(online()));
    }

    public synchronized void stop() {
        if (server != null) server.stop();
        server = null;
        names.clear();
    }

    /** The phone's network goes off (its connections drop and new ones fail) or comes back. */
    public void reachable(boolean on) {
        reachable = on;
        if (!on && server != null) for (SocketIOClient c : server.getAllClients()) c.disconnect();
    }

    public String url() { return "http://127.0.0.1:" + port + "/"; }

    /** Client names with at least one connected socket. */
    public Set<String> online() {
        return new TreeSet<>(names.values());
    }
}
