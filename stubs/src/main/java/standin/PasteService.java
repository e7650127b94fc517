// Stand-in for the paste service (pastes.dev) that /caseopening debug uploads to.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** POST stores the body and answers {"key":"<key>"}; GET /<key> serves it. Usage: PasteService [port] */
public final class PasteService {

    private final HttpServer server;
    /**
     * Pastes live only in memory and are lost when the service stops, whereas pastes.dev keeps
     * them across restarts.
     */
    private final Map<String, String> pastes = new ConcurrentHashMap<>();

    public PasteService(final int port) throws IOException {
        // Listens only on the loopback address, so unlike pastes.dev it can be reached from this
        // machine alone.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(final String[] args) throws IOException {
        final PasteService service = new PasteService(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        service.start();
        System.out.println("Paste service on http://127.0.0.1:" + service.port());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            switch (exchange.getRequestMethod()) {
                case "POST" -> {
                    final String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    String key;
                    do key = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                    while (pastes.putIfAbsent(key, text) != null);
                    respond(exchange, 201, "application/json", "{\"key\":\"" + key + "\"}");
                }
                case "GET" -> {
                    final String text = pastes.get(exchange.getRequestURI().getPath().substring(1));
                    if (text == null) respond(exchange, 404, "text/plain", "Not found");
                    else respond(exchange, 200, "text/plain; charset=utf-8", text);
                }
                default -> respond(exchange, 405, "text/plain", "Method not allowed");
            }
        } finally {
            exchange.close();
        }
    }

    private static void respond(final HttpExchange exchange, final int status, final String type, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
