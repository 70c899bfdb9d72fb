/*
 * Part of the backend stand-in (see BackendServer): the schedule (activities and the user's
 * meetings), joining and attendance, speakers, sponsors, materials and activity comments of the
 * company's event API.
 */
package com.dalmeria.inevent.stubserver;

import com.dalmeria.inevent.stubserver.BackendServer.Status;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class ScheduleActions {
    /** Keys of an activity that activity.create and activity.edit take from the form. */
    private static final String[] ACTIVITY_KEYS = {"name", "placeName", "dateBegin", "dateEnd"};

    static void register(BackendServer s) {
        Store st = s.store;

        // The event's activities by start; without personID also the caller's meetings (items
        // with a meetingID). With personID only the activities that person joined, as seen by them.
        s.on("activity.find", r -> {
            JsonObject user = r.caller();
            int eventID = PersonActions.event(st, r);
            boolean own = r.param("personID") == null;
            JsonObject who = own ? user : st.find("people", "personID", r.text("personID"));
            if (who == null && !own)
                throw new Status(404);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject a : st.where("activities", "eventID", eventID)) {
                if (own || joined(st, a, who) != null)
                    found.add(activity(st, a, who));
            }
            found.sort(Comparator.comparingLong(a -> a.get("dateBegin").getAsLong()));
            JsonArray out = new JsonArray();
            found.forEach(out::add);
            if (user != null && own) {
                for (JsonObject m : st.where("meetings", "eventID", eventID))
                    if (same(m, user) || hasGuest(m, user))
                        out.add(PeopleActions.meetingOut(st, m));
            }
            return out;
        });
        s.on("activity.get", r -> activity(st, activityRow(st, r), r.caller()));
        s.on("activity.create", r -> {
            staff(r);
            JsonObject a = new JsonObject();
            a.addProperty("eventID", String.valueOf(PersonActions.event(st, r)));
            a.addProperty("description", "");
            a.addProperty("highlight", "0");
            a.addProperty("oversize", "0");
            edit(st, a, r);
            st.insert("activities", "activityID", a);
            return activity(st, a, r.user());
        });
        s.on("activity.edit", r -> {
            staff(r);
            JsonObject a = activityRow(st, r);
            edit(st, a, r);
            return activity(st, a, r.user());
        });
        // Puts the activity on the caller's schedule (once) or takes it off; with qrCode, staff
        // put the person of that code on it.
        s.on("activity.person.bind", r -> {
            JsonObject user = r.user();
            if (r.param("qrCode") != null) {
                staff(r);
                if ((user = st.find("people", "qrCode", r.text("qrCode"))) == null)
                    throw new Status(404);
            }
            JsonObject a = activityRow(st, r);
            if (joined(st, a, user) == null) {
                JsonObject row = new JsonObject();
                row.add("activityID", a.get("activityID"));
                row.add("personID", user.get("personID"));
                row.addProperty("present", "0");
                st.insert("activityPeople", "enrollmentID", row);
            }
            return activity(st, a, user);
        });
        s.on("activity.person.dismiss", r -> {
            JsonObject user = r.user();
            JsonObject a = activityRow(st, r);
            st.table("activityPeople").remove(joined(st, a, user));
            return activity(st, a, user);
        });
        // Staff mark a person of the activity present ("1") or absent ("0").
        s.on("activity.person.presence", r -> {
            staff(r);
            JsonObject a = activityRow(st, r);
            JsonObject p = st.find("people", "personID", r.text("personID"));
            if (p == null || joined(st, a, p) == null)
                throw new Status(404);
            joined(st, a, p).addProperty("present", "1".equals(r.text("present")) ? "1" : "0");
            return activity(st, a, r.user());
        });

        s.on("speaker.find", r -> {
            r.caller();
            JsonArray out = new JsonArray();
            for (JsonObject sp : st.where("speakers", "eventID", PersonActions.event(st, r)))
                out.add(speaker(sp));
            return out;
        });
        s.on("activity.speaker.find", r -> {
            r.caller();
            JsonArray out = new JsonArray();
            for (JsonObject sp : speakersOf(st, activityRow(st, r)))
                out.add(speaker(sp));
            return out;
        });
        s.on("speaker.get", r -> {
            r.caller();
            JsonObject sp = st.find("speakers", "speakerID", r.text("speakerID"));
            if (sp == null)
                throw new Status(404);
            return speaker(sp);
        });

        // The event's sponsors grouped by category: {category, index, sponsors[]} by index.
        s.on("sponsor.find", r -> {
            r.caller();
            List<JsonObject> groups = new ArrayList<>();
            for (JsonObject sp : st.where("sponsors", "eventID", PersonActions.event(st, r))) {
                JsonObject group = null;
                for (JsonObject g : groups)
                    if (g.get("category").equals(sp.get("category")))
                        group = g;
                if (group == null) {
                    group = new JsonObject();
                    group.add("category", sp.get("category"));
                    group.add("index", sp.get("index"));
                    group.add("sponsors", new JsonArray());
                    groups.add(group);
                }
                group.getAsJsonArray("sponsors").add(sponsor(st, sp));
            }
            groups.sort(Comparator.comparingInt(g -> g.get("index").getAsInt()));
            JsonArray out = new JsonArray();
            groups.forEach(out::add);
            return out;
        });
        s.on("sponsor.get", r -> {
            r.caller();
            JsonObject sp = st.find("sponsors", "sponsorID", r.text("sponsorID"));
            if (sp == null)
                throw new Status(404);
            return sponsor(st, sp);
        });

        // The materials of an activity, or of the event when no activityID is sent, newest first.
        s.on("material.find", r -> {
            r.user();
            List<JsonObject> found = r.param("activityID") != null
                    ? st.where("materials", "activityID", activityRow(st, r).get("activityID").getAsString())
                    : st.where("materials", "eventID", PersonActions.event(st, r));
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject m : found) {
                JsonObject o = m.deepCopy();
                o.remove("tagIDs");
                o.add("tags", tags(st, m));
                out.add(o);
            }
            out.sort(Comparator.comparingLong((JsonObject m) -> m.get("date").getAsLong()).reversed());
            return Store.page(out, r);
        });
        s.on("material.create", r -> {
            staff(r);
            JsonObject m = new JsonObject();
            if (r.param("activityID") != null) {
                JsonObject a = activityRow(st, r);
                m.add("activityID", a.get("activityID"));
                m.add("eventID", a.get("eventID"));
            } else {
                m.addProperty("activityID", "0");
                m.addProperty("eventID", String.valueOf(PersonActions.event(st, r)));
            }
            for (String key : new String[]{"name", "extension", "url"})
                m.addProperty(key, r.text(key));
            m.addProperty("date", String.valueOf(System.currentTimeMillis() / 1000));
            m.add("tagIDs", new JsonArray());
            return st.insert("materials", "materialID", m);
        });
        s.on("material.remove", r -> {
            staff(r);
            if (!st.table("materials").remove(st.find("materials", "materialID", r.text("materialID"))))
                throw new Status(404);
            return null;
        });

        // An activity's comments, newest first, with their writer's name and picture.
        s.on("comment.find", r -> {
            r.user();
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject c : st.where("comments", "activityID", activityRow(st, r).get("activityID").getAsString()))
                out.add(comment(st, c));
            out.sort(Comparator.comparingLong((JsonObject c) -> c.get("date").getAsLong()).reversed());
            return Store.page(out, r);
        });
        // Staff moderate the forum and cannot write in it (406).
        s.on("comment.create", r -> {
            JsonObject user = r.user();
            JsonObject a = activityRow(st, r);
            if (PersonActions.isStaff(user))
                throw new Status(406);
            if (r.text("text").isEmpty())
                throw new Status(409);
            JsonObject c = new JsonObject();
            c.add("activityID", a.get("activityID"));
            c.add("personID", user.get("personID"));
            c.addProperty("text", r.text("text"));
            c.addProperty("date", String.valueOf(System.currentTimeMillis() / 1000));
            return comment(st, st.insert("comments", "commentID", c));
        });
        // The writer or staff may remove a comment; anyone else gets 406.
        s.on("comment.remove", r -> {
            JsonObject user = r.user();
            JsonObject c = st.find("comments", "commentID", r.text("commentID"));
            if (c == null)
                throw new Status(404);
            if (!same(c, user) && !PersonActions.isStaff(user))
                throw new Status(406);
            st.table("comments").remove(c);
            return null;
        });
    }

    private static void staff(Req r) {
        if (!PersonActions.isStaff(r.user()))
            throw new Status(403);
    }

    /** The activity of the activityID parameter, else 404. */
    private static JsonObject activityRow(Store st, Req r) {
        JsonObject a = st.find("activities", "activityID", r.text("activityID"));
        if (a == null)
            throw new Status(404);
        return a;
    }

    /**
     * Sets the form's keys on the activity, unless the result lacks a name or its dates are not
     * epoch seconds with begin before end (409).
     */
    private static void edit(Store st, JsonObject activity, Req r) {
        JsonObject a = activity.deepCopy();
        for (String key : ACTIVITY_KEYS)
            if (r.param(key) != null)
                a.addProperty(key, r.text(key));
        try {
            if (a.get("name").getAsString().isEmpty()
                    || a.get("dateBegin").getAsLong() > a.get("dateEnd").getAsLong())
                throw new Status(409);
        } catch (NullPointerException | NumberFormatException e) {
            throw new Status(409);
        }
        // A place is known by its name within the event; a new name gets the next placeID.
        String place = a.has("placeName") ? a.get("placeName").getAsString() : "";
        int placeID = 0, max = 0;
        for (JsonObject o : st.table("activities")) {
            max = Math.max(max, o.get("placeID").getAsInt());
            if (!place.isEmpty() && o.get("placeName").getAsString().equalsIgnoreCase(place))
                placeID = o.get("placeID").getAsInt();
        }
        a.addProperty("placeName", place);
        a.addProperty("placeID", String.valueOf(place.isEmpty() ? 0 : placeID > 0 ? placeID : max + 1));
        for (String key : a.keySet())
            activity.add(key, a.get(key));
    }

    /** The person's enrollment row in the activity, or null. */
    private static JsonObject joined(Store st, JsonObject a, JsonObject p) {
        for (JsonObject row : st.where("activityPeople", "activityID", a.get("activityID").getAsString()))
            if (p != null && same(row, p))
                return row;
        return null;
    }

    private static boolean same(JsonObject row, JsonObject p) {
        return row.get("personID").getAsString().equals(p.get("personID").getAsString());
    }

    private static boolean hasGuest(JsonObject meeting, JsonObject p) {
        if (meeting.has("guests"))
            for (JsonElement g : meeting.getAsJsonArray("guests"))
                if (same(g.getAsJsonObject(), p))
                    return true;
        return false;
    }

    /**
     * The activity as the app reads it: "approved" is "1" when the person joined it, with its
     * tags, speakers and enrollments (personID, present).
     */
    private static JsonObject activity(Store st, JsonObject a, JsonObject p) {
        JsonObject o = a.deepCopy();
        o.addProperty("approved", joined(st, a, p) != null ? "1" : "0");
        JsonArray tags = new JsonArray();
        for (JsonObject link : st.where("activityTags", "activityID", a.get("activityID").getAsString())) {
            JsonObject tag = st.find("tags", "tagID", link.get("tagID").getAsString());
            if (tag != null)
                tags.add(tag);
        }
        o.add("tags", tags);
        JsonArray speakers = new JsonArray();
        for (JsonObject sp : speakersOf(st, a))
            speakers.add(speaker(sp));
        o.add("speakers", speakers);
        JsonArray enrollments = new JsonArray();
        for (JsonObject row : st.where("activityPeople", "activityID", a.get("activityID").getAsString()))
            enrollments.add(row);
        o.add("enrollments", enrollments);
        return o;
    }

    private static List<JsonObject> speakersOf(Store st, JsonObject a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject sp : st.table("speakers"))
            if (sp.getAsJsonArray("activityIDs").contains(a.get("activityID")))
                out.add(sp);
        return out;
    }

    /** The speaker with activities: [{activityID}]. */
    private static JsonObject speaker(JsonObject sp) {
        JsonObject o = sp.deepCopy();
        o.remove("activityIDs");
        o.add("activities", idObjects(sp, "activityIDs", "activityID"));
        return o;
    }

    /** The sponsor with tagList (its tags) and activities: [{activityID}]. */
    private static JsonObject sponsor(Store st, JsonObject sp) {
        JsonObject o = sp.deepCopy();
        o.remove("tagIDs");
        o.remove("activityIDs");
        o.add("tagList", tags(st, sp));
        o.add("activities", idObjects(sp, "activityIDs", "activityID"));
        return o;
    }

    private static JsonObject comment(Store st, JsonObject c) {
        JsonObject o = c.deepCopy();
        JsonObject p = st.find("people", "personID", c.get("personID").getAsString());
        o.addProperty("name", p == null ? "" : p.get("name").getAsString());
        o.addProperty("image", p == null ? "" : p.get("image").getAsString());
        return o;
    }

    /** The tags whose ids the row lists in tagIDs. */
    private static JsonArray tags(Store st, JsonObject row) {
        JsonArray tags = new JsonArray();
        if (row.has("tagIDs"))
            for (JsonElement id : row.getAsJsonArray("tagIDs")) {
                JsonObject tag = st.find("tags", "tagID", id.getAsString());
                if (tag != null)
                    tags.add(tag);
            }
        return tags;
    }

    private static JsonArray idObjects(JsonObject row, String listKey, String idKey) {
        JsonArray out = new JsonArray();
        if (row.has(listKey))
            for (JsonElement id : row.getAsJsonArray(listKey)) {
                JsonObject o = new JsonObject();
                o.addProperty(idKey, id.getAsString());
                out.add(o);
            }
        return out;
    }
}
