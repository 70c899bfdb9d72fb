/*
 * Turns incoming push messages into Android status-bar notifications, running as an IntentService
 * so each intent is handled in turn on a worker thread. onHandleIntent keeps only regular data
 * messages with extras, then sendNewMessageNotification checks the companyID extra, records a
 * tracking hit and switches on the "uri" extra to a per-kind handler. Most handlers look up the
 * event (and for chat, the sender) in the local ORMLite database, build a notification with a tap
 * target, and post it under an ID kept in SharedPreferences per key, so a newer push for the same
 * key replaces the older one. When a chat sender is not yet stored locally, LoadNetworking fetches
 * the event's people from the network first and then resumes the chat handler.
 */
package com.dalmeria.inevent;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.ChatService;
import com.dalmeria.inevent.service.FileService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class GcmIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 1;
    public static final String TAG = "GcmIntentService";
    /**
     * Values the "uri" extra is compared against in sendNewMessageNotification. The string switch
     * there compares with equals, so the payload text must match exactly. The meeting constants
     * have no case label of their own, so those pushes, like any unlisted uri, go to the default
     * branch and uriGeneral.
     */
    public static final String URI_CHAT = "chat/send",
                                URI_RSVP = "event.person/rsvp",
                                URI_CHECK_IN = "event.person/checkIn",
                                URI_LODGING_INVITED = "lodging.person/invited",
                                URI_LODGING_ADDED = "lodging.person/added",
                                URI_LODGING_REJECTED = "lodging.person/rejected",
                                URI_LODGING_CONFIRMED = "lodging.person/confirmed",
                                URI_FEED_LIKE = "feed/like",
                                URI_FEED_COMMENT = "feed/comment",
                                URI_VIDEO_SUCCESS = "feed/videoSucess",
                                URI_MEETING_REVOKE = "meeting/revoke",
                                URI_MEETING_CONFIRM = "meeting/confirm",
                                URI_MEETING_ASK = "meeting/ask",
                                URI_MEETING_CHANGE = "meeting/change",
                                URI_FEEDBACK_EVENT = "feedback/event.create",
                                URI_FEEDBACK_ACTIVITY = "feedback/activity.create",
                                URI_NEWS_PERSON = "news/person.create",
                                URI_NEWS_ACTIVITY = "news/activity.create",
                                URI_NEWS_EVENT = "news/event.create",
                                URI_QUIZ = "quiz/create";
    private static final String NEW_MESSAGE = "0",
                                CHANGES = "1";

    NotificationCompat.Builder builder;

    /**
     * Set in onCreate and read by the handlers to get the authenticated user;
     * sendNewMessageNotification declares a local variable of the same name that shadows it there.
     */
    private GlobalContents globalContents;
    /**
     * Created in onCreate, reassigned when a push is handled, and dispatched in onDestroy; the
     * null check there covers the case where it was never assigned.
     */
    private Tracking tracking = null;

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once per service instance so every handler shares the same GlobalContents;
        // onCreate runs before any intent is delivered, so the field is set by the time a handler
        // reads it.
        globalContents = GlobalContents.getGlobalContents(this);
        tracking = Tracking.getInstance(this);
    }

    /**
     * Makes a fresh ID from the millisecond clock, cast to int so only the low 32 bits remain (the
     * result may be negative), and saves it under a key built from uid in the package-named
     * preferences file. For uid "NewQuiz42" the key is ".InEvent.notification.NewQuiz42.id".
     * commit() writes synchronously, so the ID is persisted before the notification that uses it
     * is posted.
     */
    private static int storeNotificationID(String uid, Context context) {
        int ID = (int)Calendar.getInstance().getTimeInMillis();
        context.getSharedPreferences(GcmIntentService.class.getPackage().getName(), Context.MODE_PRIVATE).edit().
                putInt(".InEvent.notification." + uid + ".id", ID).commit();
        return ID;
    }

    /**
     * Returns the stored ID for uid and creates one on first use, with 0 from getInt's default
     * meaning none is stored. Because the ID is reused, notify with the same uid replaces the
     * earlier notification instead of adding another: two news pushes for event 42 both use
     * "NewMessage42" and show as one entry.
     */
    private static int getNotificationID(String uid, Context context) {
        int ID = context.getSharedPreferences(GcmIntentService.class.getPackage().getName(), Context.MODE_PRIVATE).getInt(".InEvent.notification." + uid + ".id", 0);
        if (ID == 0) {
            ID = storeNotificationID(uid, context);
        }
        return ID;
    }

    /**
     * Cancels the notification shown for uid. If nothing was stored yet, getNotificationID stores
     * a new ID first, so the cancel targets an ID that was never posted and has no visible effect.
     */
    public static void clearNotification(String uid, Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(getNotificationID(uid, context));
    }

    /**
     * Builds the same uid that uriChatPerson passes to getNotificationID, so eventID 42 and
     * personID 7 give "NewChat42-7", and clearNotification with that string removes that
     * conversation's notification.
     */
    public static String buildChatNotificationId(int eventID, int personID) {
        return "NewChat" + eventID + "-" + personID;
    }

    /**
     * Runs on the worker thread for each queued intent. Only intents with non-empty extras and the
     * regular message type reach the handlers; send errors and deletion notices match their own
     * branches but post nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        
        if (extras != null && !extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            
                Log.d(TAG, "Received something");
                try {
                    // Any RuntimeException from the handlers is logged here instead of ending the
                    // method, so the wakeful completion below still runs. This includes a
                    // NumberFormatException from a missing or non-numeric id extra
                    // (Integer.parseInt(null) throws it too) and a NullPointerException not caught
                    // lower down.
                    sendNewMessageNotification(extras);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Could not handle push", e);
                }
                
            }
        }
        // Runs for every intent, outside the extras check, including empty ones and ones whose
        // handler threw.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Validates the sender's company, records a passive push hit, then routes by the "uri" extra.
     * Pushes without a "uri" extra or with another companyID post nothing.
     */
    private void sendNewMessageNotification(Bundle extra) {
        // Stays -1 when "companyID" is absent or not a number, since the parse exception is
        // swallowed; -1 fails the check below, so such pushes are dropped without a log line.
        int companyID = -1;
        
        try {
            companyID = Integer.parseInt(extra.getString("companyID"));
        } catch (Exception e) {
        }
        
        // Only pushes whose companyID parses to exactly 1002 are processed; a value such as "1002
        // " with a trailing space fails parseInt and is dropped too.
        if (1002 == companyID) {
            String uri = extra.getString("uri");

            if (uri != null) {
                // Reassigns the field that onCreate set, so onDestroy dispatches the same instance
                // that records this hit.
                tracking = Tracking.getInstance(this);
                final GlobalContents globalContents = GlobalContents.getGlobalContents(this);
                // The hit is tagged "passive/push" with the current event's ID and the current
                // time in milliseconds; with no current event nothing is tracked, but the push is
                // still handled.
                if (globalContents.getCurrentEvent() != null) {
                    tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(), "passive/push", 0, new Date().getTime()));
                }

                // Used only by the two feedback cases below; the other handlers open their own
                // helper.
                DatabaseHelper dh = ContentHelper.getDbHelper(this);
                Log.d("GcmIntentService/URI", uri);
                switch (uri) {
                    case URI_CHAT: {
                        // Chat goes through the preload step so a sender missing from the local
                        // table can be fetched before the notification is built.
                        uriChatPersonPreload(extra);
                        break;
                    }
                    case URI_QUIZ: {
                        uriQuiz(extra);
                        break;
                    }
                    case URI_NEWS_PERSON: {
                        uriNewsPerson(extra);
                        break;
                    }
                    case URI_NEWS_ACTIVITY: {
                        uriNewsActivity(extra);
                        break;
                    }
                    case URI_NEWS_EVENT: {
                        uriNewsEvent(extra);
                        break;
                    }
                    case URI_RSVP: {
                        uriRSVP(extra);
                        break;
                    }
                    case URI_CHECK_IN: {
                        uriCheckIn(extra);
                        break;
                    }
                    case URI_FEEDBACK_EVENT: {
                        // Parsed outside the try, so a missing or bad "eventID" throws
                        // NumberFormatException up to onHandleIntent's catch. An SQLException is
                        // only printed and leaves event null, which skips the feedback load.
                        int eventID = Integer.parseInt(extra.getString("eventID"));
                        Dao<Event, Integer> eventDao;
                        Event event = null;

                        try {
                            eventDao = dh.getEventDao();
                            event = eventDao.queryForId(eventID);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        if (event != null) {
                            // The new LoadFeedback object is not stored; only what its constructor
                            // does with the user, the event and the application context takes
                            // effect.
                            new InEventAlarmIntent.LoadFeedback(globalContents.getAuthenticatedUser(),
                                    event,
                                    getApplicationContext());
                        }
                        break;
                    }
                    case URI_FEEDBACK_ACTIVITY: {
                        // Same pattern as the event feedback case, but keyed by "activityID" and
                        // looked up in the Lecture table.
                        int activityID = Integer.parseInt(extra.getString("activityID"));
                        Dao<Lecture, Integer> lectureDao;
                        Lecture lecture = null;

                        try {
                            lectureDao = dh.getLectureDao();
                            lecture = lectureDao.queryForId(activityID);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        if (lecture != null) {
                            new InEventAlarmIntent.LoadFeedback(globalContents.getAuthenticatedUser(),
                                    lecture,
                                    getApplicationContext());
                        }
                        break;
                    }
                    case URI_VIDEO_SUCCESS: {
                        if (getApplicationContext() != null) {
                            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            if (notificationManager != null) {
                                // Dismiss the video upload progress notification
                                notificationManager.cancel(FileService.UPLOAD_NOTIFICATION_ID);
                            }
                        }

                        // After the upload progress notification is removed, the push is shown
                        // like a general message.
                        uriGeneral(extra);
                        break;
                    }
                    case URI_FEED_COMMENT:
                    case URI_FEED_LIKE: {
                        // Likes and comments share one handler, which opens the feed item named by
                        // the "value" extra.
                        uriFeed(extra);
                        break;
                    }
                    case URI_LODGING_INVITED:
                    case URI_LODGING_ADDED:
                    case URI_LODGING_REJECTED:
                    case URI_LODGING_CONFIRMED: {
                        // All four lodging states produce the same notification; which state it
                        // was is not passed on.
                        uriLodging(extra);
                        break;
                    }
                    default: {
                        uriGeneral(extra);
                        break;
                    }
                }
            }


        }

    }

    /**
     * IntentService stops itself once its queue is empty, so this calls dispatch() on the tracker
     * after the last pending push has been handled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (tracking != null) {
            tracking.dispatch();
        }
    }

    /**
     * Shows a quiz prompt for the event in "eventID", with "value" as the quiz ID. Both are parsed
     * before the try, so bad numbers reach onHandleIntent's catch, and an unknown event posts
     * nothing. The message is shown as sent, without tokenizeMessage, under a per-event "NewQuiz"
     * ID, so a newer quiz for the same event replaces the older notification.
     */
    private void uriQuiz(Bundle extra) {
        int payloadEventID = Integer.parseInt(extra.getString("eventID"));
        int payloadValue = Integer.parseInt(extra.getString("value"));

        DatabaseHelper dh = ContentHelper.getDbHelper(this);

        Dao<Event, Integer> eventDao;

        try {
            eventDao = dh.getEventDao();
            Event event = eventDao.queryForId(payloadEventID);
            String message = extra.getString("message");

            if (event != null) {
                int refID;
                refID = getNotificationID("NewQuiz" + event.getEventID(), getApplicationContext());
                Intent intentOpenQuiz = new Intent(getApplicationContext(), DialogQuizActivity.class);
                intentOpenQuiz.putExtra("quizID", payloadValue);

                // With SINGLE_TOP and CLEAR_TOP, a DialogQuizActivity already in the task is
                // brought to the top and receives the intent instead of a second copy being
                // stacked.
                intentOpenQuiz.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The request code follows the notification ID and the extras are updated, so the
                // notification opens the latest quizID.
                PendingIntent pIntentOpenQuiz = PendingIntent.getActivity(getApplicationContext(), refID, intentOpenQuiz, PendingIntent.FLAG_UPDATE_CURRENT);

                int iconRefID;
                iconRefID = R.drawable.ic_stat_name;

                // The expanded view shows the event name, a colon and a line break, then the
                // message: event "Expo" with message "Q1 is live" gives "Expo:" on one line and
                // "Q1 is live" on the next. The collapsed line shows only the event name.
                NotificationCompat.Style bigStyle = new NotificationCompat.BigTextStyle();
                ((NotificationCompat.BigTextStyle) bigStyle).bigText(event.getName() + ":\n" + message);

                // Auto-cancel removes the notification once it is tapped; the sound is a resource
                // of this package addressed by its numeric id through an android.resource URI.
                Notification n  = new NotificationCompat.Builder(this)
                        .setContentIntent(pIntentOpenQuiz)
                        .setContentTitle(getString(R.string.push_new_quiz))
                        .setContentText(event.getName())
                        .setStyle(bigStyle)
                        .setSmallIcon(iconRefID)
                        .setAutoCancel(true)
                        .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131230720"))
                        .build();

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(refID, n);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a news item for the event under the shared "NewMessage" plus eventID slot and opens
     * EventActivity on its notification tab. A null event or user raises a NullPointerException
     * that is printed, so nothing is shown; a bad "eventID" still escapes as
     * NumberFormatException, which is not caught here.
     */
    private void uriNewsPerson(Bundle extra) {
        DatabaseHelper dh = ContentHelper.getDbHelper(this);

        Dao<Event, Integer> eventDao;

        try {
            eventDao = dh.getEventDao();
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
            Person user = globalContents.getAuthenticatedUser();
            String message = extra.getString("message");

            // The raw text passes through the user's tokenizeMessage before display; with no
            // authenticated user this throws and the catch below ends the method.
            message = user.tokenizeMessage(message);

            // The int-cast millisecond clock is the PendingIntent request code, so each tap target
            // is a new PendingIntent. With flags 0, a matching existing one would be returned with
            // its old extras unchanged.
            int requestID = (int) System.currentTimeMillis();
            int refID;
            refID = getNotificationID("NewMessage" + event.getEventID(), getApplicationContext());

            int iconRefID;
            iconRefID = R.drawable.ic_stat_name;

            Intent intentToApp = new Intent(getApplicationContext(), EventActivity.class);
            // The Tab extra selects which page EventActivity shows, here the notification tab.
            intentToApp.putExtra("showPage", new Tab(Tab.Type.NOTIFICATION));

            // NEW_TASK with CLEAR_TOP starts the activity in a task and clears any activities
            // above an existing EventActivity.
            intentToApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);

            NotificationCompat.Style bigStyle = new NotificationCompat.BigTextStyle();
            ((NotificationCompat.BigTextStyle) bigStyle).bigText(message);

            Notification n  = new NotificationCompat.Builder(this)
                .setContentIntent(pIntentToApp)
                .setContentTitle(getString(R.string.push_new_message_title))
                .setContentText(message)
                .setStyle(bigStyle)
                .setSmallIcon(iconRefID)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131230720"))
                .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(refID, n);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether a chat push needs a system notification. If a chat listener is registered
     * and the open chat is with the sender, the listener is told and nothing is posted. Otherwise
     * the sender is looked up locally: if absent, LoadNetworking downloads the event's people and
     * calls uriChatPerson when done; if present, uriChatPerson runs at once.
     */
    private void uriChatPersonPreload(Bundle extra) {
        String personID = extra.getString("value");
        // The listener is checked first, so with no listener the sender ID is not parsed here, and
        // a bad "value" fails on the parseInt in the else branch instead.
        if (GlobalContents.onChatReceivedListener != null && GlobalContents.chatWithPersonID == Integer.parseInt(personID)) {
            GlobalContents.onChatReceivedListener.onReceive();
        } else {
            DatabaseHelper dh = ContentHelper.getDbHelper(this);

            Dao<Event, Integer> eventDao;
            Dao<Person, Integer> personDao;

            try {
                eventDao = dh.getEventDao();
                personDao = dh.getPersonDao();
                Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
                Person person = personDao.queryForId(Integer.parseInt(personID));
                Person user = globalContents.getAuthenticatedUser();

                // A null event is passed on as is; LoadNetworking's constructor then throws
                // NullPointerException, which this method's SQLException catch does not stop, so
                // it reaches onHandleIntent.
                if (person == null) {
                    // Loading everyone
                    new LoadNetworking(event, user, extra);
                } else {
                    uriChatPerson(extra);
                }

            } catch (SQLException e) {
            }
        }
    }

    /**
     * Builds and posts the chat notification for the sender in "value". If the sender is not in
     * the local table, it does nothing. Before posting, it puts a ChatService.FindChattedEvent on
     * the default EventBus. The large icon is the sender's photo, or initials drawn from the name
     * when there is no image URL or the loader returns null.
     */
    private void uriChatPerson(Bundle extra) {
        String personID = extra.getString("value");
        DatabaseHelper dh = ContentHelper.getDbHelper(this);

        Dao<Event, Integer> eventDao;
        Dao<Person, Integer> personDao;

        try {
            eventDao = dh.getEventDao();
            personDao = dh.getPersonDao();
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
            Person person = personDao.queryForId(Integer.parseInt(personID));
            Person user = globalContents.getAuthenticatedUser();

            if (person != null) { // Person must have been loaded beforehand on uriChatPersonPreload()
                String message = extra.getString("message");

                if (event != null && user != null) {
                    // Posted only when both event and user are known. The notification ID below
                    // still reads the event, so a null event ends the method in the silent
                    // NullPointerException catch.
                    EventBus.getDefault().post(new ChatService.FindChattedEvent(user, event, 20, 0));
                }

                int requestID = (int) System.currentTimeMillis();
                int refID;
                // One ID per conversation: event 42 and person 7 give "NewChat42-7", the string
                // buildChatNotificationId returns. Successive messages from one sender replace
                // each other, while different senders each keep their own notification.
                refID = getNotificationID("NewChat" + event.getEventID() + "-" + person.getPersonID(), getApplicationContext());

                Intent intentToApp = new Intent(getApplicationContext(), ChatActivity.class);
                intentToApp.putExtra("personID", person.getPersonID());

                // SINGLE_TOP with CLEAR_TOP lets an open ChatActivity receive the new personID
                // instead of stacking another copy.
                intentToApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);

                NotificationCompat.Style bigStyle = new NotificationCompat.BigTextStyle();
                ((NotificationCompat.BigTextStyle) bigStyle).bigText(message);

                // Picks the icon source in order: a Graph picture URL when facebookID is set and
                // not "0", then the stored image when non-empty, else none. For example,
                // facebookID "0" with an empty image leaves imgUrl empty and leads to
                // drawInitials.
                String imgUrl = "";
                if (person.getFacebookID() != null && !person.getFacebookID().equals("0")) {
                    imgUrl = "http://graph.facebook.com/" + person.getFacebookID() + "/picture?width=150&height=150";
                } else if (person.getImage() != null && !person.getImage().isEmpty()) {
                    imgUrl = person.getImage();
                }

                if (!imgUrl.isEmpty()) {
                    // A null bitmap falls back to initials; an IOException from the loader is
                    // printed and ends the method with nothing posted.
                    Bitmap bitmap = GlobalContents.getGlobalContents(this).getImageLoader(imgUrl).get();
                    if (bitmap == null) {
                        drawInitials(person, message, refID, R.drawable.ic_stat_name, pIntentToApp, bigStyle);
                    } else {
                        createNewMessageNotification(message, refID, R.drawable.ic_stat_name, pIntentToApp, bigStyle, bitmap);
                    }
                } else {
                    drawInitials(person, message, refID, R.drawable.ic_stat_name, pIntentToApp, bigStyle);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SQLException e) {
         } catch (NullPointerException e) {
        }
    }

    /**
     * Draws a bitmap from the person's name with InitialsDrawer and posts it by the same path as a
     * photo, so both get the circular crop.
     */
    private void drawInitials(Person person, String message, int refID, int iconRefID, PendingIntent pIntentToApp, NotificationCompat.Style bigStyle) {
        Bitmap bitmap = InitialsDrawer.draw(this, person.getName());
        createNewMessageNotification(message, refID, iconRefID, pIntentToApp, bigStyle, bitmap);
    }

    /**
     * Shared builder for chat notifications. The bitmap is cropped to a circle for the large icon,
     * and the input bitmap is recycled in the process, so callers must not use it afterwards.
     */
    private void createNewMessageNotification(String message, int refID, int iconRefID, PendingIntent pIntentToApp, NotificationCompat.Style bigStyle, Bitmap bitmap) {
        Notification n = new NotificationCompat.Builder(this)
                .setContentIntent(pIntentToApp)
                .setContentTitle(getString(R.string.push_new_message_title))
                .setContentText(message)
                .setStyle(bigStyle)
                .setLargeIcon(getCircleBitmap(bitmap))
                .setSmallIcon(iconRefID)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131230720"))
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with refID replaces any earlier notification for the same conversation.
        notificationManager.notify(refID, n);
    }

    /**
     * Crops the bitmap to the oval inscribed in its bounds. An opaque oval is drawn on a
     * transparent canvas of the same size, then the bitmap is drawn with SRC_IN, which keeps
     * source pixels only where the oval left alpha. A 150x150 picture becomes a circle 150 across;
     * a 200x100 one becomes an ellipse. The input is recycled before returning.
     */
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);

        // Clear
        canvas.drawARGB(0, 0, 0, 0);
        // Only the alpha of this colour matters; SRC_IN replaces its red with the bitmap's pixels.
        paint.setColor(0xffff0000);

        canvas.drawOval(rectF, paint);

        // Must be set after the oval is drawn: had the oval itself been drawn in SRC_IN on the
        // empty canvas, its alpha would multiply by zero and nothing would remain for the bitmap
        // to show through.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The isRecycled check keeps recycle from being called on a bitmap that is already
        // recycled.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        return output;
    }

    /**
     * Same flow as uriNewsPerson, but SQLException and NullPointerException are swallowed without
     * printing. It uses the same "NewMessage" plus eventID slot, so an activity news push replaces
     * a person news push for the same event.
     */
    private void uriNewsActivity(Bundle extra) {
        DatabaseHelper dh = ContentHelper.getDbHelper(this);

        Dao<Event, Integer> eventDao;

        try {
            eventDao = dh.getEventDao();
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
            Person user = globalContents.getAuthenticatedUser();
            String message = extra.getString("message");

            message = user.tokenizeMessage(message);

            int requestID = (int) System.currentTimeMillis();
            int refID;
            refID = getNotificationID("NewMessage" + event.getEventID(), getApplicationContext());

            int iconRefID;
            iconRefID = R.drawable.ic_stat_name;

            Intent intentToApp = new Intent(getApplicationContext(), EventActivity.class);
            intentToApp.putExtra("showPage", new Tab(Tab.Type.NOTIFICATION));

            intentToApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);

            NotificationCompat.Style bigStyle = new NotificationCompat.BigTextStyle();
            ((NotificationCompat.BigTextStyle) bigStyle).bigText(message);

            Notification n  = new NotificationCompat.Builder(this)
                .setContentIntent(pIntentToApp)
                .setContentTitle(getString(R.string.push_new_message_title))
                .setContentText(message)
                .setStyle(bigStyle)
                .setSmallIcon(iconRefID)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131230720"))
                .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(refID, n);
        } catch (SQLException e) {
         } catch (NullPointerException e) {
        }
    }

    /**
     * Event-wide news in the same flow and the same per-event slot as the other news handlers;
     * failures post nothing and print nothing.
     */
    private void uriNewsEvent(Bundle extra) {
        DatabaseHelper dh = ContentHelper.getDbHelper(this);

        Dao<Event, Integer> eventDao;

        try {
            eventDao = dh.getEventDao();
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
            Person user = globalContents.getAuthenticatedUser();
            String message = extra.getString("message");

            message = user.tokenizeMessage(message);

            int requestID = (int) System.currentTimeMillis();
            int refID;
            refID = getNotificationID("NewMessage" + event.getEventID(), getApplicationContext());

            int iconRefID;
            iconRefID = R.drawable.ic_stat_name;

            Intent intentToApp = new Intent(getApplicationContext(), EventActivity.class);
            intentToApp.putExtra("showPage", new Tab(Tab.Type.NOTIFICATION));

            intentToApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);

            NotificationCompat.Style bigStyle = new NotificationCompat.BigTextStyle();
            ((NotificationCompat.BigTextStyle) bigStyle).bigText(message);

            Notification n  = new NotificationCompat.Builder(this)
                .setContentIntent(pIntentToApp)
                .setContentTitle(getString(R.string.push_new_message_title))
                .setContentText(message)
                .setStyle(bigStyle)
                .setSmallIcon(iconRefID)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131230720"))
                .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(refID, n);
        } catch (SQLException e) {
         } catch (NullPointerException e) {
        }

    }

    /**
     * RSVP notice titled with the event name and a fixed resource text; the push's message is not
     * read. NEW_TASK with CLEAR_TASK clears any existing task before EventActivity starts, unlike
     * the CLEAR_TOP used by the news handlers. A null event ends the method in the silent
     * NullPointerException catch.
     */
    private void uriRSVP(Bundle extra) {
        DatabaseHelper dh = ContentHelper.getDbHelper(this);

        Dao<Event, Integer> eventDao;

        try {
            eventDao = dh.getEventDao();
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));

            int requestID = (int) System.currentTimeMillis();
            int refID;
            refID = getNotificationID("NewMessage" + event.getEventID(), getApplicationContext());

            int iconRefID;
            iconRefID = R.drawable.ic_stat_name;

            Intent intentToApp = new Intent(getApplicationContext(), EventActivity.class);
            intentToApp.putExtra("showPage", new Tab(Tab.Type.NOTIFICATION));

            intentToApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);

            Notification n  = new NotificationCompat.Builder(this)
                .setContentIntent(pIntentToApp)
                .setContentTitle(event.getName())
                .setContentText(getString(R.string.push_rsvp))
                .setSmallIcon(iconRefID)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131230720"))
                .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(refID, n);

        } catch (SQLException e) {
         } catch (NullPointerException e) {
        }
    }

    /**
     * Check-in notice with the same fixed text collapsed and expanded. No content intent or
     * request code is set, so tapping opens no screen. It shares the "NewMessage" plus eventID
     * slot with the other per-event handlers.
     */
    private void uriCheckIn(Bundle extra) {
        DatabaseHelper dh = ContentHelper.getDbHelper(this);

        Dao<Event, Integer> eventDao;

        try {
            eventDao = dh.getEventDao();
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));

            int refID;
            refID = getNotificationID("NewMessage" + event.getEventID(), getApplicationContext());

            int iconRefID;
            iconRefID = R.drawable.ic_stat_name;

            Notification n  = new NotificationCompat.Builder(this)
                .setContentTitle(event.getName())
                .setContentText(getString(R.string.push_check_in))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.push_check_in)))
                .setSmallIcon(iconRefID)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131230720"))
                .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(refID, n);

        } catch (SQLException e) {
         } catch (NullPointerException e) {
        }
    }

    /**
     * Lodging update showing the tokenized message; it opens LodgingActivity with no extras and no
     * flags, so that screen receives neither the event nor the lodging state from this push.
     */
    private void uriLodging(Bundle extra) {
        DatabaseHelper dh = ContentHelper.getDbHelper(this);

        Dao<Event, Integer> eventDao;

        try {
            eventDao = dh.getEventDao();
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
            Person user = globalContents.getAuthenticatedUser();
            String message = extra.getString("message");

            message = user.tokenizeMessage(message);

            int requestID = (int) System.currentTimeMillis();
            int refID;
            refID = getNotificationID("NewMessage" + event.getEventID(), getApplicationContext());

            int iconRefID;
            iconRefID = R.drawable.ic_stat_name;

            Intent intentToApp = new Intent(getApplicationContext(), LodgingActivity.class);
            PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);

            NotificationCompat.Style bigStyle = new NotificationCompat.BigTextStyle();
            ((NotificationCompat.BigTextStyle) bigStyle).bigText(message);

            Notification n  = new NotificationCompat.Builder(this)
                .setContentIntent(pIntentToApp)
                .setContentTitle(getString(R.string.lodgingTitle))
                .setContentText(message)
                .setStyle(bigStyle)
                .setSmallIcon(iconRefID)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131230720"))
                .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(refID, n);
        } catch (SQLException e) {
         } catch (NullPointerException e) {
        }

    }

    /**
     * Feed like or comment: "value" is the feed item ID, passed to FeedCommentActivity as
     * "feedID". Unlike the other handlers, a bad "value" returns early instead of reaching
     * onHandleIntent's catch.
     */
    private void uriFeed(Bundle extra) {
        DatabaseHelper dh = ContentHelper.getDbHelper(this);

        int feedID;

        try {
            // A missing or non-numeric "value" makes parseInt throw, and the catch returns without
            // posting or logging.
            feedID = Integer.parseInt(extra.getString("value"));
        } catch (Exception e){ return; }

        Dao<Event, Integer> eventDao;

        try {
            eventDao = dh.getEventDao();
            // A bad "eventID" here still throws NumberFormatException to onHandleIntent, since the
            // catches below take only SQLException and NullPointerException.
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
            Person user = globalContents.getAuthenticatedUser();
            String message = extra.getString("message");

            message = user.tokenizeMessage(message);

            int requestID = (int) System.currentTimeMillis();
            int refID;
            refID = getNotificationID("NewMessage" + event.getEventID(), getApplicationContext());

            int iconRefID;
            iconRefID = R.drawable.ic_stat_name;

            Intent intentToApp = new Intent(getApplicationContext(), FeedCommentActivity.class);
            intentToApp.putExtra("feedID", feedID);

            PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);

            NotificationCompat.Style bigStyle = new NotificationCompat.BigTextStyle();
            ((NotificationCompat.BigTextStyle) bigStyle).bigText(message);

            Notification n  = new NotificationCompat.Builder(this)
                .setContentIntent(pIntentToApp)
                .setContentTitle(getString(R.string.push_changes_title))
                .setContentText(message)
                .setStyle(bigStyle)
                .setSmallIcon(iconRefID)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131230720"))
                .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(refID, n);
        } catch (SQLException e) {
         } catch (NullPointerException e) {
        }
    }

    /**
     * uriGeneral is used to any type of message that should be directed to the
     * MainActivity. Such as: General comments, changes, meetings...
     */
    private void uriGeneral(Bundle extra) {
        // Uses the same per-event "NewMessage" slot and tokenized message as the news handlers,
        // with the changes title; a null event or user ends it silently, and a bad "eventID"
        // escapes as NumberFormatException.
        DatabaseHelper dh = ContentHelper.getDbHelper(this);

        Dao<Event, Integer> eventDao;

        try {
            eventDao = dh.getEventDao();
            Event event = eventDao.queryForId(Integer.parseInt(extra.getString("eventID")));
            Person user = globalContents.getAuthenticatedUser();
            String message = extra.getString("message");

            message = user.tokenizeMessage(message);

            int requestID = (int) System.currentTimeMillis();
            int refID;
            refID = getNotificationID("NewMessage" + event.getEventID(), getApplicationContext());

            int iconRefID;
            iconRefID = R.drawable.ic_stat_name;

            // No flags are set here, unlike the EventActivity intents, so MainActivity starts with
            // its default launch behaviour.
            Intent intentToApp = new Intent(getApplicationContext(), MainActivity.class);

            PendingIntent pIntentToApp = PendingIntent.getActivity(getApplicationContext(), requestID, intentToApp, 0);

            NotificationCompat.Style bigStyle = new NotificationCompat.BigTextStyle();
            ((NotificationCompat.BigTextStyle) bigStyle).bigText(message);

            Notification n  = new NotificationCompat.Builder(this)
                .setContentIntent(pIntentToApp)
                .setContentTitle(getString(R.string.push_changes_title))
                .setContentText(message)
                .setStyle(bigStyle)
                .setSmallIcon(iconRefID)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131230720"))
                .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(refID, n);
        } catch (SQLException e) {
         } catch (NullPointerException e) {
        }
    }


    /**
     * Network callback that fills the local person table for one event so that a chat push from a
     * sender not yet stored can be shown. The request starts in the constructor, and
     * requestResults resumes the chat flow with the original Bundle by calling uriChatPerson on
     * the enclosing service.
     */
    class LoadNetworking extends Delegate {

        private Event event;
        private Bundle extra;
        private DatabaseHelper dh;
        private Dao<Person, Integer> personDao;

        /**
         * user supplies only its token for the request; a null event or user throws
         * NullPointerException here, which the SQLException catch does not stop. personDao is
         * assigned before the request is sent, and if getting it throws, the request is never
         * sent.
         */
        public LoadNetworking(Event event, Person user, Bundle b) {
            this.event = event;
            this.extra = b;
            this.dh = ContentHelper.getDbHelper(GcmIntentService.this.getApplicationContext());
            try {
                this.personDao = dh.getPersonDao();
                event.getPeople(user.getTokenID(), new DefAPI(this));
            } catch (SQLException e1) { e1.printStackTrace(); }
        }

        @Override
        public DefAPI getAPI() { return null; }

        @Override
        public Context getContext() { return GcmIntentService.this.getApplicationContext(); }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String errorMessage) {
            if (hasInternet) {
                switch (response.code()) {
                    case 200:
                        JSONArray obj = null;
                        try {
                            obj = result.getJSONArray("data");
                            for (int i = 0, len = obj.length(); i < len; i++) {
                                Person person = new Person(obj.getJSONObject(i));
                                // A person without a "tags" array throws JSONException, which
                                // leaves the whole loop, so later people, the event save and the
                                // notification are all skipped.
                                JSONArray array = obj.getJSONObject(i).getJSONArray("tags");

                                for (int j = 0; j < array.length(); j++) {
                                    JSONObject o = array.getJSONObject(j);
                                    Tag tag = new Tag(o);
                                    tag.saveToBD(GcmIntentService.this.getApplicationContext());
                                    person.bindTag(tag, GcmIntentService.this.getApplicationContext());
                                }

                                try {
                                    // createOrUpdate inserts or overwrites by ID, so downloading
                                    // the same person again adds no duplicate row; a failure is
                                    // printed and the loop continues with bindEvent.
                                    personDao.createOrUpdate(person);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                person.bindEvent(event, GcmIntentService.this.getApplicationContext());
                            } // end loop

                            event.saveToBD(GcmIntentService.this.getApplicationContext());
                            // Reached only when the whole loop completed; if the sender was not in
                            // "data", uriChatPerson finds no person and posts nothing.
                            uriChatPerson(extra);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

        }

        @Override
        public void bitmapDelegate(Bitmap bitmap, int position, int resizeId) {}
    }

}
