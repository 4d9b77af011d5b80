/*
 * Test helper: an order's server on 127.0.0.1 that keeps each POST's Authorization header and body
 * and answers with the status codes it is given, the last one over and over.
 */
package net.quaromex.driver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Records the positions that BackgroundTask sends. */
final class PositionServer implements AutoCloseable {

    /** Each request as "Authorization header|body". */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    PositionServer(int... codes) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final AtomicInteger next = new AtomicInteger();
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestHeaders().getFirst("Authorization") + "|"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(codes[Math.min(next.getAndIncrement(), codes.length - 1)], -1);
            exchange.close();
        });
        server.start();
    }

    String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/positions";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
