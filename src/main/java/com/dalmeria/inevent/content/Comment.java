/*
 * Holds one comment on an activity and wraps the server calls that create, remove, list and fetch
 * comments. It is a plain object with no OrmLite annotations. Two constructors fill it from either
 * an org.json JSONObject or a Gson JsonObject, reading the same keys. Each request builds an
 * HttpClientHelper, adds the action and tokenID as query parameters and hands it to the given
 * DefAPI, whose delegate receiver gets the reply.
 */
package com.dalmeria.inevent.content;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;

import org.json.JSONObject;

public class Comment extends AbstractModel {

    private int commentID;

    private int activityID;

    private int personID;

    private String name;

    private String image;

    private String text;

    private long date;

    public Comment() {
    }

    /**
     * Integer.parseInt and Long.parseLong have no fallback here: a missing or non-numeric
     * commentID, activityID, personID or date throws NumberFormatException out of the constructor.
     */
    public Comment(JSONObject comment) {
        commentID = Integer.parseInt(getWithEH(comment, "commentID"));
        activityID = Integer.parseInt(getWithEH(comment, "activityID"));
        personID = Integer.parseInt(getWithEH(comment, "personID"));
        name = getWithEH(comment, "name");
        image = getWithEH(comment, "image");
        text = getWithEH(comment, "text");
        date = Long.parseLong(getWithEH(comment, "date"));
    }

    /**
     * Reads the same keys with the same parsing rules as the JSONObject constructor, for replies
     * already parsed by Gson.
     */
    public Comment(JsonObject comment) {
        commentID = Integer.parseInt(getWithEH(comment, "commentID"));
        activityID = Integer.parseInt(getWithEH(comment, "activityID"));
        personID = Integer.parseInt(getWithEH(comment, "personID"));
        name = getWithEH(comment, "name");
        image = getWithEH(comment, "image");
        text = getWithEH(comment, "text");
        date = Long.parseLong(getWithEH(comment, "date"));
    }

    /**
     * activityID is taken as a String and sent unchanged; the comment text travels in the POST
     * body, not in the query.
     */
    public static void create(String tokenID, String activityID, String text, final DefAPI api) {
        HttpClientHelper root = new HttpClientHelper("server.example");

        root.addParamForGet("action", "comment.create");
        root.addParamForGet("tokenID", tokenID);
        root.addParamForGet("activityID", activityID);
        root.addParamForPost("text", text);

        api.newRequest(root, 1, api.getDelegateReceiver());
    }

    /**
     * Uses this object's commentID, so it must hold the server's ID, as set by either JSON
     * constructor or setCommentID; a Comment from the no-argument constructor sends 0.
     */
    public void remove(String tokenID, final DefAPI api) {
        HttpClientHelper root = new HttpClientHelper("server.example");

        root.addParamForGet("action", "comment.remove");
        root.addParamForGet("tokenID", tokenID);
        root.addParamForGet("commentID", String.valueOf(this.commentID));

        api.newRequest(root, 0, api.getDelegateReceiver());
    }

    /**
     * Asks for the comments of one activity; turning the reply into Comment objects is left to
     * whoever handles the delegate's result.
     */
    public static void find(String tokenID, String activityID, final DefAPI api) {
        HttpClientHelper root = new HttpClientHelper("server.example");

        root.addParamForGet("action", "comment.find");
        root.addParamForGet("tokenID", tokenID);
        root.addParamForGet("activityID", activityID);

        api.newRequest(root, 0, api.getDelegateReceiver());
    }

    /**
     * Fetches a single comment by an ID given as a String.
     */
    public static void get(String tokenID, String commentID, final DefAPI api) {
        HttpClientHelper root = new HttpClientHelper("server.example");

        root.addParamForGet("action", "comment.get");
        root.addParamForGet("tokenID", tokenID);
        root.addParamForGet("commentID", commentID);

        api.newRequest(root, 0, api.getDelegateReceiver());
    }

    //<editor-fold desc="Getters and Setters">
    public int getCommentID() {
        return commentID;
    }

    public void setCommentID(int commentID) {
        this.commentID = commentID;
    }

    public int getActivityID() {
        return activityID;
    }

    public void setActivityID(int activityID) {
        this.activityID = activityID;
    }

    public int getPersonID() {
        return personID;
    }

    public void setPersonID(int personID) {
        this.personID = personID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
    //</editor-fold>
}
