/*
 * Models one chat message between two people within an event, stored locally through OrmLite and
 * exchanged with the server. Instances come from the constructors that take Person objects or from
 * a Gson JsonObject, which fills only the numeric IDs and scalar values. saveToBD writes a chat
 * into its table, keyed by chatID. The static create and the setViewed method send chat.create and
 * chat.view requests through HttpClientHelper and DefAPI, and neither touches the local database.
 * The sending flag lives only in memory.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.Date;

import org.json.JSONObject;

import retrofit2.Response;

public class Chat extends AbstractModel {
    /**
     * The values of these constants match the names of the persisted fields date, senderID,
     * receiverID and eventID, so they can name those columns in OrmLite queries.
     */
    public static final String DATE_FIELD = "date";
    public static final String SENDER_ID_FIELD_NAME = "senderID";
    public static final String RECEIVER_ID_FIELD_NAME = "receiverID";
    public static final String EVENT_ID_FIELD = "eventID";

    /**
     * Primary key: createOrUpdate in saveToBD chooses between insert and update by this value, so
     * two chats with the same chatID overwrite each other.
     */
    @DatabaseField(id = true)
    private int chatID;

    /**
     * Stored as the Person's ID in a foreign column; foreignAutoRefresh makes OrmLite load the
     * full Person whenever a Chat is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Person sender;
    /**
     * Plain copy of the sender's ID, set by both Person constructors and by the JSON constructor,
     * which never fills sender itself.
     */
    @DatabaseField
    private int senderID;

    /**
     * Same pairing as sender and senderID, for the other party.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Person receiver;
    @DatabaseField
    private int receiverID;

    @DatabaseField
    private String message;
    @DatabaseField
    private long date;
    @DatabaseField
    private boolean viewed;
    @DatabaseField
    private int unreadMessages;
    @DatabaseField
    private int eventID;

    /**
     * Not annotated, so it is never persisted; every Chat read from the database or parsed from
     * JSON starts with false.
     */
    private boolean sending = false;

    public Chat() {
        // Needed for OrmLite
    }

    /**
     * sender and receiver must be non-null, because their IDs are copied into senderID and
     * receiverID; eventID and unreadMessages stay 0.
     */
    public Chat(int chatID, Person sender, Person receiver, String message, long date, boolean viewed) {
        this.chatID = chatID;
        this.sender = sender;
        this.receiver = receiver;
        this.senderID = sender.getPersonID();
        this.receiverID = receiver.getPersonID();
        this.message = message;
        this.date = date;
        this.viewed = viewed;
        this.sending = false;
    }

    /**
     * Like the constructor above, but it also sets unreadMessages; eventID still stays 0.
     */
    public Chat(int chatID, Person sender, Person receiver, String message, long date, boolean viewed, int unreadMessages) {
        this.chatID = chatID;
        this.sender = sender;
        this.receiver = receiver;
        this.senderID = sender.getPersonID();
        this.receiverID = receiver.getPersonID();
        this.message = message;
        this.date = date;
        this.viewed = viewed;
        this.sending = false;
        this.unreadMessages = unreadMessages;
    }

    /**
     * Fills only scalar fields: sender and receiver stay null until set, and sending keeps its
     * false default.
     */
    public Chat(JsonObject json) {
        this.chatID = parseInt(getWithEH(json, "chatID"), 0);
        this.senderID = parseInt(getWithEH(json, "senderID"), 0);
        this.receiverID = parseInt(getWithEH(json, "receiverID"), 0);
        this.eventID = parseInt(getWithEH(json, "eventID"), 0);
        this.message = getWithEH(json, "message");
        this.date = parseLong(getWithEH(json, "date"), new Date().getTime());
        // Only the exact string "1" marks the chat as viewed; "true", "0" or any other text leaves
        // it false.
        this.viewed = getWithEH(json, "viewed").equals("1");
        this.unreadMessages = parseInt(getWithEH(json, "unreadMessages"), 0);
    }

    /**
     * Sends the message to the receiver for the given event, with the message in the POST body and
     * the rest as query parameters. The reply goes to api's delegate receiver, and no Chat is
     * built or saved here.
     */
    public static void create(Person person, Event event, Person receiver, String message, final DefAPI api) {
        HttpClientHelper root = new HttpClientHelper("server.example");

        root.addParamForGet("action", "chat.create");
        root.addParamForGet("tokenID", person.getTokenID());
        root.addParamForGet("eventID", String.valueOf(event.getEventID()));
        root.addParamForGet("personID", String.valueOf(receiver.getPersonID()));
        root.addParamForPost("message", message);

        api.newRequest(root, 1, api.getDelegateReceiver());
    }

    /**
     * Inserts a new row or updates the row with the same chatID; a SQLException is only printed,
     * so the caller gets no signal that the write failed.
     */
    public void saveToBD(Context context) {
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);

        try {
            dbHelper.getChatDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the stored message passes through normalize; text is searched for as given, so it
     * matches only if it is already in the same form.
     */
    public boolean isSimilar(String text) {
        return normalize(getMessage()).contains(text);
    }

    //<editor-fold desc="Getters and Setters">
    public int getChatID() {
        return chatID;
    }

    public void setChatID(int chatID) {
        this.chatID = chatID;
    }

    public Person getSender() {
        return sender;
    }

    public void setSender(Person sender) {
        this.sender = sender;
    }

    public int getSenderID() {
        return senderID;
    }

    public void setSenderID(int senderID) {
        this.senderID = senderID;
    }

    public Person getReceiver() {
        return receiver;
    }

    public void setReceiver(Person receiver) {
        this.receiver = receiver;
    }

    public int getReceiverID() {
        return receiverID;
    }

    public void setReceiverID(int receiverID) {
        this.receiverID = receiverID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public boolean isSending() {
        return sending;
    }

    public boolean isViewed() {
        return viewed;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    /**
     * Changes only the in-memory flag, with nothing written to the database. A request is sent
     * only when viewed is true, so setting it to false never reaches the server.
     */
    public void setViewed(boolean viewed, String tokenID, final Event event, final Context context) {
        this.viewed = viewed;

        if (viewed) {
            HttpClientHelper root = new HttpClientHelper("server.example");
            // This delegate ignores every response and returns null from getAPI, so the outcome of
            // chat.view is not observed.
            DefAPI api = new DefAPI(new Delegate() {
                @Override
                public Context getContext() {
                    return context;
                }

                @Override
                public void requestResults(boolean isSuccessful, Response<String> objectFromServer, JSONObject objectJSON, String message) {

                }

                @Override
                public DefAPI getAPI() {
                    return null;
                }

                @Override
                public void bitmapDelegate(Bitmap bitmap, int code, int statusCode) {

                }
            });

            root.addParamForGet("action", "chat.view");
            root.addParamForGet("tokenID", tokenID);
            root.addParamForGet("eventID", String.valueOf(event.getEventID()));
            // personID carries senderID, not receiverID.
            root.addParamForGet("personID", String.valueOf(senderID));

            api.newRequest(root, 0, api.getDelegateReceiver());
        }
    }
    //</editor-fold>
}
