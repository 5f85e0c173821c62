package com.welrenex;

import com.ixtenix.funnetworks.LoopbackBackend;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * A loopback server for the ad engine's tests: it keeps each request ("METHOD uri", and " body" when it has one) and answers a path with the body
 * set for it (404 without), after delayMs. As the JVM's HTTP proxy it also takes the named hosts' requests.
 */
public class AdServer {

    public final List<String> requests = new ArrayList<String>();
    private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
    public volatile long delayMs;
    private final HttpServer server;

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            }
            String answer = answers.get(exchange.getRequestURI().getPath());
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                return;
            }
            byte[] reply = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void answer(String path, String body) {
        answers.put(path, body);
    }

    /** How many requests so far start with the text. */
    public int count(String start) {
        synchronized (requests) {
            return (int) requests.stream().filter(request -> request.startsWith(start)).count();
        }
    }

    /** Named hosts' plain HTTP goes to this server. */
    public void proxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Runs the main looper until the condition holds, 20 s at most. */
    public static void await(BooleanSupplier condition) throws Exception {
        LoopbackBackend.waitUntil(20000, condition::getAsBoolean);
    }
}
