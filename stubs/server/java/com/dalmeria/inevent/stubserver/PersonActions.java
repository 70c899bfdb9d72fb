/*
 * Part of the backend stand-in (see BackendServer): the person, account, event-person, tag and
 * tracking actions of the company's event API. Passwords are kept as given (it is a stand-in);
 * the recovery e-mail is printed to standard output instead of being sent.
 */
package com.dalmeria.inevent.stubserver;

import com.dalmeria.inevent.stubserver.BackendServer.Status;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class PersonActions {
    /** Keys of a "people" row that never leave the server. */
    private static final List<String> HIDDEN = Arrays.asList("password", "tagIDs", "devices");
    private static final String[] PERSON_DEFAULTS = {"username", "", "name", "", "email", "", "image", "",
            "headline", "", "role", "", "company", "", "city", "", "telephone", "", "summary", "",
            "facebookID", "0", "linkedInID", "0", "message", "", "feedbackTitle", "", "feedbackSubtitle", "",
            "feedbackExtra", "", "staff", "0", "sponsor", "0", "downloaded", "1", "password", "", "scope", "system"};
    /** Per-event keys of a person (an "eventPeople" row). */
    private static final String[] EVENT_DEFAULTS = {"approved", "1", "private", "0", "present", "0",
            "favorite", "0", "ally", "0", "nfc", "", "rsvp", "-1", "filled", "1"};
    /** Keys that person.edit and event.person.operate change on the person, and those they change per event. */
    private static final List<String> PROFILE_KEYS = Arrays.asList("name", "email", "image", "headline", "role",
            "company", "city", "telephone", "summary", "facebookID", "linkedInID");
    private static final List<String> EVENT_KEYS = Arrays.asList("rsvp", "nfc", "private");

    static void register(BackendServer s) {
        Store st = s.store;
        for (JsonObject p : st.table("people")) {
            defaults(p, PERSON_DEFAULTS);
            p.addProperty("qrCode", String.format("QR%06d", p.get("personID").getAsInt()));
        }
        for (JsonObject ep : st.table("eventPeople"))
            defaults(ep, EVENT_DEFAULTS);

        s.on("person.signIn", r -> {
            String username = r.text("username"), password = r.text("password");
            if (username.isEmpty() || password.isEmpty())
                throw new Status(409);
            JsonObject p = byUsername(st, username);
            if (p == null)
                throw new Status(401);
            if (p.get("password").getAsString().isEmpty())
                throw new Status(400);
            if (!p.get("password").getAsString().equals(password))
                throw new Status(401);
            return signedIn(st, p);
        });
        s.on("person.create", r -> {
            String name = r.text("name"), username = r.text("username"), password = r.text("password");
            if (name.isEmpty() || username.isEmpty() || password.isEmpty())
                throw new Status(409);
            if (byUsername(st, username) != null)
                throw new Status(406);
            JsonObject p = new JsonObject();
            p.addProperty("name", name);
            p.addProperty("username", username);
            p.addProperty("password", password);
            if (username.contains("@"))
                p.addProperty("email", username);
            return signedIn(st, newPerson(st, p));
        });
        s.on("person.verifyAccount", r -> {
            if (byUsername(st, r.text("username")) == null)
                throw new Status(404);
            return null;
        });
        s.on("person.sendRecovery", r -> {
            if (r.text("username").isEmpty())
                throw new Status(409);
            JsonObject p = byUsername(st, r.text("username"));
            if (p == null)
                throw new Status(404);
            JsonObject rec = new JsonObject();
            rec.addProperty("tokenID", st.newToken());
            rec.add("personID", p.get("personID"));
            rec.addProperty("used", "0");
            st.table("recoveries").add(rec);
            System.out.println("backend stand-in: recovery for " + r.text("username") + ": tokenID=" + rec.get("tokenID").getAsString());
            return null;
        });
        s.on("person.changePassword", r -> {
            if (r.text("newPassword").isEmpty())
                throw new Status(409);
            JsonObject rec = st.find("recoveries", "tokenID", r.text("tokenID"));
            if (rec == null)
                throw new Status(404);
            if (rec.get("used").getAsString().equals("1"))
                throw new Status(403);
            rec.addProperty("used", "1");
            st.find("people", "personID", rec.get("personID").getAsString()).addProperty("password", r.text("newPassword"));
            return null;
        });
        s.on("person.get", r -> {
            JsonObject p = r.param("personID") == null ? r.user() : person(st, r.text("personID"));
            return out(st, p, 0);
        });
        s.on("person.edit", r -> {
            JsonObject p = r.user();
            for (String[] kv : keyValues(r)) {
                if (kv[0].equals("facebookID") && !kv[1].isEmpty() && !kv[1].equals("0")) {
                    JsonObject other = st.find("people", "facebookID", kv[1]);
                    if (other != null && other != p)
                        throw new Status(406);
                }
                if (PROFILE_KEYS.contains(kv[0]))
                    p.addProperty(kv[0], kv[1]);
            }
            headline(p, r);
            return out(st, p, 0);
        });
        s.on("person.device.bind", r -> {
            JsonObject p = r.user();
            JsonArray devices = devices(p);
            String key = r.text("deviceKey");
            if (!key.isEmpty() && !has(devices, key))
                devices.add(key);
            p.addProperty("downloaded", "1");
            return null;
        });
        // Sent by Person.dismissThisDevice while signing out, often with a token that no longer
        // works: a 401 here would sign the app out again, so an unknown token is simply ignored.
        s.on("person.device.dismiss", r -> {
            JsonObject p = st.session(r.text("tokenID"));
            if (p != null) {
                String key = r.text("deviceKey");
                JsonArray kept = new JsonArray();
                for (JsonElement d : devices(p))
                    if (!key.isEmpty() && !d.getAsString().equals(key))
                        kept.add(d);
                p.add("devices", kept);
            }
            return null;
        });

        s.on("event.person.get", r -> {
            JsonObject user = r.user();
            int eventID = event(st, r);
            JsonObject p;
            if (r.param("personID") != null) {
                p = person(st, r.text("personID"));
            } else if (r.param("email") != null) {
                p = byUsername(st, r.text("email"));
            } else if (r.param("qrCode") != null) {
                p = st.find("people", "qrCode", r.text("qrCode"));
            } else if (r.param("nfc") != null) {
                p = null;
                for (JsonObject ep : st.where("eventPeople", "eventID", eventID))
                    if (!r.text("nfc").isEmpty() && ep.get("nfc").getAsString().equals(r.text("nfc")))
                        p = st.find("people", "personID", ep.get("personID").getAsString());
            } else {
                p = user;
            }
            if (p == null)
                throw new Status(404);
            return PeopleActions.seenBy(st, user, out(st, p, eventID));
        });
        s.on("event.person.find", r -> {
            JsonObject user = r.user();
            int eventID = event(st, r);
            boolean downloaded = "downloaded".equals(r.param("selection"));
            String query = r.text("query").toLowerCase(Locale.ROOT);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject ep : st.where("eventPeople", "eventID", eventID)) {
                JsonObject p = PeopleActions.seenBy(st, user, out(st, st.find("people", "personID", ep.get("personID").getAsString()), eventID));
                if (ep.get("approved").getAsString().equals("1") && (!downloaded || p.get("downloaded").getAsString().equals("1"))
                        && matches(p, query))
                    found.add(p);
            }
            found.sort(Comparator.comparing(p -> p.get("name").getAsString().toLowerCase(Locale.ROOT)));
            return Store.page(found, r);
        });
        s.on("event.person.bind", r -> {
            JsonObject user = r.user();
            int eventID = event(st, r);
            JsonObject p = user;
            if (r.param("email") != null) {
                // kiosk registration by staff: the person with that e-mail, or a new one
                if (r.text("email").isEmpty())
                    throw new Status(409);
                p = byUsername(st, r.text("email"));
                if (p == null) {
                    p = new JsonObject();
                    p.addProperty("username", r.text("email"));
                    p.addProperty("email", r.text("email"));
                    p.addProperty("downloaded", "0");
                    p = newPerson(st, p);
                }
                for (String key : new String[]{"name", "password", "role", "company"})
                    if (!r.text(key).isEmpty())
                        p.addProperty(key, r.text(key));
            }
            enrollment(st, p, eventID).addProperty("approved", "1");
            return out(st, p, eventID);
        });
        s.on("event.person.operate", r -> {
            JsonObject user = r.user();
            int eventID = event(st, r);
            JsonObject p = r.param("personID") == null ? user : person(st, r.text("personID"));
            if (p != user && !isStaff(user))
                throw new Status(403);
            for (String[] kv : keyValues(r)) {
                if (EVENT_KEYS.contains(kv[0]))
                    enrollment(st, p, eventID).addProperty(kv[0], kv[1]);
                else if (PROFILE_KEYS.contains(kv[0]))
                    p.addProperty(kv[0], kv[1]);
            }
            headline(p, r);
            return out(st, p, eventID);
        });
        s.on("event.person.dismiss", r -> {
            JsonObject user = r.user();
            int eventID = event(st, r);
            JsonObject p = r.param("personID") == null ? user : person(st, r.text("personID"));
            if (p != user && !isStaff(user))
                throw new Status(403);
            st.table("eventPeople").removeIf(ep -> ep.get("eventID").getAsInt() == eventID
                    && ep.get("personID").getAsString().equals(p.get("personID").getAsString()));
            return out(st, p, eventID);
        });

        s.on("tag.find", r -> {
            r.caller();
            JsonArray tags = new JsonArray();
            for (JsonObject t : st.where("tags", "eventID", r.intParam("eventID", 0)))
                tags.add(t);
            return tags;
        });
        s.on("person.tag.bind", r -> {
            JsonObject p = r.user();
            JsonArray ids = "true".equals(r.param("clear")) ? new JsonArray() : tagIDs(p);
            for (JsonElement e : r.jsonArray("content")) {
                JsonElement id = e.getAsJsonObject().get("tagID");
                if (id == null || st.find("tags", "tagID", id.getAsString()) == null)
                    throw new Status(404);
                if (!has(ids, id.getAsString()))
                    ids.add(id.getAsString());
            }
            p.add("tagIDs", ids);
            return out(st, p, 0);
        });
        // Tracking is sent before sign-in too, with an empty token: it never answers 401.
        s.on("tracking.create", r -> {
            JsonObject p = st.session(r.text("tokenID"));
            try {
                for (JsonElement e : r.jsonArray("content")) {
                    JsonObject row = e.getAsJsonObject();
                    if (p != null)
                        row.add("personID", p.get("personID"));
                    st.table("tracking").add(row);
                }
            } catch (RuntimeException e) {
                // a malformed record list is dropped
            }
            return null;
        });
    }

    private static void defaults(JsonObject o, String[] pairs) {
        for (int i = 0; i < pairs.length; i += 2)
            if (!o.has(pairs[i]))
                o.addProperty(pairs[i], pairs[i + 1]);
    }

    /** Stores a new person with an id, a QR code text and the default profile keys. */
    static JsonObject newPerson(Store st, JsonObject p) {
        defaults(p, PERSON_DEFAULTS);
        st.insert("people", "personID", p);
        p.addProperty("qrCode", String.format("QR%06d", p.get("personID").getAsInt()));
        return p;
    }

    static JsonObject signedIn(Store st, JsonObject p) {
        String token = st.newToken();
        st.sessions.put(token, p.get("personID").getAsInt());
        p.addProperty("downloaded", "1");
        JsonObject out = out(st, p, 0);
        out.addProperty("tokenID", token);
        return out;
    }

    /** A person found by username or e-mail, ignoring case. */
    static JsonObject byUsername(Store st, String username) {
        for (JsonObject p : st.table("people"))
            if (!username.isEmpty() && (p.get("username").getAsString().equalsIgnoreCase(username)
                    || p.get("email").getAsString().equalsIgnoreCase(username)))
                return p;
        return null;
    }

    private static JsonObject person(Store st, String personID) {
        JsonObject p = st.find("people", "personID", personID);
        if (p == null)
            throw new Status(404);
        return p;
    }

    /** The eventID parameter of an existing event, else 404. */
    static int event(Store st, Req r) {
        int eventID = r.intParam("eventID", 0);
        if (st.find("events", "eventID", eventID) == null)
            throw new Status(404);
        return eventID;
    }

    static boolean isStaff(JsonObject p) {
        return p.get("staff").getAsString().equals("1");
    }

    /** The person's row for the event, made (not yet approved) when there is none. */
    static JsonObject enrollment(Store st, JsonObject p, int eventID) {
        JsonObject ep = enrolled(st, p, eventID);
        if (ep == null) {
            ep = unenrolled(eventID, p);
            st.table("eventPeople").add(ep);
        }
        return ep;
    }

    static JsonObject enrolled(Store st, JsonObject p, int eventID) {
        for (JsonObject ep : st.where("eventPeople", "eventID", eventID))
            if (ep.get("personID").getAsString().equals(p.get("personID").getAsString()))
                return ep;
        return null;
    }

    private static JsonObject unenrolled(int eventID, JsonObject p) {
        JsonObject ep = new JsonObject();
        ep.addProperty("eventID", String.valueOf(eventID));
        ep.add("personID", p.get("personID"));
        defaults(ep, EVENT_DEFAULTS);
        ep.addProperty("approved", "0");
        return ep;
    }

    /**
     * The person as the app reads it: the profile without the server's own keys, then (for an
     * event) the person's keys in that event, and "tags" holding the person's tags of that event.
     */
    static JsonObject out(Store st, JsonObject p, int eventID) {
        JsonObject o = new JsonObject();
        for (String key : p.keySet())
            if (!HIDDEN.contains(key))
                o.add(key, p.get(key));
        if (eventID > 0) {
            JsonObject ep = enrolled(st, p, eventID);
            if (ep == null)
                ep = unenrolled(eventID, p);
            for (String key : ep.keySet())
                o.add(key, ep.get(key));
        }
        JsonArray tags = new JsonArray();
        for (JsonElement id : tagIDs(p)) {
            JsonObject tag = st.find("tags", "tagID", id.getAsString());
            if (tag != null && (eventID == 0 || tag.get("eventID").getAsInt() == eventID))
                tags.add(tag);
        }
        o.add("tags", tags);
        return o;
    }

    /**
     * Free text matches name, headline, role or company; a JSON array (the tag filter) matches a
     * person having a tag whose first word is one of its entries.
     */
    private static boolean matches(JsonObject p, String query) {
        if (query.startsWith("[")) {
            for (JsonElement tag : p.getAsJsonArray("tags")) {
                String first = tag.getAsJsonObject().get("name").getAsString().toLowerCase(Locale.ROOT).split(" ")[0];
                if (query.contains('"' + first + '"'))
                    return true;
            }
            return false;
        }
        for (String key : new String[]{"name", "headline", "role", "company"})
            if (p.get(key).getAsString().toLowerCase(Locale.ROOT).contains(query))
                return true;
        return false;
    }

    /** A new role or company makes the headline "role @ company", as the app shows it. */
    private static void headline(JsonObject p, Req r) {
        for (String[] kv : keyValues(r))
            if (kv[0].equals("role") || kv[0].equals("company"))
                p.addProperty("headline", p.get("role").getAsString() + " @ " + p.get("company").getAsString());
    }

    /** The pairs of content=[{"key":k,"value":v},...], or of key=k&value=v. */
    private static List<String[]> keyValues(Req r) {
        List<String[]> pairs = new ArrayList<>();
        if (r.param("content") != null) {
            for (JsonElement e : r.jsonArray("content")) {
                JsonObject kv = e.getAsJsonObject();
                if (kv.has("key") && kv.has("value"))
                    pairs.add(new String[]{kv.get("key").getAsString(), kv.get("value").getAsString()});
            }
        } else if (r.param("key") != null) {
            pairs.add(new String[]{r.text("key"), r.text("value")});
        }
        return pairs;
    }

    private static boolean has(JsonArray values, String value) {
        for (JsonElement e : values)
            if (e.getAsString().equals(value))
                return true;
        return false;
    }

    private static JsonArray tagIDs(JsonObject p) {
        if (!p.has("tagIDs"))
            p.add("tagIDs", new JsonArray());
        return p.getAsJsonArray("tagIDs");
    }

    private static JsonArray devices(JsonObject p) {
        if (!p.has("devices"))
            p.add("devices", new JsonArray());
        return p.getAsJsonArray("devices");
    }
}
