/*
 * Part of the backend stand-in (see BackendServer): one request's parameters, read from the query
 * and from a form-encoded body (the old-style calls may send an empty one), and its caller.
 */
package com.dalmeria.inevent.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Req {
    private final Map<String, String> params = new HashMap<>();
    /** The raw body and its type, for multipart uploads. */
    public final byte[] body;
    public final String contentType;
    /** Set by BackendServer before the action runs. */
    Store store;

    Req(String query, String contentType, byte[] body) {
        this.body = body;
        this.contentType = contentType == null ? "" : contentType;
        if (!this.contentType.startsWith("multipart/"))
            parse(new String(body, StandardCharsets.UTF_8));
        parse(query);
    }

    private void parse(String s) {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // a malformed pair is skipped
            }
        }
    }

    /** The value of a query or form parameter, or null when it is absent. */
    public String param(String name) {
        return params.get(name);
    }

    /** The parameter, or "" when it is absent. */
    public String text(String name) {
        String v = params.get(name);
        return v == null ? "" : v.trim();
    }

    public int intParam(String name, int def) {
        try {
            return Integer.parseInt(text(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A parameter holding a JSON array, e.g. content=[{"key":..,"value":..}]. Throws 400 if not. */
    public JsonArray jsonArray(String name) {
        try {
            return new JsonParser().parse(text(name)).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new BackendServer.Status(400);
        }
    }

    /**
     * The signed-in caller (a "people" row) for tokenID, or null when no token is sent.
     * An unknown token answers 401, which makes the app sign out.
     */
    public JsonObject caller() {
        if (text("tokenID").isEmpty())
            return null;
        JsonObject person = store.session(text("tokenID"));
        if (person == null)
            throw new BackendServer.Status(401);
        return person;
    }

    /** The caller; a missing token answers 401 too. */
    public JsonObject user() {
        JsonObject person = caller();
        if (person == null)
            throw new BackendServer.Status(401);
        return person;
    }
}
