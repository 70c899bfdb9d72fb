/*
 * Part of the backend stand-in (see BackendServer): the lecture interaction actions (quizzes,
 * questions to the speaker, feedback forms), the gaming missions and the lodging rooms of the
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

class QuizActions {

    static void register(BackendServer s) {
        Store st = s.store;
        quizzes(s, st);
        questions(s, st);
        feedback(s, st);
        gaming(s, st);
        lodging(s, st);
    }

    // ---- quizzes: a "quizzes" row holds its options and the answers given ----

    private static void quizzes(BackendServer s, Store st) {
        for (JsonObject q : st.table("quizzes"))
            for (String key : new String[]{"options", "answers"})
                if (!q.has(key))
                    q.add(key, new JsonArray());

        s.on("quiz.find", r -> {
            JsonObject user = r.caller();
            JsonArray out = new JsonArray();
            for (JsonObject q : st.where("quizzes", "activityID", r.text("activityID")))
                out.add(quizOut(q, user));
            return out;
        });
        s.on("quiz.get", r -> quizOut(quiz(st, r), r.caller()));
        // 401 is how the API tells that an organizer cannot answer (the token was checked first).
        s.on("quiz.respond", r -> {
            JsonObject user = r.user();
            JsonObject q = quiz(st, r);
            if (PersonActions.isStaff(user))
                throw new Status(401);
            JsonObject activity = st.find("activities", "activityID", q.get("activityID").getAsString());
            if (activity == null || !approved(st, user, activity.get("eventID").getAsInt()))
                throw new Status(403);
            if (answerOf(q, user) != null)
                throw new Status(406);
            if (find(q.getAsJsonArray("options"), "quizOptionID", r.text("quizOptionID")) == null)
                throw new Status(404);
            JsonObject answer = new JsonObject();
            answer.add("personID", user.get("personID"));
            answer.addProperty("quizOptionID", r.text("quizOptionID"));
            q.getAsJsonArray("answers").add(answer);
            return quizOut(q, user);
        });
        s.on("quiz.create", r -> {
            JsonObject user = staff(r);
            if (st.find("activities", "activityID", r.text("activityID")) == null)
                throw new Status(404);
            JsonObject q = new JsonObject();
            q.addProperty("activityID", r.text("activityID"));
            q.addProperty("text", r.text("text"));
            q.add("options", new JsonArray());
            q.add("answers", new JsonArray());
            return quizOut(st.insert("quizzes", "quizID", q), user);
        });
        s.on("quiz.option.create", r -> {
            JsonObject user = staff(r);
            JsonObject q = quiz(st, r);
            int max = 0;
            for (JsonObject other : st.table("quizzes"))
                for (JsonElement o : other.getAsJsonArray("options"))
                    max = Math.max(max, o.getAsJsonObject().get("quizOptionID").getAsInt());
            JsonObject option = new JsonObject();
            option.addProperty("quizOptionID", String.valueOf(max + 1));
            option.addProperty("text", r.text("text"));
            option.addProperty("image", "");
            q.getAsJsonArray("options").add(option);
            return quizOut(q, user);
        });
    }

    private static JsonObject quiz(Store st, Req r) {
        JsonObject q = st.find("quizzes", "quizID", r.text("quizID"));
        if (q == null)
            throw new Status(404);
        return q;
    }

    /** The quiz as the app reads it: the caller's answer and the count of answers per option. */
    private static JsonObject quizOut(JsonObject q, JsonObject user) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"quizID", "activityID", "text", "options"})
            o.add(key, q.get(key));
        JsonArray results = new JsonArray();
        for (JsonElement option : q.getAsJsonArray("options")) {
            String id = option.getAsJsonObject().get("quizOptionID").getAsString();
            int count = 0;
            for (JsonElement a : q.getAsJsonArray("answers"))
                if (a.getAsJsonObject().get("quizOptionID").getAsString().equals(id))
                    count++;
            JsonObject result = new JsonObject();
            result.addProperty("quizOptionID", id);
            result.addProperty("count", String.valueOf(count));
            results.add(result);
        }
        o.add("results", results);
        JsonObject mine = user == null ? null : answerOf(q, user);
        o.addProperty("hasAnswered", mine == null ? "0" : "1");
        o.addProperty("personAnswer", mine == null ? "0" : mine.get("quizOptionID").getAsString());
        return o;
    }

    private static JsonObject answerOf(JsonObject q, JsonObject user) {
        return find(q.getAsJsonArray("answers"), "personID", user.get("personID").getAsString());
    }

    // ---- questions to the speaker: "voters" holds the personIDs that upvoted ----

    private static void questions(BackendServer s, Store st) {
        for (JsonObject q : st.table("questions"))
            if (!q.has("voters"))
                q.add("voters", new JsonArray());

        // Staff see every question; the others the approved ones and their own. Most voted first.
        s.on("question.find", r -> {
            JsonObject user = r.user();
            boolean all = "all".equals(r.param("selection")) && PersonActions.isStaff(user);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject q : st.where("questions", "activityID", r.text("activityID")))
                if (all || q.get("approved").getAsString().equals("1") || sameID(q, user))
                    found.add(questionOut(st, q, user));
            found.sort(Comparator.comparingInt((JsonObject q) -> -q.get("votes").getAsInt())
                    .thenComparing(q -> -q.get("date").getAsLong()));
            return Store.page(found, r);
        });
        // A staff member's question needs no approval.
        s.on("question.create", r -> {
            JsonObject user = r.user();
            if (st.find("activities", "activityID", r.text("activityID")) == null)
                throw new Status(404);
            if (r.text("text").isEmpty())
                throw new Status(409);
            JsonObject q = new JsonObject();
            q.addProperty("activityID", r.text("activityID"));
            q.add("personID", user.get("personID"));
            q.addProperty("text", r.text("text"));
            q.addProperty("date", now());
            q.addProperty("approved", PersonActions.isStaff(user) ? "1" : "0");
            q.add("voters", new JsonArray());
            return questionOut(st, st.insert("questions", "questionID", q), user);
        });
        s.on("question.upvote", r -> {
            JsonObject user = r.user();
            JsonObject q = question(st, r);
            JsonArray voters = q.getAsJsonArray("voters");
            if (!contains(voters, user.get("personID").getAsString()))
                voters.add(user.get("personID").getAsString());
            return questionOut(st, q, user);
        });
        s.on("question.downvote", r -> {
            JsonObject user = r.user();
            JsonObject q = question(st, r);
            JsonArray kept = new JsonArray();
            for (JsonElement v : q.getAsJsonArray("voters"))
                if (!v.getAsString().equals(user.get("personID").getAsString()))
                    kept.add(v);
            q.add("voters", kept);
            return questionOut(st, q, user);
        });
        s.on("question.edit", r -> {
            JsonObject user = staff(r);
            JsonObject q = question(st, r);
            if (!r.text("key").equals("approved"))
                throw new Status(409);
            q.addProperty("approved", r.text("value").equals("1") ? "1" : "0");
            return questionOut(st, q, user);
        });
        // Staff remove any question, the others only their own.
        s.on("question.remove", r -> {
            JsonObject user = r.user();
            JsonObject q = question(st, r);
            if (!PersonActions.isStaff(user) && !sameID(q, user))
                throw new Status(403);
            st.table("questions").remove(q);
            return null;
        });
    }

    private static JsonObject question(Store st, Req r) {
        JsonObject q = st.find("questions", "questionID", r.text("questionID"));
        if (q == null)
            throw new Status(404);
        return q;
    }

    /** The question with its author's name, picture and headline and the caller's vote. */
    private static JsonObject questionOut(Store st, JsonObject q, JsonObject user) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"questionID", "personID", "text", "approved", "date"})
            o.add(key, q.get(key));
        JsonObject author = st.find("people", "personID", q.get("personID").getAsString());
        for (String key : new String[]{"name", "image", "headline"})
            o.addProperty(key, author == null ? "" : author.get(key).getAsString());
        JsonArray voters = q.getAsJsonArray("voters");
        o.addProperty("votes", String.valueOf(voters.size()));
        o.addProperty("upvoted", contains(voters, user.get("personID").getAsString()) ? "1" : "0");
        return o;
    }

    // ---- feedback forms: a "feedbacks" row belongs to an activity, a meeting, or an event with a
    // selection ("event" or "registration"); "feedbackAnswers" keeps each person's value ----

    private static final String[] FEEDBACK_DEFAULTS = {"text", "", "textPT", "", "textEN", "", "textES", "",
            "required", "0", "parentID", "", "type", "text"};

    private static void feedback(BackendServer s, Store st) {
        for (JsonObject f : st.table("feedbacks")) {
            for (int i = 0; i < FEEDBACK_DEFAULTS.length; i += 2)
                if (!f.has(FEEDBACK_DEFAULTS[i]))
                    f.addProperty(FEEDBACK_DEFAULTS[i], FEEDBACK_DEFAULTS[i + 1]);
            if (!f.has("options"))
                f.add("options", new JsonArray());
        }

        // Each question carries the caller's earlier answer as "value" ("" when none).
        s.on("feedback.find", r -> {
            JsonObject user = r.caller();
            List<JsonObject> rows;
            if (r.param("feedbackID") != null)
                rows = st.where("feedbacks", "feedbackID", r.text("feedbackID"));
            else if (r.param("activityID") != null)
                rows = st.where("feedbacks", "activityID", r.text("activityID"));
            else if (r.param("meetingID") != null)
                rows = st.where("feedbacks", "meetingID", r.text("meetingID"));
            else
                rows = st.where("feedbacks", "eventID", r.text("eventID"));
            JsonArray out = new JsonArray();
            for (JsonObject f : rows) {
                if (r.param("eventID") != null && !r.text("selection").equals(text(f, "selection")))
                    continue;
                JsonObject o = f.deepCopy();
                JsonObject answer = user == null ? null : feedbackAnswer(st, f, user);
                o.addProperty("value", answer == null ? "" : answer.get("value").getAsString());
                out.add(o);
            }
            return out;
        });
        // content=[{"feedbackID":..,"value":..}]; a "multiple" value comes as ["[3,7]"]. The
        // printer kiosk sends eventID, personID and the person's password instead of a token.
        s.on("feedback.respond", r -> {
            JsonObject p;
            if (r.param("tokenID") == null && r.param("personID") != null) {
                p = st.find("people", "personID", r.text("personID"));
                if (p == null || r.text("password").isEmpty() || !p.get("password").getAsString().equals(r.text("password")))
                    throw new Status(401);
            } else {
                p = r.user();
            }
            JsonArray content = r.jsonArray("content");
            for (JsonElement e : content) {
                JsonObject f = st.find("feedbacks", "feedbackID", e.getAsJsonObject().get("feedbackID").getAsString());
                if (f == null)
                    throw new Status(404);
                int eventID = feedbackEvent(st, f);
                if (eventID > 0 && PersonActions.enrolled(st, p, eventID) == null)
                    throw new Status(403);
            }
            for (JsonElement e : content) {
                JsonObject item = e.getAsJsonObject();
                JsonElement value = item.get("value");
                if (value.isJsonArray())
                    value = value.getAsJsonArray().size() > 0 ? value.getAsJsonArray().get(0) : null;
                JsonObject f = st.find("feedbacks", "feedbackID", item.get("feedbackID").getAsString());
                JsonObject answer = feedbackAnswer(st, f, p);
                if (answer == null) {
                    answer = new JsonObject();
                    answer.add("feedbackID", f.get("feedbackID"));
                    answer.add("personID", p.get("personID"));
                    st.table("feedbackAnswers").add(answer);
                }
                answer.addProperty("value", value == null ? "" : value.getAsString());
                if (text(f, "selection").equals("registration"))
                    PersonActions.enrolled(st, p, feedbackEvent(st, f)).addProperty("filled", "1");
            }
            return null;
        });
    }

    private static JsonObject feedbackAnswer(Store st, JsonObject f, JsonObject p) {
        for (JsonObject a : st.where("feedbackAnswers", "feedbackID", f.get("feedbackID").getAsString()))
            if (sameID(a, p))
                return a;
        return null;
    }

    /** The event a question belongs to, directly or through its activity; 0 when unknown. */
    private static int feedbackEvent(Store st, JsonObject f) {
        if (f.has("eventID"))
            return f.get("eventID").getAsInt();
        JsonObject activity = f.has("activityID") ? st.find("activities", "activityID", f.get("activityID").getAsString()) : null;
        return activity == null ? 0 : activity.get("eventID").getAsInt();
    }

    // ---- gaming missions: "gamificationPeople" rows say who did a task and whether the organizers
    // confirmed it ----

    private static void gaming(BackendServer s, Store st) {
        s.on("gamification.find", r -> {
            JsonObject user = r.caller();
            JsonArray out = new JsonArray();
            for (JsonObject g : st.where("gamifications", "eventID", PersonActions.event(st, r))) {
                JsonObject o = g.deepCopy();
                JsonObject done = user == null ? null : taskDone(st, g, user);
                o.addProperty("done", done == null ? "0" : "1");
                o.addProperty("confirmed", done == null ? "0" : done.get("confirmed").getAsString());
                o.addProperty("dateDone", done == null ? "0" : done.get("dateDone").getAsString());
                o.addProperty("dateConfirmed", done == null ? "0" : done.get("dateConfirmed").getAsString());
                out.add(o);
            }
            return out;
        });
        // The event's people by the points of their confirmed tasks, those with none left out.
        s.on("gamification.ranking", r -> {
            r.caller();
            int eventID = PersonActions.event(st, r);
            List<JsonObject> ranking = new ArrayList<>();
            for (JsonObject ep : st.where("eventPeople", "eventID", eventID)) {
                long points = 0;
                for (JsonObject done : st.where("gamificationPeople", "personID", ep.get("personID").getAsString())) {
                    JsonObject g = st.find("gamifications", "gamificationID", done.get("gamificationID").getAsString());
                    if (g != null && g.get("eventID").getAsInt() == eventID && done.get("confirmed").getAsString().equals("1"))
                        points += g.get("points").getAsLong();
                }
                JsonObject p = st.find("people", "personID", ep.get("personID").getAsString());
                if (points > 0 && p != null) {
                    JsonObject o = new JsonObject();
                    for (String key : new String[]{"personID", "name", "image", "headline"})
                        o.add(key, p.get(key));
                    o.addProperty("points", points);
                    ranking.add(o);
                }
            }
            ranking.sort(Comparator.comparingLong(o -> -o.get("points").getAsLong()));
            JsonArray out = new JsonArray();
            ranking.forEach(out::add);
            return out;
        });
        // selection "confirmed": those whose task the organizers confirmed; otherwise all who did it.
        s.on("gamification.person.find", r -> {
            r.caller();
            JsonObject g = task(st, r);
            JsonArray out = new JsonArray();
            for (JsonObject done : st.where("gamificationPeople", "gamificationID", g.get("gamificationID").getAsString())) {
                JsonObject p = st.find("people", "personID", done.get("personID").getAsString());
                if (p != null && (!"confirmed".equals(r.param("selection")) || done.get("confirmed").getAsString().equals("1")))
                    out.add(PersonActions.out(st, p, g.get("eventID").getAsInt()));
            }
            return out;
        });
        // "I did it": the task waits for the organizers' confirmation.
        s.on("gamification.person.bind", r -> {
            JsonObject user = r.user();
            JsonObject g = task(st, r);
            if (taskDone(st, g, user) == null) {
                JsonObject done = new JsonObject();
                done.add("gamificationID", g.get("gamificationID"));
                done.add("personID", user.get("personID"));
                done.addProperty("dateDone", now());
                done.addProperty("confirmed", "0");
                done.addProperty("dateConfirmed", "0");
                st.table("gamificationPeople").add(done);
            }
            return null;
        });
    }

    private static JsonObject task(Store st, Req r) {
        JsonObject g = st.find("gamifications", "gamificationID", r.text("gamificationID"));
        if (g == null)
            throw new Status(404);
        return g;
    }

    private static JsonObject taskDone(Store st, JsonObject g, JsonObject user) {
        for (JsonObject done : st.where("gamificationPeople", "gamificationID", g.get("gamificationID").getAsString()))
            if (sameID(done, user))
                return done;
        return null;
    }

    // ---- lodging: a "lodgingPeople" row is a place in a room, confirmed "1" or an invite "0";
    // each person has at most one confirmed place per event ----

    private static void lodging(BackendServer s, Store st) {
        s.on("lodging.find", r -> {
            JsonObject user = r.user();
            JsonArray out = new JsonArray();
            for (JsonObject l : st.where("lodgings", "eventID", PersonActions.event(st, r)))
                out.add(lodgingOut(st, l, user));
            return out;
        });
        // The rooms the caller is invited to.
        s.on("lodging.person.invites", r -> {
            JsonObject user = r.user();
            JsonArray out = new JsonArray();
            for (JsonObject l : st.where("lodgings", "eventID", PersonActions.event(st, r))) {
                JsonObject place = place(st, l, user.get("personID").getAsString());
                if (place != null && place.get("confirmed").getAsString().equals("0"))
                    out.add(lodgingOut(st, l, user));
            }
            return out;
        });
        // The person's room, or no data when the person has none yet.
        s.on("lodging.person.get", r -> {
            JsonObject user = r.user();
            String personID = r.param("personID") == null ? user.get("personID").getAsString() : r.text("personID");
            JsonObject l = roomOf(st, PersonActions.event(st, r), personID);
            return l == null ? null : lodgingOut(st, l, user);
        });
        s.on("lodging.get", r -> {
            JsonObject user = r.user();
            return lodgingOut(st, lodging(st, r), user);
        });
        s.on("lodging.person.bind", r -> {
            JsonObject user = r.user();
            JsonObject l = lodging(st, r);
            String personID = user.get("personID").getAsString();
            if (roomOf(st, l.get("eventID").getAsInt(), personID) != null)
                throw new Status(406);
            JsonObject place = place(st, l, personID);
            if (place == null) {
                if (st.where("lodgingPeople", "lodgingID", l.get("lodgingID").getAsString()).size() >= l.get("capacity").getAsInt())
                    throw new Status(409);
                place = addPlace(st, l, personID);
            }
            place.addProperty("confirmed", "1");
            return lodgingOut(st, l, user);
        });
        // An invite already holds its place, so confirming it needs no free one.
        s.on("lodging.person.inviteConfirm", r -> {
            JsonObject user = r.user();
            JsonObject l = lodging(st, r);
            String personID = user.get("personID").getAsString();
            JsonObject place = place(st, l, personID);
            if (place == null)
                throw new Status(404);
            if (roomOf(st, l.get("eventID").getAsInt(), personID) != null)
                throw new Status(406);
            place.addProperty("confirmed", "1");
            return lodgingOut(st, l, user);
        });
        s.on("lodging.person.dismiss", r -> {
            JsonObject user = r.user();
            JsonObject l = lodging(st, r);
            st.table("lodgingPeople").remove(place(st, l, user.get("personID").getAsString()));
            return lodgingOut(st, l, user);
        });
        // Invites personID into the caller's room; a caller without a room first takes one with at
        // least two free places.
        s.on("lodging.person.invite", r -> {
            JsonObject user = r.user();
            int eventID = PersonActions.event(st, r);
            if (st.find("people", "personID", r.text("personID")) == null)
                throw new Status(404);
            if (roomOf(st, eventID, r.text("personID")) != null)
                throw new Status(409);
            String callerID = user.get("personID").getAsString();
            JsonObject l = roomOf(st, eventID, callerID);
            if (l == null) {
                for (JsonObject free : st.where("lodgings", "eventID", eventID))
                    if (l == null && free(st, free) >= (place(st, free, callerID) == null ? 2 : 1))
                        l = free;
                if (l == null)
                    throw new Status(406);
                JsonObject place = place(st, l, callerID);
                (place == null ? addPlace(st, l, callerID) : place).addProperty("confirmed", "1");
            }
            if (place(st, l, r.text("personID")) == null) {
                if (free(st, l) < 1)
                    throw new Status(406);
                addPlace(st, l, r.text("personID"));
            }
            return lodgingOut(st, l, user);
        });
    }

    private static JsonObject lodging(Store st, Req r) {
        JsonObject l = st.find("lodgings", "lodgingID", r.text("lodgingID"));
        if (l == null)
            throw new Status(404);
        return l;
    }

    private static JsonObject place(Store st, JsonObject l, String personID) {
        for (JsonObject place : st.where("lodgingPeople", "lodgingID", l.get("lodgingID").getAsString()))
            if (place.get("personID").getAsString().equals(personID))
                return place;
        return null;
    }

    /** An invite ("confirmed" 0) of the person in the room. */
    private static JsonObject addPlace(Store st, JsonObject l, String personID) {
        JsonObject place = new JsonObject();
        place.add("lodgingID", l.get("lodgingID"));
        place.addProperty("personID", personID);
        place.addProperty("confirmed", "0");
        st.table("lodgingPeople").add(place);
        return place;
    }

    private static int free(Store st, JsonObject l) {
        return l.get("capacity").getAsInt() - st.where("lodgingPeople", "lodgingID", l.get("lodgingID").getAsString()).size();
    }

    /** The room where the person has a confirmed place in the event, or null. */
    private static JsonObject roomOf(Store st, int eventID, String personID) {
        for (JsonObject l : st.where("lodgings", "eventID", eventID)) {
            JsonObject place = place(st, l, personID);
            if (place != null && place.get("confirmed").getAsString().equals("1"))
                return l;
        }
        return null;
    }

    /**
     * The room with its people (each a person plus "confirmed" 1/0), the places taken
     * ("subscriptions", invites included) and "enrolled" for the caller.
     */
    private static JsonObject lodgingOut(Store st, JsonObject l, JsonObject user) {
        JsonObject o = l.deepCopy();
        JsonArray people = new JsonArray();
        for (JsonObject place : st.where("lodgingPeople", "lodgingID", l.get("lodgingID").getAsString())) {
            JsonObject p = st.find("people", "personID", place.get("personID").getAsString());
            if (p == null)
                continue;
            JsonObject person = PersonActions.out(st, p, l.get("eventID").getAsInt());
            person.addProperty("confirmed", place.get("confirmed").getAsInt());
            people.add(person);
        }
        o.add("people", people);
        o.addProperty("subscriptions", String.valueOf(people.size()));
        JsonObject mine = place(st, l, user.get("personID").getAsString());
        o.addProperty("enrolled", mine != null && mine.get("confirmed").getAsString().equals("1") ? "1" : "0");
        return o;
    }

    // ---- shared ----

    private static JsonObject staff(Req r) {
        JsonObject user = r.user();
        if (!PersonActions.isStaff(user))
            throw new Status(403);
        return user;
    }

    private static boolean approved(Store st, JsonObject user, int eventID) {
        JsonObject ep = PersonActions.enrolled(st, user, eventID);
        return ep != null && ep.get("approved").getAsString().equals("1");
    }

    private static boolean sameID(JsonObject row, JsonObject person) {
        return row.get("personID").getAsString().equals(person.get("personID").getAsString());
    }

    private static JsonObject find(JsonArray rows, String key, String value) {
        for (JsonElement e : rows)
            if (e.getAsJsonObject().get(key).getAsString().equals(value))
                return e.getAsJsonObject();
        return null;
    }

    private static boolean contains(JsonArray values, String value) {
        for (JsonElement e : values)
            if (e.getAsString().equals(value))
                return true;
        return false;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
