/*
 * Stand-in for the backend's database (the company's event API behind DefAPI.HOST cannot be had
 * here): in-memory tables of JSON rows, filled from seed.json at start, plus the sign-in sessions.
 */
package com.dalmeria.inevent.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class Store {
    /** Rows by table name, e.g. "people", "events", "eventPeople", "tags", "activities". */
    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    /** tokenID → personID. */
    final Map<String, Integer> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * Loads the seed. A string value "@N HH:MM" becomes the epoch seconds (as a string) of that
     * time N days from today (UTC), so the seeded events stay around today.
     */
    Store() {
        try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            JsonObject seed = new JsonParser().parse(in).getAsJsonObject();
            for (Entry<String, JsonElement> table : seed.entrySet()) {
                for (JsonElement row : table.getValue().getAsJsonArray()) {
                    JsonObject o = row.getAsJsonObject();
                    for (Entry<String, JsonElement> e : o.entrySet()) {
                        if (e.getValue().isJsonPrimitive() && e.getValue().getAsString().startsWith("@"))
                            o.addProperty(e.getKey(), relativeDate(e.getValue().getAsString()));
                    }
                    table(table.getKey()).add(o);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read seed.json", e);
        }
    }

    static String relativeDate(String spec) {
        String[] p = spec.substring(1).trim().split("\\s+");
        LocalDate day = LocalDate.now(ZoneOffset.UTC).plusDays(Integer.parseInt(p[0]));
        LocalTime time = p.length > 1 ? LocalTime.parse(p[1]) : LocalTime.MIDNIGHT;
        return String.valueOf(day.atTime(time).toEpochSecond(ZoneOffset.UTC));
    }

    public List<JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** The rows of a table whose key equals value (compared as strings). */
    List<JsonObject> where(String table, String key, Object value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : table(table)) {
            if (o.has(key) && o.get(key).getAsString().equals(String.valueOf(value)))
                out.add(o);
        }
        return out;
    }

    public JsonObject find(String table, String key, Object value) {
        List<JsonObject> rows = where(table, key, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Adds the row under the next free id in idKey and returns it. */
    JsonObject insert(String table, String idKey, JsonObject row) {
        int max = 0;
        for (JsonObject o : table(table))
            max = Math.max(max, o.get(idKey).getAsInt());
        row.addProperty(idKey, String.valueOf(max + 1));
        table(table).add(row);
        return row;
    }

    String newToken() {
        return String.format("%032x", new java.math.BigInteger(128, random));
    }

    JsonObject session(String tokenID) {
        Integer personID = sessions.get(tokenID);
        return personID == null ? null : find("people", "personID", personID);
    }

    /** Applies limit/offset (either may be absent) to a list, as the app pages its lists. */
    static JsonArray page(List<JsonObject> rows, Req r) {
        int offset = Math.max(0, r.intParam("offset", 0));
        int limit = r.intParam("limit", Integer.MAX_VALUE);
        JsonArray out = new JsonArray();
        for (int i = offset; i < rows.size() && out.size() < limit; i++)
            out.add(rows.get(i));
        return out;
    }
}
