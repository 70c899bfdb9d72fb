/*
 * Feeds a list of Comment objects into a list view, one inflated adapter_comment row per comment,
 * and reuses rows through a ViewHolder kept in each row's tag. getView fills the name, text and
 * relative time, and attaches touch and click handlers that read the row's current comment through
 * the holder. Tapping the name opens PersonActivity, and tapping a non-empty image opens
 * FullScreenSinglePhotoActivity. The remove control is shown only to the comment's author or to
 * staff, and it hands the comment to the caller's CommentActionListener.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.TimeHelper;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class CommentAdapter extends BaseAdapter {

	private Activity activity;
	public List<Comment> data;
	/**
	 * The inflater belongs to this adapter and is obtained from this adapter's activity.
	 */
	private LayoutInflater inflater = null;
	private Person user;
	private GlobalContents globalContents;
	private CommentActionListener listener;

	public CommentAdapter(Activity a, List<Comment> d, CommentActionListener listener) {
		activity = a;
		data = d;
		this.listener = listener;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The authenticated user is read once, here, so the ownership check in getView uses this
		// user for the adapter's whole life.
		user = GlobalContents.getGlobalContents(activity).getAuthenticatedUser();
		globalContents = GlobalContents.getGlobalContents(activity);
	}

	@Override
	public int getCount() {
		// A null list gives zero rows instead of failing.
		return data == null ? 0 : data.size();
	}

	@Override
	public View getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids follow row order, not comment identity.
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_comment, null);

            holder = new ViewHolder();
            holder.commentPersonName = (TextView) convertView.findViewById(R.id.commentMemberName);
            holder.commentTime = (TextView) convertView.findViewById(R.id.commentTime);
            holder.commentText = (TextView) convertView.findViewById(R.id.commentText);
            holder.personImage = (ImageView) convertView.findViewById(R.id.image);
		} else {
            // A recycled row always carries a holder, because every bind sets the tag before
            // returning.
            holder = (ViewHolder) convertView.getTag();
        }
        

        // The comment is reassigned on every bind, so the listeners reading boundHolder.comment
        // act on the row's current comment, not on the one that was bound when the listener was
        // made.
        holder.comment = data.get(position);
        holder.commentText.setText(holder.comment.getText());
        holder.commentPersonName.setText(holder.comment.getName());

        // The anonymous listeners below need an effectively final reference to the holder.
        final ViewHolder boundHolder = holder;

        holder.commentPersonName.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the finger lift opens the profile and consumes the event; every other
				// action returns false.
				boolean isTouch = event.getAction() == MotionEvent.ACTION_UP;
				if(isTouch){
					Intent intent = new Intent(activity,
							 PersonActivity.class);
			    	 intent.putExtra("personID",  boundHolder.comment.getPersonID());
			    	 activity.startActivity(intent);
				}
		        	 
				return isTouch;
			}
		});

		Calendar calendar = new GregorianCalendar();
		// getDate is in seconds. The 1000L keeps the multiplication in long, so 1,500,000,000
		// seconds becomes 1,500,000,000,000 ms without int overflow.
		Timestamp timestamp = new Timestamp(holder.comment.getDate() * 1000L);
		calendar.setTime(timestamp);
		calendar.setTimeZone(TimeZone.getDefault());
		// Seconds are zeroed before the time is handed to TimeHelper.fromNow.
		calendar.set(Calendar.SECOND, 0);
        holder.commentTime.setText(TimeHelper.fromNow(calendar.getTime(), activity));
        

        // Authors see the remove control on their own comments, and staff see it on every comment.
        if (holder.comment.getPersonID() == user.getPersonID() || user.isStaff(activity)) {
        	convertView.findViewById(R.id.removeLayout).setVisibility(View.VISIBLE);
        	// The comment is stored in the button's tag so the click handler reads it from the
        	// view rather than from a position.
        	convertView.findViewById(R.id.remove).setTag(holder.comment);
        	convertView.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.deleteComment((Comment) v.getTag());
				}
			});
        } else {
        	// Recycled rows must hide a control that an earlier bind may have shown.
        	convertView.findViewById(R.id.removeLayout).setVisibility(View.GONE);
        }
        
        globalContents.getImageLoader(holder.comment.getImage(), holder.personImage, holder.comment.getName());
        if(!holder.comment.getImage().equals("")){

            holder.personImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, FullScreenSinglePhotoActivity.class);
                    intent.putExtra("photoUrl",boundHolder.comment.getImage());
                    intent.putExtra("display", true);
                    activity.startActivity(intent);

                }
            });
        } else {
            // Clearing the listener stops a recycled row from opening the previous comment's
            // photo.
            holder.personImage.setOnClickListener(null);
        }

        convertView.setTag(holder);
		return convertView;
	}

    /**
     * Deleting a comment is left to the caller; the adapter only reports which comment was chosen.
     */
    public interface CommentActionListener{
		void deleteComment(Comment comment);
	}
	
	public static class ViewHolder {
		public TextView commentPersonName;
		public TextView commentTime;
		public TextView commentText;
        public Comment comment;
        public ImageView personImage;
	}
}
