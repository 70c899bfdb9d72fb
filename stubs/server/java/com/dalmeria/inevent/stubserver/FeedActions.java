/*
 * Part of the backend stand-in (see BackendServer): the feed, feed comment, photo, file upload,
 * notification flow and news actions of the company's event API. Uploaded files are kept in
 * memory and served at <base>files/<name>.
 */
package com.dalmeria.inevent.stubserver;

import com.dalmeria.inevent.stubserver.BackendServer.Status;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

class FeedActions {
    private static final int COMPANY_ID = 1002;
    /** The keys every "feeds" row has, with their defaults. */
    private static final String[] FEED_DEFAULTS = {"eventID", "0", "companyID", "0", "type", "feed", "title", "",
            "text", "", "picture", "", "video", "", "externalUrl", "", "externalTitle", "", "externalPicture", "",
            "url", "", "materialID", "0", "extension", "", "approved", "1", "pinned", "0", "username", "",
            "extraUsername", "", "extraImage", "", "actionTitle", "", "actionUrl", "", "shares", "0"};

    static void register(BackendServer s) {
        Store st = s.store;
        for (JsonObject f : st.table("feeds"))
            defaults(f, FEED_DEFAULTS);

        // The event's posts and the company's, or the company's alone; "all" (staff only) also
        // lists posts waiting for approval, "approved+me" adds the caller's own. Posts the caller
        // reported are left out. Pinned first, then newest first.
        s.on("feed.find", r -> {
            JsonObject user = r.caller();
            int eventID = r.param("eventID") == null ? 0 : PersonActions.event(st, r);
            boolean all = "all".equals(r.param("selection")) && user != null && PersonActions.isStaff(user);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject f : st.table("feeds")) {
                boolean mine = user != null && f.get("personID").getAsString().equals(id(user));
                if ((eventID != 0 && f.get("eventID").getAsInt() == eventID || f.get("companyID").getAsInt() == COMPANY_ID)
                        && (all || mine || f.get("approved").getAsString().equals("1"))
                        && !(user != null && has(list(f, "reporters"), id(user))))
                    found.add(f);
            }
            found.sort(Comparator.comparing((JsonObject f) -> f.get("pinned").getAsString()).reversed()
                    .thenComparing(Comparator.comparingLong((JsonObject f) -> f.get("date").getAsLong()).reversed()));
            JsonArray page = Store.page(found, r);
            JsonArray out = new JsonArray();
            for (JsonElement f : page)
                out.add(out(st, f.getAsJsonObject(), user));
            return out;
        });
        s.on("feed.get", r -> out(st, post(st, r), r.user()));
        // Posts of staff are approved at once; the others wait for a staff member's approval.
        s.on("feed.create", r -> {
            JsonObject user = r.user();
            JsonObject f = new JsonObject();
            if (r.param("eventID") != null)
                f.addProperty("eventID", String.valueOf(PersonActions.event(st, r)));
            else if (r.intParam("companyID", 0) == COMPANY_ID)
                f.addProperty("companyID", String.valueOf(COMPANY_ID));
            else
                throw new Status(404);
            f.add("personID", user.get("personID"));
            for (String key : new String[]{"title", "text", "picture", "video", "externalUrl", "actionTitle", "actionUrl"})
                f.addProperty(key, r.text(key));
            f.addProperty("approved", PersonActions.isStaff(user) ? "1" : "0");
            f.addProperty("date", String.valueOf(System.currentTimeMillis() / 1000));
            defaults(f, FEED_DEFAULTS);
            return out(st, st.insert("feeds", "feedID", f), user);
        });
        // Staff approve, disapprove, pin and unpin posts.
        s.on("feed.edit", r -> {
            JsonObject user = r.user();
            JsonObject f = post(st, r);
            if (!PersonActions.isStaff(user))
                throw new Status(403);
            if (!r.text("key").equals("approved") && !r.text("key").equals("pinned"))
                throw new Status(400);
            f.addProperty(r.text("key"), r.text("value").equals("1") ? "1" : "0");
            return out(st, f, user);
        });
        s.on("feed.report", r -> {
            JsonObject user = r.user();
            JsonObject f = post(st, r);
            add(list(f, "reporters"), id(user));
            JsonArray out = new JsonArray();
            out.add(out(st, f, user));
            return out;
        });
        // The author or a staff member removes a post, with its comments.
        s.on("feed.remove", r -> {
            JsonObject user = r.user();
            JsonObject f = post(st, r);
            if (!f.get("personID").getAsString().equals(id(user)) && !PersonActions.isStaff(user))
                throw new Status(403);
            st.table("feeds").remove(f);
            st.table("feedComments").removeIf(c -> c.get("feedID").getAsString().equals(f.get("feedID").getAsString()));
            return null;
        });
        // Flips the caller's like.
        s.on("feed.like", r -> {
            JsonObject user = r.user();
            JsonObject f = post(st, r);
            JsonArray likers = list(f, "likers");
            if (!likers.remove(find(likers, id(user))))
                likers.add(id(user));
            return out(st, f, user);
        });
        s.on("feed.share", r -> {
            JsonObject user = r.user();
            JsonObject f = post(st, r);
            f.addProperty("shares", String.valueOf(f.get("shares").getAsInt() + 1));
            return out(st, f, user);
        });
        // The stand-in fetches no other site: the preview names the link's host.
        s.on("feed.preview", r -> {
            r.caller();
            JsonObject preview = new JsonObject();
            preview.addProperty("url", r.text("url"));
            String host;
            try {
                host = new URI(r.text("url")).getHost();
            } catch (Exception e) {
                host = null;
            }
            preview.addProperty("title", host == null ? r.text("url") : host);
            preview.addProperty("picture", "");
            return preview;
        });

        // Comments of a post, oldest first.
        s.on("feed.comment.find", r -> {
            r.user();
            JsonObject f = post(st, r);
            JsonArray out = new JsonArray();
            for (JsonElement c : Store.page(st.where("feedComments", "feedID", f.get("feedID").getAsString()), r))
                out.add(comment(st, c.getAsJsonObject()));
            return out;
        });
        s.on("feed.comment.create", r -> {
            JsonObject user = r.user();
            JsonObject f = post(st, r);
            if (r.text("text").isEmpty())
                throw new Status(409);
            JsonObject c = new JsonObject();
            c.add("feedID", f.get("feedID"));
            c.add("personID", user.get("personID"));
            c.addProperty("text", r.text("text"));
            c.addProperty("date", String.valueOf(System.currentTimeMillis() / 1000));
            return comment(st, st.insert("feedComments", "feedCommentID", c));
        });
        s.on("feed.comment.report", r -> {
            JsonObject user = r.user();
            JsonObject c = feedComment(st, r);
            add(list(c, "reporters"), id(user));
            JsonArray out = new JsonArray();
            out.add(comment(st, c));
            return out;
        });
        s.on("feed.comment.remove", r -> {
            JsonObject user = r.user();
            JsonObject c = feedComment(st, r);
            if (!c.get("personID").getAsString().equals(id(user)) && !PersonActions.isStaff(user))
                throw new Status(403);
            st.table("feedComments").remove(c);
            JsonArray out = new JsonArray();
            out.add(comment(st, c));
            return out;
        });

        // The event's photos, newest first.
        s.on("photo.find", r -> {
            r.caller();
            List<JsonObject> photos = st.where("photos", "eventID", PersonActions.event(st, r));
            photos.sort(Comparator.comparingLong((JsonObject p) -> p.get("date").getAsLong()).reversed());
            return Store.page(photos, r);
        });
        s.on("photo.create", r -> {
            r.user();
            if (r.text("url").isEmpty())
                throw new Status(409);
            JsonObject p = new JsonObject();
            p.addProperty("eventID", String.valueOf(PersonActions.event(st, r)));
            p.addProperty("url", r.text("url"));
            p.addProperty("date", String.valueOf(System.currentTimeMillis() / 1000));
            return st.insert("photos", "photoID", p);
        });
        // Stores the part "file" of a multipart body, or a form field "file" in Base64 (the
        // old-style client sends form fields only); answers its url and a thumbnail: for a
        // picture the same url, for a video a plain grey frame (the stand-in decodes no video).
        s.on("file.create", r -> {
            r.user();
            byte[] data = r.contentType.startsWith("multipart/") ? part(r, "file") : base64(r.text("file"));
            if (data == null)
                throw new Status(409);
            String name = (s.files.size() + 1) + "-" + r.text("name").replaceAll("[^A-Za-z0-9._-]", "_");
            s.files.put(name, data);
            JsonObject file = new JsonObject();
            file.addProperty("url", s.baseUrl() + "files/" + name);
            String thumbnail = name.matches("(?i).*\\.(png|jpe?g|gif)") ? name : "";
            if (name.matches("(?i).*\\.(mp4|3gp|mov|webm|mkv)"))
                s.files.put(thumbnail = name + ".png", frame());
            file.addProperty("thumbnail", thumbnail.isEmpty() ? "" : s.baseUrl() + "files/" + thumbnail);
            return file;
        });

        // The notification flow of an event: the RSVP state of the caller first (on the first
        // page), then the news the caller receives, newest first.
        s.on("flow.find", r -> {
            JsonObject user = r.caller();
            int eventID = PersonActions.event(st, r);
            List<JsonObject> news = visibleNews(st, user, eventID);
            JsonArray out = new JsonArray();
            JsonObject ep = user == null ? null : PersonActions.enrolled(st, user, eventID);
            if (ep != null && r.intParam("offset", 0) == 0) {
                JsonObject rsvp = new JsonObject();
                rsvp.addProperty("type", "rsvp");
                rsvp.addProperty("categoryType", "rsvp");
                rsvp.addProperty("eventID", String.valueOf(eventID));
                rsvp.add("rsvp", ep.get("rsvp"));
                out.add(rsvp);
            }
            for (JsonElement n : Store.page(news, r)) {
                JsonObject flow = n.getAsJsonObject().deepCopy();
                flow.addProperty("categoryType", "news");
                flow.addProperty("type", "news");
                flow.add("timestamp", flow.get("date"));
                flow.add("text", flow.get("message"));
                out.add(flow);
            }
            return out;
        });
        // News of the event that the caller receives (staff: all of them), newest first.
        s.on("news.find", r -> {
            JsonObject user = r.user();
            return Store.page(visibleNews(st, user, PersonActions.event(st, r)), r);
        });
        // Staff send a message to an event, to an activity's event, or to one person of an event.
        s.on("news.create", r -> {
            JsonObject user = r.user();
            if (!PersonActions.isStaff(user))
                throw new Status(403);
            if (r.text("message").isEmpty())
                throw new Status(409);
            JsonObject n = new JsonObject();
            if (r.param("activityID") != null) {
                JsonObject activity = st.find("activities", "activityID", r.text("activityID"));
                if (activity == null)
                    throw new Status(404);
                n.add("eventID", activity.get("eventID"));
                n.add("activityID", activity.get("activityID"));
            } else {
                n.addProperty("eventID", String.valueOf(PersonActions.event(st, r)));
            }
            n.addProperty("receiverID", "");
            if (r.param("personID") != null) {
                if (st.find("people", "personID", r.text("personID")) == null)
                    throw new Status(404);
                n.addProperty("receiverID", r.text("personID"));
            }
            n.add("senderID", user.get("personID"));
            n.add("senderName", user.get("name"));
            n.addProperty("senderRole", "1");
            n.addProperty("message", r.text("message"));
            n.addProperty("date", String.valueOf(System.currentTimeMillis() / 1000));
            return st.insert("news", "newsID", n);
        });
        s.on("news.remove", r -> {
            JsonObject user = r.user();
            JsonObject n = st.find("news", "newsID", r.text("newsID"));
            if (n == null)
                throw new Status(404);
            if (!PersonActions.isStaff(user))
                throw new Status(403);
            st.table("news").remove(n);
            return null;
        });
    }

    private static void defaults(JsonObject o, String[] pairs) {
        for (int i = 0; i < pairs.length; i += 2)
            if (!o.has(pairs[i]))
                o.addProperty(pairs[i], pairs[i + 1]);
    }

    private static String id(JsonObject person) {
        return person.get("personID").getAsString();
    }

    /** The post of the feedID parameter, else 404. */
    private static JsonObject post(Store st, Req r) {
        JsonObject f = st.find("feeds", "feedID", r.text("feedID"));
        if (f == null)
            throw new Status(404);
        return f;
    }

    private static JsonObject feedComment(Store st, Req r) {
        JsonObject c = st.find("feedComments", "feedCommentID", r.text("feedCommentID"));
        if (c == null)
            throw new Status(404);
        return c;
    }

    /**
     * The post as the app reads it: its author's name, headline and image, the counts, whether
     * the caller likes it, and the people who like it.
     */
    private static JsonObject out(Store st, JsonObject f, JsonObject user) {
        JsonObject o = new JsonObject();
        for (String key : f.keySet())
            if (!key.equals("likers") && !key.equals("reporters"))
                o.add(key, f.get(key));
        JsonObject author = st.find("people", "personID", f.get("personID").getAsString());
        for (String key : new String[]{"name", "headline", "image"})
            o.addProperty(key, author == null ? "" : author.get(key).getAsString());
        o.addProperty("photo", "");
        JsonArray people = new JsonArray();
        for (JsonElement id : list(f, "likers")) {
            JsonObject p = st.find("people", "personID", id.getAsString());
            if (p == null)
                continue;
            JsonObject like = new JsonObject();
            like.add("personID", p.get("personID"));
            like.add("name", p.get("name"));
            like.add("image", p.get("image"));
            like.addProperty("facebookID", p.get("facebookID").getAsString().equals("0") ? "" : p.get("facebookID").getAsString());
            people.add(like);
        }
        o.add("peopleLikes", people);
        o.addProperty("likes", String.valueOf(people.size()));
        o.addProperty("liked", user != null && has(list(f, "likers"), id(user)) ? "1" : "0");
        o.addProperty("comments", String.valueOf(st.where("feedComments", "feedID", f.get("feedID").getAsString()).size()));
        return o;
    }

    private static JsonObject comment(Store st, JsonObject c) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"feedCommentID", "feedID", "personID", "text", "date"})
            o.add(key, c.get(key));
        JsonObject author = st.find("people", "personID", c.get("personID").getAsString());
        o.addProperty("name", author == null ? "" : author.get("name").getAsString());
        o.addProperty("image", author == null ? "" : author.get("image").getAsString());
        return o;
    }

    /** An event's news for everyone in it and, for a person, their own; staff see all of them. */
    private static List<JsonObject> visibleNews(Store st, JsonObject user, int eventID) {
        List<JsonObject> news = new ArrayList<>();
        for (JsonObject n : st.where("news", "eventID", eventID)) {
            String to = n.get("receiverID").getAsString();
            if (to.isEmpty() || user != null && (to.equals(id(user)) || PersonActions.isStaff(user)))
                news.add(n);
        }
        news.sort(Comparator.comparingLong((JsonObject n) -> n.get("date").getAsLong()).reversed());
        return news;
    }

    private static JsonArray list(JsonObject o, String key) {
        if (!o.has(key))
            o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    private static JsonElement find(JsonArray values, String value) {
        for (JsonElement e : values)
            if (e.getAsString().equals(value))
                return e;
        return null;
    }

    private static boolean has(JsonArray values, String value) {
        return find(values, value) != null;
    }

    private static void add(JsonArray values, String value) {
        if (!has(values, value))
            values.add(value);
    }

    private static byte[] frame() {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 160, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static byte[] base64(String data) {
        try {
            return data.isEmpty() ? null : Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new Status(400);
        }
    }

    /** The content of the multipart body's part of that name, or null. */
    private static byte[] part(Req r, String name) {
        int b = r.contentType.indexOf("boundary=");
        if (b < 0)
            throw new Status(400);
        String boundary = "--" + r.contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 maps each byte to one char, so indexes hold for the bytes too
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (int start = body.indexOf(boundary); start >= 0; ) {
            int next = body.indexOf(boundary, start + boundary.length());
            int headersEnd = body.indexOf("\r\n\r\n", start);
            if (next < 0 || headersEnd < 0 || headersEnd > next)
                break;
            String headers = body.substring(start, headersEnd);
            if (headers.contains("name=\"" + name + "\""))
                return body.substring(headersEnd + 4, next - 2).getBytes(StandardCharsets.ISO_8859_1);
            start = next;
        }
        return null;
    }
}
