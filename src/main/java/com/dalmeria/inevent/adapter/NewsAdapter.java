/*
 * Shows feed entries as rows with sender name, message and the time elapsed since posting. Entries
 * whose receiverID is not "0" open ChatActivity for the sender when tapped. The Data list is
 * replaced by setDataSet or appended to by addToDataSet.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.view.NewTextView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class NewsAdapter extends BaseAdapter {
	
	protected List<Data> dataSet = new ArrayList<Data>();
	
	private Activity activity;
	private LayoutInflater layoutInflater;
	
	private DatabaseHelper dh = null;
	private Dao<Lecture, Integer> lectureDao = null;
	
	public NewsAdapter(Activity c) {
		this.activity = c;
		this.layoutInflater = (LayoutInflater) activity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		// If the lecture DAO cannot be obtained, the stack trace is printed and lectureDao stays
		// null.
		dh = ContentHelper.getDbHelper(activity);
		
		try {
			lectureDao = dh.getLectureDao();
		} 
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.adapter_flow, null);
			holder = new ViewHolder();
			
			holder.flowTitle = (NewTextView) convertView.findViewById(R.id.flowTitle);
			holder.flowMessage = (NewTextView) convertView.findViewById(R.id.flowMessage);
			holder.flowTime = (NewTextView) convertView.findViewById(R.id.flowTime);
			holder.flowLectureTime = (NewTextView) convertView.findViewById(R.id.flowLectureTime);
			holder.imageForAd = (ImageView) convertView.findViewById(R.id.imageForAd);
			holder.flowType = (NewTextView) convertView.findViewById(R.id.flowType);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Data flow = dataSet.get(position);
		
		// Clears any listener left on a recycled row, so rows whose receiverID is "0" are not
		// clickable.
		convertView.setOnClickListener(null);
		holder.flowMessage.setVisibility(View.VISIBLE);
		holder.flowTitle.setText(flow.senderName);
		holder.flowMessage.setText(flow.message);
		holder.flowLectureTime.setVisibility(View.GONE);
		holder.flowType.setText(R.string.md_message);
		// The sender ID is kept on the holder so the click handler reads it from the view's tag.
		// That way it always matches the row's latest binding.
		holder.extra = flow.senderID;
		
		if (!flow.receiverID.equals("0")) {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					Intent chat = new Intent(activity, ChatActivity.class);
					chat.putExtra("personID", holder.extra);
					activity.startActivity(chat);
					GlobalContents.slideTransitionBegin(activity);
				}
			});
		}
		
		try {
			Calendar datePost = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			// timestamp is in seconds since the epoch and is turned into milliseconds.
			datePost.setTime(new Timestamp(flow.timestamp * 1000L));
			
			Calendar dateNow = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			long millis = dateNow.getTimeInMillis() - datePost.getTimeInMillis();
			
			// Splits the elapsed milliseconds into whole days, then hours and minutes as
			// remainders. For example, 90061 seconds gives 1 day, 1 hour and 1 minute.
			long seconds = millis / 1000;
			long minutes = seconds / 60;
			long hours = minutes / 60;
			long days = hours / 24;
			
			minutes -= hours * 60; 
			hours -= days * 24;
			
			// Rounds up near boundaries. For example, 59 minutes becomes 0 minutes and 1 hour,
			// shown as one hour, and 23 hours becomes 1 day.
			if (minutes + 1 == 60) {
				minutes = 0;
				hours += 1;
			}
			
			if (hours + 1 >= 24) {
				hours = 0;
				days += 1;
			}
			
			if (days > 0) {
				holder.flowTime.setText(String.format(
						days == 1 ? activity.getString(R.string.formatted_day) : activity.getString(R.string.formatted_days),
						days));
			}
			else if (hours > 0) {
				holder.flowTime.setText(String.format(
						hours == 1 ? activity.getString(R.string.formatted_hour) : activity.getString(R.string.formatted_hours),
						hours));
			}
			else if (minutes >= 0) {
				holder.flowTime.setText(String.format(
						minutes == 1 ? activity.getString(R.string.formatted_minute) : activity.getString(R.string.formatted_minutes),
						minutes));
			}
		}
		catch (Exception e) { holder.flowTime.setText(""); }
		
		return convertView;
	}
	
	/**
	 * Replaces the list reference itself, so later addToDataSet calls change the caller's list.
	 */
	public void setDataSet(List<Data> dataSet) {
		this.dataSet = dataSet;
		notifyDataSetInvalidated();
	}
	
	public void addToDataSet(Data data) {
		// Appends without a notify call, so the list does not redraw until the adapter is notified
		// or setDataSet runs.
		dataSet.add(data);
	}

	@Override
	public int getCount() {
		return dataSet.size();
	}

	@Override
	public Object getItem(int position) {
		return dataSet.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ID comes from categoryType, so entries of the same category get the same ID, and a
		// null categoryType throws.
		return dataSet.get(position).categoryType.hashCode();
	}
	
	// ------------------------------------------
		
	public static class ViewHolder {
		public NewTextView flowTitle;
		public NewTextView flowMessage;
		public NewTextView flowTime;
		public NewTextView flowLectureTime;
		public NewTextView flowType;
		public ImageView imageForAd;
		public Lecture lecture;
		public String extra;
	}
	
	public static class Data {
		public String activityID;
		public String adID;
		public String categoryType;
		
		/**
		 * "0" marks an entry with no chat to open. Any other value makes the row open a chat with
		 * senderID.
		 */
		public String receiverID;
		public String senderID;
		public String senderName;
		public long timestamp;
		public String sn;
		public String message;
		public String text;
		public String image;
		
		public String questionID;
	}

}
