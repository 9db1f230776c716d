// Stand-in for the licence server that LicenseManager.renewLicense asks (setting license.server).
// The real server cannot be had here, so this one refuses every request: HTTP 403 with an empty
// body, logging the path it was asked. It uses only the JDK's own HTTP server.
// Run: java stubs/LicenseServer.java [port]   (default port 8099, on 127.0.0.1)

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class LicenseServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            System.out.println("refused " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        System.out.println("licence server stand-in listening on 127.0.0.1:" + port);
    }
}
