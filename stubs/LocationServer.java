/*
 * STAND-IN for the order's server, which can't be had here. Run as
 * `java stubs/LocationServer.java PORT [ENDED_TOKEN...]`: it listens on 127.0.0.1:PORT, takes the
 * positions that BackgroundTask POSTs, prints each one's token and position and answers 204; it
 * answers 401 without a bearer token, and 410 for a token given as ended (its order delivered).
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class LocationServer {

    public static void main(String[] args) throws Exception {
        final List<String> ended = Arrays.asList(args).subList(1, args.length);
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            final String auth = exchange.getRequestHeaders().getFirst("Authorization");
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final int code;
            if (auth == null || !auth.startsWith("Bearer ")) {
                code = 401;
            } else if (ended.contains(auth.substring(7))) {
                code = 410;
            } else {
                code = 204;
            }
            System.out.println("server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " token " + (auth != null ? auth.replaceFirst("^Bearer ", "") : "none") + " " + body + " -> " + code);
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        System.out.println("server: listening on 127.0.0.1:" + args[0]);
    }
}
