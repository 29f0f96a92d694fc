// Replacement for the house-ads server and the purchase server, which are not on these machines:
// one small HTTP server on this machine. GET serves files below a folder (the bundled ads in
// src/main/assets by default) with their Content-Length; a POST or PUT to
// .../purchases/android/horse/purchases/ is kept, shown and answered with 200.
// Run: java stubs/server/LocalServer.java [folder] [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class LocalServer implements HttpHandler {
    static final String PURCHASES = "/purchases/android/horse/purchases/";

    final File m_root;
    public final List<String> m_purchases = new ArrayList<>();

    public LocalServer(File root) {
        m_root = root;
    }

    public static HttpServer start(LocalServer handler, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "src/main/assets");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8753;
        start(new LocalServer(root), port);
        System.out.println("serving " + root + " on http://127.0.0.1:" + port + "/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean get = exchange.getRequestMethod().equals("GET");
        File file = new File(m_root, path);
        int status = 200;
        byte[] body;
        if (!get && path.endsWith(PURCHASES)) {
            String purchase = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (m_purchases) {
                m_purchases.add(purchase);
            }
            System.out.println("purchase received: " + purchase);
            body = "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
        } else if (get && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            status = 404;
            body = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
