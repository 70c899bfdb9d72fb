package com.dalmeria.inevent.stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** What the backend stand-in stored, for tests to read. */
public final class Rows {

    public static List<JsonObject> of(BackendServer server, String table) {
        synchronized (server.store) {
            return new ArrayList<>(server.store.table(table));
        }
    }
}
