/*
 * Maps a notification from the server to an ORMLite row. Two constructors, one for an org.json
 * JSONObject and one for a Gson JsonObject, read the same keys through getWithEH and turn numeric
 * keys into ints or a long with a default of 0. They also derive generatedId from timestamp,
 * eventID, activityID and text, and keep the whole source JSON as a string. onNotificationListSave
 * receives a page of notifications from the event bus, numbers each one by its position in the
 * full list and upserts it. Equality and hashing use generatedId alone, the same column that
 * serves as the row key.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.service.NotificationService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class Notification extends AbstractModel {
    public static final String TAG = "Notification";

    public static final String ID_FIELD_NAME = "newsID";

    @DatabaseField
    public int newsID;

    @DatabaseField
    public String activityID;

    @DatabaseField
    public String questionID;
    
    @DatabaseField
    public String senderID;

    @DatabaseField
    public String receiverID;

    @DatabaseField
    public String feedbackID;

    @DatabaseField
    public String quizID;

    @DatabaseField
    public String eventID;

    @DatabaseField
    public String message;

    @DatabaseField
    public String categoryType;

    @DatabaseField
    public String adID;

    @DatabaseField
    public String image;

    @DatabaseField
    public String text;

    @DatabaseField
    public String type;

    @DatabaseField
    public String value;

    @DatabaseField
    public String senderName;

    @DatabaseField
    public String senderRole;

    @DatabaseField
    public String personName;

    @DatabaseField
    public String spot;

    @DatabaseField
    public String photo;

    @DatabaseField
    public int meetingID;

    @DatabaseField
    public int present;

    @DatabaseField
    public int absent;

    @DatabaseField
    public int rsvp;

    @DatabaseField
    public boolean answered;

    @DatabaseField
    public long timestamp;

    /**
     * Holds the full source JSON as text; getJsonObject parses it again on each call.
     */
    @DatabaseField
    public String jsonObject;

    /**
     * Gives this item's position across the paged list; only onNotificationListSave sets it, from
     * the page offset.
     */
    @DatabaseField
    public int currentIdx;

    /**
     * Row key. With useGetSet, ORMLite reads the value through getGeneratedId, so the stored key
     * is rebuilt from the current timestamp, eventID, activityID and text when the row is written.
     * It is not taken from this field as last set. Two notifications that agree on those four
     * values share one row.
     */
    @DatabaseField(id = true, useGetSet = true)
    public String generatedId;

    public static final String CATEGORY_TYPE_ACTIVITY = "activity";

    public Notification() { }

    public Notification(JSONObject obj){

        // Numeric keys pass through parseInt with 0 as the default value; string keys are kept as
        // getWithEH returns them.
        newsID = parseInt(getWithEH(obj, "newsID"), 0);
        activityID = getWithEH(obj, "activityID");
        questionID = getWithEH(obj, "questionID");

        senderID = getWithEH(obj, "senderID");
        receiverID = getWithEH(obj, "receiverID");
        feedbackID = getWithEH(obj, "feedbackID");
        quizID= getWithEH(obj, "quizID");
        eventID = getWithEH(obj, "eventID");
        message = getWithEH(obj, "message");
        categoryType = getWithEH(obj, "categoryType");
        adID = getWithEH(obj, "adID");
        image = getWithEH(obj, "image");
        text = getWithEH(obj, "text");
        type = getWithEH(obj, "type");
        value = getWithEH(obj, "value");
        senderName = getWithEH(obj, "senderName");
        senderRole = getWithEH(obj, "senderRole");
        personName = getWithEH(obj, "personName");
        spot = getWithEH(obj, "spot");
        photo = getWithEH(obj, "photo");
        meetingID = parseInt(getWithEH(obj, "meetingID"), 0);
        present = parseInt(getWithEH(obj, "present"), 0);
        absent = parseInt(getWithEH(obj, "absent"), 0);
        rsvp = parseInt(getWithEH(obj, "rsvp"), 0);
        // answered is true only for the exact string "1"; "true", "01" and "0" all give false.
        answered = getWithEH(obj, "answered").equals("1") ? true : false;
        timestamp = parseLong(getWithEH(obj, "timestamp"), 0);
        // This call must come after timestamp, eventID, activityID and text are assigned, because
        // the key is built from them. Moving it earlier would give a key of 0 with empty parts.
        generatedId = getGeneratedId();
        // Stores the whole source, including keys not copied into columns, for getJsonObject.
        jsonObject = obj.toString();
    }

    /**
     * Does the same mapping as the JSONObject constructor, but for a Gson JsonObject. The two must
     * change together so that both sources produce the same row and key.
     */
    public Notification(JsonObject obj){
        newsID = parseInt(getWithEH(obj, "newsID"), 0);
        activityID = getWithEH(obj, "activityID");
        questionID = getWithEH(obj, "questionID");

        senderID = getWithEH(obj, "senderID");
        receiverID = getWithEH(obj, "receiverID");
        feedbackID = getWithEH(obj, "feedbackID");
        quizID= getWithEH(obj, "quizID");
        eventID = getWithEH(obj, "eventID");
        message = getWithEH(obj, "message");
        categoryType = getWithEH(obj, "categoryType");
        adID = getWithEH(obj, "adID");
        image = getWithEH(obj, "image");
        text = getWithEH(obj, "text");
        type = getWithEH(obj, "type");
        value = getWithEH(obj, "value");
        senderName = getWithEH(obj, "senderName");
        senderRole = getWithEH(obj, "senderRole");
        personName = getWithEH(obj, "personName");
        spot = getWithEH(obj, "spot");
        photo = getWithEH(obj, "photo");
        meetingID = parseInt(getWithEH(obj, "meetingID"), 0);
        present = parseInt(getWithEH(obj, "present"), 0);
        absent = parseInt(getWithEH(obj, "absent"), 0);
        rsvp = parseInt(getWithEH(obj, "rsvp"), 0);
        answered = getWithEH(obj, "answered").equals("1") ? true : false;
        timestamp = parseLong(getWithEH(obj, "timestamp"), 0);
        generatedId = getGeneratedId();
        jsonObject = obj.toString();
    }

    /**
     * ASYNC mode makes EventBus run this on a background thread, which keeps the database writes
     * off the main thread. EventBus delivers it only to Notification instances registered with the
     * bus.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onNotificationListSave(NotificationService.NotificationListSaveEvent event){
        Log.d(TAG, "onNotificationListSave triggered!");

        List<Notification> notificationList = event.response.body();
        // A null body or context saves nothing; an empty list loops zero times.
        if(notificationList != null && event.context != null){
            for(int i = 0; i < notificationList.size(); i++) {
                Notification notification = notificationList.get(i);
                // Gives each item its index in the whole list: with currentOffset 20 and five
                // items, currentIdx runs from 20 to 24.
                notification.currentIdx = event.currentOffset + i;
                saveToBD(event.context, notification);
            }
        }
    }

    /**
     * Joins the four parts with underscores and writes null strings as empty. For example,
     * timestamp 1500, eventID "7", no activityID and text "Hi" give "1500_7__Hi". Changing any of
     * those fields changes the key.
     */
    public String getGeneratedId() {
        return String.format("%s_%s_%s_%s",
                timestamp,
                eventID == null ? "" : eventID,
                activityID == null ? "" : activityID,
                text == null ? "" : text);
    }

    public void setGeneratedId(String generatedId) {
        this.generatedId = generatedId;
    }

    public int getNewsID() {
        return newsID;
    }

    public void setNewsID(int newsID) {
        this.newsID = newsID;
    }

    public String getActivityID() {
        return activityID;
    }

    public void setActivityID(String activityID) {
        this.activityID = activityID;
    }

    public String getQuestionID() {
        return questionID;
    }

    public void setQuestionID(String questionID) {
        this.questionID = questionID;
    }

    public String getSenderID() {
        return senderID;
    }

    public void setSenderID(String senderID) {
        this.senderID = senderID;
    }

    public String getReceiverID() {
        return receiverID;
    }

    public void setReceiverID(String receiverID) {
        this.receiverID = receiverID;
    }

    public String getFeedbackID() {
        return feedbackID;
    }

    public void setFeedbackID(String feedbackID) {
        this.feedbackID = feedbackID;
    }

    public String getQuizID() {
        return quizID;
    }

    public void setQuizID(String quizID) {
        this.quizID = quizID;
    }

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(String categoryType) {
        this.categoryType = categoryType;
    }

    public String getAdID() {
        return adID;
    }

    public void setAdID(String adID) {
        this.adID = adID;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderRole() {
        return senderRole;
    }

    public void setSenderRole(String senderRole) {
        this.senderRole = senderRole;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getSpot() {
        return spot;
    }

    public void setSpot(String spot) {
        this.spot = spot;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getMeetingID() {
        return meetingID;
    }

    public void setMeetingID(int meetingID) {
        this.meetingID = meetingID;
    }

    public int getPresent() {
        return present;
    }

    public void setPresent(int present) {
        this.present = present;
    }

    public int getAbsent() {
        return absent;
    }

    public void setAbsent(int absent) {
        this.absent = absent;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRsvp() {
        return rsvp;
    }

    public void setRsvp(int rsvp) {
        this.rsvp = rsvp;
    }

    /**
     * Parses the stored string on every call, so each call returns a fresh object and edits to it
     * are not written back.
     */
    public JsonObject getJsonObject() {
        return new JsonParser().parse(jsonObject).getAsJsonObject();
    }

    public void setJsonObject(String jsonObject) {
        this.jsonObject = jsonObject;
    }

    public int getCurrentIdx() {
        return currentIdx;
    }

    public void setCurrentIdx(int currentIdx) {
        this.currentIdx = currentIdx;
    }

    /**
     * createOrUpdate inserts the row or overwrites the one with the same generatedId. A
     * SQLException is printed and swallowed, so the caller's loop goes on to the next item.
     */
    private void saveToBD(Context context, Notification notification){
        try {
            DatabaseHelper dh = ContentHelper.getDbHelper(context);
            Dao<Notification, Integer> notificationDao = dh.getNotificationDao();
            notificationDao.createOrUpdate(notification);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Notification)) return false;

        Notification that = (Notification) o;

        // Compares the generatedId field as last assigned. This can differ from what
        // getGeneratedId would now compute if the parts changed after construction.
        return generatedId != null ? generatedId.equals(that.generatedId) : that.generatedId == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same field as equals so that the two stay consistent; a null id hashes to 0.
        return generatedId != null ? generatedId.hashCode() : 0;
    }
}
