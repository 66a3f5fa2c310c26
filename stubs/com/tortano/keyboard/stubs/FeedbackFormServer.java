/*
 * Stand-in for the feedback form service (https://formspree.io/f/FORM_ID, which can't be had
 * here): a small local HTTP server that takes the app's form posts. Point the app at it with the
 * setting feedback_url in murmurkeyboard_settings (e.g. http://127.0.0.1:PORT/f/FORM_ID); without
 * that setting the app posts to the given URL.
 */
package com.tortano.keyboard.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Accepts POST /f/&lt;form id&gt; with an application/x-www-form-urlencoded body. A submission
 * needs a non-empty "message" field; it is stored and answered 200 {"ok":true}. Anything else is
 * answered 400 (missing message, body not form-encoded), 404 (other path) or 405 (other method).
 */
public final class FeedbackFormServer implements AutoCloseable {
    private final HttpServer server;
    private final String formId;
    private final List<Map<String, String>> submissions = Collections.synchronizedList(new ArrayList<>());

    /** Starts on 127.0.0.1 at a free port, taking posts for the given form id. */
    public FeedbackFormServer(String formId) throws IOException {
        this.formId = formId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL to store as the app's feedback_url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/f/" + formId;
    }

    /** The submissions received so far, each as its form fields. */
    public List<Map<String, String>> submissions() {
        synchronized (submissions) {
            return new ArrayList<>(submissions);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestURI().getPath().equals("/f/" + formId)) {
                reply(exchange, 404, "{\"error\":\"Form not found\"}");
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "{\"error\":\"Method not allowed\"}");
            } else {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type == null || !type.startsWith("application/x-www-form-urlencoded")) {
                    reply(exchange, 400, "{\"error\":\"Expected a form body\"}");
                    return;
                }
                Map<String, String> fields = parseForm(readBody(exchange.getRequestBody()));
                String message = fields.get("message");
                if (message == null || message.trim().isEmpty()) {
                    reply(exchange, 400, "{\"error\":\"message is required\"}");
                    return;
                }
                submissions.add(fields);
                reply(exchange, 200, "{\"ok\":true}");
            }
        } finally {
            exchange.close();
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
