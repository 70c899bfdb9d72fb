/*
 * Part of the backend stand-in (see BackendServer): the company settings and the event actions of
 * the company's event API.
 */
package com.dalmeria.inevent.stubserver;

import com.dalmeria.inevent.stubserver.BackendServer.Status;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class EventActions {

    static void register(BackendServer s) {
        Store st = s.store;

        // The company's feature flags and its "tabs" array (CompanyTool), asked before sign-in.
        s.on("company.tool.get", r -> {
            JsonObject company = st.find("companies", "companyID", r.text("companyID"));
            if (company == null)
                throw new Status(404);
            return company;
        });
        // The company's events by name and by a date window (epoch seconds: those that end after
        // dateBegin and begin before dateEnd), ordered by their start, a page at a time.
        s.on("company.event.find", r -> {
            JsonObject user = r.caller();
            String name = r.text("name").toLowerCase(Locale.ROOT);
            long from = longParam(r, "dateBegin", Long.MIN_VALUE), to = longParam(r, "dateEnd", Long.MAX_VALUE);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject e : st.where("events", "companyID", r.text("companyID"))) {
                if (e.get("name").getAsString().toLowerCase(Locale.ROOT).contains(name)
                        && e.get("dateEnd").getAsLong() >= from && e.get("dateBegin").getAsLong() <= to)
                    found.add(out(st, e, user));
            }
            found.sort(Comparator.comparingLong(e -> e.get("dateBegin").getAsLong()));
            return Store.page(found, r);
        });
        s.on("event.get", r -> {
            JsonObject user = r.caller();
            return out(st, st.find("events", "eventID", PersonActions.event(st, r)), user);
        });
        s.on("event.tool.get", r -> {
            JsonObject event = st.find("events", "eventID", PersonActions.event(st, r));
            JsonObject tool = new JsonObject();
            tool.add("eventID", event.get("eventID"));
            tool.add("duration", event.get("duration"));
            return tool;
        });
    }

    /** The event; "filled" is the caller's own (has the enrollment form been answered). */
    private static JsonObject out(Store st, JsonObject event, JsonObject user) {
        JsonObject o = event.deepCopy();
        JsonObject ep = user == null ? null : PersonActions.enrolled(st, user, event.get("eventID").getAsInt());
        if (ep != null)
            o.add("filled", ep.get("filled"));
        return o;
    }

    private static long longParam(Req r, String name, long def) {
        try {
            return Long.parseLong(r.text(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
