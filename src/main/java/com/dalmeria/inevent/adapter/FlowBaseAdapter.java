/*
 * Base for RecyclerView adapters whose rows are flow entries of the nested Data type; subclasses
 * supply the ViewHolder type and the binding.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;

public abstract class FlowBaseAdapter<T extends RecyclerView.ViewHolder> extends BaseRecyclerAdapter<FlowBaseAdapter.Data, T>
{
    /**
     * Flat record of every field a flow entry may carry, all public and mutable with no
     * constructor. IDs appear both as String fields and as int fields.
     */
    public static class Data
    {
        public long timestamp;
        public String receiverID;
        public int newsID;
        public String personName;
        public String text;
        public String type;
        public String sn;
        public String message;
        public int socialID;
        public String sourceID;
        public String senderID;
        public String senderName;
        public String senderRole;
        public String eventID;
        public String image;
        public String value;
        public String questionID;
        public String quizID;
        public String feedbackID;
        public String activityID;
        public String categoryType;
        public int meetingID;
        public String username;
        public int present;
        public int absent;
        public String adID;
        public boolean answered;
        public String photo;
        public String spot;
    }
}
