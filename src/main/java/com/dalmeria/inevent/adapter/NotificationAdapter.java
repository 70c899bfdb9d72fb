/*
 * Shows the activity feed's notifications in a RecyclerView, with one row layout whose icon,
 * title, message, time label and action button depend on each notification's category string.
 * onBindViewHolder fills each row and, for "activity" rows, loads the Lecture from the local
 * database or builds and saves it. The ViewHolder keeps that lecture, the notification and the
 * sender id so that onClick can act on them later. A tap on the action button runs the category's
 * action: deleting a staff news post, opening a lecture, QR code, feedback, quiz or meeting
 * screen, or sending a question through AskQuestion.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.DialogQuizActivity;
import com.dalmeria.inevent.FeedbackActivity;
import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.MeetingSingleActivity;
import com.dalmeria.inevent.QuizResultActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.News;
import com.dalmeria.inevent.content.Notification;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.view.NewTextView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

import retrofit2.Response;

public class NotificationAdapter extends BaseRecyclerAdapter<Notification, NotificationAdapter.ViewHolder>{
    /**
     * Serves as context for resources, toasts, dialogs and starting screens, and is also the
     * context that AskQuestion's network delegate returns.
     */
    private Activity activity;

    /**
     * If the constructor's DAO lookup throws SQLException, the error is only printed and both DAOs
     * stay null.
     */
    private DatabaseHelper dh = null;
    private Dao<Lecture, Integer> lectureDao = null;
    private Dao<Notification, Integer> notificationDao = null;

    private GlobalContents globalContents;
    /**
     * Read once at construction; staff checks, message tokenizing, news deletion and the QR code
     * all use this instance.
     */
    private Person user;

    public NotificationAdapter(Activity activity) {
        this.activity = activity;

        this.globalContents = GlobalContents.getGlobalContents(activity);
        this.user = this.globalContents.getAuthenticatedUser();

        dh = ContentHelper.getDbHelper(this.activity);
        try {
            lectureDao = dh.getLectureDao();
            notificationDao = dh.getNotificationDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.adapter_flow, parent, false);
        return new ViewHolder(convertView, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Notification flow = dataList.get(position);
        holder.data = flow;

        // Holders are recycled, so each bind first resets the row to defaults: no message, the
        // generic icon, actions hidden, the button visible and no ad image. Without this reset a
        // row would keep the state of the notification it showed before.
        holder.flowMessage.setVisibility(View.GONE);
        holder.flowType.setText(R.string.md_message);

        holder.layoutActions.setVisibility(View.GONE);
        holder.progressAction.setVisibility(View.GONE);
        holder.buttonAction.setVisibility(View.VISIBLE);
        holder.imageForAd.setVisibility(View.GONE);

        // Staff get a red delete button on notifications that carry a news id, where -1 means
        // none. Only the "news" case leaves this button as set here; the other cases overwrite its
        // text and color, and onClick only deletes for "news".
        if (this.user.isStaff(this.activity) && flow.newsID != -1) {
            holder.layoutActions.setVisibility(View.VISIBLE);
            holder.buttonAction.setText(R.string.buttonDelete);
            holder.buttonAction.setTextColor(this.activity.getResources()
                    .getColor(R.color.infoBoxRed));
        }

        // A category that no case matches keeps the defaults set above.
        switch (flow.categoryType) {
            case "activity":
                try {
                    // A lecture missing from the local database is rebuilt from the notification's
                    // JSON and saved. A non-numeric activityID is logged and leaves holder.lecture
                    // null, so the row shows the notification's text and no action button.
                    holder.lecture = null;
                    holder.lecture = this.lectureDao.queryForId(Integer.parseInt(flow.activityID));
                    if (holder.lecture == null) {
                        holder.lecture = new Lecture(holder.data.getJsonObject());
                        holder.lecture.saveToBD(this.activity);
                    }
                } catch ( NumberFormatException | SQLException nfe) {
                    nfe.printStackTrace();
                }

                holder.flowTitle.setText(holder.lecture != null ? holder.lecture.getName() : flow.text);
                holder.flowType.setText(R.string.md_event_note);
                holder.layoutActions.setVisibility(holder.lecture != null ? View.VISIBLE : View.GONE);
                holder.buttonAction.setText(R.string.buttonSeeMore);
                holder.buttonAction.setTextColor(this.activity.getResources().getColor(R.color.textHeader));

                holder.imageForAd.setVisibility(View.GONE);
                break;

            // The title shows the loading-ad text while the image loads into the ad view. flowTime
            // is cleared here, but the time block after the switch sets it again.
            case "ad":
                Event.Advertisement ad = new Event.Advertisement();
                ad.setAdID(Integer.parseInt(flow.adID));
                ad.setImage(flow.image);
                if (!ad.alreadySeen) {
                    ad.alreadySeen = true;
                }

                holder.imageForAd.setVisibility(View.VISIBLE);
                holder.flowLectureTime.setVisibility(View.GONE);
                holder.flowTime.setText("");
                holder.flowTitle.setText(this.activity.getString(R.string.loadingAd));
                holder.flowType.setText(R.string.md_turned_in);
                this.globalContents.getImageLoader(ad.getImage(), holder.imageForAd);
                break;

            case "qrCode":
                holder.flowTitle.setText(flow.text);
                holder.flowLectureTime.setVisibility(View.GONE);

                // QR code rows always offer the button that opens the user's QR code.
                holder.layoutActions.setVisibility(View.VISIBLE);

                holder.flowType.setText(R.string.md_assignment_turned_in);
                holder.buttonAction.setText(R.string.buttonSeeQRCode);
                holder.buttonAction.setTextColor(this.activity.getResources()
                        .getColor(R.color.textHeader));
                break;

            case "question":
                holder.flowTitle.setText(flow.text);
                holder.flowLectureTime.setVisibility(View.GONE);
                if (holder.flowType != null) {
                    holder.flowType.setText(R.string.md_help);
                }

                // A bad activityID or failed query is only logged. The button is shown either way,
                // and onClick ignores a tap when activityID is null or empty.
                try {
                    holder.lecture = this.lectureDao.queryForId(Integer.parseInt(flow.activityID));
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                holder.layoutActions.setVisibility(View.VISIBLE);

                holder.buttonAction.setText(R.string.buttonAsk);
                holder.buttonAction.setTextColor(this.activity.getResources().getColor(R.color.textHeader));
                break;

            // The title starts as the sender's name, and the message is passed through the user's
            // tokenizeMessage when a user is present.
            case "news":
                holder.flowMessage.setVisibility(View.VISIBLE);
                holder.flowTitle.setText(flow.senderName);

                if (this.user != null) {
                    holder.flowMessage.setText(user.tokenizeMessage(flow.message));
                } else {
                    holder.flowMessage.setText(flow.message);
                }

                if (holder.flowType != null) {
                    holder.flowType.setText(R.string.md_info_outline);
                }

                holder.flowLectureTime.setVisibility(View.GONE);
                holder.flowType.setText(R.string.md_message);
                // The sender id is kept so that a tap on the row can open a chat with that sender.
                holder.extra = flow.senderID;

                // Role "0" keeps the sender's name as the title; any other role replaces it with
                // the announcement label.
                if (!flow.senderRole.equals("0")) {
                    holder.flowTitle.setText(this.activity.getString(R.string.announcement));
                }

                break;

            case "feedback":
                holder.flowTitle.setText(flow.text);
                holder.layoutActions.setVisibility(View.VISIBLE);
                holder.flowLectureTime.setVisibility(View.GONE);
                // answered is set by onClick when the user first taps, so the next bind of this
                // notification shows the "sent" text.
                if (flow.answered) {
                    holder.buttonAction.setText(R.string.buttonFeedbackSent);
                } else {
                    holder.buttonAction.setText(R.string.buttonFeedbackSend);
                }
                holder.buttonAction.setTextColor(this.activity.getResources().getColor(R.color.textHeader));
                holder.flowType.setText(R.string.md_announcement);
                break;

            case "quiz":
                holder.flowTitle.setText(flow.text);
                holder.layoutActions.setVisibility(View.VISIBLE);
                holder.flowLectureTime.setVisibility(View.GONE);
                if (flow.answered) {
                    holder.buttonAction.setText(R.string.buttonSeeAnswers);
                } else {
                    holder.buttonAction.setText(R.string.buttonQuizSend);
                }
                holder.buttonAction.setTextColor(this.activity.getResources().getColor(R.color.textHeader));
                holder.flowType.setText(R.string.md_check_box);
                break;

            case "meeting":
                // For spot "Hall A" with 3 present and 2 absent, the message reads "Hall A", a
                // newline, the check-in label, then ": 3/5".
                holder.flowTitle.setText(this.activity.getString(R.string.text_meeting_with) + " " + flow.personName);
                String text = flow.spot + "\n" +
                        this.activity.getString(R.string.text_check_in) + ": " +
                        flow.present + "/" + (flow.absent + flow.present);

                if (holder.flowType != null) {
                    holder.flowType.setText(R.string.md_people);
                }
                holder.flowMessage.setText(text);
                holder.flowMessage.setVisibility(View.VISIBLE);
                holder.flowLectureTime.setVisibility(View.GONE);

                holder.layoutActions.setVisibility(View.VISIBLE);
                holder.buttonAction.setText(R.string.buttonSeeMore);
                holder.buttonAction.setTextColor(this.activity.getResources().getColor(R.color.textHeader));

                holder.imageForAd.setVisibility(View.GONE);
                break;
        }

        try {
            Calendar datePost = new GregorianCalendar();
            // The timestamp is in seconds, so it is scaled to milliseconds, and the 1000L literal
            // keeps the product in long arithmetic.
            datePost.setTime(new Timestamp(flow.timestamp * 1000L));
            datePost.setTimeZone(TimeZone.getTimeZone("UTC"));

            Calendar dateNow = new GregorianCalendar();
            dateNow.setTimeZone(TimeZone.getTimeZone("UTC"));

            long difference = dateNow.getTimeInMillis() - datePost.getTimeInMillis();

            // These are whole totals, and each one is truncated: for a post 3 h 25 min old
            // (12,300,000 ms), the values are 205 minutes, 3 hours and 0 days.
            long diffMinutes = difference / 1000 / 60;
            long diffHours = difference / 1000 / 3600;
            long diffDays = difference / 1000 / 60 / 60 / 24;

            // This turns the totals into the remainder within each unit: 205 − 3·60 leaves 25
            // minutes, and the hours left within the day stay 3.
            diffMinutes -= diffHours * 60;
            diffHours -= diffDays * 24;

            // This rounds up near a boundary. A remainder of 59 minutes counts as the next hour,
            // so 2 h 59 min shows "3 hours". Any hour remainder of 23 or more counts as the next
            // day, so 23 h 10 min shows "1 day", as does 22 h 59 min after the minute carry.
            if ((1 + diffMinutes) == 60) {
                diffMinutes = 0;
                diffHours += 1;
            }

            if ((1 + diffHours) >= 24) {
                diffHours = 0;
                diffDays += 1;
            }

            // Only the largest non-zero unit is shown, with a singular or plural format. A post
            // under a minute old gives diffMinutes 0 and uses the plural minutes format with 0.
            if (diffDays > 0) {
                holder.flowTime.setText(String.format(
                        (diffDays == 1 ? this.activity.getString(R.string.formatted_day) : this.activity.getString(R.string.formatted_days)),
                        diffDays));
            } else if (diffHours > 0) {
                holder.flowTime.setText(String.format(
                        (diffHours == 1 ? this.activity.getString(R.string.formatted_hour) : this.activity.getString(R.string.formatted_hours)),
                        diffHours));
            } else if (diffMinutes >= 0) {
                holder.flowTime.setText(String.format(
                        (diffMinutes == 1 ? this.activity.getString(R.string.formatted_minute) : this.activity.getString(R.string.formatted_minutes)),
                        diffMinutes));
            }
        } catch(Exception e) {
            // Any exception while computing the label leaves the time text empty.
            holder.flowTime.setText("");
        }
    }

    /**
     * The question request is sent as soon as this delegate is constructed; requestResults then
     * reports the outcome with a toast.
     */
    class AskQuestion extends Delegate {
        public AskQuestion(String activityID, String question) {
            Question.create(globalContents.getAuthenticatedUser().getTokenID(), activityID,
                    question, new DefAPI(this));
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject jsonObject, String resultsText) {
            // Only HTTP 200 counts as sent. Any other status, and the offline case, show the same
            // network error toast.
            if (hasInternet) {
                switch (response.code()) {
                    case 200:
                        ToastHelper.make(R.string.toastYourQuestionWasSent, activity);
                        break;
                    default:
                        ToastHelper.make(R.string.toastNetworkError, activity);
                        break;
                }
            } else {
                ToastHelper.make(R.string.toastNetworkError, activity);
            }
        }

        @Override
        public Context getContext() {
            return activity;
        }
    }

    /**
     * Both the row and the action button share one onClick; holder fields set during bind decide
     * what the tap does.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener;
        public Lecture lecture;
        public Notification data;
        public String extra;

        public NewTextView flowTitle;
        public NewTextView flowMessage;
        public NewTextView flowTime;
        public NewTextView flowLectureTime;
        public ImageView imageForAd;
        public NewTextView flowType;

        public View layoutActions;
        public TextView buttonAction;
        public ProgressBar progressAction;

        public ViewHolder(View root, BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener) {
            super(root);
            root.setOnClickListener(this);

            this.onClickListener = onClickListener;

            flowTitle = (NewTextView) root.findViewById(R.id.flowTitle);
            flowMessage = (NewTextView) root.findViewById(R.id.flowMessage);
            flowTime = (NewTextView) root.findViewById(R.id.flowTime);
            flowLectureTime = (NewTextView) root.findViewById(R.id.flowLectureTime);
            imageForAd = (ImageView) root.findViewById(R.id.imageForAd);
            flowType = (NewTextView) root.findViewById(R.id.flowType);

            layoutActions = root.findViewById(R.id.layoutActions);
            buttonAction = (TextView) root.findViewById(R.id.buttonAction);
            progressAction = (ProgressBar) root.findViewById(R.id.progressAction);

            // The "action" tag tells a button tap apart from a tap on the row, since both deliver
            // here.
            buttonAction.setTag("action");
            buttonAction.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getTag() != null && v.getTag().equals("action")) {
                if (this.data.categoryType.equals("news") &&
                        user.isStaff(activity) && this.data.newsID != -1) {
                    // The spinner replaces the button while the server removes the post; the
                    // failure branch restores both.
                    this.progressAction.setVisibility(View.VISIBLE);
                    this.buttonAction.setVisibility(View.GONE);

                    // The notification is captured now because the holder may be bound to another
                    // notification before the callback arrives.
                    final Notification removed = this.data;
                    News.remove(user.getTokenID(), this.data.newsID, activity, new News.OnRemoveListener() {
                        @Override
                        public void onRemove(boolean sucessRemoveNews) {
                            if (sucessRemoveNews) {
                                // The notification leaves the list and the list is refreshed even
                                // if deleting the local row throws.
                                dataList.remove(removed);
                                try {
                                    notificationDao.delete(removed);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                notifyDataSetChanged();
                            } else {
                                ToastHelper.make(R.string.toastSomethingWentWrong, activity);
                                progressAction.setVisibility(View.GONE);
                                buttonAction.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else if (this.data.categoryType.equals("activity")) {
                    // For "activity" rows the button is only visible when bind found or built the
                    // lecture, so this.lecture is set here.
                    Intent it = new Intent(activity, LectureActivity.class);
                    it.putExtra("lectureID", this.lecture.getActivityID());
                    activity.startActivity(it);
                    GlobalContents.slideTransitionBegin(activity);
                } else if (this.data.categoryType.equals("qrCode")) {
                    Intent qrIntent = new Intent(activity, FullScreenSinglePhotoActivity.class);
                    qrIntent.putExtra("photoUrl", user.getQRCode(activity));
                    qrIntent.putExtra("forQrCode", true);
                    qrIntent.putExtra("display", true);
                    activity.startActivity(qrIntent);
                } else if (this.data.categoryType.equals("question")) {
                    final String activityID = this.data.activityID;

                    // A question needs a lecture id, so without one the tap does nothing and no
                    // dialog opens.
                    if (activityID == null || activityID.equals(""))
                        return;

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.askQuestion);

                    LayoutInflater inflater = activity.getLayoutInflater();
                    View askView = inflater.inflate(R.layout.dialog_ask_new, null);
                    final EditText toAsk = (EditText) askView.findViewById(R.id.editQuestion);

                    builder.setView(askView);
                    builder.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            new AskQuestion(activityID, toAsk.getText().toString());
                        }
                    });
                    builder.setNegativeButton(R.string.buttonCancel, null);
                    builder.show();
                } else if (this.data.categoryType.equals("feedback")) {
                    // The notification is marked answered and the button greyed before the screen
                    // opens, so later taps on an answered item do nothing.
                    if (!this.data.answered) {
                        this.data.answered = true;
                        buttonAction.setText(R.string.buttonFeedbackSent);
                        buttonAction.setTextColor(
                                activity.getResources().getColor(R.color.textDisabled));

                        Intent intent = new Intent(activity, FeedbackActivity.class);
                        // The first non-empty id of activityID, eventID and feedbackID decides the
                        // extra. For example, with activityID "" and eventID "12", the intent gets
                        // eventID 12; when all three are empty, it gets no extra.
                        if (!this.data.activityID.equals("")) {
                            intent.putExtra("activityID", Integer.parseInt(this.data.activityID));
                        } else if (!this.data.eventID.equals("")) {
                            intent.putExtra("eventID", Integer.parseInt(this.data.eventID));
                        } else if (!this.data.feedbackID.equals("")) {
                            intent.putExtra("feedbackID", Integer.parseInt(this.data.feedbackID));
                        }
                        activity.startActivity(intent);
                    }
                } else if (this.data.categoryType.equals("quiz")) {
                    // An unanswered quiz opens the quiz dialog and is marked answered at once. A
                    // later tap takes the else branch and shows the results instead.
                    if (!this.data.answered) {
                        this.data.answered = true;
                        buttonAction.setText(R.string.buttonQuizSent);
                        buttonAction.setTextColor(
                                activity.getResources().getColor(R.color.textDisabled));

                        Intent intent = new Intent(activity, DialogQuizActivity.class);
                        intent.putExtra("quizID", Integer.parseInt(this.data.quizID));
                        activity.startActivity(intent);
                    } else {
                        // The results screen is started without extras; the quiz, holding only its
                        // id, is stored in GlobalContents first.
                        buttonAction.setText(R.string.buttonSeeAnswers);
                        Quiz quiz = new Quiz();
                        quiz.setQuizID(Integer.valueOf(this.data.quizID));
                        GlobalContents.getGlobalContents(activity).setCurrentQuiz(quiz);
                        Intent intentQuiz = new Intent(activity, QuizResultActivity.class);
                        activity.startActivity(intentQuiz);
                        GlobalContents.slideTransitionBegin(activity);
                    }
                } else if (this.data.categoryType.equals("meeting")) {
                    // The meeting id goes to the meeting screen as an int extra.
                    int meetingID = this.data.meetingID;

                    Intent meetingIntent = new Intent(activity, MeetingSingleActivity.class);
                    meetingIntent.putExtra("meetingID", meetingID);
                    activity.startActivity(meetingIntent);
                    GlobalContents.slideTransitionBegin(activity);
                }
            } else if (this.data.categoryType.equals("news")) {
                // Tapping the row of a personal message ("0") opens a chat with the sender, whose
                // id ChatActivity reads as an int. Any other role only resets the title.
                if (this.data.senderRole.equals("0")) {
                    Intent chat = new Intent(activity, ChatActivity.class);
                    chat.putExtra("personID", Integer.parseInt(this.extra));
                    activity.startActivity(chat);
                    GlobalContents.slideTransitionBegin(activity);
                } else {
                    this.flowTitle.setText(activity.getString(R.string.announcement));
                }
            }
        }
    }
}
