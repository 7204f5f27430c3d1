// Stand-in for the hub's file downloads (https://hub.example/...), which can't be had here: serves
// the bytes a test gives it at a path on the HubStandIn server, to the signed-in session only (a
// request without the session cookie gets 403), answers redirects it is told to give, and records
// the Cookie header each path received. serveElsewhere() serves the same way as another origin,
// https://hub.example:8443, on a second server with the hub's certificate.
package games.crowbot.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HubDownloads {
    public static final String ELSEWHERE = "https://hub.example:8443";
    private static final String ELSEWHERE_KEY = "crowbot.hub.elsewhere";
    private static final Map<String, String> cookies = new ConcurrentHashMap<>();

    private HubDownloads() {
    }

    /** Serves bytes at path; with a session cookie ("name=value"), only to requests carrying it. */
    public static void serve(String path, String type, byte[] bytes, String session) {
        HubStandIn.route(path, file(path, type, bytes, session));
    }

    /** Answers path with a redirect to location. */
    public static void redirect(String path, int status, String location) {
        HubStandIn.route(path, exchange -> {
            cookies.put(path, cookieOf(exchange));
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
    }

    /** Serves bytes at path of the other origin, ELSEWHERE. */
    public static void serveElsewhere(String path, String type, byte[] bytes) {
        HttpsServer server = elsewhere();
        synchronized (HubDownloads.class) {
            try {
                server.removeContext(path);
            } catch (IllegalArgumentException none) {
                // The path had no route yet.
            }
            server.createContext(path, file(ELSEWHERE + path, type, bytes, null));
        }
    }

    /** The Cookie header of the last request for path (ELSEWHERE + path there): "" for none. */
    public static String cookieSent(String path) {
        return cookies.get(path);
    }

    private static HttpHandler file(String key, String type, byte[] bytes, String session) {
        return exchange -> {
            String cookie = cookieOf(exchange);
            cookies.put(key, cookie);
            if (session != null && !Arrays.asList(cookie.split(";\\s*")).contains(session)) {
                exchange.sendResponseHeaders(403, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(bytes);
                }
            }
            exchange.close();
        };
    }

    private static String cookieOf(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        return cookie == null ? "" : cookie;
    }

    private static synchronized HttpsServer elsewhere() {
        Object running = System.getProperties().get(ELSEWHERE_KEY);
        if (running instanceof HttpsServer) return (HttpsServer) running;
        // A route starts the hub's server, whose TLS setup and certificate (SAN hub.example) are
        // reused here.
        HubStandIn.route("/.elsewhere", exchange -> exchange.sendResponseHeaders(404, -1));
        HttpsServer hub = (HttpsServer) System.getProperties().get("crowbot.hub.server");
        try {
            HttpsServer server = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8443), 16);
            server.setHttpsConfigurator(hub.getHttpsConfigurator());
            server.setExecutor(hub.getExecutor());
            server.start();
            System.getProperties().put(ELSEWHERE_KEY, server);
            return server;
        } catch (Exception failed) {
            throw new IllegalStateException("The other origin could not start", failed);
        }
    }
}
