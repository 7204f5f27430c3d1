// Stand-in for the hub (https://hub.example), the hosted server that can't be had here: a small
// HTTPS server on this machine. surefire's argLine points hub.example at 127.0.0.1 (stubs/hosts)
// and makes the test JVM trust the certificate that the build makes (target/hub.p12). Each part of
// the hub (downloads, releases, accounts) routes its own paths onto it.
package games.crowbot.stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HubStandIn {
    /** One server for the JVM: Robolectric's sandboxes each load this class again. */
    private static final String KEY = "crowbot.hub.server";

    private HubStandIn() {
    }

    /** Routes a path (and everything below it) to the handler, replacing an older route. */
    public static synchronized void route(String path, HttpHandler handler) {
        HttpsServer server = server();
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException none) {
            // The path had no route yet.
        }
        server.createContext(path, handler);
    }

    private static HttpsServer server() {
        Object running = System.getProperties().get(KEY);
        if (running instanceof HttpsServer) return (HttpsServer) running;
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("crowbot.hub.keystore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            managers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(managers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 16);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "hub-stand-in");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            System.getProperties().put(KEY, server);
            return server;
        } catch (Exception failed) {
            throw new IllegalStateException("The hub stand-in could not start", failed);
        }
    }
}
