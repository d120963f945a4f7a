// Stands in for the app's two server hosts: starts the web service and the socket.io presence server on loopback
// and points the app at them through the iuv.server / iuv.socket system properties.
package standin.server;

import java.io.IOException;

public class StandInServers {

    public final WebService web = new WebService();
    public final SocketServer socket = new SocketServer();

    public static StandInServers start() throws IOException {
        StandInServers s = new StandInServers();
        s.web.socket = s.socket;
        s.web.start();
        s.socket.start();
        System.setProperty("iuv.server", s.web.url());
        System.setProperty("iuv.socket", s.socket.url());
        return s;
    }

    public void stop() {
        socket.stop();
        web.stop();
    }
}
