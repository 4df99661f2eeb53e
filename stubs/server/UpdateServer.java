package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the update server behind BuildConfig.UPDATE_ORIGIN: a small HTTPS static file
 * server on this machine's port 443 that serves GET /download/<file> from a release folder, and
 * 404 for anything else. Its key and certificate (dns:app-updates.example) are in stubs/stub.p12.
 */
public final class UpdateServer {
    private static HttpsServer server;
    private static volatile Path folder;
    private static volatile CountDownLatch gate = new CountDownLatch(0);
    /** Counts down when a request arrives after close(). */
    public static volatile CountDownLatch arrived = new CountDownLatch(1);

    private UpdateServer() {
    }

    /** Starts the server once, and serves from the given folder from now on. */
    public static synchronized void serve(Path release) throws Exception {
        folder = release.toAbsolutePath();
        if (server != null) {
            return;
        }
        char[] password = "android".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (var input = new FileInputStream("stubs/stub.p12")) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", UpdateServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Holds every request until open() is called, so a test can act while a call waits on it. */
    public static void close() {
        arrived = new CountDownLatch(1);
        gate = new CountDownLatch(1);
    }

    public static void open() {
        gate.countDown();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            arrived.countDown();
            gate.await();
            String path = exchange.getRequestURI().getPath();
            Path file = folder.resolve(path.replaceFirst("^/download/", "")).normalize();
            if (!exchange.getRequestMethod().equals("GET") || !path.startsWith("/download/")
                    || !folder.equals(file.getParent()) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json")
                ? "application/json" : "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, Files.size(file));
            Files.copy(file, exchange.getResponseBody());
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }
}
