/*
 * Stand-in for the usage collector that Usage posts to; the real one is not available here. It
 * serves POST /api/usage on 127.0.0.1 (port 42733, or the first argument), prints each JSON body
 * it receives on a line of its own and answers 200. Any other method gets 405.
 * Start: java stubs/Collector.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Collector {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 42733;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/usage", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                System.out.println(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, -1);
            } else exchange.sendResponseHeaders(405, -1);
            exchange.close();
        });
        server.start();
        System.out.println("usage collector stand-in ready on 127.0.0.1:" + port);
    }
}
