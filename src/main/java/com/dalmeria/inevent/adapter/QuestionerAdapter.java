/*
 * A ListView adapter for event questions, which fills in the fields it inherits from
 * QuestionerBaseAdapter (activity, swipe layout, globalContents and the signed-in user) in its
 * constructor. Each row shows the author's picture, name and headline, how long ago the question
 * was asked, its text, its vote count, whether it still needs approval, and a vote icon. Tapping
 * the picture opens the photo full screen, tapping the name opens the author's person screen, and
 * tapping the vote icon hands the question to the UpDownVoteClick callback. If the signed-in user
 * wrote the question, the row also gets an options menu whose remove item creates a Remove for
 * that question.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.helper.SwipeRefreshLayout;
import com.dalmeria.inevent.helper.TimeHelper;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class QuestionerAdapter extends QuestionerBaseAdapter {

    /**
     * The adapter does not change votes itself; the caller gets the tapped question and does the
     * voting.
     */
    public interface UpDownVoteClick {
        void onClick(Question question);
    }

    private UpDownVoteClick upDownVoteClick;

    public QuestionerAdapter(Activity a, SwipeRefreshLayout swipeRefreshLayout, UpDownVoteClick upDownVoteClick) {
        activity = a;
        this.mSwipeRefreshLayout = swipeRefreshLayout;
        this.upDownVoteClick = upDownVoteClick;
        globalContents = GlobalContents.getGlobalContents(a);
        user = globalContents.getAuthenticatedUser();
    }

    /**
     * The item ID is the question's ID, not its position, so each ID stays with its question.
     */
    public long getItemId(int i) {
        return dataSet.get(i).getQuestionID();
    }

    public static class ViewHolder {
        public TextView  personQuestion;
        public TextView  questionTime;
        public ImageView personImage;
        public TextView  personName;
        public TextView  personHeadline;
        public TextView  votes;
        public TextView  voteUp;
        public View      waitingForApproval;
        public Question  object;
        public View      likeLayout;
        public View      buttonOptions;
    }

    @Override
    public View getView(final int _position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The holder is built only when a row is first inflated and saved in the view's tag
        // further down; recycled rows get it back from there.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_questioner, parent, false);
            holder = new ViewHolder();
            holder.personQuestion     = (TextView)  convertView.findViewById(R.id.personQuestion);
            holder.questionTime       = (TextView)  convertView.findViewById(R.id.questionTime);
            holder.personImage        = (ImageView) convertView.findViewById(R.id.image);
            holder.personName         = (TextView)  convertView.findViewById(R.id.name);
            holder.personHeadline     = (TextView)  convertView.findViewById(R.id.headline);
            holder.votes              = (TextView)  convertView.findViewById(R.id.votes);
            holder.voteUp             = (TextView)  convertView.findViewById(R.id.voteUp);
            holder.waitingForApproval =             convertView.findViewById(R.id.waitingForApproval);
            holder.likeLayout         =             convertView.findViewById(R.id.likeLayout);
            holder.buttonOptions      =             convertView.findViewById(R.id.buttonOptions);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Question question = dataSet.get(_position);

        // The question date is in epoch seconds; 1000L turns it into milliseconds with long
        // arithmetic. Seconds are then set to zero, so 10:42:37 UTC becomes 10:42:00 before
        // TimeHelper.fromNow formats it.
        GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        date.setTime(new Timestamp(question.getDate() * 1000L));
        date.set(Calendar.SECOND, 0);

        // Getting profile picture bitmap
        globalContents.getImageLoader(question.getImage(), holder.personImage, question.getImage());

        // An empty image URL gets no photo listener, so there is no full-screen view when there is
        // no picture.
        if (!question.getImage().equals("")) {
            holder.personImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, FullScreenSinglePhotoActivity.class);
                    intent.putExtra("photoUrl", question.getImage());
                    intent.putExtra("display", true);
                    activity.startActivity(intent);
                }
            });
        } else {
            // Recycled rows must not keep the previous question's photo listener
            holder.personImage.setOnClickListener(null);
        }

        holder.personName.setText(question.getName());
        // The touch listener acts only on ACTION_UP, where it consumes the event and opens the
        // author's person screen with the person ID parsed to an int; other touch actions return
        // false and are not consumed.
        holder.personName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(activity, PersonActivity.class);
                    intent.putExtra("personID", Integer.parseInt(question.getPersonID()));
                    activity.startActivity(intent);
                    return(true);
                }
                return(false);
            }
        });
        // A headline that is just "@" after trimming counts as none and is hidden; visibility is
        // set on both branches because rows are recycled.
        if (question.getHeadline().trim().equals("@")) {
            holder.personHeadline.setVisibility(View.GONE);
        } else {
            holder.personHeadline.setVisibility(View.VISIBLE);
            holder.personHeadline.setText(question.getHeadline());
        }
        holder.questionTime.setText(TimeHelper.fromNow(date.getTime(), activity));

        holder.personQuestion.setText(question.getText());
        // Fills the votes string resource's format with the question's vote count.
        holder.votes.setText(String.format(activity.getString(R.string.votes), question.getVotes()));
        holder.object = question;
        // Only an approved value of "1" hides the waiting-for-approval view; any other value shows
        // it.
        if (question.getApproved().equals("1")) {
            holder.waitingForApproval.setVisibility(View.GONE);
        } else {
            holder.waitingForApproval.setVisibility(View.VISIBLE);
        }
        convertView.setTag(holder);

        // Generates popup menu for remove questions
        if (Integer.parseInt(question.getPersonID()) == user.getPersonID()) {
            holder.likeLayout.setVisibility(View.VISIBLE);
            holder.buttonOptions.setVisibility(View.VISIBLE);

            // A final copy of the holder, so the anonymous listener can use it.
            final ViewHolder holder1 = holder;
            holder.buttonOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(activity, holder1.buttonOptions);
                    popup.getMenuInflater().inflate(R.menu.menu_post, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Only the remove item has an action, but every menu item is reported
                            // as handled.
                            switch (item.getItemId()) {
                                case R.id.action_remove:
                                    new Remove(question);
                                    break;
                            }
                            return(true);
                        }
                    });

                    popup.show();
                }
            });

        } else {
            // Other people's questions still show the like layout but no options button.
            holder.likeLayout.setVisibility(View.VISIBLE);
            holder.buttonOptions.setVisibility(View.GONE);
        }

        // A filled icon marks a question the user has voted for ("1"); anything else shows the
        // outline.
        if (question.getUpvoted().equals("1")) {
            holder.voteUp.setText(R.string.md_favorite);
        } else {
            holder.voteUp.setText(R.string.md_favorite_outline);
            holder.voteUp.setTag(question);
        }

        // The click listener is replaced on every bind, so it always passes the question shown in
        // the row now.
        holder.voteUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upDownVoteClick.onClick(question);
            }
        });

        return(convertView);
    }

}
