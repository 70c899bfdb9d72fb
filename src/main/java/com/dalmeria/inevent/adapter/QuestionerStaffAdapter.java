/*
 * Shows questions to staff users: each row has the asker's photo, name, headline, question text,
 * age and vote count. A question whose approved flag is not "1" gets Ignore and Approve buttons,
 * and an approved one gets the like area and an options menu with Remove. Approve and Remove go
 * through the base class's request delegates, which redraw the list when the server answers.
 * Ignore works only on this device: the ID goes into ignoredQuestions, so this and every later
 * setDataSet call leave that question out. Upvote taps are passed to a callback supplied by the
 * creator.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class QuestionerStaffAdapter extends QuestionerBaseAdapter {

    /**
     * The adapter only forwards the tapped question to this callback; what a vote does is up to
     * the caller.
     */
    private QuestionerAdapter.UpDownVoteClick upDownVoteClick;

    /**
     * Fills the base-class fields that Remove and ApproveQuestion read, with user fixed to whoever
     * is signed in at construction time.
     */
    public QuestionerStaffAdapter(Activity activity, SwipeRefreshLayout sw,
                                  QuestionerAdapter.UpDownVoteClick up) {
        this.activity = activity;
        mSwipeRefreshLayout = sw;
        upDownVoteClick = up;
        globalContents = GlobalContents.getGlobalContents(activity);
        user = globalContents.getAuthenticatedUser();
    }

    public static class ViewHolder {
        public TextView personName;
        public TextView personQuestion;
        public TextView personHeadline;
        public TextView votes;
        public TextView voteUp;
        public TextView questionTime;
        public ImageView personImage;
        public Button buttonIgnore;
        public Button buttonApprove;
        public View buttonOptions;

        public View layoutActions;
        public View layoutLike;
    }

    @Override
    public long getItemId(int i) {
        // The row ID is the question's server ID, not its position, so it stays with the question
        // when rows shift.
        return dataSet.get(i).getQuestionID();
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ViewHolder holder;

        // A new row looks up its child views once and stores them in the tag; a recycled row
        // reuses that holder and is fully rebound below.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.adapter_questioner_staff, null);
            holder = new ViewHolder();

            holder.personName = (TextView) view.findViewById(R.id.name);
            holder.personQuestion = (TextView) view.findViewById(R.id.personQuestion);
            holder.personHeadline = (TextView) view.findViewById(R.id.headline);
            holder.personImage = (ImageView) view.findViewById(R.id.image);
            holder.questionTime = (TextView) view.findViewById(R.id.questionTime);

            holder.votes = (TextView) view.findViewById(R.id.votes);
            holder.voteUp = (TextView) view.findViewById(R.id.voteUp);

            holder.buttonIgnore = (Button) view.findViewById(R.id.buttonIgnore);
            holder.buttonApprove = (Button) view.findViewById(R.id.buttonApprove);

            holder.layoutActions = view.findViewById(R.id.layoutActions);
            holder.layoutLike = view.findViewById(R.id.layoutLike);
            holder.buttonOptions = view.findViewById(R.id.buttonOptions);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Question question = dataSet.get(position);

        // getDate is in seconds, so it is scaled by 1000L to milliseconds (90 s becomes 90000 ms).
        // The long literal keeps the product from wrapping past int range above 2,147,483 seconds.
        // Zeroing the seconds truncates the time to the start of its minute.
        final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTime(new Timestamp(question.getDate() * 1000L));
        calendar.set(Calendar.SECOND,0);

        globalContents.getImageLoader(question.getImage(), holder.personImage, question.getImage());

        // An empty image string gets no click listener. Any listener from an earlier row is
        // cleared.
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
            // An empty image string gets no click listener, and any listener from an earlier row
            // is cleared.
            holder.personImage.setOnClickListener(null);
        }

        holder.personName.setText(question.getName());
        holder.personName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(activity, PersonActivity.class);
                    // parseInt throws NumberFormatException if the person ID string is not a whole
                    // number.
                    intent.putExtra("personID", Integer.parseInt(question.getPersonID()));
                    activity.startActivity(intent);
                    return true;
                }

                return false;
            }
        });

        // A headline that trims to "@" is treated as absent. Both branches set visibility because
        // recycled rows may carry the other state.
        if(question.getHeadline().trim().equals("@")) {
            holder.personHeadline.setVisibility(View.GONE);
        } else {
            holder.personHeadline.setVisibility(View.VISIBLE);
            holder.personHeadline.setText(question.getHeadline());
        }

        holder.personQuestion.setText(question.getText().trim());
        holder.questionTime.setText(TimeHelper.fromNow(calendar.getTime(), activity));

        holder.votes.setText(String.format(activity.getString(R.string.votes), question.getVotes()));

        // Only the exact string "1" counts as approved; any other value shows the pending layout
        // with Ignore and Approve.
        if (question.getApproved().equals("1")) {
            holder.layoutActions.setVisibility(View.GONE);
            holder.layoutLike.setVisibility(View.VISIBLE);
            holder.buttonOptions.setVisibility(View.VISIBLE);
            // Set only for approved rows; in pending rows the button is hidden, so a listener left
            // from a recycled row can't be reached.
            holder.buttonOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(activity, holder.buttonOptions);
                    popup.getMenuInflater().inflate(R.menu.menu_post, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_remove:
                                    // The Remove constructor sends the request itself, so the
                                    // instance is not kept.
                                    new Remove(question);
                                    break;
                            }
                            // Reports every menu item as handled, including any the switch does
                            // not match.
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        } else {
            holder.layoutActions.setVisibility(View.VISIBLE);
            holder.layoutLike.setVisibility(View.GONE);
            holder.buttonOptions.setVisibility(View.GONE);
        }

        holder.buttonIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignore sends no request. The ID stays in ignoredQuestions for this adapter's
                // lifetime, so a later reload through setDataSet keeps the question hidden.
                ignoreQuestion(question.getQuestionID());
                // Removes by the position captured when this row was bound; notifyDataSetChanged
                // then rebinds the rows, giving each listener its new position.
                dataSet.remove(position);
                notifyDataSetChanged();
            }
        });

        holder.buttonApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing if an approval for this question ID is already pending.
                new ApproveQuestion(question);
            }
        });

        holder.voteUp.setVisibility(View.VISIBLE);
        // The question is stored as the view's tag; nothing in this class reads it back.
        holder.voteUp.setTag(question);
        holder.voteUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                upDownVoteClick.onClick(question);
            }
        });

        return view;
    }

    @Override
    public void setDataSet(List<Question> dataSet) {
        List<Question> questions = new ArrayList<>();

        for (Question question : dataSet) {
            if (!ignoredQuestions.containsKey(question.getQuestionID())) {
                questions.add(question);
            }
        }

        super.setDataSet(questions);
    }

    /**
     * Only the key matters; the value is always true, and repeated calls for one ID change
     * nothing.
     */
    private void ignoreQuestion(Integer questionID) {
        if (!ignoredQuestions.containsKey(questionID)) {
            ignoredQuestions.put(questionID, true);
        }
    }

}
