/*
 * Stand-in for the app's backend (the company's event API at DefAPI.HOST, which cannot be had
 * here): an in-memory HTTP server on 127.0.0.1 that answers the app's "<base>?action=..." calls
 * with the envelope {"count":N,"data":[...]}. Tests and the start command run it in-process;
 * main() runs it alone. The app reaches it through the system property inevent.api.url.
 */
package com.dalmeria.inevent.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    /** One backend action: returns a JsonObject (one entity), a JsonArray (a list) or null (none). */
    public interface Action {
        Object run(Req r);
    }

    /** Thrown by an action to answer with a bare status code. */
    public static class Status extends RuntimeException {
        final int code;

        public Status(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    public final Store store = new Store();
    /** Uploaded files by name, served at <base>files/<name>. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Action> actions = new HashMap<>();
    private HttpServer http;
    private ExecutorService executor;

    BackendServer() {
        PersonActions.register(this);
        StaffActions.register(this);
        EventActions.register(this);
        HomeActions.register(this);
        QuizActions.register(this);
        PeopleActions.register(this);
        FeedActions.register(this);
        ScheduleActions.register(this);
        SignInActions.register(this);
    }

    /** Starts a server with the seed data on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/api/", server::handle);
        server.executor = Executors.newFixedThreadPool(4);
        server.http.setExecutor(server.executor);
        server.http.start();
        return server;
    }

    /** The API base URL, e.g. http://127.0.0.1:8123/api/ (the value for inevent.api.url). */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    void on(String action, Action a) {
        actions.put(action, a);
    }

    private void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().startsWith("/api/files/")) {
            byte[] file = files.get(ex.getRequestURI().getPath().substring("/api/files/".length()));
            ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            try (OutputStream os = ex.getResponseBody()) {
                if (file != null)
                    os.write(file);
            }
            return;
        }
        int code = 200;
        JsonArray data = new JsonArray();
        try {
            Req r = new Req(ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody()));
            r.store = store;
            Action a = actions.get(r.param("action"));
            if (a == null) {
                System.err.println("backend stand-in: unknown action " + r.param("action"));
                throw new Status(404);
            }
            Object out;
            synchronized (store) {
                out = a.run(r);
            }
            if (out instanceof JsonArray)
                data = (JsonArray) out;
            else if (out != null)
                data.add((JsonObject) out);
        } catch (Status s) {
            code = s.code;
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("count", data.size());
        envelope.add("data", data);
        byte[] body = envelope.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Runs the server alone: java ... BackendServer [port] (default 8123). */
    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println("Backend stand-in at " + server.baseUrl());
    }
}
