/*
 * Part of the backend stand-in (see BackendServer): the staff actions of the company's event API:
 * check-in and check-out at the event and its activities with their statistics, the badge kiosk
 * (printer layout, texts, print log), lead rating, the people ranking and the event's beacons.
 */
package com.dalmeria.inevent.stubserver;

import com.dalmeria.inevent.stubserver.BackendServer.Status;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class StaffActions {

    static void register(BackendServer s) {
        Store st = s.store;

        // code is the scanned person's id; activityID (optional) narrows the check to an activity.
        // The answer is who is in now: "present" and their ids as strings.
        s.on("checklog.checkIn", r -> checkLog(st, r, "in"));
        s.on("checklog.checkOut", r -> checkLog(st, r, "out"));
        // tiny=1: who is in (event or activity); else the counts of the event and of each activity.
        s.on("checklog.stats", r -> {
            staff(r);
            int eventID = PersonActions.event(st, r);
            if ("1".equals(r.param("tiny")))
                return presence(st, eventID, r.intParam("activityID", 0));
            JsonArray event = new JsonArray();
            event.add(count("Enrolled", approved(st, eventID)));
            event.add(count("Checked in", inside(st, eventID, 0).size()));
            JsonArray activity = new JsonArray();
            for (JsonObject a : st.where("activities", "eventID", eventID))
                activity.add(count(a.get("name").getAsString(), inside(st, eventID, a.get("activityID").getAsInt()).size()));
            JsonObject stats = new JsonObject();
            stats.add("event", event);
            stats.add("activity", activity);
            return stats;
        });

        // The event's label layout; none stored gives an empty answer (the app uses its default).
        s.on("event.printer.get", r -> {
            r.user();
            return st.find("printers", "eventID", PersonActions.event(st, r));
        });
        // Kiosk texts of the event: {type, value}.
        s.on("placeholder.find", r -> {
            r.user();
            JsonArray out = new JsonArray();
            for (JsonObject p : st.where("placeholders", "eventID", PersonActions.event(st, r)))
                out.add(p);
            return out;
        });
        s.on("event.person.print", r -> {
            JsonObject user = staff(r);
            JsonObject print = new JsonObject();
            print.addProperty("eventID", String.valueOf(PersonActions.event(st, r)));
            print.addProperty("personID", person(st, r).get("personID").getAsString());
            print.addProperty("date", r.text("date"));
            print.add("staffID", user.get("personID"));
            st.table("prints").add(print);
            return null;
        });
        // "list": the ids (numbers) of the people whose badge was printed at the event.
        s.on("event.person.printed", r -> {
            staff(r);
            Set<Integer> ids = new LinkedHashSet<>();
            for (JsonObject p : st.where("prints", "eventID", PersonActions.event(st, r)))
                ids.add(p.get("personID").getAsInt());
            JsonArray list = new JsonArray();
            for (Integer id : ids)
                list.add(id);
            JsonObject out = new JsonObject();
            out.add("list", list);
            return out;
        });

        // The caller's grade (key "grade") for a lead, kept per event and caller.
        s.on("person.favorite.operate", r -> {
            JsonObject user = r.user();
            int eventID = PersonActions.event(st, r);
            JsonObject lead = person(st, r);
            if (!"grade".equals(r.text("key")))
                throw new Status(400);
            JsonObject row = null;
            for (JsonObject l : st.where("leads", "eventID", eventID))
                if (l.get("ownerID").getAsString().equals(user.get("personID").getAsString())
                        && l.get("personID").getAsString().equals(lead.get("personID").getAsString()))
                    row = l;
            if (row == null) {
                row = new JsonObject();
                row.addProperty("eventID", String.valueOf(eventID));
                row.add("ownerID", user.get("personID"));
                row.add("personID", lead.get("personID"));
                st.table("leads").add(row);
            }
            row.addProperty("grade", r.text("value"));
            return PersonActions.out(st, lead, eventID);
        });


        // selection=has-action keeps the beacons that trigger something.
        s.on("beacon.event.find", r -> {
            r.user();
            boolean hasAction = "has-action".equals(r.param("selection"));
            JsonArray out = new JsonArray();
            for (JsonObject b : st.where("beacons", "eventID", PersonActions.event(st, r)))
                if (!hasAction || b.get("beaconActionID").getAsInt() > 0)
                    out.add(b);
            return out;
        });
        // The caller came near the beacon of that action.
        s.on("beacon.log.bind", r -> {
            JsonObject user = r.user();
            if (st.find("beacons", "beaconActionID", r.text("beaconActionID")) == null)
                throw new Status(404);
            JsonObject log = new JsonObject();
            log.addProperty("beaconActionID", r.text("beaconActionID"));
            log.add("personID", user.get("personID"));
            log.addProperty("date", String.valueOf(System.currentTimeMillis() / 1000));
            st.table("beaconLogs").add(log);
            return null;
        });
    }

    /** The caller, who must be staff of the company. */
    private static JsonObject staff(Req r) {
        JsonObject user = r.user();
        if (!PersonActions.isStaff(user))
            throw new Status(403);
        return user;
    }

    private static JsonObject person(Store st, Req r) {
        JsonObject p = st.find("people", "personID", r.text("personID"));
        if (p == null)
            throw new Status(404);
        return p;
    }

    /**
     * Logs the check and updates who is in. At the event it also sets the person's "present";
     * checking in at an activity needs an activity of the event.
     */
    private static JsonObject checkLog(Store st, Req r, String direction) {
        staff(r);
        int eventID = PersonActions.event(st, r);
        int activityID = r.intParam("activityID", 0);
        if (activityID != 0 && st.where("activities", "activityID", activityID).stream()
                .noneMatch(a -> a.get("eventID").getAsInt() == eventID))
            throw new Status(404);
        JsonObject p = st.find("people", "personID", r.text("code"));
        if (p == null)
            throw new Status(404);
        JsonObject log = new JsonObject();
        log.addProperty("eventID", String.valueOf(eventID));
        log.addProperty("activityID", String.valueOf(activityID));
        log.add("personID", p.get("personID"));
        log.addProperty("direction", direction);
        log.addProperty("date", r.text("date"));
        st.table("checklogs").add(log);
        if (activityID == 0)
            PersonActions.enrollment(st, p, eventID).addProperty("present", direction.equals("in") ? "1" : "0");
        return presence(st, eventID, activityID);
    }

    /** The ids (strings) of the people whose last check at the event or activity was in. */
    private static Set<String> inside(Store st, int eventID, int activityID) {
        Map<String, String> last = new TreeMap<>();
        for (JsonObject log : st.where("checklogs", "eventID", eventID))
            if (log.get("activityID").getAsInt() == activityID)
                last.put(log.get("personID").getAsString(), log.get("direction").getAsString());
        Set<String> in = new LinkedHashSet<>();
        for (Map.Entry<String, String> e : last.entrySet())
            if (e.getValue().equals("in"))
                in.add(e.getKey());
        return in;
    }

    private static JsonObject presence(Store st, int eventID, int activityID) {
        JsonArray ids = new JsonArray();
        for (String id : inside(st, eventID, activityID))
            ids.add(id);
        JsonObject out = new JsonObject();
        out.addProperty("present", ids.size());
        out.add("ids", ids);
        return out;
    }

    private static int approved(Store st, int eventID) {
        int n = 0;
        for (JsonObject ep : st.where("eventPeople", "eventID", eventID))
            if (ep.get("approved").getAsString().equals("1"))
                n++;
        return n;
    }

    private static JsonObject count(String name, int count) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("count", count);
        return o;
    }
}
