package com.htc.mirrorlinkserver.tmserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The head unit's GENA side for the tests: an HTTP server on loopback that subscribes to the
 * device's services and keeps the event messages (NOTIFY) they send.
 */
public class EventSink implements AutoCloseable {
    private final HttpServer server;
    private final List<String> events = new CopyOnWriteArrayList<>();

    public EventSink() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            events.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    /** Subscribes to the events of the service (e.g. TmApplicationServer) of the device; returns the status. */
    public int subscribe(String descriptionUrl, String service) throws IOException, InterruptedException {
        String base = descriptionUrl.substring(0, descriptionUrl.length() - "/desc".length());
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/svc/upnp-org/" + service + "1/event"))
                .method("SUBSCRIBE", HttpRequest.BodyPublishers.noBody())
                .header("CALLBACK", "<http://127.0.0.1:" + server.getAddress().getPort() + "/" + service + ">")
                .header("NT", "upnp:event")
                .header("TIMEOUT", "Second-300")
                .build();
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                .send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /** Whether an event carried the state variable with this value. */
    public boolean received(String variable, String value) {
        String property = "<" + variable + ">" + value + "</" + variable + ">";
        return events.stream().anyMatch(event -> event.contains(property));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
