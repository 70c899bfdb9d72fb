/*
 * Part of the backend stand-in (see BackendServer): the networking actions of the company's event
 * API — chats, favorites, allies (contact matching), the engagement ranking, meetings — and the
 * Facebook link. Facebook cannot be reached here, so facebook.update only keeps the token.
 */
package com.dalmeria.inevent.stubserver;

import com.dalmeria.inevent.stubserver.BackendServer.Status;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class PeopleActions {
    /** Ranking page size (analytics.get). */
    private static final int RANKING_PAGE = 20;
    /** A guest may check in to a meeting from this many seconds before it begins until it ends. */
    private static final long CHECK_IN_EARLY = 30 * 60;

    static void register(BackendServer s) {
        Store st = s.store;

        // With personID: the conversation with that person, newest first. Without: one row per
        // person the caller has chatted with, by the date of the last message, newest first.
        s.on("chat.find", r -> {
            int me = id(r.user());
            int eventID = PersonActions.event(st, r);
            List<JsonObject> chats = new ArrayList<>();
            for (JsonObject c : st.where("chats", "eventID", eventID))
                if (c.get("senderID").getAsInt() == me || c.get("receiverID").getAsInt() == me)
                    chats.add(c);
            chats.sort(Comparator.comparingLong((JsonObject c) -> c.get("date").getAsLong())
                    .thenComparingInt(c -> c.get("chatID").getAsInt()).reversed());
            if (r.param("personID") != null) {
                int other = r.intParam("personID", 0);
                chats.removeIf(c -> partner(c, me) != other);
                return Store.page(chats, r);
            }
            Map<Integer, JsonObject> rows = new LinkedHashMap<>();
            for (JsonObject c : chats) {
                JsonObject row = rows.get(partner(c, me));
                if (row == null) {
                    JsonObject p = st.find("people", "personID", partner(c, me));
                    row = new JsonObject();
                    row.add("personID", p.get("personID"));
                    row.add("name", p.get("name"));
                    row.add("image", p.get("image"));
                    row.addProperty("unreadMessages", 0);
                    row.add("lastChat", c);
                    rows.put(partner(c, me), row);
                }
                if (c.get("receiverID").getAsInt() == me && c.get("viewed").getAsString().equals("0"))
                    row.addProperty("unreadMessages", row.get("unreadMessages").getAsInt() + 1);
            }
            return Store.page(new ArrayList<>(rows.values()), r);
        });
        s.on("chat.create", r -> {
            JsonObject user = r.user();
            int eventID = PersonActions.event(st, r);
            if (st.find("people", "personID", r.text("personID")) == null)
                throw new Status(404);
            if (r.text("message").isEmpty())
                throw new Status(409);
            JsonObject c = new JsonObject();
            c.add("senderID", user.get("personID"));
            c.addProperty("receiverID", r.text("personID"));
            c.addProperty("eventID", String.valueOf(eventID));
            c.addProperty("message", r.text("message"));
            c.addProperty("date", String.valueOf(System.currentTimeMillis() / 1000));
            c.addProperty("viewed", "0");
            return st.insert("chats", "chatID", c);
        });
        // Marks as read what personID sent to the caller in the event.
        s.on("chat.view", r -> {
            int me = id(r.user());
            for (JsonObject c : st.where("chats", "eventID", r.intParam("eventID", 0)))
                if (c.get("receiverID").getAsInt() == me && c.get("senderID").getAsString().equals(r.text("personID")))
                    c.addProperty("viewed", "1");
            return null;
        });

        // The event's people by engagement: what each did in the app (tracking records) and the
        // messages each sent, relative to the most engaged person.
        s.on("analytics.get", r -> {
            r.user();
            int eventID = PersonActions.event(st, r);
            Map<String, Integer> actions = new LinkedHashMap<>();
            for (JsonObject ep : st.where("eventPeople", "eventID", eventID))
                if (ep.get("approved").getAsString().equals("1"))
                    actions.put(ep.get("personID").getAsString(), 0);
            List<JsonObject> done = new ArrayList<>(st.where("tracking", "eventID", eventID));
            done.addAll(st.where("chats", "eventID", eventID));
            for (JsonObject o : done) {
                JsonElement who = o.has("senderID") ? o.get("senderID") : o.get("personID");
                if (who != null && actions.containsKey(who.getAsString()))
                    actions.merge(who.getAsString(), 1, Integer::sum);
            }
            int max = 1;
            for (int n : actions.values())
                max = Math.max(max, n);
            List<JsonObject> ranking = new ArrayList<>();
            for (Map.Entry<String, Integer> e : actions.entrySet()) {
                JsonObject p = st.find("people", "personID", e.getKey());
                JsonObject row = new JsonObject();
                row.add("personID", p.get("personID"));
                row.add("name", p.get("name"));
                row.add("image", p.get("image"));
                row.addProperty("engagement", Math.round(100f * e.getValue() / max) / 100f);
                ranking.add(row);
            }
            ranking.sort(Comparator.comparingDouble((JsonObject o) -> o.get("engagement").getAsDouble()).reversed());
            int page = Math.max(1, r.intParam("page", 1));
            JsonArray out = new JsonArray();
            for (int i = (page - 1) * RANKING_PAGE; i < ranking.size() && out.size() < RANKING_PAGE; i++)
                out.add(ranking.get(i));
            return out;
        });

        // Stars a person of the event for the caller: by personID (networking), or by the QR code
        // a sponsor scanned, with the lead's grade.
        s.on("person.favorite.bind", r -> {
            JsonObject user = r.user();
            int eventID = PersonActions.event(st, r);
            JsonObject p = r.param("code") != null ? st.find("people", "qrCode", r.text("code"))
                    : st.find("people", "personID", r.text("personID"));
            if (p == null)
                throw new Status(404);
            JsonObject fav = mark(st, "favorites", user, eventID, id(p));
            if (r.param("grade") != null)
                fav.addProperty("grade", r.text("grade"));
            return seenBy(st, user, PersonActions.out(st, p, eventID));
        });
        s.on("person.favorite.dismiss", r -> {
            JsonObject user = r.user();
            int eventID = PersonActions.event(st, r);
            st.table("favorites").remove(marked(st, "favorites", id(user), eventID, r.intParam("personID", 0)));
            return null;
        });
        // The caller's address book (content=[{"emails":[..],"telephones":[..]}]): people of the
        // event with one of those e-mails become the caller's allies.
        s.on("ally.sync", r -> {
            JsonObject user = r.user();
            int eventID = PersonActions.event(st, r);
            List<String> emails = new ArrayList<>();
            for (JsonElement contact : r.jsonArray("content"))
                for (JsonElement e : contact.getAsJsonObject().getAsJsonArray("emails"))
                    emails.add(e.getAsString().trim().toLowerCase(Locale.ROOT));
            for (JsonObject ep : st.where("eventPeople", "eventID", eventID)) {
                JsonObject p = st.find("people", "personID", ep.get("personID").getAsString());
                if (p != user && emails.contains(p.get("email").getAsString().toLowerCase(Locale.ROOT)))
                    mark(st, "allies", user, eventID, id(p));
            }
            return null;
        });
        s.on("facebook.update", r -> {
            JsonObject user = r.user();
            if (r.text("facebookToken").isEmpty())
                throw new Status(409);
            st.table("facebookTokens").removeIf(t -> t.get("personID").getAsInt() == id(user));
            JsonObject token = new JsonObject();
            token.add("personID", user.get("personID"));
            token.addProperty("facebookToken", r.text("facebookToken"));
            st.table("facebookTokens").add(token);
            return PersonActions.out(st, user, 0);
        });

        s.on("meeting.get", r -> {
            r.user();
            return meetingOut(st, meeting(st, r));
        });
        // The meetings of personID in the event, as host or guest.
        s.on("meeting.find", r -> {
            r.user();
            int eventID = PersonActions.event(st, r);
            int personID = r.intParam("personID", 0);
            JsonArray out = new JsonArray();
            for (JsonObject m : st.where("meetings", "eventID", eventID))
                if (id(m) == personID || guest(m, personID) != null)
                    out.add(meetingOut(st, m));
            return out;
        });
        // A free slot of the caller, or of personID when staff create it.
        s.on("meeting.create", r -> {
            JsonObject user = r.user();
            int eventID = PersonActions.event(st, r);
            JsonObject host = r.param("personID") == null ? user : st.find("people", "personID", r.text("personID"));
            if (host == null)
                throw new Status(404);
            if (host != user && !PersonActions.isStaff(user))
                throw new Status(403);
            JsonObject m = new JsonObject();
            m.addProperty("eventID", String.valueOf(eventID));
            m.add("personID", host.get("personID"));
            m.add("guests", new JsonArray());
            for (String key : new String[]{"dateBegin", "dateEnd", "spot", "capacity"})
                m.addProperty(key, r.text(key));
            long begin = number(r, "dateBegin"), end = number(r, "dateEnd");
            if (end <= begin || number(r, "capacity") < 1)
                throw new Status(409);
            return meetingOut(st, st.insert("meetings", "meetingID", m));
        });
        // Without personID the caller asks for a place (pending); with it, the host or staff
        // confirm that person.
        s.on("meeting.person.bind", r -> {
            JsonObject user = r.user();
            JsonObject m = meeting(st, r);
            int personID = r.param("personID") == null ? id(user) : r.intParam("personID", 0);
            if (r.param("personID") != null && id(m) != id(user) && !PersonActions.isStaff(user))
                throw new Status(403);
            JsonObject g = guest(m, personID);
            if (g == null) {
                if (m.getAsJsonArray("guests").size() >= m.get("capacity").getAsInt())
                    throw new Status(406);
                g = new JsonObject();
                g.addProperty("personID", personID);
                g.addProperty("checkIn", 0);
                m.getAsJsonArray("guests").add(g);
            }
            g.addProperty("status", r.param("personID") == null ? 0 : 1);
            return meetingOut(st, m);
        });
        s.on("meeting.person.dismiss", r -> {
            JsonObject user = r.user();
            JsonObject m = meeting(st, r);
            m.getAsJsonArray("guests").remove(guest(m, id(user)));
            return meetingOut(st, m);
        });
        s.on("meeting.remove", r -> {
            JsonObject m = host(st, r);
            st.table("meetings").remove(m);
            return null;
        });
        s.on("meeting.edit", r -> {
            JsonObject m = host(st, r);
            String key = r.text("key");
            if (!key.equals("dateBegin") && !key.equals("dateEnd") && !key.equals("spot") && !key.equals("capacity"))
                throw new Status(409);
            if (!key.equals("spot"))
                number(r, "value");
            m.addProperty(key, r.text("value"));
            return meetingOut(st, m);
        });
        // A guest checks in, or staff check personID in, from shortly before the meeting until
        // its end; 403 at any other time.
        s.on("meeting.person.checkIn", r -> {
            JsonObject user = r.user();
            JsonObject m = meeting(st, r);
            int personID = r.param("personID") == null ? id(user) : r.intParam("personID", 0);
            if (personID != id(user) && !PersonActions.isStaff(user))
                throw new Status(403);
            JsonObject g = guest(m, personID);
            if (g == null)
                throw new Status(404);
            long now = System.currentTimeMillis() / 1000;
            if (now < m.get("dateBegin").getAsLong() - CHECK_IN_EARLY || now > m.get("dateEnd").getAsLong())
                throw new Status(403);
            g.addProperty("checkIn", 1);
            return meetingOut(st, m);
        });
    }

    /**
     * The person as the caller sees them: "favorite" and "ally" are the caller's own marks in
     * the person's event (event.person.find and event.person.get answer through this).
     */
    static JsonObject seenBy(Store st, JsonObject user, JsonObject person) {
        if (user != null && person.has("eventID")) {
            int eventID = person.get("eventID").getAsInt();
            person.addProperty("favorite", marked(st, "favorites", id(user), eventID, id(person)) != null ? "1" : "0");
            person.addProperty("ally", marked(st, "allies", id(user), eventID, id(person)) != null ? "1" : "0");
        }
        return person;
    }

    private static int id(JsonObject o) {
        return o.get("personID").getAsInt();
    }

    private static int partner(JsonObject chat, int me) {
        int sender = chat.get("senderID").getAsInt();
        return sender == me ? chat.get("receiverID").getAsInt() : sender;
    }

    /** The caller's mark on personID in a table of {ownerID, eventID, personID} rows, or null. */
    private static JsonObject marked(Store st, String table, int ownerID, int eventID, int personID) {
        for (JsonObject m : st.where(table, "ownerID", ownerID))
            if (m.get("eventID").getAsInt() == eventID && id(m) == personID)
                return m;
        return null;
    }

    private static JsonObject mark(Store st, String table, JsonObject user, int eventID, int personID) {
        JsonObject m = marked(st, table, id(user), eventID, personID);
        if (m == null) {
            m = new JsonObject();
            m.add("ownerID", user.get("personID"));
            m.addProperty("eventID", eventID);
            m.addProperty("personID", personID);
            st.table(table).add(m);
        }
        return m;
    }

    private static long number(Req r, String name) {
        try {
            return Long.parseLong(r.text(name));
        } catch (NumberFormatException e) {
            throw new Status(409);
        }
    }

    private static JsonObject meeting(Store st, Req r) {
        JsonObject m = st.find("meetings", "meetingID", r.text("meetingID"));
        if (m == null)
            throw new Status(404);
        return m;
    }

    /** The meeting, which only its host or staff may change. */
    private static JsonObject host(Store st, Req r) {
        JsonObject user = r.user();
        JsonObject m = meeting(st, r);
        if (id(m) != id(user) && !PersonActions.isStaff(user))
            throw new Status(403);
        return m;
    }

    private static JsonObject guest(JsonObject m, int personID) {
        for (JsonElement g : m.getAsJsonArray("guests"))
            if (id(g.getAsJsonObject()) == personID)
                return g.getAsJsonObject();
        return null;
    }

    /**
     * The meeting as the app reads it: "name" is the host's name, "maySubscribe" tells whether a
     * place is left, and each guest carries its name and picture.
     */
    static JsonObject meetingOut(Store st, JsonObject m) {
        JsonObject o = m.deepCopy();
        o.add("name", st.find("people", "personID", id(m)).get("name"));
        o.addProperty("maySubscribe", m.getAsJsonArray("guests").size() < m.get("capacity").getAsInt() ? "1" : "0");
        for (JsonElement g : o.getAsJsonArray("guests")) {
            JsonObject p = st.find("people", "personID", id(g.getAsJsonObject()));
            g.getAsJsonObject().add("personName", p.get("name"));
            g.getAsJsonObject().add("personImage", p.get("image"));
        }
        return o;
    }
}
